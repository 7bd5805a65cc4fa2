// Stand-in for Cobblemon 1.7 (host): a form of a species ("Normal", "Mega-X"); stats it lacks come from the species.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.pokemon.evolution.Evolution;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FormData {
	private final String name;
	private final Map<Stat, Integer> baseStats;
	private Species species;

	/** baseStats may be empty: the form then uses the species' base stats. */
	public FormData(String name, Map<Stat, Integer> baseStats) {
		this.name = name;
		this.baseStats = new HashMap<>(baseStats);
	}

	public String getName() {
		return name;
	}

	private java.util.List<com.cobblemon.mod.common.api.types.ElementalType> types = java.util.List.of();
	private final com.cobblemon.mod.common.api.abilities.AbilityPool abilities = new com.cobblemon.mod.common.api.abilities.AbilityPool();
	private java.util.List<String> aspects = java.util.List.of();
	private float weight;

	/** Primary type first. */
	public Iterable<com.cobblemon.mod.common.api.types.ElementalType> getTypes() {
		return types;
	}

	public void setTypes(com.cobblemon.mod.common.api.types.ElementalType... types) {
		this.types = java.util.List.of(types);
	}

	public com.cobblemon.mod.common.api.abilities.AbilityPool getAbilities() {
		return abilities;
	}

	/** The aspects that select this form (e.g. "mega-x"); none for the standard form. */
	public java.util.List<String> getAspects() {
		return aspects;
	}

	/** In hectograms. */
	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public Species getSpecies() {
		return species;
	}

	void setSpecies(Species species) {
		this.species = species;
	}

	public Map<Stat, Integer> getBaseStats() {
		return baseStats.isEmpty() && species != null ? species.getBaseStats() : baseStats;
	}

	public Set<Evolution> getEvolutions() {
		return species != null ? species.getEvolutions() : Set.of();
	}

	/** The form name's lower-case letters and digits, e.g. "megax". */
	public String formOnlyShowdownId() {
		return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	public String showdownId() {
		return (species != null ? species.showdownId() : "") + formOnlyShowdownId();
	}

	@Override
	public String toString() {
		return name;
	}
}
