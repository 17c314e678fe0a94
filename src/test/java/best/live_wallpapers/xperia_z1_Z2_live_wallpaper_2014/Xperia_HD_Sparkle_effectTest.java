/*
 * Heads a sparkle from the centre of a 320×470 area at every whole degree and checks that it
 * leaves within 200 steps. It then checks that 225 degrees moves up and to the left.
 */
package best.live_wallpapers.xperia_z1_Z2_live_wallpaper_2014;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Xperia_HD_Sparkle_effectTest {
	@Test
	public void everyHeadingLeavesTheCanvas() {
		Xperia_HD_Sparkle_effect p = new Xperia_HD_Sparkle_effect(0, 0);
		for (int angle = 0; angle < 360; angle++) {
			p.init(160, 235, angle);
			for (int i = 0; i < 200 && p.x >= 0 && p.x <= 320 && p.y >= 0 && p.y <= 470; i++) {
				p.move();
			}
			assertTrue("angle " + angle, p.x < 0 || p.x > 320 || p.y < 0 || p.y > 470);
		}
		// At 225 degrees the step is (-4, -4).
		p.init(160, 235, 225);
		p.move();
		assertTrue(p.x < 160 && p.y < 235);
	}
}
