/*
 * Keeps a fixed GAME_WIDTH x GAME_HEIGHT RGB framebuffer that drawPixels, drawLoadingBar and
 * drawTextScreen write into, and puts it on the canvas: on desktop 1:1 by changed region, in
 * mobile mode scaled and centered over the whole canvas. In mobile mode presentLayers instead
 * supplies a world image and a translucent UI image, both stretched to the canvas, and the layered
 * flag picks which of the two pictures render draws and which coordinate space mapX/mapY target.
 * The frame image doubles as the lock guarding the framebuffer and both layer images between the
 * calling thread and AWT painting. Mouse, key and focus events are forwarded to the installed sink
 * in the shown picture's coordinates, while middle-drag and the wheel drive MobileUi camera and
 * chat calls instead.
 */
package com.alnenex.client.desktop;

import com.alnenex.client.MobileLayout;
import com.alnenex.client.MobileUi;
import com.alnenex.client.platform.InputSink;
import com.alnenex.client.platform.LayeredSurface;
import com.alnenex.client.platform.TextLine;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.SwingUtilities;

/**
 * Software-framebuffer surface: the core's 765x503 frame is copied into a
 * {@link BufferedImage} and drawn onto the canvas. Input events are
 * forwarded to the installed {@link InputSink} with the core's coordinates.
 *
 * <p>Mobile mode extends this surface for touch play: it adds the two-layer
 * presentation ({@code presentLayers}), touch/scroll mapping into the UI
 * overlay's coordinate space, and scroll-wheel camera zoom.</p>
 */
final class GameCanvas extends Canvas implements LayeredSurface, MouseListener, MouseMotionListener,
        KeyListener, FocusListener, MouseWheelListener {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed-size framebuffer, also the monitor every read or write of framePixels, worldImage and
     * uiImage holds.
     */
    private final BufferedImage frame = new BufferedImage(GAME_WIDTH, GAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
    /**
     * The image's own backing array, so writes here show up in frame directly; it is only touched
     * while holding the frame lock.
     */
    private final int[] framePixels = ((DataBufferInt) frame.getRaster().getDataBuffer()).getData();
    /**
     * Volatile so handlers on the AWT thread see a sink set from another thread; each handler
     * copies it to a local before the null check.
     */
    private volatile InputSink sink;

    /** Mobile presentation mode (two-layer compositing, touch mapping). */
    private final boolean mobile;
    /** True once this frame has world + UI layers (mobile); a full frame clears it. */
    private volatile boolean layered;
    /** Layer images composited on present. */
    private BufferedImage worldImage, uiImage;
    /**
     * Size of the last UI layer, read by mapX/mapY in layered mode; starting at 1 keeps those
     * divisions meaningful before any layer arrives.
     */
    private volatile int uiW = 1, uiH = 1;
    /**
     * Chooses bilinear versus nearest-neighbour scaling in render.
     */
    private volatile boolean smooth = true;

    /** Middle-drag camera state. */
    private int lastDragX, lastDragY;
    /**
     * Set by a middle press in layered mobile mode; while set, drags move the camera and the
     * matching release is swallowed.
     */
    private boolean cameraDrag;

    /**
     * Desktop uses the fixed game size as both preferred and minimum size; mobile starts at the
     * given window size and may shrink to 640x300.
     */
    GameCanvas(boolean mobile, int windowWidth, int windowHeight) {
        this.mobile = mobile;
        Dimension size = mobile ? new Dimension(windowWidth, windowHeight)
                : new Dimension(GAME_WIDTH, GAME_HEIGHT);
        setPreferredSize(size);
        setMinimumSize(mobile ? new Dimension(640, 300) : size);
        setBackground(Color.black);
        setFocusable(true);
        // Without this, Tab would move focus instead of reaching keyPressed.
        setFocusTraversalKeysEnabled(false);
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        addFocusListener(this);
        if (mobile) {
            // Wheel and resize handling exist only in mobile mode; each resize republishes the
            // surface metrics.
            addMouseWheelListener(this);
            addComponentListener(new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent e) { reportSize(); }
            });
        }
    }

    void setInputSink(InputSink sink) {
        this.sink = sink;
    }

    void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    // ------------------------------------------------------------------
    // Mobile presentation & input mapping
    // ------------------------------------------------------------------

    /** Device scale: an override wins, else surface height relative to a 411dp phone. */
    private float density() {
        // An unparsable override is ignored and the height rule applies: a 822-pixel-high canvas
        // gives 2.0, and any height under 411 gives the floor of 1.0.
        String d = System.getProperty("alnenex.mobile.density");
        if (d != null) {
            try { return Float.parseFloat(d); } catch (NumberFormatException nfe) { /* fall through */ }
        }
        return Math.max(1f, getHeight() / 411f);
    }

    /** Tells the UI the real surface metrics (also republished on every resize). */
    void reportSize() {
        // Before layout the size is 0, which would publish a useless screen and a density from
        // zero height.
        if (getWidth() > 0 && getHeight() > 0) {
            MobileUi.setScreen(getWidth(), getHeight(), density(), 0, 0, 0, 0);
        }
    }

    /**
     * Desktop copies the raw framebuffer under the lock so the snapshot is never half-written;
     * mobile renders the composed view at the current canvas size, at least 1x1.
     */
    BufferedImage captureFrame() {
        if (!mobile) {
            BufferedImage out = new BufferedImage(GAME_WIDTH, GAME_HEIGHT,
                    BufferedImage.TYPE_INT_RGB);
            synchronized (frame) {
                int[] dst = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();
                System.arraycopy(framePixels, 0, dst, 0, dst.length);
            }
            return out;
        }
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = out.createGraphics();
        try {
            render(g, w, h);
        } finally {
            g.dispose();
        }
        return out;
    }

    // ---- LayeredSurface -------------------------------------------------

    @Override
    public void drawPixels(int[] pixels, int width, int height, int x, int y) {
        // Clips the source rectangle to the framebuffer: x=-10, width=100 gives x0=0, x1=90, and
        // each row is read from source column x0-x=10, with width as the row stride.
        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        int x1 = Math.min(GAME_WIDTH, x + width);
        int y1 = Math.min(GAME_HEIGHT, y + height);
        // Entirely off-screen input changes nothing and presents nothing.
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        synchronized (frame) {
            int rowLen = x1 - x0;
            for (int row = y0; row < y1; row++) {
                System.arraycopy(pixels, (row - y) * width + (x0 - x),
                        framePixels, row * GAME_WIDTH + x0, rowLen);
            }
        }
        if (mobile) {
            // In layered mode the world image owns the frame; 2D panels only
            // update the pixel framebuffer. Outside layered mode present directly.
            if (!layered) {
                presentAll();
            }
            return;
        }
        // The desktop canvas is the framebuffer's size, so only the changed rectangle is redrawn.
        presentRegion(x0, y0, x1, y1);
    }

    @Override
    public void drawLoadingBar(int percentage, String loadingText, boolean clear) {
        synchronized (frame) {
            Graphics2D g = frame.createGraphics();
            try {
                // Bar box at (230,233), 304x34; the fill is 3 pixels per percent inside a
                // 300-pixel track, so 40 gives 120 red and 180 black pixels, and the text is
                // centered with its baseline 22 below the box top.
                Font bold = new Font("Helvetica", Font.BOLD, 13);
                FontMetrics metrics = g.getFontMetrics(bold);
                if (clear) {
                    g.setColor(Color.black);
                    g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                }
                Color red = new Color(140, 17, 17);
                int y = 233;
                g.setColor(red);
                g.drawRect(230, y, 304, 34);
                g.fillRect(232, y + 2, percentage * 3, 30);
                g.setColor(Color.black);
                g.fillRect(232 + percentage * 3, y + 2, 300 - percentage * 3, 30);
                g.setFont(bold);
                g.setColor(Color.white);
                g.drawString(loadingText, (GAME_WIDTH - metrics.stringWidth(loadingText)) / 2, y + 22);
            } finally {
                g.dispose();
            }
        }
        if (mobile) {
            layered = false; // a full-frame message screen, not the layered world
            presentAll();
        } else {
            presentRegion(0, 0, GAME_WIDTH, GAME_HEIGHT);
        }
    }

    @Override
    public void drawTextScreen(TextLine[] lines) {
        synchronized (frame) {
            Graphics2D g = frame.createGraphics();
            try {
                g.setColor(Color.black);
                g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                // Lines with fontSize 0 or less use the canvas font, or Dialog 12 when none is
                // set.
                Font defaultFont = getFont() != null ? getFont() : new Font("Dialog", Font.PLAIN, 12);
                for (TextLine line : lines) {
                    g.setFont(line.fontSize <= 0 ? defaultFont
                            : new Font("Helvetica", line.bold ? Font.BOLD : Font.PLAIN, line.fontSize));
                    g.setColor(new Color(line.rgb));
                    g.drawString(line.text, line.x, line.y);
                }
            } finally {
                g.dispose();
            }
        }
        if (mobile) {
            layered = false;
            presentAll();
        } else {
            presentRegion(0, 0, GAME_WIDTH, GAME_HEIGHT);
        }
    }

    /**
     * Mobile layer protocol: a following presentLayers() carries this frame's
     * world camera + overlay. Otherwise 2D panels (login, loading) keep the
     * full-frame path.
     */
    @Override
    public void setLayered(boolean layered) {
        this.layered = layered;
    }

    @Override
    public void presentLayers(int[] world, int worldW, int worldH, int[] ui, int uiW, int uiH) {
        synchronized (frame) {
            // Layer images are reused across frames and reallocated only when a dimension changes;
            // world must hold at least worldW*worldH pixels.
            if (worldImage == null || worldImage.getWidth() != worldW || worldImage.getHeight() != worldH) {
                worldImage = new BufferedImage(worldW, worldH, BufferedImage.TYPE_INT_RGB);
            }
            if (uiImage == null || uiImage.getWidth() != uiW || uiImage.getHeight() != uiH) {
                uiImage = new BufferedImage(uiW, uiH, BufferedImage.TYPE_INT_ARGB);
            }
            int[] wd = ((DataBufferInt) worldImage.getRaster().getDataBuffer()).getData();
            System.arraycopy(world, 0, wd, 0, worldW * worldH);
            int[] ud = ((DataBufferInt) uiImage.getRaster().getDataBuffer()).getData();
            for (int i = 0, n = uiW * uiH; i < n; i++) {
                // Flipping the alpha byte makes an input pixel 0x00RRGGBB fully opaque and
                // 0xFF000000 fully transparent.
                ud[i] = ui[i] ^ 0xFF000000; // overlay rendered with alpha 0
            }
            // Stored under the lock together with the images they describe, for mapX/mapY.
            this.uiW = uiW;
            this.uiH = uiH;
        }
        // Set only after both images are filled, so render never sees the flag without matching
        // images.
        layered = true;
        presentAll();
    }

    /** Presents the current state onto the canvas immediately. */
    private void presentAll() {
        // getGraphics is null while the canvas is not displayable; the frame is then skipped and a
        // later paint shows current state.
        java.awt.Graphics g = getGraphics();
        if (g == null) {
            return;
        }
        try {
            render((java.awt.Graphics2D) g, getWidth(), getHeight());
        } finally {
            g.dispose();
        }
    }

    /** Composites the present buffers into a (w, h) target. */
    private void render(Graphics2D g, int w, int h) {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, smooth
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        synchronized (frame) {
            // Before the first presentLayers both images are null, so this falls back to the
            // framebuffer path even when layered.
            if (layered && worldImage != null && uiImage != null) {
                g.drawImage(worldImage, 0, 0, w, h, null);
                g.drawImage(uiImage, 0, 0, w, h, null);
            } else {
                // Fits the frame by height, then by width if too wide: 1600x900 gives dw=1369,
                // dh=900, dx=115; 800x900 gives dw=800, dh=526, dy=187.
                int dw = Math.round(765.0F * (h / 503.0F));
                int dh = h;
                if (dw > w) {
                    dw = w;
                    dh = Math.round(503.0F * (w / 765.0F));
                }
                int dx = (w - dw) / 2;
                int dy = (h - dh) / 2;
                if (dx > 0 || dy > 0) {
                    // Stretch the frame's middle band to fill the surface
                    // instead of letterboxing black bars around the centered panel.
                    g.drawImage(frame, 0, 0, w, h, 0, 40, GAME_WIDTH, 463, null);
                    g.setColor(new Color(14, 12, 9, 200)); // dimming tint
                    g.fillRect(0, 0, w, h);
                }
                g.drawImage(frame, dx, dy, dx + dw, dy + dh,
                        0, 0, GAME_WIDTH, GAME_HEIGHT, null);
            }
        }
    }

    /**
     * Source and destination rectangles are identical because the desktop canvas draws the
     * framebuffer unscaled.
     */
    private void presentRegion(int x0, int y0, int x1, int y1) {
        java.awt.Graphics g = getGraphics();
        if (g == null) {
            return;
        }
        try {
            synchronized (frame) {
                g.drawImage(frame, x0, y0, x1, y1, x0, y0, x1, y1, null);
            }
        } finally {
            g.dispose();
        }
    }

    // ---- AWT plumbing ---------------------------------------------------

    @Override
    public void update(java.awt.Graphics g) {
        // Skips Canvas's default background clear before paint, which would flash black between
        // frames.
        paint(g);
    }

    @Override
    public void paint(java.awt.Graphics g) {
        if (mobile) {
            render((Graphics2D) g, getWidth(), getHeight());
        } else {
            synchronized (frame) {
                g.drawImage(frame, 0, 0, null);
            }
        }
        // The sink is told after every paint, including repaints the system requests.
        InputSink s = sink;
        if (s != null) {
            s.surfaceExposed();
        }
    }

    /** Surface x -> the core's input space (inverse of the present scale). */
    private int mapX(int x) {
        if (!mobile) {
            return x;
        }
        // Layered input scales to the UI layer: canvas width 1600 with uiW 800 maps x=400 to 200;
        // long math avoids overflow.
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        if (layered) {
            return (int) ((long) x * uiW / w);
        }
        // Inverts render's centered fit and clamps to 0..764: at 1600x900, dx=115, so x=115 maps
        // to 0 and x=1484 to 765, clamped to 764.
        int dw = Math.min(w, Math.round(765.0F * (h / 503.0F)));
        int dx = (w - dw) / 2;
        return Math.max(0, Math.min(764, (int) ((x - dx) * 765L / Math.max(1, dw))));
    }

    private int mapY(int y) {
        if (!mobile) {
            return y;
        }
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        if (layered) {
            return (int) ((long) y * uiH / h);
        }
        // Mirrors mapX for the vertical axis, matching render's dh and dy and clamping to 0..502.
        int dh = Math.min(h, Math.round(503.0F * (w / 765.0F)));
        int dy = (h - dh) / 2;
        return Math.max(0, Math.min(502, (int) ((y - dy) * 503L / Math.max(1, dh))));
    }

    @Override
    public void mousePressed(MouseEvent e) {
        InputSink s = sink;
        // Only a middle press in layered mobile mode starts a camera drag, and it is not
        // forwarded.
        if (mobile && layered && SwingUtilities.isMiddleMouseButton(e)) {
            cameraDrag = true;
            lastDragX = e.getX();
            lastDragY = e.getY();
            return;
        }
        if (s != null) {
            // A right button or meta-down press is reported as the secondary-button flag.
            s.mousePressed(mapX(e.getX()), mapY(e.getY()), e.isMetaDown() || SwingUtilities.isRightMouseButton(e));
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Any release ends a camera drag without forwarding it to the sink.
        if (cameraDrag) {
            cameraDrag = false;
            return;
        }
        InputSink s = sink;
        if (s != null) {
            s.mouseReleased(mapX(e.getX()), mapY(e.getY()));
        }
    }

    @Override public void mouseClicked(MouseEvent e) { }
    @Override public void mouseEntered(MouseEvent e) { }

    @Override
    public void mouseExited(MouseEvent e) {
        InputSink s = sink;
        if (s != null) {
            s.mouseExited();
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (cameraDrag) {
            // Desktop pixels map to virtual dp at 1/uiScale; delta scales alike.
            MobileLayout layout = MobileUi.layout();
            // The canvas-pixel delta is divided by uiScale: with uiScale 2, a 10-pixel move sends
            // 5.
            float scale = layout == null ? 1f : 1f / layout.uiScale;
            MobileUi.cameraDrag((e.getX() - lastDragX) * scale, (e.getY() - lastDragY) * scale);
            lastDragX = e.getX();
            lastDragY = e.getY();
            return;
        }
        InputSink s = sink;
        if (s != null) {
            s.mouseDragged(mapX(e.getX()), mapY(e.getY()));
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        InputSink s = sink;
        if (s != null) {
            s.mouseMoved(mapX(e.getX()), mapY(e.getY()));
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // HIT_CHAT: the wheel is over the chat area.
        if (layered && MobileUi.hitTest(mapX(e.getX()), mapY(e.getY())) == MobileUi.HIT_CHAT) {
            // Negating the rotation makes wheel-up scroll the chat positively, 14 per notch;
            // fractional rotations scale proportionally.
            MobileUi.chatScroll((float) (-e.getPreciseWheelRotation() * 14));
            return;
        }
        // Camera zoom; scrolling down zooms out.
        MobileUi.zoomBy((float) Math.pow(1.1, -e.getPreciseWheelRotation()));
    }

    @Override
    public void keyPressed(KeyEvent e) {
        InputSink s = sink;
        if (s != null) {
            // Non-character keys arrive with KeyEvent.CHAR_UNDEFINED as the character; keyTyped is
            // ignored because characters already travel here.
            s.keyPressed(e.getKeyCode(), e.getKeyChar());
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        InputSink s = sink;
        if (s != null) {
            s.keyReleased(e.getKeyCode(), e.getKeyChar());
        }
    }

    @Override public void keyTyped(KeyEvent e) { }

    @Override
    public void focusGained(FocusEvent e) {
        InputSink s = sink;
        if (s != null) {
            s.focusGained();
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        InputSink s = sink;
        // Background automation deliberately does not synthesise a focus loss.
        if (s != null && !DevAutomation.BACKGROUND) {
            s.focusLost();
        }
    }
}
