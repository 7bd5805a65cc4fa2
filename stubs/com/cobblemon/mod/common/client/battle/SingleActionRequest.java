// Stand-in for Cobblemon 1.7 (host): the server asking the player to choose an action for one active slot.
package com.cobblemon.mod.common.client.battle;

public class SingleActionRequest {
	private final ActiveClientBattlePokemon activePokemon;

	public SingleActionRequest(ActiveClientBattlePokemon activePokemon) {
		this.activePokemon = activePokemon;
	}

	public ActiveClientBattlePokemon getActivePokemon() {
		return activePokemon;
	}
}
