// Stand-in for Minecraft 1.21.1 (host): Window (class_1041); the scaled GUI size follows the framebuffer size and scale factor (default 854x480 at 2 = 427x240).
package net.minecraft;

public final class class_1041 {
	private int framebufferWidth;
	private int framebufferHeight;
	private double scaleFactor;

	public class_1041(int framebufferWidth, int framebufferHeight, double scaleFactor) {
		this.framebufferWidth = framebufferWidth;
		this.framebufferHeight = framebufferHeight;
		this.scaleFactor = scaleFactor;
	}

	/** getFramebufferWidth() */
	public int method_4489() {
		return framebufferWidth;
	}

	/** getFramebufferHeight() */
	public int method_4506() {
		return framebufferHeight;
	}

	/** getWidth(): the window width in pixels (the framebuffer's here). */
	public int method_4480() {
		return framebufferWidth;
	}

	/** getHeight(): the window height in pixels (the framebuffer's here). */
	public int method_4507() {
		return framebufferHeight;
	}

	/** Stand-in helper: resizes the framebuffer. */
	public void setFramebufferSize(int width, int height) {
		this.framebufferWidth = width;
		this.framebufferHeight = height;
	}

	/** getScaleFactor() */
	public double method_4495() {
		return scaleFactor;
	}

	/** setScaleFactor(double) */
	public void method_15997(double scaleFactor) {
		this.scaleFactor = scaleFactor;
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
