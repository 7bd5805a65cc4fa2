package name.modid.platform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import name.modid.client.ServerConfigHolder;
import name.modid.net.payload.UpdateServerConfigPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;

import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8710;
import net.minecraft.class_9779;

/**
 * The platform layer every part registers and reads through, backed by Fabric.
 */
public final class Services {
    public static final Platform PLATFORM = new Platform();
    public static final Events EVENTS = new Events();
    public static final Network NETWORK = new Network();

    private Services() {}

    public static final class Platform {
        public Path getConfigDir() {
            return FabricLoader.getInstance().getConfigDir();
        }

        public boolean isModLoaded(String modId) {
            return FabricLoader.getInstance().isModLoaded(modId);
        }
    }

    @FunctionalInterface
    public interface HudRender {
        void render(class_332 graphics, class_9779 deltaTracker);
    }

    @FunctionalInterface
    public interface ScreenRender {
        void render(class_437 screen, class_332 graphics, int mouseX, int mouseY, float tickDelta);
    }

    public static final class Events {
        private final List<ScreenRender> screenRenders = new ArrayList<>();

        /** Called once a frame, after the vanilla HUD. */
        public void registerHudRender(HudRender handler) {
            HudRenderCallback.EVENT.register(handler::render);
        }

        /**
         * Called after every screen's own render, every frame, in the order registered: each
         * screen gets one listener that runs the whole list.
         */
        public void registerScreenRender(ScreenRender handler) {
            if (screenRenders.isEmpty()) {
                ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) ->
                        ScreenEvents.afterRender(screen).register((s, graphics, mouseX, mouseY, tickDelta) -> {
                            for (ScreenRender h : screenRenders) h.render(s, graphics, mouseX, mouseY, tickDelta);
                        }));
            }
            screenRenders.add(handler);
        }
    }

    public static final class Network {
        public void sendToServer(class_8710 payload) {
            ClientPlayNetworking.send(payload);
            // Where the player hosts the game, this client holds the server settings, so a change
            // it sends takes effect here at once.
            if (payload instanceof UpdateServerConfigPayload update) {
                ServerConfigHolder.update(update.hideOpponentPokeballTypes(), update.battleSpeedMultiplier());
            }
        }
    }
}
