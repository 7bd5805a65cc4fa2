/*
 * A mutable holder that panel-building code fills and the renderer reads. Fields start at
 * placeholder values ("???" ability, "?" stats, light grey colours, level 100, empty lists), and
 * the panel shows these until something fills them.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;

/** Everything the move panel renders. */
public final class PanelData {
    public boolean playerSide;
    public String abilityText = "???";
    public String abilityId;
    public int abilityColor = 0xDADADA;

    public String itemText;
    public class_1799 itemStack;
    public boolean itemKnown;
    public boolean itemConsumed;
    public boolean itemLost;
    public String itemLostReason;
    public boolean abilitySuppressed;
    public String abilityNote;

    /**
     * The three stat arrays are parallel: index i of labels, values and colours describes the same
     * stat, in ATK to SPE order.
     */
    public final String[] statLabels = {"ATK", "DEF", "SPA", "SPD", "SPE"};
    public final String[] statValues = {"?", "?", "?", "?", "?"};
    public final int[] statColors = {0xF0F0F0, 0xF0F0F0, 0xF0F0F0, 0xF0F0F0, 0xF0F0F0};

    public final List<MoveRow> moves = new ArrayList<>();

    /**
     * One row of the move list; known distinguishes confirmed moves from others.
     */
    public record MoveRow(String name, String id, String typeName, String ppText, int ppColor, boolean known) {}

    public final List<String> types = new ArrayList<>();

    public ClientBattlePokemon battlePokemon;
    public Pokemon partyPokemon;
    public Species species;
    public FormData form;
    public int level = 100;
    public BuildInference.Info inference;
    /** Computed threat analysis, or null. */
    public ThreatCalc.Report threats;
    /** Active field/side conditions chips. */
    public List<ModifierChips.Chip> modifiers = List.of();
}
