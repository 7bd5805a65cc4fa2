/*
 * Checks how BattleSideHelper picks the local player's side of a ClientBattle. Each test puts one
 * actor on each side, then asks the helper for the player side, the opponent side and whether the
 * viewer is only spectating. An actor counts as the player when its UUID equals the profile id
 * installed before each test, or when it holds a Pokemon from the local party.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleTypes;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BattleSideHelperTest {
	/**
	 * Profile id for the local class_746. An actor carrying it is how the first test marks side 2
	 * as the player's.
	 */
	private final UUID me = UUID.randomUUID();
	private final ClientBattle battle = new ClientBattle(UUID.randomUUID(), new BattleFormat(BattleTypes.SINGLES));

	@BeforeEach
	void joinWorld() {
		// Reinstalled before every test. The second test also needs field_1687, because its party
		// lookup calls method_30349 on it.
		class_310.method_1551().field_1724 = new class_746(new GameProfile(me, "Ash"));
		class_310.method_1551().field_1687 = new class_638();
	}

	/**
	 * Builds an NPC actor with a random UUID, so only party contents can tie it to the local
	 * player.
	 */
	private static ClientBattleActor trainer(String id, String name) {
		return new ClientBattleActor(id, class_2561.method_43470(name), UUID.randomUUID(), ActorType.NPC);
	}

	@Test
	void playerSideIsTheOneHoldingTheLocalPlayer() {
		battle.getSide1().addActor(trainer("p1", "Rival Blue"));
		battle.getSide2().addActor(new ClientBattleActor("p2", class_2561.method_43470("Ash"), me, ActorType.PLAYER));
		assertSame(battle.getSide2(), BattleSideHelper.getPlayerSide(battle));
		assertSame(battle.getSide1(), BattleSideHelper.getOpponentSide(battle));
		assertFalse(BattleSideHelper.isSpectating(battle));
	}

	@Test
	void actorSharingTheLocalPartyCountsAsThePlayer() {
		Pokemon mine = new Pokemon();
		// The same Pokemon object goes into the local party and into the actor's list, so the
		// match rests on the shared Pokemon and not on the "???" name or the actor's UUID.
		Cobblemon.INSTANCE.getStorage().getParty(me, class_310.method_1551().field_1687.method_30349()).add(mine);
		ClientBattleActor unnamed = trainer("p1", "???");
		unnamed.getPokemon().add(mine);
		battle.getSide1().addActor(unnamed);
		battle.getSide2().addActor(trainer("p2", "Rival Blue"));
		assertTrue(BattleSideHelper.isSide1Player(battle));
		assertSame(battle.getSide2(), BattleSideHelper.getOpponentSide(battle));
	}

	@Test
	void spectatorSeesSide2AsPlayerSide() {
		battle.getSide1().addActor(trainer("p1", "Red"));
		battle.getSide2().addActor(trainer("p2", "Blue"));
		// Neither actor carries me. Side 2 is still reported as the player side and side 1 as the
		// opponent.
		assertTrue(BattleSideHelper.isSpectating(battle));
		assertSame(battle.getSide2(), BattleSideHelper.getPlayerSide(battle));
		assertSame(battle.getSide1(), BattleSideHelper.getOpponentSide(battle));
	}
}
