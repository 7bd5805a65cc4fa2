package name.modid.mixin;

import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;

import name.modid.client.BattleMessageSubscriber;

import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BattleMessageHandler.class, remap = false)
public class BattleMessageHandlerMixin {

    /**
     * Hands each translatable message of the packet to the subscriber, in packet order, before
     * Cobblemon adds the rendered lines to the battle log.
     */
    @Inject(method = "handle(Lcom/cobblemon/mod/common/net/messages/client/battle/BattleMessagePacket;Lnet/minecraft/class_310;)V",
            at = @At("HEAD"), remap = false)
    private void cbe$onMessages(BattleMessagePacket packet, class_310 client, CallbackInfo ci) {
        try {
            for (class_2561 message : packet.getMessages()) {
                if (message != null && message.method_10851() instanceof class_2588 tc) {
                    BattleMessageSubscriber.onBattleTranslatableMessage(tc);
                }
            }
        } catch (Throwable ignored) {
            // never let feature code break the battle handler
        }
    }
}
