/*
 * Holds the client's battle UI settings as one shared, lazily created instance that Gson reads
 * from and writes to a pretty-printed JSON file in the platform config directory. get() triggers
 * load() on first use. load() inspects the raw JSON tree for keys that no field maps, lets Gson
 * build the object, and may discard it for defaults when the stored configResetVersion is missing
 * or too low. It then folds the captured keys into the current fields and runs one-time fix-ups
 * guarded by boolean *Migrated flags, which are saved so each fix-up runs once. Static accessors
 * read that instance, and many of them clamp stored numbers into fixed ranges; setters either save
 * at once or, in their Transient forms, change memory only and leave persistence to a later save
 * call.
 */
package name.modid.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

/**
 * Configuration for Cobblemon Battle Extras settings.
 * Saves to cobblemon-battle-extras.json in the config directory.
 */
public class BattleExtrasConfig {
    /**
     * Pretty printing writes one key per line, so the saved file stays readable and hand-editable;
     * the same Gson instance both reads and writes it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    static final String CONFIG_FILE = "cobblemon-battle-extras.json";
    /**
     * Compared with the configResetVersion read from disk: a file whose value is missing or
     * smaller is replaced by defaults on load. New instances carry this value, so a file saved
     * afterwards passes the check next time, and raising the constant resets every existing file
     * once.
     */
    private static final int CURRENT_CONFIG_RESET_VERSION = 1;
    /**
     * Bound used by the party tooltip offset getters, each of which clamps to -300..300.
     */
    private static final int PARTY_TOOLTIP_OFFSET_LIMIT = 300;

    /**
     * Null until get(), load() or save() creates it; every static accessor goes through get(), so
     * all callers read and change this one object.
     */
    private static BattleExtrasConfig INSTANCE;

    // ===== General / Debug =====
    public boolean enableDebugLogging = false;
    /**
     * Saved with the other fields. load() reads the stored value from the raw JSON tree before
     * Gson maps the object, so the reset check sees what is really on disk rather than this
     * default.
     */
    public int configResetVersion = CURRENT_CONFIG_RESET_VERSION;

    // ===== Up Top Buttons =====
    public boolean enableTypeIcons = true;
    public boolean enableStatStages = true;
    /**
     * Read through getAbilityPopupMode, which clamps to 0..2; the first migration pass overwrites
     * it from enableAbilityPopups.
     */
    public int abilityPopupStyleMode = 1; // 0 = Off, 1 = Classic, 2 = Custom
    /**
     * Each *Migrated flag marks a one-time fix-up in load() as done: it defaults to false, the
     * fix-up sets it true and the file is saved, so the step repeats only for a file that lacks
     * the flag or stores it as false.
     */
    public boolean abilityPopupModeMigrated = false;
    public boolean enableAbilityPopups = true;
    /**
     * Seconds; getAbilityPopupDurationSeconds clamps it to 1..15.
     */
    public float abilityPopupDuration = 3.0f;
    public boolean abilityPopupCentered = false;
    public int standbyHudTransparencyMode = 0;
    public boolean enableWeatherTerrain = true;
    public boolean enableEntryHazards = true;
    public boolean enableControllerNavigation = false;
    public boolean enableAutoExpandLog = true;
    /**
     * getNameplateStyle turns this mode into a style number, and cycleNameplateStyle steps it
     * through 0..3.
     */
    public int battleNameplateMode = 1; // 0 = Off, 1 = Simplified, 3 = Alternative
    public boolean battleNameplateModeMigrated = false;
    public float battleNameplateOpacity = 1.0f;
    /**
     * Stored as 0..1; getBattleNameplateBrightness doubles it, so the default 0.5 is reported as
     * 1.0.
     */
    public float battleNameplateBrightness = 0.5f;
    public boolean enableScreensDisplay = true;
    public boolean enableVolatileStatusIcons = true;
    public int moveTooltipStyleMode = 1; // 0 = Off, 1 = Vanilla, 2 = Custom
    /**
     * While the style mode is 1, a stored value of exactly 0.75 is reported as 0.97 by
     * getMoveTooltipScale.
     */
    public float moveTooltipScale = 0.75f;
    /**
     * Clamped to 0..1 on read; a stored 0 is changed to 1 once by migrateLegacyDefaultsIfNeeded.
     */
    public int moveTooltipAnchorMode = 1;
    /**
     * Clamped to -80..80 on read; a stored pair of 0,0 becomes 6,13 once during migration.
     */
    public int moveTooltipOffsetX = 6;
    public int moveTooltipOffsetY = 13;
    public int partyInfoTooltipPlayerOffsetX = 0;
    public int partyInfoTooltipPlayerOffsetY = 0;
    /**
     * Migration resets a stored value of exactly -14 to 0, once.
     */
    public int partyInfoTooltipOpponentOffsetX = 0;
    public int partyInfoTooltipOpponentOffsetY = 0;
    public int partyInfoTooltipPlayerTextOffsetX = 0;
    public int partyInfoTooltipPlayerTextOffsetY = 0;
    public int partyInfoTooltipPlayerHorizontalTextOffsetX = -25;
    public int partyInfoTooltipPlayerHorizontalTextOffsetY = 23;
    public int partyInfoTooltipPlayer4TextOffsetX = -25;
    public int partyInfoTooltipPlayer4TextOffsetY = 0;
    public int partyInfoTooltipPlayer5TextOffsetX = -25;
    public int partyInfoTooltipPlayer5TextOffsetY = 0;
    public int partyInfoTooltipOpponentTextOffsetX = 0;
    public int partyInfoTooltipOpponentTextOffsetY = 0;
    public int partyInfoTooltipPlayer8OffsetX = 0;
    public int partyInfoTooltipPlayer8OffsetY = 0;
    public int partyInfoTooltipPlayer2OffsetX = 0;
    public int partyInfoTooltipPlayer2OffsetY = -23;
    public int partyInfoTooltipPlayer5OffsetX = 0;
    public int partyInfoTooltipPlayer5OffsetY = 0;
    public int partyInfoTooltipPlayer6OffsetX = 0;
    public int partyInfoTooltipPlayer6OffsetY = 23;
    public int partyInfoTooltipPlayer7OffsetX = 0;
    public int partyInfoTooltipPlayer7OffsetY = 23;
    public int partyInfoTooltipOpponent5OffsetX = 0;
    public int partyInfoTooltipOpponent5OffsetY = 0;
    public boolean moveTooltipAnchorDefaultMigrated = false;
    public boolean moveTooltipModeMigrated = false;
    public boolean moveTooltipOffsetDefaultMigrated = false;
    public boolean partyInfoOpponentTooltipOffsetMigrated = false;
    public int switchTooltipStyleMode = 1; // 0 = Off, 1 = Classic, 2 = Custom
    public boolean switchTooltipModeMigrated = false;
    public boolean enableSwitchTooltips = true;
    public boolean showSwitchTooltipDamageRange = true;
    public boolean enableSwitchMatchupBorder = true;
    public boolean enableMoveDamageRange = true;
    public boolean enableInstantNPCForfeit = false;
    public boolean enableBattleLogChatMessages = true;
    public boolean enableInstantWildRun = true;
    public boolean enableTurnCounter = true;
    public boolean enablePokemonCount = true;
    public boolean hideOpponentPokeballTypes = false;
    public boolean enableBButtonReenterBattle = true;

    // ===== General QoL =====
    public int battleBackKey = 340;
    /**
     * Read clamped to 1..4, with NaN read as 1.0.
     */
    public float battleAnimationSpeed = 1.0f;
    /**
     * Out-of-range values here and in the next two modes read as 2, not as the nearest bound.
     */
    public int battleSpeedButtonStyleMode = 1; // 0 = Off, 1 = Classic, 2 = Custom
    public int battleSpeedPopupStyleMode = 1; // 0 = Off, 1 = Classic, 2 = Custom
    public int buttonTooltipStyleMode = 1; // 0 = Off, 1 = Classic, 2 = Custom
    public int weaknessTooltipStyleMode = 1; // 0 = Off, 1 = Classic, 2 = Custom
    public boolean weaknessTooltipModeMigrated = false;
    public boolean enableWeaknessTooltip = true;
    public boolean enableBattleLogColoring = true;
    public boolean enableBattleLogRecording = false;

    // ===== Aesthetic =====
    public boolean enableSpeedRange = true;
    public boolean hideBattleTiles = false;
    public boolean enableCustomTopBattleTiles = false;
    public boolean enableClassicTopTileAttachments = true;
    public boolean enableCustomEdgeStatTabs = false;
    public boolean enableCustomActionButtons = false;
    public boolean enableCustomMoveTiles = false;
    public boolean enableCustomTurnCounterUi = false;
    public boolean enableCustomPokemonCountUi = false;
    /**
     * This one flag drives all three shouldSuppressMegaShowdown* getters.
     */
    public boolean suppressMegaShowdownHudElements = true;
    /**
     * Migration only sets this flag; no other field changes with it.
     */
    public boolean customBattleUiSplitMigrated = false;
    public int playerStatTabOffsetX = 0;
    public int playerStatTabOffsetY = 0;
    public int opponentStatTabOffsetX = 0;
    public int opponentStatTabOffsetY = 0;
    public int partyInfoPanelOffsetX = 0;
    public int partyInfoPanelOffsetY = 0;
    /**
     * Read only by migration: clamped to 0..1 and copied into both side-specific layout modes
     * below, then ignored once partyInfoSlotsLayoutModeMigrated is true.
     */
    public int partyInfoSlotsLayoutMode = 0;
    /**
     * Clamped to 0..2 on read; 1 selects the horizontal layout and 2 turns the slots off.
     */
    public int playerPartyInfoSlotsLayoutMode = 0;
    public int opponentPartyInfoSlotsLayoutMode = 0;
    public boolean enableGimmickUsageDisplay = true;
    public boolean partyInfoSlotsLayoutModeMigrated = false;
    public int opponentInfoPanelOffsetX = 0;
    public int opponentInfoPanelOffsetY = 0;

    // ===== Battle Info Panel =====
    public boolean enableXPGainedDisplay = true;
    public boolean useEnhancedBattleLogStyle = true;
    public boolean enableBattleInfoPanel = true;
    public boolean battleLogCustomPosition = false;
    /**
     * -1 for both coordinates, with battleLogCustomPosition false, is the no-saved-position state
     * that resetBattleLogPosition restores.
     */
    public int battleLogX = -1;
    public int battleLogY = -1;
    /**
     * Clamped to 0.5..2.0 both on read and in setBattleLogScale.
     */
    public float battleLogScale = 1.0f;
    public int battleLogWidth = 180;
    public int battleLogHeight = 120;
    public boolean battleLogExpanded = true;

    // Battle Log Font Scale
    public float battleLogFontScale = 0.9f;

    // Enhanced Battle Log Theme index
    public int enhancedBattleLogTheme = 0;

    // ===== Accessor Methods =====

    public static BattleExtrasConfig get() {
        // Only the first call loads, so any accessor may cause file I/O, the migrations and
        // possibly a save; later calls return the cached instance without touching disk.
        if (INSTANCE == null) {
            load();
        }
        return INSTANCE;
    }

    /**
     * Order matters: the tree is inspected first, Gson builds the object, the reset check may
     * replace it, the key-based migrations run only for a kept object, alias keys apply either
     * way, and migrateLegacyDefaultsIfNeeded runs last so its flags reflect every earlier change.
     * One load may save the file several times.
     */
    public static void load() {
        File configFile = getConfigFile();

        if (configFile.exists()) {
            try (FileReader reader = new FileReader(configFile)) {
                // One parse serves both the raw key lookups below and Gson's mapping; when the
                // file does not hold a JSON object, root stays null and every captured value stays
                // null.
                JsonElement json = JsonParser.parseReader(reader);
                // Each holder stays null when its key is absent or not a primitive, and the
                // migrations read null as nothing to apply.
                JsonObject root = null;
                Boolean legacyCustomBattleTilesMaster = null;
                Integer legacyMoveTooltipMode = null;
                Boolean legacyBattleNameplatesEnabled = null;
                Integer legacyNameplateStyle = null;
                Integer loadedConfigResetVersion = null;
                Boolean legacyShowSpeedRange = null;
                Boolean legacyShowMoveDamageRange = null;
                Boolean legacyShowSwitchDamageRange = null;
                if (json != null && json.isJsonObject()) {
                    root = json.getAsJsonObject();
                    // Read from the tree because the field's initializer would hide a missing key.
                    // Example: no configResetVersion key leaves this null, which forces the reset
                    // below; a non-numeric value makes getAsInt throw, which the RuntimeException
                    // handler turns into defaults.
                    if (root.has("configResetVersion") && root.get("configResetVersion").isJsonPrimitive()) {
                        loadedConfigResetVersion = root.get("configResetVersion").getAsInt();
                    }
                    if (root.has("enableCustomBattleTiles") && root.get("enableCustomBattleTiles").isJsonPrimitive()) {
                        legacyCustomBattleTilesMaster = root.get("enableCustomBattleTiles").getAsBoolean();
                    }
                    // Two boolean keys become one mode: enableMoveTooltips false gives 0 whatever
                    // the style key says; true with enableVanillaStyleMoveTooltips true gives 1;
                    // true with the style key false, missing or not a primitive gives 2.
                    if (root.has("enableMoveTooltips") && root.get("enableMoveTooltips").isJsonPrimitive()) {
                        boolean legacyEnabled = root.get("enableMoveTooltips").getAsBoolean();
                        boolean legacyVanillaStyle = root.has("enableVanillaStyleMoveTooltips")
                                && root.get("enableVanillaStyleMoveTooltips").isJsonPrimitive()
                                && root.get("enableVanillaStyleMoveTooltips").getAsBoolean();
                        legacyMoveTooltipMode = !legacyEnabled ? 0 : (legacyVanillaStyle ? 1 : 2);
                    }
                    if (root.has("enableBattleNameplates") && root.get("enableBattleNameplates").isJsonPrimitive()) {
                        legacyBattleNameplatesEnabled = root.get("enableBattleNameplates").getAsBoolean();
                    }
                    // Kept raw here; migrateLegacyBattleNameplateModeIfNeeded clamps it.
                    if (root.has("nameplateStyle") && root.get("nameplateStyle").isJsonPrimitive()) {
                        legacyNameplateStyle = root.get("nameplateStyle").getAsInt();
                    }
                    // Aliases are tried in the listed order and the first readable one wins; for
                    // move damage range, showDamageRange takes precedence over the other two
                    // names.
                    legacyShowSpeedRange = getLegacyBoolean(root, "showSpeedRange", "show_speed_range");
                    legacyShowMoveDamageRange = getLegacyBoolean(root, "showDamageRange", "showMoveDamageRange", "show_move_damage_range");
                    legacyShowSwitchDamageRange = getLegacyBoolean(root, "showSwitchDamageRange", "show_switch_damage_range");
                }
                // Gson fills declared fields from the tree; keys without a field are ignored, and
                // fields missing from the file keep their initializer values. A null result falls
                // back to a fresh default instance.
                INSTANCE = GSON.fromJson(json, BattleExtrasConfig.class);
                if (INSTANCE == null) {
                    INSTANCE = new BattleExtrasConfig();
                }
                // Example: stored version 0 or no key gives true and every loaded value is
                // discarded; stored 1 gives false. The defaults that replace it carry version 1
                // and get their flags saved by migrateLegacyDefaultsIfNeeded, so the reset happens
                // once per file.
                boolean applyOneTimeReset = loadedConfigResetVersion == null
                        || loadedConfigResetVersion < CURRENT_CONFIG_RESET_VERSION;
                if (applyOneTimeReset) {
                    INSTANCE = new BattleExtrasConfig();
                } else {
                    // Skipped after a reset, so the captured keys do not change the fresh
                    // defaults.
                    migrateRemovedCustomBattleTilesMasterIfNeeded(legacyCustomBattleTilesMaster);
                    // Must run before migrateLegacyDefaultsIfNeeded: it acts only while
                    // moveTooltipModeMigrated is false, and that later step sets the flag.
                    migrateLegacyMoveTooltipModeIfNeeded(legacyMoveTooltipMode);
                    migrateLegacyBattleNameplateModeIfNeeded(legacyBattleNameplatesEnabled, legacyNameplateStyle);
                }
                // Runs even after a reset, so alias values still carry into defaults. A true
                // result saves at once; the saved file holds only field names, so the aliases are
                // gone on the next load and this does not repeat.
                if (migrateLegacyRangeAliasKeysIfNeeded(root, legacyShowSpeedRange, legacyShowMoveDamageRange, legacyShowSwitchDamageRange)) {
                    save();
                }
                // Runs on whichever instance survived and saves if any of its flags flipped.
                migrateLegacyDefaultsIfNeeded();
                CobblemonBattleInfoClient.debug("Loaded config from {}", configFile.getAbsolutePath());
            } catch (IOException e) {
                // A read failure uses defaults in memory; nothing is written here, so the file is
                // read again on the next load.
                CobblemonBattleInfoClient.LOGGER.error("Failed to load config: {}", e.getMessage());
                INSTANCE = new BattleExtrasConfig();
            } catch (RuntimeException e) {
                // Malformed JSON or a wrongly typed value ends here; defaults are used in memory
                // and nothing is written, so the file on disk stays as it was until some later
                // call to save().
                CobblemonBattleInfoClient.LOGGER.error("Failed to parse config, using defaults: {}", e.getMessage());
                INSTANCE = new BattleExtrasConfig();
            }
        } else {
            // Missing file: defaults are written at once. migrateLegacyDefaultsIfNeeded runs on
            // the fresh defaults first, so the new file holds its *Migrated flags as true and those
            // one-time steps are not repeated on the next load.
            INSTANCE = new BattleExtrasConfig();
            migrateLegacyDefaultsIfNeeded();
            save();
        }
    }

    /**
     * Writes the whole instance and replaces the file's contents; only declared fields are
     * written, so keys that load() reads only from the raw tree disappear on the first save. It
     * does not load first: called before any get(), it creates defaults and writes those over an
     * existing file.
     */
    public static void save() {
        if (INSTANCE == null) {
            INSTANCE = new BattleExtrasConfig();
        }

        File configFile = getConfigFile();
        try {
            // Creates the config directory when needed; if it still cannot be written, FileWriter
            // throws IOException, which is logged below.
            configFile.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(configFile)) {
                GSON.toJson(INSTANCE, writer);
                CobblemonBattleInfoClient.debug("Saved config to {}", configFile.getAbsolutePath());
            }
        } catch (IOException e) {
            // The error is logged and not rethrown; callers keep running with the in-memory values
            // they set.
            CobblemonBattleInfoClient.LOGGER.error("Failed to save config: {}", e.getMessage());
        }
    }

    private static File getConfigFile() {
        // Resolved against the directory the platform layer reports, on every call.
        return Services.PLATFORM.getConfigDir().resolve(CONFIG_FILE).toFile();
    }

    /**
     * Applies the one-time fixes guarded by the flags it checks, then clamps the two slot layout
     * modes on every call. changed is set for each flag flip even when the value was already
     * right, so the first run always saves. Example: a fresh default instance has all these flags
     * false, so one call sets them all and saves once.
     */
    private static void migrateLegacyDefaultsIfNeeded() {
        if (INSTANCE == null) return;
        boolean changed = false;
        // Example: a stored anchor of 0 becomes 1 and any other value stays. The flag is set
        // either way, so a later choice of 0 is not overwritten again.
        if (!INSTANCE.moveTooltipAnchorDefaultMigrated) {
            if (INSTANCE.moveTooltipAnchorMode == 0) {
                INSTANCE.moveTooltipAnchorMode = 1;
                changed = true;
            }
            INSTANCE.moveTooltipAnchorDefaultMigrated = true;
            changed = true;
        }
        if (!INSTANCE.moveTooltipModeMigrated) {
            // Only clamps here: migrateLegacyMoveTooltipModeIfNeeded has already copied any mode
            // built from the two boolean keys.
            INSTANCE.moveTooltipStyleMode = Math.max(0, Math.min(2, INSTANCE.moveTooltipStyleMode));
            INSTANCE.moveTooltipModeMigrated = true;
            changed = true;
        }
        if (!INSTANCE.moveTooltipOffsetDefaultMigrated) {
            // Only the exact pair 0,0 is replaced; for example 0,5 stays as is.
            if (INSTANCE.moveTooltipOffsetX == 0 && INSTANCE.moveTooltipOffsetY == 0) {
                INSTANCE.moveTooltipOffsetX = 6;
                INSTANCE.moveTooltipOffsetY = 13;
                changed = true;
            }
            INSTANCE.moveTooltipOffsetDefaultMigrated = true;
            changed = true;
        }
        if (!INSTANCE.partyInfoSlotsLayoutModeMigrated) {
            // Example: a stored 2 clamps to 1, so both sides start horizontal; a negative value
            // gives 0 on both.
            int legacyMode = Math.max(0, Math.min(1, INSTANCE.partyInfoSlotsLayoutMode));
            INSTANCE.playerPartyInfoSlotsLayoutMode = legacyMode;
            INSTANCE.opponentPartyInfoSlotsLayoutMode = legacyMode;
            INSTANCE.partyInfoSlotsLayoutModeMigrated = true;
            changed = true;
        }
        // Clamped on every call but not counted as a change, so an out-of-range value is fixed in
        // memory and written only when something else triggers a save.
        INSTANCE.playerPartyInfoSlotsLayoutMode = Math.max(0, Math.min(2, INSTANCE.playerPartyInfoSlotsLayoutMode));
        INSTANCE.opponentPartyInfoSlotsLayoutMode = Math.max(0, Math.min(2, INSTANCE.opponentPartyInfoSlotsLayoutMode));
        if (!INSTANCE.partyInfoOpponentTooltipOffsetMigrated) {
            // Only the exact value -14 is reset; the Y offset is left alone.
            if (INSTANCE.partyInfoTooltipOpponentOffsetX == -14) {
                INSTANCE.partyInfoTooltipOpponentOffsetX = 0;
                changed = true;
            }
            INSTANCE.partyInfoOpponentTooltipOffsetMigrated = true;
            changed = true;
        }
        if (!INSTANCE.abilityPopupModeMigrated) {
            // The mode is rebuilt from the boolean alone: true gives 1, false gives 0, whatever
            // mode was stored.
            INSTANCE.abilityPopupStyleMode = INSTANCE.enableAbilityPopups ? 1 : 0;
            INSTANCE.abilityPopupModeMigrated = true;
            changed = true;
        }
        if (!INSTANCE.switchTooltipModeMigrated) {
            // Same rule as the ability popup step: true gives 1, false gives 0.
            INSTANCE.switchTooltipStyleMode = INSTANCE.enableSwitchTooltips ? 1 : 0;
            INSTANCE.switchTooltipModeMigrated = true;
            changed = true;
        }
        if (!INSTANCE.weaknessTooltipModeMigrated) {
            // Same rule again for the weakness tooltip mode.
            INSTANCE.weaknessTooltipStyleMode = INSTANCE.enableWeaknessTooltip ? 1 : 0;
            INSTANCE.weaknessTooltipModeMigrated = true;
            changed = true;
        }
        if (!INSTANCE.customBattleUiSplitMigrated) {
            // Only the flag is set; no other field changes.
            INSTANCE.customBattleUiSplitMigrated = true;
            changed = true;
        }
        // One save covers every step above that changed something.
        if (changed) {
            save();
        }
    }

    /**
     * Copies each captured alias value into its field only when the file lacks the field's own key
     * as a primitive, so an explicit current key wins. Example: show_speed_range false with no
     * enableSpeedRange key sets enableSpeedRange to false and returns true, and load() then saves.
     */
    private static boolean migrateLegacyRangeAliasKeysIfNeeded(JsonObject root,
                                                               Boolean legacyShowSpeedRange,
                                                               Boolean legacyShowMoveDamageRange,
                                                               Boolean legacyShowSwitchDamageRange) {
        if (INSTANCE == null) return false;
        boolean changed = false;

        if (legacyShowSpeedRange != null && !hasBooleanKey(root, "enableSpeedRange")) {
            INSTANCE.enableSpeedRange = legacyShowSpeedRange;
            changed = true;
        }
        if (legacyShowMoveDamageRange != null && !hasBooleanKey(root, "enableMoveDamageRange")) {
            INSTANCE.enableMoveDamageRange = legacyShowMoveDamageRange;
            changed = true;
        }
        if (legacyShowSwitchDamageRange != null && !hasBooleanKey(root, "showSwitchTooltipDamageRange")) {
            INSTANCE.showSwitchTooltipDamageRange = legacyShowSwitchDamageRange;
            changed = true;
        }
        return changed;
    }

    /**
     * Returns the first alias whose value is a JSON primitive, read as a boolean; objects, arrays
     * and missing keys are skipped so the next alias is tried. Returns null when root or keys is
     * null or no alias yields a value.
     */
    private static Boolean getLegacyBoolean(JsonObject root, String... keys) {
        if (root == null || keys == null) return null;
        for (String key : keys) {
            if (key == null || !root.has(key)) continue;
            JsonElement value = root.get(key);
            if (value == null || !value.isJsonPrimitive()) continue;
            try {
                return value.getAsBoolean();
            } catch (Throwable ignored) {
                // Try next alias.
            }
        }
        return null;
    }

    /**
     * Any primitive counts, not only booleans, so even a numeric or string value under the current
     * key blocks the alias copy.
     */
    private static boolean hasBooleanKey(JsonObject root, String key) {
        return root != null
                && key != null
                && root.has(key)
                && root.get(key).isJsonPrimitive();
    }

    /**
     * Maps the two captured nameplate keys onto the single mode, then sets the flag and saves.
     * Enabled false gives 0 whatever the style; otherwise the clamped style maps 2 or a missing
     * style to 1, 0 to 2, and 1 to 3. Example: enabled true with style 1 gives mode 3.
     */
    private static void migrateLegacyBattleNameplateModeIfNeeded(Boolean legacyEnabled, Integer legacyStyle) {
        // Once the flag is true this returns before anything changes, so later loads leave the
        // mode alone.
        if (INSTANCE == null || INSTANCE.battleNameplateModeMigrated) return;
        boolean changed = false;

        if (legacyEnabled != null || legacyStyle != null) {
            // Example: nameplateStyle 7 clamps to 2, giving mode 1; with only
            // enableBattleNameplates true, the style defaults to 2 and the mode is 1.
            int resolvedLegacyStyle = legacyStyle == null ? 2 : Math.max(0, Math.min(2, legacyStyle));
            if (legacyEnabled != null && !legacyEnabled) {
                INSTANCE.battleNameplateMode = 0;
            } else if (resolvedLegacyStyle == 2) {
                INSTANCE.battleNameplateMode = 1;
            } else if (resolvedLegacyStyle == 0) {
                INSTANCE.battleNameplateMode = 2;
            } else {
                INSTANCE.battleNameplateMode = 3;
            }
            changed = true;
        } else {
            // With neither key present only the stored mode is clamped to 0..3; the flag is still
            // set and saved below.
            INSTANCE.battleNameplateMode = Math.max(0, Math.min(3, INSTANCE.battleNameplateMode));
        }

        INSTANCE.battleNameplateModeMigrated = true;
        changed = true;

        if (changed) {
            save();
        }
    }

    /**
     * Copies the one captured boolean into all six custom UI flags, so enableCustomBattleTiles
     * true turns all six on. No flag guards it: it applies on every load whose file still holds
     * that key, and the first save drops the key because only declared fields are written.
     */
    private static void migrateRemovedCustomBattleTilesMasterIfNeeded(Boolean legacyCustomBattleTilesMaster) {
        if (INSTANCE == null || legacyCustomBattleTilesMaster == null) return;
        INSTANCE.enableCustomTopBattleTiles = legacyCustomBattleTilesMaster;
        INSTANCE.enableCustomEdgeStatTabs = legacyCustomBattleTilesMaster;
        INSTANCE.enableCustomActionButtons = legacyCustomBattleTilesMaster;
        INSTANCE.enableCustomMoveTiles = legacyCustomBattleTilesMaster;
        INSTANCE.enableCustomTurnCounterUi = legacyCustomBattleTilesMaster;
        INSTANCE.enableCustomPokemonCountUi = legacyCustomBattleTilesMaster;
    }

    /**
     * Copies the mode built in load(), clamped to 0..2, only while moveTooltipModeMigrated is
     * false; it neither sets the flag nor saves, leaving both to migrateLegacyDefaultsIfNeeded,
     * which runs after it.
     */
    private static void migrateLegacyMoveTooltipModeIfNeeded(Integer legacyMoveTooltipMode) {
        if (INSTANCE == null || INSTANCE.moveTooltipModeMigrated || legacyMoveTooltipMode == null) return;
        INSTANCE.moveTooltipStyleMode = Math.max(0, Math.min(2, legacyMoveTooltipMode));
    }

    // ===== Toggle convenience methods =====

    public static boolean isTypeIconsEnabled() {
        return get().enableTypeIcons;
    }

    public static boolean isStatStagesEnabled() {
        return get().enableStatStages;
    }

    public static boolean isSpeedRangeEnabled() {
        // Returns false whenever ExtrasPlusConfig has both pinnedPanelsEnabled and
        // attachedPanelStyle set, whatever enableSpeedRange holds; otherwise returns the stored
        // flag.
        ExtrasPlusConfig plus = ExtrasPlusConfig.get();
        if (plus.pinnedPanelsEnabled && plus.attachedPanelStyle) {
            return false;
        }
        return get().enableSpeedRange;
    }

    public static boolean isHideBattleTilesEnabled() {
        return get().hideBattleTiles;
    }

    public static boolean useCustomTopBattleTiles() {
        return get().enableCustomTopBattleTiles;
    }

    public static boolean isClassicTopTileAttachmentsEnabled() {
        return get().enableClassicTopTileAttachments;
    }

    public static boolean useCustomEdgeStatTabs() {
        return get().enableCustomEdgeStatTabs;
    }

    public static boolean useClassicTopTileStatHud() {
        // True only for custom top tiles with edge stat tabs off.
        return useCustomTopBattleTiles() && !useCustomEdgeStatTabs();
    }

    public static boolean shouldRenderCompactClassicStatHud() {
        // useEdgeStatTabs returns the same flag as useCustomEdgeStatTabs, so once the second term
        // holds the bracketed test is always true and the result reduces to stat stages on and
        // edge tabs off. Example: custom top tiles on, edge tabs off, stat stages on gives true.
        return isStatStagesEnabled()
                && !useEdgeStatTabs()
                && (useClassicTopTileStatHud() || !useCustomTopBattleTiles());
    }

    public static boolean shouldUseExpandedCompactTileSpacing() {
        // True for custom top tiles, or whenever the compact classic stat HUD is drawn.
        return useCustomTopBattleTiles() || shouldRenderCompactClassicStatHud();
    }

    public static boolean useCustomActionButtons() {
        return get().enableCustomActionButtons;
    }

    public static boolean useCustomMoveTiles() {
        return get().enableCustomMoveTiles;
    }

    public static boolean useCustomTurnCounterUi() {
        return get().enableCustomTurnCounterUi;
    }

    public static boolean useCustomPokemonCountUi() {
        return get().enableCustomPokemonCountUi;
    }

    public static boolean useEdgeStatTabs() {
        // Returns the same flag as useCustomEdgeStatTabs.
        return useCustomEdgeStatTabs();
    }

    public static boolean isAbilityPopupsEnabled() {
        return getAbilityPopupMode() != 0;
    }

    public static int getAbilityPopupMode() {
        int mode = get().abilityPopupStyleMode;
        // A stored negative mode reads as 0 (off) and any value above 2 reads as 2, so the boolean
        // helpers around this always see 0, 1 or 2.
        return Math.max(0, Math.min(2, mode));
    }

    public static boolean isClassicAbilityPopupsEnabled() {
        return getAbilityPopupMode() == 1;
    }

    public static boolean isCustomAbilityPopupsEnabled() {
        return getAbilityPopupMode() == 2;
    }

    public static float getAbilityPopupDurationSeconds() {
        float seconds = get().abilityPopupDuration;
        // NaN gives the 3-second default; all other values, infinities included, clamp to 1..15.
        // Example: 0.2 gives 1.0 and 20 gives 15.0.
        return Float.isNaN(seconds) ? 3.0f : Math.max(1.0f, Math.min(15.0f, seconds));
    }

    public static boolean isAbilityPopupCentered() {
        return get().abilityPopupCentered;
    }

    public static int getStandbyHudTransparencyMode() {
        int mode = get().standbyHudTransparencyMode;
        // Clamped to 0..2, so callers only ever see three modes.
        return Math.max(0, Math.min(2, mode));
    }

    public static boolean isWeatherTerrainEnabled() {
        return get().enableWeatherTerrain;
    }

    public static boolean isEntryHazardsEnabled() {
        return get().enableEntryHazards;
    }

    public static boolean isControllerNavigationEnabled() {
        return get().enableControllerNavigation;
    }

    public static boolean isAutoExpandLogEnabled() {
        return get().enableAutoExpandLog;
    }

    public static boolean isSelectionHighlightEnabled() {
        // Not backed by a field: always true.
        return true;
    }

    public static boolean isBattleNameplatesEnabled() {
        return getBattleNameplateMode() != 0;
    }

    public static boolean useAlternativeNameplateStyle() {
        return getBattleNameplateMode() == 3;
    }

    public static boolean useSimplifiedNameplateStyle() {
        return getBattleNameplateMode() == 1;
    }

    public static int getNameplateStyle() {
        // Reverses the mapping in migrateLegacyBattleNameplateModeIfNeeded: mode 1 gives style 2,
        // mode 2 gives 0, mode 3 gives 1; mode 0, nameplates off, also yields 2.
        return switch (getBattleNameplateMode()) {
            case 1 -> 2;
            case 2 -> 0;
            case 3 -> 1;
            default -> 2;
        };
    }

    /**
     * Steps the mode 0, 1, 2, 3 and back to 0, in memory only, so a caller must call save() to
     * keep it. Example: mode 3 becomes (3 + 1) % 4 = 0, which turns nameplates off.
     */
    public static void cycleNameplateStyle() {
        get().battleNameplateMode = (getBattleNameplateMode() + 1) % 4;
    }

    public static int getBattleNameplateMode() {
        int mode = get().battleNameplateMode;
        // Clamped to 0..3, the four modes the nameplate helpers test for.
        return Math.max(0, Math.min(3, mode));
    }

    public static float getBattleNameplateOpacity() {
        float v = get().battleNameplateOpacity;
        // NaN reads as fully opaque; other values clamp to 0..1.
        return Float.isNaN(v) ? 1.0f : Math.max(0.0f, Math.min(1.0f, v));
    }

    public static float getBattleNameplateBrightness() {
        float v = get().battleNameplateBrightness;
        // NaN gives 1.0, the same result as the stored default 0.5. Otherwise the value is clamped
        // to 0..1 and doubled, so 0.25 gives 0.5 and 1.0 gives 2.0.
        if (Float.isNaN(v)) return 1.0f;
        v = Math.max(0.0f, Math.min(1.0f, v));
        return v * 2.0f;
    }

    public static boolean isScreensDisplayEnabled() {
        return get().enableScreensDisplay;
    }

    public static boolean isVolatileStatusIconsEnabled() {
        return get().enableVolatileStatusIcons;
    }

    public static boolean isMoveTooltipsEnabled() {
        return getMoveTooltipMode() != 0;
    }

    public static boolean isMegaShowdownHudSuppressionEnabled() {
        return get().suppressMegaShowdownHudElements;
    }

    /**
     * This getter and the next two all return the same suppression flag.
     */
    public static boolean shouldSuppressMegaShowdownBattleHud() {
        return isMegaShowdownHudSuppressionEnabled();
    }

    public static boolean shouldSuppressMegaShowdownStatChanges() {
        return isMegaShowdownHudSuppressionEnabled();
    }

    public static boolean shouldSuppressMegaShowdownMoveInspector() {
        return isMegaShowdownHudSuppressionEnabled();
    }

    public static float getMoveTooltipScale() {
        float scale = get().moveTooltipScale;
        // NaN or a non-positive scale falls back to the style's default: 0.97 while the mode is 1,
        // 0.75 otherwise.
        if (Float.isNaN(scale) || scale <= 0.0f) {
            return isVanillaStyleMoveTooltipsEnabled() ? 0.97f : 0.75f;
        }
        scale = Math.max(0.5f, Math.min(2.0f, scale));
        // While the mode is 1, the default 0.75 (within a small float tolerance) is reported as
        // 0.97; any other scale is returned as clamped. Example: mode 1 with 1.2 gives 1.2, and
        // mode 2 with 0.75 gives 0.75.
        if (isVanillaStyleMoveTooltipsEnabled() && Math.abs(scale - 0.75f) < 0.0001f) {
            return 0.97f;
        }
        return scale;
    }

    public static int getMoveTooltipMode() {
        int mode = get().moveTooltipStyleMode;
        return Math.max(0, Math.min(2, mode));
    }

    public static int getMoveTooltipAnchorMode() {
        int mode = get().moveTooltipAnchorMode;
        // Clamped to the two anchor modes, 0 and 1.
        return Math.max(0, Math.min(1, mode));
    }

    public static int getMoveTooltipOffsetX() {
        // Clamped to -80..80; example: a stored 100 gives 80.
        return Math.max(-80, Math.min(80, get().moveTooltipOffsetX));
    }

    public static int getMoveTooltipOffsetY() {
        return Math.max(-80, Math.min(80, get().moveTooltipOffsetY));
    }

    public static int getPartyInfoTooltipPlayerOffsetX() {
        // This and every party tooltip getter below clamp to -300..300; example: a stored -450
        // gives -300.
        return Math.max(-300, Math.min(300, get().partyInfoTooltipPlayerOffsetX));
    }

    public static int getPartyInfoTooltipPlayerOffsetY() {
        return Math.max(-300, Math.min(300, get().partyInfoTooltipPlayerOffsetY));
    }

    public static int getPartyInfoTooltipOpponentOffsetX() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipOpponentOffsetX));
    }

    public static int getPartyInfoTooltipOpponentOffsetY() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipOpponentOffsetY));
    }

    public static int getPartyInfoTooltipPlayerTextOffsetX() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayerTextOffsetX));
    }

    public static int getPartyInfoTooltipPlayerTextOffsetY() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayerTextOffsetY));
    }

    public static int getPartyInfoTooltipPlayerHorizontalTextOffsetX() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayerHorizontalTextOffsetX));
    }

    public static int getPartyInfoTooltipPlayerHorizontalTextOffsetY() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayerHorizontalTextOffsetY));
    }

    public static int getPartyInfoTooltipPlayer4TextOffsetX() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer4TextOffsetX));
    }

    public static int getPartyInfoTooltipPlayer4TextOffsetY() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer4TextOffsetY));
    }

    public static int getPartyInfoTooltipPlayer5TextOffsetX() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer5TextOffsetX));
    }

    public static int getPartyInfoTooltipPlayer5TextOffsetY() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer5TextOffsetY));
    }

    public static int getPartyInfoTooltipOpponentTextOffsetX() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipOpponentTextOffsetX));
    }

    public static int getPartyInfoTooltipOpponentTextOffsetY() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipOpponentTextOffsetY));
    }

    public static int getPartyInfoTooltipPlayer8OffsetX() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer8OffsetX));
    }

    public static int getPartyInfoTooltipPlayer8OffsetY() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer8OffsetY));
    }

    public static int getPartyInfoTooltipPlayer2OffsetX() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer2OffsetX));
    }

    public static int getPartyInfoTooltipPlayer2OffsetY() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer2OffsetY));
    }

    public static int getPartyInfoTooltipPlayer5OffsetX() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer5OffsetX));
    }

    public static int getPartyInfoTooltipPlayer5OffsetY() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer5OffsetY));
    }

    public static int getPartyInfoTooltipPlayer6OffsetX() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer6OffsetX));
    }

    public static int getPartyInfoTooltipPlayer6OffsetY() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer6OffsetY));
    }

    public static int getPartyInfoTooltipPlayer7OffsetX() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer7OffsetX));
    }

    public static int getPartyInfoTooltipPlayer7OffsetY() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipPlayer7OffsetY));
    }

    public static int getPartyInfoTooltipOpponent5OffsetX() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipOpponent5OffsetX));
    }

    public static int getPartyInfoTooltipOpponent5OffsetY() {
        return Math.max(-PARTY_TOOLTIP_OFFSET_LIMIT, Math.min(PARTY_TOOLTIP_OFFSET_LIMIT, get().partyInfoTooltipOpponent5OffsetY));
    }

    public static boolean isVanillaStyleMoveTooltipsEnabled() {
        // Mode 1 is the Vanilla style, and getMoveTooltipScale depends on this test.
        return getMoveTooltipMode() == 1;
    }

    public static boolean isSwitchTooltipsEnabled() {
        return getSwitchTooltipMode() != 0;
    }

    public static int getSwitchTooltipMode() {
        int mode = get().switchTooltipStyleMode;
        // Clamped to 0..2 like the other tooltip modes.
        return Math.max(0, Math.min(2, mode));
    }

    public static boolean isClassicSwitchTooltipsEnabled() {
        return getSwitchTooltipMode() == 1;
    }

    public static boolean isCustomSwitchTooltipsEnabled() {
        return getSwitchTooltipMode() == 2;
    }

    public static boolean showSwitchTooltipDamageRange() {
        return get().showSwitchTooltipDamageRange;
    }

    public static boolean isSwitchMatchupBorderEnabled() {
        return get().enableSwitchMatchupBorder;
    }

    public static boolean isMoveDamageRangeEnabled() {
        return get().enableMoveDamageRange;
    }

    public static boolean isInstantNPCForfeitEnabled() {
        return get().enableInstantNPCForfeit;
    }

    public static boolean isBattleLogChatMessagesEnabled() {
        return get().enableBattleLogChatMessages;
    }

    public static boolean isInstantWildRunEnabled() {
        return get().enableInstantWildRun;
    }

    public static boolean isTurnCounterEnabled() {
        return get().enableTurnCounter;
    }

    public static boolean isPokemonCountEnabled() {
        return get().enablePokemonCount;
    }

    public static boolean hideOpponentPokeballTypes() {
        return get().hideOpponentPokeballTypes;
    }

    public static boolean isBButtonReenterBattleEnabled() {
        return get().enableBButtonReenterBattle;
    }

    public static int getBattleBackKey() {
        return get().battleBackKey;
    }

    /**
     * The code is stored exactly as given and the whole config is saved at once.
     */
    public static void setBattleBackKey(int keyCode) {
        get().battleBackKey = keyCode;
        save();
    }

    public static float getBattleAnimationSpeed() {
        float speed = get().battleAnimationSpeed;
        // NaN gives 1.0; other values clamp to 1..4, so a speed below 1.0 is never returned.
        // Example: 0.5 gives 1.0 and 6.0 gives 4.0.
        return Float.isNaN(speed) ? 1.0f : Math.max(1.0f, Math.min(4.0f, speed));
    }

    public static int getBattleSpeedButtonStyleMode() {
        int mode = get().battleSpeedButtonStyleMode;
        // Out-of-range values become 2 instead of the nearest bound; example: -1 gives 2, not 0.
        return (mode < 0 || mode > 2) ? 2 : mode;
    }

    public static boolean isBattleSpeedButtonEnabled() {
        return getBattleSpeedButtonStyleMode() != 0;
    }

    public static boolean isClassicBattleSpeedButtonEnabled() {
        return getBattleSpeedButtonStyleMode() == 1;
    }

    public static boolean isCustomBattleSpeedButtonEnabled() {
        return getBattleSpeedButtonStyleMode() == 2;
    }

    public static int getBattleSpeedPopupStyleMode() {
        int mode = get().battleSpeedPopupStyleMode;
        // Same out-of-range rule as the speed button mode: anything outside 0..2 reads as 2.
        return (mode < 0 || mode > 2) ? 2 : mode;
    }

    public static boolean isBattleSpeedPopupEnabled() {
        return getBattleSpeedPopupStyleMode() != 0;
    }

    public static boolean isClassicBattleSpeedPopupEnabled() {
        return getBattleSpeedPopupStyleMode() == 1;
    }

    public static boolean isCustomBattleSpeedPopupEnabled() {
        return getBattleSpeedPopupStyleMode() == 2;
    }

    public static int getButtonTooltipStyleMode() {
        int mode = get().buttonTooltipStyleMode;
        // Same out-of-range rule: anything outside 0..2 reads as 2.
        return (mode < 0 || mode > 2) ? 2 : mode;
    }

    public static boolean isButtonTooltipEnabled() {
        return getButtonTooltipStyleMode() != 0;
    }

    public static boolean isClassicButtonTooltipEnabled() {
        return getButtonTooltipStyleMode() == 1;
    }

    public static boolean isCustomButtonTooltipEnabled() {
        return getButtonTooltipStyleMode() == 2;
    }

    public static boolean isWeaknessTooltipEnabled() {
        return getWeaknessTooltipMode() != 0;
    }

    public static int getWeaknessTooltipMode() {
        int mode = get().weaknessTooltipStyleMode;
        // Unlike the three modes above, this one clamps to the nearest bound, so -1 reads as 0.
        return Math.max(0, Math.min(2, mode));
    }

    public static boolean isClassicWeaknessTooltipEnabled() {
        return getWeaknessTooltipMode() == 1;
    }

    public static boolean isCustomWeaknessTooltipEnabled() {
        return getWeaknessTooltipMode() == 2;
    }

    public static boolean isBattleLogColoringEnabled() {
        return get().enableBattleLogColoring;
    }

    public static boolean isBattleLogRecordingEnabled() {
        return get().enableBattleLogRecording;
    }

    public static boolean isXPGainedDisplayEnabled() {
        return get().enableXPGainedDisplay;
    }

    public static boolean isBattleLogCustomPosition() {
        return get().battleLogCustomPosition;
    }

    public static int getBattleLogX() {
        // Returned raw; -1 pairs with isBattleLogCustomPosition returning false.
        return get().battleLogX;
    }

    public static int getBattleLogY() {
        return get().battleLogY;
    }

    /**
     * Marks the position as custom and saves; the Transient form below makes the same change in
     * memory only, and saveBattleLogLayout persists it later.
     */
    public static void setBattleLogPosition(int x, int y) {
        get().battleLogCustomPosition = true;
        get().battleLogX = x;
        get().battleLogY = y;
        save();
    }

    public static void setBattleLogPositionTransient(int x, int y) {
        get().battleLogCustomPosition = true;
        get().battleLogX = x;
        get().battleLogY = y;
    }

    /**
     * Restores the no-position state, -1 and -1 with custom off, and saves.
     */
    public static void resetBattleLogPosition() {
        get().battleLogCustomPosition = false;
        get().battleLogX = -1;
        get().battleLogY = -1;
        save();
    }

    public static float getBattleLogScale() {
        float scale = get().battleLogScale;
        // Clamped on read to 0.5..2.0; setBattleLogScale clamps the same way on write.
        return Math.max(0.5f, Math.min(2.0f, scale));
    }

    public static int getPlayerStatTabOffsetX() {
        return get().playerStatTabOffsetX;
    }

    public static int getPlayerStatTabOffsetY() {
        return get().playerStatTabOffsetY;
    }

    public static int getOpponentStatTabOffsetX() {
        return get().opponentStatTabOffsetX;
    }

    public static int getOpponentStatTabOffsetY() {
        return get().opponentStatTabOffsetY;
    }

    /**
     * Stores raw, unclamped offsets for the chosen side and saves at once.
     */
    public static void setStatTabOffsets(boolean playerSide, int x, int y) {
        setStatTabOffsetsInternal(playerSide, x, y);
        save();
    }

    /**
     * Memory only; saveStatTabLayout or any other save persists the change.
     */
    public static void setStatTabOffsetsTransient(boolean playerSide, int x, int y) {
        setStatTabOffsetsInternal(playerSide, x, y);
    }

    /**
     * Writes the whole config, not only the stat tab fields.
     */
    public static void saveStatTabLayout() {
        save();
    }

    public static int getPartyInfoPanelOffsetX() {
        return get().partyInfoPanelOffsetX;
    }

    public static int getPartyInfoPanelOffsetY() {
        return get().partyInfoPanelOffsetY;
    }

    public static int getPartyInfoSlotsLayoutMode() {
        // The player mode is capped at 1, so mode 2 (slots off) reads as 1 here. Example: player
        // mode 2 gives 1 and player mode 0 gives 0.
        return Math.min(1, getPlayerPartyInfoSlotsLayoutMode());
    }

    public static boolean isPartyInfoSlotsHorizontalLayout() {
        // Reads the player side only; the opponent side has its own helpers.
        return isPlayerPartyInfoSlotsHorizontalLayout();
    }

    public static int getPlayerPartyInfoSlotsLayoutMode() {
        int mode = get().playerPartyInfoSlotsLayoutMode;
        return Math.max(0, Math.min(2, mode));
    }

    public static int getOpponentPartyInfoSlotsLayoutMode() {
        int mode = get().opponentPartyInfoSlotsLayoutMode;
        return Math.max(0, Math.min(2, mode));
    }

    public static boolean isPlayerPartyInfoSlotsEnabled() {
        // Mode 2 is the only value that turns the slots off.
        return getPlayerPartyInfoSlotsLayoutMode() != 2;
    }

    public static boolean isOpponentPartyInfoSlotsEnabled() {
        return getOpponentPartyInfoSlotsLayoutMode() != 2;
    }

    public static boolean isGimmickUsageDisplayEnabled() {
        return get().enableGimmickUsageDisplay;
    }

    public static boolean isPlayerPartyInfoSlotsHorizontalLayout() {
        return getPlayerPartyInfoSlotsLayoutMode() == 1;
    }

    public static boolean isOpponentPartyInfoSlotsHorizontalLayout() {
        return getOpponentPartyInfoSlotsLayoutMode() == 1;
    }

    public static void setPartyInfoPanelOffsets(int x, int y) {
        // Delegates to the Transient setter so both paths write the same fields, then saves.
        setPartyInfoPanelOffsetsTransient(x, y);
        save();
    }

    public static void setPartyInfoPanelOffsetsTransient(int x, int y) {
        get().partyInfoPanelOffsetX = x;
        get().partyInfoPanelOffsetY = y;
    }

    public static void savePartyInfoPanelLayout() {
        // Writes the whole config, persisting any earlier Transient changes.
        save();
    }

    public static int getOpponentInfoPanelOffsetX() {
        return get().opponentInfoPanelOffsetX;
    }

    public static int getOpponentInfoPanelOffsetY() {
        return get().opponentInfoPanelOffsetY;
    }

    public static void setOpponentInfoPanelOffsets(int x, int y) {
        setOpponentInfoPanelOffsetsTransient(x, y);
        // Same pattern as the party panel: the Transient setter writes the fields, then this
        // saves.
        save();
    }

    public static void setOpponentInfoPanelOffsetsTransient(int x, int y) {
        get().opponentInfoPanelOffsetX = x;
        get().opponentInfoPanelOffsetY = y;
    }

    public static void saveOpponentInfoPanelLayout() {
        // Writes the whole config, not only the opponent panel offsets.
        save();
    }

    private static void setStatTabOffsetsInternal(boolean playerSide, int x, int y) {
        // playerSide true writes the player fields and false the opponent ones; the other side is
        // left unchanged.
        if (playerSide) {
            get().playerStatTabOffsetX = x;
            get().playerStatTabOffsetY = y;
        } else {
            get().opponentStatTabOffsetX = x;
            get().opponentStatTabOffsetY = y;
        }
    }

    /**
     * Clamped on write to 0.5..2.0 and saved; example: 3.0 is stored as 2.0.
     */
    public static void setBattleLogScale(float scale) {
        get().battleLogScale = Math.max(0.5f, Math.min(2.0f, scale));
        save();
    }

    // Enhanced Battle Log methods

    public static boolean useEnhancedBattleLogStyle() {
        return get().useEnhancedBattleLogStyle;
    }

    public static int getBattleLogWidth() {
        // Returned raw; neither this nor the size setters apply any bound.
        return get().battleLogWidth;
    }

    public static int getBattleLogHeight() {
        return get().battleLogHeight;
    }

    public static boolean isBattleLogExpanded() {
        return get().battleLogExpanded;
    }

    /**
     * Stores the size and saves; the Transient form below skips the save.
     */
    public static void setBattleLogSize(int width, int height) {
        get().battleLogWidth = width;
        get().battleLogHeight = height;
        save();
    }

    public static void setBattleLogSizeTransient(int width, int height) {
        get().battleLogWidth = width;
        get().battleLogHeight = height;
    }

    public static void setBattleLogExpanded(boolean expanded) {
        get().battleLogExpanded = expanded;
        // The expanded state is saved immediately.
        save();
    }

    public static void saveBattleLogLayout() {
        // Writes the whole config, persisting any earlier Transient size or position changes.
        save();
    }

    public static float getBattleLogFontScale() {
        float scale = get().battleLogFontScale;
        return Math.max(0.5f, Math.min(2.0f, scale));
    }

    public static void adjustBattleLogFontScale(float delta) {
        // Starts from the clamped value, adds delta, clamps again and stores the result in memory
        // only, so a caller must call save() to keep it. Example: 0.9 + 0.25 stores 1.15, and 1.9
        // + 0.25 stores 2.0.
        float current = getBattleLogFontScale();
        get().battleLogFontScale = Math.max(0.5f, Math.min(2.0f, current + delta));
    }

    public static int getEnhancedBattleLogTheme() {
        int theme = get().enhancedBattleLogTheme;
        // Clamped to 0..count-1 using BattleUiThemePalette's count. Example: with 4 themes a
        // stored 9 gives 3; with a count of 0, min gives -1 and max lifts the result to 0.
        return Math.max(0, Math.min(BattleUiThemePalette.getBattleLogThemeCount() - 1, theme));
    }

    public static void setEnhancedBattleLogTheme(int theme) {
        get().enhancedBattleLogTheme = Math.max(0, Math.min(BattleUiThemePalette.getBattleLogThemeCount() - 1, theme));
        // The theme index is clamped with the same bound before storing, then saved.
        save();
    }

    // Debug methods

    public static boolean isDebugLoggingEnabled() {
        return get().enableDebugLogging;
    }

    public static boolean isBattleInfoPanelEnabled() {
        return get().enableBattleInfoPanel;
    }
}
