// Stand-in for Minecraft 1.21.1 (host): NativeImageBackedTexture (class_1043), a texture held in memory.
package net.minecraft;

public class class_1043 extends class_1044 {
}
