// Stand-in for Cobblemon 1.7 (host): a sub-screen of the battle screen, placed at x, y.
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import com.cobblemon.mod.common.client.gui.battle.BattleGUI;

public abstract class BattleActionSelection {
	private final BattleGUI battleGUI;
	private final int x;
	private final int y;

	protected BattleActionSelection(BattleGUI battleGUI, int x, int y) {
		this.battleGUI = battleGUI;
		this.x = x;
		this.y = y;
	}

	public BattleGUI getBattleGUI() {
		return battleGUI;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
