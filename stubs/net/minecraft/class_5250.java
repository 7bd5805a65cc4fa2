// Stand-in for Minecraft 1.21.1 (host): MutableText (class_5250); append/style changes mutate and return this.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
	private final class_7417 content;
	private final List<class_2561> siblings;
	private class_2583 style;

	class_5250(class_7417 content, List<class_2561> siblings, class_2583 style) {
		this.content = content;
		this.siblings = siblings;
		this.style = style;
	}

	/** of(TextContent) */
	public static class_5250 method_43477(class_7417 content) {
		return new class_5250(content, new ArrayList<>(), class_2583.field_24360);
	}

	@Override
	public class_7417 method_10851() {
		return content;
	}

	@Override
	public List<class_2561> method_10855() {
		return siblings;
	}

	@Override
	public class_2583 method_10866() {
		return style;
	}

	/** setStyle(Style) */
	public class_5250 method_10862(class_2583 style) {
		// A null style throws here, unlike Minecraft's MutableText.setStyle, which stores it
		// unchecked; every style helper below ends in this call.
		this.style = Objects.requireNonNull(style);
		return this;
	}

	/** append(Text) */
	public class_5250 method_10852(class_2561 text) {
		// A null text throws here, unlike Minecraft's append, which adds it to the siblings
		// unchecked.
		siblings.add(Objects.requireNonNull(text));
		return this;
	}

	/** styled(op) = setStyle(op(getStyle())) */
	public class_5250 method_27694(UnaryOperator<class_2583> op) {
		return method_10862(op.apply(style));
	}

	/** formatted(Formatting) */
	public class_5250 method_27692(class_124 formatting) {
		return method_10862(style.method_27706(formatting));
	}

	/** formatted(Formatting...) */
	public class_5250 method_27695(class_124... formattings) {
		class_2583 result = style;
		for (class_124 formatting : formattings) {
			result = result.method_27706(formatting);
		}
		return method_10862(result);
	}

	/** fillStyle(Style): the values set in the given style win over this text's own. */
	public class_5250 method_27696(class_2583 fill) {
		return method_10862(fill.method_27702(style));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_5250 other && content.equals(other.content)
				&& style.equals(other.style) && siblings.equals(other.siblings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(content, style, siblings);
	}

	@Override
	public String toString() {
		return content + (style.method_10967() ? "" : "[style=" + style + "]")
				+ (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]");
	}
}
