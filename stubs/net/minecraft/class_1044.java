// Stand-in for Minecraft 1.21.1 (host): AbstractTexture (class_1044); only its filter setter, which has nothing to filter here.
package net.minecraft;

public abstract class class_1044 {
	/** setFilter(bilinear, mipmap) */
	public void method_4527(boolean bilinear, boolean mipmap) {
	}
}
