// Stand-in for Cobblemon 1.7 (host): the Pokémon an item shows (e.g. a portrait item in a team-preview menu).
package com.cobblemon.mod.common.item.components;

import java.util.Set;

import net.minecraft.class_2960;

public class PokemonItemComponent {
	private final class_2960 species;
	private final Set<String> aspects;

	public PokemonItemComponent(class_2960 species, Set<String> aspects) {
		this.species = species;
		this.aspects = Set.copyOf(aspects);
	}

	public class_2960 getSpecies() {
		return species;
	}

	public Set<String> getAspects() {
		return aspects;
	}
}
