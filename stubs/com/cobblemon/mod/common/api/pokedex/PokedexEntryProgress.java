// Stand-in for Cobblemon 1.7 (host).
package com.cobblemon.mod.common.api.pokedex;

public enum PokedexEntryProgress {
	NONE, ENCOUNTERED, CAUGHT
}
