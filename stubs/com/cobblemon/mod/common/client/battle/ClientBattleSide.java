// Stand-in for Cobblemon 1.7 (host): one side of the client battle.
package com.cobblemon.mod.common.client.battle;

import java.util.ArrayList;
import java.util.List;

public class ClientBattleSide {
	private final List<ClientBattleActor> actors = new ArrayList<>();

	public List<ClientBattleActor> getActors() {
		return actors;
	}

	public void addActor(ClientBattleActor actor) {
		actor.setSide(this);
		actors.add(actor);
	}

	/** Every actor's active slots, the same objects the actors hold. */
	public Iterable<ActiveClientBattlePokemon> getActiveClientBattlePokemon() {
		List<ActiveClientBattlePokemon> all = new ArrayList<>();
		for (ClientBattleActor actor : actors) all.addAll(actor.getActivePokemon());
		return all;
	}
}
