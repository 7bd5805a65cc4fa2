package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;

/**
 * Opacity of the battle HUD layers: Cobblemon's battle overlay opacity (it fades towards 0.5 while
 * the player is on standby) shaped by the "standby HUD transparency" setting.
 */
public final class BattleOpacityHelper {
	private BattleOpacityHelper() {}

	/**
	 * Mode 0 follows the overlay as is, mode 1 stretches its 0.5..1 range to 0..1 so the HUD fades out
	 * completely on standby, mode 2 keeps everything opaque.
	 */
	public static float getBattleOpacity() {
		int mode = BattleExtrasConfig.getStandbyHudTransparencyMode();
		if (mode == 2) return 1.0f;
		float overlay;
		try {
			overlay = CobblemonClient.INSTANCE.getBattleOverlay().getOpacity();
		} catch (Throwable t) {
			overlay = 1.0f;
		}
		overlay = clamp(overlay);
		return mode == 1 ? clamp((overlay - 0.5f) * 2.0f) : overlay;
	}

	/** Scales the alpha byte of an ARGB colour by {@code opacity} (0..1). */
	public static int applyOpacity(int argb, float opacity) {
		int alpha = Math.round(((argb >>> 24) & 0xFF) * clamp(opacity));
		return (alpha << 24) | (argb & 0x00FFFFFF);
	}

	private static float clamp(float v) {
		return Float.isNaN(v) ? 1.0f : Math.max(0.0f, Math.min(1.0f, v));
	}
}
