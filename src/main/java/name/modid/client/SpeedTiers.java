package name.modid.client;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Theoretical speed tiers for an opponent: the stat formula at min / neutral /
 * max spread, the known builds, the modifiers seen in battle (stat stages,
 * Tailwind, paralysis, Choice Scarf, Iron Ball, speed abilities), and the
 * verdict against YOUR Pokémon's current effective speed. Builds come from the
 * {@link SmogonSets} table.
 */
public final class SpeedTiers {

    /**
     * Static helpers only; the class holds no instance state apart from the last captured report.
     */
    private SpeedTiers() {}

    /** Last report computed with player data present. */
    public static volatile Report lastReport;
    /** When {@link #lastReport} was captured. */
    public static volatile long lastReportTime;

    /**
     * Every row built in forOpponent sets smogon to true.
     */
    public record Tier(String label, String detail, int speed, int color, boolean smogon, String chip) {}

    public static final class Report {
        public String subject = "";
        public int baseSpeed, level;
        public int theoMin, theoNeutral, theoMax, theoMaxScarf;
        public final List<Tier> builds = new ArrayList<>();
        public Integer mySpeed;
        public String myName = "";
        public boolean trickRoom;
        public final List<String> modifiers = new ArrayList<>();
        /** Modifiers on YOUR pokémon (stage/tailwind/scarf/iron ball/ability) for the callout. */
        public final List<String> myModifiers = new ArrayList<>();
        public boolean fromBaseForm;
        /** How many sets the battle evidence has ruled out (0 = no inference yet). */
        public int ruledOut;
        /** Total sets for this species before elimination. */
        public int totalBuilds;
        /** Remembered battles behind this inference (0 = none). */
        public int memoryBattles;
        /** Why sets were eliminated. */
        public final List<String> reasons = new ArrayList<>();
    }

    /**
     * Strips everything but lowercase letters and digits, so "Choice Scarf" and "choice_scarf"
     * both compare as "choicescarf". Null becomes "".
     */
    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** Stat formula: floor(((2 × base + IV + EV / 4) × level / 100 + 5) × nature). */
    public static int statFormula(int base, int iv, int ev, int level, double natureMult) {
        // The integer divisions truncate before the nature is applied. For base 100, IV 31, EV 252
        // at level 100 this gives (200 + 31 + 63) × 100 / 100 + 5 = 299, and the 1.1 nature then
        // gives floor(328.9) = 328.
        int raw = (((2 * base + iv + ev / 4) * level) / 100 + 5);
        return (int) Math.floor(raw * natureMult);
    }

    public static int applyStage(int value, int stage) {
        // Stages are clamped to the −6..+6 range.
        stage = Math.max(-6, Math.min(6, stage));
        // A positive stage multiplies by (2 + s) / 2 and a negative one by 2 / (2 − s), both with
        // integer truncation. So 300 becomes 600 at +2 and 150 at −2.
        return stage >= 0 ? value * (2 + stage) / 2 : value * 2 / (2 - stage);
    }

    public static int baseStat(FormData form, Stat stat) {
        if (form == null) {
            return 0;
        }
        // Mega Dex base stats take precedence over the form's own.
        try {
            MegaDex.Entry mega = MegaDex.forForm(form);
            // An index of −1 means either no mega entry or a stat the mega table does not map;
            // both fall back to the form's own base stats.
            int idx = mega != null ? MegaDex.statIndex(stat) : -1;
            if (idx >= 0) {
                return mega.stats()[idx];
            }
            Integer base = form.getBaseStats().get(stat);
            return base != null ? base : 0;
        } catch (Throwable t) {
            // Any failure reads as base 0, which callers treat as "unknown".
            return 0;
        }
    }

    /** OWN stat from base (Mega-Dex-corrected), IVs, EVs, level and nature.
     *  Item/ability multipliers are NOT applied here. */
    public static int computeOwnStat(Pokemon pokemon, FormData form, Stat stat) {
        if (pokemon == null || form == null) {
            return 0;
        }
        int base = baseStat(form, stat);
        if (base <= 0) {
            return 0;
        }
        int iv = pokemon.getIvs().getOrDefault(stat);
        int ev = pokemon.getEvs().getOrDefault(stat);
        double nature = 1.0;
        try {
            Nature nat = pokemon.getEffectiveNature();
            if (nat != null) {
                // A nature that raises and lowers the same stat is neutral, so the multiplier
                // stays 1.0.
                if (stat.equals(nat.getIncreasedStat()) && !stat.equals(nat.getDecreasedStat())) nature = 1.1;
                else if (stat.equals(nat.getDecreasedStat()) && !stat.equals(nat.getIncreasedStat())) nature = 0.9;
            }
        } catch (Throwable ignored) {
        }
        return statFormula(base, iv, ev, pokemon.getLevel(), nature);
    }

    /** Stat stage of {@code side}'s {@code battlePokemon}; matched by display
     *  name, then by species name. */
    public static int stageFor(String side, ClientBattlePokemon battlePokemon, String statKey) {
        if (battlePokemon == null) {
            return 0;
        }
        try {
            String displayName = battlePokemon.getDisplayName().getString();
            // The display-name lookup is used only when it has stages recorded; otherwise the
            // species name is tried, and with neither the result is 0.
            if (!BattleMessageSubscriber.getStatStagesForPokemon(side, displayName).isEmpty()) {
                return BattleMessageSubscriber.getStatStage(side, displayName, statKey);
            }
            String speciesName = battlePokemon.getSpecies().getName();
            if (!BattleMessageSubscriber.getStatStagesForPokemon(side, speciesName).isEmpty()) {
                return BattleMessageSubscriber.getStatStage(side, speciesName, statKey);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private static boolean isParalyzed(ClientBattlePokemon battlePokemon) {
        try {
            return battlePokemon != null && battlePokemon.getStatus() != null
                    && "par".equals(battlePokemon.getStatus().getShowdownName());
        } catch (Throwable t) {
            return false;
        }
    }

    /** Any status condition (Quick Feet boosts speed while statused). */
    private static boolean hasStatus(ClientBattlePokemon battlePokemon) {
        try {
            return battlePokemon != null && battlePokemon.getStatus() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Weather/terrain speed abilities: Swift Swim (rain), Chlorophyll (sun),
     *  Sand Rush (sand), Slush Rush (snow/hail), Surge Surfer (Electric
     *  Terrain) -- x2 when active. */
    private static double weatherAbilityMult(String ability) {
        String ab = norm(ability), wx = norm(BattleMessageSubscriber.getCurrentWeather()),
                tr = norm(BattleMessageSubscriber.getCurrentTerrain());
        // An empty ability returns 1.0 without checking the weather. Weather and terrain are
        // matched by substring of their normalized names.
        if (ab.isEmpty()) return 1.0;
        if (ab.equals("swiftswim") && wx.contains("rain")) return 2.0;
        if (ab.equals("chlorophyll") && (wx.contains("sun") || wx.contains("harsh"))) return 2.0;
        if (ab.equals("sandrush") && wx.contains("sand")) return 2.0;
        if (ab.equals("slushrush") && (wx.contains("snow") || wx.contains("hail"))) return 2.0;
        if (ab.equals("surgesurfer") && tr.contains("electric")) return 2.0;
        return 1.0;
    }

    /** Speed report for {@code opponent}: theoretical range, per-build speeds
     *  and modifiers. Pass {@code myData} (null out of battle) for the
     *  callout numbers. */
    public static Report forOpponent(ClientBattlePokemon opponent, PanelData myData) {
        Report report = new Report();
        if (opponent == null) {
            return report;
        }
        Species species = opponent.getSpecies();
        FormData form = FormAbilityHelper.effectiveBattleForm(opponent, "opponent");
        if (form == null && species != null) {
            form = species.getStandardForm();
        }
        report.subject = opponent.getDisplayName().getString();
        report.level = opponent.getLevel();
        report.baseSpeed = baseStat(form, Stats.SPEED);
        // A mega known to be active overrides the base speed with the mega's own.
        MegaDex.Entry megaForSpeed = MegaDex.forBattler(opponent, "opponent");
        if (megaForSpeed != null) {
            // Index 5 is read as the speed entry, matching evs()[5] and natureMult(5) below.
            report.baseSpeed = megaForSpeed.stats()[5];
        }
        report.trickRoom = BattleMessageSubscriber.getTrickRoomTurns() > 0;

        int stage = stageFor("opponent", opponent, "speed");
        boolean tailwind = BattleMessageSubscriber.getTailwindTurns("opponent") > 0;
        boolean paralyzed = isParalyzed(opponent);
        if (stage != 0) {
            report.modifiers.add((stage > 0 ? "+" : "") + stage + " Speed");
        }
        if (tailwind) {
            report.modifiers.add("Tailwind ×2");
        }
        if (paralyzed) {
            report.modifiers.add("Paralysis ×0.5");
        }

        // An observed item overrides each set's declared item.
        String observedItem = ItemAbilityTracker.knownItemName("opponent", opponent);

        // This is a substring match, so item names carrying extra text still count.
        boolean knownScarf = observedItem != null && norm(observedItem).contains("choicescarf");
        boolean knownIB = observedItem != null && norm(observedItem).contains("ironball");
        if (knownScarf) {
            report.modifiers.add("Choice Scarf ×1.5 (revealed)");
        }
        boolean scarfLikely = false;
        // The inferred item is consulted only when nothing has been revealed.
        if (observedItem == null) {
            // No revealed item: an inferred Choice Scarf is treated like a revealed one.
            String likelyItem = BuildInference.inferredItem(opponent);
            if (likelyItem != null && norm(likelyItem).equals("choicescarf")) {
                scarfLikely = true;
                // Setting knownScarf puts the scarf into the theoretical rows. scarfLikely also
                // makes every set below take this item instead of its own.
                knownScarf = true;
                report.modifiers.add("Choice Scarf ×1.5 (likely)");
            }
        }

        int L = report.level;
        int base = report.baseSpeed;
        // Min: 0 IV / 0 EV / hindering nature; neutral: 31 IV / 0 EV; max: 31 IV /
        // 252 EV / boosting nature. Max-with-scarf only differs when no item is known.
        report.theoMin = finish(statFormula(base, 0, 0, L, 0.9), stage, tailwind, paralyzed, false, knownScarf, knownIB, 1.0);
        report.theoNeutral = finish(statFormula(base, 31, 0, L, 1.0), stage, tailwind, paralyzed, false, knownScarf, knownIB, 1.0);
        report.theoMax = finish(statFormula(base, 31, 252, L, 1.1), stage, tailwind, paralyzed, false, knownScarf, knownIB, 1.0);
        // This equals theoMax once any item is revealed or a scarf is inferred. Otherwise it
        // forces the scarf and drops Iron Ball.
        report.theoMaxScarf = knownScarf || observedItem != null ? report.theoMax
                : finish(statFormula(base, 31, 252, L, 1.1), stage, tailwind, paralyzed, true, false, false, 1.0);

        if (myData != null) {
            // This also fills myModifiers with the labels for our own side.
            report.mySpeed = mySpeed(myData, report.myModifiers);
            try {
                report.myName = myData.battlePokemon != null
                        ? myData.battlePokemon.getDisplayName().getString() : "";
            } catch (Throwable ignored) {
            }
        }

        // Build rows: every set's speed is recorded, but only sets the inference
        // still considers possible are shown.
        if (species != null) {
            // A one-element array serves as an out-parameter for forForm; it is overwritten from
            // info when inference data exists.
            boolean[] fromBase = new boolean[1];
            BuildInference.Info info = BuildInference.info(opponent);
            List<SmogonSets.Set> sets = info != null ? info.all
                    : SmogonSets.forForm(species, form, fromBase);
            Set<String> alive = new HashSet<>();
            if (info != null) {
                fromBase[0] = info.fromBase;
                report.ruledOut = info.ruledOut();
                // Any remembered data counts as at least one battle.
                report.memoryBattles = info.hasMemory() ? Math.max(1, info.memoryBattles) : 0;
                report.reasons.addAll(info.reasons);
                for (SmogonSets.Set candidate : info.candidates) {
                    alive.add(candidate.id());
                }
            }
            Map<String, Integer> speedById = new HashMap<>();
            for (SmogonSets.Set set : sets) {
                boolean scarf = norm(set.item()).contains("choicescarf");
                boolean granite = norm(set.item()).contains("ironball");
                // A revealed item or an inferred scarf replaces each set's declared item.
                if (observedItem != null || scarfLikely) {
                    scarf = knownScarf;
                    granite = knownIB;
                }
                double afx = weatherAbilityMult(set.ability());
                // Quick Feet replaces the weather multiplier instead of stacking with it.
                if (norm(set.ability()).equals("quickfeet") && hasStatus(opponent)) {
                    afx = 1.5;
                }
                int spe = finish(statFormula(base, set.speIv(), set.evs()[5], L, set.natureMult(5)),
                        stage, tailwind, paralyzed && afx != 1.5, scarf, false, granite, afx);
                // Speeds are stored for every set, including ruled-out ones, so recordSpeeds sees
                // the full table.
                speedById.put(set.id(), spe);
                // Without inference info every set is shown.
                if (info != null && !alive.contains(set.id())) continue;
                StringBuilder detail = new StringBuilder()
                        .append(set.nature()).append(' ').append(set.evs()[5]).append(" EVs");
                if (set.speIv() != 31) {
                    detail.append(", ").append(set.speIv()).append(" IV");
                }
                if (scarf) {
                    detail.append(", Scarf");
                }
                if (granite) {
                    detail.append(", Iron Ball");
                }
                if (afx > 1.0) {
                    detail.append(", ").append(set.ability());
                }
                String chip = (scarf ? "Scarf " : "") + SmogonSets.shortNature(set.nature())
                        + " " + set.evs()[5];
                report.builds.add(new Tier(set.label(), detail.toString(), spe,
                        verdictColor(report, spe), true, chip));
            }
            report.fromBaseForm = fromBase[0];
            // This counts all sets before elimination, not just the shown rows.
            report.totalBuilds = sets.size();
            // Hand the computed speeds to the inference.
            BuildInference.recordSpeeds(opponent, speedById, report.mySpeed, report.trickRoom,
                    report.theoMax, report.theoMaxScarf);

            // Snapshot only when our own panel data was given.
            if (myData != null) {
                // lastReport is replaced only on calls that carried our own panel data.
                lastReport = report;
                lastReportTime = System.currentTimeMillis();
            }
        }
        return report;
    }

    /** Shared modifier chain: stage, Choice Scarf, Iron Ball, ability,
     *  Tailwind, paralysis. */
    private static int finish(int raw, int stage, boolean tailwind, boolean paralyzed,
                               boolean scarf, boolean scarfKnown, boolean ironBall, double abilityMult) {
        // The order matters because each step floors. For example, 201 at +1 becomes 301, the
        // scarf makes it floor(451.5) = 451, and Tailwind gives 902.
        double v = applyStage(raw, stage);
        if (scarf || scarfKnown) {
            v = Math.floor(v * 1.5); // Choice Scarf: ×1.5
        }
        if (ironBall) {
            v = Math.floor(v * 0.5); // Iron Ball: ×0.5
        }
        v = Math.floor(v * abilityMult); // Quick Feet ×1.5 / weather-terrain speed ×2
        if (tailwind) {
            // No floor is needed here, since v is already whole after the previous floor.
            v *= 2; // Tailwind
        }
        if (paralyzed) {
            v = Math.floor(v * 0.5); // paralysis ×0.5
        }
        return (int) v;
    }

    /** YOUR Pokémon's speed at this instant: its stat, stat stage, item
     *  (Choice Scarf / Iron Ball), speed ability, Tailwind and paralysis.
     *  Applied modifiers are added to {@code labels} when given. */
    public static Integer mySpeed(PanelData data, List<String> labels) {
        if (data == null || data.partyPokemon == null) {
            return null;
        }
        // The stat is the party pokémon's, the stage is the battle slot's.
        Pokemon pokemon = data.partyPokemon;
        // For a battle-only form the speed is recomputed from that form's base stat. Otherwise the
        // party Pokémon's own stat is used.
        int raw = (data.form != null && FormAbilityHelper.isBattleOnlyForm(data.form))
                ? computeOwnStat(pokemon, data.form, Stats.SPEED) // battle-only form: compute from its base
                : pokemon.getStat(Stats.SPEED);
        // A non-positive stat yields null, which leaves the verdicts grey or empty.
        if (raw <= 0) {
            return null;
        }
        int stage = stageFor("player", data.battlePokemon, "speed");
        boolean tailwind = BattleMessageSubscriber.getTailwindTurns("player") > 0;
        boolean paralyzed = isParalyzed(data.battlePokemon);
        boolean scarf = false, ironBall = false;
        try {
            // A lost item no longer counts.
            String item = norm(data.itemLost ? "" : data.itemText);
            scarf = item.contains("choicescarf");
            ironBall = item.contains("ironball");
        } catch (Throwable ignored) {
        }
        // Weather/terrain speed abilities, and Quick Feet while statused.
        double afx = weatherAbilityMult(data.abilityId);
        if (norm(data.abilityId).equals("quickfeet") && hasStatus(data.battlePokemon)) {
            afx = 1.5;
            paralyzed = false;
        }
        if (labels != null) {
            if (stage != 0) {
                labels.add((stage > 0 ? "+" : "") + stage + " Speed");
            }
            if (scarf) {
                labels.add("Choice Scarf ×1.5");
            }
            if (ironBall) {
                labels.add("Iron Ball ×0.5");
            }
            if (afx > 1.0) {
                // The only multipliers reaching this point are 2.0 and 1.5.
                labels.add(FormAbilityHelper.prettyId(data.abilityText) + " ×"
                        + (afx == 2.0 ? "2" : "1.5"));
            }
            if (tailwind) {
                labels.add("Tailwind ×2");
            }
            if (paralyzed) {
                labels.add("Paralysis ×0.5");
            }
        }
        // Our own scarf goes through the scarf flag alone; scarfKnown is only for opponent
        // inference.
        return finish(raw, stage, tailwind, paralyzed, scarf, false, ironBall, afx);
    }

    /** Green when you outspeed (respecting Trick Room), red when outsped, amber on a tie. */
    public static int verdictColor(Report report, int opp) {
        if (report.mySpeed == null) {
            // Grey means there is no own speed to compare against.
            return 0xFFC8C8C8;
        }
        int mine = report.mySpeed;
        if (mine == opp) {
            // A tie stays amber whether or not Trick Room is up.
            return 0xFFFFD84A; // speed tie
        }
        // Under Trick Room the slower Pokémon moves first.
        boolean youFirst = report.trickRoom ? mine < opp : mine > opp;
        return youFirst ? 0xFF5BE37A : 0xFFFF5C5C;
    }

    /**
     * Mirrors verdictColor and returns "" when our own speed is unknown.
     */
    public static String verdictText(Report report, int opp) {
        if (report.mySpeed == null) {
            return "";
        }
        int mine = report.mySpeed;
        if (mine == opp) {
            return "speed tie";
        }
        boolean youFirst = report.trickRoom ? mine < opp : mine > opp;
        return youFirst ? "you move first" : "they move first";
    }
}
