package net.alleza.app.jar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alleza.core.api.ex.InitializationException;

/**
 * Application configuration resolution reading system properties. <br>
 * Configuration files never overwrite properties which are already set,
 * so sources read earlier take priority over sources read later.
 * <p>Command line {@link #argsToSystemProps(String[]) arguments} are applied first and they always take priority.</p>
 */
public class ConfigurationUtils {

    /**
     * Optional and customizable configuration file path.
     */
    public static final String SYSPROP_CFG = "lm.cfg";

    /**
     * Optional and customizable directory for data persistence.
     * Defaults to the "data" folder inside the execution directory.
     */
    public static final String SYSPROP_DIR_DATA = "lm.dir.data";

    /**
     * Automatic and configuration-independent system property which is populated
     * with the jar execution location.
     */
    public static final String SYSPROP_DIR_EXEC = "lm.dir.exec";

    /**
     * Automatic and configuration-independent system property,
     * populated with the canonical path of the config file read from the data directory.
     * If no file was found, will contain a default message.
     */
    public static final String SYSPROP_FILE_CFG = "lm.path.cfg";

    /**
     * Optional GUI flag. The GUI is shown only if this property is <code>true</code>.
     */
    public static final String SYSPROP_GUI = "lm.gui";

    private static final String DEFAULT_CFG = "/alleza-default.cfg";
    private static final String BUILD_CFG = "/alleza-build.cfg";
    private static final String PACKAGED_CFG = "alleza.cfg";

    /**
     * The key has no '=', and the value is non-empty and may contain '='. "a=b=c" gives key "a"
     * and value "b=c", while "a=" is rejected.
     */
    private static final Pattern PATTERN_CMDARG = Pattern.compile("([^=]+)=(.+)");

    private ConfigurationUtils() {}

    /**
     * Populates system properties with the given arguments.
     * Those properties overwrite the system ones set by user.
     * @param args Arguments in the form <code>key=value</code> only will be put as system properties.
     */
    public static void argsToSystemProps(String[] args) {
        if (args == null) return;
        for (String arg : args) {
            Matcher m = PATTERN_CMDARG.matcher(arg);
            if (m.matches()) {
                // Overwrites any existing property, including one given with -D.
                System.setProperty(m.group(1), m.group(2));
            } else {
                System.out.println("Illegal argument: " + arg);
            }
        }
    }

    /**
     * Defines automatically the default data datastore directory.
     * If {@link #SYSPROP_DIR_DATA lm.dir.data} is not provided, it is assumed
     * to be relative to the execution directory located in "data".
     */
    public static void setDefaultDataDirectory() {
        String prop = System.getProperty(SYSPROP_DIR_DATA);
        // An empty value counts as unset.
        if (prop == null || prop.isEmpty()) {
            String execLocation = System.getProperty(SYSPROP_DIR_EXEC);
            if (execLocation == null) {
                retrieveExecutionDir();
                execLocation = System.getProperty(SYSPROP_DIR_EXEC);
            }
            // For example, an execution dir of /opt/lm gives /opt/lm/data.
            String dataDir = execLocation + File.separator + "data";
            System.setProperty(SYSPROP_DIR_DATA, dataDir);
        }
    }

    /**
     * Looks for the current execution directory and set
     * {@link #SYSPROP_DIR_EXEC lm.dir.exec} accordingly.
     * It uses the JAR execution location.
     */
    public static void retrieveExecutionDir() {
        // Location of the jar or classes directory as a URL path, where special characters are
        // percent-encoded.
        String locationJar = ConfigurationUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String locationJarDecoded = null;
        try {
            // Turns escapes like "%20" back into characters so the path matches the file system.
            locationJarDecoded = URLDecoder.decode(locationJar, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new InitializationException("Cannot locate execution dir. " + e.getMessage(), e);
        }

        // Parent of the jar file, which is the directory containing it.
        File realExecutionFolder = new File(locationJarDecoded).getParentFile();
        String executionDir = realExecutionFolder.getAbsolutePath();
        // Always overwrites, so a value passed as an argument is replaced.
        System.setProperty(SYSPROP_DIR_EXEC, executionDir);
    }

    private static void readSystemPropertiesFromStream(InputStream in) throws IOException {
        Properties props = new Properties();
        // Properties.load reads the stream as ISO-8859-1.
        props.load(in);

        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String property = System.getProperty(entry.getKey().toString());
            // The first writer wins. Keys already present, from arguments or earlier files, are
            // left untouched.
            if (property == null) {
                System.setProperty(entry.getKey().toString(), entry.getValue().toString());
            }
        }
    }

    /**
     * Reads internal configuration files from resources to use default settings. <br>
     *  - DEFAULT: Use them if not already specified.
     */
    public static void readInternalConfigurationFile() {
        try (InputStream in = ConfigurationUtils.class.getResourceAsStream(DEFAULT_CFG)){
            readSystemPropertiesFromStream(in);
        } catch (IOException e) {
            throw new InitializationException("Cannot read internal default configuration. " + e.getMessage(), e);
        }

        // Read after the default file, so for a key found in both, the default file's value stays.
        try (InputStream in = ConfigurationUtils.class.getResourceAsStream(BUILD_CFG)){
            readSystemPropertiesFromStream(in);
        } catch (IOException e) {
            throw new InitializationException("Cannot read internal build configuration. " + e.getMessage(), e);
        }
    }

    /**
     * Reads a custom configuration file from location specified with <code>lm.cfg</code> system property. <br>
     * - CUSTOM: Use it if not already specified.
     */
    public static void readExternalConfigurationFile() {
        String property = System.getProperty(SYSPROP_CFG);
        if (property == null || property.isEmpty()) {
            System.out.println("No custom configuration defined. Using defaults.");
            return;
        }

        System.out.println("Using external config: " + property);

        File configFile = new File(property);
        // A missing or unreadable file is reported and skipped instead of failing startup.
        if (!configFile.exists() || !configFile.canRead()) {
            System.out.println("Custom configuration file not found or not readable: " + configFile);
            return;
        }
        try (InputStream in = new FileInputStream(configFile)) {
            readSystemPropertiesFromStream(in);
        } catch (IOException e) {
            throw new InitializationException("Cannot read custom configuration file. " + e.getMessage(), e);
        }
    }

    /**
     * Reads configuration from the data directory, if provided. <br/>
     * - DATADIR: Use it if not already specified.
     */
    public static void readDataDirConfigurationFile() {
        String prop = System.getProperty(SYSPROP_DIR_DATA);
        String canonicalPath = null;
        if (prop != null && !prop.isEmpty()) {
            File configFile = new File(prop + File.separator + PACKAGED_CFG);
            if (configFile.exists() && configFile.canRead()) {
                try (InputStream in = new FileInputStream(configFile)) {
                    // A read error here aborts startup with an InitializationException.
                    canonicalPath = configFile.getCanonicalPath();
                    readSystemPropertiesFromStream(in);
                } catch (IOException e) {
                    throw new InitializationException("Cannot read configuration file in data directory. " + e.getMessage(), e);
                }
            }
        }
        // Always set, either to the file path or to a message, so later logging can print it
        // whether or not a file was read.
        System.setProperty(SYSPROP_FILE_CFG, (canonicalPath == null ? "Not found or specified. Using defaults." : canonicalPath));
    }
}
