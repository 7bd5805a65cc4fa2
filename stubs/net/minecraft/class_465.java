// Stand-in for Minecraft 1.21.1 (host): HandledScreen (class_465), a screen over a screen handler.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
	/** handler */
	protected final T field_2797;

	public class_465(T handler, class_1661 inventory, class_2561 title) {
		super(title);
		this.field_2797 = handler;
	}

	/** getScreenHandler() */
	public T method_17577() {
		return field_2797;
	}
}
