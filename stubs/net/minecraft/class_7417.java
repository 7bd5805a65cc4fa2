// Stand-in for Minecraft 1.21.1 (host): TextContent (class_7417), the own content of one text node.
package net.minecraft;

public interface class_7417 {
	/** Stand-in helper: the content as it reads, without style and siblings. */
	String contentString();
}
