// Stand-in for Cobblemon 1.7 (host): the six permanent stats (British spelling, as Cobblemon).
package com.cobblemon.mod.common.api.pokemon.stats;

public enum Stats implements Stat {
	HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED
}
