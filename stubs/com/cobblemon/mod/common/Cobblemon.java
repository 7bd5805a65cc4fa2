// Stand-in for Cobblemon 1.7 (host): the mod's common entry point; gives access to the Pokémon stores.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;

public final class Cobblemon {
	public static final Cobblemon INSTANCE = new Cobblemon();
	private final PokemonStoreManager storage = new PokemonStoreManager();

	private Cobblemon() {
	}

	public PokemonStoreManager getStorage() {
		return storage;
	}
}
