package unnamed;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil extends GameConfig implements Runnable, CommandListener, GameListener, com.smarch.smartge.engin.msm.MsmListener, com.smarch.smartge.engin.msm.MsmCallback {
    static final String[] connectionModes = new String[]{"使用wap", "使用net"};
    Command nextPageCommand = new Command("下一页", 4, 0);
    int page;
    /**
     * Packs the four channel fields into one 0xAARRGGBB int; e.g. alpha 128, red 0, green 0, blue
     * 255 gives 0x800000FF. Reading them through a null reference works only while they are static
     * fields; as instance fields this would throw during class initialisation. Each channel must
     * stay within 0 to 255 or it spills into its neighbour.
     */
    public static int menuBarColor = ((GameUtil) null).透明度 * 16777216 + ((GameUtil) null).红色 * 65536 + ((GameUtil) null).绿色 * 256 + ((GameUtil) null).蓝色;
    static int[] iconXs = new int[]{82, 61, 103, 83};
    static int[] iconYs = new int[]{37, 60, 59, 82};
    static byte y_big = 10;
    /**
     * Order must match the icon sheets and the cases in 怪物捕捉按键, since selectedMenu indexes all of
     * them.
     */
    static final String[] menuNames = new String[]{"人物", "物品", "技能", "任务", "系统"};
    static byte state;
    public static DialogBox dialog;
    static Image numberImage;
    static Image arrowImage;
    Image[] partyPortraits;
    Image[] roleImages;
    Image[][] frameSets;
    static ResourceLoader mapLoader;
    static ResourceLoader imageLoader;
    static int brownColor = 9389824;
    static int greenColor = 65280;
    byte previousState;
    static ObjectList actors = new ObjectList(30);
    static ObjectList partyList = new ObjectList(3);
    static Sprite2[] partyMembers;
    static Sprite2[] enemies;
    public static int offsetX;
    public static int offsetY;
    String message;
    int tileWidth;
    int timer;
    static boolean busy;
    public int cursor;
    static int[] partyHp = new int[3];
    static int[] partyMaxHp = new int[3];
    static int[] partyMp = new int[3];
    static int[] partyMaxMp = new int[3];
    SelectionGrid menu;
    SelectionGrid iconMenu;
    SelectionGrid subMenu;
    SelectionGrid listMenu;
    boolean switching;
    int direction;
    int moveCounter;
    int moveFrames;
    static String[] wrappedLines;
    public static int scriptState;
    public final int[] rowOffsets;
    public int selection;
    public int scroll;
    public String questText;
    public int[] flags;
    public int tempX;
    public int tempY;
    public int tempWidth;
    public int tempHeight;
    WeatherEffect effect;
    public Image sceneImage;
    public String[] sceneText;
    public byte textMode;
    public byte fadeInType;
    public byte fadeOutType;
    public boolean fadingIn;
    public boolean showingText;
    public boolean waitingForKey;
    public boolean fadingOut;
    public int transitionStep;
    public int transitionExtra;
    SelectionGrid endPanel;
    SelectionGrid answerMenu;
    public String endText;
    public String[] answerOptions;
    public Image[] emoteImages;
    public boolean showingEmote;
    public byte emoteType;
    public byte emoteTarget;
    public byte emoteFrame;
    public byte emoteLoops;
    public byte emoteDelay;
    public boolean opening;
    public boolean closing;
    public boolean sliding;
    public int barHeight;
    public int slideOffset;
    public int mainOffsetY;
    public int mainOffsetX;
    public byte iconCursor;
    public byte selectedMenu;
    public Image[] smallMenuIcons;
    public Image[] bigMenuIcons;
    public Image[] menuBorder;
    public Image chapterImage;
    public Image cpImage;
    public Image scrollImage;
    public Image skinImage;
    public Image word1Image;
    public Image word2Image;
    public Image word3Image;
    public Image word4Image;
    public Image[] mainButtons;
    public Image[] scrollArrows;
    public Image[] frameTiles;
    public Image[] digitImages;
    public Image hpIcon;
    public Image mpIcon;
    public static final int[] enemyBarColors = {16711710, 16770048, 9471};
    public boolean effectVisible;
    public int[] moverIds;
    public boolean moving;
    public boolean eventDone;

    /**
     * Wraps endText to the screen width minus 20 in a centred, non-selectable panel, then places
     * the answers 38 pixels below the panel's top. The state before 92 is kept in previousState.
     */
    public void 幻觉加载() {
        this.setInputMode(4);
        wrappedLines = wrapText(this.endText, this.屏宽 - 20);
        this.endPanel = new SelectionGrid(null, wrappedLines, 0, 0, 5, 1, 100);
        this.endPanel.中心垂直();
        this.endPanel.中心水平();
        this.endPanel.单元格宽 = 150;
        this.endPanel.打开();
        this.endPanel.可选 = false;
        this.answerMenu = new SelectionGrid(null, this.answerOptions, (this.屏宽 - this.endPanel.getWidth2()) / 2, (this.屏高 - this.endPanel.getHeight2()) / 2 + 38, this.answerOptions.length, 1, 20);
        this.answerMenu.单元格宽 = 150;
        this.answerMenu.打开();
        this.previousState = state;
        state = 92;
    }

    /**
     * Loads the menu images and enters state 16 with the bar opening from zero height. A load
     * failure is only printed; the state change still happens.
     */
    public void 扫描怪物() {
        try {
            this.menuBorder = this.splitImage(Image.createImage("/UI/Menu1.png"), 16, 9, -1);
            this.smallMenuIcons = this.splitImage(Image.createImage("/UI/GameMenu_S.png"), 24, 24, -1);
            this.bigMenuIcons = this.splitImage(Image.createImage("/UI/GameMenu_B.png"), 32, 32, -1);
        } catch (Exception e) {
            System.out.println("GameMenu Error");
        }

        this.slideOffset = 0;
        this.barHeight = 0;
        this.selectedMenu = 0;
        this.iconCursor = 0;
        this.opening = true;
        state = 16;
    }

    /**
     * Releases what 扫描怪物 loaded. drawGameMenu and the key handler dereference these arrays, so
     * state 16 must not be drawn before they are reloaded.
     */
    public void 回合开启() {
        this.menuBorder = null;
        this.smallMenuIcons = null;
        this.bigMenuIcons = null;
        this.slideOffset = 0;
        this.barHeight = 0;
        this.selectedMenu = 0;
        this.iconCursor = 0;
        System.gc();
    }

    public void drawGameMenu(Graphics graphics) {
        int frame = 0;
        // Gap between icons after reserving 40 pixels; e.g. width 240 and five 24-pixel icons give
        // (240 - 120 - 40) / 5 = 16.
        int gap = (this.屏宽 - this.smallMenuIcons[0].getWidth() * this.smallMenuIcons.length - 40) / this.smallMenuIcons.length;
        this.fillAlphaRect(graphics, menuBarColor, 0, this.屏高 - this.smallMenuIcons[0].getHeight() / 2 - this.barHeight - 1, this.屏宽, this.barHeight * 2, false);

        // Border tiles cycle through the menuBorder frames, one row above the bar and one below.
        // The column count rounds down, so a strip narrower than one tile at the right edge stays
        // uncovered.
        for (int column = 0; column < this.屏宽 / this.menuBorder[0].getWidth(); ++column) {
            graphics.drawImage(this.menuBorder[frame], column * this.menuBorder[frame].getWidth(), this.屏高 - this.smallMenuIcons[0].getHeight() / 2 - this.menuBorder[0].getHeight() - this.barHeight - 1, 0);
            graphics.drawImage(this.menuBorder[frame], column * this.menuBorder[frame].getWidth(), this.屏高 - this.smallMenuIcons[0].getHeight() / 2 + this.barHeight - 3, 0);
            if (frame >= this.menuBorder.length - 1) {
                frame = 0;
            } else {
                ++frame;
            }
        }

        if (this.opening) {
            // Opens 4 pixels per frame, then snaps to half the icon height plus one; with 24-pixel
            // icons the height goes 0, 4, 8, 12, then 13.
            if (this.barHeight < this.smallMenuIcons[0].getHeight() / 2) {
                this.barHeight += 4;
            } else {
                this.barHeight = this.smallMenuIcons[0].getHeight() / 2 + 1;
                this.opening = false;
            }
        } else if (this.closing) {
            // On finishing, state goes back to 11 and the menu images are released in the same
            // call, so nothing may draw this menu again until 扫描怪物 reloads them.
            if (this.barHeight >= 4) {
                this.barHeight -= 4;
            } else {
                this.closing = false;
                state = 11;
                this.回合开启();
            }
        } else {
            // The loop runs exactly once per icon and advances iconCursor once per pass with
            // wraparound, so it ends each frame back where it began. That keeps iconCursor equal
            // to selectedMenu between frames; leaving the loop early would put them out of step.
            for (int i = 0; i < this.smallMenuIcons.length; ++i) {
                // slideOffset moves one pixel per pass, so a slide covers icon-count pixels per
                // frame; with five 24-pixel icons the ±24 set by the key handler settles in about
                // five frames.
                if (this.slideOffset > 0) {
                    --this.slideOffset;
                } else if (this.slideOffset < 0) {
                    ++this.slideOffset;
                } else {
                    this.slideOffset = 0;
                    this.sliding = false;
                }

                if (this.selectedMenu == this.iconCursor) {
                    if (!this.sliding) {
                        graphics.drawImage(this.bigMenuIcons[this.selectedMenu], (this.smallMenuIcons[i].getWidth() + gap) * (this.smallMenuIcons.length - 1 - i), this.屏高 - this.bigMenuIcons[i].getHeight() - 2, 0);
                    } else {
                        graphics.drawImage(this.smallMenuIcons[this.selectedMenu], (this.smallMenuIcons[i].getWidth() + gap) * (this.smallMenuIcons.length - 1 - i) - this.slideOffset, this.屏高 - this.smallMenuIcons[i].getHeight() - 2, 0);
                    }
                } else {
                    graphics.drawImage(this.smallMenuIcons[this.iconCursor], (this.smallMenuIcons[i].getWidth() + gap) * (this.smallMenuIcons.length - 1 - i) - this.slideOffset, this.屏高 - this.smallMenuIcons[i].getHeight() - 2, 0);
                }

                if (this.iconCursor < this.smallMenuIcons.length - 1) {
                    ++this.iconCursor;
                } else {
                    this.iconCursor = 0;
                }
            }

            graphics.setColor(255, 255, 255);
            // Anchor 65 is BASELINE | HCENTER.
            graphics.drawString(menuNames[this.selectedMenu], this.屏宽 - 20, this.屏高 - this.smallMenuIcons[0].getHeight() / 2, 65);
        }
    }

    /**
     * Each type reveals the scene from black and ends by handing over to the text phase.
     * transitionStep and transitionExtra are shared with the text and fade-out phases, so every
     * phase zeroes them when it finishes.
     */
    public void 淡入效果(Graphics graphics) {
        graphics.setColor(0);
        switch (this.fadeInType) {
            case 1:
                // Two curtains open from the centre 5 pixels per frame; the lines at odd offsets 1
                // to 9 stripe the edges. With width 240 this ends once the step passes 120, after
                // 25 frames.
                graphics.fillRect(0, 0, this.屏宽 / 2 - this.transitionStep, this.屏高);
                graphics.fillRect(this.屏宽 / 2 + this.transitionStep, 0, this.屏宽 - this.transitionStep, this.屏高);

                for (int line = 1; line < 10; line += 2) {
                    graphics.drawLine(this.屏宽 / 2 - this.transitionStep + line, 0, this.屏宽 / 2 - this.transitionStep + line, this.屏高);
                    graphics.drawLine(this.屏宽 / 2 + this.transitionStep - line, 0, this.屏宽 / 2 + this.transitionStep - line, this.屏高);
                }

                if (this.transitionStep <= this.屏宽 / 2) {
                    this.transitionStep += 5;
                } else {
                    this.transitionStep = 0;
                    this.fadingIn = false;
                    this.showingText = true;
                }
                break;
            case 2:
                graphics.fillRect(0, 0, this.屏宽, this.屏高 / 2 - this.transitionStep);
                graphics.fillRect(0, this.屏高 / 2 + this.transitionStep, this.屏宽, this.屏高 / 2 - this.transitionStep);

                for (int line = 1; line < 10; line += 2) {
                    graphics.drawLine(0, this.屏高 / 2 - this.transitionStep + line, this.屏宽, this.屏高 / 2 - this.transitionStep + line);
                    graphics.drawLine(0, this.屏高 / 2 + this.transitionStep - line, this.屏宽, this.屏高 / 2 + this.transitionStep - line);
                }

                if (this.transitionStep <= this.屏高 / 2) {
                    this.transitionStep += 5;
                } else {
                    this.transitionStep = 0;
                    this.fadingIn = false;
                    this.showingText = true;
                }
                break;
            case 3:
                graphics.fillTriangle(0, 0, this.屏宽 - this.transitionStep, 0, 0, this.屏高 - (this.transitionStep + this.transitionExtra));
                graphics.fillTriangle(this.屏宽, this.屏高, this.transitionStep, this.屏高, this.屏宽, this.transitionStep + this.transitionExtra);

                for (int line = 1; line < 10; line += 2) {
                    graphics.drawLine(this.屏宽 - this.transitionStep + line, 0, 0, this.屏高 - (this.transitionStep + this.transitionExtra) + line);
                    graphics.drawLine(this.transitionStep - line, this.屏高, this.屏宽, this.transitionStep + this.transitionExtra - line);
                }

                // Grows one per frame only while below height minus width, stretching the diagonal
                // on screens taller than wide.
                if (this.transitionExtra < this.屏高 - this.屏宽) {
                    ++this.transitionExtra;
                }

                if (this.transitionStep <= this.屏宽 / 2) {
                    this.transitionStep += 5;
                } else {
                    this.transitionExtra = 0;
                    this.transitionStep = 0;
                    this.transitionExtra = 0;
                    this.fadingIn = false;
                    this.showingText = true;
                }
                break;
            case 4:
                // The clip is left set when this returns, so everything drawn later in the frame
                // is confined to the growing rectangle. This type runs until the step passes the
                // full width, not half of it.
                graphics.setClip(this.屏宽 / 2 - this.transitionStep, this.屏高 / 2 - this.transitionStep - this.transitionExtra, this.transitionStep * 2, (this.transitionStep + this.transitionExtra) * 2);

                for (int line = 1; line < 10; line += 2) {
                    graphics.drawRect(this.屏宽 / 2 - this.transitionStep + line, this.屏高 / 2 - this.transitionStep - this.transitionExtra + line, this.transitionStep * 2 - line, (this.transitionStep + this.transitionExtra) * 2 - line);
                }

                if (this.transitionStep <= this.屏宽) {
                    this.transitionStep += 5;
                } else {
                    this.transitionExtra = 0;
                    this.transitionStep = 0;
                    this.fadingIn = false;
                    this.showingText = true;
                }
        }

    }

    public void 淡出效果(Graphics graphics) {
        graphics.setColor(0);
        switch (this.fadeOutType) {
            case 1:
                graphics.fillRect(0, 0, this.transitionStep, this.屏高);
                graphics.fillRect(this.屏宽 - this.transitionStep, 0, this.transitionStep, this.屏高);
                if (this.transitionStep >= this.屏宽 / 2) {
                    if (this.transitionExtra <= this.屏高 / 2) {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(this.屏宽 / 2 - 1, this.transitionExtra, 2, this.屏高 - this.transitionExtra * 2);
                        this.transitionExtra += 8;
                    } else {
                        this.transitionExtra = 0;
                        this.transitionStep = 0;
                        this.fadingOut = false;
                    }
                } else {
                    this.transitionStep += 5;
                }
                break;
            case 2:
                graphics.fillRect(0, 0, this.屏宽, this.transitionStep);
                graphics.fillRect(0, this.transitionStep, this.屏宽, this.transitionStep);
                if (this.transitionStep >= this.屏宽 / 2) {
                    if (this.transitionExtra <= this.屏宽 / 2) {
                        graphics.fillRect(this.transitionExtra, this.屏高 / 2 - 1, (this.屏宽 - this.transitionExtra) * 2, 2);
                        this.transitionExtra += 4;
                    } else {
                        this.transitionExtra = 0;
                        this.transitionStep = 0;
                        this.fadingOut = false;
                    }
                } else {
                    this.transitionStep += 5;
                }
        }

    }

    /**
     * Reveals sceneText through a clip growing 4 pixels per frame; when done it waits for a key
     * and clears busy. The clip is not reset here.
     */
    public void 切换地图(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        switch (this.textMode) {
            case 0:
            case 1:
                graphics.setClip(0, this.屏高 / 2 - this.sceneImage.getHeight() / 2, this.屏宽, this.transitionStep);

                for (int line = 0; line < this.sceneText.length; ++line) {
                    // Lines are 20 pixels apart around the middle; with 3 lines the first sits 20
                    // above it because 3 / 2 rounds to 1.
                    graphics.drawString(this.sceneText[line], this.屏宽 / 2, this.屏高 / 2 - this.sceneText.length / 2 * 20 + line * 20, 65);
                }

                if (this.transitionStep <= this.sceneImage.getHeight()) {
                    this.transitionStep += 4;
                } else {
                    this.showingText = false;
                    this.waitingForKey = true;
                    busy = false;
                    this.transitionStep = 0;
                }
                break;
            case 2:
                graphics.setClip(this.屏宽 - this.transitionStep, this.屏高 / 2 - this.sceneImage.getHeight() / 2, this.transitionStep, this.sceneImage.getHeight());

                // vertical text: each line is a column, read from right to left
                for (int line = 0; line < this.sceneText.length; ++line) {
                    for (int index = 0; index < this.sceneText[line].length(); ++index) {
                        graphics.drawChar(this.sceneText[line].charAt(index), this.屏宽 - 20 - 20 * line, this.屏高 / 2 - this.sceneImage.getHeight() / 2 + 10 + this.字体.getHeight() * index, 0);
                    }
                }

                if (this.transitionStep <= this.getWidth()) {
                    this.transitionStep += 4;
                } else {
                    this.showingText = false;
                    this.waitingForKey = true;
                    busy = false;
                    this.transitionStep = 0;
                }
        }

    }

    /**
     * Fade-out is drawn last so it covers the scene, text, effect and prompt. sceneImage must not
     * be null, as drawImage throws on a null image.
     */
    public void 绘制界面(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.drawImage(this.sceneImage, this.屏宽 / 2, this.屏高 / 2, 3);
        if (this.fadingIn) {
            this.淡入效果(graphics);
        }

        if (this.showingText) {
            // Without text the scene goes straight to waiting for a key.
            if (this.sceneText != null) {
                this.切换地图(graphics);
            } else {
                this.waitingForKey = true;
                busy = false;
            }
        }

        if (this.effect != null && this.effectVisible) {
            this.effect.draw(graphics);
        }

        if (this.waitingForKey) {
            graphics.setColor(255, 255, 255);
            graphics.drawString("按任意键退出", this.屏宽 >> 1, this.屏高 - 20, 65);
        }

        if (this.fadingOut) {
            this.淡出效果(graphics);
        }

        // The menu bar appears only when no transition, text or key wait is active.
        if (!this.fadingIn && !this.fadingOut && !this.showingText && !this.waitingForKey) {
            this.drawMenuBar();
        }

    }

    /**
     * -4 and -3 step the icon cursor forward and back with wraparound; -6 and -5 open the selected
     * entry; -7 starts the closing animation.
     */
    public void 怪物捕捉按键(int keyCode) {
        switch (keyCode) {
            case -7:
                this.closing = true;
                break;
            case -6:
            case -5:
                switch (this.selectedMenu) {
                    case 0:
                        // Needs at least four roleImages slots and three frameSets slots.
                        // frameSets[1] gets one frame per party member, picked from the 16x15 role
                        // sheet by that unit's iconIndex.
                        this.roleImages[0] = imageLoader.loadImage("/role.i");
                        this.frameSets[0] = this.splitImage(this.roleImages[0], 16, 15, -1);
                        this.frameSets[1] = new Image[partyList.size()];
                        this.frameSets[2] = this.splitImage(imageLoader.loadImage("/arm.i"), 16, 16, -1);

                        for (int i = 0; i < this.frameSets[1].length; ++i) {
                            this.frameSets[1][i] = this.frameSets[0][this.getUnit(i).iconIndex];
                        }

                        this.roleImages[1] = imageLoader.loadImage("/mo.i");
                        this.roleImages[2] = imageLoader.loadImage("/st.i");
                        this.roleImages[3] = imageLoader.loadImage("/p.i");
                        arrowImage = imageLoader.loadImage("/ar.i");
                        numberImage = imageLoader.loadImage("/num.i");
                        this.iconMenu = new SelectionGrid(new Image[4], 0, 0, 4, 1);
                        this.iconMenu.setPositions(iconXs, iconYs);
                        this.iconMenu.打开();
                        this.iconMenu.背景();
                        this.技能菜单扫描(0);
                        state = 20;
                        break;
                    case 1:
                        if (!this.hasAffordableItem()) {
                            this.showDialog("没有任何物品", 1500);
                            break;
                        }

                        // Drops the party frames before the item menu opens, to free memory.
                        if (this.frameSets[1] != null) {
                            this.frameSets[1] = null;
                            System.gc();
                        }

                        this.物品菜单();
                        break;
                    case 2:
                        this.frameSets[0] = this.splitImage(imageLoader.loadImage("/role.i"), 16, 15, -1);
                        this.frameSets[1] = new Image[partyList.size()];

                        for (int i = 0; i < this.frameSets[1].length; ++i) {
                            this.frameSets[1][i] = this.frameSets[0][this.getUnit(i).iconIndex];
                        }

                        this.showOptionMenu(0, 0);
                        break;
                    case 3:
                        this.showDialog(this.questText, 1000);
                        break;
                    case 4:
                        // Makes the pause menu return to this menu.
                        this.previousState = 16;
                        this.showPauseMenu();
                        break;
                    default:
                        break;
                }
                break;
            case -4:
                if (this.iconCursor < this.smallMenuIcons.length - 1) {
                    ++this.iconCursor;
                    this.selectedMenu = this.iconCursor;
                } else {
                    this.selectedMenu = 0;
                    this.iconCursor = 0;
                }

                // Starts a one-icon slide that drawGameMenu winds back to zero; the sign gives the
                // direction.
                this.slideOffset = this.smallMenuIcons[0].getWidth();
                this.sliding = true;
                break;
            case -3:
                if (this.iconCursor > 0) {
                    --this.iconCursor;
                    this.selectedMenu = this.iconCursor;
                } else {
                    this.iconCursor = this.selectedMenu = (byte) (this.smallMenuIcons.length - 1);
                }

                this.slideOffset = -this.smallMenuIcons[0].getWidth();
                this.sliding = true;
                break;
            default:
                break;
        }

    }

    /**
     * Loads once; after a failure emoteImages stays null and the next call tries again.
     */
    public void 加载说话动画() {
        if (this.emoteImages == null) {
            try {
                this.emoteImages = this.splitImage(Image.createImage("/Emote.png"), 24, 24, -1);
            } catch (Exception e) {
                System.out.println("Emote error");
            }
        }

    }

    /**
     * Frames are stored three per emote type, indexed type * 3 + frame, and drawn 24 pixels above
     * the target. A frame advances every second call, so one cycle takes six calls. Types 0, 1, 5,
     * 8, 9 and 10 play two cycles, others one; the end clears busy and sets scriptState to 3.
     */
    public void 绘制说话动画(Graphics graphics) {
        if (this.showingEmote) {
            Sprite2 target = (Sprite2) actors.elementAt(this.emoteTarget);
            graphics.drawImage(this.emoteImages[this.emoteType * 3 + this.emoteFrame], target.posX + offsetX, target.posY + offsetY - 24, 0);
            if (this.emoteDelay >= 1) {
                this.emoteDelay = 0;
                switch (this.emoteType) {
                    case 0:
                    case 1:
                    case 5:
                    case 8:
                    case 9:
                    case 10:
                        if (this.emoteFrame >= 2) {
                            ++this.emoteLoops;
                            this.emoteFrame = 0;
                            // emoteLoops is never cleared here, so whoever starts an emote must
                            // reset it along with emoteFrame and emoteDelay, or the next emote
                            // stops after its first cycle.
                            if (this.emoteLoops >= 2) {
                                this.showingEmote = false;
                                busy = false;
                                scriptState = 3;
                            }
                        } else {
                            ++this.emoteFrame;
                        }
                        break;
                    default:
                        if (this.emoteFrame >= 2) {
                            ++this.emoteLoops;
                            this.emoteFrame = 0;
                            if (this.emoteLoops >= 1) {
                                this.showingEmote = false;
                                busy = false;
                                scriptState = 3;
                            }
                        } else {
                            ++this.emoteFrame;
                        }
                }
            } else {
                ++this.emoteDelay;
            }
        }

    }

    public void 加载地图主动图片() {
        try {
            this.digitImages = this.splitImage(Image.createImage("/UI/num.png"), 7, 10, -1);
            this.hpIcon = Image.createImage("/UI/hp.png");
            this.mpIcon = Image.createImage("/UI/mp.png");
        } catch (Exception e) {
            System.out.println("List.png not found");
        }

    }

    public void 地图主动删除() {
        this.digitImages = null;
        this.hpIcon = null;
        this.mpIcon = null;
    }

    public void 预备(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(3, 3, this.屏宽 - 6, 26);
        int barX = 0;
        int unusedY = 0;
        int unusedX = 0;

        // Each enemy gets an equal share of the width, filled in proportion to its HP, and the
        // bars are packed end to end, so damage to one shifts the bars after it left. With width
        // 246 and 3 enemies each share is 80; 50 of 100 HP draws 40. maxHp must not be zero, and
        // there are only three bar colours, so at most three enemies.
        for (int i = 0; i < enemies.length; ++i) {
            graphics.setColor(enemyBarColors[i]);
            int hp;
            if (enemies[i].hp > 0) {
                hp = enemies[i].hp;
            } else {
                hp = 0;
            }

            int barWidth = hp * ((this.屏宽 - 6) / enemies.length) / enemies[i].maxHp;
            graphics.fillRect(3 + barX, 3, barWidth, 26);
            barX += barWidth;
        }

        int defeated = 0;
        int halfSlot = this.屏宽 / (enemies.length * 2);

        // Names sit in the middle of equal width/n slots; each defeated enemy before one moves its
        // name a slot left, so living names close up. With width 240 and 3 enemies, if the first
        // is down the second name is centred at 40 instead of 120.
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].hp <= 0) {
                ++defeated;
            } else {
                graphics.setColor(255, 255, 255);
                graphics.drawString(enemies[i].name, halfSlot + halfSlot * i * 2 - halfSlot * 2 * defeated, 25, 65);
            }
        }

        // frameTiles serves as a 3x3 set of 16-pixel border tiles: 0, 2, 6, 8 corners, 1 and 7 top
        // and bottom edges, 3 and 5 side edges. The top banner is 32 pixels tall, the bottom panel
        // 64.
        graphics.drawImage(this.frameTiles[0], 0, 0, 0);
        graphics.drawImage(this.frameTiles[2], this.屏宽 - 16, 0, 0);
        graphics.drawImage(this.frameTiles[6], 0, 16, 0);
        graphics.drawImage(this.frameTiles[8], this.屏宽 - 16, 16, 0);

        for (int i = 0; i < this.屏宽 / 16 - 2; ++i) {
            graphics.drawImage(this.frameTiles[1], 16 + 16 * i, 0, 0);
            graphics.drawImage(this.frameTiles[7], 16 + 16 * i, 16, 0);
        }

        graphics.setColor(14859155);
        graphics.fillRect(2, this.屏高 - 64 + 4, this.屏宽 - 4, 56);
        graphics.drawImage(this.frameTiles[6], 0, this.屏高 - 16, 0);
        graphics.drawImage(this.frameTiles[8], this.屏宽 - 16, this.屏高 - 16, 0);
        graphics.drawImage(this.frameTiles[0], 0, this.屏高 - 64, 0);
        graphics.drawImage(this.frameTiles[2], this.屏宽 - 16, this.屏高 - 64, 0);
        graphics.drawImage(this.frameTiles[3], 0, this.屏高 - 32, 0);
        graphics.drawImage(this.frameTiles[3], 0, this.屏高 - 48, 0);
        graphics.drawImage(this.frameTiles[5], this.屏宽 - 16, this.屏高 - 32, 0);
        graphics.drawImage(this.frameTiles[5], this.屏宽 - 16, this.屏高 - 48, 0);

        for (int i = 0; i < this.屏宽 / 16 - 2; ++i) {
            graphics.drawImage(this.frameTiles[7], 16 + 16 * i, this.屏高 - 16, 0);
            graphics.drawImage(this.frameTiles[1], 16 + 16 * i, this.屏高 - 64, 0);
        }

        int width = this.partyPortraits[0].getWidth();
        // Three evenly spaced columns: with width 240 and 40-pixel portraits the spacing is 30 and
        // columns start at 30, 100 and 170. This and the HP and MP arrays allow at most three
        // party members.
        int spacing = (this.屏宽 - width * 3) / 4;
        int lift = 4;

        for (int i = 0; i < partyMembers.length; ++i) {
            // Shows only the top 15 rows of the portrait, then restores the full-screen clip.
            graphics.setClip(spacing + spacing * i + width * i, this.屏高 - 48 - lift, width, 15);
            graphics.drawImage(this.partyPortraits[i], spacing + spacing * i + width * i, this.屏高 - 48 - lift, 0);
            graphics.setClip(0, 0, this.屏宽, this.屏高);
            this.drawNumber(graphics, this.digitImages, partyHp[i], spacing + spacing * i + width * i + 5, this.屏高 - 48 + 15 - lift);
            graphics.drawImage(this.hpIcon, spacing + spacing * i + width * i - 7, this.屏高 - 48 + 15 + this.digitImages[0].getHeight() - lift, 0);
            graphics.setColor(0);
            graphics.fillRect(spacing + spacing * i + width * i, this.屏高 - 48 + 15 + this.digitImages[0].getHeight() - lift, 40, 4);
            graphics.setColor(16711710);
            // Full value fills 40 pixels; maxHp and maxMp must not be zero, and a value above the
            // maximum draws past the background bar.
            graphics.fillRect(spacing + spacing * i + width * i, this.屏高 - 48 + 15 + this.digitImages[0].getHeight() - lift, partyHp[i] * 40 / partyMaxHp[i], 4);
            this.drawNumber(graphics, this.digitImages, partyMp[i], spacing + spacing * i + width * i + 5, this.屏高 - 48 + 15 + 5 + this.digitImages[0].getHeight() - lift);
            graphics.drawImage(this.mpIcon, spacing + spacing * i + width * i - 7, this.屏高 - 48 + 15 + this.digitImages[0].getHeight() * 2 + 5 - lift, 0);
            graphics.setColor(0);
            graphics.fillRect(spacing + spacing * i + width * i, this.屏高 - 48 + 15 + this.digitImages[0].getHeight() * 2 + 5 - lift, 40, 4);
            graphics.setColor(1048067);
            graphics.fillRect(spacing + spacing * i + width * i, this.屏高 - 48 + 15 + this.digitImages[0].getHeight() * 2 + 5 - lift, partyMp[i] * 40 / partyMaxMp[i], 4);
        }

    }

    /**
     * Draws a non-negative decimal value with one image per digit, advancing by each image's
     * width; a minus sign would make parseInt throw.
     */
    public void drawNumber(Graphics graphics, Image[] digits, int value, int x, int y) {
        String text = Integer.toString(value);
        int offset = 0;

        for (int i = 0; i < text.length(); ++i) {
            int digit = Integer.parseInt(text.substring(i, i + 1));
            graphics.drawImage(digits[digit], x + offset, y, 0);
            offset += digits[digit].getWidth();
        }

    }

    /**
     * Speed is taken from the first mover and applies to all; moverIds must not be empty and speed
     * must not be zero. tileWidth / speed rounds down; e.g. tileWidth 16, speed 2 and 3 tiles give
     * 3 * 8 - 1 = 23.
     */
    public void set操作编号(int direction, int tiles) {
        this.direction = direction;
        this.moveCounter = 0;
        int speed = this.findEntity(this.moverIds[0]).speed;

        for (int i = 0; i < this.moverIds.length; ++i) {
            this.findEntity(this.moverIds[i]).direction = (byte) direction;
        }

        this.moveFrames = tiles * (this.tileWidth / speed) - 1;
        this.moving = true;
        this.setInputMode(4);
    }

    /**
     * These statics are reset on every call, so screen-size adjustments don't stack. rowOffsets
     * keeps its earlier values unless the screen is taller than 300.
     */
    public void 判断精灵摆放() {
        Sprite2.leftX = 40;
        Sprite2.rightX = 120;
        Sprite2.partyBaseY = 120;
        Sprite2.enemyBaseY = 120;
        if (this.屏高 > 300) {
            this.rowOffsets[0] = -60;
            this.rowOffsets[1] = 0;
            this.rowOffsets[2] = 60;
        }

        if (this.屏宽 > 200) {
            // e.g. width 240 gives 240 - 80 = 160.
            Sprite2.rightX = this.屏宽 - this.屏宽 / 3;
        }

        if (enemies.length == 1) {
            // Shifts the base by the gap between the first two row offsets; with -60 and 0 it
            // becomes 120 + 60 = 180.
            Sprite2.enemyBaseY -= this.rowOffsets[0] - this.rowOffsets[1];
        }

        if (partyMembers.length == 1) {
            Sprite2.partyBaseY -= this.rowOffsets[0] - this.rowOffsets[1];
        }

    }

    /**
     * Resets offsets and starts the opening animation. Only the first failure is printed; images
     * after it keep their previous values.
     */
    public void 加载背景() {
        this.mainOffsetX = 0;
        this.mainOffsetY = 0;
        this.slideOffset = 0;
        this.barHeight = 0;

        try {
            this.chapterImage = Image.createImage("/main/chapter.png");
            this.cpImage = Image.createImage("/main/cp.png");
            this.scrollImage = Image.createImage("/main/scroll.png");
            this.skinImage = Image.createImage("/main/skin.png");
            this.word1Image = Image.createImage("/main/word1.png");
            this.word2Image = Image.createImage("/main/word2.png");
            this.word3Image = Image.createImage("/main/word3.png");
            this.word4Image = Image.createImage("/main/word4.png");
            this.mainButtons = this.splitImage(Image.createImage("/main/main.png"), 76, 24, -1);
            this.scrollArrows = this.splitImage(Image.createImage("/main/scroll1.png"), 12, 12, -1);
        } catch (Exception e) {
            System.out.println("initMain error");
        }

        this.opening = true;
    }

    /**
     * Releases everything 加载背景 loads.
     */
    public void 删除背景() {
        this.chapterImage = null;
        this.cpImage = null;
        this.scrollImage = null;
        this.skinImage = null;
        this.word1Image = null;
        this.word2Image = null;
        this.word3Image = null;
        this.word4Image = null;
        this.mainButtons = null;
        this.scrollArrows = null;
        System.gc();
    }
}
