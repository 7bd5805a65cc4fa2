// Stand-in for Cobblemon 1.7 (host): a sub-screen of the battle screen (moves, switch...).
package com.cobblemon.mod.common.client.gui.battle.subscreen;

public abstract class BattleActionSelection {
}
