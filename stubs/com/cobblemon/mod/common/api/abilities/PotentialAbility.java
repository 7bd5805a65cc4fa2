// Stand-in for Cobblemon 1.7 (host): an ability a form can have, as listed in its AbilityPool.
package com.cobblemon.mod.common.api.abilities;

public interface PotentialAbility {
	AbilityTemplate getTemplate();
}
