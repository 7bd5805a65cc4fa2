// Stand-in for Cobblemon 1.7 (host): the switch prompt; one 94x29 tile per party Pokémon, two to a row.
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;

public class BattleSwitchPokemonSelection extends BattleActionSelection {
	public static final int TILE_WIDTH = 94;
	public static final int TILE_HEIGHT = 29;
	public static final int GAP = 4;
	private final List<SwitchTile> tiles = new ArrayList<>();

	/**
	 * battleGUI is ignored in this stub, unlike Cobblemon, where an action selection keeps the
	 * battle screen it belongs to.
	 */
	public BattleSwitchPokemonSelection(BattleGUI battleGUI, int x, int y, List<Pokemon> party) {
		for (int i = 0; i < party.size(); i++) {
			tiles.add(new SwitchTile(x + (i % 2) * (TILE_WIDTH + GAP), y + (i / 2) * (TILE_HEIGHT + GAP), party.get(i)));
		}
	}

	public List<SwitchTile> getTiles() {
		return tiles;
	}

	public static class SwitchTile {
		private final float x;
		private final float y;
		private final Pokemon pokemon;

		public SwitchTile(float x, float y, Pokemon pokemon) {
			this.x = x;
			this.y = y;
			this.pokemon = pokemon;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public Pokemon getPokemon() {
			return pokemon;
		}

		public boolean isFainted() {
			return pokemon.getCurrentHealth() <= 0;
		}

		/** True when an active slot of the current battle holds this Pokémon. */
		public boolean isCurrentlyInBattle() {
			ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
			if (battle == null) return false;
			for (ClientBattleSide side : List.of(battle.getSide1(), battle.getSide2())) {
				for (ActiveClientBattlePokemon active : side.getActiveClientBattlePokemon()) {
					if (active.getBattlePokemon() != null && pokemon.getUuid().equals(active.getBattlePokemon().getUuid())) return true;
				}
			}
			return false;
		}
	}
}
