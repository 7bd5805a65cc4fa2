/*
 * Connects SwitchThreatRenderer and HiddenPowerHelper to the switch tooltip drawing and damage
 * preview of CustomBattleController, which is targeted by name through @Pseudo. The renderer is
 * told about the tile when the tooltip starts and records each tooltip box drawn. It may replace
 * the fancy box with a wider one, and it finishes its own drawing when the tooltip method returns.
 * During calculateSwitchDamagePreview the attacker is held in HiddenPowerHelper.CTX and removed on
 * return.
 */
package name.modid.mixin.plus;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.List;

import name.modid.client.HiddenPowerHelper;
import name.modid.client.SwitchThreatRenderer;

import net.minecraft.class_327;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** SwitchThreatRenderer hooks for the switch moves tooltip. */
@Pseudo
@Mixin(targets = "name.modid.client.CustomBattleController", remap = false)
public class SwitchTooltipMixin {

    /**
     * begin runs before the original body, so its tile state is set before any box inside the
     * method is recorded.
     */
    @Inject(method = "renderSwitchMovesTooltip",
            at = @At("HEAD"), remap = false)
    private static void cbePlus$incoming(class_332 ctx, Object tile, int tileX, int tileY,
                                         int tileWidth, int tileHeight,
                                         CallbackInfo ci) {
        try { SwitchThreatRenderer.begin(tile, tileX, tileWidth); } catch (Throwable ignored) { }
    }

    /** Runs once the tooltip method has finished drawing. */
    @Inject(method = "renderSwitchMovesTooltip",
            at = @At("RETURN"), remap = false)
    private static void cbePlus$incomingDraw(class_332 ctx, Object tile, int tileX, int tileY,
                                             int tileWidth, int tileHeight,
                                             CallbackInfo ci) {
        try { SwitchThreatRenderer.finish(ctx, tile, tileX, tileY, tileWidth, tileHeight); } catch (Throwable ignored) { }
    }

    // Records the fancy tooltip box, and when SwitchThreatRenderer asks for a
    // wider box, draws that one in place of the original.
    @Inject(method = "drawFancySwitchTooltipBox",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void cbePlus$box(class_332 ctx, int startX, int startY, int slotWidth,
                                    int tooltipHeight,
                                    CallbackInfo ci) {
        // Returns at once while SwitchThreatRenderer reports a redraw, letting the original call
        // run without being recorded.
        if (SwitchThreatRenderer.isRedrawing()) return;
        try {
            int width = SwitchThreatRenderer.widthFor(slotWidth);
            // An equal width needs no extra room: the box is recorded and the original method
            // draws it.
            if (width == slotWidth) {
                SwitchThreatRenderer.recordBaseBox(startX, startY, width, tooltipHeight, true);
                return;
            }
            // For tiles in the left column, shift left by the extra width,
            // but never past 2 pixels from the screen edge.
            int shift = 0;
            if (SwitchThreatRenderer.tileLeftColumn()) {
                // Example: slotWidth 100, width 140 and startX 30 give min(40, 28) = 28, so the
                // box moves 28 pixels left and starts at x 2.
                shift = Math.max(0, Math.min(width - slotWidth, startX - 2));
                SwitchThreatRenderer.pushShift(ctx, shift);
                
            }
            // The recorded box uses the shifted x, while drawFancyBox below receives the unshifted
            // startX along with whatever pushShift applied to ctx.
            SwitchThreatRenderer.recordBaseBox(startX - shift, startY, width, tooltipHeight, true);
            ci.cancel();
            SwitchThreatRenderer.drawFancyBox(ctx, startX, startY, width, tooltipHeight);
        } catch (Throwable ignored) { /* fall back to Cobblemon's plate */ }
    }

    // Classic mode: record the fixed-size tooltip box.
    @Inject(method = "renderClassicSwitchMovesTooltip",
            at = @At("HEAD"), remap = false)
    private static void cbePlus$classicBox(class_332 ctx, class_327 textRenderer, List<?> moveInfos,
                                           List<?> previews, String ability, Integer speed,
                                           List<?> matchups, int tooltipX, int tooltipY,
                                           CallbackInfo ci) {
        // Classic tooltips use a fixed 113 by 126 box; the last argument is false here and true
        // for fancy boxes.
        try { SwitchThreatRenderer.recordBaseBox(tooltipX, tooltipY, 113, 126, false); } catch (Throwable ignored) { }
    }

    // Makes the attacker available to HiddenPowerHelper while the preview is calculated.
    @ModifyVariable(method = "calculateSwitchDamagePreview",
                    at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private static Pokemon cbePlus$attackerCtx(Pokemon attacker) {
        // The argument is returned unchanged; this hook only captures the attacker at method
        // entry.
        HiddenPowerHelper.CTX.set(attacker);
        return attacker;
    }

    @Inject(method = "calculateSwitchDamagePreview",
            at = @At("RETURN"), remap = false)
    private static void cbePlus$clearCtx(CallbackInfoReturnable<Object> cir) {
        // Runs on normal return only, clearing the attacker so it does not stay set after the
        // preview.
        HiddenPowerHelper.CTX.remove();
    }
}
