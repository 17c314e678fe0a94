/*
 * Models one sprite that starts just above the top edge at a random column and speed. Each frame
 * the caller moves it one of two ways: handleFalling drops it and may drift it sideways, and
 * handleTouched pushes it away from a touch point. Both ways share x, y and speed. As soon as the
 * bitmap's whole box is past an edge, either way sends the bubble back to the top and clears
 * touched. The bubble never sets touched itself, so the caller's setTouched chooses which movement
 * runs.
 */
package best.live_wallpapers.xperia_z1_Z2_live_wallpaper_2014;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * A bubble that falls from above the top edge and, once touched, flees from the touch until it
 * leaves the canvas.
 */
public class Bubble {
	/**
	 * Pixels moved per handleTouched call, whatever the distance to the touch, because the
	 * direction vector is normalised first.
	 */
	private static final int FLEE_STEP = 12;
	private Bitmap bitmap;
	private int heightOfCanvas;
	private int widthOfCanvas;
	private float x;
	private float y;
	private int speed;
	private boolean touched;
	private static final Random rand = new Random();

	public Bubble(Bitmap bitmap, int heightOfCanvas, int widthOfCanvas) {
		this.bitmap = bitmap;
		this.heightOfCanvas = heightOfCanvas;
		this.widthOfCanvas = widthOfCanvas;
		startAtTop();
	}

	private void startAtTop() {
		// Keeps the bitmap fully inside horizontally. For a 320 px canvas and a 48 px bitmap, x is
		// 0 to 271. The Math.max keeps nextInt's bound positive when the bitmap is at least as
		// wide as the canvas, which pins x to 0.
		x = rand.nextInt(Math.max(1, widthOfCanvas - bitmap.getWidth()));
		y = -bitmap.getHeight();
		// Between 1 and 4 px per frame.
		speed = 1 + rand.nextInt(4);
		touched = false;
	}

	private boolean isOutOfCanvas() {
		// Only a box wholly past an edge counts as out. Because the comparison is strict, a
		// freshly restarted bubble with y + height == 0 is still inside.
		return x + bitmap.getWidth() < 0 || x > widthOfCanvas
				|| y + bitmap.getHeight() < 0 || y > heightOfCanvas;
	}

	/** direction: "0" straight down, "1" drifting left, "2" drifting right. */
	public void handleFalling(int direction) {
		y += speed;
		if (direction == 1) {
			// Sideways drift is half the fall, so speed 3 moves 1.5 px across for every 3 px down.
			x -= speed / 2.0f;
		} else if (direction == 2) {
			x += speed / 2.0f;
		}
		if (isOutOfCanvas()) {
			startAtTop();
		}
	}

	/** Moves away from the touch along the line from the touch through the centre. */
	public void handleTouched(float touchX, float touchY) {
		float dx = x + bitmap.getWidth() / 2.0f - touchX;
		float dy = y + bitmap.getHeight() / 2.0f - touchY;
		float length = (float) Math.hypot(dx, dy);
		// Example: with the touch 20 px straight below the centre, dx = 0, dy = -20 and length =
		// 20, so y drops by 12.
		x += FLEE_STEP * dx / length;
		y += FLEE_STEP * dy / length;
		if (isOutOfCanvas()) {
			startAtTop();
		}
	}

	public void drawLeaf(Canvas canvas, Paint paint) {
		canvas.drawBitmap(bitmap, x, y, paint);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}
}
