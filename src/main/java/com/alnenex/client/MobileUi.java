/*
 * Runs the touch presentation of the game client. Other threads write screen specs, presets,
 * gestures and scroll deltas under LOCK or into volatile fields. The game loop drains them in
 * processInput once per tick and rebuilds the layout in applySpec when a spec changed. drawFrame
 * draws the 3D scene into the world producer and stacks the HUD into the ui array, then publishes
 * the pub* flags so that hitTest on another thread sees what is on screen. A tap is routed by
 * region to the open menu, the report sheet, a HUD button, a minimap walk, an item drag or the
 * game's own top menu action, with coordinates mapped into world-buffer or interface space first.
 * UI pixels keep inverted alpha in the top byte, which over, blendRect and drawDownscaled all rely
 * on.
 */
package com.alnenex.client;

import com.alnenex.client.platform.LayeredSurface;
import com.alnenex.client.platform.Platform;

import java.util.Arrays;
import java.util.IdentityHashMap;

/**
 * Mobile presentation of the game. The 3D world renders into its own buffer sized by
 * {@link MobileLayout}; the HUD (orbs, minimap, chat, tabs, side panel, menus) is composited into a
 * separate UI buffer, and both are handed to a {@link LayeredSurface} each frame. Touch input from
 * the UI thread is queued under a lock and applied at the start of the next game tick.
 */
public final class MobileUi {

	/**
	 * setZoom clamps every zoom to ZOOM_MIN..ZOOM_MAX, and applySpec also sizes the scene
	 * visibility tables from the focal length at ZOOM_MIN.
	 */
	public static final float ZOOM_MIN = 0.7f;
	public static final float ZOOM_MAX = 1.5f;
	/**
	 * Saved zooms are capped here and not at ZOOM_MAX, so a restored zoom never starts more than
	 * 1.3 even though pinching can reach 1.5.
	 */
	public static final float ZOOM_RESTORE_MAX = 1.3f;

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private MobileUi() {
	}

	/** Switches the client into the mobile presentation. */
	public static void enable() {
		// Nothing in this class sets the flag back to false.
		active = true;
	}

	public static boolean isEnabled() {
		return active;
	}

	/**
	 * Read through isEnabled; only enable writes it.
	 */
	static boolean active;

	// Written by the launcher / UI thread; read at the top of each tick.
	private static final Object LOCK = new Object();
	/**
	 * Defaults stand until setScreen delivers a real size; all spec fields from here to specDirty
	 * are read and written under LOCK.
	 */
	private static int specW = 1280, specH = 576;
	private static float specDensity = 1.3f;
	private static int insetL, insetT, insetR, insetB;
	private static int keyboardPx;
	/**
	 * Both presets always hold 0, 1 or 2 because their setters clamp.
	 */
	private static int prefUiScale = 1, prefQuality = 2;
	/**
	 * Volatile without the lock, because it is a single flag read at draw time.
	 */
	private static volatile boolean showFps;
	/** Whether a tap on the game world also closes the side panel. */
	private static volatile boolean closePanelOnWorldTap;
	/**
	 * Starts true so that the first applySpec builds a layout; every spec setter raises it again.
	 */
	private static boolean specDirty = true;
	/**
	 * Camera rotation waiting to be applied, in camera units; applyGestures takes the whole part
	 * and leaves the fraction here.
	 */
	private static float pendingYaw;
	private static float pendingPitch;
	/**
	 * Read on the game thread by renderWorld and written from input, hence volatile; setZoom keeps
	 * it in range.
	 */
	private static volatile float zoom = 1f;

	/**
	 * Set only at the end of applySpec, after the buffers and visibility tables for that layout
	 * exist on the game thread.
	 */
	private static volatile MobileLayout published;
	/**
	 * Snapshot of what the last frame drew, written by drawFrame and read by hitTest on another
	 * thread. pubChat starts true to match chatExpanded.
	 */
	private static volatile boolean pubPanel, pubMain, pubChat = true, pubDialog, pubMenu;
	private static volatile boolean pubLoggedIn;
	private static volatile boolean pubTabsHidden, pubPanelOverlay, pubOrbsHidden, pubChatHidden;
	private static volatile boolean pubWinChat;

	// Game-loop-owned state.
	static MobileLayout layout;
	/**
	 * The world layer; recreated only when the world buffer size changes.
	 */
	private static RSImageProducer world;
	/**
	 * ui holds uiW * uiH pixels; the offset arrays hold the start index of each row for the
	 * renderer's line tables.
	 */
	private static int[] ui, uiOffsets, worldOffsets;
	/**
	 * Key of the size and focal that the visibility tables were last built for; 0 never matches a
	 * real key, so the first layout builds them.
	 */
	private static int visibilityFor;

	/** The side panel's open state. */
	static volatile boolean panelOpen;
	/**
	 * Game-thread copy of the chat state; setChatExpanded writes pubChat with it so both agree.
	 */
	static boolean chatExpanded = true;
	/**
	 * menuRegion records where the open menu was built so a row picked later knows whether it is a
	 * world action; menuRow is the row height openMenu chose.
	 */
	private static int menuRegion, menuRow = 24;
	/**
	 * promptWasOpen detects prompt edges; keyboardShownForPrompt lets a closing prompt hide only a
	 * keyboard that a prompt raised.
	 */
	private static boolean promptWasOpen, keyboardShownForPrompt;

	/**
	 * Built lazily on the first tab-bar draw from the desktop tab strips.
	 */
	private static Sprite[] tabIcons, tabIconsSelected;
	private static int[] mapStarts, mapWidths;
	/**
	 * -1 matches no radius, so the first ensureMasks call builds the masks.
	 */
	private static int mapMaskR = -1;
	private static int[] compassStarts, compassWidths;
	/**
	 * The container being scrolled by a held finger, with the last applied pointer y and the
	 * screen-to-interface scale.
	 */
	private static RSInterface dragScroll;
	private static int dragScrollY;
	private static float dragScrollScale = 1f;
	/**
	 * Scratch buffers for the downscaled main interface and dialog; allocated once because their
	 * sizes are constants.
	 */
	private static int[] mainBuf, dialogBuf;
	private static int[] mainOffsets;

	// Chat scroll state in UI pixels.
	private static float pendingChatScroll, chatScrollRest;
	/**
	 * Total filtered chat lines from the last collectChat, used for the scrollbar and the scroll
	 * limit.
	 */
	private static int chatTotalLines;
	/**
	 * lastChatTop is compared by reference in applyChatScroll, so a new String in slot 0 counts as
	 * a new message even when its text repeats.
	 */
	private static String lastChatTop, lastChatInput = "";

	/**
	 * Set by noteActivity on the UI thread and consumed exactly once by trackIdle.
	 */
	private static volatile boolean activity;
	/**
	 * Mirrors the idle rule's sent flag so that loggedOut can explain the logout.
	 */
	private static boolean idleLogout;
	// One-shot 3D-quality check: times in-world frames and drops the 3D quality preset to Low if the
	// client cannot hold the minimum frame rate.
	private static volatile boolean qualityCheck;
	/**
	 * 0 means the sample has not started; the first in-world frame after arming stamps the start
	 * time.
	 */
	private static volatile long qualityStart;
	private static int qualityFrames;

	private static final int QUALITY_CHECK_SECONDS = 10;
	private static final int QUALITY_MIN_FPS = 30;

	/** Fill value for a fully transparent UI pixel. */
	private static final int TRANSPARENT = 0xFF000000;

	// ============================================================ | settings/specs

	/** Store the usable screen size, density and insets; the layout is recomputed on the next frame. */
	public static void setScreen(int widthPx, int heightPx, float density,
			int left, int top, int right, int bottom) {
		synchronized (LOCK) {
			// Non-positive sizes are ignored and the previous spec stays in force.
			if (widthPx <= 0 || heightPx <= 0) {
				return;
			}

			specW = widthPx;
			specH = heightPx;
			// A non-positive density falls back to 1 so layout scaling never divides by zero or
			// flips sign.
			specDensity = density > 0 ? density : 1f;
			insetL = left;
			insetT = top;
			insetR = right;
			insetB = bottom;
			specDirty = true;
		}
	}

	/**
	 * The height arrives in screen pixels; equal values return early so the layout is not rebuilt
	 * for nothing.
	 */
	public static void setKeyboardHeight(int px) {
		synchronized (LOCK) {
			if (px == keyboardPx) {
				return;
			}
			// Negative heights are stored as 0, meaning no keyboard.
			keyboardPx = Math.max(0, px);
			specDirty = true;
		}
	}

	/**
	 * Out-of-range presets are clamped, so 5 becomes 2 and -1 becomes 0.
	 */
	public static void setUiScale(int preset) {
		synchronized (LOCK) {
			prefUiScale = MobileLayout.clamp(preset, 0, 2);
			specDirty = true;
		}
	}

	/**
	 * Lowering the quality from measureQuality also goes through here, so the next frame rebuilds
	 * the layout.
	 */
	public static void setQuality(int preset) {
		synchronized (LOCK) {
			prefQuality = MobileLayout.clamp(preset, 0, 2);
			specDirty = true;
		}
	}

	/**
	 * Takes effect on the next drawHud; no layout rebuild is needed.
	 */
	public static void setShowFps(boolean show) {
		showFps = show;
	}

	/**
	 * Read by processInput after a world tap runs its action.
	 */
	public static void setClosePanelOnWorldTap(boolean close) {
		closePanelOnWorldTap = close;
	}

	public static boolean closePanelOnWorldTap() {
		return closePanelOnWorldTap;
	}

	/**
	 * Read under LOCK to pair with the synchronized setter.
	 */
	public static int uiScalePreset() {
		synchronized (LOCK) {
			return prefUiScale;
		}
	}

	public static int qualityPreset() {
		synchronized (LOCK) {
			return prefQuality;
		}
	}

	public static boolean showFps() {
		return showFps;
	}

	public static float zoom() {
		return zoom;
	}

	/**
	 * Any finite value is clamped: 2.0 stores 1.5 and 0.5 stores 0.7.
	 */
	public static void setZoom(float z) {
		if (Float.isNaN(z) || Float.isInfinite(z)) {
			z = 1f; // never persist / apply NaN
		}
		zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, z));
	}

	/** Re-apply a saved zoom, capped at {@link #ZOOM_RESTORE_MAX}. */
	public static void restoreZoom(float z) {
		// A saved 1.5 restores as 1.3; a saved 0.2 passes through and setZoom raises it to 0.7.
		setZoom(Math.min(ZOOM_RESTORE_MAX, z));
	}

	/** Called from the UI thread on player input; resets the idle counter on the next tick. */
	public static void noteActivity() {
		activity = true;
	}

	/** Arm the 3D-quality measurement. */
	public static void requestQualityCheck() {
		// Resetting the start first means a re-armed check never reuses an old timestamp.
		qualityStart = 0L;
		qualityCheck = true;
	}

	/** Disarm the quality check without measuring. */
	public static void cancelQualityCheck() {
		qualityCheck = false;
	}

	/** Restart the measurement without discarding the request. */
	public static void restartQualityCheck() {
		// The next frame in measureQuality sees 0 and restarts the count from there.
		qualityStart = 0L;
	}

	/** Finger movement over the chat history, in UI pixels. */
	public static void chatScroll(float dyUi) {
		// Invalid deltas are dropped so the accumulator stays finite.
		if (Float.isNaN(dyUi) || Float.isInfinite(dyUi)) {
			return;
		}

		synchronized (LOCK) {
			// Deltas add up until applyChatScroll drains them on the next tick.
			pendingChatScroll += dyUi;
		}
	}

	/** Step zoom by a multiplicative factor. */
	public static void zoomBy(float factor) {
		// Zero, negative and non-finite factors are ignored; otherwise the product is clamped, so
		// 1.2 at zoom 1.4 gives 1.68 and stores 1.5.
		if (factor <= 0f || Float.isNaN(factor) || Float.isInfinite(factor)) {
			return;
		}
		setZoom(zoom * factor);
	}

	/** Camera rotate from a finger drag, in UI pixels. */
	public static void cameraDrag(float dxUi, float dyUi) {
		synchronized (LOCK) {
			// Dragging right turns yaw down and dragging down lowers pitch: a 10 px move right
			// adds -22 yaw units, a 10 px move down adds -11 pitch units.
			pendingYaw += -dxUi * 2.2f;
			pendingPitch += -dyUi * 1.1f;
		}
	}

	/** Set when the current press turned into a drag, so its release is not treated as a tap. */
	private static volatile boolean dragPress;

	/** Marks the current press as a drag. */
	public static void beginDrag() {
		// processInput reads and clears this flag when it handles the press.
		dragPress = true;
	}

	/** The layout last published by the game loop. */
	public static MobileLayout layout() {
		return published;
	}

	// ============================================================ | queries the launcher uses

	/** True once a session is live. */
	public static boolean inGame() {
		// Cleared on the error and login paths of processDrawing and set in drawFrame.
		return pubLoggedIn;
	}

	/** Whether the side panel is open. */
	public static boolean panelOpen() {
		return panelOpen;
	}

	/**
	 * Close the side panel from outside the render path. Not while the inventory overlay occupies it.
	 */
	public static boolean closePanel() {
		// While an inventory overlay is up, panelVisible is true whatever panelOpen says, so
		// clearing the flag would not hide it; false tells the caller nothing closed.
		if (panelOpen && !pubPanelOverlay) {
			panelOpen = false;
			return true;
		}
		return false;
	}

	/** Whether the chat box is expanded or collapsed. */
	public static boolean chatExpanded() {
		return chatExpanded;
	}

	/**
	 * Writing pubChat here keeps hitTest consistent before drawFrame republishes it.
	 */
	public static void setChatExpanded(boolean expanded) {
		chatExpanded = expanded;
		pubChat = expanded;
	}

	/** What screen point (x,y) belongs to: the world, the HUD or the chat history. */
	public static int hitTest(int x, int y) {
		// Reads only published fields and the layout snapshot, so another thread can call it.
		// Before a layout or a session exists, everything is HUD and nothing reaches the world.
		MobileLayout l = published;
		if (l == null || !pubLoggedIn) {
			return HIT_HUD;
		}

		boolean panel = pubPanel;
		// An open menu claims the whole screen, as does a press inside the dialog rectangle.
		if (pubMenu
				|| (pubDialog && x >= l.dialogX && x < l.dialogX + l.dialogW && y >= l.dialogY
						&& y < l.dialogY + l.dialogH)) {
			return HIT_HUD;
		}

		// The chat toggle and keyboard button only exist while no dialog is shown and the chat is
		// not hidden.
		boolean chatGear = !pubDialog && !pubChatHidden;
		// Over an open main interface, the small chat's input and keyboard button are always HUD,
		// and its history only where it overlaps the main rectangle.
		if (pubWinChat && (l.inWinChatInput(x, y) || l.inWinKeyboardButton(x, y)
				|| (l.inWinChat(x, y) && l.inMain(x, y, panel)))) {
			return HIT_HUD;
		}

		// Checked in order: the close button of an open main interface, the tab bar, the minimap,
		// compass and gear when no main interface is open, the orbs, then the chat toggle and
		// keyboard button.
		if ((pubMain && l.inClose(x, y, panel)) || (!pubTabsHidden && l.tabAt(x, y) >= 0)
				|| (!pubMain && (l.inMinimap(x, y, panel) || l.inCompass(x, y, panel)
						|| l.inGear(x, y, panel)))
				|| (!pubOrbsHidden && l.orbAt(x, y, panel) >= 0)
				|| (chatGear && l.inChatToggle(x, y, pubChat))
				|| (chatGear && pubChat && l.inKeyboardButton(x, y))) {
			return HIT_HUD;
		}
		// The open side panel swallows presses anywhere on it.
		if (panel && l.inPanel(x, y)) {
			return HIT_HUD;
		}

		// An open main interface takes presses on it and a small margin around it.
		if (pubMain && x >= l.mainX(panel) - 2 && y >= l.mainY(panel) - 2
				&& x < l.mainX(panel) + l.mainW(panel) + 2 && y < l.mainY(panel) + l.mainH(panel) + 2) {
			// The 2 px margin on each side keeps presses near the window's edge from reaching the
			// world behind it.
			return HIT_HUD;
		}

		// History lines answer HIT_CHAT so a drag there scrolls chat instead of turning the
		// camera.
		if (!pubDialog && !pubChatHidden && pubChat) {
			if (l.inChatLines(x, y)) {
				return HIT_CHAT;
			}
			// The rest of the expanded chat box swallows the press.
			if (l.inChat(x, y, true)) {
				return HIT_HUD;
			}
		}

		// Anything not claimed above belongs to the 3D view.
		return HIT_WORLD;
	}

	public static final int HIT_WORLD = 0;
	public static final int HIT_HUD = 1;
	public static final int HIT_CHAT = 2;

	// ============================================================ | surface access

	private static LayeredSurface surface(client game) {
		// When the platform surface does not support layering this yields null and every layered
		// call is skipped.
		return game.graphics instanceof LayeredSurface ? (LayeredSurface) game.graphics : null;
	}

	/** Dispatch for client.processDrawing. */
	static void processDrawing(client game) {
		// In any error state, layering is turned off and the error screen is drawn on the plain
		// surface.
		if (game.rsAlreadyLoaded || game.loadingError || game.genericLoadingError) {
			pubLoggedIn = false;
			LayeredSurface s = surface(game);
			if (s != null) {
				s.setLayered(false);
			}
			game.showErrorScreen();
			return;
		}

		// Counts both login-screen and in-game frames.
		client.drawCycle++;
		if (!game.loggedIn) {
			// Runs the logout cleanup once, on the first login-screen frame after a session.
			if (pubLoggedIn) {
				loggedOut(game);
			}
			pubLoggedIn = false;
			LayeredSurface s = surface(game);
			if (s != null) {
				s.setLayered(false);
			}
			game.drawLoginScreen(false);
		} else {
			drawFrame(game);
		}

		// Cleared after both the login-screen and the in-game frame, but not on the error path,
		// which returns earlier.
		game.anInt1213 = 0;
	}

	private static void loggedOut(client game) {
		// A drag scroll from the old session must not carry into the next one.
		dragScroll = null;
		MobileReport.reset();
		// The flag is consumed here so that only the logout caused by the idle rule shows this
		// message.
		if (idleLogout) {
			idleLogout = false;
			game.loginScreenState = 2;
			game.loginMessage1 = "You were logged out because";
			game.loginMessage2 = "you were inactive for 5 minutes.";
		}
	}

	// ============================================================ | layout

	private static void applySpec() {
		MobileLayout l;
		synchronized (LOCK) {
			// specDirty is cleared inside the lock, so a setter that runs after this point raises
			// it again and the following frame rebuilds.
			if (!specDirty && layout != null) {
				return;
			}
			specDirty = false;
			// The layout is computed from the spec while still holding LOCK, so no setter can
			// change one field halfway through the computation.
			l = MobileLayout.compute(specW, specH, specDensity, insetL, insetT, insetR, insetB,
					keyboardPx, prefUiScale, prefQuality);
		}

		// The previous layout is kept only to decide which buffers must be rebuilt.
		MobileLayout old = layout;
		layout = l;
		System.out.println("[mobile] " + l);

		// The ui array is reallocated only when the pixel count changes; a new shape with the same
		// count reuses it and only its row offsets are rebuilt.
		if (ui == null || ui.length != l.uiW * l.uiH) {
			ui = new int[l.uiW * l.uiH];
		}
		if (old == null || old.uiW != l.uiW || old.uiH != l.uiH || uiOffsets == null) {
			uiOffsets = lineOffsets(l.uiW, l.uiH);
		}
		// The world producer and its row offsets are rebuilt together whenever the world buffer
		// changes size.
		if (world == null || world.width != l.worldW || world.height != l.worldH) {
			world = new RSImageProducer(l.worldW, l.worldH, null);
			worldOffsets = lineOffsets(l.worldW, l.worldH);
		}

		// Rebuild the scene visibility tables for the world buffer size at the widest zoom.
		int minFocal = Math.max(1, Math.round(l.baseFocal * ZOOM_MIN));
		// Folds size and minimum focal into one int: worldW 640, worldH 360 and minFocal 358 give
		// 19840 + 2850840 + 358 = 2871038.
		int key = l.worldW * 31 + l.worldH * 7919 + minFocal;
		if (key != visibilityFor) {
			visibilityFor = key;
			// Nine camera heights for pitches 143, 175, up to 399, each from the same distance
			// formula renderWorld passes to setCameraPos, 600 + pitch * 3.
			int[] heights = new int[9];
			for (int i = 0; i < 9; i++) {
				int pitch = 128 + i * 32 + 15;
				int dist = 600 + pitch * 3;
				heights[i] = (dist * Texture.sine[pitch]) >> 16;
			}
			// buildVisibilityTables reads the global focal, so the ZOOM_MIN focal is swapped in for
			// the call and the previous value restored.
			int saved = Projection.focal;
			Projection.focal = minFocal;
			WorldController.buildVisibilityTables(500, 800, l.worldW, l.worldH, heights);
			Projection.focal = saved;
		}

		// Published last, so another thread reading layout() gets a layout whose buffers and
		// tables are already in place on the game thread.
		published = l;
	}

	/**
	 * Row start indexes for a w-wide buffer: w = 4, h = 3 gives 0, 4, 8.
	 */
	private static int[] lineOffsets(int w, int h) {
		int[] o = new int[h];
		for (int i = 0; i < h; i++) {
			o[i] = w * i;
		}
		return o;
	}

	/** Aim the old renderer at the UI buffer. */
	private static void beginUi() {
		// The renderer draws through shared static targets; renderWorld, drawPanel, drawMain and
		// drawDialog all retarget them, so this is called again after each.
		MobileLayout l = layout;
		DrawingArea.initDrawingArea(l.uiH, l.uiW, ui);
		Texture.lineOffsets = uiOffsets;
		Texture.centerX = l.uiW / 2;
		Texture.centerY = l.uiH / 2;
	}

	// ============================================================ | gameframe

	static void drawFrame(client game) {
		// The layout is settled before anything reads it, and sprite pixels are normalised once
		// before any sprite is drawn into the ui array.
		applySpec();
		normaliseSprites(game);
		MobileLayout l = layout;
		LayeredSurface s = surface(game);
		if (s != null) {
			s.setLayered(true);
		}

		// A fresh session always starts with the side panel closed.
		if (!pubLoggedIn) {
			panelOpen = false;
		}
		pubLoggedIn = true;

		// Each frame starts fully transparent, so whatever the HUD leaves untouched shows the
		// world layer beneath.
		Arrays.fill(ui, TRANSPARENT);
		beginUi();

		// The 3D world, into its own buffer.
		if (game.loadingStage == 2) {
			renderWorld(game);
		}
		// Sets the UI target back whether or not renderWorld ran.
		beginUi();

		// Each open interface is animated by the cycles counted since the last frame;
		// animationCycles is zeroed after the HUD is drawn.
		if (game.invOverlayInterfaceID != -1) {
			game.animateInterface(game.animationCycles, game.invOverlayInterfaceID);
		}

		if (game.backDialogID != -1) {
			game.animateInterface(game.animationCycles, game.backDialogID);
		}

		if (game.walkableInterfaceID != -1) {
			game.animateInterface(game.animationCycles, game.walkableInterfaceID);
		}
		if (game.openInterfaceID != -1) {
			game.animateInterface(game.animationCycles, game.openInterfaceID);
		}

		// A flashing tab stops flashing once it is shown.
		if (game.flashingTabID != -1 && game.flashingTabID == game.tabID && panelVisible(game)) {
			// Clears the flash and writes frame 120 carrying the tab id.
			game.flashingTabID = -1;
			game.stream.createFrame(120);
			game.stream.writeByte(game.tabID);
		}

		// The menu options are rebuilt every frame for the pointer position, but not while a menu
		// is open, so its rows stay fixed.
		if (!game.menuOpen) {
			processRightClick(game);
		}

		drawHud(game);
		game.animationCycles = 0;

		// Published after drawing so that hitTest matches exactly what this frame put on screen.
		pubPanel = panelVisible(game);
		pubPanelOverlay = game.invOverlayInterfaceID != -1;
		pubMain = game.openInterfaceID != -1;
		pubTabsHidden = tabsHidden(game);
		pubOrbsHidden = orbsHidden(game, pubPanel);
		pubChatHidden = chatHidden(game);
		pubWinChat = windowChat(game);
		pubChat = chatExpanded;
		pubDialog = dialogVisible(game);
		pubMenu = game.menuOpen;

		if (s != null) {
			// The two layers are handed over as separate buffers of different sizes for the
			// surface to combine.
			s.presentLayers(world.pixels, l.worldW, l.worldH, ui, l.uiW, l.uiH);
		}
		// Leaves the renderer aimed at the UI buffer between frames.
		beginUi();

		// Measured after presenting, so each counted frame is one that reached the screen.
		if (qualityCheck) {
			measureQuality(game);
		}
	}

	public static boolean closeReportSheet() {
		return MobileReport.closeSheet();
	}

	/**
	 * Count one rendered frame towards the armed measurement. Only in-game frames count; once the
	 * sample is long enough, a slow device is moved to the Low 3D quality preset.
	 */
	private static void measureQuality(client game) {
		long now = System.nanoTime();
		// Outside the world, or on the first frame after arming, the count restarts; a loading
		// pause therefore discards the partial sample rather than diluting it.
		if (game.loadingStage != 2 || qualityStart == 0L) {
			qualityStart = game.loadingStage == 2 ? now : 0L;
			qualityFrames = 0;
			return;
		}

		qualityFrames++;
		long elapsed = now - qualityStart;
		// Keeps counting until ten seconds of in-world frames have passed.
		if (elapsed < QUALITY_CHECK_SECONDS * 1_000_000_000L) {
			return;
		}

		// Disarmed first, so the check reports exactly once.
		qualityCheck = false;
		// Frames per second from the sample: 250 frames over 10.2 s gives 24, which is below 30
		// and lowers the preset unless it is already Low.
		int fps = (int) (qualityFrames * 1_000_000_000L / elapsed);
		boolean lower = fps < QUALITY_MIN_FPS && qualityPreset() > 0;
		System.out.println("[mobile] quality check: " + fps + " fps over " + (elapsed / 1_000_000) + " ms"
				+ (lower ? ", 3D quality set to Low" : ""));
		if (lower) {
			// setQuality marks the spec dirty, so the next frame rebuilds the layout with preset
			// 0.
			setQuality(0);
			game.pushMessage("The game ran slowly on this phone (" + fps + " fps), so 3D quality is now Low.", 0, "");
			game.pushMessage("To change it: the gear by the minimap, then 3D quality.", 0, "");
		}

		// The platform hears the result whether or not the preset changed.
		if (Platform.isInstalled()) {
			Platform.get().qualityChecked(lower, fps);
		}
	}

	private static void renderWorld(client game) {
		MobileLayout l = layout;

		// All entity kinds are added to the scene before the camera is placed and the scene drawn.
		game.sceneCycle++;
		game.addNpcsToScene(true);
		game.addPlayersToScene(true);
		game.addNpcsToScene(false);
		game.addPlayersToScene(false);
		game.addProjectilesToScene();
		game.addSpotAnimsToScene();

		// A free camera has its pitch raised to cameraPitchFloor / 256 and to the fifth shake
		// amplitude plus 128 if either is higher: pitch 200 with a floor of 57600 becomes 225.
		if (!game.fixedCamera) {
			int pitch = game.cameraPitch;
			if (game.cameraPitchFloor / 256 > pitch) {
				pitch = game.cameraPitchFloor / 256;
			}
			if (game.cameraShakeActive[4] && game.cameraShakeAmplitude[4] + 128 > pitch) {
				pitch = game.cameraShakeAmplitude[4] + 128;
			}
			// + binds tighter than &, so the offset yaw wraps into 0..2047.
			int yaw = game.cameraYaw + game.cameraYawOffset & 2047;
			game.setCameraPos(600 + pitch * 3, pitch, game.cameraFocusX,
					game.groundHeightAt(game.plane, client.myPlayer.y, client.myPlayer.x) - 50, yaw, game.cameraFocusY);
		}

		int plane = !game.fixedCamera ? game.visiblePlane() : game.fixedCameraPlane();
		// The camera is saved before the shake is added and restored after drawing, so shake never
		// accumulates from frame to frame.
		int sx = game.xCameraPos, sz = game.zCameraPos, sy = game.yCameraPos;
		int sPitch = game.yCameraCurve, sYaw = game.xCameraCurve;

		for (int i = 0; i < 5; i++) {
			if (game.cameraShakeActive[i]) {
				// Each active shake adds a random jitter in -jitter..jitter plus a sine wave of
				// the given amplitude; slots 0 to 2 move the position, 3 the yaw and 4 the pitch.
				int d = (int) (Math.random() * (game.cameraShakeJitter[i] * 2 + 1) - game.cameraShakeJitter[i]
						+ Math.sin(game.cameraShakeCycle[i] * (game.cameraShakeSpeed[i] / 100.0))
								* game.cameraShakeAmplitude[i]);
				if (i == 0) {
					game.xCameraPos += d;
				}
				if (i == 1) {
					game.zCameraPos += d;
				}
				if (i == 2) {
					game.yCameraPos += d;
				}
				if (i == 3) {
					// Yaw shake wraps into 0..2047 like the camera yaw.
					game.xCameraCurve = game.xCameraCurve + d & 2047;
				}
				if (i == 4) {
					game.yCameraCurve += d;
					// Pitch stays within 128..383, the same range applyGestures keeps for
					// cameraPitch.
					if (game.yCameraCurve < 128) {
						game.yCameraCurve = 128;
					}
					if (game.yCameraCurve > 383) {
						game.yCameraCurve = 383;
					}
				}
			}
		}

		// The texture cycle from before drawing is passed to animateTextures afterwards.
		int textureCycle = Texture.animationCycle;
		Model.aBoolean1684 = true;
		Model.anInt1687 = 0;
		// Picking uses world-buffer coordinates, and only when the pointer is over the world;
		// -10000 puts the pick point far outside the buffer so nothing is picked.
		if (menuRegionAt(game, game.mouseX, game.mouseY) == R_WORLD) {
			Model.pickX = l.toWorldX(game.mouseX);
			Model.pickY = l.toWorldY(game.mouseY);
		} else {
			Model.pickX = -10000;
			Model.pickY = -10000;
		}

		// Zoom scales the focal length and is kept at least 1: baseFocal 512 at zoom 1.2 gives
		// 614.
		int focal = Math.max(1, Math.round(l.baseFocal * zoom));
		// The renderer is aimed at the world buffer with its own row offsets and centre before the
		// scene draws.
		world.initDrawingArea();
		Texture.lineOffsets = worldOffsets;
		Texture.centerX = l.worldW / 2;
		Texture.centerY = l.worldH / 2;
		Projection.focal = focal;
		// The finally block puts the focal back to 512 even if drawing throws.
		try {
			DrawingArea.setAllPixelsToZero();
			game.worldController.drawScene(game.xCameraPos, game.yCameraPos, game.xCameraCurve,
					game.zCameraPos, plane, game.yCameraCurve);
			game.worldController.clearObj5Cache();
			beginUi();
			// Overhead text and icons draw into the UI buffer, so project them at its scale.
			Projection.focal = Math.max(1, Math.round((float) focal * l.uiW / l.worldW));
			game.updateEntities();
			game.drawHeadIcon();
		} finally {
			Projection.focal = 512;
		}
		game.animateTextures(textureCycle);

		// Restores the camera saved before the shake was applied.
		game.xCameraPos = sx;
		game.zCameraPos = sz;
		game.yCameraPos = sy;
		game.yCameraCurve = sPitch;
		game.xCameraCurve = sYaw;
	}

	// ============================================================ | what is on screen

	private static boolean hiddenByMain(client game, int x, int y, int w, int h) {
		if (game.openInterfaceID == -1) {
			return false;
		}
		MobileLayout l = layout;
		boolean panel = panelVisible(game);
		int mx = l.mainX(panel), my = l.mainY(panel);
		return x < mx + l.mainW(panel) && x + w > mx && y < my + l.mainH(panel) && y + h > my;
	}

	/**
	 * Same strict overlap test, against the dialog rectangle.
	 */
	private static boolean hiddenByDialog(client game, int x, int y, int w, int h) {
		if (!dialogVisible(game)) {
			return false;
		}
		MobileLayout l = layout;
		return x < l.dialogX + l.dialogW && x + w > l.dialogX && y < l.dialogY + l.dialogH && y + h > l.dialogY;
	}

	static boolean chatHidden(client game) {
		// Any open main interface hides the chat box outright.
		if (game.openInterfaceID != -1) {
			return true;
		}
		MobileLayout l = layout;
		if (chatExpanded) {
			return hiddenByMain(game, l.chatX, l.chatToggleY, l.chatW, l.chatBottom - l.chatToggleY);
		}
		return hiddenByMain(game, l.chatX, l.chatCollapsedTop, l.chatW, l.chatBottom - l.chatCollapsedTop);
	}

	private static boolean minimapHidden(client game, boolean panel) {
		// The tested box covers the minimap with its 4 px ring, the compass and the gear, so any
		// overlap hides all three.
		MobileLayout l = layout;
		int r = l.mapR(panel);
		int left = Math.min(l.mapCx(panel) - r - 4, l.compassX(panel));
		int top = Math.min(l.mapCy(panel) - r - 4, l.compassY(panel));
		int right = Math.max(l.mapCx(panel) + r + 4, l.gearX(panel) + l.gearR);
		int bottom = Math.max(l.mapCy(panel) + r + 4, l.gearY(panel) + l.gearR);
		return hiddenByMain(game, left, top, right - left, bottom - top);
	}

	static boolean tabsHidden(client game) {
		// The tab bar is 7 cells wide and 2 cells tall.
		MobileLayout l = layout;
		return hiddenByMain(game, l.tabX, l.tabY, 7 * l.tabCell, 2 * l.tabCell);
	}

	static boolean orbsHidden(client game, boolean panel) {
		MobileLayout l = layout;
		// Each orb's box includes the 26 px value plate on its left; one overlapping orb hides all
		// four.
		int[] ox = panel ? l.orbXPanel : l.orbX;
		int[] oy = panel ? l.orbYPanel : l.orbY;
		for (int i = 0; i < 4; i++) {
			if (hiddenByMain(game, ox[i] - l.orbR - 26, oy[i] - l.orbR, 2 * l.orbR + 26, 2 * l.orbR)) {
				return true;
			}
		}
		return false;
	}

	private static boolean panelVisible(client game) {
		// An inventory overlay forces the panel; otherwise it needs the open flag and an interface
		// on the selected tab.
		return game.invOverlayInterfaceID != -1 || (panelOpen && game.tabInterfaceIDs[game.tabID] != -1);
	}

	private static boolean promptOpen(client game) {
		// A prompt counts while the input dialog state is non-zero or a message prompt is raised.
		return game.inputDialogState != 0 || game.messagePromptRaised;
	}

	private static boolean dialogVisible(client game) {
		// Any of a back dialog, dialog, dialog message or prompt occupies the dialog slot.
		return game.backDialogID != -1 || game.dialogID != -1 || game.dialogMessage != null || promptOpen(game);
	}

	/** Whether the small chat box is drawn over an open main interface. */
	static boolean windowChat(client game) {
		// While the report window is open with the keyboard up, the small chat is left out.
		return game.openInterfaceID != -1 && !dialogVisible(game) && (!ReportAbuse.isOpen(game) || !keyboardUp());
	}

	/** Whether the soft keyboard currently covers part of the safe area. */
	private static boolean keyboardUp() {
		// The keyboard counts as up only when its top edge sits above the safe area's bottom.
		MobileLayout l = layout;
		return l != null && l.keyboardTop < l.safeB;
	}

	private static void drawHud(client game) {
		MobileLayout l = layout;
		// The draw order sets the stacking: each later element covers earlier ones, with the menu
		// last and on top.
		boolean panel = panelVisible(game);

		// Cross type 1 uses sprites from index 0 and type 2 from index 4, stepping one frame per
		// 100 of crossIndex.
		if (game.crossType == 1) {
			game.crosses[game.crossIndex / 100].drawSprite(game.crossX - 8, game.crossY - 8);
		}
		if (game.crossType == 2) {
			game.crosses[4 + game.crossIndex / 100].drawSprite(game.crossX - 8, game.crossY - 8);
		}

		// Skip a walkable overlay that only shows the brand title.
		if (game.walkableInterfaceID != -1 && !isBrandMark(RSInterface.interfaceCache[game.walkableInterfaceID])) {
			// The walkable overlay moves sideways when the side panel is visible.
			game.drawInterface(0, panel ? l.walkableXPanel : l.walkableX, RSInterface.interfaceCache[game.walkableInterfaceID], l.walkableY);
		}

		if (game.splitPrivateChat != 0) {
			drawSplitPrivateChat(game);
		}
		if (!minimapHidden(game, panel)) {
			drawMinimap(game, panel);
		}
		if (!orbsHidden(game, panel)) {
			drawOrbs(game, panel);
		}
		drawMultiCombat(game, panel);

		if (!tabsHidden(game)) {
			drawTabBar(game, panel);
		}

		// A visible dialog replaces the chat box.
		boolean dialog = dialogVisible(game);
		if (!dialog && !chatHidden(game)) {
			drawChat(game);
		}
		if (game.openInterfaceID != -1) {
			drawMain(game, panel);
		}
		if (windowChat(game)) {
			drawWindowChat(game);
		}

		if (ReportAbuse.isOpen(game)) {
			MobileReport.drawNameAboveKeyboard(game, l, panel);
			MobileReport.drawSheet(game, l, panel);
		}
		if (panel) {
			drawPanel(game);
		}
		if (dialog) {
			drawDialog(game);
		}

		// Shown over the HUD until the map reaches loading stage 2.
		if (game.loadingStage != 2) {
			drawLoadingBox(game);
		}

		// Draws nothing while no update is scheduled.
		drawSystemUpdate(game);
		if (showFps) {
			drawFps(game);
		}

		MobileReport.drawBanner(game, l);
		if (game.menuOpen) {
			drawMenu(game);
		}
	}

	/** True when an interface's only text is the "AlneNex" title. */
	static boolean isBrandMark(RSInterface iface) {
		// Slot 0 counts texts equal to the title and slot 1 all other non-empty texts.
		int[] counts = new int[] { 0, 0 }; // 0 = the title, 1 = everything else
		countTexts(iface, counts, 0);
		return counts[0] > 0 && counts[1] == 0;
	}

	/**
	 * Walks the interface tree up to six levels deep, so a cycle in the children cannot recurse
	 * forever.
	 */
	private static void countTexts(RSInterface iface, int[] counts, int depth) {
		if (iface == null || depth > 6) {
			return;
		}

		if (iface.type == 4 && iface.message != null) {
			// Colour tags of three letters or digits between @ signs are stripped before
			// comparing, so "@yel@Title" compares as "Title"; text that is empty afterwards is not
			// counted.
			String t = iface.message.replaceAll("@[a-zA-Z0-9]{3}@", "").trim();
			if (t.length() > 0) {
				counts[t.equalsIgnoreCase("AlneNex") ? 0 : 1]++;
			}
		}

		if (iface.children != null) {
			for (int child : iface.children) {
				// Child ids outside the cache are skipped.
				if (child >= 0 && child < RSInterface.interfaceCache.length) {
					countTexts(RSInterface.interfaceCache[child], counts, depth + 1);
				}
			}
		}
	}

	private static void drawLoadingBox(client game) {
		MobileLayout l = layout;
		// A 130 by 22 box inset 6 px from the safe corner; the text is drawn twice, in black one
		// pixel down and right, then in white, for a shadow.
		int x = l.safeL + 6, y = l.safeT + 6;
		fillRect(x, y, 130, 22, 0);
		DrawingArea.frameRect(x, 130, 22, 0xffffff, y);
		game.regularTextDrawingArea.drawText(0, "Loading - please wait.", y + 17, x + 65);
		game.regularTextDrawingArea.drawText(0xffffff, "Loading - please wait.", y + 16, x + 64);
	}

	private static void drawSystemUpdate(client game) {
		if (game.systemUpdateTimer == 0) {
			return;
		}
		MobileLayout l = layout;
		// The timer counts 50 per second: 3550 gives 71 s, shown as "1:11".
		int s = game.systemUpdateTimer / 50;
		int m = s / 60;
		s %= 60;
		String t = "System update in: " + m + ":" + (s < 10 ? "0" : "") + s;
		// Sits 71 px above the top of the chat box, whichever state it is in.
		int y = (chatExpanded ? l.chatToggleY : l.chatCollapsedTop) - 6 - 65;
		game.regularTextDrawingArea.drawTextLeft(true, l.chatX + 2, 0xffff00, t, y);
		// The counter rises once per drawn frame while an update is scheduled; on reaching 76 it
		// returns to 0 and frame 148 is written.
		client.systemUpdateCycle++;
		if (client.systemUpdateCycle > 75) {
			client.systemUpdateCycle = 0;
			game.stream.createFrame(148);
		}
	}

	private static void drawFps(client game) {
		MobileLayout l = layout;
		java.lang.Runtime rt = java.lang.Runtime.getRuntime();
		// Used heap in kilobytes, shown below divided again into megabytes.
		int mem = (int) ((rt.totalMemory() - rt.freeMemory()) / 1024L);
		TextDrawingArea f = game.regularTextDrawingArea;
		String fps = "Fps: " + game.fps;
		String info = "World " + l.worldW + "x" + l.worldH + "  Mem " + (mem / 1024) + "M";
		int fpsColor = game.fps < 15 ? 0xff0000 : 0xffff00;

		// When the expanded chat reaches the top of the screen, draw beside its toggle instead.
		if (chatExpanded && !chatHidden(game) && !dialogVisible(game) && l.chatToggleY < l.safeT + 34) {
			String line = fps + "   " + info;
			int x = l.chatX + 3;
			// Room left of the toggle; when the full line does not fit, only the fps part is
			// drawn.
			int room = l.chatToggleX - 10 - x;
			if (f.getTextWidth(line) > room) {
				line = fps;
			}
			blendRect(x - 3, l.chatToggleY, f.getTextWidth(line) + 6, 18, 0x000000, 140);
			f.drawTextLeft(true, x, fpsColor, line, l.chatToggleY + 14);
		} else {
			int x = l.safeL + 6, y = l.safeT + 14;
			blendRect(x - 3, y - 12, Math.max(f.getTextWidth(fps), f.getTextWidth(info)) + 8, 30, 0x000000, 140);
			f.drawTextLeft(true, x, fpsColor, fps, y);
			f.drawTextLeft(true, x, 0xffff00, info, y + 14);
		}
	}

	// -------------------------------------------------------------- | minimap

	/** Per-row start and width of the circular minimap and compass masks. */
	private static void ensureMasks(int r) {
		// Both masks are rebuilt only when the minimap radius changes; the compass mask does not
		// depend on r but is rebuilt alongside it.
		if (mapMaskR == r) {
			return;
		}
		int d = 2 * r + 1;
		mapStarts = new int[d];
		mapWidths = new int[d];
		for (int j = 0; j < d; j++) {
			int dy = j - r;
			// Each row keeps the pixels within the circle: for r = 3, the middle row spans 7
			// pixels from 0 and the top row 1 pixel from 3.
			int half = (int) Math.floor(Math.sqrt(Math.max(0, r * r - dy * dy)));
			mapStarts[j] = r - half;
			mapWidths[j] = 2 * half + 1;
		}
		compassStarts = new int[MobileLayout.COMPASS_SIZE];
		compassWidths = new int[MobileLayout.COMPASS_SIZE];
		for (int j = 0; j < MobileLayout.COMPASS_SIZE; j++) {
			int dy = j - 16;
			// The compass mask is a circle of radius about 16 centred on row 16, capped at 17
			// pixels wide: row 0 has half-width 2, so it starts at 14 and spans 5.
			int half = (int) Math.floor(Math.sqrt(Math.max(0, 260 - dy * dy)));
			half = Math.min(16, half);
			compassStarts[j] = 16 - half;
			compassWidths[j] = 2 * half + 1;
		}
		mapMaskR = r;
	}

	/**
	 * Minimap centre and radius of the current frame, set by drawMinimap for markMinimap to use.
	 */
	private static int drawMapCx, drawMapCy, drawMapR;

	private static void drawMinimap(client game, boolean panel) {
		MobileLayout l = layout;
		int r = l.mapR(panel);
		ensureMasks(r);
		int cx = l.mapCx(panel), cy = l.mapCy(panel);
		drawMapCx = cx;
		drawMapCy = cy;
		drawMapR = r;
		int d = 2 * r + 1;

		// Three rings make the minimap's frame: a dark band, an outer edge and an inner highlight.
		ring(cx, cy, r + 4, r, 0x2F251A, 255);
		ring(cx, cy, r + 4, r + 3, 0x0E0C09, 255);
		ring(cx, cy, r + 2, r + 1, 0x8A7050, 255);

		// Minimap state 2 shows a black disk; any other state draws the map and its markers.
		if (game.minimapState != 2 && client.myPlayer != null) {
			int angle = game.cameraYaw + game.minimapRotation & 2047;
			// The image is sampled around the player's position divided by 32, with y flipped.
			int srcX = 48 + client.myPlayer.x / 32;
			int srcY = 464 - client.myPlayer.y / 32;
			game.minimapImage.drawRotated(d, angle, mapWidths, 256 + game.minimapZoom,
					mapStarts, srcY, cy - r, cx - r, d, srcX);

			for (int i = 0; i < game.minimapIconCount; i++) {
				// Each tile is 4 minimap pixels, so + 2 centres a marker on its tile; the player's
				// position divided by 32 is in the same units.
				int dx = game.minimapIconX[i] * 4 + 2 - client.myPlayer.x / 32;
				int dy = game.minimapIconY[i] * 4 + 2 - client.myPlayer.y / 32;
				markMinimap(game, game.minimapIcons[i], dx, dy);
			}
			// Every one of the 104 by 104 tiles on the current plane that holds ground items gets
			// an item dot.
			for (int x = 0; x < 104; x++) {
				for (int y = 0; y < 104; y++) {
					if (game.groundArray[game.plane][x][y] != null) {
						markMinimap(game, game.mapDotItem, x * 4 + 2 - client.myPlayer.x / 32,
								y * 4 + 2 - client.myPlayer.y / 32);
					}
				}
			}
			for (int i = 0; i < game.npcCount; i++) {
				NPC npc = game.npcArray[game.npcIndices[i]];
				if (npc != null && npc.isVisible()) {
					EntityDef def = npc.desc;
					// NPCs with child definitions are resolved first, and a dot is drawn only when
					// both flags of the resolved definition are set.
					if (def.childrenIDs != null) {
						def = def.resolveChild();
					}
					if (def != null && def.aBoolean87 && def.aBoolean84) {
						markMinimap(game, game.mapDotNPC, npc.x / 32 - client.myPlayer.x / 32,
								npc.y / 32 - client.myPlayer.y / 32);
					}
				}
			}
			for (int i = 0; i < game.playerCount; i++) {
				Player p = game.playerArray[game.playerIndices[i]];
				if (p != null && p.isVisible()) {
					int dx = p.x / 32 - client.myPlayer.x / 32;
					int dy = p.y / 32 - client.myPlayer.y / 32;
					boolean friend = false;
					long name = TextClass.longForName(p.name);
					// A friend is matched by encoded name and must have a non-zero node id;
					// friends win over team mates, who win over plain players.
					for (int f = 0; f < game.friendsCount; f++) {
						if (name == game.friendsListAsLongs[f] && game.friendsNodeIDs[f] != 0) {
							friend = true;
							break;
						}
					}
					boolean team = client.myPlayer.team != 0 && p.team != 0
							&& client.myPlayer.team == p.team;
					markMinimap(game,
							friend ? game.mapDotFriend : team ? game.mapDotTeam : game.mapDotPlayer, dx, dy);
				}
			}
			// Markers blink, shown for 10 of every 20 loop cycles; type 1 follows an NPC, 2 a tile
			// and 10 a player.
			if (game.markerType != 0 && client.loopCycle % 20 < 10) {
				if (game.markerType == 1 && game.markerNpcIndex >= 0 && game.markerNpcIndex < game.npcArray.length) {
					NPC npc = game.npcArray[game.markerNpcIndex];
					if (npc != null) {
						markMinimap(game, game.mapMarker, npc.x / 32 - client.myPlayer.x / 32,
								npc.y / 32 - client.myPlayer.y / 32);
					}
				}
				if (game.markerType == 2) {
					markMinimap(game, game.mapMarker,
							(game.markerTileX - game.baseX) * 4 + 2 - client.myPlayer.x / 32,
							(game.markerTileY - game.baseY) * 4 + 2 - client.myPlayer.y / 32);
				}
				if (game.markerType == 10 && game.markerPlayerIndex >= 0 && game.markerPlayerIndex < game.playerArray.length) {
					Player p = game.playerArray[game.markerPlayerIndex];
					if (p != null) {
						markMinimap(game, game.mapMarker, p.x / 32 - client.myPlayer.x / 32,
								p.y / 32 - client.myPlayer.y / 32);
					}
				}
			}
			// A destX of 0 means there is no walk destination flag.
			if (game.destX != 0) {
				markMinimap(game, game.mapFlag, game.destX * 4 + 2 - client.myPlayer.x / 32,
						game.destY * 4 + 2 - client.myPlayer.y / 32);
			}
			// A 3 by 3 white square at the centre marks the player.
			DrawingArea.fillRect(3, cy - 1, cx - 1, 0xffffff, 3);
		} else {
			fillCircle(cx, cy, r, 0, 255);
		}

		int compassX = l.compassX(panel), compassY = l.compassY(panel);
		// The compass is 32 px square, so its centre sits 16 px in from its corner.
		int ccx = compassX + 16, ccy = compassY + 16;
		fillCircle(ccx, ccy, 18, 0x0E0C09, 255);
		game.compass.drawRotated(MobileLayout.COMPASS_SIZE, game.cameraYaw, compassWidths, 256, compassStarts,
				25, compassY, compassX, MobileLayout.COMPASS_SIZE, 25);
		ring(ccx, ccy, 19, 17, 0x8A7050, 255);

		// The gear follows the compass so it draws over it where they meet.
		drawGear(l.gearX(panel), l.gearY(panel), l.gearR);
	}

	/** Draw a minimap marker at an offset from the player, skipping ones outside the circle. */
	private static void markMinimap(client game, Sprite s, int dx, int dy) {
		if (s == null) {
			return;
		}

		MobileLayout l = layout;
		int angle = game.cameraYaw + game.minimapRotation & 2047;
		// The offset is rotated by the same angle the minimap image uses, and >> 16 drops the
		// tables' fixed-point scale.
		int sin = Model.sine[angle];
		int cos = Model.cosine[angle];
		// Sine and cosine are scaled by 256 / (minimapZoom + 256), the same scale the minimap is
		// drawn at.
		sin = sin * 256 / (game.minimapZoom + 256);
		cos = cos * 256 / (game.minimapZoom + 256);

		int x = dy * sin + dx * cos >> 16;
		int y = dy * cos - dx * sin >> 16;

		// Markers whose rotated offset lies beyond 3 px inside the rim are skipped, so none sit on
		// the frame.
		int lim = drawMapR - 3;
		if (x * x + y * y > lim * lim) {
			return;
		}

		// y is subtracted because minimap offsets point up while screen rows grow downward; the
		// sprite is centred on the point.
		s.drawSprite(drawMapCx + x - s.fullWidth / 2, drawMapCy - y - s.fullHeight / 2);
	}

	// -------------------------------------------------------------- | orbs

	/** Pixel glyphs for the hitpoints, prayer, run and special orbs. */
	private static final String[][] ORB_ICONS = {
		{ ".XX...XX.", "XXXX.XXXX", "XXXXXXXXX", "XXXXXXXXX", ".XXXXXXX.", "..XXXXX..",
				"...XXX...", "....X...." },
		{ "....X....", "...XXX...", "X..XXX..X", "XXXXXXXXX", ".XXXXXXX.", "..XXXXX..",
				".XXX.XXX.", "XX.....XX" },
		{ "...XXX...", "...XXX...", "...XXX...", "...XXXX..", "...XXXXX.", "..XXXXXXX",
				"..XXXXXXX", "........." },
		{ "........X", ".......XX", "......XX.", ".....XX..", ".X..XX...", "..XXX....",
				"..XX.....", ".X..X....", "X........" } };

	/** Latched once energy has been seen non-zero; until then the run orb shows full. */
	private static boolean energySeen;

	/**
	 * Orbs 0 and 1 read current and maximum stats 3 and 5, orb 2 run energy and orb 3 the special
	 * bar; maximums are at least 1 so percentages never divide by zero.
	 */
	private static void drawOrbs(client game, boolean panel) {
		MobileLayout l = layout;
		int[] ox = panel ? l.orbXPanel : l.orbX;
		int[] oy = panel ? l.orbYPanel : l.orbY;
		int r = l.orbR;

		for (int i = 0; i < 4; i++) {
			boolean on = false;
			int value, max, color;
			if (i == 0) {
				value = game.currentStats[3];
				max = Math.max(1, game.maxStats[3]);
				color = 0xB4231B;
			} else if (i == 1) {
				value = game.currentStats[5];
				max = Math.max(1, game.maxStats[5]);
				color = 0x2F8FC4;
			} else if (i == 2) {
				if (game.energy != 0) {
					energySeen = true;
				}
				// Until energy has once been non-zero, the run orb shows 100.
				value = energySeen ? game.energy : 100;
				max = 100;
				on = runOn(game);
				color = on ? 0xE0C030 : 0x8C7A2A;
			} else {
				// No special attack bar on this client: no orb.
				int spec = specialPercent(game);
				if (spec < 0) {
					continue;
				}
				value = spec;
				max = 100;
				on = specialActive(game);
				color = on ? 0x5CD03C : 0x3E8A2A;
			}

			int x = ox[i], y = oy[i];
			// A dialog covering one orb skips only that orb and its plate.
			if (hiddenByDialog(game, x - r - 26, y - r, 2 * r + 26, 2 * r)) {
				continue;
			}
			// The value on its own plate beside the orb.
			int plateW = 26;
			blendRect(x - r - plateW + 4, y - 7, plateW, 15, 0x0E0C09, 210);
			String t = Integer.toString(value);
			// The text colour follows the percentage: 30 out of 99 is 30 %, orange, because it is
			// at least 25 but under 50.
			int pct = value * 100 / max;
			int tc = pct >= 75 ? 0x00FF00 : pct >= 50 ? 0xFFFF00 : pct >= 25 ? 0xFF9900 : 0xFF0000;
			game.smallTextDrawingArea.drawTextLeft(true,
					x - r - plateW + 4 + (plateW - 4 - game.smallTextDrawingArea.getTextWidth(t)) / 2,
					tc, t, y + 5);

			fillCircle(x, y, r + 1, 0x0E0C09, 255);   // bezel
			fillCircle(x, y, r - 1, 0x26201A, 255);   // empty interior
			// The fill rises with the value: r = 12, value 50 of 100 gives y + 11 - 11 = y,
			// filling the lower half; the value is clamped to 0..max first.
			int fillTop = y + r - 1 - (2 * r - 2) * Math.max(0, Math.min(value, max)) / max;
			fillCircleBelow(x, y, r - 1, fillTop, color);
			ring(x, y, r + 1, r, on ? 0xF3C96B : 0x7A6243, 255);
			drawIcon(ORB_ICONS[i], x, y, 0xF1E8D8);
		}
	}

	/** The multi-combat or duel icon beside the orbs. */
	private static void drawMultiCombat(client game, boolean panel) {
		MobileLayout l = layout;
		// Combat area icons 1 and 2 show the multi-way sprite and 3 the duel sprite.
		Sprite s = (game.combatAreaIcon == 1 || game.combatAreaIcon == 2) ? game.multiWay
				: game.combatAreaIcon == 3 ? game.duelWay : null;
		if (s != null) {
			// The icon sits left of the first orb, below the last orb when the panel shows and
			// above the first orb otherwise.
			int x = panel ? l.orbXPanel[0] - l.orbR - 30 - s.myWidth : l.orbX[0] - l.orbR - 30 - s.myWidth;
			int y = panel ? l.orbYPanel[3] + l.orbR + 8 : l.orbY[0] - l.orbR - s.myHeight - 4;
			s.drawSprite(x, y);
		}
	}

	/**
	 * Eight 3 by 3 teeth at radius 7, one every 45 degrees, around a filled hub with a dark
	 * centre.
	 */
	private static void drawGear(int cx, int cy, int r) {
		fillCircle(cx, cy, r, 0x0E0C09, 200);
		ring(cx, cy, r, r - 1, 0x7A6243, 255);
		int teeth = 8;
		for (int i = 0; i < teeth; i++) {
			double a = i * Math.PI * 2 / teeth;
			int tx = cx + (int) Math.round(Math.cos(a) * 7);
			int ty = cy + (int) Math.round(Math.sin(a) * 7);
			fillRect(tx - 1, ty - 1, 3, 3, 0xCAA56B);
		}
		fillCircle(cx, cy, 6, 0xCAA56B, 255);
		fillCircle(cx, cy, 2, 0x0E0C09, 255);
	}

	// -------------------------------------------------------------- | tabs + panel

	/** Horizontal extent of each of the 14 tab icons within the desktop tab strips. */
	static final int[][] TAB_X = {
			{ 10, 43 }, { 45, 76 }, { 79, 108 }, { 111, 141 }, { 145, 174 }, { 178, 207 }, { 211, 243 },
			{ 30, 63 }, { 65, 96 }, { 99, 128 }, { 131, 161 }, { 165, 194 }, { 198, 227 }, { 231, 263 } };

	/** Cut each tab icon, plain and selected, out of the desktop tab strips. */
	private static void buildTabIcons(client game) {
		// Each tab is rendered into a scratch copy of its strip, with the red stone drawn for the
		// selected set, and its rectangle copied into a new sprite.
		tabIcons = new Sprite[14];
		tabIconsSelected = new Sprite[14];
		Sprite[] stones = { game.redStone1, game.redStone2, game.redStone3, game.redStone4, game.redStone5,
				game.redStone6, game.redStone7, game.redStone8, game.redStone9, game.redStone10,
				game.redStone11, game.redStone12, game.redStone13, game.redStone14 };
		int[][] stonePos = { { 7, 10 }, { 45, 9 }, { 76, 9 }, { 110, 9 }, { 143, 9 }, { 176, 9 },
				{ 209, 9 }, { 26, 0 }, { 64, 0 }, { 97, 0 }, { 130, 0 }, { 163, 0 }, { 196, 0 },
				{ 229, 0 } };
		// The shared drawing target is saved here and restored at the end, since the scratch
		// buffers replace it.
		int[] savedPixels = DrawingArea.pixels;
		int savedW = DrawingArea.width, savedH = DrawingArea.height;

		for (int sel = 0; sel < 2; sel++) {
			for (int t = 0; t < 14; t++) {
				boolean top = t < 7;
				// The top strip is 249 by 45 and the bottom strip 269 by 37.
				int bw = top ? 249 : 269, bh = top ? 45 : 37;
				int[] buf = new int[bw * bh];
				DrawingArea.initDrawingArea(bh, bw, buf);
				Sprite back = top ? game.topTabStrip : game.bottomTabStrip;
				if (back != null) {
					back.drawSpriteOpaque(0, 0);
				}
				if (sel == 1 && stones[t] != null) {
					stones[t].drawSprite(stonePos[t][0], stonePos[t][1]);
				}

				// The right edge is clamped to the strip width; rows 6 to 40 are cut from the top
				// strip and 0 to 32 from the bottom strip.
				int x0 = TAB_X[t][0], x1 = Math.min(bw - 1, TAB_X[t][1]);
				int y0 = top ? 6 : 0, y1 = top ? 40 : 32;
				Sprite s = new Sprite(x1 - x0 + 1, y1 - y0 + 1);
				for (int y = y0; y <= y1; y++) {
					System.arraycopy(buf, y * bw + x0, s.myPixels, (y - y0) * s.myWidth, s.myWidth);
				}
				if (sel == 0) {
					tabIcons[t] = s;
				} else {
					tabIconsSelected[t] = s;
				}
			}
		}

		DrawingArea.initDrawingArea(savedH, savedW, savedPixels);
	}

	private static void drawTabBar(client game, boolean panel) {
		MobileLayout l = layout;
		// Deferred to the first draw so the strip sprites are loaded when they are cut.
		if (tabIcons == null) {
			buildTabIcons(game);
		}
		int cell = l.tabCell;
		blendRect(l.tabX - 3, l.tabY - 3, 7 * cell + 6, 2 * cell + 6, 0x0E0C09, 150);
		for (int t = 0; t < 14; t++) {
			int col = t % 7, row = t / 7;
			int x = l.tabX + col * cell, y = l.tabY + row * cell;
			// A tab shows as selected only while the panel shows that tab and not an overlay.
			boolean selected = panel && game.invOverlayInterfaceID == -1 && game.tabID == t;
			// A flashing tab blinks using the selected icon for 10 of every 20 loop cycles.
			boolean flashing = game.flashingTabID == t && client.loopCycle % 20 < 10;
			Sprite s = !selected && !flashing ? tabIcons[t] : tabIconsSelected[t];
			fillRect(x + 1, y + 1, cell - 2, cell - 2, selected ? 0x5A1A12 : 0x3B2F21);
			if (s != null) {
				// Tabs with no interface are drawn dimmed.
				drawScaled(s.myPixels, s.myWidth, s.myHeight, x + 1, y + 1, cell - 2, cell - 2,
						game.tabInterfaceIDs[t] == -1);
			}
			frameRect(x, y, cell, cell, selected ? 0xF3C96B : 0x1A1410);
		}
	}

	/**
	 * The game draws the tab area into its own producer, which is copied in opaque; beginUi
	 * follows because drawing the tab area retargets the renderer.
	 */
	private static void drawPanel(client game) {
		MobileLayout l = layout;
		int f = MobileLayout.PANEL_FRAME;
		int x = l.panelX, y = l.panelY;
		int w = MobileLayout.PANEL_W, h = MobileLayout.PANEL_H;
		fillRect(x - f, y - f, w + 2 * f, h + 2 * f, 0x574530);
		frameRect(x - f, y - f, w + 2 * f, h + 2 * f, 0x0E0C09);
		game.drawTabArea();
		blit(game.tabAreaProducer.pixels, w, h, x, y);
		beginUi();
	}

	/**
	 * At full scale the interface draws straight into the ui array; below it draws at MAIN_W by
	 * MAIN_H offscreen and is area-averaged down.
	 */
	private static void drawMain(client game, boolean panel) {
		MobileLayout l = layout;
		RSInterface iface = RSInterface.interfaceCache[game.openInterfaceID];
		int x = l.mainX(panel), y = l.mainY(panel);
		float scale = l.mainScale(panel);
		boolean report = ReportAbuse.isOpen(game);
		// 0.999 absorbs float rounding so a scale meant as 1 takes the direct path.
		if (scale >= 0.999f) {
			game.drawInterface(0, x, iface, y);
			beginUi();
			if (report) {
				MobileReport.drawInWindow(game, iface, x, y);
			}
			drawCloseButton(l.closeX(panel), l.closeY(panel));
			return;
		}

		// Draw at full size into an offscreen buffer, then downscale it into place.
		int w = MobileLayout.MAIN_W, h = MobileLayout.MAIN_H;
		if (mainBuf == null) {
			mainBuf = new int[w * h];
			mainOffsets = lineOffsets(w, h);
		}
		// Cleared to transparent so untouched parts of the interface stay see-through after
		// downscaling.
		Arrays.fill(mainBuf, TRANSPARENT);
		DrawingArea.initDrawingArea(h, w, mainBuf);
		Texture.lineOffsets = mainOffsets;
		Texture.centerX = w / 2;
		Texture.centerY = h / 2;

		// While dragging an item, map the pointer into the unscaled interface space.
		int mx = game.mouseX, my = game.mouseY;
		boolean dragging = game.activeInterfaceType == 1;
		int fx = 0, fy = 0;
		if (dragging) {
			// With dragStartX 100, mouseX 160 and scale 0.75, the pointer maps to 100 + 60 / 0.75
			// = 180 in interface space.
			fx = game.dragStartX + Math.round((mx - game.dragStartX) / scale);
			fy = game.dragStartY + Math.round((my - game.dragStartY) / scale);
			game.mouseX = fx;
			game.mouseY = fy;
		}
		try {
			game.drawInterface(0, 0, iface, 0);
			if (report) {
				MobileReport.drawInWindow(game, iface, 0, 0);
			}
		} finally {
			// The pointer is restored only where drawing left the substituted value, so a change
			// made during drawing is kept.
			if (dragging) {
				if (game.mouseX == fx) {
					game.mouseX = mx;
				}
				if (game.mouseY == fy) {
					game.mouseY = my;
				}
			}
		}
		beginUi();
		drawDownscaled(mainBuf, w, h, x, y, l.mainW(panel), l.mainH(panel));
		drawCloseButton(l.closeX(panel), l.closeY(panel));
	}

	/**
	 * Three nested frames form the border; the cross is two diagonals of 3 by 3 dots inset 8 px,
	 * drawn first in a dark shadow shifted by 1 and then in gold.
	 */
	private static void drawCloseButton(int x, int y) {
		int s = MobileLayout.CLOSE_SIZE;
		blendRect(x, y, s, s, 0x2E2419, 240);
		frameRect(x, y, s, s, 0x0E0C09);
		frameRect(x + 1, y + 1, s - 2, s - 2, 0xCAA56B);
		frameRect(x + 2, y + 2, s - 4, s - 4, 0x574530);
		int p = 8;
		// For CLOSE_SIZE 32, n = 15, giving 16 dots per diagonal.
		int n = s - 2 * p - 1;
		// Shadow pass, then the cross itself.
		for (int pass = 0; pass < 2; pass++) {
			int o = pass == 0 ? 1 : 0;
			int col = pass == 0 ? 0x0E0C09 : 0xF3C96B;
			for (int i = 0; i <= n; i++) {
				fillRect(x + p + i - 1 + o, y + p + i - 1 + o, 3, 3, col);
				fillRect(x + p + n - i - 1 + o, y + p + i - 1 + o, 3, 3, col);
			}
		}
	}

	/**
	 * The chat area producer holds the dialog at CHAT_W by CHAT_H; when the layout gives it
	 * exactly that width it is copied in directly.
	 */
	private static void drawDialog(client game) {
		MobileLayout l = layout;
		game.drawChatArea();
		beginUi();
		int[] src = game.chatAreaProducer.pixels;
		if (l.dialogW == MobileLayout.CHAT_W) {
			blit(src, MobileLayout.CHAT_W, MobileLayout.CHAT_H, l.dialogX, l.dialogY);
		} else {
			int n = MobileLayout.CHAT_W * MobileLayout.CHAT_H;
			if (dialogBuf == null) {
				dialogBuf = new int[n];
			}
			for (int i = 0; i < n; i++) {
				// The top byte is cleared, so every pixel reads as fully opaque to
				// drawDownscaled's inverted alpha.
				dialogBuf[i] = src[i] & 0xffffff;
			}
			drawDownscaled(dialogBuf, MobileLayout.CHAT_W, MobileLayout.CHAT_H, l.dialogX, l.dialogY, l.dialogW, l.dialogH);
		}
		frameRect(l.dialogX - 1, l.dialogY - 1, l.dialogW + 2, l.dialogH + 2, 0x0E0C09);
	}

	private static final int CHAT_NAME = 0xffffff, CHAT_PUBLIC = 0x9FB8FF, CHAT_PRIVATE = 0x00ffff,
			CHAT_GAME = 0xF1E8D8;

	// ============================================================ | chat

	/** One chat line as up to four coloured words, with an optional rank icon. */
	private static final class Line {
		int icon = -1;
		/** Word index before which the icon draws; -1 for none. */
		int iconAt = -1;
		final String[] text = new String[4];
		final int[] color = new int[4];
		/** Space after this word; -1 uses the default spacing. */
		final int[] gap = new int[4];
		/**
		 * Number of words added so far.
		 */
		int n;

		void add(String t, int col) {
			add(t, col, -1);
		}

		void add(String t, int col, int gapAfter) {
			if (n < 4) {
				text[n] = t;
				color[n] = col;
				gap[n] = gapAfter;
				n++;
			}
		}

		/** The icon goes before the next word added. */
		void icon(int slot) {
			// A negative slot means no rank icon and leaves the line unchanged.
			if (slot >= 0) {
				icon = slot;
				iconAt = n;
			}
		}
	}

	/** Collect the visible chat lines, newest first, skipping the first {@code skip}. */
	private static int collectChat(client game, Line[] out, int skip) {
		// Scans slots 0 to 99 in order; total counts every line that passes the filters, including
		// skipped ones and ones beyond out, so chatTotalLines covers the whole history.
		int n = 0, total = 0;

		for (int i = 0; i < 100; i++) {
			String msg = game.chatMessages[i];
			if (msg == null) {
				continue;
			}
			int type = game.chatTypes[i];
			String tagged = game.chatNames[i];
			int icon = RankIcons.icon(tagged);
			String name = RankIcons.strip(tagged);
			Line line = new Line();

			if (type == 0) {
				// With a rank icon and a message starting with the name, the name becomes its own
				// word with no gap after it, so the icon sits between whole words.
				if (icon >= 0 && msg.startsWith(name)) {
					// The name as its own word, so the icon lands between whole words.
					line.add(name, CHAT_GAME, 0);
					line.icon(icon);
					line.add(msg.substring(name.length()), CHAT_GAME);
				} else {
					line.add(msg, CHAT_GAME);
				}
			} else if ((type == 1 || type == 2)
					&& (type == 1 || game.publicChatMode == 0
							|| game.publicChatMode == 1 && game.isFriendOrSelf(name))) {
				line.icon(icon);
				line.add(name + ":", CHAT_NAME);
				line.add(msg, CHAT_PUBLIC);
			} else if ((type == 3 || type == 7)
					&& !((game.splitPrivateChat != 0 || type != 7 && game.privateChatMode != 0
							&& (game.privateChatMode != 1 || !game.isFriendOrSelf(name)))
							&& (!msg.startsWith(":clan:") || game.privateChatMode == 2))) {
				if (!msg.startsWith(":clan:")) {
					line.add("From", CHAT_NAME);
					line.icon(icon);
					line.add(name + ":", CHAT_NAME);
					line.add(msg, CHAT_PRIVATE);
				} else {
					// "[clan] name: message"
					String clan = TextClass.fixName(msg.substring(msg.indexOf("[") + 1, msg.indexOf("]")));
					line.add("[" + clan + "]", CHAT_PUBLIC);
					line.icon(icon);
					line.add(TextClass.fixName(name) + ":", CHAT_NAME);
					line.add(TextClass.fixName(msg.substring(msg.indexOf("]") + 1)), 0xFF8C8C);
				}
			} else if (type == 4 && (game.tradeMode == 0 || game.tradeMode == 1 && game.isFriendOrSelf(name))
					&& !name.contains("[") && !name.contains("]")) {
				line.icon(icon);
				line.add(name + " " + msg, 0xFF80FF);
			} else if (type == 5 && game.splitPrivateChat == 0 && game.privateChatMode < 2) {
				line.add(msg, CHAT_PRIVATE);
			} else if (type == 6 && game.splitPrivateChat == 0 && game.privateChatMode < 2) {
				line.add("To", CHAT_NAME);
				line.icon(icon);
				line.add(name + ":", CHAT_NAME);
				line.add(msg, CHAT_PRIVATE);
			} else if (type == 8
					&& (game.tradeMode == 0 || game.tradeMode == 1 && game.isFriendOrSelf(name))
					&& !name.contains("[") && !name.contains("]")) {
				line.icon(icon);
				line.add(name + " " + msg, 0xFF9A40);
			} else {
				continue;
			}

			// Lines before skip are counted but not kept, and at most out.length are kept.
			if (total >= skip && n < out.length) {
				out[n++] = line;
			}
			total++;
		}

		chatTotalLines = total;
		return n;
	}

	/**
	 * Each word advances x by its width plus its gap; -1 means 6 px after a first word that has
	 * others after it and 4 px otherwise. The rank icon is drawn before its word and moves x past
	 * itself.
	 */
	private static void drawLine(client game, Line line, int x, int y) {
		TextDrawingArea f = game.regularTextDrawingArea;
		for (int i = 0; i < line.n; i++) {
			if (i == line.iconAt) {
				x = RankIcons.draw(game, line.icon, x, y);
			}

			f.drawTextLeft(true, x, line.color[i], line.text[i], y);
			x += f.getTextWidth(line.text[i]) + (line.gap[i] >= 0 ? line.gap[i] : (i == 0 && line.n > 1 ? 6 : 4));
		}
	}

	/** Lines scrolled past in the expanded chat box. */
	private static int chatSkip(client game) {
		// chatScrollPosition is in pixels at 14 per line, so 42 skips 3 lines; the collapsed box
		// never scrolls.
		return chatExpanded ? Math.max(0, game.chatScrollPosition / 14) : 0;
	}

	/**
	 * The line buffer is sized to what fits, so collectChat keeps only the visible lines after the
	 * skip.
	 */
	private static void drawChat(client game) {
		MobileLayout l = layout;
		// If publicChatMode changed during the draw, inputTaken is raised at the end.
		int publicModeBefore = game.publicChatMode;

		int visible = chatExpanded ? l.chatLines : MobileLayout.CHAT_LINES_COLLAPSED;
		Line[] lines = new Line[visible];
		int skip = chatSkip(game);
		int n = collectChat(game, lines, skip);

		if (chatExpanded) {
			// Newest line just above the input line, older lines upwards, clipped to the box.
			blendRect(l.chatX, l.chatTop, l.chatW, l.chatBottom - l.chatTop, 0x0E0C09, 150);
			frameRect(l.chatX, l.chatTop, l.chatW, l.chatBottom - l.chatTop, 0x3B2F21);

			// Clipped to the lines area so older lines above chatLinesTop are cut off at the box
			// edge.
			DrawingArea.setDrawingArea(l.chatInputY - 1, l.chatX + 2, l.chatX + l.chatW - 2, l.chatLinesTop - 2);
			for (int i = 0; i < n; i++) {
				// The first collected line sits 4 px above the input line, each following one a
				// line height higher.
				drawLine(game, lines[i], l.chatX + 5, l.chatInputY - 4 - i * MobileLayout.CHAT_LINE);
			}
			DrawingArea.defaultDrawingAreaSize();

			// Scrollbar, only when the history does not fit.
			if (chatTotalLines > visible) {
				// Thumb size and position: trackH 100, 10 visible of 40 gives a 25 px thumb; skip
				// 15 of 30 puts its bottom 75 * 15 / 30 = 37 px above the track's bottom.
				int trackTop = l.chatLinesTop, trackH = l.chatInputY - 4 - trackTop;
				int thumbH = Math.max(8, trackH * visible / chatTotalLines);
				int thumbBottom = trackTop + trackH - (trackH - thumbH)
						* Math.min(skip, chatTotalLines - visible) / Math.max(1, chatTotalLines - visible);
				int tx = l.chatX + l.chatW - 6;
				blendRect(tx, trackTop, 3, trackH, 0x3B2F21, 160);
				// The thumb turns gold while the history is scrolled away from the bottom.
				fillRect(tx, thumbBottom - thumbH, 3, thumbH, skip > 0 ? 0xF3C96B : 0x7A6243);
			}

			drawInputLine(game, l.chatInputY, l.chatButtonsY);
			drawKeyboardButton(l.keyboardButtonX, l.keyboardButtonY);

			drawChatButtons(game);
			drawChatToggle(game, l.chatToggleX, l.chatToggleY, "Hide");
		} else {
			// The last three lines above the toggle, and the typed text beside it.
			int base = l.chatToggleCollapsedY - 4;
			for (int i = 0; i < n; i++) {
				drawLine(game, lines[i], l.chatX + 3, base - i * MobileLayout.CHAT_LINE);
			}
			// In the collapsed box, typed text shows beside the toggle with an asterisk after it.
			if (game.inputString.length() > 0) {
				TextDrawingArea f = game.regularTextDrawingArea;
				f.drawTextLeft(true, l.chatX + MobileLayout.CHAT_TOGGLE_W + 8, CHAT_PUBLIC, game.inputString + "*", l.chatToggleCollapsedY + 13);
			}
			drawChatToggle(game, l.chatToggleCollapsedX, l.chatToggleCollapsedY, "Chat");
		}

		if (publicModeBefore != game.publicChatMode) {
			game.inputTaken = true;
		}
	}

	/** The "name: text*" input line. */
	private static void drawInputLine(client game, int inputY, int bottom) {
		// The name falls back to the login name while no player exists; the input text is clipped
		// so it stops before the keyboard button.
		MobileLayout l = layout;
		DrawingArea.drawHorizontalLine(inputY - 2, 0x574530, l.chatW - 4, l.chatX + 2);
		String me = (client.myPlayer != null && client.myPlayer.name != null)
				? client.myPlayer.name : TextClass.fixName(game.myUsername);

		TextDrawingArea f = game.regularTextDrawingArea;
		DrawingArea.setDrawingArea(bottom, l.chatX + 2, l.keyboardButtonX - 2, inputY - 2);
		// The player's own rank icon comes first, and RankIcons.draw returns the x after it.
		int x = RankIcons.draw(game, RankIcons.slotForRights(game.myPrivilege), l.chatX + 5, inputY + 13);
		f.drawTextLeft(true, x, CHAT_NAME, me + ":", inputY + 13);
		f.drawTextLeft(true, x + 4 + f.getTextWidth(me + ":"), CHAT_PUBLIC, game.inputString + "*", inputY + 13);
		DrawingArea.defaultDrawingAreaSize();
	}

	/** The small chat box shown over an open main interface. */
	private static void drawWindowChat(client game) {
		// The small chat is never scrolled: it always shows the first WIN_CHAT_LINES lines that
		// collectChat keeps.
		MobileLayout l = layout;
		Line[] lines = new Line[MobileLayout.WIN_CHAT_LINES];
		int n = collectChat(game, lines, 0);
		int top = l.winChatTop;
		int h = l.winChatBottom - top;
		blendRect(l.chatX, top, l.chatW, h, 0x0E0C09, 170);
		frameRect(l.chatX, top, l.chatW, h, 0x3B2F21);
		DrawingArea.setDrawingArea(l.winChatInputY - 1, l.chatX + 2, l.chatX + l.chatW - 2, top + 1);
		for (int i = 0; i < n; i++) {
			drawLine(game, lines[i], l.chatX + 5, l.winChatInputY - 4 - i * MobileLayout.CHAT_LINE);
		}
		DrawingArea.defaultDrawingAreaSize();
		drawInputLine(game, l.winChatInputY, l.winChatBottom);
		drawKeyboardButton(l.keyboardButtonX, l.winKeyboardButtonY);
	}

	/**
	 * The first three buttons get a mode status after the label; Report abuse has none.
	 */
	private static final String[] CHAT_BUTTONS = { "Public: ", "Private: ", "Trade: ", "Report abuse" };

	/** Tallest a right-click menu row may grow. */
	static final int MENU_ROW_MAX = 40;

	/** Centre of the clickable picked by {@link #closeTarget} or {@link #dialogTarget}. */
	static int dialogTargetX, dialogTargetY;

	/**
	 * Clickables beyond this many are not recorded by collectClickables.
	 */
	private static final int MAX_CLICKABLES = 24;

	/**
	 * Four equal buttons across the chat width; mode 0 reads On, 1 Friends, 2 Off and any other
	 * value Hide, each with its colour.
	 */
	private static void drawChatButtons(client game) {
		MobileLayout l = layout;
		int w = l.chatW / 4;
		for (int i = 0; i < 4; i++) {
			int x = l.chatX + i * w, y = l.chatButtonsY;
			blendRect(x + 1, y, w - 2, l.chatButtonsH - 1, 0x261E15, 230);
			frameRect(x + 1, y, w - 2, l.chatButtonsH - 1, 0x574530);

			String status;
			int col;
			if (i == 3) {
				status = "";
				col = CHAT_GAME;
			} else {
				int mode = i == 0 ? game.publicChatMode : i == 1 ? game.privateChatMode : game.tradeMode;
				status = mode == 0 ? "On" : mode == 1 ? "Friends" : mode == 2 ? "Off" : "Hide";
				col = mode == 0 ? 0x00FF00 : mode == 1 ? 0xFFFF00 : mode == 2 ? 0xFF0000 : 0x00FFFF;
			}

			String label = CHAT_BUTTONS[i];
			TextDrawingArea f = game.smallTextDrawingArea;
			int tw = f.getTextWidth(label) + f.getTextWidth(status);
			int tx = x + (w - tw) / 2, base = y + l.chatButtonsH / 2 + 4;
			f.drawTextLeft(true, tx, CHAT_GAME, label, base);
			f.drawTextLeft(true, tx + f.getTextWidth(label), col, status, base);
		}
	}

	/** Private messages drawn above the chat box when split private chat is on. */
	private static void drawSplitPrivateChat(client game) {
		MobileLayout l = layout;
		TextDrawingArea f = game.regularTextDrawingArea;

		int line = game.systemUpdateTimer != 0 ? 1 : 0;
		int base = (chatExpanded ? l.chatToggleY : l.chatCollapsedTop) - 6;
		for (int i = 0; i < 100; i++) {
			String msg = game.chatMessages[i];
			if (msg == null || msg.startsWith(":clan:")) {
				continue;
			}
			int type = game.chatTypes[i];
			int icon = RankIcons.icon(game.chatNames[i]);
			String name = RankIcons.strip(game.chatNames[i]);
			int y = base - line * 13;
			int x = l.chatX + 2;

			// Type 7 always shows here; type 3 needs private mode 0, or mode 1 with a friend or
			// the player.
			if ((type == 3 || type == 7)
					&& (type == 7 || game.privateChatMode == 0
							|| game.privateChatMode == 1 && game.isFriendOrSelf(name))) {
				f.drawTextLeft(true, x, CHAT_PRIVATE, "From", y);
				x += f.getTextWidth("From ");
				x = RankIcons.draw(game, icon, x, y);
				f.drawTextLeft(true, x, CHAT_PRIVATE, name + ": " + msg, y);
			} else if (type == 5 && game.privateChatMode < 2) {
				f.drawTextLeft(true, x, CHAT_PRIVATE, msg, y);
			} else if (type == 6 && game.privateChatMode < 2) {
				f.drawTextLeft(true, x, CHAT_PRIVATE, "To", y);
				x = RankIcons.draw(game, icon, x + f.getTextWidth("To "), y);
				f.drawTextLeft(true, x, CHAT_PRIVATE, name + ": " + msg, y);
			} else {
				continue;
			}

			// Stops once five line slots, counting the system update's, are used.
			if (++line >= 5) {
				return;
			}
		}
	}

	/**
	 * Label centred, with its baseline 13 px below the top.
	 */
	private static void drawChatToggle(client game, int x, int y, String label) {
		final int w = MobileLayout.CHAT_TOGGLE_W, h = MobileLayout.CHAT_TOGGLE_H;
		blendRect(x, y, w, h, 0x261E15, 220);
		frameRect(x, y, w, h, 0x7A6243);
		game.smallTextDrawingArea.drawTextCentered(0xF3C96B, x + w / 2, label, y + 13, true);
	}

	/** A small keyboard glyph that brings up the soft keyboard. */
	private static void drawKeyboardButton(int x, int y) {
		// Keys in three rows of 4 px pitch, with the middle row shifted 1 px and the bottom row
		// keeping only keys 1 to 4, then a 14 px space bar below.
		final int w = MobileLayout.KEYBOARD_BUTTON_W, h = MobileLayout.KEYBOARD_BUTTON_H;
		blendRect(x, y, w, h, 0x261E15, 230);
		frameRect(x, y, w, h, 0x7A6243);
		int kx = x + 6, ky = y + (h - 14) / 2;
		for (int r = 0; r < 3; r++) {
			for (int k = 0; k < 6; k++) {
				if (r < 2 || (k > 0 && k < 5)) {
					fillRect(kx + k * 4 + (r == 1 ? 1 : 0), ky + r * 4, 3, 3, 0xF1E8D8);
				}
			}
		}
		fillRect(kx + 5, ky + 12, 14, 2, 0xF1E8D8);
	}

	// -------------------------------------------------------------- | right-click menu

	private static final int BUTTON_WALK = 152, BUTTON_RUN = 153;

	/**
	 * Height of the "Choose Option" header shared by drawing, hit-testing and placement.
	 */
	private static int menuHeader() {
		return 18;
	}

	/**
	 * Rows are drawn from the highest index down, so the top row is the option that a tap would
	 * run.
	 */
	private static void drawMenu(client game) {
		int x = game.menuOffsetX, y = game.menuOffsetY, w = game.menuWidth, h = game.menuHeight;
		int row = menuRow;
		blendRect(x, y, w, h, 0x1D1711, 240);
		frameRect(x, y, w, h, 0x8A7050);
		fillRect(x + 1, y + 1, w - 2, menuHeader() - 1, 0x0E0C09);
		game.chatTextDrawingArea.drawTextLeft(0xCAA56B, "Choose Option", y + 14, x + 5);

		int hover = menuRowAt(game, game.mouseX, game.mouseY);
		for (int i = 0; i < game.menuActionRow; i++) {
			int index = game.menuActionRow - 1 - i;
			int ry = y + menuHeader() + i * row;
			if (index == hover) {
				blendRect(x + 2, ry, w - 4, row - 1, 0x574530, 230);
			}
			if (i > 0) {
				DrawingArea.drawHorizontalLine(ry, 0x3B2F21, w - 8, x + 4);
			}
			game.chatTextDrawingArea.drawTextLeft(true, x + 6, index == hover ? 0xFFFF00 : 0xFFFFFF,
					game.menuActionName[index], ry + row / 2 + 6);
		}
	}

	/** Returns the menuActionID index of the row under (px,py), or -1. */
	private static int menuRowAt(client game, int px, int py) {
		// With the header ending at y = 118 and 24 px rows, a press at 170 falls in row 2 from the
		// top, which is index menuActionRow - 3.
		if (!game.menuOpen) {
			return -1;
		}
		int x = game.menuOffsetX, y = game.menuOffsetY + menuHeader();
		if (px < x || px >= x + game.menuWidth || py < y) {
			return -1;
		}
		int i = (py - y) / menuRow;
		if (i < 0 || i >= game.menuActionRow) {
			return -1;
		}
		return game.menuActionRow - 1 - i; // menuActionID is stored bottom-up
	}

	/** Open the menu around the press, with rows as tall as the screen allows. */
	static void openMenu(client game) {
		// The menu is as wide as its widest text plus 38; row height is the available height
		// shared among the options, clamped 15..40: 300 px for 5 options gives 40, for 12 options
		// 25.
		MobileLayout l = layout;
		if (l == null) {
			return;
		}
		int w = game.chatTextDrawingArea.getTextWidth("Choose Option");
		for (int i = 0; i < game.menuActionRow; i++) {
			w = Math.max(w, game.chatTextDrawingArea.getTextWidth(game.menuActionName[i]));
		}
		w += 38;

		int avail = l.safeB - l.safeT - 4 - menuHeader();
		menuRow = MobileLayout.clamp(avail / Math.max(1, game.menuActionRow), 15, MENU_ROW_MAX);
		int h = menuHeader() + menuRow * game.menuActionRow + 2;
		// Centred on the press and clamped inside the safe area; the Math.max keeps the upper
		// bound from dropping below the lower bound when the menu is wider or taller than the
		// area.
		int x = MobileLayout.clamp(game.saveClickX - w / 2, l.safeL + 2, Math.max(l.safeL + 2, l.safeR - 2 - w));
		int y = MobileLayout.clamp(game.saveClickY - menuHeader() - menuRow / 2, l.safeT + 2,
				Math.max(l.safeT + 2, l.safeB - 2 - h));

		game.menuOpen = true;
		game.menuScreenArea = 0;
		game.menuOffsetX = x;
		game.menuOffsetY = y;
		game.menuWidth = w;
		game.menuHeight = h;
		pubMenu = true; // the hit test must agree before the next frame republishes it
	}

	static final int R_NONE = 0, R_WORLD = 1, R_MAIN = 2, R_PANEL = 3, R_DIALOG = 4,
			R_CHAT = 5, R_MINIMAP = 6, R_BUTTON = 7;

	/**
	 * Game-thread version of the hit test, using live game state instead of published flags; its
	 * results also decide how processInput and renderWorld treat the point.
	 */
	private static int menuRegionAt(client game, int x, int y) {
		MobileLayout l = layout;
		if (l == null || x < 0 || y < 0) {
			return R_NONE;
		}
		boolean panel = panelVisible(game);
		boolean dialog = dialogVisible(game);

		// The dialog comes first, so it wins over anything beneath it.
		if (dialog && x >= l.dialogX && x < l.dialogX + l.dialogW
				&& y >= l.dialogY && y < l.dialogY + l.dialogH) {
			return R_DIALOG;
		}

		boolean chatGear = !dialog && !chatHidden(game);
		// && binds tighter than ||, so each line is its own condition: close button, tabs, compass
		// or gear, orbs, chat toggle, keyboard button.
		if (game.openInterfaceID != -1 && l.inClose(x, y, panel) || !tabsHidden(game) && l.tabAt(x, y) >= 0
				|| !minimapHidden(game, panel) && (l.inCompass(x, y, panel) || l.inGear(x, y, panel))
				|| !orbsHidden(game, panel) && l.orbAt(x, y, panel) >= 0
				|| (chatGear && l.inChatToggle(x, y, chatExpanded))
				|| (chatGear && chatExpanded && l.inKeyboardButton(x, y))) {
			return R_BUTTON;
		}
		// The small chat over a main interface, including its input and keyboard button, counts as
		// chat.
		if (windowChat(game) && (l.inWinChat(x, y) || l.inWinChatInput(x, y) || l.inWinKeyboardButton(x, y))) {
			return R_CHAT;
		}

		// Panel and main interface come before the chat box and minimap because they are drawn
		// above them.
		if (panel && l.inPanel(x, y)) {
			return R_PANEL;
		}

		if (game.openInterfaceID != -1 && l.inMain(x, y, panel)) {
			return R_MAIN;
		}

		// The expanded chat box is chat except its history lines, which fall through to the
		// minimap and world checks.
		if (chatGear && chatExpanded && l.inChat(x, y, true) && !l.inChatLines(x, y)) {
			return R_CHAT;
		}

		if (!minimapHidden(game, panel) && l.inMinimap(x, y, panel)) {
			return R_MINIMAP;
		}

		// The world is not reachable while a main interface is open.
		if (game.openInterfaceID != -1) {
			return R_NONE;
		}

		return R_WORLD;
	}

	/** Clickable widgets of an interface, in interface-local coordinates. */
	private static final int[] clickX = new int[MAX_CLICKABLES], clickY = new int[MAX_CLICKABLES],
			clickW = new int[MAX_CLICKABLES], clickH = new int[MAX_CLICKABLES], clickType = new int[MAX_CLICKABLES];
	/**
	 * Shared by closeTarget and dialogTarget, which reset it before each collection; the results
	 * stay valid until the next call.
	 */
	private static int clickCount;

	/**
	 * Find a close button (action type 3) near (x,y), treating it as at least {@code minH} tall and
	 * 8px wider on each side. Returns its index, or -1.
	 */
	static int closeTarget(RSInterface window, int x, int y, int minH) {
		// Only clickables of action type 3 are considered.
		clickCount = 0;
		collectClickables(window, 0, 0, 0, 0);
		for (int i = 0; i < clickCount; i++) {
			if (clickType[i] != 3) {
				continue;
			}

			// Short buttons are stretched to minH around their own centre: y 10, height 20, minH
			// 40 gives the band 0..40, and the width grows by 8 px on each side.
			int h = Math.max(clickH[i], minH);
			int top = clickY[i] + clickH[i] / 2 - h / 2;
			if (x >= clickX[i] - 8 && x < clickX[i] + clickW[i] + 8 && y >= top && y < top + h) {
				// The centre is recorded so the caller can build the menu as if that point had
				// been pressed.
				dialogTargetX = clickX[i] + clickW[i] / 2;
				dialogTargetY = clickY[i] + clickH[i] / 2;
				return i;
			}
		}
		return -1;
	}

	/**
	 * For a press on a dialog that hit no clickable, pick the vertically nearest one. Gives up (-1)
	 * when the press hit one directly or when clickables share a row.
	 */
	static int dialogTarget(RSInterface dialog, int x, int y) {
		// Coordinates are interface-local, the same space collectClickables records.
		clickCount = 0;
		collectClickables(dialog, 0, 0, 0, 0);
		int n = clickCount;
		if (n == 0) {
			return -1;
		}

		// A direct hit returns -1 so the press is handled where it landed.
		for (int i = 0; i < n; i++) {
			if (x >= clickX[i] && y >= clickY[i] && x < clickX[i] + clickW[i] && y < clickY[i] + clickH[i]) {
				return -1;
			}
		}

		int best = 0;
		// A single clickable is taken without further checks.
		if (n > 1) {
			for (int i = 0; i < n; i++) {
				for (int j = i + 1; j < n; j++) {
					// Any two clickables overlapping vertically make the nearest one ambiguous, so
					// nothing is picked.
					if (clickY[i] < clickY[j] + clickH[j] && clickY[j] < clickY[i] + clickH[i]) {
						return -1;
					}
				}
			}

			int bestD = Integer.MAX_VALUE;
			for (int i = 0; i < n; i++) {
				// Nearest by vertical distance to each centre; on a tie the earlier one wins.
				int d = Math.abs(y - (clickY[i] + clickH[i] / 2));
				if (d < bestD) {
					bestD = d;
					best = i;
				}
			}
		}

		dialogTargetX = clickX[best] + clickW[best] / 2;
		dialogTargetY = clickY[best] + clickH[best] / 2;
		return best;
	}

	private static void collectClickables(RSInterface iface, int ix, int iy, int scroll, int depth) {
		// Only visible containers are walked, six levels deep at most.
		if (iface == null || iface.type != 0 || iface.children == null || iface.hiddenUntilMouseOver || depth > 6) {
			return;
		}

		for (int k = 0; k < iface.children.length; k++) {
			int id = iface.children[k];
			RSInterface ch = id >= 0 && id < RSInterface.interfaceCache.length
					? RSInterface.interfaceCache[id] : null;
			if (ch == null) {
				continue;
			}

			// Positions are interface-local: each child's offsetX/offsetY is added and
			// the parent's scroll subtracted.
			int cx = iface.childX[k] + ix + ch.offsetX;
			int cy = iface.childY[k] + iy - scroll + ch.offsetY;
			// Nested containers recurse with their own origin and scroll position.
			if (ch.type == 0) {
				collectClickables(ch, cx, cy, ch.scrollPosition, depth + 1);
			}
			else if (ch.atActionType == 1 || ch.atActionType == 3 || ch.atActionType == 4
					|| ch.atActionType == 5 || ch.atActionType == 6) {
				// Zero-sized widgets are ignored, and collection stops recording at
				// MAX_CLICKABLES.
				if (ch.width > 0 && ch.height > 0 && clickCount < MAX_CLICKABLES) {
					clickX[clickCount] = cx;
					clickY[clickCount] = cy;
					clickW[clickCount] = ch.width;
					clickH[clickCount] = ch.height;
					clickType[clickCount] = ch.atActionType;
					clickCount++;
				}
			}
		}
	}

	/** Build the menu options for whatever is under the pointer. */
	static void processRightClick(client game) {
		// No menu is built while an interface drag is in progress.
		if (game.activeInterfaceType != 0 || layout == null) {
			return;
		}
		MobileLayout l = layout;

		// Row 0 is always Cancel, so the menu is never empty and any real option sits above it.
		game.menuActionName[0] = "Cancel";
		game.menuActionID[0] = 1107;
		game.menuActionRow = 1;

		int mx = game.mouseX, my = game.mouseY;
		int region = menuRegionAt(game, mx, my);
		// Remembered so that a row picked later from this menu knows whether to run as a world
		// action.
		menuRegion = region;
		boolean panel = panelVisible(game);

		// hoverID is zeroed before each section so each section's hover is compared with its own
		// stored id.
		game.hoverID = 0;
		if (region == R_MAIN) {
			RSInterface main = RSInterface.interfaceCache[game.openInterfaceID];
			// Screen coordinates are mapped into the unscaled main interface.
			int ix = l.toMainX(mx, panel), iy = l.toMainY(my, panel);
			game.buildInterfaceMenu(0, main, ix, 0, iy, 0);
			// Nothing under the finger: take a close button close enough to it.
			if (game.menuActionRow == 1
					&& closeTarget(main, ix, iy, Math.round(l.touchMin / l.mainScale(panel))) >= 0) {
				// Rebuilt at the close button's centre; the minimum height is touchMin in
				// interface pixels, so 48 at scale 0.75 becomes 64.
				game.buildInterfaceMenu(0, main, dialogTargetX, 0, dialogTargetY, 0);
			}
		} else if (region == R_WORLD) {
			int saveX = game.mouseX, saveY = game.mouseY;
			// The menu is built with the pointer in world-buffer coordinates plus 4, the same
			// offset doMenuAction uses when the action runs; the finally block restores the
			// pointer.
			game.mouseX = l.toWorldX(mx) + 4;
			game.mouseY = l.toWorldY(my) + 4;
			try {
				game.build3dScreenMenu();
			} finally {
				game.mouseX = saveX;
				game.mouseY = saveY;
			}
		}
		if (game.hoverID != game.mainHoverID) {
			game.mainHoverID = game.hoverID;
		}
		game.hoverID = 0;

		if (region == R_PANEL) {
			RSInterface iface = game.invOverlayInterfaceID != -1
					? RSInterface.interfaceCache[game.invOverlayInterfaceID]
					: RSInterface.interfaceCache[game.tabInterfaceIDs[game.tabID]];
			// The panel interface is built with its origin 4 px left and 1 px above the panel,
			// matching the origin startDragScroll uses.
			game.buildInterfaceMenu(l.panelX - 4, iface, mx, l.panelY - 1, my, 0);
		}
		if (game.hoverID != game.tabHoverID) {
			// A change of hover in the panel asks for the tab area to be redrawn.
			game.needDrawTabArea = true;
			game.tabHoverID = game.hoverID;
		}
		game.hoverID = 0;

		if (region == R_DIALOG && game.backDialogID != -1) {
			// Press offsets are scaled by CHAT_W / dialogW into the dialog's unscaled space.
			int dx = (mx - l.dialogX) * MobileLayout.CHAT_W / l.dialogW;
			int dy = (my - l.dialogY) * MobileLayout.CHAT_W / l.dialogW;
			RSInterface dialog = RSInterface.interfaceCache[game.backDialogID];
			// A press that hit nothing is moved to the nearest clickable's centre when one can be
			// picked.
			if (dialogTarget(dialog, dx, dy) >= 0) {
				dx = dialogTargetX;
				dy = dialogTargetY;
			}
			game.buildInterfaceMenu(0, dialog, dx, 0, dy, 0);
		}
		if (game.backDialogID != -1 && game.hoverID != game.dialogHoverID) {
			game.inputTaken = true;
			game.dialogHoverID = game.hoverID;
		}

		// Move options with ids above 1000 below the others.
		boolean sorted = false;
		// Each pass swaps neighbours where an id above 1000 sits right above one below 1000, until
		// a pass swaps none; ids above 1000 thus end at lower indexes, below the others in the
		// displayed menu, with the five parallel arrays kept in step.
		while (!sorted) {
			sorted = true;
			for (int i = 0; i < game.menuActionRow - 1; i++) {
				if (game.menuActionID[i] < 1000 && game.menuActionID[i + 1] > 1000) {
					String s = game.menuActionName[i];
					game.menuActionName[i] = game.menuActionName[i + 1];
					game.menuActionName[i + 1] = s;
					int t = game.menuActionID[i];
					game.menuActionID[i] = game.menuActionID[i + 1];
					game.menuActionID[i + 1] = t;
					t = game.menuActionCmd2[i];
					game.menuActionCmd2[i] = game.menuActionCmd2[i + 1];
					game.menuActionCmd2[i + 1] = t;
					t = game.menuActionCmd3[i];
					game.menuActionCmd3[i] = game.menuActionCmd3[i + 1];
					game.menuActionCmd3[i + 1] = t;
					t = game.menuActionCmd1[i];
					game.menuActionCmd1[i] = game.menuActionCmd1[i + 1];
					game.menuActionCmd1[i + 1] = t;
					sorted = false;
				}
			}
		}
	}

	// ============================================================ | input (game-thread side)

	/** Apply queued gestures and handle the pending tap, once per game tick. */
	static void processInput(client game) {
		// Idle tracking, gestures, keyboard state and the report sheet are handled even before a
		// layout exists; everything after needs one.
		trackIdle(game);
		applyGestures(game);
		updatePromptKeyboard(game);
		MobileReport.update(game);

		if (layout == null) {
			return;
		}

		// Chat scroll is applied before the click checks, and also on ticks with no press.
		applyChatScroll(game);

		// During an interface drag, drag scrolling is dropped and presses are left to the drag.
		if (game.activeInterfaceType != 0) {
			dragScroll = null;
			return;
		}
		handleDragScroll(game);

		// 0 means no press is waiting; 1 is a tap and 2 asks for the menu.
		int click = game.saveClickButton;
		if (click == 0) {
			return;
		}

		MobileLayout l = layout;
		int x = game.saveClickX, y = game.saveClickY;
		// The drag flag belongs to this press only and is cleared once read. A press that dragged
		// picks no menu row and runs no button or minimap walk.
		boolean drag = dragPress;
		dragPress = false;

		// With the menu open, a tap picks a row or just closes it.
		if (game.menuOpen) {
			if (click == 1 && !drag) {
				int row = menuRowAt(game, x, y);
				game.menuOpen = false;
				if (row != -1) {
					// Runs as a world action when the menu was built over the world.
					doMenuAction(game, row, x, y, menuRegion == R_WORLD);
				}
			} else {
				game.menuOpen = false;
			}
			pubMenu = false; // the hit test must agree before the next frame republishes it
			consumeClick(game);
			return;
		}

		// The report sheet gets the first chance at a tap while it is open.
		if (ReportAbuse.isOpen(game) && !drag && MobileReport.tap(game, l, panelVisible(game), x, y)) {
			consumeClick(game);
			return;
		}

		// HUD buttons take only plain taps; a dragged press skips them.
		if (click == 1 && !drag && handleButton(game, x, y)) {
			consumeClick(game);
			return;
		}

		// A tap on the minimap walks there.
		int region = menuRegionAt(game, x, y);
		if (region == R_MINIMAP && click == 1 && !drag) {
			boolean panel = panelVisible(game);
			// The offset is taken from the minimap centre in screen pixels.
			walkByMinimap(game, x - l.mapCx(panel), y - l.mapCy(panel));
			consumeClick(game);
			return;
		}

		// Chat, unclaimed regions, and drags that ended on a button or the minimap are consumed
		// without any action.
		if (region == R_CHAT || region == R_NONE || drag && (region == R_BUTTON || region == R_MINIMAP)) {
			consumeClick(game);
			return;
		}

		// A tap on a draggable item starts dragging it.
		if (click == 1 && game.menuActionRow > 0) {
			// When the top option's id is one of these, and its interface allows it, the press
			// starts dragging that slot instead of running the action.
			int id = game.menuActionID[game.menuActionRow - 1];
			if (id == 632 || id == 78 || id == 867 || id == 431
					|| id == 53 || id == 74 || id == 454 || id == 539 || id == 493
					|| id == 847 || id == 447 || id == 1125) {
				int slot = game.menuActionCmd2[game.menuActionRow - 1];
				int ifaceId = game.menuActionCmd3[game.menuActionRow - 1];
				RSInterface iface = RSInterface.interfaceCache[ifaceId];
				if (iface.aBoolean259 || iface.aBoolean235) {
					game.aBoolean1242 = false;
					game.anInt989 = 0;
					game.dragInterfaceID = ifaceId;
					game.dragSlot = slot;
					// The drag type starts at 2, becomes 1 if the item's parent is the open main
					// interface and 3 if it is the back dialog.
					game.activeInterfaceType = 2;
					game.dragStartX = x;
					game.dragStartY = y;
					if (RSInterface.interfaceCache[ifaceId].parentID == game.openInterfaceID) {
						game.activeInterfaceType = 1;
					}
					if (RSInterface.interfaceCache[ifaceId].parentID == game.backDialogID) {
						game.activeInterfaceType = 3;
					}
					consumeClick(game);
					return;
				}
			}
		}

		// Needs at least three rows, Cancel plus two options. Then an add-friend top option, or
		// leftClickMenuMode == 1, opens the menu instead of running the top option.
		if (click == 1 && (game.leftClickMenuMode == 1 || game.menuHasAddFriend(game.menuActionRow - 1)) && game.menuActionRow > 2) {
			click = 2; // open the menu instead of running the top option
		}

		// A press that dragged only scrolls.
		if (click == 1 && drag && (region == R_PANEL || region == R_MAIN || region == R_DIALOG)) {
			// A dragged press in the panel or main interface starts drag scrolling; the dialog
			// only consumes it.
			if (region != R_DIALOG) {
				startDragScroll(game, x, y, region);
			}
			consumeClick(game);
			return;
		}

		// A tap in the panel or main interface also arms drag scrolling, so a finger held after
		// the tap can still scroll.
		if (click == 1 && game.menuActionRow > 0) {
			if (region == R_PANEL || region == R_MAIN) {
				startDragScroll(game, x, y, region);
			}
			doMenuAction(game, game.menuActionRow - 1, x, y, region == R_WORLD);
			// With the option set, a world tap closes the side panel afterwards, but not while an
			// overlay forces it.
			if (region == R_WORLD && closePanelOnWorldTap && panelOpen
					&& game.invOverlayInterfaceID == -1) {
				panelOpen = false;
			}
		}
		// A long press, or a tap turned into 2 above, opens the menu instead.
		if (click == 2 && game.menuActionRow > 0) {
			openMenu(game);
		}
		consumeClick(game);
	}

	/**
	 * Parks the saved click far off-screen so nothing later treats it as a press inside the UI.
	 */
	private static void consumeClick(client game) {
		game.saveClickX = -1000;
		game.saveClickY = -1000;
	}

	/**
	 * Run menu action {@code index}. World actions see the click in world-buffer coordinates; the
	 * cross is then moved back to the screen position.
	 */
	private static void doMenuAction(client game, int index, int x, int y, boolean world) {
		// Non-world actions run with the click as it is.
		if (!world) {
			game.doAction(index);
			return;
		}
		MobileLayout l = layout;
		// World actions see the click in world-buffer coordinates plus 4, the offset the menu was
		// built with.
		int wx = l.toWorldX(x) + 4;
		int wy = l.toWorldY(y) + 4;
		int sx = game.saveClickX, sy = game.saveClickY;
		game.saveClickX = wx;
		game.saveClickY = wy;
		try {
			game.doAction(index);
		} finally {
			// If the action placed the cross at those world coordinates, it is moved back to the
			// screen point, since the cross is drawn in the UI buffer.
			if (game.crossX == wx && game.crossY == wy) {
				game.crossX = x;
				game.crossY = y;
			}
			game.saveClickX = sx;
			game.saveClickY = sy;
		}
	}

	// ============================================================ | button targets

	private static boolean handleButton(client game, int x, int y) {
		// Returns true when the tap was used by a HUD button; the checks follow the stacking order
		// seen on screen.
		MobileLayout l = layout;
		boolean panel = panelVisible(game);

		// The dialog wins over anything under it.
		boolean onDialog = dialogVisible(game) && x >= l.dialogX && x < l.dialogX + l.dialogW
				&& y >= l.dialogY && y < l.dialogY + l.dialogH;
		// Returning false leaves a tap on the dialog to the dialog's own menu handling.
		if (onDialog) {
			return false;
		}

		if (game.openInterfaceID != -1 && l.inClose(x, y, panel)) {
			closeWindow(game);
			return true;
		}

		// Tapping the open tab closes the panel unless an overlay forces it; any other tab opens
		// and redraws it, and a tab without an interface still swallows the tap.
		int tab = tabsHidden(game) ? -1 : l.tabAt(x, y);
		if (tab >= 0) {
			if (game.tabInterfaceIDs[tab] != -1) {
				if (panelOpen && game.tabID == tab && game.invOverlayInterfaceID == -1) {
					panelOpen = false;
				} else {
					game.tabID = tab;
					panelOpen = true;
					game.needDrawTabArea = true;
					game.tabAreaAltered = true;
				}
			}
			return true;
		}

		boolean map = !minimapHidden(game, panel);
		if (map && l.inCompass(x, y, panel)) {
			// Face north.
			game.cameraYaw = 0;
			game.anInt1186 = 0;
			game.cameraMoved = true;
			return true;
		}
		if (map && l.inGear(x, y, panel)) {
			// Without an installed platform the tap is still swallowed.
			if (Platform.isInstalled()) {
				Platform.get().openSettings();
			}
			return true;
		}

		// The hitpoints and prayer orbs swallow taps without any action.
		int orb = orbsHidden(game, panel) ? -1 : l.orbAt(x, y, panel);
		if (orb >= 0) {
			if (orb == 2) {
				toggleRun(game);
			}
			else if (orb == 3) {
				useSpecial(game);
			}
			return true;
		}

		if (windowChat(game) && (l.inWinKeyboardButton(x, y) || l.inWinChatInput(x, y))) {
			if (Platform.isInstalled()) {
				// The second argument tells the platform whether the keyboard button itself,
				// rather than the input line, was pressed.
				Platform.get().setSoftKeyboard(true, l.inWinKeyboardButton(x, y));
			}
			return true;
		}

		// The chat controls below exist only when the chat box is drawn.
		if (dialogVisible(game) || chatHidden(game)) {
			return false;
		}

		if (l.inChatToggle(x, y, chatExpanded)) {
			setChatExpanded(!chatExpanded);
			return true;
		}

		if (chatExpanded) {
			if (l.inKeyboardButton(x, y) || l.inChatInput(x, y)) {
				if (Platform.isInstalled()) {
					Platform.get().setSoftKeyboard(true, l.inKeyboardButton(x, y));
				}
				return true;
			}

			// The four mode buttons sit in the expanded chat box only.
			int b = l.chatButtonAt(x, y);
			if (b >= 0) {
				chatModeButton(game, b);
				return true;
			}
		}

		return false;
	}

	/**
	 * Any open prompt is cancelled and its state cleared before the top interfaces close.
	 */
	private static void closeWindow(client game) {
		if (game.inputDialogState != 0 || game.messagePromptRaised) {
			game.inputDialogState = 0;
			game.messagePromptRaised = false;
			game.inputTaken = true;
		}
		game.clearTopInterfaces();
	}

	// ============================================================ | chat modes

	static void chatModeButton(client game, int index) {
		// Button 3 opens the report window; public mode cycles through 0..3, private and trade
		// modes through 0..2.
		if (index == 3) {
			ReportAbuse.open(game, "");
			return;
		}
		if (index == 0) {
			game.publicChatMode = (game.publicChatMode + 1) % 4;
		} else if (index == 1) {
			game.privateChatMode = (game.privateChatMode + 1) % 3;
		} else {
			game.tradeMode = (game.tradeMode + 1) % 3;
		}
		game.aBoolean1233 = true;
		game.inputTaken = true;
		// All three modes are sent together in frame 95 after any change.
		game.stream.createFrame(95);
		game.stream.writeByte(game.publicChatMode);
		game.stream.writeByte(game.privateChatMode);
		game.stream.writeByte(game.tradeMode);
	}

	// ============================================================ | minimap "walk here"

	/** Walk to a minimap offset from its centre, rotated and scaled like the minimap itself. */
	private static void walkByMinimap(client game, int dx, int dy) {
		// Only minimap state 0 accepts walking.
		if (game.minimapState != 0 || client.myPlayer == null) {
			return;
		}

		int angle = game.cameraYaw + game.minimapRotation & 2047;
		int sin = Texture.sine[angle];
		int cos = Texture.cosine[angle];
		// Here the offset is scaled up by (minimapZoom + 256) / 256, where markMinimap scales down
		// by the same factor.
		sin = sin * (game.minimapZoom + 256) >> 8;
		cos = cos * (game.minimapZoom + 256) >> 8;
		// >> 11 combines the tables' >> 16 fixed-point shift with a factor of 32 from minimap
		// pixels to position units, the 32 markMinimap divides by.
		int ox = dy * sin + dx * cos >> 11;
		int oy = dy * cos - dx * sin >> 11;

		// >> 7 turns positions into tiles, 128 units each; the y offset is subtracted because
		// minimap offsets point up.
		int tx = client.myPlayer.x + ox >> 7;
		int ty = client.myPlayer.y - oy >> 7;
		boolean walked = game.doWalkTo(1, 0, 0, 0, client.myPlayer.smallY[0], 0, 0, ty,
				client.myPlayer.smallX[0], true, tx);
		// After a successful walk, the stream gets the minimap offset, camera yaw, minimap
		// rotation and zoom, the player position and fixed bytes.
		if (walked) {
			game.stream.writeByte(dx);
			game.stream.writeByte(dy);
			game.stream.writeWord(game.cameraYaw);
			game.stream.writeByte(57);
			game.stream.writeByte(game.minimapRotation);
			game.stream.writeByte(game.minimapZoom);
			game.stream.writeByte(89);
			game.stream.writeWord(client.myPlayer.x);
			game.stream.writeWord(client.myPlayer.y);
			game.stream.writeByte(game.anInt1264);
			game.stream.writeByte(63);
		}
	}

	// ============================================================ | run + special attack

	/** Press an interface button as if it had been clicked, through the normal doAction path. */
	private static void clickButton(client game, int id) {
		// Ids outside the cache or without an interface are ignored.
		if (id < 0 || id >= RSInterface.interfaceCache.length || RSInterface.interfaceCache[id] == null) {
			return;
		}
		RSInterface b = RSInterface.interfaceCache[id];
		// The action id is chosen from the button's action type, with 315 for any other type.
		int action = switch (b.atActionType) {
			case 4 -> 169;
			case 5 -> 646;
			case 6 -> 679;
			default -> 315;
		};
		// The button is written one past the current menu rows, capped at the last array slot, and
		// run through doAction at once.
		int slot = Math.min(game.menuActionRow, game.menuActionName.length - 1);
		game.menuActionName[slot] = b.tooltip;
		game.menuActionID[slot] = action;
		game.menuActionCmd3[slot] = id;
		game.menuActionCmd1[slot] = 0;
		game.menuActionCmd2[slot] = 0;
		game.doAction(slot);
	}

	private static boolean runOn(client game) {
		// Indexes past the end of the cache give no button and use the fallback.
		RSInterface run = BUTTON_RUN < RSInterface.interfaceCache.length ? RSInterface.interfaceCache[BUTTON_RUN] : null;
		// If the run button's first script starts with 5 and names a setting, run counts as on
		// when that setting equals requiredValues[0]. Otherwise setting 173 equal to 1 is used.
		if (run != null && run.valueIndexArray != null && run.valueIndexArray[0] != null
				&& run.valueIndexArray[0].length > 1 && run.valueIndexArray[0][0] == 5
				&& run.requiredValues != null) {
			// The setting the run button itself watches.
			return game.variousSettings[run.valueIndexArray[0][1]] == run.requiredValues[0];
		}
		return game.variousSettings[173] == 1;
	}

	private static void toggleRun(client game) {
		// When run is on, the walk button is pressed, and otherwise the run button.
		clickButton(game, runOn(game) ? BUTTON_WALK : BUTTON_RUN);
	}

	/** Special attack bar buttons across the combat tab variants. */
	private static final int[] SPECIAL_BUTTONS = { 29138, 7587, 7562, 7612, 7637, 7662, 7687, 7537, 7487,
			7462, 12311, 8481, 7788, 7512 };

	/**
	 * Linear search over the fixed button ids.
	 */
	private static boolean isSpecialButton(int id) {
		for (int s : SPECIAL_BUTTONS) {
			if (s == id) {
				return true;
			}
		}
		return false;
	}

	/** The interface holding the special attack bar in the combat tab, or null. */
	private static RSInterface specialBar(client game) {
		// The special bar is searched for under tab 0's interface.
		int root = game.tabInterfaceIDs[0];
		if (root < 0 || root >= RSInterface.interfaceCache.length) {
			return null;
		}
		return findSpecialBar(RSInterface.interfaceCache[root], 0);
	}

	/**
	 * Each container checks its own children for a special button before searching deeper, so the
	 * shallowest match on a path wins; hidden containers are skipped.
	 */
	private static RSInterface findSpecialBar(RSInterface iface, int depth) {
		if (iface == null || depth > 8 || iface.hiddenUntilMouseOver || iface.children == null) {
			return null;
		}
		for (int child : iface.children) {
			if (child >= 0 && child < RSInterface.interfaceCache.length && isSpecialButton(child)) {
				return iface;
			}
		}
		for (int child : iface.children) {
			if (child >= 0 && child < RSInterface.interfaceCache.length) {
				RSInterface r = findSpecialBar(RSInterface.interfaceCache[child], depth + 1);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * The first child of the bar that is a special button, or -1.
	 */
	private static int specialButton(RSInterface bar) {
		for (int child : bar.children) {
			if (isSpecialButton(child)) {
				return child;
			}
		}
		return -1;
	}

	/**
	 * Special energy 0-100, read off the bar: each segment moved out to x >= 100 counts 10%.
	 * -1 when there is no bar.
	 */
	private static int specialPercent(client game) {
		// Non-text children moved to x 100 or further count 10 % each: 7 moved gives 70, and the
		// result never exceeds 100.
		RSInterface bar = specialBar(game);
		if (bar == null) {
			return -1;
		}
		int moved = 0;
		for (int child : bar.children) {
			RSInterface ch = child >= 0 && child < RSInterface.interfaceCache.length
					? RSInterface.interfaceCache[child] : null;
			if (ch != null && ch.type != 4 && ch.offsetX >= 100) {
				moved++;
			}
		}
		return Math.min(100, moved * 10);
	}

	/** The bar's text turns yellow while the special attack is armed. */
	private static boolean specialActive(client game) {
		RSInterface bar = specialBar(game);
		// Armed when any text up to four levels under the bar holds the yellow colour tag.
		return bar != null && containsText(bar, "@yel@", 0);
	}

	/**
	 * Searches the text widgets in the tree down to depth 4.
	 */
	private static boolean containsText(RSInterface iface, String s, int depth) {
		if (iface == null || depth > 4) {
			return false;
		}
		if (iface.type == 4 && iface.message != null && iface.message.contains(s)) {
			return true;
		}
		if (iface.children != null) {
			for (int child : iface.children) {
				if (child >= 0 && child < RSInterface.interfaceCache.length
						&& containsText(RSInterface.interfaceCache[child], s, depth + 1)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Does nothing when no bar or no button is found.
	 */
	private static void useSpecial(client game) {
		RSInterface bar = specialBar(game);
		int id = bar == null ? -1 : specialButton(bar);
		if (id >= 0) {
			clickButton(game, id);
		}
	}

	// ============================================================ | idle

	/**
	 * Idle accounting: counts ticks without input while the client's idle time keeps rising, and
	 * after {@link #IDLE_TICKS} reports an idle time high enough to log out.
	 */
	static final class IdleRule {
		int ticks;
		boolean sent;

		/** The idle time expected on the next tick if nothing reset it. */
		private int expected = Integer.MAX_VALUE;

		/**
		 * Returns the idle time the client should use. Activity, or an idle time lower than
		 * expected, restarts the count; the first tick always restarts because expected begins at
		 * Integer.MAX_VALUE.
		 */
		int tick(int idleTime, boolean activity) {
			if (activity || idleTime < expected) {
				ticks = 0;
				sent = false;
			} else {
				ticks++;
			}
			// Past 15000 counted ticks, 4500 is reported and sent set; ticks drop by 500, so
			// another report follows 500 idle ticks later, and expected 4001 keeps the count going
			// unless the idle time falls below it.
			if (ticks > IDLE_TICKS) {
				ticks -= 500;
				sent = true;
				expected = 4001;
				return 4500;
			} else {
				// Otherwise the idle time is capped at 4000 and the next tick expects one more:
				// 120 now expects 121, and a reset to 0 restarts the count.
				idleTime = Math.min(idleTime, 4000);
				expected = idleTime + 1;
				return idleTime;
			}
		}
	}

	/**
	 * One rule instance holds the idle count across ticks.
	 */
	private static final IdleRule IDLE = new IdleRule();

	/** Roughly 5 minutes of this client's ticks. */
	static final int IDLE_TICKS = 15000;

	/**
	 * Reads the activity flag once and clears it, so one input clears one tick's count.
	 */
	private static void trackIdle(client game) {
		boolean activity = MobileUi.activity;
		if (activity) {
			MobileUi.activity = false;
		}
		game.idleTime = IDLE.tick(game.idleTime, activity);
		idleLogout = IDLE.sent;
		// While sent, the value is raised to at least 2.
		if (IDLE.sent && game.anInt1011 < 2) {
			game.anInt1011 = 2;
		}
	}

	// ============================================================ | gestures

	/** Apply the whole part of the queued camera rotation, keeping the fraction for later. */
	private static void applyGestures(client game) {
		// The whole part is taken under the lock and the fraction left: -22.7 applies -22 and
		// keeps -0.7.
		float yaw, pitch;
		synchronized (LOCK) {
			yaw = pendingYaw;
			pitch = pendingPitch;
			int iy = (int) yaw;
			int ip = (int) pitch;
			pendingYaw = yaw - iy;
			pendingPitch = pitch - ip;
			yaw = iy;
			pitch = ip;
		}
		if (yaw != 0f || pitch != 0f) {
			// Yaw wraps: 10 - 22 gives -12, masked to 2036; pitch is clamped to 128..383, the
			// range renderWorld keeps for shake too.
			game.cameraYaw = game.cameraYaw + (int) yaw & 2047;
			int p = game.cameraPitch + (int) pitch;
			game.cameraPitch = Math.max(128, Math.min(383, p));
			game.cameraMoved = true;
		}
	}

	/**
	 * Last seen main interface id, used to detect windows opening and closing.
	 */
	private static int lastMainInterface = -1;
	private static boolean spritesNormalised;
	/**
	 * Cached span tables for drawDownscaled, rebuilt when the source or destination size changes.
	 */
	private static Spans downCols, downRows;

	/** Show or hide the soft keyboard as prompts and the report window open and close. */
	private static void updatePromptKeyboard(client game) {
		// Runs on any change of main interface: a report window opening is announced, a window
		// opening from none without a prompt hides a shown keyboard, and a report window closing
		// is announced.
		if (game.openInterfaceID != lastMainInterface) {
			boolean wasReport = lastMainInterface != -1 && lastMainInterface == game.reportAbuseInterfaceID;
			if (ReportAbuse.isOpen(game)) {
				MobileReport.opened(game);
			} else if (lastMainInterface == -1 && !promptOpen(game) && Platform.isInstalled()) {
				// keyboardPx is read under LOCK, where the launcher writes it.
				synchronized (LOCK) {
					if (keyboardPx > 0) {
						Platform.get().setSoftKeyboard(false, false);
					}
				}
			}
			if (wasReport) {
				MobileReport.closed();
			}
			lastMainInterface = game.openInterfaceID;
		}
		boolean open = promptOpen(game);
		// On prompt edges the keyboard is shown when a prompt opens and hidden when it closes, but
		// only if a prompt showed it.
		if (open != promptWasOpen) {
			promptWasOpen = open;
			if (Platform.isInstalled()) {
				if (open) {
					keyboardShownForPrompt = true;
					Platform.get().setSoftKeyboard(true, false);
				} else if (keyboardShownForPrompt) {
					keyboardShownForPrompt = false;
					Platform.get().setSoftKeyboard(false, false);
				}
			}
		}
	}

	// ============================================================ | drag scrolling

	private static void startDragScroll(client game, int x, int y, int region) {
		// Panel scrolling keeps screen scale 1; main interface scrolling maps the press into
		// interface space and stores its scale to convert later finger movement.
		MobileLayout l = layout;
		RSInterface root;
		if (region == R_PANEL) {
			root = game.invOverlayInterfaceID != -1 ? RSInterface.interfaceCache[game.invOverlayInterfaceID]
					: RSInterface.interfaceCache[game.tabInterfaceIDs[game.tabID]];
			// dragScroll is null when nothing scrollable is under the finger, and handleDragScroll
			// then does nothing.
			dragScroll = findScrollable(root, l.panelX - 4, l.panelY - 1, x, y, 0, 0);
			dragScrollY = y;
			dragScrollScale = 1f;
			return;
		}
		boolean panel = panelVisible(game);
		root = RSInterface.interfaceCache[game.openInterfaceID];
		dragScroll = findScrollable(root, 0, 0, l.toMainX(x, panel), l.toMainY(y, panel), 0, 0);
		dragScrollY = y;
		dragScrollScale = l.mainScale(panel);
	}

	/** The innermost scrollable container under (x,y), or null. */
	private static RSInterface findScrollable(RSInterface iface, int ix, int iy, int x, int y, int scroll, int depth) {
		// Among siblings the last hit wins, and a scrollable inside one wins over its parent; a
		// container counts as scrollable when scrollMax exceeds its height.
		if (iface == null || iface.type != 0 || iface.children == null || depth > 8) {
			return null;
		}
		RSInterface found = null;
		for (int i = 0; i < iface.children.length; i++) {
			RSInterface ch = RSInterface.interfaceCache[iface.children[i]];
			if (ch != null && ch.type == 0) {
				int cx = iface.childX[i] + ix + ch.offsetX;
				int cy = iface.childY[i] + iy - scroll + ch.offsetY;
				if (x >= cx && y >= cy && x < cx + ch.width && y < cy + ch.height) {
					if (ch.scrollMax > ch.height) {
						found = ch;
					}
					RSInterface deeper = findScrollable(ch, cx, cy, x, y, ch.scrollPosition, depth + 1);
					if (deeper != null) {
						found = deeper;
					}
				}
			}
		}
		return found;
	}

	private static void handleDragScroll(client game) {
		RSInterface s = dragScroll;
		if (s == null) {
			return;
		}
		// Lifting the finger ends the drag scroll.
		if (game.mouseButton == 0) {
			dragScroll = null;
			return;
		}
		// The finger's rise since the last step becomes interface pixels: 30 px up at scale 0.75
		// scrolls 40 further; dragScrollY moves only when a whole step applies, so small moves add
		// up.
		int dy = Math.round((dragScrollY - game.mouseY) / dragScrollScale);
		if (dy != 0) {
			dragScrollY = game.mouseY;
			int pos = s.scrollPosition + dy;
			// Clamped to 0..scrollMax - height, and to 0 when the content fits.
			pos = Math.max(0, Math.min(Math.max(0, s.scrollMax - s.height), pos));
			if (pos != s.scrollPosition) {
				s.scrollPosition = pos;
				// The tab area is redrawn so a scrolled panel shows its new position.
				game.needDrawTabArea = true;
			}
		}
	}

	// ============================================================ | chat scrolling

	private static void applyChatScroll(client game) {
		float d;
		synchronized (LOCK) {
			// The pending amount is taken and cleared under the lock.
			d = pendingChatScroll;
			pendingChatScroll = 0;
		}

		// A new message or typing snaps the history back to the newest line.
		String top = game.chatMessages[0];
		String input = game.inputString == null ? "" : game.inputString;
		// A new object in slot 0, or changed input text, snaps to the newest line and drops any
		// partial scroll.
		if (top != lastChatTop || !input.equals(lastChatInput)) {
			lastChatTop = top;
			lastChatInput = input;
			game.chatScrollPosition = 0;
			chatScrollRest = 0;
		}

		if (d == 0) {
			return;
		}

		chatScrollRest += d;
		// Only whole line heights scroll; 2.5 line heights moves 2 lines and keeps half a line,
		// and a positive delta increases the skip.
		int lines = (int) (chatScrollRest / MobileLayout.CHAT_LINE);
		if (lines == 0) {
			return;
		}
		chatScrollRest -= lines * MobileLayout.CHAT_LINE;

		// Scroll stays between 0 and the lines beyond one box: 40 lines with 10 visible allow
		// 0..30. chatScrollPosition holds the value in pixels, always a multiple of 14.
		int max = Math.max(0, chatTotalLines - layout.chatLines);
		// chatScrollPosition is read back in lines, clamped, and stored in pixels.
		int now = game.chatScrollPosition / 14;
		now = Math.max(0, Math.min(max, now + lines));
		game.chatScrollPosition = now * 14;
	}

	// ============================================================ | small drawing primitives

	/** Copy an opaque buffer into the UI buffer. */
	private static void blit(int[] src, int w, int h, int x, int y) {
		// Copies rows clipped to the UI buffer, clearing the top byte so every copied pixel is
		// opaque.
		MobileLayout l = layout;
		for (int row = 0; row < h; row++) {
			int dy = y + row;
			if (dy < 0 || dy >= l.uiH) {
				continue;
			}
			int x0 = Math.max(0, x), x1 = Math.min(l.uiW, x + w);
			int si = row * w + (x0 - x), di = dy * l.uiW + x0;
			for (int dx = x0; dx < x1; dx++) {
				ui[di++] = src[si++] & 0xFFFFFF;
			}
		}
	}

	/**
	 * Once per session, rewrite sprite pixels so that 0 is transparent and everything else opaque
	 * RGB: -1 becomes 0, and alpha bits are stripped (a colour that would then read 0 becomes 1).
	 */
	private static void normaliseSprites(client game) {
		// Runs once for the life of the flag; the identity map skips a sprite reached through
		// several references.
		if (spritesNormalised) {
			return;
		}
		spritesNormalised = true;
		IdentityHashMap<Sprite, Boolean> done = new IdentityHashMap<>();
		Sprite[] single = { game.compass, game.scrollBarUp, game.scrollBarDown, game.mapEdge, game.multiWay,
				game.duelWay, game.mapFlag, game.mapMarker, game.mapDotItem, game.mapDotNPC, game.mapDotPlayer,
				game.mapDotFriend, game.mapDotTeam };
		for (Sprite s : single) {
			normalise(s, done);
		}
		Sprite[][] arrays = { game.modIcons, game.crosses, game.hitMarks, game.headIcons, game.headIcons2,
				game.headIcons3, game.mapFunctions };
		for (Sprite[] arr : arrays) {
			if (arr != null) {
				for (Sprite s : arr) {
					normalise(s, done);
				}
			}
		}
		if (RSInterface.interfaceCache != null) {
			for (RSInterface i : RSInterface.interfaceCache) {
				if (i != null) {
					normalise(i.disabledSprite, done);
					normalise(i.enabledSprite, done);
					if (i.sprites != null) {
						for (Sprite s : i.sprites) {
							normalise(s, done);
						}
					}
				}
			}
		}
	}

	private static void normalise(Sprite s, IdentityHashMap<Sprite, Boolean> done) {
		if (s == null || s.myPixels == null || done.put(s, Boolean.TRUE) != null) {
			return;
		}
		int[] p = s.myPixels;
		for (int i = 0; i < p.length; i++) {
			int v = p[i];
			// -1 becomes 0, which reads as transparent; other pixels with alpha bits keep only
			// their RGB, and one that would then read 0, such as 0xFF000000, becomes 1 so it stays
			// visible.
			if (v == -1) {
				p[i] = 0;
			} else if (v != 0 && v >>> 24 != 0) {
				v &= 0xffffff;
				p[i] = v == 0 ? 1 : v;
			}
		}
	}

	/** Nearest-neighbour scale of a sprite into the UI buffer, optionally dimmed. */
	private static void drawScaled(int[] src, int sw, int sh, int x, int y, int w, int h, boolean dim) {
		// Nearest-neighbour: 32 source rows into 48 maps row 47 to source row 31; source 0 pixels
		// are skipped, and dimming halves each channel.
		MobileLayout l = layout;
		for (int row = 0; row < h; row++) {
			int dy = y + row;
			if (dy < 0 || dy >= l.uiH) {
				continue;
			}
			int sy = row * sh / h;
			for (int col = 0; col < w; col++) {
				int dx = x + col;
				if (dx >= 0 && dx < l.uiW) {
					int p = src[sy * sw + col * sw / w];
					if (p != 0) {
						if (dim) {
							p = p >> 1 & 0x7f7f7f;
						}
						ui[dy * l.uiW + dx] = p & 0xffffff;
					}
				}
			}
		}
	}

	/** For each destination pixel, the source pixels it covers and the edge weights (256 = whole). */
	private static final class Spans {
		/**
		 * Example with 5 source pixels into 2: pixel 0 covers sources 0..2 weighted 256, 256, 128,
		 * and pixel 1 covers 2..4 weighted 128, 256, 256.
		 */
		final int[] first;
		final int[] count;
		final int[] wFirst;
		final int[] wLast;
		final int src;

		Spans(int src, int dst) {
			this.src = src;
			first = new int[dst];
			count = new int[dst];
			wFirst = new int[dst];
			wLast = new int[dst];
			for (int d = 0; d < dst; d++) {
				// The small epsilon keeps an exact boundary from pulling in one more source pixel:
				// an end of 2.0 gives i1 = 2, not 3.
				double start = (double) d * src / dst;
				double end = Math.min(src, (double) (d + 1) * src / dst);
				int i0 = (int) Math.floor(start);
				// Every destination covers at least one source pixel, and edge weights are at
				// least 1.
				int i1 = Math.max(i0 + 1, Math.min(src, (int) Math.ceil(end - 1e-09)));
				first[d] = i0;
				count[d] = i1 - i0;
				if (i1 - i0 == 1) {
					wFirst[d] = 256;
					wLast[d] = 256;
				} else {
					wFirst[d] = Math.max(1, (int) Math.round((i0 + 1 - start) * 256.0));
					wLast[d] = Math.max(1, (int) Math.round((end - (i1 - 1)) * 256.0));
				}
			}
		}

		/**
		 * Only the first and last covered source pixels can be partial; interior ones weigh 256.
		 */
		int weight(int d, int i) {
			return i == 0 ? wFirst[d] : i == count[d] - 1 ? wLast[d] : 256;
		}
	}

	/** Area-averaged downscale of a buffer with inverted alpha, blended over the UI buffer. */
	private static void drawDownscaled(int[] src, int sw, int sh, int x, int y, int dw, int dh) {
		// Span tables are reused while the sizes match, which is the normal case for the fixed
		// main and dialog buffers.
		MobileLayout l = layout;
		if (downCols == null || downCols.src != sw || downCols.first.length != dw) {
			downCols = new Spans(sw, dw);
		}
		if (downRows == null || downRows.src != sh || downRows.first.length != dh) {
			downRows = new Spans(sh, dh);
		}
		Spans cols = downCols, rows = downRows;
		for (int row = 0; row < dh; row++) {
			int dy = y + row;
			if (dy < 0 || dy >= l.uiH) {
				continue;
			}
			int rn = rows.count[row];
			int r0 = rows.first[row];
			for (int col = 0; col < dw; col++) {
				int dx = x + col;
				if (dx < 0 || dx >= l.uiW) {
					continue;
				}
				int cn = cols.count[col];
				int c0 = cols.first[col];
				long wsum = 0L, sa = 0L, sr = 0L, sg = 0L, sb = 0L;
				for (int j = 0; j < rn; j++) {
					int wy = rows.weight(row, j);
					int base = (r0 + j) * sw + c0;
					for (int i = 0; i < cn; i++) {
						int w = cols.weight(col, i) * wy;
						wsum += w;
						int p = src[base + i];
						// Inverted alpha: a top byte of 0 gives a = 255; TRANSPARENT gives 0 and
						// adds weight without colour.
						int a = 255 - (p >>> 24);
						if (a != 0) {
							long wa = (long) w * a;
							sa += wa;
							sr += wa * (p >> 16 & 0xff);
							sg += wa * (p >> 8 & 0xff);
							sb += wa * (p & 0xff);
						}
					}
				}
				if (sa != 0L && wsum != 0L) {
					// Colour is averaged by weight times alpha so transparent pixels do not darken
					// it; half the weight opaque red and half transparent gives pure red at alpha
					// 128.
					int alpha = (int) Math.min(255L, (sa + wsum / 2L) / wsum);
					int rgb = (int) (sr / sa) << 16 | (int) (sg / sa) << 8 | (int) (sb / sa);
					int i = dy * l.uiW + dx;
					ui[i] = over(ui[i], rgb, alpha);
				}
			}
		}
	}

	/**
	 * An opaque fill, which over stores as plain RGB.
	 */
	private static void fillRect(int x, int y, int w, int h, int rgb) {
		blendRect(x, y, w, h, rgb, 255);
	}

	/**
	 * Four 1 px edges; the corners are written twice, which an opaque colour leaves unchanged.
	 */
	private static void frameRect(int x, int y, int w, int h, int rgb) {
		fillRect(x, y, w, 1, rgb);
		fillRect(x, y + h - 1, w, 1, rgb);
		fillRect(x, y, 1, h, rgb);
		fillRect(x + w - 1, y, 1, h, rgb);
	}

	/**
	 * Clipped to the UI buffer; every covered pixel goes through over.
	 */
	static void blendRect(int x, int y, int w, int h, int rgb, int alpha) {
		MobileLayout l = layout;
		int x0 = Math.max(0, x), y0 = Math.max(0, y);
		int x1 = Math.min(l.uiW, x + w), y1 = Math.min(l.uiH, y + h);
		for (int py = y0; py < y1; py++) {
			int i = py * l.uiW + x0;
			for (int px = x0; px < x1; px++, i++) {
				ui[i] = over(ui[i], rgb, alpha);
			}
		}
	}

	/**
	 * Blend {@code rgb} at {@code alpha} over a UI pixel. UI pixels store inverted alpha in the top
	 * byte (0 = opaque), so an untouched transparent pixel takes the colour with its alpha.
	 */
	static int over(int dst, int rgb, int alpha) {
		// At 255 the result is opaque with a top byte of 0; at 0 or below the pixel is unchanged.
		if (alpha >= 255) {
			return rgb & 0xffffff;
		}
		if (alpha <= 0) {
			return dst;
		}
		int da = 255 - (dst >>> 24);
		// An empty pixel takes the colour with this alpha, stored inverted.
		if (da == 0) {
			return (255 - alpha) << 24 | (rgb & 0xffffff);
		}
		int na = 255 - alpha;
		// Source-over: a white pixel at alpha 128 over opaque black gives outA = 128 + 255 * 127 /
		// 255 = 255 and r = 255 * 128 / 255 = 128, opaque.
		int outA = alpha + da * na / 255;
		int r = ((rgb >> 16 & 0xff) * alpha + (dst >> 16 & 0xff) * da * na / 255) / outA;
		int g = ((rgb >> 8 & 0xff) * alpha + (dst >> 8 & 0xff) * da * na / 255) / outA;
		int b = ((rgb & 0xff) * alpha + (dst & 0xff) * da * na / 255) / outA;
		return (255 - outA) << 24 | r << 16 | g << 8 | b;
	}

	private static void fillCircle(int cx, int cy, int r, int rgb, int alpha) {
		MobileLayout l = layout;
		for (int dy = -r; dy <= r; dy++) {
			int y = cy + dy;
			if (y < 0 || y >= l.uiH) {
				continue;
			}
			// Half-widths for r = 2: sqrt(4.5) gives 2 at dy 0, sqrt(3.5) gives 1 at dy 1,
			// sqrt(0.5) gives 0 at dy 2.
			int half = (int) Math.floor(Math.sqrt(r * r - dy * dy + 0.5));
			for (int x = Math.max(0, cx - half); x <= Math.min(l.uiW - 1, cx + half); x++) {
				ui[y * l.uiW + x] = over(ui[y * l.uiW + x], rgb, alpha);
			}
		}
	}

	/** Fill the rows of a circle at or below {@code top}, opaque. */
	private static void fillCircleBelow(int cx, int cy, int r, int top, int rgb) {
		// Writes the colour as it is, so callers pass a colour whose top byte is 0, which is
		// opaque.
		MobileLayout l = layout;
		for (int dy = -r; dy <= r; dy++) {
			int y = cy + dy;
			if (y < top || y < 0 || y >= l.uiH) {
				continue;
			}
			int half = (int) Math.floor(Math.sqrt(r * r - dy * dy + 0.5));
			for (int x = Math.max(0, cx - half); x <= Math.min(l.uiW - 1, cx + half); x++) {
				ui[y * l.uiW + x] = rgb;
			}
		}
	}

	private static void ring(int cx, int cy, int outer, int inner, int rgb, int alpha) {
		MobileLayout l = layout;
		// r * r + r stands in for the square of r + 0.5: with outer 3 and inner 2, squared
		// distances 7..12 are in the ring, so (2,2) at 8 is in and (2,1) at 5 is not.
		int oo = outer * outer + outer;
		int ii = inner * inner + inner;
		for (int dy = -outer; dy <= outer; dy++) {
			int y = cy + dy;
			if (y < 0 || y >= l.uiH) {
				continue;
			}
			for (int dx = -outer; dx <= outer; dx++) {
				int d = dx * dx + dy * dy;
				int x = cx + dx;
				if (d <= oo && d > ii && x >= 0 && x < l.uiW) {
					ui[y * l.uiW + x] = over(ui[y * l.uiW + x], rgb, alpha);
				}
			}
		}
	}

	/** Draw a glyph centred on (cx,cy) with a one-pixel dark shadow. */
	private static void drawIcon(String[] rows, int cx, int cy, int rgb) {
		// The shadow pass at (1,1) goes first so the glyph pass covers it; a 9 by 8 glyph starts 4
		// px left of and 4 px above the centre.
		int h = rows.length;
		int w = rows[0].length();
		int x0 = cx - w / 2, y0 = cy - h / 2;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (rows[y].charAt(x) == 'X') {
					fillRect(x0 + x + 1, y0 + y + 1, 1, 1, 0x0E0C09);
				}
			}
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (rows[y].charAt(x) == 'X') {
					fillRect(x0 + x, y0 + y, 1, 1, rgb);
				}
			}
		}
	}
}
