/*
 * Particle state lives in parallel arrays indexed by slot. setParticle fills a slot, update
 * advances every live slot once per tick and raises finished when none is left, and draw paints
 * all live slots with one shared frame chosen from age. A slot whose life is zero or less is
 * skipped by both update and draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Particle layer: each particle starts at (x, y), moves by (vx, vy) on every update and lives for
 * a number of updates, drawn with the frames first..last in turn.
 */
public class Animator {
	public boolean finished;
	private Image[] frames;
	private int first;
	private int last;
	private int[] x;
	private int[] y;
	private int[] vx;
	private int[] vy;
	private int[] life;
	private int age;
	private int offsetX;
	private int offsetY;

	// the third argument tells ambient particles (0) from bursts (1); both move the same way
	public Animator(Image[] frames, int count, int mode) {
		this(count);
		this.frames = frames;
		last = frames.length - 1;
	}

	// a strip of square frames
	public Animator(Image strip, int count, int mode) {
		this(GameConfig.splitImage(strip, strip.getHeight(), strip.getHeight(), -1), count, mode);
	}

	public Animator(int count) {
		x = new int[count];
		y = new int[count];
		vx = new int[count];
		vy = new int[count];
		life = new int[count];
	}

	public void setParticle(int i, int px, int py, int dx, int dy, int lifetime) {
		x[i] = px;
		y[i] = py;
		vx[i] = dx;
		vy[i] = dy;
		life[i] = lifetime;
	}

	public void setFrameRange(int from, int to) {
		// With no frames, as after the count-only constructor, the range clamps to 0..0, and draw
		// still returns early.
		int max = frames == null ? 0 : frames.length - 1;
		first = Math.min(from, max);
		last = Math.min(to, max);
	}

	public void setOffset(int dx, int dy) {
		offsetX = dx;
		offsetY = dy;
	}

	public void update() {
		boolean alive = false;
		for (int i = 0; i < life.length; i++) {
			if (life[i] > 0) {
				x[i] += vx[i];
				y[i] += vy[i];
				life[i]--;
				alive |= life[i] > 0;
			}
		}
		age++;
		// A slot whose life reaches 0 on this update no longer counts, so lifetime 3 moves it
		// three times and sets finished on the third update.
		finished = !alive;
	}

	public void draw(Graphics g) {
		if (frames == null)
			return;
		// The frame cycles through first..last by tick count: first 2, last 4 and age 7 give 2 + 7
		// % 3 = frame 3.
		Image frame = frames[first + age % (last - first + 1)];
		for (int i = 0; i < life.length; i++)
			if (life[i] > 0)
				GameConfig.drawImage(g, frame, x[i] + offsetX, y[i] + offsetY);
	}
}
