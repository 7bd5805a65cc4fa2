/*
 * Draws battle move tooltips and small hover boxes in two styles: an icon panel laid out from the
 * tooltip lines, and a fixed-size textured classic panel. The classic panel pulls move stats,
 * description and matchup rows out of the same lines by symbol and keyword matching. Both paths
 * pick a screen position under a tile, above an anchor or next to the mouse, then push a transform
 * that moves there and applies the configured scale. Everything after that is drawn in unscaled
 * local pixels before the transform is popped. Layout and parsed data live in static caches shared
 * by all calls and keyed by the last line list. Colour helpers work on packed ARGB ints, and the
 * classic panel may add a damage breakdown box above or below itself.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5251;

public class CustomTooltipRenderer {

    /**
     * Packed ARGB colours, alpha in the top byte as setColorAlpha shows. Most MOVE_* fills below
     * are blended toward the type colour by applyTypeTint, or have their alpha replaced, before
     * they are drawn.
     */
    private static final int DEFAULT_BACKGROUND = 0xE0101828;
    private static final int DEFAULT_BORDER_START = 0xFF5050FF;
    private static final int DEFAULT_BORDER_END = 0xFF8040C0;
    private static final int MOVE_TITLE_SHADOW = 0xCC10182A;
    private static final int MOVE_TITLE_TEXT = 0xFFF2F6FF;
    private static final int MOVE_ROW_SHADOW = 0xB010182A;
    private static final int MOVE_TYPE_TEXT = 0xFFC5D2E8;
    private static final int MOVE_TYPE_SEPARATOR = 0xFF7F90A8;
    private static final int MOVE_BODY_VEIL = 0x4E10182A;
    private static final int MOVE_BODY_VEIL_STRONG = 0x6410182A;
    private static final int MOVE_TEXT_HIGHLIGHT = 0xFFE4EBF9;
    private static final int MOVE_TEXT_NEUTRAL = 0xFFD2DBEC;
    private static final int MOVE_FRAME_INNER = 0x66D6E0EF;
    private static final int MOVE_FRAME_CORNER = 0xB8F0F5FF;
    private static final int MOVE_HEADER_STRIP = 0x5A24344A;
    private static final int MOVE_TYPE_STRIP = 0x4A233145;
    private static final int MOVE_LOWER_STRIP = 0x48213042;
    private static final int MOVE_HEADER_GLOW = 0x96CFDDF1;
    private static final int MOVE_HEADER_GLOW_SOFT = 0x5DABC2DE;
    private static final int MOVE_STAT_ROW_A = 0x2A1A2A3F;
    private static final int MOVE_STAT_ROW_B = 0x351D2F45;
    private static final int MOVE_STAT_EDGE = 0x94D7E4F8;
    private static final int MOVE_EFFECT_CHIP = 0x3B293D5A;
    private static final int MOVE_EFFECT_EDGE = 0x88DCE8F9;
    private static final int MOVE_DESC_ROW = 0x211A273C;
    private static final int MOVE_DESC_TEXT = 0xFFE8EEFC;
    /**
     * Base depth for the move tooltips' transform. drawRoundedTooltipBox and the text pass each
     * add DEFAULT_TOOLTIP_Z on top of it, and the tile overlay adds 500 more.
     */
    private static final int MOVE_TOOLTIP_BASE_Z = 8000;

    /**
     * Corner size for drawRoundedTooltipBox: background strips and border edges stop this many
     * pixels short of each corner, and the corners are then filled pixel by pixel.
     */
    private static final int CORNER_RADIUS = 3;
    /**
     * Minimum gap between the compact tooltip and each screen edge.
     */
    private static final int TOOLTIP_MARGIN = 4;
    private static final int SEPARATOR_COLOR = 0x60FFFFFF;
    private static final int SEPARATOR_ACCENT = 0x40FFFFFF;
    /**
     * Line kinds that classifyMoveLine stores per line in cachedIconTooltipLineKinds. They select
     * the row fill, the text scale and the vertical advance in renderMoveTooltipWithIcons.
     */
    private static final byte MOVE_LINE_EMPTY = 0;
    private static final byte MOVE_LINE_DEFAULT = 1;
    private static final byte MOVE_LINE_DESCRIPTION = 2;
    private static final byte MOVE_LINE_STAT = 3;
    private static final byte MOVE_LINE_EFFECTIVENESS = 4;
    /**
     * Description lines are drawn at 0.9 scale and advance 9 pixels instead of 10. The height
     * formula in ensureIconTooltipLayoutCache uses the same two values, so they must change
     * together.
     */
    private static final float DESC_SCALE = 0.9f;
    private static final int DESC_LINE_HEIGHT = 9;
    private static final int VANILLA_DESC_WRAP_WIDTH = 110;
    /**
     * Size of the classic panel textures in local pixels. The on-screen size is these values times
     * the configured scale, truncated, e.g. 193 × 1.5 = 289.
     */
    private static final int VANILLA_TOOLTIP_WIDTH = 193;
    private static final int VANILLA_TOOLTIP_HEIGHT = 141;
    private static final int VANILLA_PADDING_X = 4;
    private static final int VANILLA_PADDING_Y = 4;
    private static final float VANILLA_TEXT_SCALE = 1.0f;
    private static final int VANILLA_LINE_HEIGHT = 11;
    private static final int VANILLA_STAT_TEXT_X = 20;
    private static final int VANILLA_DESC_X = 106;
    private static final int VANILLA_DESC_Y = 7;
    private static final int VANILLA_DESC_WRAP_WIDTH_COMPACT = 104;
    private static final int VANILLA_DESC_MAX_LINES = 7;
    private static final float VANILLA_STAT_SCALE = 0.72f;
    private static final float VANILLA_DESC_SCALE = 0.78f;
    /**
     * Baselines of the five classic stat rows. Each one lies inside a contrast box from
     * renderClassicContrastOverlays; the first, at 9, is inside the box from 5 to 17.
     */
    private static final int VANILLA_STAT_ROW_1_Y = 9;
    private static final int VANILLA_STAT_ROW_2_Y = 25;
    private static final int VANILLA_STAT_ROW_3_Y = 41;
    private static final int VANILLA_STAT_ROW_4_Y = 57;
    private static final int VANILLA_STAT_ROW_5_Y = 73;
    private static final int VANILLA_EFFECT_ROW_X = 12;
    /**
     * Baselines of the three matchup rows in the footer. There are only three slots, so
     * renderClassicEffectivenessRows ignores any footer line after the third.
     */
    private static final int VANILLA_EFFECT_ROW_1_Y = 87;
    private static final int VANILLA_EFFECT_ROW_2_Y = 98;
    private static final int VANILLA_EFFECT_ROW_3_Y = 109;
    private static final int VANILLA_EFFECT_ROW_WIDTH = 178;
    private static final float VANILLA_EFFECT_ROW_SCALE = 0.75f;
    private static final int VANILLA_STAT_LABEL_X = 24;
    private static final int VANILLA_TEXT_COLOR = 0xFFFFFFFF;
    private static final int VANILLA_STAB_TEXT_COLOR = 0xFF71FF63;
    /**
     * Placement against a move tile: the panel moves 6 pixels left of the tile and overlaps its
     * bottom by 14. Both values are scaled with the tooltip.
     */
    private static final int VANILLA_TILE_ANCHOR_X_OFFSET = -6;
    private static final int VANILLA_TILE_BOTTOM_OVERLAP = 14;
    /**
     * One extra pixel goes before an effectiveness line that follows a separator. The layout pass
     * counts those lines so the box height grows by the same amount.
     */
    private static final int MOVE_EFFECTIVENESS_TOP_GAP = 1;
    private static final int MOVE_EFFECTIVENESS_TEXT_INSET = 2;
    private static final int MOVE_SEPARATOR_FADE_SEGMENTS = 5;
    private static final int MOVE_PRIORITY_TEXT_X_OFFSET = 2;

    /**
     * Forward depth step for text in renderTooltip and the compact tooltip; the icon panel adds it
     * again on top of its base depth.
     */
    private static final int DEFAULT_TOOLTIP_Z = 400;

    /**
     * Layout cache for renderMoveTooltipWithIcons, written by ensureIconTooltipLayoutCache and
     * indexed by line position. The three arrays are replaced together with equal lengths; they
     * start empty so the first call rebuilds.
     */
    private static List<class_2561> cachedIconTooltipLinesRef = null;
    private static int cachedIconTooltipUnscaledWidth = 0;
    private static int cachedIconTooltipUnscaledHeight = 0;
    private static String[] cachedIconTooltipLineStrings = new String[0];
    private static byte[] cachedIconTooltipLineKinds = new byte[0];
    private static int[] cachedIconTooltipOverrideColors = new int[0];

    /**
     * Leading symbols that mark stat lines. getLeadingMoveSymbol compares against them, and
     * cleanStatText and stripLeadingSymbols remove them. Both PP constants feed the same PP field.
     */
    private static final char MOVE_SYMBOL_POWER = '\u2694';
    private static final char MOVE_SYMBOL_ACCURACY = '\u25CE';
    private static final char MOVE_SYMBOL_STAR = '\u2605';
    private static final char MOVE_SYMBOL_PP = '\u2726';
    private static final char MOVE_SYMBOL_PP_ALT = '\u2666';
    private static final char MOVE_SYMBOL_PRIORITY = '\u26A1';

    /**
     * Parse cache for the classic panel, reused only while the very same list object is passed in
     * again.
     */
    private static List<class_2561> cachedVanillaTooltipLinesRef = null;
    private static VanillaTooltipData cachedVanillaTooltipData = null;

    /**
     * Texture pair for the classic panel. The background layer is tinted by the type colour and
     * the second texture is drawn untinted on top; both are read at 193 × 141.
     */
    private static final class_2960 VANILLA_TOOLTIP_TEXTURE = class_2960.method_60655(
        "cobblemon-battle-extras",
        "textures/gui/move_tooltip.png"
    );

    private static final class_2960 VANILLA_TOOLTIP_BACKGROUND_TEXTURE = class_2960.method_60655(
        "cobblemon-battle-extras",
        "textures/gui/move_tooltip_background.png"
    );

    /**
     * Right edges that the classic stat values are right-aligned to.
     * drawScaledTextRightAlignedWithCustomShadow subtracts the scaled text width from these.
     */
    private static final int VANILLA_STAT_VALUE_RIGHT_X_POWER = 95;
    private static final int VANILLA_STAT_VALUE_RIGHT_X_ACCURACY = 95;
    private static final int VANILLA_STAT_VALUE_RIGHT_X_PRIORITY = 93;
    private static final int VANILLA_STAT_VALUE_RIGHT_X_EFFECT = 95;
    private static final int VANILLA_STAT_VALUE_RIGHT_X_CRIT = 96;
    private static final int VANILLA_VALUE_SHADOW_COLOR = 0xB0202020;

    /**
     * Value scales for the classic stat rows; the crit value is drawn smaller than the others.
     */
    private static final float VANILLA_STAT_VALUE_SCALE = 0.72f;
    private static final float VANILLA_CRIT_VALUE_SCALE = 0.64f;
    private static final float VANILLA_MOVE_NAME_SCALE = 0.92f;
    private static final float VANILLA_PP_SCALE = 0.92f;

    /**
     * Low-alpha black fills that renderClassicContrastOverlays lays behind the stat values and the
     * footer rows.
     */
    private static final int CLASSIC_VALUE_CONTRAST_FILL = 0x30000000;

    private static final int CLASSIC_EFFECT_ROW_CONTRAST_FILL = 0x38000000;

    /**
     * Draws a plain box with one line of text per component and a gradient border derived from
     * borderColor. An empty list returns before any blend state is touched.
     */
    public static void renderTooltip(class_332 context, List<class_2561> lines, int x, int y, int borderColor) {
        if (lines.isEmpty()) return;

        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;

        // Calculate tooltip dimensions
        int maxWidth = 0;
        for (class_2561 line : lines) {
            int width = font.method_27525(line);
            if (width > maxWidth) maxWidth = width;
        }

        // Six pixels of padding per side and ten per line, plus two for the gap after the title
        // when there is more than one line. For example, three lines whose widest is 80 give a 92
        // × 44 box.
        int tooltipWidth = maxWidth + 12;
        int tooltipHeight = lines.size() * 10 + 12;
        if (lines.size() > 1) {
            tooltipHeight += 2;
        }

        // Adjust position to stay on screen
        int screenWidth = mc.method_22683().method_4486();
        int screenHeight = mc.method_22683().method_4502();

        int adjustedX = x + 12;
        int adjustedY = y - 12;

        // Keep tooltip on screen
        if (adjustedX + tooltipWidth > screenWidth) {
            // Flips to the left of the point, leaving a 4-pixel gap, when the box would pass the
            // right edge.
            adjustedX = x - tooltipWidth - 4;
        }
        if (adjustedY + tooltipHeight > screenHeight) {
            adjustedY = screenHeight - tooltipHeight;
        }
        // The top clamp runs last, so a box taller than the screen is pinned to the top rather
        // than the bottom.
        if (adjustedY < 4) {
            adjustedY = 4;
        }

        // Enable blending for transparency
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Draw simple border and background 
        int borderEnd = darkenColor(borderColor, 0.6f);
        drawRoundedTooltipBox(context, adjustedX, adjustedY, tooltipWidth, tooltipHeight,
                             DEFAULT_BACKGROUND, borderColor, borderEnd);

        // Draw the text
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, DEFAULT_TOOLTIP_Z);

        int textY = adjustedY + 6;
        for (int i = 0; i < lines.size(); i++) {
            class_2561 line = lines.get(i);
            context.method_51439(font, line, adjustedX + 6, textY, 0xFFFFFFFF, true);
            textY += 10;

            // Spacing after title
            if (i == 0 && lines.size() > 1) {
                textY += 2;
            }
        }

        context.method_51448().method_22909();
        RenderSystem.disableBlend();
    }

    /**
     * Wraps renderTooltip with the type colour forced fully opaque. A type colour with zero or
     * partial alpha still gives a visible border.
     */
    public static void renderMoveTooltip(class_332 context, List<class_2561> lines, int x, int y, int typeColor) {
        // Move tooltips use the type color for the border
        int borderColor = 0xFF000000 | (typeColor & 0x00FFFFFF); 
        renderTooltip(context, lines, x, y, borderColor);
    }

    /**
     * Draws one line centred in a small box; a null or blank line draws nothing. The box is at
     * least 34 wide and always 14 high, and unlike renderTooltip it is clamped by TOOLTIP_MARGIN
     * on all four sides.
     */
    public static void renderCompactCenteredTooltip(class_332 context, class_2561 line, int x, int y, int borderColor) {
        if (line == null || line.getString().isBlank()) {
            return;
        }

        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        int textWidth = font.method_27525(line);
        int tooltipWidth = Math.max(34, textWidth + 10);
        int tooltipHeight = 14;

        int screenWidth = mc.method_22683().method_4486();
        int screenHeight = mc.method_22683().method_4502();
        int adjustedX = x + 10;
        int adjustedY = y - 12;

        // Right overflow flips the box to the left of the point. The left clamp afterwards pulls
        // it back on screen if the flip goes past the left margin.
        if (adjustedX + tooltipWidth > screenWidth - TOOLTIP_MARGIN) {
            adjustedX = x - tooltipWidth - 4;
        }
        if (adjustedX < TOOLTIP_MARGIN) {
            adjustedX = TOOLTIP_MARGIN;
        }
        // The bottom clamp runs before the top clamp, so the top margin wins when the screen is
        // shorter than the box plus both margins.
        if (adjustedY + tooltipHeight > screenHeight - TOOLTIP_MARGIN) {
            adjustedY = screenHeight - tooltipHeight - TOOLTIP_MARGIN;
        }
        if (adjustedY < TOOLTIP_MARGIN) {
            adjustedY = TOOLTIP_MARGIN;
        }

        int borderEnd = darkenColor(borderColor, 0.6f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The background keeps the default RGB but uses alpha 235 instead of 0xE0 (224).
        drawRoundedTooltipBox(context, adjustedX, adjustedY, tooltipWidth, tooltipHeight,
                setColorAlpha(DEFAULT_BACKGROUND, 235), borderColor, borderEnd);

        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, DEFAULT_TOOLTIP_Z);
        // Centres the text in the box; text 20 wide in the minimum 34-wide box starts 7 pixels in.
        // Integer division drops the half pixel when the difference is odd.
        int textX = adjustedX + (tooltipWidth - textWidth) / 2;
        int textY = adjustedY + 3;
        context.method_51439(font, line, textX, textY, 0xFFFFFFFF, true);
        context.method_51448().method_22909();
        RenderSystem.disableBlend();
    }

    /**
     * Overload that passes -1 as anchorBottomY, which selects mouse-follow placement.
     */
    public static void renderMoveTooltipWithIcons(class_332 context, List<class_2561> lines, int x, int y,
                                                  int typeColor, ElementalType elementType,
                                                  DamageCategory category) {
        renderMoveTooltipWithIcons(context, lines, x, y, typeColor, elementType, category, -1);
    }

    public static void renderMoveTooltipWithIcons(class_332 context, List<class_2561> lines, int x, int y,
                                                  int typeColor, ElementalType elementType,
                                                  DamageCategory category, int anchorBottomY) {
        lines = MoveContactData.withContactLine(lines);
        if (lines.isEmpty()) {
            return;
        }

        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;

        // Must run before any cached field is read. It fixes the per-line arrays that the draw
        // loop indexes by i, so the list must not change between this call and the loop.
        ensureIconTooltipLayoutCache(lines, font);

        float tooltipScale = BattleExtrasConfig.getMoveTooltipScale();

        int unscaledWidth = cachedIconTooltipUnscaledWidth;
        int unscaledHeight = cachedIconTooltipUnscaledHeight;

        // Screen size of the panel, truncated, e.g. a 120 × 77 layout at scale 1.25 becomes 150 ×
        // 96. Placement uses these scaled sizes, while drawing uses the unscaled ones inside the
        // scaled transform.
        int tooltipWidth = (int)(unscaledWidth * tooltipScale);
        int tooltipHeight = (int)(unscaledHeight * tooltipScale);

        int screenWidth = mc.method_22683().method_4486();
        int screenHeight = mc.method_22683().method_4502();

        int anchorX = x;
        int anchorY;

        // With a bottom anchor, the panel's bottom edge sits at anchorBottomY. Only the right,
        // left and top edges are clamped afterwards, so a top clamp can push the panel down over
        // the anchor.
        if (anchorBottomY >= 0) {
            anchorX = x;
            anchorY = anchorBottomY - tooltipHeight;
            if (x + tooltipWidth > screenWidth) {
                anchorX = screenWidth - tooltipWidth - 4;
            }
            if (anchorX < 4) anchorX = 4;
            if (anchorY < 4) anchorY = 4;
        } else {
            int[] pos = getMouseFollowTooltipPosition(x, y, tooltipWidth, tooltipHeight, screenWidth, screenHeight);
            anchorX = pos[0];
            anchorY = pos[1];
        }

        // Every panel colour comes from the type colour. The border fades from the opaque type
        // colour to a copy darkened by 0.6, and each fill is blended toward the type by its own
        // strength while keeping its own alpha.
        int borderColor = 0xFF000000 | (typeColor & 0x00FFFFFF);
        int borderStart = borderColor;
        int borderEnd = darkenColor(borderColor, 0.60f);
        int tooltipBackground = applyTypeTint(DEFAULT_BACKGROUND, typeColor, 0.24f);
        int bodyVeil = applyTypeTint(MOVE_BODY_VEIL, typeColor, 0.10f);
        int bodyVeilStrong = applyTypeTint(MOVE_BODY_VEIL_STRONG, typeColor, 0.14f);
        int headerStrip = applyTypeTint(MOVE_HEADER_STRIP, typeColor, 0.34f);
        int typeStrip = applyTypeTint(MOVE_TYPE_STRIP, typeColor, 0.30f);
        int lowerStrip = applyTypeTint(MOVE_LOWER_STRIP, typeColor, 0.28f);
        int statRowA = applyTypeTint(MOVE_STAT_ROW_A, typeColor, 0.18f);
        int statRowB = applyTypeTint(MOVE_STAT_ROW_B, typeColor, 0.22f);
        int effectChip = applyTypeTint(MOVE_EFFECT_CHIP, typeColor, 0.20f);
        int descRow = applyTypeTint(MOVE_DESC_ROW, typeColor, 0.14f);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        context.method_51448().method_22903();
        context.method_51448().method_46416(anchorX, anchorY, MOVE_TOOLTIP_BASE_Z);
        context.method_51448().method_22905(tooltipScale, tooltipScale, 1.0f);

        // The box is drawn at the local origin, because the transform already sits at the anchor.
        drawRoundedTooltipBox(context, 0, 0, unscaledWidth, unscaledHeight,
                tooltipBackground, borderColor, borderEnd);

        // This translation stays until the final pop. All later decorations and text therefore sit
        // DEFAULT_TOOLTIP_Z further forward, the same offset drawRoundedTooltipBox used for the
        // box.
        context.method_51448().method_46416(0, 0, DEFAULT_TOOLTIP_Z);

        // Faint washes of the border colours along the top and bottom; the bounds checks skip them
        // on very short panels. At height 77 the top wash covers rows 1 to 18 and the bottom wash
        // rows 60 to 76.
        int topWashEnd = Math.min(unscaledHeight - 2, 18);
        if (topWashEnd > 1) {
            context.method_25294(1, 1, unscaledWidth - 1, topWashEnd, setColorAlpha(borderColor, 34));
        }

        int bottomWashStart = Math.max(1, unscaledHeight - 17);
        if (bottomWashStart < unscaledHeight - 1) {
            context.method_25294(1, bottomWashStart, unscaledWidth - 1, unscaledHeight - 1,
                    setColorAlpha(borderEnd, 24));
        }

        // A header band from row 3 to 15 and a type-row band from 15 to 25. A lower band covers
        // the last 38 rows but never starts above row 25.
        context.method_25294(3, 3, unscaledWidth - 3, 15, headerStrip);
        context.method_25294(3, 15, unscaledWidth - 3, 25, typeStrip);
        context.method_25294(3, Math.max(25, unscaledHeight - 38), unscaledWidth - 3, unscaledHeight - 5, lowerStrip);

        // Two glow lines just under the top edge and a fainter one at row 24, each fading out at
        // both ends.
        drawHorizontalLineWithFade(context, 5, unscaledWidth - 5, 4, MOVE_HEADER_GLOW, true, true);
        drawHorizontalLineWithFade(context, 5, unscaledWidth - 5, 5, MOVE_HEADER_GLOW_SOFT, true, true);
        drawHorizontalLineWithFade(context, 6, unscaledWidth - 6, 24, setColorAlpha(MOVE_HEADER_GLOW_SOFT, 120), true, true);

        // An inner frame one pixel inside the border. The bottom and right edges use alpha 120 in
        // place of the constant's own alpha.
        context.method_25294(2, 2, unscaledWidth - 2, 3, MOVE_FRAME_INNER);
        context.method_25294(2, unscaledHeight - 3, unscaledWidth - 2, unscaledHeight - 2, setColorAlpha(MOVE_FRAME_INNER, 120));
        context.method_25294(2, 2, 3, unscaledHeight - 2, MOVE_FRAME_INNER);
        context.method_25294(unscaledWidth - 3, 2, unscaledWidth - 2, unscaledHeight - 2, setColorAlpha(MOVE_FRAME_INNER, 120));

        // Five-pixel brackets at each inner corner; the bottom pair use alpha 170.
        int cornerLen = 5;
        context.method_25294(2, 2, 2 + cornerLen, 3, MOVE_FRAME_CORNER);
        context.method_25294(2, 2, 3, 2 + cornerLen, MOVE_FRAME_CORNER);
        context.method_25294(unscaledWidth - 2 - cornerLen, 2, unscaledWidth - 2, 3, MOVE_FRAME_CORNER);
        context.method_25294(unscaledWidth - 3, 2, unscaledWidth - 2, 2 + cornerLen, MOVE_FRAME_CORNER);
        context.method_25294(2, unscaledHeight - 3, 2 + cornerLen, unscaledHeight - 2, setColorAlpha(MOVE_FRAME_CORNER, 170));
        context.method_25294(2, unscaledHeight - 2 - cornerLen, 3, unscaledHeight - 2, setColorAlpha(MOVE_FRAME_CORNER, 170));
        context.method_25294(unscaledWidth - 2 - cornerLen, unscaledHeight - 3, unscaledWidth - 2, unscaledHeight - 2, setColorAlpha(MOVE_FRAME_CORNER, 170));
        context.method_25294(unscaledWidth - 3, unscaledHeight - 2 - cornerLen, unscaledWidth - 2, unscaledHeight - 2, setColorAlpha(MOVE_FRAME_CORNER, 170));

        // A body veil from row 26 down, with a stronger veil over the last 42 rows. Both are
        // skipped when the panel is too short to have a body.
        int bodyTop = 26;
        int bodyBottom = unscaledHeight - 5;
        if (bodyBottom > bodyTop) {
            context.method_25294(3, bodyTop, unscaledWidth - 3, bodyBottom, bodyVeil);
            int statsVeilTop = Math.max(bodyTop, bodyBottom - 42);
            context.method_25294(4, statsVeilTop, unscaledWidth - 4, bodyBottom, bodyVeilStrong);
        }

        // Draw cursor for the loop below. Content spans from x 6 to width − 6, which row fills
        // widen by two pixels on each side.
        int textY = 6;
        int textX = 6;
        int contentWidth = unscaledWidth - 12;

        // statRowIndex counts stat lines only, so the stripes alternate across stat rows even when
        // other lines sit between them.
        int statRowIndex = 0;
        boolean previousWasSeparator = false;

        // The type and category labels and the widths for the icon row are measured once here, not
        // per line. They stay null when either value is missing, and the icon row is then not
        // drawn.
        String typeText = null;
        String categoryText = null;
        int textWidth = 0;
        int separatorWidth = 0;

        if (elementType != null && category != null) {
            typeText = elementType.getDisplayName().getString();
            categoryText = category.getDisplayName().getString();
            textWidth = font.method_1727(typeText);
            separatorWidth = font.method_1727(" | ");
        }

        for (int i = 0; i < lines.size(); i++) {
            class_2561 line = lines.get(i);
            String lineText = cachedIconTooltipLineStrings[i];
            byte lineKind = cachedIconTooltipLineKinds[i];
            int forcedColor = cachedIconTooltipOverrideColors[i];

            // Empty lines become a separator and advance 12 pixels instead of 10. The layout pass
            // adds 2 per empty line to make room for this.
            if (lineText.isEmpty()) {
                drawFancySeparator(context, textX, textY + 3, contentWidth, borderStart);
                textY += 12;
                previousWasSeparator = true;
            } else {
                // Adds the gap that ensureIconTooltipLayoutCache counts as effectivenessGapCount.
                // The two rules must match, or the content and the box height drift apart.
                if (lineKind == MOVE_LINE_EFFECTIVENESS && previousWasSeparator) {
                    textY += MOVE_EFFECTIVENESS_TOP_GAP;
                }
                previousWasSeparator = false;

                // Icon row, left to right: a 9-pixel type icon, the type name, a " | " divider, a
                // 12-pixel category icon and the category name, with a 2-pixel gap after each
                // icon. Each string is drawn twice, first one pixel to the right in the row shadow
                // colour, then in its own colour.
                if (i == 1 && elementType != null && category != null) {
                    renderTypeIcon(context, textX, textY, elementType);

                    int typeIconWidth = 9;
                    int typeTextX = textX + typeIconWidth + 2;
                    context.method_51433(font, typeText, typeTextX + 1, textY, MOVE_ROW_SHADOW, true);
                    context.method_51433(font, typeText, typeTextX, textY, MOVE_TYPE_TEXT, true);

                    String separator = " | ";
                    int separatorX = typeTextX + textWidth;
                    context.method_51433(font, separator, separatorX + 1, textY, MOVE_ROW_SHADOW, true);
                    context.method_51433(font, separator, separatorX, textY, MOVE_TYPE_SEPARATOR, true);

                    int categoryIconX = typeTextX + textWidth + separatorWidth;
                    renderCategoryIcon(context, categoryIconX, textY, category);

                    int categoryIconWidth = 12;
                    int categoryTextX = categoryIconX + categoryIconWidth + 2;
                    context.method_51433(font, categoryText, categoryTextX + 1, textY, MOVE_ROW_SHADOW, true);
                    context.method_51433(font, categoryText, categoryTextX, textY, MOVE_TYPE_TEXT, true);
                } else {
                    // Effectiveness lines are inset by 2 pixels and priority lines by another 2.
                    // The layout pass widens priority lines by the same offset.
                    int lineTextX = lineKind == MOVE_LINE_EFFECTIVENESS ? textX + MOVE_EFFECTIVENESS_TEXT_INSET : textX;

                    if (isPriorityStatLine(lineText)) {
                        lineTextX += MOVE_PRIORITY_TEXT_X_OFFSET;
                    }

                    // Row fills span the content plus two pixels on each side. Stat rows alternate
                    // between two tints by the parity of statRowIndex and get a one-pixel edge;
                    // effectiveness rows get a two-pixel edge; description rows get a plain fill.
                    if (lineKind == MOVE_LINE_STAT) {
                        int rowTop = textY - 1;
                        int rowBottom = textY + 9;
                        int rowColor = (statRowIndex & 1) == 0 ? statRowA : statRowB;
                        context.method_25294(textX - 2, rowTop, textX + contentWidth + 2, rowBottom, rowColor);
                        context.method_25294(textX - 2, rowTop, textX - 1, rowBottom, setColorAlpha(MOVE_STAT_EDGE, 126));
                        statRowIndex++;
                    } else if (lineKind == MOVE_LINE_EFFECTIVENESS) {
                        int rowTop = textY - 1;
                        int rowBottom = textY + 10;
                        context.method_25294(textX - 2, rowTop, textX + contentWidth + 2, rowBottom, effectChip);
                        context.method_25294(textX - 2, rowTop, textX, rowBottom, setColorAlpha(MOVE_EFFECT_EDGE, 128));
                    } else if (lineKind == MOVE_LINE_DESCRIPTION) {
                        context.method_25294(textX - 1, textY - 1, textX + contentWidth + 1, textY + 8, descRow);
                    }

                    // Text routing: the title has its own shadow and colour. A line whose override
                    // colour is not the 0xFFFFFFFF sentinel is drawn from its cached string in
                    // that colour, and description lines are drawn scaled. All remaining lines are
                    // drawn from the component further down.
                    if (i == 0) {
                        context.method_51433(font, lineText, lineTextX + 1, textY, MOVE_TITLE_SHADOW, false);
                        context.method_51433(font, lineText, lineTextX, textY, MOVE_TITLE_TEXT, true);
                    } else if (forcedColor != 0xFFFFFFFF) {
                        context.method_51433(font, lineText, lineTextX + 1, textY, MOVE_ROW_SHADOW, true);
                        context.method_51433(font, lineText, lineTextX, textY, forcedColor, true);
                    } else if (lineKind == MOVE_LINE_DESCRIPTION) {
                        // Description lines are drawn slightly smaller
                        context.method_51448().method_22903();
                        // Description text is scaled around its own origin, so scaling does not
                        // shift its position. The shadow copy at (1, 1) inside the scaled space
                        // lands 0.9 local pixels away.
                        context.method_51448().method_46416(lineTextX, textY, 0);
                        context.method_51448().method_22905(DESC_SCALE, DESC_SCALE, 1.0f);
                        context.method_51433(font, lineText, 1, 1, MOVE_ROW_SHADOW, true);
                        context.method_51433(font, lineText, 0, 0, MOVE_DESC_TEXT, true);
                        context.method_51448().method_22909();
                    }

                    // Draws the component itself rather than the cached string, so any per-part
                    // styling it carries is kept; white is the base colour.
                    if (i != 0 && forcedColor == 0xFFFFFFFF && lineKind != MOVE_LINE_DESCRIPTION) {
                        context.method_51439(font, line, lineTextX, textY, 0xFFFFFFFF, true);
                    }
                }
                // Description lines advance DESC_LINE_HEIGHT and all other lines advance 10,
                // mirroring the height formula in the layout pass.
                textY += lineKind == MOVE_LINE_DESCRIPTION ? DESC_LINE_HEIGHT : 10;

                // Under the title comes a faint line across the content width, and the cursor
                // moves 4 more pixels.
                if (i == 0 && lines.size() > 1) {
                    drawSubtleSeparator(context, textX, textY, contentWidth, borderStart);
                    textY += 4;
                }
            }
        }

        context.method_51448().method_22909();
        RenderSystem.disableBlend();
    }

    /**
     * Only stat lines that isCritStatLine accepts get an override colour. Every other line returns
     * 0xFFFFFFFF, which the renderer reads as "no override", not as white text.
     */
    private static int getMoveLineOverrideColor(class_2561 line, String lineText, byte lineKind, String lower) {
        if (lineKind == MOVE_LINE_STAT && isCritStatLine(line, lineText, lower)) {
            return MOVE_TEXT_NEUTRAL;
        }
        return 0xFFFFFFFF;
    }

    /**
     * The tests run in order: empty first, then stat, then effectiveness, so a line such as
     * "Effect: 30%" counts as a stat line. Anything else is default at index 0 or 1 and a
     * description from index 2 on.
     */
    private static byte classifyMoveLine(String lineText, String lower, int index) {
        if (lineText == null || lineText.isEmpty()) return MOVE_LINE_EMPTY;
        if (isMoveStatLine(lineText, lower)) return MOVE_LINE_STAT;
        if (isMoveEffectivenessLine(lower)) return MOVE_LINE_EFFECTIVENESS;
        return (byte) (index >= 2 ? MOVE_LINE_DESCRIPTION : MOVE_LINE_DEFAULT);
    }

    /**
     * A stat line either starts with a stat symbol (after whitespace and bullets) or contains one
     * of the listed keywords. lower must already be the lower-cased text.
     */
    private static boolean isMoveStatLine(String lineText, String lower) {
        if (isMoveStatSymbol(getLeadingMoveSymbol(lineText))) return true;
        return lower.contains("power:")
            || lower.contains("accuracy:")
            || lower.contains("priority:")
            || lower.contains("crit chance")
            || lower.contains("pp:")
            || lower.contains("effect:");
    }

    /**
     * The same symbol-or-keyword test as isMoveStatLine, limited to priority. It lower-cases the
     * text itself, because callers pass the raw string.
     */
    private static boolean isPriorityStatLine(String lineText) {
        if (lineText == null || lineText.isEmpty()) return false;
        if (getLeadingMoveSymbol(lineText) == MOVE_SYMBOL_PRIORITY) return true;
        return lineText.toLowerCase(Locale.ROOT).contains("priority:");
    }

    /**
     * Matches a multiplier token or any listed phrase in the lower-cased line. All the tests are
     * OR-ed, so their order does not change the result.
     */
    private static boolean isMoveEffectivenessLine(String lower) {
        return containsEffectivenessMultiplier(lower)
            || lower.startsWith("effective")
            || lower.startsWith("not very effective")
            || lower.startsWith("super effective")
            || lower.startsWith("extremely effective")
            || lower.startsWith("has no effect")
            || lower.startsWith("no effect")
            || lower.startsWith("immune")
            || lower.contains("not very effective")
            || lower.contains("super effective")
            || lower.contains("extremely effective")
            || lower.contains("has no effect")
            || lower.contains("no effect")
            || lower.contains("immune");
    }

    /**
     * Accepts both the multiplication sign and a plain x before each factor. A token such as
     * "x0.5" also matches the shorter "x0" test.
     */
    private static boolean containsEffectivenessMultiplier(String lower) {
        return lower.contains("×0.25") || lower.contains("x0.25")
            || lower.contains("×0.5") || lower.contains("x0.5")
            || lower.contains("×0") || lower.contains("x0")
            || lower.contains("×1") || lower.contains("x1")
            || lower.contains("×2") || lower.contains("x2")
            || lower.contains("×4") || lower.contains("x4");
    }

    private static boolean isMoveStatSymbol(char symbol) {
        return symbol == MOVE_SYMBOL_POWER
            || symbol == MOVE_SYMBOL_ACCURACY
            || symbol == MOVE_SYMBOL_PRIORITY
            || symbol == MOVE_SYMBOL_STAR
            || symbol == MOVE_SYMBOL_PP
            || symbol == MOVE_SYMBOL_PP_ALT;
    }

    /**
     * Returns the first character that is neither whitespace nor the bullet, or char 0 for null,
     * empty or all-blank text. Char 0 matches none of the symbol constants.
     */
    private static char getLeadingMoveSymbol(String text) {
        if (text == null || text.isEmpty()) return 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isWhitespace(ch) && ch != '\u2022') {
                return ch;
            }
        }
        return 0;
    }

    /**
     * A star-led line counts as crit unless its root style has the field_1076 colour;
     * isEffectStatLine reads that colour as an effect line instead. Without a leading star, the
     * "crit chance" keyword decides.
     */
    private static boolean isCritStatLine(class_2561 line, String lineText, String lower) {
        if (getLeadingMoveSymbol(lineText) == MOVE_SYMBOL_STAR) {
            return !hasExactColor(line, class_124.field_1076);
        }
        return lower.contains("crit chance");
    }

    /**
     * Counterpart of isCritStatLine for the classic parser: the field_1076 colour or the "effect:"
     * keyword marks the effect row.
     */
    private static boolean isEffectStatLine(class_2561 line, String lower) {
        return hasExactColor(line, class_124.field_1076) || lower.contains("effect:");
    }

    /**
     * Compares only the root style's colour, not colours on child components, with the
     * formatting's integer colour. A formatting with no colour, a null line or an uncoloured style
     * all give false.
     */
    private static boolean hasExactColor(class_2561 line, class_124 formatting) {
        Integer expected = formatting.method_532();
        if (expected == null || line == null) return false;

        class_5251 color = line.method_10866().method_10973();
        return color != null && color.method_27716() == expected;
    }

    /**
     * Rebuilds the per-line text, kind and override-colour arrays and the unscaled panel size only
     * when needed. The fast path needs the same list object and matching array lengths. A
     * different list whose plain strings all equal the cached ones just takes over the reference
     * and keeps the old arrays, because styling is not compared.
     */
    private static void ensureIconTooltipLayoutCache(List<class_2561> lines, class_327 font) {
        if (cachedIconTooltipLinesRef == lines
                && cachedIconTooltipLineStrings.length == lines.size()
                && cachedIconTooltipLineKinds.length == lines.size()
                && cachedIconTooltipOverrideColors.length == lines.size()) {
            return;
        }

        if (isIconTooltipContentUnchanged(lines)) {
            cachedIconTooltipLinesRef = lines;
            return;
        }

        int unscaledWidth;
        int unscaledHeight;
        int maxWidth = 0;
        int separatorCount = 0;
        int effectivenessGapCount = 0;
        int descLineCount = 0;

        String[] lineStrings = new String[lines.size()];
        byte[] lineKinds = new byte[lines.size()];
        int[] overrideColors = new int[lines.size()];

        for (int i = 0; i < lines.size(); i++) {
            class_2561 line = lines.get(i);
            String lineText = line.getString();
            String lower = lineText.toLowerCase(Locale.ROOT);

            lineStrings[i] = lineText;
            byte lineKind = classifyMoveLine(lineText, lower, i);
            lineKinds[i] = lineKind;
            overrideColors[i] = getMoveLineOverrideColor(line, lineText, lineKind, lower);

            int width;
            // Description widths use the scaled size, truncated, e.g. 130 × 0.9 gives 117.
            if (lineKind == MOVE_LINE_DESCRIPTION) {
                width = (int) (font.method_27525(line) * DESC_SCALE);
                descLineCount++;
            } else {
                width = font.method_27525(line);
                if (isPriorityStatLine(lineText)) {
                    width += MOVE_PRIORITY_TEXT_X_OFFSET;
                }

                // Room for the type and category icons on the type row
                if (i == 1) {
                    width += 22;
                }
            }

            if (width > maxWidth) {
                maxWidth = width;
            }

            if (lineText.isEmpty()) {
                separatorCount++;
            }

            // Counts effectiveness lines that directly follow an empty line, matching the
            // one-pixel gap the renderer adds.
            if (i > 0 && lineKind == MOVE_LINE_EFFECTIVENESS && lineKinds[i - 1] == MOVE_LINE_EMPTY) {
                effectivenessGapCount++;
            }
        }

        // Height is 10 per normal line and DESC_LINE_HEIGHT per description line, plus 14 of
        // padding, 2 for the title gap, 2 per separator and 1 per effectiveness gap. Six lines
        // with two descriptions, one separator and one gap give 40 + 18 + 14 + 2 + 2 + 1 = 77.
        // Width is the widest line plus 16.
        int nonDescLineCount = lines.size() - descLineCount;
        unscaledWidth = maxWidth + 16;
        unscaledHeight = nonDescLineCount * 10 + descLineCount * DESC_LINE_HEIGHT + 14;
        if (lines.size() > 1) {
            unscaledHeight += 2;
        }
        unscaledHeight += separatorCount * 2;
        unscaledHeight += effectivenessGapCount * MOVE_EFFECTIVENESS_TOP_GAP;

        // The reference and all three arrays are replaced together, so the length checks at the
        // top hold on the next call.
        cachedIconTooltipLinesRef = lines;
        cachedIconTooltipUnscaledWidth = unscaledWidth;
        cachedIconTooltipUnscaledHeight = unscaledHeight;
        cachedIconTooltipLineStrings = lineStrings;
        cachedIconTooltipLineKinds = lineKinds;
        cachedIconTooltipOverrideColors = overrideColors;
    }

    /**
     * True only when the lengths match and each line's plain string equals the cached one. Kinds
     * and override colours are not recomputed on this path.
     */
    private static boolean isIconTooltipContentUnchanged(List<class_2561> lines) {
        if (cachedIconTooltipLineStrings.length != lines.size()
                || cachedIconTooltipLineKinds.length != lines.size()
                || cachedIconTooltipOverrideColors.length != lines.size()) {
            return false;
        }

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).getString();
            if (!line.equals(cachedIconTooltipLineStrings[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Draws a fancy separator with decorative elements 
     */
    private static void drawFancySeparator(class_332 context, int x, int y, int width, int typeColor) {
        // Draws two halves with a 10-pixel gap at the centre, each fading toward its outer end,
        // and a one-pixel dot in the gap. Both colours are the type colour mixed toward opaque
        // white, by 0.34 for the line and 0.46 for the dot.
        int centerX = x + width / 2;

        // Main line - tinted toward the type color so the panel feels cohesive.
        int lineColor = mixColors(typeColor, 0xFFFFFFFF, 0.34f);
        // Each half stops 4 pixels from its end of the span. A half with no length is skipped, so
        // very narrow widths draw only the dot.
        int leftStart = x + 4;
        int leftEnd = centerX - 5;
        int rightStart = centerX + 5;
        int rightEnd = x + width - 4;

        if (leftEnd > leftStart) {
            drawHorizontalLineWithFade(context, leftStart, leftEnd, y + 1, lineColor, true, false);
        }
        if (rightEnd > rightStart) {
            drawHorizontalLineWithFade(context, rightStart, rightEnd, y + 1, lineColor, false, true);
        }

        // Center accent
        int dotColor = mixColors(typeColor, 0xFFFFFFFF, 0.46f);
        context.method_25294(centerX, y + 1, centerX + 1, y + 2, dotColor);
    }

    /**
     * Draws a subtle section separator under the title.
     */
    private static void drawSubtleSeparator(class_332 context, int x, int y, int width, int typeColor) {
        // Mixing toward 0x00FFFFFF lowers alpha as well: an opaque type colour ends up with alpha
        // (int)(255 × 0.8) = 204 and its RGB moved 20% toward white.
        int lineColor = mixColors(typeColor, 0x00FFFFFF, 0.20f);
        drawHorizontalLineWithFade(context, x, x + width, y, lineColor, true, true);
    }

    /**
     * Draws a one-pixel-high line with optional alpha fades at either end. The fade width is a
     * third of the length, kept within 2 to 10, so 30 pixels give 10, 12 give 4 and 4 give 2. A
     * zero-length or fully transparent line draws nothing.
     */
    private static void drawHorizontalLineWithFade(class_332 context, int startX, int endX, int y, int color,
                                                  boolean fadeLeft, boolean fadeRight) {
        int length = endX - startX;
        if (length <= 0) {
            return;
        }

        int alpha = (color >>> 24) & 0xFF;
        if (alpha <= 0) {
            return;
        }

        int opaqueColor = setColorAlpha(color, alpha);
        int transparentColor = setColorAlpha(color, 0);
        int fadeWidth = Math.min(10, Math.max(2, length / 3));

        int solidStart = startX;
        int solidEnd = endX;

        if (fadeLeft) {
            // The right fade starts no earlier than where the left fade ended, so on short lines
            // the fades meet instead of overlapping.
            int fadeEnd = Math.min(endX, startX + fadeWidth);
            drawHorizontalAlphaGradient(context, startX, fadeEnd, y, transparentColor, opaqueColor);
            solidStart = fadeEnd;
        }

        if (fadeRight) {
            int fadeStart = Math.max(solidStart, endX - fadeWidth);
            drawHorizontalAlphaGradient(context, fadeStart, endX, y, opaqueColor, transparentColor);
            solidEnd = fadeStart;
        }

        if (solidEnd > solidStart) {
            context.method_25294(solidStart, y, solidEnd, y + 1, opaqueColor);
        }
    }

    /**
     * Approximates a gradient with up to five flat segments, each coloured at its midpoint. A
     * 10-pixel span gives five 2-pixel pieces at t = 0.1, 0.3, 0.5, 0.7 and 0.9; spans under five
     * pixels get one segment per pixel.
     */
    private static void drawHorizontalAlphaGradient(class_332 context, int startX, int endX, int y, int startColor, int endColor) {
        int width = endX - startX;
        if (width <= 0) {
            return;
        }

        int segments = Math.min(MOVE_SEPARATOR_FADE_SEGMENTS, width);
        for (int i = 0; i < segments; i++) {
            int segStart = startX + (width * i) / segments;
            int segEnd = startX + (width * (i + 1)) / segments;
            if (segEnd <= segStart) {
                continue;
            }

            float t = (i + 0.5f) / segments;
            int segColor = mixColors(startColor, endColor, t);
            context.method_25294(segStart, y, segEnd, y + 1, segColor);
        }
    }

    /**
     * Replaces the alpha byte and keeps RGB, using only the low 8 bits of alpha;
     * setColorAlpha(0xFF5050FF, 34) gives 0x225050FF.
     */
    private static int setColorAlpha(int color, int alpha) {
        return ((alpha & 0xFF) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Renders the type icon (18x18 source drawn at 9x9)
     */
    private static void renderTypeIcon(class_332 context, int x, int y, ElementalType type) {
        // Type icons sit side by side in one row of 18-pixel cells, 18 cells wide. The type's
        // multiplier picks the column (3 gives u = 54), and the cell is drawn at 9 × 9.
        class_2960 typeTexture = class_2960.method_60655(
            "cobblemon",
            "textures/gui/types_small.png"
        );

        int ICON_SIZE = 18;
        int TOTAL_TYPES = 18;
        int RENDER_SIZE = 9;
        int u = type.getTextureXMultiplier() * ICON_SIZE;
        int v = 0;

        context.method_25293(typeTexture, x, y, RENDER_SIZE, RENDER_SIZE,
            u, v,
            ICON_SIZE, ICON_SIZE,
            ICON_SIZE * TOTAL_TYPES,
            ICON_SIZE
        );
    }

    /**
     * Renders the category icon (24x16 source drawn at half size, 12x8)
     */
    private static void renderCategoryIcon(class_332 context, int x, int y, DamageCategory category) {
        // Category icons are stacked vertically in 24 × 16 cells, three high, so the multiplier
        // picks v (1 gives v = 16). The cell is drawn at 12 × 8.
        class_2960 categoryTexture = class_2960.method_60655(
            "cobblemon",
            "textures/gui/categories.png"
        );

        int WIDTH = 24;
        int HEIGHT = 16;
        int TOTAL_CATEGORIES = 3;
        int RENDER_WIDTH = 12;
        int RENDER_HEIGHT = 8;
        int u = 0;
        int v = category.getTextureXMultiplier() * HEIGHT;

        context.method_25293(categoryTexture, x, y, RENDER_WIDTH, RENDER_HEIGHT,
            u, v,
            WIDTH, HEIGHT,
            WIDTH,
            HEIGHT * TOTAL_CATEGORIES
        );
    }

    /**
     * Draws a rounded tooltip box with a gradient border
     */
    private static void drawRoundedTooltipBox(class_332 context, int x, int y, int width, int height,
                                             int backgroundColor, int borderColorStart, int borderColorEnd) {
        // Everything here is pushed 400 forward and popped at the end, leaving the caller's
        // transform unchanged. The background is a centre plus four edge strips that stop r pixels
        // from each end, with small corner squares filled separately; the outermost corner pixels
        // stay unpainted.
        final int z = 400;
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, z);

        int r = CORNER_RADIUS;

        // Draw main background (avoiding corners)
        // Center
        context.method_25294(x + r, y + r, x + width - r, y + height - r, backgroundColor);
        // Top
        context.method_25294(x + r, y + 1, x + width - r, y + r, backgroundColor);
        // Bottom
        context.method_25294(x + r, y + height - r, x + width - r, y + height - 1, backgroundColor);
        // Left
        context.method_25294(x + 1, y + r, x + r, y + height - r, backgroundColor);
        // Right
        context.method_25294(x + width - r, y + r, x + width - 1, y + height - r, backgroundColor);

        // Fill corners with background (quarter circles approximated)
        context.method_25294(x + 2, y + 2, x + r, y + r, backgroundColor);
        context.method_25294(x + width - r, y + 2, x + width - 2, y + r, backgroundColor);
        context.method_25294(x + 2, y + height - r, x + r, y + height - 2, backgroundColor);
        context.method_25294(x + width - r, y + height - r, x + width - 2, y + height - 2, backgroundColor);

        // Draw border edges with gradient
        context.method_25296(x + r, y, x + width - r, y + 1, borderColorStart, borderColorEnd);
        context.method_25296(x + r, y + height - 1, x + width - r, y + height, borderColorEnd, borderColorStart);
        context.method_25296(x, y + r, x + 1, y + height - r, borderColorStart, borderColorEnd);
        context.method_25296(x + width - 1, y + r, x + width, y + height - r, borderColorEnd, borderColorStart);

        // Draw corner pixels for rounded appearance
        // Top-left corner
        context.method_25294(x + 1, y + 2, x + 2, y + r, borderColorStart);
        context.method_25294(x + 2, y + 1, x + r, y + 2, borderColorStart);

        // Top-right corner
        int topRightColor = mixColors(borderColorStart, borderColorEnd, 0.5f);
        context.method_25294(x + width - 2, y + 2, x + width - 1, y + r, topRightColor);
        context.method_25294(x + width - r, y + 1, x + width - 2, y + 2, topRightColor);

        // Bottom-left corner
        int bottomLeftColor = mixColors(borderColorStart, borderColorEnd, 0.5f);
        context.method_25294(x + 1, y + height - r, x + 2, y + height - 2, bottomLeftColor);
        context.method_25294(x + 2, y + height - 2, x + r, y + height - 1, bottomLeftColor);

        // Bottom-right corner
        context.method_25294(x + width - 2, y + height - r, x + width - 1, y + height - 2, borderColorEnd);
        context.method_25294(x + width - r, y + height - 2, x + width - 2, y + height - 1, borderColorEnd);

        context.method_51448().method_22909();
    }

    /**
     * Darkens a color by a factor
     */
    private static int darkenColor(int color, float factor) {
        // Scales each RGB channel by the factor and truncates, keeping alpha; at 0.6 a channel of
        // 0x50 (80) becomes 48 (0x30).
        int a = (color >> 24) & 0xFF;
        int r = (int)(((color >> 16) & 0xFF) * factor);
        int g = (int)(((color >> 8) & 0xFF) * factor);
        int b = (int)((color & 0xFF) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Blends the RGB of baseColor toward the type colour by strength, keeping baseColor's alpha
     * and ignoring the type's alpha. 0x4E10182A toward opaque red at 0.10 gives 0x4E271525.
     */
    private static int applyTypeTint(int baseColor, int typeColor, float strength) {
        int alpha = (baseColor >> 24) & 0xFF;
        int opaqueBase = 0xFF000000 | (baseColor & 0x00FFFFFF);
        int opaqueType = 0xFF000000 | (typeColor & 0x00FFFFFF);
        int tinted = mixColors(opaqueBase, opaqueType, strength);
        return (alpha << 24) | (tinted & 0x00FFFFFF);
    }

    /**
     * Mixes two colors
     */
    private static int mixColors(int color1, int color2, float ratio) {
        // Blends all four channels linearly, where ratio 0 gives color1 and 1 gives color2,
        // truncating each result; black and white at 0.5 give 0xFF7F7F7F.
        int a1 = (color1 >> 24) & 0xFF;
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;

        int a2 = (color2 >> 24) & 0xFF;
        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;

        int a = (int)(a1 * (1 - ratio) + a2 * ratio);
        int r = (int)(r1 * (1 - ratio) + r2 * ratio);
        int g = (int)(g1 * (1 - ratio) + g2 * ratio);
        int b = (int)(b1 * (1 - ratio) + b2 * ratio);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Overload with no bottom anchor and no tile, so placement follows the mouse.
     */
    public static void renderVanillaStyleMoveTooltip(class_332 context, List<class_2561> lines, int x, int y,
                                                     int typeColor, ElementalType elementType,
                                                     DamageCategory category) {
        renderVanillaStyleMoveTooltip(context, lines, x, y, typeColor, elementType, category, -1, null);
    }

    /**
     * Overload with a bottom anchor but no tile bounds.
     */
    public static void renderVanillaStyleMoveTooltip(class_332 context, List<class_2561> lines, int x, int y,
                                                     int typeColor, ElementalType elementType,
                                                     DamageCategory category, int anchorBottomY) {
        renderVanillaStyleMoveTooltip(context, lines, x, y, typeColor, elementType, category, anchorBottomY, null);
    }

    /**
     * Draws the fixed-size classic panel. Placement prefers tile bounds (at least four ints, read
     * as x at 0, y at 1 and height at 3), then a bottom anchor, then the mouse. The configured
     * offsets are added afterwards and the result is clamped again. The textures, stat rows,
     * description, matchup rows, optional breakdown box and tile overlay are then drawn in that
     * order inside one scaled transform.
     */
    public static void renderVanillaStyleMoveTooltip(class_332 context, List<class_2561> lines, int x, int y,
                                                     int typeColor, ElementalType elementType,
                                                     DamageCategory category, int anchorBottomY,
                                                     int[] tileBounds) {
        if (lines.isEmpty()) {
            return;
        }

        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;

        float tooltipScale = BattleExtrasConfig.getMoveTooltipScale();

        // Screen size of the panel; scale 0.8 gives (int)154.4 = 154 by (int)112.8 = 112.
        int tooltipWidth = (int)(VANILLA_TOOLTIP_WIDTH * tooltipScale);
        int tooltipHeight = (int)(VANILLA_TOOLTIP_HEIGHT * tooltipScale);

        int screenWidth = mc.method_22683().method_4486();
        int screenHeight = mc.method_22683().method_4502();

        int anchorX;
        int anchorY;

        if (tileBounds != null && tileBounds.length >= 4) {
            int[] pos = getVanillaTooltipTileAnchorPosition(tileBounds, tooltipWidth, tooltipHeight,
                screenWidth, screenHeight);
            anchorX = pos[0];
            anchorY = pos[1];
        } else if (anchorBottomY >= 0) {
            anchorX = x;
            anchorY = anchorBottomY - tooltipHeight;
            if (x + tooltipWidth > screenWidth) {
                anchorX = screenWidth - tooltipWidth - 4;
            }
            if (anchorX < 4) anchorX = 4;
            if (anchorY < 4) anchorY = 4;
        } else {
            int[] pos = getMouseFollowTooltipPosition(x, y, tooltipWidth, tooltipHeight, screenWidth, screenHeight);
            anchorX = pos[0];
            anchorY = pos[1];
        }

        // The config offsets apply in every placement mode. In the clamps that follow, the bottom
        // clamp runs after the top one, so the bottom edge wins on a screen shorter than the
        // panel.
        anchorX += BattleExtrasConfig.getMoveTooltipOffsetX();
        anchorY += BattleExtrasConfig.getMoveTooltipOffsetY();

        if (anchorX + tooltipWidth > screenWidth - 4) {
            anchorX = screenWidth - tooltipWidth - 4;
        }
        if (anchorX < 4) {
            anchorX = 4;
        }
        if (anchorY < 4) {
            anchorY = 4;
        }
        if (anchorY + tooltipHeight > screenHeight - 4) {
            anchorY = screenHeight - tooltipHeight - 4;
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        context.method_51448().method_22903();
        context.method_51448().method_46416(anchorX, anchorY, MOVE_TOOLTIP_BASE_Z);
        context.method_51448().method_22905(tooltipScale, tooltipScale, 1.0f);

        // The background layer is tinted through the shader colour. blitTintedVanillaTooltipLayer
        // resets it to white before the untinted foreground texture is drawn over it.
        blitTintedVanillaTooltipLayer(context, VANILLA_TOOLTIP_BACKGROUND_TEXTURE, 0, 0,
            VANILLA_TOOLTIP_WIDTH, VANILLA_TOOLTIP_HEIGHT, typeColor);
        context.method_25290(VANILLA_TOOLTIP_TEXTURE, 0, 0, 0, 0,
            VANILLA_TOOLTIP_WIDTH, VANILLA_TOOLTIP_HEIGHT, VANILLA_TOOLTIP_WIDTH, VANILLA_TOOLTIP_HEIGHT);

        // The contrast boxes go after both textures and before any text, so they darken the panel
        // behind the values.
        renderClassicContrastOverlays(context);

        // Parsing is cached per list object, so frames that pass the same list skip it.
        VanillaTooltipData parsed = getVanillaTooltipData(lines, font);

        // Draw stats
        String powerVal = normalizeClassicDisplayedStatValue(parsed.power, "-");
        String accVal = normalizeClassicDisplayedStatValue(parsed.accuracy, "-");
        String priorityVal = normalizeClassicDisplayedStatValue(parsed.priority, "0");
        String effectVal = normalizeClassicEffectValue(normalizeClassicDisplayedStatValue(parsed.effect, "-"));
        String critVal = normalizeClassicDisplayedStatValue(parsed.crit, "-");
        // The power row that follows gets the raw parsed power for isClassicAdjustedValue.
        // Normalising it first would drop the arrow that marks an adjusted value.
        String ppVal = normalizeClassicPpValue(parsed.pp);

        // Power row goes at the first position
        renderClassicPowerRow(context, font,
            class_2561.method_43471("tooltip.cobblemon-battle-extras.classic_stat.power").getString(),
            powerVal,
            VANILLA_STAT_ROW_1_Y,
            isClassicAdjustedValue(parsed.power),
            VANILLA_STAT_VALUE_RIGHT_X_POWER,
            VANILLA_STAT_VALUE_SCALE);

        // Accuracy, priority and crit values take their colours from the value parsers, while the
        // effect value always uses the default text colour. Row labels come from translation keys.
        renderClassicStatRow(context, font,
            class_2561.method_43471("tooltip.cobblemon-battle-extras.classic_stat.accuracy").getString(),
            accVal,
            VANILLA_STAT_ROW_2_Y,
            VANILLA_TEXT_COLOR,
            getClassicAccuracyValueColor(accVal),
            VANILLA_STAT_VALUE_RIGHT_X_ACCURACY,
            VANILLA_STAT_VALUE_SCALE);

        renderClassicStatRow(context, font,
            class_2561.method_43471("tooltip.cobblemon-battle-extras.classic_stat.priority").getString(),
            priorityVal,
            VANILLA_STAT_ROW_3_Y,
            VANILLA_TEXT_COLOR,
            getClassicPriorityValueColor(priorityVal),
            VANILLA_STAT_VALUE_RIGHT_X_PRIORITY,
            VANILLA_STAT_VALUE_SCALE);

        renderClassicStatRow(context, font,
            class_2561.method_43471("tooltip.cobblemon-battle-extras.classic_stat.effect").getString(),
            effectVal,
            VANILLA_STAT_ROW_4_Y,
            VANILLA_TEXT_COLOR,
            VANILLA_TEXT_COLOR,
            VANILLA_STAT_VALUE_RIGHT_X_EFFECT,
            VANILLA_STAT_VALUE_SCALE);

        renderClassicStatRow(context, font,
            class_2561.method_43471("tooltip.cobblemon-battle-extras.classic_stat.crit_chance").getString(),
            critVal,
            VANILLA_STAT_ROW_5_Y,
            VANILLA_TEXT_COLOR,
            getClassicCritValueColor(critVal),
            VANILLA_STAT_VALUE_RIGHT_X_CRIT,
            VANILLA_CRIT_VALUE_SCALE);

        // Description lines (wrapped)
        java.util.List<String> descLines = trimWrappedLinesForVanillaPanel(parsed.descriptionLines, font);
        // The description starts at (106, 7). Contact and insight lines drawn first push descY
        // down, and the adaptive sizing below accounts for that.
        int descX = VANILLA_DESC_X;
        int descY = VANILLA_DESC_Y;

        // Contact line
        if (ExtrasPlusConfig.get().showMoveContact) {
            // The move id is looked up from the displayed name. A null contact text draws nothing
            // and leaves descY unchanged; otherwise it takes one 10-pixel row.
            String mid = MoveContactData.resolveMoveIdByDisplayName(parsed.moveName);
            Boolean contact = MoveContactData.isContact(mid);
            String contactText = MoveContactData.contactText(contact);
            if (contactText != null) {
                drawScaledText(context, font, contactText, descX, descY,
                    MoveContactData.contactColor(contact), VANILLA_DESC_SCALE);
                descY += 10;
            }
        }

        // Contact and move-order insight lines.
        try {
            // Any failure in the lookups or drawing here is swallowed. That skips the remaining
            // insight lines but lets the rest of the panel render.
            String mid = MoveContactData.resolveMoveIdByDisplayName(parsed.moveName);
            MoveInsights.Insight[] ins = new MoveInsights.Insight[] {
                MoveInsights.contact(mid), MoveInsights.order(mid) };
            for (MoveInsights.Insight s : ins) {
                if (s == null) continue;
                // Shrink the line to fit the description column; wrap at a
                // small fixed scale only when it would become illegible.
                String sound = s.text();
                // The scale fits the line into 81 local pixels, capped at 0.62: 100 pixels of text
                // give 0.62 and 150 give 0.54. Below 0.45 the text is wrapped at 162 and drawn at
                // 0.5 instead, which again gives rows 81 local pixels wide, spaced 6 apart.
                float scSound = Math.min(0.62f,
                    81f / Math.max(1, font.method_1727(sound)));
                if (scSound < 0.45f) {
                    for (String ln : wrapTextForVanilla(sound, font, Math.round(162f))) {
                        drawScaledText(context, font, ln, descX, descY, s.color(), 0.5f);
                        descY += 6;
                    }
                } else {
                    drawScaledText(context, font, sound, descX, descY, s.color(), scSound);
                    descY += 8;
                }
            }
        } catch (Throwable ignored) {
        }

        // Adaptive description: shrink step by step until the text (including
        // any insight lines above it) fits the description column.
        final int classicDescBottom = 85; // leave room for the matchup rows below
        // Starts from the default description scale and a 10-pixel step, using the lines the
        // parser already wrapped at 104.
        float adScale = VANILLA_DESC_SCALE;
        int adStep = 10;
        // Tries each smaller scale in turn and rewraps the joined text at 81 / scale, so the drawn
        // width stays near 81. Eight lines from descY 7 need 87 > 85, so 0.72 is tried with a step
        // of round(9.0) = 9 and a width of round(112.5) = 113. If 0.5 still does not fit, that
        // last attempt is kept.
        if (descY + descLines.size() * adStep > classicDescBottom && !descLines.isEmpty()) {
            String full = String.join(" ", descLines);
            for (float s : new float[]{ 0.72f, 0.66f, 0.60f, 0.55f, 0.50f }) {
                adScale = s;
                adStep = Math.max(5, Math.round(12.5f * s));
                descLines = wrapTextForVanilla(full, font, Math.round(81f / s));
                if (descY + descLines.size() * adStep <= classicDescBottom) break;
            }
        }
        // Hard stop: a line whose row would end past 88 is not drawn, so text is cut when even the
        // smallest scale overflows.
        for (String line : descLines) {
            if (descY + adStep > 88) break;
            drawScaledText(context, font, line, descX, descY, VANILLA_TEXT_COLOR, adScale);
            descY += adStep;
        }

        // Matchup rows (Classic effectiveness slots)
        if (parsed.footerLines != null && !parsed.footerLines.isEmpty()) {
            // renderClassicEffectivenessRows draws at most the first three footer lines.
            renderClassicEffectivenessRows(context, font, parsed.footerLines);
        }

        // Optional damage breakdown box, shown above the panel when there is
        // room on screen, otherwise below it.
        if (parsed.footerLines != null
                && ExtrasPlusConfig.get().damagePreviewBreakdown
                && ExtrasPlusConfig.get().refinedDamagePreview) {
            // The breakdown uses the first matchup line whose body has a percent sign, cut to
            // start at the power symbol when one is present. It needs both config switches and a
            // non-null detail from DamageRefiner.
            ClassicFooterLine offensive = null;
            for (ClassicFooterLine f : parsed.footerLines) {
                if (f != null && f.body != null && f.body.contains("%")) {
                    offensive = f;
                    break;
                }
            }
            if (offensive != null) {
                String line1 = offensive.body;
                if (line1.contains("\u2694")) line1 = line1.substring(line1.indexOf("\u2694"));
                DamageRefiner.Detail det = DamageRefiner.detailFor(parsed.moveName, line1);
                if (det != null) {
                    java.util.List<MoveAdvisor.Line> advisor = MoveAdvisor.lines(parsed.moveName);
                    int boxH = breakdownBoxHeight(det, advisor);
                    // The box goes above when, scaled, it still leaves 2 screen pixels at the top,
                    // and otherwise just below the 141-pixel panel. The offset is local, so the
                    // transform scales it with the panel.
                    boolean above = anchorY - (boxH + 2) * tooltipScale >= 2.0f;
                    int at = above ? -boxH - 2 : VANILLA_TOOLTIP_HEIGHT + 2;
                    renderBreakdownBox(context, font, det, advisor, 0, at, VANILLA_TOOLTIP_WIDTH, boxH);
                }
            }
        }

        // The tile overlay is drawn last and further forward, and only when tile bounds also
        // decided the placement.
        if (tileBounds != null && tileBounds.length >= 4) {
            renderClassicMoveTileForegroundOverlay(
                context, font, parsed.moveName, ppVal, elementType, category,
                anchorX, anchorY, tooltipScale, tileBounds);
        }

        // Pops the transform pushed before the textures; blending is turned off after it.
        context.method_51448().method_22909();

        RenderSystem.disableBlend();
    }

    /**
     * Draws text with the font's shadow at (x, y). The scale of 1 leaves the current transform's
     * scale as it is.
     */
    private static void drawScaledVanillaText(class_332 context, class_327 font, String text, int x, int y, int color) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0);
        context.method_51448().method_22905(1.0f, 1.0f, 1.0f);
        context.method_51433(font, text, 0, 0, color, true);
        context.method_51448().method_22909();
    }

    /**
     * A matchup row: an optional prefix label with its own colour, plus the body text that
     * renderClassicFooterText splits on '|'.
     */
    private static final class ClassicFooterLine {
        private final String prefix;
        private final int prefixColor;
        private final String body;

        private ClassicFooterLine(String prefix, int prefixColor, String body) {
            this.prefix = prefix;
            this.prefixColor = prefixColor;
            this.body = body;
        }
    }

    /**
     * Result of getVanillaTooltipData: cleaned stat strings (empty when absent), the last
     * effectiveness body, matchup rows in input order, and description lines already wrapped at
     * 104.
     */
    private static final class VanillaTooltipData {
        private final String moveName;
        private final String power;
        private final String accuracy;
        private final String priority;
        private final String crit;
        private final String pp;
        private final String effect;
        private final String effectiveness;
        private final List<ClassicFooterLine> footerLines;
        private final List<String> descriptionLines;

        private VanillaTooltipData(
            String moveName,
            String power,
            String accuracy,
            String priority,
            String crit,
            String pp,
            String effect,
            String effectiveness,
            List<ClassicFooterLine> footerLines,
            List<String> descriptionLines
        ) {
            this.moveName = moveName;
            this.power = power;
            this.accuracy = accuracy;
            this.priority = priority;
            this.crit = crit;
            this.pp = pp;
            this.effect = effect;
            this.effectiveness = effectiveness;
            this.footerLines = footerLines;
            this.descriptionLines = descriptionLines;
        }
    }

    /**
     * Draws text scaled about (x, y), so scaling does not move its position. The overloads differ
     * only in the shadow flag, which is off by default.
     */
    private static void drawScaledText(class_332 context, class_327 font, String text, int x, int y, int color, float scale) {
        drawScaledTextInternal(context, font, text, x, y, color, scale, false);
    }

    private static void drawScaledText(class_332 context, class_327 font, String text, int x, int y, int color, float scale, boolean shadow) {
        drawScaledTextInternal(context, font, text, x, y, color, scale, shadow);
    }

    private static void drawScaledTextInternal(class_332 context, class_327 font, String text, int x, int y, int color, float scale, boolean shadow) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0);
        context.method_51448().method_22905(scale, scale, 1.0f);
        context.method_51433(font, text, 0, 0, color, shadow);
        context.method_51448().method_22909();
    }

    /**
     * Draws a manual shadow copy one scaled pixel right and down, then the text on top, both with
     * the font's own shadow off.
     */
    private static void drawScaledTextWithCustomShadow(class_332 context, class_327 font, String text,
                                                       int x, int y, int color, float scale,
                                                       int shadowColor) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0);
        context.method_51448().method_22905(scale, scale, 1.0f);
        context.method_51433(font, text, 1, 1, shadowColor, false);
        context.method_51433(font, text, 0, 0, color, false);
        context.method_51448().method_22909();
    }

    /**
     * Right-aligns by the rounded scaled width: text 30 wide at 0.72 is 21.6, rounded to 22, so it
     * starts at rightX − 22.
     */
    private static void drawScaledTextRightAligned(class_332 context, class_327 font, String text, int rightX, int y, int color, float scale) {
        int scaledWidth = Math.round(font.method_1727(text) * scale);
        drawScaledText(context, font, text, rightX - scaledWidth, y, color, scale);
    }

    private static void drawScaledTextRightAlignedWithCustomShadow(class_332 context, class_327 font, String text,
                                                                   int rightX, int y, int color, float scale,
                                                                   int shadowColor) {
        int scaledWidth = Math.round(font.method_1727(text) * scale);
        drawScaledTextWithCustomShadow(context, font, text, rightX - scaledWidth, y, color, scale, shadowColor);
    }

    /**
     * Turns the type's RGB bytes into 0–1 shader factors (0x80 gives about 0.502), ignoring alpha.
     * It draws the texture, then resets the shader colour so later draws are not tinted.
     */
    private static void blitTintedVanillaTooltipLayer(class_332 context, class_2960 texture, int x, int y, int width, int height, int typeColor) {
        float red = ((typeColor >> 16) & 0xFF) / 255f;
        float green = ((typeColor >> 8) & 0xFF) / 255f;
        float blue = (typeColor & 0xFF) / 255f;

        RenderSystem.setShaderColor(red, green, blue, 1.0f);
        context.method_25290(texture, x, y, 0, 0, width, height, width, height);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * The label sits at a fixed x at VANILLA_STAT_SCALE, and the value is right-aligned to
     * valueRightX with the custom value shadow.
     */
    private static void renderClassicStatRow(class_332 context, class_327 font, String label, String value,
                                             int y, int labelColor, int valueColor, int valueRightX,
                                             float valueScale) {
        drawScaledText(context, font, label, VANILLA_STAT_LABEL_X, y, labelColor, VANILLA_STAT_SCALE);
        drawScaledTextRightAlignedWithCustomShadow(context, font, value, valueRightX, y, valueColor, valueScale,
                VANILLA_VALUE_SHADOW_COLOR);
    }

    /**
     * The value is normalised again with the dash fallback. accentRightValue switches it to
     * VANILLA_STAB_TEXT_COLOR.
     */
    private static void renderClassicPowerRow(class_332 context, class_327 font, String label, String value,
                                              int y, boolean accentRightValue, int valueRightX,
                                              float valueScale) {
        drawScaledText(context, font, label, VANILLA_STAT_LABEL_X, y, VANILLA_TEXT_COLOR, VANILLA_STAT_SCALE);

        String displayValue = normalizeClassicDisplayedStatValue(value, "-");
        drawScaledTextRightAlignedWithCustomShadow(context, font, displayValue, valueRightX, y,
                accentRightValue ? VANILLA_STAB_TEXT_COLOR : VANILLA_TEXT_COLOR, valueScale,
                VANILLA_VALUE_SHADOW_COLOR);
    }

    /**
     * Parses the value after removing '%'. For example, "85%" is red, "93" amber and "100" uses
     * the default. Unparsable text, such as the dash placeholder, also gets the default colour.
     */
    private static int getClassicAccuracyValueColor(String value) {
        if (value == null || value.isBlank()) {
            return VANILLA_TEXT_COLOR;
        }

        String normalized = value.trim().replace("%", "");
        try {
            double acc = Double.parseDouble(normalized);
            // Above 100 is highlighted, below 90 is red, up to 95 is amber.
            return acc > 100.0 ? VANILLA_STAB_TEXT_COLOR : acc < 90.0 ? 0xFFFF5555 : acc <= 95.0 ? 0xFFF8D030 : VANILLA_TEXT_COLOR;
        } catch (NumberFormatException ignored) {
            return VANILLA_TEXT_COLOR;
        }
    }

    /**
     * Positive priority uses VANILLA_STAB_TEXT_COLOR, negative red and zero the default. "+1"
     * parses as 1, while text such as "1 (boosted)" fails to parse and falls back to the default.
     */
    private static int getClassicPriorityValueColor(String value) {
        if (value == null || value.isBlank() || "-".equals(value.trim())) {
            return VANILLA_TEXT_COLOR;
        }

        try {
            int priority = Integer.parseInt(value.trim());
            return priority > 0 ? VANILLA_STAB_TEXT_COLOR : priority < 0 ? 0xFFFF5555 : VANILLA_TEXT_COLOR;
        } catch (NumberFormatException ignored) {
            return VANILLA_TEXT_COLOR;
        }
    }

    /**
     * After the exact-100 check, values above 4.17 take VANILLA_STAB_TEXT_COLOR, values below it
     * red, and exactly 4.17 the default. For example, "12.5%" takes the accent colour.
     */
    private static int getClassicCritValueColor(String value) {
        if (value == null || value.isBlank() || "-".equals(value.trim())) {
            return VANILLA_TEXT_COLOR;
        }

        String normalized = value.trim().replace("%", "");
        try {
            double crit = Double.parseDouble(normalized);
            // A guaranteed crit renders gold.
            if (Math.abs(crit - 100.0) < 0.0001) {
                return 0xFFFFCC33;
            }
            return crit > 4.17 ? VANILLA_STAB_TEXT_COLOR : crit < 4.17 ? 0xFFFF5555 : VANILLA_TEXT_COLOR;
        } catch (NumberFormatException ignored) {
            return VANILLA_TEXT_COLOR;
        }
    }

    /**
     * Parses the tooltip lines into the classic panel's fields. The first non-blank line is the
     * move name, effectiveness lines become footer rows, and other lines containing '|' are
     * skipped. Stat lines are routed by leading symbol and then by keyword, and all remaining text
     * joins the description with single spaces. Later matches overwrite earlier ones.
     */
    private static VanillaTooltipData getVanillaTooltipData(List<class_2561> lines, class_327 font) {
        // A cache hit needs the same list object; a new list with identical content is parsed
        // again.
        if (cachedVanillaTooltipLinesRef == lines && cachedVanillaTooltipData != null && cachedVanillaTooltipData.descriptionLines != null) {
            return cachedVanillaTooltipData;
        }

        String moveName = "";
        String descriptionText = "";
        String power = "";
        String accuracy = "";
        String priority = "";
        String crit = "";
        String pp = "";
        String effect = "";
        String effectivenessBodyText = "";
        java.util.List<ClassicFooterLine> footerLines = new ArrayList<>();

        for (class_2561 component : lines) {
            String lineText = component.getString();
            if (lineText == null) {
                continue;
            }

            String lineTrimmed = lineText.trim();
            if (lineTrimmed.isEmpty()) {
                continue;
            }

            String lower = lineTrimmed.toLowerCase(java.util.Locale.ROOT);

            if (moveName.isEmpty()) {
                moveName = lineTrimmed;
                continue;
            }

            // Effectiveness is tested before the '|' check because matchup rows contain '|' and
            // would otherwise be skipped.
            if (isMoveEffectivenessLine(lower)) {
                String effText = stripLeadingSymbols(lineTrimmed);
                effectivenessBodyText = effText;
                footerLines.add(createClassicFooterLine(component, effText));
                continue;
            }

            if (lineTrimmed.contains("|")) {
                continue;
            }

            if (isMoveStatLine(lineTrimmed, lower)) {
                String cleaned = stripLeadingSymbols(lineTrimmed);
                char symbol = getLeadingMoveSymbol(lineTrimmed);

                if (symbol == MOVE_SYMBOL_POWER) {
                    power = cleaned;
                    continue;
                }
                if (symbol == MOVE_SYMBOL_ACCURACY) {
                    accuracy = cleaned;
                    continue;
                }
                if (symbol == MOVE_SYMBOL_PRIORITY) {
                    priority = cleaned;
                    continue;
                }
                // A stat line with a slash that is not led by the power, accuracy or priority
                // symbol is taken as PP, before the star and keyword checks run.
                if (symbol == MOVE_SYMBOL_PP || symbol == MOVE_SYMBOL_PP_ALT || cleaned.contains("/")) {
                    pp = cleaned;
                    continue;
                }
                // Star lines serve both crit and effect. The effect colour or keyword selects
                // effect; otherwise the first such line becomes crit and any later one becomes
                // effect.
                if (symbol == MOVE_SYMBOL_STAR) {
                    if (isEffectStatLine(component, lower)) {
                        effect = cleaned;
                    } else if (crit.isEmpty()) {
                        crit = cleaned;
                    } else {
                        effect = cleaned;
                    }
                    continue;
                }
                if (lower.contains("power:")) {
                    power = cleaned;
                    continue;
                }
                if (lower.contains("accuracy:")) {
                    accuracy = cleaned;
                    continue;
                }
                if (lower.contains("priority:")) {
                    priority = cleaned;
                    continue;
                }
                if (lower.contains("crit")) {
                    crit = cleaned;
                    continue;
                }
                if (lower.contains("pp:")) {
                    pp = cleaned;
                    continue;
                }
                if (lower.contains("effect:")) {
                    effect = cleaned;
                    continue;
                }
            }

            // Description fallback
            if (descriptionText.isEmpty()) {
                descriptionText = lineTrimmed;
            } else {
                descriptionText = descriptionText + " " + lineTrimmed;
            }
        }

        // Strips stat symbols and bullets from anywhere in each value; empty values stay empty.
        power = cleanStatText(power);
        accuracy = cleanStatText(accuracy);
        priority = cleanStatText(priority);
        crit = cleanStatText(crit);
        pp = cleanStatText(pp);
        effect = cleanStatText(effect);

        // The description is wrapped once here at 104, so cached data is drawn without rewrapping.
        // The renderer rewraps only when the lines overflow.
        java.util.List<String> descriptionLines = wrapTextForVanilla(descriptionText, font, VANILLA_DESC_WRAP_WIDTH_COMPACT);

        VanillaTooltipData data = new VanillaTooltipData(
            moveName,
            power,
            accuracy,
            priority,
            crit,
            pp,
            effect,
            effectivenessBodyText,
            footerLines,
            descriptionLines
        );

        cachedVanillaTooltipLinesRef = lines;
        cachedVanillaTooltipData = data;
        return data;
    }

    /**
     * The stat boxes span 4 pixels above to 8 below each stat baseline. The footer boxes span 3
     * above to 6 below each matchup baseline.
     */
    private static void renderClassicContrastOverlays(class_332 context) {
        // Static, transparent overlays behind the stat value boxes and the footer rows.
        renderClassicContrastBox(context, 75, 5, 97, 17, CLASSIC_VALUE_CONTRAST_FILL);
        renderClassicContrastBox(context, 75, 21, 97, 33, CLASSIC_VALUE_CONTRAST_FILL);
        renderClassicContrastBox(context, 75, 37, 97, 49, CLASSIC_VALUE_CONTRAST_FILL);
        renderClassicContrastBox(context, 75, 53, 97, 65, CLASSIC_VALUE_CONTRAST_FILL);
        renderClassicContrastBox(context, 75, 69, 97, 81, CLASSIC_VALUE_CONTRAST_FILL);

        renderClassicContrastBox(context, 10, 84, 170, 93,
            CLASSIC_EFFECT_ROW_CONTRAST_FILL);
        renderClassicContrastBox(context, 10, 95, 170, 104,
            CLASSIC_EFFECT_ROW_CONTRAST_FILL);
        renderClassicContrastBox(context, 10, 106, 170, 115,
            CLASSIC_EFFECT_ROW_CONTRAST_FILL);
    }

    private static void renderClassicContrastBox(class_332 context, int left, int top, int right, int bottom, int color) {
        context.method_25294(left, top, right, bottom, color);
    }

    /**
     * Removes every stat symbol and bullet wherever it appears, then trims. The builder is only
     * created at the first removed character, so text without symbols is just trimmed.
     */
    private static String cleanStatText(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        StringBuilder stringBuilder = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean remove = c == MOVE_SYMBOL_POWER
                || c == MOVE_SYMBOL_ACCURACY
                || c == MOVE_SYMBOL_STAR
                || c == MOVE_SYMBOL_PP_ALT
                || c == '\u2022'
                || c == MOVE_SYMBOL_PP
                || c == MOVE_SYMBOL_PRIORITY;

            if (remove) {
                if (stringBuilder == null) {
                    stringBuilder = new StringBuilder(text.length());
                    stringBuilder.append(text, 0, i);
                }
                continue;
            }

            if (stringBuilder != null) {
                stringBuilder.append(c);
            }
        }

        String cleaned = stringBuilder == null ? text : stringBuilder.toString();
        return cleaned.trim();
    }

    /**
     * Unlike cleanStatText, strips spaces, bullets and stat symbols only at the start. Null or
     * empty input gives an empty string.
     */
    private static String stripLeadingSymbols(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\u2022' ||
                c == MOVE_SYMBOL_POWER || c == MOVE_SYMBOL_ACCURACY ||
                c == MOVE_SYMBOL_PRIORITY || c == MOVE_SYMBOL_STAR ||
                c == MOVE_SYMBOL_PP_ALT || c == MOVE_SYMBOL_PP) {
                i++;
            } else {
                break;
            }
        }
        return text.substring(i).trim();
    }

    /**
     * Greedy word wrap on single spaces: words are added while the joined line stays within
     * maxWidth. A word wider than maxWidth still gets its own line, unbroken.
     */
    private static java.util.List<String> wrapTextForVanilla(String text, class_327 font, int maxWidth) {
        java.util.List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }

        String[] words = text.split(" ");
        StringBuilder current = new StringBuilder();

        for (String word : words) {
            if (current.length() == 0) {
                current.append(word);
            } else {
                if (font.method_1727(current + " " + word) <= maxWidth) {
                    current.append(" ").append(word);
                } else {
                    lines.add(current.toString());
                    current = new StringBuilder(word);
                }
            }
        }
        if (current.length() > 0) {
            lines.add(current.toString());
        }
        return lines;
    }

    private static java.util.List<String> trimWrappedLinesForVanillaPanel(java.util.List<String> lines, class_327 font) {
        // Lines are passed through unchanged.
        return lines;
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or blank.
     */
    private static String getClassicStatValue(String value, String fallback) {
        if (value == null) {
            return fallback;
        }

        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    /**
     * Keeps only the text after the first colon when something follows it. "Power: 80" becomes
     * "80", while "Power:" is left as it is.
     */
    private static String normalizeClassicStatValue(String value, String fallback) {
        String normalized = getClassicStatValue(value, fallback);

        int colonIndex = normalized.indexOf(':');
        if (colonIndex >= 0 && colonIndex + 1 < normalized.length()) {
            normalized = normalized.substring(colonIndex + 1).trim();
        }

        return normalized.isEmpty() ? fallback : normalized;
    }

    /**
     * Reduces a stat to its final displayed value. After the label is cut, only the part after the
     * first arrow is kept and STAB markers are removed, so "Power: 80 -> 120 (STAB)" becomes
     * "120". The single-character arrow is searched for before "->".
     */
    private static String normalizeClassicDisplayedStatValue(String value, String fallback) {
        String normalized = normalizeClassicStatValue(value, fallback);

        int arrowIndex = normalized.indexOf('\u2192');
        if (arrowIndex < 0) {
            arrowIndex = normalized.indexOf("->");
        }

        if (arrowIndex >= 0) {
            int arrowLength = normalized.startsWith("->", arrowIndex) ? 2 : 1;
            // Extract only the FINAL value (after the arrow)
            normalized = normalized.substring(arrowIndex + arrowLength).trim();
        }
        // Remove STAB annotations like "(STAB)" or "(stab)"
        normalized = normalized.replace("(STAB)", "").replace("(stab)", "").replaceAll("\\s+", " ").trim();

        return normalized.isEmpty() ? fallback : normalized;
    }

    /**
     * Shortens the effect text to everything up to and including the first percent sign, or else
     * to the first word. "30% chance to burn" gives "30%" and "Flinch chance" gives "Flinch".
     */
    private static String normalizeClassicEffectValue(String value) {
        String normalized = normalizeClassicDisplayedStatValue(value, "-");

        if ("-".equals(normalized)) {
            return normalized;
        }

        int percentIndex = normalized.indexOf('%');
        if (percentIndex >= 0) {
            return normalized.substring(0, percentIndex + 1).trim();
        }

        int spaceIndex = normalized.indexOf(' ');
        return spaceIndex > 0 ? normalized.substring(0, spaceIndex).trim() : normalized;
    }

    /**
     * Extracts the digit runs on both sides of the first slash, so "PP: 15/20" gives "15/20".
     * Without a usable slash, it falls back to the text after a colon.
     */
    private static String normalizeClassicPpValue(String value) {
        String normalized = getClassicStatValue(value, "-/-");

        int slashIndex = normalized.indexOf('/');
        if (slashIndex >= 0) {
            int start = slashIndex;
            while (start > 0 && Character.isDigit(normalized.charAt(start - 1))) {
                start--;
            }

            int end = slashIndex + 1;
            while (end < normalized.length() && Character.isDigit(normalized.charAt(end))) {
                end++;
            }

            if (start < end) {
                return normalized.substring(start, end);
            }
        }

        int colonIndex = normalized.indexOf(':');
        if (colonIndex >= 0 && colonIndex + 1 < normalized.length()) {
            normalized = normalized.substring(colonIndex + 1).trim();
        }

        return normalized.isEmpty() ? "-/-" : normalized;
    }

    /**
     * Height of the breakdown box: a header row + one line per step + optional
     * notes row (rendered right under the table) + advisor lines.
     */
    private static int breakdownBoxHeight(DamageRefiner.Detail d,
                                          java.util.List<MoveAdvisor.Line> advisor) {
        // Three rows, notes and two advisor lines give 4 + 8 + 27 + 9 + 4 + 18 = 70. The 4 added
        // for advisor lines matches the divider gap in renderBreakdownBox.
        return 4 + 8 + d.rows().size() * 9 + (d.notes() != null ? 9 : 0)
            + (advisor.isEmpty() ? 0 : 4 + advisor.size() * 9);
    }

    /**
     * The damage breakdown: a small source header, then one line per step
     * "12–18%  2HKO  label + effects" with the percent and KO verdict colored,
     * followed by optional notes and advisor lines.
     */
    private static void renderBreakdownBox(class_332 context, class_327 font,
                                           DamageRefiner.Detail detail,
                                           java.util.List<MoveAdvisor.Line> advisor,
                                           int bx, int by, int bw, int bh) {
        // The header is shrunk to fit the box width minus 8, never above 0.62. Rows then start 12
        // below the box top.
        UiStyle style = UiStyle.current();
        style.frame(context, bx, by, bx + bw, by + bh, 0, 1.0f);

        String header = detail.source() + "  \u00b7  theoretical " + detail.theoretical();
        drawScaledText(context, font, header, bx + 4, by + 3, style.text(0xFF9AA4AE),
            Math.min(0.62f, (float) (bw - 8) / Math.max(1, font.method_1727(header))), style.shadow());

        int rowY = by + 4 + 8;
        int maxW = bw - 8;
        for (DamageRefiner.Row r : detail.rows()) {
            // Rows with a negative low value carry only a label and are drawn plain.
            if (r.lo() < 0) {
                drawScaledText(context, font, r.label(), bx + 4, rowY,
                    style.text(0xFFB8B8B8), 0.62f, style.shadow());
            } else {
                String pct = r.lo() + "\u2013" + r.hi() + "%";
                String verdict = r.ko();
                String note = r.label() + (r.effects() != null && !r.effects().isEmpty()
                    ? " + " + r.effects() : "");
                // One line per step: shrink (bounded by legibility) only if
                // the line would overflow the box.
                float sc = 0.62f;
                // The three parts share one scale: 0.62, unless the combined text would overflow
                // maxW. In that case it uses the fitting scale, but never below 0.45, so very long
                // rows can still run past the box. Each part's x moves by its scaled width plus
                // two spaces.
                int totalPx = font.method_1727(pct + "  " + verdict + "  " + note);
                if (totalPx * sc > maxW) sc = Math.max(0.45f, (float) maxW / totalPx);
                int dx = bx + 4;
                drawScaledText(context, font, pct, dx, rowY,
                    style.text(0xFF000000 | MoveContactData.pctColor(r.hi())), sc, style.shadow());
                dx += Math.round(font.method_1727(pct + "  ") * sc);
                drawScaledText(context, font, verdict, dx, rowY,
                    style.text(0xFF000000 | DamageRefiner.koColor(verdict)), sc, style.shadow());
                dx += Math.round(font.method_1727(verdict + "  ") * sc);
                drawScaledText(context, font, note, dx, rowY,
                    style.text(0xFFC8C8C8), sc, style.shadow());
            }
            rowY += 9;
        }
        if (detail.notes() != null) {
            String notes = detail.notes();
            drawScaledText(context, font, notes, bx + 4, rowY, style.text(0xFF7FD4FF),
                Math.min(0.62f, (float) maxW / Math.max(1, font.method_1727(notes))), style.shadow());
            rowY += 9;
        }

        // Advisor lines below a thin divider.
        if (!advisor.isEmpty()) {
            // After a thin divider, left advisor text starts at the left padding and right text is
            // right-aligned 4 pixels inside the box. Both use the same shrink rule as the rows.
            context.method_25294(bx + 4, rowY + 1, bx + bw - 4, rowY + 2, 0x665A6A7A);
            rowY += 4;
            for (MoveAdvisor.Line line : advisor) {
                String left = line.left();
                String right = line.right();
                float sc = 0.62f;
                int total = font.method_1727(left + "   " + right);
                if (total * sc > maxW) sc = Math.max(0.45f, (float) maxW / total);
                drawScaledText(context, font, left, bx + 4, rowY, style.text(line.leftColor()), sc, style.shadow());
                if (!right.isEmpty()) {
                    int rw = Math.round(font.method_1727(right) * sc);
                    drawScaledText(context, font, right, bx + bw - 4 - rw, rowY,
                        style.text(line.rightColor()), sc, style.shadow());
                }
                rowY += 9;
            }
        }
    }

    /**
     * Looks for the prefix label among the component's direct children. The first non-blank child
     * ending in a colon, optionally followed by one space, becomes the prefix, and its style
     * colour, made opaque, becomes the prefix colour. If the cleaned body starts with that prefix,
     * it is removed so the label is not drawn twice.
     */
    private static ClassicFooterLine createClassicFooterLine(class_2561 sourceLine, String cleanedBody) {
        String prefix = "";
        int prefixColor = VANILLA_TEXT_COLOR;
        String body = cleanedBody == null ? "" : cleanedBody.trim();

        if (sourceLine != null) {
            for (class_2561 sibling : sourceLine.method_10855()) {
                String text = sibling.getString();
                if (text == null || text.isBlank()) {
                    continue;
                }

                if (text.endsWith(":")) {
                    prefix = text.trim();
                } else if (text.endsWith(": ")) {
                    prefix = text.trim();
                }

                if (!prefix.isEmpty()) {
                    class_5251 textColor = sibling.method_10866().method_10973();
                    if (textColor != null) {
                        prefixColor = 0xFF000000 | textColor.method_27716();
                    }
                    break;
                }
            }
        }

        if (!prefix.isEmpty() && body.startsWith(prefix)) {
            body = body.substring(prefix.length()).trim();
        }

        return new ClassicFooterLine(prefix, prefixColor, body);
    }

    /**
     * True when the raw value holds either arrow form. renderClassicPowerRow then uses
     * VANILLA_STAB_TEXT_COLOR for the value.
     */
    private static boolean isClassicAdjustedValue(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        return value.contains("\u2192") || value.contains("->");
    }

    /**
     * Puts the panel's left edge 6 scaled pixels left of the tile and overlaps the tile's bottom
     * by 14 scaled pixels. At scale 1, a tile at y 200 with height 30 gives y = 200 + 30 − 14 −
     * 141 = 75. The result is then clamped with a 4-pixel margin, bottom clamp last.
     */
    private static int[] getVanillaTooltipTileAnchorPosition(int[] tileBounds, int tooltipWidth, int tooltipHeight, int screenWidth, int screenHeight) {
        float widthScale = tooltipWidth / (float) VANILLA_TOOLTIP_WIDTH;

        int x = tileBounds[0] + Math.round(VANILLA_TILE_ANCHOR_X_OFFSET * widthScale);
        int y = tileBounds[1] + tileBounds[3] - Math.round(VANILLA_TILE_BOTTOM_OVERLAP * (tooltipHeight / (float) VANILLA_TOOLTIP_HEIGHT)) - tooltipHeight;

        if (x + tooltipWidth > screenWidth - 4) {
            x = screenWidth - tooltipWidth - 4;
        }
        if (x < 4) {
            x = 4;
        }

        if (y < 4) {
            y = 4;
        }
        if (y + tooltipHeight > screenHeight - 4) {
            y = screenHeight - tooltipHeight - 4;
        }

        return new int[] {x, y};
    }

    private static int getPowerColor(String powerValue) {
        if (powerValue.contains("STAB") || powerValue.contains("→") || powerValue.contains("->")) {
            return 0xFFFF5555;
        }
        return 0xFFFF5555;
    }

    /**
     * The sign of the first signed number in the text picks the colour; text without digits counts
     * as zero.
     */
    private static int getPriorityColor(String priorityValue) {
        int priority = parseSignedInt(priorityValue);
        if (priority > 0) {
            return 0xFFFFD75F;
        }
        if (priority < 0) {
            return 0xFFFF7A7A;
        }
        return 0xFFC8D2E3;
    }

    /**
     * Substring checks in order, so any value containing "100" matches before "50" or "12.5" are
     * tried.
     */
    private static int getCritColor(String critValue) {
        if (critValue.contains("100")) {
            return 0xFFFF5555;
        }
        if (critValue.contains("50")) {
            return 0xFFFFAA00;
        }
        if (critValue.contains("12.5")) {
            return 0xFFFFFF55;
        }
        return 0xFFAAAAAA;
    }

    /**
     * Checks run from the most specific multiplier down, because shorter tokens appear inside
     * longer ones: "x0.25" and "x0.5" both contain "x0". Words such as "not very" and "super" are
     * accepted as alternatives.
     */
    private static int getEffectivenessColor(String effectivenessLine) {
        String lower = effectivenessLine.toLowerCase(Locale.ROOT);
        if (lower.contains("×0.25") || lower.contains("x0.25") || lower.contains("mostly")) {
            return 0xFF9A9A9A;
        }
        if (lower.contains("×0.5") || lower.contains("x0.5") || lower.contains("not very")) {
            return 0xFF888888;
        }
        if (lower.contains("immune") || lower.contains("×0") || lower.contains("x0")) {
            return 0xFF888888;
        }
        if (lower.contains("×4") || lower.contains("x4") || lower.contains("extremely")) {
            return 0xFFFFAA00;
        }
        if (lower.contains("×2") || lower.contains("x2") || lower.contains("super")) {
            return 0xFF55FF55;
        }
        return 0xFFF2F2F2;
    }

    /**
     * Collects an optional sign and the digits that follow from the first sign or digit run.
     * "Priority: -3" gives -3 and "+1" gives 1. A lone sign, no digits or a value outside int
     * range gives 0.
     */
    private static int parseSignedInt(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }

        String trimmed = value.trim();
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            if ((digits.length() == 0 && (ch == '+' || ch == '-')) || Character.isDigit(ch)) {
                digits.append(ch);
            } else if (digits.length() > 0) {
                break;
            }
        }

        if (digits.length() == 0 || "+".contentEquals(digits) || "-".contentEquals(digits)) {
            return 0;
        }

        try {
            return Integer.parseInt(digits.toString());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Draws the move name, PP and large type and category icons over the tile area, in the panel's
     * local space. Screen tile coordinates become local ones by subtracting the anchor and
     * dividing by the scale: tile x 100, anchor 94 and scale 1.5 give 4. Everything is pushed 500
     * forward and popped at the end.
     */
    private static void renderClassicMoveTileForegroundOverlay(class_332 context, class_327 font,
                                                               String moveName, String ppText,
                                                               ElementalType elementType,
                                                               DamageCategory category,
                                                               int tooltipX, int tooltipY,
                                                               float tooltipScale, int[] tileBounds) {
        // Draw in local tooltip coordinates, not raw screen coordinates.
        int localTileX = Math.round((tileBounds[0] - tooltipX) / tooltipScale);
        int localTileY = Math.round((tileBounds[1] - tooltipY) / tooltipScale);

        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, 500.0f);

        // Large type icon at the left edge of the tile
        if (elementType != null) {
            renderTypeIconLarge(context, localTileX - 9, localTileY + 3, elementType);
        }

        // Category icon inside the tile
        if (category != null) {
            renderCategoryIconLarge(context, localTileX + 49, localTileY + 16, category);
        }

        // Move name on the top row
        drawScaledText(context, font, moveName, localTileX + 17, localTileY + 2, 0xFFFFFFFF, VANILLA_MOVE_NAME_SCALE, true);
        // PP right-aligned on the bottom row
        drawScaledTextRightAligned(context, font, ppText, localTileX + 91, localTileY + 16, 0xFFFFFFFF, VANILLA_PP_SCALE);

        context.method_51448().method_22909();
    }

    /**
     * Rows are drawn at the fixed baselines starting at x 12, each allowed 178 pixels at a base
     * scale of 0.75.
     */
    private static void renderClassicEffectivenessRows(class_332 context, class_327 font,
                                                       java.util.List<ClassicFooterLine> footerLines) {
        // At most three matchup rows fit in the footer slots.
        int[] rowYs = {VANILLA_EFFECT_ROW_1_Y, VANILLA_EFFECT_ROW_2_Y, VANILLA_EFFECT_ROW_3_Y};
        int rowCount = Math.min(3, footerLines.size());
        final int tblX = VANILLA_EFFECT_ROW_X;
        final int tblW = VANILLA_EFFECT_ROW_WIDTH;

        for (int index = 0; index < rowCount; index++) {
            renderClassicFooterText(context, font, footerLines.get(index), tblX, rowYs[index], tblW, VANILLA_EFFECT_ROW_SCALE);
        }
    }

    /**
     * Splits the body on '|', drops blank parts, and draws the prefix, parts and " | " dividers
     * left to right at one shared scale. The first part is coloured as effectiveness and the last
     * as the KO verdict. Any other part with a percent sign or the power symbol is coloured as a
     * damage range. The available width subtracts the prefix at base scale but never drops below
     * 12.
     */
    private static void renderClassicFooterText(class_332 context, class_327 font, ClassicFooterLine footerLine,
                                                int x, int y, int maxWidth, float baseScale) {
        if (footerLine == null || footerLine.body == null || footerLine.body.isBlank()) {
            return;
        }

        String[] parts = footerLine.body.split("\\|");
        java.util.List<String> visibleParts = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                visibleParts.add(trimmed);
            }
        }

        if (visibleParts.isEmpty()) {
            return;
        }

        int prefixWidth = footerLine.prefix.isBlank() ? 0 : font.method_1727(footerLine.prefix + " ");
        float scale = getClassicFooterScale(font, visibleParts, Math.max(12, maxWidth - Math.round(prefixWidth * baseScale)), baseScale);

        int currentX = x;
        if (!footerLine.prefix.isBlank()) {
            String prefixText = footerLine.prefix + " ";
            drawScaledTextWithCustomShadow(context, font, prefixText, x, y, footerLine.prefixColor, scale, getClassicFooterShadowColor(footerLine.prefixColor, prefixText));
            currentX = x + Math.round(font.method_1727(prefixText) * scale);
        }

        for (int i = 0; i < visibleParts.size(); i++) {
            String part = visibleParts.get(i);
            int color = getClassicFooterSegmentColor(part, i == 0, i == visibleParts.size() - 1);
            drawScaledTextWithCustomShadow(context, font, part, currentX, y, color, scale, getClassicFooterShadowColor(color, part));
            currentX += Math.round(font.method_1727(part) * scale);

            if (i < visibleParts.size() - 1) {
                String separator = " | ";
                drawScaledTextWithCustomShadow(context, font, separator, currentX, y,
                    VANILLA_TEXT_COLOR, scale, MOVE_ROW_SHADOW);
                currentX += Math.round(font.method_1727(separator) * scale);
            }
        }
    }

    /**
     * Fits all parts plus dividers into maxWidth, never above baseScale and never below 0.44. 300
     * pixels of text in 178 give about 0.593, while 500 would be clamped to 0.44, so very long
     * rows can overflow.
     */
    private static float getClassicFooterScale(class_327 font, java.util.List<String> visibleParts, int maxWidth, float baseScale) {
        int totalWidth = 0;
        for (int i = 0; i < visibleParts.size(); i++) {
            totalWidth += font.method_1727(visibleParts.get(i));
            if (i < visibleParts.size() - 1) {
                totalWidth += font.method_1727(" | ");
            }
        }

        if (totalWidth <= 0) {
            return baseScale;
        }

        float fittedScale = Math.min(baseScale, maxWidth / (float) totalWidth);
        return Math.max(0.44f, fittedScale);
    }

    /**
     * The first part's colour wins, then damage ranges, then KO wording for the last part. The
     * checks run in order, so "2HKO possible" takes the "possible" colour.
     */
    private static int getClassicFooterSegmentColor(String text, boolean isEffectivenessSegment, boolean isKoSegment) {
        if (isEffectivenessSegment) {
            return getEffectivenessColor(text);
        }

        if (isClassicDamageRangeSegment(text)) {
            return getClassicDamageRangeColor(text);
        }

        if (isKoSegment) {
            String lower = text.toLowerCase(Locale.ROOT);
            if (lower.contains("1-hit") || lower.contains("1hko")) {
                return 0xFFFF5555;
            }
            if (lower.contains("possible")) {
                return 0xFFFFAA00;
            }
            if (lower.contains("2hko")) {
                return 0xFFF8D030;
            }
            if (lower.contains("unlikely")) {
                return 0xFF888888;
            }
        }

        return VANILLA_TEXT_COLOR;
    }

    private static boolean isClassicDamageRangeSegment(String text) {
        return text != null && !text.isBlank() && (text.indexOf('%') >= 0 || text.indexOf('\u2694') >= 0);
    }

    /**
     * Picks a colour band by the highest percentage found: under 25, under 50, or the top band.
     * Text without a percentage uses the default.
     */
    private static int getClassicDamageRangeColor(String text) {
        int highestPercent = extractHighestPercent(text);
        if (highestPercent < 0) {
            return VANILLA_TEXT_COLOR;
        }
        if (highestPercent < 25) {
            return 0xFF5555;
        }
        if (highestPercent < 50) {
            return 0xF8D030;
        }
        return 0x55FF55;
    }

    /**
     * Weak-matchup wording or a low multiplier always uses the row shadow; otherwise only text
     * coloured 0xFF2A2A2A gets the alternative shadow.
     */
    private static int getClassicFooterShadowColor(int textColor, String text) {
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (lower.contains("×0.25") || lower.contains("x0.25") || lower.contains("×0.5") || lower.contains("x0.5") || lower.contains("not very") || lower.contains("immune") || lower.contains("×0") || lower.contains("x0")) {
            return MOVE_ROW_SHADOW;
        }

        return textColor == 0xFF2A2A2A ? 0xE8F2F2F2 : MOVE_ROW_SHADOW;
    }

    /**
     * Scans digit runs and keeps the largest one directly followed by '%', returning -1 when there
     * is none. "12-18%" gives 18, because 12 is followed by a dash. A decimal point splits a
     * number, so "12.5%" reads as 5.
     */
    private static int extractHighestPercent(String text) {
        if (text == null || text.isBlank()) {
            return -1;
        }

        int highest = -1;
        int value = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                if (value < 0) {
                    value = 0;
                }
                value = (value * 10) + (c - '0');
                continue;
            }

            if (value >= 0) {
                if (c == '%' && value > highest) {
                    highest = value;
                }
                value = -1;
            }
        }

        return highest;
    }

    /**
     * Two placement modes from config. Mode 1 centres the panel on the mouse 8 pixels above it; if
     * that passes the top margin, it moves 12 below the mouse and is then clamped. Any other mode
     * starts 12 right of and 12 above the mouse and flips left on right overflow. In mode 1, mouse
     * y 20 with height 60 gives −48, so y becomes 32.
     */
    private static int[] getMouseFollowTooltipPosition(int mouseX, int mouseY, int tooltipWidth, int tooltipHeight, int screenWidth, int screenHeight) {
        int x;
        int y;

        if (BattleExtrasConfig.getMoveTooltipAnchorMode() == 1) {
            x = mouseX - (tooltipWidth / 2);
            y = mouseY - tooltipHeight - 8;

            if (x + tooltipWidth > screenWidth - 4) {
                x = screenWidth - tooltipWidth - 4;
            }
            if (x < 4) {
                x = 4;
            }

            if (y < 4) {
                y = mouseY + 12;
            }
            if (y + tooltipHeight > screenHeight - 4) {
                y = screenHeight - tooltipHeight - 4;
            }
            if (y < 4) {
                y = 4;
            }
        } else {
            x = mouseX + 12;
            y = mouseY - 12;

            if (x + tooltipWidth > screenWidth) {
                x = mouseX - tooltipWidth - 4;
            }
            if (x < 4) {
                x = 4;
            }

            if (y + tooltipHeight > screenHeight - 4) {
                y = screenHeight - tooltipHeight - 4;
            }
            if (y < 4) {
                y = 4;
            }
        }

        return new int[] {x, y};
    }

    /**
     * Same sheet layout as renderTypeIcon, drawn at 6 × 6.
     */
    private static void renderTypeIconSmall(class_332 context, int x, int y, ElementalType type) {
        class_2960 typeTexture = class_2960.method_60655(
            "cobblemon",
            "textures/gui/types_small.png"
        );

        int ICON_SIZE = 18;
        int TOTAL_TYPES = 18;
        int RENDER_SIZE = 6;
        int u = type.getTextureXMultiplier() * ICON_SIZE;
        int v = 0;

        context.method_25293(typeTexture, x, y, RENDER_SIZE, RENDER_SIZE,
            u, v,
            ICON_SIZE, ICON_SIZE,
            ICON_SIZE * TOTAL_TYPES,
            ICON_SIZE
        );
    }

    /**
     * Reads the larger type sheet with 36-pixel cells, 18 across, and draws at 18 × 18; multiplier
     * 3 gives u = 108.
     */
    private static void renderTypeIconLarge(class_332 context, int x, int y, ElementalType type) {
        class_2960 typeTexture = class_2960.method_60655(
            "cobblemon",
            "textures/gui/types.png"
        );

        int iconSize = 36;
        int totalTypes = 18;
        int renderSize = 18;
        int u = type.getTextureXMultiplier() * iconSize;

        context.method_25293(typeTexture, x, y, renderSize, renderSize,
            u, 0,
            iconSize, iconSize,
            iconSize * totalTypes,
            iconSize
        );
    }

    /**
     * Same vertical category sheet as renderCategoryIcon, drawn at 8 × 5.
     */
    private static void renderCategoryIconSmall(class_332 context, int x, int y, DamageCategory category) {
        class_2960 categoryTexture = class_2960.method_60655(
            "cobblemon",
            "textures/gui/categories.png"
        );

        int WIDTH = 24;
        int HEIGHT = 16;
        int TOTAL_CATEGORIES = 3;
        int RENDER_WIDTH = 8;
        int RENDER_HEIGHT = 5;
        int u = 0;
        int v = category.getTextureXMultiplier() * HEIGHT;

        context.method_25293(categoryTexture, x, y, RENDER_WIDTH, RENDER_HEIGHT,
            u, v,
            WIDTH, HEIGHT,
            WIDTH,
            HEIGHT * TOTAL_CATEGORIES
        );
    }

    /**
     * Same sheet layout and 12 × 8 size as renderCategoryIcon; the tile overlay calls this
     * version.
     */
    private static void renderCategoryIconLarge(class_332 context, int x, int y, DamageCategory category) {
        class_2960 categoryTexture = class_2960.method_60655(
            "cobblemon",
            "textures/gui/categories.png"
        );

        int width = 24;
        int height = 16;
        int totalCategories = 3;
        int renderWidth = 12;
        int renderHeight = 8;
        int u = 0;
        int v = category.getTextureXMultiplier() * height;

        context.method_25293(categoryTexture, x, y, renderWidth, renderHeight,
            u, v,
            width, height,
            width,
            height * totalCategories
        );
    }
}
