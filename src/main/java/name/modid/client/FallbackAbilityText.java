package name.modid.client;

import java.util.Map;

/**
 * Slim client-side fallback (name + description) for abilities that may be missing from
 * other ability data. Keys are normalized ability ids.
 */
public final class FallbackAbilityText {

    /**
     * Each value is {name, description}. Map.ofEntries gives an immutable map and rejects
     * duplicate keys when the class initializes.
     */
    private static final Map<String, String[]> ABILITIES = Map.ofEntries(
            Map.entry("megasol", new String[]{"Mega Sol",
                    "Even when the sunlight has not turned harsh, the Pok\u00e9mon can use its moves as if the weather were harsh sunlight."}),
            Map.entry("dragonize", new String[]{"Dragonize",
                    "The Pok\u00e9mon's Normal-type moves become Dragon-type moves and their power is boosted by 20%."}),
            Map.entry("piercingdrill", new String[]{"Piercing Drill",
                    "When the Pok\u00e9mon uses contact moves, it can hit even targets that are protecting themselves, dealing 1/4 of the damage that the move would otherwise deal."}),
            Map.entry("spicyspray", new String[]{"Spicy Spray",
                    "When the Pok\u00e9mon takes damage from a move, it burns the attacker."}),
            Map.entry("auraguard", new String[]{"Aura Guard",
                    "Halves the damage the Pok\u00e9mon takes from moves that make direct contact."}),
            Map.entry("waveshield", new String[]{"Wave Shield",
                    "Halves the damage the Pok\u00e9mon takes from moves that make direct contact."}));

    private FallbackAbilityText() {
    }

    /** Fallback ability name for the normalized id, or null if unknown. */
    public static String name(String normalizedId) {
        // Maps from Map.ofEntries throw on a null key lookup, so null is checked first and
        // reported as unknown.
        String[] entry = normalizedId == null ? null : ABILITIES.get(normalizedId);
        return entry != null ? entry[0] : null;
    }

    /** Fallback ability description for the normalized id, or null if unknown. */
    public static String description(String normalizedId) {
        String[] entry = normalizedId == null ? null : ABILITIES.get(normalizedId);
        return entry != null ? entry[1] : null;
    }
}
