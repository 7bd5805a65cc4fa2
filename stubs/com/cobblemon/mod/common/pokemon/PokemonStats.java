// Stand-in for Cobblemon 1.7 (host): a per-stat value table (base of IVs and EVs).
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;

import java.util.HashMap;
import java.util.Map;

public abstract class PokemonStats {
	private final Map<Stat, Integer> values = new HashMap<>();

	public int getOrDefault(Stat stat) {
		return values.getOrDefault(stat, 0);
	}
}
