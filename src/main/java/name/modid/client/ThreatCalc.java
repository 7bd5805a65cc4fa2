/*
 * Estimates, on the client, how much damage each move of the opposing active pokemon would do to
 * one of our pokemon, as a min–max range over every candidate build. compute() first checks a 300
 * ms cache keyed by the attacker's inference key, our pokemon and form, and whether a battle view
 * was given; on a miss, compute0() asks prepare() for an Env of inputs that don't depend on the
 * build. compute0() then scores revealed and likely moves against each candidate set through
 * damage() and folds the results into a Report of Threat rows, ranked by max percentage. perSet()
 * exposes the same per-set damage to other callers. The only shared state is the pair of static
 * concurrent cache maps.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Read-only "what do their moves do to ME?" preview.
 * Damage is computed once per moveset candidate in {@link BuildInference}, so an unresolved
 * EV/nature choice yields a min–max damage and HKO range instead of an exact number.
 */
public final class ThreatCalc {

    /**
     * Reports by compute key, written together with CACHE_TIME only after a compute succeeds; a
     * hit needs an entry in both maps.
     */
    private static final Map<String, Report> CACHE = new ConcurrentHashMap<>();
    /** Time of the last compute per cache key. */
    private static final Map<String, Long> CACHE_TIME = new ConcurrentHashMap<>();
    /** Moves boosted by Sharpness. */
    private static final Set<String> SLICING = Set.of("aerialace", "airslash", "aquacutter",
            "behemothblade", "bitterblade", "ceaselessedge", "crosspoison", "cut", "furycutter", "kowtowcleave",
            "leafblade", "nightslash", "populationbomb", "psychocut", "razorleaf", "razorshell", "sacredsword",
            "secretsword", "slash", "solarblade", "stoneaxe", "xscissor", "tachyoncutter", "mightycleave");

    private ThreatCalc() {}

    /**
     * One row per scored move. minPct and maxPct are percentages of our max HP, capped at 100.
     * builds counts the candidate sets that carry the move, and totalBuilds is the candidate
     * total, which is 0 when compute0 fell back to its synthetic set. note holds immunity text or
     * a "»" marker for remembered moves. Status rows have damaging false and 0/0 percentages.
     */
    public record Threat(String moveId, String name, String typeName, boolean damaging,
                         int minPct, int maxPct, String ko, int builds, int totalBuilds,
                         boolean revealed, int priority, String note) {
        /** "25–33%" */
        public String pctText() {
            // The joiner is an en dash, so minPct 25 and maxPct 33 render as "25–33%".
            return minPct + "\u2013" + maxPct + "%";
        }
    }

    /**
     * Filled only by compute0; byMove keeps the order in which moves were scored: revealed moves
     * first, then likely ones.
     */
    public static final class Report {
        public String targetName = "";
        /** moveId -> threat; damaging entries also land in {@link #ranked}. */
        public final Map<String, Threat> byMove = new LinkedHashMap<>();
        /**
         * Holds only damaging threats, sorted by maxPct from high to low; List.sort is stable, so
         * ties keep their byMove order.
         */
        public final List<Threat> ranked = new ArrayList<>();
        public int totalBuilds;

        /**
         * The highest max-percentage threat, or null when no move deals damage.
         */
        public Threat worst() {
            return ranked.isEmpty() ? null : ranked.get(0);
        }
    }

    /**
     * Lowercases with the ROOT locale and drops everything outside a-z and 0-9, so "Choice Band"
     * becomes "choiceband" and null becomes "". Every comparison against literal ids in this class
     * relies on this form.
     */
    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** attacker = the opposing side's active (whose moves we score); target = our pokemon.
     *  Null when nothing resolves. */
    public static Report compute(ClientBattlePokemon attacker, Pokemon target,
            ClientBattlePokemon targetBattle, FormData targetForm) {
        // Missing inputs return null without touching the cache.
        if (attacker == null || target == null) return null;
        // The key combines the attacker's inference key, our pokemon's UUID, the target form and
        // whether a live battle view was passed. A preview from the party screen and one from the
        // battlefield are therefore cached separately.
        String key = BuildInference.key(attacker) + "|" + target.getUuid() + "|" + (targetBattle != null)
                + "|" + (targetForm != null ? targetForm.getName() : "");
        // A cached report is reused only while it is under 300 ms old: one stored at t=1000 serves
        // a call at t=1250 but not one at t=1300.
        long now = System.currentTimeMillis();
        Long t = CACHE_TIME.get(key);
        Report cached = CACHE.get(key);
        if (cached != null && t != null && now - t < 300L) return cached;
        Report r = null;
        // Any Throwable from compute0 leaves r null, so the caller gets null and the cache keeps
        // its older entry unchanged.
        try {
            r = compute0(attacker, target, targetBattle, targetForm);
        } catch (Throwable ignored) {}
        // Only successful reports are cached, so a failed compute is retried on the next call.
        if (r != null) {
            CACHE.put(key, r);
            CACHE_TIME.put(key, now);
        }
        return r;
    }

    /** Live stat stage, defaulting 0 when off-field. */
    private static int stage(String side, ClientBattlePokemon bp, String stat) {
        // A null battle view (for example a party-screen preview) counts as stage 0.
        return bp == null ? 0 : SpeedTiers.stageFor(side, bp, stat);
    }

    /**
     * Positive stages give (2+s)/2 and negative ones 2/(2-s): +2 gives 2.0, -1 gives about 0.667,
     * +6 gives 4.0 and -6 gives 0.25.
     */
    private static double stageMult(int stage) {
        return stage >= 0 ? (2.0 + stage) / 2.0 : 2.0 / (2.0 - stage);
    }

    /**
     * For a battle-only form the form's computed stat is used; the pokemon's own getStat is used
     * otherwise, or when that computed value is 0 or less.
     */
    private static int myStat(Pokemon p, FormData form, Stat stat) {
        if (form != null && FormAbilityHelper.isBattleOnlyForm(form)) {
            // Battle-only form (e.g. Mega): use the stat computed for that form,
            // falling back to the owned stat if it can't be computed.
            int v = SpeedTiers.computeOwnStat(p, form, stat);
            // A non-positive result means the form stat couldn't be computed.
            if (v > 0) return v;
        }
        return p.getStat(stat);
    }

    /** Damage inputs that don't depend on the candidate set; built once by prepare()
     * and reused for every set. */
    public static final class Env {
        public ClientBattlePokemon attacker;
        public BuildInference.Info info;
        public FormData atkForm;
        public Pokemon target;
        public ClientBattlePokemon targetBattle;
        public FormData targetForm;
        /**
         * Floored at 1 by prepare().
         */
        public int level;
        /**
         * Normalized type names; atkTypes drives STAB and grounding, and defTypes drives
         * effectiveness and weather defense boosts.
         */
        public final List<String> atkTypes = new ArrayList<>();
        public final List<String> defTypes = new ArrayList<>();
        /**
         * knownItem is stored raw and normalized later in itemFor; inferredItem is set only when
         * knownItem is null.
         */
        public String knownItem, inferredItem, knownAbility;
        /**
         * When true, abilityFor returns "" for every set, so no attacker ability effect applies.
         */
        public boolean atkSuppressed;
        /**
         * maxHp is at least 1; curHp is clamped to 1..maxHp and may be overridden for a while by
         * perSet.
         */
        public int maxHp, curHp;
        public String myItem = "", myAbility = "";
        public boolean myStatus;
        public String myStatusId = "";
        public String weather = "", terrain = "";
        /**
         * Turns left per screen, keyed by display names such as "Reflect", "Light Screen" and
         * "Aurora Veil".
         */
        public Map<String, Integer> screens;
        public boolean oppBurned, oppStatused;
        public String oppStatusId = "";     // OPPONENT's own status
        /**
         * Attacker HP as a 0..1 fraction; pinch abilities test it.
         */
        public float oppRatio = 1f;
        public int atkStageAtk, atkStageSpa, atkStageDef, myStageDef, myStageSpd, myStageAtk;
        public int atkBoosts;               // attacker's positive stat boosts
        public int mySpeed = -1;            // OUR effective speed
        public double myWeight = -1;        // OUR weight
        public boolean myGrounded = true;   // OUR grounding
        public Residual.Res myResidual = Residual.Res.NONE;
    }

    /** Build the per-switch-in damage Env once before iterating candidates.
     * Null when no build resolves. */
    public static Env prepare(ClientBattlePokemon attacker, Pokemon target,
                              ClientBattlePokemon targetBattle, FormData targetForm) {
        // With no inference info there is no Env, and compute0 returns null.
        BuildInference.Info info = BuildInference.info(attacker);
        if (info == null) return null;
        Env e = new Env();
        e.attacker = attacker;
        e.info = info;
        e.target = target;
        e.targetBattle = targetBattle;
        // The attacker's battle form, falling back to the species' standard form.
        e.atkForm = FormAbilityHelper.effectiveBattleForm(attacker, "opponent");
        if (e.atkForm == null) e.atkForm = attacker.getSpecies().getStandardForm();
        // An explicit form lets a preview score a form other than the one the pokemon currently
        // has.
        e.targetForm = targetForm != null ? targetForm : target.getForm();
        e.level = Math.max(1, attacker.getLevel());

        for (ElementalType type : FormAbilityHelper.types(e.atkForm)) {
            e.atkTypes.add(norm(type.getName()));
        }

        for (ElementalType type : FormAbilityHelper.types(e.targetForm)) {
            e.defTypes.add(norm(type.getName()));
        }

        // The item chain is: revealed item, then inferred item, then a mask item derived from the
        // attacker's form.
        e.knownItem = ItemAbilityTracker.knownItemName("opponent", attacker);
        if (e.knownItem == null) {
            e.inferredItem = BuildInference.inferredItem(attacker);
            if (e.inferredItem == null) e.inferredItem = MovePower.ogerponMaskItem(e.atkForm);
        }
        ItemAbilityTracker.State atkState = ItemAbilityTracker.get("opponent", attacker);
        // A revealed ability is used first; a tracked temporary ability change overrides it.
        e.knownAbility = info.revealedAbility != null ? norm(info.revealedAbility) : null;
        if (atkState != null && atkState.abilityTemporary && atkState.abilityId != null) {
            e.knownAbility = norm(atkState.abilityId);
        }
        // For battle-only forms the form's single ability wins unless a temporary
        // ability change is tracked.
        boolean megaLike = false;
        try {
            megaLike = FormAbilityHelper.isBattleOnlyForm(e.atkForm);
        } catch (Throwable ignored) {
        }
        // The form's single ability replaces the known ability when none is known, or for a
        // battle-only form without a temporary change. When the form has no single ability, the
        // earlier value stays.
        if (e.knownAbility == null || (megaLike && (atkState == null || !atkState.abilityTemporary))) {
            String single = FormAbilityHelper.singleFormAbilityId(
                    attacker.getSpecies(), e.atkForm);
            if (single != null && !single.isBlank()) e.knownAbility = norm(single);
        }
        e.atkSuppressed = atkState != null && atkState.abilitySuppressed;
        // Floored at 1 because percentages and HP fractions divide by maxHp.
        e.maxHp = Math.max(1, target.getMaxHealth());
        e.curHp = target.getCurrentHealth();
        if (targetBattle != null) {
            try {
                // Flat battle HP is taken as points. Otherwise it is a fraction of maxHp, so 0.5
                // with maxHp 200 gives 100.
                if (targetBattle.isHpFlat())
                    e.curHp = Math.round(targetBattle.getHpValue());
                else
                    e.curHp = Math.round(targetBattle.getHpValue() * e.maxHp);
            } catch (Throwable ignored) {
            }
        }
        // The clamp keeps curHp in 1..maxHp: 0 becomes 1, and 250 with maxHp 200 becomes 200.
        e.curHp = Math.max(1, Math.min(e.maxHp, e.curHp));

        // Our-side context.
        try {
            // Our item: a tracked item name or item loss wins, and a lost item gives "". Otherwise
            // the held stack is consulted.
            ItemAbilityTracker.State mine = targetBattle != null
                    ? ItemAbilityTracker.get("player", targetBattle) : null;
            if (mine != null && (mine.itemName != null || mine.itemLost)) {
                e.myItem = mine.itemLost ? "" : norm(mine.itemName);
            } else if (target.heldItem() != null && !target.heldItem().method_7960()) {
                e.myItem = norm(target.heldItem().method_7964().getString());
            }
        } catch (Throwable ignored) {
        }

        // Our ability: a tracked id wins. Otherwise the helper supplies it in battle, and the
        // owned template supplies it outside. A suppressed ability becomes "" so no defender
        // ability effect applies.
        try {
            ItemAbilityTracker.State mine = targetBattle != null ? ItemAbilityTracker.get("player", targetBattle) : null;
            if (mine != null && mine.abilityId != null) {
                e.myAbility = norm(mine.abilityId);
            } else {
                // In battle the ability comes from HiddenPowerHelper; outside it from the owned pokemon.
                e.myAbility = targetBattle != null ? HiddenPowerHelper.playerAbility(target)
                        : norm(target.getAbility().getTemplate().getName());
            }
            if (mine != null && mine.abilitySuppressed) e.myAbility = "";
        } catch (Throwable ignored) {
        }

        // myStatus is true for any status object. myStatusId prefers the battle view's showdown
        // name and falls back to the owned pokemon's status.
        try {
            Object st = targetBattle != null ? targetBattle.getStatus() : target.getStatus();
            e.myStatus = st != null;
            if (targetBattle != null && targetBattle.getStatus() != null)
                e.myStatusId = norm(targetBattle.getStatus().getShowdownName());
            else if (target.getStatus() != null)
                e.myStatusId = norm(target.getStatus().getStatus().getShowdownName());
        } catch (Throwable ignored) {
        }
        // Field state comes normalized from the message subscriber; screens are read for our side,
        // the side being hit.
        e.weather = norm(BattleMessageSubscriber.getCurrentWeather());
        e.terrain = norm(BattleMessageSubscriber.getCurrentTerrain());
        e.screens = BattleMessageSubscriber.getScreensForSide("player");

        // Opponent-side facts (the ATTACKER's live state).
        try {
            // oppBurned needs the id "brn", while oppStatused is true for any non-empty id; Guts
            // uses oppStatused.
            e.oppStatusId = attacker.getStatus() == null ? ""
                    : norm(attacker.getStatus().getShowdownName());
            e.oppBurned = e.oppStatusId.equals("brn");
            e.oppStatused = !e.oppStatusId.isEmpty();
        } catch (Throwable ignored) {
        }
        try {
            // Flat HP is divided by max HP. A value above 1.0001 is read as a percentage, so 75
            // becomes 0.75. On failure the default of 1 stays.
            e.oppRatio = attacker.isHpFlat() ? attacker.getHpValue() / Math.max(1f, attacker.getMaxHp()) : attacker.getHpValue();
            if (e.oppRatio > 1.0001f) e.oppRatio /= 100f;
        } catch (Throwable ignored) {
        }

        // Stages read from live battle state; our side is 0 when no battle view was passed.
        e.atkStageAtk = stage("opponent", attacker, "attack");
        e.atkStageSpa = stage("opponent", attacker, "special-attack");
        e.atkStageDef = stage("opponent", attacker, "defense");
        e.myStageDef = stage("player", targetBattle, "defense");
        e.myStageSpd = stage("player", targetBattle, "special-defense");
        e.myStageAtk = stage("player", targetBattle, "attack");
        // Passed on as MovePower.Ctx.atkBoosts for variable-power moves.
        e.atkBoosts = MovePower.positiveBoosts("opponent", attacker);
        e.myWeight = MovePower.weight(e.targetForm, e.myAbility, e.myItem);
        // Our grounding: types, ability, item, and an active Magnet Rise.
        e.myGrounded = MovePower.grounded(e.defTypes, e.myAbility, e.myItem)
                && (targetBattle == null
                || !VolatileTracker.has("player", targetBattle.getSpecies().getName(),
                "magnetrise"));
        // Our speed: a speed report from the last 20s if there is one, otherwise our own
        // stat with its stage and Choice Scarf.
        try {
            // A speed report is used only with a battle view and only within 20000 ms. Otherwise
            // our staged speed stat is used, with Choice Scarf applied as floor(x*1.5), so 101
            // becomes 151.
            SpeedTiers.Report report = SpeedTiers.lastReport;
            if (targetBattle != null && report != null && report.mySpeed != null
                    && System.currentTimeMillis() - SpeedTiers.lastReportTime < 20_000L) {
                e.mySpeed = report.mySpeed;
            } else {
                e.mySpeed = SpeedTiers.applyStage(myStat(target, e.targetForm, Stats.SPEED),
                        stage("player", targetBattle, "speed"));
                if (norm(e.myItem).equals("choicescarf")) {
                    e.mySpeed = (int) Math.floor(e.mySpeed * 1.5);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            // Per-turn residual on our side; the toxic turn count is read only in battle and is 0
            // otherwise.
            e.myResidual = Residual.perTurn("player",
                    targetBattle != null ? targetBattle.getSpecies().getName() : null,
                    e.defTypes, e.myItem, e.myAbility, e.myStatusId,
                    targetBattle != null ? Residual.toxicTurns("player", targetBattle) : 0,
                    e.myGrounded);
        } catch (Throwable ignored) {
        }
        // The Env is returned even if some guarded blocks failed; those fields keep their
        // defaults.
        return e;
    }


    /**
     * The item order is: known item, then inferred item, then the candidate set's own item.
     */
    static String itemFor(Env e, SmogonSets.Set set) {
        return e.knownItem != null ? norm(e.knownItem)
                : (e.inferredItem != null ? norm(e.inferredItem) : norm(set.item()));
    }


    /**
     * A suppressed ability gives ""; otherwise the known ability wins over the set's ability.
     */
    static String abilityFor(Env e, SmogonSets.Set set) {
        return e.atkSuppressed ? "" : (e.knownAbility != null ? e.knownAbility : norm(set.ability()));
    }


    /**
     * The override check receives whether the attacker lacks the Flying type; the override, when
     * present, replaces the move template's type.
     */
    static String moveType(Env e, MoveTemplate move, String moveId) {
        String override = MovePower.typeOverride(moveId, e.atkForm, !e.atkTypes.contains("flying"));
        return override != null ? override : norm(move.getElementalType().getName());
    }

    /** One candidate's [min,max] damage for a move; null when the move doesn't damage.
     *
     * @param hpBefore defender HP to test against (0..1 fraction), or a negative value
     *                 for the live {@link Env#curHp}; restored before return either way. */
    public static int[] perSet(Env e, String moveId, SmogonSets.Set set, String itemOverride,
                 float hpBefore) {
        // Returns null for a null Env, an unknown move or a status move. A hpBefore of 0.5 with
        // maxHp 300 sets curHp to 150, which changes half-HP moves, full-HP checks and the
        // defender HP ratio. The finally block restores curHp, because the Env is mutated during
        // the call and reused across sets.
        MoveTemplate move = Moves.getByName(moveId);
        if (e == null || move == null || BuildInference.isStatus(move)) return null;
        int savedHp = e.curHp;
        if (hpBefore >= 0f) e.curHp = Math.max(1, Math.round(hpBefore * e.maxHp));
        try {
            String item = itemOverride != null ? norm(itemOverride) : itemFor(e, set);
            // Unlike compute0, the move id is normalized before it reaches damage().
            return damage(e, move, norm(moveId), moveType(e, move, norm(moveId)), set, item, abilityFor(e, set));
        } finally {
            e.curHp = savedHp;
        }
    }

    private static Report compute0(ClientBattlePokemon attacker, Pokemon target,
            ClientBattlePokemon targetBattle, FormData targetForm) {
        Env e = prepare(attacker, target, targetBattle, targetForm);
        if (e == null) return null;
        BuildInference.Info info = e.info;
        Report report = new Report();
        report.targetName = target.getDisplayName(false).getString();
        // This is the candidate count; it is reset to 0 below when the fallback set is used.
        report.totalBuilds = info.candidates.size();

        int maxHp = e.maxHp;
        int curHp = e.curHp;
        // Revealed moves first, then likely ones.
        List<String> moves = new ArrayList<>(info.revealedMoves);
        for (String id : info.likelyMoves())
            if (!moves.contains(id)) moves.add(id);
        List<SmogonSets.Set> sets = info.candidates;
        // The fallback set puts 252 EVs in slots 1 and 3, which damage() reads as Attack and
        // Special Attack, with a neutral nature, IV 31 and an empty move list. Its empty moves let
        // every move through the filter at the build loop.
        if (sets.isEmpty()) {
            sets = List.of(new SmogonSets.Set("Max attack", "Hardy",
                    new int[]{0, 252, 0, 252, 0, 0}, 31, "", "", List.of()));
            report.totalBuilds = 0;
        }

        // Focus Sash and Sturdy are treated alike, as surviving one hit from full HP.
        boolean mySash = norm(e.myItem).equals("focussash") || norm(e.myAbility).equals("sturdy");
        // per is the residual fraction per turn and oneHp is one HP point as a fraction; hpFrac is
        // the current HP fraction, so 150 of 300 gives 0.5.
        double per = e.myResidual.perTurn();
        double oneHp = 1.0 / Math.max(1, maxHp);
        double hpFrac = (double) curHp / maxHp;

        for (String moveId : moves) {
            MoveTemplate move = Moves.getByName(moveId);
            if (move == null) continue;
            boolean revealed = info.revealedMoves.contains(moveId);
            String typeName = moveType(e, move, moveId);
            boolean status = BuildInference.isStatus(move);
            int priority = move.getPriority();
            if (status) {
                // A revealed status move counts every set; otherwise the inference move count is
                // used.
                int builds = revealed ? sets.size() : info.moveCount.getOrDefault(moveId, 0);
                report.byMove.put(moveId, new Threat(moveId, move.getDisplayName().getString(), typeName,
                        false, 0, 0, "", builds, report.totalBuilds, revealed, priority,
                        info.rememberedMoves.contains(moveId) ? "\u00bb" : null));
                continue;
            }
            // lo stays at MAX_VALUE if every set was skipped or returned null, and the move is
            // then dropped.
            int lo = Integer.MAX_VALUE;
            int hi = 0;
            int builds = 0;
            String note = null;
            String shownType = typeName;
            // Multi-hit moves never get the Sash/Sturdy survival case.
            boolean multiHit = MoveDamagePreviewCalculator.hitRange(moveId) != null;

            for (SmogonSets.Set set : sets) {
                // An unrevealed, unremembered move only counts sets that list it; a set with an
                // empty move list counts as carrying any move.
                if (!revealed && !info.rememberedMoves.contains(moveId) && !set.moves().isEmpty() && !set.hasMove(moveId))
                    continue;
                builds++;
                String item = itemFor(e, set);
                String ability = abilityFor(e, set);
                // The shown type switches to the converted type only when the attacker's ability
                // is actually known, not when it comes only from a set.
                String converted = HiddenPowerHelper.abilityConvertedType(moveId, typeName, ability);
                if (converted != null && e.knownAbility != null) shownType = converted;
                // The unconverted type is passed on, because damage() applies the ability
                // conversion itself.
                int[] dmg = damage(e, move, moveId, typeName, set, item, ability);
                if (dmg == null) continue;
                // Blocked by our ability: lo is pinned to 0 and stays 0 through the min. A later
                // set that isn't blocked can still raise hi.
                if (dmg[0] < 0) {
                    note = "immune (" + FormAbilityHelper.abilityDisplayNameFromId(e.myAbility) + ")";
                    lo = 0;
                    hi = Math.max(hi, 0);
                    continue;
                }
                // Zero max damage means a type immunity; an earlier ability note is kept.
                if (dmg[1] == 0 && note == null) note = "immune";
                lo = Math.min(lo, dmg[0]);
                hi = Math.max(hi, dmg[1]);
            }
            if (builds == 0 || lo == Integer.MAX_VALUE) continue;

            // The floor and ceil widen the range: lo 61 and hi 79 on maxHp 200 give 30% and 40%.
            int loPct = (int) Math.floor(lo * 100.0 / maxHp);
            int hiPct = (int) Math.ceil(hi * 100.0 / maxHp);
            // The survival case applies only at full HP.
            boolean sashNow = mySash && !multiHit && curHp >= maxHp;
            String ko;
            // A guaranteed KO needs even the lowest roll to reach current HP; the highest roll
            // alone gives "can KO".
            if (hi == 0) {
                ko = note != null ? "immune" : "no damage";
            } else if (lo >= curHp && !sashNow) {
                ko = "KOs you";
            } else if (hi >= curHp && !sashNow) {
                ko = "can KO you";
            } else {
                // Best case for them = highest roll; worst case for them = lowest roll.
                int best = Residual.hitsToKo(hpFrac, (double) hi / maxHp, per, sashNow, oneHp);
                int worst = Residual.hitsToKo(hpFrac, (double) lo / maxHp, per, sashNow, oneHp);
                if (best == 1) ko = worst == 1 ? "KOs you" : "can KO you";
                else if (best == 2) ko = worst == 2 ? "2HKO" : "2HKO roll";
                else if (best == 3 && worst == 3) ko = "3HKO";
                else ko = best >= 99 ? "no KO" : (best + "HKO+");
                // When the survival case stops a hit that would otherwise KO, it is named, as
                // Sturdy if that is our ability and as Sash otherwise; the else means no residual
                // tag is added in that case.
                if (sashNow && hi >= curHp) ko = ko + " (" + (norm(e.myAbility).equals("sturdy") ? "Sturdy" : "Sash") + ")";
                // Name the residual damage when it changes the hit count.
                else if (!e.myResidual.none() && (best != Residual.hitsToKo(hpFrac, (double) hi / maxHp, 0,
                        false, oneHp) || worst != Residual.hitsToKo(hpFrac, (double) lo / maxHp, 0,
                        false, oneHp))) {
                    ko = ko + " (" + e.myResidual.label() + ")";
                }
            }
            // An immunity note takes precedence over the remembered-move marker.
            report.byMove.put(moveId, new Threat(moveId, move.getDisplayName().getString(), shownType, true,
                    Math.min(100, loPct), Math.min(100, hiPct), ko, builds, report.totalBuilds, revealed,
                    priority, note != null ? note : (info.rememberedMoves.contains(moveId) ? "\u00bb" : null)));
        }
        // Ranked is built from byMove in insertion order and then sorted stably by maxPct, from
        // high to low.
        for (Threat t : report.byMove.values()) {
            if (t.damaging()) report.ranked.add(t);
        }
        report.ranked.sort((a, b) -> Integer.compare(b.maxPct(), a.maxPct()));
        return report;
    }

    /**
     * Min/max damage in HP points for one set, null when the move can't damage;
     * {-1, -1} when an ability blocks it.
     */
    private static int[] damage(Env e, MoveTemplate move, String moveId, String typeName,
             SmogonSets.Set set, String item, String ability) {
        // Locals copy Env fields. typeName is reassigned below, but the Env itself isn't modified
        // here.
        int level = e.level;
        FormData atkForm = e.atkForm;
        List<String> atkTypes = e.atkTypes;
        List<String> defTypes = e.defTypes;
        Pokemon target = e.target;
        FormData targetForm = e.targetForm;
        String myItem = e.myItem;
        String myAbility = e.myAbility;
        int maxHp = e.maxHp;
        int curHp = e.curHp;
        boolean myStatus = e.myStatus;
        String weather = e.weather;
        String terrain = e.terrain;
        Map<String, Integer> screens = e.screens;
        boolean oppBurned = e.oppBurned;
        boolean oppStatused = e.oppStatused;
        float oppRatio = e.oppRatio;
        int atkStageAtk = e.atkStageAtk;
        int atkStageSpa = e.atkStageSpa;
        int atkStageDef = e.atkStageDef;
        int myStageDef = e.myStageDef;
        int myStageSpd = e.myStageSpd;
        int myStageAtk = e.myStageAtk;
        // Fixed-damage moves.
        switch (moveId) {
            // Damage equals the attacker's level, so level 50 gives {50, 50}; it is {0, 0} when
            // any defender type is immune.
            case "seismictoss", "nightshade":
                return typeImmune(typeName, defTypes) ? new int[]{0, 0} : new int[]{level, level};
            // Half of current HP, at least 1: curHp 151 gives 75. This uses the curHp that perSet
            // may have overridden.
            case "superfang", "ruination", "naturesmadness":
                return typeImmune(typeName, defTypes) ? new int[]{0, 0}
                        : new int[]{Math.max(1, curHp / 2), Math.max(1, curHp / 2)};
            default:
                break;
        }

        // Base power, with variable-power moves resolved through MovePower.
        int power = (int) Math.floor(HiddenPowerHelper.opponentPower(move));
        if (MovePower.isVariable(moveId)) {
            MovePower.Ctx c = new MovePower.Ctx();
            c.atkWeight = MovePower.weight(atkForm, ability, item);
            c.defWeight = e.myWeight;
            Integer setSpeed = BuildInference.setSpeed(e.attacker, set.id());
            c.atkSpeed = setSpeed != null ? setSpeed : -1;
            c.defSpeed = e.mySpeed;
            c.atkHpRatio = oppRatio;
            c.defHpRatio = (float) curHp / Math.max(1, maxHp);
            c.atkItem = item;
            c.defStatus = e.myStatusId;       // DEFENDER's status
            c.atkStatus = e.oppStatusId;      // attacker's status
            c.atkBoosts = e.atkBoosts;
            // Positive priority means the attacker moves first. Otherwise speeds decide only when
            // both are known and differ, and Trick Room turns reverse the comparison; in any other
            // case the Ctx default is kept.
            if (move.getPriority() > 0) c.atkMovesFirst = true;
            else if (c.atkSpeed > 0 && c.defSpeed > 0 && c.atkSpeed != c.defSpeed) {
                boolean tr = BattleMessageSubscriber.getTrickRoomTurns() > 0;
                c.atkMovesFirst = tr ? c.atkSpeed < c.defSpeed : c.atkSpeed > c.defSpeed;
            }
            c.atkGrounded = MovePower.grounded(atkTypes, ability, item);
            c.defGrounded = e.myGrounded;
            c.faintedAllies = BattleRecap.faintedCount("opponent");
            BattleCounters.State counters = BattleCounters.get("opponent", e.attacker);
            c.timesHit = counters != null ? counters.timesHit : 0;
            c.atkAbility = ability;
            c.defAbility = myAbility;
            power = (int) Math.floor(MovePower.power(moveId, power, c));
        }
        // Non-positive power is treated as non-damaging, and compute0 skips the set.
        if (power <= 0) return null;

        // Mold Breaker family ignores the defender's ability.
        boolean moldBreaker = ability.equals("moldbreaker")
                || ability.equals("teravolt") || ability.equals("turboblaze");

        // Type-converting abilities retype the move and boost it 1.2x.
        double ateBoost = 1.0;
        // A converted move is retyped before the immunity, STAB and effectiveness checks, and gets
        // a 1.2x power boost.
        String ate = HiddenPowerHelper.abilityConvertedType(moveId, typeName, ability);
        if (ate != null) {
            typeName = ate;
            ateBoost = 1.2;
        }

        // Immunity by ability, then by type.
        String defAbility = moldBreaker ? "" : myAbility;
        // Thousand Arrows is exempt from the Levitate and Earth Eater ground immunity.
        boolean immuneByAbility = switch (defAbility) {
            case "levitate", "eartheater" -> "ground".equals(typeName) && !"thousandarrows".equals(moveId);
            case "flashfire", "wellbakedbody" -> "fire".equals(typeName);
            case "waterabsorb", "stormdrain", "dryskin" -> "water".equals(typeName);
            case "voltabsorb", "lightningrod", "motordrive" -> "electric".equals(typeName);
            case "sapsipper" -> "grass".equals(typeName);
            default -> false;
        };
        // {-1, -1} tells compute0 that our ability blocked the move and should be named.
        if (immuneByAbility) return new int[]{-1, -1}; // sentinel: "blocked by ability"

        double effectiveness = 1.0;
        // Effectiveness is the product of each defender type's factor: factors 2 and 0.5 give 1.0,
        // and any 0 factor gives 0.
        for (String t : defTypes) effectiveness *= TypeChart.getEffectivenessAgainstTypes(typeName, t, null);
        if (effectiveness <= 0) return new int[]{0, 0};
        // Wonder Guard blocks anything that isn't super effective.
        if ("wonderguard".equals(defAbility) && effectiveness <= 1.0) return new int[]{-1, -1};

        // Category + stat lines; Foul Play uses our attack, Body Press the attacker's defense.
        boolean physical = "physical".equalsIgnoreCase(move.getDamageCategory().getName());
        // Psyshock, Psystrike and Secret Sword are special but are checked against Defense.
        boolean usesDefStat = physical
                || moveId.equals("psyshock") || moveId.equals("psystrike") || moveId.equals("secretsword");
        int atk;
        // Foul Play uses our own Attack and our Attack stage.
        if (moveId.equals("foulplay")) {
            atk = (int) Math.floor(myStat(target, targetForm, Stats.ATTACK) * stageMult(myStageAtk));
        } else if (moveId.equals("bodypress")) {
            int base = SpeedTiers.baseStat(atkForm, Stats.DEFENCE);
            atk = (int) Math.floor(MoveDamagePreviewCalculator.calcNonHpStat(base, 31,
                    set.evs()[2], set.natureMult(2), level) * stageMult(atkStageDef));
        } else {
            Stat stat = physical ? Stats.ATTACK : Stats.SPECIAL_ATTACK;
            // EV and nature slot 1 is Attack and slot 3 is Special Attack; IVs are fixed at 31.
            int idx = physical ? 1 : 3;
            int base = SpeedTiers.baseStat(atkForm, stat);
            atk = (int) Math.floor(MoveDamagePreviewCalculator.calcNonHpStat(base, 31,
                    set.evs()[idx], set.natureMult(idx), level) * stageMult(physical ? atkStageAtk : atkStageSpa));
        }
        // The multipliers stack, each floored: 200 Attack with Huge Power becomes 400, and Choice
        // Band then makes it 600. Guts applies under any status.
        if (physical && (ability.equals("hugepower") || ability.equals("purepower"))) atk *= 2;
        if (physical && ability.equals("hustle")) atk = (int) Math.floor(atk * 1.5);
        if (physical && ability.equals("guts") && oppStatused) atk = (int) Math.floor(atk * 1.5);
        if ((physical && item.equals("choiceband")) || (!physical && item.equals("choicespecs")))
            atk = (int) Math.floor(atk * 1.5);
        // Defense or Special Defense is used according to usesDefStat, scaled by our matching
        // stage.
        int def = (int) Math.floor(myStat(target, targetForm, usesDefStat ? Stats.DEFENCE : Stats.SPECIAL_DEFENCE)
                * stageMult(usesDefStat ? myStageDef : myStageSpd));
        // Sand gives Rock types 1.5x Special Defense, and snow gives Ice types 1.5x Defense.
        if (!usesDefStat && defTypes.contains("rock") && weather.contains("sand"))
            def = (int) Math.floor(def * 1.5);
        if (usesDefStat && defTypes.contains("ice") && weather.contains("snow"))
            def = (int) Math.floor(def * 1.5);
        // && binds tighter than ||, so Eviolite applies to both categories, while Assault Vest
        // only applies to special hits.
        if (!usesDefStat && myItem.equals("assaultvest") || myItem.equals("eviolite"))
            def = (int) Math.floor(def * 1.5);
        // Fur Coat doubles Defense; Marvel Scale applies under any status of ours.
        if (usesDefStat && defAbility.equals("furcoat")) def *= 2;
        if (usesDefStat && defAbility.equals("marvelscale") && myStatus)
            def = (int) Math.floor(def * 1.5);

        // --- Power mults. ---
        double powerMod = ateBoost;
        // Knock Off gets 1.5x whenever we hold any item.
        if (moveId.equals("knockoff") && !myItem.isEmpty()) powerMod *= 1.5;
        // Unknown contact data counts as no contact.
        Boolean contactObj = MoveContactData.isContact(moveId);
        boolean contact = contactObj != null && contactObj;
        switch (ability) {
            // Technician tests the power after variable-power resolution.
            case "technician" -> { if (power <= 60) powerMod *= 1.5; }
            case "toughclaws" -> { if (contact) powerMod *= 1.3; }
            case "ironfist" -> { if (MoveDamagePreviewCalculator.isPunchingMove(moveId)) powerMod *= 1.2; }
            case "strongjaw" -> { if (MoveDamagePreviewCalculator.isBitingMove(moveId)) powerMod *= 1.5; }
            case "sharpness" -> { if (SLICING.contains(moveId)) powerMod *= 1.5; }
            case "transistor" -> { if ("electric".equals(typeName)) powerMod *= 1.3; }
            case "dragonsmaw" -> { if ("dragon".equals(typeName)) powerMod *= 1.5; }
            case "steelworker", "steelyspirit" -> { if ("steel".equals(typeName)) powerMod *= 1.5; }
            case "rockypayload" -> { if ("rock".equals(typeName)) powerMod *= 1.5; }
            case "waterbubble" -> { if ("water".equals(typeName)) powerMod *= 2.0; }
            case "sandforce" -> { if (weather.contains("sand")
                    && ("rock".equals(typeName) || "ground".equals(typeName) || "steel".equals(typeName))) powerMod *= 1.3; }
            // The pinch abilities need the attacker at or below about a third of its HP, and a
            // move of the matching type.
            case "blaze", "torrent", "overgrow", "swarm" -> { if (oppRatio <= 0.3334f
                    && (("blaze".equals(ability) && "fire".equals(typeName))
                    || ("torrent".equals(ability) && "water".equals(typeName))
                    || ("overgrow".equals(ability) && "grass".equals(typeName))
                    || ("swarm".equals(ability) && "bug".equals(typeName)))) powerMod *= 1.5; }
            default -> { }
        }

        // The power multipliers stack before the floor: 60 power with a 1.2 conversion and
        // Technician gives 108, and the result is at least 1.
        int effectivePower = Math.max(1, (int) Math.floor(power * powerMod));

        // Damage mults: STAB (Adaptability 2x), effectiveness, weather, terrain, burn, screens, items.
        double mod = 1.0;
        // STAB gives 1.5x, or 2x with Adaptability.
        if (atkTypes.contains(typeName)) mod *= ability.equals("adaptability") ? 2.0 : 1.5;
        mod *= effectiveness;
        // Rain favors water and halves fire; sun, matched by "sun" or "harsh", does the reverse.
        if (weather.contains("rain")) mod *= ("water".equals(typeName) ? 1.5 : ("fire".equals(typeName) ? 0.5 : 1.0));
        else if (weather.contains("sun") || weather.contains("harsh"))
            mod *= ("fire".equals(typeName) ? 1.5 : ("water".equals(typeName) ? 0.5 : 1.0));

        // This grounding check only looks at the Flying type and Levitate, unlike the MovePower
        // check used for Ctx.
        boolean attackerGrounded = !atkTypes.contains("flying") && !ability.equals("levitate");
        boolean targetGrounded = MovePower.grounded(defTypes, defAbility, myItem);
        // The terrain boost requires a grounded attacker.
        if (attackerGrounded && ((terrain.contains("electric") && "electric".equals(typeName))
                || (terrain.contains("grassy") && "grass".equals(typeName))
                || (terrain.contains("psychic") && "psychic".equals(typeName)))) mod *= 1.3;
        // Misty terrain halves Dragon moves against a grounded target; Grassy terrain halves
        // Earthquake and Bulldoze.
        if (terrain.contains("misty") && targetGrounded && "dragon".equals(typeName)) mod *= 0.5;
        if (terrain.contains("grassy") && (moveId.equals("earthquake") || moveId.equals("bulldoze"))) mod *= 0.5;
        // Burn halves physical damage unless the attacker has Guts or the move is Facade.
        if (physical && oppBurned && !ability.equals("guts") && !moveId.equals("facade")) mod *= 0.5;
        // Screens halve damage unless the attacker has Infiltrator; Aurora Veil covers both
        // categories.
        if (screens != null && !ability.equals("infiltrator")
                && ((screens.getOrDefault("Aurora Veil", 0) > 0)
                || (physical && screens.getOrDefault("Reflect", 0) > 0)
                || (!physical && screens.getOrDefault("Light Screen", 0) > 0))) mod *= 0.5;

        // Held item mults.
        if (item.equals("lifeorb")) mod *= 1.3;
        else if (item.equals("expertbelt") && effectiveness > 1.0) mod *= 1.2;
        else if (item.endsWith("mask") && (item.startsWith("wellspring") || item.startsWith("hearthflame")
                || item.startsWith("cornerstone"))) mod *= 1.2;
        else if (typeName.equals(MovePower.typeBoostItem(item))) mod *= 1.2;
        // 1.333251953125 equals 5461/4096; it applies only on super-effective hits.
        if ((moveId.equals("collisioncourse") || moveId.equals("electrodrift")) && effectiveness > 1.0) mod *= 1.333251953125;
        // Tinted Lens doubles not-very-effective damage.
        if (ability.equals("tintedlens") && effectiveness < 1.0) mod *= 2.0;

        // --- Defender ability mults. ---
        double defMod = 1.0;
        // Full HP is measured against curHp, which perSet may override.
        boolean fullHp = curHp >= maxHp;
        switch (defAbility) {
            case "multiscale", "shadowshield" -> { if (fullHp) defMod *= 0.5; }
            case "filter", "solidrock", "prismarmor" -> { if (effectiveness > 1.0) defMod *= 0.75; }
            case "thickfat" -> { if ("fire".equals(typeName) || "ice".equals(typeName)) defMod *= 0.5; }
            case "heatproof", "waterbubble" -> { if ("fire".equals(typeName)) defMod *= 0.5; }
            case "icescales" -> { if (!physical) defMod *= 0.5; }
            // Fluffy on a contact Fire move gives 0.5 × 2.0 = 1.0.
            case "fluffy" -> { if (contact) defMod *= 0.5; if ("fire".equals(typeName)) defMod *= 2.0; }
            case "purifyingsalt" -> { if ("ghost".equals(typeName)) defMod *= 0.5; }
            // Dry Skin takes 1.25x from fire.
            case "dryskin" -> { if ("fire".equals(typeName)) defMod *= 1.25; }
            default -> { }
        }
        mod *= defMod;

        // Multi-hit moves: max sums every hit at the high roll, min sums the minimum hit count
        // at the 0.85 roll.
        int[] hitRange = MoveDamagePreviewCalculator.hitRange(moveId);
        int[] hitPowers = MoveDamagePreviewCalculator.hitPowers(moveId);
        int minHits = 1;
        int maxHits = 1;
        if (hitRange != null) {
            minHits = hitRange[0];
            maxHits = hitRange[1];
            if (ability.equals("skilllink")) minHits = maxHits;
        }

        // atk and def are floored at 1 before the base formula; a non-positive base returns {0,
        // 0}.
        int base = MoveDamagePreviewCalculator.calcBaseDamage(level, effectivePower, Math.max(1, atk), Math.max(1, def));
        if (base <= 0) return new int[]{0, 0};
        int lo = 0;
        int hi = 0;
        // hi adds every one of maxHits at the full roll, while lo adds only the first minHits at
        // the 0.85 roll. A range of {2, 5} with 20 per hit and 17 at the low roll gives hi 100 and
        // lo 34.
        for (int i = 0; i < maxHits; i++) {
            int hitBase = base;
            if (hitPowers != null && hitPowers.length > 1) {
                // Per-hit base power, the last entry repeating.
                int p = hitPowers[Math.min(i, hitPowers.length - 1)];
                hitBase = MoveDamagePreviewCalculator.calcBaseDamage(level, Math.max(1, (int) Math.floor(p * powerMod)), Math.max(1, atk), Math.max(1, def));
            }
            // Each hit is at least 1: hitBase 50 with mod 1.5 gives 75, and 63 at the low roll.
            int one = Math.max(1, (int) Math.floor(hitBase * mod));
            int oneLo = Math.max(1, (int) Math.floor(hitBase * mod * 0.85));
            hi += one;
            if (i < minHits) lo += oneLo;
        }
        return new int[]{lo, hi};
    }


    /**
     * True if any single defender type has a factor of 0 or less.
     */
    private static boolean typeImmune(String typeName, List<String> defTypes) {
        for (String t : defTypes) if (TypeChart.getEffectivenessAgainstTypes(typeName, t, null) <= 0f) return true;
        return false;
    }

    /** Severity color for a damage percentage. */
    public static int pctColor(int pct) {
        // The tiers are 100 and above, 50–99, 25–49, and below 25.
        if (pct >= 100) return 0xFF5555;
        if (pct >= 50) return 0xFFAA55;
        return pct >= 25 ? 0xF8D030 : 0x7CE38B;
    }
}
