package name.modid.client.battlelog;

import com.cobblemon.mod.common.client.CobblemonClient;

import name.modid.client.BattleSideHelper;
import net.minecraft.class_2561;
import net.minecraft.class_2588;

/**
 * Tells which side a battle participant in a message argument belongs to. Cobblemon names an owned
 * Pokémon as a "cobblemon.battle.owned_pokemon" component whose first argument is the owner; the
 * owner is looked up among the battle's trainers and compared with the local player.
 */
public final class BattleParticipantResolver {
	private BattleParticipantResolver() {}

	private static final String OWNED_POKEMON_KEY = "cobblemon.battle.owned_pokemon";

	/** PLAYER or OPPONENT, or null when the argument names no owner or the owner is unknown. */
	public static BattleLogEntry.ActionSide resolveSide(Object participant) {
		try {
			if (!(participant instanceof class_2561 component)) return null;
			if (!(component.method_10851() instanceof class_2588 owned) || !OWNED_POKEMON_KEY.equals(owned.method_11022())) {
				return null;
			}
			Object[] args = owned.method_11023();
			if (args.length < 1 || args[0] == null) return null;
			String owner = args[0] instanceof class_2561 t ? t.getString() : String.valueOf(args[0]);
			String side = BattleSideHelper.resolveTrainerSide(CobblemonClient.INSTANCE.getBattle(), owner);
			if ("player".equals(side)) return BattleLogEntry.ActionSide.PLAYER;
			if ("opponent".equals(side)) return BattleLogEntry.ActionSide.OPPONENT;
			return null;
		} catch (Throwable t) {
			return null;
		}
	}
}
