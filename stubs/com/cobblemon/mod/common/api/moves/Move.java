// Stand-in for Cobblemon 1.7 (host): a move a Pokémon knows, with its remaining PP.
package com.cobblemon.mod.common.api.moves;

public class Move {
	private final MoveTemplate template;
	private int currentPp;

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

	private int raisedPpStages;

	/** The template's PP plus a fifth of it per PP Up applied (0..3). */
	public int getMaxPp() {
		return template.getPp() + raisedPpStages * template.getPp() / 5;
	}

	public void setRaisedPpStages(int raisedPpStages) {
		this.raisedPpStages = Math.max(0, Math.min(3, raisedPpStages));
	}

	public void setCurrentPp(int currentPp) {
		this.currentPp = Math.max(0, currentPp);
	}
}
