package name.modid.client;

/**
 * Compatibility with the "Mega Showdown" add-on, whose battle HUD, stat-change display and move
 * inspector the suppress_mega_showdown_hud setting asks to hide. Nothing in this project names
 * that add-on's mod id or classes, so both entry points do nothing; tick() is safe before init().
 */
public class MegaShowdownRuntimeCompat {
    private MegaShowdownRuntimeCompat() {
    }

    public static void init() {
    }

    public static void tick() {
    }
}
