package com.alnenex.client;

import com.alnenex.client.platform.GameSurface;
import com.alnenex.client.platform.InputSink;
import com.alnenex.client.platform.DecodedImage;
import com.alnenex.client.platform.Platform;
import com.alnenex.client.platform.TextLine;
import com.alnenex.client.sign.signlink;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The game core: the game thread, the title and login screen, the connection, the game loop,
 * the desktop screen, input, menus, interfaces and chat.
 */
public final class client implements InputSink
{
	static final int MAX_PLAYERS = 2048;

	/**
	 * One game tick: 50 a second, the pace the countdowns and the idle timer count in.
	 */
	static final int TICK_MS = 20;

	/**
	 * Static state for a fresh game in this JVM: high detail, and no player of an earlier game.
	 */
	public static void prepareForLaunch()
	{
		lowMem = false;
		myPlayer = null;
		loopCycle = 0;
	}

	/**
	 * Starts the game thread, which loads the cache, shows the title screen and runs the game.
	 * Only one game runs in a JVM; a second one shows the "already running" screen.
	 */
	public void startGame(GameSurface surface)
	{
		graphics = surface;
		synchronized (client.class)
		{
			rsAlreadyLoaded = running;
			running = true;
		}
		if (rsAlreadyLoaded)
		{
			showErrorScreen();
			return;
		}
		gameThread = new Thread(this::run, "game");
		gameThread.start();
	}

	private void run()
	{
		try
		{
			graphics.drawLoadingBar(0, "Starting up", true);
			if (!load())
			{
				loadingError = true;
				showErrorScreen();
				waitForClose();
				return;
			}
			loadTitleScreen();
			if (ClientConfig.devAutoLoginUser != null)
				login(ClientConfig.devAutoLoginUser, ClientConfig.devAutoLoginPassword);
			mainLoop();
		}
		catch (InterruptedException e)
		{
			return;
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			genericLoadingError = true;
			showErrorScreen();
			waitForClose();
			return;
		}
		finally
		{
			synchronized (client.class)
			{
				running = false;
			}
		}
	}

	/**
	 * Ticks and draws 50 times a second until the window closes, then leaves the game and ends
	 * the program.
	 */
	void mainLoop() throws InterruptedException
	{
		long next = System.currentTimeMillis(), second = next;
		int frames = 0;
		while (!closing)
		{
			tick();
			processDrawing();
			frames++;
			if (System.currentTimeMillis() - second >= 1000)
			{
				fps = frames;
				frames = 0;
				second += 1000;
			}
			next += TICK_MS;
			long wait = next - System.currentTimeMillis();
			if (wait > 0)
				Thread.sleep(wait);
			else if (wait < -1000)
				next = System.currentTimeMillis();
		}
		leaveGame();
		Platform.get().exit();
	}

	private void waitForClose()
	{
		while (!closing)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
		Platform.get().exit();
	}

	/**
	 * Reads the game cache, stepping the loading bar; false, with loadingError set, when it cannot
	 * be read.
	 */
	boolean load()
	{
		String what = "the game cache";
		try
		{
			java.io.File dir = new java.io.File(com.alnenex.client.sign.signlink.cachedir());
			what = "the fonts (archive " + FONT_ARCHIVE + " of main_file_cache)";
			graphics.drawLoadingBar(5, "Loading fonts", false);
			StreamLoader fontArchive = cacheArchive(FONT_ARCHIVE);
			smallTextDrawingArea = new TextDrawingArea(fontArchive.getDataForName("small"));
			regularTextDrawingArea = new TextDrawingArea(fontArchive.getDataForName("regular"));
			chatTextDrawingArea = new TextDrawingArea(fontArchive.getDataForName("bold"));
			plainTextDrawingArea = new TextDrawingArea(fontArchive.getDataForName("plain"));
			TextDrawingArea[] fonts = { smallTextDrawingArea, regularTextDrawingArea, chatTextDrawingArea,
				plainTextDrawingArea };

			what = "the version list (archive " + VERSION_ARCHIVE + " of main_file_cache)";
			graphics.drawLoadingBar(15, "Loading the version list", false);
			OnDemandFetcher fetcher = new OnDemandFetcher();
			fetcher.readVersions(cacheArchive(VERSION_ARCHIVE));
			onDemandFetcher = fetcher;

			what = "the sprites (Images.dat)";
			graphics.drawLoadingBar(25, "Loading sprites", false);
			loadSprites();

			what = "the interfaces (archive " + INTERFACE_ARCHIVE + " of main_file_cache)";
			graphics.drawLoadingBar(50, "Loading interfaces", false);
			StreamLoader interfaces = cacheArchive(INTERFACE_ARCHIVE);
			RSInterface.unpack(interfaces, fonts);
			Unpack.buildClanInterface(interfaces, fonts);
			PrayerInterfaceData.loadPrayerInterface(interfaces, fonts);
			ObjectRotation.loadSpecBar(interfaces, fonts);

			what = "the animations (anim/)";
			graphics.drawLoadingBar(70, "Loading animations", false);
			java.io.File[] anims = new java.io.File(dir, "anim").listFiles((d, name) -> name.endsWith(".dat"));
			if (anims == null || anims.length == 0)
				throw new java.io.IOException("no anim/*.dat files");
			java.util.Arrays.sort(anims);
			AnimFrame.all = new AnimFrame[65536];
			for (java.io.File f : anims)
			{
				what = "the animation file anim/" + f.getName();
				AnimFrames.add(java.nio.file.Files.readAllBytes(f.toPath()));
			}

			what = "the models (pali_cache)";
			graphics.drawLoadingBar(85, "Loading models", false);
			CacheFile models = new CacheFile(new java.io.File(dir, "pali_cache.dat"),
				new java.io.File(dir, "pali_cache.idx"));
			int baseModels = fetcher.versions[0].length;
			Model.modelHeaders = new ModelHeader[Math.max(baseModels, models.NumberOfFiles)];
			PaliModels.open(models, baseModels);

			graphics.drawLoadingBar(100, "Loaded", false);
			return true;
		}
		catch (Exception e)
		{
			loadingError = true;
			System.out.println("[cache] " + what + " could not be read: "
				+ (e.getMessage() != null ? e.getMessage() : e.toString()));
			return false;
		}
	}

	/**
	 * The archives of main_file_cache's store 0 that load reads; GameAudio reads the sound
	 * effects from archive 8.
	 */
	private static final int FONT_ARCHIVE = 1;
	private static final int INTERFACE_ARCHIVE = 3;
	private static final int VERSION_ARCHIVE = 5;

	private static StreamLoader cacheArchive(int id) throws java.io.IOException
	{
		byte[] data = GameAudio.cacheFile(0, id);
		if (data == null)
			throw new java.io.IOException("missing or damaged");
		return new StreamLoader(data);
	}

	/**
	 * The sprite fields, from Images.dat by name and index.
	 */
	private void loadSprites() throws java.io.IOException
	{
		topTabStrip = Sprite.fromImages("tabstrip", 0);
		bottomTabStrip = Sprite.fromImages("tabstrip", 1);
		compass = Sprite.fromImages("compass", 0);
		mapEdge = Sprite.fromImages("mapedge", 0);
		mapDotItem = Sprite.fromImages("mapdots", 0);
		mapDotNPC = Sprite.fromImages("mapdots", 1);
		mapDotPlayer = Sprite.fromImages("mapdots", 2);
		mapDotFriend = Sprite.fromImages("mapdots", 3);
		mapDotTeam = Sprite.fromImages("mapdots", 4);
		mapFlag = Sprite.fromImages("mapmarker", 0);
		mapMarker = Sprite.fromImages("mapmarker", 1);
		scrollBarUp = Sprite.fromImages("scrollbar", 0);
		scrollBarDown = Sprite.fromImages("scrollbar", 1);
		multiWay = Sprite.fromImages("overlay", 0);
		duelWay = Sprite.fromImages("overlay", 1);
		minimapImage = Sprite.fromImages("minimap", 0);
		crosses = spriteRow("cross", 8);
		headIcons = spriteRow("headicons", 8);
		hitMarks = spriteRow("hitmarks", 4);
		mapFunctions = spriteRow("mapfunction", 4);
		modIcons = java.util.Arrays.copyOf(spriteRow("modicons", 3), RankIcons.COUNT);
		RankIcons.prepare(modIcons);
		Sprite stone = Sprite.fromImages("redstone", 0);
		redStone1 = redStone2 = redStone3 = redStone4 = redStone5 = redStone6 = redStone7 = stone;
		redStone8 = redStone9 = redStone10 = redStone11 = redStone12 = redStone13 = redStone14 = stone;
	}

	private static Sprite[] spriteRow(String name, int count) throws java.io.IOException
	{
		Sprite[] row = new Sprite[count];
		for (int i = 0; i < count; i++)
			row[i] = Sprite.fromImages(name, i);
		return row;
	}

	public void mousePressed(int x, int y, boolean rightButton)
	{
		idleTime = 0;
		mouseX = x;
		mouseY = y;
		mouseButton = rightButton ? 2 : 1;
		clickX = x;
		clickY = y;
		clickButton = mouseButton;
	}

	public void mouseReleased(int x, int y)
	{
		idleTime = 0;
		mouseButton = 0;
	}

	public void mouseMoved(int x, int y)
	{
		idleTime = 0;
		mouseX = x;
		mouseY = y;
	}

	public void mouseDragged(int x, int y)
	{
		idleTime = 0;
		mouseX = x;
		mouseY = y;
	}

	public void mouseExited()
	{
		mouseX = -1;
		mouseY = -1;
	}

	/**
	 * Queues the key for the game thread: Backspace, Tab, Enter, the printable characters, and
	 * Escape while the message prompt is up.
	 */
	public void keyPressed(int keyCode, int keyChar)
	{
		idleTime = 0;
		int key = keyCode == 8 || keyCode == 9 || keyCode == 10 || keyCode == 27 && messagePromptRaised ? keyCode
			: keyChar >= 32 && keyChar < 127 ? keyChar : -1;
		if (key < 0)
			return;
		synchronized (keyQueue)
		{
			if ((keyWrite + 1 & 127) != keyRead)
			{
				keyQueue[keyWrite] = key;
				keyWrite = keyWrite + 1 & 127;
			}
		}
	}

	public void keyReleased(int keyCode, int keyChar)
	{
	}

	/**
	 * Every frame is drawn whole, 50 times a second, so a surface shown again is redrawn by the
	 * next frame.
	 */
	public void focusGained()
	{
	}

	public void focusLost()
	{
		mouseButton = 0;
	}

	public void surfaceExposed()
	{
	}

	/**
	 * The window is closing: the game thread leaves the game and ends the program. With no game
	 * thread, the program ends at once.
	 */
	public void closeRequested()
	{
		closing = true;
		Thread t = gameThread;
		if (t == null || !t.isAlive())
			Platform.get().exit();
	}

	/**
	 * The next queued key, or -1.
	 */
	private int readChar()
	{
		synchronized (keyQueue)
		{
			if (keyRead == keyWrite)
				return -1;
			int k = keyQueue[keyRead];
			keyRead = keyRead + 1 & 127;
			return k;
		}
	}

	// ------------------------------------------------------------------ the game loop

	void tick()
	{
		loopCycle++;
		saveClickButton = clickButton;
		saveClickX = clickX;
		saveClickY = clickY;
		clickButton = 0;
		if (!loggedIn)
			processLoginInput();
		else
		{
			readPackets();
			if (loggedIn)
				processGameTick();
		}
		GameAudio.tick(this);
		flushStream();
	}

	void processDrawing()
	{
		if (MobileUi.active)
		{
			MobileUi.processDrawing(this);
			return;
		}
		if (rsAlreadyLoaded || loadingError || genericLoadingError)
			showErrorScreen();
		else if (!loggedIn)
			drawLoginScreen(false);
		else
			drawGameScreen();
	}

	// ------------------------------------------------------------------ the title screen

	void loadTitleScreen()
	{
		titleBox = titleSprite("titlebox.png");
		titleLogo = titleSprite("MiscGraphics_2.png");
		titleFlame = titleSprite("MiscGraphics_3.png");
		titleBorderTop = titleSprite("SteelBorder2_0.png");
		titleBorderBottom = titleSprite("SteelBorder2_1.png");
		titleProducer = new RSImageProducer(GameSurface.GAME_WIDTH, GameSurface.GAME_HEIGHT, graphics);
		gameProducer = new RSImageProducer(GameSurface.GAME_WIDTH, GameSurface.GAME_HEIGHT, graphics);
		worldProducer = new RSImageProducer(512, 334, null);
		tabAreaProducer = new RSImageProducer(190, 261, null);
		chatAreaProducer = new RSImageProducer(479, 96, null);
		File theme = new File(signlink.cachedir() + "Music.dat");
		if (theme.isFile())
			GameAudio.startTheme(theme);
	}

	/**
	 * A picture of the title screen from the cache folder, or null when it cannot be read.
	 */
	private static Sprite titleSprite(String name)
	{
		try
		{
			byte[] data = Files.readAllBytes(new File(signlink.cachedir() + name).toPath());
			DecodedImage img = Platform.get().imageDecoder().decode(data);
			if (img == null)
				return null;
			Sprite s = new Sprite(img.width, img.height);
			System.arraycopy(img.pixels, 0, s.myPixels, 0, img.width * img.height);
			return s;
		}
		catch (IOException e)
		{
			System.out.println("[title] " + name + " could not be read: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The title box: on state 0 a welcome and a "Log in" button, on state 2 the name and password
	 * fields, the messages and the "Log in" button.
	 */
	void drawLoginScreen(boolean full)
	{
		if (titleProducer == null)
			return;
		titleProducer.initDrawingArea();
		DrawingArea.fillRect(GameSurface.GAME_HEIGHT, 0, 0, 0x1a140e, GameSurface.GAME_WIDTH);
		if (titleBorderTop != null)
			titleBorderTop.drawSprite((GameSurface.GAME_WIDTH - titleBorderTop.myWidth) / 2, 0);
		if (titleBorderBottom != null)
			titleBorderBottom.drawSprite((GameSurface.GAME_WIDTH - titleBorderBottom.myWidth) / 2, GameSurface.GAME_HEIGHT - titleBorderBottom.myHeight);
		if (titleLogo != null)
			titleLogo.drawSprite((GameSurface.GAME_WIDTH - titleLogo.myWidth) / 2, 40);
		if (titleFlame != null)
		{
			titleFlame.drawSprite(60, 200);
			titleFlame.drawSprite(705 - titleFlame.myWidth, 200);
		}
		int bx = 202, by = 171;
		if (titleBox != null)
			titleBox.drawSprite(bx, by);
		else
			DrawingArea.fillRect(200, by, bx, 0x3b2f21, 360);
		TextDrawingArea f = chatTextDrawingArea;
		if (f != null)
		{
			int cx = 382;
			if (loginScreenState == 0)
			{
				f.drawText(0xffff00, "Welcome to AlneNex", by + 80, cx);
				drawButton(f, cx, by + 120, "Log in");
			}
			else
			{
				int y = by + 50;
				if (loginMessage1.length() > 0)
				{
					f.drawText(0xffff00, loginMessage1, y - 15, cx);
					f.drawText(0xffff00, loginMessage2, y, cx);
				}
				else
					f.drawText(0xffff00, loginMessage2, y - 7, cx);
				y += 30;
				String cursor = loopCycle % 40 < 20 ? "@yel@|" : "";
				f.drawTextLeft(true, cx - 90, 0xffffff,
					"Username: " + loginName + (loginScreenCursorPos == 0 ? cursor : ""), y);
				y += 15;
				f.drawTextLeft(true, cx - 88, 0xffffff,
					"Password: " + "*".repeat(loginPassword.length()) + (loginScreenCursorPos == 1 ? cursor : ""), y);
				drawButton(f, cx, by + 150, "Log in");
			}
		}
		titleProducer.drawGraphics(0, 0);
	}

	private static void drawButton(TextDrawingArea f, int cx, int y, String label)
	{
		DrawingArea.fillRect(30, y - 20, cx - 70, 0x574530, 140);
		DrawingArea.frameRect(cx - 70, 140, 30, 0xf3c96b, y - 20);
		f.drawTextCentered(0xffffff, cx, label, y, true);
	}

	/**
	 * Clicks and keys on the title screen: a click on a field selects it, Tab or Enter moves to
	 * the password, Enter on the password or the button logs in.
	 */
	private void processLoginInput()
	{
		int by = 171;
		if (loginScreenState == 0)
		{
			if (saveClickButton == 1 && saveClickX >= 312 && saveClickX <= 452 && saveClickY >= by + 100
				&& saveClickY <= by + 130)
				loginScreenState = 2;
			while (readChar() != -1)
				;
			return;
		}
		if (saveClickButton == 1)
		{
			if (saveClickY >= by + 68 && saveClickY < by + 83)
				loginScreenCursorPos = 0;
			else if (saveClickY >= by + 83 && saveClickY < by + 98)
				loginScreenCursorPos = 1;
			else if (saveClickX >= 312 && saveClickX <= 452 && saveClickY >= by + 130 && saveClickY <= by + 160)
			{
				login(loginName, loginPassword);
				return;
			}
		}
		for (int key = readChar(); key != -1; key = readChar())
		{
			String field = loginScreenCursorPos == 0 ? loginName : loginPassword;
			if (key == 9 || key == 10 && loginScreenCursorPos == 0)
			{
				loginScreenCursorPos = 1 - loginScreenCursorPos;
				continue;
			}
			if (key == 10)
			{
				login(loginName, loginPassword);
				return;
			}
			if (key == 8)
			{
				if (field.length() > 0)
					field = field.substring(0, field.length() - 1);
			}
			else if (loginScreenCursorPos == 0 ? field.length() < ReportAbuse.MAX_NAME
				&& (Character.isLetterOrDigit(key) || key == ' ' || key == '_') : field.length() < 20)
				field += (char)key;
			if (loginScreenCursorPos == 0)
				loginName = field;
			else
				loginPassword = field;
		}
	}

	void showErrorScreen()
	{
		TextLine[] lines;
		if (loadingError)
			lines = new TextLine[] {
				new TextLine("Sorry, the game could not be loaded.", 30, 35, 16, true, 0xffff00),
				new TextLine("The game cache could not be read. To fix this, close this window,", 30, 75, 16, true, 0xffffff),
				new TextLine("delete the cache folder and start the game again, so it is installed anew:", 30, 100, 16, true, 0xffffff),
				new TextLine(signlink.cachedir(), 45, 130, 12, true, 0xffffff) };
		else if (genericLoadingError)
			lines = new TextLine[] {
				new TextLine("Sorry, an error has occurred in the game.", 30, 35, 16, true, 0xffff00),
				new TextLine("Close this window and start the game again.", 30, 75, 16, true, 0xffffff) };
		else
			lines = new TextLine[] {
				new TextLine("Error: the game is already running in this program.", 30, 35, 16, true, 0xffff00),
				new TextLine("Close this window and use the game window that is open.", 30, 75, 16, true, 0xffffff) };
		graphics.drawTextScreen(lines);
	}

	// ------------------------------------------------------------------ connection

	/**
	 * Connects to the configured server and logs in; what went wrong is shown on the title screen.
	 */
	void login(String name, String password)
	{
		loginName = name;
		loginScreenState = 2;
		loginMessage1 = "";
		loginMessage2 = "Connecting to server...";
		drawLoginScreen(true);
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(ClientConfig.serverHost, ClientConfig.serverPort), 5000);
			s.setSoTimeout(10000);
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			stream.currentOffset = 0;
			stream.createFrame(14);
			stream.writeString(name);
			stream.writeString(password);
			stream.endFrame();
			out.write(stream.buffer, 0, stream.currentOffset);
			stream.currentOffset = 0;
			int response = in.readUnsignedByte();
			byte[] payload = new byte[in.readUnsignedShort()];
			in.readFully(payload);
			Stream p = new Stream(payload);
			if (response == 3)
			{
				s.close();
				loginMessage1 = "Login refused:";
				loginMessage2 = p.readString();
				return;
			}
			if (response != 2)
			{
				s.close();
				loginMessage1 = "Unexpected server response.";
				loginMessage2 = "Please try again.";
				return;
			}
			myPrivilege = p.readUnsignedByte();
			int index = p.readUnsignedWord();
			s.setSoTimeout(0);
			socket = s;
			socketOut = out;
			enterGame(name, index);
			Thread reader = new Thread(() -> readFrames(s, in), "connection");
			reader.setDaemon(true);
			reader.start();
		}
		catch (ConnectException e)
		{
			closeQuietly(s);
			loginMessage1 = "Error connecting to server.";
			loginMessage2 = "The server at " + ClientConfig.serverHost + ":" + ClientConfig.serverPort + " is not reachable.";
		}
		catch (SocketTimeoutException e)
		{
			closeQuietly(s);
			loginMessage1 = "No response from server.";
			loginMessage2 = "Please try again.";
		}
		catch (IOException e)
		{
			closeQuietly(s);
			loginMessage1 = "Error connecting to server.";
			loginMessage2 = String.valueOf(e.getMessage());
		}
	}

	/**
	 * The state of a new session.
	 */
	private void enterGame(String name, int index)
	{
		myUsername = name;
		loginMessage1 = "";
		loginMessage2 = "";
		loginPassword = "";
		myPlayer = playerArray[index] = new Player();
		myPlayer.name = TextClass.fixName(name);
		myPlayer.rights = myPrivilege;
		myPlayer.visible = true;
		myIndex = index;
		playerCount = 0;
		loadingStage = 0;
		java.util.Arrays.fill(tabInterfaceIDs, -1);
		java.util.Arrays.fill(variousSettings, 0);
		variousSettings[MUSIC_VOLUME] = Math.round(ClientConfig.musicMaster() * VOLUME_LEVELS);
		variousSettings[SOUND_VOLUME] = Math.round(ClientConfig.soundMaster() * VOLUME_LEVELS);
		settingChanged(MUSIC_VOLUME);
		splitPrivateChat = 0;
		openInterfaceID = -1;
		invOverlayInterfaceID = -1;
		backDialogID = -1;
		walkableInterfaceID = -1;
		inputDialogState = 0;
		menuOpen = false;
		menuActionRow = 0;
		inputString = "";
		systemUpdateTimer = 0;
		flashingTabID = -1;
		combatAreaIcon = 0;
		anInt1011 = 0;
		currentSong = -1;
		prevSong = 0;
		destX = 0;
		idleTime = 0;
		packets.clear();
		loggedIn = true;
	}

	/**
	 * Reads whole frames on the connection's own thread and hands them to the game thread; the
	 * end of the connection is handed on as a null.
	 */
	private void readFrames(Socket s, DataInputStream in)
	{
		try
		{
			while (true)
			{
				int opcode = in.readUnsignedByte();
				byte[] payload = new byte[in.readUnsignedShort() + 1];
				payload[0] = (byte)opcode;
				in.readFully(payload, 1, payload.length - 1);
				packets.add(payload);
			}
		}
		catch (IOException e)
		{
			if (socket == s)
				packets.add(new byte[0]);
		}
	}

	private void readPackets()
	{
		for (byte[] frame = packets.poll(); frame != null && loggedIn; frame = packets.poll())
		{
			if (frame.length == 0)
			{
				logout("Connection lost.", "Please log in again.");
				return;
			}
			Stream in = new Stream(frame);
			parsePacket(in.readUnsignedByte(), in);
		}
	}

	/**
	 * Writes the packets made this tick to the server; without a connection they are dropped.
	 */
	private void flushStream()
	{
		stream.endFrame();
		OutputStream out = socketOut;
		if (out != null && stream.currentOffset > 0)
		{
			try
			{
				out.write(stream.buffer, 0, stream.currentOffset);
			}
			catch (IOException e)
			{
				stream.currentOffset = 0;
				logout("Connection lost.", "Please log in again.");
			}
		}
		stream.currentOffset = 0;
	}

	/**
	 * Back to the title screen, with the given messages.
	 */
	void logout(String message1, String message2)
	{
		Socket s = socket;
		socket = null;
		socketOut = null;
		closeQuietly(s);
		loggedIn = false;
		loginScreenState = 2;
		loginMessage1 = message1;
		loginMessage2 = message2;
		menuOpen = false;
		openInterfaceID = -1;
		for (int i = 0; i < playerArray.length; i++)
			playerArray[i] = null;
		myPlayer = null;
		playerCount = 0;
		java.util.Arrays.fill(chatMessages, null);
		messagePromptRaised = false;
	}

	/**
	 * Leaves the game when the window closes: the server is told, then the connection ends.
	 */
	private void leaveGame()
	{
		if (!loggedIn)
			return;
		stream.createFrame(21);
		flushStream();
		logout("", "");
	}

	private static void closeQuietly(Socket s)
	{
		try
		{
			if (s != null)
				s.close();
		}
		catch (IOException ignored)
		{
		}
	}

	// ------------------------------------------------------------------ packets

	/**
	 * One packet from the server; the README lists them.
	 */
	void parsePacket(int opcode, Stream in)
	{
		switch (opcode)
		{
		case 73:
			baseX = in.readUnsignedWord();
			baseY = in.readUnsignedWord();
			plane = in.readUnsignedByte();
			for (boolean[] column : clipMap)
				java.util.Arrays.fill(column, false);
			worldController.baseX = baseX;
			worldController.baseY = baseY;
			worldController.blocked = clipMap;
			buildMinimap();
			loadingStage = 2;
			break;
		case 85:
			for (int n = in.readUnsignedWord(); n > 0; n--)
				clipMap[in.readUnsignedByte()][in.readUnsignedByte()] = true;
			buildMinimap();
			break;
		case 81:
			moveTo(myPlayer, in.readUnsignedWord() - baseX, in.readUnsignedWord() - baseY);
			if (myPlayer.smallX[0] == destX && myPlayer.smallY[0] == destY)
				destX = 0;
			break;
		case 90:
		{
			int index = in.readUnsignedWord();
			int x = in.readUnsignedWord() - baseX;
			int y = in.readUnsignedWord() - baseY;
			Player p = playerArray[index];
			if (p == null)
			{
				p = playerArray[index] = new Player();
				p.visible = true;
				p.setPos(x, y);
				playerIndices[playerCount++] = index;
			}
			p.team = in.readUnsignedByte();
			p.rights = in.readUnsignedByte();
			p.name = in.readString();
			moveTo(p, x, y);
			break;
		}
		case 91:
		{
			int index = in.readUnsignedWord();
			playerArray[index] = null;
			for (int i = 0; i < playerCount; i++)
				if (playerIndices[i] == index)
					playerIndices[i--] = playerIndices[--playerCount];
			break;
		}
		case 71:
		{
			int tab = in.readUnsignedByte();
			int id = in.readUnsignedWord();
			tabInterfaceIDs[tab] = id == 65535 ? -1 : id;
			needDrawTabArea = true;
			tabAreaAltered = true;
			break;
		}
		case 134:
		{
			int skill = in.readUnsignedByte();
			currentStats[skill] = in.readUnsignedByte();
			maxStats[skill] = in.readUnsignedByte();
			needDrawTabArea = true;
			break;
		}
		case 110:
			energy = in.readUnsignedByte();
			needDrawTabArea = true;
			break;
		case 36:
		{
			int setting = in.readUnsignedWord();
			variousSettings[setting] = in.readDWord();
			settingChanged(setting);
			needDrawTabArea = true;
			break;
		}
		case 196:
		{
			String name = in.readString();
			int rights = in.readUnsignedByte();
			pushMessage(in.readString(), 2, RankIcons.tagged(rights, name));
			break;
		}
		case 153:
		{
			String name = TextClass.fixName(in.readString());
			int rights = in.readUnsignedByte();
			pushMessage(in.readString(), rights >= 1 && rights <= 3 ? 7 : 3, RankIcons.tagged(rights, name));
			break;
		}
		case 154:
		{
			String name = TextClass.fixName(in.readString());
			pushMessage(in.readString(), 6, RankIcons.taggedKnown(name));
			break;
		}
		case 155:
			pushMessage(in.readString(), 5, "");
			break;
		case 156:
		case 157:
			pushMessage(opcode == 156 ? "wishes to trade with you." : "wishes to duel with you.", opcode == 156 ? 4 : 8,
				RankIcons.taggedKnown(TextClass.fixName(in.readString())));
			break;
		case 253:
		{
			String message = in.readString();
			if (message.endsWith(":playsound:"))
				GameAudio.queueSoundMessage(this, message);
			else
				RankIcons.pushServerMessage(this, message);
			break;
		}
		case 24:
			flashingTabID = in.readUnsignedByte();
			needDrawTabArea = true;
			break;
		case 61:
			combatAreaIcon = in.readUnsignedByte();
			break;
		case 114:
			systemUpdateTimer = in.readUnsignedWord() * 50;
			break;
		case 70:
		{
			RSInterface iface = RSInterface.interfaceCache[in.readUnsignedWord()];
			iface.offsetX = in.readSignedWord();
			iface.offsetY = in.readSignedWord();
			needDrawTabArea = true;
			break;
		}
		case 171:
			RSInterface.interfaceCache[in.readUnsignedWord()].hiddenUntilMouseOver = in.readUnsignedByte() == 1;
			needDrawTabArea = true;
			break;
		case 126:
			RSInterface.interfaceCache[in.readUnsignedWord()].message = in.readString();
			needDrawTabArea = true;
			inputTaken = true;
			break;
		case 97:
			clearTopInterfaces();
			openInterfaceID = in.readUnsignedWord();
			break;
		case 219:
			clearTopInterfaces();
			break;
		case 240:
		{
			int id = in.readUnsignedWord();
			backDialogID = id == 65535 ? -1 : id;
			inputTaken = true;
			break;
		}
		case 241:
		{
			int main = in.readUnsignedWord();
			int side = in.readUnsignedWord();
			clearTopInterfaces();
			openInterfaceID = main;
			invOverlayInterfaceID = side;
			needDrawTabArea = true;
			break;
		}
		case 242:
		{
			int id = in.readUnsignedWord();
			walkableInterfaceID = id == 65535 ? -1 : id;
			break;
		}
		case 243:
			inputDialogState = in.readUnsignedByte();
			amountOrNameInput = "";
			inputTaken = true;
			break;
		case 74:
		{
			int song = in.readUnsignedWord();
			if (song == 65535)
				song = -1;
			GameAudio.songPacket(this, song);
			if (song != -1 && song != currentSong && musicEnabled && prevSong == 0)
			{
				nextSong = song;
				songChanging = true;
				GameAudio.requestSong(this, nextSong);
			}
			currentSong = song;
			break;
		}
		case 121:
		{
			int song = in.readUnsignedWord();
			int length = in.readUnsignedWord();
			if (musicEnabled && !lowMem)
			{
				nextSong = song;
				songChanging = false;
				GameAudio.requestSong(this, nextSong);
				prevSong = length;
			}
			break;
		}
		case 174:
		{
			int id = in.readUnsignedWord();
			int loops = in.readUnsignedByte();
			GameAudio.soundPacket(this, id, loops, in.readUnsignedWord());
			break;
		}
		case 109:
			logout("", "");
			break;
		default:
			System.out.println("[net] unknown packet " + opcode);
		}
	}

	/**
	 * Sets where an entity is walking to; it gets there step by step in processMovement.
	 */
	private static void moveTo(Player p, int x, int y)
	{
		p.smallX[0] = x;
		p.smallY[0] = y;
		int dx = Math.abs(p.x - (x * 128 + 64)), dy = Math.abs(p.y - (y * 128 + 64));
		// More than two tiles away is a jump, not a step.
		if (dx > 256 || dy > 256)
			p.setPos(x, y);
	}

	/**
	 * Moves each player a 30th of a tile a tick towards its tile, a tile a server tick.
	 */
	private void processMovement()
	{
		for (int i = -1; i < playerCount; i++)
		{
			Player p = i < 0 ? myPlayer : playerArray[playerIndices[i]];
			if (p == null)
				continue;
			int tx = p.smallX[0] * 128 + 64, ty = p.smallY[0] * 128 + 64;
			p.x += Math.max(-5, Math.min(5, tx - p.x));
			p.y += Math.max(-5, Math.min(5, ty - p.y));
		}
		cameraFocusX = myPlayer.x;
		cameraFocusY = myPlayer.y;
	}

	// ------------------------------------------------------------------ input in the game

	private void processGameTick()
	{
		processMovement();
		if (systemUpdateTimer > 0)
			systemUpdateTimer--;
		// An item drag ends when the button is let go; the stand-in's interfaces hold no items to
		// move.
		if (activeInterfaceType != 0 && mouseButton == 0)
			activeInterfaceType = 0;
		if (crossType != 0)
		{
			crossIndex += 20;
			if (crossIndex >= 400)
				crossType = 0;
		}
		idleTime++;
		if (MobileUi.active)
		{
			MobileUi.processInput(this);
			// The idle rule reports 4500 after five quiet minutes: the server is asked to log out.
			if (idleTime == 4500)
				stream.createFrame(21);
		}
		else
			processDesktopInput();
		processKeys();
	}

	/**
	 * Keys in the game: typed text goes to the amount or name prompt, the message prompt, the open
	 * report window's name, or the chat line; Enter sends it.
	 */
	private void processKeys()
	{
		for (int key = readChar(); key != -1; key = readChar())
		{
			if (inputDialogState != 0)
			{
				promptKey(key);
				continue;
			}
			if (messagePromptRaised)
			{
				messagePromptKey(key);
				continue;
			}
			boolean report = ReportAbuse.isOpen(this);
			String text = report ? reportAbuseInput : inputString;
			if (key == 8)
			{
				if (text.length() > 0)
					text = text.substring(0, text.length() - 1);
			}
			else if (key == 10)
			{
				if (report)
					ReportAbuse.enter(this);
				else
				{
					sendChat(text);
					text = "";
				}
			}
			else if (key != 9 && text.length() < (report ? ReportAbuse.MAX_NAME : 80))
				text += (char)key;
			if (report)
				reportAbuseInput = text;
			else
				inputString = text;
			inputTaken = true;
		}
	}

	/**
	 * A key in the amount or name prompt: Enter sends the answer (op 244 an amount, op 245 a name
	 * long) and closes the prompt; with nothing typed it only closes.
	 */
	private void promptKey(int key)
	{
		String text = amountOrNameInput;
		if (key == 8)
		{
			if (text.length() > 0)
				amountOrNameInput = text.substring(0, text.length() - 1);
		}
		else if (key == 10)
		{
			if (text.length() > 0 && inputDialogState == 1)
			{
				stream.createFrame(244);
				stream.writeDWord((int)Math.min(Integer.MAX_VALUE, Long.parseLong(text)));
			}
			else if (text.length() > 0)
			{
				stream.createFrame(245);
				stream.writeQWord(TextClass.longForName(text));
			}
			inputDialogState = 0;
		}
		else if (inputDialogState == 1 ? key >= '0' && key <= '9' && text.length() < 10
			: text.length() < ReportAbuse.MAX_NAME && (Character.isLetterOrDigit(key) || key == ' ' || key == '_'))
			amountOrNameInput = text + (char)key;
		inputTaken = true;
	}

	/**
	 * A key in the message prompt: Enter sends the text to messagePromptName as a private message;
	 * Enter on an empty line, or Escape, closes the prompt.
	 */
	private void messagePromptKey(int key)
	{
		if (key == 10 && messagePromptInput.length() > 0)
		{
			stream.createFrame(150);
			stream.writeString(messagePromptName);
			stream.writeString(messagePromptInput);
		}
		if (key == 10 || key == 27)
		{
			messagePromptRaised = false;
			messagePromptInput = "";
		}
		else if (key == 8 && messagePromptInput.length() > 0)
			messagePromptInput = messagePromptInput.substring(0, messagePromptInput.length() - 1);
		else if (key != 8 && key != 9 && messagePromptInput.length() < 80)
			messagePromptInput += (char)key;
		inputTaken = true;
	}

	/**
	 * Sends a typed line: "::" starts a command for the server, which only staff who may use
	 * admin commands send; anything else is public chat, shown in the chat box at once.
	 */
	void sendChat(String text)
	{
		if (text.startsWith("::"))
		{
			if (!RankIcons.adminCommands(myPrivilege))
			{
				pushMessage("Commands are for the game's staff.", 0, "");
				return;
			}
			stream.createFrame(103);
			stream.writeString(text.substring(2));
		}
		else if (text.length() > 0)
		{
			stream.createFrame(4);
			stream.writeString(text);
			pushMessage(text, 2, RankIcons.tagged(myPrivilege, myPlayer.name));
		}
	}

	/**
	 * Adds a line at the top of the chat history; the oldest line drops off the end.
	 */
	void pushMessage(String s, int type, String name)
	{
		if (type == 0 && dialogID != -1)
		{
			dialogMessage = s;
			saveClickButton = 0;
		}
		if (backDialogID == -1)
			inputTaken = true;
		for (int i = chatMessages.length - 1; i > 0; i--)
		{
			chatTypes[i] = chatTypes[i - 1];
			chatNames[i] = chatNames[i - 1];
			chatMessages[i] = chatMessages[i - 1];
		}
		chatTypes[0] = type;
		chatNames[0] = name;
		chatMessages[0] = s;
	}

	/**
	 * Whether chat line i shows in the chat box under the chat modes, as MobileUi.collectChat
	 * filters them: staff messages (7) pass the Private mode, and with split private chat on the
	 * private lines stand above the chat box instead.
	 */
	boolean chatLineShown(int i)
	{
		int type = chatTypes[i];
		String name = RankIcons.strip(chatNames[i]);
		if (type == 2)
			return publicChatMode == 0 || publicChatMode == 1 && isFriendOrSelf(name);
		if (type >= 3 && type <= 7 && type != 4)
			return splitPrivateChat == 0 && privateLineShown(i);
		if (type == 4 || type == 8)
			return tradeMode == 0 || tradeMode == 1 && isFriendOrSelf(name);
		return type == 0 || type == 1;
	}

	/**
	 * Whether private line i (3, 5, 6 or 7) passes the Private chat mode.
	 */
	private boolean privateLineShown(int i)
	{
		int type = chatTypes[i];
		if (type == 5 || type == 6)
			return privateChatMode < 2;
		return type == 7 || privateChatMode == 0 || privateChatMode == 1 && isFriendOrSelf(RankIcons.strip(chatNames[i]));
	}

	boolean isFriendOrSelf(String name)
	{
		if (name == null)
			return false;
		if (myPlayer != null && name.equalsIgnoreCase(myPlayer.name))
			return true;
		long l = TextClass.longForName(name);
		for (int i = 0; i < friendsCount; i++)
			if (friendsListAsLongs[i] == l)
				return true;
		return false;
	}

	/**
	 * Mouse in the game on the desktop: the menu under the mouse is built each tick; a left click
	 * runs its top option, a right click opens it; the tab icons and the chat buttons answer
	 * clicks of their own.
	 */
	private void processDesktopInput()
	{
		if (menuOpen)
		{
			if (saveClickButton != 0)
			{
				int row = menuRowAt(saveClickX, saveClickY);
				menuOpen = false;
				if (saveClickButton == 1 && row != -1)
					doAction(row);
			}
			return;
		}
		buildMenu();
		if (saveClickButton == 0)
			return;
		if (saveClickButton == 1 && (clickTabs(saveClickX, saveClickY) || clickChatButtons(saveClickX, saveClickY)
			|| clickScrollbar(saveClickX, saveClickY)))
			return;
		if (saveClickButton == 1 && menuActionRow > 0 && !(menuHasAddFriend(menuActionRow - 1) && menuActionRow > 2))
			doAction(menuActionRow - 1);
		else if (menuActionRow > 1)
			openMenu(saveClickX, saveClickY);
	}

	private void buildMenu()
	{
		menuActionName[0] = "Cancel";
		menuActionID[0] = 1107;
		menuActionRow = 1;
		hoverID = 0;
		scrollbarUnderMouse = null;
		int x = mouseX, y = mouseY;
		if (x >= 4 && y >= 4 && x < 516 && y < 338)
		{
			if (openInterfaceID != -1)
				buildInterfaceMenu(4, RSInterface.interfaceCache[openInterfaceID], x, 4, y, 0);
			else
				build3dScreenMenu();
		}
		mainHoverID = hoverID;
		hoverID = 0;
		if (x >= 553 && y >= 205 && x < 743 && y < 466)
		{
			int id = invOverlayInterfaceID != -1 ? invOverlayInterfaceID : tabInterfaceIDs[tabID];
			if (id != -1)
				buildInterfaceMenu(553, RSInterface.interfaceCache[id], x, 205, y, 0);
		}
		tabHoverID = hoverID;
		hoverID = 0;
		if (x >= 17 && y >= 357 && x < 496 && y < 453)
		{
			if (backDialogID != -1)
				buildInterfaceMenu(17, RSInterface.interfaceCache[backDialogID], x, 357, y, 0);
			else
				buildChatMenu(y - 357);
		}
		if (backDialogID != -1)
			dialogHoverID = hoverID;
		hoverID = 0;
	}

	/**
	 * "Message" and "Add friend" on the public chat line under the mouse, counting the lines
	 * drawn.
	 */
	private void buildChatMenu(int y)
	{
		int line = 0;
		for (int i = 0; i < chatMessages.length && chatMessages[i] != null; i++)
		{
			int type = chatTypes[i];
			if (!chatLineShown(i))
				continue;
			int lineY = 70 - line++ * 14 + chatScrollPosition;
			if (type == 2 && y > lineY - 14 && y <= lineY)
			{
				String name = RankIcons.strip(chatNames[i]);
				if (myPlayer == null || !name.equalsIgnoreCase(myPlayer.name))
				{
					menuActionName[menuActionRow] = "Message @whi@" + name;
					menuActionID[menuActionRow++] = MESSAGE;
				}
				if (!isFriendOrSelf(name))
				{
					menuActionName[menuActionRow] = "Add friend @whi@" + name;
					menuActionID[menuActionRow++] = ADD_FRIEND;
				}
			}
		}
	}

	boolean menuHasAddFriend(int row)
	{
		return row >= 0 && menuActionID[row] == ADD_FRIEND;
	}

	/**
	 * "Walk here" on the tile under the mouse in the scene, over "Message", "Trade with" and
	 * "Challenge" for each other player on it.
	 */
	void build3dScreenMenu()
	{
		int[] tile = worldController.tileAt(mouseX - 4, mouseY - 4);
		if (tile == null)
			return;
		for (int i = 0; i < playerCount; i++)
		{
			Player p = playerArray[playerIndices[i]];
			if (p == null || p.x >> 7 != tile[0] - baseX || p.y >> 7 != tile[1] - baseY)
				continue;
			menuActionName[menuActionRow] = "Challenge @whi@" + p.name;
			menuActionID[menuActionRow++] = CHALLENGE;
			menuActionName[menuActionRow] = "Trade with @whi@" + p.name;
			menuActionID[menuActionRow++] = TRADE_WITH;
			menuActionName[menuActionRow] = "Message @whi@" + p.name;
			menuActionID[menuActionRow++] = MESSAGE;
		}
		menuActionName[menuActionRow] = "Walk here";
		menuActionID[menuActionRow] = WALK_HERE;
		menuActionCmd2[menuActionRow] = tile[0] - baseX;
		menuActionCmd3[menuActionRow++] = tile[1] - baseY;
	}

	/**
	 * Adds an option for each component under the mouse with an action: its tooltip, or Close.
	 * ox, oy place the interface; scroll is its container's scroll position. The hovered id
	 * (hoverID) is the component's hoverType where it has one, else its own id. A container's
	 * scrollbar under the mouse is kept for clickScrollbar.
	 */
	void buildInterfaceMenu(int ox, RSInterface iface, int mx, int oy, int my, int scroll)
	{
		if (iface == null || iface.type != 0 || iface.children == null || iface.hiddenUntilMouseOver)
			return;
		if (mx < ox || mx >= ox + iface.width || my < oy || my >= oy + iface.height)
			return;
		for (int i = 0; i < iface.children.length; i++)
		{
			RSInterface child = RSInterface.interfaceCache[iface.children[i]];
			if (child == null)
				continue;
			int x = iface.childX[i] + ox + child.offsetX;
			int y = iface.childY[i] + oy - scroll + child.offsetY;
			if (child.type == 0)
			{
				if (child.scrollMax > child.height && mx >= x + child.width && mx < x + child.width + 16 && my >= y
					&& my < y + child.height)
				{
					scrollbarUnderMouse = child;
					scrollbarTop = y;
				}
				buildInterfaceMenu(x, child, mx, y, my, child.scrollPosition);
				continue;
			}
			if (mx < x || my < y || mx >= x + child.width || my >= y + child.height)
				continue;
			hoverID = child.hoverType > 0 ? child.hoverType : child.id;
			int action = ReportAbuse.isRule(child.contentType) ? REPORT_RULE
				: child.contentType == ReportAbuse.MUTE ? (ReportAbuse.canMute(myPrivilege) ? REPORT_MUTE : -1)
				: switch (child.atActionType)
				{
					case 1 -> 315;
					case 3 -> 200;
					case 4 -> 169;
					case 5 -> 646;
					case 6 -> 679;
					default -> -1;
				};
			if (action == -1)
				continue;
			menuActionName[menuActionRow] = action == 200 ? "Close" : action == REPORT_RULE
				? "Report @whi@" + ReportAbuse.ruleName(ReportAbuse.rule(child.contentType))
				: child.tooltip != null ? child.tooltip : "Ok";
			menuActionID[menuActionRow] = action;
			menuActionCmd3[menuActionRow++] = child.id;
		}
	}

	/**
	 * A left click on a scrollbar: the one buildMenu found under the mouse in an interface, or the
	 * chat box's while its lines do not fit. A container's position is its scrollPosition; the chat
	 * box's is chatScrollPosition, counted back from the newest line in lines of 14 px.
	 */
	private boolean clickScrollbar(int x, int y)
	{
		RSInterface c = scrollbarUnderMouse;
		if (c != null)
		{
			c.scrollPosition = scrollbarClick(scrollbarTop, c.height, c.scrollMax, c.scrollPosition, y);
			return true;
		}
		int overflow = chatOverflow();
		if (backDialogID != -1 || overflow <= 0 || x < 17 + 463 || x >= 496 || y < 357 || y >= 357 + 77)
			return false;
		chatScrollPosition = overflow - (scrollbarClick(357, 77, overflow + 77, overflow - chatScrollPosition, y) + 7) / 14 * 14;
		return true;
	}

	/**
	 * Where a click at clickY puts a scrollbar at y, height tall, over content total tall, top of
	 * which is scrolled past: an arrow moves it by a chat line's 14 px, the track brings the thumb's
	 * middle to the click. It stays between 0 and total - height.
	 */
	private static int scrollbarClick(int y, int height, int total, int top, int clickY)
	{
		int track = height - 32, thumb = scrollbarThumb(height, total);
		if (clickY < y + 16)
			top -= 14;
		else if (clickY >= y + height - 16)
			top += 14;
		else
			top = (clickY - y - 16 - thumb / 2) * (total - height) / Math.max(1, track - thumb);
		return Math.max(0, Math.min(total - height, top));
	}

	private static int scrollbarThumb(int height, int total)
	{
		return Math.max(8, (height - 32) * height / total);
	}

	/**
	 * The up arrow (scrollBarUp) at x, y, the down arrow (scrollBarDown) at the foot of height, and
	 * between them a track whose thumb's size and place follow the part shown of total.
	 */
	private void drawScrollbar(int x, int y, int height, int total, int top)
	{
		int track = height - 32, thumb = scrollbarThumb(height, total);
		DrawingArea.fillRect(track, y + 16, x, 0x231c14, 16);
		DrawingArea.fillRect(thumb, y + 16 + (track - thumb) * top / (total - height), x, 0x76654a, 16);
		if (scrollBarUp != null)
			scrollBarUp.drawSprite(x, y);
		if (scrollBarDown != null)
			scrollBarDown.drawSprite(x, y + height - 16);
	}

	/**
	 * How far the chat lines the chat modes show run past the box's five, in lines of 14 px.
	 */
	private int chatOverflow()
	{
		int n = 0;
		for (int i = 0; i < chatMessages.length && chatMessages[i] != null; i++)
			if (chatLineShown(i))
				n++;
		return (n - 5) * 14;
	}

	/**
	 * Runs menu row i.
	 */
	void doAction(int i)
	{
		if (i < 0)
			return;
		int id = menuActionCmd3[i];
		switch (menuActionID[i])
		{
		case WALK_HERE:
			if (doWalkTo(2, 0, 0, 0, myPlayer.smallY[0], 0, 0, menuActionCmd3[i], myPlayer.smallX[0], false,
				menuActionCmd2[i]))
			{
				crossX = saveClickX;
				crossY = saveClickY;
				crossType = 1;
				crossIndex = 0;
			}
			break;
		case 315:
			stream.createFrame(185);
			stream.writeWord(id);
			break;
		case 169:
		{
			RSInterface b = RSInterface.interfaceCache[id];
			if (b.valueIndexArray != null && b.valueIndexArray[0][0] == 5)
			{
				int setting = b.valueIndexArray[0][1];
				variousSettings[setting] = 1 - variousSettings[setting];
				settingChanged(setting);
			}
			stream.createFrame(185);
			stream.writeWord(id);
			break;
		}
		case 646:
		{
			RSInterface b = RSInterface.interfaceCache[id];
			if (b.valueIndexArray != null && b.valueIndexArray[0][0] == 5 && b.requiredValues != null)
			{
				variousSettings[b.valueIndexArray[0][1]] = b.requiredValues[0];
				settingChanged(b.valueIndexArray[0][1]);
			}
			stream.createFrame(185);
			stream.writeWord(id);
			break;
		}
		case 679:
			stream.createFrame(40);
			stream.writeWord(id);
			break;
		case 200:
			clearTopInterfaces();
			break;
		case REPORT_RULE:
			if (reportAbuseInput.trim().isEmpty())
				pushMessage(ReportAbuse.ENTER_NAME, 0, "");
			else
				ReportAbuse.send(this, ReportAbuse.rule(RSInterface.interfaceCache[id].contentType));
			break;
		case REPORT_MUTE:
			canMute = !canMute;
			break;
		case ADD_FRIEND:
		{
			String name = menuActionName[i].substring(menuActionName[i].indexOf("@whi@") + 5);
			if (friendsCount < friendsListAsLongs.length)
			{
				friendsListAsLongs[friendsCount] = TextClass.longForName(name);
				friendsNodeIDs[friendsCount++] = 1;
				pushMessage(name + " has been added to your friend list.", 0, "");
			}
			break;
		}
		case MESSAGE:
		case TRADE_WITH:
		case CHALLENGE:
		{
			String name = menuActionName[i].substring(menuActionName[i].indexOf("@whi@") + 5);
			if (menuActionID[i] == MESSAGE)
			{
				messagePromptName = name;
				messagePromptInput = "";
				messagePromptRaised = true;
				inputTaken = true;
			}
			else
			{
				stream.createFrame(menuActionID[i] == TRADE_WITH ? 151 : 152);
				stream.writeString(name);
			}
			break;
		}
		}
		needDrawTabArea = true;
	}

	/**
	 * What the client does itself when a setting changes: setting 287 is split private chat, and
	 * the settings tab's music and effects levels (0 off to VOLUME_LEVELS) go to the audio.
	 */
	void settingChanged(int setting)
	{
		if (setting == SPLIT_PRIVATE_CHAT)
			splitPrivateChat = variousSettings[setting];
		if (setting == MUSIC_VOLUME || setting == SOUND_VOLUME)
			GameAudio.setMasterVolumes(variousSettings[MUSIC_VOLUME] / (float)VOLUME_LEVELS,
				variousSettings[SOUND_VOLUME] / (float)VOLUME_LEVELS);
	}

	/**
	 * Closes the open interface and dialog, telling the server.
	 */
	void clearTopInterfaces()
	{
		if (openInterfaceID != -1 || backDialogID != -1)
			stream.createFrame(130);
		openInterfaceID = -1;
		backDialogID = -1;
		invOverlayInterfaceID = -1;
	}

	/**
	 * Finds a path over the region's tiles, around the blocked ones, from the start tile to the
	 * destination, and sends it; with arbitrary set, an unreachable destination is traded for the
	 * reachable tile nearest to it (within ten tiles). False when there is no path.
	 */
	boolean doWalkTo(int type, int sizeX, int sizeY, int face, int startY, int objSizeX, int objSizeY,
		int destY, int startX, boolean arbitrary, int destX)
	{
		int[][] from = new int[104][104];
		for (int[] column : from)
			java.util.Arrays.fill(column, -1);
		int[] queueX = new int[104 * 104], queueY = new int[104 * 104];
		int head = 0, tail = 0;
		from[startX][startY] = startX << 8 | startY;
		queueX[tail] = startX;
		queueY[tail++] = startY;
		while (head < tail && from[destX][destY] == -1)
		{
			int x = queueX[head], y = queueY[head++];
			for (int d = 0; d < 8; d++)
			{
				int nx = x + WALK_DX[d], ny = y + WALK_DY[d];
				if (nx < 0 || ny < 0 || nx >= 104 || ny >= 104 || from[nx][ny] != -1 || clipMap[nx][ny]
					|| clipMap[nx][y] || clipMap[x][ny])
					continue;
				from[nx][ny] = x << 8 | y;
				queueX[tail] = nx;
				queueY[tail++] = ny;
			}
		}
		if (from[destX][destY] == -1)
		{
			if (!arbitrary)
				return false;
			int best = Integer.MAX_VALUE, bestX = 0, bestY = 0;
			for (int x = Math.max(0, destX - 10); x <= Math.min(103, destX + 10); x++)
				for (int y = Math.max(0, destY - 10); y <= Math.min(103, destY + 10); y++)
				{
					int d = (x - destX) * (x - destX) + (y - destY) * (y - destY);
					if (from[x][y] != -1 && d < best)
					{
						best = d;
						bestX = x;
						bestY = y;
					}
				}
			if (best == Integer.MAX_VALUE)
				return false;
			destX = bestX;
			destY = bestY;
		}
		int steps = 0;
		for (int x = destX, y = destY; x != startX || y != startY; steps++)
		{
			int prev = from[x][y];
			queueX[steps] = x;
			queueY[steps] = y;
			x = prev >> 8;
			y = prev & 0xff;
		}
		steps = Math.min(steps, 100);
		this.destX = destX;
		this.destY = destY;
		stream.createFrame(164);
		stream.writeByte(steps);
		for (int i = steps - 1; i >= 0; i--)
		{
			stream.writeWord(baseX + queueX[i]);
			stream.writeWord(baseY + queueY[i]);
		}
		return true;
	}

	// ------------------------------------------------------------------ the desktop screen

	/**
	 * The menu, right-clicked open at x, y, kept inside the frame.
	 */
	private void openMenu(int x, int y)
	{
		int w = chatTextDrawingArea.getTextWidth("Choose Option");
		for (int i = 0; i < menuActionRow; i++)
			w = Math.max(w, chatTextDrawingArea.getTextWidth(menuActionName[i]));
		w += 8;
		int h = 15 * menuActionRow + 21;
		menuOffsetX = Math.max(0, Math.min(GameSurface.GAME_WIDTH - w, x - w / 2));
		menuOffsetY = Math.max(0, Math.min(GameSurface.GAME_HEIGHT - h, y));
		menuWidth = w;
		menuHeight = h;
		menuScreenArea = 0;
		menuOpen = true;
	}

	/**
	 * The menu row at x, y, counted as menuAction indexes (the top row is the last), or -1.
	 */
	private int menuRowAt(int x, int y)
	{
		if (x < menuOffsetX || x >= menuOffsetX + menuWidth)
			return -1;
		int row = (y - menuOffsetY - 19) / 15;
		if (y < menuOffsetY + 19 || row >= menuActionRow)
			return -1;
		return menuActionRow - 1 - row;
	}

	private void drawMenu()
	{
		int x = menuOffsetX, y = menuOffsetY, w = menuWidth, h = menuHeight;
		DrawingArea.fillRect(h, y, x, 0x5d5447, w);
		DrawingArea.fillRect(16, y + 1, x + 1, 0, w - 2);
		DrawingArea.frameRect(x + 1, w - 2, h - 19, 0, y + 18);
		chatTextDrawingArea.drawTextLeft(0x5d5447, "Choose Option", y + 14, x + 3);
		for (int i = 0; i < menuActionRow; i++)
		{
			int rowY = y + 31 + (menuActionRow - 1 - i) * 15;
			boolean over = mouseX > x && mouseX < x + w && mouseY > rowY - 13 && mouseY < rowY + 3;
			chatTextDrawingArea.drawTextLeft(true, x + 3, over ? 0xffff00 : 0xffffff, menuActionName[i], rowY);
		}
	}

	private void drawGameScreen()
	{
		worldProducer.initDrawingArea();
		if (loadingStage == 2)
			drawScene();
		else
			DrawingArea.setAllPixelsToZero();
		if (walkableInterfaceID != -1)
			drawInterface(0, 0, RSInterface.interfaceCache[walkableInterfaceID], 0);
		if (openInterfaceID != -1)
			drawInterface(0, 0, RSInterface.interfaceCache[openInterfaceID], 0);
		if (loadingStage != 2)
		{
			DrawingArea.frameRect(191, 130, 22, 0xffffff, 155);
			regularTextDrawingArea.drawText(0xffffff, "Loading - please wait.", 171, 256);
		}
		drawTabArea();
		drawChatArea();
		gameProducer.initDrawingArea();
		DrawingArea.fillRect(GameSurface.GAME_HEIGHT, 0, 0, 0x3b2f21, GameSurface.GAME_WIDTH);
		blit(worldProducer, 4, 4);
		blit(tabAreaProducer, 553, 205);
		blit(chatAreaProducer, 17, 357);
		drawMinimap();
		drawTabStrip(topTabStrip, 516, 160, 0);
		drawTabStrip(bottomTabStrip, 496, 466, 7);
		drawChatButtons();
		if (menuOpen)
			drawMenu();
		gameProducer.drawGraphics(0, 0);
	}

	/**
	 * The scene, the click cross, the multi-combat icon and the system update countdown, into the
	 * world view.
	 */
	private void drawScene()
	{
		setCameraPos(600, 128, myPlayer.x, groundHeightAt(plane, myPlayer.y, myPlayer.x) - 50, cameraYaw, myPlayer.y);
		addNpcsToScene(true);
		addPlayersToScene(true);
		addNpcsToScene(false);
		addPlayersToScene(false);
		addProjectilesToScene();
		addSpotAnimsToScene();
		worldController.drawScene(xCameraPos, yCameraPos, xCameraCurve, zCameraPos, visiblePlane(), yCameraCurve);
		worldController.clearObj5Cache();
		updateEntities();
		drawHeadIcon();
		if (crossType != 0 && crosses != null)
			crosses[(crossType == 2 ? 4 : 0) + crossIndex / 100].drawSprite(crossX - 8 - 4, crossY - 8 - 4);
		Sprite icon = combatAreaIcon == 1 || combatAreaIcon == 2 ? multiWay : combatAreaIcon == 3 ? duelWay : null;
		if (icon != null)
			icon.drawSprite(472, 296);
		if (splitPrivateChat != 0)
			drawSplitPrivateChat();
		if (systemUpdateTimer != 0)
		{
			int s = systemUpdateTimer / 50;
			regularTextDrawingArea.drawTextLeft(true, 4, 0xffff00,
				"System update in: " + s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60, 329);
			if (++systemUpdateCycle > 75)
			{
				systemUpdateCycle = 0;
				stream.createFrame(148);
			}
		}
	}

	/**
	 * With split private chat on, the newest five private lines the Private mode shows, at the
	 * foot of the world view, above the system update countdown's line.
	 */
	private void drawSplitPrivateChat()
	{
		TextDrawingArea f = regularTextDrawingArea;
		int line = systemUpdateTimer != 0 ? 1 : 0;
		for (int i = 0; i < chatMessages.length && chatMessages[i] != null && line < 5; i++)
		{
			int type = chatTypes[i];
			if (type < 3 || type > 7 || type == 4 || !privateLineShown(i))
				continue;
			int y = 329 - line++ * 13, x = 4;
			String name = RankIcons.strip(chatNames[i]);
			if (type != 5)
			{
				String to = type == 6 ? "To" : "From";
				f.drawTextLeft(true, x, 0x00ffff, to, y);
				x = RankIcons.drawFor(this, chatNames[i], x + f.getTextWidth(to + " "), y);
			}
			f.drawTextLeft(true, x, 0x00ffff, type == 5 ? chatMessages[i] : name + ": " + chatMessages[i], y);
		}
	}

	/**
	 * Copies a producer's picture into the current drawing area at x, y.
	 */
	private static void blit(RSImageProducer p, int x, int y)
	{
		for (int row = 0; row < p.height; row++)
			System.arraycopy(p.pixels, row * p.width, DrawingArea.pixels,
				(y + row) * DrawingArea.width + x, p.width);
	}

	/**
	 * The selected tab's interface, or the inventory overlay, into tabAreaProducer.
	 */
	void drawTabArea()
	{
		tabAreaProducer.initDrawingArea();
		DrawingArea.fillRect(261, 0, 0, 0x3e3529, 190);
		int id = invOverlayInterfaceID != -1 ? invOverlayInterfaceID : tabInterfaceIDs[tabID];
		if (id != -1)
			drawInterface(0, 0, RSInterface.interfaceCache[id], 0);
		needDrawTabArea = false;
	}

	/**
	 * The chat box into chatAreaProducer: a dialog, the amount or name prompt or the message
	 * prompt when one is open, else the lines the chat modes show (rank icons before the names),
	 * chatScrollPosition back from the newest, with a scrollbar while they do not fit, over the
	 * input line.
	 */
	void drawChatArea()
	{
		chatAreaProducer.initDrawingArea();
		DrawingArea.fillRect(96, 0, 0, 0xd0bd97, 479);
		if (backDialogID != -1)
		{
			drawInterface(0, 0, RSInterface.interfaceCache[backDialogID], 0);
			return;
		}
		TextDrawingArea f = plainTextDrawingArea;
		if (inputDialogState != 0 || messagePromptRaised)
		{
			f.drawTextCentered(0, 239, inputDialogState == 1 ? "Enter amount:" : inputDialogState == 2 ? "Enter name:"
				: "Enter message to send to " + TextClass.fixName(messagePromptName), 40, false);
			f.drawTextCentered(0x000080, 239, (inputDialogState != 0 ? amountOrNameInput : messagePromptInput) + "*", 60,
				false);
			inputTaken = false;
			return;
		}
		DrawingArea.setDrawingArea(77, 0, 479, 0);
		int line = 0;
		for (int i = 0; i < chatMessages.length && chatMessages[i] != null; i++)
		{
			int type = chatTypes[i];
			String name = chatNames[i];
			if (!chatLineShown(i))
				continue;
			int y = 70 - line++ * 14 + chatScrollPosition;
			if (y < 0)
				break;
			if (type == 0)
				RankIcons.drawGameMessage(this, f, 0, chatMessages[i], name, y, 4);
			else if (type == 5)
				f.drawTextLeft(0x800000, chatMessages[i], y, 4);
			else if (type == 4 || type == 8)
			{
				int x = RankIcons.drawFor(this, name, 4, y);
				f.drawTextLeft(0x800080, RankIcons.strip(name) + " " + chatMessages[i], y, x);
			}
			else if (type != 1 && type != 2)
			{
				String to = type == 6 ? "To" : "From";
				f.drawTextLeft(0, to, y, 4);
				int x = RankIcons.drawFor(this, name, 4 + f.getTextWidth(to + " "), y);
				String plain = RankIcons.strip(name) + ":";
				f.drawTextLeft(0, plain, y, x);
				f.drawTextLeft(0x800000, chatMessages[i], y, x + f.getTextWidth(plain) + 6);
			}
			else
			{
				int x = RankIcons.drawFor(this, name, 4, y);
				String plain = RankIcons.strip(name) + ":";
				f.drawTextLeft(0, plain, y, x);
				f.drawTextLeft(0x0000ff, chatMessages[i], y, x + f.getTextWidth(plain) + 6);
			}
		}
		int overflow = chatOverflow();
		if (overflow > 0)
			drawScrollbar(463, 0, 77, overflow + 77, Math.max(0, overflow - chatScrollPosition));
		DrawingArea.defaultDrawingAreaSize();
		DrawingArea.drawHorizontalLine(77, 0, 479, 0);
		String me = TextClass.fixName(myUsername) + ":";
		int x = RankIcons.draw(this, RankIcons.slotForRights(myPrivilege), 4, 90);
		f.drawTextLeft(0, me, 90, x);
		f.drawTextLeft(0x0000ff, inputString + "*", 90, x + f.getTextWidth(me) + 6);
		inputTaken = false;
	}

	/**
	 * Draws an interface and its children at x, y: containers, boxes, text and sprites. On the
	 * desktop a container taller inside than its box has a scrollbar at its right.
	 */
	void drawInterface(int scroll, int x, RSInterface iface, int y)
	{
		if (iface == null || iface.type != 0 || iface.children == null)
			return;
		if (iface.hiddenUntilMouseOver && mainHoverID != iface.id && tabHoverID != iface.id && dialogHoverID != iface.id)
			return;
		int top = DrawingArea.topY, bottom = DrawingArea.bottomY, left = DrawingArea.topX, right = DrawingArea.bottomX;
		DrawingArea.setDrawingArea(y + iface.height, x, x + iface.width, y);
		for (int i = 0; i < iface.children.length; i++)
		{
			RSInterface child = RSInterface.interfaceCache[iface.children[i]];
			if (child == null)
				continue;
			int cx = iface.childX[i] + x + child.offsetX;
			int cy = iface.childY[i] + y - scroll + child.offsetY;
			boolean on = interfaceIsSelected(child);
			if (child.type == 0)
			{
				drawInterface(child.scrollPosition, cx, child, cy);
				if (child.scrollMax > child.height && !MobileUi.active)
					drawScrollbar(cx + child.width, cy, child.height, child.scrollMax, child.scrollPosition);
			}
			else if (child.type == 3)
			{
				int colour = on ? child.enabledColor : child.textColor;
				if (child.filled)
					DrawingArea.fillRect(child.height, cy, cx, colour, child.width);
				else
					DrawingArea.frameRect(cx, child.width, child.height, colour, cy);
			}
			else if (child.type == 4)
			{
				TextDrawingArea f = child.textDrawingArea != null ? child.textDrawingArea : regularTextDrawingArea;
				String text = on && child.enabledMessage != null && child.enabledMessage.length() > 0
					? child.enabledMessage : child.message;
				if (text == null)
					continue;
				text = interfaceText(child, text);
				int colour = on ? child.enabledColor : child.textColor;
				if ((mainHoverID == child.id || tabHoverID == child.id || dialogHoverID == child.id) && child.hoverColor != 0)
					colour = child.hoverColor;
				int ty = cy + 11;
				for (String part : text.split("\\\\n"))
				{
					if (child.centerText)
						f.drawTextCentered(colour, cx + child.width / 2, part, ty, child.textShadow);
					else
						f.drawTextLeft(child.textShadow, cx, colour, part, ty);
					ty += 14;
				}
			}
			else if (child.type == 5)
			{
				Sprite s = on && child.enabledSprite != null ? child.enabledSprite : child.disabledSprite;
				if (s != null)
					s.drawSprite(cx, cy);
			}
		}
		DrawingArea.setDrawingArea(bottom, left, right, top);
	}

	/**
	 * What the client fills in itself: the report window's typed name and mute option.
	 */
	private String interfaceText(RSInterface child, String text)
	{
		if (child.contentType == ReportAbuse.NAME)
			return text + reportAbuseInput + (loopCycle % 20 < 10 ? "|" : "");
		if (child.contentType == ReportAbuse.MUTE)
			return ReportAbuse.canMute(myPrivilege) ? ReportAbuse.muteText(canMute) : "";
		return text;
	}

	/**
	 * Whether a component's script holds: script op 5 compares a setting, op 2 a skill's max level,
	 * with requiredValues (compare type 1 equal, 2 less, 3 greater, 4 not equal).
	 */
	private boolean interfaceIsSelected(RSInterface c)
	{
		if (c.valueIndexArray == null || c.valueCompareType == null || c.requiredValues == null)
			return false;
		for (int i = 0; i < c.valueIndexArray.length && i < c.valueCompareType.length; i++)
		{
			int[] script = c.valueIndexArray[i];
			if (script == null || script.length < 2 || script[0] != 5 && script[0] != 2)
				return false;
			int value = script[0] == 2 ? maxStats[script[1]] : variousSettings[script[1]];
			int wanted = c.requiredValues[i];
			boolean holds = switch (c.valueCompareType[i])
			{
				case 2 -> value < wanted;
				case 3 -> value > wanted;
				case 4 -> value != wanted;
				default -> value == wanted;
			};
			if (!holds)
				return false;
		}
		return true;
	}

	/**
	 * The minimap, turned with the camera, with the other players as dots, the walk flag and the
	 * compass.
	 */
	private void drawMinimap()
	{
		if (mapMaskStarts == null)
		{
			mapMaskStarts = new int[152];
			mapMaskWidths = new int[152];
			for (int j = 0; j < 152; j++)
			{
				int half = (int)Math.sqrt(Math.max(0, 76 * 76 - (j - 76) * (j - 76)));
				mapMaskStarts[j] = 76 - half;
				mapMaskWidths[j] = 2 * half;
			}
			compassStarts = new int[33];
			compassWidths = new int[33];
			for (int j = 0; j < 33; j++)
			{
				int half = Math.min(16, (int)Math.sqrt(Math.max(0, 260 - (j - 16) * (j - 16))));
				compassStarts[j] = 16 - half;
				compassWidths[j] = 2 * half + 1;
			}
		}
		int cx = 516 + 125, cy = 82;
		DrawingArea.fillRect(160, 0, 516, 0x1e1810, 249);
		int angle = cameraYaw + minimapRotation & 2047;
		if (minimapImage != null)
			minimapImage.drawRotated(152, angle, mapMaskWidths, 256 + minimapZoom, mapMaskStarts,
				464 - myPlayer.y / 32, cy - 76, cx - 76, 152, 48 + myPlayer.x / 32);
		for (int i = 0; i < playerCount; i++)
		{
			Player p = playerArray[playerIndices[i]];
			if (p != null)
				markMinimap(isFriendOrSelf(p.name) ? mapDotFriend : mapDotPlayer, p.x / 32 - myPlayer.x / 32,
					p.y / 32 - myPlayer.y / 32, cx, cy);
		}
		if (destX != 0)
			markMinimap(mapFlag, destX * 4 + 2 - myPlayer.x / 32, destY * 4 + 2 - myPlayer.y / 32, cx, cy);
		DrawingArea.fillRect(3, cy - 1, cx - 1, 0xffffff, 3);
		if (compass != null)
			compass.drawRotated(33, cameraYaw, compassWidths, 256, compassStarts, 25, 8, 522, 33, 25);
	}

	private void markMinimap(Sprite s, int dx, int dy, int cx, int cy)
	{
		if (s == null)
			return;
		int angle = cameraYaw + minimapRotation & 2047;
		int sin = Model.sine[angle] * 256 / (minimapZoom + 256);
		int cos = Model.cosine[angle] * 256 / (minimapZoom + 256);
		int x = dy * sin + dx * cos >> 16;
		int y = dy * cos - dx * sin >> 16;
		if (x * x + y * y <= 73 * 73)
			s.drawSprite(cx + x - s.fullWidth / 2, cy - y - s.fullHeight / 2);
	}

	/**
	 * The minimap picture of the region: 4 pixels a tile, blocked tiles darker.
	 */
	private void buildMinimap()
	{
		Sprite map = new Sprite(512, 512);
		for (int x = 0; x < 104; x++)
			for (int y = 0; y < 104; y++)
			{
				int colour = clipMap[x][y] ? 0x4a3c2a : (x + y & 1) == 0 ? 0x2f6b2a : 0x2c6628;
				for (int px = 0; px < 4; px++)
					for (int py = 0; py < 4; py++)
						map.myPixels[48 + x * 4 + px + (464 - y * 4 - 4 + py) * 512] = colour;
			}
		minimapImage = map;
	}

	/**
	 * A tab strip at x, y holding tabs first to first + 6: the selected tab (and a flashing one)
	 * gets its stone. The strip's picture shows the icons.
	 */
	private void drawTabStrip(Sprite strip, int x, int y, int first)
	{
		if (strip != null)
			strip.drawSpriteOpaque(x, y);
		Sprite[] stones = { redStone1, redStone2, redStone3, redStone4, redStone5, redStone6, redStone7,
			redStone8, redStone9, redStone10, redStone11, redStone12, redStone13, redStone14 };
		for (int t = first; t < first + 7; t++)
		{
			boolean flash = flashingTabID == t && loopCycle % 20 < 10;
			if ((t == tabID || flash) && stones[t] != null)
				stones[t].drawSprite(x + MobileUi.TAB_X[t][0] - 3, y + (first == 0 ? 9 : 0));
		}
	}

	/**
	 * A click on a tab icon selects the tab; a tab that was flashing stops and the server is told.
	 */
	private boolean clickTabs(int x, int y)
	{
		for (int t = 0; t < 14; t++)
		{
			int sx = t < 7 ? 516 : 496, top = t < 7 ? 166 : 466;
			if (x >= sx + MobileUi.TAB_X[t][0] && x <= sx + MobileUi.TAB_X[t][1] && y >= top && y < top + 34
				&& tabInterfaceIDs[t] != -1)
			{
				tabID = t;
				needDrawTabArea = true;
				tabAreaAltered = true;
				if (flashingTabID == t)
				{
					flashingTabID = -1;
					stream.createFrame(120);
					stream.writeByte(t);
				}
				return true;
			}
		}
		return false;
	}

	private static final String[] CHAT_BUTTONS = { "Public chat", "Private chat", "Trade/compete", "Report abuse" };
	private static final String[][] CHAT_MODES = { { "@gre@On", "@yel@Friends", "@red@Off", "@cya@Hide" },
		{ "@gre@On", "@yel@Friends", "@red@Off" }, { "@gre@On", "@yel@Friends", "@red@Off" } };

	private void drawChatButtons()
	{
		int[] modes = { publicChatMode, privateChatMode, tradeMode };
		for (int b = 0; b < 4; b++)
		{
			int x = 5 + b * 123;
			DrawingArea.fillRect(40, 458, x, 0x574530, 118);
			DrawingArea.frameRect(x, 118, 40, 0x0e0c09, 458);
			smallTextDrawingArea.drawTextCentered(0xffffff, x + 59, CHAT_BUTTONS[b], b == 3 ? 482 : 474, true);
			if (b < 3)
				smallTextDrawingArea.drawTextCentered(0xffffff, x + 59, CHAT_MODES[b][modes[b]], 490, true);
		}
	}

	/**
	 * Public, Private and Trade cycle their modes; Report abuse opens the report window.
	 */
	private boolean clickChatButtons(int x, int y)
	{
		if (y < 458 || y >= 498 || x < 5 || (x - 5) % 123 >= 118 || x >= 5 + 4 * 123)
			return false;
		MobileUi.chatModeButton(this, (x - 5) / 123);
		return true;
	}

	// ------------------------------------------------------------------ the scene (renderer stand-ins)

	/**
	 * Puts the players on the flat scene: the own player on the first pass, the others on the
	 * second.
	 */
	void addPlayersToScene(boolean self)
	{
		if (self)
		{
			worldController.clearMarks();
			if (myPlayer != null)
				worldController.addMark(myPlayer.x, myPlayer.y, 0xffffff);
			return;
		}
		for (int i = 0; i < playerCount; i++)
		{
			Player p = playerArray[playerIndices[i]];
			if (p != null && p.isVisible())
				worldController.addMark(p.x, p.y, myPlayer.team != 0 && p.team == myPlayer.team ? 0x00ff00 : 0xffff00);
		}
	}

	/**
	 * Puts the NPCs on the flat scene (the stand-in server sends none).
	 */
	void addNpcsToScene(boolean first)
	{
		if (first)
			return;
		for (int i = 0; i < npcCount; i++)
		{
			NPC n = npcArray[npcIndices[i]];
			if (n != null && n.isVisible())
				worldController.addMark(n.x, n.y, 0xff8000);
		}
	}

	/**
	 * Projectiles; the stand-in scene has none.
	 */
	void addProjectilesToScene()
	{
	}

	/**
	 * Spot animations; the stand-in scene has none.
	 */
	void addSpotAnimsToScene()
	{
	}

	/**
	 * Texture animation; the stand-in scene has no textures, so the cycle only moves on.
	 */
	void animateTextures(int cycle)
	{
		Texture.animationCycle = cycle + 1;
	}

	/**
	 * Names over the players, at the scene's scale in the current drawing area.
	 */
	void updateEntities()
	{
		for (int i = -1; i < playerCount; i++)
		{
			Player p = i < 0 ? myPlayer : playerArray[playerIndices[i]];
			if (p == null || p.name == null)
				continue;
			int[] at = worldController.screenAt(p.x, p.y, DrawingArea.width, DrawingArea.height);
			if (at != null)
				smallTextDrawingArea.drawTextCentered(0xffff00, at[0], p.name, at[1] - 10, true);
		}
	}

	/**
	 * The rank icon over each player who has one.
	 */
	void drawHeadIcon()
	{
		if (modIcons == null)
			return;
		for (int i = -1; i < playerCount; i++)
		{
			Player p = i < 0 ? myPlayer : playerArray[playerIndices[i]];
			int slot = p == null ? -1 : RankIcons.slotForRights(p.rights);
			if (slot < 0 || slot >= modIcons.length || modIcons[slot] == null)
				continue;
			int[] at = worldController.screenAt(p.x, p.y, DrawingArea.width, DrawingArea.height);
			if (at != null)
				modIcons[slot].drawSprite(at[0] - modIcons[slot].myWidth / 2, at[1] - 34);
		}
	}

	/**
	 * Interface animations step here; the stand-in's interfaces hold no animated models.
	 */
	boolean animateInterface(int cycles, int interfaceId)
	{
		return false;
	}

	/**
	 * The ground height at a point; the stand-in map is flat.
	 */
	int groundHeightAt(int plane, int y, int x)
	{
		return 0;
	}

	/**
	 * The plane to draw; the stand-in map has no roofs to hide.
	 */
	int visiblePlane()
	{
		return plane;
	}

	int fixedCameraPlane()
	{
		return plane;
	}

	/**
	 * Aims the camera: the flat scene looks straight down on x, y, turned by yaw.
	 */
	void setCameraPos(int zoom, int pitch, int x, int z, int yaw, int y)
	{
		xCameraPos = x;
		yCameraPos = y;
		zCameraPos = z;
		xCameraCurve = yaw;
		yCameraCurve = pitch;
	}

	/**
	 * Replays the last sound effect.
	 */
	boolean replayWave()
	{
		return signlink.wavereplay();
	}

	static final int WALK_HERE = 519;
	static final int ADD_FRIEND = 337;
	static final int MESSAGE = 639;
	static final int TRADE_WITH = 640;
	static final int CHALLENGE = 641;
	static final int SPLIT_PRIVATE_CHAT = 287;
	static final int REPORT_RULE = 1200;
	static final int REPORT_MUTE = 1201;
	static final int MUSIC_VOLUME = 168, SOUND_VOLUME = 169, VOLUME_LEVELS = 4;
	private static final int[] WALK_DX = { 0, 0, -1, 1, -1, 1, -1, 1 };
	private static final int[] WALK_DY = { -1, 1, 0, 0, -1, -1, 1, 1 };
	private static boolean running;
	private volatile Thread gameThread;
	private volatile boolean closing;
	private volatile int clickButton;
	private RSInterface scrollbarUnderMouse;
	private int scrollbarTop;
	private volatile int clickX;
	private volatile int clickY;
	private final int[] keyQueue = new int[128];
	private int keyRead;
	private int keyWrite;
	private volatile Socket socket;
	private volatile OutputStream socketOut;
	private final ConcurrentLinkedQueue<byte[]> packets = new ConcurrentLinkedQueue<byte[]>();
	int myIndex;
	int loginScreenCursorPos;
	String loginName = "";
	String loginPassword = "";
	private Sprite titleBox;
	private Sprite titleLogo;
	private Sprite titleFlame;
	private Sprite titleBorderTop;
	private Sprite titleBorderBottom;
	private RSImageProducer titleProducer;
	private RSImageProducer gameProducer;
	private RSImageProducer worldProducer;
	private int[] mapMaskStarts;
	private int[] mapMaskWidths;
	private int[] compassStarts;
	private int[] compassWidths;

	/**
	 * The region's blocked tiles, [x][y].
	 */
	final boolean[][] clipMap = new boolean[104][104];
	public boolean cameraMoved;
	public boolean fixedCamera;
	public boolean aBoolean1233;
	public boolean aBoolean1242;
	public boolean soundEnabled = ClientConfig.soundEnabled;
	public boolean[] cameraShakeActive = new boolean[5];
	public Sprite[] minimapIcons = new Sprite[1000];
	public Sprite minimapImage;
	public long lastSoundTime;
	public RSImageProducer tabAreaProducer;
	public RSImageProducer chatAreaProducer;
	public String dialogMessage;
	public TextDrawingArea smallTextDrawingArea;
	public TextDrawingArea regularTextDrawingArea;
	public int activeInterfaceType;
	public int anInt1011;
	public int cameraFocusX;
	public int cameraFocusY;
	public int walkableInterfaceID = -1;
	public int minimapState;
	public int mainHoverID;
	public int dialogHoverID;
	public int tabHoverID;
	public int flashingTabID = -1;
	public int combatAreaIcon;
	public static int drawCycle;
	public int soundCount;
	public int minimapIconCount;
	public int dragInterfaceID;
	public int dragSlot;
	public int dragStartX;
	public int dragStartY;
	public int chatScrollPosition;
	public int systemUpdateTimer;
	public int cameraPitch;
	public int anInt1186;
	public int anInt1213;
	public int markerNpcIndex;
	public int leftClickMenuMode;
	public int lastWaveLength;
	public int anInt1264;
	public int sceneCycle;
	public int lastSoundLoops;
	public static int systemUpdateCycle;
	public int markerType;
	/**
	 * The id of the last sound effect played, -1 before the first: GameAudio replays the last
	 * effect when the same id and loops come again.
	 */
	public int lastSoundId = -1;
	public int hoverID;
	public int cameraYawOffset;
	public int markerPlayerIndex;
	public int markerTileX;
	public int markerTileY;
	public int animationCycles;
	public int menuHeight;
	public int cameraPitchFloor;
	public int anInt989;
	public int[] cameraShakeCycle = new int[5];
	public int[] minimapIconX = new int[1000];
	public int[] minimapIconY = new int[1000];
	public int[] cameraShakeAmplitude = new int[5];
	public int[] soundIds = new int[50];
	public int[] soundLoops = new int[50];
	public int[] soundDelays = new int[50];
	public int[] cameraShakeJitter = new int[5];
	public int[] cameraShakeSpeed = new int[5];
	public Sprite bottomTabStrip;
	public int backDialogID = -1;
	public Sprite topTabStrip;
	public int baseX;
	public int baseY;
	public boolean canMute;
	public String[] chatMessages = new String[100];
	public String[] chatNames = new String[100];
	public TextDrawingArea chatTextDrawingArea;
	public int[] chatTypes = new int[100];
	public int mouseButton;
	public int saveClickButton;
	public Sprite compass;
	public int crossIndex;
	public int crossType;
	public int crossX;
	public int crossY;
	public Sprite[] crosses;
	public int currentSong = -1;
	public int[] currentStats = new int[25];
	public int destX;
	public int destY;
	public int dialogID = -1;
	public Sprite duelWay;
	public int energy;
	public int fps;
	public int friendsCount;
	public long[] friendsListAsLongs = new long[200];
	public int[] friendsNodeIDs = new int[200];
	public boolean genericLoadingError;
	public GameSurface graphics;
	public Object3[][][] groundArray = new Object3[4][104][104];
	public Sprite[] headIcons;
	public Sprite[] headIcons2;
	public Sprite[] headIcons3;
	public Sprite[] hitMarks;
	public int idleTime;
	public int inputDialogState;
	/**
	 * The text typed into the amount or name prompt.
	 */
	public String amountOrNameInput = "";
	public String inputString = "";
	public boolean inputTaken;
	public int invOverlayInterfaceID = -1;
	public boolean loadingError;
	public int loadingStage;
	public boolean loggedIn;
	public String loginMessage1 = "";
	public String loginMessage2 = "";
	public int loginScreenState;
	public static int loopCycle;
	public static boolean lowMem;
	public Sprite mapDotFriend;
	public Sprite mapDotItem;
	public Sprite mapDotNPC;
	public Sprite mapDotPlayer;
	public Sprite mapDotTeam;
	public Sprite mapEdge;
	public Sprite mapFlag;
	public Sprite[] mapFunctions;
	public Sprite mapMarker;
	public int[] maxStats = new int[25];
	public int[] menuActionCmd1 = new int[500];
	public int[] menuActionCmd2 = new int[500];
	public int[] menuActionCmd3 = new int[500];
	public int[] menuActionID = new int[500];
	public String[] menuActionName = new String[500];
	public int menuActionRow;
	public int menuOffsetX;
	public int menuOffsetY;
	public boolean menuOpen;
	public int menuScreenArea;
	public int menuWidth;
	public boolean messagePromptRaised;
	public String messagePromptInput = "";
	public String messagePromptName = "";
	public int cameraYaw;
	public int minimapRotation;
	public int minimapZoom;
	public Sprite[] modIcons;
	public int mouseX;
	public int mouseY;
	public Sprite multiWay;
	public boolean musicEnabled = ClientConfig.musicEnabled;
	public static Player myPlayer;
	public int myPrivilege;
	public String myUsername = "";
	public boolean needDrawTabArea;
	public int nextSong;
	public NPC[] npcArray = new NPC[16384];
	public int npcCount;
	public int[] npcIndices = new int[16384];
	public OnDemandFetcher onDemandFetcher;
	public int openInterfaceID = -1;
	public TextDrawingArea plainTextDrawingArea;
	public int plane;
	public Player[] playerArray = new Player[MAX_PLAYERS];
	public int playerCount;
	public int[] playerIndices = new int[MAX_PLAYERS];
	public int prevSong;
	public int privateChatMode;
	public int publicChatMode;
	public Sprite redStone1;
	public Sprite redStone10;
	public Sprite redStone11;
	public Sprite redStone12;
	public Sprite redStone13;
	public Sprite redStone14;
	public Sprite redStone2;
	public Sprite redStone3;
	public Sprite redStone4;
	public Sprite redStone5;
	public Sprite redStone6;
	public Sprite redStone7;
	public Sprite redStone8;
	public Sprite redStone9;
	public String reportAbuseInput = "";
	public int reportAbuseInterfaceID = -1;
	public boolean rsAlreadyLoaded;
	public int saveClickX;
	public int saveClickY;
	public Sprite scrollBarUp;
	public Sprite scrollBarDown;
	public boolean songChanging;
	public int splitPrivateChat;
	public Stream stream = new Stream(new byte[5000]);
	public boolean tabAreaAltered;
	public int tabID = 3;
	public int[] tabInterfaceIDs = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	public int tradeMode;
	public int[] variousSettings = new int[2000];
	public WorldController worldController = new WorldController();
	public int xCameraCurve;
	public int xCameraPos;
	public int yCameraCurve;
	public int yCameraPos;
	public int zCameraPos;
}
