package name.modid.client;

/**
 * The "Battle Info Panel" of the enableBattleInfoPanel setting. This project holds no content,
 * layout or screen row for it, so init() registers nothing.
 */
public class BattleInfoPanelRenderer {
    private BattleInfoPanelRenderer() {
    }

    public static void init() {
    }
}
