// Example host (not part of the mod): plays the host's part for one singles battle. It sets up the
// stand-in client, registers the species and moves it uses, builds the party and the battle, starts
// the client entrypoint that fabric.mod.json names, then plays a few turns: battle-message and health
// packets go through the stand-in's packet handlers, client ticks fire, the HUD and the open battle
// screen render. Like the game, it runs on a class loader that weaves the mod's mixins into the
// classes they target (WeavingClassLoader). It prints what was drawn after each turn and, at the end,
// the recap file the mod wrote. Last, as Mod Menu does, it opens the settings screen through the "modmenu"
// entrypoint, clicks one row and Done, and prints the setting the file held before and after.
//
// Run: mvn -q compile exec:java -Dexec.mainClass=example.ExampleBattle -Dexec.classpathScope=compile
// (an optional argument names the game directory; a temporary one is used otherwise).
package example;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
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
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.BattleOverlay;
import com.cobblemon.mod.common.client.net.battle.BattleHealthChangeHandler;
import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;

public final class ExampleBattle {
	private static final UUID ASH = UUID.nameUUIDFromBytes("Ash".getBytes(StandardCharsets.UTF_8));
	private static final UUID BLUE = UUID.nameUUIDFromBytes("Blue".getBytes(StandardCharsets.UTF_8));

	private static class_310 mc;
	private static ClientBattle battle;
	private static ClientBattleActor ash;
	private static ClientBattleActor blue;

	/** Reads fabric.mod.json, then runs the battle on a class loader that weaves the mod's mixins in. */
	public static void main(String[] args) throws Throwable {
		ClassLoader host = ExampleBattle.class.getClassLoader();
		String mixins = readJson("fabric.mod.json").getAsJsonArray("mixins").get(0).getAsString();
		// exec:java's class loader holds the project's classpath.
		URL[] classpath = ((URLClassLoader) host).getURLs();
		ClassLoader game = new WeavingClassLoader(classpath, host, MixinWeaver.load(mixins, host));
		Thread.currentThread().setContextClassLoader(game);
		try {
			Class.forName(ExampleBattle.class.getName(), true, game).getMethod("run", String.class, String[].class).invoke(null, mixins, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public static void run(String mixins, String[] args) throws Throwable {
		MixinWeaver.load(mixins).activate();
		Path gameDir = args.length > 0 ? Files.createDirectories(Paths.get(args[0]))
				: Files.createTempDirectory("cobblemon-battle-extras-example");
		System.out.println("Game directory: " + gameDir);

		// The loader: game directory, and the mods present beside this one.
		FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
		FabricLoaderImpl.INSTANCE.setModLoaded("fabric-api", true);
		FabricLoaderImpl.INSTANCE.setModLoaded("cobblemon", true);

		// The client: a player, a world, a window and a font.
		mc = class_310.method_1551();
		mc.field_1724 = new class_746(new GameProfile(ASH, "Ash"));
		mc.field_1687 = new class_638();
		mc.field_1704 = new class_1041(1280, 720, 2.0);
		mc.field_1772 = new class_327();

		// Cobblemon's data: the species and moves of this battle.
		Species garchomp = species("Garchomp", new int[]{108, 130, 95, 80, 85, 102}, ElementalTypes.DRAGON, ElementalTypes.GROUND);
		Species pikachu = species("Pikachu", new int[]{35, 55, 40, 50, 50, 90}, ElementalTypes.ELECTRIC);
		Species gengar = species("Gengar", new int[]{60, 65, 60, 130, 75, 110}, ElementalTypes.GHOST, ElementalTypes.POISON);
		Species snorlax = species("Snorlax", new int[]{160, 110, 65, 65, 110, 30}, ElementalTypes.NORMAL);
		move("swordsdance", ElementalTypes.NORMAL, DamageCategories.STATUS, 0, 20);
		move("stealthrock", ElementalTypes.ROCK, DamageCategories.STATUS, 0, 20);
		move("sandstorm", ElementalTypes.ROCK, DamageCategories.STATUS, 0, 10);
		move("earthquake", ElementalTypes.GROUND, DamageCategories.PHYSICAL, 100, 10);
		move("thunderbolt", ElementalTypes.ELECTRIC, DamageCategories.SPECIAL, 90, 15);
		move("shadowball", ElementalTypes.GHOST, DamageCategories.SPECIAL, 80, 15);
		move("sludgebomb", ElementalTypes.POISON, DamageCategories.SPECIAL, 90, 10);
		move("bodyslam", ElementalTypes.NORMAL, DamageCategories.PHYSICAL, 85, 15);

		// The local party.
		Pokemon chomp = partyMember(garchomp, 78, "roughskin", "swordsdance", "stealthrock", "sandstorm", "earthquake");
		Pokemon pika = partyMember(pikachu, 70, "static", "thunderbolt");
		var party = Cobblemon.INSTANCE.getStorage().getParty(ASH, mc.field_1687.method_30349());
		party.add(chomp);
		party.add(pika);

		// Cobblemon's own HUD part: the battle tiles, drawn before the other mods' HUD callbacks.
		HudRenderCallback.EVENT.register((graphics, tickCounter) -> drawBattleTiles(graphics, tickCounter.method_60637(false)));

		// Start the mod as Fabric Loader does: the client entrypoint that fabric.mod.json names.
		JsonObject modJson = readJson("fabric.mod.json");
		String entrypoint = modJson.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
		System.out.println("Starting " + modJson.get("id").getAsString() + " through " + entrypoint);
		((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();

		// The battle: Ash's Garchomp against trainer Blue's Gengar.
		battle = new ClientBattle(UUID.randomUUID(), new BattleFormat(BattleTypes.SINGLES));
		ash = new ClientBattleActor("p1", class_2561.method_43470("Ash"), ASH, ActorType.PLAYER);
		party.forEach(ash.getPokemon()::add);
		ash.addActive(new ClientBattlePokemon(chomp.getUuid(), class_2561.method_43470("Garchomp"), garchomp, chomp.getLevel(),
				Gender.MALE, chomp.getCurrentHealth(), chomp.getMaxHealth(), true));
		battle.getSide1().addActor(ash);
		blue = new ClientBattleActor("p2", class_2561.method_43470("Blue"), BLUE, ActorType.NPC);
		blue.addActive(new ClientBattlePokemon(UUID.randomUUID(), class_2561.method_43470("Gengar"), gengar, 76, Gender.MALE,
				1.0f, 1.0f, false));
		battle.getSide2().addActor(blue);
		CobblemonClient.INSTANCE.setBattle(battle);
		BattleGUI screen = new BattleGUI();
		mc.method_1507(screen);
		ScreenEvents.fireInit(mc, screen, mc.method_22683().method_4486(), mc.method_22683().method_4502());

		messages(translatable("cobblemon.battle.switch", text("Ash"), text("Garchomp")),
				translatable("cobblemon.battle.switch", text("Blue"), text("Gengar")));
		ticks(20);
		frame("Battle start");

		// Turn 1: Swords Dance, then Shadow Ball.
		messages(translatable("cobblemon.battle.turn", text("1")),
				translatable("cobblemon.battle.used_move", ownGarchomp(), translatable("cobblemon.move.swordsdance")),
				translatable("cobblemon.battle.boost.sharp", ownGarchomp(), translatable("cobblemon.stat.attack.name")),
				translatable("cobblemon.battle.used_move", theirs("Gengar"), translatable("cobblemon.move.shadowball")));
		health("p1a", 198f);
		ticks(20);
		frame("Turn 1");

		// Turn 2: Stealth Rock on Blue's side; Garchomp whips up a sandstorm; Sludge Bomb.
		messages(translatable("cobblemon.battle.turn", text("2")),
				translatable("cobblemon.battle.used_move", ownGarchomp(), translatable("cobblemon.move.stealthrock")),
				translatable("cobblemon.battle.sidestart.opponent.stealthrock", text("Blue")),
				translatable("cobblemon.battle.used_move", theirs("Gengar"), translatable("cobblemon.move.sludgebomb")));
		health("p1a", 121f);
		messages(translatable("cobblemon.battle.weather.sandstorm.start"));
		ticks(20);
		frame("Turn 2");

		// Turn 3: Earthquake knocks Gengar out; Blue sends Snorlax into the rocks.
		messages(translatable("cobblemon.battle.turn", text("3")),
				translatable("cobblemon.battle.used_move", ownGarchomp(), translatable("cobblemon.move.earthquake")),
				translatable("cobblemon.battle.supereffective"));
		health("p2a", 0f);
		messages(translatable("cobblemon.battle.fainted", theirs("Gengar")),
				translatable("cobblemon.battle.switch", text("Blue"), text("Snorlax")));
		blue.getActivePokemon().get(0).setBattlePokemon(new ClientBattlePokemon(UUID.randomUUID(), class_2561.method_43470("Snorlax"),
				snorlax, 78, Gender.MALE, 1.0f, 1.0f, false));
		messages(translatable("cobblemon.battle.damage.stealthrock", theirs("Snorlax")));
		health("p2a", 0.88f);
		ticks(20);
		frame("Turn 3");

		// Turn 4: Body Slam, then Earthquake: Blue is out of Pokémon.
		messages(translatable("cobblemon.battle.turn", text("4")),
				translatable("cobblemon.battle.used_move", theirs("Snorlax"), translatable("cobblemon.move.bodyslam")));
		health("p1a", 40f);
		messages(translatable("cobblemon.battle.used_move", ownGarchomp(), translatable("cobblemon.move.earthquake")));
		health("p2a", 0f);
		messages(translatable("cobblemon.battle.fainted", theirs("Snorlax")),
				translatable("cobblemon.battle.win", text("Ash")));
		ticks(20);
		frame("Turn 4");

		// The battle ends: Cobblemon drops the battle and closes its screen.
		CobblemonClient.INSTANCE.setBattle(null);
		mc.method_1507(null);
		ticks(20);
		frame("After the battle");

		Path recaps = gameDir.resolve("cobblemon-battle-logs").resolve("recaps");
		System.out.println("== What the mod wrote: " + recaps);
		if (Files.isDirectory(recaps)) {
			try (Stream<Path> files = Files.list(recaps)) {
				for (Path file : files.sorted().toList()) {
					System.out.println("-- " + file.getFileName());
					System.out.print(Files.readString(file));
				}
			}
		}

		// Mod Menu's part: its config button opens the screen of the "modmenu" entrypoint; one row flipped, then Done.
		String modMenu = modJson.getAsJsonObject("entrypoints").getAsJsonArray("modmenu").get(0).getAsString();
		System.out.println("== Settings, opened through " + modMenu);
		Path settings = FabricLoaderImpl.INSTANCE.getConfigDir().resolve("cobblemon-battle-extras.json");
		System.out.println("  enableTypeIcons in " + settings.getFileName() + ": " + readJson(settings).get("enableTypeIcons"));
		mc.method_1507(((ModMenuApi) Class.forName(modMenu).getDeclaredConstructor().newInstance()).getModConfigScreenFactory().create(mc.field_1755));
		print("Settings screen, clicking Type icons", click("Type icons: "));
		click("Done");
		System.out.println("  enableTypeIcons in " + settings.getFileName() + " after Done: " + readJson(settings).get("enableTypeIcons"));
	}

	// ---- Host data

	private static Species species(String name, int[] base, ElementalType... types) {
		Species s = new Species(name, Map.of(Stats.HP, base[0], Stats.ATTACK, base[1], Stats.DEFENCE, base[2],
				Stats.SPECIAL_ATTACK, base[3], Stats.SPECIAL_DEFENCE, base[4], Stats.SPEED, base[5]));
		s.getStandardForm().setTypes(types);
		PokemonSpecies.register(s);
		return s;
	}

	private static void move(String id, ElementalType type, DamageCategory category, double power, int pp) {
		Moves.register(new MoveTemplate(id, type, category, power, 0, pp).setAccuracy(100));
	}

	private static Pokemon partyMember(Species species, int level, String ability, String... moves) {
		Pokemon p = new Pokemon();
		p.setSpecies(species);
		p.setLevel(level);
		p.setAbility(new Ability(new AbilityTemplate(ability)));
		for (String id : moves) p.getMoveSet().add(new Move(Moves.getByName(id), Moves.getByName(id).getPp()));
		p.setCurrentHealth(p.getMaxHealth());
		return p;
	}

	private static JsonObject readJson(Path file) throws Exception {
		return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
	}

	private static JsonObject readJson(String resource) throws Exception {
		try (InputStream in = ExampleBattle.class.getResourceAsStream("/" + resource)) {
			if (in == null) throw new IllegalStateException(resource + " not on the classpath");
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	// ---- Texts as Cobblemon's server sends them

	private static class_2561 text(String s) {
		return class_2561.method_43470(s);
	}

	private static class_2561 translatable(String key, Object... args) {
		return class_2561.method_43469(key, args);
	}

	private static class_2561 ownGarchomp() {
		return text("Garchomp");
	}

	private static class_2561 theirs(String species) {
		return translatable("cobblemon.battle.owned_pokemon", text("Blue"), text(species));
	}

	// ---- The host at work

	/** One battle-message packet through Cobblemon's handler. */
	private static void messages(class_2561... lines) {
		BattleMessageHandler.INSTANCE.handle(new BattleMessagePacket(List.of(lines)), mc);
		for (class_2561 line : lines) System.out.println("  > " + line.getString());
	}

	/** One health packet through Cobblemon's handler. */
	private static void health(String pnx, float newHealth) {
		BattleHealthChangeHandler.INSTANCE.handle(new BattleHealthChangePacket(pnx, newHealth, null), mc);
		System.out.println("  > [health " + pnx + " -> " + newHealth + "]");
	}

	private static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			if (mc.field_1687 != null) mc.field_1687.tick();
			if (mc.field_1755 != null) mc.field_1755.method_25393();
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
		}
	}

	/** Cobblemon's battle overlay: one tile per active Pokémon, the player's on the left. */
	private static void drawBattleTiles(class_332 graphics, float tickDelta) {
		ClientBattle current = CobblemonClient.INSTANCE.getBattle();
		if (current == null) return;
		BattleOverlay overlay = CobblemonClient.INSTANCE.getBattleOverlay();
		int rank = 0;
		for (ActiveClientBattlePokemon active : current.getSide1().getActiveClientBattlePokemon()) {
			overlay.drawTile(graphics, tickDelta, active, true, rank++, PokedexEntryProgress.CAUGHT, false, false, false);
		}
		rank = 0;
		for (ActiveClientBattlePokemon active : current.getSide2().getActiveClientBattlePokemon()) {
			overlay.drawTile(graphics, tickDelta, active, false, rank++, PokedexEntryProgress.CAUGHT, false, false, false);
		}
	}

	/** One frame: the HUD, then the open screen and what runs after it; prints the text drawn. */
	private static void frame(String title) {
		System.out.println("== " + title);
		class_332 hud = new class_332();
		HudRenderCallback.EVENT.invoker().onHudRender(hud, class_9779.of(0f));
		print("HUD", hud);
		class_437 screen = mc.field_1755;
		if (screen != null) {
			class_332 gui = new class_332();
			screen.method_25394(gui, 0, 0, 0f);
			ScreenEvents.afterRender(screen).invoker().afterRender(screen, gui, 0, 0, 0f);
			print("Battle screen", gui);
		}
	}

	/** Renders the open screen, scrolling its list until the label is drawn inside it, and clicks the label; gives that frame. */
	private static class_332 click(String label) {
		class_437 screen = mc.field_1755;
		for (int i = 0; i < 400; i++) {
			class_332 gui = new class_332();
			screen.method_25394(gui, 0, 0, 0f);
			class_332.Drawn clip = null;
			for (class_332.Drawn d : gui.drawn) {
				if (d.kind().equals("scissor")) clip = d.text().equals("on") ? d : null;
				else if (d.kind().equals("text") && d.text().equals(label) && (clip == null || d.y1() >= clip.y1() && d.y2() <= clip.y2())) {
					screen.method_25402(d.x1() + 1, d.y1() + 1, 0);
					return gui;
				}
			}
			screen.method_25401(screen.field_22789 / 2.0, screen.field_22790 / 2.0, 0, -1);
		}
		throw new IllegalStateException("no " + label + " drawn");
	}

	/** The text drawn, one line per run of words on the same row, and the mod's textures. */
	private static void print(String what, class_332 graphics) {
		List<String> lines = new ArrayList<>();
		StringBuilder row = null;
		float rowY = 0;
		float rowEnd = 0;
		for (class_332.Drawn d : graphics.drawn) {
			if (d.kind().equals("text") && !d.text().isBlank()) {
				if (row != null && d.y1() == rowY && d.x1() >= rowEnd - 1 && d.x1() - rowEnd <= 8) {
					if (d.x1() - rowEnd >= 3 && !row.toString().endsWith(" ")) row.append(' ');
					row.append(d.text());
				} else {
					if (row != null) lines.add(row.toString());
					row = new StringBuilder(String.format("    (%4.0f,%4.0f) %s", d.x1(), d.y1(), d.text()));
					rowY = d.y1();
				}
				rowEnd = d.x2();
			} else if (d.kind().equals("texture") && d.text().startsWith("cobblemon-battle-extras:")) {
				if (row != null) lines.add(row.toString());
				row = null;
				lines.add(String.format("    (%4.0f,%4.0f) [%s]", d.x1(), d.y1(), d.text().substring(0, d.text().indexOf(' '))));
			}
		}
		if (row != null) lines.add(row.toString());
		System.out.println("  " + what + ":" + (lines.isEmpty() ? " nothing drawn" : ""));
		lines.forEach(System.out::println);
	}
}
