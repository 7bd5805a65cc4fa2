// Stand-in for Minecraft 1.21.1 (host): RegistryByteBuf (class_9129), the play-phase packet buffer (registries not modelled).
package net.minecraft;

public class class_9129 extends class_2540 {
	public class_9129() {
	}

	/** Stand-in helper: a buffer to read the given bytes from. */
	public class_9129(byte[] content) {
		super(content);
	}
}
