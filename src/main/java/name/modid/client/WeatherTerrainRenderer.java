/*
 * Draws a centered stack of battle field-state rows on the HUD while a battle is running: the
 * weather, the terrain and several timed field effects, each with its remaining turn count. init
 * hooks render into the platform HUD event. Each frame, render pulls the current state from
 * BattleMessageSubscriber's static getters, skips anything empty or at zero turns, and draws one
 * shadowed text row per active item on a translucent box. Rows start at y = 20 and move down 14
 * pixels each. The helper methods turn the battle's weather and terrain names into display text
 * and colours.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.mojang.blaze3d.systems.RenderSystem;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Anzeige von Wetter und Terrain
 */
public class WeatherTerrainRenderer {
    
    /**
     * Colours are ARGB with a full 0xFF alpha byte. The battle opacity is applied through
     * BattleOpacityHelper at draw time, not stored here.
     */
    private static final int WEATHER_COLOR_SANDSTORM = 0xFFD4A574;
    private static final int WEATHER_COLOR_RAIN = 0xFF6B8FD4;
    private static final int WEATHER_COLOR_SUN = 0xFFFFD700;
    private static final int WEATHER_COLOR_SNOW = 0xFFADD8E6;
    
    /**
     * Matched against the exact terrain names in getTerrainColor. Any other terrain draws in
     * white.
     */
    private static final int TERRAIN_COLOR_ELECTRIC = 0xFFFFFF00;
    private static final int TERRAIN_COLOR_GRASSY = 0xFF00FF00;
    private static final int TERRAIN_COLOR_PSYCHIC = 0xFFFF69B4;
    private static final int TERRAIN_COLOR_MISTY = 0xFFE6E6FA;
    
    /**
     * Some effect colours repeat others: Trick Room shares the Psychic Terrain pink, Water Sport
     * the rain blue, and Magic Room the sun gold.
     */
    private static final int PERISH_SONG_COLOR = 0xFFE6A6FF;
    private static final int TRICK_ROOM_COLOR = 0xFFFF69B4;
    private static final int WATER_SPORT_COLOR = 0xFF6B8FD4;
    private static final int MUD_SPORT_COLOR = 0xFF8B6914;
    private static final int GRAVITY_COLOR = 0xFF9966CC;
    private static final int WONDER_ROOM_COLOR = 0xFFFF00FF;
    private static final int MAGIC_ROOM_COLOR = 0xFFFFD700;
    
    /**
     * Registers the per-frame HUD callback through the platform Services layer, so it must run
     * once during client setup for anything to be drawn.
     */
    public static void init() {
        Services.EVENTS.registerHudRender((graphics, deltaTracker) -> {
            // errors while rendering are swallowed so the HUD event keeps running
            try { WeatherTerrainRenderer.render(graphics); } catch (Throwable ignored) {}
        });
        CobblemonBattleInfoClient.debug("WeatherTerrainRenderer initialized");
    }
    
    /**
     * Renders the rows in a fixed order: weather, terrain, Perish Song, Trick Room, Gravity,
     * Wonder Room, Magic Room, Water Sport, Mud Sport. An inactive item leaves no gap, because y
     * only advances after a row is drawn.
     */
    private static void render(class_332 graphics) {
        // New unified Field HUD replaces this
        if (FieldHud.active()) return;

        // The config toggle and the active-battle check both run before any state is read, so
        // nothing is drawn outside battles.
        if (!BattleExtrasConfig.isWeatherTerrainEnabled()) return;

        if (CobblemonClient.INSTANCE.getBattle() == null) return;

        class_310 minecraft = class_310.method_1551();
        // Both the client instance and its field_1724 must be present before the font and window
        // size can be used.
        if (minecraft == null || minecraft.field_1724 == null) return;
        
        // The state is read fresh every frame from BattleMessageSubscriber's static getters, so
        // this class keeps no state of its own.
        String weather = BattleMessageSubscriber.getCurrentWeather();
        String terrain = BattleMessageSubscriber.getCurrentTerrain();
        int weatherTurns = BattleMessageSubscriber.getWeatherTurns();
        int terrainTurns = BattleMessageSubscriber.getTerrainTurns();
        
        int perishSongTurns = BattleMessageSubscriber.getPerishSongTurns();
        int trickRoomTurns = BattleMessageSubscriber.getTrickRoomTurns();
        int waterSportTurns = BattleMessageSubscriber.getWaterSportTurns();
        int mudSportTurns = BattleMessageSubscriber.getMudSportTurns();
        int gravityTurns = BattleMessageSubscriber.getGravityTurns();
        int wonderRoomTurns = BattleMessageSubscriber.getWonderRoomTurns();
        int magicRoomTurns = BattleMessageSubscriber.getMagicRoomTurns();
        
        // An empty weather or terrain string counts as absent. This guard is also what keeps null
        // away from the string switches below.
        boolean hasWeather = weather != null && !weather.isEmpty();
        boolean hasTerrain = terrain != null && !terrain.isEmpty();
        // Only a strictly positive count makes a timed effect active. Zero or negative counts hide
        // its row completely.
        boolean hasPerishSong = perishSongTurns > 0;
        boolean hasTrickRoom = trickRoomTurns > 0;
        boolean hasWaterSport = waterSportTurns > 0;
        boolean hasMudSport = mudSportTurns > 0;
        boolean hasGravity = gravityTurns > 0;
        boolean hasWonderRoom = wonderRoomTurns > 0;
        boolean hasMagicRoom = magicRoomTurns > 0;
        
        // Returning here when nothing is active avoids changing blend state on frames with nothing
        // to draw.
        if (!hasWeather && !hasTerrain && !hasPerishSong && 
            !hasTrickRoom && !hasWaterSport && !hasMudSport && !hasGravity &&
            !hasWonderRoom && !hasMagicRoom) return;
        
        // Blending is needed so the half-transparent background and the faded text colours mix
        // with the scene behind them.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        
        float opacity = BattleOpacityHelper.getBattleOpacity();
        class_327 font = minecraft.field_1772;
        int screenWidth = minecraft.method_22683().method_4486();
        // The first row's text sits 20 pixels from the top of the screen.
        int y = 20;
        
        if (hasWeather) {
            // Weather is shown as the raw name from the battle, not as a translated string.
            String displayName = getWeatherKey(weather);
            String text;
            // The weather turn count picks the suffix. For example, -1 gives "Sun (∞)", 3 gives
            // "Rain (3)", and 0 gives just "Rain".
            if (weatherTurns < 0) {
                text = displayName + " (∞)";
            } else if (weatherTurns > 0) {
                text = displayName + " (" + weatherTurns + ")";
            } else {
                text = displayName;
            }
            int color = BattleOpacityHelper.applyOpacity(getWeatherColor(weather), opacity);
            // The background is black with alpha 0x80, about half transparent, before the battle
            // opacity scales it further.
            int bgColor = BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            // Centers the text horizontally. For example, with a screen width of 320 and a text
            // width of 60, x = (320 - 60) / 2 = 130.
            int x = (screenWidth - font.method_1727(text)) / 2;
            
            // The box pads 4 pixels left and right and spans from y - 2 to y + 10. In the 130/60
            // example it runs from x 126 to 194.
            graphics.method_25294(x - 4, y - 2, x + font.method_1727(text) + 4, y + 10, bgColor);
            graphics.method_51433(font, text, x, y, color, true);
            // Each row takes 14 pixels: a 12-pixel box plus a 2-pixel gap.
            y += 14;
        }
        
        if (hasTerrain) {
            // The terrain name is mapped to a translation key. Unknown names are passed through as
            // the key itself, so the lookup can only resolve them if a matching entry exists.
            String displayName = class_2561.method_43471(getTerrainKey(terrain)).getString();
            // Unlike weather, terrain has no infinite marker. Any count of 0 or below shows only
            // the name.
            String text = terrainTurns > 0 ? displayName + " (" + terrainTurns + ")" : displayName;
            int color = BattleOpacityHelper.applyOpacity(getTerrainColor(terrain), opacity);
            int bgColor = BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int x = (screenWidth - font.method_1727(text)) / 2;
            
            graphics.method_25294(x - 4, y - 2, x + font.method_1727(text) + 4, y + 10, bgColor);
            graphics.method_51433(font, text, x, y, color, true);
            y += 14;
        }
        
        if (hasPerishSong) {
            // Perish Song takes its label from a Cobblemon move key. The other effects use field.*
            // keys.
            String displayName = class_2561.method_43471("cobblemon.move.perishsong").getString();
            String text = displayName + " (" + perishSongTurns + ")";
            int color = BattleOpacityHelper.applyOpacity(PERISH_SONG_COLOR, opacity);
            int bgColor = BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int x = (screenWidth - font.method_1727(text)) / 2;
            
            graphics.method_25294(x - 4, y - 2, x + font.method_1727(text) + 4, y + 10, bgColor);
            graphics.method_51433(font, text, x, y, color, true);
            y += 14;
        }
        
        if (hasTrickRoom) {
            String displayName = class_2561.method_43471("field.trick_room").getString();
            String text = displayName + " (" + trickRoomTurns + ")";
            int color = BattleOpacityHelper.applyOpacity(TRICK_ROOM_COLOR, opacity);
            int bgColor = BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int x = (screenWidth - font.method_1727(text)) / 2;
            
            graphics.method_25294(x - 4, y - 2, x + font.method_1727(text) + 4, y + 10, bgColor);
            graphics.method_51433(font, text, x, y, color, true);
            y += 14;
        }
        
        if (hasGravity) {
            String displayName = class_2561.method_43471("field.gravity").getString();
            String text = displayName + " (" + gravityTurns + ")";
            int color = BattleOpacityHelper.applyOpacity(GRAVITY_COLOR, opacity);
            int bgColor = BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int x = (screenWidth - font.method_1727(text)) / 2;
            
            graphics.method_25294(x - 4, y - 2, x + font.method_1727(text) + 4, y + 10, bgColor);
            graphics.method_51433(font, text, x, y, color, true);
            y += 14;
        }
        
        if (hasWonderRoom) {
            String displayName = class_2561.method_43471("field.wonder_room").getString();
            String text = displayName + " (" + wonderRoomTurns + ")";
            int color = BattleOpacityHelper.applyOpacity(WONDER_ROOM_COLOR, opacity);
            int bgColor = BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int x = (screenWidth - font.method_1727(text)) / 2;
            
            graphics.method_25294(x - 4, y - 2, x + font.method_1727(text) + 4, y + 10, bgColor);
            graphics.method_51433(font, text, x, y, color, true);
            y += 14;
        }
        
        if (hasMagicRoom) {
            String displayName = class_2561.method_43471("field.magic_room").getString();
            String text = displayName + " (" + magicRoomTurns + ")";
            int color = BattleOpacityHelper.applyOpacity(MAGIC_ROOM_COLOR, opacity);
            int bgColor = BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int x = (screenWidth - font.method_1727(text)) / 2;
            
            graphics.method_25294(x - 4, y - 2, x + font.method_1727(text) + 4, y + 10, bgColor);
            graphics.method_51433(font, text, x, y, color, true);
            y += 14;
        }
        
        // Water Sport mit Feuer-Type-Icon
        if (hasWaterSport) {
            String displayName = class_2561.method_43471("field.water_sport").getString();
            String text = displayName + " (" + waterSportTurns + ")";
            int color = BattleOpacityHelper.applyOpacity(WATER_SPORT_COLOR, opacity);
            int bgColor = BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            // The row width covers the text, a 4-pixel gap, the 10-pixel icon and the measured
            // width of " v". The whole group is centered using that total.
            int iconSize = 10;
            int arrowWidth = font.method_1727(" v");
            int totalWidth = font.method_1727(text) + 4 + iconSize + arrowWidth;
            int x = (screenWidth - totalWidth) / 2;
            
            graphics.method_25294(x - 4, y - 2, x + totalWidth + 4, y + 10, bgColor);
            graphics.method_51433(font, text, x, y, color, true);
            
            // The icon starts 4 pixels after the text, inside the widened background box.
            int iconX = x + font.method_1727(text) + 4;
            // The type sheet is one row of 36-pixel square cells, 648 by 36 pixels, which is 18
            // cells.
            class_2960 typeSheet = class_2960.method_60654("cobblemon:textures/gui/types.png");
            int fireTypeIndex = 1; // "fire" is at index 1
            int iconSrcSize = 36;
            int sheetWidth = 648;
            int sheetHeight = 36;
            RenderSystem.enableBlend();
            // Texture draws do not take the ARGB colour, so the opacity is passed to them as
            // shader alpha instead.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, opacity);
            // The cell for index 1 starts at u = 1 * 36 = 36. It is scaled from 36×36 down to the
            // 10×10 icon.
            graphics.method_25293(typeSheet, iconX, y, iconSize, iconSize, fireTypeIndex * iconSrcSize, 0.0F, iconSrcSize, iconSrcSize, sheetWidth, sheetHeight);
            // The shader colour is reset to opaque white so later HUD drawing is not faded by this
            // icon's alpha.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            
            // The arrow sits 2 pixels right of the icon and is drawn in a red tone faded by the
            // same opacity.
            int arrowX = iconX + iconSize + 2;
            int arrowColor = BattleOpacityHelper.applyOpacity(0xFFFF6B6B, opacity);
            graphics.method_51433(font, "↓", arrowX, y, arrowColor, true);
            
            y += 14;
        }
        
        // Mud Sport mit Elektro-Type-Icon
        if (hasMudSport) {
            // Mud Sport is the last row, so y is not advanced after it.
            String displayName = class_2561.method_43471("field.mud_sport").getString();
            String text = displayName + " (" + mudSportTurns + ")";
            int color = BattleOpacityHelper.applyOpacity(MUD_SPORT_COLOR, opacity);
            int bgColor = BattleOpacityHelper.applyOpacity(0x80000000, opacity);
            int iconSize = 10;
            int arrowWidth = font.method_1727(" v");
            int totalWidth = font.method_1727(text) + 4 + iconSize + arrowWidth;
            int x = (screenWidth - totalWidth) / 2;
            
            graphics.method_25294(x - 4, y - 2, x + totalWidth + 4, y + 10, bgColor);
            graphics.method_51433(font, text, x, y, color, true);
            
            int iconX = x + font.method_1727(text) + 4;
            class_2960 typeSheet = class_2960.method_60654("cobblemon:textures/gui/types.png");
            int electricTypeIndex = 4; // "electric" is at index 4 (0-indexed: normal=0, fire=1, water=2, grass=3, electric=4)
            int iconSrcSize = 36;
            int sheetWidth = 648;
            int sheetHeight = 36;
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, opacity);
            // Electric at index 4 reads the cell starting at u = 4 * 36 = 144.
            graphics.method_25293(typeSheet, iconX, y, iconSize, iconSize, electricTypeIndex * iconSrcSize, 0.0F, iconSrcSize, iconSrcSize, sheetWidth, sheetHeight);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            
            int arrowX = iconX + iconSize + 2;
            int arrowColor = BattleOpacityHelper.applyOpacity(0xFFFF6B6B, opacity);
            graphics.method_51433(font, "↓", arrowX, y, arrowColor, true);
        }
    }
    
    /**
     * Returns the name unchanged, so the weather text is the battle's own string.
     */
    private static String getWeatherKey(String w) {
        return w;
    }
    
    /**
     * Hail shares the snow colour. Any name not listed, including unexpected spellings, falls back
     * to opaque white.
     */
    private static int getWeatherColor(String w) {
        return switch (w) {
            case "Rain" -> WEATHER_COLOR_RAIN;
            case "Sandstorm" -> WEATHER_COLOR_SANDSTORM;
            case "Snow", "Hail" -> WEATHER_COLOR_SNOW;
            case "Sun" -> WEATHER_COLOR_SUN;
            case "Heavy Rain" -> 0xFF4169E1;
            case "Harsh Sunlight" -> 0xFFFF8C00;
            case "Strong Winds" -> 0xFF00CED1;
            default -> 0xFFFFFFFF;
        };
    }
    
    /**
     * Only these four exact names get translation keys. Any other terrain string is returned as-is
     * and used as its own key.
     */
    private static String getTerrainKey(String t) {
        return switch (t) {
            case "Electric Terrain" -> "terrain.electric_terrain";
            case "Grassy Terrain" -> "terrain.grassy_terrain";
            case "Psychic Terrain" -> "terrain.psychic_terrain";
            case "Misty Terrain" -> "terrain.misty_terrain";
            default -> t;
        };
    }
    
    /**
     * Uses the same four exact names as getTerrainKey, so an unlisted terrain both keeps its raw
     * key and draws in white.
     */
    private static int getTerrainColor(String t) {
        return switch (t) {
            case "Electric Terrain" -> TERRAIN_COLOR_ELECTRIC;
            case "Grassy Terrain" -> TERRAIN_COLOR_GRASSY;
            case "Psychic Terrain" -> TERRAIN_COLOR_PSYCHIC;
            case "Misty Terrain" -> TERRAIN_COLOR_MISTY;
            default -> 0xFFFFFFFF;
        };
    }
}
