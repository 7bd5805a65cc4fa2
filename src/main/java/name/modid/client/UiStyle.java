package name.modid.client;

import java.util.Locale;

import net.minecraft.class_332;

/**
 * Paints the look of the battle panels, the move chips and the status pills, in one of five
 * STYLES: Classic, Glass, Cards, Pixel (GBA) and Holo HUD.
 *
 * <p>Every style is built only from solid fills and vertical gradients on integer rects.
 * The style in use is picked by {@link ExtrasPlusConfig}'s {@code uiStyle} index.
 */
public abstract class UiStyle {

    /** Where the accent colour goes in a small panel/box. */
    public enum Accent { NONE, LEFT, TOP }

    /** The states a move chip can show. */
    public enum Chip { REVEALED, LIKELY, MEMORY, EMPTY }

    /**
     * Names are listed in the same order as STYLES, since the one uiStyle index selects both.
     */
    public static final String[] NAMES = {"Classic", "Glass", "Cards", "Pixel (GBA)", "Holo HUD"};
    private static final UiStyle[] STYLES = {
            new Classic(), new Glass(), new Cards(), new Pixel(), new Holo()
    };

    public static UiStyle current() {
        int i = ExtrasPlusConfig.get().uiStyle;
        // Out-of-range config values are clamped rather than thrown: -1 gives Classic and 9 gives
        // Holo HUD.
        return STYLES[Math.max(0, Math.min(STYLES.length - 1, i))];
    }

    // ---------------------------------------------------------------------------------
    //  Primitives every style builds on
    // ---------------------------------------------------------------------------------

    /** The outer plate of a panel: background, edges and any accent. */
    public abstract void frame(class_332 g, int x1, int y1, int x2, int y2, int accent, float body);

    /** A sub-area drawn inside a {@link #frame}. */
    public abstract void section(class_332 g, int x1, int y1, int x2, int y2, int accent,
            Accent where, float body);

    /** One move slot; {@code type} is its type colour, {@code chip} its state, {@code best} adds the gold highlight. */
    public abstract void moveChip(class_332 g, int x1, int y1, int x2, int y2, int type,
            Chip chip, boolean best, float body);

    /** A status pill; {@code color} is its main color. */
    public abstract void pill(class_332 g, int x1, int y1, int x2, int y2, int color, float body);

    // ----- text and layering hooks, so a style may differ beyond colour -----

    /** Adjusts a text colour for this style. */
    public int text(int argb) { return argb; }

    /** Whether text is drawn with a drop shadow. */
    public boolean shadow() { return true; }

    /** The ARGB colour of the veil drawn behind this style's panels. */
    public int dim() { return 0x88101418; }

    /** Transforms a move name for this style (Holo uppercases). */
    public String label(String name) { return name; }

    /** Color for the status text on a filled pill. */
    public int pillText(int pillColor) { return 0xFFFFFFFF; }

    // ---------------------------------------------------------------------------------
    //  Shared drawing helpers
    // ---------------------------------------------------------------------------------

    /** Applies the panel opacity {@code body} to a colour. */
    static int withOpacity(int argb, float body) {
        return BattleOpacityHelper.applyOpacity(argb, body);
    }

    /**
     * The alpha of rgb is discarded; a is expected in 0..255, since higher bits shift out of the
     * int.
     */
    static int withAlpha(int rgb, int a) { return (a << 24) | (rgb & 0xFFFFFF); }

    /** Linear blend of two 0xRRGGBB colors, t in 0..1. */
    static int mix(int a, int b, float t) {
        // Alpha is ignored and the result has alpha 0, so callers add their own. t outside 0..1
        // can push a channel out of range. Example: mix(0x000000, 0xFFFFFF, 0.5f) gives 0x7F7F7F,
        // since 127.5 truncates to 127.
        int r = (int) (((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
        int g = (int) (((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
        int bl = (int) ((a & 255) + ((b & 255) - (a & 255)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Darkens (f<1) a 0xRRGGBB color. */
    static int dark(int c, float f) {
        // The result has alpha 0. An f above 1 can overflow a channel into its neighbour. Example:
        // dark(0x804020, 0.5f) gives 0x402010.
        int r = (int) (((c >> 16) & 255) * f);
        int g = (int) (((c >> 8) & 255) * f);
        int b = (int) ((c & 255) * f);
        return (r << 16) | (g << 8) | b;
    }

    /** Perceived brightness 0..1 of a 0xRRGGBB color. */
    static float lum(int rgb) {
        // Weights sum to 1, so white gives 1.0 and pure red about 0.299.
        return (0.299f * ((rgb >> 16) & 255) + 0.587f * ((rgb >> 8) & 255) + 0.114f * (rgb & 255)) / 255f;
    }

    /** Solid fill, skipped when the rect is empty. */
    static void fill(class_332 g, int x1, int y1, int x2, int y2, int argb) {
        // Zero or negative sizes draw nothing, so insets on very small rects do not paint inverted
        // rects.
        if (x2 > x1 && y2 > y1) g.method_25294(x1, y1, x2, y2, argb);
    }

    /** Vertical gradient between two colors, skipped when the rect is empty. */
    static void grad(class_332 g, int x1, int y1, int x2, int y2, int top, int bottom) {
        if (x2 > x1 && y2 > y1) g.method_25296(x1, y1, x2, y2, top, bottom);
    }

    /** 1px outline of a rect from four fills. */
    static void outline(class_332 g, int x1, int y1, int x2, int y2, int argb) {
        // The side strips skip the top and bottom rows, so no pixel is painted twice and a
        // translucent colour blends evenly, with no darker corner dots.
        fill(g, x1, y1, x2, y1 + 1, argb);
        fill(g, x1, y2 - 1, x2, y2, argb);
        fill(g, x1, y1 + 1, x1 + 1, y2 - 1, argb);
        fill(g, x2 - 1, y1 + 1, x2, y2 - 1, argb);
    }

    /** A filled rect with its 1px corners left out. */
    static void rounded(class_332 g, int x1, int y1, int x2, int y2, int argb) {
        // The three strips never overlap, so a translucent colour blends once everywhere; the four
        // corner pixels stay unpainted.
        fill(g, x1 + 1, y1, x2 - 1, y1 + 1, argb);     // top (inset corners)
        fill(g, x1, y1 + 1, x2, y2 - 1, argb);         // body
        fill(g, x1 + 1, y2 - 1, x2 - 1, y2, argb);     // bottom
    }

    /** Outline-only rounded rect (corners left out). */
    static void roundedOutline(class_332 g, int x1, int y1, int x2, int y2, int argb) {
        // As in rounded, the four strips share no pixel, which keeps translucent outlines even.
        fill(g, x1 + 1, y1, x2 - 1, y1 + 1, argb);     // top
        fill(g, x1 + 1, y2 - 1, x2 - 1, y2, argb);     // bottom
        fill(g, x1, y1 + 1, x1 + 1, y2 - 1, argb);     // left
        fill(g, x2 - 1, y1 + 1, x2, y2 - 1, argb);     // right
    }

    // =============================================================================================
    //  STYLE 0: CLASSIC : vertical gradient plate in the active battle log theme's colours,
    //  1px frames and accent bars.
    // =============================================================================================

    static final class Classic extends UiStyle {
        @Override
        public void frame(class_332 g, int x1, int y1, int x2, int y2, int accent, float body) {
            BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
            // The gradient is drawn over this border fill from y1, leaving its 1px left, right and
            // bottom edges uncovered.
            int border = withOpacity(0xFF000000 | mix(theme.borderHighlight(), theme.panelBgGradient(), 0.25f), body);
            fill(g, x1, y1, x2, y2, border);
            grad(g, x1 + 1, y1, x2 - 1, y2 - 1,
                    withOpacity(withAlpha(theme.panelBgGradient(), 232), body),
                    withOpacity(withAlpha(theme.panelBgBottom(), 236), body));
            fill(g, x1 + 2, y2 - 2, x2 - 2, y2 - 1, withOpacity(withAlpha(theme.panelBgBottom(), 210), body));
        }

        @Override
        public void section(class_332 g, int x1, int y1, int x2, int y2, int accent, Accent where, float body) {
            // Short LEFT-accent sections of 10px or less get a darker fill than others.
            fill(g, x1, y1, x2, y2, withOpacity(where == Accent.NONE ? 0x40000000 : (where == Accent.LEFT && (y2 - y1) <= 10 ? 0x55000000 : 0x40000000), body));
            if (accent != 0) {
                // Accents are 0xRRGGBB forced opaque; 0 means no accent, so pure black cannot be
                // an accent.
                if (where == Accent.LEFT) fill(g, x1, y1, x1 + 1, y2, withOpacity(0xFF000000 | accent, body));
                else if (where == Accent.TOP) fill(g, x1, y1, x2, y1 + 1, withOpacity(0xFF000000 | accent, body));
            }
        }

        @Override
        public void moveChip(class_332 g, int x1, int y1, int x2, int y2, int type, Chip chip, boolean best, float body) {
            switch (chip) {
                case LIKELY -> {
                    fill(g, x1, y1, x2, y2, withOpacity(withAlpha(dark(type, 0.30f), 120), body));
                    fill(g, x1, y1, x1 + 2, y2, withOpacity(withAlpha(type, 150), body));
                }
                case MEMORY -> {
                    grad(g, x1, y1, x2, y2, withOpacity(withAlpha(dark(type, 0.45f), 180), body), withOpacity(withAlpha(dark(0xC7A6FF, 0.25f), 180), body));
                    fill(g, x1, y1, x1 + 2, y2, withOpacity(0xFFC7A6FF, body));
                }
                case EMPTY -> fill(g, x1, y1, x2, y2, withOpacity(0x40000000, body));
                default -> {
                    grad(g, x1, y1, x2, y2, withOpacity(withAlpha(dark(type, 0.55f), 200), body), withOpacity(withAlpha(dark(type, 0.35f), 200), body));
                    fill(g, x1, y1, x1 + 2, y2, withOpacity(0xFF000000 | type, body));
                }
            }
            // Gold goes on the top, bottom and right edges; the left edge keeps the type bar.
            if (best) { int gold = withOpacity(0xFFFFD700, body); fill(g, x1, y1, x2, y1 + 1, gold); fill(g, x1, y2 - 1, x2, y2, gold); fill(g, x2 - 1, y1, x2, y2, gold); }
        }

        @Override
        public void pill(class_332 g, int x1, int y1, int x2, int y2, int color, float body) {
            fill(g, x1, y1, x2, y2, withOpacity(withAlpha(dark(color & 0xFFFFFF, 0.33f), 230), body));
            // Here color is used as ARGB, so its own alpha sets how visible the bottom line is.
            fill(g, x1, y2 - 1, x2, y2, withOpacity(color, body));
        }
    }

    // =============================================================================================
    //  STYLE 1: GLASS : flat translucent planes, a light top-edge highlight and thin accent
    //  lines, no gradients on the panels.
    // =============================================================================================

    static final class Glass extends UiStyle {
        @Override
        public void frame(class_332 g, int x1, int y1, int x2, int y2, int accent, float body) {
            fill(g, x1, y1, x2, y2, withOpacity(0x9A0B0F14, body));
            fill(g, x1, y1, x2, y1 + 1, withOpacity(0x40FFFFFF, body));
            if (accent != 0) fill(g, x1, y1, x1 + 1, y2, withOpacity(withAlpha(accent, 200), body));
        }

        @Override
        public void section(class_332 g, int x1, int y1, int x2, int y2, int accent, Accent where, float body) {
            fill(g, x1, y2 - 1, x2, y2, withOpacity(0x26FFFFFF, body));
            if (accent != 0) {
                // The TOP accent is an underline a third of the width, but never under 6px: width
                // 30 gives 10px, width 12 gives 6px.
                if (where == Accent.TOP) fill(g, x1, y2 - 1, x1 + Math.max(6, (x2 - x1) / 3), y2, withOpacity(withAlpha(accent, 230), body));
                else if (where == Accent.LEFT) fill(g, x1, y1 + 2, x1 + 1, y2 - 2, withOpacity(withAlpha(accent, 230), body));
            }
        }

        @Override
        public void moveChip(class_332 g, int x1, int y1, int x2, int y2, int type, Chip chip, boolean best, float body) {
            int tint = (chip == Chip.MEMORY) ? 0xC7A6FF : type;
            // REVEALED gets the strongest wash, LIKELY and MEMORY a faint one, and EMPTY none. The
            // gradient fades from transparent at the top.
            int washA = switch (chip) { case REVEALED -> 60; case EMPTY -> 0; default -> 28; };
            if (washA > 0) grad(g, x1, y1, x2, y2, withOpacity(withAlpha(tint, 0), body), withOpacity(withAlpha(tint, washA), body));
            fill(g, x1, y2 - 1, x2, y2,
                    withOpacity(withAlpha((chip == Chip.EMPTY) ? 0xFFFFFF : tint, chip == Chip.REVEALED ? 255 : 110), body));
            if (best) {
                // Best thickens the bottom line to 2px and adds a gold left bar.
                fill(g, x1, y2 - 2, x2, y2, withOpacity(0xFFFFD700, body));
                fill(g, x1, y1, x1 + 1, y2, withOpacity(0xFFFFD700, body));
            }
        }

        @Override
        public void pill(class_332 g, int x1, int y1, int x2, int y2, int color, float body) {
            // withAlpha replaces the alpha of color, so only its RGB matters here.
            fill(g, x1, y1, x2, y2, withOpacity(withAlpha(color, 55), body));
            fill(g, x1, y1 + 1, x1 + 1, y2 - 1, withOpacity(withAlpha(color, 255), body));
        }

        @Override
        public boolean shadow() { return true; }
    }

    // =============================================================================================
    //  STYLE 2: CARDS : solid rounded widgets with a drop shadow, a neutral 1px outline
    //  and a light top glint.
    // =============================================================================================

    static final class Cards extends UiStyle {
        @Override
        public void frame(class_332 g, int x1, int y1, int x2, int y2, int accent, float body) {
            // The shadow reaches 2px past x2 and y2, outside the given rect. It is drawn first so
            // the plate covers all but its offset edge.
            rounded(g, x1 + 2, y1 + 2, x2 + 2, y2 + 2, withOpacity(0x70000000, body)); // drop shadow
            rounded(g, x1, y1, x2, y2, withOpacity(0xF4222833, body));
            roundedOutline(g, x1, y1, x2, y2, withOpacity(0xFF3C4556, body));
            fill(g, x1 + 2, y1 + 1, x2 - 2, y1 + 2, withOpacity(0x30FFFFFF, body)); // soft top highlight
            // The accent is inset 3px to stay clear of the left-out corners.
            if (accent != 0) fill(g, x1 + 3, y1, x2 - 3, y1 + 1, withOpacity(0xFF000000 | accent, body));
        }

        @Override
        public void section(class_332 g, int x1, int y1, int x2, int y2, int accent, Accent where, float body) {
            rounded(g, x1, y1, x2, y2, withOpacity(0xFF181D26, body));
            fill(g, x1 + 1, y1, x2 - 1, y1 + 1, withOpacity(0x18FFFFFF, body));
            if (accent != 0) {
                if (where == Accent.LEFT) rounded(g, x1, y1 + 1, x1 + 2, y2 - 1, withOpacity(0xFF000000 | accent, body));
                else if (where == Accent.TOP) rounded(g, x1 + 2, y1, x2 - 2, y1 + 2, withOpacity(0xFF000000 | accent, body));
            }
        }

        @Override
        public void moveChip(class_332 g, int x1, int y1, int x2, int y2, int type, Chip chip, boolean best, float body) {
            switch (chip) {
                case LIKELY -> {
                    rounded(g, x1, y1, x2, y2, withOpacity(withAlpha(dark(type, 0.28f), 200), body));  // dark type wash
                    roundedOutline(g, x1, y1, x2, y2, withOpacity(withAlpha(type, 140), body));         // 1px type line
                }
                case MEMORY -> {
                    rounded(g, x1, y1, x2, y2, withOpacity(withAlpha(mix(dark(type, 0.40f), dark(0xC7A6FF, 0.45f), 0.6f), 235), body));
                    roundedOutline(g, x1, y1, x2, y2, withOpacity(0xFFC7A6FF, body));
                }
                case EMPTY -> roundedOutline(g, x1, y1, x2, y2, withOpacity(0x60FFFFFF, body));        // ghost
                default -> {
                    rounded(g, x1, y1, x2, y2, withOpacity(0xFF000000 | dark(type, 0.82f), body));   // type-stained face
                    // The darkening gradient covers only the lower half, fading in from
                    // transparent.
                    grad(g, x1 + 1, y1 + (y2 - y1) / 2, x2 - 1, y2 - 1, withOpacity(withAlpha(dark(type, 0.82f), 0), body), withOpacity(withAlpha(dark(type, 0.50f), 255), body));
                    fill(g, x1 + 1, y1, x2 - 1, y1 + 1, withOpacity(withAlpha(mix(type, 0xFFFFFF, 0.6f), 210), body));
                    fill(g, x1 + 1, y2 - 1, x2 - 1, y2, withOpacity(withAlpha(dark(type, 0.35f), 255), body));
                }
            }
            // The best outline lies 1px outside the chip rect, so neighbouring chips need a gap to
            // show it.
            if (best) roundedOutline(g, x1 - 1, y1 - 1, x2 + 1, y2 + 1, withOpacity(0xFFFFD700, body));
        }

        @Override
        public void pill(class_332 g, int x1, int y1, int x2, int y2, int color, float body) {
            rounded(g, x1, y1, x2, y2, withOpacity(0xFF000000 | dark(color & 0xFFFFFF, 0.42f), body));
            roundedOutline(g, x1, y1, x2, y2, withOpacity(color, body));
        }
    }

    // =============================================================================================
    //  STYLE 3: PIXEL : Game Boy Advance look: stacked flat frames on a paper background,
    //  ink-coloured text and no text shadow.
    // =============================================================================================

    static final class Pixel extends UiStyle {
        /**
         * The frame and dim colours repeat EDGE and PAPER as literals, so change those values
         * together.
         */
        private static final int INK = 0x303040, PAPER = 0xF8F4E4, EDGE = 0x485068;

        @Override
        public void frame(class_332 g, int x1, int y1, int x2, int y2, int accent, float body) {
            fill(g, x1, y1, x2, y2, withOpacity(0xFF485068, body));       // ink ring
            fill(g, x1 + 1, y1 + 1, x2 - 1, y2 - 1, withOpacity(0xFFA8B8D8, body)); // shade
            fill(g, x1 + 2, y1 + 2, x2 - 2, y2 - 2, withOpacity(0xFFF8F4E4, body)); // paper
            if (accent != 0) fill(g, x1 + 2, y1 + 2, x2 - 2, y1 + 3, withOpacity(0xFF000000 | accent, body)); // slim accent stripe
        }

        @Override
        public void section(class_332 g, int x1, int y1, int x2, int y2, int accent, Accent where, float body) {
            fill(g, x1, y1, x2, y2, withOpacity(0xFFE6E0CC, body));
            fill(g, x1, y2 - 1, x2, y2, withOpacity(0xFFC8C0A8, body));
            if (accent != 0) {
                if (where == Accent.LEFT) fill(g, x1, y1, x1 + 2, y2, withOpacity(0xFF000000 | dark(accent, 0.85f), body)); // accent spine
                else if (where == Accent.TOP) fill(g, x1, y1, x2, y1 + 2, withOpacity(0xFF000000 | dark(accent, 0.85f), body));
            }
        }

        @Override
        public void moveChip(class_332 g, int x1, int y1, int x2, int y2, int type, Chip chip, boolean best, float body) {
            // Border precedence: best gives gold, otherwise MEMORY gives violet, otherwise a
            // darkened type colour.
            int border = best ? 0xE0A000
                    : (chip == Chip.MEMORY ? 0x8060C0 : dark(type, 0.60f));
            // Fills are tints toward white; type 0xFF0000 as LIKELY gives 0xFFC6C6.
            int fill = switch (chip) { case LIKELY -> mix(type, 0xFFFFFF, 0.78f); case MEMORY -> mix(0xC7A6FF, 0xFFFFFF, 0.55f); case EMPTY -> 0xEEE8D8; default -> mix(type, 0xFFFFFF, 0.50f); };
            // This runs after the border choice above, so an EMPTY chip keeps the neutral border
            // even when best is set; the gold inner outline below still appears.
            if (chip == Chip.EMPTY) border = 0xC8C0A8;
            fill(g, x1, y1, x2, y2, withOpacity(0xFF000000 | border, body));     // ink ring, flat
            fill(g, x1 + 1, y1 + 1, x2 - 1, y2 - 1, withOpacity(0xFF000000 | fill, body));
            if (best) outline(g, x1 + 1, y1 + 1, x2 - 1, y2 - 1, withOpacity(0xFFF8D040, body)); // best highlight
        }

        @Override
        public void pill(class_332 g, int x1, int y1, int x2, int y2, int color, float body) {
            fill(g, x1, y1, x2, y2, withOpacity(0xFF000000 | dark(color & 0xFFFFFF, 0.55f), body)); // ink ring
            fill(g, x1 + 1, y1 + 1, x2 - 1, y2 - 1, withOpacity(0xFF000000 | mix(color & 0xFFFFFF, 0xFFFFFF, 0.55f), body));
        }

        /**
         * Text with lum above 0.82 becomes ink, 0.45 to 0.82 is darkened toward ink, and darker
         * text is kept but made opaque. For example, white (lum 1.0) becomes 0xFF303040. Exactly
         * 0.82 falls in the middle band.
         */
        @Override public int text(int argb) {
            int rgb = argb & 0xFFFFFF; float lum = lum(rgb);
            if (lum > 0.82f) return 0xFF303040;                                    // ink on bright
            if (lum > 0.45f) return 0xFF000000 | mix(dark(rgb, 0.62f), INK, 0.25f); // darkened mid tones
            return argb | 0xFF000000;                                              // dark text stays itself, opaque
        }
        @Override public int pillText(int pillColor) { return 0xFF303040; } // ink
        @Override public int dim() { return 0x88F8F4E4; }
        @Override public boolean shadow() { return false; }
    }

    // =============================================================================================
    //  STYLE 4: HOLO HUD : translucent dark fields, glowing cyan (or accent) outlines,
    //  scan lines and bracket corners.
    // =============================================================================================

    static final class Holo extends UiStyle {
        private static final int CYAN = 0x2EE6FF;

        /** The four L-shaped corners of a bracket plate. */
        private static void brackets(class_332 g, int x1, int y1, int x2, int y2, int color, int len) {
            // Each corner pixel is covered by both arms. A len above half a side makes the arms of
            // neighbouring corners meet or overlap.
            fill(g, x1, y1, x1 + len, y1 + 1, color); fill(g, x1, y1, x1 + 1, y1 + len, color);
            fill(g, x2 - len, y1, x2, y1 + 1, color); fill(g, x2 - 1, y1, x2, y1 + len, color);
            fill(g, x1, y2 - 1, x1 + len, y2, color); fill(g, x1, y2 - len, x1 + 1, y2, color);
            fill(g, x2 - len, y2 - 1, x2, y2, color); fill(g, x2 - 1, y2 - len, x2, y2, color);
        }

        @Override
        public void frame(class_332 g, int x1, int y1, int x2, int y2, int accent, float body) {
            // With no accent, cyan is used.
            int c = accent != 0 ? accent : CYAN;
            fill(g, x1, y1, x2, y2, withOpacity(0xE6040A12, body));                 // deep translucent hull
            outline(g, x1, y1, x2, y2, withOpacity(withAlpha(c, 45), body));        // faint rim
            brackets(g, x1, y1, x2, y2, withOpacity(0xFF000000 | c, body), 5);      // accent-tinted brackets
            // Scan lines run every 3px from y1+3 and stop before y2-2; with y1=0 and y2=20 they
            // fall on rows 3, 6, 9, 12 and 15.
            for (int yy = y1 + 3; yy < y2 - 2; yy += 3)                             // scan lines every 3px
                fill(g, x1 + 1, yy, x2 - 1, yy + 1, withOpacity(withAlpha(c, 8), body));
        }

        @Override
        public void section(class_332 g, int x1, int y1, int x2, int y2, int accent, Accent where, float body) {
            int c = accent != 0 ? accent : CYAN;
            outline(g, x1, y1, x2, y2, withOpacity(withAlpha(c, accent != 0 ? 90 : 50), body));
            if (accent != 0) {
                if (where == Accent.LEFT) {
                    fill(g, x1, y1, x1 + 1, y2, withOpacity(0xFF000000 | c, body));          // solid bar
                    fill(g, x1 + 1, y1, x1 + 3, y2, withOpacity(withAlpha(c, 50), body));    // 2px glow
                } else if (where == Accent.TOP) {
                    fill(g, x1, y1, x2, y1 + 1, withOpacity(0xFF000000 | c, body));
                    fill(g, x1, y1 + 1, x2, y1 + 3, withOpacity(withAlpha(c, 45), body));
                }
            }
        }

        @Override
        public void moveChip(class_332 g, int x1, int y1, int x2, int y2, int type, Chip chip, boolean best, float body) {
            int tint = (chip == Chip.MEMORY) ? 0xC7A6FF : (chip == Chip.EMPTY ? 0x5A6A78 : type);
            int fillA = chip == Chip.REVEALED ? 48 : (chip == Chip.EMPTY ? 0 : 20);
            // The body is split into two fills that share no pixel, leaving the top-right 3x3
            // corner empty for the cut, so a translucent tint blends once.
            fill(g, x1, y1, x2 - 3, y2, withOpacity(withAlpha(tint, fillA), body));   // flat tint body
            fill(g, x2 - 3, y1 + 3, x2, y2, withOpacity(withAlpha(tint, fillA), body)); // body below the cut corner
            int e = withOpacity(withAlpha(tint, chip == Chip.REVEALED ? 230 : 120), body);
            fill(g, x1, y1, x2 - 3, y1 + 1, e);          // top edge stops before the cut corner
            fill(g, x1, y2 - 1, x2, y2, e);              // bottom runs full width
            fill(g, x1, y1, x1 + 1, y2, e);
            fill(g, x2 - 1, y1 + 3, x2, y2, e);          // right edge starts below the cut corner
            fill(g, x2 - 3, y1 + 1, x2 - 2, y1 + 2, e); // diagonal step of the cut corner
            fill(g, x2 - 2, y1 + 2, x2 - 1, y1 + 3, e);
            // The gold brackets sit 1px outside the chip rect.
            if (best) brackets(g, x1 - 1, y1 - 1, x2 + 1, y2 + 1, withOpacity(0xFFFFD700, body), 4);
        }

        @Override
        public void pill(class_332 g, int x1, int y1, int x2, int y2, int color, float body) {
            fill(g, x1, y1, x2, y2, withOpacity(withAlpha(color, 40), body));
            outline(g, x1, y1, x2, y2, withOpacity(withAlpha(color, 220), body));
        }

        /**
         * The colour moves 12% toward white and is forced opaque; black becomes 0x1E1E1E, as 255 *
         * 0.12 truncates to 30.
         */
        @Override public int text(int argb) { return 0xFF000000 | mix(argb & 0xFFFFFF, 0xFFFFFF, 0.12f); } // whitened HUD glyphs
        /**
         * Locale.ROOT keeps the result independent of the player's locale, for example the Turkish
         * dotted and dotless i.
         */
        @Override public String label(String name) { return name.toUpperCase(Locale.ROOT); }     // uppercase
        @Override public boolean shadow() { return false; }
    }
}
