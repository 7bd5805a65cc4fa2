/*
 * Cancels the chat HUD render call at its start when the hideChatInBattleMenu option is on and the
 * object held in field_1755 has a runtime class name containing BattleGUI.
 */
package name.modid.mixin.plus;

import name.modid.client.ExtrasPlusConfig;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips rendering the vanilla chat HUD while a battle screen is open,
 * if enabled in the config.
 */
@Mixin(value = class_338.class, priority = 500)
public class ChatHudHideMixin {

    @Inject(method = "method_1805",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void cbePlus$hideChatInBattle(class_332 ctx, int currentTick, int mouseX, int mouseY,
                                          boolean focused, CallbackInfo ci) {
        // Any failure, including one while reading the config, leaves chat rendering as it is.
        try {
            if (!ExtrasPlusConfig.get().hideChatInBattleMenu) return;
            class_310 mc = class_310.method_1551();
            Object s = mc.field_1755;
            // Matching on a substring of the class name means any class whose name contains
            // BattleGUI triggers hiding.
            if (s != null && s.getClass().getName().contains("BattleGUI")) ci.cancel();
        } catch (Throwable ignored) { }
    }
}
