// Stand-in for Minecraft 1.21.1 (host): Inventory (class_1263), numbered stacks.
package net.minecraft;

public interface class_1263 {
	/** getStack(slot): EMPTY for an empty slot. */
	class_1799 method_5438(int slot);

	/** setStack(slot, stack) */
	void method_5447(int slot, class_1799 stack);
}
