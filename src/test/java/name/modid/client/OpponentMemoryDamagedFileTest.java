/*
 * Checks that OpponentMemory leaves a memory file it cannot parse untouched. The test runs one
 * full battle: set the battle and tick, record a Pokemon, then clear the battle and tick again,
 * the step at which OpponentMemoryTest sees the file written. The truncated JSON must still be
 * there byte for byte afterwards.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Apart from OpponentMemoryTest, as the memory file is read once per game. */
class OpponentMemoryDamagedFileTest {
	@TempDir
	Path dir;

	@Test
	void unreadableMemoryFileIsNotOverwritten() throws Exception {
		FabricLoaderImpl.INSTANCE.setConfigDir(dir);
		ExtrasPlusConfig.get().opponentMemory = true;
		Path file = dir.resolve("cobblemon-battle-extras-plus-memory.json");
		// Truncated JSON under rivalblue, the key OpponentMemoryTest finds in the file for the
		// rival named "Rival Blue".
		Files.writeString(file, "{ \"rivalblue\": ");
		UUID me = UUID.randomUUID();
		class_310.method_1551().field_1724 = new class_746(new GameProfile(me, "Ash"));
		class_310.method_1551().field_1687 = new class_638();

		CobblemonClient.INSTANCE.setBattle(OpponentMemoryTest.battleAgainst(me, "Rival Blue"));
		// This first tick with a battle set starts the session, so record has a battle against
		// Rival Blue to store under.
		OpponentMemory.tick();
		OpponentMemory.record("charizard", "choicescarf", "blaze", Set.of("flamethrower"), Map.of());
		CobblemonClient.INSTANCE.setBattle(null);
		OpponentMemory.tick();

		assertEquals("{ \"rivalblue\": ", Files.readString(file));
	}
}
