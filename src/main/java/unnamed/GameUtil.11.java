package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameUtil extends GameConfig implements Runnable, CommandListener, GameListener, com.smarch.smartge.engin.msm.k, com.smarch.smartge.engin.msm.c {
	static final String[] connectionModes = { "使用wap", "使用net" };
	Command nextPageCommand = new Command("下一页", 4, 0);
	int counter = 0;
	static byte[] buffer;
	public static int alphaLevel = 133;
	public static int frameCount = 0;
	public static int greenLevel = 0;
	public static int blueLevel = 0;
	static byte[] dataBufA;
	static byte[] armorData;
	static byte[] dataBufC;
	static byte maxHpStep = 18;
	static byte cellSize = 2;
	static byte attackRange = 10;
	static byte cooldown = 6;
	static final String[] pauseMenuLabels = { "保存游戏", "继续上次", "游戏设置", "返回主菜单" };
	static final String[] settingsLabels = { "透明：          ", "红：        ", "绿：        ", "蓝：        ", "音效：", "恢复默认值" };
	static final String[] yesNoLabels = { "是", "否" };
	static byte nextState;
	static Image[] iconImages;
	static Image numberImage;
	static Image adImage;
	Image backgroundImage;
	Image backBuffer;
	Image overlayImage;
	Image[][] cachedImages;
	int tick;
	static ResourceLoader altLoader;
	static ResourceLoader resourceLoader;
	static int backgroundColor = 0;
	static int brownColor = 9389824;
	byte previousState;
	boolean pending;
	static Sprite2 hero;
	static ObjectList entityList = new ObjectList(30);
	static ObjectList effectPool = new ObjectList(3);
	static Sprite2[] allies;
	static Sprite2[] enemies;
	int tileWidth;
	int tileHeight;
	static boolean loading;
	int animStep;
	boolean done;
	public static Random random = new Random();
	int lastX;
	int lastY;
	public static String[] itemNames;
	public static String[] itemDescriptions;
	static byte slotCount = 5;
	public int selectedIndex;
	int[][] gridStats;
	static byte[] availableIndices;
	static int[] itemCounts2;
	byte classIndex2;
	int[] attackValues;
	SelectionGrid optionsMenu;
	SelectionGrid confirmMenu;
	SelectionGrid actionMenu;
	SelectionGrid currentMenu;
	SelectionGrid bottomAnim;
	SelectionGrid optionList;
	SelectionGrid confirmMenu2;
	SelectionGrid messageMenu;
	String currentText;
	int messageTime;
	static String[] cityNames;
	public int[] animFrames;
	public int active;
	public int activeUnitIndex;
	public static int[] lastValues;
	public int columnIndex;
	public int rangeX;
	public int depth;
	public ObjectList effectLayer;
	public byte[][] itemSlotTable;
	public byte[] itemSlotCounts;
	public byte alpha;
	public boolean active2;
	public static Image backdrop;
	public int cursorFrame;
	public int centerX;
	public int baseFrame;
	public int[] ringX;
	public int[] itemIds2;
	public int[] damageTable;
	public int[] offsetYs;
	public int[] colorIndexes;
	public int[][] digitValues;
	public int cloudIndex;
	public boolean cloudsOn;
	public int[] brightness;
	int baseX;
	int baseY2;
	public String fileName;
	public int[] drawCounts;
	public boolean[] slotFlags;
	public boolean effectPlaying;
	public int boxLeft;
	public int centerX2;
	public int animTime;
	public int timer;
	public Image backgroundImage3;
	public Image[] cityFrames;
	public Image[] eventFrames;
	public int animSpeed;
	public int frameIndex2;
	public boolean gameOver;
	public boolean isReplay;
	public String[] itemNamesText;
	public String[] itemInfoText;
	public boolean dirty;
	public boolean[] enemyAlive;
	boolean multiSelect;
	public final String[] recordNames;
	public byte bannerFrame;
	public Image[] bitmapFrames;
	public boolean closing;

	// Draws a framed panel from the nine border tiles in iconImages.
	public static void drawPanel(final Graphics graphics, final int n, final int n2, int n3, int min, final boolean b) {
		// With filling on, the size is raised to at least 8 by 16 before the black interior is
		// drawn, inset 2 pixels on each side.
		if (b) {
			if (n3 < 8) {
				n3 = 8;
			}
			if (min < 16) {
				min = 16;
			}
			graphics.setColor(0);
			graphics.fillRect(n + 2, n2 + 2, n3 - 4, min - 4);
		}
		graphics.setClip(n - 3, n2, n3 - 4, min);
		// One tile more than the width needs is drawn, and the clip trims the overshoot.
		for (int i = 0; i < n3 / GameUtil.iconImages[1].getWidth() + 1; ++i) {
			drawImageAt(graphics, GameUtil.iconImages[1], n + GameUtil.iconImages[1].getWidth() * i + 4, n2);
			drawImageAt(graphics, GameUtil.iconImages[7], n + GameUtil.iconImages[1].getWidth() * i + 4, n2 + min - GameUtil.iconImages[7].getHeight());
		}
		// Side edges and corners are only drawn when both sides exceed 8 pixels.
		if (n3 > 8 && min > 8) {
			graphics.setClip(n, n2 + 3, n3, min - 6);
			for (int j = 0; j < min / GameUtil.iconImages[3].getHeight() + 1; ++j) {
				drawImageAt(graphics, GameUtil.iconImages[3], n, n2 + GameUtil.iconImages[3].getHeight() * j);
				drawImageAt(graphics, GameUtil.iconImages[5], n + n3 - GameUtil.iconImages[5].getWidth(), n2 + GameUtil.iconImages[5].getHeight() * j);
			}
		}
		if (n3 > 8 && min > 8) {
			graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
			drawImageAt(graphics, GameUtil.iconImages[0], n, n2);
			drawImageAt(graphics, GameUtil.iconImages[2], n + n3 - GameUtil.iconImages[2].getWidth(), n2);
			drawImageAt(graphics, GameUtil.iconImages[6], n, n2 + min - GameUtil.iconImages[6].getHeight());
			drawImageAt(graphics, GameUtil.iconImages[8], n + n3 - GameUtil.iconImages[8].getWidth(), n2 + min - GameUtil.iconImages[8].getHeight());
		}
	}

	// Splits a '|'-separated text into alternating entries of the two arrays.
	private void loadStringPairs(final String s, final int n, final String[] array, final String[] array2) {
		String lookup = null;
		// altLoader is asked first when present, and resourceLoader is only a fallback. The key
		// must resolve in one of them before the loop reads its length.
		if (GameUtil.altLoader != null) {
			lookup = GameUtil.altLoader.lookup(s);
		}
		if (lookup == null) {
			lookup = GameUtil.resourceLoader.lookup(s);
		}
		int i = 0;
		int beginIndex = 0;
		// Only text ending in '|' is stored, so anything after the last '|' is dropped. Even
		// pieces go to array and odd pieces to array2, so "a|b|c|d|" fills array with a, c and
		// array2 with b, d.
		for (int j = 0; j < lookup.length(); ++j) {
			if (lookup.charAt(j) == '|') {
				if (i % 2 == 0) {
					array[i / 2] = new String(lookup.substring(beginIndex, j));
				} else {
					array2[i / 2] = new String(lookup.substring(beginIndex, j));
				}
				++i;
				beginIndex = j + 1;
			}
		}
	}

	// Reads a big-endian 16-bit value from the table.
	public static int readDataP(final int n, final int n2) {
		// The offset is row n times a stride of attackRange cells, plus column n2, plus one cell,
		// with cellSize bytes per cell. With the defaults (10, 2), n=1, n2=2 reads bytes 26 and
		// 27. The high byte keeps its sign, so results span -32768..32767.
		final int n3 = n * GameUtil.attackRange * GameUtil.cellSize + n2 * GameUtil.cellSize + 1 * GameUtil.cellSize;
		return GameUtil.armorData[n3] << 8 | (GameUtil.armorData[n3 + 1] & 0xFF);
	}

	/**
	 * Same layout as readDataP, but the row stride is cooldown (6) cells, so n=1, n2=2 reads bytes
	 * 18 and 19 of dataBufC.
	 */
	public static int readDataE(final int n, final int n2) {
		final int n3 = n * GameUtil.cooldown * GameUtil.cellSize + n2 * GameUtil.cellSize + GameUtil.cellSize;
		return GameUtil.dataBufC[n3] << 8 | (GameUtil.dataBufC[n3 + 1] & 0xFF);
	}

	/**
	 * Same layout as readDataP, but the row stride is maxHpStep (18) cells, so n=1, n2=2 reads
	 * bytes 42 and 43 of dataBufA.
	 */
	public static int readDataH(final int n, final int n2) {
		final int n3 = n * GameUtil.maxHpStep * GameUtil.cellSize + n2 * GameUtil.cellSize + GameUtil.cellSize;
		return GameUtil.dataBufA[n3] << 8 | (GameUtil.dataBufA[n3 + 1] & 0xFF);
	}

	public void clearSelection(final boolean b) {
		if (b) {
			// An item slot entry of 1 acts on all allies, so every ally highlight is cleared.
			// Otherwise only the current one is.
			if (this.itemSlotTable[GameUtil.allies[this.animFrames[0]].kindIndex][this.optionList.getSelectedIndex()] == 1) {
				for (int i = 0; i < GameUtil.allies.length; ++i) {
					GameUtil.allies[i].highlighted = false;
				}
			} else {
				GameUtil.allies[this.activeUnitIndex].highlighted = false;
			}
		} else if (this.multiSelect) {
			for (int j = 0; j < GameUtil.enemies.length; ++j) {
				GameUtil.enemies[j].highlighted = false;
			}
		} else {
			GameUtil.enemies[this.activeUnitIndex].highlighted = false;
		}
		// -1 marks "no unit chosen"; selectFreeSlot and moveSelection test for it.
		this.activeUnitIndex = -1;
	}

	public void selectFreeSlot() {
		GameUtil.loading = true;
		if (this.activeUnitIndex == -1) {
			boolean b = true;
			int activeUnitIndex = 0;
			// This loop only ends when it finds an enemy that is not disabled, so at least one
			// must exist.
			while (b) {
				if (!GameUtil.enemies[activeUnitIndex].disabled) {
					GameUtil.enemies[activeUnitIndex].highlighted = true;
					this.activeUnitIndex = activeUnitIndex;
					b = false;
				} else if (++activeUnitIndex > GameUtil.enemies.length - 1) {
					activeUnitIndex = 0;
				}
			}
			this.actionMenu.selectable = false;
			this.actionMenu.activate();
			GameUtil.loading = false;
		}
	}

	public void updateCursor() {
		final int n = 0;
		final int n2 = 0;
		final int n3 = this.columnIndex * this.tileWidth;
		final int n4 = this.rangeX * this.tileHeight;
		// Setting all 16 history entries to one point collapses the trail onto the new cursor
		// cell. gridStats needs at least 16 rows.
		for (int i = 0; i < 16; ++i) {
			this.gridStats[i][0] = n3;
			this.gridStats[i][1] = n4;
			this.gridStats[i][2] = this.depth;
		}
		GameUtil.hero.posX = n3;
		GameUtil.hero.posY = n4;
		this.repaint();
	}

	public void showHelpScreen() {
		this.optionsMenu = new SelectionGrid(null, settingsLabels, 0, 0, 6, 1, 76);
		this.updateSoundLabel();
		this.optionsMenu.centerVertically();
		this.optionsMenu.centerHorizontally();
		this.optionsMenu.cellWidth = 115;
		this.optionsMenu.activate();
		nextState = 75;
	}

	public void showMessage(final String s) {
		this.setState(4);
		GameUtil.cityNames = wrapText(s, screenWidth - 20);
		this.messageMenu = new SelectionGrid(null, GameUtil.cityNames, 0, 0, 1, 1, 20);
		this.messageMenu.centerVertically();
		this.messageMenu.centerHorizontally();
		this.messageMenu.cellWidth = 115;
		this.messageMenu.activate();
		this.messageMenu.selectable = false;
		this.confirmMenu2 = new SelectionGrid(null, GameUtil.yesNoLabels, (GameUtil.screenWidth - this.messageMenu.getWidth2()) / 2, (GameUtil.screenHeight - this.messageMenu.getHeight2()) / 2 + 32, 2, 1, 20);
		this.confirmMenu2.cellWidth = 115;
		this.confirmMenu2.activate();
		nextState = 76;
	}

	// Draws the alpha/red/green/blue gradient bars with a marker at each current level.
	public void drawColorPicker(final Graphics graphics, final int n, final int n2) {
		final int n3 = n;
		final int n4 = n2;
		final int n5 = 20;
		int n6 = 0;
		for (int i = 0; i < 4; ++i) {
			int n7 = n;
			final int n8 = n2 + i * n5;
			// j runs 0..248 in steps of 8, giving 32 strips of 2 pixels, so each bar is 64 pixels
			// wide. Bars are 20 pixels apart.
			for (int j = 0; j < 255; j += 8) {
				switch (i) {
				case 0: {
					graphics.setColor(255 - j, 255 - j, 255 - j);
					n6 = GameUtil.alphaLevel;
					break;
				}
				case 1: {
					graphics.setColor(j, 0, 0);
					n6 = GameUtil.frameCount;
					break;
				}
				case 2: {
					graphics.setColor(0, j, 0);
					n6 = GameUtil.greenLevel;
					break;
				}
				case 3: {
					graphics.setColor(0, 0, j);
					n6 = GameUtil.blueLevel;
					break;
				}
				}
				graphics.fillRect(n7, n8, 2, 8);
				n7 += 2;
			}
			// The marker sits at level/8*2 pixels, minus 2 to center it. The default alphaLevel
			// 133 gives 16*2-2 = 30.
			graphics.drawImage(GameUtil.adImage, n + n6 / 8 * 2 - 2, n8 - 2, 0x10 | 0x4);
		}
	}

	// Moves the highlight to the previous (-1) or next (-2) entry that is not disabled.
	public void moveSelection(final Sprite2[] array, final int activeUnitIndex) {
		// Nothing moves while no unit is chosen. -1 steps back and -2 steps forward, both
		// wrapping. At least one entry must be enabled or the loop never ends.
		if (this.activeUnitIndex >= 0) {
			switch (activeUnitIndex) {
			case -1: {
				array[this.activeUnitIndex].highlighted = false;
				boolean b = true;
				while (b) {
					if (--this.activeUnitIndex < 0) {
						this.activeUnitIndex = array.length - 1;
					}
					if (!array[this.activeUnitIndex].disabled) {
						array[this.activeUnitIndex].highlighted = true;
						b = false;
					}
				}
				break;
			}
			case -2: {
				array[this.activeUnitIndex].highlighted = false;
				boolean b2 = true;
				while (b2) {
					if (++this.activeUnitIndex > array.length - 1) {
						this.activeUnitIndex = 0;
					}
					if (!array[this.activeUnitIndex].disabled) {
						array[this.activeUnitIndex].highlighted = true;
						b2 = false;
					}
				}
				break;
			}
			}
		}
	}

	public void spawnParticles(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b) {
		String[] array;
		if (b) {
			array = new String[] { "/h1.i", "/h2.i" };
		} else {
			array = new String[] { "/b1.i", "/b2.i", "/b3.i" };
		}
		Animator animator;
		// With n5 == 0, one image is picked at random and frames 0..4 are used. Otherwise every
		// image is loaded and only frame 2 is used.
		if (n5 == 0) {
			// nextInt() % len can be negative; abs keeps the index within 0..len-1.
			final int abs = Math.abs(random.nextInt() % array.length);
			animator = new Animator(GameUtil.resourceLoader.load(array[abs]), n3, n6);
			animator.setFrameRange(0, 4);
		} else {
			final Image[] array2 = new Image[array.length];
			for (int i = 0; i < array2.length; ++i) {
				array2[i] = GameUtil.resourceLoader.load(array[i]);
			}
			animator = new Animator(array2, n3, n6);
			animator.setFrameRange(2, 2);
		}
		int n7 = 20;
		for (int j = 0; j < n3; ++j) {
			int n8 = 0;
			int n9 = 0;
			int n10 = 0;
			// The horizontal offset is -19..19. Without b, the vertical offset is forced to
			// 0..-19, so particles only rise. n4 must not be zero, because it is used as a modulus
			// for the delay 0..n4-1.
			if (!b) {
				n8 = random.nextInt() % n7;
				n9 = -1 * Math.abs(random.nextInt() % n7);
				n10 = Math.abs(random.nextInt() % n4);
			} else {
				n8 = random.nextInt() % n7;
				n9 = random.nextInt() % n7;
				n10 = Math.abs(random.nextInt() % n4);
			}
			animator.setParticle(j, n, n2, n8, n9, n10);
		}
		this.effectLayer.add(animator);
	}

	public void removeSelectedSlot() {
		GameUtil.allies[this.animFrames[0]].highlighted = false;
		// The removed unit's kind is marked free again and its lastValues entry is reset.
		this.enemyAlive[GameUtil.allies[this.animFrames[0]].kindIndex] = true;
		GameUtil.lastValues[GameUtil.allies[this.animFrames[0]].kindIndex] = 0;
		// The loop reads animFrames[active], so the array must be longer than active. The emptied
		// tail entry becomes -1.
		for (int i = 0; i < this.active; ++i) {
			this.animFrames[i] = this.animFrames[i + 1];
		}
		this.animFrames[this.active] = -1;
		--this.active;
	}

	public String[] getOptionLabels(final int n, int kindIndex) {
		int n2 = 0;
		// A kindIndex argument of 0 looks the unit up in effectPool by position. Any other value
		// uses allies.
		if (kindIndex == 0) {
			kindIndex = ((Sprite2) GameUtil.effectPool.get(n)).kindIndex;
		} else {
			kindIndex = GameUtil.allies[n].kindIndex;
		}
		// itemSlotCounts holds the last valid slot index, so n2+1 labels are built. A negative
		// count returns null.
		n2 = this.itemSlotCounts[kindIndex];
		String[] array = null;
		if (n2 >= 0) {
			array = new String[n2 + 1];
			for (int i = 0; i < n2 + 1; ++i) {
				array[i] = GameUtil.optionNames[this.itemSlotTable[kindIndex][i]];
			}
		}
		return array;
	}

	public void showOptionMenu(final int n, final int n2) {
		final String[] optionLabels = this.getOptionLabels(n, n2);
		(this.optionList = new SelectionGrid(null, optionLabels, 20, GameUtil.screenHeight - 93, 4, 1, 74)).activate();
		this.optionList.selectable = true;
		this.optionList.dragging = true;
		nextState = 32;
		// Kind 0 gets a centered menu that remembers the unit index and goes to state 37. Others
		// stay at the bottom with state 32.
		if (n2 == 0) {
			this.optionList.extraTop = 24;
			this.optionList.centerHorizontally();
			this.optionList.centerVertically();
			this.selectedIndex = n;
			nextState = 37;
		}
	}

	public void initInfoMenu() {
		GameUtil.numberImage = GameUtil.resourceLoader.load("/num.i");
		this.bottomAnim = this.buildItemMenu();
		this.bottomAnim.y = GameUtil.panelY;
		this.bottomAnim.labels = wrapText(" ", GameUtil.screenWidth - 40);
		this.bottomAnim.activate();
		this.bottomAnim.wrap = true;
		this.previousState = GameUtil.nextState;
		nextState = 23;
	}

	public void drawInfoPanel(final Graphics graphics) {
		drawPanel(graphics, GameUtil.panelX, GameUtil.panelY, 128, 140, true);
		this.bottomAnim.draw(graphics);
		if (GameUtil.availableIndices[this.bottomAnim.getSelectedIndex()] >= 0) {
			graphics.drawString(GameUtil.itemNames[GameUtil.availableIndices[this.bottomAnim.getSelectedIndex()]], GameUtil.panelX + 5, GameUtil.panelY + 5, 0x10 | 0x4);
			final String[] wrapText = wrapText(GameUtil.itemDescriptions[GameUtil.availableIndices[this.bottomAnim.getSelectedIndex()]], 100);
			for (int i = 0; i < wrapText.length; ++i) {
				graphics.drawString(wrapText[i], GameUtil.panelX + 10, GameUtil.panelY + 80 + i * 20, 20);
			}
		}
	}

	public void setEquipped(final int n, final boolean b) {
		if (b) {
			final int slot = this.findSlot(n, 1);
			if (slot < 0) {
				return;
			}
			final Sprite2 sprite = (Sprite2) GameUtil.entityList.get(slot);
			sprite.equipped = true;
			final int size = GameUtil.effectPool.size();
			if (size > 1) {
				// Keep the pool ordered by kind: insert before the last entry if it sorts after.
				if (((Sprite2) GameUtil.effectPool.get(size - 1)).kindIndex > sprite.kindIndex) {
					final Sprite2 sprite2 = (Sprite2) GameUtil.effectPool.get(size - 1);
					GameUtil.effectPool.removeAt(size - 1);
					GameUtil.effectPool.add(sprite);
					GameUtil.effectPool.add(sprite2);
				} else {
					GameUtil.effectPool.add((Sprite2) GameUtil.entityList.get(slot));
				}
			} else {
				GameUtil.effectPool.add((Sprite2) GameUtil.entityList.get(slot));
			}
			// Flags R1 and R2 are set to 2 on equip and to 0 on removal, for n of 1 and 2 only.
			if (n == 1) {
				this.setFlag("R1", 2);
			} else if (n == 2) {
				this.setFlag("R2", 2);
			}
		} else {
			final int slot2 = this.findSlot(n, 0);
			if (slot2 < 0) {
				return;
			}
			GameUtil.effectPool.removeAt(slot2);
			final int slot3 = this.findSlot(n, 1);
			((Sprite2) GameUtil.entityList.get(slot3)).equipped = false;
			((Sprite2) GameUtil.entityList.get(slot3)).locked = false;
			if (n == 1) {
				this.setFlag("R1", 0);
			} else if (n == 2) {
				this.setFlag("R2", 0);
			}
		}
	}

	public void setRankImage(final int n, final int n2, final boolean b) {
		if (n == n2) {
			return;
		}
		this.attackValues[n] = n2;
		((Sprite2) GameUtil.entityList.get(n)).rankFrames = loadCachedImages(GameUtil.resourceLoader, "/r" + n2 + ".i", ((Sprite2) GameUtil.entityList.get(n)).imageW, ((Sprite2) GameUtil.entityList.get(n)).imageH);
		if (b) {
			this.showDialog("您已经转职啦！", 10000);
			// The burst lands within ±29 pixels of the screen center, raised by 20.
			this.spawnParticles(GameUtil.random.nextInt() % 30 + GameUtil.screenWidth / 2, GameUtil.random.nextInt() % 30 + GameUtil.screenHeight / 2 - 20, 50, 40, 0, 1, false);
		}
	}

	public void loadCursorImage(final String s, final ResourceLoader resourceLoader) {
		this.backgroundImage = resourceLoader.load(s);
		this.active2 = true;
		this.alpha = 0;
	}

	public void setCursorIcon(final int n, final String s, final int n2, final int n3, final int n4, final int iconState, final int n5) {
		Image image = GameUtil.resourceLoader.load(s);
		if (image == null) {
			image = GameUtil.altLoader.load(s);
		}
		GameUtil.backdrop = sliceFrames(image, n2, n3, n4 - 1)[0];
		((Sprite2) GameUtil.entityList.get(this.findSlot(n, n5))).iconState = (byte) iconState;
	}

	public void setRingIcon(final int n, final boolean ringOn) {
		final int slot = this.findSlot(n, 0);
		if (slot < 0) {
			return;
		}
		if (ringOn) {
			GameUtil.backdrop = GameUtil.resourceLoader.load("/" + (n + 1) + ".i");
			((Sprite2) GameUtil.effectPool.get(slot)).iconState = -1;
			((Sprite2) GameUtil.effectPool.get(slot)).ringOn = true;
		} else {
			((Sprite2) GameUtil.effectPool.get(slot)).iconState = 0;
			((Sprite2) GameUtil.effectPool.get(slot)).ringOn = false;
		}
	}

	public void initRing(final int n, final int n2, final int n3, final int cursorFrame, final String s, final String fileName) {
		this.createEntity(n, 7, n2, n3, false, false, s, null);
		this.cloudsOn = true;
		this.fileName = fileName;
		this.cursorFrame = cursorFrame;
		this.centerX = n2 * this.tileWidth;
		this.baseFrame = n3 * this.tileHeight;
		this.digitValues = new int[7][4];
		for (int i = 0; i < this.digitValues.length; ++i) {
			this.digitValues[i][0] = 0;
		}
		this.ringX = new int[7];
		this.itemIds2 = new int[7];
		this.damageTable = new int[7];
		this.offsetYs = new int[7];
		this.colorIndexes = new int[] { 15655136, 13747910, 12102828, 10392467, 8418677, 6248536, 3814709 };
		this.cloudIndex = 7;
		for (int j = 0; j < this.ringX.length; ++j) {
			// Ring j is offset by cursorFrame*(j+1) to the left and up and grows by twice that.
			// With centerX 100 and cursorFrame 4, ringX runs 96, 92 … 72.
			this.ringX[j] = this.centerX - this.cursorFrame * (j + 1);
			this.itemIds2[j] = this.baseFrame - this.cursorFrame * (j + 1);
			this.damageTable[j] = this.baseX + this.cursorFrame * 2 * (j + 1);
			this.offsetYs[j] = this.baseY2 + this.cursorFrame * 2 * (j + 1);
		}
	}

	// Splits the value in slot 0 into its hundreds, tens and units digits.
	public void updateDigits(final int n) {
		// Example: 215 gives 2, 1, 5. Values of 1000 or more overflow the hundreds digit.
		if (n >= 0) {
			this.digitValues[n][1] = this.digitValues[n][0] / 100;
			this.digitValues[n][2] = (this.digitValues[n][0] - this.digitValues[n][1] * 100) / 10;
			this.digitValues[n][3] = this.digitValues[n][0] - this.digitValues[n][1] * 100 - this.digitValues[n][2] * 10;
		}
	}

	// Cycles one digit through 0..2 and rebuilds the RGB color from the digits.
	public void cycleDigit(final int n, final int n2) {
		// The digits are refreshed from slot 0 first so the increment starts from the stored
		// value. n2 must be 1..3.
		this.updateDigits(n);
		final int[] array = this.digitValues[n];
		++array[n2];
		// Each digit wraps within 0..2, so brightness needs at least three entries.
		if (this.digitValues[n][n2] > 2) {
			this.digitValues[n][n2] = 0;
		}
		this.digitValues[n][0] = this.digitValues[n][1] * 100 + this.digitValues[n][2] * 10 + this.digitValues[n][3];
		final int[] array2 = new int[3];
		for (int i = 0; i < array2.length; ++i) {
			// Digit 1 goes to bits 16..23, digit 2 to bits 8..15 and digit 3 to bits 0..7. Digits
			// 2,1,0 give brightness[2]<<16 | brightness[1]<<8 | brightness[0].
			array2[i] = this.brightness[this.digitValues[n][i + 1]] << (array2.length - 1 - i) * 8;
		}
		int n3 = 0;
		for (int j = 0; j < array2.length; ++j) {
			n3 |= array2[j];
		}
		this.colorIndexes[n] = n3;
	}

	public void initDrawState() {
		this.effectPlaying = true;
		this.drawCounts = new int[7];
		this.slotFlags = new boolean[7];
		for (int i = 0; i < 7; ++i) {
			// -1 marks a slot as not yet drawn.
			this.drawCounts[i] = -1;
			this.slotFlags[i] = true;
		}
	}

	public void showPauseMenu() {
		final String[] array = new String[GameUtil.pauseMenuLabels.length];
		for (int i = 0; i < GameUtil.pauseMenuLabels.length; ++i) {
			array[i] = GameUtil.pauseMenuLabels[i];
		}
		// text keeps the original second label, so it is restored when saved data exists.
		final String text = array[1];
		this.confirmMenu = new SelectionGrid(null, array, 0, 0, 4, 1, 88);
		this.confirmMenu.centerVertically();
		this.confirmMenu.centerHorizontally();
		if (!this.done) {
			this.confirmMenu.items[1] = "没有记录";
			this.confirmMenu.disabledIndex = 2;
		} else {
			this.confirmMenu.items[1] = text;
		}
		nextState = 18;
	}

	public void renderBackground() {
		final Graphics graphics = this.backBuffer.getGraphics();
		graphics.setColor(GameUtil.backgroundColor);
		graphics.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
		final int scrollTilesX = this.getScrollTilesX();
		final int scrollTilesY = this.getScrollTilesY();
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
		// Once cleared, repeat calls return here and leave gameOver and the other flags untouched.
		if (this.backgroundImage3 == null) {
			return;
		}
		this.backgroundImage3 = null;
		this.cityFrames = null;
		this.eventFrames = null;
		this.itemNamesText = null;
		this.itemInfoText = null;
		this.animSpeed = 0;
		this.frameIndex2 = 0;
		this.gameOver = true;
		this.isReplay = false;
		this.dirty = false;
		System.gc();
	}

	public SelectionGrid createListMenu(final String[] array) {
		final SelectionGrid selectionGrid = new SelectionGrid(null, array, 20, 20, array.length, 1, 150);
		selectionGrid.centerVertically();
		selectionGrid.centerHorizontally();
		selectionGrid.selectable = false;
		return selectionGrid;
	}

	public Image[] getSelectableImages() {
		int n2 = 0;
		for (int i = 0; i < GameUtil.itemCounts2.length; ++i) {
			GameUtil.availableIndices[i] = -1;
			// A kind qualifies only if its table value for classIndex2 is at least 5 and its count
			// is above zero. availableIndices is reset as the scan goes.
			if (readDataP(i, this.classIndex2) >= 5 && GameUtil.itemCounts2[i] > 0) {
				GameUtil.availableIndices[n2] = (byte) i;
				++n2;
			}
		}
		Image[] array = null;
		if (n2 > 0) {
			array = new Image[n2];
			// The 16x16 icon sheet is cut once and cached in cachedImages[1]. Null is returned
			// when nothing qualifies.
			if (this.cachedImages[1] == null) {
				this.cachedImages[1] = sliceFrames(GameUtil.resourceLoader.load("/arm.i"), 16, 16, -1);
			}
			int n3 = 0;
			for (int j = GameUtil.availableIndices[0]; j < GameUtil.itemCounts2.length; ++j) {
				if (GameUtil.itemCounts2[j] > 0) {
					array[n3] = this.cachedImages[1][j];
					++n3;
				}
			}
		}
		return array;
	}

	public void shiftPositionHistory() {
		// Entry 0 is always the newest hero position, and the oldest entry falls off the end.
		for (int i = this.gridStats.length - 1; i > 0; --i) {
			this.gridStats[i][0] = this.gridStats[i - 1][0];
			this.gridStats[i][1] = this.gridStats[i - 1][1];
			this.gridStats[i][2] = this.gridStats[i - 1][2];
		}
		this.gridStats[0][0] = GameUtil.hero.posX;
		this.gridStats[0][1] = GameUtil.hero.posY;
		this.gridStats[0][2] = GameUtil.hero.frame;
	}

	public boolean hasAffordableItem() {
		boolean b = false;
		for (int i = 0; i < GameUtil.itemCounts2.length; ++i) {
			if (readDataP(i, this.classIndex2) >= 5 && GameUtil.itemCounts2[i] > 0) {
				b = true;
			}
		}
		return b;
	}

	public void loadFromFile(final String s) {
		if (s != null) {
			this.loadScriptFile(GameUtil.altLoader, s);
		}
		Object o = null;
		System.gc();
	}

	public boolean hasSavedRecords() {
		RecordStore recordStore = null;
		boolean b = false;
		try {
			for (int i = 0; i < 3; ++i) {
				// Passing true creates any missing store, so checking also makes empty stores. The
				// first non-empty store among the three ends the search with true.
				recordStore = RecordStore.openRecordStore(this.recordNames[i], true);
				if (recordStore.getNumRecords() > 0) {
					b = true;
					recordStore.closeRecordStore();
					recordStore = null;
					System.gc();
					return b;
				}
				b = false;
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return b;
	}
}
