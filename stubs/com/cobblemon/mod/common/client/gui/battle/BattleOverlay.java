// Stand-in for Cobblemon 1.7 (host): the in-battle HUD; drawTile draws one active Pokémon's tile (box, name, HP).
package com.cobblemon.mod.common.client.gui.battle;

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

public class BattleOverlay {
	public static final int TILE_WIDTH = 131;
	public static final int TILE_HEIGHT = 40;
	public static final int VERTICAL_SPACING = 45;
	public static final int VERTICAL_INSET = 12;
	/** 1 while the player is choosing, fading towards 0.5 on standby. */
	private float opacity = 1.0f;

	public float getOpacity() {
		return opacity;
	}

	/** Left tiles sit at xDisplacement from the left edge, right tiles mirror it. */
	public void drawTile(class_332 context, float tickDelta, ActiveClientBattlePokemon activeBattlePokemon, boolean left, int rank,
			PokedexEntryProgress dexState, boolean hasCommand, boolean isHovered, boolean isCompact) {
		ClientBattlePokemon pokemon = activeBattlePokemon.getBattlePokemon();
		if (pokemon == null) return;
		class_310 mc = class_310.method_1551();
		int screenWidth = mc.method_22683().method_4486();
		int x = Math.round(left ? activeBattlePokemon.getXDisplacement() : screenWidth - TILE_WIDTH - activeBattlePokemon.getXDisplacement());
		int y = VERTICAL_INSET + rank * VERTICAL_SPACING;
		context.method_25294(x, y, x + TILE_WIDTH, y + TILE_HEIGHT, isHovered ? 0xC0404040 : 0xC0202020);
		context.method_51439(mc.field_1772, pokemon.getDisplayName(), x + 4, y + 4, 0xFFFFFFFF, true);
		String hp = pokemon.isHpFlat()
				? Math.round(pokemon.getHpValue()) + "/" + Math.round(pokemon.getMaxHp())
				: Math.round(pokemon.getHpValue() * 100) + "%";
		context.method_51439(mc.field_1772, class_2561.method_43470(hp), x + 4, y + 16, 0xFFFFFFFF, true);
	}
}
