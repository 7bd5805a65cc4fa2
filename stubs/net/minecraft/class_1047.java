// Stand-in for Minecraft 1.21.1 (host): MissingSprite (class_1047), the 16x16 "missing" texture.
package net.minecraft;

public final class class_1047 {
	private static class_1043 texture;

	/** getMissingSpriteTexture(): one shared texture. */
	public static synchronized class_1043 method_4540() {
		if (texture == null) {
			texture = new class_1043();
		}
		return texture;
	}
}
