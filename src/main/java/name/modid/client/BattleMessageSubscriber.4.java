package name.modid.client;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.class_2561;
import net.minecraft.class_2588;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");
    private static final Map<String, Map<String, Integer>> statStages =
        new ConcurrentHashMap<>();

    /**
     * Keyed by side, "player" or "opponent"; consumed by the next switch-in on that side.
     */
    private static final Map<String, Map<String, Integer>> pendingBatonPassStats =
        new ConcurrentHashMap<>();

    /**
     * Stores the display name as received, not lowercased.
     */
    private static String currentActivePlayerPokemon = null;

    private static String currentActiveOpponentPokemon = null;

    /**
     * Holds lowercase species; a species moves out of opponentPokemon when it is seen on the
     * player side.
     */
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();

    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

    /**
     * Lowercase owner text mapped to "player" or "opponent".
     */
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    /**
     * args[0] is the Pokemon and args[1] the ability; each may be a component or a plain string.
     * All errors are swallowed.
     */
    private static void tryApplyAbilityPopupFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 2) return;
            class_2561 pokemonComponent = cobblemon_battle_extras$resolvePokemonComponent(args, 0);

            class_2561 abilityComponent = null;
            String abilityId = null;
            if (args[1] instanceof class_2561 c) {
                abilityComponent = c;
                if (c.method_10851() instanceof class_2588 tc) {
                    String key = tc.method_11022();
                    // The id is the last dot segment, e.g. "cobblemon.ability.intimidate" gives
                    // "intimidate". A bare "cobblemon.ability." splits into two parts, so no id is
                    // taken.
                    if (key != null && key.startsWith("cobblemon.ability.")) {
                        String[] p = key.split("\\.");
                        if (p.length >= 3) {
                            abilityId = p[p.length - 1];
                        }
                    }
                }
            } else if (args[1] instanceof String s) {
                // Lowercased with non-alphanumerics removed: "Swift Swim" becomes "swiftswim".
                abilityId = cobblemon_battle_extras$normalizeIdentifier(s);
            }

            String abilityFallbackName = safeExtractAbilityNameFromArgs(args, 1);
            if (abilityId == null || abilityId.isBlank()) {
                abilityId = cobblemon_battle_extras$normalizeIdentifier(abilityFallbackName);
            }
            // Rebuilt when missing, or when the client has no translation and would show the raw
            // key text.
            if (abilityComponent == null || cobblemon_battle_extras$rendersAsRawTranslationKey(abilityComponent)) {
                abilityComponent = cobblemon_battle_extras$createAbilityComponent(
                        abilityId,
                        abilityFallbackName
                );
            }
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) {
                pokemonName = safeExtractPlainText(args[0]);
            }
            // Placeholders keep the dedupe key non-blank when nothing could be extracted.
            if (pokemonName == null || pokemonName.isBlank()) pokemonName = "Pokemon";
            if (abilityId == null || abilityId.isBlank()) abilityId = "ability";

            if (shouldShowAbilityPopup(pokemonName, abilityId)) {
                if (pokemonComponent != null && abilityComponent != null) {
                    AbilityPopupRenderer.showAbilityPopup(
                            pokemonComponent,
                            abilityComponent
                    );
                }
                // Recorded even when a component was null, so a popup that could not render still
                // suppresses repeats of this pair and of legacy parsing.
                markAbilityPopupShown(pokemonName, abilityId);
                markAbilityPopupShownFromKey();
            }

        } catch (Throwable e) {
        }
    }

    /**
     * args[0] is the trainer text and args[1] the species. Side comes from the trainer name, then
     * the battle candidates, and otherwise defaults to opponent.
     */
    private static void tryApplySwitchInFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 2) return;
            String who = safeExtractPlainText(args[0]);
            String species = safeExtractPokemonNameFromArgs(args, 1);
            if (species == null || species.isBlank()) return;
            String side2 = determineSideFromTrainerName(who);
            if (side2 == null) {
                side2 = determineSideFromBattleCandidates(who, species);
            }
            if (side2 == null) side2 = "opponent";

            if ("player".equals(side2)) {
                localPlayerPokemon.add(species.toLowerCase());
                opponentPokemon.remove(species.toLowerCase());
                currentActivePlayerPokemon = species;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked player Pokemon (switch-in via TK): {} (now active)", species);
            } else {
                // A species already known on the player side is not re-tracked as the opponent's,
                // but the stat-stage step below still runs for the opponent side.
                if (!localPlayerPokemon.contains(species.toLowerCase())) {
                    opponentPokemon.add(species.toLowerCase());
                    BattleMessageColorizer.registerOpponentPokemon(species);
                    currentActiveOpponentPokemon = species;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (switch-in via TK): {} (now active)", species);
                }
            }
            // Baton Pass stages waiting for this side are taken once (remove) and copied onto the
            // incoming Pokemon. Without them, the incoming Pokemon starts with cleared stages.
            Map<String, Integer> batonStats = pendingBatonPassStats.remove(side2);
            if (batonStats != null && !batonStats.isEmpty()) {
                String newStatKey = buildPrimaryStatStageStorageKey(side2, species, species);
                Map<String, Integer> newStats = statStages.computeIfAbsent(newStatKey, k -> new ConcurrentHashMap<>());
                newStats.putAll(batonStats);
            } else {
                clearStatStagesForPokemon(side2, species, species);
            }
        } catch (Throwable e) {
        }
    }

    private static void tryApplySwitchOutFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 1) return;
            // Prefers args[1] and falls back to args[0] when args[1] yields no species. The index
            // is only logged.
            int pokemonArgIndex = args.length >= 2 ? 1 : 0;
            String species = null;
            String full = null;

            if (args.length >= 2) {
                species = safeExtractPokemonNameFromArgs(args, 1);
                full = safeExtractPlainText(args[1]);
            }
            if (species == null || species.isBlank()) {
                pokemonArgIndex = 0;
                species = safeExtractPokemonNameFromArgs(args, 0);
                full = safeExtractPlainText(args[0]);
            }
            if (species == null || species.isBlank()) return;

            String side = null;
            // The fourth entry of parts ("self"/"other") takes precedence over any name-based side
            // inference.
            if (parts != null && parts.length >= 4) {
                if ("self".equals(parts[3])) {
                    side = "player";
                } else if ("other".equals(parts[3])) {
                    side = "opponent";
                }
            }
            if (side == null && args.length >= 2) {
                side = determineSideFromTrainerName(safeExtractPlainText(args[0]));
            }
            if (side == null) {
                side = determineSideFromFullText(full, species);
            }
            // Stat stages are cleared using the raw species and full text; volatile status uses
            // the name with the owner prefix stripped.
            String pokemonName = stripOwnerPrefix(species);
            clearStatStagesForPokemon(side, species, full);
            clearVolatileStatus(pokemonName);

            CobblemonBattleInfoClient.debug(
                    "[BattleMessageSubscriber] Switch-out (TK): Cleared stat stages and volatile status for {} (species='{}', full='{}', side='{}', argIndex={})",
                    pokemonName, species, full, side, pokemonArgIndex);
        } catch (Throwable e) {
        }
    }

    /**
     * Side resolution order: owner argument from the outer key, then the known species sets, then
     * the owner-text cache, then the owner parsed from the text. The last of these defaults to
     * opponent. The previously active Pokemon of that side then loses its stages and volatile
     * status.
     */
    private static void tryApplyForcedSwitchFromArgs(String[] parts, Object[] args, String key) {
        try {
            if (args == null || args.length < 1) return;

            String newPokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (newPokemonName == null || newPokemonName.isBlank()) {
                newPokemonName = safeExtractPlainText(args[0]);
            }
            if (newPokemonName != null) {
                newPokemonName = stripOwnerPrefix(newPokemonName);
            }

            String ownerNameFromKey = null;
            if (args[0] instanceof class_2561 c1 && c1.method_10851() instanceof class_2588 tc1) {
                String outerKey = tc1.method_11022();
                // For these keys, the owner is read from the first argument of the outer
                // translation.
                if (outerKey != null && (outerKey.contains("owned_pokemon") || outerKey.contains("enemy_pokemon") || outerKey.contains("wild_pokemon"))) {
                    Object ownerArg = tc1.method_11023().length >= 1 ? tc1.method_11023()[0] : null;
                    ownerNameFromKey = safeExtractPlainText(ownerArg);
                }
            }

            String side = null;
            String previousActivePokemon = null;

            if (newPokemonName != null) {
                String lowerNewPokemon = newPokemonName.toLowerCase(Locale.ROOT);
                // If the owner name maps to neither "player" nor "opponent", side stays null, the
                // active Pokemon is unchanged and nothing is cleared.
                if (ownerNameFromKey != null) {
                    side = determineSideFromTrainerName(ownerNameFromKey);
                    if ("player".equals(side)) {
                        side = "player";
                        previousActivePokemon = currentActivePlayerPokemon;
                        currentActivePlayerPokemon = newPokemonName;
                        localPlayerPokemon.add(lowerNewPokemon);
                    } else if ("opponent".equals(side)) {
                        side = "opponent";
                        previousActivePokemon = currentActiveOpponentPokemon;
                        currentActiveOpponentPokemon = newPokemonName;
                        opponentPokemon.add(lowerNewPokemon);
                    }
                } else if (localPlayerPokemon.contains(lowerNewPokemon)) {
                    side = "player";
                    previousActivePokemon = currentActivePlayerPokemon;
                    currentActivePlayerPokemon = newPokemonName;
                } else if (opponentPokemon.contains(lowerNewPokemon)) {
                    side = "opponent";
                    previousActivePokemon = currentActiveOpponentPokemon;
                    currentActiveOpponentPokemon = newPokemonName;
                } else {
                    String fullText = safeExtractPlainText(args[0]);
                    if (fullText != null) {
                        String lowerFull = fullText.toLowerCase(Locale.ROOT);
                        // Cache keyed by the lowercase full text, so repeats of the same owner
                        // text skip owner parsing. Only the branch below fills it.
                        String mappedSide = ownerTextToSide.get(lowerFull);
                        if (mappedSide != null) {
                            side = mappedSide;
                            if ("player".equals(mappedSide)) {
                                previousActivePokemon = currentActivePlayerPokemon;
                                currentActivePlayerPokemon = newPokemonName;
                                localPlayerPokemon.add(lowerNewPokemon);
                            } else {
                                previousActivePokemon = currentActiveOpponentPokemon;
                                currentActiveOpponentPokemon = newPokemonName;
                                opponentPokemon.add(lowerNewPokemon);
                            }
                        } else {
                            String ownerName = extractOwnerNameFromBattleText(fullText);
                            String inferredSide = determineSideFromTrainerName(ownerName);
                            if ("player".equals(inferredSide)) {
                                side = "player";
                                previousActivePokemon = currentActivePlayerPokemon;
                                currentActivePlayerPokemon = newPokemonName;
                                localPlayerPokemon.add(lowerNewPokemon);
                                ownerTextToSide.put(lowerFull, "player");
                            } else {
                                side = "opponent";
                                previousActivePokemon = currentActiveOpponentPokemon;
                                currentActiveOpponentPokemon = newPokemonName;
                                opponentPokemon.add(lowerNewPokemon);
                                ownerTextToSide.put(lowerFull, "opponent");
                            }
                        }
                    }
                }
            }

            // Compared ignoring case so a re-announcement of the Pokemon already active keeps its
            // stat stages. When no new name was found, previousActivePokemon stays null and
            // nothing is cleared.
            if (previousActivePokemon != null && !previousActivePokemon.equalsIgnoreCase(newPokemonName)) {
                clearStatStagesForPokemon(side, previousActivePokemon, previousActivePokemon);
                clearVolatileStatus(previousActivePokemon);
            }
        } catch (Throwable t) {
            // The only handler here that logs its failures.
            LOGGER.error("[BattleMessageSubscriber] Error in tryApplyForcedSwitchFromArgs: {}", t.getMessage(), t);
        }
    }

    private static final ConcurrentHashMap<String, Long> recentAbilityPopups;

    private static volatile long lastAbilityPopupFromKeyMs = 0L;

    /**
     * 1500 ms window per pokemon|ability pair. Shown at 10000, a repeat at 11400 is suppressed and
     * one at 11600 is shown. Exactly 1500 ms later is still suppressed. On error the popup is
     * shown.
     */
    private static boolean shouldShowAbilityPopup(String pokemonName, String abilityName) {
        try {
            String k = (pokemonName + "|" + abilityName).toLowerCase(Locale.ROOT);
            long now = System.currentTimeMillis();
            Long last = recentAbilityPopups.get(k);
            if (last == null) return true;
            return (now - last) > 1500;
        } catch (Throwable e) {
            return true;
        }
    }

    private static void markAbilityPopupShown(String pokemonName, String abilityName) {
        try {
            String k = (pokemonName + "|" + abilityName).toLowerCase(Locale.ROOT);
            recentAbilityPopups.put(k, System.currentTimeMillis());
        } catch (Throwable e) {
        }
    }

    private static void markAbilityPopupShownFromKey() {
        try { lastAbilityPopupFromKeyMs = System.currentTimeMillis(); } catch (Throwable ignored) {}
    }

    /**
     * Legacy parsing runs only if no key-based popup was shown in the last 2000 ms. The initial 0
     * lets it run from the start.
     */
    private static boolean shouldRunLegacyAbilityParsing() {
        try {
            long now = System.currentTimeMillis();
            return (now - lastAbilityPopupFromKeyMs) > 2000;
        } catch (Throwable e) {
            return true; // safe default
        }
    }

    /**
     * Tries, in order: the last key segment title-cased (any key with three or more segments), the
     * first translation argument, the component's string, then String.valueOf.
     */
    private static String safeExtractAbilityNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof class_2561 c) {
                if (c.method_10851() instanceof class_2588 tc) {
                    String key = tc.method_11022();
                    if (key != null) {
                        String[] p = key.split("\\.");
                        if (p.length >= 3) {
                            String id = p[p.length - 1];
                            if (id != null && !id.isBlank()) {
                                return formatIdentifierToTitle(id);
                            }
                        }
                    }
                    Object[] translationArgs = tc.method_11023();
                    if (translationArgs != null && translationArgs.length > 0) {
                        String s = safeExtractPlainText(translationArgs[0]);
                        if (s != null && !s.isBlank()) {
                            return s;
                        }
                    }
                }
                try {
                    String s = c.getString();
                    if (s != null && !s.isBlank()) return s;
                } catch (Throwable ignored) {}
            }
            String s = String.valueOf(o);
            return (s != null && !s.isBlank()) ? s : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns null for null or blank input, and when rendering fails.
     */
    private static String safeExtractPlainText(Object o) {
        try {
            if (o == null) return null;
            if (o instanceof class_2561 c) {
                try {
                    String s = c.getString();
                    return (s != null && !s.isBlank()) ? s : null;
                } catch (Throwable ignored) {
                }
                return null;
            }
            String s = String.valueOf(o);
            return (s != null && !s.isBlank()) ? s : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Components are returned as they are; other values are wrapped as a literal component of
     * their text.
     */
    private static class_2561 cobblemon_battle_extras$resolvePokemonComponent(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object value = args[idx];
            if (value instanceof class_2561 component) {
                return component;
            }

            String pokemonText = safeExtractPlainText(value);
            if (pokemonText == null || pokemonText.isBlank()) {
                pokemonText = safeExtractPokemonNameFromArgs(args, idx);
            }
            return (pokemonText != null && !pokemonText.isBlank()) ? class_2561.method_43470(pokemonText) : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns null when no letters or digits remain.
     */
    private static String cobblemon_battle_extras$normalizeIdentifier(String raw) {
        if (raw == null) return null;
        String normalized = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
        return normalized.isBlank() ? null : normalized;
    }

    /**
     * Uses the translatable ability key when the client resolves it. Otherwise uses a literal
     * title-cased name; a normalized id such as "swiftswim" becomes "Swiftswim".
     */
    private static class_2561 cobblemon_battle_extras$createAbilityComponent(String abilityId, String fallbackName) {
        try {
            String normalizedAbilityId = abilityId;
            if (normalizedAbilityId == null || normalizedAbilityId.isBlank()) {
                normalizedAbilityId = cobblemon_battle_extras$normalizeIdentifier(fallbackName);
            }

            if (normalizedAbilityId != null && !normalizedAbilityId.isBlank()) {
                String translationKey = "cobblemon.ability." + normalizedAbilityId;
                if (cobblemon_battle_extras$hasResolvedTranslation(translationKey)) {
                    return class_2561.method_43471(translationKey);
                }
            }

            String displayName = fallbackName;
            if (displayName == null || displayName.isBlank()) {
                displayName = formatIdentifierToTitle(normalizedAbilityId);
            }
            return (displayName != null && !displayName.isBlank())
                    ? class_2561.method_43470(formatIdentifierToTitle(displayName))
                    : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * A key counts as resolved when rendering it gives anything other than the key itself.
     */
    private static boolean cobblemon_battle_extras$hasResolvedTranslation(String translationKey) {
        try {
            return translationKey != null
                    && !translationKey.isBlank()
                    && !translationKey.equals(class_2561.method_43471(translationKey).getString());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * True only for a translatable component whose rendered text equals its own key.
     */
    private static boolean cobblemon_battle_extras$rendersAsRawTranslationKey(class_2561 component) {
        try {
            if (component == null || !(component.method_10851() instanceof class_2588 translatable)) {
                return false;
            }
            String translationKey = translatable.method_11022();
            return translationKey != null && translationKey.equals(component.getString());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * effectId is treated as an ability only if its normalized form has a resolved
     * "cobblemon.ability." translation. Returns quietly when any piece is missing.
     */
    private static void cobblemon_battle_extras$tryApplyAbilityPopupFromStartEffect(String effectId, Object[] args) {
        try {
            if (args == null || args.length < 1) return;
            String abilityId = cobblemon_battle_extras$normalizeIdentifier(effectId);
            if (abilityId == null || abilityId.isBlank()) return;

            String translationKey = "cobblemon.ability." + abilityId;
            if (!cobblemon_battle_extras$hasResolvedTranslation(translationKey)) return;

            class_2561 abilityComponent = cobblemon_battle_extras$createAbilityComponent(abilityId, effectId);
            if (abilityComponent == null) return;

            class_2561 pokemonComponent = cobblemon_battle_extras$resolvePokemonComponent(args, 0);
            if (pokemonComponent == null) return;

            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) {
                pokemonName = safeExtractPlainText(args[0]);
            }
            if (pokemonName == null || pokemonName.isBlank()) return;

            if (shouldShowAbilityPopup(pokemonName, abilityId)) {
                AbilityPopupRenderer.showAbilityPopup(pokemonComponent, abilityComponent);
                markAbilityPopupShown(pokemonName, abilityId);
                markAbilityPopupShownFromKey();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * "swift_swim" becomes "Swift Swim" and "u-turn" becomes "U Turn". Only first letters change.
     * Blank input gives null; on error the input is returned unchanged.
     */
    private static String formatIdentifierToTitle(String id) {
        try {
            if (id == null) return null;
            String ignored = id.replace('_', ' ').replace('-', ' ').trim();
            if (ignored.isEmpty()) return null;
            String[] parts = ignored.split("\\s+");
            StringBuilder out = new StringBuilder();
            for (String p : parts) {
                if (p.isBlank()) continue;
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(p.charAt(0)));
                if (p.length() > 1) out.append(p.substring(1));
            }
            return out.toString();
        } catch (Throwable e) {
            return id;
        }
    }

}
