// Stand-in for Cobblemon 1.7 (host): the 18 types, in Cobblemon's texture order.
// Members are static here because the project calls them that way.
package com.cobblemon.mod.common.api.types;

import java.util.List;

public final class ElementalTypes {
	public static final ElementalType NORMAL = new ElementalType("Normal", 0);
	public static final ElementalType FIRE = new ElementalType("Fire", 1);
	public static final ElementalType WATER = new ElementalType("Water", 2);
	public static final ElementalType GRASS = new ElementalType("Grass", 3);
	public static final ElementalType ELECTRIC = new ElementalType("Electric", 4);
	public static final ElementalType ICE = new ElementalType("Ice", 5);
	public static final ElementalType FIGHTING = new ElementalType("Fighting", 6);
	public static final ElementalType POISON = new ElementalType("Poison", 7);
	public static final ElementalType GROUND = new ElementalType("Ground", 8);
	public static final ElementalType FLYING = new ElementalType("Flying", 9);
	public static final ElementalType PSYCHIC = new ElementalType("Psychic", 10);
	public static final ElementalType BUG = new ElementalType("Bug", 11);
	public static final ElementalType ROCK = new ElementalType("Rock", 12);
	public static final ElementalType GHOST = new ElementalType("Ghost", 13);
	public static final ElementalType DRAGON = new ElementalType("Dragon", 14);
	public static final ElementalType DARK = new ElementalType("Dark", 15);
	public static final ElementalType STEEL = new ElementalType("Steel", 16);
	public static final ElementalType FAIRY = new ElementalType("Fairy", 17);

	private static final List<ElementalType> ALL = List.of(NORMAL, FIRE, WATER, GRASS, ELECTRIC, ICE, FIGHTING,
			POISON, GROUND, FLYING, PSYCHIC, BUG, ROCK, GHOST, DRAGON, DARK, STEEL, FAIRY);

	/** Case-insensitive; null when unknown. */
	public static ElementalType get(String name) {
		for (ElementalType t : ALL) {
			if (t.getName().equalsIgnoreCase(name)) return t;
		}
		return null;
	}
}
