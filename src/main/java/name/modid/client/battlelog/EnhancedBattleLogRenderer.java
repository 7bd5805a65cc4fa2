package name.modid.client.battlelog;

import java.util.ArrayList;
import java.util.List;

import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleHudTooltipHelper;
import name.modid.client.BattleLogAbilityTooltipHelper;
import name.modid.client.CustomTooltipRenderer;
import name.modid.platform.Services;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Draws BattleLogManager's entries in the panel that EnhancedBattleLogWidget placed this frame:
 * word-wrapped at the configured font scale, newest last at the bottom, each in its colours, with a
 * bar in the acting side's colour.
 */
public final class EnhancedBattleLogRenderer {
	private EnhancedBattleLogRenderer() {}

	private static final int TEXT = 0xE0E0E0;
	private static final int PLAYER_BAR = 0x5AA0FF;
	private static final int OPPONENT_BAR = 0xFF6060;
	private static final int BAR_WIDTH = 2;

	/** A piece of a wrapped line in one colour, with its style (an ability reference's id rides in it). */
	private record Run(String text, int color, class_2583 style) {}

	private static boolean initialized = false;

	public static void init() {
		// CobblemonBattleExtrasClient calls this twice; the entries are drawn once per frame.
		if (initialized) return;
		initialized = true;
		// Registered after the widget's pass, so it fills the bounds of the same frame.
		Services.EVENTS.registerScreenRender((screen, gui, mouseX, mouseY, tickDelta) -> {
			try {
				EnhancedBattleLogWidget.Bounds bounds = EnhancedBattleLogWidget.getFrameBounds();
				if (bounds != null) render(gui, bounds, mouseX, mouseY);
			} catch (Throwable ignored) {
			}
		});
	}

	private static void render(class_332 gui, EnhancedBattleLogWidget.Bounds b, int mouseX, int mouseY) {
		class_327 font = class_310.method_1551().field_1772;
		float fontScale = BattleExtrasConfig.getBattleLogFontScale();
		int left = EnhancedBattleLogWidget.PADDING + BAR_WIDTH + 2;
		int top = EnhancedBattleLogWidget.HEADER_HEIGHT + EnhancedBattleLogWidget.PADDING;
		int bottom = b.height() - EnhancedBattleLogWidget.PADDING;
		int maxWidth = (int) ((b.width() - left - EnhancedBattleLogWidget.PADDING) / fontScale);
		float lineHeight = EnhancedBattleLogWidget.LINE_HEIGHT * fontScale;
		int maxLines = Math.max(1, (int) ((bottom - top) / lineHeight));

		// Wrapped newest first until the panel is full, then drawn oldest first so the newest
		// entry ends at the bottom.
		List<BattleLogEntry> entries = BattleLogManager.getEntries();
		List<List<List<Run>>> shown = new ArrayList<>();
		List<BattleLogEntry> shownEntries = new ArrayList<>();
		int used = 0;
		for (int i = entries.size() - 1; i >= 0 && used < maxLines; i--) {
			List<List<Run>> lines = wrap(font, runs(entries.get(i).getStyledText()), maxWidth);
			// An entry taller than the space left shows its last lines.
			if (used + lines.size() > maxLines) lines = lines.subList(lines.size() - (maxLines - used), lines.size());
			shown.add(0, lines);
			shownEntries.add(0, entries.get(i));
			used += lines.size();
		}

		var pose = gui.method_51448();
		pose.method_22903();
		pose.method_46416(b.x(), b.y(), 0f);
		pose.method_22905(b.scale(), b.scale(), 1f);
		float y = bottom - used * lineHeight;
		String hoveredAbility = null;
		for (int e = 0; e < shown.size(); e++) {
			List<List<Run>> lines = shown.get(e);
			BattleLogEntry.ActionSide side = shownEntries.get(e).getSide();
			if (side != BattleLogEntry.ActionSide.NEUTRAL) {
				int bar = side == BattleLogEntry.ActionSide.PLAYER ? PLAYER_BAR : OPPONENT_BAR;
				gui.method_25294(EnhancedBattleLogWidget.PADDING, (int) y, EnhancedBattleLogWidget.PADDING + BAR_WIDTH,
						(int) (y + lines.size() * lineHeight) - 1, 0xFF000000 | bar);
			}
			for (List<Run> line : lines) {
				pose.method_22903();
				pose.method_46416(left, y, 0f);
				pose.method_22905(fontScale, fontScale, 1f);
				int x = 0;
				for (Run run : line) {
					gui.method_51433(font, run.text(), x, 0, 0xFF000000 | run.color(), false);
					int w = font.method_1727(run.text());
					String abilityId = BattleLogAbilityTooltipHelper.parseAbilityId(run.style());
					// The run's place on screen: the panel's and the line's transforms applied by hand.
					if (abilityId != null && BattleHudTooltipHelper.isHovered(mouseX, mouseY, (int) (b.x() + b.scale() * (left + fontScale * x)),
							(int) (b.y() + b.scale() * y), (int) (b.scale() * fontScale * w), (int) (b.scale() * lineHeight))) {
						hoveredAbility = abilityId;
					}
					x += w;
				}
				pose.method_22909();
				y += lineHeight;
			}
		}
		pose.method_22909();
		BattleLogAbilityTooltipHelper.AbilityTooltipData tip = BattleLogAbilityTooltipHelper.getTooltipData(hoveredAbility);
		if (tip != null) CustomTooltipRenderer.renderTooltip(gui, tip.lines(), mouseX, mouseY, tip.borderColor());
	}

	/** The styled text's coloured parts: its siblings, or the text itself when it has none. */
	private static List<Run> runs(class_2561 styled) {
		List<Run> runs = new ArrayList<>();
		List<class_2561> parts = styled.method_10855();
		if (parts.isEmpty()) {
			runs.add(new Run(styled.getString(), colorOf(styled), styled.method_10866()));
		} else {
			for (class_2561 part : parts) runs.add(new Run(part.getString(), colorOf(part), part.method_10866()));
		}
		return runs;
	}

	private static int colorOf(class_2561 text) {
		class_2583 style = text.method_10866();
		return style != null && style.method_10973() != null ? style.method_10973().method_27716() & 0xFFFFFF : TEXT;
	}

	/** Word-wraps the runs to maxWidth; a word wider than a whole line stays on a line of its own. */
	private static List<List<Run>> wrap(class_327 font, List<Run> runs, int maxWidth) {
		List<List<Run>> lines = new ArrayList<>();
		List<Run> line = new ArrayList<>();
		int width = 0;
		for (Run run : runs) {
			for (String word : run.text().split("(?<= )")) {
				if (word.isEmpty()) continue;
				int w = font.method_1727(word);
				if (width > 0 && width + font.method_1727(word.stripTrailing()) > maxWidth) {
					lines.add(line);
					line = new ArrayList<>();
					width = 0;
				}
				line.add(new Run(word, run.color(), run.style()));
				width += w;
			}
		}
		if (!line.isEmpty() || lines.isEmpty()) lines.add(line);
		return lines;
	}
}
