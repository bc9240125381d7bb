/*
 * Starts a new game and fetches the sword from the chest, then works through the menu bar in name
 * order: equipping, using a potion, reading a skill and the quest, the system menu, and settings
 * stored in the ST record store. It then saves to slot two and loads that save back, both from the
 * system menu and from the title. The helpers entry and backToMap open one bar entry and unwind to
 * the map, so most tests start and end on the map. f and g leave the system menu open for the next
 * test, and i and j depend on the save that h writes.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu bar and its five entries, the system menu, settings, and save and load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() {
		Game.start();
		Game.newGame();
		// the sword from the chest
		Game.walk(Game.LEFT, 3);
		Game.walk(Game.UP, 4);
		Game.hold(Game.UP, 6);
		Game.press(Game.FIVE);
		Game.until(() -> Game.game.inventoryCounts[2] == 1, 50);
		Game.until(() -> GameUtil.gameState == 11 && Game.game.scriptState == 5, 200);
	}

	static GameUtil g() {
		return Game.game;
	}

	// opens the menu bar and its entry n (人物 物品 技能 任务 系统)
	static void entry(int n) {
		// Waits for the bar's opening animation to end, then steps right until selectedMenu is n
		// and no slide is under way, so FIRE confirms the entry that is actually shown.
		Game.press(Game.LSK);
		assertTrue(Game.until(() -> GameUtil.gameState == 16 && !g().menuOpening, 60));
		Game.pressUntil(Game.RIGHT, () -> g().selectedMenu == n && Game.until(() -> !g().menuSliding, 30));
		Game.press(Game.FIRE);
	}

	// the right soft key steps back until the map shows
	static void backToMap() {
		// Takes at most four steps back. Each step waits 6 frames, presses the right soft key,
		// then waits up to 60 frames for the state to change before the next press; the map must
		// show afterwards.
		for (int i = 0; i < 4 && GameUtil.gameState != 11; i++) {
			int from = GameUtil.gameState;
			Game.frames(6);
			Game.press(Game.RSK);
			Game.until(() -> GameUtil.gameState != from, 60);
		}
		assertEquals(11, GameUtil.gameState);
	}

	@Test
	public void a_theMenuBarOpensAndCloses() {
		Game.press(Game.LSK);
		assertTrue(Game.until(() -> GameUtil.gameState == 16, 30));
		Game.frames(20);
		Game.press(Game.RSK);
		assertTrue(Game.until(() -> GameUtil.gameState == 11, 60));
	}

	@Test
	public void b_equippingTheSwordRaisesAttack() {
		// Attack is read before equipping, so the sword's effect is checked as a gain of exactly
		// 5.
		int attack = g().attackPower[0];
		entry(0);
		assertTrue(Game.until(() -> GameUtil.gameState == 20, 30));
		Game.frames(5);
		// Two presses of down move the cursor from slot 0 to slot 2, the slot the sword lands in,
		// as equippedItems[0][2] confirms.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(2, g().equipSlotGrid.getSelectedIndex());
		Game.press(Game.RIGHT);
		assertEquals("right equips the slot under the cursor", 2, g().equipSlotGrid.getSelectedIndex());
		assertEquals("木剑 gives attack +5", attack + 5, g().attackPower[0]);
		assertEquals(2, g().equippedItems[0][2]);
		assertTrue(String.join("", g().equipInfoBox.items).contains("装备使用成功"));
		// The info box goes away without a key press; waiting for it to become null comes before
		// backToMap begins pressing the soft key.
		Game.until(() -> g().equipInfoBox == null, 60);
		backToMap();
	}

	@Test
	public void c_aPotionFromTheItemsRestoresHp() {
		// HP is forced to 10, so the expected 60 after one potion means a gain of 50, and the
		// potion count must fall by one.
		GameUtil.currentHp[0] = 10;
		int potions = g().inventoryCounts[5];
		entry(1);
		assertTrue(Game.until(() -> GameUtil.gameState == 23, 30));
		Game.frames(6);
		// The first 5 opens the chosen item (state 23 to state 22); the second 5 uses it.
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> GameUtil.gameState == 22, 30));
		Game.frames(6);
		Game.press(Game.FIVE);
		assertEquals(60, GameUtil.currentHp[0]);
		assertEquals(potions - 1, g().inventoryCounts[5]);
		Game.until(() -> GameUtil.gameState == 23, 30);
		backToMap();
	}

	@Test
	public void d_theSkillsListShowsADescription() {
		entry(2);
		assertTrue(Game.until(() -> GameUtil.gameState == 37, 30));
		// skillNameTable must equal skillNames element by element, and the list's first item must
		// read 圣光弹.
		assertArrayEquals("the skill table follows the code's names", GameUtil.skillNames, GameUtil.skillNameTable);
		assertEquals("圣光弹", g().skillMenu.items[0]);
		Game.frames(6);
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> GameUtil.gameState == 14, 30));
		assertEquals("以圣光攻击一个敌人", String.join("", GameUtil.messageBoxLines));
		Game.press(Game.FIVE);
		Game.until(() -> GameUtil.gameState == 37, 30);
		backToMap();
	}

	@Test
	public void e_theQuestShowsTheScriptsQuestText() {
		entry(3);
		assertTrue(Game.until(() -> GameUtil.gameState == 14, 30));
		assertEquals("和村长谈话，然后打倒东边的强盗。", String.join("", GameUtil.messageBoxLines));
		// After its text, the quest entry goes back to the bar, state 16, by itself, so a single
		// right soft key is enough to reach the map.
		Game.until(() -> GameUtil.gameState == 16, 100);
		Game.press(Game.RSK);
		assertTrue(Game.until(() -> GameUtil.gameState == 11, 60));
	}

	@Test
	public void f_withoutASaveTheSystemMenuGreysOutContinue() {
		entry(4);
		assertTrue(Game.until(() -> GameUtil.gameState == 18, 30));
		// With no save yet, entry 1 (Continue) reads 没有记录 and disabledIndex marks it; the system
		// menu stays open for the next test.
		assertEquals("没有记录", g().pauseMenu.items[1]);
		assertEquals(1, g().pauseMenu.disabledIndex);
	}

	@Test
	public void g_settingsChangeTheMenuColourAndSoundAndStoreThem() throws Exception {
		Game.frames(6);
		// Entry 2 of the system menu opens the settings, state 75.
		Game.pressUntil(Game.DOWN, () -> g().pauseMenu.selected == 2);
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> GameUtil.gameState == 75, 30));
		Game.frames(6);
		Game.press(Game.DOWN);
		// the first sideways press changes the row under the cursor, 红
		int red = GameUtil.redLevel;
		Game.game.keyPressed(Game.RIGHT);
		Game.frames(5);
		Game.game.keyReleased(Game.RIGHT);
		assertEquals(1, g().optionsMenu.selected);
		assertTrue("the red slider moves", GameUtil.redLevel > red);
		// packedColor holds red in bits 16 to 23, so shifting right by 16 and masking with 0xff
		// gives back redLevel.
		assertEquals("the menu bar takes the colour", GameUtil.redLevel, GameUtil.packedColor >>> 16 & 0xff);
		int sound = GameUtil.settingsData[0];
		// Row 4 toggles the sound: settingsData[0] flips between 0 and 1, so 1 - sound is the
		// value expected after 5.
		Game.pressUntil(Game.DOWN, () -> g().optionsMenu.selected == 4);
		Game.press(Game.FIVE);
		assertEquals(1 - sound, GameUtil.settingsData[0]);
		Game.press(Game.RSK);
		assertEquals(18, GameUtil.gameState);
		// Leaving the settings with the right soft key has written record 1 of the ST store: byte
		// 0 holds the sound, and byte 3 holds the red level, read unsigned with & 0xff.
		RecordStore st = RecordStore.openRecordStore("ST", false);
		byte[] stored = st.getRecord(1);
		st.closeRecordStore();
		assertEquals(1 - sound, stored[0]);
		assertEquals(GameUtil.redLevel, stored[3] & 0xff);
	}

	@Test
	public void h_savingInSlotTwoListsItsDateAndText() {
		// Gold is set to 123 before saving, so the load tests can tell a restored game from one
		// that was changed afterwards.
		g().gold = 123;
		Game.pressUntil(Game.UP, () -> g().pauseMenu.selected == 0);
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> GameUtil.gameState == 99, 30));
		// One press of down selects the second slot, which is selectedSaveSlot 1.
		Game.press(Game.DOWN);
		assertEquals(1, g().selectedSaveSlot);
		Game.press(Game.FIRE);
		assertTrue(Game.until(() -> GameUtil.gameState == 14, 30));
		assertEquals("游戏已保存", String.join("", GameUtil.messageBoxLines));
		Game.until(() -> GameUtil.gameState == 11, 200);
		// loadSlots refreshes saveInfo and saveTimes; slot index 1 must now hold the map name 新手村
		// and a time text ending in 日.
		g().loadSlots();
		assertEquals("新手村", g().saveInfo[1]);
		assertTrue(g().saveTimes[1].endsWith("日"));
	}

	// loads slot 2 from the load screen that is open
	static void loadSlotTwo() {
		Game.frames(5);
		// Moves to slot index 1 and confirms it. It then waits for the loading screen, state 9,
		// and then up to 400 frames for the map to be ready.
		Game.pressUntil(Game.DOWN, () -> g().selectedSaveSlot == 1);
		Game.press(Game.FIRE);
		assertTrue("the loading screen", Game.until(() -> GameUtil.gameState == 9, 100));
		assertTrue(Game.until(() -> GameUtil.gameState == 11 && g().scriptState == 5, 400));
	}

	@Test
	public void i_loadingFromTheSystemMenuRestoresTheGame() {
		// Position, gold and the sword are all changed after saving, so finding the saved values
		// again proves they came from slot two.
		int x = GameUtil.hero.mapX, y = GameUtil.hero.mapY;
		Game.walk(Game.RIGHT, 6);
		g().gold = 0;
		g().inventoryCounts[2] = 0;
		Game.press(Game.RSK);
		assertTrue(Game.until(() -> GameUtil.gameState == 18, 30));
		Game.frames(6);
		Game.press(Game.DOWN);
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> GameUtil.gameState == 98, 30));
		loadSlotTwo();
		assertEquals(x, GameUtil.hero.mapX);
		assertEquals(y, GameUtil.hero.mapY);
		assertEquals(123, g().gold);
		assertEquals(1, g().inventoryCounts[2]);
		// box0 still reads 1 after loading, so the opened chest's flag is part of the save.
		assertEquals("the chest stays open", 1, g().valueOfName("box0"));
	}

	@Test
	public void j_returningToTheTitleAndLoadingFromThere() {
		int x = GameUtil.hero.mapX;
		Game.press(Game.RSK);
		assertTrue(Game.until(() -> GameUtil.gameState == 18, 30));
		Game.frames(6);
		// Entry 3 returns to the title. There, TitleTest.choose(1) picks Continue, which opens the
		// load screen, state 97.
		Game.pressUntil(Game.DOWN, () -> g().pauseMenu.selected == 3);
		Game.press(Game.FIVE);
		assertTrue(Game.until(() -> GameUtil.gameState == 101, 60));
		TitleTest.choose(1);
		assertEquals(97, GameUtil.gameState);
		loadSlotTwo();
		assertEquals(x, GameUtil.hero.mapX);
		assertEquals(123, g().gold);
	}
}
