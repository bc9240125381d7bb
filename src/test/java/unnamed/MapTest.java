/*
 * Plays the opening of a new game step by step. It checks where the prologue leaves the hero, then
 * walks into walls, talks to the elder, opens a chest, answers the shrine's question and triggers
 * the well's scripted walk and cut-scene. The tests run in name order on one shared game, so each
 * starts on the tile where the previous one ended; the paths are counted in tiles from the start
 * at column 5, row 6. Waiting for state 11 with scriptState 5 marks the map as ready for keys
 * again after a script.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: the prologue, the loading screen, the map, walls, dialogue, labels, a question, a cut-scene. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	@BeforeClass
	public static void start() {
		Game.start();
		Game.newGame();
	}

	/**
	 * Reads a script variable by name through valueOfName; the shrine's and the well's scripts
	 * store answer and by0 this way.
	 */
	static int flag(String name) {
		return Game.game.valueOfName(name);
	}

	@Test
	public void a_newGamePassesThePrologueAndTheLoadingScreenOntoTheMap() {
		assertTrue(Game.sawPrologue);
		assertTrue(Game.sawLoadingScreen);
		assertEquals(11, GameUtil.gameState);
		assertEquals(5, Game.col());
		assertEquals(6, Game.row());
		assertEquals("/m0.s", Game.game.mapName);
		assertEquals("map /0.m is map 1", 1, GameUtil.account.mapNumber);
		assertNotNull(Game.game.backScene);
		assertTrue("the scene layer is updated", Game.game.frontScene.finished);
	}

	@Test
	public void b_wallsStopTheHero() {
		// Holding up for 40 presses is far more than the 5 rows between row 6 and row 1, so the
		// hero must end against the top wall at row 1.
		Game.hold(Game.UP, 40);
		assertEquals("the top wall is row 0", 1, Game.row());
		Game.walk(Game.DOWN, 11);
		Game.hold(Game.DOWN, 20);
		// The final step up leaves the hero at row 10, the tile the next test's path is counted
		// from.
		assertEquals("the wall in row 12 stops him", 11, Game.row());
		Game.walk(Game.UP, 1);
	}

	@Test
	public void c_theElderTalksAndGivesAPotion() {
		// The potion count, item index 5, is read first, so the gift is checked as a gain of one
		// rather than as an absolute count.
		int potions = Game.game.inventoryCounts[5];
		Game.walk(Game.RIGHT, 8);
		// Down is pressed but not released, which starts the emote; talkTo must then wait for it
		// to finish, as the next assertion checks.
		Game.game.keyPressed(Game.DOWN);
		assertTrue("an emote over the elder", Game.until(() -> Game.game.emotePlaying, 100));
		Game.talkTo(Game.DOWN);
		assertFalse("played to its end before he speaks", Game.game.emotePlaying);
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> GameUtil.gameState == 11 && Game.game.scriptState == 5, 200));
		assertEquals(potions + 1, Game.game.inventoryCounts[5]);
		// Talking a second time gives the 去东边 reply but no second potion, which the count still
		// being one above its start proves.
		Game.press(Game.FIVE);
		assertTrue("facing him, 5 talks again", Game.until(() -> GameUtil.gameState == 12, 30));
		assertTrue(GameUtil.dialogLines[0].startsWith("去东边"));
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> GameUtil.gameState == 11 && Game.game.scriptState == 5, 100));
		assertEquals(potions + 1, Game.game.inventoryCounts[5]);
	}

	@Test
	public void d_theChestOpensOnceWithFive() {
		Game.walk(Game.UP, 2);
		Game.walk(Game.LEFT, 3);
		Game.hold(Game.DOWN, 6);
		Game.press(Game.FIVE);
		// Item index 2 is the sword from the chest, the same index MenuTest's setup waits on.
		assertTrue(Game.until(() -> Game.game.inventoryCounts[2] == 1, 50));
		Game.until(() -> GameUtil.gameState == 11 && Game.game.scriptState == 5, 200);
		Game.press(Game.FIVE);
		assertTrue("the second time it is empty", Game.until(() -> GameUtil.gameState == 14, 30));
		assertEquals(1, Game.game.inventoryCounts[2]);
		// a key pressed just as the game thread drops the timed message does no harm
		Game.game.messageBox = null;
		Game.game.keyPressed(Game.FIVE);
		Game.game.keyReleased(Game.FIVE);
		// Even after the stray key, the map must come back to its ready state.
		assertTrue(Game.until(() -> GameUtil.gameState == 11 && Game.game.scriptState == 5, 200));
	}

	@Test
	public void e_theShrineAsksAndTheAnswerIsKept() {
		Game.walk(Game.RIGHT, 15);
		Game.game.keyPressed(Game.DOWN);
		assertTrue("stepping on the shrine asks", Game.until(() -> GameUtil.gameState == 92, 100));
		Game.game.keyReleased(Game.DOWN);
		Game.frames(10);
		// One step down on the question's choices picks the second answer, which the script stores
		// as 1 in answer.
		Game.press(Game.DOWN);
		Game.press(Game.FIVE);
		assertEquals(1, flag("answer"));
		assertTrue(Game.until(() -> GameUtil.gameState == 14, 30));
		assertTrue(Game.game.messageBoxLines[0].contains("水路"));
		Game.until(() -> GameUtil.gameState == 11 && Game.game.scriptState == 5, 200);
		// Runs a single script command directly on the live game, to check an arithmetic edge case
		// outside any map script.
		Game.game.runCommand("8answer=7%0");
		assertEquals("a modulo by zero stores 0, as a division does", 0, flag("answer"));
	}

	@Test
	public void f_aWalkAShakeAndACutSceneHandBackToTheScript() {
		Game.walk(Game.DOWN, 8);
		Game.game.keyPressed(Game.LEFT);
		// Left is held until scriptMoveActive turns on and only released afterwards, so it is the
		// well's script that moves the hero and not the key.
		assertTrue("the well's script walks the hero", Game.until(() -> Game.game.scriptMoveActive, 200));
		Game.game.keyReleased(Game.LEFT);
		int row = Game.row();
		assertTrue("the walk ends", Game.until(() -> !Game.game.scriptMoveActive, 100));
		// The scripted walk takes the hero exactly two rows down from the row where it began.
		assertEquals(row + 2, Game.row());
		assertTrue("the view shakes", Game.until(() -> GameUtil.gameState == 15, 50));
		assertTrue("the cut-scene shows", Game.until(() -> GameUtil.gameState == 96, 100));
		assertTrue("then waits for a key", Game.until(() -> Game.game.cgWaitingKey, 300));
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> GameUtil.gameState == 11 && Game.game.scriptState == 5, 300));
		assertEquals("the script went on after it", 1, flag("by0"));
	}
}
