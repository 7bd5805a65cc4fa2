package name.modid.client;

import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1799;

/**
 * Forms, their types and abilities, and readable names for ids.
 */
public final class FormAbilityHelper {
	/** Words of form names that only exist in battle (besides megas, which MegaDex recognises). */
	private static final Set<String> BATTLE_ONLY_WORDS = Set.of("primal", "gmax", "zen", "pirouette", "blade",
			"school", "busted", "gulping", "gorging", "noice", "hangry", "ultra", "complete", "sunny", "rainy",
			"snowy", "sunshine", "tera", "terastal", "stellar", "crowned", "hero");

	private FormAbilityHelper() {
	}

	private static String norm(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	/** The form's types; empty for a null form. */
	public static List<ElementalType> types(FormData form) {
		List<ElementalType> out = new ArrayList<>();
		if (form == null) return out;
		for (ElementalType t : form.getTypes()) {
			if (t != null) out.add(t);
		}
		return out;
	}

	/** Mega, Primal, Gigantamax and the other forms a Pokémon only takes in battle. False for null. */
	public static boolean isBattleOnlyForm(FormData form) {
		if (form == null) return false;
		if (MegaDex.letterOf(form) != null) return true;
		try {
			for (String word : form.getName().toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
				if (BATTLE_ONLY_WORDS.contains(word)) return true;
			}
		} catch (Throwable ignored) {
		}
		return false;
	}

	/**
	 * The form shown in battle: the one its aspects select, or the mega MegaTracker recorded from the
	 * battle messages when the aspects don't show it. Null without a battle Pokémon.
	 */
	public static FormData effectiveBattleForm(ClientBattlePokemon bp, String side) {
		if (bp == null || bp.getSpecies() == null) return null;
		Species species = bp.getSpecies();
		FormData form = null;
		try {
			form = species.getForm(bp.getState().getCurrentAspects());
		} catch (Throwable ignored) {
		}
		if (MegaDex.letterOf(form) == null) {
			String letter = MegaTracker.megaLetter(side, bp);
			if (letter != null) {
				for (FormData f : species.getForms()) {
					String l = MegaDex.letterOf(f);
					// A recorded "" (no X/Y seen) takes the species' first mega form.
					if (l != null && (l.equals(letter) || letter.isEmpty())) return f;
				}
			}
		}
		return form;
	}

	/** The species' form for these aspects. */
	public static FormData form(Species species, Set<String> aspects) {
		return species == null ? null : species.getForm(aspects);
	}

	/** The form's only possible ability, or null when it has several. */
	private static AbilityTemplate singleAbility(FormData form) {
		if (form == null) return null;
		AbilityTemplate only = null;
		for (PotentialAbility a : form.getAbilities()) {
			AbilityTemplate t = a.getTemplate();
			if (t == null || (only != null && norm(only.getName()).equals(norm(t.getName())))) continue;
			if (only != null) return null;
			only = t;
		}
		return only;
	}

	/**
	 * Id of the only ability the form (the standard form when null) can have; megas missing from
	 * the form data take MegaDex's ability. Null when there is more than one.
	 */
	public static String singleFormAbilityId(Species species, FormData form) {
		FormData f = form != null ? form : (species != null ? species.getStandardForm() : null);
		try {
			AbilityTemplate t = singleAbility(f);
			if (t != null) return t.getName();
		} catch (Throwable ignored) {
		}
		MegaDex.Entry mega = MegaDex.forForm(f);
		return mega != null && !mega.ability().isBlank() ? norm(mega.ability()) : null;
	}

	/**
	 * The ability forced on our active Pokémon by the battle-only form it took (a Mega's), or null
	 * when it is in its own form.
	 */
	public static AbilityTemplate battleFormAbilityOverride(Pokemon p, ClientBattlePokemon active) {
		FormData f = effectiveBattleForm(active, "player");
		if (f == null || !isBattleOnlyForm(f) || (p != null && f == p.getForm())) return null;
		return singleAbility(f);
	}

	/** The ability's name in the game language, or null when it can't be resolved. */
	public static String abilityDisplayNameFromId(String id) {
		BattleLogAbilityTooltipHelper.AbilityTooltipData data = BattleLogAbilityTooltipHelper.getTooltipData(id);
		return data == null || data.lines().isEmpty() ? null : data.lines().get(0).getString();
	}

	/**
	 * Readable name of a move, item or ability id ("occaberry" gives "Occa Berry"). Text that is
	 * already a display name (capitals or spaces) comes back unchanged.
	 */
	public static String prettyId(String id) {
		if (id == null || id.isBlank()) return id;
		if (!id.equals(id.toLowerCase(Locale.ROOT)) || id.contains(" ")) return id;
		try {
			MoveTemplate move = Moves.getByName(norm(id));
			if (move != null) return move.getDisplayName().getString();
			class_1799 item = ItemLookup.byDisplayName(id);
			if (item != null) return item.method_7964().getString();
			String ability = abilityDisplayNameFromId(id);
			if (ability != null) return ability;
		} catch (Throwable ignored) {
		}
		StringBuilder out = new StringBuilder();
		for (String word : id.split("[_\\-]+")) {
			if (word.isEmpty()) continue;
			if (out.length() > 0) out.append(' ');
			out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return out.toString();
	}
}
