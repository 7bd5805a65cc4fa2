// Stand-in for Cobblemon 1.7 (host): a Pokémon's ability instance.
package com.cobblemon.mod.common.api.abilities;

public class Ability {
	private final AbilityTemplate template;

	public Ability(AbilityTemplate template) {
		this.template = template;
	}

	public AbilityTemplate getTemplate() {
		return template;
	}

	public String getName() {
		return template.getName();
	}
}
