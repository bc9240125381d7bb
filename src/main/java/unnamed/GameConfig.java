/*
 * One canvas instance fills the static screen fields when it is built, and other classes read them
 * and the static colour, font and transform settings directly. The helpers all draw from the
 * top-left corner, using a Graphics the caller passes in.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas base of the game: screen geometry, fonts, colours and the static drawing helpers that
 * GameUtil, SelectionGrid and WeatherEffect share.
 */
public abstract class GameConfig extends Canvas {
	public static int screenWidth;
	public static int screenHeight;
	// top-left of the centred 128 by 128 status panel
	public static int panelX;
	public static int panelY;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// width of the help and credits text box
	public static int wrapWidth;
	// transform of the enemy-side copy of a spell image
	public static int mirrorTransform = Sprite.TRANS_MIRROR;
	// transforms of the top-right, bottom-right and bottom-left corners of the torch window
	public static int topRightTransform = Sprite.TRANS_MIRROR;
	public static int bottomRightTransform = Sprite.TRANS_ROT180;
	public static int bottomLeftTransform = Sprite.TRANS_MIRROR_ROT180;
	public static int clearColor;
	public static boolean radarOn = true;
	public static boolean fbgEnabled = true;
	public static int highlightColor = 0xffff00;
	public static int normalColor = 0xffffff;
	// last line of a grid: success (lastItemColorMode -1) and failure (lastItemColorMode 1)
	public static int successColor = 0x00ff00;
	public static int failureColor = 0xff0000;

	protected GameConfig() {
		// Size is read after switching to full screen, so the fields measure the whole display; a
		// 176-wide screen gives wrapWidth 152.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		wrapWidth = screenWidth - 24;
	}

	public static void drawImage(Graphics g, Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Cuts a sheet into cellW by cellH cells, row by row; sel >= 0 keeps only cell sel.
	 */
	public static Image[] splitImage(Image src, int cellW, int cellH, int sel) {
		// Leftover pixels that don't fill a whole cell are dropped. A 64 by 40 sheet of 16 by 16
		// cells has 4 columns and 8 cells, and sel 5 is cut at (16, 16).
		int cols = src.getWidth() / cellW, n = cols * (src.getHeight() / cellH);
		if (sel >= 0)
			return new Image[] {Image.createImage(src, sel % cols * cellW, sel / cols * cellH, cellW, cellH, Sprite.TRANS_NONE)};
		Image[] cells = new Image[n];
		for (int i = 0; i < n; i++)
			cells[i] = Image.createImage(src, i % cols * cellW, i / cols * cellH, cellW, cellH, Sprite.TRANS_NONE);
		return cells;
	}

	/**
	 * Blends an ARGB colour over the rectangle, one row at a time; every caller passes false last.
	 */
	public static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h, boolean flag) {
		// An empty or negative size draws nothing; a negative width would otherwise fail to
		// allocate the row.
		if (w <= 0 || h <= 0)
			return;
		// One row of pixels is built once and drawn h times with alpha processing on.
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
			row[i] = argb;
		for (int j = 0; j < h; j++)
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
	}

	/**
	 * Draws text from a glyph strip holding 0-9 then '/', each charW wide, gap pixels apart.
	 */
	public static void drawNumber(Graphics g, Image strip, String text, int x, int y, int charW, int gap) {
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Any other character gives a cell outside 0..10 and is skipped, but it still takes
			// its slot, since the position uses i. In "12/30" with charW 6 and gap 1, the slash
			// comes from strip x 60 and lands at x + 14.
			int cell = ch == '/' ? 10 : ch - '0';
			if (cell < 0 || cell > 10 || (cell + 1) * charW > strip.getWidth())
				continue;
			g.drawRegion(strip, cell * charW, 0, charW, strip.getHeight(), Sprite.TRANS_NONE, x + i * (charW + gap), y,
					Graphics.TOP | Graphics.LEFT);
		}
	}
}
