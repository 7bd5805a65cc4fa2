package name.modid.client;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.class_2561;
import net.minecraft.class_2588;

/**
 * Keeps the battle state seen through chat messages in static fields. The maps and sets are
 * concurrent, but the scalar counters are plain static fields with no synchronization.
 */
public class BattleMessageSubscriber {

    // Battle state trackers
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0; // Track when terrain was set
    private static boolean weatherJustSet = false; // Track if weather was just set on this turn

    // Per-Pokemon stat stage tracking: key = storage key of the Pokemon, value = stat stages
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();

    private static int trickRoomTurns = 0;
    /**
     * Maps a side ("player" or "opponent") to the Tailwind turns it has left, and has no entry
     * while Tailwind is inactive.
     */
    private static final Map<String, Integer> tailwind = new java.util.concurrent.ConcurrentHashMap<>();

    private static int gravityTurns = 0;
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;

    private static int perishSongTurns = 0; // Track Perish Song countdown
    private static int perishSongStartTurn = 0; // Track the turn when Perish Song was set

    // Track if Light Clay is held
    private static boolean hasLightClay = false;
    private static boolean hasWeatherRock = false;
    private static int weatherStartTurn = 0;

    private static int lastTurnNumber = 0; // Track the last turn number we saw
    private static int currentTurnNumber = 0; // Track the current turn number

    // Track Pokemon that belong to local player vs opponent
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    /**
     * Keys are lowercase full Pokemon text and canonical species names, and values are "player" or
     * "opponent". An entry is only added when its key is absent.
     */
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();
    private static int waterSportTurns;
    private static int mudSportTurns;

    // Quick check on the first arg's translation key; defaults to the own side
    private static boolean isSelfSide(Object[] args) {
        try {
            if (args == null || args.length == 0) return true;
            if (!(args[0] instanceof class_2561 component)) return true;
            if (!(component.method_10851() instanceof class_2588 translatable)) return true;
            // Only a translatable first arg whose key contains "ally" or "self" is read as own
            // side. Every other shape, and any exception, also falls back to own side.
            return translatable.method_11022().contains("ally") || translatable.method_11022().contains("self");
        } catch (Throwable ignored) {
            return true;
        }
    }

    // Try to determine side from parts or args token. Fallback to isSelfSide quick check
    private static String determineSideFromPartsOrArgs(String[] parts, Object[] args) {
        try {
            // Opponent words are checked before player words, so a token containing both resolves
            // to "opponent".
            if (parts != null && parts.length >= 4) {
                String p = parts[3].toLowerCase(java.util.Locale.ROOT);
                if (p.contains("opponent") || p.contains("foe") || p.contains("enemy")) return "opponent";
                if (p.contains("self") || p.contains("ally") || p.contains("player")) return "player";
            }
        } catch (Throwable ignored) {}

        try {
            if (args != null && args.length > 0) {
                String token = safeExtractPlainText(args[0]);
                String species = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                // A side found from the battle's own candidates overrides the translation-key
                // quick check.
                String sideFromBattle = determineSideFromBattleCandidates(token, species);
                if (sideFromBattle != null) {
                    return sideFromBattle;
                }
            }
        } catch (Throwable ignored) {}

        // Last resort. Anything not recognised counts as the player's side.
        return isSelfSide(args) ? "player" : "opponent";
    }

    // ----- Side effects -----
    private static boolean applySideEffectFromId(String side, String effectId) {
        try {
            // A missing side is treated as the player's.
            if (side == null) side = "player";
            if (effectId == null) return false;

            String id = effectId.toLowerCase(java.util.Locale.ROOT);
            // Light Clay extends only Light Screen, Reflect and Aurora Veil. Mist, Safeguard and
            // Lucky Chant always last 5 turns, and Tailwind lasts 4.
            int screenDuration = hasLightClay ? 8 : 5; // Light Clay extends screens to 8 turns

            if (id.contains("lightscreen") || id.contains("light_screen")) {
                setScreen(side, "Light Screen", screenDuration);
                return true;
            }
            // Reflect Type's id also contains "reflect", so it is excluded here and does not count
            // as a Reflect screen.
            if ((id.contains("reflect") || id.contains("reflectscreen")) && !id.contains("reflecttype")) {
                setScreen(side, "Reflect", screenDuration);
                return true;
            }
            if (id.contains("auroraveil") || id.contains("aurora_veil")) {
                setScreen(side, "Aurora Veil", screenDuration);
                return true;
            }
            // Misty Terrain ids contain "mist", so "misty" is excluded to keep terrain messages
            // from creating a Mist screen.
            if (id.contains("mist") && !id.contains("misty")) {
                setScreen(side, "Mist", 5);
                return true;
            }
            if (id.contains("safeguard")) {
                setScreen(side, "Safeguard", 5);
                return true;
            }
            if (id.contains("luckychant") || id.contains("lucky_chant")) {
                setScreen(side, "Lucky Chant", 5);
                return true;
            }
            if (id.contains("tailwind")) {
                tailwind.put(side, 4);
                return true;
            }
        } catch (Throwable t) { /* ignore */ }
        return false;
    }

    private static boolean removeSideEffectFromId(String side, String effectId) {
        try {
            if (side == null) side = "player";
            if (effectId == null) return false;

            String id = effectId.toLowerCase(java.util.Locale.ROOT);

            if (id.contains("lightscreen") || id.contains("light_screen")) {
                removeScreen(side, "Light Screen");
                return true;
            }
            // Same "reflecttype" exclusion as in applySideEffectFromId, so removal matches what
            // was applied.
            if ((id.contains("reflect") || id.contains("reflectscreen")) && !id.contains("reflecttype")) {
                removeScreen(side, "Reflect");
                return true;
            }
            if (id.contains("auroraveil") || id.contains("aurora_veil")) {
                removeScreen(side, "Aurora Veil");
                return true;
            }
            if (id.contains("mist") && !id.contains("misty")) {
                removeScreen(side, "Mist");
                return true;
            }
            if (id.contains("safeguard")) {
                removeScreen(side, "Safeguard");
                return true;
            }
            if (id.contains("luckychant") || id.contains("lucky_chant")) {
                removeScreen(side, "Lucky Chant");
                return true;
            }
            if (id.contains("tailwind")) {
                tailwind.remove(side);
                return true;
            }
        } catch (Throwable t) { /* ignore */ }
        return false;
    }

    // ----- Field (weather/terrain) -----
    private static void setWeatherFromId(String weatherId) {
        // A null id becomes empty, which falls through to the unknown-weather branch.
        String id = weatherId == null ? "" : weatherId.toLowerCase(java.util.Locale.ROOT);

        String previousWeather = currentWeather;
        boolean isPrimalWeather = false;

        if (id.equals("primordialsea")) {
            currentWeather = "Heavy Rain";
            isPrimalWeather = true;
        } else if (id.equals("desolateland")) {
            currentWeather = "Harsh Sunlight";
            isPrimalWeather = true;
        } else if (id.equals("deltastream")) {
            currentWeather = "Strong Winds";
            isPrimalWeather = true;
        } else if (id.contains("rain")) {
            currentWeather = "Rain";
        } else if (id.contains("sun") || id.equals("sunnyday")) {
            currentWeather = "Sun";
        } else if (id.contains("sandstorm")) {
            currentWeather = "Sandstorm";
        } else if (id.contains("hail")) {
            currentWeather = "Hail";
        } else if (id.contains("snow")) {
            currentWeather = "Snow";
        } else {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Unknown weather ID: '{}'", weatherId);
            // Returns before any counter is touched, so an unknown or null id keeps the current
            // weather and its turns.
            return;
        }

        // Compares display names, so a repeated announcement of the same weather keeps the
        // existing count and start turn instead of restarting them.
        boolean weatherChanged = !currentWeather.equals(previousWeather);

        if (isPrimalWeather) {
            // -1 marks primal weather as permanent; a start turn of 0 means no countdown applies.
            weatherTurns = -1;
            weatherStartTurn = 0;
            CobblemonBattleInfoClient.debug(
                    "[BattleMessageSubscriber] Primal weather set to '{}' (permanent, ID: '{}')",
                    currentWeather,
                    weatherId
            );
        } else {
            // Weather Rock extends non-primal weather from 5 to 8 turns.
            int weatherDuration = hasWeatherRock ? 8 : 5;

            if (weatherChanged) {
                weatherTurns = weatherDuration;
                weatherStartTurn = currentTurnNumber;
                weatherJustSet = true;
                CobblemonBattleInfoClient.debug(
                        "[BattleMessageSubscriber] Weather CHANGED to '{}' with {} turns on turn {} (ID: '{}')",
                        currentWeather,
                        weatherTurns,
                        currentTurnNumber,
                        weatherId
                );
            } else {
                CobblemonBattleInfoClient.debug(
                        "[BattleMessageSubscriber] Weather '{}' refreshed (ID: '{}')",
                        currentWeather,
                        weatherId
                );
            }
        }
    }

    private static void setTerrainFromId(String terrainId) {
        if (terrainId == null) return;
        String id = terrainId.toLowerCase(java.util.Locale.ROOT);
        if (id.contains("electric")) currentTerrain = "Electric Terrain";
        else if (id.contains("grassy")) currentTerrain = "Grassy Terrain";
        else if (id.contains("misty")) currentTerrain = "Misty Terrain";
        else if (id.contains("psychic")) currentTerrain = "Psychic Terrain";
        // An unrecognised id leaves currentTerrain at its previous value, so the count still
        // resets to 5 whenever any terrain was already set; it is 0 only while no terrain has been
        // set.
        terrainTurns = currentTerrain.isEmpty() ? 0 : 5;
        // Uses the last seen turn rather than currentTurnNumber, and 1 when no turn has been seen
        // yet.
        terrainStartTurn = lastTurnNumber > 0 ? lastTurnNumber : 1; // Track when terrain started
    }

    // ----- Rooms -----
    private static void setRoomFromId(String effectId) {
        if (effectId == null) return;
        String id = effectId.toLowerCase(java.util.Locale.ROOT);
        // An else-if chain, so one id sets at most one counter, and the first matching name wins.
        if (id.contains("trickroom")) trickRoomTurns = 5;
        else if (id.contains("gravity")) gravityTurns = 5;
        else if (id.contains("wonderroom")) wonderRoomTurns = 5;
        else if (id.contains("magicroom")) magicRoomTurns = 5;
        else if (id.contains("watersport")) waterSportTurns = 5;
        else if (id.contains("mudsport")) mudSportTurns = 5;
    }

    private static void clearRoomFromId(String effectId) {
        if (effectId == null) return;
        String id = effectId.toLowerCase(java.util.Locale.ROOT);
        // Clearing matches names in the same order as setRoomFromId, so the same counter is reset.
        if (id.contains("trickroom")) trickRoomTurns = 0;
        else if (id.contains("gravity")) gravityTurns = 0;
        else if (id.contains("wonderroom")) wonderRoomTurns = 0;
        else if (id.contains("magicroom")) magicRoomTurns = 0;
        else if (id.contains("watersport")) waterSportTurns = 0;
        else if (id.contains("mudsport")) mudSportTurns = 0;
    }

    // ----- Other region effects -----
    private static void activateFieldEffectFromId(String effectId) {
        if (effectId == null) return;
        String id = effectId.toLowerCase(java.util.Locale.ROOT);
        if (id.contains("perishsong")) {
            perishSongTurns = 3;
            // Prefers the current turn, then the last seen turn, then 1, so the start turn is
            // never 0.
            perishSongStartTurn = currentTurnNumber > 0 ? currentTurnNumber : (lastTurnNumber > 0 ? lastTurnNumber : 1);
        }
    }

    // ----- Hazards -----
    private static void applyHazardFromId(String side, String hazardId) {
        String hazard = hazardDisplayName(hazardId);
        // A null or unrecognised hazard id maps to an empty name and changes nothing.
        if (hazard.isEmpty()) return;
        // Spikes and Toxic Spikes take 3 and 2 layers, matching the game's stacking limits. Every
        // other hazard is a single layer.
        if (hazard.equals("Spikes")) addHazardLayer(side, hazard, 3);
        else if (hazard.equals("Toxic Spikes")) addHazardLayer(side, hazard, 2);
        else setHazard(side, hazard, 1);
    }

    private static String hazardDisplayName(String hazardId) {
        if (hazardId == null) return "";
        String id = hazardId.toLowerCase(java.util.Locale.ROOT);
        if (id.contains("stealthrock")) return "Stealth Rock";
        // Toxic Spikes must be tested before Spikes, because "toxicspikes" also contains "spikes".
        if (id.contains("toxicspikes")) return "Toxic Spikes";
        if (id.contains("spikes")) return "Spikes";
        if (id.contains("stickyweb")) return "Sticky Web";
        if (id.contains("curse")) return "Curse";
        return "";
    }

    // ----- Stat boosts/sets -----
    private static void tryApplyStatBoost(String[] parts, Object[] args, boolean isBoost) {
        try {
            // Needs the severity token at parts[3], plus both the Pokemon (args[0]) and the stat
            // (args[1]).
            if (parts.length < 4 || args == null || args.length < 2) return;
            String severity = parts[3];

            // A "cap" message means the stat was already at its limit, so there is no stage change
            // to record.
            if ("cap".equals(severity)) {
                CobblemonBattleInfoClient.debug(
                        "[STAT_EXTRACT] Skipping cap boost message '{}' because no stage change occurred.",
                        Arrays.toString(parts)
                );
                return;
            }

            // Falls back to the display name when no species id can be read from the argument.
            String pokemonSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            if (pokemonSpecies == null || pokemonSpecies.isBlank()) {
                pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0);
            }

            String pokemonFullText = safeExtractPlainText(args[0]);
            String stat = normalizeBattleStatId(safeExtractStatIdFromArgs(args, 1));

            String ownerNameFromKey = null;
            if (args.length >= 1 && args[0] instanceof class_2561 component
                    && component.method_10851() instanceof class_2588 translatable) {

                if (translatable.method_11022().equals("cobblemon.battle.owned_pokemon")
                        && translatable.method_11023().length >= 1) {
                    ownerNameFromKey = safeExtractPlainText(translatable.method_11023()[0]);
                    CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Extracted owner from translation key: '{}'", ownerNameFromKey);
                }

                CobblemonBattleInfoClient.debug(
                        "[STAT_EXTRACT] Pokemon translation key: '{}', args count: {}",
                        translatable.method_11022(),
                        translatable.method_11023().length
                );
                for (int i = 0; i < translatable.method_11023().length; i++) {
                    CobblemonBattleInfoClient.debug("[STAT_EXTRACT]   Pokemon arg[{}]: {}", i, translatable.method_11023()[i]);
                }
            }

            CobblemonBattleInfoClient.debug(
                    "[STAT_EXTRACT] pokemonSpecies='{}', pokemonFullText='{}', stat='{}', severity='{}', ownerFromKey='{}'",
                    pokemonSpecies,
                    pokemonFullText,
                    stat,
                    severity,
                    ownerNameFromKey
            );

            if (args.length >= 2 && args[1] instanceof class_2561 statComponent
                    && statComponent.method_10851() instanceof class_2588 statTranslatable) {
                CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Stat translation key: '{}'", statTranslatable.method_11022());
            }

            // Without both a species and a stat there is nothing to key the stage on.
            if (pokemonSpecies == null || stat == null) {
                CobblemonBattleInfoClient.debug("[STAT_EXTRACT] FAILED - pokemonSpecies or stat is null, skipping");
                return;
            }

            String canonicalSpecies = resolveCanonicalBattleSpecies(pokemonSpecies, pokemonFullText);
            if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                CobblemonBattleInfoClient.debug(
                        "[STAT_EXTRACT] FAILED - could not resolve canonical species for '{}' / '{}'",
                        pokemonSpecies,
                        pokemonFullText
                );
                return;
            }

            String side = null;
            if (ownerNameFromKey != null) {
                side = determineSideFromTrainerName(ownerNameFromKey);
                if (side != null) {
                    CobblemonBattleInfoClient.debug("[SIDE_DETECT_1] Matched {} via translation key owner: '{}'", side, ownerNameFromKey);
                }
            }

            // Side resolution runs in a fixed order: the owner from the translation key, then the
            // full text, then the no-prefix rule, then the learned species sets. A side may still
            // be null after all of them.
            if (side == null) {
                side = determineSideFromFullText(pokemonFullText, canonicalSpecies);
            }

            // With no owner from the translation key and no owner prefix in the text, the Pokemon
            // is taken to be the opponent's.
            if (side == null && ownerNameFromKey == null && (pokemonFullText == null || !hasOwnerPrefix(pokemonFullText))) {
                side = "opponent";
            }

            if (side == null) {
                if (localPlayerPokemon.contains(canonicalSpecies)) {
                    side = "player";
                } else if (opponentPokemon.contains(canonicalSpecies)) {
                    side = "opponent";
                }
            }

            CobblemonBattleInfoClient.debug(
                    "[SIDE_DETECT] pokemonFullText='{}', pokemonSpecies='{}', canonical='{}' -> side='{}' (map keys: {})",
                    pokemonFullText,
                    pokemonSpecies,
                    canonicalSpecies,
                    side,
                    ownerTextToSide.keySet()
            );

            String storageKey = buildPrimaryStatStageStorageKey(side, canonicalSpecies, pokemonSpecies, pokemonFullText);

            // An unsupported severity is rejected before any stage is read or written.
            Integer delta = resolveStatStageDelta(severity);
            if (delta == null) {
                CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Skipping unsupported boost severity '{}'", severity);
                return;
            }

            // A Pokemon or stat with no stored entry starts from stage 0.
            int current = 0;
            if (storageKey != null && !storageKey.isBlank()) {
                Map<String, Integer> stages = statStages.get(storageKey);
                if (stages != null && stages.containsKey(stat)) {
                    current = stages.getOrDefault(stat, 0);
                }
            }

            // Stages are clamped to [-6, 6] and a drop subtracts the delta. For example, with a
            // delta of 2, stage 5 boosts to 6, and with a delta of 3, stage -5 drops to -6.
            int next = isBoost ? Math.min(6, current + delta) : Math.max(-6, current - delta);

            // A null or blank storage key still computes the new stage, but nothing is stored.
            if (storageKey != null && !storageKey.isBlank()) {
                Map<String, Integer> stages = statStages.computeIfAbsent(storageKey, k -> new ConcurrentHashMap<>());
                stages.put(stat, next);
            }

            if (side != null && pokemonFullText != null) {
                String lowerFullText = pokemonFullText.toLowerCase(java.util.Locale.ROOT);
                // The first mapping learned for a text wins, and later messages never overwrite
                // it. The canonical species shares this map as a key.
                if (!ownerTextToSide.containsKey(lowerFullText)) {
                    ownerTextToSide.put(lowerFullText, side);
                    CobblemonBattleInfoClient.debug("[SIDE_LEARN] Learned mapping: '{}' -> {}", lowerFullText, side);
                }
                ownerTextToSide.putIfAbsent(canonicalSpecies, side);
            }

            CobblemonBattleInfoClient.debug(
                    "[STAT_APPLIED] {} {} {} -> {} (keys: {}, side: {})",
                    canonicalSpecies,
                    stat,
                    current,
                    next,
                    storageKey,
                    side
            );
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplyStatBoost", t);
        }
    }

    private static void tryApplySetBoost(String[] parts, Object[] args) {
        try {
            if (parts.length < 4 || args == null || args.length < 1) return;
            String effect = parts[3];

            String stat;
            int stage;

            // Only Belly Drum and Anger Point are handled. Both set Attack straight to +6 whatever
            // the current stage is, and any other effect is ignored.
            switch (effect) {
                case "bellydrum":
                case "angerpoint":
                    stat = "attack";
                    stage = 6;
                    break;
                default:
                    return;
            }

            String pokemonSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            if (pokemonSpecies == null || pokemonSpecies.isBlank()) {
                pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0);
            }

            String pokemonFullText = safeExtractPlainText(args[0]);
            String ownerNameFromKey = null;

            if (args[0] instanceof class_2561 component
                    && component.method_10851() instanceof class_2588 translatable
                    && translatable.method_11022().equals("cobblemon.battle.owned_pokemon")
                    && translatable.method_11023().length >= 1) {
                ownerNameFromKey = safeExtractPlainText(translatable.method_11023()[0]);
            }

            // Canonical species is tried from the full text first, then the species id, and last a
            // normalized name with the owner prefix stripped.
            String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFullText);
            if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonSpecies);
            }
            if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                String fallbackName = pokemonSpecies != null && !pokemonSpecies.isBlank() ? pokemonSpecies : pokemonFullText;
                canonicalSpecies = normalizePokemonName(stripOwnerPrefix(fallbackName));
            }

            if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                CobblemonBattleInfoClient.debug(
                        "[BattleMessageSubscriber] SetBoost '{}' could not resolve canonical species for '{}'",
                        effect,
                        pokemonFullText
                );
                return;
            }

            // Unlike stat boosts, this has no no-prefix fallback and no learned-set lookup, so
            // side can remain null when it reaches the key builder.
            String side = null;
            if (ownerNameFromKey != null) {
                side = determineSideFromTrainerName(ownerNameFromKey);
            }
            if (side == null) {
                side = determineSideFromFullText(pokemonFullText, canonicalSpecies);
            }

            String storageKey = buildPrimaryStatStageStorageKey(side, canonicalSpecies, pokemonSpecies, pokemonFullText);
            if (storageKey != null && !storageKey.isBlank()) {
                Map<String, Integer> stages = statStages.computeIfAbsent(storageKey, k -> new ConcurrentHashMap<>());
                stages.put(stat, stage);
            }

            // Uses putIfAbsent for both keys, so mappings learned earlier are kept.
            if (side != null && pokemonFullText != null) {
                ownerTextToSide.putIfAbsent(pokemonFullText.toLowerCase(java.util.Locale.ROOT), side);
                ownerTextToSide.putIfAbsent(canonicalSpecies, side);
            }

            CobblemonBattleInfoClient.debug(
                    "[BattleMessageSubscriber] SetBoost '{}' applied {}={} for '{}' (species='{}', side='{}', keys={})",
                    effect,
                    stat,
                    stage,
                    pokemonFullText,
                    canonicalSpecies,
                    side,
                    storageKey
            );
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplySetBoost", t);
        }
    }
}
