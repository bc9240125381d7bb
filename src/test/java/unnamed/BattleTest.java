/*
 * Every test continues the one battle that start opens, in name order. Each test therefore leaves
 * the hero's HP, MP, items and state for the next, which is why c restores MP and backs out of the
 * spell menu. The helpers wait on the game states the tests treat as battle (19), spell (32), item
 * (23) and member choice (22). They drive the menu with RIGHT and key 5.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bandit's battle: each command, the win, the level-up and the summary, then the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	@BeforeClass
	public static void start() {
		Game.start();
		Game.newGame();
		Game.startBattle(false);
	}

	static GameUtil g() {
		return Game.game;
	}

	// waits for the hero's turn and picks command n of 攻击 魔法 全恢复 物品 逃跑
	static boolean heroTurn() {
		return GameUtil.gameState == 19 && g().actionMenu != null && g().actionMenu.animTime > 5
				&& g().messageScreen == null;
	}

	static void command(int n) {
		// The message prints state, menu, summary and clock, so a stalled turn can be told apart.
		assertTrue("the hero's turn comes; state " + GameUtil.gameState + ", menu " + g().actionMenu + ", summary "
				+ g().messageScreen + ", scene " + g().battleClockRunning, Game.until(BattleTest::heroTurn, 400));
		Game.pressUntil(Game.RIGHT, () -> g().actionMenu.selected == n);
		Game.press(Game.FIVE);
	}

	static void attackUntilWon() {
		// The loop stops when the enemy's HP reaches zero or when no turn comes within 400 frames.
		// Each round attacks, waits 3 frames, confirms the target with 5 and waits for the menu to
		// close.
		while (Game.until(() -> heroTurn() || enemyHp() <= 0, 400) && enemyHp() > 0) {
			command(0);
			Game.frames(3);
			Game.press(Game.FIVE);
			Game.until(() -> g().actionMenu == null, 200);
		}
	}

	static int enemyHp() {
		return GameUtil.enemies[0].hp;
	}

	@Test
	public void a_bumpingTheBanditStartsTheBattleWhichCantBeFled() {
		assertEquals(19, GameUtil.gameState);
		assertEquals(1, GameUtil.enemies.length);
		assertEquals("强盗", GameUtil.enemies[0].name);
		// his flag is set before the fight, so a flight would open the exit
		for (int i = 0; i < 4; i++) {
			command(4);
			assertTrue(Game.until(() -> g().messageBox != null, 20));
			assertEquals("撤退失败！", String.join("", GameUtil.messageBoxLines));
		}
	}

	@Test
	public void b_magicSpendsMpAndHurts() {
		int hp = enemyHp(), mp = GameUtil.curMp[0];
		command(1);
		assertEquals(32, GameUtil.gameState);
		Game.frames(6);
		Game.press(Game.FIVE);
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> enemyHp() < hp, 300));
		assertEquals("圣光弹 costs 4", mp - 4, GameUtil.curMp[0]);
	}

	@Test
	public void c_magicWithoutEnoughMpIsRefused() {
		// Three MP is below the spell's cost of 4, which b checks.
		GameUtil.curMp[0] = 3;
		command(1);
		Game.frames(6);
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> g().messageBox != null, 20));
		assertEquals("法力不足，无法使用此武术！", String.join("", GameUtil.messageBoxLines));
		assertEquals(32, GameUtil.gameState);
		assertEquals(3, GameUtil.curMp[0]);
		Game.until(() -> g().messageBox == null, 100);
		Game.press(Game.RSK);
		Game.press(Game.RSK);
		// This restores enough MP for the later tests.
		GameUtil.curMp[0] = 30;
	}

	@Test
	public void d_aPotionHealsTheChosenMember() {
		int potions = g().inventoryCounts[5];
		// From 20 HP, a potion of 50 lands exactly on 70.
		GameUtil.currentHp[0] = 20;
		command(3);
		assertEquals(23, GameUtil.gameState);
		Game.frames(6);
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> GameUtil.gameState == 22, 30));
		Game.frames(6);
		Game.press(Game.FIVE);
		assertEquals(potions - 1, g().inventoryCounts[5]);
		assertEquals("小还丹 heals 50", 70, GameUtil.currentHp[0]);
	}

	@Test
	public void e_unpaidFullRecoveryLeavesTheBattleAsItWas() {
		int hp = GameUtil.currentHp[0];
		command(2);
		Game.frames(5);
		assertEquals(19, GameUtil.gameState);
		// The command returns to the battle state within 5 frames, and HP does not rise.
		assertTrue(hp >= GameUtil.currentHp[0]);
	}

	@Test
	public void f_attacksWinLevelUpAndShowTheSummary() {
		int level = g().unitLevel[0];
		// This is an array because the lambda cannot assign a local. The summary may close before
		// the state leaves 19, so it is sampled on every frame.
		boolean[] sawSummary = {false};
		attackUntilWon();
		assertTrue(Game.until(() -> {
			sawSummary[0] |= g().messageScreen != null && String.join("", g().messageScreen.items).contains("经验");
			return GameUtil.gameState != 19;
		}, 400));
		assertTrue("the summary is shown", sawSummary[0]);
		assertEquals(level + 1, g().unitLevel[0]);
		assertEquals(1, g().valueOfName("b0"));
		assertTrue("the bandit's script runs again", Game.until(() -> GameUtil.gameState == 12, 100));
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> GameUtil.gameState == 11 && g().scriptState == 5, 100));
		assertNull("and he leaves", g().findEntity(11));
	}

	@Test
	public void g_theExitEndsTheGameAtTheTitle() {
		// From the hero's place after the battle: left to column 10, down to row 17, then two more
		// frames down onto the exit.
		Game.walk(Game.LEFT, 10);
		Game.walk(Game.DOWN, 17);
		Game.hold(Game.DOWN, 2);
		assertTrue(Game.until(() -> GameUtil.gameState == 101, 300));
	}
}
