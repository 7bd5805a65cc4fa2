// Stand-in for Minecraft 1.21.1 (host): Registry (class_2378), entries by id in registration order.
package net.minecraft;

public interface class_2378<T> extends Iterable<T> {
	/** getId(entry): null when not registered. */
	class_2960 method_10221(T entry);

	/** get(id): null when absent. */
	T method_10223(class_2960 id);

	/** containsId(id) */
	boolean method_10250(class_2960 id);

	/** register(registry, id, entry): returns the entry. */
	static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
		((class_2370<V>) registry).add(id, entry);
		return entry;
	}
}
