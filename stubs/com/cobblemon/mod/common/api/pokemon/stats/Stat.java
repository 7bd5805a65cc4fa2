// Stand-in for Cobblemon 1.7 (host): a Pokémon stat key.
package com.cobblemon.mod.common.api.pokemon.stats;

public interface Stat {
}
