/*
 * Turns battle log messages and client battle state into short labelled "chips" for a battle
 * panel, each naming something that changes a Pokémon's damage or speed, with a longer explanation
 * for a tooltip. onMessage is fed translation keys as messages arrive: it remembers the latest
 * move, ability or item as the current cause and credits later stat-stage changes to it in CAUSES,
 * keyed by side and normalized species. collect reads the live stat stages, status, screens,
 * weather, terrain, moves and abilities and pairs each non-zero stage with its recorded causes.
 * Both entry points call checkBattle first, so a new battle object wipes the recorded causes
 * before use. tooltip renders a chip list as a heading plus two lines per chip.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;

/**
 * Display-only damage/speed context chips for a battle panel: boosts/drops,
 * burn/paralysis/Guts, reflect & Veil, weather/terrain move boosts, and the main
 * defensive abilities (Multiscale, filters, Fur Coat, …).
 */
public final class ModifierChips {
    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private ModifierChips() {
    }

    /**
     * Colors are ARGB with a fully opaque alpha byte; chips use GOOD for raises and helpful
     * effects and BAD for drops and penalties.
     */
    public static final int BAD = 0xFFFF6B6B;
    public static final int GOOD = 0xFF7CE38B;
    public static final int FIELD = 0xFFFFD84A;

    /**
     * text is the compact label drawn on the chip; explain is the sentence shown beneath it in the
     * tooltip.
     */
    public record Chip(String text, int color, String explain) {
    }

    /**
     * Last battle object seen by checkBattle, compared by reference so any new battle instance
     * counts as a change.
     */
    private static Object trackedBattle;
    /**
     * Most recent move, ability, item or effect name; every boost or drop that follows is credited
     * to it until another source or a new turn replaces it.
     */
    private static String cause;
    /** "side_speciesNorm" → statShort → causeName → net stages. */
    private static final Map<String, Map<String, Map<String, Integer>>> CAUSES = new ConcurrentHashMap<>();

    /**
     * Lower-cases and drops every non-alphanumeric character, so "Sp. Atk" becomes "spatk" and
     * null becomes the empty string; used for every lookup key in this class.
     */
    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Clears all recorded causes and the current cause whenever the client's battle object differs
     * from the one last seen, including when it changes to or from null.
     */
    private static void checkBattle() {
        Object battle = CobblemonClient.INSTANCE.getBattle();
        if (battle != trackedBattle) {
            trackedBattle = battle;
            CAUSES.clear();
            cause = null;
        }
    }

    /**
     * Text components yield their getString() value, null stays null, and anything else goes
     * through String.valueOf.
     */
    private static String text(Object arg) {
        return arg instanceof class_2561 t ? t.getString() : arg == null ? null : String.valueOf(arg);
    }

    /**
     * The three arrays are parallel: index i names the same stat as the key passed to
     * SpeedTiers.stageFor, the short key used in CAUSES, and the chip label.
     */
    private static final String[] STAT_KEYS = {
            "attack", "defense", "special-attack", "special-defense", "speed", "accuracy", "evasion"};
    private static final String[] STAT_SHORT = {"atk", "def", "spa", "spd", "spe", "acc", "eva"};
    private static final String[] STAT_LABEL = {"Atk", "Def", "SpA", "SpD", "Spe", "Acc", "Eva"};

    /**
     * Works on the normalized text: "Sp. Def" becomes "spdef", which starts with "sp" but not
     * "speed" and contains "def", giving "spd"; "Speed" skips the first test and matches "spe";
     * unrecognized text yields null, which stops the boost from being recorded.
     */
    private static String statShort(String statText) {
        String n = norm(statText);
        if (n.contains("special") || (n.startsWith("sp") && !n.startsWith("speed"))) {
            return n.contains("def") ? "spd" : "spa";
        }
        if (n.contains("atk") || n.contains("attack")) return "atk";
        if (n.contains("def")) return "def";
        if (n.contains("speed") || n.equals("spe")) return "spe";
        if (n.contains("accuracy")) return "acc";
        if (n.contains("evasi")) return "eva";
        return null;
    }

    /**
     * Any exception from parsing or from the helpers it calls is swallowed, so a malformed message
     * only drops that one update.
     */
    public static void onMessage(String key, Object[] args) {
        if (key == null || !key.startsWith("cobblemon.battle.")) return;
        try {
            checkBattle();
            String k = key.substring("cobblemon.battle.".length());
            // For "cobblemon.battle.boost.sharp", action is "boost" and parts[1] is "sharp".
            String[] parts = k.split("\\.");
            String action = parts[0];
            switch (action) {
                // A new turn forgets the cause, so a boost with no preceding source message in
                // that turn is not recorded.
                case "turn" -> cause = null;
                // args[1] holds the move name; with fewer than two arguments the cause becomes
                // null.
                case "used_move", "used_move_on" ->
                        cause = (args != null && args.length > 1) ? text(args[1]) : null;
                case "ability" -> {
                    // Generic ability messages carry the ability name in args[1] and keep the old
                    // cause when it is missing; other ability keys name the ability in the key
                    // segment itself.
                    if (parts.length > 1 && "generic".equals(parts[1])) {
                        cause = (args != null && args.length > 1) ? text(args[1]) : cause;
                    } else if (parts.length > 1) {
                        cause = FormAbilityHelper.abilityDisplayNameFromId(parts[1]);
                    }
                }
                case "activate" -> {
                    if (parts.length > 1 && "stickyweb".equals(parts[1])) cause = "Sticky Web";
                }
                case "item", "enditem" ->
                        cause = (args != null && args.length > 1) ? text(args[1]) : cause;
                case "setboost" -> {
                    // Records a net +6 Attack for the Pokémon, credited to the prettified key
                    // segment rather than to the current cause.
                    String[] who = who(args);
                    if (who != null && parts.length > 1)
                        record(who, "atk", FormAbilityHelper.prettyId(parts[1]), 6);
                }
                case "boost", "unboost" -> {
                    // A key with no suffix, or with the "cap" suffix, records nothing.
                    if (parts.length > 1 && !"cap".equals(parts[1])) {
                        String[] who = who(args);
                        String stat = (args != null && args.length > 1) ? statShort(text(args[1])) : null;
                        // Any other suffix counts as a single stage: "boost.sharp" records +2,
                        // "unboost.severe" records -3.
                        int amount = "sharp".equals(parts[1]) ? 2 : "severe".equals(parts[1]) ? 3 : 1;
                        // A boost is recorded only when the Pokémon, the stat and a current cause
                        // are all known.
                        if (who != null && stat != null && cause != null) {
                            record(who, stat, cause, "boost".equals(action) ? amount : -amount);
                        }
                    }
                }
                // Drops every Pokémon's recorded causes at once.
                case "clearallboost" -> CAUSES.clear();
                // Boost resets and copies, as well as switches and recalls, forget that one
                // Pokémon's recorded causes rather than trying to track the new stages.
                case "clearboost", "clearallnegativeboost", "invertboost", "swapboost", "copyboost",
                        "switch", "switch_in", "dragged_out", "withdraw", "recall", "return" -> {
                    String[] who = who(args);
                    if (who != null) CAUSES.remove(who[0] + "_" + norm(who[1]));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns {side, species} resolved from args[0], or null when there are no arguments or either
     * part is missing.
     */
    private static String[] who(Object[] args) {
        if (args == null || args.length == 0) return null;
        String[] r = BattleMessageSubscriber.resolvePokemonSideAndSpecies(args, 0);
        return (r != null && r[0] != null && r[1] != null) ? r : null;
    }

    /**
     * Sums deltas per cause: two "Swords Dance" messages with the sharp suffix store +4 under
     * "Swords Dance". The inner LinkedHashMap keeps causes in first-seen order, which causeFor's
     * joined text follows.
     */
    private static void record(String[] who, String stat, String source, int delta) {
        CAUSES.computeIfAbsent(who[0] + "_" + norm(who[1]), x -> new ConcurrentHashMap<>())
                .computeIfAbsent(stat, x -> new LinkedHashMap<>()).merge(source, delta, Integer::sum);
    }

    /**
     * Lists only the causes whose net change has the same sign as the current stage: with Swords
     * Dance +2 and Growl -1 recorded and the stage at +1, the result is "Swords Dance". Returns
     * null when nothing matches, including at stage zero.
     */
    private static String causeFor(String side, ClientBattlePokemon bp, String stat, int stage) {
        Map<String, Map<String, Integer>> map =
                CAUSES.get(side + "_" + norm(bp.getSpecies().getName()));
        if (map == null) return null;
        Map<String, Integer> causes = map.get(stat);
        if (causes == null) return null;
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Integer> e : causes.entrySet()) {
            if (e.getValue() != 0 && Integer.signum(e.getValue()) == Integer.signum(stage)) {
                names.add(e.getKey());
            }
        }
        return names.isEmpty() ? null : String.join(", ", names);
    }

    private static String stageMultText(int stage, double base) {
        // Positive stages use (2+s)/2 and negative stages use 2/(2-s). So +1 gives ×1.5, +2 gives
        // ×2, -1 gives ×0.67, and -2 gives ×0.5 once the trailing zero of "0.50" is stripped.
        // Accuracy and evasion use base 3 instead: +1 gives ×1.33 and -1 gives ×0.75.
        double m = stage >= 0 ? (base + stage) / base : base / (base - stage);
        // Whole multipliers print without decimals: Accuracy +6 gives 9/3 = "×3". Other values
        // keep two decimals with trailing zeros removed: stage -6 gives 2/8 = "×0.25".
        return "×" + (m == Math.floor(m)
                ? String.valueOf((int) m)
                : String.format(Locale.ROOT, "%.2f", m).replaceAll("0+$", ""));
    }

    /** Move types a side is known/likely to use (player = real set, opponent = inferred). */
    private static Set<String> moveTypes(boolean playerSide, ClientBattlePokemon bp, Set<String> moveIdsOut) {
        // Types are normalized names and status moves are skipped; move ids are added to
        // moveIdsOut as a side effect, and an exception part way through keeps whatever was
        // gathered before it.
        Set<String> types = new LinkedHashSet<>();
        try {
            if (playerSide) {
                Pokemon p = PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(bp);
                if (p != null) {
                    for (Move m : p.getMoveSet().getMoves()) {
                        if (m == null || BuildInference.isStatus(m.getTemplate())) continue;
                        // Uses the type HiddenPowerHelper reports for this Pokémon, not the
                        // template's listed type, while the id added is the normalized template
                        // name.
                        types.add(norm(HiddenPowerHelper.effective(m.getTemplate(), p)
                                .getName()));
                        moveIdsOut.add(norm(m.getTemplate().getName()));
                    }
                }
            } else {
                BuildInference.Info info = BuildInference.info(bp);
                if (info != null) {
                    List<String> ids = new ArrayList<>(info.revealedMoves);
                    List<String> likely = info.likelyMoves();
                    // Tops the revealed moves up to four with likely ones: one revealed and five
                    // likely adds three; five revealed adds none because the count is clamped at
                    // zero.
                    ids.addAll(likely.subList(0, Math.min(likely.size(), Math.max(0, 4 - ids.size()))));
                    for (String id : ids) {
                        MoveTemplate t = Moves.getByName(id);
                        if (t == null || BuildInference.isStatus(t)) continue;
                        types.add(norm(t.getElementalType().getName()));
                        moveIdsOut.add(id);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return types;
    }

    /** Revealed/known ability id (normalized) for a side; "" if unknown or suppressed. */
    private static String knownAbility(boolean playerSide, ClientBattlePokemon bp) {
        // An ability marked suppressed gives "", a temporary one wins next, then the party
        // Pokémon's ability for the player or the revealed ability for the opponent; any exception
        // gives "".
        try {
            if (playerSide) {
                ItemAbilityTracker.State st = ItemAbilityTracker.get("player", bp);
                if (st != null && st.abilitySuppressed) return "";
                if (st != null && st.abilityTemporary && st.abilityId != null) return norm(st.abilityId);
                Pokemon p = PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(bp);
                return p != null ? norm(p.getAbility().getTemplate().getName()) : "";
            }
            ItemAbilityTracker.State st = ItemAbilityTracker.get("opponent", bp);
            if (st != null && st.abilitySuppressed) return "";
            if (st != null && st.abilityTemporary && st.abilityId != null) return norm(st.abilityId);
            String revealed = BuildInference.revealedAbility(bp);
            if (revealed != null) return norm(revealed);
            // With nothing revealed, the opponent's ability is only assumed when its effective
            // form has a single possible ability.
            FormData form = FormAbilityHelper.effectiveBattleForm(bp, "opponent");
            String single = FormAbilityHelper.singleFormAbilityId(bp.getSpecies(), form);
            return single != null ? norm(single) : "";
        } catch (Throwable t) {
            return "";
        }
    }

    private static float ratio(ClientBattlePokemon bp) {
        try {
            // Flat HP is divided by max HP (150 of 300 gives 0.5). Otherwise the raw value is
            // used, and anything above 1.0001 is treated as a percentage, so 75 gives 0.75.
            float r = bp.isHpFlat() && bp.getMaxHp() > 0 ? bp.getHpValue() / bp.getMaxHp() : bp.getHpValue();
            return r > 1.0001f ? r / 100f : r;
        } catch (Throwable t) {
            // On failure the Pokémon is treated as being at full HP.
            return 1f;
        }
    }

    /**
     * Chips appear in a fixed order: stat stages, counter chips, status, the other side's screens,
     * weather, terrain, then the opponent's defensive ability. A null bp yields an empty list, and
     * other may be null, which skips the checks that need it.
     */
    public static List<Chip> collect(boolean playerSide, ClientBattlePokemon bp, ClientBattlePokemon other) {
        List<Chip> chips = new ArrayList<>();
        if (bp == null) return chips;
        // With modifier chips turned off in the config, only the counter chips are returned and no
        // battle-change check runs here.
        if (!ExtrasPlusConfig.get().modifierChips) {
            return BattleCounters.chips(playerSide ? "player" : "opponent", bp);
        }
        checkBattle();
        String side = playerSide ? "player" : "opponent";
        String otherSide = playerSide ? "opponent" : "player";
        String who = playerSide ? "your" : "their";

        // ── stat boosts / drops
        for (int i = 0; i < STAT_KEYS.length; i++) {
            // Stages come from SpeedTiers, not from CAUSES; the recorded causes only label them.
            int stage = SpeedTiers.stageFor(side, bp, STAT_KEYS[i]);
            if (stage == 0) continue;
            String c = causeFor(side, bp, STAT_SHORT[i], stage);
            // An Attack stage of -1 recorded from Growl reads "Atk −1 · Growl" (a typographic
            // minus), with the explanation "Atk -1 → ×0.67  (from Growl)".
            String text = STAT_LABEL[i] + " " + (stage > 0 ? "+" : "−") + Math.abs(stage)
                    + (c != null ? " · " + c : "");
            // Accuracy and evasion stages scale in thirds, so their multiplier uses base 3 rather
            // than 2.
            boolean thirds = STAT_SHORT[i].equals("acc") || STAT_SHORT[i].equals("eva");
            String explain = STAT_LABEL[i] + " " + (stage > 0 ? "+" : "") + stage + " → "
                    + stageMultText(stage, thirds ? 3 : 2)
                    + (c != null ? "  (from " + c + ")" : "");
            chips.add(new Chip(text, stage > 0 ? GOOD : BAD, explain));
        }

        // ── counter chips for this side
        chips.addAll(BattleCounters.chips(side, bp));

        // ── status effects (from client battle state)
        String ability = knownAbility(playerSide, bp);
        try {
            // Status is matched by its normalized Showdown name; Guts and Quick Feet turn burn and
            // paralysis into GOOD chips, and poison or sleep adds a chip only with Guts.
            String status = bp.getStatus() == null ? "" : norm(bp.getStatus().getShowdownName());
            if (status.equals("brn")) {
                if (ability.equals("guts")) {
                    chips.add(new Chip("Guts · Atk ×1.5", GOOD, "Burned, but Guts boosts Attack by 50% instead of halving it."));
                } else {
                    chips.add(new Chip("Burn · Atk ×½", BAD, "Burn halves the damage of physical moves (Facade excepted) and costs 1/16 HP per turn."));
                }
            } else if (status.equals("par")) {
                chips.add(new Chip(ability.equals("quickfeet") ? "Quick Feet · Spe ×1.5" : "Para · Spe ×½",
                        ability.equals("quickfeet") ? GOOD : BAD,
                        ability.equals("quickfeet") ? "Quick Feet boosts Speed by 50% while statused." : "Paralysis halves Speed and gives a 25% chance to be fully paralyzed."));
            } else if (status.equals("frz") || status.equals("fsb")) {
                chips.add(new Chip("Frozen", BAD, "Can't move until it thaws (20% per turn)."));
            } else if ((status.equals("psn") || status.equals("tox") || status.equals("slp"))
                    && ability.equals("guts")) {
                chips.add(new Chip("Guts · Atk ×1.5", GOOD, "Guts boosts Attack by 50% while statused."));
            }
        } catch (Throwable ignored) {
        }

        // ── reflect / Aurora Veil on the other side (Infiltrator bypasses)
        Map<String, Integer> screens = BattleMessageSubscriber.getScreensForSide(otherSide);
        // Infiltrator skips the whole screen section; a missing side map adds nothing.
        if (screens != null && !ability.equals("infiltrator")) {
            int veil = screens.getOrDefault("Aurora Veil", 0);
            int reflect = screens.getOrDefault("Reflect", 0);
            int light = screens.getOrDefault("Light Screen", 0);
            // An active Aurora Veil produces one chip and hides any Reflect or Light Screen chip;
            // the number shown is the remaining turn count from the map.
            if (veil > 0) {
                chips.add(new Chip("Veil · all ×½ (" + veil + ")", BAD, "The other side's Aurora Veil halves " + who + " damage for " + veil + " more turn(s)."));
            } else {
                if (reflect > 0) chips.add(new Chip("Reflect · phys ×½ (" + reflect + ")", BAD, "The other side's Reflect halves " + who + " physical damage for " + reflect + " more turn(s)."));
                if (light > 0) chips.add(new Chip("L.Screen · spec ×½ (" + light + ")", BAD, "The other side's Light Screen halves " + who + " special damage for " + light + " more turn(s)."));
            }
        }

        // ── weather & terrain ambient effects on this side's moves
        Set<String> moveIds = new LinkedHashSet<>();
        // moveIds and types are filled together here and reused by the weather, terrain and Thick
        // Fat checks below.
        Set<String> types = moveTypes(playerSide, bp, moveIds);
        List<String> ownTypes = new ArrayList<>();
        try {
            // The Pokémon's own types come from its effective battle form; if that lookup fails
            // the list stays empty, so sand, snow and the Flying check find nothing.
            FormData form = FormAbilityHelper.effectiveBattleForm(bp, side);
            for (ElementalType t : FormAbilityHelper.types(form)) ownTypes.add(norm(t.getName()));
        } catch (Throwable ignored) {
        }

        String weather = norm(BattleMessageSubscriber.getCurrentWeather());
        // Only one weather branch can apply, and "harsh" also matches harsh sunlight; sand and
        // snow check the Pokémon's own types, while rain and sun check its move types.
        if (weather.contains("rain")) {
            if (types.contains("water")) chips.add(new Chip("Rain · Water ×1.5", GOOD, "Rain boosts Water moves by 50%."));
            if (types.contains("fire")) chips.add(new Chip("Rain · Fire ×½", BAD, "Rain halves Fire moves."));
        } else if (weather.contains("sun") || weather.contains("harsh")) {
            if (types.contains("fire")) chips.add(new Chip("Sun · Fire ×1.5", GOOD, "Sun boosts Fire moves by 50%."));
            if (types.contains("water")) chips.add(new Chip("Sun · Water ×½", BAD, "Sun halves Water moves."));
        } else if (weather.contains("sand") && ownTypes.contains("rock")) {
            chips.add(new Chip("Sand · SpD ×1.5", GOOD, "Rock types get +50% Special Defense in a sandstorm."));
        } else if (weather.contains("snow") && ownTypes.contains("ice")) {
            chips.add(new Chip("Snow · Def ×1.5", GOOD, "Ice types get +50% Defense in snow."));
        }

        String terrain = norm(BattleMessageSubscriber.getCurrentTerrain());
        // Grounded here means neither Flying type nor Levitate; at most one terrain boost chip is
        // added.
        boolean grounded = !ownTypes.contains("flying") && !ability.equals("levitate");
        if (grounded) {
            if (terrain.contains("electric") && types.contains("electric")) {
                chips.add(new Chip("E.Terrain · Elec ×1.3", GOOD, "Electric Terrain boosts grounded users' Electric moves by 30%."));
            } else if (terrain.contains("grassy") && types.contains("grass")) {
                chips.add(new Chip("G.Terrain · Grass ×1.3", GOOD, "Grassy Terrain boosts grounded users' Grass moves by 30%."));
            } else if (terrain.contains("psychic") && types.contains("psychic")) {
                chips.add(new Chip("P.Terrain · Psy ×1.3", GOOD, "Psychic Terrain boosts grounded users' Psychic moves by 30%."));
            }
        }
        // The Earthquake and Bulldoze penalty does not depend on the user being grounded.
        if (terrain.contains("grassy") && (moveIds.contains("earthquake") || moveIds.contains("bulldoze"))) {
            chips.add(new Chip("G.Terrain · EQ ×½", BAD, "Grassy Terrain halves Earthquake and Bulldoze."));
        }
        // Any known move with priority above zero adds the chip, as long as an opposing Pokémon
        // exists.
        if (terrain.contains("psychic") && other != null) {
            boolean hasPriority = false;
            for (String id : moveIds) {
                MoveTemplate t = Moves.getByName(id);
                if (t != null && t.getPriority() > 0) hasPriority = true;
            }
            if (hasPriority) chips.add(new Chip("P.Terrain · priority blocked", BAD, "Priority moves fail against grounded targets in Psychic Terrain."));
        }

        // ── defensive abilities on the opposing Pokémon
        if (other != null && !ability.equals("moldbreaker") && !ability.equals("teravolt") && !ability.equals("turboblaze")) {
            // This whole section is skipped when the attacker's own known ability is Mold Breaker,
            // Teravolt or Turboblaze; the opponent's ability is looked up from the opposite side.
            String theirs = knownAbility(!playerSide, other);
            String name = FormAbilityHelper.abilityDisplayNameFromId(theirs);
            switch (theirs) {
                case "multiscale", "shadowshield" -> {
                    // The 0.999 threshold absorbs rounding in the HP ratio; an unreadable HP also
                    // counts as full.
                    if (ratio(other) >= 0.999f)
                        chips.add(new Chip(name + " · hits ×½", BAD, name + ": damage taken is halved while at full HP."));
                }
                case "filter", "solidrock", "prismarmor" ->
                        chips.add(new Chip(name + " · SE ×0.75", BAD, name + ": super-effective damage taken ×0.75."));
                case "furcoat" -> chips.add(new Chip("Fur Coat · phys ×½", BAD, "Fur Coat doubles Defense."));
                case "icescales" -> chips.add(new Chip("Ice Scales · spec ×½", BAD, "Ice Scales halves special damage."));
                case "fluffy" -> chips.add(new Chip("Fluffy · contact ×½", BAD, "Fluffy halves contact damage (but doubles Fire damage)."));
                case "thickfat" -> {
                    // Added only when the attacker's own move types include Fire or Ice.
                    if (types.contains("fire") || types.contains("ice"))
                        chips.add(new Chip("Thick Fat · Fire/Ice ×½", BAD, "Thick Fat halves Fire and Ice damage."));
                }
                case "unaware" -> {
                    // Added only when the attacker has a positive Attack or Special Attack stage.
                    boolean boosted = false;
                    for (String key : new String[]{"attack", "special-attack"}) {
                        if (SpeedTiers.stageFor(side, bp, key) > 0) boosted = true;
                    }
                    if (boosted)
                        chips.add(new Chip("Unaware · boosts ignored", BAD, "Unaware ignores the attacker's stat boosts."));
                }
                default -> {
                }
            }
        }
        return chips;
    }

    /** Tooltip listing each chip with its explanation. */
    public static List<class_2561> tooltip(List<Chip> chips, boolean playerSide) {
        // The heading depends only on playerSide; each chip then adds a bullet line in its own
        // color and an indented grey explanation line.
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(playerSide ? "What changes your damage & speed" : "What changes their damage & speed")
                .method_27694(s -> s.method_36139(0xFFD700).method_10982(true)));
        for (Chip chip : chips) {
            // Masks off the alpha byte so only the RGB part of the chip color is passed to the
            // text style.
            int c = chip.color() & 0xFFFFFF;
            lines.add(class_2561.method_43470("● " + chip.text()).method_27694(s -> s.method_36139(c)));
            lines.add(class_2561.method_43470("   " + chip.explain()).method_27694(s -> s.method_36139(0x9A9A9A)));
        }
        return lines;
    }
}
