/*
 * Remembers, for each opposing side, what was seen of each of its Pokémon across battles, stored
 * as pretty-printed JSON in the Fabric config directory. tick() drives everything: when the
 * client's battle object changes, it flushes pending changes and builds a key from the opponents'
 * display names. It then bumps that opponent's battle count and copies the stored team into
 * previous. record() writes into the live stored team, while recall() reads only that copy, so
 * facts seen in this battle appear only in later battles. Changes set dirty, and tick() saves them
 * after 15 seconds or at the next battle change.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public final class OpponentMemory {
    private static final String FILE_NAME = "cobblemon-battle-extras-plus-memory.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Gson fills these public fields by reflection; record() keeps moves newest first and caps
     * them at six.
     */
    public static final class Entry {
        public String item;
        public String ability;
        public List<String> moves = new ArrayList<>();
        public Map<String, String> ruledOut = new LinkedHashMap<>();
        /** Wall-clock time (ms) this info was last updated. */
        public long lastSeen;

        /**
         * The lists and the map are copied so that record() changing the stored entry mid-battle
         * does not alter the snapshot held in previous.
         */
        Entry copy() {
            Entry e = new Entry();
            e.item = item;
            e.ability = ability;
            e.moves = new ArrayList<>(moves);
            e.ruledOut = new LinkedHashMap<>(ruledOut);
            e.lastSeen = lastSeen;
            return e;
        }
    }

    public static final class Opponent {
        public String name;
        public int battles;
        /** Wall-clock time (ms) of the last battle against this opponent. */
        public long lastBattle;
        public Map<String, Entry> team = new LinkedHashMap<>();
    }

    /**
     * Null until all() first loads it; keys are norm() of the joined opponent names.
     */
    private static Map<String, Opponent> data;
    /** The team recalled for the current opponent, captured at battle start. */
    private static Map<String, Entry> previous = Map.of();
    /**
     * The count before this battle's increment: a stored 3 becomes 4 while this holds 3, and it is
     * 0 for a new opponent.
     */
    private static int previousBattles;
    private static long previousLastBattle;

    /**
     * Compared by identity with the client's current battle to notice a new battle.
     */
    private static Object trackedBattle;
    /**
     * Null outside a recognised battle; record() ignores calls while it is null.
     */
    private static String currentKey;
    private static boolean dirty;
    private static boolean saveBlocked;
    /**
     * Starts at 0, so the first periodic check after a change may save at once.
     */
    private static long lastSave;

    private OpponentMemory() {}

    /**
     * Lowercases and keeps only ASCII letters and digits; for example "Youngster & Lass!" becomes
     * "youngsterlass", and null becomes "".
     */
    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    /**
     * Loads the file lazily on first use. A missing file or any read or parse error leaves an
     * empty map, and the error is swallowed; after an error nothing is saved.
     */
    private static synchronized Map<String, Opponent> all() {
        if (data == null) {
            data = new LinkedHashMap<>();
            try {
                Path p = path();
                if (Files.exists(p)) {
                    try (Reader reader = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                        Type type = new TypeToken<Map<String, Opponent>>() {}.getType();
                        Map<String, Opponent> loaded = GSON.fromJson(reader, type);
                        // An empty file parses to null, which leaves the map empty.
                        if (loaded != null) data.putAll(loaded);
                    }
                }
            } catch (Throwable ignored) {
                // An unreadable file is never overwritten: saves stay off until the next start.
                saveBlocked = true;
            }
        }
        return data;
    }

    private static synchronized void save() {
        // Loading first sets saveBlocked from the read result, so a save can't overwrite a file
        // that was never read.
        all();
        if (saveBlocked) return;
        try {
            Path p = path();
            Files.createDirectories(p.getParent());
            try (Writer writer = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
                GSON.toJson(all(), writer);
            }
            // On failure, dirty stays set and lastSave is unchanged, so tick() tries again on its
            // next call.
            dirty = false;
            lastSave = System.currentTimeMillis();
        } catch (Throwable e) {
            // Non-fatal.
        }
    }

    /** [normalizedKey, displayName] for the opposing side, or null if unknown yet. */
    private static String[] opponentIdentity(ClientBattle battle) {
        try {
            ClientBattleSide side = BattleSideHelper.getOpponentSide(battle);
            List<String> names = new ArrayList<>();
            for (ClientBattleActor actor : side.getActors()) {
                String name = actor.getDisplayName().getString();
                if (name != null && !name.isBlank()) names.add(name);
            }
            if (names.isEmpty()) return null;
            // Several actors on one side share a single key, joined in getActors() order.
            String display = String.join(" & ", names);
            return new String[]{norm(display), display};
        } catch (Throwable t) {
            return null;
        }
    }

    /** Detects battle changes and recalls this opponent's team; saves pending changes periodically. */
    static synchronized void tick() {
        // While memory is off, battle changes go unnoticed; turning it on mid-battle counts the
        // running battle as new on the next tick.
        if (!ExtrasPlusConfig.get().opponentMemory) return;

        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle != trackedBattle) {
            // The previous battle's changes are written before the state is reset for the new one.
            if (dirty) save();
            trackedBattle = battle;
            currentKey = null;
            previous = Map.of();
            previousBattles = 0;

            if (battle != null) {
                String[] id = opponentIdentity(battle);
                // Without a usable key, currentKey stays null and nothing from this battle is
                // recorded.
                if (id != null && !id[0].isEmpty()) {
                    currentKey = id[0];
                    Opponent opponent = all().get(currentKey);
                    if (opponent != null) {
                        Map<String, Entry> snapshot = new LinkedHashMap<>();
                        for (Map.Entry<String, Entry> e : opponent.team.entrySet()) snapshot.put(e.getKey(), e.getValue().copy());
                        previous = snapshot;
                        previousBattles = opponent.battles;
                        previousLastBattle = opponent.lastBattle;
                    } else {
                        opponent = new Opponent();
                        all().put(currentKey, opponent);
                    }
                    opponent.name = id[1];
                    // The battle is counted when it is first detected, not when it ends.
                    opponent.battles++;
                    opponent.lastBattle = System.currentTimeMillis();
                    dirty = true;
                }
            }
        } else if (dirty && System.currentTimeMillis() - lastSave > 15_000) {
            save();
        }
    }

    /** Entry recalled from a previous battle with this opponent, or null. */
    public static Entry recall(String speciesKey) {
        if (!ExtrasPlusConfig.get().opponentMemory) return null;
        // Calling tick() first makes sure a battle change is noticed before previous is read.
        tick();
        return previous.get(speciesKey);
    }

    public static int previousBattles() {
        return previousBattles;
    }

    /** When the last recalled battle against an opponent happened. */
    public static long previousLastBattle() {
        return previousLastBattle;
    }

    /** Human-friendly "x ago" for a timestamp. */
    public static String age(long time) {
        // A negative difference is clamped to 0. For example, 90 minutes gives "1 h ago", 3000
        // minutes gives "2 d ago", and 0 or 1 minute gives "just now".
        long minutes = Math.max(0, (System.currentTimeMillis() - time) / 60_000L);
        if (minutes < 60) return minutes <= 1 ? "just now" : minutes + " min ago";
        if (minutes < 1440) return (minutes / 60) + " h ago";
        return (minutes / 1440) + " d ago";
    }

    /** Record observed info for one of the opponent's Pokémon in the current battle. */
    static synchronized void record(String speciesKey, String item, String ability,
            Set<String> moves, Map<String, String> ruledOut) {
        if (!ExtrasPlusConfig.get().opponentMemory || currentKey == null || speciesKey == null || speciesKey.isEmpty()) return;
        Opponent opponent = all().get(currentKey);
        if (opponent == null) return;
        Entry entry = opponent.team.computeIfAbsent(speciesKey, k -> new Entry());
        boolean changed = false;
        if (item != null && !item.equals(entry.item)) { entry.item = item; changed = true; }
        if (ability != null && !ability.equals(entry.ability)) { entry.ability = ability; changed = true; }
        for (String move : moves) {
            if (!entry.moves.contains(move)) {
                // Each new move goes to the front, so the trim below drops the oldest. Seven moves
                // keep the newest six.
                entry.moves.add(0, move);
                changed = true;
            }
        }
        while (entry.moves.size() > 6) entry.moves.remove(entry.moves.size() - 1);
        // A null or empty map keeps the stored one, so ruled-out info is never cleared here.
        if (ruledOut != null && !ruledOut.isEmpty() && !ruledOut.equals(entry.ruledOut)) {
            entry.ruledOut = new LinkedHashMap<>(ruledOut);
            changed = true;
        }
        // lastSeen only moves when something actually changed.
        if (changed) {
            entry.lastSeen = System.currentTimeMillis();
            dirty = true;
        }
    }
}
