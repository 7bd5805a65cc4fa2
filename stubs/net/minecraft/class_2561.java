// Stand-in for Minecraft 1.21.1 (host): Text (class_2561), a content node with a style and appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public interface class_2561 extends class_5348 {
	/** literal(String) */
	static class_5250 method_43470(String string) {
		return class_5250.method_43477(new class_8828.class_2585(string));
	}

	/** translatable(String) */
	static class_5250 method_43471(String key) {
		return class_5250.method_43477(new class_2588(key, class_2588.NO_ARGS));
	}

	/** translatable(String, Object...) */
	static class_5250 method_43469(String key, Object... args) {
		return class_5250.method_43477(new class_2588(key, args));
	}

	/** empty() */
	static class_5250 method_43473() {
		return class_5250.method_43477(class_8828.field_46625);
	}

	/** getStyle() */
	class_2583 method_10866();

	/** getContent() */
	class_7417 method_10851();

	/** getSiblings() */
	List<class_2561> method_10855();

	/** The content's string followed by the siblings' strings, in append order. */
	@Override
	default String getString() {
		StringBuilder out = new StringBuilder(method_10851().contentString());
		for (class_2561 sibling : method_10855()) {
			out.append(sibling.getString());
		}
		return out.toString();
	}

	/** copy(): same content and style, a copy of the sibling list. */
	default class_5250 method_27661() {
		class_5250 copy = class_5250.method_43477(method_10851()).method_10862(method_10866());
		for (class_2561 sibling : method_10855()) {
			copy.method_10852(sibling);
		}
		return copy;
	}

	/** asOrderedText(): each code point with the style in effect for it (own style over the parent's). */
	default class_5481 method_30937() {
		List<int[]> points = new ArrayList<>();
		List<class_2583> styles = new ArrayList<>();
		collect(this, class_2583.field_24360, points, styles);
		return visitor -> {
			for (int i = 0; i < points.size(); i++) {
				if (!visitor.accept(points.get(i)[0], styles.get(i), points.get(i)[1])) {
					return false;
				}
			}
			return true;
		};
	}

	private static void collect(class_2561 text, class_2583 parent, List<int[]> points, List<class_2583> styles) {
		class_2583 style = text.method_10866().method_27702(parent);
		String content = text.method_10851().contentString();
		int index = 0;
		while (index < content.length()) {
			int codePoint = content.codePointAt(index);
			points.add(new int[] {index, codePoint});
			styles.add(style);
			index += Character.charCount(codePoint);
		}
		for (class_2561 sibling : text.method_10855()) {
			collect(sibling, style, points, styles);
		}
	}
}
