// Stand-in for Minecraft 1.21.1 (host): AbstractTexture (class_1044); only its filter setting is kept.
package net.minecraft;

public abstract class class_1044 {
	protected boolean bilinear;
	protected boolean mipmap;

	/** setFilter(bilinear, mipmap) */
	public void method_4527(boolean bilinear, boolean mipmap) {
		this.bilinear = bilinear;
		this.mipmap = mipmap;
	}

	/** Stand-in helper: whether bilinear filtering was set. */
	public boolean isBilinear() {
		return bilinear;
	}
}
