/*
 * Checks ability references in the battle log. A translation key turns into styled text whose
 * style carries the ability id to the tooltip; tooltip data falls back to built-in text when an
 * ability has no lang entry, and a name that is no ability gives null.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_2561;

import org.junit.jupiter.api.Test;

class BattleLogAbilityTooltipHelperTest {
	@Test
	void abilityReferenceCarriesItsIdToTheTooltip() {
		class_2561 reference = BattleLogAbilityTooltipHelper.tryCreateStyledAbilityReference(class_2561.method_43471("cobblemon.ability.intimidate"));
		assertEquals("Intimidate", reference.getString());

		// The id comes back from the reference's style, not its visible text, so the key
		// cobblemon.ability.intimidate round-trips to intimidate.
		String id = BattleLogAbilityTooltipHelper.parseAbilityId(reference.method_10866());
		assertEquals("intimidate", id);
		BattleLogAbilityTooltipHelper.AbilityTooltipData data = BattleLogAbilityTooltipHelper.getTooltipData(id);
		assertEquals("Intimidate", data.lines().get(0).getString());
		assertTrue(data.lines().size() > 3, "description wrapped below a blank line");
		// Each wrapped line holds at most 34 characters.
		for (class_2561 line : data.lines()) assertTrue(line.getString().length() <= 34);
	}

	@Test
	void abilitiesWithoutLangUseTheFallbackText() {
		BattleLogAbilityTooltipHelper.AbilityTooltipData data = BattleLogAbilityTooltipHelper.getTooltipData("Piercing Drill");
		assertEquals("Piercing Drill", data.lines().get(0).getString());
		// Index 2 is the first description line, below the name and a blank line.
		assertTrue(data.lines().get(2).getString().startsWith("When the Pok\u00e9mon uses contact"));
		assertNull(BattleLogAbilityTooltipHelper.getTooltipData("notanability"));
	}
}
