package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_2588;

public final class ItemAbilityTracker {
    private ItemAbilityTracker() {}

    public static final class State {
        public String itemName;   // null = unknown
        public boolean itemLost;
        public String lostItemName;
        public String lostReason; // short, UI-shaped
        public String abilityName;
        public String abilityId;
        public boolean abilityTemporary;
        public boolean abilitySuppressed;
        public String abilityNote; // "Traced", "Skill Swap", ...
        // The item held at the start of the battle, captured from the first held
        // or lost message that isn't part of a swap. `swapPending` is set by a
        // "Swapped..." loss until the next held message arrives.
        public String originalItem;
        boolean swapPending;
    }

    private static final Map<String, State> STATES = new ConcurrentHashMap<>();
    private static Object trackedBattle;

    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static void checkBattle() {
        Object b = CobblemonClient.INSTANCE.getBattle();
        if (b != trackedBattle) {
            trackedBattle = b;
            STATES.clear();
        }
    }

    private static String key(String side, String species) {
        return side + "_" + norm(species);
    }

    private static State state(String side, String species) {
        return STATES.computeIfAbsent(key(side, species), k -> new State());
    }

    // Tracked state for a live battle Pokemon. Species-keyed, with a display-name
    // fallback.
    public static State get(String side, ClientBattlePokemon bp) {
        checkBattle();
        if (bp == null) return null;
        try {
            State s = STATES.get(key(side, bp.getSpecies().getName()));
            if (s == null) s = STATES.get(key(side, bp.getDisplayName().getString()));
            return s;
        } catch (Throwable ignored) { return null; }
    }

    // Item for the icon: the tracked name, "" = known to hold nothing (item lost),
    // or null = unknown.
    public static String knownItemName(String side, ClientBattlePokemon bp) {
        State s = get(side, bp);
        if (s != null) {
            if (s.itemName != null) return s.itemName;
            if (s.itemLost) return "";
        }
        return null;
    }

    // ── cobblemon.battle.* message parsing ───────────────────────────────────

    // Text of an argument regardless of whether it's a Component or an already-
    // stringified value.
    private static String text(Object a) {
        if (a == null) return null;
        return (a instanceof class_2561 c) ? c.getString() : String.valueOf(a);
    }

    // Ability id: prefer the ability key inside a translatable Component
    // (cobblemon.ability.<id>...), else the normalized text.
    private static String abilityIdFromArg(Object a) {
        if (a instanceof class_2561 c
                && c.method_10851() instanceof class_2588 tc) {
            String k = tc.method_11022();
            if (k != null && k.startsWith("cobblemon.ability.")) {
                String[] p = k.split("\\.");
                if (p.length >= 3) return p[2];
            }
        }
        return norm(text(a));
    }

    // Resolve (side, species) from a message arg, or null when the side or
    // species is missing.
    private static String[] who(Object[] args, int idx) {
        String[] r = BattleMessageSubscriber.resolvePokemonSideAndSpecies(args, idx);
        if (r != null && r[0] != null && r[1] != null && !r[1].isBlank()) return r;
        return null;
    }

    // The first active Pokemon on the other side, for a two-Pokemon move.
    private static String[] otherActive(String side) {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) return null;
            String other = "player".equals(side) ? "opponent" : "player";
            ClientBattleSide bs = "player".equals(other)
                ? BattleSideHelper.getPlayerSide(battle)
                : BattleSideHelper.getOpponentSide(battle);
            for (ClientBattleActor actor : bs.getActors()) {
                for (ActiveClientBattlePokemon a : actor.getActivePokemon()) {
                    if (a.getBattlePokemon() != null)
                        return new String[]{ other, a.getBattlePokemon().getSpecies().getName() };
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static void held(String[] who, String itemName) {
        held(who, itemName, false);
    }

    // `acquired` = the item was just received from another Pokemon (Thief, Bestow,
    // Trick, Switcheroo), so it is not recorded as the start item.
    private static void held(String[] who, String itemName, boolean acquired) {
        if (who == null || itemName == null || itemName.isBlank()) return;
        State s = state(who[0], who[1]);
        if (!acquired && !s.swapPending && s.originalItem == null) s.originalItem = itemName;
        s.swapPending = false;
        s.itemName = itemName;
        s.itemLost = false;
        s.lostItemName = null;
        s.lostReason = null;
    }

    private static void lost(String[] who, String itemName, String reason) {
        if (who == null) return;
        State s = state(who[0], who[1]);
        String item = s.itemName;
        // Without a tracked item, fall back to the player's party snapshot so the
        // loss still reports which item left.
        if (item == null && "player".equals(who[0])) item = playerPartyItemName(who[1]);
        // Opponent fallback: the revealed item info.
        if (item == null && "opponent".equals(who[0])) {
            try {
                RevealedBattleInfo.PokemonRevealedInfo info =
                    RevealedBattleInfo.getRevealedInfo(norm(who[1]));
                if (info != null) item = info.getHeldItemDisplay();
            } catch (Throwable ignored) {}
        }
        s.itemLost = true;
        s.lostItemName = (itemName != null && !itemName.isBlank()) ? itemName : item;
        // Capture the start item on its loss, unless a swap is pending.
        if (s.originalItem == null && s.lostItemName != null && !s.swapPending)
            s.originalItem = s.lostItemName;
        s.swapPending = reason != null && reason.startsWith("Swapped");
        s.lostReason = reason;
        s.itemName = null;
    }

    // The player Pokemon's held item from LocalBattlePartyTracker — first
    // same-species match.
    private static String playerPartyItemName(String species) {
        try {
            for (Pokemon pk : LocalBattlePartyTracker.getLocalPartySnapshot()) {
                if (pk == null) continue;
                if (!norm(pk.getSpecies().getName()).equals(norm(species))) continue;
                return (pk.heldItem() == null || pk.heldItem().method_7960()) ? null
                    : pk.heldItem().method_7964().getString();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // Current effective ability: our tracked value, else the opponent's revealed
    // ability, else the player's party ability.
    private static String currentAbility(String side, String species, String[] idOut) {
        State s = STATES.get(key(side, species));
        if (s != null && s.abilityName != null) { idOut[0] = s.abilityId; return s.abilityName; }
        if ("opponent".equals(side)) {
            RevealedBattleInfo.PokemonRevealedInfo info =
                RevealedBattleInfo.getRevealedInfo(norm(species));
            if (info != null && info.getAbilityDisplay() != null) {
                idOut[0] = info.getAbility();
                return info.getAbilityDisplay();
            }
            return null;
        }
        try {
            for (Pokemon pk : LocalBattlePartyTracker.getLocalPartySnapshot()) {
                if (pk == null) continue;
                if (!norm(pk.getSpecies().getName()).equals(norm(species))) continue;
                String id = pk.getAbility().getTemplate().getName();
                idOut[0] = id;
                return FormAbilityHelper.abilityDisplayNameFromId(id);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static void setAbility(String[] who, String displayName, String id,
                                   boolean temporary, String note) {
        if (who == null || displayName == null) return;
        State s = state(who[0], who[1]);
        s.abilityName = displayName;
        s.abilityId = id;
        s.abilityTemporary = temporary;
        s.abilitySuppressed = false;
        s.abilityNote = note;
    }

    private static String lostReason(String effect) {
        return switch (effect) {
            case "knockoff"     -> "Knocked off";
            case "incinerate"   -> "Burned up";
            case "corrosivegas" -> "Corroded";
            case "stealeat"     -> "Stolen & eaten";
            case "fling"        -> "Flung";
            case "airballoon"   -> "Popped";
            case "eat"          -> "Eaten";
            case "gem"          -> "Used up";
            default             -> effect.endsWith("berry") ? "Eaten" : "Used up";
        };
    }

    // Entry point for battle messages.
    public static void onMessage(String key, Object[] args) {
        if (key == null || args == null || args.length == 0) return;
        checkBattle();
        String k = key.startsWith("cobblemon.") ? key.substring("cobblemon.".length()) : key;
        String[] p = k.split("\\.");
        if (p.length < 2 || !"battle".equals(p[0])) return;
        String type = p[1];
        String effect = p.length >= 3 ? p[2] : "";

        try {
            switch (type) {
                case "enditem" -> {
                    String item = args.length >= 2 ? text(args[1]) : null;
                    if ("stealeat".equals(effect))
                        lost(who(args, 0), item, "Stolen & eaten");
                    else
                        lost(who(args, 0), item, lostReason(effect));
                }
                case "item" -> {
                    switch (effect) {
                        case "thief" -> {
                            held(who(args, 0), text(args.length >= 2 ? args[1] : null), true);
                            if (args.length >= 3) lost(who(args, 2), text(args[1]), "Stolen");
                        }
                        case "bestow" -> {
                            // The receiver now holds that item.
                            held(who(args, 0), text(args.length >= 2 ? args[1] : null), true);
                            if (args.length >= 3) lost(who(args, 2), text(args[1]), "Given away");
                        }
                        case "frisk" -> held(who(args, 0), text(args.length >= 2 ? args[1] : null));
                        // Trick/Switcheroo: the item lands on the Pokemon in args[0].
                        case "trick", "switcheroo" -> { held(who(args, 0), text(args.length >= 2 ? args[1] : null), true); }
                        default -> held(who(args, 0), text(args.length >= 2 ? args[1] : null));
                    }
                }
                case "activate" -> {
                    if ("trick".equals(effect) || "switcheroo".equals(effect)) {
                        // Two-sided swap announcement: mark both items as swapped
                        // away until the item messages that follow arrive.
                        String[] u = who(args, 0);
                        String[] t = u != null ? otherActive(u[0]) : null;
                        String reason = "trick".equals(effect)
                            ? "Swapped away (Trick)" : "Swapped away (Switcheroo)";
                        lost(u, null, reason);
                        lost(t, null, reason);
                    } else if ("skillswap".equals(effect)) {
                        String[] a = who(args, 0);
                        String[] b = a != null ? otherActive(a[0]) : null;
                        if (a != null && b != null) {
                            String[] idA = new String[1], idB = new String[1];
                            String nameA = currentAbility(a[0], a[1], idA);
                            String nameB = currentAbility(b[0], b[1], idB);
                            setAbility(a, nameB != null ? nameB : "???", idB[0], true, "Skill Swap");
                            setAbility(b, nameA != null ? nameA : "???", idA[0], true, "Skill Swap");
                        }
                    }
                }
                // Trace and ability replacement set a temporary ability that
                // reverts on switch-out.
                case "ability" -> {
                    if ("trace".equals(effect) && args.length >= 3)
                        setAbility(who(args, 0), text(args[2]), abilityIdFromArg(args[2]), true, "Traced");
                    else if ("replace".equals(effect) && args.length >= 2)
                        setAbility(who(args, 0), text(args[1]), abilityIdFromArg(args[1]), true, "Changed");
                    else if (!"receiver".equals(effect)) {
                        // Ability announcement: the generic message carries the
                        // ability as an argument, others name it in the key. A
                        // temporary ability already set is kept.
                        String[] who = who(args, 0);
                        if (who != null) {
                            String display, id;
                            if ("generic".equals(effect)) {
                                display = args.length >= 2 ? text(args[1]) : null;
                                id = args.length >= 2 ? abilityIdFromArg(args[1]) : null;
                            } else {
                                id = effect;
                                display = FormAbilityHelper.abilityDisplayNameFromId(effect);
                            }
                            State s = state(who[0], who[1]);
                            if (display != null && (!s.abilityTemporary || s.abilityName == null)) {
                                s.abilityName = display;
                                s.abilityId = id;
                            }
                        }
                    }
                }
                // Ability suppressed — mark it, and record the current ability if unknown.
                case "endability" -> {
                    String[] who = who(args, 0);
                    if (who != null) {
                        State s = state(who[0], who[1]);
                        s.abilitySuppressed = true;
                        if (s.abilityName == null) {
                            String[] id = new String[1];
                            String nm = currentAbility(who[0], who[1], id);
                            s.abilityName = nm;
                            s.abilityId = id[0];
                        }
                    }
                }
                // Switch-out: drop any temporary ability and the suppression.
                case "withdraw", "recall", "return" -> {
                    String[] who = who(args, 0);
                    if (who != null) {
                        State s = STATES.get(key(who[0], who[1]));
                        if (s != null) {
                            s.abilitySuppressed = false;
                            if (s.abilityTemporary) {
                                s.abilityName = null;
                                s.abilityId = null;
                                s.abilityTemporary = false;
                                s.abilityNote = null;
                            }
                        }
                    }
                }
                default -> { /* not an item/ability message */ }
            }
        } catch (Throwable ignored) {
            // Never let passive tracking break battle-message processing.
        }
    }
}
