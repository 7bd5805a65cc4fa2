// Stand-in for Cobblemon 1.7 (host): the Pokémon stores, one party per player (made on first use).
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_5455;

public class PokemonStoreManager {
	private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();

	public PlayerPartyStore getParty(UUID playerUuid, class_5455 registryAccess) {
		return parties.computeIfAbsent(playerUuid, uuid -> new PlayerPartyStore());
	}
}
