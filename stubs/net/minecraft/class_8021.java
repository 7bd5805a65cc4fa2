// Stand-in for Minecraft 1.21.1 (host): Widget (class_8021), a positioned box.
package net.minecraft;

public interface class_8021 {
	/** setX */
	void method_46421(int x);

	/** setY */
	void method_46419(int y);

	/** getX */
	int method_46426();

	/** getY */
	int method_46427();
}
