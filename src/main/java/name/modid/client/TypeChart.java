package name.modid.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The type chart of the 18 types, by lowercase type name ("fire").
 */
public final class TypeChart {
	/** attacking type -> defending type -> multiplier; pairs not listed are 1×. */
	private static final Map<String, Map<String, Float>> CHART = new HashMap<>();

	static {
		// attacking type, types it hits for 2×, for 0.5×, and not at all.
		row("normal", "", "rock steel", "ghost");
		row("fire", "grass ice bug steel", "fire water rock dragon", "");
		row("water", "fire ground rock", "water grass dragon", "");
		row("electric", "water flying", "electric grass dragon", "ground");
		row("grass", "water ground rock", "fire grass poison flying bug dragon steel", "");
		row("ice", "grass ground flying dragon", "fire water ice steel", "");
		row("fighting", "normal ice rock dark steel", "poison flying psychic bug fairy", "ghost");
		row("poison", "grass fairy", "poison ground rock ghost", "steel");
		row("ground", "fire electric poison rock steel", "grass bug", "flying");
		row("flying", "grass fighting bug", "electric rock steel", "");
		row("psychic", "fighting poison", "psychic steel", "dark");
		row("bug", "grass psychic dark", "fire fighting poison flying ghost steel fairy", "");
		row("rock", "fire ice flying bug", "fighting ground steel", "");
		row("ghost", "psychic ghost", "dark", "normal");
		row("dragon", "dragon", "steel", "fairy");
		row("dark", "psychic ghost", "fighting dark fairy", "");
		row("steel", "ice rock fairy", "fire water electric steel", "");
		row("fairy", "fighting dragon dark", "fire poison steel", "");
	}

	private TypeChart() {
	}

	private static void row(String attack, String superEffective, String resisted, String immune) {
		Map<String, Float> row = new HashMap<>();
		for (String t : superEffective.split(" ")) if (!t.isEmpty()) row.put(t, 2f);
		for (String t : resisted.split(" ")) if (!t.isEmpty()) row.put(t, 0.5f);
		for (String t : immune.split(" ")) if (!t.isEmpty()) row.put(t, 0f);
		CHART.put(attack, row);
	}

	private static String key(String type) {
		return type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Multiplier of {@code attackType} against a Pokémon of {@code defType1}/{@code defType2}: the
	 * product over both types (0 when either is immune, 0.25 to 4 otherwise). A null or unknown
	 * type counts as 1×, so monotypes pass null as the second type.
	 */
	public static float getEffectivenessAgainstTypes(String attackType, String defType1, String defType2) {
		Map<String, Float> row = CHART.get(key(attackType));
		if (row == null) return 1f;
		String d1 = key(defType1);
		String d2 = key(defType2);
		float m = row.getOrDefault(d1, 1f);
		if (!d2.equals(d1)) m *= row.getOrDefault(d2, 1f);
		return m;
	}
}
