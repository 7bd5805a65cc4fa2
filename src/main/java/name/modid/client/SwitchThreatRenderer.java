package name.modid.client;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * THREATS-IF-SWITCH PANEL.
 * <p>
 * When the switch/party picker shows and the player hovers one of their own mons,
 * this panel shows how the opponent's active mon threatens it, reusing
 * {@link ThreatCalc}, plus a speed comparison, the best switch-in pick and the
 * entry hazards it would walk into. The host calls {@link #begin} / {@link #finish}
 * (or {@link #render} for both) around the tile's tooltip.
 */
public final class SwitchThreatRenderer {
    private SwitchThreatRenderer() {}

    /** Host-supplied Pokemon for a tile, looked up reflectively. */
    private static Pokemon pokemonOf(Object tile) {
        // Tries getPokemon() first, then pokemon(). Any failure, such as a missing method, a
        // thrown exception or a non-Pokemon result, moves on to the next name. The result is null
        // when neither name yields a Pokemon.
        for (String g : new String[]{"getPokemon", "pokemon"}) {
            try {
                Method m = tile.getClass().getMethod(g);
                Object r = m.invoke(tile);
                if (r instanceof Pokemon p) return p;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Null becomes "". Otherwise the text is lowercased with Locale.ROOT and everything outside
     * a-z0-9 is dropped, e.g. "Choice Scarf" → "choicescarf", so item and ability checks ignore
     * case, spaces and punctuation.
     */
    static String norm(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    /** Text scales and layout metrics of the panel. */
    static final float TITLE_SCALE = 0.9f, SCALE = 0.8f;
    static final int LINE_H = 10, LEFT_COL = 86;
    private record Line(String left, int leftColor, String mid, int midColor, String right, int rightColor) {}
    private record Prepared(String title, List<Line> lines, int width, int height) {}

    /** Which side of the screen the hovered row sits on — the panel grows AWAY
     *  from the centre (left-of-centre rows → panel extends left toward the edge,
     *  so it never covers the middle of the battle UI). */
    private static boolean tileLeftColumn = false;

    /**
     * MUST be called to start a tile's tooltip. Records the tile's column and
     * prepares the panel, clearing whatever the previous tile left behind.
     */
    public static void begin(Object tile, int tileX, int tileW) {
        // Cleared first so finish never anchors to a box recorded for a previous tile.
        baseBox = null;
        try {
            // Compares the tile's centre with half the scaled screen width. For example, tileX 40
            // and tileW 100 give a centre of 90; on a 480-wide screen 90 < 240, so the tile counts
            // as left column. If this throws, the previous value is kept.
            tileLeftColumn = tileX + tileW / 2 < class_310.method_1551().method_22683().method_4486() / 2;
        } catch (Throwable ignored) {}
        // Nulled before prepare so a throw leaves no panel rather than the last tile's panel.
        pending = null;
        try {
            pending = prepare(tile);
        } catch (Throwable ignored) {}
    }

    /** The width for the CURRENT tile: at least the panel's width when one is
     *  pending, otherwise {@code baseWidth}. */
    public static int widthFor(int baseWidth) {
        // For example, a base of 120 and a panel of 180 give 180.
        return pending == null ? baseWidth : Math.max(baseWidth, pending.width());
    }

    /** True when the hovered row sits left-of-centre (so the body should shift,
     *  opening room for the direction-aware width). */
    public static boolean tileLeftColumn() { return tileLeftColumn; }

    /** Shift everything drawn afterwards left by {@code shift} px using the matrix —
     *  no draw wrapping. Popped again by {@link #finish}. No-op when already shifted. */
    public static void pushShift(class_332 gui, int shift) {
        // Only one push per tile, so the single pop in finish keeps the matrix stack balanced.
        if (!shiftedTranslate) {
            gui.method_51448().method_22903();
            gui.method_51448().method_46416(-shift, 0, 0);
            shiftedTranslate = true;
        }
    }
    private static boolean shiftedTranslate = false;

    private static Prepared pending = null;

    /** True while the fancy box is being drawn through the battle controller, so
     *  the caller can tell this redraw apart from its own box. */
    public static boolean isRedrawing() { return redrawing; }

    private static int[] baseBox = null;      // {x,y,w,h} of the box the outer code drew
    private static boolean baseFancy = false;
    private static boolean redrawing = false;
    private static Method fancyBox = null;

    /** Capture the base box the outer renderBox just drew. */
    public static void recordBaseBox(int x, int y, int w, int h, boolean fancy) {
        baseBox = new int[]{x, y, w, h};
        baseFancy = fancy;
    }

    /**
     * Draw the skinned switch tooltip box through CustomBattleController, falling
     * back to the plain frame when that isn't available.
     */
    public static void drawFancyBox(class_332 gui, int x, int y, int w, int h) {
        try {
            // Cached after the first successful lookup. A failed lookup leaves it null, so the
            // lookup is retried on every draw and falls back to the plain frame each time.
            if (fancyBox == null) {
                fancyBox = Class.forName("name.modid.client.CustomBattleController")
                        .getDeclaredMethod("drawFancySwitchTooltipBox", class_332.class,
                                int.class, int.class, int.class, int.class);
                fancyBox.setAccessible(true);
            }
            // Set only for the duration of the reflective call. The finally block resets it even
            // when the call or the lookup fails.
            redrawing = true;
            fancyBox.invoke(null, gui, x, y, w, h);
        } catch (Throwable t) {
            UiStyle.current().frame(gui, x, y, x + w, y + h, 0, 1.0f);
        } finally { redrawing = false; }
    }

    public static void finish(class_332 gui, Object tile, int tileX, int tileY, int tileW, int tileH) {
        // Pops before the early return so a shift pushed for this tile is undone even when no
        // panel is pending.
        if (shiftedTranslate) { shiftedTranslate = false; gui.method_51448().method_22909(); }
        Prepared p = pending;
        // Consumed here, so a second finish without a new begin draws nothing.
        pending = null;
        if (p == null) return;
        class_310 mc = class_310.method_1551();
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();

        int[] bb = baseBox;
        // One-shot: the recorded box applies to this finish only.
        baseBox = null;
        int w, x, y;
        boolean fancy;
        if (bb != null) {
            // Replace the base box in place: anchor & edges/top to it, grow AWAY
            // from centre, and grow DOWN from the same top when there's room.
            boolean left = tileX + tileW / 2 < screenW / 2;
            w = Math.max(bb[2], p.width());
            // Left-column tiles keep the box's right edge and grow leftward. With bb x = 100, w =
            // 120 and a panel width of 180, x = 40 and the right edge stays at 220.
            x = left ? bb[0] + bb[2] - w : bb[0];
            // The -1 overlaps the base box's bottom edge by one pixel. For bb = {100, 50, 120,
            // 40}, panel height 70 and screenH 270: y = 89, since 89 + 70 = 159 ≤ 268. Otherwise
            // the panel goes above, sharing the top edge, and as a last resort it is pinned to the
            // screen bottom.
            if (bb[1] + bb[3] - 1 + p.height() <= screenH - 2) y = bb[1] + bb[3] - 1;
            else if (bb[1] - p.height() + 1 >= 2) y = bb[1] - p.height() + 1;
            else y = Math.max(2, screenH - 2 - p.height());
            fancy = baseFancy;
        } else {
            // No base box known — place beside the tile, vertically centred on it.
            w = p.width();
            boolean left = tileX + tileW / 2 < screenW / 2;
            x = left ? tileX - w - 8 : tileX + tileW + 8;
            y = tileY + tileH / 2 - p.height() / 2;
            fancy = true;
        }
        // Keeps a 2 px margin. When the panel is taller or wider than the screen minus 4, the
        // outer max wins and pins it at 2.
        x = Math.max(2, Math.min(screenW - 2 - w, x));
        y = Math.max(2, Math.min(screenH - 2 - p.height(), y));
        draw(gui, p, x, y, w, fancy);
    }

    /** Convenience: both halves in one call (for callers wrapping the region). */
    public static void render(class_332 gui, Object tile, int tileX, int tileY, int tileW, int tileH) {
        begin(tile, tileX, tileW);
        finish(gui, tile, tileX, tileY, tileW, tileH);
    }

    private static Prepared prepare(Object tile) {
        // Null means no panel: the feature is off, there is no tile, no hovered mon or no battle.
        if (!ExtrasPlusConfig.get().switchThreatBox || tile == null) return null;

        Pokemon hovered = pokemonOf(tile);
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (hovered == null || battle == null) return null;
        ClientBattlePokemon opponent = null;
        // Takes only the first non-null active opponent; any further active slots are ignored.
        for (ActiveClientBattlePokemon a : BattleSideHelper.getOpponentSide(battle).getActiveClientBattlePokemon()) {
            if (a != null && a.getBattlePokemon() != null) { opponent = a.getBattlePokemon(); break; }
        }

        // All content built first so the box sizes to what it actually holds.
        List<Line> lines = new ArrayList<>();
        String title;
        if (opponent != null) {
            ThreatCalc.Report report = ThreatCalc.compute(opponent, hovered, null, hovered.getForm());
            title = "If " + opponent.getDisplayName().getString() + " attacks " + hovered.getDisplayName(false).getString();
            if (report != null) {
                int count = 0;
                for (ThreatCalc.Threat t : report.ranked) {
                    // At most four ranked threats are listed.
                    if (count >= 4) break;
                    // "Hinted" means unrevealed but carrying the "»" note.
                    boolean hinted = !t.revealed() && "»".equals(t.note());
                    String likely = t.revealed() ? "used"
                            : hinted ? "» seen"
                            : t.builds() + "/" + Math.max(t.builds(), t.totalBuilds());
                    lines.add(new Line(t.name(),
                            0xFF000000 | AttachedPanelRenderer.typeColor(t.typeName()),
                            t.maxPct() == 0 ? (t.note() != null && !hinted ? "immune" : "0%")
                                    : t.pctText() + "  " + t.ko(),
                            0xFF000000 | ThreatCalc.pctColor(t.maxPct()),
                            likely,
                            t.revealed() ? 0xFFE8E8E8 : hinted ? 0xFFC7A6FF : 0xFF9A9A9A));
                    count++;
                }
                if (report.ranked.isEmpty())
                    lines.add(new Line("No damaging move known or likely", 0xFF9A9A9A, "", 0, "", 0));
            }

            // Speed tier line — the hovered mon vs the opponent's likely speed builds.
            SpeedTiers.Report st = SpeedTiers.lastReport;
            // The speed report is used only while non-empty and under 5 seconds old; otherwise the
            // speed line is omitted.
            if (st != null && !st.builds.isEmpty()
                    && System.currentTimeMillis() - SpeedTiers.lastReportTime < 5000L) {
                int mine = hovered.getStat(Stats.SPEED);
                if (hovered.heldItem() != null && norm(hovered.heldItem().method_7964().getString()).equals("choicescarf"))
                    mine = (int) Math.floor(mine * 1.5);
                if (BattleMessageSubscriber.getTailwindTurns("player") > 0) mine *= 2;
                int faster = 0;
                for (SpeedTiers.Tier bt : st.builds) {
                    // Under Trick Room a lower speed counts as faster. Equal speeds never count
                    // either way.
                    if (st.trickRoom ? mine < bt.speed() : mine > bt.speed()) faster++;
                }
                int n = st.builds.size();
                int sc = faster == n ? 0xFF5BE37A : faster == 0 ? 0xFFFF5C5C : 0xFFFFD84A;
                String verdict = faster == n ? "outspeeds all builds"
                        : faster == 0 ? "slower than all builds"
                        : "outspeeds " + faster + "/" + n + " builds";
                lines.add(new Line("Speed " + mine, 0xFFFF79C6, verdict, sc, "", 0));
            }
        } else {
            title = hovered.getDisplayName(false).getString();
        }

        // Which of MY mons would take the hit best — the doubles pivot judgment.
        SwitchAdvisor.Pick pick = SwitchAdvisor.best();
        if (pick != null) {
            // When the best pick is the hovered mon it goes to the top with a star; otherwise the
            // pick is appended with its name.
            if (pick.uuid().equals(hovered.getUuid()))
                lines.add(0, new Line("★ Best switch-in", 0xFFFFD700, pick.reason(), 0xFFFFD700, "", 0));
            else
                lines.add(new Line("Best switch-in", 0xFF9A9A9A,
                        pick.name() + " (" + pick.reason() + ")", 0xFFC9B060, "", 0));
        }
        // Entry hazards this mon walks into — last.
        Line hz = hazardLine(hovered);
        if (hz != null) lines.add(hz);
        // A title with no lines is never shown.
        if (lines.isEmpty()) return null;

        class_327 font = class_310.method_1551().field_1772;
        // Width is at least 150 and capped at 280. Each line needs LEFT_COL + mid + 8 + right + 8;
        // mid 60 and right 20 give 86 + 60 + 8 + 20 + 8 = 182.
        int w = Math.max(150, AttachedPanelRenderer.width(font, title, TITLE_SCALE) + 14);
        for (Line l : lines) {
            int lw = LEFT_COL + AttachedPanelRenderer.width(font, l.mid(), SCALE) + 8
                    + AttachedPanelRenderer.width(font, l.right(), SCALE) + 8;
            w = Math.max(w, lw);
        }
        w = Math.min(w, 280);
        // A 16 px header, 10 px per line and 4 px bottom padding: three lines give 50.
        int h = 16 + lines.size() * LINE_H + 4;
        return new Prepared(title, lines, w, h);

    }

    private static void draw(class_332 gui, Prepared p, int x, int y, int w, boolean fancy) {
        class_327 font = class_310.method_1551().field_1772;
        int h = p.height();
        gui.method_51448().method_22903();
        // Raised in z so the panel draws over the surrounding GUI. Pushed and popped within this
        // method.
        gui.method_51448().method_46416(0, 0, 450);
        // The shared tooltip background (skinned panel when fancy) — the
        // SAME look the base switch box uses, so the panel reads as one tooltip.
        if (fancy) drawFancyBox(gui, x, y, w, h);
        else UiStyle.current().frame(gui, x, y, x + w, y + h, 0, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        AttachedPanelRenderer.text(gui, font, AttachedPanelRenderer.trim(font, p.title(), w - 12, TITLE_SCALE),
                x + 6, y + 5, 0xFFFFD700, TITLE_SCALE);
        int ly = y + 5 + 11;
        for (Line l : p.lines()) {
            AttachedPanelRenderer.text(gui, font, AttachedPanelRenderer.trim(font, l.left(), LEFT_COL - 10, SCALE),
                    x + 6, ly, l.leftColor(), SCALE);
            if (!l.mid().isEmpty()) {
                // The middle column is trimmed to the space left before the right-aligned column.
                int midMax = w - LEFT_COL - 12 - AttachedPanelRenderer.width(font, l.right(), SCALE);
                AttachedPanelRenderer.text(gui, font, AttachedPanelRenderer.trim(font, l.mid(), midMax, SCALE),
                        x + LEFT_COL, ly, l.midColor(), SCALE);
            }
            if (!l.right().isEmpty()) {
                int rw = AttachedPanelRenderer.width(font, l.right(), SCALE);
                AttachedPanelRenderer.text(gui, font, l.right(), x + w - 6 - rw, ly, l.rightColor(), SCALE);
            }
            ly += LINE_H;
        }
        gui.method_51448().method_22909();
    }

    /** Hazard/entry-damage line for {@code pokemon}, or null when the player's
     *  side has no hazards. Crosses the revealed hazards (Stealth Rock, Spikes
     *  layers, Toxic Spikes, Sticky Web) with the mon's typing, ability and item. */
    static Line hazardLine(Pokemon pokemon) {
        Map<String, Integer> hz = BattleMessageSubscriber.getHazardsForSide("player");
        if (hz == null || hz.isEmpty()) return null;
        String item = "", ability = ""; List<String> types = new ArrayList<>();
        // On a throw, whatever was read before it is kept and the rest stays empty, so missing
        // types make the mon count as grounded with neutral rock damage.
        try {
            item = pokemon.heldItem() != null && !pokemon.heldItem().method_7960()
                    ? norm(pokemon.heldItem().method_7964().getString()) : "";
            ability = norm(pokemon.getAbility().getTemplate().getName());
            for (ElementalType t : FormAbilityHelper.types(pokemon.getForm()))
                types.add(norm(t.getName()));
        } catch (Throwable ignored) {}
        // Boots short-circuit every hazard below.
        if (item.equals("heavydutyboots"))
            return new Line("Hazards", 0xFFE0A060, "none (Heavy-Duty Boots)", 0xFF7CE38B, "", 0);
        boolean magicGuard = ability.equals("magicguard");
        // Grounded unless Flying-typed, Levitate or holding Air Balloon.
        boolean grounded = MovePower.grounded(types, ability, item);
        double pct = 0;
        List<String> bad = new ArrayList<>();
        if (hz.getOrDefault("Stealth Rock", 0) > 0 && !magicGuard) {
            double eff = 1;
            // Stealth Rock ignores grounding; its 12.5% is scaled by rock effectiveness against
            // each type. Two weak types (2 × 2) give 50%.
            for (String ty : types) eff *= TypeChart.getEffectivenessAgainstTypes("rock", ty, null);
            pct += 12.5 * eff;
        }
        int spikes = hz.getOrDefault("Spikes", 0);
        if (spikes > 0 && grounded && !magicGuard)
            pct += spikes >= 3 ? 25 : spikes == 2 ? 16.67 : 12.5;
        int tox = hz.getOrDefault("Toxic Spikes", 0);
        // Two or more layers badly poison. Steel types get no Toxic Spikes note; grounded Poison
        // types absorb.
        if (tox > 0 && grounded && !types.contains("poison") && !types.contains("steel"))
            bad.add(tox >= 2 ? "badly poisoned" : "poisoned");
        else if (tox > 0 && grounded && types.contains("poison"))
            bad.add("absorbs Toxic Spikes");
        if (hz.getOrDefault("Sticky Web", 0) > 0 && grounded) bad.add("−1 Spe");
        if (pct <= 0 && bad.isEmpty())
            return new Line("Hazards", 0xFFE0A060, "no effect", 0xFF7CE38B, "", 0);
        // For example, 18.75 rounds to 19, giving "−19% on entry, −1 Spe".
        String val = (pct > 0 ? "−" + Math.round(pct) + "% on entry" : "")
                + (bad.isEmpty() ? "" : (pct > 0 ? ", " : "") + String.join(", ", bad));
        // Red from 25%, orange for lesser damage, yellow when only status effects apply.
        int col = pct >= 25 ? 0xFFFF5C5C : pct > 0 ? 0xFFFFAA55 : 0xFFFFD84A;
        return new Line("Hazards", 0xFFE0A060, val, col, "", 0);
    }
}
