/*
 * Runs a live wallpaper that animates bubbles and touch sparkles over a scrolling background
 * image. The engine reads its settings from the default shared preferences when it is created, and
 * its change listener keeps them current. Once the surface exists, a handler message drives a
 * redraw loop. Each frame draws the background shifted by the launcher's page offset, moves and
 * draws the sparkles, adds a bubble every fifth frame, moves and draws the bubbles, and then
 * queues the next frame after the configured delay. Each touch spawns two sparkles and marks
 * nearby bubbles as touched, which switches them from falling to touch handling.
 */
package best.live_wallpapers.xperia_z1_Z2_live_wallpaper_2014;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

public class Xperia_HD_WallpaperService extends WallpaperService {
	/**
	 * Holds the engine from the latest onCreateEngine call; each call replaces it, and onDestroy
	 * drops it.
	 */
	private WallpaperEngine myEngine;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public Engine onCreateEngine() {
		System.out.println("Service: onCreateEngine");
		myEngine = new WallpaperEngine();
		return myEngine;
	}

	@Override
	public void onDestroy() {
		myEngine = null;
		super.onDestroy();
	}

	private class WallpaperEngine extends Engine implements GestureDetector.OnGestureListener,
			SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * Bubbles in creation order. drawPaper stores up to MAX_SIZE of them, but only the first
		 * amount are moved, drawn or hit-tested.
		 */
		private ArrayList<Bubble> myleafList;
		private Bitmap bubbleBitmap;
		private int heightOfCanvas;
		private int widthOfCanvas;
		private Paint paint;
		/**
		 * Frame counter. It starts at -1 so that the first frame is frame 0 and gets a bubble.
		 */
		private int count;
		private Random rand;
		/**
		 * Delay in milliseconds between frames, parsed from the speed setting; the default "20"
		 * allows at most about 50 frames a second.
		 */
		private int interval;
		private int amount;
		private int movingDirection;
		private GestureDetector detector;
		/**
		 * Last down position, set in onDown and handed to touched bubbles; it stays -1 until the
		 * first touch.
		 */
		private float touchX;
		private float touchY;
		private static final int DRAW_MSG = 0;
		private String loveColorFlag;
		private String backgroundFlag;
		private Bitmap currentBackgroundBitmap;
		private boolean soundplay;
		private int mDisplayWidth;// 屏幕宽
		private int mDisplayHeight;// 屏幕高
		private static final int MAX_SIZE = 101;
		private float bgX = 0;
		private ArrayList<Xperia_HD_Sparkle_effect> mParticleList = new ArrayList<Xperia_HD_Sparkle_effect>();
		/**
		 * Sparkles that have left the screen; touches reuse them before creating new ones.
		 */
		private ArrayList<Xperia_HD_Sparkle_effect> mRecycleList = new ArrayList<Xperia_HD_Sparkle_effect>();
		/**
		 * Sparkle images, indexed by each sparkle's color field.
		 */
		private Bitmap[] mImage = new Bitmap[4];

		private Point mCurPoint = new Point();
		/**
		 * Built without a looper argument, so it delivers messages on the thread that constructs
		 * the engine.
		 */
		private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case DRAW_MSG:
					try {
						drawPaper();
					} catch (NullPointerException e) {
						drawPaper();
					}
					break;

				default:
					break;
				}
			}

		};

		/**
		 * The display size is read once here; drawBackground uses the width to turn the scroll
		 * offset into pixels.
		 */
		WallpaperEngine() {
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			mDisplayWidth = dm.widthPixels;
			mDisplayHeight = dm.heightPixels;
		}

		/**
		 * Decodes the bitmaps and reads the settings but does not start drawing; the loop starts
		 * in onSurfaceCreated, once the canvas size is known. The preference listener registered
		 * here is removed in onDestroy.
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			System.out.println("Engine: onCreate");
			myleafList = new ArrayList<Bubble>();

			mImage[0] = BitmapFactory.decodeResource(
					Xperia_HD_WallpaperService.this.getResources(),
					R.drawable.sparkle_stars_xperia_hd_1);
			mImage[1] = BitmapFactory.decodeResource(
					Xperia_HD_WallpaperService.this.getResources(),
					R.drawable.sparkle_stars_xperia_hd_2);
			mImage[2] = BitmapFactory.decodeResource(
					Xperia_HD_WallpaperService.this.getResources(),
					R.drawable.sparkle_stars_xperia_hd_3);
			mImage[3] = BitmapFactory.decodeResource(
					Xperia_HD_WallpaperService.this.getResources(),
					R.drawable.sparkle_stars_xperia_hd_4);

			bubbleBitmap = BitmapFactory.decodeResource(
					Xperia_HD_WallpaperService.this.getResources(),
					R.drawable.xperia_hd_green);
			paint = new Paint();
			paint.setAntiAlias(true);
			count = -1;
			rand = new Random();
			detector = new GestureDetector(this);
			touchX = -1;
			touchY = -1;

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(Xperia_HD_WallpaperService.this);
			pref.registerOnSharedPreferenceChangeListener(this);

			// 获取设置中的速度
			String speedStr = pref.getString("leaf_falling_speed", "20");
			// 得到提花花的数量
			String amountStr = pref.getString("leaf_number", "50");
			interval = Integer.parseInt(speedStr);
			amount = Integer.parseInt(amountStr);
			// 获取落下方式
			String movingDirectionStr = pref.getString("leaf_moving_direction", "0");
			movingDirection = Integer.parseInt(movingDirectionStr);

			loveColorFlag = pref.getString("love_color", "0");
			// 获取设置中背景的值
			backgroundFlag = pref.getString("paper_background", "1");

			// Sound is on only when the stored value is "0", so the default "1" leaves it off.
			String soundplayFlag = pref.getString("sound", "1");
			if (soundplayFlag.equals("0")) {
				soundplay = true;
			} else {
				soundplay = false;
			}
			// Touch events are not delivered to an engine until this is enabled.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			System.out.println("Engine: onDestroy");
			// Pending frames are dropped first, so that no queued drawPaper runs after the bubble
			// bitmap is recycled.
			mHandler.removeMessages(DRAW_MSG);
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(Xperia_HD_WallpaperService.this);
			pref.unregisterOnSharedPreferenceChangeListener(this);
			if (bubbleBitmap != null) {
				bubbleBitmap.recycle();
				bubbleBitmap = null;
			}

			super.onDestroy();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			System.out.println("Engine: onSurfaceCreate");
			// The canvas is locked only to read its size. The background must load after
			// heightOfCanvas is set, because updateBackgroundForIndex scales to it.
			try {
				Canvas c = holder.lockCanvas();
				heightOfCanvas = c.getHeight();
				widthOfCanvas = c.getWidth();
				System.out.println("Width = " + widthOfCanvas + ", Height = "
						+ heightOfCanvas);

				updateBackgroundForIndex(backgroundFlag);
				holder.unlockCanvasAndPost(c);

				// Starts the frame loop; each drawPaper queues the one after it.
				mHandler.sendEmptyMessage(DRAW_MSG);

			} catch (Exception e) {
			}

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			System.out.println("Engine: onSurfaceDestroyed");
			// The draw loop is stopped before the background it draws is recycled. The bubbles keep
			// bubbleBitmap for the next surface, and it is recycled in onDestroy.
			mHandler.removeMessages(DRAW_MSG);
			if (currentBackgroundBitmap != null) {
				currentBackgroundBitmap.recycle();
				currentBackgroundBitmap = null;
			}

			super.onSurfaceDestroyed(holder);
		}

		/**
		 * Horizontal wallpaper offset from the launcher, from 0 on the first page to 1 on the
		 * last.
		 */
		float mOffset;

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
			mOffset = xOffset;
			System.out.println("xPixelOffset: " + xPixelOffset
					+ ", yPixelOffset: " + yPixelOffset);
			bgX = xPixelOffset;

		}

		/**
		 * Advances the frame counter, grows the bubble list and then draws one frame; the finally
		 * block unlocks the canvas whenever it was locked.
		 */
		private void drawPaper() {
			count++;
			// Wrapping at 10000, a multiple of 5, keeps the spawn rhythm: frame 9995 and the
			// wrapped frame 0 both add a bubble, five frames apart.
			if (count >= 10000) {
				count = 0;
			}
			// Because the first frame is 0, bubbles appear on frames 0, 5, 10 and so on until the
			// list holds 101.
			if (count % 5 == 0 && !(myleafList.size() >= MAX_SIZE)) {
				Bubble tempLeaf = new Bubble(bubbleBitmap, heightOfCanvas,
						widthOfCanvas);
				myleafList.add(tempLeaf);

			}
			SurfaceHolder holder = getSurfaceHolder();

			Bubble positionLeaf;
			Canvas c = null;
			try {
				c = holder.lockCanvas();

				drawBackground(c);

				// 绘制特效
				synchronized (mParticleList) {
					for (int i = 0; i < mParticleList.size(); i++) {
						Xperia_HD_Sparkle_effect p = mParticleList.get(i);
						p.move();
						c.drawBitmap(mImage[p.color], p.x - 10, p.y - 10, paint);
						// 粒子出屏幕，则清除它们
						if (p.x < 0 || p.x > widthOfCanvas || p.y < 0
								|| p.y > heightOfCanvas) {
							// Decrementing i keeps the loop on the element that slid into the
							// removed slot.
							mRecycleList.add(mParticleList.remove(i--));// 加入回收粒子
						}
					}
				}
				// With amount 50 and 101 stored bubbles, only the first 50 are updated and drawn;
				// the rest stay unchanged in the list.
				int max = Math.min(amount, myleafList.size());
				for (int i = 0; i < max; i++) {
					positionLeaf = myleafList.get(i);
					// Touched bubbles are handed the last down point; the others get the direction
					// setting.
					if (positionLeaf.isTouched()) {
						positionLeaf.handleTouched(touchX, touchY);

					} else {
						positionLeaf.handleFalling(movingDirection);
					}
					positionLeaf.drawLeaf(c, paint);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
			// The next frame is queued after each frame, also after one that failed.
			mHandler.sendEmptyMessageDelayed(DRAW_MSG, interval);

		}

		private void drawBackground(Canvas c) {
			if (currentBackgroundBitmap != null) {
				c.save();
				// For example, on a 1080-pixel display an offset of 0 shifts the image 1080 pixels
				// left, 0.5 shifts it 540, and 1 draws it at the origin.
				c.translate(mDisplayWidth * (mOffset - 1), 0);
				c.drawBitmap(currentBackgroundBitmap, 0, 0, null);
				c.restore();
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			int recycledCount;
			// Each touch event yields exactly two sparkles, reusing recycled ones first and
			// creating new ones for the shortfall. For example, with one recycled sparkle, that
			// one is reused and one new sparkle is created.
			if (mRecycleList.size() > 1) {
				recycledCount = 2;
			} else {
				recycledCount = mRecycleList.size();
			}
			for (int i = 0; i < recycledCount; i++) {
				Xperia_HD_Sparkle_effect p = mRecycleList.remove(0);
				p.init((int) event.getX(), (int) event.getY(), 225);
				mParticleList.add(p);
			}

			for (int i = 0; i < 2 - recycledCount; i++) {
				mParticleList.add(new Xperia_HD_Sparkle_effect((int) event
						.getX(), (int) event.getY()));
			}

			// The gesture detector gets the event last, so onDown runs after the sparkles have
			// been added.
			detector.onTouchEvent(event);

		}

		/**
		 * Records the touch point, plays a sound if enabled, and marks untouched bubbles near the
		 * point. Returning true lets the detector keep tracking the gesture.
		 */
		public boolean onDown(MotionEvent e) {
			touchX = e.getX();
			touchY = e.getY();

			if (soundplay) {
				MediaPlayer mp = MediaPlayer.create(getApplicationContext(),
						R.raw.xperia_hd_water_drop);
				mp.start();
				// Each touch creates its own player, which is released when its sound finishes.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
			}
			Bubble positionLeaf;
			int max = Math.min(amount, myleafList.size());
			for (int i = 0; i < max; i++) {

				positionLeaf = myleafList.get(i);
				// The hit test uses the bubble's centre, which is its position plus half its
				// bitmap size.
				float positionLeaf_x = positionLeaf.getX()
						+ positionLeaf.getBitmap().getWidth() / 2.0f;
				float positionLeaf_y = positionLeaf.getY()
						+ positionLeaf.getBitmap().getHeight() / 2.0f;

				// A bubble is hit when its centre lies within 80 pixels of the touch on both axes,
				// which makes a square area rather than a circle, and its centre x must also
				// differ from the touch x. Bubbles that are already touched are left as they are.
				if (!positionLeaf.isTouched()
						&& Math.abs(positionLeaf_x - touchX) <= 80
						&& Math.abs(positionLeaf_y - touchY) <= 80
						&& positionLeaf_x != touchX) {

					positionLeaf.setTouched(true);
				}
			}
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {

		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {

		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {

			// Each key updates only its own field. A new speed takes effect on the next scheduled
			// frame, because the delay is read when that frame is queued.
			if (key.equals("leaf_falling_speed")) {
				String speedStr = sharedPreferences.getString(key, "20");
				interval = Integer.parseInt(speedStr);
			} else if (key.equals("leaf_number")) {
				String amountStr = sharedPreferences.getString(key, "50");
				amount = Integer.parseInt(amountStr);

			} else if (key.equals("leaf_moving_direction")) {
				String movingDirectionStr = sharedPreferences.getString(key, "0");
				movingDirection = Integer.parseInt(movingDirectionStr);
			} else if (key.equals("love_color")) {
				loveColorFlag = sharedPreferences.getString(key, "0");
				// Emptying the list makes drawPaper rebuild the bubbles from scratch, one every
				// five frames.
				myleafList.removeAll(myleafList);
			} else if (key.equals("sound")) {
				String soundplayFlag = sharedPreferences.getString(key, "1");
				if (soundplayFlag.equals("0")) {
					soundplay = true;
				} else {
					soundplay = false;
				}
			} else if (key.equals("paper_background")) {
				backgroundFlag = sharedPreferences.getString(key, "1");
				// The new background is loaded at once and scaled to the current canvas height.
				updateBackgroundForIndex(backgroundFlag);
			}

		}

		/**
		 * Frees the previous background, decodes one of six images for ids "0" to "5", and scales
		 * it to the canvas height while keeping the image's own width.
		 */
		private void updateBackgroundForIndex(String id) {
			if (currentBackgroundBitmap != null
					&& !currentBackgroundBitmap.isRecycled()) {
				System.out.println("Bitmap will be recycled!");
				currentBackgroundBitmap.recycle();
				currentBackgroundBitmap = null;
			}

			Bitmap temp = null;
			if (id.equals("0")) {
				temp = BitmapFactory.decodeResource(getResources(),
						R.drawable.xperia_hd_bg1);
			} else if (id.equals("1")) {
				temp = BitmapFactory.decodeResource(getResources(),
						R.drawable.xperia_hd_bg2);
			} else if (id.equals("2")) {
				temp = BitmapFactory.decodeResource(getResources(),
						R.drawable.xperia_hd_bg3);
			} else if (id.equals("3")) {
				temp = BitmapFactory.decodeResource(getResources(),
						R.drawable.xperia_hd_bg4);
			} else if (id.equals("4")) {
				temp = BitmapFactory.decodeResource(getResources(),
						R.drawable.xperia_hd_bg5);
			} else if (id.equals("5")) {
				temp = BitmapFactory.decodeResource(getResources(),
						R.drawable.xperia_hd_bg6);
			}
			// Only the height is fitted. The width stays the image's own, and drawBackground
			// scrolls it by the offset.
			currentBackgroundBitmap = Bitmap.createScaledBitmap(temp,
					temp.getWidth(), heightOfCanvas, true);

		}
	}

}
