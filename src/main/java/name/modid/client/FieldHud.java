/*
 * Draws the battle field-condition chips and their hover tooltip on the HUD. The render callback
 * is registered only when the cobblemon mod is loaded. Every frame, render rebuilds three badge
 * lists from the battle message caches and the volatile tracker: center effects, player side and
 * opponent side. It then finds where each side's active tiles sit, lays the side rows outward from
 * those edges so they wrap before the center strip, and centers the field strip. The last chip
 * drawn under the cursor gets a tooltip. Nothing is kept between frames except the config it
 * reads.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import name.modid.platform.Services;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Field HUD: field effects and side conditions shown as compact badge chips with hover
 * tooltips.
 *
 * <p>Weather, terrain and rooms form a centered strip at the top of the screen; each side's
 * hazards, screens, Tailwind and volatile badges sit next to that side's active tiles.
 */
public final class FieldHud {

    private FieldHud() {
    }

    // ---- Layout (full-resolution GUI pixels).
    private static final int ICON = 18;
    /**
     * Spacing between adjacent chips. Positions advance by step = size + GAP, so at scale 1.0 a
     * chip is 18 px and each next chip starts 21 px along.
     */
    private static final int GAP = 3;
    /** Z offset for the hover tooltip so it draws above the chips. */
    private static final int Z = 800;

    /**
     * Immutable data for one chip. A null or empty counter means no corner overlay is drawn. Only
     * the low 24 bits of accentRgb are used for the tooltip and counter colours, and info becomes
     * the tooltip lines under the name.
     */
    private static final class Badge {
        final class_2960 icon;
        final String name;
        final String counter;
        final int accentRgb;
        final List<String> info;

        Badge(class_2960 icon, String name, String counter, int accentRgb, List<String> info) {
            this.icon = icon;
            this.name = name;
            this.counter = counter;
            this.accentRgb = accentRgb;
            this.info = info;
        }
    }

    /** GUI texture at textures/gui/&lt;name&gt;.png. */
    private static class_2960 tex(String name) {
        // For example, tex("plus/weather_sun") resolves to textures/gui/plus/weather_sun.png in
        // the cobblemon-battle-extras namespace.
        return class_2960.method_60655("cobblemon-battle-extras", "textures/gui/" + name + ".png");
    }

    // ---- Lifecycle.

    public static void init() {
        // Registration is skipped entirely without cobblemon, so the CobblemonClient classes used
        // by render are never reached.
        if (!Services.PLATFORM.isModLoaded("cobblemon")) {
            return;
        }
        // Any Throwable from a frame's render is swallowed here, so a failure only loses that
        // frame's chips. tickDelta is not used.
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            try {
                render(gui);
            } catch (Throwable ignored) {
            }
        });
    }

    /** Whether the field HUD is enabled. */
    public static boolean active() {
        // Read from the config on every call, so toggling the option takes effect on the next
        // frame.
        return ExtrasPlusConfig.get().fieldHudEnabled;
    }

    // ---- Rendering.

    private static void render(class_332 gui) {
        if (!active()) {
            return;
        }
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) {
            return;
        }
        // At or below 0.01 nothing is drawn. Otherwise the value tints each chip and fades the
        // counter fills.
        float opacity = BattleOpacityHelper.getBattleOpacity();
        if (opacity <= 0.01f) {
            return;
        }
        class_310 mc = class_310.method_1551();
        int screenWidth = mc.method_22683().method_4486();
        // The config's sanitize keeps this between 0.6 and 2.0, resetting anything outside that
        // range (or NaN) to 1.0.
        float scale = ExtrasPlusConfig.get().fieldHudScale;
        int offsetY = ExtrasPlusConfig.get().fieldHudOffsetY;

        // Only compute the cursor position while tooltips can be shown.
        double mouseX = BattleHudTooltipHelper.canRenderTooltips(mc)
                ? BattleHudTooltipHelper.getMouseGuiX(mc) : Double.NaN;
        double mouseY = BattleHudTooltipHelper.canRenderTooltips(mc)
                ? BattleHudTooltipHelper.getMouseGuiY(mc) : Double.NaN;

        // The lists are rebuilt from the caches each frame, so a chip disappears as soon as its
        // source reports nothing.
        List<Badge> middle = centerBadges();
        List<Badge> left = sideBadges("player");
        List<Badge> right = sideBadges("opponent");
        // Each array is {rightEdge, leftEdge}. Player rows start from index 0 and opponent rows
        // from index 1.
        int[] playerEdge = tileEdges(mc, battle, true);
        int[] opponentEdge = tileEdges(mc, battle, false);
        // Chip size follows the scale. For example, scale 1.5 gives round(27) = 27 px and a step
        // of 30.
        int size = Math.round(ICON * scale);
        int step = size + GAP;
        int rowY = 12 + offsetY;
        // Hover is checked across all three groups in draw order, and a later match overwrites an
        // earlier one. Where chips overlap, the center strip, drawn last, therefore wins.
        Badge hovered = null;
        int hoverX = 0;
        int hoverY = 0;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Centered-field strip width, used to keep the side rows out of its column span.
        int centerHalf = middle.isEmpty() ? 0 : ((middle.size() * step - GAP) / 2) + 6;
        // Example: screen width 480 with three center chips at scale 1 gives step 21 and
        // centerHalf (63 − 3) / 2 + 6 = 36. That yields leftLimit 200 and rightLimit 284. With no
        // center chips the limits are 236 and 244.
        int leftLimit = screenWidth / 2 - centerHalf - 4;
        int rightLimit = screenWidth / 2 + centerHalf + 4;

        // Player badges start right of the player's tiles and wrap to a new row before the
        // center strip; opponent badges start left of the opponent's tiles and wrap the same
        // way going leftwards.
        int x = playerEdge[0] + 6;
        int y = rowY;
        for (Badge b : left) {
            // A chip wraps when its right edge would pass leftLimit, unless it is already first in
            // its row. Each chip therefore wraps at most once and still draws if even one chip
            // doesn't fit. Example: with a player edge of 152, chips go at 158 and 179. The next
            // would end at 218, beyond 200, so it moves to 158 one step lower.
            if (x + size > leftLimit && x > playerEdge[0] + 6) {
                x = playerEdge[0] + 6;
                y += step;
            }
            drawBadge(gui, mc.field_1772, b, x, y, size, opacity);
            if (inside(mouseX, mouseY, x, y, size)) {
                hovered = b;
                hoverX = x;
                hoverY = y;
            }
            x += step;
        }
        // Opponent chips begin just left of the opponent tiles' left edge and advance leftwards by
        // step.
        x = opponentEdge[1] - 6 - size;
        y = rowY;
        for (Badge b : right) {
            // This mirrors the player rule: wrap once the chip's left edge enters the center zone,
            // but never for the first chip of a row.
            if (x < rightLimit && x < opponentEdge[1] - 6 - size) {
                x = opponentEdge[1] - 6 - size;
                y += step;
            }
            drawBadge(gui, mc.field_1772, b, x, y, size, opacity);
            if (inside(mouseX, mouseY, x, y, size)) {
                hovered = b;
                hoverX = x;
                hoverY = y;
            }
            x -= step;
        }
        if (!middle.isEmpty()) {
            int totalW = middle.size() * step - GAP;
            // Example: three chips at scale 1 span 3 × 21 − 3 = 60 px, so on a 480 px screen the
            // strip starts at x = 210.
            x = (screenWidth - totalW) / 2;
            // The center strip sits lower than the side rows. At scale 1 it is at y = 20 + offset,
            // while side rows are at 12 + offset.
            int cy = 14 + offsetY + Math.round(6 * scale);
            for (Badge b : middle) {
                drawBadge(gui, mc.field_1772, b, x, cy, size, opacity);
                if (inside(mouseX, mouseY, x, cy, size)) {
                    hovered = b;
                    hoverX = x;
                    hoverY = cy;
                }
                x += step;
            }
        }

        // Hover tooltip on top of all chips, through the shared themed renderer.
        if (hovered != null) {
            // The tooltip's first line is the chip name, bold in its accent colour. Each info
            // entry follows in light grey.
            List<class_2561> lines = new ArrayList<>();
            int accent = hovered.accentRgb;
            lines.add(class_2561.method_43470(hovered.name)
                    .method_27694(s -> s.method_36139(accent & 0xFFFFFF).method_10982(true)));
            for (String line : hovered.info) {
                lines.add(class_2561.method_43470(line)
                        .method_27694(s -> s.method_36139(0xD8D8D8)));
            }
            // The push, translate and pop lift the tooltip to z 800, above the chips drawn at z
            // 200, and then restore the matrix for later HUD drawing.
            gui.method_51448().method_22903();
            gui.method_51448().method_46416(0f, 0f, Z);
            // The tooltip is anchored at the hovered chip's left edge, 4 px below it.
            CustomTooltipRenderer.renderTooltip(gui, lines, hoverX, hoverY + size + 4, accent & 0xFFFFFF);
            gui.method_51448().method_22909();
        }
    }

    private static boolean inside(double mx, double my, int x, int y, int size) {
        return BattleHudTooltipHelper.isHovered(mx, my, x, y, size, size);
    }

    /** {rightEdge, leftEdge} of a side's active tile(s) in GUI pixels. */
    private static int[] tileEdges(class_310 mc, ClientBattle battle, boolean playerSide) {
        int screenWidth = mc.method_22683().method_4486();
        // Fallback edges used when no tile placement is found: 12 to 152 for the player, and width
        // − 152 to width − 12 for the opponent.
        int left = playerSide ? 12 : screenWidth - 152;
        int right = playerSide ? 152 : screenWidth - 12;
        // When the ultra tile renderer is active, its bounds replace the computed placement. The
        // right edge is b[0] + b[2] and the left edge is b[0].
        if (UltraTileRenderer.active()) {
            int[] b = UltraTileRenderer.bounds(playerSide);
            return new int[]{b[0] + b[2], b[0]};
        }
        try {
            ClientBattleSide battleSide = playerSide
                    ? BattleSideHelper.getPlayerSide(battle)
                    : BattleSideHelper.getOpponentSide(battle);
            // More than one Pokémon per side selects the compact tile layout. That flag and the
            // running pane index must match what the tile renderer uses, or the edges won't line
            // up with the drawn tiles.
            boolean compact = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;
            int pane = 0;
            boolean any = false;
            for (ClientBattleActor actor : battleSide.getActors()) {
                for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                    // Empty active slots are skipped without consuming a pane index.
                    if (active.getBattlePokemon() == null) {
                        continue;
                    }
                    CustomBattleTileRenderer.TilePlacement tp =
                            CustomBattleTileRenderer.calculateTilePlacement(mc, battle, active, playerSide, pane++, compact);
                    int l = Math.round(tp.x());
                    int r = l + tp.width();
                    // The first tile found replaces the fallback edges. Each later tile widens
                    // them to the union of all tiles on that side.
                    if (!any) {
                        left = l;
                        right = r;
                        any = true;
                    } else {
                        left = Math.min(left, l);
                        right = Math.max(right, r);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return new int[]{right, left};
    }

    private static void drawBadge(class_332 gui, class_327 font, Badge badge, int x, int y, int size, float opacity) {
        gui.method_51448().method_22903();
        // Above the tile panels in the GUI stack so adjacent tiles can't draw over a chip.
        gui.method_51448().method_46416(0f, 0f, 200f);

        // The tint carries the battle opacity into the icon's alpha. It is reset to opaque right
        // after so later draws aren't faded.
        gui.method_51422(1f, 1f, 1f, opacity);
        // Explicit 64px texture size.
        gui.method_25293(badge.icon, x, y, size, size, 0, 0, 64, 64, 64, 64);
        gui.method_51422(1f, 1f, 1f, 1f);

        // Counter overlay bottom-right: turns left for field effects, layer count for
        // hazards. Only drawn when there is something to show.
        if (badge.counter != null && !badge.counter.isEmpty()) {
            // Smaller than vanilla text so the counter strip stays in its corner.
            float scale = 0.55f;
            // Text is drawn at 0.55 scale, so the measured width is scaled to match. For example,
            // a 12 px string gives ceil(6.6) = 7.
            int tw = (int) Math.ceil(UltraFont.width(font, badge.counter) * scale);
            // The counter is right-aligned 1 px inside the chip's right edge and starts 5 px above
            // its bottom.
            int bx = x + size - tw - 1;
            int by = y + size - 5;
            // A dark backing box is drawn first, then a 1 px accent line along its top edge.
            gui.method_25294(bx - 2, by - 1, bx + tw + 1, by + 6, BattleOpacityHelper.applyOpacity(0xE0101010, opacity));
            gui.method_25294(bx - 2, by - 1, bx + tw + 1, by, BattleOpacityHelper.applyOpacity(0xFF000000 | badge.accentRgb, opacity));
            AttachedPanelRenderer.text(gui, font, badge.counter, bx, by + 1, 0xFFFFFFFF, scale);
        }
        gui.method_51448().method_22909();
    }

    // ---- Badge sources (read the BattleMessageSubscriber caches).

    /** Compact countdown: "∞" indefinite, empty when expired, "n/n+3" when possibly extended. */
    private static String turns(int left, boolean extendable, boolean known) {
        // Examples: −1 gives "∞"; 0 gives "", so drawBadge skips the overlay; 5 extendable but
        // unknown gives "5/8"; 5 otherwise gives "5".
        if (left < 0) {
            return "\u221E";
        }
        if (left == 0) {
            return "";
        }
        return extendable && !known ? (left + "/" + (left + 3)) : Integer.toString(left);
    }

    /**
     * This parallels turns(). A count of 0 yields an empty list, so the tooltip shows only the
     * hint lines.
     */
    private static List<String> turnInfo(int left, boolean extendable, boolean known, String detail) {
        List<String> info = new ArrayList<>();
        if (left < 0) {
            info.add("Lasts until the Pok\u00E9mon that set it leaves the field.");
        } else if (left > 0) {
            if (extendable && !known) {
                info.add("Turns left: " + left + " (or " + (left + 3) + " if the setter holds " + detail + ")");
            } else {
                info.add("Turns left: " + left);
            }
        }
        return info;
    }

    private static List<Badge> centerBadges() {
        List<Badge> out = new ArrayList<>();
        String weather = BattleMessageSubscriber.getCurrentWeather();
        // Any weather name not matched below, other than empty, falls to the default snow case
        // with its icon and hint.
        if (weather != null && !weather.isEmpty()) {
            int wTurns = BattleMessageSubscriber.getWeatherTurns();
            boolean wKnown = BattleMessageSubscriber.isWeatherRockKnown();
            String icon, rockHint, rockName;
            int accent;
            switch (weather) {
                case "Sun", "Harsh Sunlight" -> {
                    icon = "weather_sun"; accent = 0xFFB347;
                    rockHint = weather.equals("Sun")
                            ? "Fire moves \u00D71.5, Water moves \u00D70.5. Solar Beam needs no charge."
                            : "Extremely harsh sunlight: Water moves fail.";
                    rockName = "Heat Rock";
                }
                case "Rain", "Heavy Rain" -> {
                    icon = "weather_rain"; accent = 0x6FA8FF;
                    rockHint = weather.equals("Rain")
                            ? "Water moves \u00D71.5, Fire moves \u00D70.5. Thunder & Hurricane never miss."
                            : "Heavy rain: Fire moves fail.";
                    rockName = "Damp Rock";
                }
                case "Sandstorm" -> { icon = "weather_sand"; accent = 0xD9B26F;
                    rockHint = "Rock types get +50% Sp. Def. Non Rock/Ground/Steel lose 1/16 HP each turn.";
                    rockName = "Smooth Rock"; }
                case "Hail" -> { icon = "weather_hail"; accent = 0xA8D8FF;
                    rockHint = "Non Ice types lose 1/16 HP each turn. Blizzard never misses.";
                    rockName = "Icy Rock"; }
                case "Strong Winds" -> { icon = "weather_wind"; accent = 0x7FD8C8;
                    // The empty rockName makes Strong Winds non-extendable, so its counter is
                    // always the plain turn count or "∞".
                    rockHint = "Moves super effective on Flying types become neutral."; rockName = ""; }
                default -> { icon = "weather_snow"; accent = 0xCFF3FF;
                    rockHint = "Ice types get +50% Defense. Blizzard never misses.";
                    rockName = "Icy Rock"; }
            }
            List<String> info = new ArrayList<>();
            info.add(rockHint);
            // Having a rock name is what marks weather as extendable. wKnown decides whether the
            // "n/n+3" form is dropped.
            info.addAll(turnInfo(wTurns, !rockName.isEmpty(), wKnown, rockName));
            out.add(new Badge(tex("plus/" + icon), weather, turns(wTurns, !rockName.isEmpty(), wKnown), accent, info));
        }

        String terrain = BattleMessageSubscriber.getCurrentTerrain();
        if (terrain != null && !terrain.isEmpty()) {
            int tTurns = BattleMessageSubscriber.getTerrainTurns();
            // Terrain is matched by lowercase substring. Anything not electric, grassy or misty is
            // shown as psychic terrain.
            String icon, hint, tname = terrain.toLowerCase();
            int accent;
            if (tname.contains("electric")) { icon = "terrain_electric"; accent = 0xFFE14A;
                hint = "Grounded Pok\u00E9mon: Electric moves \u00D71.3 and can't fall asleep."; }
            else if (tname.contains("grassy")) { icon = "terrain_grassy"; accent = 0x7CDB6A;
                hint = "Grounded Pok\u00E9mon: Grass moves \u00D71.3, heal 1/16 HP per turn. Earthquake/Bulldoze halved."; }
            else if (tname.contains("misty")) { icon = "terrain_misty"; accent = 0xFF9AD5;
                hint = "Grounded Pok\u00E9mon: Dragon moves halved, protected from status conditions."; }
            else { icon = "terrain_psychic"; accent = 0xC77DFF;
                hint = "Grounded Pok\u00E9mon: Psychic moves \u00D71.3, protected from priority moves."; }
            List<String> info = new ArrayList<>();
            info.add(hint);
            // Terrain is always treated as extendable with the item unknown. A 5-turn terrain
            // therefore shows "5/8".
            info.addAll(turnInfo(tTurns, true, false, "a Terrain Extender"));
            out.add(new Badge(tex("plus/" + icon), terrain, turns(tTurns, true, false), accent, info));
        }

        addRoom(out, BattleMessageSubscriber.getTrickRoomTurns(), "room_trick", "Trick Room", 0xFF6FD8,
                "The slower Pok\u00E9mon moves first (within the same priority).");
        addRoom(out, BattleMessageSubscriber.getGravityTurns(), "room_gravity", "Gravity", 0xB38CFF,
                "Everyone is grounded, accuracy \u00D71.67, flying moves can't be used.");
        addRoom(out, BattleMessageSubscriber.getWonderRoomTurns(), "room_wonder", "Wonder Room", 0x6FA8FF,
                "Defense and Sp. Def are swapped.");
        addRoom(out, BattleMessageSubscriber.getMagicRoomTurns(), "room_magic", "Magic Room", 0xC77DFF,
                "Held items have no effect.");
        return out;
    }

    private static void addRoom(List<Badge> out, int turns, String icon, String name, int accent, String hint) {
        // Rooms appear only for a positive count. They are passed as non-extendable and known, so
        // the counter is always a plain number.
        if (turns > 0) {
            List<String> info = new ArrayList<>();
            info.add(hint);
            info.addAll(turnInfo(turns, false, true, ""));
            out.add(new Badge(tex("plus/" + icon), name, Integer.toString(turns), accent, info));
        }
    }

    private static List<Badge> sideBadges(String side) {
        List<Badge> out = new ArrayList<>();
        // Only the exact string "player" is labelled as your side. Any other value is labelled as
        // the opponent's side.
        String who = "player".equals(side) ? "Your side" : "Opponent's side";
        Map<String, Integer> h = BattleMessageSubscriber.getHazardsForSide(side);
        // A null hazard map skips all four hazards. The same applies to screens below.
        if (h != null) {
            addHazard(out, h, "Stealth Rock", "stealth_rock", 0xC9A36B, who,
                    "Switch-ins take Rock-type damage (12.5% if neutral, up to 50%).");
            addHazard(out, h, "Spikes", "spikes", 0xE0A060, who,
                    "Grounded switch-ins lose 1/8, 1/6 or 1/4 HP (1, 2 or 3 layers).");
            addHazard(out, h, "Toxic Spikes", "toxic_spikes", 0xC77DFF, who,
                    "Grounded switch-ins are poisoned (badly poisoned with 2 layers). A grounded Poison type removes them.");
            addHazard(out, h, "Sticky Web", "sticky_web", 0xD8E86A, who,
                    "Grounded switch-ins get \u22121 Speed.");
        }
        Map<String, Integer> s = BattleMessageSubscriber.getScreensForSide(side);
        if (s != null) {
            // Light Clay knowledge only matters for Reflect, Light Screen and Aurora Veil. The
            // other three screens pass non-extendable and known, which yields a plain count.
            boolean clay = BattleMessageSubscriber.isLightClayKnown();
            addScreen(out, s, "Reflect", "screen_reflect", 0xFFA15C, true, clay, who,
                    "Physical damage taken is halved.");
            addScreen(out, s, "Light Screen", "screen_light", 0xFFE14A, true, clay, who,
                    "Special damage taken is halved.");
            addScreen(out, s, "Aurora Veil", "screen_veil", 0x7FE8F5, true, clay, who,
                    "Physical and special damage taken is halved.");
            addScreen(out, s, "Safeguard", "screen_safeguard", 0x7CDB9A, false, true, who,
                    "Protected from status conditions and confusion.");
            addScreen(out, s, "Mist", "screen_mist", 0xC8D8E0, false, true, who,
                    "Stats can't be lowered by the opponent.");
            addScreen(out, s, "Lucky Chant", "screen_luckychant", 0xC8E86A, false, true, who,
                    "The opponent can't land critical hits.");
        }
        int tail = BattleMessageSubscriber.getTailwindTurns(side);
        // Tailwind shows only for a positive count. Unlike the screens, it never shows "∞" or an
        // extended form.
        if (tail > 0) {
            List<String> info = new ArrayList<>();
            info.add(who);
            info.add("Speed is doubled.");
            info.add("Turns left: " + tail);
            out.add(new Badge(tex("tailwind"), "Tailwind", Integer.toString(tail), 0x8FD8FF, info));
        }
        // Volatile badges are appended last, so they sit farthest along the row from their side's
        // tiles.
        for (VolatileTracker.Badge vb : VolatileTracker.badges(side)) {
            out.add(new Badge(tex("plus/" + vb.icon()), vb.title(), vb.counter(), vb.accent(), vb.info()));
        }
        return out;
    }

    private static void addHazard(List<Badge> out, Map<String, Integer> h, String name, String icon, int accent, String who, String hint) {
        // Hazards are looked up by their exact display name. A missing entry or a count of zero
        // adds nothing.
        Integer layers = h.get(name);
        if (layers != null && layers > 0) {
            List<String> info = new ArrayList<>();
            info.add(who);
            info.add(hint);
            // Stealth Rock and Sticky Web get no layer line. Spikes and Toxic Spikes list their
            // count.
            if (!name.equals("Stealth Rock") && !name.equals("Sticky Web")) {
                info.add("Layers: " + layers);
            }
            info.add("Removed by Rapid Spin, Defog, Mortal Spin, Tidy Up or Court Change.");
            // The counter shows "×2" or "×3" only above one layer. A single layer gives an empty
            // counter, so no overlay is drawn.
            out.add(new Badge(tex(icon), name, layers > 1 ? "\u00D7" + layers : "", accent, info));
        }
    }

    private static void addScreen(List<Badge> out, Map<String, Integer> s, String name, String icon, int accent,
                                  boolean clayApplies, boolean clayKnown, String who, String hint) {
        // Screens follow the hazard rule: a missing or non-positive turn count adds no chip.
        Integer turns = s.get(name);
        if (turns != null && turns > 0) {
            List<String> info = new ArrayList<>();
            info.add(who);
            info.add(hint);
            info.addAll(turnInfo(turns, clayApplies, clayKnown, "Light Clay"));
            out.add(new Badge(tex("plus/" + icon), name, turns(turns, clayApplies, clayKnown), accent, info));
        }
    }
}
