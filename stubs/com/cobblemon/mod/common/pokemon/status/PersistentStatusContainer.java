// Stand-in for Cobblemon 1.7 (host): the status a party Pokémon carries.
package com.cobblemon.mod.common.pokemon.status;

public class PersistentStatusContainer {
	private final PersistentStatus status;

	public PersistentStatusContainer(PersistentStatus status) {
		this.status = status;
	}

	public PersistentStatus getStatus() {
		return status;
	}
}
