/*
 * Drives the battle log end to end through its real entry points. Messages go in through
 * BattleMessageSubscriber as the message hook hands them over. Results are read from
 * BattleLogManager entries, from what one battle screen frame draws, or from files under the game
 * directory. Each test starts from a singles battle with the local player's actor Red on side 1
 * and the NPC Blue on side 2, set as the current battle. A battle is ended by clearing the current
 * battle and firing one HUD render callback, after which the log and recap files are checked.
 */
package name.modid.client.battlelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleTypes;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleHpLog;
import name.modid.client.BattleMessageColorizer;
import name.modid.client.BattleMessageSubscriber;
import name.modid.client.CobblemonBattleExtrasClient;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BattleLogTest {
	/**
	 * A fresh directory per test, made the game dir in battle(); recorded logs are looked for in
	 * its cobblemon-battle-logs folder.
	 */
	@TempDir
	Path gameDir;

	/**
	 * One UUID is shared by the local player's profile, the actor Red and the party read in
	 * experienceGainShowsAsAnEntry, which ties Red's lines and that party to the player.
	 */
	private final UUID me = UUID.randomUUID();
	private ClientBattle battle;
	/**
	 * Kept so a test can put an active Pokémon on the player's actor.
	 */
	private ClientBattleActor red;

	/** Starts the client: the logger's init() once, the panel's two init() twice each. */
	@BeforeAll
	static void init(@TempDir Path configDir) {
		// The config dir is set before init() so anything the client reads or writes there lands
		// in a temporary directory.
		FabricLoaderImpl.INSTANCE.setConfigDir(configDir);
		CobblemonBattleExtrasClient.init();
	}

	@BeforeEach
	void battle() {
		// Set before the config load and before any recording, since the log files the tests read
		// are written under this directory.
		FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
		BattleExtrasConfig.load();
		// Flamethrower is registered as a Fire move; the fire colour expected for its line in the
		// panel follows from this type.
		Moves.register(new MoveTemplate("flamethrower", ElementalTypes.FIRE, DamageCategories.SPECIAL, 90, 0, 15));
		// The local player gets the UUID me; end() sets it and the world back to null.
		class_310.method_1551().field_1724 = new class_746(new GameProfile(me, "Red"));
		class_310.method_1551().field_1687 = new class_638();
		// A singles battle with one actor per side; the owner names Red and Blue used in the
		// messages match these actors.
		battle = new ClientBattle(UUID.randomUUID(), new BattleFormat(BattleTypes.SINGLES));
		red = new ClientBattleActor("p1", class_2561.method_43470("Red"), me, ActorType.PLAYER);
		battle.getSide1().addActor(red);
		battle.getSide2().addActor(new ClientBattleActor("p2", class_2561.method_43470("Blue"), UUID.randomUUID(), ActorType.NPC));
		CobblemonClient.INSTANCE.setBattle(battle);
	}

	@AfterEach
	void end() {
		// Undoes battle() so no battle, player, world or game dir carries into the next test.
		CobblemonClient.INSTANCE.setBattle(null);
		class_310.method_1551().field_1724 = null;
		class_310.method_1551().field_1687 = null;
		FabricLoaderImpl.INSTANCE.setGameDir(null);
	}

	private static class_2561 owned(String owner, String mon) {
		// Builds the owner-and-Pokémon argument the battle keys take; the log shows it as, for
		// example, Red's Pikachu.
		return class_2561.method_43469("cobblemon.battle.owned_pokemon", class_2561.method_43470(owner), class_2561.method_43470(mon));
	}

	/** A battle message as the battle-message hook hands it over. */
	private static void hook(String key, Object... args) {
		// The subscriber takes the content of the built text, so method_10851() is cast to
		// class_2588 here.
		BattleMessageSubscriber.onBattleTranslatableMessage((class_2588) class_2561.method_43469(key, args).method_10851());
	}

	/** One frame of the open battle screen, with the host's after-render event, the mouse at x, y. */
	private static class_332 battleScreenFrame(int mouseX, int mouseY) {
		class_310 mc = class_310.method_1551();
		// A new BattleGUI is set and initialised at 427 by 240 on every call, so each frame is
		// laid out from scratch; the returned context keeps what that frame drew.
		BattleGUI screen = new BattleGUI();
		mc.method_1507(screen);
		ScreenEvents.fireInit(mc, screen, 427, 240);
		class_332 ctx = new class_332();
		screen.method_25394(ctx, mouseX, mouseY, 0f);
		ScreenEvents.afterRender(screen).invoker().afterRender(screen, ctx, mouseX, mouseY, 0f);
		return ctx;
	}

	private static List<String> entries() {
		// Entry texts in log order, for exact list comparisons.
		return BattleLogManager.getEntries().stream().map(BattleLogEntry::getText).toList();
	}

	@Test
	void hookMessagesAreDrawnColouredInOnePanel() {
		hook("cobblemon.battle.used_move", owned("Blue", "Charizard"), class_2561.method_43471("cobblemon.move.flamethrower"));
		hook("cobblemon.battle.supereffective");

		class_332 ctx = battleScreenFrame(0, 0);
		// Exactly one title, although both the screen's own render and the after-render event ran
		// in the frame.
		assertEquals(1, ctx.texts().stream().filter("Battle Log"::equals).count(), ctx.texts().toString());
		List<class_332.Drawn> move = ctx.drawn.stream().filter(d -> d.text().startsWith("Flamethrower")).toList();
		assertEquals(1, move.size(), ctx.texts().toString());
		// The type colour with its alpha byte forced to 0xFF, as it is drawn.
		assertEquals(0xFF000000 | BattleMessageColorizer.getTypeColorByName("fire"), move.get(0).color());
		// The opponent's move carries the opponent's bar; the effectiveness line its own colour.
		assertTrue(ctx.drawn.stream().anyMatch(d -> d.kind().equals("fill") && d.color() == 0xFFFF6060));
		assertTrue(ctx.drawn.stream().anyMatch(d -> d.text().startsWith("effective!") && d.color() == 0xFF5BE37A), ctx.drawn.toString());
	}

	@Test
	void hoveringAnAbilityInTheLogShowsItsTooltip() {
		hook("cobblemon.battle.ability", owned("Blue", "Gyarados"), class_2561.method_43471("cobblemon.ability.intimidate"));
		// A first frame with the mouse at 0, 0 finds where the ability name is drawn and shows no
		// tooltip yet.
		class_332 away = battleScreenFrame(0, 0);
		class_332.Drawn name = away.drawn.stream().filter(d -> d.text().equals("Intimidate")).findFirst().orElseThrow();
		assertTrue(away.texts().stream().noneMatch(t -> t.startsWith("When the Pokémon enters battle")));

		// The mouse is put 2 pixels inside the name's top-left corner.
		class_332 ctx = battleScreenFrame((int) name.x1() + 2, (int) name.y1() + 2);
		assertTrue(ctx.texts().stream().anyMatch(t -> t.startsWith("When the Pokémon enters battle")), ctx.texts().toString());

		// A name not in English (the test's lang table) still shows the tooltip of its key's id.
		hook("cobblemon.battle.ability", owned("Clair", "Kingdra"), class_2561.method_43471("cobblemon.ability.swiftswim"));
		// The same locate-then-hover steps as above, now for the name drawn as Wassertempo.
		class_332.Drawn translated = battleScreenFrame(0, 0).drawn.stream().filter(d -> d.text().equals("Wassertempo")).findFirst().orElseThrow();
		ctx = battleScreenFrame((int) translated.x1() + 2, (int) translated.y1() + 2);
		assertTrue(ctx.texts().stream().anyMatch(t -> t.startsWith("Verdoppelt die Initiative")), ctx.texts().toString());
	}

	/**
	 * A packet's lines reach the logger through the hook (keys) and again through the battle's
	 * message queue (text, short lines joined): each is logged once, with the hook's side.
	 */
	@Test
	void aLineFromHookAndQueueIsLoggedOnce() {
		List<class_2561> packet = List.of(class_2561.method_43469("cobblemon.battle.turn", class_2561.method_43470("3")),
				class_2561.method_43469("cobblemon.battle.used_move", owned("Red", "Pikachu"), class_2561.method_43471("cobblemon.move.flamethrower")));
		// The mixin's part at the head of the packet handler, then the handler itself.
		for (class_2561 message : packet) BattleMessageSubscriber.onBattleTranslatableMessage((class_2588) message.method_10851());
		// The handler then sees the same two lines as the queue's text, after the hook has already
		// logged them.
		BattleMessageHandler.INSTANCE.handle(new BattleMessagePacket(packet), class_310.method_1551());
		// The tick drains what the handler queued; the assertion below shows those copies added no
		// entries.
		BattleMessageSubscriber.tick();

		assertEquals(List.of("Turn 3", "Red's Pikachu used Flamethrower!"), entries());
		// Index 1 is the move line, and its side is PLAYER because Red is the local player's
		// actor.
		assertEquals(BattleLogEntry.ActionSide.PLAYER, BattleLogManager.getEntries().get(1).getSide());

		// A key line joined in the queue with a line that came only as text: that text alone is added.
		List<class_2561> next = List.of(class_2561.method_43469("cobblemon.battle.turn", class_2561.method_43470("4")),
				class_2561.method_43470("Blue is watching carefully."));
		// Only the first line goes through the hook; the second exists only as queued text.
		BattleMessageSubscriber.onBattleTranslatableMessage((class_2588) next.get(0).method_10851());
		BattleMessageHandler.INSTANCE.handle(new BattleMessagePacket(next), class_310.method_1551());
		BattleMessageSubscriber.tick();
		// Turn 4 appears once and the text-only line follows it.
		assertEquals(List.of("Turn 3", "Red's Pikachu used Flamethrower!", "Turn 4", "Blue is watching carefully."), entries());
	}

	@Test
	void recordingLeavesTheBattlesFileWithItsLines() throws Exception {
		// Recording is switched on before the messages, so both lines belong to the recorded
		// battle.
		BattleExtrasConfig.get().enableBattleLogRecording = true;
		hook("cobblemon.battle.used_move", owned("Red", "Pikachu"), class_2561.method_43471("cobblemon.move.flamethrower"));
		hook("cobblemon.battle.supereffective");
		// Clearing the current battle and firing one HUD render ends the battle for the log; the
		// render gets a new context and null as its second argument.
		CobblemonClient.INSTANCE.setBattle(null);
		HudRenderCallback.EVENT.invoker().onHudRender(new class_332(), null);

		List<Path> files;
		try (Stream<Path> s = Files.list(gameDir.resolve("cobblemon-battle-logs"))) {
			// Only regular files are counted, so folders such as recaps are skipped; exactly one
			// log is expected.
			files = s.filter(Files::isRegularFile).toList();
		}
		assertEquals(1, files.size());
		String log = Files.readString(files.get(0));
		// (?s) lets the dots span line breaks, so this checks that the three lines appear in this
		// order anywhere in the file.
		assertTrue(log.matches("(?s).*Red's Pikachu used Flamethrower!.*It's super effective!.*Battle ended\\..*"), log);
		// The move line also goes to the local player's chat with a [Battle Log] prefix.
		assertTrue(class_310.method_1551().field_1724.chat.stream()
				.anyMatch(m -> m.getString().equals("[Battle Log] Red's Pikachu used Flamethrower!")));
	}

	@Test
	void recapIsADefeatWhenTheWinnerOnlyContainsThePlayersName() throws Exception {
		hook("cobblemon.battle.used_move", owned("Red", "Pikachu"), class_2561.method_43471("cobblemon.move.flamethrower"));
		// Redmond contains Red but is not the player's name, so the recap must not read this as a
		// win.
		hook("cobblemon.battle.win", class_2561.method_43470("Redmond"));
		CobblemonClient.INSTANCE.setBattle(null);
		HudRenderCallback.EVENT.invoker().onHudRender(new class_332(), null);

		// Recording is left off here, yet a recap file is still expected in the recaps folder.
		try (Stream<Path> s = Files.list(gameDir.resolve("cobblemon-battle-logs").resolve("recaps"))) {
			String recap = Files.readString(s.findFirst().orElseThrow());
			assertTrue(recap.startsWith("DEFEAT"), recap);
		}
	}

	@Test
	void hpLinesReachTheLog() {
		BattleExtrasConfig.get().enableBattleLogRecording = true;
		ClientBattlePokemon pikachu = new ClientBattlePokemon(UUID.randomUUID(), class_2561.method_43470("Pikachu"),
				new Species("Pikachu", Map.of()), 50, Gender.MALE, 100f, 100f, true);
		ActiveClientBattlePokemon active = red.addActive(pikachu);
		// With 0.5 and 50 the expected line reads 100% → 50%: a 50% drop, 50 HP lost, 50 of 100
		// left.
		BattleHpLog.onHealth(active, false, pikachu, 0.5f, 50f);
		hook("cobblemon.battle.used_move", owned("Blue", "Charizard"), class_2561.method_43471("cobblemon.move.flamethrower"));
		assertTrue(entries().contains("(Red's Pikachu: 100% → 50% · −50% (−50 HP, 50/100))"), entries().toString());
	}

	@Test
	void experienceGainShowsAsAnEntry() {
		Pokemon pikachu = new Pokemon();
		pikachu.setSpecies(new Species("Pikachu", Map.of()));
		pikachu.setExperience(100);
		Cobblemon.INSTANCE.getStorage().getParty(me, null).add(pikachu);
		// This tick sees 100 XP and the next sees 160; the 60 difference is the expected gain on
		// the PLAYER side.
		CobblemonBattleExtrasClient.onClientTick();
		pikachu.setExperience(160);
		CobblemonBattleExtrasClient.onClientTick();
		assertTrue(BattleLogManager.getEntries().stream().anyMatch(e -> e.getText().endsWith(" gained 60 XP!")
				&& e.getSide() == BattleLogEntry.ActionSide.PLAYER), entries().toString());
	}
}
