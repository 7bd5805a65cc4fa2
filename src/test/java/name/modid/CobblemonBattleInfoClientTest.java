/*
 * Checks that CobblemonBattleInfoClient.debug prints nothing while enableDebugLogging is off, and
 * that once it is on, the message fills its {} placeholders and prints a trailing throwable with
 * its stack trace; System.err is captured in a buffer so the output can be read.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import name.modid.client.BattleExtrasConfig;
import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CobblemonBattleInfoClientTest {
    @TempDir
    Path configDir;

    @Test
    void debugLogsOnlyWhileDebugLoggingIsEnabled() {
        // The config folder is an empty temporary directory, so load starts from default settings.
        FabricLoaderImpl.INSTANCE.setConfigDir(configDir);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            BattleExtrasConfig.load();
            CobblemonBattleInfoClient.debug("hidden {}", 1);
            assertFalse(out.toString().contains("hidden"));

            BattleExtrasConfig.get().enableDebugLogging = true;
            // Two placeholders take 2 and 3, and the exception is left over as the last argument,
            // so it is expected as a printed stack trace rather than as a value.
            CobblemonBattleInfoClient.debug("shown {} of {}", 2, 3, new IllegalStateException("boom"));
            String logged = out.toString();
            assertTrue(logged.contains("shown 2 of 3"), logged);
            assertTrue(logged.contains("java.lang.IllegalStateException: boom"), logged);
        } finally {
            // Restored in finally, so a failed assertion leaves neither System.err captured nor
            // debug logging on for later tests.
            System.setErr(err);
            BattleExtrasConfig.get().enableDebugLogging = false;
            FabricLoaderImpl.INSTANCE.setConfigDir(null);
        }
    }
}
