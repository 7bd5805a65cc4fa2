// Stand-in for Mojang's blaze3d (host): RenderSystem. No GPU: the state calls are kept or ignored, the shader colour is read back by DrawContext.
package com.mojang.blaze3d.systems;

import net.minecraft.class_2960;

public final class RenderSystem {
	private static final float[] shaderColor = {1, 1, 1, 1};
	private static final class_2960[] shaderTextures = new class_2960[12];
	private static boolean blend;
	private static boolean cull = true;

	private RenderSystem() {
	}

	public static void enableBlend() {
		blend = true;
	}

	public static void disableBlend() {
		blend = false;
	}

	public static void defaultBlendFunc() {
	}

	public static void enableCull() {
		cull = true;
	}

	public static void disableCull() {
		cull = false;
	}

	public static void setShaderColor(float red, float green, float blue, float alpha) {
		shaderColor[0] = red;
		shaderColor[1] = green;
		shaderColor[2] = blue;
		shaderColor[3] = alpha;
	}

	public static float[] getShaderColor() {
		return shaderColor.clone();
	}

	public static void setShaderTexture(int unit, class_2960 id) {
		shaderTextures[unit] = id;
	}

	/** Stand-in helper: the texture bound to a unit. */
	public static class_2960 getShaderTextureId(int unit) {
		return shaderTextures[unit];
	}

	/** Stand-in helpers: the blend and cull switches. */
	public static boolean isBlendEnabled() {
		return blend;
	}

	public static boolean isCullEnabled() {
		return cull;
	}
}
