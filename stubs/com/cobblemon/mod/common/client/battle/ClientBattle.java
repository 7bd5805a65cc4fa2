// Stand-in for Cobblemon 1.7 (host): the battle as the client holds it: two sides, the message queue, pending requests.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.battles.BattleFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Pair;

public class ClientBattle {
	private final BattleFormat battleFormat;
	private final ClientBattleSide side1 = new ClientBattleSide();
	private final ClientBattleSide side2 = new ClientBattleSide();
	private final ClientBattleMessageQueue messages = new ClientBattleMessageQueue();
	private final List<SingleActionRequest> pendingActionRequests = new ArrayList<>();
	private boolean minimised;

	public ClientBattle(UUID battleId, BattleFormat battleFormat) {
		this.battleFormat = battleFormat;
	}

	public BattleFormat getBattleFormat() {
		return battleFormat;
	}

	public ClientBattleSide getSide1() {
		return side1;
	}

	public ClientBattleSide getSide2() {
		return side2;
	}

	public ClientBattleMessageQueue getMessages() {
		return messages;
	}

	public boolean getMinimised() {
		return minimised;
	}

	/** The first request waiting for the player's answer, or null. */
	public SingleActionRequest getFirstUnansweredRequest() {
		return pendingActionRequests.isEmpty() ? null : pendingActionRequests.get(0);
	}

	/** "p2a": actor p2, active slot a. Throws IllegalStateException when there is no such slot. */
	public Pair<ClientBattleActor, ActiveClientBattlePokemon> getPokemonFromPNX(String pnx) {
		if (pnx != null && pnx.length() >= 3) {
			String actorId = pnx.substring(0, 2);
			int slot = pnx.charAt(2) - 'a';
			for (ClientBattleSide side : List.of(side1, side2)) {
				for (ClientBattleActor actor : side.getActors()) {
					if (actor.getShowdownId().equals(actorId) && slot >= 0 && slot < actor.getActivePokemon().size()) {
						return new Pair<>(actor, actor.getActivePokemon().get(slot));
					}
				}
			}
		}
		throw new IllegalStateException("No active Pokémon at " + pnx);
	}
}
