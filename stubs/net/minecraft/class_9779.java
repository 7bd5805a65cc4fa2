// Stand-in for Minecraft 1.21.1 (host): RenderTickCounter / DeltaTracker (class_9779), handed to HUD render callbacks.
package net.minecraft;

public interface class_9779 {
	/** getTickDelta(boolean ignoreFreeze) */
	float method_60637(boolean ignoreFreeze);

	/** Stand-in helper: a counter with a fixed delta. */
	static class_9779 of(float tickDelta) {
		return ignoreFreeze -> tickDelta;
	}
}
