// Stand-in for Minecraft 1.21.1 (host): Resource (class_3298), a found resource file.
package net.minecraft;

public class class_3298 {
}
