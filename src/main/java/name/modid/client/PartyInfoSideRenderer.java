package name.modid.client;

import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.platform.Services;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7923;

/**
 * The player's party strip on the battle screen (portraits or balls, fainted marks, the active ones
 * outlined, a hover line), the lookup of party Pokémon behind battle Pokémon, and the panel data of
 * the player's own Pokémon.
 */
public final class PartyInfoSideRenderer {
	private PartyInfoSideRenderer() {}

	/**
	 * One strip slot, shared with the opponent strip: a portrait when {@code portrait} and the species
	 * is known, else the ball, else "?".
	 */
	record Slot(Species species, FloatingState state, String ball, boolean portrait, boolean fainted, boolean active, String hover) {}

	private static final class_2960 TYPE_SHEET = class_2960.method_60654("cobblemon:textures/gui/types.png");
	private static final String[] STAT_KEYS = {"attack", "defense", "special-attack", "special-defense", "speed"};
	private static final Stat[] STATS = {Stats.ATTACK, Stats.DEFENCE, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED};

	private static int[] lastStripBounds;
	private static Object trackedBattle;
	/** Party Pokémon seen fainting in the current battle; their health may lag behind. */
	private static final Set<UUID> FAINTED = ConcurrentHashMap.newKeySet();

	static String norm(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	public static void init() {
		Services.EVENTS.registerScreenRender((screen, gui, mouseX, mouseY, tickDelta) -> {
			// Set again only by a strip drawn on the battle screen.
			lastStripBounds = null;
			try {
				if (screen != null && screen.getClass().getName().contains("BattleGUI")) render(gui, mouseX, mouseY, tickDelta);
			} catch (Throwable ignored) {}
		});
	}

	/** {x, y, w, h} of the strip drawn last frame, or null when none was drawn. */
	public static int[] getLastStripBounds() {
		return lastStripBounds;
	}

	private static void checkBattle() {
		Object b = CobblemonClient.INSTANCE.getBattle();
		if (b != trackedBattle) {
			trackedBattle = b;
			FAINTED.clear();
		}
	}

	// ── battle messages ──────────────────────────────────────────────────

	/** Faints: player Pokémon are remembered by UUID, opponent ones go to the opponent strip. */
	public static void onBattleMessage(String key, Object[] args) {
		try {
			if (!"cobblemon.battle.fainted".equals(key) || args == null || args.length == 0) return;
			checkBattle();
			String[] who = BattleMessageSubscriber.resolvePokemonSideAndSpecies(args, 0);
			if (who == null || who[1] == null) return;
			if ("opponent".equals(who[0])) {
				OpponentInfoSideRenderer.markFainted(who[1]);
				return;
			}
			if (!"player".equals(who[0])) return;
			Pokemon fainted = null;
			ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
			// The active one of that species first, so a duplicate on the bench stays untouched.
			for (ActiveClientBattlePokemon active : PinnedInfoPanelRenderer.collectActives(BattleSideHelper.getPlayerSide(battle))) {
				ClientBattlePokemon bp = active.getBattlePokemon();
				if (norm(bp.getSpecies().getName()).equals(norm(who[1]))) {
					fainted = findPartyPokemonForBattlePokemon(bp);
					if (fainted != null) break;
				}
			}
			if (fainted == null) {
				for (Pokemon p : party(battle)) {
					if (p != null && !FAINTED.contains(p.getUuid()) && norm(p.getSpecies().getName()).equals(norm(who[1]))) {
						fainted = p;
						break;
					}
				}
			}
			if (fainted != null) FAINTED.add(fainted.getUuid());
		} catch (Throwable ignored) {}
	}

	public static boolean isTrackedFainted(Pokemon p) {
		checkBattle();
		return p != null && p.getUuid() != null && FAINTED.contains(p.getUuid());
	}

	/** The local party Pokémon with the battle Pokémon's UUID, else null. */
	public static Pokemon findPartyPokemonForBattlePokemon(ClientBattlePokemon bp) {
		if (bp == null || bp.getUuid() == null) return null;
		for (Pokemon p : LocalBattlePartyTracker.getLocalPartySnapshot()) {
			if (p != null && bp.getUuid().equals(p.getUuid())) return p;
		}
		return null;
	}

	// ── party ────────────────────────────────────────────────────────────

	/** The local player's battle team: its actor's Pokémon, else the party snapshot. */
	static List<Pokemon> party(ClientBattle battle) {
		List<Pokemon> team = new ArrayList<>();
		ClientBattleSide side = BattleSideHelper.getPlayerSide(battle);
		if (side != null) {
			for (ClientBattleActor actor : side.getActors()) {
				if (!BattleSideHelper.isLocalPlayerActor(actor) || actor.getPokemon() == null) continue;
				for (Pokemon p : actor.getPokemon()) if (p != null) team.add(p);
			}
		}
		if (team.isEmpty()) {
			for (Pokemon p : LocalBattlePartyTracker.getLocalPartySnapshot()) if (p != null) team.add(p);
		}
		return team.size() > 6 ? team.subList(0, 6) : team;
	}

	private static boolean isFainted(Pokemon p) {
		return p.getCurrentHealth() <= 0 || isTrackedFainted(p);
	}

	/** Fainted flag per team slot, for the count row above the tiles. */
	static boolean[] slotFaints(ClientBattle battle) {
		List<Pokemon> team = party(battle);
		boolean[] out = new boolean[team.size()];
		for (int i = 0; i < out.length; i++) out[i] = isFainted(team.get(i));
		return out;
	}

	// ── strip ────────────────────────────────────────────────────────────

	private static void render(class_332 gui, int mouseX, int mouseY, float tickDelta) {
		if (!BattleExtrasConfig.isPlayerPartyInfoSlotsEnabled()) return;
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		// While spectating, SpectatorStripRenderer draws this side.
		if (battle == null || battle.getMinimised() || BattleSideHelper.isSpectating(battle)) return;
		if (BattleOpacityHelper.getBattleOpacity() <= 0.01f) return;
		checkBattle();
		List<Pokemon> team = party(battle);
		if (team.isEmpty()) return;

		List<ActiveClientBattlePokemon> actives = PinnedInfoPanelRenderer.collectActives(BattleSideHelper.getPlayerSide(battle));
		boolean portraits = ExtrasPlusConfig.get().portraitsInsteadOfBalls;
		List<Slot> slots = new ArrayList<>();
		for (Pokemon p : team) {
			ClientBattlePokemon bp = null;
			for (ActiveClientBattlePokemon a : actives) {
				if (p.getUuid() != null && p.getUuid().equals(a.getBattlePokemon().getUuid())) bp = a.getBattlePokemon();
			}
			boolean fainted = isFainted(p);
			String name = p.getDisplayName(false).getString();
			String hover = name + (fainted ? " (fainted)" : bp != null ? " (in battle)"
					: " " + p.getCurrentHealth() + "/" + p.getMaxHealth() + " HP");
			String ball = "poke_ball";
			try { ball = p.getCaughtBall().getName().toString(); } catch (Throwable ignored) {}
			slots.add(new Slot(p.getSpecies(), bp != null ? bp.getState() : null, ball, portraits, fainted, bp != null, hover));
		}

		class_310 mc = class_310.method_1551();
		int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
		boolean horiz = BattleExtrasConfig.isPlayerPartyInfoSlotsHorizontalLayout();
		int w = horiz ? slots.size() * 25 + 1 : 26;
		int h = horiz ? 24 : slots.size() * 23 + 1;
		int x = clamp(BattleExtrasConfig.getPartyInfoPanelOffsetX(), 0, sw - w);
		int y = clamp(Math.max(4, (sh - h) / 2 - 24) + BattleExtrasConfig.getPartyInfoPanelOffsetY(), 0, sh - h);
		drawStrip(gui, slots, x, y, w, h, horiz, mouseX, mouseY, tickDelta);
		lastStripBounds = new int[]{x, y, w, h};
	}

	static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(Math.max(lo, hi), v));
	}

	/**
	 * Draws a strip of slots at 25 px (across) or 23 px (down) pitch, as SpectatorStripRenderer does,
	 * with the hover line of the slot under the cursor.
	 */
	static void drawStrip(class_332 context, List<Slot> slots, int x, int y, int w, int h, boolean horiz,
			int mouseX, int mouseY, float tickDelta) {
		float opacity = BattleOpacityHelper.getBattleOpacity();
		if (!UltraTileRenderer.drawThemedStrip(context, x, y, w, h, slots.size(), horiz)) {
			UiStyle.current().frame(context, x, y, x + w, y + h, 0, opacity);
		}
		var tr = class_310.method_1551().field_1772;
		String hover = null;
		for (int i = 0; i < slots.size(); i++) {
			Slot s = slots.get(i);
			int sx = horiz ? x + i * 25 : x;
			int sy = horiz ? y : y + i * 23;
			if (s.portrait() && s.species() != null) {
				try { CustomBattleTileRenderer.renderSharedPosablePortrait(context, s.species(), s.state(), sx + 4, sy + 3, 18, false, tickDelta); }
				catch (Throwable ignored) {}
			} else if (s.ball() != null) {
				drawBallIcon(context, s.ball(), sx + 5, sy + 4, s.fainted(), opacity);
			} else {
				RenderSystem.enableBlend();
				AttachedPanelRenderer.text(context, tr, "?", sx + 11, sy + 8, 0xFF7A7A7A, 1f);
			}
			if (s.fainted()) {
				context.method_51448().method_22903();
				// Above the portrait model.
				context.method_51448().method_46416(0, 0, 300);
				UiStyle.fill(context, sx + 3, sy + 3, sx + 22, sy + 21, 0xAA000000);
				UltraFont.draw(context, tr, "✖", sx + 9, sy + 8, 0xFFDF5858, true);
				context.method_51448().method_22909();
			} else if (s.active()) {
				UiStyle.outline(context, sx + 2, sy + 2, sx + 23, sy + 22, 0xFFFFD84A);
			}
			if (s.hover() != null && mouseX >= sx && mouseX < sx + 25 && mouseY >= sy && mouseY < sy + 23) hover = s.hover();
		}
		if (hover != null) {
			SpectatorStripRenderer.drawHover(context, tr, hover, mouseX, mouseY, class_310.method_1551().method_22683().method_4486());
		}
	}

	/** The ball item's icon ("great_ball" is cobblemon:great_ball) when registered, else a drawn ball. */
	private static void drawBallIcon(class_332 gui, String ball, int x, int y, boolean fainted, float opacity) {
		class_2960 id = null;
		try {
			id = ball == null ? null : ball.contains(":") ? class_2960.method_60654(ball) : class_2960.method_60655("cobblemon", ball);
		} catch (Throwable ignored) {}
		if (id != null && !fainted && class_7923.field_41178.method_10250(id)) {
			gui.method_51427(new class_1799(class_7923.field_41178.method_10223(id)), x - 1, y - 1);
		} else {
			PokemonCountRenderer.drawBall(gui, x + 1, y + 1, 14, fainted, opacity);
		}
	}

	// ── panel data ───────────────────────────────────────────────────────

	/** Everything the move panel shows for one of the player's own Pokémon, from real party data. */
	public static PanelData collectPanelData(Pokemon p) {
		PanelData d = new PanelData();
		d.playerSide = true;
		d.partyPokemon = p;
		d.species = p.getSpecies();
		d.level = p.getLevel();
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		ClientBattlePokemon bp = null;
		for (ActiveClientBattlePokemon a : PinnedInfoPanelRenderer.collectActives(BattleSideHelper.getPlayerSide(battle))) {
			if (p.getUuid() != null && p.getUuid().equals(a.getBattlePokemon().getUuid())) bp = a.getBattlePokemon();
		}
		d.battlePokemon = bp;
		FormData form = bp != null ? FormAbilityHelper.effectiveBattleForm(bp, "player") : null;
		d.form = form != null ? form : p.getForm();

		// Ability: what the battle showed (Trace, Skill Swap...) wins over the party's own.
		ItemAbilityTracker.State st = bp != null ? ItemAbilityTracker.get("player", bp) : null;
		if (st != null && st.abilityName != null) {
			d.abilityText = st.abilityName;
			d.abilityId = st.abilityId != null ? norm(st.abilityId) : norm(st.abilityName);
			d.abilityNote = st.abilityNote;
			d.abilitySuppressed = st.abilitySuppressed;
		} else {
			AbilityTemplate override = bp != null ? FormAbilityHelper.battleFormAbilityOverride(p, bp) : null;
			String id = override != null ? override.getName() : p.getAbility().getTemplate().getName();
			String name = FormAbilityHelper.abilityDisplayNameFromId(norm(id));
			d.abilityId = norm(id);
			d.abilityText = name != null ? name : FormAbilityHelper.prettyId(id);
			d.abilitySuppressed = st != null && st.abilitySuppressed;
		}

		// Item: a loss seen in battle, else the tracked item, else the held stack.
		class_1799 held = p.heldItem();
		String heldName = held != null && !held.method_7960() ? held.method_7964().getString() : null;
		if (st != null && st.itemLost) {
			setLostItem(d, st, heldName);
		} else if (st != null && st.itemName != null) {
			d.itemText = st.itemName;
			d.itemKnown = true;
			d.itemStack = norm(st.itemName).equals(norm(heldName)) ? held : ItemLookup.byDisplayName(st.itemName);
		} else {
			d.itemText = heldName != null ? heldName : "No item";
			d.itemKnown = true;
			d.itemStack = heldName != null ? held : null;
		}

		// Stats: the real stat (a battle-only form's own), with the battle's stage applied.
		boolean battleForm = FormAbilityHelper.isBattleOnlyForm(d.form);
		for (int i = 0; i < STATS.length; i++) {
			int raw = battleForm ? SpeedTiers.computeOwnStat(p, d.form, STATS[i]) : p.getStat(STATS[i]);
			int stage = bp != null ? SpeedTiers.stageFor("player", bp, STAT_KEYS[i]) : 0;
			d.statValues[i] = Integer.toString(SpeedTiers.applyStage(raw, stage));
			d.statColors[i] = stage > 0 ? 0x7CFC7C : stage < 0 ? 0xFF6B6B : 0xF0F0F0;
		}

		// Moves with their current PP.
		for (Move m : p.getMoveSet().getMoves()) {
			if (m == null || d.moves.size() >= 4) continue;
			MoveTemplate t = m.getTemplate();
			String type = t.getElementalType() != null ? t.getElementalType().getName().toLowerCase(Locale.ROOT) : "normal";
			int max = m.getMaxPp();
			int ppColor = BattleCounters.ppColor(m.getCurrentPp(), max) & 0xFFFFFF;
			d.moves.add(new PanelData.MoveRow(t.getDisplayName().getString(), t.getName(), type,
					m.getCurrentPp() + "/" + max, ppColor, true));
		}

		addTypes(d, bp, "player");
		return d;
	}

	/** The item the battle saw lost (knocked off, eaten...); {@code fallback} when its name wasn't seen. */
	static void setLostItem(PanelData d, ItemAbilityTracker.State st, String fallback) {
		d.itemLost = true;
		d.itemLostReason = st.lostReason;
		d.itemText = st.lostItemName != null ? st.lostItemName : fallback;
		d.itemKnown = d.itemText != null;
		d.itemConsumed = "Eaten".equals(st.lostReason) || "Used up".equals(st.lostReason);
		d.itemStack = ItemLookup.byDisplayName(d.itemText);
	}

	/** Types as shown in battle (Tera, Soak...), else the form's. */
	static void addTypes(PanelData d, ClientBattlePokemon bp, String side) {
		List<ElementalType> types = List.of();
		try {
			if (bp != null) types = TypeIconRenderer.getDisplayTypes(bp, bp.getSpecies().getName(), side,
					bp.getUuid() != null ? bp.getUuid().toString() : null);
		} catch (Throwable ignored) {}
		if (types.isEmpty()) types = FormAbilityHelper.types(d.form);
		for (ElementalType t : types) if (t != null) d.types.add(t.getName().toLowerCase(Locale.ROOT));
	}

	/**
	 * The classic pinned panel for one of the player's own Pokémon at (x, y), its speed compared with
	 * the opponent's first active. Zones are recorded relative to the caller's origin.
	 */
	public static void renderPinnedPanel(class_332 gui, Pokemon p, int x, int y, List<PinnedHoverZone> zones) {
		PanelData d = collectPanelData(p);
		SpeedTiers.Report report = null;
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		List<ActiveClientBattlePokemon> opp = PinnedInfoPanelRenderer.collectActives(BattleSideHelper.getOpponentSide(battle));
		if (!opp.isEmpty()) {
			try { report = SpeedTiers.forOpponent(opp.get(0).getBattlePokemon(), d); } catch (Throwable ignored) {}
		}
		renderPanelAt(gui, d, report, x, y, zones);
	}

	/** Draws the attached panel translated to (x, y), shifting its zones by the same amount. */
	static void renderPanelAt(class_332 gui, PanelData d, SpeedTiers.Report report, int x, int y, List<PinnedHoverZone> zones) {
		List<PinnedHoverZone> local = new ArrayList<>();
		gui.method_51448().method_22903();
		gui.method_51448().method_46416(x, y, 0f);
		try {
			AttachedPanelRenderer.render(gui, d, report, local, BattleOpacityHelper.getBattleOpacity());
		} finally {
			gui.method_51448().method_22909();
		}
		for (PinnedHoverZone z : local) {
			zones.add(new PinnedHoverZone(z.x1() + x, z.y1() + y, z.x2() + x, z.y2() + y, z.kind(), z.id(), z.payload()));
		}
	}

	/**
	 * A type icon of {@code size} px from Cobblemon's type sheet, tinted by {@code brightness}
	 * (above 1 brightens, below dims) and faded by {@code opacity}.
	 */
	public static void drawTypeIcon(class_332 gui, int x, int y, String typeName, float opacity, float brightness, int size) {
		ElementalType type = typeName != null ? ElementalTypes.get(typeName) : null;
		if (type == null || size <= 0) return;
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		float b = Math.max(0f, brightness);
		gui.method_51422(b, b, b, Math.max(0f, Math.min(1f, opacity)));
		// Each type is a 36×36 cell on a 648×36 sheet (18 cells).
		gui.method_25293(TYPE_SHEET, x, y, size, size, type.getTextureXMultiplier() * 36, 0f, 36, 36, 648, 36);
		gui.method_51422(1f, 1f, 1f, 1f);
	}
}
