package name.modid.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.battlelog.BattleLogManager;

public class BattleMessageSubscriber {
    /**
     * The sixteen types a Hidden Power type can be inferred as. Normal and fairy are not listed,
     * so they never become candidates. Candidate sets keep this array's order.
     */
    private static final String[] HIDDEN_POWER_TYPES = {
            "fighting", "flying", "poison", "ground", "rock", "bug", "ghost", "steel",
            "fire", "water", "grass", "electric", "psychic", "ice", "dragon", "dark"
    };
    private static final Map<String, Set<String>> hiddenPowerCandidates = new ConcurrentHashMap<>();
    private static final Map<String, String> hiddenPowerResolvedTypes = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> hiddenPowerObservedMoveLines = new ConcurrentHashMap<>();
    /**
     * Only one pending context exists at a time. A new move usage replaces it, and the next effect
     * consumes it, so an effect line is always matched to the most recent tracked usage.
     */
    private static HiddenPowerPendingContext pendingHiddenPowerContext = null;

    private static final class HiddenPowerPendingContext {
        private final String attackerKey;
        private final String localizedMoveName;
        private final String localizedMoveLine;
        private final String moveId;
        private final String targetFull;
        private final String targetSpecies;
        private final String targetSide;

        private HiddenPowerPendingContext(String attackerKey, String localizedMoveName, String localizedMoveLine, String moveId, String targetFull, String targetSpecies, String targetSide) {
            this.attackerKey = attackerKey;
            this.localizedMoveName = localizedMoveName;
            this.localizedMoveLine = localizedMoveLine;
            this.moveId = moveId;
            this.targetFull = targetFull;
            this.targetSpecies = targetSpecies;
            this.targetSide = targetSide;
        }
    }

    /**
     * Records a Hidden Power usage so that a following effect message can narrow the attacker's
     * possible types. A blank attacker key or move name clears the pending context, so a later
     * effect is not credited to an older usage.
     */
    private static void trackHiddenPowerUsage(String attackerKey, String localizedMoveName, String localizedMoveLine, String moveId, Object[] args, String moveSide) {
        if (attackerKey == null || attackerKey.isBlank() || localizedMoveName == null || localizedMoveName.isBlank()) {
            pendingHiddenPowerContext = null;
            return;
        }

        // Move lines are recorded even when the target cannot be resolved. Once the type is
        // settled, every line seen for this attacker can then be recolored.
        if (localizedMoveLine != null && !localizedMoveLine.isBlank()) {
            hiddenPowerObservedMoveLines
                    .computeIfAbsent(attackerKey, ignored -> ConcurrentHashMap.newKeySet())
                    .add(localizedMoveLine);
        }

        // The target's text is read from args[2] and only when at least three args exist.
        // Otherwise the target stays null.
        String targetFull = args != null && args.length > 2 ? safeExtractPlainText(args[2]) : null;
        String targetSpecies = args != null && args.length > 2 ? safeExtractPokemonSpeciesIdLowerFromArgs(args, 2) : null;
        // Fallback order for the species: species id, then Pokémon name, then the full text
        // without its owner prefix.
        if ((targetSpecies == null || targetSpecies.isBlank()) && args != null && args.length > 2) {
            targetSpecies = safeExtractPokemonNameFromArgs(args, 2);
        }
        if ((targetSpecies == null || targetSpecies.isBlank()) && targetFull != null) {
            targetSpecies = stripOwnerPrefix(targetFull);
        }
        if (targetSpecies != null && !targetSpecies.isBlank()) {
            targetSpecies = normalizePokemonName(stripOwnerPrefix(targetSpecies));
        }

        String targetSide = determineSideFromFullText(targetFull, targetSpecies);
        if (targetSide == null && targetSpecies != null) {
            targetSide = determineSideFromBattle(targetSpecies);
        }
        // Last resort: the target is assumed to be on the side opposite the user. "player" maps to
        // "opponent", and any other non-blank side maps to "player".
        if (targetSide == null && moveSide != null && !moveSide.isBlank()) {
            targetSide = "player".equals(moveSide) ? "opponent" : "player";
        }

        pendingHiddenPowerContext = new HiddenPowerPendingContext(
                attackerKey,
                localizedMoveName,
                localizedMoveLine,
                moveId,
                targetFull,
                targetSpecies,
                targetSide
        );

        CobblemonBattleInfoClient.debug(
                "[BattleMessageSubscriber] Tracking Hidden Power usage for attackerKey='{}', target='{}', targetSide='{}'.",
                attackerKey,
                targetSpecies,
                targetSide
        );
    }

    /**
     * The pending context is cleared before any check, so each usage is evaluated at most once,
     * even when the effect kind is blank or unusable.
     */
    private static void tryResolvePendingHiddenPowerFromEffect(String effectKind) {
        HiddenPowerPendingContext context = pendingHiddenPowerContext;
        pendingHiddenPowerContext = null;
        if (context == null || effectKind == null || effectKind.isBlank()) {
            return;
        }

        List<String> defenderTypes = getDisplayedTypeNamesForBattlePokemon(context.targetSide, context.targetFull, context.targetSpecies);
        if (defenderTypes.isEmpty()) {
            CobblemonBattleInfoClient.debug(
                    "[BattleMessageSubscriber] Could not resolve Hidden Power defender types for attackerKey='{}'.",
                    context.attackerKey
            );
            return;
        }

        Set<String> effectCandidates = inferHiddenPowerCandidates(defenderTypes, effectKind);
        if (effectCandidates.isEmpty()) {
            CobblemonBattleInfoClient.debug(
                    "[BattleMessageSubscriber] No Hidden Power candidates matched effect '{}' against defender types {}.",
                    effectKind,
                    defenderTypes
            );
            return;
        }

        // The first effect seeds the candidates. Each later effect intersects with them, e.g.
        // {fire, ice} then {ice, rock} leaves {ice}.
        Set<String> previousCandidates = hiddenPowerCandidates.get(context.attackerKey);
        Set<String> narrowedCandidates = new LinkedHashSet<>();
        if (previousCandidates == null || previousCandidates.isEmpty()) {
            narrowedCandidates.addAll(effectCandidates);
        } else {
            narrowedCandidates.addAll(previousCandidates);
            narrowedCandidates.retainAll(effectCandidates);
        }
        // An empty intersection means the new evidence contradicts the stored set. The stored set
        // is kept unchanged, and with no stored set nothing is written.
        if (narrowedCandidates.isEmpty()) {
            CobblemonBattleInfoClient.debug(
                    "[BattleMessageSubscriber] Hidden Power inference conflict for attackerKey='{}'; keeping previous candidates {} instead of empty intersection with {}.",
                    context.attackerKey,
                    previousCandidates,
                    effectCandidates
            );
            if (previousCandidates == null || previousCandidates.isEmpty()) {
                return;
            }
            narrowedCandidates.addAll(previousCandidates);
        }

        // The stored set is replaced, not mutated, so a set obtained earlier from the map is not
        // changed afterwards.
        hiddenPowerCandidates.put(context.attackerKey, narrowedCandidates);
        CobblemonBattleInfoClient.debug(
                "[BattleMessageSubscriber] Hidden Power candidates for attackerKey='{}' narrowed to {} from effect '{}' against defender types {}.",
                context.attackerKey,
                narrowedCandidates,
                effectKind,
                defenderTypes
        );

        // A type counts as resolved only when exactly one candidate remains.
        if (narrowedCandidates.size() != 1) {
            return;
        }

        String resolvedType = narrowedCandidates.iterator().next();
        hiddenPowerResolvedTypes.put(context.attackerKey, resolvedType);
        Set<String> observedMoveLines = hiddenPowerObservedMoveLines.get(context.attackerKey);
        if (observedMoveLines == null || observedMoveLines.isEmpty()) {
            return;
        }

        // Every line seen for this attacker gets the override, and matching log entries are
        // redrawn with the resolved type.
        for (String observedMoveLine : observedMoveLines) {
            if (observedMoveLine == null || observedMoveLine.isBlank()) {
                continue;
            }
            BattleMessageColorizer.registerMoveLineOverride(
                    observedMoveLine,
                    context.localizedMoveName,
                    resolvedType,
                    context.moveId
            );
            BattleLogManager.refreshMoveEntriesByText(observedMoveLine);
        }

        CobblemonBattleInfoClient.debug(
                "[BattleMessageSubscriber] Hidden Power resolved for attackerKey='{}' as '{}'.",
                context.attackerKey,
                resolvedType
        );
    }

    /**
     * Prefers "side_uuid" when an active battle Pokémon matches, e.g. "player_<uuid>". Otherwise
     * it falls back to a species-based key, sided when a side is known. Returns null when no
     * species can be derived. The UUID and species routes give different keys for the same
     * Pokémon, so their data is kept separately.
     */
    private static String buildHiddenPowerAttackerKey(String side, String pokemonFullText, String pokemonSpecies) {
        ClientBattlePokemon battlePokemon = findActiveBattlePokemon(side, pokemonFullText, pokemonSpecies);
        if (battlePokemon != null && battlePokemon.getUuid() != null) {
            String prefix = side == null || side.isBlank() ? "unknown" : side.toLowerCase(Locale.ROOT);
            return prefix + "_" + battlePokemon.getUuid();
        }

        String effectiveSide = side;
        if (effectiveSide == null || effectiveSide.isBlank()) {
            effectiveSide = determineSideFromBattleCandidates(pokemonFullText, pokemonSpecies);
        }

        String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFullText);
        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonSpecies);
        }
        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            String fallbackName = pokemonSpecies != null && !pokemonSpecies.isBlank() ? pokemonSpecies : pokemonFullText;
            canonicalSpecies = normalizePokemonName(stripOwnerPrefix(fallbackName));
        }
        if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
            return null;
        }
        return effectiveSide == null || effectiveSide.isBlank()
                ? canonicalSpecies
                : makeSidedKey(effectiveSide, canonicalSpecies);
    }

    /**
     * Only "supereffective" and "resisted" narrow the candidates. Any other kind returns an empty
     * set, which makes the caller skip narrowing.
     */
    private static Set<String> inferHiddenPowerCandidates(List<String> defenderTypes, String effectKind) {
        Set<String> candidates = new LinkedHashSet<>();
        if (defenderTypes == null || defenderTypes.isEmpty() || effectKind == null || effectKind.isBlank()) {
            return candidates;
        }

        boolean superEffective = "supereffective".equals(effectKind);
        boolean resisted = "resisted".equals(effectKind);
        if (!superEffective && !resisted) {
            return candidates;
        }

        for (String candidateType : HIDDEN_POWER_TYPES) {
            double multiplier = getTypeEffectivenessMultiplier(candidateType, defenderTypes);
            if (superEffective && multiplier > 1.0D) {
                candidates.add(candidateType);
            } else if (resisted && multiplier > 0.0D && multiplier < 1.0D) {
                candidates.add(candidateType);
            }
        }
        return candidates;
    }

    /**
     * An unknown attack type returns 1.0, which matches neither effect. Unknown defender types are
     * skipped. Factors multiply, so 2.0 × 0.5 = 1.0 counts as neutral.
     */
    private static double getTypeEffectivenessMultiplier(String attackType, List<String> defenderTypes) {
        ElementalType attackerElementalType = TypeIconRenderer.stringToElementalType(attackType);
        if (attackerElementalType == null || defenderTypes == null) {
            return 1.0D;
        }

        double multiplier = 1.0D;
        for (String defenderTypeName : defenderTypes) {
            ElementalType defenderElementalType = TypeIconRenderer.stringToElementalType(defenderTypeName);
            if (defenderElementalType == null) {
                continue;
            }

            String attackTypeNamespace = attackerElementalType.getName().toLowerCase(Locale.ROOT);
            String defenderTypeNamespace = defenderElementalType.getName().toLowerCase(Locale.ROOT);
            multiplier *= TypeChart.getEffectivenessAgainstTypes(attackTypeNamespace, defenderTypeNamespace, null);
        }
        return multiplier;
    }

    /**
     * Returns lowercase type names in the same form as HIDDEN_POWER_TYPES. Returns an empty list
     * when no active Pokémon matches or no types are displayed.
     */
    private static List<String> getDisplayedTypeNamesForBattlePokemon(String side, String pokemonFullText, String pokemonSpecies) {
        ClientBattlePokemon battlePokemon = findActiveBattlePokemon(side, pokemonFullText, pokemonSpecies);
        if (battlePokemon == null) {
            return Collections.emptyList();
        }

        String effectiveSide = side;
        if (effectiveSide == null || effectiveSide.isBlank()) {
            effectiveSide = determineSideFromBattleCandidates(pokemonFullText, pokemonSpecies);
        }
        // When the side is still unknown, it is taken from the actor. Anything that is not the
        // player's side, including a missing actor, is treated as "opponent".
        if (effectiveSide == null || effectiveSide.isBlank()) {
            effectiveSide = battlePokemon.getActor() != null
                    && battlePokemon.getActor().getSide() != null
                    && battlePokemon.getActor().getSide().equals(BattleSideHelper.getPlayerSide(CobblemonClient.INSTANCE.getBattle()))
                    ? "player"
                    : "opponent";
        }

        String canonicalSpecies = normalizePokemonName(battlePokemon.getSpecies().getName());
        List<ElementalType> displayedTypes = TypeIconRenderer.getDisplayTypes(
                battlePokemon,
                canonicalSpecies,
                effectiveSide,
                battlePokemon.getUuid().toString()
        );
        if (displayedTypes == null || displayedTypes.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>();
        for (ElementalType displayedType : displayedTypes) {
            if (displayedType == null || displayedType.getName() == null) {
                continue;
            }
            result.add(displayedType.getName().toLowerCase(Locale.ROOT));
        }
        return result;
    }

    /**
     * The preferred side is searched first. A miss there falls through to the two-sided search
     * rather than returning null. Any failure, including unchecked errors from the battle API,
     * yields null.
     */
    private static ClientBattlePokemon findActiveBattlePokemon(String preferredSide, String pokemonFullText, String pokemonSpecies) {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) {
                return null;
            }

            Set<String> searchCandidates = new LinkedHashSet<>();
            searchCandidates.addAll(buildBattleSearchCandidates(pokemonFullText));
            searchCandidates.addAll(buildBattleSearchCandidates(pokemonSpecies));
            // Both inputs blank or null give no candidates and therefore no match.
            if (searchCandidates.isEmpty()) {
                return null;
            }

            ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
            ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);

            if ("player".equals(preferredSide)) {
                ClientBattlePokemon playerMatch = findActiveBattlePokemonOnSide(playerSide, searchCandidates);
                if (playerMatch != null) {
                    return playerMatch;
                }
            } else if ("opponent".equals(preferredSide)) {
                ClientBattlePokemon opponentMatch = findActiveBattlePokemonOnSide(opponentSide, searchCandidates);
                if (opponentMatch != null) {
                    return opponentMatch;
                }
            }

            // Without a usable preferred side, only an unambiguous match is returned
            ClientBattlePokemon playerMatch = findActiveBattlePokemonOnSide(playerSide, searchCandidates);
            ClientBattlePokemon opponentMatch = findActiveBattlePokemonOnSide(opponentSide, searchCandidates);
            if (playerMatch != null && opponentMatch == null) {
                return playerMatch;
            }
            if (opponentMatch != null && playerMatch == null) {
                return opponentMatch;
            }
            // The same UUID found on both sides is one Pokémon, not an ambiguity.
            if (playerMatch != null && opponentMatch != null && Objects.equals(playerMatch.getUuid(), opponentMatch.getUuid())) {
                return playerMatch;
            }
            return null;
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug(
                    "[BattleMessageSubscriber] Failed to resolve active battle Pokemon for '{}' / '{}': {}",
                    pokemonFullText,
                    pokemonSpecies,
                    t.getMessage()
            );
            return null;
        }
    }

    /**
     * Returns the first hit, taken in actor order, then active-slot order, then candidate order.
     * Empty slots are skipped.
     */
    private static ClientBattlePokemon findActiveBattlePokemonOnSide(ClientBattleSide side, Set<String> searchCandidates) {
        if (side == null || searchCandidates == null || searchCandidates.isEmpty()) {
            return null;
        }
        for (ClientBattleActor actor : side.getActors()) {
            for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                if (activePokemon == null) {
                    continue;
                }
                ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                if (battlePokemon == null) {
                    continue;
                }
                for (String searchCandidate : searchCandidates) {
                    if (searchCandidate == null || searchCandidate.isBlank()) {
                        continue;
                    }
                    if (matchesBattlePokemonSearch(battlePokemon, searchCandidate)) {
                        return battlePokemon;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches on equality, form-prefix-stripped equality, or a substring in either direction.
     * Because of the substring test, a search of "mew" also matches "mewtwo", and the first
     * Pokémon hit wins.
     */
    private static boolean matchesBattlePokemonSearch(ClientBattlePokemon battlePokemon, String normalizedSearch) {
        if (battlePokemon == null || normalizedSearch == null || normalizedSearch.isBlank()) {
            return false;
        }

        String canonicalSpecies = normalizePokemonName(battlePokemon.getSpecies().getName());
        String normalizedDisplayName = normalizePokemonName(battlePokemon.getDisplayName().getString());
        String strippedSearch = stripBattleFormPrefixes(normalizedSearch);
        String strippedDisplay = stripBattleFormPrefixes(normalizedDisplayName);
        String strippedSpecies = stripBattleFormPrefixes(canonicalSpecies);

        return normalizedSearch.equals(normalizedDisplayName)
                || normalizedSearch.equals(canonicalSpecies)
                || strippedSearch.equals(normalizedDisplayName)
                || strippedSearch.equals(canonicalSpecies)
                || normalizedSearch.equals(strippedDisplay)
                || normalizedSearch.equals(strippedSpecies)
                || strippedSearch.equals(strippedDisplay)
                || strippedSearch.equals(strippedSpecies)
                || (normalizedDisplayName != null && (normalizedDisplayName.contains(normalizedSearch)
                || normalizedSearch.contains(normalizedDisplayName)
                || normalizedDisplayName.contains(strippedSearch)
                || strippedSearch.contains(normalizedDisplayName)))
                || (canonicalSpecies != null && (canonicalSpecies.contains(normalizedSearch)
                || normalizedSearch.contains(canonicalSpecies)
                || canonicalSpecies.contains(strippedSearch)
                || strippedSearch.contains(canonicalSpecies)));
    }
}
