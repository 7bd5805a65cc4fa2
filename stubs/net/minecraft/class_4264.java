// Stand-in for Minecraft 1.21.1 (host): PressableWidget (class_4264): a click, Enter or Space presses it.
package net.minecraft;

/**
 * Presses make no click sound here, and the button is a flat filled box rather than the real
 * textured sprite.
 */
public abstract class class_4264 extends class_339 {
	public class_4264(int x, int y, int width, int height, class_2561 message) {
		super(x, y, width, height, message);
	}

	/** onPress() */
	public abstract void method_25306();

	@Override
	public void method_25348(double mouseX, double mouseY) {
		method_25306();
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (field_22763 && field_22764 && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
			method_25306();
			return true;
		}
		return false;
	}

	/** renderWidget: a plain box with the message centred. */
	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		int x = method_46426();
		int y = method_46427();
		context.method_25294(x, y, x + field_22758, y + field_22759,
				!field_22763 ? 0xFF2A2A2A : method_49606() ? 0xFF6A6A6A : 0xFF4A4A4A);
		class_327 font = class_310.method_1551().field_1772;
		class_2561 message = method_25369();
		context.method_51439(font, message, x + (field_22758 - font.method_27525(message)) / 2, y + (field_22759 - 8) / 2,
				field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0, true);
	}
}
