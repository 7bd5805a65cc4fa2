// Stand-in for Minecraft 1.21.1 (host): NativeImageBackedTexture (class_1043), a texture held in memory.
package net.minecraft;

public class class_1043 extends class_1044 {
	private final int width;
	private final int height;

	public class_1043(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return "NativeImageBackedTexture[" + width + "x" + height + "]";
	}
}
