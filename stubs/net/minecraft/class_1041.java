// Stand-in for Minecraft 1.21.1 (host): Window (class_1041); the scaled GUI size follows the framebuffer size and scale factor (default 854x480 at 2 = 427x240).
package net.minecraft;

public final class class_1041 {
	private final int framebufferWidth;
	private final int framebufferHeight;
	private final double scaleFactor;

	public class_1041(int framebufferWidth, int framebufferHeight, double scaleFactor) {
		this.framebufferWidth = framebufferWidth;
		this.framebufferHeight = framebufferHeight;
		this.scaleFactor = scaleFactor;
	}

	/** getWidth(): the window width in pixels (the framebuffer's here). */
	public int method_4480() {
		return framebufferWidth;
	}

	/** getHeight(): the window height in pixels (the framebuffer's here). */
	public int method_4507() {
		return framebufferHeight;
	}

	/** getScaledWidth() */
	public int method_4486() {
		return (int) Math.ceil(framebufferWidth / scaleFactor);
	}

	/** getScaledHeight() */
	public int method_4502() {
		return (int) Math.ceil(framebufferHeight / scaleFactor);
	}
}
