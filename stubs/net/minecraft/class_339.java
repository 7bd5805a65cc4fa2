// Stand-in for Minecraft 1.21.1 (host): ClickableWidget (class_339): a box with a message; a left click inside, while active and visible, is its click.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_8021, class_6379 {
	/** width */
	protected int field_22758;
	/** height */
	protected int field_22759;
	/** hovered (set on each render) */
	protected boolean field_22762;
	/** active */
	public boolean field_22763 = true;
	/** visible */
	public boolean field_22764 = true;
	private int x;
	private int y;
	private class_2561 message;
	private boolean focused;

	public class_339(int x, int y, int width, int height, class_2561 message) {
		this.x = x;
		this.y = y;
		this.field_22758 = width;
		this.field_22759 = height;
		this.message = message;
	}

	/** render: remembers the hover state and draws the widget when visible. */
	@Override
	public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		if (!field_22764) {
			return;
		}
		field_22762 = mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
		method_48579(context, mouseX, mouseY, delta);
	}

	/** renderWidget(context, mouseX, mouseY, delta) */
	protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

	/** getMessage() */
	public class_2561 method_25369() {
		return message;
	}

	/** setMessage(Text) */
	public void method_25355(class_2561 message) {
		this.message = message;
	}

	/** isHovered() */
	public boolean method_49606() {
		return field_22762;
	}

	@Override
	public int method_46426() {
		return x;
	}

	@Override
	public int method_46427() {
		return y;
	}

	@Override
	public void method_46421(int x) {
		this.x = x;
	}

	@Override
	public void method_46419(int y) {
		this.y = y;
	}

	/** setWidth(int) */
	public void method_25358(int width) {
		this.field_22758 = width;
	}

	@Override
	public void method_25365(boolean focused) {
		this.focused = focused;
	}

	/** isFocused() */
	public boolean method_25370() {
		return focused;
	}

	/** isMouseOver: active, visible and inside [x, x+w) x [y, y+h). */
	@Override
	public boolean method_25405(double mouseX, double mouseY) {
		return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
	}

	/** isValidClickButton(button): the left button. */
	protected boolean method_25351(int button) {
		return button == 0;
	}

	/** clicked(x, y) */
	protected boolean method_25361(double mouseX, double mouseY) {
		return method_25405(mouseX, mouseY);
	}

	/** onClick(x, y) */
	public void method_25348(double mouseX, double mouseY) {
	}

	/** onRelease(x, y) */
	public void method_25357(double mouseX, double mouseY) {
	}

	/** onDrag(x, y, deltaX, deltaY) */
	protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		if (field_22763 && field_22764 && method_25351(button) && method_25361(mouseX, mouseY)) {
			method_25348(mouseX, mouseY);
			return true;
		}
		return false;
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		if (method_25351(button)) {
			method_25357(mouseX, mouseY);
			return true;
		}
		return false;
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		if (method_25351(button)) {
			method_25349(mouseX, mouseY, deltaX, deltaY);
			return true;
		}
		return false;
	}
}
