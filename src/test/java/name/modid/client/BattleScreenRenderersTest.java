/*
 * Sets up one singles battle on the client: Lucario active for the local player with Rotom on the
 * bench, against Garchomp. Species, moves and the mod are registered once per class, and a fresh
 * battle and BattleGUI are set before each test. send delivers battle messages through the woven
 * handler hook, hud draws a frame through HudRenderCallback, and render draws the screen through
 * ScreenEvents.afterRender; each uses a recording graphics object whose texts and boxes the tests
 * match. The tests cover stat stages, the substitute icon, the turn number, ability popups, switch
 * and move tooltips, the opponent tile's type matchups and the battle speed button.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleTypes;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleMoveSelection;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleSwitchPokemonSelection;
import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.authlib.GameProfile;

import example.MixinWeaver;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import name.modid.CobblemonBattleInfoClient;
import name.modid.net.payload.UpdateServerConfigPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The battle-screen renderers on a stand-in singles battle, Lucario (ours, Rotom on the bench) vs
 * Garchomp, fed by battle messages as the host delivers them.
 */
class BattleScreenRenderersTest {
	@TempDir
	static Path configDir;

	/**
	 * One UUID for the class: the local player, the party fetched with getParty(ME) and the p1
	 * battle actor all use it, so the battle's party is the player's own.
	 */
	static final UUID ME = UUID.randomUUID();
	static Species lucario, rotom, garchomp;
	static MixinWeaver weaver;

	ClientBattle battle;
	Pokemon mine;
	Pokemon bench;
	BattleGUI screen;

	/**
	 * All three species get the same base stats and differ only in name and types, so a matchup or
	 * damage result depends on types. Registering the species makes it findable by name.
	 */
	private static Species species(String name, ElementalType... types) {
		Species s = new Species(name, Map.of(Stats.HP, 80, Stats.ATTACK, 110, Stats.DEFENCE, 80,
				Stats.SPECIAL_ATTACK, 110, Stats.SPECIAL_DEFENCE, 80, Stats.SPEED, 90));
		s.getStandardForm().setTypes(types);
		PokemonSpecies.register(s);
		return s;
	}

	@BeforeAll
	static void host() throws Throwable {
		FabricLoaderImpl.INSTANCE.setConfigDir(configDir);
		// Marks cobblemon as loaded, so code that asks Services.PLATFORM.isModLoaded("cobblemon")
		// takes the Cobblemon path.
		FabricLoaderImpl.INSTANCE.setModLoaded("cobblemon", true);
		BattleExtrasConfig.load();
		ExtrasPlusConfig.load();
		lucario = species("Lucario", ElementalTypes.FIGHTING, ElementalTypes.STEEL);
		rotom = species("Rotom", ElementalTypes.ELECTRIC, ElementalTypes.GHOST);
		garchomp = species("Garchomp", ElementalTypes.DRAGON, ElementalTypes.GROUND);
		// The last argument is the maximum PP the tooltips show: 15 for Flamethrower and 10 for
		// Earthquake, as the assertions below expect.
		Moves.register(new MoveTemplate("flamethrower", ElementalTypes.FIRE, DamageCategories.SPECIAL, 90, 0, 15).setAccuracy(100));
		Moves.register(new MoveTemplate("earthquake", ElementalTypes.GROUND, DamageCategories.PHYSICAL, 100, 0, 10).setAccuracy(100));
		class_310 mc = class_310.method_1551();
		mc.field_1724 = new class_746(new GameProfile(ME, "Red"));
		mc.field_1687 = new class_638();
		// Client init runs once for the class, after the player and world exist.
		new CobblemonBattleInfoClient().onInitializeClient();
		// Loads the mod's mixin config, so head can run its injections on Cobblemon and mod
		// methods.
		weaver = MixinWeaver.load("cobblemon-battle-extras.mixins.json");
	}

	@BeforeEach
	void battle() {
		// Cobblemon's own tiles, no Field HUD badges.
		ExtrasPlusConfig.get().ultraTiles = false;
		ExtrasPlusConfig.get().fieldHudEnabled = false;
		var party = Cobblemon.INSTANCE.getStorage().getParty(ME, null);
		// The party lives in storage shared across tests, so the two Pokémon are built only when
		// it is empty and later tests reuse them. Flamethrower is given 12 PP here, and the move
		// tooltip test expects that value.
		if (party.size() == 0) {
			Pokemon p = new Pokemon();
			p.setSpecies(lucario);
			p.setLevel(50);
			p.setAbility(new Ability(new AbilityTemplate("innerfocus")));
			p.getMoveSet().add(new Move(Moves.getByName("flamethrower"), 12));
			party.add(p);
			Pokemon b = new Pokemon();
			b.setSpecies(rotom);
			b.setLevel(50);
			b.setAbility(new Ability(new AbilityTemplate("levitate")));
			b.getMoveSet().add(new Move(Moves.getByName("earthquake"), 10));
			party.add(b);
		}
		var it = party.iterator();
		mine = it.next();
		bench = it.next();
		class_310.method_1551().field_1687.tick();

		// A new battle for every test: the p1 actor has the player's UUID, holds the whole party
		// and has Lucario active at its real health, and p2 has Garchomp active.
		battle = new ClientBattle(UUID.randomUUID(), new BattleFormat(BattleTypes.SINGLES));
		ClientBattleActor me = new ClientBattleActor("p1", class_2561.method_43470("Red"), ME, ActorType.PLAYER);
		party.forEach(me.getPokemon()::add);
		me.addActive(new ClientBattlePokemon(mine.getUuid(), class_2561.method_43470("Lucario"), lucario, 50, Gender.MALE,
				mine.getCurrentHealth(), mine.getMaxHealth(), true));
		battle.getSide1().addActor(me);
		ClientBattleActor foe = new ClientBattleActor("p2", class_2561.method_43470("Blue"), UUID.randomUUID(), ActorType.PLAYER);
		foe.addActive(new ClientBattlePokemon(UUID.randomUUID(), class_2561.method_43470("Garchomp"), garchomp, 50, Gender.MALE,
				1.0f, 1.0f, false));
		battle.getSide2().addActor(foe);
		CobblemonClient.INSTANCE.setBattle(battle);
		// The subscriber is ticked after the battle is set here and after it is cleared in end, so
		// each test starts after the subscriber has run with its own battle.
		BattleMessageSubscriber.tick();
		screen = new BattleGUI();
		class_310 mc = class_310.method_1551();
		mc.method_1507(screen);
		// Firing init makes the Services.Events listener attach its after-render hook to this
		// screen; without it, render below would run none of the mod's screen renderers.
		ScreenEvents.fireInit(mc, screen, mc.method_22683().method_4486(), mc.method_22683().method_4502());
	}

	@AfterEach
	void end() {
		CobblemonClient.INSTANCE.setBattle(null);
		BattleMessageSubscriber.tick();
	}

	/** A battle message packet as the host handles it, the mod's handler hook woven in. */
	private static void send(String key, Object... args) throws Throwable {
		// Wraps the key and its arguments in one translatable message, lets the woven head
		// injection see it first, calls handle only if the injection did not cancel, and then
		// ticks the subscriber.
		BattleMessagePacket packet = new BattleMessagePacket(List.of(class_2561.method_43469(key, args)));
		if (weaver.head(BattleMessageHandler.INSTANCE, "handle", packet, class_310.method_1551())) {
			BattleMessageHandler.INSTANCE.handle(packet, class_310.method_1551());
		}
		BattleMessageSubscriber.tick();
	}

	private static class_332 hud() {
		class_332 gui = new class_332();
		HudRenderCallback.EVENT.invoker().onHudRender(gui, class_9779.of(0f));
		return gui;
	}

	private static class_332 render(class_437 s, int mouseX, int mouseY) {
		class_332 gui = new class_332();
		ScreenEvents.afterRender(s).invoker().afterRender(s, gui, mouseX, mouseY, 0f);
		return gui;
	}

	/**
	 * Returns x, y, width and height.
	 */
	private static int[] opponentTile() {
		int w = class_310.method_1551().method_22683().method_4486();
		// Cobblemon's singles tile: 140×40, 12 px from the right edge, 10 px from the top.
		return new int[]{w - 12 - 140, 10, 140, 40};
	}

	@Test
	void statDropShowsTheStageBesideTheTileButNotUnderTheUltraTile() throws Throwable {
		// A slight drop of Garchomp's Attack is expected to show the stage "-1" on the HUD.
		send("cobblemon.battle.unboost.slight", class_2561.method_43470("Garchomp"), class_2561.method_43471("cobblemon.stat.attack.name"));

		class_332 gui = hud();
		int[] tile = opponentTile();
		List<class_332.Drawn> stage = gui.drawn.stream().filter(d -> "-1".equals(d.text())).toList();
		assertFalse(stage.isEmpty(), gui.drawn.toString());
		// Left of the opponent's tile, beside it.
		assertTrue(stage.stream().allMatch(d -> d.x1() < tile[0] && d.x1() > tile[0] - 60
				&& d.y1() >= tile[1] && d.y1() < tile[1] + tile[3]), stage.toString());

		// With the ultra tile, which draws its own stage cells, the mixin cancels the whole draw.
		assertTrue(weaver.head(StatStageRenderer.class, "render", new class_332()));
		ExtrasPlusConfig.get().ultraTiles = true;
		assertFalse(weaver.head(StatStageRenderer.class, "render", new class_332()));
	}

	@Test
	void substituteShowsItsIconUnlessTheFieldHudShowsBadges() throws Throwable {
		send("cobblemon.battle.start.substitute", class_2561.method_43470("Garchomp"));

		class_332 gui = hud();
		assertTrue(gui.drawn.stream().anyMatch(d -> d.text().contains("vol_substitute")), gui.drawn.toString());

		class_310 mc = class_310.method_1551();
		// The array holds renderVolatileStatus's arguments in order; it is reused unchanged, so
		// only fieldHudEnabled differs between the two calls.
		Object[] call = {new class_332(), mc, "Garchomp", 0, 0, true, 1f, "opponent"};
		assertTrue(weaver.head(StatStageRenderer.class, "renderVolatileStatus", call));
		ExtrasPlusConfig.get().fieldHudEnabled = true;
		assertFalse(weaver.head(StatStageRenderer.class, "renderVolatileStatus", call));
	}

	@Test
	void turnMessageShowsTheTurnNumber() throws Throwable {
		// Two turn messages in a row; the HUD must show only the latest, Turn 2.
		send("cobblemon.battle.turn", "1");
		send("cobblemon.battle.turn", "2");

		assertTrue(hud().texts().contains("Turn 2"));
	}

	@Test
	void abilityMessageShowsAPopup() throws Throwable {
		// The popup draws the owner's name with "'s" and the translated ability name as separate
		// texts.
		send("cobblemon.battle.ability", class_2561.method_43470("Garchomp"), class_2561.method_43471("cobblemon.ability.roughskin"));

		List<String> texts = hud().texts();
		assertTrue(texts.contains("Garchomp's"), texts.toString());
		assertTrue(texts.contains("Rough Skin"), texts.toString());
	}

	@Test
	void hoveringASwitchTileShowsItsMovesWithDamage() {
		// Tile 1 of the switch selection is Rotom on the bench; hovering 5 px inside it must show
		// its Earthquake with PP and a damage range in percent against Garchomp.
		List<Pokemon> party = new ArrayList<>(List.of(mine, bench));
		BattleSwitchPokemonSelection selection = new BattleSwitchPokemonSelection(screen, 20, 100, party);
		screen.setCurrentActionSelection(selection);
		var tile = selection.getTiles().get(1);

		List<String> texts = render(screen, Math.round(tile.getX()) + 5, Math.round(tile.getY()) + 5).texts();
		assertTrue(texts.contains("Earthquake"), texts.toString());
		// The move's own maximum PP, unraised.
		assertTrue(texts.contains("10/10 PP"), texts.toString());
		// The damage range of Earthquake against Garchomp.
		assertTrue(texts.stream().anyMatch(t -> t.matches("\\d+–\\d+%")), texts.toString());
	}

	@Test
	void hoveringTheOpponentsTileShowsItsWeaknesses() {
		// Hovering 10 px inside Garchomp's tile shows its Dragon/Ground matchups: Ice ×4, Dragon
		// and Fairy ×2, Electric immune.
		int[] tile = opponentTile();
		List<String> weakness = render(screen, tile[0] + 10, tile[1] + 10).texts();
		assertTrue(weakness.contains("Weak: Ice ×4, Dragon ×2, Fairy ×2"), weakness.toString());
		assertTrue(weakness.contains("Immune: Electric"), weakness.toString());
	}

	@Test
	void hoveringAMoveShowsItsTooltip() {
		// Hovering the Flamethrower tile shows the name, then "12/15": the 12 PP given to
		// Lucario's move in battle() over the template's 15.
		BattleMoveSelection moves = new BattleMoveSelection(screen, 20, 150, List.of(Moves.getByName("flamethrower")));
		screen.setCurrentActionSelection(moves);
		var move = moves.getMoveTiles().get(0);
		List<String> tooltip = render(screen, Math.round(move.getX()) + 5, Math.round(move.getY()) + 5).texts();
		assertTrue(tooltip.contains("Flamethrower"), tooltip.toString());
		// The move's own maximum PP, unraised, beside its name.
		assertEquals("12/15", tooltip.get(tooltip.lastIndexOf("Flamethrower") + 1), tooltip.toString());
	}

	@Test
	void speedButtonStepsTheServerBattleSpeed() {
		class_310 mc = class_310.method_1551();
		mc.integratedServerRunning = true;
		try {
			// The point lies 5 px right of screen width minus 28, that is 24 plus a 4 px margin,
			// at y 8.
			int x = mc.method_22683().method_4486() - 24 - 4 + 5;
			// A frame with the button up comes first; after one frame with it held, exactly one
			// more payload is expected.
			render(screen, x, 8);
			int sent = ClientPlayNetworking.SENT.size();
			mc.field_1729.setLeftButtonDown(true);
			List<String> texts = render(screen, x, 8).texts();
			mc.field_1729.setLeftButtonDown(false);

			assertEquals(sent + 1, ClientPlayNetworking.SENT.size());
			// One step moves speed to 2.0 with hide-opponent-balls off, and the label reads
			// "Battle speed 2x".
			assertEquals(new UpdateServerConfigPayload(false, 2.0f), ClientPlayNetworking.SENT.get(sent).payload());
			assertTrue(texts.contains("Battle speed 2x"), texts.toString());
		} finally {
			// Reset in finally, since the flag lives on the shared instance.
			mc.integratedServerRunning = false;
		}
	}
}
