// Stand-in for Minecraft 1.21.1 (host): ComponentType (class_9331), the key of a data component on an item stack.
package net.minecraft;

public interface class_9331<T> {
	/** Stand-in helper: a new component type, told apart by identity. */
	static <T> class_9331<T> of(String name) {
		return new class_9331<>() {
			@Override
			public String toString() {
				return name;
			}
		};
	}
}
