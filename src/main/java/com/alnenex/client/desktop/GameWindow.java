/*
 * Builds on the Swing event thread the JFrame that hosts a single GameCanvas and returns both in a
 * small holder. open blocks in invokeAndWait until the window is packed, shown and has requested
 * focus, so the caller can attach an input sink right after; the close button only runs the
 * supplied callback, and dispose tears the frame down later on the event thread.
 */
package com.alnenex.client.desktop;

import com.alnenex.client.platform.InputSink;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** The window that owns the game canvas. */
final class GameWindow {
    static final String TITLE = "\u0644\u0639\u0628\u0629 \u0639\u0631\u0628 \u0633\u0643\u064A\u0628 - "
            + "\u0627\u0644\u0644\u0639\u0628\u0629 \u0627\u0644\u0639\u0631\u0628\u064A\u0629 "
            + "\u062B\u0644\u0627\u062B\u064A\u0629 \u0627\u0644\u0623\u0628\u0639\u0627\u062F "
            + "[ \u0627\u0644\u0625\u0635\u062F\u0627\u0631 \u0627\u0644\u0623\u0648\u0644 ]";

    final JFrame frame;
    final GameCanvas canvas;

    private GameWindow(JFrame frame, GameCanvas canvas) {
        this.frame = frame;
        this.canvas = canvas;
    }

    /** Creates and shows the window on the Swing EDT, blocking until visible. */
    static GameWindow open(final Runnable onCloseRequested) throws Exception {
        // Desktop mode: the mobile size arguments are ignored there.
        return open(onCloseRequested, false, 0, 0);
    }

    /**
     * Creates the window either at the fixed 765x503 (mobile=false) or as a
     * resizable touch window of the given size (mobile=true). The mobile
     * canvas composites world + UI layers into whatever the window size is
     * at each frame.
     */
    static GameWindow open(final Runnable onCloseRequested, final boolean mobile,
                           final int mobileWidth, final int mobileHeight) throws Exception {
        // One-element array lets the event-thread Runnable hand its result back to the waiting
        // caller.
        final GameWindow[] holder = new GameWindow[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                JFrame.setDefaultLookAndFeelDecorated(true);
                JFrame frame = new JFrame(TITLE);
                // Closing never disposes by itself; the callback decides what happens.
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        onCloseRequested.run();
                    }
                });
                frame.setLayout(new BorderLayout());
                frame.setJMenuBar(new JMenuBar());
                // Only the mobile canvas adapts to size changes, so only it gets a resizable
                // window.
                frame.setResizable(mobile);

                GameCanvas canvas = new GameCanvas(mobile, mobileWidth, mobileHeight);
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(canvas, BorderLayout.CENTER);
                frame.getContentPane().add(panel, BorderLayout.CENTER);

                // pack sizes the window to the canvas's preferred size before centering it on
                // screen.
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
                // Focus on the canvas so key events reach its KeyListener.
                canvas.requestFocus();
                holder[0] = new GameWindow(frame, canvas);
            }
        });
        // invokeAndWait has returned, so holder[0] is set; if the Runnable threw, invokeAndWait
        // throws instead and this is not reached.
        return holder[0];
    }

    void attach(InputSink sink) {
        canvas.setInputSink(sink);
    }

    void dispose() {
        // Queues the dispose without waiting, so it can be called from any thread without
        // blocking.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                frame.dispose();
            }
        });
    }
}
