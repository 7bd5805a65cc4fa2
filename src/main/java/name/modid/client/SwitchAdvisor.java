package name.modid.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleSwitchPokemonSelection;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import name.modid.platform.Services;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Switch advisor: picks the bench Pokémon that takes the least from the
 * opponent's likely moves, counting entry hazards on our side (Stealth Rock,
 * and Spikes for grounded Pokémon) and remaining HP, and marks it on the
 * switch screen.
 */
public final class SwitchAdvisor {

    private SwitchAdvisor() {}

    public record Pick(UUID uuid, String name, int worstPct, int hazardPct, String worstMove, String reason) {}

    private static volatile Pick cached;
    private static volatile long cachedAt;

    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** Entry hazard damage (percent of max HP) {@code p} takes switching in on
     *  our side, from the battle-message-tracked hazards. */
    static double hazardPct(Pokemon p) {
        Map<String, Integer> hazards = BattleMessageSubscriber.getHazardsForSide("player");
        // With no hazards tracked on our side, the switch-in cost is 0.
        if (hazards == null || hazards.isEmpty()) return 0;
        try {
            String item = p.heldItem() == null || p.heldItem().method_7960() ? ""
                    : norm(p.heldItem().method_7964().getString());
            String ability = norm(p.getAbility().getTemplate().getName());
            // Heavy-Duty Boots or Magic Guard cancels both Stealth Rock and Spikes.
            if (item.equals("heavydutyboots") || ability.equals("magicguard")) return 0;
            List<String> types = new ArrayList<>();
            for (ElementalType t : FormAbilityHelper.types(p.getForm()))
                types.add(norm(t.getName()));
            // Grounded: no Flying type, no Levitate, no Air Balloon.
            boolean grounded = MovePower.grounded(types, ability, item);
            double pct = 0;
            if (hazards.getOrDefault("Stealth Rock", 0) > 0) {
                double eff = 1.0;
                // Stealth Rock is 12.5% scaled by rock effectiveness on each type. A Fire/Flying
                // Pokémon takes 12.5 × 2 × 2 = 50%.
                for (String t : types) eff *= TypeChart.getEffectivenessAgainstTypes("rock", t, null);
                pct += 12.5 * eff;
            }
            int spikes = hazards.getOrDefault("Spikes", 0);
            // Spikes deal 12.5% at one layer, 16.67% at two, and 25% at three or more.
            if (spikes > 0 && grounded) pct += spikes >= 3 ? 25 : (spikes == 2 ? 16.67 : 12.5);
            return pct;
        } catch (Throwable ignored) {
            // A failure reading item, ability or types counts as no hazard damage.
            return 0;
        }
    }

    /** Best switch-in among the non-fainted, non-active bench (cached 500ms).
     *  Null when disabled or nothing could be scored. */
    public static Pick best() {
        if (!ExtrasPlusConfig.get().switchAdvisor) return null;
        long now = System.currentTimeMillis();
        // Within 500ms the previous result is returned, including a cached null.
        if (now - cachedAt < 500) return cached;
        Pick result = null;
        try { result = compute(); } catch (Throwable ignored) {}
        cached = result;
        cachedAt = now;
        return result;
    }

    private static volatile Pick tileCached;
    private static volatile long tileCachedAt;
    private static volatile String tileCacheKey = "";

    /** Best switch-in among the GIVEN options (the switch-screen tiles) --
     *  same scoring as {@link #best()} over an explicit candidate list, cached
     *  500ms and reset when the candidate set changes. Null when disabled or
     *  no viable candidate. */
    public static Pick bestAmong(List<Pokemon> options) {
        if (!ExtrasPlusConfig.get().switchAdvisor || options == null || options.isEmpty()) return null;
        StringBuilder key = new StringBuilder();
        // The key follows tile order, so the same Pokémon in a different order forces a recompute.
        for (var p : options) key.append(p.getUuid()).append(',');
        long now = System.currentTimeMillis();
        // Both the time window and the candidate key must match for the cached pick to be reused.
        if (now - tileCachedAt < 500 && key.toString().equals(tileCacheKey)) return tileCached;
        Pick result = null;
        try { result = compute(options); } catch (Throwable ignored) {}
        tileCached = result;
        tileCachedAt = now;
        tileCacheKey = key.toString();
        return result;
    }

    private static Pick compute() {
        return compute(null);
    }

    private static Pick compute(List<Pokemon> options) {
        ClientBattlePokemon opp = MoveInsights.activeOpponent();
        ClientBattlePokemon mine = MoveInsights.activeMine();
        if (opp == null) return null;
        UUID activeUuid = null;
        try {
            // The active battler's party pokémon, to exclude it from the candidates.
            var active = mine != null ? PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(mine) : null;
            activeUuid = active != null ? active.getUuid() : null;
        } catch (Throwable ignored) {}
        Pick bestPick = null;
        double bestScore = Double.MAX_VALUE;
        int considered = 0;
        // Null options means the full local party snapshot is scored.
        for (var p : (options != null ? options : LocalBattlePartyTracker.getLocalPartySnapshot())) {
            // Fainted check only for the party snapshot -- given options are
            // already filtered by the caller.
            if (p == null || (options == null &&
                    (p.getCurrentHealth() <= 0 || PartyInfoSideRenderer.isTrackedFainted(p)))
                    || p.getUuid().equals(activeUuid)) continue;
            ThreatCalc.Report r = ThreatCalc.compute(
                    opp, p, null, p.getForm());
            if (r == null) continue;
            considered++;
            ThreatCalc.Threat worst = r.worst();
            int worstMax = worst != null ? worst.maxPct() : 0;
            double hz = hazardPct(p);
            double hpPct = 100.0 * p.getCurrentHealth() / Math.max(1, p.getMaxHealth());
            // Score: worst likely hit plus hazards, a heavy penalty when that
            // reaches the remaining HP, and a small penalty for missing HP.
            double score = worstMax + hz;
            // For example, a worst hit of 60% plus 12.5% hazards against 70% HP reaches the HP.
            // The score becomes 72.5 + 200 + 9 = 281.5.
            if (worstMax + hz >= hpPct) score += 200;
            score += (100 - hpPct) * 0.3;
            // Strict less-than keeps the earlier candidate on a tie.
            if (score < bestScore) {
                bestScore = score;
                String reason = worst != null && worstMax != 0
                        ? "takes ≤" + worstMax + "% (worst: " + worst.name() + ")"
                        : "no likely move hurts it";
                // Hazard damage under 0.5% is left out of the reason text.
                if (hz > 0.5) reason = reason + ", hazards −" + Math.round(hz) + "%";
                bestPick = new Pick(p.getUuid(), p.getDisplayName(false).getString(),
                        worstMax, (int) Math.round(hz), worst != null ? worst.name() : null, reason);
            }
        }
        // No pick when no candidate could be scored.
        return considered >= 1 ? bestPick : null;
    }

    // Battle controller, resolved by name on first use.
    private static Class<?> CTRL;

    private static Class<?> ctrl() throws ClassNotFoundException {
        if (CTRL == null) {
            // Once loaded the class is kept; a failed lookup is retried on the next call.
            CTRL = Class.forName("name.modid.client.CustomBattleController");
        }
        return CTRL;
    }

    private static Object invoke(String m, Object o) throws Exception {
        // The lookup runs on every call and expects a static method taking a single Object.
        Method mm = ctrl().getDeclaredMethod(m, Object.class);
        mm.setAccessible(true);
        return mm.invoke(null, o);
    }

    public static void init() {
        Services.EVENTS.registerScreenRender((screen, graphics, mouseX, mouseY, delta) -> {
            try {
                // The class name is only a cheap filter; renderOnSwitchScreen re-checks the
                // current screen.
                if (screen != null && screen.getClass().getName().contains("BattleGUI"))
                    renderOnSwitchScreen(graphics);
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Marks the advised pick with a gold star on the battle switch screen.
     */
    public static void renderOnSwitchScreen(class_332 gfx) {
        try {
            if (!ExtrasPlusConfig.get().switchAdvisor) return;
            class_437 cur = class_310.method_1551().field_1755;
            if (!(cur instanceof BattleGUI gui)) return;
            Object sel = gui.getCurrentActionSelection();
            if (!(sel instanceof BattleSwitchPokemonSelection tiles))
                return;
            List<BattleSwitchPokemonSelection.SwitchTile> tilesList = tiles.getTiles();
            // Score only tiles that are not fainted and not already in battle.
            List<Pokemon> options = new ArrayList<>();
            // Fainted and active tiles are filtered out here because bestAmong skips the fainted
            // check for given options.
            for (var t : tilesList)
                if (t != null && t.getPokemon() != null && !t.isFainted() && !t.isCurrentlyInBattle())
                    options.add(t.getPokemon());
            Pick pick = bestAmong(options);
            if (pick == null) return;
            // Mark the tile holding the picked pokémon.
            for (var tile : tilesList) {
                if (tile == null || tile.getPokemon() == null) continue;
                if (!tile.getPokemon().getUuid().equals(pick.uuid())) continue;
                // The defaults are the tile's own position with a 94×29 size.
                int x = Math.round(tile.getX()), y = Math.round(tile.getY()), w = 94, h = 29;
                // Prefer the controller's tile rect; otherwise keep the tile's
                // position with a default size.
                try {
                    int tx = ((Number) invoke("getTileX", tile)).intValue();
                    int ty = ((Number) invoke("getTileY", tile)).intValue();
                    int tw = ((Number) invoke("getTileWidth", tile)).intValue();
                    int th = ((Number) invoke("getTileHeight", tile)).intValue();
                    // The controller's rect is used only when its size is positive; any failure
                    // keeps the defaults.
                    if (tw > 0 && th > 0) { x = tx; y = ty; w = tw; h = th; }
                } catch (Throwable ignored) {}
                drawStar(gfx, x, y, w, h);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Gold border with a translucent outer edge around the tile, and a small
     * "★ BEST" badge on its top-right corner, drawn at z +420.
     */
    private static void drawStar(class_332 gfx, int x, int y, int w, int h) {
        class_327 font = class_310.method_1551().field_1772;
        int gold = 0xFFFFD700;
        // Two pushes are matched by the two pops at the end. The z offset of 420 draws the mark
        // above the tiles.
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0, 0, 420);
        UiStyle.outline(gfx, x - 1, y - 1, x + w + 1, y + h + 1, gold);
        UiStyle.outline(gfx, x - 2, y - 2, x + w + 2, y + h + 2, 0x66FFD700);
        // The label width is measured at half scale, plus 4 pixels of padding.
        int label = AttachedPanelRenderer.width(font, "★ BEST", 0.5f) + 4;
        UiStyle.fill(gfx, x + w - label - 1, y - 3, x + w + 1, y + 3, 0xFF3A2E00); // bg
        UiStyle.outline(gfx, x + w - label - 1, y - 3, x + w + 1, y + 3, gold);
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(x + w - label + 1, y - 2, 0);
        // The text is drawn at half scale inside the inner push, so the scaling does not reach the
        // border.
        gfx.method_51448().method_22905(0.5f, 0.5f, 1f);
        UltraFont.draw(gfx, font, "★ BEST", 0, 0, gold, false);
        gfx.method_51448().method_22909();
        gfx.method_51448().method_22909();
    }
}
