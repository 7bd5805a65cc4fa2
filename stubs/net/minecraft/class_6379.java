// Stand-in for Minecraft 1.21.1 (host): Selectable (class_6379), a marker for narratable, selectable elements.
package net.minecraft;

public interface class_6379 {
}
