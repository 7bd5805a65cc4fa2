// Stand-in for Minecraft 1.21.1 (host): ClientWorld (class_638): its tick time and registry manager.
package net.minecraft;

public class class_638 {
	private final class_5455 registryManager;
	private long time;

	public class_638(class_5455 registryManager) {
		this.registryManager = registryManager;
	}

	public class_638() {
		this(new class_5455() {
		});
	}

	/** getTime() */
	public long method_8510() {
		return time;
	}

	/** Stand-in helper: advances the world by one tick. */
	public void tick() {
		time++;
	}

	/** getRegistryManager() */
	public class_5455 method_30349() {
		return registryManager;
	}
}
