package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import com.smarch.smartge.engin.msm.SmsRecord;
import com.smarch.smartge.engin.msm.SmsResourceProvider;
import com.smarch.smartge.engin.msm.SmsResultListener;
import com.smarch.smartge.engin.msm.SmsSender;

/**
 * Game canvas that runs its own loop on a thread it starts in the constructor, and receives menu
 * commands through the command listener interface.
 */
public class GameUtil extends GameConfig implements Runnable, CommandListener, GameListener, SmsResultListener,
		SmsResourceProvider {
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
	 * All four commands share priority 0.
	 */
	Command backCommand = new Command("返回", Command.BACK, 0);
	Command sendCommand = new Command("发送", Command.OK, 0);
    /** 下一页命令 */
	Command nextPageCommand = new Command("下一页", Command.OK, 0);
	Command prevPageCommand = new Command("上一页", Command.OK, 0);
	TextField authorField;
	TextField messageField;
	byte connectionMode;
	boolean exitFlag;
	// 网络阶段：0下载场景数据，1读取公告，2发送消息，3接收消息
	static byte networkPhase;
	SelectionGrid forumMenu;
    /** 下一页 */
	int pageIndex = 0;
	// the open list: 0 论坛, 1 精华
	int forumType;
	SelectionGrid networkMenu;
	Controller controller;
	public static GameScreen account;
	String[] scrollLines;
	SelectionGrid endMenu;
	SelectionGrid listGrid;
	static final String[] exitMenuLabels = {"退出", "复活"};
	static final String[] itemMenuLabels = {"物品", "装备"};
	int scrollNextAction = 0;
    /** 数据缓冲器 */
	static byte[] armTableData;
	public static int pendingKey = -1;
    /** 为 true 时播放结束脚本 */
	boolean battleLost = false;
	public static String[] armNames;
	public static String[] armValues;
	/**
	 * There are 24 entries at 15-degree steps, scaled by 1000. cosTable starts at 1000 and
	 * sinTable at 0, a quarter turn apart, so together they trace a circle.
	 */
	// cosine and sine in 15 degree steps, scaled by 1000
	int[] cosTable = {1000, 966, 866, 707, 500, 259, 0, -259, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -259,
			0, 259, 500, 707, 866, 966};
	/**
	 * Same 24-step layout as cosTable, shifted a quarter turn: sinTable[i] equals cosTable[(i +
	 * 18) % 24]. Indices run 0 to 23, so any angle index must wrap at 24.
	 */
	int[] sinTable = {0, 259, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 259, 0, -259, -500, -707, -866, -966, -1000,
			-966, -866, -707, -500, -259};
	Image[][] spriteFrames = new Image[3][];
	/**
	 * Radius of the circle an effect sprite traces near the hero. It does not size the three arrays
	 * below, which are fixed at 20 entries.
	 */
	public int orbitRadius = 20;
	public int[] effectXs = new int[20];
	public int[] effectYs = new int[20];
	public int[] effectKinds = new int[20];
	public int effectCount = 0;
	Animator frontScene;
	Animator backScene;
	public boolean sceneRunning;
	public boolean backSceneActive;
	public int keyCounter = 1;
	public int maxLevel = 9;
	public String[] choices;
	public int infoTimer;
	boolean infoTimerRunning;
	public final int maxPlayers = 2;
	public static int alphaLevel = 133;
    /** 游戏帧计数器 */
	public static int redLevel = 0;
	public static int greenLevel = 0;
	public static int blueLevel = 0;
    // channels packed as one ARGB value
    /**
     * Packs the four channel fields into one 0xAARRGGBB int; e.g. alpha 128, red 0, green 0, blue
     * 255 gives 0x800000FF. Reading them through a null reference works only while they are static
     * fields; as instance fields this would throw during class initialisation. Each channel must
     * stay within 0 to 255 or it spills into its neighbour.
     */
	// ARGB colour built from the four levels above
	public static int packedColor = alphaLevel * 16777216 + redLevel * 65536 + greenLevel * 256 + blueLevel;
	public int cursor = 0;
	static int[] slotIconXs = {82, 61, 103, 83};
	static int[] slotIconYs = {37, 60, 59, 82};
	public static byte menuKey = 36;
	static byte[] spriteData;
	static byte[] itemData;
	static byte[] skillData;
	static byte spriteRowStride = 18;
	static byte cellSize = 2;
	static byte itemRowStride = 10;
	static byte skillRowStride = 6;
	static final String[] aboutTexts = {"\n        - 按键说明 -\n \n移动：\n    方向键 或 2,4,6,8\n\n游戏菜单：\n    左功能键\n\n取消及系统菜单：\n    右功能键\n\n确定：\n    左功能键\n\n对话和攻击敌人：\n    数字键 5\n\n",
			"\n策划：张三、李四、王五\n\n程序：王五、张三\n\n美术：赵六、钱七\n\n脚本：王五\n\n测试：张三、王五\n特别鸣谢：孙八、吴十\n\n版本号：1.0.0\n示例科技有限公司\n示例版权所有\nwww.game.example\n客服电话：000-00000000\n\n\n"
			};
	static final String[] mainMenuLabels = {"新的历程", "旧的回忆", "游戏帮助", "制 作 群", "关于游戏", "退出游戏"};
    /**
     * Order must match the icon sheets and the cases in 怪物捕捉按键, since selectedMenu indexes all of
     * them.
     */
	static final String[] categoryLabels = {"人物", "物品", "技能", "任务", "系统"};
	static final String[] pauseMenuLabels = {"保存游戏", "继续上次", "游戏设置", "返回主菜单"};
	static final String[] colorMenuLabels = {"透明：          ", "红：        ", "绿：        ", "蓝：        ", "音效：", "恢复默认值"};
	static final String[] yesNoLabels = {"是", "否"};
	static final String[] battleCommands = {"攻击", "魔法", "全恢复(2元)", "物品", "逃跑"};
	static final String[] onOffLabels = {"开", "关"};
	static byte gameState;
	private Thread gameThread;
	public static int frameDelay;
	public static DialogBox bgMusic;
	public static DialogBox battleMusic;
	static final String[] skillNames = {"恢复术", "天使之泪", "圣光弹", "火雨术", "弹雷金刚", "黑暗光球", "流星斩", "剑刃风暴", "水晶之星", "火焰爆弹", "陨落术", "召鬼术", "玄异光环"};
	static Image[] borderTiles;
	static Image numberImage;
	static Image arrowImage;
	static Image promptArrowImage;
	Image maskCornerImage;
	Image moonImage;
	Image backgroundImage;
	Image splashLogo;
	Image backBuffer;
	Image overlayImage;
	int titleCursor;
	Image[] partyPortraits = new Image[3];
	Image[] roleImages = new Image[4];
	Image[][] frameSets = new Image[3][1];
	Image[][] armorImages = new Image[3][1];
	Image[][] iconImages2 = new Image[3][1];
	int tick;
	static ResourceLoader levelLoader;
	static ResourceLoader resourceLoader;
	static ResourceLoader skillEffectLoader;
    // 图片缓存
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
	byte menuReturnState;
	volatile boolean canvasShown = true;
	static int currentScene;
	boolean attacking;
	boolean allyResultShown;
	static boolean enemyLunging;
	boolean enemyCasting;
	static boolean enemyAttacking;
	boolean allyCasting;
	boolean skillResultShown;
	int playerAttack;
	int allyDefense;
	int enemyBaseDamage;
	int enemyDefense;
	int damage;
	int hitAmount;
	int activeSkill;
	Image[] tileImages;
	static Sprite2 hero;
	static ObjectList entityList = new ObjectList(30);
	static ObjectList partyList = new ObjectList(3);
	static Sprite2[] allies;
	static Sprite2[] enemies;
	byte bytesPerCell = 2;
	public static int mapOffsetX;
	public static int mapOffsetY;
	String mapName;
	String[] labelNames;
	int[] labelCodes;
	byte[] mapData;
	int mapCols;
	int mapRows;
	int tileWidth;
	int tileHeight;
	int scrollCols;
	int scrollRows;
	static boolean upKeyDown;
	static boolean downKeyDown;
	static boolean leftKeyDown;
	static boolean rightKeyDown;
	static boolean keysLocked;
	static boolean busy2;
	int animStep;
	boolean battleClockRunning;
	int contactEntityId;
	int facingTile;
	boolean blocked;
    // 实用数组
	static Image[] skillEffectImages = new Image[3];
	static Image hpIcon;
	int menuX;
	int sequenceFrame;
	String levelPakName = null;
	int lastTile;
	String tileImageFile;
	String mapPakName;
	String loadedLevel = new String(" ");
	int entitySerial;
	boolean saveExists;
	int savedMapOffsetX;
	int savedMapOffsetY;
	int savedMapX;
	int savedMapY;
	int savedScreenX;
	int savedDrawY;
	byte savedDirection;
	public static Random random = new Random();
	int lastX;
	int lastY;
	public static String[] itemNames;
	public static String[] itemDescriptions;
	public static String[] spriteNames;
	public static String[] spriteDescriptions;
	public static String[] skillNameTable;
	public static String[] skillDescriptions;
	boolean spotlightOn;
	boolean particleBurstsOn;
	int burstTimer;
	boolean scriptMoveActive;
	Image[] bombImages;
	/**
	 * Sizes the four slot arrays at class initialisation only. They stay parallel, all indexed by
	 * slot.
	 */
	static byte slotCount = 5;
    /**
     * These parallel slot arrays are sized once from slotCount when the class loads.
     */
	static boolean[] slotUsed = new boolean[slotCount];
	static int[] bombX = new int[slotCount];
	static int[] bombY = new int[slotCount];
	static byte[] bombFrame = new byte[slotCount];
	int gold;
	public int selectedIndex = 0;
	static int tableSize = 31;
    /**
     * Five equipment slots for each of three party members.
     */
	static byte[][] equippedItems = new byte[3][5];
	int[][] positionHistory = new int[16][3];
	static byte[] usableItemIds;
	static int[] inventoryCounts;
	byte itemKindColumn = 1;
	byte itemClassColumn = 2;
	int[] experience = new int[3];
	int[] nextExperience = new int[3];
	int[] sheetNumbers = new int[3];
	int[] unitLevel = new int[3];
	static int[] currentHp = new int[3];
	static int[] maxHp = new int[3];
	static int[] curMp = new int[3];
	static int[] maxMp = new int[3];
	static int[] gaugeRate = new int[3];
	static int[] gaugeSize = new int[3];
	int[] attackPower = new int[3];
	int[] defensePower = new int[3];
	SelectionGrid equipInfoBox;
	SelectionGrid optionsMenu;
	SelectionGrid itemTargetMenu;
	SelectionGrid confirmAltMenu;
	SelectionGrid pauseMenu;
	SelectionGrid messageBox;
	SelectionGrid actionMenu;
	SelectionGrid currentMenu;
	SelectionGrid equipSlotGrid;
	SelectionGrid itemGrid;
	SelectionGrid skillMenu;
	SelectionGrid aboutPage;
	SelectionGrid titleMenu;
	SelectionGrid messageScreen;
	SelectionGrid messageYesNoMenu;
	SelectionGrid messageMenu;
	static String[] dialogLines;
	String speakerName;
	int animFrame;
	int messageTime;
	int elapsed;
	final int maxCombo = 2;
	int dialogIndex = 0;
	boolean messageBlackout;
	int moveDirection;
	int moveStep;
	int lastMoveStep;
	int moverId;
	static String[] messageBoxLines;
	int panRemainX;
	int panRemainY;
	int panStep;
	String locationName;
	private static int scriptPos;
	private static ObjectList scriptLines;
	public static int entryCount = 90;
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
	public static int scriptState;
	public static String currentScriptName;
	public int[] readyAllies;
	public int[] readyEnemies;
	public int[] livingAllies;
	public int[] livingEnemies;
	public int readyAllyTop = -1;
	public int readyEnemyTop = -1;
	public int[] targetIndices;
	public int allyTarget = -1;
	public int enemyTarget = -1;
	public static int[] allyGauges;
	public int[] enemyGauges;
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
	public ObjectList activeEffects = new ObjectList(20);
	int[] trailX = new int[12];
	int[] trailY = new int[12];
	public boolean showingResults = false;
	public int resultTimer = 0;
	public boolean battleWon = true;
	public String[] rewardLines;
	public String[] levelUpLines;
	public byte[][] learnedSkills = new byte[3][10];
	public byte[] lastSkillIndex = new byte[3];
	public boolean encountersOn = false;
	public String questText = "";
	public byte inputMode;
	public boolean storyPageShown = false;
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
	public int cloudIndex = -1;
	public boolean npcMoving;
	public int[] brightnessLevels = new int[]{1, 125, 255};
	public boolean fading;
	int arcWidth = 48;
	int arcHeight = 64;
	public int titleX;
	public int titleY;
	public boolean titleShown;
	public String titleText = null;
	public int[] waveHeights = new int[]{21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
			11, 12};
	public int[] waveOffsets = new int[]{21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
			17, 18};
	public int[] pieceGoalSteps = new int[]{19, 11, 6, 3, 22, 25, 15};
	public int[] routeTileX = new int[]{21, 19, 17, 15, 14, 12, 12};
	public int[] routeTileY = new int[]{19, 19, 18, 17, 15, 16, 18};
	public int[] pieceOrder = new int[]{0, 1, 2, 3, 4, 5, 6};
	public int[] beaconTileX = new int[]{14, 18, 20, 22, 24};
	public int[] beaconTileY = new int[]{10, 12, 13, 14, 15};
	public int[] pieceSteps;
	public boolean[] pieceMoving;
	public int leadStep = -1;
	public int piecesLeft = 7;
	public int piecesOnPath = 0;
	public Image[] logoImages;
	public boolean logoDone;
	public int menuPaintCount;
	public String[] storyLines;
	public int[] storyColors;
	public Image storyImage;
	public int storyEndWait = 0;
	public int storyTopLine = 0;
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
     * Two-byte settings record; byte 0 is the sound flag.
     */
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
	public boolean[] allyIdle;
	public int lastEnemyTarget = -1;
	boolean tradeDone = false;
	public boolean questActive;
	public boolean questDone;
	public boolean questNotified;
	public byte bombUnlocked = 0;
	public static boolean doubleExp;
	public byte pausedState;
	public static byte doubleGold;
	public static byte taskHint;
	public Image[] shotImages;
	public byte maxShots = 10;
	public int[][] shots;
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
	public byte selectedSaveSlot = 0;
	// 幕布效果管理
	public int letterboxHeight;
	public boolean saving;
	public boolean loadingSave;
	public boolean saveFailed;
	public String saveMessage;
	public Image fbgImage;
	GameSupport support;
	public byte payState;
	public Image cgImage;
	public String[] cgLines;
	public byte cgTextStyle;
	public byte cgFadeInType;
	public byte cgFadeOutType;
	public boolean cgFadingIn;
	public boolean cgShowingText;
	public boolean cgWaitingKey;
	public boolean cgFadingOut;
	public int cgStep;
	public int cgStepExtra;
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
	SelectionGrid questionPanel;
	SelectionGrid answerMenu;
	public String questionText;
	public String[] answerLabels;
	public Image[] emoteImages;
	public boolean emotePlaying;
	public byte emoteType;
	public byte emoteTarget;
	public byte emoteFrame;
	public byte emoteLoops;
	public byte emoteDelay;
	public boolean menuOpening;
	public boolean menuClosing;
	public boolean menuSliding;
	public int menuAnimOffset;
	public int slideOffset;
	public int panelOpenHeight;
	public int titleListScroll;
	public byte iconCursor;
	public byte selectedMenu;
	public Image[] menuIcons;
	public Image[] selectedMenuIcons;
	public Image[] menuBorderImages;
	public Image titleImage;
	public Image titleFooterImage;
	public Image cloudStripImage;
	public Image frameImage;
	public Image titleWordImage1;
	public Image titleWordImage2;
	public Image titleWordImage3;
	public Image titleWordImage4;
	public Image[] titleMenuImages;
	public Image[] titleFrameTiles;
	public Image[] frameTiles;
	public Image[] digitImages;
	public Image hpLabelImage;
	public Image mpLabelImage;
	/**
	 * RGB values written in decimal: 0xFF001E, 0xFFE400 and 0x0024FF.
	 */
	public static final int[] enemyHpColors = {16711710, 16770048, 9471};
	public Image[] fontImages;
	public boolean canRetreat = true;
	public boolean showMp = true;
	public boolean showMap = true;
	public boolean showWeather = true;
	public static Sprite cursorSprite;
	public static int spriteFrame = 0;
	public static int[] pixelBuffer;
	public byte loadStep = 0;
	int orbitStep = 0;
	int effectAnimFrame = 0;
	public int[] loadOrder;
	public boolean loaded;
	public Image splashImage = null;
	public boolean paused = false;
    public int frameY;
    public String[] storyImageNames;
    public int[] storyImageFrames;
    public int eventIndex;
    public int[] arcColors;
    public int[][] arcColorCodes;
    public boolean cloudsOn;
    public boolean cloudsSolved;
    public int pendingIndex;
    public int facingResetDelay;
    public boolean facingResetPending;
    public String fileName;
    public Image[] charImages;
    public boolean effectPlaying;
    public int loadLineCount;
    public int darkAlphaLimit;
    public int animOffset;
    public boolean colorAdjusting;
    public int colorStep;
    public int timer;
    public boolean canCollect;
    public boolean scriptedBomb;
    public String bombScript;
    public boolean savedEncountersOn;
    public boolean hasSavedPosition;
    public boolean skipMusic;
    public static byte clearValue;
    public static byte pendingTransition;
    public int[] groupMoveIds;
    public boolean groupMoving;
   public static Image entityIcon;
   boolean radarShown;
   public Image radarImage;
   public int menuSelection;
   public int particleMode;
   public Image[] particleFrames;
   public boolean moonShown;
   public boolean mapLoading;
   public int escortCount;
   public byte bannerFrame;
   public Image softKeyImage;
   public Image backImage;
	public int deltaX;
	public int boxLeft;
	public int boxTop;
	public boolean healing;
	boolean multiSelect;
	WeatherEffect weatherEffect;
    public int baseX;
    public int baseY;
    public int deltaY;
    public int attackOriginX;
    public int overlayColor;
    public int[] ringY;
    public int[] ringWidths;
    public int darkAlpha;
    public int ambientParticleCount;
    public int selectX;
    public int selectY;
    public int selectIndex;
    public int maxShake;
    public int shakeCount;
    boolean shakeActive;
    public int frameIndex;
    public int frameTotal;
    public boolean fullRedraw;
    public int stepsSinceBattle;
    public byte menuMode;
    public Image logoImage;
    public byte alpha;
    public int ringCenterX;
    public int ringCenterY;
    public int[] ringX;
    public int[] ringHeights;
    public String[] storyTexts;
    public int[] storyCharsShown;
    public int storyLine;
    public int storyColumn;
    public int radarTargetX;
    public int radarTargetY;
    public int radarCenterX;
    public int radarCenterY;
    public int bombBoxWidth;
    public int bombBoxHeight;
    public int scrollPause;
    public Image pathMarkerImage;
    public Image[] switchImages;
    public Image[] fireFrames;
    public int switchToggles;
    public boolean onSwitchTile;
    public String[] itemNamesText;
    public String[] itemInfoText;
    public boolean dirty;
    public boolean letterboxOn;
    public Image[] loadBarImages;
	public int delayFrames;
	public int stepFlashColor;
	public int mechCount;
	public int encounterMinSteps;
	public Image screenImage;
   public int[] enemyTypes;
   public int columnIndex;
   public int rowIndex;
   public int heroFacing;
   public int cursorIndex;
    public byte dataBytes[];
    public int chapterIndex;
    public boolean letterboxIn;
    public boolean letterboxOut;
    public String fbgName;
    public byte weatherMode;
    public boolean active4;
    public byte countA;
    public byte battleSide;
    public byte actionB;
	public int ringSpacing;
	public static byte auxState;
	public byte shotAnim;
    public int active;
    public boolean eventDone;

  /**
   * Sets the screen geometry, loads or creates the stored settings, shifts the slot icon coordinates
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

	// Centres a 128 by 128 play area on the screen. On the 240 by 320 fallback this gives panelX
	// 56 and panelY 96.
	panelX = (screenWidth - 128) / 2;
    panelY = (screenHeight - 128) / 2;
    // Holds a quarter-height strip of the screen, not a full frame. On 240 by 320 that is 240 * 80
    // = 19200 ints.
    pixelBuffer = new int[screenWidth * (screenHeight >> 2)];
    RecordStore recordStore;
     try {
       // settings record, created with defaults on first run
       recordStore = RecordStore.openRecordStore("ST", true);
       // Reads record ID 1, the first ID a record store hands out, so this relies on the settings
       // record being the first one added.
       if(recordStore.getNumRecords() > 0) {
         settingsData = recordStore.getRecord(1);
         // bytes 2 to 5, when present, hold the menu colour: alpha, red, green and blue
         if (settingsData.length == 6) {
           alphaLevel = settingsData[2] & 0xff;
           redLevel = settingsData[3] & 0xff;
           greenLevel = settingsData[4] & 0xff;
           blueLevel = settingsData[5] & 0xff;
           packedColor = alphaLevel * 16777216 + redLevel * 65536 + greenLevel * 256 + blueLevel;
         }
      } else {
         // On first run both setting bytes default to 1 and are written straight back, so later
         // launches take the other branch.
         settingsData[1] = 1;
         settingsData[0] = 1;
	     recordStore.addRecord(settingsData, 0, settingsData.length);
	   }
       recordStore.closeRecordStore();
     } catch(Exception e) { ; }
	// The slot icon coordinate arrays are static, so this shift into the centred area is applied once
	// for every instance constructed. It loops over slotIconXs's length, so slotIconYs must be
	// at least as long.
	for (int i = 0; i < slotIconXs.length; i++) {
	  slotIconXs[i] += panelX;
	  slotIconYs[i] += panelY;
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

	/**
	 * Runs the game: run drives a loop paced by frameDelay over the state held in gameState.
	 */

    protected void hideNotify()
    {
        // The run loop does no work while canvasShown is false.
        canvasShown = false;
        // Only state 11 pauses; pausedState records it so showNotify resumes the same music.
        if (gameState == 11)
        {
            pausedState = previousState = gameState;
            showPauseMenu();
            bgMusic.stop();
        }
    }

    protected void showNotify()
    {
        // Music resumes only for states 11 to 99: state 11 restarts bgMusic and state 19
        // battleMusic. canvasShown is set last, so the run loop stays idle until then.
        if (gameState > 10 && gameState < 100)
        {
            if (pausedState == 11)
            {
                bgMusic.play();
            }
            else if (pausedState == 19)
            {
                battleMusic.play();
            }
            repaint();
        }
        canvasShown = true;
    }

    /**
     * settingsData[0] holds the sound flag, 1 on and 0 off, and is written out at once.
     */
    public void setSoundEnabled(boolean enabled)
    {
        if (enabled)
        {
            settingsData[0] = 1;
            bgMusic.play();
        }
        else
        {
            settingsData[0] = 0;
            bgMusic.stop();
        }
        saveSettings();
    }

    /**
     * Overwrites record 1 of store ST, which setRecord needs to exist already, with the two flag
     * bytes and the menu colour. Any failure is ignored, leaving only the in-memory values.
     */
    private void saveSettings()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("ST", true);
            settingsData = new byte[] {settingsData[0], settingsData[1], (byte) alphaLevel, (byte) redLevel,
                    (byte) greenLevel, (byte) blueLevel};
            store.setRecord(1, settingsData, 0, settingsData.length);
            store.closeRecordStore();
        }
        catch (Exception ex) { }
    }

    public void loadResources()
    {
        resourceLoader = new ResourceLoader("/ma.pak");
        try
        {
        	backgroundImage = Image.createImage("/logo.png");
        	splashLogo = Image.createImage("/logo1.png");
        }
        catch (Exception ex)
        {
            System.out.println("logo.png not found");
        }
        itemData = resourceLoader.readBytes("/g.arm");
        // A two-byte big-endian count: 0x01 0x2C gives 300. The high byte is sign-extended, so the
        // first byte must stay below 0x80.
        tableSize = (itemData[0] << 8) | (itemData[1] & 0xFF);
        itemNames = new String[tableSize];
        itemDescriptions = new String[tableSize];
        loadStringPairs("/g.ars", tableSize, itemNames, itemDescriptions);
        // inventoryCounts and usableItemIds always get 31 entries, whatever count /g.arm gave.
        tableSize = 31;
        inventoryCounts = new int[tableSize];
        usableItemIds = new byte[tableSize];
        spriteData = resourceLoader.readBytes("/g.spr");
        int spriteCount = (spriteData[0] << 8) | (spriteData[1] & 0xFF);
        spriteNames = new String[spriteCount];
        spriteDescriptions = new String[spriteCount];
        loadStringPairs("/g.sps", spriteCount, spriteNames, spriteDescriptions);
        armTableData = resourceLoader.readBytes("/g1.arm");
        // From here on tableSize holds the /g1.arm count, not 31.
        tableSize = (armTableData[0] << 8) | (armTableData[1] & 0xFF);
        armNames = new String[tableSize];
        armValues = new String[tableSize];
        loadStringPairs("/g1.ars", tableSize, armNames, armValues);
        skillData = resourceLoader.readBytes("/g.ski");
        int skillCount = (skillData[0] << 8) | (skillData[1] & 0xFF);
        skillNameTable = new String[skillCount];
        skillDescriptions = new String[skillCount];
        loadStringPairs("/g.sks", skillCount, skillNameTable, skillDescriptions);
        repaint();
        // State 100 makes the run loop count frames before building the title screen.
        gameState = 100;
    }

    public void initTitleScreen()
    {
        backgroundImage = null;
        splashLogo = null;
        levelLoader = new ResourceLoader("/co.pak");
        if (bgMusic == null)
        {
            bgMusic = new DialogBox("/bg.o");
        }
        try
        {
            frameTiles = splitImage(Image.createImage("/UI/list.png"), 16, 16, -1);
        }
        catch (Exception ex)
        {
            System.out.println("list.png error");
        }
        加载背景();
        resourceLoader = new ResourceLoader("/ma.pak");
        // partyPortraits must already hold at least three slots.
        partyPortraits[0] = resourceLoader.loadImage("/tb0.i");
        partyPortraits[1] = resourceLoader.loadImage("/tb1.i");
        partyPortraits[2] = resourceLoader.loadImage("/tb2.i");
        borderTiles = splitImage(levelLoader.loadImage("/r.i"), 8, 8, -1);
        titleMenu = new SelectionGrid(null, mainMenuLabels, 0, 0, 6, 1, 76);
        titleMenu.animTime = 10;
        // With no saved records, entry 1 of the main menu is disabled.
        saveExists = hasSavedRecords();
        if (!saveExists)
        {
            titleMenu.disabledIndex = 1;
        }
        titleCursor = 0;
        gameState = 101;
        System.gc();
    }

    // 新的历程: the prologue (state 10) takes its pictures and frames ('b', the first line of
    // /story.s) and its texts ('`') from the script, which runs from the list initGame makes; its
    // end starts the new game.
    public void startPrologue()
    {
        删除背景();
        titleMenu = null;
        initGame();
        loadScriptFile(resourceLoader, "/story.s");
        storyImage = Image.createImage(screenWidth, screenHeight);
        sequenceFrame = 0;
        gameState = 10;
    }

    // Starts the scene layers, which the map loader creates and the run loop updates.
    public void initScene()
    {
        sceneRunning = true;
    }

    public void restartGame(boolean loadSaved)
    {
        // keysLocked stays true for the whole reset. gameState -1 falls inside the game-state range
        // but matches no case.
        keysLocked = true;
        gameState = -1;
        删除背景();
        titleMenu = null;
        System.gc();
        resetGame(loadSaved);
        keysLocked = false;
    }

    public void run()
    {
        while (true)
        {
            if (canvasShown)
            {
                if (sceneRunning)
                {
                    if (frontScene != null)
                    {
                        backSceneActive = false;
                        frontScene.update();
                    }
                    if (keyCounter == 2)
                    {
                        if (backScene != null)
                        {
                            backSceneActive = true;
                            backScene.update();
                        }
                    }
                }
                long loopStart = System.currentTimeMillis();
                // States -1 to 99 run scripts, entities and effects; 100 and above are handled by
                // the switch below without them.
                if (gameState >= -1 && gameState < 100)
                {
                    ++tick;
                    stepScript();
                    ++sequenceFrame;
                    if (infoTimerRunning)
                    {
                        ++infoTimer;
                    }
                    switch (gameState)
                    {
                        case 10:
                            // storyImageFrames are frame numbers compared for equality with sequenceFrame,
                            // which rises by one each frame. They must be strictly increasing and
                            // still ahead of sequenceFrame; a value already passed stalls the sequence
                            // for good. While events remain, the break skips the end check below.
                            if (sequenceFrame > 0 && eventIndex < storyImageNames.length)
                            {
                                if (sequenceFrame == storyImageFrames[eventIndex])
                                {
                                    showStoryImage(storyImageNames[eventIndex], resourceLoader);
                                    ++eventIndex;
                                    storyEndWait = 0;
                                    storyTopLine = 0;
                                }
                                break;
                            }
                            // Fifteen frames after the last event the sequence ends and a new game
                            // starts; with a last value of 200, resetGame runs at frame 216.
                            if (sequenceFrame > storyImageFrames[storyImageNames.length - 1] + 15 && eventIndex >= storyImageNames.length)
                            {
                                eventIndex = 0;
                                storyEndWait = 0;
                                storyTopLine = 0;
                                backgroundImage = null;
                                storyImage = null;
                                storyPageShown = false;
                                System.gc();
                                resetGame(false);
                            }
                            break;
                        case 11:
                            if (groupMoving)
                            {
                                // Runs lastMoveStep + 1 steps, since the test reads moveStep
                                // before the increment; lastMoveStep 4 gives five steps.
                                if (moveStep++ <= lastMoveStep)
                                {
                                    for (int idx = 0; idx < groupMoveIds.length; ++idx)
                                    {
                                        // The result of findEntity is used directly, so every id
                                        // in groupMoveIds must name an entity it can return.
                                        Sprite2 sprite = findEntity(groupMoveIds[idx]);
                                        sprite.setDirection(moveDirection);
                                        // Tries each direction the sprite lists and moves along
                                        // every one that is open; face then restores the facing
                                        // given by moveDirection.
                                        for (int dirIdx = 0; dirIdx < sprite.directions.length; ++dirIdx)
                                        {
                                            sprite.setDirection(sprite.directions[dirIdx]);
                                            if (canEntityMoveTo(sprite))
                                            {
                                                sprite.enabled = true;
                                                moveEntityDirection(sprite, sprite.direction);
                                                sprite.enabled = false;
                                            }
                                        }
                                        sprite.face(moveDirection);
                                    }
                                }
                                else
                                {
                                    groupMoving = false;
                                    scriptState = 3;
                                }
                            }
                            else if (scriptMoveActive)
                            {
                                if (moveStep++ <= lastMoveStep)
                                {
                                    if (moverId == 0)
                                    {
                                        // moverId 0 moves the hero through stepHero; any other
                                        // value is looked up as an entity id.
                                        stepHero(moveDirection);
                                    }
                                    else
                                    {
                                        Sprite2 scriptedMover = findEntity(moverId);
                                        scriptedMover.setDirection(moveDirection);
                                        for (int moverDirIdx = 0; moverDirIdx < scriptedMover.directions.length; ++moverDirIdx)
                                        {
                                            scriptedMover.setDirection(scriptedMover.directions[moverDirIdx]);
                                            if (canEntityMoveTo(scriptedMover))
                                            {
                                                scriptedMover.enabled = true;
                                                moveEntityDirection(scriptedMover, scriptedMover.direction);
                                                scriptedMover.enabled = false;
                                            }
                                        }
                                        scriptedMover.face(moveDirection);
                                    }
                                }
                                else
                                {
                                    encountersOn = savedEncountersOn;
                                    scriptMoveActive = false;
                                    scriptState = 3;
                                    // -1 marks that no scripted mover remains.
                                    moverId = -1;
                                }
                            }
                            else
                            {
                                moveHeldDirection();
                            }
                            int entityIdx = 1;
                            // Index 0 of entityList is never processed by this loop.
                            while (entityIdx < entityList.size())
                            {
                                Sprite2 mapEntity = (Sprite2)entityList.get(entityIdx);
                                // timed entities of type 5 and 6 expire after ten frame delays
                                if ((mapEntity.type == 5 || mapEntity.type == 6) && mapEntity.age > frameDelay * 10)
                                {
                                    if (mapEntity.type == 5)
                                    {
                                        startExplosion(mapEntity.mapX, mapEntity.mapY);
                                    }
                                    removeEntity(mapEntity.id);
                                    if (mapEntity.type == 6 && bombScript != null)
                                    {
                                        loadScriptFile(resourceLoader, bombScript);
                                        bombScript = null;
                                        System.gc();
                                    }
                                    scriptedBomb = false;
                                    // The scan stops after one removal, so at most one entity
                                    // expires per frame and the entities after it miss this
                                    // frame's update; the loop never continues over shifted
                                    // indices.
                                    break;
                                }
                                // Stepped entities move only on even ticks, and age grows only
                                // here, so the type 5 and 6 expiry above needs stepLimit above
                                // zero. With frameDelay 50 an entity expires at age 501, about
                                // 1002 frames.
                                if (mapEntity.stepLimit > 0 && tick % 2 == 0)
                                {
                                    byte startDirection = mapEntity.direction;
                                    mapEntity.setDirection(startDirection);
                                    for (int stepDirIdx = 0; stepDirIdx < mapEntity.directions.length; ++stepDirIdx)
                                    {
                                        mapEntity.setDirection(mapEntity.directions[stepDirIdx]);
                                        if (canEntityMoveTo(mapEntity))
                                        {
                                            moveEntityDirection(mapEntity, mapEntity.direction);
                                            if (scriptState == 5 && previousState == 12)
                                            {
                                                contactEntityId = -1;
                                                previousState = 11;
                                            }
                                        }
                                    }
                                    mapEntity.face(startDirection);
                                    ++mapEntity.stepCount;
                                    ++mapEntity.age;
                                    // An entity walks stepLimit + 1 steps before its count resets
                                    // and its direction is set again.
                                    if (mapEntity.stepCount > mapEntity.stepLimit)
                                    {
                                        mapEntity.stepCount = 0;
                                        mapEntity.setDirection(startDirection);
                                    }
                                }
                                if (!mapEntity.controlled && mapEntity.enabled)
                                {
                                    tryRandomMove(mapEntity, 30);
                                }
                                ++entityIdx;
                            }
                            // Party entry i, counting from 1, copies x, y and direction from
                            // columns 0, 1 and 2 of positionHistory row i * 4. Entries 1 to 3 read rows
                            // 4, 8 and 12; the save restores only rows 0 to 15.
                            int historySlot = 1;
                            int followerIdx = 1;
                            while (followerIdx < partyList.size())
                            {
                                Sprite2 follower = (Sprite2)partyList.get(followerIdx);
                                follower.targetX = positionHistory[historySlot * 4][0];
                                follower.targetY = positionHistory[historySlot * 4][1];
                                follower.direction = (byte)positionHistory[historySlot * 4][2];
                                follower.mapX = follower.targetX;
                                follower.mapY = follower.targetY;
                                ++historySlot;
                                ++followerIdx;
                            }
                            if (cloudsOn && !cloudsSolved)
                            {
                                int[] targetDigits = {
                                    102,
                                    2,
                                    22,
                                    20,
                                    220,
                                    210,
                                    200
                                };
                                int matchCount = 0;
                                // arcColorCodes may hold at most seven rows, the length of the array
                                // it is compared against. The check passes once the number of
                                // matching first columns reaches arcColors.length, and
                                // cloudsSolved keeps it from firing twice.
                                for (int row = 0; row < arcColorCodes.length; ++row)
                                {
                                    if (arcColorCodes[row][0] == targetDigits[row])
                                    {
                                        ++matchCount;
                                    }
                                }
                                if (matchCount >= arcColors.length)
                                {
                                    cloudsSolved = true;
                                    facingResetPending = false;
                                    loadFromFile(fileName);
                                }
                            }
                            if (facingResetPending)
                            {
                                // facingResetDelay counts frames down; once it reaches zero, the entity
                                // at pendingIndex is set to direction 5 on every frame until
                                // facingResetPending is cleared.
                                if (facingResetDelay > 0)
                                {
                                    --facingResetDelay;
                                }
                                else
                                {
                                    Sprite2 pendingEntity = findEntity(pendingIndex);
                                    pendingEntity.direction = 5;
                                }
                            }
                            // Advances every fourth tick. While frames remain, piecesOnPath grows by
                            // one up to piecesLeft and each of the first piecesOnPath entries in
                            // pieceOrder has its count raised. After the last frame, piecesOnPath
                            // shrinks by one per step; the first piecesLeft - piecesOnPath entries
                            // are set to -1 and the rest counted on, and at zero the run ends with
                            // canCollect. With piecesLeft 3 and piecesOnPath 3, the first step after
                            // the end sets entry 0 to -1 and raises entries 1 and 2.
                            if (effectPlaying && tick % 4 == 0)
                            {
                                ++leadStep;
                                if (leadStep >= waveHeights.length)
                                {
                                    leadStep = waveHeights.length - 1;
                                    --piecesOnPath;
                                    for (int piece = 0; piece < piecesLeft; ++piece)
                                    {
                                        if (piece < piecesLeft - piecesOnPath)
                                        {
                                            pieceSteps[pieceOrder[piece]] = -1;
                                        }
                                        else
                                        {
                                            ++pieceSteps[pieceOrder[piece]];
                                        }
                                    }
                                    if (piecesOnPath <= 0)
                                    {
                                        piecesOnPath = 0;
                                        leadStep = -1;
                                        canCollect = true;
                                    }
                                }
                                else
                                {
                                    ++piecesOnPath;
                                    if (piecesOnPath > piecesLeft)
                                    {
                                        piecesOnPath = piecesLeft;
                                    }
                                    for (int piece = 0; piece < piecesOnPath; ++piece)
                                    {
                                        ++pieceSteps[pieceOrder[piece]];
                                    }
                                }
                                // A piecesLeft of zero or less ends the effect at once and loads
                                // fileName.
                                if (piecesLeft <= 0)
                                {
                                    effectPlaying = false;
                                    charImages = null;
                                    loadFromFile(fileName);
                                }
                            }
                            break;
                        case 12:
                            // animFrame cycles through 0 to 4, because the reset happens only when
                            // the value before the increment is above 3.
                            if (animFrame++ > 3)
                            {
                                animFrame = 0;
                            }
                            break;
                        case 14:
                            elapsed += frameDelay;
                            // elapsed counts milliseconds in frameDelay steps; a messageTime of
                            // zero or less never closes the message. With messageTime 2000 and
                            // frameDelay 50 it closes after 40 frames.
                            if (messageTime > 0 && elapsed >= messageTime)
                            {
                                messageBlackout = false;
                                elapsed = 0;
                                messageBox = null;
                                System.gc();
                                setScriptState(3);
                                gameState = 11;
                                if (previousState == 16)
                                {
                                    gameState = previousState;
                                }
                                // A pending 94 becomes 93 and this close returns to the map; the
                                // next close with 93 pending jumps to clearValue. 93 is not
                                // cleared here.
                                if (pendingTransition == 94)
                                {
                                    pendingTransition = 93;
                                    break;
                                }
                                if (pendingTransition == 93)
                                {
                                    gameState = clearValue;
                                }
                            }
                            break;
                        case 15:
                            // Moves the view back toward rest by panStep per frame on each axis;
                            // panRemainX and panRemainY are the distances still to go. A subtract
                            // and an add can both run in one frame, so a distance that is not a
                            // multiple of panStep never reaches zero: 2 with a step of 4 becomes
                            // -2 and then 2 again, and the state never ends. 12 with a step of 4
                            // settles in three frames.
                            if (panRemainX > 0)
                            {
                                panRemainX -= panStep;
                                mapOffsetX -= panStep;
                            }
                            if (panRemainX < 0)
                            {
                                panRemainX += panStep;
                                mapOffsetX += panStep;
                            }
                            if (panRemainY > 0)
                            {
                                panRemainY -= panStep;
                                mapOffsetY -= panStep;
                            }
                            if (panRemainY < 0)
                            {
                                panRemainY += panStep;
                                mapOffsetY += panStep;
                            }
                            if (panRemainX == 0 && panRemainY == 0)
                            {
                                keysLocked = false;
                                setScriptState(3);
                                gameState = 11;
                            }
                            break;
                        default:
                            break;
                    }
                    for (int idx = 0; idx < activeEffects.size(); ++idx)
                    {
                        // After a removal, the element that moves into idx is not updated until
                        // the next frame.
                        if (((Animator) activeEffects.get(idx)).finished)
                        {
                            activeEffects.remove(idx);
                        }
                        else
                        {
                            ((Animator) activeEffects.get(idx)).update();
                        }
                    }
                    if (battleClockRunning && gameState != 9)
                    {
                        System.gc();
                        updateBattle();
                    }
                    if (!battleClockRunning)
                    {
                        refreshScreen();
                    }
                    // resultTimer counts down one per frame. At 20 the list from rewardLines
                    // appears, at 10 the one from levelUpLines when present, or rewardLines
                    // otherwise, and at 0 state 57 is set. With battleWon false, only the fixed
                    // single-line list appears, at 10.
                    if (showingResults)
                    {
                        clearPanels();
                        if (battleWon)
                        {
                            if (levelUpLines != null)
                            {
                                if (resultTimer == 20)
                                {
                                    messageScreen = createListMenu(rewardLines);
                                }
                                else if (resultTimer == 10)
                                {
                                    messageScreen = createListMenu(levelUpLines);
                                }
                            }
                            else if (resultTimer == 10)
                            {
                                messageScreen = createListMenu(rewardLines);
                            }
                        }
                        else if (resultTimer == 10)
                        {
                            String[] defeatLines = new String[]
                            {
                                "\u6218\u6597\u5931\u8D25"
                            };
                            messageScreen = createListMenu(defeatLines);
                        }
                        if (resultTimer == 0)
                        {
                            finishScene(57);
                        }
                        --resultTimer;
                    }

                }
                else switch (gameState)
                {
                    case 100:
                        ++sequenceFrame;
                        // initTitleScreen runs only on the frame sequenceFrame reaches 35, since sequenceFrame
                        // keeps rising afterwards.
                        if (sequenceFrame == 35)
                        {
                            initTitleScreen();
                        }
                        repaint();
                        break;
                    case 101:
                        ++sequenceFrame;
                        repaint();
                        break;
                    case 102:
                        aboutPage.animateScroll();
                        repaint();
                        break;
                    default:
                        break;
                }
                if (colorAdjusting)
                {
                    // optionsMenu.selected 0 to 3 picks the channel in bits 24, 16, 8 or 0. Each stays
                    // clamped to 0..255, so the packing below cannot carry into the next channel.
                    switch (optionsMenu.selected)
                    {
                        case 0:
                            alphaLevel += colorStep;
                            if (alphaLevel > 255)
                            {
                                alphaLevel = 255;
                            }
                            if (alphaLevel < 0)
                            {
                                alphaLevel = 0;
                            }
                            break;
                        case 1:
                            redLevel += colorStep;
                            if (redLevel > 255)
                            {
                                redLevel = 255;
                            }
                            if (redLevel < 0)
                            {
                                redLevel = 0;
                            }
                            break;
                        case 2:
                            greenLevel += colorStep;
                            if (greenLevel > 255)
                            {
                                greenLevel = 255;
                            }
                            if (greenLevel < 0)
                            {
                                greenLevel = 0;
                            }
                            break;
                        case 3:
                            blueLevel += colorStep;
                            if (blueLevel > 255)
                            {
                                blueLevel = 255;
                            }
                            if (blueLevel < 0)
                            {
                                blueLevel = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // Alpha above 127 overflows the int, but the bit pattern is still the ARGB
                    // value: alpha 255 with the rest 0 gives 0xFF000000, which reads as -16777216.
                    packedColor = alphaLevel * 16777216 + redLevel * 65536 + greenLevel * 256 + blueLevel;
                }
                // Yields until frameDelay milliseconds have passed since the frame began; a frame
                // that takes longer gets no wait.
                while (System.currentTimeMillis() - loopStart < frameDelay)
                {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Sums the width of each character; an empty string gives 0.
     */
    public static int stringWidth(String text, Font font)
    {
        int total = 0;
        for (int idx = 0; idx < text.length(); ++idx)
        {
            total += font.charWidth(text.charAt(idx));
        }
        return total;
    }

    /**
     * Draws the outline as four copies shifted one pixel left, right, up and down, then the text
     * on top.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int outlineColor, int textColor)
    {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Breaks text into lines of about maxWidth pixels in font. The width of character 0 is
     * never counted, the character that reaches the limit opens the next line, and a newline ends
     * a line without appearing in either. With 10-pixel characters and maxWidth 30, "ABCDEF" gives
     * "ABC" and "DEF". Empty text gives an empty array, and text ending in a newline gives a
     * trailing empty line.
     */
    public static String[] wrapText(String text, int maxWidth)
    {
        int lineStart = 0;
        int lineEnd = 0;
        int lineWidth = 0;
        ObjectList wrappedLines = new ObjectList(90);
        for (int charIdx = 1; charIdx < text.length(); ++charIdx)
        {
            lineWidth += font.charWidth(text.charAt(charIdx));
            if (lineWidth >= maxWidth || text.charAt(charIdx) == '\n')
            {
                lineEnd = charIdx;
                wrappedLines.add(new String(text.substring(lineStart, lineEnd)));
                lineStart = charIdx;
                if (text.charAt(charIdx) == '\n')
                {
                    ++lineStart;
                }
                lineWidth = 0;
            }
        }
        // The tail starts at the last break, skipping its newline; for non-empty text this always
        // adds one more line.
        if (lineEnd < text.length())
        {
            if (text.charAt(lineEnd) == '\n')
            {
                ++lineEnd;
            }
            wrappedLines.add(new String(text.substring(lineEnd, text.length())));
        }
        String[] lines = new String[wrappedLines.size()];
        for (int lineIdx = 0; lineIdx < wrappedLines.size(); ++lineIdx)
        {
            lines[lineIdx] = (String)wrappedLines.get(lineIdx);
        }
        return lines;
    }

    /**
     * Puts the party back to starting values, then either reads the chosen save slot or runs
     * /start.s. fromSave is also kept in hasSavedPosition.
     */
    public void resetGame(boolean fromSave)
    {
        if (battleMusic == null)
        {
            battleMusic = new DialogBox("/ft.o");
        }
        hasSavedPosition = fromSave;
        // skipMusic suppresses the music for one reset only; it is cleared right after.
        if (!skipMusic)
        {
            bgMusic.play();
        }
        skipMusic = false;
        hero = new Sprite2(0, 0);
        hero.controlled = true;
        for (int idx = 0; idx < 3; ++idx)
        {
            experience[idx] = 0;
            nextExperience[idx] = 0;
            unitLevel[idx] = 1;
            sheetNumbers[idx] = readSpriteData(idx, 1);
            currentHp[idx] = readSpriteData(idx, 2);
            maxHp[idx] = currentHp[idx];
            curMp[idx] = readSpriteData(idx, 3);
            maxMp[idx] = curMp[idx];
            gaugeRate[idx] = readSpriteData(idx, 4);
            gaugeSize[idx] = readSpriteData(idx, 5);
            attackPower[idx] = readSpriteData(idx, 7);
            defensePower[idx] = readSpriteData(idx, 8);
        }
        // After the shared defaults, member 0 starts at level 2 with 700 and 1333 in experience
        // and nextExperience, and member 2 with 2000 in curMp and maxMp.
        unitLevel[0] = 2;
        experience[0] = 700;
        nextExperience[0] = 1333;
        curMp[2] = maxMp[2] = 2000;
        for (int idx = 0; idx < 3; ++idx)
        {
            for (int slot = 0; slot < 10; ++slot)
            {
                // -1 marks an empty slot here, in lastSkillIndex and in equippedItems.
                learnedSkills[idx][slot] = -1;
            }
            lastSkillIndex[idx] = -1;
        }
        promptArrowImage = levelLoader.loadImage("/ad.i");
        mapOffsetY = 0;
        mapOffsetX = 0;
        for (int idx = 0; idx < 3; ++idx)
        {
            for (int slot = 0; slot < 5; ++slot)
            {
                equippedItems[idx][slot] = -1;
            }
        }
        for (int idx = 0; idx < inventoryCounts.length; ++idx)
        {
            inventoryCounts[idx] = 0;
            usableItemIds[idx] = -1;
        }
        initGame();
        if (fromSave)
        {
            try
            {
                // Passing true creates the store when it is missing, so an empty slot shows up as
                // zero records. That path returns before initScene at the end of this method.
                RecordStore store = RecordStore.openRecordStore(saveStoreNames[selectedSaveSlot], true);
                if (store.getNumRecords() <= 0)
                {
                    scriptState = 3;
                    store.closeRecordStore();
                    return;
                }
                // scriptState stays 5 while the record is read and goes back to 3 once it is loaded.
                scriptState = 5;
                scriptLines.clear();
                loadLineCount = 0;
                System.gc();
                loadedLevel = " ";
                refreshScreen();
                // save record: variables, camera, hero, names, counters, party stats, grid, settings
                byte[] record = store.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(stream);
                // Fields must be read in the exact order and widths they were written;
                // DataInputStream reads them big-endian. flagTable must hold at least
                // variableCount entries.
                short variableCount = input.readShort();
                for (int idx = 0; idx < variableCount; ++idx)
                {
                    flagTable[idx] = input.readInt();
                }
                mapOffsetX = input.readShort();
                mapOffsetY = input.readShort();
                hero.mapX = input.readShort();
                hero.mapY = input.readShort();
                hero.screenX = input.readShort();
                hero.screenY = input.readShort();
                hero.direction = input.readByte();
                savedMapOffsetX = mapOffsetX;
                savedMapOffsetY = mapOffsetY;
                // Each name length is one signed byte, so a name holds at most 127 bytes. The
                // bytes become text in the platform default encoding, which the writer must match.
                byte[] pakNameBytes = new byte[input.readByte()];
                input.read(pakNameBytes);
                mapPakName = new String(pakNameBytes);
                byte[] mapNameBytes = new byte[input.readByte()];
                input.read(mapNameBytes);
                String savedMapName = new String(mapNameBytes);
                gold = input.readInt();
                // inventoryCounts.length fixes how many counts are read, so the 31 set in
                // loadResources is part of the save layout.
                for (int idx = 0; idx < inventoryCounts.length; ++idx)
                {
                    inventoryCounts[idx] = input.readInt();
                }
                for (int idx = 0; idx < 3; ++idx)
                {
                    for (int slot = 0; slot < 5; ++slot)
                    {
                        equippedItems[idx][slot] = input.readByte();
                    }
                    for (int slot = 0; slot < 10; ++slot)
                    {
                        learnedSkills[idx][slot] = input.readByte();
                    }
                    lastSkillIndex[idx] = input.readByte();
                    experience[idx] = input.readInt();
                    nextExperience[idx] = input.readInt();
                    sheetNumbers[idx] = input.readInt();
                    unitLevel[idx] = input.readByte();
                    currentHp[idx] = input.readInt();
                    maxHp[idx] = input.readInt();
                    curMp[idx] = input.readInt();
                    maxMp[idx] = input.readInt();
                    gaugeRate[idx] = input.readInt();
                    gaugeSize[idx] = input.readInt();
                    attackPower[idx] = input.readInt();
                    defensePower[idx] = input.readInt();
                    // Sixteen positionHistory rows are stored per member, each member in its own column.
                    for (int row = 0; row < 16; ++row)
                    {
                        positionHistory[row][idx] = input.readShort();
                    }
                }
                bombUnlocked = input.readByte();
                questText = input.readUTF();
                savedMapX = hero.mapX;
                savedMapY = hero.mapY;
                savedScreenX = hero.screenX;
                savedDrawY = hero.screenY;
                savedDirection = hero.direction;
                scriptPos = 0;
                // mapPakName and savedMapName are queued as script lines behind the prefixes M and
                // 6; scriptPos is zeroed first.
                scriptLines.add(new StringBuffer().append("M").append(mapPakName).toString());
                scriptLines.add(new StringBuffer().append("6").append(savedMapName).toString());
                input.close();
                store.closeRecordStore();
                System.gc();
                scriptState = 3;
            }
            catch (Exception ex) { }
        }
        else
        {
            // A new game runs the start script from co.pak instead.
            loadScriptFile(levelLoader, "/start.s");
        }
        initScene();
    }

   public void saveGame() {
      try {
         // make sure the record store exists before deleting it
         RecordStore.openRecordStore(this.saveStoreNames[this.selectedSaveSlot], true).closeRecordStore();
         RecordStore.deleteRecordStore(this.saveStoreNames[this.selectedSaveSlot]);
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream saveOut = new DataOutputStream(byteStream);
         // The field order below is the save format, so any reader of this record must take the
         // same fields in the same order and widths.
         saveOut.writeShort(entryCount);

         for(int flagIdx = 0; flagIdx < entryCount; ++flagIdx) {
            saveOut.writeInt(flagTable[flagIdx]);
         }

         saveOut.writeShort(mapOffsetX);
         saveOut.writeShort(mapOffsetY);
         saveOut.writeShort(hero.mapX);
         saveOut.writeShort(hero.mapY);
         saveOut.writeShort(hero.screenX);
         saveOut.writeShort(hero.screenY);
         saveOut.writeByte(hero.direction);
         saveOut.writeByte(this.mapPakName.length());
         saveOut.write(this.mapPakName.getBytes());
         saveOut.writeByte(this.mapName.length());
         saveOut.write(this.mapName.getBytes());
         saveOut.writeInt(this.gold);

         for(int itemIdx = 0; itemIdx < inventoryCounts.length; ++itemIdx) {
            saveOut.writeInt(inventoryCounts[itemIdx]);
         }

         for(int memberIdx = 0; memberIdx < 3; ++memberIdx) {
            for(int slotIdx = 0; slotIdx < 5; ++slotIdx) {
               saveOut.writeByte(equippedItems[memberIdx][slotIdx]);
            }

            for(int slotIdx = 0; slotIdx < 10; ++slotIdx) {
               saveOut.writeByte(this.learnedSkills[memberIdx][slotIdx]);
            }

            saveOut.writeByte(this.lastSkillIndex[memberIdx]);
            saveOut.writeInt(this.experience[memberIdx]);
            saveOut.writeInt(this.nextExperience[memberIdx]);
            saveOut.writeInt(this.sheetNumbers[memberIdx]);
            saveOut.writeByte(this.unitLevel[memberIdx]);
            saveOut.writeInt(currentHp[memberIdx]);
            saveOut.writeInt(maxHp[memberIdx]);
            saveOut.writeInt(curMp[memberIdx]);
            saveOut.writeInt(maxMp[memberIdx]);
            saveOut.writeInt(gaugeRate[memberIdx]);
            saveOut.writeInt(gaugeSize[memberIdx]);
            saveOut.writeInt(this.attackPower[memberIdx]);
            saveOut.writeInt(this.defensePower[memberIdx]);

            for(int row = 0; row < 16; ++row) {
               // positionHistory is indexed row first and column second, and memberIdx picks the
               // column, unlike the other per-character arrays.
               saveOut.writeShort(this.positionHistory[row][memberIdx]);
            }
         }

         saveOut.writeByte(this.bombUnlocked);
         saveOut.writeUTF(this.questText);
         RecordStore saveStore = RecordStore.openRecordStore(this.saveStoreNames[this.selectedSaveSlot], true);
         byte[] recordBytes = byteStream.toByteArray();
         saveStore.addRecord(recordBytes, 0, recordBytes.length);
         byteStream.close();
         saveOut.close();
         saveStore.closeRecordStore();
         System.gc();
         this.showDialog("游戏已保存", 2000);
         this.saveExists = true;
      } catch (Exception saveError) {
         saveError.printStackTrace();
      }
   }

   public static void clearCache() {
      entityList.clear();
      partyList.clear();
      // The old arrays are released before gc so their images can be collected before the new
      // arrays are allocated.
      cacheKeys = null;
      cacheImages = null;
      System.gc();
      cacheKeys = new String[cacheSize];
      cacheImages = new Image[cacheSize][1];
      cacheCount = 0;
   }

   public static Image[] loadCachedImages(ResourceLoader sheetLoader, String sheetPath, int frameW, int frameH) {
      int cacheSlot = -1;

      for(int cacheIdx = 0; cacheIdx < cacheCount; ++cacheIdx) {
         if(sheetPath.compareTo(cacheKeys[cacheIdx]) == 0) {
            cacheSlot = cacheIdx;
            break;
         }
      }

      if(cacheSlot == -1) {
         // At most cacheSize distinct names may be loaded between calls to clearCache, because
         // entries are only appended.
         cacheKeys[cacheCount] = sheetPath;
         cacheImages[cacheCount] = splitImage(sheetLoader.loadImage(sheetPath), frameW, frameH, -1);
         ++cacheCount;
         return cacheImages[cacheCount - 1];
      } else {
         // An entry whose images were dropped is reloaded under the same slot.
         if(cacheImages[cacheSlot] == null) {
            cacheImages[cacheSlot] = splitImage(sheetLoader.loadImage(sheetPath), frameW, frameH, -1);
         }

         return cacheImages[cacheSlot];
      }
   }

   public int nextLevelExp(int memberIdx) {
      // Levels 0 to 2 use fixed thresholds, and higher levels scale the stored threshold, so
      // nextExperience must hold the previous result.
      if(this.unitLevel[memberIdx] == 0) {
         return 100;
      } else if(this.unitLevel[memberIdx] == 1) {
         return 250;
      } else if(this.unitLevel[memberIdx] == 2) {
         return 700;
      } else if(this.unitLevel[memberIdx] > 2 && this.unitLevel[memberIdx] < 7) {
         // Example: level 3 with a threshold of 700 gives 700 * 200 / 105 = 1333.
         return this.nextExperience[memberIdx] * (200 - (this.unitLevel[memberIdx] - 3) * 10) / 105;
      } else if(this.unitLevel[memberIdx] >= 7 && this.unitLevel[memberIdx] <= 10) {
         return this.nextExperience[memberIdx] * (175 - (this.unitLevel[memberIdx] - 6) * 8) / 105;
      } else if(this.unitLevel[memberIdx] >= 11 && this.unitLevel[memberIdx] < 20) {
         return this.nextExperience[memberIdx] * (155 - (this.unitLevel[memberIdx] - 10) * 5) / 102;
      } else {
         // From level 30 on each threshold grows by 2 percent, truncated.
         return this.unitLevel[memberIdx] >= 20 && this.unitLevel[memberIdx] < 30?this.nextExperience[memberIdx] * (130 - (this.unitLevel[memberIdx] - 19) * 2) / 105:this.nextExperience[memberIdx] * 102 / 100;
      }
   }

   public void levelUp(int memberIdx) {
      // This runs before the level is raised, so the next threshold is computed from the old
      // level.
      this.nextExperience[memberIdx] = this.nextLevelExp(memberIdx);
      ++this.unitLevel[memberIdx];
      // The flag always tracks the first character's level, whichever character levelled up.
      this.setFlag("lv", this.unitLevel[0]);
      int[] growthRates = new int[4];
      switch(memberIdx) {
      case 0:
         growthRates[0] = 105;
         growthRates[1] = 102;
         growthRates[2] = 105;
         growthRates[3] = 104;
         break;
      case 1:
         growthRates[0] = 104;
         growthRates[1] = 102;
         growthRates[2] = 104;
         growthRates[3] = 103;
         break;
      case 2:
         growthRates[0] = 103;
         growthRates[1] = 104;
         growthRates[2] = 103;
         growthRates[3] = 102;
         break;
      default:
         break;
      }

      // take the equipment bonuses off before scaling the base stats
      for(int slotIdx = 0; slotIdx < 4; ++slotIdx) {
         this.applyEquipBonus(memberIdx, equippedItems[memberIdx][slotIdx], slotIdx, -1);
      }

      int growthBase = 100;
      if(this.unitLevel[memberIdx] > 40 && this.unitLevel[memberIdx] <= 50) {
         growthRates[0] = 101;
         growthRates[1] = 101;
         growthRates[2] = 101;
         growthRates[3] = 101;
      } else if(this.unitLevel[memberIdx] >= 50 && this.unitLevel[memberIdx] < 60) {
         growthRates[0] = 108;
         growthRates[1] = 108;
         growthRates[2] = 108;
         growthRates[3] = 108;
         growthBase = 105;
      } else if(this.unitLevel[memberIdx] >= 70 && this.unitLevel[memberIdx] < 90) {
         growthRates[0] = 108;
         growthRates[1] = 108;
         growthRates[2] = 108;
         growthRates[3] = 108;
         growthBase = 106;
      } else if(this.unitLevel[memberIdx] >= 90 && this.unitLevel[memberIdx] < 120) {
         growthRates[0] = 121;
         growthRates[1] = 121;
         growthRates[2] = 121;
         growthRates[3] = 121;
         growthBase = 120;
      } else if(this.unitLevel[memberIdx] >= 120) {
         growthRates[0] = 201;
         growthRates[1] = 201;
         growthRates[2] = 201;
         growthRates[3] = 201;
         growthBase = 200;
      }

      // Integer math truncates, for example maxHp 200 at level 55 becomes 200 * 108 / 105 = 205,
      // and at level 10 for character 0 it becomes 200 * 105 / 100 = 210.
      maxHp[memberIdx] = maxHp[memberIdx] * growthRates[0] / growthBase;
      maxMp[memberIdx] = maxMp[memberIdx] * growthRates[1] / growthBase;
      this.attackPower[memberIdx] = this.attackPower[memberIdx] * growthRates[2] / growthBase;
      this.defensePower[memberIdx] = this.defensePower[memberIdx] * growthRates[3] / growthBase;

      for(int slotIdx = 0; slotIdx < 4; ++slotIdx) {
         this.applyEquipBonus(memberIdx, equippedItems[memberIdx][slotIdx], slotIdx, 1);
      }

      currentHp[memberIdx] = maxHp[memberIdx];
      curMp[memberIdx] = maxMp[memberIdx];
   }

   public boolean loadLevel(String packName) {
      this.levelPakName = packName;
      // The same resource name returns at once and keeps the current loader and caches.
      if(this.loadedLevel.compareTo(packName) == 0) {
         return true;
      } else {
         // The old tiles, cache and loader are dropped before the new loader is created, so both
         // sets are not held at once.
         this.releaseTileImages();
         clearCache();
         levelLoader = null;
         System.gc();
         this.loadedLevel = packName;
         levelLoader = new ResourceLoader(packName);
         this.setScriptState(3);
         keysLocked = true;
         return true;
      }
   }

   public final int firstTileX() {
      // Offsets are zero or negative while scrolling, so the absolute value gives the pixels
      // scrolled. A zero tile size returns 0 instead of dividing by zero.
      return this.tileWidth <= 0 ? 0 : Math.abs(mapOffsetX) / this.tileWidth;
   }

   public final int firstTileY() {
      return this.tileHeight <= 0 ? 0 : Math.abs(mapOffsetY) / this.tileHeight;
   }

   public final int getVisibleTilesX() {
      // One extra column is needed unless the map's right edge lines up exactly with the screen
      // edge.
      return this.mapCols * this.tileWidth + mapOffsetX == screenWidth?this.scrollCols:this.scrollCols + 1;
   }

   public final int getVisibleTilesY() {
      return this.mapRows * this.tileHeight + mapOffsetY == screenHeight?this.scrollRows:this.scrollRows + 1;
   }

   public final int getTileValue(int tileCol, int tileRow, int tileLayer) {
      // two bytes per tile after the four header bytes
      return Math.abs(this.mapData[(this.mapCols * tileRow + tileCol) * 2 + tileLayer + 4]);
   }

   public byte readByte() {
      // There is no bounds check; reading past the data throws.
      byte byteRead = this.mapData[this.animStep];
      ++this.animStep;
      return byteRead;
   }

   public boolean loadMap(String mapPath, String tilesetPath) {
      // Names not listed leave mapNumber unchanged.
      if(mapPath.compareTo("/0.m") == 0) {
         account.mapNumber = 1;
      } else if(mapPath.compareTo("/1.m") == 0) {
         account.mapNumber = 2;
      } else if(mapPath.compareTo("/2.m") == 0) {
         account.mapNumber = 3;
      } else if(mapPath.compareTo("/3.m") == 0) {
         account.mapNumber = 4;
      } else if(mapPath.compareTo("/4.m") == 0) {
         account.mapNumber = 5;
      } else if(mapPath.compareTo("/5.m") == 0) {
         account.mapNumber = 6;
      } else if(mapPath.compareTo("/6.m") == 0) {
         account.mapNumber = 7;
      } else if(mapPath.compareTo("/7.m") == 0) {
         account.mapNumber = 8;
      } else if(mapPath.compareTo("/8.m") == 0) {
         account.mapNumber = 9;
      } else if(mapPath.compareTo("/9.m") == 0) {
         account.mapNumber = 10;
      } else if(mapPath.compareTo("/10.m") == 0) {
         account.mapNumber = 11;
      }

      this.setScriptState(4);
      this.backBuffer = null;
      this.overlayImage = null;
      if(this.frontScene != null) {
         this.frontScene = null;
      }

      if(this.backScene != null) {
         this.backScene = null;
      }

      // The animators are always discarded above and are recreated only when animations are on.
      if(this.sceneRunning) {
         if(this.frontScene == null) {
            this.frontScene = new Animator(20);
         }

         if(this.backScene == null) {
            this.backScene = new Animator(10);
         }
      }

      System.gc();
      clearCache();
      cursorSprite = null;
      this.mapLoading = true;
      this.activeEffects.clear();
      rightKeyDown = false;
      leftKeyDown = false;
      downKeyDown = false;
      upKeyDown = false;
      busy2 = false;
      this.moonShown = false;
      this.particleBurstsOn = false;
      this.scriptMoveActive = false;
      this.radarShown = false;
      this.spotlightOn = false;
      this.encountersOn = false;
      mapOffsetY = 0;
      mapOffsetX = 0;
      this.animOffset = 0;
      this.darkAlphaLimit = 0;
      this.burstTimer = 0;
      this.particleMode = 0;
      this.escortCount = 0;
      this.maskCornerImage = null;
      this.moonImage = null;
      this.bombImages = null;
      entityIcon = null;
      this.radarImage = null;
      this.particleFrames = null;
      this.mapData = null;
      System.gc();
      this.mapName = currentScriptName;
      this.labelNames = null;
      this.entitySerial = 0;
      this.releaseResources();
      hero.reset();
      // clearCache emptied both lists above, so the player is always their first entry after a map
      // load.
      entityList.add(hero);
      partyList.add(hero);
      this.animStep = 0;
      this.mapData = levelLoader.readBytes(mapPath);
      // The header bytes are signed, so map size and tile size are at most 127 each.
      this.mapCols = this.readByte();
      this.mapRows = this.readByte();
      this.tileWidth = this.readByte();
      this.tileHeight = this.readByte();
      // skip the tile layers
      this.animStep += this.mapCols * this.mapRows * this.bytesPerCell;
      // The count is a signed byte, so a map holds at most 127 labels.
      byte labelTotal = this.readByte();
      this.labelNames = new String[labelTotal];
      this.labelCodes = new int[labelTotal];
      int labelIndex = 0;

      for(int labelIdx = 0; labelIdx < labelTotal; ++labelIdx) {
         // The id is 16-bit big-endian and the high byte is sign-extended, so a high byte of 0x80
         // or more gives a negative id.
         int labelCode = this.readByte() << 8 | this.readByte() & 255;
         byte nameLength = this.readByte();
         this.labelCodes[labelIndex] = labelCode;
         // The name is decoded with the platform default charset.
         String labelName = new String(this.mapData, this.animStep, nameLength);
         this.animStep += nameLength;
         this.labelNames[labelIndex] = labelName;
         ++labelIndex;
      }

      this.tileImageFile = tilesetPath;
      this.loadTileImages(tilesetPath);
      this.scrollCols = screenWidth / this.tileWidth;
      this.scrollRows = screenHeight / this.tileHeight;
      if(this.backBuffer == null) {
         // The buffers are one tile wider and taller so that partial tiles at both edges fit while
         // scrolling.
         this.backBuffer = Image.createImage((this.scrollCols + 1) * this.tileWidth, (this.scrollRows + 1) * this.tileHeight);
      }

      if(this.overlayImage == null) {
         this.overlayImage = Image.createImage((this.scrollCols + 1) * this.tileWidth, this.tileHeight);
      }

      this.lastY = 0;
      this.lastX = 0;
      this.setScriptState(3);
      // A value of 2 for these names places the entity on the player's current tile.
      if(this.valueOfName("R1") == 2) {
         this.createEntity(1, 7, hero.mapX / this.tileWidth, hero.mapY / this.tileHeight, true, true, null, null);
      }

      if(this.valueOfName("R2") == 2) {
         this.createEntity(2, 7, hero.mapX / this.tileWidth, hero.mapY / this.tileHeight, true, true, null, null);
      }

      return true;
   }

   public void releaseTileImages() {
      this.tileImages = null;
      System.gc();
   }

   public void loadTileImages(String tilesetPath) {
      this.releaseTileImages();
      Image tilesetImage = levelLoader.loadImage(tilesetPath);
      // Tiles missing from the map's resources are taken from the common resources.
      if(tilesetImage == null) {
         tilesetImage = resourceLoader.loadImage(tilesetPath);
      }

      this.tileImages = splitImage(tilesetImage, this.tileWidth, this.tileHeight, -1);
      System.gc();
   }

   public int findLabelIndex(int wantedCode) {
      for(int labelSlot = 0; labelSlot < this.labelCodes.length; ++labelSlot) {
         // Returns the first label with this id and a non-null name, or -1.
         if(wantedCode == this.labelCodes[labelSlot] && this.labelNames[labelSlot] != null) {
            return labelSlot;
         }
      }

      return -1;
   }

   // soft key, the '5' key or the fire key
   public static boolean isConfirmKey(int pressedKey) {
      return pressedKey == -6 || pressedKey == KEY_NUM5 || pressedKey == -5;
   }

	/**
	 * Key handling for every screen, driven by the byte gameState. Each case reads keys only for its
	 * own menu or screen, and usually sets gameState to hand control to the next one.
	 */

	// ------------------------按键-----------------------------------------

	public void keyPressed(int keyCode) {
		// While keysLocked is set, every key is dropped. Several branches below set it for the length
		// of a step and clear it when they finish.
		if (keysLocked == true) {
			return;
		}

		if (keyCode == KEY_STAR) {
			// The '*' key cycles keyCounter through 1, 2, 3, 1. The post-increment sees 3,
			// the counter becomes 4, and it is reset to 1.
			if (keyCounter++ > 2 || keyCounter == 0) {
				keyCounter = 1;
			}

		}

		switch (gameState) {
		case 75:
			// Keys are ignored until the menu has been open for more than 3 ticks. The other menu
			// states use the same animTime check, and states 14 and 88 wait for more than 5.
			if (optionsMenu.animTime <= 3) {
				return;
			}
			optionsMenu.handleKey(keyCode);
			if (keyCode == -3) {
				colorAdjusting = true;
				colorStep = -8;
			}
			if (keyCode == -4) {
				colorAdjusting = true;
				colorStep = 8;
			}
			if (keyCode == -7) {
				saveSettings();
				optionsMenu = null;
				menuPaintCount = 0;
				System.gc();
				pauseMenu.activate();
				gameState = 18;
			}
			break;
		case 76:
			messageYesNoMenu.handleKey(keyCode);
			if (keyCode == -7) {
				scriptState = 5;
				messageYesNoMenu = null;
				System.gc();
				gameState = 11;
			}
			break;
		case 96:
			cgWaitingKey = false;
			cgFadingOut = true;
			keysLocked = true;
			break;
		case 97:
		case 98:
		case 99: {

			switch (keyCode) {
			case -7: {
				if (gameState == 99 || gameState == 98) {
					gameState = 11;
				}
				if (gameState == 97) {
					gameState = 101;
				}
				releaseSlots();
				break;
			}

			case -6:
			case -5: {
				if (gameState == 99) {
					gameState = 11;
					pauseMenu = null;
					saveSlot();
				}
				if (gameState == 98 || gameState == 97) {
					RecordStore rs;
					try {
						// Opening with create=true makes the store for an empty slot. Such a store
						// has no records, so loading is skipped; the store is closed on both
						// paths.
						rs = RecordStore.openRecordStore(
								saveStoreNames[selectedSaveSlot], true);
						if (rs.getNumRecords() != 0) {
							rs.closeRecordStore();
							releaseSlots();
							restartGame(true);
						} else {
							rs.closeRecordStore();
						}
					} catch (Exception e) {
						System.out.println("无存档");
					}
				}
				break;
			}
			case -1: {
				// selectedSaveSlot wraps within 0..2, which it must do to index saveStoreNames. Pressing up
				// from 0 sets it to 3 and then decrements it to 2.
				if (selectedSaveSlot <= 0) {
					selectedSaveSlot = 3;
				}
				--selectedSaveSlot;
				break;
			}
			case -2: {
				if (selectedSaveSlot >= 2) {
					selectedSaveSlot = 0;
				} else
					++selectedSaveSlot;
				break;
			}
			}
			break;
		}
		case 10: {
			keysLocked = true;
			// Any key jumps the prologue to its end: sequenceFrame becomes the last story image's frame
			// plus 16.
			sequenceFrame = storyImageFrames[storyImageNames.length - 1] + 16;
			eventIndex = storyImageNames.length;
			break;
		}

		case 12: {
			if (isConfirmKey(keyCode)) {
				// Each press advances two dialog lines. Once past the end, control returns to
				// state 11.
				dialogIndex += 2;
				if (dialogIndex >= dialogLines.length) {
					previousState = 12;
					setScriptState(3);
					gameState = 11;
				}
			}
			break;

		}
		case 14: {
			// The game thread may close the message between the check of the state and here.
			SelectionGrid message = messageBox;
			if (message == null || message.animTime <= 5) {
				return;
			}
			if (skillMenu != null) {
				skillMenu.activate();
			}

			if (previousState == 16 && confirmAltMenu != null) {
				confirmAltMenu.activate();
			}

			messageBox = null;
			elapsed = 0;
			setScriptState(3);
			System.gc();
			gameState = previousState;
			break;
		}
		case 16: {
			怪物捕捉按键(keyCode);
			break;
		}

		case 18: {
			if (pauseMenu.animTime <= 3) {
				return;
			}
			pauseMenu.handleKey(keyCode);

			if (keyCode == -7) {
				if (pauseMenu != null) {
					pauseMenu = null;
				}
				System.gc();
				gameState = previousState;
				扫描怪物();
			}
			break;
		}
		case 19: {
			if (showingResults) {
				resultTimer = 0;
				break;
			}

			boolean targetConfirmed = false;
			// keysLocked stays true only when a target is confirmed, because setScene(52) takes over.
			// Otherwise it is cleared before leaving.
			keysLocked = true;

			moveSelection(enemies, keyCode);

			if (allyTarget != -1) {
				if (actionMenu != null) {
					switch (keyCode) {
					case -7: {
						clearSelection(healing);
						actionMenu.activate();
						actionMenu.selectable = true;
						battleClockRunning = true;
						break;
					}
					case -6:
					case -5:
					case KEY_NUM5:
						targetConfirmed = true;
						keysLocked = true;
						enemies[allyTarget].targeted = false;
						actionMenu = null;
						System.gc();
						battleClockRunning = true;
						setScene(52);
						break;
					}
				}
			}
			if (!targetConfirmed) {
				if (actionMenu != null) {
					if (actionMenu.selectable) {
						actionMenu.handleKey(keyCode);
					}
				}
				keysLocked = false;
				break;
			}
			break;
		}
		case 20: {

			if (equipSlotGrid.animTime <= 3) {
				return;
			}
			// Left at the first slot and right at slot 3 are ignored, so the cursor does not wrap
			// in these directions.
			if (keyCode == -3 || keyCode == KEY_NUM4) {
				if (equipSlotGrid.getSelectedIndex() == 0) {
					return;
				}
			}
			if (keyCode == -4 || keyCode == KEY_NUM6) {
				if (equipSlotGrid.getSelectedIndex() == 3) {
					return;
				}
			}
			equipSlotGrid.handleKey(keyCode);
			System.out.println(equipSlotGrid.getSelectedIndex());
			if (keyCode == -1 || keyCode == KEY_NUM2 || keyCode == -2 || keyCode == KEY_NUM8
					|| keyCode == -3 || keyCode == KEY_NUM4 || keyCode == -4
					|| keyCode == KEY_NUM6) {
				infoTimer = 0;
				if (keyCode == -3 || keyCode == KEY_NUM4) {
					cycleSlot(-1);
				} else if (keyCode == -4 || keyCode == KEY_NUM6) {
					cycleSlot(1);
				} else {
					cursor = equipSlotGrid.getSelectedIndex();
				}

				byte classIdx = (getUnit(selectedIndex)).type;
				byte itemId = equippedItems[classIdx][cursor];

				// A negative or out-of-range id means the slot is empty, so no info panel is
				// shown.
				if (itemId < 0 || itemId >= inventoryCounts.length) {
					equipInfoBox = null;
				} else {
					if (equipInfoBox != null) {
						if (equipInfoBox.animTime <= 3) {
							return;
						}
						equipInfoBox = null;
					}

					{
						// 显示装备信息
						int levelColorMode = 0;
						int requiredLevel = readItemData(itemId, 4);
						String infoText = itemNames[itemId] + "："
								+ itemDescriptions[itemId] + "\n" + "等级要求："
								+ requiredLevel + "\n";
						// lastItemColorMode is -1 when the unit's level meets the item's requirement
						// (readItemData field 4), and 1 when it does not.
						if (unitLevel[classIdx] >= requiredLevel) {
							levelColorMode = -1;
							infoText = infoText + "装备使用成功";
						} else {

							levelColorMode = 1;
							infoText = infoText + "装备使用失败";
						}
						String[] infoLines = wrapText(infoText, 140);
						equipInfoBox = new SelectionGrid(null, infoLines, 0, 0,
								infoLines.length, 1, 150);
						equipInfoBox.selectable = false;
						equipInfoBox.lastItemColorMode = (byte) levelColorMode;
						equipInfoBox.y = 170;
						int panelHeight = equipInfoBox.getPanelHeight();
						// Slots 0, 1 and 3 place the panel 22 pixels below the icon row, so cursor
						// 1 gives 60+22 = 82. Slot 2 places it above, at 59 minus the panel
						// height.
						switch (cursor) {
						case 0:
						case 1:
						case 3:
							equipInfoBox.y = slotIconYs[cursor] + 22;
							break;
						case 2:
						case 4:
							equipInfoBox.y = slotIconYs[cursor] - panelHeight;
						}
						equipSlotGrid.activate();

						infoTimerRunning = true;

					}

				}
				updateEquipIcons(selectedIndex);
			}

			if (keyCode == -6) {
				if (equipInfoBox != null) {
					equipInfoBox = null;
				}
				// -6 steps to the next party member in partyList and wraps to 0 after the last.
				selectedIndex++;
				if (selectedIndex >= partyList.size()) {
					selectedIndex = 0;
				}
				updateEquipIcons(selectedIndex);
			} else if (keyCode == -7) {
				for (int idx = 0; idx < frameSets.length; idx++) {
					frameSets[idx] = null;
				}
				for (int idx = 0; idx < roleImages.length; idx++) {
					roleImages[idx] = null;
				}
				numberImage = null;
				arrowImage = null;
				equipInfoBox = null;
				selectedIndex = 0;
				System.gc();
				menuPaintCount = 0;
				扫描怪物();
			}

			break;
		}

		case 22: {
			if (itemTargetMenu.animTime <= 3) {
				return;
			}
			itemTargetMenu.handleKey(keyCode);
			if (keyCode == -7) {
				itemGrid.activate();
				if (itemTargetMenu != null) {
					itemTargetMenu = null;
				}

				gameState = 23;
			}
			repaint();
			break;
		}

		case 23: {
			if (itemGrid.animTime <= 3) {
				return;
			}
			itemGrid.handleKey(keyCode);
			if (keyCode == -7) {
				if (itemGrid != null) {
					itemGrid = null;
				}
				frameSets[1] = null;
				numberImage = null;
				System.gc();
				menuPaintCount = 0;
				gameState = previousState;
				if (gameState == 19) {
					actionMenu.activate();
					battleClockRunning = true;
				}
				break;
			}
			if (keyCode == '#') {
				itemGrid.icons = getSelectableImages();

			}
			break;
		}
		case 32: {
			skillMenu.handleKey(keyCode);

			Sprite2[] targetList = enemies;
			if (keyCode == -7) {
				if (allyTarget != -1) {
					clearSelection(healing);
					skillMenu.selectable = true;
					skillMenu.activate();
					multiSelect = false;
					healing = false;
					gameState = 32;
				} else {
					skillMenu = null;
					actionMenu.activate();
					battleClockRunning = true;
					gameState = 19;
				}
				System.gc();
			} else if (isConfirmKey(keyCode)) {
				if (learnedSkills[allies[readyAllies[0]].type][skillMenu
						.getSelectedIndex()] >= 0) {
					activeSkill = learnedSkills[allies[readyAllies[0]].type][skillMenu
							.getSelectedIndex()];

					// The MP cost is readSkillData(activeSkill, 2). Here it is only checked; it is subtracted
					// when the target is confirmed further down.
					if (curMp[allies[readyAllies[0]].type] < readSkillData(activeSkill, 2)) {
						showDialog("法力不足，无法使用此武术！", 1000);
						skillMenu.activate();
						gameState = 32;
					} else {
						keysLocked = true;
						if (allyTarget == -1) {
							int targetIdx = 0;
							// Finds the first unit in targetList that is not dead, wrapping round to
							// index 0. It only stops on a living unit, so targetList must hold at least
							// one.
							while (true) {
								switch (activeSkill) {
								case 0:
								case 1:
									healing = true;
									targetList = allies;
									allies[readyAllies[0]].targeted = false;
									break;
								}

								if (!(targetList[targetIdx]).dead) {
									// Skills 1, 3, 6, 7 and 10 mark every unit in the list; any
									// other skill marks just the one found.
									switch (activeSkill) {
									default:
										multiSelect = false;
										break;
									case 1:
									case 3:
									case 6:
									case 7:
									case 10:
										multiSelect = true;
										break;
									}
									if (multiSelect) {
										for (int unitIdx = 0; unitIdx < targetList.length; ++unitIdx) {
											targetList[unitIdx].targeted = true;
										}

									} else {
										(targetList[targetIdx]).targeted = true;
									}

									allyTarget = targetIdx;
									break;

								} else {
									targetIdx++;
								}

								if (targetIdx > targetList.length - 1) {
									targetIdx = 0;
								}
							}
							skillMenu.selectable = false;

							skillMenu.activate();

							refreshScreen();
							keysLocked = false;
							return;
						}
					}
				}
			}
			if (healing) {
				targetList = allies;
			}
			if (!multiSelect) {
				moveSelection(targetList, keyCode);
			}

			if (allyTarget != -1) {
				if (isConfirmKey(keyCode)) {
					keysLocked = true;
					for (int idx = 0; idx < targetList.length; idx++) {
						(targetList[idx]).targeted = false;
					}

					battleClockRunning = true;

					gameState = 19;

					setScene(58);

					loadSkillEffect(activeSkill, healing);
					// MP is deducted only after the effect images for the skill are loaded, so
					// backing out with -7 before confirming costs nothing.
					curMp[allies[readyAllies[0]].type] -= readSkillData(activeSkill, 2);
					skillMenu = null;
					actionMenu = null;
					System.gc();
					keysLocked = false;
				}
			}
			break;
		}
		case 37: {
			if (skillMenu.animTime <= 3) {
				return;
			}
			skillMenu.handleKey(keyCode);

			if (keyCode == -6) {
				selectedIndex++;

				if (selectedIndex >= partyList.size()) {
					selectedIndex = 0;
				}

				showSkillMenu(selectedIndex, 0);

			} else if (keyCode == -7) {
				selectedIndex = 0;
				skillMenu = null;
				frameSets[0] = null;
				armorImages[0] = null;
				iconImages2[0] = null;
				frameSets[1] = null;
				System.gc();
				扫描怪物();
				break;
			}

			if (skillMenu.selectable) {
				if (keyCode == -5 || keyCode == KEY_NUM5) {

					// 显示装备信息
					showDialog(
							skillDescriptions[learnedSkills[((Sprite2) partyList
									.get(selectedIndex)).type][skillMenu
									.getSelectedIndex()]], 0);
				}
			}

			break;
		}
		case 38: {
			if (currentMenu.animTime <= 3) {
				return;
			}
			currentMenu.handleKey(keyCode);
			break;
		}
		case 39: {
			if (listGrid.animTime <= 3) {
				return;
			}
			listGrid.handleKey(keyCode);
			if (keyCode == -7) {
				listGrid = null;
				gameState = 11;
			}
			break;
		}

		case 60: {
			forumMenu.handleKey(keyCode);

			if (keyCode == -7) {
				gameState = 11;
				forumMenu = null;
			}
			break;
		}
		case 61: {
			networkMenu.handleKey(keyCode);

			if (keyCode == -7) {
				gameState = 60;
				networkMenu = null;
			}
			break;
		}
		case 11: {
			if (scriptMoveActive) {
				return;
			}
			switch (keyCode) {
			case -6: {
				扫描怪物();
				break;
			}
			case -7: {
				showPauseMenu();
				previousState = 11;
				break;
			}
			case -3:
			case KEY_NUM4: {
				leftKeyDown = true;
				break;
			}
			case -4:
			case KEY_NUM6: {
				rightKeyDown = true;
				break;
			}
			case -5:
			case KEY_NUM5: {

				if (scriptState == 5) {
					// activate action when pressing OK
					if (!blocked && findEntity(contactEntityId) != null
							&& actionMenu == null) {
						if ((findEntity(contactEntityId)).actionType > 0) {
							(findEntity(contactEntityId)).faceHero(hero.direction);
							if ((findEntity(contactEntityId)).script != null) {

								loadScriptFile(levelLoader,
										(findEntity(contactEntityId)).script);
							}
							setScriptState(3);

						}
					}

					// run the script bound to the tile under the cursor
					if (facingTile >= 0 && facingTile < mapCols * mapRows) {
						// Guarded so the cursor index stays inside the map (0 to
						// mapCols*mapRows-1) before looking up a label.
						int labelIdx = findLabelIndex(facingTile);
						if (labelIdx > -1) {
							previousState = gameState;
							// gameState is -1 while the label script loads, so no case in this
							// switch reacts to keys meanwhile. The saved state is put back
							// afterwards.
							gameState = -1;
							loadScriptFile(levelLoader, "/" + labelNames[labelIdx]);
							gameState = previousState;

							setScriptState(3);
						}

					}
				}
				if (effectPlaying) {

					if (canCollect) {
						canCollect = false;
						// Hero tile from the horizontal centre and the feet. For example, x=40,
						// width=16, tileWidth=16 gives (40+8)/16 = 3; y=30, height=20,
						// tileHeight=16 gives 50/16 = 3.
						int heroTileX = (hero.mapX + hero.width / 2) / tileWidth;
						int heroTileY = (hero.mapY + hero.height) / tileHeight;

						if (leadStep == waveHeights.length - 1
								&& piecesOnPath < piecesLeft) {
							// At the last frame, with piecesOnPath below piecesLeft, only the tail
							// of pieceOrder is scanned, starting at piecesLeft - piecesOnPath.
							// Otherwise the first piecesOnPath entries are scanned.
							for (int idx = piecesLeft - piecesOnPath; idx < piecesLeft; idx++) {
								if (pieceSteps[pieceOrder[idx]] == pieceGoalSteps[pieceOrder[idx]]
										&& heroTileX == waveHeights[pieceGoalSteps[pieceOrder[idx]]]
										&& heroTileY == waveOffsets[pieceGoalSteps[pieceOrder[idx]]]) {
									// On a match the entry is dropped from pieceOrder by shifting
									// the later entries left, and each shifted entry's pieceSteps
									// goes up by one. Both piecesLeft and piecesOnPath then shrink
									// by one.
									pieceMoving[pieceOrder[idx]] = false;
									for (int idx2 = idx; idx2 < piecesLeft - 1; idx2++) {
										pieceOrder[idx2] = pieceOrder[idx2 + 1];
										pieceSteps[pieceOrder[idx2]]++;
									}
									piecesLeft--;
									piecesOnPath--;
								}
							}
						} else {
							for (int idx = 0; idx < piecesOnPath; idx++) {
								if (pieceSteps[pieceOrder[idx]] == pieceGoalSteps[pieceOrder[idx]]
										&& heroTileX == waveHeights[pieceGoalSteps[pieceOrder[idx]]]
										&& heroTileY == waveOffsets[pieceGoalSteps[pieceOrder[idx]]]) {
									pieceMoving[pieceOrder[idx]] = false;
									for (int idx2 = idx; idx2 < piecesOnPath - 1; idx2++) {

										pieceOrder[idx2] = pieceOrder[idx2 + 1];

										pieceSteps[pieceOrder[idx2]]++;
									}

									piecesLeft--;

									piecesOnPath--;
								}
							}

						}
					}
				}

				break;
			}
			case -2:
			case KEY_NUM8: {
				downKeyDown = true;
				break;
			}
			case -1:
			case KEY_NUM2: {
				upKeyDown = true;
				break;
			}

			case '*': {
				if (bombUnlocked > 0) {
					if (inventoryCounts[29] > 0) {
						// A bomb is entity 20, or 36 when scriptedBomb is set. It is placed on the
						// hero's tile and uses up one of inventoryCounts[29].
						int bombEntityId = 20;
						if (scriptedBomb) {
							bombEntityId = 36;
						}
						createEntity(bombEntityId, 5, hero.mapX / tileWidth,
								hero.mapY / tileHeight, false, false, null, null);

						// The count is clamped so it never drops below zero.
						if (--inventoryCounts[29] <= 0) {
							inventoryCounts[29] = 0;
						}
					} else {
						if (inventoryCounts[29] == 0)
							showDialog("该死！炸弹放光了！", 2000);
					}
				}
				break;

			}
			case KEY_NUM0: {
				forumMenu = new SelectionGrid(null, forumMenuLabels, 0, 40, 5, 1, 80);
				gameState = 60;
				break;
			}
			case '#': {
				setScrollText("按#键打开购买菜单,每件1元人民币。", 4);
				break;
			}
			}
			break;

		}
		case 88:
			if (endMenu.animTime > 5) {
				endMenu.handleKey(keyCode);
			} else {
				return;
			}
			break;

		case 89:
			switch (scrollNextAction) {
			case 1:
				int labelCount = exitMenuLabels.length;
				// The labels are copied, so the grid gets its own array rather than the static
				// one.
				String[] menuLabels = new String[labelCount];

				for (int i = 0; i < labelCount; i++) {
					menuLabels[i] = exitMenuLabels[i];
				}
				endMenu = new SelectionGrid(null, menuLabels, 22, 12, labelCount, 1, 76);

				endMenu.reset();
				endMenu.cellWidth = 43;
				endMenu.activate();
				endMenu.setActive(true);
				gameState = 88;
				break;

			case 4: {
				Image[] images = splitImage(resourceLoader.loadImage("/arm.i"), 16, 16, -1);
				listGrid = new SelectionGrid(images, 0, 25, 6,
						5);
				listGrid.cellWidth = 26;
				listGrid.cellHeight = 26;
				listGrid.descriptions = itemNames;
				listGrid.frameVisible = false;
				listGrid.cursorImages = splitImage(resourceLoader.loadImage("/ib.i"), 26, 30, -1);
				listGrid.icons = images;
				listGrid.activate();
				listGrid.reset();
				gameState = 39;
				break;
			}
			case 5: {
				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
					if (account.verify(account.code, account.prefix
							+ account.suffix + "GoodLuck!")) {
						gameState = 11;
						GameMidlet.display.setCurrent(GameMidlet.mainScreen);
						refreshScreen();
					} else {
						unloadScreen(0);
					}
				} else if (keyCode == -7) {
					unloadScreen(0);
				}
				break;
			}
			}
			break;

		case 92:
			(answerMenu).handleKey(keyCode);
			break;

		case 95:
			payConfirmMenu.handleKey(keyCode);
			if (keyCode == -7) {

				if (payConfirmMenu != null) {
					scriptState = 5;
					payConfirmMenu = null;
					payMenu = null;
				}
				System.gc();
				gameState = previousState;
			}
			break;
		case 102: {
			aboutPage.handleKey(keyCode);
			if (keyCode == -7) {
				gameState = 101;
			}
			repaint();
			break;
		}

		case 101: {
			// Keys are ignored while the title list is scrolling. menuSliding is set on each move
			// here.
			if (menuOpening || menuSliding) {
				return;
			}
			switch (keyCode) {
			case -2:
			case KEY_NUM8: {
				// 向下
				if (titleCursor < titleMenuImages.length - 1) {
					titleCursor++;
				} else {
					titleCursor = 0;
				}
				// Each move shifts titleListScroll by 24 pixels (12*2). Moving down from the last item
				// resets titleListScroll to 24 first, so adding -24 brings it back to 0. With 6 items the
				// last item sits at -120.
				menuAnimOffset = -(12 * 2);
				if (titleListScroll <= -(12 * 2) * (titleMenuImages.length - 1)) {
					titleListScroll = 12 * 2;
				}
				titleListScroll += menuAnimOffset;
				menuSliding = true;
				break;
			}
			case -1:
			case KEY_NUM2: {
				// 向上
				if (titleCursor > 0) {
					titleCursor--;
				} else {
					titleCursor = titleMenuImages.length - 1;
				}
				menuAnimOffset = 12 * 2;
				// Moving up past the end resets titleListScroll to 0 before the +24 step is added.
				if (titleListScroll >= (12 * 2) * titleMenuImages.length) {
					titleListScroll = 0;
				}
				titleListScroll += menuAnimOffset;

				menuSliding = true;
				break;
			}
			case -5:
			case -6:
			case KEY_NUM5: {
				switch (titleCursor) {
				case 0: {// 开始游戏
					startPrologue();
					return;
				}

				case 1: {
					enterLoadMode();
					return;
				}
				case 3:
				case 2: {
					// Items 2 and 3 open aboutTexts[0] and aboutTexts[1]. Item 4 opens the game's site.
					String[] aboutLines = wrapText(
							aboutTexts[titleCursor - 2], wrapWidth - 30);

					aboutPage = new SelectionGrid(null, aboutLines, 12, 39,
							8, 1, wrapWidth);

					aboutPage.selectable = false;
					aboutPage.frameVisible = false;
					aboutPage.clipping = true;

					gameState = 102;

					break;
				}
				case 4:
					openWebsite();
					break;
				case 5: {// 退出游戏
					GameMidlet.exit();
					return;
				}
				default:
					return;
				}
				repaint();
				break;
			}
			}

			break;
		}

		}

	}

	public void keyReleased(int keyCode) {
		// Any key release clears all held-direction flags at once, so releasing one key while
		// holding another also stops the other's movement.
		rightKeyDown = false;
		leftKeyDown = false;
		downKeyDown = false;
		upKeyDown = false;

		busy2 = false;

		if (gameState == 75) {
			colorAdjusting = false;
		}
	}

	public void clearActiveEffects() {
		activeEffects.clear();
	}

	private void exitBattle() {
		endBattle();
		// An entity that faces the player is turned toward the hero when the level closes.
		if (findEntity(contactEntityId).facesPlayer) {
			if (findEntity(contactEntityId).direction == hero.direction) {
				findEntity(contactEntityId).faceHero(hero.direction);
			} else {
				findEntity(contactEntityId).setDirection(hero.direction);
			}
		}

		scriptState = 5;

		gameState = 11;
	}

	public Sprite2 getUnit(int index) {
		return (Sprite2) partyList.get(index);
	}

	private void updateEquipIcons(int selected) {
		byte classIdx = (getUnit(selected)).type;
		// Only the first four equipment slots get icons. An empty or out-of-range id leaves a null
		// icon.
		for (int idx = 0; idx < 4; idx++) {
			if (equippedItems[classIdx][idx] >= 0
					&& equippedItems[classIdx][idx] < inventoryCounts.length) {
				equipSlotGrid.icons[idx] = frameSets[2][equippedItems[classIdx][idx]];
			} else {
				equipSlotGrid.icons[idx] = null;
			}
		}
	}

	private boolean findEquipForSlot(int slot, int classIdx, int from, int to,
			int step) {
		// Searches inventoryCounts from `from` towards `to`, moving `step` each time, for an owned
		// item that fits this slot and suits classIdx or 9. The first item the unit may still
		// equip is written into equippedItems[classIdx][slot], and the method returns true.
		if (from < -1)
			from = -1;
		if (to > inventoryCounts.length)
			to = inventoryCounts.length;
		int direction;
		if (from > to) {
			direction = -1;
		} else {
			direction = 1;
		}
		if (direction > 0) {
			for (int idx = from; idx < to; idx += step) {
				if (inventoryCounts[idx] > 0
						&& readItemData(idx, itemKindColumn) == slot
						&& (readItemData(idx, itemClassColumn) == classIdx || readItemData(
								idx, itemClassColumn) == 9)) {
					// Counts how many of the three classes already hold this item in the same slot
					// column.
					int count = 0;
					for (int row = 0; row < 3; row++) {
						if (equippedItems[row][slot] == idx) {
							count++;
						}
					}
					// Equips only while copies remain. For example, owning 2 with 2 already
					// equipped skips the item.
					if (count < inventoryCounts[idx]) {
						equippedItems[classIdx][slot] = (byte) idx;
						return true;
					}
				}
			}
		} else if (direction < 0) {
			for (int idx = from; idx > to; idx -= step) {
				if (inventoryCounts[idx] > 0
						&& readItemData(idx, itemKindColumn) == slot
						&& (readItemData(idx, itemClassColumn) == classIdx || readItemData(
								idx, itemClassColumn) == 9)) {
					int count = 0;
					for (int row = 0; row < 3; row++) {
						if (equippedItems[row][slot] == idx) {
							count++;
						}
					}
					if (count < inventoryCounts[idx]) {
						equippedItems[classIdx][slot] = (byte) idx;
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * Takes the old item's effect off (-1) before moving the slot and puts the new one on (+1)
     * after, so the stats change by exactly one effect per press. Slot values run from -1 to
     * inventoryCounts.length, with both ends meaning an empty slot. They are stored as bytes, so
     * inventoryCounts.length must stay within 127 or the cast wraps.
     */
    private void cycleSlot(int direction) {
        int slot = equipSlotGrid.getSelectedIndex();
        byte unitClass = getUnit(selectedIndex).type;
        byte oldValue = equippedItems[unitClass][slot];

        // This must use oldValue before the slot is changed, or the wrong effect would be removed.
        applyEquipBonus(unitClass, oldValue, slot, -1);

        if (direction > 0) {
            // A slot at the upper end is moved to -1 so a forward search starts again at index 0.
            if (equippedItems[unitClass][slot] == inventoryCounts.length) {
                equippedItems[unitClass][slot] = -1;
            }
            findEquipForSlot(slot, unitClass, equippedItems[unitClass][slot] + 1, inventoryCounts.length, 1);
        } else {
            // A slot at -1 is moved to the upper end so a backward search starts at the last
            // index.
            if (equippedItems[unitClass][slot] == -1) {
                equippedItems[unitClass][slot] = (byte) inventoryCounts.length;
            }
            findEquipForSlot(slot, unitClass, equippedItems[unitClass][slot] - 1, -1, 1);
        }

        // If the search left the value unchanged, the slot is parked on the empty end in the
        // direction of travel. The next press then starts from the far side.
        if (oldValue == equippedItems[unitClass][slot]) {
            if (direction > 0) {
                equippedItems[unitClass][slot] = -1;
            } else {
                equippedItems[unitClass][slot] = (byte) inventoryCounts.length;
            }
        }

        applyEquipBonus(unitClass, equippedItems[unitClass][slot], slot, 1);
    }

    public SelectionGrid buildItemMenu() {
        Image[] images = getSelectableImages();
        // This is a 2 by 4 grid of 25-pixel cells. It holds the inventoryCounts array itself, so later
        // count changes show in the grid.
        SelectionGrid grid = new SelectionGrid(images, 0, 0, 2, 4);
        grid.cellWidth = 25;
        grid.cellHeight = 25;
        grid.counters = inventoryCounts;
        grid.frameVisible = false;
        return grid;
    }

    public void onMenuAction(Object menu, int extra, int option) {
        if (menu == networkMenu) {
            switch (networkMenu.getSelectedIndex()) {
                case 0: {

                    connectionMode = 0;
                    networkMenu = null;
                    gameState = 60;

                    break;
                }
                case 1: {

                    connectionMode = 1;
                    networkMenu = null;
                    gameState = 60;

                    break;
                }
            }

        } else if (menu == forumMenu) {
            openForum(option);
        } else if (menu == listGrid) {
            int pos = listGrid.getSelectedIndex();

            // Positions 0 to 29 send the message. Any other index shows the failure dialog.
            switch (pos) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                    sendSms();
                    break;
                default:
                    showDialog("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25", 1000);
                    break;
            }

        } else if (menu == endMenu) {
            switch (option) {
                case 0:

                    loadScriptFile(resourceLoader, "/end.s");
                    break;
                case 1:
                    loadStep = (byte) 10;
                    performAction();
                    break;
            }

        } else if (menu == currentMenu) {
            if (option == 0) {
                gameState = menuReturnState;
                battleClockRunning = true;
                currentMenu = null;
                System.gc();
                // Showing the results takes precedence, and messageScreen may be null here.
                if (showingResults) {
                    if (messageScreen != null) {
                        messageScreen.activate();
                    }
                } else if ((gameState == 32) && allyTarget < 0) {
                    skillMenu.activate();
                } else if (gameState == 22) {
                    itemTargetMenu.activate();
                } else if (gameState == 23) {
                    itemGrid.activate();
                } else if ((gameState == 19) && (actionMenu != null) && allyTarget < 0) {
                    actionMenu.activate();
                }

            }
        } else if (menu == pauseMenu) {
            switch (option) {
                case 0:
                    // Both confirm menus are dropped before collecting, so the save, load or title
                    // screen has the memory. Help, option 2, keeps them.
                    if (pauseMenu != null) {
                        pauseMenu = null;
                    }
                    if (confirmAltMenu != null) {
                        confirmAltMenu = null;
                    }
                    System.gc();
                    enterSaveMode();
                    break;
                case 1:

                    if (pauseMenu != null) {
                        pauseMenu = null;
                    }

                    if (confirmAltMenu != null) {
                        confirmAltMenu = null;
                    }
                    System.gc();
                    enterLoadMode();
                    break;

                case 2:
                    showOptionsMenu();
                    break;

                case 3:
                    gameState = -1;
                    if (confirmAltMenu != null) {
                        confirmAltMenu = null;
                    }

                    if (pauseMenu != null) {
                        pauseMenu = null;
                    }

                    System.gc();
                    initTitleScreen();
                    break;

            }

        } else if (menu == optionsMenu) {
            switch (option) {

                case 4:
                    // settingsData[0] == 1 is taken to mean sound is on, and this option flips it.
                    if (settingsData[0] == 1) {
                        setSoundEnabled(false);
                    } else {
                        setSoundEnabled(true);
                    }
                    updateSoundLabel();
                    break;
                case 5:
                    // Restores the starting values, since 0x85 is the initial 133.
                    alphaLevel = 0x85;
                    redLevel = 0;
                    greenLevel = 0x0;
                    blueLevel = 0x0;
                    packedColor = alphaLevel * 16777216 + redLevel * 65536 + greenLevel * 256 + blueLevel;
                    break;
            }

        } else if (menu == actionMenu) {
            switch (option) {
                case 0:
                    battleClockRunning = false;
                    targetFirstEnemy();
                    break;
                case 1:

                    battleClockRunning = false;

                    showSkillMenu(readyAllies[0], 1);
                    break;
                case 2:
                    loadStep = 11;
                    performAction();
                    break;
                case 3:

                    // With nothing usable the menu stays in state 19.
                    if (!hasUsableItem()) {
                        showDialog("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
                        gameState = 19;
                        break;
                    }
                    battleClockRunning = false;
                    frameSets[1] = null;
                    System.gc();
                    initInfoMenu();
                    break;
                case 4:

                    // Retreat needs canRetreat and an even random value. nextInt() % 2 is -1, 0
                    // or 1, so about half of all tries pass.
                    if (canRetreat && ((random.nextInt() % 2) == 0)) {
                        battleClockRunning = false;
                        reviveParty();
                        endBattle();
                        clearActiveEffects();
                        System.gc();
                        gameState = 11;
                        break;
                    }

                    // A failed retreat costs the selected slot and returns to the action menu.
                    showDialog("\u64a4\u9000\u5931\u8d25\uff01", 1000);
                    setScriptState(3);
                    removeSelectedSlot();
                    clearPanels();
                    gameState = 19;
                    break;
            }

        } else if (menu == messageYesNoMenu) {
            switch (option) {

                case 0:
                    setScriptState(3);
                    break;
                case 1:
                    scriptState = 5;
                    messageYesNoMenu = null;
                    System.gc();
                    gameState = 11;
                    break;
            }

        } else if (menu == payConfirmMenu) {
            switch (option) {
                case 0:
                    payConfirmMenu = null;
                    payMenu = null;
                    pendingTransition = 94;
                    showDialog("\u77ed\u4fe1\u53d1\u9001\u4e2d", 2000);
                    break;
                case 1:
                    scriptState = 5;
                    payConfirmMenu = null;
                    payMenu = null;
                    System.gc();
                    gameState = clearValue;
                    break;
            }

        } else if (menu == answerMenu) {

            // The choice is stored under "answer" before the dialog state is released, and play
            // returns to previousState.
            setFlag("answer", option);
            questionPanel = null;
            answerMenu = null;
            questionText = null;
            answerLabels = null;
            System.gc();
            gameState = previousState;
            setScriptState(3);
        } else if (menu == itemGrid) {

            // An item can be used only if its slot is filled, its count is above zero and its type
            // column is not 8.
            if (!(usableItemIds[itemGrid.getSelectedIndex()] < 0 || inventoryCounts[usableItemIds[itemGrid.getSelectedIndex()]] <= 0 || readItemData(usableItemIds[itemGrid.getSelectedIndex()], itemKindColumn) == 8)) {

                choices = new String[partyList.size()];

                for (int index = 0; index < partyList.size(); ++index) {
                    Sprite2 ally = (Sprite2) partyList.get(index);
                    choices[index] = ally.name;
                    ally = null;
                }

                // One row is built per partyList entry, so choice indexes partyList directly in
                // restoreHp and restoreMp.
                itemTargetMenu = new SelectionGrid(null, choices, 0, 0, partyList.size(), 1, 63);
                itemTargetMenu.cellHeight = 20;
                itemTargetMenu.cellWidth = 63;
                itemTargetMenu.x = menuX + 30;
                itemTargetMenu.y = menuY + 50;
                itemTargetMenu.centerVertically();
                itemTargetMenu.centerHorizontally();
                itemTargetMenu.reset();
                itemTargetMenu.activate();
                // State 22 lets the currentMenu handler reactivate itemTargetMenu.
                gameState = 22;
            }
        } else if (menu == itemTargetMenu) {
            byte itemId = usableItemIds[itemGrid.getSelectedIndex()];

            int choice = itemTargetMenu.getSelectedIndex();
            // Type 5 restores HP, 6 restores MP and 7 restores both. Any other type consumes
            // nothing.
            if ((itemId >= 0) && (readItemData(itemId, itemKindColumn) >= 5) && (readItemData(itemId, itemKindColumn) <= 7)) {
                if (readItemData(itemId, itemKindColumn) == 5) {
                    restoreHp(choice, itemId);
                } else if (readItemData(itemId, itemKindColumn) == 6) {
                    restoreMp(choice, itemId);
                } else if (readItemData(itemId, itemKindColumn) == 7) {
                    restoreHp(choice, itemId);
                    restoreMp(choice, itemId);
                }

                // An emptied slot is marked -1 and loses its icon, so the check above rejects it
                // from then on.
                if (--inventoryCounts[itemId] <= 0) {
                    inventoryCounts[itemId] = 0;
                    usableItemIds[itemGrid.getSelectedIndex()] = -1;
                    itemGrid.icons[itemGrid.getSelectedIndex()] = null;
                    itemGrid.counters = inventoryCounts;
                }
            }
            if (itemTargetMenu != null) {
                itemTargetMenu = null;
                System.gc();
            }

            if (itemGrid != null) {
                itemGrid = null;
            }
            frameSets[1] = null;
            numberImage = null;
            System.gc();

            menuPaintCount = 0;
            gameState = previousState;
            // Returning to state 19 needs actionMenu to be live again.
            if (gameState == 19) {
                actionMenu.activate();
                battleClockRunning = true;
            }

        }

    }

    /**
     * The second argument is an item index, and column 5 of that item is the amount added. The
     * result never exceeds maxHp.
     */
    public void restoreHp(int unitIndex, int itemIndex) {
        byte classIdx = ((Sprite2) partyList.get(unitIndex)).type;
        currentHp[classIdx] += readItemData(itemIndex, 5);
        if (currentHp[classIdx] > maxHp[classIdx]) {
            currentHp[classIdx] = maxHp[classIdx];
        }
    }

    /**
     * This reads column 6 of the item and caps the result at maxMp.
     */
    public void restoreMp(int unitIndex, int itemIndex) {
        byte classIdx = ((Sprite2) partyList.get(unitIndex)).type;
        curMp[classIdx] += readItemData(itemIndex, 6);
        if (curMp[classIdx] > maxMp[classIdx]) {
            curMp[classIdx] = maxMp[classIdx];
        }
    }

    /**
     * attackerSide 1 is an enemy hitting an ally and sets damage. Any other side is an ally hitting an
     * enemy and sets hitAmount. Both use integer division, and any result of 0 or below is
     * replaced by a random 10..19.
     */
    public void computeDamage(int attackerSide) {
        if (attackerSide == 1) {
            // Worked example: defensePower 40 with a roll of 98 gives 3920 / 100 = 39.
            allyDefense = (defensePower[allies[enemyTarget].type] * (95 + (Math.abs(random.nextInt()) % 6))) / 100;

            // The same target twice in a row takes 25% more, so 39 becomes 39 + 9 = 48. lastEnemyTarget
            // is reset below, so the bonus applies only once.
            if (enemyTarget == lastEnemyTarget) {
                allyDefense += allyDefense / 4;
            }

            if (enemyCasting) {
                damage = readSkillData(activeSkill, 3) - allyDefense;
            } else {
                // The attack is scaled by 3.50 or 3.51. An attackPower of 20 gives 7000 / 100 or
                // 7020 / 100, which is 70 either way.
                enemyBaseDamage = (enemies[readyEnemies[0]].attackPower * (350 + (Math.abs(random.nextInt()) % 2))) / 100;
                damage = enemyBaseDamage - allyDefense;
            }

            if (damage <= 0) {
                // The remainder of nextInt() % 10 lies in -9..9, so its absolute value plus 10 is
                // always 10..19.
                damage = (Math.abs(random.nextInt() % 10) + 10);
            }

            lastEnemyTarget = -1;
        } else {
            // Once allyCasting is set, the damage is the fixed table value and ignores the stats.
            if (allyCasting) {
                hitAmount = readSkillData(activeSkill, 3);
            } else {
                // The attack roll is 100..105% against a defence roll of 95..100%, so equal stats
                // still tend to do a little damage.
                playerAttack = (attackPower[allies[readyAllies[0]].type] * (100 + (Math.abs(random.nextInt()) % 6))) / 100;
                enemyDefense = (enemies[allyTarget].defensePower * (95 + (Math.abs(random.nextInt()) % 6))) / 100;
                hitAmount = playerAttack - enemyDefense;
                if (hitAmount <= 0) {
                    hitAmount = (Math.abs(random.nextInt() % 10) + 10);
                }
            }

        }
    }

    /**
     * isHealing takes the fixed damage from the table. Otherwise damage is rolled, with enemyCasting
     * choosing attackerSide 1.
     */
    public void loadSkillEffect(int skillNumber, boolean isHealing) {
        skillEffectLoader = new ResourceLoader("/oe.pak");
        int attackerSide = 0;
        if (isHealing) {
            hitAmount = readSkillData(skillNumber, 3);
        } else {
            if (enemyCasting) {
                attackerSide = 1;
            }
            computeDamage(attackerSide);
        }

        switch (skillNumber) {
            case 0:
                skillEffectImages = new Image[2];
                skillEffectImages[0] = skillEffectLoader.loadImage("/mg01.i");
                skillEffectImages[1] = skillEffectLoader.loadImage("/mg02.i");
                overlayColor = 0x8800FF00;
                break;
            case 1:
                skillEffectImages = new Image[3];
                skillEffectImages[0] = skillEffectLoader.loadImage("/mg00.i");
                skillEffectImages[1] = skillEffectLoader.loadImage("/mg01.i");
                skillEffectImages[2] = skillEffectLoader.loadImage("/mg02.i");
                break;

            case 2:
                skillEffectImages = new Image[2];
                skillEffectImages[0] = skillEffectLoader.loadImage("/mgg0.i");
                frameSets[0] = splitImage(skillEffectImages[0], skillEffectImages[0].getWidth(), skillEffectImages[0].getHeight(), 0xffffffff);
                overlayColor = 0x88FFFF00;
                break;
            case 3:
                skillEffectImages = new Image[2];
                skillEffectImages[0] = skillEffectLoader.loadImage("/mg41.i");
                if (allyCasting) {
                    skillEffectImages[1] = skillEffectLoader.loadImage("/mg42.i");
                } else {
                    Image image = skillEffectLoader.loadImage("/mg42.i");
                    // An image loaded from a resource is immutable and getGraphics would throw, so
                    // it is copied onto a new mutable image of the same size.
                    skillEffectImages[1] = Image.createImage(image.getWidth(), image.getHeight());
                    drawImage(skillEffectImages[1].getGraphics(), image, 0, 0, mirrorTransform);
                    image = null;
                    System.gc();

                }
                overlayColor = 0x88FF00FF;
                break;
            case 4:
                skillEffectImages = new Image[3];
                skillEffectImages[0] = skillEffectLoader.loadImage("/mg5.i");
                skillEffectImages[1] = skillEffectLoader.loadImage("/mgh1.i");
                skillEffectImages[2] = skillEffectLoader.loadImage("/mgh2.i");
                overlayColor = 0x880000FF;
                break;
            case 5:
                skillEffectImages = new Image[2];
                skillEffectImages[0] = skillEffectLoader.loadImage("/mg6.i");
                overlayColor = 0xB4000000;
                break;
            case 6:
                skillEffectImages = new Image[1];

                if (allyCasting) {
                    skillEffectImages[0] = skillEffectLoader.loadImage("/mg7.i");
                } else {
                    Image image = skillEffectLoader.loadImage("/mg7.i") ;
                    skillEffectImages[0] = Image.createImage(image.getWidth(),image.getHeight()) ;
                    image = null ;
                    drawImage(skillEffectImages[0].getGraphics(), skillEffectLoader.loadImage("/mg7.i"), 0, 0, mirrorTransform);
                }

                // Sprites are spaced 6 pixels apart, so index 3 sits at 18. trailY gives 12
                // vertical offsets that rise to 30 and fall back past 0 to -30.
                for (int index = 0; index < trailX.length; ++index) {
                    trailX[index] = 6 * index;
                }
                trailY = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
                overlayColor = 0x8800FF00;
                break;
            case 7:
                skillEffectImages = new Image[3];
                skillEffectImages[0] = skillEffectLoader.loadImage("/mg15.i");
                frameSets[0] = splitImage(skillEffectImages[0], skillEffectImages[0].getWidth() / 2, skillEffectImages[0].getHeight(), 0xffffffff);
                skillEffectImages[1] = skillEffectLoader.loadImage("/mgd2.i");
                skillEffectImages[2] = skillEffectLoader.loadImage("/a1.i");
                overlayColor = 0x880000FF;
                break;
            case 8:
                skillEffectImages = new Image[2];
                skillEffectImages[0] = skillEffectLoader.loadImage("/mg5.i");
                skillEffectImages[1] = skillEffectLoader.loadImage("/mg01.i");
                overlayColor = 0x880000FF;
                break;
            case 9:
                skillEffectImages = new Image[1];
                skillEffectImages[0] = skillEffectLoader.loadImage("/mg42.i");
                overlayColor = 0x880000FF;
                break;
            case 10:
                skillEffectImages = new Image[2];
                if (allyCasting) {
                    skillEffectImages[0] = skillEffectLoader.loadImage("/mg81.i");
                    skillEffectImages[1] = skillEffectLoader.loadImage("/mg82.i");
                } else {
                    Image image = skillEffectLoader.loadImage("/mg81.i") ;
                    skillEffectImages[0] = Image.createImage(image.getWidth(),image.getHeight()) ;
                    drawImage(skillEffectImages[0].getGraphics(), skillEffectLoader.loadImage("/mg81.i"), 0, 0, mirrorTransform);
                    Image secondImage = skillEffectLoader.loadImage("/mg82.i") ;
                    skillEffectImages[1] = Image.createImage(secondImage.getWidth(),secondImage.getHeight()) ;
                    drawImage(skillEffectImages[1].getGraphics(), skillEffectLoader.loadImage("/mg82.i"), 0, 0, mirrorTransform);
                }

                overlayColor = 0x880000FF;
                break;
            case 11:
                skillEffectImages = new Image[3];
                skillEffectImages[2] = skillEffectLoader.loadImage("/mgg1.i");
                skillEffectImages[1] = skillEffectLoader.loadImage("/mgg2.i");
                skillEffectImages[0] = skillEffectLoader.loadImage("/mgg3.i");
                overlayColor = 0x880000FF;
                break;
            case 12:
                skillEffectImages = new Image[1];
                // When neither allyCasting nor enemyCasting is set, skillEffectImages[0] stays null.
                if (allyCasting) {
                    skillEffectImages[0] = skillEffectLoader.loadImage("/mg12.i");
                } else if (enemyCasting) {
                    Image image = skillEffectLoader.loadImage("/mg12.i") ;
                    skillEffectImages[0] = Image.createImage(image.getWidth(),image.getHeight()) ;
                    drawImage(skillEffectImages[0].getGraphics(), skillEffectLoader.loadImage("/mg12.i"), 0, 0, mirrorTransform);
                }

                overlayColor = 0x880000FF;
                break;
        }
        // The loader is dropped once all images are read, so its data can be collected.
        skillEffectLoader = null;
        System.gc();
    }

    /**
     * The screen is flushed before the scene changes, so the last frame of the old scene is drawn
     * first.
     */
    public void setScene(int scene) {
        refreshScreen();
        currentScene = scene;
        animStep = 0;
        battleClockRunning = true;

        switch (scene) {
            case 52:
                multiSelect = false;
                attacking = true;
                computeDamage(0);
                baseX = rowOffsetsX[readyAllies[0]];
                baseY = rowOffsetsY[readyAllies[0]];
                // The offset runs from the target to the attacker, matching deltaY below.
                deltaX = rowOffsetsX[readyAllies[0]] - rowOffsetsX[allyTarget];
                deltaY = rowOffsetsY[readyAllies[0]] - rowOffsetsY[allyTarget];
                break;
            case 53:
                allyResultShown = true;
                break;
            case 54:
                allyResultShown = false;
                attacking = false;
                clearPanels();

                for (int index = 0; index < allies.length; ++index) {
                    allies[index].visible = false;
                }

                gameState = 19;

                enemyLunging = true;
                // livingAllies[0] holds a count and its entries sit at 1..count, so the pick is
                // always in that range. A count of 0 would throw ArithmeticException.
                enemyTarget = livingAllies[Math.abs(random.nextInt() % livingAllies[0]) + 1];
                computeDamage(1);

                baseX = rowOffsetsX[readyEnemies[0]];
                baseY = rowOffsetsY[readyEnemies[0]];
                deltaX = rowOffsetsX[enemyTarget] - rowOffsetsX[readyEnemies[0]];
                deltaY = rowOffsetsY[enemyTarget] - rowOffsetsY[readyEnemies[0]];
                break;
            case 55:

                enemyAttacking = true;
                break;
            case 58:
                allyCasting = true;

                // attackOriginX and frameY start at the same point as baseX and baseY, offset from
                // the attacker's position.
                attackOriginX = baseX = Sprite2.allyOriginX + rowOffsetsX[readyAllies[0]];
                frameY = baseY = Sprite2.allyOriginY - 5 + rowOffsetsY[readyAllies[0]];
                deltaX = rowOffsetsX[readyAllies[0]] - rowOffsetsX[allyTarget];
                deltaY = rowOffsetsY[readyAllies[0]] - rowOffsetsY[allyTarget];
                break;
            case 59:
                enemyCasting = true;
                clearPanels();
                gameState = 19;

                for (int index = 0; index < allies.length; ++index) {
                    allies[index].visible = false;
                }

                // Same pick as scene 54, which needs livingAllies[0] > 0.
                enemyTarget = livingAllies[Math.abs(random.nextInt() % livingAllies[0]) + 1];
                activeSkill = enemies[readyEnemies[0]].counterSkill;
                loadSkillEffect(activeSkill, false);
                // The enemy loses the table amount at once, before the counter animation plays.
                enemies[readyEnemies[0]].hp -= readSkillData(activeSkill, 2);
                break;
        }
    }

    public void refreshScreen() {
        // serviceRepaints blocks until the pending paint has run, so the caller sees a finished
        // frame.
        repaint();
        serviceRepaints();
    }

    /**
     * Gauges fill only while every allyIdle entry is true. A started ally turn clears its entry,
     * which pauses all gauges until it is set again.
     */
    public void updateBattle() {
        int allReady = 1;

        for (int index = 0; index < allyIdle.length; ++index) {
            if (!allyIdle[index]) {
                allReady = 0;
                break;
            }
        }

        if (allReady != 0) {
            for (int index = 0; index < allies.length; ++index) {
                Sprite2 ally = allies[index];
                byte classIdx = ally.type;
                // Worked example: gaugeSize 100 and a rate of 30 give 30, 60, 90, then 120 clamped to
                // 100. The ally is queued on the fourth tick.
                if (!ally.dead && allyGauges[classIdx] < gaugeSize[classIdx]) {
                    allyGauges[classIdx] += gaugeRate[classIdx];

                    if (allyGauges[classIdx] >= gaugeSize[classIdx]) {
                        allyGauges[classIdx] = gaugeSize[classIdx];
                        // readyAllies is a queue whose head is readyAllies[0] and whose top index is
                        // readyAllyTop. It must have room for every ally that can be ready at once.
                        readyAllies[++readyAllyTop] = index;
                    }
                }
                ally = null;
            }
        }

        // No new ally turn starts while an attack or effect scene (52 to 55, 58, 59) is running.
        if ((readyAllies[0] >= 0) && allyIdle[allies[readyAllies[0]].type] && (currentScene != 53) && (currentScene != 52) && (currentScene != 58) && (currentScene != 59) && (currentScene != 54) && (currentScene != 55)) {
            allyIdle[allies[readyAllies[0]].type] = false;
            allies[readyAllies[0]].visible = true;
            createBattleMenu(allies[readyAllies[0]].type);
        }
        if (allReady != 0) {
            for (int index = 0; index < enemies.length; ++index) {
                Sprite2 enemy = enemies[index];
                if (!enemy.dead && enemyGauges[index] < enemy.gaugeSize) {
                    enemyGauges[index] += enemy.chargeRate;
                    if (enemyGauges[index] >= enemy.gaugeSize) {
                        enemyGauges[index] = enemy.gaugeSize;
                        // readyEnemies works the same way. A readyEnemyTop of -1 means no enemy
                        // is waiting.
                        readyEnemies[++readyEnemyTop] = index;
                    }
                }
                enemy = null;
            }
        }

        // Any queued enemy takes priority and switches to scene 54 on the same scene guard. A
        // pending ally selection is cleared first.
        if ((readyEnemyTop >= 0) && (currentScene != 53) && (currentScene != 52) && (currentScene != 58) && (currentScene != 59) && (currentScene != 54) && (currentScene != 55)) {
            if (allyTarget != -1) {
                clearSelection(healing);
            }
            // the result is unused; the call only advances the random sequence
            Math.abs(random.nextInt() % 100);
            setScene(54);
        }

        ++animStep;
        switch (currentScene) {
            case 51:
                finishScene(51);
                break;
            case 52:
                if (animStep == 5) {
                    allies[readyAllies[0]].setPose(0, 600);
                }

                if (animStep > 8) {
                    finishScene(52);
                }
                break;
            case 53:
                if (animStep == 3) {
                    finishScene(53);
                }
                break;
            case 54:
                if (animStep > 11) {
                    finishScene(54);
                }
                break;
            case 55:
                if (animStep == 3) {
                    finishScene(55);
                }
                break;
            case 57:
                finishScene(57);
                break;
        }
        if (allyCasting || enemyCasting) {
            int endState = 58;

            if (enemyCasting) {
                endState = 59;
            }

            // Each wave spawns particles until its step limit, then hands over to state 58, or to
            // 59 when enemyCasting is set.
            switch (activeSkill) {
                case 10:
                    if (animStep > 15) {
                        finishScene(endState);
                    } else {
                        int count = 10;
                        int direction = -1;
                        if (enemyCasting) {
                            direction = 1;
                        }
                        Animator anim = new Animator(skillEffectImages, count, 1);
                        for (int index = 0; index < count; ++index) {
                            // Ten particles are added on every tick up to step 15. screenWidth must
                            // be above 0.
                            anim.setParticle(index, Math.abs(random.nextInt() % screenWidth), -20, direction * 15, 15, 15);
                        }
                        activeEffects.add(anim);
                        System.gc();
                        anim = null;
                    }
                    break;
                case 11:
                    if (animStep > 15) {
                        finishScene(endState);
                    } else {
                        int count = 1;
                        int originX = Sprite2.enemyOriginX;
                        int originY = Sprite2.enemyOriginY;
                        int unitIndex = allyTarget;
                        if (enemyCasting) {
                            originX = Sprite2.allyOriginX;
                            originY = Sprite2.allyOriginY;
                            unitIndex = enemyTarget;
                        }
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        Animator anim = new Animator(skillEffectImages[imageIndex], count, 1);
                        for (int index = 0; index < count; ++index) {
                            anim.setParticle(index, originX + rowOffsetsX[unitIndex] + Math.abs(random.nextInt() % 30), originY + rowOffsetsY[unitIndex] + Math.abs(random.nextInt() % 30), 0, -4, 10);
                        }
                        activeEffects.add(anim);
                        anim = null;
                    }
                    break;
                case 12:
                    if (animStep == 1) {
                        int count = 20;
                        Animator anim = new Animator(skillEffectImages[0], count, 1);
                        int originX = Sprite2.allyOriginX;
                        int originY = Sprite2.enemyOriginY;
                        int unit = readyAllies[0];
                        int dir = -1;
                        if (enemyCasting) {
                            originX = Sprite2.allyOriginX;
                            originY = Sprite2.allyOriginY;
                            unit = readyEnemies[0];
                            dir = 1;
                        }
                        for (int particle = 0; particle < count; ++particle) {
                            // The remainder of nextInt() % 4 lies in -3..3, so the horizontal
                            // speed is 1..7 times 3, which is 3..21 pixels. nextInt() % 1 is
                            // always 0.
                            anim.setParticle(particle, originX + rowOffsetsX[unit], originY + rowOffsetsY[unit], dir * (Math.abs(random.nextInt() % 4 + 4) * 3), (random.nextInt() % 1), 20);
                        }
                        activeEffects.add(anim);
                        anim = null;
                    }
                    if (animStep > 10) {
                        finishScene(endState);
                    }
                    break;
            }
        }
        refreshScreen();
    }

	/**
	 * 和游戏相关的工具类.
	 */

    /**
     * 切换战斗状态
     * @param step
     */
    public void finishScene(int step)
    {
        // Resolves the battle step (51 to 60); any other value only resets currentScene and
        // animStep and triggers a collection. currentScene is cleared to -1 on every call.
        // animStep keeps running only while allyCasting is set, so a step re-entered under allyCasting is
        // not restarted from frame 0.
        currentScene = -1;

        if (!allyCasting) animStep = 0;

        switch (step)
        {

        case 51:
            keysLocked = false;
            break;

        case 52:
            attacking = false; // 攻击实质动作开始
            allies[readyAllies[0]].startAction();
            if (!allyCasting)
            {
                setScene(53);
            }
            break;

        case 53: // 攻击时处理伤害计算
        {
            overlayColor = 0x88000000;
            allyResultShown = false;
            skillResultShown = false;
            if (allyCasting)
            {
                allyCasting = false;
            }
            boolean dead = false;
            Sprite2[] targets = enemies;
            // Captured before the loop because, with multiSelect, allyTarget is overwritten
            // with each living enemy in turn.
            int selectedTarget = this.allyTarget;

            if (healing)
            {
                targets = allies;
                for (int i = 0; i < allies.length; i++)
                {
                    if (allies[i].dead) continue;

                    // 如果不是多个目标的话 把显示的那个从数组里取出来
                    if (activeSkill == 0)
                    {
                        i = this.allyTarget;
                    }

                    byte unit = allies[i].type;

                    currentHp[unit] += hitAmount;

                    if ((currentHp[unit] > maxHp[unit]))
                    {
                        currentHp[unit] = maxHp[unit];
                    }

                    // 如果不是多个目标的话直接就跳出了
                    if (activeSkill == 0)
                    {
                        break;
                    }
                }
            }
            else
            {
                // Enemy attack: with multiSelect every living enemy takes the full hitAmount;
                // otherwise only the enemy at allyTarget is hit and the loop ends after one
                // pass.
                for (int i = 0; i < enemies.length; i++)
                {
                    if (enemies[i].dead) continue;

                    if (multiSelect)
                    {
                        this.allyTarget = i;
                    }

                    enemies[this.allyTarget].hp -= hitAmount;

                    // 死亡
                    if ((enemies[this.allyTarget].hp <= 0))
                    {
                        enemies[this.allyTarget].dead = true;

                        // livingEnemies[0] is the count of living enemies; slots 1 onward hold their
                        // indices, and -1 marks the first free slot after them.
                        livingEnemies[0]--;

                        // 全死时
                        if (livingEnemies[0] <= 0)
                        {
                            // The last enemy died, so settlement (state 60) runs at once. The
                            // return skips the queue cleanup and the attacker rotation below.
                            spawnParticles(Sprite2.enemyOriginX
                                            + rowOffsetsX[this.allyTarget]
                                            + enemies[this.allyTarget].width / 2,
                                    Sprite2.enemyOriginY
                                            + rowOffsetsY[this.allyTarget]
                                            + enemies[this.allyTarget].height / 2,
                                    40, 20, 1, 1, true);
                            finishScene(60);
                            return;
                        }

                        // 将阵亡者从行动队列中清除
                        int queuePos = -1;
                        // readyEnemies is the enemy action queue. Its valid entries run from 0 to
                        // readyEnemyTop, and -1 marks a free slot. A dead enemy is removed by
                        // shifting the later entries left by one.
                        for (int n = 0; n <= readyEnemyTop; n++)
                        {
                            if (readyEnemies[n] == this.allyTarget)
                            {
                                queuePos = n;
                                break;
                            }
                        }

                        if (queuePos >= 0)
                        {
                            for (int n = queuePos; n < readyEnemyTop; n++)
                            {
                                readyEnemies[n] = readyEnemies[n + 1];
                            }

                            readyEnemies[readyEnemyTop] = -1;
                            readyEnemyTop--;
                        }

                        // 播放动画
                        spawnParticles(Sprite2.enemyOriginX
                                        + rowOffsetsX[this.allyTarget]
                                        + enemies[this.allyTarget].width / 2,
                                Sprite2.enemyOriginY
                                        + rowOffsetsY[this.allyTarget]
                                        + enemies[this.allyTarget].height / 2,
                                40, 20, 1, 1, true);

                        // 从存活列表中移除
                        int livingPos = -1;
                        // The count was already decremented above, so the search runs one slot
                        // past it to still reach the old last entry. Example: with 3 living in
                        // slots 1 to 3, the count becomes 2 and slots 1 to 3 are searched. Slot 3
                        // is then cleared to -1.
                        for (int n = 1; n <= livingEnemies[0] + 1; n++)
                        {
                            if (livingEnemies[n] == this.allyTarget)
                            {
                                livingPos = n;
                                break;
                            }
                        }

                        if (livingPos >= 0)
                        {
                            for (int n = livingPos; n < livingEnemies[0] + 1; n++)
                            {
                                livingEnemies[n] = livingEnemies[n + 1];
                            }
                        }

                        livingEnemies[livingEnemies[0] + 1] = -1;

                        dead = true;
                    }

                    // 如果不是多个目标的话直接就跳出了
                    if (!multiSelect) break;
                }
            }

            // Drops the acting ally from the head of the readyAllies queue and zeroes its charge in
            // allyGauges, so it must fill up again before acting. The other entries shift forward
            // one slot.
            if ((targets[selectedTarget].hp) > 0 || dead)
            {
                allies[readyAllies[0]].ready = false;
                allyGauges[allies[readyAllies[0]].type] = 0;

                for (int n = 0; n < readyAllyTop; n++)
                {
                    readyAllies[n] = readyAllies[n + 1];
                }

                readyAllies[readyAllyTop] = -1;
            }

            readyAllyTop--;

            this.allyTarget = -1;

            for (int i = 0; i < allies.length; i++)
            {
                // Marks every living ally in allyIdle after each resolved attack.
                if (!allies[i].dead) allyIdle[i] = true;
            }

            healing = false;

            // 结束脚本
            keysLocked = false;

            break;
        }

        case 54:
            System.gc();
            enemyLunging = false;
            setScene(55);
            break;

        case 55:// 守方
        {
            overlayColor = 0x88000000;
            // A negative pose is clamped to 0 before the acting enemy at the head of readyEnemies
            // is used.
            if ((enemies[readyEnemies[0]].pose < 0))
            {
                enemies[readyEnemies[0]].pose = 0;
            }

            enemyAttacking = false;
            // Enemy attack: enemyTarget is the index of the ally being hit. Hit points live in
            // currentHp by type and are clamped at 0.
            byte unit = allies[enemyTarget].type;
            currentHp[unit] -= damage;
            boolean destroyed = false; // 是否有阵亡的人物

            if ((currentHp[unit] <= 0))
            {
                currentHp[unit] = 0;
                allies[enemyTarget].dead = true;
                // livingAllies uses the same layout as livingEnemies: slot 0 is the count of living
                // allies, and the indices follow from slot 1.
                livingAllies[0]--;

                // keysLocked stays true while the menus are dropped and goes false again before the
                // rest of the step.
                keysLocked = true;
                clearPanels();
                keysLocked = false;

                // 全死时
                if (livingAllies[0] <= 0)
                {
                    livingAllies[0] = 0;
                    finishScene(60);
                    return;
                }

                /**
                 * 将阵亡者从数组中清除
                 */
                int queuePos = -1;
                // 找到将移除的元素的位置
                for (int i = 0; i <= readyAllyTop; i++)
                {
                    if (readyAllies[i] == enemyTarget)
                    {
                        queuePos = i;
                        break;
                    }
                }

                // 移除就是向左移动一格
                if (queuePos >= 0)
                {
                    for (int i = queuePos; i < readyAllyTop; i++)
                    {
                        readyAllies[i] = readyAllies[i + 1];
                    }

                    readyAllies[readyAllyTop] = -1;
                    readyAllyTop--;
                }

                int livingPos = -1;
                // 找到将移除的元素的位置
                for (int i = 1; i <= livingAllies[0] + 1; i++)
                {
                    if (livingAllies[i] == enemyTarget)
                    {
                        livingPos = i;
                        break;
                    }
                }

                // 移除就是向左移动一格
                if (livingPos >= 0)
                {
                    for (int i = livingPos; i < livingAllies[0] + 1; i++)
                    {
                        livingAllies[i] = livingAllies[i + 1];
                    }
                }

                livingAllies[livingAllies[0] + 1] = -1;

                destroyed = true;
            }

            if (currentHp[unit] >= 0 || destroyed)
            {
                // The acting enemy leaves the head of readyEnemies and its charge is reset. This
                // runs whether or not the target died.
                enemies[readyEnemies[0]].ready = false;
                enemyGauges[readyEnemies[0]] = 0;
                for (int n = 0; n < readyEnemyTop; n++)
                {
                    readyEnemies[n] = readyEnemies[n + 1];
                }

                readyEnemies[readyEnemyTop] = -1;
                readyEnemyTop--;
            }

            for (int i = 0; i < allies.length; i++)
            {
                if (!allies[i].dead) allyIdle[i] = true;
            }

            enemyTarget = -1;

            // 结束脚本
            keysLocked = false;

            break;
        }

        case 57:// 战斗结束
            battleLost = false;

            battleWon = true;// 画动画用
            // Everything read here (livingAllies, contactEntityId, enemies) must be used before
            // endBattle, which nulls these arrays.
            clearActiveEffects();

            // Allies are still alive: the level's script runs if one exists, otherwise the level
            // entity is removed. When no ally is left, battleLost is set and the game-over menu opens
            // after the reset.
            if (livingAllies[0] > 0)
            {
                if ((contactEntityId >= 0 && findEntity(contactEntityId).script != null))
                {
                    loadScriptFile(levelLoader, findEntity(contactEntityId).script);
                }
                else
                {
                    removeContactEntity();
                }

                gameState = 11;
            }else{
                battleLost = true;
            }

            // 结束战斗重置所有相关变量
            endBattle();

            stepsSinceBattle = 0;// 回合为0

            gameState = 11;

            keysLocked = false;

            if (battleLost)
            {
                setScrollText("战斗失败", 1);
                refreshScreen();
            }

            break;

        case 58:
            allyCasting = false;
            skillResultShown = true;

            // The attack effect images are released before returning to scene 53, so their memory
            // can be reclaimed first.
            for (int i = 0; i < skillEffectImages.length; i++)
            {
                skillEffectImages[i] = null;
            }

            System.gc();

            setScene(53);// 继续游戏
            break;

        case 59:
            enemyCasting = false;
            // The same release as in state 58, before returning to the defending scene 55.
            for (int i = 0; i < skillEffectImages.length; i++)
            {
                skillEffectImages[i] = null;
            }

            System.gc();

            setScene(55);// 继续游戏

            break;

        case 60: // 战斗结算
            // keysLocked stays true until the rewards text and level-ups have been built.
            keysLocked = true;
            battleClockRunning = false;
            showingResults = true;

            if (livingAllies[0] > 0)
            {
                // 计算需要增加的经验
                int totalExp = 0;
                // Experience per ally is the enemies' total expValue, raised by 0 to 5 percent,
                // then divided by twice the enemy count. Multiplying before dividing keeps
                // precision. Example: total 200, roll 2, 3 enemies gives 200 * 102 / 100 = 204,
                // and 204 / 6 = 34. rewardLines has slot 0 for loot and one slot per ally, so
                // allies.length must not exceed partyList.size().
                for (int i = 0; i < enemies.length; i++)
                {
                    totalExp += enemies[i].expValue;
                }

                // 总增加的经验取每个人的一半
                int gainExp = totalExp * (100 + Math.abs(random.nextInt()) % 6)
                        / 100 / (enemies.length * 2);

                // 初始化行数
                rewardLines = new String[partyList.size() + 1];

                // 设置金钱
                if (Math.abs(random.nextInt()) % 10 == 1)
                {
                    int money = 0;
                    for (int i = 0; i < allies.length; i++)
                    {
                        money += allies[i].expValue / 5;
                    }

                    // Forces money to at least 6 when money / 6 would be 0, so the modulus on the
                    // next line never divides by zero. Example: money 6 gives gold = 1 + 0 = 1.
                    money = (money / 6 > 0) ? money : 6;

                    int gold = money / 5 + Math.abs(random.nextInt() % (money / 6));

                    addGold(gold, false);

                    rewardLines[0] = new StringBuffer().append("得到金币：").append(
                            gold).toString();
                    // 设置物品
                }
                else if (Math.abs(random.nextInt()) % 10 == 3)
                {

                    // 初始化要得到的物品号码
                    int item = Math.abs(random.nextInt()
                            % (inventoryCounts.length - 2));

                    int itemRoll = Math.abs(random.nextInt() % 3);

                    // 如果为0 或2那么就只能得到属性物品
                    if (itemRoll != 1) item = 21 + Math.abs(random.nextInt() % 6);

                    // Items come from 0 to inventoryCounts.length - 3. Two out of three rolls instead
                    // pick 21 to 26, so inventoryCounts and itemNames need at least 27 entries.
                    inventoryCounts[item]++;

                    // 获得的物品放到第一行字符串里
                    rewardLines[0] = new StringBuffer().append("得到：").append(
                            itemNames[item]).toString();
                }

                if (rewardLines[0] == null) rewardLines[0] = "没有得到金钱和物品";

                // 设置经验
                if (allies.length == 1)
                {
                    rewardLines[1] = new StringBuffer().append("经验：+").append(
                            gainExp).toString();
                }
                else
                {
                    for (int i = 0; i < allies.length; i++)
                    {
                        rewardLines[i + 1] = new StringBuffer().append(
                                allies[i].name)
                                .append(" ").append("经验：").append("+").append(
                                        gainExp).toString();
                    }
                }

                ObjectList levelList = new ObjectList(10);

                for (int i = 0; i < allies.length; i++)
                {
                    byte unit = allies[i].type;

                    // 现在所需要的总经验
                    experience[unit] = experience[unit] + gainExp;

                    // 记录升级前的等级
                    int levelBefore = unitLevel[unit];

                    // A level-up is detected by comparing the level before and after levelUp,
                    // not by the experience test alone.
                    if (experience[unit] >= nextLevelExp(unit))
                    {
                        // 升级
                        levelUp(unit);
                    }

                    // 升级时
                    if (levelBefore < unitLevel[unit])
                    {
                        // 设置角色名
                        String name = "";

                        if (allies.length > 1)
                            name = new StringBuffer().append(allies[i].name)
                                    .append(" ").toString();

                        levelList.add(new StringBuffer().append(name).append("升级至：").append(unitLevel[unit])
                                .toString());
                    }
                }

                // resultTimer 10 is the plain result screen. 20 means levelUpLines also holds
                // level-up lines.
                resultTimer = 10;

                if (levelList.size() > 0)
                {
                    levelUpLines = new String[levelList.size()];
                    for (int i = 0; i < levelList.size(); i++)
                        levelUpLines[i] = (String) levelList.get(i);

                    // 包含升级
                    resultTimer = 20;
                }

            }else{
                battleWon = false;
                resultTimer = 10;
            }

            keysLocked = false;
            break;

        default:
            break;
        }

        System.gc();
    }

    /**
     * 停止 battleMusic 的音乐, 播放 bgMusic 的音乐
     */
    public void playMapMusic()
    {
        // Only the player being stopped is null-checked; bgMusic must already exist.
        if (battleMusic != null)
        {
            battleMusic.stop();
        }

        bgMusic.play();
    }

    /**
     * 停止 bgMusic 的音乐, 播放 battleMusic 的音乐
     */
    public void playBattleMusic()
    {
        // Same as playMapMusic with the roles swapped; battleMusic must already exist.
        if (bgMusic != null)
        {
            bgMusic.stop();
        }

        battleMusic.play();
    }

    public void clearPanels()
    {
        skillMenu = null;
        itemGrid = null;
        itemTargetMenu = null;
        actionMenu = null;
        System.gc();
    }

    public void unloadImage(String key)
    {
        int keyIndex = -1;
        // Linear search over the first cacheCount keys. key must not be null because compareTo is
        // called on it. The key slot is kept, so cacheCount does not change.
        for (int i = 0; i < cacheCount; i++)
        {
            if (key.compareTo(cacheKeys[i]) == 0)
            {
                keyIndex = i;
                break;
            }
        }

        if (keyIndex != -1 && cacheImages[keyIndex] != null)
        {
            cacheImages[keyIndex] = null;

            System.gc();
        }
    }

    /**
     * Unloads the enemy images first, since enemies is nulled below. Afterwards every queue index
     * is -1 and background music is back on bgMusic.
     */
    public void endBattle()
    {
        for (int i = 0; i < enemies.length; i++)
            unloadImage(enemies[i].imagePath);

        overlayColor = 0;
        showingResults = false;
        focusIndex = 0;
        fullRedraw = true;
        messageScreen = null;
        actionMenu = null;
        skillMenu = null;
        hpIcon = null;
        readyAllies = null;
        readyEnemies = null;
        livingAllies = null;
        livingEnemies = null;
        allyIdle = null;
        levelUpLines = null;

        lastEnemyTarget = -1;
        readyAllyTop = -1;
        readyEnemyTop = -1;
        allyTarget = -1;
        enemyTarget = -1;
        turnIndex = 0;
        enemies = null;
        allies = null;
        playMapMusic();
        clearFbg();
        地图主动删除();
        canRetreat = true;
        System.gc();
    }

    /**
     * 复活所有角色
     */
    public void reviveParty()
    {
        // Revives every sprite in partyList. Hit points are refilled to maxHp only for units at 0
        // or below; others keep their current value.
        int unit;
        for (int i = 0; i < partyList.size(); i++)
        {
            // 所有复活
            ((Sprite2) partyList.get(i)).dead = false;

            unit = ((Sprite2) partyList.get(i)).type;

            // 如果生命小于等于0时进行恢复
            if (currentHp[unit] <= 0)
            {
                currentHp[unit] = maxHp[unit];
            }
        }
    }

    // 显示当前关
    public void removeContactEntity()
    {
        removeEntity(contactEntityId);
    }

    public void moveHeldDirection()
    {
        // Only the first set flag counts, in this order: upKeyDown, downKeyDown, leftKeyDown,
        // rightKeyDown. With none set, nothing moves.
        if (upKeyDown)
        {
            stepHero(3);
        }
        else if (downKeyDown)
        {
            stepHero(1);
        }
        else if (leftKeyDown)
        {
            stepHero(2);
        }
        else if (rightKeyDown)
        {
            stepHero(4);
        }
    }

    /**
     * After the first full draw, each call shifts backBuffer by exactly one tile per changed axis
     * and repaints only the exposed row and column. It keeps in step only when the scroll position
     * moves by at most one tile between calls.
     */
    public void drawScroll()// 画滚屏
    {
        if (fullRedraw)
        {
            renderBackground();
            fullRedraw = false;
        }
        else
        {
            // 画新的行列

            int firstCol = firstTileX();
            int firstRow = firstTileY();
            int visibleCols = getVisibleTilesX();
            int visibleRows = getVisibleTilesY();

            if (lastX != firstCol || lastY != firstRow)
            {
                int bottomRow = firstRow + visibleRows - 1;
                int rightCol = firstCol + visibleCols - 1;

                Graphics g = backBuffer.getGraphics();

                Graphics overlayGraphics = overlayImage.getGraphics();

                overlayGraphics.setColor(backgroundColor);

                // The diagonal cases shift on both axes, then repaint one full column and the
                // remaining cells of one row.
                if (lastX != firstCol && lastY != firstRow)
                {
                    if (lastX > firstCol && lastY > firstRow)
                    {
                        // Shifts toward positive x or y go through overlayImage one tile-high band
                        // at a time, bottom band first. Each band is copied out before the band
                        // above is drawn over it. The overlay is cleared to backgroundColor before
                        // each copy so stale pixels do not carry over.
                        for (int i = this.scrollRows - 1; i >= 0; i--)
                        {
                            overlayGraphics
                                    .fillRect(0, 0, overlayImage.getWidth(),
                                            overlayImage.getHeight());

                            drawImage(overlayGraphics,
                                    backBuffer, 0,
                                    -i * tileHeight);

                            drawImage(g,
                                    overlayImage, tileWidth, (i + 1)
                                            * tileHeight);
                        }
                        for (int j = firstRow; j < firstRow + visibleRows; j++)
                        {
                            drawTile(g, firstCol, j, firstCol, firstRow);
                        }
                        for (int k = firstCol + 1; k < firstCol + visibleCols; k++)
                        {
                            drawTile(g, k, firstRow, firstCol, firstRow);
                        }
                    }
                    else if (lastX < firstCol && lastY > firstRow)
                    {
                        for (int i = this.scrollRows - 1; i >= 0; i--)
                        {
                            overlayGraphics
                                    .fillRect(0, 0, overlayImage.getWidth(),
                                            overlayImage.getHeight());

                            drawImage(overlayGraphics,
                                    backBuffer, -tileWidth,
                                    -i * tileHeight);

                            drawImage(g,
                                    overlayImage, 0, (i + 1) * tileHeight);
                        }

                        for (int row = firstRow + 1; row < firstRow + visibleRows; row++)
                        {
                            drawTile(g, rightCol, row, firstCol, firstRow);
                        }

                        for (int col = firstCol; col < firstCol + visibleCols; col++)
                        {
                            drawTile(g, col, firstRow, firstCol, firstRow);
                        }
                    }
                    else if (lastX > firstCol && lastY < firstRow)
                    {
                        // Shifts toward negative x and y draw backBuffer straight onto itself with
                        // a negative offset.
                        drawImage(g, backBuffer, tileWidth,
                                -tileHeight);

                        for (int row = firstRow; row < firstRow + visibleRows; row++)
                        {
                            drawTile(g, firstCol, row, firstCol, firstRow);
                        }

                        for (int col = firstCol + 1; col < firstCol + visibleCols; col++)
                        {
                            drawTile(g, col, bottomRow, firstCol, firstRow);
                        }
                    }
                    else if (lastX < firstCol && lastY < firstRow)
                    {
                        drawImage(g, backBuffer, -tileWidth,
                                -tileHeight);

                        for (int row = firstRow; row < firstRow + visibleRows; row++)
                        {
                            drawTile(g, rightCol, row, firstCol, firstRow);
                        }

                        for (int col = firstCol; col < firstCol + visibleCols - 1; col++)
                        {
                            drawTile(g, col, bottomRow, firstCol, firstRow);
                        }
                    }

                    lastX = firstCol;

                    lastY = firstRow;
                }
                else
                {
                    int bottomEdge = firstRow + visibleRows - 1;

                    int rightEdge = firstCol + visibleCols - 1;

                    if (lastX < firstCol)
                    {
                        drawImage(g, backBuffer, -tileWidth,
                                0);

                        for (int row = firstRow; row < firstRow + visibleRows; row++)
                        {
                            drawTile(g, rightEdge, row, firstCol, firstRow);
                        }

                        lastX = firstCol;
                    }
                    else if (lastX > firstCol)
                    {
                        for (int band = this.scrollRows; band >= 0; band--)
                        {
                            overlayGraphics
                                    .fillRect(0, 0, overlayImage.getWidth(),
                                            overlayImage.getHeight());

                            drawImage(overlayGraphics,
                                    backBuffer, 0,
                                    -band * tileHeight);

                            drawImage(g,
                                    overlayImage, tileWidth, band
                                            * tileHeight);
                        }

                        for (int row = firstRow; row < firstRow + visibleRows; row++)
                        {
                            drawTile(g, firstCol, row, firstCol, firstRow);
                        }

                        lastX = firstCol;
                    }
                    else if (lastY < firstRow)
                    {
                        drawImage(g, backBuffer, 0, -tileHeight);

                        for (int col = firstCol; col < firstCol + visibleCols; col++)
                        {
                            drawTile(g, col, bottomEdge, firstCol, firstRow);
                        }

                        lastY = firstRow;
                    }
                    else if (lastY > firstRow)
                    {
                        for (int band = this.scrollRows; band >= 0; band--)
                        {
                            overlayGraphics
                                    .fillRect(0, 0, overlayImage.getWidth(),
                                            overlayImage.getHeight());

                            drawImage(overlayGraphics,
                                    backBuffer, 0,
                                    -band * tileHeight);

                            drawImage(g,
                                    overlayImage, 0, (band + 1)
                                            * tileHeight);
                        }

                        for (int col = firstCol; col < firstCol + visibleCols; col++)
                        {
                            drawTile(g, col, firstRow, firstCol, firstRow);
                        }

                        lastY = firstRow;
                    }
                }
            }
        }
    }

    // 画变化的层
    public void drawTile(Graphics g, int tileX, int tileY, int offX, int offY)
    {
        // Cells outside the map are skipped and keep whatever is already in the buffer. A tile
        // value of 0 leaves the cell in backgroundColor; any other value v draws tileImages[v -
        // 1].
        if (tileX < mapCols && tileY < mapRows && tileX >= 0 && tileY >= 0)
        {
            g.setColor(backgroundColor);

            g.fillRect((tileX - offX) * tileWidth, (tileY - offY)
                    * tileHeight, tileWidth, tileHeight);

            if (getTileValue(tileX, tileY, 0) != 0)
                drawImage(g,
                        tileImages[getTileValue(tileX, tileY, 0) - 1],
                        (tileX - offX) * tileWidth,
                        (tileY - offY) * tileHeight);
        }
    }

    // 画整个地图, 震动时加随机偏移
    public void drawMap(Graphics g)
    {
        // For a non-positive offset this keeps only the part within one tile. Example: mapOffsetX =
        // -50 with 16-pixel tiles gives -50 / 16 * 16 = -48, so oX = -50 + 48 = -2.
        int oX = mapOffsetX
                + Math.abs((mapOffsetX / tileWidth * tileWidth));

        int oY = mapOffsetY
                + Math.abs((mapOffsetY / tileHeight * tileHeight));

        int shakeX = 0, shakeY = 0;
        if (shakeActive && shakeCount < maxShake)
        {
            // The remainder is -1, 0 or 1, giving a one-pixel jitter each frame until shakeCount
            // reaches maxShake.
            shakeX = (random.nextInt() % 2);
            shakeY = (random.nextInt() % 2);
            shakeCount++;
        }

        drawImage(g, backBuffer, oX + shakeX, oY + shakeY);
    }

    /**
     * Paints the current frame from gameState through four switches run in sequence, so one state
     * can be painted by several of them, each over the last. State 12, for example, draws the map
     * in the first switch and the dialog box in the third, and state 22 draws the map and then
     * itemTargetMenu.
     */
    public void paint(Graphics g) {
	g.setFont(font);
	switch (gameState) {
	    case 11:
	    case 12:
	    case 14:
	    case 15:
	    case 16:
	    case 18:
	    case 20:
	    case 22:
	    case 23:
	    case 37:
	    case 75:
	    case 76:
	    case 92:
	    case 95:
	    case 98:
	    case 99:
		// Every 8 ticks, particleMode 1 or 2 adds a particle burst. Side 0 starts a particle up to 63
		// px left of the screen, side 3 up to 63 px right of it, and sides 1 and 2 keep the random
		// on-screen x. Math.abs is needed because nextInt() % n can be negative.
		if (particleMode > 0 && tick % 8 == 0) {
		    if (particleMode == 1) {
			Animator anim = new Animator(particleFrames, ambientParticleCount, 0);
			for (int p = 0; p < ambientParticleCount; p++) {
			    int px = Math.abs(random.nextInt() % screenWidth);
			    int side = Math.abs(random.nextInt() % 4);
			    if (side == 0) {
				px = -1 * Math.abs(random.nextInt() % 64);
			    } else if (side == 3) {
				px = Math.abs(random.nextInt() % 64) + screenWidth;
			    }
			    // For particleMode 1 the start y is random.nextInt() % 30 - 30, which lies in -59..-1.
			    anim.setParticle(p, px, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, screenHeight / 2);
			}
			activeEffects.add(anim);
		    } else if (particleMode == 2) {
			Animator anim = new Animator(particleFrames, ambientParticleCount, 0);
			for (int p = 0; p < ambientParticleCount; p++) {
			    int px = Math.abs(random.nextInt() % screenWidth);
			    int side = Math.abs(random.nextInt() % 4);
			    if (side == 0) {
				px = -1 * Math.abs(random.nextInt() % 64);
			    } else if (side == 3) {
				px = Math.abs(random.nextInt() % 64) + screenWidth;
			    }
			    // For particleMode 2 the start y lies in -29..0, and the fourth argument alternates 4,
			    // 3, 4, 3 by particle index.
			    anim.setParticle(p, px, -1 * Math.abs(random.nextInt() % 30), random.nextInt() % 3, 4 - p % 2, screenHeight / 2);
			}
			activeEffects.add(anim);
		    }
		}
		// && binds tighter than ||, so the map layer is skipped for states 22 and 23 unless the
		// previous state was 16.
		if (gameState != 23 && gameState != 22 || previousState == 16) {
		    // Any exception while drawing the map is swallowed, so the overlays after this block
		    // still paint.
		    try {
			// A zero tile size means no map is loaded. The check also guards the divisions by
			// tileWidth and tileHeight below.
			if (tileWidth != 0 && tileHeight != 0 && gameState != 9) {
			    g.setColor(0);
			    g.fillRect(0, 0, screenWidth, screenHeight);
			    drawScroll();
			    drawMap(g);
			    int fade = 0;
			    if (darkAlphaLimit != 0) {
				// darkAlpha is the alpha byte of the dark overlay. It rises by 2 every other tick
				// until it reaches darkAlphaLimit. With darkAlpha = 60 the colour is 0x3C060606.
				GameConfig.fillAlphaRect(g, darkAlpha << 24 | 0x60606, 0, 0, screenWidth, screenHeight, false);
				if (tick % 2 == 0 && darkAlpha < darkAlphaLimit) {
				    darkAlpha += 2;
				}
				fade = darkAlpha;
				if (fade > 120) {
				    fade = 120;
				}
			    }
			    if (particleBurstsOn) {
				// burstTimer counts 0..31 and wraps, so particles spawn once every 32 frames,
				// when it equals 10.
				if (burstTimer++ > 30) {
				    burstTimer = 0;
				}
				if (burstTimer == 10) {
				    spawnParticles(random.nextInt() % 30 + screenWidth / 2, random.nextInt() % 30 + screenHeight / 2 - 20, 50, 40, 0, 0, false);
				}
			    }
			    if (cloudsOn) {
				// Half ellipses from 0 to 180 degrees are drawn from the last index down, so index
				// 0 ends up on top.
				for (int arc = ringX.length - 1; arc >= 0; arc--) {
				    g.setColor(arcColors[arc]);
				    g.fillArc(ringX[arc] + mapOffsetX, ringY[arc] + mapOffsetY, ringWidths[arc], ringHeights[arc], 0, 180);
				}
				if (cloudsSolved) {
				    g.setColor(0);
				    g.fillArc(ringCenterX + mapOffsetX, ringCenterY + mapOffsetY, arcWidth, arcHeight, 0, 180);
				}
			    }
			    if (effectPlaying) {
				for (int step = 0; step < routeTileX.length; step++) {
				    // The hero's tile is taken at the horizontal centre of its bottom edge. Only
				    // the first matching step is ringed, with a colour that cycles every 4 ticks
				    // and a circle 5 px beyond the tile on every side.
				    if ((hero.mapX + hero.width / 2) / tileWidth == routeTileX[step] && (hero.mapY + hero.height) / tileHeight == routeTileY[step]) {
					int phase = tick % 4;
					int color = 0;
					switch (phase) {
					    case 0:
						color = 0xf1f40c;
						break;
					    case 1:
						color = 0xe5cc21;
						break;
					    case 2:
						color = 0xe59921;
						break;
					    case 3:
						color = 0x360704;
						break;
					    default:
						break;
					}
					g.setColor(color);
					g.fillArc(routeTileX[step] * tileWidth - 5 + mapOffsetX, routeTileY[step] * tileHeight - 5 + mapOffsetY, tileWidth + 10, tileHeight + 10, 0, 360);
					break;
				    }
				}
			    }
			    if (pathMarkerImage != null) {
				// Lines join the centres of consecutive path tiles. The loop stops one short, so
				// the last marker is drawn after it, which needs at least one entry.
				for (int step = 0; step < routeTileX.length - 1; step++) {
				    g.setColor(colorLight);
				    g.drawLine(routeTileX[step] * tileWidth + mapOffsetX + tileWidth / 2, routeTileY[step] * tileHeight + mapOffsetY + tileHeight / 2, routeTileX[step + 1] * tileWidth + mapOffsetX + tileWidth / 2, routeTileY[step + 1] * tileHeight + mapOffsetY + tileHeight / 2);
				    drawImage(g, pathMarkerImage, routeTileX[step] * tileWidth + mapOffsetX, routeTileY[step] * tileHeight + mapOffsetY);
				}
				drawImage(g, pathMarkerImage, routeTileX[routeTileX.length - 1] * tileWidth + mapOffsetX, routeTileY[routeTileX.length - 1] * tileHeight + mapOffsetY);
			    }
			    if (fireFrames != null) {
				// One more marker appears every 8 ticks, capped at beaconTileX.length.
				// fireFrames[tick % 2] needs at least two frames.
				if (tick % 8 == 0) {
				    menuY++;
				}
				if (menuY > beaconTileX.length) {
				    menuY = beaconTileX.length;
				}
				for (int f = 0; f < menuY; f++) {
				    drawImage(g, fireFrames[tick % 2], beaconTileX[f] * tileWidth + mapOffsetX, beaconTileY[f] * tileHeight + mapOffsetY);
				}
			    }
			    if (effectPlaying) {
				for (int m = 0; m < pieceOrder.length; m++) {
				    if (!pieceMoving[m]) {
					drawImage(g, charImages[m], waveHeights[pieceGoalSteps[m]] * tileWidth + mapOffsetX, waveOffsets[pieceGoalSteps[m]] * tileHeight + mapOffsetY);
				    }
				}
				// On the last step of waveHeights the last piecesOnPath entries of pieceOrder are
				// drawn; otherwise the first piecesOnPath entries are.
				if (leadStep == waveHeights.length - 1 && piecesOnPath < piecesLeft) {
				    for (int m = piecesLeft - piecesOnPath; m < piecesLeft; m++) {
					if (pieceMoving[pieceOrder[m]]) {
					    drawImage(g, charImages[pieceOrder[m]], waveHeights[pieceSteps[pieceOrder[m]]] * tileWidth + mapOffsetX, waveOffsets[pieceSteps[pieceOrder[m]]] * tileHeight + mapOffsetY);
					}
				    }
				} else {
				    for (int m = 0; m < piecesOnPath; m++) {
					if (pieceMoving[pieceOrder[m]]) {
					    drawImage(g, charImages[pieceOrder[m]], waveHeights[pieceSteps[pieceOrder[m]]] * tileWidth + mapOffsetX, waveOffsets[pieceSteps[pieceOrder[m]]] * tileHeight + mapOffsetY);
					}
				    }
				}
			    }
			    if (switchImages != null) {
				// Count each step onto or off tile (16, 17)
				if (!onSwitchTile && (hero.mapX + hero.width / 2) / tileWidth == 16 && (hero.mapY + hero.height + 10) / tileHeight == 17) {
				    onSwitchTile = true;
				    switchToggles++;
				    dirty = true;
				}
				if (onSwitchTile && ((hero.mapX + hero.width / 2) / tileWidth != 16 || (hero.mapY + hero.height + 10) / tileHeight != 17)) {
				    onSwitchTile = false;
				    switchToggles++;
				    dirty = true;
				}
				// Step counts 1 and 3 (mod 6) show a message: itemInfoText at screenWidth - 50
				// wide, or itemNamesText with icons at screenWidth - 80. The box is centred at 17
				// px per line, so 3 lines on a 208 px screen start at y = 78.
				if ((switchToggles % 6 == 1 || switchToggles % 6 == 3) && dirty) {
				    dirty = false;
				    previousState = gameState;
				    messageTime = 4500;
				    String[] lines = itemInfoText;
				    int boxWidth = screenWidth - 50;
				    if (switchToggles % 6 == 3) {
					lines = itemNamesText;
					boxWidth = screenWidth - 80;
				    }
				    messageBox = new SelectionGrid(null, lines, 2, (screenHeight - lines.length * 17) / 2, lines.length, 1, boxWidth);
				    if (switchToggles % 6 == 3) {
					messageBox.icons = charImages;
				    }
				    messageBox.selected = -1;
				    messageBox.selectable = false;
				    gameState = 14;
				}
				// This is an exact 5, not mod 6, so the assets load and the script is reset to "m"
				// only once.
				if (switchToggles == 5 && dirty) {
				    dirty = false;
				    pathMarkerImage = levelLoader.loadImage("/ball.i");
				    fireFrames = splitImage(levelLoader.loadImage("/fire.i"), 10, 17, -1);
				    scriptLines.clear();
				    scriptLines.add("m");
				    scriptPos = 0;
				    setScriptState(3);
				}
				// The image at the tile flips with every step count change.
				drawImage(g, switchImages[(switchToggles + 1) % 2], 16 * tileWidth + mapOffsetX, 17 * tileHeight + mapOffsetY);
			    }
			    drawShots(g);
			    // Sort entities by their bottom edge so that lower ones are drawn over higher ones
			    int[] bottoms = new int[entityList.size()];
			    int[] order = new int[entityList.size()];
			    for (int n = 0; n < bottoms.length; n++) {
				bottoms[n] = ((Sprite2) entityList.get(n)).mapY + ((Sprite2) entityList.get(n)).height;
				order[n] = n;
			    }
			    // This is a selection sort on bottoms. order carries each entity's list index
			    // along with its bottom.
			    for (int n = 0; n < entityList.size() - 1; n++) {
				int minBottom = bottoms[n];
				int minIndex = order[n];
				int minPos = n;
				for (int o = n + 1; o < entityList.size(); o++) {
				    if (bottoms[o] < minBottom) {
					minBottom = bottoms[o];
					minIndex = order[o];
					minPos = o;
				    }
				}
				bottoms[minPos] = bottoms[n];
				bottoms[n] = minBottom;
				order[minPos] = order[n];
				order[n] = minIndex;
			    }
			    for (int n = 0; n < order.length; n++) {
				Sprite2 sprite = (Sprite2) entityList.get(order[n]);
				if (!sprite.visible) {
				    continue;
				}
				if (isEntityOnScreen(sprite)) {
				    sprite.draw(g, mapOffsetX, mapOffsetY);
				    if (sprite.type == 0 || sprite.type == 1) {
				    } else if (sprite.type == 2) {
				    }
				    // Only sprites that are drawn advance frameCounter, so off-screen animations
				    // pause.
				    sprite.frameCounter++;
				}
			    }
			    // Layer 1 tiles are drawn after the sprites so they cover them. A value of 0 is
			    // empty, and any other value v uses tileImages[v - 1].
			    for (int row = firstTileY(); row < firstTileY() + getVisibleTilesY(); row++) {
				for (int col = firstTileX(); col < firstTileX() + getVisibleTilesX(); col++) {
				    if (getTileValue(col, row, 1) != 0) {
					drawImage(g, tileImages[getTileValue(col, row, 1) - 1], col * tileWidth + mapOffsetX, row * tileHeight + mapOffsetY);
				    }
				}
			    }
			    if (effectCount > 0) {
				// effectAnimFrame alternates between 0 and 1.
				if (effectAnimFrame++ >= 1) {
				    effectAnimFrame = 0;
				}
				for (int n = 0; n < effectCount; n++) {
				    drawSprite(g, n);
				}
			    }
			    if (sceneRunning) {
				if (frontScene != null) {
				    frontScene.draw(g);
				}
				if (keyCounter == 2 && backScene != null) {
				    backScene.setOffset(0, 0);
				}
			    }
			    if (moonShown) {
				// moonImage slides in as fade grows: x = fade / 2 - width - 20. With fade 120
				// and a 40 px image, x is 0.
				drawImage(g, moonImage, fade / 2 - moonImage.getWidth() - 20, 20);
			    }
			    // Every other tick, the current cloud arc and the one before it are outlined.
			    // Index 0 pairs with the centre arc, and cloudIndex must be 0..6.
			    if (cloudsOn && cloudIndex >= 0 && cloudIndex < 7 && tick % 2 == 0 && !cloudsSolved) {
				g.setColor(colorLight);
				g.drawArc(ringX[cloudIndex] + mapOffsetX, ringY[cloudIndex] + mapOffsetY, ringWidths[cloudIndex], ringHeights[cloudIndex], 0, 180);
				if (cloudIndex == 0) {
				    g.drawArc(ringCenterX + mapOffsetX, ringCenterY + mapOffsetY, arcWidth, arcHeight, 0, 180);
				} else {
				    g.drawArc(ringX[cloudIndex - 1] + mapOffsetX, ringY[cloudIndex - 1] + mapOffsetY, ringWidths[cloudIndex - 1], ringHeights[cloudIndex - 1], 0, 180);
				}
			    }
			    // Each used slot advances one bomb frame per paint. On frame 1 a hero inside the
			    // bomb's blast box is pushed three moves in its facing direction, and that facing
			    // is then restored.
			    for (int slot = 0; slot < slotCount; slot++) {
				if (slotUsed[slot]) {
				    drawImage(g, bombImages[bombFrame[slot]], bombX[slot] + mapOffsetX, bombY[slot] + mapOffsetY);
				    bombFrame[slot]++;
				    if (bombFrame[slot] == 1) {
					int minX = bombX[slot] - bombImages[0].getWidth() - 5;
					int minY = bombY[slot] - bombImages[0].getHeight() - 5;
					int maxX = bombX[slot] + bombImages[0].getWidth() * 2 + 10;
					int maxY = bombY[slot] + bombImages[0].getHeight() * 2 + 10;
					if (hero.mapX > minX && hero.mapY > minY && hero.mapX + hero.width < maxX && hero.mapY + hero.height < maxY) {
					    byte direction = hero.direction;
					    hero.beginMove(direction);
					    stepHero(hero.direction);
					    stepHero(hero.direction);
					    stepHero(hero.direction);
					    hero.setDirection(direction);
					}
				    } else if (bombFrame[slot] >= bombImages.length) {
					slotUsed[slot] = false;
					int midX = bombX[slot] + bombImages[0].getWidth() / 2;
					int midY = bombY[slot] + bombImages[0].getHeight() / 2;
					if (midX >= boxLeft && midX <= boxLeft + bombBoxWidth && midY >= boxTop && midY <= boxTop + bombBoxHeight) {
					    loadFromFile(fileName);
					}
				    }
				}
			    }
			    if (spotlightOn) {
				// Black out everything outside a 64x64 window around the hero
				int left = hero.screenX + hero.width / 2 - 32;
				int top = hero.screenY + hero.height / 2 - 32;
				g.setColor(0);
				// The rectangles may extend past the screen and are clipped. maskCornerImage is then
				// drawn at each window corner, three of them with alpha.
				g.fillRect(0, 0, screenWidth, top);
				g.fillRect(0, top + 64, screenWidth, screenHeight);
				g.fillRect(0, top, left, 64);
				g.fillRect(left + 64, top, screenWidth, screenHeight);
				drawImage(g, maskCornerImage, left, top);
				drawImage(g, maskCornerImage, left + (64 - maskCornerImage.getWidth()), top, topRightTransform);
				drawImage(g, maskCornerImage, left + (64 - maskCornerImage.getWidth()), top + (64 - maskCornerImage.getHeight()), bottomRightTransform);
				drawImage(g, maskCornerImage, left, top + (64 - maskCornerImage.getHeight()), bottomLeftTransform);
			    }
			}
			// Effects draw even when no map is loaded, because this loop is outside the tile size
			// check.
			for (int n = 0; n < activeEffects.size(); n++) {
			    ((Animator) activeEffects.get(n)).draw(g);
			}
		    } catch (Exception exception) {
		    }
		    绘制说话动画(g);
		    if (gameState == 16) {
			drawGameMenu(g);
		    }
		    if (itemGrid != null) {
			// For the first two paints only a small 20x20 box is drawn, and break leaves the first
			// switch, skipping every overlay below.
			if (menuPaintCount <= 1) {
			    drawPanel(g, (screenWidth - 20) / 2, (screenHeight - 20) / 2, 20, 20, true);
			    menuPaintCount++;
			    break;
			}
			drawInfoPanel(g);
		    }
		    if (radarShown) {
			// Small radar in the top right corner
			int size = 30;
			radarCenterX = screenWidth - 10 - size / 2;
			radarCenterY = 10 + size / 2;
			int radarLeft = screenWidth - 10 - size;
			int radarTop = 10;
			g.setColor(0xff00);
			g.fillArc(radarLeft - 2, radarTop - 2, size + 4, size + 4, 0, 360);
			int targetX = radarLeft + radarTargetX;
			int targetY = radarTop + radarTargetY;
			int blipX = targetX + (radarCenterX - radarLeft - hero.mapX / tileWidth);
			int blipY = targetY + (radarCenterY - radarTop - hero.mapY / tileHeight);
			// The clip is inset 2 px so the heading line stays inside the disc. It is then reset
			// to the full screen.
			g.setClip(radarLeft + 2, radarTop + 2, size - 4, size - 4);
			g.setColor(colorHighlight);
			g.drawLine(blipX, blipY, radarCenterX, radarCenterY);
			g.drawArc(blipX, blipY, 1, 1, 0, 360);
			g.drawArc(blipX - 1, blipY - 1, 2, 2, 0, 360);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(radarImage, radarCenterX - radarImage.getWidth() / 2, radarCenterY - radarImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		    }
		    if (locationName != null) {
			drawOutlinedString(g, locationName + "  #键打开购买菜单", 2, 2, 0, 0xffff00);
		    }
		    if (showMap && radarOn) {
			drawRadar(g);
		    }
		    if (weatherEffect != null && showWeather) {
			weatherEffect.draw(g);
		    }
		    if (letterboxOn) {
			drawLetterbox(g);
		    }
		    if (gameState == 99 || gameState == 98) {
			drawSaveScreen(g);
		    }
		    if (paused) {
			g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
			paused = false;
			splashImage = null;
		    }
		}
		break;
	    case 39:
		drawScroll();
		drawMap(g);
		if (listGrid != null) {
		    listGrid.draw(g);
		    g.drawString(itemDescriptions[listGrid.getSelectedIndex()], screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
		}
		break;
	    case 60:
		forumMenu.draw(g);
		break;
	    case 61:
		networkMenu.draw(g);
		break;
	    case 88:
		drawScroll();
		drawMap(g);
		if (endMenu != null) {
		    endMenu.draw(g);
		}
		break;
	    case 89:
		g.setFont(font);
		for (int i = 0; i < scrollLines.length; i++) {
		    // Lines are centred horizontally, 15 px apart, starting at y = 60.
		    drawOutlinedString(g, scrollLines[i], (screenWidth - font.stringWidth(scrollLines[i])) / 2, 60 + i * 15, 0xffff00, 0);
		}
		break;
	    case 96:
		绘制界面(g);
		break;
	    default:
		break;
	}
	switch (gameState) {
	    case 22:
		itemTargetMenu.draw(g);
		break;
	    default:
		break;
	}
	switch (gameState) {
	    case 9:
		{
		    // Loading bar
		    if (loadLineCount <= 0) {
			return;
		    }
		    // Progress is scaled to 115 px: scriptPos 3 of loadLineCount 6 gives 57. The black
		    // rectangle covers loadBarImages[0] from that offset rightward, so the revealed part
		    // grows.
		    int progress = scriptPos * 115 / loadLineCount;
		    if (progress > 115) {
			progress = 115;
		    }
		    g.setColor(0);
		    g.fillRect(0, 0, screenWidth, screenHeight);
		    g.drawImage(loadBarImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		    if (scriptLines != null) {
			g.fillRect((screenWidth >> 1) - (loadBarImages[0].getWidth() >> 1) + progress, (screenHeight >> 1) - (loadBarImages[0].getHeight() >> 1), loadBarImages[0].getWidth(), loadBarImages[0].getHeight());
		    }
		    g.drawImage(loadBarImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		    break;
		}
	    case 12:
		{
		    int id = idOfName(speakerName);
		    int nameOffset = 0;
		    Sprite2 speaker = null;
		    if (id >= 0) {
			speaker = findEntity(id);
			nameOffset = speaker.width;
		    }
		    // This layout draws a name tab with the speaker's first frame beside it. The other
		    // draws a 32x32 portrait from partyPortraits[id]. Both show two lines from dialogIndex, 18
		    // px apart.
		    if (id + 2 > partyList.size()) {
			drawPanel(g, 2, screenHeight - 56, screenWidth - 4, 45, true);
			drawPanel(g, 2, screenHeight - 80, stringWidth(speakerName, font) + nameOffset + 14, 25, true);
			g.setClip(6, screenHeight - 76, speaker.width, 18);
			int frame = 0 * speaker.frameStep;
			if (frame >= speaker.frames.length) {
			    frame = speaker.frames.length - 1;
			}
			drawImage(g, speaker.frames[frame], 6, screenHeight - 76);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawOutlinedString(g, speakerName, 8 + nameOffset + 3, screenHeight - 75, colorLight, 0);
			int shown = 0;
			for (int line = dialogIndex; line < dialogLines.length; line++) {
			    drawOutlinedString(g, dialogLines[line], 9, screenHeight - 67 + 17 + (line - dialogIndex) * 18, 0, colorLight);
			    if (++shown >= 2) {
				break;
			    }
			}
			drawImage(g, promptArrowImage, screenWidth / 2, screenHeight - 22 + animFrame);
			break;
		    }
		    drawPanel(g, 42, screenHeight - 56, screenWidth - 44, 46, true);
		    drawPanel(g, 2, screenHeight - 56, 40, 46, true);
		    if (id >= 0) {
			g.setClip(6, screenHeight - 49, 32, 32);
			int frame = 0 * speaker.frameStep;
			if (frame >= speaker.frames.length) {
			    frame = speaker.frames.length - 1;
			}
			drawImage(g, partyPortraits[id], 6, screenHeight - 49);
			g.setClip(0, 0, screenWidth, screenHeight);
		    }
		    int shown = 0;
		    for (int line = dialogIndex; line < dialogLines.length; line++) {
			drawOutlinedString(g, dialogLines[line], 49, screenHeight - 67 + 17 + (line - dialogIndex) * 18, 0, colorLight);
			if (++shown >= 2) {
			    break;
			}
		    }
		    drawImage(g, promptArrowImage, screenWidth / 2, screenHeight - 22 + animFrame);
		    break;
		}
	    case 14:
	    case 37:
		if (skillMenu != null) {
		    skillMenu.draw(g);
		    // The name tab and icon row appear once the list's animTime reaches 3. Icons are
		    // spaced width + 2 apart, and the selected one gets a frame 2 px larger on each side.
		    if (skillMenu.animTime >= 3) {
			int x = skillMenu.x;
			int y = skillMenu.y;
			String name = ((Sprite2) partyList.get(selectedIndex)).name;
			drawPanel(g, x, y - 25, font.stringWidth(name) + 4, 24, true);
			drawOutlinedString(g, name, x + 2, y - 22, colorHighlight, colorLight);
			for (int i = 0; i < frameSets[1].length; i++) {
			    if (i == selectedIndex) {
				drawPanel(g, skillMenu.x + i * (frameSets[1][i].getWidth() + 2) + 3, skillMenu.y + 3, frameSets[1][i].getWidth() + 4, frameSets[1][i].getHeight() + 4, false);
			    }
			    drawImage(g, frameSets[1][i], skillMenu.x + i * (frameSets[1][i].getWidth() + 2) + 5, skillMenu.y + 5);
			}
		    }
		}
		if (messageBox != null) {
		    if (messageBlackout) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		    }
		    // This reads as (switchToggles == 0 && messageBoxLines.length > 0) || switchToggles > 0. The
		    // prompt arrow appears only after messageTime has run out, and bobs with sequenceFrame % 3.
		    if (switchToggles == 0 && messageBoxLines.length > 0 || switchToggles > 0) {
			messageBox.draw(g);
			if (messageTime <= 0 && messageBox.animTime > 2) {
			    drawImage(g, promptArrowImage, messageBox.x + messageBox.getPanelWidth() - 10, messageBox.y + messageBox.getPanelHeight() - 18 + sequenceFrame % 3);
			}
		    }
		}
		break;
	    case 18:
		if (pauseMenu != null) {
		    pauseMenu.draw(g);
		}
		break;
	    case 19:
	    case 23:
	    case 32:
	    case 38:
		// States 19, 32 and 38 always draw here; 23 draws only when the previous state was 19.
		if (gameState != 19 && gameState != 32 && gameState != 38 && (previousState != 19 || gameState != 23 && gameState != 22)) {
		    break;
		}
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		drawScene(g);
		if (showingResults && messageScreen != null) {
		    messageScreen.draw(g);
		}
		if (actionMenu != null) {
		    actionMenu.draw(g);
		}
		if (skillMenu != null) {
		    skillMenu.draw(g);
		}
		if (itemGrid != null) {
		    if (menuPaintCount <= 1) {
			menuPaintCount++;
		    } else {
			drawInfoPanel(g);
		    }
		}
		if (messageBox != null) {
		    messageBox.draw(g);
		    // The message is timed: frameDelay accumulates per paint until messageTime is reached.
		    // Then it is dropped and the menu of the previous state is reset.
		    elapsed += frameDelay;
		    if (elapsed >= messageTime) {
			elapsed = 0;
			messageBox = null;
			System.gc();
			if (previousState == 19 && actionMenu != null) {
			    actionMenu.reset();
			}
			if (previousState == 32 && skillMenu != null) {
			    skillMenu.reset();
			}
		    }
		}
		if (currentMenu != null) {
		    currentMenu.draw(g);
		}
		break;
	    case 20:
		{
		    // The first two paints show only the small box.
		    if (menuPaintCount <= 1) {
			drawPanel(g, (screenWidth - 20) / 2, (screenHeight - 20) / 2, 20, 20, true);
			menuPaintCount++;
			break;
		    }
		    // panelY is shifted up 10 for this panel and restored below. The stats are indexed by
		    // the selected unit's type, which must be 0..2 for the static arrays of length 3.
		    int oldY = panelY;
		    panelY -= 10;
		    drawPanel(g, panelX, panelY, 128, 128, true);
		    for (int i = 0; i < frameSets[1].length; i++) {
			if (i == selectedIndex) {
			    drawPanel(g, panelX + 7 + i * 18 - 2, panelY + 7 - 2, frameSets[1][i].getWidth() + 4, frameSets[1][i].getHeight() + 4, false);
			}
			drawImage(g, frameSets[1][i], panelX + 7 + i * 18, panelY + 7);
		    }
		    drawImage(g, roleImages[1], panelX + 7, panelY + 28);
		    drawImage(g, roleImages[2], panelX + 7, panelY + 40);
		    drawOutlinedString(g, ((Sprite2) partyList.get(selectedIndex)).name, panelX + 60, panelY + 5, colorHighlight, colorLight);
		    drawImage(g, roleImages[3], panelX + 60, panelY + 23);
		    equipSlotGrid.draw(g);
		    drawNumber(g, numberImage, gold + "", panelX + 23, panelY + 28, 6, 0);
		    byte type = ((Sprite2) partyList.get(selectedIndex)).type;
		    drawNumber(g, numberImage, unitLevel[type] + "", panelX + 29, panelY + 42, 6, 0);
		    drawNumber(g, numberImage, experience[type] + "", panelX + 29, panelY + 42 + 12, 6, 0);
		    drawNumber(g, numberImage, attackPower[type] + "", panelX + 29, panelY + 42 + 24, 6, 0);
		    drawNumber(g, numberImage, defensePower[type] + "", panelX + 29, panelY + 42 + 36, 6, 0);
		    drawNumber(g, numberImage, gaugeRate[type] + "", panelX + 29, panelY + 42 + 48, 6, 0);
		    drawNumber(g, numberImage, currentHp[type] + "/" + maxHp[type], panelX + 29, panelY + 42 + 60, 6, 0);
		    drawNumber(g, numberImage, curMp[type] + "/" + maxMp[type], panelX + 29, panelY + 42 + 72, 6, 0);
		    panelY = oldY;
		    if (equipInfoBox != null) {
			equipInfoBox.draw(g);
		    }
		    // infoTimer 25 closes equipInfoBox and clears infoTimerRunning.
		    if (infoTimer == 25) {
			if (equipInfoBox != null) {
			    equipInfoBox = null;
			    System.gc();
			}
			infoTimerRunning = false;
		    }
		    break;
		}
	    case 75:
		optionsMenu.draw(g);
		// The colour picker is drawn only from the third paint on.
		if (menuPaintCount <= 1) {
		    menuPaintCount++;
		    break;
		}
		drawColorPicker(g, screenWidth / 2 - 10, screenHeight / 2 - 57);
		break;
	    case 76:
		messageYesNoMenu.draw(g);
		messageMenu.draw(g);
		break;
	    case 92:
		questionPanel.draw(g);
		answerMenu.draw(g);
		break;
	    case 95:
		payMenu.draw(g);
		payConfirmMenu.draw(g);
		break;
	    default:
		break;
	}
	switch (gameState) {
	    case 10:
		{
		    // Text is revealed one character per frame, eight characters per line
		    g.setColor(0);
		    g.fillRect(0, 0, screenWidth, screenHeight);
		    if (storyImage == null) {
			break;
		    }
		    Graphics storyGraphics = storyImage.getGraphics();
		    if (storyPageShown) {
			if (storyTexts != null && eventIndex <= storyTexts.length && storyTexts[eventIndex - 1] != null && storyCharsShown[eventIndex - 1] < storyTexts[eventIndex - 1].length()) {
			    storyLine = storyCharsShown[eventIndex - 1] / 8;
			    storyColumn = storyCharsShown[eventIndex - 1] % 8;
			    // At the start of a sixth line, the text holds for 7 frames, then scrolls up one
			    // line through storyTopLine.
			    if (storyLine > 4 && storyColumn == 0) {
				if (scrollPause < 7) {
				    scrollPause++;
				    sequenceFrame = 0;
				    g.drawImage(storyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				    break;
				}
				scrollPause = 0;
				storyTopLine++;
			    }
			    storyGraphics.setColor(0);
			    storyGraphics.fillRect(0, 0, screenWidth, screenHeight);
			    if (backgroundImage != null) {
				storyGraphics.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) / 2, 20, Graphics.TOP | Graphics.LEFT);
			    }
			    storyGraphics.setColor(colorHighlight);
			    storyGraphics.setFont(font);
			    // The text is drawn into storyImage off screen, clipped below y 90.
			    storyGraphics.setClip(0, 90, screenWidth, screenHeight - 90);
			    storyLine = storyCharsShown[eventIndex - 1] / 8;
			    storyColumn = storyCharsShown[eventIndex - 1] % 8;
			    if (storyLine >= 0 && storyColumn >= 0) {
				for (int line = storyTopLine; line <= storyLine - 1; line++) {
				    drawOutlinedString(storyGraphics, "" + storyTexts[eventIndex - 1].substring(line * 8, line * 8 + 8), 20, 90 + (line - storyTopLine) * 18, 150, colorLight);
				}
				drawOutlinedString(storyGraphics, "" + storyTexts[eventIndex - 1].substring(storyLine * 8, storyLine * 8 + storyColumn + 1), 20, 90 + (storyLine - storyTopLine) * 18, 150, colorLight);
			    }
			    sequenceFrame = 0;
			    storyCharsShown[eventIndex - 1]++;
			}
			if (storyImage != null) {
			    g.drawImage(storyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			    if (eventIndex <= storyTexts.length && storyCharsShown[eventIndex - 1] < storyTexts[eventIndex - 1].length() - 1) {
				for (int pass = 0; pass < 2; pass++) {
				    if (pass == 1) {
					int start = 0;
					if (storyLine > 0) {
					    start = storyLine * 8;
					}
					drawOutlinedString(storyGraphics, "" + storyTexts[eventIndex - 1].substring(start, storyLine * 8 + storyColumn + 1), 20, 90 + (storyLine - storyTopLine) * 18, 150, colorLight);
				    }
				}
			    }
			}
			// Once all text is shown, the screen waits 20 * eventIndex frames and then fades to
			// white. alpha is a byte: 120 + 8 wraps to -128 (0x80). From -8 it is pinned at -1,
			// which is fully opaque 0xFFFFFFFF.
			if (storyCharsShown[eventIndex - 1] >= storyTexts[eventIndex - 1].length()) {
			    storyEndWait++;
			    if (storyEndWait >= 20 * eventIndex) {
				if (alpha > -10 && alpha < 0) {
				    alpha = -1;
				} else {
				    alpha += 8;
				}
				GameConfig.fillAlphaRect(g, alpha << 24 | 0xffffff, 0, 0, screenWidth, screenHeight, false);
				break;
			    }
			    sequenceFrame = 0;
			}
		    }
		    break;
		}
	    case 97:
	    case 101:
		drawMainMenu(g);
		if (gameState == 97) {
		    drawSaveScreen(g);
		}
		break;
	    case 100:
		g.setColor(colorLight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Minus binds tighter than >>, so the image is centred. sequenceFrame 1..15 shows splashLogo,
		// 16..34 shows backgroundImage, and any other value leaves plain white.
		if (sequenceFrame > 0 && sequenceFrame <= 15) {
		    if (splashLogo != null) {
			g.drawImage(splashLogo, screenWidth - splashLogo.getWidth() >> 1, screenHeight - splashLogo.getHeight() >> 1, 0);
		    }
		    break;
		}
		if (sequenceFrame > 15 && sequenceFrame < 35 && backgroundImage != null) {
		    g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		break;
	    case 102:
		// Framed screen built from 16x16 border tiles
		g.setColor(0xe2bb93);
		g.fillRect(3, 3, screenWidth - 6, screenHeight - 6);
		// This is a 3x3 tile set: corners 0, 2, 6, 8; top and bottom edges 1 and 7; left and right
		// edges 3 and 5. A 176 px wide screen gets 9 top edge tiles.
		g.drawImage(frameTiles[0], 0, 0, 0);
		g.drawImage(frameTiles[2], screenWidth - 16, 0, 0);
		g.drawImage(frameTiles[6], 0, screenHeight - 16, 0);
		g.drawImage(frameTiles[8], screenWidth - 16, screenHeight - 16, 0);
		for (int i = 0; i < screenWidth / 16 - 2; i++) {
		    g.drawImage(frameTiles[1], 16 + 16 * i, 0, 0);
		    g.drawImage(frameTiles[7], 16 + 16 * i, screenHeight - 16, 0);
		}
		for (int i = 0; i < screenHeight / 16 - 2; i++) {
		    g.drawImage(frameTiles[3], 0, 16 + 16 * i, 0);
		    g.drawImage(frameTiles[5], screenWidth - 16, 16 + 16 * i, 0);
		}
		aboutPage.draw(g);
		break;
	    default:
		break;
	}
    }

	public void drawScene(Graphics g) {
		g.setFont(font);
		if (allyCasting || enemyCasting) {
			switch (activeSkill) {
			case 5:
				// 闪烁
				if (tick % 3 == 1) {
					// The screen is filled on one frame in three.
					g.setColor(colorHighlight);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				break;
			case 7:
				// 闪烁
				if (tick % 3 == 1) {
					g.setColor(backgroundColor);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				break;
			default:
				break;
			}

		}
		drawFbg(g);
		预备(g);
		if (allyResultShown) {
			String amountText = "-" + hitAmount;
			Sprite2[] sprites = enemies;
			int originX = Sprite2.enemyOriginX, originY = Sprite2.enemyOriginY;
			if (healing) {
				amountText = "+" + hitAmount;
				sprites = allies;
				originX = Sprite2.allyOriginX;
				originY = Sprite2.allyOriginY - hpIcon.getHeight() - 10;
			} else {
				enemies[allyTarget].draw(g, rowOffsetsX[allyTarget],rowOffsetsY[allyTarget]);
			}

			if (skillResultShown) {
				switch (activeSkill) {
				case 1:
				case 3:
				case 6:
				case 7:
				case 10:
					// Area skills put the number over every sprite not shown as an icon. Other
					// skills put it only over the active unit.
					for (int i = 0; i < sprites.length; i++) {
						if (!sprites[i].dead) {
							if (animStep == 1 && !healing) {
								sprites[i].blink(3);
							}
							// rowOffsetsX and rowOffsetsY hold per-slot offsets shared by both sides, added
							// to that side's origin.
							drawOutlinedString(g, amountText, originX + rowOffsetsX[i] + 5,
									originY + rowOffsetsY[i] - 5 - animStep * 2,
									0, colorLight);
						}
					}
					break;
				default:
					if (animStep == 1 && !healing) {
						sprites[allyTarget].blink(3);
					}
					drawOutlinedString(g, amountText,
							originX + rowOffsetsX[allyTarget] + 5,originY + rowOffsetsY[allyTarget]- 5 - animStep * 2, 0,colorLight);
					break;
				}
			} else {

				if (animStep == 1) {
					enemies[allyTarget].blink(3);
				}
				drawOutlinedString(g, "-" + hitAmount, Sprite2.enemyOriginX
						+ rowOffsetsX[allyTarget] + 5, Sprite2.enemyOriginY
						+ rowOffsetsY[allyTarget] - 5 - animStep * 2,
						0, colorLight);
			}
			// 避免重绘被打中的敌方
			for (int i = 0; i < enemies.length; i++) {
				// Unless healing, this skips the hit enemy, because it was already drawn in the
				// damage branch, even at zero hp.
				if (healing || (!healing && i != allyTarget)) {
					if (enemies[i].hp > 0) {
						enemies[i].draw(g, rowOffsetsX[i], rowOffsetsY[i]);
					}
				}
			}
		} else {
			if (enemyLunging && animStep >= 6) {
				// 避免重绘被打中的敌方
				for (int i = 0; i < enemies.length; i++) {
					if (i == readyEnemies[0] || enemies[i].hp <= 0) {
						if (animStep == 8) {
							enemies[readyEnemies[0]].pose = 1;
						}
						// While delayFrames is positive, step 6 is pulled back to 5 and one delay
						// frame is spent, so the pose at throwStep 5 repeats. Step 9 refills
						// delayFrames to 2 for the next throw.
						if (animStep == 6 && delayFrames > 0) {
							animStep--;
							delayFrames--;
						}
						int throwStep = (animStep >= 7) ? 7 : animStep;
						// This is the vertical arc for the thrown enemy. throwStep runs 5 to 7,
						// giving offsetY of -26, -19 and 0, so the enemy rises and lands level at
						// step 7. The horizontal shift is zero at step 5 and 52 plus two thirds of
						// deltaX at step 7.
						int offsetY = (throwStep - 4) * (throwStep - 4) * (throwStep - 4) - 27;
						enemies[readyEnemies[0]].yOffset = offsetY;
						enemies[readyEnemies[0]].draw(g,
								baseX + (throwStep - 5) * 26 + (throwStep - 5)* deltaX / 3,
								baseY + (throwStep - 5) * 13 + (throwStep - 5)* deltaY / 3+ offsetY);
						if (animStep == 9) {
							enemies[readyEnemies[0]].pose = 0;
							delayFrames = 2;
						}
					} else {
						enemies[i].draw(g, rowOffsetsX[i], rowOffsetsY[i]);
					}
				}
			} else {
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].hp > 0) {
						enemies[i].draw(g, rowOffsetsX[i], rowOffsetsY[i]);
					}
				}
			}
		}
		if (attacking) {
			for (int i = 0; i < allies.length; i++) {
				if (i != readyAllies[0]) {
					if (!allies[i].dead) {
						allies[i].draw(g, rowOffsetsX[i], rowOffsetsY[i]);
					} else {
						// Icons load on first use from "/" plus the slot number plus one, so slot
						// 0 reads "/1.i". They stay on the sprite afterwards.
						if (allies[i].icon == null) {
							allies[i].icon = resourceLoader.loadImage("/" + (i+1)
									+ ".i");
						}
						drawImage(g, allies[i].icon, Sprite2.allyOriginX
								+ rowOffsetsX[i], Sprite2.allyOriginY + rowOffsetsY[i]+ 10);
					}
				} else {
					// This hold works like the thrown enemy's. Step 4 is pulled back to 3 while
					// delayFrames lasts, and step 8 sets delayFrames back to 2.
					if (animStep == 4 && delayFrames > 0) {
						animStep--;
						delayFrames--;
					}
					// hopStep stops at 5. The hop arc for steps 1 to 5 gives offsetY of 0, -31,
					// -32, -31 and 0, so the ally peaks at step 3. At step 0 offsetY is 211.
					int hopStep = (animStep >= 5) ? 5 : animStep;

					// 计算英雄的动作坐标
					int offsetY = Math.abs((hopStep - 3) * (hopStep - 3) * (hopStep - 3) * (hopStep - 3) * (hopStep - 3))- 32;
					allies[readyAllies[0]].yOffset = offsetY;
					// The ally slides up and left with each step. At hopStep 5 it sits 55 plus
					// deltaX left of baseX and 30 plus deltaY above baseY.
					allies[readyAllies[0]].draw(g, baseX - hopStep * 11 - hopStep * deltaX / 5, baseY- hopStep * 6 - hopStep * deltaY / 5 + offsetY);
					if (animStep == 8) {
						delayFrames = 2;
					}
				}
			}

		} else if (enemyAttacking) {

			if (enemyCasting) {
				switch (activeSkill) {
				case 3:
				case 6:
				case 7:
				case 10:
					for (int i = 0; i < allies.length; i++) {
						if (animStep == 1) {
							allies[i].blink(3);
						}
						drawOutlinedString(g, "-" + damage, Sprite2.allyOriginX
								+ rowOffsetsX[i], Sprite2.allyOriginY + rowOffsetsY[i]
								- hpIcon.getHeight() - 10 - animStep * 2,
								0, colorLight);
					}
					break;
				default:
					if (animStep == 1) {
						allies[enemyTarget].blink(3);
					}
					drawOutlinedString(g, "-" + damage, Sprite2.allyOriginX
							+ rowOffsetsX[enemyTarget], Sprite2.allyOriginY
							+ rowOffsetsY[enemyTarget] - hpIcon.getHeight()
							- 10 - animStep * 2, 0, colorLight);
					break;
				}
			} else {
				if (animStep == 1) {
					allies[enemyTarget].blink(3);
				}
				drawOutlinedString(g, "-" + damage, Sprite2.allyOriginX
						+ rowOffsetsX[enemyTarget], Sprite2.allyOriginY
						+ rowOffsetsY[enemyTarget] - hpIcon.getHeight() - 10
						- animStep * 2, 0, colorLight);
			}
			for (int i = 0; i < allies.length; i++) {
				if (!allies[i].dead) {
					allies[i].draw(g, rowOffsetsX[i], rowOffsetsY[i]);
				} else {
					if (allies[i].icon == null) {
						allies[i].icon = resourceLoader.loadImage("/" + (i+1)
								+ ".i");
					}
					drawImage(g, allies[i].icon, Sprite2.allyOriginX + rowOffsetsX[i]
							, Sprite2.allyOriginY + rowOffsetsY[i]+10);
				}
			}
		} else {
			for (int i = 0; i < allies.length; i++) {
				if (!allies[i].dead) {
					allies[i].draw(g, rowOffsetsX[i], rowOffsetsY[i]);
				} else {
					if (allies[i].icon == null) {
						allies[i].icon = resourceLoader.loadImage("/" + (i+1)
								+ ".i");
					}
					drawImage(g, allies[i].icon, Sprite2.allyOriginX + rowOffsetsX[i]
							, Sprite2.allyOriginY + rowOffsetsY[i]+10);
				}
			}
		}

		if (allyCasting || enemyCasting) {
			// Every effect hands endStep to finishScene once animStep passes that effect's final step.
			int endStep = 58;
			if (enemyCasting) {
				endStep = 59;
			}
			drawOutlinedString(g, skillNames[activeSkill], 5, 5, backgroundColor, colorHighlight);
			int originX;
			switch (activeSkill) {
			case 0:
				// 随机光点
				if (animStep == 1) {
					originX = 30;
					Animator anm = new Animator(skillEffectImages, originX, 1);
					for (int i = 0; i < originX; i++) {
						// Java's remainder keeps the sign of nextInt, so abs is needed to get 0 up
						// to screenWidth - 1.
						int randX = Math.abs(random.nextInt() % screenWidth);
						int randY = Math.abs(random.nextInt() % screenHeight);
						// The fourth and fifth arguments are a tenth of the distance from each
						// random point to the active unit's ally-side position.
						anm.setParticle(i,
								randX, randY,
								(Sprite2.allyOriginX + rowOffsetsX[allyTarget] - randX) / 10,
								(Sprite2.allyOriginY + rowOffsetsY[allyTarget] - randY) / 10, 15);
					}
					activeEffects.add(anm);
				}
				if (animStep > 16) {
					finishScene(endStep);
				}
				break;
			case 1:
				// 随机闪光
				originX = (animStep - 1) % 4;
				for (int i = 0; i < 6; i++) {
					int imageIndex = Math.abs(random.nextInt() % 3);
					int randX = 0;
					for (int j = 0; j < allies.length; j++) {
						if (!allies[j].dead) {
							// The ally frame must be wider than the effect image, because an equal
							// width makes this remainder divide by zero.
							randX = Math.abs(random.nextInt()
									% (allies[j].width - skillEffectImages[imageIndex].getWidth()));
							drawImage(g, skillEffectImages[imageIndex], Sprite2.allyOriginX
									+ rowOffsetsX[j] + randX, Sprite2.allyOriginY
									+ rowOffsetsY[j] + allies[j].height - skillEffectImages[imageIndex].getHeight() - originX * 8);
						}
					}
				}

				if (animStep > 20) {
					finishScene(endStep);
				}
				break;

			case 2:
				originX = Sprite2.enemyOriginX;
				int targetSlot = allyTarget;
				if (enemyCasting) {
					originX = Sprite2.allyOriginX;
					targetSlot = enemyTarget;
				}
				int sparkCount = 2;

				Animator anm = new Animator(frameSets[0][0], sparkCount, 1);
				// Without abs, the offsets run from -29 to 29 around the target.
				for (int i = 0; i < sparkCount; i++) {
					anm.setParticle(i, originX + rowOffsetsX[targetSlot] + random.nextInt() % 30,
							0, 0, random.nextInt() % 30, 10);
				}
				activeEffects.add(anm);
				if (animStep > 9) {
					finishScene(endStep);
				}
				break;
			case 3:
				originX = Sprite2.allyOriginX;
				int originY = Sprite2.allyOriginY;
				int unitSlot = readyAllies[0];
				int sideSign = -1;
				if (enemyCasting) {
					originX = Sprite2.enemyOriginX;
					originY = Sprite2.enemyOriginY;
					unitSlot = readyEnemies[0];
					sideSign = 1;
				}
				if (animStep == 4) {
					int particleCount = 10;
					Animator anm1 = new Animator(skillEffectImages[1], particleCount, 1);
					for (int i = 0; i < particleCount; i++) {
						anm1.setParticle(i, originX + rowOffsetsX[unitSlot],
								originY + rowOffsetsY[unitSlot] - 85,
								sideSign * (Math.abs(random.nextInt() % 10) + 10),
								Math.abs(random.nextInt() % 10) + 5, 10);
					}
					activeEffects.add(anm1);
				}
				if (animStep > 13) {
					finishScene(endStep);
				}
				break;
			case 4:
				originX = Sprite2.enemyOriginX;
				int targetY = Sprite2.enemyOriginY;
				unitSlot = allyTarget;
				if (enemyCasting) {
					originX = Sprite2.allyOriginX;
					targetY = Sprite2.allyOriginY;
					unitSlot = enemyTarget;
				}
				for (int i = 0; i < 20; i++) {
					// The screen must be larger than effect image 0 in both directions, or the
					// remainder divides by zero.
					int randX = Math.abs(random.nextInt()
							% (screenWidth - skillEffectImages[0].getWidth()));
					int randY = Math.abs(random.nextInt()
							% (screenHeight - skillEffectImages[0].getHeight()));
					drawImage(g, skillEffectImages[0], randX, randY);
				}
				if (animStep == 7 || animStep == 8) {
					// Four images form a two-by-two block, 16 across and 8 up. Step 7 uses image 1
					// and step 8 uses image 2.
					int blockOffsetX[] = { 0, 16, 0, 16 };
					int blockOffsetY[] = { 0, 0, -8, -8 };
					int imageIndex = 1;
					if (animStep == 8) {
						imageIndex = 2;
					}
					for (int i = 0; i < blockOffsetX.length; i++) {
						drawImage(g, skillEffectImages[imageIndex], originX + rowOffsetsX[unitSlot] + blockOffsetX[i], targetY + rowOffsetsY[unitSlot] + blockOffsetY[i]);
					}
				}
				if (animStep > 8) {
					finishScene(endStep);
				}
				break;
			case 5:
				originX = Sprite2.allyOriginX;
				originY = Sprite2.allyOriginY;
				unitSlot = readyAllies[0];
				sideSign = 1;
				if (enemyCasting) {
					originX = Sprite2.enemyOriginX;
					originY = Sprite2.enemyOriginY;
					unitSlot = readyEnemies[0];
					sideSign = -1;
				}
				int transform;
				// Even steps pass TRANS_NONE and odd steps pass alpha, so the image alternates each step.
				if (animStep % 2 == 0) {
					transform = Sprite.TRANS_NONE;
				} else {
					transform = alpha;
				}
				if (animStep <= 4) {
					drawImage(g, skillEffectImages[0], originX + rowOffsetsX[unitSlot], originY
							+ rowOffsetsY[unitSlot] - 10, transform);
				} else {
					// After step 4 the image travels 16 across and 6 vertically per step from the
					// base point. sideSign flips the direction on the enemy's turn.
					drawImage(g, skillEffectImages[0], baseX - sideSign
							* (animStep - 4) * 16 - (animStep - 4) * deltaX
							/ 5, baseY - 10 - sideSign * (animStep - 4) * 6
							- (animStep - 4) * deltaY / 5, transform);
				}
				if (animStep > 9) {
					finishScene(endStep);
				}
				break;
			case 6:
				if (allyCasting) {
					// This is the trail for the dying side. Every point shifts one slot toward the
					// tail, the head moves 6 left and takes the old tail's y, so y values cycle.
					// trailX and trailY must have the same length.
					int tailY = trailY[trailY.length - 1];
					for (int i = trailX.length - 1; i > 0; i--) {
						trailX[i] = trailX[i - 1];
						trailY[i] = trailY[i - 1];
					}
					trailX[0] = trailX[0] - 6;
					trailY[0] = tailY;
					for (int i = 0; i < trailX.length; i++) {
						int headShiftX = 0;
						if (i == 0) {
							headShiftX -= 40;
						}

						drawImage(g, skillEffectImages[0], baseX + trailX[i] + headShiftX,
								baseY + trailY[i]);
					}
				}
				if (enemyCasting) {
					// This mirrors the trail above. Points shift toward the head, and the tail
					// moves 6 right and takes the old head's y.
					int headY = trailY[0];
					for (int i = 0; i < trailX.length - 1; i++) {
						trailX[i] = trailX[i + 1];
						trailY[i] = trailY[i + 1];
					}
					trailX[trailX.length - 1] = trailX[trailX.length - 1] + 6;
					trailY[trailX.length - 1] = headY;

					for (int i = 0; i < trailX.length; i++) {
						if (i == trailX.length - 1) {
							int tailShiftX = 40;
						}
						drawImage(g, skillEffectImages[0], baseX + trailX[i],
								baseY + trailY[i]);
					}
				}
				if (animStep > 20) {
					finishScene(endStep);
				}
				break;
			case 7:
				originX = Sprite2.enemyOriginX;
				originY = Sprite2.enemyOriginY;

				if (enemyCasting) {
					originX = Sprite2.allyOriginX;
					originY = Sprite2.allyOriginY;
				}

				int frame;
				// Steps 1, 4, 7 and 10 show frame 0 and the others show frame 1, while the image
				// drifts 5 left per step.
				if ((animStep - 1) % 3 != 0) {
					frame = 1;
				} else {
					frame = 0;
				}
				int driftX = -animStep * 5;
				drawImage(g, frameSets[0][frame], originX + driftX + 50, originY - 40);
				if (tick % 3 == 1) {
					for (int i = 2; i >= 0; i--) {
						frame = 1;
						int fireX = random.nextInt() % 10;
						int fireY = random.nextInt() % 10;
						int fireOffsetX[] = { fireX, fireX, fireX, fireX };
						int fireOffsetY[] = { fireY, fireY, fireY, fireY };

						if ((animStep - 1) % 3 == 2) {
							frame = 1;
						}
						for (int j = 0; j < fireOffsetX.length; j++) {
							drawImage(g, skillEffectImages[2],
									originX - 10 + rowOffsetsX[i] + fireOffsetX[j] + driftX + 50,
									originY - 10 + rowOffsetsY[i] + fireOffsetY[j]);
						}
					}
				}

				if (animStep > 12) {
					finishScene(endStep);
				}
				break;
			case 8:
				originX = Sprite2.enemyOriginX;
				originY = Sprite2.enemyOriginY;

				sideSign = 1;
				if (enemyCasting) {
					originX = Sprite2.allyOriginX;
					originY = Sprite2.allyOriginY;
					sideSign = -1;
				}
				int imageIndex = 0;
				if (animStep <= 5) {
					int fireOffsetX[] = { 0, 16, -16 };
					int fireOffsetY[] = { 0, -8, 8 };
					imageIndex = animStep % 2;
					for (int i = 0; i < fireOffsetX.length; i++) {
						drawImage(g, skillEffectImages[imageIndex],
								baseX - sideSign * animStep * 16 - sideSign * (animStep * deltaX)
										/ 5 + fireOffsetX[i], baseY - 5 - sideSign
										* animStep * 4 - sideSign * (animStep * deltaY)
										/ 5 + fireOffsetY[i]);
					}
				}
				else if (animStep <= 7) {
					for (int i = enemies.length - 1; i >= 0; i--) {
						imageIndex = 1;
						int fireOffsetX[] = { 0, 16 };
						int fireOffsetY[] = { 0, 8 };

						if (animStep % 2 == 0) {
							imageIndex = 0;
						}
						for (int j = 0; j < fireOffsetX.length; j++) {
							drawImage(g, skillEffectImages[imageIndex], originX + rowOffsetsX[i] + fireOffsetX[j],
									originY + rowOffsetsY[i] + fireOffsetY[j]);
						}
					}
				} else {
					imageIndex = 1;
					if (animStep % 2 == 0) {
						imageIndex = 0;
					}
					int[] fireOffsetX = new int[] { 32, 32, -32, -32 };
					int[] fireOffsetY = new int[] { 16, -16, 16, -16 };
					for (int j = 0; j < fireOffsetX.length; j++) {
						// Indices 0 and 1 move right and 2 and 3 move left; even indices move down
						// and odd ones up, by 16 and 8 per step past 7. At step 9 the four images
						// sit at (64,32), (64,-32), (-64,32) and (-64,-32) from the origin.
						if (j / 2 == 0) {
							fireOffsetX[j] += (animStep - 7) * 16;
						} else {
							fireOffsetX[j] -= (animStep - 7) * 16;
						}
						if (j % 2 == 0) {
							fireOffsetY[j] += (animStep - 7) * 8;
						} else {
							fireOffsetY[j] -= (animStep - 7) * 8;
						}
						drawImage(g, skillEffectImages[imageIndex], originX + fireOffsetX[j], originY
								+ fireOffsetY[j]);
					}

				}

				if (animStep > 16) {
					finishScene(endStep);
				}
				break;
			case 9:
				originX = Sprite2.enemyOriginX;
				originY = Sprite2.enemyOriginY;
				unitSlot = allyTarget;
				int dx = -9;
				if (enemyCasting) {
					originX = Sprite2.allyOriginX;
					originY = Sprite2.allyOriginY;
					unitSlot = enemyTarget;
				}
				// The image starts 90 right of the target and moves 9 left and 9 down per step, so
				// at step 10 its x meets the target, where the burst is spawned.
				drawImage(g, skillEffectImages[0], originX + dx * animStep + rowOffsetsX[unitSlot] + 90,
						9 * animStep + rowOffsetsY[unitSlot]);
				if (animStep == 10) {
					Image burstImage = resourceLoader.loadImage("/b1.i");
					int particleCount = 15;
					Animator anim = new Animator(burstImage, particleCount, 1);
					for (int i = 0; i < particleCount; i++) {
						anim.setParticle(i, originX + rowOffsetsX[unitSlot], originY + rowOffsetsY[unitSlot],
								(random.nextInt() % 20), (random.nextInt() % 20), 20);
					}
					activeEffects.add(anim);
				}

				if (animStep > 10) {
					finishScene(endStep);
				}
				break;
			default:
				break;
			}

		}
		// Particles go last so they cover the units and effects drawn above.
		for (int i = 0; i < activeEffects.size(); i++) {
			((Animator) activeEffects.get(i)).draw(g);
		}
	}

	
	/**
	 * Returns the index of the first sprite whose id equals spriteId, or -1 if none matches. It searches
	 * partyList when listKind is 0 and entityList otherwise.
	 */
	public int findSlot(int spriteId, int listKind) {
		int slot = -1;
		ObjectList list = entityList;
		if (listKind == 0)
			list = partyList;
		for (int j = 0; j < list.size(); j++) {
			if (spriteId == ((Sprite2) list.get(j)).id) {
				slot = j;
				break;
			}
		}
		return slot;
	}

	/**
	 * Returns the value, not the index, of the first entity named name, or -1. name and each checked
	 * name must be non-null.
	 */
	public int idOfName(String name) {
		int entityId = -1;
		int j = 0;
		for (;;) {
			if (j >= entityList.size())
				break;
			if (name.compareTo(((Sprite2) entityList.get(j)).name) == 0) {
				entityId = ((Sprite2) entityList.get(j)).id;
				break;
			}
			j++;
		}
		return entityId;
	}

	public void stepHero(int dir) {
		hero.move(dir);

		int tile = tileIndexAt(hero.mapX + hero.boxX + hero.width / 2, hero.mapY
				+ hero.boxY + hero.height / 2);
		int labelIndex = findLabelIndex(tile);
		// lastTile is updated only after this check, so a label script loads once on entering a
		// labelled tile, and only while scriptState is 5.
		if (labelIndex != -1 && lastTile != tile && scriptState == 5) {
			loadScriptFile( levelLoader, "/" + labelNames[labelIndex]);
			scriptState = 3;
		}
		lastTile = tile;
		hero.setDirection(dir);
		int contactId = -1;
		stepFlashColor = 0;
		// contactEntityId becomes -1 when the hero can move. When blocked, a non-zero value is kept
		// and 0 turns into -1.
		if (canEntityMoveTo(hero)) {
			stepPlayerDirection(hero.direction);
		} else if (contactEntityId != 0) {
			contactId = contactEntityId;
		}
		hero.move(hero.direction);
		contactEntityId = contactId;
		// This is the position history, newest first. Each row moves down one and the oldest row
		// is dropped.
		int j = positionHistory.length - 1;
		while (j > 0) {
			positionHistory[j][0] = positionHistory[j - 1][0];
			positionHistory[j][1] = positionHistory[j - 1][1];
			positionHistory[j][2] = positionHistory[j - 1][2];
			j--;
		}
		positionHistory[0][0] = hero.mapX;
		positionHistory[0][1] = hero.mapY;
		positionHistory[0][2] = hero.direction;
		stepsSinceBattle++;
		// stepsSinceBattle counts every step. Once it passes encounterMinSteps with timer positive, each step
		// has about a 1 in 70 chance to call enterBattle.
		if (encountersOn && stepsSinceBattle > encounterMinSteps && timer > 0
				&& Math.abs(random.nextInt() % 70) == 0) {
			enterBattle(null);
		}
	}

	/**
	 * Canvas that moves and collides map entities, scrolls the view, loads and splits script files and
	 * sets up battles.
	 */

   
   /**
    * Tests one speed-step ahead in the facing direction (1 up, 2 right, 3 down, 4 left). Bumping
    * into another entity can load a script and change state as a side effect.
    */
   public boolean canEntityMoveTo(Sprite2 entity) {
		// For id 0, facingTile ends as the last tile probed, or -1 if the bounds test fails
		// first.
		if (entity.id == 0) {
			facingTile = -1;
		}

		blocked = false;
		boolean canCross = false;
		int boxLeftX = entity.mapX + entity.boxX;
		int boxTopY = entity.mapY + entity.boxY;
		int leftX = entity.mapX;
		int topY = entity.mapY;
		switch (entity.direction) {
		case 1:
			boxTopY -= entity.speed;
			topY -= entity.speed;
			break;
		case 2:
			boxLeftX += entity.speed;
			leftX += entity.speed;
			break;
		case 3:
			boxTopY += entity.speed;
			topY += entity.speed;
			break;
		case 4:
			boxLeftX -= entity.speed;
			leftX -= entity.speed;
		}

		// The bounds test uses the sprite's full width and height from mapX/mapY. The tile probes
		// use the box at mapX+boxX.
		if (leftX < 0 || topY < 0 || leftX + entity.width >= mapCols * tileWidth
				|| topY + entity.height >= mapRows * tileHeight) {
			if (entity.id == 0) {
				// Leaving the map with id 0 clears contactEntityId.
				contactEntityId = -1;
			}

			return false;
		}
		
		// probe the tiles under the collision box: edge midpoints, corners and centre
		{
			int tile = tileIndexAt(boxLeftX + entity.boxWidth / 2, boxTopY);
			if (entity.id == 0) {
				facingTile = tile;
			}

			canCross = isTileWalkable(tile);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
		}

		{
			int tile = tileIndexAt(boxLeftX + entity.boxWidth / 2,
					boxTopY + entity.boxHeight);
			if (entity.id == 0) {
				facingTile = tile;
			}

			canCross = isTileWalkable(tile);
			if (!canCross) {
				blocked = true;
				return false;
			}
		}

		{
			int tile = tileIndexAt(boxLeftX,
					boxTopY + entity.boxHeight / 2);
			if (entity.id == 0) {
				facingTile = tile;
			}

			canCross = isTileWalkable(tile);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
		}

		{
			int tile = tileIndexAt(boxLeftX + entity.boxWidth,
					boxTopY + entity.boxHeight / 2);
			if (entity.id == 0) {
				facingTile = tile;
			}

			canCross = isTileWalkable(tile);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
		}

		{
			
			int tile = tileIndexAt(boxLeftX, boxTopY);
			if (entity.id == 0) {
				facingTile = tile;
			}

			canCross = isTileWalkable(tile);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
			}

		{
			
			int tile = tileIndexAt(boxLeftX + entity.boxWidth, boxTopY);
			if (entity.id == 0) {
				facingTile = tile;
			}

			canCross = isTileWalkable(tile);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
			}

		{
			int tile = tileIndexAt(boxLeftX + entity.boxWidth,
					boxTopY + entity.boxHeight);
			
			if (entity.id == 0) {
				facingTile = tile;
			}
			
			canCross = isTileWalkable(tile);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
		}

		{
			int tile = tileIndexAt(boxLeftX, boxTopY + entity.boxHeight);
			if (entity.id == 0) {
				facingTile = tile;
			}

			canCross = isTileWalkable(tile);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
		}

		{
			int tile = tileIndexAt(boxLeftX + entity.boxWidth / 2,
					boxTopY + entity.boxHeight / 2);
			if (entity.id == 0) {
				facingTile = tile;
			}

			canCross = isTileWalkable(tile);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
		}
		
		// then check against the other entities on screen
		boolean canMove = true;
		Sprite2 otherEntity = null;
		for (int i = 0; i < entityList.size(); i++) {
			otherEntity = (Sprite2) entityList.get(i);
			// Party members are ignored unless they sit at list index 0, so they never block each
			// other. The entity never blocks itself.
			if (!otherEntity.inParty || i <= 0) {
				if (!otherEntity.equals(entity)) {
					if (isEntityOnScreen((Sprite2) entityList.get(i))) {
						
						if (otherEntity.contains(boxLeftX, boxTopY)) {
							canMove = false;
						} else if (otherEntity.contains(
								boxLeftX + entity.boxWidth, boxTopY)) {
							canMove = false;
						} else if (otherEntity.contains(boxLeftX,
								boxTopY + entity.boxHeight)) {
							canMove = false;
						} else if (otherEntity.contains(
								boxLeftX + entity.boxWidth, boxTopY
										+ entity.boxHeight)) {
							canMove = false;
						} else if (otherEntity.contains(
								boxLeftX + entity.boxWidth / 2,
								boxTopY + entity.boxHeight / 2)) {
							canMove = false;
						}
						
						if (!canMove) {
							// A non-hero auto-trigger entity that runs into list entry 0 starts
							// its own script. This happens only when scriptState is 5 and no action
							// menu is open.
							if (!entity.equals(hero) && i == 0 && entity.autoTrigger && entity.hp > 0 && scriptState == 5 && actionMenu == null) {
								contactEntityId = entity.id;
								if (hero.hp > 0) {
									loadScriptFile(levelLoader,
											entity.script);
								}

								setScriptState(3);
							}

							// When the hero bumps into an interactive entity, that entity turns to
							// face the hero and its script runs. setScriptState(3) happens even when the
							// hero is dead and no script loads.
							if (entity.equals(hero)) {
								contactEntityId = otherEntity.id;
								if (findEntity(contactEntityId) != null
										&& scriptState == 5
										&& actionMenu == null
										&& findEntity(contactEntityId).interactive) {
									findEntity(contactEntityId).face(hero.direction);
									if (hero.hp > 0) {
										loadScriptFile(
												levelLoader,
												findEntity(contactEntityId).script);
									}

									setScriptState(3);
								}
							}

							// Any overlap blocks the move, whether or not a script started.
							return false;
						}
					}
				}
			}
		}
			
		return true;
	}

   public void updateSoundLabel() {
      String label = onOffLabels[0];
      // A settingsData[0] of 0 shows the second label, and anything else shows the first.
      if (settingsData[0] == 0) {
         label = onOffLabels[1];
      }

      colorMenuLabels[4] = "音效：";
      optionsMenu.items[4] = new StringBuffer().append(colorMenuLabels[4]).append(label).toString();
   }

   
   public void tryRandomMove(Sprite2 entity, int period) {
      int dir = 0;
      // Moves about once in period calls, so period must not be zero. abs(nextInt() % 4) is 0..3, giving
      // directions 1..4; a dir of 0 leaves the animation unchanged.
      if (random.nextInt() % period == 0) {
         dir = Math.abs(random.nextInt() % 4) + 1;
      }

      switch(dir) {
      case 1:
         entity.setFacing(1);
         break;
      case 2:
         entity.setFacing(2);
         break;
      case 3:
         entity.setFacing(3);
         break;
      case 4:
         entity.setFacing(4);
      }
   }

   
   public void moveEntityDirection(Sprite2 entity, byte dir) {
      // There is no collision test here; only interactive, enabled entities move.
      if (entity.interactive && entity.enabled) {
         switch(dir) {
         case 1:
            entity.mapY -= entity.speed;
            break;
         case 2:
            entity.mapX += entity.speed;
            break;
         case 3:
            entity.mapY += entity.speed;
            break;
         case 4:
            entity.mapX -= entity.speed;
         }

         entity.stepCount++;
      }

   }

   public boolean isTileWalkable(int tile) {
      try {
         // Cell bytes follow a 4-byte header, two per tile, so tile 10 reads from index 24. A zero
         // first byte blocks the tile.
         if (mapData[tile * 2 + 4] == 0) {
            return false;
         }

         // A negative byte in any of the bytesPerCell bytes read from the tile's start also blocks
         // it.
         for (int index = 0; index < bytesPerCell; ++index) {
            if (mapData[tile * 2 + index + 4] < 0) {
               return false;
            }
         }

         return true;
      } catch (Exception ex) {
         return true;
      }
   }

   
   public int tileIndexAt(int x, int y) {
	      // Row-major: with 16 px tiles and 20 columns, (35, 40) is tile 42.
	      return y / tileHeight * mapCols + x / tileWidth;
	   }

   public boolean isEntityOnScreen(Sprite2 entity) {
      // The offsets are zero or negative, so their absolute value is the view's top-left in map
      // pixels. Partial overlap counts as on screen.
      if (entity.mapX + entity.width > Math.abs(mapOffsetX) && entity.mapY + entity.height > Math.abs(mapOffsetY) && entity.mapX < Math.abs(mapOffsetX) + screenWidth && entity.mapY < Math.abs(mapOffsetY) + screenHeight) {
         return true;
      }

      return false;
   }

   /**
    * Exactly at the centre counts as past it, and unknown directions return true.
    */
   public boolean isPlayerPastCenter(int dir) {
      int heroCenterX = hero.screenX + hero.width / 2;
      int heroCenterY = hero.screenY + hero.height / 2;
      int midX = screenWidth / 2;
      int midY = screenHeight / 2;
      if (dir == 2) {
         if (heroCenterX < midX) {
            return false;
         }

         return true;
      }else if (dir == 4) {
         if (heroCenterX > midX) {
            return false;
         }

         return true;
      }else if (dir == 3) {
         if (heroCenterY < midY) {
            return false;
         }

         return true;
      }else if (dir == 1) {
         if (heroCenterY > midY) {
            return false;
         }

         return true;
      } else {
         return true;
      }
   }

   public Sprite2 findEntity(int id) {
      try {
         int index = indexOfEntity(id);
         if (index < 0) {
            return null;
         }

         return (Sprite2)entityList.get(index);
      } catch (Exception ex) {
         return null;
      }
   }

   
   public int indexOfEntity(int id) {
      for (int i = 0; i < entityList.size(); ++i) {
         if (((Sprite2)entityList.get(i)).id == id) {
            return i;
         }
      }

      return -1;
   }

   public boolean scrollView(int dir, int step) {
      int delta = step;
      switch(dir) {
      case 1:
         // Up and left scroll back toward zero.
         if (mapOffsetY < 0) {
            mapOffsetY += step;
            return true;
         }

         return false;
      case 2:
         // Offsets only go negative as the view moves right or down. The trailing -delta cancels
         // the -step, so this scrolls while mapOffsetX > screenWidth - map width. With a 240 px
         // screen, a 320 px map and step 4, it stops at -80.
         if (mapOffsetX - step > screenWidth - mapCols * tileWidth - delta) {
            mapOffsetX -= step;
            return true;
         }

         return false;
      case 3:
         if (mapOffsetY - step > screenHeight - mapRows * tileHeight - delta) {
            mapOffsetY -= step;
            return true;
         }

         return false;
      case 4:
         if (mapOffsetX < 0) {
            mapOffsetX += step;
            return true;
         }

         return false;
      // Unknown directions report a scroll, so stepPlayerDirection steps the hero in place.
      default:
         return true;
      }
   }

   
   private void stepPlayerDirection(int dir) {
	      // Past the centre, the map scrolls under a hero who stays put. At the map edge or before
	      // the centre, the hero moves instead, kept inside the screen.
	      if (isPlayerPastCenter(dir)) {
	         if (scrollView(dir, hero.speed)) {
	            hero.stepInPlace(dir);
	         } else {
	            hero.moveWithin(dir, 0, 0, screenWidth, screenHeight);
	         }
	      } else {
	         hero.moveWithin(dir, 0, 0, screenWidth, screenHeight);
	      }

	   }

   
   public void placeHeroAt(int tileX, int tileY) {
	      // The target and the hero's direction are recorded before the reset.
	      columnIndex = tileX;
	      rowIndex = tileY;
	      heroFacing = hero.direction;
	      placeHeroOnTarget();
	      mapOffsetY = 0;
	      mapOffsetX = 0;
	      hero.reset();

	      // Replays steps right, then down, from the reset position so the scroll and screen
	      // position come out as if walked. Tile 5, width 16, speed 4 from x 0 gives 20 steps,
	      // each one shifting the position history.
	      for (int posX = hero.mapX; posX < tileX * tileWidth; posX += hero.speed) {
	         stepPlayerDirection(2);
	         shiftPositionHistory();
	      }

	      for (int posY = hero.mapY; posY < tileY * tileHeight; posY += hero.speed) {
	         stepPlayerDirection(3);
	         shiftPositionHistory();
	      }

	   }

   public void showSpeech(String title, String body, int duration) {
      dialogIndex = 0;
      speakerName = title;
      // The text wraps 25 px narrower than the screen when idOfName(title) + 2 exceeds the party
      // size, and 70 px narrower otherwise.
      if (idOfName(speakerName) + 2 > partyList.size()) {
         dialogLines = wrapText(body, screenWidth - 25);
      } else {
         dialogLines = wrapText(body, screenWidth - 70);
      }

      gameState = 12;
      setScriptState(4);
   }

   public void showDialog(String text, int duration) {
      // The state in effect before the dialog is kept in previousState.
      previousState = gameState;
      this.messageTime = duration;
      elapsed = 0;
      messageBlackout = false;
      messageBoxLines = wrapText(text, screenWidth - 40);
      // Lines are 17 px tall and the block is centred: 3 lines on a 320 px screen start at y 134.
      messageBox = new SelectionGrid(null, messageBoxLines, 0, (screenHeight - messageBoxLines.length * 17) / 2, messageBoxLines.length, 1, screenWidth - 26);
      messageBox.selectable = false;
      gameState = 14;
      setScriptState(4);
   }

   public void startMove(int dir, int count) {
      moveDirection = dir;
      moveStep = 0;
      int step = findEntity(moverId).speed;
      // Slot 0 keeps its own facing.
      if (moverId != 0) {
         findEntity(moverId).direction = (byte)dir;
      }

      // Counts the frames needed to cover count tiles: 2 tiles, width 16, speed 4 gives 7.
      // tileWidth/step truncates, so a speed that doesn't divide the tile width falls short.
      // moverId must name a listed entity.
      lastMoveStep = count * (tileWidth / step) - 1;
      scriptMoveActive = true;
      setScriptState(4);
   }

   public void unloadScreen(int mode) {
      // Modes 0 and 1 drop map data and scripts; 0 then goes to the title screen, while 1 only
      // sets skipMusic. Any other value returns to the main menu.
      if (mode == 0 || mode == 1) {
         loadedLevel = " ";
         tileImages = null;
         labelNames = null;
         pauseMenu = null;
         locationName = null;
         clearCache();
         mapData = null;
         cursorSprite = null;
         backBuffer = null;
         overlayImage = null;
         effectCount = 0;
         // Runs after the references are dropped so the images can be reclaimed.
         System.gc();
         scriptLines.clear();
         scriptPos = -1;
         spriteFrame = 0;
         if (mode == 0) {
        	 skipMusic = false;
        	 initTitleScreen();
         } else {
            skipMusic = true;
         }
      } else {
         initTitleScreen();
      }

   }

   public void addGold(int amount, boolean show) {
      // A negative amount subtracts, and the dialog shows the amount as given.
      this.gold += amount;
      if (show) {
         showDialog("得到：" + String.valueOf(amount) + "金币", 800);
      }

   }

   public void spawnEntityAt(int id, int facing, int tileX, int tileY, int offsetX, int offsetY, String script) {
      Sprite2 entity = createEntity(id, facing, tileX, tileY, false, false, script, null);
      entity.mapX += offsetX;
      entity.mapY += offsetY;
      entity.offsetPlaced = true;
   }

   public Sprite2 createEntity(int id, int facing, int tileX, int tileY, boolean inParty, boolean interactive, String script, String name) {
      // entitySerial gives every entity a new second constructor value.
      ++entitySerial;
      setScriptState(4);
      Sprite2 entity;
      (entity = new Sprite2(id, entitySerial)).setFacing(facing);
      entity.enabled = true;
      entity.inParty = inParty;
      entity.interactive = interactive;
      entity.script = script;
      entity.name = name;
      entity.mapX = tileX * tileWidth;
      entity.mapY = tileY * tileHeight;
      // keep the new entity off the hero's saved position
      if (hasSavedPosition && (entity.contains(savedMapX + hero.boxX, savedMapY + hero.boxY) || entity.contains(savedMapX + hero.boxX, savedMapY + hero.boxY + hero.boxHeight) || entity.contains(savedMapX + hero.boxX + hero.boxWidth, savedMapY + hero.boxY + hero.boxHeight) || entity.contains(savedMapX + hero.boxX + hero.boxWidth, savedMapY + hero.boxY))) {
         // Moves one tile down; if canEntityMoveTo rejects that, it moves to one tile above the
         // start. That test looks a speed-step ahead and may run scripts.
         entity.mapY += tileHeight;
         if (!canEntityMoveTo(entity)) {
            entity.mapY -= tileHeight * 2;
         } else if (!canEntityMoveTo(entity)) {
            entity.mapX += tileWidth;
         } else if (!canEntityMoveTo(entity)) {
            entity.mapX -= tileWidth * 2;
         }
      }

      // A party member with id 1 or 2 raises flag R1 or R2 from 0 to 1. restoreSavedState later
      // moves 1 to 2.
      if (inParty) {
         if (id == 1) {
            if (valueOfName("R1") == 0) {
               setFlag("R1", 1);
            }
         } else if (id == 2 && valueOfName("R2") == 0) {
            setFlag("R2", 1);
         }
      }

      entity.setFacing(facing);
      entityList.add(entity);
      // Party members are kept in partyList as well, which enterBattle and showSpeech size from.
      if (entity.inParty) {
         partyList.add(entity);
      }

      setScriptState(3);
      return entity;
   }

   public void startViewPan(int distanceX, int distanceY, int step) {
      keysLocked = true;
      panRemainX = distanceX;
      panRemainY = distanceY;
      panStep = step;
      gameState = 15;
      setScriptState(4);
   }

   public void setTile(int layer, int x, int y, int value) {
      int index = y * mapCols + x;
      // This uses the same layout that isTileWalkable reads. The cast wraps values above 127 to
      // negatives, e.g. 200 becomes -56, which makes the tile blocked.
      mapData[index * 2 + layer + 4] = (byte)value;
   }

   public void clearTileLabel(int x, int y) {
      int index = findLabelIndex(y * mapCols + x);
      if (index >= 0) {
         labelNames[index] = null;
      }

   }

   public void enterBattle(String mapFile) {
      gameState = 19;
      focusIndex = -1;
      doubleExp = false;
      cursorIndex = 0;
      setScriptState(5);
      scriptLines.clear();
      activeEffects.clear();
      try {
         // On failure the previous icon stays.
         hpIcon = resourceLoader.loadImage("/hp.i");
      } catch (Exception ex) {
      }

      byte maxParticipants = 3;
      overlayColor = -2013265920;
      int party = 0;
      int index = 0;
      Sprite2 leader = findEntity(contactEntityId);
      int enemiesTotal;
      int slot;
      // a touched entity leads the enemy group; otherwise a random group is drawn
      if (leader != null) {
         enemiesTotal = -1 * (escortCount + 1);
         enemies = new Sprite2[-1 * enemiesTotal];

         for (slot = -1; slot >= enemiesTotal; --slot) {
            if (slot == -1) {
               enemies[index] = new Sprite2(leader.type, slot);
               ++index;
            } else {
               enemies[index] = new Sprite2(enemyTypes[0], slot);
               ++index;
            }
         }
      } else {
         // A random draw of 1 to 3, with 1 raised to 3, so there are always 2 or 3 enemies of
         // random types.
         enemiesTotal = -1 * (Math.abs(random.nextInt() % 3) + 1);
         if (enemiesTotal == -1) {
            enemiesTotal = -3;
         }

         enemies = new Sprite2[-1 * enemiesTotal];

         for (slot = -1; slot >= enemiesTotal; --slot) {
            party = Math.abs(random.nextInt() % enemyTypes.length);
            enemies[index] = new Sprite2(enemyTypes[party], slot);
            ++index;
         }
      }

      party = partyList.size();
      index = 0;
      readyAllies = new int[party];
      allies = new Sprite2[party];
      readyEnemies = new int[enemies.length];
      allyGauges = new int[maxParticipants];
      allyIdle = new boolean[maxParticipants];

      for (enemiesTotal = 0; enemiesTotal < maxParticipants; ++enemiesTotal) {
         // Integer math: a base of 90 gives 60.
         allyGauges[enemiesTotal] = gaugeSize[enemiesTotal] * 2 / 3;
         allyIdle[enemiesTotal] = true;
      }

      // Ally slot k holds the party member whose type is k, or the member at position k if there
      // is none.
      for (enemiesTotal = 0; enemiesTotal < party; ++enemiesTotal) {
         index = enemiesTotal;

         for (slot = 0; slot < party; ++slot) {
            if (enemiesTotal == ((Sprite2)partyList.get(slot)).type) {
               index = slot;
               break;
            }
         }

         allies[enemiesTotal] = (Sprite2)partyList.get(index);
         readyAllies[enemiesTotal] = -1;
         allies[enemiesTotal].ready = false;
         // Type 0 gives "/a1.i".
         allies[enemiesTotal].imagePath = new StringBuffer().append("/a").append(allies[enemiesTotal].type + 1).append(".i").toString();
      }

      enemyGauges = new int[enemies.length];

      for (enemiesTotal = 0; enemiesTotal < enemies.length; ++enemiesTotal) {
         readyEnemies[enemiesTotal] = -1;
         enemyGauges[enemiesTotal] = 0;
         enemies[enemiesTotal].ready = false;
      }

      // Entry 0 holds the party size, followed by indexes 0..party-1. With 3 members this is {3,
      // 0, 1, 2}. livingEnemies below does the same for enemies.
      livingAllies = new int[party + 1];

      for (enemiesTotal = 0; enemiesTotal < livingAllies.length; ++enemiesTotal) {
         if (enemiesTotal == 0) {
            livingAllies[enemiesTotal] = party;
         } else {
            livingAllies[enemiesTotal] = enemiesTotal - 1;
         }
      }

      livingEnemies = new int[enemies.length + 1];

      for (enemiesTotal = 0; enemiesTotal < livingEnemies.length; ++enemiesTotal) {
         if (enemiesTotal == 0) {
            livingEnemies[enemiesTotal] = enemies.length;
         } else {
            livingEnemies[enemiesTotal] = enemiesTotal - 1;
         }
      }
      
      updateEnemyStats();
      判断精灵摆放();
      loadFbg();
      加载地图主动图片();
      playBattleMusic();
      setScene(-1);
   }

   
   public void createBattleMenu(int pointer) {
      actionMenu = new SelectionGrid(GameUtil.splitImage(GameUtil.resourceLoader.loadImage("/fight.i"), 20, 20, -1), 0, screenHeight - 90, 1, 5);
      actionMenu.descriptions = battleCommands;
      actionMenu.cellWidth = 25;
      actionMenu.cellHeight = 25;
      actionMenu.locked = false;
      actionMenu.pointerIndex = pointer;
      actionMenu.badgeImages = GameUtil.splitImage(GameUtil.resourceLoader.loadImage("/tx2.i"), 32, 32, -1);
      actionMenu.frameVisible = true;
      actionMenu.activate();
      actionMenu.selectable = true;
      actionMenu.pressed = true;
   }

   public void removeEntity(int id) {
      // contactEntityId is cleared even when the id isn't found. Only entityList is changed.
      contactEntityId = -1;
      int index = indexOfEntity(id);
      if (index < 0) {
         return;
      }else{
         entityList.remove(index);
         return;
         }
   }

   public void restorePartyHp(int memberIndex) {
      // memberIndex is a position in partyList, not an entity id. The arrays are indexed by that member's
      // type.
      byte type = ((Sprite2)partyList.get(memberIndex)).type;
      currentHp[type] = maxHp[type];
   }

   public void learnSkill(byte unit, byte skillId, boolean show) {
       // lastSkillIndex holds the last filled index, so new entries go at count + 1 and index 0 is
       // never written here. When the row is full the skill is dropped, but the dialog still
       // shows.
       int next = lastSkillIndex[unit];
       ++next;
       if (next < learnedSkills[unit].length) {
           learnedSkills[unit][next] = skillId;
           lastSkillIndex[unit]++;
       }

       if (show) {
           showDialog("掌握：" + skillNames[skillId], 1000);
       }
   }

   public void addItem(int itemId, boolean show) {
      // Out-of-range ids are ignored and no dialog shows.
      if (itemId >= 0 && itemId < inventoryCounts.length) {
         inventoryCounts[itemId]++;
         if (show) {
            showDialog("得到：" + itemNames[itemId], 1000);
         }

      }
   }

   public void applyEquipBonus(int memberIndex, int equipItemId, int equipSlot, int bonusSign) {
      if (equipItemId >= 0 && equipItemId < inventoryCounts.length) {
         // Nothing changes unless unitLevel[memberIndex] reaches the item's field 4. Each gain is bonusSign
         // times an item field, so a negative bonusSign lowers the stat. equipSlot 0 and 3 do the same
         // thing.
         if (unitLevel[memberIndex] >= readItemData(equipItemId, 4)) {
            switch(equipSlot) {
            case 0:
            case 3:
               defensePower[memberIndex] += bonusSign * readItemData(equipItemId, 8);
               break;
            case 1:
               maxHp[memberIndex] += bonusSign * readItemData(equipItemId, 5);
               break;
            case 2:
               attackPower[memberIndex] += bonusSign * readItemData(equipItemId, 7);
               maxMp[memberIndex] += bonusSign * readItemData(equipItemId, 6);
               break;
            case 4:
               gaugeRate[memberIndex] += bonusSign * readItemData(equipItemId, 9);
            }

         }
      }
   }

   public void beginLoading(String text) {
      try {
         loadBarImages = new Image[2];
         loadBarImages[0] = Image.createImage("/load0.png");
         loadBarImages[1] = Image.createImage("/load1.png");
      } catch (Exception ex) {
         System.out.println("load.png error");
      }

      gameState = 9;
      keysLocked = false;
      locationName = text;
      fullRedraw = true;
   }

   /**
    * Puts back the saved view offsets and the hero's map and screen position, then moves R1/R2
    * from 1 to 2.
    */
   public void restoreSavedState() {
      loadBarImages = null;
      if (hasSavedPosition) {
         hasSavedPosition = false;
         mapOffsetX = savedMapOffsetX;
         mapOffsetY = savedMapOffsetY;
         hero.mapX = savedMapX;
         hero.mapY = savedMapY;
         hero.screenX = savedScreenX;
         hero.screenY = savedDrawY;
         hero.direction = savedDirection;
      }

      if (valueOfName("R1") == 1) {
         setFlag("R1", 2);
      }

      if (valueOfName("R2") == 1) {
         setFlag("R2", 2);
      }

      gameState = 11;
   }

   public void initGame() {
      scriptLines = new ObjectList(90);

      for (int index = 0; index < flagTable.length; ++index) {
         flagTable[index] = 0;
      }

      loadScriptFile(resourceLoader, "/var.s");
      scriptState = 3;

      // Runs /var.s to completion synchronously. A script that never sets scriptState to 5 keeps this
      // loop running.
      while (scriptState != 5) {
         stepScript();
      }

   }

   private boolean loadScriptFile(ResourceLoader loader, String filename) {
      loadLineCount = 0;
      // fall back to the main loader when this one lacks the file
      if (loader.indexOf(filename) < 0) {
    	  loader = resourceLoader;
    	  }
      // scriptState is 4 while loading. A null or blank name returns with it still at 4; only a
      // completed load sets it back to 3.
      scriptState = 4;
      if (filename == null) {
         return false;
      } else if (filename.trim().length() <= 0) {
         return false;
      } else {
         currentScriptName = filename;
         String content = new StringBuffer().append(loader.readText(filename)).append('\r').toString();

         int start = 0;
         int end = 0;
         scriptPos = 0;
         scriptLines.clear();
         
         // split into non-empty lines at '\r'
         while (end < content.length()) {
            if (content.charAt(end) == '\r') {
               String line = new String(content.substring(start, end).trim());
                 // The next slice starts at this '\r', which trim() then drops.
                 start = end;
               if (line.trim().length() > 0) {
                  // loadLineCount becomes the index of the first line starting with '4' or 'I'. A match
                  // at index 0 leaves it at 0, so a later match still replaces it.
                  if (((line.charAt(0) == '4') || (line.charAt(0) == 'I')) && loadLineCount == 0) {
                     loadLineCount = scriptLines.size();
                  }
                  scriptLines.add(line);
               }
            }
            ++end;
         }

         // With no such line, loadLineCount is the line count.
         if (loadLineCount == 0) {
            loadLineCount = scriptLines.size();
         }
         scriptState = 3;
         return true;
      }
   }

   private void setFlag(String flagName, int value) {
      flagTable[indexOfName(flagName)] = value;
   }

    // Executes one script line; the first character selects the command, lines ending in ':' are labels.
    public final void runCommand(String command)
    {
        // Lines must be non-empty: charAt throws on an empty string. A line ending in ':' is a
        // label that seekLabel jumps to, so it does nothing when run.
        if(command.charAt(command.length() - 1) == ':')
            return;
        switch(command.charAt(0))
        {
        case '0':
            placeHeroAt(intArg(command, 1), intArg(command, 2));
            break;

        case '1':
            showSpeech(argAt(command, 1), argAt(command, 2), intArg(command, 3));
            break;

        case '2':
            unloadScreen(intArg(command, 1));
            break;

        case '3':
            dataBytes = null;
            chapterIndex = 0;
            weatherEffect = null;
            weatherMode = 0;
            loadMap(argAt(command, 1), argAt(command, 2));
            initArrows();
            break;

        case '4':
        {
            int delay = intArg(command, 2);
            showDialog(argAt(command, 1), delay);
            messageBlackout = boolArg(command, 3);
            break;
        }

        case '5':
        case 'G':
        case 'T':
        case ']':
        case 'a':
            break;

        case '6':
            mapPakName = levelPakName;
            scriptState = 5;
            loadScriptFile(levelLoader, argAt(command, 1));
            scriptPos = -1;
            break;

        case '7':
            startCg(argAt(command, 1), (byte)intArg(command, 2), (byte)intArg(command, 3), (byte)intArg(command, 4), argAt(command, 5), (byte)intArg(command, 6));
            break;

        case '8':
        {
            // variable assignment: name=value or name=a<op>b
            String operators[] = {
                "+", "-", "*", "/", "%"
            };
            String expr = command.substring(1, command.length());
            // The text left of '=' must be one of the names in recordKeys. Name matching ignores
            // case.
            int target = indexOfName(splitPart(expr, 1, "=").trim());
            int eqIndex = expr.indexOf('=');
            int opIndex = 0;
            int op = -1;
            // The operator is chosen by list order, not by position. For "x=a-b+c" the '+' is
            // found first and splits the expression there. A leading minus also counts as an
            // operator: "x=-5" stores 0 - 5 = -5.
            for(int k = 0; k < operators.length; k++)
            {
                opIndex = expr.indexOf(operators[k]);
                if(opIndex >= 0)
                {
                    op = k;
                    break;
                }
            }

            if(op >= 0)
            {
                String leftText = expr.substring(eqIndex + 1, opIndex).trim();
                String rightText = expr.substring(opIndex + 1, expr.length()).trim();
                // valueOfName returns 0 both for unknown names and for variables holding 0. Either
                // way the text is then parsed as a literal. A non-numeric name still yields 0.
                int left = valueOfName(leftText);
                if(left == 0)
                    left = parseIntSafe(leftText);
                int right = valueOfName(rightText);
                if(right == 0)
                    right = parseIntSafe(rightText);
                int result = 0;
                switch(op)
                {
                case 0:
                    result = left + right;
                    break;

                case 1:
                    result = left - right;
                    break;

                case 2:
                    result = left * right;
                    break;

                case 3:
                    // On division or modulo by zero, 0 is stored in the target.
                    if(right != 0)
                    {
                        result = left / right;
                        break;
                    }
                    System.out.println("cmd error!");
                    break;

                case 4:
                    if(right != 0)
                    {
                        result = left % right;
                        break;
                    }
                    System.out.println("cmd error!");
                    break;

                default:
                    break;
                }
                setFlag(recordKeys[target], result);
                break;
            }
            // No operator: copy another variable if the text names one, otherwise parse it as a
            // literal. Non-numeric text gives 0.
            String valueText = expr.substring(eqIndex + 1, expr.length()).trim();
            if(indexOfName(valueText) >= 0)
            {
                setFlag(recordKeys[target], valueOfName(valueText));
                break;
            }
            setFlag(recordKeys[target], parseIntSafe(valueText));
            break;
        }

        case '9':
            if(evaluateCondition(argAt(command, 1)))
            {
                seekLabel(argAt(command, 2));
                break;
            }
            // A false condition with a label given falls through to the next line. To skip ahead
            // instead, write an empty second argument, as in "9x>1,".
            if(argAt(command, 2).length() > 0)
                break;
            // no else label: skip forward to the next "a" line
            for(int line = scriptPos; line < scriptLines.size() && ((String)scriptLines.get(line)).compareTo("a") != 0; line++)
                scriptPos++;
            // scriptPos stops on the "a" line, and stepScript's increment moves past it. That is
            // why 'a' is a no-op command. The match is exact and case-sensitive.
            break;

        case ':':
            seekLabel(argAt(command, 1));
            break;

        case ';':
            scriptState = 5;
            // Moves the read position past the last line so no further line of this script runs.
            scriptPos = scriptLines.size();
            break;

        case '<':
            createEntity(intArg(command, 1), directionCode(argAt(command, 2).toLowerCase()), intArg(command, 3), intArg(command, 4), boolArg(command, 5), boolArg(command, 6), argAt(command, 7), argAt(command, 8));
            break;

        case '=':
            startViewPan(intArg(command, 1), intArg(command, 2), intArg(command, 3));
            break;

        case '>':
            hero.setDirection(directionCode(argAt(command, 1).toLowerCase()));
            break;

        case '?':
            setViewArea(intArg(command, 1), intArg(command, 2), intArg(command, 3), intArg(command, 4));
            fullRedraw = true;
            break;

        case '@':
        {
            int index = intArg(command, 1);
            if(!boolArg(command, 2))
                index = partyList.size() - 1 + index;
            removeEntity(index);
            break;
        }

        case 'A':
        {
            int index = intArg(command, 1);
            if(!boolArg(command, 3))
                index = partyList.size() - 1 + index;
            findEntity(index).direction = (byte)directionCode(argAt(command, 2).toLowerCase());
            break;
        }

        case 'B':
            moverId = intArg(command, 1);
            if(!boolArg(command, 4))
                moverId = partyList.size() - 1 + moverId;
            startMove(directionCode(argAt(command, 2).toLowerCase()), intArg(command, 3));
            break;

        case 'C':
        {
            int index = intArg(command, 1);
            if(!boolArg(command, 3))
                index = partyList.size() - 1 + index;
            findEntity(index).visible = boolArg(command, 2);
            break;
        }

        case 'D':
            enterBattle(argAt(command, 1));
            break;

        case 'E':
            removeContactEntity();
            break;

        case 'F':
            // One-shot: savedEncountersOn takes the previous encountersOn value, and encountersOn is
            // cleared.
            savedEncountersOn = encountersOn;
            if(savedEncountersOn)
                encountersOn = false;
            moverId = 0;
            startMove(directionCode(argAt(command, 1).toLowerCase()), intArg(command, 2));
            break;

        case 'H':
            beginLoading(argAt(command, 1));
            break;

        case 'I':
            restoreSavedState();
            account.reset();
            break;

        case 'J':
            loadStep = (byte)intArg(command, 1);
            performAction();
            break;

        case 'K':
        {
            int index = intArg(command, 1);
            if(!boolArg(command, 3))
                index = partyList.size() - 1 + index;
            findEntity(index).dialogText = argAt(command, 2);
            break;
        }

        case 'L':
        {
            int index = intArg(command, 1);
            if(!boolArg(command, 3))
                index = partyList.size() - 1 + index;
            findEntity(index).eventLabel = argAt(command, 2).trim();
            break;
        }

        case 'M':
            loadLevel(argAt(command, 1));
            break;

        case 'N':
            learnSkill((byte)intArg(command, 1), (byte)intArg(command, 2), boolArg(command, 3));
            break;

        case 'O':
            addItem((byte)intArg(command, 1), boolArg(command, 2));
            break;

        case 'P':
            spotlightOn = boolArg(command, 1);
            maskCornerImage = resourceLoader.loadImage("/mk.i");
            break;

        case 'Q':
            // Argument 1 is both the length and element 0. "Q3,7,8,9" gives {3, 7, 8} and
            // chapterIndex 4.
            dataBytes = new byte[intArg(command, 1)];
            for(int k = 0; k < dataBytes.length; k++)
                dataBytes[k] = (byte)intArg(command, k + 1);

            chapterIndex = intArg(command, 1) + 1;
            break;

        case 'R':
            questionText = argAt(command, 1);
            answerLabels = new String[intArg(command, 2)];
            // Labels start at argument 3, after the city name and the count.
            for(int i = 0; i < answerLabels.length; i++)
                answerLabels[i] = argAt(command, i + 3);

            幻觉加载();
            break;

        case 'S':
            placeHeroAt(intArg(command, 1), intArg(command, 2));
            break;

        case 'U':
            saveGame();
            return;

        case 'V':
            restorePartyHp(intArg(command, 1));
            break;

        case 'W':
        {
            int delay = intArg(command, 1);
            // Zero, negative or missing delays fall back to 1000.
            if(delay <= 0)
                delay = 1000;
            showDialog("", delay);
            break;
        }

        case 'X':
            canRetreat = false;
            break;

        case 'Y':
        {
            groupMoveIds = null;
            int count = intArg(command, 1);
            // Layout is count, then count values, then direction, then one int. "Y2,5,6,u,3" gives
            // groupMoveIds {5, 6}, direction 'u' and 3.
            groupMoveIds = new int[count];
            for(int i = 0; i < count; i++)
                groupMoveIds[i] = intArg(command, i + 2);

            set操作编号(directionCode(argAt(command, count + 2).toLowerCase()), intArg(command, count + 3));
            break;
        }

        case 'Z':
            fbgName = argAt(command, 1);
            break;

        case '[':
        {
            String flagName = argAt(command, 1);
            if(indexOfName(flagName) == -1)
                break;
            // Math.abs maps a negative remainder to a positive one, so the result lies in 0..n-1.
            // With n = 6 it is 0 to 5.
            flagTable[indexOfName(flagName)] = Math.abs(random.nextInt() % intArg(command, 2));
            break;
        }

        case '\\':
            // Box coordinates are given in tiles and stored in pixels.
            boxLeft = intArg(command, 1) * tileWidth;
            boxTop = intArg(command, 2) * tileHeight;
            bombBoxWidth = intArg(command, 3) * tileWidth;
            bombBoxHeight = intArg(command, 4) * tileHeight;
            fileName = argAt(command, 5);
            // Loaded once and then kept across later '\' commands.
            if(bombImages == null)
                bombImages = splitImage(levelLoader.loadImage("/bomb.i"), 25, 25, -1);
            break;

        case '^':
            setCursorIcon(intArg(command, 1), argAt(command, 2), intArg(command, 3), intArg(command, 4), intArg(command, 5), intArg(command, 6), intArg(command, 7));
            break;

        case '_':
            bgMusic.play();
            break;

        case '`':
        {
            int count = intArg(command, 1);
            storyTexts = new String[count];
            storyCharsShown = new int[count];
            for(int k = 0; k < count; k++)
                storyTexts[k] = argAt(command, k + 2);

            break;
        }

        case 'b':
        {
            int count = intArg(command, 1);
            if(count > 0)
            {
                storyImageNames = new String[count];
                storyImageFrames = new int[count];
                int k = 0;
                // Arguments come in text,value pairs from argument 2 onward, as in
                // "b2,Yes,1,No,0". A count of zero or less keeps the previous arrays.
                for(int i = 0; i < storyImageNames.length; i++)
                {
                    storyImageNames[i] = argAt(command, k + 2);
                    storyImageFrames[i] = intArg(command, k + 3);
                    k += 2;
                }

            }
            break;
        }

        case 'c':
        {
            int index = intArg(command, 1);
            if(!boolArg(command, 3))
                index = partyList.size() - 1 + index;
            findEntity(index).actionType = intArg(command, 2);
            break;
        }

        case 'd':
            setInParty(intArg(command, 1), boolArg(command, 2));
            break;

        case 'e':
        {
            int count = intArg(command, 1);
            enemyTypes = new int[count];
            for(int i = 0; i < count; i++)
                enemyTypes[i] = intArg(command, i + 2);

            break;
        }

        case 'f':
        {
            boolean enable = boolArg(command, 1);
            encounterMinSteps = intArg(command, 2);
            timer = intArg(command, 3);
            if(enable)
            {
                encountersOn = true;
                break;
            }
            encountersOn = false;
            break;
        }

        case 'g':
            spawnEntityAt(intArg(command, 1), directionCode(argAt(command, 2).toLowerCase()), intArg(command, 3), intArg(command, 4), intArg(command, 5), intArg(command, 6), argAt(command, 7));
            break;

        case 'h':
            setRingIcon(intArg(command, 1), boolArg(command, 2));
            break;

        case 'i':
            initRing(intArg(command, 1), intArg(command, 2), intArg(command, 3), intArg(command, 4), argAt(command, 5), argAt(command, 6));
            break;

        case 'j':
            spawnParticles(intArg(command, 1), intArg(command, 1), intArg(command, 1), intArg(command, 1), 0, 0, false);
            break;

        case 'k':
            cloudIndex--;
            // cloudIndex cycles downward through 0..6.
            if(cloudIndex < 0)
                cloudIndex = 6;
            pendingIndex = intArg(command, 1);
            findEntity(partyList.size() - 1 + pendingIndex).direction = 6;
            facingResetPending = true;
            facingResetDelay = 2;
            break;

        case 'l':
            cycleDigit(cloudIndex, intArg(command, 1));
            break;

        case 'm':
            resetSlots();
            break;

        case 'n':
            maxShake = intArg(command, 1);
            shakeCount = 0;
            shakeActive = true;
            break;

        case 'o':
            radarTargetX = intArg(command, 1);
            radarTargetY = intArg(command, 2);
            radarShown = boolArg(command, 3);
            radarImage = resourceLoader.loadImage("/q.i");
            break;

        case 'p':
            darkAlpha = intArg(command, 1);
            darkAlphaLimit = intArg(command, 2);
            moonShown = boolArg(command, 3);
            moonImage = levelLoader.loadImage("/moon.i");
            break;

        case 'q':
        {
            keysLocked = true;
            scriptState = 4;
            int index = intArg(command, 1);
            if(!boolArg(command, 3))
                index = partyList.size() - 1 + index;
            emoteTarget = (byte)index;
            emoteType = (byte)intArg(command, 2);
            加载说话动画();
            emotePlaying = true;
            emoteDelay = 0;
            emoteLoops = 0;
            emoteFrame = 0;
            break;
        }

        case 'r':
            questText = argAt(command, 1);
            break;

        case 's':
            particleBurstsOn = true;
            break;

        case 't':
        {
            int index = partyList.size() - 1 + intArg(command, 1);
            ((Sprite2)entityList.get(index)).direction = (byte)directionCode(argAt(command, 2).toLowerCase());
            ((Sprite2)entityList.get(index)).stepLimit = intArg(command, 3);
            break;
        }

        case 'u':
            switchImages = splitImage(levelLoader.loadImage("/key.i"), 26, 14, -1);
            charImages = splitImage(levelLoader.loadImage("/x.i"), 16, 16, -1);
            fileName = argAt(command, 1);
            break;

        case 'v':
            itemNamesText = new String[intArg(command, 1)];
            for(int i = 0; i < itemNamesText.length; i++)
                itemNamesText[i] = argAt(command, i + 2);

            break;

        case 'w':
            itemInfoText = new String[intArg(command, 1)];
            for(int i = 0; i < itemInfoText.length; i++)
                itemInfoText[i] = argAt(command, i + 2);

            break;

        case 'x':
            bombUnlocked = 1;
            scriptedBomb = true;
            bombScript = argAt(command, 1);
            addItem((byte)29, false);
            break;

        case 'y':
            // Slot 0 images are dropped and collected before the three rank images load again,
            // which keeps peak memory lower. sheetNumbers needs at least 3 entries.
            frameSets[0] = null;
            armorImages[0] = null;
            iconImages2[0] = null;
            System.gc();
            for(int k = 0; k < 3; k++)
                setRankImage(k, sheetNumbers[k], false);

            mapLoading = false;
            break;

        case 'z':
            escortCount = intArg(command, 1);
            break;

        case '{':
            // Created lazily and then reused. Command '3' resets it to null.
            if(weatherEffect == null)
                weatherEffect = new WeatherEffect();
            weatherMode = (byte)intArg(command, 1);
            weatherEffect.setMode(weatherMode);
            break;

        case '|':
            showYesNoMessage(argAt(command, 1));
            break;

        case '}':
            setRankImage(intArg(command, 1), intArg(command, 2), true);
            break;

        case '~':
            spawnShot(argAt(command, 1), intArg(command, 2), intArg(command, 3));
            break;

        case '\u007f':
            keysLocked = true;
            scriptState = 4;
            if(boolArg(command, 1))
                letterboxIn = true;
            else
                letterboxOut = true;
            letterboxOn = true;
            showMap = false;
            break;

        default:
            // Reached for any unhandled command character. Characters '5', 'G', 'T', ']' and 'a'
            // are deliberately ignored.
            System.out.println("CER");
            break;
        }
    }

    public void startExplosion(int x, int y)
    {
        // Takes the first free slot. When all slotCount slots are used, slot stays 0 and slot 0 is
        // overwritten.
        int slot = 0;
        for(int i = 0; i < slotCount; i++)
            if(!slotUsed[i])
            {
                slot = i;
                break;
            }

        bombX[slot] = x;
        bombY[slot] = y;
        bombFrame[slot] = 0;
        slotUsed[slot] = true;
    }

    public int directionCode(String letter)
    {
        // Mapping is u=3, d=1, l=2, r=4, and any other text gives 1. Matching is case-sensitive,
        // which is why callers lowercase first.
        int code = 1;
        if(letter.compareTo("u") == 0)
            code = 3;
        else
        if(letter.compareTo("d") == 0)
            code = 1;
        else
        if(letter.compareTo("l") == 0)
            code = 2;
        else
        if(letter.compareTo("r") == 0)
            code = 4;
        return code;
    }

    // Compares two values; ']' stands for >= and '[' for <=.
    public final boolean evaluateComparison(String comparison)
    {
        // The search follows this list order, so '<' is tested before the others. '!' means != and
        // is a single character, as in "hp!0".
        String operators[] = {
            "<", "=", ">", "!", "]", "["
        };
        int op = 0;
        int opIndex = 0;
        for(int k = 0; k < operators.length; k++)
        {
            opIndex = comparison.indexOf(operators[k]);
            if(opIndex >= 0)
            {
                op = k;
                break;
            }
        }

        if(opIndex < 0)
            return false;
        // Only the left side is looked up as a name; a literal there counts as 0. The right side
        // falls back to a literal, so "gold]100" means gold >= 100.
        int left = valueOfName(comparison.substring(0, opIndex));
        String rightText = comparison.substring(opIndex + 1, comparison.length());
        int right = valueOfName(rightText);
        if(valueOfName(rightText) == 0)
            right = parseIntSafe(comparison.substring(opIndex + 1, comparison.length()));
        switch(op)
        {
        case 0:
            return left < right;

        case 1:
            return left == right;

        case 2:
            return left > right;

        case 3:
            return left != right;

        case 4:
            return left >= right;

        case 5:
            return left <= right;

        default:
            return true;
        }
    }

    public final boolean evaluateCondition(String condition)
    {
        int andIndex = condition.indexOf("&&");
        int orIndex = condition.indexOf("||");
        String leftPart = "";
        String rightPart = "";
        // Only one && or || is handled, and && wins when both appear. An operator at index 0 is
        // ignored.
        if(andIndex > 0 || orIndex > 0)
        {
            int split = andIndex > 0 ? andIndex : orIndex;
            // The character just before the operator is dropped, so write a space there: "a>1 &&
            // b<2".
            leftPart = condition.substring(0, split - 1).trim();
            rightPart = condition.substring(split + 2, condition.length()).trim();
        }
        if(andIndex > 0)
            return evaluateComparison(leftPart) && evaluateComparison(rightPart);
        if(orIndex > 0)
            return evaluateComparison(leftPart) || evaluateComparison(rightPart);
        return evaluateComparison(condition);
    }

    public final void seekLabel(String label)
    {
        // Case-insensitive, and the first matching label wins. An unknown label leaves the
        // position unchanged. The label line itself is skipped by stepScript's increment.
        for(int i = 0; i < scriptLines.size(); i++)
        {
            String lineText = ((String)scriptLines.get(i)).toLowerCase();
            label = label.toLowerCase();
            if(lineText.compareTo((new StringBuffer()).append(label).append(":").toString()) != 0)
                continue;
            scriptPos = i;
            break;
        }

    }

    public final int indexOfName(String name)
    {
        // Only the first entryCount names are searched, so recordKeys needs at least that many
        // entries.
        for(int i = 0; i < entryCount; i++)
            if(recordKeys[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0)
                return i;

        return -1;
    }

    public final int valueOfName(String name)
    {
        for(int i = 0; i < entryCount; i++)
            if(recordKeys[i].toLowerCase().compareTo(name.toLowerCase()) == 0)
                return flagTable[i];

        return 0;
    }

    // Returns the argIndex-th comma separated argument after the command character, or null.
    public final String argAt(String command, int argIndex)
    {
        try
        {
            String args = new String(command.substring(1, command.length()).trim());
            // Gives null when nothing follows the command character. An index past the last
            // argument also ends as null, through the caught exception.
            if(args.length() <= 0)
                return null;
            // The appended comma terminates the last argument. Arguments are 1-based: "Xa,b" gives
            // "a" for 1 and "b" for 2.
            return splitPart((new StringBuffer()).append(args).append(",").toString(), argIndex, ",");
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    public final boolean boolArg(String command, int argIndex)
    {
        try
        {
            // Only "true" in any letter case counts as true. Missing or other text gives false.
            String arg = argAt(command, argIndex).toLowerCase();
            if(arg.compareTo("true") == 0)
                return true;
        }
        catch(Exception _ex) { }
        return false;
    }

    public final int intArg(String command, int argIndex)
    {
        try
        {
            String arg = argAt(command, argIndex).trim();
            // A variable name takes precedence over a literal. A missing argument yields 0.
            if(indexOfName(arg) >= 0)
                return valueOfName(arg);
            return parseIntSafe(argAt(command, argIndex));
        }
        catch(Exception _ex)
        {
            return 0;
        }
    }

    public final void stepScript()
    {
        // Runs at most one line per call, and only in scriptState 3.
        if(scriptState != 3)
            return;
        if(scriptPos < scriptLines.size())
        {
            runCommand((String)scriptLines.get(scriptPos));
            // Incremented after the command, so jumps land on the line after the one they set.
            scriptPos++;
        } else
        {
            // At the end of the script, lines are released and scriptState changes to 5.
            scriptState = 5;
            scriptLines.clear();
            loadLineCount = 0;
            System.gc();
        }
    }

    public void setScriptState(int state)
    {
        scriptState = state;
    }

    // Returns the partIndex-th (1-based) part of text separated by separator.
    public static String splitPart(String text, int partIndex, String separator)
    {
        // splitPart("a,b,c,", 2, ",") returns "b".
        int start = partStart(text, partIndex, separator);
        int end = partEnd(text, partIndex, separator);
        return new String(text.substring(start, end));
    }

    public static int partStart(String text, int partIndex, String separator)
    {
        // Returns -1 when text has fewer than partIndex - 1 separators. The substring in splitPart then
        // throws.
        if(partIndex == 1)
            return 0;
        int pos = 0;
        int part = 1;
        do
        {
            pos = text.indexOf(separator, pos);
            part++;
            if(pos == -1)
                return -1;
            pos += separator.length();
        } while(part != partIndex);
        return pos;
    }

    public static int partEnd(String text, int partIndex, String separator)
    {
        int part = 0;
        int pos = 0;
        do
        {
            // With no partIndex-th separator, the part runs to the end of text.
            if((pos = text.indexOf(separator, pos)) == -1)
                return text.length();
            part++;
            if(part == partIndex)
                return pos;
            pos += separator.length();
        } while(true);
    }

    public static int parseIntSafe(String text)
    {
        try
        {
            // null or non-numeric text gives 0, as does text with surrounding spaces.
            return Integer.valueOf(text).intValue();
        }
        catch(Exception _ex)
        {
            return 0;
        }
    }

    public static String decodeUtf8(byte bytes[], int offset, int length)
    {
        char chars[] = new char[length * 2];
        int pos = 0;
        int count = 0;
        while(pos < length)
            try
            {
                char ch;
                // The high bit marks a multi-byte sequence, and bit 0x20 selects the three-byte
                // form over the two-byte one.
                if((bytes[pos + offset] & 0x80) != 0)
                {
                    if((bytes[pos + offset] & 0x20) != 0)
                    {
                        // For example, 0xE4 0xBD 0xA0 gives (0x4 << 12) + (0x3D << 6) + 0x20 =
                        // 0x4F60.
                        ch = (char)((char)((char)((bytes[pos + offset] & 0xf) << 12) + ((char)(bytes[pos + 1 + offset] & 0x3f) << 6)) + (bytes[pos + 2 + offset] & 0x3f));
                        pos += 3;
                    } else
                    {
                        ch = (char)((char)((bytes[pos + offset] & 0x1f) << 6) + (bytes[pos + 1 + offset] & 0x3f));
                        pos += 2;
                    }
                } else
                {
                    ch = (char)bytes[pos + offset];
                    pos++;
                }
                chars[count++] = ch;
            }
            catch(Exception _ex) { }

        return new String(chars, 1, count - 1);
    }

    public static int readInt32(byte bytes[])
    {
        // Big-endian over the first four bytes: {0, 0, 1, 2} gives 258. Masking with 0xff stops
        // sign extension of negative bytes.
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

	// Draws a framed panel from the nine border tiles in borderTiles.
	public static void drawPanel(final Graphics graphics, final int x, final int y, int width, int height, final boolean filled) {
		// With filling on, the size is raised to at least 8 by 16 before the black interior is
		// drawn, inset 2 pixels on each side.
		if (filled) {
			if (width < 8) {
				width = 8;
			}
			if (height < 16) {
				height = 16;
			}
			graphics.setColor(0);
			graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
		}
		graphics.setClip(x - 3, y, width - 4, height);
		// One tile more than the width needs is drawn, and the clip trims the overshoot.
		for (int i = 0; i < width / GameUtil.borderTiles[1].getWidth() + 1; ++i) {
			drawImage(graphics, GameUtil.borderTiles[1], x + GameUtil.borderTiles[1].getWidth() * i + 4, y);
			drawImage(graphics, GameUtil.borderTiles[7], x + GameUtil.borderTiles[1].getWidth() * i + 4, y + height - GameUtil.borderTiles[7].getHeight());
		}
		// Side edges and corners are only drawn when both sides exceed 8 pixels.
		if (width > 8 && height > 8) {
			graphics.setClip(x, y + 3, width, height - 6);
			for (int j = 0; j < height / GameUtil.borderTiles[3].getHeight() + 1; ++j) {
				drawImage(graphics, GameUtil.borderTiles[3], x, y + GameUtil.borderTiles[3].getHeight() * j);
				drawImage(graphics, GameUtil.borderTiles[5], x + width - GameUtil.borderTiles[5].getWidth(), y + GameUtil.borderTiles[5].getHeight() * j);
			}
		}
		if (width > 8 && height > 8) {
			graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
			drawImage(graphics, GameUtil.borderTiles[0], x, y);
			drawImage(graphics, GameUtil.borderTiles[2], x + width - GameUtil.borderTiles[2].getWidth(), y);
			drawImage(graphics, GameUtil.borderTiles[6], x, y + height - GameUtil.borderTiles[6].getHeight());
			drawImage(graphics, GameUtil.borderTiles[8], x + width - GameUtil.borderTiles[8].getWidth(), y + height - GameUtil.borderTiles[8].getHeight());
		}
	}

	// Splits a '|'-separated text into alternating entries of the two arrays.
	private void loadStringPairs(final String key, final int count, final String[] names, final String[] details) {
		String text = null;
		// levelLoader is asked first when present, and resourceLoader is only a fallback. The key
		// must resolve in one of them before the loop reads its length.
		if (GameUtil.levelLoader != null) {
			text = GameUtil.levelLoader.readText(key);
		}
		if (text == null) {
			text = GameUtil.resourceLoader.readText(key);
		}
		int piece = 0;
		int beginIndex = 0;
		// Only text ending in '|' is stored, so anything after the last '|' is dropped. Even
		// pieces go to names and odd pieces to details, so "a|b|c|d|" fills names with a, c and
		// details with b, d.
		for (int j = 0; j < text.length(); ++j) {
			if (text.charAt(j) == '|') {
				if (piece % 2 == 0) {
					names[piece / 2] = new String(text.substring(beginIndex, j));
				} else {
					details[piece / 2] = new String(text.substring(beginIndex, j));
				}
				++piece;
				beginIndex = j + 1;
			}
		}
	}

	// Reads a big-endian 16-bit value from the table.
	public static int readItemData(final int row, final int column) {
		// The offset is row times a stride of itemRowStride cells, plus column, plus one cell,
		// with cellSize bytes per cell. With the defaults (10, 2), row=1, column=2 reads bytes 26 and
		// 27. The high byte keeps its sign, so results span -32768..32767.
		final int offset = row * GameUtil.itemRowStride * GameUtil.cellSize + column * GameUtil.cellSize + 1 * GameUtil.cellSize;
		return GameUtil.itemData[offset] << 8 | (GameUtil.itemData[offset + 1] & 0xFF);
	}

	/**
	 * Same layout as readItemData, but the row stride is skillRowStride (6) cells, so row=1, column=2 reads bytes
	 * 18 and 19 of skillData.
	 */
	public static int readSkillData(final int row, final int column) {
		final int offset = row * GameUtil.skillRowStride * GameUtil.cellSize + column * GameUtil.cellSize + GameUtil.cellSize;
		return GameUtil.skillData[offset] << 8 | (GameUtil.skillData[offset + 1] & 0xFF);
	}

	/**
	 * Same layout as readItemData, but the row stride is spriteRowStride (18) cells, so row=1, column=2 reads
	 * bytes 42 and 43 of spriteData.
	 */
	public static int readSpriteData(final int row, final int column) {
		final int offset = row * GameUtil.spriteRowStride * GameUtil.cellSize + column * GameUtil.cellSize + GameUtil.cellSize;
		return GameUtil.spriteData[offset] << 8 | (GameUtil.spriteData[offset + 1] & 0xFF);
	}

	public void clearSelection(final boolean onAllies) {
		if (onAllies) {
			// A learnedSkills entry of 1 acts on all allies, so every ally highlight is cleared.
			// Otherwise only the current one is.
			if (this.learnedSkills[GameUtil.allies[this.readyAllies[0]].type][this.skillMenu.getSelectedIndex()] == 1) {
				for (int i = 0; i < GameUtil.allies.length; ++i) {
					GameUtil.allies[i].targeted = false;
				}
			} else {
				GameUtil.allies[this.allyTarget].targeted = false;
			}
		} else if (this.multiSelect) {
			for (int j = 0; j < GameUtil.enemies.length; ++j) {
				GameUtil.enemies[j].targeted = false;
			}
		} else {
			GameUtil.enemies[this.allyTarget].targeted = false;
		}
		// -1 marks "no unit chosen"; targetFirstEnemy and moveSelection test for it.
		this.allyTarget = -1;
	}

	public void targetFirstEnemy() {
		GameUtil.keysLocked = true;
		if (this.allyTarget == -1) {
			boolean searching = true;
			int enemyIndex = 0;
			// This loop only ends when it finds an enemy that is not dead, so at least one
			// must exist.
			while (searching) {
				if (!GameUtil.enemies[enemyIndex].dead) {
					GameUtil.enemies[enemyIndex].targeted = true;
					this.allyTarget = enemyIndex;
					searching = false;
				} else if (++enemyIndex > GameUtil.enemies.length - 1) {
					enemyIndex = 0;
				}
			}
			this.actionMenu.selectable = false;
			this.actionMenu.activate();
			GameUtil.keysLocked = false;
		}
	}

	public void placeHeroOnTarget() {
		final int targetX = this.columnIndex * this.tileWidth;
		final int targetY = this.rowIndex * this.tileHeight;
		// Setting all 16 history entries to one point collapses the trail onto the new cursor
		// cell. positionHistory needs at least 16 rows.
		for (int i = 0; i < 16; ++i) {
			this.positionHistory[i][0] = targetX;
			this.positionHistory[i][1] = targetY;
			this.positionHistory[i][2] = this.heroFacing;
		}
		GameUtil.hero.mapX = targetX;
		GameUtil.hero.mapY = targetY;
		this.repaint();
	}

	public void showOptionsMenu() {
		this.optionsMenu = new SelectionGrid(null, colorMenuLabels, 0, 0, 6, 1, 76);
		this.updateSoundLabel();
		this.optionsMenu.centerVertically();
		this.optionsMenu.centerHorizontally();
		this.optionsMenu.cellWidth = 115;
		this.optionsMenu.activate();
		gameState = 75;
	}

	public void showYesNoMessage(final String message) {
		this.setScriptState(4);
		GameUtil.messageBoxLines = wrapText(message, screenWidth - 20);
		this.messageMenu = new SelectionGrid(null, GameUtil.messageBoxLines, 0, 0, 1, 1, 20);
		this.messageMenu.centerVertically();
		this.messageMenu.centerHorizontally();
		this.messageMenu.cellWidth = 115;
		this.messageMenu.activate();
		this.messageMenu.selectable = false;
		this.messageYesNoMenu = new SelectionGrid(null, GameUtil.yesNoLabels, (GameUtil.screenWidth - this.messageMenu.getPanelWidth()) / 2, (GameUtil.screenHeight - this.messageMenu.getPanelHeight()) / 2 + 32, 2, 1, 20);
		this.messageYesNoMenu.cellWidth = 115;
		this.messageYesNoMenu.activate();
		gameState = 76;
	}

	// Draws the alpha/red/green/blue gradient bars with a marker at each current level.
	public void drawColorPicker(final Graphics graphics, final int x, final int y) {
		final int barSpacing = 20;
		int level = 0;
		for (int i = 0; i < 4; ++i) {
			int stripX = x;
			final int barY = y + i * barSpacing;
			// j runs 0..248 in steps of 8, giving 32 strips of 2 pixels, so each bar is 64 pixels
			// wide. Bars are 20 pixels apart.
			for (int j = 0; j < 255; j += 8) {
				switch (i) {
				case 0: {
					graphics.setColor(255 - j, 255 - j, 255 - j);
					level = GameUtil.alphaLevel;
					break;
				}
				case 1: {
					graphics.setColor(j, 0, 0);
					level = GameUtil.redLevel;
					break;
				}
				case 2: {
					graphics.setColor(0, j, 0);
					level = GameUtil.greenLevel;
					break;
				}
				case 3: {
					graphics.setColor(0, 0, j);
					level = GameUtil.blueLevel;
					break;
				}
				}
				graphics.fillRect(stripX, barY, 2, 8);
				stripX += 2;
			}
			// The marker sits at level/8*2 pixels, minus 2 to center it. The default alphaLevel
			// 133 gives 16*2-2 = 30.
			graphics.drawImage(GameUtil.promptArrowImage, x + level / 8 * 2 - 2, barY - 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Moves the highlight to the previous (-1) or next (-2) entry that is not dead.
	public void moveSelection(final Sprite2[] units, final int keyCode) {
		// Nothing moves while no unit is chosen. -1 steps back and -2 steps forward, both
		// wrapping. At least one entry must not be dead or the loop never ends.
		if (this.allyTarget >= 0) {
			switch (keyCode) {
			case -1: {
				units[this.allyTarget].targeted = false;
				boolean searching = true;
				while (searching) {
					if (--this.allyTarget < 0) {
						this.allyTarget = units.length - 1;
					}
					if (!units[this.allyTarget].dead) {
						units[this.allyTarget].targeted = true;
						searching = false;
					}
				}
				break;
			}
			case -2: {
				units[this.allyTarget].targeted = false;
				boolean searching = true;
				while (searching) {
					if (++this.allyTarget > units.length - 1) {
						this.allyTarget = 0;
					}
					if (!units[this.allyTarget].dead) {
						units[this.allyTarget].targeted = true;
						searching = false;
					}
				}
				break;
			}
			}
		}
	}

	public void spawnParticles(final int x, final int y, final int count, final int maxLifetime, final int imageMode, final int mode, final boolean hitBurst) {
		String[] imageNames;
		if (hitBurst) {
			imageNames = new String[] { "/h1.i", "/h2.i" };
		} else {
			imageNames = new String[] { "/b1.i", "/b2.i", "/b3.i" };
		}
		Animator animator;
		// With imageMode == 0, one image is picked at random and frames 0..4 are used. Otherwise every
		// image is loaded and only frame 2 is used.
		if (imageMode == 0) {
			// nextInt() % len can be negative; abs keeps the index within 0..len-1.
			final int pick = Math.abs(random.nextInt() % imageNames.length);
			animator = new Animator(GameUtil.resourceLoader.loadImage(imageNames[pick]), count, mode);
			animator.setFrameRange(0, 4);
		} else {
			final Image[] images = new Image[imageNames.length];
			for (int i = 0; i < images.length; ++i) {
				images[i] = GameUtil.resourceLoader.loadImage(imageNames[i]);
			}
			animator = new Animator(images, count, mode);
			animator.setFrameRange(2, 2);
		}
		int spread = 20;
		for (int j = 0; j < count; ++j) {
			int dx = 0;
			int dy = 0;
			int lifetime = 0;
			// The horizontal offset is -19..19. Without hitBurst, the vertical offset is forced to
			// 0..-19, so particles only rise. maxLifetime must not be zero, because it is used as a modulus
			// for the lifetime 0..maxLifetime-1.
			if (!hitBurst) {
				dx = random.nextInt() % spread;
				dy = -1 * Math.abs(random.nextInt() % spread);
				lifetime = Math.abs(random.nextInt() % maxLifetime);
			} else {
				dx = random.nextInt() % spread;
				dy = random.nextInt() % spread;
				lifetime = Math.abs(random.nextInt() % maxLifetime);
			}
			animator.setParticle(j, x, y, dx, dy, lifetime);
		}
		this.activeEffects.add(animator);
	}

	public void removeSelectedSlot() {
		GameUtil.allies[this.readyAllies[0]].targeted = false;
		// The removed unit's kind is marked free again and its allyGauges entry is reset.
		this.allyIdle[GameUtil.allies[this.readyAllies[0]].type] = true;
		GameUtil.allyGauges[GameUtil.allies[this.readyAllies[0]].type] = 0;
		// The loop reads readyAllies[readyAllyTop], so the array must be longer than readyAllyTop. The emptied
		// tail entry becomes -1.
		for (int i = 0; i < this.readyAllyTop; ++i) {
			this.readyAllies[i] = this.readyAllies[i + 1];
		}
		this.readyAllies[this.readyAllyTop] = -1;
		--this.readyAllyTop;
	}

	public String[] getSkillNames(final int unitIndex, int kindIndex) {
		int lastIndex = 0;
		// A kindIndex argument of 0 looks the unit up in partyList by position. Any other value
		// uses allies.
		if (kindIndex == 0) {
			kindIndex = ((Sprite2) GameUtil.partyList.get(unitIndex)).type;
		} else {
			kindIndex = GameUtil.allies[unitIndex].type;
		}
		// lastSkillIndex holds the last valid slot index, so lastIndex+1 labels are built. A negative
		// count returns null.
		lastIndex = this.lastSkillIndex[kindIndex];
		String[] names = null;
		if (lastIndex >= 0) {
			names = new String[lastIndex + 1];
			for (int i = 0; i < lastIndex + 1; ++i) {
				names[i] = GameUtil.skillNameTable[this.learnedSkills[kindIndex][i]];
			}
		}
		return names;
	}

	public void showSkillMenu(final int unitIndex, final int listKind) {
		final String[] optionLabels = this.getSkillNames(unitIndex, listKind);
		(this.skillMenu = new SelectionGrid(null, optionLabels, 20, GameUtil.screenHeight - 93, 4, 1, 74)).activate();
		this.skillMenu.selectable = true;
		this.skillMenu.dragging = true;
		gameState = 32;
		// listKind 0 gets a centered menu that remembers the unit index and goes to state 37. Others
		// stay at the bottom with state 32.
		if (listKind == 0) {
			this.skillMenu.extraTop = 24;
			this.skillMenu.centerHorizontally();
			this.skillMenu.centerVertically();
			this.selectedIndex = unitIndex;
			gameState = 37;
		}
	}

	public void initInfoMenu() {
		GameUtil.numberImage = GameUtil.resourceLoader.loadImage("/num.i");
		this.itemGrid = this.buildItemMenu();
		this.itemGrid.y = GameUtil.panelY;
		this.itemGrid.titleLines = wrapText(" ", GameUtil.screenWidth - 40);
		this.itemGrid.activate();
		this.itemGrid.stopAtEdges = true;
		this.previousState = GameUtil.gameState;
		gameState = 23;
	}

	public void drawInfoPanel(final Graphics graphics) {
		drawPanel(graphics, GameUtil.panelX, GameUtil.panelY, 128, 140, true);
		this.itemGrid.draw(graphics);
		if (GameUtil.usableItemIds[this.itemGrid.getSelectedIndex()] >= 0) {
			graphics.drawString(GameUtil.itemNames[GameUtil.usableItemIds[this.itemGrid.getSelectedIndex()]], GameUtil.panelX + 5, GameUtil.panelY + 5, Graphics.TOP | Graphics.LEFT);
			final String[] descriptionLines = wrapText(GameUtil.itemDescriptions[GameUtil.usableItemIds[this.itemGrid.getSelectedIndex()]], 100);
			for (int i = 0; i < descriptionLines.length; ++i) {
				graphics.drawString(descriptionLines[i], GameUtil.panelX + 10, GameUtil.panelY + 80 + i * 20, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void setInParty(final int spriteId, final boolean join) {
		if (join) {
			final int slot = this.findSlot(spriteId, 1);
			if (slot < 0) {
				return;
			}
			final Sprite2 sprite = (Sprite2) GameUtil.entityList.get(slot);
			sprite.inParty = true;
			final int size = GameUtil.partyList.size();
			if (size > 1) {
				// Keep the pool ordered by kind: insert before the last entry if it sorts after.
				if (((Sprite2) GameUtil.partyList.get(size - 1)).type > sprite.type) {
					final Sprite2 lastSprite = (Sprite2) GameUtil.partyList.get(size - 1);
					GameUtil.partyList.remove(size - 1);
					GameUtil.partyList.add(sprite);
					GameUtil.partyList.add(lastSprite);
				} else {
					GameUtil.partyList.add(GameUtil.entityList.get(slot));
				}
			} else {
				GameUtil.partyList.add(GameUtil.entityList.get(slot));
			}
			// Flags R1 and R2 are set to 2 on equip and to 0 on removal, for spriteId 1 and 2 only.
			if (spriteId == 1) {
				this.setFlag("R1", 2);
			} else if (spriteId == 2) {
				this.setFlag("R2", 2);
			}
		} else {
			final int partySlot = this.findSlot(spriteId, 0);
			if (partySlot < 0) {
				return;
			}
			GameUtil.partyList.remove(partySlot);
			final int entitySlot = this.findSlot(spriteId, 1);
			((Sprite2) GameUtil.entityList.get(entitySlot)).inParty = false;
			((Sprite2) GameUtil.entityList.get(entitySlot)).locked = false;
			if (spriteId == 1) {
				this.setFlag("R1", 0);
			} else if (spriteId == 2) {
				this.setFlag("R2", 0);
			}
		}
	}

	public void setRankImage(final int index, final int sheet, final boolean announce) {
		if (index == sheet) {
			return;
		}
		this.sheetNumbers[index] = sheet;
		((Sprite2) GameUtil.entityList.get(index)).frames = loadCachedImages(GameUtil.resourceLoader, "/r" + sheet + ".i", ((Sprite2) GameUtil.entityList.get(index)).imageW, ((Sprite2) GameUtil.entityList.get(index)).imageH);
		if (announce) {
			this.showDialog("您已经转职啦！", 10000);
			// The burst lands within ±29 pixels of the screen center, raised by 20.
			this.spawnParticles(GameUtil.random.nextInt() % 30 + GameUtil.screenWidth / 2, GameUtil.random.nextInt() % 30 + GameUtil.screenHeight / 2 - 20, 50, 40, 0, 1, false);
		}
	}

	public void showStoryImage(final String imageName, final ResourceLoader resourceLoader) {
		this.backgroundImage = resourceLoader.loadImage(imageName);
		this.storyPageShown = true;
		this.alpha = 0;
	}

	public void setCursorIcon(final int spriteId, final String imageName, final int cellW, final int cellH, final int frameNumber, final int iconState, final int listKind) {
		Image image = GameUtil.resourceLoader.loadImage(imageName);
		if (image == null) {
			image = GameUtil.levelLoader.loadImage(imageName);
		}
		GameUtil.entityIcon = splitImage(image, cellW, cellH, frameNumber - 1)[0];
		((Sprite2) GameUtil.entityList.get(this.findSlot(spriteId, listKind))).iconState = (byte) iconState;
	}

	public void setRingIcon(final int spriteId, final boolean ringOn) {
		final int slot = this.findSlot(spriteId, 0);
		if (slot < 0) {
			return;
		}
		if (ringOn) {
			GameUtil.entityIcon = GameUtil.resourceLoader.loadImage("/" + (spriteId + 1) + ".i");
			((Sprite2) GameUtil.partyList.get(slot)).iconState = -1;
			((Sprite2) GameUtil.partyList.get(slot)).ringOn = true;
		} else {
			((Sprite2) GameUtil.partyList.get(slot)).iconState = 0;
			((Sprite2) GameUtil.partyList.get(slot)).ringOn = false;
		}
	}

	public void initRing(final int spriteId, final int tileX, final int tileY, final int ringSpacing, final String script, final String fileName) {
		this.createEntity(spriteId, 7, tileX, tileY, false, false, script, null);
		this.cloudsOn = true;
		this.fileName = fileName;
		this.ringSpacing = ringSpacing;
		this.ringCenterX = tileX * this.tileWidth;
		this.ringCenterY = tileY * this.tileHeight;
		this.arcColorCodes = new int[7][4];
		for (int i = 0; i < this.arcColorCodes.length; ++i) {
			this.arcColorCodes[i][0] = 0;
		}
		this.ringX = new int[7];
		this.ringY = new int[7];
		this.ringWidths = new int[7];
		this.ringHeights = new int[7];
		this.arcColors = new int[] { 15655136, 13747910, 12102828, 10392467, 8418677, 6248536, 3814709 };
		this.cloudIndex = 7;
		for (int j = 0; j < this.ringX.length; ++j) {
			// Ring j is offset by ringSpacing*(j+1) to the left and up and grows by twice that.
			// With ringCenterX 100 and ringSpacing 4, ringX runs 96, 92 … 72.
			this.ringX[j] = this.ringCenterX - this.ringSpacing * (j + 1);
			this.ringY[j] = this.ringCenterY - this.ringSpacing * (j + 1);
			this.ringWidths[j] = this.arcWidth + this.ringSpacing * 2 * (j + 1);
			this.ringHeights[j] = this.arcHeight + this.ringSpacing * 2 * (j + 1);
		}
	}

	// Splits the value in slot 0 into its hundreds, tens and units digits.
	public void updateDigits(final int arc) {
		// Example: 215 gives 2, 1, 5. Values of 1000 or more overflow the hundreds digit.
		if (arc >= 0) {
			this.arcColorCodes[arc][1] = this.arcColorCodes[arc][0] / 100;
			this.arcColorCodes[arc][2] = (this.arcColorCodes[arc][0] - this.arcColorCodes[arc][1] * 100) / 10;
			this.arcColorCodes[arc][3] = this.arcColorCodes[arc][0] - this.arcColorCodes[arc][1] * 100 - this.arcColorCodes[arc][2] * 10;
		}
	}

	// Cycles one digit through 0..2 and rebuilds the RGB color from the digits.
	public void cycleDigit(final int arc, final int digit) {
		// The digits are refreshed from slot 0 first so the increment starts from the stored
		// value. digit must be 1..3.
		this.updateDigits(arc);
		++this.arcColorCodes[arc][digit];
		// Each digit wraps within 0..2, so brightnessLevels needs at least three entries.
		if (this.arcColorCodes[arc][digit] > 2) {
			this.arcColorCodes[arc][digit] = 0;
		}
		this.arcColorCodes[arc][0] = this.arcColorCodes[arc][1] * 100 + this.arcColorCodes[arc][2] * 10 + this.arcColorCodes[arc][3];
		final int[] channels = new int[3];
		for (int i = 0; i < channels.length; ++i) {
			// Digit 1 goes to bits 16..23, digit 2 to bits 8..15 and digit 3 to bits 0..7. Digits
			// 2,1,0 give brightnessLevels[2]<<16 | brightnessLevels[1]<<8 | brightnessLevels[0].
			channels[i] = this.brightnessLevels[this.arcColorCodes[arc][i + 1]] << (channels.length - 1 - i) * 8;
		}
		int color = 0;
		for (int j = 0; j < channels.length; ++j) {
			color |= channels[j];
		}
		this.arcColors[arc] = color;
	}

	public void initDrawState() {
		this.effectPlaying = true;
		this.pieceSteps = new int[7];
		this.pieceMoving = new boolean[7];
		for (int i = 0; i < 7; ++i) {
			// -1 marks a slot as not yet drawn.
			this.pieceSteps[i] = -1;
			this.pieceMoving[i] = true;
		}
	}

	public void showPauseMenu() {
		final String[] labels = new String[GameUtil.pauseMenuLabels.length];
		for (int i = 0; i < GameUtil.pauseMenuLabels.length; ++i) {
			labels[i] = GameUtil.pauseMenuLabels[i];
		}
		// loadLabel keeps the original second label, so it is restored when saved data exists.
		final String loadLabel = labels[1];
		this.pauseMenu = new SelectionGrid(null, labels, 0, 0, 4, 1, 88);
		this.pauseMenu.centerVertically();
		this.pauseMenu.centerHorizontally();
		if (!this.saveExists) {
			this.pauseMenu.items[1] = "没有记录";
			this.pauseMenu.disabledIndex = 1;
		} else {
			this.pauseMenu.items[1] = loadLabel;
		}
		gameState = 18;
	}

	public void renderBackground() {
		final Graphics graphics = this.backBuffer.getGraphics();
		graphics.setColor(GameUtil.backgroundColor);
		graphics.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
		final int scrollTilesX = this.firstTileX();
		final int scrollTilesY = this.firstTileY();
		final int visibleTilesX = this.getVisibleTilesX();
		for (int visibleTilesY = this.getVisibleTilesY(), i = scrollTilesY; i < scrollTilesY + visibleTilesY; ++i) {
			for (int j = scrollTilesX; j < scrollTilesX + visibleTilesX; ++j) {
				this.drawTile(graphics, j, i, scrollTilesX, scrollTilesY);
			}
		}
		// These record the tile origin that backBuffer was drawn for.
		this.lastX = scrollTilesX;
		this.lastY = scrollTilesY;
	}

	public void resetSlots() {
		this.initDrawState();
	}

	public void releaseResources() {
		// Once cleared, repeat calls return here and leave canCollect and the other flags untouched.
		if (this.pathMarkerImage == null) {
			return;
		}
		this.pathMarkerImage = null;
		this.switchImages = null;
		this.fireFrames = null;
		this.itemNamesText = null;
		this.itemInfoText = null;
		this.menuY = 0;
		this.switchToggles = 0;
		this.canCollect = true;
		this.onSwitchTile = false;
		this.dirty = false;
		System.gc();
	}

	public SelectionGrid createListMenu(final String[] labels) {
		final SelectionGrid selectionGrid = new SelectionGrid(null, labels, 20, 20, labels.length, 1, 150);
		selectionGrid.centerVertically();
		selectionGrid.centerHorizontally();
		selectionGrid.selectable = false;
		return selectionGrid;
	}

	public Image[] getSelectableImages() {
		int count = 0;
		for (int i = 0; i < GameUtil.inventoryCounts.length; ++i) {
			GameUtil.usableItemIds[i] = -1;
			// A kind qualifies only if its table value for itemKindColumn is at least 5 and its count
			// is above zero. usableItemIds is reset as the scan goes.
			if (readItemData(i, this.itemKindColumn) >= 5 && GameUtil.inventoryCounts[i] > 0) {
				GameUtil.usableItemIds[count] = (byte) i;
				++count;
			}
		}
		Image[] images = null;
		if (count > 0) {
			images = new Image[count];
			// The 16x16 icon sheet is cut once and cached in frameSets[1]. Null is returned
			// when nothing qualifies.
			if (this.frameSets[1] == null) {
				this.frameSets[1] = splitImage(GameUtil.resourceLoader.loadImage("/arm.i"), 16, 16, -1);
			}
			int imageIndex = 0;
			for (int j = GameUtil.usableItemIds[0]; j < GameUtil.inventoryCounts.length; ++j) {
				if (readItemData(j, this.itemKindColumn) >= 5 && GameUtil.inventoryCounts[j] > 0) {
					images[imageIndex] = this.frameSets[1][j];
					++imageIndex;
				}
			}
		}
		return images;
	}

	public void shiftPositionHistory() {
		// Entry 0 is always the newest hero position, and the oldest entry falls off the end.
		for (int i = this.positionHistory.length - 1; i > 0; --i) {
			this.positionHistory[i][0] = this.positionHistory[i - 1][0];
			this.positionHistory[i][1] = this.positionHistory[i - 1][1];
			this.positionHistory[i][2] = this.positionHistory[i - 1][2];
		}
		this.positionHistory[0][0] = GameUtil.hero.mapX;
		this.positionHistory[0][1] = GameUtil.hero.mapY;
		this.positionHistory[0][2] = GameUtil.hero.direction;
	}

	public boolean hasUsableItem() {
		boolean found = false;
		for (int i = 0; i < GameUtil.inventoryCounts.length; ++i) {
			if (readItemData(i, this.itemKindColumn) >= 5 && GameUtil.inventoryCounts[i] > 0) {
				found = true;
			}
		}
		return found;
	}

	public void loadFromFile(final String scriptName) {
		if (scriptName != null) {
			this.loadScriptFile(GameUtil.levelLoader, scriptName);
		}
		System.gc();
	}

	public boolean hasSavedRecords() {
		RecordStore recordStore = null;
		boolean found = false;
		try {
			for (int i = 0; i < 3; ++i) {
				// Passing true creates any missing store, so checking also makes empty stores. The
				// first non-empty store among the three ends the search with true.
				recordStore = RecordStore.openRecordStore(this.saveStoreNames[i], true);
				if (recordStore.getNumRecords() > 0) {
					found = true;
					recordStore.closeRecordStore();
					recordStore = null;
					System.gc();
					return found;
				}
				found = false;
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return found;
	}

	// Sprite drawing, scrolling text, the message board screens, save and load slots,
	// arrow and radar drawing, the letterbox effect and starting and stopping cut-scenes (CG).

	public void drawSprite(Graphics g, int id) {
		if (Math.abs(hero.mapX + hero.boxX - effectXs[id]) < 32
				&& Math.abs(hero.mapY + hero.boxY - effectYs[id]) < 32) {

			// Resetting at 23 keeps the index within 0..22.
			if (orbitStep >= 23)
				orbitStep = 0;
			// Near the hero the sprite circles with radius orbitRadius. At orbitStep 3 with
			// radius 20, both offsets are 707*20/1000 = 14 px. orbitStep is shared, so every call
			// advances the same angle.
			g.drawImage(spriteFrames[effectKinds[id]][effectAnimFrame], effectXs[id]
					+ mapOffsetX + cosTable[orbitStep] * orbitRadius / 1000,
					effectYs[id] + mapOffsetY + sinTable[orbitStep]
							* orbitRadius / 1000, Graphics.TOP | Graphics.LEFT);
			orbitStep++;
		} else {

			g.drawImage(spriteFrames[effectKinds[id]][effectAnimFrame], effectXs[id]
					+ mapOffsetX, effectYs[id] + mapOffsetY, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	// 设置滚动文本
	public void setScrollText(String text, int nextAction) {
		// 将滚动文本拆分为数组
		scrollLines = wrapText(text, screenWidth - 35);

		this.scrollNextAction = nextAction;
		// The current state is kept before switching to the scroll screen, state 89.
		previousState = gameState;
		gameState = 89;
	}

	public void onControllerInfo(int type, int value) {
		switch (type) {
		case 0: {
			String text = null;
			switch (networkPhase) {
			case 0:
				text = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
				break;
			case 1:
				text = "读取" + forumMenuLabels[0] + "...";
				break;
			case 2:
				text = "正在发送消息...";
				break;
			case 3:
				text = "正在接收数据...";
				break;
			default:
				break;
			}
			// The long duration keeps the waiting text up until a later callback replaces it.
			showDialog(text, 600000);
			refreshScreen();
			break;
		}
		case 1:
			switch (networkPhase) {
			case 0:
				refreshScreen();
				showDialog("下载完成，保存数据！", 1000);
				break;
			case 1:
				// A result is shown as text. Without one, the code leaves the network screens for
				// state 11.
				if (controller.getResult() != null) {
					showDialog(controller.getResult(), 2000);
					break;
				}
				gameState = 11;
				forumMenu = null;
				pauseMenu = null;
				exitFlag = true;
				break;
			case 2:
				showDialog("消息发送成功！", 1000);
				break;
			case 3:
				showDialog("正在断开网络.", 500);
				showMessages(controller.getResult());
				break;
			default:
				break;
			}
			refreshScreen();
			break;
		case 2:
			if (networkPhase == 0) {
				showDialog("下载进度：" + controller.getProgress() + "%", 1000);
			}
			break;
		case 3:
		// Types 3 and 101 both show the failure, and its close returns to state 11.
		case 101:
			showDialog("连接失败，请重试！", 2000);
			forumMenu = null;
			pauseMenu = null;
			exitFlag = true;
			break;
		default:
			break;
		}
	}

	public void showMessages(String messageText) {
		String text[];
		Form form;

		form = new Form(forumMenuLabels[1]);

		// '|' separates entries. 0x000f423f is 999999, a width no line reaches. A separator
		// follows every second line.
		text = wrapText(messageText.replace('|', '\n'), 0x000f423f);
		for (int i = 0; i < text.length; i++) {
			form.append(text[i] + '\n');
			if (i % 2 == 1) {
				form.append("------------------------\n");
			}
		}

		form.addCommand(backCommand);
		form.addCommand(nextPageCommand);
		form.addCommand(prevPageCommand);

		form.setCommandListener(this);
		GameMidlet.display.setCurrent(form);
	}

	public void sendMessage(String name, String content) {
		// networkPhase is set before the request, so onControllerInfo shows the sending texts.
		networkPhase = 2;
		// connectionMode 0 uses the local URL and anything else the remote one.
		if (connectionMode == 0) {
			controller.request((wapUrl
					+ "c=sendMSG&j="
					+ "8" + "&uname=" + name.trim() + "&msg="
					+ content.trim()).trim());
		} else {
			controller.request((netUrl
					+ "c=sendMSG&j="
					+ "8" + "&uname=" + name.trim() + "&msg="
					+ content.trim()).trim());
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			GameMidlet.display.setCurrent(this);
			forumMenu = null;
			pauseMenu = null;
			gameState = 11;
		} else if (command == sendCommand) {
			if (authorField.getString() != null
					&& messageField.getString() != null) {
				if (authorField.getString().trim().length() > 0
						&& messageField.getString().trim().length() > 0) {
					sendMessage(authorField.getString(), messageField.getString());
					GameMidlet.display.setCurrent(this);
					gameState = 11;
				} else {
					GameMidlet.showAlert("注意", "请将内容填写完整！", null,
							AlertType.WARNING);
				}

			} else {
				GameMidlet.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
			}

		} else if (command == nextPageCommand) {
			pageIndex++;
			networkPhase = 3;
			if (connectionMode == 0) {
				controller.request((wapUrl + "c=getMSG&j="
						+ "8" + "&type=" + forumType + "&rc=5&page="
						+ (pageIndex + 1)).trim());
			} else {
				controller.request((netUrl + "c=getMSG&j="
						+ "8" + "&type=" + forumType + "&rc=5&page="
						+ (pageIndex + 1)).trim());
			}
			gameState = 11;
		} else if (command == prevPageCommand) {
			pageIndex--;
			networkPhase = 3;
			if (connectionMode == 0) {
				controller.request((wapUrl + "c=getMSG&j="
						+ "8" + "&type=" + forumType + "&rc=5&page="
						+ (pageIndex + 1)).trim());
			} else {
				controller.request((netUrl + "c=getMSG&j="
						+ "8" + "&type=" + forumType + "&rc=5&page="
						+ (pageIndex + 1)).trim());
			}
			gameState = 11;
		}
	}

	public void enterSaveMode() {
		initSlots();
		loadSlots();
		// drawSaveScreen checks for 99 to pick the save title.
		gameState = 99;
		selectedSaveSlot = 0;
	}

	public void enterLoadMode() {
		initSlots();
		loadSlots();

		// gameState is read before it is overwritten. A value of 101 leads to 97 and anything else
		// to 98.
		if (gameState == 101)
			gameState = 97;
		else
			gameState = 98;

		selectedSaveSlot = 0;
	}

	public void initSlots() {
		saveInfo = new String[3];
		saveStats = new int[3][];
		saveTimes = new String[3];
	}

	public void releaseSlots() {
		// After this, initSlots must run again before the save screen is drawn or a slot is saved.
		saveInfo = null;
		saveStats = null;
		saveTimes = null;

		System.gc();
	}

	public void saveSlot() {
		try {
			// Creating and closing the store first makes sure it exists, so deleteRecordStore
			// cannot fail on a first save. Deleting then reopening leaves exactly one record,
			// which loadSlots reads as id 1.
			RecordStore.openRecordStore(saveDataNames[selectedSaveSlot], true)
					.closeRecordStore();
			RecordStore.deleteRecordStore(saveDataNames[selectedSaveSlot]);

			ByteArrayOutputStream byteOut = null;
			DataOutputStream dataOut = null;

			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);

			saveTimes[selectedSaveSlot] = currentDateText();
			saveInfo[selectedSaveSlot] = locationName;

			// The record holds two UTF strings, the date and then the guide text, and loadSlots
			// reads them back in that order. A null locationName throws here and is caught, so
			// saveGame is not reached.
			dataOut.writeUTF(saveTimes[selectedSaveSlot]);
			dataOut.writeUTF(saveInfo[selectedSaveSlot]);

			RecordStore recordStore = RecordStore.openRecordStore(
					saveDataNames[selectedSaveSlot], true);

			byte[] tempBytes = byteOut.toByteArray();
			recordStore.addRecord(tempBytes, 0, tempBytes.length);
			recordStore.closeRecordStore();

			byteOut.close();
			dataOut.close();

			byteOut = null;
			dataOut = null;
			System.gc();

			saveGame();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadSlots() {
		try {
			for (int i = 0; i < 3; i++) {
				// Opening with create leaves an empty store for unused slots. Their entries stay
				// null and show as "无存档". Any error stops the loop, so later slots stay null.
				RecordStore recordStore = RecordStore.openRecordStore(
						saveDataNames[i], true);

				if (recordStore.getNumRecords() == 0) {
					recordStore.closeRecordStore();
					continue;
				}
				// In a fresh store the first record id is 1.
				byte[] tempBytes = recordStore.getRecord(1);

				ByteArrayInputStream byteIn = null;
				DataInputStream dataIn = null;

				byteIn = new ByteArrayInputStream(tempBytes);
				dataIn = new DataInputStream(byteIn);

				saveTimes[i] = dataIn.readUTF();
				saveInfo[i] = dataIn.readUTF();

				dataIn.close();
				dataIn = null;

				byteIn.close();
				byteIn = null;

				recordStore.closeRecordStore();
			}

			System.gc();
		} catch (Exception e) {
			System.out.println("LoadMapDate:error");
		}
	}

	public void drawSaveScreen(Graphics g) {
		// This is the number of 16 px tiles per slot. With screenHeight 208 it is (208-32)/16/3 =
		// 3, so each slot is 48 px tall, starting at y=32.
		int tilesPerSlot = ((screenHeight - 32) / 16) / 3;

		g.setColor(0xe2bb93);
		g.fillRect(3, 3, (screenWidth - 6), (screenHeight - 6));

		// Corners 0, 2, 6, 8 and edges 1, 7, 3, 5 form a 3x3 frame set of 16 px tiles.
		g.drawImage(frameTiles[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(frameTiles[2], (screenWidth - 16), 0, Graphics.TOP
				| Graphics.LEFT);
		g.drawImage(frameTiles[6], 0, (screenHeight - 16), Graphics.TOP
				| Graphics.LEFT);
		g.drawImage(frameTiles[8], (screenWidth - 16), (screenHeight - 16), Graphics.TOP
				| Graphics.LEFT);

		for (int i = 0; i < screenWidth / 16 - 2; i++) {
			g.drawImage(frameTiles[1], (16 + 16 * i), 0, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(frameTiles[7], (16 + 16 * i), (screenHeight - 16),
					Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < screenHeight / 16 - 2; i++) {
			g.drawImage(frameTiles[3], 0, (16 + 16 * i), Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(frameTiles[5], (screenWidth - 16), (16 + 16 * i),
					Graphics.TOP | Graphics.LEFT);
		}

		// The selected slot gets a second frame, inset 8 px.
		g.drawImage(frameTiles[0], 8, (32 + selectedSaveSlot * 16 * tilesPerSlot),
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(frameTiles[2], (screenWidth - 24), (32 + selectedSaveSlot * 16
				* tilesPerSlot), Graphics.TOP | Graphics.LEFT);
		g.drawImage(frameTiles[6], 8, (32 + 16 * (tilesPerSlot - 1) + selectedSaveSlot
				* 16 * tilesPerSlot), Graphics.TOP | Graphics.LEFT);
		g.drawImage(frameTiles[8], (screenWidth - 24), (32 + 16
				* (tilesPerSlot - 1) + selectedSaveSlot * 16 * tilesPerSlot),
				Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < (screenWidth - 16) / 16 - 2; i++) {
			g.drawImage(frameTiles[1], (24 + 16 * i), (32 + selectedSaveSlot * 16
					* tilesPerSlot), Graphics.TOP | Graphics.LEFT);
			g.drawImage(frameTiles[7], (24 + 16 * i), (32 + 16
					* (tilesPerSlot - 1) + selectedSaveSlot * 16 * tilesPerSlot),
					Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < tilesPerSlot - 2; i++) {
			g.drawImage(frameTiles[3], 8, (48 + selectedSaveSlot * 16
					* tilesPerSlot + 16 * i), Graphics.TOP | Graphics.LEFT);
			g.drawImage(frameTiles[5], (screenWidth - 24), (48 + selectedSaveSlot * 16
					* tilesPerSlot + 16 * i), Graphics.TOP | Graphics.LEFT);
		}

		int labelWidth = stringWidth("存档一", font);

		g.setColor(0x000000);
		for (int i = 0; i < 3; i++) {
			g.drawString(saveSlotLabels[i], 10, (32 + 16 * (tilesPerSlot / 2) + i
					* 16 * tilesPerSlot), Graphics.TOP | Graphics.LEFT);
			if (saveInfo[i] != null)
				g.drawString(saveInfo[i],
						(15 + labelWidth),
						(32 + 16 * (tilesPerSlot / 2) + i * 16 * tilesPerSlot),
						Graphics.TOP | Graphics.LEFT);
			else
				g.drawString("无存档",
						(15 + labelWidth),
						(32 + 16 * (tilesPerSlot / 2) + i * 16 * tilesPerSlot),
						Graphics.TOP | Graphics.LEFT);
			if (saveTimes[i] != null)
				g.drawString(saveTimes[i], (screenWidth - 80),
						(32 + 16 * (tilesPerSlot / 2) + i * 16 * tilesPerSlot),
						Graphics.TOP | Graphics.LEFT);
		}

		if (gameState == 99)
			g.drawString("保存进度", (screenWidth >> 1), 28, Graphics.HCENTER
					| Graphics.BASELINE);
		else
			g.drawString("读取存档", (screenWidth >> 1), 28, Graphics.HCENTER
					| Graphics.BASELINE);

	}

	public String currentDateText() {
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1.
		return (calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日";
	}

	// 读入箭头图片并清空箭头列表
	public void initArrows() {
		// The images are loaded once, and each call clears all shots.
		if (shotImages == null) {
			try {
				shotImages = splitImage(Image.createImage("/arrow.png"), 10, 10, -1);
			} catch (IOException e) {
				System.out.println("箭头图片未找到");
			}
		}
		if (shots != null) {
			shots = null;
		}
		shotAnim = 0;
	}

	public void spawnShot(String direction, int tileX, int tileY) {
		if (shots == null) {
			// Row 0 is the direction, row 1 the pixel x and row 2 the pixel y. The capacity is
			// fixed at maxShots until initArrows drops the array.
			shots = new int[3][maxShots];
		}
		for (int i = 0; i < maxShots; i++) {
			if (shots[1][i] != 0 || shots[2][i] != 0)
				continue;

			// d=0, l=1, u=2, r=3. Any other name keeps the slot's old direction.
			if (direction.toLowerCase().compareTo("d") == 0) {
				shots[0][i] = 0;
			} else if (direction.toLowerCase().compareTo("l") == 0) {
				shots[0][i] = 1;
			} else if (direction.toLowerCase().compareTo("u") == 0) {
				shots[0][i] = 2;
			} else if (direction.toLowerCase().compareTo("r") == 0) {
				shots[0][i] = 3;
			}

			shots[1][i] = tileX * tileWidth;
			shots[2][i] = tileY * tileHeight;

			break;

		}
	}

	public void drawShots(Graphics g) {
		if (shots == null || shotImages == null)
			return;

		for (int i = 0; i < maxShots; i++) {
			// A slot whose x and y are both 0 counts as empty and ends the loop. Live shots must
			// therefore sit packed from index 0, and a shot spawned at tile (0,0) is never drawn.
			if (shots[1][i] != 0 || shots[2][i] != 0) {
				if (shots[1][i] + mapOffsetX >= 0
						&& shots[1][i] + mapOffsetX <= screenWidth
						&& shots[2][i] + mapOffsetY >= 0
						&& shots[2][i] + mapOffsetY <= screenHeight) {
					if (shots[0][i] == 0 || shots[0][i] == 2) {
						g.drawImage(shotImages[shots[0][i]], shots[1][i]
								+ mapOffsetX, shots[2][i] + mapOffsetY + shotAnim,
								0);
					} else {
						g.drawImage(shotImages[shots[0][i]], shots[1][i]
								+ mapOffsetX + shotAnim, shots[2][i] + mapOffsetY,
								0);
					}
				}
			} else {
				break;
			}

			if (shotAnim % 4 == 0) {
				shotAnim = 0;
			}
		}
		shotAnim++;
	}

	public static final int randomRange(int min, int max) {
		if (min == max)
			return max;
		// The result lies in [min, max). For randomRange(2,5) it is 2, 3 or 4. The min==max check
		// avoids a remainder by zero.
		return Math.abs(random.nextInt() % (max - min)) + min;
	}

	public void drawRadar(Graphics g) {
		fillAlphaRect(g, 0x85000000, screenWidth - screenWidth / 3, 0, screenWidth / 3,
				screenWidth / 3, false);
		Sprite2 entity;
		for (int i = 0; i < entityList.size(); i++) {
			entity = (Sprite2) entityList.get(i);
			// Entity 0 is drawn green and all the others red.
			if (i == 0) {
				g.setColor(0x00ff00);
			} else {
				g.setColor(0xff0000);
			}
			// The scale is map pixels per radar pixel. A 640 px wide map on a 240 px screen gives
			// an 80 px radar, so each radar pixel covers 8 map pixels and x=320 plots at 40. A map
			// smaller than the radar makes the divisor 0.
			if (entity.mapX
					/ ((tileWidth * mapCols) / (screenWidth / 3)) > screenWidth
					/ 3
					|| entity.mapY
							/ ((tileHeight * mapRows) / (screenWidth / 3)) > screenWidth
							/ 3) {
			} else
				g.fillRect(screenWidth - screenWidth / 3 + entity.mapX
						/ ((tileWidth * mapCols) / (screenWidth / 3)), entity.mapY
						/ ((tileHeight * mapRows) / (screenWidth / 3)), 2, 2);
		}
	}

	public void drawLetterbox(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, letterboxHeight);
		g.fillRect(0, (screenHeight - letterboxHeight), screenWidth, letterboxHeight);
		if (letterboxIn) {
			// The bars grow 4 px per frame up to a fifth of the height. With screenHeight 320 that
			// is 64 px after 16 frames.
			if (letterboxHeight < screenHeight / 5) {
				letterboxHeight += 4;
			} else {
				keysLocked = false;
				scriptState = 3;
				letterboxIn = false;
			}
		}
		if (letterboxOut) {
			// The bars shrink to 0 and then the HUD is shown again.
			if (letterboxHeight > 4) {
				letterboxHeight -= 4;
			} else {
				letterboxHeight = 0;
				keysLocked = false;
				scriptState = 3;
				letterboxOut = false;
				letterboxOn = false;
				showMap = true;
			}
		}
	}

	public void loadFbg() {
		if (fbgName != null && fbgEnabled) {
			try {

				fbgImage = Image.createImage("/FBG/" + fbgName + ".png");
			} catch (Exception e) {
				System.out.println("initFBG error");
			}
		}
	}

	public void clearFbg() {
		fbgImage = null;
	}

	public void drawFbg(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (fbgImage != null) {
			the: if (fbgEnabled) {
				// The image is centred 16 px above the middle, over a black fill.
				g.drawImage(fbgImage, screenWidth >> 1, (screenHeight >> 1) - 16,
						Graphics.VCENTER | Graphics.HCENTER);
			} else
				break the;
		}
	}

	public void startCg(String imageFileName, byte fadeInType, byte fadeOutType,
			byte weatherType, String caption, byte textStyle) {

		keysLocked = true; // 进入打开过场动画状态
		scriptState = 4; // 绘图状态为CG状态
		// The banner is only loaded while none is held, so a later start keeps the old image until
		// stopCg clears it.
		if (cgImage == null) // 如果汇幅图片为空的话,就读入图片
		{

			try {
				cgImage = Image.createImage("/" + imageFileName + ".png");
			} catch (Exception e) {
				System.out.println("CG error");
			}
		}
		this.cgFadeInType = fadeInType;
		this.cgFadeOutType = fadeOutType;
		if (weatherEffect == null) {
			weatherEffect = new WeatherEffect(); // 新建效果
		}
		weatherEffect.setMode(weatherType);
		if (caption != null) // 字条文本不为空时按逗号、句号拆分
		{
			int lineCount = 0;
			// 统计分句数量
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < caption.length(); i++) {
				// 65292 and 12290 are the fullwidth comma and the ideographic full stop. Each one
				// ends a line, so text after the last one is dropped, and a string without either
				// gives an empty cgLines.
				if ((caption.charAt(i) == 65292)
						|| (caption.charAt(i) == 12290)) {
					lineCount++;
				}
			}
			cgLines = new String[lineCount];
			int lineIndex = 0;
			for (int i = 0; i < caption.length(); i++) {
				if ((caption.charAt(i) == 65292)
						|| (caption.charAt(i) == 12290)) {
					cgLines[lineIndex] = line.toString();
					line.delete(0, line.length());
					lineIndex++;

				} else {
					line.append(caption.charAt(i));
				}
			}
			cgTextStyle = textStyle;
		}
		cgStepExtra = 0;
		cgStep = 0;
		cgFadingIn = true;
		cgFadingOut = false;
		cgShowingText = false;
		cgWaitingKey = false;

		gameState = 96;
	}

	public void stopCg() // 关闭过场动画,动画计数均为0
	{
		if (cgImage != null) {
			cgImage = null;
		}
		cgStepExtra = 0;
		cgStep = 0;
		// A non-zero weatherMode brings back that weather mode, and 0 drops the effect.
		if (weatherMode != 0) {
			if (weatherEffect == null) {
				weatherEffect = new WeatherEffect(); // 创建天气
			}
			weatherEffect.setMode(weatherMode);
		} else {
			weatherEffect = null;
		}
		gameState = 11;
		scriptState = 3;
		keysLocked = false;
	}

    /**
     * Wraps questionText to the screen width minus 20 in a centred, non-selectable panel, then places
     * the answers 38 pixels below the panel's top. The state before 92 is kept in previousState.
     */
    public void 幻觉加载() {
        this.setScriptState(4);
        messageBoxLines = wrapText(this.questionText, this.screenWidth - 20);
        this.questionPanel = new SelectionGrid(null, messageBoxLines, 0, 0, 5, 1, 100);
        this.questionPanel.centerVertically();
        this.questionPanel.centerHorizontally();
        this.questionPanel.cellWidth = 150;
        this.questionPanel.activate();
        this.questionPanel.selectable = false;
        this.answerMenu = new SelectionGrid(null, this.answerLabels, (this.screenWidth - this.questionPanel.getPanelWidth()) / 2, (this.screenHeight - this.questionPanel.getPanelHeight()) / 2 + 38, this.answerLabels.length, 1, 20);
        this.answerMenu.cellWidth = 150;
        this.answerMenu.activate();
        this.previousState = gameState;
        gameState = 92;
    }

    /**
     * Loads the menu images and enters state 16 with the bar opening from zero height. A load
     * failure is only printed; the state change still happens.
     */
    public void 扫描怪物() {
        try {
            this.menuBorderImages = this.splitImage(Image.createImage("/UI/Menu1.png"), 16, 9, -1);
            this.menuIcons = this.splitImage(Image.createImage("/UI/GameMenu_S.png"), 24, 24, -1);
            this.selectedMenuIcons = this.splitImage(Image.createImage("/UI/GameMenu_B.png"), 32, 32, -1);
        } catch (Exception e) {
            System.out.println("GameMenu Error");
        }

        this.slideOffset = 0;
        this.menuAnimOffset = 0;
        this.selectedMenu = 0;
        this.iconCursor = 0;
        this.menuOpening = true;
        gameState = 16;
    }

    /**
     * Releases what 扫描怪物 loaded. drawGameMenu and the key handler dereference these arrays, so
     * state 16 must not be drawn before they are reloaded.
     */
    public void 回合开启() {
        this.menuBorderImages = null;
        this.menuIcons = null;
        this.selectedMenuIcons = null;
        this.slideOffset = 0;
        this.menuAnimOffset = 0;
        this.selectedMenu = 0;
        this.iconCursor = 0;
        System.gc();
    }

    public void drawGameMenu(Graphics graphics) {
        int frame = 0;
        // Gap between icons after reserving 40 pixels; e.g. width 240 and five 24-pixel icons give
        // (240 - 120 - 40) / 5 = 16.
        int gap = (this.screenWidth - this.menuIcons[0].getWidth() * this.menuIcons.length - 40) / this.menuIcons.length;
        this.fillAlphaRect(graphics, packedColor, 0, this.screenHeight - this.menuIcons[0].getHeight() / 2 - this.menuAnimOffset - 1, this.screenWidth, this.menuAnimOffset * 2, false);

        // Border tiles cycle through the menuBorderImages frames, one row above the bar and one below.
        // The column count rounds down, so a strip narrower than one tile at the right edge stays
        // uncovered.
        for (int column = 0; column < this.screenWidth / this.menuBorderImages[0].getWidth(); ++column) {
            graphics.drawImage(this.menuBorderImages[frame], column * this.menuBorderImages[frame].getWidth(), this.screenHeight - this.menuIcons[0].getHeight() / 2 - this.menuBorderImages[0].getHeight() - this.menuAnimOffset - 1, 0);
            graphics.drawImage(this.menuBorderImages[frame], column * this.menuBorderImages[frame].getWidth(), this.screenHeight - this.menuIcons[0].getHeight() / 2 + this.menuAnimOffset - 3, 0);
            if (frame >= this.menuBorderImages.length - 1) {
                frame = 0;
            } else {
                ++frame;
            }
        }

        if (this.menuOpening) {
            // Opens 4 pixels per frame, then snaps to half the icon height plus one; with 24-pixel
            // icons the height goes 0, 4, 8, 12, then 13.
            if (this.menuAnimOffset < this.menuIcons[0].getHeight() / 2) {
                this.menuAnimOffset += 4;
            } else {
                this.menuAnimOffset = this.menuIcons[0].getHeight() / 2 + 1;
                this.menuOpening = false;
            }
        } else if (this.menuClosing) {
            // On finishing, state goes back to 11 and the menu images are released in the same
            // call, so nothing may draw this menu again until 扫描怪物 reloads them.
            if (this.menuAnimOffset >= 4) {
                this.menuAnimOffset -= 4;
            } else {
                this.menuClosing = false;
                gameState = 11;
                this.回合开启();
            }
        } else {
            // The loop runs exactly once per icon and advances iconCursor once per pass with
            // wraparound, so it ends each frame back where it began. That keeps iconCursor equal
            // to selectedMenu between frames; leaving the loop early would put them out of step.
            for (int i = 0; i < this.menuIcons.length; ++i) {
                // slideOffset moves one pixel per pass, so a slide covers icon-count pixels per
                // frame; with five 24-pixel icons the ±24 set by the key handler settles in about
                // five frames.
                if (this.slideOffset > 0) {
                    --this.slideOffset;
                } else if (this.slideOffset < 0) {
                    ++this.slideOffset;
                } else {
                    this.slideOffset = 0;
                    this.menuSliding = false;
                }

                if (this.selectedMenu == this.iconCursor) {
                    if (!this.menuSliding) {
                        graphics.drawImage(this.selectedMenuIcons[this.selectedMenu], (this.menuIcons[i].getWidth() + gap) * (this.menuIcons.length - 1 - i), this.screenHeight - this.selectedMenuIcons[i].getHeight() - 2, 0);
                    } else {
                        graphics.drawImage(this.menuIcons[this.selectedMenu], (this.menuIcons[i].getWidth() + gap) * (this.menuIcons.length - 1 - i) - this.slideOffset, this.screenHeight - this.menuIcons[i].getHeight() - 2, 0);
                    }
                } else {
                    graphics.drawImage(this.menuIcons[this.iconCursor], (this.menuIcons[i].getWidth() + gap) * (this.menuIcons.length - 1 - i) - this.slideOffset, this.screenHeight - this.menuIcons[i].getHeight() - 2, 0);
                }

                if (this.iconCursor < this.menuIcons.length - 1) {
                    ++this.iconCursor;
                } else {
                    this.iconCursor = 0;
                }
            }

            graphics.setColor(255, 255, 255);
            graphics.drawString(categoryLabels[this.selectedMenu], this.screenWidth - 20, this.screenHeight - this.menuIcons[0].getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /**
     * Each type reveals the scene from black and ends by handing over to the text phase.
     * cgStep and cgStepExtra are shared with the text and fade-out phases, so every
     * phase zeroes them when it finishes.
     */
    public void 淡入效果(Graphics graphics) {
        graphics.setColor(0);
        switch (this.cgFadeInType) {
            case 1:
                // Two curtains open from the centre 5 pixels per frame; the lines at odd offsets 1
                // to 9 stripe the edges. With width 240 this ends once the step passes 120, after
                // 25 frames.
                graphics.fillRect(0, 0, this.screenWidth / 2 - this.cgStep, this.screenHeight);
                graphics.fillRect(this.screenWidth / 2 + this.cgStep, 0, this.screenWidth - this.cgStep, this.screenHeight);

                for (int line = 1; line < 10; line += 2) {
                    graphics.drawLine(this.screenWidth / 2 - this.cgStep + line, 0, this.screenWidth / 2 - this.cgStep + line, this.screenHeight);
                    graphics.drawLine(this.screenWidth / 2 + this.cgStep - line, 0, this.screenWidth / 2 + this.cgStep - line, this.screenHeight);
                }

                if (this.cgStep <= this.screenWidth / 2) {
                    this.cgStep += 5;
                } else {
                    this.cgStep = 0;
                    this.cgFadingIn = false;
                    this.cgShowingText = true;
                }
                break;
            case 2:
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight / 2 - this.cgStep);
                graphics.fillRect(0, this.screenHeight / 2 + this.cgStep, this.screenWidth, this.screenHeight / 2 - this.cgStep);

                for (int line = 1; line < 10; line += 2) {
                    graphics.drawLine(0, this.screenHeight / 2 - this.cgStep + line, this.screenWidth, this.screenHeight / 2 - this.cgStep + line);
                    graphics.drawLine(0, this.screenHeight / 2 + this.cgStep - line, this.screenWidth, this.screenHeight / 2 + this.cgStep - line);
                }

                if (this.cgStep <= this.screenHeight / 2) {
                    this.cgStep += 5;
                } else {
                    this.cgStep = 0;
                    this.cgFadingIn = false;
                    this.cgShowingText = true;
                }
                break;
            case 3:
                graphics.fillTriangle(0, 0, this.screenWidth - this.cgStep, 0, 0, this.screenHeight - (this.cgStep + this.cgStepExtra));
                graphics.fillTriangle(this.screenWidth, this.screenHeight, this.cgStep, this.screenHeight, this.screenWidth, this.cgStep + this.cgStepExtra);

                for (int line = 1; line < 10; line += 2) {
                    graphics.drawLine(this.screenWidth - this.cgStep + line, 0, 0, this.screenHeight - (this.cgStep + this.cgStepExtra) + line);
                    graphics.drawLine(this.cgStep - line, this.screenHeight, this.screenWidth, this.cgStep + this.cgStepExtra - line);
                }

                // Grows one per frame only while below height minus width, stretching the diagonal
                // on screens taller than wide.
                if (this.cgStepExtra < this.screenHeight - this.screenWidth) {
                    ++this.cgStepExtra;
                }

                if (this.cgStep <= this.screenWidth / 2) {
                    this.cgStep += 5;
                } else {
                    this.cgStepExtra = 0;
                    this.cgStep = 0;
                    this.cgStepExtra = 0;
                    this.cgFadingIn = false;
                    this.cgShowingText = true;
                }
                break;
            case 4:
                // The clip is left set when this returns, so everything drawn later in the frame
                // is confined to the growing rectangle. This type runs until the step passes the
                // full width, not half of it.
                graphics.setClip(this.screenWidth / 2 - this.cgStep, this.screenHeight / 2 - this.cgStep - this.cgStepExtra, this.cgStep * 2, (this.cgStep + this.cgStepExtra) * 2);

                for (int line = 1; line < 10; line += 2) {
                    graphics.drawRect(this.screenWidth / 2 - this.cgStep + line, this.screenHeight / 2 - this.cgStep - this.cgStepExtra + line, this.cgStep * 2 - line, (this.cgStep + this.cgStepExtra) * 2 - line);
                }

                if (this.cgStep <= this.screenWidth) {
                    this.cgStep += 5;
                } else {
                    this.cgStepExtra = 0;
                    this.cgStep = 0;
                    this.cgFadingIn = false;
                    this.cgShowingText = true;
                }
        }

    }

    public void 淡出效果(Graphics graphics) {
        graphics.setColor(0);
        switch (this.cgFadeOutType) {
            case 1:
                graphics.fillRect(0, 0, this.cgStep, this.screenHeight);
                graphics.fillRect(this.screenWidth - this.cgStep, 0, this.cgStep, this.screenHeight);
                if (this.cgStep >= this.screenWidth / 2) {
                    if (this.cgStepExtra <= this.screenHeight / 2) {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(this.screenWidth / 2 - 1, this.cgStepExtra, 2, this.screenHeight - this.cgStepExtra * 2);
                        this.cgStepExtra += 8;
                    } else {
                        this.cgStepExtra = 0;
                        this.cgStep = 0;
                        this.cgFadingOut = false;
                    }
                } else {
                    this.cgStep += 5;
                }
                break;
            case 2:
                graphics.fillRect(0, 0, this.screenWidth, this.cgStep);
                graphics.fillRect(0, this.cgStep, this.screenWidth, this.cgStep);
                if (this.cgStep >= this.screenWidth / 2) {
                    if (this.cgStepExtra <= this.screenWidth / 2) {
                        graphics.fillRect(this.cgStepExtra, this.screenHeight / 2 - 1, (this.screenWidth - this.cgStepExtra) * 2, 2);
                        this.cgStepExtra += 4;
                    } else {
                        this.cgStepExtra = 0;
                        this.cgStep = 0;
                        this.cgFadingOut = false;
                    }
                } else {
                    this.cgStep += 5;
                }
        }

    }

    /**
     * Reveals cgLines through a clip growing 4 pixels per frame; when done it waits for a key
     * and clears keysLocked. The clip is not reset here.
     */
    public void 切换地图(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        switch (this.cgTextStyle) {
            case 0:
            case 1:
                graphics.setClip(0, this.screenHeight / 2 - this.cgImage.getHeight() / 2, this.screenWidth, this.cgStep);

                for (int line = 0; line < this.cgLines.length; ++line) {
                    // Lines are 20 pixels apart around the middle; with 3 lines the first sits 20
                    // above it because 3 / 2 rounds to 1.
                    graphics.drawString(this.cgLines[line], this.screenWidth / 2, this.screenHeight / 2 - this.cgLines.length / 2 * 20 + line * 20, Graphics.BASELINE | Graphics.HCENTER);
                }

                if (this.cgStep <= this.cgImage.getHeight()) {
                    this.cgStep += 4;
                } else {
                    this.cgShowingText = false;
                    this.cgWaitingKey = true;
                    keysLocked = false;
                    this.cgStep = 0;
                }
                break;
            case 2:
                graphics.setClip(this.screenWidth - this.cgStep, this.screenHeight / 2 - this.cgImage.getHeight() / 2, this.cgStep, this.cgImage.getHeight());

                // vertical text: each line is a column, read from right to left
                for (int line = 0; line < this.cgLines.length; ++line) {
                    for (int index = 0; index < this.cgLines[line].length(); ++index) {
                        graphics.drawChar(this.cgLines[line].charAt(index), this.screenWidth - 20 - 20 * line, this.screenHeight / 2 - this.cgImage.getHeight() / 2 + 10 + this.font.getHeight() * index, 0);
                    }
                }

                if (this.cgStep <= this.getWidth()) {
                    this.cgStep += 4;
                } else {
                    this.cgShowingText = false;
                    this.cgWaitingKey = true;
                    keysLocked = false;
                    this.cgStep = 0;
                }
        }

    }

    /**
     * Fade-out is drawn last so it covers the scene, text, effect and prompt. cgImage must not
     * be null, as drawImage throws on a null image.
     */
    public void 绘制界面(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.drawImage(this.cgImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        if (this.cgFadingIn) {
            this.淡入效果(graphics);
        }

        if (this.cgShowingText) {
            // Without text the scene goes straight to waiting for a key.
            if (this.cgLines != null) {
                this.切换地图(graphics);
            } else {
                this.cgWaitingKey = true;
                keysLocked = false;
            }
        }

        if (this.weatherEffect != null && this.showWeather) {
            this.weatherEffect.draw(graphics);
        }

        if (this.cgWaitingKey) {
            graphics.setColor(255, 255, 255);
            graphics.drawString("按任意键退出", this.screenWidth >> 1, this.screenHeight - 20, Graphics.BASELINE | Graphics.HCENTER);
        }

        if (this.cgFadingOut) {
            this.淡出效果(graphics);
        }

        // The cut-scene ends through stopCg only when no transition, text or key wait is active.
        if (!this.cgFadingIn && !this.cgFadingOut && !this.cgShowingText && !this.cgWaitingKey) {
            this.stopCg();
        }

    }

    /**
     * -4 and -3 step the icon cursor forward and back with wraparound; -6 and -5 open the selected
     * entry; -7 starts the closing animation.
     */
    public void 怪物捕捉按键(int keyCode) {
        switch (keyCode) {
            case -7:
                this.menuClosing = true;
                break;
            case -6:
            case -5:
                switch (this.selectedMenu) {
                    case 0:
                        // Needs at least four roleImages slots and three frameSets slots.
                        // frameSets[1] gets one frame per party member, picked from the 16x15 role
                        // sheet by that unit's type.
                        this.roleImages[0] = resourceLoader.loadImage("/role.i");
                        this.frameSets[0] = this.splitImage(this.roleImages[0], 16, 15, -1);
                        this.frameSets[1] = new Image[partyList.size()];
                        this.frameSets[2] = this.splitImage(resourceLoader.loadImage("/arm.i"), 16, 16, -1);

                        for (int i = 0; i < this.frameSets[1].length; ++i) {
                            this.frameSets[1][i] = this.frameSets[0][this.getUnit(i).type];
                        }

                        this.roleImages[1] = resourceLoader.loadImage("/mo.i");
                        this.roleImages[2] = resourceLoader.loadImage("/st.i");
                        this.roleImages[3] = resourceLoader.loadImage("/p.i");
                        arrowImage = resourceLoader.loadImage("/ar.i");
                        numberImage = resourceLoader.loadImage("/num.i");
                        this.equipSlotGrid = new SelectionGrid(new Image[4], 0, 0, 4, 1);
                        this.equipSlotGrid.setPositions(slotIconXs, slotIconYs);
                        this.equipSlotGrid.activate();
                        this.equipSlotGrid.hideFrame();
                        this.updateEquipIcons(0);
                        gameState = 20;
                        break;
                    case 1:
                        if (!this.hasUsableItem()) {
                            this.showDialog("没有任何物品", 1500);
                            break;
                        }

                        // Drops the party frames before the item menu opens, to free memory.
                        if (this.frameSets[1] != null) {
                            this.frameSets[1] = null;
                            System.gc();
                        }

                        this.initInfoMenu();
                        break;
                    case 2:
                        this.frameSets[0] = this.splitImage(resourceLoader.loadImage("/role.i"), 16, 15, -1);
                        this.frameSets[1] = new Image[partyList.size()];

                        for (int i = 0; i < this.frameSets[1].length; ++i) {
                            this.frameSets[1][i] = this.frameSets[0][this.getUnit(i).type];
                        }

                        this.showSkillMenu(0, 0);
                        break;
                    case 3:
                        this.showDialog(this.questText, 1000);
                        break;
                    case 4:
                        // Makes the pause menu return to this menu.
                        this.previousState = 16;
                        this.showPauseMenu();
                        break;
                    default:
                        break;
                }
                break;
            case -4:
                if (this.iconCursor < this.menuIcons.length - 1) {
                    ++this.iconCursor;
                    this.selectedMenu = this.iconCursor;
                } else {
                    this.selectedMenu = 0;
                    this.iconCursor = 0;
                }

                // Starts a one-icon slide that drawGameMenu winds back to zero; the sign gives the
                // direction.
                this.slideOffset = this.menuIcons[0].getWidth();
                this.menuSliding = true;
                break;
            case -3:
                if (this.iconCursor > 0) {
                    --this.iconCursor;
                    this.selectedMenu = this.iconCursor;
                } else {
                    this.iconCursor = this.selectedMenu = (byte) (this.menuIcons.length - 1);
                }

                this.slideOffset = -this.menuIcons[0].getWidth();
                this.menuSliding = true;
                break;
            default:
                break;
        }

    }

    /**
     * Loads once; after a failure emoteImages stays null and the next call tries again.
     */
    public void 加载说话动画() {
        if (this.emoteImages == null) {
            try {
                this.emoteImages = this.splitImage(Image.createImage("/Emote.png"), 24, 24, -1);
            } catch (Exception e) {
                System.out.println("Emote error");
            }
        }

    }

    /**
     * Frames are stored three per emote type, indexed type * 3 + frame, and drawn 24 pixels above
     * the target. A frame advances every second call, so one cycle takes six calls. Types 0, 1, 5,
     * 8, 9 and 10 play two cycles, others one; the end clears keysLocked and sets scriptState to 3.
     */
    public void 绘制说话动画(Graphics graphics) {
        if (this.emotePlaying) {
            Sprite2 target = (Sprite2) entityList.get(this.emoteTarget);
            graphics.drawImage(this.emoteImages[this.emoteType * 3 + this.emoteFrame], target.mapX + mapOffsetX, target.mapY + mapOffsetY - 24, 0);
            if (this.emoteDelay >= 1) {
                this.emoteDelay = 0;
                switch (this.emoteType) {
                    case 0:
                    case 1:
                    case 5:
                    case 8:
                    case 9:
                    case 10:
                        if (this.emoteFrame >= 2) {
                            ++this.emoteLoops;
                            this.emoteFrame = 0;
                            // emoteLoops is never cleared here, so whoever starts an emote must
                            // reset it along with emoteFrame and emoteDelay, or the next emote
                            // stops after its first cycle.
                            if (this.emoteLoops >= 2) {
                                this.emotePlaying = false;
                                keysLocked = false;
                                scriptState = 3;
                            }
                        } else {
                            ++this.emoteFrame;
                        }
                        break;
                    default:
                        if (this.emoteFrame >= 2) {
                            ++this.emoteLoops;
                            this.emoteFrame = 0;
                            if (this.emoteLoops >= 1) {
                                this.emotePlaying = false;
                                keysLocked = false;
                                scriptState = 3;
                            }
                        } else {
                            ++this.emoteFrame;
                        }
                }
            } else {
                ++this.emoteDelay;
            }
        }

    }

    public void 加载地图主动图片() {
        try {
            this.digitImages = this.splitImage(Image.createImage("/UI/num.png"), 7, 10, -1);
            this.hpLabelImage = Image.createImage("/UI/hp.png");
            this.mpLabelImage = Image.createImage("/UI/mp.png");
        } catch (Exception e) {
            System.out.println("List.png not found");
        }

    }

    public void 地图主动删除() {
        this.digitImages = null;
        this.hpLabelImage = null;
        this.mpLabelImage = null;
    }

    public void 预备(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(3, 3, this.screenWidth - 6, 26);
        int barX = 0;

        // Each enemy gets an equal share of the width, filled in proportion to its HP, and the
        // bars are packed end to end, so damage to one shifts the bars after it left. With width
        // 246 and 3 enemies each share is 80; 50 of 100 HP draws 40. maxHp must not be zero, and
        // there are only three bar colours, so at most three enemies.
        for (int i = 0; i < enemies.length; ++i) {
            graphics.setColor(enemyHpColors[i]);
            int hp;
            if (enemies[i].hp > 0) {
                hp = enemies[i].hp;
            } else {
                hp = 0;
            }

            int barWidth = hp * ((this.screenWidth - 6) / enemies.length) / enemies[i].maxHp;
            graphics.fillRect(3 + barX, 3, barWidth, 26);
            barX += barWidth;
        }

        int defeated = 0;
        int halfSlot = this.screenWidth / (enemies.length * 2);

        // Names sit in the middle of equal width/n slots; each defeated enemy before one moves its
        // name a slot left, so living names close up. With width 240 and 3 enemies, if the first
        // is down the second name is centred at 40 instead of 120.
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].hp <= 0) {
                ++defeated;
            } else {
                graphics.setColor(255, 255, 255);
                graphics.drawString(enemies[i].name, halfSlot + halfSlot * i * 2 - halfSlot * 2 * defeated, 25, Graphics.BASELINE | Graphics.HCENTER);
            }
        }

        // frameTiles serves as a 3x3 set of 16-pixel border tiles: 0, 2, 6, 8 corners, 1 and 7 top
        // and bottom edges, 3 and 5 side edges. The top banner is 32 pixels tall, the bottom panel
        // 64.
        graphics.drawImage(this.frameTiles[0], 0, 0, 0);
        graphics.drawImage(this.frameTiles[2], this.screenWidth - 16, 0, 0);
        graphics.drawImage(this.frameTiles[6], 0, 16, 0);
        graphics.drawImage(this.frameTiles[8], this.screenWidth - 16, 16, 0);

        for (int i = 0; i < this.screenWidth / 16 - 2; ++i) {
            graphics.drawImage(this.frameTiles[1], 16 + 16 * i, 0, 0);
            graphics.drawImage(this.frameTiles[7], 16 + 16 * i, 16, 0);
        }

        graphics.setColor(14859155);
        graphics.fillRect(2, this.screenHeight - 64 + 4, this.screenWidth - 4, 56);
        graphics.drawImage(this.frameTiles[6], 0, this.screenHeight - 16, 0);
        graphics.drawImage(this.frameTiles[8], this.screenWidth - 16, this.screenHeight - 16, 0);
        graphics.drawImage(this.frameTiles[0], 0, this.screenHeight - 64, 0);
        graphics.drawImage(this.frameTiles[2], this.screenWidth - 16, this.screenHeight - 64, 0);
        graphics.drawImage(this.frameTiles[3], 0, this.screenHeight - 32, 0);
        graphics.drawImage(this.frameTiles[3], 0, this.screenHeight - 48, 0);
        graphics.drawImage(this.frameTiles[5], this.screenWidth - 16, this.screenHeight - 32, 0);
        graphics.drawImage(this.frameTiles[5], this.screenWidth - 16, this.screenHeight - 48, 0);

        for (int i = 0; i < this.screenWidth / 16 - 2; ++i) {
            graphics.drawImage(this.frameTiles[7], 16 + 16 * i, this.screenHeight - 16, 0);
            graphics.drawImage(this.frameTiles[1], 16 + 16 * i, this.screenHeight - 64, 0);
        }

        int portraitWidth = this.partyPortraits[0].getWidth();
        // Three evenly spaced columns: with width 240 and 40-pixel portraits the spacing is 30 and
        // columns start at 30, 100 and 170. This and the HP and MP arrays allow at most three
        // party members.
        int spacing = (this.screenWidth - portraitWidth * 3) / 4;
        int lift = 4;

        for (int i = 0; i < allies.length; ++i) {
            // Shows only the top 15 rows of the portrait, then restores the full-screen clip.
            graphics.setClip(spacing + spacing * i + portraitWidth * i, this.screenHeight - 48 - lift, portraitWidth, 15);
            graphics.drawImage(this.partyPortraits[i], spacing + spacing * i + portraitWidth * i, this.screenHeight - 48 - lift, 0);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawNumber(graphics, this.digitImages, currentHp[i], spacing + spacing * i + portraitWidth * i + 5, this.screenHeight - 48 + 15 - lift);
            graphics.drawImage(this.hpLabelImage, spacing + spacing * i + portraitWidth * i - 7, this.screenHeight - 48 + 15 + this.digitImages[0].getHeight() - lift, 0);
            graphics.setColor(0);
            graphics.fillRect(spacing + spacing * i + portraitWidth * i, this.screenHeight - 48 + 15 + this.digitImages[0].getHeight() - lift, 40, 4);
            graphics.setColor(16711710);
            // Full value fills 40 pixels; maxHp and maxMp must not be zero, and a value above the
            // maximum draws past the background bar.
            graphics.fillRect(spacing + spacing * i + portraitWidth * i, this.screenHeight - 48 + 15 + this.digitImages[0].getHeight() - lift, currentHp[i] * 40 / maxHp[i], 4);
            this.drawNumber(graphics, this.digitImages, curMp[i], spacing + spacing * i + portraitWidth * i + 5, this.screenHeight - 48 + 15 + 5 + this.digitImages[0].getHeight() - lift);
            graphics.drawImage(this.mpLabelImage, spacing + spacing * i + portraitWidth * i - 7, this.screenHeight - 48 + 15 + this.digitImages[0].getHeight() * 2 + 5 - lift, 0);
            graphics.setColor(0);
            graphics.fillRect(spacing + spacing * i + portraitWidth * i, this.screenHeight - 48 + 15 + this.digitImages[0].getHeight() * 2 + 5 - lift, 40, 4);
            graphics.setColor(1048067);
            graphics.fillRect(spacing + spacing * i + portraitWidth * i, this.screenHeight - 48 + 15 + this.digitImages[0].getHeight() * 2 + 5 - lift, curMp[i] * 40 / maxMp[i], 4);
        }

    }

    /**
     * Draws a non-negative decimal value with one image per digit, advancing by each image's
     * width; a minus sign would make parseInt throw.
     */
    public void drawNumber(Graphics graphics, Image[] digits, int value, int x, int y) {
        String text = Integer.toString(value);
        int offset = 0;

        for (int i = 0; i < text.length(); ++i) {
            int digit = Integer.parseInt(text.substring(i, i + 1));
            graphics.drawImage(digits[digit], x + offset, y, 0);
            offset += digits[digit].getWidth();
        }

    }

    /**
     * Speed is taken from the first mover and applies to all; groupMoveIds must not be empty and speed
     * must not be zero. tileWidth / speed rounds down; e.g. tileWidth 16, speed 2 and 3 tiles give
     * 3 * 8 - 1 = 23.
     */
    public void set操作编号(int direction, int tiles) {
        this.moveDirection = direction;
        this.moveStep = 0;
        int speed = this.findEntity(this.groupMoveIds[0]).speed;

        for (int i = 0; i < this.groupMoveIds.length; ++i) {
            this.findEntity(this.groupMoveIds[i]).direction = (byte) direction;
        }

        this.lastMoveStep = tiles * (this.tileWidth / speed) - 1;
        this.groupMoving = true;
        this.setScriptState(4);
    }

    /**
     * These statics are reset on every call, so screen-size adjustments don't stack. rowOffsetsY
     * keeps its earlier values unless the screen is taller than 300.
     */
    public void 判断精灵摆放() {
        Sprite2.enemyOriginX = 40;
        Sprite2.allyOriginX = 120;
        Sprite2.allyOriginY = 120;
        Sprite2.enemyOriginY = 120;
        if (this.screenHeight > 300) {
            this.rowOffsetsY[0] = -60;
            this.rowOffsetsY[1] = 0;
            this.rowOffsetsY[2] = 60;
        }

        if (this.screenWidth > 200) {
            // e.g. width 240 gives 240 - 80 = 160.
            Sprite2.allyOriginX = this.screenWidth - this.screenWidth / 3;
        }

        if (enemies.length == 1) {
            // Shifts the base by the gap between the first two row offsets; with -60 and 0 it
            // becomes 120 + 60 = 180.
            Sprite2.enemyOriginY -= this.rowOffsetsY[0] - this.rowOffsetsY[1];
        }

        if (allies.length == 1) {
            Sprite2.allyOriginY -= this.rowOffsetsY[0] - this.rowOffsetsY[1];
        }

    }

    /**
     * Resets offsets and starts the opening animation. Only the first failure is printed; images
     * after it keep their previous values.
     */
    public void 加载背景() {
        this.titleListScroll = 0;
        this.panelOpenHeight = 0;
        this.slideOffset = 0;
        this.menuAnimOffset = 0;

        try {
            this.titleImage = Image.createImage("/main/chapter.png");
            this.titleFooterImage = Image.createImage("/main/cp.png");
            this.cloudStripImage = Image.createImage("/main/scroll.png");
            this.frameImage = Image.createImage("/main/skin.png");
            this.titleWordImage1 = Image.createImage("/main/word1.png");
            this.titleWordImage2 = Image.createImage("/main/word2.png");
            this.titleWordImage3 = Image.createImage("/main/word3.png");
            this.titleWordImage4 = Image.createImage("/main/word4.png");
            this.titleMenuImages = this.splitImage(Image.createImage("/main/main.png"), 76, 24, -1);
            this.titleFrameTiles = this.splitImage(Image.createImage("/main/scroll1.png"), 12, 12, -1);
        } catch (Exception e) {
            System.out.println("initMain error");
        }

        this.menuOpening = true;
    }

    /**
     * Releases everything 加载背景 loads.
     */
    public void 删除背景() {
        this.titleImage = null;
        this.titleFooterImage = null;
        this.cloudStripImage = null;
        this.frameImage = null;
        this.titleWordImage1 = null;
        this.titleWordImage2 = null;
        this.titleWordImage3 = null;
        this.titleWordImage4 = null;
        this.titleMenuImages = null;
        this.titleFrameTiles = null;
        System.gc();
    }

	/**
	 * Serves as canvas, command handler, game listener and SMS resource provider and result listener,
	 * so sendSms can pass itself to the sender.
	 */

    
	public void drawMainMenu(Graphics g) {
		// Number of 16-pixel tile rows in the top and bottom bands. For example, a height of 320
		// gives 320/5/16 = 4 rows, so each band is 64 pixels.
		int bandRows = screenHeight / 5 / 16;
		// Two copies of the cloud sit side by side and shift left by one pixel per frame. The
		// offset wraps at the image width so the strip appears to scroll without end.
		g.drawImage(cloudStripImage, (screenWidth >> 1) - slideOffset, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(cloudStripImage, (screenWidth >> 1) + cloudStripImage.getWidth() - slideOffset, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		
		if (slideOffset < cloudStripImage.getWidth()){
			slideOffset++;
		} else {
			slideOffset = 0;
		}
	
		g.drawImage(titleWordImage1, screenWidth - screenWidth / 3, 16 * bandRows + (screenHeight - 16 * bandRows * 2) / 20, 0);

		g.drawImage(titleWordImage2, screenWidth - screenWidth / 5, 16 * bandRows + (screenHeight - 16 * bandRows * 2) / 3, 0);
		
		g.drawImage(titleWordImage3, screenWidth - screenWidth / 3, 16 * bandRows + (screenHeight - 16 * bandRows * 2) / 2, 0);

		g.drawImage(titleWordImage4, screenWidth - screenWidth / 5, screenHeight - 16 * bandRows - (screenHeight - 16 * bandRows * 2) / 4, 0);
		g.drawImage(titleImage, screenWidth - screenWidth / 5 - titleImage.getWidth(), screenHeight - 16 * bandRows - titleImage.getHeight(), 0);
		// offset into the border image set used while animating
		int frameOffset = 0;
	    // Every third step of either animation switches to the alternate tile set, 3 entries
	    // further on in titleFrameTiles.
	    if (menuOpening && panelOpenHeight % 3 == 0) {
	        frameOffset = 3;
	     }

	    if (menuSliding && menuAnimOffset % 3 == 0) {
	         frameOffset = 3;
	    }
		
		// Clip height is 2*panelOpenHeight+4. It grows with the opening frame and reaches 76 pixels
		// at the cap of 36.
		g.setClip(screenWidth / 3 - 36, (screenHeight >> 1) - 4 - panelOpenHeight, 72, panelOpenHeight * 2 + 12 - 8);

		// Fills the frame body with 12-pixel tiles, four rows above and four below the centre
		// line. The clip hides whatever is not yet opened.
		for (int row = 0; row < 4; row++) {
			g.drawImage(titleFrameTiles[6 + frameOffset], screenWidth / 3 - 36, (screenHeight >> 1) - 12 - 12 * row, 0);
			g.drawImage(titleFrameTiles[8 + frameOffset], screenWidth / 3 + 24, (screenHeight >> 1) - 12 - 12 * row, 0);
			g.drawImage(titleFrameTiles[6 + frameOffset], screenWidth / 3 - 36, (screenHeight >> 1) + 12 * row, 0);
			g.drawImage(titleFrameTiles[8 + frameOffset], screenWidth / 3 + 24, (screenHeight >> 1) + 12 * row, 0);
			g.drawImage(titleFrameTiles[7 + frameOffset], screenWidth / 3 - 24, (screenHeight >> 1) - 12 - 12 * row, 0);
			g.drawImage(titleFrameTiles[7 + frameOffset], screenWidth / 3 + 12, (screenHeight >> 1) - 12 - 12 * row, 0);
			g.drawImage(titleFrameTiles[7 + frameOffset], screenWidth / 3 - 12, (screenHeight >> 1) - 12 - 12 * row, 0);
			g.drawImage(titleFrameTiles[7 + frameOffset], screenWidth / 3, (screenHeight >> 1) - 12 - 12 * row, 0);
			g.drawImage(titleFrameTiles[7 + frameOffset], screenWidth / 3 - 24, (screenHeight >> 1) + 12 * row, 0);
			g.drawImage(titleFrameTiles[7 + frameOffset], screenWidth / 3 + 12, (screenHeight >> 1) + 12 * row, 0);
			g.drawImage(titleFrameTiles[7 + frameOffset], screenWidth / 3 - 12, (screenHeight >> 1) + 12 * row, 0);
			g.drawImage(titleFrameTiles[7 + frameOffset], screenWidth / 3, (screenHeight >> 1) + 12 * row, 0);
		}
		
	    g.setClip(0, 0, screenWidth, screenHeight);
		// Corners and top and bottom edges are drawn without a clip, panelOpenHeight above and below
		// the centre, so they move outward as the frame opens.
		g.drawImage(titleFrameTiles[0 + frameOffset], screenWidth / 3 - 48, (screenHeight >> 1) - 12 - panelOpenHeight, 0);
	    g.drawImage(titleFrameTiles[2 + frameOffset], screenWidth / 3 + 36, (screenHeight >> 1) - 12 - panelOpenHeight, 0);
	    g.drawImage(titleFrameTiles[12 + frameOffset], screenWidth / 3 - 48, (screenHeight >> 1) + panelOpenHeight, 0);
	    g.drawImage(titleFrameTiles[14 + frameOffset], screenWidth / 3 + 36, (screenHeight >> 1) + panelOpenHeight, 0);
	    
	    for (int idx = 0; idx < 6; ++idx) {
	         g.drawImage(titleFrameTiles[1 + frameOffset], screenWidth / 3 - 36 + 12 * idx, (screenHeight >> 1) - 12 - panelOpenHeight, 0);
	         g.drawImage(titleFrameTiles[13 + frameOffset], screenWidth / 3 - 36 + 12 * idx, (screenHeight >> 1) + panelOpenHeight, 0);
	      }

	    // The opening grows by 2 per frame up to 36, then the flag clears so it stops.
	    if (menuOpening) {
	         if (panelOpenHeight < 36) {
	            panelOpenHeight += 2;
	         } else {
	            panelOpenHeight = 36;
	            menuOpening = false;
	         }
	      }

	    // One 24-pixel row window centred on the panel, through which the list scrolls.
	    g.setClip(screenWidth / 3 - 38, (screenHeight >> 1) - 12, 76, 24);
	    
	    // Moves by 2 toward zero and clears menuSliding at zero. It settles only from an even start
	    // value.
	    if (menuAnimOffset > 0) {
	         menuAnimOffset -= 2;
	      } else if (menuAnimOffset < 0) {
	         menuAnimOffset += 2;
	      } else {
	         menuAnimOffset = 0;
	         menuSliding = false;
	      }


		for (int item = 0; item < titleMenuImages.length; ++item) {
				// Each list image is drawn twice, one full list height apart. With 3 images, the
				// first copy starts 72 pixels above centre and the second at centre.
				g.drawImage(titleMenuImages[item], screenWidth / 3, (screenHeight >> 1) - 24 * titleMenuImages.length + 24 * item + titleListScroll - menuAnimOffset, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(titleMenuImages[item], screenWidth / 3, (screenHeight >> 1) + 24 * item + titleListScroll - menuAnimOffset, Graphics.HCENTER | Graphics.VCENTER);
		}
	    g.setClip(0, 0, screenWidth, screenHeight);
		// Tiles frameImage across the same number of rows at the top and bottom edges.
		for (int row = 0; row < bandRows; ++row) {
			for (int col = 0; col < screenWidth / 16; ++col) {
				g.drawImage(frameImage, 16 * col, 16 * row, 0);
				g.drawImage(frameImage, 16 * col, screenHeight - 16 - 16 * row, 0);
			}
		}
		g.drawImage(titleFooterImage, screenWidth >> 1, screenHeight - 16, Graphics.HCENTER | Graphics.VCENTER);

	}

	
	// reads the colour of a fresh blank image to use as clear colour
	public void readBackgroundColor() {
		try {
			Image img = Image.createImage(1, 1);
			int[] pixels = new int[img.getWidth() * img.getHeight()];
			img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(),
					img.getHeight());
			clearColor = pixels[0];
			// Opaque black (0xFF000000) is replaced with -1, opaque white. On any exception
			// clearColor keeps its previous value.
			if (clearColor == -16777216)
				clearColor = -1;
		} catch (Exception ignored) {
		}

	}

	
	public void updateEnemyStats() {
		int hpSum = 0;
		int attackSum = 0;
		int defenseSum = 0;

		int index;
		// maxHp, attackPower and defensePower are read by ally index, so each must be at least
		// allies.length long. An empty allies array makes the later divisions by allies.length
		// throw.
		for (index = 0; index < allies.length; ++index) {
			hpSum += maxHp[index];
			attackSum += attackPower[index];
			defenseSum += defensePower[index];
		}

		for (index = 0; index < enemies.length; ++index) {
			// Enemy HP becomes the allies' average plus its own base, then a nextInt()%20 term in
			// -19..19. For example, allies with 100, 120 and 140 give an average of 120.
			enemies[index].maxHp = hpSum / allies.length
					+ enemies[index].maxHp + random.nextInt() % 20;
			enemies[index].hp = enemies[index].maxHp;
			enemies[index].attackPower = attackSum / allies.length
					- randomRange(20, 30) + enemies[index].attackPower - 10;
			enemies[index].defensePower = defenseSum / allies.length
					- randomRange(25, 30) + enemies[index].defensePower - 10;
		}

	}

	
	 public void openWebsite() {
		      try {
		    	 GameMidlet.instance.platformRequest("http://game-site.example/");

		      } catch(Exception ex) {
		         System.out.println("e=" + ex.toString());
		      }

		   }

	
	public void performAction() {
		SmsSender sender = new SmsSender();
		switch (loadStep) {
		case 0:
			// Each reward is applied only when check(106) passes. Otherwise a failure dialog is
			// shown, or a state change for cases 10 and 11.
			if (sender.check(106)) {
				showDialog("攻击力防御力增加5", 1000);
				attackPower[0] += 5;
				defensePower[0] += 5;
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 1:
			if (sender.check(106)) {
				showDialog("主角等级提升贰级", 1000);
				int count = 0;
				// Runs twice, raising unit 0 by two levels.
				for (; count <= 1; ++count) {
					levelUp(0);
				}
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 2:
			if (sender.check(106)) {
				showDialog("全体等级提升壹级", 1000);
				int count = 0;
				for (; count < partyList.size(); ++count) {
					Sprite2 unit = (Sprite2) partyList.get(count);
					levelUp(unit.type);
				}
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 3:
			if (sender.check(106)) {
				showDialog("金钱增加1000", 1000);
				gold += 1000;
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 4:
			if (sender.check(106)) {
				learnSkill((byte) 0, (byte) 2, false);
				showDialog("掌握魔法圣光弹", 1000);
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 5:
			if (sender.check(106)) {
				learnSkill((byte) 0, (byte) 3, false);
				showDialog("掌握魔法火雨术", 1000);
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 6:
			if (sender.check(106)) {
				learnSkill((byte) 0, (byte) 6, false);
				showDialog("掌握魔法流星斩", 1000);
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 7:
			if (sender.check(106)) {
				learnSkill((byte) 0, (byte) 8, false);
				showDialog("掌握魔法水晶之星", 1000);
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 8:
			if (sender.check(106)) {
				learnSkill((byte) 0, (byte) 10, false);
				showDialog("掌握魔法陨落术", 1000);
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 9:
			if (sender.check(106)) {
				learnSkill((byte) 0, (byte) 12, false);
				showDialog("掌握魔法玄异光环", 1000);
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 10:
			if (sender.check(106)) {
				reviveParty();
				gameState = 11;
				GameMidlet.display.setCurrent(GameMidlet.mainScreen);
			} else {
				unloadScreen(0);
			}
			break;
		case 11:
			if (sender.check(106)) {
				// Writes currentHp and curMp by pool position. These arrays hold 3 entries, so
				// the pool must not exceed 3 units.
				for (int count = 0; count < partyList.size(); ++count) {
					Sprite2 unit = (Sprite2) partyList.get(count);
					currentHp[count] = maxHp[count];
					curMp[count] = maxMp[count];
				}
			} else {
				gameState = 19;
			}
			break;
		default:
			break;
		}

	}

	public void sendSms() {
		SmsSender sender = new SmsSender();
		sender.setCode(107);
		sender.setResourceProvider((SmsResourceProvider) this);
		sender.setListener((SmsResultListener) this);
		// keysLocked is set only when the send is accepted. onResourceLoaded clears it on success.
		if (sender.send(0)) {
			keysLocked = true;
			setScrollText("短信发送中，请稍后", 4);
		} else {
			showDialog("短信发送失败", 1000);
		}

	}

	public void onResourceLoaded(byte[] data) {
		splashImage = Image.createImage(data, 0, data.length);
		if (splashImage != null) {
			// Selections 0 to 29 grant the chosen item and close the menu. Any other selection
			// shows the failure dialog.
			switch (listGrid.getSelectedIndex()) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				addItem(listGrid.getSelectedIndex(), true);
				paused = true;
				keysLocked = false;
				break;
			default:
				showDialog("短信发送失败", 1000);
			}
		} else {
			showDialog("资源获取失败", 1000);
		}

	}

	public void onSmsEvent(int code, SmsRecord[] records) {
	}

	public String getResourcePath(int index) {
		// Only index 0 has a resource. Every other index returns null.
		switch (index) {
		case 0:
			return "/sms.i";
		default:
			return null;
		}
	}

	// script '?': the view rectangle
	public void setViewArea(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	// the forum menu: 游戏公告, 进入论坛, 发表言论, 论坛精华 and 网络设置
	public void openForum(int option) {
		String url = connectionMode == 0 ? wapUrl : netUrl;
		switch (option) {
		case 0:
			networkPhase = 1;
			controller.request(url + "c=getNotice&j=8");
			break;
		case 1:
		case 3:
			networkPhase = 3;
			pageIndex = 0;
			forumType = option == 3 ? 1 : 0;
			controller.request(url + "c=getMSG&j=8&type=" + forumType + "&rc=5&page=1");
			break;
		case 2:
			Form form = new Form(forumMenuLabels[2]);
			authorField = new TextField(postFieldLabels[0], "", 20, TextField.ANY);
			messageField = new TextField(postFieldLabels[1], "", 100, TextField.ANY);
			form.append(authorField);
			form.append(messageField);
			form.addCommand(sendCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			GameMidlet.display.setCurrent(form);
			break;
		case 4:
			networkMenu = new SelectionGrid(null, networkLabels, 0, 40, 2, 1, 80);
			gameState = 61;
			break;
		}
	}
}
