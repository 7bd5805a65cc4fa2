// Stand-in for Minecraft 1.21.1 (host): ItemStack (class_1799): an item, a count and data components (a custom name among them).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
	/** EMPTY */
	public static final class_1799 field_8037 = new class_1799(null, 0);

	private final class_1792 item;
	private final int count;
	private final Map<class_9331<?>, Object> components = new HashMap<>();

	public class_1799(class_1935 item) {
		this(item, 1);
	}

	public class_1799(class_1935 item, int count) {
		this.item = item == null ? null : item.method_8389();
		this.count = count;
	}

	/** isEmpty(): no item, air, or a count of 0 or less. */
	public boolean method_7960() {
		return item == null || item == class_1802.field_8162 || count <= 0;
	}

	/** getItem(): air for an empty stack. */
	public class_1792 method_7909() {
		return method_7960() ? class_1802.field_8162 : item;
	}

	/** getCount() */
	public int method_7947() {
		return method_7960() ? 0 : count;
	}

	/** get(ComponentType): null when unset. */
	@SuppressWarnings("unchecked")
	public <T> T method_57824(class_9331<? extends T> type) {
		return (T) components.get(type);
	}

	/** set(ComponentType, value): returns the previous value. */
	@SuppressWarnings("unchecked")
	public <T> T method_57379(class_9331<? super T> type, T value) {
		if (this == field_8037) {
			throw new UnsupportedOperationException("EMPTY stack");
		}
		return (T) (value == null ? components.remove(type) : components.put(type, value));
	}

	/** getName(): the custom name, else the item's name. */
	public class_2561 method_7964() {
		class_2561 custom = method_57824(class_9334.field_49631);
		return custom != null ? custom : method_7909().method_7848();
	}

	@Override
	public String toString() {
		return method_7947() + " " + method_7909();
	}
}
