package name.modid.client;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Cursor and tooltip helpers for HUD layers, which (unlike screen hooks) get no mouse position.
 */
public final class BattleHudTooltipHelper {
	private BattleHudTooltipHelper() {}

	/** A cursor only means something while a screen is open and the mouse is free. */
	public static boolean canRenderTooltips(class_310 mc) {
		return mc != null && mc.field_1755 != null && mc.field_1729 != null && !mc.field_1729.method_1613();
	}

	/** The raw cursor x converted to GUI-scaled pixels. */
	public static double getMouseGuiX(class_310 mc) {
		var window = mc.method_22683();
		return mc.field_1729.method_1603() * window.method_4486() / Math.max(1, window.method_4480());
	}

	public static double getMouseGuiY(class_310 mc) {
		var window = mc.method_22683();
		return mc.field_1729.method_1604() * window.method_4502() / Math.max(1, window.method_4507());
	}

	/** Point in rectangle, right and bottom edges exclusive; NaN (no cursor) is never inside. */
	public static boolean isHovered(double mx, double my, int x, int y, int w, int h) {
		return !Double.isNaN(mx) && !Double.isNaN(my) && mx >= x && mx < x + w && my >= y && my < y + h;
	}

	/** One-line tooltip in the active battle log theme's border colour. */
	public static void renderCompactThemedTooltip(class_332 gui, class_2561 text, double mx, double my) {
		int border = 0xFF000000 | BattleUiThemePalette.getActiveBattleLogTheme().borderHighlight();
		gui.method_51448().method_22903();
		gui.method_51448().method_46416(0f, 0f, 400f);
		CustomTooltipRenderer.renderCompactCenteredTooltip(gui, text, (int) Math.round(mx), (int) Math.round(my), border);
		gui.method_51448().method_22909();
	}
}
