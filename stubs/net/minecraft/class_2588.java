// Stand-in for Minecraft 1.21.1 (host): TranslatableTextContent (class_2588), a key and its arguments, formatted from the language table.
package net.minecraft;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class class_2588 implements class_7417 {
	static final Object[] NO_ARGS = new Object[0];
	private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

	private final String key;
	private final Object[] args;

	public class_2588(String key, Object[] args) {
		this.key = key;
		this.args = args == null ? NO_ARGS : args;
	}

	/** getKey() */
	public String method_11022() {
		return key;
	}

	/** getArgs(): the array as passed (empty, never null). */
	public Object[] method_11023() {
		return args;
	}

	/** The translation (or the key itself) with the arguments put in; the raw translation if formatting fails. */
	@Override
	public String contentString() {
		String translation = class_2477.method_10517().method_4679(key);
		try {
			return format(translation, args);
		} catch (IllegalArgumentException invalid) {
			return translation;
		}
	}

	/** %s takes the next argument, %n$s argument n, %% is a percent sign; anything else is invalid. */
	static String format(String translation, Object[] args) {
		Matcher m = ARG.matcher(translation);
		StringBuilder out = new StringBuilder();
		int next = 0;
		int end = 0;
		while (m.find()) {
			out.append(translation, end, m.start());
			end = m.end();
			String conversion = m.group(2);
			if ("%".equals(conversion) && m.group(1) == null) {
				out.append('%');
			} else if ("s".equals(conversion)) {
				int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
				if (index < 0 || index >= args.length) {
					throw new IllegalArgumentException("no argument " + index + " for " + translation);
				}
				out.append(argString(args[index]));
			} else {
				throw new IllegalArgumentException("unsupported format '" + m.group() + "' in " + translation);
			}
		}
		out.append(translation.substring(end));
		return out.toString();
	}

	private static String argString(Object arg) {
		if (arg instanceof class_2561 text) {
			return text.getString();
		}
		return String.valueOf(arg);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2588 other && key.equals(other.key) && Arrays.equals(args, other.args);
	}

	@Override
	public int hashCode() {
		return key.hashCode() * 31 + Arrays.hashCode(args);
	}

	@Override
	public String toString() {
		return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
	}
}
