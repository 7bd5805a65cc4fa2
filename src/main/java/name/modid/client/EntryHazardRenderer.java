/*
 * Draws entry hazard icons (Stealth Rock, Spikes, Toxic Spikes, Sticky Web, Curse) for both battle
 * sides on each HUD render, using hazard counts that BattleMessageSubscriber keeps under "player"
 * and "opponent". render picks an anchor point per side from the number of Pokémon per side,
 * shifted for singles. In doubles and triples with custom top tiles enabled, the anchor is placed
 * below the lowest tile laid out by CustomBattleTileRenderer. renderHazards then stacks one row
 * per present hazard downward from the anchor, left-aligned for the player and right-aligned
 * toward the screen edge for the opponent, each icon with its own hover tooltip.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.class_1044;
import net.minecraft.class_1047;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

public class EntryHazardRenderer {
    private static final class_2960 TEXTURE_STEALTH_ROCK = class_2960.method_60654("cobblemon-battle-extras:textures/gui/stealth_rock.png");
    private static final class_2960 TEXTURE_SPIKES = class_2960.method_60654("cobblemon-battle-extras:textures/gui/spikes.png");
    private static final class_2960 TEXTURE_TOXIC_SPIKES = class_2960.method_60654("cobblemon-battle-extras:textures/gui/toxic_spikes.png");
    private static final class_2960 TEXTURE_STICKY_WEB = class_2960.method_60654("cobblemon-battle-extras:textures/gui/sticky_web.png");
    /**
     * Legacy and alternate names are tried in order at draw time by resolveFirstExistingTexture;
     * the first one present in resources is used.
     */
    private static final class_2960 TEXTURE_STICKY_WEB_LEGACY = class_2960.method_60654("cobblemon-battle-extras:textures/gui/stickyweb.png");
    private static final class_2960 TEXTURE_CURSE = class_2960.method_60654("cobblemon-battle-extras:textures/gui/curse.png");
    private static final class_2960 TEXTURE_CURSE_ALT = class_2960.method_60654("cobblemon-battle-extras:textures/gui/curse_icon.png");
    private static final class_2960 TEXTURE_CURSE_ALT2 = class_2960.method_60654("cobblemon-battle-extras:textures/gui/cursed.png");

    /**
     * Each icon draws the full 64x64 texture scaled into 16x16. With 2 pixels of spacing, each row
     * or column step is 18 pixels.
     */
    private static final int ICON_SIZE = 16;
    private static final int ICON_TEXTURE_SIZE = 64;
    private static final int ICON_SPACING = 2;

    /**
     * Singles anchors are shifted later by the SINGLES constants. The player lands at x 70-22 = 48
     * and y 45+24 = 69, or 77 with custom tiles (45+8+24). The opponent lands 48 pixels from the
     * right edge.
     */
    private static final int PLAYER_X_SINGLE = 70;
    private static final int PLAYER_Y_SINGLE = 45;
    private static final int OPPONENT_X_RIGHT_PAD_SINGLE = 70;
    private static final int OPPONENT_Y_SINGLE = 45;
    private static final int SINGLES_PLAYER_X_SHIFT = -22;
    private static final int SINGLES_OPPONENT_X_SHIFT = 22;
    private static final int SINGLES_Y_SHIFT = 24;
    private static final int CUSTOM_TILE_SINGLE_Y_OFFSET = 8;
    private static final int PLAYER_X_DOUBLE = 6;
    private static final int PLAYER_Y_DOUBLE = 78;
    private static final int OPPONENT_X_RIGHT_PAD_DOUBLE = 6;
    private static final int OPPONENT_Y_DOUBLE = 78;
    private static final int PLAYER_X_TRIPLE = 6;
    private static final int PLAYER_Y_TRIPLE = 114;
    private static final int OPPONENT_X_RIGHT_PAD_TRIPLE = 6;
    private static final int OPPONENT_Y_TRIPLE = 114;
    /**
     * Used only when custom tiles are enabled in doubles or triples: the stat-strip offset applies
     * with edge stat tabs, then the doubles or triples pad is added.
     */
    private static final int CUSTOM_TILE_COMPACT_STAGE_STRIP_OFFSET = 18;
    private static final int CUSTOM_TILE_DOUBLE_HAZARD_PAD = 10;
    private static final int CUSTOM_TILE_TRIPLE_HAZARD_PAD = 6;

    /**
     * Any Throwable from a frame's render is swallowed, so a failure does not escape the HUD
     * render callback.
     */
    public static void init() {
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            try {
                render(gui);
            } catch (Throwable ignored) {
            }
        });
        CobblemonBattleInfoClient.debug("EntryHazardRenderer initialized");
    }

    private static void render(class_332 gui) {
        if (FieldHud.active()) return;
        if (!BattleExtrasConfig.isEntryHazardsEnabled()) return;

        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();

        if (battle == null) return;

        // Values other than 2 or 3 fall back to the singles constants in every switch below.
        int pokemonPerSide = battle.getBattleFormat().getBattleType().getPokemonPerSide();
        boolean isCompact = pokemonPerSide > 1;

        class_310 mc = class_310.method_1551();
        int screenWidth = mc.method_22683().method_4486();

        // When tooltips cannot be drawn, NaN coordinates are passed on to the hover tests.
        double mouseX = BattleHudTooltipHelper.canRenderTooltips(mc) ? BattleHudTooltipHelper.getMouseGuiX(mc) : Double.NaN;
        double mouseY = BattleHudTooltipHelper.canRenderTooltips(mc) ? BattleHudTooltipHelper.getMouseGuiY(mc) : Double.NaN;

        float opacity = BattleOpacityHelper.getBattleOpacity();

        Map<String, Integer> playerHazards = BattleMessageSubscriber.getHazardsForSide("player");
        Map<String, Integer> opponentHazards = BattleMessageSubscriber.getHazardsForSide("opponent");

        int playerX = switch (pokemonPerSide) {
            case 2 -> PLAYER_X_DOUBLE;
            case 3 -> PLAYER_X_TRIPLE;
            default -> PLAYER_X_SINGLE;
        };
        int playerY = switch (pokemonPerSide) {
            case 2 -> PLAYER_Y_DOUBLE;
            case 3 -> PLAYER_Y_TRIPLE;
            default -> PLAYER_Y_SINGLE;
        };
        // In compact formats with custom tiles, the Y from the switch is discarded and replaced by
        // a tile-derived Y. Singles only adds 8 pixels.
        if (pokemonPerSide == 1 && BattleExtrasConfig.useCustomTopBattleTiles()) {
            playerY += CUSTOM_TILE_SINGLE_Y_OFFSET;
        } else if (pokemonPerSide > 1 && BattleExtrasConfig.useCustomTopBattleTiles()) {
            playerY = resolveCompactCustomTileHazardY(mc, battle, true, pokemonPerSide);
        }
        // Applied after the custom-tile adjustment, so the two singles offsets add together.
        if (pokemonPerSide == 1) {
            playerX += SINGLES_PLAYER_X_SHIFT;
            playerY += SINGLES_Y_SHIFT;
        }

        renderHazards(gui, mc, playerHazards, playerX, playerY, false, opacity, isCompact, mouseX, mouseY);

        int opponentXPad = switch (pokemonPerSide) {
            case 2 -> OPPONENT_X_RIGHT_PAD_DOUBLE;
            case 3 -> OPPONENT_X_RIGHT_PAD_TRIPLE;
            default -> OPPONENT_X_RIGHT_PAD_SINGLE;
        };
        int opponentY = switch (pokemonPerSide) {
            case 2 -> OPPONENT_Y_DOUBLE;
            case 3 -> OPPONENT_Y_TRIPLE;
            default -> OPPONENT_Y_SINGLE;
        };
        if (pokemonPerSide == 1 && BattleExtrasConfig.useCustomTopBattleTiles()) {
            opponentY += CUSTOM_TILE_SINGLE_Y_OFFSET;
        } else if (pokemonPerSide > 1 && BattleExtrasConfig.useCustomTopBattleTiles()) {
            opponentY = resolveCompactCustomTileHazardY(mc, battle, false, pokemonPerSide);
        }
        if (pokemonPerSide == 1) {
            // Subtracting the shift moves the right-side anchor inward: 70-22 gives a 48-pixel
            // pad, mirroring the player's x of 48.
            opponentXPad -= SINGLES_OPPONENT_X_SHIFT;
            opponentY += SINGLES_Y_SHIFT;
        }
        // This is the right edge of the icons; renderHazards subtracts icon widths from it when
        // aligning right.
        int opponentX = screenWidth - opponentXPad;

        renderHazards(gui, mc, opponentHazards, opponentX, opponentY, true, opacity, isCompact, mouseX, mouseY);
    }

    /**
     * Starts from the default Y for the format and raises it to the bottom of each tile, so
     * hazards never move above the default position. Only active slots with a battle Pokémon get a
     * tile rank. Example for doubles on the player side: a lowest tile at y 40 with height 30
     * keeps 78. Edge stat tabs raise it to 96, and the doubles pad gives 106. A null side returns
     * the plain default.
     */
    private static int resolveCompactCustomTileHazardY(class_310 mc, ClientBattle battle, boolean playerSide, int pokemonPerSide) {
        ClientBattleSide side = playerSide
                ? BattleSideHelper.getPlayerSide(battle)
                : BattleSideHelper.getOpponentSide(battle);
        if (side == null) {
            return switch (pokemonPerSide) {
                case 2 -> playerSide ? PLAYER_Y_DOUBLE : OPPONENT_Y_DOUBLE;
                case 3 -> playerSide ? PLAYER_Y_TRIPLE : OPPONENT_Y_TRIPLE;
                default -> playerSide ? PLAYER_Y_SINGLE : OPPONENT_Y_SINGLE;
            };
        }

        int rank = 0;
        int bottomY = switch (pokemonPerSide) {
            case 2 -> playerSide ? PLAYER_Y_DOUBLE : OPPONENT_Y_DOUBLE;
            case 3 -> playerSide ? PLAYER_Y_TRIPLE : OPPONENT_Y_TRIPLE;
            default -> playerSide ? PLAYER_Y_SINGLE : OPPONENT_Y_SINGLE;
        };
        // Place hazards below the lowest custom tile on this side
        for (var actor : side.getActors()) {
            for (var activePokemon : actor.getActivePokemon()) {
                if (activePokemon.getBattlePokemon() != null) {
                    CustomBattleTileRenderer.TilePlacement placement =
                            CustomBattleTileRenderer.calculateTilePlacement(mc, battle, activePokemon, playerSide, rank, true);
                    bottomY = Math.max(bottomY, placement.y() + placement.height());
                    rank++;
                }
            }
        }
        if (BattleExtrasConfig.useEdgeStatTabs()) {
            bottomY += CUSTOM_TILE_COMPACT_STAGE_STRIP_OFFSET;
        }
        return bottomY + (pokemonPerSide == 2 ? CUSTOM_TILE_DOUBLE_HAZARD_PAD : CUSTOM_TILE_TRIPLE_HAZARD_PAD);
    }

    /**
     * Row order is fixed. offsetY grows by 18 only for drawn rows, so absent hazards leave no gap.
     * Texture existence is looked up on every call, once per side per frame.
     */
    private static void renderHazards(class_332 gui, class_310 mc, Map<String, Integer> hazards, int x, int y, boolean alignRight, float opacity, boolean isCompact, double mouseX, double mouseY) {
        if (hazards == null || hazards.isEmpty()) return;

        int offsetY = 0;
        class_2960 stickyWebTexture = resolveFirstExistingTexture(mc, TEXTURE_STICKY_WEB, TEXTURE_STICKY_WEB_LEGACY);
        class_2960 curseTexture = resolveFirstExistingTexture(mc, TEXTURE_CURSE, TEXTURE_CURSE_ALT, TEXTURE_CURSE_ALT2);

        Integer stealthRock = hazards.get("Stealth Rock");
        if (stealthRock != null && stealthRock > 0) {
            int drawX = alignRight ? x - ICON_SIZE : x;
            renderIconWithTooltip(gui, TEXTURE_STEALTH_ROCK, drawX, y + offsetY, opacity, mouseX, mouseY, class_2561.method_43470("Stealth Rock"));
            offsetY += ICON_SIZE + ICON_SPACING;
        }

        Integer spikes = hazards.get("Spikes");
        if (spikes != null && spikes > 0) {
            // At most 3 Spikes and 2 Toxic Spikes icons are drawn, while the tooltip shows the
            // full count. For 3 Spikes, totalWidth = 3*16 + 2*2 = 52; right-aligned, the icons
            // start at x-52, x-34 and x-16.
            int iconCount = Math.min(spikes, 3);
            int totalWidth = iconCount * ICON_SIZE + (iconCount - 1) * ICON_SPACING;
            int startX = alignRight ? x - totalWidth : x;

            for (int i = 0; i < iconCount; i++) {
                int iconX = startX + i * (ICON_SIZE + ICON_SPACING);
                renderIconWithTooltip(gui, TEXTURE_SPIKES, iconX, y + offsetY, opacity, mouseX, mouseY, class_2561.method_43470(formatLayerTooltip("Spikes", spikes)));
            }
            offsetY += ICON_SIZE + ICON_SPACING;
        }

        Integer toxicSpikes = hazards.get("Toxic Spikes");
        if (toxicSpikes != null && toxicSpikes > 0) {
            int iconCount = Math.min(toxicSpikes, 2);
            int totalWidth = iconCount * ICON_SIZE + (iconCount - 1) * ICON_SPACING;
            int startX = alignRight ? x - totalWidth : x;

            for (int i = 0; i < iconCount; i++) {
                int iconX = startX + i * (ICON_SIZE + ICON_SPACING);
                renderIconWithTooltip(gui, TEXTURE_TOXIC_SPIKES, iconX, y + offsetY, opacity, mouseX, mouseY, class_2561.method_43470(formatLayerTooltip("Toxic Spikes", toxicSpikes)));
            }
            offsetY += ICON_SIZE + ICON_SPACING;
        }

        Integer stickyWeb = hazards.get("Sticky Web");
        // The Sticky Web and Curse rows are skipped when none of their texture candidates exists.
        if (stickyWeb != null && stickyWeb > 0 && stickyWebTexture != null) {
            int drawX = alignRight ? x - ICON_SIZE : x;
            renderIconWithTooltip(gui, stickyWebTexture, drawX, y + offsetY, opacity, mouseX, mouseY, class_2561.method_43470("Sticky Web"));
            offsetY += ICON_SIZE + ICON_SPACING;
        }

        Integer curse = hazards.get("Curse");
        if (curse != null && curse > 0 && curseTexture != null) {
            int drawX = alignRight ? x - ICON_SIZE : x;
            renderIconWithTooltip(gui, curseTexture, drawX, y + offsetY, opacity, mouseX, mouseY, class_2561.method_43470("Curse"));
            offsetY += ICON_SIZE + ICON_SPACING;
        }
    }

    /**
     * Produces text such as "Spikes x2". The count is raised to at least 1.
     */
    private static String formatLayerTooltip(String label, int layers) {
        return label + " x" + Math.max(1, layers);
    }

    /**
     * The icon is drawn before its tooltip, so the tooltip is layered over it. The hover box is
     * the icon's own 16x16 area.
     */
    private static void renderIconWithTooltip(class_332 gui, class_2960 texture, int x, int y, float opacity, double mouseX, double mouseY, class_2561 tooltip) {
        renderIcon(gui, texture, x, y, opacity);
        if (BattleHudTooltipHelper.isHovered(mouseX, mouseY, x, y, ICON_SIZE, ICON_SIZE)) {
            BattleHudTooltipHelper.renderCompactThemedTooltip(gui, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Blending is enabled so that the opacity set in the shader color alpha takes effect on the
     * icon.
     */
    private static void renderIcon(class_332 gui, class_2960 texture, int x, int y, float opacity) {
        class_1044 abstractTexture = class_310.method_1551().method_1531().method_34590(texture, class_1047.method_4540());
        abstractTexture.method_4527(true, false);

        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, opacity);

        gui.method_25293(texture, x, y, ICON_SIZE, ICON_SIZE, 0.0f, 0.0f, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE);

        // Resets the shader color to opaque white so later HUD drawing is not tinted by this
        // icon's opacity.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Null candidates are skipped. Returns the first candidate whose resource lookup is present,
     * or null when none is found.
     */
    private static class_2960 resolveFirstExistingTexture(class_310 mc, class_2960... candidates) {
        for (class_2960 candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            if (mc.method_1478().method_14486(candidate).isPresent()) {
                return candidate;
            }
        }
        return null;
    }
}
