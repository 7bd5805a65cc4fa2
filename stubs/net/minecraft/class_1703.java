// Stand-in for Minecraft 1.21.1 (host): ScreenHandler (class_1703), the slots of an open container.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
	/** slots */
	public final List<class_1735> field_7761 = new ArrayList<>();

	protected class_1703() {
	}
}
