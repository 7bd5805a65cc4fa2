// Stand-in for Minecraft 1.21.1 (host): Registries (class_7923), only ITEM (filled by whoever registers items).
package net.minecraft;

public final class class_7923 {
	/** ITEM */
	public static final class_2378<class_1792> field_41178 = new class_2370<>();
}
