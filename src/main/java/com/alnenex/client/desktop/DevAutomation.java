/*
 * Test hooks driven by system properties: configureFromSystemProperties runs before the window
 * opens and stores an auto-login user, then start parses scheduled clicks, camera and zoom
 * gestures, key strings, Robot typing, frame captures and an exit timer, and runs them all from
 * one daemon thread. That thread polls every 250 ms, computes whole seconds since it started, and
 * fires each due action once, marking it done by overwriting its time with -1 in the arrays it
 * shares with the parser. Clicks go either to the client's own handlers or, with the robot option,
 * through java.awt.Robot as real OS input after the window is raised. When nothing is scheduled
 * and no auto-login user is set, start returns without touching the window.
 */
package com.alnenex.client.desktop;

import com.alnenex.client.ClientConfig;
import com.alnenex.client.MobileUi;
import com.alnenex.client.client;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/** Smoke-test / capture knobs driven by alnenex.dev.* system properties.
 * All default off; nothing happens unless a property is set.
 */
final class DevAutomation {

    /** Launch the dev window iconified so it never flashes or steals focus. */
    static final boolean BACKGROUND = Boolean.getBoolean("alnenex.dev.background");

    private DevAutomation() {
    }

    /** Reads alnenex.dev.autologin=user[:password] into ClientConfig. */
    static void configureFromSystemProperties() {
        String login = System.getProperty("alnenex.dev.autologin");
        if (login != null) {
            int colon = login.indexOf(':');
            // Splits at the first colon, so the password may itself contain colons: "bob:a:b"
            // gives user "bob" and password "a:b"; with no colon the password is empty.
            ClientConfig.devAutoLoginUser = colon < 0 ? login : login.substring(0, colon);
            ClientConfig.devAutoLoginPassword = colon < 0 ? "" : login.substring(colon + 1);
            System.out.println("[dev] auto-login enabled for '" + ClientConfig.devAutoLoginUser + "'");
        }
    }

    /**
     * System-property driven dev/test hooks (screen capture, scripted input,
     * auto-exit). All default off.
     *   alnenex.dev.capture=dir        write a PNG of the canvas every few seconds
     *   alnenex.dev.captureEvery=s     seconds between captures (default 2)
     *   alnenex.dev.exitAfter=s        request a close after s seconds
     */
    static void start(final GameWindow window, final client game) {
        final String captureDir = System.getProperty("alnenex.dev.capture");
        // Integer.getInteger falls back to the default when the property is missing or not a
        // number, so captures default to every 2 s and exitAfter to off.
        final int every = Integer.getInteger("alnenex.dev.captureEvery", 2);
        final int exitAfter = Integer.getInteger("alnenex.dev.exitAfter", 0);
        final boolean robot = Boolean.getBoolean("alnenex.dev.robot");
        // alnenex.dev.clicks="x,y@t[,r];x,y@t..." injects a canvas click at t seconds
        // after launch (r = right-click). Default path calls the game's mouse
        // handlers directly; alnenex.dev.robot=true moves the real mouse instead.
        final List<int[]> clicks = new ArrayList<int[]>();
        String clickSpec = System.getProperty("alnenex.dev.clicks");
        if (clickSpec != null) {
            // Each click becomes int[]{x, y, seconds, right}; "100,40@5,r" gives {100,40,5,1}. The
            // seconds slot later doubles as the fired marker.
            for (String c : clickSpec.split(";")) {
                c = c.trim();
                if (c.isEmpty()) {
                    continue;
                }
                int at = c.indexOf('@');
                String[] xy = c.substring(0, at).split(",");
                String[] when = c.substring(at + 1).split(",");
                // Any second field other than "r" means a left click.
                boolean right = when.length > 1 && when[1].trim().equalsIgnoreCase("r");
                clicks.add(new int[] { Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()),
                        Integer.parseInt(when[0].trim()), right ? 1 : 0 });
            }
        }
        // alnenex.dev.camera="dx,dy@t" -> MobileUi.cameraDrag; alnenex.dev.zoom
        // = "factor@t" -> MobileUi.zoomBy. Replays touch gestures without OS input.
        final List<float[]> gestures = new ArrayList<float[]>();
        // Each gesture becomes float[]{time, kind, a, b}: kind 0 drags the camera by (a, b), kind
        // 1 zooms by factor a, so zoom "1.5@3" gives {3,1,1.5,0}.
        for (String key : new String[] { "alnenex.dev.camera", "alnenex.dev.zoom" }) {
            String spec = System.getProperty(key);
            if (spec == null) {
                continue;
            }
            for (String g : spec.split(";")) {
                g = g.trim();
                if (g.isEmpty()) {
                    continue;
                }
                int at = g.indexOf('@');
                String[] v = g.substring(0, at).split(",");
                // Gesture times are floats compared against whole elapsed seconds, so "@2.5" fires
                // on the first poll at elapsed 3.
                float t = Float.parseFloat(g.substring(at + 1).trim());
                if (key.endsWith("camera")) {
                    gestures.add(new float[] { t, 0f, Float.parseFloat(v[0].trim()), Float.parseFloat(v[1].trim()) });
                } else {
                    gestures.add(new float[] { t, 1f, Float.parseFloat(v[0].trim()), 0f });
                }
            }
        }
        // alnenex.dev.type="text@t" -> types into the focused widget (login/chat) via Robot.
        final String typeSpec = System.getProperty("alnenex.dev.type");
        // Splitting at the last '@' lets the text contain '@': "a@b@7" types "a@b" at 7 s. Without
        // any '@', typing is off and typeAt stays -1.
        final String typeText = typeSpec == null || typeSpec.indexOf('@') < 0 ? null
                : typeSpec.substring(0, typeSpec.lastIndexOf('@'));
        // Held in a one-element array so the polling thread can mark it fired by writing -1.
        final int[] typeAt = { typeText == null ? -1
                : Integer.parseInt(typeSpec.substring(typeSpec.lastIndexOf('@') + 1).trim()) };
        // alnenex.dev.keys="A@26;{enter}@14" -> synthesized key events passed
        // straight to the game's key handlers.
        final List<String> keyTexts = new ArrayList<String>();
        final List<int[]> keyTimes = new ArrayList<int[]>();
        String keysSpec = System.getProperty("alnenex.dev.keys");
        if (keysSpec != null) {
            for (String k : keysSpec.split(";")) {
                // at > 0 skips entries with no '@' or with empty text; each time lives in its own
                // int[] so it can be overwritten with -1 once fired.
                int at = k.lastIndexOf('@');
                if (at > 0) {
                    keyTexts.add(k.substring(0, at));
                    keyTimes.add(new int[] { Integer.parseInt(k.substring(at + 1).trim()) });
                }
            }
        }
        // The robot flag alone does not count as a hook, while an auto-login user alone is enough
        // to raise the window and start the thread.
        if (captureDir == null && exitAfter <= 0 && clicks.isEmpty() && typeText == null && gestures.isEmpty()
                && keyTexts.isEmpty() && ClientConfig.devAutoLoginUser == null) {
            return;
        }
        // Frame changes are posted to the Swing event thread; background mode iconifies instead of
        // forcing the window on top.
        if (BACKGROUND) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    window.frame.setExtendedState(java.awt.Frame.ICONIFIED);
                }
            });
        } else {
            // Keep the window on top and focused so scripted input reaches it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    window.frame.setAlwaysOnTop(true);
                    window.frame.toFront();
                    window.canvas.requestFocus();
                }
            });
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Times are seconds after this thread starts, not after JVM launch.
                long start = System.currentTimeMillis();
                File dir = captureDir == null ? null : new File(captureDir);
                if (dir != null) {
                    dir.mkdirs();
                }
                // next is the second of the next capture; with every=2 captures happen at 2, 4, 6
                // s, and a late poll still advances next by only one step per capture.
                int next = every;
                while (true) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Integer division truncates, so an action at 5 fires on the first poll after
                    // 5.0 s have passed.
                    int elapsed = (int) ((System.currentTimeMillis() - start) / 1000);
                    for (int[] c : clicks) {
                        if (c[2] >= 0 && elapsed >= c[2]) {
                            // Marked before the click runs, so a failing click is not retried.
                            c[2] = -1;
                            try {
                                if (robot) {
                                    robotClick(window, c[0], c[1], c[3] == 1);
                                } else {
                                    // Move, press, release with pauses, like a pointer that hovers
                                    // before clicking; c[3] selects the right button.
                                    game.mouseMoved(c[0], c[1]);
                                    Thread.sleep(300);
                                    game.mousePressed(c[0], c[1], c[3] == 1);
                                    Thread.sleep(120);
                                    game.mouseReleased(c[0], c[1]);
                                }
                            } catch (InterruptedException e) {
                                // An interrupt ends the whole thread; other failures are logged
                                // and the loop goes on.
                                return;
                            } catch (Exception e) {
                                System.err.println("[dev] click failed: " + e);
                            }
                            System.out.println("[dev] clicked " + c[0] + "," + c[1] + " at " + elapsed + " s"
                                    + (robot ? " (robot)" : ""));
                        }
                    }
                    for (float[] g : gestures) {
                        if (g[0] >= 0 && elapsed >= g[0]) {
                            g[0] = -1;
                            if (g[1] == 0) {
                                MobileUi.cameraDrag(g[2], g[3]);
                            } else {
                                MobileUi.zoomBy(g[2]);
                            }
                            System.out.println("[dev] gesture "
                                    + (g[1] == 0 ? "camera " + g[2] + "," + g[3] : "zoom x" + g[2])
                                    + " at " + elapsed + " s");
                        }
                    }
                    // keyTexts and keyTimes are parallel lists indexed together.
                    for (int k = 0; k < keyTexts.size(); k++) {
                        if (keyTimes.get(k)[0] >= 0 && elapsed >= keyTimes.get(k)[0]) {
                            keyTimes.get(k)[0] = -1;
                            try {
                                gameKeys(game, keyTexts.get(k));
                            } catch (InterruptedException e) {
                                return;
                            }
                            System.out.println("[dev] keys \"" + keyTexts.get(k) + "\" at " + elapsed + " s");
                        }
                    }
                    if (typeAt[0] >= 0 && elapsed >= typeAt[0]) {
                        typeAt[0] = -1;
                        try {
                            // Runs once; a Robot failure is only logged.
                            robotType(window, typeText);
                            System.out.println("[dev] typed \"" + typeText + "\" + Enter at " + elapsed + " s");
                        } catch (Exception e) {
                            System.err.println("[dev] typing failed: " + e);
                        }
                    }
                    if (dir != null && elapsed >= next) {
                        next += every;
                        // Named by elapsed seconds padded to three digits, e.g. frame-004s.png;
                        // Locale.ROOT keeps the digits ASCII.
                        File out = new File(dir, String.format(Locale.ROOT, "frame-%03ds.png", elapsed));
                        try {
                            ImageIO.write(window.canvas.captureFrame(), "png", out);
                            System.out.println("[dev] captured " + out
                                    + " loggedIn=" + game.loggedIn
                                    + " focused=" + window.canvas.isFocusOwner());
                        } catch (Exception e) {
                            System.err.println("[dev] capture failed: " + e);
                        }
                    }
                    // Same sequence as the window's close handler: ask the game to close, give it
                    // 3 s, then force the exit.
                    if (exitAfter > 0 && elapsed >= exitAfter) {
                        System.out.println("[dev] exitAfter reached, closing");
                        game.closeRequested();
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ignored) {
                        }
                        System.exit(0);
                    }
                }
            }
        }, "dev-automation");
        // Daemon so this loop alone never keeps the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /** Real input path for alnenex.dev.robot: focus the window, then a genuine
     * AWT mouse press at the canvas-relative coordinates.
     */
    private static void robotClick(final GameWindow window, int x, int y, boolean right) throws Exception {
        // invokeAndWait makes the focus request happen before the Robot moves the mouse.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                window.frame.toFront();
                window.canvas.requestFocus();
            }
        });
        // Converts canvas coordinates to screen coordinates: a canvas at (300,200) and click 10,20
        // moves to (310,220).
        Point origin = window.canvas.getLocationOnScreen();
        Robot r = new Robot();
        r.mouseMove(origin.x + x, origin.y + y);
        r.delay(300);
        // BUTTON3 is the right mouse button, BUTTON1 the left.
        int button = right ? java.awt.event.InputEvent.BUTTON3_DOWN_MASK : java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
        r.mousePress(button);
        r.delay(120);
        r.mouseRelease(button);
    }

    /** Types like a keyboard: each character becomes keyPressed(code, char) +
     * keyReleased, with the upper-cased character as key code
     * ("{enter}" = Enter).
     */
    private static void gameKeys(client game, String text) throws InterruptedException {
        for (int i = 0; i < text.length(); i++) {
            int code;
            int ch;
            // "{enter}" is consumed as one token; i jumps by 6 because the loop adds the last 1,
            // so "A{enter}" sends 'A' then Enter.
            if (text.startsWith("{enter}", i)) {
                code = '\n';
                ch = '\n';
                i += "{enter}".length() - 1;
            } else {
                ch = text.charAt(i);
                // The key code is the upper-cased character, so 'a' sends code 65 with char 97,
                // matching AWT key codes for letters and digits.
                code = Character.toUpperCase((char) ch);
            }
            game.keyPressed(code, ch);
            // 40 ms pauses separate press, release and the next key.
            Thread.sleep(40);
            game.keyReleased(code, ch);
            Thread.sleep(40);
        }
    }

    /** Robot keyboard: focus the window, then real typed keys (shift held for
     * uppercase/':'), closing with Enter.
     */
    private static void robotType(final GameWindow window, String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                window.frame.toFront();
                window.canvas.requestFocus();
            }
        });
        Robot r = new Robot();
        // Robot waits 40 ms after every generated event.
        r.setAutoDelay(40);
        for (char ch : text.toCharArray()) {
            // ':' is typed as Shift plus the semicolon key; other characters use the key code of
            // their lower-case form, with Shift held for upper case.
            int code = ch == ':' ? KeyEvent.VK_SEMICOLON
                    : KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(ch));
            boolean upper = Character.isUpperCase(ch) || ch == ':';
            if (upper) {
                r.keyPress(KeyEvent.VK_SHIFT);
            }
            r.keyPress(code);
            r.keyRelease(code);
            if (upper) {
                r.keyRelease(KeyEvent.VK_SHIFT);
            }
        }
        // Enter is always sent last, submitting the focused field.
        r.keyPress(KeyEvent.VK_ENTER);
        r.keyRelease(KeyEvent.VK_ENTER);
    }
}
