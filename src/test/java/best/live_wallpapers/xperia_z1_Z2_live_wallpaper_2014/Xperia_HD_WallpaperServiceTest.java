/*
 * Drives the real wallpaper engine under Robolectric with native graphics, so drawn pixels can be
 * read back from the bitmap behind ScreenHolder. start() builds the service and engine, puts the
 * holder in place and runs the first frame; frames() advances the main looper so the posted frame
 * callbacks run. The tests read the engine's private state (myleafList, count, mParticleList,
 * mRecycleList, amount and others) by reflection. They change settings through the default shared
 * preferences and touch through onTouchEvent.
 */
package best.live_wallpapers.xperia_z1_Z2_live_wallpaper_2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Xperia_HD_WallpaperServiceTest {
	private static final int BG2 = Color.rgb(80, 30, 110);
	private static final int BG4 = Color.rgb(120, 20, 30);
	private static final int GREEN = Color.rgb(40, 200, 60);
	/**
	 * The tests treat the bubble bitmap as 48 px square. This value finds a centre, and -2 *
	 * HALF_BUBBLE is a bubble's restart height.
	 */
	private static final int HALF_BUBBLE = 24;

	/** The system's part: a surface of the display's size that the engine locks and draws on. */
	static class ScreenHolder extends BaseSurfaceHolder {
		final Bitmap screen;
		/**
		 * The number of upcoming lockCanvas calls that return null.
		 */
		int failedLocks;

		ScreenHolder(DisplayMetrics dm) {
			screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas() {
			// Post-decrement: with failedLocks = 1, only the next call fails.
			return failedLocks-- > 0 ? null : new Canvas(screen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}

		@Override
		public void onUpdateSurface() {
		}

		@Override
		public void onRelayoutContainer() {
		}

		@Override
		public boolean onAllowLockCanvas() {
			return true;
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}
	}

	private Xperia_HD_WallpaperService service;
	private WallpaperService.Engine engine;
	private ScreenHolder holder;
	private SharedPreferences pref;

	/** Creates the service and its engine as the system does, gives it a surface and draws one frame. */
	private void start() {
		service = Robolectric.setupService(Xperia_HD_WallpaperService.class);
		pref = PreferenceManager.getDefaultSharedPreferences(service);
		engine = service.onCreateEngine();
		holder = new ScreenHolder(service.getResources().getDisplayMetrics());
		// Makes the engine's own holder lookups reach this ScreenHolder. It must be set before
		// onCreate and onSurfaceCreated.
		ReflectionHelpers.setField(engine, "mSurfaceHolder", holder);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs n more frames at the engine's default delay of 20 ms. */
	private void frames(int n) {
		// Example: frames(9) advances 180 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L * n));
	}

	private List<Bubble> bubbles() {
		return ReflectionHelpers.getField(engine, "myleafList");
	}

	private int frameCount() {
		return ReflectionHelpers.getField(engine, "count");
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, with no meta state.
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private boolean screenHas(int color) {
		for (int x = 0; x < holder.screen.getWidth(); x++) {
			for (int y = 0; y < holder.screen.getHeight(); y++) {
				// Needs an exact ARGB match, alpha included.
				if (holder.screen.getPixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void framesDrawBackgroundAndFallingBubbles() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("leaf_number", "2").commit();
		start();
		assertEquals(1, bubbles().size());
		assertEquals(BG2, holder.screen.getPixel(0, holder.screen.getHeight() - 1));
		frames(9);
		assertEquals(2, bubbles().size());
		frames(600);
		// The list keeps growing past leaf_number; the loop below checks that only the first two
		// move.
		assertEquals(101, bubbles().size());
		assertTrue(screenHas(GREEN));
		// only the first leaf_number bubbles move; the others wait above the top edge
		for (Bubble b : bubbles().subList(2, 101)) {
			// A bubble that has never moved still sits at the restart height of -height.
			assertEquals(-b.getBitmap().getHeight(), b.getY(), 0);
		}
	}

	@Test
	@Config(qualifiers = "w480dp")
	public void offsetsChangedShiftsTheBackground() {
		start();
		// the 720 px background, shifted left by one display width, leaves the right edge empty
		assertEquals(0, holder.screen.getPixel(479, 0));
		// xOffset 1 with step 0.5 is the last of three pages, at xPixels -480. One frame redraws
		// with the new shift.
		engine.onOffsetsChanged(1, 0, 0.5f, 0, -480, 0);
		frames(1);
		assertEquals(BG2, holder.screen.getPixel(479, 0));
	}

	@Test
	public void touchAddsTwoSparklesThatFlyOffAndAreReused() {
		start();
		// These are the engine's live lists, so the later asserts see its changes.
		List<Xperia_HD_Sparkle_effect> particles = ReflectionHelpers.getField(engine, "mParticleList");
		List<Xperia_HD_Sparkle_effect> recycled = ReflectionHelpers.getField(engine, "mRecycleList");
		touch(MotionEvent.ACTION_DOWN, 160, 200);
		assertEquals(2, particles.size());
		// A copy of the objects themselves, to prove reuse later.
		List<Xperia_HD_Sparkle_effect> first = new ArrayList<>(particles);
		frames(1);
		// Any of four colours counts, because each sparkle's color index is random.
		assertTrue(screenHas(Color.rgb(255, 220, 0)) || screenHas(Color.rgb(0, 230, 255))
				|| screenHas(Color.rgb(255, 80, 200)) || screenHas(Color.WHITE));
		frames(200);
		// Sparkles that have left are moved from the particle list to the recycle list.
		assertEquals(0, particles.size());
		assertEquals(2, recycled.size());
		// ACTION_MOVE also spawns two sparkles. It takes the recycled objects and runs init on
		// them at the touch point.
		touch(MotionEvent.ACTION_MOVE, 100, 100);
		assertEquals(0, recycled.size());
		assertTrue(particles.containsAll(first));
		for (Xperia_HD_Sparkle_effect p : particles) {
			// This is checked before any frame, so the sparkles have not moved yet.
			assertEquals(100, p.x);
			assertEquals(100, p.y);
		}
	}

	@Test
	public void touchOnABubblePushesItAwayWhileOthersKeepFalling() {
		start();
		frames(600);
		List<Bubble> shown = bubbles().subList(0, 50);
		Bubble hit = null;
		for (Bubble b : shown) {
			float cx = b.getX() + HALF_BUBBLE, cy = b.getY() + HALF_BUBBLE;
			// Picks a bubble whose centre is well inside the screen, so a touch near it lands on
			// the surface. The test assumes one exists among the 50.
			if (cx > 100 && cx < 220 && cy > 100 && cy < 370) {
				hit = b;
				break;
			}
		}
		// 5 px right of and 20 px below the centre, inside the bitmap.
		float touchX = hit.getX() + 29, touchY = hit.getY() + 44;
		float[] before = new float[50];
		for (int i = 0; i < 50; i++) {
			before[i] = shown.get(i).getY();
		}
		touch(MotionEvent.ACTION_DOWN, touchX, touchY);
		// The touch marks the bubble at once, before any frame runs.
		assertTrue(hit.isTouched());
		frames(1);
		// its centre was 20 px above the touch; falling would bring it nearer, fleeing takes it higher
		assertTrue(hit.getY() + HALF_BUBBLE < touchY - 20);
		int falling = 0;
		for (int i = 0; i < 50; i++) {
			Bubble b = shown.get(i);
			if (!b.isTouched()) {
				falling++;
				// Every other bubble either fell or has just restarted at -48.
				assertTrue(b.getY() > before[i] || b.getY() == -2 * HALF_BUBBLE);
			}
		}
		assertTrue(falling > 0);
	}

	@Test
	public void touchPlaysTheDropSoundOnlyWhenSoundIsOn() {
		start();
		Uri drop = Uri.parse("android.resource://" + service.getPackageName() + "/" + R.raw.xperia_hd_water_drop);
		// Registers a 200 ms clip for the drop sound's URI so the shadow player can prepare and
		// play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service, drop), new ShadowMediaPlayer.MediaInfo(200, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		// With the default setting, a touch creates no player.
		assertTrue(players.isEmpty());
		// The value "0" turns sound on, as the soundplay check below also shows.
		pref.edit().putString("sound", "0").commit();
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void settingsChangesReachTheRunningEngine() {
		start();
		frames(20);
		pref.edit().putString("leaf_falling_speed", "40").putString("leaf_number", "7")
				.putString("leaf_moving_direction", "2").putString("sound", "0").commit();
		// Read after commit, so the new frame delay already applies.
		int count = frameCount();
		frames(20);
		// 20 frames' worth is 400 ms, and at a 40 ms delay that is 10 frames.
		assertEquals(count + 10, frameCount());
		assertEquals(7, (int) ReflectionHelpers.getField(engine, "amount"));
		assertEquals(2, (int) ReflectionHelpers.getField(engine, "movingDirection"));
		assertTrue(ReflectionHelpers.<Boolean>getField(engine, "soundplay"));
		assertFalse(bubbles().isEmpty());
		pref.edit().putString("love_color", "1").commit();
		// The commit alone empties the list, without waiting for a frame.
		assertTrue(bubbles().isEmpty());
	}

	@Test
	public void destroyedSurfaceStopsTheFramesAndANewSurfaceDrawsBubblesAgain() {
		start();
		frames(5);
		engine.onSurfaceDestroyed(holder);
		int count = frameCount();
		frames(50);
		// No frame runs while the surface is gone.
		assertEquals(count, frameCount());
		// Cleared to transparent, so GREEN afterwards can only come from new drawing.
		holder.screen.eraseColor(0);
		engine.onSurfaceCreated(holder);
		frames(50);
		assertTrue(screenHas(GREEN));
	}

	@Test
	public void aFrameThatCannotLockTheSurfaceLeavesTheNextFramesRunning() {
		start();
		holder.failedLocks = 1;
		int count = frameCount();
		frames(10);
		// Leaves slack around the frame that failed.
		assertTrue(frameCount() > count + 5);
	}

	@Test
	public void settingsScreenShowsTheValuesAndStoresAChoiceThatTheEngineFollows() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("leaf_number", "101").commit();
		start();
		Xperia_HD_Settings settings = Robolectric.buildActivity(Xperia_HD_Settings.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		assertEquals(5, screen.getPreferenceCount());
		// The summary shows the value stored before the activity opened.
		assertEquals("101", screen.findPreference("leaf_number").getSummary());
		// the user opens the first preference, the background, and picks its fourth entry
		shadowOf(settings.getListView()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Entry index 3 is stored as "3", and the next frames draw BG4.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", pref.getString("paper_background", null));
		frames(2);
		assertEquals(BG4, holder.screen.getPixel(0, holder.screen.getHeight() - 1));
	}
}
