package name.modid.client;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.battlelog.BattleLogEntry;
import name.modid.client.battlelog.BattleLogManager;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to battle translation keys and their arguments from Cobblemon's battle messages, and
 * keeps the battle state seen through them in static fields shared by the whole client, so only
 * one battle is tracked at a time. The maps and sets are concurrent, but the int and boolean fields
 * are plain statics with no synchronization. Every field added to this class must also be cleared
 * in reset(), or it carries over into the next battle.
 *
 * Per-Pokemon maps use the key from makeSidedKey(side, lowercase name), or the bare lowercase name
 * (the older unsided form) when no side could be found; for that reason, removals clear both
 * forms. Keys are compared as plain strings, so writers and readers must lower-case names in the
 * same way for a lookup to hit. ConcurrentHashMap rejects null keys, which is why every getter
 * checks for a null name before lowercasing and looking up. For the Boolean maps only the presence
 * of a key matters, never its value: a missing key reads as false.
 *
 * The gimmick parsing records which side used a gimmick, and stores tera types and mega types
 * under plain and side-qualified species keys; it only ever adds entries, never removes them.
 */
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
	 * Holds one argument's side, lowercase species id and rendered text. Any of these fields may
	 * be null or blank.
	 * Side, species id and full text of a revealed Pokemon; a record, so equality and hash compare
	 * all three fields.
	 */
	private record RevealedPokemonContext(String side, String speciesId, String fullText) {}

	// Context captured when a stat-swapping move is used
	/**
	 * This holds the user and target recorded when a swap move is used, so that a later swapboost
	 * message missing its target can still be applied.
	 */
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
	/** Active weather, or empty when none. */
	private static String currentWeather = "";
	private static int weatherTurns = 0;
	// Flag to skip decrementing weather on the turn it was set
	private static boolean weatherJustSet = false;
	
	// Terrain  
	/**
	 * Empty means no terrain. decrementTerrainTurnsIfActive resets it to empty when its count runs
	 * out.
	 */
	private static String currentTerrain = "";
	private static int terrainTurns = 0;
	/**
	 * Compared against the current turn to derive terrainTurns.
	 * Compared with currentTurnNumber so the turn the terrain appears is not counted.
	 */
	private static int terrainStartTurn = 0; // Tracks when terrain started
	
	// Stat Stages (per pokemon, per stat: -6 to +6)
	/**
	 * The outer key is either a sided key from makeSidedKey or a bare lowercase species kept as a
	 * fallback form. Faint handling removes both forms.
	 * Keys come from buildPrimaryStatStageStorageKey. replaceTrackedStages writes stages clamped
	 * to -6..6 and removes a key rather than leaving an empty map.
	 */
	private static final Map<String, Map<String, Integer>> statStages = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Baton Pass: cached stat stages
	// When a pokemon uses Baton Pass, its boosts are saved here and transferred to the new pokemon
	/**
	 * This is keyed by "player" or "opponent". An empty map means Baton Pass was used with no
	 * stages to pass. Each entry is consumed by the next switch-in on that side.
	 */
	private static final Map<String, Map<String, Integer>> pendingBatonPassStats = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Screens: Reflect, Light Screen, Aurora Veil
	// side -> screen -> turns remaining
	private static final Map<String, Map<String, Integer>> screens = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Hazards: Stealth Rock, Spikes, Toxic Spikes, Sticky Web
	// side -> hazard -> layers
	/**
	 * The Ghost-type Curse is also stored here, as a one-layer "Curse" hazard.
	 */
	private static final Map<String, Map<String, Integer>> hazards = new java.util.concurrent.ConcurrentHashMap<>();
	// Ghost-type "Curse" volatile status (applied when a Ghost uses Curse and sacrifices 50% HP)
	// Ghost-type Curse targets per side, stored as lowercase storage keys.
	private static final java.util.Map<String, java.util.Set<String>> ghostCurseTargetsBySide = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Leech Seed state
	// Volatile status tracking - keyed by side and species name
	private static final Map<String, Boolean> leechSeeded = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Ingrain state (negates forced switches)
	/** Ingrain - pokemon is rooted and grounded */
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
	/**
	 * Maps a side ("player" or "opponent") to the Tailwind turns it has left, and has no entry
	 * while Tailwind is inactive.
	 */
	private static final Map<String, Integer> tailwind = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Terastallize state (Gen 9 Tera mechanic: which side has Terastallized)
	// Each side can Terastallize 1 Pokemon per battle
	// Track which Pokémon have terastallized (maps Pokémon species key -> tera type)
	private static final Map<String, String> terastallized = new java.util.concurrent.ConcurrentHashMap<>(); // side -> tera type
	
	// Soaked state
	// Track which Pokemon are soaked (Water type added)
	// Key: lowercase Pokemon name (e.g., "magikarp"), Value: true if soaked
	private static final Map<String, Boolean> soaked = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Burn Up state (user lost Fire type)
	// Key: lowercase Pokemon name (e.g., "heatran"), Value: true if burned up
	private static final Map<String, Boolean> burnedUp = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Double Shock state (user lost Electric type)
	// Key: lowercase Pokemon name (e.g., "zekrom"), Value: true if double shocked
	private static final Map<String, Boolean> doubleShocked = new java.util.concurrent.ConcurrentHashMap<>();

	// Pending markers for Burn Up / Double Shock, resolved to the exact battle Pokemon later.
	private static String pendingBurnUpPokemon = null;      // sidedKey (species)
	private static String pendingDoubleShockPokemon = null; // sidedKey (species)
	// Tracked side for Burn Up/Double Shock, keyed by lowercase species name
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
	// Key: lowercase Pokemon name, Value: turn number when Roost was used
	/**
	 * The value is the lastTurnNumber at the time Roost was used, not a flag.
	 */
	private static final Map<String, Integer> roosted = new java.util.concurrent.ConcurrentHashMap<>(); // pokemon -> turn when roost ends
	
	// Magnet Rise tracking (5 turns, Ground-type immunity)
	/**
	 * Magnet Rise - pokemon -> turns remaining
	 * Integer-valued, unlike the Boolean flag maps above, so clearing uses the same name match but
	 * the read paths must compare the number.
	 */
	private static final Map<String, Integer> magnetRise = new java.util.concurrent.ConcurrentHashMap<>(); // pokemon -> turn when magnet rise ends
	// Pending Magnet Rise pokemon name
	private static String pendingMagnetRisePokemon = null;
	
	// Telekinesis tracking (3 turns, Ground-type immunity)
	/** Telekinesis - pokemon -> turns remaining */
	private static final Map<String, Integer> telekinesis = new java.util.concurrent.ConcurrentHashMap<>(); // pokemon -> turn when telekinesis ends
	// Pending Telekinesis message
	private static String pendingTelekinesisMessage = null;
	
	// Heal Block tracking (5 turns, prevents healing)
	// active while > 0
	/** Heal Block - pokemon -> turns remaining */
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
	// Track which Pokemon have changed types via abilities (e.g., Protean, Libero) or moves
	// Key: lowercase Pokemon name, Value: the new type after transformation
	/**
	 * Holds one type name, capitalized as "Water".
	 */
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
	 * The sixteen types a Hidden Power type can be inferred as. Normal and fairy are not listed,
	 * so they never become candidates. Candidate sets keep this array's order.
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
	// Track which Pokemon have added a second type via moves (e.g., Forest's Curse, Trick-or-Treat)
	// Key: lowercase Pokemon name (e.g., "decidueye"), Value: the additional type (e.g., "Grass")
	/**
	 * One added type per key; a later typeadd replaces it.
	 */
	private static final Map<String, String> addedTypes = new java.util.concurrent.ConcurrentHashMap<>(); // pokemon -> added type
	/**
	 * Only one Hidden Power use can be pending at a time. A second use before resolution replaces
	 * the first.
	 * Set by Hidden Power usage. It is cleared by any other move and by immune, miss, fail, damage
	 * and hitcount messages; super-effective and resisted results resolve it.
	 * Only one pending context exists at a time. A new move usage replaces it, and the next effect
	 * consumes it, so an effect line is always matched to the most recent tracked usage.
	 */
	private static HiddenPowerPendingContext pendingHiddenPowerContext = null;

	// Reflect Type tracking
	// Track Pokemon that used Reflect Type (target name)
	// Key: lowercase Pokemon name, Value: target lowercase Pokemon name
	/**
	 * The value is the copied Pokemon's storage key, not a type name.
	 */
	private static final Map<String, String> reflectTypes = new java.util.concurrent.ConcurrentHashMap<>(); // pokemon -> copied type

	// Pending context for stat-swapping moves (to avoid tagging the wrong target Pokemon).
	/**
	 * This holds at most one pending swap. A new move use overwrites it, and a completed swap or a
	 * failed recording clears it.
	 */
	private static SwapBoostPendingContext pendingSwapBoostContext = null;
	private static String pendingAddedType = null;
	private static String pendingReflectTypePokemon = null;
	private static String pendingReflectTypeTarget = null;
	
	// Smack Down tracking (forced grounding - prevents Flying-type escape)
	// Smack Down / Thousand Arrows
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
	// active while > 0
	/** Embargo - pokemon -> turns remaining */
	private static final Map<String, Integer> embargo = new java.util.concurrent.ConcurrentHashMap<>();
	
	// Perish Song - all Pokemon faint after 3 turns (turn counter counts down)
	private static int perishSongTurns = 0;
	/**
	 * Recorded with perishSongTurns so the countdown can be tied to the turn it began.
	 * Reset to 0 when the count reaches 0.
	 */
	private static int perishSongStartTurn = 0;
	
	// Light Clay - extends screens from 5 to 8 turns
	/**
	 * A single flag shared by both sides. Once set, screens that reach 0 are no longer extended.
	 */
	private static boolean hasLightClay = false;
	
	// === Mega tracking ===
	// Stores the Pokemon currently Mega Evolved (so we can tag with Mega line)
	// Track megaEvolved Pokemon and their new types
	// Key: lowercase Pokemon name (e.g., "charizard"), Value: list of types (e.g., ["Fire", "Dragon"])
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
	// Pokemon name -> (move name -> [currentPP, maxPP])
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
	/**
	 * This is the highest turn number accepted so far. Turn keys at or below it do not change the
	 * counter.
	 */
	private static int lastTurnNumber = 0;
	/**
	 * Compared with terrainStartTurn and perishSongStartTurn to skip the turn an effect began.
	 */
	private static int currentTurnNumber = 0;
	private static int playerPokemonCount = 0;
	private static int opponentPokemonCount = 0;
	private static String lastPokemonName = null;
	/**
	 * Stores the display name as received, not lowercased.
	 */
	private static String currentActivePlayerPokemon = null;
	private static String currentActiveOpponentPokemon = null;
	private static String pendingStatMessage = null;
	private static long lastMessageTime = 0L;
	
	// Message buffering
	/**
	 * Holds text fragments until terminal punctuation arrives or a later message comes more than
	 * 100 ms after the last one.
	 */
	private static final StringBuilder messageBuffer = new StringBuilder();
	private static long lastBufferMessageTime = 0L;
	/**
	 * Same 100 ms window for the general message buffer, compared against lastBufferMessageTime.
	 */
	private static final long MESSAGE_BUFFER_TIMEOUT = 100L;

	// Cached local player name
	private static String localPlayerName = null;
	
	// Local unit cache of party Pokemon for ally/opponent determination
	// Local player's Pokemon species (for side inference when owner prefix is missing)
	/**
	 * Holds lowercase species; a species moves out of opponentPokemon when it is seen on the
	 * player side.
	 * Both sets are only ever queried with a lowercased name, so entries must be stored lowercased
	 * or they will never match.
	 */
	private static final java.util.Set<String> localPlayerPokemon = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private static final java.util.Set<String> opponentPokemon = java.util.concurrent.ConcurrentHashMap.newKeySet();
	
	// Pokemon-to-side mapping. Supports both full text and normalized species names.
	// Tracks owner/actor text seen in battle messages (e.g. "Player's Bulbasaur") so we can
	// reliably determine a usage side even when labels are nested inside translatable component args.
	/**
	 * Keys are lowercase full Pokemon text and canonical species names, and values are "player" or
	 * "opponent". An entry is only added when its key is absent.
	 */
	private static final java.util.Map<String, String> ownerTextToSide = new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * Lowercased species name or sided key -> item id. An empty string marks a Pokemon already
	 * checked and found without an item, which stops captureHeldItemIfNeeded from querying again.
	 */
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
	/**
	 * Mud Sport turns remaining. Like Water Sport, this counts down and stops at 0.
	 */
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

	// Transform packet
	public static void onBattleTransformPacket(BattleTransformPokemonPacket packet) {
		try {
			// Throwable is caught below so a failure here never escapes into the packet handler.
			if (packet == null) return;
			
			// Mega detection is left to message parsing; the packet is only logged here
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Transform packet received - PNX: {} (NOT marking as mega - handled by message parsing)", packet.getPnx());
			
		} catch (Throwable t) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error processing transform packet", t);
		}
	}
	
	/**
	 * The flag is set only after all three lookups succeed, so any failure leaves it false and
	 * tick() retries on every call.
	 */
	private static void initReflectionCache() {
		if (reflectionCacheInitialized) return;
		try {
			cachedCobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
			Field instanceField = cachedCobblemonClientClass.getField("INSTANCE");
			cachedCobblemonClientInstance = instanceField.get(null);
			cachedGetBattleMethod = cachedCobblemonClientInstance.getClass().getMethod("getBattle");
			reflectionCacheInitialized = true;
		} catch (Exception e) {
			// Silently fail - will retry next tick
		}
	}
	
	public static void tick() {
		tickCounter++;
		
		try {
			class_310 mc = class_310.method_1551();
			// With no local player, a battle that is still subscribed is torn down before
			// returning.
			if (mc.field_1724 == null) {
				if (subscribed) {
					reset();
				}
				return;
			}
			
			// Store local player name once
			if (localPlayerName == null && mc.field_1724.method_5477() != null) {
				localPlayerName = mc.field_1724.method_5477().getString();
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Local player name: {}", localPlayerName);
			}
			
			// Get battle object via reflection - USE CACHED REFLECTION
			initReflectionCache();
			if (!reflectionCacheInitialized || cachedGetBattleMethod == null || cachedCobblemonClientInstance == null) {
				return;
			}
			
			Object battle = cachedGetBattleMethod.invoke(cachedCobblemonClientInstance);
			
			// Battle ended or is not available: clear state only if we had subscribed.
			if (battle == null) {
				if (subscribed) {
					reset();
				}
				return;
			}
			
			// Check if this is a different battle
			if (battle != lastBattle) {
				// Skips reset for the very first battle, when nothing is recorded yet and nothing
				// is subscribed.
				if (lastBattle != null || subscribed) {
					reset();
				}
				lastBattle = battle;
				subscribed = false;
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] New battle detected!");
				
				// Check player's team for Weather Rock on battle start
				checkPlayerWeatherRock(battle);
				
				// Check player's team for Light Clay on battle start
				checkPlayerLightClay(battle);
				
				// Extract opponent Pokemon from battle object
				extractOpponentPokemonFromBattle(battle);
			}
			
			// Subscribe if not already
			if (!subscribed) {
				// If subscribing fails, subscribed stays false, so this is attempted again on each
				// tick until it succeeds.
				subscribeToMessages(battle);
			}
			
		} catch (Exception e) {
			// Ignore errors
		}
	}
	
	private static void subscribeToMessages(Object battle) {
		try {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribing via reflection");
			
			// Get messages queue
			java.lang.reflect.Method getMessages = battle.getClass().getMethod("getMessages");
			Object messageQueue = getMessages.invoke(battle);
			
			// Find subscribe method
			java.lang.reflect.Method subscribeMethod = null;
			// The first public one-argument "subscribe" is taken. getMethods has no defined order,
			// so with overloads the choice is not fixed.
			for (java.lang.reflect.Method m : messageQueue.getClass().getMethods()) {
				if (m.getName().equals("subscribe") && m.getParameterCount() == 1) {
					subscribeMethod = m;
					break;
				}
			}
			
			if (subscribeMethod == null) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No subscribe method found");
				return;
			}
			
			// Create Kotlin Function1 proxy
			Class<?> function1Class = Class.forName("kotlin.jvm.functions.Function1");
			
			// Cache Kotlin Unit reference - needed for ALL proxy invocations
			final Object kotlinUnit;
			try {
				Class<?> unitClass = Class.forName("kotlin.Unit");
				kotlinUnit = unitClass.getField("INSTANCE").get(null);
			} catch (Exception e) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Failed to cache Kotlin Unit");
				return;
			}
			
			Object function1Proxy = java.lang.reflect.Proxy.newProxyInstance(
				function1Class.getClassLoader(),
				new Class<?>[]{function1Class},
				(proxy, method, args) -> {
					// Only the single-argument invoke forwards a message; any other call on the
					// proxy is answered without processing.
					if (method.getName().equals("invoke") && args != null && args.length == 1) {
						Object msg = args[0];
						processMessage(msg);
					}
					// The Kotlin caller expects a Unit result, so the proxy must return it for
					// invoke. It returns the same Unit for every other method called on the proxy
					// as well.
					return kotlinUnit; // Use cached Unit
				}
			);
			
			// Subscribe
			subscribeMethod.invoke(messageQueue, function1Proxy);
			// Set only once the subscribe call returns normally. An exception leaves it false so
			// tick() retries.
			subscribed = true;
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribed successfully!");
			
		} catch (Exception e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribe error: {}", e.getMessage(), e);
		}
	}
	
	// OPTIMIZED: Cached reflection for message processing
	private static void processMessage(Object msg) {
		try {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] processMessage called with: {}",
					msg != null ? msg.getClass().getName() : "null");
			// When translation-key diagnostics are enabled, log translation keys
			// read directly from the message object's accessors.
			if (translationKeyDebugLogging) {
				try {
					// Runs only when diagnostics are on, and any failure per accessor is swallowed
					// so message processing continues.
					for (String m : DEBUG_ACCESSOR_METHOD_NAMES) {
						try {
							Method method = getCachedMethod(msg.getClass(), m);
							if (method != null) {
								Object r = method.invoke(msg);
								if (r instanceof class_2561 c) {
									var tc0 = tryGetTranslatableContents(c);
									if (tc0 != null && shouldDebugLogKey(tc0.method_11022())) {
										CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK(direct:{}): {} args={}",
												m, tc0.method_11022(), tc0.method_11023() != null ? tc0.method_11023().length : 0);
									}
								}
							}
						} catch (Throwable ignored) {}
					}
				} catch (Throwable ignored) {}
			}
			
			// Translation keys are handled for every message, including those whose text turns out
			// empty below.
			List<class_2588> foundKeys = extractAllTranslatableContents(msg);
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found {} translation keys in message", foundKeys.size());
			
			for (class_2588 tc : foundKeys) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing key: {}", tc.method_11022());

				// Filtered debug capture: only enabled keys are logged.
				if (shouldDebugLogKey(tc.method_11022())) {
					try {
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK: {} args={}", tc.method_11022(), tc.method_11023() != null ? tc.method_11023().length : 0);
					} catch (Throwable ignored) {}
				}
				processTranslatableMessage(tc);
			}
			
			// BUFFER: Get raw message text
			String text = extractTextFromFormattedCharSequence(msg);
			// Empty text never touches the buffer or its timestamp.
			if (text == null || text.isEmpty()) {
				return;
			}
			
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Raw message: '{}'", text);
			
			// Time-based buffering: if last message was > 100ms ago, flush buffer
			long currentTime = System.currentTimeMillis();
			// A fragment arriving more than 100 ms after the previous one starts a new message, so
			// the old buffer is sent first. For example, "Pikachu used" at t=1000 and
			// "Thunderbolt!" at t=1150 are logged as two messages. The flush only happens when a
			// later message arrives, so a stale fragment waits until then.
			if (messageBuffer.length() > 0 && (currentTime - lastBufferMessageTime) > 100) {
				String bufferedMsg = messageBuffer.toString();
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing buffered: '{}'", bufferedMsg);
				BattleLogger.addBattleMessage(bufferedMsg);
				messageBuffer.setLength(0);
			}
			
			// Add to buffer
			if (messageBuffer.length() > 0) {
				messageBuffer.append(" "); // Space between parts
			}
			// Fragments are trimmed and joined with single spaces, so the logged line has no
			// doubled whitespace at the joins.
			messageBuffer.append(text.trim());
			lastBufferMessageTime = currentTime;
			
			// Process if this looks like a terminal message
			String trimmed = text.trim();
			// Only text ending in "!", "." or "?" completes a message. Fragments without that
			// punctuation stay buffered and are joined to whatever follows within 100 ms.
			if (trimmed.endsWith("!") || trimmed.endsWith(".") || trimmed.endsWith("?")) {
				String bufferedMsg = messageBuffer.toString();
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing complete: '{}'", bufferedMsg);
				BattleLogger.addBattleMessage(bufferedMsg);
				messageBuffer.setLength(0);
			}
			
		} catch (Exception e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Process error: {}", e.getMessage(), e);
		}
	}
	
	private static java.util.List<class_2588> extractAllTranslatableContents(Object msg) {
		java.util.List<class_2588> out = new java.util.ArrayList<>();
		// Identity comparison is used so objects with custom equals are still visited
		// individually.
		java.util.Set<Object> visited = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
		try {
			extractAllTranslatableContents0(msg, out, visited, 0);
		} catch (Throwable ignored) {}
		return out;
	}

	private static void extractAllTranslatableContents0(Object obj, java.util.List<class_2588> out, java.util.Set<Object> visited, int depth) {
		// Depth starts at 0, so at most seven levels are walked. The identity-based visited set
		// stops cycles and repeat visits, while equal but distinct objects are each still walked.
		if (obj == null || depth > 6) return;
		if (visited.contains(obj)) return;
		visited.add(obj);

		// Unwrap Minecraft Component tree (handles nested args)
		if (obj instanceof class_2561 c) {
			class_2588 tc = tryGetTranslatableContents(c);
			if (tc != null) {
				out.add(tc);
			}

			// Also walk translatable args (some payloads nest Components inside args)
			try {
				var contents = c.method_10851();
				// Arguments of a translatable component may themselves be Components, so each one
				// is walked one level deeper.
				if (contents instanceof class_2588 t) {
					Object[] args = t.method_11023();
					if (args != null) {
						for (Object a : args) {
							extractAllTranslatableContents0(a, out, visited, depth + 1);
						}
					}
				}
			} catch (Throwable ignored) {}

			// A Component is not searched through the accessor names below; only its translatable
			// arguments are descended into.
			return;
		}

		// Arrays
		if (obj.getClass().isArray()) {
			int len = java.lang.reflect.Array.getLength(obj);
			for (int i = 0; i < len; i++) {
				Object a = java.lang.reflect.Array.get(obj, i);
				extractAllTranslatableContents0(a, out, visited, depth + 1);
			}
			return;
		}

		// Iterables
		if (obj instanceof Iterable<?>) {
			for (Object a : (Iterable<?>) obj) {
				extractAllTranslatableContents0(a, out, visited, depth + 1);
			}
			return;
		}

		// Cobblemon message objects: try common accessors
		for (String m : ACCESSOR_METHOD_NAMES) {
			try {
				var method = getCachedMethod(obj.getClass(), m);
				if (method != null) {
					Object r = method.invoke(obj);
					extractAllTranslatableContents0(r, out, visited, depth + 1);
				}
			} catch (Throwable ignored) {}
		}
	}
	
	private static class_2588 tryGetTranslatableContents(class_2561 component) {
		try {
			if (component == null) return null;
			var contents = component.method_10851();
			if (!(contents instanceof class_2588 tc)) {
				return null;
			}
			return tc;
		} catch (Throwable ignored) {
			return null;
		}
	}
	
	/**
	 * This only finds public no-arg methods. A NoSuchMethodException is remembered per class so
	 * the lookup is never repeated, but any other failure is not cached and is retried on the next
	 * call.
	 */
	private static Method getCachedMethod(Class<?> clazz, String methodName) {
		// Check if we already know this method doesn't exist on this class
		java.util.Set<String> notFound = methodNotFoundCache.get(clazz);
		if (notFound != null && notFound.contains(methodName)) {
			return null; // Already tried and failed
		}
		
		// Check cache
		java.util.Map<String, Method> classMethods = methodCache.get(clazz);
		if (classMethods != null) {
			Method cached = classMethods.get(methodName);
			if (cached != null) {
				return cached;
			}
		}
		
		// Try to find the method
		try {
			Method method = clazz.getMethod(methodName);
			// Cache it
			methodCache.computeIfAbsent(clazz, k -> new java.util.concurrent.ConcurrentHashMap<>())
					   .put(methodName, method);
			return method;
		} catch (NoSuchMethodException e) {
			// Remember that this method doesn't exist
			methodNotFoundCache.computeIfAbsent(clazz, k -> java.util.concurrent.ConcurrentHashMap.newKeySet())
							   .add(methodName);
			return null;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Handles one translatable chat message. Every key goes to the battle logger and the
	 * Terastallization hook first. Only keys of the form cobblemon.battle.<type>[...] reach the
	 * dispatch on the third segment, parts[2], which updates the static battle state and the
	 * colorizer metadata.
	 */
	private static void processTranslatableMessage(class_2588 msg) {
		// The whole body sits in one try whose catch swallows every Throwable. A malformed
		// argument array ends processing of that message silently, and any state already changed
		// before the failure stays changed.
		try {
			String key = msg.method_11022();
			if (key == null) return;
			Object[] args = msg.method_11023();

			// split takes a regex, so the dot is escaped. For example,
			// "cobblemon.battle.weather.raindance.start" gives five parts, with parts[2] =
			// "weather", parts[3] = "raindance" and parts[4] = "start".
			String[] parts = key.split("\\.");

			// Feed existing battle logger (key + args -> readable message)
			BattleLogger.onBattleTranslationKey(key, args);

			// Terastallization keys are handled before the cobblemon.battle prefix checks below.
			if (isTerastallizationKey(key)) {
				// The key has to pass isTerastallizationKey only, not the cobblemon.battle prefix.
				// If a cobblemon.battle.terastallize key also matches,
				// tryApplyTerastallizationFromArgs runs both here and in the "terastallize" case,
				// so it has to tolerate a repeat call.
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TERA key hook: {} (args: {})", key, args == null ? 0 : args.length);
				tryApplyTerastallizationFromArgs(parts, args);
			}

			// If this looks like a switch/send-out event, log it
			if (key.contains("switch")) {
				CobblemonBattleInfoClient.debug("[processTranslatableMessage] SWITCH KEY: {} args={}", key, msg.method_11023() == null ? 0 : msg.method_11023().length);
			}
			// Debug logging for all messages if enabled
			if (translationKeyDebugLogging) {
				try {
					// Debug all potentially mega-related keys
					if (key.contains("mega") || key.contains("forme") || key.contains("transform")) {
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] MEGA DEBUG - Key: {} args: {}", key, msg.method_11023() == null ? 0 : msg.method_11023().length);
					}
					if (key.contains("switch") || key.contains("sendout") || key.contains("sent")) {
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SWITCH DEBUG - Key: {} args: {}", key, msg.method_11023() == null ? 0 : msg.method_11023().length);
						if (msg.method_11023() != null) {
							for (int i = 0; i < msg.method_11023().length; i++) {
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(msg.method_11023()[i]));
							}
						}
					}
				} catch (Throwable ignored) {}
			}

			// This must run before any parts[2] access. Keys with fewer than three segments leave
			// here, after the logger and Tera hook have already seen them.
			if (parts.length < 3) return;
			// Command keys look like cobblemon.battle.<type>.<action>
			if (!"cobblemon".equals(parts[0]) || !"battle".equals(parts[1])) return;

			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Battle TK: {} (args: {})", key, args == null ? 0 : args.length);

			// Log all switch-related keys for debugging
			if (key.contains("switch") || key.contains("withdraw") || key.contains("recall") || key.contains("return") || key.contains("sendout")) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SWITCH KEY: {} (args: {})", key, args == null ? 0 : args.length);
				if (args != null) {
					for (int i = 0; i < args.length; i++) {
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
					}
				}
			}

			// Debug focus energy and critical hit related keys
			if (key.contains("focus") || key.contains("pump") || key.contains("critical") || key.contains("crit")) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FOCUS/CRIT KEY DETECTED: {} (args: {})", key, args == null ? 0 : args.length);
				if (args != null) {
					for (int i = 0; i < args.length; i++) {
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
					}
				}
			}

			// Debug grounding-related keys
			if (key.contains("smack") || key.contains("ground") || key.contains("fell") || key.contains("gravity")) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] GROUNDING KEY DETECTED: {}", key);
				if (args != null) {
					for (int i = 0; i < args.length; i++) {
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
					}
				}
			}
			// Debug type change/burn/shock keys
			if (key.contains("burn") || key.contains("type") || key.contains("transform") || key.contains("shock")) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TYPE/BURN DEBUG - Key: {} (args: {})", key, args == null ? 0 : args.length);
				if (args != null) {
					for (int i = 0; i < args.length; i++) {
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
					}
				}
			}

			// Explicitly track switch.self message for player switches
			if (key.contains("switch.self") && args != null && args.length >= 1) {
				String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
				String fullText = safeExtractPlainText(args[0]);

				// Try to extract trainer from Component structure
				String ownerFromSwitch = null;
				// The owner is found only when args[0] is itself a cobblemon.battle.owned_pokemon
				// translation; its first argument is the trainer text. A bare Pokemon argument
				// leaves ownerFromSwitch null.
				if (args[0] instanceof class_2561 comp) {
					if (comp.method_10851() instanceof class_2588 trans) {
						CobblemonBattleInfoClient.debug("[SIDE_TRACK] switch.self translation key: '{}', args: {}",
							  trans.method_11022(), trans.method_11023().length);
						if (trans.method_11022().equals("cobblemon.battle.owned_pokemon") && trans.method_11023().length >= 1) {
							ownerFromSwitch = safeExtractPlainText(trans.method_11023()[0]);
						}
					}
				}

				if (speciesId != null) {
					String normalizedSpecies = speciesId.toLowerCase(Locale.ROOT);
					// switch.self is the local player's own send-out. A missing owner, or an owner
					// name that determineSideFromTrainerName cannot place, therefore falls back to
					// "player".
					String switchSide = (ownerFromSwitch != null) ? determineSideFromTrainerName(ownerFromSwitch) : "player";
					if (switchSide == null) {
						switchSide = "player";
					}

					// Only map the full text when owner information is present
					if (fullText != null && ownerFromSwitch != null) {
						String lowerFullText = fullText.toLowerCase(Locale.ROOT);
						ownerTextToSide.put(lowerFullText, switchSide); // Side-aware
						CobblemonBattleInfoClient.debug("[SIDE_TRACK] Mapped {} from switch with owner: '{}'", switchSide.toUpperCase(Locale.ROOT), lowerFullText);
					} else {
						CobblemonBattleInfoClient.debug("[SIDE_TRACK] Skipped mapping bare Pokemon name: '{}' (no owner info)", fullText);
					}

					// Add to the appropriate set
					if ("player".equals(switchSide)) {
						localPlayerPokemon.add(normalizedSpecies);
						opponentPokemon.remove(normalizedSpecies); // disambiguate if previously thought opponent
						if (fullText != null) {
							// Both the lowercase species id and the lowercase full text go into
							// the set, so a later membership check hits with either form.
							localPlayerPokemon.add(fullText.toLowerCase(Locale.ROOT));
						}
						CobblemonBattleInfoClient.debug("[SIDE_TRACK] Added to localPlayerPokemon: '{}', '{}'", speciesId, fullText);
						// Update active Pokemon tracker
						currentActivePlayerPokemon = speciesId;
						CobblemonBattleInfoClient.debug("[SIDE_TRACK] Player active Pokemon set to: '{}'", speciesId);
					} else {
						opponentPokemon.add(normalizedSpecies);
						if (fullText != null) {
							opponentPokemon.add(fullText.toLowerCase(Locale.ROOT));
						}
						BattleMessageColorizer.registerOpponentPokemon(speciesId);
						CobblemonBattleInfoClient.debug("[SIDE_TRACK] Added to opponentPokemon: '{}', '{}'", speciesId, fullText);
						// Update active Pokemon tracker
						currentActiveOpponentPokemon = speciesId;
						CobblemonBattleInfoClient.debug("[SIDE_TRACK] Opponent active Pokemon set to: '{}'", speciesId);
					}

					// Baton Pass: restore stats if this Pokemon is coming in via Baton Pass
					Map<String, Integer> batonStats = pendingBatonPassStats.remove(switchSide);
					if (batonStats != null && !batonStats.isEmpty()) {
						String newStatKey = buildPrimaryStatStageStorageKey(switchSide, speciesId, speciesId, fullText);
						Map<String, Integer> newStats = statStages.computeIfAbsent(newStatKey, k -> new java.util.concurrent.ConcurrentHashMap<>());
						// putAll merges into whatever is already stored under the incoming key.
						// Stats the passer had not changed keep their existing stage there.
						newStats.putAll(batonStats);
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Baton Pass: Transferred stats to {}'s {}: {}", switchSide, speciesId, batonStats);
					} else {
						// Clear stale stat stages when a Pokemon enters the battle
						clearStatStagesForPokemon(switchSide, speciesId, fullText);
					}
				}
			}

			// Explicitly track switch.other for opponent switches; the trainer name is in args[0]
			else if (key.contains("switch.other") && args != null && args.length >= 2) {
				String otherSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
				String otherFullText = safeExtractPlainText(args[1]);

				// Extract trainer name directly from args[0]
				String trainerName = safeExtractPlainText(args[0]);
				CobblemonBattleInfoClient.debug("[SIDE_TRACK] switch.other args[0]='{}', args[1]='{}'", trainerName, otherFullText);

				if (otherSpecies != null) {
					// Determine side from trainer name
					String otherSide = determineSideFromTrainerName(trainerName);
					// switch.other is the other trainer's send-out, so an unrecognised trainer
					// name counts as opponent. This mirrors the "player" default for switch.self.
					if (otherSide == null) {
						// Fallback: assume opponent for switch.other
						otherSide = "opponent";
					}
					String normalizedSpecies = otherSpecies.toLowerCase(Locale.ROOT);

					// Map the full text if available
					if (otherFullText != null) {
						String lowerFullText = otherFullText.toLowerCase(Locale.ROOT);
						ownerTextToSide.put(lowerFullText, otherSide); // Side-aware
						CobblemonBattleInfoClient.debug("[SIDE_TRACK] Mapped {} from switch (direct): '{}'", otherSide.toUpperCase(Locale.ROOT), lowerFullText);
					}

					// Add to the appropriate set
					if ("player".equals(otherSide)) {
						localPlayerPokemon.add(normalizedSpecies);
						opponentPokemon.remove(normalizedSpecies); // disambiguate if previously thought opponent
						if (otherFullText != null) {
							localPlayerPokemon.add(otherFullText.toLowerCase(Locale.ROOT));
						}
						CobblemonBattleInfoClient.debug("[SIDE_TRACK] Added to localPlayerPokemon: '{}', '{}'", otherSpecies, otherFullText);
						// Update active Pokemon tracker
						currentActivePlayerPokemon = otherSpecies;
						CobblemonBattleInfoClient.debug("[SIDE_TRACK] Player active Pokemon set to: '{}'", otherSpecies);
					} else {
						opponentPokemon.add(normalizedSpecies);
						if (otherFullText != null) {
							opponentPokemon.add(otherFullText.toLowerCase(Locale.ROOT));
						}
						BattleMessageColorizer.registerOpponentPokemon(otherSpecies);
						CobblemonBattleInfoClient.debug("[SIDE_TRACK] Added to opponentPokemon: '{}', '{}'", otherSpecies, otherFullText);
						// Update active Pokemon tracker
						currentActiveOpponentPokemon = otherSpecies;
						CobblemonBattleInfoClient.debug("[SIDE_TRACK] Opponent active Pokemon set to: '{}'", otherSpecies);
					}

					// Baton Pass: restore stats if this Pokemon is coming in via Baton Pass
					Map<String, Integer> batonStats = pendingBatonPassStats.remove(otherSide);
					if (batonStats != null && !batonStats.isEmpty()) {
						// The sided stat key is rebuilt exactly as the Baton Pass user's key was
						// built, so the transferred stages are found where boosts for this Pokemon
						// will later be read and written.
						String newStatKey = buildPrimaryStatStageStorageKey(otherSide, otherSpecies, otherSpecies, otherFullText);
						Map<String, Integer> newStats = statStages.computeIfAbsent(newStatKey, k -> new java.util.concurrent.ConcurrentHashMap<>());
						newStats.putAll(batonStats);
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Baton Pass: Transferred stats to {}'s {}: {}", otherSide, otherSpecies, batonStats);
					} else {
						// Clear stale stat stages when a Pokemon enters the battle
						clearStatStagesForPokemon(otherSide, otherSpecies, otherFullText);
					}
				}
			}

			// Java's String switch compares with equals, so matching is exact and case-sensitive
			// on the third key segment.
			String switchKey = parts[2];
			switch (switchKey) {
				case "switch_in":
				case "sendout":
				case "switch": {
					// switch.other with two args is handled above, including its stat stages.
					if (!(key.contains("switch.other") && args != null && args.length >= 2)) {
						tryApplySwitchInFromArgs(parts, args);
					}

					// If this is a player switch action (switch.self), register it as a mechanical action
					if (key.contains("switch.self") && args != null && args.length >= 1) {
						BattleMessageColorizer.registerPlayerSwitchAction();
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered player switch action");
					}
					return;
				}
				case "withdraw":
				case "recall":
				case "return": {
					tryApplySwitchOutFromArgs(parts, args);
					return;
				}
				case "dragged_out": {
					tryApplyForcedSwitchFromArgs(parts, args, key);
					return;
				}
				case "ability": {
					tryApplyAbilityPopupFromArgs(parts, args);

					if (args != null && args.length >= 2) {
						String localizedAbilityName = safeExtractPlainText(args[1]);
						String abilityId = null;

						// The ability id comes from the nested "cobblemon.ability.<id>" key when
						// present. For example, "cobblemon.ability.intimidate" gives "intimidate".
						if (args[1] instanceof class_2561 comp) {
							if (comp.method_10851() instanceof class_2588 trans) {
								String abilityKey = trans.method_11022();
								if (abilityKey != null && abilityKey.startsWith("cobblemon.ability.")) {
									String[] abilityParts = abilityKey.split("\\.");
									if (abilityParts.length >= 3) {
										abilityId = abilityParts[2];
									}
								}
							}
						}

						if (abilityId == null && localizedAbilityName != null) {
							// This fallback keeps only a to z and 0 to 9 after lowercasing. "Sand
							// Stream" becomes "sandstream". Letters outside that range, such as
							// accented ones, are dropped, so a localized name can yield a
							// different id or an empty string.
							abilityId = localizedAbilityName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Derived ability ID from name: '{}' -> '{}'", localizedAbilityName, abilityId);
						}

						if (localizedAbilityName != null && abilityId != null) {
							BattleMessageColorizer.registerAbilityMetadata(localizedAbilityName, abilityId);
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered ability: '{}' (id: '{}')", localizedAbilityName, abilityId);
						}

						// Record revealed opponent ability for colored summaries.
						RevealedPokemonContext abilityPokemon = resolveRevealedPokemonContext(args, 0);
						String userFull = abilityPokemon.fullText();
						String abilitySpecies = abilityPokemon.speciesId();
						String abilitySide = abilityPokemon.side();

						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Recording ability - Pokemon: '{}', Side: '{}', AbilityId: '{}', Display: '{}'",
							abilitySpecies, abilitySide, abilityId, localizedAbilityName);

						// Only opponent abilities are recorded. Player-side activations still
						// register colorizer metadata above but are not added to the revealed
						// info.
						if ("opponent".equals(abilitySide) && abilitySpecies != null && abilityId != null && localizedAbilityName != null) {
							RevealedBattleInfo.recordAbility(abilitySide, abilitySpecies, abilityId, localizedAbilityName);
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SUCCESS - Recorded ability for opponent: {} = {}", abilitySpecies, localizedAbilityName);
						} else {
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SKIPPED recording - side='{}', species='{}', abilityId='{}', display='{}'",
								abilitySide, abilitySpecies, abilityId, localizedAbilityName);
						}
					}
					return;
				}
				case "terastallize": {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TERA KEY RECEIVED: {} args={}",
						String.join(".", parts),
						args != null ? args.length : 0);
					if (args != null) {
						for (int i = 0; i < args.length; i++) {
							Object arg = args[i];
							String argStr = "null";
							if (arg instanceof class_2561 comp) {
								argStr = "Component{getString='" + comp.getString() + "'";
								if (comp.method_10851() instanceof class_2588 trans) {
									argStr += ", key='" + trans.method_11022() + "'";
								}
								argStr += "}";
							} else if (arg != null) {
								argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
							}
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TERA args[{}] = {}", i, argStr);
						}
					}
					tryApplyTerastallizationFromArgs(parts, args);
					return;
				}
				case "mega": {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] MEGA KEY RECEIVED: {} args={}",
						String.join(".", parts),
						args != null ? args.length : 0);
					if (args != null) {
						for (int i = 0; i < args.length; i++) {
							Object arg = args[i];
							String argStr = "null";
							if (arg instanceof class_2561 comp) {
								argStr = "Component{getString='" + comp.getString() + "'";
								if (comp.method_10851() instanceof class_2588 trans) {
									argStr += ", key='" + trans.method_11022() + "'";
								}
								argStr += "}";
							} else if (arg != null) {
								argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
							}
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] MEGA args[{}] = {}", i, argStr);
						}
					}
					tryApplyMegaEvolutionFromArgs(parts, args);
					return;
				}
				case "dynamax":
				case "gigantamax":
				case "gmax": {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] DYNAMAX KEY RECEIVED: {} args={}",
						String.join(".", parts),
						args != null ? args.length : 0);
					tryApplyDynamaxFromArgs(parts, args);
					return;
				}
				case "formechange": {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE KEY: {} args={}",
						String.join(".", parts),
						args != null ? args.length : 0);
					// formechange messages cover both mega evolution and other form changes
					// (Meloetta, Darmanitan, Aegislash, Wishiwashi, Minior, etc.),
					// so non-mega form changes are filtered out explicitly

					// Extract Pokemon name to check if it's a non-mega form change
					String pokemonName = null;
					// The species is read from args[0] first and from args[1] only when args[0]
					// gives none. That covers messages where the Pokemon is not the first
					// argument.
					if (args != null && args.length >= 1) {
						pokemonName = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
						if (pokemonName == null && args.length >= 2) {
							pokemonName = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
						}
					}

					// Check if this is a known non-mega form change
					boolean isNonMegaFormChange = pokemonName != null && (
							pokemonName.contains("meloetta") ||
							pokemonName.contains("darmanitan") ||
							pokemonName.contains("aegislash") ||
							pokemonName.contains("wishiwashi") ||
							pokemonName.contains("minior") ||
							pokemonName.contains("mimikyu") ||
							pokemonName.contains("morpeko") ||
							pokemonName.contains("eiscue") ||
							pokemonName.contains("zygarde") ||
							pokemonName.contains("castform") ||
							pokemonName.contains("cherrim")
					);

					// These form changes return before tryApplyMegaEvolutionFromArgsWithForm, so
					// they never mark a Pokemon as mega evolved. Only Meloetta's form is kept.
					if (isNonMegaFormChange) {
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE: Skipping non-mega form change for {}", pokemonName);
						// Still track Meloetta form if applicable, but don't mark as mega
						if (pokemonName.contains("meloetta")) {
							String meloettaFullText = safeExtractPlainText(args[0]);
							String meloettaSide = meloettaFullText != null ? ownerTextToSide.get(meloettaFullText.toLowerCase(Locale.ROOT)) : null;
							if (meloettaSide == null && meloettaFullText != null) {
								// Heuristic fallback when the full text was never mapped. Text
								// containing "'s " is taken as the player's Pokemon, and anything
								// else as the opponent's.
								meloettaSide = meloettaFullText.contains("'s ") ? "player" : "opponent";
							}
							// The unsided "meloetta" key is used only when no full text could be
							// extracted, since a side is always derived when the text exists.
							String storageKey = meloettaSide != null ? makeSidedKey(meloettaSide, "meloetta") : "meloetta";

							String formArg = args.length >= 2 && args[1] != null ? args[1].toString().toLowerCase().trim() : "";
							if (formArg.contains("pirouette")) {
								meloettaForm.put(storageKey, "pirouette");
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta changed to Pirouette form [key: {}]", storageKey);
							} else if (formArg.contains("aria")) {
								meloettaForm.put(storageKey, "aria");
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta changed to Aria form [key: {}]", storageKey);
							}
						}
						return;
					}

					// This is likely a mega evolution - continue with normal processing
					if (args != null) {
						for (int i = 0; i < args.length; i++) {
							Object arg = args[i];
							String argStr = "null";
							if (arg instanceof class_2561 comp) {
								argStr = "Component{getString='" + comp.getString() + "'";
								if (comp.method_10851() instanceof class_2588 trans) {
									argStr += ", key='" + trans.method_11022() + "'";
								}
								argStr += "}";
							} else if (arg != null) {
								argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
							}
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE args[{}] = {}", i, argStr);
						}
					}
					// Try to detect the mega form letter ("x" or "y") from args[1]
					String megaForm = null;
					// Only an argument that equals exactly "x" or "y" after lowercasing and
					// trimming sets the form. Any other value leaves megaForm null, and null is
					// passed on unchanged.
					if (args != null && args.length >= 2 && args[1] != null) {
						String formArg = args[1].toString().toLowerCase().trim();
						if (formArg.equals("x")) {
							megaForm = "x";
						} else if (formArg.equals("y")) {
							megaForm = "y";
						}
						// If args[1] doesn't contain form info, megaForm stays null
					}
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE detected form from args[1]: {}", megaForm);
					tryApplyMegaEvolutionFromArgsWithForm(parts, args, megaForm);
					return;
				}
				case "fainted": {
					if (args != null && args.length >= 1) {
						String faintedSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
						String faintedFullText = safeExtractPlainText(args[0]);

						// SIDE-AWARE: Look up side from owner mapping
						String faintedSide = null;
						// The side comes from the full-text mapping, then from the species id used
						// as a key. If the text is null, no lookup happens and the side stays
						// null.
						if (faintedFullText != null) {
							faintedSide = ownerTextToSide.get(faintedFullText.toLowerCase(Locale.ROOT));
							if (faintedSide == null && faintedSpecies != null) {
								faintedSide = ownerTextToSide.get(faintedSpecies);
							}
						}

						if (faintedSpecies != null && !faintedSpecies.isBlank()) {
							// Clear mega/form status using sided key
							String sidedKey = faintedSide != null ? makeSidedKey(faintedSide, faintedSpecies) : null;
							boolean removed = false;
							if (sidedKey != null) {
								removed = megaEvolved.remove(sidedKey) != null;
								statStages.remove(sidedKey);
							}
							// The unsided mega entry is removed only when no sided entry existed.
							// The unsided stat entry below is removed unconditionally, so both key
							// forms are cleared for stats.
							if (!removed) {
								// Fallback to legacy key
								megaEvolved.remove(faintedSpecies);
							}
							// Also clear by legacy key
							statStages.remove(faintedSpecies);
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Fainted: Cleared status for '{}' (side: {})", faintedSpecies, faintedSide);
						}
					}
					return;
				}
				case "turn": {
					// cobblemon.battle.turn.X
					int newTurn = 0;
					if (parts.length >= 4) {
						// The number comes from the fourth key segment, as in
						// "cobblemon.battle.turn.7". A missing or non-numeric segment leaves 0.
						try { newTurn = Integer.parseInt(parts[3]); } catch (NumberFormatException ignored) {}
					}
					// A missing, invalid or non-positive number becomes the next turn, and never
					// less than 1. With currentTurnNumber = 4 this gives 5.
					if (newTurn <= 0) newTurn = Math.max(currentTurnNumber + 1, 1);
					// lastTurnNumber is a high-water mark. A repeated or lower turn number, such
					// as turn 3 after turn 4, does not move the counter or the renderer back.
					if (newTurn > lastTurnNumber) {
						currentTurnNumber = newTurn;
						TurnCounterRenderer.setTurn(newTurn);
						lastTurnNumber = newTurn;
					}
					// Decrement side condition turns each new turn
					decrementScreenTurns("player");
					decrementScreenTurns("opponent");
					// Decrement hazards on new turns
					decrementHazardTurnsIfAny();
					// Decrement Tailwind on new turns
					decrementTailwindTurns("player");
					decrementTailwindTurns("opponent");
					// Decrement general weather duration and handle end
					decrementWeatherTurnsIfActive();
					decrementTerrainTurnsIfActive();
					decrementRoomTurnsIfActive();
					// Decrement Perish Song
					decrementPerishSongTurnsIfActive();
					// Decrement Gravity turns
					decrementGravityTurns();
					// Decrement Embargo turns
					decrementEmbargoTurns();
					// Decrement Heal Block turns
					decrementHealBlockTurns();
					decrementMagnetRiseTurns();
					decrementTelekinesiseTurns();
					decrementWaterSportTurns();
					decrementMudSportTurns();
					return;
				}
				case "weather": {
					// Weather keys need five segments, cobblemon.battle.weather.<id>.<action>.
					// Shorter keys change nothing.
					if (parts.length >= 5) {
						String weatherId = parts[3];
						String action = parts[4];
						if ("start".equals(action)) {
							setWeatherFromId(weatherId);
							// Weather metadata is registered only when the start message carries
							// arguments. A bare start key still sets the weather.
							if (args != null && args.length > 0) {
								BattleMessageColorizer.registerWeatherMetadata(weatherId);
							}
							return;
						}
						if ("end".equals(action)) {
							// All three weather fields reset together. hasWeatherRock is not
							// touched here, so the upkeep fallback below can fire only while that
							// flag is still false.
							currentWeather = "";
							weatherTurns = 0;
							weatherStartTurn = 0;
							return;
						}
						if ("upkeep".equals(action)) {
							// If weather should be active but we lack a start key, set a fallback
							if (weatherTurns == 0 && !hasWeatherRock) {
								hasWeatherRock = true;
								weatherTurns = 3;
								if (currentWeather.isEmpty()) {
									setWeatherFromId(weatherId);
									// This is set again after setWeatherFromId, so the fallback
									// count of 3 stands whatever that call stores in weatherTurns.
									weatherTurns = 3;
								}
							}
							return;
						}
					}
					return;
				}
				case "fieldstart": {
					if (parts.length >= 4) {
						String effect = parts[3];
						// Any field effect id containing "terrain" is treated as terrain, and
						// every other field effect as a room. For example, "electricterrain" is
						// terrain and "trickroom" is a room.
						if (effect.contains("terrain")) {
							setTerrainFromId(effect);
						} else {
							setRoomFromId(effect);
						}
					}
					return;
				}
				case "fieldactivate": {
					if (parts.length >= 4) {
						activateFieldEffectFromId(parts[3]);
					}
					return;
				}
				case "fieldend": {
					if (parts.length >= 4) {
						String effect = parts[3];
						if (effect.contains("terrain")) {
							// Terrain end resets its fields directly, mirroring the weather end
							// branch. Rooms go through clearRoomFromId.
							currentTerrain = "";
							terrainTurns = 0;
							terrainStartTurn = 0;
						} else {
							clearRoomFromId(effect);
						}
					}
					return;
				}
				case "sidestart": {
					if (parts.length >= 5) {
						String side = determineSideFromPartsOrArgs(parts, args);
						String effectId = parts[4];
						// Side-condition handling gets the first chance at the effect id. It is
						// treated as a hazard only when applySideEffectFromId reports it did not
						// handle it.
						if (!applySideEffectFromId(side, effectId)) {
							applyHazardFromId(side, effectId);
						}
					}
					return;
				}
				case "sideend": {
					if (parts.length >= 5) {
						String side = determineSideFromPartsOrArgs(parts, args);
						String effectId = parts[4];
						if (!removeSideEffectFromId(side, effectId)) {
							// Hazards are removed by display name, so the id is converted with
							// hazardDisplayName before removal.
							removeHazard(side, hazardDisplayName(effectId));
						}
					}
					return;
				}
				case "boost":
				case "unboost": {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== STAT BOOST/UNBOOST ==========");
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Key: {}, isBoost: {}", key, "boost".equals(parts[2]));
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Parts: {}", java.util.Arrays.toString(parts));
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Args count: {}", args == null ? 0 : args.length);
					if (args != null) {
						for (int i = 0; i < args.length; i++) {
							Object arg = args[i];
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}] type: {}", i, arg == null ? "null" : arg.getClass().getName());
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}] value: {}", i, safeExtractPlainText(arg));
							if (arg instanceof class_2561 comp) {
								if (comp.method_10851() instanceof class_2588 trans) {
									CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}] translation key: {}", i, trans.method_11022());
								}
							}
						}
					}
					// Both cases share this block, so the direction comes from the third segment:
					// true for "boost" and false for "unboost".
					tryApplyStatBoost(parts, args, "boost".equals(parts[2]));
					return;
				}
				case "setboost": {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== SETBOOST ==========");
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Key: {}", key);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Parts: {}", java.util.Arrays.toString(parts));
					tryApplySetBoost(parts, args);
					return;
				}
				case "clearallboost": {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== CLEARALLBOOST (Haze) ==========");
					// Clear all stat stages for both sides
					statStages.clear();
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared all stat stages");
					return;
				}
				case "clearboost": {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== CLEARBOOST ==========");
					if (args != null && args.length >= 1) {
						String clearedFullText = safeExtractPlainText(args[0]);
						String clearedSpecies = safeExtractPokemonNameFromArgs(args, 0);
						if (clearedSpecies == null && clearedFullText != null) {
							// When no name can be extracted from the argument, the owner prefix is
							// stripped from the full text instead. The result is stripped again
							// below, so both paths produce a bare name.
							clearedSpecies = stripOwnerPrefix(clearedFullText);
						}
						if (clearedSpecies != null) {
							String clearedPokemon = stripOwnerPrefix(clearedSpecies).toLowerCase(Locale.ROOT);
							String clearedSide = determineSideFromFullText(clearedFullText, clearedPokemon);
							// Only one storage form is removed: the sided key when a side is
							// known, otherwise the bare lowercase name.
							String statKey = clearedSide != null ? makeSidedKey(clearedSide, clearedPokemon) : clearedPokemon;

							statStages.remove(statKey);
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared stat stages for {} (key: {})", clearedPokemon, statKey);
						}
					}
					return;
				}
				case "copyboost": {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== COPYBOOST (Psych Up) ==========");
					// COPYBOOST: Copies stat changes from one Pokemon to another
					// Args: [0] = pokemon using Psych Up, [1] = target pokemon being copied from
					if (args != null && args.length >= 2) {
						String copyUserFullText = safeExtractPlainText(args[0]);
						String copyTargetFullText = safeExtractPlainText(args[1]);
						String copyUserSpecies = safeExtractPokemonNameFromArgs(args, 0);
						String copyTargetSpecies = safeExtractPokemonNameFromArgs(args, 1);
						if (copyUserSpecies == null && copyUserFullText != null) {
							copyUserSpecies = stripOwnerPrefix(copyUserFullText);
						}
						if (copyTargetSpecies == null && copyTargetFullText != null) {
							copyTargetSpecies = stripOwnerPrefix(copyTargetFullText);
						}

						if (copyUserSpecies != null && copyTargetSpecies != null) {
							String userPokemon = stripOwnerPrefix(copyUserSpecies).toLowerCase(Locale.ROOT);
							String targetPokemon = stripOwnerPrefix(copyTargetSpecies).toLowerCase(Locale.ROOT);

							String copyUserSide = determineSideFromFullText(copyUserFullText, userPokemon);
							String copyTargetSide = determineSideFromFullText(copyTargetFullText, targetPokemon);
							String userKey = buildPrimaryStatStageStorageKey(copyUserSide, userPokemon, copyUserSpecies, copyUserFullText);
							String targetKey = buildPrimaryStatStageStorageKey(copyTargetSide, targetPokemon, copyTargetSpecies, copyTargetFullText);

							if (userKey != null && !userKey.isBlank() && targetKey != null && !targetKey.isBlank()) {
								Map<String, Integer> targetStats = statStages.get(targetKey);
								// When the target has no stored stages, the user's entry is left
								// as it was. It is not cleared to match a target with no stages.
								if (targetStats != null && !targetStats.isEmpty()) {
									Map<String, Integer> userStats = statStages.computeIfAbsent(userKey, k -> new ConcurrentHashMap<>());
									// The user's stages are replaced rather than merged. putAll
									// copies the target's current values, so later changes to the
									// target do not reach the user.
									userStats.clear();
									userStats.putAll(targetStats);
									CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Psych Up: Copied stats from {} to {} (targetKey: {}, userKey: {})", targetPokemon, userPokemon, targetKey, userKey);
								} else {
									CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Psych Up: No stats to copy from {} (targetKey: {})", targetPokemon, targetKey);
								}
							}
						}
					}
					return;
				}
				case "swapboost": {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== SWAPBOOST ==========");
					tryApplySwapBoost(parts, args);
					return;
				}
				case "invertboost": {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== INVERTBOOST (Topsy-Turvy) ==========");
					tryApplyInvertBoost(args);
					return;
				}
				case "used_move":
				case "used_move_on": {
					if (args != null && args.length >= 2) {
						String localizedMoveName = safeExtractPlainText(args[1]);
						// This is the whole move line rebuilt from the key and arguments. It is
						// the exact text a Hidden Power override is tied to.
						String localizedMoveLine = class_2561.method_43469(key, args).getString();

						RevealedPokemonContext moveUser = resolveRevealedPokemonContext(args, 0);
						String userFull = moveUser.fullText();
						String moveUserSpecies = moveUser.speciesId();
						String moveSide = moveUser.side();

						String moveId = null;
						String moveType = null;

						if (args[1] instanceof class_2561 comp) {
							if (comp.method_10851() instanceof class_2588 trans) {
								String moveKey = trans.method_11022();
								// The move id is the third segment of the nested
								// "cobblemon.move.<id>" key. For example,
								// "cobblemon.move.thunderbolt" gives "thunderbolt". Without that
								// key, both id and type stay null.
								if (moveKey != null && moveKey.startsWith("cobblemon.move.")) {
									String[] moveParts = moveKey.split("\\.");
									if (moveParts.length >= 3) {
										moveId = moveParts[2].toLowerCase(Locale.ROOT);
										moveType = getMoveTypeFromId(moveId);
									}
								}
							}
						}

						boolean hiddenPowerMove = isHiddenPowerMoveId(moveId);
						String hiddenPowerAttackerKey = hiddenPowerMove
							? buildHiddenPowerAttackerKey(moveSide, userFull, moveUserSpecies)
							: null;
						String inferredHiddenPowerType = hiddenPowerAttackerKey == null
							? null
							: hiddenPowerResolvedTypes.get(hiddenPowerAttackerKey);

						if (localizedMoveName != null && moveType != null) {
							BattleMessageColorizer.registerMoveMetadata(localizedMoveName, moveType, moveId);
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered move: '{}' -> '{}'", localizedMoveName, moveType);
						} else if (localizedMoveName != null && hiddenPowerMove) {
							BattleMessageColorizer.removeMoveMetadata(localizedMoveName);
							if (inferredHiddenPowerType != null && localizedMoveLine != null && !localizedMoveLine.isBlank()) {
								BattleMessageColorizer.registerMoveLineOverride(localizedMoveLine, localizedMoveName, inferredHiddenPowerType, moveId);
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Applied inferred Hidden Power type '{}' to '{}'.", inferredHiddenPowerType, localizedMoveLine);
							} else {
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Hidden Power move '{}' is still unresolved on the client; leaving it uncolored until effectiveness inference narrows the subtype.", localizedMoveName);
							}
						} else {
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not register move: '{}' (moveId: '{}', moveType: '{}')", localizedMoveName, moveId, moveType);
						}

						if (hiddenPowerMove) {
							trackHiddenPowerUsage(hiddenPowerAttackerKey, localizedMoveName, localizedMoveLine, moveId, args, moveSide);
						} else {
							// Any other move discards the pending Hidden Power context.
							// Effectiveness messages can therefore narrow only a Hidden Power that
							// was the latest move.
							pendingHiddenPowerContext = null;
						}

						if (moveId != null && ("heartswap".equals(moveId) || "powerswap".equals(moveId) || "guardswap".equals(moveId))) {
							trackSwapBoostUsage(moveId, args);
						} else {
							// The same applies to swap moves. Only the three listed ids start a
							// pending swap context, and any other move drops it.
							pendingSwapBoostContext = null;
						}

						if (moveSide != null && !moveSide.isBlank() && isDynamaxMoveId(moveId)) {
							GimmickUsageTracker.markGimmickUsedForSide(moveSide, "dynamax");
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Dynamax usage fallback from move '{}' on side '{}'", moveId, moveSide);
						}

						// Record revealed opponent moves for colored summaries.
						if ("opponent".equals(moveSide) && moveUserSpecies != null && moveId != null && localizedMoveName != null) {
							RevealedBattleInfo.recordMove(moveSide, moveUserSpecies, moveId, localizedMoveName, moveType);
						}

						// BATON PASS: Save the user's stat stages when they use Baton Pass
						if (moveId != null && "batonpass".equals(moveId.toLowerCase())) {
							String batonSide = determineSideFromFullText(userFull, moveUserSpecies);
							if (batonSide != null && moveUserSpecies != null) {
								String statKey = buildPrimaryStatStageStorageKey(batonSide, moveUserSpecies, moveUserSpecies, userFull);
								Map<String, Integer> currentStats = statStages.get(statKey);
								if (currentStats != null && !currentStats.isEmpty()) {
									// The snapshot is a copy, so clearing or changing the passer's
									// entry afterwards does not alter what the next Pokemon on
									// that side receives.
									pendingBatonPassStats.put(batonSide, new ConcurrentHashMap<>(currentStats));
									CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Baton Pass: Saved stats for {} side: {}", batonSide, currentStats);
								} else {
									// No stats to pass, but still mark that Baton Pass was used
									pendingBatonPassStats.put(batonSide, new ConcurrentHashMap<>());
									CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Baton Pass: No stats to pass for {} side", batonSide);
								}
							}
						}

						// BURN UP / DOUBLE SHOCK: Mark that this Pokemon has lost its Fire or Electric type
						if (moveId != null) {
							String moveIdLower = moveId.toLowerCase();
							if ("burnup".equals(moveIdLower) || "doubleshock".equals(moveIdLower)) {
								String burnSide = determineSideFromFullText(userFull, moveUserSpecies);
								if (burnSide != null && moveUserSpecies != null) {
									// Type-loss flags are keyed by side and species. The side
									// lookup map below is keyed by species alone, so the latest
									// user of either move sets the side for that species.
									String storageKey = makeSidedKey(burnSide, moveUserSpecies);
									if ("burnup".equals(moveIdLower)) {
										burnedUp.put(storageKey, true);
										CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Burn Up - lost Fire type! (key: {}, side: {})", moveUserSpecies, storageKey, burnSide);
									} else { // doubleshock
										doubleShocked.put(storageKey, true);
										CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Double Shock - lost Electric type! (key: {}, side: {})", moveUserSpecies, storageKey, burnSide);
									}
									// Store side for type change lookup
									lastBurnUpDoubleShockSide.put(moveUserSpecies, burnSide);
								}
							}
						}

						// Check for Smack Down / Thousand Arrows (grounds Flying types)
						if (localizedMoveName != null && args.length >= 3) {
							String moveLower = localizedMoveName.toLowerCase().replace(" ", "");

							// Detect move by moveId or localized move name
							boolean isGroundingMove = false;
							if (moveId != null) {
								String moveIdLower = moveId.toLowerCase();
								isGroundingMove = "smackdown".equals(moveIdLower) || "thousandarrows".equals(moveIdLower);
							}
							if (!isGroundingMove) {
								// The name fallback matches only when the displayed name,
								// lowercased with spaces removed, equals the id. "Smack Down"
								// becomes "smackdown"; names that differ from the id after that
								// change do not match.
								isGroundingMove = "smackdown".equals(moveLower) || "thousandarrows".equals(moveLower);
							}

							if (isGroundingMove) {
								// Target is in args[2]
								String targetName = safeExtractPokemonNameFromArgs(args, 2);
								if (targetName != null && !targetName.isBlank()) {
									targetName = stripOwnerPrefix(targetName);
									String lowerName = targetName.toLowerCase();
									// Grounding is keyed by the bare lowercase name with no side,
									// unlike Roost. Magnet Rise and Telekinesis are cleared under
									// the same bare key.
									smackDownGrounded.put(lowerName, true);
									// Clear Magnet Rise and Telekinesis since they're now grounded
									magnetRise.remove(lowerName);
									telekinesis.remove(lowerName);
									CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was hit by {}! Now grounded. [from used_move_on]", targetName, localizedMoveName);
								}
							}
						}
					}
					return;
				}
				case "start": {
					// Always log battle.start messages for debugging
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] START detected - Full key: {}, parts.length: {}, args.length: {}", key, parts.length, args == null ? 0 : args.length);
					if (parts.length >= 4) {
						String effectId = parts[3];
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Effect ID: {}", effectId);
					}
					for (int i = 0; i < parts.length; i++) {
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   parts[{}]: {}", i, parts[i]);
					}

					// Effect handling needs the effect id in parts[3] and at least one argument.
					// Keys without them only produce the debug output above.
					if (parts.length >= 4 && args != null && args.length >= 1) {
						String effectId = parts[3];
						String normalizedEffectId = effectId.toLowerCase(Locale.ROOT);

						// Dynamax detected through a start effect goes through the same apply call
						// as the dynamax case. The popup and status steps below still run
						// afterwards.
						if ("dynamax".equals(normalizedEffectId) || "gmax".equals(normalizedEffectId) || "gigantamax".equals(normalizedEffectId)) {
							tryApplyDynamaxFromArgs(parts, args);
						}

						// Ability-style popup for start effects
						cobblemon_battle_extras$tryApplyAbilityPopupFromStartEffect(effectId, args);

						// Register status condition metadata using the locally resolved message.
						String localizedMessage = class_2561.method_43469(key, args).getString();

						// Extract status type from effectId (e.g., "brn" = burn, "psn" = poison)
						String statusType = null;
						String lowerEffectId = effectId.toLowerCase();
						// Short status ids map to the names the colorizer uses. "tox" becomes
						// "badly poisoned" here, while the generic fallback below files ".tox"
						// under "poison".
						switch (lowerEffectId) {
							case "brn": statusType = "burn"; break;
							case "psn": statusType = "poison"; break;
							case "tox": statusType = "badly poisoned"; break;
							case "par": statusType = "paralysis"; break;
							case "slp": statusType = "sleep"; break;
							case "frz": statusType = "freeze"; break;
							case "confusion": statusType = "confusion"; break;
						}

						if (statusType != null && localizedMessage != null) {
							BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, statusType);
						}

						// Check for FOCUSENERGY
						if ("focusenergy".equals(effectId)) {
							tryApplyFocusEnergy(args);
							return;
						}
						// Otherwise treat as lingering volatile status
						tryApplyVolatileStatusFromArgs(effectId, args);
					}
					return;
				}
				case "end": {
					// Handle volatile effect end via Battle key (e.g., cobblemon.battle.end.curse)
					if (parts.length >= 4 && args != null && args.length >= 1) {
						String effectId = parts[3];
						tryRemoveVolatileStatusFromArgs(effectId, args);
					}
					return;
				}
				case "move": {
					// Handle Smack Down and Thousand Arrows via generic move message
					if (parts.length >= 4 && args != null && args.length >= 1) {
						String moveName = parts[3].toLowerCase();
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Move message detected: {}", moveName);

						if ("smackdown".equals(moveName) || "thousandarrows".equals(moveName)) {
							// Target is typically in args[1]
							String targetName = safeExtractPokemonNameFromArgs(args, args.length > 1 ? 1 : 0);
							if (targetName != null && !targetName.isBlank()) {
								targetName = stripOwnerPrefix(targetName);
								String lowerName = targetName.toLowerCase();
								smackDownGrounded.put(lowerName, true);
								// Clear Magnet Rise and Telekinesis since they're now grounded
								magnetRise.remove(lowerName);
								telekinesis.remove(lowerName);
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was hit by {}! Now grounded. [from move message]", targetName, moveName);
							}
						}
					}
					return;
				}
				case "singleturn": {
					// Handle Roost and other single-turn effects
					if (parts.length >= 4 && args != null && args.length >= 1) {
						String effectId = parts[3].toLowerCase();
						// The logged turn is lastTurnNumber, the highest turn seen. Roost stores
						// that same value below.
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Singleturn message detected: {} (turn: {})", effectId, lastTurnNumber);

						if ("roost".equals(effectId)) {
							String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
							if (pokemonName != null && !pokemonName.isBlank()) {
								String pokemonFull = safeExtractPlainText(args[0]);
								pokemonName = stripOwnerPrefix(pokemonName);
								String lowerName = pokemonName.toLowerCase();

								// Look up side from the full-text mapping
								String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;

								// Fallback: use owner prefix or localPlayerPokemon set
								if (side == null) {
									if (pokemonFull != null) {
										// Check if full text looks like player's Pokemon (contains "'s")
										if (pokemonFull.contains("'s ")) {
											side = "player";
										} else {
											// Check if species is known to be player's Pokemon
											if (localPlayerPokemon.contains(lowerName)) {
												side = "player";
											} else {
												// Default to opponent if we can't determine
												side = "opponent";
											}
										}
									}
								}

								String storageKey = side != null ? makeSidedKey(side, lowerName) : lowerName;
								// The turn number at use is stored, not a flag, so a reader can
								// tell whether the Roost applies to the current turn.
								roosted.put(storageKey, lastTurnNumber);
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Roost (loses Flying type for turn {}) [from singleturn args] (key: {}, side: {})", pokemonName, lastTurnNumber, storageKey, side);
							}
							return;
						}
					}
					return;
				}
				case "activate": {
					// Handle Smack Down and Gravity (grounds Pokemon)
					if (parts.length >= 4 && args != null && args.length >= 1) {
						String effectId = parts[3].toLowerCase();
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Activate message detected: {}", effectId);

						// Gravity is handled like Smack Down, but only the Pokemon named in
						// args[0] of each message is marked grounded.
						if ("smackdown".equals(effectId) || "gravity".equals(effectId)) {
							// Target is typically in args[0]
							String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
							if (pokemonName != null && !pokemonName.isBlank()) {
								pokemonName = stripOwnerPrefix(pokemonName);
								String lowerName = pokemonName.toLowerCase();
								// Mark as grounded (use smackDownGrounded for all grounding effects)
								smackDownGrounded.put(lowerName, true);
								// Clear Magnet Rise and Telekinesis since they're now grounded
								magnetRise.remove(lowerName);
								telekinesis.remove(lowerName);
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} grounded by {}! [from activate message]", pokemonName, effectId);
							}
							return;
						}

						if ("infestation".equals(effectId)) {
							tryApplyVolatileStatusFromArgs(effectId, args);
							return;
						}
					}
					return;
				}
				case "item":
				case "enditem": {
					// Held item activation or consumption
					// Pattern: args[0] = Pokemon component, args[1] = item name
					if (parts.length >= 4 && args != null && args.length >= 1) {
						String itemIdLower = parts[3].toLowerCase();
						boolean isEndItem = "enditem".equals(parts[2]);
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Item message detected: {} (parts[2]: {}, isEndItem: {})", itemIdLower, parts[2], isEndItem);

						// Extract Pokemon name from args[0]
						RevealedPokemonContext itemPokemon = resolveRevealedPokemonContext(args, 0);
						String pokemonSpecies = itemPokemon.speciesId();
						String itemSide = itemPokemon.side();

						String localizedItemName = null;
						// args[1] carries the displayed item name when present. A missing or blank
						// name falls back to formatting the id from parts[3].
						if (args.length >= 2) {
							localizedItemName = safeExtractPlainText(args[1]);
						}
						if (localizedItemName == null || localizedItemName.isBlank()) {
							localizedItemName = formatItemName(itemIdLower);
						}

						if ("opponent".equals(itemSide) && pokemonSpecies != null && itemIdLower != null && localizedItemName != null) {
							RevealedBattleInfo.recordHeldItem(itemSide, pokemonSpecies, itemIdLower, localizedItemName);
						}

						// enditem both records the item above and marks it consumed here, in that
						// order. Only opponent items are tracked.
						if (isEndItem && "opponent".equals(itemSide) && pokemonSpecies != null) {
							RevealedBattleInfo.markHeldItemConsumed(itemSide, pokemonSpecies);
						}

						// Clear negative stats when White Herb is used
						String normalizedItemId = itemIdLower != null ? itemIdLower.replace("_", "") : "";
						if ("whiteherb".equals(normalizedItemId) && pokemonSpecies != null) {
							String itemStatSide = itemSide;
							if (itemSide == null) {
								// The side comes from determineSideFromBattle only when the item
								// message gave none. If that also fails, the bare species key is
								// used.
								itemStatSide = determineSideFromBattle(pokemonSpecies);
							}
							String statKey = itemStatSide != null ? makeSidedKey(itemStatSide, pokemonSpecies) : pokemonSpecies;
							clearNegativeStatStages(statKey, pokemonSpecies);
						}
						return;
					}
					return;
				}
				case "frisk": {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Frisk message detected");
					// Frisk needs three arguments: args[0] is the frisking Pokemon, args[1] is the
					// frisked target and args[2] is the item.
					if (args != null && args.length >= 3) {
						RevealedPokemonContext friskUser = resolveRevealedPokemonContext(args, 0);
						String userSpecies = friskUser.speciesId();
						String userSide = friskUser.side();

						RevealedPokemonContext friskTarget = resolveRevealedPokemonContext(args, 1);
						String targetSpecies = friskTarget.speciesId();
						String targetSide = friskTarget.side();

						String itemName = safeExtractPlainText(args[2]);
						String itemId = null;
						if (args[2] instanceof class_2561 comp) {
							if (comp.method_10851() instanceof class_2588 trans) {
								String itemKey = trans.method_11022();
								if (itemKey != null) {
									String[] itemParts = itemKey.split("\\.");
									if (itemParts.length >= 3) {
										// The item id is every key segment from the third on,
										// joined with "_". "item.cobblemon.choice_band" gives
										// "choice_band", and "a.b.held_item.leftovers" gives
										// "held_item_leftovers", which the prefix strip turns into
										// "leftovers".
										itemId = String.join("_", java.util.Arrays.copyOfRange(itemParts, 2, itemParts.length));
										if (itemId.startsWith("held_item_")) {
											itemId = itemId.substring("held_item_".length());
										}
									}
								}
							}
						}
						if (itemId == null && itemName != null) {
							// The fallback is the displayed name lowercased with spaces replaced
							// by underscores. "Choice Band" becomes "choice_band".
							itemId = itemName.toLowerCase().replace(" ", "_");
						}

						if (userSide != null) {
							String oppositeSide = "player".equals(userSide) ? "opponent" : "player";
							// The frisked target is always on the other side from the user. A
							// missing or same-side target side is overwritten; when the user's
							// side is unknown, the target side is kept as resolved.
							if (targetSide == null || targetSide.equals(userSide)) {
								targetSide = oppositeSide;
							}
						}

						if ("opponent".equals(targetSide) && targetSpecies != null && itemId != null && itemName != null) {
							RevealedBattleInfo.recordHeldItem(targetSide, targetSpecies, itemId, itemName);
						}
					}
					return;
				}
				case "supereffective":
				case "resisted":
				case "immune":
				case "miss":
				case "fail":
				case "damage":
				case "hitcount": {
					String localizedEffectMessage = class_2561.method_43469(key, args).getString();

					// Register effectiveness and miss metadata
					switch (parts[2]) {
						case "supereffective":
							BattleMessageColorizer.registerEffectivenessMetadata(localizedEffectMessage, "super");
							break;
						case "resisted":
							BattleMessageColorizer.registerEffectivenessMetadata(localizedEffectMessage, "resisted");
							break;
						case "immune":
							BattleMessageColorizer.registerEffectivenessMetadata(localizedEffectMessage, "immune");
							break;
						case "miss":
						case "fail":
							BattleMessageColorizer.registerMissMetadata(localizedEffectMessage);
							break;
					}

					// Only super-effective and resisted results narrow a pending Hidden Power
					// type. The other outcomes in this case discard the pending context without
					// resolving it.
					if ("supereffective".equals(parts[2]) || "resisted".equals(parts[2])) {
						tryResolvePendingHiddenPowerFromEffect(parts[2]);
					} else if ("immune".equals(parts[2]) || "miss".equals(parts[2]) || "fail".equals(parts[2]) || "damage".equals(parts[2]) || "hitcount".equals(parts[2])) {
						pendingHiddenPowerContext = null;
					}
					return;
				}
				default: {
					// Fallback: Register metadata from generic cobblemon.battle messages that didn't match specific cases
					if (key != null && key.contains("cobblemon.battle")) {
						String localizedMessage = class_2561.method_43469(key, args).getString();
						String lowerKey = key.toLowerCase();
						String lowerMessage = localizedMessage.toLowerCase();

						if (lowerKey.contains("dynamax") || lowerKey.contains("gigantamax") || lowerKey.contains("gmax")) {
							tryApplyDynamaxFromArgs(parts, args);
						}

						// Check for effectiveness messages
						if (lowerKey.contains("supereffective") || lowerKey.contains("super.effective")) {
							BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "super");
						} else if (lowerKey.contains("resisted") || lowerKey.contains("not.very.effective") || lowerKey.contains("notveryeffective")) {
							BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "resisted");
						} else if (lowerKey.contains("immune") || lowerKey.contains("no.effect") || lowerKey.contains("noeffect")) {
							BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "immune");
						} else if (lowerKey.contains("miss") || lowerKey.contains("fail") || lowerKey.contains("avoid")) {
							BattleMessageColorizer.registerMissMetadata(localizedMessage);
						} else if (lowerKey.contains("critical") || lowerKey.contains("crit")) {
							BattleMessageColorizer.registerCriticalHitMetadata(localizedMessage);
						}

						// Check for status condition messages
						if (lowerKey.contains(".brn") || lowerMessage.contains("burn")) {
							BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "burn");
						} else if (lowerKey.contains(".psn") || lowerKey.contains(".tox") || lowerMessage.contains("poison")) {
							BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "poison");
						} else if (lowerKey.contains(".par") || lowerMessage.contains("paralyz")) {
							BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "paralysis");
						} else if (lowerKey.contains(".slp") || lowerMessage.contains("asleep") || lowerMessage.contains("sleep")) {
							BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "sleep");
						} else if (lowerKey.contains(".frz") || lowerMessage.contains("frozen") || lowerMessage.contains("freeze")) {
							BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "freeze");
						}
					}
					return;
				}
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * args[0] is the Pokemon and args[1] the ability; each may be a component or a plain string.
	 * All errors are swallowed.
	 */
	private static void tryApplyAbilityPopupFromArgs(String[] parts, Object[] args) {
		try {
			if (args == null || args.length < 2) return;
			class_2561 pokemonComponent = cobblemon_battle_extras$resolvePokemonComponent(args, 0);

			class_2561 abilityComponent = null;
			String abilityId = null;
			if (args[1] instanceof class_2561 c) {
				abilityComponent = c;
				if (c.method_10851() instanceof class_2588 tc) {
					String key = tc.method_11022();
					// The id is the last dot segment, e.g. "cobblemon.ability.intimidate" gives
					// "intimidate". A bare "cobblemon.ability." splits into two parts, so no id is
					// taken.
					if (key != null && key.startsWith("cobblemon.ability.")) {
						String[] p = key.split("\\.");
						if (p.length >= 3) {
							abilityId = p[p.length - 1];
						}
					}
				}
			} else if (args[1] instanceof String s) {
				// Lowercased with non-alphanumerics removed: "Swift Swim" becomes "swiftswim".
				abilityId = cobblemon_battle_extras$normalizeIdentifier(s);
			}

			String abilityFallbackName = safeExtractAbilityNameFromArgs(args, 1);
			if (abilityId == null || abilityId.isBlank()) {
				abilityId = cobblemon_battle_extras$normalizeIdentifier(abilityFallbackName);
			}
			// Rebuilt when missing, or when the client has no translation and would show the raw
			// key text.
			if (abilityComponent == null || cobblemon_battle_extras$rendersAsRawTranslationKey(abilityComponent)) {
				abilityComponent = cobblemon_battle_extras$createAbilityComponent(
						abilityId,
						abilityFallbackName
				);
			}
			String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
			if (pokemonName == null || pokemonName.isBlank()) {
				pokemonName = safeExtractPlainText(args[0]);
			}
			// Placeholders keep the dedupe key non-blank when nothing could be extracted.
			if (pokemonName == null || pokemonName.isBlank()) pokemonName = "Pokemon";
			if (abilityId == null || abilityId.isBlank()) abilityId = "ability";

			if (shouldShowAbilityPopup(pokemonName, abilityId)) {
				if (pokemonComponent != null && abilityComponent != null) {
					AbilityPopupRenderer.showAbilityPopup(
							pokemonComponent,
							abilityComponent
					);
				}
				// Recorded even when a component was null, so a popup that could not render still
				// suppresses repeats of this pair and of legacy parsing.
				markAbilityPopupShown(pokemonName, abilityId);
				markAbilityPopupShownFromKey();
			}

		} catch (Throwable e) {
		}
	}

	/**
	 * args[0] is the trainer text and args[1] the species. Side comes from the trainer name, then
	 * the battle candidates, and otherwise defaults to opponent.
	 */
	private static void tryApplySwitchInFromArgs(String[] parts, Object[] args) {
		try {
			if (args == null || args.length < 2) return;
			String who = safeExtractPlainText(args[0]);
			String species = safeExtractPokemonNameFromArgs(args, 1);
			if (species == null || species.isBlank()) return;
			String side2 = determineSideFromTrainerName(who);
			if (side2 == null) {
				side2 = determineSideFromBattleCandidates(who, species);
			}
			if (side2 == null) side2 = "opponent";

			if ("player".equals(side2)) {
				localPlayerPokemon.add(species.toLowerCase());
				opponentPokemon.remove(species.toLowerCase());
				currentActivePlayerPokemon = species;
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked player Pokemon (switch-in via TK): {} (now active)", species);
			} else {
				// A species already known on the player side is not re-tracked as the opponent's,
				// but the stat-stage step below still runs for the opponent side.
				if (!localPlayerPokemon.contains(species.toLowerCase())) {
					opponentPokemon.add(species.toLowerCase());
					BattleMessageColorizer.registerOpponentPokemon(species);
					currentActiveOpponentPokemon = species;
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (switch-in via TK): {} (now active)", species);
				}
			}
			// Baton Pass stages waiting for this side are taken once (remove) and copied onto the
			// incoming Pokemon. Without them, the incoming Pokemon starts with cleared stages.
			Map<String, Integer> batonStats = pendingBatonPassStats.remove(side2);
			if (batonStats != null && !batonStats.isEmpty()) {
				String newStatKey = buildPrimaryStatStageStorageKey(side2, species, species);
				Map<String, Integer> newStats = statStages.computeIfAbsent(newStatKey, k -> new ConcurrentHashMap<>());
				newStats.putAll(batonStats);
			} else {
				clearStatStagesForPokemon(side2, species, species);
			}
		} catch (Throwable e) {
		}
	}

	private static void tryApplySwitchOutFromArgs(String[] parts, Object[] args) {
		try {
			if (args == null || args.length < 1) return;
			// Prefers args[1] and falls back to args[0] when args[1] yields no species. The index
			// is only logged.
			int pokemonArgIndex = args.length >= 2 ? 1 : 0;
			String species = null;
			String full = null;

			if (args.length >= 2) {
				species = safeExtractPokemonNameFromArgs(args, 1);
				full = safeExtractPlainText(args[1]);
			}
			if (species == null || species.isBlank()) {
				pokemonArgIndex = 0;
				species = safeExtractPokemonNameFromArgs(args, 0);
				full = safeExtractPlainText(args[0]);
			}
			if (species == null || species.isBlank()) return;

			String side = null;
			// The fourth entry of parts ("self"/"other") takes precedence over any name-based side
			// inference.
			if (parts != null && parts.length >= 4) {
				if ("self".equals(parts[3])) {
					side = "player";
				} else if ("other".equals(parts[3])) {
					side = "opponent";
				}
			}
			if (side == null && args.length >= 2) {
				side = determineSideFromTrainerName(safeExtractPlainText(args[0]));
			}
			if (side == null) {
				side = determineSideFromFullText(full, species);
			}
			// Stat stages are cleared using the raw species and full text; volatile status uses
			// the name with the owner prefix stripped.
			String pokemonName = stripOwnerPrefix(species);
			clearStatStagesForPokemon(side, species, full);
			clearVolatileStatus(pokemonName);

			CobblemonBattleInfoClient.debug(
					"[BattleMessageSubscriber] Switch-out (TK): Cleared stat stages and volatile status for {} (species='{}', full='{}', side='{}', argIndex={})",
					pokemonName, species, full, side, pokemonArgIndex);
		} catch (Throwable e) {
		}
	}

	/**
	 * Side resolution order: owner argument from the outer key, then the known species sets, then
	 * the owner-text cache, then the owner parsed from the text. The last of these defaults to
	 * opponent. The previously active Pokemon of that side then loses its stages and volatile
	 * status.
	 */
	private static void tryApplyForcedSwitchFromArgs(String[] parts, Object[] args, String key) {
		try {
			if (args == null || args.length < 1) return;

			String newPokemonName = safeExtractPokemonNameFromArgs(args, 0);
			if (newPokemonName == null || newPokemonName.isBlank()) {
				newPokemonName = safeExtractPlainText(args[0]);
			}
			if (newPokemonName != null) {
				newPokemonName = stripOwnerPrefix(newPokemonName);
			}

			String ownerNameFromKey = null;
			if (args[0] instanceof class_2561 c1 && c1.method_10851() instanceof class_2588 tc1) {
				String outerKey = tc1.method_11022();
				// For these keys, the owner is read from the first argument of the outer
				// translation.
				if (outerKey != null && (outerKey.contains("owned_pokemon") || outerKey.contains("enemy_pokemon") || outerKey.contains("wild_pokemon"))) {
					Object ownerArg = tc1.method_11023().length >= 1 ? tc1.method_11023()[0] : null;
					ownerNameFromKey = safeExtractPlainText(ownerArg);
				}
			}

			String side = null;
			String previousActivePokemon = null;

			if (newPokemonName != null) {
				String lowerNewPokemon = newPokemonName.toLowerCase(Locale.ROOT);
				// If the owner name maps to neither "player" nor "opponent", side stays null, the
				// active Pokemon is unchanged and nothing is cleared.
				if (ownerNameFromKey != null) {
					side = determineSideFromTrainerName(ownerNameFromKey);
					if ("player".equals(side)) {
						side = "player";
						previousActivePokemon = currentActivePlayerPokemon;
						currentActivePlayerPokemon = newPokemonName;
						localPlayerPokemon.add(lowerNewPokemon);
					} else if ("opponent".equals(side)) {
						side = "opponent";
						previousActivePokemon = currentActiveOpponentPokemon;
						currentActiveOpponentPokemon = newPokemonName;
						opponentPokemon.add(lowerNewPokemon);
					}
				} else if (localPlayerPokemon.contains(lowerNewPokemon)) {
					side = "player";
					previousActivePokemon = currentActivePlayerPokemon;
					currentActivePlayerPokemon = newPokemonName;
				} else if (opponentPokemon.contains(lowerNewPokemon)) {
					side = "opponent";
					previousActivePokemon = currentActiveOpponentPokemon;
					currentActiveOpponentPokemon = newPokemonName;
				} else {
					String fullText = safeExtractPlainText(args[0]);
					if (fullText != null) {
						String lowerFull = fullText.toLowerCase(Locale.ROOT);
						// Cache keyed by the lowercase full text, so repeats of the same owner
						// text skip owner parsing. Only the branch below fills it.
						String mappedSide = ownerTextToSide.get(lowerFull);
						if (mappedSide != null) {
							side = mappedSide;
							if ("player".equals(mappedSide)) {
								previousActivePokemon = currentActivePlayerPokemon;
								currentActivePlayerPokemon = newPokemonName;
								localPlayerPokemon.add(lowerNewPokemon);
							} else {
								previousActivePokemon = currentActiveOpponentPokemon;
								currentActiveOpponentPokemon = newPokemonName;
								opponentPokemon.add(lowerNewPokemon);
							}
						} else {
							String ownerName = extractOwnerNameFromBattleText(fullText);
							String inferredSide = determineSideFromTrainerName(ownerName);
							if ("player".equals(inferredSide)) {
								side = "player";
								previousActivePokemon = currentActivePlayerPokemon;
								currentActivePlayerPokemon = newPokemonName;
								localPlayerPokemon.add(lowerNewPokemon);
								ownerTextToSide.put(lowerFull, "player");
							} else {
								side = "opponent";
								previousActivePokemon = currentActiveOpponentPokemon;
								currentActiveOpponentPokemon = newPokemonName;
								opponentPokemon.add(lowerNewPokemon);
								ownerTextToSide.put(lowerFull, "opponent");
							}
						}
					}
				}
			}

			// Compared ignoring case so a re-announcement of the Pokemon already active keeps its
			// stat stages. When no new name was found, previousActivePokemon stays null and
			// nothing is cleared.
			if (previousActivePokemon != null && !previousActivePokemon.equalsIgnoreCase(newPokemonName)) {
				clearStatStagesForPokemon(side, previousActivePokemon, previousActivePokemon);
				clearVolatileStatus(previousActivePokemon);
			}
		} catch (Throwable t) {
			// The only handler here that logs its failures.
			LOGGER.error("[BattleMessageSubscriber] Error in tryApplyForcedSwitchFromArgs: {}", t.getMessage(), t);
		}
	}

	/**
	 * 1500 ms window per pokemon|ability pair. Shown at 10000, a repeat at 11400 is suppressed and
	 * one at 11600 is shown. Exactly 1500 ms later is still suppressed. On error the popup is
	 * shown.
	 */
	private static boolean shouldShowAbilityPopup(String pokemonName, String abilityName) {
		try {
			String k = (pokemonName + "|" + abilityName).toLowerCase(Locale.ROOT);
			long now = System.currentTimeMillis();
			Long last = recentAbilityPopups.get(k);
			if (last == null) return true;
			return (now - last) > 1500;
		} catch (Throwable e) {
			return true;
		}
	}

	private static void markAbilityPopupShown(String pokemonName, String abilityName) {
		try {
			String k = (pokemonName + "|" + abilityName).toLowerCase(Locale.ROOT);
			recentAbilityPopups.put(k, System.currentTimeMillis());
		} catch (Throwable e) {
		}
	}

	private static void markAbilityPopupShownFromKey() {
		try { lastAbilityPopupFromKeyMs = System.currentTimeMillis(); } catch (Throwable ignored) {}
	}

	/**
	 * Legacy parsing runs only if no key-based popup was shown in the last 2000 ms. The initial 0
	 * lets it run from the start.
	 */
	private static boolean shouldRunLegacyAbilityParsing() {
		try {
			long now = System.currentTimeMillis();
			return (now - lastAbilityPopupFromKeyMs) > 2000;
		} catch (Throwable e) {
			return true; // safe default
		}
	}

	/**
	 * Tries, in order: the last key segment title-cased (any key with three or more segments), the
	 * first translation argument, the component's string, then String.valueOf.
	 */
	private static String safeExtractAbilityNameFromArgs(Object[] args, int idx) {
		try {
			if (args == null || idx >= args.length) return null;
			Object o = args[idx];
			if (o instanceof class_2561 c) {
				if (c.method_10851() instanceof class_2588 tc) {
					String key = tc.method_11022();
					if (key != null) {
						String[] p = key.split("\\.");
						if (p.length >= 3) {
							String id = p[p.length - 1];
							if (id != null && !id.isBlank()) {
								return formatIdentifierToTitle(id);
							}
						}
					}
					Object[] translationArgs = tc.method_11023();
					if (translationArgs != null && translationArgs.length > 0) {
						String s = safeExtractPlainText(translationArgs[0]);
						if (s != null && !s.isBlank()) {
							return s;
						}
					}
				}
				try {
					String s = c.getString();
					if (s != null && !s.isBlank()) return s;
				} catch (Throwable ignored) {}
			}
			String s = String.valueOf(o);
			return (s != null && !s.isBlank()) ? s : null;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Returns null for null or blank input, and when rendering fails.
	 */
	private static String safeExtractPlainText(Object o) {
		try {
			if (o == null) return null;
			if (o instanceof class_2561 c) {
				try {
					String s = c.getString();
					return (s != null && !s.isBlank()) ? s : null;
				} catch (Throwable ignored) {
				}
				return null;
			}
			String s = String.valueOf(o);
			return (s != null && !s.isBlank()) ? s : null;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Components are returned as they are; other values are wrapped as a literal component of
	 * their text.
	 */
	private static class_2561 cobblemon_battle_extras$resolvePokemonComponent(Object[] args, int idx) {
		try {
			if (args == null || idx >= args.length) return null;
			Object value = args[idx];
			if (value instanceof class_2561 component) {
				return component;
			}

			String pokemonText = safeExtractPlainText(value);
			if (pokemonText == null || pokemonText.isBlank()) {
				pokemonText = safeExtractPokemonNameFromArgs(args, idx);
			}
			return (pokemonText != null && !pokemonText.isBlank()) ? class_2561.method_43470(pokemonText) : null;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Returns null when no letters or digits remain.
	 */
	private static String cobblemon_battle_extras$normalizeIdentifier(String raw) {
		if (raw == null) return null;
		String normalized = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
		return normalized.isBlank() ? null : normalized;
	}

	/**
	 * Uses the translatable ability key when the client resolves it. Otherwise uses a literal
	 * title-cased name; a normalized id such as "swiftswim" becomes "Swiftswim".
	 */
	private static class_2561 cobblemon_battle_extras$createAbilityComponent(String abilityId, String fallbackName) {
		try {
			String normalizedAbilityId = abilityId;
			if (normalizedAbilityId == null || normalizedAbilityId.isBlank()) {
				normalizedAbilityId = cobblemon_battle_extras$normalizeIdentifier(fallbackName);
			}

			if (normalizedAbilityId != null && !normalizedAbilityId.isBlank()) {
				String translationKey = "cobblemon.ability." + normalizedAbilityId;
				if (cobblemon_battle_extras$hasResolvedTranslation(translationKey)) {
					return class_2561.method_43471(translationKey);
				}
			}

			String displayName = fallbackName;
			if (displayName == null || displayName.isBlank()) {
				displayName = formatIdentifierToTitle(normalizedAbilityId);
			}
			return (displayName != null && !displayName.isBlank())
					? class_2561.method_43470(formatIdentifierToTitle(displayName))
					: null;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * A key counts as resolved when rendering it gives anything other than the key itself.
	 */
	private static boolean cobblemon_battle_extras$hasResolvedTranslation(String translationKey) {
		try {
			return translationKey != null
					&& !translationKey.isBlank()
					&& !translationKey.equals(class_2561.method_43471(translationKey).getString());
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * True only for a translatable component whose rendered text equals its own key.
	 */
	private static boolean cobblemon_battle_extras$rendersAsRawTranslationKey(class_2561 component) {
		try {
			if (component == null || !(component.method_10851() instanceof class_2588 translatable)) {
				return false;
			}
			String translationKey = translatable.method_11022();
			return translationKey != null && translationKey.equals(component.getString());
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * effectId is treated as an ability only if its normalized form has a resolved
	 * "cobblemon.ability." translation. Returns quietly when any piece is missing.
	 */
	private static void cobblemon_battle_extras$tryApplyAbilityPopupFromStartEffect(String effectId, Object[] args) {
		try {
			if (args == null || args.length < 1) return;
			String abilityId = cobblemon_battle_extras$normalizeIdentifier(effectId);
			if (abilityId == null || abilityId.isBlank()) return;

			String translationKey = "cobblemon.ability." + abilityId;
			if (!cobblemon_battle_extras$hasResolvedTranslation(translationKey)) return;

			class_2561 abilityComponent = cobblemon_battle_extras$createAbilityComponent(abilityId, effectId);
			if (abilityComponent == null) return;

			class_2561 pokemonComponent = cobblemon_battle_extras$resolvePokemonComponent(args, 0);
			if (pokemonComponent == null) return;

			String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
			if (pokemonName == null || pokemonName.isBlank()) {
				pokemonName = safeExtractPlainText(args[0]);
			}
			if (pokemonName == null || pokemonName.isBlank()) return;

			if (shouldShowAbilityPopup(pokemonName, abilityId)) {
				AbilityPopupRenderer.showAbilityPopup(pokemonComponent, abilityComponent);
				markAbilityPopupShown(pokemonName, abilityId);
				markAbilityPopupShownFromKey();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * "swift_swim" becomes "Swift Swim" and "u-turn" becomes "U Turn". Only first letters change.
	 * Blank input gives null; on error the input is returned unchanged.
	 */
	private static String formatIdentifierToTitle(String id) {
		try {
			if (id == null) return null;
			String ignored = id.replace('_', ' ').replace('-', ' ').trim();
			if (ignored.isEmpty()) return null;
			String[] parts = ignored.split("\\s+");
			StringBuilder out = new StringBuilder();
			for (String p : parts) {
				if (p.isBlank()) continue;
				if (out.length() > 0) out.append(' ');
				out.append(Character.toUpperCase(p.charAt(0)));
				if (p.length() > 1) out.append(p.substring(1));
			}
			return out.toString();
		} catch (Throwable e) {
			return id;
		}
	}

	// Try to detect Tera usage from several possible message shapes.
	private static void tryApplyTerastallizationFromArgs(String[] parts, Object[] args) {
		// Any Throwable is caught and logged at debug level, so a malformed message never escapes
		// into the caller's message handling.
		try {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyTerastallizationFromArgs called");
			// First arg is usually the Pokémon identifier - component with cobblemon.species.<species>
			if (args == null || args.length == 0) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: No args!");
				return;
			}
			String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId='{}'", speciesId);

			// If safeExtractPokemonSpeciesIdLowerFromArgs failed, try getting it from the arg itself using stripOwnerPrefix
			if (speciesId == null || speciesId.isBlank()) {
				// The argument was not a species translation key, so the owner prefix is stripped
				// from the rendered text and what remains is normalized into an id.
				String pokemonFull = safeExtractPlainText(args[0]);
				if (pokemonFull != null) {
					speciesId = normalizePokemonName(stripOwnerPrefix(pokemonFull));
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId from stripOwnerPrefix='{}'", speciesId);
				}
			}

			if (speciesId == null || speciesId.isBlank()) return;
			// The rendered text is read again here because the earlier variable only exists inside
			// the fallback block.
			String pokemonFull = safeExtractPlainText(args[0]);
			// Try to get the canonical species name from battle actors for accurate storage keys
			String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFull != null ? pokemonFull : speciesId);
			if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
				canonicalSpecies = resolveCanonicalSpeciesFromBattle(speciesId);
			}
			if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
				canonicalSpecies = speciesId;
			}
			canonicalSpecies = stripBattleFormPrefixes(normalizePokemonName(canonicalSpecies));
			if (canonicalSpecies == null || canonicalSpecies.isBlank()) return;

			String side = null;
			if (pokemonFull != null && !pokemonFull.isBlank()) {
				// Side lookup order is: exact owner text, lowercased with Locale.ROOT to match how
				// keys are put at line 109, then the canonical species key, then live battle
				// candidates.
				side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
			}
			if (side == null && canonicalSpecies != null && !canonicalSpecies.isBlank()) {
				side = ownerTextToSide.get(canonicalSpecies);
			}
			if (side == null) {
				side = determineSideFromBattleCandidates(pokemonFull, canonicalSpecies);
			}
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId='{}' canonical='{}' pokemonFull='{}' -> side='{}' (map keys: {})", speciesId, canonicalSpecies, pokemonFull, side, ownerTextToSide.keySet());
			// Tera usage is marked even when no tera type is found below, because usage tracking
			// does not depend on storing a type.
			if (side != null && !side.isBlank()) {
				GimmickUsageTracker.markGimmickUsedForSide(side, "tera");
			}
			String teraType = null;
			// Prefer parsing from the second argument (component with cobblemon.type.<type>)
			if (args.length >= 2) {
				teraType = safeExtractTypeNameFromArgs(args, 1);
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: teraType from args[1]='{}'", teraType);
			}
			// Fallback: try to detect type name in parts list if provided (non-standard)
			if ((teraType == null || teraType.isBlank()) && parts != null) {
				for (String p : parts) {
					if (p == null) continue;
					String t = typeNameFromId(p);
					if (t != null) {
						teraType = t;
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: teraType from parts='{}'", t);
						break;
					}
				}
			}
			if (teraType != null && !teraType.isBlank()) {
				// Store with multiple key variants so lookup succeeds regardless of how the move handler canonicalizes species.
				String normalizedSpecies = stripBattleFormPrefixes(normalizePokemonName(speciesId));
				// The LinkedHashSet collapses duplicate keys when the canonical and normalized
				// names agree. For "charizard" with a side s, the keys are "charizard" and
				// makeSidedKey(s, "charizard"). Extra keys appear only when the normalized name
				// differs.
				java.util.Set<String> storageKeys = new java.util.LinkedHashSet<>();
				storageKeys.add(canonicalSpecies);
				if (normalizedSpecies != null && !normalizedSpecies.isBlank()) {
					storageKeys.add(normalizedSpecies);
				}
				if (side != null && !side.isBlank()) {
					storageKeys.add(BattleMessageSubscriber.makeSidedKey(side, canonicalSpecies));
					if (normalizedSpecies != null && !normalizedSpecies.isBlank()) {
						storageKeys.add(makeSidedKey(side, normalizedSpecies));
					}
					if (pokemonFull != null && !pokemonFull.isBlank()) {
						// With putIfAbsent, the first side recorded for an owner text stays. It is
						// only recorded when a tera type was found.
						ownerTextToSide.putIfAbsent(pokemonFull.toLowerCase(Locale.ROOT), side);
					}
				}
				for (String storageKey : storageKeys) {
					if (storageKey == null || storageKey.isBlank()) continue;
					// A later tera message for the same key overwrites the stored type.
					terastallized.put(storageKey, teraType);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera STORED: '{}' -> {}", storageKey, teraType);
				}
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera STORE COMPLETE: keys={} type={}", storageKeys, teraType);
			} else {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: No teraType found!");
			}
		} catch (Throwable e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera error", e);
		}
	}

	/**
	 * Records dynamax usage for a side only and stores no types. The gimmick is "gmax" when any
	 * key segment contains "gigantamax" or "gmax", otherwise "dynamax".
	 */
	private static void tryApplyDynamaxFromArgs(String[] parts, Object[] args) {
		try {
			if (args == null || args.length == 0) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Dynamax: no args");
				return;
			}
			RevealedPokemonContext context = resolveRevealedPokemonContext(args, 0);
			// Falls back to args[1] only when args[0] gave neither a side nor a species, and only
			// keeps it if it yields one of them.
			if (args.length >= 2 && (context.side() == null || context.side().isBlank()) && (context.speciesId() == null || context.speciesId().isBlank())) {
				RevealedPokemonContext alternate = resolveRevealedPokemonContext(args, 1);
				if ((alternate.side() != null && !alternate.side().isBlank()) || (alternate.speciesId() != null && !alternate.speciesId().isBlank())) {
					context = alternate;
				}
			}
			String speciesId = context.speciesId();
			String pokemonFull = context.fullText();
			if ((speciesId == null || speciesId.isBlank()) && pokemonFull != null && !pokemonFull.isBlank()) {
				speciesId = stripBattleFormPrefixes(normalizePokemonName(stripOwnerPrefix(pokemonFull)));
			}
			String side = context.side();
			if (pokemonFull != null && !pokemonFull.isBlank()) {
				side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
			}
			if (side == null && speciesId != null && !speciesId.isBlank()) {
				side = ownerTextToSide.get(speciesId);
			}
			if (side == null) {
				side = determineSideFromBattleCandidates(pokemonFull, speciesId);
			}
			String gimmickType = "dynamax";
			if (parts != null) {
				for (String part : parts) {
					if (part == null) continue;
					// Lowercased so the match is case-insensitive. For example, "...Gigantamax"
					// gives "gmax".
					String keyPart = part.toLowerCase(Locale.ROOT);
					if (keyPart.contains("gigantamax") || keyPart.contains("gmax")) {
						gimmickType = "gmax";
						break;
					}
				}
			}
			if (side != null && !side.isBlank()) {
				GimmickUsageTracker.markGimmickUsedForSide(side, gimmickType);
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Dynamax usage tracked: side='{}' species='{}' type='{}'", side, speciesId, gimmickType);
			} else {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Dynamax usage side unresolved: species='{}' full='{}'", speciesId, pokemonFull);
			}
		} catch (Throwable e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Dynamax tracking error", e);
		}
	}

	/**
	 * "maximize" is excluded because it would otherwise match the "max" prefix. "maxflare" and
	 * "gmaxwildfire" give true, and null or blank gives false.
	 */
	private static boolean isDynamaxMoveId(String moveId) {
		if (moveId == null || moveId.isBlank()) return false;
		String id = moveId.toLowerCase(Locale.ROOT);
		if ("maximize".equals(id)) return false;
		return id.startsWith("gmax") || id.startsWith("max");
	}

	private static void tryApplyMegaEvolutionFromArgs(String[] parts, Object[] args) {
		try {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgs called - key: {}, args: {}", String.join(".", parts), args == null ? 0 : args.length);
			// No form is passed in, so the form is detected from the message text.
			tryApplyMegaEvolutionFromArgsWithForm(parts, args, null);
		} catch (Throwable e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplyMegaEvolutionFromArgs", e);
		}
	}

	private static void tryApplyMegaEvolutionFromArgsWithForm(String[] parts, Object[] args, String megaForm) {
		try {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgsWithForm called - key: {}, args: {}, form: {}", String.join(".", parts), args == null ? 0 : args.length, megaForm);
			if (args == null || args.length == 0) {
				LOGGER.warn("[BattleMessageSubscriber] Mega: No args provided!");
				return;
			}

			// When the first argument reads like an actor label and a second argument exists, the
			// species comes from args[1].
			int speciesIdx = (args.length >= 2 && safeLooksLikeActorLabel(args[0])) ? 1 : 0;
			String idKeyLower = safeExtractPokemonSpeciesIdLowerFromArgs(args, speciesIdx);
			if (idKeyLower == null || idKeyLower.isBlank()) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: Failed to extract Pokemon species ID from args");
				return;
			}

			String pokemonFull = safeExtractPlainText(args[speciesIdx]);
			String side = null;
			// The owner maps are only consulted when rendered text exists. Otherwise the side
			// comes straight from battle candidates.
			if (pokemonFull != null) {
				side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
				if (side == null) {
					side = ownerTextToSide.get(idKeyLower);
				}
			}
			if (side == null) {
				side = determineSideFromBattleCandidates(pokemonFull, idKeyLower);
			}
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: species='{}' pokemonFull='{}' -> side='{}'", idKeyLower, pokemonFull, side);
			if (side != null && !side.isBlank()) {
				GimmickUsageTracker.markGimmickUsedForSide(side, "mega");
			}

			// Try to detect mega form from message (e.g., "mega-x" vs "mega-y")
			if (megaForm == null && args.length > 0) {
				for (Object o : args) {
					if (o instanceof net.minecraft.class_2561 c) {
						String text = c.getString().toLowerCase();
						if (text.contains("x form") || text.contains("mega x") || text.contains("-x")) {
							megaForm = "x";
							break;
						} else if (text.contains("y form") || text.contains("mega y") || text.contains("-y")) {
							megaForm = "y";
							break;
						}
					}
				}
			}

			// Without a resolved side the key is unsided. A later message for the same species
			// with a side then creates a separate entry.
			String storageKey = (side != null) ? makeSidedKey(side, idKeyLower) : idKeyLower;

			// Skip if types already set (prevents duplicate processing)
			if (megaEvolved.containsKey(storageKey)) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: Types already set for '{}', skipping", storageKey);
				return;
			}

			List<String> megaTypes = getMegaFormTypes(idKeyLower, megaForm);

			// An empty list is stored so the containsKey check above stops further attempts. A
			// species whose types are not found is never retried under this key.
			if (megaTypes == null || megaTypes.isEmpty()) {
				// Store empty list to prevent retry spam
				megaTypes = java.util.Collections.emptyList();
			}

			megaEvolved.put(storageKey, megaTypes);
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega stored: '{}' (form={}) with types: {}", storageKey, megaForm, megaTypes);

			// Mark that the crit chance cache needs to be cleared
			CritChanceCache.markForClearing();

			// Runs only when the third key segment is "mega". Reading parts.length requires parts
			// to be non-null.
			if (parts.length >= 3 && "mega".equals(parts[2])) {
				try {
					// Build the full message using all args
					String fullKey = String.join(".", parts);
					// Rebuilds the translatable message from the joined key and the original args
					// to obtain the localized sentence.
					net.minecraft.class_2561 megaMessage = net.minecraft.class_2561.method_43469(fullKey, args);
					String localizedText = megaMessage.getString();
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Evolution full message: '{}'", localizedText);

					// Register phrases for colorization
					String lowerText = localizedText.toLowerCase();

					// Extract the effect phrase by removing the text of args[0] from the message
					if (args.length > 0 && args[0] instanceof net.minecraft.class_2561 pokemonComp) {
						String pokemonText = pokemonComp.getString();
						// Remove the Pokemon portion from the full message to get just the effect phrase
						String messageWithoutPokemon = localizedText.replace(pokemonText, "").trim();
						if (!messageWithoutPokemon.isEmpty()) {
							BattleMessageColorizer.registerEffectMetadata(messageWithoutPokemon, "mega_evolved");
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered Mega Evolution phrase for colorization: '{}'", messageWithoutPokemon);
						}
					}

					// Also register "Mega Evolved!" variations to ensure colorization works
					// This handles various punctuation and capitalization
					BattleMessageColorizer.registerEffectMetadata("Mega Evolved!", "mega_evolved");
					// These fixed English variants are registered on every mega message, whatever
					// the localized wording is.
					BattleMessageColorizer.registerEffectMetadata("Mega Evolved", "mega_evolved");
					BattleMessageColorizer.registerEffectMetadata("mega evolved!", "mega_evolved");
					BattleMessageColorizer.registerEffectMetadata("mega evolved", "mega_evolved");
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered 'Mega Evolved!' variations for colorization");

					// If the message contains "mega", register each word containing "mega" together with the following word
					if (lowerText.contains("mega")) {
						// Split into words and look for "mega" variations
						String[] words = localizedText.split("\\s+");
						// The loop stops one word early because each phrase needs a following
						// word. For "Charizard Mega Evolved!", the phrase "Mega Evolved!"
						// registers "Mega Evolved" and "Mega Evolved!".
						for (int i = 0; i < words.length - 1; i++) {
							if (words[i].toLowerCase().contains("mega")) {
								String phrase = words[i] + " " + words[i + 1];
								// Remove any trailing punctuation for the phrase
								String cleanPhrase = phrase.replaceAll("[!?.,;]$", "");
								BattleMessageColorizer.registerEffectMetadata(cleanPhrase, "mega_evolved");
								// Also register with a trailing '!'
								BattleMessageColorizer.registerEffectMetadata(cleanPhrase + "!", "mega_evolved");
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered Mega Evolution phrases: '{}' and '{}!'", cleanPhrase, cleanPhrase);
							}
						}
					}
				} catch (Throwable e) {
					// A colorization failure is only logged. The mega types already stored stay.
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Failed to register Mega Evolution colorization metadata", e);
				}
			}
		} catch (Throwable e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega extraction error", e);
		}
	}

	/**
	 * Matches fixed English label words by substring on lowercase text. Non-component args use
	 * String.valueOf, and any exception gives false.
	 */
	private static boolean safeLooksLikeActorLabel(Object arg0) {
		try {
			if (arg0 == null) return false;
			String s;
			if (arg0 instanceof net.minecraft.class_2561 c) {
				s = c.getString();
			} else {
				s = String.valueOf(arg0);
			}
			if (s == null) return false;
			String lower = s.toLowerCase(java.util.Locale.ROOT);
			return lower.contains("owned pokemon")
					|| lower.contains("opposing pokemon")
					|| lower.contains("wild pokemon")
					|| lower.contains("ally pokemon")
					|| lower.contains("enemy pokemon");
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Order of attempts: the third segment of a "cobblemon.species." key, then nested args of
	 * wrapper keys, then the rendered text matched against the live battle, then the normalized
	 * text with prefixes stripped. For "cobblemon.species.charizard.name" this gives "charizard".
	 * A third segment of "name" is rejected.
	 */
	private static String safeExtractPokemonSpeciesIdLowerFromArgs(Object[] args, int idx) {
		String fallbackText = null;
		try {
			if (args == null || idx >= args.length) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Invalid args or index (args={}, idx={})", args == null ? "null" : args.length, idx);
				return null;
			}
			Object o = args[idx];
			// Captured before the component is inspected, so the text fallback still runs after an
			// exception there.
			fallbackText = safeExtractPlainText(o);
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: args[{}] = {} (type: {})", idx, o, o == null ? "null" : o.getClass().getSimpleName());

			if (o instanceof net.minecraft.class_2561 c) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Component string: '{}', contents type: {}", c.getString(), c.method_10851().getClass().getSimpleName());

				if (c.method_10851() instanceof net.minecraft.class_2588 tc) {
					String key = tc.method_11022();
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Translation key: '{}'", key);

					if (key != null && key.startsWith("cobblemon.species.")) {
						String[] p = key.split("\\.");
						if (p.length >= 3) {
							String id = p[2];
							if (id != null && !id.isBlank() && !id.equals("name")) {
								String result = id.toLowerCase(Locale.ROOT);
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS - Extracted species ID: '{}'", result);
								return result;
							}
						}
					} else if (key != null && (key.contains("owned_pokemon") || key.contains("enemy_pokemon") || key.contains("wild_pokemon"))) {
						// Try nested args - the actual Pokémon component might be nested
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Found wrapper key '{}', checking nested args", key);
						Object[] nestedArgs = tc.method_11023();
						if (nestedArgs != null) {
							for (int i = 0; i < nestedArgs.length; i++) {
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Checking nested arg[{}]", i);
								String nestedResult = safeExtractPokemonSpeciesIdLowerFromArgs(nestedArgs, i);
								if (nestedResult != null) {
									CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS from nested - Extracted species ID: '{}'", nestedResult);
									return nestedResult;
								}
							}
						}
					} else {
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Translation key doesn't start with 'cobblemon.species.': '{}'", key);
					}
				} else {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Component contents is not TranslatableContents");
				}
			} else if (o != null) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Argument is not a Component");
			}
		} catch (Throwable e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Exception", e);
		}

		if (fallbackText != null && !fallbackText.isBlank()) {
			String canonicalFromBattle = resolveCanonicalSpeciesFromBattle(fallbackText);
			if (canonicalFromBattle != null && !canonicalFromBattle.isBlank()) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS from live battle match - '{}'", canonicalFromBattle);
				return canonicalFromBattle;
			}
			String normalized = normalizePokemonName(stripOwnerPrefix(fallbackText));
			String stripped = stripBattleFormPrefixes(normalized);
			if (stripped != null && !stripped.isBlank()) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Fallback normalized - '{}'", stripped);
				return stripped;
			}
		}

		CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: FAILED to extract species ID");
		return null;
	}

	private static String safeExtractPokemonSpeciesNameFromArgs(Object[] args, int idx) {
		try {
			if (args == null || idx >= args.length) return null;
			if (!(args[idx] instanceof net.minecraft.class_2561 c)) return null;
			if (!(c.method_10851() instanceof net.minecraft.class_2588 tc)) return null;
			String key = tc.method_11022();
			if (key == null) return null;
			String[] p = key.split("\\.");
			if (p.length < 3) return null;
			// Uses the last key segment, not the third, and needs at least three segments before
			// title-casing.
			String id = p[p.length - 1]; // Get the last part after the final dot
			if (id == null || id.isBlank()) return null;
			return formatIdentifierToTitle(id);
		} catch (Throwable ignored) { return null; }
	}

	/**
	 * Order of attempts: the whole key, each key segment, nested args recursively, the rendered
	 * string, then String.valueOf of the arg. A null arg becomes "null" and gives null.
	 */
	private static String safeExtractTypeNameFromArgs(Object[] args, int idx) {
		try {
			if (args == null || idx >= args.length) return null;
			Object o = args[idx];
			if (o instanceof net.minecraft.class_2561 c && c.method_10851() instanceof net.minecraft.class_2588 tc) {
				String key = tc.method_11022();
				String fromKey = typeNameFromId(key);
				if (fromKey != null) return fromKey;
				// Also inspect each segment of the key
				String[] p = key.split("\\.");
				for (String part : p) {
					String fromPart = typeNameFromId(part);
					if (fromPart != null) return fromPart;
				}
				Object[] nested = tc.method_11023();
				if (nested != null) {
					for (int i = 0; i < nested.length; i++) {
						String nestedType = safeExtractTypeNameFromArgs(nested, i);
						if (nestedType != null) return nestedType;
					}
				}
				// As a last resort, try using the rendered string
				String rendered = c.getString();
				String fromRendered = typeNameFromId(rendered);
				if (fromRendered != null) return fromRendered;
			}
			// If it's a plain string like "dark"
			return typeNameFromId(String.valueOf(o));
		} catch (Throwable ignored) { return null; }
	}

	private static String typeNameFromId(String id) {
		try {
			if (id == null) return null;
			String t = id.toLowerCase(Locale.ROOT);
			// If a translation key like "cobblemon.type.dark" is passed, reduce to the last meaningful token
			if (t.contains(".")) {
				String[] p = t.split("\\.");
				t = p[p.length - 1];
			}
			// Matches the eighteen types plus "stellar". Any other token gives null.
			return switch (t) {
				case "normal" -> "Normal";
				case "fire" -> "Fire";
				case "water" -> "Water";
				case "electric" -> "Electric";
				case "grass" -> "Grass";
				case "ice" -> "Ice";
				case "fighting" -> "Fighting";
				case "poison" -> "Poison";
				case "ground" -> "Ground";
				case "flying" -> "Flying";
				case "psychic" -> "Psychic";
				case "bug" -> "Bug";
				case "rock" -> "Rock";
				case "ghost" -> "Ghost";
				case "dragon" -> "Dragon";
				case "dark" -> "Dark";
				case "steel" -> "Steel";
				case "fairy" -> "Fairy";
				case "stellar" -> "Stellar";
				default -> null;
			};
		} catch (Throwable ignored) {
			return null;
		}
	}

	// Quick check on the first arg's translation key; defaults to the own side
	private static boolean isSelfSide(Object[] args) {
		try {
			if (args == null || args.length == 0) return true;
			if (!(args[0] instanceof class_2561 component)) return true;
			if (!(component.method_10851() instanceof class_2588 translatable)) return true;
			// Only a translatable first arg whose key contains "ally" or "self" is read as own
			// side. Every other shape, and any exception, also falls back to own side.
			return translatable.method_11022().contains("ally") || translatable.method_11022().contains("self");
		} catch (Throwable ignored) {
			return true;
		}
	}

	// Try to determine side from parts or args token. Fallback to isSelfSide quick check
	private static String determineSideFromPartsOrArgs(String[] parts, Object[] args) {
		try {
			// Opponent words are checked before player words, so a token containing both resolves
			// to "opponent".
			if (parts != null && parts.length >= 4) {
				String p = parts[3].toLowerCase(java.util.Locale.ROOT);
				if (p.contains("opponent") || p.contains("foe") || p.contains("enemy")) return "opponent";
				if (p.contains("self") || p.contains("ally") || p.contains("player")) return "player";
			}
		} catch (Throwable ignored) {}

		try {
			if (args != null && args.length > 0) {
				String token = safeExtractPlainText(args[0]);
				String species = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
				// A side found from the battle's own candidates overrides the translation-key
				// quick check.
				String sideFromBattle = determineSideFromBattleCandidates(token, species);
				if (sideFromBattle != null) {
					return sideFromBattle;
				}
			}
		} catch (Throwable ignored) {}

		// Last resort. Anything not recognised counts as the player's side.
		return isSelfSide(args) ? "player" : "opponent";
	}

	// ----- Side effects -----
	private static boolean applySideEffectFromId(String side, String effectId) {
		try {
			// A missing side is treated as the player's.
			if (side == null) side = "player";
			if (effectId == null) return false;

			String id = effectId.toLowerCase(java.util.Locale.ROOT);
			// Light Clay extends only Light Screen, Reflect and Aurora Veil. Mist, Safeguard and
			// Lucky Chant always last 5 turns, and Tailwind lasts 4.
			int screenDuration = hasLightClay ? 8 : 5; // Light Clay extends screens to 8 turns

			if (id.contains("lightscreen") || id.contains("light_screen")) {
				setScreen(side, "Light Screen", screenDuration);
				return true;
			}
			// Reflect Type's id also contains "reflect", so it is excluded here and does not count
			// as a Reflect screen.
			if ((id.contains("reflect") || id.contains("reflectscreen")) && !id.contains("reflecttype")) {
				setScreen(side, "Reflect", screenDuration);
				return true;
			}
			if (id.contains("auroraveil") || id.contains("aurora_veil")) {
				setScreen(side, "Aurora Veil", screenDuration);
				return true;
			}
			// Misty Terrain ids contain "mist", so "misty" is excluded to keep terrain messages
			// from creating a Mist screen.
			if (id.contains("mist") && !id.contains("misty")) {
				setScreen(side, "Mist", 5);
				return true;
			}
			if (id.contains("safeguard")) {
				setScreen(side, "Safeguard", 5);
				return true;
			}
			if (id.contains("luckychant") || id.contains("lucky_chant")) {
				setScreen(side, "Lucky Chant", 5);
				return true;
			}
			if (id.contains("tailwind")) {
				tailwind.put(side, 4);
				return true;
			}
		} catch (Throwable t) { /* ignore */ }
		return false;
	}

	private static boolean removeSideEffectFromId(String side, String effectId) {
		try {
			if (side == null) side = "player";
			if (effectId == null) return false;

			String id = effectId.toLowerCase(java.util.Locale.ROOT);

			if (id.contains("lightscreen") || id.contains("light_screen")) {
				removeScreen(side, "Light Screen");
				return true;
			}
			// Same "reflecttype" exclusion as in applySideEffectFromId, so removal matches what
			// was applied.
			if ((id.contains("reflect") || id.contains("reflectscreen")) && !id.contains("reflecttype")) {
				removeScreen(side, "Reflect");
				return true;
			}
			if (id.contains("auroraveil") || id.contains("aurora_veil")) {
				removeScreen(side, "Aurora Veil");
				return true;
			}
			if (id.contains("mist") && !id.contains("misty")) {
				removeScreen(side, "Mist");
				return true;
			}
			if (id.contains("safeguard")) {
				removeScreen(side, "Safeguard");
				return true;
			}
			if (id.contains("luckychant") || id.contains("lucky_chant")) {
				removeScreen(side, "Lucky Chant");
				return true;
			}
			if (id.contains("tailwind")) {
				tailwind.remove(side);
				return true;
			}
		} catch (Throwable t) { /* ignore */ }
		return false;
	}

	// ----- Field (weather/terrain) -----
	private static void setWeatherFromId(String weatherId) {
		// A null id becomes empty, which falls through to the unknown-weather branch.
		String id = weatherId == null ? "" : weatherId.toLowerCase(java.util.Locale.ROOT);

		String previousWeather = currentWeather;
		boolean isPrimalWeather = false;

		if (id.equals("primordialsea")) {
			currentWeather = "Heavy Rain";
			isPrimalWeather = true;
		} else if (id.equals("desolateland")) {
			currentWeather = "Harsh Sunlight";
			isPrimalWeather = true;
		} else if (id.equals("deltastream")) {
			currentWeather = "Strong Winds";
			isPrimalWeather = true;
		} else if (id.contains("rain")) {
			currentWeather = "Rain";
		} else if (id.contains("sun") || id.equals("sunnyday")) {
			currentWeather = "Sun";
		} else if (id.contains("sandstorm")) {
			currentWeather = "Sandstorm";
		} else if (id.contains("hail")) {
			currentWeather = "Hail";
		} else if (id.contains("snow")) {
			currentWeather = "Snow";
		} else {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Unknown weather ID: '{}'", weatherId);
			// Returns before any counter is touched, so an unknown or null id keeps the current
			// weather and its turns.
			return;
		}

		// Compares display names, so a repeated announcement of the same weather keeps the
		// existing count and start turn instead of restarting them.
		boolean weatherChanged = !currentWeather.equals(previousWeather);

		if (isPrimalWeather) {
			// -1 marks primal weather as permanent; a start turn of 0 means no countdown applies.
			weatherTurns = -1;
			weatherStartTurn = 0;
			CobblemonBattleInfoClient.debug(
					"[BattleMessageSubscriber] Primal weather set to '{}' (permanent, ID: '{}')",
					currentWeather,
					weatherId
			);
		} else {
			// Weather Rock extends non-primal weather from 5 to 8 turns.
			int weatherDuration = hasWeatherRock ? 8 : 5;

			if (weatherChanged) {
				weatherTurns = weatherDuration;
				weatherStartTurn = currentTurnNumber;
				weatherJustSet = true;
				CobblemonBattleInfoClient.debug(
						"[BattleMessageSubscriber] Weather CHANGED to '{}' with {} turns on turn {} (ID: '{}')",
						currentWeather,
						weatherTurns,
						currentTurnNumber,
						weatherId
				);
			} else {
				CobblemonBattleInfoClient.debug(
						"[BattleMessageSubscriber] Weather '{}' refreshed (ID: '{}')",
						currentWeather,
						weatherId
				);
			}
		}
	}

	private static void setTerrainFromId(String terrainId) {
		if (terrainId == null) return;
		String id = terrainId.toLowerCase(java.util.Locale.ROOT);
		if (id.contains("electric")) currentTerrain = "Electric Terrain";
		else if (id.contains("grassy")) currentTerrain = "Grassy Terrain";
		else if (id.contains("misty")) currentTerrain = "Misty Terrain";
		else if (id.contains("psychic")) currentTerrain = "Psychic Terrain";
		// An unrecognised id leaves currentTerrain at its previous value, so the count still
		// resets to 5 whenever any terrain was already set; it is 0 only while no terrain has been
		// set.
		terrainTurns = currentTerrain.isEmpty() ? 0 : 5;
		// Uses the last seen turn rather than currentTurnNumber, and 1 when no turn has been seen
		// yet.
		terrainStartTurn = lastTurnNumber > 0 ? lastTurnNumber : 1; // Track when terrain started
	}

	// ----- Rooms -----
	private static void setRoomFromId(String effectId) {
		if (effectId == null) return;
		String id = effectId.toLowerCase(java.util.Locale.ROOT);
		// An else-if chain, so one id sets at most one counter, and the first matching name wins.
		if (id.contains("trickroom")) trickRoomTurns = 5;
		else if (id.contains("gravity")) gravityTurns = 5;
		else if (id.contains("wonderroom")) wonderRoomTurns = 5;
		else if (id.contains("magicroom")) magicRoomTurns = 5;
		else if (id.contains("watersport")) waterSportTurns = 5;
		else if (id.contains("mudsport")) mudSportTurns = 5;
	}

	private static void clearRoomFromId(String effectId) {
		if (effectId == null) return;
		String id = effectId.toLowerCase(java.util.Locale.ROOT);
		// Clearing matches names in the same order as setRoomFromId, so the same counter is reset.
		if (id.contains("trickroom")) trickRoomTurns = 0;
		else if (id.contains("gravity")) gravityTurns = 0;
		else if (id.contains("wonderroom")) wonderRoomTurns = 0;
		else if (id.contains("magicroom")) magicRoomTurns = 0;
		else if (id.contains("watersport")) waterSportTurns = 0;
		else if (id.contains("mudsport")) mudSportTurns = 0;
	}

	// ----- Other region effects -----
	private static void activateFieldEffectFromId(String effectId) {
		if (effectId == null) return;
		String id = effectId.toLowerCase(java.util.Locale.ROOT);
		if (id.contains("perishsong")) {
			perishSongTurns = 3;
			// Prefers the current turn, then the last seen turn, then 1, so the start turn is
			// never 0.
			perishSongStartTurn = currentTurnNumber > 0 ? currentTurnNumber : (lastTurnNumber > 0 ? lastTurnNumber : 1);
		}
	}

	// ----- Hazards -----
	private static void applyHazardFromId(String side, String hazardId) {
		String hazard = hazardDisplayName(hazardId);
		// A null or unrecognised hazard id maps to an empty name and changes nothing.
		if (hazard.isEmpty()) return;
		// Spikes and Toxic Spikes take 3 and 2 layers, matching the game's stacking limits. Every
		// other hazard is a single layer.
		if (hazard.equals("Spikes")) addHazardLayer(side, hazard, 3);
		else if (hazard.equals("Toxic Spikes")) addHazardLayer(side, hazard, 2);
		else setHazard(side, hazard, 1);
	}

	private static String hazardDisplayName(String hazardId) {
		if (hazardId == null) return "";
		String id = hazardId.toLowerCase(java.util.Locale.ROOT);
		if (id.contains("stealthrock")) return "Stealth Rock";
		// Toxic Spikes must be tested before Spikes, because "toxicspikes" also contains "spikes".
		if (id.contains("toxicspikes")) return "Toxic Spikes";
		if (id.contains("spikes")) return "Spikes";
		if (id.contains("stickyweb")) return "Sticky Web";
		if (id.contains("curse")) return "Curse";
		return "";
	}

	// ----- Stat boosts/sets -----
	private static void tryApplyStatBoost(String[] parts, Object[] args, boolean isBoost) {
		try {
			// Needs the severity token at parts[3], plus both the Pokemon (args[0]) and the stat
			// (args[1]).
			if (parts.length < 4 || args == null || args.length < 2) return;
			String severity = parts[3];

			// A "cap" message means the stat was already at its limit, so there is no stage change
			// to record.
			if ("cap".equals(severity)) {
				CobblemonBattleInfoClient.debug(
						"[STAT_EXTRACT] Skipping cap boost message '{}' because no stage change occurred.",
						Arrays.toString(parts)
				);
				return;
			}

			// Falls back to the display name when no species id can be read from the argument.
			String pokemonSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
			if (pokemonSpecies == null || pokemonSpecies.isBlank()) {
				pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0);
			}

			String pokemonFullText = safeExtractPlainText(args[0]);
			String stat = normalizeBattleStatId(safeExtractStatIdFromArgs(args, 1));

			String ownerNameFromKey = null;
			if (args.length >= 1 && args[0] instanceof class_2561 component
					&& component.method_10851() instanceof class_2588 translatable) {

				if (translatable.method_11022().equals("cobblemon.battle.owned_pokemon")
						&& translatable.method_11023().length >= 1) {
					ownerNameFromKey = safeExtractPlainText(translatable.method_11023()[0]);
					CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Extracted owner from translation key: '{}'", ownerNameFromKey);
				}

				CobblemonBattleInfoClient.debug(
						"[STAT_EXTRACT] Pokemon translation key: '{}', args count: {}",
						translatable.method_11022(),
						translatable.method_11023().length
				);
				for (int i = 0; i < translatable.method_11023().length; i++) {
					CobblemonBattleInfoClient.debug("[STAT_EXTRACT]   Pokemon arg[{}]: {}", i, translatable.method_11023()[i]);
				}
			}

			CobblemonBattleInfoClient.debug(
					"[STAT_EXTRACT] pokemonSpecies='{}', pokemonFullText='{}', stat='{}', severity='{}', ownerFromKey='{}'",
					pokemonSpecies,
					pokemonFullText,
					stat,
					severity,
					ownerNameFromKey
			);

			if (args.length >= 2 && args[1] instanceof class_2561 statComponent
					&& statComponent.method_10851() instanceof class_2588 statTranslatable) {
				CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Stat translation key: '{}'", statTranslatable.method_11022());
			}

			// Without both a species and a stat there is nothing to key the stage on.
			if (pokemonSpecies == null || stat == null) {
				CobblemonBattleInfoClient.debug("[STAT_EXTRACT] FAILED - pokemonSpecies or stat is null, skipping");
				return;
			}

			String canonicalSpecies = resolveCanonicalBattleSpecies(pokemonSpecies, pokemonFullText);
			if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
				CobblemonBattleInfoClient.debug(
						"[STAT_EXTRACT] FAILED - could not resolve canonical species for '{}' / '{}'",
						pokemonSpecies,
						pokemonFullText
				);
				return;
			}

			String side = null;
			if (ownerNameFromKey != null) {
				side = determineSideFromTrainerName(ownerNameFromKey);
				if (side != null) {
					CobblemonBattleInfoClient.debug("[SIDE_DETECT_1] Matched {} via translation key owner: '{}'", side, ownerNameFromKey);
				}
			}

			// Side resolution runs in a fixed order: the owner from the translation key, then the
			// full text, then the no-prefix rule, then the learned species sets. A side may still
			// be null after all of them.
			if (side == null) {
				side = determineSideFromFullText(pokemonFullText, canonicalSpecies);
			}

			// With no owner from the translation key and no owner prefix in the text, the Pokemon
			// is taken to be the opponent's.
			if (side == null && ownerNameFromKey == null && (pokemonFullText == null || !hasOwnerPrefix(pokemonFullText))) {
				side = "opponent";
			}

			if (side == null) {
				if (localPlayerPokemon.contains(canonicalSpecies)) {
					side = "player";
				} else if (opponentPokemon.contains(canonicalSpecies)) {
					side = "opponent";
				}
			}

			CobblemonBattleInfoClient.debug(
					"[SIDE_DETECT] pokemonFullText='{}', pokemonSpecies='{}', canonical='{}' -> side='{}' (map keys: {})",
					pokemonFullText,
					pokemonSpecies,
					canonicalSpecies,
					side,
					ownerTextToSide.keySet()
			);

			String storageKey = buildPrimaryStatStageStorageKey(side, canonicalSpecies, pokemonSpecies, pokemonFullText);

			// An unsupported severity is rejected before any stage is read or written.
			Integer delta = resolveStatStageDelta(severity);
			if (delta == null) {
				CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Skipping unsupported boost severity '{}'", severity);
				return;
			}

			// A Pokemon or stat with no stored entry starts from stage 0.
			int current = 0;
			if (storageKey != null && !storageKey.isBlank()) {
				Map<String, Integer> stages = statStages.get(storageKey);
				if (stages != null && stages.containsKey(stat)) {
					current = stages.getOrDefault(stat, 0);
				}
			}

			// Stages are clamped to [-6, 6] and a drop subtracts the delta. For example, with a
			// delta of 2, stage 5 boosts to 6, and with a delta of 3, stage -5 drops to -6.
			int next = isBoost ? Math.min(6, current + delta) : Math.max(-6, current - delta);

			// A null or blank storage key still computes the new stage, but nothing is stored.
			if (storageKey != null && !storageKey.isBlank()) {
				Map<String, Integer> stages = statStages.computeIfAbsent(storageKey, k -> new ConcurrentHashMap<>());
				stages.put(stat, next);
			}

			if (side != null && pokemonFullText != null) {
				String lowerFullText = pokemonFullText.toLowerCase(java.util.Locale.ROOT);
				// The first mapping learned for a text wins, and later messages never overwrite
				// it. The canonical species shares this map as a key.
				if (!ownerTextToSide.containsKey(lowerFullText)) {
					ownerTextToSide.put(lowerFullText, side);
					CobblemonBattleInfoClient.debug("[SIDE_LEARN] Learned mapping: '{}' -> {}", lowerFullText, side);
				}
				ownerTextToSide.putIfAbsent(canonicalSpecies, side);
			}

			CobblemonBattleInfoClient.debug(
					"[STAT_APPLIED] {} {} {} -> {} (keys: {}, side: {})",
					canonicalSpecies,
					stat,
					current,
					next,
					storageKey,
					side
			);
		} catch (Throwable t) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplyStatBoost", t);
		}
	}

	private static void tryApplySetBoost(String[] parts, Object[] args) {
		try {
			if (parts.length < 4 || args == null || args.length < 1) return;
			String effect = parts[3];

			String stat;
			int stage;

			// Only Belly Drum and Anger Point are handled. Both set Attack straight to +6 whatever
			// the current stage is, and any other effect is ignored.
			switch (effect) {
				case "bellydrum":
				case "angerpoint":
					stat = "attack";
					stage = 6;
					break;
				default:
					return;
			}

			String pokemonSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
			if (pokemonSpecies == null || pokemonSpecies.isBlank()) {
				pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0);
			}

			String pokemonFullText = safeExtractPlainText(args[0]);
			String ownerNameFromKey = null;

			if (args[0] instanceof class_2561 component
					&& component.method_10851() instanceof class_2588 translatable
					&& translatable.method_11022().equals("cobblemon.battle.owned_pokemon")
					&& translatable.method_11023().length >= 1) {
				ownerNameFromKey = safeExtractPlainText(translatable.method_11023()[0]);
			}

			// Canonical species is tried from the full text first, then the species id, and last a
			// normalized name with the owner prefix stripped.
			String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFullText);
			if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
				canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonSpecies);
			}
			if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
				String fallbackName = pokemonSpecies != null && !pokemonSpecies.isBlank() ? pokemonSpecies : pokemonFullText;
				canonicalSpecies = normalizePokemonName(stripOwnerPrefix(fallbackName));
			}

			if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
				CobblemonBattleInfoClient.debug(
						"[BattleMessageSubscriber] SetBoost '{}' could not resolve canonical species for '{}'",
						effect,
						pokemonFullText
				);
				return;
			}

			// Unlike stat boosts, this has no no-prefix fallback and no learned-set lookup, so
			// side can remain null when it reaches the key builder.
			String side = null;
			if (ownerNameFromKey != null) {
				side = determineSideFromTrainerName(ownerNameFromKey);
			}
			if (side == null) {
				side = determineSideFromFullText(pokemonFullText, canonicalSpecies);
			}

			String storageKey = buildPrimaryStatStageStorageKey(side, canonicalSpecies, pokemonSpecies, pokemonFullText);
			if (storageKey != null && !storageKey.isBlank()) {
				Map<String, Integer> stages = statStages.computeIfAbsent(storageKey, k -> new ConcurrentHashMap<>());
				stages.put(stat, stage);
			}

			// Uses putIfAbsent for both keys, so mappings learned earlier are kept.
			if (side != null && pokemonFullText != null) {
				ownerTextToSide.putIfAbsent(pokemonFullText.toLowerCase(java.util.Locale.ROOT), side);
				ownerTextToSide.putIfAbsent(canonicalSpecies, side);
			}

			CobblemonBattleInfoClient.debug(
					"[BattleMessageSubscriber] SetBoost '{}' applied {}={} for '{}' (species='{}', side='{}', keys={})",
					effect,
					stat,
					stage,
					pokemonFullText,
					canonicalSpecies,
					side,
					storageKey
			);
		} catch (Throwable t) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplySetBoost", t);
		}
	}

	private static void tryApplySwapBoost(String[] parts, Object[] args) {
		try {
			if (parts.length < 4 || args == null || args.length < 1) return;
			String effect = parts[3];

			Set<String> swappedStats = switch (effect) {
				case "guardswap" -> Set.of("defence", "specialdefence");
				case "powerswap" -> Set.of("attack", "specialattack");
				case "heartswap", "generic" -> Set.of();
				default -> null;
			};
			if (swappedStats == null) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] swapboost effect '{}' is not currently handled", effect);
				return;
			}

			String userSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
			if (userSpecies == null || userSpecies.isBlank()) userSpecies = safeExtractPokemonNameFromArgs(args, 0);
			String userFull = safeExtractPlainText(args[0]);

			String targetSpecies = null;
			String targetFull = null;
			if (args.length >= 2) {
				targetSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
				if (targetSpecies == null || targetSpecies.isBlank()) targetSpecies = safeExtractPokemonNameFromArgs(args, 1);
				targetFull = safeExtractPlainText(args[1]);
			}

			// Some swapboost messages name only the user. The target is then taken from the
			// move-use message that trackSwapBoostUsage recorded, but only if the effect id equals
			// that move id and both users resolve to the same canonical species. Otherwise a stale
			// context could pair the wrong Pokémon.
			if ((targetSpecies == null || targetSpecies.isBlank()) && pendingSwapBoostContext != null && effect.equals(pendingSwapBoostContext.effectId)) {
				String pendingUserCanonical = resolveCanonicalBattleSpecies(pendingSwapBoostContext.userSpecies, pendingSwapBoostContext.userFull);
				String currentUserCanonical = resolveCanonicalBattleSpecies(userSpecies, userFull);
				if (pendingUserCanonical != null && pendingUserCanonical.equals(currentUserCanonical)) {
					targetSpecies = pendingSwapBoostContext.targetSpecies;
					targetFull = pendingSwapBoostContext.targetFull;
				}
			}

			String userCanonical = resolveCanonicalBattleSpecies(userSpecies, userFull);
			String targetCanonical = resolveCanonicalBattleSpecies(targetSpecies, targetFull);
			if (userCanonical == null || userCanonical.isBlank() || targetCanonical == null || targetCanonical.isBlank()) return;

			String userSide = determineSideFromFullText(userFull, userCanonical);
			String targetSide = determineSideFromFullText(targetFull, targetCanonical);

			Set<String> userKeys = buildStatStageStorageKeys(userSide, userCanonical, userSpecies, userFull);
			Set<String> targetKeys = buildStatStageStorageKeys(targetSide, targetCanonical, targetSpecies, targetFull);

			// These are mutable local copies. The tracked stages are replaced only after every
			// stat has been swapped, by replaceTrackedStages below.
			Map<String, Integer> userStages = new HashMap<>(getTrackedStagesSnapshot(userKeys));
			Map<String, Integer> targetStages = new HashMap<>(getTrackedStagesSnapshot(targetKeys));

			// An empty stat set (heartswap, generic) means "swap everything". That is the union of
			// the stats tracked on either side, so a stat held by only one Pokémon still moves to
			// the other.
			Set<String> statsToSwap = swappedStats.isEmpty() ? new LinkedHashSet<>() : new LinkedHashSet<>(swappedStats);
			if (statsToSwap.isEmpty()) {
				statsToSwap.addAll(userStages.keySet());
				statsToSwap.addAll(targetStages.keySet());
			}
			for (String stat : statsToSwap) {
				String normalizedStat = normalizeBattleStatId(stat);
				if (normalizedStat == null || normalizedStat.isBlank()) continue;
				// Both values are read before either map is written, so each stat is a true
				// exchange and never a copy in one direction.
				int userValue = userStages.getOrDefault(normalizedStat, 0);
				int targetValue = targetStages.getOrDefault(normalizedStat, 0);
				// A stage of zero is removed rather than stored, so neither map keeps zero
				// entries. For example, with user attack +2 and target attack absent, the user's
				// attack entry is removed and the target gets attack +2.
				if (targetValue == 0) userStages.remove(normalizedStat); else userStages.put(normalizedStat, targetValue);
				if (userValue == 0) targetStages.remove(normalizedStat); else targetStages.put(normalizedStat, userValue);
			}

			replaceTrackedStages(userKeys, userStages);
			replaceTrackedStages(targetKeys, targetStages);
			// The pending context is cleared only after a swap is applied. Every early return
			// above leaves it in place for a later message.
			pendingSwapBoostContext = null;

			if (userSide != null && userFull != null) {
				// putIfAbsent keeps the first side recorded for a text or species, so a later swap
				// never reassigns a known side.
				ownerTextToSide.putIfAbsent(userFull.toLowerCase(Locale.ROOT), userSide);
				ownerTextToSide.putIfAbsent(userCanonical, userSide);
			}
			if (targetSide != null && targetFull != null) {
				ownerTextToSide.putIfAbsent(targetFull.toLowerCase(Locale.ROOT), targetSide);
				ownerTextToSide.putIfAbsent(targetCanonical, targetSide);
			}

			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] swapboost '{}' applied between '{}' and '{}' (userKeys={}, targetKeys={}, stats={})", effect, userCanonical, targetCanonical, userKeys, targetKeys, statsToSwap);
		} catch (Throwable failure) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplySwapBoost", failure);
		}
	}

	private static void trackSwapBoostUsage(String moveId, Object[] args) {
		try {
			// Index 0 is read as the user and index 2 as the target. A message without a third
			// argument clears any older context so it cannot be reused.
			if (args == null || args.length < 3) {
				pendingSwapBoostContext = null;
				return;
			}

			String userSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
			if (userSpecies == null || userSpecies.isBlank()) userSpecies = safeExtractPokemonNameFromArgs(args, 0);

			String targetSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 2);
			if (targetSpecies == null || targetSpecies.isBlank()) targetSpecies = safeExtractPokemonNameFromArgs(args, 2);

			String userFull = safeExtractPlainText(args[0]);
			String targetFull = safeExtractPlainText(args[2]);

			// The context is dropped when either party has neither a species nor any text, because
			// the swap could not match it later.
			if ((userSpecies == null || userSpecies.isBlank()) && (userFull == null || userFull.isBlank())) {
				pendingSwapBoostContext = null;
				return;
			}
			if ((targetSpecies == null || targetSpecies.isBlank()) && (targetFull == null || targetFull.isBlank())) {
				pendingSwapBoostContext = null;
				return;
			}

			// The move id is lowercased so it matches the lowercase effect id compared in
			// tryApplySwapBoost.
			pendingSwapBoostContext = new SwapBoostPendingContext(moveId.toLowerCase(Locale.ROOT), userFull, userSpecies, targetFull, targetSpecies);
		} catch (Throwable failure) {
			// A failure here, including a null moveId, also clears the context rather than leaving
			// an older one.
			pendingSwapBoostContext = null;
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error tracking swapboost move usage", failure);
		}
	}

	/**
	 * Handles Focus Energy: sets Crit stage to +2
	 */
	private static void tryApplyFocusEnergy(Object[] args) {
		try {
			if (args == null || args.length < 1) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyFocusEnergy: No args provided");
				return;
			}

			// Extract the Pokemon that used Focus Energy from full args (before stripOwnerPrefix)
			String pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0);
			String pokemonFullText = safeExtractPlainText(args[0]);

			if (pokemonSpecies == null || pokemonSpecies.isBlank()) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyFocusEnergy: Failed to extract Pokemon name");
				return;
			}

			String pokemonName = stripOwnerPrefix(pokemonSpecies);
			String lowerPokemon = pokemonName.toLowerCase(java.util.Locale.ROOT);

			// Determine side from the known owner-text mappings
			String side = null;
			// Side lookup runs in this order: stored full text, then species, then the owner name
			// in the text, then the cached player and opponent sets. Side may still be null, and
			// the key is then built without it.
			if (pokemonFullText != null) {
				// Try lookup by full text first
				side = ownerTextToSide.get(pokemonFullText.toLowerCase(java.util.Locale.ROOT));
			}
			if (side == null) {
				// Then try by species
				side = ownerTextToSide.get(lowerPokemon);
			}

			// If still no side and text contains owner, determine from owner name
			if (side == null && pokemonFullText != null) {
				// Text like "<owner>'s <pokemon>" carries the trainer name before "'s ". The index
				// must be above zero so the owner name is not empty. Text without "'s " is treated
				// as wild and so as the opponent. Text with "'s " but no known local player name
				// falls through to the cached sets.
				if (pokemonFullText.contains("'s ") && localPlayerName != null) {
					int apostropheIdx = pokemonFullText.indexOf("'s ");
					if (apostropheIdx > 0) {
						String ownerName = pokemonFullText.substring(0, apostropheIdx);
						side = determineSideFromTrainerName(ownerName);
					}
				} else if (!pokemonFullText.contains("'s ")) {
					// No owner reference = wild Pokemon
					side = "opponent";
				}
			}

			// Fallback to cached sets
			if (side == null) {
				if (localPlayerPokemon.contains(lowerPokemon)) {
					side = "player";
				} else if (opponentPokemon.contains(lowerPokemon)) {
					side = "opponent";
				}
			}

			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Focus Energy detected side='{}' for pokemon='{}'", side, pokemonName);

			String statKey = buildPrimaryStatStageStorageKey(side, pokemonName, pokemonName, pokemonFullText);
			if (statKey == null || statKey.isBlank()) {
				return;
			}
			Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new java.util.concurrent.ConcurrentHashMap<>());

			// Set Crit to +2
			stages.put("crit", 2);
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Focus Energy APPLIED: {} (side: {}, key: {}) Crit = +2", pokemonName, side, statKey);

		} catch (Throwable failure) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying Focus Energy", failure);
		}
	}

	private static void tryApplyInvertBoost(Object[] args) {
		try {
			if (args == null || args.length < 1) return;

			String targetFull = safeExtractPlainText(args[0]);
			String targetSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
			if (targetSpecies == null || targetSpecies.isBlank()) targetSpecies = safeExtractPokemonNameFromArgs(args, 0);
			if ((targetSpecies == null || targetSpecies.isBlank()) && targetFull != null) {
				targetSpecies = stripOwnerPrefix(targetFull).toLowerCase(Locale.ROOT);
			}
			if (targetSpecies == null || targetSpecies.isBlank()) return;

			String targetPokemon = stripOwnerPrefix(targetSpecies).toLowerCase(Locale.ROOT);
			String targetSide = determineSideFromFullText(targetFull, targetPokemon);
			// The stages are inverted under every key they might be stored under: the primary key,
			// the bare species, and both sided keys. The LinkedHashSet drops duplicates, and null
			// or blank keys are removed after they are added.
			LinkedHashSet<String> candidateKeys = new LinkedHashSet<>();
			candidateKeys.add(buildPrimaryStatStageStorageKey(targetSide, targetPokemon, targetSpecies, targetFull));
			candidateKeys.add(targetPokemon);
			candidateKeys.add(makeSidedKey("player", targetPokemon));
			candidateKeys.add(makeSidedKey("opponent", targetPokemon));
			candidateKeys.removeIf(candidate -> candidate == null || candidate.isBlank());

			boolean inverted = false;
			for (String key : candidateKeys) {
				Map<String, Integer> stages = statStages.get(key);
				if (stages == null || stages.isEmpty()) continue;

				boolean changedThisKey = false;
				for (Map.Entry<String, Integer> entry : stages.entrySet()) {
					String stat = entry.getKey();
					Integer value = entry.getValue();
					// Crit is never inverted. equalsIgnoreCase also matches the lowercase "crit"
					// stored by Focus Energy.
					if (value == null || "Crit".equalsIgnoreCase(stat)) continue;

					// The sign flips and the result is clamped to -6..+6. For example, +2 becomes
					// -2 and -6 becomes +6, and an out-of-range 7 would become -6. Zero is left
					// unchanged and does not count as a change.
					int invertedValue = Math.max(-6, Math.min(6, -value));
					if (invertedValue != value) {
						// The entry is written in place, so the tracked map itself changes.
						entry.setValue(invertedValue);
						changedThisKey = true;
					}
				}
				if (changedThisKey) {
					inverted = true;
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Topsy-Turvy: Inverted stat stages for {} (key: {}) -> {}", targetPokemon, key, stages);
				}
			}

			if (!inverted) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Topsy-Turvy: No tracked stat stages to invert for {}", targetPokemon);
			}
		} catch (Throwable failure) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying invert boost", failure);
		}
	}


	private static String safeExtractPokemonNameFromArgs(Object[] args, int idx) {
		try {
			if (args == null || idx >= args.length) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: args null or idx out of bounds");
				return null;
			}
			Object o = args[idx];
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: arg[{}] type={}, value={}", idx, o == null ? "null" : o.getClass().getSimpleName(), o);

			if (o instanceof class_2561 c) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Component getString='{}', contentsType={}", c.getString(), c.method_10851().getClass().getSimpleName());

				// Try to get the species key from translatable content - DON'T use getString() which gives localized names!
				if (c.method_10851() instanceof net.minecraft.class_2588 tc) {
					String key = tc.method_11022();
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: TranslatableContents key='{}'", key);
					// A species key like "cobblemon.species.<id>.<suffix>" yields its third
					// dot-separated part, the id.
					if (key != null && key.startsWith("cobblemon.species.")) {
						String[] parts = key.split("\\.");
						if (parts.length >= 3) return parts[2];
					}
					// Handle wrapper format cobblemon.battle.message.format.owned_pokemon
					// The actual species might be in the nested args
					if (key != null && (key.contains("owned_pokemon") || key.contains("enemy_pokemon") || key.contains("wild_pokemon"))) {
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Found wrapper key '{}', checking nested args for species", key);
						// Try to extract from nested args instead
						Object[] nestedArgs = tc.method_11023();
						if (nestedArgs != null) {
							for (int i = 0; i < nestedArgs.length; i++) {
								Object nestedArg = nestedArgs[i];
								if (nestedArg instanceof class_2561 nestedComp) {
									if (nestedComp.method_10851() instanceof net.minecraft.class_2588 nestedTc) {
										String nestedKey = nestedTc.method_11022();
										if (nestedKey != null && nestedKey.startsWith("cobblemon.species.")) {
											String[] parts = nestedKey.split("\\.");
											if (parts.length >= 3) return parts[2];
										}
									}
								}
							}
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: No species key found in nested args");
						}
					}
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: No species key found, falling back to getString()");
				}

				// Fallback to getString() only if no species key found
				String fallback = c.getString();
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: FALLBACK to localized string: '{}'", fallback);
				return fallback;
			}

			String result = o == null ? null : o.toString();
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Non-Component result: '{}'", result);
			return result;
		} catch (Throwable failure) {
			// A negative idx or any other failure ends up here and returns null.
			LOGGER.error("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Exception", failure);
			return null;
		}
	}

	private static String safeExtractMoveIdFromArgs(Object[] args, int idx) {
		try {
			if (args == null || idx >= args.length) return null;
			Object o = args[idx];
			if (o instanceof class_2561 c && c.method_10851() instanceof net.minecraft.class_2588 tc) {
				// This returns the third dot-separated part of the key, or the whole key when it
				// has fewer than three parts. For example, "a.b.c" gives "c" and "a.b" gives
				// "a.b". A null key throws and returns null.
				String[] p = tc.method_11022().split("\\.");
				return p.length >= 3 ? p[2] : tc.method_11022();
			}
			return o == null ? null : o.toString();
		} catch (Throwable failure) {
			return null;
		}
	}

	private static String safeExtractStatIdFromArgs(Object[] args, int idx) {
		try {
			if (args == null || idx >= args.length) return null;
			Object o = args[idx];
			if (o instanceof class_2561 c && c.method_10851() instanceof net.minecraft.class_2588 tc) {
				String[] p = tc.method_11022().split("\\.");
				// This uses the same key split as the move id, then normalizes the result so it
				// matches the stat names used as stage keys.
				String statId = p.length >= 3 ? p[2] : tc.method_11022();
				if (statId != null) {
					statId = normalizeBattleStatId(statId);
				}
				return statId;
			}
			return o == null ? null : normalizeBattleStatId(o.toString());
		} catch (Throwable failure) {
			return null;
		}
	}

	private static String safeExtractTypeIdFromArgs(Object[] args, int idx) {
		try {
			if (args == null || idx >= args.length) return null;
			Object o = args[idx];
			if (o instanceof class_2561 c && c.method_10851() instanceof net.minecraft.class_2588 tc) {
				String[] p = tc.method_11022().split("\\.");
				return p.length >= 3 ? p[2] : tc.method_11022();
			}
			return o == null ? null : o.toString();
		} catch (Throwable failure) {
			return null;
		}
	}

	/**
	 * Get the type of a move from the move ID using reflection.
	 * Example: "hiddenpowerice" -> "ice"
	 */
	private static String getMoveTypeFromId(String moveId) {
		try {
			if (moveId == null || moveId.isBlank()) return null;
			String normalizedMoveId = moveId.toLowerCase(Locale.ROOT);

			// Named Hidden Power variants carry their type in the id and skip the registry lookup
			// entirely. A bare "hiddenpower" returns null instead of the registry type.
			String hiddenPowerVariantType = getHiddenPowerTypeFromMoveId(normalizedMoveId);
			if (hiddenPowerVariantType != null) {
				return hiddenPowerVariantType;
			}
			if (isHiddenPowerMoveId(normalizedMoveId)) {
				CobblemonBattleInfoClient.debug(
						"[BattleMessageSubscriber] Skipping base-type lookup for '{}' because Hidden Power needs runtime Pokemon data for its exact subtype.",
						normalizedMoveId);
				return null;
			}

			// Use reflection to access Moves.INSTANCE.getByName(moveId)
			Class<?> movesClass = Class.forName("com.cobblemon.mod.common.api.moves.Moves");
			Object movesInstance = movesClass.getField("INSTANCE").get(null);

			// Get the move by name
			java.lang.reflect.Method getByNameMethod = movesInstance.getClass().getMethod("getByName", String.class);
			Object move = getByNameMethod.invoke(movesInstance, normalizedMoveId);

			if (move == null) return null;

			// DEFENSIVE: Support multiple API patterns (getElementalType may not exist)
			Object elementalType = null;

			// Try getElementalType() first
			try {
				java.lang.reflect.Method getElementalTypeMethod = move.getClass().getMethod("getElementalType");
				elementalType = getElementalTypeMethod.invoke(move);
			} catch (NoSuchMethodException e1) {
				// Try getType() as fallback
				try {
					java.lang.reflect.Method getTypeMethod = move.getClass().getMethod("getType");
					elementalType = getTypeMethod.invoke(move);
				} catch (NoSuchMethodException e2) {
					// Try direct field access
					try {
						java.lang.reflect.Field typeField = move.getClass().getField("type");
						elementalType = typeField.get(move);
					} catch (NoSuchFieldException e3) {
						// No type getter available
					}
				}
			}

			if (elementalType == null) return null;

			// Get the name of the type
			java.lang.reflect.Method getNameMethod = elementalType.getClass().getMethod("getName");
			// The result of getName is cast to String. A non-string name throws and returns null.
			return (String) getNameMethod.invoke(elementalType);
		} catch (Throwable failure) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not get move type for '{}': {}", moveId, failure.getMessage());
			return null;
		}
	}

	private static boolean isHiddenPowerMoveId(String moveId) {
		return moveId != null && moveId.toLowerCase(Locale.ROOT).startsWith("hiddenpower");
	}

	private static String getHiddenPowerTypeFromMoveId(String moveId) {
		if (!isHiddenPowerMoveId(moveId)) {
			return null;
		}

		// Underscores and hyphens are dropped, so "hiddenpower_fire", "hiddenpower-fire" and
		// "hiddenpowerfire" all give "fire". The id is lowercased again because this method can be
		// called directly with mixed case.
		String suffix = moveId.toLowerCase(Locale.ROOT)
				.substring("hiddenpower".length())
				.replace("_", "")
				.replace("-", "");

		if (suffix.isEmpty()) {
			return null;
		}

		// Only these eighteen type names are accepted. Any other suffix returns null.
		return switch (suffix) {
			case "normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground", "flying",
					"psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy" -> suffix;
			default -> null;
		};
	}

	/**
	 * Records a Hidden Power usage so that a following effect message can narrow the attacker's
	 * possible types. A blank attacker key or move name clears the pending context, so a later
	 * effect is not credited to an older usage.
	 */
	private static void trackHiddenPowerUsage(String attackerKey, String localizedMoveName, String localizedMoveLine, String moveId, Object[] args, String moveSide) {
		if (attackerKey == null || attackerKey.isBlank() || localizedMoveName == null || localizedMoveName.isBlank()) {
			pendingHiddenPowerContext = null;
			return;
		}

		// Move lines are recorded even when the target cannot be resolved. Once the type is
		// settled, every line seen for this attacker can then be recolored.
		if (localizedMoveLine != null && !localizedMoveLine.isBlank()) {
			hiddenPowerObservedMoveLines
					.computeIfAbsent(attackerKey, ignored -> ConcurrentHashMap.newKeySet())
					.add(localizedMoveLine);
		}

		// The target's text is read from args[2] and only when at least three args exist.
		// Otherwise the target stays null.
		String targetFull = args != null && args.length > 2 ? safeExtractPlainText(args[2]) : null;
		String targetSpecies = args != null && args.length > 2 ? safeExtractPokemonSpeciesIdLowerFromArgs(args, 2) : null;
		// Fallback order for the species: species id, then Pokémon name, then the full text
		// without its owner prefix.
		if ((targetSpecies == null || targetSpecies.isBlank()) && args != null && args.length > 2) {
			targetSpecies = safeExtractPokemonNameFromArgs(args, 2);
		}
		if ((targetSpecies == null || targetSpecies.isBlank()) && targetFull != null) {
			targetSpecies = stripOwnerPrefix(targetFull);
		}
		if (targetSpecies != null && !targetSpecies.isBlank()) {
			targetSpecies = normalizePokemonName(stripOwnerPrefix(targetSpecies));
		}

		String targetSide = determineSideFromFullText(targetFull, targetSpecies);
		if (targetSide == null && targetSpecies != null) {
			targetSide = determineSideFromBattle(targetSpecies);
		}
		// Last resort: the target is assumed to be on the side opposite the user. "player" maps to
		// "opponent", and any other non-blank side maps to "player".
		if (targetSide == null && moveSide != null && !moveSide.isBlank()) {
			targetSide = "player".equals(moveSide) ? "opponent" : "player";
		}

		pendingHiddenPowerContext = new HiddenPowerPendingContext(
				attackerKey,
				localizedMoveName,
				localizedMoveLine,
				moveId,
				targetFull,
				targetSpecies,
				targetSide
		);

		CobblemonBattleInfoClient.debug(
				"[BattleMessageSubscriber] Tracking Hidden Power usage for attackerKey='{}', target='{}', targetSide='{}'.",
				attackerKey,
				targetSpecies,
				targetSide
		);
	}

	/**
	 * The pending context is cleared before any check, so each usage is evaluated at most once,
	 * even when the effect kind is blank or unusable.
	 */
	private static void tryResolvePendingHiddenPowerFromEffect(String effectKind) {
		HiddenPowerPendingContext context = pendingHiddenPowerContext;
		pendingHiddenPowerContext = null;
		if (context == null || effectKind == null || effectKind.isBlank()) {
			return;
		}

		List<String> defenderTypes = getDisplayedTypeNamesForBattlePokemon(context.targetSide, context.targetFull, context.targetSpecies);
		if (defenderTypes.isEmpty()) {
			CobblemonBattleInfoClient.debug(
					"[BattleMessageSubscriber] Could not resolve Hidden Power defender types for attackerKey='{}'.",
					context.attackerKey
			);
			return;
		}

		Set<String> effectCandidates = inferHiddenPowerCandidates(defenderTypes, effectKind);
		if (effectCandidates.isEmpty()) {
			CobblemonBattleInfoClient.debug(
					"[BattleMessageSubscriber] No Hidden Power candidates matched effect '{}' against defender types {}.",
					effectKind,
					defenderTypes
			);
			return;
		}

		// The first effect seeds the candidates. Each later effect intersects with them, e.g.
		// {fire, ice} then {ice, rock} leaves {ice}.
		Set<String> previousCandidates = hiddenPowerCandidates.get(context.attackerKey);
		Set<String> narrowedCandidates = new LinkedHashSet<>();
		if (previousCandidates == null || previousCandidates.isEmpty()) {
			narrowedCandidates.addAll(effectCandidates);
		} else {
			narrowedCandidates.addAll(previousCandidates);
			narrowedCandidates.retainAll(effectCandidates);
		}
		// An empty intersection means the new evidence contradicts the stored set. The stored set
		// is kept unchanged, and with no stored set nothing is written.
		if (narrowedCandidates.isEmpty()) {
			CobblemonBattleInfoClient.debug(
					"[BattleMessageSubscriber] Hidden Power inference conflict for attackerKey='{}'; keeping previous candidates {} instead of empty intersection with {}.",
					context.attackerKey,
					previousCandidates,
					effectCandidates
			);
			if (previousCandidates == null || previousCandidates.isEmpty()) {
				return;
			}
			narrowedCandidates.addAll(previousCandidates);
		}

		// The stored set is replaced, not mutated, so a set obtained earlier from the map is not
		// changed afterwards.
		hiddenPowerCandidates.put(context.attackerKey, narrowedCandidates);
		CobblemonBattleInfoClient.debug(
				"[BattleMessageSubscriber] Hidden Power candidates for attackerKey='{}' narrowed to {} from effect '{}' against defender types {}.",
				context.attackerKey,
				narrowedCandidates,
				effectKind,
				defenderTypes
		);

		// A type counts as resolved only when exactly one candidate remains.
		if (narrowedCandidates.size() != 1) {
			return;
		}

		String resolvedType = narrowedCandidates.iterator().next();
		hiddenPowerResolvedTypes.put(context.attackerKey, resolvedType);
		Set<String> observedMoveLines = hiddenPowerObservedMoveLines.get(context.attackerKey);
		if (observedMoveLines == null || observedMoveLines.isEmpty()) {
			return;
		}

		// Every line seen for this attacker gets the override, and matching log entries are
		// redrawn with the resolved type.
		for (String observedMoveLine : observedMoveLines) {
			if (observedMoveLine == null || observedMoveLine.isBlank()) {
				continue;
			}
			BattleMessageColorizer.registerMoveLineOverride(
					observedMoveLine,
					context.localizedMoveName,
					resolvedType,
					context.moveId
			);
			BattleLogManager.refreshMoveEntriesByText(observedMoveLine);
		}

		CobblemonBattleInfoClient.debug(
				"[BattleMessageSubscriber] Hidden Power resolved for attackerKey='{}' as '{}'.",
				context.attackerKey,
				resolvedType
		);
	}

	/**
	 * Prefers "side_uuid" when an active battle Pokémon matches, e.g. "player_<uuid>". Otherwise
	 * it falls back to a species-based key, sided when a side is known. Returns null when no
	 * species can be derived. The UUID and species routes give different keys for the same
	 * Pokémon, so their data is kept separately.
	 */
	private static String buildHiddenPowerAttackerKey(String side, String pokemonFullText, String pokemonSpecies) {
		ClientBattlePokemon battlePokemon = findActiveBattlePokemon(side, pokemonFullText, pokemonSpecies);
		if (battlePokemon != null && battlePokemon.getUuid() != null) {
			String prefix = side == null || side.isBlank() ? "unknown" : side.toLowerCase(Locale.ROOT);
			return prefix + "_" + battlePokemon.getUuid();
		}

		String effectiveSide = side;
		if (effectiveSide == null || effectiveSide.isBlank()) {
			effectiveSide = determineSideFromBattleCandidates(pokemonFullText, pokemonSpecies);
		}

		String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFullText);
		if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
			canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonSpecies);
		}
		if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
			String fallbackName = pokemonSpecies != null && !pokemonSpecies.isBlank() ? pokemonSpecies : pokemonFullText;
			canonicalSpecies = normalizePokemonName(stripOwnerPrefix(fallbackName));
		}
		if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
			return null;
		}
		return effectiveSide == null || effectiveSide.isBlank()
				? canonicalSpecies
				: makeSidedKey(effectiveSide, canonicalSpecies);
	}

	/**
	 * Only "supereffective" and "resisted" narrow the candidates. Any other kind returns an empty
	 * set, which makes the caller skip narrowing.
	 */
	private static Set<String> inferHiddenPowerCandidates(List<String> defenderTypes, String effectKind) {
		Set<String> candidates = new LinkedHashSet<>();
		if (defenderTypes == null || defenderTypes.isEmpty() || effectKind == null || effectKind.isBlank()) {
			return candidates;
		}

		boolean superEffective = "supereffective".equals(effectKind);
		boolean resisted = "resisted".equals(effectKind);
		if (!superEffective && !resisted) {
			return candidates;
		}

		for (String candidateType : HIDDEN_POWER_TYPES) {
			double multiplier = getTypeEffectivenessMultiplier(candidateType, defenderTypes);
			if (superEffective && multiplier > 1.0D) {
				candidates.add(candidateType);
			} else if (resisted && multiplier > 0.0D && multiplier < 1.0D) {
				candidates.add(candidateType);
			}
		}
		return candidates;
	}

	/**
	 * An unknown attack type returns 1.0, which matches neither effect. Unknown defender types are
	 * skipped. Factors multiply, so 2.0 × 0.5 = 1.0 counts as neutral.
	 */
	private static double getTypeEffectivenessMultiplier(String attackType, List<String> defenderTypes) {
		ElementalType attackerElementalType = TypeIconRenderer.stringToElementalType(attackType);
		if (attackerElementalType == null || defenderTypes == null) {
			return 1.0D;
		}

		double multiplier = 1.0D;
		for (String defenderTypeName : defenderTypes) {
			ElementalType defenderElementalType = TypeIconRenderer.stringToElementalType(defenderTypeName);
			if (defenderElementalType == null) {
				continue;
			}

			String attackTypeNamespace = attackerElementalType.getName().toLowerCase(Locale.ROOT);
			String defenderTypeNamespace = defenderElementalType.getName().toLowerCase(Locale.ROOT);
			multiplier *= TypeChart.getEffectivenessAgainstTypes(attackTypeNamespace, defenderTypeNamespace, null);
		}
		return multiplier;
	}

	/**
	 * Returns lowercase type names in the same form as HIDDEN_POWER_TYPES. Returns an empty list
	 * when no active Pokémon matches or no types are displayed.
	 */
	private static List<String> getDisplayedTypeNamesForBattlePokemon(String side, String pokemonFullText, String pokemonSpecies) {
		ClientBattlePokemon battlePokemon = findActiveBattlePokemon(side, pokemonFullText, pokemonSpecies);
		if (battlePokemon == null) {
			return Collections.emptyList();
		}

		String effectiveSide = side;
		if (effectiveSide == null || effectiveSide.isBlank()) {
			effectiveSide = determineSideFromBattleCandidates(pokemonFullText, pokemonSpecies);
		}
		// When the side is still unknown, it is taken from the actor. Anything that is not the
		// player's side, including a missing actor, is treated as "opponent".
		if (effectiveSide == null || effectiveSide.isBlank()) {
			effectiveSide = battlePokemon.getActor() != null
					&& battlePokemon.getActor().getSide() != null
					&& battlePokemon.getActor().getSide().equals(BattleSideHelper.getPlayerSide(CobblemonClient.INSTANCE.getBattle()))
					? "player"
					: "opponent";
		}

		String canonicalSpecies = normalizePokemonName(battlePokemon.getSpecies().getName());
		List<ElementalType> displayedTypes = TypeIconRenderer.getDisplayTypes(
				battlePokemon,
				canonicalSpecies,
				effectiveSide,
				battlePokemon.getUuid().toString()
		);
		if (displayedTypes == null || displayedTypes.isEmpty()) {
			return Collections.emptyList();
		}

		List<String> result = new ArrayList<>();
		for (ElementalType displayedType : displayedTypes) {
			if (displayedType == null || displayedType.getName() == null) {
				continue;
			}
			result.add(displayedType.getName().toLowerCase(Locale.ROOT));
		}
		return result;
	}

	/**
	 * The preferred side is searched first. A miss there falls through to the two-sided search
	 * rather than returning null. Any failure, including unchecked errors from the battle API,
	 * yields null.
	 */
	private static ClientBattlePokemon findActiveBattlePokemon(String preferredSide, String pokemonFullText, String pokemonSpecies) {
		try {
			ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
			if (battle == null) {
				return null;
			}

			Set<String> searchCandidates = new LinkedHashSet<>();
			searchCandidates.addAll(buildBattleSearchCandidates(pokemonFullText));
			searchCandidates.addAll(buildBattleSearchCandidates(pokemonSpecies));
			// Both inputs blank or null give no candidates and therefore no match.
			if (searchCandidates.isEmpty()) {
				return null;
			}

			ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
			ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);

			if ("player".equals(preferredSide)) {
				ClientBattlePokemon playerMatch = findActiveBattlePokemonOnSide(playerSide, searchCandidates);
				if (playerMatch != null) {
					return playerMatch;
				}
			} else if ("opponent".equals(preferredSide)) {
				ClientBattlePokemon opponentMatch = findActiveBattlePokemonOnSide(opponentSide, searchCandidates);
				if (opponentMatch != null) {
					return opponentMatch;
				}
			}

			// Without a usable preferred side, only an unambiguous match is returned
			ClientBattlePokemon playerMatch = findActiveBattlePokemonOnSide(playerSide, searchCandidates);
			ClientBattlePokemon opponentMatch = findActiveBattlePokemonOnSide(opponentSide, searchCandidates);
			if (playerMatch != null && opponentMatch == null) {
				return playerMatch;
			}
			if (opponentMatch != null && playerMatch == null) {
				return opponentMatch;
			}
			// The same UUID found on both sides is one Pokémon, not an ambiguity.
			if (playerMatch != null && opponentMatch != null && Objects.equals(playerMatch.getUuid(), opponentMatch.getUuid())) {
				return playerMatch;
			}
			return null;
		} catch (Throwable t) {
			CobblemonBattleInfoClient.debug(
					"[BattleMessageSubscriber] Failed to resolve active battle Pokemon for '{}' / '{}': {}",
					pokemonFullText,
					pokemonSpecies,
					t.getMessage()
			);
			return null;
		}
	}

	/**
	 * Returns the first hit, taken in actor order, then active-slot order, then candidate order.
	 * Empty slots are skipped.
	 */
	private static ClientBattlePokemon findActiveBattlePokemonOnSide(ClientBattleSide side, Set<String> searchCandidates) {
		if (side == null || searchCandidates == null || searchCandidates.isEmpty()) {
			return null;
		}
		for (ClientBattleActor actor : side.getActors()) {
			for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
				if (activePokemon == null) {
					continue;
				}
				ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
				if (battlePokemon == null) {
					continue;
				}
				for (String searchCandidate : searchCandidates) {
					if (searchCandidate == null || searchCandidate.isBlank()) {
						continue;
					}
					if (matchesBattlePokemonSearch(battlePokemon, searchCandidate)) {
						return battlePokemon;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Matches on equality, form-prefix-stripped equality, or a substring in either direction.
	 * Because of the substring test, a search of "mew" also matches "mewtwo", and the first
	 * Pokémon hit wins.
	 */
	private static boolean matchesBattlePokemonSearch(ClientBattlePokemon battlePokemon, String normalizedSearch) {
		if (battlePokemon == null || normalizedSearch == null || normalizedSearch.isBlank()) {
			return false;
		}

		String canonicalSpecies = normalizePokemonName(battlePokemon.getSpecies().getName());
		String normalizedDisplayName = normalizePokemonName(battlePokemon.getDisplayName().getString());
		String strippedSearch = stripBattleFormPrefixes(normalizedSearch);
		String strippedDisplay = stripBattleFormPrefixes(normalizedDisplayName);
		String strippedSpecies = stripBattleFormPrefixes(canonicalSpecies);

		return normalizedSearch.equals(normalizedDisplayName)
				|| normalizedSearch.equals(canonicalSpecies)
				|| strippedSearch.equals(normalizedDisplayName)
				|| strippedSearch.equals(canonicalSpecies)
				|| normalizedSearch.equals(strippedDisplay)
				|| normalizedSearch.equals(strippedSpecies)
				|| strippedSearch.equals(strippedDisplay)
				|| strippedSearch.equals(strippedSpecies)
				|| (normalizedDisplayName != null && (normalizedDisplayName.contains(normalizedSearch)
				|| normalizedSearch.contains(normalizedDisplayName)
				|| normalizedDisplayName.contains(strippedSearch)
				|| strippedSearch.contains(normalizedDisplayName)))
				|| (canonicalSpecies != null && (canonicalSpecies.contains(normalizedSearch)
				|| normalizedSearch.contains(canonicalSpecies)
				|| canonicalSpecies.contains(strippedSearch)
				|| strippedSearch.contains(canonicalSpecies)));
	}

	/**
	 * Reads args[0] before checking args.length. An empty array throws, and the catch below only
	 * logs it. A blank name or an effect id not in the switch changes nothing.
	 */
	private static void tryApplyVolatileStatusFromArgs(String effectId, Object[] args) {
		try {
			// Extract the Pokemon name from args[0]
			String pokemonFull = safeExtractPlainText(args[0]);
			String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
			if (pokemonName == null || pokemonName.isBlank()) {
				return;
			}
			// Normalize: strip owner prefix
			pokemonName = stripOwnerPrefix(pokemonName);
			String lowerName = pokemonName.toLowerCase();

			// Get side using owner tracking
			String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;

			// Fallback: infer side from the local player name or known local Pokemon
			if (side == null && pokemonFull != null) {
				// Only runs when the owner map has no entry. If the text holds the local player's
				// name as a whole word, or the species is known to be the local player's, the side is
				// "player"; otherwise it is "opponent". If pokemonFull is null, side stays null
				// and the bare name is used as the key.
				boolean hasOwnerPrefix = false;
				if (localPlayerName != null && !localPlayerName.isBlank()) {
					String fullLower = pokemonFull.toLowerCase(Locale.ROOT);
					String nameLower = localPlayerName.toLowerCase(Locale.ROOT);
					hasOwnerPrefix = java.util.regex.Pattern.compile("(?<![a-z0-9_])" + java.util.regex.Pattern.quote(nameLower)
							+ "(?![a-z0-9_])").matcher(fullLower).find();
				}
				if (hasOwnerPrefix) {
					side = "player";
				} else if (localPlayerPokemon.contains(lowerName)) {
					side = "player";
				} else {
					side = "opponent";
				}
			}

			String storageKey = side != null ? makeSidedKey(side, lowerName) : lowerName;
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing effect '{}' for pokemon '{}' (key: {}, side: {})",
				effectId.toLowerCase(), pokemonName, storageKey, side);

			String effectLower = effectId.toLowerCase();
			switch (effectLower) {
				case "leechseed":
					leechSeeded.put(storageKey, true);
					break;
				case "ingrain":
					ingrained.put(storageKey, true);
					break;
				case "aquaring":
					aquaRing.put(storageKey, true);
					break;
				case "substitute":
					hasSubstitute.put(storageKey, true);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} created a Substitute! [key: {}, side: {}]",
						pokemonName, storageKey, side);
					break;
				case "embargo":
					// Only the starting count is stored here. This method never counts it down.
					embargo.put(storageKey, 5);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns) [key: {}]",
						pokemonName, storageKey);
					break;
				case "healblock":
					healBlock.put(storageKey, 5);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns) [key: {}]",
						pokemonName, storageKey);
					break;
				case "magnetrise":
					magnetRise.put(storageKey, 5);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Magnet Rise! (5 turns) [key: {}]",
						pokemonName, storageKey);
					break;
				case "telekinesis":
					telekinesis.put(storageKey, 3);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Telekinesis! (3 turns) [key: {}]",
						pokemonName, storageKey);
					break;
				case "smackdown":
					smackDownGrounded.put(storageKey, true);
					// Both the sided and bare keys are cleared, because an earlier apply may have
					// stored the effect under either one.
					magnetRise.remove(storageKey);
					telekinesis.remove(storageKey);
					magnetRise.remove(lowerName);
					telekinesis.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was hit by Smack Down! Now grounded. [key: {}]",
						pokemonName, storageKey);
					break;
				case "typechange":
					if (args.length >= 2) {
						String typeId = safeExtractTypeIdFromArgs(args, 1);
						if (typeId == null || typeId.isBlank()) {
							typeId = safeExtractPlainText(args[1]);
						}
						if (typeId != null && !typeId.isBlank()) {
							// A type containing "???" takes the Burn Up/Double Shock path, and its
							// break leaves the switch early. The plain replacement below never
							// runs for it, so reflectTypes and soaked are left as they were.
							if (typeId.contains("???")) {
								// Burn Up/Double Shock: single type removed, other type remains
								String effectiveSide = side;
								// A side recorded for this species wins over the inferred one and
								// is removed once used. The next "???" change for the same species
								// falls back to normal inference.
								String trackedSide = lastBurnUpDoubleShockSide.get(lowerName);
								if (trackedSide != null) {
									effectiveSide = trackedSide;
									CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Using tracked side '{}' for {} Burn Up/Double Shock (was: {})", trackedSide, lowerName, side);
									lastBurnUpDoubleShockSide.remove(lowerName);
								}
								String effectiveKey = makeSidedKey(effectiveSide, lowerName);
								// Mark the type as removed (Electric after Double Shock, otherwise Fire)
								if (!doubleShocked.containsKey(effectiveKey)) {
									burnedUp.put(effectiveKey, true);
								}
								// Extract and store the remaining type so effectiveTypes works correctly
								// Format like "???/TypeName" - extract TypeName
								if (typeId.contains("/")) {
									// Takes the first part that is neither "???" nor empty. For
									// example, "???/WATER" stores "Water". Without a "/", only
									// burnedUp is set.
									String[] typeParts = typeId.split("/");
									for (String part : typeParts) {
										if (!"???".equals(part.trim()) && !part.trim().isEmpty()) {
											String remainingType = part.trim();
											// Empty parts were skipped above, so substring(0, 1)
											// always has a character to read.
											remainingType = remainingType.substring(0, 1).toUpperCase() + remainingType.substring(1).toLowerCase();
											transformedTypes.put(effectiveKey, remainingType);
											break;
										}
									}
								}
								break;
							}

							// Normalize type for display
							// Normal transformations: straightforward type replacement
							String normalizedType = typeId.substring(0, 1).toUpperCase() + typeId.substring(1).toLowerCase();
							// Track the transformation
							// A direct typechange ends Reflect Type's copy source marker.
							reflectTypes.remove(storageKey);
							transformedTypes.put(storageKey, normalizedType);
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} transformed into {} type! [from typechange args] (key: {}, side: {})",
								pokemonName, normalizedType, storageKey, side);
							// If water, also mark as soaked
							if ("water".equalsIgnoreCase(typeId)) {
								soaked.put(storageKey, true);
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was soaked! [from args] (key: {})", pokemonName, storageKey);
							}
						}
					}
					break;
				case "reflecttype":
					if (args.length >= 2) {
						// The target name is tried in order: display name, then lowercase species
						// id, then the full text with its owner prefix stripped. If all three are
						// blank, nothing is recorded.
						String targetFull = safeExtractPlainText(args[1]);
						String targetName = safeExtractPokemonNameFromArgs(args, 1);
						if (targetName == null || targetName.isBlank()) {
							targetName = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
						}
						if ((targetName == null || targetName.isBlank()) && targetFull != null && !targetFull.isBlank()) {
							targetName = stripOwnerPrefix(targetFull);
						}
						if (targetName != null && !targetName.isBlank()) {
							String targetLower = stripOwnerPrefix(targetName).toLowerCase(Locale.ROOT);
							String targetSide = determineSideFromFullText(targetFull, targetLower);
							String targetStorageKey = targetSide != null ? makeSidedKey(targetSide, targetLower) : targetLower;
							// The source stores only the target's key, not the target's types. Its
							// own transformed, soaked, burned-up and added-type entries are
							// cleared so the copied type is the only override left.
							reflectTypes.put(storageKey, targetStorageKey);
							transformedTypes.remove(storageKey);
							soaked.remove(storageKey);
							burnedUp.remove(storageKey);
							addedTypes.remove(storageKey);
							CobblemonBattleInfoClient.debug(
								"[BattleMessageSubscriber] {} copied {}'s type via Reflect Type [sourceKey: {}, targetKey: {}]",
								pokemonName,
								targetName,
								storageKey,
								targetStorageKey
							);
						}
					}
					break;
				case "typeadd":
					// Add a secondary type
					if (args.length >= 2) {
						// Unlike typechange, this case has no plain-text fallback. A later typeadd
						// overwrites the earlier added type, because each key holds one added
						// type.
						String typeId = safeExtractTypeIdFromArgs(args, 1);
						if (typeId != null && !typeId.isBlank()) {
							String normalizedType = typeId.substring(0, 1).toUpperCase() + typeId.substring(1).toLowerCase();
							addedTypes.put(storageKey, normalizedType);
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} had {} type added! [from typeadd args] (key: {})", pokemonName, normalizedType, storageKey);
						}
					}
					break;
				case "confusion":
					confused.put(storageKey, true);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is now confused! [key: {}]", pokemonName, storageKey);
					break;
				case "taunt":
					taunted.put(storageKey, true);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is taunted! [key: {}]", pokemonName, storageKey);
					break;
				case "encore":
					encored.put(storageKey, true);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Encore! [key: {}]", pokemonName, storageKey);
					break;
				case "saltcure":
					saltCured.put(storageKey, true);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is afflicted by Salt Cure! [key: {}]", pokemonName, storageKey);
					break;
				case "infestation":
					infested.put(storageKey, true);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is trapped by Infestation! [key: {}]", pokemonName, storageKey);
					break;
				case "curse":
					// The curse lands on the Pokemon in args[1]. When no target name can be read,
					// it falls back to the user's own key from args[0].
					String curseTargetFull = args.length >= 2 ? safeExtractPlainText(args[1]) : null;
					String curseTargetName = args.length >= 2 ? safeExtractPokemonNameFromArgs(args, 1) : null;
					if ((curseTargetName == null || curseTargetName.isBlank()) && curseTargetFull != null && !curseTargetFull.isBlank()) {
						curseTargetName = stripOwnerPrefix(curseTargetFull);
					}
					String curseTargetLower = curseTargetName == null ? null : stripOwnerPrefix(curseTargetName).toLowerCase(Locale.ROOT);
					String curseTargetSide = determineSideFromFullText(curseTargetFull, curseTargetLower);
					String curseTargetStorageKey = curseTargetLower == null || curseTargetLower.isBlank() ? storageKey : (curseTargetSide != null ? makeSidedKey(curseTargetSide, curseTargetLower) : curseTargetLower);
					applyGhostCurseForPokemon(curseTargetSide, curseTargetStorageKey);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} put a Ghost Curse on {} [target key: {}, target side: {}]", pokemonName, curseTargetName, curseTargetStorageKey, curseTargetSide);
					break;
				case "foresight":
				case "miracleeye":
					identified.put(storageKey, true);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was identified! [key: {}]", pokemonName, storageKey);
					break;
				// Burn Up and Double Shock use separate maps here. The "???" typechange path above
				// writes burnedUp for either move.
				case "burnup":
					// Burn Up: user loses Fire type
					burnedUp.put(storageKey, true);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type! [key: {}]", pokemonName, storageKey);
					break;
				case "doubleshock":
					// Double Shock: user loses Electric type
					doubleShocked.put(storageKey, true);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Double Shock and lost Electric type! [key: {}]", pokemonName, storageKey);
					break;
			}
		} catch (Throwable e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying volatile status from args", e);
		}
	}

	/**
	 * Mirrors the apply method, but every case removes both the sided key and the bare lowercase
	 * name.
	 */
	private static void tryRemoveVolatileStatusFromArgs(String effectId, Object[] args) {
		try {
			// Extract the Pokemon name from args[0]
			String pokemonFull = safeExtractPlainText(args[0]);
			String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
			if (pokemonName == null || pokemonName.isBlank()) {
				return;
			}
			// Normalize: strip owner prefix
			pokemonName = stripOwnerPrefix(pokemonName);
			String lowerName = pokemonName.toLowerCase();

			// Get side using owner tracking
			String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;
			// Without an owner entry, text naming the local player, or a species known to be the
			// player's, counts as the player's Pokemon, and anything else counts as the opponent's.
			if (side == null && pokemonFull != null) {
				boolean namesLocalPlayer = localPlayerName != null && !localPlayerName.isBlank()
						&& java.util.regex.Pattern.compile("(?<![a-z0-9_])" + java.util.regex.Pattern.quote(localPlayerName.toLowerCase(Locale.ROOT))
								+ "(?![a-z0-9_])").matcher(pokemonFull.toLowerCase(Locale.ROOT)).find();
				if (namesLocalPlayer || localPlayerPokemon.contains(lowerName)) {
					side = "player";
				} else {
					side = "opponent";
				}
			}

			String storageKey = side != null ? makeSidedKey(side, lowerName) : lowerName;

			String effectLower = effectId.toLowerCase();
			switch (effectLower) {
				case "leechseed":
					leechSeeded.remove(storageKey);
					leechSeeded.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} leech seed removed [key: {}]", pokemonName, storageKey);
					break;
				case "ingrain":
					ingrained.remove(storageKey);
					ingrained.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} ingrain ended [key: {}]", pokemonName, storageKey);
					break;
				case "aquaring":
					aquaRing.remove(storageKey);
					aquaRing.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Aqua Ring ended [key: {}]", pokemonName, storageKey);
					break;
				case "substitute":
					hasSubstitute.remove(storageKey);
					hasSubstitute.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Substitute faded! [key: {}]", pokemonName, storageKey);
					break;
				case "embargo":
					embargo.remove(storageKey);
					embargo.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Embargo ended [key: {}]", pokemonName, storageKey);
					break;
				case "healblock":
					healBlock.remove(storageKey);
					healBlock.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Heal Block ended [key: {}]", pokemonName, storageKey);
					break;
				case "magnetrise":
					magnetRise.remove(storageKey);
					magnetRise.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Magnet Rise ended [key: {}]", pokemonName, storageKey);
					break;
				case "telekinesis":
					telekinesis.remove(storageKey);
					telekinesis.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Telekinesis ended [key: {}]", pokemonName, storageKey);
					break;
				case "smackdown":
					smackDownGrounded.remove(storageKey);
					smackDownGrounded.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer grounded [key: {}]", pokemonName, storageKey);
					break;
				// addedTypes, burnedUp and doubleShocked are not touched here; typeadd has its own
				// end case below.
				case "typechange":
					// Type change ended: clear reflected, transformed and soaked types
					reflectTypes.remove(storageKey);
					reflectTypes.remove(lowerName);
					transformedTypes.remove(storageKey);
					transformedTypes.remove(lowerName);
					soaked.remove(storageKey);
					soaked.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} type change ended [key: {}]", pokemonName, storageKey);
					break;
				case "typeadd":
					addedTypes.remove(storageKey);
					addedTypes.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} added type removed [key: {}]", pokemonName, storageKey);
					break;
				case "confusion":
					confused.remove(storageKey);
					confused.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer confused [key: {}]", pokemonName, storageKey);
					break;
				case "taunt":
					taunted.remove(storageKey);
					taunted.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer taunted [key: {}]", pokemonName, storageKey);
					break;
				case "encore":
					encored.remove(storageKey);
					encored.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Encore ended [key: {}]", pokemonName, storageKey);
					break;
				case "saltcure":
					saltCured.remove(storageKey);
					saltCured.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Salt Cure ended [key: {}]", pokemonName, storageKey);
					break;
				case "infestation":
					infested.remove(storageKey);
					infested.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Infestation ended [key: {}]", pokemonName, storageKey);
					break;
				case "curse":
					// The helper receives both keys so either stored form can be cleared.
					removeGhostCurseForPokemon(storageKey, lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Ghost Curse ended [key: {}, side: {}]", pokemonName, storageKey, side);
					break;
				case "foresight":
				case "miracleeye":
					identified.remove(storageKey);
					identified.remove(lowerName);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer identified [from args]", pokemonName);
					break;
			}
		} catch (Throwable e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error removing volatile status from args", e);
		}
	}


	/**
	 * Does nothing; calling it has no effect on any state.
	 */
	private static void decrementHazardTurnsIfAny() {}

	/**
	 * Unlike terrain, weather is not cleared when its count reaches 0. Only the counter stops
	 * there.
	 */
	private static void decrementWeatherTurnsIfActive() {
		try {
			if (currentWeather == null || currentWeather.isEmpty()) return;
			// This return comes before the just-set check, so a negative count also leaves
			// weatherJustSet untouched.
			if (weatherTurns < 0) return; // Negative turns are never counted down

			// Skip decrement if weather was just set this turn
			if (weatherJustSet) {
				weatherJustSet = false;
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Skipping weather decrement - just set this turn");
				return;
			}

			if (weatherTurns > 0) weatherTurns--;
		} catch (Throwable e) {}
	}

	/**
	 * Uses the turn number, not a flag, to skip the turn the terrain was set. Reaching 0 clears
	 * the terrain and its counters.
	 */
	private static void decrementTerrainTurnsIfActive() {
		try {
			if (currentTerrain == null || currentTerrain.isEmpty()) return;
			// If terrain was just created in this same turn, skip decrement
			if (terrainStartTurn == currentTurnNumber) return;
			if (terrainTurns > 0) terrainTurns--;
			// A terrain stored with 0 or fewer turns is cleared on its first counted turn.
			if (terrainTurns <= 0) {
				currentTerrain = "";
				terrainTurns = 0;
				terrainStartTurn = 0;
			}
		} catch (Throwable e) {}
	}

	/**
	 * All three rooms lose one turn per call with no same-turn skip. Negative counts are reset to
	 * 0 rather than kept.
	 */
	private static void decrementRoomTurnsIfActive() {
		try {
			// Trick Room, Wonder Room, and Magic Room are treated uniformly as regular rooms
			if (trickRoomTurns > 0) trickRoomTurns--;
			if (trickRoomTurns < 0) trickRoomTurns = 0;
			if (wonderRoomTurns > 0) wonderRoomTurns--;
			if (wonderRoomTurns < 0) wonderRoomTurns = 0;
			if (magicRoomTurns > 0) magicRoomTurns--;
			if (magicRoomTurns < 0) magicRoomTurns = 0;
		} catch (Throwable e) {}
	}

	private static void decrementPerishSongTurnsIfActive() {
		try {
			// A count of 0 or less means no Perish Song is active.
			if (perishSongTurns <= 0) return;
			// If Perish Song was activated in this same turn, skip decrement (same-turn protection)
			if (perishSongStartTurn == currentTurnNumber) return;
			perishSongTurns--;
			if (perishSongTurns <= 0) {
				perishSongTurns = 0;
				perishSongStartTurn = 0;
			}
		} catch (Throwable e) {}
	}

	/**
	 * Pulls plain text out of a formatted character sequence without a compile-time type. It finds
	 * a one-argument "accept" method, passes it a proxy sink, and collects the code point from
	 * each callback. It returns null when no such method exists or when any reflective step
	 * throws, so callers must handle null as well as an empty string.
	 */
	private static String extractTextFromFormattedCharSequence(Object formattedCharSeq) {
		try {
			final StringBuilder sb = new StringBuilder();

			Method acceptMethod = null;
			Class<?> sinkType = null;

			// Only interfaces the runtime class declares directly are searched, and the first
			// one-argument "accept" found wins.
			for (Class<?> iface : formattedCharSeq.getClass().getInterfaces()) {
				for (Method m : iface.getMethods()) {
					if (m.getName().equals("accept") && m.getParameterCount() == 1) {
						acceptMethod = m;
						sinkType = m.getParameterTypes()[0];
						break;
					}
				}
				if (acceptMethod != null) break;
			}

			if (acceptMethod == null || sinkType == null) {
				return null;
			}

			Object sinkProxy = Proxy.newProxyInstance(
					sinkType.getClassLoader(),
					new Class[]{sinkType},
					(proxy, method, args) -> {
						if (method.getName().equals("accept")) {
							// The third argument is read as the code point. Calls with fewer
							// arguments append nothing but still return true.
							if (args != null && args.length >= 3) {
								int codePoint = ((Number) args[2]).intValue();
								sb.appendCodePoint(codePoint);
							}
							// Returning true for every character lets the sequence keep feeding
							// characters until it ends.
							return true;
						}
						return null;
					}
			);

			acceptMethod.invoke(formattedCharSeq, sinkProxy);

			return sb.toString();

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Counts at 0 or below are left alone, so a screen that runs out stays in the map at 0 rather
	 * than being removed. Those 0 entries are what detectLightClayAndExtendScreens looks for. Only
	 * negative counts are dropped below.
	 */
	private static void decrementScreenTurns(String side) {
		Map<String, Integer> sideScreens = screens.get(side);
		if (sideScreens != null) {
			List<String> toExtend = new ArrayList<>();
			for (Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
				int currentTurns = entry.getValue();
				if (currentTurns > 0) {
					int newTurns = currentTurns - 1;
					entry.setValue(newTurns);
					if (newTurns == 0 && !hasLightClay) {
						toExtend.add(entry.getKey());
					}
				}
			}
			if (!toExtend.isEmpty()) {
				detectLightClayAndExtendScreens();
			}
			// Drop screens with a negative turn count
			sideScreens.entrySet().removeIf(e -> e.getValue() < 0);
		}
	}

	/**
	 * The first screen found at 0, checking player before opponent, sets the shared hasLightClay
	 * flag and is reset to 3. Once the flag is set, any other screens at 0 in the same pass, or in
	 * later passes, stay at 0. This method only ever sets the flag.
	 */
	private static void detectLightClayAndExtendScreens() {
		// Check "player" and "opponent" entries
		for (String side : new String[]{"player", "opponent"}) {
			Map<String, Integer> sideScreens = screens.get(side);
			if (sideScreens != null) {
				for (Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
					if (entry.getValue() == 0 && !hasLightClay) {
						hasLightClay = true;
						entry.setValue(3); // Extend to 8 total (5 base + 3 for Light Clay)
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Screen continued past 5 turns - Light Clay detected! Adding 3 more turns for {}", entry.getKey());
					}
				}
			}
		}
	}

	/**
	 * A side at 1 turn or less is removed instead of being stored at 0, so a present entry always
	 * means Tailwind is active. Example: 4 → 3, and 1 → removed.
	 */
	private static void decrementTailwindTurns(String side) {
		if (tailwind.containsKey(side)) {
			int current = tailwind.get(side);
			if (current > 1) {
				tailwind.put(side, current - 1);
			} else {
				tailwind.remove(side);
			}
		}
	}

	public static int getWaterSportTurns() {
		return waterSportTurns;
	}

	/**
	 * Stops at 0 and never goes negative.
	 */
	private static void decrementWaterSportTurns() {
		if (waterSportTurns > 0) {
			waterSportTurns--;
		}
	}

	public static int getMudSportTurns() {
		return mudSportTurns;
	}

	private static void decrementMudSportTurns() {
		if (mudSportTurns > 0) {
			mudSportTurns--;
		}
	}

	// ============================================================================
	// GROUNDING MECHANICS
	// ============================================================================

	public static int getMagnetRiseTurns(String pokemonName) {
		if (pokemonName == null) return 0;
		return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0);
	}

	/**
	 * Get MagnetRise turns for a specific side
	 */
	public static int getMagnetRiseTurns(String side, String pokemonName) {
		if (pokemonName == null) return 0;
		if (side != null && !side.isEmpty()) {
			// The sided entry wins only when it is positive. An absent or zero sided count falls
			// back to the plain lowercased name.
			String sidedKey = makeSidedKey(side, pokemonName);
			int turns = magnetRise.getOrDefault(sidedKey, 0);
			if (turns > 0) return turns;
		}
		// Fall back to base key
		return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0);
	}

	/**
	 * Check if Pokemon has Magnet Rise OR Telekinesis active.
	 * This is an OR check - if EITHER is active, the result is true.
	 */
	public static boolean hasUngroundedEffect(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		return magnetRise.getOrDefault(lower, 0) > 0
				|| telekinesis.getOrDefault(lower, 0) > 0;
	}

	/**
	 * Check if Pokemon has Magnet Rise OR Telekinesis active (with side support).
	 */
	public static boolean hasUngroundedEffect(String side, String pokemonName) {
		if (pokemonName == null) return false;
		// Try sided key first
		if (side != null && !side.isEmpty()) {
			String sidedKey = makeSidedKey(side, pokemonName);
			if (magnetRise.getOrDefault(sidedKey, 0) > 0) return true;
			if (telekinesis.getOrDefault(sidedKey, 0) > 0) return true;
		}
		// Fall back to base key
		String lower = pokemonName.toLowerCase();
		return magnetRise.getOrDefault(lower, 0) > 0
				|| telekinesis.getOrDefault(lower, 0) > 0;
	}

	/**
	 * Get the higher of the remaining Magnet Rise and Telekinesis turns.
	 */
	public static int getUngroundedTurns(String pokemonName) {
		if (pokemonName == null) return 0;
		String lower = pokemonName.toLowerCase();
		int magnetTurns = magnetRise.getOrDefault(lower, 0);
		int teleTurns = telekinesis.getOrDefault(lower, 0);
		return Math.max(magnetTurns, teleTurns);
	}

	/**
	 * Check if Magnet Rise is active on a Pokemon
	 */
	public static boolean isMagnetRiseActive(String pokemonName) {
		if (pokemonName == null) return false;
		return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
	}

	public static boolean isMagnetRiseActive(String side, String pokemonName) {
		if (pokemonName == null) return false;
		if (side != null && !side.isEmpty()) {
			String sidedKey = makeSidedKey(side, pokemonName);
			if (magnetRise.getOrDefault(sidedKey, 0) > 0) return true;
		}
		return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
	}

	public static boolean isTelekinesisActive(String pokemonName) {
		if (pokemonName == null) return false;
		return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
	}

	/**
	 * Check if Telekinesis is active on a Pokemon (with side support)
	 */
	public static boolean isTelekinesisActive(String side, String pokemonName) {
		if (pokemonName == null) return false;
		// Try sided key first
		if (side != null && !side.isEmpty()) {
			String sidedKey = makeSidedKey(side, pokemonName);
			if (telekinesis.getOrDefault(sidedKey, 0) > 0) return true;
		}
		// Fall back to base key
		return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
	}

	/**
	 * Get Telekinesis turns for a side
	 */
	public static int getTelekinesisturns(String side, String pokemonName) {
		if (pokemonName == null) return 0;
		// Try sided key first
		if (side != null && !side.isEmpty()) {
			String sidedKey = makeSidedKey(side, pokemonName);
			int turns = telekinesis.getOrDefault(sidedKey, 0);
			if (turns > 0) return turns;
		}
		// Fall back to base key
		return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0);
	}

	private static void decrementMagnetRiseTurns() {
		// Entries that reach 0 are removed, so a present key has at least one turn left. Example:
		// 2 → 1 stays, 1 → 0 is dropped.
		magnetRise.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
		magnetRise.entrySet().removeIf(e -> e.getValue() <= 0);
	}

	private static void decrementTelekinesiseTurns() {
		telekinesis.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
		telekinesis.entrySet().removeIf(e -> e.getValue() <= 0);
	}

	/**
	 * Check if a Pokemon is grounded.
	 * Grounded if:
	 * - Gravity is active, OR
	 * - Ingrain is active, OR
	 * - Smack Down is active
	 * Note: Magnet Rise and Telekinesis do NOT make you grounded.
	 */
	public static boolean isGrounded(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		// Gravity is one global counter and grounds every Pokemon. Ingrain and Smack Down are
		// checked only under the plain lowercased name, not sided keys.
		return gravityTurns > 0
				|| ingrained.getOrDefault(lower, false)
				|| smackDownGrounded.getOrDefault(lower, false);
	}

	public static int getGravityTurns() {
		return gravityTurns;
	}

	public static int getCurrentTurn() {
		return currentTurnNumber;
	}

	public static boolean isSmackDownGrounded(String pokemonName) {
		if (pokemonName == null) return false;
		return smackDownGrounded.getOrDefault(pokemonName.toLowerCase(), false);
	}

	/**
	 * Check if a Pokemon is grounded by Smack Down, with side support
	 */
	public static boolean isSmackDownGrounded(String side, String pokemonName) {
		if (pokemonName == null) return false;
		// Try sided key first
		if (side != null && !side.isEmpty()) {
			String sidedKey = makeSidedKey(side, pokemonName);
			// Uses get rather than getOrDefault, so an explicit false under the sided key
			// overrides a true under the plain name.
			Boolean val = smackDownGrounded.get(sidedKey);
			if (val != null) return val;
		}
		// Fall back to base key
		return smackDownGrounded.getOrDefault(pokemonName.toLowerCase(), false);
	}

	/**
	 * Sided values are used only when either of them is positive. Otherwise the plain-name values
	 * are returned.
	 */
	public static int getUngroundedTurns(String side, String pokemonName) {
		if (pokemonName == null) return 0;
		if (side != null && !side.isEmpty()) {
			String sidedKey = makeSidedKey(side, pokemonName);
			int magnetTurns = magnetRise.getOrDefault(sidedKey, 0);
			int teleTurns = telekinesis.getOrDefault(sidedKey, 0);
			if (magnetTurns > 0 || teleTurns > 0) {
				return Math.max(magnetTurns, teleTurns);
			}
		}
		// Fall back to base key
		String lower = pokemonName.toLowerCase();
		int magnetTurns = magnetRise.getOrDefault(lower, 0);
		int teleTurns = telekinesis.getOrDefault(lower, 0);
		return Math.max(magnetTurns, teleTurns);
	}

	/**
	 * Logs only on the step that reaches 0.
	 */
	private static void decrementGravityTurns() {
		if (gravityTurns > 0) {
			gravityTurns--;
			if (gravityTurns == 0) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Gravity wore off!");
			}
		}
	}

	// ============================================================================
	// MOVE-SPECIFIC EFFECTS
	// ============================================================================

	private static void decrementEmbargoTurns() {
		embargo.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
		embargo.entrySet().removeIf(e -> e.getValue() <= 0);
	}

	private static void decrementHealBlockTurns() {
		healBlock.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
		healBlock.entrySet().removeIf(e -> e.getValue() <= 0);
	}

	private static void setScreen(String side, String screen, int turns) {
		// Replaces any existing count for this screen rather than adding to it.
		screens.computeIfAbsent(side, k -> new ConcurrentHashMap<>()).put(screen, turns);
	}

	private static void removeScreen(String side, String screen) {
		Map<String, Integer> sideScreens = screens.get(side);
		if (sideScreens != null) {
			sideScreens.remove(screen);
		}
	}

	// ============================================================================
	// HAZARD TRACKING
	// ============================================================================
	private static void setHazard(String side, String hazard, int layers) {
		// Replaces the layer count. Use addHazardLayer to stack layers.
		hazards.computeIfAbsent(side, k -> new ConcurrentHashMap<>()).put(hazard, layers);
	}

	/**
	 * Mark a specific Pokemon as afflicted by Ghost-type Curse.
	 *
	 * Targets are tracked per side by storage key, so multiple targets on one
	 * side can be tracked independently. Without a side, it is taken from the
	 * key's prefix, defaulting to "opponent".
	 */
	private static void applyGhostCurseForPokemon(String side, String storageKey) {
		if (storageKey == null || storageKey.isBlank()) return;
		String resolvedSide = side;
		if (resolvedSide == null || resolvedSide.isBlank()) {
			// Any key not starting with "player_" is assigned to "opponent".
			resolvedSide = storageKey.startsWith("player_")
					? "player"
					: (storageKey.startsWith("opponent_") ? "opponent" : "opponent");
		}
		Set<String> cursedTargets = ghostCurseTargetsBySide
				.computeIfAbsent(resolvedSide, k -> ConcurrentHashMap.newKeySet());
		// Stored lowercased with Locale.ROOT so removal, which lowercases the same way, can match
		// it.
		cursedTargets.add(storageKey.toLowerCase(Locale.ROOT));
		// Curse appears as a one-layer hazard on the target's side, however many targets are
		// cursed.
		setHazard(resolvedSide, "Curse", 1);
	}

	/**
	 * Remove Ghost-type Curse tracking for a specific Pokemon.
	 * Removes the storage key, the plain name and any key ending in "_" plus the name.
	 */
	private static void removeGhostCurseForPokemon(String storageKey, String lowerName) {
		// Nothing happens when both identifiers are missing or blank.
		if ((storageKey == null || storageKey.isBlank()) && (lowerName == null || lowerName.isBlank())) return;
		String normalizedStorageKey = storageKey == null ? null : storageKey.toLowerCase(Locale.ROOT);
		String normalizedLowerName = lowerName == null ? null : lowerName.toLowerCase(Locale.ROOT);

		for (Map.Entry<String, Set<String>> entry : ghostCurseTargetsBySide.entrySet()) {
			String entrySide = entry.getKey();
			Set<String> cursedTargets = entry.getValue();
			// A side whose target set is already empty loses its Curse hazard.
			if (cursedTargets == null || cursedTargets.isEmpty()) {
				removeHazard(entrySide, "Curse");
				continue;
			}
			if (normalizedStorageKey != null) {
				cursedTargets.remove(normalizedStorageKey);
			}
			if (normalizedLowerName != null) {
				cursedTargets.remove(normalizedLowerName);
				// Also clears side-prefixed forms of the name, such as "opponent_gengar", in every
				// side's set.
				cursedTargets.removeIf(key -> key.endsWith("_" + normalizedLowerName));
			}
			if (cursedTargets.isEmpty()) {
				removeHazard(entrySide, "Curse");
			} else {
				// Keep the hazard visible while any cursed target remains.
				setHazard(entrySide, "Curse", 1);
			}
		}
	}

	/**
	 * Adds one layer, capped at maxLayers. With a cap of 3: 2 → 3, and 3 → 3. A count already
	 * above the cap is lowered to it.
	 */
	private static void addHazardLayer(String side, String hazard, int maxLayers) {
		Map<String, Integer> sideHazards = hazards.computeIfAbsent(side, k -> new ConcurrentHashMap<>());
		int current = sideHazards.getOrDefault(hazard, 0);
		sideHazards.put(hazard, Math.min(current + 1, maxLayers));
	}

	private static void removeHazard(String side, String hazard) {
		Map<String, Integer> sideHazards = hazards.get(side);
		if (sideHazards != null) {
			sideHazards.remove(hazard);
		}
	}

	/**
	 * Empties the side's hazards but keeps its map.
	 */
	private static void clearAllHazards(String side) {
		Map<String, Integer> sideHazards = hazards.get(side);
		if (sideHazards != null) {
			sideHazards.clear();
		}
	}

	/**
	 * With no side given, entries for both player and opponent are cleared. The name serves as
	 * both the species hint and the full-text hint.
	 */
	private static void clearStatStagesForPokemon(String pokemonName) {
		clearStatStagesForPokemon(null, pokemonName, pokemonName);
	}

	/**
	 * Reset stored stat stages for a Pokemon using canonical species-based lookup
	 * variants plus exact side-aware storage keys.
	 *
	 * @param side           side in storage terms ("player" or "opponent"), or null to clear both
	 * @param pokemonSpecies species hint
	 * @param pokemonFullText optional full text hint carrying rendered species/form
	 */
	private static void clearStatStagesForPokemon(String side, String pokemonSpecies, String pokemonFullText) {
		// Does nothing when both hints are missing or blank.
		if ((pokemonSpecies == null || pokemonSpecies.isBlank())
				&& (pokemonFullText == null || pokemonFullText.isBlank())) {
			return;
		}

		String canonicalSpecies = resolveCanonicalBattleSpecies(pokemonSpecies, pokemonFullText);
		Set<String> variants = new LinkedHashSet<>();
		variants.addAll(buildStatStageLookupVariants(side, pokemonSpecies));
		variants.addAll(buildStatStageLookupVariants(side, pokemonFullText));
		if (canonicalSpecies != null && !canonicalSpecies.isBlank()) {
			variants.add(canonicalSpecies);

			String strippedCanonical = stripBattleFormPrefixes(canonicalSpecies);
			if (strippedCanonical != null && !strippedCanonical.isBlank()) {
				variants.add(strippedCanonical);
			}
		}
		// Blank variants must go. An empty variant would satisfy namePart.contains("") below and
		// wipe every stored entry.
		variants.removeIf(variant -> variant == null || variant.isBlank());

		Set<String> exactKeys = new LinkedHashSet<>(variants);
		if (canonicalSpecies != null && !canonicalSpecies.isBlank()) {
			exactKeys.addAll(buildStatStageStorageKeys(side, canonicalSpecies, pokemonSpecies, pokemonFullText));
		}
		// With a side, only that side's prefixed keys are added. Without one, both prefixes are
		// added.
		if (side != null && !side.isBlank()) {
			for (String variant : variants) {
				exactKeys.add(makeSidedKey(side, variant));
			}
		} else {
			for (String variant : variants) {
				exactKeys.add(makeSidedKey("player", variant));
				exactKeys.add(makeSidedKey("opponent", variant));
			}
		}
		exactKeys.removeIf(key -> key == null || key.isBlank());

		for (String exactKey : exactKeys) {
			statStages.remove(exactKey);
		}
		// Second pass after exact removal: keys are matched loosely. A "player_" or "opponent_"
		// prefix is split off at its first underscore, and entries for the other side are kept
		// when a side is given. Unprefixed keys match on any side. The match runs both ways as
		// substrings, so variant "mega gengar" also clears a stored "gengar".
		statStages.entrySet().removeIf(entry -> {
			String key = entry.getKey();
			if (key == null || key.isBlank()) {
				return false;
			}
			String keyLower = key.toLowerCase(Locale.ROOT);
			String entrySide = null;
			String namePart = keyLower;
			if (keyLower.startsWith("player_") || keyLower.startsWith("opponent_")) {
				// Splits at the first underscore, so underscores inside the name stay part of
				// namePart.
				int separator = keyLower.indexOf('_');
				entrySide = keyLower.substring(0, separator);
				namePart = keyLower.substring(separator + 1);
			}
			if (side != null && !side.isBlank() && entrySide != null && !entrySide.equalsIgnoreCase(side)) {
				return false;
			}
			for (String variant : variants) {
				String variantLower = variant.toLowerCase(Locale.ROOT);
				if (keyLower.equals(variantLower) || namePart.equals(variantLower)
						|| namePart.contains(variantLower) || variantLower.contains(namePart)) {
					return true;
				}
			}
			return false;
		});
		CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared stat stages for species='{}', full='{}', side='{}' using variants={} exactKeys={}. Remaining={}",
				pokemonSpecies, pokemonFullText, side, variants, exactKeys, statStages);
	}

	/**
	 * Remove only the reduced (negative) stages stored under the given key.
	 * Positive stages are kept.
	 *
	 * @return true if something was removed
	 */
	private static boolean clearNegativeStatStages(String statKey, String pokemonName) {
		// Returns false when the key is null, absent or has no stages.
		if (statKey == null) return false;
		Map<String, Integer> stages = statStages.get(statKey);
		if (stages == null || stages.isEmpty()) {
			return false;
		}

		// Stages stored as null are kept.
		boolean removed = stages.entrySet().removeIf(entry -> entry.getValue() != null && entry.getValue() < 0);

		// An emptied map is dropped, so an absent key means no stored stages.
		if (stages.isEmpty()) {
			statStages.remove(statKey);
		}
		return removed;
	}

	private static void reset() {
		currentWeather = "";
		currentTerrain = "";
		weatherTurns = 0;
		terrainTurns = 0;
		trickRoomTurns = 0;
		perishSongTurns = 0;

		weatherStartTurn = 0;
		terrainStartTurn = 0;
		perishSongStartTurn = 0;
		hasWeatherRock = false;
		waterSportTurns = 0;
		mudSportTurns = 0;
		gravityTurns = 0;

		statStages.clear();
		pendingBatonPassStats.clear();
		screens.clear();
		hazards.clear();
		ghostCurseTargetsBySide.clear();
		leechSeeded.clear();
		ingrained.clear();
		aquaRing.clear();
		hasSubstitute.clear();
		confused.clear();
		identified.clear();
		taunted.clear();
		encored.clear();
		saltCured.clear();
		infested.clear();
		tailwind.clear();
		terastallized.clear();
		soaked.clear();
		burnedUp.clear();
		roosted.clear();

		megaEvolved.clear();
		magnetRise.clear();
		telekinesis.clear();
		smackDownGrounded.clear();
		pokemonMovePP.clear();

		localPlayerPokemon.clear();
		opponentPokemon.clear();
		ownerTextToSide.clear();
		transformedTypes.clear();
		heldItems.clear();
		doubleShocked.clear();
		lastBurnUpDoubleShockSide.clear();
		hiddenPowerCandidates.clear();
		hiddenPowerResolvedTypes.clear();
		hiddenPowerObservedMoveLines.clear();

		wonderRoomTurns = 0;
		magicRoomTurns = 0;
		hasLightClay = false;
		embargo.clear();
		healBlock.clear();

		subscribed = false;
		lastBattle = null;
		lastTurnNumber = 0;
		currentTurnNumber = 0;
		lastPokemonName = null;

		currentActivePlayerPokemon = null;
		currentActiveOpponentPokemon = null;

		// The pending values are cleared together with the maps. A half-finished message sequence
		// from one battle cannot then attach to the next battle.
		pendingStatMessage = null;
		pendingSoakPokemon = null;
		pendingBurnUpPokemon = null;
		pendingDoubleShockPokemon = null;
		pendingMagnetRisePokemon = null;
		pendingTelekinesisMessage = null;
		pendingHealBlockPokemon = null;
		pendingEmbargoPokemon = null;
		pendingSafeguardSide = null;
		pendingLuckyChantSide = null;
		pendingMistSide = null;
		pendingSendOutTrainer = null;
		pendingTransformTypePokemon = null;
		pendingTransformTypeName = null;
		pendingAddedType = null;
		pendingReflectTypePokemon = null;
		pendingReflectTypeTarget = null;
		pendingMeloettaFormPokemon = null;
		pendingHiddenPowerContext = null;
		pendingSwapBoostContext = null;
		addedTypes.clear();
		reflectTypes.clear();
		meloettaForm.clear();

		messageBuffer.setLength(0);
		lastBufferMessageTime = 0;

		// The renderer and colorizer also hold battle-scoped data, so they are reset in the same
		// step.
		TurnCounterRenderer.reset();
		BattleMessageColorizer.clearOpponentPokemon();
		BattleMessageColorizer.clearBattleScopedMetadata();
	}

	private static boolean sideContainsPokemon(ClientBattleSide side, String normalizedSearch) {
		return findCanonicalSpeciesOnSide(side, normalizedSearch) != null;
	}

	private static String findCanonicalSpeciesOnSide(ClientBattleSide side, String normalizedSearch) {
		if (side == null || normalizedSearch == null || normalizedSearch.isBlank()) return null;
		for (ClientBattleActor actor : side.getActors()) {
			for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
				if (activePokemon == null)
					continue;

				ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
				if (battlePokemon == null)
					continue;

				String canonicalSpecies = normalizePokemonName(battlePokemon.getSpecies().getName());
				String normalizedDisplayName = normalizePokemonName(battlePokemon.getDisplayName().getString());

				String strippedSearch = stripBattleFormPrefixes(normalizedSearch);
				String strippedDisplay = stripBattleFormPrefixes(normalizedDisplayName);
				String strippedSpecies = stripBattleFormPrefixes(canonicalSpecies);

				// Exact matches are tried before any substring match, so a precise hit on this
				// Pokémon wins over a looser hit on the same Pokémon. Across several actors, the
				// first Pokémon that matches in either pass is returned.
				if (normalizedSearch.equals(normalizedDisplayName)
						|| normalizedSearch.equals(canonicalSpecies)
						|| strippedSearch.equals(normalizedDisplayName)
						|| strippedSearch.equals(canonicalSpecies)
						|| normalizedSearch.equals(strippedDisplay)
						|| normalizedSearch.equals(strippedSpecies)
						|| strippedSearch.equals(strippedDisplay)
						|| strippedSearch.equals(strippedSpecies)) {
					return canonicalSpecies;
				}

				// Containment is checked both ways, so a name with extra owner or form text still
				// matches the shorter species or display name, and a short search term matches a
				// longer one.
				if (normalizedDisplayName != null && (normalizedDisplayName.contains(normalizedSearch)
						|| normalizedSearch.contains(normalizedDisplayName)
						|| normalizedDisplayName.contains(strippedSearch)
						|| strippedSearch.contains(normalizedDisplayName))) {
					return canonicalSpecies;
				}

				if (canonicalSpecies != null && (canonicalSpecies.contains(normalizedSearch)
						|| normalizedSearch.contains(canonicalSpecies)
						|| canonicalSpecies.contains(strippedSearch)
						|| strippedSearch.contains(canonicalSpecies))) {
					return canonicalSpecies;
				}
			}
		}

		return null;
	}

	private static Set<String> buildBattleSearchCandidates(String pokemonName) {
		// Insertion order is kept and duplicates are dropped. The order is the full normalized
		// name, its prefix-stripped form, then the same two forms without the owner prefix.
		// Callers try them in this order and stop at the first hit.
		Set<String> candidates = new LinkedHashSet<>();
		if (pokemonName == null || pokemonName.isBlank()) {
			return candidates;
		}

		String normalized = normalizePokemonName(pokemonName);
		if (normalized != null && !normalized.isBlank()) {
			candidates.add(normalized);
			String stripped = stripBattleFormPrefixes(normalized);
			if (!stripped.isBlank()) {
				candidates.add(stripped);
			}
		}

		String strippedOwner = stripOwnerPrefix(pokemonName);
		String normalizedOwner = normalizePokemonName(strippedOwner);
		if (normalizedOwner != null && !normalizedOwner.isBlank()) {
			candidates.add(normalizedOwner);
			String stripped = stripBattleFormPrefixes(normalizedOwner);
			if (!stripped.isBlank()) {
				candidates.add(stripped);
			}
		}

		return candidates;
	}

	private static String resolveCanonicalBattleSpecies(String pokemonSpecies, String pokemonFullText) {
		// The full message text is tried before the bare species. If neither is found in the
		// battle, the name is normalized locally instead.
		String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFullText);
		if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
			canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonSpecies);
		}

		if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
			String fallbackName = pokemonSpecies != null && !pokemonSpecies.isBlank() ? pokemonSpecies : pokemonFullText;
			canonicalSpecies = normalizePokemonName(stripOwnerPrefix(fallbackName));
		}

		canonicalSpecies = stripBattleFormPrefixes(canonicalSpecies);
		// Blank results become null, so callers only need a null check.
		return canonicalSpecies != null && !canonicalSpecies.isBlank() ? canonicalSpecies : null;
	}

	private static String buildPrimaryStatStageStorageKey(String side, String canonicalSpecies, String... pokemonReferences) {
		String resolvedCanonical = canonicalSpecies;
		if ((resolvedCanonical == null || resolvedCanonical.isBlank()) && pokemonReferences != null) {
			for (String pokemonReference : pokemonReferences) {
				resolvedCanonical = resolveCanonicalBattleSpecies(pokemonReference, pokemonReference);
				if (resolvedCanonical != null && !resolvedCanonical.isBlank()) {
					break;
				}
			}
		}

		// If the battle gives no canonical name, the first non-blank search candidate is used as
		// is. A key is still produced for a Pokémon that is not currently active.
		if ((resolvedCanonical == null || resolvedCanonical.isBlank()) && pokemonReferences != null) {
			for (String candidateSource : pokemonReferences) {
				for (String candidate : buildBattleSearchCandidates(candidateSource)) {
					if (candidate != null && !candidate.isBlank()) {
						resolvedCanonical = candidate;
						break;
					}
				}
				if (resolvedCanonical != null && !resolvedCanonical.isBlank()) {
					break;
				}
			}
		}

		if (resolvedCanonical == null || resolvedCanonical.isBlank()) {
			return null;
		}

		resolvedCanonical = stripBattleFormPrefixes(resolvedCanonical);
		if (resolvedCanonical == null || resolvedCanonical.isBlank()) {
			return null;
		}

		// With a side the key comes from makeSidedKey, so the same species on both sides gets
		// separate stages. Without a side, the bare species name is used.
		return side != null && !side.isBlank()
			? makeSidedKey(side, resolvedCanonical)
			: resolvedCanonical;
	}

	private static Set<String> buildStatStageStorageKeys(String side, String canonicalSpecies, String... pokemonReferences) {
		Set<String> storageKeys = new LinkedHashSet<>();
		// This holds at most one key. An unresolved Pokémon yields an empty set, which the
		// snapshot and replace methods treat as a no-op.
		String primaryKey = buildPrimaryStatStageStorageKey(side, canonicalSpecies, pokemonReferences);
		if (primaryKey != null && !primaryKey.isBlank()) {
			storageKeys.add(primaryKey);
		}
		return storageKeys;
	}

	private static Map<String, Integer> getTrackedStagesSnapshot(Set<String> storageKeys) {
		if (storageKeys != null && !storageKeys.isEmpty()) {
			for (String storageKey : storageKeys) {
				if (storageKey == null || storageKey.isBlank()) {
					continue;
				}

				Map<String, Integer> stages = statStages.get(storageKey);
				if (stages != null && !stages.isEmpty()) {
					// The first key with non-empty stages wins, and a copy is returned so callers
					// can edit it without touching the tracked state.
					return new HashMap<>(stages);
				}
			}
		}

		// The empty result is immutable, so callers must copy it before adding entries.
		return Collections.emptyMap();
	}

	private static void replaceTrackedStages(Set<String> storageKeys, Map<String, Integer> newStages) {
		if (storageKeys == null || storageKeys.isEmpty()) {
			return;
		}

		Map<String, Integer> sanitizedStages = new HashMap<>();
		if (newStages != null) {
			for (Map.Entry<String, Integer> entry : newStages.entrySet()) {
				String stat = normalizeBattleStatId(entry.getKey());
				Integer value = entry.getValue();
				if (stat == null || stat.isBlank() || value == null || value == 0) {
					continue;
				}
				// Stages are clamped to -6..6 and zero entries are dropped. For example, {"atk":
				// 8, "spe": 0} is stored as {"attack": 6}. If two ids normalize to the same stat,
				// the later one in iteration order overwrites the earlier.
				sanitizedStages.put(stat, Math.max(-6, Math.min(6, value)));
			}
		}

		for (String storageKey : storageKeys) {
			if (storageKey == null || storageKey.isBlank()) {
				continue;
			}

			// An all-zero or empty result removes the key instead of storing an empty map. This is
			// why getTrackedStagesSnapshot can treat an empty entry as untracked.
			if (sanitizedStages.isEmpty()) {
				statStages.remove(storageKey);
			} else {
				Map<String, Integer> stages = statStages.computeIfAbsent(storageKey, k -> new ConcurrentHashMap<>());
				// The existing inner map is reused and refilled in place, not swapped for a new
				// one. Anything already holding that map sees the new stages.
				stages.clear();
				stages.putAll(sanitizedStages);
			}
		}
	}

	private static Integer resolveStatStageDelta(String severity) {
		// Switching on a null string throws a NullPointerException, so severity must be non-null.
		// An unrecognised word returns null so the caller can skip the message. "max" maps to 6,
		// the full stage range.
		return switch (severity) {
			case "1", "slight" -> 1;
			case "2", "sharp" -> 2;
			case "3", "drastic", "severe" -> 3;
			case "max" -> 6;
			default -> null;
		};
	}

	private static String normalizeBattleStatId(String statId) {
		if (statId == null) {
			return null;
		}

		String normalized = statId.toLowerCase(Locale.ROOT).trim();
		if (normalized.isBlank()) {
			return null;
		}

		// Translation-key style ids keep only their third segment. For example,
		// "cobblemon.stat.special_attack" becomes "special_attack", and then "specialattack" once
		// separators are removed.
		if (normalized.startsWith("cobblemon.stat.")) {
			String[] parts = normalized.split("\\.");
			if (parts.length >= 3) {
				normalized = parts[2];
			}
		}

		// Separators are removed before matching, so "sp_atk", "sp-atk" and "sp atk" all reach the
		// "spatk" case. Both spellings of defense map to "defence".
		normalized = normalized.replace("_", "").replace(" ", "").replace("-", "").replace(".", "");
		return switch (normalized) {
			case "atk", "attack" -> "attack";
			case "def", "defense", "defence" -> "defence";
			case "spa", "spatk", "spattack", "specialattack", "specialatk" -> "specialattack";
			case "spd", "spdef", "spdefense", "spdefence", "specialdefense", "specialdefence" -> "specialdefence";
			case "spe", "speed" -> "speed";
			case "acc", "accuracy" -> "accuracy";
			case "eva", "evasion" -> "evasion";
			case "crit", "critical", "criticalhit", "criticalhits" -> "crit";
			// An unrecognised id is returned in its stripped lowercase form, not as null, so it
			// still works as a key.
			default -> normalized;
		};
	}

	private static RevealedPokemonContext resolveRevealedPokemonContext(Object[] args, int idx) {
		// An index past the end gives an all-null context instead of throwing.
		if (args == null || idx >= args.length) {
			return new RevealedPokemonContext(null, null, null);
		}

		Object rawPokemon = args[idx];
		String fullText = safeExtractPlainText(rawPokemon);
		String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, idx);
		if ((speciesId == null || speciesId.isBlank()) && fullText != null) {
			speciesId = normalizePokemonName(stripOwnerPrefix(fullText));
		}

		// The side is resolved from the most specific source to the least: the participant
		// resolver, the owner text in the message, the species id against the live battle, and
		// finally the full text against the battle.
		String side = actionSideToRevealSide(name.modid.client.battlelog.BattleParticipantResolver.resolveSide(rawPokemon));
		if (side == null) {
			side = determineSideFromFullText(fullText, speciesId);
		}
		if (side == null && speciesId != null) {
			side = determineSideFromBattle(speciesId);
		}
		if (side == null && fullText != null) {
			side = determineSideFromBattle(fullText);
		}

		String canonicalSpecies = null;
		if (side != null) {
			canonicalSpecies = resolveCanonicalSpeciesOnSide(side, speciesId != null ? speciesId : fullText);
			if ((canonicalSpecies == null || canonicalSpecies.isBlank()) && fullText != null) {
				canonicalSpecies = resolveCanonicalSpeciesOnSide(side, fullText);
			}
		}

		if ((canonicalSpecies == null || canonicalSpecies.isBlank()) && speciesId != null) {
			canonicalSpecies = resolveCanonicalSpeciesFromBattle(speciesId);
		}

		if ((canonicalSpecies == null || canonicalSpecies.isBlank()) && fullText != null) {
			canonicalSpecies = resolveCanonicalSpeciesFromBattle(fullText);
		}

		// A species confirmed from the battle replaces the id parsed from the message, so later
		// keys use the canonical name.
		if (canonicalSpecies != null && !canonicalSpecies.isBlank()) {
			speciesId = canonicalSpecies;
		}

		if (speciesId != null && !speciesId.isBlank()) {
			speciesId = stripBattleFormPrefixes(normalizePokemonName(speciesId));
		}

		CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Reveal context idx={} full='{}' side='{}' species='{}'",
			idx, fullText, side, speciesId);

		return new RevealedPokemonContext(side, speciesId, fullText);
	}

	private static String actionSideToRevealSide(BattleLogEntry.ActionSide actionSide) {
		if (actionSide == null) {
			return null;
		}

		return switch (actionSide) {
			case PLAYER -> "player";
			case OPPONENT -> "opponent";
			// NEUTRAL has no reveal side. Returning null lets the caller fall back to the
			// text-based lookups.
			case NEUTRAL -> null;
		};
	}

	private static String stripBattleFormPrefixes(String normalizedName) {
		if (normalizedName == null || normalizedName.isBlank()) {
			// Returns "" rather than null, so callers can call isBlank() on the result directly.
			return "";
		}

		String candidate = normalizedName;
		String[] prefixes = {
			"gigantamax",
			"gmax",
			"dynamax",
			"dmax"
		};

		for (String prefix : prefixes) {
			// Only one prefix is removed. A name that is exactly a prefix is kept unchanged. For
			// example, "gmaxcharizard" becomes "charizard", while "gmax" stays "gmax".
			if (candidate.startsWith(prefix) && candidate.length() > prefix.length()) {
				return candidate.substring(prefix.length());
			}
		}

		return candidate;
	}

	private static String determineSideFromBattleCandidates(String pokemonFullText, String pokemonLower) {
		Set<String> candidates = new LinkedHashSet<>();
		// Candidates from the full text are tried before those from the lowercase name, and the
		// first side found wins.
		candidates.addAll(buildBattleSearchCandidates(pokemonFullText));
		candidates.addAll(buildBattleSearchCandidates(pokemonLower));

		for (String candidate : candidates) {
			String side = determineSideFromBattle(candidate);
			if (side != null) {
				return side;
			}
		}

		return null;
	}

	private static String resolveCanonicalSpeciesFromBattle(String pokemonName) {
		if (pokemonName == null || pokemonName.isBlank()) {
			return null;
		}

		try {
			ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
			if (battle == null) {
				return null;
			}

			for (String candidate : buildBattleSearchCandidates(pokemonName)) {
				ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
				String playerMatch = findCanonicalSpeciesOnSide(playerSide, candidate);

				ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);
				String opponentMatch = findCanonicalSpeciesOnSide(opponentSide, candidate);

				// A name found on only one side is unambiguous. If the two sides give different
				// species, this candidate is skipped and the next one is tried.
				if (playerMatch != null && opponentMatch == null) {
					return playerMatch;
				}
				if (opponentMatch != null && playerMatch == null) {
					return opponentMatch;
				}
				// The same species on both sides (a mirror match) still resolves, because the
				// canonical name is identical either way.
				if (playerMatch != null && opponentMatch != null && playerMatch.equals(opponentMatch)) {
					return playerMatch;
				}
			}
		} catch (Throwable e) {
			CobblemonBattleInfoClient.debug("[SIDE_FROM_BATTLE] Error resolving species from battle for {}: {}", pokemonName, e.getMessage());
		}

		return null;
	}
	
	/**
	 * Resolve the canonical species of a Pokemon on the given side of the current battle.
	 * @param side "player" or "opponent"
	 * @param pokemonName The Pokemon name to look up
	 * @return The canonical species, or null if it can't be resolved
	 */
	private static String resolveCanonicalSpeciesOnSide(String side, String pokemonName) {
		if (side == null || side.isBlank() || pokemonName == null || pokemonName.isBlank()) {
			return null;
		}

		try {
			ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
			if (battle == null) {
				return null;
			}

			// The side is matched case-insensitively. Any value other than "player" or "opponent"
			// gives a null side and therefore a null result.
			ClientBattleSide targetSide = switch (side.toLowerCase(Locale.ROOT)) {
				case "player" -> BattleSideHelper.getPlayerSide(battle);
				case "opponent" -> BattleSideHelper.getOpponentSide(battle);
				default -> null;
			};
			if (targetSide == null) {
				return null;
			}

			// The first candidate that resolves to a non-blank species wins, so the order produced
			// by buildBattleSearchCandidates decides which alias takes precedence.
			for (String candidate : buildBattleSearchCandidates(pokemonName)) {
				String resolved = findCanonicalSpeciesOnSide(targetSide, candidate);
				if (resolved != null && !resolved.isBlank()) {
					return resolved;
				}
			}
			return null;
		} catch (Throwable e) {
			CobblemonBattleInfoClient.debug(
					"[SIDE_FROM_BATTLE] Error resolving species on side {} for {}: {}",
					side,
					pokemonName,
					e.getMessage()
			);
			return null;
		}
	}

	/**
	 * Build the set of name variants used to look up stat stages for a Pokemon.
	 * @param side "player" or "opponent"
	 * @param pokemonName The Pokemon name
	 * @return The lookup variants in insertion order
	 */
	private static Set<String> buildStatStageLookupVariants(String side, String pokemonName) {
		// A LinkedHashSet keeps first-insertion order and drops repeats. The raw lowercase name
		// therefore comes first, followed by the aliases, the side-resolved species and the
		// turn-order species, each with and without form prefixes.
		Set<String> out = new LinkedHashSet<>();
		if (pokemonName == null || pokemonName.isBlank()) return out;
		String base = pokemonName.toLowerCase(Locale.ROOT).trim();
		if (!base.isBlank()) out.add(base);

		// Reuse battle/species resolution for aliases + canonical species.
		out.addAll(buildBattleSearchCandidates(pokemonName));

		// Both the full canonical species and its form-stripped version are added, so a stat stage
		// stored under either one can be found.
		String sideCanonical = resolveCanonicalSpeciesOnSide(side, pokemonName);
		if (sideCanonical != null && !sideCanonical.isBlank()) {
			out.add(sideCanonical);
			String sideStripped = stripBattleFormPrefixes(sideCanonical);
			if (!sideStripped.isBlank()) out.add(sideStripped);
		}

		String orderCanonical = resolveCanonicalSpeciesFromBattle(pokemonName);
		if (orderCanonical != null && !orderCanonical.isBlank()) {
			out.add(orderCanonical);
			String orderStripped = stripBattleFormPrefixes(orderCanonical);
			if (!orderStripped.isBlank()) out.add(orderStripped);
		}

		return out;
	}

	/**
	 * Determine which side a Pokemon is on by checking the battle state.
	 * Checks both player and opponent sides by comparing Pokemon species names.
	 * @param pokemonName The Pokemon name to look up
	 * @return "player" or "opponent", or null if not found or can't determine
	 */
	private static String determineSideFromBattle(String pokemonName) {
		if (pokemonName == null || pokemonName.isEmpty()) {
			return null;
		}
		
		try {
			ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
			if (battle == null) {
				return null;
			}
			
			Set<String> candidates = buildBattleSearchCandidates(pokemonName);
			// Both sides are checked for every candidate. A candidate found on exactly one side
			// decides the answer immediately. A candidate present on both sides, as when the same
			// species faces itself, is passed over and the next candidate is tried. If every
			// candidate is missing or ambiguous, the result is null.
			for (String pokemonNameLower : candidates) {
				// Check player side
				ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
				boolean inPlayer = sideContainsPokemon(playerSide, pokemonNameLower);
				
				// Check opponent side
				ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);
				boolean inOpponent = sideContainsPokemon(opponentSide, pokemonNameLower);
				
				// If found on exactly one side, return that side
				if (inPlayer && !inOpponent) {
					return "player";
				} else if (inOpponent && !inPlayer) {
					return "opponent";
				}
			}
			// If we get here, Pokemon not found or found on neither/both sides
			return null;
		} catch (Throwable e) {
			CobblemonBattleInfoClient.debug("[SIDE_FROM_BATTLE] Error checking battle for {}: {}", pokemonName, e.getMessage());
			return null;
		}
	}    
	
	/**
	 * Strip owner/prefix information from a Pokemon name.
	 * Handles formats like "X's Pokemon" and "Pokemon de X".
	 * @param name The Pokemon name that may include owner information
	 * @return The clean Pokemon name without owner prefix
	 */
	private static String stripOwnerPrefix(String name) {
		if (name == null) return null;
		
		// Handle "X's Pokemon" format (English)
		int apostropheIdx = name.lastIndexOf("'s ");
		if (apostropheIdx > 0) {
			return name.substring(apostropheIdx + 3).trim();
		}
		
		// Handle "pokemon de X" format (Spanish)
		int deIdx = name.indexOf(" de ");
		if (deIdx > 0) {
			return name.substring(0, deIdx).trim();
		}
		
		// Handle "pokemon von X" format (German)
		int vonIdx = name.indexOf(" von ");
		if (vonIdx > 0) {
			return name.substring(0, vonIdx).trim();
		}
		
		// Handle "pokemon di X" format (Italian)
		int diIdx = name.indexOf(" di ");
		if (diIdx > 0) {
			return name.substring(0, diIdx).trim();
		}
		
		return name.trim();
	}
	
	/**
	 * Helper method to format an item ID into a readable name.
	 * Converts snake_case to Title Case (e.g., "air_balloon" -> "Air Balloon").
	 * @param itemId The item ID to format
	 * @return The formatted item name
	 */
	private static String formatItemName(String itemId) {
		if (itemId == null || itemId.isBlank()) {
			return itemId;
		}
		// Replace underscores and capitalize each word
		String[] words = itemId.replace("_", " ").split(" ");
		StringBuilder result = new StringBuilder();
		for (String word : words) {
			if (!word.isEmpty()) {
				if (result.length() > 0) {
					result.append(" ");
				}
				result.append(Character.toUpperCase(word.charAt(0)));
				if (word.length() > 1) {
					result.append(word.substring(1).toLowerCase());
				}
			}
		}
		return result.toString();
	}
	
	/**
	 * Check if a Pokemon is soaked on a specific side.
	 * @param side "player" or "opponent"
	 * @param pokemonName The Pokemon name
	 * @return true if soaked, false otherwise
	 */
	public static boolean isSoaked(String side, String pokemonName) {
		if (pokemonName == null) return false;
		
		if (side == null || side.isEmpty()) {
			return false;
		}
		
		// Only the exact side-qualified key is checked, with no fallback to the unsided entry.
		String sidedKey = makeSidedKey(side, pokemonName);
		return soaked.containsKey(sidedKey);
	}
	
	/**
	 * Legacy method: Check if a Pokemon is soaked on either side.
	 */
	public static boolean isSoaked(String pokemonName) {
		if (pokemonName == null) return false;
		
		// The unsided entry is checked first, then each side. A true result does not reveal which
		// side the match came from.
		String lower = pokemonName.toLowerCase();
		if (soaked.containsKey(lower)) {
			return true; // Legacy format still works
		}
		
		// Check in sided formats
		if (soaked.containsKey(makeSidedKey("player", lower))) {
			return true;
		}
		if (soaked.containsKey(makeSidedKey("opponent", lower))) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Check if a Pokemon has used Double Shock on a specific side.
	 * @param side "player" or "opponent"
	 * @param pokemonName The Pokemon name
	 * @return true if Double Shock was used, false otherwise
	 */
	public static boolean hasDoubleShocked(String side, String pokemonName) {
		if (pokemonName == null) return false;
		
		if (side == null || side.isEmpty()) {
			return false;
		}
		
		String sidedKey = makeSidedKey(side, pokemonName);
		return doubleShocked.containsKey(sidedKey);
	}
	
	/**
	 * Legacy method: Check if a Pokemon has used Double Shock on either side.
	 */
	public static boolean hasDoubleShocked(String pokemonName) {
		if (pokemonName == null) return false;
		
		// The order is the unsided key first, then the player side, then the opponent side. Any
		// single hit returns true.
		String lower = pokemonName.toLowerCase();
		if (doubleShocked.containsKey(lower)) {
			return true;
		}
		
		if (doubleShocked.containsKey(makeSidedKey("player", lower))) {
			return true;
		}
		if (doubleShocked.containsKey(makeSidedKey("opponent", lower))) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get Meloetta's current form (Aria or Pirouette) without side parameter.
	 * @param pokemonName The Pokemon to check
	 * @return The form name or null
	 */
	public static String getMeloettaForm(String pokemonName) {
		if (pokemonName == null) {
			return null;
		}
		String form = meloettaForm.get(pokemonName.toLowerCase());
		// Any name with no entry of its own falls back to the form stored under "meloetta".
		// Calling this with a name other than Meloetta's can therefore still return a form.
		return form != null ? form : meloettaForm.get("meloetta");
	}
	
	/**
	 * Get Meloetta's current form with side context for accurate lookup.
	 * @param side "player" or "opponent"
	 * @param pokemonName The Pokemon to check
	 * @return The form name ("Aria" or "Pirouette"), or null if not found
	 */
	public static String getMeloettaForm(String side, String pokemonName) {
		if (pokemonName == null) {
			return null;
		}
		
		// First: Try side-aware lookup if side parameter is provided
		if (side != null && !side.isEmpty()) {
			// The side-qualified key is tried first. If nothing is found, the lookup falls through
			// to the unsided one, including its "meloetta" catch-all.
			String sidedKey = makeSidedKey(side, pokemonName);
			String form = meloettaForm.get(sidedKey);
			if (form != null) {
				return form;
			}
		}
		
		// Fallback: Try global lookup (backward compatibility)
		return getMeloettaForm(pokemonName);
	}
	
/**
 * Set a transformed type for a Pokemon, keyed by its lowercase name.
 * Also clears soaked/burnedUp status since the Pokemon's actual type changed.
 * @param pokemonName The Pokemon name
 * @param type The new type (e.g., "Water", "Fire", "Electric")
 */
private static void setTransformedType(String pokemonName, String type) {
	if (pokemonName == null || type == null) {
		return;
	}
	// Only the unsided keys are cleared and written here. Any side-qualified entries for the same
	// Pokemon are left as they are.
	String key = pokemonName.toLowerCase();
	soaked.remove(key);
	burnedUp.remove(key);
	transformedTypes.put(key, type);
	CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Set {} transformed type to {}", pokemonName, type);
}

	/**
	 * Get the transformed type for a Pokemon on a specific side.
	 * @param side "player" or "opponent"
	 * @param pokemonName The Pokemon name
	 * @return The transformed type, or null if not found
	 */
	public static String getTransformedType(String side, String pokemonName) {
		if (pokemonName == null) {
			return null;
		}
		
		// Only side-qualified keys are tried here. Unlike the single-argument overload, there is
		// no fallback to an unsided entry. The normalized key is tried only when it differs from
		// the lowercase name, which avoids a repeated lookup.
		String lower = pokemonName.toLowerCase();
		String normalized = normalizePokemonName(pokemonName);
		
		if (side != null && !side.isEmpty()) {
			// Try side-specific original form
			String sidedKey = makeSidedKey(side, lower);
			String result = transformedTypes.get(sidedKey);
			if (result != null) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getTransformedType found '{}' for key '{}'", result, sidedKey);
				return result;
			}
			
			// Try side-specific normalized form
			if (!lower.equals(normalized)) {
				String normalizedKey = makeSidedKey(side, normalized);
				result = transformedTypes.get(normalizedKey);
				if (result != null) {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getTransformedType found '{}' for normalized key '{}'", result, normalizedKey);
					return result;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Get the transformed type for a Pokemon.
	 * @param pokemonName The Pokemon name
	 * @return The transformed type, or null if not found
	 */
	public static String getTransformedType(String pokemonName) {
		if (pokemonName == null) {
			return null;
		}
		
		String lower = pokemonName.toLowerCase();
		String normalized = normalizePokemonName(pokemonName);
		
		// Try original form (backward compatibility)
		String result = transformedTypes.get(lower);
		if (result != null) {
			return result;
		}
		
		// Try normalized form
		if (!lower.equals(normalized)) {
			result = transformedTypes.get(normalized);
			if (result != null) {
				return result;
			}
		}
		
		// Try side-specific forms
		for (String name : new String[]{lower, normalized}) {
			result = transformedTypes.get(makeSidedKey("player", name));
			if (result != null) return result;
			result = transformedTypes.get(makeSidedKey("opponent", name));
			if (result != null) return result;
		}
		
		// Diagnostic
		if (transformedTypes.size() > 0) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getTransformedType lookup for '{}' (normalized: '{}') failed. Available keys: {}", lower, normalized, transformedTypes.keySet());
		}
		return null;
	}


	/**
	 * Get the additional type added to a Pokemon on a specific side.
	 * @param side "player" or "opponent"
	 * @param pokemonName The Pokemon name
	 * @return The added type, or null if not found
	 */
	public static String getAddedType(String side, String pokemonName) {
		if (pokemonName == null) {
			return null;
		}
		
		if (side == null || side.isEmpty()) {
			return null;
		}
		
		String sidedKey = makeSidedKey(side, pokemonName);
		return addedTypes.get(sidedKey);
	}
	
	/**
	 * Get the additional type added to a Pokemon.
	 * @param pokemonName The Pokemon name
	 * @return The added type, or null if not found
	 */
	public static String getAddedType(String pokemonName) {
		if (pokemonName == null) {
			return null;
		}
		
		// The unsided entry is checked first, then the player side, then the opponent side, so the
		// player's added type wins when both sides have one.
		String lower = pokemonName.toLowerCase();
		
		// Try original form
		String result = addedTypes.get(lower);
		if (result != null) return result;
		
		// Try side-specific forms
		result = addedTypes.get(makeSidedKey("player", lower));
		if (result != null) return result;
		
		result = addedTypes.get(makeSidedKey("opponent", lower));
		return result;
	}

	public static String getReflectTypeTarget(String pokemonName) {
		return pokemonName == null ? null : reflectTypes.get(pokemonName.toLowerCase(Locale.ROOT));
	}

	/**
	 * Get Reflect Type target for a Pokemon on a specific side.
	 * @param side "player" or "opponent"
	 * @param pokemonName The Pokemon name
	 * @return The lowercase target name if found, null otherwise
	 */
	public static String getReflectTypeTarget(String side, String pokemonName) {
		if (pokemonName == null) {
			return null;
		}
		
		// First: Try side-aware lookup if side parameter is provided
		if (side != null && !side.isBlank()) {
			String sidedKey = makeSidedKey(side, pokemonName);
			String target = reflectTypes.get(sidedKey);
			if (target != null) {
				return target;
			}
		}
		
		// Fallback: Try global lookup (backward compatibility)
		return reflectTypes.get(pokemonName.toLowerCase(Locale.ROOT));
	}

	/**
	 * Check if a Pokemon has burned up (Fire type removed) on a specific side.
	 * @param side "player" or "opponent"
	 * @param pokemonName The Pokemon name
	 * @return true if burned up, false otherwise
	 */
	public static boolean hasBurnedUp(String side, String pokemonName) {
		if (pokemonName == null) return false;
		
		if (side == null || side.isEmpty()) {
			return false;
		}
		
		String sidedKey = makeSidedKey(side, pokemonName);
		return burnedUp.containsKey(sidedKey);
	}
	
	/**
	 * Legacy method: Check if a Pokemon has burned up on either side.
	 */
	public static boolean hasBurnedUp(String pokemonName) {
		if (pokemonName == null) return false;
		
		// The order is the unsided key, then the player side, then the opponent side. Current keys
		// are logged only when a miss happens while data exists.
		String lower = pokemonName.toLowerCase();
		// Check legacy format
		if (burnedUp.containsKey(lower)) {
			return true;
		}
		
		// Check in sided formats
		if (burnedUp.containsKey(makeSidedKey("player", lower))) {
			return true;
		}
		if (burnedUp.containsKey(makeSidedKey("opponent", lower))) {
			return true;
		}
		
		// Log when check fails but we have data
		if (!burnedUp.isEmpty()) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] hasBurnedUp('{}') = false, burnedUp keys: {}", lower, burnedUp.keySet());
		}
		
		return false;
	}
	
	/**
	 * Check if a Pokemon has used Roost this turn (temporarily lost Flying type).
	 * @param side "player" or "opponent"
	 * @param pokemonName The Pokemon name
	 * @return true if Roost was used this turn, false otherwise
	 */
	public static boolean isRoosted(String side, String pokemonName) {
		if (pokemonName == null) return false;
		
		if (side == null || side.isEmpty()) {
			return false;
		}
		
		String sidedKey = makeSidedKey(side, pokemonName);
		// The stored turn must equal lastTurnNumber exactly, so a Roost entry stops counting once
		// the turn number moves on, even though it stays in the map. Because lastTurnNumber is a
		// primitive int, the Integer is unboxed and compared by value, not by reference.
		Integer roostTurn = roosted.get(sidedKey);
		// Only return true if Roost was used this turn
		return roostTurn != null && roostTurn == lastTurnNumber;
	}
	
	/**
	 * Legacy method: Check if a Pokemon has used Roost this turn on either side.
	 */
	public static boolean isRoosted(String pokemonName) {
		if (pokemonName == null) return false;
		
		// The same current-turn rule applies to each key form. A Roost recorded on an earlier turn
		// never matches.
		String lower = pokemonName.toLowerCase();
		Integer roostTurn = roosted.get(lower);
		if (roostTurn != null && roostTurn == lastTurnNumber) {
			return true;
		}
		
		// Check in sided formats
		roostTurn = roosted.get(makeSidedKey("player", lower));
		if (roostTurn != null && roostTurn == lastTurnNumber) {
			return true;
		}
		
		roostTurn = roosted.get(makeSidedKey("opponent", lower));
		return roostTurn != null && roostTurn == lastTurnNumber;
	}
	
	/**
	 * Get the mega form types for a Pokemon.
	 * Handles multiple mega forms by recognizing the form identifier ("x" or "y").
	 * @param pokemonName The Pokemon name (e.g., "charizard")
	 * @param megaForm The mega form identifier (e.g., "x", "y"), or null for single-form
	 * @return List of type names for this mega form, or null if unknown
	 */
	@SuppressWarnings("unused")
	private static List<String> getMegaFormTypes(String pokemonName, String megaForm) {
		String lower = pokemonName.toLowerCase();
		
		// Charizard - X and Y variants
		if (lower.contains("charizard") && "x".equals(megaForm)) {
			return Arrays.asList("Fire", "Dragon");
		}
		if (lower.contains("charizard") && "y".equals(megaForm)) {
			return Arrays.asList("Fire", "Flying");
		}
		if (lower.contains("charizard")) {
			return null; // Fallback for single-form or unknown
		}
		
		// Mewtwo - X and Y forms
		if (lower.contains("mewtwo") && "x".equals(megaForm)) {
			return Arrays.asList("Psychic", "Fighting");
		}
		if (lower.contains("mewtwo") && "y".equals(megaForm)) {
			return Arrays.asList("Psychic");
		}
		
		// Other mega evolutions
		if (lower.contains("ampharos")) {
			return Arrays.asList("Electric", "Dragon");
		}
		if (lower.contains("aggron")) {
			return Arrays.asList("Steel");
		}
		if (lower.contains("altaria")) {
			return Arrays.asList("Dragon", "Fairy");
		}
		if (lower.contains("lopunny")) {
			return Arrays.asList("Normal", "Fighting");
		}
		if (lower.contains("gyarados")) {
			return Arrays.asList("Water", "Dark");
		}
		if (lower.contains("sceptile")) {
			return Arrays.asList("Grass", "Dragon");
		}
		if (lower.contains("pinsir")) {
			return Arrays.asList("Bug", "Flying");
		}
		if (lower.contains("audino")) {
			return Arrays.asList("Normal", "Fairy");
		}
		
		return null; // Unknown Pokemon
	}
	
	/**
	 * Get megaEvolved types for a Pokemon.
	 * @param pokemonName The Pokemon name
	 * @return List of types (e.g., ["Fire", "Dragon"]), or null if not megaEvolved
	 */
	public static List<String> getMegaTypes(String pokemonName) {
		if (pokemonName == null) return null;
		return megaEvolved.get(pokemonName.toLowerCase());
	}
	
	/**
	 * Get megaEvolved types for a Pokemon on a specific side.
	 * @param side "player" or "opponent"
	 * @param pokemonName The Pokemon name
	 * @return List of types (e.g., ["Fire", "Dragon"]), or null if not megaEvolved
	 */
	public static List<String> getMegaTypes(String side, String pokemonName) {
		if (pokemonName == null) {
			return null;
		}
		
		String nameLower = pokemonName.toLowerCase(Locale.ROOT);
		
		if (side != null && !side.isEmpty()) {
			// The key is built here as side + "_" + name with Locale.ROOT, not through
			// makeSidedKey. There is no fallback to the unsided key.
			String sidedKey = side.toLowerCase(Locale.ROOT) + "_" + nameLower;
			return megaEvolved.get(sidedKey);
		}
		
		return null;
	}
	
	/**
	 * Check if a Pokemon has megaEvolved.
	 * @param pokemonName The Pokemon name
	 * @return true if the Pokemon has megaEvolved
	 */
	public static boolean isMegaEvolved(String pokemonName) {
		if (pokemonName == null) return false;
		
		String queryKey = pokemonName.toLowerCase();
		boolean result = megaEvolved.containsKey(queryKey);
		
		// Fallback: Check the "player_" and "opponent_" sided keys
		if (!result) {
			// The fixed prefixes "player_" and "opponent_" must match the side-qualified keys that
			// megaEvolved is written with.
			result = megaEvolved.containsKey("player_" + queryKey) || 
					 megaEvolved.containsKey("opponent_" + queryKey);
		}
		
		return result;
	}
	
	/**
	 * Check if a Pokemon has megaEvolved on a specific side.
	 * @param side "player" or "opponent"
	 * @param pokemonName The Pokemon name
	 * @return true if the Pokemon has megaEvolved on that side
	 */
	public static boolean isMegaEvolved(String side, String pokemonName) {
		if (pokemonName == null) {
			return false;
		}
		
		String nameLower = pokemonName.toLowerCase(Locale.ROOT);
		
		if (side != null && !side.isEmpty()) {
			String sidedKey = side.toLowerCase(Locale.ROOT) + "_" + nameLower;
			return megaEvolved.containsKey(sidedKey);
		}
		
		return false;
	}
	
	/**
	 * Extract Pokemon name from a message line that contains a specific action.
	 * Looks for the pattern: "Pokemon Name" or "The opposing/Wild Pokemon Name" or "Owner's Pokemon Name".
	 * 
	 * @param text The message text
	 * @param action The action to search for, matched against the lowercased text
	 * @return The Pokemon name before the action, or null if not found
	 */
	private static String extractPokemonNameFromMessage(String text, String action) {
		// The index is found in the lowercased text but used to cut the original text, which
		// relies on lowercasing not changing the string's length. The action must be given in
		// lowercase to match. A text of null throws.
		String lower = text.toLowerCase();
		int actionIdx = lower.indexOf(action);
		// An action at index 0 is rejected as well, because no name can come before it.
		if (actionIdx <= 0) {
			CobblemonBattleInfoClient.debug("[extractPokemonNameFromMessage] Action '{}' not found in text: '{}'", action, text);
			return null;
		}
		
		String beforeAction = text.substring(0, actionIdx).trim();
		CobblemonBattleInfoClient.debug("[extractPokemonNameFromMessage] Before action: '{}'", beforeAction);
		
		// Remove "The opposing " or "Wild " prefix if present
		if (beforeAction.startsWith("The opposing ")) {
			beforeAction = beforeAction.substring("The opposing ".length());
		} else if (beforeAction.startsWith("Wild ")) {
			beforeAction = beforeAction.substring("Wild ".length());
		}
		
		// Now we should have "Pokemon" or "XXXXX's Pokemon" (if has owner)
		// Keep only the part after the last "'s "
		if (beforeAction.contains("'s ")) {
			// Only the part after the last "'s " is kept, so "X's Magikarp" yields "Magikarp".
			int lastApostrophe = beforeAction.lastIndexOf("'s ");
			beforeAction = beforeAction.substring(lastApostrophe + 3); // Skip "'s "
		}
		
		String result = beforeAction.trim();
		CobblemonBattleInfoClient.debug("[extractPokemonNameFromMessage] Extracted name: '{}'", result);
		return result;
	}

	/**
	 * This works on the battle object through reflection alone, so it depends only on the public
	 * method names getSide1, getSide2, getFirstUnansweredRequest, getActors and getPokemon. It
	 * only ever sets hasWeatherRock to true and returns at the first rock found. It never resets
	 * the flag, so an earlier true survives a later check that finds nothing.
	 */
	private static void checkPlayerWeatherRock(Object battle) {
		// Try to get the player's side from the battle object
		try {
			// Get side1 and side2 from the battle
			Method getSide1Method = battle.getClass().getMethod("getSide1");
			Method getSide2Method = battle.getClass().getMethod("getSide2");
			Object side1 = getSide1Method.invoke(battle);
			Object side2 = getSide2Method.invoke(battle);
			
			// Try to get which side is ours from the player's request
			Method getRequestMethod = battle.getClass().getMethod("getFirstUnansweredRequest");
			Object request = getRequestMethod.invoke(battle);
			
			// When there is no pending request, or the actor lookup below fails, side1 is assumed
			// to be the player's side.
			Object playerSide = side1; // Default to side1
			if (request != null) {
				// Determine the side by checking which side has the request's actor
				try {
					// Try to get the active Pokemon from the request
					Method getActivePokemonMethod = request.getClass().getMethod("getActivePokemon");
					Object activePokemon = getActivePokemonMethod.invoke(request);
					if (activePokemon != null) {
						// Check which side has this Pokemon's actor
						Method getActorMethod = activePokemon.getClass().getMethod("getActor");
						Object requestActor = getActorMethod.invoke(activePokemon);
						
						// If side1's actors are not Iterable, playerSide stays side1.
						Method getActorsForSide1Method = side1.getClass().getMethod("getActors");
						Object side1Actors = getActorsForSide1Method.invoke(side1);
						if (side1Actors instanceof Iterable) {
							boolean isOnSide1 = false;
							for (Object actor : (Iterable<?>) side1Actors) {
								// Actors are matched by identity (==), so the request's actor must
								// be the same object the side holds, not merely an equal one.
								if (actor == requestActor) {
									isOnSide1 = true;
									break;
								}
							}
							playerSide = isOnSide1 ? side1 : side2;
						}
					}
				} catch (Exception e) {
					// If we can't figure it out, fall back to side1
				}
			}
			
			// Get the player's side actors
			Method getActorsMethod = playerSide.getClass().getMethod("getActors");
			Object actors = getActorsMethod.invoke(playerSide);
			if (actors instanceof Iterable) {
				for (Object actor : (Iterable<?>) actors) {
					// A failure on one actor is logged and skipped, so the remaining actors are
					// still checked.
					try {
						// Get Pokemon from actor
						Method getPokemonMethod = actor.getClass().getMethod("getPokemon");
						Object pokemon = getPokemonMethod.invoke(actor);
						
						if (pokemon instanceof Iterable) {
							for (Object p : (Iterable<?>) pokemon) {
								if (checkPokemonHeldItemForRock(p)) {
									hasWeatherRock = true;
									CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Weather rock detected on player's team! Weather will last 8 turns.");
									return;
								}
							}
						}
					} catch (Exception e) {
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking actor Pokemon: {}", e.getMessage());
					}
				}
			}
			
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No weather rock found on player's team.");
		} catch (Exception e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking for weather rock: {}", e.getMessage());
		}
	}

	/**
	 * Check if a Pokemon is holding a weather rock.
	 */
	private static boolean checkPokemonHeldItemForRock(Object pokemon) {
		// The search stops at the first accessor or field whose value passes isWeatherRock. Only
		// NoSuchMethodException and NoSuchFieldException move on to the next candidate name. Any
		// other failure, such as an invocation or access error, reaches the outer catch and ends
		// the whole search with false.
		try {
			// Try to get the held item from the Pokemon battle data
			String[] possibleMethodNames = {"getHeldItem", "heldItem", "getItem", "item"};
			for (String methodName : possibleMethodNames) {
				try {
					Method method = pokemon.getClass().getMethod(methodName);
					Object heldItem = method.invoke(pokemon);
					if (heldItem != null && isWeatherRock(heldItem)) {
						return true;
					}
				} catch (NoSuchMethodException ignored) {}
			}
			
			// Try field access
			String[] possibleFieldNames = {"heldItem", "item", "heldItemStack"};
			for (String fieldName : possibleFieldNames) {
				try {
					// getDeclaredField only sees fields declared on the runtime class itself, not
					// inherited ones. setAccessible is needed because such fields may be private.
					Field field = pokemon.getClass().getDeclaredField(fieldName);
					field.setAccessible(true);
					Object heldItem = field.get(pokemon);
					if (heldItem != null && isWeatherRock(heldItem)) {
						return true;
					}
				} catch (NoSuchFieldException ignored) {}
			}
			
			// Try to access via effectedPokemon if it exists
			try {
				// This is the last resort, tried only after every direct method and field name has
				// failed to yield a rock.
				Method getEffectedMethod = pokemon.getClass().getMethod("getEffectedPokemon");
				Object effectedPokemon = getEffectedMethod.invoke(pokemon);
				if (effectedPokemon != null) {
					String[] methodNames = {"getHeldItem", "heldItem"};
					for (String methodName : methodNames) {
						try {
							Method method = effectedPokemon.getClass().getMethod(methodName);
							Object heldItem = method.invoke(effectedPokemon);
							if (heldItem != null && isWeatherRock(heldItem)) {
								return true;
							}
						} catch (NoSuchMethodException ignored) {}
					}
				}
			} catch (NoSuchMethodException ignored) {}
		} catch (Exception e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking held item: {}", e.getMessage());
		}
		return false;
	}

	/**
	 * Returns true if the stack's text or an ID/name getter names one of the four weather rocks. A
	 * null stack or any failure ends in false. Only a missing getter moves on to the next probe.
	 * Any other exception, such as one thrown inside a getter, ends the whole check early.
	 */
	private static boolean isWeatherRock(Object stack) {
		try {
			// Try to get item ID or name to check if it's a weather rock
			// Check the stack's string representation first
			String stackString = stack.toString().toLowerCase();
			// The toString pass accepts both the underscore and the joined spelling, for example
			// "heat_rock" and "heatrock". The getter pass below accepts only the underscore
			// spelling.
			if (stackString.contains("heat_rock") || stackString.contains("heatrock") ||
					stackString.contains("damp_rock") || stackString.contains("damprock") ||
					stackString.contains("icy_rock") || stackString.contains("icyrock") ||
					stackString.contains("smooth_rock") || stackString.contains("smoothrock")) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found weather rock: {}", stackString);
				return true;
			}
			// Try getter methods that return an ID or name
			String[] possibleGetters = { "getId", "getRegistryName", "getName", "name" };
			for (String getterName : possibleGetters) {
				try {
					// getMethod finds only public methods, inherited ones included. A non-public
					// getter counts as absent.
					Method getter = stack.getClass().getMethod(getterName);
					Object result = getter.invoke(stack);
					if (result != null) {
						String resultStr = result.toString().toLowerCase();
						if (resultStr.contains("heat_rock") || resultStr.contains("damp_rock") ||
								resultStr.contains("icy_rock") || resultStr.contains("smooth_rock")) {
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found weather rock via getId: {}",
									resultStr);
							return true;
						}
					}
				} catch (NoSuchMethodException ignored) {
				}
			}
		} catch (Exception e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking if item is weather rock: {}",
					e.getMessage());
		}
		return false;
	}

	/**
	 * Set whether the player has a weather rock equipped.
	 */
	public static void setHasWeatherRock(boolean hasWeatherRock) {
		BattleMessageSubscriber.hasWeatherRock = hasWeatherRock;
	}

	/**
	 * Check if the player has Light Clay equipped by examining the battle.
	 */
	private static void checkPlayerLightClay(Object battle) {
		try {
			// Get player's Pokemon from the battle to check held item
			// The battle has side1 and side2 - we need to find which is the player
			Method getSide1 = battle.getClass().getMethod("getSide1");
			Method getSide2 = battle.getClass().getMethod("getSide2");
			Object side1 = getSide1.invoke(battle);
			Object side2 = getSide2.invoke(battle);
			// Determine which side is the player
			Method getFirstUnansweredRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
			Object request = getFirstUnansweredRequest.invoke(battle);
			// side1 stays the player side when there is no pending request or when any step of the
			// side check fails.
			Object playerSide = side1; // Default to side1
			if (request != null) {
				try {
					Method getActivePokemon = request.getClass().getMethod("getActivePokemon");
					Object activePokemon = getActivePokemon.invoke(request);
					if (activePokemon != null) {
						Method getActor = activePokemon.getClass().getMethod("getActor");
						Object requestActor = getActor.invoke(activePokemon);
						// Check if requestActor is on side1
						Method getActors1 = side1.getClass().getMethod("getActors");
						Object actors1 = getActors1.invoke(side1);
						if (actors1 instanceof Iterable) {
							boolean foundOnSide1 = false;
							for (Object actor : (Iterable<?>) actors1) {
								// Matching is by object identity, so the request's actor must be
								// the same instance the side returns, not just an equal one.
								if (actor == requestActor) {
									foundOnSide1 = true;
									break;
								}
							}
							// An actor not found on side1 is taken to be on side2. This includes
							// the case where side1 has no actors at all.
							playerSide = foundOnSide1 ? side1 : side2;
						}
					}
				} catch (Exception e) {
					// Ignore - use side1 as default
				}
			}
			// Get all actors on player's side and check their Pokemon for Light Clay
			Method getActors = playerSide.getClass().getMethod("getActors");
			Object actors = getActors.invoke(playerSide);
			if (actors instanceof Iterable) {
				for (Object actor : (Iterable<?>) actors) {
					try {
						Method getPokemon = actor.getClass().getMethod("getPokemon");
						Object pokemonList = getPokemon.invoke(actor);
						if (pokemonList instanceof Iterable) {
							for (Object pokemon : (Iterable<?>) pokemonList) {
								if (checkPokemonHeldItemForLightClay(pokemon)) {
									hasLightClay = true;
									CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Light Clay detected on player's team! Screens will last 8 turns.");
									return;
								}
							}
						}
					} catch (Exception e) {
						CobblemonBattleInfoClient.debug(
								"[BattleMessageSubscriber] Error checking actor Pokemon for Light Clay: {}",
								e.getMessage());
					}
				}
			}
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No Light Clay found on player's team.");
		} catch (Exception e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking for Light Clay: {}",
					e.getMessage());
		}
	}

	/**
	 * Check a Pokemon's held item for Light Clay. Returns true if Light Clay is
	 * found.
	 */
	private static boolean checkPokemonHeldItemForLightClay(Object pokemon) {
		try {
			// Try to get held item - check various possible methods
			String[] possibleHeldItemMethods = { "getHeldItem", "heldItem", "getItem", "item" };
			for (String methodName : possibleHeldItemMethods) {
				try {
					Method getHeldItem = pokemon.getClass().getMethod(methodName);
					Object heldItem = getHeldItem.invoke(pokemon);
					if (heldItem != null && isLightClay(heldItem)) {
						return true;
					}
				} catch (NoSuchMethodException ignored) {
				}
			}
			// Try fields
			String[] possibleFields = { "heldItem", "item", "heldItemStack" };
			for (String fieldName : possibleFields) {
				try {
					// getDeclaredField looks only at the runtime class, so a field declared in a
					// superclass is treated as missing.
					Field field = pokemon.getClass().getDeclaredField(fieldName);
					// setAccessible can throw a runtime exception under module access rules. That
					// is not caught here, so it also ends the search with false.
					field.setAccessible(true);
					Object heldItem = field.get(pokemon);
					if (heldItem != null && isLightClay(heldItem)) {
						return true;
					}
				} catch (NoSuchFieldException ignored) {
				}
			}
			// Try the effected Pokemon if this is a wrapper
			try {
				Method getEffectedPokemon = pokemon.getClass().getMethod("getEffectedPokemon");
				Object effectedPokemon = getEffectedPokemon.invoke(pokemon);
				if (effectedPokemon != null) {
					// Check the effected Pokemon's held item
					for (String methodName : new String[] { "getHeldItem", "heldItem" }) {
						try {
							Method getHeldItem = effectedPokemon.getClass().getMethod(methodName);
							Object heldItem = getHeldItem.invoke(effectedPokemon);
							if (heldItem != null && isLightClay(heldItem)) {
								return true;
							}
						} catch (NoSuchMethodException ignored) {
						}
					}
				}
			} catch (NoSuchMethodException ignored) {
			}
		} catch (Exception e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking held item for Light Clay: {}",
					e.getMessage());
		}
		return false;
	}

	/**
	 * Check if the given item is Light Clay (matches lightclay or light_clay).
	 */
	private static boolean isLightClay(Object item) {
		try {
			// Check the item's string representation first
			String itemString = item.toString().toLowerCase();
			if (itemString.contains("light_clay") || itemString.contains("lightclay")) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Light Clay: {}", itemString);
				return true;
			}
			// Try getter methods that return an ID or name
			String[] possibleGetters = { "getId", "getRegistryName", "getName", "name" };
			for (String getterName : possibleGetters) {
				try {
					Method getter = item.getClass().getMethod(getterName);
					Object result = getter.invoke(item);
					if (result != null) {
						String resultStr = result.toString().toLowerCase();
						if (resultStr.contains("light_clay") || resultStr.contains("lightclay")) {
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Light Clay via getId: {}",
									resultStr);
							return true;
						}
					}
				} catch (NoSuchMethodException ignored) {
				}
			}
		} catch (Exception e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking if item is Light Clay: {}",
					e.getMessage());
		}
		return false;
	}

	/**
	 * Set whether the player has Light Clay equipped.
	 */
	public static void setHasLightClay(boolean hasLightClay) {
		BattleMessageSubscriber.hasLightClay = hasLightClay;
	}

	/**
	 * Extract opponent Pokemon from battle object at battle start.
	 * This pre-registers the opponent's active Pokemon.
	 */
	private static void extractOpponentPokemonFromBattle(Object battle) {
		try {
			// Get both sides to determine which is the opponent
			Method getSide1 = battle.getClass().getMethod("getSide1");
			Method getSide2 = battle.getClass().getMethod("getSide2");
			Object side1 = getSide1.invoke(battle);
			Object side2 = getSide2.invoke(battle);
			// Try to determine which side is the player
			Method getFirstUnansweredRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
			Object request = getFirstUnansweredRequest.invoke(battle);
			Object opponentSide;
			if (request != null) {
				try {
					Method getActivePokemon = request.getClass().getMethod("getActivePokemon");
					Object activePokemon = getActivePokemon.invoke(request);
					if (activePokemon != null) {
						Method getActor = activePokemon.getClass().getMethod("getActor");
						Object requestActor = getActor.invoke(activePokemon);
						// Check if requestActor is on side1
						Method getActors1 = side1.getClass().getMethod("getActors");
						Object actors1 = getActors1.invoke(side1);
						if (actors1 instanceof Iterable) {
							boolean foundOnSide1 = false;
							for (Object actor : (Iterable<?>) actors1) {
								if (actor == requestActor) {
									foundOnSide1 = true;
									break;
								}
							}
							// Found on side1 means the player is side1, so the opponent is side2,
							// and the reverse.
							opponentSide = foundOnSide1 ? side2 : side1;
						} else {
							opponentSide = side2; // Fallback
						}
					} else {
						opponentSide = side2; // Fallback
					}
				} catch (Exception e) {
					opponentSide = side2; // Fallback
				}
			} else {
				opponentSide = side2; // Fallback
			}
			// Get all actors on opponent's side and their Pokemon
			Method getActors = opponentSide.getClass().getMethod("getActors");
			Object actors = getActors.invoke(opponentSide);
			if (actors instanceof Iterable) {
				// Each actor has its own catch. One bad Pokemon drops the rest of that actor's
				// active list but not the other actors.
				for (Object actor : (Iterable<?>) actors) {
					try {
						Method getActivePokemon = actor.getClass().getMethod("getActivePokemon");
						Object activePokemonList = getActivePokemon.invoke(actor);
						if (activePokemonList instanceof Iterable) {
							for (Object activePokemon : (Iterable<?>) activePokemonList) {
								Method getBattlePokemon = activePokemon.getClass().getMethod("getBattlePokemon");
								Object battlePokemon = getBattlePokemon.invoke(activePokemon);
								if (battlePokemon != null) {
									Method getSpecies = battlePokemon.getClass().getMethod("getSpecies");
									Object species = getSpecies.invoke(battlePokemon);
									Method getName = species.getClass().getMethod("getName");
									// A non-String name throws ClassCastException here, which the
									// per-actor catch below absorbs.
									String pokemonName = (String) getName.invoke(species);
									if (pokemonName != null && !pokemonName.isEmpty()) {
										// The set keeps the lower-cased name, so duplicates
										// differing only in case collapse. The colorizer receives
										// the name as reported.
										opponentPokemon.add(pokemonName.toLowerCase());
										// Also register with BattleMessageColorizer
										BattleMessageColorizer.registerOpponentPokemon(pokemonName);
										CobblemonBattleInfoClient.debug(
												"[BattleMessageSubscriber] Registered opponent Pokemon at battle start: {}",
												pokemonName);
									}
								}
							}
						}
					} catch (Exception e) {
						CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error extracting opponent Pokemon: {}",
								e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			CobblemonBattleInfoClient.debug(
					"[BattleMessageSubscriber] Error extracting opponent Pokemon from battle: {}", e.getMessage());
		}
	}

	// Getters for the current battle status
	public static String getCurrentWeather() {
		return currentWeather;
	}

	public static String getCurrentTerrain() {
		return currentTerrain;
	}

	public static int getLastTurnNumber() {
		return lastTurnNumber;
	}

	public static int getWeatherTurns() {
		return weatherTurns;
	}

	public static int getTerrainTurns() {
		return terrainTurns;
	}

	public static int getPerishSongTurns() {
		return perishSongTurns;
	}

	public static int getTrickRoomTurns() {
		return trickRoomTurns;
	}

	public static int getWonderRoomTurns() {
		return wonderRoomTurns;
	}

	public static int getMagicRoomTurns() {
		return magicRoomTurns;
	}

	public static int getEmbargoTurns(String pokemonName) {
		if (pokemonName == null)
			return 0;
		// The name is lower-cased before lookup, so the stored key must already be lower case to
		// be found.
		int turns = embargo.getOrDefault(pokemonName.toLowerCase(), 0);
		if (turns > 0) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getEmbargoTurns('{}') = {}", pokemonName, turns);
		}
		return turns;
	}

	public static int getEmbargoTurns(String side, String pokemonName) {
		if (pokemonName == null)
			return 0;
		// First try sided key
		if (side != null && !side.isEmpty()) {
			String sidedKey = makeSidedKey(side, pokemonName);
			Integer val = embargo.get(sidedKey);
			if (val != null && val > 0) {
				return val;
			}
		}
		// Fall back to the unsided key
		return embargo.getOrDefault(pokemonName.toLowerCase(), 0);
	}

	public static int getHealBlockTurns(String pokemonName) {
		if (pokemonName == null)
			return 0;
		int turns = healBlock.getOrDefault(pokemonName.toLowerCase(), 0);
		if (turns > 0) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getHealBlockTurns('{}') = {}", pokemonName,
					turns);
		}
		return turns;
	}

	public static int getHealBlockTurns(String side, String pokemonName) {
		if (pokemonName == null)
			return 0;
		// First try sided key
		if (side != null && !side.isEmpty()) {
			String sidedKey = makeSidedKey(side, pokemonName);
			Integer val = healBlock.get(sidedKey);
			if (val != null && val > 0) {
				return val;
			}
		}
		// Fall back to the unsided key
		return healBlock.getOrDefault(pokemonName.toLowerCase(), 0);
	}

	/**
	 * Lookup order: canonical primary key, then sided variants, then unsided variants, then a
	 * case-insensitive scan. Empty maps count as missing at every stage. A hit returns the stored
	 * map itself, so callers see later changes to it.
	 */
	public static Map<String, Integer> getStatStagesForPokemon(String side, String pokemonName) {
		if (pokemonName == null) {
			return Collections.emptyMap();
		}

		String primaryKey = buildPrimaryStatStageStorageKey(
				side,
				resolveCanonicalBattleSpecies(pokemonName, pokemonName),
				pokemonName);
		// A null or blank primary key skips straight to the variant lookups.
		if (primaryKey != null && !primaryKey.isBlank()) {
			Map<String, Integer> primaryResult = statStages.get(primaryKey);
			if (primaryResult != null && !primaryResult.isEmpty()) {
				CobblemonBattleInfoClient.debug(
						"[STAT_RETRIEVE] Found canonical stats for {} (side: {}, key: {}): {}",
						pokemonName,
						side,
						primaryKey,
						primaryResult);
				return primaryResult;
			}
		}

		Set<String> variants = buildStatStageLookupVariants(side, pokemonName);

		// First try sided keys if side is known
		if (side != null && !side.isEmpty()) {
			for (String variant : variants) {
				String sidedKey = makeSidedKey(side, variant);
				Map<String, Integer> result = statStages.get(sidedKey);
				if (result != null && !result.isEmpty()) {
					CobblemonBattleInfoClient.debug(
							"[STAT_RETRIEVE] Found stats for {} (side: {}, key: {}, variant: {}): {}",
							pokemonName,
							side,
							sidedKey,
							variant,
							result);
					return result;
				}
			}
			CobblemonBattleInfoClient.debug(
					"[STAT_RETRIEVE] No sided stats found for {} (side: {}, variants: {})",
					pokemonName,
					side,
					variants);
		}

		// Fall back to unsided keys
		for (String variant : variants) {
			Map<String, Integer> result = statStages.get(variant);
			if (result != null && !result.isEmpty()) {
				CobblemonBattleInfoClient.debug(
						"[STAT_RETRIEVE] Found stats for {} (variant match: {}): {}",
						pokemonName,
						variant,
						result);
				return result;
			}
		}

		// Also try case-insensitive match in the map keys
		for (Map.Entry<String, Map<String, Integer>> entry : statStages.entrySet()) {
			for (String candidate : variants) {
				if (entry.getKey().equalsIgnoreCase(candidate)) {
					CobblemonBattleInfoClient.debug(
							"[STAT_RETRIEVE] Found stats for {} (case-insensitive match, key: {}, variant: {}): {}",
							pokemonName,
							entry.getKey(),
							candidate,
							entry.getValue());
					return entry.getValue();
				}
			}
		}

		CobblemonBattleInfoClient.debug(
				"[STAT_RETRIEVE] No stats found for {} (side: {}, variants: {}). All keys: {}",
				pokemonName,
				side,
				variants,
				statStages.keySet());
		return Collections.emptyMap();
	}

	public static int getStatStage(String side, String pokemonName, String stat) {
		Map<String, Integer> stages = getStatStagesForPokemon(side, pokemonName);
		if (stages.isEmpty())
			return 0;
		// The stat id is normalized before lookup. A stat that normalizes to null or blank reads
		// as 0, as does any stat with no stored stage.
		String normalizedStat = normalizeBattleStatId(stat);
		return normalizedStat == null || normalizedStat.isBlank()
				? 0
				: stages.getOrDefault(normalizedStat, 0);
	}

	/**
	 * Tries to find stats without knowing the side.
	 */
	public static Map<String, Integer> getStatStagesForPokemon(String pokemonName) {
		if (pokemonName == null)
			return Collections.emptyMap();
		String canonicalName = resolveCanonicalBattleSpecies(pokemonName, pokemonName);
		// With no side given, the player's primary key is tried before the opponent's. If both
		// exist, the player's stats are returned.
		String playerPrimaryKey = buildPrimaryStatStageStorageKey("player", canonicalName, pokemonName);
		String opponentPrimaryKey = buildPrimaryStatStageStorageKey("opponent", canonicalName, pokemonName);
		if (playerPrimaryKey != null && !playerPrimaryKey.isBlank()) {
			Map<String, Integer> playerPrimary = statStages.get(playerPrimaryKey);
			if (playerPrimary != null && !playerPrimary.isEmpty()) {
				return playerPrimary;
			}
		}
		if (opponentPrimaryKey != null && !opponentPrimaryKey.isBlank()) {
			Map<String, Integer> opponentPrimary = statStages.get(opponentPrimaryKey);
			if (opponentPrimary != null && !opponentPrimary.isEmpty()) {
				return opponentPrimary;
			}
		}

		// Use a sided result only when exactly one side has stats for the variant
		Set<String> variants = buildStatStageLookupVariants(null, pokemonName);
		for (String variant : variants) {
			Map<String, Integer> playerResult = statStages.get(makeSidedKey("player", variant));
			Map<String, Integer> opponentResult = statStages.get(makeSidedKey("opponent", variant));
			// When both sides have stats under the same variant, the owner is ambiguous, so
			// neither is used and the search moves to the next variant.
			if (playerResult != null && !playerResult.isEmpty() && (opponentResult == null || opponentResult.isEmpty())) {
				return playerResult;
			}
			if (opponentResult != null && !opponentResult.isEmpty() && (playerResult == null || playerResult.isEmpty())) {
				return opponentResult;
			}
		}

		// Fall back to unsided keys
		for (String variant : variants) {
			Map<String, Integer> result = statStages.get(variant);
			if (result != null && !result.isEmpty()) {
				return result;
			}
		}

		// Also try case-insensitive match in the map keys
		for (Map.Entry<String, Map<String, Integer>> entry : statStages.entrySet()) {
			for (String candidate : variants) {
				if (entry.getKey().equalsIgnoreCase(candidate)) {
					return entry.getValue();
				}
			}
		}

		return Collections.emptyMap();
	}

	public static Map<String, Map<String, Integer>> getAllStatStages() {
		// Returns the backing map itself, so changes made by the caller change the tracked state.
		return statStages;
	}

	public static Map<String, Integer> getScreensForSide(String side) {
		// ConcurrentHashMap rejects null keys, so a null side throws NullPointerException here and
		// in the two lookups below. The empty map returned on a miss cannot be modified.
		return screens.getOrDefault(side, Collections.emptyMap());
	}

	public static Map<String, Integer> getHazardsForSide(String side) {
		return hazards.getOrDefault(side, Collections.emptyMap());
	}

	public static int getTailwindTurns(String side) {
		return tailwind.getOrDefault(side, 0);
	}

	public static String getTeraType(String side, String pokemonName) {
		if (pokemonName == null)
			return null;

		String lower = pokemonName.toLowerCase(Locale.ROOT);
		String normalized = normalizePokemonName(pokemonName);
		String stripped = stripBattleFormPrefixes(normalized);
		// The insertion order sets the lookup priority: lower-cased raw name, then normalized,
		// then form-stripped. Duplicates are dropped.
		Set<String> variants = new LinkedHashSet<>();
		variants.add(lower);
		if (normalized != null && !normalized.isBlank()) {
			variants.add(normalized);
		}
		if (stripped != null && !stripped.isBlank()) {
			variants.add(stripped);
		}

		// First try sided keys if side is known
		if (side != null && !side.isEmpty()) {
			for (String variant : variants) {
				String sidedKey = makeSidedKey(side, variant);
				String result = terastallized.get(sidedKey);
				if (result != null) {
					return result;
				}
			}
		}

		// Fall back to unsided keys
		for (String variant : variants) {
			String result = terastallized.get(variant);
			if (result != null) {
				return result;
			}
		}

		// Try to find by checking if any key contains the pokemon name
		for (Map.Entry<String, String> entry : terastallized.entrySet()) {
			String key = entry.getKey();
			// Skip sided keys
			if (key.contains("_") && (key.startsWith("player_") || key.startsWith("opponent_"))) {
				continue;
			}
			for (String variant : variants) {
				// Matching is by substring in either direction, so key "mew" matches variant
				// "mewtwo". The first such entry in map iteration order wins.
				if (variant != null && !variant.isBlank() && (key.contains(variant) || variant.contains(key))) {
					return entry.getValue();
				}
			}
		}

		return null;
	}

	public static String getTeraType(String pokemonName) {
		if (pokemonName == null) {
			return null;
		}
		String lower = pokemonName.toLowerCase(Locale.ROOT);
		String normalized = normalizePokemonName(pokemonName);
		String stripped = stripBattleFormPrefixes(normalized);
		Set<String> variants = new LinkedHashSet<>();
		variants.add(lower);
		if (normalized != null && !normalized.isBlank()) {
			variants.add(normalized);
		}
		if (stripped != null && !stripped.isBlank()) {
			variants.add(stripped);
		}

		// Try direct lookup with all variants
		for (String variant : variants) {
			String teraType = terastallized.get(variant);
			if (teraType != null) {
				CobblemonBattleInfoClient.debug(
						"[BattleMessageSubscriber] Found Tera type '{}' for '{}' (direct match: '{}')",
						teraType,
						pokemonName,
						variant);
				return teraType;
			}
		}

		// Try partial match
		for (Map.Entry<String, String> entry : terastallized.entrySet()) {
			for (String variant : variants) {
				if (variant != null && !variant.isBlank() && (entry.getKey().contains(variant)
						|| variant.contains(entry.getKey()))) {
					CobblemonBattleInfoClient.debug(
							"[BattleMessageSubscriber] Found Tera type '{}' for '{}' (partial match: {}, variant: {})",
							entry.getValue(),
							pokemonName,
							entry.getKey(),
							variant);
					return entry.getValue();
				}
			}
		}

		return null;
	}

	/**
	 * Matches case-insensitively and accepts both the double-l and single-l spelling. Null or
	 * blank keys give false.
	 */
	private static boolean isTerastallizationKey(String key) {
		if (key == null || key.isBlank()) {
			return false;
		}
		String lower = key.toLowerCase(Locale.ROOT);
		return lower.contains("terastalliz")
				|| lower.contains("terastaliz")
				|| lower.contains(".terastall")
				|| lower.contains(".terastal");
	}

	public static boolean isTerastallized(String pokemonName) {
		return getTeraType(pokemonName) != null;
	}

	public static boolean isTerastallized(String side, String pokemonName) {
		return getTeraType(side, pokemonName) != null;
	}

	/**
	 * Check if a Pokemon on the given side has Ingrain roots
	 * @param side the battle side
	 * @param pokemonName the Pokemon name
	 * @return true if they have Ingrain roots
	 */
	public static boolean isIngrained(String side, String pokemonName) {
		if (pokemonName == null) return false;
		// A null or empty side gives false here with no fallback to the name-only entry; use the
		// one-argument overload to search all keys.
		if (side == null || side.isEmpty()) return false;
		String sidedKey = makeSidedKey(side, pokemonName);
		Boolean val = ingrained.get(sidedKey);
		return val != null && val;
	}

	/**
	 * True if the flag is set under the bare lowercased name, the "player" sided key or the
	 * "opponent" sided key, checked in that order. The other one-argument checks below follow the
	 * same pattern.
	 */
	public static boolean isIngrained(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		if (ingrained.containsKey(lower) && ingrained.get(lower)) return true;
		if (ingrained.containsKey(makeSidedKey("player", lower)) && ingrained.get(makeSidedKey("player", lower))) return true;
		return ingrained.containsKey(makeSidedKey("opponent", lower)) && ingrained.get(makeSidedKey("opponent", lower));
	}

	/**
	 * Check if a Pokemon has an active Aqua Ring
	 * @param side the battle side
	 * @param pokemonName the Pokemon name
	 * @return true if they have Aqua Ring
	 */
	public static boolean hasAquaRing(String side, String pokemonName) {
		if (pokemonName == null) return false;
		if (side == null || side.isEmpty()) return false;
		String sidedKey = makeSidedKey(side, pokemonName);
		Boolean val = aquaRing.get(sidedKey);
		return val != null && val;
	}

	public static boolean hasAquaRing(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		if (aquaRing.containsKey(lower) && aquaRing.get(lower)) return true;
		if (aquaRing.containsKey(makeSidedKey("player", lower)) && aquaRing.get(makeSidedKey("player", lower))) return true;
		return aquaRing.containsKey(makeSidedKey("opponent", lower)) && aquaRing.get(makeSidedKey("opponent", lower));
	}

	/**
	 * Check if a Pokemon has an active Embargo
	 */
	public static boolean hasEmbargo(String side, String pokemonName) {
		if (pokemonName == null) return false;
		if (side == null || side.isEmpty()) return false;
		String sidedKey = makeSidedKey(side, pokemonName);
		Integer val = embargo.get(sidedKey);
		// The count must be above zero; a stored 0 or negative value reads as inactive, the same
		// as a missing entry.
		return val != null && val > 0;
	}

	public static boolean hasEmbargo(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		if (embargo.containsKey(lower) && embargo.get(lower) > 0) return true;
		if (embargo.containsKey(makeSidedKey("player", lower)) && embargo.get(makeSidedKey("player", lower)) > 0) return true;
		return embargo.containsKey(makeSidedKey("opponent", lower)) && embargo.get(makeSidedKey("opponent", lower)) > 0;
	}

	/**
	 * Check if a Pokemon has an active Heal Block
	 */
	public static boolean hasHealBlock(String side, String pokemonName) {
		if (pokemonName == null) return false;
		if (side == null || side.isEmpty()) return false;
		String sidedKey = makeSidedKey(side, pokemonName);
		Integer val = healBlock.get(sidedKey);
		return val != null && val > 0;
	}

	public static boolean hasHealBlock(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		if (healBlock.containsKey(lower) && healBlock.get(lower) > 0) return true;
		if (healBlock.containsKey(makeSidedKey("player", lower)) && healBlock.get(makeSidedKey("player", lower)) > 0) return true;
		return healBlock.containsKey(makeSidedKey("opponent", lower)) && healBlock.get(makeSidedKey("opponent", lower)) > 0;
	}

	public static boolean isLeechSeeded(String side, String pokemonName) {
		if (pokemonName == null) return false;
		if (side == null || side.isEmpty()) return false;
		String sidedKey = makeSidedKey(side, pokemonName);
		Boolean val = leechSeeded.get(sidedKey);
		return val != null && val;
	}

	public static boolean isLeechSeeded(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		if (leechSeeded.containsKey(lower) && leechSeeded.get(lower)) return true;
		if (leechSeeded.containsKey(makeSidedKey("player", lower)) && leechSeeded.get(makeSidedKey("player", lower))) return true;
		return leechSeeded.containsKey(makeSidedKey("opponent", lower)) && leechSeeded.get(makeSidedKey("opponent", lower));
	}

	/**
	 * Check if a Pokemon has an active Substitute
	 */
	public static boolean hasSubstitute(String side, String pokemonName) {
		if (pokemonName == null) return false;
		if (side == null || side.isEmpty()) return false;
		String sidedKey = makeSidedKey(side, pokemonName);
		Boolean val = hasSubstitute.get(sidedKey);
		return val != null && val;
	}

	public static boolean hasSubstitute(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		if (hasSubstitute.containsKey(lower) && hasSubstitute.get(lower)) return true;
		if (hasSubstitute.containsKey(makeSidedKey("player", lower)) && hasSubstitute.get(makeSidedKey("player", lower))) return true;
		return hasSubstitute.containsKey(makeSidedKey("opponent", lower)) && hasSubstitute.get(makeSidedKey("opponent", lower));
	}

	/**
	 * Check if a Pokemon is confused
	 */
	public static boolean isConfused(String side, String pokemonName) {
		if (pokemonName == null) return false;
		if (side == null || side.isEmpty()) return false;
		String sidedKey = makeSidedKey(side, pokemonName);
		Boolean val = confused.get(sidedKey);
		return val != null && val;
	}

	public static boolean isConfused(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		if (confused.containsKey(lower) && confused.get(lower)) return true;
		if (confused.containsKey(makeSidedKey("player", lower)) && confused.get(makeSidedKey("player", lower))) return true;
		return confused.containsKey(makeSidedKey("opponent", lower)) && confused.get(makeSidedKey("opponent", lower));
	}

	/**
	 * Check if a Pokemon has been identified (Foresight/Miracle Eye)
	 */
	public static boolean isIdentified(String side, String pokemonName) {
		if (pokemonName == null) return false;
		if (side == null || side.isEmpty()) return false;
		String sidedKey = makeSidedKey(side, pokemonName);
		Boolean val = identified.get(sidedKey);
		return val != null && val;
	}

	public static boolean isIdentified(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		if (identified.containsKey(lower) && identified.get(lower)) return true;
		if (identified.containsKey(makeSidedKey("player", lower)) && identified.get(makeSidedKey("player", lower))) return true;
		return identified.containsKey(makeSidedKey("opponent", lower)) && identified.get(makeSidedKey("opponent", lower));
	}

	/**
	 * Check if a Pokemon has been taunted
	 */
	public static boolean hasTaunt(String side, String pokemonName) {
		if (pokemonName == null) return false;
		if (side == null || side.isEmpty()) return false;
		String sidedKey = makeSidedKey(side, pokemonName);
		Boolean val = taunted.get(sidedKey);
		return val != null && val;
	}

	public static boolean hasTaunt(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		if (taunted.containsKey(lower) && taunted.get(lower)) return true;
		if (taunted.containsKey(makeSidedKey("player", lower)) && taunted.get(makeSidedKey("player", lower))) return true;
		return taunted.containsKey(makeSidedKey("opponent", lower)) && taunted.get(makeSidedKey("opponent", lower));
	}

	/**
	 * Check if a Pokemon has been encored
	 */
	public static boolean hasEncore(String side, String pokemonName) {
		if (pokemonName == null) return false;
		if (side == null || side.isEmpty()) return false;
		String sidedKey = makeSidedKey(side, pokemonName);
		Boolean val = encored.get(sidedKey);
		return val != null && val;
	}

	public static boolean hasEncore(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		if (encored.containsKey(lower) && encored.get(lower)) return true;
		if (encored.containsKey(makeSidedKey("player", lower)) && encored.get(makeSidedKey("player", lower))) return true;
		return encored.containsKey(makeSidedKey("opponent", lower)) && encored.get(makeSidedKey("opponent", lower));
	}

	/**
	 * Check if a Pokemon has been Salt Cured
	 */
	public static boolean isSaltCured(String side, String pokemonName) {
		if (pokemonName == null) return false;
		if (side == null || side.isEmpty()) return false;
		String sidedKey = makeSidedKey(side, pokemonName);
		Boolean val = saltCured.get(sidedKey);
		return val != null && val;
	}

	public static boolean isSaltCured(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		if (saltCured.containsKey(lower) && saltCured.get(lower)) return true;
		if (saltCured.containsKey(makeSidedKey("player", lower)) && saltCured.get(makeSidedKey("player", lower))) return true;
		return saltCured.containsKey(makeSidedKey("opponent", lower)) && saltCured.get(makeSidedKey("opponent", lower));
	}

	public static boolean hasInfestation(String side, String pokemonName) {
		if (pokemonName == null) return false;
		if (side == null || side.isEmpty()) return false;
		String sidedKey = makeSidedKey(side, pokemonName);
		Boolean val = infested.get(sidedKey);
		return val != null && val;
	}

	public static boolean hasInfestation(String pokemonName) {
		if (pokemonName == null) return false;
		String lower = pokemonName.toLowerCase();
		if (infested.containsKey(lower) && infested.get(lower)) return true;
		if (infested.containsKey(makeSidedKey("player", lower)) && infested.get(makeSidedKey("player", lower))) return true;
		return infested.containsKey(makeSidedKey("opponent", lower)) && infested.get(makeSidedKey("opponent", lower));
	}

	/**
	 * Check if a Pokemon is from the local player's team
	 * @param pokemonName the Pokemon's name
	 * @return true if this Pokemon is on the local player's team
	 */
	public static boolean isLocalPlayerPokemon(String pokemonName) {
		if (pokemonName == null) return false;
		return localPlayerPokemon.contains(pokemonName.toLowerCase());
	}

	/**
	 * Check if a Pokemon is from the opponent's team
	 * @param pokemonName the Pokemon's name
	 * @return true if this Pokemon is on the opponent's team
	 */
	public static boolean isOpponentPokemon(String pokemonName) {
		if (pokemonName == null) return false;
		return opponentPokemon.contains(pokemonName.toLowerCase());
	}

	/**
	 * Get all tracked opponent Pokemon
	 */
	public static List<String> getTrackedOpponentPokemon() {
		// Returns a copy, so later changes to the tracked set do not show in the list. Its order
		// follows the hash set and is not stable.
		return new ArrayList<>(opponentPokemon);
	}

	/**
	 * Clear volatile status for a Pokemon
	 * @param pokemonName the Pokemon whose volatile status is cleared
	 */
	public static void clearVolatileStatus(String pokemonName) {
		if (pokemonName == null) return;
		String lower = pokemonName.toLowerCase();
		// Keys match when their lowercased form equals the lowercased name or its "player" or
		// "opponent" sided key.
		java.util.function.Predicate<String> matchesPokemon = k -> {
			String kl = k.toLowerCase();
			return kl.equals(lower) || kl.equals(makeSidedKey("player", lower)) || kl.equals(makeSidedKey("opponent", lower));
		};
		leechSeeded.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		ingrained.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		aquaRing.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		hasSubstitute.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		confused.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		identified.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		taunted.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		encored.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		saltCured.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		infested.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));

		soaked.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		burnedUp.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		magnetRise.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		telekinesis.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		smackDownGrounded.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		transformedTypes.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		// Reflect types also drop keys ending in "_" plus the name. For "pikachu", both "pikachu"
		// and "x_pikachu" are removed.
		reflectTypes.entrySet().removeIf(e ->
			e.getKey().toLowerCase(Locale.ROOT).equals(lower) || e.getKey().toLowerCase(Locale.ROOT).endsWith("_" + lower));
		addedTypes.entrySet().removeIf(e -> matchesPokemon.test(e.getKey()));
		// Also drop any Ghost Curse on this Pokemon
		removeGhostCurseForPokemon(null, lower);
		CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared volatile status for {}", pokemonName);
	}

	/**
	 * Initialize PP for a move when first seen (from battle messages)
	 * @param pokemonName the Pokemon name
	 * @param moveName the move name
	 * @param currentPP the current PP
	 * @param maxPP the maximum PP
	 */
	public static void initializeMovePP(String pokemonName, String moveName, int currentPP, int maxPP) {
		// Both names must be non-null; toLowerCase on null throws a NullPointerException here.
		String lowerPokemon = pokemonName.toLowerCase();
		String lowerMove = moveName.toLowerCase();

		// computeIfAbsent creates the per-Pokemon map atomically, so two callers racing on a new
		// Pokemon end up sharing one inner map.
		Map<String, int[]> movePP = pokemonMovePP.computeIfAbsent(lowerPokemon, k -> new ConcurrentHashMap<>());
		// Only initialize if not already tracked
		if (!movePP.containsKey(lowerMove)) {
			// getMovePP returns this same array, not a copy. Writing into the returned array
			// changes the tracked PP directly.
			movePP.put(lowerMove, new int[]{currentPP, maxPP});
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Initialized PP for {}'s {}: {}/{}",
					pokemonName, moveName, currentPP, maxPP);
		}
	}

	/**
	 * Get current and max PP for a move (from battle messages)
	 * @param pokemonName the Pokemon name
	 * @param moveName the move name
	 * @return int[2] with [currentPP, maxPP], or null if not tracked
	 */
	public static int[] getMovePP(String pokemonName, String moveName) {
		if (pokemonName == null || moveName == null) return null;

		String lowerPokemon = pokemonName.toLowerCase();
		String lowerMove = moveName.toLowerCase();

		Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
		if (movePP == null) return null;

		return movePP.get(lowerMove);
	}

	/**
	 * Check if a Pokemon's PP has been tracked
	 */
	public static boolean hasPPDataFor(String pokemonName) {
		if (pokemonName == null) return false;
		return pokemonMovePP.containsKey(pokemonName.toLowerCase());
	}

	/**
	 * Get move PP for any Pokemon that has this move tracked.
	 * @param moveName the move name
	 * @return int[2] with [currentPP, maxPP], or null if not tracked for any Pokemon
	 */
	public static int[] getMovePPForAnyPokemon(String moveName) {
		if (moveName == null) return null;

		String lowerMove = moveName.toLowerCase();

		// Search through all tracked Pokemon for this move
		for (Map<String, int[]> moveMap : pokemonMovePP.values()) {
			if (moveMap.containsKey(lowerMove)) {
				return moveMap.get(lowerMove);
			}
		}
		return null;
	}

	// ==================== Held Item Tracking (from actual Pokemon objects) ====================

	/**
	 * Capture the held item from the local player's party if we haven't yet.
	 * @param pokemonName the Pokemon's species name
	 */
	public static void captureHeldItemIfNeeded(String pokemonName) {
		if (pokemonName == null) return;
		String lowerName = pokemonName.toLowerCase();
		// Skip if already captured
		if (heldItems.containsKey(lowerName)) return;

		// Every reflective step can throw (missing class, field or method, failed invoke, or a
		// party that is not Iterable). The catch below only logs, and nothing is cached, so the
		// next call tries again.
		try {
			class_310 mc = class_310.method_1551();
			// Returns before caching so the capture is retried once both values are present.
			if (mc.field_1724 == null || mc.field_1687 == null) return;

			// Use reflection to access Cobblemon party
			Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
			Field instanceField = cobblemonClass.getField("INSTANCE");
			Object cobblemonInstance = instanceField.get(null);
			if (cobblemonInstance == null) return;

			Method getStorage = cobblemonInstance.getClass().getMethod("getStorage");
			Object storageInstance = getStorage.invoke(cobblemonInstance);
			if (storageInstance == null) return;

			// Find getParty(UUID, <second parameter>)
			Method getPartyMethod = null;
			Class<?> secondParamClass = null;
			// Takes the first public getParty with two parameters whose first is a UUID. The
			// second parameter type is read from that method rather than fixed in code.
			for (Method method : storageInstance.getClass().getMethods()) {
				if (method.getName().equals("getParty") && method.getParameterCount() == 2) {
					Class<?>[] params = method.getParameterTypes();
					if (params[0] == UUID.class) {
						getPartyMethod = method;
						secondParamClass = params[1];
						break;
					}
				}
			}
			if (getPartyMethod == null || secondParamClass == null) return;

			Object secondParam = null;
			// The second argument is supplied only when its type name contains "class_5455" or
			// "RegistryAccess". Any other type leaves it null, and the method returns without a
			// lookup.
			if (secondParamClass.getName().contains("class_5455") || secondParamClass.getName().contains("RegistryAccess")) {
				secondParam = mc.field_1687.method_30349();
			}
			if (secondParam == null) return;

			Object party = getPartyMethod.invoke(storageInstance, mc.field_1724.method_5667(), secondParam);
			if (party == null) return;

			// Find matching Pokemon and capture held item
			for (Object partyPokemon : (Iterable<?>) party) {
				// Matches on the lowercased species name. With two party members of the same
				// species, only the first one's item is cached, and both share that entry.
				if (partyPokemon instanceof Pokemon pkm) {
					String speciesName = pkm.getSpecies().getName().toLowerCase();
					if (speciesName.equals(lowerName)) {
						class_1799 heldItem = pkm.heldItem();
						if (heldItem != null && !heldItem.method_7960()) {
							// The id is whatever toString gives for the method_7909 result, stored
							// unchanged.
							String itemId = heldItem.method_7909().toString();
							heldItems.put(lowerName, itemId);
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Captured held item for {}: {}",
									pokemonName, itemId);
						} else {
							heldItems.put(lowerName, ""); // No item - mark as checked
						}
						return;
					}
				}
			}
		} catch (Exception e) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not capture held item for {}: {}",
					pokemonName, e.getMessage());
		}
	}

	/**
	 * Get the held item for a Pokemon by name, for a specific side.
	 * @param side "player" or "opponent"
	 * @param pokemonName the Pokemon's name
	 * @return the held item ID, or null if none/unknown
	 */
	public static String getHeldItem(String side, String pokemonName) {
		if (pokemonName == null) return null;
		// A sided entry holding an empty string is treated like a missing one and falls through to
		// the name-only lookup.
		if (side != null && !side.isEmpty()) {
			String sidedKey = makeSidedKey(side, pokemonName);
			String item = heldItems.get(sidedKey);
			if (item != null && !item.isEmpty()) return item;
		}
		// Fallback: name-only lookup
		return getHeldItem(pokemonName);
	}

	/**
	 * Get the held item for a Pokemon by name (fallback method).
	 * This captures the item from the actual Pokemon object when first accessed.
	 * @param pokemonName the Pokemon's species name
	 * @return the held item ID, or null if none/unknown
	 */
	public static String getHeldItem(String pokemonName) {
		// The name-only path fills the cache from the party that captureHeldItemIfNeeded reads. A
		// name from either side is answered from that party if the same species appears there.
		if (pokemonName == null) return null;
		// Try to capture from the actual Pokemon object first
		captureHeldItemIfNeeded(pokemonName);
		// Return the cached value
		String item = heldItems.get(pokemonName.toLowerCase());
		// Both "checked, no item" and "unknown" come back as null, so callers cannot tell them
		// apart.
		return (item != null && !item.isEmpty()) ? item : null;
	}

}
