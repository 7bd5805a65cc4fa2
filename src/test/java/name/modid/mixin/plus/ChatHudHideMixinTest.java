/*
 * Checks that the mod's HEAD hooks on the chat HUD's method_1805 cancel it only while
 * hideChatInBattleMenu is on and a BattleGUI is the open screen: cancelled with the screen open,
 * drawn after closing it, drawn with the setting off.
 */
package name.modid.mixin.plus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.client.gui.battle.BattleGUI;

import example.MixinWeaver;

import java.nio.file.Path;

import name.modid.client.ExtrasPlusConfig;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_338;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatHudHideMixinTest {
	@TempDir
	Path configDir;

	/** The chat HUD's render as the game calls it, with the mod's HEAD hooks; true when they cancel the draw. */
	private static boolean chatRenderCancelled() throws Throwable {
		// head() returns true when the call may proceed, hence the negation; a new instance and
		// context are used on each call.
		return !MixinWeaver.load("cobblemon-battle-extras.mixins.json").head(new class_338(), "method_1805", new class_332(), 0, 0, 0, false);
	}

	@Test
	void chatIsHiddenOnlyWhileTheBattleScreenIsOpen() throws Throwable {
		FabricLoaderImpl.INSTANCE.setConfigDir(configDir);
		ExtrasPlusConfig.get().hideChatInBattleMenu = true;
		class_310.method_1551().method_1507(new BattleGUI());
		assertTrue(chatRenderCancelled());
		// Closing the screen alone lifts the hiding while the setting stays on.
		class_310.method_1551().method_1507(null);
		assertFalse(chatRenderCancelled());

		ExtrasPlusConfig.get().hideChatInBattleMenu = false;
		class_310.method_1551().method_1507(new BattleGUI());
		assertFalse(chatRenderCancelled());
	}
}
