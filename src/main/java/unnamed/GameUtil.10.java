package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameUtil extends BaseCanvas
        implements Runnable, CommandListener, GameListener, com.smarch.smartge.engin.msm.MsmListener,
        com.smarch.smartge.engin.msm.MsmCallback
{
    static final String accessModeNames[] = {
        "\u4F7F\u7528wap", "\u4F7F\u7528net"
    };
    /**
     * Type 4 is Command.OK, with priority 0.
     */
    Command nextPageCommand = new Command("\u4E0B\u4E00\u9875", 4, 0);
    int pageIndex = 0;
    public static GameScreen account;
    public static int frameCount = 0;
    public static DialogBox bgLoader;
    Image bufferImage;
    Image heroImage;
    Image cachedImages[][];
    Image armorImages[][];
    Image iconImages2[][];
    int tick;
    static ResourceLoader altLoader;
    static ResourceLoader resourceLoader;
    static int brownColor = 9389824;
    static int colorGreen = 65280;
    boolean attacking;
    static Sprite2 hero;
    static ObjectList entityList = new ObjectList(30);
    static ObjectList effectPool = new ObjectList(3);
    int tileWidth;
    int tileHeight;
    int extent;
    static boolean loading;
    String baseLabel;
    String chatText;
    public static Random random = new Random();
    boolean flagC;
    boolean flagAL;
    Image bombImages[];
    static byte slotCount = 5;
    /**
     * These parallel slot arrays are sized once from slotCount when the class loads.
     */
    static boolean slotUsed[] = new boolean[slotCount];
    static int slotA[] = new int[slotCount];
    static int itemCounts[] = new int[slotCount];
    static byte slotC[] = new byte[slotCount];
    int attackValues[];
    SelectionGrid currentMenu;
    SelectionGrid bottomAnim;
    boolean battleOver;
    int counter;
    int activeSlot;
    private static int pendingLoad;
    private static ObjectList scriptLines;
    public static int entryCount = 89;
    public static int drawMode;
    public int enemyTypes[];
    public boolean autoRetreat;
    public String bannerText;
    public boolean active2;
    public String choiceTexts[];
    public int choiceValues[];
    public int itemIds2[];
    public int damageTable[];
    public int cloudIndex;
    public int pendingIndex;
    public int lifeCount;
    public boolean isDirty;
    public String fileName;
    public Image charImages[];
    public String nameTexts[];
    public int nameValues[];
    public int maxShake;
    public int shakeCount;
    boolean isRunning;
    public boolean isLocked;
    public int offsetX3;
    public int offsetY;
    public Image backgroundImage2;
    public int exitCode;
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    public int centerX2;
    public int actionCount;
    public int animTime;
    public int playerCount;
    public int timer;
    public Image cityFrames[];
    public String itemNamesText[];
    public String itemInfoText[];
    public boolean hasCommand;
    public String commandArg;
    public boolean ended;
    public boolean isSelling;
    public int coins;
    public boolean isSpeedUp;
    public byte difficulty;
    public static byte clearValue;
    public byte dataBytes[];
    public int chapterIndex;
    public boolean fadeOut;
    public boolean fadeIn;
    public boolean fadeAlt;
    public String fbgName;
    WeatherEffect cgScreen;
    public byte cgReturnState;
    public byte bannerFrame;
    public String cityName;
    public String buttonLabels[];
    public boolean active4;
    public byte countA;
    public byte battleSide;
    public byte actionA;
    public byte actionB;
    public byte actionC;
    public Image cursorImage2;
    public Image frameImages[];
    public boolean inputEnabled;
    public boolean isVisibleHud;
    public byte action;
    public int argValues[];
    public boolean closing;


    // Executes one script line; the first character selects the command, lines ending in ':' are labels.
    public final void runCommand(String s)
    {
        // Lines must be non-empty: charAt throws on an empty string. A line ending in ':' is a
        // label that seekLabel jumps to, so it does nothing when run.
        if(s.charAt(s.length() - 1) == ':')
            return;
        switch(s.charAt(0))
        {
        case '0':
            centerMapOn(intArg(s, 1), intArg(s, 2));
            break;

        case '1':
            showNotice(argAt(s, 1), argAt(s, 2), intArg(s, 3));
            break;

        case '2':
            unloadScreen(intArg(s, 1));
            break;

        case '3':
            dataBytes = null;
            chapterIndex = 0;
            cgScreen = null;
            cgReturnState = 0;
            loadMap(argAt(s, 1), argAt(s, 2));
            loadArrow();
            break;

        case '4':
        {
            int delay = intArg(s, 2);
            showDialog(argAt(s, 1), delay);
            battleOver = boolArg(s, 3);
            break;
        }

        case '5':
        case 'G':
        case 'T':
        case ']':
        case 'a':
            break;

        case '6':
            chatText = baseLabel;
            drawMode = 5;
            loadScriptFile(altLoader, argAt(s, 1));
            pendingLoad = -1;
            break;

        case '7':
            startCg(argAt(s, 1), (byte)intArg(s, 2), (byte)intArg(s, 3), (byte)intArg(s, 4), argAt(s, 5), (byte)intArg(s, 6));
            break;

        case '8':
        {
            // variable assignment: name=value or name=a<op>b
            String operators[] = {
                "+", "-", "*", "/", "%"
            };
            String expr = s.substring(1, s.length());
            // The text left of '=' must be one of the names in varNames. Name matching ignores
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
                String s4 = expr.substring(eqIndex + 1, opIndex).trim();
                String s7 = expr.substring(opIndex + 1, expr.length()).trim();
                // valueOfName returns 0 both for unknown names and for variables holding 0. Either
                // way the text is then parsed as a literal. A non-numeric name still yields 0.
                int left = valueOfName(s4);
                if(left == 0)
                    left = parseIntSafe(s4);
                int right = valueOfName(s7);
                if(right == 0)
                    right = parseIntSafe(s7);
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
                    // On division by zero, 0 is stored in the target.
                    if(right != 0)
                    {
                        result = left / right;
                        break;
                    }
                    System.out.println("cmd error!");
                    break;

                case 4:
                    result = left % right;
                    break;

                default:
                    break;
                }
                setFlag(varNames[target], result);
                break;
            }
            // No operator: copy another variable if the text names one, otherwise parse it as a
            // literal. Non-numeric text gives 0.
            String s6 = expr.substring(eqIndex + 1, expr.length()).trim();
            if(indexOfName(s6) >= 0)
            {
                setFlag(varNames[target], valueOfName(s6));
                break;
            }
            setFlag(varNames[target], parseIntSafe(s6));
            break;
        }

        case '9':
            if(evaluateCondition(argAt(s, 1)))
            {
                seekLabel(argAt(s, 2));
                break;
            }
            // A false condition with a label given falls through to the next line. To skip ahead
            // instead, write an empty second argument, as in "9x>1,".
            if(argAt(s, 2).length() > 0)
                break;
            // no else label: skip forward to the next "a" line
            for(int line = pendingLoad; line < scriptLines.size() && ((String)scriptLines.elementAt(line)).compareTo("a") != 0; line++)
                pendingLoad++;
            // pendingLoad stops on the "a" line, and stepScript's increment moves past it. That is
            // why 'a' is a no-op command. The match is exact and case-sensitive.
            break;

        case ':':
            seekLabel(argAt(s, 1));
            break;

        case ';':
            drawMode = 5;
            // Moves the read position past the last line so no further line of this script runs.
            pendingLoad = scriptLines.size();
            break;

        case '<':
            createEntity(intArg(s, 1), directionCode(argAt(s, 2).toLowerCase()), intArg(s, 3), intArg(s, 4), boolArg(s, 5), boolArg(s, 6), argAt(s, 7), argAt(s, 8));
            break;

        case '=':
            startTransition(intArg(s, 1), intArg(s, 2), intArg(s, 3));
            break;

        case '>':
            hero.setDirection(directionCode(argAt(s, 1).toLowerCase()));
            break;

        case '?':
            setViewArea(intArg(s, 1), intArg(s, 2), intArg(s, 3), intArg(s, 4));
            refreshView();
            break;

        case '@':
        {
            int index = intArg(s, 1);
            if(!boolArg(s, 2))
                index = effectPool.size() - 1 + index;
            removeEntity(index);
            break;
        }

        case 'A':
        {
            int index = intArg(s, 1);
            if(!boolArg(s, 3))
                index = effectPool.size() - 1 + index;
            findEntity(index).direction = (byte)directionCode(argAt(s, 2).toLowerCase());
            break;
        }

        case 'B':
            activeSlot = intArg(s, 1);
            if(!boolArg(s, 4))
                activeSlot = effectPool.size() - 1 + activeSlot;
            startMove(directionCode(argAt(s, 2).toLowerCase()), intArg(s, 3));
            break;

        case 'C':
        {
            int index = intArg(s, 1);
            if(!boolArg(s, 3))
                index = effectPool.size() - 1 + index;
            findEntity(index).visible = boolArg(s, 2);
            break;
        }

        case 'D':
            enterMap(argAt(s, 1));
            break;

        case 'E':
            showCurrentLevel();
            break;

        case 'F':
            // One-shot: isSpeedUp takes the previous autoRetreat value, and autoRetreat is
            // cleared.
            isSpeedUp = autoRetreat;
            if(isSpeedUp)
                autoRetreat = false;
            activeSlot = 0;
            startMove(directionCode(argAt(s, 1).toLowerCase()), intArg(s, 2));
            break;

        case 'H':
            beginLoading(argAt(s, 1));
            break;

        case 'I':
            clearScene();
            account.reset();
            break;

        case 'J':
            action = (byte)intArg(s, 1);
            performAction();
            break;

        case 'K':
        {
            int index = intArg(s, 1);
            if(!boolArg(s, 3))
                index = effectPool.size() - 1 + index;
            findEntity(index).dialogText = argAt(s, 2);
            break;
        }

        case 'L':
        {
            int index = intArg(s, 1);
            if(!boolArg(s, 3))
                index = effectPool.size() - 1 + index;
            findEntity(index).eventLabel = argAt(s, 2).trim();
            break;
        }

        case 'M':
            loadLevel(argAt(s, 1));
            break;

        case 'N':
            learnSkill((byte)intArg(s, 1), (byte)intArg(s, 2), boolArg(s, 3));
            break;

        case 'O':
            addItem((byte)intArg(s, 1), boolArg(s, 2));
            break;

        case 'P':
            flagC = boolArg(s, 1);
            bufferImage = resourceLoader.loadImage("/mk.i");
            break;

        case 'Q':
            // Argument 1 is both the length and element 0. "Q3,7,8,9" gives {3, 7, 8} and
            // chapterIndex 4.
            dataBytes = new byte[intArg(s, 1)];
            for(int k = 0; k < dataBytes.length; k++)
                dataBytes[k] = (byte)intArg(s, k + 1);

            chapterIndex = intArg(s, 1) + 1;
            break;

        case 'R':
            cityName = argAt(s, 1);
            buttonLabels = new String[intArg(s, 2)];
            // Labels start at argument 3, after the city name and the count.
            for(int j5 = 0; j5 < buttonLabels.length; j5++)
                buttonLabels[j5] = argAt(s, j5 + 3);

            initTextMenus();
            break;

        case 'S':
            scrollMapTo(intArg(s, 1), intArg(s, 2));
            break;

        case 'U':
            saveGame();
            return;

        case 'V':
            restorePartyHp(intArg(s, 1));
            break;

        case 'W':
        {
            int delay = intArg(s, 1);
            // Zero, negative or missing delays fall back to 1000.
            if(delay <= 0)
                delay = 1000;
            showDialog("", delay);
            break;
        }

        case 'X':
            inputEnabled = false;
            break;

        case 'Y':
        {
            argValues = null;
            int count = intArg(s, 1);
            // Layout is count, then count values, then direction, then one int. "Y2,5,6,u,3" gives
            // argValues {5, 6}, direction 'u' and 3.
            argValues = new int[count];
            for(int k5 = 0; k5 < count; k5++)
                argValues[k5] = intArg(s, k5 + 2);

            setTargets(directionCode(argAt(s, count + 2).toLowerCase()), intArg(s, count + 3));
            break;
        }

        case 'Z':
            fbgName = argAt(s, 1);
            break;

        case '[':
        {
            String s2 = argAt(s, 1);
            if(indexOfName(s2) == -1)
                break;
            // Math.abs maps a negative remainder to a positive one, so the result lies in 0..n-1.
            // With n = 6 it is 0 to 5.
            varValues[indexOfName(s2)] = Math.abs(random.nextInt() % intArg(s, 2));
            break;
        }

        case '\\':
            // Box coordinates are given in tiles and stored in pixels.
            boxLeft = intArg(s, 1) * tileWidth;
            boxTop = intArg(s, 2) * tileHeight;
            boxRight = intArg(s, 3) * tileWidth;
            boxBottom = intArg(s, 4) * tileHeight;
            fileName = argAt(s, 5);
            // Loaded once and then kept across later '\' commands.
            if(bombImages == null)
                bombImages = splitFrames(altLoader.loadImage("/bomb.i"), 25, 25, -1);
            break;

        case '^':
            setCursorIcon(intArg(s, 1), argAt(s, 2), intArg(s, 3), intArg(s, 4), intArg(s, 5), intArg(s, 6), intArg(s, 7));
            break;

        case '_':
            bgLoader.start();
            break;

        case '`':
        {
            int count = intArg(s, 1);
            nameTexts = new String[count];
            nameValues = new int[count];
            for(int k = 0; k < count; k++)
                nameTexts[k] = argAt(s, k + 2);

            break;
        }

        case 'b':
        {
            int count = intArg(s, 1);
            if(count > 0)
            {
                choiceTexts = new String[count];
                choiceValues = new int[count];
                int k = 0;
                // Arguments come in text,value pairs from argument 2 onward, as in
                // "b2,Yes,1,No,0". A count of zero or less keeps the previous arrays.
                for(int i3 = 0; i3 < choiceTexts.length; i3++)
                {
                    choiceTexts[i3] = argAt(s, k + 2);
                    choiceValues[i3] = intArg(s, k + 3);
                    k += 2;
                }

            }
            break;
        }

        case 'c':
        {
            int index = intArg(s, 1);
            if(!boolArg(s, 3))
                index = effectPool.size() - 1 + index;
            findEntity(index).actionType = intArg(s, 2);
            break;
        }

        case 'd':
            setEquipped(intArg(s, 1), boolArg(s, 2));
            break;

        case 'e':
        {
            int count = intArg(s, 1);
            enemyTypes = new int[count];
            for(int j1 = 0; j1 < count; j1++)
                enemyTypes[j1] = intArg(s, j1 + 2);

            break;
        }

        case 'f':
        {
            boolean enable = boolArg(s, 1);
            playerCount = intArg(s, 2);
            timer = intArg(s, 3);
            if(enable)
            {
                autoRetreat = true;
                break;
            }
            autoRetreat = false;
            break;
        }

        case 'g':
            spawnEntityAt(intArg(s, 1), directionCode(argAt(s, 2).toLowerCase()), intArg(s, 3), intArg(s, 4), intArg(s, 5), intArg(s, 6), argAt(s, 7));
            break;

        case 'h':
            setRingIcon(intArg(s, 1), boolArg(s, 2));
            break;

        case 'i':
            initRing(intArg(s, 1), intArg(s, 2), intArg(s, 3), intArg(s, 4), argAt(s, 5), argAt(s, 6));
            break;

        case 'j':
            spawnParticles(intArg(s, 1), intArg(s, 1), intArg(s, 1), intArg(s, 1), 0, 0, false);
            break;

        case 'k':
            cloudIndex--;
            // cloudIndex cycles downward through 0..6.
            if(cloudIndex < 0)
                cloudIndex = 6;
            pendingIndex = intArg(s, 1);
            findEntity(effectPool.size() - 1 + pendingIndex).direction = 6;
            isDirty = true;
            lifeCount = 2;
            break;

        case 'l':
            moveCloud(cloudIndex, intArg(s, 1));
            break;

        case 'm':
            refreshClouds();
            break;

        case 'n':
            maxShake = intArg(s, 1);
            shakeCount = 0;
            isRunning = true;
            break;

        case 'o':
            offsetX3 = intArg(s, 1);
            offsetY = intArg(s, 2);
            isLocked = boolArg(s, 3);
            backgroundImage2 = resourceLoader.loadImage("/q.i");
            break;

        case 'p':
            centerX2 = intArg(s, 1);
            actionCount = intArg(s, 2);
            ended = boolArg(s, 3);
            heroImage = altLoader.loadImage("/moon.i");
            break;

        case 'q':
        {
            loading = true;
            drawMode = 4;
            int index = intArg(s, 1);
            if(!boolArg(s, 3))
                index = effectPool.size() - 1 + index;
            battleSide = (byte)index;
            countA = (byte)intArg(s, 2);
            active4 = true;
            actionC = 0;
            actionB = 0;
            actionA = 0;
            break;
        }

        case 'r':
            bannerText = argAt(s, 1);
            break;

        case 's':
            flagAL = true;
            break;

        case 't':
        {
            int index = effectPool.size() - 1 + intArg(s, 1);
            ((Sprite2)entityList.elementAt(index)).direction = (byte)directionCode(argAt(s, 2).toLowerCase());
            ((Sprite2)entityList.elementAt(index)).moveSteps = intArg(s, 3);
            break;
        }

        case 'u':
            cityFrames = splitFrames(altLoader.loadImage("/key.i"), 26, 14, -1);
            charImages = splitFrames(altLoader.loadImage("/x.i"), 16, 16, -1);
            fileName = argAt(s, 1);
            break;

        case 'v':
            itemNamesText = new String[intArg(s, 1)];
            for(int l1 = 0; l1 < itemNamesText.length; l1++)
                itemNamesText[l1] = argAt(s, l1 + 2);

            break;

        case 'w':
            itemInfoText = new String[intArg(s, 1)];
            for(int i2 = 0; i2 < itemInfoText.length; i2++)
                itemInfoText[i2] = argAt(s, i2 + 2);

            break;

        case 'x':
            difficulty = 1;
            hasCommand = true;
            commandArg = argAt(s, 1);
            addItem((byte)29, false);
            break;

        case 'y':
            // Slot 0 images are dropped and collected before the three rank images load again,
            // which keeps peak memory lower. attackValues needs at least 3 entries.
            cachedImages[0] = null;
            armorImages[0] = null;
            iconImages2[0] = null;
            System.gc();
            for(int k = 0; k < 3; k++)
                setRankImage(k, attackValues[k], false);

            isSelling = false;
            break;

        case 'z':
            coins = intArg(s, 1);
            break;

        case '{':
            // Created lazily and then reused. Command '3' resets it to null.
            if(cgScreen == null)
                cgScreen = new WeatherEffect();
            cgReturnState = (byte)intArg(s, 1);
            cgScreen.init(cgReturnState);
            break;

        case '|':
            showTip(argAt(s, 1));
            break;

        case '}':
            setRankImage(intArg(s, 1), intArg(s, 2), true);
            break;

        case '~':
            spawnShot(argAt(s, 1), intArg(s, 2), intArg(s, 3));
            break;

        case '\u007f':
            loading = true;
            drawMode = 4;
            if(boolArg(s, 1))
                fadeIn = true;
            else
                fadeAlt = true;
            fadeOut = true;
            isVisibleHud = false;
            break;

        default:
            // Reached for any unhandled command character. Characters '5', 'G', 'T', ']' and 'a'
            // are deliberately ignored.
            System.out.println("CER");
            break;
        }
    }

    public void allocateSlot(int i, int j)
    {
        // Takes the first free slot. When all slotCount slots are used, k stays 0 and slot 0 is
        // overwritten.
        int k = 0;
        for(int l = 0; l < slotCount; l++)
            if(!slotUsed[l])
            {
                k = l;
                break;
            }

        slotA[k] = i;
        itemCounts[k] = j;
        slotC[k] = 0;
        slotUsed[k] = true;
    }

    public int directionCode(String s)
    {
        // Mapping is u=3, d=1, l=2, r=4, and any other text gives 1. Matching is case-sensitive,
        // which is why callers lowercase first.
        int i = 1;
        if(s.compareTo("u") == 0)
            i = 3;
        else
        if(s.compareTo("d") == 0)
            i = 1;
        else
        if(s.compareTo("l") == 0)
            i = 2;
        else
        if(s.compareTo("r") == 0)
            i = 4;
        return i;
    }

    // Compares two values; ']' stands for >= and '[' for <=.
    public final boolean evaluateComparison(String s)
    {
        // The search follows this list order, so '<' is tested before the others. '!' means != and
        // is a single character, as in "hp!0".
        String as[] = {
            "<", "=", ">", "!", "]", "["
        };
        int op = 0;
        int i = 0;
        for(int k = 0; k < as.length; k++)
        {
            i = s.indexOf(as[k]);
            if(i >= 0)
            {
                op = k;
                break;
            }
        }

        if(i < 0)
            return false;
        // Only the left side is looked up as a name; a literal there counts as 0. The right side
        // falls back to a literal, so "gold]100" means gold >= 100.
        int left = valueOfName(s.substring(0, i));
        String s2 = s.substring(i + 1, s.length());
        int right = valueOfName(s2);
        if(valueOfName(s2) == 0)
            right = parseIntSafe(s.substring(i + 1, s.length()));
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

    public final boolean evaluateCondition(String s2)
    {
        int andIndex = s2.indexOf("&&");
        int orIndex = s2.indexOf("||");
        String s1 = "";
        String s4 = "";
        // Only one && or || is handled, and && wins when both appear. An operator at index 0 is
        // ignored.
        if(andIndex > 0 || orIndex > 0)
        {
            int split = andIndex > 0 ? andIndex : orIndex;
            // The character just before the operator is dropped, so write a space there: "a>1 &&
            // b<2".
            s1 = s2.substring(0, split - 1).trim();
            s4 = s2.substring(split + 2, s2.length()).trim();
        }
        if(andIndex > 0)
            return evaluateComparison(s1) && evaluateComparison(s4);
        if(orIndex > 0)
            return evaluateComparison(s1) || evaluateComparison(s4);
        return evaluateComparison(s2);
    }

    public final void seekLabel(String s)
    {
        // Case-insensitive, and the first matching label wins. An unknown label leaves the
        // position unchanged. The label line itself is skipped by stepScript's increment.
        for(int i = 0; i < scriptLines.size(); i++)
        {
            String s2 = ((String)scriptLines.elementAt(i)).toLowerCase();
            s = s.toLowerCase();
            if(s2.compareTo((new StringBuffer()).append(s).append(":").toString()) != 0)
                continue;
            pendingLoad = i;
            break;
        }

    }

    public final int indexOfName(String s)
    {
        // Only the first entryCount names are searched, so varNames needs at least that many
        // entries.
        for(int i = 0; i < entryCount; i++)
            if(varNames[i].toLowerCase().toString().compareTo(s.toLowerCase()) == 0)
                return i;

        return -1;
    }

    public final int valueOfName(String s)
    {
        for(int i = 0; i < entryCount; i++)
            if(varNames[i].toLowerCase().compareTo(s.toLowerCase()) == 0)
                return varValues[i];

        return 0;
    }

    // Returns the i-th comma separated argument after the command character, or null.
    public final String argAt(String s, int i)
    {
        try
        {
            String s2 = new String(s.substring(1, s.length()).trim());
            // Gives null when nothing follows the command character. An index past the last
            // argument also ends as null, through the caught exception.
            if(s2.length() <= 0)
                return null;
            // The appended comma terminates the last argument. Arguments are 1-based: "Xa,b" gives
            // "a" for 1 and "b" for 2.
            return splitPart((new StringBuffer()).append(s2).append(",").toString(), i, ",");
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    public final boolean boolArg(String s, int i)
    {
        try
        {
            // Only "true" in any letter case counts as true. Missing or other text gives false.
            String s1 = argAt(s, i).toLowerCase();
            if(s1.compareTo("true") == 0)
                return true;
        }
        catch(Exception _ex) { }
        return false;
    }

    public final int intArg(String s, int i)
    {
        try
        {
            String s2 = argAt(s, i).trim();
            // A variable name takes precedence over a literal. A missing argument yields 0.
            if(indexOfName(s2) >= 0)
                return valueOfName(s2);
            String s1 = argAt(s, i);
            return parseIntSafe(s1);
        }
        catch(Exception _ex)
        {
            return 0;
        }
    }

    public final void stepScript()
    {
        // Runs at most one line per call, and only in drawMode 3.
        if(drawMode != 3)
            return;
        if(pendingLoad < scriptLines.size())
        {
            runCommand((String)scriptLines.elementAt(pendingLoad));
            // Incremented after the command, so jumps land on the line after the one they set.
            pendingLoad++;
        } else
        {
            // At the end of the script, lines are released and the mode changes to 5.
            drawMode = 5;
            scriptLines.clear();
            exitCode = 0;
            System.gc();
        }
    }

    public void setState(int i)
    {
        drawMode = i;
    }

    // Returns the i-th (1-based) part of s separated by s1.
    public static String splitPart(String s, int i, String s1)
    {
        // splitPart("a,b,c,", 2, ",") returns "b".
        int j = partStart(s, i, s1);
        int k = partEnd(s, i, s1);
        String s2 = new String(s.substring(j, k));
        return s2;
    }

    public static int partStart(String s, int i, String s1)
    {
        // Returns -1 when s has fewer than i - 1 separators. The substring in splitPart then
        // throws.
        if(i == 1)
            return 0;
        int j = 0;
        int k = 1;
        do
        {
            j = s.indexOf(s1, j);
            k++;
            if(j == -1)
                return -1;
            j += s1.length();
        } while(k != i);
        return j;
    }

    public static int partEnd(String s, int i, String s1)
    {
        int j = 0;
        int k = 0;
        do
        {
            // With no i-th separator, the part runs to the end of s.
            if((k = s.indexOf(s1, k)) == -1)
                return s.length();
            j++;
            if(j == i)
                return k;
            k += s1.length();
        } while(true);
    }

    public static int parseIntSafe(String s)
    {
        try
        {
            // null or non-numeric text gives 0, as does text with surrounding spaces.
            return Integer.valueOf(s).intValue();
        }
        catch(Exception _ex)
        {
            return 0;
        }
    }

    public static String decodeUtf8(byte bytes[], int offset, int length)
    {
        char chars[] = new char[length * 2];
        int k = 0;
        int l = 0;
        while(k < length)
            try
            {
                char c1;
                // The high bit marks a multi-byte sequence, and bit 0x20 selects the three-byte
                // form over the two-byte one.
                if((bytes[k + offset] & 0x80) != 0)
                {
                    if((bytes[k + offset] & 0x20) != 0)
                    {
                        // For example, 0xE4 0xBD 0xA0 gives (0x4 << 12) + (0x3D << 6) + 0x20 =
                        // 0x4F60.
                        c1 = (char)((char)((char)((bytes[k + offset] & 0xf) << 12) + ((char)(bytes[k + 1 + offset] & 0x3f) << 6)) + (bytes[k + 2 + offset] & 0x3f));
                        k += 3;
                    } else
                    {
                        c1 = (char)((char)((bytes[k + offset] & 0x1f) << 6) + (bytes[k + 1 + offset] & 0x3f));
                        k += 2;
                    }
                } else
                {
                    c1 = (char)bytes[k + offset];
                    k++;
                }
                chars[l++] = c1;
            }
            catch(Exception _ex) { }

        return new String(chars, 1, l);
    }

    public static int readInt32(byte bytes[])
    {
        // Big-endian over the first four bytes: {0, 0, 1, 2} gives 258. Masking with 0xff stops
        // sign extension of negative bytes.
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

}
