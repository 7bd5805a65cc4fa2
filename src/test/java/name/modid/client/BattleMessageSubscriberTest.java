/*
 * Sends a Water Sport field-start message and a turn message through the mod's handler hook into
 * BattleMessageSubscriber, then draws the HUD and expects the field effect with its remaining turn
 * count. MixinWeaver runs the mixin's head injection on each call, and the real handle runs only
 * when the injection lets it through, as it would in play. The player, the world and the battle
 * are set on shared instances, so they are cleared in finally.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleTypes;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import com.mojang.authlib.GameProfile;

import example.MixinWeaver;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import name.modid.CobblemonBattleInfoClient;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Turn counts of the field row, fed by battle message packets through the handler hook. */
class BattleMessageSubscriberTest {
	@TempDir
	Path configDir;

	@Test
	void waterSportCountsDownEachTurn() throws Throwable {
		FabricLoaderImpl.INSTANCE.setConfigDir(configDir);
		class_310 mc = class_310.method_1551();
		// A player and a world are set before the client init runs and are removed again in
		// finally.
		mc.field_1724 = new class_746(new GameProfile(UUID.randomUUID(), "Red"));
		mc.field_1687 = new class_638();
		try {
			new CobblemonBattleInfoClient().onInitializeClient();
			// The Field HUD is switched off so that the label comes from the field row this test
			// covers.
			ExtrasPlusConfig.get().fieldHudEnabled = false;
			CobblemonClient.INSTANCE.setBattle(new ClientBattle(UUID.randomUUID(), new BattleFormat(BattleTypes.SINGLES)));
			MixinWeaver weaver = MixinWeaver.load("cobblemon-battle-extras.mixins.json");
			// The start message, then one turn message: a single turn passed, so the label is
			// expected to read (4).
			for (String key : new String[]{"cobblemon.battle.fieldstart.watersport", "cobblemon.battle.turn.2"}) {
				BattleMessagePacket packet = new BattleMessagePacket(List.of(class_2561.method_43469(key)));
				// head returns false when the injection cancels the call, so handle runs only when
				// the hook lets it through.
				if (weaver.head(BattleMessageHandler.INSTANCE, "handle", packet, mc)) {
					BattleMessageHandler.INSTANCE.handle(packet, mc);
				}
			}

			class_332 gui = new class_332();
			HudRenderCallback.EVENT.invoker().onHudRender(gui, class_9779.of(0f));
			assertTrue(gui.drawn.stream().anyMatch(d -> "Water Sport (4)".equals(d.text())), gui.drawn.toString());
		} finally {
			CobblemonClient.INSTANCE.setBattle(null);
			mc.field_1724 = null;
			mc.field_1687 = null;
			FabricLoaderImpl.INSTANCE.setConfigDir(null);
		}
	}
}
