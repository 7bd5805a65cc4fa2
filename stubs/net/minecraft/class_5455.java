// Stand-in for Minecraft 1.21.1 (host): DynamicRegistryManager (class_5455); its name is checked by reflection, its content is never read.
package net.minecraft;

public interface class_5455 {
}
