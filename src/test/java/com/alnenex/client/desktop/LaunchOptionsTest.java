/*
 * Checks LaunchOptions.parse. It merges defaults, a properties file, system properties prefixed
 * alnenex. and command-line arguments, with later sources overriding earlier ones, and records the
 * sources in order. ClientConfig.apply then copies the merged values into ClientConfig's statics.
 * System properties and ClientConfig are both global, so the fields snapshot the statics when the
 * instance is built. After each test, restore clears the properties the tests set and puts the
 * snapshot back.
 */
package com.alnenex.client.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.alnenex.client.ClientConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchOptionsTest {

    @TempDir
    Path dir;

    /**
     * Snapshots of every ClientConfig value the tests can change, read before any test runs.
     */
    private final String host = ClientConfig.serverHost;
    private final int port = ClientConfig.serverPort;
    private final int onDemandPort = ClientConfig.onDemandPort;
    private final boolean music = ClientConfig.musicEnabled;
    private final boolean sound = ClientConfig.soundEnabled;
    private final int musicVolume = ClientConfig.musicVolume;
    private final int soundVolume = ClientConfig.soundVolume;

    @AfterEach
    void restore() {
        System.clearProperty("alnenex.server.port");
        System.clearProperty("alnenex.ondemand.port");
        System.clearProperty("alnenex.dev.autologin");
        ClientConfig.serverHost = host;
        ClientConfig.serverPort = port;
        ClientConfig.onDemandPort = onDemandPort;
        ClientConfig.musicEnabled = music;
        ClientConfig.soundEnabled = sound;
        ClientConfig.musicVolume = musicVolume;
        ClientConfig.soundVolume = soundVolume;
    }

    @Test
    void layersFileThenSystemPropertiesThenArgumentsIntoClientConfig() throws IOException {
        Path file = dir.resolve("my.properties");
        Files.write(file, ("server.host=file.test\nserver.port=1000\nondemand.port=1001\n"
                + "music.enabled=true\nmusic.volume=10\nsound.enabled=true\nsound.volume=20\n"
                + "note=\u00e9t\u00e9\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("alnenex.server.port", "2000");
        System.setProperty("alnenex.ondemand.port", "2001");
        System.setProperty("alnenex.dev.autologin", "me:secret");

        // --port fills server.port and --cache-dir fills cache.dir. " 30 " is trimmed to "30". The
        // lone positional game.test becomes server.host and overrides file.test. sound.volume
        // keeps the file's 20.
        LaunchOptions options = LaunchOptions.parse(new String[] {"--config=" + file,
                "--ondemand.port=3001", "--music.volume= 30 ", "--port=4000", "--cache-dir=/c", "game.test"});

        assertEquals("game.test", options.get("server.host"));
        assertEquals("4000", options.get("server.port"));
        assertEquals("3001", options.get("ondemand.port"));
        assertEquals("30", options.get("music.volume"));
        assertEquals("20", options.get("sound.volume"));
        assertEquals("/c", options.get("cache.dir"));
        assertEquals("\u00e9t\u00e9", options.get("note"));
        assertFalse(options.merged.containsKey("dev.autologin"));
        assertFalse(options.merged.containsKey("alnenex.dev.autologin"));
        // The file appears in the source list as an absolute path, between defaults and system
        // properties.
        assertEquals("defaults, " + file.toFile().getAbsolutePath() + ", system properties, command line",
                options.sources.toString());

        ClientConfig.apply(options.merged);
        assertEquals("server=game.test:4000 ondemand=3001 music=30% sound=20%", ClientConfig.describe());
    }

    @Test
    void readsClientPropertiesBesideTheJarUnlessConfigIsGiven() throws IOException {
        // installDir comes from a parse with no arguments. assumeFalse skips the test if a
        // properties file already sits there, so a real one is never overwritten, and the finally
        // block removes the file this test writes.
        File beside = new File(LaunchOptions.parse(new String[0]).installDir, LaunchOptions.PROPERTIES_FILE);
        assumeFalse(beside.exists());
        Path other = dir.resolve("other.properties");
        Files.write(other, "world=2\n".getBytes(StandardCharsets.UTF_8));
        try {
            Files.write(beside.toPath(), "world=1\nlayout=mobile\n".getBytes(StandardCharsets.UTF_8));
            LaunchOptions options = LaunchOptions.parse(new String[0]);
            assertEquals("1", options.get("world"));
            assertTrue(options.sources.toString().contains(beside.getAbsolutePath()));

            // --config replaces the file beside the jar entirely: layout, set only there, is gone
            // rather than merged.
            options = LaunchOptions.parse(new String[] {"--config=" + other});
            assertEquals("2", options.get("world"));
            assertNull(options.get("layout"));
        } finally {
            Files.delete(beside.toPath());
        }
    }

    @Test
    void rejectsBareFlagThirdPositionalAndMissingConfig() {
        // A flag without = and a third positional argument are refused as bad arguments. A
        // --config naming a missing file fails with IOException instead.
        assertThrows(IllegalArgumentException.class, () -> LaunchOptions.parse(new String[] {"--fullscreen"}));
        assertThrows(IllegalArgumentException.class, () -> LaunchOptions.parse(new String[] {"h", "1", "x"}));
        assertThrows(IOException.class,
                () -> LaunchOptions.parse(new String[] {"--config=" + dir.resolve("none.properties")}));
    }
}
