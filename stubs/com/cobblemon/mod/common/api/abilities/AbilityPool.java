// Stand-in for Cobblemon 1.7 (host): the abilities a form can have.
package com.cobblemon.mod.common.api.abilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AbilityPool implements Iterable<PotentialAbility> {
	private final List<PotentialAbility> abilities = new ArrayList<>();

	public void add(AbilityTemplate template) {
		abilities.add(() -> template);
	}

	@Override
	public Iterator<PotentialAbility> iterator() {
		return abilities.iterator();
	}
}
