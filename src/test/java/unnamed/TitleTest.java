/*
 * Checks the title screen that follows the logo, in name order on one started game. It first
 * checks the opening animation, then chooses Help, Credits, About, Continue and Exit in turn, each
 * test leaving the title ready for the next. A listener on the emulator's Message class collects
 * the texts it reports, so the About test can read the page request that About produces.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The logo, the title screen and its six entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	/**
	 * Filled by the listener added in start; only d reads it.
	 */
	static final List<String> messages = new ArrayList<String>();

	@BeforeClass
	public static void start() {
		Message.addListener((level, title, text, e) -> messages.add(text));
		Game.start();
	}

	// moves the title cursor to entry n and confirms it
	static void choose(int n) {
		// Waits for the opening animation to end, moves down until titleCursor is n, and lets the
		// slide finish, so 5 confirms the entry that is shown.
		Game.until(() -> !Game.game.menuOpening, 200);
		Game.pressUntil(Game.DOWN, () -> Game.game.titleCursor == n);
		Game.until(() -> !Game.game.menuSliding, 100);
		Game.press(Game.FIVE);
	}

	@Test
	public void a_logoLeadsToTitleWithOpeningAnimation() {
		assertEquals(101, GameUtil.gameState);
		assertTrue("the opening animation plays", Game.game.menuOpening);
		assertTrue("and ends", Game.until(() -> !Game.game.menuOpening, 200));
	}

	@Test
	public void b_helpPageScrollsAndSoftKeyReturns() {
		choose(2);
		assertEquals(102, GameUtil.gameState);
		SelectionGrid page = Game.game.aboutPage;
		assertTrue(page.titleLines == null && page.items[1].length() > 0);
		Game.frames(30);
		// Counts as scrolling if either the pixel offset or the row has moved after 30 frames.
		assertTrue("the help text scrolls", page.scrollPixel > 0 || page.scrollRow > 0);
		Game.press(Game.RSK);
		assertEquals(101, GameUtil.gameState);
	}

	@Test
	public void c_creditsShowTheCreditsText() {
		choose(3);
		assertEquals(102, GameUtil.gameState);
		assertTrue(String.join("", Game.game.aboutPage.items).contains("版本号"));
		Game.press(Game.RSK);
	}

	@Test
	public void d_aboutOpensTheSite() {
		choose(4);
		// About reports its page through Message, so the collected texts must include the address.
		Game.until(() -> !messages.isEmpty(), 50);
		assertTrue(messages.toString(), messages.toString().contains("http://game-site.example/"));
		assertEquals(101, GameUtil.gameState);
	}

	@Test
	public void e_continueOpensTheLoadScreen() {
		choose(1);
		assertEquals(97, GameUtil.gameState);
		Game.press(Game.RSK);
		assertEquals(101, GameUtil.gameState);
	}

	@Test
	public void f_exitEndsTheMidlet() {
		choose(5);
		// After Exit, the emulator's current MIDlet is no longer this game's instance.
		assertNotSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
