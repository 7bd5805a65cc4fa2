// Stand-in for Cobblemon 1.7 (host): a move's data (id, type, category, power, priority, PP).
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

public class MoveTemplate {
	private final String name;
	private final ElementalType elementalType;
	private final DamageCategory damageCategory;
	private final double power;
	private final int priority;
	private final int pp;

	/** name is the Showdown id ("thunderbolt"); power is 0 for status moves. */
	public MoveTemplate(String name, ElementalType elementalType, DamageCategory damageCategory, double power, int priority, int pp) {
		this.name = name;
		this.elementalType = elementalType;
		this.damageCategory = damageCategory;
		this.power = power;
		this.priority = priority;
		this.pp = pp;
	}

	public String getName() {
		return name;
	}

	/** The localized name, from the lang key cobblemon.move.&lt;id&gt;. */
	public class_5250 getDisplayName() {
		return class_2561.method_43471("cobblemon.move." + name);
	}

	public ElementalType getElementalType() {
		return elementalType;
	}

	public DamageCategory getDamageCategory() {
		return damageCategory;
	}

	public double getPower() {
		return power;
	}

	public int getPriority() {
		return priority;
	}

	private double accuracy = -1.0;

	/** Accuracy in percent; -1 for moves that never miss. */
	public double getAccuracy() {
		return accuracy;
	}

	public MoveTemplate setAccuracy(double accuracy) {
		this.accuracy = accuracy;
		return this;
	}

	public int getPp() {
		return pp;
	}

	/** PP with all PP Ups: 8/5 of the base. */
	public int getMaxPp() {
		return pp * 8 / 5;
	}
}
