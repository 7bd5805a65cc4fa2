// Stand-in for Cobblemon 1.7 (host): up to four known moves.
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.List;

public class MoveSet {
	public static final int MOVE_COUNT = 4;
	private final List<Move> moves = new ArrayList<>();

	/** Adds a move while fewer than four are known; returns whether it was added. */
	public boolean add(Move move) {
		if (moves.size() >= MOVE_COUNT) return false;
		return moves.add(move);
	}

	public void clear() {
		moves.clear();
	}

	public List<Move> getMoves() {
		return new ArrayList<>(moves);
	}
}
