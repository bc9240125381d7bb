/*
 * start boots the emulator once and waits for the title, and newGame then drives the title menu
 * into a fresh map. All driving is counted in frames: frame sleeps so the game thread ticks and
 * then paints. press, walk, hold and until are built from frames and key events, so every limit is
 * a number of frames of about 25 ms each.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM on the headless emulator and drives it: paints frames into
 * an off-screen image, as the phone would, and presses keys through the canvas.
 */
class Game {
	/**
	 * These are the key codes passed to keyPressed; FIVE is the code of the 5 key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, FIVE = 53;
	static GameUtil game;
	private static Image screen;

	static synchronized GameUtil start() {
		if (game == null) {
			// The emulator takes JAD properties from the test build, keeps records in memory and
			// loads classes from the test classpath.
			Headless.main(new String[] {"--propertiesjad", "target/test-classes/test.jad", "--rms", "memory",
					"--appclassloader", "system", "unnamed.GameMidlet"});
			long end = System.currentTimeMillis() + 20000;
			// This allows up to 20 seconds for startApp to publish the canvas.
			while (GameMidlet.mainScreen == null && System.currentTimeMillis() < end)
				sleep(20);
			game = (GameUtil) GameMidlet.mainScreen;
			screen = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
			GameUtil.frameDelay = 20;
			until(() -> GameUtil.gameState == 101, 400);
		}
		return game;
	}

	static boolean sawLoadingScreen, sawPrologue;

	// 新的历程 from the title: the prologue's first page, which a key skips, then the map
	static void newGame() {
		until(() -> !game.menuOpening, 200);
		pressUntil(UP, () -> game.titleCursor == 0);
		until(() -> !game.menuSliding, 100);
		press(FIVE);
		// This records whether the prologue page appeared; a single key then skips it.
		sawPrologue = until(() -> GameUtil.gameState == 10 && game.storyPageShown, 100);
		press(FIVE);
		sawLoadingScreen = false;
		// This notes the loading state 9 if it passes, and ends on the map state with scriptState
		// 5.
		until(() -> {
			sawLoadingScreen |= GameUtil.gameState == 9;
			return GameUtil.gameState == 11 && game.scriptState == 5;
		}, 400);
	}

	// presses a key until done holds, at most 12 times
	static void pressUntil(int key, java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 12 && !done.getAsBoolean(); i++)
			press(key);
		org.junit.Assert.assertTrue("reached by pressing " + key, done.getAsBoolean());
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	private static int paintFailures;

	// one frame: the game thread ticks, and the canvas is painted; a paint that fails while the game
	// thread is still setting up a screen is dropped, as the phone drops it, but not three in a row
	static void frame() {
		sleep(25);
		try {
			game.paint(screen.getGraphics());
			paintFailures = 0;
		} catch (RuntimeException e) {
			// The count resets on any good paint, so only three failures in a row abort.
			if (++paintFailures == 3)
				throw e;
		}
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++)
			frame();
	}

	static boolean until(java.util.function.BooleanSupplier done, int maxFrames) {
		for (int i = 0; i < maxFrames; i++) {
			// The condition is checked before each frame, so one already true costs no frame; the
			// last check after maxFrames frames is the result.
			if (done.getAsBoolean())
				return true;
			frame();
		}
		return done.getAsBoolean();
	}

	static void press(int key) {
		game.keyPressed(key);
		// Two frames held and two after release let the game see the key both down and up on its
		// ticks.
		frames(2);
		game.keyReleased(key);
		frames(2);
	}

	// the map cell under the hero's centre, as labels see it
	static int col() {
		// Tiles are 16 pixels: mapX 100, boxX 2 and width 16 give (100 + 2 + 8) / 16 = column 6.
		return (GameUtil.hero.mapX + GameUtil.hero.boxX + GameUtil.hero.width / 2) / 16;
	}

	static int row() {
		return (GameUtil.hero.mapY + GameUtil.hero.boxY + GameUtil.hero.height / 2) / 16;
	}

	// walks with a direction key until the hero's centre reaches the given column or row
	static void walk(int key, int target) {
		game.keyPressed(key);
		// There is no assertion here: after 200 frames the key is released wherever the hero is.
		until(() -> key == RIGHT ? col() >= target : key == LEFT ? col() <= target : key == DOWN ? row() >= target
				: row() <= target, 200);
		game.keyReleased(key);
		frames(2);
	}

	// walks into someone with a direction key until he talks
	static void talkTo(int key) {
		game.keyPressed(key);
		org.junit.Assert.assertTrue("a dialogue opens", until(() -> GameUtil.gameState == 12, 100));
		game.keyReleased(key);
	}

	// from the start: the bandit east of the middle, or the boss in the south-east, and his battle
	static void startBattle(boolean boss) {
		// For the bandit, the hero walks down to row 11, then right to column 13; for the boss,
		// right to 12, then down to 17. Walking right into him opens his dialogue, and 5 goes on
		// to the fight.
		walk(boss ? RIGHT : DOWN, boss ? 12 : 11);
		walk(boss ? DOWN : RIGHT, boss ? 17 : 13);
		talkTo(RIGHT);
		press(FIVE);
		org.junit.Assert.assertTrue("a battle", until(() -> GameUtil.gameState == 19, 100));
	}

	// holds a direction key for n frames
	static void hold(int key, int n) {
		game.keyPressed(key);
		frames(n);
		game.keyReleased(key);
		frame();
	}
}
