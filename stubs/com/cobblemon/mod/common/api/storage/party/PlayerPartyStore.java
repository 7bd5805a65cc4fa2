// Stand-in for Cobblemon 1.7 (host): a player's party of up to six Pokémon.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlayerPartyStore implements Iterable<Pokemon> {
	public static final int SIZE = 6;
	private final List<Pokemon> slots = new ArrayList<>();

	/** Adds to the first free slot; false when the party is full. */
	public synchronized boolean add(Pokemon pokemon) {
		if (slots.size() >= SIZE) return false;
		return slots.add(pokemon);
	}

	public synchronized int size() {
		return slots.size();
	}

	@Override
	public synchronized Iterator<Pokemon> iterator() {
		return new ArrayList<>(slots).iterator();
	}
}
