/*
 * Suppresses the stat-stage renderer's volatile-status drawing by cancelling it at entry whenever
 * the Field HUD is active and the volatile-badges option is on; otherwise the original method
 * runs. The target is named by string and marked pseudo, so the mixin tolerates its absence.
 */
package name.modid.mixin.plus;

import name.modid.client.ExtrasPlusConfig;
import name.modid.client.FieldHud;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides the stat-stage renderer's volatile-status icons while the Field HUD is active and shows its own badges. */
@Pseudo
@Mixin(targets = "name.modid.client.StatStageRenderer", remap = false)
public class VolatileIconsMixin {

    @Inject(method = "renderVolatileStatus(Lnet/minecraft/class_332;Lnet/minecraft/class_310;Ljava/lang/String;IIZFLjava/lang/String;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void cbePlus$hideDuplicateIcons(class_332 g, class_310 mc, String fm,
                                                   int x, int y, boolean flip, float a, String ctx,
                                                   CallbackInfo ci) {
        // If either check throws, the error is swallowed and the icons draw normally.
        try {
            if (FieldHud.active() && ExtrasPlusConfig.get().volatileBadges) ci.cancel();
        } catch (Throwable ignored) {}
    }
}
