package name.modid.client;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * Button of the settings screen, drawn in the screen's palette with the panel's bevel (light top
 * and left edge, dark bottom and right edge). The selected one (the active profile slot) has an
 * accent edge and gold text; an inactive one (field_22763 false, as the server rows set it without
 * edit rights) is greyed. The label is drawn centred at textScale.
 */
public class CobblemonStyledButton extends class_4185 {
    private final boolean selected;
    private final float textScale;

    public CobblemonStyledButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
        this(x, y, width, height, message, onPress, false, 1.0f);
    }

    public CobblemonStyledButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress,
                                 boolean selected, float textScale) {
        super(x, y, width, height, message, onPress, field_40754);
        this.selected = selected;
        this.textScale = textScale;
    }

    @Override
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        int x = method_46426();
        int y = method_46427();
        int right = x + field_22758;
        int bottom = y + field_22759;
        boolean active = field_22763;
        boolean hovered = active && method_49606();

        int background;
        int lightEdge;
        int textColor;
        if (!active) {
            background = BattleExtrasConfigScreen.PANEL_BG;
            lightEdge = BattleExtrasConfigScreen.SECTION_BG;
            textColor = BattleExtrasConfigScreen.TEXT_DIM;
        } else if (selected) {
            background = BattleExtrasConfigScreen.BORDER_COLOR;
            lightEdge = BattleExtrasConfigScreen.ACCENT_COLOR;
            textColor = BattleExtrasConfigScreen.ACCENT_GOLD;
        } else {
            background = hovered ? BattleExtrasConfigScreen.HEADER_BG : BattleExtrasConfigScreen.SECTION_BG;
            lightEdge = hovered ? BattleExtrasConfigScreen.BORDER_HIGHLIGHT : BattleExtrasConfigScreen.BORDER_COLOR;
            textColor = BattleExtrasConfigScreen.TEXT_PRIMARY;
        }

        graphics.method_25294(x, y, right, bottom, background);
        graphics.method_25294(x, y, right, y + 1, lightEdge);
        graphics.method_25294(x, y, x + 1, bottom, lightEdge);
        graphics.method_25294(x, bottom - 1, right, bottom, BattleExtrasConfigScreen.PANEL_BG);
        graphics.method_25294(right - 1, y, right, bottom, BattleExtrasConfigScreen.PANEL_BG);

        // The label is centred on the button and scaled about its centre: the font's 8 px line
        // sits 4 px above and below the middle at any scale.
        class_327 font = class_310.method_1551().field_1772;
        class_2561 message = method_25369();
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(x + field_22758 / 2.0f, y + field_22759 / 2.0f, 0);
        graphics.method_51448().method_22905(textScale, textScale, 1.0f);
        graphics.method_51439(font, message, -font.method_27525(message) / 2, -4, textColor, true);
        graphics.method_51448().method_22909();
    }
}
