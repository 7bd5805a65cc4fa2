// Stand-in for Fabric API (host): AFTER_INIT fires when the host has initialised a screen;
// afterRender(screen) is that screen's own event, fired by the host after the screen has rendered.
// A screen's own events start empty on every initialisation, as in Fabric.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
	private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();

	public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
			listeners -> (client, screen, scaledWidth, scaledHeight) -> {
				for (AfterInit l : listeners) l.afterInit(client, screen, scaledWidth, scaledHeight);
			});

	public static Event<AfterRender> afterRender(class_437 screen) {
		return AFTER_RENDER.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AfterRender.class,
				listeners -> (sc, drawContext, mouseX, mouseY, tickDelta) -> {
					for (AfterRender l : listeners) l.afterRender(sc, drawContext, mouseX, mouseY, tickDelta);
				}));
	}

	/** The host's part around a screen's init: the screen's own events are reset, then AFTER_INIT fires. */
	public static void fireInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight) {
		AFTER_RENDER.remove(screen);
		AFTER_INIT.invoker().afterInit(client, screen, scaledWidth, scaledHeight);
	}

	@FunctionalInterface
	public interface AfterInit {
		void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
	}

	@FunctionalInterface
	public interface AfterRender {
		void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
	}
}
