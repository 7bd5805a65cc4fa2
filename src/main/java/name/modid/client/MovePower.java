package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base power and type of the moves whose power or type depends on the battle (weight, Speed, HP,
 * item, status, boosts, move order, grounding, fainted allies, hits taken, weather and terrain),
 * plus the weights, grounding and type-boosting items those rules read.
 */
public final class MovePower {
	private MovePower() {
	}

	/** What the variable-power rules read. Unknown weights and Speeds are -1. */
	public static final class Ctx {
		public double atkWeight = -1, defWeight = -1;
		public int atkSpeed = -1, defSpeed = -1;
		public float atkHpRatio = 1f, defHpRatio = 1f;
		public String atkItem = "", atkStatus = "", defStatus = "", atkAbility = "", defAbility = "";
		public int atkBoosts, faintedAllies, timesHit;
		public boolean atkMovesFirst, atkGrounded = true, defGrounded = true;
	}

	/** Moves whose power (resolved by power()) or type (typeOverride) depends on the battle. */
	private static final Set<String> VARIABLE = Set.of("heavyslam", "heatcrash", "lowkick", "grassknot",
			"gyroball", "electroball", "eruption", "waterspout", "dragonenergy", "flail", "reversal", "brine",
			"hardpress", "crushgrip", "wringout", "acrobatics", "hex", "infernalparade", "venoshock",
			"barbbarrage", "facade", "storedpower", "powertrip", "payback", "avalanche", "revenge", "boltbeak",
			"fishiousrend", "risingvoltage", "terrainpulse", "weatherball", "lastrespects", "ragefist",
			"judgment", "multiattack", "ivycudgel");

	/** Normalised item id -> the type it boosts 1.2×. */
	private static final Map<String, String> TYPE_ITEMS = new HashMap<>();
	/** Type -> the display name of its first item below. */
	private static final Map<String, String> TYPE_ITEM_NAMES = new HashMap<>();

	static {
		items("water", "Mystic Water", "Splash Plate", "Sea Incense", "Wave Incense");
		items("grass", "Miracle Seed", "Meadow Plate", "Rose Incense");
		items("electric", "Magnet", "Zap Plate");
		items("ice", "Never-Melt Ice", "Icicle Plate");
		items("ground", "Soft Sand", "Earth Plate");
		items("flying", "Sharp Beak", "Sky Plate");
		items("psychic", "Twisted Spoon", "Mind Plate", "Odd Incense");
		items("poison", "Poison Barb", "Toxic Plate");
		items("bug", "Silver Powder", "Insect Plate");
		items("rock", "Hard Stone", "Stone Plate", "Rock Incense");
		items("ghost", "Spell Tag", "Spooky Plate");
		items("dragon", "Dragon Fang", "Draco Plate");
		items("fighting", "Black Belt", "Fist Plate");
		items("dark", "Black Glasses", "Dread Plate");
		items("steel", "Metal Coat", "Iron Plate");
		items("normal", "Silk Scarf");
		items("fairy", "Fairy Feather", "Pixie Plate");
		items("fire", "Charcoal", "Charcoal Stick", "Flame Plate");
	}

	private static void items(String type, String... names) {
		TYPE_ITEM_NAMES.put(type, names[0]);
		for (String n : names) TYPE_ITEMS.put(norm(n), type);
	}

	static String norm(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	/** Takes a normalised id or a move name. */
	public static boolean isVariable(String moveIdOrName) {
		return VARIABLE.contains(norm(moveIdOrName));
	}

	public static boolean speedDependent(String moveId) {
		String id = norm(moveId);
		return id.equals("gyroball") || id.equals("electroball");
	}

	/**
	 * The move's base power in this context; {@code basePower} for moves without a rule. An unknown
	 * weight or Speed gives the highest power.
	 */
	public static double power(String moveId, double basePower, Ctx c) {
		switch (norm(moveId)) {
			case "heavyslam", "heatcrash": {
				if (c.atkWeight <= 0 || c.defWeight <= 0) return 120;
				double r = c.atkWeight / c.defWeight;
				return r >= 5 ? 120 : r >= 4 ? 100 : r >= 3 ? 80 : r >= 2 ? 60 : 40;
			}
			case "lowkick", "grassknot": {
				double w = c.defWeight;
				if (w <= 0) return 120;
				return w >= 200 ? 120 : w >= 100 ? 100 : w >= 50 ? 80 : w >= 25 ? 60 : w >= 10 ? 40 : 20;
			}
			case "gyroball":
				if (c.atkSpeed <= 0 || c.defSpeed < 0) return 150;
				return Math.min(150, Math.floor(25.0 * c.defSpeed / c.atkSpeed) + 1);
			case "electroball": {
				if (c.atkSpeed < 0 || c.defSpeed <= 0) return 150;
				double r = (double) c.atkSpeed / c.defSpeed;
				return r >= 4 ? 150 : r >= 3 ? 120 : r >= 2 ? 80 : r >= 1 ? 60 : 40;
			}
			case "eruption", "waterspout", "dragonenergy":
				return Math.max(1, Math.floor(150 * clamp(c.atkHpRatio)));
			case "flail", "reversal": {
				int p = (int) Math.floor(48 * clamp(c.atkHpRatio));
				return p <= 1 ? 200 : p <= 4 ? 150 : p <= 9 ? 100 : p <= 16 ? 80 : p <= 32 ? 40 : 20;
			}
			case "brine":
				return c.defHpRatio <= 0.5f ? basePower * 2 : basePower;
			case "hardpress":
				return Math.max(1, Math.floor(100 * clamp(c.defHpRatio)));
			case "crushgrip", "wringout":
				return Math.max(1, Math.floor(120 * clamp(c.defHpRatio)));
			case "acrobatics":
				return norm(c.atkItem).isEmpty() ? basePower * 2 : basePower;
			case "hex", "infernalparade":
				return !norm(c.defStatus).isEmpty() ? basePower * 2 : basePower;
			case "venoshock", "barbbarrage":
				return norm(c.defStatus).equals("psn") || norm(c.defStatus).equals("tox") ? basePower * 2 : basePower;
			case "facade":
				return !norm(c.atkStatus).isEmpty() ? basePower * 2 : basePower;
			case "storedpower", "powertrip":
				return 20 + 20.0 * Math.max(0, c.atkBoosts);
			case "payback", "avalanche", "revenge":
				return c.atkMovesFirst ? basePower : basePower * 2;
			case "boltbeak", "fishiousrend":
				return c.atkMovesFirst ? basePower * 2 : basePower;
			case "risingvoltage":
				return "electric".equals(terrainType()) && c.defGrounded ? basePower * 2 : basePower;
			case "terrainpulse":
				return terrainType() != null && c.atkGrounded ? basePower * 2 : basePower;
			case "weatherball":
				return weatherType() != null ? basePower * 2 : basePower;
			case "lastrespects":
				return 50 + 50.0 * Math.max(0, c.faintedAllies);
			case "ragefist":
				return Math.min(350, 50 + 50.0 * Math.max(0, c.timesHit));
			default:
				return basePower;
		}
	}

	private static float clamp(float ratio) {
		return Math.max(0f, Math.min(1f, ratio));
	}

	/** The type Weather Ball takes in the current weather, or null without weather. */
	private static String weatherType() {
		String w = norm(BattleMessageSubscriber.getCurrentWeather());
		if (w.contains("sun") || w.contains("harsh")) return "fire";
		if (w.contains("rain")) return "water";
		if (w.contains("sand")) return "rock";
		if (w.contains("snow") || w.contains("hail")) return "ice";
		return null;
	}

	/** The type Terrain Pulse takes on the current terrain, or null without terrain. */
	private static String terrainType() {
		String t = norm(BattleMessageSubscriber.getCurrentTerrain());
		if (t.contains("electric")) return "electric";
		if (t.contains("grassy")) return "grass";
		if (t.contains("misty")) return "fairy";
		if (t.contains("psychic")) return "psychic";
		return null;
	}

	private static List<String> typeNames(FormData form) {
		List<String> out = new ArrayList<>();
		for (ElementalType t : FormAbilityHelper.types(form)) out.add(norm(t.getName()));
		return out;
	}

	/**
	 * The lowercase type the move takes when used by a Pokémon of {@code attackerForm}, or null when
	 * it keeps its own. {@code grounded} tells whether the user touches the terrain (Terrain Pulse).
	 */
	public static String typeOverride(String moveId, FormData attackerForm, boolean grounded) {
		List<String> types = typeNames(attackerForm);
		switch (norm(moveId)) {
			case "weatherball":
				return weatherType();
			case "terrainpulse":
				return grounded ? terrainType() : null;
			case "ivycudgel": {
				String mask = norm(ogerponMaskItem(attackerForm));
				return mask.startsWith("wellspring") ? "water" : mask.startsWith("hearthflame") ? "fire"
						: mask.startsWith("cornerstone") ? "rock" : null;
			}
			// Arceus's plate and Silvally's memory show in the form's type; Revelation Dance takes
			// the user's primary type.
			case "judgment", "multiattack", "revelationdance":
				return types.isEmpty() ? null : types.get(0);
			case "ragingbull":
				return types.contains("fire") ? "fire" : types.contains("water") ? "water"
						: types.contains("fighting") ? "fighting" : null;
			case "aurawheel":
				return attackerForm != null && norm(attackerForm.getName()).contains("hangry") ? "dark" : null;
			default:
				return null;
		}
	}

	/** The type of one of our moves for {@code p} (its battle form while it is our active Pokémon). */
	public static String playerTypeOverride(MoveTemplate move, Pokemon p) {
		if (move == null) return null;
		FormData form = p != null ? p.getForm() : null;
		String ability = p != null ? HiddenPowerHelper.playerAbility(p) : "";
		String item = "";
		try {
			ClientBattlePokemon mine = MoveInsights.activeMine();
			if (p != null && mine != null && p.getUuid().equals(mine.getUuid())) {
				FormData battleForm = FormAbilityHelper.effectiveBattleForm(mine, "player");
				if (battleForm != null) form = battleForm;
			}
			if (p != null) item = playerItem(p, mine);
		} catch (Throwable ignored) {
		}
		return typeOverride(move.getName(), form, grounded(typeNames(form), ability, item));
	}

	/** The type of an opponent's move: its override for that Pokémon, else the template's type. */
	public static String opponentMoveType(String moveId, String templateTypeName, ClientBattlePokemon bp) {
		FormData form = FormAbilityHelper.effectiveBattleForm(bp, "opponent");
		if (form == null && bp != null) form = bp.getSpecies().getStandardForm();
		String override = typeOverride(moveId, form, !typeNames(form).contains("flying"));
		return override != null ? override : templateTypeName;
	}

	/** The mask Ogerpon holds in a mask form ("Wellspring Mask"), else null. */
	public static String ogerponMaskItem(FormData form) {
		if (form == null || form.getSpecies() == null || !norm(form.getSpecies().getName()).equals("ogerpon")) return null;
		String n = norm(form.getName());
		if (n.contains("wellspring")) return "Wellspring Mask";
		if (n.contains("hearthflame")) return "Hearthflame Mask";
		if (n.contains("cornerstone")) return "Cornerstone Mask";
		return null;
	}

	/** The lowercase type the item boosts 1.2× (type items, plates, incenses), or null. */
	public static String typeBoostItem(String itemId) {
		return TYPE_ITEMS.get(norm(itemId));
	}

	/** Display name of the item that boosts {@code type} 1.2×, or null. */
	public static String typeBoostItemName(String type) {
		return TYPE_ITEM_NAMES.get(norm(type));
	}

	/** Sum of the positive stat stages (accuracy and evasion included). */
	public static int positiveBoosts(String side, ClientBattlePokemon bp) {
		int sum = 0;
		for (String stat : new String[]{"attack", "defense", "special-attack", "special-defense", "speed",
				"accuracy", "evasion"}) {
			sum += Math.max(0, SpeedTiers.stageFor(side, bp, stat));
		}
		return sum;
	}

	/** Weight in kg after Heavy Metal, Light Metal and Float Stone; -1 when unknown. */
	public static double weight(FormData form, String ability, String item) {
		if (form == null || form.getWeight() <= 0) return -1;
		double kg = form.getWeight() / 10.0;
		String a = norm(ability);
		if (a.equals("heavymetal")) kg *= 2;
		else if (a.equals("lightmetal")) kg /= 2;
		if (norm(item).equals("floatstone")) kg /= 2;
		return Math.max(0.1, Math.floor(kg * 10) / 10);
	}

	/** Not Flying-type, no Levitate, no Air Balloon. */
	public static boolean grounded(List<String> types, String ability, String item) {
		return (types == null || !types.contains("flying")) && !norm(ability).equals("levitate")
				&& !norm(item).equals("airballoon");
	}

	/** {lo, hi} base power of one of our moves against the opposing active; {p, p} when fixed. */
	public static double[] playerPowerRange(MoveTemplate move) {
		double base = HiddenPowerHelper.rawPower(move, null);
		if (move == null || !isVariable(move.getName())) return new double[]{base, base};
		Ctx c = playerCtx();
		// The opponent's Speed is unknown: span its possible spread when SpeedTiers has one.
		int[] speeds = {c.defSpeed};
		SpeedTiers.Report r = freshSpeedReport();
		if (c.defSpeed < 0 && r != null && r.theoMin > 0) speeds = new int[]{r.theoMin, Math.max(r.theoMax, r.theoMaxScarf)};
		boolean trickRoom = BattleMessageSubscriber.getTrickRoomTurns() > 0;
		double lo = Double.MAX_VALUE;
		double hi = 0;
		for (int s : speeds) {
			c.defSpeed = s;
			// Who moves first follows priority, then known Speeds; otherwise both orders count.
			boolean known = move.getPriority() != 0 || (c.atkSpeed > 0 && s > 0 && c.atkSpeed != s);
			boolean first = move.getPriority() > 0 || (move.getPriority() == 0 && (trickRoom ? c.atkSpeed < s : c.atkSpeed > s));
			for (boolean order : known ? new boolean[]{first} : new boolean[]{true, false}) {
				c.atkMovesFirst = order;
				double p = power(move.getName(), base, c);
				lo = Math.min(lo, p);
				hi = Math.max(hi, p);
			}
		}
		return new double[]{lo, hi};
	}

	/** Base power of one of our moves against a defender with {@code targetSpeed}. */
	public static double playerPowerVsSpeed(MoveTemplate move, int targetSpeed) {
		Ctx c = playerCtx();
		c.defSpeed = targetSpeed;
		return power(move.getName(), HiddenPowerHelper.rawPower(move, null), c);
	}

	/** Our held item as tracked in battle ("" when lost or none), normalised. */
	private static String playerItem(Pokemon p, ClientBattlePokemon mine) {
		ItemAbilityTracker.State st = mine != null ? ItemAbilityTracker.get("player", mine) : null;
		if (st != null && (st.itemName != null || st.itemLost)) return st.itemLost ? "" : norm(st.itemName);
		return p.heldItem() == null || p.heldItem().method_7960() ? "" : norm(p.heldItem().method_7964().getString());
	}

	private static float hpRatio(ClientBattlePokemon bp) {
		float r = bp.isHpFlat() ? bp.getHpValue() / Math.max(1f, bp.getMaxHp()) : bp.getHpValue();
		return r > 1.0001f ? r / 100f : r;
	}

	/** SpeedTiers' last report while it is under 20 s old (as ThreatCalc reads it), else null. */
	private static SpeedTiers.Report freshSpeedReport() {
		SpeedTiers.Report r = SpeedTiers.lastReport;
		return r != null && System.currentTimeMillis() - SpeedTiers.lastReportTime < 20_000L ? r : null;
	}

	/** Our active Pokémon attacking the opposing active, as far as both are known. */
	private static Ctx playerCtx() {
		Ctx c = new Ctx();
		try {
			ClientBattlePokemon mine = MoveInsights.activeMine();
			ClientBattlePokemon opp = MoveInsights.activeOpponent();
			Pokemon p = HiddenPowerHelper.resolve(null);
			if (p != null) {
				FormData form = mine != null ? FormAbilityHelper.effectiveBattleForm(mine, "player") : null;
				if (form == null) form = p.getForm();
				c.atkAbility = HiddenPowerHelper.playerAbility(p);
				c.atkItem = playerItem(p, mine);
				c.atkWeight = weight(form, c.atkAbility, c.atkItem);
				c.atkGrounded = grounded(typeNames(form), c.atkAbility, c.atkItem);
				c.atkHpRatio = (float) p.getCurrentHealth() / Math.max(1, p.getMaxHealth());
				if (mine != null && mine.getStatus() != null) c.atkStatus = norm(mine.getStatus().getShowdownName());
				else if (p.getStatus() != null) c.atkStatus = norm(p.getStatus().getStatus().getShowdownName());
				SpeedTiers.Report report = freshSpeedReport();
				c.atkSpeed = report != null && report.mySpeed != null ? report.mySpeed
						: SpeedTiers.applyStage(p.getStat(Stats.SPEED), SpeedTiers.stageFor("player", mine, "speed"));
			}
			c.atkBoosts = positiveBoosts("player", mine);
			c.faintedAllies = BattleRecap.faintedCount("player");
			BattleCounters.State counters = mine != null ? BattleCounters.get("player", mine) : null;
			c.timesHit = counters != null ? counters.timesHit : 0;
			if (opp != null) {
				FormData form = FormAbilityHelper.effectiveBattleForm(opp, "opponent");
				if (form == null) form = opp.getSpecies().getStandardForm();
				String item = norm(ItemAbilityTracker.knownItemName("opponent", opp));
				c.defAbility = norm(BuildInference.revealedAbility(opp));
				c.defWeight = weight(form, c.defAbility, item);
				c.defGrounded = grounded(typeNames(form), c.defAbility, item);
				c.defHpRatio = hpRatio(opp);
				c.defStatus = opp.getStatus() != null ? norm(opp.getStatus().getShowdownName()) : "";
			}
		} catch (Throwable ignored) {
		}
		return c;
	}
}
