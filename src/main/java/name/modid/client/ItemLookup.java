/*
 * Turns an item display name into a new class_1799 by matching it against a map that is built
 * lazily on the first non-blank lookup and only read afterwards. Null or blank input, no match, or
 * any thrown error all give null.
 */
package name.modid.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_7923;

public final class ItemLookup {
    private static final Map<String, class_1792> BY_NAME = new HashMap<>();
    private static boolean built = false;

    private ItemLookup() {
    }

    /**
     * Lowercases with Locale.ROOT and drops every character outside a-z and 0-9, so "Fire Stone"
     * and "fire-stone" both give "firestone"; null gives an empty string.
     */
    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    public static class_1799 byDisplayName(String displayName) {
        try {
            if (displayName == null || displayName.isBlank()) {
                return null;
            }
            if (!built) {
                built = true;
                for (class_1792 item : class_7923.field_41178) {
                    try {
                        String key = norm(item.method_7848().getString());
                        if (key.isEmpty()) continue;
                        // Cobblemon items win over other items with the same display name
                        boolean cobblemon = "cobblemon".equals(class_7923.field_41178.method_10221(item).method_12836());
                        // A non-cobblemon item only fills an empty key, so the first one seen is
                        // kept. A cobblemon-namespace item always overwrites, so among several the
                        // last one wins.
                        if (cobblemon) {
                            BY_NAME.put(key, item);
                        } else if (!BY_NAME.containsKey(key)) {
                            BY_NAME.put(key, item);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            class_1792 item = BY_NAME.get(norm(displayName));
            return item != null ? new class_1799(item) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
