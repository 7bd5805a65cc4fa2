/*
 * Renders BattleGUI during a battle and checks what the side renderers add on top. That covers
 * faint marks on both strips, a gimmick label, pinned panels with ability, item, moves and PP, a
 * move tooltip, the stealth rock row and team-preview data. host registers species and moves,
 * fills the local party and runs every renderer's init once. battle builds a new singles battle,
 * ticks the subscriber and opens the screen, and end clears team data and the battle. Events
 * arrive through PokemonDataHelpersTest.send, and results are read back from the draws class_332
 * records.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.CobblemonItemComponents;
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
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleTypes;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.gui.GuiUtilsKt;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.item.components.PokemonItemComponent;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import name.modid.client.net.TeamBallClientData;
import name.modid.net.payload.PokemonTeamData;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_1277;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9334;
import net.minecraft.class_9779;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The side strips, pinned panels and hazard row on a stand-in singles battle: Arcanine (ours) vs Gabite. */
class SidePanelsTest {
	@TempDir
	static Path configDir;

	static final UUID ME = UUID.randomUUID();
	static final UUID FOE = UUID.randomUUID();
	/**
	 * Each is registered with PokemonSpecies, so ids such as gabite and rotom in team data and
	 * preview stacks resolve.
	 */
	static Species arcanine, gabite, rotom;

	/**
	 * The party lead: level 50, intimidate, flamethrower at 12 PP and a stack named Leftovers, all
	 * of which the pinned panel test looks for.
	 */
	static Pokemon mine;

	ClientBattle battle;
	ClientBattleActor foe;
	/**
	 * Opened in battle() through open, so every test starts with the battle screen set and its
	 * init event fired.
	 */
	BattleGUI screen;

	/**
	 * Base stats differ only in Speed. Registering the species lets lookups by id find it.
	 */
	private static Species species(String name, int spe, com.cobblemon.mod.common.api.types.ElementalType... types) {
		Species s = new Species(name, Map.of(Stats.HP, 90, Stats.ATTACK, 110, Stats.DEFENCE, 80,
				Stats.SPECIAL_ATTACK, 100, Stats.SPECIAL_DEFENCE, 80, Stats.SPEED, spe));
		s.getStandardForm().setTypes(types);
		PokemonSpecies.register(s);
		return s;
	}

	@BeforeAll
	static void host() {
		FabricLoaderImpl.INSTANCE.setConfigDir(configDir);
		FabricLoaderImpl.INSTANCE.setModLoaded("cobblemon", true);
		BattleExtrasConfig.load();
		ExtrasPlusConfig.load();
		arcanine = species("Arcanine", 95, ElementalTypes.FIRE);
		gabite = species("Gabite", 102, ElementalTypes.DRAGON, ElementalTypes.GROUND);
		// Gabite has two possible abilities, so the panel can only show Rough Skin once the
		// ability message reveals it.
		gabite.getStandardForm().getAbilities().add(new AbilityTemplate("roughskin"));
		gabite.getStandardForm().getAbilities().add(new AbilityTemplate("sandveil"));
		rotom = species("Rotom", 91, ElementalTypes.ELECTRIC, ElementalTypes.GHOST);
		// Accuracy 100 is what the tooltip test reads back as "Accuracy: 100%".
		Moves.register(new MoveTemplate("flamethrower", ElementalTypes.FIRE, DamageCategories.SPECIAL, 90, 0, 15).setAccuracy(100));
		Moves.register(new MoveTemplate("earthquake", ElementalTypes.GROUND, DamageCategories.PHYSICAL, 100, 0, 10).setAccuracy(100));
		mine = new Pokemon();
		mine.setSpecies(arcanine);
		mine.setLevel(50);
		mine.setAbility(new Ability(new AbilityTemplate("intimidate")));
		mine.getMoveSet().add(new Move(Moves.getByName("flamethrower"), 12));
		class_1799 leftovers = new class_1799(new class_1792());
		// The pinned panel test expects the text Leftovers from this stack.
		leftovers.method_57379(class_9334.field_49631, class_2561.method_43470("Leftovers"));
		mine.swapHeldItem(leftovers);
		Pokemon bench = new Pokemon();
		bench.setSpecies(rotom);
		bench.setLevel(50);
		// Party order is Arcanine, then a benched Rotom. battle() copies both into the side 1
		// actor.
		Cobblemon.INSTANCE.getStorage().getParty(ME, null).add(mine);
		Cobblemon.INSTANCE.getStorage().getParty(ME, null).add(bench);
		class_310 mc = class_310.method_1551();
		mc.field_1724 = new class_746(new GameProfile(ME, "Red"));
		mc.field_1687 = new class_638();
		PartyInfoSideRenderer.init();
		OpponentInfoSideRenderer.init();
		PinnedInfoPanelRenderer.init();
		PinnedInfoPanelRenderer.initLate();
		TeamPreviewCapture.init();
		EntryHazardRenderer.init();
	}

	@BeforeEach
	void battle() {
		// Both flags are reset each test so the layout matches what the assertions measure.
		ExtrasPlusConfig.get().attachedPanelStyle = false;
		ExtrasPlusConfig.get().fieldHudEnabled = false;
		battle = new ClientBattle(UUID.randomUUID(), new BattleFormat(BattleTypes.SINGLES));
		ClientBattleActor me = new ClientBattleActor("p1", class_2561.method_43470("Red"), ME, ActorType.PLAYER);
		// Copies the whole party into the actor, so Arcanine's data is found by its UUID and Rotom
		// shows on the bench.
		Cobblemon.INSTANCE.getStorage().getParty(ME, null).forEach(me.getPokemon()::add);
		me.addActive(new ClientBattlePokemon(mine.getUuid(), class_2561.method_43470("Arcanine"), arcanine, 50, Gender.MALE,
				mine.getCurrentHealth(), mine.getMaxHealth(), true));
		battle.getSide1().addActor(me);
		foe = new ClientBattleActor("p2", class_2561.method_43470("Blue"), FOE, ActorType.PLAYER);
		foe.addActive(new ClientBattlePokemon(UUID.randomUUID(), class_2561.method_43470("Gabite"), gabite, 50, Gender.MALE,
				1.0f, 1.0f, false));
		battle.getSide2().addActor(foe);
		CobblemonClient.INSTANCE.setBattle(battle);
		// One tick after the battle is set, so the subscriber follows it before any message is
		// sent.
		BattleMessageSubscriber.tick();
		screen = new BattleGUI();
		open(screen);
	}

	@AfterEach
	void end() {
		// Without this, team data and the battle from one test would leak into the next.
		TeamBallClientData.clear();
		CobblemonClient.INSTANCE.setBattle(null);
		BattleMessageSubscriber.tick();
	}

	private static void open(class_437 s) {
		class_310 mc = class_310.method_1551();
		mc.method_1507(s);
		// After method_1507 installs the screen, the Fabric init event is fired with the scaled
		// width and height from method_22683.
		ScreenEvents.fireInit(mc, s, mc.method_22683().method_4486(), mc.method_22683().method_4502());
	}

	private static class_332 render(class_437 s, int mouseX, int mouseY) {
		class_332 gui = new class_332();
		// Only the after-render event runs, so the recorded draws are the ones the renderers add
		// on top of the screen.
		ScreenEvents.afterRender(s).invoker().afterRender(s, gui, mouseX, mouseY, 0f);
		return gui;
	}

	private static void send(String key, Object... args) {
		PokemonDataHelpersTest.send(key, args);
	}

	/**
	 * box is {x, y, width, height} as getLastStripBounds returns it. A draw counts when its x1, y1
	 * point lies inside.
	 */
	private static boolean drawnInside(class_332 gui, String text, int[] box) {
		return gui.drawn.stream().anyMatch(d -> text.equals(d.text()) && d.x1() >= box[0] && d.x1() < box[0] + box[2]
				&& d.y1() >= box[1] && d.y1() < box[1] + box[3]);
	}

	@Test
	void faintMessagesMarkBothStrips() {
		// The opponent team is Gabite then Rotom, which gives their strip two slots.
		TeamBallClientData.setTeamData(FOE, List.of(new PokemonTeamData(0, "gabite", "default", "great_ball", false),
				new PokemonTeamData(1, "rotom", "default", "poke_ball", false)));
		send("cobblemon.battle.fainted", class_2561.method_43470("Arcanine"));
		send("cobblemon.battle.fainted", class_2561.method_43470("Gabite"));

		class_332 gui = render(screen, 0, 0);
		int[] party = PartyInfoSideRenderer.getLastStripBounds();
		int[] opponent = OpponentInfoSideRenderer.getLastStripBounds();
		assertNotNull(party);
		assertNotNull(opponent);
		// Health still shows both alive: the marks come from the messages.
		assertTrue(drawnInside(gui, "✖", party), gui.drawn.toString());
		assertTrue(drawnInside(gui, "✖", opponent), gui.drawn.toString());
		// Two marks in all: Arcanine on ours and Gabite on theirs. Rotom stays unmarked on both
		// sides.
		assertEquals(2, gui.texts().stream().filter("✖"::equals).count(), "one mark per strip, Rotom still up");
	}

	@Test
	void opponentGimmickShowsUnderItsStrip() {
		// The MEGA label must be drawn below the opponent strip, at a y past strip[1] + strip[3].
		send("cobblemon.battle.mega", class_2561.method_43470("Gabite"));

		class_332 gui = render(screen, 0, 0);
		int[] strip = OpponentInfoSideRenderer.getLastStripBounds();
		assertTrue(gui.drawn.stream().anyMatch(d -> "MEGA".equals(d.text()) && d.y1() > strip[1] + strip[3]), gui.drawn.toString());
	}

	@Test
	void pinnedPanelsShowPartyAndRevealedData() {
		send("cobblemon.battle.ability", class_2561.method_43470("Gabite"), class_2561.method_43471("cobblemon.ability.roughskin"));
		send("cobblemon.battle.used_move", class_2561.method_43470("Gabite"), class_2561.method_43471("cobblemon.move.earthquake"));

		List<String> texts = render(screen, 0, 0).texts();
		// Ours: ability, held item, move and PP from the party Pokémon.
		assertTrue(texts.contains("Intimidate"), texts.toString());
		assertTrue(texts.contains("Leftovers"), texts.toString());
		// (starred when the move advisor picks it)
		assertTrue(texts.stream().anyMatch(t -> t.endsWith("Flamethrower")), texts.toString());
		// 12 of 15: the Move was built with 12 current PP, against flamethrower's 15.
		assertTrue(texts.contains("12/15"), texts.toString());
		// Theirs: the revealed ability and move, with the PP counted from its use (10 PP, PP Ups: 16).
		assertTrue(texts.contains("Rough Skin"), texts.toString());
		assertTrue(texts.contains("Earthquake"), texts.toString());
		assertTrue(texts.contains("15/16"), texts.toString());
	}

	@Test
	void hoveringAMoveShowsItsTooltip() {
		class_332 first = render(screen, 0, 0);
		// The first render finds the Flamethrower chip. The second puts the mouse 2 px right and 1
		// px down inside it.
		class_332.Drawn chip = first.drawn.stream().filter(d -> d.text().endsWith("Flamethrower")).findFirst().orElseThrow();

		List<String> texts = render(screen, Math.round(chip.x1()) + 2, Math.round(chip.y1()) + 1).texts();
		assertTrue(texts.stream().anyMatch(t -> t.contains("Power: 90")), texts.toString());
		assertTrue(texts.stream().anyMatch(t -> t.contains("Accuracy: 100%")), texts.toString());
	}

	@Test
	void hazardRowShowsStealthRockOnTheSideThatGotIt() {
		// sidestart.opponent puts the hazard on Blue's side.
		send("cobblemon.battle.sidestart.opponent.stealthrock", class_2561.method_43470("Blue"));
		class_332 gui = new class_332();
		// The hazard row comes from the HUD callback, not from the screen's after-render event.
		HudRenderCallback.EVENT.invoker().onHudRender(gui, class_9779.of(0f));

		// Half the scaled width separates our (left) half from theirs.
		int half = class_310.method_1551().method_22683().method_4486() / 2;
		List<class_332.Drawn> rocks = gui.drawn.stream().filter(d -> d.text().contains("stealth_rock")).toList();
		assertEquals(1, rocks.size(), gui.drawn.toString());
		assertTrue(rocks.get(0).x1() > half, "on the opponent's (right) side");
	}

	@Test
	void teamPreviewFillsTheOpponentStrip() {
		class_1277 inventory = new class_1277(54);
		class_1703 handler = new class_1703() {};
		for (int i = 0; i < 54; i++) handler.field_7761.add(new class_1735(inventory, i, 0, 0));
		// Only slots 8 and 17 hold preview stacks; all other slots stay empty.
		inventory.method_5447(8, previewStack("gabite", "Blue's Gabite (lvl 50)"));
		inventory.method_5447(17, previewStack("rotom", "Blue's Rotom (lvl 48)"));
		class_465<class_1703> preview = new class_465<>(handler, new class_1661(), class_2561.method_43470("Select your lead")) {};
		// Opened and rendered once, so TeamPreviewCapture sees the stacks before the battle screen
		// comes back.
		open(preview);
		render(preview, 0, 0);

		open(screen);
		// Cleared so the assertion only sees portraits from the next render.
		GuiUtilsKt.portraits.clear();
		render(screen, 0, 0);
		int[] strip = OpponentInfoSideRenderer.getLastStripBounds();
		assertNotNull(strip);
		// Slots are 23 px each plus 1: two slots give 2 × 23 + 1 = 47.
		assertEquals(2 * 23 + 1, strip[3], "two slots");
		assertTrue(GuiUtilsKt.portraits.stream().anyMatch(p -> p.identifier().method_12832().equals("rotom")),
				"the benched, unrevealed Rotom is known from the preview");
		// The second slot's box is 23 px below the strip top, 25 wide and 23 tall. Hovering 5 px
		// inside it brings up its text.
		int[] slot2 = {strip[0], strip[1] + 23, 25, 23};
		List<String> hover = render(screen, slot2[0] + 5, slot2[1] + 5).texts();
		// Rotom never appeared in battle, so level 48 can only come from the preview stack's name.
		assertTrue(hover.contains("Rotom Lv.48"), hover.toString());
	}

	private static class_1799 previewStack(String species, String name) {
		class_1799 stack = new class_1799(new class_1792());
		// The component names the species by the id cobblemon:species. The name text carries the
		// owner and the level shown on hover.
		stack.method_57379(CobblemonItemComponents.POKEMON_ITEM,
				new PokemonItemComponent(class_2960.method_60655("cobblemon", species), Set.of()));
		stack.method_57379(class_9334.field_49631, class_2561.method_43470(name));
		return stack;
	}
}
