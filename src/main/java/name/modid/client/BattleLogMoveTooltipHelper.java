/*
 * Builds and caches a move's tooltip from Cobblemon's move registry. getTooltipData first clears
 * the cache if the game language changed, then normalizes the id and builds the data once per id.
 * buildTooltipData colours the name in the type's hue, adds the stat lines and appends the
 * localized description only when a translation exists.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_2561;

/**
 * Tooltip lines for a move, built like {@link BattleLogAbilityTooltipHelper}: line 0 the move name,
 * line 1 "Type | Category" (drawn as icons by CustomTooltipRenderer), then the stat lines led by
 * ⚔ ◎ ⚡ ✦, then a blank line and the wrapped description.
 */
public final class BattleLogMoveTooltipHelper {
	/** Keyed by normalized id; emptied when the game language changes. */
	private static final Map<String, MoveTooltipData> TOOLTIP_CACHE = new ConcurrentHashMap<>();
	/**
	 * Starts null, so the first non-null language code read clears the cache and is stored.
	 */
	private static String cachedLanguageCode = null;

	private BattleLogMoveTooltipHelper() {
	}

	/** Tooltip data for a move id or name, or null for an unknown move. */
	public static MoveTooltipData getTooltipData(String moveId) {
		ensureTooltipLocale();
		// Lower-cases and strips every non-alphanumeric run, e.g. "Thunder Punch" becomes
		// "thunderpunch"; null or blank input gives null.
		String id = normalizeMoveId(moveId);
		// An unknown move (null) is not cached.
		return id == null ? null : TOOLTIP_CACHE.computeIfAbsent(id, BattleLogMoveTooltipHelper::buildTooltipData);
	}

	private static void ensureTooltipLocale() {
		String languageCode = BattleLogAbilityTooltipHelper.getCurrentLanguageCode();
		// A null language code leaves the cache and the stored code untouched.
		if (languageCode != null && !languageCode.equals(cachedLanguageCode)) {
			TOOLTIP_CACHE.clear();
			cachedLanguageCode = languageCode;
		}
	}

	private static MoveTooltipData buildTooltipData(String moveId) {
		MoveTemplate move = Moves.getByName(moveId);
		// computeIfAbsent stores nothing for a null result, so an unknown move is looked up again
		// on every call.
		if (move == null) {
			return null;
		}
		ElementalType type = move.getElementalType();
		DamageCategory category = move.getDamageCategory();
		Integer typeColor = type != null ? BattleMessageColorizer.getTypeColorByName(type.getName()) : null;
		// The type colour's low 24 bits, or white when the type is missing or has no entry in the
		// colour table.
		int hue = typeColor != null ? typeColor & 0xFFFFFF : 0xFFFFFF;

		List<class_2561> lines = new ArrayList<>();
		lines.add(move.getDisplayName().method_27661().method_27694(style -> style.method_36139(hue).method_10982(true)));
		String typeName = type != null ? type.getDisplayName().getString() : "???";
		String categoryName = category != null ? category.getDisplayName().getString() : "???";
		lines.add(class_2561.method_43470(typeName + " | " + categoryName).method_27692(class_124.field_1080));

		double power = move.getPower();
		// A power of 0 or less, as on status moves, shows "-".
		lines.add(class_2561.method_43470("\u2694 Power: " + (power > 0 ? formatNumber(power) : "-")));
		double accuracy = move.getAccuracy();
		lines.add(class_2561.method_43470("\u25CE Accuracy: " + (accuracy > 0 ? formatNumber(accuracy) + "%" : "-")));
		int priority = move.getPriority();
		// Positive priority gets an explicit "+", e.g. "+1"; zero shows "0" and negative values
		// keep their minus sign, e.g. "-3".
		lines.add(class_2561.method_43470("\u26A1 Priority: " + (priority > 0 ? "+" + priority : Integer.toString(priority))));
		lines.add(class_2561.method_43470("\u2726 PP: " + move.getMaxPp()));

		String descriptionKey = "cobblemon.move." + moveId + ".desc";
		String description = class_2561.method_43471(descriptionKey).getString();
		// A missing translation returns the key itself, so that case adds neither the blank line
		// nor a description.
		if (description != null && !description.isBlank() && !descriptionKey.equals(description)) {
			lines.add(class_2561.method_43473());
			for (String line : BattleLogAbilityTooltipHelper.wrapDescription(description)) {
				lines.add(class_2561.method_43470(line).method_27692(class_124.field_1068));
			}
		}
		return new MoveTooltipData(List.copyOf(lines), hue, type, category);
	}

	private static String formatNumber(double value) {
		// Whole values drop the decimal part, e.g. 80.0 gives "80", while 62.5 stays "62.5".
		return value == Math.rint(value) ? Long.toString(Math.round(value)) : Double.toString(value);
	}

	private static String normalizeMoveId(String moveId) {
		return moveId == null || moveId.isBlank() ? null : moveId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
	}

	public record MoveTooltipData(List<class_2561> lines, int typeHue, ElementalType type, DamageCategory category) {
	}
}
