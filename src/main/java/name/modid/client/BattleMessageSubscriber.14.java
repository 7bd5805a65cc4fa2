package name.modid.client;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

import net.minecraft.class_1799;
import net.minecraft.class_310;

/**
 * Client-side battle state held in static concurrent maps, shared by every caller until entries
 * are removed. Name-only entries use the lowercased name as key; sided entries use the key built
 * by makeSidedKey. For Boolean maps, a missing key reads as false.
 */
public class BattleMessageSubscriber {

    // Statuses tracked for both sides of the battle
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();  // Ingrain roots
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();  // Miracle Eye, Foresight
    private static final Map<String, Boolean> taunted = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> encored = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> saltCured = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> infested = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    /**
     * Integer-valued, unlike the Boolean flag maps above, so clearing uses the same name match but
     * the read paths must compare the number.
     */
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();
    private static final Map<String, String> reflectTypes = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();  // Smack Down / Thousand Arrows
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();  // active while > 0
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();  // active while > 0

    // Pokemon name -> (move name -> [currentPP, maxPP])
    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();
    /**
     * Both sets are only ever queried with a lowercased name, so entries must be stored lowercased
     * or they will never match.
     */
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

    /**
     * Lowercased species name or sided key -> item id. An empty string marks a Pokemon already
     * checked and found without an item, which stops captureHeldItemIfNeeded from querying again.
     */
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>();

    private static final class HiddenPowerPendingContext {
        private final String attackerKey;
        private final String localizedMoveName;
        private final String localizedMoveLine;
        private final String moveId;
        private final String targetFull;
        private final String targetSpecies;
        private final String targetSide;

        private HiddenPowerPendingContext(String attackerKey, String localizedMoveName, String localizedMoveLine,
                                          String moveId, String targetFull, String targetSpecies, String targetSide) {
            this.attackerKey = attackerKey;
            this.localizedMoveName = localizedMoveName;
            this.localizedMoveLine = localizedMoveLine;
            this.moveId = moveId;
            this.targetFull = targetFull;
            this.targetSpecies = targetSpecies;
            this.targetSide = targetSide;
        }
    }

    private static final class SwapBoostPendingContext {
        private final String effectId;
        private final String userFull;
        private final String userSpecies;
        private final String targetFull;
        private final String targetSpecies;

        private SwapBoostPendingContext(String effectId, String userFull, String userSpecies,
                                        String targetFull, String targetSpecies) {
            this.effectId = effectId;
            this.userFull = userFull;
            this.userSpecies = userSpecies;
            this.targetFull = targetFull;
            this.targetSpecies = targetSpecies;
        }
    }

    /**
     * Side, species id and full text of a revealed Pokemon; a record, so equality and hash compare
     * all three fields.
     */
    private record RevealedPokemonContext(String side, String speciesId, String fullText) {
    }

    /**
     * Check if a Pokemon on the given side has Ingrain roots
     * @param side the battle side
     * @param pokemonName the Pokemon name
     * @return true if they have Ingrain roots
     */
    public static boolean isIngrained(String side, String pokemonName) {
        if (pokemonName == null) return false;
        // A null or empty side gives false here with no fallback to the name-only entry; use the
        // one-argument overload to search all keys.
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = ingrained.get(sidedKey);
        return val != null && val;
    }

    /**
     * True if the flag is set under the bare lowercased name, the "player" sided key or the
     * "opponent" sided key, checked in that order. The other one-argument checks below follow the
     * same pattern.
     */
    public static boolean isIngrained(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (ingrained.containsKey(lower) && ingrained.get(lower)) return true;
        if (ingrained.containsKey(makeSidedKey("player", lower)) && ingrained.get(makeSidedKey("player", lower))) return true;
        return ingrained.containsKey(makeSidedKey("opponent", lower)) && ingrained.get(makeSidedKey("opponent", lower));
    }

    /**
     * Check if a Pokemon has an active Aqua Ring
     * @param side the battle side
     * @param pokemonName the Pokemon name
     * @return true if they have Aqua Ring
     */
    public static boolean hasAquaRing(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = aquaRing.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasAquaRing(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (aquaRing.containsKey(lower) && aquaRing.get(lower)) return true;
        if (aquaRing.containsKey(makeSidedKey("player", lower)) && aquaRing.get(makeSidedKey("player", lower))) return true;
        return aquaRing.containsKey(makeSidedKey("opponent", lower)) && aquaRing.get(makeSidedKey("opponent", lower));
    }

    /**
     * Check if a Pokemon has an active Embargo
     */
    public static boolean hasEmbargo(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Integer val = embargo.get(sidedKey);
        // The count must be above zero; a stored 0 or negative value reads as inactive, the same
        // as a missing entry.
        return val != null && val > 0;
    }

    public static boolean hasEmbargo(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (embargo.containsKey(lower) && embargo.get(lower) > 0) return true;
        if (embargo.containsKey(makeSidedKey("player", lower)) && embargo.get(makeSidedKey("player", lower)) > 0) return true;
        return embargo.containsKey(makeSidedKey("opponent", lower)) && embargo.get(makeSidedKey("opponent", lower)) > 0;
    }

    /**
     * Check if a Pokemon has an active Heal Block
     */
    public static boolean hasHealBlock(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Integer val = healBlock.get(sidedKey);
        return val != null && val > 0;
    }

    public static boolean hasHealBlock(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (healBlock.containsKey(lower) && healBlock.get(lower) > 0) return true;
        if (healBlock.containsKey(makeSidedKey("player", lower)) && healBlock.get(makeSidedKey("player", lower)) > 0) return true;
        return healBlock.containsKey(makeSidedKey("opponent", lower)) && healBlock.get(makeSidedKey("opponent", lower)) > 0;
    }

    public static boolean isLeechSeeded(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = leechSeeded.get(sidedKey);
        return val != null && val;
    }

    public static boolean isLeechSeeded(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (leechSeeded.containsKey(lower) && leechSeeded.get(lower)) return true;
        if (leechSeeded.containsKey(makeSidedKey("player", lower)) && leechSeeded.get(makeSidedKey("player", lower))) return true;
        return leechSeeded.containsKey(makeSidedKey("opponent", lower)) && leechSeeded.get(makeSidedKey("opponent", lower));
    }

    /**
     * Check if a Pokemon has an active Substitute
     */
    public static boolean hasSubstitute(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = hasSubstitute.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasSubstitute(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (hasSubstitute.containsKey(lower) && hasSubstitute.get(lower)) return true;
        if (hasSubstitute.containsKey(makeSidedKey("player", lower)) && hasSubstitute.get(makeSidedKey("player", lower))) return true;
        return hasSubstitute.containsKey(makeSidedKey("opponent", lower)) && hasSubstitute.get(makeSidedKey("opponent", lower));
    }

    /**
     * Check if a Pokemon is confused
     */
    public static boolean isConfused(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = confused.get(sidedKey);
        return val != null && val;
    }

    public static boolean isConfused(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (confused.containsKey(lower) && confused.get(lower)) return true;
        if (confused.containsKey(makeSidedKey("player", lower)) && confused.get(makeSidedKey("player", lower))) return true;
        return confused.containsKey(makeSidedKey("opponent", lower)) && confused.get(makeSidedKey("opponent", lower));
    }

    /**
     * Check if a Pokemon has been identified (Foresight/Miracle Eye)
     */
    public static boolean isIdentified(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = identified.get(sidedKey);
        return val != null && val;
    }

    public static boolean isIdentified(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (identified.containsKey(lower) && identified.get(lower)) return true;
        if (identified.containsKey(makeSidedKey("player", lower)) && identified.get(makeSidedKey("player", lower))) return true;
        return identified.containsKey(makeSidedKey("opponent", lower)) && identified.get(makeSidedKey("opponent", lower));
    }

    /**
     * Check if a Pokemon has been taunted
     */
    public static boolean hasTaunt(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = taunted.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasTaunt(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (taunted.containsKey(lower) && taunted.get(lower)) return true;
        if (taunted.containsKey(makeSidedKey("player", lower)) && taunted.get(makeSidedKey("player", lower))) return true;
        return taunted.containsKey(makeSidedKey("opponent", lower)) && taunted.get(makeSidedKey("opponent", lower));
    }

    /**
     * Check if a Pokemon has been encored
     */
    public static boolean hasEncore(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = encored.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasEncore(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (encored.containsKey(lower) && encored.get(lower)) return true;
        if (encored.containsKey(makeSidedKey("player", lower)) && encored.get(makeSidedKey("player", lower))) return true;
        return encored.containsKey(makeSidedKey("opponent", lower)) && encored.get(makeSidedKey("opponent", lower));
    }

    /**
     * Check if a Pokemon has been Salt Cured
     */
    public static boolean isSaltCured(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = saltCured.get(sidedKey);
        return val != null && val;
    }

    public static boolean isSaltCured(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (saltCured.containsKey(lower) && saltCured.get(lower)) return true;
        if (saltCured.containsKey(makeSidedKey("player", lower)) && saltCured.get(makeSidedKey("player", lower))) return true;
        return saltCured.containsKey(makeSidedKey("opponent", lower)) && saltCured.get(makeSidedKey("opponent", lower));
    }

    public static boolean hasInfestation(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = infested.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasInfestation(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (infested.containsKey(lower) && infested.get(lower)) return true;
        if (infested.containsKey(makeSidedKey("player", lower)) && infested.get(makeSidedKey("player", lower))) return true;
        return infested.containsKey(makeSidedKey("opponent", lower)) && infested.get(makeSidedKey("opponent", lower));
    }

    /**
     * Check if a Pokemon is from the local player's team
     * @param pokemonName the Pokemon's name
     * @return true if this Pokemon is on the local player's team
     */
    public static boolean isLocalPlayerPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return localPlayerPokemon.contains(pokemonName.toLowerCase());
    }

    /**
     * Check if a Pokemon is from the opponent's team
     * @param pokemonName the Pokemon's name
     * @return true if this Pokemon is on the opponent's team
     */
    public static boolean isOpponentPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return opponentPokemon.contains(pokemonName.toLowerCase());
    }

    /**
     * Get all tracked opponent Pokemon
     */
    public static List<String> getTrackedOpponentPokemon() {
        // Returns a copy, so later changes to the tracked set do not show in the list. Its order
        // follows the hash set and is not stable.
        return new ArrayList<>(opponentPokemon);
    }

    /**
     * Clear volatile status for a Pokemon
     * @param pokemonName the Pokemon whose volatile status is cleared
     */
    public static void clearVolatileStatus(String pokemonName) {
        if (pokemonName == null) return;
        String lower = pokemonName.toLowerCase();
        // Only keys whose lowercased form equals the lowercased name match here. Keys with any
        // prefix do not.
        leechSeeded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        ingrained.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        aquaRing.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        hasSubstitute.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        confused.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        identified.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        taunted.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        encored.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        saltCured.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        infested.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));

        soaked.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        burnedUp.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        magnetRise.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        telekinesis.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        smackDownGrounded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        transformedTypes.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        // Reflect types also drop keys ending in "_" plus the name. For "pikachu", both "pikachu"
        // and "x_pikachu" are removed.
        reflectTypes.entrySet().removeIf(e ->
            e.getKey().toLowerCase(Locale.ROOT).equals(lower) || e.getKey().toLowerCase(Locale.ROOT).endsWith("_" + lower));
        addedTypes.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        // Also drop any Ghost Curse on this Pokemon
        removeGhostCurseForPokemon(null, lower);
        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared volatile status for {}", pokemonName);
    }

    /**
     * Initialize PP for a move when first seen (from battle messages)
     * @param pokemonName the Pokemon name
     * @param moveName the move name
     * @param currentPP the current PP
     * @param maxPP the maximum PP
     */
    public static void initializeMovePP(String pokemonName, String moveName, int currentPP, int maxPP) {
        // Both names must be non-null; toLowerCase on null throws a NullPointerException here.
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        // computeIfAbsent creates the per-Pokemon map atomically, so two callers racing on a new
        // Pokemon end up sharing one inner map.
        Map<String, int[]> movePP = pokemonMovePP.computeIfAbsent(lowerPokemon, k -> new ConcurrentHashMap<>());
        // Only initialize if not already tracked
        if (!movePP.containsKey(lowerMove)) {
            // getMovePP returns this same array, not a copy. Writing into the returned array
            // changes the tracked PP directly.
            movePP.put(lowerMove, new int[]{currentPP, maxPP});
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Initialized PP for {}'s {}: {}/{}",
                    pokemonName, moveName, currentPP, maxPP);
        }
    }

    /**
     * Get current and max PP for a move (from battle messages)
     * @param pokemonName the Pokemon name
     * @param moveName the move name
     * @return int[2] with [currentPP, maxPP], or null if not tracked
     */
    public static int[] getMovePP(String pokemonName, String moveName) {
        if (pokemonName == null || moveName == null) return null;

        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP == null) return null;

        return movePP.get(lowerMove);
    }

    /**
     * Check if a Pokemon's PP has been tracked
     */
    public static boolean hasPPDataFor(String pokemonName) {
        if (pokemonName == null) return false;
        return pokemonMovePP.containsKey(pokemonName.toLowerCase());
    }

    /**
     * Get move PP for any Pokemon that has this move tracked.
     * @param moveName the move name
     * @return int[2] with [currentPP, maxPP], or null if not tracked for any Pokemon
     */
    public static int[] getMovePPForAnyPokemon(String moveName) {
        if (moveName == null) return null;

        String lowerMove = moveName.toLowerCase();

        // Search through all tracked Pokemon for this move
        for (Map<String, int[]> moveMap : pokemonMovePP.values()) {
            if (moveMap.containsKey(lowerMove)) {
                return moveMap.get(lowerMove);
            }
        }
        return null;
    }

    // ==================== Held Item Tracking (from actual Pokemon objects) ====================

    /**
     * Capture the held item from the local player's party if we haven't yet.
     * @param pokemonName the Pokemon's species name
     */
    public static void captureHeldItemIfNeeded(String pokemonName) {
        if (pokemonName == null) return;
        String lowerName = pokemonName.toLowerCase();
        // Skip if already captured
        if (heldItems.containsKey(lowerName)) return;

        // Every reflective step can throw (missing class, field or method, failed invoke, or a
        // party that is not Iterable). The catch below only logs, and nothing is cached, so the
        // next call tries again.
        try {
            class_310 mc = class_310.method_1551();
            // Returns before caching so the capture is retried once both values are present.
            if (mc.field_1724 == null || mc.field_1687 == null) return;

            // Use reflection to access Cobblemon party
            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Field instanceField = cobblemonClass.getField("INSTANCE");
            Object cobblemonInstance = instanceField.get(null);
            if (cobblemonInstance == null) return;

            Method getStorage = cobblemonInstance.getClass().getMethod("getStorage");
            Object storageInstance = getStorage.invoke(cobblemonInstance);
            if (storageInstance == null) return;

            // Find getParty(UUID, <second parameter>)
            Method getPartyMethod = null;
            Class<?> secondParamClass = null;
            // Takes the first public getParty with two parameters whose first is a UUID. The
            // second parameter type is read from that method rather than fixed in code.
            for (Method method : storageInstance.getClass().getMethods()) {
                if (method.getName().equals("getParty") && method.getParameterCount() == 2) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params[0] == UUID.class) {
                        getPartyMethod = method;
                        secondParamClass = params[1];
                        break;
                    }
                }
            }
            if (getPartyMethod == null || secondParamClass == null) return;

            Object secondParam = null;
            // The second argument is supplied only when its type name contains "class_5455" or
            // "RegistryAccess". Any other type leaves it null, and the method returns without a
            // lookup.
            if (secondParamClass.getName().contains("class_5455") || secondParamClass.getName().contains("RegistryAccess")) {
                secondParam = mc.field_1687.method_30349();
            }
            if (secondParam == null) return;

            Object party = getPartyMethod.invoke(storageInstance, mc.field_1724.method_5667(), secondParam);
            if (party == null) return;

            // Find matching Pokemon and capture held item
            for (Object partyPokemon : (Iterable<?>) party) {
                // Matches on the lowercased species name. With two party members of the same
                // species, only the first one's item is cached, and both share that entry.
                if (partyPokemon instanceof Pokemon pkm) {
                    String speciesName = pkm.getSpecies().getName().toLowerCase();
                    if (speciesName.equals(lowerName)) {
                        class_1799 heldItem = pkm.heldItem();
                        if (heldItem != null && !heldItem.method_7960()) {
                            // The id is whatever toString gives for the method_7909 result, stored
                            // unchanged.
                            String itemId = heldItem.method_7909().toString();
                            heldItems.put(lowerName, itemId);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Captured held item for {}: {}",
                                    pokemonName, itemId);
                        } else {
                            heldItems.put(lowerName, ""); // No item - mark as checked
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not capture held item for {}: {}",
                    pokemonName, e.getMessage());
        }
    }

    /**
     * Get the held item for a Pokemon by name, for a specific side.
     * @param side "player" or "opponent"
     * @param pokemonName the Pokemon's name
     * @return the held item ID, or null if none/unknown
     */
    public static String getHeldItem(String side, String pokemonName) {
        if (pokemonName == null) return null;
        // A sided entry holding an empty string is treated like a missing one and falls through to
        // the name-only lookup.
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            String item = heldItems.get(sidedKey);
            if (item != null && !item.isEmpty()) return item;
        }
        // Fallback: name-only lookup
        return getHeldItem(pokemonName);
    }

    /**
     * Get the held item for a Pokemon by name (fallback method).
     * This captures the item from the actual Pokemon object when first accessed.
     * @param pokemonName the Pokemon's species name
     * @return the held item ID, or null if none/unknown
     */
    public static String getHeldItem(String pokemonName) {
        // The name-only path fills the cache from the party that captureHeldItemIfNeeded reads. A
        // name from either side is answered from that party if the same species appears there.
        if (pokemonName == null) return null;
        // Try to capture from the actual Pokemon object first
        captureHeldItemIfNeeded(pokemonName);
        // Return the cached value
        String item = heldItems.get(pokemonName.toLowerCase());
        // Both "checked, no item" and "unknown" come back as null, so callers cannot tell them
        // apart.
        return (item != null && !item.isEmpty()) ? item : null;
    }

}
