// Stand-in for Cobblemon 1.7 (host): a battle's format.
package com.cobblemon.mod.common.battles;

public class BattleFormat {
	private final BattleType battleType;

	public BattleFormat(BattleType battleType) {
		this.battleType = battleType;
	}

	public BattleType getBattleType() {
		return battleType;
	}
}
