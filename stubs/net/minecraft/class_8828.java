// Stand-in for Minecraft 1.21.1 (host): PlainTextContent (class_8828) and its Literal record (class_2585).
package net.minecraft;

public interface class_8828 extends class_7417 {
	/** EMPTY: the content of Text.empty(). */
	class_8828 field_46625 = new class_2585("");

	record class_2585(String comp_737) implements class_8828 {
		@Override
		public String contentString() {
			return comp_737;
		}

		@Override
		public String toString() {
			return "literal{" + comp_737 + "}";
		}
	}
}
