package name.modid.client;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

/**
 * Battle state is held in static fields shared by every call, so it covers one battle at a time.
 * The per-Pokemon maps use the key from makeSidedKey(side, lowercase name), or the bare lowercase
 * name when no side could be found. For that reason, removals clear both forms.
 */
public class BattleMessageSubscriber {
    // Weather tracking
    /** Active weather, or empty when none. */
    private static String currentWeather = "";
    /**
     * Empty means no terrain. decrementTerrainTurnsIfActive resets it to empty when its count runs
     * out.
     */
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    /**
     * Compared with currentTurnNumber so the turn the terrain appears is not counted.
     */
    private static int terrainStartTurn = 0;
    // Flag to skip decrementing weather on the turn it was set
    private static boolean weatherJustSet = false;

    // Volatile status tracking - keyed by side and species name
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> taunted = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> encored = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> saltCured = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> infested = new ConcurrentHashMap<>();

    private static int trickRoomTurns = 0;

    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>(); // Pokemon who used Burn Up
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>(); // Pokemon who used Double Shock
    // Tracked side for Burn Up/Double Shock, keyed by lowercase species name
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>();
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>(); // 5 turns
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>(); // 3 turns
    /**
     * Holds one type name, capitalized as "Water".
     */
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();
    /**
     * One added type per key; a later typeadd replaces it.
     */
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>(); // Added secondary type
    /**
     * The value is the copied Pokemon's storage key, not a type name.
     */
    private static final Map<String, String> reflectTypes = new ConcurrentHashMap<>(); // Reflect Type: source key -> copied target key
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>(); // Smack Down grounding

    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;
    private static int perishSongTurns = 0;
    /**
     * Reset to 0 when the count reaches 0.
     */
    private static int perishSongStartTurn = 0; // Turn when Perish Song was activated

    // Status durations in turns
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    /**
     * Compared with terrainStartTurn and perishSongStartTurn to skip the turn an effect began.
     */
    private static int currentTurnNumber = 0;

    // Local player name
    private static String localPlayerName = null;

    // Local player's Pokemon species (for side inference when owner prefix is missing)
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();

    // Lowercase full Pokemon text to side mapping
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    /**
     * Reads args[0] before checking args.length. An empty array throws, and the catch below only
     * logs it. A blank name or an effect id not in the switch changes nothing.
     */
    private static void tryApplyVolatileStatusFromArgs(String effectId, Object[] args) {
        try {
            // Extract the Pokemon name from args[0]
            String pokemonFull = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) {
                return;
            }
            // Normalize: strip owner prefix
            pokemonName = stripOwnerPrefix(pokemonName);
            String lowerName = pokemonName.toLowerCase();

            // Get side using owner tracking
            String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;

            // Fallback: infer side from the local player name or known local Pokemon
            if (side == null && pokemonFull != null) {
                // Only runs when the owner map has no entry. If the text contains the local
                // player's name, or the species is known to be the local player's, the side is
                // "player"; otherwise it is "opponent". If pokemonFull is null, side stays null
                // and the bare name is used as the key.
                boolean hasOwnerPrefix = false;
                if (localPlayerName != null && !localPlayerName.isBlank()) {
                    String fullLower = pokemonFull.toLowerCase(Locale.ROOT);
                    String nameLower = localPlayerName.toLowerCase(Locale.ROOT);
                    hasOwnerPrefix = fullLower.contains(nameLower);
                }
                if (hasOwnerPrefix) {
                    side = "player";
                } else if (localPlayerPokemon.contains(lowerName)) {
                    side = "player";
                } else {
                    side = "opponent";
                }
            }

            String storageKey = side != null ? makeSidedKey(side, lowerName) : lowerName;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing effect '{}' for pokemon '{}' (key: {}, side: {})",
                effectId.toLowerCase(), pokemonName, storageKey, side);

            String effectLower = effectId.toLowerCase();
            switch (effectLower) {
                case "leechseed":
                    leechSeeded.put(storageKey, true);
                    break;
                case "ingrain":
                    ingrained.put(storageKey, true);
                    break;
                case "aquaring":
                    aquaRing.put(storageKey, true);
                    break;
                case "substitute":
                    hasSubstitute.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} created a Substitute! [key: {}, side: {}]",
                        pokemonName, storageKey, side);
                    break;
                case "embargo":
                    // Only the starting count is stored here. This method never counts it down.
                    embargo.put(storageKey, 5);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns) [key: {}]",
                        pokemonName, storageKey);
                    break;
                case "healblock":
                    healBlock.put(storageKey, 5);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns) [key: {}]",
                        pokemonName, storageKey);
                    break;
                case "magnetrise":
                    magnetRise.put(storageKey, 5);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Magnet Rise! (5 turns) [key: {}]",
                        pokemonName, storageKey);
                    break;
                case "telekinesis":
                    telekinesis.put(storageKey, 3);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Telekinesis! (3 turns) [key: {}]",
                        pokemonName, storageKey);
                    break;
                case "smackdown":
                    smackDownGrounded.put(storageKey, true);
                    // Both the sided and bare keys are cleared, because an earlier apply may have
                    // stored the effect under either one.
                    magnetRise.remove(storageKey);
                    telekinesis.remove(storageKey);
                    magnetRise.remove(lowerName);
                    telekinesis.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was hit by Smack Down! Now grounded. [key: {}]",
                        pokemonName, storageKey);
                    break;
                case "typechange":
                    if (args.length >= 2) {
                        String typeId = safeExtractTypeIdFromArgs(args, 1);
                        if (typeId == null || typeId.isBlank()) {
                            typeId = safeExtractPlainText(args[1]);
                        }
                        if (typeId != null && !typeId.isBlank()) {
                            // A type containing "???" takes the Burn Up/Double Shock path, and its
                            // break leaves the switch early. The plain replacement below never
                            // runs for it, so reflectTypes and soaked are left as they were.
                            if (typeId.contains("???")) {
                                // Burn Up/Double Shock: single type removed, other type remains
                                String effectiveSide = side;
                                // A side recorded for this species wins over the inferred one and
                                // is removed once used. The next "???" change for the same species
                                // falls back to normal inference.
                                String trackedSide = lastBurnUpDoubleShockSide.get(lowerName);
                                if (trackedSide != null) {
                                    effectiveSide = trackedSide;
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Using tracked side '{}' for {} Burn Up/Double Shock (was: {})", trackedSide, lowerName, side);
                                    lastBurnUpDoubleShockSide.remove(lowerName);
                                }
                                String effectiveKey = makeSidedKey(effectiveSide, lowerName);
                                // Mark the type as removed
                                burnedUp.put(effectiveKey, true);
                                // Extract and store the remaining type so effectiveTypes works correctly
                                // Format like "???/TypeName" - extract TypeName
                                if (typeId.contains("/")) {
                                    // Takes the first part that is neither "???" nor empty. For
                                    // example, "???/WATER" stores "Water". Without a "/", only
                                    // burnedUp is set.
                                    String[] typeParts = typeId.split("/");
                                    for (String part : typeParts) {
                                        if (!"???".equals(part.trim()) && !part.trim().isEmpty()) {
                                            String remainingType = part.trim();
                                            // Empty parts were skipped above, so substring(0, 1)
                                            // always has a character to read.
                                            remainingType = remainingType.substring(0, 1).toUpperCase() + remainingType.substring(1).toLowerCase();
                                            transformedTypes.put(effectiveKey, remainingType);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }

                            // Normalize type for display
                            // Normal transformations: straightforward type replacement
                            String normalizedType = typeId.substring(0, 1).toUpperCase() + typeId.substring(1).toLowerCase();
                            // Track the transformation
                            // A direct typechange ends Reflect Type's copy source marker.
                            reflectTypes.remove(storageKey);
                            transformedTypes.put(storageKey, normalizedType);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} transformed into {} type! [from typechange args] (key: {}, side: {})",
                                pokemonName, normalizedType, storageKey, side);
                            // If water, also mark as soaked
                            if ("water".equalsIgnoreCase(typeId)) {
                                soaked.put(storageKey, true);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was soaked! [from args] (key: {})", pokemonName, storageKey);
                            }
                        }
                    }
                    break;
                case "reflecttype":
                    if (args.length >= 2) {
                        // The target name is tried in order: display name, then lowercase species
                        // id, then the full text with its owner prefix stripped. If all three are
                        // blank, nothing is recorded.
                        String targetFull = safeExtractPlainText(args[1]);
                        String targetName = safeExtractPokemonNameFromArgs(args, 1);
                        if (targetName == null || targetName.isBlank()) {
                            targetName = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
                        }
                        if ((targetName == null || targetName.isBlank()) && targetFull != null && !targetFull.isBlank()) {
                            targetName = stripOwnerPrefix(targetFull);
                        }
                        if (targetName != null && !targetName.isBlank()) {
                            String targetLower = stripOwnerPrefix(targetName).toLowerCase(Locale.ROOT);
                            String targetSide = determineSideFromFullText(targetFull, targetLower);
                            String targetStorageKey = targetSide != null ? makeSidedKey(targetSide, targetLower) : targetLower;
                            // The source stores only the target's key, not the target's types. Its
                            // own transformed, soaked, burned-up and added-type entries are
                            // cleared so the copied type is the only override left.
                            reflectTypes.put(storageKey, targetStorageKey);
                            transformedTypes.remove(storageKey);
                            soaked.remove(storageKey);
                            burnedUp.remove(storageKey);
                            addedTypes.remove(storageKey);
                            CobblemonBattleInfoClient.debug(
                                "[BattleMessageSubscriber] {} copied {}'s type via Reflect Type [sourceKey: {}, targetKey: {}]",
                                pokemonName,
                                targetName,
                                storageKey,
                                targetStorageKey
                            );
                        }
                    }
                    break;
                case "typeadd":
                    // Add a secondary type
                    if (args.length >= 2) {
                        // Unlike typechange, this case has no plain-text fallback. A later typeadd
                        // overwrites the earlier added type, because each key holds one added
                        // type.
                        String typeId = safeExtractTypeIdFromArgs(args, 1);
                        if (typeId != null && !typeId.isBlank()) {
                            String normalizedType = typeId.substring(0, 1).toUpperCase() + typeId.substring(1).toLowerCase();
                            addedTypes.put(storageKey, normalizedType);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} had {} type added! [from typeadd args] (key: {})", pokemonName, normalizedType, storageKey);
                        }
                    }
                    break;
                case "confusion":
                    confused.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is now confused! [key: {}]", pokemonName, storageKey);
                    break;
                case "taunt":
                    taunted.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is taunted! [key: {}]", pokemonName, storageKey);
                    break;
                case "encore":
                    encored.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Encore! [key: {}]", pokemonName, storageKey);
                    break;
                case "saltcure":
                    saltCured.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is afflicted by Salt Cure! [key: {}]", pokemonName, storageKey);
                    break;
                case "infestation":
                    infested.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is trapped by Infestation! [key: {}]", pokemonName, storageKey);
                    break;
                case "curse":
                    // The curse lands on the Pokemon in args[1]. When no target name can be read,
                    // it falls back to the user's own key from args[0].
                    String curseTargetFull = args.length >= 2 ? safeExtractPlainText(args[1]) : null;
                    String curseTargetName = args.length >= 2 ? safeExtractPokemonNameFromArgs(args, 1) : null;
                    if ((curseTargetName == null || curseTargetName.isBlank()) && curseTargetFull != null && !curseTargetFull.isBlank()) {
                        curseTargetName = stripOwnerPrefix(curseTargetFull);
                    }
                    String curseTargetLower = curseTargetName == null ? null : stripOwnerPrefix(curseTargetName).toLowerCase(Locale.ROOT);
                    String curseTargetSide = determineSideFromFullText(curseTargetFull, curseTargetLower);
                    String curseTargetStorageKey = curseTargetLower == null || curseTargetLower.isBlank() ? storageKey : (curseTargetSide != null ? makeSidedKey(curseTargetSide, curseTargetLower) : curseTargetLower);
                    applyGhostCurseForPokemon(curseTargetSide, curseTargetStorageKey);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} put a Ghost Curse on {} [target key: {}, target side: {}]", pokemonName, curseTargetName, curseTargetStorageKey, curseTargetSide);
                    break;
                case "foresight":
                case "miracleeye":
                    identified.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was identified! [key: {}]", pokemonName, storageKey);
                    break;
                // Burn Up and Double Shock use separate maps here. The "???" typechange path above
                // writes burnedUp for either move.
                case "burnup":
                    // Burn Up: user loses Fire type
                    burnedUp.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type! [key: {}]", pokemonName, storageKey);
                    break;
                case "doubleshock":
                    // Double Shock: user loses Electric type
                    doubleShocked.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Double Shock and lost Electric type! [key: {}]", pokemonName, storageKey);
                    break;
            }
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying volatile status from args", e);
        }
    }
    /**
     * Mirrors the apply method, but every case removes both the sided key and the bare lowercase
     * name.
     */
    private static void tryRemoveVolatileStatusFromArgs(String effectId, Object[] args) {
        try {
            // Extract the Pokemon name from args[0]
            String pokemonFull = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) {
                return;
            }
            // Normalize: strip owner prefix
            pokemonName = stripOwnerPrefix(pokemonName);
            String lowerName = pokemonName.toLowerCase();

            // Get side using owner tracking
            String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;
            // Without an owner entry, text containing "'s " counts as the player's Pokemon, and
            // anything else counts as the opponent's.
            if (side == null && pokemonFull != null) {
                // No tracked owner: infer from a possessive owner prefix
                if (pokemonFull.contains("'s ")) {
                    side = "player"; // fallback
                } else {
                    side = "opponent";
                }
            }

            String storageKey = side != null ? makeSidedKey(side, lowerName) : lowerName;

            String effectLower = effectId.toLowerCase();
            switch (effectLower) {
                case "leechseed":
                    leechSeeded.remove(storageKey);
                    leechSeeded.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} leech seed removed [key: {}]", pokemonName, storageKey);
                    break;
                case "ingrain":
                    ingrained.remove(storageKey);
                    ingrained.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} ingrain ended [key: {}]", pokemonName, storageKey);
                    break;
                case "aquaring":
                    aquaRing.remove(storageKey);
                    aquaRing.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Aqua Ring ended [key: {}]", pokemonName, storageKey);
                    break;
                case "substitute":
                    hasSubstitute.remove(storageKey);
                    hasSubstitute.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Substitute faded! [key: {}]", pokemonName, storageKey);
                    break;
                case "embargo":
                    embargo.remove(storageKey);
                    embargo.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Embargo ended [key: {}]", pokemonName, storageKey);
                    break;
                case "healblock":
                    healBlock.remove(storageKey);
                    healBlock.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Heal Block ended [key: {}]", pokemonName, storageKey);
                    break;
                case "magnetrise":
                    magnetRise.remove(storageKey);
                    magnetRise.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Magnet Rise ended [key: {}]", pokemonName, storageKey);
                    break;
                case "telekinesis":
                    telekinesis.remove(storageKey);
                    telekinesis.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Telekinesis ended [key: {}]", pokemonName, storageKey);
                    break;
                case "smackdown":
                    smackDownGrounded.remove(storageKey);
                    smackDownGrounded.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer grounded [key: {}]", pokemonName, storageKey);
                    break;
                // addedTypes, burnedUp and doubleShocked are not touched here; typeadd has its own
                // end case below.
                case "typechange":
                    // Type change ended: clear reflected, transformed and soaked types
                    reflectTypes.remove(storageKey);
                    reflectTypes.remove(lowerName);
                    transformedTypes.remove(storageKey);
                    transformedTypes.remove(lowerName);
                    soaked.remove(storageKey);
                    soaked.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} type change ended [key: {}]", pokemonName, storageKey);
                    break;
                case "typeadd":
                    addedTypes.remove(storageKey);
                    addedTypes.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} added type removed [key: {}]", pokemonName, storageKey);
                    break;
                case "confusion":
                    confused.remove(storageKey);
                    confused.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer confused [key: {}]", pokemonName, storageKey);
                    break;
                case "taunt":
                    taunted.remove(storageKey);
                    taunted.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer taunted [key: {}]", pokemonName, storageKey);
                    break;
                case "encore":
                    encored.remove(storageKey);
                    encored.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Encore ended [key: {}]", pokemonName, storageKey);
                    break;
                case "saltcure":
                    saltCured.remove(storageKey);
                    saltCured.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Salt Cure ended [key: {}]", pokemonName, storageKey);
                    break;
                case "infestation":
                    infested.remove(storageKey);
                    infested.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Infestation ended [key: {}]", pokemonName, storageKey);
                    break;
                case "curse":
                    // The helper receives both keys so either stored form can be cleared.
                    removeGhostCurseForPokemon(storageKey, lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Ghost Curse ended [key: {}, side: {}]", pokemonName, storageKey, side);
                    break;
                case "foresight":
                case "miracleeye":
                    identified.remove(storageKey);
                    identified.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer identified [from args]", pokemonName);
                    break;
            }
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error removing volatile status from args", e);
        }
    }


    /**
     * Does nothing; calling it has no effect on any state.
     */
    private static void decrementHazardTurnsIfAny() {}

    /**
     * Unlike terrain, weather is not cleared when its count reaches 0. Only the counter stops
     * there.
     */
    private static void decrementWeatherTurnsIfActive() {
        try {
            if (currentWeather == null || currentWeather.isEmpty()) return;
            // This return comes before the just-set check, so a negative count also leaves
            // weatherJustSet untouched.
            if (weatherTurns < 0) return; // Negative turns are never counted down

            // Skip decrement if weather was just set this turn
            if (weatherJustSet) {
                weatherJustSet = false;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Skipping weather decrement - just set this turn");
                return;
            }

            if (weatherTurns > 0) weatherTurns--;
        } catch (Throwable e) {}
    }

    /**
     * Uses the turn number, not a flag, to skip the turn the terrain was set. Reaching 0 clears
     * the terrain and its counters.
     */
    private static void decrementTerrainTurnsIfActive() {
        try {
            if (currentTerrain == null || currentTerrain.isEmpty()) return;
            // If terrain was just created in this same turn, skip decrement
            if (terrainStartTurn == currentTurnNumber) return;
            if (terrainTurns > 0) terrainTurns--;
            // A terrain stored with 0 or fewer turns is cleared on its first counted turn.
            if (terrainTurns <= 0) {
                currentTerrain = "";
                terrainTurns = 0;
                terrainStartTurn = 0;
            }
        } catch (Throwable e) {}
    }

    /**
     * All three rooms lose one turn per call with no same-turn skip. Negative counts are reset to
     * 0 rather than kept.
     */
    private static void decrementRoomTurnsIfActive() {
        try {
            // Trick Room, Wonder Room, and Magic Room are treated uniformly as regular rooms
            if (trickRoomTurns > 0) trickRoomTurns--;
            if (trickRoomTurns < 0) trickRoomTurns = 0;
            if (wonderRoomTurns > 0) wonderRoomTurns--;
            if (wonderRoomTurns < 0) wonderRoomTurns = 0;
            if (magicRoomTurns > 0) magicRoomTurns--;
            if (magicRoomTurns < 0) magicRoomTurns = 0;
        } catch (Throwable e) {}
    }

    private static void decrementPerishSongTurnsIfActive() {
        try {
            // A count of 0 or less means no Perish Song is active.
            if (perishSongTurns <= 0) return;
            // If Perish Song was activated in this same turn, skip decrement (same-turn protection)
            if (perishSongStartTurn == currentTurnNumber) return;
            perishSongTurns--;
            if (perishSongTurns <= 0) {
                perishSongTurns = 0;
                perishSongStartTurn = 0;
            }
        } catch (Throwable e) {}
    }

}
