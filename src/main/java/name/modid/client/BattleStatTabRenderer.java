package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Custom stat-stage display: one tab per side at the screen edge, a single row holding the stage
 * cells of each of that side's active Pokémon, placed under the side's lowest tile and moved by
 * the side's configured stat-tab offsets. All drawing goes through {@link #render(class_332)}, which
 * the Extras+ mixin cancels under the ultra tile.
 */
public class BattleStatTabRenderer {
    /** Frame padding around the row; the row is one 9 px cell high. */
    private static final int PAD = 2;
    private static final int ROW_H = 10;
    private static final int CELL_PITCH_X = 32;
    private static final int SEGMENT_GAP = 4;

    public static void init() {
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            try {
                render(gui);
            } catch (Throwable ignored) {
            }
        });
        CobblemonBattleInfoClient.debug("BattleStatTabRenderer initialized");
    }

    static void render(class_332 gui) {
        // Custom mode of the stat_stages cycle.
        if (!BattleExtrasConfig.isStatStagesEnabled() || !BattleExtrasConfig.useCustomEdgeStatTabs()) return;
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) return;
        float opacity = BattleOpacityHelper.getBattleOpacity();
        if (opacity <= 0.01f) return;
        class_310 mc = class_310.method_1551();
        renderTab(gui, mc, battle, true, opacity);
        renderTab(gui, mc, battle, false, opacity);
    }

    private static void renderTab(class_332 gui, class_310 mc, ClientBattle battle, boolean playerSide, float opacity) {
        ClientBattleSide side = playerSide ? BattleSideHelper.getPlayerSide(battle) : BattleSideHelper.getOpponentSide(battle);
        if (side == null) return;
        String sideKey = playerSide ? "player" : "opponent";
        boolean compact = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;
        class_327 font = mc.field_1772;

        // The side's active Pokémon with at least one stage, their cell counts, and the side's
        // lowest tile bottom.
        List<ClientBattlePokemon> shown = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        int bottomY = 0;
        int rank = 0;
        for (ClientBattleActor actor : side.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon bp = active.getBattlePokemon();
                if (bp == null) continue;
                CustomBattleTileRenderer.TilePlacement tp =
                        CustomBattleTileRenderer.calculateTilePlacement(mc, battle, active, playerSide, rank++, compact);
                bottomY = Math.max(bottomY, tp.y() + tp.height());
                int cells = 0;
                String species = bp.getSpecies().getName();
                for (int i = 0; i < 8; i++) {
                    if (UltraTileRenderer.stageOf(sideKey, bp, species, i) != 0) cells++;
                }
                if (cells > 0) {
                    shown.add(bp);
                    counts.add(cells);
                }
            }
        }
        if (shown.isEmpty()) return;

        // One 13 px row: each Pokémon's cells, segments SEGMENT_GAP apart, in tile order from the
        // screen edge.
        int cellsW = 0;
        for (int c : counts) cellsW += c * CELL_PITCH_X - 1;
        int w = PAD * 2 + cellsW + SEGMENT_GAP * (shown.size() - 1);
        int h = PAD * 2 + ROW_H - 1;
        int screenWidth = mc.method_22683().method_4486();
        int x = playerSide
                ? BattleExtrasConfig.getPlayerStatTabOffsetX()
                : screenWidth - w + BattleExtrasConfig.getOpponentStatTabOffsetX();
        int y = bottomY + (playerSide
                ? BattleExtrasConfig.getPlayerStatTabOffsetY()
                : BattleExtrasConfig.getOpponentStatTabOffsetY());

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        UiStyle.current().frame(gui, x, y, x + w, y + h, 0, opacity);
        // Player segments run from the tab's left edge, opponent segments from its right edge.
        int cx = playerSide ? x + PAD : x + w - PAD - (CELL_PITCH_X - 1);
        for (int k = 0; k < shown.size(); k++) {
            StatStageRenderer.drawStageCells(gui, font, sideKey, shown.get(k), cx, y + PAD, 1, !playerSide, opacity);
            int advance = counts.get(k) * CELL_PITCH_X + SEGMENT_GAP;
            cx += playerSide ? advance : -advance;
        }
    }
}
