/*
 * A sprite is built from its table row and keeps both map state (mapX, mapY, direction, walkFrame)
 * and battle state (hp, pose, side given by serial). draw chooses between the two at paint time.
 * The movement methods change position and walkFrame, and draw reads walkFrame and direction to
 * pick a cell of the four-row sheet. Collision uses the box from the table, not the image size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map entity (hero, party member, NPC, monster, bomb) and, in battle, a fighting unit. Its kind
 * data comes from row id of the sprite table /g.spr: 0 kind, 1 sheet number n of /r<n>.i, 2 HP,
 * 3 MP, 4 gauge rate, 5 gauge size, 6 EXP reward, 7 attack, 8 defence, 9 and 10 cell size,
 * 11 to 14 collision box, 15 speed, 16 skill cast in a counter-attack; its name is row id of /g.sps.
 * direction is the way it moves: 1 up, 2 right, 3 down, 4 left. Scripts and keys give facings as
 * 1 down, 2 left, 3 up, 4 right, which the turning methods take; a facing and a move are the
 * reverse of each other, so turning to another sprite's move makes this one face it.
 */
public class Sprite2 {
	// battle origins of the party (right) and the enemy side (left); slot offsets are added
	public static int allyOriginX;
	public static int allyOriginY;
	public static int enemyOriginX;
	public static int enemyOriginY;

	public int id;
	public int mapX;
	public int mapY;
	public int screenX;
	public int screenY;
	public byte direction = 3;
	public byte[] directions = {1};
	public int speed;
	public int width;
	public int height;
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	public byte type;
	public String name;
	public boolean visible = true;
	public boolean enabled;
	public boolean interactive;
	public boolean inParty;
	public boolean autoTrigger;
	public boolean controlled;
	public String script;
	public int stepCount;
	public int stepLimit;
	public int age;
	public int targetX;
	public int targetY;
	public int hp;
	public int maxHp;
	public int attackPower;
	public int defensePower;
	public int gaugeSize;
	public int chargeRate;
	public int expValue;
	public int counterSkill;
	public boolean dead;
	public boolean targeted;
	public boolean ready;
	public int pose;
	public int yOffset;
	public Image icon;
	public Image[] frames;
	public int frameStep;
	public int frameCounter;
	public int imageW;
	public int imageH;
	public String imagePath;
	public byte iconState;
	public boolean ringOn;
	public String dialogText;
	public String eventLabel;
	public int actionType;
	public boolean facesPlayer;
	public boolean locked;
	public boolean offsetPlaced;

	// negative for a battle enemy
	private int serial;
	private int walkFrame;
	private int blinkFrames;

	public Sprite2(int id, int serial) {
		this.id = id;
		this.serial = serial;
		// Every stat comes from GameUtil's table, so spriteNames and resourceLoader must be ready
		// before any sprite is made.
		type = (byte) GameUtil.readSpriteData(id, 0);
		hp = maxHp = GameUtil.readSpriteData(id, 2);
		chargeRate = GameUtil.readSpriteData(id, 4);
		gaugeSize = GameUtil.readSpriteData(id, 5);
		expValue = GameUtil.readSpriteData(id, 6);
		attackPower = GameUtil.readSpriteData(id, 7);
		defensePower = GameUtil.readSpriteData(id, 8);
		width = imageW = GameUtil.readSpriteData(id, 9);
		height = imageH = GameUtil.readSpriteData(id, 10);
		boxX = GameUtil.readSpriteData(id, 11);
		boxY = GameUtil.readSpriteData(id, 12);
		boxWidth = GameUtil.readSpriteData(id, 13);
		boxHeight = GameUtil.readSpriteData(id, 14);
		speed = GameUtil.readSpriteData(id, 15);
		counterSkill = GameUtil.readSpriteData(id, 16);
		name = GameUtil.spriteNames[id];
		imagePath = "/r" + GameUtil.readSpriteData(id, 1) + ".i";
		frames = GameUtil.loadCachedImages(GameUtil.resourceLoader, imagePath, imageW, imageH);
		// The sheet holds four direction rows of equal length: 12 frames give frameStep 3.
		frameStep = frames.length / 4;
	}

	// a facing is the reverse of a move: 1 and 3, 2 and 4 swap
	private static byte reverse(int d) {
		// Values outside 1..4 pass through unchanged.
		return (byte) (d == 1 ? 3 : d == 3 ? 1 : d == 2 ? 4 : d == 4 ? 2 : d);
	}

	public void setDirection(int facing) {
		direction = reverse(facing);
		// Unlike face, this also replaces directions with the single given facing.
		directions = new byte[] {(byte) facing};
	}

	public void face(int facing) {
		direction = reverse(facing);
	}

	// the hero moves the way this one now moves: turn round to face him
	public void faceHero(int heroDirection) {
		face(heroDirection);
	}

	public void setFacing(int facing) {
		face(facing);
	}

	public void beginMove(int d) {
		direction = (byte) d;
	}

	// a step that the caller has already made: turn to d and walk
	public void move(int d) {
		direction = (byte) d;
		walkFrame++;
	}

	// the map scrolled under the sprite
	public void stepInPlace(int d) {
		// Only map coordinates move, by speed pixels: speed 2 in direction 4 takes 2 from mapX.
		mapX += dx(d) * speed;
		mapY += dy(d) * speed;
		walkFrame++;
	}

	public void moveWithin(int d, int x, int y, int w, int h) {
		int nx = screenX + dx(d) * speed, ny = screenY + dy(d) * speed;
		// A step that would put any edge of the sprite outside the area is dropped whole, and
		// nothing changes, not even walkFrame.
		if (nx < x || ny < y || nx + width > x + w || ny + height > y + h)
			return;
		screenX = nx;
		screenY = ny;
		stepInPlace(d);
	}

	private static int dx(int d) {
		return d == 2 ? 1 : d == 4 ? -1 : 0;
	}

	private static int dy(int d) {
		return d == 3 ? 1 : d == 1 ? -1 : 0;
	}

	public void reset() {
		mapX = mapY = screenX = screenY = 0;
		walkFrame = 0;
	}

	public void startAction() {
		pose = 1;
	}

	public void setPose(int newPose, int ms) {
		pose = newPose;
	}

	public void blink(int n) {
		// The count is twice n, since draw skips every other paint while it counts down.
		blinkFrames = n * 2;
	}

	public void draw(Graphics g, int dx, int dy) {
		// Each paint counts blinkFrames down and skips when the new value is odd. blink(1) hides
		// the first paint (2 to 1) and shows the second (1 to 0).
		if (!visible || blinkFrames > 0 && --blinkFrames % 2 == 1)
			return;
		// Enemies, and party members while a battle has enemies, draw at their side's origin with
		// pose as the frame, ignoring map position and facing.
		if (serial < 0 || inParty && GameUtil.enemies != null) {
			Image[] sheet = GameUtil.loadCachedImages(GameUtil.resourceLoader, imagePath, imageW, imageH);
			int ox = serial < 0 ? enemyOriginX : allyOriginX, oy = serial < 0 ? enemyOriginY : allyOriginY;
			// pose wraps to the sheet length.
			GameConfig.drawImage(g, sheet[pose % sheet.length], ox + dx, oy + dy + yOffset);
			return;
		}
		// Directions 1 to 4 pick rows 0 to 3, and the mask keeps any other value in range, so 0
		// gives row 3. Direction 2, frameStep 3 and walkFrame 7 draw frame 3 + 7 % 3 = 4.
		int row = (direction - 1) & 3;
		GameConfig.drawImage(g, frames[row * frameStep + walkFrame % frameStep], mapX + dx, mapY + dy);
	}

	// inside the collision box
	public boolean contains(int px, int py) {
		// The box is half-open: a point on the right or bottom edge is outside.
		return px >= mapX + boxX && px < mapX + boxX + boxWidth && py >= mapY + boxY && py < mapY + boxY + boxHeight;
	}
}
