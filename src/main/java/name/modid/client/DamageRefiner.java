/*
 * Estimates how much of the opposing Pokémon's HP a previewed move removes across several
 * plausible defensive builds, and condenses the result into a range and a KO category. refine
 * stores its input in thread-locals and calls refine0. refine0 builds a per-call Env through
 * prepare, which gathers the defender, what is known about its item and ability, weather, screens
 * and stat stages. It then turns each candidate set, or three fallback spreads, into a Spread and
 * scores each one with evaluate, which sums damage through hits. Distinct outcomes become Rows and
 * are aggregated into a Result; unless QUIET is set, the breakdown is stored in DETAILS under the
 * move name and percent range, where detailFor finds it for up to ten minutes. percentForSet
 * reuses prepare and evaluate for a single set, with optional item or ability overrides.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Refines the previewed move damage against the opposing Pokémon's likely
 * builds (Smogon sets, or typical spreads when none are known), taking items,
 * abilities, screens and residual damage into account, and caches the
 * per-build breakdown for the hover detail.
 *
 * <p>Fail-safe: any analysis problem returns null.
 */
public final class DamageRefiner {

    /** One analysis line: damage range, KO text, build label and effects. */
    public record Row(int lo, int hi, String ko, String label, String effects) {
        /** Plain text for chat. Label-only rows use lo < 0. */
        public String plain() {
            // For example, Row(12, 15, "2HKO", "Offensive (4 HP / 0 Def)", "Eviolite") renders as
            // "12–15% 2HKO  Offensive (4 HP / 0 Def) + Eviolite"; a null or empty effects string
            // drops the " + " part.
            return lo < 0
                    ? label
                    : lo + "–" + hi + "% " + ko + "  " + label
                    + (effects == null || effects.isEmpty() ? "" : " + " + effects);
        }
    }

    /** Everything the hover panel and chat need, pre-structured so the UI
     *  owns styling/translation. */
    public record Detail(String theoretical, List<Row> rows, String notes,
                         String source, long time) {}

    /** Compact result for the chip row itself. */
    public record Result(int minPercent, int maxPercent, String koKey, int koColor,
                         // Builds that are OHKO'd on every roll, builds that
                         // can be OHKO'd, and the number of builds analysed.
                         int ohkoSure, int ohkoAny, int builds) {
        /**
         * Used where no per-build KO counts exist, such as a known-ability immunity in refine0;
         * all three counts become 0.
         */
        public Result(int minPercent, int maxPercent, String koKey, int koColor) {
            this(minPercent, maxPercent, koKey, koColor, 0, 0, 0);
        }
    }

    // ── Inputs of one damage calculation ─────────────────────────────────────
    public record Input(
            int attackerLevel, int attack, double modifier,
            int minHits, int maxHits, int[] hitPowers, int power,
            boolean physical, boolean wonderRoom, int defenceStage,
            MoveDamagePreviewCalculator.DefenceContext defender,
            MoveTemplate move, float typeEffectiveness, String attackerAbility,
            int theoMinPercent, int theoMaxPercent) {}

    /**
     * One defensive build scored by evaluate: hpEv and defEv are the EVs in HP and in whichever
     * defence the move targets, and nature is that defence's nature multiplier (1.1, 1.0 or 0.9).
     */
    record Spread(String label, int hpEv, int defEv, double nature,
                  String item, String ability, String spreadText,
                  int speed /* Speed of the set, -1 if unknown */) {
        /**
         * Speed is left at -1 here, so evaluate never recomputes speed-dependent power for the
         * typical spreads built in refine0; it requires speed > 0.
         */
        Spread(String label, int hpEv, int defEv, double nature,
               String item, String ability, String spreadText) {
            this(label, hpEv, defEv, nature, item, ability, spreadText, -1);
        }

        /** Copies with the item or ability replaced. */
        Spread withItem(String newItem) {
            // percentForSet uses this copy for its item override; every other field, including
            // speed, carries over.
            return new Spread(label, hpEv, defEv, nature, newItem, ability, spreadText, speed);
        }

        /**
         * Same as withItem but for the ability; used by percentForSet's ability override.
         */
        Spread withAbility(String newAbility) {
            return new Spread(label, hpEv, defEv, nature, item, newAbility, spreadText, speed);
        }
    }
    // ── move-name → analysis cache ───────────────────────────────────────────
    private static final Map<String, Detail> DETAILS = new ConcurrentHashMap<>();
    // Resist berries halve a super-effective hit of their type; the Chilan
    // Berry halves any Normal hit.
    private static final Map<String, String> RESIST_BERRIES =
            new HashMap<>();
    static {
        // Keys are already in norm form, because evaluate looks the held item up as norm(item); a
        // display name such as "Occa Berry" only matches after normalization.
        for (String[] b : new String[][]{
                {"occaberry", "fire"}, {"passhoberry", "water"},
                {"wacanberry", "electric"}, {"rindoberry", "grass"},
                {"yacheberry", "ice"}, {"chopleberry", "fighting"},
                {"kebiaberry", "poison"}, {"shucaberry", "ground"},
                {"cobaberry", "flying"}, {"payapaberry", "psychic"},
                {"tangaberry", "bug"}, {"chartiberry", "rock"},
                {"kasibberry", "ghost"}, {"habanberry", "dragon"},
                {"colburberry", "dark"}, {"babiriberry", "steel"},
                {"roseliberry", "fairy"}, {"chilanberry", "normal"}})
            RESIST_BERRIES.put(b[0], b[1]);
    }

    /**
     * Holds static helpers only; never instantiated.
     */
    private DamageRefiner() {}

    // Last refine's inputs/result.
    static final ThreadLocal<Input> LAST_INPUT = new ThreadLocal<>();
    /**
     * refine clears this before each run, so after a failed refine it reads null rather than the
     * previous move's result.
     */
    static final ThreadLocal<Result> LAST_RESULT = new ThreadLocal<>();
    // While true, results are not stored in the detail cache.
    static final ThreadLocal<Boolean> QUIET = ThreadLocal.withInitial(() -> false);
    /** While true, the input is not remembered for build inference. */
    static final ThreadLocal<Boolean> HYPOTHETICAL = ThreadLocal.withInitial(() -> false);


    /**
     * Lowercases and strips everything but a–z and 0–9, so "Mold Breaker" and "mold_breaker" both
     * become "moldbreaker"; null becomes "". Every item, ability, type and move comparison in this
     * class uses this form.
     */
    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * For example, "Knock Off" with 65 and 78 gives "knockoff|65|78"; detailFor must build the
     * same "|min|max" suffix to find the entry.
     */
    private static String key(String moveName, int min, int max) {
        return norm(moveName) + "|" + min + "|" + max;
    }

    /** Detail for a displayed move name + the chip's "x–y%" text, or null.
     *  The chip may carry the move's display name while the cache keys on the
     *  move name, so a miss falls back to resolving the display name to a
     *  move id. */
    public static Detail detailFor(String moveDisplayOrId, String percentText) {
        // Missing move text or missing percent text simply means no detail.
        if (moveDisplayOrId == null || percentText == null) return null;
        // Only the first "x–y%" pair is used; an en dash or a hyphen is accepted, with optional
        // spaces, so "72 – 85%" yields the suffix "|72|85".
        Matcher m = Pattern
                .compile("(\\d+)\\s*[–-]\\s*(\\d+)%").matcher(percentText);
        if (!m.find()) return null;
        String suffix = "|" + m.group(1) + "|"
                + m.group(2);
        // The chip text is first tried as if it were the move name itself; the display-name lookup
        // runs only on a miss.
        Detail d = DETAILS.get(norm(moveDisplayOrId) + suffix);
        if (d == null) {
            String id = MoveContactData.resolveMoveIdByDisplayName(moveDisplayOrId);
            if (id != null) d = DETAILS.get(norm(id) + suffix);
        }
        // Entries 600,000 ms (ten minutes) old or older are reported as missing but remain in the
        // map until refine0 clears it.
        return d == null || System.currentTimeMillis() - d.time() >= 600_000L ? null : d;
    }

    // ── defender identity from the calc's raw bases ──────────────────────────

    /** Finds the active opposing Pokémon whose form matches the context's base
     *  HP/Def/SpD and returns its battle form; with no match, the only active
     *  opponent is taken. */
    private static ClientBattlePokemon findDefender(MoveDamagePreviewCalculator.DefenceContext ctx,
                                                    FormData[] formOut) {
        // Outside a battle there is no defender, so refine0 returns null and no refinement is
        // shown.
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) return null;
        ClientBattleSide side = BattleSideHelper.getOpponentSide(battle);
        if (side == null) return null;
        ClientBattlePokemon fallback = null;
        FormData fallbackForm = null;
        int count = 0;
        for (ActiveClientBattlePokemon active : side.getActiveClientBattlePokemon()) {
            ClientBattlePokemon bp = active == null ? null : active.getBattlePokemon();
            if (bp == null) continue;
            // Prefers the form the battle shows, falling back to the species' standard form when
            // that is unavailable.
            FormData form = FormAbilityHelper.effectiveBattleForm(bp, "opponent");
            if (form == null && bp.getSpecies() != null) form = bp.getSpecies().getStandardForm();
            // count, fallback and fallbackForm track the last non-null opponent seen, for the
            // single-opponent fallback below.
            count++;
            fallback = bp;
            fallbackForm = form;
            // The context carries only raw base stats, so the defender is identified by matching
            // base HP, Def and SpD; the first active opponent that matches wins, and its form is
            // passed back through formOut.
            if (form != null
                    && SpeedTiers.baseStat(form, Stats.HP) == ctx.baseHp()
                    && SpeedTiers.baseStat(form, Stats.DEFENCE) == ctx.baseDefence()
                    && SpeedTiers.baseStat(form, Stats.SPECIAL_DEFENCE) == ctx.baseSpecialDefence()) {
                formOut[0] = form;
                return bp;
            }
        }
        // A single active opponent is taken even without a base-stat match.
        if (count == 1) {
            formOut[0] = fallbackForm;
            return fallback;
        }
        return null;
    }

    /**
     * Entry point for the chip row. The input is recorded before the work starts and the result
     * only on success; any Throwable, including one from prepare or evaluate, yields null.
     */
    public static Result refine(Input in) {
        LAST_INPUT.set(in);
        LAST_RESULT.set(null);
        try {
            Result r = refine0(in);
            LAST_RESULT.set(r);
            return r;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Per-call defender context shared by refine0 and percentForSet. */
    static final class Env {
        Input in;
        MoveDamagePreviewCalculator.DefenceContext ctx;
        ClientBattlePokemon bp;
        FormData form;
        Species species;
        int level;
        boolean usesSpDef;
        /**
         * Base stat of the targeted defence, taken from the context rather than from the matched
         * form.
         */
        int defBase;
        /**
         * Index into a Smogon set's EV array and natureMult: 2 for Def, 4 for SpD, with 0 read
         * separately as HP.
         */
        int statIndex;
        String moveType;
        String moveId;
        List<String> defTypes = new ArrayList<>();
        String weather;
        String atkAbility;
        boolean moldBreaker;
        boolean contact;
        /**
         * Clamped to 0.001–1 by prepare, so percentage caps and hit counts never see zero or
         * negative HP.
         */
        float hpRatio;
        boolean fullHp;
        boolean exactHp;
        String knownItem;       // confirmed item (may be "" = lost)
        String inferredItem;    // else likely item, if not ruled out
        String knownAbility;    // confirmed/single ability id (normalized)
        boolean abilitySuppressed;
        /**
         * Damage multiplier from a screen; stays 1.0 when no screen applies or the attacker has
         * Infiltrator.
         */
        double screenMult = 1.0;
        String screenNote;
        /**
         * Multiplier from the defence stage; see the formula at the end of prepare.
         */
        double stageMult;
    }

    /**
     * Builds the Env shared by evaluate and refine0. A non-null forcedDefender skips findDefender,
     * and a negative hpOverride means the context's current HP ratio is used; returns null when no
     * defender can be found.
     */
    static Env prepare(Input in, ClientBattlePokemon forcedDefender, FormData forcedForm, float hpOverride) {
        MoveDamagePreviewCalculator.DefenceContext ctx = in.defender();
        // One-element array used as an out parameter for findDefender; with a forced defender it
        // simply keeps forcedForm.
        FormData[] formHolder = {forcedForm};
        ClientBattlePokemon bp = forcedDefender != null ? forcedDefender : findDefender(ctx, formHolder);
        if (bp == null) return null;

        Env e = new Env();
        e.in = in;
        e.ctx = ctx;
        e.bp = bp;
        e.form = formHolder[0];
        e.species = bp.getSpecies();
        // Level is floored at 1 so the stat formulas always receive a positive level.
        e.level = Math.max(1, ctx.level());

        // Worked cases: a physical move outside Wonder Room gives false (Def), a special move
        // outside it gives true (SpD), and a physical move inside Wonder Room gives true (SpD).
        e.usesSpDef = in.physical() == in.wonderRoom(); // Wonder Room swaps Def and SpD
        e.defBase = e.usesSpDef ? ctx.baseSpecialDefence() : ctx.baseDefence();
        e.statIndex = e.usesSpDef ? 4 : 2;
        // The type comes from HiddenPowerHelper.effective, so it can differ from the template's
        // listed type, while moveId always uses the template's own name.
        e.moveType = norm(HiddenPowerHelper.effective(in.move()).getName());
        e.moveId = norm(in.move().getName());
        for (ElementalType t : FormAbilityHelper.types(e.form)) e.defTypes.add(norm(t.getName()));

        e.weather = norm(BattleMessageSubscriber.getCurrentWeather());
        e.atkAbility = norm(in.attackerAbility());
        // Any of these three attacker abilities sets moldBreaker, which makes evaluate ignore the
        // defender's ability and stops refine0 from treating a known-ability immunity as final.
        e.moldBreaker = "moldbreaker".equals(e.atkAbility) || "teravolt".equals(e.atkAbility)
                || "turboblaze".equals(e.atkAbility);

        Boolean contactObj = MoveContactData.isContact(in.move().getName());
        // An unknown contact flag (null) counts as non-contact, and Long Reach removes contact;
        // only Fluffy in evaluate reads this.
        e.contact = contactObj != null && contactObj && !"longreach".equals(e.atkAbility);

        float hpRatio = hpOverride >= 0 ? hpOverride : ctx.currentHpRatio();
        // NaN or infinite ratios are treated as full HP, and the clamp keeps the result between
        // 0.001 and 1.
        if (Float.isNaN(hpRatio) || Float.isInfinite(hpRatio)) hpRatio = 1f;
        e.hpRatio = Math.max(0.001f, Math.min(1f, hpRatio));
        // The 0.999 threshold tolerates rounding in the reported ratio; fullHp gates Multiscale
        // and Shadow Shield and the "at x% HP" note.
        e.fullHp = e.hpRatio >= 0.999f;
        // When the context reports flat HP with a max of at least 10, evaluate uses that real max
        // HP instead of computing HP from each build's EVs.
        e.exactHp = ctx.hpFlat() && ctx.actualMaxHp() >= 10;

        // Ability precedence is tracked id, then tracked name, then an ability revealed through
        // BuildInference, then the form's single possible ability; if none applies, knownAbility
        // stays null and each spread's own ability is used.
        ItemAbilityTracker.State tracked = ItemAbilityTracker.get("opponent", bp);
        e.knownItem = ItemAbilityTracker.knownItemName("opponent", bp);
        // An inferred item is looked up only when no item is confirmed; a confirmed "" (item lost)
        // still counts as known.
        if (e.knownItem == null) e.inferredItem = BuildInference.inferredItem(bp);
        e.abilitySuppressed = tracked != null && tracked.abilitySuppressed;
        if (tracked != null && tracked.abilityId != null && !tracked.abilityId.isBlank())
            e.knownAbility = norm(tracked.abilityId);
        else if (tracked != null && tracked.abilityName != null && !tracked.abilityName.isBlank())
            e.knownAbility = norm(tracked.abilityName);
        else {
            String revealed = BuildInference.revealedAbility(bp);
            if (revealed != null) e.knownAbility = norm(revealed);
            else {
                String single = FormAbilityHelper.singleFormAbilityId(e.species, e.form);
                if (single != null && !single.isBlank()) e.knownAbility = norm(single);
            }
        }

        // Infiltrator bypasses screens.
        if (!"infiltrator".equals(e.atkAbility)) {
            Map<String, Integer> screens = BattleMessageSubscriber.getScreensForSide("opponent");
            if (screens != null) {
                if (screens.getOrDefault("Aurora Veil", 0) > 0) {
                    e.screenMult = 0.5;
                    e.screenNote = "Aurora Veil ×0.5";
                } else if (!e.usesSpDef && in.physical() && screens.getOrDefault("Reflect", 0) > 0) {
                    e.screenMult = 0.5;
                    e.screenNote = "Reflect ×0.5";
                } else if (!in.physical() && screens.getOrDefault("Light Screen", 0) > 0) {
                    e.screenMult = 0.5;
                    e.screenNote = "Light Screen ×0.5";
                }
            }
        }
        // Stage +2 gives (2+2)/2 = 2.0, stage -2 gives 2/(2+2) = 0.5, and stage 0 gives 1.0.
        e.stageMult = in.defenceStage() >= 0 ? (2.0 + in.defenceStage()) / 2.0
                : 2.0 / (2.0 - in.defenceStage());
        return e;
    }

    /**
     * Builds the spread text from the set's EVs; for example, HP EV 252 and SpD EV 4 with a
     * boosting nature give "252 HP / 4+ SpD", and a neutral nature gives "252 HP / 4 SpD". The
     * build's Speed comes from BuildInference.setSpeed.
     */
    static Spread spreadOf(Env e, SmogonSets.Set s) {
        int statIndex = e.statIndex;
        String spread = s.evs()[0] + " HP / " + s.evs()[statIndex]
                + (s.natureMult(statIndex) > 1 ? "+ " : s.natureMult(statIndex) < 1 ? "- " : " ")
                + (e.usesSpDef ? "SpD" : "Def");
        return new Spread(s.label(), s.evs()[0], s.evs()[statIndex],
                s.natureMult(statIndex), s.item(), s.ability(), spread,
                BuildInference.setSpeed(e.bp, s.id()));
    }

    /** Damage of one spread against the defender. */
    record Outcome(String label, int minDmg, int maxDmg, int hp, String effects,
                   boolean survivesFirst, Residual.Res residual) {
        /**
         * Short form used for immunity outcomes: no Sash or Sturdy survival and no residual.
         */
        Outcome(String label, int minDmg, int maxDmg, int hp, String effects) {
            this(label, minDmg, maxDmg, hp, effects, false, Residual.Res.NONE);
        }
    }

    /**
     * Scores one spread. The item is the confirmed one, else the inferred one, else the spread's
     * own. The ability is blank when it is suppressed or the attacker has a Mold Breaker-type
     * ability, else the known one, else the spread's. A confirmed lost item ("") therefore
     * disables every item effect.
     */
    static Outcome evaluate(Env e, Spread sp, int minHits, int maxHits) {
        Input in = e.in;
        String item = e.knownItem != null ? norm(e.knownItem)
                : (e.inferredItem != null ? norm(e.inferredItem) : norm(sp.item()));
        String ability = e.abilitySuppressed || e.moldBreaker ? ""
                : (e.knownAbility != null ? e.knownAbility : norm(sp.ability()));
        String moveType = e.moveType;

        List<String> effects = new ArrayList<>();
        // defMult scales the defence stat before the damage formula, while mod scales the damage
        // itself; the screen multiplier goes into mod.
        double defMult = e.stageMult;
        double mod = in.modifier() * e.screenMult;

        // Sandstorm raises a Rock type's SpD and snow raises an Ice type's Def, each by 1.5,
        // matched by substring on the normalized weather name.
        if (e.usesSpDef && e.ctx.rockType() && e.weather.contains("sand")) defMult *= 1.5;
        if (!e.usesSpDef && e.defTypes.contains("ice") && e.weather.contains("snow")) defMult *= 1.5;
        // Assault Vest applies only to special moves; an Eviolite holder gets the boost against
        // either category.
        if ("assaultvest".equals(item) && !in.physical()) { defMult *= 1.5; effects.add("Assault Vest"); }
        else if ("eviolite".equals(item)) { defMult *= 1.5; effects.add("Eviolite"); }

        // A resist berry halves a super-effective hit of its type; the Chilan
        // Berry halves any Normal hit.
        String berryType = RESIST_BERRIES.get(item);
        // For example, an Occa Berry against a Fire move with effectiveness 2.0 triggers, while
        // the same berry against a neutral Fire hit does not; the Chilan Berry triggers on any
        // Normal hit regardless of effectiveness.
        boolean berry = berryType != null && berryType.equals(moveType)
                && (in.typeEffectiveness() > 1.0f || "normal".equals(berryType));
        if (berry) effects.add(FormAbilityHelper.prettyId(item));

        // Full absorb/boost immunities (our inference may be wrong — shown as-is)
        boolean abilityImmune = switch (ability) {
            case "levitate", "eartheater" -> "ground".equals(moveType) && !"thousandarrows".equals(e.moveId);
            case "flashfire", "wellbakedbody" -> "fire".equals(moveType);
            case "waterabsorb", "stormdrain", "dryskin" -> "water".equals(moveType);
            case "voltabsorb", "lightningrod", "motordrive" -> "electric".equals(moveType);
            case "sapsipper" -> "grass".equals(moveType);
            case "wonderguard" -> in.typeEffectiveness() <= 1.0f;
            default -> false;
        };
        if (abilityImmune)
            return new Outcome(sp.label(), 0, 0, 1, FormAbilityHelper.abilityDisplayNameFromId(ability) + ": immune");

        double abilityMult = 1.0;
        // The berry's halving seeds the first-hit multiplier, so a berry together with Multiscale
        // at full HP makes the first hit ×0.25.
        double firstHitMult = berry ? 0.5 : 1.0;
        switch (ability) {
            case "multiscale", "shadowshield" -> {
                // Effective only on the first hit of a multi-hit move.
                if (e.fullHp) {
                    firstHitMult *= 0.5;
                    effects.add(FormAbilityHelper.abilityDisplayNameFromId(ability) + " ×0.5"
                            + (maxHits > 1 ? " (1st hit)" : ""));
                }
            }
            // Fur Coat doubles Def against physical moves rather than reducing damage directly.
            case "furcoat" -> { if (in.physical()) { defMult *= 2.0; effects.add("Fur Coat"); } }
            case "icescales" -> { if (!in.physical()) abilityMult = 0.5; }
            // A contact Fire move against Fluffy nets 0.5 × 2.0 = 1.0, so no effect is listed for
            // it.
            case "fluffy" -> { if (e.contact) abilityMult *= 0.5; if ("fire".equals(moveType)) abilityMult *= 2.0; }
            // These three abilities reduce a super-effective hit to ×0.75.
            case "filter", "solidrock", "prismarmor" -> { if (in.typeEffectiveness() > 1.0f) abilityMult = 0.75; }
            case "thickfat" -> { if ("fire".equals(moveType) || "ice".equals(moveType)) abilityMult = 0.5; }
            case "heatproof", "waterbubble" -> { if ("fire".equals(moveType)) abilityMult = 0.5; }
            case "purifyingsalt" -> { if ("ghost".equals(moveType)) abilityMult = 0.5; }
            // Only Dry Skin's Fire weakness is handled here; its Water immunity was already
            // returned above.
            case "dryskin" -> { if ("fire".equals(moveType)) abilityMult = 1.25; }
            // Marvel Scale needs any non-null status on the battle Pokémon, and only physical
            // moves are affected.
            case "marvelscale" -> { if (in.physical() && e.bp.getStatus() != null) { defMult *= 1.5; effects.add("Marvel Scale"); } }
            default -> {}
        }
        // Knock Off gains ×1.5 whenever the chosen item string is non-empty, including an inferred
        // or set item; because it goes into mod, it applies to every hit.
        if ("knockoff".equals(e.moveId) && !item.isEmpty()) { mod *= 1.5; effects.add("holds item ×1.5"); }
        if (abilityMult != 1.0) {
            mod *= abilityMult;
            // trim prints whole multipliers without a decimal, so 0.75 shows as "×0.75" and 2.0 as
            // "×2".
            effects.add(FormAbilityHelper.abilityDisplayNameFromId(ability) + " ×" + trim(abilityMult));
        }

        // The defence stat uses IV 31 and the spread's EV and nature, then applies defMult and is
        // floored, with a minimum of 1. For example, a computed 200 with Assault Vest (1.5) and
        // stage +1 (1.5) becomes 450.
        int def = Math.max(1, (int) Math.floor(
                MoveDamagePreviewCalculator.calcNonHpStat(e.defBase, 31, sp.defEv(), sp.nature(), e.level) * defMult));
        // Max HP is exact when the context allows it, otherwise computed with IV 31 and the
        // spread's HP EV; a base HP of 1 forces 1 HP.
        int hp = e.exactHp ? Math.round(e.ctx.actualMaxHp())
                : MoveDamagePreviewCalculator.calcHpStat(e.ctx.baseHp(), 31, sp.hpEv(), e.level);
        if (e.ctx.baseHp() == 1) hp = 1;

        // Speed-dependent power: recompute the base power against this
        // build's Speed when it is known.
        int power = in.power();
        // The new power is used only when this build's Speed is known and the recomputed power is
        // positive and different; otherwise the input power stands.
        if (MovePower.speedDependent(e.moveId) && sp.speed() > 0) {
            int p = (int) Math.floor(MovePower.playerPowerVsSpeed(in.move(), sp.speed()));
            if (p > 0 && p != power) {
                power = p;
                effects.add(p + " BP vs " + sp.speed() + " Spe");
            }
        }

        // First-hit modifiers (Multiscale, resist berry) apply to the first
        // hit only; the remaining hits are summed separately.
        int minDmg = hits(in, def, mod, firstHitMult, 0.85, minHits, power);
        int maxDmg = hits(in, def, mod, firstHitMult, 1.0, maxHits, power);

        // Focus Sash or Sturdy can survive a single-hit move.
        boolean survives = in.maxHits() <= 1
                && ("focussash".equals(item) || "sturdy".equals(ability));

        // End-of-turn damage or healing for the defender.
        Residual.Res res = Residual.Res.NONE;
        // A Pokémon counts as grounded unless it is Flying-type, has Levitate or holds an Air
        // Balloon; any failure while computing residual leaves it at NONE so the row is still
        // produced.
        try {
            String status = e.bp.getStatus() != null ? e.bp.getStatus().getShowdownName() : "";
            boolean grounded = !e.defTypes.contains("flying")
                    && !"levitate".equals(ability) && !"airballoon".equals(item);
            res = Residual.perTurn("opponent",
                    e.species != null ? e.species.getName() : null,
                    e.defTypes, item, ability, status,
                    Residual.toxicTurns("opponent", e.bp), grounded);
        } catch (Throwable ignored) { /* residual is advisory; never break the row */ }

        // The label combines build name and spread text, for example "Max bulk (252 HP / 252+
        // Def)".
        return new Outcome(sp.label() + " (" + sp.spreadText() + ")",
                minDmg, maxDmg, hp, String.join(", ", effects), survives, res);
    }

    /**
     * Damage percent range of a move against one given set. Non-null item or
     * ability overrides replace the known ones.
     */
    public static double[] percentForSet(Input in, ClientBattlePokemon defender,
                                         FormData form, SmogonSets.Set set,
                                         int hits, float hpBefore) {
        // Convenience overload with no item or ability override.
        return percentForSet(in, defender, form, set, hits, hpBefore, null, null);
    }

    /**
     * Builds a fresh Env with the given defender, form and HP, and returns {min%, max%} of max HP.
     * The values are neither rounded nor capped at remaining HP, and null is returned on any
     * failure. An item override clears both the confirmed and inferred item, so evaluate falls
     * back to the spread's replaced item.
     */
    public static double[] percentForSet(Input in, ClientBattlePokemon defender,
                                         FormData form, SmogonSets.Set set,
                                         int hits, float hpBefore,
                                         String itemOverride, String abilityOverride) {
        try {
            Env e = prepare(in, defender, form, hpBefore);
            if (e == null) return null;
            Spread sp = spreadOf(e, set);
            if (itemOverride != null) {
                e.knownItem = null;
                e.inferredItem = null;
                sp = sp.withItem(itemOverride);
            }
            if (abilityOverride != null) {
                e.knownAbility = null;
                sp = sp.withAbility(abilityOverride);
            }
            // The same hit count serves as both minimum and maximum, so the range comes only from
            // the 0.85–1.0 roll.
            Outcome o = evaluate(e, sp, hits, hits);
            return new double[]{o.minDmg() * 100.0 / Math.max(1, o.hp()),
                    o.maxDmg() * 100.0 / Math.max(1, o.hp())};
        } catch (Throwable t) {
            return null; // fail-safe
        }
    }

    private static Result refine0(Input in) {
        Env e = prepare(in, null, null, -1f);
        if (e == null) return null;
        // Hypothetical runs do not feed BuildInference; QUIET is passed along so that inference
        // can apply its own quiet handling.
        if (!HYPOTHETICAL.get())
            BuildInference.rememberInput(in, e.bp, QUIET.get());
        MoveDamagePreviewCalculator.DefenceContext ctx = e.ctx;
        boolean usesSpDef = e.usesSpDef;
        float hpRatio = e.hpRatio;
        boolean fullHp = e.fullHp;
        String knownItem = e.knownItem;
        String knownAbility = e.knownAbility;
        boolean abilitySuppressed = e.abilitySuppressed;
        boolean moldBreaker = e.moldBreaker;
        String atkAbility = e.atkAbility;
        String screenNote = e.screenNote;

        // Builds: the inferred candidate sets, or typical spreads when there
        // is no Smogon data.
        BuildInference.Info info = BuildInference.info(e.bp);
        // A missing Info is treated like an empty candidate list, which leads to the typical
        // spreads.
        List<SmogonSets.Set> sets = info == null ? List.of() : info.candidates;
        List<Spread> spreads = new ArrayList<>();
        String source;
        if (!sets.isEmpty()) {
            // For example, 2 surviving candidates out of 5 sets give "Likely builds 2/5", while
            // keeping all sets gives "Smogon builds"; the base-form suffix is added when the sets
            // came from the base form.
            source = (info.candidates.size() < info.all.size()
                    ? "Likely builds " + info.candidates.size() + "/" + info.all.size()
                    : "Smogon builds")
                    + (info.fromBase ? " (base form spreads)" : "");
            for (SmogonSets.Set s : sets) spreads.add(spreadOf(e, s));
        } else {
            source = "No Smogon data: typical spreads";
            // Fallback spreads carry no item or ability, so only a confirmed or inferred item and
            // known ability affect them, and their Speed is unknown.
            spreads.add(new Spread("Max bulk", 252, 252, 1.1, "", "",
                    "252 HP / 252+ " + (usesSpDef ? "SpD" : "Def")));
            spreads.add(new Spread("HP invested", 252, 4, 1.0, "", "",
                    "252 HP / 4 " + (usesSpDef ? "SpD" : "Def")));
            spreads.add(new Spread("Offensive", 4, 0, 1.0, "", "",
                    "4 HP / 0 " + (usesSpDef ? "SpD" : "Def")));
        }

        // Insertion order follows the spread order, and putIfAbsent keeps the first build's label
        // when several builds produce the same numbers and effects.
        Map<String, Outcome> outcomes = new LinkedHashMap<>();
        boolean immune = false;
        String immuneReason = null;
        for (Spread sp : spreads) {
            Outcome o = evaluate(e, sp, in.minHits(), in.maxHits());
            // An immunity from a confirmed ability ends the loop and makes the whole move immune;
            // because evaluate applies a known ability to every spread, every build would be
            // immune anyway.
            if (o.maxDmg() == 0 && o.effects().endsWith(": immune")) {
                if (knownAbility != null && !abilitySuppressed && !moldBreaker) {
                    immune = true;
                    immuneReason = o.effects().substring(0,
                            o.effects().length() - ": immune".length());
                    break;
                }
                // A guessed ability only marks this build as immune.
                outcomes.putIfAbsent("immune|" + o.effects(), o);
                continue;
            }
            // Keep one line per distinct outcome.
            outcomes.putIfAbsent(o.minDmg() + "|" + o.maxDmg() + "|" + o.hp()
                    + "|" + o.effects(), o);
        }
        String theoretical = in.theoMinPercent() + "–" + in.theoMaxPercent() + "%";
        if (immune) {
            // A known ability makes the move fully immune.
            if (!QUIET.get())
                DETAILS.put(key(in.move().getName(), 0, 0), new Detail(theoretical,
                        List.of(new Row(-1, -1, "", "Immune: " + immuneReason, "")), null,
                        "Known ability", System.currentTimeMillis()));
            return new Result(0, 0, "move.battleinfo.ko.unlikely", 0xFF888888);
        }
        if (outcomes.isEmpty()) return null;

        // ── The range spans every build: Min = lowest roll on the bulkiest
        //    build; Max = highest roll on the frailest build.
        int minPct = Integer.MAX_VALUE, maxPct = 0;
        int ohkoSure = 0, ohkoAny = 0, twoHko = 0, n = 0;
        List<Row> rows = new ArrayList<>();
        for (Outcome o : outcomes.values()) {
            // An immune build counts toward n but never toward ohkoSure, so it rules out the
            // sure-OHKO category, and it forces the overall minimum to 0%.
            if (o.maxDmg() == 0) { // ability immunity of this build
                rows.add(new Row(0, 0, "immune", o.label(), o.effects()));
                minPct = 0;
                n++;
                continue;
            }
            // For example, at 40% HP the cap is 40, so a 55–70% roll is shown as 40–40.
            int hpPctCap = (int) Math.ceil(hpRatio * 100.0); // can't deal more than remaining HP
            // The low end is floored and the high end ceiled; with damage 130–154 against 301 HP
            // this gives floor(43.19) = 43 and ceil(51.16) = 52.
            int lo = Math.min(hpPctCap, (int) Math.floor(o.minDmg() * 100.0 / o.hp()));
            int hi = Math.min(hpPctCap, (int) Math.ceil(o.maxDmg() * 100.0 / o.hp()));
            minPct = Math.min(minPct, lo);
            maxPct = Math.max(maxPct, hi);
            n++;
            double hpFrac = Math.min(1, hpRatio);
            double oneHp = 1.0 / Math.max(1, o.hp());
            // Hits to KO including the defender's per-turn residual.
            double per = o.residual() != null ? o.residual().perTurn() : 0;
            // Best case uses the high roll and worst case the low roll; both include the per-turn
            // residual fraction and Sash or Sturdy survival.
            int hitsBest = Residual.hitsToKo(hpFrac, (double) o.maxDmg() / o.hp(), per,
                    o.survivesFirst(), oneHp);
            int hitsWorst = Residual.hitsToKo(hpFrac, (double) o.minDmg() / o.hp(), per,
                    o.survivesFirst(), oneHp);
            // Hits to KO from the attack alone, without residual or Sash/Sturdy.
            int plainBest = Residual.hitsToKo(hpFrac, (double) o.maxDmg() / o.hp(), 0,
                    false, oneHp);
            int plainWorst = Residual.hitsToKo(hpFrac,
                    (double) o.minDmg() / o.hp(), 0, false, oneHp);
            // ohkoSure needs a KO even on the lowest roll, and ohkoAny only on the highest; twoHko
            // counts builds whose best case is two hits or fewer.
            if (hitsWorst == 1) ohkoSure++;
            if (hitsBest == 1) ohkoAny++;
            if (hitsBest <= 2) twoHko++;
            String ko = Residual.koText(hitsBest, hitsWorst);
            String effects = o.effects();
            // Note when Sash/Sturdy prevents an otherwise possible OHKO, and
            // when the residual changes the hit count.
            if (o.survivesFirst() && plainBest == 1 && hitsBest > 1)
                effects = (effects.isEmpty() ? "" : effects + ", ") + "Sash/Sturdy saves it";
            // The residual is mentioned only when it changes the best or worst hit count.
            if (o.residual() != null && !o.residual().none()
                    && (hitsBest != plainBest || hitsWorst != plainWorst))
                effects = (effects.isEmpty() ? "" : effects + ", ")
                        + o.residual().label() + " " + o.residual().pctText();
            rows.add(new Row(lo, hi, ko, o.label(), effects));
        }
        // Keeps the range at 0 rather than Integer.MAX_VALUE if no row lowered it.
        if (minPct == Integer.MAX_VALUE) minPct = 0;

        // KO category: sure OHKO on every build, possible OHKO, 2HKO on some
        // build, else unlikely.
        String koKey;
        int koColor;
        // n counts every row, immune ones included. For example, with 3 builds all KO'd on the low
        // roll the category is the red one-hit key; with 1 of 3 KO'd only on the high roll it is
        // the orange possible key.
        if (ohkoSure == n) { koKey = "move.battleinfo.ko.one_hit"; koColor = 0xFFFF5555; }
        else if (ohkoAny > 0) { koKey = "move.battleinfo.ko.possible"; koColor = 0xFFFFAA00; }
        else if (twoHko > 0) { koKey = "move.battleinfo.ko.two_hit_range"; koColor = 0xFFF8D030; }
        else { koKey = "move.battleinfo.ko.unlikely"; koColor = 0xFF888888; }

        // Notes are joined with " · " and become null when empty.
        List<String> notes = new ArrayList<>();
        if (screenNote != null) notes.add(screenNote);
        // A confirmed "" item means the item is known to be gone and is shown as lost.
        if (knownItem != null) notes.add(knownItem.isEmpty() ? "no item (lost)" : "item: " + knownItem);
        else if (e.inferredItem != null) notes.add("likely " + e.inferredItem);
        if (abilitySuppressed) notes.add("ability suppressed");
        else if (moldBreaker) notes.add("ability ignored (" + FormAbilityHelper.abilityDisplayNameFromId(atkAbility) + ")");
        else if (knownAbility != null) notes.add("ability: " + FormAbilityHelper.abilityDisplayNameFromId(knownAbility));
        // Renders the stage with its sign, for example "+1 Def" or "-2 SpD".
        if (in.defenceStage() != 0) notes.add((in.defenceStage() > 0 ? "+" : "") + in.defenceStage()
                + " " + (usesSpDef ? "SpD" : "Def"));
        if (!fullHp) notes.add("at " + Math.round(hpRatio * 100) + "% HP");

        // At most four builds are listed; for 6 rows, the first 4 are kept and a label-only row
        // "+2 more builds" is added, with lo -1 so plain() prints only the label.
        if (rows.size() > 4) {
            int extra = rows.size() - 4;
            rows = new ArrayList<>(rows.subList(0, 4));
            rows.add(new Row(-1, -1, "", "+" + extra + " more " + "build" + (extra > 1 ? "s" : ""), ""));
        }
        // Quiet runs leave the detail cache untouched.
        if (!QUIET.get())
            DETAILS.put(key(in.move().getName(), minPct, maxPct),
                    new Detail(theoretical, rows, notes.isEmpty() ? null : String.join(" · ", notes),
                            source, System.currentTimeMillis()));
        // Once more than 256 entries exist the whole cache is emptied; this runs on quiet calls
        // too.
        if (DETAILS.size() > 256) DETAILS.clear();
        return new Result(minPct, maxPct, koKey, koColor, ohkoSure, ohkoAny, n);
    }

    /**
     * Damage total over count hits at one roll. The first hit alone gets firstHitMult, for example
     * ×0.5 from Multiscale, while the remaining count - 1 hits use the plain modifier. A count of
     * zero or less returns 0.
     */
    private static int hits(Input in, int def, double mod, double firstHitMult, double roll, int count, int power) {
        if (count <= 0) return 0;
        int[] powers = in.hitPowers();
        // When the power was recomputed for Speed and the move has a single per-hit power, that
        // entry is replaced so the new power is used.
        if (power != in.power() && powers != null && powers.length == 1) powers = new int[]{power};
        int first = MoveDamagePreviewCalculator.totalDamageForHits(in.attackerLevel(), in.attack(), def,
                mod * firstHitMult, roll, 1, powers, power);
        if (count == 1) return first;
        // The first hit's power is already in `first`; the later hits use the
        // remaining powers.
        int[] rest = powers != null && powers.length > 1
                ? Arrays.copyOfRange(powers, 1, powers.length) : powers;
        return first + MoveDamagePreviewCalculator.totalDamageForHits(
                in.attackerLevel(), in.attack(), def, mod, roll, count - 1, rest, power);
    }

    /** RGB color for a KO text such as "OHKO" or "2HKO". */
    public static int koColor(String ko) {
        // Returns plain RGB without alpha, unlike Result's ARGB colors. The choice goes by prefix:
        // "OHKO" gives red, a leading "2" orange, a leading "3" yellow, and anything else or null
        // gray; for example "2HKO" gives 0xFFAA55.
        if (ko == null) return 0xAAAAAA;
        if (ko.startsWith("OHKO")) return 0xFF5555;
        if (ko.startsWith("2")) return 0xFFAA55;
        return ko.startsWith("3") ? 0xF8D030 : 0xAAAAAA;
    }

    /**
     * Whole values print without a decimal, for example 2.0 as "2"; others use Double's default
     * text, for example "0.75".
     */
    private static String trim(double d) {
        return d == Math.floor(d) ? String.valueOf((int) d) : String.valueOf(d);
    }
}
