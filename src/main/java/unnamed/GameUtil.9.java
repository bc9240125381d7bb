package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas that moves and collides map entities, scrolls the view, loads and splits script files and
 * sets up battles.
 */
public class GameUtil extends BaseCanvas implements Runnable, CommandListener, GameListener, com.smarch.smartge.engin.msm.k, com.smarch.smartge.engin.msm.c {
   static final String[] accessModeNames = new String[] { "使用wap", "使用net" };
   Command nextPageCommand = new Command("下一页", 4, 0);
   public int effectCount = 0;
   public static int frameCount = 0;
   
   static final String[] colorMenuLabels = new String[] { "透明：          ", "红：        ", "绿：        ", "蓝：        ", "音效：", "恢复默认值"};
   static final String[] battleCommands = new String[] { "攻击", "魔法", "全恢复(2元)", "物品", "逃跑" };
   static final String[] onOffLabels = new String[] { "开", "关" };
   static byte nextState;
   public static DialogBox bgLoader;
   Image backgroundImage;
   Image backBuffer;
   Image overlayImage;
   static ResourceLoader altLoader;
   static ResourceLoader resourceLoader;
   static int brownColor = 9389824;
   static int colorGreen = '\uff00';
   byte previousState;
   byte focusIndex;
   byte classIndex;
   Image[] tileImages;
   static Sprite2 hero;
   static ObjectList entityList = new ObjectList(30);
   static ObjectList effectPool = new ObjectList(3);
   static Sprite2[] allies;
   static Sprite2[] enemies;
   byte bytesPerCell;
   public static int offsetX2;
   public static int offsetY2;
   String mapName;
   String[] eventScripts;
   byte[] dataBuffer;
   int mapCols;
   int mapRows;
   int tileWidth;
   int tileHeight;
   int extent;
   static boolean loading;
   int currentLevel;
   int cursorIndex2;
   boolean blocked;
   static Image cursorIcon;
   String statusText;
   int cycle;
   int eventId;
   int eventStep;
   int savedU;
   int savedB;
   int fadeLevel;
   int savedDrawY;
   byte savedDirection;
   public static Random random = new Random();
   public static String[] itemNames;
   boolean flagHr;
   static byte slotCount = 5;
   int gold;
   static int[] itemCounts2;
   int[] attackValues;
   int[] unitLevel;
   static int[] attackCurrent = new int[3];
   static int[] maxHp = new int[3];
   static int[] currentMp = new int[3];
   static int[] defenseValues = new int[3];
   static int[] baseHp = new int[3];
   int[] agility;
   int[] critBonus;
   SelectionGrid optionsMenu;
   SelectionGrid confirmMenu;
   SelectionGrid battleMenu;
   SelectionGrid actionMenu;
   SelectionGrid currentMenu;
   SelectionGrid bottomAnim;
   static String[] dialogLines;
   String currentText;
   int messageTime;
   int elapsed;
   int dialogIndex;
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
   public static int drawMode;
   public static String currentScriptName;
   public int[] animFrames;
   public int[] enemyTargets;
   public int[] animIndexes;
   public int[] animSpeeds;
   public int[] enemyTypes;
   public static int[] lastValues;
   public int[] enemyCharge;
   public int columnIndex;
   public int rangeX;
   public int depth;
   public int cursorIndex;
   public int overlayColor;
   public ObjectList effectLayer;
   public byte[][] itemSlotTable;
   public byte[] itemSlotCounts;
   public int[] itemIds2;
   public int[] damageTable;
   public int exitCode;
   public int boxLeft;
   public int centerX2;
   public static byte[] saveHeader = new byte[2];
   public boolean firstRun;
   public int timer;
   public int animSpeed;
   public int coins;
   public boolean[] enemyAlive;
   public boolean hasSavedPosition;
   public boolean isBloodMode;
   public static boolean isDebug;
   public byte bannerFrame;
   public Image[] bitmapFrames;
   public byte actionA;
   public Image[] frameImages;
   public static Sprite cursorSprite;
   public static int resetCounter = 0;
   
   /**
    * Tests one speed-step ahead in the facing direction (1 up, 2 right, 3 down, 4 left). Bumping
    * into another entity can load a script and change state as a side effect.
    */
   public boolean canEntityMoveTo(Sprite2 entity) {
		// For id 0, cursorIndex2 ends as the last tile probed, or -1 if the bounds test fails
		// first.
		if (entity.id == 0) {
			cursorIndex2 = -1;
		}

		blocked = false;
		boolean canCross = false;
		int centerX = entity.mapX + entity.boxX;
		int centerY = entity.mapY + entity.boxY;
		int leftX = entity.mapX;
		int topY = entity.mapY;
		switch (entity.direction) {
		case 1:
			centerY -= entity.speed;
			topY -= entity.speed;
			break;
		case 2:
			centerX += entity.speed;
			leftX += entity.speed;
			break;
		case 3:
			centerY += entity.speed;
			topY += entity.speed;
			break;
		case 4:
			centerX -= entity.speed;
			leftX -= entity.speed;
		}

		// The bounds test uses the sprite's full width and height from mapX/mapY. The tile probes
		// use the box at mapX+boxX.
		if (leftX < 0 || topY < 0 || leftX + entity.width >= mapCols * tileWidth
				|| topY + entity.height >= mapRows * tileHeight) {
			if (entity.id == 0) {
				// Leaving the map with id 0 clears currentLevel.
				currentLevel = -1;
			}

			return false;
		}
		
		// probe the tiles under the collision box: edge midpoints, corners and centre
		{
			int central = tileIndexAt(centerX + entity.boxWidth / 2, centerY);
			if (entity.id == 0) {
				cursorIndex2 = central;
			}

			canCross = isTileWalkable(central);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
		}

		{
			int central = tileIndexAt(centerX + entity.boxWidth / 2,
					centerY + entity.boxHeight);
			if (entity.id == 0) {
				cursorIndex2 = central;
			}

			canCross = isTileWalkable(central);
			if (!canCross) {
				blocked = true;
				return false;
			}
		}

		{
			int central = tileIndexAt(centerX,
					centerY + entity.boxHeight / 2);
			if (entity.id == 0) {
				cursorIndex2 = central;
			}

			canCross = isTileWalkable(central);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
		}

		{
			int central = tileIndexAt(centerX + entity.boxWidth,
					centerY + entity.boxHeight / 2);
			if (entity.id == 0) {
				cursorIndex2 = central;
			}

			canCross = isTileWalkable(central);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
		}

		{
			
			int central = tileIndexAt(centerX, centerY);
			if (entity.id == 0) {
				cursorIndex2 = central;
			}

			canCross = isTileWalkable(central);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
			}

		{
			
			int central = tileIndexAt(centerX + entity.boxWidth, centerY);
			if (entity.id == 0) {
				cursorIndex2 = central;
			}

			canCross = isTileWalkable(central);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
			}

		{
			int central = tileIndexAt(centerX + entity.boxWidth,
					centerY + entity.boxHeight);
			
			if (entity.id == 0) {
				cursorIndex2 = central;
			}
			
			canCross = isTileWalkable(central);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
		}

		{
			int central = tileIndexAt(centerX, centerY + entity.boxHeight);
			if (entity.id == 0) {
				cursorIndex2 = central;
			}

			canCross = isTileWalkable(central);
			if (!canCross) {
				blocked = true;
				return false;
			}
			
		}

		{
			int central = tileIndexAt(centerX + entity.boxWidth / 2,
					centerY + entity.boxHeight / 2);
			if (entity.id == 0) {
				cursorIndex2 = central;
			}

			canCross = isTileWalkable(central);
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
						
						if (otherEntity.contains(centerX, centerY)) {
							canMove = false;
						} else if (otherEntity.contains(
								centerX + entity.boxWidth, centerY)) {
							canMove = false;
						} else if (otherEntity.contains(centerX,
								centerY + entity.boxHeight)) {
							canMove = false;
						} else if (otherEntity.contains(
								centerX + entity.boxWidth, centerY
										+ entity.boxHeight)) {
							canMove = false;
						} else if (otherEntity.contains(
								centerX + entity.boxWidth / 2,
								centerY + entity.boxHeight / 2)) {
							canMove = false;
						}
						
						if (!canMove) {
							// A non-hero auto-trigger entity that runs into list entry 0 starts
							// its own script. This happens only when drawMode is 5 and no action
							// menu is open.
							if (!entity.equals(hero) && i == 0 && entity.autoTrigger && entity.hp > 0 && drawMode == 5 && actionMenu == null) {
								currentLevel = entity.id;
								if (hero.hp > 0) {
									loadScriptFile(altLoader,
											entity.script);
								}

								setState(3);
							}

							// When the hero bumps into an interactive entity, that entity turns to
							// face the hero and its script runs. setState(3) happens even when the
							// hero is dead and no script loads.
							if (entity.equals(hero)) {
								currentLevel = otherEntity.id;
								if (findEntity(currentLevel) != null
										&& drawMode == 5
										&& actionMenu == null
										&& findEntity(currentLevel).interactive) {
									findEntity(currentLevel).face(hero.direction);
									if (hero.hp > 0) {
										loadScriptFile(
												altLoader,
												findEntity(currentLevel).script);
									}

									setState(3);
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
      // A saveHeader[0] of 0 shows the second label, and anything else shows the first.
      if (saveHeader[0] == 0) {
         label = onOffLabels[1];
      }

      colorMenuLabels[4] = "音效：";
      optionsMenu.items[4] = new StringBuffer().append(colorMenuLabels[4]).append(label).toString();
   }
   
   public void tryRandomMove(Sprite2 entity, int i) {
      int dir = 0;
      // Moves about once in i calls, so i must not be zero. abs(nextInt() % 4) is 0..3, giving
      // directions 1..4; a dir of 0 leaves the animation unchanged.
      if (random.nextInt() % i == 0) {
         dir = Math.abs(random.nextInt() % 4) + 1;
      }

      switch(dir) {
      case 1:
         entity.setAnimation(1);
         break;
      case 2:
         entity.setAnimation(2);
         break;
      case 3:
         entity.setAnimation(3);
         break;
      case 4:
         entity.setAnimation(4);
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
         if (dataBuffer[tile * 2 + 4] == 0) {
            return false;
         }

         // A negative byte in any of the bytesPerCell bytes read from the tile's start also blocks
         // it.
         for (int index = 0; index < bytesPerCell; ++index) {
            if (dataBuffer[tile * 2 + index + 4] < 0) {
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

   public boolean isEntityOnScreen(Sprite2 sprite2) {
      // The offsets are zero or negative, so their absolute value is the view's top-left in map
      // pixels. Partial overlap counts as on screen.
      if (sprite2.mapX + sprite2.width > Math.abs(offsetX2) && sprite2.mapY + sprite2.height > Math.abs(offsetY2) && sprite2.mapX < Math.abs(offsetX2) + screenWidth && sprite2.mapY < Math.abs(offsetY2) + screenHeight) {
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
         if (offsetY2 < 0) {
            offsetY2 += step;
            return true;
         }

         return false;
      case 2:
         // Offsets only go negative as the view moves right or down. The trailing -delta cancels
         // the -step, so this scrolls while offsetX2 > screenWidth - map width. With a 240 px
         // screen, a 320 px map and step 4, it stops at -80.
         if (offsetX2 - step > screenWidth - mapCols * tileWidth - delta) {
            offsetX2 -= step;
            return true;
         }

         return false;
      case 3:
         if (offsetY2 - step > screenHeight - mapRows * tileHeight - delta) {
            offsetY2 -= step;
            return true;
         }

         return false;
      case 4:
         if (offsetX2 < 0) {
            offsetX2 += step;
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
   
   public void centerMapOn(int mapX, int mapY) {
	      // The target and the hero's direction are recorded before the reset.
	      columnIndex = mapX;
	      rangeX = mapY;
	      depth = hero.direction;
	      updateCursor();
	      offsetY2 = 0;
	      offsetX2 = 0;
	      hero.reset();

	      // Replays steps right, then down, from the reset position so the scroll and screen
	      // position come out as if walked. Tile 5, width 16, speed 4 from x 0 gives 20 steps,
	      // each one shifting the position history.
	      for (int row = hero.mapX; row < mapX * tileWidth; row += hero.speed) {
	         stepPlayerDirection(2);
	         shiftPositionHistory();
	      }

	      for (int col = hero.mapY; col < mapY * tileHeight; col += hero.speed) {
	         stepPlayerDirection(3);
	         shiftPositionHistory();
	      }

	   }

   public void showNotice(String title, String body, int duration) {
      dialogIndex = 0;
      currentText = title;
      // The text wraps 25 px narrower than the screen when idOfName(title) + 2 exceeds the party
      // size, and 70 px narrower otherwise.
      if (idOfName(currentText) + 2 > effectPool.size()) {
         dialogLines = wrapText(body, screenWidth - 25);
      } else {
         dialogLines = wrapText(body, screenWidth - 70);
      }

      nextState = 12;
      setState(4);
   }

   public void showDialog(String text, int duration) {
      // The state in effect before the dialog is kept in previousState.
      previousState = nextState;
      this.messageTime = duration;
      elapsed = 0;
      battleOver = false;
      cityNames = wrapText(text, screenWidth - 40);
      // Lines are 17 px tall and the block is centred: 3 lines on a 320 px screen start at y 134.
      battleMenu = new SelectionGrid(null, cityNames, 0, (screenHeight - cityNames.length * 17) / 2, cityNames.length, 1, screenWidth - 26);
      battleMenu.selectable = false;
      nextState = 14;
      setState(4);
   }

   public void startMove(int dir, int count) {
      deltaTime = dir;
      animationStep = 0;
      int step = findEntity(activeSlot).speed;
      // Slot 0 keeps its own facing.
      if (activeSlot != 0) {
         findEntity(activeSlot).direction = (byte)dir;
      }

      // Counts the frames needed to cover count tiles: 2 tiles, width 16, speed 4 gives 7.
      // tileWidth/step truncates, so a speed that doesn't divide the tile width falls short.
      // activeSlot must name a listed entity.
      counter = count * (tileWidth / step) - 1;
      flagHr = true;
      setState(4);
   }

   public void unloadScreen(int mode) {
      // Modes 0 and 1 drop map data and scripts; 0 then goes to the title screen, while 1 only
      // sets blood mode. Any other value returns to the main menu.
      if (mode == 0 || mode == 1) {
         statusText = " ";
         tileImages = null;
         eventScripts = null;
         confirmMenu = null;
         dialogText = null;
         clearCache();
         dataBuffer = null;
         cursorSprite = null;
         backBuffer = null;
         overlayImage = null;
         effectCount = 0;
         // Runs after the references are dropped so the images can be reclaimed.
         System.gc();
         scriptLines.clear();
         pendingLoad = -1;
         resetCounter = 0;
         if (mode == 0) {
        	 isBloodMode = false;
        	 initTitleScreen();
         } else {
            isBloodMode = true;
         }
      } else {
         returnToMainMenu();
      }

   }

   public void addGold(int gold, boolean show) {
      // A negative amount subtracts, and the dialog shows the amount as given.
      this.gold += gold;
      if (show) {
         showDialog("得到：" + String.valueOf(gold) + "金币", 800);
      }

   }

   public void spawnEntityAt(int id, int image, int tileX, int tileY, int offsetX, int offsetY, String script) {
      Sprite2 sprite2 = createEntity(id, image, tileX, tileY, false, false, script, null);
      sprite2.mapX += offsetX;
      sprite2.mapY += offsetY;
      sprite2.offsetPlaced = true;
   }

   public Sprite2 createEntity(int id, int image, int tileX, int tileY, boolean dead, boolean pick, String script, String name) {
      // cycle gives every entity a new second constructor value.
      ++cycle;
      setState(4);
      Sprite2 sprite2;
      (sprite2 = new Sprite2(id, cycle)).setAnimation(image);
      sprite2.enabled = true;
      sprite2.inParty = dead;
      sprite2.interactive = pick;
      sprite2.script = script;
      sprite2.name = name;
      sprite2.mapX = tileX * tileWidth;
      sprite2.mapY = tileY * tileHeight;
      // keep the new entity off the hero's saved position
      if (hasSavedPosition && (sprite2.contains(savedU + hero.boxX, savedB + hero.boxY) || sprite2.contains(savedU + hero.boxX, savedB + hero.boxY + hero.boxHeight) || sprite2.contains(savedU + hero.boxX + hero.boxWidth, savedB + hero.boxY + hero.boxHeight) || sprite2.contains(savedU + hero.boxX + hero.boxWidth, savedB + hero.boxY))) {
         // Moves one tile down; if canEntityMoveTo rejects that, it moves to one tile above the
         // start. That test looks a speed-step ahead and may run scripts.
         sprite2.mapY += tileHeight;
         if (!canEntityMoveTo(sprite2)) {
            sprite2.mapY -= tileHeight * 2;
         } else if (!canEntityMoveTo(sprite2)) {
            sprite2.mapX += tileWidth;
         } else if (!canEntityMoveTo(sprite2)) {
            sprite2.mapX -= tileWidth * 2;
         }
      }

      // A party member with id 1 or 2 raises flag R1 or R2 from 0 to 1. restoreSavedState later
      // moves 1 to 2.
      if (dead) {
         if (id == 1) {
            if (valueOfName("R1") == 0) {
               setFlag("R1", 1);
            }
         } else if (id == 2 && valueOfName("R2") == 0) {
            setFlag("R2", 1);
         }
      }

      sprite2.setAnimation(image);
      entityList.add(sprite2);
      // Party members are kept in effectPool as well, which enterMap and showNotice size from.
      if (sprite2.inParty) {
         effectPool.add(sprite2);
      }

      setState(3);
      return sprite2;
   }

   public void startTransition(int kingdom, int route, int shake) {
      loading = true;
      kingdomId = kingdom;
      routeIndex = route;
      shakeStep = shake;
      nextState = 15;
      setState(4);
   }

   public void setTile(int layer, int x, int y, int value) {
      int index = y * mapCols + x;
      // This uses the same layout that isTileWalkable reads. The cast wraps values above 127 to
      // negatives, e.g. 200 becomes -56, which makes the tile blocked.
      dataBuffer[index * 2 + layer + 4] = (byte)value;
   }

   public void clearTileLabel(int x, int y) {
      int index = findLabelIndex(y * mapCols + x);
      if (index >= 0) {
         eventScripts[index] = null;
      }

   }

   public void enterMap(String mapFile) {
      nextState = 19;
      focusIndex = -1;
      isDebug = false;
      cursorIndex = 0;
      setState(5);
      scriptLines.clear();
      effectLayer.clear();
      try {
         // On failure the previous icon stays.
         cursorIcon = resourceLoader.loadImage("/hp.i");
      } catch (Exception ex) {
      }

      byte maxParticipants = 3;
      overlayColor = -2013265920;
      int enemySlot = -1;
      int enemyMax = 0;
      int party = 0;
      int index = 0;
      Sprite2 sprite2 = findEntity(currentLevel);
      int enemiesTotal;
      int slot;
      // a touched entity leads the enemy group; otherwise a random group is drawn
      if (sprite2 != null) {
         enemiesTotal = -1 * (coins + 1);
         enemies = new Sprite2[-1 * enemiesTotal];

         for (slot = -1; slot >= enemiesTotal; --slot) {
            if (slot == -1) {
               enemies[index] = new Sprite2(sprite2.type, slot);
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

      party = effectPool.size();
      index = 0;
      animFrames = new int[party];
      allies = new Sprite2[party];
      enemyTargets = new int[enemies.length];
      lastValues = new int[maxParticipants];
      enemyAlive = new boolean[maxParticipants];

      for (enemiesTotal = 0; enemiesTotal < maxParticipants; ++enemiesTotal) {
         // Integer math: a base of 90 gives 60.
         lastValues[enemiesTotal] = baseHp[enemiesTotal] * 2 / 3;
         enemyAlive[enemiesTotal] = true;
      }

      // Ally slot k holds the party member whose type is k, or the member at position k if there
      // is none.
      for (enemiesTotal = 0; enemiesTotal < party; ++enemiesTotal) {
         index = enemiesTotal;

         for (slot = 0; slot < party; ++slot) {
            if (enemiesTotal == ((Sprite2)effectPool.get(slot)).type) {
               index = slot;
               break;
            }
         }

         allies[enemiesTotal] = (Sprite2)effectPool.get(index);
         animFrames[enemiesTotal] = -1;
         allies[enemiesTotal].acted = false;
         // Type 0 gives "/a1.i".
         allies[enemiesTotal].imagePath = new StringBuffer().append("/a").append(allies[enemiesTotal].type + 1).append(".i").toString();
      }

      enemyCharge = new int[enemies.length];

      for (enemiesTotal = 0; enemiesTotal < enemies.length; ++enemiesTotal) {
         enemyTargets[enemiesTotal] = -1;
         enemyCharge[enemiesTotal] = 0;
         enemies[enemiesTotal].acted = false;
      }

      // Entry 0 holds the party size, followed by indexes 0..party-1. With 3 members this is {3,
      // 0, 1, 2}. animSpeeds below does the same for enemies.
      animIndexes = new int[party + 1];

      for (enemiesTotal = 0; enemiesTotal < animIndexes.length; ++enemiesTotal) {
         if (enemiesTotal == 0) {
            animIndexes[enemiesTotal] = party;
         } else {
            animIndexes[enemiesTotal] = enemiesTotal - 1;
         }
      }

      animSpeeds = new int[enemies.length + 1];

      for (enemiesTotal = 0; enemiesTotal < animSpeeds.length; ++enemiesTotal) {
         if (enemiesTotal == 0) {
            animSpeeds[enemiesTotal] = enemies.length;
         } else {
            animSpeeds[enemiesTotal] = enemiesTotal - 1;
         }
      }
      
      updateEnemyStats();
      layoutSlots();
      loadFbg();
      loadStatusImages();
      resumeMusic();
      setScene(-1);
   }
   
   public void createBattleMenu(int pointer) {
      actionMenu = new SelectionGrid(GameUtil.sliceImage(GameUtil.resourceLoader.loadImage("/fight.i"), 20, 20, -1), 0, screenHeight - 90, 1, 5);
      actionMenu.descriptions = battleCommands;
      actionMenu.cellWidth = 25;
      actionMenu.cellHeight = 25;
      actionMenu.locked = false;
      actionMenu.pointerIndex = pointer;
      actionMenu.badgeImages = GameUtil.sliceImage(GameUtil.resourceLoader.loadImage("/tx2.i"), 32, 32, -1);
      actionMenu.frameVisible = true;
      actionMenu.activate();
      actionMenu.selectable = true;
      actionMenu.pressed = true;
   }

   public void removeEntity(int id) {
      // currentLevel is cleared even when the id isn't found. Only entityList is changed.
      currentLevel = -1;
      int index = indexOfEntity(id);
      if (index < 0) {
         return;
      }else{
         entityList.remove(index);
         return;
         }
   }

   public void restorePartyHp(int id) {
      // id is a position in effectPool, not an entity id. The arrays are indexed by that member's
      // type.
      byte type = ((Sprite2)effectPool.get(id)).type;
      attackCurrent[type] = maxHp[type];
   }

   public void learnSkill(byte unit, byte skillId, boolean show) {
       byte i = unit;
       // itemSlotCounts holds the last filled index, so new entries go at count + 1 and index 0 is
       // never written here. When the row is full the skill is dropped, but the dialog still
       // shows.
       int next = itemSlotCounts[unit];
       ++next;
       if (next < itemSlotTable[unit].length) {
           itemSlotTable[i][next] = skillId;
           byte[] counts = itemSlotCounts;
           counts[i]++;
       }

       if (show) {
           showDialog("掌握：" + skillNames[skillId], 1000);
       }
   }

   public void addItem(int itemId, boolean show) {
      // Out-of-range ids are ignored and no dialog shows.
      if (itemId >= 0 && itemId < itemCounts2.length) {
         itemCounts2[itemId]++;
         if (show) {
            showDialog("得到：" + itemNames[itemId], 1000);
         }

      }
   }

   public void applyEffect(int eff, int unit, int type, int amount) {
      if (unit >= 0 && unit < itemCounts2.length) {
         // Nothing changes unless unitLevel[eff] reaches the item's field 4. Each gain is amount
         // times an item field, so a negative amount lowers the stat. Types 0 and 3 do the same
         // thing.
         if (unitLevel[eff] >= readDataP(unit, 4)) {
            switch(type) {
            case 0:
            case 3:
               critBonus[eff] += amount * readDataP(unit, 8);
               break;
            case 1:
               maxHp[eff] += amount * readDataP(unit, 5);
               break;
            case 2:
               agility[eff] += amount * readDataP(unit, 7);
               currentMp[eff] += amount * readDataP(unit, 6);
               break;
            case 4:
               defenseValues[eff] += amount * readDataP(unit, 9);
            }

         }
      }
   }

   public void beginLoading(String text) {
      try {
         frameImages = new Image[2];
         frameImages[0] = Image.createImage("/load0.png");
         frameImages[1] = Image.createImage("/load1.png");
      } catch (Exception ex) {
         System.out.println("load.png error");
      }

      nextState = 9;
      loading = false;
      dialogText = text;
      firstRun = true;
   }

   /**
    * Puts back the saved view offsets and the hero's map and screen position, then moves R1/R2
    * from 1 to 2.
    */
   public void restoreSavedState() {
      frameImages = null;
      if (hasSavedPosition) {
         hasSavedPosition = false;
         offsetX2 = eventId;
         offsetY2 = eventStep;
         hero.mapX = savedU;
         hero.mapY = savedB;
         hero.screenX = fadeLevel;
         hero.screenY = savedDrawY;
         hero.direction = savedDirection;
      }

      if (valueOfName("R1") == 1) {
         setFlag("R1", 2);
      }

      if (valueOfName("R2") == 1) {
         setFlag("R2", 2);
      }

      nextState = 11;
   }

   public void initGame() {
      scriptLines = new ObjectList(90);

      for (int index = 0; index < flagTable.length; ++index) {
         flagTable[index] = 0;
      }

      loadScriptFile(resourceLoader, "/var.s");
      drawMode = 3;

      // Runs /var.s to completion synchronously. A script that never sets drawMode to 5 keeps this
      // loop running.
      while (drawMode != 5) {
         stepScript();
      }

   }

   private boolean loadScriptFile(ResourceLoader loader, String filename) {
      exitCode = 0;
      // fall back to the main loader when this one lacks the file
      if (loader.indexOf(filename) < 0) {
    	  loader = resourceLoader;
    	  }
      // drawMode is 4 while loading. A null or blank name returns with it still at 4; only a
      // completed load sets it back to 3.
      drawMode = 4;
      if (filename == null) {
         return false;
      } else if (filename.trim().length() <= 0) {
         return false;
      } else {
         currentScriptName = filename;
         String content = new StringBuffer().append(loader.readText(filename)).append('\r').toString();

         int start = 0;
         int end = 0;
         pendingLoad = 0;
         scriptLines.clear();
         
         // split into non-empty lines at '\r'
         while (end < content.length()) {
            if (content.charAt(end) == '\r') {
               String line = new String(content.substring(start, end).trim());
                 // The next slice starts at this '\r', which trim() then drops.
                 start = end;
               if (line.trim().length() > 0) {
                  // exitCode becomes the index of the first line starting with '4' or 'I'. A match
                  // at index 0 leaves it at 0, so a later match still replaces it.
                  if (((line.charAt(0) == '4') || (line.charAt(0) == 'I')) && exitCode == 0) {
                     exitCode = scriptLines.size();
                  }
                  scriptLines.add(line);
               }
            }
            ++end;
         }

         // With no such line, exitCode is the line count.
         if (exitCode == 0) {
            exitCode = scriptLines.size();
         }
         drawMode = 3;
         return true;
      }
   }

   private void setFlag(String flagName, int value) {
      flagTable[indexOfName(flagName)] = value;
   }
}
