// Stand-in for Minecraft 1.21.1 (host): GameOptions (class_315), only the language code.
package net.minecraft;

public class class_315 {
	/** language */
	public String field_1883 = "en_us";

	public class_315() {
	}
}
