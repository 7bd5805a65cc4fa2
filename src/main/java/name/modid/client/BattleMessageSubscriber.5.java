package name.modid.client;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import name.modid.CobblemonBattleInfoClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads battle message arguments to record which side used a gimmick, and stores tera types and
 * mega types in static concurrent maps under plain and side-qualified species keys. Entries are
 * only ever added here, never removed.
 */
public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    /**
     * Holds one argument's side, lowercase species id and rendered text. Any of these fields may
     * be null or blank.
     */
    private record RevealedPokemonContext(String side, String speciesId, String fullText) {
    }

    // Track which Pokémon have terastallized (maps Pokémon species key -> tera type)
    private static final Map<String, String> terastallized = new java.util.concurrent.ConcurrentHashMap<>();

    // Track which Pokémon have mega evolved (maps Pokémon species key -> mega form types)
    private static final Map<String, List<String>> megaEvolved = new java.util.concurrent.ConcurrentHashMap<>();

    // Tracks owner/actor text seen in battle messages (e.g. "Player's Bulbasaur") so we can
    // reliably determine a usage side even when labels are nested inside translatable component args.
    private static final Map<String, String> ownerTextToSide = new java.util.concurrent.ConcurrentHashMap<>();

    // Try to detect Tera usage from several possible message shapes.
    private static void tryApplyTerastallizationFromArgs(String[] parts, Object[] args) {
        // Any Throwable is caught and logged at debug level, so a malformed message never escapes
        // into the caller's message handling.
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyTerastallizationFromArgs called");
            // First arg is usually the Pokémon identifier - component with cobblemon.species.<species>
            if (args == null || args.length == 0) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: No args!");
                return;
            }
            String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId='{}'", speciesId);

            // If safeExtractPokemonSpeciesIdLowerFromArgs failed, try getting it from the arg itself using stripOwnerPrefix
            if (speciesId == null || speciesId.isBlank()) {
                // The argument was not a species translation key, so the owner prefix is stripped
                // from the rendered text and what remains is normalized into an id.
                String pokemonFull = safeExtractPlainText(args[0]);
                if (pokemonFull != null) {
                    speciesId = normalizePokemonName(stripOwnerPrefix(pokemonFull));
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId from stripOwnerPrefix='{}'", speciesId);
                }
            }

            if (speciesId == null || speciesId.isBlank()) return;
            // The rendered text is read again here because the earlier variable only exists inside
            // the fallback block.
            String pokemonFull = safeExtractPlainText(args[0]);
            // Try to get the canonical species name from battle actors for accurate storage keys
            String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFull != null ? pokemonFull : speciesId);
            if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                canonicalSpecies = resolveCanonicalSpeciesFromBattle(speciesId);
            }
            if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                canonicalSpecies = speciesId;
            }
            canonicalSpecies = stripBattleFormPrefixes(normalizePokemonName(canonicalSpecies));
            if (canonicalSpecies == null || canonicalSpecies.isBlank()) return;

            String side = null;
            if (pokemonFull != null && !pokemonFull.isBlank()) {
                // Side lookup order is: exact owner text, lowercased with Locale.ROOT to match how
                // keys are put at line 109, then the canonical species key, then live battle
                // candidates.
                side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
            }
            if (side == null && canonicalSpecies != null && !canonicalSpecies.isBlank()) {
                side = ownerTextToSide.get(canonicalSpecies);
            }
            if (side == null) {
                side = determineSideFromBattleCandidates(pokemonFull, canonicalSpecies);
            }
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId='{}' canonical='{}' pokemonFull='{}' -> side='{}' (map keys: {})", speciesId, canonicalSpecies, pokemonFull, side, ownerTextToSide.keySet());
            // Tera usage is marked even when no tera type is found below, because usage tracking
            // does not depend on storing a type.
            if (side != null && !side.isBlank()) {
                GimmickUsageTracker.markGimmickUsedForSide(side, "tera");
            }
            String teraType = null;
            // Prefer parsing from the second argument (component with cobblemon.type.<type>)
            if (args.length >= 2) {
                teraType = safeExtractTypeNameFromArgs(args, 1);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: teraType from args[1]='{}'", teraType);
            }
            // Fallback: try to detect type name in parts list if provided (non-standard)
            if ((teraType == null || teraType.isBlank()) && parts != null) {
                for (String p : parts) {
                    if (p == null) continue;
                    String t = typeNameFromId(p);
                    if (t != null) {
                        teraType = t;
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: teraType from parts='{}'", t);
                        break;
                    }
                }
            }
            if (teraType != null && !teraType.isBlank()) {
                // Store with multiple key variants so lookup succeeds regardless of how the move handler canonicalizes species.
                String normalizedSpecies = stripBattleFormPrefixes(normalizePokemonName(speciesId));
                // The LinkedHashSet collapses duplicate keys when the canonical and normalized
                // names agree. For "charizard" with a side s, the keys are "charizard" and
                // makeSidedKey(s, "charizard"). Extra keys appear only when the normalized name
                // differs.
                java.util.Set<String> storageKeys = new java.util.LinkedHashSet<>();
                storageKeys.add(canonicalSpecies);
                if (normalizedSpecies != null && !normalizedSpecies.isBlank()) {
                    storageKeys.add(normalizedSpecies);
                }
                if (side != null && !side.isBlank()) {
                    storageKeys.add(BattleMessageSubscriber.makeSidedKey(side, canonicalSpecies));
                    if (normalizedSpecies != null && !normalizedSpecies.isBlank()) {
                        storageKeys.add(makeSidedKey(side, normalizedSpecies));
                    }
                    if (pokemonFull != null && !pokemonFull.isBlank()) {
                        // With putIfAbsent, the first side recorded for an owner text stays. It is
                        // only recorded when a tera type was found.
                        ownerTextToSide.putIfAbsent(pokemonFull.toLowerCase(Locale.ROOT), side);
                    }
                }
                for (String storageKey : storageKeys) {
                    if (storageKey == null || storageKey.isBlank()) continue;
                    // A later tera message for the same key overwrites the stored type.
                    terastallized.put(storageKey, teraType);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera STORED: '{}' -> {}", storageKey, teraType);
                }
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera STORE COMPLETE: keys={} type={}", storageKeys, teraType);
            } else {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: No teraType found!");
            }
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera error", e);
        }
    }

    /**
     * Records dynamax usage for a side only and stores no types. The gimmick is "gmax" when any
     * key segment contains "gigantamax" or "gmax", otherwise "dynamax".
     */
    private static void tryApplyDynamaxFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length == 0) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Dynamax: no args");
                return;
            }
            RevealedPokemonContext context = resolveRevealedPokemonContext(args, 0);
            // Falls back to args[1] only when args[0] gave neither a side nor a species, and only
            // keeps it if it yields one of them.
            if (args.length >= 2 && (context.side() == null || context.side().isBlank()) && (context.speciesId() == null || context.speciesId().isBlank())) {
                RevealedPokemonContext alternate = resolveRevealedPokemonContext(args, 1);
                if ((alternate.side() != null && !alternate.side().isBlank()) || (alternate.speciesId() != null && !alternate.speciesId().isBlank())) {
                    context = alternate;
                }
            }
            String speciesId = context.speciesId();
            String pokemonFull = context.fullText();
            if ((speciesId == null || speciesId.isBlank()) && pokemonFull != null && !pokemonFull.isBlank()) {
                speciesId = stripBattleFormPrefixes(normalizePokemonName(stripOwnerPrefix(pokemonFull)));
            }
            String side = context.side();
            if (pokemonFull != null && !pokemonFull.isBlank()) {
                side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
            }
            if (side == null && speciesId != null && !speciesId.isBlank()) {
                side = ownerTextToSide.get(speciesId);
            }
            if (side == null) {
                side = determineSideFromBattleCandidates(pokemonFull, speciesId);
            }
            String gimmickType = "dynamax";
            if (parts != null) {
                for (String part : parts) {
                    if (part == null) continue;
                    // Lowercased so the match is case-insensitive. For example, "...Gigantamax"
                    // gives "gmax".
                    String keyPart = part.toLowerCase(Locale.ROOT);
                    if (keyPart.contains("gigantamax") || keyPart.contains("gmax")) {
                        gimmickType = "gmax";
                        break;
                    }
                }
            }
            if (side != null && !side.isBlank()) {
                GimmickUsageTracker.markGimmickUsedForSide(side, gimmickType);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Dynamax usage tracked: side='{}' species='{}' type='{}'", side, speciesId, gimmickType);
            } else {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Dynamax usage side unresolved: species='{}' full='{}'", speciesId, pokemonFull);
            }
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Dynamax tracking error", e);
        }
    }

    /**
     * "maximize" is excluded because it would otherwise match the "max" prefix. "maxflare" and
     * "gmaxwildfire" give true, and null or blank gives false.
     */
    private static boolean isDynamaxMoveId(String moveId) {
        if (moveId == null || moveId.isBlank()) return false;
        String id = moveId.toLowerCase(Locale.ROOT);
        if ("maximize".equals(id)) return false;
        return id.startsWith("gmax") || id.startsWith("max");
    }

    private static void tryApplyMegaEvolutionFromArgs(String[] parts, Object[] args) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgs called - key: {}, args: {}", String.join(".", parts), args == null ? 0 : args.length);
            // No form is passed in, so the form is detected from the message text.
            tryApplyMegaEvolutionFromArgsWithForm(parts, args, null);
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplyMegaEvolutionFromArgs", e);
        }
    }

    private static void tryApplyMegaEvolutionFromArgsWithForm(String[] parts, Object[] args, String megaForm) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgsWithForm called - key: {}, args: {}, form: {}", String.join(".", parts), args == null ? 0 : args.length, megaForm);
            if (args == null || args.length == 0) {
                LOGGER.warn("[BattleMessageSubscriber] Mega: No args provided!");
                return;
            }

            // When the first argument reads like an actor label and a second argument exists, the
            // species comes from args[1].
            int speciesIdx = (args.length >= 2 && safeLooksLikeActorLabel(args[0])) ? 1 : 0;
            String idKeyLower = safeExtractPokemonSpeciesIdLowerFromArgs(args, speciesIdx);
            if (idKeyLower == null || idKeyLower.isBlank()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: Failed to extract Pokemon species ID from args");
                return;
            }

            String pokemonFull = safeExtractPlainText(args[speciesIdx]);
            String side = null;
            // The owner maps are only consulted when rendered text exists. Otherwise the side
            // comes straight from battle candidates.
            if (pokemonFull != null) {
                side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
                if (side == null) {
                    side = ownerTextToSide.get(idKeyLower);
                }
            }
            if (side == null) {
                side = determineSideFromBattleCandidates(pokemonFull, idKeyLower);
            }
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: species='{}' pokemonFull='{}' -> side='{}'", idKeyLower, pokemonFull, side);
            if (side != null && !side.isBlank()) {
                GimmickUsageTracker.markGimmickUsedForSide(side, "mega");
            }

            // Try to detect mega form from message (e.g., "mega-x" vs "mega-y")
            if (megaForm == null && args.length > 0) {
                for (Object o : args) {
                    if (o instanceof net.minecraft.class_2561 c) {
                        String text = c.getString().toLowerCase();
                        if (text.contains("x form") || text.contains("mega x") || text.contains("-x")) {
                            megaForm = "x";
                            break;
                        } else if (text.contains("y form") || text.contains("mega y") || text.contains("-y")) {
                            megaForm = "y";
                            break;
                        }
                    }
                }
            }

            // Without a resolved side the key is unsided. A later message for the same species
            // with a side then creates a separate entry.
            String storageKey = (side != null) ? makeSidedKey(side, idKeyLower) : idKeyLower;

            // Skip if types already set (prevents duplicate processing)
            if (megaEvolved.containsKey(storageKey)) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: Types already set for '{}', skipping", storageKey);
                return;
            }

            List<String> megaTypes = getMegaFormTypes(idKeyLower, megaForm);

            // An empty list is stored so the containsKey check above stops further attempts. A
            // species whose types are not found is never retried under this key.
            if (megaTypes == null || megaTypes.isEmpty()) {
                // Store empty list to prevent retry spam
                megaTypes = java.util.Collections.emptyList();
            }

            megaEvolved.put(storageKey, megaTypes);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega stored: '{}' (form={}) with types: {}", storageKey, megaForm, megaTypes);

            // Mark that the crit chance cache needs to be cleared
            CritChanceCache.markForClearing();

            // Runs only when the third key segment is "mega". Reading parts.length requires parts
            // to be non-null.
            if (parts.length >= 3 && "mega".equals(parts[2])) {
                try {
                    // Build the full message using all args
                    String fullKey = String.join(".", parts);
                    // Rebuilds the translatable message from the joined key and the original args
                    // to obtain the localized sentence.
                    net.minecraft.class_2561 megaMessage = net.minecraft.class_2561.method_43469(fullKey, args);
                    String localizedText = megaMessage.getString();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Evolution full message: '{}'", localizedText);

                    // Register phrases for colorization
                    String lowerText = localizedText.toLowerCase();

                    // Extract the effect phrase by removing the text of args[0] from the message
                    if (args.length > 0 && args[0] instanceof net.minecraft.class_2561 pokemonComp) {
                        String pokemonText = pokemonComp.getString();
                        // Remove the Pokemon portion from the full message to get just the effect phrase
                        String messageWithoutPokemon = localizedText.replace(pokemonText, "").trim();
                        if (!messageWithoutPokemon.isEmpty()) {
                            BattleMessageColorizer.registerEffectMetadata(messageWithoutPokemon, "mega_evolved");
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered Mega Evolution phrase for colorization: '{}'", messageWithoutPokemon);
                        }
                    }

                    // Also register "Mega Evolved!" variations to ensure colorization works
                    // This handles various punctuation and capitalization
                    BattleMessageColorizer.registerEffectMetadata("Mega Evolved!", "mega_evolved");
                    // These fixed English variants are registered on every mega message, whatever
                    // the localized wording is.
                    BattleMessageColorizer.registerEffectMetadata("Mega Evolved", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("mega evolved!", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("mega evolved", "mega_evolved");
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered 'Mega Evolved!' variations for colorization");

                    // If the message contains "mega", register each word containing "mega" together with the following word
                    if (lowerText.contains("mega")) {
                        // Split into words and look for "mega" variations
                        String[] words = localizedText.split("\\s+");
                        // The loop stops one word early because each phrase needs a following
                        // word. For "Charizard Mega Evolved!", the phrase "Mega Evolved!"
                        // registers "Mega Evolved" and "Mega Evolved!".
                        for (int i = 0; i < words.length - 1; i++) {
                            if (words[i].toLowerCase().contains("mega")) {
                                String phrase = words[i] + " " + words[i + 1];
                                // Remove any trailing punctuation for the phrase
                                String cleanPhrase = phrase.replaceAll("[!?.,;]$", "");
                                BattleMessageColorizer.registerEffectMetadata(cleanPhrase, "mega_evolved");
                                // Also register with a trailing '!'
                                BattleMessageColorizer.registerEffectMetadata(cleanPhrase + "!", "mega_evolved");
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered Mega Evolution phrases: '{}' and '{}!'", cleanPhrase, cleanPhrase);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // A colorization failure is only logged. The mega types already stored stay.
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Failed to register Mega Evolution colorization metadata", e);
                }
            }
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega extraction error", e);
        }
    }

    /**
     * Matches fixed English label words by substring on lowercase text. Non-component args use
     * String.valueOf, and any exception gives false.
     */
    private static boolean safeLooksLikeActorLabel(Object arg0) {
        try {
            if (arg0 == null) return false;
            String s;
            if (arg0 instanceof net.minecraft.class_2561 c) {
                s = c.getString();
            } else {
                s = String.valueOf(arg0);
            }
            if (s == null) return false;
            String lower = s.toLowerCase(java.util.Locale.ROOT);
            return lower.contains("owned pokemon")
                    || lower.contains("opposing pokemon")
                    || lower.contains("wild pokemon")
                    || lower.contains("ally pokemon")
                    || lower.contains("enemy pokemon");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Order of attempts: the third segment of a "cobblemon.species." key, then nested args of
     * wrapper keys, then the rendered text matched against the live battle, then the normalized
     * text with prefixes stripped. For "cobblemon.species.charizard.name" this gives "charizard".
     * A third segment of "name" is rejected.
     */
    private static String safeExtractPokemonSpeciesIdLowerFromArgs(Object[] args, int idx) {
        String fallbackText = null;
        try {
            if (args == null || idx >= args.length) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Invalid args or index (args={}, idx={})", args == null ? "null" : args.length, idx);
                return null;
            }
            Object o = args[idx];
            // Captured before the component is inspected, so the text fallback still runs after an
            // exception there.
            fallbackText = safeExtractPlainText(o);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: args[{}] = {} (type: {})", idx, o, o == null ? "null" : o.getClass().getSimpleName());

            if (o instanceof net.minecraft.class_2561 c) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Component string: '{}', contents type: {}", c.getString(), c.method_10851().getClass().getSimpleName());

                if (c.method_10851() instanceof net.minecraft.class_2588 tc) {
                    String key = tc.method_11022();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Translation key: '{}'", key);

                    if (key != null && key.startsWith("cobblemon.species.")) {
                        String[] p = key.split("\\.");
                        if (p.length >= 3) {
                            String id = p[2];
                            if (id != null && !id.isBlank() && !id.equals("name")) {
                                String result = id.toLowerCase(Locale.ROOT);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS - Extracted species ID: '{}'", result);
                                return result;
                            }
                        }
                    } else if (key != null && (key.contains("owned_pokemon") || key.contains("enemy_pokemon") || key.contains("wild_pokemon"))) {
                        // Try nested args - the actual Pokémon component might be nested
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Found wrapper key '{}', checking nested args", key);
                        Object[] nestedArgs = tc.method_11023();
                        if (nestedArgs != null) {
                            for (int i = 0; i < nestedArgs.length; i++) {
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Checking nested arg[{}]", i);
                                String nestedResult = safeExtractPokemonSpeciesIdLowerFromArgs(nestedArgs, i);
                                if (nestedResult != null) {
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS from nested - Extracted species ID: '{}'", nestedResult);
                                    return nestedResult;
                                }
                            }
                        }
                    } else {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Translation key doesn't start with 'cobblemon.species.': '{}'", key);
                    }
                } else {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Component contents is not TranslatableContents");
                }
            } else if (o != null) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Argument is not a Component");
            }
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Exception", e);
        }

        if (fallbackText != null && !fallbackText.isBlank()) {
            String canonicalFromBattle = resolveCanonicalSpeciesFromBattle(fallbackText);
            if (canonicalFromBattle != null && !canonicalFromBattle.isBlank()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS from live battle match - '{}'", canonicalFromBattle);
                return canonicalFromBattle;
            }
            String normalized = normalizePokemonName(stripOwnerPrefix(fallbackText));
            String stripped = stripBattleFormPrefixes(normalized);
            if (stripped != null && !stripped.isBlank()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Fallback normalized - '{}'", stripped);
                return stripped;
            }
        }

        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: FAILED to extract species ID");
        return null;
    }

    private static String safeExtractPokemonSpeciesNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            if (!(args[idx] instanceof net.minecraft.class_2561 c)) return null;
            if (!(c.method_10851() instanceof net.minecraft.class_2588 tc)) return null;
            String key = tc.method_11022();
            if (key == null) return null;
            String[] p = key.split("\\.");
            if (p.length < 3) return null;
            // Uses the last key segment, not the third, and needs at least three segments before
            // title-casing.
            String id = p[p.length - 1]; // Get the last part after the final dot
            if (id == null || id.isBlank()) return null;
            return formatIdentifierToTitle(id);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Order of attempts: the whole key, each key segment, nested args recursively, the rendered
     * string, then String.valueOf of the arg. A null arg becomes "null" and gives null.
     */
    private static String safeExtractTypeNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof net.minecraft.class_2561 c && c.method_10851() instanceof net.minecraft.class_2588 tc) {
                String key = tc.method_11022();
                String fromKey = typeNameFromId(key);
                if (fromKey != null) return fromKey;
                // Also inspect each segment of the key
                String[] p = key.split("\\.");
                for (String part : p) {
                    String fromPart = typeNameFromId(part);
                    if (fromPart != null) return fromPart;
                }
                Object[] nested = tc.method_11023();
                if (nested != null) {
                    for (int i = 0; i < nested.length; i++) {
                        String nestedType = safeExtractTypeNameFromArgs(nested, i);
                        if (nestedType != null) return nestedType;
                    }
                }
                // As a last resort, try using the rendered string
                String rendered = c.getString();
                String fromRendered = typeNameFromId(rendered);
                if (fromRendered != null) return fromRendered;
            }
            // If it's a plain string like "dark"
            return typeNameFromId(String.valueOf(o));
        } catch (Throwable ignored) { return null; }
    }

    private static String typeNameFromId(String id) {
        try {
            if (id == null) return null;
            String t = id.toLowerCase(Locale.ROOT);
            // If a translation key like "cobblemon.type.dark" is passed, reduce to the last meaningful token
            if (t.contains(".")) {
                String[] p = t.split("\\.");
                t = p[p.length - 1];
            }
            // Matches the eighteen types plus "stellar". Any other token gives null.
            return switch (t) {
                case "normal" -> "Normal";
                case "fire" -> "Fire";
                case "water" -> "Water";
                case "electric" -> "Electric";
                case "grass" -> "Grass";
                case "ice" -> "Ice";
                case "fighting" -> "Fighting";
                case "poison" -> "Poison";
                case "ground" -> "Ground";
                case "flying" -> "Flying";
                case "psychic" -> "Psychic";
                case "bug" -> "Bug";
                case "rock" -> "Rock";
                case "ghost" -> "Ghost";
                case "dragon" -> "Dragon";
                case "dark" -> "Dark";
                case "steel" -> "Steel";
                case "fairy" -> "Fairy";
                case "stellar" -> "Stellar";
                default -> null;
            };
        } catch (Throwable ignored) {
            return null;
        }
    }

}
