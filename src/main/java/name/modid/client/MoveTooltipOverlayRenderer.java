package name.modid.client;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleMoveSelection;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;

/**
 * Move tooltips on the battle screen's move selection: hovering a move tile shows the move's
 * tooltip (BattleLogMoveTooltipHelper's lines, with the move's current PP and, while on, its
 * effectiveness and damage range against the opponent's active Pokémon), drawn as the Classic
 * panel anchored to the tile or as the Custom icon panel beside the cursor.
 */
public class MoveTooltipOverlayRenderer {
    /**
     * Cobblemon's move tile size, as the Classic panel's tile overlay assumes it (name at +17, PP
     * right-aligned at +91, second row at +16).
     */
    private static final int MOVE_TILE_WIDTH = 92;
    private static final int MOVE_TILE_HEIGHT = 24;
    private static final char PP_SYMBOL = '\u2726';

    public static void init() {
        Services.EVENTS.registerScreenRender((screen, gui, mouseX, mouseY, tickDelta) -> {
            try {
                if (screen != null && screen.getClass().getName().contains("BattleGUI"))
                    render(gui, mouseX, mouseY);
            } catch (Throwable ignored) {
            }
        });
        CobblemonBattleInfoClient.debug("MoveTooltipOverlayRenderer initialized");
    }

    private static void render(class_332 gui, int mouseX, int mouseY) {
        if (!BattleExtrasConfig.isMoveTooltipsEnabled()) return;
        class_437 cur = class_310.method_1551().field_1755;
        if (!(cur instanceof BattleGUI battleGui)) return;
        if (!(battleGui.getCurrentActionSelection() instanceof BattleMoveSelection selection)) return;
        for (BattleMoveSelection.MoveTile tile : selection.getMoveTiles()) {
            if (tile == null || tile.getMoveTemplate() == null || !tile.isHovered(mouseX, mouseY)) continue;
            BattleLogMoveTooltipHelper.MoveTooltipData data =
                    BattleLogMoveTooltipHelper.getTooltipData(tile.getMoveTemplate().getName());
            if (data == null) return;
            List<class_2561> lines = buildLines(tile.getMoveTemplate(), data);
            if (BattleExtrasConfig.isVanillaStyleMoveTooltipsEnabled()) {
                // Classic: anchored to the tile; scale and offsets are applied inside.
                int[] tileBounds = {Math.round(tile.getX()), Math.round(tile.getY()), MOVE_TILE_WIDTH, MOVE_TILE_HEIGHT};
                CustomTooltipRenderer.renderVanillaStyleMoveTooltip(gui, lines, mouseX, mouseY,
                        data.typeHue(), data.type(), data.category(), -1, tileBounds);
            } else {
                // Custom: follows the cursor in the configured anchor mode, moved by the offsets.
                CustomTooltipRenderer.renderMoveTooltipWithIcons(gui, lines,
                        mouseX + BattleExtrasConfig.getMoveTooltipOffsetX(),
                        mouseY + BattleExtrasConfig.getMoveTooltipOffsetY(),
                        data.typeHue(), data.type(), data.category());
            }
            return;
        }
    }

    /** The helper's lines with the PP line showing current PP and, while on, the damage line. */
    static List<class_2561> buildLines(MoveTemplate move, BattleLogMoveTooltipHelper.MoveTooltipData data) {
        List<class_2561> lines = new ArrayList<>(data.lines());
        ClientBattlePokemon mineBp = MoveInsights.activeMine();
        Pokemon mine = mineBp != null ? PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(mineBp) : null;

        int[] pp = ppFor(mineBp, mine, move);
        if (pp != null) {
            for (int i = 0; i < lines.size(); i++) {
                String s = lines.get(i).getString().trim();
                if (!s.isEmpty() && s.charAt(0) == PP_SYMBOL) {
                    lines.set(i, class_2561.method_43470(PP_SYMBOL + " PP: " + pp[0] + "/" + pp[1]));
                    break;
                }
            }
        }
        if (BattleExtrasConfig.isMoveDamageRangeEnabled()) {
            class_2561 damage = damageLine(mine, mineBp, move);
            if (damage != null) lines.add(damage);
        }
        return lines;
    }

    /**
     * {current, max} PP from the battle messages' PP tracking: the active Pokémon's moves are
     * first tracked from its party entry, and the tracked entry (getMovePP hands back the stored
     * array) follows the party move's current PP. Without a tracked entry for it, any Pokémon's
     * entry for the move is used.
     */
    private static int[] ppFor(ClientBattlePokemon mineBp, Pokemon mine, MoveTemplate move) {
        String id = move.getName();
        int[] pp = null;
        if (mineBp != null) {
            String name = mineBp.getDisplayName().getString();
            Move live = null;
            if (mine != null) {
                boolean tracked = BattleMessageSubscriber.hasPPDataFor(name);
                for (Move mv : mine.getMoveSet().getMoves()) {
                    if (mv == null) continue;
                    if (!tracked) {
                        BattleMessageSubscriber.initializeMovePP(name, mv.getTemplate().getName(), mv.getCurrentPp(), mv.getMaxPp());
                    }
                    if (mv.getTemplate().getName().equalsIgnoreCase(id)) live = mv;
                }
            }
            pp = BattleMessageSubscriber.getMovePP(name, id);
            if (pp != null && live != null) pp[0] = live.getCurrentPp();
        }
        if (pp == null) pp = BattleMessageSubscriber.getMovePPForAnyPokemon(id);
        return pp;
    }

    /**
     * The move's effectiveness against the opponent's active Pokémon followed by its damage range
     * and KO read; null for status moves or without both Pokémon.
     */
    private static class_2561 damageLine(Pokemon mine, ClientBattlePokemon mineBp, MoveTemplate move) {
        ClientBattlePokemon opponent = MoveInsights.activeOpponent();
        if (mine == null || opponent == null || BuildInference.isStatus(move)) return null;
        String typeName = MoveAdvisor.norm(HiddenPowerHelper.effective(move, mine).getName());
        float eff = 1f;
        for (String t : CustomBattleController.formTypes(opponent)) eff *= TypeChart.getEffectivenessAgainstTypes(typeName, t, null);
        class_5250 line = class_2561.method_43470(effectivenessLabel(eff));
        class_5250 range = MoveDamagePreviewCalculator.buildInlineComponent(
                CustomBattleController.calculateSwitchDamagePreview(mine, mineBp, move, opponent));
        if (range != null) line.method_10852(range);
        return line;
    }

    private static String effectivenessLabel(float eff) {
        if (eff <= 0f) return "No effect ×0";
        if (eff >= 4f) return "Extremely effective ×4";
        if (eff >= 2f) return "Super effective ×2";
        if (eff <= 0.25f) return "Not very effective ×0.25";
        if (eff <= 0.5f) return "Not very effective ×0.5";
        return "Effective ×1";
    }
}
