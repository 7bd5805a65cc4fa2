/*
 * Turns a battle-log ability mention into a styled, recognisable reference and builds the hover
 * tooltip for it. tryCreateStyledAbilityReference or createAbilityReferenceComponent puts a
 * prefixed ability id into a component's style, and both parseAbilityId overloads read that id
 * back. getTooltipData takes the id and returns a header line plus a wrapped description. Tooltip
 * results are cached per normalized id, and the whole cache is dropped whenever the game's
 * language code changes.
 */
package name.modid.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2588;
import net.minecraft.class_310;

public final class BattleLogAbilityTooltipHelper {
    /**
     * This prefix plus a normalized id is written into both the insertion and the hover text of
     * the style, and the parsers recognise only strings that start with it.
     */
    private static final String ABILITY_INSERTION_PREFIX = "cobblemon-battle-extras:ability:";
    private static final int ABILITY_COLOR = 0xFFD700;
    /**
     * Lines are wrapped near this many characters and capped at DESCRIPTION_MAX_LINES; any further
     * words are dropped.
     */
    private static final int DESCRIPTION_WRAP_CHARS = 34;
    private static final int DESCRIPTION_MAX_LINES = 6;

    /**
     * Keyed by normalized id and holding only non-null results, so a missing ability is looked up
     * again on every call.
     */
    private static final Map<String, AbilityTooltipData> TOOLTIP_CACHE = new ConcurrentHashMap<>();
    /**
     * Language code the cached entries were built under; null until a code has first been read.
     */
    private static String cachedLanguageCode = null;

    private BattleLogAbilityTooltipHelper() {
    }

    public static class_2561 tryCreateStyledAbilityReference(class_2561 abilityComponent) {
        if (abilityComponent == null) {
            return null;
        }

        String abilityId = resolveAbilityId(abilityComponent);
        // An id that normalizes to empty counts as unresolved, and the caller gets null rather
        // than an unstyled copy.
        return abilityId == null || abilityId.isBlank() ? null : createAbilityReferenceComponent(abilityComponent, abilityId);
    }

    public static class_2561 createAbilityReferenceComponent(class_2561 displayComponent, String abilityId) {
        // A null display falls back to class_2561.method_43473(), and a null or blank id returns
        // the copy with no styling.
        class_2561 resolvedDisplay = displayComponent == null ? class_2561.method_43473() : displayComponent.method_27661();
        String resolvedAbilityId = normalizeAbilityId(abilityId);
        if (resolvedAbilityId == null) {
            return resolvedDisplay;
        }

        // The same prefixed id goes into the insertion and into the hover event, so
        // parseAbilityId(class_2583) can recover it from either place.
        class_2583 abilityStyle = class_2583.field_24360.method_36139(ABILITY_COLOR)
                .method_30938(true)
                .method_10975(ABILITY_INSERTION_PREFIX + resolvedAbilityId)
                .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(ABILITY_INSERTION_PREFIX + resolvedAbilityId)));

        return resolvedDisplay.method_27661().method_27696(abilityStyle);
    }

    /**
     * For example, "cobblemon-battle-extras:ability:Swift_Swim" yields "swiftswim", while any
     * string without the prefix yields null.
     */
    public static String parseAbilityId(String insertion) {
        if (insertion == null || insertion.isBlank() || !insertion.startsWith(ABILITY_INSERTION_PREFIX)) {
            return null;
        }

        return normalizeAbilityId(insertion.substring(ABILITY_INSERTION_PREFIX.length()));
    }

    public static String parseAbilityId(class_2583 style) {
        if (style == null) {
            return null;
        }

        // The insertion is checked first; the hover text is only a fallback when the insertion is
        // absent or does not parse.
        String abilityId = parseAbilityId(style.method_10955());
        if (abilityId != null) {
            return abilityId;
        }

        class_2568 hoverEvent = style.method_10969();
        if (hoverEvent == null) {
            return null;
        }

        class_2561 hoverText = hoverEvent.method_10891(class_2568.class_5247.field_24342);
        return hoverText == null ? null : parseAbilityId(hoverText.getString());
    }

    public static AbilityTooltipData getTooltipData(String abilityId) {
        // Runs before the cache lookup so that entries built under another language are cleared
        // before they can be returned.
        ensureTooltipLocale();

        String normalizedAbilityId = normalizeAbilityId(abilityId);
        if (normalizedAbilityId == null) {
            return null;
        }

        AbilityTooltipData cached = TOOLTIP_CACHE.get(normalizedAbilityId);
        if (cached != null) {
            return cached;
        }

        AbilityTooltipData resolved = buildTooltipData(normalizedAbilityId);
        if (resolved != null) {
            TOOLTIP_CACHE.put(normalizedAbilityId, resolved);
        }
        return resolved;
    }

    private static void ensureTooltipLocale() {
        String languageCode = getCurrentLanguageCode();
        // A null language code leaves the cache untouched rather than clearing it.
        if (languageCode != null && !languageCode.equals(cachedLanguageCode)) {
            TOOLTIP_CACHE.clear();
            cachedLanguageCode = languageCode;
        }
    }

    static String getCurrentLanguageCode() {
        class_310 minecraft = class_310.method_1551();
        return minecraft != null && minecraft.field_1690 != null ? minecraft.field_1690.field_1883 : null;
    }

    private static AbilityTooltipData buildTooltipData(String abilityId) {
        String translationKey = "cobblemon.ability." + abilityId;
        class_2561 displayComponent = class_2561.method_43471(translationKey);
        // When the resolved text equals the key itself, the key counts as untranslated and
        // FallbackAbilityText supplies the name; with no fallback either, no tooltip is built.
        if (translationKey.equals(displayComponent.getString())) {
            String fallbackName = FallbackAbilityText.name(abilityId);
            if (fallbackName == null) {
                return null;
            }
            displayComponent = class_2561.method_43470(fallbackName);
        }

        List<class_2561> lines = new ArrayList<>();
        lines.add(displayComponent.method_27661().method_27694(style -> style.method_36139(ABILITY_COLOR).method_10982(true)));

        String descriptionKey = translationKey + ".desc";
        class_2561 descriptionComponent = class_2561.method_43471(descriptionKey);
        String description = descriptionComponent.getString();
        // The description uses the same key-equals-text test, switching to the fallback only when
        // one exists.
        if ((description == null || description.isBlank() || descriptionKey.equals(description))
                && FallbackAbilityText.description(abilityId) != null) {
            description = FallbackAbilityText.description(abilityId);
        }
        // An empty component separates the header from the description lines; with no usable
        // description the tooltip is just the header.
        if (description != null && !description.isBlank() && !descriptionKey.equals(description)) {
            lines.add(class_2561.method_43473());
            for (String line : wrapDescription(description)) {
                lines.add(class_2561.method_43470(line).method_27695(class_124.field_1068, class_124.field_1056));
            }
        }

        return new AbilityTooltipData(List.copyOf(lines), ABILITY_COLOR);
    }

    static List<String> wrapDescription(String text) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }

        String[] words = text.trim().split("\\s+");
        StringBuilder currentLine = new StringBuilder();
        for (String word : words) {
            // currentLine keeps a trailing space, so with a 30-character buffer a 4-letter word
            // gives 30+4+1=35 > 34 and starts a new line. A single word longer than the limit
            // still goes onto an empty line whole.
            if (currentLine.length() > 0 && currentLine.length() + word.length() + 1 > DESCRIPTION_WRAP_CHARS) {
                lines.add(currentLine.toString().trim());
                // Returning at the sixth line drops every remaining word.
                if (lines.size() >= DESCRIPTION_MAX_LINES) {
                    return lines;
                }
                currentLine = new StringBuilder();
            }
            currentLine.append(word).append(' ');
        }

        if (!currentLine.isEmpty() && lines.size() < DESCRIPTION_MAX_LINES) {
            lines.add(currentLine.toString().trim());
        }
        return lines;
    }

    private static String resolveAbilityId(class_2561 abilityComponent) {
        if (abilityComponent == null) {
            return null;
        }

        // A translatable content with key "cobblemon.ability.intimidate" gives "intimidate"; any
        // other component falls back to its displayed text, such as "Swift Swim" giving
        // "swiftswim".
        if (abilityComponent.method_10851() instanceof class_2588 translatable
                && translatable.method_11022() != null
                && translatable.method_11022().startsWith("cobblemon.ability.")) {
            return normalizeAbilityId(translatable.method_11022().substring("cobblemon.ability.".length()));
        }

        return normalizeAbilityId(abilityComponent.getString());
    }

    private static String normalizeAbilityId(String abilityId) {
        // Lowercases and strips every run of characters outside a-z and 0-9, so "Swift-Swim" and
        // "swift swim" map to the same cache key.
        return abilityId == null || abilityId.isBlank() ? null : abilityId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    public record AbilityTooltipData(List<class_2561> lines, int borderColor) {
    }
}
