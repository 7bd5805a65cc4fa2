// Stand-in for Cobblemon 1.7 (host): the battle types (static here for plain Java use).
package com.cobblemon.mod.common.battles;

public final class BattleTypes {
	public static final BattleType SINGLES = new BattleType("singles", 1, 1);
	public static final BattleType DOUBLES = new BattleType("doubles", 1, 2);
	public static final BattleType TRIPLES = new BattleType("triples", 1, 3);
	/** Two trainers a side, one Pokémon each. */
	public static final BattleType MULTI = new BattleType("multi", 2, 2);

	private BattleTypes() {
	}
}
