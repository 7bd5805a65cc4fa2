package name.modid.client.battlelog;

import com.cobblemon.mod.common.client.CobblemonClient;

import java.util.ArrayList;
import java.util.List;

import name.modid.CobblemonBattleInfoClient;

/**
 * The entries the enhanced battle log shows, oldest first. They belong to one battle: the first
 * add or read after the client battle changes to a new one clears them.
 */
public final class BattleLogManager {
	private BattleLogManager() {}

	/** Oldest entries are dropped beyond this many. */
	private static final int MAX_ENTRIES = 300;

	private static final List<BattleLogEntry> ENTRIES = new ArrayList<>();
	private static Object trackedBattle;

	private static void checkBattle() {
		Object battle = CobblemonClient.INSTANCE.getBattle();
		// A battle ending (null) keeps the entries; only a new battle clears them.
		if (battle != null && battle != trackedBattle) {
			trackedBattle = battle;
			ENTRIES.clear();
			CobblemonBattleInfoClient.debug("[BattleLogManager] New battle, log cleared");
		}
	}

	public static synchronized BattleLogEntry addEntry(String text, BattleLogEntry.ActionSide side) {
		checkBattle();
		BattleLogEntry entry = new BattleLogEntry(text, side);
		ENTRIES.add(entry);
		if (ENTRIES.size() > MAX_ENTRIES) ENTRIES.remove(0);
		return entry;
	}

	/** A copy, oldest first. */
	public static synchronized List<BattleLogEntry> getEntries() {
		checkBattle();
		return new ArrayList<>(ENTRIES);
	}

	/** The newest entry, or null. */
	public static synchronized BattleLogEntry getLatestEntry() {
		checkBattle();
		return ENTRIES.isEmpty() ? null : ENTRIES.get(ENTRIES.size() - 1);
	}

	/**
	 * Restyles the entries whose text is this line, e.g. a Hidden Power line after its type was
	 * resolved and registered with BattleMessageColorizer.registerMoveLineOverride.
	 */
	public static synchronized void refreshMoveEntriesByText(String text) {
		if (text == null) return;
		String key = normalize(text);
		for (BattleLogEntry e : ENTRIES) {
			if (normalize(e.getText()).equals(key)) e.invalidateStyle();
		}
	}

	/** Lines compare without case and whitespace: the queued text may be wrapped and rejoined. */
	public static String normalize(String s) {
		return s == null ? "" : s.replaceAll("\\s+", "").toLowerCase(java.util.Locale.ROOT);
	}
}
