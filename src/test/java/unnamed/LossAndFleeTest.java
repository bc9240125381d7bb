/*
 * Drives one started game through two scenarios that run in name order. In the first, fleeing the
 * boss fails until the party is wiped, and the game-over menu leads back to the title. In the
 * second, a new game walks into the grass until a random battle starts, then flees it. Each test
 * relies on the state the one before it left.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A battle that can't be fled and is lost, the game-over menu, and a random battle that is fled. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LossAndFleeTest {
	@BeforeClass
	public static void start() {
		Game.start();
		Game.newGame();
	}

	static void flee() {
		// Command index 4 is the one these tests use to flee; BattleTest.command does the
		// selecting.
		BattleTest.command(4);
	}

	@Test
	public void a_theBossCantBeFledAndTheLostBattleOffersTheGameOverMenu() {
		Game.startBattle(true);
		flee();
		assertTrue(Game.until(() -> Game.game.messageBox != null, 20));
		assertEquals("撤退失败！", String.join("", GameUtil.messageBoxLines));
		assertTrue("the party is wiped", Game.until(() -> GameUtil.gameState == 89, 600));
		Game.press(Game.FIVE);
		assertEquals(88, GameUtil.gameState);
		assertTrue(Game.until(() -> Game.game.endMenu.animTime > 5, 50));
		Game.press(Game.FIVE);
		assertTrue("退出 runs /end.s", Game.until(() -> GameUtil.gameState == 14, 50));
		assertEquals("全军覆没……", String.join("", GameUtil.messageBoxLines));
		assertTrue("which ends at the title", Game.until(() -> GameUtil.gameState == 101, 300));
	}

	@Test
	public void b_theGrassStartsRandomBattlesThatCanBeFled() {
		Game.newGame();
		Game.walk(Game.UP, 3);
		Game.walk(Game.RIGHT, 17);
		Game.hold(Game.RIGHT, 2);
		assertTrue(Game.until(() -> GameUtil.gameState == 14, 50));
		Game.until(() -> GameUtil.gameState == 11 && Game.game.scriptState == 5, 200);
		// Alternates 11 steps left with 16 steps right, at most 40 walks, and stops as soon as the
		// state leaves 11; the next assertion expects that new state to be the battle state 19.
		for (int i = 0; i < 40 && GameUtil.gameState == 11; i++)
			Game.walk(i % 2 == 0 ? Game.LEFT : Game.RIGHT, i % 2 == 0 ? 11 : 16);
		assertEquals("a random battle", 19, GameUtil.gameState);
		assertEquals("野狼", GameUtil.enemies[0].name);
		// Each round waits up to 400 frames for the hero's turn or for the battle to end. A failed
		// flee keeps state 19 and shows 撤退失败！, so the loop tries again, at most 20 times, before
		// asserting the return to the map.
		for (int i = 0; i < 20 && Game.until(() -> BattleTest.heroTurn() || GameUtil.gameState != 19, 400)
				&& GameUtil.gameState == 19; i++) {
			flee();
			Game.until(() -> GameUtil.gameState != 19 || Game.game.messageBox != null, 20);
			if (GameUtil.gameState == 19)
				assertEquals("撤退失败！", String.join("", GameUtil.messageBoxLines));
		}
		assertEquals("fled back to the map", 11, GameUtil.gameState);
		assertNull(GameUtil.enemies);
	}
}
