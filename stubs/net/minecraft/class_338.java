// Stand-in for Minecraft 1.21.1 (host): ChatHud (class_338), the chat overlay; only its render hook (a mixin target) is kept.
package net.minecraft;

public class class_338 {
	/** render(context, currentTick, mouseX, mouseY, focused): draws nothing here. */
	public void method_1805(class_332 context, int currentTick, int mouseX, int mouseY, boolean focused) {
	}
}
