package name.modid.client.battlelog;

import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleMessageColorizer;
import net.minecraft.class_2561;

/**
 * One line of the enhanced battle log: its plain text, the side whose action it tells of, and its
 * styled text. The styled text is built from BattleMessageColorizer when first drawn, because the
 * colorizer learns what a line means only after the line itself has been logged; invalidateStyle
 * makes it rebuild.
 */
public class BattleLogEntry {
	public enum ActionSide { PLAYER, OPPONENT, NEUTRAL }

	private final String text;
	private volatile ActionSide side;
	private volatile class_2561 styled;

	public BattleLogEntry(String text, ActionSide side) {
		this.text = text;
		this.side = side == null ? ActionSide.NEUTRAL : side;
	}

	public String getText() {
		return text;
	}

	public ActionSide getSide() {
		return side;
	}

	public void setSide(ActionSide side) {
		this.side = side;
	}

	/** Coloured by BattleMessageColorizer while log colouring is on, plain otherwise. */
	public class_2561 getStyledText() {
		if (!BattleExtrasConfig.isBattleLogColoringEnabled()) return class_2561.method_43470(text);
		class_2561 s = styled;
		if (s == null) {
			s = BattleMessageColorizer.colorize(text);
			styled = s;
		}
		return s;
	}

	void invalidateStyle() {
		styled = null;
	}
}
