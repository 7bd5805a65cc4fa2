// Stand-in for Cobblemon 1.7 (host): Hidden Power's type from the parity of the IVs.
// Static here because the project calls it that way.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.List;

public final class HiddenPowerUtil {
	/** Bit order of the IV parities. */
	private static final List<Stats> ORDER = List.of(Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPEED, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE);
	private static final List<ElementalType> TYPES = List.of(ElementalTypes.FIGHTING, ElementalTypes.FLYING, ElementalTypes.POISON,
			ElementalTypes.GROUND, ElementalTypes.ROCK, ElementalTypes.BUG, ElementalTypes.GHOST, ElementalTypes.STEEL, ElementalTypes.FIRE,
			ElementalTypes.WATER, ElementalTypes.GRASS, ElementalTypes.ELECTRIC, ElementalTypes.PSYCHIC, ElementalTypes.ICE,
			ElementalTypes.DRAGON, ElementalTypes.DARK);

	/** floor(sum * 15 / 63), where bit i of sum is the parity of the i-th IV in ORDER; Normal for null. */
	public static ElementalType getHiddenPowerType(Pokemon pokemon) {
		if (pokemon == null) return ElementalTypes.NORMAL;
		int sum = 0;
		for (int i = 0; i < ORDER.size(); i++) {
			sum |= (pokemon.getIvs().getOrDefault(ORDER.get(i)) & 1) << i;
		}
		return TYPES.get(sum * 15 / 63);
	}
}
