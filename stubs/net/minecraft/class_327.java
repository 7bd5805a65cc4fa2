// Stand-in for Minecraft 1.21.1 (host): TextRenderer (class_327) with a fixed per-character width model; a string's width is the sum of its characters'.
package net.minecraft;

public class class_327 {
	/** fontHeight */
	public final int field_2000 = 9;

	public class_327() {
	}

	/** Advance of one code point in GUI pixels (glyph plus its 1 px spacing). */
	public int charWidth(int codePoint) {
		return switch (codePoint) {
			case ' ' -> 4;
			case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
			case 'l', '`' -> 3;
			case 'I', 't', '[', ']', '(', ')', '"', '*' -> 4;
			case 'f', 'k', '<', '>', '{', '}' -> 5;
			case '@', '~' -> 7;
			default -> 6;
		};
	}

	/** getWidth(String) */
	public int method_1727(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); ) {
			int codePoint = text.codePointAt(i);
			width += charWidth(codePoint);
			i += Character.charCount(codePoint);
		}
		return width;
	}

	/** getWidth(StringVisitable): the width of its string. */
	public int method_27525(class_5348 text) {
		return method_1727(text.getString());
	}
}
