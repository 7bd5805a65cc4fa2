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

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Classic stat-stage HUD: each active Pokémon's non-zero stat stages as stage cells beside its
 * battle tile (in singles; under it for compact tiles), and its volatile-status icons in a row
 * under the tile (beside it for compact tiles). Every per-frame
 * draw goes through {@link #render(class_332)} and every icon row through
 * {@link #renderVolatileStatus}, which the Extras+ mixins cancel under the ultra tile and while
 * the Field HUD shows its own badges.
 */
public class StatStageRenderer {
    /** Icons draw the full 64 px texture into 10 px with a 1 px gap. */
    private static final int ICON_SIZE = 10;
    private static final int ICON_GAP = 1;
    /** Stage cells are 31×9 on a 32×10 pitch, the same cells the ultra tile draws. */
    private static final int CELL_W = 31;
    private static final int CELL_PITCH_X = 32;
    private static final int CELL_PITCH_Y = 10;
    /** TypeIconRenderer's column beside a tile: 12 px icons plus a 2 px gap. */
    private static final int TYPE_ICON_COLUMN = 14;

    public static void init() {
        // Any throwable from a frame is swallowed so it does not propagate into the HUD event.
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            try {
                render(gui);
            } catch (Throwable ignored) {
            }
        });
        CobblemonBattleInfoClient.debug("StatStageRenderer initialized");
    }

    static void render(class_332 gui) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) return;
        // Classic mode of the stat_stages cycle (Custom draws edge tabs instead), shown with the
        // classic tile attachments.
        boolean stages = BattleExtrasConfig.isStatStagesEnabled()
                && !BattleExtrasConfig.useCustomEdgeStatTabs()
                && BattleExtrasConfig.isClassicTopTileAttachmentsEnabled();
        boolean icons = BattleExtrasConfig.isVolatileStatusIconsEnabled();
        int pokemonPerSide = battle.getBattleFormat().getBattleType().getPokemonPerSide();
        boolean compact = pokemonPerSide > 1;
        if (compact && !BattleExtrasConfig.shouldRenderCompactClassicStatHud()) stages = false;
        if (!stages && !icons) return;

        float opacity = BattleOpacityHelper.getBattleOpacity();
        if (opacity <= 0.01f) return;

        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        for (boolean left : new boolean[]{true, false}) {
            ClientBattleSide side = left ? BattleSideHelper.getPlayerSide(battle) : BattleSideHelper.getOpponentSide(battle);
            if (side == null) continue;
            String sideKey = left ? "player" : "opponent";
            int rank = 0;
            for (ClientBattleActor actor : side.getActors()) {
                for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                    ClientBattlePokemon bp = active.getBattlePokemon();
                    if (bp == null) continue;
                    CustomBattleTileRenderer.TilePlacement tp =
                            CustomBattleTileRenderer.calculateTilePlacement(mc, battle, active, left, rank++, compact);
                    int tileX = Math.round(tp.x());
                    int tileRight = tileX + tp.width();
                    // Type icons take the column right beside the tile on the screen-centre side.
                    int beside = 2 + (BattleExtrasConfig.isTypeIconsEnabled() ? TYPE_ICON_COLUMN : 0);
                    String name = bp.getDisplayName().getString();
                    if (compact) {
                        // Compact tiles leave a row under each tile for the stages; the icons go
                        // beside the tile.
                        if (stages) {
                            drawStageCells(gui, font, sideKey, bp, left ? tileX : tileRight - CELL_W,
                                    tp.y() + tp.height() + 1, 1, !left, opacity);
                        }
                        if (icons) {
                            renderVolatileStatus(gui, mc, name, left ? tileRight + beside : tileX - beside,
                                    tp.y() + 2, !left, opacity, sideKey);
                        }
                    } else {
                        // Singles: stages in columns of 4 beside the tile, growing away from it;
                        // icons in a row under the tile.
                        if (stages) {
                            drawStageCells(gui, font, sideKey, bp, left ? tileRight + beside : tileX - beside - CELL_W,
                                    tp.y(), 4, !left, opacity);
                        }
                        if (icons) {
                            renderVolatileStatus(gui, mc, name, left ? tileX : tileRight,
                                    tp.y() + tp.height() + 1, !left, opacity, sideKey);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws {@code bp}'s non-zero stage cells in columns of {@code rows}, the first at (x, y), the
     * next columns to the right (or to the left when {@code growLeft}).
     */
    static void drawStageCells(class_332 gui, class_327 font, String side, ClientBattlePokemon bp,
                              int x, int y, int rows, boolean growLeft, float opacity) {
        String species = bp.getSpecies().getName();
        UiStyle style = UiStyle.current();
        int n = 0;
        for (int i = 0; i < 8; i++) {
            int stage = UltraTileRenderer.stageOf(side, bp, species, i);
            if (stage == 0) continue;
            int col = n / rows;
            int row = n % rows;
            int cx = growLeft ? x - col * CELL_PITCH_X : x + col * CELL_PITCH_X;
            UltraTileRenderer.drawStageCell(gui, font, style, i, stage, cx, y + row * CELL_PITCH_Y, opacity);
            n++;
        }
    }

    /**
     * Draws the volatile-status icons of {@code name} on {@code side} in a row starting at (x, y),
     * growing leftward from x when {@code flip}. A hovered icon shows its name (and turns left).
     */
    static void renderVolatileStatus(class_332 gui, class_310 mc, String name, int x, int y, boolean flip,
                                     float opacity, String side) {
        List<String[]> icons = volatileIcons(side, name);
        if (icons.isEmpty()) return;
        double mouseX = BattleHudTooltipHelper.canRenderTooltips(mc) ? BattleHudTooltipHelper.getMouseGuiX(mc) : Double.NaN;
        double mouseY = BattleHudTooltipHelper.canRenderTooltips(mc) ? BattleHudTooltipHelper.getMouseGuiY(mc) : Double.NaN;
        int ix = flip ? x - ICON_SIZE : x;
        for (String[] icon : icons) {
            class_2960 texture = class_2960.method_60655("cobblemon-battle-extras", "textures/gui/plus/" + icon[0] + ".png");
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Alpha carries the battle opacity, reset afterwards so later HUD draws are not faded.
            gui.method_51422(1f, 1f, 1f, opacity);
            gui.method_25293(texture, ix, y, ICON_SIZE, ICON_SIZE, 0, 0, 64, 64, 64, 64);
            gui.method_51422(1f, 1f, 1f, 1f);
            if (BattleHudTooltipHelper.isHovered(mouseX, mouseY, ix, y, ICON_SIZE, ICON_SIZE)) {
                BattleHudTooltipHelper.renderCompactThemedTooltip(gui, class_2561.method_43470(icon[1]), mouseX, mouseY);
            }
            ix += flip ? -(ICON_SIZE + ICON_GAP) : ICON_SIZE + ICON_GAP;
        }
    }

    /** {icon, label} of each volatile status the battle messages track for this Pokémon. */
    private static List<String[]> volatileIcons(String side, String name) {
        List<String[]> out = new ArrayList<>();
        if (BattleMessageSubscriber.hasSubstitute(side, name)) out.add(new String[]{"vol_substitute", "Substitute"});
        if (BattleMessageSubscriber.isConfused(side, name)) out.add(new String[]{"vol_confusion", "Confusion"});
        if (BattleMessageSubscriber.isLeechSeeded(side, name)) out.add(new String[]{"vol_leechseed", "Leech Seed"});
        if (BattleMessageSubscriber.hasTaunt(side, name)) out.add(new String[]{"vol_taunt", "Taunt"});
        if (BattleMessageSubscriber.hasEncore(side, name)) out.add(new String[]{"vol_encore", "Encore"});
        if (BattleMessageSubscriber.hasEmbargo(side, name))
            out.add(new String[]{"vol_embargo", withTurns("Embargo", BattleMessageSubscriber.getEmbargoTurns(side, name))});
        if (BattleMessageSubscriber.hasHealBlock(side, name))
            out.add(new String[]{"vol_healblock", withTurns("Heal Block", BattleMessageSubscriber.getHealBlockTurns(side, name))});
        if (BattleMessageSubscriber.isIngrained(side, name)) out.add(new String[]{"vol_ingrain", "Ingrain"});
        if (BattleMessageSubscriber.hasAquaRing(side, name)) out.add(new String[]{"vol_aquaring", "Aqua Ring"});
        if (BattleMessageSubscriber.isSaltCured(side, name)) out.add(new String[]{"vol_saltcure", "Salt Cure"});
        if (BattleMessageSubscriber.hasInfestation(side, name)) out.add(new String[]{"vol_trap_bind", "Infestation"});
        if (BattleMessageSubscriber.isIdentified(side, name)) out.add(new String[]{"vol_identified", "Identified"});
        if (BattleMessageSubscriber.isMagnetRiseActive(side, name))
            out.add(new String[]{"vol_magnetrise", withTurns("Magnet Rise", BattleMessageSubscriber.getMagnetRiseTurns(side, name))});
        if (BattleMessageSubscriber.isTelekinesisActive(side, name))
            out.add(new String[]{"vol_telekinesis", withTurns("Telekinesis", BattleMessageSubscriber.getTelekinesisturns(side, name))});
        if (BattleMessageSubscriber.isSmackDownGrounded(side, name)) out.add(new String[]{"vol_grounded", "Grounded"});
        return out;
    }

    private static String withTurns(String label, int turns) {
        return turns > 0 ? label + " (" + turns + ")" : label;
    }
}
