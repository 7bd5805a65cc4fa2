/*
 * Keeps a list of live battle conditions for the client's current battle, built from battle
 * message keys passed to onMessage, and turns that list into badges for one side on request. Every
 * public entry point first calls checkBattle, which empties the list and zeroes the turn counter
 * when the client's battle object changes, so entries never carry over from one battle to the
 * next. Start, activate and used-move messages add entries through add. End, heal, switch and
 * faint messages remove them, and each turn message ages out entries past their longest duration.
 * Condition kinds come from a fixed table filled once in the static block, and badges joins each
 * entry with the live pokemon and the elapsed turns to build its counter and text lines.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2561;
import net.minecraft.class_2588;

/**
 * Tracks short-lived battle conditions (volatiles and slot effects) from the
 * battle messages, so they can be drawn as badges.
 *
 * Conditions on a pokemon are dropped when it leaves the field. Slot effects
 * stay on their side until they land or run out.
 */
public final class VolatileTracker {

    /** What we know about one kind of condition. */
    record Def(String name, String icon, int accent, int minTurns, int maxTurns, boolean slot, String desc) {}

    /** A live condition. */
    public static final class Effect {
        /**
         * Key into DEFS such as "taunt". add only creates entries for ids the table knows, so this
         * is always one of its keys, and find and remove compare it with equals.
         */
        public String id;
        public Def def;
        /**
         * Either "player" or "opponent" as resolved from the message. Future Sight and Doom Desire
         * entries store the side opposite their user.
         */
        public String side;
        /**
         * The resolved species name, or the literal "slot" for slot effects, whose lookups ignore
         * it.
         */
        public String species;
        public String display;
        /**
         * Value of turn when the entry was added or last re-added; the elapsed turns are turn
         * minus this value.
         */
        public int startTurn;
        /** Perish song count, or stockpile stacks. */
        public int stacks;
        /**
         * Extra line shown on the badge, such as who used the future attack or which move is
         * disabled; null adds no line.
         */
        public String detail;
    }

    /** One small badge: an icon, and the turns left or stacks. */
    public record Badge(String icon, String title, String counter, int accent, List<String> info) {}

    /**
     * Used only for a reference comparison in checkBattle; any different object, including null,
     * resets all tracking.
     */
    private static Object trackedBattle;
    /**
     * Counts turn messages since the current battle was first seen, starting at 0.
     */
    private static int turn;

    /**
     * Copy-on-write, so the loops in find and badges and the removeIf calls never throw
     * ConcurrentModificationException while the list changes.
     */
    private static final List<Effect> EFFECTS = new CopyOnWriteArrayList<>();
    /**
     * Filled only by def in the static block and read afterwards; message effects that are not
     * among its keys are ignored by add.
     */
    private static final Map<String, Def> DEFS = new HashMap<>();

    private VolatileTracker() {}

    static {
        // Slot entries are keyed by side alone and survive switches. A minTurns equal to maxTurns
        // gives an exact countdown, here 2 turns.
        def("futuresight", "Future Sight", "vol_futuresight", 0xB47CFF, 2, 2, true, "A Psychic attack lands on this slot at the end of the turn it counts down to.");
        def("doomdesire", "Doom Desire", "vol_doomdesire", 0xB8C8E8, 2, 2, true, "A Steel attack lands on this slot at the end of the turn it counts down to.");
        // The one-turn count starts when Wish is used, so the badge reads 1 and then 0, and the
        // entry is dropped on the second turn message after that.
        def("wish", "Wish", "vol_wish", 0xFFD84A, 1, 1, true, "Whoever is in this slot at the end of next turn heals half of the wisher's max HP.");
        // Trapping moves: 4 to 5 turns.
        def("magmastorm", "Magma Storm", "vol_trap_fire", 0xFF7A3C, 4, 5, false, "Trapped: can't switch out, loses 1/8 HP each turn (1/6 with Binding Band).");
        def("firespin", "Fire Spin", "vol_trap_fire", 0xFF7A3C, 4, 5, false, "Trapped: can't switch out, loses 1/8 HP each turn (1/6 with Binding Band).");
        def("whirlpool", "Whirlpool", "vol_trap_water", 0x4AA8FF, 4, 5, false, "Trapped: can't switch out, loses 1/8 HP each turn (1/6 with Binding Band).");
        def("sandtomb", "Sand Tomb", "vol_trap_sand", 0xD9B26F, 4, 5, false, "Trapped: can't switch out, loses 1/8 HP each turn (1/6 with Binding Band).");
        def("bind", "Bind", "vol_trap_bind", 0xC8A07A, 4, 5, false, "Trapped: can't switch out, loses 1/8 HP each turn (1/6 with Binding Band).");
        def("wrap", "Wrap", "vol_trap_bind", 0xC8A07A, 4, 5, false, "Trapped: can't switch out, loses 1/8 HP each turn (1/6 with Binding Band).");
        def("clamp", "Clamp", "vol_trap_water", 0x4AA8FF, 4, 5, false, "Trapped: can't switch out, loses 1/8 HP each turn (1/6 with Binding Band).");
        def("infestation", "Infestation", "vol_trap_bind", 0xA8C050, 4, 5, false, "Trapped: can't switch out, loses 1/8 HP each turn (1/6 with Binding Band).");
        def("snaptrap", "Snap Trap", "vol_trap_bind", 0xC8A07A, 4, 5, false, "Trapped: can't switch out, loses 1/8 HP each turn (1/6 with Binding Band).");
        def("thundercage", "Thunder Cage", "vol_charge", 0xFFE14A, 4, 5, false, "Trapped: can't switch out, loses 1/8 HP each turn (1/6 with Binding Band).");
        // These have no turn count.
        def("leechseed", "Leech Seed", "vol_leechseed", 0x7CDB6A, -1, -1, false, "Loses 1/8 HP each turn, which heals the Pokémon in the other slot. Grass types are immune.");
        def("saltcure", "Salt Cure", "vol_saltcure", 0xB8D0F0, -1, -1, false, "Loses 1/8 HP each turn (1/4 for Water and Steel types) until it switches out.");
        def("curse", "Curse", "vol_curse", 0x9A6BC0, -1, -1, false, "Loses 1/4 HP each turn until it switches out.");
        def("nightmare", "Nightmare", "vol_nightmare", 0x8A6BD0, -1, -1, false, "Loses 1/4 HP each turn while asleep.");
        def("yawn", "Yawn", "vol_yawn", 0x8FA8FF, 1, 1, false, "Falls asleep at the end of next turn unless it switches out.");
        // A range shows both bounds on the badge. The entry is dropped only once turn minus
        // startTurn exceeds maxTurns, here on the sixth turn message after the start.
        def("confusion", "Confusion", "vol_confusion", 0xFFA84A, 2, 5, false, "33% chance to hurt itself instead of attacking, for 2 to 5 turns.");
        def("taunt", "Taunt", "vol_taunt", 0xFF5C5C, 3, 3, false, "Can't use status moves.");
        def("encore", "Encore", "vol_encore", 0xFF8AC8, 3, 3, false, "Must repeat its last move.");
        def("disable", "Disable", "vol_disable", 0xB8B8C0, 4, 4, false, "One move can't be used.");
        def("torment", "Torment", "vol_torment", 0xC07070, -1, -1, false, "Can't use the same move twice in a row.");
        def("healblock", "Heal Block", "vol_healblock", 0xFF7A9A, 5, 5, false, "Can't heal (moves, items, abilities, Leftovers...).");
        def("embargo", "Embargo", "vol_embargo", 0xC8A060, 5, 5, false, "Can't use its held item.");
        def("throatchop", "Throat Chop", "vol_disable", 0xB8B8C0, 2, 2, false, "Can't use sound moves.");
        def("substitute", "Substitute", "vol_substitute", 0xE0D0B0, -1, -1, false, "A substitute takes the hits until it breaks (sound moves and Infiltrator go through).");
        def("magnetrise", "Magnet Rise", "vol_magnetrise", 0x7FA8FF, 5, 5, false, "Immune to Ground moves and hazards on the ground.");
        def("telekinesis", "Telekinesis", "vol_telekinesis", 0xD08CFF, 3, 3, false, "Floating: immune to Ground moves, but every move hits it.");
        def("ingrain", "Ingrain", "vol_ingrain", 0x7CB860, -1, -1, false, "Heals 1/16 HP each turn but can't switch out.");
        def("aquaring", "Aqua Ring", "vol_aquaring", 0x6FC8FF, -1, -1, false, "Heals 1/16 HP each turn.");
        def("trapped", "Trapped", "vol_trapped", 0xC8A860, -1, -1, false, "Can't switch out (Mean Look, Block, Spider Web...).");
        def("octolock", "Octolock", "vol_trapped", 0xC8A860, -1, -1, false, "Can't switch out, and loses 1 Def and 1 Sp. Def each turn.");
        def("noretreat", "No Retreat", "vol_trapped", 0xC8A860, -1, -1, false, "Boosted all stats but can't switch out.");
        def("perish", "Perish Song", "vol_perish", 0xB090D0, -1, -1, false, "Faints when the count reaches 0 unless it switches out.");
        def("charge", "Charge", "vol_charge", 0xFFE14A, 1, 1, false, "Its next Electric move has doubled power.");
        def("focusenergy", "Focus Energy", "vol_focus", 0xFF8A6A, -1, -1, false, "Critical hit ratio +2 stages.");
        def("stockpile", "Stockpile", "vol_stockpile", 0xC8A0F0, -1, -1, false, "+1 Def and Sp. Def per stack; powers up Spit Up / Swallow.");
        def("syrupbomb", "Syrup Bomb", "vol_syrupbomb", 0xFF8AB8, 3, 3, false, "Loses 1 Speed at the end of each turn.");
        // Two keys share the Identified badge.
        def("foresight", "Identified", "vol_identified", 0x8FB8FF, -1, -1, false, "Normal and Fighting moves can hit it even if it's a Ghost type; evasion boosts are ignored.");
        def("miracleeye", "Identified", "vol_identified", 0x8FB8FF, -1, -1, false, "Psychic moves can hit it even if it's a Dark type; evasion boosts are ignored.");
        def("smackdown", "Grounded", "vol_grounded", 0xC89A60, -1, -1, false, "Knocked to the ground: Ground moves and ground hazards now affect it.");
        def("tarshot", "Tar Shot", "vol_tarshot", 0x707078, -1, -1, false, "Fire moves do double damage to it.");
    }

    /**
     * A later call with the same id replaces the earlier definition, since HashMap.put overwrites.
     */
    private static void def(String id, String name, String icon, int accent, int min, int max, boolean slot, String desc) {
        DEFS.put(id, new Def(name, icon, accent, min, max, slot, desc));
    }

    /** Lowercase letters and digits only. */
    static String norm(String s) {
        // For example "Mr. Mime" becomes "mrmime". Species comparisons go through this, so case,
        // spaces and punctuation never block a match.
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static void checkBattle() {
        // Battle objects are compared by reference, not with equals.
        Object b = CobblemonClient.INSTANCE.getBattle();
        if (b != trackedBattle) {
            trackedBattle = b;
            EFFECTS.clear();
            turn = 0;
        }
    }

    /** Who a message is about, as side and species.
     *  null when it doesn't name one. */
    private static String[] who(Object[] args, int idx) {
        // Null args, or an index past the end, means the message names nobody.
        if (args == null || args.length <= idx) return null;
        String[] w = BattleMessageSubscriber.resolvePokemonSideAndSpecies(args, idx);
        // Both side and species must be present, so callers can use w[0] and w[1] without null
        // checks.
        return (w == null || w[0] == null || w[1] == null) ? null : w;
    }

    private static String other(String side) {
        // Any value other than "player", including null, maps to "player".
        return "player".equals(side) ? "opponent" : "player";
    }

    /** The text of an argument. */
    private static String text(Object arg) {
        // Text components give their rendered string and other objects go through String.valueOf.
        // Null stays null, so callers that trim or parse the result throw inside their own catch.
        return arg instanceof class_2561 comp ? comp.getString() : arg == null ? null : String.valueOf(arg);
    }

    /**
     * Whether a pokemon on that side has this condition right now.
     */
    public static boolean has(String side, String species, String id) {
        // Catching Throwable makes any failure in the battle lookup read as the condition being
        // absent instead of breaking the caller.
        try {
            checkBattle();
            return find(id, side, species) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Effect find(String id, String side, String species) {
        for (Effect e : EFFECTS) {
            // Slot effects match on id and side only, so the first slot entry of that id on the
            // side wins. Other conditions also need the normalized species to match.
            if (e.id.equals(id) && e.side.equals(side)
                    && (e.def.slot() || norm(e.species).equals(norm(species)))) return e;
        }
        return null;
    }

    private static Effect add(String id, String side, String species) {
        // Ids without a table entry give null, so every caller checks the result before setting
        // stacks or detail.
        Def def = DEFS.get(id);
        if (def == null) return null;
        // Re-applying an existing condition reuses its entry and keeps its stacks and detail, so
        // Stockpile can build on the previous count.
        Effect e = find(id, side, species);
        if (e == null) {
            e = new Effect();
            e.id = id;
            e.def = def;
            e.side = side;
            EFFECTS.add(e);
        }
        e.species = species;
        // Resetting the start turn restarts the countdown. For example, a second Taunt on turn 7
        // reads 3 turns again.
        e.startTurn = turn;
        return e;
    }

    private static void remove(String id, String side, String species) {
        // A null species removes every entry with that id on the side. The end and heal cases use
        // this for slot effects.
        EFFECTS.removeIf(e -> e.id.equals(id) && e.side.equals(side)
                && (e.def.slot() || species == null || norm(e.species).equals(norm(species))));
    }

    /** A pokemon left the field. Field-slot conditions stay put. */
    private static void leaves(String side, String species) {
        // Only pokemon-bound entries go; slot entries such as Wish stay for whichever pokemon
        // takes the slot next.
        EFFECTS.removeIf(e -> e.side.equals(side) && !e.def.slot() && norm(e.species).equals(norm(species)));
    }

    public static void onMessage(String key, Object[] args) {
        // The sleep key is handled before the battle-prefix check because it lies outside that
        // namespace.
        if (key == null) return;
        try {
            // Runs first so that a new battle clears old entries before this message adds to them.
            checkBattle();

            // Falling asleep ends Yawn.
            if (key.equals("cobblemon.status.sleep.apply")) {
                String[] w = who(args, 0);
                if (w != null) remove("yawn", w[0], w[1]);
                return;
            }
            if (!key.startsWith("cobblemon.battle.")) return;

            String body = key.substring("cobblemon.battle.".length());
            // Leaving the field clears the pokemon's own conditions.
            if (BattleCounters.isSwitchKey(body)) {
                // Switch keys are caught before splitting, with the pokemon resolved by
                // BattleCounters.switchWho instead of who, and handling stops there.
                String[] w = BattleCounters.switchWho(body, args);
                if (w != null) leaves(w[0], w[1]);
                return;
            }

            // For example, body "start.taunt" gives action "start" and effect "taunt". A body with
            // no dot leaves effect empty, which matches no table key.
            String[] parts = body.split("\\.");
            String action = parts[0];
            String effect = parts.length > 1 ? parts[1] : "";

            switch (action) {
                case "turn" -> {
                    // Each turn message bumps the counter and then drops entries older than their
                    // longest duration. Entries with maxTurns of -1 never expire this way.
                    // Example: Taunt (max 3) started on turn 5 is dropped when turn reaches 9,
                    // since 9 minus 5 is more than 3.
                    turn++;
                    EFFECTS.removeIf(e -> e.def.maxTurns() > 0 && turn - e.startTurn > e.def.maxTurns());
                }
                case "start" -> {
                    String[] w = who(args, 0);
                    if (w == null) return;
                    if (effect.equals("futuresight") || effect.equals("doomdesire")) {
                        // The attack lands on the slot on the other side from the user.
                        Effect e = add(effect, other(w[0]), "slot");
                        if (e != null) e.detail = "Used by " + w[1];
                    } else if (effect.equals("perish")) {
                        Effect e = add("perish", w[0], w[1]);
                        // The second argument is read as the starting count. If it is missing or
                        // not a number, the exception is swallowed and the previous stacks stay,
                        // or 0 for a new entry.
                        if (e != null) try { e.stacks = Integer.parseInt(text(args[1]).trim()); } catch (Throwable ignored) {}
                    } else if (effect.equals("stockpile")) {
                        Effect e = add("stockpile", w[0], w[1]);
                        // Non-digits are stripped before parsing, so "Stockpile 2" gives 2. If
                        // parsing fails, the count of the reused entry goes up by one instead.
                        if (e != null) try { e.stacks = Integer.parseInt(text(args[1]).replaceAll("[^0-9]", "")); } catch (Throwable ignored) { e.stacks++; }
                    } else if (effect.equals("disable")) {
                        Effect e = add("disable", w[0], w[1]);
                        // The second argument, when present, is shown as the disabled move on the
                        // badge.
                        if (e != null && args.length > 1) e.detail = "Disabled move: " + text(args[1]);
                    } else if (effect.equals("curse")) {
                        // The curse lands on the second pokemon the message names.
                        String[] tgt = who(args, 1);
                        // who gives null when the message names no second pokemon, and then
                        // nothing is added.
                        if (tgt != null) add("curse", tgt[0], tgt[1]);
                    } else if (DEFS.containsKey(effect)) {
                        add(effect, w[0], w[1]);
                    }
                }
                case "activate" -> {
                    String[] w = who(args, 0);
                    if (w == null) return;
                    // Activation only tracks trapping: any table entry with minTurns of 4, which
                    // the trapping moves share, or the plain trapped condition.
                    boolean trapped = DEFS.containsKey(effect) && DEFS.get(effect).minTurns() == 4
                            || effect.equals("trapped");
                    // An entry is added only when absent, because add would reset startTurn and
                    // restart the countdown on each repeated activation.
                    if (trapped && find(effect, w[0], w[1]) == null) add(effect, w[0], w[1]);
                }
                case "fieldactivate" -> {
                    if ("perishsong".equals(effect)) {
                        // Everyone in play starts the count at 3.
                        for (String[] w : actives()) {
                            Effect e = add("perish", w[0], w[1]);
                            // An entry that already has a count keeps it; only new or zero-count
                            // entries get 3.
                            if (e != null && e.stacks <= 0) e.stacks = 3;
                        }
                    }
                }
                case "end" -> {
                    String[] w = who(args, 0);
                    if (w == null) return;
                    if (effect.equals("futuresight") || effect.equals("doomdesire")) {
                        // Slot entries are removed by side alone, since their species is "slot"
                        // and not the named pokemon.
                        remove(effect, w[0], null);
                    } else {
                        remove(effect, w[0], w[1]);
                    }
                }
                case "heal" -> {
                    // The wish landed, so its counter goes away.
                    if ("wish".equals(effect)) {
                        String[] w = who(args, 0);
                        // Removes the wish on the healed pokemon's side, whichever pokemon now
                        // fills the slot.
                        if (w != null) remove("wish", w[0], null);
                    }
                }
                case "used_move", "used_move_on" -> {
                    String[] w = who(args, 0);
                    // The move is the translation key of the second argument.
                    String move = null;
                    if (args != null && args.length > 1 && args[1] instanceof class_2561 moveMsg
                            && moveMsg.method_10851() instanceof class_2588 t && t.method_11022() != null)
                        move = norm(t.method_11022().replace("cobblemon.move.", ""));
                    // Wish is stored as a slot effect on the user's own side.
                    if (w != null && "wish".equals(move)) add("wish", w[0], "slot");
                    // Charge ends with the first other move used after the turn it was charged.
                    if (w != null && move != null && !"charge".equals(move)) {
                        // The lookup goes by the mover's species, so only that pokemon's own
                        // Charge can end here.
                        Effect ch = find("charge", w[0], w[1]);
                        if (ch != null && turn > ch.startTurn) remove("charge", w[0], w[1]);
                    }
                }
                case "switch", "switch_in", "dragged_out", "withdraw", "recall", "return", "fainted" -> {
                    String[] w = who(args, 0);
                    // These actions clear only the named pokemon's own entries, since leaves keeps
                    // slot effects.
                    if (w != null) leaves(w[0], w[1]);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Everyone currently in battle as side and species. */
    private static List<String[]> actives() {
        // Both sides are read in a fixed order. A failed lookup returns whatever was gathered
        // before the failure, possibly nothing.
        List<String[]> out = new ArrayList<>();
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            for (String side : new String[] { "player", "opponent" }) {
                ClientBattleSide s = "player".equals(side) ? BattleSideHelper.getPlayerSide(battle)
                        : BattleSideHelper.getOpponentSide(battle);
                for (ActiveClientBattlePokemon a : s.getActiveClientBattlePokemon()) {
                    if (a != null && a.getBattlePokemon() != null)
                        out.add(new String[] { side, a.getBattlePokemon().getSpecies().getName() });
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static ClientBattlePokemon activeOn(String side, String species) {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            ClientBattleSide s = "player".equals(side) ? BattleSideHelper.getPlayerSide(battle)
                    : BattleSideHelper.getOpponentSide(battle);
            for (ActiveClientBattlePokemon a : s.getActiveClientBattlePokemon()) {
                // Matches on the normalized species name and returns the first hit, so two active
                // pokemon of one species on a side resolve to the same one.
                if (a != null && a.getBattlePokemon() != null
                        && norm(a.getBattlePokemon().getSpecies().getName()).equals(norm(species)))
                    return a.getBattlePokemon();
            }
        } catch (Throwable ignored) {}
        // Null when no active pokemon matches or the lookup throws.
        return null;
    }

    /** The active conditions on one side, ready to draw. */
    public static List<Badge> badges(String side) {
        List<Badge> out = new ArrayList<>();
        // With the config switch off, an empty list is returned and checkBattle is not reached.
        if (!ExtrasPlusConfig.get().volatileBadges) return out;
        checkBattle();
        String owner = "player".equals(side) ? "your" : "their";
        for (Effect e : EFFECTS) {
            if (!e.side.equals(side)) continue;
            // Entries whose species is not active are skipped here but stay in EFFECTS.
            ClientBattlePokemon bp = e.def.slot() ? null : activeOn(side, e.species);
            // Slot effects don't need a live pokemon; pokemon conditions do.
            if (!e.def.slot() && bp == null) continue;
            int elapsed = turn - e.startTurn;
            List<String> info = new ArrayList<>();
            info.add(e.def.slot()
                    ? ("player".equals(side) ? "Your side (slot effect)" : "Opponent's side (slot effect)")
                    : "On " + owner + " " + bp.getDisplayName().getString());
            info.add(e.def.desc());
            String counter;
            if (e.id.equals("perish")) {
                // A negative count shows as 0 on the badge, while the info line keeps the raw
                // value.
                counter = Integer.toString(Math.max(0, e.stacks));
                info.add("Perish count: " + e.stacks);
            } else if (e.id.equals("stockpile")) {
                // A count of 0 still shows as ×1.
                counter = "\u00D7" + Math.max(1, e.stacks);
            } else if (e.def.maxTurns() < 0) {
                // Conditions without a turn count show no counter.
                counter = "";
            } else {
                // lo and hi are the fewest and most turns left, floored at 0. Example: Confusion
                // (2 to 5) started on turn 3 and read on turn 4 has elapsed 1, so lo 1 and hi 4
                // give "1-4". On turn 6, lo is 0 and hi is 2, giving "≤2".
                int lo = Math.max(0, e.def.minTurns() - elapsed);
                int hi = Math.max(0, e.def.maxTurns() - elapsed);
                // Trapping moves can be extended by Grip Claw.
                boolean counting = e.def.minTurns() == 4;
                counter = lo == hi ? Integer.toString(hi)
                        : lo <= 0 ? "\u2264" + hi : lo + "-" + hi;
                // Future Sight and Doom Desire have min equal to max, so hi alone says when the
                // attack lands: 2 just after use, then 1, then 0.
                if (e.id.equals("futuresight") || e.id.equals("doomdesire"))
                    info.add(hi <= 0 ? "Lands at the end of this turn!"
                            : hi == 1 ? "Lands at the end of next turn." : "Lands at the end of the turn after next.");
                else if (e.id.equals("wish"))
                    info.add(hi <= 0 ? "Heals at the end of this turn." : "Heals at the end of next turn.");
                else if (lo == hi)
                    info.add("Turns left: " + hi);
                else
                    info.add("Turns left: " + (lo <= 0 ? "up to " + hi : lo + " to " + hi) + (counting ? " (7 with Grip Claw)" : ""));
            }
            // Salt cure's damage depends on the pokemon. Water and steel take twice as much.
            if (e.id.equals("saltcure") && bp != null) {
                boolean steep = false;
                try {
                    // Types come from the pokemon's battle form. If the lookup throws, steep stays
                    // false and the 1/8 line is shown.
                    for (ElementalType t : FormAbilityHelper.types(FormAbilityHelper.effectiveBattleForm(bp, side))) {
                        String n = norm(t.getName());
                        steep |= n.equals("water") || n.equals("steel");
                    }
                } catch (Throwable ignored) {}
                info.add(steep ? "Water/Steel type: loses 1/4 HP per turn!" : "Loses 1/8 HP per turn.");
            }
            if (e.detail != null) info.add(e.detail);
            // Badges keep the order of EFFECTS, which is the order in which conditions were first
            // added.
            out.add(new Badge(e.def.icon(), e.def.name(), counter, e.def.accent(), info));
        }
        return out;
    }

    /** All tracked condition ids. */
    static Set<String> ids() { return DEFS.keySet(); }
}
