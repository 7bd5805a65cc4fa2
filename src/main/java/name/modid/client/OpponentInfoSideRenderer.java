package name.modid.client;

import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.client.net.TeamBallClientData;
import name.modid.platform.Services;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * The opponent's team strip on the battle screen and the panel data of opposing (or spectated)
 * actives, built from what the battle revealed.
 *
 * <p>The team comes from the team-ball data (sent by the server or synthesized from a captured team
 * preview); without it the strip lists the Pokémon seen so far. Unrevealed slots show their ball,
 * revealed ones a portrait when portraits are on.
 */
public final class OpponentInfoSideRenderer {
	private OpponentInfoSideRenderer() {}

	private static int[] lastStripBounds;
	private static Object trackedBattle;
	/** Opponents seen in this battle when there is no team data, by UUID or species, in order seen. */
	private static final Map<String, ClientBattlePokemon> SEEN = new LinkedHashMap<>();
	/** Normalized species seen fainting on the opponent side this battle. */
	private static final Set<String> FAINTED = ConcurrentHashMap.newKeySet();

	private static String norm(String s) {
		return PartyInfoSideRenderer.norm(s);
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
			SEEN.clear();
			FAINTED.clear();
		}
	}

	/**
	 * An opposing Pokémon of this species fainted: the first not yet fainted team slot of that
	 * species is marked in the team-ball data, and the species is remembered for the seen list.
	 */
	static void markFainted(String species) {
		checkBattle();
		String sp = norm(species);
		FAINTED.add(sp);
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		ClientBattleSide side = BattleSideHelper.getOpponentSide(battle);
		if (side == null) return;
		for (ClientBattleActor actor : side.getActors()) {
			UUID uuid = actor.getUuid();
			if (uuid == null || !TeamBallClientData.hasData(uuid)) continue;
			for (int slot : new TreeSet<>(TeamBallClientData.getTeamBalls(uuid).keySet())) {
				if (!TeamBallClientData.isFainted(uuid, slot) && speciesMatches(TeamBallClientData.getSpeciesName(uuid, slot), sp)) {
					TeamBallClientData.updateFaintStatus(uuid, slot, true);
					return;
				}
			}
		}
	}

	/** Species ids may carry a namespace ("cobblemon:charizard") or a form suffix after '_'. */
	private static boolean speciesMatches(String teamSpecies, String normSpecies) {
		if (teamSpecies == null) return false;
		String id = teamSpecies.toLowerCase(Locale.ROOT);
		int colon = id.indexOf(':');
		if (colon >= 0) id = id.substring(colon + 1);
		return norm(id).equals(normSpecies);
	}

	// ── team ─────────────────────────────────────────────────────────────

	private record Member(PartyInfoSideRenderer.Slot slot, boolean fainted) {}

	/** The opposing team as strip slots, at most six. Refreshes the revealed marks and the seen list. */
	private static List<Member> team(ClientBattle battle) {
		checkBattle();
		List<Member> out = new ArrayList<>();
		ClientBattleSide side = BattleSideHelper.getOpponentSide(battle);
		if (side == null) return out;
		// A fresh team preview becomes team-ball data for the matching actor here.
		TeamPreviewCapture.applyToBattle(battle, side);
		boolean portraits = ExtrasPlusConfig.get().portraitsInsteadOfBalls;
		boolean hideBalls = ServerConfigHolder.hideOpponentPokeballTypes();
		for (ClientBattleActor actor : side.getActors()) {
			List<ClientBattlePokemon> actives = new ArrayList<>();
			for (ActiveClientBattlePokemon a : actor.getActivePokemon()) {
				if (a != null && a.getBattlePokemon() != null) actives.add(a.getBattlePokemon());
			}
			UUID uuid = actor.getUuid();
			if (uuid != null && TeamBallClientData.hasData(uuid)) {
				for (int slot : new TreeSet<>(TeamBallClientData.getTeamBalls(uuid).keySet())) {
					String speciesId = TeamBallClientData.getSpeciesName(uuid, slot);
					ClientBattlePokemon bp = null;
					for (ClientBattlePokemon b : actives) {
						if (speciesMatches(speciesId, norm(b.getSpecies().getName()))) bp = b;
					}
					if (bp != null) TeamBallClientData.markRevealed(uuid, slot);
					TeamPreviewCapture.PreviewMon preview = TeamPreviewCapture.getPreviewMon(uuid, slot);
					boolean known = TeamBallClientData.isRevealed(uuid, slot) || preview != null;
					Species species = bp != null ? bp.getSpecies() : preview != null ? preview.species() : lookupSpecies(speciesId);
					boolean fainted = TeamBallClientData.isFainted(uuid, slot) || (bp != null && bp.getHpValue() <= 0);
					String name = TeamBallClientData.getSpeciesDisplayName(uuid, slot);
					String hover = !known ? "Not revealed yet"
							: (name != null ? name : species != null ? species.getName() : "?")
							+ (preview != null && preview.level() > 0 ? " Lv." + preview.level() : "")
							+ (fainted ? " (fainted)" : bp != null ? " (in battle)" : "");
					String ball = hideBalls ? "poke_ball" : TeamBallClientData.getBallName(uuid, slot);
					out.add(new Member(new PartyInfoSideRenderer.Slot(species, bp != null ? bp.getState() : null, ball,
							portraits && known, fainted, bp != null, hover), fainted));
				}
			} else {
				for (ClientBattlePokemon b : actives) {
					String key = b.getUuid() != null ? b.getUuid().toString() : norm(b.getSpecies().getName());
					SEEN.put(key, b);
				}
				int size = actor.getPokemon() != null ? actor.getPokemon().size() : 0;
				List<Member> own = new ArrayList<>();
				for (ClientBattlePokemon b : SEEN.values()) {
					if (b.getActor() != null && b.getActor() != actor) continue;
					boolean active = actives.contains(b);
					boolean fainted = (active && b.getHpValue() <= 0) || FAINTED.contains(norm(b.getSpecies().getName()));
					String hover = b.getDisplayName().getString() + (fainted ? " (fainted)" : active ? " (in battle)" : "");
					own.add(new Member(new PartyInfoSideRenderer.Slot(b.getSpecies(), b.getState(), "poke_ball",
							portraits, fainted, active, hover), fainted));
				}
				// Team members not seen yet are unknown slots.
				while (own.size() < size) {
					own.add(new Member(new PartyInfoSideRenderer.Slot(null, null, null, false, false, false, "Not revealed yet"), false));
				}
				out.addAll(own);
			}
		}
		return out.size() > 6 ? out.subList(0, 6) : out;
	}

	private static Species lookupSpecies(String speciesId) {
		if (speciesId == null) return null;
		String id = speciesId.toLowerCase(Locale.ROOT);
		int colon = id.indexOf(':');
		try {
			return PokemonSpecies.getByName(norm(colon >= 0 ? id.substring(colon + 1) : id));
		} catch (Throwable t) {
			return null;
		}
	}

	/** Fainted flag per opposing team slot, for the count row above the tiles. */
	static boolean[] slotFaints(ClientBattle battle) {
		List<Member> team = team(battle);
		boolean[] out = new boolean[team.size()];
		for (int i = 0; i < out.length; i++) out[i] = team.get(i).fainted();
		return out;
	}

	// ── strip ────────────────────────────────────────────────────────────

	private static void render(class_332 gui, int mouseX, int mouseY, float tickDelta) {
		if (!BattleExtrasConfig.isOpponentPartyInfoSlotsEnabled()) return;
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		if (battle == null || battle.getMinimised()) return;
		float opacity = BattleOpacityHelper.getBattleOpacity();
		if (opacity <= 0.01f) return;
		List<Member> team = team(battle);
		if (team.isEmpty()) return;
		List<PartyInfoSideRenderer.Slot> slots = new ArrayList<>();
		for (Member m : team) slots.add(m.slot());

		class_310 mc = class_310.method_1551();
		int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
		boolean horiz = BattleExtrasConfig.isOpponentPartyInfoSlotsHorizontalLayout();
		int w = horiz ? slots.size() * 25 + 1 : 26;
		int h = horiz ? 24 : slots.size() * 23 + 1;
		// The right edge, mirroring the player's strip.
		int x = PartyInfoSideRenderer.clamp(sw - w + BattleExtrasConfig.getOpponentInfoPanelOffsetX(), 0, sw - w);
		int y = PartyInfoSideRenderer.clamp(Math.max(4, (sh - h) / 2 - 24) + BattleExtrasConfig.getOpponentInfoPanelOffsetY(), 0, sh - h);
		PartyInfoSideRenderer.drawStrip(gui, slots, x, y, w, h, horiz, mouseX, mouseY, tickDelta);
		lastStripBounds = new int[]{x, y, w, h};

		if (BattleExtrasConfig.isGimmickUsageDisplayEnabled()) {
			drawGimmicks(gui, mc, x, y + h + 2, w, opacity);
		}
	}

	/** The gimmicks the opposing side has used this battle, one pill each under the strip. */
	private static void drawGimmicks(class_332 gui, class_310 mc, int x, int y, int w, float opacity) {
		List<String> used = GimmickUsageTracker.getUsedGimmicks("opponent");
		int py = y;
		for (String g : used) {
			String label = g.toUpperCase(Locale.ROOT);
			int pw = AttachedPanelRenderer.width(mc.field_1772, label, 0.5f) + 6;
			int px = x + w - pw;
			UiStyle.current().pill(gui, px, py, px + pw, py + 8, 0xFFB36BFF, opacity);
			AttachedPanelRenderer.text(gui, mc.field_1772, label, px + 3, py + 2, 0xFFFFFFFF, 0.5f);
			py += 10;
		}
	}

	// ── panel data ───────────────────────────────────────────────────────

	/**
	 * Panel data for an active from what the battle revealed: tracked or revealed ability (else the
	 * form's only ability, else unknown, listing the possible ones when enabled), tracked item,
	 * revealed moves with their counted PP, stat stages and the types shown in battle. Never null.
	 */
	public static PanelData collectPanelDataForActive(ClientBattle battle, ActiveClientBattlePokemon active) {
		PanelData d = new PanelData();
		ClientBattlePokemon bp = active != null ? active.getBattlePokemon() : null;
		if (bp == null) return d;
		String side = PinnedInfoPanelRenderer.collectActives(BattleSideHelper.getPlayerSide(battle)).contains(active) ? "player" : "opponent";
		d.playerSide = "player".equals(side);
		d.battlePokemon = bp;
		d.species = bp.getSpecies();
		d.level = bp.getLevel();
		FormData form = FormAbilityHelper.effectiveBattleForm(bp, side);
		d.form = form != null ? form : bp.getSpecies().getStandardForm();

		// Ability
		ItemAbilityTracker.State st = ItemAbilityTracker.get(side, bp);
		String revealed = "opponent".equals(side) ? BuildInference.revealedAbility(bp) : null;
		String single = FormAbilityHelper.singleFormAbilityId(d.species, d.form);
		if (st != null && st.abilityName != null) {
			d.abilityText = st.abilityName;
			d.abilityId = st.abilityId != null ? norm(st.abilityId) : norm(st.abilityName);
			d.abilityNote = st.abilityNote;
			d.abilitySuppressed = st.abilitySuppressed;
		} else if (revealed != null && !revealed.isBlank()) {
			String name = FormAbilityHelper.abilityDisplayNameFromId(norm(revealed));
			d.abilityId = norm(revealed);
			d.abilityText = name != null ? name : revealed;
		} else if (single != null && !single.isBlank()) {
			String name = FormAbilityHelper.abilityDisplayNameFromId(norm(single));
			d.abilityId = norm(single);
			d.abilityText = name != null ? name : FormAbilityHelper.prettyId(single);
		} else {
			d.abilityText = "???";
			d.abilityColor = 0xB0B0B0;
			List<String> possible = ExtrasPlusConfig.get().showPossibleAbilities
					? possibleAbilityIds(d.form) : List.of();
			if (!possible.isEmpty()) {
				List<String> names = new ArrayList<>();
				for (String id : possible) {
					String name = FormAbilityHelper.abilityDisplayNameFromId(norm(id));
					names.add(name != null ? name : FormAbilityHelper.prettyId(id));
				}
				d.abilityId = String.join(",", possible);
				d.abilityText = String.join(" / ", names);
				d.abilityColor = 0x8E8E8E;
			}
		}

		// Item
		String known = ItemAbilityTracker.knownItemName(side, bp);
		if (st != null && st.itemLost) {
			PartyInfoSideRenderer.setLostItem(d, st, null);
		} else if (known != null && !known.isEmpty()) {
			d.itemText = known;
			d.itemKnown = true;
			d.itemStack = ItemLookup.byDisplayName(known);
		}

		// Stats are unknown; the cells show the battle's stat stages.
		String[] keys = {"attack", "defense", "special-attack", "special-defense", "speed"};
		for (int i = 0; i < keys.length; i++) {
			int stage = SpeedTiers.stageFor(side, bp, keys[i]);
			if (stage != 0) {
				d.statValues[i] = (stage > 0 ? "+" : "") + stage;
				d.statColors[i] = stage > 0 ? 0x7CFC7C : 0xFF6B6B;
			}
		}

		// Moves revealed this battle, with the PP counted from their uses.
		if ("opponent".equals(side)) {
			for (String id : BuildInference.revealedMoves(bp)) {
				if (d.moves.size() >= 4) break;
				MoveTemplate t = Moves.getByName(id);
				String type = t != null && t.getElementalType() != null ? t.getElementalType().getName().toLowerCase(Locale.ROOT) : "normal";
				if (t != null) type = MovePower.opponentMoveType(id, type, bp);
				int[] left = BattleCounters.ppLeft(bp, id);
				String pp = left != null ? left[0] + "/" + left[1] : "";
				int ppColor = left != null ? BattleCounters.ppColor(left[0], left[1]) & 0xFFFFFF : 0xB8B8B8;
				d.moves.add(new PanelData.MoveRow(t != null ? t.getDisplayName().getString() : FormAbilityHelper.prettyId(id),
						id, type, pp, ppColor, true));
			}
		}

		PartyInfoSideRenderer.addTypes(d, bp, side);
		return d;
	}

	/** Ids of the abilities the form can have, each once, in the form's order. */
	private static List<String> possibleAbilityIds(FormData form) {
		List<String> ids = new ArrayList<>();
		if (form == null) return ids;
		try {
			for (PotentialAbility a : form.getAbilities()) {
				String id = a.getTemplate() != null ? norm(a.getTemplate().getName()) : "";
				if (!id.isEmpty() && !ids.contains(id)) ids.add(id);
			}
		} catch (Throwable ignored) {}
		return ids;
	}

	/**
	 * The classic pinned panel for an active at (x, y): opponents get their build inference and a
	 * speed comparison with the player's own first active.
	 */
	public static void renderPinnedPanelForActive(class_332 gui, ClientBattle battle, ActiveClientBattlePokemon active,
			int x, int y, List<PinnedHoverZone> zones) {
		PanelData d = collectPanelDataForActive(battle, active);
		SpeedTiers.Report report = null;
		if (!d.playerSide && d.battlePokemon != null) {
			try { d.inference = BuildInference.info(d.battlePokemon); } catch (Throwable ignored) {}
			PanelData mine = null;
			if (!BattleSideHelper.isSpectating(battle)) {
				List<ActiveClientBattlePokemon> own = PinnedInfoPanelRenderer.collectActives(BattleSideHelper.getPlayerSide(battle));
				Pokemon p = own.isEmpty() ? null : PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(own.get(0).getBattlePokemon());
				if (p != null) mine = PartyInfoSideRenderer.collectPanelData(p);
			}
			try { report = SpeedTiers.forOpponent(d.battlePokemon, mine); } catch (Throwable ignored) {}
		}
		PartyInfoSideRenderer.renderPanelAt(gui, d, report, x, y, zones);
	}
}
