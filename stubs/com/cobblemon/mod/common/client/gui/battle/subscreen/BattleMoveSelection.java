// Stand-in for Cobblemon 1.7 (host): the move prompt; one 92x24 tile per move of the active Pokémon, two to a row.
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;

import java.util.ArrayList;
import java.util.List;

public class BattleMoveSelection extends BattleActionSelection {
	public static final int TILE_WIDTH = 92;
	public static final int TILE_HEIGHT = 24;
	public static final int GAP = 4;
	private final List<MoveTile> moveTiles = new ArrayList<>();

	/**
	 * battleGUI is ignored in this stub, unlike Cobblemon, where an action selection keeps the
	 * battle screen it belongs to.
	 */
	public BattleMoveSelection(BattleGUI battleGUI, int x, int y, List<MoveTemplate> moves) {
		for (int i = 0; i < moves.size(); i++) {
			moveTiles.add(new MoveTile(x + (i % 2) * (TILE_WIDTH + GAP), y + (i / 2) * (TILE_HEIGHT + GAP), moves.get(i)));
		}
	}

	public List<MoveTile> getMoveTiles() {
		return moveTiles;
	}

	public static class MoveTile {
		private final float x;
		private final float y;
		private final MoveTemplate moveTemplate;

		public MoveTile(float x, float y, MoveTemplate moveTemplate) {
			this.x = x;
			this.y = y;
			this.moveTemplate = moveTemplate;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public MoveTemplate getMoveTemplate() {
			return moveTemplate;
		}

		public boolean isHovered(double mouseX, double mouseY) {
			return mouseX >= x && mouseX < x + TILE_WIDTH && mouseY >= y && mouseY < y + TILE_HEIGHT;
		}
	}
}
