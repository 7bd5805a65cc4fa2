// Stand-in for Cobblemon 1.7 (host): a Pokémon type ("Fire"), with its index in the types*.png sheets.
package com.cobblemon.mod.common.api.types;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

public class ElementalType {
	private final String name;
	private final int textureXMultiplier;

	public ElementalType(String name, int textureXMultiplier) {
		this.name = name;
		this.textureXMultiplier = textureXMultiplier;
	}

	public String getName() {
		return name;
	}

	/** The localized name, from the lang key cobblemon.type.&lt;name&gt;. */
	public class_5250 getDisplayName() {
		return class_2561.method_43471("cobblemon.type." + name.toLowerCase(Locale.ROOT));
	}

	public int getTextureXMultiplier() {
		return textureXMultiplier;
	}

	@Override
	public String toString() {
		return name;
	}
}
