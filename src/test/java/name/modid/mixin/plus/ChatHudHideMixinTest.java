package name.modid.mixin.plus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.client.gui.battle.BattleGUI;

import java.lang.reflect.Method;

import name.modid.client.ExtrasPlusConfig;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class ChatHudHideMixinTest {
	/** Runs the HEAD injection as the chat HUD's render would; true when it cancels the draw. */
	private static boolean chatRenderCancelled() throws Exception {
		Method handler = ChatHudHideMixin.class.getDeclaredMethod("cbePlus$hideChatInBattle",
				class_332.class, int.class, int.class, int.class, boolean.class, CallbackInfo.class);
		handler.setAccessible(true);
		CallbackInfo ci = new CallbackInfo("method_1805", true);
		handler.invoke(new ChatHudHideMixin(), new class_332(), 0, 0, 0, false, ci);
		return ci.isCancelled();
	}

	@AfterEach
	void closeScreen() {
		class_310.method_1551().method_1507(null);
	}

	@Test
	void chatIsHiddenOnlyWhileTheBattleScreenIsOpen() throws Exception {
		ExtrasPlusConfig.get().hideChatInBattleMenu = true;
		class_310.method_1551().method_1507(new BattleGUI());
		assertTrue(chatRenderCancelled());
		class_310.method_1551().method_1507(null);
		assertFalse(chatRenderCancelled());

		ExtrasPlusConfig.get().hideChatInBattleMenu = false;
		class_310.method_1551().method_1507(new BattleGUI());
		assertFalse(chatRenderCancelled());
		ExtrasPlusConfig.get().hideChatInBattleMenu = true;
	}
}
