package name.modid;

import name.modid.client.BattleExtrasConfig;
import name.modid.client.CobblemonBattleExtrasClient;
import name.modid.net.payload.UpdateServerConfigPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric client entrypoint. Starts the mod, runs its tick at the end of every client tick and
 * registers the payload it sends to the server.
 */
public class CobblemonBattleInfoClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("cobblemon-battle-extras");

    @Override
    public void onInitializeClient() {
        PayloadTypeRegistry.playC2S().register(UpdateServerConfigPayload.TYPE, UpdateServerConfigPayload.CODEC);
        CobblemonBattleExtrasClient.init();
        ClientTickEvents.END_CLIENT_TICK.register(client -> CobblemonBattleExtrasClient.onClientTick());
    }

    /**
     * Logs at INFO while debug logging is enabled in the config. Takes slf4j {} placeholders; a
     * trailing Throwable is logged as the exception. Never throws.
     */
    public static void debug(String message, Object... args) {
        try {
            if (!BattleExtrasConfig.isDebugLoggingEnabled()) return;
            LOGGER.info(message, args);
        } catch (Throwable ignored) {
        }
    }
}
