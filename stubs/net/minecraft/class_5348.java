// Stand-in for Minecraft 1.21.1 (host): StringVisitable (class_5348), the part of Text that measures and reads as a string.
package net.minecraft;

public interface class_5348 {
	String getString();
}
