package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.mojang.blaze3d.systems.RenderSystem;

import name.modid.CobblemonBattleInfoClient;
import name.modid.net.payload.UpdateServerConfigPayload;
import name.modid.platform.Services;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Battle speed button in the battle screen's top-right corner, shown to players who may edit the
 * server settings. A click steps the server's battle speed 1x → 2x → 3x → 4x → 1x exactly as the
 * settings screen's battle_speed row does, sending both server settings, and shows a short popup
 * of the new speed. Button and popup each follow their Off/Classic/Custom style.
 */
public class BattleSpeedButton {
    private static final int W = 24;
    private static final int H = 14;
    private static final int MARGIN = 4;
    private static final long POPUP_MS = 1500L;

    /** Left button state seen last frame, so a click fires once per press. */
    private static boolean wasDown = false;
    private static String popupText = null;
    private static long popupAt = 0L;

    public static void init() {
        Services.EVENTS.registerScreenRender((screen, gui, mouseX, mouseY, tickDelta) -> {
            try {
                if (screen != null && screen.getClass().getName().contains("BattleGUI"))
                    render(gui, mouseX, mouseY);
            } catch (Throwable ignored) {
            }
        });
        CobblemonBattleInfoClient.debug("BattleSpeedButton initialized");
    }

    private static void render(class_332 gui, int mouseX, int mouseY) {
        class_310 mc = class_310.method_1551();
        boolean down = mc.field_1729 != null && mc.field_1729.method_1608();
        boolean pressed = down && !wasDown;
        wasDown = down;
        if (!BattleExtrasConfig.isBattleSpeedButtonEnabled() || !ServerConfigHolder.canEditServerConfig()) return;
        if (CobblemonClient.INSTANCE.getBattle() == null) return;

        class_327 font = mc.field_1772;
        int screenWidth = mc.method_22683().method_4486();
        int x = screenWidth - W - MARGIN;
        int y = MARGIN;
        boolean hovered = mouseX >= x && mouseX < x + W && mouseY >= y && mouseY < y + H;
        if (pressed && hovered) step();

        String label = speedLabel(index(ServerConfigHolder.getBattleSpeedMultiplier()));
        gui.method_51448().method_22903();
        gui.method_51448().method_46416(0f, 0f, 400f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        if (BattleExtrasConfig.isCustomBattleSpeedButtonEnabled()) {
            UiStyle style = UiStyle.current();
            style.frame(gui, x, y, x + W, y + H, hovered ? 0xFFFFD84A : 0, 1.0f);
            int tw = UltraFont.width(font, label);
            UltraFont.draw(gui, font, label, x + (W - tw) / 2, y + 3, style.text(0xFFFFFFFF), style.shadow());
        } else {
            // Classic: a plain grey button, lighter while hovered.
            gui.method_25294(x, y, x + W, y + H, 0xFF000000);
            gui.method_25294(x + 1, y + 1, x + W - 1, y + H - 1, hovered ? 0xFF8A8A8A : 0xFF5A5A5A);
            int tw = font.method_1727(label);
            gui.method_51433(font, label, x + (W - tw) / 2, y + 3, 0xFFFFFFFF, true);
        }
        renderPopup(gui, font, x, y + H + 2);
        gui.method_51448().method_22909();
    }

    /** Sends the next speed preset, keeping the hide-balls setting, and starts the popup. */
    private static void step() {
        int next = (index(ServerConfigHolder.getBattleSpeedMultiplier()) + 1) % 4;
        float newSpeed = next + 1.0f;
        Services.NETWORK.sendToServer(new UpdateServerConfigPayload(ServerConfigHolder.hideOpponentPokeballTypes(), newSpeed));
        popupText = "Battle speed " + speedLabel(next);
        popupAt = System.currentTimeMillis();
        CobblemonBattleInfoClient.debug("[BattleSpeedButton] battle speed set to {}", newSpeed);
    }

    private static void renderPopup(class_332 gui, class_327 font, int buttonX, int belowY) {
        String text = popupText;
        if (text == null || System.currentTimeMillis() - popupAt > POPUP_MS) return;
        if (!BattleExtrasConfig.isBattleSpeedPopupEnabled()) return;
        if (BattleExtrasConfig.isCustomBattleSpeedPopupEnabled()) {
            UiStyle style = UiStyle.current();
            int w = UltraFont.width(font, text) + 8;
            int px = buttonX + W - w;
            style.frame(gui, px, belowY, px + w, belowY + 13, 0, 1.0f);
            UltraFont.draw(gui, font, text, px + 4, belowY + 3, style.text(0xFFFFFFFF), style.shadow());
        } else {
            int border = 0xFF000000 | BattleUiThemePalette.getActiveBattleLogTheme().borderHighlight();
            int w = Math.max(34, font.method_1727(text) + 10);
            // The compact tooltip sits 10 px right of and 12 px above the point it is given.
            CustomTooltipRenderer.renderCompactCenteredTooltip(gui, class_2561.method_43470(text),
                    buttonX + W - w - 10, belowY + 12, border);
        }
    }

    /**
     * Preset index 0..3 (1x..4x) of a server multiplier, rounded as the settings screen rounds it:
     * below 1.5 is 1x, below 2.5 is 2x, below 3.5 is 3x, anything higher 4x.
     */
    private static int index(float speed) {
        if (speed < 1.5f) return 0;
        if (speed < 2.5f) return 1;
        if (speed < 3.5f) return 2;
        return 3;
    }

    private static String speedLabel(int index) {
        return (index + 1) + "x";
    }
}
