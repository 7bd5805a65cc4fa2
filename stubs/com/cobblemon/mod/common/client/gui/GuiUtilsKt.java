// Stand-in for Cobblemon 1.7 (host): the GUI helper functions (GuiUtils.kt). Nothing is rendered: each portrait drawn is recorded in `portraits`, at the screen point the matrix stack maps the origin to.
package com.cobblemon.mod.common.client.gui;

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_4587;

public final class GuiUtilsKt {
	/** One recorded portrait: the species id, where it was drawn, its scale and whether mirrored. */
	public record Portrait(class_2960 identifier, float x, float y, float scale, boolean reversed, FloatingState state) {}

	/** Every portrait drawn so far, in order (stand-in helper). */
	public static final List<Portrait> portraits = new ArrayList<>();

	/** Draws the species' model as a portrait around the matrix stack's origin. */
	public static void drawPosablePortrait(class_2960 identifier, class_4587 matrixStack, float scale, float contextScale,
			boolean reversed, FloatingState state, float partialTicks) {
		portraits.add(new Portrait(identifier, matrixStack.transformX(0), matrixStack.transformY(0), scale * contextScale,
				reversed, state));
	}
}
