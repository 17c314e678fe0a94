/*
 * Holds a sparkle's position and a fixed step per frame. init picks a random color index from 0 to
 * 3 and turns a heading in degrees into an integer step of about STEP px, and move adds that step
 * once per call. The engine can reuse an object at a new point by calling init again.
 */
package best.live_wallpapers.xperia_z1_Z2_live_wallpaper_2014;

import java.util.Random;

/**
 * A sparkle that flies from a touch point in a straight line until it leaves the canvas; color
 * picks one of the engine's four sparkle bitmaps.
 */
public class Xperia_HD_Sparkle_effect {
	private static final int STEP = 6;
	private static final Random rand = new Random();
	public int x;
	public int y;
	public int color;
	private int stepX;
	private int stepY;

	public Xperia_HD_Sparkle_effect(int x, int y) {
		init(x, y, rand.nextInt(360));
	}

	public void init(int x, int y, int angle) {
		this.x = x;
		this.y = y;
		color = rand.nextInt(4);
		// Rounding keeps at least one step of 4 px or more, so every sparkle leaves the canvas.
		stepX = (int) Math.round(STEP * Math.cos(Math.toRadians(angle)));
		stepY = (int) Math.round(STEP * Math.sin(Math.toRadians(angle)));
	}

	public void move() {
		x += stepX;
		y += stepY;
	}
}
