/*
 * One-time client setup: loads BattleExtrasConfig first, then initializes the compat layer, the
 * HUD renderers, the battle logger and the other battle features in a fixed order.
 * ExtrasPlusConfig is loaded before the pinned, party and opponent panels, and
 * PinnedInfoPanelRenderer.initLate runs only after the party and opponent side renderers have
 * initialized. onClientTick forwards each client tick to three per-tick updaters.
 */
package name.modid.client;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.battlelog.EnhancedBattleLogRenderer;
import name.modid.client.battlelog.EnhancedBattleLogWidget;
import name.modid.client.battlelog.XPTracker;

public class CobblemonBattleExtrasClient {
    /**
     * Set before any init work, so a second init call returns at once and never re-registers
     * handlers.
     */
    private static boolean initialized = false;

    public static void init() {
        if (initialized) return;
        initialized = true;

        CobblemonBattleInfoClient.debug("Cobblemon Battle Extras client initializing...");

        BattleExtrasConfig.load();
        CobblemonBattleInfoClient.debug("Configuration loaded");

        MegaShowdownRuntimeCompat.init();
        TypeIconRenderer.init();
        StatStageRenderer.init();
        WeatherTerrainRenderer.init();
        EntryHazardRenderer.init();
        TurnCounterRenderer.init();
        CustomBattleController.init();
        BattleLogger.init();
        EnhancedBattleLogWidget.init();
        EnhancedBattleLogRenderer.init();

        ExtrasPlusConfig.load();
        PinnedInfoPanelRenderer.init();
        PartyInfoSideRenderer.init();
        OpponentInfoSideRenderer.init();
        PinnedInfoPanelRenderer.initLate();
        TeamPreviewCapture.init();
        FieldHud.init();
        BattleRecap.init();
        SwitchAdvisor.init();
        SpectatorStripRenderer.init();
        BattleStatTabRenderer.init();
        BattleSpeedButton.init();
        BattleInfoPanelRenderer.init();
        WeaknessTooltipRenderer.init();
        MoveTooltipOverlayRenderer.init();
        EnhancedBattleLogWidget.init();
        EnhancedBattleLogRenderer.init();
        UpdateChecker.init();
        AbilityPopupRenderer.init();

        CobblemonBattleInfoClient.debug("Cobblemon Battle Extras client initialized!");
    }

    /**
     * Runs the compat, battle message and XP updates in that order, and does not check whether
     * init has run.
     */
    public static void onClientTick() {
        MegaShowdownRuntimeCompat.tick();
        BattleMessageSubscriber.tick();
        XPTracker.tick();
    }
}
