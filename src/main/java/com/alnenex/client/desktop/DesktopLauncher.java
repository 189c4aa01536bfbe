package com.alnenex.client.desktop;

import com.alnenex.client.ClientConfig;
import com.alnenex.client.GameAudio;
import com.alnenex.client.MobileUi;
import com.alnenex.client.client;
import com.alnenex.client.platform.Platform;
import com.alnenex.client.worlds.World;
import com.alnenex.client.worlds.WorldList;
import com.alnenex.client.worlds.WorldsApi;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * JVM entry point for the desktop build.
 *
 * Before client.startGame() runs, this:
 *   - applies the launch options and picks a world
 *   - installs the cache and the desktop Platform
 *   - opens the window
 *   - handles the window-close request (ask the game to close, then force
 *     the exit from a watchdog thread after a short grace period)
 */
public final class DesktopLauncher {

    private DesktopLauncher() {
    }

    /**
     * Catches Throwable, so errors as well as exceptions end in a stack trace, a dialog when a
     * display exists, and exit status 1.
     */
    public static void main(String[] args) {
        try {
            launch(args);
        } catch (Throwable t) {
            t.printStackTrace();
            showFatal(t);
            System.exit(1);
        }
    }

    static void launch(String[] args) throws Exception {
        LaunchOptions options = LaunchOptions.parse(args);
        // Runs before chooseWorld, so the fallback host and port it reports come from the merged
        // settings.
        ClientConfig.apply(options.merged);

        // Pick a world from the website's world list. A failure here never
        // blocks the game: the configured server is used instead.
        String worldNote = chooseWorld(options, WorldsApi.TIMEOUT_MS);
        if (worldNote != null) {
            System.out.println("[AlneNex] " + worldNote);
        }

        // Install the cache before anything reads it. cache.dir overrides the
        // default location.
        String configuredCache = options.get("cache.dir");
        // The same absolute directory is given to the installer and to DesktopPlatform.
        File cacheDir = configuredCache != null ? new File(configuredCache) : CacheInstaller.defaultCacheDir();
        List<File> sources = new ArrayList<File>();
        String bundled = System.getProperty("alnenex.bundledCache");
        if (bundled != null) {
            sources.add(new File(bundled));
        }
        sources.add(new File(options.installDir, "cache"));
        // Backslash separator means Windows; only there is LEGACY_DIR offered as a cache source.
        if (File.separatorChar == '\\') {
            sources.add(CacheInstaller.LEGACY_DIR);
        }
        CacheInstaller.ensureInstalled(cacheDir.getAbsoluteFile(), sources);

        System.out.println("[AlneNex] " + ClientConfig.describe() + " cache=" + cacheDir.getAbsolutePath()
                + " (settings from " + options.sources + ")");

        // Dev-only knobs for smoke tests and captures, read before the window opens.
        DevAutomation.configureFromSystemProperties();

        DesktopPlatform platform = new DesktopPlatform(cacheDir.getAbsoluteFile());
        Platform.install(platform);
        GameAudio.setMasterVolumes(ClientConfig.musicMaster(), ClientConfig.soundMaster());

        // layout=mobile previews the mobile UI in a desktop window.
        boolean mobile = "mobile".equalsIgnoreCase(options.get("layout"));
        // Parsed even when the layout is not mobile, because open() always takes a size. The
        // default is 1200x540.
        int width = parseInt(options.get("mobile.width"), 1200);
        int height = parseInt(options.get("mobile.height"), 540);
        if (mobile) {
            MobileUi.enable();
            // The preset accepts a name or an index. uiScale defaults to 1 (medium) and quality to
            // 2 (high).
            MobileUi.setUiScale(preset(options.get("mobile.uiScale"), new String[] { "small", "medium", "large" }, 1));
            MobileUi.setQuality(preset(options.get("mobile.quality"), new String[] { "low", "medium", "high" }, 2));
            MobileUi.setShowFps(Boolean.parseBoolean(options.get("mobile.fps")));
            String density = options.get("mobile.density");
            if (density != null) {
                // Set as a system property before the window and the game are created.
                System.setProperty("alnenex.mobile.density", density);
            }
            System.out.println("[AlneNex] mobile layout preview " + width + "x" + height);
        }

        client.prepareForLaunch();

        final client game = new client();

        // Single-slot holder so the anonymous Runnables can read the window that open() returns
        // after they are created.
        final GameWindow[] window = new GameWindow[1];
        window[0] = GameWindow.open(new Runnable() {
            @Override
            public void run() {
                // Close request: start the game's shutdown path and force the
                // exit after 3 seconds if it has not finished by then.
                game.closeRequested();
                Thread killer = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ignored) {
                        }
                        System.exit(0);
                    }
                }, "exit-watchdog");
                // Daemon, so the watchdog never keeps the JVM alive by itself. It calls
                // System.exit(0) 3 s after the close request whether or not shutdown has finished;
                // an interrupt only shortens the wait.
                killer.setDaemon(true);
                killer.start();
            }
        }, mobile, width, height);
        if (mobile) {
            window[0].canvas.reportSize();
            // Only the mobile layout gives the platform a canvas, which is then the parent of the
            // settings dialog.
            platform.setCanvas(window[0].canvas);
        }
        // Until this runs, Platform.exit() only shuts down audio.
        platform.setOnExit(new Runnable() {
            @Override
            public void run() {
                window[0].dispose();
                System.exit(0);
            }
        });
        window[0].attach(game);
        // Started before startGame, so dev timers count from here.
        DevAutomation.start(window[0], game);
        game.startGame(window[0].canvas);
    }

    /** Resolves the target world and points the mutable ClientConfig at it.
     * Returns a one-line status for the console, or null when nothing is configured.
     */
    static String chooseWorld(LaunchOptions options, int timeoutMs) {
        String website = options.get("website.url");
        if (website == null) {
            return null;
        }
        String wanted = options.get("world");
        int preferred = parseInt(wanted, 0);
        // World 0 means no preference. An invalid number falls back to 0 with a warning.
        if (wanted != null && !World.isValidNumber(preferred)) {
            System.err.println("[config] ignoring invalid world=" + wanted);
            preferred = 0;
        }
        String url = WorldsApi.url(website);
        if (url == null) {
            System.err.println("[config] ignoring invalid website.url=" + website);
            return "worlds: no valid website.url; using server " + ClientConfig.serverHost + ":"
                    + ClientConfig.serverPort;
        }
        WorldList list;
        try {
            list = WorldsApi.load(website, timeoutMs, "AlneNex-Desktop");
        } catch (IOException e) {
            return "worlds: " + url + " not available (" + e.getMessage() + "); using server "
                    + ClientConfig.serverHost + ":" + ClientConfig.serverPort;
        }
        // ClientConfig is changed only after the list loads. Every earlier return keeps the
        // configured server.
        World w = list.choose(preferred);
        ClientConfig.serverHost = w.host;
        ClientConfig.serverPort = w.port;
        // The note appears only when a positive world was asked for and another one was chosen.
        String note = preferred > 0 && w.number != preferred ? " (world " + preferred + " is not listed: the default world)" : "";
        return "worlds: " + list.worlds.size() + " from " + url + "; playing on " + w + note;
    }

    /**
     * Trims before parsing. For example, " 800 " gives 800, while null or "80x" gives def.
     */
    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Matches a name ignoring case, or the index as digits. With {small,medium,large}, "LARGE"
     * gives 2, "1" gives 1, and "3" gives def.
     */
    private static int preset(String s, String[] names, int def) {
        if (s == null) {
            return def;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(s.trim()) || Integer.toString(i).equals(s.trim())) {
                return i;
            }
        }
        return def;
    }

    private static void showFatal(Throwable t) {
        try {
            // Skips the dialog when headless. Any failure while showing it is swallowed, so
            // exit(1) still runs.
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null, String.valueOf(t.getMessage()), "AlneNex",
                        JOptionPane.ERROR_MESSAGE);
            }
        } catch (Throwable ignored) {
        }
    }
}
