/*
 * Shows a matchup tooltip for the active Pokémon whose battle tile is under the mouse on the
 * battle screen. A screen-render callback hit-tests each tile, player side first and then
 * opponent, using the ultra tile's bounds when that is active and CustomBattleTileRenderer's
 * placement otherwise; the first hit is shown and the search stops. show takes the types
 * TypeIconRenderer displays and draws either the Custom panel, made from AttachedPanelRenderer's
 * weakness row in a UiStyle frame, or the Classic text tooltip grouped into weak, resisted and
 * immune lines.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Hovering an active Pokémon's battle tile on the battle screen shows its weaknesses,
 * resistances and immunities over its displayed types: Classic as a text tooltip, Custom as the
 * attached panel's icon row in a themed frame.
 */
public class WeaknessTooltipRenderer {
    /**
     * The Custom panel takes the attached panel's width, and renderWeaknesses gets that width less
     * a 4-pixel inset.
     */
    private static final int CUSTOM_W = AttachedPanelRenderer.WIDTH;
    private static final int CUSTOM_H = 28;

    public static void init() {
        Services.EVENTS.registerScreenRender((screen, gui, mouseX, mouseY, tickDelta) -> {
            try {
                // The class name is matched by substring, so any screen whose class name contains
                // BattleGUI gets the tooltip and every other screen draws nothing here.
                if (screen != null && screen.getClass().getName().contains("BattleGUI"))
                    render(gui, mouseX, mouseY);
            } catch (Throwable ignored) {
            }
        });
        CobblemonBattleInfoClient.debug("WeaknessTooltipRenderer initialized");
    }

    private static void render(class_332 gui, int mouseX, int mouseY) {
        if (!BattleExtrasConfig.isWeaknessTooltipEnabled()) return;
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) return;
        class_310 mc = class_310.method_1551();
        boolean compact = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;
        for (boolean left : new boolean[]{true, false}) {
            ClientBattleSide side = left ? BattleSideHelper.getPlayerSide(battle) : BattleSideHelper.getOpponentSide(battle);
            if (side == null) continue;
            // rank counts the tiles on one side and starts again at zero for the opponent, the
            // same order TypeIconRenderer uses when placing tiles.
            int rank = 0;
            for (ClientBattleActor actor : side.getActors()) {
                for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                    ClientBattlePokemon bp = active.getBattlePokemon();
                    // A missing battle Pokémon gets no tooltip and does not advance rank.
                    if (bp == null) continue;
                    int x, y, w, h;
                    if (UltraTileRenderer.active()) {
                        // The ultra tile replaces the battle tile in singles.
                        int[] b = UltraTileRenderer.bounds(left);
                        x = b[0]; y = b[1]; w = b[2]; h = b[3];
                    } else {
                        CustomBattleTileRenderer.TilePlacement tp =
                                CustomBattleTileRenderer.calculateTilePlacement(mc, battle, active, left, rank, compact);
                        x = Math.round(tp.x()); y = tp.y(); w = tp.width(); h = tp.height();
                    }
                    // rank advances even when the ultra tile's bounds were used, so the placement
                    // index stays in step with the tiles counted so far.
                    rank++;
                    // The bounds are half-open: a tile at x 10 with width 40 covers mouseX 10
                    // through 49.
                    if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
                        show(gui, mc, bp, left ? "player" : "opponent", mouseX, mouseY);
                        return;
                    }
                }
            }
        }
    }

    private static void show(class_332 gui, class_310 mc, ClientBattlePokemon bp, String side, int mouseX, int mouseY) {
        String species = bp.getSpecies().getName();
        String uuid = bp.getUuid() != null ? bp.getUuid().toString() : null;
        List<String> types = new ArrayList<>();
        for (ElementalType t : TypeIconRenderer.getDisplayTypes(bp, species, side, uuid)) {
            if (t != null) types.add(t.getName().toLowerCase(Locale.ROOT));
        }
        // With no types there is nothing to match up, so no tooltip is drawn.
        if (types.isEmpty()) return;
        String name = bp.getDisplayName().getString();

        if (BattleExtrasConfig.isCustomWeaknessTooltipEnabled()) {
            class_327 font = mc.field_1772;
            int screenWidth = mc.method_22683().method_4486();
            int screenHeight = mc.method_22683().method_4502();
            // The panel sits 8 pixels right of and below the cursor and is clamped to keep a
            // 2-pixel margin; with screenHeight 240 and mouseY 230, for example, the top becomes
            // max(2, min(210, 238)) = 210.
            int x = Math.max(2, Math.min(screenWidth - CUSTOM_W - 2, mouseX + 8));
            int y = Math.max(2, Math.min(screenHeight - CUSTOM_H - 2, mouseY + 8));
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The pose is pushed and moved 400 units in depth so the panel is drawn over the
            // battle screen, then popped before returning.
            gui.method_51448().method_22903();
            gui.method_51448().method_46416(0f, 0f, 400f);
            UiStyle.current().frame(gui, x, y, x + CUSTOM_W, y + CUSTOM_H, 0, 1.0f);
            AttachedPanelRenderer.text(gui, font, name, x + 4, y + 4, 0xFFFFFFFF, 0.7f);
            AttachedPanelRenderer.renderWeaknesses(gui, font, types, x + 2, y + 13, CUSTOM_W - 4, 1.0f);
            gui.method_51448().method_22909();
            return;
        }

        // Classic: a text tooltip bordered in the first type's colour.
        List<String[]> weak = new ArrayList<>();
        List<String[]> resist = new ArrayList<>();
        // Only the first two displayed types are passed, with null as the second for a Pokémon of
        // one type.
        AttachedPanelRenderer.groupMatchups(types.get(0), types.size() > 1 ? types.get(1) : null, weak, resist);
        List<String> resists = new ArrayList<>();
        List<String> immune = new ArrayList<>();
        for (String[] e : resist) {
            // An entry whose multiplier text is "0" is an immunity and is listed without a number.
            if (e[1].equals("0")) immune.add(FormAbilityHelper.prettyId(e[0]));
            else resists.add(FormAbilityHelper.prettyId(e[0]) + " " + e[1]);
        }
        List<String> weaks = new ArrayList<>();
        for (String[] e : weak) weaks.add(FormAbilityHelper.prettyId(e[0]) + " ×" + e[1]);

        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(name));
        if (!weaks.isEmpty()) lines.add(class_2561.method_43470("Weak: " + String.join(", ", weaks)).method_27694(s -> s.method_36139(0xFF6B6B)));
        if (!resists.isEmpty()) lines.add(class_2561.method_43470("Resists: " + String.join(", ", resists)).method_27694(s -> s.method_36139(0x7FD4FF)));
        if (!immune.isEmpty()) lines.add(class_2561.method_43470("Immune: " + String.join(", ", immune)).method_27694(s -> s.method_36139(0xB0B0FF)));
        // The border takes the colour of the first displayed type.
        CustomTooltipRenderer.renderMoveTooltip(gui, lines, mouseX, mouseY, AttachedPanelRenderer.typeColor(types.get(0)));
    }
}
