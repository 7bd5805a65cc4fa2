package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.battlelog.BattleLogEntry;

/**
 * All battle state here is static, so only one battle is tracked at a time. Every field added to
 * this class must also be cleared in reset(), or it carries over into the next battle.
 */
public class BattleMessageSubscriber {

    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    /**
     * Keys come from buildPrimaryStatStageStorageKey. replaceTrackedStages writes stages clamped
     * to -6..6 and removes a key rather than leaving an empty map.
     */
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> pendingBatonPassStats = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> ghostCurseTargetsBySide = new ConcurrentHashMap<>();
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
    private static int terrainStartTurn = 0;
    private static int weatherStartTurn = 0;
    private static int trickRoomTurns = 0;

    private static int perishSongTurns = 0;

    private static int perishSongStartTurn = 0;

    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();
    private static String pendingBurnUpPokemon = null;
    private static String pendingDoubleShockPokemon = null;
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>();
    private static String pendingSoakPokemon = null;

    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>();

    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();

    private static String pendingMagnetRisePokemon = null;

    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();

    private static String pendingTelekinesisMessage = null;

    private static String pendingHealBlockPokemon = null;

    private static String pendingEmbargoPokemon = null;

    private static String pendingSafeguardSide = null;
    private static String pendingLuckyChantSide = null;
    private static String pendingMistSide = null;

    private static String pendingSendOutTrainer = null;
    private static String pendingTransformTypePokemon = null;
    private static String pendingTransformTypeName = null;
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();

    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();
    private static final Map<String, String> reflectTypes = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> hiddenPowerCandidates = new ConcurrentHashMap<>();
    private static final Map<String, String> hiddenPowerResolvedTypes = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> hiddenPowerObservedMoveLines = new ConcurrentHashMap<>();
    private static HiddenPowerPendingContext pendingHiddenPowerContext = null;
    private static SwapBoostPendingContext pendingSwapBoostContext = null;
    private static String pendingAddedType = null;
    private static String pendingReflectTypePokemon = null;
    private static String pendingReflectTypeTarget = null;

    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();

    private static int gravityTurns = 0;
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();
    private static boolean hasLightClay = false;

    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();

    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    private static String pendingMeloettaFormPokemon = null;

    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();

    private static boolean hasWeatherRock = false;
    private static boolean subscribed = false;
    private static Object lastBattle = null;
    private static int lastTurnNumber = 0;
    private static int currentTurnNumber = 0;
    private static String lastPokemonName = null;

    private static void reset() {
        currentWeather = "";
        currentTerrain = "";
        weatherTurns = 0;
        terrainTurns = 0;
        trickRoomTurns = 0;
        perishSongTurns = 0;

        weatherStartTurn = 0;
        terrainStartTurn = 0;
        perishSongStartTurn = 0;
        hasWeatherRock = false;
        waterSportTurns = 0;
        mudSportTurns = 0;
        gravityTurns = 0;

        statStages.clear();
        pendingBatonPassStats.clear();
        screens.clear();
        hazards.clear();
        ghostCurseTargetsBySide.clear();
        leechSeeded.clear();
        ingrained.clear();
        aquaRing.clear();
        hasSubstitute.clear();
        confused.clear();
        identified.clear();
        taunted.clear();
        encored.clear();
        saltCured.clear();
        infested.clear();
        tailwind.clear();
        terastallized.clear();
        soaked.clear();
        burnedUp.clear();
        roosted.clear();

        megaEvolved.clear();
        magnetRise.clear();
        telekinesis.clear();
        smackDownGrounded.clear();
        pokemonMovePP.clear();

        localPlayerPokemon.clear();
        opponentPokemon.clear();
        ownerTextToSide.clear();
        transformedTypes.clear();
        heldItems.clear();
        doubleShocked.clear();
        lastBurnUpDoubleShockSide.clear();
        hiddenPowerCandidates.clear();
        hiddenPowerResolvedTypes.clear();
        hiddenPowerObservedMoveLines.clear();

        wonderRoomTurns = 0;
        magicRoomTurns = 0;
        hasLightClay = false;
        embargo.clear();
        healBlock.clear();

        subscribed = false;
        lastBattle = null;
        lastTurnNumber = 0;
        currentTurnNumber = 0;
        lastPokemonName = null;

        currentActivePlayerPokemon = null;
        currentActiveOpponentPokemon = null;

        // The pending values are cleared together with the maps. A half-finished message sequence
        // from one battle cannot then attach to the next battle.
        pendingStatMessage = null;
        pendingSoakPokemon = null;
        pendingBurnUpPokemon = null;
        pendingDoubleShockPokemon = null;
        pendingMagnetRisePokemon = null;
        pendingTelekinesisMessage = null;
        pendingHealBlockPokemon = null;
        pendingEmbargoPokemon = null;
        pendingSafeguardSide = null;
        pendingLuckyChantSide = null;
        pendingMistSide = null;
        pendingSendOutTrainer = null;
        pendingTransformTypePokemon = null;
        pendingTransformTypeName = null;
        pendingAddedType = null;
        pendingReflectTypePokemon = null;
        pendingReflectTypeTarget = null;
        pendingMeloettaFormPokemon = null;
        pendingHiddenPowerContext = null;
        pendingSwapBoostContext = null;
        addedTypes.clear();
        reflectTypes.clear();
        meloettaForm.clear();

        messageBuffer.setLength(0);
        lastBufferMessageTime = 0;

        // The renderer and colorizer also hold battle-scoped data, so they are reset in the same
        // step.
        TurnCounterRenderer.reset();
        BattleMessageColorizer.clearOpponentPokemon();
        BattleMessageColorizer.clearBattleScopedMetadata();
    }

    private static boolean sideContainsPokemon(ClientBattleSide side, String normalizedSearch) {
        return findCanonicalSpeciesOnSide(side, normalizedSearch) != null;
    }

    private static String findCanonicalSpeciesOnSide(ClientBattleSide side, String normalizedSearch) {
        if (side == null || normalizedSearch == null || normalizedSearch.isBlank()) return null;
        for (ClientBattleActor actor : side.getActors()) {
            for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                if (activePokemon == null)
                    continue;

                ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                if (battlePokemon == null)
                    continue;

                String canonicalSpecies = normalizePokemonName(battlePokemon.getSpecies().getName());
                String normalizedDisplayName = normalizePokemonName(battlePokemon.getDisplayName().getString());

                String strippedSearch = stripBattleFormPrefixes(normalizedSearch);
                String strippedDisplay = stripBattleFormPrefixes(normalizedDisplayName);
                String strippedSpecies = stripBattleFormPrefixes(canonicalSpecies);

                // Exact matches are tried before any substring match, so a precise hit on this
                // Pokémon wins over a looser hit on the same Pokémon. Across several actors, the
                // first Pokémon that matches in either pass is returned.
                if (normalizedSearch.equals(normalizedDisplayName)
                        || normalizedSearch.equals(canonicalSpecies)
                        || strippedSearch.equals(normalizedDisplayName)
                        || strippedSearch.equals(canonicalSpecies)
                        || normalizedSearch.equals(strippedDisplay)
                        || normalizedSearch.equals(strippedSpecies)
                        || strippedSearch.equals(strippedDisplay)
                        || strippedSearch.equals(strippedSpecies)) {
                    return canonicalSpecies;
                }

                // Containment is checked both ways, so a name with extra owner or form text still
                // matches the shorter species or display name, and a short search term matches a
                // longer one.
                if (normalizedDisplayName != null && (normalizedDisplayName.contains(normalizedSearch)
                        || normalizedSearch.contains(normalizedDisplayName)
                        || normalizedDisplayName.contains(strippedSearch)
                        || strippedSearch.contains(normalizedDisplayName))) {
                    return canonicalSpecies;
                }

                if (canonicalSpecies != null && (canonicalSpecies.contains(normalizedSearch)
                        || normalizedSearch.contains(canonicalSpecies)
                        || canonicalSpecies.contains(strippedSearch)
                        || strippedSearch.contains(canonicalSpecies))) {
                    return canonicalSpecies;
                }
            }
        }

        return null;
    }

    private static Set<String> buildBattleSearchCandidates(String pokemonName) {
        // Insertion order is kept and duplicates are dropped. The order is the full normalized
        // name, its prefix-stripped form, then the same two forms without the owner prefix.
        // Callers try them in this order and stop at the first hit.
        Set<String> candidates = new LinkedHashSet<>();
        if (pokemonName == null || pokemonName.isBlank()) {
            return candidates;
        }

        String normalized = normalizePokemonName(pokemonName);
        if (normalized != null && !normalized.isBlank()) {
            candidates.add(normalized);
            String stripped = stripBattleFormPrefixes(normalized);
            if (!stripped.isBlank()) {
                candidates.add(stripped);
            }
        }

        String strippedOwner = stripOwnerPrefix(pokemonName);
        String normalizedOwner = normalizePokemonName(strippedOwner);
        if (normalizedOwner != null && !normalizedOwner.isBlank()) {
            candidates.add(normalizedOwner);
            String stripped = stripBattleFormPrefixes(normalizedOwner);
            if (!stripped.isBlank()) {
                candidates.add(stripped);
            }
        }

        return candidates;
    }

    private static String resolveCanonicalBattleSpecies(String pokemonSpecies, String pokemonFullText) {
        // The full message text is tried before the bare species. If neither is found in the
        // battle, the name is normalized locally instead.
        String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFullText);
        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonSpecies);
        }

        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            String fallbackName = pokemonSpecies != null && !pokemonSpecies.isBlank() ? pokemonSpecies : pokemonFullText;
            canonicalSpecies = normalizePokemonName(stripOwnerPrefix(fallbackName));
        }

        canonicalSpecies = stripBattleFormPrefixes(canonicalSpecies);
        // Blank results become null, so callers only need a null check.
        return canonicalSpecies != null && !canonicalSpecies.isBlank() ? canonicalSpecies : null;
    }

    private static String buildPrimaryStatStageStorageKey(String side, String canonicalSpecies, String... pokemonReferences) {
        String resolvedCanonical = canonicalSpecies;
        if ((resolvedCanonical == null || resolvedCanonical.isBlank()) && pokemonReferences != null) {
            for (String pokemonReference : pokemonReferences) {
                resolvedCanonical = resolveCanonicalBattleSpecies(pokemonReference, pokemonReference);
                if (resolvedCanonical != null && !resolvedCanonical.isBlank()) {
                    break;
                }
            }
        }

        // If the battle gives no canonical name, the first non-blank search candidate is used as
        // is. A key is still produced for a Pokémon that is not currently active.
        if ((resolvedCanonical == null || resolvedCanonical.isBlank()) && pokemonReferences != null) {
            for (String candidateSource : pokemonReferences) {
                for (String candidate : buildBattleSearchCandidates(candidateSource)) {
                    if (candidate != null && !candidate.isBlank()) {
                        resolvedCanonical = candidate;
                        break;
                    }
                }
                if (resolvedCanonical != null && !resolvedCanonical.isBlank()) {
                    break;
                }
            }
        }

        if (resolvedCanonical == null || resolvedCanonical.isBlank()) {
            return null;
        }

        resolvedCanonical = stripBattleFormPrefixes(resolvedCanonical);
        if (resolvedCanonical == null || resolvedCanonical.isBlank()) {
            return null;
        }

        // With a side the key comes from makeSidedKey, so the same species on both sides gets
        // separate stages. Without a side, the bare species name is used.
        return side != null && !side.isBlank()
            ? makeSidedKey(side, resolvedCanonical)
            : resolvedCanonical;
    }

    private static Set<String> buildStatStageStorageKeys(String side, String canonicalSpecies, String... pokemonReferences) {
        Set<String> storageKeys = new LinkedHashSet<>();
        // This holds at most one key. An unresolved Pokémon yields an empty set, which the
        // snapshot and replace methods treat as a no-op.
        String primaryKey = buildPrimaryStatStageStorageKey(side, canonicalSpecies, pokemonReferences);
        if (primaryKey != null && !primaryKey.isBlank()) {
            storageKeys.add(primaryKey);
        }
        return storageKeys;
    }

    private static Map<String, Integer> getTrackedStagesSnapshot(Set<String> storageKeys) {
        if (storageKeys != null && !storageKeys.isEmpty()) {
            for (String storageKey : storageKeys) {
                if (storageKey == null || storageKey.isBlank()) {
                    continue;
                }

                Map<String, Integer> stages = statStages.get(storageKey);
                if (stages != null && !stages.isEmpty()) {
                    // The first key with non-empty stages wins, and a copy is returned so callers
                    // can edit it without touching the tracked state.
                    return new HashMap<>(stages);
                }
            }
        }

        // The empty result is immutable, so callers must copy it before adding entries.
        return Collections.emptyMap();
    }

    private static void replaceTrackedStages(Set<String> storageKeys, Map<String, Integer> newStages) {
        if (storageKeys == null || storageKeys.isEmpty()) {
            return;
        }

        Map<String, Integer> sanitizedStages = new HashMap<>();
        if (newStages != null) {
            for (Map.Entry<String, Integer> entry : newStages.entrySet()) {
                String stat = normalizeBattleStatId(entry.getKey());
                Integer value = entry.getValue();
                if (stat == null || stat.isBlank() || value == null || value == 0) {
                    continue;
                }
                // Stages are clamped to -6..6 and zero entries are dropped. For example, {"atk":
                // 8, "spe": 0} is stored as {"attack": 6}. If two ids normalize to the same stat,
                // the later one in iteration order overwrites the earlier.
                sanitizedStages.put(stat, Math.max(-6, Math.min(6, value)));
            }
        }

        for (String storageKey : storageKeys) {
            if (storageKey == null || storageKey.isBlank()) {
                continue;
            }

            // An all-zero or empty result removes the key instead of storing an empty map. This is
            // why getTrackedStagesSnapshot can treat an empty entry as untracked.
            if (sanitizedStages.isEmpty()) {
                statStages.remove(storageKey);
            } else {
                Map<String, Integer> stages = statStages.computeIfAbsent(storageKey, k -> new ConcurrentHashMap<>());
                // The existing inner map is reused and refilled in place, not swapped for a new
                // one. Anything already holding that map sees the new stages.
                stages.clear();
                stages.putAll(sanitizedStages);
            }
        }
    }

    private static Integer resolveStatStageDelta(String severity) {
        // Switching on a null string throws a NullPointerException, so severity must be non-null.
        // An unrecognised word returns null so the caller can skip the message. "max" maps to 6,
        // the full stage range.
        return switch (severity) {
            case "1", "slight" -> 1;
            case "2", "sharp" -> 2;
            case "3", "drastic", "severe" -> 3;
            case "max" -> 6;
            default -> null;
        };
    }

    private static String normalizeBattleStatId(String statId) {
        if (statId == null) {
            return null;
        }

        String normalized = statId.toLowerCase(Locale.ROOT).trim();
        if (normalized.isBlank()) {
            return null;
        }

        // Translation-key style ids keep only their third segment. For example,
        // "cobblemon.stat.special_attack" becomes "special_attack", and then "specialattack" once
        // separators are removed.
        if (normalized.startsWith("cobblemon.stat.")) {
            String[] parts = normalized.split("\\.");
            if (parts.length >= 3) {
                normalized = parts[2];
            }
        }

        // Separators are removed before matching, so "sp_atk", "sp-atk" and "sp atk" all reach the
        // "spatk" case. Both spellings of defense map to "defence".
        normalized = normalized.replace("_", "").replace(" ", "").replace("-", "").replace(".", "");
        return switch (normalized) {
            case "atk", "attack" -> "attack";
            case "def", "defense", "defence" -> "defence";
            case "spa", "spatk", "spattack", "specialattack", "specialatk" -> "specialattack";
            case "spd", "spdef", "spdefense", "spdefence", "specialdefense", "specialdefence" -> "specialdefence";
            case "spe", "speed" -> "speed";
            case "acc", "accuracy" -> "accuracy";
            case "eva", "evasion" -> "evasion";
            case "crit", "critical", "criticalhit", "criticalhits" -> "crit";
            // An unrecognised id is returned in its stripped lowercase form, not as null, so it
            // still works as a key.
            default -> normalized;
        };
    }

    private static RevealedPokemonContext resolveRevealedPokemonContext(Object[] args, int idx) {
        // An index past the end gives an all-null context instead of throwing.
        if (args == null || idx >= args.length) {
            return new RevealedPokemonContext(null, null, null);
        }

        Object rawPokemon = args[idx];
        String fullText = safeExtractPlainText(rawPokemon);
        String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, idx);
        if ((speciesId == null || speciesId.isBlank()) && fullText != null) {
            speciesId = normalizePokemonName(stripOwnerPrefix(fullText));
        }

        // The side is resolved from the most specific source to the least: the participant
        // resolver, the owner text in the message, the species id against the live battle, and
        // finally the full text against the battle.
        String side = actionSideToRevealSide(name.modid.client.battlelog.BattleParticipantResolver.resolveSide(rawPokemon));
        if (side == null) {
            side = determineSideFromFullText(fullText, speciesId);
        }
        if (side == null && speciesId != null) {
            side = determineSideFromBattle(speciesId);
        }
        if (side == null && fullText != null) {
            side = determineSideFromBattle(fullText);
        }

        String canonicalSpecies = null;
        if (side != null) {
            canonicalSpecies = resolveCanonicalSpeciesOnSide(side, speciesId != null ? speciesId : fullText);
            if ((canonicalSpecies == null || canonicalSpecies.isBlank()) && fullText != null) {
                canonicalSpecies = resolveCanonicalSpeciesOnSide(side, fullText);
            }
        }

        if ((canonicalSpecies == null || canonicalSpecies.isBlank()) && speciesId != null) {
            canonicalSpecies = resolveCanonicalSpeciesFromBattle(speciesId);
        }

        if ((canonicalSpecies == null || canonicalSpecies.isBlank()) && fullText != null) {
            canonicalSpecies = resolveCanonicalSpeciesFromBattle(fullText);
        }

        // A species confirmed from the battle replaces the id parsed from the message, so later
        // keys use the canonical name.
        if (canonicalSpecies != null && !canonicalSpecies.isBlank()) {
            speciesId = canonicalSpecies;
        }

        if (speciesId != null && !speciesId.isBlank()) {
            speciesId = stripBattleFormPrefixes(normalizePokemonName(speciesId));
        }

        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Reveal context idx={} full='{}' side='{}' species='{}'",
            idx, fullText, side, speciesId);

        return new RevealedPokemonContext(side, speciesId, fullText);
    }

    private static String actionSideToRevealSide(BattleLogEntry.ActionSide actionSide) {
        if (actionSide == null) {
            return null;
        }

        return switch (actionSide) {
            case PLAYER -> "player";
            case OPPONENT -> "opponent";
            // NEUTRAL has no reveal side. Returning null lets the caller fall back to the
            // text-based lookups.
            case NEUTRAL -> null;
        };
    }

    private static String stripBattleFormPrefixes(String normalizedName) {
        if (normalizedName == null || normalizedName.isBlank()) {
            // Returns "" rather than null, so callers can call isBlank() on the result directly.
            return "";
        }

        String candidate = normalizedName;
        String[] prefixes = {
            "gigantamax",
            "gmax",
            "dynamax",
            "dmax"
        };

        for (String prefix : prefixes) {
            // Only one prefix is removed. A name that is exactly a prefix is kept unchanged. For
            // example, "gmaxcharizard" becomes "charizard", while "gmax" stays "gmax".
            if (candidate.startsWith(prefix) && candidate.length() > prefix.length()) {
                return candidate.substring(prefix.length());
            }
        }

        return candidate;
    }

    private static String determineSideFromBattleCandidates(String pokemonFullText, String pokemonLower) {
        Set<String> candidates = new LinkedHashSet<>();
        // Candidates from the full text are tried before those from the lowercase name, and the
        // first side found wins.
        candidates.addAll(buildBattleSearchCandidates(pokemonFullText));
        candidates.addAll(buildBattleSearchCandidates(pokemonLower));

        for (String candidate : candidates) {
            String side = determineSideFromBattle(candidate);
            if (side != null) {
                return side;
            }
        }

        return null;
    }

    private static String resolveCanonicalSpeciesFromBattle(String pokemonName) {
        if (pokemonName == null || pokemonName.isBlank()) {
            return null;
        }

        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) {
                return null;
            }

            for (String candidate : buildBattleSearchCandidates(pokemonName)) {
                ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
                String playerMatch = findCanonicalSpeciesOnSide(playerSide, candidate);

                ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);
                String opponentMatch = findCanonicalSpeciesOnSide(opponentSide, candidate);

                // A name found on only one side is unambiguous. If the two sides give different
                // species, this candidate is skipped and the next one is tried.
                if (playerMatch != null && opponentMatch == null) {
                    return playerMatch;
                }
                if (opponentMatch != null && playerMatch == null) {
                    return opponentMatch;
                }
                // The same species on both sides (a mirror match) still resolves, because the
                // canonical name is identical either way.
                if (playerMatch != null && opponentMatch != null && playerMatch.equals(opponentMatch)) {
                    return playerMatch;
                }
            }
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[SIDE_FROM_BATTLE] Error resolving species from battle for {}: {}", pokemonName, e.getMessage());
        }

        return null;
    }

}
