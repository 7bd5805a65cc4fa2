// Stand-in for Minecraft 1.21.1 (host): ResourceManager (class_3300); resources are the classpath's assets/<namespace>/<path>.
package net.minecraft;

import java.net.URL;
import java.util.Optional;

public interface class_3300 {
	/** getResource(Identifier): empty when the file does not exist. */
	Optional<class_3298> method_14486(class_2960 id);

	/** Stand-in helper: the manager that reads the classpath. */
	static class_3300 classpath() {
		return id -> {
			URL url = class_3300.class.getClassLoader()
					.getResource("assets/" + id.method_12836() + "/" + id.method_12832());
			return url == null ? Optional.empty() : Optional.of(new class_3298());
		};
	}
}
