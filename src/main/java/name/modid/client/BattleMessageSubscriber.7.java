package name.modid.client;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // Track stat stages applied to Pokémon
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();

    /**
     * This holds the user and target recorded when a swap move is used, so that a later swapboost
     * message missing its target can still be applied.
     */
    private static final class SwapBoostPendingContext {
        private final String effectId;
        private final String userFull;
        private final String userSpecies;
        private final String targetFull;
        private final String targetSpecies;

        private SwapBoostPendingContext(String effectId, String userFull, String userSpecies, String targetFull, String targetSpecies) {
            this.effectId = effectId;
            this.userFull = userFull;
            this.userSpecies = userSpecies;
            this.targetFull = targetFull;
            this.targetSpecies = targetSpecies;
        }
    }

    /**
     * This holds at most one pending swap. A new move use overwrites it, and a completed swap or a
     * failed recording clears it.
     */
    private static SwapBoostPendingContext pendingSwapBoostContext = null;

    // Player context tracking
    private static String localPlayerName = null;
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    /**
     * Keys are either lowercased full owner text or canonical species, both mapped to "player" or
     * "opponent".
     */
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    private static void tryApplySwapBoost(String[] parts, Object[] args) {
        try {
            if (parts.length < 4 || args == null || args.length < 1) return;
            String effect = parts[3];

            Set<String> swappedStats = switch (effect) {
                case "guardswap" -> Set.of("defence", "specialdefence");
                case "powerswap" -> Set.of("attack", "specialattack");
                case "heartswap", "generic" -> Set.of();
                default -> null;
            };
            if (swappedStats == null) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] swapboost effect '{}' is not currently handled", effect);
                return;
            }

            String userSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            if (userSpecies == null || userSpecies.isBlank()) userSpecies = safeExtractPokemonNameFromArgs(args, 0);
            String userFull = safeExtractPlainText(args[0]);

            String targetSpecies = null;
            String targetFull = null;
            if (args.length >= 2) {
                targetSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
                if (targetSpecies == null || targetSpecies.isBlank()) targetSpecies = safeExtractPokemonNameFromArgs(args, 1);
                targetFull = safeExtractPlainText(args[1]);
            }

            // Some swapboost messages name only the user. The target is then taken from the
            // move-use message that trackSwapBoostUsage recorded, but only if the effect id equals
            // that move id and both users resolve to the same canonical species. Otherwise a stale
            // context could pair the wrong Pokémon.
            if ((targetSpecies == null || targetSpecies.isBlank()) && pendingSwapBoostContext != null && effect.equals(pendingSwapBoostContext.effectId)) {
                String pendingUserCanonical = resolveCanonicalBattleSpecies(pendingSwapBoostContext.userSpecies, pendingSwapBoostContext.userFull);
                String currentUserCanonical = resolveCanonicalBattleSpecies(userSpecies, userFull);
                if (pendingUserCanonical != null && pendingUserCanonical.equals(currentUserCanonical)) {
                    targetSpecies = pendingSwapBoostContext.targetSpecies;
                    targetFull = pendingSwapBoostContext.targetFull;
                }
            }

            String userCanonical = resolveCanonicalBattleSpecies(userSpecies, userFull);
            String targetCanonical = resolveCanonicalBattleSpecies(targetSpecies, targetFull);
            if (userCanonical == null || userCanonical.isBlank() || targetCanonical == null || targetCanonical.isBlank()) return;

            String userSide = determineSideFromFullText(userFull, userCanonical);
            String targetSide = determineSideFromFullText(targetFull, targetCanonical);

            Set<String> userKeys = buildStatStageStorageKeys(userSide, userCanonical, userSpecies, userFull);
            Set<String> targetKeys = buildStatStageStorageKeys(targetSide, targetCanonical, targetSpecies, targetFull);

            // These are mutable local copies. The tracked stages are replaced only after every
            // stat has been swapped, by replaceTrackedStages below.
            Map<String, Integer> userStages = new HashMap<>(getTrackedStagesSnapshot(userKeys));
            Map<String, Integer> targetStages = new HashMap<>(getTrackedStagesSnapshot(targetKeys));

            // An empty stat set (heartswap, generic) means "swap everything". That is the union of
            // the stats tracked on either side, so a stat held by only one Pokémon still moves to
            // the other.
            Set<String> statsToSwap = swappedStats.isEmpty() ? new LinkedHashSet<>() : new LinkedHashSet<>(swappedStats);
            if (statsToSwap.isEmpty()) {
                statsToSwap.addAll(userStages.keySet());
                statsToSwap.addAll(targetStages.keySet());
            }
            for (String stat : statsToSwap) {
                String normalizedStat = normalizeBattleStatId(stat);
                if (normalizedStat == null || normalizedStat.isBlank()) continue;
                // Both values are read before either map is written, so each stat is a true
                // exchange and never a copy in one direction.
                int userValue = userStages.getOrDefault(normalizedStat, 0);
                int targetValue = targetStages.getOrDefault(normalizedStat, 0);
                // A stage of zero is removed rather than stored, so neither map keeps zero
                // entries. For example, with user attack +2 and target attack absent, the user's
                // attack entry is removed and the target gets attack +2.
                if (targetValue == 0) userStages.remove(normalizedStat); else userStages.put(normalizedStat, targetValue);
                if (userValue == 0) targetStages.remove(normalizedStat); else targetStages.put(normalizedStat, userValue);
            }

            replaceTrackedStages(userKeys, userStages);
            replaceTrackedStages(targetKeys, targetStages);
            // The pending context is cleared only after a swap is applied. Every early return
            // above leaves it in place for a later message.
            pendingSwapBoostContext = null;

            if (userSide != null && userFull != null) {
                // putIfAbsent keeps the first side recorded for a text or species, so a later swap
                // never reassigns a known side.
                ownerTextToSide.putIfAbsent(userFull.toLowerCase(Locale.ROOT), userSide);
                ownerTextToSide.putIfAbsent(userCanonical, userSide);
            }
            if (targetSide != null && targetFull != null) {
                ownerTextToSide.putIfAbsent(targetFull.toLowerCase(Locale.ROOT), targetSide);
                ownerTextToSide.putIfAbsent(targetCanonical, targetSide);
            }

            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] swapboost '{}' applied between '{}' and '{}' (userKeys={}, targetKeys={}, stats={})", effect, userCanonical, targetCanonical, userKeys, targetKeys, statsToSwap);
        } catch (Throwable failure) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplySwapBoost", failure);
        }
    }

    private static void trackSwapBoostUsage(String moveId, Object[] args) {
        try {
            // Index 0 is read as the user and index 2 as the target. A message without a third
            // argument clears any older context so it cannot be reused.
            if (args == null || args.length < 3) {
                pendingSwapBoostContext = null;
                return;
            }

            String userSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            if (userSpecies == null || userSpecies.isBlank()) userSpecies = safeExtractPokemonNameFromArgs(args, 0);

            String targetSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 2);
            if (targetSpecies == null || targetSpecies.isBlank()) targetSpecies = safeExtractPokemonNameFromArgs(args, 2);

            String userFull = safeExtractPlainText(args[0]);
            String targetFull = safeExtractPlainText(args[2]);

            // The context is dropped when either party has neither a species nor any text, because
            // the swap could not match it later.
            if ((userSpecies == null || userSpecies.isBlank()) && (userFull == null || userFull.isBlank())) {
                pendingSwapBoostContext = null;
                return;
            }
            if ((targetSpecies == null || targetSpecies.isBlank()) && (targetFull == null || targetFull.isBlank())) {
                pendingSwapBoostContext = null;
                return;
            }

            // The move id is lowercased so it matches the lowercase effect id compared in
            // tryApplySwapBoost.
            pendingSwapBoostContext = new SwapBoostPendingContext(moveId.toLowerCase(Locale.ROOT), userFull, userSpecies, targetFull, targetSpecies);
        } catch (Throwable failure) {
            // A failure here, including a null moveId, also clears the context rather than leaving
            // an older one.
            pendingSwapBoostContext = null;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error tracking swapboost move usage", failure);
        }
    }

    /**
     * Handles Focus Energy: sets Crit stage to +2
     */
    private static void tryApplyFocusEnergy(Object[] args) {
        try {
            if (args == null || args.length < 1) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyFocusEnergy: No args provided");
                return;
            }

            // Extract the Pokemon that used Focus Energy from full args (before stripOwnerPrefix)
            String pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0);
            String pokemonFullText = safeExtractPlainText(args[0]);

            if (pokemonSpecies == null || pokemonSpecies.isBlank()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyFocusEnergy: Failed to extract Pokemon name");
                return;
            }

            String pokemonName = stripOwnerPrefix(pokemonSpecies);
            String lowerPokemon = pokemonName.toLowerCase(java.util.Locale.ROOT);

            // Determine side from the known owner-text mappings
            String side = null;
            // Side lookup runs in this order: stored full text, then species, then the owner name
            // in the text, then the cached player and opponent sets. Side may still be null, and
            // the key is then built without it.
            if (pokemonFullText != null) {
                // Try lookup by full text first
                side = ownerTextToSide.get(pokemonFullText.toLowerCase(java.util.Locale.ROOT));
            }
            if (side == null) {
                // Then try by species
                side = ownerTextToSide.get(lowerPokemon);
            }

            // If still no side and text contains owner, determine from owner name
            if (side == null && pokemonFullText != null) {
                // Text like "<owner>'s <pokemon>" carries the trainer name before "'s ". The index
                // must be above zero so the owner name is not empty. Text without "'s " is treated
                // as wild and so as the opponent. Text with "'s " but no known local player name
                // falls through to the cached sets.
                if (pokemonFullText.contains("'s ") && localPlayerName != null) {
                    int apostropheIdx = pokemonFullText.indexOf("'s ");
                    if (apostropheIdx > 0) {
                        String ownerName = pokemonFullText.substring(0, apostropheIdx);
                        side = determineSideFromTrainerName(ownerName);
                    }
                } else if (!pokemonFullText.contains("'s ")) {
                    // No owner reference = wild Pokemon
                    side = "opponent";
                }
            }

            // Fallback to cached sets
            if (side == null) {
                if (localPlayerPokemon.contains(lowerPokemon)) {
                    side = "player";
                } else if (opponentPokemon.contains(lowerPokemon)) {
                    side = "opponent";
                }
            }

            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Focus Energy detected side='{}' for pokemon='{}'", side, pokemonName);

            String statKey = buildPrimaryStatStageStorageKey(side, pokemonName, pokemonName, pokemonFullText);
            if (statKey == null || statKey.isBlank()) {
                return;
            }
            Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new java.util.concurrent.ConcurrentHashMap<>());

            // Set Crit to +2
            stages.put("crit", 2);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Focus Energy APPLIED: {} (side: {}, key: {}) Crit = +2", pokemonName, side, statKey);

        } catch (Throwable failure) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying Focus Energy", failure);
        }
    }

    private static void tryApplyInvertBoost(Object[] args) {
        try {
            if (args == null || args.length < 1) return;

            String targetFull = safeExtractPlainText(args[0]);
            String targetSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            if (targetSpecies == null || targetSpecies.isBlank()) targetSpecies = safeExtractPokemonNameFromArgs(args, 0);
            if ((targetSpecies == null || targetSpecies.isBlank()) && targetFull != null) {
                targetSpecies = stripOwnerPrefix(targetFull).toLowerCase(Locale.ROOT);
            }
            if (targetSpecies == null || targetSpecies.isBlank()) return;

            String targetPokemon = stripOwnerPrefix(targetSpecies).toLowerCase(Locale.ROOT);
            String targetSide = determineSideFromFullText(targetFull, targetPokemon);
            // The stages are inverted under every key they might be stored under: the primary key,
            // the bare species, and both sided keys. The LinkedHashSet drops duplicates, and null
            // or blank keys are removed after they are added.
            LinkedHashSet<String> candidateKeys = new LinkedHashSet<>();
            candidateKeys.add(buildPrimaryStatStageStorageKey(targetSide, targetPokemon, targetSpecies, targetFull));
            candidateKeys.add(targetPokemon);
            candidateKeys.add(makeSidedKey("player", targetPokemon));
            candidateKeys.add(makeSidedKey("opponent", targetPokemon));
            candidateKeys.removeIf(candidate -> candidate == null || candidate.isBlank());

            boolean inverted = false;
            for (String key : candidateKeys) {
                Map<String, Integer> stages = statStages.get(key);
                if (stages == null || stages.isEmpty()) continue;

                boolean changedThisKey = false;
                for (Map.Entry<String, Integer> entry : stages.entrySet()) {
                    String stat = entry.getKey();
                    Integer value = entry.getValue();
                    // Crit is never inverted. equalsIgnoreCase also matches the lowercase "crit"
                    // stored by Focus Energy.
                    if (value == null || "Crit".equalsIgnoreCase(stat)) continue;

                    // The sign flips and the result is clamped to -6..+6. For example, +2 becomes
                    // -2 and -6 becomes +6, and an out-of-range 7 would become -6. Zero is left
                    // unchanged and does not count as a change.
                    int invertedValue = Math.max(-6, Math.min(6, -value));
                    if (invertedValue != value) {
                        // The entry is written in place, so the tracked map itself changes.
                        entry.setValue(invertedValue);
                        changedThisKey = true;
                    }
                }
                if (changedThisKey) {
                    inverted = true;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Topsy-Turvy: Inverted stat stages for {} (key: {}) -> {}", targetPokemon, key, stages);
                }
            }

            if (!inverted) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Topsy-Turvy: No tracked stat stages to invert for {}", targetPokemon);
            }
        } catch (Throwable failure) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying invert boost", failure);
        }
    }


    private static String safeExtractPokemonNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: args null or idx out of bounds");
                return null;
            }
            Object o = args[idx];
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: arg[{}] type={}, value={}", idx, o == null ? "null" : o.getClass().getSimpleName(), o);

            if (o instanceof class_2561 c) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Component getString='{}', contentsType={}", c.getString(), c.method_10851().getClass().getSimpleName());

                // Try to get the species key from translatable content - DON'T use getString() which gives localized names!
                if (c.method_10851() instanceof net.minecraft.class_2588 tc) {
                    String key = tc.method_11022();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: TranslatableContents key='{}'", key);
                    // A species key like "cobblemon.species.<id>.<suffix>" yields its third
                    // dot-separated part, the id.
                    if (key != null && key.startsWith("cobblemon.species.")) {
                        String[] parts = key.split("\\.");
                        if (parts.length >= 3) return parts[2];
                    }
                    // Handle wrapper format cobblemon.battle.message.format.owned_pokemon
                    // The actual species might be in the nested args
                    if (key != null && (key.contains("owned_pokemon") || key.contains("enemy_pokemon") || key.contains("wild_pokemon"))) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Found wrapper key '{}', checking nested args for species", key);
                        // Try to extract from nested args instead
                        Object[] nestedArgs = tc.method_11023();
                        if (nestedArgs != null) {
                            for (int i = 0; i < nestedArgs.length; i++) {
                                Object nestedArg = nestedArgs[i];
                                if (nestedArg instanceof class_2561 nestedComp) {
                                    if (nestedComp.method_10851() instanceof net.minecraft.class_2588 nestedTc) {
                                        String nestedKey = nestedTc.method_11022();
                                        if (nestedKey != null && nestedKey.startsWith("cobblemon.species.")) {
                                            String[] parts = nestedKey.split("\\.");
                                            if (parts.length >= 3) return parts[2];
                                        }
                                    }
                                }
                            }
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: No species key found in nested args");
                        }
                    }
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: No species key found, falling back to getString()");
                }

                // Fallback to getString() only if no species key found
                String fallback = c.getString();
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: FALLBACK to localized string: '{}'", fallback);
                return fallback;
            }

            String result = o == null ? null : o.toString();
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Non-Component result: '{}'", result);
            return result;
        } catch (Throwable failure) {
            // A negative idx or any other failure ends up here and returns null.
            LOGGER.error("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Exception", failure);
            return null;
        }
    }

    private static String safeExtractMoveIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof class_2561 c && c.method_10851() instanceof net.minecraft.class_2588 tc) {
                // This returns the third dot-separated part of the key, or the whole key when it
                // has fewer than three parts. For example, "a.b.c" gives "c" and "a.b" gives
                // "a.b". A null key throws and returns null.
                String[] p = tc.method_11022().split("\\.");
                return p.length >= 3 ? p[2] : tc.method_11022();
            }
            return o == null ? null : o.toString();
        } catch (Throwable failure) {
            return null;
        }
    }

    private static String safeExtractStatIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof class_2561 c && c.method_10851() instanceof net.minecraft.class_2588 tc) {
                String[] p = tc.method_11022().split("\\.");
                // This uses the same key split as the move id, then normalizes the result so it
                // matches the stat names used as stage keys.
                String statId = p.length >= 3 ? p[2] : tc.method_11022();
                if (statId != null) {
                    statId = normalizeBattleStatId(statId);
                }
                return statId;
            }
            return o == null ? null : normalizeBattleStatId(o.toString());
        } catch (Throwable failure) {
            return null;
        }
    }

    private static String safeExtractTypeIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof class_2561 c && c.method_10851() instanceof net.minecraft.class_2588 tc) {
                String[] p = tc.method_11022().split("\\.");
                return p.length >= 3 ? p[2] : tc.method_11022();
            }
            return o == null ? null : o.toString();
        } catch (Throwable failure) {
            return null;
        }
    }

    /**
     * Get the type of a move from the move ID using reflection.
     * Example: "hiddenpowerice" -> "ice"
     */
    private static String getMoveTypeFromId(String moveId) {
        try {
            if (moveId == null || moveId.isBlank()) return null;
            String normalizedMoveId = moveId.toLowerCase(Locale.ROOT);

            // Named Hidden Power variants carry their type in the id and skip the registry lookup
            // entirely. A bare "hiddenpower" returns null instead of the registry type.
            String hiddenPowerVariantType = getHiddenPowerTypeFromMoveId(normalizedMoveId);
            if (hiddenPowerVariantType != null) {
                return hiddenPowerVariantType;
            }
            if (isHiddenPowerMoveId(normalizedMoveId)) {
                CobblemonBattleInfoClient.debug(
                        "[BattleMessageSubscriber] Skipping base-type lookup for '{}' because Hidden Power needs runtime Pokemon data for its exact subtype.",
                        normalizedMoveId);
                return null;
            }

            // Use reflection to access Moves.INSTANCE.getByName(moveId)
            Class<?> movesClass = Class.forName("com.cobblemon.mod.common.api.moves.Moves");
            Object movesInstance = movesClass.getField("INSTANCE").get(null);

            // Get the move by name
            java.lang.reflect.Method getByNameMethod = movesInstance.getClass().getMethod("getByName", String.class);
            Object move = getByNameMethod.invoke(movesInstance, normalizedMoveId);

            if (move == null) return null;

            // DEFENSIVE: Support multiple API patterns (getElementalType may not exist)
            Object elementalType = null;

            // Try getElementalType() first
            try {
                java.lang.reflect.Method getElementalTypeMethod = move.getClass().getMethod("getElementalType");
                elementalType = getElementalTypeMethod.invoke(move);
            } catch (NoSuchMethodException e1) {
                // Try getType() as fallback
                try {
                    java.lang.reflect.Method getTypeMethod = move.getClass().getMethod("getType");
                    elementalType = getTypeMethod.invoke(move);
                } catch (NoSuchMethodException e2) {
                    // Try direct field access
                    try {
                        java.lang.reflect.Field typeField = move.getClass().getField("type");
                        elementalType = typeField.get(move);
                    } catch (NoSuchFieldException e3) {
                        // No type getter available
                    }
                }
            }

            if (elementalType == null) return null;

            // Get the name of the type
            java.lang.reflect.Method getNameMethod = elementalType.getClass().getMethod("getName");
            // The result of getName is cast to String. A non-string name throws and returns null.
            return (String) getNameMethod.invoke(elementalType);
        } catch (Throwable failure) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not get move type for '{}': {}", moveId, failure.getMessage());
            return null;
        }
    }

    private static boolean isHiddenPowerMoveId(String moveId) {
        return moveId != null && moveId.toLowerCase(Locale.ROOT).startsWith("hiddenpower");
    }

    private static String getHiddenPowerTypeFromMoveId(String moveId) {
        if (!isHiddenPowerMoveId(moveId)) {
            return null;
        }

        // Underscores and hyphens are dropped, so "hiddenpower_fire", "hiddenpower-fire" and
        // "hiddenpowerfire" all give "fire". The id is lowercased again because this method can be
        // called directly with mixed case.
        String suffix = moveId.toLowerCase(Locale.ROOT)
                .substring("hiddenpower".length())
                .replace("_", "")
                .replace("-", "");

        if (suffix.isEmpty()) {
            return null;
        }

        // Only these eighteen type names are accepted. Any other suffix returns null.
        return switch (suffix) {
            case "normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground", "flying",
                    "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy" -> suffix;
            default -> null;
        };
    }

}
