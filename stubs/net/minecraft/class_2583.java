// Stand-in for Minecraft 1.21.1 (host): Style (class_2583), immutable; every with* returns a new style.
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
	/** EMPTY */
	public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null);

	private final class_5251 color;
	private final Boolean bold;
	private final Boolean italic;
	private final Boolean underlined;
	private final String insertion;
	private final class_2568 hoverEvent;
	private final class_2960 font;

	private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, String insertion,
			class_2568 hoverEvent, class_2960 font) {
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.insertion = insertion;
		this.hoverEvent = hoverEvent;
		this.font = font;
	}

	/** getColor(): null when unset. */
	public class_5251 method_10973() {
		return color;
	}

	/** getInsertion() */
	public String method_10955() {
		return insertion;
	}

	/** getHoverEvent() */
	public class_2568 method_10969() {
		return hoverEvent;
	}

	/** isEmpty() */
	public boolean method_10967() {
		return equals(field_24360);
	}

	/** withColor(TextColor) */
	public class_2583 method_27703(class_5251 color) {
		// This setter and the other with* setters build a new object even for an unchanged value,
		// whereas Minecraft's Style returns itself then.
		return new class_2583(color, bold, italic, underlined, insertion, hoverEvent, font);
	}

	/** withColor(int rgb) */
	public class_2583 method_36139(int rgb) {
		return method_27703(class_5251.method_27717(rgb));
	}

	/** withBold(Boolean) */
	public class_2583 method_10982(Boolean bold) {
		return new class_2583(color, bold, italic, underlined, insertion, hoverEvent, font);
	}

	/** withItalic(Boolean) */
	public class_2583 method_10978(Boolean italic) {
		return new class_2583(color, bold, italic, underlined, insertion, hoverEvent, font);
	}

	/** withUnderline(Boolean) */
	public class_2583 method_30938(Boolean underlined) {
		return new class_2583(color, bold, italic, underlined, insertion, hoverEvent, font);
	}

	/** withInsertion(String) */
	public class_2583 method_10975(String insertion) {
		return new class_2583(color, bold, italic, underlined, insertion, hoverEvent, font);
	}

	/** withHoverEvent(HoverEvent) */
	public class_2583 method_10949(class_2568 hoverEvent) {
		return new class_2583(color, bold, italic, underlined, insertion, hoverEvent, font);
	}

	/** withFont(Identifier) */
	public class_2583 method_27704(class_2960 font) {
		return new class_2583(color, bold, italic, underlined, insertion, hoverEvent, font);
	}

	/** withFormatting(Formatting): a colour replaces the colour, a modifier is switched on. */
	public class_2583 method_27706(class_124 formatting) {
		if (formatting.method_532() != null) {
			return method_27703(class_5251.method_27718(formatting));
		}
		return formatting.code() == 'o' ? method_10978(true) : this;
	}

	/** withParent(Style): values unset here are taken from the parent. */
	public class_2583 method_27702(class_2583 parent) {
		if (this == field_24360) {
			return parent;
		}
		if (parent == field_24360) {
			return this;
		}
		return new class_2583(
				color != null ? color : parent.color,
				bold != null ? bold : parent.bold,
				italic != null ? italic : parent.italic,
				underlined != null ? underlined : parent.underlined,
				insertion != null ? insertion : parent.insertion,
				hoverEvent != null ? hoverEvent : parent.hoverEvent,
				font != null ? font : parent.font);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2583 other && Objects.equals(color, other.color) && Objects.equals(bold, other.bold)
				&& Objects.equals(italic, other.italic) && Objects.equals(underlined, other.underlined)
				&& Objects.equals(insertion, other.insertion) && Objects.equals(hoverEvent, other.hoverEvent)
				&& Objects.equals(font, other.font);
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, bold, italic, underlined, insertion, hoverEvent, font);
	}

	@Override
	public String toString() {
		return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
				+ ", insertion=" + insertion + ", hoverEvent=" + hoverEvent + ", font=" + font + "}";
	}
}
