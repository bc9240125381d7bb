/*
 * startApp builds everything once and keeps it in static fields that the rest of the game reads.
 * exit and showAlert work only after that, through instance and display.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas and shows it. The JAD properties Forum-Wap-URL and
 * Forum-Net-URL, when present, replace the forum's two server addresses.
 */
public class GameMidlet extends MIDlet {
	public static GameMidlet instance;
	public static Display display;
	public static Displayable mainScreen;
	public static GameListener listener;

	protected void startApp() {
		// startApp runs again after a pause; returning here keeps the running canvas.
		if (instance != null)
			return;
		instance = this;
		display = Display.getDisplay(this);
		String wap = getAppProperty("Forum-Wap-URL"), net = getAppProperty("Forum-Net-URL");
		// These addresses are set before the canvas is created.
		if (wap != null)
			GameUtil.wapUrl = wap;
		if (net != null)
			GameUtil.netUrl = net;
		GameUtil canvas = new GameUtil();
		listener = canvas;
		mainScreen = canvas;
		display.setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public static void showAlert(String title, String text, Image image, AlertType type) {
		// The alert returns to whatever screen was showing when it was raised.
		display.setCurrent(new Alert(title, text, image, type), display.getCurrent());
	}
}
