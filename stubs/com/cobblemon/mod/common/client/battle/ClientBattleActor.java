// Stand-in for Cobblemon 1.7 (host): a trainer (or wild Pokémon) in the client battle, "p1".."p4".
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_5250;

public class ClientBattleActor {
	private final String showdownId;
	private final class_5250 displayName;
	private final UUID uuid;
	private final ActorType type;
	private final List<Pokemon> pokemon = new ArrayList<>();
	private final List<ActiveClientBattlePokemon> activePokemon = new ArrayList<>();
	private ClientBattleSide side;

	public ClientBattleActor(String showdownId, class_5250 displayName, UUID uuid, ActorType type) {
		this.showdownId = showdownId;
		this.displayName = displayName;
		this.uuid = uuid;
		this.type = type;
	}

	public String getShowdownId() {
		return showdownId;
	}

	public class_5250 getDisplayName() {
		return displayName;
	}

	public UUID getUuid() {
		return uuid;
	}

	public ActorType getType() {
		return type;
	}

	/** The actor's party, as far as the client knows it. */
	public List<Pokemon> getPokemon() {
		return pokemon;
	}

	/** Active slots a, b, c... in order; the same objects for the whole battle. */
	public List<ActiveClientBattlePokemon> getActivePokemon() {
		return activePokemon;
	}

	/** Adds an active slot holding the given Pokémon (or none). */
	public ActiveClientBattlePokemon addActive(ClientBattlePokemon battlePokemon) {
		ActiveClientBattlePokemon slot = new ActiveClientBattlePokemon(this, null);
		slot.setBattlePokemon(battlePokemon);
		activePokemon.add(slot);
		return slot;
	}

	public ClientBattleSide getSide() {
		return side;
	}

	void setSide(ClientBattleSide side) {
		this.side = side;
	}
}
