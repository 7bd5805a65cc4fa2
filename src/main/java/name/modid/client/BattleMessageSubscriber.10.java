package name.modid.client;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

/**
 * Client-side record of battle state built from battle messages. All state is static and shared.
 * The maps are concurrent, but the int and boolean fields are plain statics.
 */
public class BattleMessageSubscriber {

    // ============================================================================
    // STATUS TRACKING
    // ============================================================================

    /** Tracks stat stages for all Pokémon */
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();

    // ============================================================================
    // Conditional/Field
    // ============================================================================
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>(); // side -> screen -> turns remaining
    /**
     * The Ghost-type Curse is also stored here, as a one-layer "Curse" hazard.
     */
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>(); // side -> hazard -> layers

    // Ghost-type Curse targets per side, stored as lowercase storage keys.
    private static final Map<String, Set<String>> ghostCurseTargetsBySide = new ConcurrentHashMap<>();
    // ============================================================================
    // ENVIRONMENT EFFECTS
    // ============================================================================
    /** Ingrain - pokemon is rooted and grounded */
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    /** Tailwind - side -> turns remaining */
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();
    /** Magnet Rise - pokemon -> turns remaining */
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();
    /** Telekinesis - pokemon -> turns remaining */
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();
    /** Smack Down grounded - pokemon -> true means it is grounded */
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();
    /** Gravity - turns remaining */
    private static int gravityTurns = 0;
    /** Embargo - pokemon -> turns remaining */
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();
    /** Heal Block - pokemon -> turns remaining */
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();
    /**
     * A single flag shared by both sides. Once set, screens that reach 0 are no longer extended.
     */
    private static boolean hasLightClay = false;
    /** Current turn number */
    private static int currentTurnNumber = 0;
    /** Water Sport - turns remaining */
    private static int waterSportTurns;
    /**
     * Mud Sport turns remaining. Like Water Sport, this counts down and stops at 0.
     */
    private static int mudSportTurns;

    /**
     * Pulls plain text out of a formatted character sequence without a compile-time type. It finds
     * a one-argument "accept" method, passes it a proxy sink, and collects the code point from
     * each callback. It returns null when no such method exists or when any reflective step
     * throws, so callers must handle null as well as an empty string.
     */
    private static String extractTextFromFormattedCharSequence(Object formattedCharSeq) {
        try {
            final StringBuilder sb = new StringBuilder();

            Method acceptMethod = null;
            Class<?> sinkType = null;

            // Only interfaces the runtime class declares directly are searched, and the first
            // one-argument "accept" found wins.
            for (Class<?> iface : formattedCharSeq.getClass().getInterfaces()) {
                for (Method m : iface.getMethods()) {
                    if (m.getName().equals("accept") && m.getParameterCount() == 1) {
                        acceptMethod = m;
                        sinkType = m.getParameterTypes()[0];
                        break;
                    }
                }
                if (acceptMethod != null) break;
            }

            if (acceptMethod == null || sinkType == null) {
                return null;
            }

            Object sinkProxy = Proxy.newProxyInstance(
                    sinkType.getClassLoader(),
                    new Class[]{sinkType},
                    (proxy, method, args) -> {
                        if (method.getName().equals("accept")) {
                            // The third argument is read as the code point. Calls with fewer
                            // arguments append nothing but still return true.
                            if (args != null && args.length >= 3) {
                                int codePoint = ((Number) args[2]).intValue();
                                sb.appendCodePoint(codePoint);
                            }
                            // Returning true for every character lets the sequence keep feeding
                            // characters until it ends.
                            return true;
                        }
                        return null;
                    }
            );

            acceptMethod.invoke(formattedCharSeq, sinkProxy);

            return sb.toString();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts at 0 or below are left alone, so a screen that runs out stays in the map at 0 rather
     * than being removed. Those 0 entries are what detectLightClayAndExtendScreens looks for. Only
     * negative counts are dropped below.
     */
    private static void decrementScreenTurns(String side) {
        Map<String, Integer> sideScreens = screens.get(side);
        if (sideScreens != null) {
            List<String> toExtend = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
                int currentTurns = entry.getValue();
                if (currentTurns > 0) {
                    int newTurns = currentTurns - 1;
                    entry.setValue(newTurns);
                    if (newTurns == 0 && !hasLightClay) {
                        toExtend.add(entry.getKey());
                    }
                }
            }
            // Drop screens with a negative turn count
            sideScreens.entrySet().removeIf(e -> e.getValue() < 0);
        }
    }

    /**
     * The first screen found at 0, checking player before opponent, sets the shared hasLightClay
     * flag and is reset to 3. Once the flag is set, any other screens at 0 in the same pass, or in
     * later passes, stay at 0. This method only ever sets the flag.
     */
    private static void detectLightClayAndExtendScreens() {
        // Check "player" and "opponent" entries
        for (String side : new String[]{"player", "opponent"}) {
            Map<String, Integer> sideScreens = screens.get(side);
            if (sideScreens != null) {
                for (Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
                    if (entry.getValue() == 0 && !hasLightClay) {
                        hasLightClay = true;
                        entry.setValue(3); // Extend to 8 total (5 base + 3 for Light Clay)
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Screen continued past 5 turns - Light Clay detected! Adding 3 more turns for {}", entry.getKey());
                    }
                }
            }
        }
    }

    /**
     * A side at 1 turn or less is removed instead of being stored at 0, so a present entry always
     * means Tailwind is active. Example: 4 → 3, and 1 → removed.
     */
    private static void decrementTailwindTurns(String side) {
        if (tailwind.containsKey(side)) {
            int current = tailwind.get(side);
            if (current > 1) {
                tailwind.put(side, current - 1);
            } else {
                tailwind.remove(side);
            }
        }
    }

    public static int getWaterSportTurns() {
        return waterSportTurns;
    }

    /**
     * Stops at 0 and never goes negative.
     */
    private static void decrementWaterSportTurns() {
        if (waterSportTurns > 0) {
            waterSportTurns--;
        }
    }

    public static int getMudSportTurns() {
        return mudSportTurns;
    }

    private static void decrementMudSportTurns() {
        if (mudSportTurns > 0) {
            mudSportTurns--;
        }
    }

    // ============================================================================
    // GROUNDING MECHANICS
    // ============================================================================

    public static int getMagnetRiseTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    /**
     * Get MagnetRise turns for a specific side
     */
    public static int getMagnetRiseTurns(String side, String pokemonName) {
        if (pokemonName == null) return 0;
        if (side != null && !side.isEmpty()) {
            // The sided entry wins only when it is positive. An absent or zero sided count falls
            // back to the plain lowercased name.
            String sidedKey = makeSidedKey(side, pokemonName);
            int turns = magnetRise.getOrDefault(sidedKey, 0);
            if (turns > 0) return turns;
        }
        // Fall back to base key
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    /**
     * Check if Pokemon has Magnet Rise OR Telekinesis active.
     * This is an OR check - if EITHER is active, the result is true.
     */
    public static boolean hasUngroundedEffect(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        return magnetRise.getOrDefault(lower, 0) > 0
                || telekinesis.getOrDefault(lower, 0) > 0;
    }

    /**
     * Check if Pokemon has Magnet Rise OR Telekinesis active (with side support).
     */
    public static boolean hasUngroundedEffect(String side, String pokemonName) {
        if (pokemonName == null) return false;
        // Try sided key first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            if (magnetRise.getOrDefault(sidedKey, 0) > 0) return true;
            if (telekinesis.getOrDefault(sidedKey, 0) > 0) return true;
        }
        // Fall back to base key
        String lower = pokemonName.toLowerCase();
        return magnetRise.getOrDefault(lower, 0) > 0
                || telekinesis.getOrDefault(lower, 0) > 0;
    }

    /**
     * Get the higher of the remaining Magnet Rise and Telekinesis turns.
     */
    public static int getUngroundedTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        String lower = pokemonName.toLowerCase();
        int magnetTurns = magnetRise.getOrDefault(lower, 0);
        int teleTurns = telekinesis.getOrDefault(lower, 0);
        return Math.max(magnetTurns, teleTurns);
    }

    /**
     * Check if Magnet Rise is active on a Pokemon
     */
    public static boolean isMagnetRiseActive(String pokemonName) {
        if (pokemonName == null) return false;
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    public static boolean isMagnetRiseActive(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            if (magnetRise.getOrDefault(sidedKey, 0) > 0) return true;
        }
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    public static boolean isTelekinesisActive(String pokemonName) {
        if (pokemonName == null) return false;
        return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    /**
     * Check if Telekinesis is active on a Pokemon (with side support)
     */
    public static boolean isTelekinesisActive(String side, String pokemonName) {
        if (pokemonName == null) return false;
        // Try sided key first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            if (telekinesis.getOrDefault(sidedKey, 0) > 0) return true;
        }
        // Fall back to base key
        return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    /**
     * Get Telekinesis turns for a side
     */
    public static int getTelekinesisturns(String side, String pokemonName) {
        if (pokemonName == null) return 0;
        // Try sided key first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            int turns = telekinesis.getOrDefault(sidedKey, 0);
            if (turns > 0) return turns;
        }
        // Fall back to base key
        return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    private static void decrementMagnetRiseTurns() {
        // Entries that reach 0 are removed, so a present key has at least one turn left. Example:
        // 2 → 1 stays, 1 → 0 is dropped.
        magnetRise.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        magnetRise.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    private static void decrementTelekinesiseTurns() {
        telekinesis.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        telekinesis.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    /**
     * Check if a Pokemon is grounded.
     * Grounded if:
     * - Gravity is active, OR
     * - Ingrain is active, OR
     * - Smack Down is active
     * Note: Magnet Rise and Telekinesis do NOT make you grounded.
     */
    public static boolean isGrounded(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        // Gravity is one global counter and grounds every Pokemon. Ingrain and Smack Down are
        // checked only under the plain lowercased name, not sided keys.
        return gravityTurns > 0
                || ingrained.getOrDefault(lower, false)
                || smackDownGrounded.getOrDefault(lower, false);
    }

    public static int getGravityTurns() {
        return gravityTurns;
    }

    public static int getCurrentTurn() {
        return currentTurnNumber;
    }

    public static boolean isSmackDownGrounded(String pokemonName) {
        if (pokemonName == null) return false;
        return smackDownGrounded.getOrDefault(pokemonName.toLowerCase(), false);
    }

    /**
     * Check if a Pokemon is grounded by Smack Down, with side support
     */
    public static boolean isSmackDownGrounded(String side, String pokemonName) {
        if (pokemonName == null) return false;
        // Try sided key first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            // Uses get rather than getOrDefault, so an explicit false under the sided key
            // overrides a true under the plain name.
            Boolean val = smackDownGrounded.get(sidedKey);
            if (val != null) return val;
        }
        // Fall back to base key
        return smackDownGrounded.getOrDefault(pokemonName.toLowerCase(), false);
    }

    /**
     * Sided values are used only when either of them is positive. Otherwise the plain-name values
     * are returned.
     */
    public static int getUngroundedTurns(String side, String pokemonName) {
        if (pokemonName == null) return 0;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            int magnetTurns = magnetRise.getOrDefault(sidedKey, 0);
            int teleTurns = telekinesis.getOrDefault(sidedKey, 0);
            if (magnetTurns > 0 || teleTurns > 0) {
                return Math.max(magnetTurns, teleTurns);
            }
        }
        // Fall back to base key
        String lower = pokemonName.toLowerCase();
        int magnetTurns = magnetRise.getOrDefault(lower, 0);
        int teleTurns = telekinesis.getOrDefault(lower, 0);
        return Math.max(magnetTurns, teleTurns);
    }

    /**
     * Logs only on the step that reaches 0.
     */
    private static void decrementGravityTurns() {
        if (gravityTurns > 0) {
            gravityTurns--;
            if (gravityTurns == 0) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Gravity wore off!");
            }
        }
    }

    // ============================================================================
    // MOVE-SPECIFIC EFFECTS
    // ============================================================================

    private static void decrementEmbargoTurns() {
        embargo.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        embargo.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    private static void decrementHealBlockTurns() {
        healBlock.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        healBlock.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    private static void setScreen(String side, String screen, int turns) {
        // Replaces any existing count for this screen rather than adding to it.
        screens.computeIfAbsent(side, k -> new ConcurrentHashMap<>()).put(screen, turns);
    }

    private static void removeScreen(String side, String screen) {
        Map<String, Integer> sideScreens = screens.get(side);
        if (sideScreens != null) {
            sideScreens.remove(screen);
        }
    }

    // ============================================================================
    // HAZARD TRACKING
    // ============================================================================
    private static void setHazard(String side, String hazard, int layers) {
        // Replaces the layer count. Use addHazardLayer to stack layers.
        hazards.computeIfAbsent(side, k -> new ConcurrentHashMap<>()).put(hazard, layers);
    }

    /**
     * Mark a specific Pokemon as afflicted by Ghost-type Curse.
     *
     * Targets are tracked per side by storage key, so multiple targets on one
     * side can be tracked independently. Without a side, it is taken from the
     * key's prefix, defaulting to "opponent".
     */
    private static void applyGhostCurseForPokemon(String side, String storageKey) {
        if (storageKey == null || storageKey.isBlank()) return;
        String resolvedSide = side;
        if (resolvedSide == null || resolvedSide.isBlank()) {
            // Any key not starting with "player_" is assigned to "opponent".
            resolvedSide = storageKey.startsWith("player_")
                    ? "player"
                    : (storageKey.startsWith("opponent_") ? "opponent" : "opponent");
        }
        Set<String> cursedTargets = ghostCurseTargetsBySide
                .computeIfAbsent(resolvedSide, k -> ConcurrentHashMap.newKeySet());
        // Stored lowercased with Locale.ROOT so removal, which lowercases the same way, can match
        // it.
        cursedTargets.add(storageKey.toLowerCase(Locale.ROOT));
        // Curse appears as a one-layer hazard on the target's side, however many targets are
        // cursed.
        setHazard(resolvedSide, "Curse", 1);
    }

    /**
     * Remove Ghost-type Curse tracking for a specific Pokemon.
     * Removes the storage key, the plain name and any key ending in "_" plus the name.
     */
    private static void removeGhostCurseForPokemon(String storageKey, String lowerName) {
        // Nothing happens when both identifiers are missing or blank.
        if ((storageKey == null || storageKey.isBlank()) && (lowerName == null || lowerName.isBlank())) return;
        String normalizedStorageKey = storageKey == null ? null : storageKey.toLowerCase(Locale.ROOT);
        String normalizedLowerName = lowerName == null ? null : lowerName.toLowerCase(Locale.ROOT);

        for (Map.Entry<String, Set<String>> entry : ghostCurseTargetsBySide.entrySet()) {
            String entrySide = entry.getKey();
            Set<String> cursedTargets = entry.getValue();
            // A side whose target set is already empty loses its Curse hazard.
            if (cursedTargets == null || cursedTargets.isEmpty()) {
                removeHazard(entrySide, "Curse");
                continue;
            }
            if (normalizedStorageKey != null) {
                cursedTargets.remove(normalizedStorageKey);
            }
            if (normalizedLowerName != null) {
                cursedTargets.remove(normalizedLowerName);
                // Also clears side-prefixed forms of the name, such as "opponent_gengar", in every
                // side's set.
                cursedTargets.removeIf(key -> key.endsWith("_" + normalizedLowerName));
            }
            if (cursedTargets.isEmpty()) {
                removeHazard(entrySide, "Curse");
            } else {
                // Keep the hazard visible while any cursed target remains.
                setHazard(entrySide, "Curse", 1);
            }
        }
    }

    /**
     * Adds one layer, capped at maxLayers. With a cap of 3: 2 → 3, and 3 → 3. A count already
     * above the cap is lowered to it.
     */
    private static void addHazardLayer(String side, String hazard, int maxLayers) {
        Map<String, Integer> sideHazards = hazards.computeIfAbsent(side, k -> new ConcurrentHashMap<>());
        int current = sideHazards.getOrDefault(hazard, 0);
        sideHazards.put(hazard, Math.min(current + 1, maxLayers));
    }

    private static void removeHazard(String side, String hazard) {
        Map<String, Integer> sideHazards = hazards.get(side);
        if (sideHazards != null) {
            sideHazards.remove(hazard);
        }
    }

    /**
     * Empties the side's hazards but keeps its map.
     */
    private static void clearAllHazards(String side) {
        Map<String, Integer> sideHazards = hazards.get(side);
        if (sideHazards != null) {
            sideHazards.clear();
        }
    }

    /**
     * With no side given, entries for both player and opponent are cleared. The name serves as
     * both the species hint and the full-text hint.
     */
    private static void clearStatStagesForPokemon(String pokemonName) {
        clearStatStagesForPokemon(null, pokemonName, pokemonName);
    }

    /**
     * Reset stored stat stages for a Pokemon using canonical species-based lookup
     * variants plus exact side-aware storage keys.
     *
     * @param side           side in storage terms ("player" or "opponent"), or null to clear both
     * @param pokemonSpecies species hint
     * @param pokemonFullText optional full text hint carrying rendered species/form
     */
    private static void clearStatStagesForPokemon(String side, String pokemonSpecies, String pokemonFullText) {
        // Does nothing when both hints are missing or blank.
        if ((pokemonSpecies == null || pokemonSpecies.isBlank())
                && (pokemonFullText == null || pokemonFullText.isBlank())) {
            return;
        }

        String canonicalSpecies = resolveCanonicalBattleSpecies(pokemonSpecies, pokemonFullText);
        Set<String> variants = new LinkedHashSet<>();
        variants.addAll(buildStatStageLookupVariants(side, pokemonSpecies));
        variants.addAll(buildStatStageLookupVariants(side, pokemonFullText));
        if (canonicalSpecies != null && !canonicalSpecies.isBlank()) {
            variants.add(canonicalSpecies);

            String strippedCanonical = stripBattleFormPrefixes(canonicalSpecies);
            if (strippedCanonical != null && !strippedCanonical.isBlank()) {
                variants.add(strippedCanonical);
            }
        }
        // Blank variants must go. An empty variant would satisfy namePart.contains("") below and
        // wipe every stored entry.
        variants.removeIf(variant -> variant == null || variant.isBlank());

        Set<String> exactKeys = new LinkedHashSet<>(variants);
        if (canonicalSpecies != null && !canonicalSpecies.isBlank()) {
            exactKeys.addAll(buildStatStageStorageKeys(side, canonicalSpecies, pokemonSpecies, pokemonFullText));
        }
        // With a side, only that side's prefixed keys are added. Without one, both prefixes are
        // added.
        if (side != null && !side.isBlank()) {
            for (String variant : variants) {
                exactKeys.add(makeSidedKey(side, variant));
            }
        } else {
            for (String variant : variants) {
                exactKeys.add(makeSidedKey("player", variant));
                exactKeys.add(makeSidedKey("opponent", variant));
            }
        }
        exactKeys.removeIf(key -> key == null || key.isBlank());

        for (String exactKey : exactKeys) {
            statStages.remove(exactKey);
        }
        // Second pass after exact removal: keys are matched loosely. A "player_" or "opponent_"
        // prefix is split off at its first underscore, and entries for the other side are kept
        // when a side is given. Unprefixed keys match on any side. The match runs both ways as
        // substrings, so variant "mega gengar" also clears a stored "gengar".
        statStages.entrySet().removeIf(entry -> {
            String key = entry.getKey();
            if (key == null || key.isBlank()) {
                return false;
            }
            String keyLower = key.toLowerCase(Locale.ROOT);
            String entrySide = null;
            String namePart = keyLower;
            if (keyLower.startsWith("player_") || keyLower.startsWith("opponent_")) {
                // Splits at the first underscore, so underscores inside the name stay part of
                // namePart.
                int separator = keyLower.indexOf('_');
                entrySide = keyLower.substring(0, separator);
                namePart = keyLower.substring(separator + 1);
            }
            if (side != null && !side.isBlank() && entrySide != null && !entrySide.equalsIgnoreCase(side)) {
                return false;
            }
            for (String variant : variants) {
                String variantLower = variant.toLowerCase(Locale.ROOT);
                if (keyLower.equals(variantLower) || namePart.equals(variantLower)
                        || namePart.contains(variantLower) || variantLower.contains(namePart)) {
                    return true;
                }
            }
            return false;
        });
        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared stat stages for species='{}', full='{}', side='{}' using variants={} exactKeys={}. Remaining={}",
                pokemonSpecies, pokemonFullText, side, variants, exactKeys, statStages);
    }

    /**
     * Remove only the reduced (negative) stages stored under the given key.
     * Positive stages are kept.
     *
     * @return true if something was removed
     */
    private static boolean clearNegativeStatStages(String statKey, String pokemonName) {
        // Returns false when the key is null, absent or has no stages.
        if (statKey == null) return false;
        Map<String, Integer> stages = statStages.get(statKey);
        if (stages == null || stages.isEmpty()) {
            return false;
        }

        // Stages stored as null are kept.
        boolean removed = stages.entrySet().removeIf(entry -> entry.getValue() != null && entry.getValue() < 0);

        // An emptied map is dropped, so an absent key means no stored stages.
        if (stages.isEmpty()) {
            statStages.remove(statKey);
        }
        return removed;
    }

}
