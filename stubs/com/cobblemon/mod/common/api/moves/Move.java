// Stand-in for Cobblemon 1.7 (host): a move a Pokémon knows, with its remaining PP.
package com.cobblemon.mod.common.api.moves;

public class Move {
	private final MoveTemplate template;
	private final int currentPp;

	public Move(MoveTemplate template, int currentPp) {
		this.template = template;
		this.currentPp = currentPp;
	}

	public MoveTemplate getTemplate() {
		return template;
	}

	public int getCurrentPp() {
		return currentPp;
	}

	public int getMaxPp() {
		return template.getPp();
	}
}
