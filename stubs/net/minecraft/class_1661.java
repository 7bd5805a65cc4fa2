// Stand-in for Minecraft 1.21.1 (host): PlayerInventory (class_1661), the player's 41 stacks (36 main, 4 armour, offhand).
package net.minecraft;

public class class_1661 extends class_1277 {
	public class_1661() {
		super(41);
	}
}
