package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_2588;

/**
 * Deduces an opposing Pokémon's likely item/ability/moveset from what the battle already
 * shows, by casting out the sets that can no longer be true.
 *
 * Starts from Smogon builds and removes candidates when evidence contradicts them: revealed
 * items, abilities and moves, memory from earlier battles, two different moves without
 * switching (Choice items), status moves (Assault Vest), turn order against known Speed
 * (Choice Scarf), damage dealt and taken, a switch-in without Stealth Rock damage
 * (Heavy-Duty Boots), no end-of-turn heal (Leftovers / Black Sludge), no Life Orb recoil,
 * and contact without Rocky Helmet / Rough Skin / Iron Barbs damage.
 */
public final class BuildInference {
    private BuildInference() {}

    // Debug output, enabled with -Dcbeplus.debug=true.
    static void dbg(String s) {
        // The property is read on every call, so it can be switched on while running.
        if (Boolean.getBoolean("cbeplus.debug")) System.out.println("[BXI] " + s);
    }
    /**
     * Lower-cased with everything but letters and digits removed. For example, "Heavy-Duty Boots"
     * becomes "heavydutyboots", and null gives "".
     */
    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static Object trackedBattle;
    // Per-battle eliminations: species key -> (setId -> reason)
    private static final Map<String, Map<String, String>> ELIMINATED = new ConcurrentHashMap<>(); // setId -> reason
    // Circumstantial notes: deductions that rule out every candidate cannot be acted on by
    // removing them all, so they are kept separately and shown in the panel instead.
    private static final Map<String, List<String>> OFF_META = new ConcurrentHashMap<>();
    private static final Map<String, Info> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Long> CACHE_TIME = new ConcurrentHashMap<>();
    private static final Map<String, SpeedSnapshot> SPEEDS = new ConcurrentHashMap<>();
    /** Last health ratio seen per opponent, used as the "before" for damage observations. */
    private static final Map<String, Float> LAST_RATIO = new ConcurrentHashMap<>();
    private static final Map<String, StoredInput> INPUTS = new ConcurrentHashMap<>();
    // Deductions for an unrevealed item.
    private static final Map<String, Inferred> INFERRED = new ConcurrentHashMap<>();
    // Moves each active opponent used since its last switch (status detection, Choice lock).
    private static final Map<String, List<String>> MOVES_SINCE_SWITCH = new ConcurrentHashMap<>();
    /**
     * Opponents healed by an item this turn. Cleared at the next turn message.
     */
    private static final Set<String> HEALED_THIS_TURN = ConcurrentHashMap.newKeySet();
    private static PendingAttack oppPending;
    private static Entry entry;
    private static boolean opponentFaintedThisTurn;
    /**
     * Opponents that switched in after a faint this turn. The end-of-turn heal check skips them.
     */
    private static final Set<String> LATE_ARRIVALS = ConcurrentHashMap.newKeySet();
    // Moves that run another move; the move they call says nothing about a Choice lock.
    private static final java.util.Set<String> CALLER_MOVES = java.util.Set.of(
            "sleeptalk", "metronome", "assist", "copycat", "mefirst",
            "naturepower", "mirrormove", "snore");
    private static int turn = 0;
    /**
     * Each entry holds side, species key and move id, in the order the moves were used this turn.
     */
    private static final List<String[]> turnMovers = new ArrayList<>(); // [side, speciesKey, moveId]
    /**
     * Set when an effect changed turn order. Cleared each turn.
     */
    private static boolean turnInvalid;
    private static Map<String, SpeedSnapshot> turnSpeeds;
    private static PendingHit pending;

    /** A deduced item and the evidence behind it. */
    public record Inferred(String item, String reason) {}

    /** Speeds of each candidate build against yours, as computed for the current turn. */
    public record SpeedSnapshot(Map<String, Integer> speedBySet, int mySpeed, boolean trickRoom, long time,
            int theoMax, int theoMaxScarf) {}

    public static final class Info {
        /** All candidate sets after this battle's elimination; what the tooltips show. */
        public List<SmogonSets.Set> candidates = List.of();
        /** Whole Smogon pool before elimination (for "ruled out N" messaging). */
        public List<SmogonSets.Set> all = List.of();
        public boolean fromBase;
        public final List<String> reasons = new ArrayList<>();
        /** Moves seen this battle. */
        public final Set<String> revealedMoves = new LinkedHashSet<>();
        public String revealedItem;
        public String revealedAbility;
        /** Weighted move likelihoods across candidates. */
        public final Map<String, Double> moveWeight = new LinkedHashMap<>();
        public final Map<String, Integer> moveCount = new LinkedHashMap<>();
        /** Item/ability tallies across remaining candidates, for "most likely" labels. */
        public final Map<String, Integer> itemCount = new LinkedHashMap<>();
        public final Map<String, Integer> abilityCount = new LinkedHashMap<>();
        // Cross-battle memory of this species.
        public String rememberedItem;
        public String rememberedAbility;
        public final Set<String> rememberedMoves = new LinkedHashSet<>();
        public int memoryBattles;
        public long memoryLastSeen;
        // Deduced (not revealed) item and why.
        public String inferredItem;
        public String inferredReason;

        /**
         * The battle count alone counts as memory only together with a last-seen time.
         */
        public boolean hasMemory() {
            return rememberedItem != null || rememberedAbility != null || !rememberedMoves.isEmpty()
                    || (memoryBattles > 0 && memoryLastSeen > 0);
        }

        public int ruledOut() {
            return all.size() - candidates.size();
        }

        /** Moves seen in candidate sets that the battle has not revealed, most likely first. */
        public List<String> likelyMoves() {
            List<String> ids = new ArrayList<>(moveWeight.keySet());
            ids.removeIf(revealedMoves::contains);
            // Highest weight first. Revealed moves are already removed above.
            ids.sort((a, b) -> Double.compare(moveWeight.get(b), moveWeight.get(a)));
            return ids;
        }

        public String topItem() {
            // A deduced item wins over the tallied guess.
            return inferredItem != null ? inferredItem : top(itemCount);
        }

        public String topAbility() {
            return top(abilityCount);
        }

        private static String top(Map<String, Integer> counts) {
            String best = null;
            int bestN = 0;
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                // Blank keys never win. Ties go to the earliest entry, because only a strictly
                // higher count replaces the best.
                if (e.getKey() == null || e.getKey().isBlank()) continue;
                if (e.getValue() > bestN) {
                    bestN = e.getValue();
                    best = e.getKey();
                }
            }
            return best;
        }
    }

    private record StoredInput(DamageRefiner.Input input, String defenderKey, int turn, long time) {}

    /** The player's move awaiting its damage and follow-up messages. */
    private static final class PendingHit {
        String defenderKey;
        String moveId;
        /**
         * -1 means no health seen yet. onHealth then fills in a baseline.
         */
        float before = -1f;
        float after = -1f;
        boolean hit;
        boolean crit;
        boolean tainted;
        /**
         * -1 means the hit count is unknown.
         */
        int hits = -1;
        boolean contact;
        boolean helmet;
        boolean roughSkin;
    }

    private static void checkBattle() {
        Object b = CobblemonClient.INSTANCE.getBattle();
        // Any change of battle object, including to or from null, wipes all per-battle state
        // before it is read.
        if (b != trackedBattle) {
            trackedBattle = b;
            ELIMINATED.clear();
            OFF_META.clear();
            CACHE.clear();
            CACHE_TIME.clear();
            SPEEDS.clear();
            LAST_RATIO.clear();
            INPUTS.clear();
            INFERRED.clear();
            MOVES_SINCE_SWITCH.clear();
            HEALED_THIS_TURN.clear();
            LATE_ARRIVALS.clear();
            opponentFaintedThisTurn = false;
            oppPending = null;
            entry = null;
            turn = 0;
            turnMovers.clear();
            turnInvalid = false;
            turnSpeeds = null;
            pending = null;
        }
    }

    /** Normalised species name, used as the per-battle key. */
    public static String key(ClientBattlePokemon bp) {
        // A failing lookup gives the empty key, which every such Pokémon then shares.
        try {
            return norm(bp.getSpecies().getName());
        } catch (Throwable t) {
            return "";
        }
    }

    private static void invalidate(String key) {
        CACHE.remove(key);
        CACHE_TIME.remove(key);
    }

    private static RevealedBattleInfo.PokemonRevealedInfo revealed(ClientBattlePokemon bp) {
        try {
            // Look up by species name, falling back to the display name.
            RevealedBattleInfo.PokemonRevealedInfo info = RevealedBattleInfo.getRevealedInfo(norm(bp.getSpecies().getName()));
            if (info == null) info = RevealedBattleInfo.getRevealedInfo(norm(bp.getDisplayName().getString()));
            return info;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Revealed ability: the tracked (non-temporary) ability wins, then Cobblemon's revealed info. */
    public static String revealedAbility(ClientBattlePokemon bp) {
        ItemAbilityTracker.State st = ItemAbilityTracker.get("opponent", bp);
        // A temporary ability is ignored, because it does not describe the build. The id is
        // preferred over the display name.
        if (st != null && !st.abilityTemporary && st.abilityName != null) {
            return st.abilityId != null && !st.abilityId.isBlank() ? st.abilityId : st.abilityName;
        }
        RevealedBattleInfo.PokemonRevealedInfo info = revealed(bp);
        if (info != null && info.getAbility() != null && !info.getAbility().isBlank())
            return info.getAbility();
        return info != null ? info.getAbilityDisplay() : null;
    }

    /** The opposing held item as originally seen, even after it is used up or knocked off.
     *  Prefers the tracked snapshot, then Cobblemon's revealed info. Null when the
     *  Pokémon was never seen holding one. */
    public static String originalItem(ClientBattlePokemon bp) {
        ItemAbilityTracker.State st = ItemAbilityTracker.get("opponent", bp);
        if (st != null && st.originalItem != null) return st.originalItem;
        RevealedBattleInfo.PokemonRevealedInfo info = revealed(bp);
        return info != null && info.getHeldItemDisplay() != null
                && !info.getHeldItemDisplay().isBlank() ? info.getHeldItemDisplay() : null;
    }

    /** Moves actually used this battle, as normalised move ids. */
    public static Set<String> revealedMoves(ClientBattlePokemon bp) {
        Set<String> out = new LinkedHashSet<>();
        RevealedBattleInfo.PokemonRevealedInfo info = revealed(bp);
        if (info == null) return out;
        for (RevealedBattleInfo.PokemonRevealedInfo.MoveInfo m : info.getMoves()) {
            if (m == null) continue;
            // Without a move id, resolve the display name to a real id.
            String id = (m.moveId != null && !m.moveId.isBlank()) ? m.moveId
                    : MoveContactData.resolveMoveIdByDisplayName(m.displayName);
            if (id != null && !id.isBlank()) out.add(norm(id));
        }
        return out;
    }

    /** Candidate info for a battle Pokémon (opponent), computed and cached briefly. */
    public static Info info(ClientBattlePokemon bp) {
        if (bp == null) return null;
        try {
            checkBattle();
            String key = key(bp);
            long now = System.currentTimeMillis();
            Long t = CACHE_TIME.get(key);
            Info cached = CACHE.get(key);
            // Results are reused for 200 ms, so repeated tooltip calls do not recompute. Any
            // failure returns null.
            if (cached != null && t != null && now - t < 200) return cached;
            Info info = compute(bp, key);
            CACHE.put(key, info);
            CACHE_TIME.put(key, now);
            return info;
        } catch (Throwable t) {
            return null;
        }
    }

    private static FormData formOf(ClientBattlePokemon bp) {
        // Falls back to the standard form when no battle form is known.
        FormData form = FormAbilityHelper.effectiveBattleForm(bp, "opponent");
        if (form == null && bp.getSpecies() != null) form = bp.getSpecies().getStandardForm();
        return form;
    }

    private static Info compute(ClientBattlePokemon bp, String key) {
        Info info = new Info();
        Species species = bp.getSpecies();
        FormData form = formOf(bp);
        // Index 0 marks builds borrowed from the base form. Index 1 marks a fallback to all
        // formats.
        boolean[] fromBase = new boolean[2];
        info.all = SmogonSets.forForm(species, form, fromBase);
        info.fromBase = fromBase[0];
        // A Mega Evolution not yet reflected in the form, or a battle-only form without
        // builds of its own, gets estimated builds.
        MegaDex.Entry megaEntry = MegaDex.forBattler(bp, "opponent");
        // A battle-only form that already has a Mega letter is the Mega itself. Otherwise a Mega
        // Evolution seen by MegaDex still needs estimated builds.
        boolean megaForm = FormAbilityHelper.isBattleOnlyForm(form) && MegaDex.letterOf(form) != null;
        if (megaEntry != null && !megaForm) {
            info.all = SmogonSets.estimatedForForm(species, form, info.all, MegaTracker.megaLetter("opponent", bp),
                    megaEntry);
            info.fromBase = true;
            info.reasons.add("Mega Evolved: its Mega stats with max EVs in its two best stats (moves from the base form)");
        } else if (info.fromBase && FormAbilityHelper.isBattleOnlyForm(form)) {
            info.all = SmogonSets.estimatedForForm(species, form, info.all, MegaTracker.megaLetter("opponent", bp),
                    megaEntry);
            info.reasons.add("No Smogon build for this Mega: its stats with max EVs in its two best stats (moves from the base form)");
        } else if (info.all.isEmpty() && FormAbilityHelper.isBattleOnlyForm(form)) {
            info.all = SmogonSets.estimatedForForm(species, form, List.of(), MegaTracker.megaLetter("opponent", bp),
                    megaEntry);
            info.fromBase = true;
            info.reasons.add("No Smogon build for this Mega: its stats with max EVs in its two best stats");
        }
        if (fromBase[1] && !info.all.isEmpty()) {
            info.reasons.add("No build in your selected formats: using all formats");
        }

        info.revealedMoves.addAll(revealedMoves(bp));
        info.revealedItem = originalItem(bp);
        info.revealedAbility = revealedAbility(bp);

        // Cross-battle memory for this species.
        OpponentMemory.Entry mem = OpponentMemory.recall(key);
        if (mem != null) {
            info.memoryBattles = OpponentMemory.previousBattles();
            info.memoryLastSeen = mem.lastSeen;
            // Memory only fills in what this battle has not revealed.
            if (info.revealedItem == null && mem.item != null) info.rememberedItem = mem.item;
            if (info.revealedAbility == null && mem.ability != null)
                info.rememberedAbility = mem.ability;
            for (String m : mem.moves)
                if (!info.revealedMoves.contains(m)) info.rememberedMoves.add(m);
        }

        List<SmogonSets.Set> cands = new ArrayList<>(info.all);
        // All narrowing is gated by the build inference setting.
        if (!cands.isEmpty() && ExtrasPlusConfig.get().buildInference) {
            if (info.revealedItem != null) {
                String riNorm = norm(info.revealedItem);
                List<SmogonSets.Set> kept = new ArrayList<>();
                for (SmogonSets.Set s : cands) if (norm(s.item()).equals(riNorm)) kept.add(s);
                // The revealed item narrows only when some build carries it.
                if (!kept.isEmpty()) {
                    if (kept.size() < cands.size()) {
                        info.reasons.add(info.revealedItem + " revealed: " + (cands.size() - kept.size()) + " ruled out");
                    }
                    cands = kept;
                } else {
                    // Held item matches none of the pool: show the revealed item, don't filter to empty.
                    info.reasons.add(info.revealedItem + ": not in any Smogon build");
                }
            }
            if (info.revealedAbility != null && !FormAbilityHelper.isBattleOnlyForm(form)) {
                // Ability reveals prune too.
                String raNorm = norm(info.revealedAbility);
                List<SmogonSets.Set> kept = new ArrayList<>();
                for (SmogonSets.Set s : cands) {
                    // A build with a blank ability cannot contradict the revealed one, so it is
                    // kept.
                    if (norm(s.ability()).equals(raNorm) || s.ability().isBlank()) kept.add(s);
                }
                if (!kept.isEmpty() && kept.size() < cands.size()) {
                    info.reasons.add(FormAbilityHelper.abilityDisplayNameFromId(raNorm) + " revealed: "
                            + (cands.size() - kept.size()) + " ruled out");
                    cands = kept;
                }
            }
            if (!info.revealedMoves.isEmpty()) {
                // Moves seen on the field are sure evidence: keep candidates carrying the most of them.
                int best = 0;
                // Scores each build by how many revealed moves it carries and keeps the top
                // scorers. For example, with 3 moves seen, a build with 2 beats one with 1, and 1
                // move is noted as in no build.
                java.util.Map<SmogonSets.Set, Integer> score = new java.util.HashMap<>();
                for (SmogonSets.Set s : cands) {
                    int n = 0;
                    for (String m : info.revealedMoves) if (s.hasMove(m)) n++;
                    score.put(s, n);
                    best = Math.max(best, n);
                }
                if (best > 0) {
                    List<SmogonSets.Set> kept = new ArrayList<>();
                    for (SmogonSets.Set s : cands) if (score.get(s) == best) kept.add(s);
                    if (kept.size() < cands.size()) {
                        info.reasons.add("moves used: " + (cands.size() - kept.size()) + " ruled out");
                    }
                    cands = kept;
                    // The best score falls short of the moves seen, so some seen move is in no
                    // remaining build.
                    if (best < info.revealedMoves.size()) {
                        // Some moves seen are carried by no known build.
                        info.reasons.add((info.revealedMoves.size() - best) + " move(s) used are in no Smogon build");
                    }
                } else {
                    info.reasons.add("moves used match no Smogon build");
                }
            }
            // Evidence remembered from earlier battles.
            if (mem != null) {
                String ago = " (" + OpponentMemory.age(mem.lastSeen) + ")";
                // Remembered evidence narrows only when some build survives. It never empties the
                // list.
                if (info.rememberedItem != null) {
                    List<SmogonSets.Set> kept = new ArrayList<>();
                    for (SmogonSets.Set s : cands) if (norm(s.item()).equals(norm(info.rememberedItem))) kept.add(s);
                    if (!kept.isEmpty() && kept.size() < cands.size()) {
                        info.reasons.add("» " + info.rememberedItem + " last time" + ago + ": "
                                + (cands.size() - kept.size()) + " ruled out");
                        cands = kept;
                    }
                }
                if (info.rememberedAbility != null && !FormAbilityHelper.isBattleOnlyForm(form)) {
                    List<SmogonSets.Set> kept = new ArrayList<>();
                    for (SmogonSets.Set s : cands) if (norm(s.ability()).equals(norm(info.rememberedAbility)) || s.ability().isBlank()) kept.add(s);
                    if (!kept.isEmpty() && kept.size() < cands.size()) {
                        info.reasons.add("» " + FormAbilityHelper.abilityDisplayNameFromId(norm(info.rememberedAbility))
                                + " last time: " + (cands.size() - kept.size()) + " ruled out");
                        cands = kept;
                    }
                }
                if (!info.rememberedMoves.isEmpty()) {
                    int best = 0;
                    java.util.Map<SmogonSets.Set, Integer> score = new java.util.HashMap<>();
                    for (SmogonSets.Set s : cands) {
                        int n = 0;
                        for (String m : info.rememberedMoves) if (s.hasMove(m)) n++;
                        score.put(s, n);
                        best = Math.max(best, n);
                    }
                    if (best > 0) {
                        List<SmogonSets.Set> kept = new ArrayList<>();
                        for (SmogonSets.Set s : cands) if (score.get(s) == best) kept.add(s);
                        if (kept.size() < cands.size()) {
                            info.reasons.add("» moves seen last time: " + (cands.size() - kept.size()) + " ruled out");
                            cands = kept;
                        }
                    }
                }
                // Builds ruled out in earlier battles; never narrowed to empty.
                if (!mem.ruledOut.isEmpty()) {
                    List<SmogonSets.Set> kept = new ArrayList<>();
                    for (SmogonSets.Set s : cands) if (!mem.ruledOut.containsKey(s.id())) kept.add(s);
                    if (!kept.isEmpty() && kept.size() < cands.size()) {
                        info.reasons.add("» speed/bulk seen last time: " + (cands.size() - kept.size()) + " ruled out");
                        cands = kept;
                    }
                }
            }
            Map<String, String> gone = ELIMINATED.getOrDefault(key, Map.of());
            if (!gone.isEmpty()) {
                List<SmogonSets.Set> kept = new ArrayList<>();
                Map<String, Integer> reasonCount = new LinkedHashMap<>();
                for (SmogonSets.Set s : cands) {
                    String reason = gone.get(s.id());
                    if (reason == null) kept.add(s);
                    else reasonCount.merge(reason, 1, Integer::sum);
                }
                // Never eliminate cands to zero; a total contradiction means the data or our
                // interpretation is off, so keep showing the Smogon breakdown in that case.
                if (!kept.isEmpty()) {
                    // When every candidate is in the eliminated map, none of the eliminations
                    // apply, including those with other reasons.
                    for (Map.Entry<String, Integer> e : reasonCount.entrySet()) {
                        info.reasons.add(e.getKey() + ": " + e.getValue() + " ruled out");
                    }
                    cands = kept;
                }
            }
            // Off-meta notes (see offMeta): circumstantial evidence shown but never applied.
            info.reasons.addAll(OFF_META.getOrDefault(key, List.of()));
            // A deduced item narrows to the builds carrying it, if any do.
            Inferred inf = INFERRED.get(key);
            // A deduced item applies only while the real item is unrevealed, and it narrows only
            // if some build carries it.
            if (inf != null && info.revealedItem == null) {
                info.inferredItem = inf.item();
                info.inferredReason = inf.reason();
                List<SmogonSets.Set> kept = new ArrayList<>();
                for (SmogonSets.Set s : cands) if (norm(s.item()).equals(norm(inf.item()))) kept.add(s);
                info.reasons.add("Likely " + inf.item() + ": " + inf.reason()
                        + (kept.isEmpty() || kept.size() >= cands.size() ? "" : " (" + (cands.size() - kept.size()) + " ruled out)"));
                if (!kept.isEmpty()) cands = kept;
            }
        }

        // An immutable copy, so later edits to cands cannot reach the tooltips.
        info.candidates = List.copyOf(cands);
        for (SmogonSets.Set s : info.candidates) {
            for (List<String> slot : s.moves()) {
                // Each slot shares one unit among its options, and the total is averaged over
                // candidates. For example, with 2 candidates, a 2-option slot gives each option
                // 0.25 per set. A fixed move in both sets reaches 1.0.
                double w = 1.0 / Math.max(1, slot.size());
                for (String m : slot) info.moveWeight.merge(m, w / info.candidates.size(), Double::sum);
            }
            for (String m : s.allMoves()) info.moveCount.merge(m, 1, Integer::sum);
            if (!s.item().isBlank()) info.itemCount.merge(s.item(), 1, Integer::sum);
            if (!s.ability().isBlank()) info.abilityCount.merge(s.ability(), 1, Integer::sum);
        }
        // Remembered and revealed moves are facts, not estimates; pin them near or at full likelihood.
        for (String m : info.rememberedMoves) info.moveWeight.put(m, 0.999);
        // Revealed moves are set last at 1.0. Remembered ones sit just below, ahead of any
        // estimate short of certain.
        for (String m : info.revealedMoves) info.moveWeight.put(m, 1.0);
        // Feed the recap, then remember this battle's evidence for later battles.
        try {
            BattleRecap.noteInfo(key, species != null ? species.getName() : key, info);
        } catch (Throwable ignored) {
        }
        try {
            // Runs on every recompute, so memory follows the latest eliminations of this battle.
            OpponentMemory.record(key, info.revealedItem, info.revealedAbility,
                    info.revealedMoves, ELIMINATED.get(key));
        } catch (Throwable ignored) {
        }
        return info;
    }

    private static void eliminate(String key, List<String> setIds, String reason) {
        Map<String, String> map = ELIMINATED.computeIfAbsent(key, k -> new java.util.concurrent.ConcurrentHashMap<>());
        // putIfAbsent keeps the first reason recorded for a build.
        for (String id : setIds) map.putIfAbsent(id, reason);
        // Drops the cached Info so the next lookup recomputes with the elimination.
        invalidate(key);
    }

    /** Records an observation no build can explain. Shown in the panel instead of mass-eliminating. */
    private static void offMeta(String key, String note) {
        List<String> notes = OFF_META.computeIfAbsent(key, k -> new ArrayList<>());
        // Duplicate notes are kept once.
        if (!notes.contains(note)) notes.add(note);
        invalidate(key);
    }

    /** A deduced item for an opponent whose item has not been revealed, or null. */
    public static String inferredItem(ClientBattlePokemon bp) {
        try {
            checkBattle();
            Inferred inf = INFERRED.get(key(bp));
            // Returns null once the real item has been seen.
            return inf != null && originalItem(bp) == null ? inf.item() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** The Speed recorded for one candidate build, or null. */
    public static Integer setSpeed(ClientBattlePokemon bp, String setId) {
        try {
            SpeedSnapshot snap = SPEEDS.get(key(bp));
            return snap != null ? snap.speedBySet().get(setId) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Records a deduced item unless the same item is already deduced. */
    private static void infer(String key, String item, String reason) {
        Inferred old = INFERRED.get(key);
        // A repeat of the same item keeps the first reason and does not invalidate the cache.
        if (old == null || !norm(old.item()).equals(norm(item))) {
            INFERRED.put(key, new Inferred(item, reason));
            dbg("infer " + key + " -> " + item + " (" + reason + ")");
            invalidate(key);
        }
    }

    /** Removes candidates carrying an item that the observed evidence rules out. */
    private static void ruleOutItem(String key, String reason, String... itemsToExclude) {
        ClientBattlePokemon bp = activeOpponent(key);
        if (bp == null) return;
        Info info = info(bp);
        // A revealed item settles the question, so evidence is not applied.
        if (info == null || info.revealedItem != null) return;
        Set<String> banned = new HashSet<>();
        for (String i : itemsToExclude) banned.add(norm(i));
        // A rule-out supersedes an earlier deduction about that exact (now impossible) item.
        Inferred old = INFERRED.get(key);
        // A rule-out that hits the item deduced earlier withdraws that deduction and leaves a
        // note.
        if (old != null && banned.contains(norm(old.item()))) {
            INFERRED.remove(key);
            offMeta(key, "not " + old.item() + " after all: " + reason);
        }
        List<String> out = new ArrayList<>();
        int surviving = 0;
        // Bans ids across the whole pool, not just the current candidates, so the elimination also
        // applies if the candidates widen later.
        for (SmogonSets.Set s : info.all) if (banned.contains(norm(s.item()))) out.add(s.id());
        for (SmogonSets.Set s : info.candidates) if (!banned.contains(norm(s.item()))) surviving++;
        if (!out.isEmpty()) {
            dbg("rule out " + String.join("/", itemsToExclude) + " for " + key
                    + ": " + reason + " (" + out.size() + " builds)");
            // The elimination is still stored. compute will not apply it while it would empty the
            // candidate list.
            if (surviving == 0 && !info.candidates.isEmpty()) {
                // Every likely build carries the banned item: note it as well.
                offMeta(key, reason + " (every likely build had one)");
            }
            eliminate(key, out, reason);
        }
    }

    /** Removes candidates carrying an ability that observed evidence rules out. */
    private static void ruleOutAbility(String key, String reason, String... abilitiesToExclude) {
        ClientBattlePokemon bp = activeOpponent(key);
        if (bp == null) return;
        Info info = info(bp);
        if (info == null || info.revealedAbility != null) return;
        Set<String> banned = new HashSet<>();
        for (String a : abilitiesToExclude) banned.add(norm(a));
        List<String> out = new ArrayList<>();
        boolean surviving = false;
        for (SmogonSets.Set s : info.all) if (banned.contains(norm(s.ability()))) out.add(s.id());
        // Survival is counted over current candidates, while ids are taken from the whole pool.
        for (SmogonSets.Set s : info.candidates) if (!banned.contains(norm(s.ability()))) surviving = true;
        // Unlike items, abilities are eliminated only if some current candidate survives.
        if (!out.isEmpty() && surviving) eliminate(key, out, reason);
    }

    /** Does the revealed ability, or any candidate build, match one of the given (normalised) abilities? */
    private static boolean anyCandidateAbility(Info info, String... abilities) {
        // Expects normalised ability ids. A revealed ability answers alone, and candidates are
        // ignored.
        if (info.revealedAbility != null) {
            String ra = norm(info.revealedAbility);
            for (String a : abilities) if (ra.equals(a)) return true;
            return false;
        }
        for (SmogonSets.Set s : info.candidates) {
            for (String a : abilities) if (norm(s.ability()).equals(a)) return true;
        }
        return false;
    }

    /** Whether the opponent's item is gone or about to be swapped. */
    private static boolean itemLost(ClientBattlePokemon bp) {
        ItemAbilityTracker.State st = ItemAbilityTracker.get("opponent", bp);
        return st != null && (st.itemLost || st.swapPending);
    }

    /** Stores this turn's candidate speeds against yours. */
    public static void recordSpeeds(ClientBattlePokemon opponent, Map<String, Integer> speedBySet,
                                    Integer mySpeed, boolean trickRoom, int theoreticalMax, int theoreticalMaxWithScarf) {
        // Nothing is stored without your Speed or at least one build's Speed.
        if (opponent == null || mySpeed == null || speedBySet == null || speedBySet.isEmpty()) return;
        checkBattle();
        // The map is copied, so later changes by the caller do not show here.
        SPEEDS.put(key(opponent), new SpeedSnapshot(Map.copyOf(speedBySet), mySpeed, trickRoom, System.currentTimeMillis(),
                theoreticalMax, theoreticalMaxWithScarf));
    }

    /** Stores the damage input behind a move so the observed hit can refine the defender's
     *  builds. A weak input does not replace one stored in the last 15 seconds. */
    public static void rememberInput(DamageRefiner.Input input, ClientBattlePokemon defender, boolean weak) {
        if (input == null || defender == null) return;
        checkBattle();
        // A weak input yields to any input stored in the last 15 seconds for the same move.
        if (weak) {
            // Moves are keyed by normalised name. finishPending looks them up by the move id taken
            // from the battle message.
            StoredInput existing = INPUTS.get(norm(input.move().getName()));
            if (existing != null && System.currentTimeMillis() - existing.time() < 15_000) return;
        }
        INPUTS.put(norm(input.move().getName()), new StoredInput(input, key(defender), turn, System.currentTimeMillis()));
    }

    public static void rememberInput(DamageRefiner.Input input, ClientBattlePokemon defender) {
        rememberInput(input, defender, false);
    }

    private static String moveIdFromArg(Object arg) {
        // A key starting with cobblemon.move. carries the move id after that prefix.
        if (arg instanceof class_2561 t && t.method_10851() instanceof class_2588 tc) {
            String k = tc.method_11022();
            if (k != null && k.startsWith("cobblemon.move.")) {
                return norm(k.substring("cobblemon.move.".length()));
            }
        }
        // Any other text is taken as a display name. Null means the move could not be resolved.
        if (arg instanceof class_2561 t) {
            // Otherwise the text is the move's display name: map it back to an id.
            String id = MoveContactData.resolveMoveIdByDisplayName(t.getString());
            return id == null ? null : norm(id);
        }
        return null;
    }

    /**
     * Any failure counts as not singles, which turns off every singles-only deduction.
     */
    private static boolean singles() {
        try {
            ClientBattle cb = CobblemonClient.INSTANCE.getBattle();
            return cb != null && cb.getBattleFormat().getBattleType().getPokemonPerSide() == 1;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A null key returns the first active opponent.
     */
    private static ClientBattlePokemon activeOpponent(String speciesKey) {
        try {
            ClientBattle cb = CobblemonClient.INSTANCE.getBattle();
            ClientBattleSide other = BattleSideHelper.getOpponentSide(cb);
            for (ActiveClientBattlePokemon a : other.getActiveClientBattlePokemon()) {
                if (a == null) continue;
                if (a.getBattlePokemon() == null) continue;
                if (speciesKey == null || key(a.getBattlePokemon()).equals(speciesKey)) return a.getBattlePokemon();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** Health ratio 0..1 of a battle Pokémon (flat health -> current/max). */
    private static float currentRatio(ClientBattlePokemon bp) {
        try {
            float max = bp.getMaxHp();
            float hp = bp.getHpValue();
            // Flat health with a zero maximum returns -1, which callers treat as unknown.
            if (bp.isHpFlat()) return max > 0 ? hp / max : -1f;
            // Same percent rule as onHealth. The 1.0001 margin keeps a full-health 1.0 from being
            // read as 1%.
            return hp > 1.0001f ? hp / 100f : hp;
        } catch (Throwable ignored) {
        }
        return -1f;
    }

    /** Which side an arg refers to: returns {side, speciesKey} or null. */
    private static String[] whoArg(Object[] args, int idx) {
        // Null unless both the side and the species resolve.
        if (args == null || args.length <= idx) return null;
        String[] who = BattleMessageSubscriber.resolvePokemonSideAndSpecies(args, idx);
        return who == null || who[0] == null || who[1] == null ? null : who;
    }

    private static void finishAll() {
        finishPending();
        finishOppPending();
        finishEntry();
    }

    public static void onMessage(String localizationKey, Object[] args) {
        if (localizationKey == null) return;
        try {
        checkBattle();
        if (!localizationKey.startsWith("cobblemon.battle.")) {
            return;
        }
        String suffix = localizationKey.substring("cobblemon.battle.".length());

        // Switches reset the opponent's Choice lock and arm the entry check.
        if (BattleCounters.isSwitchKey(suffix)) {
            // Any switch first closes pending hits and the entry check, so they are measured
            // against the Pokémon that was on the field.
            finishAll();
            String[] sw = BattleCounters.switchWho(suffix, args);
            if (sw != null && "opponent".equals(sw[0])) {
                String sp = norm(sw[1]);
                MOVES_SINCE_SWITCH.remove(sp);
                // A withdrawal is not an entry.
                if (!suffix.startsWith("withdraw")) {
                    // Only a switch-in arms the Stealth Rock entry check.
                    startEntry(sp);
                    // A replacement after a faint arrived mid-turn, so the end-of-turn heal
                    // check skips it.
                    if (opponentFaintedThisTurn) LATE_ARRIVALS.add(sp);
                }
            }
            return;
        }
        // Remember an opposing faint so this turn's replacements count as late arrivals.
        if (suffix.equals("fainted")) {
            // No return: a faint must still reach the pending-hit handling below, where it is
            // treated as cosmetic.
            String[] who = whoArg(args, 0);
            if (who != null && "opponent".equals(who[0])) opponentFaintedThisTurn = true;
        }
        if (suffix.equals("turn")) {
            // Next turn started: previous turn's evidence fully arrived / no longer possible.
            finishAll();
            // Must run before HEALED_THIS_TURN and LATE_ARRIVALS are cleared, because it reads
            // them. The turn counter is raised only afterwards, so the first turn message never
            // checks.
            checkLeftovers();
            HEALED_THIS_TURN.clear();
            LATE_ARRIVALS.clear();
            opponentFaintedThisTurn = false;
            turn++;
            turnMovers.clear();
            turnInvalid = false;
            turnSpeeds = null;
            return;
        }
        // Item heals mark the opponent as healed for the end-of-turn check.
        if (suffix.equals("heal.leftovers") || suffix.equals("heal.item")) {
            // No return: the heal message still reaches the pending handling below, where it
            // closes or taints a pending hit.
            String[] who = whoArg(args, 0);
            if (who != null && "opponent".equals(who[0])) HEALED_THIS_TURN.add(norm(who[1]));
            // (no return: heal doesn't end the move phase)
        }
        // Stealth Rock damage on entry rules out Heavy-Duty Boots.
        if (suffix.equals("damage.stealthrock")) {
            String[] who = whoArg(args, 0);
            if (who != null && "opponent".equals(who[0]) && entry != null && entry.key.equals(norm(who[1]))) {
                entry.tookRocks = true;
                ruleOutItem(entry.key, "took Stealth Rock damage on entry", "Heavy-Duty Boots");
            }
            // Returning keeps the hazard damage from closing or tainting a pending hit.
            return;
        }
        // Life Orb recoil after the opponent's attack.
        if (suffix.equals("damage.lifeorb")) {
            String[] who = whoArg(args, 0);
            PendingAttack pa = oppPending;
            if (who != null && "opponent".equals(who[0]) && pa != null && pa.oppKey.equals(norm(who[1]))) {
                pa.lifeOrb = true;
            }
            return;
        }
        // Contact-damage messages only flag the pending hit. They neither close it nor taint it.
        if (suffix.equals("damage.rockyhelmet")) {
            if (pending != null) pending.helmet = true;
            return;
        }
        if (suffix.equals("damage.roughskin") || suffix.equals("damage.ironbarbs")) {
            if (pending != null) pending.roughSkin = true;
            return;
        }
        if (suffix.equals("damage.recoil")) return; // recoil neither taints nor closes a pending hit

        if (suffix.equals("used_move") || suffix.equals("used_move_on")) {
            // A new move closes whatever the previous move left pending. Its later messages would
            // otherwise be credited to the wrong attack.
            finishAll();
            String[] who = args != null && args.length > 0
                    ? BattleMessageSubscriber.resolvePokemonSideAndSpecies(args, 0) : null;
            String move = args != null && args.length > 1 ? moveIdFromArg(args[1]) : null;
            if (who != null && who[0] != null && who[1] != null && move != null) {
                // The copy is taken once, at the turn's first move, and reset at the next turn
                // message.
                if (turnSpeeds == null) turnSpeeds = new HashMap<>(SPEEDS); // speeds as of the turn's first move
                turnMovers.add(new String[]{who[0], norm(who[1]), move});
                dbg("used_move " + who[0] + " " + who[1] + " " + move + " turn=" + turn
                        + " snapshots=" + turnSpeeds.keySet());
                // Runs only when the second move of the turn arrives. A third mover does not
                // repeat the test.
                if (turnMovers.size() == 2) {
                    inferFromOrder();
                }
                if ("player".equals(who[0]) && singles()) {
                    // The message names no target, so in singles the one active opponent is
                    // assumed to be the defender.
                    ClientBattlePokemon opp = activeOpponent(null); // no target in the message; singles has one active opponent
                    if (opp != null) {
                        PendingHit p = new PendingHit();
                        p.defenderKey = key(opp);
                        p.moveId = move;
                        // The last recorded health is the baseline, because the live value may
                        // already include this hit.
                        Float last = LAST_RATIO.get(p.defenderKey);
                        p.before = last != null ? last : currentRatio(opp);
                        p.contact = myContact(move);
                        pending = p;
                    }
                }
                if ("opponent".equals(who[0])) {
                    onOpponentMove(norm(who[1]), move);
                }
            }
            return;
        }

        if (suffix.startsWith("activate.quickclaw") || suffix.startsWith("activate.custapberry")
                || suffix.startsWith("activate.quash") || suffix.startsWith("activate.afteryou")) {
            // Only inferFromOrder calls later in the same turn see this flag. The turn message
            // clears it.
            turnInvalid = true; // turn order was changed, so it says nothing about Speed
        }
        // After a hit, any non-cosmetic message closes the player's pending hit. Before a hit,
        // such a message taints it, so its damage is not trusted.
        if (pending != null) {
            dbg("msg while pending: " + suffix);
            if (suffix.equals("crit") || suffix.startsWith("crit_")) {
                pending.crit = true;
            } else if (suffix.startsWith("hit_count")) {
                pending.hits = hitCount(suffix, args);
            } else if (suffix.equals("fainted") || suffix.contains("ffective") || suffix.startsWith("resisted")) {
                // cosmetic
            } else if (pending.hit) {
                finishPending();
            } else {
                pending.tainted = true;
            }
        }
        // The opponent's pending attack: cosmetic followers and damage messages are ignored;
        // anything else closes it after a hit or taints it before one.
        if (oppPending != null) {
            // Damage messages and survival effects keep the opponent's attack open. The HP drop on
            // your side may arrive around them.
            if (suffix.equals("crit") || suffix.startsWith("crit_")) {
                oppPending.crit = true;
            } else if (suffix.startsWith("hit_count")) {
                oppPending.hits = hitCount(suffix, args);
            } else if (suffix.equals("fainted") || suffix.startsWith("enditem.focussash")
                    || suffix.startsWith("activate.sturdy") || suffix.startsWith("activate.endure")
                    || suffix.contains("ffective") || suffix.startsWith("resisted")
                    || suffix.startsWith("damage.")) {
                // keep waiting
            } else if (oppPending.hit) {
                finishOppPending();
            } else {
                oppPending.tainted = true;
            }
        }
        } catch (Throwable t) {
            // A failing message never breaks the battle.
        }
    }

    private static int hitCount(String suffix, Object[] args) {
        // The singular message carries no number. Otherwise the first argument is parsed, and -1
        // means unknown.
        if (suffix.equals("hit_count_singular")) return 1;
        if (args != null && args.length > 0) {
            try {
                String s = args[0] instanceof class_2561 t ? t.getString() : String.valueOf(args[0]);
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    /** Whether the player's move makes contact, after the user's ability and item. */
    private static boolean myContact(String moveId) {
        try {
            Boolean contact = MoveContactData.isContact(moveId);
            if (contact == null || !contact) {
                return false;
            }
            ClientBattlePokemon mine = MoveInsights.activeMine();
            Pokemon walker = mine != null ? PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(mine) : null;
            if (walker == null) {
                return false;
            }
            String ability = HiddenPowerHelper.playerAbility(walker);
            // The item comes from the party Pokémon, so a missing party match returns false and no
            // contact is assumed.
            String item = walker.heldItem() != null && !walker.heldItem().method_7960()
                    ? norm(walker.heldItem().method_7964().getString()) : "";
            // An item lost mid-battle no longer counts.
            ItemAbilityTracker.State st = ItemAbilityTracker.get("player", mine);
            // An item lost mid-battle no longer prevents contact effects.
            if (st != null && st.itemLost) item = "";
            // Long Reach, Magic Guard, Protective Pads and Punching Glove (on punches) avoid contact effects.
            return !ability.equals("longreach") && !ability.equals("magicguard")
                    && !item.equals("protectivepads")
                    && !(item.equals("punchingglove") && MoveDamagePreviewCalculator.isPunchingMove(norm(moveId)));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** A move the opponent just used: Choice / Assault Vest deductions and the attack watch. */
    private static void onOpponentMove(String oppKey, String moveId) {
        ClientBattlePokemon bp = activeOpponent(oppKey);
        MoveTemplate move = Moves.getByName(moveId);
        if (bp == null || move == null || !ExtrasPlusConfig.get().buildInference) return;

        // Called moves (sleep talk etc.) say nothing about the user's choice lock.
        String moveName = move.getDisplayName().getString();
        List<String> since = MOVES_SINCE_SWITCH.computeIfAbsent(oppKey, k -> new ArrayList<>());
        String prev = since.isEmpty() ? null : since.get(since.size() - 1);
        // A move right after a caller move was called by it. It is neither compared nor recorded.
        // For example, after Sleep Talk, the called move is skipped.
        boolean calledMove = prev != null && CALLER_MOVES.contains(prev);
        // The caller has now run its move, so later moves are not treated as called.
        if (calledMove) since.remove(since.size() - 1);

        // Called moves and Struggle are neither tested nor added to MOVES_SINCE_SWITCH.
        if (!calledMove && !moveId.equals("struggle")) {
            // Two different moves between switches: not Choice-locked. Skipped once the
            // item is lost or being swapped.
            if (!itemLost(bp)) {
                for (String earlier : since) {
                    // A Choice lock is broken only by two different moves that the Pokémon chose
                    // itself. Caller moves and Struggle do not count.
                    if (!earlier.equals(moveId) && !CALLER_MOVES.contains(earlier) && !earlier.equals("struggle")) {
                        ruleOutItem(oppKey, "used 2 different moves without switching",
                                "Choice Band", "Choice Specs", "Choice Scarf");
                        break;
                    }
                }
                // Status move: no Assault Vest.
                if (isStatus(move)) ruleOutItem(oppKey, "used " + moveName + " (status move)", "Assault Vest");
            }
            // Called moves and Struggle are not recorded.
            since.add(moveId);
        }

        // In singles, watch the damage of the opponent's attacking move.
        if (singles() && !isStatus(move)) {
            // Replaces any earlier attack watch. finishAll has already closed it on this used_move
            // message.
            PendingAttack pa = new PendingAttack();
            pa.oppKey = oppKey;
            pa.moveId = moveId;
            oppPending = pa;
        }
    }

    /** Arms the entry check when Stealth Rock is up on the opponent's side. */
    private static void startEntry(String oppKey) {
        try {
            Map<String, Integer> hz = BattleMessageSubscriber.getHazardsForSide("opponent");
            // Without Stealth Rock on the opponent's side, entry stays null and no deduction
            // follows.
            if (hz == null || hz.getOrDefault("Stealth Rock", 0) <= 0) return;
            Entry e = new Entry();
            e.key = oppKey;
            e.stealthRockUp = true;
            entry = e;
        } catch (Throwable ignored) {
        }
    }

    private static void finishEntry() {
        Entry e = entry;
        entry = null;
        // The entry check applies only when rocks were up and no rock damage arrived before the
        // next switch, move or turn.
        if (e == null || !e.stealthRockUp || e.tookRocks) return;
        if (!ExtrasPlusConfig.get().buildInference) return;
        try {
            ClientBattlePokemon bp = activeOpponent(e.key);
            if (bp == null) return;
            Info info = info(bp);
            // No rock damage without Magic Guard: likely Heavy-Duty Boots.
            if (info != null && info.revealedItem == null && !anyCandidateAbility(info, "magicguard")) {
                dbg("entry without rocks: " + e.key);
                infer(e.key, "Heavy-Duty Boots", "took no Stealth Rock damage when switching in");
            }
        } catch (Throwable ignored) {
        }
    }

    /** At turn end, a hurt opponent that didn't heal rules out Leftovers (and Black Sludge for Poison types). */
    private static void checkLeftovers() {
        // turn is 0 until the first turn message has passed, so there is no previous turn to
        // check.
        if (turn < 1 || !ExtrasPlusConfig.get().buildInference) return;
        try {
            ClientBattle cb = CobblemonClient.INSTANCE.getBattle();
            for (ActiveClientBattlePokemon a : BattleSideHelper.getOpponentSide(cb).getActiveClientBattlePokemon()) {
                ClientBattlePokemon bp = a == null ? null : a.getBattlePokemon();
                if (bp == null) continue;
                String k = key(bp);
                Float last = LAST_RATIO.get(k);
                // Uses the last recorded ratio, which is the health at the end of this turn's
                // messages.
                float ratio = last != null ? last : currentRatio(bp);
                // Skips fainted Pokémon and Pokémon at full health, where nothing is left to heal.
                // Also skips those healed this turn, those that arrived after a faint, and those
                // whose item is gone.
                if (ratio <= 0 || ratio >= 0.995f || HEALED_THIS_TURN.contains(k)
                        || LATE_ARRIVALS.contains(k) || itemLost(bp)) continue;
                String species = bp.getSpecies().getName();
                // Heal Block and Embargo stop item healing, so a missing heal proves nothing then.
                if (VolatileTracker.has("opponent", species, "healblock")
                        || VolatileTracker.has("opponent", species, "embargo")) continue;
                boolean poison = false;
                // Black Sludge heals only Poison types, so only they can rule it out.
                for (ElementalType t : FormAbilityHelper.types(formOf(bp))) poison |= norm(t.getName()).equals("poison");
                dbg("no leftovers heal for " + k + " at " + ratio);
                if (poison) ruleOutItem(k, "didn't heal at the end of the turn", "Leftovers", "Black Sludge");
                else ruleOutItem(k, "didn't heal at the end of the turn", "Leftovers");
            }
        } catch (Throwable ignored) {
        }
    }

    /** A switch-in while Stealth Rock is up, awaiting rock damage. */
    private static final class Entry {
        String key;
        boolean stealthRockUp;
        boolean tookRocks;
    }

    /** The opponent's attacking move in singles, awaiting the damage it does to you. */
    private static final class PendingAttack {
        String oppKey;
        String moveId;
        /**
         * HP values stay -1 until a health update arrives on your side.
         */
        int myBeforeHp = -1;
        int myAfterHp = -1;
        int myMaxHp = -1;
        boolean hit;
        boolean crit;
        boolean tainted;
        boolean lifeOrb;
        int hits = -1;
    }

    /** Health updates: on your side they measure the opponent's pending attack; on the
     *  opponent's side they record health ratios and complete the player's pending hit. */
    public static void onHealth(ActiveClientBattlePokemon active, float rawHealth) {
        try {
            checkBattle();
            if (active == null || active.getBattlePokemon() == null) return;
            ClientBattlePokemon bp = active.getBattlePokemon();
            ClientBattle cb = CobblemonClient.INSTANCE.getBattle();
            boolean opponentSide = false;
            // The side is found by identity against the opponent's active list. Anything else
            // counts as the player's side.
            for (ActiveClientBattlePokemon a : BattleSideHelper.getOpponentSide(cb).getActiveClientBattlePokemon())
                if (a == active) { opponentSide = true; break; }
            if (!opponentSide) {
                // Player's own health: the first update anchors myBeforeHp, a drop below it
                // records the hit.
                PendingAttack pa = oppPending;
                // Only flat HP on your side gives exact numbers. Percent-only health is ignored
                // for the attack watch.
                if (pa != null && bp.isHpFlat() && bp.getMaxHp() > 0) {
                    int now = Math.round(bp.getHpValue());
                    int next = Math.round(rawHealth);
                    // The first update anchors the starting HP. Every later update below it
                    // overwrites the after value, so several drops add up to the total damage.
                    if (pa.myBeforeHp < 0) pa.myBeforeHp = now;
                    pa.myMaxHp = Math.round(bp.getMaxHp());
                    if (next < pa.myBeforeHp) {
                        pa.myAfterHp = next;
                        pa.hit = true;
                    }
                    dbg("my health " + now + " -> " + next + " pending " + pa.moveId);
                }
                return;
            }
            float ratio;
            if (bp.isHpFlat()) {
                ratio = bp.getMaxHp() > 0 ? rawHealth / bp.getMaxHp() : -1f;
            } else {
                // Values above 1 are percentages. For example, 56 becomes 0.56, and 0.56 is kept.
                ratio = rawHealth > 1.0001f ? rawHealth / 100f : rawHealth;
            }
            if (ratio < 0) return;
            String key = key(bp);
            PendingHit p = pending;
            if (p != null && p.defenderKey.equals(key)) {
                // Without a baseline from the move message, the last recorded ratio is used, or
                // full health if none exists.
                if (p.before < 0) {
                    Float last = LAST_RATIO.get(key);
                    p.before = last != null ? last : 1f;
                }
                p.after = ratio;
                p.hit = true;
            }
            // Stored after the pending hit so the hit compares against the previous value.
            LAST_RATIO.put(key, ratio);
            dbg("health " + key + " -> " + ratio + " pending=" + (p != null ? p.moveId + " before=" + p.before : "none"));
        } catch (Throwable ignored) {
        }
    }

    /** Turn order against known Speeds: rules out builds or deduces Choice Scarf. */
    private static void inferFromOrder() {
        // Speed order is tested only in singles. The turn must be free of order-changing effects,
        // and a snapshot must exist.
        if (turnInvalid || !singles() || turnSpeeds == null) {
            dbg("order skip 1");
            return;
        }
        String[] first = turnMovers.get(0);
        String[] second = turnMovers.get(1);
        // Two moves from the same side say nothing about relative Speed.
        if (first[0].equals(second[0])) {
            dbg("order skip 2");
            return;
        }
        String[] opp = "opponent".equals(first[0]) ? first : second;
        String[] mine = "player".equals(first[0]) ? first : second;
        boolean opponentFirst = opp == first;
        // Uses the Speeds copied at the turn's first move, not the live map, so mid-turn
        // recalculation cannot shift the test.
        SpeedSnapshot snap = turnSpeeds.get(opp[1]);
        // Snapshots older than 3 minutes are ignored.
        if (snap == null || System.currentTimeMillis() - snap.time() > 180_000) {
            dbg("order skip 3");
            return;
        }
        MoveTemplate oppMove = Moves.getByName(opp[2]);
        MoveTemplate myMove = Moves.getByName(mine[2]);
        // Order reflects Speed only when both moves share the same priority bracket.
        if (oppMove == null || myMove == null || oppMove.getPriority() != myMove.getPriority()) {
            dbg("order skip 4");
            return;
        }
        boolean tr = BattleMessageSubscriber.getTrickRoomTurns() > 0;
        // A Trick Room change since the snapshot makes the stored Speeds compare the wrong way.
        if (tr != snap.trickRoom()) {
            dbg("order skip 5");
            return;
        }
        ClientBattlePokemon bp = activeOpponent(opp[1]);
        if (bp == null) {
            dbg("order skip 6");
            return;
        }
        Info info = info(bp);
        if (info == null || info.candidates.isEmpty()) {
            dbg("order skip 7");
            return;
        }
        // Abilities that change priority or move order invalidate the test.
        {
            for (SmogonSets.Set s : info.candidates) {
                String ab = norm(s.ability());
                // If any candidate could have an order-changing ability, the whole test is
                // skipped, not just that build.
                if ((isStatus(oppMove) && ab.equals("prankster"))
                        || ab.equals("stall") || ab.equals("myceliummight")
                        || (ab.equals("galewings") && "flying".equals(norm(oppMove.getElementalType().getName())))) {
                    dbg("order skip 8");
                    return;
                }
            }
        }
        String myAb = norm(currentPlayerAbility());
        if ((isStatus(myMove) && myAb.equals("prankster")) || myAb.equals("stall") || myAb.equals("myceliummight")) {
            dbg("order skip 9");
            return;
        }
        int mine2 = snap.mySpeed();
        List<String> out = new ArrayList<>();
        dbg("order check " + opp[1] + " first=" + opponentFirst + " my=" + mine2 + " speeds=" + snap.speedBySet().values());
        for (SmogonSets.Set s : info.candidates) {
            Integer sp = snap.speedBySet().get(s.id());
            if (sp == null) continue; // unknown: never eliminate
            int theirs = sp;
            // Equal Speeds decide order randomly, so a tie rules nothing out.
            if (theirs == mine2) continue; // speed ties are random
            // Under Trick Room the slower Pokémon moves first, so the comparison flips.
            boolean theirFaster = tr ? theirs < mine2 : theirs > mine2;
            // A build is out when the order its Speed predicts differs from the order seen. For
            // example, at 300 Spe yours, a 280 Spe build cannot have moved first outside Trick
            // Room.
            if (theirFaster != opponentFirst) out.add(s.id());
        }

        String reason = opponentFirst ? "moved before you (" + mine2 + " Spe)" : "moved after you (" + mine2 + " Spe)";
        // Every candidate contradicts the turn order. Instead of eliminating them all, this tries
        // Choice Scarf or leaves a note.
        if (out.size() >= info.candidates.size()) {
            // Every candidate ruled out: Choice Scarf, or an off-meta spread or item.
            boolean alreadyScarf = "choicescarf".equals(norm(INFERRED.containsKey(opp[1]) ? INFERRED.get(opp[1]).item() : ""));
            String method = null;
            if (opponentFirst && !tr && info.revealedItem == null && !alreadyScarf) {
                // A Speed-boosting ability could explain moving first as well; say so.
                boolean speedAbility = anyCandidateAbility(info, "protosynthesis", "quarkdrive", "unburden", "speedboost");
                String abNote = speedAbility ? " (or a Speed-boosting ability)" : "";
                // theoMax and theoMaxScarf are the fastest possible Speed without and with a
                // Scarf. If only the Scarf number beats yours, the Scarf is the explanation.
                if (snap.theoMax() > 0 && snap.theoMax() < mine2 && snap.theoMaxScarf() > mine2) {
                    // Even max Speed falls short of yours, but not with a Scarf.
                    method = "moved first vs your " + mine2 + " Spe: even max Speed (" + snap.theoMax()
                            + ") is slower without it" + abNote;
                } else {
                    // Some non-Scarf build would outspeed you with a Scarf.
                    for (SmogonSets.Set s : info.candidates) {
                        Integer sp = snap.speedBySet().get(s.id());
                        // A 1.5x Scarf boost, rounded down, must beat your Speed. For example, a
                        // 250 Spe build gives 375, which outspeeds 300.
                        if (sp != null && !norm(s.item()).equals("choicescarf") && Math.floor(sp * 1.5) > mine2) {
                            method = "moved first vs your " + mine2 + " Spe: no build is that fast without it" + abNote;
                            break;
                        }
                    }
                }
            }
            if (method != null) {
                infer(opp[1], "Choice Scarf", method);
            } else if (opponentFirst && !tr && snap.theoMaxScarf() > 0 && snap.theoMaxScarf() <= mine2 && !alreadyScarf) {
                // Moving first even beyond the Scarf maximum cannot be a Scarf. The note points to
                // an untracked boost.
                offMeta(opp[1], "outsped your " + mine2
                        + " Spe: faster than possible even with Choice Scarf (untracked Speed boost?)");
            } else if (opponentFirst && snap.theoMax() >= mine2) {
                offMeta(opp[1], "outsped your " + mine2 + " Spe: more Speed than any build (or Choice Scarf)");
            } else {
                offMeta(opp[1], (opponentFirst ? "outsped you" : "was outsped") + " at " + mine2
                        + " Spe: no build fits (item or off-meta spread?)");
            }
        } else if (!out.isEmpty()) {
            eliminate(opp[1], out, reason);
        }
    }

    /** The player's active Pokémon's ability name, or "". */
    private static String currentPlayerAbility() {
        try {
            ClientBattle cb = CobblemonClient.INSTANCE.getBattle();
            for (ActiveClientBattlePokemon ap : BattleSideHelper.getPlayerSide(cb).getActiveClientBattlePokemon()) {
                if (ap == null || ap.getBattlePokemon() == null) continue;
                Pokemon pk = PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(ap.getBattlePokemon());
                return pk != null ? pk.getAbility().getTemplate().getName() : "";
            }
        } catch (Throwable ignored) {}
        return "";
    }

    static boolean isStatus(MoveTemplate m) {
        try {
            return "status".equalsIgnoreCase(m.getDamageCategory().getName());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * When a hit did less than any build allows, tests bulk items (Assault Vest, Eviolite)
     * that would explain it. Returns whether one or more did.
     */
    private static boolean bulkHypotheses(PendingHit p, DamageRefiner.Input in, ClientBattlePokemon bp, FormData form, Info info, int hits, double observed, boolean lowerBoundOnly, double threshold, String moveName) {
        // A knockout bound or a revealed item leaves no room for a bulk-item deduction.
        if (lowerBoundOnly || info.revealedItem != null) return false;
        // Only damage below every build's lowest roll points to a bulk item.
        double worst = Double.MAX_VALUE;
        for (SmogonSets.Set s : info.candidates) {
            double[] sp = DamageRefiner.percentForSet(in, bp, form, s, hits, p.before);
            if (sp != null) worst = Math.min(worst, sp[0]);
        }
        // Only damage below every build's lowest roll, minus the tolerance, points to a bulk item.
        // Damage within a roll or above does not.
        if (worst == Double.MAX_VALUE || observed >= worst - threshold) return false;

        List<String> hypotheses = new ArrayList<>();
        // Assault Vest only helps against special moves.
        List<String> bulk = new ArrayList<>();
        if (!in.physical()) bulk.add("Assault Vest");
        // Eviolite when the defender still has evolutions.
        try { if (form != null && !form.getEvolutions().isEmpty()) bulk.add("Eviolite"); } catch (Throwable ignored) {}
        for (String h : bulk) {
            for (SmogonSets.Set s : info.candidates) {
                double[] sp = DamageRefiner.percentForSet(in, bp, form, s, hits, p.before, h, null);
                // The bulk item fits if some candidate holding it has a widened roll range that
                // covers the observed damage.
                if (sp != null && sp[1] + threshold >= observed && sp[0] - threshold <= observed) {
                    hypotheses.add(h);
                    break;
                }
            }
        }
        dbg("bulk hypotheses for " + p.defenderKey + ": " + hypotheses);
        // Exactly one fitting item becomes a deduction. Two become a note. None returns false so
        // the caller adds its own note.
        if (hypotheses.size() == 1) {
            infer(p.defenderKey, hypotheses.get(0),
                    moveName + " did only " + Math.round(observed) + "%");
        } else if (hypotheses.size() > 1) {
            // Ambiguous: record, don't decide.
            offMeta(p.defenderKey, moveName + " did only " + Math.round(observed)
                    + "%: likely " + String.join(" or ", hypotheses));
        } else {
            return false; // no item explains it
        }
        return true;
    }

    /**
     * Checks the damage the opponent's attack did to you against each candidate build,
     * ruling out builds that don't fit; a hit harder than any build suggests an offensive item.
     */
    private static void finishOppPending() {
        PendingAttack pa = oppPending;
        oppPending = null;
        if (pa == null || !pa.hit) return;
        if (!ExtrasPlusConfig.get().buildInference) return;
        try {
            ClientBattlePokemon bp = activeOpponent(pa.oppKey);
            ClientBattlePokemon mine = MoveInsights.activeMine();
            if (bp == null || mine == null) return;
            Info info = info(bp);
            if (info == null) return;
            MoveTemplate mt = Moves.getByName(pa.moveId);
            String moveName = mt != null ? mt.getDisplayName().getString() : pa.moveId;
            dbg("opp attack " + pa.oppKey + " " + pa.moveId + " " + pa.myBeforeHp + "->" + pa.myAfterHp + "/" + pa.myMaxHp + " crit=" + pa.crit + " tainted=" + pa.tainted + " lo=" + pa.lifeOrb);
            // No Life Orb recoil after the hit rules Life Orb out.
            if (!pa.lifeOrb && !itemLost(bp) && !anyCandidateAbility(info, "magicguard", "sheerforce"))
                ruleOutItem(pa.oppKey, "no Life Orb recoil after " + moveName, "Life Orb");
            // Everything below needs a clean, measured hit. The Life Orb check above runs even on
            // crits and tainted hits.
            if (pa.crit || pa.tainted || pa.myBeforeHp <= 0 || pa.myAfterHp < 0 || pa.myMaxHp <= 0 || info.candidates.isEmpty())
                return;
            // Multi-hit moves are skipped.
            if (MoveDamagePreviewCalculator.hitRange(pa.moveId) != null) return;
            Pokemon defender = PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(mine);
            if (defender == null) return;
            ThreatCalc.Env env = ThreatCalc.prepare(bp, defender, mine, null);
            if (env == null) return;
            float ratio = (float) pa.myBeforeHp / pa.myMaxHp;
            int observed = pa.myBeforeHp - pa.myAfterHp;
            // A knockout only gives a lower bound on the damage.
            boolean loOnly = pa.myAfterHp <= 1;
            List<String> dead = new ArrayList<>();
            int evald = 0;
            int dhi = 0;
            int dlo = Integer.MAX_VALUE;
            for (SmogonSets.Set s : info.candidates) {
                int[] dr = ThreatCalc.perSet(env, pa.moveId, s, null, ratio);
                // A negative low roll means there is no estimate for this build. Such builds are
                // neither counted nor eliminated.
                if (dr == null || dr[0] < 0) continue; // no estimate for this build
                evald++;
                dhi = Math.max(dhi, dr[1]);
                dlo = Math.min(dlo, dr[0]);
                // Damage here is in HP with a 1 HP tolerance either way. For example, 200 -> 120
                // is 80 observed. A build rolling 70–78 fails because 78 + 1 = 79 < 80.
                boolean over = dr[1] + 1 >= observed;
                boolean under = dr[0] - 1 <= observed;
                boolean spend = loOnly ? over : over && under;
                if (!spend) dead.add(s.id());
            }
            String pct = "" + Math.round(observed * 100.0 / pa.myMaxHp) + "%";
            dbg("offense check " + moveName + " observed=" + observed + " range=" + dlo + "-" + dhi + " out=" + dead.size() + "/" + evald);
            // With no build evaluated, the dlo/dhi bounds are meaningless, so nothing is
            // concluded.
            if (evald == 0) return;
            // At least one build fits, so only the misfits are eliminated and no offensive item is
            // guessed.
            if (dead.size() < evald) {
                if (!dead.isEmpty()) eliminate(pa.oppKey, dead, moveName + " did " + pct + " to you");
                return;
            }
            // No build explains it. If it hit harder than every build, test offensive items.
            if (observed > dhi + 1) {
                // Reached only when the hit exceeds every build's top roll by more than 1 HP. Each
                // item hypothesis is tried on every candidate.
                List<String> hyp = new ArrayList<>();
                boolean phys = mt != null && "physical".equalsIgnoreCase(mt.getDamageCategory().getName());
                hyp.add(phys ? "Choice Band" : "Choice Specs"); // investment hypothesis
                hyp.add("Life Orb");
                hyp.add("Expert Belt");
                String line = MovePower.typeBoostItemName(ThreatCalc.moveType(env, mt, pa.moveId));
                if (line != null) hyp.add(line);
                List<String> fit = new ArrayList<>();
                for (String h : hyp) {
                    // Life Orb can only explain extra damage if its recoil was actually seen.
                    if (h.equals("Life Orb") && !pa.lifeOrb) continue; // no recoil seen
                    for (SmogonSets.Set s : info.candidates) {
                        int[] dr = ThreatCalc.perSet(env, pa.moveId, s, h, ratio);
                        if (dr != null && dr[0] >= 0 && dr[1] + 1 >= observed && (loOnly || dr[0] - 1 <= observed)) {
                            fit.add(h);
                            break;
                        }
                    }
                }
                dbg("offense hypotheses: " + fit);
                // A single fitting item becomes a deduction. Several fitting items become a note,
                // because the evidence cannot choose between them.
                if (fit.size() == 1) {
                    infer(pa.oppKey, fit.get(0), moveName + " did " + pct + " to you, more than any build without it");
                } else if (!fit.isEmpty()) {
                    offMeta(pa.oppKey, moveName + " did " + pct + " to you: hits harder than any build (" + String.join(" or ", fit) + "?)");
                } else {
                    offMeta(pa.oppKey, moveName + " did " + pct + " to you: hits harder than any known build");
                }
            } else if (!loOnly && observed < dlo - 1) {
                // Less investment than every candidate: a note, never an elimination.
                offMeta(pa.oppKey, moveName + " did only " + pct + " to you: less Attack investment than any build");
            }
        } catch (Throwable t) {
            dbg("opp attack check failed: " + t);
        }
    }

    /** Closes the player's pending hit: contact deductions, then narrowing the defender's
     *  builds by the damage dealt. */
    private static void finishPending() {
        PendingHit p = pending;
        pending = null;
        if (p != null) dbg("finish " + p.moveId + " hit=" + p.hit + " crit=" + p.crit + " tainted=" + p.tainted
                + " before=" + p.before + " after=" + p.after + " hits=" + p.hits);
        // A contact deduction needs a real drop in the defender's health. A miss or an immune
        // target would show no contact damage either.
        if (p != null && p.hit && p.contact && p.after >= 0 && p.after < p.before
                && ExtrasPlusConfig.get().buildInference) {
            try {
                // A damaging contact hit without Rocky Helmet / Rough Skin damage rules them out.
                if (!p.helmet) ruleOutItem(p.defenderKey, "no Rocky Helmet damage on contact", "Rocky Helmet");
                // Rough Skin / Iron Barbs are ruled out only when the defender still has health
                // left after the hit. Rocky Helmet has no such condition.
                if (!p.roughSkin && p.after > 0)
                    ruleOutAbility(p.defenderKey, "no Rough Skin / Iron Barbs damage on contact", "Rough Skin", "Iron Barbs");
            } catch (Throwable ignored) {
            }
        }
        // Damage narrowing needs a clean, measured hit. It skips crits, hits tainted by an
        // unrelated message, unknown starting health and hits that did no damage. The contact
        // checks above run even on crit or tainted hits.
        if (p == null || !p.hit || p.crit || p.tainted || p.before <= 0 || p.after < 0 || p.after >= p.before) return;

        // Damage-based set narrowing.
        try {
            StoredInput si = INPUTS.get(p.moveId);
            dbg("stored input " + (si == null ? "none" : si.defenderKey() + " vs " + p.defenderKey));
            // The stored input must be for this same defender and under 3 minutes old. Otherwise
            // the calculation may describe another matchup.
            if (si == null || !si.defenderKey().equals(p.defenderKey)
                    || System.currentTimeMillis() - si.time() > 180_000) return;
            DamageRefiner.Input in = si.input();
            // The hit count comes from the hit_count message first. A fixed-count move uses its
            // own count. A variable multi-hit move with no count message is skipped.
            int hits;
            if (p.hits > 0) hits = p.hits;
            else if (in.minHits() == in.maxHits()) hits = in.maxHits();
            else return; // multi-hit with unknown count
            ClientBattlePokemon bp = activeOpponent(p.defenderKey);
            if (bp == null) return;
            Info info = info(bp);
            // With fewer than two candidates there is nothing left to tell apart.
            if (info == null || info.candidates.size() < 2) return;
            FormData form = formOf(bp);
            // Observed damage is in percent of the defender's health. For example, a drop from 1.0
            // to 0.55 is 45.0.
            double observed = (p.before - p.after) * 100.0;
            // A knockout only gives a lower bound on the damage.
            boolean loOnly = p.after <= 0.03f;
            final double THRESHOLD = 1.6; // % tolerance
            List<String> dead = new ArrayList<>();
            int evald = 0;
            for (SmogonSets.Set s : info.candidates) {
                double[] sp = DamageRefiner.percentForSet(in, bp, form, s, hits, p.before);
                if (sp == null) continue;
                evald++;
                // A build survives if its roll range, widened by THRESHOLD, covers the observed
                // damage. On a knockout only the top roll matters. For example, with 45% observed,
                // a 38–43% build fails because 43 + 1.6 = 44.6 < 45.
                boolean ok = loOnly ? sp[1] + THRESHOLD >= observed : sp[1] + THRESHOLD >= observed && sp[0] - THRESHOLD <= observed;
                if (!ok) dead.add(s.id());
            }
            String moveName = in.move().getDisplayName().getString();
            dbg("damage check " + moveName + " observed=" + observed + " evaluated=" + evald + " out=" + dead.size() + "/" + info.candidates.size());
            if (evald == 0) return;
            // If every evaluated build fails, nothing is eliminated. A bulk item is tested
            // instead, and the last resort is a note.
            if (dead.size() >= evald) {
                if (!bulkHypotheses(p, in, bp, form, info, hits, observed, loOnly, THRESHOLD, moveName)) {
                    offMeta(p.defenderKey, moveName + " did " + Math.round(observed) + "%: no build fits (bulk item or off-meta spread?)");
                }
            } else if (!dead.isEmpty()) {
                eliminate(p.defenderKey, dead, moveName + " did " + Math.round(observed) + "%");
            }
        } catch (Throwable ignored) {
        }
    }
}
