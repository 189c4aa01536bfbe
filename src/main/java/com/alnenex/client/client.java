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
		return true;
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
