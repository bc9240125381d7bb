package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that runs its own loop on a thread it starts in the constructor, and receives menu
 * commands through the command listener interface.
 */
public class GameUtil extends GameConfig implements Runnable, CommandListener, GameConstants, com.smarch.smartge.engin.msm.k,
		com.smarch.smartge.engin.msm.c {
	/**
	 * Base request prefixes. Request parameters are appended after the trailing '?'.
	 */
	static String wapUrl = "http://10.0.0.172:80/jhxq/RC?";
	static String netUrl = "http://www.game.example:8080/jhxq/RC?";
	/**
	 * Labels for the two text fields of the post form, in field order.
	 */
	static final String[] postFieldLabels = {"作者名字：", "发言内容："};
	static final String[] forumMenuLabels = {"游戏公告", "进入论坛", "发表言论", "论坛精华", "网络设置"};
	static final String[] networkLabels = {"使用wap", "使用net"};

	/**
	 * In MIDP, command type 2 is BACK and type 4 is OK. All four commands share priority 0.
	 */
	Command backCommand = new Command("返回", 2, 0);
	Command sendCommand = new Command("发送", 4, 0);
	Command nextPageCommand = new Command("下一页", 4, 0);
	Command prevPageCommand = new Command("上一页", 4, 0);
	TextField TextField1;
	TextField TextField2;
	byte mode;
	boolean exitFlag;
	static byte phase;
	SelectionGrid currentScreen;

	int pageIndex = 0;
	SelectionGrid panelB;
	Controller controller;
	public static GameScreen account;
	String[] itemNames2;
	SelectionGrid endMenu;
	SelectionGrid listGrid;
	static final String[] exitMenuLabels = {"退出", "复活"};
	static final String[] itemMenuLabels = {"物品", "装备"};

	int menuState = 0;
	static byte[] buffer;
	public static int pendingKey = -1;
	boolean levelWon = false;

	public static String[] armNames;
	public static String[] armValues;
	// cosine and sine in 15 degree steps, scaled by 1000
	int[] cosTable = {1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256,
			0, 256, 500, 707, 866, 966};
	/**
	 * Same 24-step layout as cosTable, shifted a quarter turn: sinTable[i] equals cosTable[(i +
	 * 18) % 24]. Indices run 0 to 23, so any angle index must wrap at 24.
	 */
	int[] sinTable = {0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000,
			-966, -866, -707, -500, -256};
	Image[][] spriteFrames = new Image[3][];
	/**
	 * Does not size the three arrays below, which are fixed at 20. Changing this alone leaves them
	 * at 20 entries.
	 */
	public int listCapacity = 20;
	public int[] itemIds = new int[20];
	public int[] itemCounts3 = new int[20];
	public int[] itemLevels = new int[20];
	public int effectCount = 0;

	Animator frontScene;
	Animator backScene;
	public boolean sceneRunning;
	public boolean backSceneActive;
	public int keyCounter = 1;

	public int maxLevel = 9;
	public String[] choices;
	public int choiceCount;
	boolean busy;
	public final int maxPlayers = 2;
	public static int alphaLevel = 133;
	public static int redLevel = 0;
	public static int greenLevel = 0;
	public static int blueLevel = 0;
	// ARGB colour built from the four levels above
	public static int packedColor = alphaLevel * 16777216 + redLevel * 65536 + greenLevel * 256 + blueLevel;
	public int cursor = 0;
	static int[] animFramesA = {82, 61, 103, 83};
	static int[] animFramesB = {37, 60, 59, 82};

	public static byte menuKey = 36;

	static byte[] dataBufA;
	static byte[] armorData;
	static byte[] dataBufC;
	static byte maxHpStep = 18;
	static byte cellSize = 2;
	static byte attackRange = 10;
	static byte cooldown = 6;

	static final String[] aboutTexts = {"\n        - 按键说明 -\n \n移动：\n    方向键 或 2,4,6,8\n\n游戏菜单：\n    左功能键\n\n取消及系统菜单：\n    右功能键\n\n确定：\n    左功能键\n\n对话和攻击敌人：\n    数字键 5\n\n",
			"\n策划：张三、李四、王五\n\n程序：王五、张三\n\n美术：赵六、钱七\n\n脚本：王五\n\n测试：张三、王五\n特别鸣谢：孙八、吴十\n\n版本号：1.0.0\n示例科技有限公司\n示例版权所有\nwww.game.example\n客服电话：000-00000000\n\n\n"
			};

	static final String[] mainMenuLabels = {"新的历程", "旧的回忆", "游戏帮助", "制 作 群", "关于游戏", "退出游戏"};
	static final String[] categoryLabels = {"人物", "物品", "技能", "任务", "系统"};
	static final String[] mainMenuItems = {"保存游戏", "继续上次", "游戏设置", "返回主菜单"};
	static final String[] colorMenuLabels = {"透明：          ", "红：        ", "绿：        ", "蓝：        ", "音效：", "恢复默认值"};
	static final String[] yesNoLabels = {"是", "否"};
	static final String[] battleCommands = {"攻击", "魔法", "全恢复(2元)", "物品", "逃跑"};
	static final String[] onOffLabels = {"开", "关"};
	static byte nextState;
	private Thread gameThread;
	public static int frameDelay;

	public static DialogBox bgLoader;
	public static DialogBox ftLoader;

	static final String[] skillNames = {"恢复术", "天使之泪", "圣光弹", "火雨术", "弹雷金刚", "黑暗光球", "流星斩", "剑刃风暴", "水晶之星", "火焰爆弹", "陨落术", "召鬼术", "玄异光环"};
	static Image[] iconImages;
	static Image numberImage;
	static Image arrowImage;
	static Image adImage;
	Image bufferImage;
	Image heroImage;
	Image backgroundImage;
	Image itemImage;
	Image backBuffer;
	Image overlayImage;
	int imageCount;
	Image[] bodyImages = new Image[3];
	Image[] buttonImages = new Image[4];

	Image[][] cachedImages = new Image[3][1];
	Image[][] armorImages = new Image[3][1];
	Image[][] iconImages2 = new Image[3][1];

	int tick;
	static ResourceLoader altLoader;
	static ResourceLoader resourceLoader;
	static ResourceLoader imageSetC;

	static byte cacheCount;
	/**
	 * Read once when the two cache arrays are allocated. Changing it later does not resize them.
	 */
	static byte cacheSize = 12;
	static String[] cacheKeys = new String[cacheSize];
	static Image[][] cacheImages = new Image[cacheSize][1];
	/**
	 * Colours are 0xRRGGBB values with no alpha byte.
	 */
	static int colorHighlight = 0xFF0000;
	static int colorLight = 0xFFFFFF;
	static int backgroundColor = 0;
	static int brownColor = 0x8F4700;
	static int colorYellow = 0xFFFF00;
	static int colorGreen = 0xFF00;

	byte previousState;
	byte focusIndex;
	byte classIndex;
	boolean active3 = true;
	static int currentScene;
	boolean attacking;
	boolean defeatFlag;
	static boolean bossFlag;
	boolean flagR;
	static boolean enemyAttacking;
	boolean isDead;

	boolean isBoss;
	int playerAttack;

	int baseDamage;

	int enemyBaseDamage;

	int enemyDefense;
	int damage;
	int attackTicks;
	int currentWave;
	Image[] tileImages;
	static Sprite2 hero;
	static ObjectList entityList = new ObjectList(30);
	static ObjectList effectPool = new ObjectList(3);
	static Sprite2[] allies;
	static Sprite2[] enemies;
	byte bytesPerCell = 2;
	public static int offsetX2;

	public static int offsetY2;
	String mapName;
	String[] labelNames;
	int[] labelCodes;
	byte[] dataBuffer;
	int mapCols;
	int mapRows;
	int tileWidth;
	int tileHeight;
	int extent;
	int scrollRows;
	static boolean isLoading;
	static boolean downKeyDown;
	static boolean gameOver2;
	static boolean isShopOpen;
	static boolean loading;
	static boolean busy2;
	int animStep;
	boolean isInventoryOpen;
	int currentLevel;
	int cursorIndex2;
	boolean blocked;
	static Image[] panelImages = new Image[3];
	static Image panelImage;
	int menuX;
	int bottomY;
	String baseLabel = null;
	int lastTile;
	String levelFile;
	String chatText;
	String statusText = new String(" ");
	int cycle;
	boolean done;
	int eventId;
	int eventStep;
	int savedU;
	int savedB;
	int fadeLevel;
	int savedDrawY;
	byte savedDirection;
	public static Random random = new Random();
	int lastX;
	int lastY;
	public static String[] itemNames;
	public static String[] itemDescriptions;
	public static String[] mapNames;
	public static String[] shopNames;
	public static String[] nameTable;
	public static String[] textTable;
	boolean flagC;
	boolean flagAL;
	int flashCounter;
	boolean refreshFlag;
	Image[] bombImages;

	/**
	 * Sizes the four slot arrays at class initialisation only. They stay parallel, all indexed by
	 * slot.
	 */
	static byte slotCount = 5;
	static boolean[] slotUsed = new boolean[slotCount];
	static int[] slotA = new int[slotCount];
	static int[] itemCounts = new int[slotCount];
	static byte[] slotC = new byte[slotCount];
	int gold;
	public int selectedIndex = 0;
	static int fadeSpeed = 31;
	static byte[][] skillSlots = new byte[3][5];
	int[][] gridStats = new int[16][3];
	static byte[] availableIndices;

	static int[] itemCounts2;
	byte classIndex2 = 1;
	byte comboLevel = 2;
	int[] attackBonus = new int[3];
	int[] defenseBonus = new int[3];
	int[] attackValues = new int[3];
	int[] unitLevel = new int[3];
	static int[] attackCurrent = new int[3];
	static int[] maxHp = new int[3];
	static int[] curMp = new int[3];
	static int[] currentMp = new int[3];
	static int[] defenseValues = new int[3];
	static int[] baseHp = new int[3];
	int[] agility = new int[3];
	int[] critBonus = new int[3];
	SelectionGrid panelE;
	SelectionGrid optionsMenu;
	SelectionGrid itemMenu;
	SelectionGrid confirmAltMenu;
	SelectionGrid confirmMenu;
	SelectionGrid battleMenu;

	SelectionGrid actionMenu;
	SelectionGrid currentMenu;
	SelectionGrid panelM;
	SelectionGrid bottomAnim;
	SelectionGrid optionList;
	SelectionGrid dialogMenu;
	SelectionGrid helpPanel;
	SelectionGrid messageScreen;

	SelectionGrid confirmMenu2;
	SelectionGrid messageMenu;
	static String[] dialogLines;
	String currentText;
	int animFrame;
	int messageTime;
	int elapsed;
	final int maxCombo = 2;

	int dialogIndex = 0;
	boolean battleOver;
	int deltaTime;
	int animationStep;
	int counter;
	int activeSlot;
	static String[] cityNames;
	int kingdomId;
	int routeIndex;
	int shakeStep;
	String dialogText;
	private static int pendingLoad;
	private static ObjectList scriptLines;
	public static int entryCount = 89;
	public static int shakeOffset = 0;
	/**
	 * Six single keys come first, then four groups of 21 (say, by, box, b). Entry n of group g
	 * sits at 6 + 21 * g + n. For example, box3 is at 6 + 42 + 3 = 51, and the last key, b20, is
	 * at 89.
	 */
	public static String[] recordKeys = {"s", "gs", "answer", "lv", "R1", "R2", "say0", "say1", "say2", "say3", "say4", "say5",
			"say6", "say7", "say8", "say9", "say10", "say11", "say12", "say13", "say14", "say15", "say16", "say17",
			"say18", "say19", "say20", "by0", "by1", "by2", "by3", "by4", "by5", "by6", "by7", "by8", "by9", "by10",
			"by11", "by12", "by13", "by14", "by15", "by16", "by17", "by18", "by19", "by20", "box0", "box1", "box2",
			"box3", "box4", "box5", "box6", "box7", "box8", "box9", "box10", "box11", "box12", "box13", "box14",
			"box15", "box16", "box17", "box18", "box19", "box20", "b0", "b1", "b2", "b3", "b4", "b5", "b6", "b7", "b8",
			"b9", "b10", "b11", "b12", "b13", "b14", "b15", "b16", "b17", "b18", "b19", "b20"};
	public static int[] flagTable = {0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static int drawMode;
	public static String currentScriptName;
	public int[] partyIds;
	public int[] partyLevels;
	public int[] partyExp;
	public int[] partyStates;
	public int selectedAlly = -1;
	public int selectedEnemy = -1;
	public int[] targetIndices;
	public int selectedSkill = -1;
	public int selectedItem = -1;
	public static int[] expTable;
	public int[] orderList;
	public byte turnIndex = 0;
	/**
	 * Per-row screen offsets for three rows. X and Y are indexed together.
	 */
	public final int[] rowOffsetsX = new int[]{12, 6, 0};
	public final int[] rowOffsetsY = new int[]{-80, -50, -20};
	public int turnCounter;
	public int actorIndex;
	public int targetIndex;
	public int effectX;
	public int effectY;
	public int effectFrame;
	public int effectTimer;
	public int hitCount;
	public int hitValue;
	public int speedFactor = 1;
	public static int battleResult;
	public static int battleReward;
	public int escapeChance;
	public int battleTimer;
	public ObjectList battleQueue = new ObjectList(20);
	int[] damageX = new int[12];
	int[] damageY = new int[12];
	public boolean showDamage = false;
	public int damageTimer = 0;
	public boolean autoBattle = true;
	public String[] messageLines;
	public String[] promptLines;
	public byte[][] equipSlots = new byte[3][10];
	public byte[] statusEffects = new byte[3];
	public boolean inputActive = false;
	public String inputText = "";
	public byte inputMode;
	public boolean waitingReply = false;
	public String[] replyLines;
	public int[] replyCodes;
	public int replyIndex;
	public static Image dialogFrame;
	public int scrollY;
	public int scrollMax;
	public int scrollStep;
	public int[] npcX;
	public int[] npcY;
	public int[] npcDirection;
	public int[] npcFrame;
	public int[] npcType;
	public int[][] npcPaths;
	public int talkingNpc = -1;
	public boolean npcMoving;
	public int[] fadeSteps = new int[]{1, 125, 255};
	public boolean fading;
	int cellWidth = 48;
	int cellHeight = 64;
	public int titleX;
	public int titleY;
	public boolean titleShown;
	public String titleText = null;
	public int[] waveHeights = new int[]{21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
			11, 12};
	public int[] waveOffsets = new int[]{21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
			17, 18};
	public int[] starX = new int[]{19, 11, 6, 3, 22, 25, 15};
	public int[] starY = new int[]{21, 19, 17, 15, 14, 12, 12};
	public int[] starSize = new int[]{19, 19, 18, 17, 15, 16, 18};
	public int[] starFrame = new int[]{0, 1, 2, 3, 4, 5, 6};
	public int[] ringRadius = new int[]{14, 18, 20, 22, 24};
	public int[] ringWidth = new int[]{10, 12, 13, 14, 15};
	public int[] ringColors;
	public boolean[] ringVisible;
	public int logoIndex = -1;
	public int logoFrames = 7;
	public int logoTimer = 0;
	public Image[] logoImages;
	public boolean logoDone;
	public int storyIndex;
	public String[] storyLines;
	public int[] storyColors;
	public Image storyImage;
	public int storyScroll = 0;
	public int storyTimer = 0;
	public int mapX;
	public int mapY;
	public int mapWidth;
	public int id;
	boolean mapLocked;
	public boolean mapChanged;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	public Image miniMapImage;
	public int miniMapX;
	public int miniMapY;
	public int markerX;
	public int markerY;
	public int markerFrame;
	public int cloudX;
	public int cloudY;
	public int cloudSpeed;
	public int rainCount;
	public int rainTimer;
	public Image[] weatherImages;
	public boolean weatherOn;
	public int weatherType;
	/**
	 * Replaced wholesale by the stored record when one exists, so its length follows that record
	 * rather than this initial 2.
	 */
	public static byte[] settingsData = new byte[2];
	public boolean soundOn = true;
	public int volume;
	public int musicId;
	public int soundId;
	public int soundTimer;
	public Image cursorImage;
	public Image[] arrowImages;
	public Image[] numberImages;
	public int menuY;
	public int menuHeight;
	public boolean menuVisible = true;
	public boolean menuLocked;
	public String[] menuItems;
	public String[] menuHints;
	public boolean hintShown;
	public boolean hintBlink;
	public String hintText;
	public boolean shopOpen;
	public boolean shopBuying;
	public int shopIndex = 0;
	public boolean shopConfirm;
	public boolean[] shopFlags;
	public int shopSelection = -1;
	boolean tradeDone = false;
	public boolean questActive;
	public boolean questDone;
	public boolean questNotified;
	public byte questStage = 0;
	public static boolean doubleExp;
	public byte questStep;
	public static byte doubleGold;
	public static byte taskHint;
	public Image[] questImages;
	public byte questLimit = 10;
	public int[][] questData;
	public byte saveSlot;
	public byte[] saveData;
	public int saveIndex = 0;
	/**
	 * The three save arrays are parallel and indexed by save slot, so they must keep the same
	 * length.
	 */
	public final String[] saveStoreNames = new String[]{"S1", "S2", "S3"};
	public final String[] saveDataNames = new String[]{"Data1", "Data2", "Data3"};
	public final String[] saveSlotLabels = new String[]{"存档一", "存档二", "存档三"};
	public String[] saveInfo;
	public int[][] saveStats;
	public String[] saveTimes;
	public byte saveState = 0;
	public int saveTimer;
	public boolean saving;
	public boolean loadingSave;
	public boolean saveFailed;
	public String saveMessage;
	public Image saveImage;
	GameSupport support;
	public byte payState;
	public Image payImage;
	public String[] payLines;
	public byte payIndex;
	public byte payType;
	public byte payResult;
	public boolean paying;
	public boolean paySent;
	public boolean payConfirmed;
	public boolean payFailed;
	public int payTimer;
	public int payCount;
	/**
	 * Parallel to smsDescriptions. Both have seven entries and are indexed together.
	 */
	public static final String[] smsPrompts = {"是否发送短信购买10000金钱",
			"是否发送短信购买原地复活",
			"是否发送短信开启双倍经验",
			"是否发送短信开启双倍金钱",
			"是否发送短信开启任务提示",
			"是否发送短信开启随时存档",
			"是否发送短信购买一击必杀"};
	public static final String[] smsDescriptions = {"$$$$$$", "复活全体队员，HP及MP全满",
			"打怪所得经验翻倍", "打怪所得金钱翻倍",
			"激活任务菜单", "激活存档菜单",
			"一招秒怪，仅限当前战斗"};
	SelectionGrid payMenu;
	SelectionGrid payConfirmMenu;
	SelectionGrid shopMenu;
	SelectionGrid tradeMenu;
	public String noticeText;
	public String[] noticeLines;
	public Image[] noticeImages;
	public boolean noticeShown;
	public byte effectType;
	public byte effectStep;
	public byte effectDir;
	public byte effectRepeat;
	public byte effectDelay;
	public boolean shaking;
	public boolean flashing;
	public boolean darkened;
	public int shakeX;
	public int shakeY;
	public int flashColor;
	public int flashTimer;
	public byte transitionType;
	public byte transitionStep;
	public Image[] portraitImages;
	public Image[] faceImages;
	public Image[] emotionImages;
	public Image titleImage;
	public Image titleBackground;
	public Image menuBackground;
	public Image frameImage;
	public Image borderImage;
	public Image barImage;
	public Image hpBarImage;
	public Image mpBarImage;
	public Image[] skillIcons;
	public Image[] itemIcons;
	public Image[] statusIcons;
	public Image[] effectImages;
	public Image shadowImage;
	public Image selectImage;
	/**
	 * RGB values written in decimal: 0xFF001E, 0xFFE400 and 0x0024FF.
	 */
	public static final int[] textColors = {16711710, 16770048, 9471};
	public Image[] fontImages;
	public boolean showHp = true;
	public boolean showMp = true;
	public boolean showMap = true;
	public boolean showHints = true;
	public static Sprite cursorSprite;
	public static int spriteFrame = 0;
	public static int[] pixelBuffer;
	public byte loadStep = 0;
	int loadProgress = 0;
	int loadTotal = 0;
	public int[] loadOrder;
	public boolean loaded;
	public Image splashImage = null;
	public boolean paused = false;

  /**
   * Sets the screen geometry, loads or creates the stored settings, shifts the frame coordinates
   * into the centred area, starts the game thread and then loads resources, in that order.
   */
  public GameUtil() {
	this.readBackgroundColor();
    this.controller = new Controller();
    this.controller.attach(this);
    setFullScreenMode(true);
	// When neither dimension is known yet, the fallback size is 240 by 320, so the offsets and
	// buffer below are never computed from zero.
	if(screenWidth == 0 && screenHeight == 0)
	{
		this.setFullScreenMode(true);
		screenWidth = 240;
		screenHeight = 320;
	}

	// Centres a 128 by 128 play area on the screen. On the 240 by 320 fallback this gives offsetX
	// 56 and offsetY 96.
	offsetX = (screenWidth - 128) / 2;
    offsetY = (screenHeight - 128) / 2;
    // Holds a quarter-height strip of the screen, not a full frame. On 240 by 320 that is 240 * 80
    // = 19200 ints.
    pixelBuffer = new int[screenWidth * (screenHeight >> 2)];
    RecordStore recordStore;
     try {
       // settings record, created with defaults on first run
       recordStore = RecordStore.openRecordStore("ST", true);
       // Reads record ID 1, the first ID a record store hands out, so this relies on the settings
       // record being the first one added.
       if(recordStore.getNumRecords() > 0)
         settingsData = recordStore.getRecord(1);
      else {
         // On first run both setting bytes default to 1 and are written straight back, so later
         // launches take the other branch.
         settingsData[1] = 1;
         settingsData[0] = 1;
	     recordStore.addRecord(settingsData, 0, settingsData.length);
	   }
       recordStore.closeRecordStore();
     } catch(Exception e) { ; }
	// The frame coordinate arrays are static, so this shift into the centred area is applied once
	// for every instance constructed. It loops over animFramesA's length, so animFramesB must be
	// at least as long.
	for (int i = 0; i < animFramesA.length; i++) {
	  animFramesA[i] += offsetX;
	  animFramesB[i] += offsetY;
	}
	// The account screen is static and created only once, so later instances share it.
	if(account==null)	account= new GameScreen();
	frameDelay = 100;
	// The thread starts before loadResources returns, so run() can execute while resources are
	// still being loaded.
	this.gameThread = new Thread(this);
	this.gameThread.start();
    loadResources();
  }
}
