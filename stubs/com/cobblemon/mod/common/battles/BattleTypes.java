// Stand-in for Cobblemon 1.7 (host): the battle types (static here for plain Java use).
package com.cobblemon.mod.common.battles;

public final class BattleTypes {
	public static final BattleType SINGLES = new BattleType(1, 1);
}
