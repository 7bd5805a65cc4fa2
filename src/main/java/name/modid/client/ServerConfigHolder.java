package name.modid.client;

import net.minecraft.class_310;

/**
 * The server-side settings (hide the opponent's Poke Ball types, battle speed) as this client
 * knows them. No server sends them to the client, so they are known only where the player hosts
 * the game (single player, the integrated server): there they are the player's own, kept in
 * BattleExtrasConfig's hideOpponentPokeballTypes and battleAnimationSpeed, and editable. Elsewhere
 * they read as the defaults (balls shown, 1x) and cannot be edited.
 */
public final class ServerConfigHolder {
    private ServerConfigHolder() {}

    public static boolean hideOpponentPokeballTypes() {
        return canEditServerConfig() && BattleExtrasConfig.hideOpponentPokeballTypes();
    }

    /** 1 to 4 (1x to 4x). */
    public static float getBattleSpeedMultiplier() {
        return canEditServerConfig() ? BattleExtrasConfig.getBattleAnimationSpeed() : 1.0f;
    }

    public static boolean canEditServerConfig() {
        return class_310.method_1551().method_1542();
    }

    /**
     * Takes the settings of an UpdateServerConfigPayload this client sends, which it does only
     * where the player hosts the game: they become the server's settings at once and are saved.
     */
    public static void update(boolean hideOpponentPokeballTypes, float battleSpeedMultiplier) {
        BattleExtrasConfig config = BattleExtrasConfig.get();
        config.hideOpponentPokeballTypes = hideOpponentPokeballTypes;
        config.battleAnimationSpeed = battleSpeedMultiplier;
        BattleExtrasConfig.save();
    }
}
