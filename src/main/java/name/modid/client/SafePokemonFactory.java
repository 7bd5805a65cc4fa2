/*
 * PokemonProperties.create() is guarded by a one-way switch. Once it is off, whether set by the
 * system property or by a failure, every later call builds the Pokémon by hand.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.Locale;

import net.minecraft.class_2960;

// Builds a Pokemon from properties; once create() has failed inside MovesetBuilder,
// it falls back to setting the species and applying the properties by hand.
public final class SafePokemonFactory {
    /**
     * It is volatile so that a flip made on one thread is seen by all. Boolean.getBoolean is true
     * only when the property is "true", in any case.
     */
    private static volatile boolean createBroken = Boolean.getBoolean("cbe.forceSafePokemon");

    private SafePokemonFactory() {
    }

    public static Pokemon create(PokemonProperties properties) {
        if (properties == null) {
            // A null argument gives a default Pokemon instead of throwing.
            return new Pokemon();
        }

        if (!createBroken) {
            try {
                return properties.create();
            } catch (IllegalArgumentException exception) {
                String message = exception.getMessage();
                // Any other failure, including one with no message, is rethrown unchanged and
                // leaves the switch on.
                if (message == null || !message.contains("MovesetBuilder")) {
                    throw exception;
                }
                createBroken = true;
            }
        }

        Pokemon pokemon = new Pokemon();
        try {
            String speciesName = properties.getSpecies();
            if (speciesName != null && !speciesName.isBlank()) {
                // A name containing ":" is treated as a namespaced identifier; any other name is
                // looked up lowercased.
                Species species = speciesName.contains(":")
                    ? PokemonSpecies.getByIdentifier(class_2960.method_60654(speciesName))
                    : PokemonSpecies.getByName(speciesName.toLowerCase(Locale.ROOT));
                if (species != null) {
                    pokemon.setSpecies(species);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            // The properties are applied even if the species lookup failed. Errors are swallowed,
            // so a partly filled Pokemon may be returned.
            properties.apply(pokemon);
        } catch (Throwable ignored) {
        }
        return pokemon;
    }
}
