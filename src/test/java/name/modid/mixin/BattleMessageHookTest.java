/*
 * Starts the mod through its client entrypoint, then builds a singles battle in which both sides
 * field a Lucario. One ability message packet is passed through the mixin config's HEAD injections
 * on the handler before the handler itself runs, as the game would call it. The tracker must then
 * hold Intimidate for the opponent's Lucario. The finally block clears player, world, battle and
 * config dir even when an assertion fails.
 */
package name.modid.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleTypes;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.authlib.GameProfile;

import example.MixinWeaver;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.ItemAbilityTracker;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started through its entrypoint; a battle message packet reaches a tracker through the handler hook. */
class BattleMessageHookTest {
	@TempDir
	Path configDir;

	@Test
	void messagePacketReachesTheTrackerThroughTheHook() throws Throwable {
		// Set before the entrypoint runs so its config files go to a temporary directory.
		FabricLoaderImpl.INSTANCE.setConfigDir(configDir);
		class_310 mc = class_310.method_1551();
		// A local player and world are set first; the actor Red below takes this player's UUID.
		mc.field_1724 = new class_746(new GameProfile(UUID.randomUUID(), "Red"));
		mc.field_1687 = new class_638();
		try {
			new CobblemonBattleInfoClient().onInitializeClient();

			// Lucario is registered with base stats; both sides field it, so only the owner in the
			// message tells them apart.
			Species lucario = new Species("Lucario", Map.of(Stats.HP, 70, Stats.ATTACK, 110, Stats.DEFENCE, 70,
					Stats.SPECIAL_ATTACK, 115, Stats.SPECIAL_DEFENCE, 70, Stats.SPEED, 90));
			PokemonSpecies.register(lucario);
			ClientBattle battle = new ClientBattle(UUID.randomUUID(), new BattleFormat(BattleTypes.SINGLES));
			ClientBattleActor me = new ClientBattleActor("p1", class_2561.method_43470("Red"), mc.field_1724.method_5667(), ActorType.PLAYER);
			me.addActive(new ClientBattlePokemon(UUID.randomUUID(), class_2561.method_43470("Lucario"), lucario, 50, Gender.MALE,
					100f, 100f, true));
			battle.getSide1().addActor(me);
			ClientBattleActor foe = new ClientBattleActor("p2", class_2561.method_43470("Blue"), UUID.randomUUID(), ActorType.PLAYER);
			ClientBattlePokemon theirs = new ClientBattlePokemon(UUID.randomUUID(), class_2561.method_43470("Lucario"), lucario, 50,
					Gender.MALE, 1.0f, 1.0f, false);
			foe.addActive(theirs);
			battle.getSide2().addActor(foe);
			CobblemonClient.INSTANCE.setBattle(battle);

			BattleMessagePacket packet = new BattleMessagePacket(List.of(class_2561.method_43469("cobblemon.battle.ability.generic",
					class_2561.method_43469("cobblemon.battle.owned_pokemon", class_2561.method_43470("Blue"), class_2561.method_43470("Lucario")),
					class_2561.method_43471("cobblemon.ability.intimidate"))));
			// head() runs the HEAD injections on handle and returns whether the call goes on; the
			// real handler runs only in that case.
			if (MixinWeaver.load("cobblemon-battle-extras.mixins.json").head(BattleMessageHandler.INSTANCE, "handle", packet, mc)) {
				BattleMessageHandler.INSTANCE.handle(packet, mc);
			}

			// Looked up by the opponent role and the foe's own Pokémon instance, not by name.
			ItemAbilityTracker.State state = ItemAbilityTracker.get("opponent", theirs);
			assertNotNull(state);
			assertEquals("Intimidate", state.abilityName);
		} finally {
			CobblemonClient.INSTANCE.setBattle(null);
			mc.field_1724 = null;
			mc.field_1687 = null;
			FabricLoaderImpl.INSTANCE.setConfigDir(null);
		}
	}
}
