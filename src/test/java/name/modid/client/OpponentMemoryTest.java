/*
 * Checks that OpponentMemory carries what was seen of an opponent's Pokemon into a later battle
 * against the same rival. A battle is started by setting it on CobblemonClient and calling tick,
 * and facts are stored with record. Setting the battle to null and ticking again ends it and
 * writes the memory file in the config dir. recall then returns the stored entry once a new battle
 * against that name is set, and previousBattles counts the finished ones.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleTypes;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpponentMemoryTest {
	@TempDir
	Path dir;

	/**
	 * Singles battle with the local player (UUID me) on side 1 and an NPC named rival on side 2.
	 * OpponentMemoryDamagedFileTest reuses it.
	 */
	static ClientBattle battleAgainst(UUID me, String rival) {
		ClientBattle battle = new ClientBattle(UUID.randomUUID(), new BattleFormat(BattleTypes.SINGLES));
		battle.getSide1().addActor(new ClientBattleActor("p1", class_2561.method_43470("Ash"), me, ActorType.PLAYER));
		battle.getSide2().addActor(new ClientBattleActor("p2", class_2561.method_43470(rival), UUID.randomUUID(), ActorType.NPC));
		return battle;
	}

	@Test
	void opponentIsRememberedInTheNextBattle() throws Exception {
		FabricLoaderImpl.INSTANCE.setConfigDir(dir);
		// The feature is switched on explicitly, after the config dir is redirected so the memory
		// file lands in the temp dir.
		ExtrasPlusConfig.get().opponentMemory = true;
		UUID me = UUID.randomUUID();
		class_310.method_1551().field_1724 = new class_746(new GameProfile(me, "Ash"));
		class_310.method_1551().field_1687 = new class_638();

		CobblemonClient.INSTANCE.setBattle(battleAgainst(me, "Rival Blue"));
		OpponentMemory.tick();
		assertNull(OpponentMemory.recall("charizard"), "nothing known in the first battle");
		OpponentMemory.record("charizard", "choicescarf", "blaze", Set.of("flamethrower"), Map.of());
		CobblemonClient.INSTANCE.setBattle(null);
		OpponentMemory.tick();

		// No tick follows. recall already finds the stored entry as soon as the second battle
		// against the same name is set.
		CobblemonClient.INSTANCE.setBattle(battleAgainst(me, "Rival Blue"));
		OpponentMemory.Entry entry = OpponentMemory.recall("charizard");
		assertEquals("choicescarf", entry.item);
		assertEquals("blaze", entry.ability);
		// The moves come back as a list holding the one move recorded.
		assertEquals(List.of("flamethrower"), entry.moves);
		// Only the first battle has ended at this point, so the count is 1.
		assertEquals(1, OpponentMemory.previousBattles());
		assertTrue(Files.readString(dir.resolve("cobblemon-battle-extras-plus-memory.json")).contains("rivalblue"));
	}
}
