package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameUtil extends GameConfig implements Runnable, CommandListener, GameListener,
        com.smarch.smartge.engin.msm.MsmListener, com.smarch.smartge.engin.msm.MsmCallback {
   static final String[] accessModeNames = new String[]{"\u4f7f\u7528wap", "\u4f7f\u7528net"};
   Command nextPageCommand = new Command("下一页", 4, 0);
   public static GameScreen gameScreen;
   static byte[] rawData;
   Animator foregroundAnimator;
   Animator backgroundAnimator;
   public boolean animationsEnabled;
   Image effectImage;
   Image effectBackImage;
   Image mapBuffer;
   Image rowBuffer;
   int counter;
   static ResourceLoader mapResources;
   static ResourceLoader commonResources;
   static byte cachedImageCount;
   static byte cacheCapacity = 12;
   static String[] cachedImageNames = new String[cacheCapacity];
   static Image[][] cachedImages = new Image[cacheCapacity][1];
   static int colorBrown = 9389824;
   static int colorGreen = 65280;
   int timer;
   Image[] tileImages;
   static Sprite2 player;
   static ObjectList visibleObjects = new ObjectList(30);
   static ObjectList activeObjects = new ObjectList(3);
   byte tileLayers;
   public static int offsetX2;
   public static int offsetY2;
   String mapTitle;
   String[] labelNames;
   int[] labelIds;
   byte[] mapData;
   int mapWidth;
   int mapHeight;
   int tileWidth;
   int tileHeight;
   int screenTilesX;
   int screenTilesY;
   static boolean inDialog;
   static boolean inBattle;
   static boolean inMenu;
   static boolean inShop;
   static boolean resourcesChanged;
   static boolean inCutscene;
   int readPos;
   String requestedResource;
   String tileImageName;
   String currentMapFile;
   String loadedResourceName;
   int textIndex;
   boolean saved;
   int scrollY;
   int scrollX;
   boolean moving;
   boolean attacking;
   int frameIndex;
   boolean hurt;
   Image[] effectFrames;
   int gold;
   static byte[][] equipment = new byte[3][5];
   int[][] skills;
   static int[] inventory;
   int[] experience;
   int[] expToNextLevel;
   int[] skillPoints;
   int[] levels;
   static int[] hp = new int[3];
   static int[] maxHp = new int[3];
   static int[] mp = new int[3];
   static int[] maxMp = new int[3];
   static int[] agility = new int[3];
   static int[] luck = new int[3];
   int[] attack;
   int[] defense;
   SelectionGrid mainGrid;
   SelectionGrid subGrid;
   SelectionGrid detailGrid;
   public static int flagCount = 89;
   public static String defaultMapTitle;
   public ObjectList effects;
   public byte[][] learnedSkills;
   public byte[] characterStates;
   public boolean rewardShown;
   public String saveNote;
   public boolean soundOn;
   public static Image cursorImage;
   boolean itemShown;
   public Image itemImage;
   public int menuSelection;
   public int actionCount;
   public int itemTimer;
   public int animTime;
   public Image[] itemFrames;
   public int itemIndex;
   public boolean bannerVisible;
   public boolean mapLoading;
   public int bannerFrame;
   public byte chapter;
   public final String[] saveSlotNames;
   public byte saveSlot;
   public byte selectedSlot;
   public Image softKeyImage;
   public Image backImage;
   public static Sprite effectSprite;

   public void saveGame() {
      try {
         // make sure the record store exists before deleting it
         RecordStore.openRecordStore(this.saveSlotNames[this.saveSlot], true).closeRecordStore();
         RecordStore.deleteRecordStore(this.saveSlotNames[this.saveSlot]);
         ByteArrayOutputStream var2 = new ByteArrayOutputStream();
         DataOutputStream var3 = new DataOutputStream(var2);
         // The field order below is the save format, so any reader of this record must take the
         // same fields in the same order and widths.
         var3.writeShort(flagCount);

         for(int var4 = 0; var4 < flagCount; ++var4) {
            var3.writeInt(flagTable[var4]);
         }

         var3.writeShort(offsetX2);
         var3.writeShort(offsetY2);
         var3.writeShort(player.posX);
         var3.writeShort(player.posY);
         var3.writeShort(player.state);
         var3.writeShort(player.frame);
         var3.writeByte(player.direction);
         var3.writeByte(this.currentMapFile.length());
         var3.write(this.currentMapFile.getBytes());
         var3.writeByte(this.mapTitle.length());
         var3.write(this.mapTitle.getBytes());
         var3.writeInt(this.gold);

         for(int var11 = 0; var11 < inventory.length; ++var11) {
            var3.writeInt(inventory[var11]);
         }

         for(int var11 = 0; var11 < 3; ++var11) {
            for(int var13 = 0; var13 < 5; ++var13) {
               var3.writeByte(equipment[var11][var13]);
            }

            for(int var13 = 0; var13 < 10; ++var13) {
               var3.writeByte(this.learnedSkills[var11][var13]);
            }

            var3.writeByte(this.characterStates[var11]);
            var3.writeInt(this.experience[var11]);
            var3.writeInt(this.expToNextLevel[var11]);
            var3.writeInt(this.skillPoints[var11]);
            var3.writeByte(this.levels[var11]);
            var3.writeInt(hp[var11]);
            var3.writeInt(maxHp[var11]);
            var3.writeInt(mp[var11]);
            var3.writeInt(maxMp[var11]);
            var3.writeInt(agility[var11]);
            var3.writeInt(luck[var11]);
            var3.writeInt(this.attack[var11]);
            var3.writeInt(this.defense[var11]);

            for(int var13 = 0; var13 < 16; ++var13) {
               // Skills are indexed skill first and character second, the reverse of the other
               // per-character arrays.
               var3.writeShort(this.skills[var13][var11]);
            }
         }

         var3.writeByte(this.chapter);
         var3.writeUTF(this.saveNote);
         RecordStore var12 = RecordStore.openRecordStore(this.saveSlotNames[this.saveSlot], true);
         byte[] var14 = var2.toByteArray();
         var12.addRecord(var14, 0, var14.length);
         var2.close();
         var3.close();
         var12.closeRecordStore();
         System.gc();
      } catch (Exception var5) {
         var5.printStackTrace();
      }

      this.showDialog("游戏已保存", 2000);
      this.saved = true;
   }

   public static void clearCache() {
      visibleObjects.clear();
      activeObjects.clear();
      // The old arrays are released before gc so their images can be collected before the new
      // arrays are allocated.
      cachedImageNames = null;
      cachedImages = null;
      System.gc();
      cachedImageNames = new String[cacheCapacity];
      cachedImages = new Image[cacheCapacity][1];
      cachedImageCount = 0;
   }

   public static Image[] loadCachedImages(ResourceLoader var0, String var1, int var2, int var3) {
      int var4 = -1;

      for(int var5 = 0; var5 < cachedImageCount; ++var5) {
         if(var1.compareTo(cachedImageNames[var5]) == 0) {
            var4 = var5;
            break;
         }
      }

      if(var4 == -1) {
         // At most cacheCapacity distinct names may be loaded between calls to clearCache, because
         // entries are only appended.
         cachedImageNames[cachedImageCount] = var1;
         cachedImages[cachedImageCount] = splitImage(var0.loadImage(var1), var2, var3, -1);
         ++cachedImageCount;
         return cachedImages[cachedImageCount - 1];
      } else {
         // An entry whose images were dropped is reloaded under the same slot.
         if(cachedImages[var4] == null) {
            cachedImages[var4] = splitImage(var0.loadImage(var1), var2, var3, -1);
         }

         return cachedImages[var4];
      }
   }

   public int nextLevelExp(int var1) {
      // Levels 0 to 2 use fixed thresholds, and higher levels scale the stored threshold, so
      // expToNextLevel must hold the previous result.
      if(this.levels[var1] == 0) {
         return 100;
      } else if(this.levels[var1] == 1) {
         return 250;
      } else if(this.levels[var1] == 2) {
         return 700;
      } else if(this.levels[var1] > 2 && this.levels[var1] < 7) {
         // Example: level 3 with a threshold of 700 gives 700 * 200 / 105 = 1333.
         return this.expToNextLevel[var1] * (200 - (this.levels[var1] - 3) * 10) / 105;
      } else if(this.levels[var1] >= 7 && this.levels[var1] <= 10) {
         return this.expToNextLevel[var1] * (175 - (this.levels[var1] - 6) * 8) / 105;
      } else if(this.levels[var1] >= 11 && this.levels[var1] < 20) {
         return this.expToNextLevel[var1] * (155 - (this.levels[var1] - 10) * 5) / 102;
      } else {
         // From level 30 on each threshold grows by 2 percent, truncated.
         return this.levels[var1] >= 20 && this.levels[var1] < 30?this.expToNextLevel[var1] * (130 - (this.levels[var1] - 19) * 2) / 105:this.expToNextLevel[var1] * 102 / 100;
      }
   }

   public void levelUp(int var1) {
      // This runs before the level is raised, so the next threshold is computed from the old
      // level.
      this.expToNextLevel[var1] = this.nextLevelExp(var1);
      ++this.levels[var1];
      // The flag always tracks the first character's level, whichever character levelled up.
      this.setFlag("lv", this.levels[0]);
      int[] var13 = new int[4];
      switch(var1) {
      case 0:
         var13[0] = 105;
         var13[1] = 102;
         var13[2] = 105;
         var13[3] = 104;
         break;
      case 1:
         var13[0] = 104;
         var13[1] = 102;
         var13[2] = 104;
         var13[3] = 103;
         break;
      case 2:
         var13[0] = 103;
         var13[1] = 104;
         var13[2] = 103;
         var13[3] = 102;
         break;
      default:
         break;
      }

      // take the equipment bonuses off before scaling the base stats
      for(int var4 = 0; var4 < 4; ++var4) {
         this.applyEquipment(var1, equipment[var1][var4], var4, -1);
      }

      int var14 = 100;
      if(this.levels[var1] > 40 && this.levels[var1] <= 50) {
         var13[0] = 101;
         var13[1] = 101;
         var13[2] = 101;
         var13[3] = 101;
      } else if(this.levels[var1] >= 50 && this.levels[var1] < 60) {
         var13[0] = 108;
         var13[1] = 108;
         var13[2] = 108;
         var13[3] = 108;
         var14 = 105;
      } else if(this.levels[var1] >= 70 && this.levels[var1] < 90) {
         var13[0] = 108;
         var13[1] = 108;
         var13[2] = 108;
         var13[3] = 108;
         var14 = 106;
      } else if(this.levels[var1] >= 90 && this.levels[var1] < 120) {
         var13[0] = 121;
         var13[1] = 121;
         var13[2] = 121;
         var13[3] = 121;
         var14 = 120;
      } else if(this.levels[var1] >= 120) {
         var13[0] = 201;
         var13[1] = 201;
         var13[2] = 201;
         var13[3] = 201;
         var14 = 200;
      }

      // Integer math truncates, for example maxHp 200 at level 55 becomes 200 * 108 / 105 = 205,
      // and at level 10 for character 0 it becomes 200 * 105 / 100 = 210.
      maxHp[var1] = maxHp[var1] * var13[0] / var14;
      maxMp[var1] = maxMp[var1] * var13[1] / var14;
      this.attack[var1] = this.attack[var1] * var13[2] / var14;
      this.defense[var1] = this.defense[var1] * var13[3] / var14;

      for(int var5 = 0; var5 < 4; ++var5) {
         this.applyEquipment(var1, equipment[var1][var5], var5, 1);
      }

      hp[var1] = maxHp[var1];
      mp[var1] = maxMp[var1];
   }

   public boolean loadLevel(String var1) {
      this.requestedResource = var1;
      // The same resource name returns at once and keeps the current loader and caches.
      if(this.loadedResourceName.compareTo(var1) == 0) {
         return true;
      } else {
         // The old tiles, cache and loader are dropped before the new loader is created, so both
         // sets are not held at once.
         this.releaseTileImages();
         clearCache();
         mapResources = null;
         System.gc();
         this.loadedResourceName = var1;
         mapResources = new ResourceLoader(var1);
         this.setState(3);
         resourcesChanged = true;
         return true;
      }
   }

   public final int firstTileX() {
      // Offsets are zero or negative while scrolling, so the absolute value gives the pixels
      // scrolled. A zero tile size returns 0 instead of dividing by zero.
      return this.tileWidth <= 0 ? 0 : Math.abs(offsetX2) / this.tileWidth;
   }

   public final int firstTileY() {
      return this.tileHeight <= 0 ? 0 : Math.abs(offsetY2) / this.tileHeight;
   }

   public final int getVisibleTilesX() {
      // One extra column is needed unless the map's right edge lines up exactly with the screen
      // edge.
      return this.mapWidth * this.tileWidth + offsetX2 == screenWidth?this.screenTilesX:this.screenTilesX + 1;
   }

   public final int getVisibleTilesY() {
      return this.mapHeight * this.tileHeight + offsetY2 == screenHeight?this.screenTilesY:this.screenTilesY + 1;
   }

   public final int getTileValue(int var1, int var2, int var3) {
      // two bytes per tile after the four header bytes
      return Math.abs(this.mapData[(this.mapWidth * var2 + var1) * 2 + var3 + 4]);
   }

   public byte readByte() {
      // There is no bounds check; reading past the data throws.
      byte var1 = this.mapData[this.readPos];
      ++this.readPos;
      return var1;
   }

   public boolean loadMap(String var1, String var2) {
      // Names not listed leave mapNumber unchanged.
      if(var1.compareTo("/0.m") == 0) {
         gameScreen.mapNumber = 1;
      } else if(var1.compareTo("/1.m") == 0) {
         gameScreen.mapNumber = 2;
      } else if(var1.compareTo("/2.m") == 0) {
         gameScreen.mapNumber = 3;
      } else if(var1.compareTo("/3.m") == 0) {
         gameScreen.mapNumber = 4;
      } else if(var1.compareTo("/4.m") == 0) {
         gameScreen.mapNumber = 5;
      } else if(var1.compareTo("/5.m") == 0) {
         gameScreen.mapNumber = 6;
      } else if(var1.compareTo("/6.m") == 0) {
         gameScreen.mapNumber = 7;
      } else if(var1.compareTo("/7.m") == 0) {
         gameScreen.mapNumber = 8;
      } else if(var1.compareTo("/8.m") == 0) {
         gameScreen.mapNumber = 9;
      } else if(var1.compareTo("/9.m") == 0) {
         gameScreen.mapNumber = 10;
      } else if(var1.compareTo("/10.m") == 0) {
         gameScreen.mapNumber = 11;
      }

      this.setState(4);
      this.mapBuffer = null;
      this.rowBuffer = null;
      if(this.foregroundAnimator != null) {
         this.foregroundAnimator = null;
      }

      if(this.backgroundAnimator != null) {
         this.backgroundAnimator = null;
      }

      // The animators are always discarded above and are recreated only when animations are on.
      if(this.animationsEnabled) {
         if(this.foregroundAnimator == null) {
            this.foregroundAnimator = new Animator(20);
         }

         if(this.backgroundAnimator == null) {
            this.backgroundAnimator = new Animator(10);
         }
      }

      System.gc();
      clearCache();
      effectSprite = null;
      this.mapLoading = true;
      this.effects.clear();
      inShop = false;
      inMenu = false;
      inBattle = false;
      inDialog = false;
      inCutscene = false;
      this.bannerVisible = false;
      this.attacking = false;
      this.hurt = false;
      this.itemShown = false;
      this.moving = false;
      this.rewardShown = false;
      offsetY2 = 0;
      offsetX2 = 0;
      this.itemTimer = 0;
      this.actionCount = 0;
      this.frameIndex = 0;
      this.animTime = 0;
      this.bannerFrame = 0;
      this.effectImage = null;
      this.effectBackImage = null;
      this.effectFrames = null;
      cursorImage = null;
      this.itemImage = null;
      this.itemFrames = null;
      this.mapData = null;
      System.gc();
      this.mapTitle = defaultMapTitle;
      this.labelNames = null;
      this.textIndex = 0;
      this.releaseResources();
      player.reset();
      // clearCache emptied both lists above, so the player is always their first entry after a map
      // load.
      visibleObjects.add(player);
      activeObjects.add(player);
      this.readPos = 0;
      this.mapData = mapResources.loadBytes(var1);
      // The header bytes are signed, so map size and tile size are at most 127 each.
      this.mapWidth = this.readByte();
      this.mapHeight = this.readByte();
      this.tileWidth = this.readByte();
      this.tileHeight = this.readByte();
      // skip the tile layers
      this.readPos += this.mapWidth * this.mapHeight * this.tileLayers;
      // The count is a signed byte, so a map holds at most 127 labels.
      byte var7 = this.readByte();
      this.labelNames = new String[var7];
      this.labelIds = new int[var7];
      int labelIndex = 0;

      for(int var8 = 0; var8 < var7; ++var8) {
         // The id is 16-bit big-endian and the high byte is sign-extended, so a high byte of 0x80
         // or more gives a negative id.
         int var3 = this.readByte() << 8 | this.readByte() & 255;
         byte var4 = this.readByte();
         this.labelIds[labelIndex] = var3;
         // The name is decoded with the platform default charset.
         String var5 = new String(this.mapData, this.readPos, var4);
         this.readPos += var4;
         this.labelNames[labelIndex] = var5;
         ++labelIndex;
      }

      this.tileImageName = var2;
      this.loadTileImages(var2);
      this.screenTilesX = screenWidth / this.tileWidth;
      this.screenTilesY = screenHeight / this.tileHeight;
      if(this.mapBuffer == null) {
         // The buffers are one tile wider and taller so that partial tiles at both edges fit while
         // scrolling.
         this.mapBuffer = Image.createImage((this.screenTilesX + 1) * this.tileWidth, (this.screenTilesY + 1) * this.tileHeight);
      }

      if(this.rowBuffer == null) {
         this.rowBuffer = Image.createImage((this.screenTilesX + 1) * this.tileWidth, this.tileHeight);
      }

      this.scrollX = 0;
      this.scrollY = 0;
      this.setState(3);
      // A value of 2 for these names places the entity on the player's current tile.
      if(this.valueOfName("R1") == 2) {
         this.createEntity(1, 7, player.posX / this.tileWidth, player.posY / this.tileHeight, true, true, null, null);
      }

      if(this.valueOfName("R2") == 2) {
         this.createEntity(2, 7, player.posX / this.tileWidth, player.posY / this.tileHeight, true, true, null, null);
      }

      return true;
   }

   public void releaseTileImages() {
      this.tileImages = null;
      System.gc();
   }

   public void loadTileImages(String var1) {
      this.releaseTileImages();
      Image var2 = mapResources.loadImage(var1);
      // Tiles missing from the map's resources are taken from the common resources.
      if(var2 == null) {
         var2 = commonResources.loadImage(var1);
      }

      this.tileImages = splitImage(var2, this.tileWidth, this.tileHeight, -1);
      System.gc();
   }

   public int findLabelIndex(int var1) {
      for(int var2 = 0; var2 < this.labelIds.length; ++var2) {
         // Returns the first label with this id and a non-null name, or -1.
         if(var1 == this.labelIds[var2] && this.labelNames[var2] != null) {
            return var2;
         }
      }

      return -1;
   }

   // soft key, the '5' key or the fire key
   public static boolean isConfirmKey(int var0) {
      return var0 == -6 || var0 == 53 || var0 == -5;
   }
}
