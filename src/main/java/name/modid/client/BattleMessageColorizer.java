package name.modid.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.battlelog.BattleLogEntry;
import name.modid.client.battlelog.BattleLogManager;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * What BattleMessageSubscriber learns about the battle's lines, kept for colouring the battle log:
 * whole lines (status, effectiveness, miss, critical hit, a move line with a resolved type) and
 * phrases inside lines (move names in their type's colour, abilities, opponent Pokémon, Mega
 * Evolution, weather). colorize turns a line into styled text from it.
 */
public final class BattleMessageColorizer {
	private BattleMessageColorizer() {}

	private static final int TEXT = 0xE0E0E0;
	private static final int SUPER_EFFECTIVE = 0x5BE37A;
	private static final int RESISTED = 0xFFB347;
	private static final int IMMUNE = 0x9A9A9A;
	private static final int MISS = 0x9A9A9A;
	private static final int CRITICAL = 0xFFD84A;
	private static final int ABILITY = 0xE0A850;
	private static final int OPPONENT = 0xFF8A8A;
	private static final int MEGA = 0xD67BFF;
	private static final int WEATHER = 0x9AD0FF;

	private static final Map<String, Integer> TYPE_COLORS = Map.ofEntries(
			Map.entry("normal", 0xA8A77A), Map.entry("fire", 0xEE8130), Map.entry("water", 0x6390F0),
			Map.entry("grass", 0x7AC74C), Map.entry("electric", 0xF7D02C), Map.entry("ice", 0x96D9D6),
			Map.entry("fighting", 0xC22E28), Map.entry("poison", 0xA33EA1), Map.entry("ground", 0xE2BF65),
			Map.entry("flying", 0xA98FF3), Map.entry("psychic", 0xF95587), Map.entry("bug", 0xA6B91A),
			Map.entry("rock", 0xB6A136), Map.entry("ghost", 0x735797), Map.entry("dragon", 0x6F35FC),
			Map.entry("dark", 0x705746), Map.entry("steel", 0xB7B7CE), Map.entry("fairy", 0xD685AD));

	private record MoveInfo(String name, String type, String id) {}

	/** Lower-case localized move name to its move. */
	private static final Map<String, MoveInfo> MOVES = new ConcurrentHashMap<>();
	/** Whole move lines whose move has a type other than the move's own (a resolved Hidden Power). */
	private static final Map<String, MoveInfo> MOVE_LINE_OVERRIDES = new ConcurrentHashMap<>();
	/** Whole lines to their colour: status, effectiveness, miss and critical hit lines. */
	private static final Map<String, Integer> LINE_COLORS = new ConcurrentHashMap<>();
	/** Lower-case localized ability name to ability id. */
	private static final Map<String, String> ABILITIES = new ConcurrentHashMap<>();
	/** Lower-case phrase to its effect kind ("mega_evolved"). */
	private static final Map<String, String> EFFECT_PHRASES = new ConcurrentHashMap<>();
	private static final Set<String> WEATHERS = ConcurrentHashMap.newKeySet();
	private static final Set<String> OPPONENT_POKEMON = ConcurrentHashMap.newKeySet();

	public static void registerOpponentPokemon(String name) {
		if (name != null && !name.isBlank()) OPPONENT_POKEMON.add(name.trim().toLowerCase(Locale.ROOT));
	}

	public static void clearOpponentPokemon() {
		OPPONENT_POKEMON.clear();
	}

	public static void clearBattleScopedMetadata() {
		MOVES.clear();
		MOVE_LINE_OVERRIDES.clear();
		LINE_COLORS.clear();
		ABILITIES.clear();
		EFFECT_PHRASES.clear();
		WEATHERS.clear();
	}

	/** The line just logged is the local player's own switch, so it is shown as the player's action. */
	public static void registerPlayerSwitchAction() {
		BattleLogEntry latest = BattleLogManager.getLatestEntry();
		if (latest != null && latest.getSide() == BattleLogEntry.ActionSide.NEUTRAL) {
			latest.setSide(BattleLogEntry.ActionSide.PLAYER);
		}
	}

	public static void registerAbilityMetadata(String localizedName, String abilityId) {
		if (localizedName != null && !localizedName.isBlank()) ABILITIES.put(localizedName.trim().toLowerCase(Locale.ROOT), abilityId);
	}

	public static void registerWeatherMetadata(String weatherId) {
		if (weatherId != null && !weatherId.isBlank()) WEATHERS.add(weatherId.toLowerCase(Locale.ROOT));
	}

	public static void registerMoveMetadata(String localizedMoveName, String moveType, String moveId) {
		if (localizedMoveName == null || localizedMoveName.isBlank()) return;
		MOVES.put(localizedMoveName.trim().toLowerCase(Locale.ROOT), new MoveInfo(localizedMoveName.trim(), moveType, moveId));
	}

	public static void removeMoveMetadata(String localizedMoveName) {
		if (localizedMoveName != null) MOVES.remove(localizedMoveName.trim().toLowerCase(Locale.ROOT));
	}

	public static void registerMoveLineOverride(String moveLine, String localizedMoveName, String typeName, String moveId) {
		if (moveLine == null || localizedMoveName == null) return;
		MOVE_LINE_OVERRIDES.put(BattleLogManager.normalize(moveLine), new MoveInfo(localizedMoveName.trim(), typeName, moveId));
	}

	public static void registerStatusEffectMetadata(String message, String statusType) {
		Integer color = statusColor(statusType);
		if (message != null && color != null) LINE_COLORS.put(BattleLogManager.normalize(message), color);
	}

	public static void registerEffectivenessMetadata(String message, String kind) {
		if (message == null || kind == null) return;
		int color = switch (kind) {
			case "super" -> SUPER_EFFECTIVE;
			case "resisted" -> RESISTED;
			default -> IMMUNE;
		};
		LINE_COLORS.put(BattleLogManager.normalize(message), color);
	}

	public static void registerMissMetadata(String message) {
		if (message != null) LINE_COLORS.put(BattleLogManager.normalize(message), MISS);
	}

	public static void registerCriticalHitMetadata(String message) {
		if (message != null) LINE_COLORS.put(BattleLogManager.normalize(message), CRITICAL);
	}

	public static void registerEffectMetadata(String phrase, String effectKind) {
		if (phrase != null && !phrase.isBlank()) EFFECT_PHRASES.put(phrase.trim().toLowerCase(Locale.ROOT), effectKind);
	}

	/** The type's colour (0xRRGGBB), or null for an unknown type. */
	public static Integer getTypeColorByName(String typeName) {
		if (typeName == null) return null;
		return TYPE_COLORS.get(typeName.trim().toLowerCase(Locale.ROOT));
	}

	private static Integer statusColor(String statusType) {
		if (statusType == null) return null;
		return switch (statusType) {
			case "burn" -> 0xFF7A3D;
			case "poison" -> 0xC46BE0;
			case "badly poisoned" -> 0x9B3FD0;
			case "paralysis" -> 0xF5D742;
			case "sleep" -> 0x8FA8C8;
			case "freeze" -> 0x7FD4FF;
			case "confusion" -> 0xFF79C6;
			default -> null;
		};
	}

	/** The word a weather's lines contain, and the type whose colour they take. */
	private static String[] weatherWordAndType(String weatherId) {
		return switch (weatherId) {
			case "raindance", "rain", "primordialsea" -> new String[]{"rain", "water"};
			case "sunnyday", "sun", "desolateland" -> new String[]{"sun", "fire"};
			case "sandstorm", "sand" -> new String[]{"sand", "rock"};
			case "hail" -> new String[]{"hail", "ice"};
			case "snow", "snowscape" -> new String[]{"snow", "ice"};
			case "deltastream" -> new String[]{"wind", "flying"};
			default -> new String[]{weatherId, null};
		};
	}

	private record Span(int start, int end, int color) {}

	/**
	 * The line as styled text: one sibling per run of one colour. The whole line takes its
	 * registered line colour; registered phrases inside it take their own.
	 */
	public static class_5250 colorize(String text) {
		class_5250 out = class_2561.method_43473();
		if (text == null || text.isEmpty()) return out;
		String lower = text.toLowerCase(Locale.ROOT);
		String lineKey = BattleLogManager.normalize(text);
		int base = LINE_COLORS.getOrDefault(lineKey, TEXT);

		List<Span> spans = new ArrayList<>();
		MoveInfo override = MOVE_LINE_OVERRIDES.get(lineKey);
		if (override != null) addSpans(spans, lower, override.name().toLowerCase(Locale.ROOT), typeColor(override.type()), true);
		for (MoveInfo move : MOVES.values()) addSpans(spans, lower, move.name().toLowerCase(Locale.ROOT), typeColor(move.type()), true);
		for (String ability : ABILITIES.keySet()) addSpans(spans, lower, ability, ABILITY, true);
		for (String mon : OPPONENT_POKEMON) addSpans(spans, lower, mon, OPPONENT, true);
		for (String phrase : EFFECT_PHRASES.keySet()) addSpans(spans, lower, phrase, MEGA, false);
		for (String weather : WEATHERS) {
			String[] wt = weatherWordAndType(weather);
			Integer c = wt[1] == null ? null : getTypeColorByName(wt[1]);
			addSpans(spans, lower, wt[0], c == null ? WEATHER : c, false);
		}

		// Earliest first, the longer of two at the same place first; later overlapping spans
		// lose, so the line override (added first) wins over the move's own colour.
		List<Span> chosen = new ArrayList<>();
		spans.sort((a, b) -> a.start() != b.start() ? Integer.compare(a.start(), b.start()) : Integer.compare(b.end(), a.end()));
		int covered = 0;
		for (Span s : spans) {
			if (s.start() >= covered) {
				chosen.add(s);
				covered = s.end();
			}
		}
		int pos = 0;
		for (Span s : chosen) {
			if (s.start() > pos) append(out, text.substring(pos, s.start()), base);
			class_5250 run = class_2561.method_43470(text.substring(s.start(), s.end())).method_27694(st -> st.method_36139(s.color()));
			// An ability's name becomes a reference whose tooltip the log shows on hover, by the id its
			// key gave where there is one: a translated name yields no id of its own.
			class_2561 ref = null;
			if (s.color() == ABILITY) {
				String abilityId = ABILITIES.get(lower.substring(s.start(), s.end()));
				ref = abilityId != null ? BattleLogAbilityTooltipHelper.createAbilityReferenceComponent(run, abilityId)
						: BattleLogAbilityTooltipHelper.tryCreateStyledAbilityReference(run);
			}
			out.method_10852(ref != null ? ref : run);
			pos = s.end();
		}
		if (pos < text.length()) append(out, text.substring(pos), base);
		CobblemonBattleInfoClient.debug("[BattleMessageColorizer] '{}' -> {} coloured phrase(s)", text, chosen.size());
		return out;
	}

	private static int typeColor(String type) {
		Integer c = getTypeColorByName(type);
		return c != null ? c : TEXT;
	}

	/**
	 * Every place the phrase starts a word ("sun" in "sunlight", not "rain" in "Drain"); with
	 * wholeWord it must also end one.
	 */
	private static void addSpans(List<Span> spans, String lowerText, String phrase, int color, boolean wholeWord) {
		if (phrase == null || phrase.isEmpty()) return;
		int from = 0;
		int at;
		while ((at = lowerText.indexOf(phrase, from)) >= 0) {
			int end = at + phrase.length();
			boolean ok = (at == 0 || !Character.isLetterOrDigit(lowerText.charAt(at - 1)))
					&& (!wholeWord || end >= lowerText.length() || !Character.isLetterOrDigit(lowerText.charAt(end)));
			if (ok) spans.add(new Span(at, end, color));
			from = at + 1;
		}
	}

	private static void append(class_5250 out, String part, int color) {
		out.method_10852(class_2561.method_43470(part).method_27694(s -> s.method_36139(color)));
	}
}
