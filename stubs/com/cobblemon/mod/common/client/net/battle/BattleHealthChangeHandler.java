// Stand-in for Cobblemon 1.7 (host): applies a health change packet to the slot it names in the current client battle.
package com.cobblemon.mod.common.client.net.battle;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;

import net.minecraft.class_310;

public class BattleHealthChangeHandler {
	public static final BattleHealthChangeHandler INSTANCE = new BattleHealthChangeHandler();

	/** The Pokémon's HP changes only here, after the start of the method. */
	public void handle(BattleHealthChangePacket packet, class_310 client) {
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		if (battle == null) return;
		ClientBattlePokemon pokemon = battle.getPokemonFromPNX(packet.getPnx()).getSecond().getBattlePokemon();
		if (pokemon == null) return;
		if (packet.getNewMaxHealth() != null) pokemon.setMaxHp(packet.getNewMaxHealth());
		pokemon.setHpValue(packet.getNewHealth());
	}
}
