// Stand-in for Minecraft 1.21.1 (host): Element (class_364), the input surface of GUI elements; inputs default to "not handled".
package net.minecraft;

public interface class_364 {
	/** mouseClicked(x, y, button) */
	default boolean method_25402(double mouseX, double mouseY, int button) {
		return false;
	}

	/** mouseReleased(x, y, button) */
	default boolean method_25406(double mouseX, double mouseY, int button) {
		return false;
	}

	/** mouseDragged(x, y, button, deltaX, deltaY) */
	default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		return false;
	}

	/** mouseScrolled(x, y, horizontal, vertical) */
	default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		return false;
	}

	/** keyPressed(keyCode, scanCode, modifiers) */
	default boolean method_25404(int keyCode, int scanCode, int modifiers) {
		return false;
	}

	/** charTyped(chr, modifiers) */
	default boolean method_25400(char chr, int modifiers) {
		return false;
	}

	/** isMouseOver(x, y) */
	default boolean method_25405(double mouseX, double mouseY) {
		return false;
	}

	/** setFocused(boolean) */
	void method_25365(boolean focused);
}
