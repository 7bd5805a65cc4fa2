/*
 * Checks that team data stored for an actor's UUID is read back per slot as ball name, fainted
 * flag and short species name.
 */
package name.modid.client.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import name.modid.net.payload.PokemonTeamData;

import org.junit.jupiter.api.Test;

class TeamBallClientDataTest {
	@Test
	void keepsTheTeamSentForAnActor() {
		UUID rival = UUID.randomUUID();
		TeamBallClientData.setTeamData(rival, List.of(
				new PokemonTeamData(0, "alolan_vulpix", "", "great_ball", false),
				new PokemonTeamData(1, "rotom", "rotom_wash", "poke_ball", true)));

		assertEquals("great_ball", TeamBallClientData.getBallName(rival, 0));
		// Slot 5 was never sent and still reads poke_ball.
		assertEquals("poke_ball", TeamBallClientData.getBallName(rival, 5));
		assertTrue(TeamBallClientData.isFainted(rival, 1));
		assertFalse(TeamBallClientData.isFainted(rival, 0));
		// Species id alolan_vulpix gives A-Vulpix; rotom with form rotom_wash gives Rotom (Wash).
		assertEquals("A-Vulpix", TeamBallClientData.getSpeciesDisplayName(rival, 0));
		assertEquals("Rotom (Wash)", TeamBallClientData.getSpeciesDisplayName(rival, 1));
	}
}
