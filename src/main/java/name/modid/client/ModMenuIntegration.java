package name.modid.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * Mod Menu entrypoint ("modmenu" in fabric.mod.json): the mod's config button opens the settings
 * screen over Mod Menu's own screen, which it returns to on Done.
 */
public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> new BattleExtrasConfigScreen(parent);
    }
}
