// Stand-in for Cobblemon 1.7 (host): a slot's Pokémon transformed (e.g. Mega Evolution).
package com.cobblemon.mod.common.net.messages.client.battle;

public class BattleTransformPokemonPacket {
	private final String pnx;

	public BattleTransformPokemonPacket(String pnx) {
		this.pnx = pnx;
	}

	public String getPnx() {
		return pnx;
	}
}
