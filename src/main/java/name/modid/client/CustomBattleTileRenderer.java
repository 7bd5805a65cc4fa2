package name.modid.client;

import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.gui.GuiUtilsKt;
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Where the battle tiles sit on screen (Cobblemon's layout, including the compact and custom tiles),
 * and the Pokémon portrait the tiles and strips share.
 */
public final class CustomBattleTileRenderer {
	private CustomBattleTileRenderer() {}

	/** A tile's top-left corner and size in GUI pixels. */
	public record TilePlacement(float x, int y, int width, int height) {}

	private static final int EDGE_X = 12;
	private static final int TOP_Y = 10;
	private static final int TILE_WIDTH = 140;
	private static final int TILE_HEIGHT = 40;
	private static final int COMPACT_TILE_WIDTH = 128;
	private static final int COMPACT_TILE_HEIGHT = 28;
	private static final int COMPACT_RANK_STEP = 30;
	/** Compact tiles make room for the stat row drawn under each of them. */
	private static final int EXPANDED_COMPACT_RANK_STEP = 35;
	private static final int RANK_STEP = 40;
	/** The custom singles tile is taller than Cobblemon's. */
	private static final int CUSTOM_SINGLE_EXTRA_HEIGHT = 8;

	/** States for portraits drawn without a live battle Pokémon, one per species. */
	private static final Map<String, FloatingState> SHARED_STATES = new ConcurrentHashMap<>();

	/**
	 * The tile of {@code active}, ranked {@code rank} from the top on its side. Player tiles hug the
	 * left edge, opponent tiles the right edge; tiles of the second actor of a multi battle are pushed
	 * down by {@link BattleSideHelper#getCompactActorVerticalOffset}. Never null.
	 */
	public static TilePlacement calculateTilePlacement(class_310 mc, ClientBattle battle, ActiveClientBattlePokemon active,
			boolean left, int rank, boolean compact) {
		int screenWidth = mc.method_22683().method_4486();
		int width = compact ? COMPACT_TILE_WIDTH : TILE_WIDTH;
		int height = compact ? COMPACT_TILE_HEIGHT : TILE_HEIGHT;
		if (!compact && BattleExtrasConfig.useCustomTopBattleTiles()) height += CUSTOM_SINGLE_EXTRA_HEIGHT;
		int step = !compact ? RANK_STEP
				: BattleExtrasConfig.shouldUseExpandedCompactTileSpacing() ? EXPANDED_COMPACT_RANK_STEP : COMPACT_RANK_STEP;
		int y = TOP_Y + Math.max(0, rank) * step + BattleSideHelper.getCompactActorVerticalOffset(battle, active, left);
		float x = left ? EDGE_X : screenWidth - EDGE_X - width;
		return new TilePlacement(x, y, width, height);
	}

	/**
	 * Draws the species' portrait model into the {@code size}×{@code size} box at (x, y), clipped to
	 * the box. A null state uses one kept per species.
	 */
	public static void renderSharedPosablePortrait(class_332 g, Species species, FloatingState state, int x, int y, int size,
			boolean reversed, float partialTicks) {
		if (species == null || size <= 0) return;
		FloatingState s = state != null ? state
				: SHARED_STATES.computeIfAbsent(species.getName(), k -> new FloatingState());
		g.method_44379(x, y, x + size, y + size);
		try {
			var pose = g.method_51448();
			pose.method_22903();
			// The model is drawn around the box's bottom centre, at a scale that fits the box.
			pose.method_46416(x + size / 2.0f, y + size * 0.1f, 0f);
			GuiUtilsKt.drawPosablePortrait(species.getResourceIdentifier(), pose, size * 0.65f, 1.0f, reversed, s, partialTicks);
			pose.method_22909();
		} finally {
			g.method_44380();
		}
	}
}
