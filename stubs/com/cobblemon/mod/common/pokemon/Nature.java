// Stand-in for Cobblemon 1.7 (host): a nature, raising one stat by 10% and lowering another.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;

import net.minecraft.class_2960;

public class Nature {
	private final class_2960 name;
	private final Stat increasedStat;
	private final Stat decreasedStat;

	/** Neutral natures pass null (or the same stat twice). */
	public Nature(class_2960 name, Stat increasedStat, Stat decreasedStat) {
		this.name = name;
		this.increasedStat = increasedStat;
		this.decreasedStat = decreasedStat;
	}

	public class_2960 getName() {
		return name;
	}

	public Stat getIncreasedStat() {
		return increasedStat;
	}

	public Stat getDecreasedStat() {
		return decreasedStat;
	}
}
