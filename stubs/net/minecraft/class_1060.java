// Stand-in for Minecraft 1.21.1 (host): TextureManager (class_1060), the registered textures by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
	private final Map<class_2960, class_1044> textures = new HashMap<>();

	/** getOrDefault(id, fallback): never null when the fallback is not. */
	public class_1044 method_34590(class_2960 id, class_1044 fallback) {
		return textures.getOrDefault(id, fallback);
	}
}
