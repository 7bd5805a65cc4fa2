// Stand-in for Cobblemon 1.7 (host): an ability kind, named by its lower-case id (e.g. "levitate").
package com.cobblemon.mod.common.api.abilities;

public class AbilityTemplate {
	private final String name;

	public AbilityTemplate(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
