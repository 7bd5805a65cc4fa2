/*
 * Records which battlers mega evolved in the current client battle, using battle message keys and
 * their arguments. onMessage filters for mega messages, finds an x/y letter, resolves the side and
 * species through BattleMessageSubscriber, and stores the letter under "side|name"; megaLetter
 * reads it back. Both call checkBattle first, which clears every record once CobblemonClient
 * reports a different battle object.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;

public final class MegaTracker {

    /**
     * Compared by reference, so any change of battle object, including a change to null, resets
     * MEGA.
     */
    private static Object trackedBattle = null;

    private static final Map<String, String> MEGA = new ConcurrentHashMap<>();

    private MegaTracker() {
    }

    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static void checkBattle() {
        Object battle = CobblemonClient.INSTANCE.getBattle();
        if (battle != trackedBattle) {
            trackedBattle = battle;
            MEGA.clear();
        }
    }

    private static String text(Object arg) {
        return arg instanceof class_2561 t ? t.getString() : (arg == null ? "" : String.valueOf(arg));
    }

    public static void onMessage(String key, Object[] args) {
        try {
            if (key == null || args == null || args.length == 0) return;
            checkBattle();

            String k = key.toLowerCase(Locale.ROOT);

            // A forme-change key counts only if its second argument names a mega form. Any other
            // key must contain "mega" but none of the four move names that also contain it.
            boolean formeChange = k.contains("formechange") && args.length > 1;
            if (formeChange) {
                String f = text(args[1]).toLowerCase(Locale.ROOT).trim();
                if (!(f.contains("mega") || f.equals("x") || f.equals("y") || f.equals("mega-x") || f.equals("mega-y"))) {
                    return;
                }
            } else if (!(k.contains("mega") && !k.contains("megadrain") && !k.contains("megahorn")
                    && !k.contains("megapunch") && !k.contains("megakick"))) {
                return;
            }

            String letter = "";
            for (Object a : args) {
                String t = text(a).toLowerCase(Locale.ROOT).trim();
                // Every argument is scanned and the last match wins; with no match the letter
                // stays "", meaning a single mega.
                if (t.equals("x") || t.endsWith(" x") || t.contains("-x") || t.contains("x form")) letter = "x";
                else if (t.equals("y") || t.endsWith(" y") || t.contains("-y") || t.contains("y form")) letter = "y";
            }

            // Only the first two arguments are tried, and the method returns after the first one
            // that resolves, so each message records one battler.
            for (int idx = 0; idx < Math.min(2, args.length); idx++) {
                String[] w = BattleMessageSubscriber.resolvePokemonSideAndSpecies(args, idx);
                if (w == null || w[0] == null || w[1] == null) continue;

                record(w[0], w[1], letter);

                // Also record the nickname part after "'s "
                String full = text(args[idx]);
                int cut = full.lastIndexOf("'s ");
                // For "Trainer's Sparky" this also stores "sparky", so megaLetter can match by
                // display name.
                record(w[0], cut >= 0 ? full.substring(cut + 3) : full, letter);
                return;
            }
        } catch (Throwable ignored) {
        }
    }

    private static void record(String side, String name, String letter) {
        String key = side + "|" + norm(name);
        String old = MEGA.get(key);

        // A stored non-empty letter is never replaced, but an empty one can be upgraded when a
        // later message carries x or y.
        if (old == null || old.isEmpty()) MEGA.put(key, letter == null ? "" : letter);
    }

    public static String megaLetter(String side, ClientBattlePokemon bp) {
        if (bp == null || side == null) return null;
        checkBattle();
        try {
            String v = MEGA.get(side + "|" + norm(bp.getSpecies().getName()));
            // Falls back to the display name so that records stored under a nickname are found.
            if (v == null) v = MEGA.get(side + "|" + norm(bp.getDisplayName().getString()));
            return v;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
