// Stand-in for Cobblemon 1.7 (host): a nature, raising one stat by 10% and lowering another.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;

public class Nature {
	private final Stat increasedStat;
	private final Stat decreasedStat;

	/** Neutral natures pass null (or the same stat twice). */
	public Nature(Stat increasedStat, Stat decreasedStat) {
		this.increasedStat = increasedStat;
		this.decreasedStat = decreasedStat;
	}

	public Stat getIncreasedStat() {
		return increasedStat;
	}

	public Stat getDecreasedStat() {
		return decreasedStat;
	}
}
