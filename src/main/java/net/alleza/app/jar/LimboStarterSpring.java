/*
 * Launches the server. It merges command-line arguments and configuration files into system
 * properties and optionally opens the log window. It then logs the resolved locations and
 * environment and hands control to Modulizer. Modulizer gets a welcome callback, run after all
 * modules start, and a goodbye callback, run after they stop. Each configuration source only fills
 * properties not yet set, so the call order in start is the priority order.
 */
package net.alleza.app.jar;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

import net.alleza.app.gui.LimboGUI;
import net.alleza.core.Loggy;
import net.alleza.core.api.ex.InitializationException;

/**
 * Starts AlleZa.
 */
public class LimboStarterSpring {

    /**
     * Configuration resolution headline:
     * <ul>
     *     <li>Priority 1: Main class arguments (<code>main(args)</code>)</li>
     *     <li>Priority 2: Custom configuration file named by <code>lm.cfg</code></li>
     *     <li>Priority 3: Configuration file in datadir</li>
     *     <li>Priority 4: Internal default file and/or internal build file</li>
     * </ul>
     * Additionally:
     * <ul>
     *     <li>Folder for datastore persistence with key <code>lm.dir.data</code></li>
     *     <li>GUI flag with key <code>lm.gui</code></li>
     * </ul>
     * @param args Installation provided parameters.
     */
    public static void main(String[] args) {
        new LimboStarterSpring().start(args);
    }

    public void start(String[] args) {
        ConfigurationUtils.argsToSystemProps(args);
        // Read before the data dir is derived, so the custom file may set lm.dir.data.
        ConfigurationUtils.readExternalConfigurationFile();
        // Always overwrites lm.dir.exec with the jar's parent folder, so no argument or file can
        // change it.
        ConfigurationUtils.retrieveExecutionDir();
        // Sets lm.dir.data to the exec dir plus "data" only when no earlier source set it. Because
        // the data-dir file is then found there, an lm.dir.data inside that file or in the
        // internal defaults cannot move it.
        ConfigurationUtils.setDefaultDataDirectory();
        ConfigurationUtils.readDataDirConfigurationFile();
        ConfigurationUtils.readInternalConfigurationFile();
        // Runs after every source is read, so lm.gui from any of them counts. Anything printed to
        // System.out before this point stays on the console.
        gui();

        Loggy.SYSTEM.info("Starting AlleZa Server ...");
        Loggy.SYSTEM.info("Execution location: " + System.getProperty(ConfigurationUtils.SYSPROP_DIR_EXEC));
        Loggy.SYSTEM.info("Datastore location: " + System.getProperty(ConfigurationUtils.SYSPROP_DIR_DATA));
        Loggy.SYSTEM.info("Server config file: " + System.getProperty(ConfigurationUtils.SYSPROP_FILE_CFG));
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        Loggy.SYSTEM.info("Environment: {}, {}, {} - Java {}, {}", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"), System.getProperty("java.version"), System.getProperty("java.vendor"));
        Loggy.SYSTEM.info("Environment: Charset {}, File Encoding {}, Timezone {}", Charset.defaultCharset(), System.getProperty("file.encoding"), timeZone.getID() + " - " + timeZone.getDisplayName());

        new Modulizer(this::welcome, this::goodbye).start();
    }

    private void gui() {
        String property = System.getProperty(ConfigurationUtils.SYSPROP_GUI);
        // Only a case-insensitive "true" turns the window on; a missing or any other value keeps
        // the server without one.
        boolean showgui = property != null && "true".equalsIgnoreCase(property);

        if (showgui) {
            try {
                new LimboGUI();
            } catch (HeadlessException e) {
                // Startup continues without a window when no display is available.
                Loggy.SYSTEM_GUI.error("Cannot show GUI. Seems like you're not in a graphical environment. Try without GUI (-Dlm.gui=false). "+e.getMessage());
            }
        }
    }

    private void welcome() {
        // Each line of the UTF-8 resource is logged on its own. Any failure while opening or
        // reading it becomes an InitializationException.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/alleza-welcome.txt"), "UTF-8"))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                Loggy.SYSTEM.info(line);
            }
        } catch (Exception e) {
            throw new InitializationException("Cannot display welcome message. " + e.getMessage(), e);
        }
    }

    private void goodbye() {
        Loggy.SYSTEM.info("Goodbye! :(");

        if (Loggy.SYSTEM.isDebugEnabled()) logThreads();
    }

    private void logThreads() {
        // Takes a snapshot of the live threads. The non-daemon ones listed under Reals are those
        // that can keep the JVM from exiting.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        Loggy.SYSTEM.debug("=== Threads still running: {} ===", threads.size());
        Loggy.SYSTEM.debug("--- Daemons ---");
        threads.stream()
               .filter((t) -> t.isDaemon())
               .forEach((t) -> Loggy.SYSTEM.debug("Name: {}, Daemon: {}, Alive: {}.", t.getName(), t.isDaemon(), t.isAlive()));
        Loggy.SYSTEM.debug("--- Reals ---");
        threads.stream()
               .filter((t) -> !t.isDaemon())
               .forEach((t) -> Loggy.SYSTEM.debug("Name: {}, Daemon: {}, Alive: {}.", t.getName(), t.isDaemon(), t.isAlive()));
    }

}
