/*
 * Two local forum servers start before the game and stay up across tests. The tests run in name
 * order and share the posts they make: c's post is what d pages and e lists, and f switches the
 * game to the second server, which g then stops. The helpers open the forum menu from the map,
 * read the current Form as text and send the back command.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.Socket;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The message board against two forum stand-ins, one at each address test.jad gives. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ForumTest {
	static Process wap, net;

	static Process server(int port) throws Exception {
		// The server script runs with python3 from the working directory and shares the test's
		// console.
		Process p = new ProcessBuilder("python3", "stubs/forum_server.py", "" + port).inheritIO().start();
		// This polls the port up to 100 times, 50 ms apart, about 5 seconds in all, until the
		// server accepts.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return p;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		throw new AssertionError("no forum server on " + port);
	}

	@BeforeClass
	public static void start() throws Exception {
		wap = server(18765);
		net = server(18766);
		Game.start();
		Game.newGame();
	}

	@AfterClass
	public static void stop() {
		wap.destroy();
		net.destroy();
	}

	static GameUtil g() {
		return Game.game;
	}

	// key 0 on the map opens the forum menu; picks entry n
	static void forum(int n) {
		Game.press('0');
		assertEquals(60, GameUtil.gameState);
		Game.frames(6);
		Game.pressUntil(Game.DOWN, () -> g().forumMenu.selected == n);
		Game.press(Game.FIVE);
	}

	static String form() {
		assertTrue(Game.until(() -> GameMidlet.display.getCurrent() instanceof Form, 100));
		Form f = (Form) GameMidlet.display.getCurrent();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < f.size(); i++)
			if (f.get(i) instanceof StringItem)
				text.append(((StringItem) f.get(i)).getText());
		return text.toString();
	}

	static void back() {
		g().commandAction(g().backCommand, GameMidlet.display.getCurrent());
		assertTrue(Game.until(() -> GameMidlet.display.getCurrent() == g() && GameUtil.gameState == 11, 50));
	}

	@Test
	public void a_theAnnouncementShows() {
		forum(0);
		assertTrue(Game.until(() -> String.join("", GameUtil.messageBoxLines).startsWith("欢迎来到游戏论坛"), 100));
		assertTrue(Game.until(() -> GameUtil.gameState == 11, 200));
	}

	@Test
	public void b_aPostWithAnEmptyFieldIsRefused() {
		forum(2);
		form();
		// Only the author is filled, so the empty message must raise the alert.
		g().authorField.setString("张三");
		g().commandAction(g().sendCommand, GameMidlet.display.getCurrent());
		assertTrue(Game.until(() -> GameMidlet.display.getCurrent() instanceof Alert, 20));
		assertEquals("请将内容填写完整！", ((Alert) GameMidlet.display.getCurrent()).getString());
	}

	@Test
	public void c_aChinesePostIsSentAndThenListed() {
		// The alert from b returns to the same post form, which this test fills further.
		Game.until(() -> GameMidlet.display.getCurrent() instanceof Form, 200);
		// The space and the Chinese text go out through Controller's UTF-8 escaping.
		g().messageField.setString("大家好 我是新来的");
		g().commandAction(g().sendCommand, GameMidlet.display.getCurrent());
		assertTrue(Game.until(() -> String.join("", GameUtil.messageBoxLines).equals("消息发送成功！"), 100));
		assertTrue(Game.until(() -> GameUtil.gameState == 11, 200));
		forum(1);
		// Newlines are dropped before comparing: author, message, then the separator line.
		assertEquals("张三大家好 我是新来的------------------------", form().replace("\n", ""));
	}

	@Test
	public void d_thePagesTurn() {
		g().commandAction(g().nextPageCommand, GameMidlet.display.getCurrent());
		assertTrue(Game.until(() -> form().contains("没有更多留言"), 100));
		g().commandAction(g().prevPageCommand, GameMidlet.display.getCurrent());
		assertTrue(Game.until(() -> form().contains("张三"), 100));
		back();
	}

	@Test
	public void e_theHighlightsListAndItsPages() throws Exception {
		for (int i = 1; i <= 5; i++)
			new java.net.URL("http://127.0.0.1:18765/jhxq/RC?c=sendMSG&j=8&uname=p" + i + "&msg=m").openStream().close();
		forum(3);
		assertTrue(form().startsWith("张三\n大家好"));
		g().commandAction(g().nextPageCommand, GameMidlet.display.getCurrent());
		assertTrue("page 2 of the highlights, oldest first", Game.until(() -> form().startsWith("p5"), 100));
		back();
	}

	@Test
	public void f_theNetworkChoiceSwitchesTheAddress() {
		forum(4);
		assertEquals(61, GameUtil.gameState);
		Game.frames(6);
		// DOWN picks the second address; the mode becomes 1 and the forum menu comes back.
		Game.press(Game.DOWN);
		Game.press(Game.FIVE);
		assertEquals(1, g().connectionMode);
		assertEquals(60, GameUtil.gameState);
		// The right soft key returns to the map, where forum(1) opens the menu again.
		Game.press(Game.RSK);
		forum(1);
		assertTrue("the other server has no posts", form().contains("没有更多留言"));
		back();
	}

	@Test
	public void g_withTheServerStoppedTheConnectionFails() throws Exception {
		// The game now uses the second server, so stopping it makes the next request fail; waitFor
		// holds until that process has exited.
		net.destroy();
		net.waitFor();
		forum(0);
		assertTrue(Game.until(() -> String.join("", GameUtil.messageBoxLines).equals("连接失败，请重试！"), 100));
		Game.frames(10);
		// Ten frames on, the failure screen (14) still shows, before the map returns.
		assertEquals("the failure shows", 14, GameUtil.gameState);
		assertTrue("then the map", Game.until(() -> GameUtil.gameState == 11, 200));
	}
}
