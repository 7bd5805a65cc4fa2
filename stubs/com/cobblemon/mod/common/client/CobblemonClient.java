// Stand-in for Cobblemon 1.7 (host): the client's Cobblemon state; holds the current battle (null outside battle).
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.client.battle.ClientBattle;

public final class CobblemonClient {
	public static final CobblemonClient INSTANCE = new CobblemonClient();
	private volatile ClientBattle battle;
	private final com.cobblemon.mod.common.client.gui.battle.BattleOverlay battleOverlay = new com.cobblemon.mod.common.client.gui.battle.BattleOverlay();

	public com.cobblemon.mod.common.client.gui.battle.BattleOverlay getBattleOverlay() {
		return battleOverlay;
	}

	private CobblemonClient() {
	}

	public ClientBattle getBattle() {
		return battle;
	}

	public void setBattle(ClientBattle battle) {
		this.battle = battle;
	}
}
