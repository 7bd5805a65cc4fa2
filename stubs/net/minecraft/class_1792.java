// Stand-in for Minecraft 1.21.1 (host): Item (class_1792); its name is the translation of item.<namespace>.<path> of its registry id.
package net.minecraft;

public class class_1792 implements class_1935 {
	public class_1792() {
	}

	@Override
	public class_1792 method_8389() {
		return this;
	}

	/** getTranslationKey() */
	public String method_7876() {
		class_2960 id = class_7923.field_41178.method_10221(this);
		return id == null ? "item.unregistered" : "item." + id.method_12836() + "." + id.method_12832().replace('/', '.');
	}

	/** getName() */
	public class_2561 method_7848() {
		return class_2561.method_43471(method_7876());
	}

	/** The registry id, as the game prints an item. */
	@Override
	public String toString() {
		class_2960 id = class_7923.field_41178.method_10221(this);
		return id == null ? "unregistered_item" : id.toString();
	}
}
