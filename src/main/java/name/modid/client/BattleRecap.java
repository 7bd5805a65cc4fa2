/*
 * Keeps one set of static accumulators per client battle. tick() compares the current ClientBattle
 * by identity and resets everything on any change, calling finish() first when a battle has just
 * ended. onMessage and onHealth feed per-mon Mon records through lastMoverKey/lastMoverSide, which
 * hold damage and KO attribution, while noteInfo mirrors inference results into LEARNED. finish()
 * freezes these into a Recap held in the volatile showing field. The HUD callback registered in
 * init() runs tick and then render, which draws the card until it expires or a new battle appears.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import name.modid.platform.Services;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * End-of-battle recap: when the client battle ends, a card fades in with damage dealt/taken, KOs, and
 * what the tracker worked out about each of the opponent's mons (revealed moves / item / ability plus
 * how many builds are left). Also saves a plain-text copy to
 * {@code <game>/cobblemon-battle-logs/recaps/}.
 *
 * <p>Stats are accumulated from the battle message stream and the health updates of active mons.
 */
public final class BattleRecap {

    /**
     * Mutable per-mon accumulator stored in MONS under key(side, species). dealt and taken are
     * sums of percentage points, so a mon that drops 100%→60%, heals, and then drops 90%→50% shows
     * 80 taken.
     */
    static final class Mon {
        String side;
        String name;
        String species; // species name as tracked, kept when name takes the display name
        String display; // currently-displayed nickname/name, for best casing on the card
        double dealt;   // % of max HP this side dealt to the OTHER side (attributed via lastMoverKey)
        double taken;   // %
        int kos;
        boolean fainted;
        int movesUsed;
    }

    /**
     * left and total are the sizes of the inference's candidate list and full list, shown as
     * "left/total builds left".
     */
    record Learned(String name, String item, String ability, List<String> moves, int left, int total) {
    }

    /**
     * Snapshot built once per battle end; savedAs is null when writing the text file failed.
     */
    record Recap(String title, int titleColor, String subtitle,
                 List<Mon> mine, List<Mon> theirs, Map<String, Learned> learned, String savedAs) {
    }

    /**
     * Compared by identity with CobblemonClient's current battle, so any replacement of the battle
     * object counts as a new battle.
     */
    private static Object trackedBattle;
    /**
     * Keyed "side_normalizedSpecies" through key(); cleared on every battle change.
     */
    private static final Map<String, Mon> MONS = new ConcurrentHashMap<>();
    /**
     * Last ratio seen per MONS key; it is the "before" value for the next health update of that
     * mon.
     */
    private static final Map<String, Float> RATIO = new ConcurrentHashMap<>();              // last known hp ratio per mon
    /**
     * render and save look entries up by norm(species), so only entries whose speciesKey has that
     * form appear on the card.
     */
    private static final Map<String, Learned> LEARNED = new ConcurrentHashMap<>();          // tracker inputs, mirrored here
    /**
     * Cleared by damage, heal, side-condition and weather messages, so only damage seen before one
     * of those is credited to the mover.
     */
    private static String lastMoverKey;
    private static String lastMoverSide;   // "player" / "opponent" of whoever last MOVED (attribution target)
    private static int turns;
    private static String result;          // "win" | "loss" | "forfeit" | "fled" | null
    private static String opponentName = "";
    private static long startedAt;

    private static volatile Recap showing;
    private static volatile long shownAt;

    private BattleRecap() {
    }

    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** Faint count for a side ("player"/"opponent") in the current battle. */
    public static int faintedCount(String side) {
        int n = 0;
        try {
            // A null side returns 0, because the exception is swallowed before any count is made.
            for (Mon m : MONS.values()) if (m.fainted && side.equals(m.side)) n++;
        } catch (Throwable ignored) {
        }
        return n;
    }

    private static String key(String side, String species) {
        // For example, key("player", "Mr. Mime") gives "player_mrmime".
        return side + "_" + norm(species);
    }

    private static Mon mon(String side, String speciesName) {
        // Created on first sight with name and species equal; name is only replaced later, in
        // finish().
        return MONS.computeIfAbsent(key(side, speciesName), k -> {
            Mon m = new Mon();
            m.side = side;
            m.name = speciesName;
            m.species = speciesName;
            return m;
        });
    }

    /** Cheap per-frame housekeeping: detect battle start/end and reset the accumulator. */
    private static void tick() {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        // finish() must run before the clears below, since it reads MONS, LEARNED, turns and
        // result; a battle swapped for another battle resets without a recap.
        if (battle != trackedBattle) {
            if (trackedBattle != null && battle == null) finish();
            trackedBattle = battle;
            MONS.clear();
            RATIO.clear();
            LEARNED.clear();
            lastMoverKey = null;
            lastMoverSide = null;
            turns = 0;
            result = null;
            opponentName = "";
            // Also set when the battle becomes null, which is harmless because the next battle
            // change sets it again.
            startedAt = System.currentTimeMillis();
            if (battle != null) {
                try {
                    List<String> names = new ArrayList<>();
                    for (ClientBattleActor actor : BattleSideHelper.getOpponentSide(battle).getActors()) {
                        names.add(actor.getDisplayName().getString());
                    }
                    // Several opposing actors are joined, for example "A & B"; any failure leaves
                    // the name empty, and the subtitle then leaves out the "vs" part.
                    opponentName = String.join(" & ", names);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static String[] who(Object[] args, int idx) {
        if (args == null || args.length <= idx) return null;
        String[] resolved = BattleMessageSubscriber.resolvePokemonSideAndSpecies(args, idx);
        // Returns {side, species} only when both are known, so malformed messages change no state.
        return (resolved != null && resolved[0] != null && resolved[1] != null) ? resolved : null;
    }

    /** Battle message stream feed ("cobblemon.battle." keys only). */
    public static void onMessage(String key, Object[] args) {
        if (key == null || !key.startsWith("cobblemon.battle.")) return;
        try {
            // Called before the message is handled, so the first message of a new battle lands in
            // freshly reset state.
            tick();
            String k = key.substring("cobblemon.battle.".length());
            switch (k) {
                case "turn" -> turns++;
                case "used_move", "used_move_on" -> {
                    String[] w = who(args, 0);
                    if (w != null) {
                        lastMoverKey = key(w[0], w[1]);
                        lastMoverSide = w[0];
                        // A move sets the attribution target that following health drops and
                        // faints are credited to.
                        mon(w[0], w[1]).movesUsed++;
                    }
                }
                case "fainted" -> {
                    String[] w = who(args, 0);
                    if (w != null) {
                        mon(w[0], w[1]).fainted = true;
                        // Credit the KO to the last mover, but only if it was on the other side.
                        if (lastMoverKey != null && lastMoverSide != null && !lastMoverSide.equals(w[0])) {
                            Mon killer = MONS.get(lastMoverKey);
                            if (killer != null) killer.kos++;
                        }
                    }
                }
                case "win" -> {
                    String winner = (args != null && args.length > 0 && args[0] instanceof class_2561 t) ? t.getString() : "";
                    String me = "";
                    try {
                        me = class_310.method_1551().field_1724.method_5477().getString();
                    } catch (Throwable ignored) {
                    }
                    // The winner is matched as a whole name against the local player's name. If that
                    // name can't be read, the result is always "loss".
                    result = (!me.isEmpty() && Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(me)
                            + "(?![A-Za-z0-9_])").matcher(winner).find()) ? "win" : "loss";
                }
                // Forfeit and flee never replace a result that is already set.
                case "forfeit" -> { if (result == null) result = "forfeit"; }
                case "flee" -> { if (result == null) result = "fled"; }
                default -> {
                    // Damage, heal, side-condition and weather messages end the last move's attribution.
                    if (k.startsWith("damage.") || k.startsWith("heal.") || k.startsWith("sidestart")
                            || k.startsWith("weather")) {
                        lastMoverKey = null;
                        lastMoverSide = null;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Health feed for active mons: hp-ratio drops become damage taken, and damage dealt for the last
     *  mover on the other side. */
    public static void onHealth(ActiveClientBattlePokemon active, float newHealth) {
        try {
            tick();
            ClientBattlePokemon bp = active.getBattlePokemon();
            if (bp == null) return;
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            boolean opponent = false;
            for (ActiveClientBattlePokemon a : BattleSideHelper.getOpponentSide(battle).getActiveClientBattlePokemon()) {
                if (a == active) {
                    opponent = true;
                    break;
                }
            }
            String side = opponent ? "opponent" : "player";
            String speciesName = bp.getSpecies().getName();
            String k = key(side, speciesName);

            float max = bp.getMaxHp();
            // Flat HP divides by max; otherwise values above 1.0001 count as percents. For example
            // flat 150 of 200 gives 0.75, non-flat 75 gives 0.75, and 0.75 stays 0.75.
            float ratio = bp.isHpFlat() ? (max > 0 ? newHealth / max : 0f)
                    : newHealth > 1.0001f ? newHealth / 100f : newHealth;
            // First observation: derive the prior ratio from the current raw HP value with the same
            // percent-vs-fraction normalization.
            Float before = RATIO.get(k);
            if (before == null) {
                float cur = bp.getHpValue();
                // If getHpValue already holds the new value, the delta is 0 and the first update
                // records nothing.
                before = bp.isHpFlat() ? (max > 0 ? cur / max : 1f) : (cur > 1.0001f ? cur / 100f : cur);
            }
            // Stored before the delta check so that heals also move the baseline and later drops
            // are measured from the healed value.
            RATIO.put(k, ratio);
            float delta = before - ratio;
            // Only drops above 0.1% count; rises and rounding noise are ignored.
            if (delta > 0.001f) {
                Mon target = mon(side, speciesName);
                target.display = bp.getDisplayName().getString();
                // A drop from 0.80 to 0.55 adds 25 to taken, and the same 25 to the attacker's
                // dealt when the attacker is on the other side.
                target.taken += delta * 100.0;
                // Attribute to whoever last moved if it was on the other side.
                if (lastMoverKey != null && lastMoverSide != null && !lastMoverSide.equals(side)) {
                    Mon attacker = MONS.get(lastMoverKey);
                    if (attacker != null) attacker.dealt += delta * 100.0;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Mirror the tracker's latest inference results. */
    static void noteInfo(String speciesKey, String speciesName, BuildInference.Info info) {
        try {
            if (info == null) return;
            // The ability id is normalized before FormAbilityHelper turns it into a display name,
            // and the moves list is copied so later changes to info do not show here.
            LEARNED.put(speciesKey, new Learned(speciesName, info.revealedItem,
                    info.revealedAbility != null ? FormAbilityHelper.abilityDisplayNameFromId(norm(info.revealedAbility)) : null,
                    new ArrayList<>(info.revealedMoves), info.candidates.size(), info.all.size()));
        } catch (Throwable ignored) {
        }
    }

    /** Called on battle end: build the snapshot for the card and write the plain-text file. Does nothing
     *  when the recap is disabled or no mons were tracked. */
    private static void finish() {
        // Returns before building or saving when the recap is disabled or no mon was tracked, so
        // showing keeps whatever it had.
        if (!ExtrasPlusConfig.get().battleRecap || MONS.isEmpty()) return;
        List<Mon> mine = new ArrayList<>();
        List<Mon> theirs = new ArrayList<>();
        // Deduplicate by side and normalized name.
        Map<String, Mon> merged = new LinkedHashMap<>();
        for (Mon m : MONS.values()) {
            merged.putIfAbsent(m.side + "_" + norm(m.name), m);
        }
        for (Mon m : merged.values()) {
            (("player".equals(m.side)) ? mine : theirs).add(m);
        }
        // A fully fainted roster on exactly one side decides the result.
        boolean allTheirsFainted = !theirs.isEmpty() && theirs.stream().allMatch(m -> m.fainted);
        boolean allMineFainted = !mine.isEmpty() && mine.stream().allMatch(m -> m.fainted);
        if (allTheirsFainted && !allMineFainted) result = "win";
        else if (allMineFainted && !allTheirsFainted) result = "loss";
        for (Mon m : merged.values()) {
            // Prefers the last shown display name, and otherwise capitalises the first letter of
            // the tracked name.
            if (m.display != null && !m.display.isBlank()) m.name = m.display;
            else if (m.name != null && !m.name.isEmpty()) m.name = Character.toUpperCase(m.name.charAt(0)) + m.name.substring(1);
        }
        // Both columns list the highest damage dealer first.
        mine.sort((a, b) -> Double.compare(b.dealt, a.dealt));
        theirs.sort((a, b) -> Double.compare(b.dealt, a.dealt));

        String title;
        int color;
        if ("win".equals(result)) {
            title = "VICTORY";
            color = 0xFFFFD700;
        } else if ("loss".equals(result)) {
            title = "DEFEAT";
            color = 0xFFFF6B6B;
        } else if ("forfeit".equals(result)) {
            title = "FORFEIT";
            color = 0xFFB8B8B8;
        } else {
            // Covers "fled" and a null result.
            title = "BATTLE OVER";
            color = 0xFFB8B8B8;
        }
        long seconds = (System.currentTimeMillis() - startedAt) / 1000;
        String subtitle = (opponentName.isEmpty() ? "" : "vs " + opponentName + " · ")
                + turns + " turns · " + (seconds / 60) + "m" + String.format("%02d", seconds % 60) + "s";

        // Both copies matter: tick() clears LEARNED right after this returns, and the Mon objects
        // survive only because the new lists still reference them.
        String saved = save(title, subtitle, mine, theirs, new LinkedHashMap<>(LEARNED));
        showing = new Recap(title, color, subtitle, mine, theirs, new LinkedHashMap<>(LEARNED), saved);
        shownAt = System.currentTimeMillis();
    }

    /** Plain-text save for later reference. Best-effort. */
    private static String save(String title, String subtitle, List<Mon> mine, List<Mon> theirs,
                               Map<String, Learned> learned) {
        try {
            Path dir = FabricLoader.getInstance().getGameDir().resolve("cobblemon-battle-logs").resolve("recaps");
            Files.createDirectories(dir);
            String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            // The opponent name keeps only letters, digits, '_' and '-', so "Team A & B" becomes
            // "TeamAB".
            String file = "recap_" + stamp + (opponentName.isEmpty() ? "" : "_" + opponentName.replaceAll("[^A-Za-z0-9_-]", "")) + ".txt";
            StringBuilder sb = new StringBuilder();
            sb.append(title).append("  ").append(subtitle).append("\n\n");
            sb.append("YOUR TEAM\n");
            for (Mon m : mine) {
                // Name padded to 14 columns, and percentages shown with one decimal, for example
                // "dealt  42.5%".
                sb.append(String.format(Locale.ROOT, "  %-14s dealt %5.1f%%  took %5.1f%%  KOs %d%s%n",
                        m.name, m.dealt, m.taken, m.kos, m.fainted ? "  (fainted)" : ""));
            }
            sb.append("\nTHEIR TEAM\n");
            for (Mon m : theirs) {
                sb.append(String.format(Locale.ROOT, "  %-14s dealt %5.1f%%  took %5.1f%%  KOs %d%s%n",
                        m.name, m.dealt, m.taken, m.kos, m.fainted ? "  (fainted)" : ""));
                Learned l = learned.get(norm(m.species));
                if (l != null) {
                    sb.append("      ").append(learnedText(l)).append("\n");
                }
            }
            Files.writeString(dir.resolve(file), sb.toString(), StandardCharsets.UTF_8);
            // This relative path is shown on the card; any exception returns null and the card
            // then leaves out the "Saved to" line.
            return "cobblemon-battle-logs/recaps/" + file;
        } catch (Throwable t) {
            return null;
        }
    }

    /** One-line summary of what the tracker revealed about a mon. */
    static String learnedText(Learned l) {
        // For example an item, an ability, two moves and 3 of 12 builds give "item · ability ·
        // move1, move2 · 3/12 builds left".
        List<String> parts = new ArrayList<>();
        if (l.item() != null) parts.add(l.item());
        if (l.ability() != null) parts.add(l.ability());
        if (!l.moves().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String id : l.moves()) {
                try {
                    names.add(Moves.getByName(id).getDisplayName().getString());
                } catch (Throwable t) {
                    // A move unknown to Moves falls back to a prettified id rather than dropping
                    // the entry.
                    names.add(FormAbilityHelper.prettyId(id));
                }
            }
            parts.add(String.join(", ", names));
        }
        if (l.total() > 0) parts.add(l.left() + "/" + l.total() + " builds left");
        return parts.isEmpty() ? "nothing revealed" : String.join(" · ", parts);
    }

    public static void init() {
        // Calling tick every frame means a battle end is noticed even when no message or health
        // update arrives afterwards.
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            try {
                tick();
                render(gui);
            } catch (Throwable ignored) {
            }
        });
    }

    private static void render(class_332 gui) {
        // Read once so that a concurrent reset cannot change the recap in the middle of a frame.
        Recap recap = showing;
        if (recap == null) return;
        long age = System.currentTimeMillis() - shownAt;
        // Display time is at least 5 seconds, whatever the config says.
        long life = Math.max(5, ExtrasPlusConfig.get().recapSeconds) * 1000L;
        // A new battle starting cancels the card (never draw over an active battle).
        if (age > life || CobblemonClient.INSTANCE.getBattle() != null) {
            showing = null;
            return;
        }
        // Fades in over the first 250 ms and out over the last 1500 ms; with life 8000 and age
        // 7250, opacity is 750/1500 = 0.5.
        float opacity = age > life - 1500 ? Math.max(0f, (life - age) / 1500f) : Math.min(1f, age / 250f);
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        UiStyle style = UiStyle.current();

        int rows = Math.max(recap.mine().size(), recap.theirs().size());
        int w = 300;
        // Each row takes 17 px; for example 6 rows give 34 + 102 + 12 = 148 px, and the card is
        // centred horizontally.
        int h = 34 + rows * 17 + 12;
        int x = (mc.method_22683().method_4486() - w) / 2;
        int y = 18;

        // The push here and the pop at the end keep the z-offset and every later transform local
        // to the card.
        gui.method_51448().method_22903();
        gui.method_51448().method_46416(0.0F, 0.0F, 600.0F); // draw above other HUD elements
        // The frame gets the title colour without its alpha, and the fade is applied through
        // opacity.
        style.frame(gui, x, y, x + w, y + h, recap.titleColor() & 0xFFFFFF, opacity);

        text(gui, font, style.label(recap.title()), x + 8, y + 6, recap.titleColor(), 1.0f, opacity);
        // Title width places the subtitle just to its right.
        int tw = AttachedPanelRenderer.width(font, style.label(recap.title()), 1.0f);
        text(gui, font, recap.subtitle(), x + 12 + tw, y + 8, 0xFFB8B8B8, 0.6f, opacity);

        // With w = 300, each column is 141 px wide and the right column starts 153 px from the
        // card's left edge.
        int colW = (w - 18) / 2;
        int lx = x + 6;
        int rx = x + 12 + colW;
        text(gui, font, style.label("Your team"), lx + 2, y + 20, 0xFF7FD4FF, 0.55f, opacity);
        text(gui, font, style.label("Their team"), rx + 2, y + 20, 0xFFFF9A7A, 0.55f, opacity);

        // MVP = most damage dealt on your team (gold star).
        Mon mvp = null;
        for (Mon m : recap.mine()) {
            // Strict comparison, so on a tie the earlier mon in the sorted list keeps the star.
            if (mvp == null || m.dealt > mvp.dealt) mvp = m;
        }
        int ry = y + 29;
        for (int i = 0; i < rows; i++) {
            if (i < recap.mine().size()) {
                // The star shows only when the MVP dealt more than 0.
                row(gui, font, style, recap.mine().get(i), null, lx, ry, colW, recap.mine().get(i) == mvp && mvp.dealt > 0, opacity);
            }
            if (i < recap.theirs().size()) {
                Mon m = recap.theirs().get(i);
                // Inference details are looked up only for the opponent column; player rows always
                // get null.
                row(gui, font, style, m, recap.learned().get(norm(m.species)), rx, ry, colW, false, opacity);
            }
            ry += 17;
        }
        if (recap.savedAs() != null) {
            text(gui, font, "Saved to " + recap.savedAs(), x + 8, y + h - 9, 0xFF8A8A8A, 0.45f, opacity);
        }
        gui.method_51448().method_22909();
    }

    private static void row(class_332 gui, class_327 font, UiStyle style, Mon m, Learned learned,
                            int x, int y, int w, boolean mvp, float opacity) {
        // Fainted mons get a red accent whatever their side; otherwise the accent matches the
        // column heading colour.
        style.section(gui, x, y, x + w, y + 15, m.fainted ? 0xFF6B6B : ("player".equals(m.side) ? 0x7FD4FF : 0xFF9A7A),
                UiStyle.Accent.LEFT, opacity);
        String label = (mvp ? "★ " : "") + m.name;
        text(gui, font, AttachedPanelRenderer.trim(font, label, w / 2, 0.6f), x + 4, y + 2,
                mvp ? 0xFFFFD700 : (m.fainted ? 0xFF9A9A9A : 0xFFFFFFFF), 0.6f, opacity);
        // Rounded to whole percents, for example 42.5 becomes "43% dealt".
        String stats = Math.round(m.dealt) + "% dealt" + (m.kos > 0 ? " · " + m.kos + " KO" : "")
                + (m.fainted ? " · fainted" : "");
        int sw = AttachedPanelRenderer.width(font, stats, 0.45f);
        text(gui, font, stats, x + w - sw - 3, y + 3, m.kos > 0 ? 0xFFFFAA55 : 0xFFB8B8B8, 0.45f, opacity);
        // Opponent rows show what was revealed; player rows fall back to a move count, or to an
        // empty line when no move was seen.
        String sub = learned != null ? learnedText(learned)
                : (m.movesUsed > 0 ? m.movesUsed + " moves used" : "");
        text(gui, font, AttachedPanelRenderer.trim(font, sub, w - 8, 0.42f), x + 4, y + 9,
                learned != null ? 0xFF9FC8E0 : 0xFF8A8A8A, 0.42f, opacity);
    }

    private static void text(class_332 gui, class_327 font, String content, int x, int y, int color,
                             float scale, float opacity) {
        // Alpha never drops below 4, even at opacity 0.
        int alpha = Math.max(4, Math.round(255 * opacity));
        UiStyle style = UiStyle.current();
        // The UiStyle text colour keeps its RGB, and the alpha is replaced by the fade value.
        int tinted = (style.text(color) & 0xFFFFFF) | (alpha << 24);
        gui.method_51448().method_22903();
        // Translating before scaling makes the text scale around its own (x, y) origin, so
        // positions stay in unscaled screen pixels.
        gui.method_51448().method_46416(x, y, 0.0F);
        gui.method_51448().method_22905(scale, scale, 1.0F);
        UltraFont.draw(gui, font, content, 0, 0, tinted, style.shadow());
        gui.method_51448().method_22909();
    }
}
