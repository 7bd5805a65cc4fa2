/*
 * Keeps a client-side record of each battle participant's party slots, in static maps keyed by
 * actor UUID: ball id, fainted flag, species, form, a ready-made display label and the set of
 * revealed slots. setTeamData replaces an actor's whole record from a received snapshot and resets
 * its revealed slots. markRevealed and updateFaintStatus then change single slots, and remove or
 * clear drop records. When nothing is stored, the getters return poke_ball, not fainted, not
 * revealed or null. Display labels turn regional variants into a letter prefix such as A-Meowth
 * and other forms into a suffix in brackets.
 */
package name.modid.client.net;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import name.modid.net.payload.PokemonTeamData;

import net.minecraft.class_2561;

/** Ball, fainted and revealed state for each participant's party draw list. */
public class TeamBallClientData {
    // All per-slot maps are keyed by the participant's actor UUID.
    private static final Map<UUID, Map<Integer, String>> TEAM_BALLS = new HashMap<>();
    private static final Map<UUID, Map<Integer, Boolean>> TEAM_FAINTED = new HashMap<>();
    private static final Map<UUID, Map<Integer, String>> TEAM_SPECIES = new HashMap<>();
    private static final Map<UUID, Map<Integer, String>> TEAM_FORMS = new HashMap<>();
    private static final Map<UUID, Map<Integer, String>> TEAM_DISPLAY_NAMES = new HashMap<>();
    private static final Map<UUID, Set<Integer>> TEAM_REVEALED = new HashMap<>();
    /**
     * Maps each regional token, both the place name and its adjective form, to the one-letter code
     * put in front of the display name.
     */
    private static final Map<String, String> REGIONAL_PREFIX_CODES = Map.ofEntries(
        Map.entry("alola", "A"),
        Map.entry("alolan", "A"),
        Map.entry("galar", "G"),
        Map.entry("galarian", "G"),
        Map.entry("hisui", "H"),
        Map.entry("hisuian", "H"),
        Map.entry("paldea", "P"),
        Map.entry("paldean", "P")
    );
    /**
     * Must stay in step with the keys of REGIONAL_PREFIX_CODES, because a token found here is
     * looked up there and a missing key yields a null code, which means no prefix.
     */
    private static final Set<String> REGIONAL_PREFIX_TOKENS = Set.of(
        "alola",
        "alolan",
        "galar",
        "galarian",
        "hisui",
        "hisuian",
        "paldea",
        "paldean"
    );
    /**
     * Form ids, whole or after a leading species id is stripped, that count as the base form and
     * so produce no suffix.
     */
    private static final Set<String> DEFAULT_FORM_TOKENS = Set.of(
        "default",
        "normal",
        "base",
        "standard",
        "plain",
        "ordinary"
    );

    /** Stores the complete snapshot sent for one battle participant. */
    public static void setTeamData(UUID actorUuid, java.util.List<PokemonTeamData> team) {
        // Fresh maps are built instead of editing the stored ones, so slots absent from the new
        // snapshot disappear; if the list holds a duplicate id, the last entry's values win.
        Map<Integer, String> balls = new HashMap<>();
        Map<Integer, Boolean> fainted = new HashMap<>();
        Map<Integer, String> species = new HashMap<>();
        Map<Integer, String> forms = new HashMap<>();
        Map<Integer, String> display = new HashMap<>();
        for (PokemonTeamData data : team) {
            balls.put(data.id(), data.ball());
            fainted.put(data.id(), data.isKO());
            species.put(data.id(), data.species());
            forms.put(data.id(), data.form());
            // Labels are computed once per snapshot, so getSpeciesDisplayName normally just reads
            // this map.
            display.put(data.id(), formatSpeciesDisplayName(data.species(), data.form()));
        }
        TEAM_BALLS.put(actorUuid, balls);
        TEAM_FAINTED.put(actorUuid, fainted);
        TEAM_SPECIES.put(actorUuid, species);
        TEAM_FORMS.put(actorUuid, forms);
        TEAM_DISPLAY_NAMES.put(actorUuid, display);
        // Each snapshot resets the revealed slots, so they stay hidden until markRevealed is
        // called again.
        TEAM_REVEALED.put(actorUuid, new HashSet<>());
    }
    
    /** Returns the ball id for a slot, falling back to poke_ball when unknown. */
    public static String getBallName(UUID actorUuid, int slot) {
        Map<Integer, String> balls = TEAM_BALLS.get(actorUuid);
        return balls != null ? balls.getOrDefault(slot, "poke_ball") : "poke_ball";
    }
    
    /** Returns the stored ball map for an actor, or an empty map when none is stored. */
    public static Map<Integer, String> getTeamBalls(UUID actorUuid) {
        // The empty fallback is a new map that is not stored, so writes to it are lost; when data
        // exists the stored map itself is returned.
        return TEAM_BALLS.getOrDefault(actorUuid, new HashMap<>());
    }
    
    /**
     * True only after setTeamData has stored a record, because updateFaintStatus and markRevealed
     * write to other maps.
     */
    public static boolean hasData(UUID actorUuid) {
        return TEAM_BALLS.containsKey(actorUuid);
    }

    public static boolean isFainted(UUID actorUuid, int slot) {
        Map<Integer, Boolean> fainted = TEAM_FAINTED.get(actorUuid);
        return fainted != null ? fainted.getOrDefault(slot, false) : false;
    }

    public static String getSpeciesName(UUID actorUuid, int slot) {
        Map<Integer, String> species = TEAM_SPECIES.get(actorUuid);
        return species != null ? species.get(slot) : null;
    }

    public static String getFormName(UUID actorUuid, int slot) {
        Map<Integer, String> forms = TEAM_FORMS.get(actorUuid);
        return forms != null ? forms.get(slot) : null;
    }

    /**
     * Prefers the label cached by setTeamData; otherwise it rebuilds one from the stored species
     * and form, and returns null when no non-blank species is stored.
     */
    public static String getSpeciesDisplayName(UUID actorUuid, int slot) {
        Map<Integer, String> display = TEAM_DISPLAY_NAMES.get(actorUuid);
        if (display != null && display.containsKey(slot)) {
            return display.get(slot);
        }
        String rawSpecies = getSpeciesName(actorUuid, slot);
        if (rawSpecies == null || rawSpecies.isBlank()) {
            return null;
        }
        String rawForm = getFormName(actorUuid, slot);
        return formatSpeciesDisplayName(rawSpecies, rawForm);

    }

    /** Marks a team slot as revealed; negative slots are ignored. */
    public static void markRevealed(UUID actorUuid, int slot) {
        if (slot < 0) {
            return;
        }
        // The set is created on demand, so a slot can be marked before any snapshot arrives; the
        // next setTeamData discards it.
        Set<Integer> revealed = TEAM_REVEALED.computeIfAbsent(actorUuid, k -> new HashSet<>());
        revealed.add(slot);
    }

    public static boolean isRevealed(UUID actorUuid, int slot) {
        Set<Integer> revealed = TEAM_REVEALED.get(actorUuid);
        return revealed != null && revealed.contains(slot);
    }

    /**
     * Works in stages: sanitise both ids, look for a region token in the species and then the
     * form, strip a regional prefix from the species, then take the base name from translation,
     * falling back to title-cased words and then the raw text. A region code wins over any form
     * suffix. Example: "cobblemon:alolan_meowth" becomes "alolan_meowth", code A and base
     * "meowth", giving "A-Meowth" when no translation is found. Species "pikachu" with form
     * "Pikachu-Partner" gives "Pikachu (Partner)".
     */
    private static String formatSpeciesDisplayName(String rawSpecies, String rawForm) {
        String speciesId = sanitizeId(rawSpecies);
        if (speciesId == null || speciesId.isBlank()) {
            // Returns the raw text unchanged, null included, when nothing usable survives
            // sanitising.
            return rawSpecies;
        }

        String formId = sanitizeId(rawForm);
        String regionCode = resolveRegionPrefix(speciesId, formId);
        String baseSpeciesId = removeRegionalPrefix(speciesId);
        if (baseSpeciesId == null || baseSpeciesId.isBlank()) {
            baseSpeciesId = speciesId;
        }
        String baseName = localizeSpeciesName(baseSpeciesId);
        if (baseName == null || baseName.isBlank()) {
            baseName = toDisplayWords(baseSpeciesId);
        }
        if (baseName == null || baseName.isBlank()) {
            baseName = rawSpecies;
        }

        if (regionCode != null) {
            return regionCode + "-" + baseName;
        }

        String formSuffix = toFormSuffix(formId, baseSpeciesId);
        if (formSuffix != null) {
            return baseName + " (" + formSuffix + ")";
        }
        return baseName;
    }

    /**
     * Returns null when the form is empty, a default or regional token, the species id itself, or
     * the species id followed only by a default token. Example: form "meowth_gigantamax" with base
     * "meowth" is stripped to "gigantamax" and shown as "Gigantamax".
     */
    private static String toFormSuffix(String formId, String baseSpeciesId) {
        if (formId == null || formId.isBlank()) {
            return null;
        }

        String lower = formId.toLowerCase(Locale.ROOT);
        if (DEFAULT_FORM_TOKENS.contains(lower)) {
            return null;
        }
        if (REGIONAL_PREFIX_TOKENS.contains(lower)) {
            return null;
        }
        if (lower.equals(baseSpeciesId)) {
            return null;
        }
        if (lower.startsWith(baseSpeciesId + "_")) {
            lower = lower.substring(baseSpeciesId.length() + 1);
            if (lower.isBlank()) {
                return null;
            }
            if (DEFAULT_FORM_TOKENS.contains(lower)) {
                return null;
            }
        }
        // Checked again after stripping, so a form such as "meowth_galar" gives no suffix; since
        // region detection only matches a leading token, it gives no region code either.
        if (REGIONAL_PREFIX_TOKENS.contains(lower)) {
            return null;
        }

        return toDisplayWords(lower);
    }

    /**
     * The species is checked before the form, so a regional species keeps its code whatever the
     * form says.
     */
    private static String resolveRegionPrefix(String speciesId, String formId) {
        String speciesRegion = detectRegionToken(speciesId);
        if (speciesRegion != null) {
            return REGIONAL_PREFIX_CODES.get(speciesRegion);
        }

        String formRegion = detectRegionToken(formId);
        return formRegion != null ? REGIONAL_PREFIX_CODES.get(formRegion) : null;
    }

    /**
     * A token matches only as the whole value or as a leading word followed by an underscore;
     * "alolan_x" does not match "alola", because the character after "alola" is "n".
     */
    private static String detectRegionToken(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        for (String token : REGIONAL_PREFIX_TOKENS) {
            if (value.equals(token) || value.startsWith(token + "_")) {
                return token;
            }
        }

        return null;
    }

    private static String removeRegionalPrefix(String speciesId) {
        if (speciesId == null || speciesId.isBlank()) {
            return speciesId;
        }

        for (String token : REGIONAL_PREFIX_TOKENS) {
            String prefix = token + "_";
            // The length check leaves a bare "alola_" as it is instead of reducing it to an empty
            // id.
            if (speciesId.startsWith(prefix) && speciesId.length() > prefix.length()) {
                return speciesId.substring(prefix.length());
            }
        }

        return speciesId;
    }

    /**
     * Normalises an id to lowercase letters, digits and underscores. It keeps the text after the
     * first colon and then after the last slash, turns hyphens and runs of whitespace into
     * underscores, and drops any other character. Example: " Cobblemon:Mr-Mime " becomes
     * "mr_mime". Returns null for null input, strings that look like printed objects, and results
     * that end up empty.
     */
    private static String sanitizeId(String raw) {
        if (raw == null) {
            return null;
        }
        if (looksLikeJvmObjectString(raw)) {
            return null;
        }

        String cleaned = raw.trim().toLowerCase(Locale.ROOT);
        if (cleaned.isBlank()) {
            return null;
        }

        int colon = cleaned.indexOf(':');
        // A trailing colon or slash is kept here and removed later by the character filter.
        if (colon >= 0 && colon + 1 < cleaned.length()) {
            cleaned = cleaned.substring(colon + 1);
        }

        int slash = cleaned.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < cleaned.length()) {
            cleaned = cleaned.substring(slash + 1);
        }

        cleaned = cleaned.replace('-', '_');
        cleaned = cleaned.replaceAll("\\s+", "_");
        cleaned = cleaned.replaceAll("[^a-z0-9_]", "");
        return cleaned.isBlank() ? null : cleaned;
    }

    /**
     * Flags text that looks like a printed object or class rather than an id: any "@", a "class "
     * prefix, the listed package or class fragments, or a dot with no colon present. Namespaced
     * ids with a colon pass even when they contain dots.
     */
    private static boolean looksLikeJvmObjectString(String raw) {
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        if (trimmed.contains("@")) {
            return true;
        }

        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.startsWith("class ")) {
            return true;
        }
        if (lower.contains("com.cobblemon.") || lower.contains(".formdata")) {
            return true;
        }
        return lower.contains(".") && !lower.contains(":");
    }

    /**
     * Splits on hyphens, underscores and whitespace, then upper-cases each word's first letter and
     * lower-cases the rest, so "mr_mime" becomes "Mr Mime".
     */
    private static String toDisplayWords(String rawId) {
        if (rawId == null || rawId.isBlank()) {
            return null;
        }

        String cleaned = rawId.trim().replace('-', ' ').replace('_', ' ');
        if (cleaned.isBlank()) {
            return null;
        }

        String[] words = cleaned.split("\\s+");
        StringBuilder out = new StringBuilder(cleaned.length());
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.isEmpty()) {
                continue;
            }

            if (i > 0) {
                out.append(' ');
            }

            if (word.length() == 1) {
                out.append(word.toUpperCase(Locale.ROOT));
            } else {
                out.append(Character.toUpperCase(word.charAt(0)))
                   .append(word.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return out.toString();
    }

    /**
     * Removes underscores to form the Cobblemon key, so "mr_mime" looks up
     * "cobblemon.species.mrmime.name". A blank result, or the key coming back unchanged, counts as
     * no translation and returns null.
     */
    private static String localizeSpeciesName(String baseSpeciesId) {
        if (baseSpeciesId == null || baseSpeciesId.isBlank()) {
            return null;
        }

        String translationId = baseSpeciesId.replace("_", "");
        if (translationId.isBlank()) {
            return null;
        }

        String translationKey = "cobblemon.species." + translationId + ".name";
        String localized = class_2561.method_43471(translationKey).getString();
        if (localized == null || localized.isBlank() || localized.equals(translationKey)) {
            return null;
        }
        return localized;
    }

    /**
     * Creates the actor's fainted map when it is missing, so this can run before setTeamData,
     * which later replaces that map.
     */
    public static void updateFaintStatus(UUID actorUuid, int slot, boolean isFainted) {
        Map<Integer, Boolean> fainted = TEAM_FAINTED.get(actorUuid);
        if (fainted == null) {
            fainted = new HashMap<>();
            TEAM_FAINTED.put(actorUuid, fainted);
        }
        fainted.put(slot, isFainted);
    }
    
    /**
     * Null is ignored; all per-actor maps are dropped together so the getters fall back to their
     * defaults.
     */
    public static void remove(UUID actorUuid) {
        if (actorUuid != null) {
            TEAM_BALLS.remove(actorUuid);
            TEAM_FAINTED.remove(actorUuid);
            TEAM_SPECIES.remove(actorUuid);
            TEAM_FORMS.remove(actorUuid);
            TEAM_DISPLAY_NAMES.remove(actorUuid);
            TEAM_REVEALED.remove(actorUuid);
        }
    }
    
    public static void clear() {
        TEAM_BALLS.clear();
        TEAM_FAINTED.clear();
        TEAM_SPECIES.clear();
        TEAM_FORMS.clear();
        TEAM_DISPLAY_NAMES.clear();
        TEAM_REVEALED.clear();
    }
}
