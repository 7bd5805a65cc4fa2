// Stand-in for Minecraft 1.21.1 (host): TextColor (class_5251), an RGB colour of a style.
package net.minecraft;

public final class class_5251 {
	private final int rgb;

	private class_5251(int rgb) {
		this.rgb = rgb & 0xFFFFFF;
	}

	/** fromRgb(int) */
	public static class_5251 method_27717(int rgb) {
		return new class_5251(rgb);
	}

	/** fromFormatting(Formatting): null for a modifier. */
	public static class_5251 method_27718(class_124 formatting) {
		Integer value = formatting.method_532();
		return value == null ? null : new class_5251(value);
	}

	/** getRgb() */
	public int method_27716() {
		return rgb;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_5251 other && other.rgb == rgb;
	}

	@Override
	public int hashCode() {
		return rgb;
	}

	@Override
	public String toString() {
		return String.format("#%06X", rgb);
	}
}
