/*
 * Draws one Pokémon's battle info panel as a single fixed-width column, walking a y cursor down
 * through the sections and advancing it by the same amounts that height() adds up, so the two must
 * be changed together. render reads everything from a PanelData plus a speed report, and adds a
 * PinnedHoverZone to the caller's list for each hover-capable part it draws. Player and opponent
 * panels share the layout. On the opponent side, unknown ability, item and move slots are filled
 * from data.inference: first remembered values, then deduced values, then the most common
 * candidate-set values. Every draw goes through UiStyle.current() and the scaled text, width and
 * trim helpers at the end.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Renders a Pokémon's attached info panel.
 *
 * Layout (top → bottom)
 * ---------------------
 * 1. Ability · Item   — one row. Item slot shows a small rendered item icon
 *    (no "Item:" prefix) so it reads at a glance.
 * 2. 4 stat cells with coloured top accent bars.
 * 3. SPEED section — my pokemon: your speed, verdict and priority warning;
 *    opponent: the candidate speed range with per-build chips.
 * 4. 4 move chips — body colour by move TYPE; name + PP on the first line,
 *    a colour-coded damage range on the second.
 * 5. Weaknesses row — attacking-type icons with multipliers.
 * 6. Optional modifier pill row.
 *
 * Hover zones are returned as {@link PinnedHoverZone}s.
 */
public final class AttachedPanelRenderer {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private AttachedPanelRenderer() {}

    /**
     * Every horizontal measure in render derives from this width: stat cells are (132-4)/4 = 32 px
     * and move chips are (132-6)/2 = 63 px.
     */
    public static final int WIDTH = 132;

    /** Memory accent, used for remembered items and remembered move chips. */
    public static final int MEMORY = 0xFFC7A6FF;

    /**
     * Stat cell accent colours are indexed by cell position. The render loop reads only indices 0
     * to 3 and masks off the alpha byte before use.
     */
    private static final int[] STAT_ACCENTS = {
        0xFFFF8A5B, 0xFFFFD35B, 0xFF6FA8FF, 0xFF7CE38B, 0xFFFF79C6
    };

    /** Canonical order for weaknesses so the icons read consistently. */
    private static final String[] TYPE_ORDER = {
        "normal", "fire", "water", "grass", "electric", "ice",
        "fighting", "poison", "ground", "flying", "psychic", "bug",
        "rock", "ghost", "dragon", "dark", "steel", "fairy"
    };

    // ───────────────────────────── height ─────────────────────────────

    public static int height(PanelData data) {
        // Each term matches a cy advance in render, so a player panel is 88 px tall and an
        // opponent panel is 96. A null data is also 88, because speedExtra treats null as the
        // player side.
        int h = 2 + 12                  // ability + item row
              + 15                      // 4 stat cells
              + 18 + speedExtra(data)   // speed bar (+ second line for opponents)
              + 27                      // 2 move rows
              + 12 + 2;                 // weaknesses + bottom margin
        // Mirrors the condition render uses to draw the modifier row. That row's 9 px section
        // starts 1 px below the weaknesses row, and the rest of the 11 px gives it a small bottom
        // gap.
        if (data != null && data.modifiers != null && !data.modifiers.isEmpty()) h += 11; // modifier pill row
        return h;
    }

    /**
     * Opponent speed bars carry a second line (the build breakdown).
     */
    static int speedExtra(PanelData data) {
        // Adds 8 px only for a non-null opponent panel, to hold the build-chip row that
        // renderOpponentSpeed draws at y+16.
        int e = (data != null && !data.playerSide) ? 8 : 0;
        return e;
    }

    // ───────────────────────────── render ─────────────────────────────

    public static void render(class_332 gui, PanelData data, SpeedTiers.Report speedReport,
                              List<PinnedHoverZone> zones, float opacity) {
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        final int w = WIDTH;
        final int h = height(data);
        // Fetched once for the frame and sections. The helpers below call UiStyle.current() again
        // on every draw, so they use whichever style is current at that moment.
        UiStyle ui = UiStyle.current();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Pushed here and popped as the last step of render, so the 300 offset on the third axis
        // applies to everything drawn in between. Any early return added to render would leave the
        // stack unbalanced.
        var pose = gui.method_51448();
        pose.method_22903();
        pose.method_46416(0f, 0f, 300f);

        // Frame — drawn by the active style.
        ui.frame(gui, 0, 0, w, h, 0, opacity);

        // cy is the top edge of the current section. It starts 2 px below the frame's top and
        // advances after each section.
        int cy = 2;

        // ── Ability · Item ─────────────────────────────────────────
        // Ability section (left accent). Unknown foe abilities show a
        // remembered ability (» / seen) or the most common set ability,
        // marked "?" with its share of the candidate sets.
        int abColor = data.abilityColor;
        // Guessing from candidate sets needs an opponent, the config switch and at least one
        // candidate. Remembered data below is shown even when this is false.
        boolean showLikely = !data.playerSide
                && ExtrasPlusConfig.get().showLikelyOpponentInfo
                && data.inference != null && !data.inference.candidates.isEmpty();
        String abText = data.abilityText != null ? data.abilityText : "???";
        String abNote = null;
        // The ability counts as unknown when its colour equals one of two fixed values (compared
        // without alpha) or its text is the "???" placeholder. The placeholder includes the one
        // substituted for a null abilityText.
        boolean abUnknown = abColor == 0xB0B0B0 || abColor == 0x8E8E8E
                || "???".equals(abText);
        // A remembered ability takes precedence over a set-share guess. It applies only to
        // opponents, and only when the shown ability is unknown.
        if (!data.playerSide && abUnknown && data.inference != null
                && data.inference.rememberedAbility != null) {
            // Remembered ability → seen marker.
            abText = "» " + FormAbilityHelper.abilityDisplayNameFromId(
                    SmogonSets.norm(data.inference.rememberedAbility));
            abNote = "seen";
            abColor = 0xC7A6FF;
        } else if (showLikely && abUnknown) {
            // For example, an ability found in 3 of 5 candidate sets shows as "Name?" with the
            // note "3/5".
            String top = data.inference.topAbility();
            if (top != null) {
                int n = data.inference.abilityCount.getOrDefault(top, 0);
                abText = FormAbilityHelper.abilityDisplayNameFromId(SmogonSets.norm(top)) + "?";
                // A display-name lookup that yields null ends up as the text "null?", so this
                // falls back to the raw ability id with the question mark.
                if (abText.equals("null?")) abText = top + "?"; // fall back to the raw id
                abNote = n + "/" + data.inference.candidates.size();
                abColor = 0xC9C2A0;
            }
        }
        // The name gets 60 px, less the note's width and a 3 px gap when a note exists. A 10 px
        // note leaves 47 px for the name at scale 0.60.
        int abNoteW = abNote != null ? width(font, abNote, 0.36f) : 0;
        abText = trim(font, abText, 60 - abNoteW - (abNote != null ? 3 : 0), 0.60f);
        ui.section(gui, 2, cy, 68, cy + 10, abColor, UiStyle.Accent.LEFT, opacity);
        // The colour is passed without an alpha byte, so text() makes it opaque. A suppressed
        // ability is drawn flat grey instead of in its own colour.
        text(gui, font, abText, 5, cy + 3,
                data.abilitySuppressed ? 0xFF8A8A8A : 0xFF000000 | abColor, 0.60f);
        // Strike through a suppressed ability.
        if (data.abilitySuppressed) {
            // A 1 px line through the middle of the trimmed text, from x 4 to one pixel past its
            // end.
            gui.method_25294(4, cy + 5, 5 + width(font, abText, 0.60f) + 1, cy + 6,
                    op(0xFFFF6B6B, opacity));
        }
        if (abNote != null) {
            int nw = width(font, abNote, 0.36f);
            // "seen" gets its own tint, set shares stay grey.
            int noteColor = "seen".equals(abNote) ? 0xFF9C88C4 : 0xFF9A9A9A;
            // The note is right-aligned to x 67, inside the section's right edge. It is drawn
            // smaller and 3 px lower than the name, so both fit in the 10 px row.
            text(gui, font, abNote, 67 - nw,
                    cy + 6, noteColor, 0.36f);
        }
        // The zone carries the ability id rather than the displayed text. No zone is added when
        // the id is blank, even if a remembered or guessed ability is shown.
        if (data.abilityId != null && !data.abilityId.isBlank()) {
            zones.add(new PinnedHoverZone(2, cy, 68, cy + 10,
                    "ability", data.abilityId));
        }

        // Item section
        int itemX = 70;
        // The item section spans from x 70 to 2 px short of the panel's right edge, beside the
        // ability section.
        ui.section(gui, itemX, cy, w - 2, cy + 10, 0,
                UiStyle.Accent.NONE, opacity);

        int textX = itemX + 2;
        // A real item icon is drawn at half scale in an 8 px square at the section's left. Text
        // then starts at x 82 instead of 72, and the ghost icon below relies on that x to know an
        // icon is already drawn.
        if (data.itemStack != null && !data.itemStack.method_7960()) {
            var itemPose = gui.method_51448();
            itemPose.method_22903();
            itemPose.method_46416(itemX + 2, cy + 1, 0f);
            itemPose.method_22905(0.5f, 0.5f, 1f);
            gui.method_51427(data.itemStack, 0, 0);
            itemPose.method_22909();
            textX = itemX + 2 + 8 + 2;
        }
        // Lost wins over known, and a consumed known item is dimmer than an intact one. Anything
        // else gets the unknown colour.
        int itemColor = data.itemLost ? 0xFF8A8A8A
                : data.itemKnown ? (data.itemConsumed ? 0xFF9A9A9A : 0xFFE8E8E8)
                : 0xFF8E8E8E;
        String itemText = data.itemText != null ? data.itemText : "???";

        // ── Opponent item inference ────────────────────────────────
        // Priority: deduced item, then a remembered item (» seen), then
        // the most common item among the candidate sets (?).
        String note = null;
        // Both values stay null unless this is an opponent with inference data whose item is
        // neither known nor lost.
        String rememberedItem = !data.playerSide && data.inference != null
                && !data.itemKnown && !data.itemLost ? data.inference.rememberedItem : null;
        String advisorItem = !data.playerSide && data.inference != null
                && !data.itemKnown && !data.itemLost ? data.inference.inferredItem : null;
        // A remembered item alone is enough to enter. Otherwise either set guessing or a deduced
        // item is required, and in both cases the item must be unresolved.
        if (rememberedItem != null
                || ((showLikely || advisorItem != null) && !data.itemKnown && !data.itemLost
                && data.inference != null)) {
            // The deduced item wins, then the remembered item, then the most common item among the
            // candidate sets.
            String top = advisorItem != null ? advisorItem
                    : (rememberedItem != null ? rememberedItem
                    : data.inference.topItem());
            if (top != null) {
                if (advisorItem != null) {
                    // Deduced item: hover shows the reason.
                    itemText = top + "?";
                    note = "deduced";
                    itemColor = 0xFFFFC266;
                    // The deduced item's zone carries the reason text and an icon lookup. The
                    // known-item zone further down cannot also be added, because a deduced item
                    // requires itemKnown to be false.
                    zones.add(new PinnedHoverZone(itemX, cy, w - 2, cy + 10,
                            "item", "Deduced: " + top + " — "
                            + data.inference.inferredReason,
                            ItemLookup.byDisplayName(top)));
                } else if (rememberedItem != null) {
                    itemText = "» " + top;
                    note = "seen";
                    itemColor = MEMORY;
                } else {
                    // For example, an item held in 4 of 9 candidate sets becomes "Name?" with the
                    // note "4/9".
                    int n = data.inference.itemCount.getOrDefault(top, 0);
                    itemText = top + "?";
                    note = n + "/" + data.inference.candidates.size();
                    itemColor = 0xFFC9C2A0;
                }
                class_1799 ghost = ItemLookup.byDisplayName(top);
                // The guessed icon is drawn only when no real icon was drawn, which is detected by
                // textX still being itemX + 2.
                if (ghost != null && !ghost.method_7960() && textX == itemX + 2) {
                    var ghostPose = gui.method_51448();
                    ghostPose.method_22903();
                    ghostPose.method_46416(itemX + 2, cy + 1, 0f);
                    ghostPose.method_22905(0.5f, 0.5f, 1f);
                    gui.method_51427(ghost, 0, 0);
                    ghostPose.method_22909();
                    // Dim overlay marks the icon as a guess.
                    gui.method_25294(itemX + 2, cy + 1, itemX + 2 + 8, cy + 9, op(ui.dim(), opacity));
                    textX = itemX + 2 + 8 + 2;
                }
            }
        }
        int noteW = note != null ? width(font, note, 0.36f) : 0;
        // With an icon (textX 82) and a 12 px note, the text gets 132 - 3 - 82 - 15 = 32 px.
        itemText = trim(font, itemText, w - 3 - textX - (note != null ? noteW + 3 : 0), 0.55f);
        if (note != null) {
            int noteColor = "deduced".equals(note) ? 0xFFE0A850
                    : "seen".equals(note) ? 0xFF9C88C4 : 0xFF9A9A9A;
            // The note is right-aligned 3 px inside the panel edge, on the lower half of the row.
            text(gui, font, note, w - 3 - noteW,
                    cy + 6, noteColor, 0.36f);
        }
        text(gui, font, itemText, textX, cy + 3, itemColor, 0.55f);
        if (data.itemLost) {
            int iw = width(font, itemText, 0.55f);
            // The strike spans the trimmed text plus 1 px on each side. Its colour goes through
            // op() because fill colours do not pass through text().
            gui.method_25294(textX - 1, cy + 5, textX + iw + 1, cy + 6, op(0xFFFF6B6B, opacity));
            // Reason for the loss, right-aligned below.
            if (data.itemLostReason != null) {
                String why = data.itemLostReason;
                int ww = width(font, why, 0.36f);
                text(gui, font, why, w - 3 - ww, cy + 7, 0xFFFF8A8A, 0.36f);
            }
        }
        // Only a known, unconsumed item gets a zone here. A lost item keeps the zone but swaps the
        // icon for null and appends the reason, or "lost" when no reason is given.
        if (data.itemText != null && data.itemKnown && !data.itemConsumed) {
            // Known items only; lost items tip their reason.
            String tipText = data.itemLost
                    ? data.itemText + " — " + (data.itemLostReason != null
                            ? data.itemLostReason : "lost")
                    : data.itemText;
            zones.add(new PinnedHoverZone(itemX, cy, w - 2, cy + 10,
                    "item", tipText, data.itemLost ? null : data.itemStack));
        }
        // Advances past the 10 px row and a 2 px gap.
        cy += 12;

        // ── 4 stat cells ───────────────────────────────────────────
        int cellW = (w - 4) / 4;
        for (int i = 0; i < 4; i++) {
            int cx = 2 + i * cellW;
            // Each cell is drawn 1 px narrower than its slot, which leaves a 1 px gap between
            // neighbours.
            ui.section(gui, cx, cy, cx + cellW - 1, cy + 13, STAT_ACCENTS[i] & 0xFFFFFF,
                    UiStyle.Accent.TOP, opacity);
            text(gui, font, ui.label(data.statLabels[i]), cx + 2, cy + 3, op(0xFFB8B8B8, opacity), 0.42f);
            String val = data.statValues[i] != null ? data.statValues[i] : "?";
            // Values longer than 7 characters drop to scale 0.50 so they fit the 31 px cell.
            float scale = val.length() > 7 ? 0.50f : 0.60f;
            text(gui, font, val, cx + 2, cy + 7, 0xFF000000 | data.statColors[i],
                    scale);
        }
        cy += 15;

        // ── Speed section ──────────────────────────────────────────
        // GREEN = you always move first, AMBER = depends on the opponent's
        // build, RED = they're always faster.
        renderSpeedBar(gui, font, data, speedReport, 2, cy, w - 4, zones, opacity);
        // The speed section is 16 px plus the opponent extra, and this advance adds a 2 px gap
        // below it.
        cy += 18 + speedExtra(data);

        // ── Moves (2×2) ────────────────────────────────────────────
        // Body colour = move TYPE; PP renders bottom-right, damage range
        // on the second line.
        int chipW = (w - 6) / 2;
        // Likely moves fill EMPTY slots only, opponent side only.
        List<String> likely = new ArrayList<>();
        // Likely moves are wanted when guessing is on, or when there are remembered moves to show
        // even without guessing.
        boolean wantLikely = showLikely
                || (!data.playerSide && data.inference != null
                    && !data.inference.rememberedMoves.isEmpty());
        // Known move ids are normalised with SmogonSets.norm, so they compare equal to the
        // already-normalised ids from likelyMoves().
        if (wantLikely && data.moves.size() < 4) {
            Set<String> shown = new HashSet<>();
            for (PanelData.MoveRow row : data.moves) {
                if (row.id() != null) shown.add(SmogonSets.norm(row.id()));
            }
            for (String id : data.inference.likelyMoves()) {
                // Fills only the empty slots. With 2 known moves at most 2 likely ids are kept,
                // and the loop continues rather than breaks once it is full.
                if (shown.contains(id) || likely.size() >= 4 - data.moves.size()) continue;
                // Without set guesses enabled, only remembered moves show.
                boolean seen = data.inference.rememberedMoves.contains(id);
                // With guessing off, only remembered moves get through.
                if (showLikely || seen) likely.add(id);
            }
        }
        for (int i = 0; i < 4; i++) {
            // A 2×2 grid: slot 0 at (2, cy), 1 at (67, cy), 2 at (2, cy+13) and 3 at (67, cy+13).
            int mx = 2 + (i % 2) * (chipW + 2);
            int my = cy + (i / 2) * 13;
            // Slots past the known moves take likely moves in order. For example, with 1 known
            // move, slot 2 takes likely index 1.
            PanelData.MoveRow m = i < data.moves.size() ? data.moves.get(i) : null;
            // likely moves come back already normalised
            String lm = m == null && (i - data.moves.size()) < likely.size()
                    ? likely.get(i - data.moves.size()) : null;
            if (m == null && lm != null) {
                // An id without a template is coloured as "normal". With a template and a battle
                // Pokémon, MovePower.opponentMoveType may replace the template's type.
                MoveTemplate tpl = Moves.getByName(lm);
                String tname = tpl != null ? tpl.getElementalType().getName() : "normal";
                if (tpl != null && data.battlePokemon != null) {
                    tname = MovePower.opponentMoveType(lm, tname, data.battlePokemon);
                }
                String dispName = tpl != null ? tpl.getDisplayName().getString() : lm;
                int body = typeColor(tname);
                boolean seen = data.inference.rememberedMoves.contains(lm);
                int c = data.inference.moveCount.getOrDefault(lm, 0);
                // A remembered move shows "seen", and any other likely move shows its candidate
                // share, such as "2/7".
                String frac = seen ? "seen" : (c + "/" + data.inference.candidates.size());
                int fracW = width(font, frac, 0.42f);
                // Remembered moves = »prefix + memory chip.
                // Likely (never observed) = grey text with a '?' suffix.
                if (seen) {
                    ui.moveChip(gui, mx, my, mx + chipW, my + 12, body, UiStyle.Chip.MEMORY, false, opacity);
                    text(gui, font, trim(font, "» " + dispName, chipW - 6, 0.55f), mx + 4, my + 2, 0xFFE6DAFF, 0.55f);
                    text(gui, font, frac, mx + chipW - fracW - 2, my + 7, MEMORY, 0.42f);
                } else {
                    ui.moveChip(gui, mx, my, mx + chipW, my + 12, body, UiStyle.Chip.LIKELY, false, opacity);
                    text(gui, font, trim(font, dispName + "?", chipW - 8, 0.55f), mx + 4, my + 2, 0xFFB8B8B8, 0.55f);
                    text(gui, font, frac, mx + chipW - fracW - 2, my + 7, 0xFF8E8E8E, 0.42f);
                }
                // Threats are keyed by normalised id. lm is already normalised, so it is looked up
                // directly.
                ThreatCalc.Threat lt = data.threats != null ? data.threats.byMove.get(lm) : null;
                drawThreat(gui, font, lt, mx + 4, my + 7);
                // The zone carries the full id; the drawn name may be trimmed.
                zones.add(new PinnedHoverZone(mx, my, mx + chipW, my + 12, "move", lm,
                        lt != null ? lt : (seen ? "likely:seen" : "likely:" + frac)));
                // Skips the revealed-move drawing below for this slot.
                continue;
            }
            if (m == null) {
                // An empty slot gets an EMPTY chip and no hover zone.
                ui.moveChip(gui, mx, my, mx + chipW, my + 12, 0x444444, UiStyle.Chip.EMPTY, false, opacity);
                text(gui, font, "???", mx + 4, my + 4, op(0xFF7A7A7A, opacity), 0.55f);
                continue;
            }
            int body = typeColor(m.typeName());
            String pp = m.ppText() != null ? m.ppText() : "";
            int ppColor = 0xFF000000 | m.ppColor();
            // Opponent moves: PP left as counted during the battle.
            if (!data.playerSide && m.id() != null && data.battlePokemon != null) {
                int[] left = BattleCounters.ppLeft(data.battlePokemon, m.id());
                if (left != null) {
                    pp = left[0] + "/" + left[1];
                    ppColor = BattleCounters.ppColor(left[0], left[1]);
                }
            }
            int ppW = width(font, pp, 0.42f);
            // The advisor evaluation is looked up only for the player's own moves, and advice is
            // fetched only when an evaluation exists.
            MoveAdvisor.Eval eval = data.playerSide && m.id() != null
                    ? MoveAdvisor.evalFor(m.id()) : null;
            MoveAdvisor.Advice advice = eval != null ? MoveAdvisor.current() : null;
            // The chip is highlighted when this move's id equals the advice's best id.
            boolean best = advice != null && eval.moveId().equals(advice.bestId);
            ui.moveChip(gui, mx, my, mx + chipW, my + 12, body, UiStyle.Chip.REVEALED, best, opacity);

            // Name (star prefix + gold ink on the advisor's pick)
            String dispName = best ? "★ " + m.name() : m.name();
            text(gui, font, trim(font, dispName, chipW - 6, 0.55f),
                    mx + 4, my + 2, best ? 0xFFFFD700 : 0xFFFFFFFF, 0.55f);
            text(gui, font, pp, mx + chipW - ppW - 2, my + 7, ppColor, 0.42f);

            // Line 2: your own damage preview, % or KO.
            if (eval != null && eval.damaging()) {
                // " KO" needs every build to be a sure KO, with at least one. For example, 3 of 3
                // builds gives " KO", while 2 of 3 sure plus some possible gives " KO?".
                String ko = eval.koSure() > 0 && eval.koSure()
                        >= Math.max(1, eval.builds()) ? " KO"
                        : eval.koAny() > 0 ? " KO?" : "";
                // Immune replaces the range, so an immune move never shows a KO suffix.
                String preview = eval.immune() ? "immune"
                        : eval.minPct() + "-" + eval.maxPct() + "%" + ko;
                text(gui, font, preview, mx + 4, my + 7,
                        0xFF000000 | ThreatCalc.pctColor(eval.maxPct()), 0.42f);
            }

            // Opponent rows: colour-coded incoming-damage range.
            ThreatCalc.Threat t = !data.playerSide && data.threats != null && m.id() != null
                    ? data.threats.byMove.get(SmogonSets.norm(m.id())) : null;
            // Does nothing when t is null, so player rows keep only the evaluation preview drawn
            // above.
            drawThreat(gui, font, t, mx + 4, my + 7);
            // The zone holds the evaluation for player moves and the threat (possibly null) for
            // opponent moves. Moves without an id get no zone.
            if (m.id() != null) zones.add(new PinnedHoverZone(mx, my, mx + chipW, my + 12,
                    "move", m.id(), eval != null ? eval : t));
        }
        // Two 13 px chip rows plus a 1 px gap.
        cy += 27;

        // ── Weaknesses ─────────────────────────────────────────────
        renderWeaknesses(gui, font, data.types, 2, cy, w - 4, opacity);

        // Drawn 13 px below the weaknesses row's top, inside the 11 px that height() adds for
        // modifiers.
        if (data.modifiers != null && !data.modifiers.isEmpty()) {
            renderModifiers(gui, font, data, 2, cy + 13, w - 4, zones, opacity);
        }

        // Pops the pose pushed at the start of render.
        pose.method_22909();
    }

    // ───────────────────────────── modifiers ──────────────────────────

    private static void renderModifiers(class_332 gui, class_327 font, PanelData data,
                                        int x, int y, int w, List<PinnedHoverZone> zones,
                                        float opacity) {
        UiStyle ui = UiStyle.current();
        // A 9 px strip. Each pill inside it is 7 px tall and 2 px apart, starting at x+2.
        ui.section(gui, x, y, x + w, y + 9, 0, UiStyle.Accent.NONE, opacity);
        int px = x + 2;
        int shown = 0;
        for (ModifierChips.Chip chip : data.modifiers) {
            String text = chip.text();
            int pw = width(font, text, 0.40f) + 4;
            // The count still to draw includes the current chip. While more than one remains, 12
            // px is reserved at the right for the "+N" marker.
            int remaining = data.modifiers.size() - shown;
            if (px + pw > x + w - (remaining > 1 ? 12 : 2)) {
                // "+N" replaces the chip that does not fit and everything after it. For example, 5
                // chips with 3 drawn shows "+2".
                text(gui, font, "+" + remaining, px, y + 2, 0xFFA8A8A8, 0.4f);
                break;
            }
            int color = chip.color();
            ui.pill(gui, px, y + 1, px + pw, y + 8, color, opacity);
            text(gui, font, text, px + 2, y + 2, ui.pillText(color), 0.4f);
            px += pw + 2;
            shown++;
        }
        // The zone covers the whole strip and carries the full list, including chips hidden behind
        // "+N". It is tagged with the panel side.
        zones.add(new PinnedHoverZone(x, y, x + w, y + 9,
                "modifiers", data.playerSide ? "player" : "opponent", data.modifiers));
    }

    // ───────────────────────────── move threat ────────────────────────

    private static void drawThreat(class_332 gui, class_327 font,
                                   ThreatCalc.Threat t, int x, int y) {
        // A null or non-damaging threat draws nothing.
        if (t == null || !t.damaging()) return;
        // A zero maximum shows "immune" only when there is a note that is not "»". Otherwise it
        // shows "0%". Non-zero values show a range such as "35-42%".
        String dmg = t.maxPct() == 0 ? (t.note() != null && !"»".equals(t.note()) ? "immune" : "0%")
                : t.minPct() + "-" + t.maxPct() + "%";
        text(gui, font, dmg, x, y, 0xFF000000 | ThreatCalc.pctColor(t.maxPct()), 0.42f);
    }

    // ───────────────────────────── speed bar ──────────────────────────

    /**
     * My pokemon: your speed with a verdict against the opponent's builds,
     * plus a priority warning or the opponent's range. Opponent: the
     * candidate speed range with a verdict against your speed and one
     * chip per distinct build speed.
     */
    private static void renderSpeedBar(class_332 gui, class_327 font, PanelData data,
                                       SpeedTiers.Report report, int x, int y, int w,
                                       List<PinnedHoverZone> zones, float opacity) {
        UiStyle ui = UiStyle.current();
        // Trick Room: speed comparisons are inverted (SLOWER moves first).
        int C_TICK = report != null && report.trickRoom ? 0xFF6FD8 : 0xFF79C6;
        // 16 px for the player, 24 px for an opponent. height() reserves 2 px more than this.
        int bh = 16 + speedExtra(data);
        ui.section(gui, x, y, x + w, y + bh, report != null && report.baseSpeed > 0
                ? C_TICK : 0, UiStyle.Accent.LEFT, opacity);
        // Without a report or a positive base speed, the section has no accent, shows "no data"
        // and adds no hover zone.
        if (report == null || report.baseSpeed <= 0) {
            text(gui, font, ui.label("SPEED"), x + 2, y + 2, 0xFFFF79C6, 0.45f);
            text(gui, font, "no data", x + 2, y + 9, 0xFF8E8E8E, 0.45f);
            return;
        }

        if (data.playerSide) {
            renderMySpeed(gui, font, data, report, x, y, w);
        } else {
            renderOpponentSpeed(gui, font, report, x, y, w, opacity);
        }
        // One zone covers the whole speed section and carries the report for the tooltip.
        zones.add(new PinnedHoverZone(x, y, x + w, y + bh, "speed", "", report));
    }

    private static void renderMySpeed(class_332 gui, class_327 font, PanelData data,
                                      SpeedTiers.Report report, int x, int y, int w) {
        String title = UiStyle.current().label(report.trickRoom ? "SPEED (Trick Room)" : "SPEED");
        text(gui, font, title, x + 3, y + 2, report.trickRoom ? 0xFFFF6FD8 : 0xFFFF79C6, 0.42f);
        // Without your own speed there is no verdict and no right-edge text, just "?".
        if (report.mySpeed == null) {
            text(gui, font, "?", x + 3, y + 8, 0xFFE8E8E8, 0.6f);
            return;
        }
        // Matchup verdict: count the builds you outspeed and the ties.
        int greens = 0, yellows = 0, total = report.builds.size();
        // Builds are classified by comparing verdictColor with the alpha masked off. Colours other
        // than the two checked count only toward the total.
        for (SpeedTiers.Tier t : report.builds) {
            int c = SpeedTiers.verdictColor(report, t.speed()) & 0xFFFFFF;
            if (c == 0x5BE37A) greens++;
            else if (c == 0xFFD84A) yellows++;
        }
        String verdict;
        int verdictColor;
        // With no builds, only the theoretical minimum and maximum are tested. Both endpoints must
        // agree for a firm verdict, otherwise the result is "depends".
        if (total == 0) {
            // No build sets: classify the theoretical range endpoints instead.
            int verdLow = SpeedTiers.verdictColor(report, report.theoMin) & 0xFFFFFF;
            int verdHigh = SpeedTiers.verdictColor(report, report.theoMax) & 0xFFFFFF;
            if (verdLow == 0x5BE37A && verdHigh == 0x5BE37A) {
                verdict = "You always move first"; verdictColor = 0xFF5BE37A;
            } else if (verdLow == 0xFF5C5C && verdHigh == 0xFF5C5C) {
                verdict = "They always move first"; verdictColor = 0xFFFF5C5C;
            } else {
                verdict = "Depends on their build"; verdictColor = 0xFFFFD84A;
            }
        } else if (greens == total) {
            verdict = "You move first vs all " + total + " sets";
            verdictColor = 0xFF5BE37A;
        } else if (greens == 0 && yellows == 0) {
            verdict = "They move first (all " + total + " sets)";
            verdictColor = 0xFFFF5C5C;
        } else {
            // For example, 5 builds with 3 outsped and 1 tie reads "You move first vs 3/5 sets, 1
            // tie".
            verdict = "You move first vs " + greens + "/" + total + " sets"
                    + (yellows > 0 ? ", " + yellows + " tie" : "");
            verdictColor = 0xFFFFD84A;
        }
        String big = Integer.toString(report.mySpeed);
        text(gui, font, big, x + 3, y + 8, verdictColor, 0.62f);
        int vx = x + 5 + width(font, big, 0.62f);
        text(gui, font, verdict, vx, y + 9, verdictColor, 0.45f);

        // Right edge: a priority warning beats the informational range
        MoveInsights.PriorityMove pp = MoveInsights.opponentPriority(data.inference);
        // A likely opponent priority move replaces the range text. For example, a +1 move reads "⚠
        // Name +1 (likelihood)".
        if (pp != null) {
            String warn = "⚠ " + pp.name() + " +" + pp.priority()
                    + " (" + pp.likelihood() + ")";
            int ww = width(font, warn, 0.38f);
            text(gui, font, warn, x + w - ww - 2, y + 2, 0xFFFFAA55, 0.38f);
        } else {
            String right = "their range " + report.theoMin + "-" + report.theoMax;
            int rw = width(font, right, 0.38f);
            text(gui, font, right, x + w - rw - 2, y + 2, 0xFFA8A8A8, 0.38f);
        }
    }

    private static void renderOpponentSpeed(class_332 gui, class_327 font, SpeedTiers.Report report,
                                            int x, int y, int w, float opacity) {
        text(gui, font, UiStyle.current().label(report.trickRoom ? "SPEED (TR)" : "SPEED"),
                x + 3, y + 2, report.trickRoom ? 0xFFFF6FD8 : 0xFFFF79C6, 0.42f);

        // Right: theoretical range (+ how many builds remain after ruling some out)
        StringBuilder head = new StringBuilder("range ").append(report.theoMin)
                .append('-').append(report.theoMax);
        // The scarf maximum is shown only when it exceeds the plain theoretical maximum.
        if (report.theoMaxScarf > report.theoMax) head.append(" · scarf ").append(report.theoMaxScarf);
        // The remaining/total build count is shown only when some builds were ruled out, as in "·
        // 4/6 builds".
        if (report.ruledOut > 0) {
            head.append(" · ").append(report.builds.size()).append('/')
                    .append(report.totalBuilds).append(" builds");
        }
        // Memory marker when remembered battles contributed.
        if (report.memoryBattles > 0) {
            // Marks ranges that used data from remembered battles.
            head.append(" »");
        }
        String headText = head.toString();
        int hw = width(font, headText, 0.42f);
        text(gui, font, headText, x + w - hw - 2, y + 2, 0xFFB8B8B8, 0.42f);

        // Unique candidate speeds, fastest first (first build per speed keeps the label)
        LinkedHashMap<Integer, SpeedTiers.Tier> uniq = new LinkedHashMap<>();
        List<SpeedTiers.Tier> sorted = new ArrayList<>(report.builds);
        sorted.sort((a, b) -> Integer.compare(b.speed(), a.speed()));
        // List.sort is stable, so among builds with equal speed the earliest in report.builds
        // stays first, and putIfAbsent keeps its chip label.
        for (SpeedTiers.Tier t : sorted) uniq.putIfAbsent(t.speed(), t);

        // Big number = the candidate speed RANGE (single number when one),
        // verdict sentence counts how many builds move first.
        int rLo = sorted.isEmpty() ? report.theoMin : sorted.get(sorted.size() - 1).speed();
        int rHi = sorted.isEmpty() ? report.theoMax : sorted.get(0).speed();
        // Builds at 120, 120 and 100 give "100-120". With no builds the theoretical range is used,
        // and equal ends collapse to one number.
        String big = rLo == rHi ? Integer.toString(rLo) : rLo + "-" + rHi;
        String verdict;
        int verdictColor;
        // Without your speed, no counting or scarf check happens, and the verdict stays neutral.
        if (report.mySpeed == null) {
            verdict = "your speed unknown";
            verdictColor = 0xFFE8E8E8;
        } else {
            // Counts builds that are faster than you and ties, using the same masked colour
            // comparison as renderMySpeed.
            int total = sorted.size(), behind = 0, tie = 0;
            for (SpeedTiers.Tier t : sorted) {
                int c = SpeedTiers.verdictColor(report, t.speed()) & 0xFFFFFF;
                if (c == 0xFF5C5C) behind++;
                else if (c == 0xFFD84A) tie++;
            }
            // This mirrors renderMySpeed's fallback but tests "they always move first" first. The
            // result is the same, because both endpoints must agree.
            if (total == 0) {
                // No build sets: let the range endpoints classify instead.
                int verdLow = SpeedTiers.verdictColor(report, report.theoMin) & 0xFFFFFF;
                int verdHigh = SpeedTiers.verdictColor(report, report.theoMax) & 0xFFFFFF;
                if (verdLow == 0xFF5C5C && verdHigh == 0xFF5C5C) {
                    verdict = "They always move first"; verdictColor = 0xFFFF5C5C;
                } else if (verdLow == 0x5BE37A && verdHigh == 0x5BE37A) {
                    verdict = "You always move first"; verdictColor = 0xFF5BE37A;
                } else {
                    verdict = "Depends on their build"; verdictColor = 0xFFFFD84A;
                }
            } else if (behind == total) {
                // Uniform either way: every build agrees
                verdict = total == 1 ? "They move first" : "They move first (all " + total + ")";
                verdictColor = 0xFFFF5C5C;
            } else if (behind == 0 && tie == 0) {
                // A single build drops the "(all N)" suffix.
                verdict = total == 1 ? "You move first" : "You move first (all " + total + ")";
                verdictColor = 0xFF5BE37A;
            } else {
                // Mixed: amber, with the count of builds that move first
                verdict = "They're first in " + behind + "/" + total
                        + (tie > 0 ? ", " + tie + " tie" : "");
                verdictColor = 0xFFFFD84A;
            }
            // Scarf can reach above theoMax — flag it when a scarfer would
            // outspeed you. Only without build sets, and not when they're
            // already first.
            boolean scarfBeatsUs = sorted.isEmpty() && !report.trickRoom && report.theoMaxScarf > report.theoMax
                    && report.mySpeed < report.theoMaxScarf && verdictColor != 0xFFFF5C5C;
            // Applies only with no build sets and outside Trick Room. For example, with range
            // 200-250, scarf 300 and your speed 260, "You always move first" becomes "You move
            // first unless Scarf" in the mixed colour.
            if (scarfBeatsUs) {
                verdict = verdictColor == 0xFF5BE37A
                        ? "You move first unless Scarf"
                        : verdict + " · Scarf outspeeds";
                verdictColor = 0xFFFFD84A;
            }
            // Your own speed is always appended last, after any scarf rewording.
            verdict += " · you " + report.mySpeed;
        }
        text(gui, font, big, x + 3, y + 8, verdictColor, 0.62f);
        int vx = x + 5 + width(font, big, 0.62f);
        // The verdict font shrinks in 0.02 steps while it overflows. It stops once the scale is no
        // longer above 0.36, ending near 0.35, and the text is then drawn at that size whatever
        // its width.
        float vs = 0.45f;
        while (vs > 0.36f && vx + width(font, verdict, vs) > x + w - 2) vs -= 0.02f;
        text(gui, font, verdict, vx, y + 9, verdictColor, vs);

        // Build chips row below the two text rows: "<chip> <speed>" — one
        // per distinct speed, with a "+N" overflow marker.
        int cx = x + 3;
        // The chip row starts 16 px down, inside the 8 px that speedExtra adds for opponents.
        int cy = y + 16;
        int drawn = 0;
        // The no-sets message and the chip loop cannot both draw, because the loop is empty when
        // uniq is.
        if (uniq.isEmpty()) {
            text(gui, font, "no Smogon sets for this Pokémon", cx, cy + 1, 0xFF8E8E8E, 0.4f);
        }
        for (SpeedTiers.Tier t : uniq.values()) {
            String chip = t.chip() + " " + t.speed();
            int cw = width(font, chip, 0.4f) + 4;
            int remaining = uniq.size() - drawn;
            // Reserves 12 px for "+N" while more than one chip remains, and 1 px for the last
            // chip, as in renderModifiers.
            if (cx + cw > x + w - (remaining > 1 ? 12 : 1)) {
                text(gui, font, "+" + remaining, cx, cy + 1, 0xFFA8A8A8, 0.4f);
                break;
            }
            int c = t.color();
            UiStyle.current().pill(gui, cx, cy, cx + cw, cy + 7, c, opacity);
            text(gui, font, chip, cx + 2, cy + 1, UiStyle.current().pillText(c), 0.4f);
            cx += cw + 2;
            drawn++;
        }
    }

    /** Maps a stat in [minStat, maxStat] to an x position on a bar, clamped to the bar. */
    private static int pos(int stat, int minStat, int maxStat, int barX, int barW) {
        // Returns the bar start for an empty or inverted range, which also avoids dividing by
        // zero.
        if (maxStat <= minStat) return barX;
        // Fraction along the bar
        double frac = (double) (stat - minStat) / (maxStat - minStat);
        // For stat 100 in 50-150 on a 41 px bar, frac is 0.5 and 0.5 × 40 = 20 px. Values outside
        // the range clamp to the bar's ends.
        return barX + (int) Math.round(Math.max(0.0, Math.min(1.0, frac)) * (barW - 1));
    }

    // ───────────────────────────── weaknesses ─────────────────────────

    static void renderWeaknesses(class_332 gui, class_327 font, List<String> types,
                                         int x, int y, int w, float opacity) {
        UiStyle ui = UiStyle.current();
        ui.section(gui, x, y, x + w, y + 12, 0, UiStyle.Accent.NONE, opacity);

        // With no types, the row shows a message instead of icons and markers.
        if (types == null || types.isEmpty()) {
            text(gui, font, "Types unknown", x + 3, y + 4, 0xFF8E8E8E, 0.5f);
            return;
        }

        // Lowercased so the names match TYPE_ORDER's lowercase ids for the chart lookup. Only the
        // first two types are read.
        String t1 = types.get(0).toLowerCase(Locale.ROOT);
        String t2 = types.size() > 1 ? types.get(1).toLowerCase(Locale.ROOT) : null;

        List<String[]> weak   = new ArrayList<>();
        List<String[]> resist = new ArrayList<>();
        groupMatchups(t1, t2, weak, resist);

        int total = weak.size() + resist.size();
        int available = w - 8;
        // 120 px of icon space is split among all matchups and clamped to 5-8 px. For example, 10
        // matchups give 8 px and 20 give 6.
        int iconSize = total == 0 ? 8 : Math.max(5, Math.min(8, available / Math.max(1, total)));

        // The layout runs: 1 px marker, 3 px advance, weakness icons, 2 px gap, second marker, 3
        // px advance, resistances. The 8 px of fixed spacing is what available subtracts.
        int cx = x + 2;
        // Weakness marker, then weaknesses
        gui.method_25294(cx, y + 2, cx + 1, y + 10, op(0xFFFF6B6B, opacity));
        cx += 3;
        for (String[] e : weak) {
            // 4× icons are drawn larger than 2× icons. The multiplier label sits above the icon at
            // the row's top.
            PartyInfoSideRenderer.drawTypeIcon(gui, cx, y + 3, e[0], opacity,
                    e[1].equals("4") ? 1.25f : 1.08f, iconSize);
            text(gui, font, "×" + e[1], cx, y, e[1].equals("4") ? 0xFFFF6B6B : 0xFFFFA566, 0.34f);
            cx += iconSize;
        }

        cx += 2;
        // Resistance marker, then resistances and immunities
        gui.method_25294(cx, y + 2, cx + 1, y + 10, op(0xFF6BA8FF, opacity));
        cx += 3;
        for (String[] e : resist) {
            // Resist icons are drawn smaller and at 90 % of the opacity.
            PartyInfoSideRenderer.drawTypeIcon(gui, cx, y + 3, e[0], opacity * 0.9f, 0.80f, iconSize);
            int mulColor = e[1].equals("0") ? 0xFFB0B0FF : 0xFF7FD4FF;
            // Immunities read "×0". Fractional entries show only "¼" or "½", without a "×".
            text(gui, font, e[1].equals("0") ? "×0" : e[1], cx, y, mulColor, 0.34f);
            cx += iconSize;
        }
    }

    /**
     * Fills {@code weak} and {@code resist} with {type, "4"|"2"} and {type, "0"|"¼"|"½"} entries
     * for a defender of types t1/t2 (t2 null for monotypes), in TYPE_ORDER.
     */
    static void groupMatchups(String t1, String t2, List<String[]> weak, List<String[]> resist) {
        // Multipliers strictly between 0.5 and 2 are skipped. 4× and immunity entries are inserted
        // at the front, so they lead their groups, in reverse type order among themselves.
        for (String atk : TYPE_ORDER) {
            float eff = TypeChart.getEffectivenessAgainstTypes(atk, t1, t2);
            if (eff >= 4.0f) weak.add(0, new String[] { atk, "4" });
            else if (eff >= 2.0f) weak.add(new String[] { atk, "2" });
            else if (eff <= 0.0f) resist.add(0, new String[] { atk, "0" });
            else if (eff <= 0.25f) resist.add(new String[] { atk, "¼" });
            else if (eff <= 0.5f)  resist.add(new String[] { atk, "½" });
        }
    }

    // ───────────────────────────── helpers ────────────────────────────

    static int typeColor(String typeName) {
        // A null colour or any Throwable from the lookup falls back to one fixed colour. The alpha
        // byte is always stripped.
        try {
            Integer c = BattleMessageColorizer.getTypeColorByName(typeName);
            return c != null ? c & 0x00FFFFFF : 0x9A9A9A;
        } catch (Throwable t) {
            return 0x9A9A9A;
        }
    }

    static void text(class_332 gui, class_327 font, String s, int x, int y, int argb, float scale) {
        // Null or empty strings draw nothing and leave the pose untouched.
        if (s == null || s.isEmpty()) return;
        var pose = gui.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0f);
        pose.method_22905(scale, scale, 1f);
        UiStyle u = UiStyle.current();
        // A colour with a zero alpha byte is made opaque, so callers can pass plain RGB. The
        // result then goes through the style's text colour hook.
        UltraFont.draw(gui, font, s, 0, 0, u.text((argb & 0xFF000000) == 0 ? argb | 0xFF000000 : argb), u.shadow());
        pose.method_22909();
    }

    static int width(class_327 font, String s, float scale) {
        // Rounds the scaled width up. For example, 40 px at 0.55 gives 22, and null gives 0.
        return s == null ? 0 : (int) Math.ceil(UltraFont.width(font, s) * scale);
    }

    static String trim(class_327 font, String s, int maxW, float scale) {
        if (s == null) return "";
        // The string is returned as is when it already fits.
        if (width(font, s, scale) <= maxW) return s;
        String cur = s;
        // Drops one trailing character at a time until the text plus "…" fits. Once one character
        // remains it stops, so the result can still be wider than maxW.
        while (cur.length() > 1 && width(font, cur + "…", scale) > maxW) {
            cur = cur.substring(0, cur.length() - 1);
        }
        return cur + "…";
    }

    static int op(int color, float opacity) {
        // Every fill and section colour that passes through here gets the panel opacity applied.
        return BattleOpacityHelper.applyOpacity(color, opacity);
    }

    /** Applies a new alpha (0–255) to an RGB colour. */
    static int alpha(int rgb, int alpha) {
        // Replaces the top byte. For example, alpha(0x123456, 0x80) gives 0x80123456.
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    /** Multiplies RGB by factor (0–1); the alpha channel is dropped. */
    static int darken(int rgb, float factor) {
        // Each channel is truncated toward zero. For example, 0x804020 at 0.5 gives 0x402010.
        int r = (int) (((rgb >> 16) & 0xFF) * factor);
        int g = (int) (((rgb >> 8) & 0xFF) * factor);
        int b = (int) (( rgb & 0xFF) * factor);
        return (r << 16) | (g << 8) | b;
    }

    /** Linear interpolation between two RGB colours (t 0–1), fully opaque. */
    static int mix(int a, int b, float t) {
        // Channels are interpolated separately and truncated. For example, mixing 0x000000 and
        // 0xFF0000 at 0.5 gives 0xFF7F0000.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }
}
