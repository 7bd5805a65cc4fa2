/*
 * Draws a compact stats panel for each side of a singles battle, showing portrait, name, level,
 * gender, HP bar, type icons, status pill and eight stat-stage cells. active() decides whether the
 * panel is used, and bounds() turns scale() into a screen rectangle for each side. render() lays
 * almost everything out in fixed 132×58 tile units and scales it as one block. It then returns to
 * screen space for the portrait and the count strip, placing them with bounds() and scale().
 * drawThemedStrip and drawThemedBox reuse the same theme for other widgets and return false when
 * the option is off, so the caller can draw its own version.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Ultra battle tiles — a "pinned stats" panel for singles battles (Extras+, optional).
 *
 * <p>The player tile is left-anchored, the opponent tile is right-anchored and drawn with a
 * horizontally flipped background. Multi-pokemon formats return {@link #active()} == false.
 */
public final class UltraTileRenderer {

    /**
     * Unscaled tile size; render lays out in these units, and bounds multiplies them by scale() to
     * get the on-screen size.
     */
    public static final int W = 132;

    public static final int H = 58;
    /**
     * The horizontal gap applies to both edges, while the top offset is never scaled.
     */
    public static final int MARGIN_X = 12;
    public static final int TOP_Y = 12;

    /**
     * render picks an icon by multiplying getTextureXMultiplier by 36 on a 648×36 sheet, so it
     * reads an 18-column row of 36-pixel squares and draws each one at 9×9.
     */
    private static final class_2960 TYPE_SHEET = class_2960.method_60654("cobblemon:textures/gui/types.png");

    private static final class_2960 PORTRAIT_BG = class_2960.method_60655("cobblemon-battle-extras", "textures/gui/plus/ultra_portrait_bg.png");
    private static final class_2960 TILE_BG = class_2960.method_60655("cobblemon-battle-extras", "textures/gui/plus/ultra_tile_bg.png");

    // Boosts + focus energy; the CRIT cell has no stat key and shows +2 while focus energy is up.
    private static final String[] STAT_LABELS = {"ATK", "DEF", "SPA", "SPD", "SPE", "ACC", "EVA", "CRIT"};
    /**
     * Index-aligned with STAT_LABELS and STAT_ACCENTS; render loops i from 0 to 7, so all three
     * arrays need eight entries. The null entry sends stageOf to the focus-energy check.
     */
    private static final String[] STAT_KEYS = {"attack", "defense", "special-attack", "special-defense", "speed", "accuracy", "evasion", null};
    /**
     * Plain RGB with no alpha; drawStageCell ORs in 0xFF000000 before tinting the label.
     */
    private static final int[] STAT_ACCENTS = {0xFF8A5B, 0xFFD35B, 0x6FA8FF, 0x7CE38B, 0xFF79C6, 0xB8B8B8, 0xB8B8B8, 0xFFB347};

    private UltraTileRenderer() {
    }

    /** Whether the ultra tiles should be used for the current battle. */
    public static boolean active() {
        // Any throw, from config or client state, counts as inactive so the caller keeps its
        // normal tiles.
        try {
            if (!ExtrasPlusConfig.get().ultraTiles) return false;
            if (BattleExtrasConfig.isHideBattleTilesEnabled()) return false;
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            // No battle, or any format with more than one Pokémon per side, disables the tiles.
            return battle != null && battle.getBattleFormat().getBattleType().getPokemonPerSide() == 1;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Pinned stats panel scale. */
    public static float scale() {
        // Floors the configured scale at 0.5 with no upper cap, so 0.3 becomes 0.5.
        return Math.max(0.5f, ExtrasPlusConfig.get().pinnedPanelScale);
    }

    /** Top-left corner + size of one tile. */
    public static int[] bounds(boolean left) {
        // At scale 1.5 a tile is 198×87; on a 480-wide screen the right tile starts at 480 − 12 −
        // 198 = 270. The result is {x, y, width, height}.
        float s = scale();
        int w = Math.round(W * s);
        int h = Math.round(H * s);
        int screenWidth = class_310.method_1551().method_22683().method_4486();
        int x = left ? MARGIN_X : screenWidth - MARGIN_X - w;
        return new int[]{x, TOP_Y, w, h};
    }

    private static float ratio(ClientBattlePokemon bp) {
        // Flat HP is value over max, with max floored at 1 to avoid dividing by zero: 45/180 gives
        // 0.25.
        if (bp.isHpFlat()) return Math.max(0f, Math.min(1f, bp.getHpValue() / Math.max(1f, bp.getMaxHp())));
        float v = bp.getHpValue();
        // Non-flat values above 1.0001 are read as percentages (62 → 0.62), and smaller ones as
        // fractions already; either way the result is clamped to 0–1.
        return Math.max(0f, Math.min(1f, v > 1.0001f ? v / 100f : v));
    }

    private static int hpColor(float ratio) {
        // Above half is green, above a fifth is amber, and the rest is red; exactly 0.5 is amber.
        if (ratio > 0.5f) return 0xFF4CD964;
        return ratio > 0.2f ? 0xFFF5C542 : 0xFFFF4D4D;
    }

    /**
     * Expects lower-case status ids, which render supplies; any unknown id gets grey.
     */
    private static int statusColor(String status) {
        return switch (status) {
            case "slp" -> 0xFF8C8CA0;
            case "brn" -> 0xFFE06030;
            case "psn", "tox" -> 0xFFA040A0;
            case "par" -> 0xFFD0B020;
            case "frz" -> 0xFF70B0E0;
            default -> 0xFF808080;
        };
    }

    /** Draws one tile. {@code hasCommand} adds a highlighted outline around the tile. */
    public static void render(class_332 gui, float tickDelta, ActiveClientBattlePokemon active,
                              boolean left, boolean hasCommand) {
        ClientBattlePokemon bp = active != null ? active.getBattlePokemon() : null;
        if (bp == null) return;

        float opacity = BattleOpacityHelper.getBattleOpacity();
        // A near-invisible battle UI skips the whole tile, including portrait and count strip.
        if (opacity <= 0.01f) return;

        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        // Layout below is in 132-unit tile space, scaled as a unit.
        UiStyle style = UiStyle.current();
        float s = scale();
        int[] b = bounds(left);
        String side = left ? "player" : "opponent";
        String species = bp.getSpecies().getName();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gui.method_51448().method_22903();
        // From here until the restore after the stat cells, coordinates are tile units relative to
        // the tile's top-left, multiplied by s.
        gui.method_51448().method_46416(b[0], b[1], 0f);
        gui.method_51448().method_22905(s, s, 1f);
        style.frame(gui, 0, 0, W, H, 0, opacity);
        gui.method_51452();

        // Background fills the 130×56 interior; the opponent tile mirrors it horizontally.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gui.method_51422(1f, 1f, 1f, opacity);
        if (left) {
            gui.method_25293(TILE_BG, 1, 1, 130, 56, 0f, 0f, 256, 112, 256, 112);
        } else {
            gui.method_51448().method_22903();
            // Shifting by 132 and then scaling x by −1 maps x to 132 − x, so the 1..131 interior
            // lands on itself mirrored. Culling is off for this draw because the negative scale
            // reverses triangle winding.
            gui.method_51448().method_46416(132f, 0f, 0f);
            gui.method_51448().method_22905(-1f, 1f, 1f);
            RenderSystem.disableCull();
            gui.method_25293(TILE_BG, 1, 1, 130, 56, 0f, 0f, 256, 112, 256, 112);
            RenderSystem.enableCull();
            gui.method_51448().method_22909();
        }
        // Resets the tint so later draws aren't faded twice.
        gui.method_51422(1f, 1f, 1f, 1f);

        if (hasCommand) {
            // The command outline uses 80% of the tile opacity.
            UiStyle.outline(gui, 0, 0, W, H, AttachedPanelRenderer.op(0xFFFFD84A, opacity * 0.8f));
        }

        // ── portrait window (bg texture under a thin themed frame) ──
        int ps = 32;
        // The portrait sits on the outer edge: x = 2 on the player tile and 132 − 2 − 32 = 98 on
        // the opponent tile.
        int px = left ? 2 : W - 2 - ps;
        int py = 2;
        style.section(gui, px, py, px + ps, py + ps, 0, UiStyle.Accent.NONE, opacity);
        gui.method_51452();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gui.method_51422(1f, 1f, 1f, opacity);
        gui.method_25293(PORTRAIT_BG, px + 2, py + 2, ps - 4, ps - 4, 0f, 0f, 64, 64, 64, 64);
        gui.method_51422(1f, 1f, 1f, 1f);

        // The text column spans 37–129 on the player tile and 3–95 on the opponent tile, 92 units
        // wide either way.
        int cx = left ? px + ps + 3 : 3;
        int cr = left ? W - 3 : px - 3;
        int cw = cr - cx;

        // ── name row ──
        style.section(gui, cx, 2, cr, 12, 0, UiStyle.Accent.NONE, opacity);
        String levelText = "Lv." + bp.getLevel();
        int lw = AttachedPanelRenderer.width(font, levelText, 0.6f);
        String name = bp.getDisplayName().getString();
        // The name budget leaves room for the level text plus about 14 units for gaps and the
        // gender glyph.
        String shown = AttachedPanelRenderer.trim(font, name, cw - lw - 14, 0.62f);
        AttachedPanelRenderer.text(gui, font, shown, cx + 3, 5, AttachedPanelRenderer.op(0xFFFFFFFF, opacity), 0.62f);
        AttachedPanelRenderer.text(gui, font, levelText, cr - lw - 3, 5, AttachedPanelRenderer.op(0xFFE8E8E8, opacity), 0.6f);
        Gender gender = bp.getGender();
        if (gender != null && gender != Gender.GENDERLESS) {
            int nx = cx + 3 + AttachedPanelRenderer.width(font, shown, 0.62f) + 3;
            // The glyph follows the name but is clamped so it never runs into the level text.
            AttachedPanelRenderer.text(gui, font, gender == Gender.MALE ? "♂" : "♀", Math.min(nx, cr - lw - 10), 5,
                    AttachedPanelRenderer.op(gender == Gender.MALE ? 0xFF6FA8FF : 0xFFFF7AA8, opacity), 0.6f);
        }

        // ── HP bar: themed track + fill, percent centred ──
        float r = ratio(bp);
        int barY = 14;
        int barH = 10;
        style.section(gui, cx, barY, cr, barY + barH, 0, UiStyle.Accent.NONE, opacity);
        int bx1 = cx + 2;
        int bx2 = cr - 2;
        UiStyle.fill(gui, bx1, barY + 2, bx2, barY + barH - 2, AttachedPanelRenderer.op(0xFF1A1A1E, opacity));
        // The track is cw − 4 = 88 units, so r = 0.25 fills round(22) = 22 units.
        int fillLen = Math.round((bx2 - bx1) * r);
        if (fillLen > 0) {
            // The opponent's bar fills from the right edge.
            int color = hpColor(r);
            if (left) {
                UiStyle.fill(gui, bx1, barY + 2, bx1 + fillLen, barY + barH - 2, AttachedPanelRenderer.op(color, opacity));
                // A 1-unit translucent white strip along the top of the fill acts as a highlight.
                UiStyle.fill(gui, bx1, barY + 2, bx1 + fillLen, barY + 3, AttachedPanelRenderer.op(0x55FFFFFF, opacity));
            } else {
                UiStyle.fill(gui, bx2 - fillLen, barY + 2, bx2, barY + barH - 2, AttachedPanelRenderer.op(color, opacity));
                UiStyle.fill(gui, bx2 - fillLen, barY + 2, bx2, barY + 3, AttachedPanelRenderer.op(0x55FFFFFF, opacity));
            }
        }
        // Any nonzero HP shows at least 1%: r = 0.003 rounds to 0 but is raised to 1, and only
        // zero HP shows 0%.
        int pct = r > 0f ? Math.max(1, Math.round(r * 100f)) : 0;
        // Flat HP reads, for example, "45/180 · 25%"; otherwise only the percentage appears.
        String hpText = bp.isHpFlat()
                ? (Math.round(bp.getHpValue()) + "/" + Math.round(bp.getMaxHp()) + " · " + pct + "%")
                : pct + "%";
        int tw = AttachedPanelRenderer.width(font, hpText, 0.55f);
        AttachedPanelRenderer.text(gui, font, hpText, bx1 + (bx2 - bx1 - tw) / 2, barY + 2,
                AttachedPanelRenderer.op(0xFFFFFFFF, opacity), 0.55f);

        // ── type chips + status ──
        int rowY = 26;
        // Starts empty, so a failed lookup simply draws no icons.
        List<ElementalType> types = List.of();
        try {
            String boundId = bp.getUuid() != null ? bp.getUuid().toString() : null;
            types = TypeIconRenderer.getDisplayTypes(bp, species, side, boundId);
        } catch (Throwable ignored) {
        }
        // Without a tracked tera type, a battle-only form (mega etc.) shows its own types.
        String teraType = null;
        try {
            teraType = BattleMessageSubscriber.getTeraType(side, species);
            FormData eff = FormAbilityHelper.effectiveBattleForm(bp, side);
            // When a tera type is tracked, the looked-up display types stay as they are.
            if ((teraType == null || teraType.isBlank())
                    && FormAbilityHelper.isBattleOnlyForm(eff)) {
                List<ElementalType> formTypes = FormAbilityHelper.types(eff);
                if (!formTypes.isEmpty()) types = formTypes;
            }
        } catch (Throwable ignored) {
        }
        // Player icons run rightward from cx and opponent icons leftward from cr − 9, 10 units
        // apart.
        int ix = left ? cx : cr - 9;
        for (ElementalType type : types) {
            if (type == null) continue;
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            gui.method_51422(1f, 1f, 1f, opacity);
            gui.method_25293(TYPE_SHEET, ix, rowY,
                    9, 9, type.getTextureXMultiplier() * 36, 0f, 36, 36, 648, 36);
            gui.method_51422(1f, 1f, 1f, 1f);
            ix += left ? 10 : -10;
        }
        String status = null;
        try {
            status = bp.getStatus() != null ? bp.getStatus().getShowdownName() : null;
            // Only the player side falls back to the locally tracked status when the battle data
            // has none.
            if ((status == null || status.isBlank()) && left) {
                status = LocalBattlePartyTracker.getEffectivePlayerStatusId(active, bp);
            }
        } catch (Throwable ignored) {
        }
        if (status != null && !status.isBlank()) {
            String st = status.toLowerCase(Locale.ROOT);
            String label = st.equals("tox") ? "TOX" : st.toUpperCase(Locale.ROOT);
            int sw = AttachedPanelRenderer.width(font, label, 0.5f) + 6;
            // ix has already moved one slot past the last icon, so the pill starts in that free
            // slot. On the player tile it begins 2 units in; on the opponent tile it ends 2 units
            // inside the slot's right edge.
            int sx = left ? ix + 2 : (ix + 9) - sw - 2;
            style.pill(gui, sx, rowY, sx + sw, rowY + 9, statusColor(st), opacity);
            AttachedPanelRenderer.text(gui, font, label, sx + 3, rowY + 2,
                    AttachedPanelRenderer.op(style.pillText(statusColor(st)), opacity), 0.5f);
        }

        // ── 8 stat cells ──
        int gy = 36;
        int cellW = 31;
        // A 4×2 grid: columns at x = 2, 34, 66 and 98, each 31 wide with a 1-unit gap, so the last
        // ends at 129. Rows sit at y = 36 and 46, and the lower one ends at 55, inside H.
        for (int i = 0; i < 8; i++) {
            int col = i % 4, row = i / 4;
            int x1 = 2 + col * (cellW + 1);
            int y = gy + row * 10;
            drawStageCell(gui, font, style, i, stageOf(side, bp, species, i), x1, y, opacity);
        }

        // Back in screen space; the portrait and count strip below take screen coordinates.
        gui.method_51448().method_22909();

        // ── the Pokemon's portrait, drawn in screen space ──
        try {
            // Maps the portrait window, inset by 1, to the screen. For the player at s = 1.5 this
            // gives x = 12 + round(4.5) = 17 and size = round(30 × 1.5) = 45. The final flag is
            // true only for the opponent.
            int sx = b[0] + Math.round((px + 1) * s);
            int sy = b[1] + Math.round((py + 1) * s);
            int size = Math.round((ps - 2) * s);
            CustomBattleTileRenderer.renderSharedPosablePortrait(
                    gui, bp.getSpecies(), bp.getState(), sx, sy, size, !left, tickDelta);
        } catch (Throwable ignored) {
        }

        // Pokemon count strip above each tile.
        try {
            if (BattleExtrasConfig.isPokemonCountEnabled()) {
                int screenWidth = mc.method_22683().method_4486();
                // The shift is derived from the tile bounds so the strip tracks the tile as scale
                // changes. For the player tile at scale 1 it is 12 + 132 − 150 = −6.
                float dx = left ? b[0] + b[2] - 150f : (b[0] + 2f) - (screenWidth - 149f);
                gui.method_51448().method_22903();
                gui.method_51448().method_46416(dx, -1f, 0f);
                PokemonCountRenderer.drawPokemonCount(gui, active, left, false);
                gui.method_51448().method_22909();
            }
        } catch (Throwable ignored) {
        }
    }

    /** Stage of stat cell {@code i} (0–7, in STAT_KEYS order) for {@code side}'s {@code bp}. */
    static int stageOf(String side, ClientBattlePokemon bp, String species, int i) {
        // Indices 0–6 look up the boost stage by stat key.
        if (STAT_KEYS[i] != null) {
            return SpeedTiers.stageFor(side, bp, STAT_KEYS[i]);
        }
        // The CRIT cell reads +2 while focus energy is tracked for this side and species, and 0
        // otherwise.
        return VolatileTracker.has(side, species, "focusenergy") ? 2 : 0;
    }

    /** One 31×9 stat cell for stat {@code i} (0–7) with its top-left at (x1, y). */
    static void drawStageCell(class_332 gui, class_327 font, UiStyle style, int i, int stage, int x1, int y, float opacity) {
        int cellW = 31;
        int cellH = 9;
        // Each cell is its own themed section carrying an accent strip.
        style.section(gui, x1, y, x1 + cellW, y + cellH, STAT_ACCENTS[i], UiStyle.Accent.LEFT, opacity);
        AttachedPanelRenderer.text(gui, font, style.label(STAT_LABELS[i]), x1 + 3, y + 3,
                AttachedPanelRenderer.op(0xFF000000 | STAT_ACCENTS[i], opacity), 0.4f);
        // Right-aligned pip row: lit pips count the stage, the signed stage trails to the left.
        int pipX = x1 + cellW - 2 - 12;
        // The lit-pip count is capped at 6. A stage of −2 lights two red pips, and stage 0 lights
        // none and prints no number.
        int pips = Math.min(6, Math.abs(stage));
        int pipColor = stage > 0 ? 0xFF7CFC7C : 0xFFFF6B6B;
        for (int k = 0; k < 6; k++) {
            int c = k < pips ? pipColor : 0xFF3A3A40;
            UiStyle.fill(gui, pipX + k * 2, y + 3, pipX + k * 2 + 1, y + 6, AttachedPanelRenderer.op(c, opacity));
        }
        if (stage != 0) {
            // Negative stages already carry their minus sign, so only positive ones get a "+".
            String sv = (stage > 0 ? "+" : "") + stage;
            int svw = AttachedPanelRenderer.width(font, sv, 0.4f);
            AttachedPanelRenderer.text(gui, font, sv, pipX - svw - 1, y + 3,
                    AttachedPanelRenderer.op(pipColor, opacity), 0.4f);
        }
    }

    /**
     * Themed frame for a strip of slots: one frame around the whole strip with a section inlaid per slot.
     */
    public static boolean drawThemedStrip(class_332 gui, int x, int y, int w, int h, int slots, boolean horizontal) {
        // Returns false without drawing when ultra tiles are off, so the caller draws its own
        // strip.
        if (!ExtrasPlusConfig.get().ultraTiles) return false;
        float opacity = BattleOpacityHelper.getBattleOpacity();
        UiStyle style = UiStyle.current();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        style.frame(gui, x, y, x + w, y + h, 0, opacity);
        for (int i = 0; i < slots; i++) {
            // Slots step 25 units across or 23 down; each section is inset 2 units on every side
            // but the bottom, which is inset 1. The slot count is not checked against w or h.
            int sx = horizontal ? x + i * 25 : x;
            int sy = horizontal ? y : y + i * 23;
            int ex = horizontal ? sx + 25 : x + w;
            int ey = horizontal ? y + h : sy + 23;
            style.section(gui, sx + 2, sy + 2, ex - 2, ey - 1, 0, UiStyle.Accent.NONE, opacity);
        }
        return true;
    }

    /** Themed frame for a box. */
    public static boolean drawThemedBox(class_332 gui, int x, int y, int w, int h) {
        // Uses the same gate as drawThemedStrip, so a false result tells the caller to draw its
        // own box.
        if (!ExtrasPlusConfig.get().ultraTiles) return false;
        float opacity = BattleOpacityHelper.getBattleOpacity();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        UiStyle.current().frame(gui, x, y, x + w, y + h, 0, opacity);
        return true;
    }
}
