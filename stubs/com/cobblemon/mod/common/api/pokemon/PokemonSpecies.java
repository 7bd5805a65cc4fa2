// Stand-in for Cobblemon 1.7 (host): the species registry, holding the species a caller registers.
// Members are static here because the project calls them that way.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Species;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;

public final class PokemonSpecies {
	private static final Map<String, Species> BY_IDENTIFIER = new LinkedHashMap<>();

	public static synchronized void register(Species species) {
		BY_IDENTIFIER.put(key(species.getResourceIdentifier()), species);
	}

	/** A name in the cobblemon namespace, e.g. "charizard"; null when unknown. */
	public static synchronized Species getByName(String name) {
		return name == null ? null : BY_IDENTIFIER.get("cobblemon:" + name);
	}

	public static synchronized Species getByIdentifier(class_2960 identifier) {
		return identifier == null ? null : BY_IDENTIFIER.get(key(identifier));
	}

	private static String key(class_2960 id) {
		return id.method_12836() + ":" + id.method_12832();
	}
}
