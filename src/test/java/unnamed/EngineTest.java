/*
 * Each check goes through the running canvas of one new game. Loaders and wrapping are called
 * directly, while the effect and sprite checks run frames and read the results.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules of the engine classes that the jobs rest on, through the game's own use of them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest {
	@BeforeClass
	public static void start() {
		Game.start();
		Game.newGame();
	}

	@Test
	public void a_theLoadersAnswerAnAbsentEntryWithNullAndTheMainPakBacksUpTheMapPak() {
		assertNull(GameUtil.resourceLoader.loadImage("/none.i"));
		assertNull(GameUtil.levelLoader.readText("/none.s"));
		assertTrue(GameUtil.levelLoader.indexOf(null) < 0);
		assertTrue("scripts of the main pak run from the map pak's loader", GameUtil.levelLoader.indexOf("/end.s") < 0
				&& GameUtil.resourceLoader.readText("/end.s").startsWith("\r\n4"));
		assertTrue("a text ends where its bytes end", GameUtil.resourceLoader.readText("/end.s").endsWith("\r\n"));
	}

	@Test
	public void b_longTextIsWrappedPastTheListsFirstCapacity() {
		StringBuffer text = new StringBuffer("line0");
		for (int i = 1; i < 150; i++)
			text.append('\n').append("line").append(i);
		String[] lines = GameUtil.wrapText(text.toString(), 200);
		assertEquals(150, lines.length);
		assertEquals("line149", lines[149]);
	}

	@Test
	public void c_aFinishedEffectLeavesTheEffectLayer() {
		Animator burst = new Animator(new Image[] {Image.createImage(2, 2)}, 1, 1);
		// One particle of lifetime 3 finishes on its third update, and the game must then drop the
		// effect from activeEffects.
		burst.setParticle(0, 10, 10, 1, 1, 3);
		Game.game.activeEffects.add(burst);
		assertTrue(Game.until(() -> burst.finished, 20));
		assertTrue(Game.until(() -> Game.game.activeEffects.size() == 0, 20));
	}

	// the colour of the screen pixel at the hero's top left, as painted
	static int heroPixel() {
		// A full paint goes into an off-screen image, which is read 8 pixels into the hero on both
		// axes with alpha masked off.
		Image screen = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
		Game.game.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, GameUtil.hero.mapX + GameUtil.mapOffsetX + 8, GameUtil.hero.mapY + GameUtil.mapOffsetY + 8,
				1, 1);
		return pixel[0] & 0xffffff;
	}

	@Test
	public void d_theHeroIsDrawnOnlyWhileVisibleAndNotOnABlinkFrame() {
		// These are the colours this test expects at that pixel with the hero drawn and without
		// him.
		int hero = 0x3c5ac8, floor = 0x5a8c3c;
		assertEquals(hero, heroPixel());
		GameUtil.hero.visible = false;
		assertEquals(floor, heroPixel());
		GameUtil.hero.visible = true;
		// blink(1) skips the next paint and draws the one after, so the two reads differ.
		GameUtil.hero.blink(1);
		assertEquals(floor, heroPixel());
		assertEquals(hero, heroPixel());
	}

	@Test
	public void e_theRegistrationCheckRefusesAndGoesBackToTheTitle() {
		// Confirming the prompt with 5 must land on the title state, 101.
		Game.game.setScrollText("请输入注册码", 5);
		Game.press(Game.FIVE);
		assertEquals(101, GameUtil.gameState);
	}
}
