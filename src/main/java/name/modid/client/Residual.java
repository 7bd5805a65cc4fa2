package name.modid.client;

import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Residual {
    private Residual() {
    }

    public record Res(double perTurn, String label) {
        public static final Res NONE = new Res(0.0, "");

        /**
         * Treats any magnitude below 1e-6 as zero, the same threshold perTurn uses to return NONE.
         */
        public boolean none() {
            return Math.abs(perTurn) < 1.0 / 1_000_000;
        }

        /** Signed residual as a percent-of-max string, e.g. "-12%/turn". */
        public String pctText() {
            // -0.125 rounds to -12 and gives "-12%/turn". 0.0625 gives "+6%/turn". Zero gives
            // "0%/turn".
            long pct = Math.round(perTurn * 100);
            return (pct > 0 ? "+" : "") + pct + "%/turn";
        }
    }

    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * End-of-turn HP change as a fraction of max HP: positive = regen, negative = damage.
     * @param side battle side key used for volatile lookups (null when unknown)
     * @param species species key used for volatile lookups (null when unknown)
     * @param toxicTurns turns the current mon has been badly poisoned
     * @param grounded whether the mon is treated as grounded
     */
    public static Res perTurn(String side, String species, List<String> types, String item, String ability,
                              String status, int toxicTurns, boolean grounded) {
        String it = norm(item);
        String ab = norm(ability);
        String st = norm(status);
        boolean magicGuard = ab.equals("magicguard");
        String w = norm(BattleMessageSubscriber.getCurrentWeather());
        String terrain = norm(BattleMessageSubscriber.getCurrentTerrain());
        double total = 0;
        List<String> labels = new ArrayList<>();
        // Heal Block blocks every healing effect below (never damage).
        boolean healBlocked = side != null && species != null && VolatileTracker.has(side, species, "healblock");
        // Healing is summed separately so that Heal Block can drop all of it at once, while damage
        // still applies.
        double heal = 0;

        // ---- healing (blocked by Heal Block)
        if (it.equals("leftovers")) {
            heal += 1.0 / 16;
            labels.add("Leftovers");
        } else if (it.equals("blacksludge")) {
            // Black Sludge heals Poison types. For others it adds 1/8 damage directly to total, so
            // Heal Block does not stop it, but Magic Guard does.
            if (types.contains("poison")) {
                heal += 1.0 / 16;
                labels.add("Black Sludge");
            } else if (!magicGuard) {
                total -= 1.0 / 8;
                labels.add("Black Sludge");
            }
        }
        if (grounded && terrain.contains("grassy")) {
            heal += 1.0 / 16;
            labels.add("Grassy Terrain");
        }
        if (w.contains("rain") && (ab.equals("raindish") || ab.equals("dryskin"))) {
            // Dry Skin heals 1/8 in rain and Rain Dish heals 1/16.
            heal += ab.equals("dryskin") ? 1.0 / 8 : 1.0 / 16;
            labels.add(FormAbilityHelper.abilityDisplayNameFromId(ab));
        }
        if ((w.contains("snow") || w.contains("hail")) && ab.equals("icebody")) {
            heal += 1.0 / 16;
            labels.add("Ice Body");
        }
        if (side != null && species != null) {
            if (VolatileTracker.has(side, species, "aquaring")) {
                heal += 1.0 / 16;
                labels.add("Aqua Ring");
            }
            if (VolatileTracker.has(side, species, "ingrain")) {
                heal += 1.0 / 16;
                labels.add("Ingrain");
            }
        }
        // Poison Heal turns poison into 1/8 healing. The poison damage branches below skip this
        // ability.
        if ((st.equals("psn") || st.equals("tox")) && ab.equals("poisonheal")) {
            heal += 1.0 / 8;
            labels.add("Poison Heal");
        }
        if (!healBlocked) total += heal;

        // ---- damage (blocked by Magic Guard)
        if (!magicGuard) {
            // Sandstorm and hail damage are exclusive. Weather is matched by substring on the
            // normalised name.
            if (w.contains("sand") && !types.contains("rock") && !types.contains("ground") && !types.contains("steel")
                    && !ab.equals("sandveil") && !ab.equals("sandrush") && !ab.equals("sandforce")
                    && !ab.equals("overcoat") && !it.equals("safetygoggles")) {
                total -= 1.0 / 16;
                labels.add("sandstorm");
            } else if (w.contains("hail") && !types.contains("ice") && !ab.equals("icebody")
                    && !ab.equals("snowcloak") && !ab.equals("overcoat") && !it.equals("safetygoggles")) {
                total -= 1.0 / 16;
                labels.add("hail");
            }
            if ((w.contains("sun") || w.contains("harsh")) && (ab.equals("dryskin") || ab.equals("solarpower"))) {
                total -= 1.0 / 8;
                labels.add(FormAbilityHelper.abilityDisplayNameFromId(ab));
            }
            if (st.equals("brn")) {
                total -= ab.equals("heatproof") ? 1.0 / 32 : 1.0 / 16;
                labels.add("burn");
            } else if (st.equals("psn") && !ab.equals("poisonheal")) {
                total -= 1.0 / 8;
                labels.add("poison");
            } else if (st.equals("tox") && !ab.equals("poisonheal")) {
                // n is toxicTurns+1 clamped to 1..15. toxicTurns 0 gives 1/16, 2 gives 3/16 and 20
                // gives 15/16.
                int n = Math.min(15, Math.max(1, toxicTurns + 1));
                total -= n / 16.0;
                labels.add("toxic");
            }
            // Volatile damage ticks.
            if (side != null && species != null) {
                if (VolatileTracker.has(side, species, "leechseed")) { total -= 1.0 / 8; labels.add("Leech Seed"); }
                if (VolatileTracker.has(side, species, "saltcure")) {
                    total -= (types.contains("water") || types.contains("steel")) ? 1.0 / 4 : 1.0 / 8;
                    labels.add("Salt Cure");
                }
                if (VolatileTracker.has(side, species, "curse")) { total -= 1.0 / 4; labels.add("Curse"); }
                // Only one trapping move is counted, at 1/8, even if several are active.
                for (String trap : new String[]{"magmastorm", "firespin", "whirlpool", "sandtomb",
                    "bind", "wrap", "clamp", "infestation", "snaptrap", "thundercage"}) {
                    if (VolatileTracker.has(side, species, trap)) { total -= 1.0 / 8; labels.add("trapped"); break; }
                }
            }
        }
        // Returns NONE whenever the net change is near zero and drops the labels. For example,
        // Leftovers +1/16 with sandstorm -1/16 gives NONE.
        return Math.abs(total) < 1.0 / 1_000_000 ? Res.NONE : new Res(total, String.join(", ", labels));
    }

    /**
     * Turns to KO, simulated for up to 12 turns.
     * @param hp current HP fraction
     * @param dmg per-hit damage as a fraction of max HP
     * @param perTurn residual as a signed HP fraction per turn
     * @param survivesFirst true when a full-HP mon survives the first hit
     * @param oneHp hp value a survivesFirst mon lands on after the first hit
     * @return turns to KO, or 99 if it isn't KO'd within the simulated turns
     */
    public static int hitsToKo(double hp, double dmg, double perTurn, boolean survivesFirst, double oneHp) {
        // No damage means no KO, reported as 99.
        if (dmg <= 0) return 99;
        double h = hp;
        for (int n = 1; n <= 12; n++) {
            h -= dmg;
            // A mon at full HP (>= 0.999) that survives the first hit is left at oneHp, floored at
            // 0.0001, instead of being KO'd.
            if (n == 1 && survivesFirst && hp >= 0.999 && h <= 0) h = Math.max(0.0001, oneHp);
            // The 1e-9 tolerance absorbs floating-point error.
            if (h <= 1e-9) return n;
            // Residual is applied after each hit and HP is capped at 1.0. A KO from residual
            // counts in the same turn n.
            h = Math.min(1.0, h + perTurn);
            if (h <= 1e-9) return n;
        }
        return 99;
    }

    /** Display text for a hits-to-KO range. */
    public static String koText(int best, int worst) {
        if (best >= 99) return "no KO";
        if (best == 1 && worst == 1) return "OHKO";
        if (best == 1) return "OHKO roll";
        // (2,3) gives "2–3HKO", (2,2) gives "2HKO", (2,99) gives "2+HKO" and (1,3) gives "OHKO
        // roll".
        String w = worst >= 99 ? "+" : worst == best ? "" : "–" + worst;
        return best + w + "HKO";
    }

    /** Turns the current mon has been badly poisoned, from BattleCounters when available. */
    public static int toxicTurns(String side, ClientBattlePokemon bp) {
        BattleCounters.State st = BattleCounters.get(side, bp);
        // A missing state gives 0, and negative counts are clamped to 0.
        return st != null ? Math.max(0, st.toxicTurns) : 0;
    }
}
