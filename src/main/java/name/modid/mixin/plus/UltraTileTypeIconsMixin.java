/*
 * Cancels TypeIconRenderer.renderTypeIcons, targeted by name, while UltraTileRenderer reports that
 * it is active, so type icons are skipped while the ultra tile is in use. Any exception lets the
 * original method run.
 */
package name.modid.mixin.plus;

import name.modid.client.UltraTileRenderer;

import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "name.modid.client.TypeIconRenderer", remap = false)
public class UltraTileTypeIconsMixin {

    @Inject(method = "renderTypeIcons(Lnet/minecraft/class_332;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void cbePlus$hideForUltra(class_332 context, CallbackInfo ci) {
        try {
            if (UltraTileRenderer.active()) ci.cancel();
        } catch (Throwable ignored) { }
    }
}
