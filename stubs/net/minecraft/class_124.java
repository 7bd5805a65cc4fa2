// Stand-in for Minecraft 1.21.1 (host): Formatting (class_124), the colour and modifier codes the project uses.
package net.minecraft;

public enum class_124 {
	/** DARK_GRAY */
	field_1063('8', 0x555555),
	/** GRAY */
	field_1080('7', 0xAAAAAA),
	/** GOLD */
	field_1065('6', 0xFFAA00),
	/** LIGHT_PURPLE */
	field_1076('d', 0xFF55FF),
	/** WHITE */
	field_1068('f', 0xFFFFFF),
	/** ITALIC */
	field_1056('o', null);

	private final char code;
	private final Integer colorValue;

	class_124(char code, Integer colorValue) {
		this.code = code;
		this.colorValue = colorValue;
	}

	/** getColorValue(): null for a modifier. */
	public Integer method_532() {
		return colorValue;
	}

	char code() {
		return code;
	}
}
