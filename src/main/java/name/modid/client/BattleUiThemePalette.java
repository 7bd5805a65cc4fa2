package name.modid.client;

/**
 * The battle log colour themes, also used by the Classic UI style for its panel plates. Colours are
 * 0xRRGGBB.
 */
public final class BattleUiThemePalette {
	private BattleUiThemePalette() {}

	public record Theme(int borderHighlight, int panelBgGradient, int panelBgBottom) {}

	/** Midnight, Crimson, Forest, Amber, Violet, Slate. */
	private static final Theme[] THEMES = {
		new Theme(0x5A6FD8, 0x141A2E, 0x0B0F1C),
		new Theme(0xD85A5A, 0x2A1216, 0x170A0C),
		new Theme(0x5AC878, 0x12261A, 0x0A150E),
		new Theme(0xE0A040, 0x2A2012, 0x17110A),
		new Theme(0xA070E0, 0x1E1430, 0x100A1C),
		new Theme(0x9AA4B4, 0x1C2026, 0x0F1114)
	};

	public static Theme getActiveBattleLogTheme() {
		return THEMES[BattleExtrasConfig.getEnhancedBattleLogTheme()];
	}

	public static int getBattleLogThemeCount() {
		return THEMES.length;
	}
}
