// Stand-in for Minecraft 1.21.1 (host): SimpleRegistry (class_2370): ids and entries both ways, iterated in registration order.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2370<T> implements class_2378<T> {
	private final Map<class_2960, T> byId = new LinkedHashMap<>();
	private final Map<T, class_2960> ids = new IdentityHashMap<>();

	public class_2370() {
	}

	/**
	 * Nothing here refuses entries after the registry is frozen, whereas Minecraft's registry
	 * throws once frozen.
	 */
	synchronized void add(class_2960 id, T entry) {
		if (byId.containsKey(id) || ids.containsKey(entry)) {
			throw new IllegalStateException("Already registered: " + id);
		}
		byId.put(id, entry);
		ids.put(entry, id);
	}

	@Override
	public synchronized class_2960 method_10221(T entry) {
		return ids.get(entry);
	}

	@Override
	public synchronized T method_10223(class_2960 id) {
		return byId.get(id);
	}

	@Override
	public synchronized boolean method_10250(class_2960 id) {
		return byId.containsKey(id);
	}

	@Override
	public synchronized Iterator<T> iterator() {
		return List.copyOf(byId.values()).iterator();
	}
}
