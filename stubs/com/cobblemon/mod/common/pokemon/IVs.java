// Stand-in for Cobblemon 1.7 (host): individual values, 0..31 per stat.
package com.cobblemon.mod.common.pokemon;

public class IVs extends PokemonStats {
}
