// Stand-in for Minecraft 1.21.1 (host): DataComponentTypes (class_9334), the vanilla component types used here.
package net.minecraft;

public final class class_9334 {
	/** CUSTOM_NAME */
	public static final class_9331<class_2561> field_49631 = class_9331.of("minecraft:custom_name");
}
