// Stand-in for Cobblemon 1.7 (host): a party Pokémon; its stats are computed from base stats, IVs, EVs, nature and level.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

public class Pokemon {
	private final UUID uuid = UUID.randomUUID();
	private Species species;
	private FormData form;
	private int level = 1;
	private final IVs ivs = new IVs();
	private final EVs evs = new EVs();
	private Nature nature;
	private Ability ability;
	private class_1799 heldItem = class_1799.field_8037;
	private final MoveSet moveSet = new MoveSet();
	private Integer currentHealth;
	private int friendship;
	private PersistentStatusContainer status;
	private com.cobblemon.mod.common.pokeball.PokeBall caughtBall = new com.cobblemon.mod.common.pokeball.PokeBall(net.minecraft.class_2960.method_60655("cobblemon", "poke_ball"));

	/** The ball it was caught in. */
	public com.cobblemon.mod.common.pokeball.PokeBall getCaughtBall() {
		return caughtBall;
	}

	public UUID getUuid() {
		return uuid;
	}

	public Species getSpecies() {
		return species;
	}

	/** Also resets the form to the species' standard form. */
	public void setSpecies(Species species) {
		this.species = species;
		this.form = species != null ? species.getStandardForm() : null;
	}

	public FormData getForm() {
		return form;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = Math.max(1, Math.min(100, level));
	}

	public IVs getIvs() {
		return ivs;
	}

	public EVs getEvs() {
		return evs;
	}

	public Nature getEffectiveNature() {
		return nature;
	}

	public Ability getAbility() {
		return ability;
	}

	public void setAbility(Ability ability) {
		this.ability = ability;
	}

	public class_1799 heldItem() {
		return heldItem;
	}

	/** Gives the Pokémon an item and returns the one it held before. */
	public class_1799 swapHeldItem(class_1799 stack) {
		class_1799 old = heldItem;
		heldItem = stack != null ? stack : class_1799.field_8037;
		return old;
	}

	public MoveSet getMoveSet() {
		return moveSet;
	}

	/**
	 * Fills the move set with the last four level-up moves learnt at or below the level. Throws
	 * IllegalArgumentException when the species names a move that the registry lacks.
	 */
	public void initializeMoveset() {
		moveSet.clear();
		if (species == null) return;
		List<String> learnt = new ArrayList<>();
		for (List<String> atLevel : species.getLevelUpMoves().headMap(level, true).values()) {
			for (String id : atLevel) {
				learnt.remove(id);
				learnt.add(id);
			}
		}
		for (String id : learnt.subList(Math.max(0, learnt.size() - MoveSet.MOVE_COUNT), learnt.size())) {
			MoveTemplate template = Moves.getByName(id);
			if (template == null) throw new IllegalArgumentException("MovesetBuilder: unknown move '" + id + "' for " + species.getName());
			moveSet.add(new Move(template, template.getPp()));
		}
	}

	/**
	 * HP: floor((2B + IV + floor(EV/4)) * L / 100) + L + 10. Others: (floor((2B + IV + floor(EV/4)) * L / 100) + 5),
	 * times 1.1 or 0.9 (floored) for the stat the nature raises or lowers.
	 */
	public int getStat(Stat stat) {
		int base = form != null ? form.getBaseStats().getOrDefault(stat, 0) : 0;
		int core = (2 * base + ivs.getOrDefault(stat) + evs.getOrDefault(stat) / 4) * level / 100;
		if (stat == Stats.HP) return core + level + 10;
		int value = core + 5;
		Nature n = getEffectiveNature();
		if (n != null && n.getIncreasedStat() != n.getDecreasedStat()) {
			if (stat.equals(n.getIncreasedStat())) value = value * 11 / 10;
			else if (stat.equals(n.getDecreasedStat())) value = value * 9 / 10;
		}
		return value;
	}

	public int getMaxHealth() {
		return getStat(Stats.HP);
	}

	/** Full health until set. */
	public int getCurrentHealth() {
		return currentHealth != null ? Math.min(currentHealth, getMaxHealth()) : getMaxHealth();
	}

	public void setCurrentHealth(int health) {
		this.currentHealth = Math.max(0, Math.min(getMaxHealth(), health));
	}

	public int getFriendship() {
		return friendship;
	}

	/** null when healthy. */
	public PersistentStatusContainer getStatus() {
		return status;
	}

	public class_5250 getDisplayName(boolean showTitle) {
		return species != null ? species.getTranslatedName() : class_2561.method_43470("");
	}

	private int experience;

	/** Total experience points. */
	public int getExperience() {
		return experience;
	}

	public void setExperience(int experience) {
		this.experience = experience;
	}
}
