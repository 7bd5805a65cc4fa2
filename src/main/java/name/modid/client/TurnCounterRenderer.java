package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.mojang.blaze3d.systems.RenderSystem;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Draws "Turn N" at the top centre of the screen during a battle. BattleMessageSubscriber sets the
 * turn from each turn message and resets it when the battle changes or ends.
 */
public class TurnCounterRenderer {
    private static final int TOP_Y = 2;
    private static final int PAD_X = 5;
    private static final int BOX_H = 13;

    private static volatile int turn = 0;

    public static void init() {
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            try {
                render(gui);
            } catch (Throwable ignored) {
            }
        });
        CobblemonBattleInfoClient.debug("TurnCounterRenderer initialized");
    }

    public static void setTurn(int newTurn) {
        turn = newTurn;
    }

    public static void reset() {
        turn = 0;
    }

    private static void render(class_332 gui) {
        // setTurn runs whatever the settings, so the switch is read here.
        if (!BattleExtrasConfig.isTurnCounterEnabled()) return;
        if (CobblemonClient.INSTANCE.getBattle() == null) return;
        int current = turn;
        if (current <= 0) return;
        float opacity = BattleOpacityHelper.getBattleOpacity();
        if (opacity <= 0.01f) return;

        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        String text = "Turn " + current;
        int screenWidth = mc.method_22683().method_4486();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        if (BattleExtrasConfig.useCustomTurnCounterUi()) {
            // Custom: themed frame, label in the UI font.
            UiStyle style = UiStyle.current();
            String label = style.label(text);
            int w = UltraFont.width(font, label) + PAD_X * 2;
            int x = (screenWidth - w) / 2;
            style.frame(gui, x, TOP_Y, x + w, TOP_Y + BOX_H, 0, opacity);
            UltraFont.draw(gui, font, label, x + PAD_X, TOP_Y + 3,
                    BattleOpacityHelper.applyOpacity(style.text(0xFFFFFFFF), opacity), style.shadow());
        } else {
            // Classic: translucent dark box, plain text.
            int w = font.method_1727(text) + PAD_X * 2;
            int x = (screenWidth - w) / 2;
            gui.method_25294(x, TOP_Y, x + w, TOP_Y + BOX_H, BattleOpacityHelper.applyOpacity(0xA0000000, opacity));
            gui.method_51433(font, text, x + PAD_X, TOP_Y + 3, BattleOpacityHelper.applyOpacity(0xFFFFFFFF, opacity), true);
        }
    }
}
