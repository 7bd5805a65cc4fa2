// Stand-in for Minecraft 1.21.1 (host): DrawContext (class_332). Nothing is rendered: every draw is recorded, in screen space (the matrix stack applied), in `drawn`.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;

public class class_332 {
	/**
	 * One recorded draw. x1/y1 and x2/y2 are the corners in screen space; z the matrix z translation; color is ARGB
	 * (for textures and items the shader colour); text the drawn string, or for textures the id and UV region.
	 */
	public record Drawn(String kind, float x1, float y1, float x2, float y2, float z, int color, String text, boolean shadow) {
		@Override
		public String toString() {
			return String.format("%s \"%s\" (%.1f,%.1f)-(%.1f,%.1f) z=%.0f color=#%08X%s", kind, text, x1, y1, x2, y2, z,
					color, shadow ? " shadow" : "");
		}
	}

	/** Everything drawn so far, in order. */
	public final List<Drawn> drawn = new ArrayList<>();
	private final class_4587 matrices = new class_4587();
	/** Open scissor rectangles (x1, y1, x2, y2), innermost last. */
	private final List<int[]> scissors = new ArrayList<>();

	public class_332() {
	}

	private void record(String kind, float x1, float y1, float x2, float y2, int color, String text, boolean shadow) {
		drawn.add(new Drawn(kind, matrices.transformX(x1), matrices.transformY(y1), matrices.transformX(x2),
				matrices.transformY(y2), matrices.translationZ(), color, text, shadow));
	}

	private static int shaderColor() {
		float[] c = RenderSystem.getShaderColor();
		return Math.round(c[3] * 255) << 24 | Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
	}

	/** Stand-in helper: the recorded strings of the text draws, in order. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (Drawn d : drawn) {
			if (d.kind().equals("text")) {
				texts.add(d.text());
			}
		}
		return texts;
	}

	/** getMatrices() */
	public class_4587 method_51448() {
		return matrices;
	}

	/** fill(x1, y1, x2, y2, argb) */
	public void method_25294(int x1, int y1, int x2, int y2, int color) {
		record("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, "", false);
	}

	/** fillGradient(x1, y1, x2, y2, colorTop, colorBottom) */
	public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
		record("gradient", x1, y1, x2, y2, colorTop, String.format("to #%08X", colorBottom), false);
	}

	/** drawTexture(id, x, y, u, v, width, height, textureWidth, textureHeight) */
	public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth,
			int textureHeight) {
		method_25293(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
	}

	/** drawTexture(id, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight) */
	public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth,
			int regionHeight, int textureWidth, int textureHeight) {
		record("texture", x, y, x + width, y + height, shaderColor(),
				texture + String.format(" uv=%s,%s %dx%d of %dx%d", u, v, regionWidth, regionHeight, textureWidth, textureHeight),
				false);
	}

	/** drawText(renderer, String, x, y, color, shadow): returns the x after the text. */
	public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
		if (text == null) {
			return 0;
		}
		int width = renderer.method_1727(text);
		record("text", x, y, x + width, y + renderer.field_2000 - 1, color, text, shadow);
		return x + width + (shadow ? 1 : 0);
	}

	/** drawText(renderer, Text, x, y, color, shadow): one record per run of equal style; a style colour replaces the rgb of color. */
	public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
		return method_51440(renderer, text.method_30937(), x, y, color, shadow);
	}

	/** drawText(renderer, OrderedText, x, y, color, shadow) */
	public int method_51440(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
		StringBuilder run = new StringBuilder();
		class_2583[] runStyle = {null};
		int[] cursor = {x, x};
		Runnable flush = () -> {
			if (run.length() > 0) {
				class_5251 styleColor = runStyle[0].method_10973();
				int runColor = styleColor == null ? color : (color & 0xFF000000) | styleColor.method_27716();
				int width = renderer.method_1727(run.toString());
				record("text", cursor[0], y, cursor[0] + width, y + renderer.field_2000 - 1, runColor, run.toString(), shadow);
				cursor[0] += width;
				run.setLength(0);
			}
		};
		text.accept((index, style, codePoint) -> {
			if (runStyle[0] != null && !runStyle[0].equals(style)) {
				flush.run();
			}
			runStyle[0] = style;
			run.appendCodePoint(codePoint);
			return true;
		});
		flush.run();
		return cursor[0] + (shadow ? 1 : 0);
	}

	/** drawCenteredTextWithShadow(renderer, String, centerX, y, color) */
	public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
		method_51433(renderer, text, centerX - renderer.method_1727(text) / 2, y, color, true);
	}

	/** drawTooltip(renderer, Text, x, y) */
	public void method_51438(class_327 renderer, class_2561 text, int x, int y) {
		int width = renderer.method_27525(text);
		record("tooltip", x + 12, y - 12, x + 12 + width, y - 12 + renderer.field_2000 - 1, 0xFFFFFFFF, text.getString(), true);
	}

	/** drawItemTooltip(renderer, stack, x, y) */
	public void method_51446(class_327 renderer, class_1799 stack, int x, int y) {
		method_51438(renderer, stack.method_7964(), x, y);
	}

	/** drawItem(stack, x, y) */
	public void method_51427(class_1799 stack, int x, int y) {
		record("item", x, y, x + 16, y + 16, shaderColor(), String.valueOf(stack), false);
	}

	/** setShaderColor(r, g, b, a) */
	public void method_51422(float red, float green, float blue, float alpha) {
		RenderSystem.setShaderColor(red, green, blue, alpha);
	}

	/** draw(): flushes the buffered draws (none here). */
	public void method_51452() {
	}

	/** enableScissor(x1, y1, x2, y2) */
	public void method_44379(int x1, int y1, int x2, int y2) {
		scissors.add(new int[] {x1, y1, x2, y2});
		record("scissor", x1, y1, x2, y2, 0, "on", false);
	}

	/** disableScissor() */
	public void method_44380() {
		if (scissors.isEmpty()) {
			throw new IllegalStateException("Scissor stack underflow");
		}
		scissors.remove(scissors.size() - 1);
		drawn.add(new Drawn("scissor", 0, 0, 0, 0, 0, 0, "off", false));
	}
}
