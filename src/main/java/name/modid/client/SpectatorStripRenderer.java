/*
 * Draws a row or column of portrait slots for the player side of a battle the client is
 * spectating, over any screen whose class name contains "BattleGUI". Each frame, render calls
 * sync, which empties the SEEN cache when the battle object changes, clears every active flag,
 * then adds or updates one Entry per pokémon on the field, keyed by UUID or by normalized species
 * name. Slots follow first-seen order, and the slot count is the larger of the seen entries and
 * the team size, capped at six. onMessage can mark entries fainted between frames, and drawHover
 * is shared with other strips.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import name.modid.platform.Services;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Spectator-mode battle strip: portrait slots (fainted ✖) for the PLAYER side while
 * spectating. The roster fills in as pokémon are seen; never-seen slots show a `?`.
 *
 * <p>Everything here is client-state reads refreshed by a frame-time {@code sync}.
 */
public final class SpectatorStripRenderer {
    private SpectatorStripRenderer() {}

    /** A pokémon seen on the player side of the current spectated battle. */
    private static final class Entry {
        ClientBattlePokemon bp;
        String name;
        boolean fainted, active;
    }
    /**
     * Compared by identity with the current battle, so any new battle object empties SEEN.
     */
    private static Object trackedBattle;
    /**
     * Insertion order fixes each pokémon's slot position across frames, even after it leaves the
     * field.
     */
    private static final Map<String, Entry> SEEN = new LinkedHashMap<>();

    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    public static void init() {
        // Draw the player strip on the battle GUI.
        Services.EVENTS.registerScreenRender((screen, matrices, mouseX, mouseY, tickDelta) -> {
            try {
                if (screen != null && screen.getClass().getName().contains("BattleGUI")) {
                    render(matrices, mouseX, mouseY, tickDelta);
                }
            } catch (Throwable ignored) {}
        });
    }

    private static void sync(ClientBattle battle, ClientBattleSide side) {
        if (battle != trackedBattle) { trackedBattle = battle; SEEN.clear(); }
        // Flags are reset first so that only pokémon still on the field after the loop count as in
        // battle; benched entries keep their portrait and fainted state.
        for (Entry e : SEEN.values()) e.active = false;
        for (var actor : side.getActors()) {
            for (var ap : actor.getActivePokemon()) {
                var bp = ap == null ? null : ap.getBattlePokemon();
                if (bp == null) continue;
                // Without a UUID, pokémon of the same species share one key and so one slot.
                String id = bp.getUuid() != null ? bp.getUuid().toString() : norm(bp.getSpecies().getName());
                Entry e = SEEN.computeIfAbsent(id, k -> new Entry());
                e.bp = bp; e.name = bp.getDisplayName().getString(); e.active = true;
                float hp = bp.getHpValue();
                // Recomputed on every frame the pokémon is on the field, so an hp of 0 marks it
                // fainted and a positive value clears the flag.
                e.fainted = hp <= 0;
            }
        }
    }

    /**
     * Per actor, team-ball data wins when present, otherwise the actor's own pokémon list is
     * counted; on an exception the count gathered so far is returned.
     */
    private static int teamSize(ClientBattleSide side) {
        int n = 0;
        try {
            for (var actor : side.getActors()) {
                java.util.UUID uuid = actor.getUuid();
                if (uuid != null && name.modid.client.net.TeamBallClientData.hasData(uuid)) {
                    n += name.modid.client.net.TeamBallClientData.getTeamBalls(uuid).size();
                } else if (actor.getPokemon() != null) {
                    n += actor.getPokemon().size();
                }
            }
        } catch (Throwable ignored) {}
        return n;
    }

    private static void render(class_332 context, int mouseX, int mouseY, float tickDelta) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        // Leaving spectator mode drops the cache so the next spectated battle starts empty.
        if (battle == null || !BattleSideHelper.isSpectating(battle)) { SEEN.clear(); trackedBattle = null; return; }
        ClientBattleSide side = BattleSideHelper.getPlayerSide(battle);
        if (side == null) return;
        sync(battle, side);
        List<Entry> list = new ArrayList<>(SEEN.values());
        // Example: 2 seen and a team size of 6 give 6 slots, 4 of them showing "?"; a team size of
        // 8 is still capped at 6.
        int totalSlots = Math.min(6, Math.max(list.size(), teamSize(side)));
        if (totalSlots <= 0) return;

        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        // Mirror the opponent strip's layout and position when it was drawn.
        int[] opp = OpponentInfoSideRenderer.getLastStripBounds();
        // A strip wider than tall is read as horizontal.
        boolean horiz = opp != null
            ? opp[2] > opp[3] // the rival strip drew last frame — mirror ITS layout
            : BattleExtrasConfig.isOpponentPartyInfoSlotsHorizontalLayout();
        // Slots step 25 px across or 23 px down plus a 1 px edge; 4 horizontal slots give a 101×24
        // box.
        int w = horiz ? totalSlots * 25 + 1 : 26;
        int h = horiz ? 24 : totalSlots * 23 + 1;
        int x, y;
        if (opp != null) {
            // Horizontally mirrored from the opponent strip, same height.
            x = Math.max(0, sw - opp[0] - w);
            y = opp[1];
        } else { // no opponent strip this frame: left edge
            x = 0;
            // Centered vertically, raised 24 px, but never closer than 4 px to the top.
            y = Math.max(4, (sh - h) / 2 - 24);
        }
        // The plain frame is drawn only when the themed strip reports it did not draw.
        if (!UltraTileRenderer.drawThemedStrip(context, x, y, w, h, totalSlots, horiz)) {
            UiStyle.current().frame(context, x, y, x + w, y + h, 0, BattleOpacityHelper.getBattleOpacity());
        }
        var tr = mc.field_1772;
        String hover = null;

        for (int i = 0; i < totalSlots; i++) {
            int sx = horiz ? x + i * 25 : x;
            int sy = horiz ? y : y + i * 23;
            if (i < list.size()) {
                Entry e = list.get(i);
                try { CustomBattleTileRenderer.renderSharedPosablePortrait(context, e.bp.getSpecies(), e.bp.getState(), sx + 4, sy + 3, 18, false, tickDelta); }
                catch (Throwable ignored) {}
                if (e.fainted) {
                    context.method_51448().method_22903();
                    // Lifting to z 300 keeps the dark overlay and cross above the portrait model.
                    context.method_51448().method_46416(0, 0, 300);
                    UiStyle.fill(context, sx + 3, sy + 3, sx + 22, sy + 21, 0xAA000000);
                    UltraFont.draw(context, tr, "✖", sx + 9, sy + 8, 0xFFDF5858, true);
                    context.method_51448().method_22909();
                } else if (e.active) {
                    UiStyle.outline(context, sx + 2, sy + 2, sx + 23, sy + 22, 0xFFFFD84A);
                }
                // The hit box matches the slot step, so adjacent slots never both claim the
                // cursor.
                if (mouseX >= sx && mouseX < sx + 25 && mouseY >= sy && mouseY < sy + 23)
                    hover = e.name + (e.fainted ? " (fainted)" : (e.active ? " (in battle)" : ""));
            } else {
                RenderSystem.enableBlend();
                AttachedPanelRenderer.text(context, tr, "?", sx + 11, sy + 8, 0xFF7A7A7A, 1f);
                if (mouseX >= sx && mouseX < sx + 25 && mouseY >= sy && mouseY < sy + 23)
                    hover = "Not revealed yet";
            }
        }
        if (hover != null) drawHover(context, tr, hover, mouseX, mouseY, sw);
    }

    /** The hover line beside the cursor; the party and opponent strips draw theirs here too. */
    static void drawHover(class_332 context, class_327 tr, String hover, int mouseX, int mouseY, int sw) {
        // The box is pulled left to end 2 px before the screen edge; with width 400, tw 60 and the
        // mouse at 380, tx becomes 338.
        int tw = UltraFont.width(tr, hover) + 8, tx = Math.min(mouseX + 8, sw - tw - 2), ty = mouseY + 8;
        context.method_51448().method_22903();
        // z 400 puts the tooltip above the fainted overlays drawn at 300.
        context.method_51448().method_46416(0, 0, 400);
        UiStyle.current().frame(context, tx, ty, tx + tw, ty + 13, 0, 1.0f);
        UltraFont.draw(context, tr, hover, tx + 4, ty + 3, 0xFFFFFFFF, false);
        context.method_51448().method_22909();
    }

    /** Best-effort fainted detection from the battle message stream (names, no UUIDs). */
    public static void onMessage(String key, Object[] args) {
        try {
            // Only player-side faint messages apply, matched by normalized species name, so every
            // seen entry of that species is marked.
            if (!"cobblemon.battle.fainted".equals(key) || args == null || args.length <= 0 || SEEN.isEmpty()) return;
            String[] who = BattleMessageSubscriber.resolvePokemonSideAndSpecies(args, 0);
            if (who == null || !"player".equals(who[0]) || who[1] == null) return;
            for (Entry e : SEEN.values()) {
                if (e.bp != null && norm(e.bp.getSpecies().getName()).equals(norm(who[1]))) e.fainted = true;
            }
        } catch (Throwable ignored) {}
    }
}
