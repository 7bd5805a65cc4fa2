// Stand-in for Cobblemon 1.7 (host): Cobblemon's item data components (static here because the project reads them that way).
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.item.components.PokemonItemComponent;

import net.minecraft.class_9331;

public final class CobblemonItemComponents {
	public static final class_9331<PokemonItemComponent> POKEMON_ITEM = class_9331.of("cobblemon:pokemon_item");
}
