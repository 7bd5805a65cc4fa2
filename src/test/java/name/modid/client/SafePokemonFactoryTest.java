/*
 * Checks that SafePokemonFactory.create still yields a Pokemon when PokemonProperties.create
 * throws because a learnset names a move missing from Moves. The species is registered with one
 * known and one unknown level 1 move. The direct create is first shown to throw
 * IllegalArgumentException. The factory's result must then keep the species, level and stats that
 * follow from the base values.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SafePokemonFactoryTest {
	@Test
	void buildsThePokemonByHandWhenTheMovesetBuilderFails() {
		Moves.register(new MoveTemplate("thundershock", ElementalTypes.ELECTRIC, DamageCategories.SPECIAL, 40, 0, 30));
		Species pikachu = new Species("Pikachu", Map.of(Stats.HP, 35, Stats.ATTACK, 55, Stats.DEFENCE, 40,
				Stats.SPECIAL_ATTACK, 50, Stats.SPECIAL_DEFENCE, 50, Stats.SPEED, 90));
		pikachu.addLevelUpMove(1, "thundershock");
		pikachu.addLevelUpMove(1, "nuzzle"); // not in the move registry: create() fails in the MovesetBuilder
		PokemonSpecies.register(pikachu);
		PokemonProperties properties = PokemonProperties.parse("cobblemon:pikachu level=50");
		// Proves the failing path first, so the assertions below exercise the fallback.
		assertThrows(IllegalArgumentException.class, properties::create);

		Pokemon pokemon = SafePokemonFactory.create(properties);

		assertSame(pikachu, pokemon.getSpecies());
		assertEquals(50, pokemon.getLevel());
		// HP: 2 × 35 × 50 / 100 + 50 + 10 = 95. Speed: 2 × 90 × 50 / 100 + 5 = 95, as the standard
		// formulas give with zero IVs and EVs and a neutral nature.
		assertEquals(95, pokemon.getMaxHealth());
		assertEquals(95, pokemon.getStat(Stats.SPEED));
	}
}
