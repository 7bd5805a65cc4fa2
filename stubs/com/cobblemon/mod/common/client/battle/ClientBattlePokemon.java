// Stand-in for Cobblemon 1.7 (host): a Pokémon as the client sees it in battle.
// HP is flat for the player's own side and a 0..1 ratio otherwise (isHpFlat).
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.status.PersistentStatus;

import java.util.UUID;

import net.minecraft.class_5250;

public class ClientBattlePokemon {
	private final UUID uuid;
	private final class_5250 displayName;
	private final Species species;
	private final int level;
	private final Gender gender;
	private final boolean isHpFlat;
	private final FloatingState state = new FloatingState();
	private float hpValue;
	private float maxHp;
	/**
	 * Nothing in this stub sets status, so getStatus always returns null here, unlike Cobblemon's
	 * class, where status is a field that can be changed.
	 */
	private PersistentStatus status;
	private ClientBattleActor actor;

	public ClientBattlePokemon(UUID uuid, class_5250 displayName, Species species, int level, Gender gender,
			float hpValue, float maxHp, boolean isHpFlat) {
		this.uuid = uuid;
		this.displayName = displayName;
		this.species = species;
		this.level = level;
		this.gender = gender;
		this.hpValue = hpValue;
		this.maxHp = maxHp;
		this.isHpFlat = isHpFlat;
	}

	public UUID getUuid() {
		return uuid;
	}

	public class_5250 getDisplayName() {
		return displayName;
	}

	public Species getSpecies() {
		return species;
	}

	public int getLevel() {
		return level;
	}

	public Gender getGender() {
		return gender;
	}

	public boolean isHpFlat() {
		return isHpFlat;
	}

	public float getHpValue() {
		return hpValue;
	}

	public void setHpValue(float hpValue) {
		this.hpValue = hpValue;
	}

	public float getMaxHp() {
		return maxHp;
	}

	public void setMaxHp(float maxHp) {
		this.maxHp = maxHp;
	}

	/** null when healthy. */
	public PersistentStatus getStatus() {
		return status;
	}

	public FloatingState getState() {
		return state;
	}

	public ClientBattleActor getActor() {
		return actor;
	}

	public void setActor(ClientBattleActor actor) {
		this.actor = actor;
	}
}
