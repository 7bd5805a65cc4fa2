package name.modid.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

/**
 * Crit chances shown in move tooltips, by move id. A mega evolution changes the ability behind them
 * (Super Luck, Sniper...), so the battle messages mark the cache for clearing then.
 */
public final class CritChanceCache {
	private static final Map<String, String> CHANCES = new ConcurrentHashMap<>();

	private CritChanceCache() {
	}

	public static void markForClearing() {
		CHANCES.clear();
		CobblemonBattleInfoClient.debug("[CritChanceCache] cleared");
	}
}
