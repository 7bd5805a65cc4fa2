// Stand-in for Cobblemon 1.7 (host): the handler of a slot's transformation. The stand-in packet carries
// only the slot, so there is no Pokémon data for it to apply.
package com.cobblemon.mod.common.client.net.battle;

import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;

import net.minecraft.class_310;

public class BattleTransformPokemonHandler {
	public static final BattleTransformPokemonHandler INSTANCE = new BattleTransformPokemonHandler();

	public void handle(BattleTransformPokemonPacket packet, class_310 client) {
	}
}
