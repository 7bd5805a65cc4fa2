package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.battlelog.BattleLogEntry;
import name.modid.client.battlelog.BattleLogManager;
import name.modid.client.battlelog.BattleParticipantResolver;
import name.modid.platform.Services;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Puts the battle's lines into the battle log (BattleLogManager) and, while recording, into one
 * file per battle under <game>/cobblemon-battle-logs (and into chat when that is on).
 *
 * A battle line reaches this class twice: first as a translation key with its arguments (the battle
 * message hook, onBattleTranslationKey), then as the rendered text of Cobblemon's message queue
 * (addBattleMessage), where BattleMessageSubscriber may have joined several short lines into one.
 * The key is logged, with the side it names; the queued text is dropped when it is the text of the
 * keys not yet matched, and logged itself otherwise (a line no key brought). Should the text come
 * first, its key only adds the side.
 */
public final class BattleLogger {
	private BattleLogger() {}

	private static final String LOG_DIR = "cobblemon-battle-logs";
	/** Nested participant component, not a line of its own. */
	private static final String OWNED_POKEMON_KEY = "cobblemon.battle.owned_pokemon";
	/** How many lines of each feed wait for their twin from the other feed. */
	private static final int MAX_PENDING = 32;
	/**
	 * The same key line again within this time is the same message seen through a second feed. Were
	 * it a second line of the same text, its queued text still finds no twin and is logged.
	 */
	private static final long SAME_MESSAGE_MS = 1000L;

	private record Pending(String key, BattleLogEntry entry, long at) {}

	private static final Deque<Pending> FROM_KEYS = new ArrayDeque<>();
	private static final Deque<Pending> FROM_QUEUE = new ArrayDeque<>();

	private static ClientBattle currentBattle;
	private static Path currentFile;

	public static void init() {
		// Nothing else tells this class that a battle ended, so it looks every frame.
		Services.EVENTS.registerHudRender((gui, tickDelta) -> {
			try {
				checkBattle();
			} catch (Throwable ignored) {
			}
		});
	}

	/** A battle the local player takes part in, with log recording on. */
	public static boolean isRecording() {
		checkBattle();
		return currentBattle != null && BattleExtrasConfig.isBattleLogRecordingEnabled()
				&& !BattleSideHelper.isSpectating(currentBattle);
	}

	/** A complete line of the battle's message queue. */
	public static void addBattleMessage(String message) {
		if (message == null || message.isBlank()) return;
		checkBattle();
		if (currentBattle == null) return;
		String text = message.trim();
		String key = BattleLogManager.normalize(text);
		if (takeKeyLines(key)) return;
		BattleLogEntry entry = log(text, BattleLogEntry.ActionSide.NEUTRAL);
		remember(FROM_QUEUE, new Pending(key, entry, System.currentTimeMillis()));
	}

	/** A battle message as key and arguments, rendered to the text the player reads. */
	public static void onBattleTranslationKey(String key, Object[] args) {
		if (key == null || !key.startsWith("cobblemon.battle.") || OWNED_POKEMON_KEY.equals(key)) return;
		checkBattle();
		if (currentBattle == null) return;
		Object[] a = args == null ? new Object[0] : args;
		String text = class_2561.method_43469(key, a).getString();
		if (text == null || text.isBlank()) return;
		BattleLogEntry.ActionSide side = a.length > 0 ? BattleParticipantResolver.resolveSide(a[0]) : null;
		String lineKey = BattleLogManager.normalize(text);
		Pending twin = takeTwin(FROM_QUEUE, lineKey);
		if (twin != null) {
			twin.entry().setSide(side);
			return;
		}
		long now = System.currentTimeMillis();
		for (Pending p : FROM_KEYS) {
			if (p.key().equals(lineKey) && now - p.at() < SAME_MESSAGE_MS) return;
		}
		BattleLogEntry entry = log(text.trim(), side);
		remember(FROM_KEYS, new Pending(lineKey, entry, now));
	}

	/** Called by BattleHpLog (by reflection) with its HP change lines, only while recording. */
	private static void addLogMessage(String line) {
		if (line == null || line.isBlank()) return;
		checkBattle();
		log(line, BattleLogEntry.ActionSide.NEUTRAL);
	}

	private static BattleLogEntry log(String text, BattleLogEntry.ActionSide side) {
		BattleLogEntry entry = BattleLogManager.addEntry(text, side);
		if (isRecording()) {
			write(text);
			if (BattleExtrasConfig.isBattleLogChatMessagesEnabled()) {
				try {
					class_310 mc = class_310.method_1551();
					if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("[Battle Log] " + text), false);
				} catch (Throwable ignored) {
				}
			}
		}
		return entry;
	}

	private static Pending takeTwin(Deque<Pending> pending, String key) {
		for (Iterator<Pending> it = pending.iterator(); it.hasNext(); ) {
			Pending p = it.next();
			if (p.key().equals(key)) {
				it.remove();
				return p;
			}
		}
		return null;
	}

	/**
	 * Drops the pending key lines whose texts, one after another, make up this queued line (one
	 * line, or several that were joined); false when no run of them does.
	 */
	private static boolean takeKeyLines(String queued) {
		List<Pending> pending = new ArrayList<>(FROM_KEYS);
		for (int start = 0; start < pending.size(); start++) {
			StringBuilder joined = new StringBuilder();
			for (int end = start; end < pending.size(); end++) {
				joined.append(pending.get(end).key());
				if (!queued.startsWith(joined.toString())) break;
				if (joined.length() == queued.length()) {
					FROM_KEYS.removeAll(pending.subList(start, end + 1));
					return true;
				}
			}
		}
		return false;
	}

	private static void remember(Deque<Pending> pending, Pending p) {
		pending.addLast(p);
		while (pending.size() > MAX_PENDING) pending.removeFirst();
	}

	/** Ends the recorded battle when the client battle goes away or is replaced. */
	private static synchronized void checkBattle() {
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		if (battle == currentBattle) return;
		if (currentFile != null) {
			write("Battle ended.");
			CobblemonBattleInfoClient.debug("[BattleLogger] Battle log saved to {}", currentFile);
		}
		currentBattle = battle;
		currentFile = null;
		FROM_KEYS.clear();
		FROM_QUEUE.clear();
	}

	/** Appends one line to the battle's file, creating it with the first line. Best-effort. */
	private static synchronized void write(String line) {
		try {
			if (currentFile == null) {
				Path dir = FabricLoader.getInstance().getGameDir().resolve(LOG_DIR);
				Files.createDirectories(dir);
				String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
				Path file = dir.resolve("battle_" + stamp + ".txt");
				// Two battles started within the same second get distinct files.
				for (int n = 2; Files.exists(file); n++) file = dir.resolve("battle_" + stamp + "_" + n + ".txt");
				currentFile = file;
			}
			String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
			Files.writeString(currentFile, "[" + time + "] " + line + System.lineSeparator(), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Throwable t) {
			CobblemonBattleInfoClient.debug("[BattleLogger] Could not write the battle log: {}", t.getMessage());
		}
	}
}
