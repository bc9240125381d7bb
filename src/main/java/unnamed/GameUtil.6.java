package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 和游戏相关的工具类.
 */
public class GameUtil extends BaseCanvas implements Runnable, CommandListener, GameListener,
        com.smarch.smartge.engin.msm.MsmCallback, com.smarch.smartge.engin.msm.MsmListener
{
    static final String[] accessModeNames = { "使用wap", "使用net" };

    /** 下一页命令 */
    Command             nextPageCommand = new Command("下一页", Command.SCREEN, 0);
    /** 下一页 */
    int                 pageIndex       = 0;

    /** 数据缓冲器 */
    static byte[]               buffer;

    /** 为 true 时播放结束脚本 */
    boolean                     levelWon        = false;

    /** 游戏帧计数器 */
    public static int frameCount = 0;

    static byte gameState;

    public static SoundPlayer bgLoader;
    public static SoundPlayer ftLoader;

    Image screenImage;
    Image backBuffer;
    Image overlayImage;

    static ResourceLoader altLoader;
    static ResourceLoader resourceLoader;

    // 图片缓存
    static byte cacheCount;
    static String[] cacheKeys = new String[maxCachedImages];
    static Image[][] cacheImages = new Image[maxCachedImages][1];

    static int backgroundColor = 0;
    static int panelColor = 9389824;

    byte focusIndex;
    byte subState;
    static int byState;
    boolean bAttack;
    boolean bAtkSfx;
    static boolean bossFlag;
    boolean reloadPending;
    static boolean enemyAttacking;
    boolean bEral;
    boolean bAtkEffect;
    int damage;
    int attacks;
    int currentWave;
    Image[] tileImages;
    static ObjectList effectPool = new ObjectList(3);
    static Sprite2[] allies;
    static Sprite2[] enemies;
    public static int offsetX2;
    public static int offsetY2;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int scrollRows;
    static boolean isLoading;
    static boolean downKeyDown;
    static boolean gameOver2;
    static boolean isShopOpen;
    static boolean loading;
    int stateCounter;
    boolean battleActive;
    int currentLevel;
    boolean suspended;

    // 实用数组
    static Image[]   effectImages       = new Image[3];
    static Image cursorIcon;

    public static Random random = new Random();

    int lastX;
    int lastY;
    public static String[] itemNames;
    static int[] valueTable = new int[valueCount];
    static int[] itemCounts2;
    int[] attackBonus;
    int[] unitLevel;
    static int[] attackCurrent = new int[3];
    static int[] maxHp = new int[3];

    SelectionGrid itemMenu;
    SelectionGrid confirmMenu;
    SelectionGrid actionMenu;
    SelectionGrid currentMenu;
    SelectionGrid bottomAnim;
    SelectionGrid optionList;
    SelectionGrid messageScreen;
    boolean menuOpen;
    private static int tickCount;

    public int[] animFrames;
    public int[] enemyTargets;
    public int[] animIndexes;
    public int[] animSpeeds;
    public int active;
    public int enemyReadyCount;
    public int activeUnitIndex;
    public int currentEnemy;
    public static int[] lastValues;
    public int[] enemyCharge;
    public byte battleResult;
    public final int[] enemyX;
    public final int[] enemyY;
    public int selectX;
    public int selectY;
    public int selectIndex;
    public int overlayColor;
    public boolean isAnimating;
    public int animationFrame;
    public boolean isMenuVisible;
    public String[] popupLines;
    public String[] nameTexts2;
    public int[] slotValues;
    public int[] slotCounts;
    public int turnCounter;
    public int maxShake;
    public int shakeCount;
    boolean isRunning;
    public int frameIndex;
    public int frameDelay;
    public int frameTotal;
    public boolean firstRun;
    public int fadeLevel;
    public int battleRound;
    public String promptText;
    public boolean healing;
    public boolean[] enemyAlive;
    public int lastEnemy;
    boolean multiSelect;
    public Image[] iconImages;
    public byte menuMode;
    public Image logoImage;
    public boolean inputEnabled;

    /**
     * 切换战斗状态
     * @param nextState
     */
    public void setState2(int nextState)
    {
        // Resolves the battle step nextState (51 to 60); any other value only resets byState and
        // stateCounter and triggers a collection. byState is cleared to -1 on every call.
        // stateCounter keeps running only while bEral is set, so a step re-entered under bEral is
        // not restarted from frame 0.
        byState = -1;

        if (!bEral) stateCounter = 0;

        switch (nextState)
        {

        case 51:
            loading = false;
            break;

        case 52:
            bAttack = false; // 攻击实质动作开始
            allies[animFrames[0]].startAction();
            if (!bEral)
            {
                setScene(53);
            }
            break;

        case 53: // 攻击时处理伤害计算
        {
            overlayColor = 0x88000000;
            bAtkSfx = false;
            bAtkEffect = false;
            if (bEral)
            {
                bEral = false;
            }
            boolean dead = false;
            Sprite2[] targets = enemies;
            // Captured before the loop because, with multiSelect, activeUnitIndex is overwritten
            // with each living enemy in turn.
            int attacker = this.activeUnitIndex;

            if (healing)
            {
                targets = allies;
                for (int i = 0; i < allies.length; i++)
                {
                    if (allies[i].dead) continue;

                    // 如果不是多个目标的话 把显示的那个从数组里取出来
                    if (currentWave == 0)
                    {
                        i = this.activeUnitIndex;
                    }

                    byte unit = allies[i].roleId;

                    attackCurrent[unit] += attacks;

                    if ((attackCurrent[unit] > maxHp[unit]))
                    {
                        attackCurrent[unit] = maxHp[unit];
                    }

                    // 如果不是多个目标的话直接就跳出了
                    if (currentWave == 0)
                    {
                        break;
                    }
                }
            }
            else
            {
                // Enemy attack: with multiSelect every living enemy takes the full attacks value;
                // otherwise only the enemy at activeUnitIndex is hit and the loop ends after one
                // pass.
                for (int i = 0; i < enemies.length; i++)
                {
                    if (enemies[i].dead) continue;

                    if (multiSelect)
                    {
                        this.activeUnitIndex = i;
                    }

                    enemies[this.activeUnitIndex].hp -= attacks;

                    // 死亡
                    if ((enemies[this.activeUnitIndex].hp <= 0))
                    {
                        enemies[this.activeUnitIndex].dead = true;

                        // animSpeeds[0] is the count of living enemies; slots 1 onward hold their
                        // indices, and -1 marks the first free slot after them.
                        animSpeeds[0]--;

                        // 全死时
                        if (animSpeeds[0] <= 0)
                        {
                            // The last enemy died, so settlement (state 60) runs at once. The
                            // return skips the queue cleanup and the attacker rotation below.
                            spawnParticles(Sprite2.originX
                                            + enemyX[this.activeUnitIndex]
                                            + enemies[this.activeUnitIndex].width / 2,
                                    Sprite2.originY
                                            + enemyY[this.activeUnitIndex]
                                            + enemies[this.activeUnitIndex].height / 2,
                                    40, 20, 1, 1, true);
                            setState2(60);
                            return;
                        }

                        // 将阵亡者从行动队列中清除
                        int start = -1;
                        // enemyTargets is the enemy action queue. Its valid entries run from 0 to
                        // enemyReadyCount, and -1 marks a free slot. A dead enemy is removed by
                        // shifting the later entries left by one.
                        for (int n = 0; n <= enemyReadyCount; n++)
                        {
                            if (enemyTargets[n] == this.activeUnitIndex)
                            {
                                start = n;
                                break;
                            }
                        }

                        if (start >= 0)
                        {
                            for (int n = start; n < enemyReadyCount; n++)
                            {
                                enemyTargets[n] = enemyTargets[n + 1];
                            }

                            enemyTargets[enemyReadyCount] = -1;
                            enemyReadyCount--;
                        }

                        // 播放动画
                        spawnParticles(Sprite2.originX
                                        + enemyX[this.activeUnitIndex]
                                        + enemies[this.activeUnitIndex].width / 2,
                                Sprite2.originY
                                        + enemyY[this.activeUnitIndex]
                                        + enemies[this.activeUnitIndex].height / 2,
                                40, 20, 1, 1, true);

                        // 从存活列表中移除
                        int start1 = -1;
                        // The count was already decremented above, so the search runs one slot
                        // past it to still reach the old last entry. Example: with 3 living in
                        // slots 1 to 3, the count becomes 2 and slots 1 to 3 are searched. Slot 3
                        // is then cleared to -1.
                        for (int n = 1; n <= animSpeeds[0] + 1; n++)
                        {
                            if (animSpeeds[n] == this.activeUnitIndex)
                            {
                                start1 = n;
                                break;
                            }
                        }

                        if (start1 >= 0)
                        {
                            for (int n = start1; n < animSpeeds[0] + 1; n++)
                            {
                                animSpeeds[n] = animSpeeds[n + 1];
                            }
                        }

                        animSpeeds[animSpeeds[0] + 1] = -1;

                        dead = true;
                    }

                    // 如果不是多个目标的话直接就跳出了
                    if (!multiSelect) break;
                }
            }

            // Drops the acting ally from the head of the animFrames queue and zeroes its charge in
            // lastValues, so it must fill up again before acting. The other entries shift forward
            // one slot.
            if ((targets[attacker].hp) > 0 || dead)
            {
                allies[animFrames[0]].ready = false;
                lastValues[allies[animFrames[0]].roleId] = 0;

                for (int n = 0; n < active; n++)
                {
                    animFrames[n] = animFrames[n + 1];
                }

                animFrames[active] = -1;
            }

            active--;

            this.activeUnitIndex = -1;

            for (int i = 0; i < allies.length; i++)
            {
                // Marks every living ally in enemyAlive after each resolved attack.
                if (!allies[i].dead) enemyAlive[i] = true;
            }

            healing = false;

            // 结束脚本
            loading = false;

            break;
        }

        case 54:
            System.gc();
            bossFlag = false;
            setScene(55);
            break;

        case 55:// 守方
        {
            overlayColor = 0x88000000;
            // A negative frame is clamped to 0 before the acting enemy at the head of enemyTargets
            // is used.
            if ((enemies[enemyTargets[0]].frame < 0))
            {
                enemies[enemyTargets[0]].frame = 0;
            }

            enemyAttacking = false;
            // Enemy attack: currentEnemy is the index of the ally being hit. Hit points live in
            // attackCurrent by roleId and are clamped at 0.
            byte unit = allies[currentEnemy].roleId;
            attackCurrent[unit] -= damage;
            boolean destroyed = false; // 是否有阵亡的人物

            if ((attackCurrent[unit] <= 0))
            {
                attackCurrent[unit] = 0;
                allies[currentEnemy].dead = true;
                // animIndexes uses the same layout as animSpeeds: slot 0 is the count of living
                // allies, and the indices follow from slot 1.
                animIndexes[0]--;

                // loading stays true while the menus are dropped and goes false again before the
                // rest of the step.
                loading = true;
                clearPanels();
                loading = false;

                // 全死时
                if (animIndexes[0] <= 0)
                {
                    animIndexes[0] = 0;
                    setState2(60);
                    return;
                }

                /**
                 * 将阵亡者从数组中清除
                 */
                int start = -1;
                // 找到将移除的元素的位置
                for (int i = 0; i <= active; i++)
                {
                    if (animFrames[i] == currentEnemy)
                    {
                        start = i;
                        break;
                    }
                }

                // 移除就是向左移动一格
                if (start >= 0)
                {
                    for (int i = start; i < active; i++)
                    {
                        animFrames[i] = animFrames[i + 1];
                    }

                    animFrames[active] = -1;
                    active--;
                }

                int start1 = -1;
                // 找到将移除的元素的位置
                for (int i = 1; i <= animIndexes[0] + 1; i++)
                {
                    if (animIndexes[i] == currentEnemy)
                    {
                        start1 = i;
                        break;
                    }
                }

                // 移除就是向左移动一格
                if (start1 >= 0)
                {
                    for (int i = start1; i < animIndexes[0] + 1; i++)
                    {
                        animIndexes[i] = animIndexes[i + 1];
                    }
                }

                animIndexes[animIndexes[0] + 1] = -1;

                destroyed = true;
            }

            if (attackCurrent[unit] >= 0 || destroyed)
            {
                // The acting enemy leaves the head of enemyTargets and its charge is reset. This
                // runs whether or not the target died.
                enemies[enemyTargets[0]].ready = false;
                enemyCharge[enemyTargets[0]] = 0;
                for (int n = 0; n < enemyReadyCount; n++)
                {
                    enemyTargets[n] = enemyTargets[n + 1];
                }

                enemyTargets[enemyReadyCount] = -1;
                enemyReadyCount--;
            }

            for (int i = 0; i < allies.length; i++)
            {
                if (!allies[i].dead) enemyAlive[i] = true;
            }

            currentEnemy = -1;

            // 结束脚本
            loading = false;

            break;
        }

        case 57:// 战斗结束
            levelWon = false;

            isMenuVisible = true;// 画动画用
            // Everything read here (animIndexes, currentLevel, enemies) must be used before
            // resetLevel, which nulls these arrays.
            refreshActionQueue();

            // Allies are still alive: the level's script runs if one exists, otherwise the level
            // entity is removed. When no ally is left, levelWon is set and "/end.s" is loaded
            // after the reset.
            if (animIndexes[0] > 0)
            {
                if ((currentLevel >= 0 && findEntity(currentLevel).scriptPath != null))
                {
                    loadScriptFile(altLoader, findEntity(currentLevel).scriptPath);
                }
                else
                {
                    showCurrentLevel();
                }

                gameState = 11;
            }else{
                levelWon = true;
            }

            // 结束战斗重置所有相关变量
            resetLevel();

            battleRound = 0;// 回合为0

            gameState = 11;

            loading = false;

            if (levelWon)
            {
                loadScriptFile(resourceLoader, "/end.s");
                refreshScreen();
            }

            break;

        case 58:
            bEral = false;
            bAtkEffect = true;

            // The attack effect images are released before returning to scene 53, so their memory
            // can be reclaimed first.
            for (int i = 0; i < effectImages.length; i++)
            {
                effectImages[i] = null;
            }

            System.gc();

            setScene(53);// 继续游戏
            break;

        case 59:
            reloadPending = false;
            // The same release as in state 58, before returning to the defending scene 55.
            for (int i = 0; i < effectImages.length; i++)
            {
                effectImages[i] = null;
            }

            System.gc();

            setScene(55);// 继续游戏

            break;

        case 60: // 战斗结算
            // loading stays true until the rewards text and level-ups have been built.
            loading = true;
            battleActive = false;
            isAnimating = true;

            if (animIndexes[0] > 0)
            {
                // 计算需要增加的经验
                int totalExp = 0;
                // Experience per ally is the enemies' total expValue, raised by 0 to 5 percent,
                // then divided by twice the enemy count. Multiplying before dividing keeps
                // precision. Example: total 200, roll 2, 3 enemies gives 200 * 102 / 100 = 204,
                // and 204 / 6 = 34. popupLines has slot 0 for loot and one slot per ally, so
                // allies.length must not exceed effectPool.size().
                for (int i = 0; i < enemies.length; i++)
                {
                    totalExp += enemies[i].expValue;
                }

                // 总增加的经验取每个人的一半
                int gainExp = totalExp * (100 + Math.abs(random.nextInt()) % 6)
                        / 100 / (enemies.length * 2);

                // 初始化行数
                popupLines = new String[effectPool.size() + 1];

                // 设置金钱
                if (Math.abs(random.nextInt()) % 10 == 1)
                {
                    int money = 0;
                    for (int i = 0; i < allies.length; i++)
                    {
                        money = allies[i].expValue / 5;
                    }

                    // Forces money to at least 6 when money / 6 would be 0, so the modulus on the
                    // next line never divides by zero. Example: money 6 gives gold = 1 + 0 = 1.
                    money = (money / 6 > 0) ? money : 6;

                    int gold = money / 5 + Math.abs(random.nextInt() % (money / 6));

                    addGold(gold, false);

                    popupLines[0] = new StringBuffer().append("得到金币：").append(
                            gold).toString();
                    // 设置物品
                }
                else if (Math.abs(random.nextInt()) % 10 == 3)
                {

                    // 初始化要得到的物品号码
                    int item = Math.abs(random.nextInt()
                            % (itemCounts2.length - 2));

                    int n = Math.abs(random.nextInt() % 3);

                    // 如果为0 或2那么就只能得到属性物品
                    if (n != 1) item = 21 + Math.abs(random.nextInt() % 6);

                    // Items come from 0 to itemCounts2.length - 3. Two out of three rolls instead
                    // pick 21 to 26, so itemCounts2 and itemNames need at least 27 entries.
                    itemCounts2[item]++;

                    // 获得的物品放到第一行字符串里
                    popupLines[0] = new StringBuffer().append("得到：").append(
                            itemNames[item]).toString();
                }

                if (popupLines[0] == null) popupLines[0] = "没有得到金钱和物品";

                // 设置经验
                if (allies.length == 1)
                {
                    popupLines[1] = new StringBuffer().append("经验：+").append(
                            gainExp).toString();
                }
                else
                {
                    for (int i = 0; i < allies.length; i++)
                    {
                        popupLines[i + 1] = new StringBuffer().append(
                                allies[i].name)
                                .append(" ").append("经验：").append("+").append(
                                        gainExp).toString();
                    }
                }

                ObjectList levelList = new ObjectList(10);

                for (int i = 0; i < allies.length; i++)
                {
                    byte unit = allies[i].roleId;

                    // 现在所需要的总经验
                    attackBonus[unit] = attackBonus[unit] + gainExp;

                    // 记录升级前的等级
                    int currentLevelPre = unitLevel[unit];

                    // A level-up is detected by comparing the level before and after upgradeUnit,
                    // not by the experience test alone.
                    if (attackBonus[unit] >= getUnitCost(unit))
                    {
                        // 升级
                        upgradeUnit(unit);
                    }

                    // 升级时
                    if (currentLevelPre < unitLevel[unit])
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

                // animationFrame 10 is the plain result screen. 20 means nameTexts2 also holds
                // level-up lines.
                animationFrame = 10;

                if (levelList.size() > 0)
                {
                    nameTexts2 = new String[levelList.size()];
                    for (int i = 0; i < levelList.size(); i++)
                        nameTexts2[i] = (String) levelList.get(i);

                    // 包含升级
                    animationFrame = 20;
                }

            }else{
                isMenuVisible = false;
                animationFrame = 10;
            }

            loading = false;
            break;

        default:
            break;
        }

        System.gc();
    }

    /**
     * 停止 ftLoader 的音乐, 播放 bgLoader 的音乐
     */
    public void pauseMusic()
    {
        // Only the player being stopped is null-checked; bgLoader must already exist.
        if (ftLoader != null)
        {
            ftLoader.stop();
        }

        bgLoader.play();
    }

    /**
     * 停止 bgLoader 的音乐, 播放 ftLoader 的音乐
     */
    public void resumeMusic()
    {
        // Same as pauseMusic with the roles swapped; ftLoader must already exist.
        if (bgLoader != null)
        {
            bgLoader.stop();
        }

        ftLoader.play();
    }

    public void clearPanels()
    {
        optionList = null;
        bottomAnim = null;
        itemMenu = null;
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
     * is -1 and background music is back on bgLoader.
     */
    public void resetLevel()
    {
        for (int i = 0; i < enemies.length; i++)
            unloadImage(enemies[i].imageKey);

        overlayColor = 0;
        isAnimating = false;
        focusIndex = 0;
        firstRun = true;
        messageScreen = null;
        actionMenu = null;
        optionList = null;
        cursorIcon = null;
        animFrames = null;
        enemyTargets = null;
        animIndexes = null;
        animSpeeds = null;
        enemyAlive = null;
        nameTexts2 = null;

        lastEnemy = -1;
        active = -1;
        enemyReadyCount = -1;
        activeUnitIndex = -1;
        currentEnemy = -1;
        battleResult = 0;
        enemies = null;
        allies = null;
        pauseMusic();
        clearFbg();
        unloadStatusImages();
        inputEnabled = true;
        System.gc();
    }

    /**
     * 复活所有角色
     */
    public void restoreTowers()
    {
        // Revives every sprite in effectPool. Hit points are refilled to maxHp only for units at 0
        // or below; others keep their current value.
        int unit;
        int C = 0;
        for (int i = 0; i < effectPool.size(); i++)
        {
            // 所有复活
            ((Sprite2) effectPool.get(i)).dead = false;

            unit = ((Sprite2) effectPool.get(i)).roleId;

            // 如果生命小于等于0时进行恢复
            if (attackCurrent[unit] <= 0)
            {
                attackCurrent[unit] = maxHp[unit];
            }
        }
    }

    // 显示当前关
    public void showCurrentLevel()
    {
        removeEntity(currentLevel);
    }

    public void showBuildMenu()
    {
        // Only the first set flag counts, in this order: isLoading, downKeyDown, gameOver2,
        // isShopOpen. With none set, nothing moves.
        if (isLoading)
        {
            moveTo(3);
        }
        else if (downKeyDown)
        {
            moveTo(1);
        }
        else if (gameOver2)
        {
            moveTo(2);
        }
        else if (isShopOpen)
        {
            moveTo(4);
        }
    }

    /**
     * After the first full draw, each call shifts backBuffer by exactly one tile per changed axis
     * and repaints only the exposed row and column. It keeps in step only when the scroll position
     * moves by at most one tile between calls.
     */
    public void drawScroll()// 画滚屏
    {
        if (firstRun)
        {
            renderBackground();
            firstRun = false;
        }
        else
        {
            // 画新的行列

            int nX = getScrollTilesX();
            int nY = getScrollTilesY();
            int nW = getVisibleTilesX();
            int nH = getVisibleTilesY();

            if (lastX != nX || lastY != nY)
            {
                int nBottom = nY + nH - 1;
                int nRight = nX + nW - 1;

                Graphics g = backBuffer.getGraphics();

                Graphics imgGraph = overlayImage.getGraphics();

                imgGraph.setColor(backgroundColor);

                // The diagonal cases shift on both axes, then repaint one full column and the
                // remaining cells of one row.
                if (lastX != nX && lastY != nY)
                {
                    if (lastX > nX && lastY > nY)
                    {
                        // Shifts toward positive x or y go through overlayImage one tile-high band
                        // at a time, bottom band first. Each band is copied out before the band
                        // above is drawn over it. The overlay is cleared to backgroundColor before
                        // each copy so stale pixels do not carry over.
                        for (int i = this.scrollRows - 1; i >= 0; i--)
                        {
                            imgGraph
                                    .fillRect(0, 0, overlayImage.getWidth(),
                                            overlayImage.getHeight());

                            drawImage(imgGraph,
                                    backBuffer, 0,
                                    -i * tileHeight);

                            drawImage(g,
                                    overlayImage, tileWidth, (i + 1)
                                            * tileHeight);
                        }
                        for (int j = nY; j < nY + nH; j++)
                        {
                            drawTile(g, nX, j, nX, nY);
                        }
                        for (int k = nX + 1; k < nX + nW; k++)
                        {
                            drawTile(g, k, nY, nX, nY);
                        }
                    }
                    else if (lastX < nX && lastY > nY)
                    {
                        for (int i = this.scrollRows - 1; i >= 0; i--)
                        {
                            imgGraph
                                    .fillRect(0, 0, overlayImage.getWidth(),
                                            overlayImage.getHeight());

                            drawImage(imgGraph,
                                    backBuffer, -tileWidth,
                                    -i * tileHeight);

                            drawImage(g,
                                    overlayImage, 0, (i + 1) * tileHeight);
                        }

                        for (int l = nY + 1; l < nY + nH; l++)
                        {
                            drawTile(g, nRight, l, nX, nY);
                        }

                        for (int j1 = nX; j1 < nX + nW; j1++)
                        {
                            drawTile(g, j1, nY, nX, nY);
                        }
                    }
                    else if (lastX > nX && lastY < nY)
                    {
                        // Shifts toward negative x and y draw backBuffer straight onto itself with
                        // a negative offset.
                        drawImage(g, backBuffer, tileWidth,
                                -tileHeight);

                        for (int i2 = nY; i2 < nY + nH; i2++)
                        {
                            drawTile(g, nX, i2, nX, nY);
                        }

                        for (int j3 = nX + 1; j3 < nX + nW; j3++)
                        {
                            drawTile(g, j3, nBottom, nX, nY);
                        }
                    }
                    else if (lastX < nX && lastY < nY)
                    {
                        drawImage(g, backBuffer, -tileWidth,
                                -tileHeight);

                        for (int j2 = nY; j2 < nY + nH; j2++)
                        {
                            drawTile(g, nRight, j2, nX, nY);
                        }

                        for (int k2 = nX; k2 < nX + nW - 1; k2++)
                        {
                            drawTile(g, k2, nBottom, nX, nY);
                        }
                    }

                    lastX = nX;

                    lastY = nY;
                }
                else
                {
                    int nB = nY + nH - 1;

                    int nR = nX + nW - 1;

                    if (lastX < nX)
                    {
                        drawImage(g, backBuffer, -tileWidth,
                                0);

                        for (int l1 = nY; l1 < nY + nH; l1++)
                        {
                            drawTile(g, nR, l1, nX, nY);
                        }

                        lastX = nX;
                    }
                    else if (lastX > nX)
                    {
                        for (int j4 = this.scrollRows; j4 >= 0; j4--)
                        {
                            imgGraph
                                    .fillRect(0, 0, overlayImage.getWidth(),
                                            overlayImage.getHeight());

                            drawImage(imgGraph,
                                    backBuffer, 0,
                                    -j4 * tileHeight);

                            drawImage(g,
                                    overlayImage, tileWidth, j4
                                            * tileHeight);
                        }

                        for (int k5 = nY; k5 < nY + nH; k5++)
                        {
                            drawTile(g, nX, k5, nX, nY);
                        }

                        lastX = nX;
                    }
                    else if (lastY < nY)
                    {
                        drawImage(g, backBuffer, 0, -tileHeight);

                        for (int l2 = nX; l2 < nX + nW; l2++)
                        {
                            drawTile(g, l2, nB, nX, nY);
                        }

                        lastY = nY;
                    }
                    else if (lastY > nY)
                    {
                        for (int k4 = this.scrollRows; k4 >= 0; k4--)
                        {
                            imgGraph
                                    .fillRect(0, 0, overlayImage.getWidth(),
                                            overlayImage.getHeight());

                            drawImage(imgGraph,
                                    backBuffer, 0,
                                    -k4 * tileHeight);

                            drawImage(g,
                                    overlayImage, 0, (k4 + 1)
                                            * tileHeight);
                        }

                        for (int l5 = nX; l5 < nX + nW; l5++)
                        {
                            drawTile(g, l5, nY, nX, nY);
                        }

                        lastY = nY;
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
        // For a non-positive offset this keeps only the part within one tile. Example: offsetX2 =
        // -50 with 16-pixel tiles gives -50 / 16 * 16 = -48, so oX = -50 + 48 = -2.
        int oX = offsetX2
                + Math.abs((offsetX2 / tileWidth * tileWidth));

        int oY = offsetY2
                + Math.abs((offsetY2 / tileHeight * tileHeight));

        int shakeX = 0, shakeY = 0;
        if (isRunning && shakeCount < maxShake)
        {
            // The remainder is -1, 0 or 1, giving a one-pixel jitter each frame until shakeCount
            // reaches maxShake.
            shakeX = (random.nextInt() % 2);
            shakeY = (random.nextInt() % 2);
            shakeCount++;
        }

        drawImage(g, backBuffer, oX + shakeX, oY + shakeY);
    }

}
