/*
 * Checks how configuration reaches the system properties: the order of precedence among the
 * sources and the fallbacks when files are missing. System.out is swapped for a buffer so the
 * printed messages can be checked. Because system properties are JVM-wide, each test's properties
 * are cleared afterwards.
 */
package net.alleza.app.jar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationUtilsTest {

    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @AfterEach
    void restore() {
        System.setOut(out);
        // The list covers every property these tests or the starter set, so no value leaks into
        // the next test.
        for (String key : new String[] {"lm.cfg", "lm.dir.data", "lm.dir.exec", "lm.path.cfg", "lm.web.port", "lm.test.rank", "lm.test.cfg"}) {
            System.clearProperty(key);
        }
    }

    /**
     * The starter ranks arguments over the lm.cfg file, over the data dir's alleza.cfg, over the
     * internal files. The data dir's port is not a number, so the web module, which reads it,
     * fails and nothing is left running.
     */
    @Tag("lan")
    @Test
    void starterRanksArgumentsThenCustomFileThenDataDirThenInternal(@TempDir Path tmp) throws Exception {
        Path data = Files.createDirectory(tmp.resolve("data"));
        // The data dir file loses lm.test.cfg to the custom file, but its lm.web.port=none
        // outranks the internal default and breaks the web start.
        Path dataCfg = Files.writeString(data.resolve("alleza.cfg"), "lm.test.cfg=data\nlm.web.port=none\n");
        Path custom = Files.writeString(tmp.resolve("my.cfg"), "lm.test.rank=cfg\nlm.test.cfg=cfg\n");
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));

        // "a=" has an empty value and "x" has no '=', so both are reported as illegal.
        // lm.test.rank=arg beats the custom file's cfg.
        new LimboStarterSpring().start(new String[] {"lm.cfg=" + custom, "lm.dir.data=" + data, "lm.test.rank=arg", "a=", "x"});

        assertEquals("arg", System.getProperty("lm.test.rank"));
        assertEquals("cfg", System.getProperty("lm.test.cfg"));
        assertEquals("none", System.getProperty("lm.web.port"));
        // lm.path.cfg names the data dir's file even though the custom file was read as well.
        assertEquals(dataCfg.toFile().getCanonicalPath(), System.getProperty("lm.path.cfg"));
        String log = printed.toString();
        assertTrue(log.contains("Using external config: " + custom), log);
        assertTrue(log.contains("Illegal argument: a=") && log.contains("Illegal argument: x"), log);
        assertTrue(log.contains("Starting module web FAILED") && log.contains("Goodbye! :("), log);
    }

    @Test
    void missingFilesFallBackToDefaults() {
        System.setOut(new PrintStream(printed, true));
        // The calls follow the starter's order: arguments, custom file, execution dir, default
        // data dir, data dir file, internal file.
        ConfigurationUtils.argsToSystemProps(new String[] {"lm.cfg=/nonexistent/none.cfg"});
        ConfigurationUtils.readExternalConfigurationFile();
        ConfigurationUtils.retrieveExecutionDir();
        ConfigurationUtils.setDefaultDataDirectory();
        ConfigurationUtils.readDataDirConfigurationFile();
        ConfigurationUtils.readInternalConfigurationFile();

        assertTrue(printed.toString().contains("Custom configuration file not found or not readable: /nonexistent/none.cfg"));
        // With no lm.dir.data given, the data dir defaults to the execution dir plus data.
        assertEquals(System.getProperty("lm.dir.exec") + File.separator + "data", System.getProperty("lm.dir.data"));
        assertEquals("Not found or specified. Using defaults.", System.getProperty("lm.path.cfg"));
        // Only the internal file supplies the port here.
        assertEquals("8080", System.getProperty("lm.web.port"));
    }
}
