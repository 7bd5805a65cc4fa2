package name.modid.client;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

/**
 * Per-Pokemon type and form changes seen during battle are held in static maps shared by the whole
 * client. Entries are looked up either under a bare lowercase name (the older unsided form) or
 * under a side-qualified key. ConcurrentHashMap rejects null keys, which is why every getter
 * checks for a null name before lowercasing and looking up. For the Boolean maps only the presence
 * of a key matters, never its value.
 */
public class BattleMessageSubscriber {
    // Track which Pokemon are soaked (Water type added)
    // Key: lowercase Pokemon name (e.g., "magikarp"), Value: true if soaked
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
    
    // Track which Pokemon have burned up (Fire type removed)
    // Key: lowercase Pokemon name (e.g., "heatran"), Value: true if burned up
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    
    // Track which Pokemon have used Double Shock (Electric type removed)
    // Key: lowercase Pokemon name (e.g., "zekrom"), Value: true if double shocked
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();
    
    // Track which Pokemon have used Roost (lose Flying type temporarily)
    // Key: lowercase Pokemon name, Value: turn number when Roost was used
    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>();
    
    // Track which Pokemon have changed types via abilities (e.g., Protean, Libero) or moves
    // Key: lowercase Pokemon name, Value: the new type after transformation
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();
           
    // Track which Pokemon have added a second type via moves (e.g., Forest's Curse, Trick-or-Treat)
    // Key: lowercase Pokemon name (e.g., "decidueye"), Value: the additional type (e.g., "Grass")
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();
    
    // Track Pokemon that used Reflect Type (target name)
    // Key: lowercase Pokemon name, Value: target lowercase Pokemon name
    private static final Map<String, String> reflectTypes = new ConcurrentHashMap<>();
    
    // Track megaEvolved Pokemon and their new types
    // Key: lowercase Pokemon name (e.g., "charizard"), Value: list of types (e.g., ["Fire", "Dragon"])
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    
    // Track Meloetta's form (Aria or Pirouette)
    // Key: lowercase Pokemon name (e.g., "meloetta"), Value: form name (e.g., "Aria", "Pirouette")
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    
    // Track if the player has a weather rock
    private static boolean hasWeatherRock = false;
    
    // Current turn number
    private static int lastTurnNumber = 0;
    
    /**
     * Resolve the canonical species of a Pokemon on the given side of the current battle.
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon name to look up
     * @return The canonical species, or null if it can't be resolved
     */
    private static String resolveCanonicalSpeciesOnSide(String side, String pokemonName) {
        if (side == null || side.isBlank() || pokemonName == null || pokemonName.isBlank()) {
            return null;
        }

        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) {
                return null;
            }

            // The side is matched case-insensitively. Any value other than "player" or "opponent"
            // gives a null side and therefore a null result.
            ClientBattleSide targetSide = switch (side.toLowerCase(Locale.ROOT)) {
                case "player" -> BattleSideHelper.getPlayerSide(battle);
                case "opponent" -> BattleSideHelper.getOpponentSide(battle);
                default -> null;
            };
            if (targetSide == null) {
                return null;
            }

            // The first candidate that resolves to a non-blank species wins, so the order produced
            // by buildBattleSearchCandidates decides which alias takes precedence.
            for (String candidate : buildBattleSearchCandidates(pokemonName)) {
                String resolved = findCanonicalSpeciesOnSide(targetSide, candidate);
                if (resolved != null && !resolved.isBlank()) {
                    return resolved;
                }
            }
            return null;
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug(
                    "[SIDE_FROM_BATTLE] Error resolving species on side {} for {}: {}",
                    side,
                    pokemonName,
                    e.getMessage()
            );
            return null;
        }
    }

    /**
     * Build the set of name variants used to look up stat stages for a Pokemon.
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon name
     * @return The lookup variants in insertion order
     */
    private static Set<String> buildStatStageLookupVariants(String side, String pokemonName) {
        // A LinkedHashSet keeps first-insertion order and drops repeats. The raw lowercase name
        // therefore comes first, followed by the aliases, the side-resolved species and the
        // turn-order species, each with and without form prefixes.
        Set<String> out = new LinkedHashSet<>();
        if (pokemonName == null || pokemonName.isBlank()) return out;
        String base = pokemonName.toLowerCase(Locale.ROOT).trim();
        if (!base.isBlank()) out.add(base);

        // Reuse battle/species resolution for aliases + canonical species.
        out.addAll(buildBattleSearchCandidates(pokemonName));

        // Both the full canonical species and its form-stripped version are added, so a stat stage
        // stored under either one can be found.
        String sideCanonical = resolveCanonicalSpeciesOnSide(side, pokemonName);
        if (sideCanonical != null && !sideCanonical.isBlank()) {
            out.add(sideCanonical);
            String sideStripped = stripBattleFormPrefixes(sideCanonical);
            if (!sideStripped.isBlank()) out.add(sideStripped);
        }

        String orderCanonical = resolveCanonicalSpeciesFromBattle(pokemonName);
        if (orderCanonical != null && !orderCanonical.isBlank()) {
            out.add(orderCanonical);
            String orderStripped = stripBattleFormPrefixes(orderCanonical);
            if (!orderStripped.isBlank()) out.add(orderStripped);
        }

        return out;
    }

    /**
     * Determine which side a Pokemon is on by checking the battle state.
     * Checks both player and opponent sides by comparing Pokemon species names.
     * @param pokemonName The Pokemon name to look up
     * @return "player" or "opponent", or null if not found or can't determine
     */
    private static String determineSideFromBattle(String pokemonName) {
        if (pokemonName == null || pokemonName.isEmpty()) {
            return null;
        }
        
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) {
                return null;
            }
            
            Set<String> candidates = buildBattleSearchCandidates(pokemonName);
            // Both sides are checked for every candidate. A candidate found on exactly one side
            // decides the answer immediately. A candidate present on both sides, as when the same
            // species faces itself, is passed over and the next candidate is tried. If every
            // candidate is missing or ambiguous, the result is null.
            for (String pokemonNameLower : candidates) {
                // Check player side
                ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
                boolean inPlayer = sideContainsPokemon(playerSide, pokemonNameLower);
                
                // Check opponent side
                ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);
                boolean inOpponent = sideContainsPokemon(opponentSide, pokemonNameLower);
                
                // If found on exactly one side, return that side
                if (inPlayer && !inOpponent) {
                    return "player";
                } else if (inOpponent && !inPlayer) {
                    return "opponent";
                }
            }
            // If we get here, Pokemon not found or found on neither/both sides
            return null;
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[SIDE_FROM_BATTLE] Error checking battle for {}: {}", pokemonName, e.getMessage());
            return null;
        }
    }    
    
    /**
     * Strip owner/prefix information from a Pokemon name.
     * Handles formats like "X's Pokemon" and "Pokemon de X".
     * @param name The Pokemon name that may include owner information
     * @return The clean Pokemon name without owner prefix
     */
    private static String stripOwnerPrefix(String name) {
        if (name == null) return null;
        
        // Handle "X's Pokemon" format (English)
        int apostropheIdx = name.lastIndexOf("'s ");
        if (apostropheIdx > 0) {
            return name.substring(apostropheIdx + 3).trim();
        }
        
        // Handle "pokemon de X" format (Spanish)
        int deIdx = name.indexOf(" de ");
        if (deIdx > 0) {
            return name.substring(0, deIdx).trim();
        }
        
        // Handle "pokemon von X" format (German)
        int vonIdx = name.indexOf(" von ");
        if (vonIdx > 0) {
            return name.substring(0, vonIdx).trim();
        }
        
        // Handle "pokemon di X" format (Italian)
        int diIdx = name.indexOf(" di ");
        if (diIdx > 0) {
            return name.substring(0, diIdx).trim();
        }
        
        return name.trim();
    }
    
    /**
     * Helper method to format an item ID into a readable name.
     * Converts snake_case to Title Case (e.g., "air_balloon" -> "Air Balloon").
     * @param itemId The item ID to format
     * @return The formatted item name
     */
    private static String formatItemName(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return itemId;
        }
        // Replace underscores and capitalize each word
        String[] words = itemId.replace("_", " ").split(" ");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                if (result.length() > 0) {
                    result.append(" ");
                }
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1).toLowerCase());
                }
            }
        }
        return result.toString();
    }
    
    /**
     * Check if a Pokemon is soaked on a specific side.
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon name
     * @return true if soaked, false otherwise
     */
    public static boolean isSoaked(String side, String pokemonName) {
        if (pokemonName == null) return false;
        
        if (side == null || side.isEmpty()) {
            return false;
        }
        
        // Only the exact side-qualified key is checked, with no fallback to the unsided entry.
        String sidedKey = makeSidedKey(side, pokemonName);
        return soaked.containsKey(sidedKey);
    }
    
    /**
     * Legacy method: Check if a Pokemon is soaked on either side.
     */
    public static boolean isSoaked(String pokemonName) {
        if (pokemonName == null) return false;
        
        // The unsided entry is checked first, then each side. A true result does not reveal which
        // side the match came from.
        String lower = pokemonName.toLowerCase();
        if (soaked.containsKey(lower)) {
            return true; // Legacy format still works
        }
        
        // Check in sided formats
        if (soaked.containsKey(makeSidedKey("player", lower))) {
            return true;
        }
        if (soaked.containsKey(makeSidedKey("opponent", lower))) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Check if a Pokemon has used Double Shock on a specific side.
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon name
     * @return true if Double Shock was used, false otherwise
     */
    public static boolean hasDoubleShocked(String side, String pokemonName) {
        if (pokemonName == null) return false;
        
        if (side == null || side.isEmpty()) {
            return false;
        }
        
        String sidedKey = makeSidedKey(side, pokemonName);
        return doubleShocked.containsKey(sidedKey);
    }
    
    /**
     * Legacy method: Check if a Pokemon has used Double Shock on either side.
     */
    public static boolean hasDoubleShocked(String pokemonName) {
        if (pokemonName == null) return false;
        
        // The order is the unsided key first, then the player side, then the opponent side. Any
        // single hit returns true.
        String lower = pokemonName.toLowerCase();
        if (doubleShocked.containsKey(lower)) {
            return true;
        }
        
        if (doubleShocked.containsKey(makeSidedKey("player", lower))) {
            return true;
        }
        if (doubleShocked.containsKey(makeSidedKey("opponent", lower))) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Get Meloetta's current form (Aria or Pirouette) without side parameter.
     * @param pokemonName The Pokemon to check
     * @return The form name or null
     */
    public static String getMeloettaForm(String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        String form = meloettaForm.get(pokemonName.toLowerCase());
        // Any name with no entry of its own falls back to the form stored under "meloetta".
        // Calling this with a name other than Meloetta's can therefore still return a form.
        return form != null ? form : meloettaForm.get("meloetta");
    }
    
    /**
     * Get Meloetta's current form with side context for accurate lookup.
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon to check
     * @return The form name ("Aria" or "Pirouette"), or null if not found
     */
    public static String getMeloettaForm(String side, String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        
        // First: Try side-aware lookup if side parameter is provided
        if (side != null && !side.isEmpty()) {
            // The side-qualified key is tried first. If nothing is found, the lookup falls through
            // to the unsided one, including its "meloetta" catch-all.
            String sidedKey = makeSidedKey(side, pokemonName);
            String form = meloettaForm.get(sidedKey);
            if (form != null) {
                return form;
            }
        }
        
        // Fallback: Try global lookup (backward compatibility)
        return getMeloettaForm(pokemonName);
    }
    
/**
 * Set a transformed type for a Pokemon, keyed by its lowercase name.
 * Also clears soaked/burnedUp status since the Pokemon's actual type changed.
 * @param pokemonName The Pokemon name
 * @param type The new type (e.g., "Water", "Fire", "Electric")
 */
private static void setTransformedType(String pokemonName, String type) {
    if (pokemonName == null || type == null) {
        return;
    }
    // Only the unsided keys are cleared and written here. Any side-qualified entries for the same
    // Pokemon are left as they are.
    String key = pokemonName.toLowerCase();
    soaked.remove(key);
    burnedUp.remove(key);
    transformedTypes.put(key, type);
    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Set {} transformed type to {}", pokemonName, type);
}

    /**
     * Get the transformed type for a Pokemon on a specific side.
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon name
     * @return The transformed type, or null if not found
     */
    public static String getTransformedType(String side, String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        
        // Only side-qualified keys are tried here. Unlike the single-argument overload, there is
        // no fallback to an unsided entry. The normalized key is tried only when it differs from
        // the lowercase name, which avoids a repeated lookup.
        String lower = pokemonName.toLowerCase();
        String normalized = normalizePokemonName(pokemonName);
        
        if (side != null && !side.isEmpty()) {
            // Try side-specific original form
            String sidedKey = makeSidedKey(side, lower);
            String result = transformedTypes.get(sidedKey);
            if (result != null) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getTransformedType found '{}' for key '{}'", result, sidedKey);
                return result;
            }
            
            // Try side-specific normalized form
            if (!lower.equals(normalized)) {
                String normalizedKey = makeSidedKey(side, normalized);
                result = transformedTypes.get(normalizedKey);
                if (result != null) {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getTransformedType found '{}' for normalized key '{}'", result, normalizedKey);
                    return result;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Get the transformed type for a Pokemon.
     * @param pokemonName The Pokemon name
     * @return The transformed type, or null if not found
     */
    public static String getTransformedType(String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        
        String lower = pokemonName.toLowerCase();
        String normalized = normalizePokemonName(pokemonName);
        
        // Try original form (backward compatibility)
        String result = transformedTypes.get(lower);
        if (result != null) {
            return result;
        }
        
        // Try normalized form
        if (!lower.equals(normalized)) {
            result = transformedTypes.get(normalized);
            if (result != null) {
                return result;
            }
        }
        
        // Try side-specific forms
        for (String name : new String[]{lower, normalized}) {
            result = transformedTypes.get(makeSidedKey("player", name));
            if (result != null) return result;
            result = transformedTypes.get(makeSidedKey("opponent", name));
            if (result != null) return result;
        }
        
        // Diagnostic
        if (transformedTypes.size() > 0) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getTransformedType lookup for '{}' (normalized: '{}') failed. Available keys: {}", lower, normalized, transformedTypes.keySet());
        }
        return null;
    }


    /**
     * Get the additional type added to a Pokemon on a specific side.
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon name
     * @return The added type, or null if not found
     */
    public static String getAddedType(String side, String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        
        if (side == null || side.isEmpty()) {
            return null;
        }
        
        String sidedKey = makeSidedKey(side, pokemonName);
        return addedTypes.get(sidedKey);
    }
    
    /**
     * Get the additional type added to a Pokemon.
     * @param pokemonName The Pokemon name
     * @return The added type, or null if not found
     */
    public static String getAddedType(String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        
        // The unsided entry is checked first, then the player side, then the opponent side, so the
        // player's added type wins when both sides have one.
        String lower = pokemonName.toLowerCase();
        
        // Try original form
        String result = addedTypes.get(lower);
        if (result != null) return result;
        
        // Try side-specific forms
        result = addedTypes.get(makeSidedKey("player", lower));
        if (result != null) return result;
        
        result = addedTypes.get(makeSidedKey("opponent", lower));
        return result;
    }

    public static String getReflectTypeTarget(String pokemonName) {
        return pokemonName == null ? null : reflectTypes.get(pokemonName.toLowerCase(Locale.ROOT));
    }

    /**
     * Get Reflect Type target for a Pokemon on a specific side.
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon name
     * @return The lowercase target name if found, null otherwise
     */
    public static String getReflectTypeTarget(String side, String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        
        // First: Try side-aware lookup if side parameter is provided
        if (side != null && !side.isBlank()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            String target = reflectTypes.get(sidedKey);
            if (target != null) {
                return target;
            }
        }
        
        // Fallback: Try global lookup (backward compatibility)
        return reflectTypes.get(pokemonName.toLowerCase(Locale.ROOT));
    }

    /**
     * Check if a Pokemon has burned up (Fire type removed) on a specific side.
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon name
     * @return true if burned up, false otherwise
     */
    public static boolean hasBurnedUp(String side, String pokemonName) {
        if (pokemonName == null) return false;
        
        if (side == null || side.isEmpty()) {
            return false;
        }
        
        String sidedKey = makeSidedKey(side, pokemonName);
        return burnedUp.containsKey(sidedKey);
    }
    
    /**
     * Legacy method: Check if a Pokemon has burned up on either side.
     */
    public static boolean hasBurnedUp(String pokemonName) {
        if (pokemonName == null) return false;
        
        // The order is the unsided key, then the player side, then the opponent side. Current keys
        // are logged only when a miss happens while data exists.
        String lower = pokemonName.toLowerCase();
        // Check legacy format
        if (burnedUp.containsKey(lower)) {
            return true;
        }
        
        // Check in sided formats
        if (burnedUp.containsKey(makeSidedKey("player", lower))) {
            return true;
        }
        if (burnedUp.containsKey(makeSidedKey("opponent", lower))) {
            return true;
        }
        
        // Log when check fails but we have data
        if (!burnedUp.isEmpty()) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] hasBurnedUp('{}') = false, burnedUp keys: {}", lower, burnedUp.keySet());
        }
        
        return false;
    }
    
    /**
     * Check if a Pokemon has used Roost this turn (temporarily lost Flying type).
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon name
     * @return true if Roost was used this turn, false otherwise
     */
    public static boolean isRoosted(String side, String pokemonName) {
        if (pokemonName == null) return false;
        
        if (side == null || side.isEmpty()) {
            return false;
        }
        
        String sidedKey = makeSidedKey(side, pokemonName);
        // The stored turn must equal lastTurnNumber exactly, so a Roost entry stops counting once
        // the turn number moves on, even though it stays in the map. Because lastTurnNumber is a
        // primitive int, the Integer is unboxed and compared by value, not by reference.
        Integer roostTurn = roosted.get(sidedKey);
        // Only return true if Roost was used this turn
        return roostTurn != null && roostTurn == lastTurnNumber;
    }
    
    /**
     * Legacy method: Check if a Pokemon has used Roost this turn on either side.
     */
    public static boolean isRoosted(String pokemonName) {
        if (pokemonName == null) return false;
        
        // The same current-turn rule applies to each key form. A Roost recorded on an earlier turn
        // never matches.
        String lower = pokemonName.toLowerCase();
        Integer roostTurn = roosted.get(lower);
        if (roostTurn != null && roostTurn == lastTurnNumber) {
            return true;
        }
        
        // Check in sided formats
        roostTurn = roosted.get(makeSidedKey("player", lower));
        if (roostTurn != null && roostTurn == lastTurnNumber) {
            return true;
        }
        
        roostTurn = roosted.get(makeSidedKey("opponent", lower));
        return roostTurn != null && roostTurn == lastTurnNumber;
    }
    
    /**
     * Get the mega form types for a Pokemon.
     * Handles multiple mega forms by recognizing the form identifier ("x" or "y").
     * @param pokemonName The Pokemon name (e.g., "charizard")
     * @param megaForm The mega form identifier (e.g., "x", "y"), or null for single-form
     * @return List of type names for this mega form, or null if unknown
     */
    @SuppressWarnings("unused")
    private static List<String> getMegaFormTypes(String pokemonName, String megaForm) {
        String lower = pokemonName.toLowerCase();
        
        // Charizard - X and Y variants
        if (lower.contains("charizard") && "x".equals(megaForm)) {
            return Arrays.asList("Fire", "Dragon");
        }
        if (lower.contains("charizard") && "y".equals(megaForm)) {
            return Arrays.asList("Fire", "Flying");
        }
        if (lower.contains("charizard")) {
            return null; // Fallback for single-form or unknown
        }
        
        // Mewtwo - X and Y forms
        if (lower.contains("mewtwo") && "x".equals(megaForm)) {
            return Arrays.asList("Psychic", "Fighting");
        }
        if (lower.contains("mewtwo") && "y".equals(megaForm)) {
            return Arrays.asList("Psychic");
        }
        
        // Other mega evolutions
        if (lower.contains("ampharos")) {
            return Arrays.asList("Electric", "Dragon");
        }
        if (lower.contains("aggron")) {
            return Arrays.asList("Steel");
        }
        if (lower.contains("altaria")) {
            return Arrays.asList("Dragon", "Fairy");
        }
        if (lower.contains("lopunny")) {
            return Arrays.asList("Normal", "Fighting");
        }
        if (lower.contains("gyarados")) {
            return Arrays.asList("Water", "Dark");
        }
        if (lower.contains("sceptile")) {
            return Arrays.asList("Grass", "Dragon");
        }
        if (lower.contains("pinsir")) {
            return Arrays.asList("Bug", "Flying");
        }
        if (lower.contains("audino")) {
            return Arrays.asList("Normal", "Fairy");
        }
        
        return null; // Unknown Pokemon
    }
    
    /**
     * Get megaEvolved types for a Pokemon.
     * @param pokemonName The Pokemon name
     * @return List of types (e.g., ["Fire", "Dragon"]), or null if not megaEvolved
     */
    public static List<String> getMegaTypes(String pokemonName) {
        if (pokemonName == null) return null;
        return megaEvolved.get(pokemonName.toLowerCase());
    }
    
    /**
     * Get megaEvolved types for a Pokemon on a specific side.
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon name
     * @return List of types (e.g., ["Fire", "Dragon"]), or null if not megaEvolved
     */
    public static List<String> getMegaTypes(String side, String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        
        String nameLower = pokemonName.toLowerCase(Locale.ROOT);
        
        if (side != null && !side.isEmpty()) {
            // The key is built here as side + "_" + name with Locale.ROOT, not through
            // makeSidedKey. There is no fallback to the unsided key.
            String sidedKey = side.toLowerCase(Locale.ROOT) + "_" + nameLower;
            return megaEvolved.get(sidedKey);
        }
        
        return null;
    }
    
    /**
     * Check if a Pokemon has megaEvolved.
     * @param pokemonName The Pokemon name
     * @return true if the Pokemon has megaEvolved
     */
    public static boolean isMegaEvolved(String pokemonName) {
        if (pokemonName == null) return false;
        
        String queryKey = pokemonName.toLowerCase();
        boolean result = megaEvolved.containsKey(queryKey);
        
        // Fallback: Check the "player_" and "opponent_" sided keys
        if (!result) {
            // The fixed prefixes "player_" and "opponent_" must match the side-qualified keys that
            // megaEvolved is written with.
            result = megaEvolved.containsKey("player_" + queryKey) || 
                     megaEvolved.containsKey("opponent_" + queryKey);
        }
        
        return result;
    }
    
    /**
     * Check if a Pokemon has megaEvolved on a specific side.
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon name
     * @return true if the Pokemon has megaEvolved on that side
     */
    public static boolean isMegaEvolved(String side, String pokemonName) {
        if (pokemonName == null) {
            return false;
        }
        
        String nameLower = pokemonName.toLowerCase(Locale.ROOT);
        
        if (side != null && !side.isEmpty()) {
            String sidedKey = side.toLowerCase(Locale.ROOT) + "_" + nameLower;
            return megaEvolved.containsKey(sidedKey);
        }
        
        return false;
    }
    
    /**
     * Extract Pokemon name from a message line that contains a specific action.
     * Looks for the pattern: "Pokemon Name" or "The opposing/Wild Pokemon Name" or "Owner's Pokemon Name".
     * 
     * @param text The message text
     * @param action The action to search for, matched against the lowercased text
     * @return The Pokemon name before the action, or null if not found
     */
    private static String extractPokemonNameFromMessage(String text, String action) {
        // The index is found in the lowercased text but used to cut the original text, which
        // relies on lowercasing not changing the string's length. The action must be given in
        // lowercase to match. A text of null throws.
        String lower = text.toLowerCase();
        int actionIdx = lower.indexOf(action);
        // An action at index 0 is rejected as well, because no name can come before it.
        if (actionIdx <= 0) {
            CobblemonBattleInfoClient.debug("[extractPokemonNameFromMessage] Action '{}' not found in text: '{}'", action, text);
            return null;
        }
        
        String beforeAction = text.substring(0, actionIdx).trim();
        CobblemonBattleInfoClient.debug("[extractPokemonNameFromMessage] Before action: '{}'", beforeAction);
        
        // Remove "The opposing " or "Wild " prefix if present
        if (beforeAction.startsWith("The opposing ")) {
            beforeAction = beforeAction.substring("The opposing ".length());
        } else if (beforeAction.startsWith("Wild ")) {
            beforeAction = beforeAction.substring("Wild ".length());
        }
        
        // Now we should have "Pokemon" or "XXXXX's Pokemon" (if has owner)
        // Keep only the part after the last "'s "
        if (beforeAction.contains("'s ")) {
            // Only the part after the last "'s " is kept, so "X's Magikarp" yields "Magikarp".
            int lastApostrophe = beforeAction.lastIndexOf("'s ");
            beforeAction = beforeAction.substring(lastApostrophe + 3); // Skip "'s "
        }
        
        String result = beforeAction.trim();
        CobblemonBattleInfoClient.debug("[extractPokemonNameFromMessage] Extracted name: '{}'", result);
        return result;
    }

    /**
     * This works on the battle object through reflection alone, so it depends only on the public
     * method names getSide1, getSide2, getFirstUnansweredRequest, getActors and getPokemon. It
     * only ever sets hasWeatherRock to true and returns at the first rock found. It never resets
     * the flag, so an earlier true survives a later check that finds nothing.
     */
    private static void checkPlayerWeatherRock(Object battle) {
        // Try to get the player's side from the battle object
        try {
            // Get side1 and side2 from the battle
            Method getSide1Method = battle.getClass().getMethod("getSide1");
            Method getSide2Method = battle.getClass().getMethod("getSide2");
            Object side1 = getSide1Method.invoke(battle);
            Object side2 = getSide2Method.invoke(battle);
            
            // Try to get which side is ours from the player's request
            Method getRequestMethod = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object request = getRequestMethod.invoke(battle);
            
            // When there is no pending request, or the actor lookup below fails, side1 is assumed
            // to be the player's side.
            Object playerSide = side1; // Default to side1
            if (request != null) {
                // Determine the side by checking which side has the request's actor
                try {
                    // Try to get the active Pokemon from the request
                    Method getActivePokemonMethod = request.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemonMethod.invoke(request);
                    if (activePokemon != null) {
                        // Check which side has this Pokemon's actor
                        Method getActorMethod = activePokemon.getClass().getMethod("getActor");
                        Object requestActor = getActorMethod.invoke(activePokemon);
                        
                        // If side1's actors are not Iterable, playerSide stays side1.
                        Method getActorsForSide1Method = side1.getClass().getMethod("getActors");
                        Object side1Actors = getActorsForSide1Method.invoke(side1);
                        if (side1Actors instanceof Iterable) {
                            boolean isOnSide1 = false;
                            for (Object actor : (Iterable<?>) side1Actors) {
                                // Actors are matched by identity (==), so the request's actor must
                                // be the same object the side holds, not merely an equal one.
                                if (actor == requestActor) {
                                    isOnSide1 = true;
                                    break;
                                }
                            }
                            playerSide = isOnSide1 ? side1 : side2;
                        }
                    }
                } catch (Exception e) {
                    // If we can't figure it out, fall back to side1
                }
            }
            
            // Get the player's side actors
            Method getActorsMethod = playerSide.getClass().getMethod("getActors");
            Object actors = getActorsMethod.invoke(playerSide);
            if (actors instanceof Iterable) {
                for (Object actor : (Iterable<?>) actors) {
                    // A failure on one actor is logged and skipped, so the remaining actors are
                    // still checked.
                    try {
                        // Get Pokemon from actor
                        Method getPokemonMethod = actor.getClass().getMethod("getPokemon");
                        Object pokemon = getPokemonMethod.invoke(actor);
                        
                        if (pokemon instanceof Iterable) {
                            for (Object p : (Iterable<?>) pokemon) {
                                if (checkPokemonHeldItemForRock(p)) {
                                    hasWeatherRock = true;
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Weather rock detected on player's team! Weather will last 8 turns.");
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking actor Pokemon: {}", e.getMessage());
                    }
                }
            }
            
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No weather rock found on player's team.");
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking for weather rock: {}", e.getMessage());
        }
    }

    /**
     * Check if a Pokemon is holding a weather rock.
     */
    private static boolean checkPokemonHeldItemForRock(Object pokemon) {
        // The search stops at the first accessor or field whose value passes isWeatherRock. Only
        // NoSuchMethodException and NoSuchFieldException move on to the next candidate name. Any
        // other failure, such as an invocation or access error, reaches the outer catch and ends
        // the whole search with false.
        try {
            // Try to get the held item from the Pokemon battle data
            String[] possibleMethodNames = {"getHeldItem", "heldItem", "getItem", "item"};
            for (String methodName : possibleMethodNames) {
                try {
                    Method method = pokemon.getClass().getMethod(methodName);
                    Object heldItem = method.invoke(pokemon);
                    if (heldItem != null && isWeatherRock(heldItem)) {
                        return true;
                    }
                } catch (NoSuchMethodException ignored) {}
            }
            
            // Try field access
            String[] possibleFieldNames = {"heldItem", "item", "heldItemStack"};
            for (String fieldName : possibleFieldNames) {
                try {
                    // getDeclaredField only sees fields declared on the runtime class itself, not
                    // inherited ones. setAccessible is needed because such fields may be private.
                    Field field = pokemon.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object heldItem = field.get(pokemon);
                    if (heldItem != null && isWeatherRock(heldItem)) {
                        return true;
                    }
                } catch (NoSuchFieldException ignored) {}
            }
            
            // Try to access via effectedPokemon if it exists
            try {
                // This is the last resort, tried only after every direct method and field name has
                // failed to yield a rock.
                Method getEffectedMethod = pokemon.getClass().getMethod("getEffectedPokemon");
                Object effectedPokemon = getEffectedMethod.invoke(pokemon);
                if (effectedPokemon != null) {
                    String[] methodNames = {"getHeldItem", "heldItem"};
                    for (String methodName : methodNames) {
                        try {
                            Method method = effectedPokemon.getClass().getMethod(methodName);
                            Object heldItem = method.invoke(effectedPokemon);
                            if (heldItem != null && isWeatherRock(heldItem)) {
                                return true;
                            }
                        } catch (NoSuchMethodException ignored) {}
                    }
                }
            } catch (NoSuchMethodException ignored) {}
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking held item: {}", e.getMessage());
        }
        return false;
    }

}
