package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * The row of party balls above a battle tile: one ball per team member, greyed once it has fainted.
 * Coordinates are those of Cobblemon's standard tiles (player tile ending at x 150, opponent tile
 * starting at screenWidth - 149, tiles starting at y 10); callers translate onto their own tiles.
 */
public final class PokemonCountRenderer {
	private PokemonCountRenderer() {}

	private static final int PLAYER_RIGHT_X = 148;
	private static final int OPPONENT_LEFT_PAD = 147;
	private static final int TOP_Y = 1;

	public static void drawPokemonCount(class_332 gui, ActiveClientBattlePokemon active, boolean left, boolean compact) {
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		if (battle == null || active == null) return;
		boolean[] fainted = left ? PartyInfoSideRenderer.slotFaints(battle) : OpponentInfoSideRenderer.slotFaints(battle);
		if (fainted.length == 0) return;
		float opacity = BattleOpacityHelper.getBattleOpacity();
		if (opacity <= 0.01f) return;

		int size = compact ? 6 : 8;
		int pitch = size + 1;
		int width = fainted.length * pitch - 1;
		int screenWidth = class_310.method_1551().method_22683().method_4486();
		int x = left ? PLAYER_RIGHT_X - width : screenWidth - OPPONENT_LEFT_PAD;
		int y = TOP_Y;
		if (BattleExtrasConfig.useCustomPokemonCountUi()) {
			UiStyle.current().frame(gui, x - 2, y - 1, x + width + 2, y + size + 1, 0, opacity);
		}
		for (int i = 0; i < fainted.length; i++) {
			// The player's row fills from the tile's inner edge, the opponent's mirrored.
			int slot = left ? i : fainted.length - 1 - i;
			drawBall(gui, x + i * pitch, y, size, fainted[slot], opacity);
		}
	}

	/** A small drawn ball: red over white with a dark band, all grey once fainted. */
	static void drawBall(class_332 gui, int x, int y, int size, boolean fainted, float opacity) {
		int top = fainted ? 0xFF5A5A5A : 0xFFE04848;
		int bottom = fainted ? 0xFF8A8A8A : 0xFFF2F2F2;
		int half = size / 2;
		UiStyle.rounded(gui, x, y, x + size, y + half, BattleOpacityHelper.applyOpacity(top, opacity));
		UiStyle.rounded(gui, x, y + half, x + size, y + size, BattleOpacityHelper.applyOpacity(bottom, opacity));
		UiStyle.fill(gui, x, y + half - 1, x + size, y + half, BattleOpacityHelper.applyOpacity(0xFF202020, opacity));
		int c = x + half - 1;
		UiStyle.fill(gui, c, y + half - 1, c + 2, y + half + 1, BattleOpacityHelper.applyOpacity(0xFF202020, opacity));
	}
}
