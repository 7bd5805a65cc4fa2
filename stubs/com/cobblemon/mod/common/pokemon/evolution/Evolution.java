// Stand-in for Cobblemon 1.7 (host): one evolution of a species, into the Pokémon its result describes.
package com.cobblemon.mod.common.pokemon.evolution;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;

public class Evolution {
	private final String id;
	private final PokemonProperties result;

	public Evolution(String id, PokemonProperties result) {
		this.id = id;
		this.result = result;
	}

	public String getId() {
		return id;
	}

	public PokemonProperties getResult() {
		return result;
	}
}
