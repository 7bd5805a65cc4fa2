// Stand-in for Minecraft 1.21.1 (host): AbstractParentElement (class_362), keeps the focused child and the dragging flag.
package net.minecraft;

public abstract class class_362 implements class_4069 {
	private class_364 focused;
	private boolean dragging;

	@Override
	public class_364 method_25399() {
		return focused;
	}

	@Override
	public void method_25395(class_364 focused) {
		this.focused = refocus(this.focused, focused);
	}

	/** Stand-in helper, shared with the list widgets: unfocuses the old child, focuses the new one and returns it. */
	static <T extends class_364> T refocus(T old, T next) {
		if (old != next) {
			if (old != null) {
				old.method_25365(false);
			}
			if (next != null) {
				next.method_25365(true);
			}
		}
		return next;
	}

	@Override
	public boolean method_25397() {
		return dragging;
	}

	@Override
	public void method_25398(boolean dragging) {
		this.dragging = dragging;
	}
}
