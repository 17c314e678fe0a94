/*
 * Checks Bubble on a 320×470 canvas with a 48 px square bitmap, run under Robolectric so Bitmap
 * works. The first test falls in each direction and then keeps falling until y stops growing,
 * which only a restart at -48 can cause. The second flees a touch until the bubble leaves and
 * restarts.
 */
package best.live_wallpapers.xperia_z1_Z2_live_wallpaper_2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BubbleTest {
	private final Bubble bubble = new Bubble(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888), 470, 320);

	private void assertStartedAtTop() {
		assertEquals(-48, bubble.getY(), 0);
		assertTrue(bubble.getX() >= 0 && bubble.getX() <= 320 - 48);
		assertFalse(bubble.isTouched());
	}

	@Test
	public void fallsDriftingAsTheDirectionSaysAndStartsAgainAtTheTop() {
		for (int direction = 0; direction < 3; direction++) {
			float x = bubble.getX(), y = bubble.getY();
			bubble.handleFalling(direction);
			assertTrue(bubble.getY() > y);
			// The expected sign of the x change is 0 for straight down, -1 for left and 1 for
			// right.
			assertEquals(direction == 0 ? 0 : direction == 1 ? -1 : 1, Math.signum(bubble.getX() - x), 0);
		}
		float y;
		do {
			y = bubble.getY();
			bubble.handleFalling(0);
		} while (bubble.getY() > y);
		assertStartedAtTop();
	}

	@Test
	public void touchedBubbleStartsAgainAtTheTopOnceItLeavesTheCanvas() {
		bubble.handleFalling(0);
		bubble.setTouched(true);
		for (int i = 0; i < 10 && bubble.isTouched(); i++) {
			// The touch is 6 px right of and 10 px below the 24,24 centre, so each call moves the
			// bubble up and to the left. The restart clears touched, which ends the loop.
			bubble.handleTouched(bubble.getX() + 30, bubble.getY() + 34);
		}
		assertStartedAtTop();
	}
}
