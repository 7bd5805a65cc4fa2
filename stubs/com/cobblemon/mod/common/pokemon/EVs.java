// Stand-in for Cobblemon 1.7 (host): effort values, 0..252 per stat.
package com.cobblemon.mod.common.pokemon;

public class EVs extends PokemonStats {
}
