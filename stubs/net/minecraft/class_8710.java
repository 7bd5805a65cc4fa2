// Stand-in for Minecraft 1.21.1 (host): CustomPayload (class_8710) and its typed id (class_9154).
package net.minecraft;

public interface class_8710 {
	/** getId() */
	class_9154<? extends class_8710> method_56479();

	/** Id: the payload type's identifier. */
	record class_9154<T extends class_8710>(class_2960 comp_2242) {
	}
}
