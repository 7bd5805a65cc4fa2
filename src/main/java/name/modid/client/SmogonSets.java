package name.modid.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Smogon recommended sets, read from one bundled resource file of pipe-delimited lines:
 * <pre>key|label|nature|hp|atk|def|spa|spd|spe|speIv|item|ability|moveSlots</pre>
 * {@code key} is the normalized showdown id of a species or form; {@code label} starts with
 * the format tag. Many sets share a key. No runtime network access.
 */
public final class SmogonSets {
    private SmogonSets() {}

    private static final String RESOURCE = "/assets/cobblemon-battle-extras/data/smogon_sets.txt";
    private static Map<String, List<Set>> sets;

    /**
     * One recommended set. {@code nature} is the full English name (Hardy…Serious),
     * {@code evs} is the HP..Spe spread, {@code moves} lists the options for each slot.
     */
    public record Set(
        String label,
        String nature,
        int[] evs,
        int speIv,
        String item,
        String ability,
        List<List<String>> moves
    ) {
        public String id() {
            // Moves and speIv are not part of the id, so sets differing only in those share one.
            return label + "|" + nature + "|" + Arrays.toString(evs) + "|" + item + "|" + ability;
        }

        /** Does this set use the given move id (any slot, any listed option)? */
        public boolean hasMove(String moveId) {
            // Only the argument is normalized; stored options are compared as written.
            String n = SmogonSets.norm(moveId);
            for (List<String> slot : moves) {
                if (slot.contains(n)) return true;
            }
            return false;
        }

        /** Every move of this set, all options per slot. */
        public java.util.Set<String> allMoves() {
            // Insertion order keeps the slot order; a move listed in several slots appears once.
            java.util.Set<String> out = new java.util.LinkedHashSet<>();
            for (List<String> slot : moves) out.addAll(slot);
            return out;
        }

        /** Nature multiplier for a stat index 1..5 (Atk Def SpA SpD Spe). */
        public double natureMult(int statIndex) {
            // A null or unknown nature maps to {-1, -1}, so every multiplier is 1.0. Lookup
            // ignores case.
            int[] n = NATURES.getOrDefault(nature == null ? "" : nature.toLowerCase(java.util.Locale.ROOT),
                new int[]{-1, -1});
            if (n[0] == statIndex) return 1.1;
            if (n[1] == statIndex) return 0.9;
            return 1.0;
        }
    }

    // [plusStatIndex, minusStatIndex] for the 25 natures; -1 = neutral (index 5 = Spe).
    private static final Map<String, int[]> NATURES = new java.util.HashMap<>();
    static {
        String[] names = {"Hardy", "Lonely", "Adamant", "Naughty", "Brave",
            "Bold", "Docile", "Impish", "Lax", "Relaxed",
            "Modest", "Mild", "Bashful", "Rash", "Quiet",
            "Calm", "Gentle", "Careful", "Quirky", "Sassy",
            "Timid", "Hasty", "Jolly", "Naive", "Serious"};
        // plus[row] minus[col], stats Atk=1 Def=2 SpA=3 SpD=4 Spe=5
        int[] s = {1, 2, 3, 4, 5};
        // Row-major 5x5 grid: row is the raised stat, column the lowered one, and the diagonal is
        // neutral. Example: p=0, m=2 gives names[2] "Adamant" as {1, 3}, +Atk -SpA.
        for (int p = 0; p < 5; p++) {
            for (int m = 0; m < 5; m++) {
                String name = names[p * 5 + m];
                NATURES.put(name.toLowerCase(java.util.Locale.ROOT),
                    p == m ? new int[]{-1, -1} : new int[]{s[p], s[m]});
            }
        }
    }

    /** {tag, display} in preferred order. */
    public static final String[][] FORMATS = {
        {"OU", "OU"}, {"NatDex", "National Dex OU"}, {"Ubers", "Ubers"}, {"UU", "UU"}, {"RU", "RU"},
        {"NU", "NU"}, {"PU", "PU"}, {"ZU", "ZU"}, {"LC", "Little Cup"}, {"NFE", "NFE"},
        {"Mono", "Monotype"}, {"BSS", "Battle Stadium Singles"}, {"1v1", "1v1"}, {"AG", "Anything Goes"},
        {"VGC25", "VGC 2025"}, {"VGC24", "VGC 2024"}, {"VGC23", "VGC 2023"}, {"DOU", "Doubles OU"}
    };

    /** Format tag: first token of the set's label. */
    public static String format(Set s) {
        // A label with no space, or one starting with a space, is returned whole.
        String l = s.label() == null ? "" : s.label();
        int sp = l.indexOf(' ');
        return sp > 0 ? l.substring(0, sp) : l;
    }

    /** Whether the user has this format enabled in the config. */
    public static boolean formatEnabled(String tag) {
        // Any failure reading the config treats the format as enabled.
        try { return !ExtrasPlusConfig.get().disabledFormats.contains(tag); }
        catch (Throwable t) { return true; }
    }

    static String norm(String s) {
        // Example: "Mr. Mime" becomes "mrmime"; null becomes "".
        return s == null ? "" : s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Sets for a form (exact showdownid keys, then species). Empty if none.
     *
     * @param fromBaseForm optional out param: [0] is set TRUE when the returned sets
     *        came from a base species key (index 2 on) for a battle-only form; [1] is set
     *        TRUE when the format filter removed every set and all were returned instead.
     */
    public static List<Set> forForm(com.cobblemon.mod.common.pokemon.Species species,
            com.cobblemon.mod.common.pokemon.FormData form, boolean[] fromBaseForm) {
        Map<String, List<Set>> all = all();
        List<String> keys = new ArrayList<>();
        // Exact form showdownIds first, then the species.
        try { if (form != null) { keys.add(norm(form.showdownId())); keys.add(norm(species.showdownId() + form.formOnlyShowdownId())); } } catch (Throwable ignored) {}
        try { keys.add(norm(species.showdownId())); } catch (Throwable ignored) {}
        if (species != null) keys.add(norm(species.getName()));
        // The first key with any sets wins; later keys are never merged in.
        for (int ki = 0; ki < keys.size(); ki++) {
            List<Set> s = all.get(keys.get(ki));
            if (s != null && !s.isEmpty()) {
                // Keys from index 2 on are the base-species data.
                if (fromBaseForm != null && fromBaseForm.length > 0)
                    fromBaseForm[0] = ki >= 2 && form != null && FormAbilityHelper.isBattleOnlyForm(form);
                // Apply the format filter at consumption time so disabling a format takes
                // effect without rebuilding the cached data (fall back to all if emptied out).
                List<Set> filtered = new ArrayList<>();
                for (Set set : s) if (formatEnabled(format(set))) filtered.add(set);
                boolean fellBack = filtered.isEmpty();
                if (fromBaseForm != null && fromBaseForm.length > 1) fromBaseForm[1] = fellBack;
                // The fallback returns the cached list itself, so callers must not modify it.
                return fellBack ? s : filtered;
            }
        }
        return List.of();
    }

    /**
     * Loads once per run; a missing resource or read error caches an empty map that is never
     * retried. Synchronized so concurrent first callers cannot both parse the file.
     */
    private static synchronized Map<String, List<Set>> all() {
        if (sets != null) return sets;
        Map<String, List<Set>> m = new java.util.HashMap<>();
        try (InputStream in = SmogonSets.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = r.readLine()) != null) {
                    // The -1 limit keeps trailing empty fields, so a line with an empty moveSlots
                    // column still counts. Lines with fewer than 12 fields have no ability column
                    // and are skipped.
                    String[] p = line.split("\\|", -1);
                    if (p.length < 12) continue;
                    try {
                        int[] evs = new int[6];
                        // One non-numeric EV or speIv field drops the whole line.
                        for (int i = 0; i < 6; i++) evs[i] = Integer.parseInt(p[3 + i]);
                        List<List<String>> mv = new ArrayList<>();
                        if (p.length >= 13 && !p[12].isEmpty()) {
                            // Commas separate slots and slashes separate options: "a/b,c" gives
                            // [[a, b], [c]]. Empty slots are dropped, so later slots move up.
                            for (String slot : p[12].split(",")) {
                                List<String> opts = new ArrayList<>();
                                for (String o : slot.split("/")) if (!o.isEmpty()) opts.add(o);
                                if (!opts.isEmpty()) mv.add(List.copyOf(opts));
                            }
                        }
                        // Keys are stored exactly as written in the file, while lookups use norm()
                        // keys, so file keys must already be lowercase alphanumeric.
                        m.computeIfAbsent(p[0], k -> new ArrayList<>())
                            .add(new Set(p[1], p[2], evs, Integer.parseInt(p[9]), p[10], p[11], List.copyOf(mv)));
                    } catch (NumberFormatException ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        sets = m;
        return m;
    }

    public static String shortNature(String n) {
        // Example: "Adamant" gives "Ada"; anything under 3 characters gives "".
        return n == null || n.length() < 3 ? "" : n.substring(0, 3);
    }

    /**
     * Estimated set for a mega: 252 EVs in the two highest non-HP base stats, the species'
     * stone, and the non-mega sets' movepools — one entry per distinct moveset.
     *
     * @param megaLetter "X"/"Y" or null/empty for single-mega species.
     */
    public static List<Set> estimatedForForm(com.cobblemon.mod.common.pokemon.Species species,
            com.cobblemon.mod.common.pokemon.FormData form, List<Set> baseSets, String megaLetter) {
        return estimatedForForm(species, form, baseSets, megaLetter, null);
    }

    /** Same, but with explicit base stats, stone and ability from a mega dex entry. */
    public static List<Set> estimatedForForm(com.cobblemon.mod.common.pokemon.Species species,
            com.cobblemon.mod.common.pokemon.FormData form, List<Set> baseSets, String megaLetter,
            MegaDex.Entry mega) {
        int[] bs = new int[6];
        com.cobblemon.mod.common.api.pokemon.stats.Stat[] st = {
            com.cobblemon.mod.common.api.pokemon.stats.Stats.HP,
            com.cobblemon.mod.common.api.pokemon.stats.Stats.ATTACK,
            com.cobblemon.mod.common.api.pokemon.stats.Stats.DEFENCE,
            com.cobblemon.mod.common.api.pokemon.stats.Stats.SPECIAL_ATTACK,
            com.cobblemon.mod.common.api.pokemon.stats.Stats.SPECIAL_DEFENCE,
            com.cobblemon.mod.common.api.pokemon.stats.Stats.SPEED};
        for (int i = 0; i < 6; i++) bs[i] = mega != null ? mega.stats()[i] : SpeedTiers.baseStat(form, st[i]);
        // HP is never picked. Ties keep the lower index. Example: Atk 130, Spe 100, SpA 60 gives
        // best=1 and second=5, for 252/252 plus 4 HP, 508 EVs in total.
        int best = 1;
        for (int i = 2; i <= 5; i++) if (bs[i] > bs[best]) best = i;
        int second = -1;
        for (int i = 1; i <= 5; i++) if (i != best && (second < 0 || bs[i] > bs[second])) second = i;
        int[] evs = new int[6];
        evs[best] = 252;
        evs[second] = 252;
        evs[0] = 4;
        // Nature boosts the best stat; Speed among the top two takes a speed nature instead.
        String nature;
        switch (best) {
            case 1 -> nature = second == 5 ? "Adamant" : "Adamant";
            case 2 -> nature = "Impish";
            case 3 -> nature = "Modest";
            case 4 -> nature = "Calm";
            default -> nature = bs[1] >= bs[3] ? "Jolly" : "Timid";
        }
        // Speed in the top two overrides the choice above; Atk equal to SpA goes Jolly.
        if (best == 5 || second == 5) nature = bs[1] >= bs[3] ? "Jolly" : "Timid";
        String s = species != null ? species.getName() : "";
        // Fallback name: "Charizard" with letter "x" gives "Charizardite X".
        String stone = mega != null && !mega.stone().isEmpty() ? mega.stone()
            : s + "ite" + (megaLetter != null && !megaLetter.isEmpty() ? " " + megaLetter.toUpperCase(java.util.Locale.ROOT) : "");
        // Example tag: "≈ Atk/Spe 252".
        String tag = "≈ " + shortStat(best) + "/" + shortStat(second) + " 252";
        List<Set> out = new ArrayList<>();
        if (baseSets == null || baseSets.isEmpty()) {
            out.add(new Set("Mega estimate " + tag, nature, evs, 31, stone, mega != null ? mega.ability() : "", List.of()));
            return out;
        }
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (Set b : baseSets) {
            // Sets with identical movepools collapse into the first one. Each kept set gets its
            // own copy of the EV array.
            String mk = String.valueOf(b.moves());
            if (!seen.add(mk)) continue;
            out.add(new Set(b.label() + " · Mega estimate " + tag, nature, evs.clone(),
                31, stone, mega != null ? mega.ability() : "", b.moves()));
        }
        return out;
    }

    private static String shortStat(int idx) {
        return switch (idx) {
            case 1 -> "Atk";
            case 2 -> "Def";
            case 3 -> "SpA";
            case 4 -> "SpD";
            case 5 -> "Spe";
            default -> "HP";
        };
    }
}
