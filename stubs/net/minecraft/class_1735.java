// Stand-in for Minecraft 1.21.1 (host): Slot (class_1735), one inventory index shown in a screen handler.
package net.minecraft;

public class class_1735 {
	/** inventory */
	public final class_1263 field_7871;
	private final int index;

	public class_1735(class_1263 inventory, int index, int x, int y) {
		this.field_7871 = inventory;
		this.index = index;
	}

	/** getStack() */
	public class_1799 method_7677() {
		return field_7871.method_5438(index);
	}
}
