package name.modid.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Ability popups: each revealed ability is queued and shown, one at a time, for the configured
 * duration, either centred on the screen or at its left edge, in Classic or Custom style.
 * BattleMessageSubscriber already drops repeats of the same Pokémon and ability.
 */
public class AbilityPopupRenderer {
    private static final int PAD = 5;
    private static final int LINE_H = 11;
    private static final int EDGE_X = 8;

    /** Popup text and the time (ms) it first showed; 0 until then. */
    private static final class Popup {
        final class_2561 pokemon;
        final class_2561 ability;
        long shownAt;

        Popup(class_2561 pokemon, class_2561 ability) {
            this.pokemon = pokemon;
            this.ability = ability;
        }
    }

    private static final Queue<Popup> QUEUE = new ConcurrentLinkedQueue<>();

    public static void init() {
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            try {
                render(gui);
            } catch (Throwable ignored) {
            }
        });
        CobblemonBattleInfoClient.debug("AbilityPopupRenderer initialized");
    }

    public static void showAbilityPopup(class_2561 pokemon, class_2561 ability) {
        // BattleMessageSubscriber calls this whatever the settings, so the switch is read here.
        if (!BattleExtrasConfig.isAbilityPopupsEnabled()) return;
        QUEUE.add(new Popup(pokemon, ability));
    }

    private static void render(class_332 gui) {
        if (!BattleExtrasConfig.isAbilityPopupsEnabled()) {
            QUEUE.clear();
            return;
        }
        long now = System.currentTimeMillis();
        long duration = Math.round(BattleExtrasConfig.getAbilityPopupDurationSeconds() * 1000.0);
        Popup popup = QUEUE.peek();
        // Expired popups leave the queue; the next one starts its own duration on first show.
        while (popup != null && popup.shownAt != 0 && now - popup.shownAt >= duration) {
            QUEUE.poll();
            popup = QUEUE.peek();
        }
        if (popup == null) return;
        if (popup.shownAt == 0) popup.shownAt = now;

        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        String who = popup.pokemon.getString() + "'s";
        String what = popup.ability.getString();
        int screenWidth = mc.method_22683().method_4486();
        int screenHeight = mc.method_22683().method_4502();
        boolean custom = BattleExtrasConfig.isCustomAbilityPopupsEnabled();
        int textW = custom
                ? Math.max(UltraFont.width(font, who), UltraFont.width(font, what))
                : Math.max(font.method_1727(who), font.method_1727(what));
        int w = textW + PAD * 2;
        int h = LINE_H * 2 + PAD * 2;
        int x = BattleExtrasConfig.isAbilityPopupCentered() ? (screenWidth - w) / 2 : EDGE_X;
        int y = screenHeight / 3 - h / 2;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gui.method_51448().method_22903();
        gui.method_51448().method_46416(0f, 0f, 400f);
        if (custom) {
            // Custom: themed frame, the ability in a section under the Pokémon's name.
            UiStyle style = UiStyle.current();
            style.frame(gui, x, y, x + w, y + h, 0, 1.0f);
            style.section(gui, x + 2, y + PAD + LINE_H - 1, x + w - 2, y + h - 2, 0, UiStyle.Accent.LEFT, 1.0f);
            UltraFont.draw(gui, font, who, x + PAD, y + PAD, style.text(0xFFD0D0D0), style.shadow());
            UltraFont.draw(gui, font, what, x + PAD, y + PAD + LINE_H + 1, style.text(0xFFFFFFFF), style.shadow());
        } else {
            // Classic: dark box with a light border, plain text.
            gui.method_25294(x, y, x + w, y + h, 0xD0101018);
            UiStyle.outline(gui, x, y, x + w, y + h, 0xFFE0E0E0);
            gui.method_51433(font, who, x + PAD, y + PAD, 0xFFD0D0D0, true);
            gui.method_51433(font, what, x + PAD, y + PAD + LINE_H, 0xFFFFFF55, true);
        }
        gui.method_51448().method_22909();
    }
}
