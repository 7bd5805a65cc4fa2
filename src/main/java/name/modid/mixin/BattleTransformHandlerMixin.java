/*
 * Hooks the head of Cobblemon's handler for BattleTransformPokemonPacket and hands each packet to
 * BattleMessageSubscriber before Cobblemon applies the transformation; the callback never cancels,
 * so the handler then runs as usual.
 */
package name.modid.mixin;

import com.cobblemon.mod.common.client.net.battle.BattleTransformPokemonHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;

import name.modid.client.BattleMessageSubscriber;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BattleTransformPokemonHandler.class, remap = false)
public class BattleTransformHandlerMixin {

    /**
     * The descriptor names handle with its exact parameter types, so a change to that signature
     * leaves this hook without a target.
     */
    @Inject(method = "handle(Lcom/cobblemon/mod/common/net/messages/client/battle/BattleTransformPokemonPacket;Lnet/minecraft/class_310;)V",
            at = @At("HEAD"), remap = false)
    private void cbe$onTransform(BattleTransformPokemonPacket packet, class_310 client, CallbackInfo ci) {
        BattleMessageSubscriber.onBattleTransformPacket(packet);
    }
}
