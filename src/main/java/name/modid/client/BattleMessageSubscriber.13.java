package name.modid.client;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

/**
 * All battle state is held in static fields, so the client tracks one battle at a time. Map keys
 * are compared as plain strings, so writers and readers must lower-case names in the same way for
 * a lookup to hit.
 */
public class BattleMessageSubscriber {
    private static String currentWeather = "";
    private static String currentTerrain = "";

    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int perishSongTurns = 0;
    private static int trickRoomTurns = 0;
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;
    private static int lastTurnNumber = 0;

    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    private static boolean hasWeatherRock = false;

    /**
     * Returns true if the stack's text or an ID/name getter names one of the four weather rocks. A
     * null stack or any failure ends in false. Only a missing getter moves on to the next probe.
     * Any other exception, such as one thrown inside a getter, ends the whole check early.
     */
    private static boolean isWeatherRock(Object stack) {
        try {
            // Try to get item ID or name to check if it's a weather rock
            // Check the stack's string representation first
            String stackString = stack.toString().toLowerCase();
            // The toString pass accepts both the underscore and the joined spelling, for example
            // "heat_rock" and "heatrock". The getter pass below accepts only the underscore
            // spelling.
            if (stackString.contains("heat_rock") || stackString.contains("heatrock") ||
                    stackString.contains("damp_rock") || stackString.contains("damprock") ||
                    stackString.contains("icy_rock") || stackString.contains("icyrock") ||
                    stackString.contains("smooth_rock") || stackString.contains("smoothrock")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found weather rock: {}", stackString);
                return true;
            }
            // Try getter methods that return an ID or name
            String[] possibleGetters = { "getId", "getRegistryName", "getName", "name" };
            for (String getterName : possibleGetters) {
                try {
                    // getMethod finds only public methods, inherited ones included. A non-public
                    // getter counts as absent.
                    Method getter = stack.getClass().getMethod(getterName);
                    Object result = getter.invoke(stack);
                    if (result != null) {
                        String resultStr = result.toString().toLowerCase();
                        if (resultStr.contains("heat_rock") || resultStr.contains("damp_rock") ||
                                resultStr.contains("icy_rock") || resultStr.contains("smooth_rock")) {
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found weather rock via getId: {}",
                                    resultStr);
                            return true;
                        }
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking if item is weather rock: {}",
                    e.getMessage());
        }
        return false;
    }

    /**
     * Set whether the player has a weather rock equipped.
     */
    public static void setHasWeatherRock(boolean hasWeatherRock) {
        BattleMessageSubscriber.hasWeatherRock = hasWeatherRock;
    }

    private static boolean hasLightClay = false;

    /**
     * Check if the player has Light Clay equipped by examining the battle.
     */
    private static void checkPlayerLightClay(Object battle) {
        try {
            // Get player's Pokemon from the battle to check held item
            // The battle has side1 and side2 - we need to find which is the player
            Method getSide1 = battle.getClass().getMethod("getSide1");
            Method getSide2 = battle.getClass().getMethod("getSide2");
            Object side1 = getSide1.invoke(battle);
            Object side2 = getSide2.invoke(battle);
            // Determine which side is the player
            Method getFirstUnansweredRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object request = getFirstUnansweredRequest.invoke(battle);
            // side1 stays the player side when there is no pending request or when any step of the
            // side check fails.
            Object playerSide = side1; // Default to side1
            if (request != null) {
                try {
                    Method getActivePokemon = request.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemon.invoke(request);
                    if (activePokemon != null) {
                        Method getActor = activePokemon.getClass().getMethod("getActor");
                        Object requestActor = getActor.invoke(activePokemon);
                        // Check if requestActor is on side1
                        Method getActors1 = side1.getClass().getMethod("getActors");
                        Object actors1 = getActors1.invoke(side1);
                        if (actors1 instanceof Iterable) {
                            boolean foundOnSide1 = false;
                            for (Object actor : (Iterable<?>) actors1) {
                                // Matching is by object identity, so the request's actor must be
                                // the same instance the side returns, not just an equal one.
                                if (actor == requestActor) {
                                    foundOnSide1 = true;
                                    break;
                                }
                            }
                            // An actor not found on side1 is taken to be on side2. This includes
                            // the case where side1 has no actors at all.
                            playerSide = foundOnSide1 ? side1 : side2;
                        }
                    }
                } catch (Exception e) {
                    // Ignore - use side1 as default
                }
            }
            // Get all actors on player's side and check their Pokemon for Light Clay
            Method getActors = playerSide.getClass().getMethod("getActors");
            Object actors = getActors.invoke(playerSide);
            if (actors instanceof Iterable) {
                for (Object actor : (Iterable<?>) actors) {
                    try {
                        Method getPokemon = actor.getClass().getMethod("getPokemon");
                        Object pokemonList = getPokemon.invoke(actor);
                        if (pokemonList instanceof Iterable) {
                            for (Object pokemon : (Iterable<?>) pokemonList) {
                                if (checkPokemonHeldItemForLightClay(pokemon)) {
                                    hasLightClay = true;
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Light Clay detected on player's team! Screens will last 8 turns.");
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        CobblemonBattleInfoClient.debug(
                                "[BattleMessageSubscriber] Error checking actor Pokemon for Light Clay: {}",
                                e.getMessage());
                    }
                }
            }
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No Light Clay found on player's team.");
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking for Light Clay: {}",
                    e.getMessage());
        }
    }

    /**
     * Check a Pokemon's held item for Light Clay. Returns true if Light Clay is
     * found.
     */
    private static boolean checkPokemonHeldItemForLightClay(Object pokemon) {
        try {
            // Try to get held item - check various possible methods
            String[] possibleHeldItemMethods = { "getHeldItem", "heldItem", "getItem", "item" };
            for (String methodName : possibleHeldItemMethods) {
                try {
                    Method getHeldItem = pokemon.getClass().getMethod(methodName);
                    Object heldItem = getHeldItem.invoke(pokemon);
                    if (heldItem != null && isLightClay(heldItem)) {
                        return true;
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            // Try fields
            String[] possibleFields = { "heldItem", "item", "heldItemStack" };
            for (String fieldName : possibleFields) {
                try {
                    // getDeclaredField looks only at the runtime class, so a field declared in a
                    // superclass is treated as missing.
                    Field field = pokemon.getClass().getDeclaredField(fieldName);
                    // setAccessible can throw a runtime exception under module access rules. That
                    // is not caught here, so it also ends the search with false.
                    field.setAccessible(true);
                    Object heldItem = field.get(pokemon);
                    if (heldItem != null && isLightClay(heldItem)) {
                        return true;
                    }
                } catch (NoSuchFieldException ignored) {
                }
            }
            // Try the effected Pokemon if this is a wrapper
            try {
                Method getEffectedPokemon = pokemon.getClass().getMethod("getEffectedPokemon");
                Object effectedPokemon = getEffectedPokemon.invoke(pokemon);
                if (effectedPokemon != null) {
                    // Check the effected Pokemon's held item
                    for (String methodName : new String[] { "getHeldItem", "heldItem" }) {
                        try {
                            Method getHeldItem = effectedPokemon.getClass().getMethod(methodName);
                            Object heldItem = getHeldItem.invoke(effectedPokemon);
                            if (heldItem != null && isLightClay(heldItem)) {
                                return true;
                            }
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                }
            } catch (NoSuchMethodException ignored) {
            }
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking held item for Light Clay: {}",
                    e.getMessage());
        }
        return false;
    }

    /**
     * Check if the given item is Light Clay (matches lightclay or light_clay).
     */
    private static boolean isLightClay(Object item) {
        try {
            // Check the item's string representation first
            String itemString = item.toString().toLowerCase();
            if (itemString.contains("light_clay") || itemString.contains("lightclay")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Light Clay: {}", itemString);
                return true;
            }
            // Try getter methods that return an ID or name
            String[] possibleGetters = { "getId", "getRegistryName", "getName", "name" };
            for (String getterName : possibleGetters) {
                try {
                    Method getter = item.getClass().getMethod(getterName);
                    Object result = getter.invoke(item);
                    if (result != null) {
                        String resultStr = result.toString().toLowerCase();
                        if (resultStr.contains("light_clay") || resultStr.contains("lightclay")) {
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Light Clay via getId: {}",
                                    resultStr);
                            return true;
                        }
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking if item is Light Clay: {}",
                    e.getMessage());
        }
        return false;
    }

    /**
     * Set whether the player has Light Clay equipped.
     */
    public static void setHasLightClay(boolean hasLightClay) {
        BattleMessageSubscriber.hasLightClay = hasLightClay;
    }

    /**
     * Extract opponent Pokemon from battle object at battle start.
     * This pre-registers the opponent's active Pokemon.
     */
    private static void extractOpponentPokemonFromBattle(Object battle) {
        try {
            // Get both sides to determine which is the opponent
            Method getSide1 = battle.getClass().getMethod("getSide1");
            Method getSide2 = battle.getClass().getMethod("getSide2");
            Object side1 = getSide1.invoke(battle);
            Object side2 = getSide2.invoke(battle);
            // Try to determine which side is the player
            Method getFirstUnansweredRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object request = getFirstUnansweredRequest.invoke(battle);
            Object opponentSide;
            if (request != null) {
                try {
                    Method getActivePokemon = request.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemon.invoke(request);
                    if (activePokemon != null) {
                        Method getActor = activePokemon.getClass().getMethod("getActor");
                        Object requestActor = getActor.invoke(activePokemon);
                        // Check if requestActor is on side1
                        Method getActors1 = side1.getClass().getMethod("getActors");
                        Object actors1 = getActors1.invoke(side1);
                        if (actors1 instanceof Iterable) {
                            boolean foundOnSide1 = false;
                            for (Object actor : (Iterable<?>) actors1) {
                                if (actor == requestActor) {
                                    foundOnSide1 = true;
                                    break;
                                }
                            }
                            // Found on side1 means the player is side1, so the opponent is side2,
                            // and the reverse.
                            opponentSide = foundOnSide1 ? side2 : side1;
                        } else {
                            opponentSide = side2; // Fallback
                        }
                    } else {
                        opponentSide = side2; // Fallback
                    }
                } catch (Exception e) {
                    opponentSide = side2; // Fallback
                }
            } else {
                opponentSide = side2; // Fallback
            }
            // Get all actors on opponent's side and their Pokemon
            Method getActors = opponentSide.getClass().getMethod("getActors");
            Object actors = getActors.invoke(opponentSide);
            if (actors instanceof Iterable) {
                // Each actor has its own catch. One bad Pokemon drops the rest of that actor's
                // active list but not the other actors.
                for (Object actor : (Iterable<?>) actors) {
                    try {
                        Method getActivePokemon = actor.getClass().getMethod("getActivePokemon");
                        Object activePokemonList = getActivePokemon.invoke(actor);
                        if (activePokemonList instanceof Iterable) {
                            for (Object activePokemon : (Iterable<?>) activePokemonList) {
                                Method getBattlePokemon = activePokemon.getClass().getMethod("getBattlePokemon");
                                Object battlePokemon = getBattlePokemon.invoke(activePokemon);
                                if (battlePokemon != null) {
                                    Method getSpecies = battlePokemon.getClass().getMethod("getSpecies");
                                    Object species = getSpecies.invoke(battlePokemon);
                                    Method getName = species.getClass().getMethod("getName");
                                    // A non-String name throws ClassCastException here, which the
                                    // per-actor catch below absorbs.
                                    String pokemonName = (String) getName.invoke(species);
                                    if (pokemonName != null && !pokemonName.isEmpty()) {
                                        // The set keeps the lower-cased name, so duplicates
                                        // differing only in case collapse. The colorizer receives
                                        // the name as reported.
                                        opponentPokemon.add(pokemonName.toLowerCase());
                                        // Also register with BattleMessageColorizer
                                        BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                                        CobblemonBattleInfoClient.debug(
                                                "[BattleMessageSubscriber] Registered opponent Pokemon at battle start: {}",
                                                pokemonName);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error extracting opponent Pokemon: {}",
                                e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug(
                    "[BattleMessageSubscriber] Error extracting opponent Pokemon from battle: {}", e.getMessage());
        }
    }

    // Getters for the current battle status
    public static String getCurrentWeather() {
        return currentWeather;
    }

    public static String getCurrentTerrain() {
        return currentTerrain;
    }

    public static int getLastTurnNumber() {
        return lastTurnNumber;
    }

    public static int getWeatherTurns() {
        return weatherTurns;
    }

    public static int getTerrainTurns() {
        return terrainTurns;
    }

    public static int getPerishSongTurns() {
        return perishSongTurns;
    }

    public static int getTrickRoomTurns() {
        return trickRoomTurns;
    }

    public static int getWonderRoomTurns() {
        return wonderRoomTurns;
    }

    public static int getMagicRoomTurns() {
        return magicRoomTurns;
    }

    public static int getEmbargoTurns(String pokemonName) {
        if (pokemonName == null)
            return 0;
        // The name is lower-cased before lookup, so the stored key must already be lower case to
        // be found.
        int turns = embargo.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getEmbargoTurns('{}') = {}", pokemonName, turns);
        }
        return turns;
    }

    public static int getEmbargoTurns(String side, String pokemonName) {
        if (pokemonName == null)
            return 0;
        // First try sided key
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer val = embargo.get(sidedKey);
            if (val != null && val > 0) {
                return val;
            }
        }
        // Fall back to the unsided key
        return embargo.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    public static int getHealBlockTurns(String pokemonName) {
        if (pokemonName == null)
            return 0;
        int turns = healBlock.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getHealBlockTurns('{}') = {}", pokemonName,
                    turns);
        }
        return turns;
    }

    public static int getHealBlockTurns(String side, String pokemonName) {
        if (pokemonName == null)
            return 0;
        // First try sided key
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer val = healBlock.get(sidedKey);
            if (val != null && val > 0) {
                return val;
            }
        }
        // Fall back to the unsided key
        return healBlock.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    /**
     * Lookup order: canonical primary key, then sided variants, then unsided variants, then a
     * case-insensitive scan. Empty maps count as missing at every stage. A hit returns the stored
     * map itself, so callers see later changes to it.
     */
    public static Map<String, Integer> getStatStagesForPokemon(String side, String pokemonName) {
        if (pokemonName == null) {
            return Collections.emptyMap();
        }

        String primaryKey = buildPrimaryStatStageStorageKey(
                side,
                resolveCanonicalBattleSpecies(pokemonName, pokemonName),
                pokemonName);
        // A null or blank primary key skips straight to the variant lookups.
        if (primaryKey != null && !primaryKey.isBlank()) {
            Map<String, Integer> primaryResult = statStages.get(primaryKey);
            if (primaryResult != null && !primaryResult.isEmpty()) {
                CobblemonBattleInfoClient.debug(
                        "[STAT_RETRIEVE] Found canonical stats for {} (side: {}, key: {}): {}",
                        pokemonName,
                        side,
                        primaryKey,
                        primaryResult);
                return primaryResult;
            }
        }

        Set<String> variants = buildStatStageLookupVariants(side, pokemonName);

        // First try sided keys if side is known
        if (side != null && !side.isEmpty()) {
            for (String variant : variants) {
                String sidedKey = makeSidedKey(side, variant);
                Map<String, Integer> result = statStages.get(sidedKey);
                if (result != null && !result.isEmpty()) {
                    CobblemonBattleInfoClient.debug(
                            "[STAT_RETRIEVE] Found stats for {} (side: {}, key: {}, variant: {}): {}",
                            pokemonName,
                            side,
                            sidedKey,
                            variant,
                            result);
                    return result;
                }
            }
            CobblemonBattleInfoClient.debug(
                    "[STAT_RETRIEVE] No sided stats found for {} (side: {}, variants: {})",
                    pokemonName,
                    side,
                    variants);
        }

        // Fall back to unsided keys
        for (String variant : variants) {
            Map<String, Integer> result = statStages.get(variant);
            if (result != null && !result.isEmpty()) {
                CobblemonBattleInfoClient.debug(
                        "[STAT_RETRIEVE] Found stats for {} (variant match: {}): {}",
                        pokemonName,
                        variant,
                        result);
                return result;
            }
        }

        // Also try case-insensitive match in the map keys
        for (Map.Entry<String, Map<String, Integer>> entry : statStages.entrySet()) {
            for (String candidate : variants) {
                if (entry.getKey().equalsIgnoreCase(candidate)) {
                    CobblemonBattleInfoClient.debug(
                            "[STAT_RETRIEVE] Found stats for {} (case-insensitive match, key: {}, variant: {}): {}",
                            pokemonName,
                            entry.getKey(),
                            candidate,
                            entry.getValue());
                    return entry.getValue();
                }
            }
        }

        CobblemonBattleInfoClient.debug(
                "[STAT_RETRIEVE] No stats found for {} (side: {}, variants: {}). All keys: {}",
                pokemonName,
                side,
                variants,
                statStages.keySet());
        return Collections.emptyMap();
    }

    public static int getStatStage(String side, String pokemonName, String stat) {
        Map<String, Integer> stages = getStatStagesForPokemon(side, pokemonName);
        if (stages.isEmpty())
            return 0;
        // The stat id is normalized before lookup. A stat that normalizes to null or blank reads
        // as 0, as does any stat with no stored stage.
        String normalizedStat = normalizeBattleStatId(stat);
        return normalizedStat == null || normalizedStat.isBlank()
                ? 0
                : stages.getOrDefault(normalizedStat, 0);
    }

    /**
     * Tries to find stats without knowing the side.
     */
    public static Map<String, Integer> getStatStagesForPokemon(String pokemonName) {
        if (pokemonName == null)
            return Collections.emptyMap();
        String canonicalName = resolveCanonicalBattleSpecies(pokemonName, pokemonName);
        // With no side given, the player's primary key is tried before the opponent's. If both
        // exist, the player's stats are returned.
        String playerPrimaryKey = buildPrimaryStatStageStorageKey("player", canonicalName, pokemonName);
        String opponentPrimaryKey = buildPrimaryStatStageStorageKey("opponent", canonicalName, pokemonName);
        if (playerPrimaryKey != null && !playerPrimaryKey.isBlank()) {
            Map<String, Integer> playerPrimary = statStages.get(playerPrimaryKey);
            if (playerPrimary != null && !playerPrimary.isEmpty()) {
                return playerPrimary;
            }
        }
        if (opponentPrimaryKey != null && !opponentPrimaryKey.isBlank()) {
            Map<String, Integer> opponentPrimary = statStages.get(opponentPrimaryKey);
            if (opponentPrimary != null && !opponentPrimary.isEmpty()) {
                return opponentPrimary;
            }
        }

        // Use a sided result only when exactly one side has stats for the variant
        Set<String> variants = buildStatStageLookupVariants(null, pokemonName);
        for (String variant : variants) {
            Map<String, Integer> playerResult = statStages.get(makeSidedKey("player", variant));
            Map<String, Integer> opponentResult = statStages.get(makeSidedKey("opponent", variant));
            // When both sides have stats under the same variant, the owner is ambiguous, so
            // neither is used and the search moves to the next variant.
            if (playerResult != null && !playerResult.isEmpty() && (opponentResult == null || opponentResult.isEmpty())) {
                return playerResult;
            }
            if (opponentResult != null && !opponentResult.isEmpty() && (playerResult == null || playerResult.isEmpty())) {
                return opponentResult;
            }
        }

        // Fall back to unsided keys
        for (String variant : variants) {
            Map<String, Integer> result = statStages.get(variant);
            if (result != null && !result.isEmpty()) {
                return result;
            }
        }

        // Also try case-insensitive match in the map keys
        for (Map.Entry<String, Map<String, Integer>> entry : statStages.entrySet()) {
            for (String candidate : variants) {
                if (entry.getKey().equalsIgnoreCase(candidate)) {
                    return entry.getValue();
                }
            }
        }

        return Collections.emptyMap();
    }

    public static Map<String, Map<String, Integer>> getAllStatStages() {
        // Returns the backing map itself, so changes made by the caller change the tracked state.
        return statStages;
    }

    public static Map<String, Integer> getScreensForSide(String side) {
        // ConcurrentHashMap rejects null keys, so a null side throws NullPointerException here and
        // in the two lookups below. The empty map returned on a miss cannot be modified.
        return screens.getOrDefault(side, Collections.emptyMap());
    }

    public static Map<String, Integer> getHazardsForSide(String side) {
        return hazards.getOrDefault(side, Collections.emptyMap());
    }

    public static int getTailwindTurns(String side) {
        return tailwind.getOrDefault(side, 0);
    }

    public static String getTeraType(String side, String pokemonName) {
        if (pokemonName == null)
            return null;

        String lower = pokemonName.toLowerCase(Locale.ROOT);
        String normalized = normalizePokemonName(pokemonName);
        String stripped = stripBattleFormPrefixes(normalized);
        // The insertion order sets the lookup priority: lower-cased raw name, then normalized,
        // then form-stripped. Duplicates are dropped.
        Set<String> variants = new LinkedHashSet<>();
        variants.add(lower);
        if (normalized != null && !normalized.isBlank()) {
            variants.add(normalized);
        }
        if (stripped != null && !stripped.isBlank()) {
            variants.add(stripped);
        }

        // First try sided keys if side is known
        if (side != null && !side.isEmpty()) {
            for (String variant : variants) {
                String sidedKey = makeSidedKey(side, variant);
                String result = terastallized.get(sidedKey);
                if (result != null) {
                    return result;
                }
            }
        }

        // Fall back to unsided keys
        for (String variant : variants) {
            String result = terastallized.get(variant);
            if (result != null) {
                return result;
            }
        }

        // Try to find by checking if any key contains the pokemon name
        for (Map.Entry<String, String> entry : terastallized.entrySet()) {
            String key = entry.getKey();
            // Skip sided keys
            if (key.contains("_") && (key.startsWith("player_") || key.startsWith("opponent_"))) {
                continue;
            }
            for (String variant : variants) {
                // Matching is by substring in either direction, so key "mew" matches variant
                // "mewtwo". The first such entry in map iteration order wins.
                if (variant != null && !variant.isBlank() && (key.contains(variant) || variant.contains(key))) {
                    return entry.getValue();
                }
            }
        }

        return null;
    }

    public static String getTeraType(String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        String lower = pokemonName.toLowerCase(Locale.ROOT);
        String normalized = normalizePokemonName(pokemonName);
        String stripped = stripBattleFormPrefixes(normalized);
        Set<String> variants = new LinkedHashSet<>();
        variants.add(lower);
        if (normalized != null && !normalized.isBlank()) {
            variants.add(normalized);
        }
        if (stripped != null && !stripped.isBlank()) {
            variants.add(stripped);
        }

        // Try direct lookup with all variants
        for (String variant : variants) {
            String teraType = terastallized.get(variant);
            if (teraType != null) {
                CobblemonBattleInfoClient.debug(
                        "[BattleMessageSubscriber] Found Tera type '{}' for '{}' (direct match: '{}')",
                        teraType,
                        pokemonName,
                        variant);
                return teraType;
            }
        }

        // Try partial match
        for (Map.Entry<String, String> entry : terastallized.entrySet()) {
            for (String variant : variants) {
                if (variant != null && !variant.isBlank() && (entry.getKey().contains(variant)
                        || variant.contains(entry.getKey()))) {
                    CobblemonBattleInfoClient.debug(
                            "[BattleMessageSubscriber] Found Tera type '{}' for '{}' (partial match: {}, variant: {})",
                            entry.getValue(),
                            pokemonName,
                            entry.getKey(),
                            variant);
                    return entry.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Matches case-insensitively and accepts both the double-l and single-l spelling. Null or
     * blank keys give false.
     */
    private static boolean isTerastallizationKey(String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        String lower = key.toLowerCase(Locale.ROOT);
        return lower.contains("terastalliz")
                || lower.contains("terastaliz")
                || lower.contains(".terastall")
                || lower.contains(".terastal");
    }

    public static boolean isTerastallized(String pokemonName) {
        return getTeraType(pokemonName) != null;
    }

    public static boolean isTerastallized(String side, String pokemonName) {
        return getTeraType(side, pokemonName) != null;
    }
}
