package name.modid.client;

/**
 * Update check started with the client. This project names no version source, address or
 * setting for it, so init() does nothing.
 */
public class UpdateChecker {
    private UpdateChecker() {
    }

    public static void init() {
    }
}
