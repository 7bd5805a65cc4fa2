// Stand-in for Fabric API (host): creates events whose invoker loops over the listeners, each
// invoker is given the live list so listeners registered later are called too.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.function.Function;

public final class EventFactory {
	public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<List<T>, T> invokerFactory) {
		return new Event<>(type, invokerFactory);
	}
}
