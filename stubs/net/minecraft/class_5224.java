// Stand-in for Minecraft 1.21.1 (host): CharacterVisitor (class_5224); `accept` keeps its unobfuscated name.
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
	boolean accept(int index, class_2583 style, int codePoint);
}
