// Stand-in for Cobblemon 1.7 (host): the render state of a Pokémon model not tied to an entity (opaque here).
package com.cobblemon.mod.common.client.render.models.blockbench;

public class FloatingState {
	private final java.util.Set<String> currentAspects = new java.util.HashSet<>();

	/** The aspects the model shows (e.g. "mega-x"); they pick the species' form. Mutable. */
	public java.util.Set<String> getCurrentAspects() {
		return currentAspects;
	}
}
