package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks battle counters the client is never told directly, built from the battle messages:
 *
 * - Toxic and sleep turns, from the status messages and the active Pokemon's status each turn.
 *
 * - Protect streak: consecutive uses of a protecting move, with the odds of the next one working.
 *
 * - Perish, Taunt, Encore and Disable turns, ticked down at each turn.
 *
 * - Opponent PP spent per move (Pressure on your side counts double) and how often each Pokemon was hit.
 *
 * Volatile counters reset on a switch; everything resets when the battle changes.
 * **/
public final class BattleCounters {
    private BattleCounters() {}

    public static final class State {
        /** Move id (normalized) → PP spent (Pressure counts double). */
        public final Map<String, Integer> ppUsed = new LinkedHashMap<>();
        /** Toxic counter ; -1 not badly poisoned, 0 just poisoned, +1 each turn after. */
        public int toxicTurns = -1;
        /** Turns asleep (0 just asleep) ; -1 awake. */
        public int sleepTurns = -1;
        /** Consecutive protect-ish turns used. */
        public int protectStreak;
        /** Perish Song countdown ; -1 not active, faints at 0. */
        public int perish = -1;
        /** Taunt turns remaining ; 0 not taunted. */
        public int taunt;
        /** Encore turns remaining + the locked move id. */
        public int encore; public String encoreMove;
        /** Disable turns remaining + the disabled move display. */
        public int disable; public String disabledMove;
        /** Last move this Pokemon used (for Encore lock). */
        String lastMove;
        /** Times this Pokemon was hit, inferred from HP drops that follow the other side's damaging move. */
        public int timesHit;
        /** Move ids used since switch-in, in order. */
        public final java.util.List<String> movesSinceSwitch = new java.util.ArrayList<>();
    }
    private static final Map<String, State> STATES = new ConcurrentHashMap<>();
    private static final Map<String, Float> LAST_RATIO = new ConcurrentHashMap<>();
    private static Object trackedBattle;
    /** Side whose damaging move was used last ; null after a turn, a switch or a status move. */
    private static String lastAttackSide;

    /** Side and species of the Pokemon a switch message is about ; "other" keys name it at args[1]. */
    public static String[] switchWho(String k, Object[] args) {
        // "other" keys carry the acting Pokemon at args[1]; self and neutral keys carry it at
        // args[0]. Unknown keys give null, so the caller resets nothing.
        int idx = switch (k) {
            case "switch.other", "switch.other.nickname", "withdraw.other" -> 1;
            case "switch.self", "withdraw.self", "dragged_out", "switch", "switch_in" -> 0;
            default -> -1;
        };
        if (idx < 0) return null;
        String[] w = who(args, idx);
        // For an "other" key whose args[1] does not resolve, args[0] is tried before giving up.
        if (w == null && idx == 1) w = who(args, 0);
        return w;
    }

    /** Counts a hit when HP drops right after the other side's damaging move. */
    public static void onHealth(String side, ClientBattlePokemon bp, float ratio) {
        try {
            checkBattle();
            String key = key(side, bp.getSpecies().getName());
            // put returns the previous ratio, so the new ratio is always stored, even when no hit
            // is counted; a first sighting only sets the baseline.
            Float last = LAST_RATIO.put(key, ratio);
            // A hit needs a drop larger than a small float tolerance and a last damaging move from
            // the other side. Healing, and drops after a turn boundary, a switch or a status move,
            // are not counted.
            if (last != null && ratio < last - 0.0001f && lastAttackSide != null && !lastAttackSide.equals(side))
                state(side, bp.getSpecies().getName()).timesHit++;
        } catch (Throwable ignored) {}
    }

    /** Drops all counters when the client battle instance changes. */
    private static void checkBattle() {
        Object battle = CobblemonClient.INSTANCE.getBattle();
        // This is a reference comparison: any new battle object, including null when there is no
        // battle, wipes all per-battle data.
        if (battle != trackedBattle) {
            trackedBattle = battle;
            STATES.clear(); LAST_RATIO.clear();
            lastAttackSide = null;
        }
    }

    private static String key(String side, String species) {
        // The key is side plus normalized species, so two Pokemon of the same species on one side
        // share a State.
        return side + "_" + norm(species);
    }
    private static State state(String side, String species) {
        return STATES.computeIfAbsent(key(side, species), k -> new State());
    }
    public static State get(String side, ClientBattlePokemon bp) {
        checkBattle();
        if (bp == null) return null;
        try { return STATES.get(key(side, bp.getSpecies().getName())); } catch (Throwable t) { return null; }
    }

    /**
     * Lowercases with the ROOT locale and keeps only a-z0-9, e.g. "King's Shield" → "kingsshield",
     * which matches the PROTECT entries. null gives "".
     */
    static String norm(String s) { return s == null ? "" : s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    /** Resolve {side, species} from a message at args[idx] (same as the message subscriber). */
    private static String[] who(Object[] args, int idx) {
        if (args == null || args.length <= idx) return null;
        String[] c = BattleMessageSubscriber.resolvePokemonSideAndSpecies(args, idx);
        // Partial results are rejected, so callers can index [0] and [1] without null checks.
        return c != null && c[0] != null && c[1] != null ? c : null;
    }

    private static final java.util.Set<String> PROTECT = java.util.Set.of(
            "protect", "detect", "kingsshield", "spikyshield", "banefulbunker", "silktrap",
            "burningbulwark", "obstruct", "maxguard", "endure");

    private static String moveId(Object arg) {
        // An argument holding a key that starts with "cobblemon.move." gives its id from the rest
        // of the key. Otherwise the shown name is looked up, and an unknown name gives null, so
        // the move is ignored.
        if (arg instanceof net.minecraft.class_2561 t && t.method_10851() instanceof net.minecraft.class_2588 tc
                && tc.method_11022() != null && tc.method_11022().startsWith("cobblemon.move."))
            return norm(tc.method_11022().substring("cobblemon.move.".length()));
        if (arg instanceof net.minecraft.class_2561 t) {
            String id = MoveContactData.resolveMoveIdByDisplayName(t.getString());
            return id == null ? null : norm(id);
        }
        return null;
    }

    /** Pressure = opposing Pokemon's moves cost TWO PP. True if MY active Pokemon has the ability. */
    private static boolean pressureOnMySide() {
        try {
            ClientBattlePokemon mine = MoveInsights.activeMine();
            com.cobblemon.mod.common.pokemon.Pokemon p = mine != null
                    ? PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(mine) : null;
            // Any failure while reading the ability counts as no Pressure, so PP is charged at 1.
            return p != null && norm(p.getAbility().getTemplate().getName()).equals("pressure");
        } catch (Throwable t) { return false; }
    }
    public static boolean isSwitchKey(String k) {
        // Prefix matches also accept suffixed keys such as "switch.other.nickname".
        return k.startsWith("switch.self") || k.startsWith("switch.other") || k.startsWith("withdraw.")
                || k.equals("dragged_out") || k.equals("switch") || k.equals("switch_in");
    }

    public static void onMessage(String key, Object[] args) {
        if (key == null) return;
        try {
            checkBattle();
            if (key.startsWith("cobblemon.status.")) {
                String[] w = who(args, 0);
                if (w == null) return;
                State st = state(w[0], w[1]);
                switch (key) {
                    case "cobblemon.status.poisonbadly.apply" -> st.toxicTurns = 0;
                    case "cobblemon.status.poison.cure", "cobblemon.status.poisonbadly.cure" -> st.toxicTurns = -1;
                    case "cobblemon.status.sleep.apply" -> st.sleepTurns = 0;
                    // "is" means it stayed asleep. Math.max lifts -1 (apply message missed) to 0
                    // before adding, so the first sighting gives 1.
                    case "cobblemon.status.sleep.is" -> st.sleepTurns = Math.max(0, st.sleepTurns) + 1;
                    case "cobblemon.status.sleep.cure" -> st.sleepTurns = -1;
                }
                return;
            }
            if (!key.startsWith("cobblemon.battle.")) return;
            String k = key.substring("cobblemon.battle.".length());
            if (isSwitchKey(k)) {
                String[] w = switchWho(k, args);
                if (w != null) {
                    State st = state(w[0], w[1]);
                    // switch ends the volatile effects the counters model ; Toxic counter restarts
                    st.protectStreak = 0; st.perish = -1; st.taunt = 0;
                    st.encore = 0; st.disable = 0;
                    st.movesSinceSwitch.clear(); st.lastMove = null;

                    // Toxic stays, but its counter goes back to 0 (just poisoned); -1 stays -1.
                    if (st.toxicTurns > 0) st.toxicTurns = 0;
                }
                // HP changes on switch-in must not be credited to the last attacker.
                lastAttackSide = null; // a switch isn't a hit
                return;
            }
            switch (k) {
                // Cleared before ticking, so end-of-turn damage is not counted as a hit.
                case "turn" -> { lastAttackSide = null; onTurn(); }
                case "used_move", "used_move_on" -> {
                    String[] w = who(args, 0);
                    String move = args != null && args.length > 1 ? moveId(args[1]) : null;
                    if (w != null && move != null) {
                        State st = state(w[0], w[1]);
                        // Only opponent PP is tracked, and Struggle is skipped. Pressure is
                        // checked at each use, e.g. 3 uses under Pressure → 6.
                        if ("opponent".equals(w[0]) && !"struggle".equals(move)) st.ppUsed.merge(move, pressureOnMySide() ? 2 : 1, Integer::sum);
                        // The streak grows only while the previous move also protected, and any
                        // other move resets it to 0. Protect, Detect, Protect gives 1, 2, 3.
                        st.protectStreak = PROTECT.contains(move)
                                ? (st.lastMove != null && PROTECT.contains(st.lastMove) ? st.protectStreak + 1 : 1) : 0;
                        st.lastMove = move;
                        st.movesSinceSwitch.add(move);
                        com.cobblemon.mod.common.api.moves.MoveTemplate t = com.cobblemon.mod.common.api.moves.Moves.getByName(move);

                        // Unknown moves and status moves clear the attacker, so the next HP drop
                        // is not counted as a hit.
                        lastAttackSide = t != null && !BuildInference.isStatus(t) ? w[0] : null;
                    }
                }
                case "start.perish" -> { String[] w = who(args, 0);
                    // The count is read from the text of args[1]. Non-numeric text leaves perish
                    // unchanged.
                    if (w != null && args.length > 1) try { state(w[0], w[1]).perish = Integer.parseInt((args[1] instanceof net.minecraft.class_2561 t ? t.getString() : String.valueOf(args[1])).trim()); } catch (NumberFormatException ignored) {} }
                case "fieldactivate.perishsong" -> { for (String[] w : actives()) { State st = state(w[0], w[1]);
                    // Only Pokemon without a running count start at 3, so an ongoing countdown is
                    // not restarted.
                    if (st.perish < 0) st.perish = 3; } }
                case "start.taunt" -> { String[] w = who(args, 0); if (w != null) state(w[0], w[1]).taunt = 3; }
                case "end.taunt" -> { String[] w = who(args, 0); if (w != null) state(w[0], w[1]).taunt = 0; }
                // Locks onto the last move seen since switch-in. If it is null, the chip says "its
                // last move".
                case "start.encore" -> { String[] w = who(args, 0); if (w != null) { State st = state(w[0], w[1]); st.encore = 3; st.encoreMove = st.lastMove; } }
                case "end.encore" -> { String[] w = who(args, 0); if (w != null) state(w[0], w[1]).encore = 0; }
                // Kept as display text, not as a move id, and shown as it is.
                case "start.disable" -> { String[] w = who(args, 0); if (w != null) { State st = state(w[0], w[1]); st.disable = 4; st.disabledMove = args.length > 1 && args[1] instanceof net.minecraft.class_2561 t ? t.getString() : null; } }
                case "end.disable" -> { String[] w = who(args, 0); if (w != null) state(w[0], w[1]).disable = 0; }
                case "switch", "switch_in", "dragged_out", "withdraw", "recall", "return" -> {
                    String[] w = who(args, 0);
                    if (w != null) { State st = state(w[0], w[1]); st.protectStreak = 0; st.perish = -1; st.taunt = 0;
                        st.encore = 0; st.disable = 0;
                        if (st.toxicTurns > 0) st.toxicTurns = 0; }
                }
                default -> {}
            }
        } catch (Throwable ignored) {}
    }

    /** {side, species, status} for every active Pokemon on both sides. */
    private static java.util.List<String[]> actives() {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        try {
            com.cobblemon.mod.common.client.battle.ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            for (String side : new String[]{"player", "opponent"}) {
                com.cobblemon.mod.common.client.battle.ClientBattleSide s = "player".equals(side)
                        ? BattleSideHelper.getPlayerSide(battle) : BattleSideHelper.getOpponentSide(battle);
                for (com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon a : s.getActiveClientBattlePokemon()) {
                    if (a == null || a.getBattlePokemon() == null) continue;
                    out.add(new String[]{side, a.getBattlePokemon().getSpecies().getName(), statusOf(a.getBattlePokemon())});
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static String statusOf(ClientBattlePokemon bp) {
        try { return bp.getStatus() == null ? "" : norm(bp.getStatus().getShowdownName()); } catch (Throwable t) { return ""; }
    }

    /** Turn boundary: tick the counters of every active Pokemon. */
    private static void onTurn() {
        for (String[] w : actives()) {
            // Pokemon with no State are skipped unless badly poisoned. Creating one for them lets
            // Toxic counting start even when the apply message was missed.
            State st = STATES.get(key(w[0], w[1]));
            if (st == null) {
                if ("tox".equals(w[2])) st = state(w[0], w[1]);
                else continue;
            }
            // -1 or 0 becomes 1 on the first tick. Any other non-empty status ends Toxic; an empty
            // status leaves the counter alone.
            if ("tox".equals(w[2])) st.toxicTurns = Math.max(0, st.toxicTurns) + 1;
            else if (st.toxicTurns >= 0 && !w[2].isEmpty()) st.toxicTurns = -1;
            // Turn counters stop at 0 and never go negative.
            if (st.taunt > 0) st.taunt--;
            if (st.encore > 0) st.encore--;
            if (st.disable > 0) st.disable--;
        }
    }

    /**
     * Est. PP left for an opponent move, or null. [max - uses, max]
     */
    public static int[] ppLeft(ClientBattlePokemon bp, String moveId) {
        if (!ExtrasPlusConfig.get().opponentPpTracking) return null;
        State st = get("opponent", bp);
        Integer used = st != null ? st.ppUsed.get(norm(moveId)) : null;
        // null until the move has been seen used, so PP appears only for moves the opponent has
        // revealed.
        if (used == null || used <= 0) return null;
        com.cobblemon.mod.common.api.moves.MoveTemplate t = com.cobblemon.mod.common.api.moves.Moves.getByName(norm(moveId));
        int max = t != null ? t.getMaxPp() : 0;
        // E.g. max 16 and 6 used gives {10, 16}. Overuse clamps at 0, and an unknown move or a max
        // of 0 gives null.
        return max <= 0 ? null : new int[]{Math.max(0, max - used), max};
    }

    /** Green → amber → red by fraction left. */
    public static int ppColor(int left, int max) {
        // A max of 0 or less counts as full. Green needs strictly more than half: 8/16 is amber
        // and 4/16 is red.
        float r = max <= 0 ? 1f : (float) left / max;
        return r > 0.5f ? 0xFF7CE38B : r > 0.25f ? 0xFFFFD84A : 0xFFFF6B6B;
    }

    /** Per-Pokemon counter chips for the modifier row. */
    public static java.util.List<ModifierChips.Chip> chips(String side, ClientBattlePokemon bp) {
        java.util.List<ModifierChips.Chip> out = new java.util.ArrayList<>();
        // All counter chips, not only PP, are hidden when this option is off.
        if (!ExtrasPlusConfig.get().opponentPpTracking) return out;
        State st = get(side, bp);
        String status = statusOf(bp);
        if ("tox".equals(status)) {
            int n = st != null ? Math.max(0, st.toxicTurns) : 0;
            // time-scaled poison: hit N takes N/16 of max HP
            int next = Math.min(15, n + 1);
            out.add(new ModifierChips.Chip("Toxic · next −" + Math.round(next * 6.25) + "%", 0xFFFF6B6B,
                    "Badly poisoned for " + n + " turn(s): the next hit of poison takes "
                            + next + "/16 of max HP (it grows every turn, resets on switch)."));
        }
        if ("slp".equals(status)) {
            int n = st != null ? Math.max(0, st.sleepTurns) : 0;
            out.add(new ModifierChips.Chip("Asleep · " + n + "/3", 0xFFFFD84A,
                    "Has slept " + n + " turn(s). Sleep lasts 1 to 3 turns: "
                            + (n >= 3 ? "it wakes up this turn." : "it can wake up any turn now.")));
        }
        if (st != null) {
            if (st.protectStreak >= 1) {
                // Each extra use divides the odds by 3.
                String odds = "1/" + java.math.BigInteger.valueOf(3).pow(st.protectStreak);
                out.add(new ModifierChips.Chip("Protect ×" + st.protectStreak + " · next " + odds, 0xFFFFD84A,
                        "Used a protecting move " + st.protectStreak + " turn(s) in a row: the next one only works "
                                + odds + " of the time."));
            }
            if (st.perish >= 0) out.add(new ModifierChips.Chip("Perish " + st.perish, 0xFFFF6B6B,
                    "Faints when the Perish count reaches 0 unless it switches out."));
            if (st.taunt > 0) out.add(new ModifierChips.Chip("Taunt " + st.taunt, 0xFFFF6B6B,
                    "Can't use status moves for " + st.taunt + " more turn(s)."));
            if (st.encore > 0) out.add(new ModifierChips.Chip("Encore " + st.encore, 0xFFFF6B6B,
                    "Locked into " + (st.encoreMove != null ? FormAbilityHelper.prettyId(st.encoreMove) : "its last move") + " for " + st.encore + " more turn(s)."));
            if (st.disable > 0) out.add(new ModifierChips.Chip("Disabled " + st.disable, 0xFFFF6B6B,
                    (st.disabledMove != null ? st.disabledMove : "A move") + " is disabled for " + st.disable + " more turn(s)."));
        }
        return out;
    }
}
