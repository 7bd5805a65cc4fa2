/*
 * Runs before Cobblemon's battle health-change handler and passes each health update to the mod's
 * tracking helpers. It finds the affected active Pokémon from the packet's position id and gives
 * the raw new value to BuildInference and BattleRecap. For BattleCounters and BattleHpLog it first
 * works out the Pokémon's side and turns the value into a 0 to 1 fraction. Every step is wrapped
 * so that failures never reach the original handler.
 */
package name.modid.mixin.plus;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.net.battle.BattleHealthChangeHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;

import name.modid.client.BattleCounters;
import name.modid.client.BattleHpLog;
import name.modid.client.BattleRecap;
import name.modid.client.BattleSideHelper;
import name.modid.client.BuildInference;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BattleHealthChangeHandler.class, remap = false)
public class HealthChangeMixin {

    @Inject(method = "handle(Lcom/cobblemon/mod/common/net/messages/client/battle/BattleHealthChangePacket;Lnet/minecraft/class_310;)V",
            at = @At("HEAD"), remap = false)
    private void cbePlus$onHealth(BattleHealthChangePacket packet, class_310 client, CallbackInfo ci) {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) return;
            // Only the second element of the returned pair is used; anything that is not an
            // ActiveClientBattlePokemon is ignored.
            Object active = battle.getPokemonFromPNX(packet.getPnx()).getSecond();
            if (active instanceof ActiveClientBattlePokemon acbp) {
                BuildInference.onHealth(acbp, packet.getNewHealth());
                // This inner try keeps a failure in side detection or HP logging from skipping
                // BattleRecap below.
                try {
                    ClientBattlePokemon bp = acbp.getBattlePokemon();
                    if (bp != null) {
                        boolean opp = false;
                        // The side is decided by identity against the opponent side's active list;
                        // anything not found there counts as the player's.
                        for (ActiveClientBattlePokemon a2 : BattleSideHelper.getOpponentSide(battle).getActiveClientBattlePokemon()) {
                            if (a2 == acbp) {
                                opp = true;
                                break;
                            }
                        }
                        float newVal = packet.getNewHealth();
                        float fraction;
                        // A flat value is divided by max HP, so 45 of 180 gives 0.25, with 1.0
                        // used when max HP is zero. Otherwise the value is a ratio, and anything
                        // above 1.0001 is read as a percentage, so 50 becomes 0.5 while 0.5 stays
                        // 0.5.
                        if (bp.isHpFlat()) {
                            fraction = bp.getMaxHp() > 0 ? newVal / bp.getMaxHp() : 1.0f;
                        } else {
                            fraction = newVal > 1.0001f ? newVal / 100.0f : newVal;
                        }
                        BattleCounters.onHealth(opp ? "opponent" : "player", bp, fraction);
                        BattleHpLog.onHealth(acbp, opp, bp, fraction, newVal);
                        // Enabled by setting the JVM system property cbeplus.debug to true.
                        if (Boolean.getBoolean("cbeplus.debug")) {
                            System.out.println("[BXH] " + (opp ? "opponent " : "player ") + bp.getSpecies().getName() + " -> " + newVal);
                        }
                    }
                } catch (Throwable ignored) { }
                // Receives the unconverted packet value, not the fraction.
                BattleRecap.onHealth(acbp, packet.getNewHealth());
            }
        } catch (Throwable ignored) {
            // never let feature code break the battle handler
        }
    }
}
