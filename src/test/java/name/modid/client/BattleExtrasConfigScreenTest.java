/*
 * Drives the settings screen that ModMenuIntegration creates through a graphics object that
 * records each drawn text with its box, then clicks, scrolls and types at coordinates taken from
 * those records. scrollTo brings a row into view, valueOf reads the text drawn right after a
 * label, and click presses just inside a label's box. Before each test the configs are loaded from
 * a fresh temporary directory, the record of sent packets is emptied, and the screen is opened
 * over a parent screen that Done is expected to return to.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import name.modid.net.payload.UpdateServerConfigPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings screen as Mod Menu opens it, through the "modmenu" entrypoint. */
class BattleExtrasConfigScreenTest {
    @TempDir
    Path configDir;

    private final class_310 mc = class_310.method_1551();
    private final class_437 parent = new class_437(class_2561.method_43470("Mods")) {};
    private class_437 screen;

    @BeforeAll
    static void registerPayload() {
        // Registers the client-to-server payload type and codec once for the class, because the
        // server rows send UpdateServerConfigPayload.
        PayloadTypeRegistry.playC2S().register(UpdateServerConfigPayload.TYPE, UpdateServerConfigPayload.CODEC);
    }

    @BeforeEach
    void open() {
        FabricLoaderImpl.INSTANCE.setConfigDir(configDir);
        BattleExtrasConfig.load();
        ExtrasPlusConfig.load();
        // Emptied so that assertions on sent packets count only this test's sends.
        ClientPlayNetworking.SENT.clear();
        // The parent is shown first, so Done can be checked to return exactly to it.
        mc.method_1507(parent);
        screen = new ModMenuIntegration().getModConfigScreenFactory().create(parent);
        mc.method_1507(screen);
    }

    @AfterEach
    void close() {
        // The integrated-server flag and the current screen live on the shared instance that
        // method_1551 returns, so they are reset here; otherwise the next test could start with
        // server rows editable.
        mc.integratedServerRunning = false;
        mc.field_1755 = null;
        FabricLoaderImpl.INSTANCE.setConfigDir(null);
    }

    @Test
    void rowsShowEnglishLabels() {
        Set<String> texts = new LinkedHashSet<>(render().texts());
        // Steps the list down one notch up to 400 times and gathers every frame's texts, so rows
        // below the first view are checked as well.
        for (int i = 0; i < 400; i++) {
            screen.method_25401(200, 100, 0, -1);
            texts.addAll(render().texts());
        }
        assertTrue(texts.containsAll(List.of("Cobblemon Battle Extras", "Done", "\u25B8 Server Settings", "Type icons: ",
                "Hide opponent Pok\u00e9 Ball types: ")), texts.toString());
        // No drawn text may contain the mod id, so no label is shown as a raw translation key.
        assertEquals(List.of(), texts.stream().filter(t -> t.contains("cobblemon-battle-extras")).toList());
    }

    @Test
    void toggledRowAndDoneWriteSettingsFile() throws Exception {
        // In a fresh config Type icons reads On, and one left click (button 0) turns it Off.
        assertEquals("On", valueOf(scrollTo("Type icons: ")));
        click(scrollTo("Type icons: "), 0);
        assertEquals("Off", valueOf(scrollTo("Type icons: ")));
        // One click moves Ability popups to Custom, which is stored as abilityPopupStyleMode 2.
        click(scrollTo("Ability popups: "), 0);
        assertEquals("Custom", valueOf(scrollTo("Ability popups: ")));

        // Done writes cobblemon-battle-extras.json to the config folder and returns to the parent.
        click(find("Done"), 0);

        JsonObject saved = JsonParser.parseString(Files.readString(configDir.resolve("cobblemon-battle-extras.json"))).getAsJsonObject();
        assertFalse(saved.get("enableTypeIcons").getAsBoolean());
        assertSame(parent, mc.field_1755);
        // Loading again from the file shows that the mode was written out, not only held in
        // memory.
        BattleExtrasConfig.load();
        assertEquals(2, BattleExtrasConfig.get().abilityPopupStyleMode, "a first session's choice survives the next start");
    }

    @Test
    void profileSwitchLoadsOtherSlotAndRenamePersists() {
        // Type icons is changed in profile 1, then profile 2 becomes active at index 1. After a
        // click there it reads on, and switching back to profile 1 shows it off again, so each
        // slot keeps its own values.
        click(scrollTo("Type icons: "), 0);
        click(find("Profile 2"), 0);
        assertEquals(1, BattleExtrasProfileManager.getActiveProfileIndex());
        click(scrollTo("Type icons: "), 0);
        assertTrue(BattleExtrasConfig.isTypeIconsEnabled());

        click(find("Profile 1"), 0);
        assertFalse(BattleExtrasConfig.isTypeIconsEnabled());

        // A right click (button 1) on the profile button starts a rename. Key 259 is sent once for
        // each character of the old name, PvP is typed, and key 257 is sent; the name must then
        // read exactly PvP.
        click(find("Profile 1"), 1);
        for (int i = 0; i < "Profile 1".length(); i++) {
            screen.method_25404(259, 0, 0);
        }
        for (char c : "PvP".toCharArray()) {
            screen.method_25400(c, 0);
        }
        screen.method_25404(257, 0, 0);

        // The profile manager is initialized again and a new screen is opened, so the PvP label
        // must outlast this screen.
        BattleExtrasProfileManager.initialize();
        assertEquals("PvP", BattleExtrasProfileManager.getProfileName(0));
        mc.method_1507(new ModMenuIntegration().getModConfigScreenFactory().create(parent));
        screen = mc.field_1755;
        assertNotNull(find("PvP"));
    }

    @Test
    void serverRowsSendWhereEditableAndStayGreyedWhereNot() {
        // With no integrated server the speed row is drawn in TEXT_DIM with a " (server)" note,
        // and a click sends nothing.
        class_332.Drawn speed = scrollTo("Battle speed: ");
        assertEquals(BattleExtrasConfigScreen.TEXT_DIM, speed.color());
        assertTrue(render().texts().contains(" (server)"));
        click(speed, 0);
        assertTrue(ClientPlayNetworking.SENT.isEmpty());

        // With integratedServerRunning set, the row is drawn in TEXT_PRIMARY and one click sends
        // speed 2.0 with hide-opponent-balls off; Services.Network also applies the sent values
        // locally, so the row then reads 2x.
        mc.integratedServerRunning = true;
        speed = scrollTo("Battle speed: ");
        assertEquals(BattleExtrasConfigScreen.TEXT_PRIMARY, speed.color());
        click(speed, 0);
        assertEquals(new UpdateServerConfigPayload(false, 2.0f), ClientPlayNetworking.SENT.get(0).payload());
        assertEquals("2x", valueOf(scrollTo("Battle speed: ")));
    }

    @Test
    void keyRowCapturesKey() throws Exception {
        // Controller navigation is toggled first, and the Back key row then shows its default,
        // Left Shift.
        click(scrollTo("Controller navigation: "), 0);
        assertEquals("Left Shift", valueOf(scrollTo("Back key: ")));
        click(scrollTo("Back key: "), 0);
        // Clicking the row puts it into capture mode, shown as "Press a key...".
        assertEquals("Press a key...", valueOf(scrollTo("Back key: ")));

        screen.method_25404(345, 0, 0);

        // The next key press (345) is shown as Right Ctrl and is already in the file as
        // battleBackKey, with no Done click.
        assertEquals("Right Ctrl", valueOf(scrollTo("Back key: ")));
        JsonObject saved = JsonParser.parseString(Files.readString(configDir.resolve("cobblemon-battle-extras.json"))).getAsJsonObject();
        assertEquals(345, saved.get("battleBackKey").getAsInt());
    }

    private class_332 render() {
        // A new graphics object for each frame, so drawn holds only this frame; the mouse at -1,-1
        // lies outside every row.
        class_332 graphics = new class_332();
        screen.method_25394(graphics, -1, -1, 0);
        return graphics;
    }

    /** The label's text as drawn, or null. */
    private class_332.Drawn find(String text) {
        // Returns the first text that matches exactly, in draw order, at the current scroll
        // position; null when no drawn text matches.
        for (class_332.Drawn d : render().drawn) {
            if (d.kind().equals("text") && d.text().equals(text)) {
                return d;
            }
        }
        return null;
    }

    /** Scrolls the list from the top until the row's label lies inside it (y 58..175). */
    private class_332.Drawn scrollTo(String label) {
        // A scroll of 1000 moves the list to the top, then it steps down one notch at a time, at
        // most 400 times. A match counts only within y 60..170, a margin inside the list's
        // 58..175, so the click lands on a fully visible row.
        screen.method_25401(200, 100, 0, 1000);
        for (int i = 0; i < 400; i++) {
            class_332.Drawn d = find(label);
            if (d != null && d.y1() >= 60 && d.y2() <= 170) {
                return d;
            }
            screen.method_25401(200, 100, 0, -1);
        }
        throw new AssertionError("no row " + label);
    }

    /** The value drawn right after the row's label. */
    private String valueOf(class_332.Drawn label) {
        // Both text and top y must match, so a label with the same text in another row is not
        // taken; the loop stops one entry early because the value is the entry after the label.
        List<class_332.Drawn> drawn = render().drawn;
        for (int i = 0; i < drawn.size() - 1; i++) {
            class_332.Drawn d = drawn.get(i);
            if (d.text().equals(label.text()) && d.y1() == label.y1()) {
                return drawn.get(i + 1).text();
            }
        }
        throw new AssertionError("no row " + label.text());
    }

    private void click(class_332.Drawn at, int button) {
        // Presses one pixel inside the box's top-left corner, which lies on the row that drew it.
        screen.method_25402(at.x1() + 1, at.y1() + 1, button);
    }
}
