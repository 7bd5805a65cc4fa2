package name.modid.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persisted configuration for the Extras Plus usability features, stored as JSON in the
 * loader's config directory.
 */
public final class ExtrasPlusConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "cobblemon-battle-extras-plus.json";

    private static ExtrasPlusConfig instance;

    public boolean pinnedPanelsEnabled = true;

    public boolean pinnedPlayerPanel = true;
    public boolean pinnedOpponentPanel = true;
    public boolean pinnedAvoidSideStrips = true;
    public float pinnedPanelScale = 1.0f;
    public boolean ultraTiles = true;
    public boolean smoothFont = true;

    public int pinnedOffsetX = 0;
    public int pinnedOffsetY = 0;
    public boolean pinnedHoverTooltips = true;

    /** Show the locally known possible-abilities hint line on overhaul panels. */
    public boolean showPossibleAbilities = true;

    /** Passively capture other players' team composition when seen in battles. */
    public boolean teamPreviewCapture = true;
    public int teamPreviewMaxAgeSeconds = 300;
    /** Allow capture in battles without the player on either side. */
    public boolean teamPreviewAllowNonPlayers = false;
    /** Let locally gathered previews take precedence over a server-supplied team-preview payload. */
    public boolean teamPreviewOverrideServerData = false;
    /** Draw captured teams with portraits instead of pokeballs. */
    public boolean portraitsInsteadOfBalls = true;

    /** Show the contact marker on overhaul move rows. */
    public boolean showMoveContact = true;

    /** Hide in-game chat while the battle selector is open so selector text isn't obscured. */
    public boolean hideChatInBattleMenu = true;

    // ---- Tactical overlays (active battle-screen layer).
    /** Refined damage preview against the opponent. */
    public boolean refinedDamagePreview = true;

    /** Damage breakdown tooltip on damaging moves. */
    public boolean damagePreviewBreakdown = true;

    /** Opponent build inference (item/role guesses). */
    public boolean buildInference = true;

    /** Likely opponent movepool and abilities. */
    public boolean showLikelyOpponentInfo = true;

    /** Incoming-damage calculator on the player's tile. */
    public boolean showIncomingDamage = true;

    /** Switch-threat box for the active opponent. */
    public boolean switchThreatBox = true;

    /** Warning pips on benched player team slots, based on the known opponent build. */
    public boolean contactWarnings = true;

    /** Speed-order prediction line above the action selector. */
    public boolean moveOrderLine = true;

    /** Move advisor: suggest a move in the turn banner. */
    public boolean moveAdvisor = true;

    /** Move modifier chips overlaid on move slot boxes. */
    public boolean modifierChips = true;

    /** Remember what was seen of opponents. */
    public boolean opponentMemory = true;

    /** Which redesigned HUD set draws battle screen overlays. */
    public int uiStyle = 0;

    /** Format ids that skip the redesigned tile HUD. */
    public List<String> disabledFormats = new ArrayList<>();

    /** Volatile status badges (counters and timers). */
    public boolean volatileBadges = true;

    /** Switch advisor suggestion on the switch prompt. */
    public boolean switchAdvisor = true;

    /** Opponent PP tracking. */
    public boolean opponentPpTracking = true;

    /** Battle recap over the last {@link #recapSeconds} seconds. */
    public boolean battleRecap = true;
    public int recapSeconds = 25;

    /** Attached-panel style: cards hug their tile. */
    public boolean attachedPanelStyle = true;

    /** Field HUD (screens/terrain/rooms/hazards/tailwind/volatiles) as badge chips. */
    public boolean fieldHudEnabled = true;
    public float fieldHudScale = 1.0f;
    public int fieldHudOffsetY = 0;

    private ExtrasPlusConfig() {
    }

    /**
     * Loads lazily on first access. Callers always get a non-null instance, because load() assigns
     * one even when reading fails.
     */
    public static ExtrasPlusConfig get() {
        if (instance == null) {
            load();
        }
        return instance;
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    public static void load() {
        ExtrasPlusConfig loaded = null;
        boolean readFailed = false;
        try {
            Path p = path();
            if (Files.exists(p)) {
                try (Reader reader = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    // Gson builds the object through the no-arg constructor, so fields missing
                    // from the file keep their initializer defaults. An empty file yields null and
                    // is handled like a missing one.
                    loaded = GSON.fromJson(reader, ExtrasPlusConfig.class);
                }
            }
        } catch (Throwable t) {
            readFailed = true;
        }
        // Any read or parse failure leaves loaded as null, so an unreadable or malformed file
        // falls back to defaults.
        instance = loaded != null ? loaded : new ExtrasPlusConfig();
        instance.sanitize();
        // Defaults are written back only when the file was missing or empty, so a file that failed
        // to read or parse stays untouched. The instance is already assigned here, so the get()
        // inside save() does not re-enter load().
        if (loaded == null && !readFailed) {
            save();
        }
    }

    /**
     * Errors are swallowed. A failed write leaves the in-memory settings unchanged.
     */
    public static void save() {
        try {
            ExtrasPlusConfig cfg = get();
            cfg.sanitize();
            Path p = path();
            Files.createDirectories(p.getParent());
            try (Writer writer = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
                GSON.toJson(cfg, writer);
            }
        } catch (Throwable ignored) {
        }
    }

    private void sanitize() {
        // The negated test also catches NaN, which becomes 1.0. Other out-of-range values are
        // clamped, e.g. 2.5 becomes 1.5 and 0.2 becomes 0.5.
        if (!(pinnedPanelScale >= 0.5f) || pinnedPanelScale > 1.5f) {
            pinnedPanelScale = Math.max(0.5f, Math.min(1.5f, Float.isNaN(pinnedPanelScale) ? 1.0f : pinnedPanelScale));
        }
        // Offsets are clamped to ±300 GUI pixels.
        pinnedOffsetX = Math.max(-300, Math.min(300, pinnedOffsetX));
        pinnedOffsetY = Math.max(-300, Math.min(300, pinnedOffsetY));
        // Keeps the preview age between 30 seconds and one hour, e.g. 5 becomes 30 and 7200
        // becomes 3600.
        teamPreviewMaxAgeSeconds = Math.max(30, Math.min(3600, teamPreviewMaxAgeSeconds));
        // Unlike the panel scale, a NaN or out-of-range field HUD scale is reset to 1.0 rather
        // than clamped, e.g. 2.5 becomes 1.0.
        if (!(fieldHudScale >= 0.6f) || fieldHudScale > 2.0f) {
            fieldHudScale = 1.0f;
        }
    }
}
