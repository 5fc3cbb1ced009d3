/*
 * Runs a live wallpaper that shows images from a folder chosen in preferences. Each engine builds
 * an ordered file list in refreshList, decodes the next image in nextImage and draws it scaled to
 * cover the surface in drawFrame. A Timer checks every 10 s whether the configured interval has
 * passed, and an accelerometer listener switches early on a detected shake; both paths go through
 * the synchronized switchImage. Any preference change rebuilds the list from the start, and an
 * empty or unreadable list leads to noImages, which retries every 3 s until the engine is
 * destroyed.
 */
package com.elrelia.pictureinfo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileFilter;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.xmp.renderer.XMPRenderer;
import com.jalmefen.photomate2.R;

import java.util.Timer;
import java.util.TimerTask;

public class diashowWallpaper extends WallpaperService {

	/**
	 * Holds the last engine created; an engine's onDestroy clears it only if it is still that
	 * engine.
	 */
	private WallpaperEngine engine;

	/**
	 * Minimum milliseconds between two shake-triggered switches.
	 */
	protected static final long SHAKE_TIME_DIFF = 1500;

	private Context context;

	/**
	 * Limit handed to the decoder for each wallpaper image.
	 */
	private static final int MAX_RESOLUTION_WALLPAPER = 1000000;
    /**
     * SHAKE_THRESHOLD is compared with the scaled speed in the sensor listener, and SHAKE_COUNT is
     * how many net fast readings trigger a switch.
     */
    private final int SHAKE_THRESHOLD = 200,
    		SHAKE_COUNT = 2;
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
		// Service onCreate runs before any engine is created, so engine constructors can already
		// use context.
		context = this;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}




	@Override

	public void onDestroy() {

		super.onDestroy();

	}

	@Override

	public Engine onCreateEngine() {

		engine = new WallpaperEngine();

		return engine;

	}

	class WallpaperEngine extends Engine implements

	SharedPreferences.OnSharedPreferenceChangeListener {

		private SensorManager sensorMgr;

		private boolean mVisible;

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
		}

		/**
		 * Index of the next file nextImage tries; refreshList resets it to 0.
		 */
		private int position = 0;
		private ExtendedFile[] images = null;
		/**
		 * Images decoded since the last refreshList; 0 at the end of the list means none could be
		 * shown.
		 */
		int imageCount = 0;

		private boolean switchEnabled;
		/**
		 * Switch interval in seconds, from the wallpaperTime preference.
		 */
		int timeSwitch;

		private Bitmap currentBitmap = null;
		private ExtendedFile currentFile = null;
		private Timer switchImages = null;
		boolean running = false;
		/**
		 * elapsedRealtime of the last switchImage call, and 0 until the first one.
		 */
		long lastSwitch = 0;
		/**
		 * Volatile because retry threads started by noImages read it to stop once the engine is
		 * gone.
		 */
		private volatile boolean destroyed = false;

		SensorEventListener sensorListener = new SensorEventListener() {
			private long lastUpdate;
			private long lastShake;
	        private int shakeDoing;
			
			float last_x, last_y, last_z;

			@Override
			public void onSensorChanged(SensorEvent event) {
				long curTime = System.currentTimeMillis();
				// only allow one update every 100ms.
				if ((curTime - lastUpdate) > 100) {
					long diffTime = (curTime - lastUpdate);
					lastUpdate = curTime;

					float[] val = new float[3];
					val[0] = event.values[0];
					val[1] = event.values[1];
					val[2] = event.values[2];

                    // The change in the summed axis values is divided by the elapsed milliseconds
                    // and multiplied by 10000: a sum change of 3 over 120 ms gives 250, above the
                    // threshold of 200.
                    float speed = Math.abs(val[0] + val[1] + val[2] - last_x - last_y - last_z) / diffTime * 10000;

                    // Fast readings add one and slow ones remove one, down to 0, so a switch needs
                    // two more fast readings than slow ones, and isolated jolts fade out.
                    if (speed > SHAKE_THRESHOLD) {
                        shakeDoing++;
                    } else {
                        if (shakeDoing > 0)
                            shakeDoing--;
                    }

                    if (shakeDoing >= SHAKE_COUNT) {
                        // Even with enough readings, switches stay at least 1500 ms apart; the
                        // counter is kept until that time has passed.
                        if ((curTime - lastShake) > SHAKE_TIME_DIFF) {
                            lastShake = curTime;
                            switchImage();
                            shakeDoing = 0;
                        }
                    }
					
					last_x = val[0];
					last_y = val[1];
					last_z = val[2];
				}
			}

			@Override
			public void onAccuracyChanged(Sensor arg0, int arg1) {
			}
		};

		boolean switching = false;
		Timer switchTimer = null;

		/**
		 * Dithering, filtering and antialiasing smooth the scaled bitmap on every draw.
		 */
		WallpaperEngine() {
			super();
			paint.setAlpha(255);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setAntiAlias( true );

			SharedPreferences msPrefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			refreshList(msPrefs);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {

			// Any key, including a null one, rebuilds the whole list and starts again at the first
			// file.
			refreshList(prefs);

		}

		@SuppressWarnings("deprecation")
		public synchronized void refreshList(SharedPreferences prefs) {
			Log.d("refreshList", "Start");
			
			position = 0;
			imageCount = 0;

			// Seconds as text: the default "600" is ten minutes, and a non-numeric value makes
			// parseInt throw.
			timeSwitch = Integer.parseInt(prefs.getString(
					"wallpaperTime", "600"));

			switchEnabled = prefs.getBoolean(
					"wallpaperShake", true);

			// On the very first call sensorMgr is still null, so the shake listener is registered
			// only by a later call.
			registerListener();

			ExtendedFile f = ExtendedFile.fromString(context, prefs.getString(
					"wallpaperFolder", "/mnt/sdcard"));

			images = FileFilter
					.order(f,
							context,
							prefs.getString("wallpaperOrder",
									"name"),
							prefs.getBoolean("wallpaperOrderDesc", false),
							"wallpaperFilterRating", false,
							2, false);

			if (images == null) {
				noImages();
			} else {
				sensorMgr = (SensorManager) diashowWallpaper.this.getSystemService(SENSOR_SERVICE);

				nextImage();
				drawFrame();

				// The timer is created once per running period; noImages clears running so that a
				// later successful refresh starts a new one.
				if (!running) {
					running = true;
					Log.d("schedule", "LiveWallpaper scheduler start");
					if (switchImages != null)
						switchImages.cancel();
					
					switchImages = new Timer();

					switchImages.schedule(new TimerTask() {

						@Override
						public void run() {
							// The 1000 ms slack lets a tick that lands just short of the interval
							// count: with 600 s, any tick more than 599,000 ms after the last
							// switch switches. Before any switch lastSwitch is 0, so the first
							// tick, 10 s in, switches at once.
							if (((SystemClock.elapsedRealtime() - lastSwitch) > ((timeSwitch*1000)-1000)) || lastSwitch == 0)  {
								Log.d("time diff", (SystemClock.elapsedRealtime() - lastSwitch) / 1000+"");
								switchImage();
							}

						}
					}, 10000, 10000);
				}
			}
		}	

		/**
		 * Stops the timer and retries loading every 3 s on a new thread for as long as no image
		 * loads and the engine is not destroyed. It also draws a notice if the surface is ready.
		 */
		private void noImages() {
			if (switchImages != null) {
				switchImages.cancel();
			}
			Log.d("no images", "no images here");
			// Clearing running lets the next successful refreshList start a fresh timer.
			running = false;
			
			// retry loading the list after a short delay
			new Thread() {
				public void run() {
					try {
						sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (destroyed)
						return;
					// If this reload again finds nothing, it ends in noImages, which starts the
					// next retry.
					refreshList(PreferenceManager.getDefaultSharedPreferences(context));					
				};
			}.start();

			Canvas c = null;
			SurfaceHolder holder = getSurfaceHolder();

			try {
				c = holder.lockCanvas();

				if (c != null) {	
					Log.d("no images", "canvas ready");

					paint.setTextSize(14);
					paint.setTextAlign(Paint.Align.CENTER);
					paint.setColor(0xffffffff);
					paint.setStyle(Paint.Style.FILL);

					c.drawText(getString(R.string.noContent), 0, 0, paint);
					
				}

			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
		}

		Paint paint = new Paint();
		
		@SuppressWarnings({ "deprecation" })
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			
			SharedPreferences mPrefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Registers for changes, then loads once more through the same path with a null key.
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPrefs, null);
			setTouchEventsEnabled(true);

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Set first, so pending retry threads return without reloading.
			destroyed = true;
			if (switchImages != null)
				switchImages.cancel();
			PreferenceManager.getDefaultSharedPreferences(context)
					.unregisterOnSharedPreferenceChangeListener(this);
			unregisterListener();
			if (engine == this)
				engine = null;
		}

		public void unregisterListener() {

			if (sensorMgr != null)

				sensorMgr.unregisterListener(sensorListener);

		}

		public void registerListener() {

			// Removing the listener first keeps repeated calls from registering it twice.
			unregisterListener();
			// Registration needs both a sensor manager and the wallpaperShake preference.
			if (sensorMgr != null)

				if (switchEnabled)
					sensorMgr.registerListener(sensorListener,

						sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),

						SensorManager.SENSOR_DELAY_NORMAL);

		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;

			// Hiding stops shake detection. Showing registers the listener again and redraws.
			if (visible) {
				registerListener();
				drawFrame();
			} else {
				unregisterListener();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {

			super.onSurfaceDestroyed(holder);

			mVisible = false;

		}

		void drawFrame() {
			// Nothing is drawn until nextImage has decoded a bitmap.
			if (currentBitmap == null)
				return;

			final SurfaceHolder holder = getSurfaceHolder();

			Canvas c = null;
			Matrix m = null;
			int width = 0;
			int height = 0;
			
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			
			try {
				c = holder.lockCanvas();
				
				m = getMatrix(currentBitmap, c);
				if (c != null) {
					width = c.getWidth();
					height = c.getHeight();
					drawImageToCanvas(c);
				}
			} catch (Throwable t) {
				// Any failure while drawing ends the frame, and the XMP pass below is skipped.
				return;
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);

			}
			boolean bXMPRender = p.getBoolean("xmpRendering", false);

			// The XMP pass draws the image at canvas size into an offscreen bitmap with the same
			// matrix, renders the file's XMP settings onto it, and draws the result over the frame
			// just posted.
			if ((m != null) && (bXMPRender) && (width > 0) && (height > 0)) {

				Bitmap tmpBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas temp = new Canvas(tmpBitmap);

				temp.drawBitmap(currentBitmap, m, null);

				tmpBitmap = XMPRenderer.RenderFileSettings(context, currentFile, new BitmapGroup(tmpBitmap, currentFile), false).getBitmap();
				
				registerListener();
				
				try {
					c = holder.lockCanvas();
					
					if ((c != null) && (tmpBitmap != null)) {
						c.drawBitmap(tmpBitmap, 0, 0, paint);
						Log.d("wallpaper", "render xmp...");
					}
				} finally {
					if (c != null)
						holder.unlockCanvasAndPost(c);

				}
			}
		}

		private void drawImageToCanvas(Canvas c) {

			Matrix m = getMatrix(currentBitmap, c);

			final int canvasWidth = c.getWidth();

			final int canvasHeight = c.getHeight();

			c.drawBitmap(currentBitmap, m, paint);

		}

		/**
		 * Scales by the larger of the two ratios so the image covers the canvas, then centers it:
		 * a 1000x500 bitmap on a 1080x1920 canvas gets 3.84, becomes 3840x1920 and shifts left by
		 * 1380, so the sides are cropped.
		 */
		Matrix getMatrix(Bitmap b, Canvas c) {
			Matrix m = new Matrix();
			if (b == null)
				return m;

			final int width = b.getWidth();

			final int height = b.getHeight();

			if (c == null)
				return m;

			float fac = (float)c.getWidth() / (float)width;

			float fac2 = (float)c.getHeight() / (float)height;

			if (fac2 > fac)
				fac = fac2;

			m.postScale(fac, fac);

			m.postTranslate(
					(c.getWidth() - (width*fac)) / 2,
					(c.getHeight() - (height*fac)) / 2
							);

			return m;

		}

		synchronized void switchImage() {
			// Recording the time first makes the timer wait a full interval after a shake switch
			// too.
			lastSwitch = SystemClock.elapsedRealtime();

			nextImage();
			drawFrame();
            
			if (currentBitmap == null) {
			}
		}

		/**
		 * Returns the newly decoded bitmap, the current one after a reload, or null when nothing
		 * can be shown.
		 */
		Bitmap nextImage() {
			Log.d("nextImage", "PhotoMate Background - nextImage");

			if (images != null) {

				Log.d("image count", imageCount+"");

				
				// Directories in the list are stepped over.
				while ((position < images.length) && (images[position].isDirectory()))
					position++;

				// At the end of the list, a pass that decoded nothing leads to noImages; otherwise
				// refreshList reloads the list and shows its first file.
				if (position >= images.length) {			
					position = 0;

						if (imageCount == 0) {
							noImages();
							return null;
						}
					
					refreshList(PreferenceManager.getDefaultSharedPreferences(context));
					return currentBitmap;
				}
							
				while ((position < images.length) && (images[position].isDirectory())) {
					position++;
					if (position >= images.length) {
						noImages();
						return null;
						}
				}

				try {
					Log.d("nextImage", images[position].getAbsolutePath());
				} catch (ArrayIndexOutOfBoundsException e) {
					position = 0;
				}
				ExtendedFile file = images[position];

				BitmapGroup bg = Decoder.decodeAndRotateImage(context, file, MAX_RESOLUTION_WALLPAPER);

				// position advances before the result is checked, so a failing file is not tried
				// again on the next call.
				position++;

				// Each undecodable or invalid file is skipped by a recursive call, one level per
				// consecutive failure.
				if (bg == null) {
					return nextImage();
				}
				else {
					if (!bg.isValid())
						return nextImage();
					else {
						// Counting successes lets the end-of-list check tell an empty pass from a
						// finished one.
						imageCount++;
						currentBitmap = bg.getBitmap();
						currentFile = bg.getFile();
						return bg.getBitmap();
					}
				}

			} else {
				noImages();
				}

		return null;
		}

	}
}
