// Stand-in for Cobblemon 1.7 (host): physical, special or status, with its row in categories.png.
package com.cobblemon.mod.common.api.moves.categories;

import net.minecraft.class_2561;

public class DamageCategory {
	private final String name;
	private final int textureXMultiplier;

	public DamageCategory(String name, int textureXMultiplier) {
		this.name = name;
		this.textureXMultiplier = textureXMultiplier;
	}

	public String getName() {
		return name;
	}

	/** The localized name, from the lang key cobblemon.move.category.&lt;name&gt;. */
	public class_2561 getDisplayName() {
		return class_2561.method_43471("cobblemon.move.category." + name);
	}

	public int getTextureXMultiplier() {
		return textureXMultiplier;
	}
}
