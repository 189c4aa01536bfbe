/*
 * Builds one merged Properties from three layers applied in order, each overwriting keys set by
 * the one before: a properties file, alnenex.* system properties with the prefix stripped, and
 * command-line arguments. sources accumulates a readable list of the layers that actually
 * contributed. Callers read values through get, which trims them and treats blank as absent.
 */
package com.alnenex.client.desktop;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * Launch configuration resolved at startup.
 *
 * <p>Precedence, lowest to highest: {@code client.properties} (optional),
 * {@code alnenex.*} system properties (except {@code alnenex.dev.*}),
 * then {@code --key=value} command-line arguments. A bare {@code host port}
 * pair is accepted for convenience.</p>
 */
final class LaunchOptions {
    static final String PROPERTIES_FILE = "client.properties";

    final Properties merged = new Properties();
    final StringBuilder sources = new StringBuilder("defaults");

    /** Directory holding the client jar or build output. */
    final File installDir;

    private LaunchOptions(File installDir) {
        this.installDir = installDir;
    }

    static LaunchOptions parse(String[] args) throws IOException {
        LaunchOptions options = new LaunchOptions(findInstallDir());

        // The first pass only finds --config, so the file layer can load before the others; if
        // repeated, the last one wins.
        String configArg = null;
        for (String argument : args) {
            if (argument.startsWith("--config=")) {
                configArg = argument.substring("--config=".length());
            }
        }

        File configFile = configArg != null ? new File(configArg)
                : new File(options.installDir, PROPERTIES_FILE);
        // A missing default file is simply skipped, but an explicitly named one that is missing is
        // an error.
        if (configFile.isFile()) {
            Properties loaded = new Properties();
            // Read as UTF-8 through a Reader rather than the ISO-8859-1 that
            // Properties.load(InputStream) assumes.
            Reader in = new InputStreamReader(new FileInputStream(configFile), "UTF-8");
            try {
                loaded.load(in);
            } finally {
                in.close();
            }
            options.merged.putAll(loaded);
            options.sources.append(", ").append(configFile.getAbsolutePath());
        } else if (configArg != null) {
            throw new IOException("Config file not found: " + configFile.getAbsolutePath());
        }

        boolean fromSystemProperties = false;
        for (String key : System.getProperties().stringPropertyNames()) {
            // The prefix is stripped, so alnenex.server.host becomes server.host.
            // alnenex.dev.* keys are never merged.
            if (key.startsWith("alnenex.") && !key.startsWith("alnenex.dev.")) {
                options.merged.setProperty(key.substring("alnenex.".length()),
                        System.getProperty(key));
                fromSystemProperties = true;
            }
        }
        if (fromSystemProperties) {
            options.sources.append(", system properties");
        }

        boolean fromCommandLine = false;
        int positional = 0;
        for (String argument : args) {
            if (argument.startsWith("--config=")) {
                continue;
            }
            // Values may be empty, such as --host=, which get later treats as unset.
            if (argument.startsWith("--")) {
                int equals = argument.indexOf('=');
                if (equals < 0) {
                    throw new IllegalArgumentException(
                            "Expected --key=value, got " + argument);
                }
                String key = argument.substring(2, equals);
                String value = argument.substring(equals + 1);
                // Short aliases: --port=1234 is stored as server.port, and other keys are stored
                // unchanged.
                if (key.equals("host")) {
                    key = "server.host";
                } else if (key.equals("port")) {
                    key = "server.port";
                } else if (key.equals("cache-dir")) {
                    key = "cache.dir";
                }
                options.merged.setProperty(key, value);
            } else if (positional == 0) {
                options.merged.setProperty("server.host", argument);
                positional++;
            } else if (positional == 1) {
                options.merged.setProperty("server.port", argument);
                positional++;
            } else {
                throw new IllegalArgumentException("Unexpected argument " + argument);
            }
            // Reached only for arguments other than --config, so a lone --config does not mark the
            // command line as a source.
            fromCommandLine = true;
        }
        if (fromCommandLine) {
            options.sources.append(", command line");
        }
        return options;
    }

    /** Usable configured value, or {@code null} (blank counts as unset). */
    String get(String key) {
        String value = merged.getProperty(key);
        // Surrounding spaces are removed: "  x " returns "x", and "   " returns null.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static File findInstallDir() {
        try {
            File location = new File(LaunchOptions.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            // A jar's location is a file, so its directory is used; class output is already a
            // directory.
            return location.isFile() ? location.getParentFile() : location;
        } catch (URISyntaxException | RuntimeException e) {
            // Any URI or runtime failure falls back to the current working directory.
            return new File(".").getAbsoluteFile();
        }
    }
}
