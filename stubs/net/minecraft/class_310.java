// Stand-in for Minecraft 1.21.1 (host): MinecraftClient (class_310), one instance whose player, world, window, font and screen tests set.
package net.minecraft;

public class class_310 {
	private static final class_310 INSTANCE = new class_310();

	/** player (null outside a world) */
	public class_746 field_1724;
	/** world (null outside a world) */
	public class_638 field_1687;
	/** currentScreen */
	public class_437 field_1755;
	/** textRenderer (not final here, so tests can swap the font) */
	public class_327 field_1772 = new class_327();
	/** options */
	public class_315 field_1690 = new class_315();
	/** mouse */
	public final class_312 field_1729 = new class_312();
	/** window (public here, so tests can swap it) */
	public class_1041 field_1704 = new class_1041(854, 480, 2.0);
	private final class_1060 textureManager = new class_1060();
	private final class_3300 resourceManager = class_3300.classpath();

	protected class_310() {
	}

	/** getInstance() */
	public static class_310 method_1551() {
		return INSTANCE;
	}

	/** Whether the player's own integrated server runs (single player); tests set it. */
	public boolean integratedServerRunning;

	/** isIntegratedServerRunning() */
	public boolean method_1542() {
		return integratedServerRunning;
	}

	/** getWindow() */
	public class_1041 method_22683() {
		return field_1704;
	}

	/** getTextureManager() */
	public class_1060 method_1531() {
		return textureManager;
	}

	/** getResourceManager() */
	public class_3300 method_1478() {
		return resourceManager;
	}

	/** setScreen(Screen): the old screen is removed, the new one initialised at the window's scaled size. */
	public void method_1507(class_437 screen) {
		class_437 old = field_1755;
		if (old != null && old != screen) {
			old.method_25432();
		}
		field_1755 = screen;
		if (screen != null) {
			screen.method_25423(this, field_1704.method_4486(), field_1704.method_4502());
		}
	}
}
