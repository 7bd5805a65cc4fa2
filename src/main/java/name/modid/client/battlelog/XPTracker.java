package name.modid.client.battlelog;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleSideHelper;
import name.modid.client.LocalBattlePartyTracker;

/**
 * Watches the local party's experience during a battle the player takes part in; each gain becomes
 * an "XP gained" entry of the battle log. Runs every client tick, also before any init.
 */
public final class XPTracker {
	private XPTracker() {}

	/** Party Pokémon UUID to the experience last seen in this battle. */
	private static final Map<UUID, Integer> LAST_EXPERIENCE = new HashMap<>();
	private static Object trackedBattle;

	public static void tick() {
		try {
			ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
			if (battle != trackedBattle) {
				trackedBattle = battle;
				LAST_EXPERIENCE.clear();
			}
			if (battle == null || BattleSideHelper.isSpectating(battle)) return;
			for (Pokemon pokemon : LocalBattlePartyTracker.getLocalPartySnapshot()) {
				if (pokemon == null || pokemon.getUuid() == null) continue;
				int experience = pokemon.getExperience();
				// The first sighting in a battle is the baseline, not a gain.
				Integer before = LAST_EXPERIENCE.put(pokemon.getUuid(), experience);
				if (before != null && experience > before && BattleExtrasConfig.isXPGainedDisplayEnabled()) {
					BattleLogManager.addEntry(pokemon.getDisplayName(false).getString() + " gained " + (experience - before) + " XP!",
							BattleLogEntry.ActionSide.PLAYER);
				}
			}
		} catch (Throwable ignored) {
		}
	}
}
