package name.modid.client;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.class_2561;
import net.minecraft.class_2588;

/**
 * Listens to battle translation keys and their arguments from Cobblemon's battle messages.
 */
public class BattleMessageSubscriber {
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0;
    /**
     * The outer key is either a sided key from makeSidedKey or a bare lowercase species kept as a
     * fallback form. Faint handling removes both forms.
     */
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    /**
     * This is keyed by "player" or "opponent". An empty map means Baton Pass was used with no
     * stages to pass. Each entry is consumed by the next switch-in on that side.
     */
    private static final Map<String, Map<String, Integer>> pendingBatonPassStats = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>();
    /**
     * The value is the lastTurnNumber at the time Roost was used, not a flag.
     */
    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>();
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();
    private static final Map<String, String> hiddenPowerResolvedTypes = new ConcurrentHashMap<>();
    /**
     * Set by Hidden Power usage. It is cleared by any other move and by immune, miss, fail, damage
     * and hitcount messages; super-effective and resisted results resolve it.
     */
    private static HiddenPowerPendingContext pendingHiddenPowerContext = null;
    private static SwapBoostPendingContext pendingSwapBoostContext = null;
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    private static boolean hasWeatherRock = false;
    private static int weatherStartTurn = 0;
    /**
     * This is the highest turn number accepted so far. Turn keys at or below it do not change the
     * counter.
     */
    private static int lastTurnNumber = 0;
    private static int currentTurnNumber = 0;
    private static String currentActivePlayerPokemon = null;
    private static String currentActiveOpponentPokemon = null;
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    /**
     * Keys are the lowercase full display text of a Pokemon. Values are "player" or "opponent".
     */
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();
    private static boolean translationKeyDebugLogging;

    /**
     * This groups the side, species id and full display text resolved for one Pokemon argument.
     */
    private record RevealedPokemonContext(String side, String speciesId, String fullText) {}

    /**
     * Handles one translatable chat message. Every key goes to the battle logger and the
     * Terastallization hook first. Only keys of the form cobblemon.battle.<type>[...] reach the
     * dispatch on the third segment, parts[2], which updates the static battle state and the
     * colorizer metadata.
     */
    private static void processTranslatableMessage(class_2588 msg) {
        // The whole body sits in one try whose catch swallows every Throwable. A malformed
        // argument array ends processing of that message silently, and any state already changed
        // before the failure stays changed.
        try {
            String key = msg.method_11022();
            if (key == null) return;
            Object[] args = msg.method_11023();

            // split takes a regex, so the dot is escaped. For example,
            // "cobblemon.battle.weather.raindance.start" gives five parts, with parts[2] =
            // "weather", parts[3] = "raindance" and parts[4] = "start".
            String[] parts = key.split("\\.");

            // Feed existing battle logger (key + args -> readable message)
            BattleLogger.onBattleTranslationKey(key, args);

            // Terastallization keys are handled before the cobblemon.battle prefix checks below.
            if (isTerastallizationKey(key)) {
                // The key has to pass isTerastallizationKey only, not the cobblemon.battle prefix.
                // If a cobblemon.battle.terastallize key also matches,
                // tryApplyTerastallizationFromArgs runs both here and in the "terastallize" case,
                // so it has to tolerate a repeat call.
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TERA key hook: {} (args: {})", key, args == null ? 0 : args.length);
                tryApplyTerastallizationFromArgs(parts, args);
            }

            // If this looks like a switch/send-out event, log it
            if (key.contains("switch")) {
                CobblemonBattleInfoClient.debug("[processTranslatableMessage] SWITCH KEY: {} args={}", key, msg.method_11023() == null ? 0 : msg.method_11023().length);
            }
            // Debug logging for all messages if enabled
            if (translationKeyDebugLogging) {
                try {
                    // Debug all potentially mega-related keys
                    if (key.contains("mega") || key.contains("forme") || key.contains("transform")) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] MEGA DEBUG - Key: {} args: {}", key, msg.method_11023() == null ? 0 : msg.method_11023().length);
                    }
                    if (key.contains("switch") || key.contains("sendout") || key.contains("sent")) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SWITCH DEBUG - Key: {} args: {}", key, msg.method_11023() == null ? 0 : msg.method_11023().length);
                        if (msg.method_11023() != null) {
                            for (int i = 0; i < msg.method_11023().length; i++) {
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(msg.method_11023()[i]));
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // This must run before any parts[2] access. Keys with fewer than three segments leave
            // here, after the logger and Tera hook have already seen them.
            if (parts.length < 3) return;
            // Command keys look like cobblemon.battle.<type>.<action>
            if (!"cobblemon".equals(parts[0]) || !"battle".equals(parts[1])) return;

            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Battle TK: {} (args: {})", key, args == null ? 0 : args.length);

            // Log all switch-related keys for debugging
            if (key.contains("switch") || key.contains("withdraw") || key.contains("recall") || key.contains("return") || key.contains("sendout")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SWITCH KEY: {} (args: {})", key, args == null ? 0 : args.length);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }

            // Debug focus energy and critical hit related keys
            if (key.contains("focus") || key.contains("pump") || key.contains("critical") || key.contains("crit")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FOCUS/CRIT KEY DETECTED: {} (args: {})", key, args == null ? 0 : args.length);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }

            // Debug grounding-related keys
            if (key.contains("smack") || key.contains("ground") || key.contains("fell") || key.contains("gravity")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] GROUNDING KEY DETECTED: {}", key);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }
            // Debug type change/burn/shock keys
            if (key.contains("burn") || key.contains("type") || key.contains("transform") || key.contains("shock")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TYPE/BURN DEBUG - Key: {} (args: {})", key, args == null ? 0 : args.length);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }

            // Explicitly track switch.self message for player switches
            if (key.contains("switch.self") && args != null && args.length >= 1) {
                String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                String fullText = safeExtractPlainText(args[0]);

                // Try to extract trainer from Component structure
                String ownerFromSwitch = null;
                // The owner is found only when args[0] is itself a cobblemon.battle.owned_pokemon
                // translation; its first argument is the trainer text. A bare Pokemon argument
                // leaves ownerFromSwitch null.
                if (args[0] instanceof class_2561 comp) {
                    if (comp.method_10851() instanceof class_2588 trans) {
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] switch.self translation key: '{}', args: {}",
                              trans.method_11022(), trans.method_11023().length);
                        if (trans.method_11022().equals("cobblemon.battle.owned_pokemon") && trans.method_11023().length >= 1) {
                            ownerFromSwitch = safeExtractPlainText(trans.method_11023()[0]);
                        }
                    }
                }

                if (speciesId != null) {
                    String normalizedSpecies = speciesId.toLowerCase(Locale.ROOT);
                    // switch.self is the local player's own send-out. A missing owner, or an owner
                    // name that determineSideFromTrainerName cannot place, therefore falls back to
                    // "player".
                    String switchSide = (ownerFromSwitch != null) ? determineSideFromTrainerName(ownerFromSwitch) : "player";
                    if (switchSide == null) {
                        switchSide = "player";
                    }

                    // Only map the full text when owner information is present
                    if (fullText != null && ownerFromSwitch != null) {
                        String lowerFullText = fullText.toLowerCase(Locale.ROOT);
                        ownerTextToSide.put(lowerFullText, switchSide); // Side-aware
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Mapped {} from switch with owner: '{}'", switchSide.toUpperCase(Locale.ROOT), lowerFullText);
                    } else {
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Skipped mapping bare Pokemon name: '{}' (no owner info)", fullText);
                    }

                    // Add to the appropriate set
                    if ("player".equals(switchSide)) {
                        localPlayerPokemon.add(normalizedSpecies);
                        opponentPokemon.remove(normalizedSpecies); // disambiguate if previously thought opponent
                        if (fullText != null) {
                            // Both the lowercase species id and the lowercase full text go into
                            // the set, so a later membership check hits with either form.
                            localPlayerPokemon.add(fullText.toLowerCase(Locale.ROOT));
                        }
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Added to localPlayerPokemon: '{}', '{}'", speciesId, fullText);
                        // Update active Pokemon tracker
                        currentActivePlayerPokemon = speciesId;
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Player active Pokemon set to: '{}'", speciesId);
                    } else {
                        opponentPokemon.add(normalizedSpecies);
                        if (fullText != null) {
                            opponentPokemon.add(fullText.toLowerCase(Locale.ROOT));
                        }
                        BattleMessageColorizer.registerOpponentPokemon(speciesId);
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Added to opponentPokemon: '{}', '{}'", speciesId, fullText);
                        // Update active Pokemon tracker
                        currentActiveOpponentPokemon = speciesId;
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Opponent active Pokemon set to: '{}'", speciesId);
                    }

                    // Baton Pass: restore stats if this Pokemon is coming in via Baton Pass
                    Map<String, Integer> batonStats = pendingBatonPassStats.remove(switchSide);
                    if (batonStats != null && !batonStats.isEmpty()) {
                        String newStatKey = buildPrimaryStatStageStorageKey(switchSide, speciesId, speciesId, fullText);
                        Map<String, Integer> newStats = statStages.computeIfAbsent(newStatKey, k -> new java.util.concurrent.ConcurrentHashMap<>());
                        // putAll merges into whatever is already stored under the incoming key.
                        // Stats the passer had not changed keep their existing stage there.
                        newStats.putAll(batonStats);
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Baton Pass: Transferred stats to {}'s {}: {}", switchSide, speciesId, batonStats);
                    } else {
                        // Clear stale stat stages when a Pokemon enters the battle
                        clearStatStagesForPokemon(switchSide, speciesId, fullText);
                    }
                }
            }

            // Explicitly track switch.other for opponent switches; the trainer name is in args[0]
            else if (key.contains("switch.other") && args != null && args.length >= 2) {
                String otherSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
                String otherFullText = safeExtractPlainText(args[1]);

                // Extract trainer name directly from args[0]
                String trainerName = safeExtractPlainText(args[0]);
                CobblemonBattleInfoClient.debug("[SIDE_TRACK] switch.other args[0]='{}', args[1]='{}'", trainerName, otherFullText);

                if (otherSpecies != null) {
                    // Determine side from trainer name
                    String otherSide = determineSideFromTrainerName(trainerName);
                    // switch.other is the other trainer's send-out, so an unrecognised trainer
                    // name counts as opponent. This mirrors the "player" default for switch.self.
                    if (otherSide == null) {
                        // Fallback: assume opponent for switch.other
                        otherSide = "opponent";
                    }
                    String normalizedSpecies = otherSpecies.toLowerCase(Locale.ROOT);

                    // Map the full text if available
                    if (otherFullText != null) {
                        String lowerFullText = otherFullText.toLowerCase(Locale.ROOT);
                        ownerTextToSide.put(lowerFullText, otherSide); // Side-aware
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Mapped {} from switch (direct): '{}'", otherSide.toUpperCase(Locale.ROOT), lowerFullText);
                    }

                    // Add to the appropriate set
                    if ("player".equals(otherSide)) {
                        localPlayerPokemon.add(normalizedSpecies);
                        opponentPokemon.remove(normalizedSpecies); // disambiguate if previously thought opponent
                        if (otherFullText != null) {
                            localPlayerPokemon.add(otherFullText.toLowerCase(Locale.ROOT));
                        }
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Added to localPlayerPokemon: '{}', '{}'", otherSpecies, otherFullText);
                        // Update active Pokemon tracker
                        currentActivePlayerPokemon = otherSpecies;
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Player active Pokemon set to: '{}'", otherSpecies);
                    } else {
                        opponentPokemon.add(normalizedSpecies);
                        if (otherFullText != null) {
                            opponentPokemon.add(otherFullText.toLowerCase(Locale.ROOT));
                        }
                        BattleMessageColorizer.registerOpponentPokemon(otherSpecies);
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Added to opponentPokemon: '{}', '{}'", otherSpecies, otherFullText);
                        // Update active Pokemon tracker
                        currentActiveOpponentPokemon = otherSpecies;
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Opponent active Pokemon set to: '{}'", otherSpecies);
                    }

                    // Baton Pass: restore stats if this Pokemon is coming in via Baton Pass
                    Map<String, Integer> batonStats = pendingBatonPassStats.remove(otherSide);
                    if (batonStats != null && !batonStats.isEmpty()) {
                        // The sided stat key is rebuilt exactly as the Baton Pass user's key was
                        // built, so the transferred stages are found where boosts for this Pokemon
                        // will later be read and written.
                        String newStatKey = buildPrimaryStatStageStorageKey(otherSide, otherSpecies, otherSpecies, otherFullText);
                        Map<String, Integer> newStats = statStages.computeIfAbsent(newStatKey, k -> new java.util.concurrent.ConcurrentHashMap<>());
                        newStats.putAll(batonStats);
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Baton Pass: Transferred stats to {}'s {}: {}", otherSide, otherSpecies, batonStats);
                    } else {
                        // Clear stale stat stages when a Pokemon enters the battle
                        clearStatStagesForPokemon(otherSide, otherSpecies, otherFullText);
                    }
                }
            }

            // Java's String switch compares with equals, so matching is exact and case-sensitive
            // on the third key segment.
            String switchKey = parts[2];
            switch (switchKey) {
                case "switch_in":
                case "sendout":
                case "switch": {
                    tryApplySwitchInFromArgs(parts, args);

                    // If this is a player switch action (switch.self), register it as a mechanical action
                    if (key.contains("switch.self") && args != null && args.length >= 1) {
                        BattleMessageColorizer.registerPlayerSwitchAction();
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered player switch action");
                    }
                    return;
                }
                case "withdraw":
                case "recall":
                case "return": {
                    tryApplySwitchOutFromArgs(parts, args);
                    return;
                }
                case "dragged_out": {
                    tryApplyForcedSwitchFromArgs(parts, args, key);
                    return;
                }
                case "ability": {
                    tryApplyAbilityPopupFromArgs(parts, args);

                    if (args != null && args.length >= 2) {
                        String localizedAbilityName = safeExtractPlainText(args[1]);
                        String abilityId = null;

                        // The ability id comes from the nested "cobblemon.ability.<id>" key when
                        // present. For example, "cobblemon.ability.intimidate" gives "intimidate".
                        if (args[1] instanceof class_2561 comp) {
                            if (comp.method_10851() instanceof class_2588 trans) {
                                String abilityKey = trans.method_11022();
                                if (abilityKey != null && abilityKey.startsWith("cobblemon.ability.")) {
                                    String[] abilityParts = abilityKey.split("\\.");
                                    if (abilityParts.length >= 3) {
                                        abilityId = abilityParts[2];
                                    }
                                }
                            }
                        }

                        if (abilityId == null && localizedAbilityName != null) {
                            // This fallback keeps only a to z and 0 to 9 after lowercasing. "Sand
                            // Stream" becomes "sandstream". Letters outside that range, such as
                            // accented ones, are dropped, so a localized name can yield a
                            // different id or an empty string.
                            abilityId = localizedAbilityName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Derived ability ID from name: '{}' -> '{}'", localizedAbilityName, abilityId);
                        }

                        if (localizedAbilityName != null && abilityId != null) {
                            BattleMessageColorizer.registerAbilityMetadata(localizedAbilityName, abilityId);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered ability: '{}' (id: '{}')", localizedAbilityName, abilityId);
                        }

                        // Record revealed opponent ability for colored summaries.
                        RevealedPokemonContext abilityPokemon = resolveRevealedPokemonContext(args, 0);
                        String userFull = abilityPokemon.fullText();
                        String abilitySpecies = abilityPokemon.speciesId();
                        String abilitySide = abilityPokemon.side();

                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Recording ability - Pokemon: '{}', Side: '{}', AbilityId: '{}', Display: '{}'",
                            abilitySpecies, abilitySide, abilityId, localizedAbilityName);

                        // Only opponent abilities are recorded. Player-side activations still
                        // register colorizer metadata above but are not added to the revealed
                        // info.
                        if ("opponent".equals(abilitySide) && abilitySpecies != null && abilityId != null && localizedAbilityName != null) {
                            RevealedBattleInfo.recordAbility(abilitySide, abilitySpecies, abilityId, localizedAbilityName);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SUCCESS - Recorded ability for opponent: {} = {}", abilitySpecies, localizedAbilityName);
                        } else {
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SKIPPED recording - side='{}', species='{}', abilityId='{}', display='{}'",
                                abilitySide, abilitySpecies, abilityId, localizedAbilityName);
                        }
                    }
                    return;
                }
                case "terastallize": {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TERA KEY RECEIVED: {} args={}",
                        String.join(".", parts),
                        args != null ? args.length : 0);
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            String argStr = "null";
                            if (arg instanceof class_2561 comp) {
                                argStr = "Component{getString='" + comp.getString() + "'";
                                if (comp.method_10851() instanceof class_2588 trans) {
                                    argStr += ", key='" + trans.method_11022() + "'";
                                }
                                argStr += "}";
                            } else if (arg != null) {
                                argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
                            }
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TERA args[{}] = {}", i, argStr);
                        }
                    }
                    tryApplyTerastallizationFromArgs(parts, args);
                    return;
                }
                case "mega": {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] MEGA KEY RECEIVED: {} args={}",
                        String.join(".", parts),
                        args != null ? args.length : 0);
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            String argStr = "null";
                            if (arg instanceof class_2561 comp) {
                                argStr = "Component{getString='" + comp.getString() + "'";
                                if (comp.method_10851() instanceof class_2588 trans) {
                                    argStr += ", key='" + trans.method_11022() + "'";
                                }
                                argStr += "}";
                            } else if (arg != null) {
                                argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
                            }
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] MEGA args[{}] = {}", i, argStr);
                        }
                    }
                    tryApplyMegaEvolutionFromArgs(parts, args);
                    return;
                }
                case "dynamax":
                case "gigantamax":
                case "gmax": {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] DYNAMAX KEY RECEIVED: {} args={}",
                        String.join(".", parts),
                        args != null ? args.length : 0);
                    tryApplyDynamaxFromArgs(parts, args);
                    return;
                }
                case "formechange": {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE KEY: {} args={}",
                        String.join(".", parts),
                        args != null ? args.length : 0);
                    // formechange messages cover both mega evolution and other form changes
                    // (Meloetta, Darmanitan, Aegislash, Wishiwashi, Minior, etc.),
                    // so non-mega form changes are filtered out explicitly

                    // Extract Pokemon name to check if it's a non-mega form change
                    String pokemonName = null;
                    // The species is read from args[0] first and from args[1] only when args[0]
                    // gives none. That covers messages where the Pokemon is not the first
                    // argument.
                    if (args != null && args.length >= 1) {
                        pokemonName = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                        if (pokemonName == null && args.length >= 2) {
                            pokemonName = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
                        }
                    }

                    // Check if this is a known non-mega form change
                    boolean isNonMegaFormChange = pokemonName != null && (
                            pokemonName.contains("meloetta") ||
                            pokemonName.contains("darmanitan") ||
                            pokemonName.contains("aegislash") ||
                            pokemonName.contains("wishiwashi") ||
                            pokemonName.contains("minior") ||
                            pokemonName.contains("mimikyu") ||
                            pokemonName.contains("morpeko") ||
                            pokemonName.contains("eiscue") ||
                            pokemonName.contains("zygarde") ||
                            pokemonName.contains("castform") ||
                            pokemonName.contains("cherrim")
                    );

                    // These form changes return before tryApplyMegaEvolutionFromArgsWithForm, so
                    // they never mark a Pokemon as mega evolved. Only Meloetta's form is kept.
                    if (isNonMegaFormChange) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE: Skipping non-mega form change for {}", pokemonName);
                        // Still track Meloetta form if applicable, but don't mark as mega
                        if (pokemonName.contains("meloetta")) {
                            String meloettaFullText = safeExtractPlainText(args[0]);
                            String meloettaSide = meloettaFullText != null ? ownerTextToSide.get(meloettaFullText.toLowerCase(Locale.ROOT)) : null;
                            if (meloettaSide == null && meloettaFullText != null) {
                                // Heuristic fallback when the full text was never mapped. Text
                                // containing "'s " is taken as the player's Pokemon, and anything
                                // else as the opponent's.
                                meloettaSide = meloettaFullText.contains("'s ") ? "player" : "opponent";
                            }
                            // The unsided "meloetta" key is used only when no full text could be
                            // extracted, since a side is always derived when the text exists.
                            String storageKey = meloettaSide != null ? makeSidedKey(meloettaSide, "meloetta") : "meloetta";

                            String formArg = args.length >= 2 && args[1] != null ? args[1].toString().toLowerCase().trim() : "";
                            if (formArg.contains("pirouette")) {
                                meloettaForm.put(storageKey, "pirouette");
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta changed to Pirouette form [key: {}]", storageKey);
                            } else if (formArg.contains("aria")) {
                                meloettaForm.put(storageKey, "aria");
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta changed to Aria form [key: {}]", storageKey);
                            }
                        }
                        return;
                    }

                    // This is likely a mega evolution - continue with normal processing
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            String argStr = "null";
                            if (arg instanceof class_2561 comp) {
                                argStr = "Component{getString='" + comp.getString() + "'";
                                if (comp.method_10851() instanceof class_2588 trans) {
                                    argStr += ", key='" + trans.method_11022() + "'";
                                }
                                argStr += "}";
                            } else if (arg != null) {
                                argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
                            }
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE args[{}] = {}", i, argStr);
                        }
                    }
                    // Try to detect the mega form letter ("x" or "y") from args[1]
                    String megaForm = null;
                    // Only an argument that equals exactly "x" or "y" after lowercasing and
                    // trimming sets the form. Any other value leaves megaForm null, and null is
                    // passed on unchanged.
                    if (args != null && args.length >= 2 && args[1] != null) {
                        String formArg = args[1].toString().toLowerCase().trim();
                        if (formArg.equals("x")) {
                            megaForm = "x";
                        } else if (formArg.equals("y")) {
                            megaForm = "y";
                        }
                        // If args[1] doesn't contain form info, megaForm stays null
                    }
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE detected form from args[1]: {}", megaForm);
                    tryApplyMegaEvolutionFromArgsWithForm(parts, args, megaForm);
                    return;
                }
                case "fainted": {
                    if (args != null && args.length >= 1) {
                        String faintedSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                        String faintedFullText = safeExtractPlainText(args[0]);

                        // SIDE-AWARE: Look up side from owner mapping
                        String faintedSide = null;
                        // The side comes from the full-text mapping, then from the species id used
                        // as a key. If the text is null, no lookup happens and the side stays
                        // null.
                        if (faintedFullText != null) {
                            faintedSide = ownerTextToSide.get(faintedFullText.toLowerCase(Locale.ROOT));
                            if (faintedSide == null && faintedSpecies != null) {
                                faintedSide = ownerTextToSide.get(faintedSpecies);
                            }
                        }

                        if (faintedSpecies != null && !faintedSpecies.isBlank()) {
                            // Clear mega/form status using sided key
                            String sidedKey = faintedSide != null ? makeSidedKey(faintedSide, faintedSpecies) : null;
                            boolean removed = false;
                            if (sidedKey != null) {
                                removed = megaEvolved.remove(sidedKey) != null;
                                statStages.remove(sidedKey);
                            }
                            // The unsided mega entry is removed only when no sided entry existed.
                            // The unsided stat entry below is removed unconditionally, so both key
                            // forms are cleared for stats.
                            if (!removed) {
                                // Fallback to legacy key
                                megaEvolved.remove(faintedSpecies);
                            }
                            // Also clear by legacy key
                            statStages.remove(faintedSpecies);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Fainted: Cleared status for '{}' (side: {})", faintedSpecies, faintedSide);
                        }
                    }
                    return;
                }
                case "turn": {
                    // cobblemon.battle.turn.X
                    int newTurn = 0;
                    if (parts.length >= 4) {
                        // The number comes from the fourth key segment, as in
                        // "cobblemon.battle.turn.7". A missing or non-numeric segment leaves 0.
                        try { newTurn = Integer.parseInt(parts[3]); } catch (NumberFormatException ignored) {}
                    }
                    // A missing, invalid or non-positive number becomes the next turn, and never
                    // less than 1. With currentTurnNumber = 4 this gives 5.
                    if (newTurn <= 0) newTurn = Math.max(currentTurnNumber + 1, 1);
                    // lastTurnNumber is a high-water mark. A repeated or lower turn number, such
                    // as turn 3 after turn 4, does not move the counter or the renderer back.
                    if (newTurn > lastTurnNumber) {
                        currentTurnNumber = newTurn;
                        TurnCounterRenderer.setTurn(newTurn);
                        lastTurnNumber = newTurn;
                    }
                    // Decrement side condition turns each new turn
                    decrementScreenTurns("player");
                    decrementScreenTurns("opponent");
                    // Decrement hazards on new turns
                    decrementHazardTurnsIfAny();
                    // Decrement Tailwind on new turns
                    decrementTailwindTurns("player");
                    decrementTailwindTurns("opponent");
                    // Decrement general weather duration and handle end
                    decrementWeatherTurnsIfActive();
                    decrementTerrainTurnsIfActive();
                    decrementRoomTurnsIfActive();
                    // Decrement Perish Song
                    decrementPerishSongTurnsIfActive();
                    // Decrement Gravity turns
                    decrementGravityTurns();
                    // Decrement Embargo turns
                    decrementEmbargoTurns();
                    // Decrement Heal Block turns
                    decrementHealBlockTurns();
                    return;
                }
                case "weather": {
                    // Weather keys need five segments, cobblemon.battle.weather.<id>.<action>.
                    // Shorter keys change nothing.
                    if (parts.length >= 5) {
                        String weatherId = parts[3];
                        String action = parts[4];
                        if ("start".equals(action)) {
                            setWeatherFromId(weatherId);
                            // Weather metadata is registered only when the start message carries
                            // arguments. A bare start key still sets the weather.
                            if (args != null && args.length > 0) {
                                BattleMessageColorizer.registerWeatherMetadata(weatherId);
                            }
                            return;
                        }
                        if ("end".equals(action)) {
                            // All three weather fields reset together. hasWeatherRock is not
                            // touched here, so the upkeep fallback below can fire only while that
                            // flag is still false.
                            currentWeather = "";
                            weatherTurns = 0;
                            weatherStartTurn = 0;
                            return;
                        }
                        if ("upkeep".equals(action)) {
                            // If weather should be active but we lack a start key, set a fallback
                            if (weatherTurns == 0 && !hasWeatherRock) {
                                hasWeatherRock = true;
                                weatherTurns = 3;
                                if (currentWeather.isEmpty()) {
                                    setWeatherFromId(weatherId);
                                    // This is set again after setWeatherFromId, so the fallback
                                    // count of 3 stands whatever that call stores in weatherTurns.
                                    weatherTurns = 3;
                                }
                            }
                            return;
                        }
                    }
                    return;
                }
                case "fieldstart": {
                    if (parts.length >= 4) {
                        String effect = parts[3];
                        // Any field effect id containing "terrain" is treated as terrain, and
                        // every other field effect as a room. For example, "electricterrain" is
                        // terrain and "trickroom" is a room.
                        if (effect.contains("terrain")) {
                            setTerrainFromId(effect);
                        } else {
                            setRoomFromId(effect);
                        }
                    }
                    return;
                }
                case "fieldactivate": {
                    if (parts.length >= 4) {
                        activateFieldEffectFromId(parts[3]);
                    }
                    return;
                }
                case "fieldend": {
                    if (parts.length >= 4) {
                        String effect = parts[3];
                        if (effect.contains("terrain")) {
                            // Terrain end resets its fields directly, mirroring the weather end
                            // branch. Rooms go through clearRoomFromId.
                            currentTerrain = "";
                            terrainTurns = 0;
                            terrainStartTurn = 0;
                        } else {
                            clearRoomFromId(effect);
                        }
                    }
                    return;
                }
                case "sidestart": {
                    if (parts.length >= 5) {
                        String side = determineSideFromPartsOrArgs(parts, args);
                        String effectId = parts[4];
                        // Side-condition handling gets the first chance at the effect id. It is
                        // treated as a hazard only when applySideEffectFromId reports it did not
                        // handle it.
                        if (!applySideEffectFromId(side, effectId)) {
                            applyHazardFromId(side, effectId);
                        }
                    }
                    return;
                }
                case "sideend": {
                    if (parts.length >= 5) {
                        String side = determineSideFromPartsOrArgs(parts, args);
                        String effectId = parts[4];
                        if (!removeSideEffectFromId(side, effectId)) {
                            // Hazards are removed by display name, so the id is converted with
                            // hazardDisplayName before removal.
                            removeHazard(side, hazardDisplayName(effectId));
                        }
                    }
                    return;
                }
                case "boost":
                case "unboost": {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== STAT BOOST/UNBOOST ==========");
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Key: {}, isBoost: {}", key, "boost".equals(parts[2]));
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Parts: {}", java.util.Arrays.toString(parts));
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Args count: {}", args == null ? 0 : args.length);
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}] type: {}", i, arg == null ? "null" : arg.getClass().getName());
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}] value: {}", i, safeExtractPlainText(arg));
                            if (arg instanceof class_2561 comp) {
                                if (comp.method_10851() instanceof class_2588 trans) {
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}] translation key: {}", i, trans.method_11022());
                                }
                            }
                        }
                    }
                    // Both cases share this block, so the direction comes from the third segment:
                    // true for "boost" and false for "unboost".
                    tryApplyStatBoost(parts, args, "boost".equals(parts[2]));
                    return;
                }
                case "setboost": {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== SETBOOST ==========");
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Key: {}", key);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Parts: {}", java.util.Arrays.toString(parts));
                    tryApplySetBoost(parts, args);
                    return;
                }
                case "clearallboost": {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== CLEARALLBOOST (Haze) ==========");
                    // Clear all stat stages for both sides
                    statStages.clear();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared all stat stages");
                    return;
                }
                case "clearboost": {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== CLEARBOOST ==========");
                    if (args != null && args.length >= 1) {
                        String clearedFullText = safeExtractPlainText(args[0]);
                        String clearedSpecies = safeExtractPokemonNameFromArgs(args, 0);
                        if (clearedSpecies == null && clearedFullText != null) {
                            // When no name can be extracted from the argument, the owner prefix is
                            // stripped from the full text instead. The result is stripped again
                            // below, so both paths produce a bare name.
                            clearedSpecies = stripOwnerPrefix(clearedFullText);
                        }
                        if (clearedSpecies != null) {
                            String clearedPokemon = stripOwnerPrefix(clearedSpecies).toLowerCase(Locale.ROOT);
                            String clearedSide = determineSideFromFullText(clearedFullText, clearedPokemon);
                            // Only one storage form is removed: the sided key when a side is
                            // known, otherwise the bare lowercase name.
                            String statKey = clearedSide != null ? makeSidedKey(clearedSide, clearedPokemon) : clearedPokemon;

                            statStages.remove(statKey);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared stat stages for {} (key: {})", clearedPokemon, statKey);
                        }
                    }
                    return;
                }
                case "copyboost": {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== COPYBOOST (Psych Up) ==========");
                    // COPYBOOST: Copies stat changes from one Pokemon to another
                    // Args: [0] = pokemon using Psych Up, [1] = target pokemon being copied from
                    if (args != null && args.length >= 2) {
                        String copyUserFullText = safeExtractPlainText(args[0]);
                        String copyTargetFullText = safeExtractPlainText(args[1]);
                        String copyUserSpecies = safeExtractPokemonNameFromArgs(args, 0);
                        String copyTargetSpecies = safeExtractPokemonNameFromArgs(args, 1);
                        if (copyUserSpecies == null && copyUserFullText != null) {
                            copyUserSpecies = stripOwnerPrefix(copyUserFullText);
                        }
                        if (copyTargetSpecies == null && copyTargetFullText != null) {
                            copyTargetSpecies = stripOwnerPrefix(copyTargetFullText);
                        }

                        if (copyUserSpecies != null && copyTargetSpecies != null) {
                            String userPokemon = stripOwnerPrefix(copyUserSpecies).toLowerCase(Locale.ROOT);
                            String targetPokemon = stripOwnerPrefix(copyTargetSpecies).toLowerCase(Locale.ROOT);

                            String copyUserSide = determineSideFromFullText(copyUserFullText, userPokemon);
                            String copyTargetSide = determineSideFromFullText(copyTargetFullText, targetPokemon);
                            String userKey = buildPrimaryStatStageStorageKey(copyUserSide, userPokemon, copyUserSpecies, copyUserFullText);
                            String targetKey = buildPrimaryStatStageStorageKey(copyTargetSide, targetPokemon, copyTargetSpecies, copyTargetFullText);

                            if (userKey != null && !userKey.isBlank() && targetKey != null && !targetKey.isBlank()) {
                                Map<String, Integer> targetStats = statStages.get(targetKey);
                                // When the target has no stored stages, the user's entry is left
                                // as it was. It is not cleared to match a target with no stages.
                                if (targetStats != null && !targetStats.isEmpty()) {
                                    Map<String, Integer> userStats = statStages.computeIfAbsent(userKey, k -> new ConcurrentHashMap<>());
                                    // The user's stages are replaced rather than merged. putAll
                                    // copies the target's current values, so later changes to the
                                    // target do not reach the user.
                                    userStats.clear();
                                    userStats.putAll(targetStats);
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Psych Up: Copied stats from {} to {} (targetKey: {}, userKey: {})", targetPokemon, userPokemon, targetKey, userKey);
                                } else {
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Psych Up: No stats to copy from {} (targetKey: {})", targetPokemon, targetKey);
                                }
                            }
                        }
                    }
                    return;
                }
                case "swapboost": {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== SWAPBOOST ==========");
                    tryApplySwapBoost(parts, args);
                    return;
                }
                case "invertboost": {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== INVERTBOOST (Topsy-Turvy) ==========");
                    tryApplyInvertBoost(args);
                    return;
                }
                case "used_move":
                case "used_move_on": {
                    if (args != null && args.length >= 2) {
                        String localizedMoveName = safeExtractPlainText(args[1]);
                        // This is the whole move line rebuilt from the key and arguments. It is
                        // the exact text a Hidden Power override is tied to.
                        String localizedMoveLine = class_2561.method_43469(key, args).getString();

                        RevealedPokemonContext moveUser = resolveRevealedPokemonContext(args, 0);
                        String userFull = moveUser.fullText();
                        String moveUserSpecies = moveUser.speciesId();
                        String moveSide = moveUser.side();

                        String moveId = null;
                        String moveType = null;

                        if (args[1] instanceof class_2561 comp) {
                            if (comp.method_10851() instanceof class_2588 trans) {
                                String moveKey = trans.method_11022();
                                // The move id is the third segment of the nested
                                // "cobblemon.move.<id>" key. For example,
                                // "cobblemon.move.thunderbolt" gives "thunderbolt". Without that
                                // key, both id and type stay null.
                                if (moveKey != null && moveKey.startsWith("cobblemon.move.")) {
                                    String[] moveParts = moveKey.split("\\.");
                                    if (moveParts.length >= 3) {
                                        moveId = moveParts[2].toLowerCase(Locale.ROOT);
                                        moveType = getMoveTypeFromId(moveId);
                                    }
                                }
                            }
                        }

                        boolean hiddenPowerMove = isHiddenPowerMoveId(moveId);
                        String hiddenPowerAttackerKey = hiddenPowerMove
                            ? buildHiddenPowerAttackerKey(moveSide, userFull, moveUserSpecies)
                            : null;
                        String inferredHiddenPowerType = hiddenPowerAttackerKey == null
                            ? null
                            : hiddenPowerResolvedTypes.get(hiddenPowerAttackerKey);

                        if (localizedMoveName != null && moveType != null) {
                            BattleMessageColorizer.registerMoveMetadata(localizedMoveName, moveType, moveId);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered move: '{}' -> '{}'", localizedMoveName, moveType);
                        } else if (localizedMoveName != null && hiddenPowerMove) {
                            BattleMessageColorizer.removeMoveMetadata(localizedMoveName);
                            if (inferredHiddenPowerType != null && localizedMoveLine != null && !localizedMoveLine.isBlank()) {
                                BattleMessageColorizer.registerMoveLineOverride(localizedMoveLine, localizedMoveName, inferredHiddenPowerType, moveId);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Applied inferred Hidden Power type '{}' to '{}'.", inferredHiddenPowerType, localizedMoveLine);
                            } else {
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Hidden Power move '{}' is still unresolved on the client; leaving it uncolored until effectiveness inference narrows the subtype.", localizedMoveName);
                            }
                        } else {
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not register move: '{}' (moveId: '{}', moveType: '{}')", localizedMoveName, moveId, moveType);
                        }

                        if (hiddenPowerMove) {
                            trackHiddenPowerUsage(hiddenPowerAttackerKey, localizedMoveName, localizedMoveLine, moveId, args, moveSide);
                        } else {
                            // Any other move discards the pending Hidden Power context.
                            // Effectiveness messages can therefore narrow only a Hidden Power that
                            // was the latest move.
                            pendingHiddenPowerContext = null;
                        }

                        if (moveId != null && ("heartswap".equals(moveId) || "powerswap".equals(moveId) || "guardswap".equals(moveId))) {
                            trackSwapBoostUsage(moveId, args);
                        } else {
                            // The same applies to swap moves. Only the three listed ids start a
                            // pending swap context, and any other move drops it.
                            pendingSwapBoostContext = null;
                        }

                        if (moveSide != null && !moveSide.isBlank() && isDynamaxMoveId(moveId)) {
                            GimmickUsageTracker.markGimmickUsedForSide(moveSide, "dynamax");
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Dynamax usage fallback from move '{}' on side '{}'", moveId, moveSide);
                        }

                        // Record revealed opponent moves for colored summaries.
                        if ("opponent".equals(moveSide) && moveUserSpecies != null && moveId != null && localizedMoveName != null) {
                            RevealedBattleInfo.recordMove(moveSide, moveUserSpecies, moveId, localizedMoveName, moveType);
                        }

                        // BATON PASS: Save the user's stat stages when they use Baton Pass
                        if (moveId != null && "batonpass".equals(moveId.toLowerCase())) {
                            String batonSide = determineSideFromFullText(userFull, moveUserSpecies);
                            if (batonSide != null && moveUserSpecies != null) {
                                String statKey = buildPrimaryStatStageStorageKey(batonSide, moveUserSpecies, moveUserSpecies, userFull);
                                Map<String, Integer> currentStats = statStages.get(statKey);
                                if (currentStats != null && !currentStats.isEmpty()) {
                                    // The snapshot is a copy, so clearing or changing the passer's
                                    // entry afterwards does not alter what the next Pokemon on
                                    // that side receives.
                                    pendingBatonPassStats.put(batonSide, new ConcurrentHashMap<>(currentStats));
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Baton Pass: Saved stats for {} side: {}", batonSide, currentStats);
                                } else {
                                    // No stats to pass, but still mark that Baton Pass was used
                                    pendingBatonPassStats.put(batonSide, new ConcurrentHashMap<>());
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Baton Pass: No stats to pass for {} side", batonSide);
                                }
                            }
                        }

                        // BURN UP / DOUBLE SHOCK: Mark that this Pokemon has lost its Fire or Electric type
                        if (moveId != null) {
                            String moveIdLower = moveId.toLowerCase();
                            if ("burnup".equals(moveIdLower) || "doubleshock".equals(moveIdLower)) {
                                String burnSide = determineSideFromFullText(userFull, moveUserSpecies);
                                if (burnSide != null && moveUserSpecies != null) {
                                    // Type-loss flags are keyed by side and species. The side
                                    // lookup map below is keyed by species alone, so the latest
                                    // user of either move sets the side for that species.
                                    String storageKey = makeSidedKey(burnSide, moveUserSpecies);
                                    if ("burnup".equals(moveIdLower)) {
                                        burnedUp.put(storageKey, true);
                                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Burn Up - lost Fire type! (key: {}, side: {})", moveUserSpecies, storageKey, burnSide);
                                    } else { // doubleshock
                                        doubleShocked.put(storageKey, true);
                                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Double Shock - lost Electric type! (key: {}, side: {})", moveUserSpecies, storageKey, burnSide);
                                    }
                                    // Store side for type change lookup
                                    lastBurnUpDoubleShockSide.put(moveUserSpecies, burnSide);
                                }
                            }
                        }

                        // Check for Smack Down / Thousand Arrows (grounds Flying types)
                        if (localizedMoveName != null && args.length >= 3) {
                            String moveLower = localizedMoveName.toLowerCase().replace(" ", "");

                            // Detect move by moveId or localized move name
                            boolean isGroundingMove = false;
                            if (moveId != null) {
                                String moveIdLower = moveId.toLowerCase();
                                isGroundingMove = "smackdown".equals(moveIdLower) || "thousandarrows".equals(moveIdLower);
                            }
                            if (!isGroundingMove) {
                                // The name fallback matches only when the displayed name,
                                // lowercased with spaces removed, equals the id. "Smack Down"
                                // becomes "smackdown"; names that differ from the id after that
                                // change do not match.
                                isGroundingMove = "smackdown".equals(moveLower) || "thousandarrows".equals(moveLower);
                            }

                            if (isGroundingMove) {
                                // Target is in args[2]
                                String targetName = safeExtractPokemonNameFromArgs(args, 2);
                                if (targetName != null && !targetName.isBlank()) {
                                    targetName = stripOwnerPrefix(targetName);
                                    String lowerName = targetName.toLowerCase();
                                    // Grounding is keyed by the bare lowercase name with no side,
                                    // unlike Roost. Magnet Rise and Telekinesis are cleared under
                                    // the same bare key.
                                    smackDownGrounded.put(lowerName, true);
                                    // Clear Magnet Rise and Telekinesis since they're now grounded
                                    magnetRise.remove(lowerName);
                                    telekinesis.remove(lowerName);
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was hit by {}! Now grounded. [from used_move_on]", targetName, localizedMoveName);
                                }
                            }
                        }
                    }
                    return;
                }
                case "start": {
                    // Always log battle.start messages for debugging
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] START detected - Full key: {}, parts.length: {}, args.length: {}", key, parts.length, args == null ? 0 : args.length);
                    if (parts.length >= 4) {
                        String effectId = parts[3];
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Effect ID: {}", effectId);
                    }
                    for (int i = 0; i < parts.length; i++) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   parts[{}]: {}", i, parts[i]);
                    }

                    // Effect handling needs the effect id in parts[3] and at least one argument.
                    // Keys without them only produce the debug output above.
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3];
                        String normalizedEffectId = effectId.toLowerCase(Locale.ROOT);

                        // Dynamax detected through a start effect goes through the same apply call
                        // as the dynamax case. The popup and status steps below still run
                        // afterwards.
                        if ("dynamax".equals(normalizedEffectId) || "gmax".equals(normalizedEffectId) || "gigantamax".equals(normalizedEffectId)) {
                            tryApplyDynamaxFromArgs(parts, args);
                        }

                        // Ability-style popup for start effects
                        cobblemon_battle_extras$tryApplyAbilityPopupFromStartEffect(effectId, args);

                        // Register status condition metadata using the locally resolved message.
                        String localizedMessage = class_2561.method_43469(key, args).getString();

                        // Extract status type from effectId (e.g., "brn" = burn, "psn" = poison)
                        String statusType = null;
                        String lowerEffectId = effectId.toLowerCase();
                        // Short status ids map to the names the colorizer uses. "tox" becomes
                        // "badly poisoned" here, while the generic fallback below files ".tox"
                        // under "poison".
                        switch (lowerEffectId) {
                            case "brn": statusType = "burn"; break;
                            case "psn": statusType = "poison"; break;
                            case "tox": statusType = "badly poisoned"; break;
                            case "par": statusType = "paralysis"; break;
                            case "slp": statusType = "sleep"; break;
                            case "frz": statusType = "freeze"; break;
                            case "confusion": statusType = "confusion"; break;
                        }

                        if (statusType != null && localizedMessage != null) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, statusType);
                        }

                        // Check for FOCUSENERGY
                        if ("focusenergy".equals(effectId)) {
                            tryApplyFocusEnergy(args);
                            return;
                        }
                        // Otherwise treat as lingering volatile status
                        tryApplyVolatileStatusFromArgs(effectId, args);
                    }
                    return;
                }
                case "end": {
                    // Handle volatile effect end via Battle key (e.g., cobblemon.battle.end.curse)
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3];
                        tryRemoveVolatileStatusFromArgs(effectId, args);
                    }
                    return;
                }
                case "move": {
                    // Handle Smack Down and Thousand Arrows via generic move message
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String moveName = parts[3].toLowerCase();
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Move message detected: {}", moveName);

                        if ("smackdown".equals(moveName) || "thousandarrows".equals(moveName)) {
                            // Target is typically in args[1]
                            String targetName = safeExtractPokemonNameFromArgs(args, args.length > 1 ? 1 : 0);
                            if (targetName != null && !targetName.isBlank()) {
                                targetName = stripOwnerPrefix(targetName);
                                String lowerName = targetName.toLowerCase();
                                smackDownGrounded.put(lowerName, true);
                                // Clear Magnet Rise and Telekinesis since they're now grounded
                                magnetRise.remove(lowerName);
                                telekinesis.remove(lowerName);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was hit by {}! Now grounded. [from move message]", targetName, moveName);
                            }
                        }
                    }
                    return;
                }
                case "singleturn": {
                    // Handle Roost and other single-turn effects
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3].toLowerCase();
                        // The logged turn is lastTurnNumber, the highest turn seen. Roost stores
                        // that same value below.
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Singleturn message detected: {} (turn: {})", effectId, lastTurnNumber);

                        if ("roost".equals(effectId)) {
                            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
                            if (pokemonName != null && !pokemonName.isBlank()) {
                                String pokemonFull = safeExtractPlainText(args[0]);
                                pokemonName = stripOwnerPrefix(pokemonName);
                                String lowerName = pokemonName.toLowerCase();

                                // Look up side from the full-text mapping
                                String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;

                                // Fallback: use owner prefix or localPlayerPokemon set
                                if (side == null) {
                                    if (pokemonFull != null) {
                                        // Check if full text looks like player's Pokemon (contains "'s")
                                        if (pokemonFull.contains("'s ")) {
                                            side = "player";
                                        } else {
                                            // Check if species is known to be player's Pokemon
                                            if (localPlayerPokemon.contains(lowerName)) {
                                                side = "player";
                                            } else {
                                                // Default to opponent if we can't determine
                                                side = "opponent";
                                            }
                                        }
                                    }
                                }

                                String storageKey = side != null ? makeSidedKey(side, lowerName) : lowerName;
                                // The turn number at use is stored, not a flag, so a reader can
                                // tell whether the Roost applies to the current turn.
                                roosted.put(storageKey, lastTurnNumber);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Roost (loses Flying type for turn {}) [from singleturn args] (key: {}, side: {})", pokemonName, lastTurnNumber, storageKey, side);
                            }
                            return;
                        }
                    }
                    return;
                }
                case "activate": {
                    // Handle Smack Down and Gravity (grounds Pokemon)
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3].toLowerCase();
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Activate message detected: {}", effectId);

                        // Gravity is handled like Smack Down, but only the Pokemon named in
                        // args[0] of each message is marked grounded.
                        if ("smackdown".equals(effectId) || "gravity".equals(effectId)) {
                            // Target is typically in args[0]
                            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
                            if (pokemonName != null && !pokemonName.isBlank()) {
                                pokemonName = stripOwnerPrefix(pokemonName);
                                String lowerName = pokemonName.toLowerCase();
                                // Mark as grounded (use smackDownGrounded for all grounding effects)
                                smackDownGrounded.put(lowerName, true);
                                // Clear Magnet Rise and Telekinesis since they're now grounded
                                magnetRise.remove(lowerName);
                                telekinesis.remove(lowerName);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} grounded by {}! [from activate message]", pokemonName, effectId);
                            }
                            return;
                        }

                        if ("infestation".equals(effectId)) {
                            tryApplyVolatileStatusFromArgs(effectId, args);
                            return;
                        }
                    }
                    return;
                }
                case "item":
                case "enditem": {
                    // Held item activation or consumption
                    // Pattern: args[0] = Pokemon component, args[1] = item name
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String itemIdLower = parts[3].toLowerCase();
                        boolean isEndItem = "enditem".equals(parts[2]);
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Item message detected: {} (parts[2]: {}, isEndItem: {})", itemIdLower, parts[2], isEndItem);

                        // Extract Pokemon name from args[0]
                        RevealedPokemonContext itemPokemon = resolveRevealedPokemonContext(args, 0);
                        String pokemonSpecies = itemPokemon.speciesId();
                        String itemSide = itemPokemon.side();

                        String localizedItemName = null;
                        // args[1] carries the displayed item name when present. A missing or blank
                        // name falls back to formatting the id from parts[3].
                        if (args.length >= 2) {
                            localizedItemName = safeExtractPlainText(args[1]);
                        }
                        if (localizedItemName == null || localizedItemName.isBlank()) {
                            localizedItemName = formatItemName(itemIdLower);
                        }

                        if ("opponent".equals(itemSide) && pokemonSpecies != null && itemIdLower != null && localizedItemName != null) {
                            RevealedBattleInfo.recordHeldItem(itemSide, pokemonSpecies, itemIdLower, localizedItemName);
                        }

                        // enditem both records the item above and marks it consumed here, in that
                        // order. Only opponent items are tracked.
                        if (isEndItem && "opponent".equals(itemSide) && pokemonSpecies != null) {
                            RevealedBattleInfo.markHeldItemConsumed(itemSide, pokemonSpecies);
                        }

                        // Clear negative stats when White Herb is used
                        String normalizedItemId = itemIdLower != null ? itemIdLower.replace("_", "") : "";
                        if ("whiteherb".equals(normalizedItemId) && pokemonSpecies != null) {
                            String itemStatSide = itemSide;
                            if (itemSide == null) {
                                // The side comes from determineSideFromBattle only when the item
                                // message gave none. If that also fails, the bare species key is
                                // used.
                                itemStatSide = determineSideFromBattle(pokemonSpecies);
                            }
                            String statKey = itemStatSide != null ? makeSidedKey(itemStatSide, pokemonSpecies) : pokemonSpecies;
                            clearNegativeStatStages(statKey, pokemonSpecies);
                        }
                        return;
                    }
                    return;
                }
                case "frisk": {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Frisk message detected");
                    // Frisk needs three arguments: args[0] is the frisking Pokemon, args[1] is the
                    // frisked target and args[2] is the item.
                    if (args != null && args.length >= 3) {
                        RevealedPokemonContext friskUser = resolveRevealedPokemonContext(args, 0);
                        String userSpecies = friskUser.speciesId();
                        String userSide = friskUser.side();

                        RevealedPokemonContext friskTarget = resolveRevealedPokemonContext(args, 1);
                        String targetSpecies = friskTarget.speciesId();
                        String targetSide = friskTarget.side();

                        String itemName = safeExtractPlainText(args[2]);
                        String itemId = null;
                        if (args[2] instanceof class_2561 comp) {
                            if (comp.method_10851() instanceof class_2588 trans) {
                                String itemKey = trans.method_11022();
                                if (itemKey != null) {
                                    String[] itemParts = itemKey.split("\\.");
                                    if (itemParts.length >= 3) {
                                        // The item id is every key segment from the third on,
                                        // joined with "_". "item.cobblemon.choice_band" gives
                                        // "choice_band", and "a.b.held_item.leftovers" gives
                                        // "held_item_leftovers", which the prefix strip turns into
                                        // "leftovers".
                                        itemId = String.join("_", java.util.Arrays.copyOfRange(itemParts, 2, itemParts.length));
                                        if (itemId.startsWith("held_item_")) {
                                            itemId = itemId.substring("held_item_".length());
                                        }
                                    }
                                }
                            }
                        }
                        if (itemId == null && itemName != null) {
                            // The fallback is the displayed name lowercased with spaces replaced
                            // by underscores. "Choice Band" becomes "choice_band".
                            itemId = itemName.toLowerCase().replace(" ", "_");
                        }

                        if (userSide != null) {
                            String oppositeSide = "player".equals(userSide) ? "opponent" : "player";
                            // The frisked target is always on the other side from the user. A
                            // missing or same-side target side is overwritten; when the user's
                            // side is unknown, the target side is kept as resolved.
                            if (targetSide == null || targetSide.equals(userSide)) {
                                targetSide = oppositeSide;
                            }
                        }

                        if ("opponent".equals(targetSide) && targetSpecies != null && itemId != null && itemName != null) {
                            RevealedBattleInfo.recordHeldItem(targetSide, targetSpecies, itemId, itemName);
                        }
                    }
                    return;
                }
                case "supereffective":
                case "resisted":
                case "immune":
                case "miss":
                case "fail":
                case "damage":
                case "hitcount": {
                    String localizedEffectMessage = class_2561.method_43469(key, args).getString();

                    // Register effectiveness and miss metadata
                    switch (parts[2]) {
                        case "supereffective":
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedEffectMessage, "super");
                            break;
                        case "resisted":
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedEffectMessage, "resisted");
                            break;
                        case "immune":
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedEffectMessage, "immune");
                            break;
                        case "miss":
                        case "fail":
                            BattleMessageColorizer.registerMissMetadata(localizedEffectMessage);
                            break;
                    }

                    // Only super-effective and resisted results narrow a pending Hidden Power
                    // type. The other outcomes in this case discard the pending context without
                    // resolving it.
                    if ("supereffective".equals(parts[2]) || "resisted".equals(parts[2])) {
                        tryResolvePendingHiddenPowerFromEffect(parts[2]);
                    } else if ("immune".equals(parts[2]) || "miss".equals(parts[2]) || "fail".equals(parts[2]) || "damage".equals(parts[2]) || "hitcount".equals(parts[2])) {
                        pendingHiddenPowerContext = null;
                    }
                    return;
                }
                default: {
                    // Fallback: Register metadata from generic cobblemon.battle messages that didn't match specific cases
                    if (key != null && key.contains("cobblemon.battle")) {
                        String localizedMessage = class_2561.method_43469(key, args).getString();
                        String lowerKey = key.toLowerCase();
                        String lowerMessage = localizedMessage.toLowerCase();

                        if (lowerKey.contains("dynamax") || lowerKey.contains("gigantamax") || lowerKey.contains("gmax")) {
                            tryApplyDynamaxFromArgs(parts, args);
                        }

                        // Check for effectiveness messages
                        if (lowerKey.contains("supereffective") || lowerKey.contains("super.effective")) {
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "super");
                        } else if (lowerKey.contains("resisted") || lowerKey.contains("not.very.effective") || lowerKey.contains("notveryeffective")) {
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "resisted");
                        } else if (lowerKey.contains("immune") || lowerKey.contains("no.effect") || lowerKey.contains("noeffect")) {
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "immune");
                        } else if (lowerKey.contains("miss") || lowerKey.contains("fail") || lowerKey.contains("avoid")) {
                            BattleMessageColorizer.registerMissMetadata(localizedMessage);
                        } else if (lowerKey.contains("critical") || lowerKey.contains("crit")) {
                            BattleMessageColorizer.registerCriticalHitMetadata(localizedMessage);
                        }

                        // Check for status condition messages
                        if (lowerKey.contains(".brn") || lowerMessage.contains("burn")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "burn");
                        } else if (lowerKey.contains(".psn") || lowerKey.contains(".tox") || lowerMessage.contains("poison")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "poison");
                        } else if (lowerKey.contains(".par") || lowerMessage.contains("paralyz")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "paralysis");
                        } else if (lowerKey.contains(".slp") || lowerMessage.contains("asleep") || lowerMessage.contains("sleep")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "sleep");
                        } else if (lowerKey.contains(".frz") || lowerMessage.contains("frozen") || lowerMessage.contains("freeze")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "freeze");
                        }
                    }
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

}
