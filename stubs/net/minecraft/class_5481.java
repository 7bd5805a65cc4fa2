// Stand-in for Minecraft 1.21.1 (host): OrderedText (class_5481), styled code points handed to a visitor; `accept` is unobfuscated.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
	/** Visits the code points in order; stops early (and returns false) when the visitor returns false. */
	boolean accept(class_5224 visitor);
}
