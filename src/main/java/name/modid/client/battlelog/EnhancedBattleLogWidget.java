package name.modid.client.battlelog;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;

import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleUiThemePalette;
import name.modid.platform.Services;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The panel of the enhanced battle log on the battle screen: placed from the config (its saved
 * position or the default place at the bottom left, size, scale, expanded or collapsed) and drawn
 * in the active battle log theme. EnhancedBattleLogRenderer draws the entries inside the bounds
 * this pass leaves for the frame.
 */
public final class EnhancedBattleLogWidget {
	private EnhancedBattleLogWidget() {}

	static final int HEADER_HEIGHT = 12;
	static final int PADDING = 4;
	/** A text line in font units: the 9px font plus a pixel between lines. */
	static final int LINE_HEIGHT = 10;
	private static final int SCREEN_MARGIN = 6;

	/** The panel on screen: x/y in screen pixels, width/height in panel units before scale. */
	record Bounds(int x, int y, int width, int height, float scale) {}

	private static boolean initialized = false;
	/** This frame's panel; null when no panel was drawn. */
	private static Bounds frameBounds;

	public static void init() {
		// CobblemonBattleExtrasClient calls this twice; the panel is registered once.
		if (initialized) return;
		initialized = true;
		Services.EVENTS.registerScreenRender((screen, gui, mouseX, mouseY, tickDelta) -> {
			// Cleared first, so a frame without the panel leaves the renderer nothing to fill.
			frameBounds = null;
			try {
				if (isBattleGUI(screen)) render(gui);
			} catch (Throwable ignored) {
			}
		});
	}

	static Bounds getFrameBounds() {
		return frameBounds;
	}

	private static boolean isBattleGUI(class_437 screen) {
		return screen != null && screen.getClass().getName().contains("BattleGUI");
	}

	private static void render(class_332 gui) {
		if (!BattleExtrasConfig.useEnhancedBattleLogStyle()) return;
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		if (battle == null || battle.getMinimised()) return;

		class_310 mc = class_310.method_1551();
		int screenW = mc.method_22683().method_4486();
		int screenH = mc.method_22683().method_4502();
		float scale = BattleExtrasConfig.getBattleLogScale();
		int width = BattleExtrasConfig.getBattleLogWidth();
		// Collapsed, the panel keeps room for the newest line only.
		int height = BattleExtrasConfig.isBattleLogExpanded()
				? BattleExtrasConfig.getBattleLogHeight()
				: HEADER_HEIGHT + (int) Math.ceil(LINE_HEIGHT * BattleExtrasConfig.getBattleLogFontScale()) + PADDING * 2;
		int scaledW = Math.round(width * scale);
		int scaledH = Math.round(height * scale);

		int x;
		int y;
		if (BattleExtrasConfig.isBattleLogCustomPosition() && BattleExtrasConfig.getBattleLogX() >= 0 && BattleExtrasConfig.getBattleLogY() >= 0) {
			x = BattleExtrasConfig.getBattleLogX();
			y = BattleExtrasConfig.getBattleLogY();
		} else {
			x = SCREEN_MARGIN;
			y = screenH - scaledH - SCREEN_MARGIN;
		}
		// A saved position from a larger window is pulled back onto the screen.
		x = Math.max(0, Math.min(x, screenW - scaledW));
		y = Math.max(0, Math.min(y, screenH - scaledH));

		BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
		class_327 font = mc.field_1772;
		var pose = gui.method_51448();
		pose.method_22903();
		pose.method_46416(x, y, 0f);
		pose.method_22905(scale, scale, 1f);
		gui.method_25294(0, 0, width, height, 0xFF000000 | theme.borderHighlight());
		gui.method_25296(1, 1, width - 1, height - 1, 0xE8000000 | theme.panelBgGradient(), 0xEC000000 | theme.panelBgBottom());
		gui.method_25294(1, HEADER_HEIGHT - 1, width - 1, HEADER_HEIGHT, 0x80000000 | theme.borderHighlight());
		gui.method_51433(font, "Battle Log", PADDING, 2, 0xFF000000 | theme.borderHighlight(), false);
		pose.method_22909();

		frameBounds = new Bounds(x, y, width, height, scale);
	}
}
