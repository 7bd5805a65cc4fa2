// Stand-in for Cobblemon 1.7 (host): a Pokémon description such as "charizard level=50", which create() turns into a Pokémon.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.Locale;

import net.minecraft.class_2960;

public class PokemonProperties {
	private String species;
	private Integer level;

	/** Space-separated: a bare word (or species=) names the species; level= (or lvl=) sets the level. */
	public static PokemonProperties parse(String text) {
		PokemonProperties p = new PokemonProperties();
		for (String token : text.trim().split("\\s+")) {
			int eq = token.indexOf('=');
			String key = eq < 0 ? "species" : token.substring(0, eq).toLowerCase(Locale.ROOT);
			String value = eq < 0 ? token : token.substring(eq + 1);
			switch (key) {
				case "species" -> p.species = value;
				case "level", "lvl" -> p.level = Integer.parseInt(value);
				default -> { }
			}
		}
		return p;
	}

	/** "ns:path" or a bare name, as given. */
	public String getSpecies() {
		return species;
	}

	/** Sets on the Pokémon what these properties name; unknown species are skipped. */
	public void apply(Pokemon pokemon) {
		if (species != null) {
			Species s = species.contains(":")
					? PokemonSpecies.getByIdentifier(class_2960.method_60654(species))
					: PokemonSpecies.getByName(species.toLowerCase(Locale.ROOT));
			if (s != null) pokemon.setSpecies(s);
		}
		if (level != null) pokemon.setLevel(level);
	}

	/** A new Pokémon with these properties and its level-up moves (which may throw, see Pokemon.initializeMoveset). */
	public Pokemon create() {
		Pokemon pokemon = new Pokemon();
		apply(pokemon);
		pokemon.initializeMoveset();
		return pokemon;
	}
}
