package name.modid.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.pokemon.FormData;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Type icons beside each active Pokémon's battle tile, showing the types it has in battle (after
 * Terastallization, type changes, Burn Up, Roost and so on).
 */
public final class TypeIconRenderer {
	private static final class_2960 TYPE_SHEET = class_2960.method_60654("cobblemon:textures/gui/types.png");
	private static final int ICON_SIZE = 12;
	private static final int GAP = 2;

	private TypeIconRenderer() {
	}

	public static void init() {
		Services.EVENTS.registerHudRender((gui, tickDelta) -> {
			try {
				renderTypeIcons(gui);
			} catch (Throwable ignored) {
			}
		});
		CobblemonBattleInfoClient.debug("TypeIconRenderer initialized");
	}

	/**
	 * Draws the icons of every active Pokémon, stacked beside its tile on the screen-centre side.
	 * All type-icon drawing goes through here (UltraTileTypeIconsMixin cancels it for the ultra tile).
	 */
	public static void renderTypeIcons(class_332 gui) {
		if (!BattleExtrasConfig.isTypeIconsEnabled()) return;
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		if (battle == null) return;
		float opacity = BattleOpacityHelper.getBattleOpacity();
		if (opacity <= 0.01f) return;
		class_310 mc = class_310.method_1551();
		boolean compact = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;
		for (boolean left : new boolean[]{true, false}) {
			ClientBattleSide side = left ? BattleSideHelper.getPlayerSide(battle) : BattleSideHelper.getOpponentSide(battle);
			if (side == null) continue;
			int rank = 0;
			for (ClientBattleActor actor : side.getActors()) {
				for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
					ClientBattlePokemon bp = active.getBattlePokemon();
					if (bp == null) continue;
					CustomBattleTileRenderer.TilePlacement tile =
							CustomBattleTileRenderer.calculateTilePlacement(mc, battle, active, left, rank++, compact);
					List<ElementalType> types = getDisplayTypes(bp, bp.getSpecies().getName(),
							left ? "player" : "opponent", bp.getUuid() != null ? bp.getUuid().toString() : null);
					int x = left ? Math.round(tile.x()) + tile.width() + GAP : Math.round(tile.x()) - GAP - ICON_SIZE;
					int y = tile.y() + GAP;
					for (ElementalType type : types) {
						drawIcon(gui, type, x, y, opacity);
						y += ICON_SIZE + 1;
					}
				}
			}
		}
	}

	private static void drawIcon(class_332 gui, ElementalType type, int x, int y, float opacity) {
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		gui.method_51422(1f, 1f, 1f, opacity);
		// Each type is a 36×36 cell of the 648×36 sheet, in Cobblemon's type order.
		gui.method_25293(TYPE_SHEET, x, y, ICON_SIZE, ICON_SIZE, type.getTextureXMultiplier() * 36, 0f, 36, 36, 648, 36);
		gui.method_51422(1f, 1f, 1f, 1f);
	}

	/** The type by name, lowercase or display form; null when unknown. */
	public static ElementalType stringToElementalType(String name) {
		return name == null || name.isBlank() ? null : ElementalTypes.get(name.trim());
	}

	/**
	 * The types {@code side}'s {@code bp} has in battle, from the battle messages' records under
	 * {@code species} (display or normalised name; the records are keyed by side and name, so
	 * {@code uuid} is not needed). Never null; empty for a Pokémon left typeless.
	 */
	public static List<ElementalType> getDisplayTypes(ClientBattlePokemon bp, String species, String side, String uuid) {
		return displayTypes(bp, species, side, true);
	}

	private static List<ElementalType> displayTypes(ClientBattlePokemon bp, String species, String side, boolean followReflect) {
		List<ElementalType> types = new ArrayList<>();
		if (bp == null) return types;
		String name = species != null && !species.isBlank() ? species : bp.getSpecies().getName();

		// A Terastallized Pokémon has its Tera type alone (Stellar, not a type, keeps its own).
		ElementalType tera = stringToElementalType(BattleMessageSubscriber.getTeraType(side, name));
		if (tera != null) {
			types.add(tera);
			return types;
		}

		// The form it has in battle: a Mega's, or Meloetta's current one.
		FormData form = FormAbilityHelper.effectiveBattleForm(bp, side);
		if (form == null) form = bp.getSpecies().getStandardForm();
		if ("meloetta".equals(MovePower.norm(bp.getSpecies().getName()))) {
			String meloetta = MovePower.norm(BattleMessageSubscriber.getMeloettaForm(side, name));
			for (FormData f : bp.getSpecies().getForms()) {
				if (!meloetta.isEmpty() && MovePower.norm(f.getName()).equals(meloetta)) form = f;
			}
		}
		types.addAll(FormAbilityHelper.types(form));
		List<String> megaTypes = BattleMessageSubscriber.getMegaTypes(side, name);
		if (!FormAbilityHelper.isBattleOnlyForm(form) && megaTypes != null && !megaTypes.isEmpty()) {
			types = named(megaTypes);
		}

		// Reflect Type copies the target's current types.
		String reflected = followReflect ? BattleMessageSubscriber.getReflectTypeTarget(side, name) : null;
		if (reflected != null) {
			List<ElementalType> copied = typesOfKey(reflected);
			if (!copied.isEmpty()) types = copied;
		}

		// Soak and the other type changes replace every type.
		String changed = BattleMessageSubscriber.getTransformedType(side, name);
		if (changed != null && stringToElementalType(changed) != null) types = named(List.of(changed));
		if (BattleMessageSubscriber.isSoaked(side, name)) types = named(List.of("water"));

		if (BattleMessageSubscriber.hasBurnedUp(side, name)) types.removeIf(t -> t.getName().equalsIgnoreCase("fire"));
		if (BattleMessageSubscriber.hasDoubleShocked(side, name)) types.removeIf(t -> t.getName().equalsIgnoreCase("electric"));
		// Roost drops Flying for the turn; a pure Flying type becomes Normal.
		if (BattleMessageSubscriber.isRoosted(side, name) && types.removeIf(t -> t.getName().equalsIgnoreCase("flying"))
				&& types.isEmpty()) {
			types.add(ElementalTypes.NORMAL);
		}

		// Forest's Curse and Trick-or-Treat add a type.
		ElementalType added = stringToElementalType(BattleMessageSubscriber.getAddedType(side, name));
		if (added != null && !types.contains(added)) types.add(added);
		return types;
	}

	private static List<ElementalType> named(List<String> names) {
		List<ElementalType> out = new ArrayList<>();
		for (String n : names) {
			ElementalType t = stringToElementalType(n);
			if (t != null && !out.contains(t)) out.add(t);
		}
		return out;
	}

	/** Types of the active Pokémon stored under a battle-message key ("opponent_garchomp"). */
	private static List<ElementalType> typesOfKey(String key) {
		String side = key.startsWith("player_") ? "player" : key.startsWith("opponent_") ? "opponent" : null;
		String name = side != null ? key.substring(side.length() + 1) : key;
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		if (battle == null) return List.of();
		for (String s : side != null ? new String[]{side} : new String[]{"player", "opponent"}) {
			ClientBattleSide battleSide = s.equals("player") ? BattleSideHelper.getPlayerSide(battle) : BattleSideHelper.getOpponentSide(battle);
			if (battleSide == null) continue;
			for (ActiveClientBattlePokemon active : battleSide.getActiveClientBattlePokemon()) {
				ClientBattlePokemon bp = active.getBattlePokemon();
				if (bp == null) continue;
				if (bp.getSpecies().getName().toLowerCase(Locale.ROOT).equals(name)
						|| bp.getDisplayName().getString().toLowerCase(Locale.ROOT).equals(name)) {
					return displayTypes(bp, bp.getSpecies().getName(), s, false);
				}
			}
		}
		return List.of();
	}
}
