package unnamed;

import com.smarch.smartge.engin.msm.MsmCallback;
import com.smarch.smartge.engin.msm.MsmListener;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Key handling for every screen, driven by the byte nextState. Each case reads keys only for its
 * own menu or screen, and usually sets nextState to hand control to the next one.
 */
public class GameUtil extends GameConfig implements Runnable,
		CommandListener, GameListener, MsmListener, MsmCallback {

	static final String[] accessModeNames = { "使用wap", "使用net" };

	Command nextPageCommand = new Command("下一页", Command.OK, 0);
	SelectionGrid currentScreen;
	int pageIndex = 0;
	SelectionGrid panelB;
	public static GameScreen account;
	SelectionGrid endMenu;
	SelectionGrid armyMenu;
	static final String[] exitMenuLabels = { "退出", "复活" };
	int menuState = 0;
	public int keyCounter = 1;
	public int choiceCount;
	boolean busy;
	public int cursor;

	static int[] animFramesB = new int[] { 37, 60, 59, 82 };

	static byte nextState;
	public static DialogBox bgLoader;
	static Image numberImage;
	static Image arrowImage;
	Image backgroundImage;
	Image overlayImage;
	int imageCount;
	Image[] buttonImages;
	Image[][] cachedImages;
	Image[][] armorImages;
	Image[][] iconImages2;

	int tick;
	static ResourceLoader altLoader;
	static ResourceLoader resourceLoader;
	static int brownColor = 0x8f4700;
	static int colorGreen = 0x00ff00;

	byte previousState; // 保存以前状态
	byte auxState;
	int auxValue;
	int currentWave;
	static Sprite2 hero;
	static ObjectList effectPool = new ObjectList(3);
	static Sprite2[] allies;
	static Sprite2[] enemies;
	byte auxFlag;

	String mapName;
	String[] labelNames;
	int mapRows;
	int mapCols;
	int tileWidth;
	int tileHeight;
	int extent;
	static boolean isLoading, downKeyDown;
	static boolean gameOver2;
	static boolean isShopOpen;
	static boolean loading, busy2;
	boolean isInventoryOpen;
	int currentLevel;
	int cursorIndex2;
	boolean blocked;
	int bottomY;

	boolean done;
	public static String[] itemNames;
	public static String[] itemDescriptions;
	public static String[] messageTexts;
	boolean inputLocked;
	static int[] itemCounts = new int[slotCount];
	public int selectedIndex;
	static byte[][] skillSlots = new byte[3][5];
	static int[] itemCounts2;
	byte classIndex2, comboLevel;
	int[] unitLevel;
	static int[] curMp = new int[3];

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
	SelectionGrid confirmMenu2;
	static String[] dialogLines;
	String currentText;
	int elapsed;
	int dialogIndex;
	boolean battleOver;
	public static int drawMode;

	public int[] actorSlots;
	public int frameY;
	public int activeUnitIndex;
	public int offsetX;
	public int active;
	public ObjectList effectLayer;
	public boolean isAnimating;
	public int animationFrame;
	public byte[][] itemSlotTable;

	public String[] choiceTexts;
	public int[] choiceValues;
	public int eventIndex;

	public int cloudIndex;
	int baseX;

	public int[] frameSequence;
	public int[] dodgeChances;
	public int[] critRates;
	public int[] drawOrder;
	public int[] drawCounts;
	public boolean[] slotFlags;
	public int frameIndex;
	public int maxPartySize;
	public int partyIndex;
	public boolean effectPlaying;
	public int encounterRate;
	public int boxLeft;
	public int boxTop;
	public boolean colorFading;
	public int scrollStep;
	public int timer;
	public boolean gameOver;
	public boolean hasCommand;
	public String commandArg;
	public boolean healing;
	boolean multiSelect;
	public byte difficulty;
	public byte cursorMode;
	public final String[] recordNames;
	public byte saveSlot;
	WeatherEffect cgScreen;
	public byte bannerFrame;
	public boolean cgSkip;
	public boolean cgTimerOn;
	SelectionGrid helpMenu;
	SelectionGrid hudPanel;
	SelectionGrid answerMenu;
	public byte actionA;
	public byte actionC;
	public boolean isAnimDone;
	public boolean isFlipped;
	public int hpBarLength;
	public int barWidth;
	public Image[] listImages;
	public boolean closing;

	// ------------------------按键-----------------------------------------

	public void keyPressed(int keyCode) {
		// While loading is set, every key is dropped. Several branches below set it for the length
		// of a step and clear it when they finish.
		if (loading == true) {
			return;
		}

		if (keyCode == 42) {
			// The '*' key (42) cycles keyCounter through 1, 2, 3, 1. The post-increment sees 3,
			// the counter becomes 4, and it is reset to 1.
			if (keyCounter++ > 2 || keyCounter == 0) {
				keyCounter = 1;
			}

		}

		switch (nextState) {
		case 75:
			// Keys are ignored until the menu has been open for more than 3 ticks. The other menu
			// states use the same openTicks check, and states 14 and 88 wait for more than 5.
			if (optionsMenu.openTicks <= 3) {
				return;
			}
			optionsMenu.handleKey(keyCode);
			if (keyCode == -3) {
				colorFading = true;
				scrollStep = -8;
			}
			if (keyCode == -4) {
				colorFading = true;
				scrollStep = 8;
			}
			if (keyCode == -7) {
				optionsMenu = null;
				encounterRate = 0;
				System.gc();
				confirmMenu.activate();
				nextState = 18;
			}
			break;
		case 76:
			confirmMenu2.handleKey(keyCode);
			if (keyCode == -7) {
				drawMode = 5;
				confirmMenu2 = null;
				System.gc();
				nextState = 11;
			}
			break;
		case 96:
			cgSkip = false;
			cgTimerOn = true;
			loading = true;
			break;
		case 97:
		case 98:
		case 99: {

			switch (keyCode) {
			case -7: {
				if (nextState == 99 || nextState == 98) {
					nextState = 11;
				}
				if (nextState == 97) {
					nextState = 101;
				}
				openSaveSlots();
				break;
			}

			case -6:
			case -5: {
				if (nextState == 99) {
					nextState = 11;
					confirmMenu = null;
					saveGame();
				}
				if (nextState == 98 || nextState == 97) {
					RecordStore rs;
					try {
						// Opening with create=true makes the store for an empty slot. Such a store
						// has no records, so loading is skipped; the store is closed on both
						// paths.
						rs = RecordStore.openRecordStore(
								recordNames[saveSlot], true);
						if (rs.getNumRecords() != 0) {
							rs.closeRecordStore();
							openSaveSlots();
							restartGame(done);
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
				// saveSlot wraps within 0..2, which it must do to index recordNames. Pressing up
				// from 0 sets it to 3 and then decrements it to 2.
				if (saveSlot <= 0) {
					saveSlot = 3;
				}
				--saveSlot;
				break;
			}
			case -2: {
				if (saveSlot >= 2) {
					saveSlot = 0;
				} else
					++saveSlot;
				break;
			}
			}
			break;
		}
		case 10: {
			loading = true;
			// Any key jumps the choice text to its end: bottomY becomes the last choice's y plus
			// 16.
			bottomY = choiceValues[choiceTexts.length - 1] + 16;
			eventIndex = choiceTexts.length;
			break;
		}

		case 12: {
			if (isActionKey(keyCode)) {
				// Each press advances two dialog lines. Once past the end, control returns to
				// state 11.
				dialogIndex += 2;
				if (dialogIndex >= dialogLines.length) {
					previousState = 12;
					setState(3);
					nextState = 11;
				}
			}
			break;

		}
		case 14: {
			if (battleMenu.openTicks <= 5) {
				return;
			}
			if (optionList != null) {
				optionList.activate();
			}

			if (previousState == 16 && confirmAltMenu != null) {
				confirmAltMenu.activate();
			}

			battleMenu = null;
			elapsed = 0;
			setState(3);
			System.gc();
			nextState = previousState;
			break;
		}
		case 16: {
			handleMenuKey(keyCode);
			break;
		}

		case 18: {
			if (confirmMenu.openTicks <= 3) {
				return;
			}
			confirmMenu.handleKey(keyCode);

			if (keyCode == -7) {
				if (confirmMenu != null) {
					confirmMenu = null;
				}
				System.gc();
				nextState = previousState;
				loadMenuImages();
			}
			break;
		}
		case 19: {
			if (isAnimating) {
				animationFrame = 0;
				break;
			}

			boolean cond1 = false;
			// loading stays true only when a target is confirmed, because setScene(52) takes over.
			// Otherwise it is cleared before leaving.
			loading = true;

			moveSelection(enemies, keyCode);

			if (activeUnitIndex != -1) {
				if (actionMenu != null) {
					switch (keyCode) {
					case -7: {
						clearSelection(healing);
						actionMenu.activate();
						actionMenu.selectable = true;
						isInventoryOpen = true;
						break;
					}
					case -6:
					case -5:
					case 53:
						cond1 = true;
						loading = true;
						enemies[activeUnitIndex].targeted = false;
						actionMenu = null;
						System.gc();
						isInventoryOpen = true;
						setScene(52);
						break;
					}
				}
			}
			if (!cond1) {
				if (actionMenu != null) {
					if (actionMenu.selectable) {
						actionMenu.handleKey(keyCode);
					}
				}
				loading = false;
				break;
			}
			break;
		}
		case 20: {

			if (panelM.openTicks <= 3) {
				return;
			}
			// Left at the first slot and right at slot 3 are ignored, so the cursor does not wrap
			// in these directions.
			if (keyCode == -3 || keyCode == 52) {
				if (panelM.getSelectedIndex() == 0) {
					return;
				}
			}
			if (keyCode == -4 || keyCode == 54) {
				if (panelM.getSelectedIndex() == 3) {
					return;
				}
			}
			panelM.handleKey(keyCode);
			System.out.println(panelM.getSelectedIndex());
			if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56
					|| keyCode == -3 || keyCode == 52 || keyCode == -4
					|| keyCode == 54) {
				choiceCount = 0;
				if (keyCode == -3 || keyCode == 52) {
					shiftCursor(-1);
				} else if (keyCode == -4 || keyCode == 54) {
					shiftCursor(1);
				} else {
					cursor = panelM.getSelectedIndex();
				}

				byte classIdx = (getUnit(selectedIndex)).classIndex;
				byte skillId = skillSlots[classIdx][cursor];

				// A negative or out-of-range id means the slot is empty, so no info panel is
				// shown.
				if (skillId < 0 || skillId >= itemCounts2.length) {
					panelE = null;
				} else {
					if (panelE != null) {
						if (panelE.openTicks <= 3) {
							return;
						}
						panelE = null;
					}

					{
						// 显示装备信息
						int b3 = 0;
						int param2 = 0;
						int i1 = 0;
						int i3 = readDataP(skillId, 4);
						String scr = itemNames[skillId] + "："
								+ itemDescriptions[skillId] + "\n" + "等级要求："
								+ i3 + "\n";
						// alignMode is -1 when the unit's level meets the item's requirement
						// (readDataP field 4), and 1 when it does not.
						if (unitLevel[classIdx] >= i3) {
							i1 = -1;
							scr = scr + "装备使用成功";
						} else {

							i1 = 1;
							scr = scr + "装备使用失败";
						}
						String[] parts = wrapText(scr, 140);
						panelE = new SelectionGrid(null, parts, b3, param2,
								parts.length, 1, param2 + 150);
						panelE.selectable = false;
						panelE.alignMode = (byte) i1;
						panelE.y = 170;
						int d = panelE.getHeight2();
						// Slots 0, 1 and 3 place the panel 22 pixels below the icon row, so cursor
						// 1 gives 60+22 = 82. Slot 2 places it above, at 59 minus the panel
						// height.
						switch (cursor) {
						case 0:
						case 1:
						case 3:
							panelE.y = animFramesB[cursor] + 22;
							break;
						case 2:
						case 4:
							panelE.y = animFramesB[cursor] - d;
						}
						panelM.activate();

						busy = true;

					}

				}
				updateSkillIcons(selectedIndex);
			}

			if (keyCode == -6) {
				if (panelE != null) {
					panelE = null;
				}
				// -6 steps to the next party member in effectPool and wraps to 0 after the last.
				selectedIndex++;
				if (selectedIndex >= effectPool.size()) {
					selectedIndex = 0;
				}
				updateSkillIcons(selectedIndex);
			} else if (keyCode == -7) {
				for (int idx = 0; idx < cachedImages.length; idx++) {
					cachedImages[idx] = null;
				}
				for (int idx = 0; idx < buttonImages.length; idx++) {
					buttonImages[idx] = null;
				}
				numberImage = null;
				arrowImage = null;
				panelE = null;
				selectedIndex = 0;
				System.gc();
				encounterRate = 0;
				loadMenuImages();
			}

			break;
		}

		case 22: {
			if (itemMenu.openTicks <= 3) {
				return;
			}
			itemMenu.handleKey(keyCode);
			if (keyCode == -7) {
				bottomAnim.activate();
				if (itemMenu != null) {
					itemMenu = null;
				}

				nextState = 23;
			}
			repaint();
			break;
		}

		case 23: {
			if (bottomAnim.openTicks <= 3) {
				return;
			}
			bottomAnim.handleKey(keyCode);
			if (keyCode == -7) {
				if (bottomAnim != null) {
					bottomAnim = null;
				}
				cachedImages[1] = null;
				numberImage = null;
				System.gc();
				encounterRate = 0;
				nextState = previousState;
				if (nextState == 19) {
					actionMenu.activate();
					isInventoryOpen = true;
				}
				break;
			}
			if (keyCode == '#') {
				bottomAnim.icons = getSelectableImages();

			}
			break;
		}
		case 32: {
			optionList.handleKey(keyCode);

			Sprite2[] list2 = enemies;
			if (keyCode == -7) {
				if (activeUnitIndex != -1) {
					clearSelection(healing);
					optionList.selectable = true;
					optionList.activate();
					multiSelect = false;
					healing = false;
					nextState = 32;
				} else {
					optionList = null;
					actionMenu.activate();
					isInventoryOpen = true;
					nextState = 19;
				}
				System.gc();
			} else if (isActionKey(keyCode)) {
				if (itemSlotTable[allies[actorSlots[0]].classIndex][optionList
						.getSelectedIndex()] >= 0) {
					currentWave = itemSlotTable[allies[actorSlots[0]].classIndex][optionList
							.getSelectedIndex()];

					// The MP cost is readDataE(wave, 2). Here it is only checked; it is subtracted
					// when the target is confirmed further down.
					if (curMp[allies[actorSlots[0]].classIndex] < readDataE(currentWave, 2)) {
						showDialog("法力不足，无法使用此武术！", 1000);
						optionList.activate();
						nextState = 32;
					} else {
						loading = true;
						if (activeUnitIndex == -1) {
							int xA3 = 0;
							// Finds the first unit in list2 that is not dead, wrapping round to
							// index 0. It only stops on a living unit, so list2 must hold at least
							// one.
							while (true) {
								switch (currentWave) {
								case 0:
								case 1:
									healing = true;
									list2 = allies;
									allies[actorSlots[0]].targeted = false;
									break;
								}

								if (!(list2[xA3]).dead) {
									// Waves 1, 3, 6, 7 and 10 mark every unit in the list; any
									// other wave marks just the one found.
									switch (currentWave) {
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
										for (int i4 = 0; i4 < list2.length; ++i4) {
											list2[i4].targeted = true;
										}

									} else {
										(list2[xA3]).targeted = true;
									}

									activeUnitIndex = xA3;
									break;

								} else {
									xA3++;
								}

								if (xA3 > list2.length - 1) {
									xA3 = 0;
								}
							}
							optionList.selectable = false;

							optionList.activate();

							refreshScreen();
							loading = false;
							return;
						}
					}
				}
			}
			if (healing) {
				list2 = allies;
			}
			if (!multiSelect) {
				moveSelection(list2, keyCode);
			}

			if (activeUnitIndex != -1) {
				if (isActionKey(keyCode)) {
					loading = true;
					for (int idx = 0; idx < list2.length; idx++) {
						(list2[idx]).targeted = false;
					}

					isInventoryOpen = true;

					nextState = 19;

					setScene(58);

					loadStageImages(currentWave, healing);
					// MP is deducted only after the stage images for the wave are loaded, so
					// backing out with -7 before confirming costs nothing.
					curMp[allies[actorSlots[0]].classIndex] -= readDataE(currentWave, 2);
					optionList = null;
					actionMenu = null;
					System.gc();
					loading = false;
				}
			}
			break;
		}
		case 37: {
			if (optionList.openTicks <= 3) {
				return;
			}
			optionList.handleKey(keyCode);

			if (keyCode == -6) {
				selectedIndex++;

				if (selectedIndex >= effectPool.size()) {
					selectedIndex = 0;
				}

				showOptionMenu(selectedIndex, 0);

			} else if (keyCode == -7) {
				selectedIndex = 0;
				optionList = null;
				cachedImages[0] = null;
				armorImages[0] = null;
				iconImages2[0] = null;
				cachedImages[1] = null;
				System.gc();
				loadMenuImages();
				break;
			}

			if (optionList.selectable) {
				if (keyCode == -5 || keyCode == 53) {

					// 显示装备信息
					showDialog(
							messageTexts[itemSlotTable[((Sprite2) effectPool
									.get(selectedIndex)).classIndex][optionList
									.getSelectedIndex()]], 0);
				}
			}

			break;
		}
		case 38: {
			if (currentMenu.openTicks <= 3) {
				return;
			}
			currentMenu.handleKey(keyCode);
			break;
		}
		case 39: {
			if (armyMenu.openTicks <= 3) {
				return;
			}
			armyMenu.handleKey(keyCode);
			if (keyCode == -7) {
				armyMenu = null;
				nextState = 11;
			}
			break;
		}

		case 60: {
			currentScreen.handleKey(keyCode);

			if (keyCode == -7) {
				nextState = 11;
				currentScreen = null;
			}
			break;
		}
		case 61: {
			panelB.handleKey(keyCode);

			if (keyCode == -7) {
				nextState = 60;
				panelB = null;
			}
			break;
		}
		case 11: {
			if (inputLocked) {
				return;
			}
			switch (keyCode) {
			case -6: {
				loadMenuImages();
				break;
			}
			case -7: {
				showPauseMenu();
				previousState = 11;
				break;
			}
			case -3:
			case 52: {
				gameOver2 = true;
				break;
			}
			case -4:
			case 54: {
				isShopOpen = true;
				break;
			}
			case -5:
			case 53: {

				if (drawMode == 5) {
					// activate action when pressing OK
					if (!blocked && findEntity(currentLevel) != null
							&& actionMenu == null) {
						if ((findEntity(currentLevel)).eventCount > 0) {
							(findEntity(currentLevel)).faceHero(hero.direction);
							if ((findEntity(currentLevel)).scriptPath != null) {

								loadScriptFile(altLoader,
										(findEntity(currentLevel)).scriptPath);
							}
							setState(3);

						}
					}

					// run the script bound to the tile under the cursor
					if (cursorIndex2 >= 0 && cursorIndex2 < mapCols * mapRows) {
						// Guarded so the cursor index stays inside the map (0 to
						// mapCols*mapRows-1) before looking up a label.
						int par3 = findLabelIndex(cursorIndex2);
						if (par3 > -1) {
							previousState = nextState;
							// nextState is -1 while the label script loads, so no case in this
							// switch reacts to keys meanwhile. The saved state is put back
							// afterwards.
							nextState = -1;
							loadScriptFile(altLoader, "/" + labelNames[par3]);
							nextState = previousState;

							setState(3);
						}

					}
				}
				if (effectPlaying) {

					if (gameOver) {
						gameOver = false;
						// Hero tile from the horizontal centre and the feet. For example, x=40,
						// width=16, tileWidth=16 gives (40+8)/16 = 3; y=30, height=20,
						// tileHeight=16 gives 50/16 = 3.
						int g5 = (hero.x + hero.width / 2) / tileWidth;
						int h6 = (hero.y + hero.height) / tileHeight;

						if (frameIndex == frameSequence.length - 1
								&& partyIndex < maxPartySize) {
							// At the last frame, with partyIndex below maxPartySize, only the tail
							// of drawOrder is scanned, starting at maxPartySize - partyIndex.
							// Otherwise the first partyIndex entries are scanned.
							for (int idx = maxPartySize - partyIndex; idx < maxPartySize; idx++) {
								if (drawCounts[drawOrder[idx]] == critRates[drawOrder[idx]]
										&& g5 == frameSequence[critRates[drawOrder[idx]]]
										&& h6 == dodgeChances[critRates[drawOrder[idx]]]) {
									// On a match the entry is dropped from drawOrder by shifting
									// the later entries left, and each shifted entry's drawCount
									// goes up by one. Both maxPartySize and partyIndex then shrink
									// by one.
									slotFlags[drawOrder[idx]] = false;
									for (int idx2 = idx; idx2 < maxPartySize - 1; idx2++) {
										drawOrder[idx2] = drawOrder[idx2 + 1];
										drawCounts[drawOrder[idx2]]++;
									}
									maxPartySize--;
									partyIndex--;
								}
							}
						} else {
							for (int idx = 0; idx < partyIndex; idx++) {
								if (drawCounts[drawOrder[idx]] == critRates[drawOrder[idx]]
										&& g5 == frameSequence[critRates[drawOrder[idx]]]
										&& h6 == dodgeChances[critRates[drawOrder[idx]]]) {
									slotFlags[drawOrder[idx]] = false;
									for (int idx2 = idx; idx2 < partyIndex - 1; idx2++) {

										drawOrder[idx2] = drawOrder[idx2 + 1];

										drawCounts[drawOrder[idx2]]++;
									}

									maxPartySize--;

									partyIndex--;
								}
							}

						}
					}
				}

				break;
			}
			case -2:
			case 56: {
				downKeyDown = true;
				break;
			}
			case -1:
			case 50: {
				isLoading = true;
				break;
			}

			case '*': {
				if (difficulty > 0) {
					if (itemCounts2[29] > 0) {
						// A bomb is entity 20, or 36 when hasCommand is set. It is placed on the
						// hero's tile and uses up one of itemCounts2[29].
						int gE = 20;
						if (hasCommand) {
							gE = 36;
						}
						createEntity(gE, 5, hero.x / tileWidth,
								hero.y / tileHeight, false, false, null, null);

						// The count is clamped so it never drops below zero.
						if (--itemCounts2[29] <= 0) {
							itemCounts2[29] = 0;
						}
					} else {
						if (itemCounts2[29] == 0)
							showDialog("该死！炸弹放光了！", 2000);
					}
				}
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
			if (endMenu.openTicks > 5) {
				endMenu.handleKey(keyCode);
			} else {
				return;
			}
			break;

		case 89:
			switch (menuState) {
			case 1:
				int r1 = exitMenuLabels.length;
				// The labels are copied, so the grid gets its own array rather than the static
				// one.
				String[] param = new String[r1];

				for (int i = 0; i < r1; i++) {
					param[i] = exitMenuLabels[i];
				}
				endMenu = new SelectionGrid(null, param, 22, 12, r1, 1, 76);

				endMenu.fitToContent();
				endMenu.resetSelection();
				// Set after fitToContent, so this fixed width overrides the fitted one.
				endMenu.cellWidth = 43;
				endMenu.activate();
				endMenu.setActive(true);
				nextState = 88;
				break;

			case 4: {
				Image[] images = splitFrames(resourceLoader.load("/arm.i"), 16, 16, -1);
				armyMenu = new SelectionGrid(images, 0, 25, 6,
						5);
				armyMenu.cellWidth = 26;
				armyMenu.cellHeight = 26;
				armyMenu.descriptions = itemNames;
				armyMenu.frameVisible = false;
				armyMenu.cursorImages = splitFrames(resourceLoader.load("/ib.i"), 26, 30, -1);
				armyMenu.icons = images;
				armyMenu.activate();
				armyMenu.resetSelection();
				nextState = 39;
				break;
			}
			case 5: {
				if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
					if (account.verify(account.code, account.prefix
							+ account.suffix + "GoodLuck!")) {
						nextState = 11;
						Dispatcher.display.setCurrent(Dispatcher.mainCanvas);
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
			hudPanel.handleKey(keyCode);
			if (keyCode == -7) {

				if (hudPanel != null) {
					drawMode = 5;
					hudPanel = null;
					helpMenu = null;
				}
				System.gc();
				nextState = previousState;
			}
			break;
		case 102: {
			dialogMenu.handleKey(keyCode);
			if (keyCode == -7) {
				nextState = 101;
			}
			repaint();
			break;
		}

		case 101: {
			// Keys are ignored while the title list is scrolling. isFlipped is set on each move
			// here.
			if (isAnimDone || isFlipped) {
				return;
			}
			switch (keyCode) {
			case -2:
			case 56: {
				// 向下
				if (imageCount < listImages.length - 1) {
					imageCount++;
				} else {
					imageCount = 0;
				}
				// Each move shifts barWidth by 24 pixels (12*2). Moving down from the last item
				// resets barWidth to 24 first, so adding -24 brings it back to 0. With 6 items the
				// last item sits at -120.
				hpBarLength = -(12 * 2);
				if (barWidth <= -(12 * 2) * (listImages.length - 1)) {
					barWidth = 12 * 2;
				}
				barWidth += hpBarLength;
				isFlipped = true;
				break;
			}
			case -1:
			case 50: {
				// 向上
				if (imageCount > 0) {
					imageCount--;
				} else {
					imageCount = listImages.length - 1;
				}
				hpBarLength = 12 * 2;
				// Moving up past the end resets barWidth to 0 before the +24 step is added.
				if (barWidth >= (12 * 2) * listImages.length) {
					barWidth = 0;
				}
				barWidth += hpBarLength;

				isFlipped = true;
				break;
			}
			case -5:
			case -6:
			case 53: {
				switch (imageCount) {
				case 0: {// 开始游戏
					restartGame(false);
					return;
				}

				case 1: {
					openMainMenu();
					return;
				}
				case 3:
				case 2: {
					// Items 2 and 3 open aboutTexts[0] and aboutTexts[1]. Item 4 does nothing but
					// refresh the menu.
					String[] lineStr = wrapText(
							aboutTexts[imageCount - 2], wrapWidth - 30);

					dialogMenu = new SelectionGrid(null, lineStr, 12, 39,
							8, 1, wrapWidth);

					dialogMenu.selectable = false;
					dialogMenu.frameVisible = false;
					dialogMenu.clipping = true;

					nextState = 102;

					break;
				}
				case 4:
					break;
				case 5: {// 退出游戏
					Dispatcher.exit();
					return;
				}
				default:
					return;
				}
				refreshMenu();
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
		isShopOpen = false;
		gameOver2 = false;
		downKeyDown = false;
		isLoading = false;

		busy2 = false;

		if (nextState == 75) {
			colorFading = false;
		}
	}

	public void refreshActionQueue() {
		effectLayer.update();
	}

	private void closeLevel() {
		resetLevel();
		// An entity that faces the player is turned toward the hero when the level closes.
		if (findEntity(currentLevel).facesPlayer) {
			if (findEntity(currentLevel).direction == hero.direction) {
				findEntity(currentLevel).faceHero(hero.direction);
			} else {
				findEntity(currentLevel).setDirection(hero.direction);
			}
		}

		drawMode = 5;

		nextState = 11;
	}

	public Sprite2 getUnit(int index) {
		return (Sprite2) effectPool.get(index);
	}

	private void updateSkillIcons(int selected) {
		byte classIdx = (getUnit(selected)).classIndex;
		// Only the first four skill slots get icons. An empty or out-of-range id leaves a null
		// icon.
		for (int idx = 0; idx < 4; idx++) {
			if (skillSlots[classIdx][idx] >= 0
					&& skillSlots[classIdx][idx] < itemCounts2.length) {
				panelM.icons[idx] = cachedImages[2][skillSlots[classIdx][idx]];
			} else {
				panelM.icons[idx] = null;
			}
		}
	}

	private boolean findSkillSlot(int slot, int classIdx, int from, int to,
			int step) {
		// Searches itemCounts2 from `from` towards `to`, moving `step` each time, for an owned
		// item that fits this slot and suits classIdx or 9. The first item the unit may still
		// equip is written into skillSlots[classIdx][slot], and the method returns true.
		if (from < -1)
			from = -1;
		if (to > itemCounts2.length)
			to = itemCounts2.length;
		int direction;
		if (from > to) {
			direction = -1;
		} else {
			direction = 1;
		}
		if (direction > 0) {
			for (int idx = from; idx < to; idx += step) {
				if (itemCounts2[idx] > 0
						&& readDataP(idx, classIndex2) == slot
						&& (readDataP(idx, comboLevel) == classIdx || readDataP(
								idx, comboLevel) == 9)) {
					// Counts how many of the three classes already hold this item in the same slot
					// column.
					int count = 0;
					for (int row = 0; row < 3; row++) {
						if (skillSlots[row][slot] == idx) {
							count++;
						}
					}
					// Equips only while copies remain. For example, owning 2 with 2 already
					// equipped skips the item.
					if (count < itemCounts2[idx]) {
						skillSlots[classIdx][slot] = (byte) idx;
						return true;
					}
				}
			}
		} else if (direction < 0) {
			for (int idx = from; idx > to; idx -= step) {
				if (itemCounts2[idx] > 0
						&& readDataP(idx, classIndex2) == slot
						&& (readDataP(idx, comboLevel) == classIdx || readDataP(
								idx, comboLevel) == 9)) {
					int count = 0;
					for (int row = 0; row < 3; row++) {
						if (skillSlots[row][slot] == idx) {
							count++;
						}
					}
					if (count < itemCounts2[idx]) {
						skillSlots[classIdx][slot] = (byte) idx;
						return true;
					}
				}
			}
		}
		return false;
	}
}
