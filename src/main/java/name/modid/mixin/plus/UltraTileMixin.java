/*
 * Replaces Cobblemon's battle overlay tile with UltraTileRenderer's drawing whenever that renderer
 * is active. It first moves the Pokémon's own tile position state to match the ultra tile bounds,
 * then renders the ultra tile and cancels the original. If rendering throws before the cancel,
 * Cobblemon's tile is drawn as usual.
 */
package name.modid.mixin.plus;

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.gui.battle.BattleOverlay;

import name.modid.client.UltraTileRenderer;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BattleOverlay.class, priority = 500, remap = false)
public class UltraTileMixin {

    @Inject(method = "drawTile", at = @At("HEAD"), cancellable = true, remap = false)
    private void cbePlus$ultraTile(class_332 context, float tickDelta,
                                   ActiveClientBattlePokemon activeBattlePokemon,
                                   boolean left, int rank, PokedexEntryProgress dexState,
                                   boolean hasCommand, boolean isHovered, boolean isCompact,
                                   CallbackInfo ci) {
        try {
            if (!UltraTileRenderer.active()) return;
            // Align Cobblemon's own tile position with the ultra tile bounds.
            try {
                // Only b[0] and b[2] are read: b[0] becomes the x displacement, and b[2] sets how
                // far past the left edge a left-side tile hides.
                int[] b = UltraTileRenderer.bounds(left);
                int screenWidth = class_310.method_1551().method_22683().method_4486();
                // Hidden position just past the screen edge on the tile's side.
                activeBattlePokemon.setInvisibleX(left ? -b[2] - 1f : (float) screenWidth);
                activeBattlePokemon.setXDisplacement(b[0]);
                // animate is called after both values are set, so the update uses the new bounds.
                activeBattlePokemon.animate(tickDelta);
            } catch (Throwable ignored) { /* positioning is best-effort */ }
            UltraTileRenderer.render(context, tickDelta, activeBattlePokemon, left, hasCommand);
            ci.cancel();
        } catch (Throwable ignored) { /* fall back to Cobblemon's tile */ }
    }
}
