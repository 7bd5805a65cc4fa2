// Stand-in for Cobblemon 1.7 (host): the battle screen; shows one action selection (moves, switch...) at a time.
package com.cobblemon.mod.common.client.gui.battle;

import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleActionSelection;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class BattleGUI extends class_437 {
	private BattleActionSelection currentActionSelection;

	public BattleGUI() {
		super(class_2561.method_43471("cobblemon.ui.battle"));
	}

	/** null when nothing is to be chosen. */
	public BattleActionSelection getCurrentActionSelection() {
		return currentActionSelection;
	}

	public void setCurrentActionSelection(BattleActionSelection selection) {
		this.currentActionSelection = selection;
	}
}
