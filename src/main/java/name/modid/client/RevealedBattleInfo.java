package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import name.modid.CobblemonBattleInfoClient;

/**
 * What the opposing Pokémon revealed in this battle (ability, moves, held item), keyed by
 * normalised species. The battle messages only record opponents. A new battle starts it empty.
 */
public final class RevealedBattleInfo {
	private static final Map<String, PokemonRevealedInfo> REVEALED = new ConcurrentHashMap<>();
	/** Compared by identity; any change of the client's battle clears what was revealed. */
	private static Object trackedBattle;

	private RevealedBattleInfo() {
	}

	public static final class PokemonRevealedInfo {
		private volatile String ability;
		private volatile String abilityDisplay;
		private volatile String heldItem;
		private volatile String heldItemDisplay;
		/** The held item was used up; its name stays, as the item the Pokémon came in with. */
		private volatile boolean heldItemConsumed;
		private final List<MoveInfo> moves = new CopyOnWriteArrayList<>();

		public String getAbility() {
			return ability;
		}

		public String getAbilityDisplay() {
			return abilityDisplay;
		}

		public String getHeldItemDisplay() {
			return heldItemDisplay;
		}

		/** Moves in the order they were first used. */
		public Iterable<MoveInfo> getMoves() {
			return moves;
		}

		public static final class MoveInfo {
			public final String moveId;
			public final String displayName;
			public final String moveType;

			MoveInfo(String moveId, String displayName, String moveType) {
				this.moveId = moveId;
				this.displayName = displayName;
				this.moveType = moveType;
			}
		}
	}

	private static String norm(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	private static void checkBattle() {
		Object battle = CobblemonClient.INSTANCE.getBattle();
		if (battle != trackedBattle) {
			trackedBattle = battle;
			REVEALED.clear();
		}
	}

	private static PokemonRevealedInfo info(String species) {
		checkBattle();
		return REVEALED.computeIfAbsent(norm(species), k -> new PokemonRevealedInfo());
	}

	/** What {@code normalizedSpecies} revealed this battle, or null when nothing. */
	public static PokemonRevealedInfo getRevealedInfo(String normalizedSpecies) {
		checkBattle();
		return REVEALED.get(norm(normalizedSpecies));
	}

	public static void recordAbility(String side, String species, String abilityId, String displayName) {
		PokemonRevealedInfo info = info(species);
		info.ability = abilityId;
		info.abilityDisplay = displayName;
		CobblemonBattleInfoClient.debug("[RevealedBattleInfo] {} {} revealed ability {}", side, species, displayName);
	}

	/** A move is kept once, with the first name and type it was seen with. */
	public static void recordMove(String side, String species, String moveId, String displayName, String moveType) {
		PokemonRevealedInfo info = info(species);
		for (PokemonRevealedInfo.MoveInfo m : info.moves) {
			if (norm(m.moveId).equals(norm(moveId))) return;
		}
		info.moves.add(new PokemonRevealedInfo.MoveInfo(moveId, displayName, moveType));
		CobblemonBattleInfoClient.debug("[RevealedBattleInfo] {} {} revealed move {}", side, species, displayName);
	}

	public static void recordHeldItem(String side, String species, String itemId, String displayName) {
		PokemonRevealedInfo info = info(species);
		info.heldItem = itemId;
		info.heldItemDisplay = displayName;
		info.heldItemConsumed = false;
		CobblemonBattleInfoClient.debug("[RevealedBattleInfo] {} {} revealed item {}", side, species, displayName);
	}

	/** Called after recordHeldItem for an item that was used up. */
	public static void markHeldItemConsumed(String side, String species) {
		info(species).heldItemConsumed = true;
	}
}
