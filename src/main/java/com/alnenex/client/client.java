package com.alnenex.client;

import com.alnenex.client.platform.GameSurface;
import com.alnenex.client.platform.InputSink;

/**
 * The game core: the game thread, the title and login screen, the connection, the game loop,
 * the desktop screen, input, menus, interfaces and chat.
 */
public final class client implements InputSink
{
	static final int MAX_PLAYERS = 2048;

	public static void prepareForLaunch()
	{
	}

	public void startGame(GameSurface surface)
	{
		graphics = surface;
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
			aTextDrawingArea_1270 = new TextDrawingArea(fontArchive.getDataForName("small"));
			aTextDrawingArea_1271 = new TextDrawingArea(fontArchive.getDataForName("regular"));
			chatTextDrawingArea = new TextDrawingArea(fontArchive.getDataForName("bold"));
			plainTextDrawingArea = new TextDrawingArea(fontArchive.getDataForName("plain"));
			TextDrawingArea[] fonts = { aTextDrawingArea_1270, aTextDrawingArea_1271, chatTextDrawingArea,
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
		backHmid1 = Sprite.fromImages("tabstrip", 0);
		backBase2 = Sprite.fromImages("tabstrip", 1);
		compass = Sprite.fromImages("compass", 0);
		mapEdge = Sprite.fromImages("mapedge", 0);
		mapDotItem = Sprite.fromImages("mapdots", 0);
		mapDotNPC = Sprite.fromImages("mapdots", 1);
		mapDotPlayer = Sprite.fromImages("mapdots", 2);
		mapDotFriend = Sprite.fromImages("mapdots", 3);
		mapDotTeam = Sprite.fromImages("mapdots", 4);
		mapFlag = Sprite.fromImages("mapmarker", 0);
		mapMarker = Sprite.fromImages("mapmarker", 1);
		scrollBar1 = Sprite.fromImages("scrollbar", 0);
		scrollBar2 = Sprite.fromImages("scrollbar", 1);
		multiWay = Sprite.fromImages("overlay", 0);
		duelWay = Sprite.fromImages("overlay", 1);
		aClass30_Sub2_Sub1_Sub1_1263 = Sprite.fromImages("minimap", 0);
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
	}

	public void mouseReleased(int x, int y)
	{
	}

	public void mouseMoved(int x, int y)
	{
	}

	public void mouseDragged(int x, int y)
	{
	}

	public void mouseExited()
	{
	}

	public void keyPressed(int keyCode, int keyChar)
	{
	}

	public void keyReleased(int keyCode, int keyChar)
	{
	}

	public void focusGained()
	{
	}

	public void focusLost()
	{
	}

	public void surfaceExposed()
	{
	}

	public void closeRequested()
	{
	}

	void build3dScreenMenu()
	{
	}

	void buildInterfaceMenu(int ox, RSInterface iface, int mx, int oy, int my, int scroll)
	{
	}

	void clearTopInterfaces()
	{
	}

	void doAction(int row)
	{
	}

	void drawChatArea()
	{
	}

	void drawTabArea()
	{
	}

	void drawInterface(int scroll, int x, RSInterface iface, int y)
	{
	}

	void drawLoginScreen(boolean full)
	{
	}

	void drawHeadIcon()
	{
	}

	boolean isFriendOrSelf(String name)
	{
		return false;
	}

	void pushMessage(String s, int type, String name)
	{
	}

	boolean replayWave()
	{
		return false;
	}

	void showErrorScreen()
	{
	}

	void updateEntities()
	{
	}

	void method104()
	{
	}

	int method120()
	{
		return plane;
	}

	int method121()
	{
		return plane;
	}

	void method26(boolean flag)
	{
	}

	void method37(int cycle)
	{
	}

	void method47(boolean flag)
	{
	}

	void method55()
	{
	}

	boolean method119(int cycles, int interfaceId)
	{
		return false;
	}

	int method42(int plane, int y, int x)
	{
		return 0;
	}

	void setCameraPos(int zoom, int pitch, int x, int z, int yaw, int y)
	{
	}

	boolean menuHasAddFriend(int row)
	{
		return false;
	}

	boolean doWalkTo(int type, int sizeX, int sizeY, int face, int startY, int objSizeX, int objSizeY,
		int destY, int startX, boolean arbitrary, int destX)
	{
		return false;
	}

	public boolean aBoolean1017;
	public boolean aBoolean1160;
	public boolean aBoolean1233;
	public boolean aBoolean1242;
	public boolean aBoolean848 = true;
	public boolean[] aBooleanArray876 = new boolean[5];
	public Sprite[] aClass30_Sub2_Sub1_Sub1Array1140 = new Sprite[1000];
	public Sprite aClass30_Sub2_Sub1_Sub1_1263;
	public long aLong1172;
	public RSImageProducer aRSImageProducer_1163;
	public RSImageProducer aRSImageProducer_1166;
	public String aString844;
	public TextDrawingArea aTextDrawingArea_1270;
	public TextDrawingArea aTextDrawingArea_1271;
	public int activeInterfaceType;
	public int anInt1011;
	public int anInt1014;
	public int anInt1015;
	public int anInt1018 = -1;
	public int anInt1021;
	public int anInt1026;
	public int anInt1039;
	public int anInt1048;
	public int anInt1054 = -1;
	public int anInt1055;
	public static int anInt1061;
	public int anInt1062;
	public int anInt1071;
	public int anInt1084;
	public int anInt1085;
	public int anInt1087;
	public int anInt1088;
	public int anInt1089;
	public int anInt1104;
	public int anInt1184;
	public int anInt1186;
	public int anInt1213;
	public int anInt1222;
	public int anInt1253;
	public int anInt1257;
	public int anInt1264;
	public int anInt1265;
	public int anInt1289;
	public static int anInt849;
	public int anInt855;
	public int anInt874;
	public int anInt886;
	public int anInt896;
	public int anInt933;
	public int anInt934;
	public int anInt935;
	public int anInt945;
	public int anInt952;
	public int anInt984;
	public int anInt989;
	public int[] anIntArray1030 = new int[5];
	public int[] anIntArray1072 = new int[1000];
	public int[] anIntArray1073 = new int[1000];
	public int[] anIntArray1203 = new int[5];
	public int[] anIntArray1207 = new int[50];
	public int[] anIntArray1241 = new int[50];
	public int[] anIntArray1250 = new int[50];
	public int[] anIntArray873 = new int[5];
	public int[] anIntArray928 = new int[5];
	public Sprite backBase2;
	public int backDialogID = -1;
	public Sprite backHmid1;
	public int baseX;
	public int baseY;
	public boolean canMute;
	public String[] chatMessages = new String[100];
	public String[] chatNames = new String[100];
	public TextDrawingArea chatTextDrawingArea;
	public int[] chatTypes = new int[100];
	public int clickMode2;
	public int clickMode3;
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
	public int minimapInt1;
	public int minimapInt2;
	public int minimapInt3;
	public Sprite[] modIcons;
	public int mouseX;
	public int mouseY;
	public Sprite multiWay;
	public boolean musicEnabled = true;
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
	public Sprite scrollBar1;
	public Sprite scrollBar2;
	public boolean songChanging;
	public int splitPrivateChat;
	public Stream stream = new Stream(new byte[5000]);
	public boolean tabAreaAltered;
	public int tabID = 3;
	public int[] tabInterfaceIDs = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	public int tradeMode;
	public int[] variousSettings = new int[2000];
	public WorldController worldController;
	public int xCameraCurve;
	public int xCameraPos;
	public int yCameraCurve;
	public int yCameraPos;
	public int zCameraPos;
}
