/*
 * Buys things by SMS through SmsSender. Its static paid flag is switched on only inside try blocks
 * and switched off in finally, so later tests see it off even when an assertion fails. The tests
 * share one game in name order: a failed shop purchase, a paid one, a paid full recovery in
 * battle, and then losing to the boss with an unpaid and a paid revival.
 */
package unnamed;

import static org.junit.Assert.*;

import com.smarch.smartge.engin.msm.SmsSender;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** SMS purchases against the billing stand-in: unpaid as it answers, and paid when a test sets it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
	@BeforeClass
	public static void start() {
		Game.start();
		Game.newGame();
	}

	static GameUtil g() {
		return Game.game;
	}

	static boolean onMap() {
		// The state must be 11 and scriptState 5 together; that pair is what every map wait in
		// these tests uses.
		return GameUtil.gameState == 11 && g().scriptState == 5;
	}

	// # on the map, past the notice, to the shop grid, then buys the item under the cursor
	static void buyFirstItem() {
		// # opens the notice, state 89; 5 passes on to the shop grid, state 39. The 6 frames let
		// the grid settle before the second 5 buys the item under the cursor.
		Game.press('#');
		assertEquals(89, GameUtil.gameState);
		Game.press(Game.FIVE);
		assertEquals(39, GameUtil.gameState);
		Game.frames(6);
		Game.press(Game.FIVE);
	}

	@Test
	public void a_unpaidShopPurchaseFailsAndTheGameGoesOn() {
		buyFirstItem();
		assertTrue(Game.until(() -> GameUtil.gameState == 14, 20));
		assertEquals("短信发送失败", String.join("", GameUtil.messageBoxLines));
		// Index 0 is the shop's first item, which b shows to be 布帽, so a count of 0 proves the
		// failed purchase gave nothing.
		assertEquals(0, g().inventoryCounts[0]);
		assertTrue(Game.until(SmsTest::onMap, 200));
		Game.press(Game.LSK);
		assertTrue("the keys still work", Game.until(() -> GameUtil.gameState == 16, 30));
		Game.frames(20);
		Game.press(Game.RSK);
		assertTrue(Game.until(SmsTest::onMap, 60));
	}

	@Test
	public void b_paidShopPurchaseGrantsTheItem() {
		SmsSender.paid = true;
		try {
			buyFirstItem();
			// While paid is set, SmsSender.send returns at once and delivers the resource from its
			// own thread after a 500 ms sleep, so the waiting text shows first and the item count
			// has to be polled.
			assertEquals("短信发送中，请稍后", String.join("", g().scrollLines));
			assertTrue(Game.until(() -> g().inventoryCounts[0] == 1, 100));
			assertTrue(Game.until(() -> GameUtil.gameState == 14, 20));
			assertEquals("得到：布帽", String.join("", GameUtil.messageBoxLines));
			assertFalse("the keys are unlocked", GameUtil.keysLocked);
		} finally {
			SmsSender.paid = false;
		}
		assertTrue(Game.until(SmsTest::onMap, 200));
	}

	// walks into the boss and loses the battle, up to the game-over menu
	static void loseToTheBoss() {
		Game.startBattle(true);
		// Flees up to five times, each time waiting up to 100 frames for state 89. Fleeing the
		// boss fails, as LossAndFleeTest shows, so the battle runs on until the party is wiped.
		for (int i = 0; i < 5 && !Game.until(() -> GameUtil.gameState == 89, 100); i++)
			LossAndFleeTest.flee();
		assertEquals("the party is wiped", 89, GameUtil.gameState);
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> g().endMenu.animTime > 5, 50));
		// Down moves the game-over menu's cursor off its first entry; d and e then press 5 on that
		// entry, once unpaid and once paid.
		Game.press(Game.DOWN);
	}

	@Test
	public void c_paidFullRecoveryInBattleRefillsTheParty() {
		Game.startBattle(false);
		GameUtil.currentHp[0] = 10;
		GameUtil.curMp[0] = 1;
		SmsSender.paid = true;
		try {
			// Battle command 2 is the one that buys the full recovery; paid stays on only for that
			// command.
			BattleTest.command(2);
		} finally {
			SmsSender.paid = false;
		}
		assertEquals(GameUtil.maxHp[0], GameUtil.currentHp[0]);
		assertEquals(GameUtil.maxMp[0], GameUtil.curMp[0]);
		// the bandit can't be fled: the fight is won, and his script runs
		BattleTest.attackUntilWon();
		// After the win, the bandit's script shows dialogue, state 12, and 5 closes it.
		assertTrue(Game.until(() -> GameUtil.gameState == 12, 400));
		Game.press(Game.FIVE);
		assertTrue(Game.until(SmsTest::onMap, 300));
	}

	@Test
	public void d_unpaidReviveEndsAtTheTitle() {
		Game.walk(Game.UP, 6);
		loseToTheBoss();
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> GameUtil.gameState == 101, 100));
	}
	@Test
	public void e_paidReviveAfterALostBattleGoesBackToTheMap() {
		// Starts a new game, because d ended at the title.
		Game.newGame();
		loseToTheBoss();
		SmsSender.paid = true;
		try {
			Game.press(Game.FIVE);
		} finally {
			SmsSender.paid = false;
		}
		// the emulator hides and shows the canvas when it is made current again, which pauses the map
		assertTrue(Game.until(() -> GameUtil.gameState == 11 || GameUtil.gameState == 18, 50));
		// HP back at maxHp shows that the paid revival also restored the hero.
		assertEquals("the hero is alive", GameUtil.maxHp[0], GameUtil.currentHp[0]);
		Game.frames(6);
		MenuTest.backToMap();
	}

}
