package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game: run drives a loop paced by frameDelay over the state held in nextState.
 */
public class GameUtil extends GameConfig implements Runnable, CommandListener, GameListener, com.smarch.smartge.engin.msm.k, com.smarch.smartge.engin.msm.c
{
    static final String[] connectionLabels = {
        "\u4f7f\u7528wap",
        "\u4f7f\u7528net"
    };
    Command nextPageCommand = new Command("\u4e0b\u4e00\u9875", 4, 0);
    static byte[] buffer;
    public static String[] armNames;
    public static String[] armValues;
    Animator frontScene;
    Animator backScene;
    public boolean sceneRunning;
    public boolean backSceneActive;
    public int keyCounter = 1;
    public int choiceCount;
    boolean active3;
    public static int alphaLevel = 133;
    public static int frameCount = 0;
    public static int greenLevel = 0;
    public static int blueLevel = 0;
    // channels packed as one ARGB value
    public static int packedColor = alphaLevel * 16777216 + frameCount * 65536 + greenLevel * 256 + blueLevel;
    static byte[] dataBufA;
    static byte[] armorData;
    static byte[] dataBufC;
    static final String[] mainMenuLabels = {
        "\u65B0\u7684\u5386\u7A0B",
        "\u65E7\u7684\u56DE\u5FC6",
        "\u6E38\u620F\u5E2E\u52A9",
        "\u5236 \u4F5C \u7FA4",
        "\u5173\u4E8E\u6E38\u620F",
        "\u9000\u51FA\u6E38\u620F"
    };
    static byte nextState;
    public static int frameDelay;
    public static DialogBox bgLoader;
    public static DialogBox ftLoader;
    static Image[] iconImages;
    static Image adImage;
    Image backgroundImage;
    Image itemImage;
    Image extraImage;
    int imageCount;
    Image[] bodyImages;
    int tick;
    static ResourceLoader resourceLoader;
    static ResourceLoader altLoader;
    static int baseColor = 9389824;
    static int accentColor = 65280;
    byte previousState;
    boolean busy;
    static Sprite2 hero;
    static ObjectList entityList = new ObjectList(30);
    static ObjectList effectPool = new ObjectList(3);
    public static int offsetX2;
    public static int offsetY2;
    static boolean loading;
    boolean isInventoryOpen;
    int currentLevel;
    int bottomY;
    String savedMapName;
    String messageText;
    boolean done;
    int savedOffsetX;
    int savedOffsetY;
    int savedTileX;
    int savedTileY;
    int savedScreenX;
    int savedScreenY;
    byte savedDirection;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] mapNames;
    public static String[] shopNames;
    public static String[] questNames;
    public static String[] messageTexts;
    boolean scriptedMove;
    int gameTime;
    static int tableSize = 31;
    /**
     * Five skill slots for each of three party members.
     */
    static byte[][] skillSlots = new byte[3][5];
    int[][] gridStats;
    static byte[] availableIndices;
    static int[] itemCounts2;
    int[] experience;
    int[] nextExperience;
    int[] attackValues;
    int[] levels;
    static int[] attackCurrent = new int[3];
    static int[] maxHp = new int[3];
    static int[] curMp = new int[3];
    static int[] currentMp = new int[3];
    static int[] defenseValues = new int[3];
    static int[] baseHp = new int[3];
    int[] speedValues;
    int[] luckValues;
    SelectionGrid optionsMenu;
    SelectionGrid battleMenu;
    SelectionGrid infoPanel;
    SelectionGrid listPanel;
    SelectionGrid dialogMenu;
    SelectionGrid helpPanel;
    SelectionGrid bottomAnim;
    String titleText;
    int animFrame;
    int messageTime;
    int elapsed;
    boolean battleOver;
    int deltaTime;
    int animationStep;
    int counter;
    int activeSlot;
    int kingdomId;
    int routeIndex;
    int shakeStep;
    private static int pendingLoad;
    private static ObjectList scriptLines;
    public static int drawMode;
    public int frameY;
    public ObjectList effectLayer;
    public boolean isAnimating;
    public int animationFrame;
    public boolean isMenuVisible;
    public String[] popupLines;
    public String[] nameTexts2;
    public byte[][] equipSlots;
    public byte[] itemSlotCounts;
    public boolean autoRetreat;
    public String bannerText;
    public boolean active2;
    public String[] choiceTexts;
    public int[] choiceValues;
    public int eventIndex;
    public int[] targets;
    public int[] colorIndexes;
    public int[][] digitValues;
    public boolean cloudsOn;
    public boolean cloudExtra;
    int baseX;
    public int pendingIndex;
    public int lifeCount;
    public boolean isDirty;
    public String fileName;
    public int[] frameSequence;
    public int[] drawOrder;
    public int[] drawCounts;
    public int frameIndex;
    public int maxPartySize;
    public int partyIndex;
    public Image[] charImages;
    public boolean effectPlaying;
    public Image dialogFrame;
    public int hitCounter;
    public int choiceIndex;
    public int exitCode;
    public int actionCount;
    public int animOffset;
    public boolean colorFading;
    public int colorStep;
    /**
     * Two-byte settings record; byte 0 is the sound flag.
     */
    public static byte[] saveHeader = new byte[2];
    public int modeFlag;
    public boolean gameOver;
    public boolean entityBusy;
    public String commandArg;
    public boolean isSpeedUp;
    public boolean hasSavedPosition;
    public boolean skipMusic;
    public byte difficulty;
    public byte pausedState;
    public static byte clearValue;
    public static byte pendingTransition;
    public final String[] recordNames;
    public byte saveSlot;
    public Image cursorImage;
    public Image[] borderTiles;
    public int[] argValues;
    public boolean battleMode;
    protected void hideNotify()
    {
        // The run loop does no work while busy is false.
        busy = false;
        // Only state 11 pauses; pausedState records it so showNotify resumes the same music.
        if (nextState == 11)
        {
            pausedState = previousState = nextState;
            pauseGame();
            bgLoader.stop();
        }
    }
    protected void showNotify()
    {
        // Music resumes only for states 11 to 99: state 11 restarts bgLoader and state 19
        // ftLoader. busy is set last, so the run loop stays idle until then.
        if (nextState > 10 && nextState < 100)
        {
            if (pausedState == 11)
            {
                bgLoader.play();
            }
            else if (pausedState == 19)
            {
                ftLoader.play();
            }
            repaint();
        }
        busy = true;
    }
    /**
     * saveHeader[0] holds the sound flag, 1 on and 0 off, and is written out at once.
     */
    public void setSoundEnabled(boolean enabled)
    {
        if (enabled)
        {
            saveHeader[0] = 1;
            bgLoader.play();
        }
        else
        {
            saveHeader[0] = 0;
            bgLoader.stop();
        }
        saveSettings();
    }
    /**
     * Overwrites record 1 of store ST, which setRecord needs to exist already. Any failure is
     * ignored, leaving only the in-memory flag.
     */
    private void saveSettings()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("ST", true);
            store.setRecord(1, saveHeader, 0, saveHeader.length);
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
        	itemImage = Image.createImage("/logo1.png");
        }
        catch (Exception ex)
        {
            System.out.println("logo.png not found");
        }
        armorData = resourceLoader.readBytes("/g.arm");
        // A two-byte big-endian count: 0x01 0x2C gives 300. The high byte is sign-extended, so the
        // first byte must stay below 0x80.
        tableSize = ((int)armorData[0] << 8) | ((int)armorData[1] & 0xFF);
        itemNames = new String[tableSize];
        itemDescriptions = new String[tableSize];
        loadStringPairs("/g.ars", tableSize, itemNames, itemDescriptions);
        // itemCounts2 and availableIndices always get 31 entries, whatever count /g.arm gave.
        tableSize = 31;
        itemCounts2 = new int[tableSize];
        availableIndices = new byte[tableSize];
        dataBufA = resourceLoader.readBytes("/g.spr");
        int saveRow2 = ((int)dataBufA[0] << 8) | ((int)dataBufA[1] & 0xFF);
        mapNames = new String[saveRow2];
        shopNames = new String[saveRow2];
        loadStringPairs("/g.sps", saveRow2, mapNames, shopNames);
        buffer = resourceLoader.readBytes("/g1.arm");
        // From here on tableSize holds the /g1.arm count, not 31.
        tableSize = ((int)buffer[0] << 8) | ((int)buffer[1] & 0xFF);
        armNames = new String[tableSize];
        armValues = new String[tableSize];
        loadStringPairs("/g1.ars", tableSize, armNames, armValues);
        for (int idx = 0; idx < armNames.length; ++idx)
        {
            armNames[idx] = armNames[idx];
        }
        dataBufC = resourceLoader.readBytes("/g.ski");
        int saveRow3 = ((int)dataBufC[0] << 8) | ((int)dataBufC[1] & 0xFF);
        questNames = new String[saveRow3];
        messageTexts = new String[saveRow3];
        loadStringPairs("/g.sks", saveRow3, questNames, messageTexts);
        repaint();
        // State 100 makes the run loop count frames before building the title screen.
        nextState = 100;
    }
    public void initTitleScreen()
    {
        backgroundImage = null;
        itemImage = null;
        altLoader = new ResourceLoader("/co.pak");
        if (bgLoader == null)
        {
            bgLoader = new DialogBox("/bg.o");
        }
        try
        {
            borderTiles = splitImage(Image.createImage("/UI/list.png"), 16, 16, -1);
        }
        catch (Exception ex3)
        {
            System.out.println("list.png error");
        }
        loadMainImages();
        resourceLoader = new ResourceLoader("/ma.pak");
        // bodyImages must already hold at least three slots.
        bodyImages[0] = resourceLoader.readImage("/tb0.i");
        bodyImages[1] = resourceLoader.readImage("/tb1.i");
        bodyImages[2] = resourceLoader.readImage("/tb2.i");
        iconImages = splitImage(altLoader.readImage("/r.i"), 8, 8, -1);
        helpPanel = new SelectionGrid(null, mainMenuLabels, 0, 0, 6, 1, 76);
        helpPanel.animTime = 10;
        // With no saved records, entry 1 of the main menu is disabled.
        done = hasSavedRecords();
        if (!done)
        {
            helpPanel.disabledIndex = 1;
        }
        imageCount = 0;
        nextState = 101;
        System.gc();
    }
    public void restartGame(boolean fileMode)
    {
        // loading stays true for the whole reset. nextState -1 falls inside the game-state range
        // but matches no case.
        loading = true;
        nextState = -1;
        unloadMainImages();
        helpPanel = null;
        System.gc();
        resetGame(fileMode);
        loading = false;
    }
    public void run()
    {
        while (true)
        {
            if (busy)
            {
                if (sceneRunning)
                {
                    if (frontScene != null)
                    {
                        backSceneActive = false;
                        frontScene.advance();
                    }
                    if (keyCounter == 2)
                    {
                        if (backScene != null)
                        {
                            backSceneActive = true;
                            backScene.play();
                        }
                    }
                }
                long loopStart = System.currentTimeMillis();
                // States -1 to 99 run scripts, entities and effects; 100 and above are handled by
                // the switch below without them.
                if (nextState >= -1 && nextState < 100)
                {
                    ++tick;
                    stepScript();
                    ++bottomY;
                    if (active3)
                    {
                        ++choiceCount;
                    }
                    switch (nextState)
                    {
                        case 10:
                            // choiceValues are frame numbers compared for equality with bottomY,
                            // which rises by one each frame. They must be strictly increasing and
                            // still ahead of bottomY; a value already passed stalls the sequence
                            // for good. While events remain, the break skips the end check below.
                            if (bottomY > 0 && eventIndex < choiceTexts.length)
                            {
                                if (bottomY == choiceValues[eventIndex])
                                {
                                    loadCursorImage(choiceTexts[eventIndex], resourceLoader);
                                    ++eventIndex;
                                    hitCounter = 0;
                                    choiceIndex = 0;
                                }
                                break;
                            }
                            // Fifteen frames after the last event the sequence ends and a new game
                            // starts; with a last value of 200, resetGame runs at frame 216.
                            if (bottomY > choiceValues[choiceTexts.length - 1] + 15 && eventIndex >= choiceTexts.length)
                            {
                                eventIndex = 0;
                                hitCounter = 0;
                                choiceIndex = 0;
                                backgroundImage = null;
                                dialogFrame = null;
                                active2 = false;
                                System.gc();
                                resetGame(false);
                            }
                            break;
                        case 11:
                            if (battleMode)
                            {
                                // Runs counter + 1 steps, since the test reads animationStep
                                // before the increment; counter 4 gives five steps.
                                if (animationStep++ <= counter)
                                {
                                    for (int idx = 0; idx < argValues.length; ++idx)
                                    {
                                        // The result of findEntity is used directly, so every id
                                        // in argValues must name an entity it can return.
                                        Sprite2 sprite = findEntity(argValues[idx]);
                                        sprite.setDirection(deltaTime);
                                        // Tries each direction the sprite lists and moves along
                                        // every one that is open; face then restores the facing
                                        // given by deltaTime.
                                        for (int frame = 0; frame < sprite.directions.length; ++frame)
                                        {
                                            sprite.setDirection(sprite.directions[frame]);
                                            if (canEntityMoveTo(sprite))
                                            {
                                                sprite.moving = true;
                                                moveEntityDirection(sprite, sprite.direction);
                                                sprite.moving = false;
                                            }
                                        }
                                        sprite.face(deltaTime);
                                    }
                                }
                                else
                                {
                                    battleMode = false;
                                    drawMode = 3;
                                }
                            }
                            else if (scriptedMove)
                            {
                                if (animationStep++ <= counter)
                                {
                                    if (activeSlot == 0)
                                    {
                                        // activeSlot 0 moves the hero through moveTo; any other
                                        // value is looked up as an entity id.
                                        moveTo(deltaTime);
                                    }
                                    else
                                    {
                                        Sprite2 saveRow7 = findEntity(activeSlot);
                                        saveRow7.setDirection(deltaTime);
                                        for (int saveRow10 = 0; saveRow10 < saveRow7.directions.length; ++saveRow10)
                                        {
                                            saveRow7.setDirection(saveRow7.directions[saveRow10]);
                                            if (canEntityMoveTo(saveRow7))
                                            {
                                                saveRow7.moving = true;
                                                moveEntityDirection(saveRow7, saveRow7.direction);
                                                saveRow7.moving = false;
                                            }
                                        }
                                        saveRow7.face(deltaTime);
                                    }
                                }
                                else
                                {
                                    autoRetreat = isSpeedUp;
                                    scriptedMove = false;
                                    drawMode = 3;
                                    // -1 marks that no scripted mover remains.
                                    activeSlot = -1;
                                }
                            }
                            else
                            {
                                showBuildMenu();
                            }
                            int saveRow7 = 1;
                            // Index 0 of entityList is never processed by this loop.
                            while (saveRow7 < entityList.size())
                            {
                                Sprite2 saveRow10 = (Sprite2)entityList.get(saveRow7);
                                // timed entities of type 5 and 6 expire after ten frame delays
                                if ((saveRow10.type == 5 || saveRow10.type == 6) && saveRow10.age > frameDelay * 10)
                                {
                                    if (saveRow10.type == 5)
                                    {
                                        allocateSlot(saveRow10.tileX, saveRow10.tileY);
                                    }
                                    removeEntity(saveRow10.id);
                                    if (saveRow10.type == 6 && commandArg != null)
                                    {
                                        loadScriptFile(resourceLoader, commandArg);
                                        commandArg = null;
                                        System.gc();
                                    }
                                    entityBusy = false;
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
                                if (saveRow10.stepLimit > 0 && tick % 2 == 0)
                                {
                                    byte saveRow11 = saveRow10.direction;
                                    saveRow10.setDirection(saveRow11);
                                    for (int saveRow13 = 0; saveRow13 < saveRow10.directions.length; ++saveRow13)
                                    {
                                        saveRow10.setDirection(saveRow10.directions[saveRow13]);
                                        if (canEntityMoveTo(saveRow10))
                                        {
                                            moveEntityDirection(saveRow10, saveRow10.direction);
                                            if (drawMode == 5 && previousState == 12)
                                            {
                                                currentLevel = -1;
                                                previousState = 11;
                                            }
                                        }
                                    }
                                    saveRow10.face(saveRow11);
                                    ++saveRow10.stepCount;
                                    ++saveRow10.age;
                                    // An entity walks stepLimit + 1 steps before its count resets
                                    // and its direction is set again.
                                    if (saveRow10.stepCount > saveRow10.stepLimit)
                                    {
                                        saveRow10.stepCount = 0;
                                        saveRow10.setDirection(saveRow11);
                                    }
                                }
                                if (!saveRow10.controlled && saveRow10.moving)
                                {
                                    tryRandomMove(saveRow10, 30);
                                }
                                ++saveRow7;
                            }
                            // Effect entry i, counting from 1, copies x, y and direction from
                            // columns 0, 1 and 2 of gridStats row i * 4. Entries 1 to 3 read rows
                            // 4, 8 and 12; the save restores only rows 0 to 15.
                            int listStartIndex = 1;
                            int saveRow12 = 1;
                            while (saveRow12 < effectPool.size())
                            {
                                Sprite2 saveRow13 = (Sprite2)effectPool.get(saveRow12);
                                saveRow13.targetX = gridStats[listStartIndex * 4][0];
                                saveRow13.targetY = gridStats[listStartIndex * 4][1];
                                saveRow13.direction = (byte)gridStats[listStartIndex * 4][2];
                                saveRow13.tileX = saveRow13.targetX;
                                saveRow13.tileY = saveRow13.targetY;
                                ++listStartIndex;
                                ++saveRow12;
                            }
                            if (cloudsOn && !cloudExtra)
                            {
                                int[] saveRow13 = {
                                    102,
                                    2,
                                    22,
                                    20,
                                    220,
                                    210,
                                    200
                                };
                                int saveRow14 = 0;
                                // digitValues may hold at most seven rows, the length of the array
                                // it is compared against. The check passes once the number of
                                // matching first columns reaches colorIndexes.length, and
                                // cloudExtra keeps it from firing twice.
                                for (int frame2 = 0; frame2 < digitValues.length; ++frame2)
                                {
                                    if (digitValues[frame2][0] == saveRow13[frame2])
                                    {
                                        ++saveRow14;
                                    }
                                }
                                if (saveRow14 >= colorIndexes.length)
                                {
                                    cloudExtra = true;
                                    isDirty = false;
                                    loadFromFile(fileName);
                                }
                            }
                            if (isDirty)
                            {
                                // lifeCount counts frames down; once it reaches zero, the entity
                                // at pendingIndex is set to direction 5 on every frame until
                                // isDirty is cleared.
                                if (lifeCount > 0)
                                {
                                    --lifeCount;
                                }
                                else
                                {
                                    Sprite2 saveRow14 = findEntity(pendingIndex);
                                    saveRow14.direction = 5;
                                }
                            }
                            // Advances every fourth tick. While frames remain, partyIndex grows by
                            // one up to maxPartySize and each of the first partyIndex entries in
                            // drawOrder has its count raised. After the last frame, partyIndex
                            // shrinks by one per step; the first maxPartySize - partyIndex entries
                            // are set to -1 and the rest counted on, and at zero the run ends with
                            // gameOver. With maxPartySize 3 and partyIndex 3, the first step after
                            // the end sets entry 0 to -1 and raises entries 1 and 2.
                            if (effectPlaying && tick % 4 == 0)
                            {
                                ++frameIndex;
                                if (frameIndex >= frameSequence.length)
                                {
                                    frameIndex = frameSequence.length - 1;
                                    --partyIndex;
                                    for (int saveRow15 = 0; saveRow15 < maxPartySize; ++saveRow15)
                                    {
                                        if (saveRow15 < maxPartySize - partyIndex)
                                        {
                                            drawCounts[drawOrder[saveRow15]] = -1;
                                        }
                                        else
                                        {
                                            ++drawCounts[drawOrder[saveRow15]];
                                        }
                                    }
                                    if (partyIndex <= 0)
                                    {
                                        partyIndex = 0;
                                        frameIndex = -1;
                                        gameOver = true;
                                    }
                                }
                                else
                                {
                                    ++partyIndex;
                                    if (partyIndex > maxPartySize)
                                    {
                                        partyIndex = maxPartySize;
                                    }
                                    for (int saveRow16 = 0; saveRow16 < partyIndex; ++saveRow16)
                                    {
                                        ++drawCounts[drawOrder[saveRow16]];
                                    }
                                }
                                // A maxPartySize of zero or less ends the effect at once and loads
                                // fileName.
                                if (maxPartySize <= 0)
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
                                battleOver = false;
                                elapsed = 0;
                                battleMenu = null;
                                System.gc();
                                setState(3);
                                nextState = 11;
                                if (previousState == 16)
                                {
                                    nextState = previousState;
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
                                    nextState = clearValue;
                                }
                            }
                            break;
                        case 15:
                            // Moves the view back toward rest by shakeStep per frame on each axis;
                            // kingdomId and routeIndex are the distances still to go. A subtract
                            // and an add can both run in one frame, so a distance that is not a
                            // multiple of shakeStep never reaches zero: 2 with a step of 4 becomes
                            // -2 and then 2 again, and the state never ends. 12 with a step of 4
                            // settles in three frames.
                            if (kingdomId > 0)
                            {
                                kingdomId -= shakeStep;
                                offsetX2 -= shakeStep;
                            }
                            if (kingdomId < 0)
                            {
                                kingdomId += shakeStep;
                                offsetX2 += shakeStep;
                            }
                            if (routeIndex > 0)
                            {
                                routeIndex -= shakeStep;
                                offsetY2 -= shakeStep;
                            }
                            if (routeIndex < 0)
                            {
                                routeIndex += shakeStep;
                                offsetY2 += shakeStep;
                            }
                            if (kingdomId == 0 && routeIndex == 0)
                            {
                                loading = false;
                                setState(3);
                                nextState = 11;
                            }
                            break;
                        default:
                            break;
                    }
                    for (int idx = 0; idx < effectLayer.size(); ++idx)
                    {
                        // After a removal, the element that moves into idx is not updated until
                        // the next frame.
                        if (((Animator) effectLayer.get(idx)).finished)
                        {
                            effectLayer.remove(idx);
                        }
                        else
                        {
                            ((Animator) effectLayer.get(idx)).update();
                        }
                    }
                    if (isInventoryOpen && nextState != 9)
                    {
                        System.gc();
                        updateBattle();
                    }
                    if (!isInventoryOpen)
                    {
                        refreshScreen();
                    }
                    // animationFrame counts down one per frame. At 20 the list from popupLines
                    // appears, at 10 the one from nameTexts2 when present, or popupLines
                    // otherwise, and at 0 state 57 is set. With the menu hidden, only the fixed
                    // single-line list appears, at 10.
                    if (isAnimating)
                    {
                        clearPanels();
                        if (isMenuVisible)
                        {
                            if (nameTexts2 != null)
                            {
                                if (animationFrame == 20)
                                {
                                    bottomAnim = createListMenu(popupLines);
                                }
                                else if (animationFrame == 10)
                                {
                                    bottomAnim = createListMenu(nameTexts2);
                                }
                            }
                            else if (animationFrame == 10)
                            {
                                bottomAnim = createListMenu(popupLines);
                            }
                        }
                        else if (animationFrame == 10)
                        {
                            String[] saveRow = new String[]
                            {
                                "\u6218\u6597\u5931\u8D25"
                            };
                            bottomAnim = createListMenu(saveRow);
                        }
                        if (animationFrame == 0)
                        {
                            setState2(57);
                        }
                        --animationFrame;
                    }

                }
                else switch (nextState)
                {
                    case 100:
                        ++bottomY;
                        // initTitleScreen runs only on the frame bottomY reaches 35, since bottomY
                        // keeps rising afterwards.
                        if (bottomY == 35)
                        {
                            initTitleScreen();
                        }
                        repaint();
                        break;
                    case 101:
                        ++bottomY;
                        repaint();
                        break;
                    case 102:
                        dialogMenu.update();
                        repaint();
                        break;
                    default:
                        break;
                }
                if (colorFading)
                {
                    // selectedIndex 0 to 3 picks the channel in bits 24, 16, 8 or 0. Each stays
                    // clamped to 0..255, so the packing below cannot carry into the next channel.
                    switch (optionsMenu.selectedIndex)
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
                            frameCount += colorStep;
                            if (frameCount > 255)
                            {
                                frameCount = 255;
                            }
                            if (frameCount < 0)
                            {
                                frameCount = 0;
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
                    packedColor = alphaLevel * 16777216 + frameCount * 65536 + greenLevel * 256 + blueLevel;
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
     * on top. 20 and 16 | 4 are both TOP | LEFT, so all five share one anchor.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int outlineColor, int textColor)
    {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(textColor);
        g.drawString(text, x, y, 16 | 4);
    }
    /**
     * Breaks text into lines of about maxWidth pixels in textFont. The width of character 0 is
     * never counted, the character that reaches the limit opens the next line, and a newline ends
     * a line without appearing in either. With 10-pixel characters and maxWidth 30, "ABCDEF" gives
     * "ABC" and "DEF". Empty text gives an empty array, and text ending in a newline gives a
     * trailing empty line.
     */
    public static String[] wrapText(String text, int maxWidth)
    {
        int state1 = 0;
        int state2 = 0;
        int state3 = 0;
        int state4 = 0;
        ObjectList fontPool = new ObjectList(90);
        for (int saveRow3 = 1; saveRow3 < text.length(); ++saveRow3)
        {
            state3 += textFont.charWidth(text.charAt(saveRow3));
            if (state3 >= maxWidth || text.charAt(saveRow3) == '\n')
            {
                state2 = saveRow3;
                fontPool.add(new String(text.substring(state1, state2)));
                state1 = saveRow3;
                if (text.charAt(saveRow3) == '\n')
                {
                    ++state1;
                }
                ++state4;
                state3 = 0;
            }
        }
        // The tail starts at the last break, skipping its newline; for non-empty text this always
        // adds one more line.
        if (state2 < text.length())
        {
            if (text.charAt(state2) == '\n')
            {
                ++state2;
            }
            fontPool.add(new String(text.substring(state2, text.length())));
        }
        String[] items = new String[fontPool.size()];
        for (int saveRow7 = 0; saveRow7 < fontPool.size(); ++saveRow7)
        {
            items[saveRow7] = (String)fontPool.get(saveRow7);
        }
        return items;
    }
    /**
     * Puts the party back to starting values, then either reads the chosen save slot or runs
     * /start.s. fromSave is also kept in hasSavedPosition.
     */
    public void resetGame(boolean fromSave)
    {
        if (ftLoader == null)
        {
            ftLoader = new DialogBox("/ft.o");
        }
        hasSavedPosition = fromSave;
        // skipMusic suppresses the music for one reset only; it is cleared right after.
        if (!skipMusic)
        {
            bgLoader.play();
        }
        skipMusic = false;
        hero = new Sprite2(0, 0);
        hero.controlled = true;
        for (int idx = 0; idx < 3; ++idx)
        {
            experience[idx] = 0;
            nextExperience[idx] = 0;
            levels[idx] = 1;
            attackValues[idx] = baseStat(idx, 1);
            attackCurrent[idx] = baseStat(idx, 2);
            maxHp[idx] = attackCurrent[idx];
            curMp[idx] = baseStat(idx, 3);
            currentMp[idx] = curMp[idx];
            defenseValues[idx] = baseStat(idx, 4);
            baseHp[idx] = baseStat(idx, 5);
            speedValues[idx] = baseStat(idx, 7);
            luckValues[idx] = baseStat(idx, 8);
        }
        // After the shared defaults, member 0 starts at level 2 with 700 and 1333 in experience
        // and nextExperience, and member 2 with 2000 in curMp and currentMp.
        levels[0] = 2;
        experience[0] = 700;
        nextExperience[0] = 1333;
        curMp[2] = currentMp[2] = 2000;
        for (int idx = 0; idx < 3; ++idx)
        {
            for (int slot = 0; slot < 10; ++slot)
            {
                // -1 marks an empty slot here, in the item slot counts and in the skill slots.
                equipSlots[idx][slot] = -1;
            }
            itemSlotCounts[idx] = -1;
        }
        adImage = altLoader.readImage("/ad.i");
        offsetY2 = 0;
        offsetX2 = 0;
        for (int idx = 0; idx < 3; ++idx)
        {
            for (int slot = 0; slot < 5; ++slot)
            {
                skillSlots[idx][slot] = -1;
            }
        }
        for (int idx = 0; idx < itemCounts2.length; ++idx)
        {
            itemCounts2[idx] = 0;
            availableIndices[idx] = -1;
        }
        initWorld();
        if (fromSave)
        {
            try
            {
                // Passing true creates the store when it is missing, so an empty slot shows up as
                // zero records. That path returns before initScene at the end of this method.
                RecordStore store = RecordStore.openRecordStore(recordNames[saveSlot], true);
                if (store.getNumRecords() <= 0)
                {
                    drawMode = 3;
                    store.closeRecordStore();
                    return;
                }
                // drawMode stays 5 while the record is read and goes back to 3 once it is loaded.
                drawMode = 5;
                scriptLines.clear();
                exitCode = 0;
                System.gc();
                messageText = " ";
                refreshScreen();
                // save record: variables, camera, hero, names, counters, party stats, grid, settings
                byte[] record = store.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(stream);
                // Fields must be read in the exact order and widths they were written;
                // DataInputStream reads them big-endian. variables must hold at least
                // variableCount entries.
                short variableCount = input.readShort();
                for (int idx = 0; idx < variableCount; ++idx)
                {
                    variables[idx] = input.readInt();
                }
                offsetX2 = input.readShort();
                offsetY2 = input.readShort();
                hero.tileX = input.readShort();
                hero.tileY = input.readShort();
                hero.screenX = input.readShort();
                hero.screenY = input.readShort();
                hero.direction = input.readByte();
                savedOffsetX = offsetX2;
                savedOffsetY = offsetY2;
                // Each name length is one signed byte, so a name holds at most 127 bytes. The
                // bytes become text in the platform default encoding, which the writer must match.
                byte[] nameBytes = new byte[input.readByte()];
                input.read(nameBytes);
                savedMapName = new String(nameBytes);
                byte[] extraBytes = new byte[input.readByte()];
                input.read(extraBytes);
                String extraText = new String(extraBytes);
                gameTime = input.readInt();
                // itemCounts2.length fixes how many counts are read, so the 31 set in
                // loadResources is part of the save layout.
                for (int idx = 0; idx < itemCounts2.length; ++idx)
                {
                    itemCounts2[idx] = input.readInt();
                }
                for (int idx = 0; idx < 3; ++idx)
                {
                    for (int slot = 0; slot < 5; ++slot)
                    {
                        skillSlots[idx][slot] = input.readByte();
                    }
                    for (int slot = 0; slot < 10; ++slot)
                    {
                        equipSlots[idx][slot] = input.readByte();
                    }
                    itemSlotCounts[idx] = input.readByte();
                    experience[idx] = input.readInt();
                    nextExperience[idx] = input.readInt();
                    attackValues[idx] = input.readInt();
                    levels[idx] = input.readByte();
                    attackCurrent[idx] = input.readInt();
                    maxHp[idx] = input.readInt();
                    curMp[idx] = input.readInt();
                    currentMp[idx] = input.readInt();
                    defenseValues[idx] = input.readInt();
                    baseHp[idx] = input.readInt();
                    speedValues[idx] = input.readInt();
                    luckValues[idx] = input.readInt();
                    // Sixteen gridStats rows are stored per member, each member in its own column.
                    for (int row = 0; row < 16; ++row)
                    {
                        gridStats[row][idx] = input.readShort();
                    }
                }
                difficulty = input.readByte();
                bannerText = input.readUTF();
                savedTileX = hero.tileX;
                savedTileY = hero.tileY;
                savedScreenX = hero.screenX;
                savedScreenY = hero.screenY;
                savedDirection = hero.direction;
                pendingLoad = 0;
                // The map name and extra text are queued as script lines behind the prefixes M and
                // 6; pendingLoad is zeroed first.
                scriptLines.add(new StringBuffer().append("M").append(savedMapName).toString());
                scriptLines.add(new StringBuffer().append("6").append(extraText).toString());
                input.close();
                store.closeRecordStore();
                System.gc();
                drawMode = 3;
            }
            catch (Exception ex) { }
        }
        else
        {
            // A new game runs the start script from co.pak instead.
            loadScriptFile(altLoader, "/start.s");
        }
        initScene();
    }
}
