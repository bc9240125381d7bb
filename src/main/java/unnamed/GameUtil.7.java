package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil extends GameConfig implements Runnable, CommandListener, GameListener, com.smarch.smartge.engin.msm.k, com.smarch.smartge.engin.msm.c {

    static final String[] accessModeNames = new String[]{"使用wap", "使用net"};
    Command nextPageCommand = new Command("下一页", 4, 0);
    SelectionGrid currentScreen;
    SelectionGrid panelB;
    String[] itemNames2;
    SelectionGrid endMenu;
    SelectionGrid armyMenu;
    static byte[] buffer;
    public int effectCount = 0;
    Animator frontScene;
    Animator backScene;
    public boolean sceneRunning;
    public int keyCounter = 1;
    public int choiceCount;
    boolean busy;
    static byte nextState; // Current operational status
    public static int frameDelay;
    public static DialogBox bgLoader;
    static Image numberImage;
    static Image adImage;
    Image bufferImage;
    Image heroImage;
    Image backgroundImage;
    Image itemImage;
    Image overlayImage;
    Image[] bodyImages;
    Image[] buttonImages;
    Image[][] cachedImages;
    int tick;
    static ResourceLoader altLoader;
    static int colorHighlight = 0xff0000;
    static int colorLight = 0xffffff;
    static int brownColor = 0x8f4700;
    static int colorGreen = 0xff00;
    byte previousState; // The previous state
    byte classIndex;
    int currentWave;
    Image[] tileImages;
    static Sprite2 hero;
    static ObjectList entityList = new ObjectList(30);
    static ObjectList effectPool = new ObjectList(3);
    byte bytesPerCell;
    public static int offsetX2;
    public static int offsetY2;// The coordinates of the map offset
    String mapName;
    int tileWidth;
    int tileHeight;
    int extent;
    int bottomY;
    public static Random random = new Random();
    public static String[] itemDescriptions;
    boolean flagC;
    boolean flagAL;
    int flashCounter;
    Image[] bombImages;
    static byte slotCount = 5;
    static boolean[] slotUsed = new boolean[5];
    static int[] slotA = new int[5];
    static int[] itemCounts = new int[5];
    static byte[] slotC = new byte[5];
    int gold;
    public int selectedIndex;
    int[] attackBonus;
    int[] unitLevel;
    static int[] attackCurrent = new int[3];
    static int[] maxHp = new int[3];
    static int[] curMp = new int[3];
    static int[] currentMp = new int[3];
    static int[] defenseValues = new int[3];
    int[] agility;
    int[] critBonus;
    SelectionGrid panelE;
    SelectionGrid optionsMenu;
    SelectionGrid itemMenu;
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
    int dialogIndex;
    boolean battleOver;
    int counter;
    static String[] cityNames;
    String dialogText;
    private static int pendingLoad;
    private static ObjectList scriptLines;
    public int active;
    public int offsetX;
    public int frameY;
    public ObjectList effectLayer;
    public boolean isAnimating;
    public byte alpha;
    public boolean active2;
    public int eventIndex;
    public int centerX;
    public int baseFrame;
    public int[] ringX;
    public int[] itemIds2;
    public int[] damageTable;
    public int[] offsetYs;
    public int[] colorIndexes;
    public int cloudIndex;
    public boolean cloudsOn;
    public boolean cloudExtra;
    int baseX;
    int baseY2;
    public String fileName;
    public int[] frameSequence;
    public int[] dodgeChances;
    public int[] critRates;
    public int[] blockRates;
    public int[] staminaCosts;
    public int[] drawOrder;
    public int[] thresholds;
    public int[] levelThresholds;
    public int[] drawCounts;
    public boolean[] slotFlags;
    public int frameIndex;
    public int maxPartySize;
    public int partyIndex;
    public Image[] charImages;
    public boolean effectPlaying;
    public int encounterRate;
    public String[] nameTexts;
    public int[] nameValues;
    public Image dialogFrame;
    public int textOffset;
    public int textSpeed;
    public int hitCounter;
    public int choiceIndex;
    public boolean isLocked;
    public int offsetX3;
    public int offsetY;
    public int levelUpCount;
    public int flashTicks;
    public Image backgroundImage2;
    public int exitCode;
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    public int centerX2;
    public int actionCount;
    public int animTime;
    public int spriteIndex;
    public Image[] monsterFrames;
    public int timer;
    public int bgIndex;
    public Image backgroundImage3;
    public Image[] cityFrames;
    public Image[] eventFrames;
    public int animSpeed;
    public int frameIndex2;
    public boolean isReplay;
    public String[] itemNamesText;
    public String[] itemInfoText;
    public boolean dirty;
    public boolean ended;
    public boolean fadeOut;
    WeatherEffect cgScreen;
    SelectionGrid helpMenu;
    SelectionGrid hudPanel;
    SelectionGrid endPanel;
    SelectionGrid answerMenu;
    public Image[] borderTiles;
    public Image[] frameImages;
    public boolean isVisibleHud;
    public boolean isRedrawAll;
    int animFrame2;
    public Image cursorBg;
    public boolean closing;

    /**
     * Paints the current frame from nextState through four switches run in sequence, so one state
     * can be painted by several of them, each over the last. State 12, for example, draws the map
     * in the first switch and the dialog box in the third, and state 22 draws the map and then
     * itemMenu.
     */
    public void paint(Graphics g) {
	g.setFont(font);
	switch (nextState) {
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
		// Every 8 ticks, animTime 1 or 2 adds a particle burst. Side 0 starts a particle up to 63
		// px left of the screen, side 3 up to 63 px right of it, and sides 1 and 2 keep the random
		// on-screen x. Math.abs is needed because nextInt() % n can be negative.
		if (animTime > 0 && tick % 8 == 0) {
		    int i = 0;
		    int j = 0;
		    if (animTime == 1) {
			Animator anim = new Animator(monsterFrames, spriteIndex, 0);
			for (int p = 0; p < spriteIndex; p++) {
			    int px = Math.abs(random.nextInt() % screenWidth);
			    int side = Math.abs(random.nextInt() % 4);
			    if (side == 0) {
				px = -1 * Math.abs(random.nextInt() % 64);
			    } else if (side == 3) {
				px = Math.abs(random.nextInt() % 64) + screenWidth;
			    }
			    // For animTime 1 the start y is random.nextInt() % 30 - 30, which lies in -59..-1.
			    anim.setParticle(p, px, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, screenHeight / 2);
			}
			effectLayer.add(anim);
		    } else if (animTime == 2) {
			Animator anim = new Animator(monsterFrames, spriteIndex, 0);
			for (int p = 0; p < spriteIndex; p++) {
			    int px = Math.abs(random.nextInt() % screenWidth);
			    int side = Math.abs(random.nextInt() % 4);
			    if (side == 0) {
				px = -1 * Math.abs(random.nextInt() % 64);
			    } else if (side == 3) {
				px = Math.abs(random.nextInt() % 64) + screenWidth;
			    }
			    // For animTime 2 the start y lies in -29..0, and the fourth argument alternates 4,
			    // 3, 4, 3 by particle index.
			    anim.setParticle(p, px, -1 * Math.abs(random.nextInt() % 30), random.nextInt() % 3, 4 - p % 2, screenHeight / 2);
			}
			effectLayer.add(anim);
		    }
		}
		// && binds tighter than ||, so the map layer is skipped for states 22 and 23 unless the
		// previous state was 16.
		if (nextState != 23 && nextState != 22 || previousState == 16) {
		    // Any exception while drawing the map is swallowed, so the overlays after this block
		    // still paint.
		    try {
			// A zero tile size means no map is loaded. The check also guards the divisions by
			// tileWidth and tileHeight below.
			if (tileWidth != 0 && tileHeight != 0 && nextState != 9) {
			    g.setColor(0);
			    g.fillRect(0, 0, screenWidth, screenHeight);
			    drawScroll();
			    drawMap(g);
			    int fade = 0;
			    if (actionCount != 0) {
				// centerX2 is the alpha byte of the dark overlay. It rises by 2 every other tick
				// until it reaches actionCount. With centerX2 = 60 the colour is 0x3C060606.
				GameConfig.fillAlphaRect(g, centerX2 << 24 | 0x60606, 0, 0, screenWidth, screenHeight, false);
				if (tick % 2 == 0 && centerX2 < actionCount) {
				    centerX2 += 2;
				}
				fade = centerX2;
				if (fade > 120) {
				    fade = 120;
				}
			    }
			    if (flagAL) {
				// flashCounter counts 0..31 and wraps, so particles spawn once every 32 frames,
				// when it equals 10.
				if (flashCounter++ > 30) {
				    flashCounter = 0;
				}
				if (flashCounter == 10) {
				    spawnParticles(random.nextInt() % 30 + screenWidth / 2, random.nextInt() % 30 + screenHeight / 2 - 20, 50, 40, 0, 0, false);
				}
			    }
			    if (cloudsOn) {
				// Half ellipses from 0 to 180 degrees are drawn from the last index down, so index
				// 0 ends up on top.
				for (int arc = ringX.length - 1; arc >= 0; arc--) {
				    g.setColor(colorIndexes[arc]);
				    g.fillArc(ringX[arc] + offsetX2, itemIds2[arc] + offsetY2, damageTable[arc], offsetYs[arc], 0, 180);
				}
				if (cloudExtra) {
				    g.setColor(0);
				    g.fillArc(centerX + offsetX2, baseFrame + offsetY2, baseX, baseY2, 0, 180);
				}
			    }
			    if (effectPlaying) {
				for (int step = 0; step < blockRates.length; step++) {
				    // The hero's tile is taken at the horizontal centre of its bottom edge. Only
				    // the first matching step is ringed, with a colour that cycles every 4 ticks
				    // and a circle 5 px beyond the tile on every side.
				    if ((hero.posX + hero.width / 2) / tileWidth == blockRates[step] && (hero.posY + hero.height) / tileHeight == staminaCosts[step]) {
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
					g.fillArc(blockRates[step] * tileWidth - 5 + offsetX2, staminaCosts[step] * tileHeight - 5 + offsetY2, tileWidth + 10, tileHeight + 10, 0, 360);
					break;
				    }
				}
			    }
			    if (backgroundImage3 != null) {
				// Lines join the centres of consecutive path tiles. The loop stops one short, so
				// the last marker is drawn after it, which needs at least one entry.
				for (int step = 0; step < blockRates.length - 1; step++) {
				    g.setColor(colorLight);
				    g.drawLine(blockRates[step] * tileWidth + offsetX2 + tileWidth / 2, staminaCosts[step] * tileHeight + offsetY2 + tileHeight / 2, blockRates[step + 1] * tileWidth + offsetX2 + tileWidth / 2, staminaCosts[step + 1] * tileHeight + offsetY2 + tileHeight / 2);
				    drawImageAt(g, backgroundImage3, blockRates[step] * tileWidth + offsetX2, staminaCosts[step] * tileHeight + offsetY2);
				}
				drawImageAt(g, backgroundImage3, blockRates[blockRates.length - 1] * tileWidth + offsetX2, staminaCosts[blockRates.length - 1] * tileHeight + offsetY2);
			    }
			    if (eventFrames != null) {
				// One more marker appears every 8 ticks, capped at thresholds.length.
				// eventFrames[tick % 2] needs at least two frames.
				if (tick % 8 == 0) {
				    animSpeed++;
				}
				if (animSpeed > thresholds.length) {
				    animSpeed = thresholds.length;
				}
				for (int f = 0; f < animSpeed; f++) {
				    drawImageAt(g, eventFrames[tick % 2], thresholds[f] * tileWidth + offsetX2, levelThresholds[f] * tileHeight + offsetY2);
				}
			    }
			    if (effectPlaying) {
				for (int m = 0; m < drawOrder.length; m++) {
				    if (!slotFlags[m]) {
					drawImageAt(g, charImages[m], frameSequence[critRates[m]] * tileWidth + offsetX2, dodgeChances[critRates[m]] * tileHeight + offsetY2);
				    }
				}
				// On the last frame of frameSequence the last partyIndex entries of drawOrder are
				// drawn; otherwise the first partyIndex entries are.
				if (frameIndex == frameSequence.length - 1 && partyIndex < maxPartySize) {
				    for (int m = maxPartySize - partyIndex; m < maxPartySize; m++) {
					if (slotFlags[drawOrder[m]]) {
					    drawImageAt(g, charImages[drawOrder[m]], frameSequence[drawCounts[drawOrder[m]]] * tileWidth + offsetX2, dodgeChances[drawCounts[drawOrder[m]]] * tileHeight + offsetY2);
					}
				    }
				} else {
				    for (int m = 0; m < partyIndex; m++) {
					if (slotFlags[drawOrder[m]]) {
					    drawImageAt(g, charImages[drawOrder[m]], frameSequence[drawCounts[drawOrder[m]]] * tileWidth + offsetX2, dodgeChances[drawCounts[drawOrder[m]]] * tileHeight + offsetY2);
					}
				    }
				}
			    }
			    if (cityFrames != null) {
				// Count each step onto or off tile (16, 17)
				if (!isReplay && (hero.posX + hero.width / 2) / tileWidth == 16 && (hero.posY + hero.height + 10) / tileHeight == 17) {
				    isReplay = true;
				    frameIndex2++;
				    dirty = true;
				}
				if (isReplay && ((hero.posX + hero.width / 2) / tileWidth != 16 || (hero.posY + hero.height + 10) / tileHeight != 17)) {
				    isReplay = false;
				    frameIndex2++;
				    dirty = true;
				}
				// Step counts 1 and 3 (mod 6) show a message: itemInfoText at screenWidth - 50
				// wide, or itemNamesText with icons at screenWidth - 80. The box is centred at 17
				// px per line, so 3 lines on a 208 px screen start at y = 78.
				if ((frameIndex2 % 6 == 1 || frameIndex2 % 6 == 3) && dirty) {
				    dirty = false;
				    previousState = nextState;
				    messageTime = 4500;
				    String[] lines = itemInfoText;
				    int boxWidth = screenWidth - 50;
				    if (frameIndex2 % 6 == 3) {
					lines = itemNamesText;
					boxWidth = screenWidth - 80;
				    }
				    battleMenu = new SelectionGrid(null, lines, 2, (screenHeight - lines.length * 17) / 2, lines.length, 1, boxWidth);
				    if (frameIndex2 % 6 == 3) {
					battleMenu.icons = charImages;
				    }
				    battleMenu.selected = -1;
				    battleMenu.selectable = false;
				    nextState = 14;
				}
				// This is an exact 5, not mod 6, so the assets load and the script is reset to "m"
				// only once.
				if (frameIndex2 == 5 && dirty) {
				    dirty = false;
				    backgroundImage3 = altLoader.loadImage("/ball.i");
				    eventFrames = loadFrames(altLoader.loadImage("/fire.i"), 10, 17, -1);
				    scriptLines.clear();
				    scriptLines.add("m");
				    pendingLoad = 0;
				    setState(3);
				}
				// The image at the tile flips with every step count change.
				drawImageAt(g, cityFrames[(frameIndex2 + 1) % 2], 16 * tileWidth + offsetX2, 17 * tileHeight + offsetY2);
			    }
			    drawShots(g);
			    // Sort entities by their bottom edge so that lower ones are drawn over higher ones
			    int[] bottoms = new int[entityList.size()];
			    int[] order = new int[entityList.size()];
			    for (int n = 0; n < bottoms.length; n++) {
				bottoms[n] = ((Sprite2) entityList.get(n)).posY + ((Sprite2) entityList.get(n)).height;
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
				    sprite.draw(g, offsetX2, offsetY2);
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
			    for (int row = getScrollTilesY(); row < getScrollTilesY() + getVisibleTilesY(); row++) {
				for (int col = getScrollTilesX(); col < getScrollTilesX() + getVisibleTilesX(); col++) {
				    if (getTileValue(col, row, 1) != 0) {
					drawImageAt(g, tileImages[getTileValue(col, row, 1) - 1], col * tileWidth + offsetX2, row * tileHeight + offsetY2);
				    }
				}
			    }
			    if (effectCount > 0) {
				// animFrame2 alternates between 0 and 1.
				if (animFrame2++ >= 1) {
				    animFrame2 = 0;
				}
				for (int n = 0; n < effectCount; n++) {
				    drawSprite(g, n);
				}
			    }
			    if (sceneRunning) {
				if (frontScene != null) {
				    frontScene.drawFrame(g, keyCounter);
				}
				if (keyCounter == 2 && backScene != null) {
				    backScene.setOffset(0, 0);
				}
			    }
			    if (ended) {
				// The hero image slides in as fade grows: x = fade / 2 - width - 20. With fade 120
				// and a 40 px image, x is 0.
				drawImageAt(g, heroImage, fade / 2 - heroImage.getWidth() - 20, 20);
			    }
			    // Every other tick, the current cloud arc and the one before it are outlined.
			    // Index 0 pairs with the centre arc, and cloudIndex must be 0..6.
			    if (cloudsOn && cloudIndex >= 0 && cloudIndex < 7 && tick % 2 == 0 && !cloudExtra) {
				g.setColor(colorLight);
				g.drawArc(ringX[cloudIndex] + offsetX2, itemIds2[cloudIndex] + offsetY2, damageTable[cloudIndex], offsetYs[cloudIndex], 0, 180);
				if (cloudIndex == 0) {
				    g.drawArc(centerX + offsetX2, baseFrame + offsetY2, baseX, baseY2, 0, 180);
				} else {
				    g.drawArc(ringX[cloudIndex - 1] + offsetX2, itemIds2[cloudIndex - 1] + offsetY2, damageTable[cloudIndex - 1], offsetYs[cloudIndex - 1], 0, 180);
				}
			    }
			    // Each used slot advances one bomb frame per paint. On frame 1 a hero inside the
			    // bomb's blast box is pushed three moves in its facing direction, and that facing
			    // is then restored.
			    for (int slot = 0; slot < slotCount; slot++) {
				if (slotUsed[slot]) {
				    drawImageAt(g, bombImages[slotC[slot]], slotA[slot] + offsetX2, itemCounts[slot] + offsetY2);
				    slotC[slot]++;
				    if (slotC[slot] == 1) {
					int minX = slotA[slot] - bombImages[0].getWidth() - 5;
					int minY = itemCounts[slot] - bombImages[0].getHeight() - 5;
					int maxX = slotA[slot] + bombImages[0].getWidth() * 2 + 10;
					int maxY = itemCounts[slot] + bombImages[0].getHeight() * 2 + 10;
					if (hero.posX > minX && hero.posY > minY && hero.posX + hero.width < maxX && hero.posY + hero.height < maxY) {
					    byte direction = hero.direction;
					    hero.beginMove(direction);
					    moveTo(hero.direction);
					    moveTo(hero.direction);
					    moveTo(hero.direction);
					    hero.setDirection(direction);
					}
				    } else if (slotC[slot] >= bombImages.length) {
					slotUsed[slot] = false;
					int midX = slotA[slot] + bombImages[0].getWidth() / 2;
					int midY = itemCounts[slot] + bombImages[0].getHeight() / 2;
					if (midX >= boxLeft && midX <= boxLeft + boxRight && midY >= boxTop && midY <= boxTop + boxBottom) {
					    loadFromFile(fileName);
					}
				    }
				}
			    }
			    if (flagC) {
				// Black out everything outside a 64x64 window around the hero
				int left = hero.screenX + hero.width / 2 - 32;
				int top = hero.screenY + hero.height / 2 - 32;
				g.setColor(0);
				// The rectangles may extend past the screen and are clipped. bufferImage is then
				// drawn at each window corner, three of them with alpha.
				g.fillRect(0, 0, screenWidth, top);
				g.fillRect(0, top + 64, screenWidth, screenHeight);
				g.fillRect(0, top, left, 64);
				g.fillRect(left + 64, top, screenWidth, screenHeight);
				drawImageAt(g, bufferImage, left, top);
				drawImageAlpha(g, bufferImage, left + (64 - bufferImage.getWidth()), top, cornerA);
				drawImageAlpha(g, bufferImage, left + (64 - bufferImage.getWidth()), top + (64 - bufferImage.getHeight()), cornerB);
				drawImageAlpha(g, bufferImage, left, top + (64 - bufferImage.getHeight()), cornerC);
			    }
			}
			// Effects draw even when no map is loaded, because this loop is outside the tile size
			// check.
			for (int n = 0; n < effectLayer.size(); n++) {
			    ((Animator) effectLayer.get(n)).draw(g);
			}
		    } catch (Exception exception) {
		    }
		    drawEmote(g);
		    if (nextState == 16) {
			drawMenuBar(g);
		    }
		    if (bottomAnim != null) {
			// For the first two paints only a small 20x20 box is drawn, and break leaves the first
			// switch, skipping every overlay below.
			if (encounterRate <= 1) {
			    drawPanel(g, (screenWidth - 20) / 2, (screenHeight - 20) / 2, 20, 20, true);
			    encounterRate++;
			    break;
			}
			drawInfoPanel(g);
		    }
		    if (isLocked) {
			// Small radar in the top right corner
			int size = 30;
			levelUpCount = screenWidth - 10 - size / 2;
			flashTicks = 10 + size / 2;
			int ox = screenWidth - 10 - size;
			int oy = 10;
			g.setColor(0xff00);
			g.fillArc(ox - 2, oy - 2, size + 4, size + 4, 0, 360);
			int tx = ox + offsetX3;
			int ty = oy + offsetY;
			int lx = tx + (levelUpCount - ox - hero.posX / tileWidth);
			int ly = ty + (flashTicks - oy - hero.posY / tileHeight);
			// The clip is inset 2 px so the heading line stays inside the disc. It is then reset
			// to the full screen.
			g.setClip(ox + 2, oy + 2, size - 4, size - 4);
			g.setColor(colorHighlight);
			g.drawLine(lx, ly, levelUpCount, flashTicks);
			g.drawArc(lx, ly, 1, 1, 0, 360);
			g.drawArc(lx - 1, ly - 1, 2, 2, 0, 360);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backgroundImage2, levelUpCount - backgroundImage2.getWidth() / 2, flashTicks - backgroundImage2.getHeight() / 2, 20);
		    }
		    if (dialogText != null) {
			OutlineString(g, dialogText + "  #键打开购买菜单", 2, 2, 0, 0xffff00);
		    }
		    if (isVisibleHud && radarOn) {
			drawRadar(g);
		    }
		    if (cgScreen != null && isRedrawAll) {
			cgScreen.draw(g);
		    }
		    if (fadeOut) {
			drawLetterbox(g);
		    }
		    if (nextState == 99 || nextState == 98) {
			drawSaveScreen(g);
		    }
		    if (closing) {
			g.drawImage(cursorBg, (screenWidth - cursorBg.getWidth()) / 2, (screenHeight - cursorBg.getHeight()) / 2, 0);
			closing = false;
			cursorBg = null;
		    }
		}
		break;
	    case 39:
		drawScroll();
		drawMap(g);
		if (armyMenu != null) {
		    armyMenu.draw(g);
		    // Anchor 33 is HCENTER|BOTTOM, so the selected entry's description sits at the bottom
		    // centre.
		    g.drawString(itemDescriptions[armyMenu.getSelectedIndex()], screenWidth >> 1, screenHeight, 33);
		}
		break;
	    case 60:
		currentScreen.draw(g);
		break;
	    case 61:
		panelB.draw(g);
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
		for (int i = 0; i < itemNames2.length; i++) {
		    // Lines are centred horizontally, 15 px apart, starting at y = 60.
		    OutlineString(g, itemNames2[i], (screenWidth - font.stringWidth(itemNames2[i])) / 2, 60 + i * 15, 0xffff00, 0);
		}
		break;
	    case 96:
		paintScreen(g);
		break;
	    default:
		break;
	}
	switch (nextState) {
	    case 22:
		itemMenu.draw(g);
		break;
	    default:
		break;
	}
	switch (nextState) {
	    case 9:
		{
		    // Loading bar
		    if (exitCode <= 0) {
			return;
		    }
		    // Progress is scaled to 115 px: pendingLoad 3 of exitCode 6 gives 57. The black
		    // rectangle covers frameImages[0] from that offset rightward, so the revealed part
		    // grows.
		    int progress = pendingLoad * 115 / exitCode;
		    if (progress > 115) {
			progress = 115;
		    }
		    g.setColor(0);
		    g.fillRect(0, 0, screenWidth, screenHeight);
		    g.drawImage(frameImages[0], screenWidth >> 1, screenHeight >> 1, 3);
		    if (scriptLines != null) {
			g.fillRect((screenWidth >> 1) - (frameImages[0].getWidth() >> 1) + progress, (screenHeight >> 1) - (frameImages[0].getHeight() >> 1), frameImages[0].getWidth(), frameImages[0].getHeight());
		    }
		    g.drawImage(frameImages[1], screenWidth >> 1, screenHeight >> 1, 3);
		    break;
		}
	    case 12:
		{
		    int id = idOfName(currentText);
		    int nameOffset = 0;
		    Sprite2 speaker = null;
		    if (id >= 0) {
			speaker = findEntity(id);
			nameOffset = speaker.width;
		    }
		    // This layout draws a name tab with the speaker's first frame beside it. The other
		    // draws a 32x32 portrait from bodyImages[id]. Both show two lines from dialogIndex, 18
		    // px apart.
		    if (id + 2 > effectPool.size()) {
			drawPanel(g, 2, screenHeight - 56, screenWidth - 4, 45, true);
			drawPanel(g, 2, screenHeight - 80, stringWidth(currentText, font) + nameOffset + 14, 25, true);
			g.setClip(6, screenHeight - 76, speaker.width, 18);
			int frame = 0 * speaker.frameStep;
			if (frame >= speaker.frames.length) {
			    frame = speaker.frames.length - 1;
			}
			drawImageAt(g, speaker.frames[frame], 6, screenHeight - 76);
			g.setClip(0, 0, screenWidth, screenHeight);
			OutlineString(g, currentText, 8 + nameOffset + 3, screenHeight - 75, colorLight, 0);
			int shown = 0;
			for (int line = dialogIndex; line < dialogLines.length; line++) {
			    OutlineString(g, dialogLines[line], 9, screenHeight - 67 + 17 + (line - dialogIndex) * 18, 0, colorLight);
			    if (++shown >= 2) {
				break;
			    }
			}
			drawImageAt(g, adImage, screenWidth / 2, screenHeight - 22 + animFrame);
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
			drawImageAt(g, bodyImages[id], 6, screenHeight - 49);
			g.setClip(0, 0, screenWidth, screenHeight);
		    }
		    int shown = 0;
		    for (int line = dialogIndex; line < dialogLines.length; line++) {
			OutlineString(g, dialogLines[line], 49, screenHeight - 67 + 17 + (line - dialogIndex) * 18, 0, colorLight);
			if (++shown >= 2) {
			    break;
			}
		    }
		    drawImageAt(g, adImage, screenWidth / 2, screenHeight - 22 + animFrame);
		    break;
		}
	    case 14:
	    case 37:
		if (optionList != null) {
		    optionList.draw(g);
		    // The name tab and icon row appear once the list's animTime reaches 3. Icons are
		    // spaced width + 2 apart, and the selected one gets a frame 2 px larger on each side.
		    if (optionList.animTime >= 3) {
			int x = optionList.x;
			int y = optionList.y;
			String name = ((Sprite2) effectPool.get(selectedIndex)).name;
			drawPanel(g, x, y - 25, font.stringWidth(name) + 4, 24, true);
			OutlineString(g, name, x + 2, y - 22, colorHighlight, colorLight);
			for (int i = 0; i < cachedImages[1].length; i++) {
			    if (i == selectedIndex) {
				drawPanel(g, optionList.x + i * (cachedImages[1][i].getWidth() + 2) + 3, optionList.y + 3, cachedImages[1][i].getWidth() + 4, cachedImages[1][i].getHeight() + 4, false);
			    }
			    drawImageAt(g, cachedImages[1][i], optionList.x + i * (cachedImages[1][i].getWidth() + 2) + 5, optionList.y + 5);
			}
		    }
		}
		if (battleMenu != null) {
		    if (battleOver) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		    }
		    // This reads as (frameIndex2 == 0 && cityNames.length > 0) || frameIndex2 > 0. The
		    // prompt arrow appears only after messageTime has run out, and bobs with bottomY % 3.
		    if (frameIndex2 == 0 && cityNames.length > 0 || frameIndex2 > 0) {
			battleMenu.draw(g);
			if (messageTime <= 0 && battleMenu.animTime > 2) {
			    drawImageAt(g, adImage, battleMenu.x + battleMenu.getWidth2() - 10, battleMenu.y + battleMenu.getHeight2() - 18 + bottomY % 3);
			}
		    }
		}
		break;
	    case 18:
		if (confirmMenu != null) {
		    confirmMenu.draw(g);
		}
		break;
	    case 19:
	    case 23:
	    case 32:
	    case 38:
		// States 19, 32 and 38 always draw here; 23 draws only when the previous state was 19.
		if (nextState != 19 && nextState != 32 && nextState != 38 && (previousState != 19 || nextState != 23 && nextState != 22)) {
		    break;
		}
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		drawBattleScreen(g);
		if (isAnimating && messageScreen != null) {
		    messageScreen.draw(g);
		}
		if (actionMenu != null) {
		    actionMenu.draw(g);
		}
		if (optionList != null) {
		    optionList.draw(g);
		}
		if (bottomAnim != null) {
		    if (encounterRate <= 1) {
			encounterRate++;
		    } else {
			drawInfoPanel(g);
		    }
		}
		if (battleMenu != null) {
		    battleMenu.draw(g);
		    // The message is timed: frameDelay accumulates per paint until messageTime is reached.
		    // Then it is dropped and the menu of the previous state is reset.
		    elapsed += frameDelay;
		    if (elapsed >= messageTime) {
			elapsed = 0;
			battleMenu = null;
			System.gc();
			if (previousState == 19 && actionMenu != null) {
			    actionMenu.reset();
			}
			if (previousState == 32 && optionList != null) {
			    optionList.reset();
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
		    if (encounterRate <= 1) {
			drawPanel(g, (screenWidth - 20) / 2, (screenHeight - 20) / 2, 20, 20, true);
			encounterRate++;
			break;
		    }
		    // panelY is shifted up 10 for this panel and restored below. The stats are indexed by
		    // the selected unit's type, which must be 0..2 for the static arrays of length 3.
		    int oldY = panelY;
		    panelY -= 10;
		    drawPanel(g, panelX, panelY, 128, 128, true);
		    for (int i = 0; i < cachedImages[1].length; i++) {
			if (i == selectedIndex) {
			    drawPanel(g, panelX + 7 + i * 18 - 2, panelY + 7 - 2, cachedImages[1][i].getWidth() + 4, cachedImages[1][i].getHeight() + 4, false);
			}
			drawImageAt(g, cachedImages[1][i], panelX + 7 + i * 18, panelY + 7);
		    }
		    drawImageAt(g, buttonImages[1], panelX + 7, panelY + 28);
		    drawImageAt(g, buttonImages[2], panelX + 7, panelY + 40);
		    OutlineString(g, ((Sprite2) effectPool.get(selectedIndex)).name, panelX + 60, panelY + 5, colorHighlight, colorLight);
		    drawImageAt(g, buttonImages[3], panelX + 60, panelY + 23);
		    panelM.draw(g);
		    drawLabel(g, numberImage, gold + "", panelX + 23, panelY + 28, 6, 0);
		    byte type = ((Sprite2) effectPool.get(selectedIndex)).type;
		    drawLabel(g, numberImage, unitLevel[type] + "", panelX + 29, panelY + 42, 6, 0);
		    drawLabel(g, numberImage, attackBonus[type] + "", panelX + 29, panelY + 42 + 12, 6, 0);
		    drawLabel(g, numberImage, agility[type] + "", panelX + 29, panelY + 42 + 24, 6, 0);
		    drawLabel(g, numberImage, critBonus[type] + "", panelX + 29, panelY + 42 + 36, 6, 0);
		    drawLabel(g, numberImage, defenseValues[type] + "", panelX + 29, panelY + 42 + 48, 6, 0);
		    drawLabel(g, numberImage, attackCurrent[type] + "/" + maxHp[type], panelX + 29, panelY + 42 + 60, 6, 0);
		    drawLabel(g, numberImage, curMp[type] + "/" + currentMp[type], panelX + 29, panelY + 42 + 72, 6, 0);
		    panelY = oldY;
		    if (panelE != null) {
			panelE.draw(g);
		    }
		    // choiceCount 25 closes panelE and clears busy.
		    if (choiceCount == 25) {
			if (panelE != null) {
			    panelE = null;
			    System.gc();
			}
			busy = false;
		    }
		    break;
		}
	    case 75:
		optionsMenu.draw(g);
		// The colour picker is drawn only from the third paint on.
		if (encounterRate <= 1) {
		    encounterRate++;
		    break;
		}
		drawColorPicker(g, screenWidth / 2 - 10, screenHeight / 2 - 57);
		break;
	    case 76:
		confirmMenu2.draw(g);
		messageMenu.draw(g);
		break;
	    case 92:
		endPanel.draw(g);
		answerMenu.draw(g);
		break;
	    case 95:
		helpMenu.draw(g);
		hudPanel.draw(g);
		break;
	    default:
		break;
	}
	switch (nextState) {
	    case 10:
		{
		    // Text is revealed one character per frame, eight characters per line
		    g.setColor(0);
		    g.fillRect(0, 0, screenWidth, screenHeight);
		    if (dialogFrame == null) {
			break;
		    }
		    Graphics frameGraphics = dialogFrame.getGraphics();
		    if (active2) {
			if (nameTexts != null && eventIndex <= nameTexts.length && nameTexts[eventIndex - 1] != null && nameValues[eventIndex - 1] < nameTexts[eventIndex - 1].length()) {
			    textOffset = nameValues[eventIndex - 1] / 8;
			    textSpeed = nameValues[eventIndex - 1] % 8;
			    // At the start of a sixth line, the text holds for 7 frames, then scrolls up one
			    // line through choiceIndex.
			    if (textOffset > 4 && textSpeed == 0) {
				if (bgIndex < 7) {
				    bgIndex++;
				    bottomY = 0;
				    g.drawImage(dialogFrame, 0, 0, 20);
				    break;
				}
				bgIndex = 0;
				choiceIndex++;
			    }
			    frameGraphics.setColor(0);
			    frameGraphics.fillRect(0, 0, screenWidth, screenHeight);
			    if (backgroundImage != null) {
				frameGraphics.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) / 2, 20, 20);
			    }
			    frameGraphics.setColor(colorHighlight);
			    frameGraphics.setFont(font);
			    // The text is drawn into dialogFrame off screen, clipped below y 90.
			    frameGraphics.setClip(0, 90, screenWidth, screenHeight - 90);
			    textOffset = nameValues[eventIndex - 1] / 8;
			    textSpeed = nameValues[eventIndex - 1] % 8;
			    if (textOffset >= 0 && textSpeed >= 0) {
				for (int line = choiceIndex; line <= textOffset - 1; line++) {
				    OutlineString(frameGraphics, "" + nameTexts[eventIndex - 1].substring(line * 8, line * 8 + 8), 20, 90 + (line - choiceIndex) * 18, 150, colorLight);
				}
				OutlineString(frameGraphics, "" + nameTexts[eventIndex - 1].substring(textOffset * 8, textOffset * 8 + textSpeed + 1), 20, 90 + (textOffset - choiceIndex) * 18, 150, colorLight);
			    }
			    bottomY = 0;
			    nameValues[eventIndex - 1]++;
			}
			if (dialogFrame != null) {
			    g.drawImage(dialogFrame, 0, 0, 20);
			    if (eventIndex <= nameTexts.length && nameValues[eventIndex - 1] < nameTexts[eventIndex - 1].length() - 1) {
				for (int pass = 0; pass < 2; pass++) {
				    if (pass == 1) {
					int start = 0;
					if (textOffset > 0) {
					    start = textOffset * 8;
					}
					OutlineString(frameGraphics, "" + nameTexts[eventIndex - 1].substring(start, textOffset * 8 + textSpeed + 1), 20, 90 + (textOffset - choiceIndex) * 18, 150, colorLight);
				    }
				}
			    }
			}
			// Once all text is shown, the screen waits 20 * eventIndex frames and then fades to
			// white. alpha is a byte: 120 + 8 wraps to -128 (0x80). From -8 it is pinned at -1,
			// which is fully opaque 0xFFFFFFFF.
			if (nameValues[eventIndex - 1] >= nameTexts[eventIndex - 1].length()) {
			    hitCounter++;
			    if (hitCounter >= 20 * eventIndex) {
				if (alpha > -10 && alpha < 0) {
				    alpha = -1;
				} else {
				    alpha += 8;
				}
				GameConfig.fillAlphaRect(g, alpha << 24 | 0xffffff, 0, 0, screenWidth, screenHeight, false);
				break;
			    }
			    bottomY = 0;
			}
		    }
		    break;
		}
	    case 97:
	    case 101:
		paintPanel(g);
		if (nextState == 97) {
		    drawSaveScreen(g);
		}
		break;
	    case 100:
		g.setColor(colorLight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Minus binds tighter than >>, so the image is centred. bottomY 1..15 shows itemImage,
		// 16..34 shows backgroundImage, and any other value leaves plain white.
		if (bottomY > 0 && bottomY <= 15) {
		    if (itemImage != null) {
			g.drawImage(itemImage, screenWidth - itemImage.getWidth() >> 1, screenHeight - itemImage.getHeight() >> 1, 0);
		    }
		    break;
		}
		if (bottomY > 15 && bottomY < 35 && backgroundImage != null) {
		    g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
		}
		break;
	    case 102:
		// Framed screen built from 16x16 border tiles
		g.setColor(0xe2bb93);
		g.fillRect(3, 3, screenWidth - 6, screenHeight - 6);
		// This is a 3x3 tile set: corners 0, 2, 6, 8; top and bottom edges 1 and 7; left and right
		// edges 3 and 5. A 176 px wide screen gets 9 top edge tiles.
		g.drawImage(borderTiles[0], 0, 0, 0);
		g.drawImage(borderTiles[2], screenWidth - 16, 0, 0);
		g.drawImage(borderTiles[6], 0, screenHeight - 16, 0);
		g.drawImage(borderTiles[8], screenWidth - 16, screenHeight - 16, 0);
		for (int i = 0; i < screenWidth / 16 - 2; i++) {
		    g.drawImage(borderTiles[1], 16 + 16 * i, 0, 0);
		    g.drawImage(borderTiles[7], 16 + 16 * i, screenHeight - 16, 0);
		}
		for (int i = 0; i < screenHeight / 16 - 2; i++) {
		    g.drawImage(borderTiles[3], 0, 16 + 16 * i, 0);
		    g.drawImage(borderTiles[5], screenWidth - 16, 16 + 16 * i, 0);
		}
		dialogMenu.draw(g);
		break;
	    default:
		break;
	}
    }
}
