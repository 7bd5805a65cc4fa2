// Stand-in for Cobblemon 1.7 (host).
package com.cobblemon.mod.common.pokemon;

public enum Gender {
	MALE, FEMALE, GENDERLESS
}
