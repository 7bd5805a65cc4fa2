// Stand-in for Mojang's blaze3d (host): RenderSystem. No GPU: the state calls are kept or ignored, the shader colour is read back by DrawContext.
package com.mojang.blaze3d.systems;

import net.minecraft.class_2960;

public final class RenderSystem {
	private static final float[] shaderColor = {1, 1, 1, 1};

	public static void enableBlend() {
	}

	public static void disableBlend() {
	}

	public static void defaultBlendFunc() {
	}

	public static void enableCull() {
	}

	public static void disableCull() {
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
	}
}
