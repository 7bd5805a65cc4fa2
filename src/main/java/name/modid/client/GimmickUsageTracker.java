package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

/**
 * Which battle gimmicks ("mega", "tera", "dynamax", "gmax") each side has used in this battle. A new
 * battle starts it empty.
 */
public final class GimmickUsageTracker {
	/** side -> gimmicks used, in the order first used. */
	private static final Map<String, Set<String>> USED = new ConcurrentHashMap<>();
	/** Compared by identity; any change of the client's battle clears the record. */
	private static Object trackedBattle;

	private GimmickUsageTracker() {
	}

	private static void checkBattle() {
		Object battle = CobblemonClient.INSTANCE.getBattle();
		if (battle != trackedBattle) {
			trackedBattle = battle;
			USED.clear();
		}
	}

	/** side is "player" or "opponent". */
	public static void markGimmickUsedForSide(String side, String gimmick) {
		if (side == null || gimmick == null) return;
		checkBattle();
		USED.computeIfAbsent(side.toLowerCase(Locale.ROOT), k -> Collections.synchronizedSet(new LinkedHashSet<>()))
				.add(gimmick.toLowerCase(Locale.ROOT));
		CobblemonBattleInfoClient.debug("[GimmickUsageTracker] {} used {}", side, gimmick);
	}

	/** The gimmicks {@code side} has used this battle, in the order first used (empty when none). */
	public static List<String> getUsedGimmicks(String side) {
		checkBattle();
		Set<String> used = side == null ? null : USED.get(side.toLowerCase(Locale.ROOT));
		if (used == null) return List.of();
		synchronized (used) {
			return List.copyOf(used);
		}
	}
}
