package name.modid.client;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.class_2561;
import net.minecraft.class_2588;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {

	// Context captured when Hidden Power is used, resolved once the type is revealed
	private static final class HiddenPowerPendingContext {
		/**
		 * All fields are final, so a pending context is fixed once captured. To resolve it with
		 * new data, replace the whole object.
		 */
		private final String attackerKey;
		private final String localizedMoveName;
		private final String localizedMoveLine;
		private final String moveId;
		private final String targetFull;
		private final String targetSpecies;
		private final String targetSide;

		private HiddenPowerPendingContext(String attackerKey, String localizedMoveName, String localizedMoveLine,
				String moveId, String targetFull, String targetSpecies, String targetSide) {
			this.attackerKey = attackerKey;
			this.localizedMoveName = localizedMoveName;
			this.localizedMoveLine = localizedMoveLine;
			this.moveId = moveId;
			this.targetFull = targetFull;
			this.targetSpecies = targetSpecies;
			this.targetSide = targetSide;
		}
	}

	/**
	 * side, speciesId and fullText of one revealed battler, as returned in pairs by
	 * resolvePokemonSideAndSpecies.
	 */
	private record RevealedPokemonContext(String side, String speciesId, String fullText) {}

	// Context captured when a stat-swapping move is used
	private static final class SwapBoostPendingContext {
		private final String effectId;
		private final String userFull;
		private final String userSpecies;
		private final String targetFull;
		private final String targetSpecies;

		private SwapBoostPendingContext(String effectId, String userFull, String userSpecies, String targetFull,
				String targetSpecies) {
			this.effectId = effectId;
			this.userFull = userFull;
			this.userSpecies = userSpecies;
			this.targetFull = targetFull;
			this.targetSpecies = targetSpecies;
		}
	}

	/**
	 * The logger is named by a fixed string rather than by the class, so log filters must use
	 * "BattleMessageSubscriber".
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

	// === Battle condition state trackers ===
	// Weather
	private static String currentWeather = "";
	private static int weatherTurns = 0;
	private static boolean weatherJustSet = false;
	
	// Terrain  
	private static String currentTerrain = "";
	private static int terrainTurns = 0;
	/**
	 * Compared against the current turn to derive terrainTurns.
	 */
	private static int terrainStartTurn = 0; // Tracks when terrain started
	
	// Stat Stages (per pokemon, per stat: -6 to +6)
	private static final Map<String, Map<String, Integer>> statStages = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Baton Pass: cached stat stages
	// When a pokemon uses Baton Pass, its boosts are saved here and transferred to the new pokemon
	private static final Map<String, Map<String, Integer>> pendingBatonPassStats = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Screens: Reflect, Light Screen, Aurora Veil
	private static final Map<String, Map<String, Integer>> screens = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Hazards: Stealth Rock, Spikes, Toxic Spikes, Sticky Web
	private static final Map<String, Map<String, Integer>> hazards = new java.util.concurrent.ConcurrentHashMap<>();
	// Ghost-type "Curse" volatile status (applied when a Ghost uses Curse and sacrifices 50% HP)
	private static final java.util.Map<String, java.util.Set<String>> ghostCurseTargetsBySide = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Leech Seed state
	private static final Map<String, Boolean> leechSeeded = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Ingrain state (negates forced switches)
	private static final Map<String, Boolean> ingrained = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Aqua Ring state
	private static final Map<String, Boolean> aquaRing = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Substitute state
	private static final Map<String, Boolean> hasSubstitute = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Confusion state
	private static final Map<String, Boolean> confused = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Foresight/Miracle Eye/Odor Sleuth identification state (allows Normal/Ghost to be hit by Fighting/Normal)
	private static final Map<String, Boolean> identified = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Taunt state (prevents status moves)
	private static final Map<String, Boolean> taunted = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Encore state (forces last move)
	private static final Map<String, Boolean> encored = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Salt Cure state
	private static final Map<String, Boolean> saltCured = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Infested state
	private static final Map<String, Boolean> infested = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Trick Room state (global duration: 5 turns)
	private static int trickRoomTurns = 0;
	
	// Tailwind state (per-side duration: 4 turns)
	private static final Map<String, Integer> tailwind = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Terastallize state (Gen 9 Tera mechanic: which side has Terastallized)
	// Each side can Terastallize 1 Pokemon per battle
	private static final Map<String, String> terastallized = new java.util.concurrent.ConcurrentHashMap<>(); // side -> tera type
	
	// Soaked state
	private static final Map<String, Boolean> soaked = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Burn Up state (user lost Fire type)
	private static final Map<String, Boolean> burnedUp = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Double Shock state (user lost Electric type)
	private static final Map<String, Boolean> doubleShocked = new java.util.concurrent.ConcurrentHashMap<>();

	// Pending markers for Burn Up / Double Shock, resolved to the exact battle Pokemon later.
	private static String pendingBurnUpPokemon = null;      // sidedKey (species)
	private static String pendingDoubleShockPokemon = null; // sidedKey (species)
	/**
	 * Keyed per Pokemon, remembering the side last seen for a Burn Up or Double Shock user.
	 */
	private static final Map<String, String> lastBurnUpDoubleShockSide = new java.util.concurrent.ConcurrentHashMap<>();

	// Pending resolution for the Soak user and target.
	private static String pendingSoakPokemon = null;   // sidedKey of attacker (species)
	private static String pendingSoakTarget = null;   // "player"/"opponent"

	// Pending resolution for Tera activation, so we can attach "terastallized" to the exact Pokemon.
	private static String pendingTeraSide = null;

	// Roost tracking (Flying-type losing their type)
	private static final Map<String, Integer> roosted = new java.util.concurrent.ConcurrentHashMap<>(); // pokemon -> turn when roost ends
	
	// Magnet Rise tracking (5 turns, Ground-type immunity)
	private static final Map<String, Integer> magnetRise = new java.util.concurrent.ConcurrentHashMap<>(); // pokemon -> turn when magnet rise ends
	// Pending Magnet Rise pokemon name
	private static String pendingMagnetRisePokemon = null;
	
	// Telekinesis tracking (3 turns, Ground-type immunity)
	private static final Map<String, Integer> telekinesis = new java.util.concurrent.ConcurrentHashMap<>(); // pokemon -> turn when telekinesis ends
	// Pending Telekinesis message
	private static String pendingTelekinesisMessage = null;
	
	// Heal Block tracking (5 turns, prevents healing)
	private static final Map<String, Integer> healBlock = new java.util.concurrent.ConcurrentHashMap<>(); // pokemon -> turn when heal block ends
	// Pending Heal Block pokemon name
	private static String pendingHealBlockPokemon = null;

	// Pending Embargo pokemon name
	private static String pendingEmbargoPokemon = null;

	// Pending side conditions awaiting their side
	private static String pendingSafeguardSide = null;
	private static String pendingLuckyChantSide = null;
	private static String pendingMistSide = null;

	// Pending trainer name for the next send-out
	private static String pendingSendOutTrainer = null;
	
	// Transform type tracking
	private static final Map<String, String> transformedTypes = new java.util.concurrent.ConcurrentHashMap<>(); // pokemon -> copied type
	// Pending Transform type tracking
	private static String pendingTransformTypePokemon = null;
	private static String pendingTransformTypeName = null;
	/**
	 * Capitalized display names of the eighteen types. Hidden Power candidates use the lowercase
	 * list below instead.
	 */
	private static final String[] ALL_TYPES = {"Normal", "Fire", "Water", "Electric", "Grass", "Ice", "Fighting", "Poison", "Ground", "Flying", "Psychic", "Bug", "Rock", "Ghost", "Dragon", "Dark", "Steel", "Fairy"};
	/**
	 * Sixteen lowercase types with no Normal and no Fairy, the types Hidden Power cannot take.
	 * ALL_TYPES above uses capitalized names and has all eighteen.
	 */
	private static final String[] HIDDEN_POWER_TYPES = {
		"fighting", "flying", "poison", "ground", "rock", "bug", "ghost", "steel",
		"fire", "water", "grass", "electric", "psychic", "ice", "dragon", "dark"
	};

	// Hidden Power tracking: infer actual type from battle-revealed move lines when possible.
	private static final Map<String, Set<String>> hiddenPowerCandidates = new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * Keyed per Pokemon. Once a type is resolved here it can be used instead of the candidate set.
	 */
	private static final Map<String, String> hiddenPowerResolvedTypes = new java.util.concurrent.ConcurrentHashMap<>();
	private static final Map<String, Set<String>> hiddenPowerObservedMoveLines = new java.util.concurrent.ConcurrentHashMap<>();
	private static final Map<String, String> addedTypes = new java.util.concurrent.ConcurrentHashMap<>(); // pokemon -> added type
	/**
	 * Only one Hidden Power use can be pending at a time. A second use before resolution replaces
	 * the first.
	 */
	private static HiddenPowerPendingContext pendingHiddenPowerContext = null;

	// Reflect Type tracking
	private static final Map<String, String> reflectTypes = new java.util.concurrent.ConcurrentHashMap<>(); // pokemon -> copied type

	// Pending context for stat-swapping moves (to avoid tagging the wrong target Pokemon).
	private static SwapBoostPendingContext pendingSwapBoostContext = null;
	private static String pendingAddedType = null;
	private static String pendingReflectTypePokemon = null;
	private static String pendingReflectTypeTarget = null;
	
	// Smack Down tracking (forced grounding - prevents Flying-type escape)
	private static final Map<String, Boolean> smackDownGrounded = new java.util.concurrent.ConcurrentHashMap<>(); // pokemon -> grounded status
	
	// Stat change chaining support - players make multiple stat changes in quick succession
	private static final StringBuilder statChangeBuffer = new StringBuilder();
	private static long lastStatChangeMessageTime = 0;
	/**
	 * Stat-change messages arriving within 100 ms of the previous one are chained into
	 * statChangeBuffer.
	 */
	private static final long STAT_CHANGE_BUFFER_TIMEOUT_MS = 100; // 100ms window to chain stat change messages
	
	// Gravity - weakens moves and grounds Flying-type Pokemon (5 turns in Gen 4+)
	private static int gravityTurns = 0;
	
	// Wonder Room - swaps Defense and Special Defense stats for all Pokemon (5 turns)
	private static int wonderRoomTurns = 0;
	
	// Magic Room - disables held item effects for all Pokemon (5 turns)
	private static int magicRoomTurns = 0;
	
	// Embargo - disables held item effect for targeted Pokemon (5 turns)
	private static final Map<String, Integer> embargo = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Perish Song - all Pokemon faint after 3 turns (turn counter counts down)
	private static int perishSongTurns = 0;
	/**
	 * Recorded with perishSongTurns so the countdown can be tied to the turn it began.
	 */
	private static int perishSongStartTurn = 0;
	
	// Light Clay - extends screens from 5 to 8 turns
	private static boolean hasLightClay = false;
	
	// === Mega tracking ===
	// Stores the Pokemon currently Mega Evolved (so we can tag with Mega line)
	private static final Map<String, List<String>> megaEvolved = new java.util.concurrent.ConcurrentHashMap<>(); // side -> Mega Pokemon names
	
	// === Meloetta Form tracking (Aria Form ↔ Pirouette Form) ===
	// "Relic Song" causes Meloetta to switch forms
	// Stores current form per Meloetta (pokemonSpecies -> "Aria" or "Pirouette")
	private static final Map<String, String> meloettaForm = new java.util.concurrent.ConcurrentHashMap<>(); // "Meloetta" -> "Aria" / "Pirouette"
	// Pending Meloetta form message tracking
	private static String pendingMeloettaFormPokemon = null;
	
	// === Local cache of party Pokemon abilities ===
	// Key: Pokemon species name (lowercase), Value: Ability name
	private static final Map<String, String> pokemonAbilities = new java.util.concurrent.ConcurrentHashMap<>();
	
	// === Primal Form tracking ===
	// Stores currently active Primal forms (payload key -> species)
	private static final Map<String, String> activePrimalPokemon = new java.util.concurrent.ConcurrentHashMap<>();
	
	// === Move PP tracking ===
	// Format: pokemonStage -> (moveName -> [currentPP, maxPP])
	@SuppressWarnings("unused")
	private static final Map<String, Map<String, int[]>> pokemonMovePP = new java.util.concurrent.ConcurrentHashMap<>();
	
	// === Weather Rock tracking ===
	// Weather Rock extends weather from 5 to 8 turns (similar to Light Clay for screens)
	private static boolean hasWeatherRock = false;
	// Track the turn when weather started for accurate weather turn counting
	private static int weatherStartTurn = 0;
	
	private static boolean subscribed = false;
	private static Object lastBattle = null;
	private static int tickCounter = 0;
	private static int lastTurnNumber = 0;
	private static int currentTurnNumber = 0;
	private static int playerPokemonCount = 0;
	private static int opponentPokemonCount = 0;
	private static String lastPokemonName = null;
	private static String currentActivePlayerPokemon = null;
	private static String currentActiveOpponentPokemon = null;
	private static String pendingStatMessage = null;
	private static long lastMessageTime = 0L;
	
	// Message buffering
	private static final StringBuilder messageBuffer = new StringBuilder();
	private static long lastBufferMessageTime = 0L;
	/**
	 * Same 100 ms window for the general message buffer, compared against lastBufferMessageTime.
	 */
	private static final long MESSAGE_BUFFER_TIMEOUT = 100L;

	// Cached local player name
	private static String localPlayerName = null;
	
	// Local unit cache of party Pokemon for ally/opponent determination
	private static final java.util.Set<String> localPlayerPokemon = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private static final java.util.Set<String> opponentPokemon = java.util.concurrent.ConcurrentHashMap.newKeySet();
	
	// Pokemon-to-side mapping. Supports both full text and normalized species names.
	private static final java.util.Map<String, String> ownerTextToSide = new java.util.concurrent.ConcurrentHashMap<>();
	private static final java.util.Map<String, String> heldItems = new java.util.concurrent.ConcurrentHashMap<>();

	// === Debug helpers: temporarily show raw `TranslatableContents` keys before parsing ===
	// Toggle two ways (either works):
	//  1) System property (recommended): -Dbattleextras.debugKeys=true
	//  2) Environment variable: BATTLEEXTRAS_DEBUG_KEYS=true
	// Optional filter:
	//  - System property: -Dbattleextras.debugKeysFilter=cobblemon.battle
	//  - Environment variable: BATTLEEXTRAS_DEBUG_KEYS_FILTER=cobblemon.battle
	private static final String PROP_DEBUG_KEYS = "battleextras.debugKeys";
	private static final String ENV_DEBUG_KEYS = "BATTLEEXTRAS_DEBUG_KEYS";
	private static final String PROP_DEBUG_KEYS_FILTER = "battleextras.debugKeysFilter";
	private static final String ENV_DEBUG_KEYS_FILTER = "BATTLEEXTRAS_DEBUG_KEYS_FILTER";
	private static boolean translationKeyDebugLogging = false;
	private static String translationKeyDebugFilter = null;
	private static long lastPacketHookDebugMs = 0L;
	private static long lastPacketFilteredKeyDebugMs = 0L;
	private static String lastFilteredKey = null;
	private static long lastPacketKeyInfoMs = 0L;
	private static String lastInfoKey = null;

	static {
		// This block must stay below the declaration of translationKeyDebugLogging. Static
		// initializers run in source order, so a field initializer placed later would reset the
		// toggle to false.
		translationKeyDebugLogging = readBooleanToggle(PROP_DEBUG_KEYS, ENV_DEBUG_KEYS, translationKeyDebugLogging);
		translationKeyDebugFilter = readStringToggle(PROP_DEBUG_KEYS_FILTER, ENV_DEBUG_KEYS_FILTER, null);
		if (translationKeyDebugLogging) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Translation-key debug logging enabled ({} / {}).", PROP_DEBUG_KEYS, ENV_DEBUG_KEYS);
		}
	}
	
	/**
	 * Normalize a Pokemon name for consistent map lookup.
	 * Strips special characters and spaces, converts to lowercase.
	 */
	private static String normalizePokemonName(String pokemonName) {
		if (pokemonName == null) return null;
		// Lowercases with Locale.ROOT and drops every character that is not a Unicode letter or
		// digit, so "Mr. Mime" and "mr mime" both become "mrmime". A null name gives null.
		return pokemonName.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
	}

	/**
	 * Build a deterministic side-aware key for player/opponent maps.
	 * Format: side_lowercasedName
	 */
	private static String makeSidedKey(String side, String pokemonName) {
		if (pokemonName == null) {
			return null;
		}
		String safeSide = (side == null || side.isEmpty()) ? "unknown" : side.toLowerCase();
		// Only the side is defaulted: a null or empty side becomes "unknown". The name is
		// lowercased but not normalized, so "Player" and "Mr. Mime" give "player_mr. mime", which
		// differs from the normalized "mrmime".
		return safeSide + "_" + pokemonName.toLowerCase(java.util.Locale.ROOT);
	}

	/**
	 * Side-determination utility.
	 * Tries the available lookup strategies in order: battle candidates, full text, normalized species, battle context.
	 * Returns "player", "opponent", or null if undetermined.
	 */
	private static String determineSideFromFullText(String pokemonFullText, String pokemonLower) {
		// First try resolving against the battle's actors
		String resolvedSmart = determineSideFromBattleCandidates(pokemonFullText, pokemonLower);
		// Resolution against the battle's actors wins over every cached map below. The later
		// lookups only run when it returns null.
		if (resolvedSmart != null) return resolvedSmart;
		String side = null;
		String fullLower = pokemonFullText == null ? null : pokemonFullText.toLowerCase(java.util.Locale.ROOT);
		String normalizedSpecies = normalizePokemonName(pokemonLower);

		// Try full text first (most reliable if it has owner prefix like "Player's Charizard")
		if (pokemonFullText != null) {
			// ownerTextToSide is keyed by lowercased text. The same map is probed three times:
			// full text, the raw lowercase name, then the normalized species.
			side = ownerTextToSide.get(fullLower);
		}
		// Try lowercase version of whatever was passed
		if (side == null && pokemonLower != null) {
			side = ownerTextToSide.get(pokemonLower.toLowerCase(java.util.Locale.ROOT));
		}
		// Try normalized species name (removes spaces/special chars)
		if (side == null && normalizedSpecies != null) {
			side = ownerTextToSide.get(normalizedSpecies);
		}
		// Try battle context lookup
		if (side == null && normalizedSpecies != null) {
			side = determineSideFromBattle(normalizedSpecies);
		}
		// Fallback: strip owner prefix and try battle context lookup on the Pokemon name only
		if (side == null && pokemonFullText != null) {
			String strippedName = stripOwnerPrefix(pokemonFullText);
			String normalizedStripped = normalizePokemonName(strippedName);
			if (side == null && normalizedStripped != null) {
				side = determineSideFromBattle(normalizedStripped);
			}
			// Try to extract owner name from full text and determine side from trainer name
			if (side == null) {
				String ownerName = extractOwnerNameFromBattleText(pokemonFullText);
				if (ownerName != null) {
					side = determineSideFromTrainerName(ownerName);
				}
			}
			// If still no determination and there is no owner prefix, assume the opponent's Pokemon.
			if (side == null && !hasOwnerPrefix(pokemonFullText)) {
				// Any non-null full text without an owner prefix ends here as "opponent". The
				// party-set fallback below is therefore reached only when the full text is null or
				// has a prefix that did not resolve.
				side = "opponent";
			}
		}
		// Last resort: party membership sets
		if (side == null && pokemonLower != null) {
			String lowerSpecies = pokemonLower.toLowerCase(java.util.Locale.ROOT);
			// The player set is checked first, so a species present in both sets resolves to
			// "player".
			if (localPlayerPokemon.contains(lowerSpecies) || (normalizedSpecies != null && localPlayerPokemon.contains(normalizedSpecies))) {
				side = "player";
			} else if (opponentPokemon.contains(lowerSpecies) || (normalizedSpecies != null && opponentPokemon.contains(normalizedSpecies))) {
				side = "opponent";
			}
		}
		return side;
	}
	
	/**
	 * Check if the pokemonfullText contains an owner prefix (e.g., "Red's Charizard", "Red de ...", etc.).
	 * Localization-agnostic: we must not rely on English-only wording like "opposing".
	 */
	private static boolean hasOwnerPrefix(String pokemonFullText) {
		if (pokemonFullText == null) return false;
		// This is a plain substring test. Any name that happens to contain " de ", " von ", " di "
		// or "'s " counts as prefixed.
		return pokemonFullText.contains("'s ") ||
			   pokemonFullText.contains(" de ") ||
			   pokemonFullText.contains(" von ") ||
			   pokemonFullText.contains(" di ");
	}

	/**
	 * Best-effort extraction of the trainer/owner name from a battle text string.
	 * Handles patterns like "Player's Charizard", "Charizard di Player", etc.
	 */
	private static String extractOwnerNameFromBattleText(String pokemonFullText) {
		if (pokemonFullText == null) return null;
		int apostropheIdx = pokemonFullText.indexOf("'s ");
		// In the English form the owner comes before the marker. The other forms put it after the
		// marker. "Red's Charizard" gives "Red" and "Charizard di Red" gives "Red". A marker at
		// index 0 is not treated as an owner.
		if (apostropheIdx > 0) {
			return pokemonFullText.substring(0, apostropheIdx);
		}
		// Try " de " (Spanish/Portuguese)
		int deIdx = pokemonFullText.indexOf(" de ");
		if (deIdx > 0) {
			return pokemonFullText.substring(deIdx + 4);
		}
		// Try " von " (German)
		int vonIdx = pokemonFullText.indexOf(" von ");
		if (vonIdx > 0) {
			return pokemonFullText.substring(vonIdx + 5);
		}
		// Try " di " (Italian)
		int diIdx = pokemonFullText.indexOf(" di ");
		if (diIdx > 0) {
			return pokemonFullText.substring(diIdx + 4);
		}
		return null;
	}

	/**
	 * Delegate trainer -> side resolution to shared helper so player lookups are localization-safe.
	 */
	private static String determineSideFromTrainerName(String trainerName) {
		// A blank or null trainer name never reaches the battle lookup.
		if (trainerName == null || trainerName.isBlank()) return null;
		try {
			ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
			String resolved = BattleSideHelper.resolveTrainerSide(battle, trainerName);
			if (resolved != null && !resolved.isBlank()) return resolved;
		} catch (Throwable ignored) {
		}
		// Fallback to cached local trainer name only (no English side words).
		return (localPlayerName != null && trainerName.equalsIgnoreCase(localPlayerName)) ? "player" : null;
	}

	/**
	 * Extract the pure species/name portion from a sided key.
	 * Input format: side_speciesOrPayloadKey
	 */
	private static String extractNameFromSidedKey(String sidedKey) {
		if (sidedKey == null) return null;
		int idx = sidedKey.indexOf('_');
		// Splits at the first underscore, so a name that itself contains one survives:
		// "player_mr_mime" gives "mr_mime". A key with no underscore is returned unchanged.
		return idx >= 0 ? sidedKey.substring(idx + 1) : sidedKey;
	}


	private static String readStringToggle(String systemPropertyName, String envVarName, String defaultValue) {
		try {
			// The system property wins over the environment variable. Blank values count as unset
			// and are skipped. Set values are trimmed.
			String prop = System.getProperty(systemPropertyName);
			if (prop != null && !prop.isBlank()) {
				return prop.trim();
			}
		} catch (Throwable ignored) {
			// ignore
		}

		try {
			String env = System.getenv(envVarName);
			if (env == null || env.isBlank()) {
				// If either source throws, or neither is set, the caller's default is returned.
				return defaultValue;
			}
			return env.trim();
		} catch (Throwable ignored) {
			return defaultValue;
		}
	}

	private static boolean shouldDebugLogKey(String key) {
		try {
			if (!translationKeyDebugLogging) return false;
			if (key == null) return false;
			// A blank or missing filter logs every key.
			if (translationKeyDebugFilter == null || translationKeyDebugFilter.isBlank()) return true;
			String f = translationKeyDebugFilter.toLowerCase(java.util.Locale.ROOT);
			// "battle" is shorthand for the "cobblemon.battle" prefix. Any other filter is a
			// case-insensitive substring match on the key.
			return f.equals("battle") ? key.toLowerCase(java.util.Locale.ROOT).contains("cobblemon.battle")
				: key.toLowerCase(java.util.Locale.ROOT).contains(f);
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static boolean readBooleanToggle(String systemPropertyName, String envVarName, boolean defaultValue) {
		try {
			String prop = System.getProperty(systemPropertyName);
			if (prop != null && !prop.isBlank()) {
				// A property that is set overrides the default, and only "true" (ignoring case)
				// gives true. "-Dbattleextras.debugKeys=yes" disables logging even if the default
				// were true.
				return Boolean.parseBoolean(prop.trim());
			}
		} catch (Throwable ignored) {
			// ignore
		}
		try {
			String env = System.getenv(envVarName);
			if (env == null || env.isBlank()) return defaultValue;
			return Boolean.parseBoolean(env.trim());
		} catch (Throwable ignored) {
			return defaultValue;
		}
	}

	// === Cache for CobblemonClient singleton and getBattle() method ===
	private static Class<?> cachedCobblemonClientClass = null;
	private static Object cachedCobblemonClientInstance = null;
	private static java.lang.reflect.Method cachedGetBattleMethod = null;
	/**
	 * Guards one-time lookup of the CobblemonClient class, instance and getBattle method.
	 */
	private static boolean reflectionCacheInitialized = false;

	// Accessor names tried reflectively on message objects
	private static final String[] ACCESSOR_METHOD_NAMES = new String[]{"getComponent", "component", "getText", "getMessage", "getContents",
			"contents", "getArgs", "args"};
	private static final String[] DEBUG_ACCESSOR_METHOD_NAMES = new String[]{"getMessage", "getComponent", "message", "component", "getText",
			"text"};
	// Reflection lookup caches (found methods and known misses per class)
	private static final Map<Class<?>, Map<String, Method>> methodCache = new ConcurrentHashMap<>();
	/**
	 * Records method names already missing per class, so failed reflective lookups are not retried
	 * on every message.
	 */
	private static final Map<Class<?>, Set<String>> methodNotFoundCache = new ConcurrentHashMap<>();

	// Ability popup de-duplication
	private static final ConcurrentHashMap<String, Long> recentAbilityPopups = new ConcurrentHashMap<>();
	/**
	 * An ability popup repeated for the same key within 1.5 seconds is treated as a duplicate.
	 */
	private static final long ABILITY_POPUP_DEDUPE_WINDOW_MS = 1500L;
	/**
	 * Volatile so a timestamp written on one thread is visible when another thread checks the
	 * 2-second suppression window.
	 */
	private static volatile long lastAbilityPopupFromKeyMs = 0L;
	private static final long SUPPRESS_LEGACY_ABILITY_WINDOW_MS = 2000L;

	// Water Sport / Mud Sport turn counters
	private static int waterSportTurns = 0;
	private static int mudSportTurns = 0;
	
	public static void onBattleTranslatableMessage(net.minecraft.class_2588 message) {
		try {
			if (message == null) return;
			// Debug: confirm this hook is firing (helps diagnose missing TK(packet) lines)
			if (translationKeyDebugLogging) {
				long now = System.currentTimeMillis();
				// Confirms the hook fires at most once every 2 seconds, regardless of the filter.
				if (now - lastPacketHookDebugMs > 2000L) {
					lastPacketHookDebugMs = now;
					try { CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] BattleMessageHandler hook is firing (TranslatableContents packets observed). If you still don't see TK(packet) lines, your debug filter is excluding them."); } catch (Throwable ignored) {}
				}
			}
			// Debug: optionally log translation keys from the dedicated BattleMessage packet (not chat state).
			if (!shouldDebugLogKey(message.method_11022())) {
				// Rate-limited visibility: if enabled but filtered, show the most recent filtered key once / 2s.
				if (translationKeyDebugLogging) {
					try {
						long now = System.currentTimeMillis();
						// Both conditions must hold: 2 seconds have passed and the key differs
						// from the last excluded key logged. The same excluded key arriving
						// repeatedly is logged only once until a different one is logged.
						if (now - lastPacketFilteredKeyDebugMs > 2000L && (lastFilteredKey == null || !lastFilteredKey.equals(message.method_11022()))) {
							lastPacketFilteredKeyDebugMs = now;
							lastFilteredKey = message.method_11022();
							String f = translationKeyDebugFilter == null ? "" : translationKeyDebugFilter;
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Debug filter '{}' excluded key: {}", f, message.method_11022());
						}
					} catch (Throwable ignored) {}
				}
			} else {
				// Two streams: a rate-limited compact line and a per-packet line.
				// Compact per-packet key + arg count, rate-limited and skipping repeated keys.
				try {
					long now = System.currentTimeMillis();
					// Same scheme as the excluded-key line but on a 250 ms window. This line is
					// rate-limited while the detailed line below is not.
					if (now - lastPacketKeyInfoMs > 250L && (lastInfoKey == null || !lastInfoKey.equals(message.method_11022()))) {
						lastPacketKeyInfoMs = now;
						lastInfoKey = message.method_11022();
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TKi(packet): {} args={}", message.method_11022(), (message.method_11023() != null ? message.method_11023().length : 0));
					}
				} catch (Throwable ignored) {}
				// Detailed packet line for every logged key.
				try {
					// Logged for every packet whose key passes the filter, with the argument count
					// (0 when args is null).
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK(packet): {} args={}", message.method_11022(), (message.method_11023() != null ? message.method_11023().length : 0));
				} catch (Throwable ignored) {}
			}
			
			// Forward to ItemAbilityTracker for top-middle popup system
			try {
				// ItemAbilityTracker sits in the outer try. If it throws, none of the listeners
				// below run for this message. A throw inside the inner block skips only the
				// listeners after it. Neither case stops processTranslatableMessage.
				ItemAbilityTracker.onMessage(message.method_11022(), message.method_11023());
				try {
				// Raw key/argument dump when cbeplus.debug is set
				if (Boolean.getBoolean("cbeplus.debug")) {
						StringBuilder dump = new StringBuilder("[BXM] ").append(message.method_11022());
						if (message.method_11023() != null) {
							for (Object a : message.method_11023()) {
							dump.append(" | ").append(a instanceof class_2561 t ? t.getString() : String.valueOf(a));
							}
						}
						System.out.println(dump);
					}
				// Listeners are called in this fixed order with the same key and args. Reordering
				// changes which ones are skipped when an earlier one throws.
				BuildInference.onMessage(message.method_11022(), message.method_11023());
					ModifierChips.onMessage(message.method_11022(), message.method_11023());
					BattleCounters.onMessage(message.method_11022(), message.method_11023());
				VolatileTracker.onMessage(message.method_11022(), message.method_11023());
					BattleRecap.onMessage(message.method_11022(), message.method_11023());
					PartyInfoSideRenderer.onBattleMessage(message.method_11022(), message.method_11023());
					SpectatorStripRenderer.onMessage(message.method_11022(), message.method_11023());
					MegaTracker.onMessage(message.method_11022(), message.method_11023());
					BattleHpLog.onMessage(message.method_11022(), message.method_11023());
				} catch (Throwable ignore) {}
			} catch (Throwable ignore) {}
			
			// Runs after all forwarding, so every listener sees a message before this class's own
			// parsing handles it.
			processTranslatableMessage(message);

			// Court Change: when this key arrives, swap the player/opponent side conditions.
			//   cobblemon.battle.activate.courtchange
			try {
				String key = message.method_11022();
				// Matched by suffix so the key's namespace prefix does not matter. The swap runs
				// after processTranslatableMessage has handled the same message.
				if (key != null && key.endsWith("activate.courtchange")) {
					swapSideConditions();
				}
			} catch (Throwable ignored) {}
		} catch (Throwable ignore) {
		}
	}

	/**
	 * Swap the local/opposing side condition maps (hazards, screens, tailwind).
	 * They are stored under canonical "player"/"opponent" keys and can be swapped in-place.
	 */
	public static void swapSideConditions() {
		// Only the "player" and "opponent" entries move. Any other keys in these maps, such as
		// "unknown", stay where they are.
		swapSideEntries(hazards);
		swapSideEntries(screens);
		// Tailwind stores one Integer per side, so it is swapped by hand the same way.
		Integer p = tailwind.remove("player");
		Integer o = tailwind.remove("opponent");
		if (o != null) tailwind.put("player", o);
		if (p != null) tailwind.put("opponent", p);
	}

	private static <T> void swapSideEntries(Map<String, T> map) {
		// Both entries are removed before either is put back. A one-sided entry therefore moves
		// instead of being copied. If only "player" held Stealth Rock, afterwards only "opponent"
		// does.
		T player = map.remove("player");
		T opp = map.remove("opponent");
		if (opp != null) map.put("player", opp);
		if (player != null) map.put("opponent", player);
	}

	public static String[] resolvePokemonSideAndSpecies(Object[] args, int idx) {
		try {
			RevealedPokemonContext context = resolveRevealedPokemonContext(args, idx);
			// Gives a two-element array {side, speciesId}. It returns null when no context is
			// found or when any exception occurs.
			return context == null ? null : new String[]{context.side(), context.speciesId()};
		} catch (Throwable ignored) {
			return null;
		}
	}

	public static boolean isWeatherRockKnown() {
		return hasWeatherRock;
	}

	public static boolean isLightClayKnown() {
		return hasLightClay;
	}

}
