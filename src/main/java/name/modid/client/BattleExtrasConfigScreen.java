/*
 * Builds a scrollable settings screen whose rows read and write two config objects through getter
 * and setter lambdas, plus two server-side values that are sent over the network, with three
 * profile slots and a rename dialog on top. The setup method lays out the panel, fills the
 * StyledOptionsList in display order, then adds the Done button and the profile strip. Any row
 * that shows or hides dependent sub-rows calls rebuildOptionsListPreservingScroll, which clears
 * every widget and runs the setup again with the old scroll offset. Rows create their buttons on
 * first draw, reposition and relabel them each frame, and record the bounds that tooltips and
 * right clicks use; render resets those bounds first. The rename dialog is modal while
 * profileRenameActive is set, and keybind capture runs through the static editingKeybindEntry,
 * ended by a key press or a 5 s timeout checked in render.
 */
package name.modid.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import name.modid.net.payload.UpdateServerConfigPayload;
import name.modid.platform.Services;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4265;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_6379;

import org.lwjgl.glfw.GLFW;

/**
 * Config screen for Cobblemon Battle Extras.
 * Wide options layout with grouped sections.
 */
public class BattleExtrasConfigScreen extends class_437 {
    
    // Modern color palette with gradients
    static final int PANEL_BG = color(20, 25, 35, 250);
    static final int HEADER_BG = color(30, 40, 60, 255);
    static final int SECTION_BG = color(28, 35, 50, 255);
    static final int BORDER_COLOR = color(50, 70, 110, 255);
    static final int BORDER_HIGHLIGHT = color(100, 140, 200, 255);
    static final int ACCENT_COLOR = color(120, 180, 255, 255);
    static final int ACCENT_GOLD = color(255, 200, 100, 255);
    static final int TEXT_PRIMARY = color(255, 255, 255, 255);
    private static final int TEXT_SECONDARY = color(200, 220, 240, 255);
    static final int TEXT_DIM = color(140, 160, 180, 255);
    /**
     * COLOR_ON and COLOR_OFF tint the On/Off word of toggle rows; getCycleColor also returns them,
     * together with COLOR_CLASSIC, COLOR_CUSTOM and ACCENT_GOLD, for cycle values it recognises by
     * their localized text.
     */
    private static final int COLOR_ON = color(100, 255, 150, 255);
    private static final int COLOR_OFF = color(255, 100, 120, 255);
    private static final int COLOR_CLASSIC = color(120, 180, 255, 255);
    private static final int COLOR_CUSTOM = color(255, 180, 100, 255);
    private static final int SECTION_HEADER = color(180, 200, 255, 255);
    /**
     * Sub-option rows are shifted right by SUB_OPTION_INDENT and lose both constants from their
     * width, so a 326 px row becomes a 290 px button starting 18 px in, which leaves an 18 px gap
     * on the right as well.
     */
    private static final int SUB_OPTION_INDENT = 18;
    private static final int SUB_OPTION_WIDTH_REDUCTION = 18;

    /**
     * Packs 8-bit channels into one ARGB int: color(20, 25, 35, 250) gives 0xFA141923. An alpha of
     * 128 or more sets the sign bit, so those colors are negative ints; only the bit pattern
     * matters to the fill and text calls. A channel above 255 would spill into the neighbouring
     * channel.
     */
    private static int color(int r, int g, int b, int a) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    
    // Layout constants
    private static final int PROFILE_BUTTON_WIDTH = 52;
    /**
     * Profile strip sizes: three 52x14 slot buttons with 3 px gaps, then a 14 px rename button,
     * the whole group right-aligned 3 px inside the panel; initProfileWidgets turns these into
     * positions.
     */
    private static final int PROFILE_BUTTON_HEIGHT = 14;
    private static final int PROFILE_BUTTON_GAP = 3;
    private static final int PROFILE_RENAME_BUTTON_WIDTH = 14;
    private static final int PROFILE_GROUP_RIGHT_PADDING = 3;
    /**
     * The rename dialog is 220x56 and is centred over the panel by getProfileRenameDialogX and
     * getProfileRenameDialogY.
     */
    private static final int PROFILE_RENAME_DIALOG_WIDTH = 220;
    private static final int PROFILE_RENAME_DIALOG_HEIGHT = 56;
    /**
     * Profile labels are drawn at 0.72 scale, so buildProfileButtonLabel divides the usable button
     * width by this factor to get its budget in unscaled font pixels.
     */
    private static final float PROFILE_BUTTON_TEXT_SCALE = 0.72f;

    

    /**
     * Screen returned to from the Done button and from closing.
     */
    private final class_437 parent;
    /**
     * Replaced with a new list on every setup run, so a reference kept across a rebuild points at
     * a list that is no longer shown.
     */
    private StyledOptionsList optionsList;
    /**
     * Panel rectangle, recomputed in setup from the window size and read by the drawing code, the
     * list layout, the profile strip and the rename dialog placement.
     */
    private int panelX, panelY, panelWidth, panelHeight;
    
    // Keybind editing state
    private static Object editingKeybindEntry = null;
    /**
     * Keybind capture state is static, shared by every instance of this screen and by the entries
     * that call startEditingKeybind. editingKeybindEntry holds the entry awaiting a key, or null;
     * editStartTime feeds the 5000 ms timeout checked in render.
     */
    private static long editStartTime = 0;

    /**
     * Slot buttons kept in slot order, so index i here is profile slot i; the right-click loop in
     * mouseClicked relies on that to rename the clicked slot.
     */
    private final List<CobblemonStyledButton> profileButtons = new ArrayList<>();
    private CobblemonStyledButton profileRenameButton;
    private class_342 profileRenameField;
    private CobblemonStyledButton profileRenameConfirmButton;
    private CobblemonStyledButton profileRenameCancelButton;
    /**
     * Rename dialog state: profileRenameActive makes input modal, profileRenameTargetIndex is the
     * slot being renamed or -1 when none, and activeProfileIndex mirrors the manager's active slot
     * so that slot's button is drawn selected.
     */
    private boolean profileRenameActive = false;
    private int profileRenameTargetIndex = -1;
    private int activeProfileIndex = 0;

    /**
     * Only stores the parent and the translated title; widgets are built later in the setup
     * method, which reads the window size.
     */
    public BattleExtrasConfigScreen(class_437 parent) {
        super(class_2561.method_43471("config.cobblemon-battle-extras.title"));
        this.parent = parent;
    }

    // === "Ultra : ..." sections (ExtrasPlus) ===

    private void addUltraLookSection() {
        // Ultra rows bind to the ExtrasPlusConfig instance fetched here. Every setter in these
        // Ultra sections writes one field and calls ExtrasPlusConfig.save() at once, whereas the
        // BattleExtrasConfig rows further down are saved on Done, on close, on a profile switch or
        // by a keybind change.
        ExtrasPlusConfig plus = ExtrasPlusConfig.get();
        optionsList.addSectionHeader("Ultra : Look & Panels");
        optionsList.addToggle("Smooth font", "Uses a smooth font (Poppins) in the Ultra tiles, panels, field indicators and recap instead of the pixel font.",
            () -> plus.smoothFont, val -> { plus.smoothFont = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Ultra battle tiles", "Singles: replaces the top battle tiles with tiles in the same style, greys and width as the info panels, scaled with the panel scale. Shows HP in numbers and %, types, status and stat stages. OFF: the tiles chosen in Display below.",
                () -> plus.ultraTiles, val -> { plus.ultraTiles = val; ExtrasPlusConfig.save(); });
        optionsList.addCycle("Ultra UI style", "Look of everything Battle Ultra draws (info panels, chips, switch box, damage box, battle recap): Classic, Glass (borderless, translucent), Cards (rounded with shadows), Pixel (GBA-style cream boxes) or Holo HUD (dark glass with glowing brackets).",
            () -> plus.uiStyle, val -> { plus.uiStyle = val; ExtrasPlusConfig.save(); },
            UiStyle.NAMES.length, UiStyle.NAMES);
        // Besides saving, this setter rebuilds the screen, because the sub-rows below are only
        // added when the flag is true at build time.
        optionsList.addToggle("Pinned info panels", "Keeps the party/opponent info panel open under each top battle tile. Hover moves and abilities to read their descriptions.",
            () -> plus.pinnedPanelsEnabled, val -> { plus.pinnedPanelsEnabled = val; ExtrasPlusConfig.save(); rebuildOptionsListPreservingScroll(); });
        // Sub-rows exist only while pinned panels are on; turning the flag off removes them on the
        // next rebuild but leaves their stored values as they are.
        if (plus.pinnedPanelsEnabled) {
            optionsList.addSubToggle("Show my panel", "Pinned panel under your Pokemon's tile.",
                () -> plus.pinnedPlayerPanel, val -> { plus.pinnedPlayerPanel = val; ExtrasPlusConfig.save(); });
            optionsList.addSubToggle("Show opponent panel", "Pinned panel under the opponent's tile.",
                () -> plus.pinnedOpponentPanel, val -> { plus.pinnedOpponentPanel = val; ExtrasPlusConfig.save(); });
            optionsList.addSubToggle("Hover descriptions", "Hover a move or ability in a pinned panel to see its description.",
                () -> plus.pinnedHoverTooltips, val -> { plus.pinnedHoverTooltips = val; ExtrasPlusConfig.save(); });
            optionsList.addSubToggle("Show possible abilities", "When the opponent's ability is not revealed yet, list the abilities its form can have.",
                () -> plus.showPossibleAbilities, val -> { plus.showPossibleAbilities = val; ExtrasPlusConfig.save(); });
            optionsList.addSubToggle("Avoid side strips", "Moves the pinned panels next to the party strips when they would overlap.",
                () -> plus.pinnedAvoidSideStrips, val -> { plus.pinnedAvoidSideStrips = val; ExtrasPlusConfig.save(); });
            // The setter rounds to the nearest 0.05 so repeated plus and minus steps do not pile
            // up float error: 1.0 + 0.05 may land on 1.0499999, and Math.round(20.999998) / 20f
            // gives 1.05. The row is clamped to 0.5..1.5.
            optionsList.addSubSlider("Panel scale", "Size of the pinned panels (and of the Ultra battle tiles).",
                () -> plus.pinnedPanelScale, val -> { plus.pinnedPanelScale = Math.round(val * 20) / 20f; ExtrasPlusConfig.save(); },
                0.5f, 1.5f, 0.05f, "x");
            // Declared as -120..120, a range addSubSlider widens to -300..300; the setter rounds
            // each value to whole pixels, so a step of 1 moves exactly one pixel.
            optionsList.addSubSlider("Panel offset X", "Horizontal offset of the pinned panels (towards the screen centre).",
                () -> plus.pinnedOffsetX, val -> { plus.pinnedOffsetX = Math.round(val); ExtrasPlusConfig.save(); },
                -120, 120, 1, "px");
            optionsList.addSubSlider("Panel offset Y", "Vertical offset of the pinned panels.",
                () -> plus.pinnedOffsetY, val -> { plus.pinnedOffsetY = Math.round(val); ExtrasPlusConfig.save(); },
                -120, 120, 1, "px");
        }
        // A second block under the same condition, so this row lands after the offset sliders and
        // before the side-strip icon toggle in the list.
        if (plus.pinnedPanelsEnabled) {
            optionsList.addSubToggle("Attached panel style", "ON: compact panel attached under the top tile (no duplicated info, speed tiers). OFF: the original floating panel.",
                () -> plus.attachedPanelStyle, val -> { plus.attachedPanelStyle = val; ExtrasPlusConfig.save(); });
        }
        optionsList.addToggle("Pokemon icons in side strips", "Show Pokemon portraits instead of Poke Ball icons in the party / opponent side strips.",
            () -> plus.portraitsInsteadOfBalls, val -> { plus.portraitsInsteadOfBalls = val; ExtrasPlusConfig.save(); });
        // Rebuilds for the same reason as pinned panels: the size and offset sliders below only
        // exist while this flag is on.
        optionsList.addToggle("Field indicators", "Graphic hazards / screens / Tailwind on each side, weather / terrain / rooms in the middle, with turns left. Hover for details.",
            () -> plus.fieldHudEnabled, val -> { plus.fieldHudEnabled = val; ExtrasPlusConfig.save(); rebuildOptionsListPreservingScroll(); });
        if (plus.fieldHudEnabled) {
            // Same 0.05 rounding as the panel scale, with a 0.6..2.0 range; the offset slider
            // below is widened to -300..300 by addSubSlider.
            optionsList.addSubSlider("Indicator size", "Size of the field indicators.",
                () -> plus.fieldHudScale, val -> { plus.fieldHudScale = Math.round(val * 20) / 20f; ExtrasPlusConfig.save(); },
                0.6f, 2.0f, 0.05f, "x");
            optionsList.addSubSlider("Indicator offset Y", "Vertical offset of the field indicators.",
                () -> plus.fieldHudOffsetY, val -> { plus.fieldHudOffsetY = Math.round(val); ExtrasPlusConfig.save(); },
                -120, 120, 1, "px");
        }
        optionsList.addToggle("Multi-turn effect icons", "Adds icons next to the weather / hazard indicators for effects lasting several turns (Future Sight, Doom Desire, Wish, Magma Storm and other binding moves, Leech Seed, Salt Cure, Taunt, Encore, Disable, Yawn, Perish Song, Substitute...), on the side of the affected Pok\u00e9mon, with turns left. Hover for details.",
            () -> plus.volatileBadges, val -> { plus.volatileBadges = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Hide chat in battle menu", "Hides the chat while the battle menu is open. It comes back when you press R to leave the menu.",
            () -> plus.hideChatInBattleMenu, val -> { plus.hideChatInBattleMenu = val; ExtrasPlusConfig.save(); });
    }

    /**
     * Five tooltip toggles, each writing one ExtrasPlusConfig flag and saving at once; the setup
     * method places them after the main config's tooltip rows.
     */
    private void addUltraTooltipOptions() {
        ExtrasPlusConfig plus = ExtrasPlusConfig.get();
        optionsList.addSectionHeader("Ultra : Damage Previews & Move Tooltips");
        optionsList.addToggle("Damage preview: likely builds", "Computes the move damage preview against the opponent's likely Smogon builds, its revealed item/ability and screens, instead of every theoretical spread.",
            () -> plus.refinedDamagePreview, val -> { plus.refinedDamagePreview = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Damage preview: build breakdown", "Adds one line per likely build (damage, KO count, spread) under the damage preview in move tooltips.",
            () -> plus.damagePreviewBreakdown, val -> { plus.damagePreviewBreakdown = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Show move contact", "Adds whether a move makes contact to move tooltips.",
            () -> plus.showMoveContact, val -> { plus.showMoveContact = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Move tooltips: contact chip warnings", "Warns when a contact move would hurt you (Rough Skin, Iron Barbs, Rocky Helmet, Flame Body, Static...), known or likely.",
            () -> plus.contactWarnings, val -> { plus.contactWarnings = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Move tooltips: turn order", "Adds whether the move goes first, including priority moves on both sides.",
            () -> plus.moveOrderLine, val -> { plus.moveOrderLine = val; ExtrasPlusConfig.save(); });
    }

    /**
     * Opponent analysis toggles, followed by a second header for the build formats; all of these
     * values live in ExtrasPlusConfig.
     */
    private void addUltraAnalysisSection() {
        ExtrasPlusConfig plus = ExtrasPlusConfig.get();
        optionsList.addSectionHeader("Ultra : Opponent Analysis");
        optionsList.addToggle("Narrow opponent builds", "Rules out Smogon builds as the battle goes and deduces hidden items: revealed item/ability/moves, who moved first (Choice Scarf), how hard their hits are (Choice Band, Specs, Life Orb, type items), how much your hits did (bulk, Assault Vest), Choice lock (two different moves), status moves (no Assault Vest), no Leftovers heal, no Life Orb recoil, no Stealth Rock damage (Heavy-Duty Boots), no Rocky Helmet / Rough Skin on contact.",
            () -> plus.buildInference, val -> { plus.buildInference = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Show likely moves / item / ability", "Fills the opponent's unknown move slots, item and ability with the most likely ones from its remaining builds (shown faded, with how many builds carry them).",
            () -> plus.showLikelyOpponentInfo, val -> { plus.showLikelyOpponentInfo = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Remember opponents across battles", "Remembers each opponent's items, abilities, moves and ruled-out builds, and pre-fills them the next time you battle the same player (shown in lavender with \u00bb).",
            () -> plus.opponentMemory, val -> { plus.opponentMemory = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Opponent team preview", "Remembers the opponent's team shown in the /challenge lead selection menu and shows the whole team in the opponent side strip.",
            () -> plus.teamPreviewCapture, val -> { plus.teamPreviewCapture = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Opponent PP & counters", "Counts the opponent's move uses to show its real PP left, and adds Toxic, sleep, Protect, Perish Song, Taunt and Encore counters to the chip rows.",
            () -> plus.opponentPpTracking, val -> { plus.opponentPpTracking = val; ExtrasPlusConfig.save(); });
        optionsList.addSectionHeader("Ultra : Opponent Build Formats");
        // The preset row stores no index of its own: the getter derives one from the disabled
        // format set through FormatPresets.current, and picking a preset rewrites that set through
        // FormatPresets.apply, so the per-format rows below show the change on their next draw.
        optionsList.addCycle("Formats preset", "Which Smogon formats are used to guess the opponent's build (speed tiers, damage, likely moves/items). Pick a preset, or toggle formats one by one below (shows Custom). If a Pok\u00e9mon has no build in your formats, all formats are used for it.",
            () -> FormatPresets.current(plus.disabledFormats), val -> { FormatPresets.apply(val, plus.disabledFormats); ExtrasPlusConfig.save(); },
            FormatPresets.NAMES.length, FormatPresets.NAMES);
        // One sub-toggle per FORMATS entry, where element 0 is the tag kept in disabledFormats and
        // element 1 is the label shown; the tag is copied into a local so each lambda keeps its
        // own.
        for (String[] format : SmogonSets.FORMATS) {
            String tag = format[0];
            // A format counts as on when its tag is absent. The setter always removes the tag
            // first and adds it back only for OFF, so turning a format off twice never stores its
            // tag twice.
            optionsList.addSubToggle(format[1], "Use " + format[1] + " builds when guessing the opponent's build.",
                () -> !plus.disabledFormats.contains(tag),
                val -> { plus.disabledFormats.remove(tag); if (!val) plus.disabledFormats.add(tag); ExtrasPlusConfig.save(); });
        }
    }

    /**
     * Battle assistant toggles; like the other Ultra sections they write ExtrasPlusConfig and save
     * it immediately.
     */
    private void addUltraAssistantSection() {
        ExtrasPlusConfig plus = ExtrasPlusConfig.get();
        optionsList.addSectionHeader("Ultra : Battle Assistant");
        optionsList.addToggle("Best move & two-turn plans", "Marks your best move (gold star), shows KO odds after a setup move, with end-of-turn chip or over two hits, and warns when the opponent can KO you first.",
            () -> plus.moveAdvisor, val -> { plus.moveAdvisor = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Show damage the opponent deals you", "Shows on the opponent's moves how much they would do to your active Pok\u00e9mon (hover for details).",
            () -> plus.showIncomingDamage, val -> { plus.showIncomingDamage = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Switch menu: incoming damage & hazards", "When hovering a Pok\u00e9mon in the switch menu, shows what the opponent's likely moves and your side's hazards would do to it.",
            () -> plus.switchThreatBox, val -> { plus.switchThreatBox = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Best switch-in", "Marks with a gold star the Pok\u00e9mon in your switch menu that takes the least from the opponent's likely moves and hazards.",
            () -> plus.switchAdvisor, val -> { plus.switchAdvisor = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Stat change reminders", "Adds a row of chips under each panel explaining what currently changes damage and speed: stat stages and their cause (Intimidate, Sticky Web...), burn, paralysis, screens, weather, terrain.",
            () -> plus.modifierChips, val -> { plus.modifierChips = val; ExtrasPlusConfig.save(); });
        optionsList.addToggle("Battle recap", "Shows a recap when a battle ends (damage dealt, KOs, what you learned about their team) and saves it to cobblemon-battle-logs/recaps.",
            () -> plus.battleRecap, val -> { plus.battleRecap = val; ExtrasPlusConfig.save(); });
    }

    /**
     * Builds the whole screen from scratch. rebuildOptionsListPreservingScroll clears all widgets
     * and calls this again, so everything shown must be recreated here, and references to the
     * rename dialog's widgets are dropped first because the clear has already removed them.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        // Runs on every build, before the active slot index and the slot names are read from the
        // manager below.
        BattleExtrasProfileManager.initialize();
        activeProfileIndex = BattleExtrasProfileManager.getActiveProfileIndex();
        // An open rename dialog is abandoned here; the rename field, its buttons and the profile
        // buttons are all recreated or left null by this run.
        profileRenameActive = false;
        profileRenameTargetIndex = -1;
        profileButtons.clear();
        profileRenameButton = null;
        profileRenameField = null;
        profileRenameConfirmButton = null;
        profileRenameCancelButton = null;
        
        // Panel dimensions
        panelWidth = Math.min(360, this.field_22789 - 40);
        // The panel is at most 360 px wide with 20 px margins: on a 480x270 scaled window
        // panelWidth = 360, panelX = 60, panelHeight = 230 and panelY = 20. On narrower windows
        // width - 40 wins and the panel shrinks with it.
        panelHeight = this.field_22790 - 40;
        panelX = (this.field_22789 - panelWidth) / 2;
        panelY = 20;
        
        // The list sits below the 38 px header and above the 45 px footer that holds the Done
        // button; in the example above it spans y 58 to 205 and starts at x 70 with a width of
        // 340.
        int listTop = panelY + 38;
        int listBottom = panelY + panelHeight - 45;
        int listLeft = panelX + 10;
        int listWidth = panelWidth - 20;
        
        // Entry height 22 reaches every row's render as its height; row buttons use height - 2,
        // which leaves a 2 px gap between rows.
        optionsList = new StyledOptionsList(field_22787, listWidth, listBottom - listTop, listTop, 22);
        // Moves the list to the panel's inner left edge; the row left override returns this same
        // X.
        optionsList.method_46421(listLeft);

        // Fetched once per build; the main-config lambdas below write into this instance, and a
        // rebuild after a profile switch fetches it again.
        BattleExtrasConfig config = BattleExtrasConfig.get();

        // === DISPLAY ===
        addUltraLookSection();
        // Rows appear in exactly the order they are added: the Ultra look rows come first, then
        // this Display header and its rows.
        optionsList.addSectionHeader(class_2561.method_43471("config.cobblemon-battle-extras.section.display").getString());
        // A two-state cycle mapped onto one boolean, where index 1 means Custom. It rebuilds
        // because the classic attachments sub-toggle only exists while the classic tiles are
        // selected.
        optionsList.addCycle(
            class_2561.method_43471("config.cobblemon-battle-extras.display_top_tiles").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.display_top_tiles.tooltip").getString(),
            () -> config.enableCustomTopBattleTiles ? 1 : 0,
            val -> {
                config.enableCustomTopBattleTiles = val == 1;
                rebuildOptionsListPreservingScroll();
            },
            2,
            cycleValuesClassicCustom()
        );
        if (!config.enableCustomTopBattleTiles) {
            optionsList.addSubToggle(
                class_2561.method_43471("config.cobblemon-battle-extras.classic_attachments").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.classic_attachments.tooltip").getString(),
                () -> config.enableClassicTopTileAttachments,
                val -> config.enableClassicTopTileAttachments = val
            );
        }
        // Three states folded onto two flags: the getter returns 2 (Off) whenever counting is
        // disabled, whatever the custom flag holds, and otherwise 1 for Custom or 0 for Classic.
        optionsList.addCycle(
            class_2561.method_43471("config.cobblemon-battle-extras.team_ball_count").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.team_ball_count.tooltip").getString(),
            () -> {
                if (!config.enablePokemonCount) return 2; // Off
                return config.enableCustomPokemonCountUi ? 1 : 0; // Custom or Classic
            },
            val -> {
                // Off clears only enablePokemonCount, so the custom flag keeps its last value and
                // decides the style if counting is turned back on elsewhere.
                switch (val) {
                    case 0 -> { config.enablePokemonCount = true; config.enableCustomPokemonCountUi = false; }
                    case 1 -> { config.enablePokemonCount = true; config.enableCustomPokemonCountUi = true; }
                    default -> config.enablePokemonCount = false;
                }
            },
            3,
            cycleValuesClassicCustomOff()
        );
        optionsList.addToggle(
            class_2561.method_43471("config.cobblemon-battle-extras.type_icons").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.type_icons.tooltip").getString(),
            () -> config.enableTypeIcons,
            val -> config.enableTypeIcons = val
        );
        optionsList.addToggle(
            class_2561.method_43471("config.cobblemon-battle-extras.screens_display").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.screens_display.tooltip").getString(),
            () -> config.enableScreensDisplay,
            val -> config.enableScreensDisplay = val
        );
        optionsList.addToggle(
            class_2561.method_43471("config.cobblemon-battle-extras.buff_debuff_icons").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.buff_debuff_icons.tooltip").getString(),
            () -> config.enableVolatileStatusIcons,
            val -> config.enableVolatileStatusIcons = val
        );
        optionsList.addToggle(
            class_2561.method_43471("config.cobblemon-battle-extras.speed_range").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.speed_range.tooltip").getString(),
            () -> config.enableSpeedRange,
            val -> config.enableSpeedRange = val
        );
        // Same Classic/Custom/Off folding as the ball count, except that Off also clears the
        // custom edge tabs flag.
        optionsList.addCycle(
            class_2561.method_43471("config.cobblemon-battle-extras.stat_stages").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.stat_stages.tooltip").getString(),
            () -> {
                if (!config.enableStatStages) return 2; // Off
                return config.enableCustomEdgeStatTabs ? 1 : 0; // Custom or Classic
            },
            val -> {
                switch (val) {
                    case 0 -> {
                        config.enableStatStages = true;
                        config.enableCustomEdgeStatTabs = false;
                    }
                    case 1 -> {
                        config.enableStatStages = true;
                        config.enableCustomEdgeStatTabs = true;
                    }
                    default -> {
                        config.enableStatStages = false;
                        config.enableCustomEdgeStatTabs = false;
                    }
                }
            },
            3,
            cycleValuesClassicCustomOff()
        );
        optionsList.addToggle(
            class_2561.method_43471("config.cobblemon-battle-extras.field_effects").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.field_effects.tooltip").getString(),
            () -> config.enableWeatherTerrain,
            val -> config.enableWeatherTerrain = val
        );
        optionsList.addToggle(
            class_2561.method_43471("config.cobblemon-battle-extras.entry_hazards").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.entry_hazards.tooltip").getString(),
            () -> config.enableEntryHazards,
            val -> config.enableEntryHazards = val
        );
        // The turn counter uses the same three-way folding; here too Off clears both flags.
        optionsList.addCycle(
            class_2561.method_43471("config.cobblemon-battle-extras.turn_counter").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.turn_counter.tooltip").getString(),
            () -> {
                if (!config.enableTurnCounter) return 2; // Off
                return config.enableCustomTurnCounterUi ? 1 : 0; // Custom or Classic
            },
            val -> {
                switch (val) {
                    case 0 -> {
                        config.enableTurnCounter = true;
                        config.enableCustomTurnCounterUi = false;
                    }
                    case 1 -> {
                        config.enableTurnCounter = true;
                        config.enableCustomTurnCounterUi = true;
                    }
                    default -> { config.enableTurnCounter = false; config.enableCustomTurnCounterUi = false; }
                }
            },
            3,
            cycleValuesClassicCustomOff()
        );
        // Ability popup mode: Classic / Custom / Off.
        optionsList.addCycle(
                class_2561.method_43471("config.cobblemon-battle-extras.ability_popups").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.ability_popups.tooltip").getString(),
                () -> styleModeToClassicCustomOffCycle(config.abilityPopupStyleMode),
                val -> {
                    // The stored mode uses 0 Off, 1 Classic, 2 Custom, while the cycle shows
                    // Classic, Custom, Off, hence the two conversion helpers. enableAbilityPopups
                    // is set from the mode so the boolean stays in step, and the rebuild shows or
                    // hides the duration and centring rows.
                    config.abilityPopupStyleMode = classicCustomOffCycleToStyleMode(val);
                    config.enableAbilityPopups = config.abilityPopupStyleMode != 0;
                    rebuildOptionsListPreservingScroll();
                },
                3,
                cycleValuesClassicCustomOff()
        );
        // Duration and centring are only offered while popups are on. The duration slider runs
        // from 1 to 15 in 0.5 steps and is shown with one decimal and an "s" suffix.
        if (config.abilityPopupStyleMode != 0) {
            optionsList.addSubSlider(
                    class_2561.method_43471("config.cobblemon-battle-extras.popup_duration").getString(),
                    class_2561.method_43471("config.cobblemon-battle-extras.popup_duration.tooltip").getString(),
                    () -> config.abilityPopupDuration,
                    val -> config.abilityPopupDuration = val,
                    1.0f, 15.0f, 0.5f, "s"
            );
            optionsList.addSubToggle(
                    class_2561.method_43471("config.cobblemon-battle-extras.popup_centered").getString(),
                    class_2561.method_43471("config.cobblemon-battle-extras.popup_centered.tooltip").getString(),
                    () -> config.abilityPopupCentered,
                    val -> config.abilityPopupCentered = val
            );
        }
        // A plain Classic/Custom cycle with no dependent rows, so the setter stores the boolean
        // without rebuilding.
        optionsList.addCycle(
            class_2561.method_43471("config.cobblemon-battle-extras.action_buttons").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.action_buttons.tooltip").getString(),
            () -> config.enableCustomActionButtons ? 1 : 0,
            val -> config.enableCustomActionButtons = (val == 1),
            2,
            cycleValuesClassicCustom()
        );
        optionsList.addCycle(
            class_2561.method_43471("config.cobblemon-battle-extras.move_tiles").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.move_tiles.tooltip").getString(),
            () -> config.enableCustomMoveTiles ? 1 : 0,
            val -> config.enableCustomMoveTiles = (val == 1),
            2,
            cycleValuesClassicCustom()
        );
        optionsList.addToggle(
            class_2561.method_43471("config.cobblemon-battle-extras.hide_battle_tiles").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.hide_battle_tiles.tooltip").getString(),
            () -> config.hideBattleTiles,
            val -> config.hideBattleTiles = val
        );
        // The cycle index is stored as is: 0 default, 1 invisible, 2 opaque, following the order
        // of the labels below.
        optionsList.addCycle(
            class_2561.method_43471("config.cobblemon-battle-extras.standby_hud_transparency").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.standby_hud_transparency.tooltip").getString(),
            () -> config.standbyHudTransparencyMode,
            val -> config.standbyHudTransparencyMode = val,
            3,
            new String[]{
                class_2561.method_43471("config.cobblemon-battle-extras.standby_hud_transparency.default").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.standby_hud_transparency.invisible").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.standby_hud_transparency.opaque").getString()
            }
        );
        optionsList.addToggle(
            class_2561.method_43471("config.cobblemon-battle-extras.xp_gained").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.xp_gained.tooltip").getString(),
            () -> config.enableXPGainedDisplay,
            val -> config.enableXPGainedDisplay = val
        );
        // Same mode conversion as the ability popups; the rebuild adds or removes the popup style
        // sub-cycle below.
        optionsList.addCycle(
                class_2561.method_43471("config.cobblemon-battle-extras.battle_speed_button_style").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.battle_speed_button_style.tooltip").getString(),
                () -> styleModeToClassicCustomOffCycle(config.battleSpeedButtonStyleMode),
                val -> {
                    config.battleSpeedButtonStyleMode = classicCustomOffCycleToStyleMode(val);
                    rebuildOptionsListPreservingScroll();
                },
                3,
                cycleValuesClassicCustomOff()
        );
        // The popup style row only exists for a visible button style and uses the same 0 Off, 1
        // Classic, 2 Custom encoding as its parent.
        if (config.battleSpeedButtonStyleMode != 0) {
            optionsList.addSubCycle(
                    class_2561.method_43471("config.cobblemon-battle-extras.battle_speed_popup_style").getString(),
                    class_2561.method_43471("config.cobblemon-battle-extras.battle_speed_popup_style.tooltip").getString(),
                    () -> styleModeToClassicCustomOffCycle(config.battleSpeedPopupStyleMode),
                    val -> config.battleSpeedPopupStyleMode = classicCustomOffCycleToStyleMode(val),
                    3,
                    cycleValuesClassicCustomOff()
            );
        }
        optionsList.addToggle(
                class_2561.method_43471("config.cobblemon-battle-extras.switch_matchup_border").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.switch_matchup_border.tooltip").getString(),
                () -> config.enableSwitchMatchupBorder,
                val -> config.enableSwitchMatchupBorder = val
        );
        optionsList.addToggle(
                class_2561.method_43471("config.cobblemon-battle-extras.suppress_mega_showdown_hud").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.suppress_mega_showdown_hud.tooltip").getString(),
                () -> config.suppressMegaShowdownHudElements,
                val -> config.suppressMegaShowdownHudElements = val
        );
        optionsList.addToggle(
                class_2561.method_43471("config.cobblemon-battle-extras.gimmick_usage_display").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.gimmick_usage_display.tooltip").getString(),
                () -> config.enableGimmickUsageDisplay,
                val -> config.enableGimmickUsageDisplay = val
        );
        // The index is stored as is: 0 vertical, 1 horizontal, 2 off; the opponent row below uses
        // the same encoding and label order.
        optionsList.addCycle(
            class_2561.method_43471("config.cobblemon-battle-extras.party_info_slots_layout_player").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.party_info_slots_layout_player.tooltip").getString(),
            () -> config.playerPartyInfoSlotsLayoutMode,
            val -> {
                config.playerPartyInfoSlotsLayoutMode = val;
                rebuildOptionsListPreservingScroll();
            },
            3,
            new String[]{
                class_2561.method_43471("config.cobblemon-battle-extras.party_info_slots_layout.vertical").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.party_info_slots_layout.horizontal").getString(),
                optionValue("off")
            }
        );
        optionsList.addCycle(
            class_2561.method_43471("config.cobblemon-battle-extras.party_info_slots_layout_opponent").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.party_info_slots_layout_opponent.tooltip").getString(),
            () -> config.opponentPartyInfoSlotsLayoutMode,
            val -> {
                config.opponentPartyInfoSlotsLayoutMode = val;
                rebuildOptionsListPreservingScroll();
            },
            3,
            new String[]{
                class_2561.method_43471("config.cobblemon-battle-extras.party_info_slots_layout.vertical").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.party_info_slots_layout.horizontal").getString(),
                optionValue("off")
            }
        );

        // === NAMEPLATES ===
        optionsList.addSectionHeader(class_2561.method_43471("config.cobblemon-battle-extras.section.nameplates").getString());
        // Four nameplate styles stored as indices 0 to 3, where 0 is off; the rebuild adds or
        // removes the brightness slider.
        optionsList.addCycle(
                class_2561.method_43471("config.cobblemon-battle-extras.battle_nameplates").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.battle_nameplates.tooltip").getString(),
                () -> config.battleNameplateMode,
        val -> {
            config.battleNameplateMode = val;
            rebuildOptionsListPreservingScroll();
        },
        4,
        new String[]{
                        class_2561.method_43471("config.cobblemon-battle-extras.nameplate_style.off").getString(),
                        class_2561.method_43471("config.cobblemon-battle-extras.nameplate_style.simplified").getString(),
                        class_2561.method_43471("config.cobblemon-battle-extras.nameplate_style.full").getString(),
                        class_2561.method_43471("config.cobblemon-battle-extras.nameplate_style.alternative").getString()
        }
    );
    // Reads the mode through the static accessor instead of the captured config field.
    if (BattleExtrasConfig.getBattleNameplateMode() != 0) {
        // Brightness is kept as 0..1 in 0.1 steps and shown as a percentage because of the "%"
        // suffix: a stored 0.7 displays as 70%.
        optionsList.addSubSlider(
            class_2561.method_43471("config.cobblemon-battle-extras.nameplate_brightness").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.nameplate_brightness.tooltip").getString(),
            () -> config.battleNameplateBrightness,
            val -> config.battleNameplateBrightness = val,
            0.0f, 1.0f, 0.1f,
            "%"
        );
    }

    // === TOOLTIPS ===
        optionsList.addSectionHeader(class_2561.method_43471("config.cobblemon-battle-extras.section.tooltips").getString());
        // Tooltip style modes use Off, Classic, Custom as 0, 1, 2, the same order as
        // cycleValuesOffClassicCustom, so unlike the ability popups the index is stored without
        // conversion.
        optionsList.addCycle(
            class_2561.method_43471("config.cobblemon-battle-extras.move_tooltips").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.move_tooltips.tooltip").getString(),
            () -> config.moveTooltipStyleMode,
            val -> {
                config.moveTooltipStyleMode = val;
                rebuildOptionsListPreservingScroll();
            },
            3,
            cycleValuesOffClassicCustom()
        );
        // Scale and anchor apply only to the Custom style (2). The scale runs 0.5 to 2.0 in 0.1
        // steps, and the anchor sub-cycle stores 0 for right and 1 for above.
        if (config.moveTooltipStyleMode == 2) {
            optionsList.addSubSlider(
                class_2561.method_43471("config.cobblemon-battle-extras.move_tooltip_scale").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.move_tooltip_scale.tooltip").getString(),
                () -> config.moveTooltipScale,
                val -> config.moveTooltipScale = val,
                0.5f, 2.0f, 0.1f, "x"
            );
            optionsList.addSubCycle(
                class_2561.method_43471("config.cobblemon-battle-extras.move_tooltip_anchor").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.move_tooltip_anchor.tooltip").getString(),
                () -> config.moveTooltipAnchorMode,
                val -> config.moveTooltipAnchorMode = val,
                2,
                new String[]{
                    class_2561.method_43471("config.cobblemon-battle-extras.move_tooltip_anchor.right").getString(),
                    class_2561.method_43471("config.cobblemon-battle-extras.move_tooltip_anchor.above").getString()
                }
            );
        }
        // The damage range sub-toggle is offered for either visible style, Classic or Custom.
        if (config.moveTooltipStyleMode != 0) {
            optionsList.addSubToggle(
                    class_2561.method_43471("config.cobblemon-battle-extras.move_damage_range").getString(),
                    class_2561.method_43471("config.cobblemon-battle-extras.move_damage_range.tooltip").getString(),
                    () -> config.enableMoveDamageRange,
                    val -> config.enableMoveDamageRange = val
            );
        }
        // Same Off/Classic/Custom encoding; the rebuild shows or hides the damage range sub-toggle
        // below.
        optionsList.addCycle(
                class_2561.method_43471("config.cobblemon-battle-extras.switch_tooltips").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.switch_tooltips.tooltip").getString(),
                () -> config.switchTooltipStyleMode,
                val -> {
                    config.switchTooltipStyleMode = val;
                    rebuildOptionsListPreservingScroll();
                },
                3,
                cycleValuesOffClassicCustom()
        );
        if (config.switchTooltipStyleMode != 0) {
            optionsList.addSubToggle(
                    class_2561.method_43471("config.cobblemon-battle-extras.switch_damage_range").getString(),
                    class_2561.method_43471("config.cobblemon-battle-extras.switch_damage_range.tooltip").getString(),
                    () -> config.showSwitchTooltipDamageRange,
                    val -> config.showSwitchTooltipDamageRange = val
            );
        }
        // Button tooltips have no dependent rows, so the mode is stored without a rebuild.
        optionsList.addCycle(
                class_2561.method_43471("config.cobblemon-battle-extras.button_tooltips").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.button_tooltips.tooltip").getString(),
                () -> config.buttonTooltipStyleMode,
                val -> config.buttonTooltipStyleMode = val,
                3,
                cycleValuesOffClassicCustom()
        );

        optionsList.addCycle(
            class_2561.method_43471("config.cobblemon-battle-extras.weakness_tooltip").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.weakness_tooltip.tooltip").getString(),
            () -> config.weaknessTooltipStyleMode,
            val -> {
                config.weaknessTooltipStyleMode = val;
                // The boolean flag mirrors whether the mode is anything other than Off.
                config.enableWeaknessTooltip = val != 0;
            },
            3,
            cycleValuesOffClassicCustom()
        );
        // The Ultra tooltip, analysis and assistant sections follow the main tooltip rows and come
        // before the Controls header.
        addUltraTooltipOptions();

        addUltraAnalysisSection();
        addUltraAssistantSection();

        // === CONTROLS ===
        optionsList.addSectionHeader(class_2561.method_43471("config.cobblemon-battle-extras.section.controls").getString());
        // Rebuilds because the B-button and back-key rows only exist while controller navigation
        // is on.
        optionsList.addToggle(
            class_2561.method_43471("config.cobblemon-battle-extras.controller_nav").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.controller_nav.tooltip").getString(),
            () -> config.enableControllerNavigation,
            val -> { config.enableControllerNavigation = val; rebuildOptionsListPreservingScroll(); }
        );
        if (config.enableControllerNavigation) {
            optionsList.addSubToggle(
                class_2561.method_43471("config.cobblemon-battle-extras.b_button_reenter").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.b_button_reenter.tooltip").getString(),
                () -> config.enableBButtonReenterBattle,
                val -> config.enableBButtonReenterBattle = val
            );
            // Keybind row: a left click starts screen-wide key capture, a right click stores -1
            // and shows the unbound label.
            optionsList.addSubKeybind(
                class_2561.method_43471("config.cobblemon-battle-extras.battle_back_key").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.battle_back_key.tooltip").getString(),
                () -> config.battleBackKey,
                val -> config.battleBackKey = val
            );
        }
        optionsList.addToggle(
            class_2561.method_43471("config.cobblemon-battle-extras.instant_npc_forfeit").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.instant_npc_forfeit.tooltip").getString(),
            () -> config.enableInstantNPCForfeit,
            val -> config.enableInstantNPCForfeit = val
        );
        optionsList.addToggle(
            class_2561.method_43471("config.cobblemon-battle-extras.instant_wild_run").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.instant_wild_run.tooltip").getString(),
            () -> config.enableInstantWildRun,
            val -> config.enableInstantWildRun = val
        );

        // === BATTLE LOG ===
        optionsList.addSectionHeader(class_2561.method_43471("config.cobblemon-battle-extras.section.battle_log").getString());
        // Index 1 selects the enhanced log. The two sub-toggles below apply only to the classic
        // log, so the rebuild swaps them in or out.
        optionsList.addCycle(
            class_2561.method_43471("config.cobblemon-battle-extras.log_style").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.log_style.tooltip").getString(),
            () -> config.useEnhancedBattleLogStyle ? 1 : 0,
            val -> {
                config.useEnhancedBattleLogStyle = (val == 1);
                rebuildOptionsListPreservingScroll();
            },
            2,
            cycleValuesClassicEnhanced()
        );
        if (!config.useEnhancedBattleLogStyle) {
            optionsList.addSubToggle(
                class_2561.method_43471("config.cobblemon-battle-extras.log_coloring").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.log_coloring.tooltip").getString(),
                () -> config.enableBattleLogColoring,
                val -> config.enableBattleLogColoring = val
            );
            optionsList.addSubToggle(
                class_2561.method_43471("config.cobblemon-battle-extras.auto_expand_log").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.auto_expand_log.tooltip").getString(),
                () -> config.enableAutoExpandLog,
                val -> config.enableAutoExpandLog = val
            );
        }
        // Recording gates the chat messages sub-toggle, hence the rebuild.
        optionsList.addToggle(
            class_2561.method_43471("config.cobblemon-battle-extras.log_recording").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.log_recording.tooltip").getString(),
            () -> config.enableBattleLogRecording,
            val -> {
                config.enableBattleLogRecording = val;
                rebuildOptionsListPreservingScroll();
            }
        );
        if (config.enableBattleLogRecording) {
            optionsList.addSubToggle(
                class_2561.method_43471("config.cobblemon-battle-extras.log_to_chat").getString(),
                class_2561.method_43471("config.cobblemon-battle-extras.log_to_chat.tooltip").getString(),
                () -> config.enableBattleLogChatMessages,
                val -> config.enableBattleLogChatMessages = val
            );
        }

        // === SERVER SETTINGS ===
        optionsList.addSectionHeader(class_2561.method_43471("config.cobblemon-battle-extras.section.server").getString());
        // Server rows change no local state: the setter sends an update carrying both server
        // values, the new flag together with the current speed multiplier, and the row keeps
        // showing whatever ServerConfigHolder reports.
        optionsList.addServerToggle(
            class_2561.method_43471("config.cobblemon-battle-extras.hide_opponent_balls").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.hide_opponent_balls.tooltip").getString(),
            () -> ServerConfigHolder.hideOpponentPokeballTypes(),
            val -> Services.NETWORK.sendToServer(new UpdateServerConfigPayload(val, ServerConfigHolder.getBattleSpeedMultiplier())),
            () -> ServerConfigHolder.canEditServerConfig()
        );
        optionsList.addServerCycle(
            class_2561.method_43471("config.cobblemon-battle-extras.battle_speed").getString(),
            class_2561.method_43471("config.cobblemon-battle-extras.battle_speed.tooltip").getString(),
            () -> {
                // Maps the float multiplier to one of four labels by thresholds: 2.0 gives index 1
                // (2x), 2.7 gives 2 (3x), anything from 3.5 up gives 3 (4x) and anything under 1.5
                // gives 0 (1x).
                float speed = ServerConfigHolder.getBattleSpeedMultiplier();
                if (speed < 1.5f) return 0;
                if (speed < 2.5f) return 1;
                if (speed < 3.5f) return 2;
                return 3;
            },
            val -> {
                // Turns the chosen index back into 1.0, 2.0, 3.0 or 4.0 and resends the current
                // ball-hiding flag alongside it. From 4x the entry's modulo yields index 0, so 1.0
                // is sent.
                float newSpeed = val == 0 ? 1.0f : (val == 1 ? 2.0f : (val == 2 ? 3.0f : 4.0f));
                Services.NETWORK.sendToServer(new UpdateServerConfigPayload(ServerConfigHolder.hideOpponentPokeballTypes(), newSpeed));
            },
            4,
            new String[]{"1x", "2x", "3x", "4x"},
            () -> ServerConfigHolder.canEditServerConfig()
        );

        // Registered as an input child only; render draws the list itself between the panel and
        // the buttons, and the mouse handlers also forward events to it directly.
        this.method_25429(optionsList);

        // Done button
        int buttonWidth = 100;
        // Done is 100x18, centred and 32 px above the panel bottom. It saves the main config
        // before returning to the parent; the Ultra rows have saved already.
        this.method_37063(new CobblemonStyledButton(
                panelX + (panelWidth - buttonWidth) / 2,
                panelY + panelHeight - 32,
                buttonWidth,
                18,
                class_2561.method_43471("config.cobblemon-battle-extras.done"),
                btn -> {
                    BattleExtrasConfig.save();
                    this.field_22787.method_1507(parent);
                }
        ));

        // The profile strip is added last, after the list and the Done button, and reads the
        // activeProfileIndex set above.
        initProfileWidgets();
    }

    /**
     * Runs the setup again to add or remove conditional rows and refresh the profile buttons,
     * carrying the scroll offset across so the view does not jump back to the top. Row setters,
     * profile switching and closing the rename dialog all go through here.
     */
    private void rebuildOptionsListPreservingScroll() {
        // Read before the clear, since the setup replaces optionsList; when no list exists yet the
        // offset is 0.
        double scrollAmount = optionsList == null ? 0.0 : optionsList.method_25341();
        // Clears every child widget, including the rename field and its buttons, before the setup
        // adds widgets again.
        this.method_37067();
        this.method_25426();
        if (optionsList != null) {
            // Applies the old offset to the newly built list.
            optionsList.method_25307(scrollAmount);
        }
    }

    private void initProfileWidgets() {
        // The slot count is fixed at 3, matching the 0..2 clamp in openRenameDialog.
        int profileCount = 3;
        // 3 * 52 + 2 * 3 = 162 px for the slots; adding one gap and the 14 px rename button gives
        // 179 px, so in a 360 px panel the group starts at panelX + 178.
        int profileButtonsWidth = profileCount * PROFILE_BUTTON_WIDTH + Math.max(0, profileCount - 1) * PROFILE_BUTTON_GAP;
        int totalWidth = profileButtonsWidth + PROFILE_BUTTON_GAP + PROFILE_RENAME_BUTTON_WIDTH;
        int startX = panelX + panelWidth - PROFILE_GROUP_RIGHT_PADDING - totalWidth;
        int topY = panelY + 8;

        for (int i = 0; i < profileCount; i++) {
            // Copied into an effectively final local so each button's lambda switches to its own
            // slot.
            int slotIndex = i;
            String profileName = BattleExtrasProfileManager.getProfileName(i);
            // The last two arguments draw the active slot's button as selected and its label at
            // 0.72 scale; the label is shortened by buildProfileButtonLabel to fit.
            CobblemonStyledButton profileButton = new CobblemonStyledButton(
                    startX + i * (PROFILE_BUTTON_WIDTH + PROFILE_BUTTON_GAP),
                    topY,
                    PROFILE_BUTTON_WIDTH,
                    PROFILE_BUTTON_HEIGHT,
                    class_2561.method_43470(buildProfileButtonLabel(profileName)),
                    btn -> switchToProfile(slotIndex),
                    slotIndex == activeProfileIndex,
                    PROFILE_BUTTON_TEXT_SCALE
            );
            profileButtons.add(profileButton);
            this.method_37063(profileButton);
        }

        // The rename button follows the last slot after one gap, at startX + 165.
        int renameX = startX + profileButtonsWidth + PROFILE_BUTTON_GAP;
        // A left click renames the active slot; right clicks on slot buttons are handled in
        // mouseClicked instead.
        profileRenameButton = new CobblemonStyledButton(
                renameX,
                topY,
                PROFILE_RENAME_BUTTON_WIDTH,
                PROFILE_BUTTON_HEIGHT,
                class_2561.method_43470("R"),
                btn -> openRenameDialog(activeProfileIndex)
        );
        this.method_37063(profileRenameButton);
    }

    /**
     * Ignored while the rename dialog is open. Otherwise the current profile's edits are saved
     * first, the manager switches, and the active index is read back from the manager rather than
     * taken from the argument. The rebuild then fetches the config again, so every row reads the
     * new profile.
     */
    private void switchToProfile(int profileIndex) {
        if (profileRenameActive) {
            return;
        }
        BattleExtrasConfig.save();
        BattleExtrasProfileManager.switchProfile(profileIndex);
        activeProfileIndex = BattleExtrasProfileManager.getActiveProfileIndex();
        rebuildOptionsListPreservingScroll();
    }

    private void openRenameDialog(int profileIndex) {
        // Clamped to the slot range 0..2, so an out-of-range index renames the nearest end slot.
        int normalizedIndex = Math.max(0, Math.min(2, profileIndex));
        profileRenameActive = true;
        profileRenameTargetIndex = normalizedIndex;

        int dialogWidth = PROFILE_RENAME_DIALOG_WIDTH;
        int dialogHeight = PROFILE_RENAME_DIALOG_HEIGHT;
        int dialogX = getProfileRenameDialogX();
        int dialogY = getProfileRenameDialogY();
        String currentName = BattleExtrasProfileManager.getProfileName(normalizedIndex);

        // The field is inset 8 px inside the dialog and is 16 px narrower than it; it starts with
        // the slot's current name, takes at most 20 characters and gets focus so typing goes
        // straight into it.
        profileRenameField = new class_342(this.field_22793, dialogX + 8, dialogY + 8, dialogWidth - 16, 16, class_2561.method_43473());
        profileRenameField.method_1880(20);
        profileRenameField.method_1852(currentName);
        profileRenameField.method_1856(false);
        this.method_25395(profileRenameField);
        this.method_37063(profileRenameField);

        // Confirm and Cancel sit at the bottom right: with the 220 px dialog, actionsX = dialogX +
        // 64, Cancel runs from +142 to +212, leaving an 8 px right margin, and both are 20 px
        // above the bottom edge.
        int actionY = dialogY + dialogHeight - 20;
        int actionWidth = 70;
        int actionGap = 8;
        int actionsX = dialogX + dialogWidth - (actionWidth * 2 + actionGap + 8);

        // Confirm shows the standard done text and calls applyRename; Cancel shows the standard
        // cancel text and only closes.
        profileRenameConfirmButton = new CobblemonStyledButton(
                actionsX,
                actionY,
                actionWidth,
                PROFILE_BUTTON_HEIGHT,
                class_5244.field_24334,
                btn -> applyRename()
        );
        profileRenameCancelButton = new CobblemonStyledButton(
                actionsX + actionWidth + actionGap,
                actionY,
                actionWidth,
                PROFILE_BUTTON_HEIGHT,
                class_5244.field_24335,
                btn -> closeRenameDialog()
        );
        // Added as children so they receive input; render also draws them again at raised depth
        // above the dialog frame.
        this.method_37063(profileRenameConfirmButton);
        this.method_37063(profileRenameCancelButton);
    }

    private void applyRename() {
        // With no open dialog or no target slot there is nothing to rename, so the dialog is only
        // closed.
        if (!profileRenameActive || profileRenameTargetIndex < 0) {
            closeRenameDialog();
            return;
        }
        // Falls back to an empty name if the field is missing; an empty or blank name is labelled
        // "P" on its button.
        String renamed = profileRenameField != null ? profileRenameField.method_1882() : "";
        BattleExtrasProfileManager.renameProfile(profileRenameTargetIndex, renamed);
        // Closing rebuilds the screen, which relabels the slot buttons with the new name.
        closeRenameDialog();
    }

    /**
     * Clears the modal state and the focus, then rebuilds; the rebuild discards the dialog widgets
     * and recreates the profile strip.
     */
    private void closeRenameDialog() {
        profileRenameActive = false;
        profileRenameTargetIndex = -1;
        this.method_25395(null);
        rebuildOptionsListPreservingScroll();
    }

    private String buildProfileButtonLabel(String rawName) {
        // Null and whitespace-only names become "P".
        String text = rawName == null ? "" : rawName.trim();
        if (text.isBlank()) {
            return "P";
        }

        // Width budget in unscaled font pixels: (52 - 6) / 0.72 is about 63.9, floored to 63 and
        // never below 8. The label is drawn at 0.72 scale, so 63 unscaled pixels fill the roughly
        // 46 px inside the button.
        int maxWidth = Math.max(8, (int) Math.floor((PROFILE_BUTTON_WIDTH - 6) / PROFILE_BUTTON_TEXT_SCALE));
        if (this.field_22793.method_1727(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        int ellipsisWidth = this.field_22793.method_1727(ellipsis);
        String trimmed = text;
        // Drops trailing characters one at a time until the rest plus "..." fits the budget.
        while (!trimmed.isEmpty() && this.field_22793.method_1727(trimmed) + ellipsisWidth > maxWidth) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }

        // If not even one character fits next to the ellipsis, the first character of the trimmed
        // name is shown alone.
        if (trimmed.isEmpty()) {
            return text.substring(0, 1);
        }
        return trimmed + ellipsis;
    }

    /**
     * Centred horizontally in the panel: with panelWidth 360, dialogX = panelX + 70.
     */
    private int getProfileRenameDialogX() {
        return panelX + (panelWidth - PROFILE_RENAME_DIALOG_WIDTH) / 2;
    }

    /**
     * Centred vertically and lifted by 8 px: with panelY 20 and panelHeight 230, dialogY = 20 + 87
     * - 8 = 99.
     */
    private int getProfileRenameDialogY() {
        return panelY + (panelHeight - PROFILE_RENAME_DIALOG_HEIGHT) / 2 - 8;
    }

    /**
     * Looks up a shared value label under the value key prefix; getCycleColor uses the same lookup
     * to recognise values in any language.
     */
    private static String optionValue(String suffix) {
        return class_2561.method_43471("config.cobblemon-battle-extras.value." + suffix).getString();
    }

    /**
     * The label order defines the index a cycle stores: here 0 is Classic and 1 is Custom.
     */
    private static String[] cycleValuesClassicCustom() {
        return new String[]{optionValue("classic"), optionValue("custom")};
    }

    /**
     * 0 Classic, 1 Enhanced, matching the battle log style boolean.
     */
    private static String[] cycleValuesClassicEnhanced() {
        return new String[]{optionValue("classic"), optionValue("enhanced")};
    }

    /**
     * Classic, Custom, Off order used with the style mode helpers and with the rows that fold a
     * mode onto two booleans.
     */
    private static String[] cycleValuesClassicCustomOff() {
        return new String[]{optionValue("classic"), optionValue("custom"), optionValue("off")};
    }

    /**
     * Off comes first, so index 0 means Off for the tooltip style modes that are stored without
     * conversion.
     */
    private static String[] cycleValuesOffClassicCustom() {
        return new String[]{optionValue("off"), optionValue("classic"), optionValue("custom")};
    }

    /**
     * Converts a stored mode (0 Off, 1 Classic, 2 Custom) into the display index (0 Classic, 1
     * Custom, 2 Off). Out-of-range modes are clamped first, so -1 shows Off and 5 shows Custom.
     */
    private static int styleModeToClassicCustomOffCycle(int styleMode) {
        int clamped = Math.max(0, Math.min(2, styleMode));
        return switch (clamped) {
            case 1 -> 0; // Classic
            case 2 -> 1; // Custom
            default -> 2; // Off
        };
    }

    /**
     * Inverse mapping: 0 gives mode 1, 1 gives mode 2, and 2 or any other value gives mode 0.
     * Example: Custom (mode 2) is shown as index 1; a click moves to index 2, which stores mode 0,
     * Off.
     */
    private static int classicCustomOffCycleToStyleMode(int cycleValue) {
        return switch (cycleValue) {
            case 0 -> 1; // Classic
            case 1 -> 2; // Custom
            default -> 0; // Off
        };
    }

    /**
     * Draw order is overlay, panel, header, list, child widgets, then the modal dialog, tooltips
     * and the keybind hint, so each later layer covers the earlier ones.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Dark overlay
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, color(0, 0, 0, 180));
        
        // Main panel with styled border
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
        
        // Header
        drawHeader(graphics, panelX, panelY, panelWidth);
        
        // Options list. Bounds are cleared first so rows not drawn this frame match no hover.
        for (StyledOptionsList.Entry entry : optionsList.entries) {
            entry.updateBounds(0, 0, -1, -1);
        }
        // Rows drawn in this call write fresh bounds; rows outside the visible area keep the empty
        // bounds set just above.
        optionsList.method_25394(graphics, mouseX, mouseY, partialTick);
        
        // Render buttons on top
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        // The dialog frame, field and buttons are drawn again at depth 600 inside a pushed pose so
        // they cover the list and the profile strip; the pose is popped afterwards.
        if (profileRenameActive) {
            graphics.method_51448().method_22903();
            graphics.method_51448().method_46416(0, 0, 600);
            drawProfileRenameDialogFrame(graphics);
            if (profileRenameField != null) {
                profileRenameField.method_25394(graphics, mouseX, mouseY, partialTick);
            }
            if (profileRenameConfirmButton != null) {
                profileRenameConfirmButton.method_25394(graphics, mouseX, mouseY, partialTick);
            }
            if (profileRenameCancelButton != null) {
                profileRenameCancelButton.method_25394(graphics, mouseX, mouseY, partialTick);
            }
            graphics.method_51448().method_22909();
        }
        
        // Tooltips
        if (!profileRenameActive) {
            // Tooltips are skipped while the dialog is open so none shows through it.
            optionsList.renderTooltips(graphics, this.field_22793, mouseX, mouseY);
        }
        
        // Editing hint
        if (editingKeybindEntry != null && !profileRenameActive) {
            // The hint is centred 55 px above the panel bottom, just above the Done button.
            graphics.method_25300(this.field_22793,
                class_2561.method_43471("config.cobblemon-battle-extras.press_key").getString(),
                this.field_22789 / 2, panelY + panelHeight - 55, ACCENT_GOLD);
            // Timeout after 5 seconds
            if (System.currentTimeMillis() - editStartTime > 5000) {
                // The timeout is only checked while rendering, so capture ends on the first frame
                // after 5000 ms; the entry's label returns to its key name on its next draw.
                editingKeybindEntry = null;
            }
        }
    }

    /**
     * Dims the list area first, then draws the dialog box with a light top and left edge and a
     * darker bottom and right edge for a raised look.
     */
    private void drawProfileRenameDialogFrame(class_332 graphics) {
        int dialogWidth = PROFILE_RENAME_DIALOG_WIDTH;
        int dialogHeight = PROFILE_RENAME_DIALOG_HEIGHT;
        int dialogX = getProfileRenameDialogX();
        int dialogY = getProfileRenameDialogY();

        // Covers the panel below the header, from panelY + 38 down to 4 px above the panel bottom,
        // inside the 2 px borders.
        graphics.method_25294(panelX + 2, panelY + 38, panelX + panelWidth - 2, panelY + panelHeight - 4, color(0, 0, 0, 160));
        graphics.method_25294(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, SECTION_BG);
        graphics.method_25294(dialogX, dialogY, dialogX + dialogWidth, dialogY + 1, BORDER_HIGHLIGHT);
        graphics.method_25294(dialogX, dialogY + dialogHeight - 1, dialogX + dialogWidth, dialogY + dialogHeight, BORDER_COLOR);
        graphics.method_25294(dialogX, dialogY, dialogX + 1, dialogY + dialogHeight, BORDER_HIGHLIGHT);
        graphics.method_25294(dialogX + dialogWidth - 1, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, BORDER_COLOR);
    }

    /**
     * Layered fills: a shadow one pixel outside, the background, 2 px borders that are lighter on
     * top and left and darker on bottom and right, then 1 px inner highlight and shadow lines that
     * form a bevel.
     */
    private void drawPanel(class_332 graphics, int x, int y, int width, int height) {
        // Shadow
        graphics.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, color(0, 0, 0, 100));
        
        // Main background
        graphics.method_25294(x, y, x + width, y + height, PANEL_BG);
        
        // Top border (highlight)
        graphics.method_25294(x, y, x + width, y + 2, BORDER_COLOR);
        
        // Bottom border (shadow)
        graphics.method_25294(x, y + height - 2, x + width, y + height, color(30, 40, 60, 255));
        
        // Left border
        graphics.method_25294(x, y, x + 2, y + height, BORDER_COLOR);
        
        // Right border  
        graphics.method_25294(x + width - 2, y, x + width, y + height, color(30, 40, 60, 255));
        
        // Inner highlight line
        graphics.method_25294(x + 2, y + 2, x + width - 2, y + 3, BORDER_HIGHLIGHT);
        // A 1 px highlight down the inner left side, below the inner top line.
        graphics.method_25294(x + 2, y + 2, x + 3, y + height - 2, color(80, 110, 160, 255));
        
        // Inner shadow
        graphics.method_25294(x + 3, y + height - 3, x + width - 2, y + height - 2, color(15, 20, 30, 255));
        // 1 px inner shadow lines along the bottom and right edges, inside the darker outer
        // borders.
        graphics.method_25294(x + width - 3, y + 3, x + width - 2, y + height - 2, color(15, 20, 30, 255));
    }
    
    /**
     * The header fills y + 2 to y + 36 with a darker 4 px band at its bottom, a three-part accent
     * bar from x + 7 to x + 12, title and subtitle at x + 18, and a two-line separator at y + 36
     * to y + 38, where the list begins.
     */
    private void drawHeader(class_332 graphics, int x, int y, int width) {
        // Header background with gradient effect
        graphics.method_25294(x + 2, y + 2, x + width - 2, y + 36, HEADER_BG);
        graphics.method_25294(x + 2, y + 32, x + width - 2, y + 36, color(25, 35, 50, 255));
        
        // Accent line on left
        graphics.method_25294(x + 7, y + 8, x + 8, y + 30, color(80, 140, 220, 150));
        // The solid 3 px accent bar, with the translucent 1 px strips on either side softening its
        // edges.
        graphics.method_25294(x + 8, y + 8, x + 11, y + 30, ACCENT_COLOR);
        graphics.method_25294(x + 11, y + 8, x + 12, y + 30, color(80, 140, 220, 150));
        
        // The title is the one passed to the constructor, drawn with shadow; the subtitle below it
        // is dim and drawn without shadow.
        graphics.method_51433(this.field_22793, this.field_22785.getString(), x + 18, y + 11, TEXT_PRIMARY, true);
        
        // Subtitle
        graphics.method_51433(this.field_22793, class_2561.method_43471("config.cobblemon-battle-extras.subtitle").getString(), 
                x + 18, y + 23, TEXT_DIM, false);
        
        // Bottom separator
        graphics.method_25294(x + 8, y + 36, x + width - 8, y + 37, BORDER_COLOR);
        // Dark second line under the separator, giving it depth.
        graphics.method_25294(x + 8, y + 37, x + width - 8, y + 38, color(15, 20, 30, 255));
    }
    
    /**
     * Empty so no default background is painted; render covers the screen with its own overlay at
     * alpha 180.
     */
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // No default background; render() draws its own overlay.
    }

    /**
     * Adds nothing to the default tick.
     */
    @Override
    public void method_25393() {
        super.method_25393();
    }

    /**
     * Closing the screen by any route other than Done also saves the main config before returning
     * to the parent.
     */
    @Override
    public void method_25419() {
        BattleExtrasConfig.save();  // Autosave on close
        this.field_22787.method_1507(parent);
    }

    /**
     * Key routing order: the rename dialog first, then keybind capture, then default handling.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (profileRenameActive) {
            if (keyCode == 256) { // ESC
                closeRenameDialog();
                return true;
            }
            // Both Enter and keypad Enter confirm the rename.
            if (keyCode == 257 || keyCode == 335) { // ENTER / KP_ENTER
                applyRename();
                return true;
            }
            // Other keys go to the rename field for editing and cursor movement; keys the field
            // does not use fall through to default handling.
            if (profileRenameField != null && profileRenameField.method_25404(keyCode, scanCode, modifiers)) {
                return true;
            }
            return super.method_25404(keyCode, scanCode, modifiers);
        }

        // Handle keybind capture when editing
        if (editingKeybindEntry != null) {
            // Escape cancels capture and leaves the binding unchanged.
            if (keyCode == 256) { // ESC - cancel
                editingKeybindEntry = null;
                return true;
            }
            // Capture the key
            if (editingKeybindEntry instanceof KeybindSetter setter) {
                // Any other key becomes the binding, including Enter or Tab; the entry saves the
                // config itself. Only a KeybindSetter can take the key; capture ends either way.
                setter.setKey(keyCode);
            }
            editingKeybindEntry = null;
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        // Typed characters reach the rename field only while the dialog is open; otherwise default
        // handling gets them.
        if (profileRenameActive && profileRenameField != null && profileRenameField.method_25400(codePoint, modifiers)) {
            return true;
        }
        return super.method_25400(codePoint, modifiers);
    }

    
    // Interface for keybind entries
    interface KeybindSetter {
        /**
         * Implemented by KeybindEntry; lets the key handler assign a captured code without knowing
         * the entry type.
         */
        void setKey(int keyCode);
    }

    /**
     * Marks one entry as capturing and restarts the 5 s timer; a second call replaces the first
     * entry, whose label goes back to its key name.
     */
    static void startEditingKeybind(Object entry) {
        editingKeybindEntry = entry;
        editStartTime = System.currentTimeMillis();
    }

    /**
     * Compared by identity, so only the exact entry object that started capture shows the press
     * prompt.
     */
    static boolean isEditingKeybind(Object entry) {
        return editingKeybindEntry == entry;
    }

    /**
     * While renaming, clicks go to the field, Confirm or Cancel, and every other click is
     * swallowed. Otherwise a right click on a slot or the rename button opens the dialog, and the
     * remaining clicks go to the list first and then to default handling.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (profileRenameActive) {
            if (profileRenameField != null && profileRenameField.method_25402(mouseX, mouseY, button)) {
                return true;
            }
            // Buttons are checked by hover so a click reaches only the one under the cursor.
            if (profileRenameConfirmButton != null && profileRenameConfirmButton.method_25405(mouseX, mouseY)) {
                return profileRenameConfirmButton.method_25402(mouseX, mouseY, button);
            }
            if (profileRenameCancelButton != null && profileRenameCancelButton.method_25405(mouseX, mouseY)) {
                return profileRenameCancelButton.method_25402(mouseX, mouseY, button);
            }
            // Modal: consume all non-dialog clicks while renaming.
            return true;
        }

        // Button 1 is the right mouse button.
        if (button == 1) {
            for (int i = 0; i < profileButtons.size(); i++) {
                CobblemonStyledButton profileButton = profileButtons.get(i);
                if (profileButton.method_25405(mouseX, mouseY)) {
                    // The loop index is the slot number because profileButtons is filled in slot
                    // order.
                    openRenameDialog(i);
                    return true;
                }
            }
            // Right click on the rename button behaves like its left click and targets the active
            // slot.
            if (profileRenameButton != null && profileRenameButton.method_25405(mouseX, mouseY)) {
                openRenameDialog(activeProfileIndex);
                return true;
            }
        }
        // The list goes first so its rows take the click before the screen's own children.
        if (optionsList.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Release, drag and scroll are all swallowed while the dialog is open, so the list cannot
     * scroll or react behind it; otherwise the list gets them before default handling.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (profileRenameActive) {
            return true;
        }
        if (optionsList.method_25406(mouseX, mouseY, button)) {
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (profileRenameActive) {
            return true;
        }
        if (optionsList.method_25403(mouseX, mouseY, button, deltaX, deltaY)) {
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (profileRenameActive) {
            return true;
        }
        if (optionsList.method_25401(mouseX, mouseY, deltaX, deltaY)) {
            return true;
        }
        return super.method_25401(mouseX, mouseY, deltaX, deltaY);
    }
    
    // ==================== CUSTOM STYLED OPTIONS LIST ====================
    
    interface BooleanSupplier { boolean get(); }
    /**
     * Primitive getter and setter callbacks that bind each row to one config value.
     */
    interface BooleanConsumer { void accept(boolean value); }
    interface FloatSupplier { float get(); }
    interface FloatConsumer { void accept(float value); }
    interface IntSupplier { int get(); }
    interface IntConsumer { void accept(int value); }
    
    /**
     * Scrollable list of rows; each row is added both to entries, kept for tooltip lookups, bounds
     * resets and right-click scans, and to the base list, which lays them out and draws them.
     */
    private class StyledOptionsList extends class_4265<StyledOptionsList.Entry> {
        private final List<Entry> entries = new ArrayList<>();
        
        /**
         * Passes the list width, height, top and the fixed row height to the base list.
         */
        public StyledOptionsList(class_310 mc, int width, int height, int top, int entryHeight) {
            super(mc, width, height, top, entryHeight);
        }
        
        /**
         * Section headers carry an empty tooltip, so renderTooltips skips them.
         */
        public void addSectionHeader(String title) {
            SectionHeaderEntry entry = new SectionHeaderEntry(title);
            entries.add(entry);
            this.method_25321(entry);
        }
        
        /**
         * The add methods differ only in the entry type and the sub-option flag, which indents and
         * narrows the row.
         */
        public void addToggle(String name, String tooltip, BooleanSupplier getter, BooleanConsumer setter) {
            ToggleEntry entry = new ToggleEntry(name, tooltip, getter, setter, false);
            entries.add(entry);
            this.method_25321(entry);
        }

        public void addSubToggle(String name, String tooltip, BooleanSupplier getter, BooleanConsumer setter) {
            ToggleEntry entry = new ToggleEntry(name, tooltip, getter, setter, true);
            entries.add(entry);
            this.method_25321(entry);
        }

        /**
         * Only the exact range -120..120 is widened, to -300..300; every other range passes
         * through unchanged.
         */
        public void addSlider(String name, String tooltip, FloatSupplier getter, FloatConsumer setter, 
                              float min, float max, float step, String suffix) {
            // Extend range for X/Y offsets
            float effectiveMin = min;
            float effectiveMax = max;
            if (min == -120.0f && max == 120.0f) {
                effectiveMin = -300.0f;
                effectiveMax = 300.0f;
            }
            SliderEntry entry = new SliderEntry(name, tooltip, getter, setter, effectiveMin, effectiveMax, step, suffix, false);
            entries.add(entry);
            this.method_25321(entry);
        }

        public void addSubSlider(String name, String tooltip, FloatSupplier getter, FloatConsumer setter,
                                float min, float max, float step, String suffix) {
            float effectiveMin = min;
            float effectiveMax = max;
            // Same widening as addSlider, so the offset sliders declared as -120..120 step from
            // -300 to 300.
            if (min == -120.0f && max == 120.0f) {
                effectiveMin = -300.0f;
                effectiveMax = 300.0f;
            }
            SliderEntry entry = new SliderEntry(name, tooltip, getter, setter, effectiveMin, effectiveMax, step, suffix, true);
            entries.add(entry);
            this.method_25321(entry);
        }
        
        public void addCycle(String name, String tooltip, IntSupplier getter, IntConsumer setter, 
                             int maxValues, String[] valueNames) {
            CycleEntry entry = new CycleEntry(name, tooltip, getter, setter, maxValues, valueNames, false);
            entries.add(entry);
            this.method_25321(entry);
        }

        public void addSubCycle(String name, String tooltip, IntSupplier getter, IntConsumer setter,
                                int maxValues, String[] valueNames) {
            CycleEntry entry = new CycleEntry(name, tooltip, getter, setter, maxValues, valueNames, true);
            entries.add(entry);
            this.method_25321(entry);
        }

        /**
         * Keybind rows rely on the screen's static capture state to receive their key.
         */
        public void addKeybind(String name, String tooltip, IntSupplier getter, IntConsumer setter) {
            KeybindEntry entry = new KeybindEntry(name, tooltip, getter, setter, false);
            entries.add(entry);
            this.method_25321(entry);
        }

        public void addSubKeybind(String name, String tooltip, IntSupplier getter, IntConsumer setter) {
            KeybindEntry entry = new KeybindEntry(name, tooltip, getter, setter, true);
            entries.add(entry);
            this.method_25321(entry);
        }
        
        /**
         * Server rows take an extra canEdit check that disables the button and blocks the setter
         * when false; they are never indented.
         */
        public void addServerToggle(String name, String tooltip, BooleanSupplier getter, BooleanConsumer setter, 
                                    BooleanSupplier canEdit) {
            ServerToggleEntry entry = new ServerToggleEntry(name, tooltip, getter, setter, canEdit);
            entries.add(entry);
            this.method_25321(entry);
        }

        public void addServerCycle(String name, String tooltip, IntSupplier getter, IntConsumer setter,
                                   int maxValues, String[] valueNames, BooleanSupplier canEdit) {
            ServerCycleEntry entry = new ServerCycleEntry(name, tooltip, getter, setter, maxValues, valueNames, canEdit);
            entries.add(entry);
            this.method_25321(entry);
        }
        
        /**
         * The scrollbar sits 8 px inside the list's right edge.
         */
        @Override
        protected int method_25329() {
            return this.method_46426() + this.field_22758 - 8;
        }
        
        /**
         * Rows are 14 px narrower than the list, leaving room for the scrollbar: a 340 px list
         * gives 326 px rows.
         */
        @Override
        public int method_25322() {
            return this.field_22758 - 14;
        }

        /**
         * Rows start at the list's own left edge.
         */
        @Override
        public int method_25342() {
            return this.method_46426();
        }
        
        /**
         * Shows the tooltip of the first hovered row, in list order, that has one; since bounds
         * are reset each frame before drawing, rows scrolled out of view cannot match.
         */
        public void renderTooltips(class_332 graphics, class_327 font, int mouseX, int mouseY) {
            for (Entry entry : entries) {
                if (entry.isMouseOver(mouseX, mouseY) && !entry.tooltip.isEmpty()) {
                    graphics.method_51438(font, class_2561.method_43470(entry.tooltip), mouseX, mouseY);
                    break;
                }
            }
        }

        /**
         * Empty overrides, so whatever the base list draws at these steps is skipped and the
         * screen's panel shows through.
         */
        @Override
        protected void method_57715(class_332 graphics) {
        }

        @Override
        protected void method_57713(class_332 graphics) {
        }

        /**
         * A right click over a keybind row clears it before the base list sees the click; the
         * config is saved at once and the label refreshed.
         */
        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            if (button == 1) { // Right click to clear keybind
                for (Entry entry : entries) {
                    if (entry instanceof KeybindEntry && entry.isMouseOver((int) mouseX, (int) mouseY)) {
                        KeybindEntry keybindEntry = (KeybindEntry) entry;
                        // -1 marks the binding as unbound.
                        keybindEntry.setter.accept(-1);
                        BattleExtrasConfig.save();
                        // Update button text if it exists
                        if (keybindEntry.button != null) {
                            keybindEntry.button.method_25355(keybindEntry.getButtonText());
                        }
                        return true;
                    }
                }
            }
            return super.method_25402(mouseX, mouseY, button);
        }
        
        /**
         * Base row: label, tooltip, sub-option flag and the rectangle last drawn, which
         * isMouseOver checks for tooltips and right clicks.
         */
        private abstract class Entry extends class_4265.class_4266<Entry> {
            protected final String name;
            protected final String tooltip;
            protected final boolean subOption;
            
            // Last known position for isMouseOver
            protected int lastTop;
            /**
             * Written by each render call and reset to an empty box by the screen before every
             * list draw.
             */
            protected int lastLeft;
            protected int lastWidth;
            protected int lastHeight;
            
            public Entry(String name, String tooltip, boolean subOption) {
                this.name = name;
                this.tooltip = tooltip;
                this.subOption = subOption;
            }
            
            /**
             * After a reset to (0, 0, -1, -1) no mouse X at or right of 0 passes isMouseOver,
             * since it would need to be at most -1.
             */
            protected void updateBounds(int top, int left, int width, int height) {
                this.lastTop = top;
                this.lastLeft = left;
                this.lastWidth = width;
                this.lastHeight = height;
            }
            
            /**
             * Also requires the pointer to be inside the list widget, so a row partly scrolled
             * past the list edge does not match outside the list.
             */
            public boolean isMouseOver(int mouseX, int mouseY) {
                return StyledOptionsList.this.method_25405(mouseX, mouseY) &&
                       mouseX >= lastLeft && mouseX <= lastLeft + lastWidth &&
                       mouseY >= lastTop && mouseY <= lastTop + lastHeight;
            }

            /**
             * Sub-options start 18 px further right.
             */
            protected int getContentLeft(int left) {
                return subOption ? left + SUB_OPTION_INDENT : left;
            }

            /**
             * Sub-options lose 36 px of width but never shrink below 40 px.
             */
            protected int getContentWidth(int width) {
                return subOption ? Math.max(40, width - SUB_OPTION_INDENT - SUB_OPTION_WIDTH_REDUCTION) : width;
            }
        }
        
        /**
         * Non-interactive row with a title bar and no tooltip or children.
         */
        private class SectionHeaderEntry extends Entry {
            public SectionHeaderEntry(String title) {
                super(title, "", false);
            }
            
            /**
             * Draws a translucent band 3 px in from the row's top and bottom and 2 px past its
             * sides, a 4 px accent bar on the left and the title behind a triangle, centred
             * vertically.
             */
            @Override
            public void method_25343(class_332 graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovering, float partialTick) {
                // Draw section header with accent
                graphics.method_25294(left - 2, top + 3, left + width + 2, top + height - 3, color(30, 40, 55, 200));
                graphics.method_25294(left - 2, top + 3, left + 2, top + height - 3, ACCENT_COLOR);
                graphics.method_51433(BattleExtrasConfigScreen.this.field_22793, "\u25B8 " + name, left + 6, top + (height - 8) / 2, SECTION_HEADER, true);
            }
            
            /**
             * No children, so the header takes no focus or clicks.
             */
            @Override
            public List<? extends class_364> method_25396() {
                return List.of();
            }
            
            @Override
            public List<? extends class_6379> method_37025() {
                return List.of();
            }
        }
        
        /**
         * On/Off row whose button flips the value through the getter and setter.
         */
        private class ToggleEntry extends Entry {
            private final BooleanSupplier getter;
            private final BooleanConsumer setter;
            private class_4185 button;
            
            public ToggleEntry(String name, String tooltip, BooleanSupplier getter, BooleanConsumer setter, boolean subOption) {
                super(name, tooltip, subOption);
                this.getter = getter;
                this.setter = setter;
            }
            
            /**
             * The label reads "name: " followed by the translated On or Off word, colored with
             * COLOR_ON or COLOR_OFF.
             */
            private class_2561 getButtonText() {
                boolean enabled = getter.get();
                return class_2561.method_43470(name + ": ")
                        .method_10852(class_2561.method_43471(enabled
                                ? "config.cobblemon-battle-extras.value.on"
                                : "config.cobblemon-battle-extras.value.off")
                                .method_27694(s -> s.method_36139(enabled ? COLOR_ON : COLOR_OFF)));
            }
            
            /**
             * The button is created on first draw because the row's position is only known then,
             * and is moved and relabelled on every later draw so scrolling and changes made
             * elsewhere show up.
             */
            @Override
            public void method_25343(class_332 graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovering, float partialTick) {
                int contentLeft = getContentLeft(left);
                int contentWidth = getContentWidth(width);
                updateBounds(top, contentLeft, contentWidth, height);
                
                if (button == null) {
                    button = new CobblemonStyledButton(contentLeft, top, contentWidth, height - 2, getButtonText(), btn -> {
                        // Reads the current value instead of a cached one, then relabels at once.
                        setter.accept(!getter.get());
                        btn.method_25355(getButtonText());
                    });
                } else {
                    button.method_46421(contentLeft);
                    button.method_46419(top);
                    button.method_25358(contentWidth);
                    button.method_25355(getButtonText());
                }
                
                button.method_25394(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public List<? extends class_364> method_25396() {
                return button != null ? List.of(button) : List.of();
            }
            
            @Override
            public List<? extends class_6379> method_37025() {
                return button != null ? List.of(button) : List.of();
            }
            
            /**
             * Forwards only clicks that land on the button, with the mouse button passed on
             * unchanged.
             */
            @Override
            public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
                if (button != null && button.method_25405(mouseX, mouseY)) {
                    return button.method_25402(mouseX, mouseY, mouseButton);
                }
                return false;
            }
        }
        
        /**
         * Numeric row made of a minus button, a value display and a plus button; values move by
         * step and are clamped to min..max.
         */
        private class SliderEntry extends Entry {
            private final FloatSupplier getter;
            private final FloatConsumer setter;
            private final float min, max, step;
            private final String suffix;
            private class_4185 minusButton, plusButton, valueButton;
            
            public SliderEntry(String name, String tooltip, FloatSupplier getter, FloatConsumer setter,
                               float min, float max, float step, String suffix, boolean subOption) {
                super(name, tooltip, subOption);
                this.getter = getter;
                this.setter = setter;
                this.min = min;
                this.max = max;
                this.step = step;
                this.suffix = suffix;
            }
            
            /**
             * "%" shows the value times 100 rounded, "px" the rounded value, any other suffix one
             * decimal in the default locale: 1.25 with "x" shows 1.3x.
             */
            private class_2561 getValueText() {
                float value = getter.get();
                String formatted;
                if (suffix.equals("%")) {
                    formatted = Math.round(value * 100) + "%";
                } else if (suffix.equals("px")) {
                    formatted = Math.round(value) + "px";
                } else {
                    formatted = String.format("%.1f", value) + suffix;
                }
                // Color gradient based on position in the range (red to green)
                float percent = (value - min) / (max - min);
                // The color follows the value's place in the range: an offset of 0 in -300..300
                // gives 0.5, which is yellow, and -150 gives 0.25, an orange.
                int valueColor = getGradientColor(percent);
                return class_2561.method_43470(name + ": ").method_10852(class_2561.method_43470(formatted).method_27694(s -> s.method_36139(valueColor)));
            }
            
            /**
             * Below 0.5 green rises from 0 with red at 255; from 0.5 up red falls with green at
             * 255. Percent 0.25 gives green 127, percent 0.75 gives red 127.
             */
            private int getGradientColor(float percent) {
                // Red (low) -> Yellow (middle) -> Green (high)
                if (percent < 0.5f) {
                    // Lower half: red to yellow
                    int r = 255;
                    int g = (int)(percent * 2 * 255);
                    return color(r, g, 80, 255);
                } else {
                    // Upper half: yellow to green
                    int r = (int)((1 - (percent - 0.5f) * 2) * 255);
                    int g = 255;
                    return color(r, g, 100, 255);
                }
            }
            
            @Override
            public void method_25343(class_332 graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovering, float partialTick) {
                int contentLeft = getContentLeft(left);
                int contentWidth = getContentWidth(width);
                updateBounds(top, contentLeft, contentWidth, height);
                
                // Two 20 px buttons with 2 px gaps frame the value: on a 290 px sub-row the value
                // button is 290 - 40 - 4 = 246 px wide.
                int btnWidth = 20;
                int valueWidth = contentWidth - btnWidth * 2 - 4;
                
                // All three buttons are created together, so checking the minus button alone tells
                // whether they exist.
                if (minusButton == null) {
                    minusButton = new CobblemonStyledButton(contentLeft, top, btnWidth, height - 2,
                            class_2561.method_43470("-"), btn -> {
                        // Steps down and clamps at min, then relabels the value button at once.
                        setter.accept(Math.max(min, getter.get() - step));
                        valueButton.method_25355(getValueText());
                    });
                    
                    // The value button's press does nothing, and mouseClicked never forwards
                    // clicks to it.
                    valueButton = new CobblemonStyledButton(contentLeft + btnWidth + 2, top, valueWidth, height - 2, 
                            getValueText(), btn -> {});
                    
                    plusButton = new CobblemonStyledButton(contentLeft + btnWidth + valueWidth + 4, top, btnWidth, height - 2,
                            class_2561.method_43470("+"), btn -> {
                        // Steps up and clamps at max: nameplate brightness at 1.0 stays 1.0.
                        setter.accept(Math.min(max, getter.get() + step));
                        valueButton.method_25355(getValueText());
                    });
                } else {
                    minusButton.method_46421(contentLeft);
                    minusButton.method_46419(top);
                    valueButton.method_46421(contentLeft + btnWidth + 2);
                    valueButton.method_46419(top);
                    valueButton.method_25358(valueWidth);
                    valueButton.method_25355(getValueText());
                    plusButton.method_46421(contentLeft + btnWidth + valueWidth + 4);
                    plusButton.method_46419(top);
                }
                
                minusButton.method_25394(graphics, mouseX, mouseY, partialTick);
                valueButton.method_25394(graphics, mouseX, mouseY, partialTick);
                plusButton.method_25394(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public List<? extends class_364> method_25396() {
                return minusButton != null ? List.of(minusButton, valueButton, plusButton) : List.of();
            }
            
            @Override
            public List<? extends class_6379> method_37025() {
                return minusButton != null ? List.of(minusButton, valueButton, plusButton) : List.of();
            }
            
            /**
             * Only the minus and plus buttons receive clicks.
             */
            @Override
            public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
                if (minusButton != null && minusButton.method_25405(mouseX, mouseY)) {
                    return minusButton.method_25402(mouseX, mouseY, mouseButton);
                }
                if (plusButton != null && plusButton.method_25405(mouseX, mouseY)) {
                    return plusButton.method_25402(mouseX, mouseY, mouseButton);
                }
                return false;
            }
        }
        
        /**
         * Row cycling through maxValues labelled states; the getter and setter carry the index.
         */
        private class CycleEntry extends Entry {
            private final IntSupplier getter;
            private final IntConsumer setter;
            private final int maxValues;
            private final String[] valueNames;
            private class_4185 button;
            
            public CycleEntry(String name, String tooltip, IntSupplier getter, IntConsumer setter, 
                              int maxValues, String[] valueNames, boolean subOption) {
                super(name, tooltip, subOption);
                this.getter = getter;
                this.setter = setter;
                this.maxValues = maxValues;
                this.valueNames = valueNames;
            }
            
            private class_2561 getButtonText() {
                int value = getter.get();
                // An index outside the label array shows the unknown label instead of failing.
                String valueName = value >= 0 && value < valueNames.length 
                    ? valueNames[value]
                    : class_2561.method_43471("config.cobblemon-battle-extras.value.unknown").getString();
                int valueColor = getCycleColor(valueName, value);
                return class_2561.method_43470(name + ": ").method_10852(class_2561.method_43470(valueName).method_27694(s -> s.method_36139(valueColor)));
            }

            private int getCycleColor(String valueName, int index) {
                // Strips section-sign formatting codes, surrounding spaces and case so styling
                // cannot break the comparisons below.
                String normalized = valueName.replaceAll("§.", "").trim().toLowerCase(Locale.ROOT);

                // Normalize known values across languages.
                if (matchesLocalizedValue(normalized, "classic")) return COLOR_CLASSIC;
                // Known values get fixed colors in any language by comparing with the localized
                // value labels.
                if (matchesLocalizedValue(normalized, "custom")) return COLOR_CUSTOM;
                if (matchesLocalizedValue(normalized, "on")) return COLOR_ON;
                if (matchesLocalizedValue(normalized, "off")) return COLOR_OFF;
                if (matchesLocalizedValue(normalized, "enhanced")) return ACCENT_GOLD;

                // Generic colors for other values
                int[] colors = {
                    color(100, 220, 255, 255),  // Cyan
                    color(255, 180, 100, 255),  // Orange
                    color(180, 255, 150, 255),  // Light green
                    color(255, 150, 220, 255),  // Pink
                    color(200, 180, 255, 255),  // Light purple
                };
                // Any other label takes a palette color by its index, wrapping after five.
                return colors[index % colors.length];
            }

            /**
             * Normalises the localized label the same way as the value so both sides compare
             * alike.
             */
            private boolean matchesLocalizedValue(String normalized, String valueKey) {
                String localized = optionValue(valueKey).replaceAll("§.", "").trim().toLowerCase(Locale.ROOT);
                return normalized.equals(localized);
            }
            
            @Override
            public void method_25343(class_332 graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovering, float partialTick) {
                int contentLeft = getContentLeft(left);
                int contentWidth = getContentWidth(width);
                updateBounds(top, contentLeft, contentWidth, height);
                
                if (button == null) {
                    button = new CobblemonStyledButton(contentLeft, top, contentWidth, height - 2, getButtonText(), btn -> {
                        // Advances with wrap-around: with three values, 2 goes to 0, so the ball
                        // count row moves from Off back to Classic.
                        setter.accept((getter.get() + 1) % maxValues);
                        btn.method_25355(getButtonText());
                    });
                } else {
                    button.method_46421(contentLeft);
                    button.method_46419(top);
                    button.method_25358(contentWidth);
                    button.method_25355(getButtonText());
                }
                
                button.method_25394(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public List<? extends class_364> method_25396() {
                return button != null ? List.of(button) : List.of();
            }
            
            @Override
            public List<? extends class_6379> method_37025() {
                return button != null ? List.of(button) : List.of();
            }
            
            /**
             * Forwards only clicks that land on the button.
             */
            @Override
            public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
                if (button != null && button.method_25405(mouseX, mouseY)) {
                    return button.method_25402(mouseX, mouseY, mouseButton);
                }
                return false;
            }
        }
        
        /**
         * Row showing a bound key; pressing it starts screen-wide key capture, and the key handler
         * later calls setKey with the captured code.
         */
        private class KeybindEntry extends Entry implements KeybindSetter {
            final IntSupplier getter;
            final IntConsumer setter;
            class_4185 button;
            
            public KeybindEntry(String name, String tooltip, IntSupplier getter, IntConsumer setter, boolean subOption) {
                super(name, tooltip, subOption);
                this.getter = getter;
                this.setter = setter;
            }
            
            /**
             * Saves the main config immediately, unlike other main-config rows, and refreshes the
             * label if the button exists.
             */
            @Override
            public void setKey(int keyCode) {
                setter.accept(keyCode);
                BattleExtrasConfig.save();
                if (button != null) {
                    button.method_25355(getButtonText());
                }
            }
            
            class_2561 getButtonText() {
                // While this entry is capturing, the label shows the press prompt instead of the
                // key name.
                if (BattleExtrasConfigScreen.isEditingKeybind(this)) {
                    return class_2561.method_43470(name + ": ")
                            .method_10852(class_2561.method_43471("config.cobblemon-battle-extras.keybind.press")
                                    .method_27694(s -> s.method_36139(ACCENT_GOLD)));
                }
                return class_2561.method_43470(name + ": ").method_10852(class_2561.method_43470(getKeyName(getter.get())).method_27694(s -> s.method_36139(ACCENT_GOLD)));
            }
            
            private String getKeyName(int keyCode) {
                // -1 is the value written when a binding is cleared, and GLFW_KEY_UNKNOWN is
                // treated the same.
                if (keyCode == -1 || keyCode == GLFW.GLFW_KEY_UNKNOWN) {
                    return class_2561.method_43471("config.cobblemon-battle-extras.key_name.unbound").getString();
                }
                
                // Specific names for common keys
                return switch (keyCode) {
                    case GLFW.GLFW_KEY_SPACE -> class_2561.method_43471("config.cobblemon-battle-extras.key_name.space").getString();
                    case GLFW.GLFW_KEY_ESCAPE -> class_2561.method_43471("config.cobblemon-battle-extras.key_name.escape").getString();
                    case GLFW.GLFW_KEY_ENTER -> class_2561.method_43471("config.cobblemon-battle-extras.key_name.enter").getString();
                    case GLFW.GLFW_KEY_TAB -> class_2561.method_43471("config.cobblemon-battle-extras.key_name.tab").getString();
                    case GLFW.GLFW_KEY_BACKSPACE -> class_2561.method_43471("config.cobblemon-battle-extras.key_name.backspace").getString();
                    case GLFW.GLFW_KEY_LEFT_SHIFT -> class_2561.method_43471("config.cobblemon-battle-extras.key_name.left_shift").getString();
                    case GLFW.GLFW_KEY_RIGHT_SHIFT -> class_2561.method_43471("config.cobblemon-battle-extras.key_name.right_shift").getString();
                    case GLFW.GLFW_KEY_LEFT_CONTROL -> class_2561.method_43471("config.cobblemon-battle-extras.key_name.left_ctrl").getString();
                    case GLFW.GLFW_KEY_RIGHT_CONTROL -> class_2561.method_43471("config.cobblemon-battle-extras.key_name.right_ctrl").getString();
                    // Printable keys get their layout name from GLFW, upper-cased; keys without a
                    // name fall back to a label containing the numeric code.
                    default -> {
                        // Try to get from GLFW
                        String glfwName = GLFW.glfwGetKeyName(keyCode, 0);
                        if (glfwName != null && !glfwName.isEmpty()) {
                            yield glfwName.toUpperCase();
                        }
                        // Fallback: show key code
                        yield class_2561.method_43469("config.cobblemon-battle-extras.key_name.key_code", keyCode).getString();
                    }
                };
            }
            
            @Override
            public void method_25343(class_332 graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovering, float partialTick) {
                int contentLeft = getContentLeft(left);
                int contentWidth = getContentWidth(width);
                updateBounds(top, contentLeft, contentWidth, height);
                
                if (button == null) {
                    // A left click hands this entry to the screen's capture; the label switches to
                    // the prompt on the next draw.
                    button = new CobblemonStyledButton(contentLeft, top, contentWidth, height - 2, getButtonText(), btn -> {
                        BattleExtrasConfigScreen.startEditingKeybind(this);
                    });
                } else {
                    button.method_46421(contentLeft);
                    button.method_46419(top);
                    button.method_25358(contentWidth);
                    button.method_25355(getButtonText());
                }
                
                button.method_25394(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public List<? extends class_364> method_25396() {
                return button != null ? List.of(button) : List.of();
            }
            
            @Override
            public List<? extends class_6379> method_37025() {
                return button != null ? List.of(button) : List.of();
            }
            
            /**
             * A right click on the button clears the binding to -1, saves and relabels; other
             * mouse buttons go to the button itself.
             */
            @Override
            public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
                if (button != null && button.method_25405(mouseX, mouseY)) {
                    // Right-click to clear keybind
                    if (mouseButton == 1) {
                        setter.accept(-1);
                        BattleExtrasConfig.save();
                        button.method_25355(getButtonText());
                        return true;
                    }
                    return button.method_25402(mouseX, mouseY, mouseButton);
                }
                return false;
            }
        }
        
        // Helper for styled buttons for server settings
        private class ServerToggleEntry extends Entry {
            /**
             * Server On/Off row drawn across the full row width with no indent.
             */
            private final BooleanSupplier getter;
            private final BooleanConsumer setter;
            private final BooleanSupplier canEdit;
            private class_4185 button;
            
            public ServerToggleEntry(String name, String tooltip, BooleanSupplier getter, BooleanConsumer setter, 
                                     BooleanSupplier canEdit) {
                super(name, tooltip, false);
                this.getter = getter;
                this.setter = setter;
                this.canEdit = canEdit;
            }
            
            private class_2561 getButtonText() {
                boolean enabled = getter.get();
                boolean editable = canEdit.get();
                class_2561 status = class_2561.method_43471(enabled
                        ? "config.cobblemon-battle-extras.value.on"
                        : "config.cobblemon-battle-extras.value.off")
                        .method_27694(s -> s.method_36139(enabled ? COLOR_ON : COLOR_OFF));
                // When the player cannot edit, a dim server suffix is appended to the label.
                if (!editable) {
                    return class_2561.method_43470(name + ": ").method_10852(status)
                            .method_10852(class_2561.method_43471("config.cobblemon-battle-extras.server_suffix")
                                    .method_27694(s -> s.method_36139(TEXT_DIM)));
                }
                return class_2561.method_43470(name + ": ").method_10852(status);
            }
            
            @Override
            public void method_25343(class_332 graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovering, float partialTick) {
                // Server rows use the whole row rectangle, since they are never sub-options.
                updateBounds(top, left, width, height);
                boolean editable = canEdit.get();
                
                if (button == null) {
                    button = new CobblemonStyledButton(left, top, width, height - 2, getButtonText(), btn -> {
                        // Permission is checked at press time rather than when the button was
                        // built.
                        if (canEdit.get()) {
                            setter.accept(!getter.get());
                        }
                    });
                } else {
                    button.method_46421(left);
                    button.method_46419(top);
                    button.method_25358(width);
                    button.method_25355(getButtonText());
                }
                
                // The active state follows the live permission on every frame.
                button.field_22763 = editable;
                button.method_25394(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public List<? extends class_364> method_25396() {
                return button != null ? List.of(button) : List.of();
            }
            
            @Override
            public List<? extends class_6379> method_37025() {
                return button != null ? List.of(button) : List.of();
            }
            
            /**
             * Forwards only clicks that land on the button.
             */
            @Override
            public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
                if (button != null && button.method_25405(mouseX, mouseY)) {
                    return button.method_25402(mouseX, mouseY, mouseButton);
                }
                return false;
            }
        }
        
        /**
         * Server cycle row: gold value label, a server suffix when locked, and a setter that only
         * runs for editors.
         */
        private class ServerCycleEntry extends Entry {
            private final IntSupplier getter;
            private final IntConsumer setter;
            private final BooleanSupplier canEdit;
            private final int maxValues;
            private final String[] valueNames;
            private class_4185 button;
            
            public ServerCycleEntry(String name, String tooltip, IntSupplier getter, IntConsumer setter, int maxValues,
                                   String[] valueNames, BooleanSupplier canEdit) {
                super(name, tooltip, false);
                this.getter = getter;
                this.setter = setter;
                this.maxValues = maxValues;
                this.valueNames = valueNames;
                this.canEdit = canEdit;
            }
            
            /**
             * A value outside the labels shows the unknown text; the value is always drawn in
             * gold.
             */
            private class_2561 getButtonText() {
                int value = getter.get();
                String valueName = value >= 0 && value < valueNames.length
                    ? valueNames[value]
                    : class_2561.method_43471("config.cobblemon-battle-extras.value.unknown").getString();
                boolean editable = canEdit.get();
                class_2561 valueComp = class_2561.method_43470(valueName).method_27694(s -> s.method_36139(ACCENT_GOLD));
                if (!editable) {
                    return class_2561.method_43470(name + ": ").method_10852(valueComp)
                            .method_10852(class_2561.method_43471("config.cobblemon-battle-extras.server_suffix")
                                    .method_27694(s -> s.method_36139(TEXT_DIM)));
                }
                return class_2561.method_43470(name + ": ").method_10852(valueComp);
            }
            
            @Override
            public void method_25343(class_332 graphics, int index, int top, int left, int width, int height,
                    int mouseX, int mouseY, boolean hovering, float partialTick) {
                updateBounds(top, left, width, height);
                boolean editable = canEdit.get();
                
                if (button == null) {
                    button = new CobblemonStyledButton(left, top, width, height - 2, getButtonText(), btn -> {
                        if (canEdit.get()) {
                            // Sends the next index; from 3 (4x) the modulo gives 0, so 1x is
                            // requested.
                            setter.accept((getter.get() + 1) % maxValues);
                        }
                    });
                } else {
                    button.method_46421(left);
                    button.method_46419(top);
                    button.method_25358(width);
                    button.method_25355(getButtonText());
                }
                
                // Inactive whenever the player cannot edit, re-evaluated on every frame.
                button.field_22763 = editable;
                button.method_25394(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public List<? extends class_364> method_25396() {
                return button != null ? List.of(button) : List.of();
            }
            
            @Override
            public List<? extends class_6379> method_37025() {
                return button != null ? List.of(button) : List.of();
            }
            
            @Override
            public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
                if (button != null && button.method_25405(mouseX, mouseY)) {
                    return button.method_25402(mouseX, mouseY, mouseButton);
                }
                return false;
            }
        }
    }
}
