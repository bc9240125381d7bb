package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// Sprite drawing, scrolling text, the message board screens, save and load slots,
// arrow and radar drawing, the letterbox effect and starting and stopping cut-scenes (CG).
public class GameUtil extends GameConfig implements Runnable,
		com.smarch.smartge.engin.msm.k, CommandListener, GameListener,
		com.smarch.smartge.engin.msm.c {

	static String localServerUrl = "http://10.0.0.172:80/jhxq/RC?";
	static String remoteServerUrl = "http://www.game.example:8080/jhxq/RC?";
	static final String[] forumMenuItems = { "游戏公告", "进入论坛", "发表言论", "论坛精华",
			"网络设置" };
	static final String[] networkModeNames = { "使用wap", "使用net" };

	Command backCommand = new Command("返回", Command.BACK, 0),
			sendCommand = new Command("发送", Command.OK, 0),
			nextPageCommand = new Command("下一页", Command.OK, 0),
			prevPageCommand = new Command("上一页", Command.OK, 0);// 显示消息界面，返回按钮

	TextField nameField, contentField;
	byte mode;
	boolean exitFlag;

	// 网络阶段：0下载场景数据，1读取公告，2发送消息，3接收消息
	static byte phase;

	SelectionGrid currentScreen; // 当前画面

	int pageIndex = 0;
	Controller controller; // 控制组件

	String[] itemNames2; // 各条目字符串
	int menuState = 0;

	/**
	 * There are 24 entries at 15-degree steps, scaled by 1000. cosTable2 starts at 1000 and
	 * cosTable at 0, a quarter turn apart, so together they trace a circle.
	 */
	int[] cosTable2 = { 1000, 966, 866, 707, 500, 256, 0,
			-256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256,
			0, 256, 500, 707, 866, 966 };
	int[] cosTable = { 0, 256, 500, 707, 866, 966, 1000,
			966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000,
			-966, -866, -707, -500, -256 };

	Image[][] spriteFrames = new Image[3][];

	public int listCapacity = 20; // 距离
	public int[] itemIds = new int[20];
	public int[] itemCounts3 = new int[20];
	public int[] itemLevels = new int[20];

	static byte nextState; // 下一界面ID

	Image backgroundImage;

	static int MENU_BG_COLOR = 0x8f4700;

	byte previousState;
	static Sprite2 hero;
	static ObjectList entityList = new ObjectList(30);
	public static int offsetX2;
	public static int offsetY2;
	int mapCols;
	int mapRows;
	int tileWidth;
	int tileHeight;
	int auxValue;
	static boolean loading;
	public static Random random = new Random();
	SelectionGrid confirmMenu;
	SelectionGrid subMenu;
	SelectionGrid optionMenu;
	SelectionGrid listMenu;
	String dialogText;
	public static int drawMode;

	public void drawSprite(Graphics g, int id) {
		if (Math.abs(hero.x + hero.offsetX - itemIds[id]) < 32
				&& Math.abs(hero.y + hero.offsetY - itemCounts3[id]) < 32) {

			// Resetting at 23 keeps the index within 0..22.
			if (attackTick >= 23)
				attackTick = 0;
			// Near the hero the sprite circles with radius listCapacity. At attackTick 3 with
			// radius 20, both offsets are 707*20/1000 = 14 px. attackTick is shared, so every call
			// advances the same angle.
			g.drawImage(spriteFrames[itemLevels[id]][animFrame2], itemIds[id]
					+ offsetX2 + cosTable2[attackTick] * listCapacity / 1000,
					itemCounts3[id] + offsetY2 + cosTable[attackTick]
							* listCapacity / 1000, Graphics.TOP | Graphics.LEFT);
			attackTick++;
		} else {

			g.drawImage(spriteFrames[itemLevels[id]][animFrame2], itemIds[id]
					+ offsetX2, itemCounts3[id] + offsetY2, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	// 设置滚动文本
	public void setScrollText(String text, int c) {
		// 将滚动文本拆分为数组
		itemNames2 = wrapText(text, screenWidth - 35);

		this.menuState = c;
		// The current state is kept before switching to the scroll screen, state 89.
		previousState = nextState;
		nextState = 89;
	}

	public void onControllerInfo(int type, int value) {
		switch (type) {
		case 0: {
			String title = null;
			switch (phase) {
			case 0:
				title = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
				break;
			case 1:
				title = "读取" + forumMenuItems[0] + "...";
				break;
			case 2:
				title = "正在发送消息...";
				break;
			case 3:
				title = "正在接收数据...";
				break;
			default:
				break;
			}
			// The long duration keeps the waiting text up until a later callback replaces it.
			showDialog(title, 600000);
			refreshScreen();
			break;
		}
		case 1:
			switch (phase) {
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
				nextState = 11;
				currentScreen = null;
				confirmMenu = null;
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
			if (phase == 0) {
				showDialog("下载进度：" + controller.getProgress() + "%", 1000);
			}
			break;
		case 3:
		// Types 3 and 101 both return to state 11.
		case 101:
			showDialog("连接失败，请重试！", 2000);
			nextState = 11;
			currentScreen = null;
			confirmMenu = null;
			exitFlag = true;
			break;
		default:
			break;
		}
	}

	public void showMessages(String s) {
		String text[];
		Form form;

		form = new Form(forumMenuItems[1]);

		// '|' separates entries. 0x000f423f is 999999, a width no line reaches. A separator
		// follows every second line.
		text = wrapText(s.replace('|', '\n'), 0x000f423f);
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
		// The phase is set before the request, so onControllerInfo shows the sending texts.
		phase = 2;
		// mode 0 uses the local URL and anything else the remote one.
		if (mode == 0) {
			controller.request((localServerUrl
					+ "c=sendMSG&j="
					+ "8" + "&uname=" + name.trim() + "&msg="
					+ content.trim()).trim());
		} else {
			controller.request((remoteServerUrl
					+ "c=sendMSG&j="
					+ "8" + "&uname=" + name.trim() + "&msg="
					+ content.trim()).trim());
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			GameMidlet.display.setCurrent(this);
			currentScreen = null;
			confirmMenu = null;
			nextState = 11;
		} else if (command == sendCommand) {
			if (nameField.getString() != null
					&& contentField.getString() != null) {
				if (nameField.getString().trim().length() > 0
						&& contentField.getString().trim().length() > 0) {
					sendMessage(nameField.getString(), contentField.getString());
					GameMidlet.display.setCurrent(this);
					nextState = 11;
				} else {
					GameMidlet.showAlert("注意", "请将内容填写完整！", null,
							AlertType.WARNING);
				}

			} else {
				GameMidlet.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
			}

		} else if (command == nextPageCommand) {
			pageIndex++;
			phase = 3;
			if (mode == 0) {
				controller.request((localServerUrl + "c=getMSG&j="
						+ "8" + "&type=0&rc=5&page="
						+ (pageIndex + 1)).trim());
			} else {
				controller.request((remoteServerUrl + "c=getMSG&j="
						+ "8" + "&type=0&rc=5&page="
						+ (pageIndex + 1)).trim());
			}
			nextState = 11;
		} else if (command == prevPageCommand) {
			pageIndex--;
			phase = 3;
			if (mode == 0) {
				controller.request((localServerUrl + "c=getMSG&j="
						+ "8" + "&type=0&rc=5&page="
						+ (pageIndex + 1)).trim());
			} else {
				controller.request((remoteServerUrl + "c=getMSG&j="
						+ "8" + "&type=0&rc=5&page="
						+ (pageIndex + 1)).trim());
			}
			nextState = 11;
		}
	}

	public int cursorIndex;
	public boolean active2;
	public int[][] digitValues;
	public int boxLeft;
	public int centerX2;
	public int spriteIndex;
	public int timer;
	public String commandArg;
	public static byte auxState;

	public Image[] arrowImages; // 箭头

	public byte maxEnergy;
	public int[][] shots;
	public byte shotAnim;

	public final String dataFileNames[];
	public final String archiveNames[];
	public String[] guideTexts; // 存档说明文字
	public int mapLayers[][];
	public String[] slotDates; // 存档时间
	public byte currentSlot; // 当前存档

	public void enterSaveMode() {
		initSlots();
		loadSlots();
		// drawSaveScreen checks for 99 to pick the save title.
		nextState = 99;
		currentSlot = 0;
	}

	public void enterLoadMode() {
		initSlots();
		loadSlots();

		// nextState is read before it is overwritten. A value of 101 leads to 97 and anything else
		// to 98.
		if (nextState == 101)
			nextState = 97;
		else
			nextState = 98;

		currentSlot = 0;
	}

	public void initSlots() {
		guideTexts = new String[3];
		mapLayers = new int[3][];
		slotDates = new String[3];
	}

	public void releaseSlots() {
		// After this, initSlots must run again before the save screen is drawn or a slot is saved.
		guideTexts = null;
		mapLayers = null;
		slotDates = null;

		System.gc();
	}

	public void saveSlot() {
		try {
			// Creating and closing the store first makes sure it exists, so deleteRecordStore
			// cannot fail on a first save. Deleting then reopening leaves exactly one record,
			// which loadSlots reads as id 1.
			RecordStore.openRecordStore(dataFileNames[currentSlot], true)
					.closeRecordStore();
			RecordStore.deleteRecordStore(dataFileNames[currentSlot]);

			ByteArrayOutputStream byteOut = null;
			DataOutputStream dataOut = null;

			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);

			slotDates[currentSlot] = currentDateText();
			guideTexts[currentSlot] = dialogText;

			// The record holds two UTF strings, the date and then the guide text, and loadSlots
			// reads them back in that order. A null dialogText throws here and is caught, so
			// saveGame is not reached.
			dataOut.writeUTF(slotDates[currentSlot]);
			dataOut.writeUTF(guideTexts[currentSlot]);

			RecordStore recordStore = RecordStore.openRecordStore(
					dataFileNames[currentSlot], true);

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
						dataFileNames[i], true);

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

				slotDates[i] = dataIn.readUTF();
				guideTexts[i] = dataIn.readUTF();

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
		int eachLineHeight = ((screenHeight - 32) / 16) / 3;

		g.setColor(0xe2bb93);
		g.fillRect(3, 3, (screenWidth - 6), (screenHeight - 6));

		// Corners 0, 2, 6, 8 and edges 1, 7, 3, 5 form a 3x3 frame set of 16 px tiles.
		g.drawImage(borderTiles[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(borderTiles[2], (screenWidth - 16), 0, Graphics.TOP
				| Graphics.LEFT);
		g.drawImage(borderTiles[6], 0, (screenHeight - 16), Graphics.TOP
				| Graphics.LEFT);
		g.drawImage(borderTiles[8], (screenWidth - 16), (screenHeight - 16), Graphics.TOP
				| Graphics.LEFT);

		for (int i = 0; i < screenWidth / 16 - 2; i++) {
			g.drawImage(borderTiles[1], (16 + 16 * i), 0, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(borderTiles[7], (16 + 16 * i), (screenHeight - 16),
					Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < screenHeight / 16 - 2; i++) {
			g.drawImage(borderTiles[3], 0, (16 + 16 * i), Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(borderTiles[5], (screenWidth - 16), (16 + 16 * i),
					Graphics.TOP | Graphics.LEFT);
		}

		// The selected slot gets a second frame, inset 8 px.
		g.drawImage(borderTiles[0], 8, (32 + currentSlot * 16 * eachLineHeight),
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(borderTiles[2], (screenWidth - 24), (32 + currentSlot * 16
				* eachLineHeight), Graphics.TOP | Graphics.LEFT);
		g.drawImage(borderTiles[6], 8, (32 + 16 * (eachLineHeight - 1) + currentSlot
				* 16 * eachLineHeight), Graphics.TOP | Graphics.LEFT);
		g.drawImage(borderTiles[8], (screenWidth - 24), (32 + 16
				* (eachLineHeight - 1) + currentSlot * 16 * eachLineHeight),
				Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < (screenWidth - 16) / 16 - 2; i++) {
			g.drawImage(borderTiles[1], (24 + 16 * i), (32 + currentSlot * 16
					* eachLineHeight), Graphics.TOP | Graphics.LEFT);
			g.drawImage(borderTiles[7], (24 + 16 * i), (32 + 16
					* (eachLineHeight - 1) + currentSlot * 16 * eachLineHeight),
					Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < eachLineHeight - 2; i++) {
			g.drawImage(borderTiles[3], 8, (48 + currentSlot * 16
					* eachLineHeight + 16 * i), Graphics.TOP | Graphics.LEFT);
			g.drawImage(borderTiles[5], (screenWidth - 24), (48 + currentSlot * 16
					* eachLineHeight + 16 * i), Graphics.TOP | Graphics.LEFT);
		}

		int labelWidth = stringWidth("存档一", menuFont);

		g.setColor(0x000000);
		for (int i = 0; i < 3; i++) {
			g.drawString(archiveNames[i], 10, (32 + 16 * (eachLineHeight / 2) + i
					* 16 * eachLineHeight), Graphics.TOP | Graphics.LEFT);
			if (guideTexts[i] != null)
				g.drawString(guideTexts[i],
						(15 + labelWidth),
						(32 + 16 * (eachLineHeight / 2) + i * 16 * eachLineHeight),
						Graphics.TOP | Graphics.LEFT);
			else
				g.drawString("无存档",
						(15 + labelWidth),
						(32 + 16 * (eachLineHeight / 2) + i * 16 * eachLineHeight),
						Graphics.TOP | Graphics.LEFT);
			if (slotDates[i] != null)
				g.drawString(slotDates[i], (screenWidth - 80),
						(32 + 16 * (eachLineHeight / 2) + i * 16 * eachLineHeight),
						Graphics.TOP | Graphics.LEFT);
		}

		if (nextState == 99)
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
		if (arrowImages == null) {
			try {
				arrowImages = splitImage(Image.createImage("/arrow.png"), 10, 10, -1);
			} catch (IOException e) {
				System.out.println("箭头图片未找到");
			}
		}
		if (shots != null) {
			shots = null;
		}
		shotAnim = 0;
	}

	// 幕布效果管理
	public int armorId; // 遮幕大小

	public boolean fadeOut;
	public boolean fadeIn;
	public boolean fadeAlt; // 屏幕渐入、渐出，屏幕上下黑幕词条

	public String fbgName;
	public Image avatarImage; // 背景图

	WeatherEffect cgScreen;
	public Image[] borderTiles; // 边框图片

	public byte cgReturnState;
	public Image bannerImage;
	public String[] cgLines; // 字条列表
	public byte bannerFrame;

	public byte cgX, cgY;
	public boolean cgFading; // 动画渐隐
	public boolean cgDone; // 动画结束
	public boolean cgSkip; // 动画跳过
	public boolean cgTimerOn;

	public int cgTick2;
	public int cgTick;
	public Image cursorImage2;
	public boolean isVisibleHud;
	int attackTick;
	int animFrame2;

	public boolean closing;

	public void spawnShot(String name, int u, int v) {
		if (shots == null) {
			// Row 0 is the direction, row 1 the pixel x and row 2 the pixel y. The capacity is
			// fixed at maxEnergy until initArrows drops the array.
			shots = new int[3][maxEnergy];
		}
		for (int i = 0; i < maxEnergy; i++) {
			if (shots[1][i] != 0 || shots[2][i] != 0)
				continue;

			// d=0, l=1, u=2, r=3. Any other name keeps the slot's old direction.
			if (name.toLowerCase().compareTo("d") == 0) {
				shots[0][i] = 0;
			} else if (name.toLowerCase().compareTo("l") == 0) {
				shots[0][i] = 1;
			} else if (name.toLowerCase().compareTo("u") == 0) {
				shots[0][i] = 2;
			} else if (name.toLowerCase().compareTo("r") == 0) {
				shots[0][i] = 3;
			}

			shots[1][i] = u * tileWidth;
			shots[2][i] = v * tileHeight;

			break;

		}
	}

	public void drawShots(Graphics g) {
		if (shots == null || arrowImages == null)
			return;

		for (int i = 0; i < maxEnergy; i++) {
			// A slot whose x and y are both 0 counts as empty and ends the loop. Live shots must
			// therefore sit packed from index 0, and a shot spawned at tile (0,0) is never drawn.
			if (shots[1][i] != 0 || shots[2][i] != 0) {
				if (shots[1][i] + offsetX2 >= 0
						&& shots[1][i] + offsetX2 <= screenWidth
						&& shots[2][i] + offsetY2 >= 0
						&& shots[2][i] + offsetY2 <= screenHeight) {
					if (shots[0][i] == 0 || shots[0][i] == 2) {
						g.drawImage(arrowImages[shots[0][i]], shots[1][i]
								+ offsetX2, shots[2][i] + offsetY2 + shotAnim,
								0);
					} else {
						g.drawImage(arrowImages[shots[0][i]], shots[1][i]
								+ offsetX2 + shotAnim, shots[2][i] + offsetY2,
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
		drawPanel(g, 0x85000000, screenWidth - screenWidth / 3, 0, screenWidth / 3,
				screenWidth / 3, false);
		Sprite2 hero2;
		for (int i = 0; i < entityList.size(); i++) {
			hero2 = (Sprite2) entityList.elementAt(i);
			// Entity 0 is drawn green and all the others red.
			if (i == 0) {
				g.setColor(0x00ff00);
			} else {
				g.setColor(0xff0000);
			}
			// The scale is map pixels per radar pixel. A 640 px wide map on a 240 px screen gives
			// an 80 px radar, so each radar pixel covers 8 map pixels and x=320 plots at 40. A map
			// smaller than the radar makes the divisor 0.
			if (hero2.x
					/ ((tileWidth * mapCols) / (screenWidth / 3)) > screenWidth
					/ 3
					|| hero2.y
							/ ((tileHeight * mapRows) / (screenWidth / 3)) > screenWidth
							/ 3) {
			} else
				g.fillRect(screenWidth - screenWidth / 3 + hero2.x
						/ ((tileWidth * mapCols) / (screenWidth / 3)), hero2.y
						/ ((tileHeight * mapRows) / (screenWidth / 3)), 2, 2);
		}
	}

	public void drawLetterbox(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, armorId);
		g.fillRect(0, (screenHeight - armorId), screenWidth, armorId);
		if (fadeIn) {
			// The bars grow 4 px per frame up to a fifth of the height. With screenHeight 320 that
			// is 64 px after 16 frames.
			if (armorId < screenHeight / 5) {
				armorId += 4;
			} else {
				loading = false;
				drawMode = 3;
				fadeIn = false;
			}
		}
		if (fadeAlt) {
			// The bars shrink to 0 and then the HUD is shown again.
			if (armorId > 4) {
				armorId -= 4;
			} else {
				armorId = 0;
				loading = false;
				drawMode = 3;
				fadeAlt = false;
				fadeOut = false;
				isVisibleHud = true;
			}
		}
	}

	public void loadFbg() {
		if (fbgName != null && fbgEnabled) {
			try {

				avatarImage = Image.createImage("/FBG/" + fbgName + ".png");
			} catch (Exception e) {
				System.out.println("initFBG error");
			}
		}
	}

	public void clearFbg() {
		avatarImage = null;
	}

	public void drawFbg(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (avatarImage != null) {
			the: if (fbgEnabled) {
				// The image is centred 16 px above the middle, over a black fill.
				g.drawImage(avatarImage, screenWidth >> 1, (screenHeight >> 1) - 16,
						Graphics.VCENTER | Graphics.HCENTER);
			} else
				break the;
		}
	}

	public void startCg(String imageFileName, byte imageX, byte imageY,
			byte weatherType, String name, byte size) {

		loading = true; // 进入打开过场动画状态
		drawMode = 4; // 绘图状态为CG状态
		// The banner is only loaded while none is held, so a later start keeps the old image until
		// stopCg clears it.
		if (bannerImage == null) // 如果汇幅图片为空的话,就读入图片
		{

			try {
				bannerImage = Image.createImage("/" + imageFileName + ".png");
			} catch (Exception e) {
				System.out.println("CG error");
			}
		}
		this.cgX = imageX;
		this.cgY = imageY;
		if (cgScreen == null) {
			cgScreen = new WeatherEffect(); // 新建效果
		}
		cgScreen.setMode(weatherType);
		if (name != null) // 字条文本不为空时按逗号、句号拆分
		{
			int Character_count = 0;
			// 统计分句数量
			StringBuffer cg = new StringBuffer();
			for (int i = 0; i < name.length(); i++) {
				// 65292 and 12290 are the fullwidth comma and the ideographic full stop. Each one
				// ends a line, so text after the last one is dropped, and a string without either
				// gives an empty cgLines.
				if ((name.charAt(i) == 65292)
						|| (name.charAt(i) == 12290)) {
					Character_count++;
				}
			}
			cgLines = new String[Character_count];
			int w3 = 0;
			for (int i2 = 0; i2 < name.length(); i2++) {
				if ((name.charAt(i2) == 65292)
						|| (name.charAt(i2) == 12290)) {
					cgLines[w3] = cg.toString();
					cg.delete(0, cg.length());
					w3++;

				} else {
					cg.append(name.charAt(i2));
				}
			}
			bannerFrame = size;
		}
		cgTick = 0;
		cgTick2 = 0;
		cgFading = true;
		cgTimerOn = false;
		cgDone = false;
		cgSkip = false;

		nextState = 96;
	}

	public void stopCg() // 关闭过场动画,动画计数均为0
	{
		if (bannerImage != null) {
			bannerImage = null;
		}
		cgTick = 0;
		cgTick2 = 0;
		// A non-zero cgReturnState brings back that weather mode, and 0 drops the effect.
		if (cgReturnState != 0) {
			if (cgScreen == null) {
				cgScreen = new WeatherEffect(); // 创建天气
			}
			cgScreen.setMode(cgReturnState);
		} else {
			cgScreen = null;
		}
		nextState = 11;
		drawMode = 3;
		loading = false;
	}

}
