package name.modid.client;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_310;

/**
 * The local player's party as Cobblemon's storage holds it, read at most once per world tick.
 */
public final class LocalBattlePartyTracker {
	private static long cachedTick = Long.MIN_VALUE;
	private static UUID cachedPlayer;
	private static List<Pokemon> cachedParty = List.of();

	private LocalBattlePartyTracker() {
	}

	/**
	 * The party in slot order; empty (never null) without a player, a world or a readable store. A
	 * failed read is cached for the tick too, so it is retried at most once per tick.
	 */
	public static List<Pokemon> getLocalPartySnapshot() {
		class_310 mc = class_310.method_1551();
		if (mc == null || mc.field_1724 == null || mc.field_1687 == null) return List.of();
		UUID player = mc.field_1724.method_5667();
		long tick = mc.field_1687.method_8510();
		if (tick == cachedTick && player != null && player.equals(cachedPlayer)) return cachedParty;
		List<Pokemon> party = new ArrayList<>();
		try {
			Iterable<Pokemon> store = Cobblemon.INSTANCE.getStorage().getParty(player, mc.field_1687.method_30349());
			if (store != null) {
				for (Pokemon p : store) {
					if (p != null) party.add(p);
				}
			}
		} catch (Throwable ignored) {
		}
		cachedTick = tick;
		cachedPlayer = player;
		cachedParty = Collections.unmodifiableList(party);
		return cachedParty;
	}

	/**
	 * Showdown status id ("brn", "par", "tox"...) of the party Pokémon behind our battler, or null
	 * when it has none or isn't in the party.
	 */
	public static String getEffectivePlayerStatusId(ActiveClientBattlePokemon active, ClientBattlePokemon bp) {
		ClientBattlePokemon battler = bp != null ? bp : (active != null ? active.getBattlePokemon() : null);
		if (battler == null || battler.getUuid() == null) return null;
		for (Pokemon p : getLocalPartySnapshot()) {
			if (!battler.getUuid().equals(p.getUuid())) continue;
			return p.getStatus() != null && p.getStatus().getStatus() != null
					? p.getStatus().getStatus().getShowdownName() : null;
		}
		return null;
	}
}
