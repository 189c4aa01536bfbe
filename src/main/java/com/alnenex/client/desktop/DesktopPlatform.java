/*
 * Supplies the engine's platform services for the desktop: a fixed cache directory, one image
 * decoder and one audio player created with the instance, an exit hook and a Swing settings
 * dialog. The launcher constructs it, then sets the exit callback and, in the mobile layout, the
 * canvas once the window exists. exit() stops game audio before running that callback.
 * openSettings() may be called from any thread; it defers the dialog to the Swing event thread and
 * uses a flag to drop repeat requests while one is pending or shown.
 */
package com.alnenex.client.desktop;

import com.alnenex.client.GameAudio;
import com.alnenex.client.MobileUi;
import com.alnenex.client.platform.AudioPlayer;
import com.alnenex.client.platform.ImageDecoder;
import com.alnenex.client.platform.Platform;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Desktop implementations of the engine's Platform seams: the on-disk cache
 * directory, image decoding, audio, exit and the settings dialog.
 */
final class DesktopPlatform extends Platform {

    private final File cacheDir;
    /**
     * The decoder and audio player are created once per platform and returned on every call, so
     * all callers share the same instances.
     */
    private final ImageDecoder decoder = new AwtImageDecoder();
    private final AudioPlayer audio = new DesktopAudioPlayer();
    // exit() runs on whichever thread asked (game thread included); the
    // window does not exist until the launcher has created it, hence the ref.
    private volatile Runnable onExit;
    // Set only in the mobile layout; parent for the settings dialog.
    private volatile GameCanvas canvas;
    /**
     * True from the request until the dialog closes; volatile because openSettings can run on the
     * game thread while the event thread clears it.
     */
    private volatile boolean settingsOpen;

    DesktopPlatform(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    void setOnExit(Runnable onExit) {
        this.onExit = onExit;
    }

    void setCanvas(GameCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public File cacheDirectory() {
        return cacheDir;
    }

    @Override
    public ImageDecoder imageDecoder() {
        return decoder;
    }

    @Override
    public AudioPlayer audio() {
        return audio;
    }

    @Override
    public void exit() {
        // Audio is stopped before the callback because the callback ends the JVM; if no callback
        // has been set yet, only audio stops.
        GameAudio.shutdown();
        Runnable r = onExit;
        if (r != null) {
            r.run();
        }
    }

    @Override
    public void openSettings() {
        // A second request while a dialog is queued or open returns immediately.
        if (settingsOpen) {
            return;
        }
        settingsOpen = true;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    showSettings();
                } finally {
                    // Cleared in finally so a dialog that throws still lets settings be opened
                    // again.
                    settingsOpen = false;
                }
            }
        });
    }

    private void showSettings() {
        JComboBox<String> scale = new JComboBox<String>(
                new String[] { "Small", "Medium", "Large" });
        // The combo index is the preset number (0 small, 1 medium, 2 large), the same order the
        // launcher's layout options use.
        scale.setSelectedIndex(MobileUi.uiScalePreset());
        JComboBox<String> quality = new JComboBox<String>(
                new String[] { "Low (360p)", "Medium (450p)", "High (540p)" });
        quality.setSelectedIndex(MobileUi.qualityPreset());
        JCheckBox fps = new JCheckBox("Show FPS", MobileUi.showFps());

        JPanel p = new JPanel(new GridLayout(0, 2, 8, 6));
        p.add(new JLabel("UI scale"));
        p.add(scale);
        p.add(new JLabel("Render quality"));
        p.add(quality);
        p.add(fps);
        // Outside the mobile layout canvas is null, so the dialog has no owner component.
        int r = JOptionPane.showConfirmDialog(canvas, p, "AlneNex settings",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel or closing the dialog leaves all three settings unchanged.
        if (r == JOptionPane.OK_OPTION) {
            MobileUi.setUiScale(scale.getSelectedIndex());
            MobileUi.setQuality(quality.getSelectedIndex());
            MobileUi.setShowFps(fps.isSelected());
        }
        // Read once into a local because the field is volatile; focus goes back to the canvas so
        // keys reach the game again.
        GameCanvas c = canvas;
        if (c != null) {
            c.requestFocus();
        }
    }
}
