package name.modid.client;

import com.cobblemon.mod.common.api.moves.Move;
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

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** Offense-side decision logic — for every move, given what we know of the front opponent:
 *  how much it does, whether it KOs / picks off residual damage, whether setting up first changes
 *  the math, which move is best now, and whether the foe can punish us first. Display-agnostic:
 *  {@link #lines} shapes the result for the move tooltips. */
public final class MoveAdvisor {

    public static final int GOLD   = 0xFFFFD700;
    public static final int DANGER = 0xFFFF5C5C;
    public static final int PLAN   = 0xFF9FC8E0;

    /** One line of plan math: percentages, a KO read that already includes any residual chip, and
     *  an optional note (e.g. "they hit you first"). */
    public record Plan(String label, int minPct, int maxPct, int koSure, int koAny, int builds, String note) {
        public String koText() { return MoveAdvisor.koText(koSure, koAny, builds, maxPct); }
    }

    /** Evaluation of one of our moves against the current opponent. */
    public record Eval(String moveId, String displayName, String typeName, boolean damaging,
                       int minPct, int maxPct, int koSure, int koAny, int builds, int priority,
                       boolean immune, List<Plan> plans) {

        public String pctText() { return immune ? "immune" : minPct + "–" + maxPct + "%"; }
        public String koText()  { return MoveAdvisor.koText(koSure, koAny, builds, maxPct); }

        public String name() { return displayName; }
    }

    /** Per-move evaluations plus the best-move pick and danger warning for the current matchup. */
    public static final class Advice {
        public final Map<String, Eval> byMove = new LinkedHashMap<>();
        public String bestId, bestReason, danger;
        public int dangerColor;
        public String opponentName = "";
        public float opponentHp = 1f;
    }

    private MoveAdvisor() {}

    /**
     * The two fields are written separately without a lock, so a reader can briefly pair a new
     * value with the old timestamp; at worst that changes when the next recompute happens.
     */
    private static volatile Advice cached;
    private static volatile long cachedAt;

    /**
     * Every map key and id comparison goes through this, so "Swords Dance", "swords-dance" and
     * "SwordsDance" all become "swordsdance"; null becomes "".
     */
    static String norm(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    /**
     * With no builds, one sure KO is enough for red. Otherwise red needs every build surely KO'd,
     * grey means no KO at all, and anything in between is orange.
     */
    public static int koColor(int sure, int any, int builds) {
        int want = Math.max(1, builds);
        if (sure > 0 && sure >= want) return 0xFFFF5555;
        if (sure <= 0 && any <= 0)    return 0xFFB8B8B8;
        return 0xFFFFAA55;
    }

    /** KO phrasing from {@code sure}/{@code any} across {@code builds}. */
    static String koText(int sure, int any, int builds, int maxPct) {
        // builds is 0 when there are no candidate sets, so sure and any act as yes/no flags here.
        if (builds <= 0) return sure > 0 ? "KO" : any > 0 ? "KO possible" : "";
        if (sure >= builds) return "KOs all " + builds;
        // For example, sure=2, any=3, builds=4 gives "KOs 2/4 (3 w/ roll)".
        if (sure > 0) return "KOs " + sure + "/" + builds + (any > sure ? " (" + any + " w/ roll)" : "");
        return any > 0 ? "KO roll " + any + "/" + builds : "";
    }

    /** Evaluation for a move, looked up by id or display name; null when there is no advice. */
    public static Eval evalFor(String moveIdOrName) {
        Advice a = current();
        if (a == null || moveIdOrName == null) return null;
        // byMove keys are normalized ids. A tooltip that passes a display name falls back to
        // resolving the id from that name.
        Eval e = a.byMove.get(norm(moveIdOrName));
        if (e == null) {
            String id = MoveContactData.resolveMoveIdByDisplayName(moveIdOrName);
            if (id != null) e = a.byMove.get(norm(id));
        }
        return e;
    }

    /** Cached advice, recomputed at most every 400 ms; null when there is no live matchup. */
    public static Advice current() {
        long now = System.currentTimeMillis();
        Advice a = cached;
        // A null result (no battle, option off, or a failure) is never served from the cache, so
        // compute() runs again on every call until it yields advice.
        if (a != null && now - cachedAt < 400) return a;
        // Any failure while computing means "no advice" rather than an exception escaping into
        // tooltip rendering.
        try { a = compute(); } catch (Throwable t) { a = null; }
        cached = a;
        cachedAt = now;
        return a;
    }

    /** Stat for {@code stat} from {@code pokemon}; battle-only forms use their own computed stat
     *  when one is available, everything else uses {@link Pokemon#getStat}. */
    static int stat(Pokemon pokemon, FormData formData, Stat stat) {
        if (formData != null && FormAbilityHelper.isBattleOnlyForm(formData)) {
            int v = SpeedTiers.computeOwnStat(pokemon, formData, stat);
            if (v > 0) return v;
        }
        return pokemon.getStat(stat);
    }

    /** The opponent's side of a damage preview: {@code oppBp} in {@code oppForm}, of {@code oppTypes},
     *  at {@code oppRatio} of its HP. */
    static MoveDamagePreviewCalculator.DefenceContext defence(ClientBattlePokemon oppBp, FormData oppForm,
                                                              List<String> oppTypes, float oppRatio) {
        // The opponent's grounded flag comes from its types only, unlike ours, which also checks
        // Levitate.
        return new MoveDamagePreviewCalculator.DefenceContext(
                Math.max(1, oppBp.getLevel()),
                SpeedTiers.baseStat(oppForm, Stats.HP),
                SpeedTiers.baseStat(oppForm, Stats.DEFENCE),
                SpeedTiers.baseStat(oppForm, Stats.SPECIAL_DEFENCE),
                oppBp.getMaxHp(), oppBp.isHpFlat(),
                SpeedTiers.stageFor("opponent", oppBp, "defense"),
                SpeedTiers.stageFor("opponent", oppBp, "special-defense"),
                oppRatio,
                !oppTypes.contains("flying"),
                oppTypes.contains("rock"));
    }

    /** Registry path of the held item (as tracked in battle), or empty when it was lost, nothing is
     *  held, or the lookup fails. */
    static String itemPath(Pokemon mine, ClientBattlePokemon myBp) {
        try {
            ItemAbilityTracker.State st = ItemAbilityTracker.get("player", myBp);
            class_1799 stack = mine.heldItem();
            // A lost item wins over both the tracker's item name and the party stack.
            if (st != null && st.itemLost) return "";
            if (st != null && st.itemName != null) stack = ItemLookup.byDisplayName(st.itemName);
            if (stack == null || stack.method_7960()) return "";
            // Only the registry path is returned, without the namespace, so item checks further
            // down compare against bare names.
            class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
            return id != null ? id.method_12832() : "";
        } catch (Throwable t) { return ""; }
    }

    private static Advice compute() {
        if (!ExtrasPlusConfig.get().moveAdvisor) return null;
        ClientBattlePokemon myBp = MoveInsights.activeMine();
        ClientBattlePokemon oppBp = MoveInsights.activeOpponent();
        Pokemon mine = (myBp != null) ? PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(myBp) : null;
        if (mine == null || oppBp == null) return null;

        Advice advice = new Advice();
        advice.opponentName = oppBp.getDisplayName().getString();
        FormData myForm = FormAbilityHelper.effectiveBattleForm(myBp, "player");
        if (myForm == null) myForm = mine.getForm();

        FormData oppForm = FormAbilityHelper.effectiveBattleForm(oppBp, "opponent");
        if (oppForm == null) oppForm = oppBp.getSpecies().getStandardForm();

        List<String> myTypes = new ArrayList<>();
        for (ElementalType t : FormAbilityHelper.types(myForm)) myTypes.add(norm(t.getName()));
        List<String> oppTypes = new ArrayList<>();
        for (ElementalType t : FormAbilityHelper.types(oppForm)) oppTypes.add(norm(t.getName()));

        // Effective attacker ability: stock unless the tracker reports a temporary one.
        String ability = "";
        try {
            // The stock name is only lowercased and may still contain spaces. A temporary ability
            // is fully normalized, so later ability checks call norm() again.
            ability = mine.getAbility().getName().toLowerCase(Locale.ROOT);
            ItemAbilityTracker.State st = ItemAbilityTracker.get("player", myBp);
            if (st != null && st.abilityTemporary && st.abilityId != null) ability = norm(st.abilityId);
        } catch (Throwable ignored) {}

        String status = null;
        try { status = myBp.getStatus() != null ? myBp.getStatus().getShowdownName() : null; } catch (Throwable ignored) {}

        float myRatio = ratio(myBp);
        float oppRatio = ratio(oppBp);
        advice.opponentHp = oppRatio;
        int atkStage = SpeedTiers.stageFor("player", myBp, "attack");
        int spaStage = SpeedTiers.stageFor("player", myBp, "special-attack");
        int defStage = SpeedTiers.stageFor("player", myBp, "defense");
        String item = itemPath(mine, myBp);
        // Flyers and Levitate users aren't grounded.
        boolean grounded = !myTypes.contains("flying") && !norm(ability).equals("levitate");

        // Attacker stats, using the battle-only form's own stats where applicable.
        int atk  = stat(mine, myForm, Stats.ATTACK);
        int spa  = stat(mine, myForm, Stats.SPECIAL_ATTACK);
        int def  = stat(mine, myForm, Stats.DEFENCE);
        MoveDamagePreviewCalculator.DefenceContext defence = defence(oppBp, oppForm, oppTypes, oppRatio);

        // Candidate sets for the opponent and the residual chip it takes each turn.
        BuildInference.Info info = BuildInference.info(oppBp);
        // With no candidate sets, counts() falls back to the plain preview numbers.
        List<SmogonSets.Set> candidates = info != null ? info.candidates : List.of();
        double residual = residualPct(oppBp, oppTypes, info);
        String residualLabel = residualLabel(oppBp, oppTypes, info);
        String setupId = null;
        // Only the first setup move in moveset order gets a plan line. SETUP's own order plays no
        // part.
        for (Move mv : mine.getMoveSet().getMoves())
            if (mv != null && SETUP.containsKey(norm(mv.getTemplate().getName()))) { setupId = norm(mv.getTemplate().getName()); break; }

        // The opponent's most damaging move against us drives the danger warning.
        ThreatCalc.Report threats = ThreatCalc.compute(oppBp, mine, myBp, myForm);
        ThreatCalc.Threat worst = threats != null ? threats.worst() : null;

        Eval best = null;
        double bestScore = -1;
        // When the foe can KO us, count how many of its builds outspeed us.
        boolean danger = false;
        int fasterBuilds = 0, totalBuilds = 0;
        // Danger is flagged when their best hit reaches our current HP rounded to a whole percent.
        // At 37.4% HP we use 37, so a 37% max roll counts.
        if (worst != null && worst.maxPct() >= Math.round(myRatio * 100) && worst.maxPct() > 0) {
            danger = true;
            SpeedTiers.Report sr = SpeedTiers.lastReport;
            if (sr != null && sr.mySpeed != null) {
                totalBuilds = sr.builds.size();
                for (SpeedTiers.Tier b : sr.builds)
                    if (((SpeedTiers.verdictColor(sr, b.speed())) & 0xFFFFFF) == 0xFF5C5C) fasterBuilds++;
            }
        }

        // Per-move evaluation
        for (Move mv : mine.getMoveSet().getMoves()) {
            if (mv == null) continue;
            MoveTemplate template = mv.getTemplate();
            String id = norm(template.getName());
            String typeName = norm(HiddenPowerHelper.effective(template, mine).getName());
            int priority = template.getPriority();
            // Status and zero-power moves get a non-damaging Eval with no score, so they can never
            // be the best move.
            if (BuildInference.isStatus(template) || HiddenPowerHelper.power(template, mine) <= 0) {
                advice.byMove.put(id, new Eval(id, template.getDisplayName().getString(), typeName,
                        false, 0, 0, 0, 0, 0, priority, false, List.of()));
                continue;
            }

            // Type immunity is a type property, not a damage roll. An immune move is excluded from
            // best-move selection and carries no KO/plan line of its own.
            float eff = 1f;
            // Effectiveness is the product over the opponent's types, so one 0 multiplier (for
            // example 2 × 0) makes the move immune.
            for (String t : oppTypes) eff *= TypeChart.getEffectivenessAgainstTypes(typeName, t, null);
            if (eff <= 0f) {
                // Immune moves still count as damaging, so the danger line still shows on their
                // tooltip, but they skip scoring.
                advice.byMove.put(id, new Eval(id, template.getDisplayName().getString(), typeName,
                        true, 0, 0, 0, 0, candidates.size(), priority, true, List.of()));
                continue;
            }

            float stab = myTypes.contains(typeName) ? 1.5f : 1f;
            MoveDamagePreviewCalculator.AttackContext attack = new MoveDamagePreviewCalculator.AttackContext(
                    Math.max(1, myBp.getLevel()), atk, spa,
                    atkStage, spaStage, status, grounded, item, ability, myRatio, def, defStage);

            // LAST_INPUT and LAST_RESULT are cleared first so that a preview which records nothing
            // can't hand back the previous move's data. The finally block turns QUIET off even if
            // the preview throws.
            DamageRefiner.QUIET.set(true); DamageRefiner.LAST_INPUT.set(null); DamageRefiner.LAST_RESULT.set(null);
            MoveDamagePreviewCalculator.DamagePreview pv;
            DamageRefiner.Input in; DamageRefiner.Result refined;
            try {
                pv = MoveDamagePreviewCalculator.calculatePreview(attack, defence, template, eff, stab);
                in = DamageRefiner.LAST_INPUT.get(); refined = DamageRefiner.LAST_RESULT.get();
            } finally { DamageRefiner.QUIET.set(false); }
            // A move without a preview gets no Eval at all, so its tooltip shows no advisor lines.
            if (pv == null) continue;

            int sure, any, builds;
            if (refined != null && refined.builds() > 0) {
                sure = refined.ohkoSure(); any = refined.ohkoAny(); builds = refined.builds();
            } else {
                // No opponent plausibility read (nothing revealed) — keep the key-based answer so we still have a KO read.
                sure = "move.battleinfo.ko.one_hit".equals(pv.koTextKey()) ? 1 : 0;
                any  = (sure > 0 || "move.battleinfo.ko.possible".equals(pv.koTextKey())) ? 1 : 0;
                builds = 0;
            }

            // Plans: chip-inclusive one-shot, two hits, and the setup line.
            List<Plan> plans = new ArrayList<>();
            // Chip under 0.5% is ignored. The chip line appears only when it raises the sure or
            // possible count over the bare hit.
            if (residual > 0.5 && in != null) {
                int[] c = counts(in, oppBp, oppForm, candidates, oppRatio, 1, residual, pv);
                if (c[1] > any || c[0] > sure) // only worth showing when the chip improves the read
                    plans.add(new Plan("+ end of turn (" + residualLabel + ")", c[2], c[3], c[0], c[1], candidates.size(), null));
            }
            if (in != null && sure < Math.max(1, builds)) { // only when one hit doesn't surely KO every build
                // The chip is added once across both hits, not once per hit.
                int[] c = counts(in, oppBp, oppForm, candidates, oppRatio, 2, residual > 0.5 ? residual : 0.0, pv);
                plans.add(new Plan("Two hits" + (residual > 0.5 ? " + chip" : ""),
                        c[2], c[3], c[0], c[1], candidates.size(), null));
            }
            // A setup move gets no "after setting up" line of its own.
            if (setupId != null && !setupId.equals(id)) {
                int[] boost = SETUP.get(setupId);
                boolean physical = "physical".equalsIgnoreCase(template.getDamageCategory().getName());
                int add = physical ? boost[0] : boost[1];
                // Body Press uses Defense and Foul Play the target's Attack, so an attack-boost plan
                // doesn't apply to either.
                if (add > 0 && !"bodypress".equals(id) && !"foulplay".equals(id)) {
                    // Stages cap at +6. Swords Dance from +5 gives +6, and Belly Drum from any
                    // stage also gives +6.
                    int ba = physical ? ("bellydrum".equals(setupId) ? 6 : Math.min(6, atkStage + add)) : atkStage;
                    int bs = physical ? spaStage : Math.min(6, spaStage + add);
                    MoveDamagePreviewCalculator.AttackContext bAtk = new MoveDamagePreviewCalculator.AttackContext(
                            Math.max(1, myBp.getLevel()), atk, spa,
                            ba, bs, status, grounded, item, ability, myRatio, def, defStage);
                    // HYPOTHETICAL marks this preview as an imagined boost. Both flags are cleared
                    // in finally whatever happens.
                    DamageRefiner.QUIET.set(true); DamageRefiner.HYPOTHETICAL.set(true);
                    MoveDamagePreviewCalculator.DamagePreview bp; DamageRefiner.Input bIn;
                    try {
                        bp = MoveDamagePreviewCalculator.calculatePreview(bAtk, defence, template, eff, stab);
                        bIn = DamageRefiner.LAST_INPUT.get();
                    } finally { DamageRefiner.QUIET.set(false); DamageRefiner.HYPOTHETICAL.set(false); }
                    if (bp != null && bIn != null) {
                        // The setup line is a single boosted hit with no chip.
                        int[] c = counts(bIn, oppBp, oppForm, candidates, oppRatio, 1, 0.0, bp);
                        String setupName;
                        try { setupName = Moves.getByName(setupId).getDisplayName().getString(); }
                        catch (Throwable t) { setupName = FormAbilityHelper.prettyId(setupId); }
                        String note = (worst != null && worst.maxPct() > 0)
                                ? "they hit you first: up to " + worst.maxPct() + "%" : null;
                        plans.add(new Plan("After " + setupName + " (+" + (physical ? ba : bs) + ")",
                                c[2], c[3], c[0], c[1], candidates.size(), note));
                    }
                }
            }

            Eval me = new Eval(id, template.getDisplayName().getString(), typeName, true,
                    pv.minPercent(), pv.maxPercent(), sure, any, builds, priority, false, plans);
            advice.byMove.put(id, me);

            // Score: sure KOs, then possible KOs, then average damage. A priority move that can KO
            // gets a bonus when we're in danger; moves without PP are never picked.
            double n = Math.max(1, builds);
            // With builds=4, sure=2, any=3 and a 40–48% roll, the score is 500 + 300 + 44 = 844.
            // The +1500 bonus outranks any non-priority move. A move with no PP scores -1, which
            // never beats the starting bestScore. Ties keep the earlier move.
            double score = 1000.0 * sure / n + 400.0 * any / n + (pv.minPercent() + pv.maxPercent()) / 2.0;
            if (danger && priority > 0 && any > 0) score += 1500;
            if (mv.getCurrentPp() <= 0) score = -1;
            if (score > bestScore) { bestScore = score; best = me; }
        }

        // A pick whose max is 0% is not worth recommending, so bestId stays null.
        if (best != null && best.maxPct() > 0) {
            advice.bestId = best.moveId();
            int n = best.builds();
            if (n > 0 && best.koSure() >= n)        advice.bestReason = "KOs all " + n + " builds";
            else if (best.koSure() > 0 && n > 0)    advice.bestReason = "KOs " + best.koSure() + "/" + n + " builds";
            else if (best.koAny() > 0 && n > 0)     advice.bestReason = "KO roll vs " + best.koAny() + "/" + n + " builds";
            else                                    advice.bestReason = "most damage (" + best.pctText() + ")";
            if (danger && best.priority() > 0 && best.koAny() > 0) advice.bestReason += ", before they can hit";
        }
        if (danger) {
            // Their move comes first either through priority or because at least one build
            // outspeeds us. That choice sets the warning colour: red if they move first, orange
            // otherwise.
            boolean theyFirst = (worst.priority() > 0) || fasterBuilds > 0;
            if (worst.priority() > 0)      advice.danger = "⚠ " + worst.name() + " (+" + worst.priority() + ") can KO you before you move";
            else if (fasterBuilds > 0 && fasterBuilds >= totalBuilds) advice.danger = "⚠ " + worst.name() + " can KO you, and they move first";
            else if (fasterBuilds > 0)     advice.danger = "⚠ " + worst.name() + " can KO you first (faster in " + fasterBuilds + "/" + totalBuilds + " builds)";
            else                           advice.danger = "⚠ " + worst.name() + " can KO you (you move first)";
            advice.dangerColor = theyFirst ? DANGER : 0xFFFFAA55;
        }
        return advice;
    }

    /** Setup move → stages it adds, as {physical, special}. */
    private static final Map<String, int[]> SETUP = new LinkedHashMap<>();
    static {
        SETUP.put("swordsdance",  new int[]{2, 0});
        SETUP.put("nastyplot",    new int[]{0, 2});
        SETUP.put("shellsmash",   new int[]{2, 2});
        SETUP.put("filletaway",   new int[]{2, 2});
        SETUP.put("tailglow",     new int[]{0, 3});
        SETUP.put("bellydrum",    new int[]{6, 0});
        SETUP.put("geomancy",     new int[]{0, 2});
        SETUP.put("dragondance",  new int[]{1, 0});
        SETUP.put("calmmind",     new int[]{0, 1});
        SETUP.put("quiverdance",  new int[]{0, 1});
        SETUP.put("workup",       new int[]{1, 1});
        SETUP.put("bulkup",       new int[]{1, 0});
        SETUP.put("coil",         new int[]{1, 0});
        SETUP.put("honeclaws",    new int[]{1, 0});
        SETUP.put("tidyup",       new int[]{1, 0});
        SETUP.put("growth",       new int[]{1, 1});
        SETUP.put("victorydance", new int[]{1, 0});
        SETUP.put("takeheart",    new int[]{0, 1});
        SETUP.put("torchsong",    new int[]{0, 1});
    }

    /** One tooltip line: left text and color, right text and color. */
    public record Line(String left, int leftColor, String right, int rightColor) {}

    /** Tooltip lines for one of our moves: best-move badge, plan lines, danger warning. */
    public static List<Line> lines(String moveIdOrName) {
        List<Line> out = new ArrayList<>();
        Advice a = current();
        Eval e = evalFor(moveIdOrName);
        if (a == null || e == null) return out;
        // The badge appears only on the tooltip of the move whose id matches bestId.
        if (e.moveId().equals(a.bestId))
            out.add(new Line("★ Best move", GOLD, a.bestReason == null ? "" : a.bestReason, GOLD));
        for (Plan p : e.plans()) {
            String ko = p.koText();
            out.add(new Line(p.label(), PLAN,
                    p.minPct() + "–" + p.maxPct() + "%" + (ko.isEmpty() ? "" : "  " + ko),
                    koColor(p.koSure(), p.koAny(), p.builds())));
            if (p.note() != null) out.add(new Line("   " + p.note(), 0xFF8A8A8A, "", 0));
        }
        // Non-damaging moves never carry the danger warning.
        if (a.danger != null && e.damaging())
            out.add(new Line(a.danger, a.dangerColor, "", 0));
        return out;
    }

    /** HP fraction (0..1), whether the battle reports flat HP or a percentage. */
    static float ratio(ClientBattlePokemon bp) {
        try {
            // Flat HP is divided by max HP. A value above 1.0001 is read as a percentage, so 75
            // becomes 0.75. The result is kept at least 0.001, so a fainted or zero reading never
            // returns 0.
            float r = bp.isHpFlat() && bp.getMaxHp() > 0 ? bp.getHpValue() / bp.getMaxHp() : bp.getHpValue();
            return r > 1.0001f ? r / 100f : Math.max(0.001f, Math.min(1f, r));
        } catch (Throwable t) { return 1f; }
    }

    /** Damage over {@code hitsInRow} hits plus {@code extraPct} of residual chip, across every
     *  candidate set (or the preview when there are none), returning {sure, any, minPct, maxPct}
     *  with the percentages capped at the opponent's current HP. */
    private static int[] counts(DamageRefiner.Input in, ClientBattlePokemon oppBp, FormData oppForm,
                                List<SmogonSets.Set> candidates, float oppRatio, int hitsInRow,
                                double extraPct, MoveDamagePreviewCalculator.DamagePreview pv) {
        // With no candidates, a 30–36% preview, two hits, 6.25% chip and 70% HP give 66.25–78.25:
        // that is not a sure KO but is a possible one.
        double hpPct = oppRatio * 100;
        int sure = 0, any = 0;
        double lo = Double.MAX_VALUE, hi = 0;
        if (candidates.isEmpty()) {
            lo = pv.minPercent() * hitsInRow + extraPct;
            hi = pv.maxPercent() * hitsInRow + extraPct;
            sure = lo >= hpPct ? 1 : 0;
            any  = hi >= hpPct ? 1 : 0;
        } else {
            for (SmogonSets.Set s : candidates) {
                double[] mn = DamageRefiner.percentForSet(in, oppBp, oppForm, s, in.minHits(), oppRatio);
                // The low end comes from the minimum hit count and the high end from the maximum.
                // The first result is reused when both counts are equal.
                double[] mx = (in.maxHits() == in.minHits()) ? mn
                        : DamageRefiner.percentForSet(in, oppBp, oppForm, s, in.maxHits(), oppRatio);
                // A set whose damage can't be computed is skipped. Callers still report
                // candidates.size() as the build total.
                if (mn == null || mx == null) continue;
                double l = mn[0] * hitsInRow + extraPct;
                double h = mx[1] * hitsInRow + extraPct;
                lo = Math.min(lo, l); hi = Math.max(hi, h);
                if (l >= hpPct) sure++;
                if (h >= hpPct) any++;
            }
            // If every set was skipped, lo is set to 0 instead of staying at MAX_VALUE.
            if (lo == Double.MAX_VALUE) lo = 0;
        }
        // Percentages can't exceed the opponent's HP rounded up. At 42.3% HP the cap is 43, lo is
        // floored and hi is ceiled.
        int cap = (int) Math.ceil(hpPct);
        return new int[]{sure, any, (int) Math.min(cap, Math.floor(lo)), (int) Math.min(cap, Math.ceil(hi))};
    }

    // ── End-of-turn residual ────────────────────────────────────────────────

    private static String statusId(ClientBattlePokemon bp) {
        try { return bp.getStatus() == null ? "" : norm(bp.getStatus().getShowdownName()); }
        catch (Throwable t) { return ""; }
    }

    private static boolean sandImmune(List<String> types) {
        return types.contains("rock") || types.contains("ground") || types.contains("steel");
    }

    /** Net end-of-turn damage the defender takes, in %HP (negative = regains): sand, burn, poison,
     *  Leftovers/Black Sludge and Grassy Terrain, with Magic Guard and the sand-immune abilities
     *  taken into account when revealed. */
    static double residualPct(ClientBattlePokemon bp, List<String> types, BuildInference.Info info) {
        double pct = 0.0;
        String weather = norm(BattleMessageSubscriber.getCurrentWeather());
        String ability = (info != null && info.revealedAbility != null) ? norm(info.revealedAbility) : "";
        // Once Magic Guard is revealed, residual is 0, and Leftovers healing is dropped along with
        // the chip.
        if (ability.equals("magicguard")) return 0.0;
        // 6.25% is 1/16 of max HP.
        if (weather.contains("sand") && !sandImmune(types)
                && !ability.equals("sandveil") && !ability.equals("sandrush")
                && !ability.equals("sandforce") && !ability.equals("overcoat"))
            pct += 6.25;
        String status = statusId(bp);
        if (status.equals("brn")) pct += 6.25;
        else if (status.equals("psn") || status.equals("tox"))
            pct += ability.equals("poisonheal") ? -12.5 : 12.5;
        String item = ItemAbilityTracker.knownItemName("opponent", bp);
        // Black Sludge heals only poison types. On others it adds nothing here.
        if (item != null && (norm(item).equals("leftovers")
                || (norm(item).equals("blacksludge") && types.contains("poison"))))
            pct -= 6.25;
        if (norm(BattleMessageSubscriber.getCurrentTerrain()).contains("grassy")
                && !types.contains("flying")) pct -= 6.25;
        return pct;
    }

    /** e.g. "sand, burn" for the line label — empty when nothing residual applies. */
    static String residualLabel(ClientBattlePokemon bp, List<String> types, BuildInference.Info info) {
        List<String> parts = new ArrayList<>();
        String weather = norm(BattleMessageSubscriber.getCurrentWeather());
        // The label ignores abilities, items and terrain, so it can name sand even when
        // residualPct left it out.
        if (weather.contains("sand") && !sandImmune(types)) parts.add("sand");
        String status = statusId(bp);
        if (status.equals("brn")) parts.add("burn");
        else if (status.equals("psn")) parts.add("poison");
        else if (status.equals("tox")) parts.add("toxic");
        return String.join(", ", parts);
    }
}
