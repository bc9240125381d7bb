package unnamed;
import com.smarch.smartge.engin.msm.MsmHandler;
import com.smarch.smartge.engin.msm.MsmListener;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameUtil extends SpriteUtil implements Runnable, CommandListener, GameListener, MsmListener, MsmHandler {

    static final String[] accessModeNames = {
        "\u4f7f\u7528wap", "\u4f7f\u7528net"
    };
    Command nextPageCommand = new Command("\u4e0b\u4e00\u9875", Command.OK, 0);
    byte mode;
    SelectionGrid panelB;
    SelectionGrid endMenu;
    SelectionGrid armyMenu;
    public String[] choices;
    public static int alphaLevel = 133;
    public static int frameCount = 0;
    public static int greenLevel = 0;
    public static int blueLevel = 0;
    static byte attackRange = 10;
    static byte nextState;
    public static DialogBox bgLoader;
    static Image numberImage;
    Image backgroundImage;
    Image overlayImage;
    Image[][] cachedImages;
    static ResourceLoader resourceLoader;
    static ResourceLoader imageSetC;
    static int brownColor = 0x8f4700;
    static int colorGreen = 0xff00;
    byte previousState;
    byte classIndex;
    static int currentScene;
    boolean attacking;
    boolean defeatFlag;
    static boolean bossFlag;
    boolean counterMode;
    static boolean enemyAttacking;
    boolean isDead;
    int playerAttack;
    int baseDamage;
    int enemyBaseDamage;
    int enemyDefense;
    int damage;
    int attackTicks;
    int currentWave;
    static ObjectList effectPool = new ObjectList(3);
    static Sprite2[] allies;
    static Sprite2[] enemies;
    byte bytesPerCell;
    int animStep;
    boolean isInventoryOpen;
    boolean blocked;
    static Image[] effectImages = new Image[3];
    public static Random random = new Random();
    static int[] itemCounts = new int[slotCount];
    public int selectedIndex;
    static byte[][] skillSlots = new byte[3][5];
    static byte[] availableIndices;
    static int[] itemCounts2;
    int[] attackValues;
    static int[] attackCurrent = new int[3];
    static int[] maxHp = new int[3];
    static int[] curMp = new int[3];
    static int[] currentMp = new int[3];
    static int[] defenseValues = new int[3];
    static int[] baseHp = new int[3];
    int[] agility;
    int[] critBonus;
    SelectionGrid optionsMenu;
    SelectionGrid itemMenu;
    SelectionGrid confirmAltMenu;
    SelectionGrid confirmMenu;
    SelectionGrid actionMenu;
    SelectionGrid currentMenu;
    SelectionGrid panelM;
    SelectionGrid bottomAnim;
    SelectionGrid optionList;
    SelectionGrid helpPanel;
    SelectionGrid messageScreen;
    SelectionGrid confirmMenu2;
    int messageTime;
    boolean busy;
    public static int drawMode;
    public int[] animFrames;
    public int[] enemyTargets;
    public int[] animIndexes;
    public int active;
    public int enemyReadyCount;
    public int activeUnitIndex;
    public int currentEnemy;
    public static int[] lastValues;
    public int[] enemyCharge;
    public final int[] enemyX;
    public final int[] enemyY;
    public int baseX2;
    public int baseY;
    public int offsetX;
    public int deltaY;
    public int dropCount;
    public int frameY;
    public int overlayColor;
    public ObjectList effectLayer;
    int[] spriteX;
    int[] spriteY;
    public boolean isAnimating;
    public int[] itemIds2;
    public int[] damageTable;
    public int cloudIndex;
    int baseX;
    public int encounterRate;
    public int boxLeft;
    public int centerX2;
    public int spriteIndex;
    public static byte[] saveHeader = new byte[2];
    public int timer;
    public String commandArg;
    public boolean healing;
    public boolean[] enemyAlive;
    public int lastEnemy;
    boolean multiSelect;
    public static byte clearValue;
    public static byte pendingTransition;
    WeatherEffect weather;
    public byte bannerFrame;
    SelectionGrid helpMenu;
    SelectionGrid hudPanel;
    SelectionGrid endPanel;
    SelectionGrid answerMenu;
    public String cityName;
    public String[] buttonLabels;
    public byte actionC;
    public Image cursorImage2;
    public Image cursorImage;
    public boolean inputEnabled;
    public byte action;
    public boolean closing;

    /**
     * Takes the old skill's effect off (-1) before moving the slot and puts the new one on (+1)
     * after, so the stats change by exactly one effect per press. Slot values run from -1 to
     * itemCounts2.length, with both ends meaning an empty slot. They are stored as bytes, so
     * itemCounts2.length must stay within 127 or the cast wraps.
     */
    private void cycleSlot(int direction) {
        int slot = panelM.getSelectedIndex();
        byte unitClass = getUnit(selectedIndex).classIndex;
        byte oldValue = skillSlots[unitClass][slot];

        // This must use oldValue before the slot is changed, or the wrong effect would be removed.
        applyEffect(unitClass, oldValue, slot, -1);

        if (direction > 0) {
            // A slot at the upper end is moved to -1 so a forward search starts again at index 0.
            if (skillSlots[unitClass][slot] == itemCounts2.length) {
                skillSlots[unitClass][slot] = -1;
            }
            findSkillSlot(slot, unitClass, skillSlots[unitClass][slot] + 1, itemCounts2.length, 1);
        } else {
            // A slot at -1 is moved to the upper end so a backward search starts at the last
            // index.
            if (skillSlots[unitClass][slot] == -1) {
                skillSlots[unitClass][slot] = (byte) itemCounts2.length;
            }
            findSkillSlot(slot, unitClass, skillSlots[unitClass][slot] - 1, -1, 1);
        }

        // If the search left the value unchanged, the slot is parked on the empty end in the
        // direction of travel. The next press then starts from the far side.
        if (oldValue == skillSlots[unitClass][slot]) {
            if (direction > 0) {
                skillSlots[unitClass][slot] = -1;
            } else {
                skillSlots[unitClass][slot] = (byte) itemCounts2.length;
            }
        }

        applyEffect(unitClass, skillSlots[unitClass][slot], slot, 1);
    }

    public SelectionGrid buildItemMenu() {
        Image[] images = getSelectableImages();
        // This is a 2 by 4 grid of 25-pixel cells. It holds the itemCounts2 array itself, so later
        // count changes show in the grid.
        SelectionGrid grid = new SelectionGrid(images, 0, 0, 2, 4);
        grid.cellWidth = 25;
        grid.cellHeight = 25;
        grid.counters = itemCounts2;
        grid.frameVisible = false;
        return grid;
    }

    public void onMenuAction(Object menu, int extra, int option) {
        if ((SelectionGrid) menu == panelB) {
            switch (panelB.getSelectedIndex()) {
                case 0: {

                    mode = 0;
                    panelB = null;
                    nextState = 60;

                    break;
                }
                case 1: {

                    mode = 1;
                    panelB = null;
                    nextState = 60;

                    break;
                }
            }

        } else if ((SelectionGrid) menu == armyMenu) {
            int pos = armyMenu.getSelectedIndex();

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

        } else if ((SelectionGrid) menu == endMenu) {
            switch (option) {
                case 0:

                    loadScriptFile(resourceLoader, "/end.s");
                    break;
                case 1:
                    action = (byte) 10;
                    performAction();
                    break;
            }

        } else if ((SelectionGrid) menu == currentMenu) {
            if (option == 0) {
                nextState = (byte) classIndex;
                isInventoryOpen = true;
                currentMenu = null;
                System.gc();
                // A running animation takes precedence, and messageScreen may be null here.
                if (isAnimating) {
                    if (messageScreen != null) {
                        messageScreen.activate();
                    }
                } else if ((nextState == 32) && activeUnitIndex < 0) {
                    optionList.activate();
                } else if (nextState == 22) {
                    itemMenu.activate();
                } else if (nextState == 23) {
                    bottomAnim.activate();
                } else if ((nextState == 19) && (actionMenu != null) && activeUnitIndex < 0) {
                    actionMenu.activate();
                }

            }
        } else if ((SelectionGrid) menu == confirmMenu) {
            switch (option) {
                case 0:
                    // Both confirm menus are dropped before collecting, so the save, load or title
                    // screen has the memory. Help, option 2, keeps them.
                    if (confirmMenu != null) {
                        confirmMenu = null;
                    }
                    if (confirmAltMenu != null) {
                        confirmAltMenu = null;
                    }
                    System.gc();
                    enterSaveMode();
                    break;
                case 1:

                    if (confirmMenu != null) {
                        confirmMenu = null;
                    }

                    if (confirmAltMenu != null) {
                        confirmAltMenu = null;
                    }
                    System.gc();
                    enterLoadMode();
                    break;

                case 2:
                    showHelpScreen();
                    break;

                case 3:
                    nextState = -1;
                    if (confirmAltMenu != null) {
                        confirmAltMenu = null;
                    }

                    if (confirmMenu != null) {
                        confirmMenu = null;
                    }

                    System.gc();
                    initTitleScreen();
                    break;

            }

        } else if ((SelectionGrid) menu == optionsMenu) {
            switch (option) {

                case 4:
                    // saveHeader[0] == 1 is taken to mean sound is on, and this option flips it.
                    if (saveHeader[0] == 1) {
                        setSoundEnabled(false);
                    } else {
                        setSoundEnabled(true);
                    }
                    updateSoundLabel();
                    break;
                case 5:
                    // Restores the starting values, since 0x85 is the initial 133.
                    alphaLevel = 0x85;
                    frameCount = 0;
                    greenLevel = 0x0;
                    blueLevel = 0x0;
                    break;
            }

        } else if ((SelectionGrid) menu == actionMenu) {
            switch (option) {
                case 0:
                    isInventoryOpen = false;
                    selectFreeSlot();
                    break;
                case 1:

                    isInventoryOpen = false;

                    showOptionMenu(animFrames[0], 1);
                    break;
                case 2:
                    action = 11;
                    performAction();
                    break;
                case 3:

                    // With nothing usable the menu stays in state 19.
                    if (!hasAffordableItem()) {
                        showDialog("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
                        nextState = 19;
                        break;
                    }
                    isInventoryOpen = false;
                    cachedImages[1] = null;
                    System.gc();
                    initInfoMenu();
                    break;
                case 4:

                    // Retreat needs inputEnabled and an even random value. nextInt() % 2 is -1, 0
                    // or 1, so about half of all tries pass.
                    if (inputEnabled && ((random.nextInt() % 2) == 0)) {
                        isInventoryOpen = false;
                        restoreTowers();
                        resetLevel();
                        refreshActionQueue();
                        System.gc();
                        nextState = 11;
                        break;
                    }

                    // A failed retreat costs the selected slot and returns to the action menu.
                    showDialog("\u64a4\u9000\u5931\u8d25\uff01", 1000);
                    setState(3);
                    removeSelectedSlot();
                    clearPanels();
                    nextState = 19;
                    break;
            }

        } else if ((SelectionGrid) menu == confirmMenu2) {
            switch (option) {

                case 0:
                    setState(3);
                    break;
                case 1:
                    drawMode = (byte) 5;
                    confirmMenu2 = null;
                    System.gc();
                    nextState = 11;
                    break;
            }

        } else if ((SelectionGrid) menu == hudPanel) {
            switch (option) {
                case 0:
                    hudPanel = null;
                    helpMenu = null;
                    pendingTransition = 94;
                    showDialog("\u77ed\u4fe1\u53d1\u9001\u4e2d", 2000);
                    break;
                case 1:
                    drawMode = (byte) 5;
                    hudPanel = null;
                    helpMenu = null;
                    System.gc();
                    nextState = clearValue;
                    break;
            }

        } else if ((SelectionGrid) menu == answerMenu) {

            // The choice is stored under "answer" before the dialog state is released, and play
            // returns to previousState.
            setFlag("answer", option);
            endPanel = null;
            answerMenu = null;
            cityName = null;
            buttonLabels = null;
            System.gc();
            nextState = previousState;
            setState(3);
        } else if ((SelectionGrid) menu == bottomAnim) {

            // An item can be used only if its slot is filled, its count is above zero and its type
            // column is not 8.
            if (!(availableIndices[bottomAnim.getSelectedIndex()] < 0 || itemCounts2[availableIndices[bottomAnim.getSelectedIndex()]] <= 0 || readDataP(availableIndices[bottomAnim.getSelectedIndex()], 1) == 8)) {

                choices = new String[effectPool.size()];

                for (int index = 0; index < effectPool.size(); ++index) {
                    Sprite2 ally = (Sprite2) effectPool.get(index);
                    choices[index] = ally.name;
                    ally = null;
                }

                // One row is built per effectPool entry, so choice indexes effectPool directly in
                // restoreHp and restoreMp.
                itemMenu = new SelectionGrid(null, choices, 0, 0, effectPool.size(), 1, 63);
                itemMenu.cellHeight = 20;
                itemMenu.cellWidth = 63;
                itemMenu.x = menuX + 30;
                itemMenu.y = menuY + 50;
                itemMenu.centerVertically();
                itemMenu.centerHorizontally();
                itemMenu.reset();
                itemMenu.activate();
                // State 22 lets the currentMenu handler reactivate itemMenu.
                nextState = 22;
            }
        } else if ((SelectionGrid) menu == itemMenu) {
            byte skillIndex = availableIndices[bottomAnim.getSelectedIndex()];

            int choice = itemMenu.getSelectedIndex();
            // Type 5 restores HP, 6 restores MP and 7 restores both. Any other type consumes
            // nothing.
            if ((skillIndex >= 0) && (readDataP(skillIndex, 1) >= 5) && (readDataP(skillIndex, 1) <= 7)) {
                if (readDataP(skillIndex, 1) == 5) {
                    restoreHp(choice, skillIndex);
                } else if (readDataP(skillIndex, 1) == 6) {
                    restoreMp(choice, skillIndex);
                } else if (readDataP(skillIndex, 1) == 7) {
                    restoreHp(choice, skillIndex);
                    restoreMp(choice, skillIndex);
                }

                // An emptied slot is marked -1 and loses its icon, so the check above rejects it
                // from then on.
                if (--itemCounts2[skillIndex] <= 0) {
                    itemCounts2[skillIndex] = 0;
                    availableIndices[bottomAnim.getSelectedIndex()] = -1;
                    bottomAnim.icons[bottomAnim.getSelectedIndex()] = null;
                    bottomAnim.counters = itemCounts2;
                }
            }
            if (itemMenu != null) {
                itemMenu = null;
                System.gc();
            }

            if (bottomAnim != null) {
                bottomAnim = null;
            }
            cachedImages[1] = null;
            numberImage = null;
            System.gc();

            encounterRate = 0;
            nextState = previousState;
            // Returning to state 19 needs actionMenu to be live again.
            if (nextState == 19) {
                actionMenu.activate();
                isInventoryOpen = true;
            }

        }

    }

    /**
     * The second argument is an item index, and column 5 of that item is the amount added. The
     * result never exceeds maxHp.
     */
    public void restoreHp(int unitIndex, int amount) {
        byte classIdx = ((Sprite2) effectPool.get(unitIndex)).classIndex;
        attackCurrent[classIdx] += readDataP(amount, 5);
        if (attackCurrent[classIdx] > maxHp[classIdx]) {
            attackCurrent[classIdx] = maxHp[classIdx];
        }
    }

    /**
     * This reads column 6 of the item and caps the result at currentMp.
     */
    public void restoreMp(int unitIndex, int amount) {
        byte classIdx = ((Sprite2) effectPool.get(unitIndex)).classIndex;
        curMp[classIdx] += readDataP(amount, 6);
        if (curMp[classIdx] > currentMp[classIdx]) {
            curMp[classIdx] = currentMp[classIdx];
        }
    }

    /**
     * Phase 1 is an enemy hitting an ally and sets damage. Any other phase is an ally hitting an
     * enemy and sets attackTicks. Both use integer division, and any result of 0 or below is
     * replaced by a random 10..19.
     */
    public void computeDamage(int phase) {
        if (phase == 1) {
            // Worked example: critBonus 40 with a roll of 98 gives 3920 / 100 = 39.
            baseDamage = (critBonus[allies[currentEnemy].classIndex] * (95 + (Math.abs(random.nextInt()) % 6))) / 100;

            // The same target twice in a row takes 25% more, so 39 becomes 39 + 9 = 48. lastEnemy
            // is reset below, so the bonus applies only once.
            if (currentEnemy == lastEnemy) {
                baseDamage += baseDamage / 4;
            }

            if (counterMode) {
                damage = readDataE(currentWave, 3) - baseDamage;
            } else {
                // The attack is scaled by 3.50 or 3.51. A baseAttack of 20 gives 7000 / 100 or
                // 7020 / 100, which is 70 either way.
                enemyBaseDamage = (enemies[enemyTargets[0]].baseAttack * (350 + (Math.abs(random.nextInt()) % 2))) / 100;
                damage = enemyBaseDamage - baseDamage;
            }

            if (damage <= 0) {
                // The remainder of nextInt() % 10 lies in -9..9, so its absolute value plus 10 is
                // always 10..19.
                damage = (Math.abs(random.nextInt() % 10) + 10);
            }

            lastEnemy = -1;
        } else {
            // Once isDead is set, the damage is the fixed table value and ignores the stats.
            if (isDead) {
                attackTicks = readDataE(currentWave, 3);
            } else {
                // The attack roll is 100..105% against a defence roll of 95..100%, so equal stats
                // still tend to do a little damage.
                playerAttack = (agility[allies[animFrames[0]].classIndex] * (100 + (Math.abs(random.nextInt()) % 6))) / 100;
                enemyDefense = (enemies[activeUnitIndex].baseDefense * (95 + (Math.abs(random.nextInt()) % 6))) / 100;
                attackTicks = playerAttack - enemyDefense;
                if (attackTicks <= 0) {
                    attackTicks = (Math.abs(random.nextInt() % 10) + 10);
                }
            }

        }
    }

    /**
     * restore takes the fixed damage from the table. Otherwise damage is rolled, with counterMode
     * choosing phase 1.
     */
    public void loadStageImages(int stage, boolean restore) {
        imageSetC = new ResourceLoader("/oe.pak");
        int flip = 0;
        if (restore) {
            attackTicks = readDataE(stage, 3);
        } else {
            if (counterMode) {
                flip = 1;
            }
            computeDamage(flip);
        }

        switch (stage) {
            case 0:
                effectImages = new Image[2];
                effectImages[0] = imageSetC.loadImage("/mg01.i");
                effectImages[1] = imageSetC.loadImage("/mg02.i");
                overlayColor = 0x8800FF00;
                break;
            case 1:
                effectImages = new Image[3];
                effectImages[0] = imageSetC.loadImage("/mg00.i");
                effectImages[1] = imageSetC.loadImage("/mg01.i");
                effectImages[2] = imageSetC.loadImage("/mg02.i");
                break;

            case 2:
                effectImages = new Image[2];
                effectImages[0] = imageSetC.loadImage("/mgg0.i");
                cachedImages[0] = splitImage(effectImages[0], effectImages[0].getWidth(), effectImages[0].getHeight(), 0xffffffff);
                overlayColor = 0x88FFFF00;
                break;
            case 3:
                effectImages = new Image[2];
                effectImages[0] = imageSetC.loadImage("/mg41.i");
                if (isDead) {
                    effectImages[1] = imageSetC.loadImage("/mg42.i");
                } else {
                    Image image = imageSetC.loadImage("/mg42.i");
                    // An image loaded from a resource is immutable and getGraphics would throw, so
                    // it is copied onto a new mutable image of the same size.
                    effectImages[1] = Image.createImage(image.getWidth(), image.getHeight());
                    drawImage(effectImages[1].getGraphics(), image, 0, 0, transparentColor);
                    image = null;
                    System.gc();

                }
                overlayColor = 0x88FF00FF;
                break;
            case 4:
                effectImages = new Image[3];
                effectImages[0] = imageSetC.loadImage("/mg5.i");
                effectImages[1] = imageSetC.loadImage("/mgh1.i");
                effectImages[2] = imageSetC.loadImage("/mgh2.i");
                overlayColor = 0x880000FF;
                break;
            case 5:
                effectImages = new Image[2];
                effectImages[0] = imageSetC.loadImage("/mg6.i");
                overlayColor = 0xB4000000;
                break;
            case 6:
                effectImages = new Image[1];

                if (isDead) {
                    effectImages[0] = imageSetC.loadImage("/mg7.i");
                } else {
                    Image image = imageSetC.loadImage("/mg7.i") ;
                    effectImages[0] = Image.createImage(image.getWidth(),image.getHeight()) ;
                    image = null ;
                    drawImage(effectImages[0].getGraphics(), imageSetC.loadImage("/mg7.i"), 0, 0, transparentColor);
                }

                // Sprites are spaced 6 pixels apart, so index 3 sits at 18. spriteY gives 12
                // vertical offsets that rise to 30 and fall back past 0 to -30.
                for (int index = 0; index < spriteX.length; ++index) {
                    spriteX[index] = 6 * index;
                }
                spriteY = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
                overlayColor = 0x8800FF00;
                break;
            case 7:
                effectImages = new Image[3];
                effectImages[0] = imageSetC.loadImage("/mg15.i");
                cachedImages[0] = splitImage(effectImages[0], effectImages[0].getWidth() / 2, effectImages[0].getHeight(), 0xffffffff);
                effectImages[1] = imageSetC.loadImage("/mgd2.i");
                effectImages[2] = imageSetC.loadImage("/a1.i");
                overlayColor = 0x880000FF;
                break;
            case 8:
                effectImages = new Image[2];
                effectImages[0] = imageSetC.loadImage("/mg5.i");
                effectImages[1] = imageSetC.loadImage("/mg01.i");
                overlayColor = 0x880000FF;
                break;
            case 9:
                effectImages = new Image[1];
                effectImages[0] = imageSetC.loadImage("/mg42.i");
                overlayColor = 0x880000FF;
                break;
            case 10:
                effectImages = new Image[2];
                if (isDead) {
                    effectImages[0] = imageSetC.loadImage("/mg81.i");
                    effectImages[1] = imageSetC.loadImage("/mg82.i");
                } else {
                    Image image = imageSetC.loadImage("/mg81.i") ;
                    effectImages[0] = Image.createImage(image.getWidth(),image.getHeight()) ;
                    drawImage(effectImages[0].getGraphics(), imageSetC.loadImage("/mg81.i"), 0, 0, transparentColor);
                    Image image1 = imageSetC.loadImage("/mg82.i") ;
                    effectImages[1] = Image.createImage(image1.getWidth(),image1.getHeight()) ;
                    drawImage(effectImages[1].getGraphics(), imageSetC.loadImage("/mg82.i"), 0, 0, transparentColor);
                }

                overlayColor = 0x880000FF;
                break;
            case 11:
                effectImages = new Image[3];
                effectImages[2] = imageSetC.loadImage("/mgg1.i");
                effectImages[1] = imageSetC.loadImage("/mgg2.i");
                effectImages[0] = imageSetC.loadImage("/mgg3.i");
                overlayColor = 0x880000FF;
                break;
            case 12:
                effectImages = new Image[1];
                // When neither isDead nor counterMode is set, effectImages[0] stays null.
                if (isDead) {
                    effectImages[0] = imageSetC.loadImage("/mg12.i");
                } else if (counterMode) {
                    Image image = imageSetC.loadImage("/mg12.i") ;
                    effectImages[0] = Image.createImage(image.getWidth(),image.getHeight()) ;
                    drawImage(effectImages[0].getGraphics(), imageSetC.loadImage("/mg12.i"), 0, 0, transparentColor);
                }

                overlayColor = 0x880000FF;
                break;
        }
        // The loader is dropped once all images are read, so its data can be collected.
        imageSetC = null;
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
        isInventoryOpen = true;

        switch (scene) {
            case 52:
                multiSelect = false;
                attacking = true;
                computeDamage(0);
                baseX2 = enemyX[animFrames[0]];
                baseY = enemyY[animFrames[0]];
                // The offset runs from the target to the attacker, matching deltaY below.
                offsetX = enemyX[animFrames[0]] - enemyX[activeUnitIndex];
                deltaY = enemyY[animFrames[0]] - enemyY[activeUnitIndex];
                break;
            case 53:
                defeatFlag = true;
                break;
            case 54:
                defeatFlag = false;
                attacking = false;
                clearPanels();

                for (int index = 0; index < allies.length; ++index) {
                    allies[index].visible = false;
                }

                nextState = 19;

                bossFlag = true;
                // animIndexes[0] holds a count and its entries sit at 1..count, so the pick is
                // always in that range. A count of 0 would throw ArithmeticException.
                currentEnemy = animIndexes[Math.abs(random.nextInt() % animIndexes[0]) + 1];
                computeDamage(1);

                baseX2 = enemyX[enemyTargets[0]];
                baseY = enemyY[enemyTargets[0]];
                offsetX = enemyX[currentEnemy] - enemyX[enemyTargets[0]];
                deltaY = enemyY[currentEnemy] - enemyY[enemyTargets[0]];
                break;
            case 55:

                enemyAttacking = true;
                break;
            case 58:
                isDead = true;

                // dropCount and frameY start at the same point as baseX2 and baseY, offset from
                // the attacker's position.
                dropCount = baseX2 = Sprite2.centerX + enemyX[animFrames[0]];
                frameY = baseY = Sprite2.centerY - 5 + enemyY[animFrames[0]];
                offsetX = enemyX[animFrames[0]] - enemyX[activeUnitIndex];
                deltaY = enemyY[animFrames[0]] - enemyY[activeUnitIndex];
                break;
            case 59:
                counterMode = true;
                clearPanels();
                nextState = 19;

                for (int index = 0; index < allies.length; ++index) {
                    allies[index].visible = false;
                }

                // Same pick as scene 54, which needs animIndexes[0] > 0.
                currentEnemy = animIndexes[Math.abs(random.nextInt() % animIndexes[0]) + 1];
                currentWave = enemies[enemyTargets[0]].spriteType;
                loadStageImages(currentWave, false);
                // The enemy loses the table amount at once, before the counter animation plays.
                enemies[enemyTargets[0]].hp -= readDataE(currentWave, 2);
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
     * Gauges fill only while every enemyAlive entry is true. A started ally turn clears its entry,
     * which pauses all gauges until it is set again.
     */
    public void updateBattle() {
        int allReady = 1;

        for (int index = 0; index < enemyAlive.length; ++index) {
            if (!enemyAlive[index]) {
                allReady = 0;
                break;
            }
        }

        if (allReady != 0) {
            for (int index = 0; index < allies.length; ++index) {
                Sprite2 ally = allies[index];
                byte classIdx = ally.classIndex;
                // Worked example: baseHp 100 and a rate of 30 give 30, 60, 90, then 120 clamped to
                // 100. The ally is queued on the fourth tick.
                if (!ally.dead && lastValues[classIdx] < baseHp[classIdx]) {
                    lastValues[classIdx] += defenseValues[classIdx];

                    if (lastValues[classIdx] >= baseHp[classIdx]) {
                        lastValues[classIdx] = baseHp[classIdx];
                        // animFrames is a queue whose head is animFrames[0] and whose top index is
                        // active. It must have room for every ally that can be ready at once.
                        animFrames[++active] = index;
                    }
                }
                ally = null;
            }
        }

        // No new ally turn starts while an attack or effect scene (52 to 55, 58, 59) is running.
        if ((animFrames[0] >= 0) && enemyAlive[allies[animFrames[0]].classIndex] && (currentScene != 53) && (currentScene != 52) && (currentScene != 58) && (currentScene != 59) && (currentScene != 54) && (currentScene != 55)) {
            enemyAlive[allies[animFrames[0]].classIndex] = false;
            allies[animFrames[0]].visible = true;
            startAllyTurn(allies[animFrames[0]].classIndex);
        }
        if (allReady != 0) {
            for (int index = 0; index < enemies.length; ++index) {
                Sprite2 enemy = enemies[index];
                if (!enemy.dead && enemyCharge[index] < enemy.hpMax) {
                    enemyCharge[index] += enemy.chargeRate;
                    if (enemyCharge[index] >= enemy.hpMax) {
                        enemyCharge[index] = enemy.hpMax;
                        // enemyTargets works the same way. An enemyReadyCount of -1 means no enemy
                        // is waiting.
                        enemyTargets[++enemyReadyCount] = index;
                    }
                }
                enemy = null;
            }
        }

        // Any queued enemy takes priority and switches to scene 54 on the same scene guard. A
        // pending ally selection is cleared first.
        if ((enemyReadyCount >= 0) && (currentScene != 53) && (currentScene != 52) && (currentScene != 58) && (currentScene != 59) && (currentScene != 54) && (currentScene != 55)) {
            if (activeUnitIndex != -1) {
                clearSelection(healing);
            }
            // the result is unused; the call only advances the random sequence
            Math.abs(random.nextInt() % 100);
            setScene(54);
        }

        ++animStep;
        switch (currentScene) {
            case 51:
                setState2(51);
                break;
            case 52:
                if (animStep == 5) {
                    allies[animFrames[0]].moveTo(0, 600);
                }

                if (animStep > 8) {
                    setState2(52);
                }
                break;
            case 53:
                if (animStep == 3) {
                    setState2(53);
                }
                break;
            case 54:
                if (animStep > 11) {
                    setState2(54);
                }
                break;
            case 55:
                if (animStep == 3) {
                    setState2(55);
                }
                break;
            case 57:
                setState2(57);
                break;
        }
        if (isDead || counterMode) {
            int endState = 58;

            if (counterMode) {
                endState = 59;
            }

            // Each wave spawns particles until its step limit, then hands over to state 58, or to
            // 59 in counterMode.
            switch (currentWave) {
                case 10:
                    if (animStep > 15) {
                        setState2(endState);
                    } else {
                        int count = 10;
                        int direction = -1;
                        if (counterMode) {
                            direction = 1;
                        }
                        Animator anim = new Animator(effectImages, count, 1);
                        for (int index = 0; index < count; ++index) {
                            // Ten particles are added on every tick up to step 15. spawnRange must
                            // be above 0.
                            anim.addFrame(index, Math.abs(random.nextInt() % spawnRange), -20, direction * 15, 15, 15);
                        }
                        effectLayer.add(anim);
                        System.gc();
                        anim = null;
                    }
                    break;
                case 11:
                    if (animStep > 15) {
                        setState2(endState);
                    } else {
                        int count = 1;
                        int originX = Sprite2.shotX;
                        int originY = Sprite2.shotY;
                        int unitIndex = activeUnitIndex;
                        if (counterMode) {
                            originX = Sprite2.centerX;
                            originY = Sprite2.centerY;
                            unitIndex = currentEnemy;
                        }
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        Animator anim = new Animator(effectImages[imageIndex], count, 1);
                        for (int index = 0; index < count; ++index) {
                            anim.addFrame(index, originX + enemyX[unitIndex] + Math.abs(random.nextInt() % 30), originY + enemyY[unitIndex] + Math.abs(random.nextInt() % 30), 0, -4, 10);
                        }
                        effectLayer.add(anim);
                        anim = null;
                    }
                    break;
                case 12:
                    if (animStep == 1) {
                        int count = 20;
                        Animator anim = new Animator(effectImages[0], count, 1);
                        int originX = Sprite2.centerX;
                        int originY = Sprite2.shotY;
                        int unit = animFrames[0];
                        int dir = -1;
                        if (counterMode) {
                            originX = Sprite2.centerX;
                            originY = Sprite2.centerY;
                            unit = enemyTargets[0];
                            dir = 1;
                        }
                        for (int frame = 0; frame < count; ++frame) {
                            // The remainder of nextInt() % 4 lies in -3..3, so the horizontal
                            // speed is 1..7 times 3, which is 3..21 pixels. nextInt() % 1 is
                            // always 0.
                            anim.addFrame(frame, originX + enemyX[unit], originY + enemyY[unit], dir * (Math.abs(random.nextInt() % 4 + 4) * 3), (random.nextInt() % 1), 20);
                        }
                        effectLayer.add(anim);
                        anim = null;
                    }
                    if (animStep > 10) {
                        setState2(endState);
                    }
                    break;
            }
        }
        refreshScreen();
    }
}
