/*
 * Exercises helpers that read the current ClientBattle: ThreatCalc damage estimates,
 * BuildInference's revealed item and moves for one battle, and the type icons drawn on the HUD.
 * host registers species, moves and configs once per class. battle builds a new singles battle
 * before each test and sets it on CobblemonClient. Events reach the code under test only through
 * send, which replays a translated message as the packet handler sees it and then ticks the
 * subscriber. Each test therefore follows the same order: battle set, tick, then messages.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleTypes;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import example.MixinWeaver;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Types, move power, revealed info and type icons on a stand-in singles battle: our Snorlax vs their Aggron. */
class PokemonDataHelpersTest {
	@TempDir
	static Path configDir;

	/**
	 * Profile id of the local class_746. The side 1 actor carries it.
	 */
	static final UUID ME = UUID.randomUUID();
	/**
	 * All four share base stats of 100, so differences in the tests come only from type and
	 * weight.
	 */
	static Species aggron, snorlax, gyarados, munchlax;

	ClientBattle battle;
	ClientBattlePokemon foe;

	/**
	 * weightHg is in hectograms: 3600 is the 360 kg the heavy slam test reasons with.
	 */
	private static Species species(String name, int weightHg, ElementalType... types) {
		Species s = new Species(name, Map.of(Stats.HP, 100, Stats.ATTACK, 100, Stats.DEFENCE, 100,
				Stats.SPECIAL_ATTACK, 100, Stats.SPECIAL_DEFENCE, 100, Stats.SPEED, 100));
		s.getStandardForm().setTypes(types);
		s.getStandardForm().setWeight(weightHg);
		return s;
	}

	/**
	 * Level 50 and the pressure ability are fixed, so a threat number depends only on the target's
	 * species.
	 */
	private static Pokemon pokemon(Species species) {
		Pokemon p = new Pokemon();
		p.setSpecies(species);
		p.setLevel(50);
		p.setAbility(new Ability(new AbilityTemplate("pressure")));
		return p;
	}

	@BeforeAll
	static void host() {
		// Set before either config loads, so both config files live in this class's temp dir.
		FabricLoaderImpl.INSTANCE.setConfigDir(configDir);
		BattleExtrasConfig.load();
		ExtrasPlusConfig.load();
		aggron = species("Aggron", 3600, ElementalTypes.STEEL, ElementalTypes.ROCK);
		snorlax = species("Snorlax", 3000, ElementalTypes.NORMAL);
		munchlax = species("Munchlax", 500, ElementalTypes.NORMAL);
		gyarados = species("Gyarados", 2350, ElementalTypes.WATER, ElementalTypes.FLYING);
		Moves.register(new MoveTemplate("icebeam", ElementalTypes.ICE, DamageCategories.SPECIAL, 90, 0, 10));
		Moves.register(new MoveTemplate("earthquake", ElementalTypes.GROUND, DamageCategories.PHYSICAL, 100, 0, 10));
		// The template power is 0, so any damage heavyslam shows has to come from a power derived
		// from weights.
		Moves.register(new MoveTemplate("heavyslam", ElementalTypes.STEEL, DamageCategories.PHYSICAL, 0, 0, 10));
		class_310 mc = class_310.method_1551();
		mc.field_1724 = new class_746(new GameProfile(ME, "Red"));
		mc.field_1687 = new class_638();
		// typeIcons depends on the HUD callback that this init sets up.
		TypeIconRenderer.init();
	}

	@BeforeEach
	void battle() {
		// Reset each test, because ultraTileCancelsTheTypeIconDraw turns it on and that cancels
		// the icon draw.
		ExtrasPlusConfig.get().ultraTiles = false;
		battle = new ClientBattle(UUID.randomUUID(), new BattleFormat(BattleTypes.SINGLES));
		ClientBattleActor me = new ClientBattleActor("p1", class_2561.method_43470("Red"), ME, ActorType.PLAYER);
		Pokemon mine = pokemon(snorlax);
		me.getPokemon().add(mine);
		// The active Snorlax carries the party Pokemon's UUID and health, linking the tile to the
		// owned Pokemon.
		me.addActive(new ClientBattlePokemon(mine.getUuid(), class_2561.method_43470("Snorlax"), snorlax, 50, Gender.MALE,
				mine.getCurrentHealth(), mine.getMaxHealth(), true));
		battle.getSide1().addActor(me);
		ClientBattleActor them = new ClientBattleActor("p2", class_2561.method_43470("Blue"), UUID.randomUUID(), ActorType.PLAYER);
		// The foe is level 30 against level 50 targets, which keeps its 4× hit under the 100% the
		// threat test requires.
		foe = new ClientBattlePokemon(UUID.randomUUID(), class_2561.method_43470("Aggron"), aggron, 30, Gender.MALE, 1.0f, 1.0f, false);
		them.addActive(foe);
		battle.getSide2().addActor(them);
		CobblemonClient.INSTANCE.setBattle(battle);
		// One tick after the battle is set, so the subscriber follows this battle before any
		// message arrives.
		BattleMessageSubscriber.tick();
	}

	/** A battle message packet as the host handles it, with what BattleMessageHandlerMixin adds at its head. */
	static void send(String key, Object... args) {
		// Each message is a translatable text built from the key and args. It goes to the
		// subscriber first, then to the handler, then a tick so derived state catches up.
		BattleMessagePacket packet = new BattleMessagePacket(List.of(class_2561.method_43469(key, args)));
		for (class_2561 message : packet.getMessages()) {
			// The cast holds because every message here comes from method_43469.
			BattleMessageSubscriber.onBattleTranslatableMessage((class_2588) message.method_10851());
		}
		BattleMessageHandler.INSTANCE.handle(packet, class_310.method_1551());
		BattleMessageSubscriber.tick();
	}

	/**
	 * Reports the foe's first active Pokemon against a fresh level 50 target, keyed by move id.
	 * Each test sends used_move for the move before calling this.
	 */
	private static ThreatCalc.Threat threat(String moveId, Species target) {
		Pokemon p = pokemon(target);
		ThreatCalc.Report report = ThreatCalc.compute(CobblemonClient.INSTANCE.getBattle().getSide2().getActors().get(0)
				.getActivePokemon().get(0).getBattlePokemon(), p, null, p.getForm());
		assertNotNull(report);
		return report.byMove.get(moveId);
	}

	@Test
	void threatDamageUsesTheProductOfBothTypes() {
		send("cobblemon.battle.used_move", class_2561.method_43470("Aggron"), class_2561.method_43471("cobblemon.move.earthquake"));

		// Same move against a neutral target and a doubly weak one. The checks that neutral is
		// above 0 and quadruple below 100 keep the 4× comparison off either limit, and a tolerance
		// of 4 percentage points allows for rounding.
		ThreatCalc.Threat neutral = threat("earthquake", snorlax);
		ThreatCalc.Threat quadruple = threat("earthquake", aggron);
		assertTrue(neutral.maxPct() > 0 && quadruple.maxPct() < 100, neutral + " / " + quadruple);
		// Ground on Steel/Rock: 2 × 2.
		assertEquals(4.0 * neutral.maxPct(), quadruple.maxPct(), 4.0, neutral + " / " + quadruple);
		// Ground on Water/Flying: 1 × 0.
		ThreatCalc.Threat immune = threat("earthquake", gyarados);
		// A zero multiplier gives the label "immune" and 0%, not a small damage range.
		assertEquals("immune", immune.ko());
		assertEquals(0, immune.maxPct());
	}

	@Test
	void heavySlamPowerFollowsTheWeightRatio() {
		send("cobblemon.battle.used_move", class_2561.method_43470("Aggron"), class_2561.method_43471("cobblemon.move.heavyslam"));

		// Aggron 360 kg: over five times Munchlax's 50 kg (120 power), under twice Snorlax's 300 kg (40 power).
		ThreatCalc.Threat light = threat("heavyslam", munchlax);
		ThreatCalc.Threat heavy = threat("heavyslam", snorlax);
		assertNotNull(light);
		assertTrue(heavy.maxPct() > 0 && light.maxPct() >= 2.5 * heavy.maxPct(), light + " / " + heavy);
	}

	@Test
	void revealedItemAndMovesReachBuildInferenceForThisBattleOnly() {
		send("cobblemon.battle.item.airballoon", class_2561.method_43470("Aggron"), class_2561.method_43470("Air Balloon"));
		send("cobblemon.battle.used_move", class_2561.method_43470("Aggron"), class_2561.method_43471("cobblemon.move.icebeam"));

		// revealedItem keeps the display text passed as the item message's second argument.
		// revealedMoves holds the move id taken from the used_move key.
		BuildInference.Info info = BuildInference.info(foe);
		assertEquals("Air Balloon", info.revealedItem);
		assertTrue(info.revealedMoves.contains("icebeam"), info.revealedMoves.toString());

		// battle() installs a new battle and a new foe, and nothing revealed earlier may carry
		// over to it.
		battle();
		BuildInference.Info next = BuildInference.info(foe);
		assertNull(next.revealedItem);
		assertTrue(next.revealedMoves.isEmpty(), next.revealedMoves.toString());
	}

	/** The type icons the HUD frame draws, as "x,y u" (u picks the type's cell of the sheet). */
	private static List<String> typeIcons() {
		// Each entry in drawn exposes text, x1 and y1. For the type sheet, the first number after
		// "uv=" is the u offset, and distinct keeps one entry per position and cell.
		class_332 gui = new class_332();
		HudRenderCallback.EVENT.invoker().onHudRender(gui, class_9779.of(0f));
		return gui.drawn.stream().filter(d -> d.text().startsWith("cobblemon:textures/gui/types.png"))
				.map(d -> Math.round(d.x1()) + "," + Math.round(d.y1()) + " " + d.text().split("uv=")[1].split(",")[0])
				.distinct().toList();
	}

	private CustomBattleTileRenderer.TilePlacement tile(ClientBattleActor actor, boolean left) {
		ActiveClientBattlePokemon active = actor.getActivePokemon().get(0);
		// Uses the renderer's own placement (left for our tile, right for theirs), so the expected
		// icon positions follow any layout change.
		return CustomBattleTileRenderer.calculateTilePlacement(class_310.method_1551(), battle, active, left, 0, false);
	}

	@Test
	void typeIconsSitBesideBothTilesAndFollowSoak() {
		CustomBattleTileRenderer.TilePlacement mine = tile(battle.getSide1().getActors().get(0), true);
		CustomBattleTileRenderer.TilePlacement theirs = tile(battle.getSide2().getActors().get(0), false);
		// Our icon sits 2 px right of our tile's edge and theirs 14 px left of their tile. The
		// second type is 13 px below the first: y + 2, then y + 15.
		int mx = Math.round(mine.x()) + mine.width() + 2;
		int tx = Math.round(theirs.x()) - 14;
		// Normal (cell 0); Steel (16) over Rock (12).
		assertEquals(List.of(mx + "," + (mine.y() + 2) + " 0.0", tx + "," + (theirs.y() + 2) + " 576.0",
				tx + "," + (theirs.y() + 15) + " 432.0"), typeIcons());

		// typechange replaces both of Aggron's types with Water, so their side keeps one icon, at
		// u = 2 × 36 = 72.
		send("cobblemon.battle.start.typechange", class_2561.method_43470("Aggron"), class_2561.method_43471("cobblemon.type.water"));
		// Soaked: Water (2) alone.
		assertEquals(List.of(mx + "," + (mine.y() + 2) + " 0.0", tx + "," + (theirs.y() + 2) + " 72.0"), typeIcons());
	}

	@Test
	void ultraTileCancelsTheTypeIconDraw() throws Throwable {
		// UltraTileTypeIconsMixin (a @Pseudo mixin) names exactly this static method.
		Method target = TypeIconRenderer.class.getDeclaredMethod("renderTypeIcons", class_332.class);
		// A @Pseudo mixin does not fail when its target is absent, so this check is what catches a
		// renamed method or a changed signature.
		assertTrue(Modifier.isStatic(target.getModifiers()) && target.getReturnType() == void.class);

		// head runs the configured head injection and returns true when the method may proceed,
		// false when the ultraTiles flag cancels it.
		MixinWeaver weaver = MixinWeaver.load("cobblemon-battle-extras.mixins.json");
		assertTrue(weaver.head(TypeIconRenderer.class, "renderTypeIcons", new class_332()));
		ExtrasPlusConfig.get().ultraTiles = true;
		assertFalse(weaver.head(TypeIconRenderer.class, "renderTypeIcons", new class_332()));
	}
}
