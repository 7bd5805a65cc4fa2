package name.modid.net.payload;

/**
 * One party slot as the team preview knows it: slot id, species, form, ball and whether it has
 * fainted.
 */
public record PokemonTeamData(int id, String species, String form, String ball, boolean isKO) {
}
