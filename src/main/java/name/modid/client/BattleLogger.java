package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
 * The key is logged, with the side it names; the queued text is dropped where it is the text of
 * keys not yet matched, and the rest of it logged itself (lines no key brought).
 */
public final class BattleLogger {
	private BattleLogger() {}

	private static final String LOG_DIR = "cobblemon-battle-logs";
	/** How many key lines wait for their queued text. */
	private static final int MAX_PENDING = 32;

	/** The normalized texts of the logged key lines whose queued text has not come yet. */
	private static final List<String> FROM_KEYS = new ArrayList<>();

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
		String rest = text.substring(takeKeyLines(text)).trim();
		if (!rest.isEmpty()) log(rest, BattleLogEntry.ActionSide.NEUTRAL);
	}

	/** A battle message as key and arguments, rendered to the text the player reads. */
	public static void onBattleTranslationKey(String key, Object[] args) {
		if (key == null) return;
		checkBattle();
		if (currentBattle == null) return;
		Object[] a = args == null ? new Object[0] : args;
		String text = class_2561.method_43469(key, a).getString();
		if (text == null || text.isBlank()) return;
		log(text.trim(), a.length > 0 ? BattleParticipantResolver.resolveSide(a[0]) : null);
		FROM_KEYS.add(BattleLogManager.normalize(text));
		if (FROM_KEYS.size() > MAX_PENDING) FROM_KEYS.remove(0);
	}

	/** Called by BattleHpLog (by reflection) with its HP change lines, only while recording. */
	private static void addLogMessage(String line) {
		if (line == null || line.isBlank()) return;
		checkBattle();
		log(line, BattleLogEntry.ActionSide.NEUTRAL);
	}

	private static void log(String text, BattleLogEntry.ActionSide side) {
		BattleLogManager.addEntry(text, side);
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
	}

	/**
	 * Drops the longest run of pending key lines whose texts, one after another, begin this queued
	 * line and end at one of its joins (one line, or several that were joined); returns where the
	 * rest of the line starts, 0 when no run does.
	 */
	private static int takeKeyLines(String queued) {
		String normalized = BattleLogManager.normalize(queued);
		int runStart = 0, runEnd = 0, rest = 0;
		for (int start = 0; start < FROM_KEYS.size(); start++) {
			StringBuilder joined = new StringBuilder();
			for (int end = start; end < FROM_KEYS.size(); end++) {
				joined.append(FROM_KEYS.get(end));
				if (!normalized.startsWith(joined.toString())) break;
				// The run's end in the queued line, whose whitespace normalize removed.
				int at = 0;
				for (int n = 0; n < joined.length(); at++) if (!Character.isWhitespace(queued.charAt(at))) n++;
				if (at > rest && (at == queued.length() || Character.isWhitespace(queued.charAt(at)))) {
					runStart = start;
					runEnd = end + 1;
					rest = at;
				}
			}
		}
		FROM_KEYS.subList(runStart, runEnd).clear();
		return rest;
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
