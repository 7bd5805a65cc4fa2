// Stand-in for Minecraft 1.21.1 (host): Mouse (class_312), the cursor position in window pixels and whether it is locked (captured by the game).
package net.minecraft;

public class class_312 {
	private double x;
	private double y;
	private boolean cursorLocked;
	private boolean leftButtonDown;

	public class_312() {
	}

	/** getX(): window pixels. */
	public double method_1603() {
		return x;
	}

	/** getY(): window pixels. */
	public double method_1604() {
		return y;
	}

	/** isCursorLocked() */
	public boolean method_1613() {
		return cursorLocked;
	}

	/** wasLeftButtonClicked(): whether the left button is held down. */
	public boolean method_1608() {
		return leftButtonDown;
	}

	/** Stand-in helper: presses or releases the left button. */
	public void setLeftButtonDown(boolean down) {
		this.leftButtonDown = down;
	}
}
