// Stand-in for Minecraft 1.21.1 (host): Resource (class_3298), a found resource file.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class class_3298 {
	private final URL url;

	public class_3298(URL url) {
		this.url = url;
	}

	/** getInputStream() */
	public InputStream method_14482() throws IOException {
		return url.openStream();
	}
}
