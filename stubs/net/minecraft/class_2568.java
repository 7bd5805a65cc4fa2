// Stand-in for Minecraft 1.21.1 (host): HoverEvent (class_2568) with its Action type (class_5247).
package net.minecraft;

import java.util.Objects;

public final class class_2568 {
	private final class_5247<?> action;
	private final Object value;

	public <T> class_2568(class_5247<T> action, T value) {
		this.action = Objects.requireNonNull(action);
		this.value = value;
	}

	/** getValue(Action): null when the action differs. */
	@SuppressWarnings("unchecked")
	public <T> T method_10891(class_5247<T> action) {
		return this.action == action ? (T) value : null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2568 other && action == other.action && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(action, value);
	}

	@Override
	public String toString() {
		return "HoverEvent{action=" + action + ", value=" + value + "}";
	}

	/**
	 * Only the show-text action exists here, whereas Minecraft's Action also has show-item and
	 * show-entity.
	 */
	public static final class class_5247<T> {
		/** SHOW_TEXT */
		public static final class_5247<class_2561> field_24342 = new class_5247<>("show_text");

		private final String name;

		private class_5247(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return "<action " + name + ">";
		}
	}
}
