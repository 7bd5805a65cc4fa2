package name.modid.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

/**
 * Three profile slots (0..2) of the BattleExtrasConfig settings. The live settings stay in
 * cobblemon-battle-extras.json. Each slot keeps its own copy in
 * cobblemon-battle-extras-profile-N.json (N = 1..3), and the slot names and the active slot are in
 * cobblemon-battle-extras-profiles.json, all in the config folder. A switch stores the live
 * settings as the active slot's, puts the chosen slot's in their place and reloads
 * BattleExtrasConfig. A slot never used yet starts as a copy of the settings it is switched from.
 */
public final class BattleExtrasProfileManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PROFILES_FILE = "cobblemon-battle-extras-profiles.json";

    /** What cobblemon-battle-extras-profiles.json holds. */
    private static final class Profiles {
        int activeProfile = 0;
        String[] names = {"Profile 1", "Profile 2", "Profile 3"};
    }

    private static Profiles profiles;

    private BattleExtrasProfileManager() {}

    /**
     * Reads the slot names and the active slot from the config folder; a missing or unreadable
     * file gives the defaults (slot 0 active, "Profile 1".."Profile 3"). The screen calls it first.
     */
    public static void initialize() {
        profiles = new Profiles();
        Path file = configDir().resolve(PROFILES_FILE);
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                Profiles loaded = GSON.fromJson(reader, Profiles.class);
                if (loaded != null) {
                    profiles = loaded;
                }
            } catch (IOException | RuntimeException e) {
                CobblemonBattleInfoClient.LOGGER.error("Failed to load profiles: {}", e.getMessage());
            }
        }
    }

    public static int getActiveProfileIndex() {
        return profiles.activeProfile;
    }

    public static String getProfileName(int index) {
        return profiles.names[index];
    }

    /**
     * The caller saves BattleExtrasConfig first, so the live file holds the settings being left.
     * Afterwards BattleExtrasConfig.get() returns the chosen slot's settings.
     */
    public static void switchProfile(int index) {
        if (index == profiles.activeProfile) {
            return;
        }
        Path live = configDir().resolve(BattleExtrasConfig.CONFIG_FILE);
        try {
            if (Files.exists(live)) {
                Files.copy(live, profileFile(profiles.activeProfile), StandardCopyOption.REPLACE_EXISTING);
            }
            Path chosen = profileFile(index);
            if (Files.exists(chosen)) {
                Files.copy(chosen, live, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            CobblemonBattleInfoClient.LOGGER.error("Failed to switch to profile {}: {}", index + 1, e.getMessage());
            return;
        }
        profiles.activeProfile = index;
        save();
        BattleExtrasConfig.load();
        CobblemonBattleInfoClient.debug("Switched to profile {} ({})", index + 1, profiles.names[index]);
    }

    /** The name is stored as given, blank included (the screen labels a blank one "P"). */
    public static void renameProfile(int index, String name) {
        profiles.names[index] = name;
        save();
    }

    private static void save() {
        Path file = configDir().resolve(PROFILES_FILE);
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(profiles, writer);
        } catch (IOException e) {
            CobblemonBattleInfoClient.LOGGER.error("Failed to save profiles: {}", e.getMessage());
        }
    }

    private static Path profileFile(int index) {
        return configDir().resolve("cobblemon-battle-extras-profile-" + (index + 1) + ".json");
    }

    private static Path configDir() {
        return Services.PLATFORM.getConfigDir();
    }
}
