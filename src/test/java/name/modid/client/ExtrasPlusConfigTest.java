/*
 * Checks that ExtrasPlusConfig writes its defaults and saved changes to
 * cobblemon-battle-extras-plus.json in the config directory. It also checks that out-of-range
 * values are clamped across a save and load, and that a broken file falls back to defaults without
 * being touched.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtrasPlusConfigTest {
	@TempDir
	Path dir;

	@Test
	void settingsAreWrittenAndReadBackClamped() throws Exception {
		// The config dir points at the JUnit temp dir, so load and save only touch this test's
		// file.
		FabricLoaderImpl.INSTANCE.setConfigDir(dir);
		ExtrasPlusConfig.load();
		Path file = dir.resolve("cobblemon-battle-extras-plus.json");
		assertTrue(Files.exists(file), "defaults are written when no file exists");

		ExtrasPlusConfig.get().recapSeconds = 40;
		ExtrasPlusConfig.get().ultraTiles = false;
		// After the save/load round trip, 2.5 comes back as 1.5 and 5 as 30. So 1.5 is the upper
		// bound for the scale and 30 the lower bound for the age.
		ExtrasPlusConfig.get().pinnedPanelScale = 2.5f;
		ExtrasPlusConfig.get().teamPreviewMaxAgeSeconds = 5;
		ExtrasPlusConfig.save();
		ExtrasPlusConfig.load();

		ExtrasPlusConfig cfg = ExtrasPlusConfig.get();
		assertEquals(40, cfg.recapSeconds);
		assertFalse(cfg.ultraTiles);
		assertEquals(1.5f, cfg.pinnedPanelScale);
		assertEquals(30, cfg.teamPreviewMaxAgeSeconds);
	}

	@Test
	void malformedFileFallsBackToDefaults() throws Exception {
		FabricLoaderImpl.INSTANCE.setConfigDir(dir);
		Path file = dir.resolve("cobblemon-battle-extras-plus.json");
		// The content can't be parsed, so load keeps the defaults (recapSeconds 25, ultraTiles
		// true) and leaves the file as it is.
		Files.writeString(file, "{ not json");
		ExtrasPlusConfig.load();
		assertEquals(25, ExtrasPlusConfig.get().recapSeconds);
		assertTrue(ExtrasPlusConfig.get().ultraTiles);
		assertEquals("{ not json", Files.readString(file), "the user's file is not overwritten");
	}
}
