// Stand-in for Cobblemon 1.7 (host): how many actors and active Pokémon each side has.
package com.cobblemon.mod.common.battles;

public class BattleType {
	private final int actorsPerSide;
	private final int pokemonPerSide;

	public BattleType(int actorsPerSide, int pokemonPerSide) {
		this.actorsPerSide = actorsPerSide;
		this.pokemonPerSide = pokemonPerSide;
	}

	public int getActorsPerSide() {
		return actorsPerSide;
	}

	public int getPokemonPerSide() {
		return pokemonPerSide;
	}
}
