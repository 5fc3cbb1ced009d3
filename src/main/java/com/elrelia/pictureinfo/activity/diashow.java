/*
 * Runs a full-screen slideshow over the folder or library named in the starting Intent. A
 * background thread started by showFolder walks the ordered file list, decodes and rotates each
 * image, and stores it in globalBitmap, globalUri and globalFile. It then posts message 0 and
 * sleeps for the configured interval. The main-thread imageHandler answers by calling nextImage,
 * which copies the current view into oldPreview, loads the new bitmap into preview and plays a
 * transition chosen from preferences. A Timer posts message 1 every 30 ms to enlarge the image
 * slowly in the fixed fade mode, and leaving by the back key or at the end of the list returns the
 * last shown file.
 */
package com.elrelia.pictureinfo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.exif.Exif;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileFilter;
import com.elrelia.component.general.Rotate3dAnimation;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.library.LibraryFilter;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.view.ExtendedImageView;
import com.jalmefen.photomate2.R;

import java.util.Timer;
import java.util.TimerTask;

public class diashow extends PhotoMateActivity {


	private static final String DEFAULT_FX = "random";

	/**
	 * Passed to the preview as its scale factor on every image change.
	 */
	private static final int XMP_SCALE_FACTOR = 1;
    
    Activity activity;
    Context context;
	protected Uri globalUri;
	protected BitmapGroup globalBitmap;
	private BitmapGroup lastGlobalBitmap;
	private ExtendedFile globalFile;
	
	/**
	 * Milliseconds the loader thread waits after each shown image; onCreate overwrites it from the
	 * slideshowTime preference.
	 */
	int TIME_SLEEP = 6000;
	/**
	 * Set to a value from 0 to 5 on every new image; the zoom timer reads it to choose its pivot
	 * point.
	 */
	int zoomDirection = 0;
	
	private static final String FX_RANDOM = "random";
	private static final String FX_NONE = "none";
	private static final String FX_SCALE = "scale";
	private static final String FX_MOVE = "move";
	private static final String FX_PUSH = "push";
	private static final String FX_ROTATE = "rotate";
	private static final String FX_FADE_ONLY = "fadesimple";
	private static final String FX_FADE_ZOOM = "fade";
	/**
	 * Limit handed to the decoder for every slideshow image.
	 */
	private static final int MAX_RESOLUTION = 2000000;

	
	ViewGroup mContainer = null;
	private Timer zoomTimer;
	
	/**
	 * Reads the stored preference, so it is true only when the setting itself is random, not for
	 * the concrete mode getZoomMode resolves to.
	 */
	private boolean isZoomModeRandom() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("slideshowFX", DEFAULT_FX).equals(FX_RANDOM))
			return true;
		
		return false;
	}
	
	private String getZoomMode() {
		String zoomMode = PreferenceManager.getDefaultSharedPreferences(this).getString("slideshowFX", DEFAULT_FX);
		if (zoomMode.equals(FX_RANDOM)) {
			String[] slideshowFX_id = getResources().getStringArray(R.array.slideshowFX_id);
			// Picks an index from 1 to length minus 2, so the first and last array entries are
			// never chosen; with 8 entries, Math.random() of 0.99 gives (int)(5.94)+1 = 6.
			int rand = (int) (Math.random() * (slideshowFX_id.length-2))+1;
			
			zoomMode = slideshowFX_id[rand];
		}
		return zoomMode;
	}
	
	public void setNewImage() {
		ExtendedImageView preview = (ExtendedImageView) findViewById(R.id.preview);
		preview.setViewType(3);
		preview.setScaleFactor(XMP_SCALE_FACTOR);
		preview.setImageBitmapGroup(globalBitmap);
		preview.setFitImage(true);
	}
	
	/**
	 * Runs on the main thread for each message 0, after the loader thread has already replaced
	 * globalBitmap.
	 */
	public void nextImage() {
		ExtendedImageView preview = (ExtendedImageView) findViewById(R.id.preview);
		
		ExtendedImageView oldPreview = (ExtendedImageView) findViewById(R.id.oldPreview);
		oldPreview.setVisibility(View.VISIBLE);
		// The old view takes over the displayed picture before preview is reloaded, so the
		// outgoing image can be animated away.
		oldPreview.copyDiashow(preview);
		
		Animation inAnimation = null,
				outAnimation = null;
		
		String zoomMode = getZoomMode();

		// Both fade modes use the same view animations and differ only in the zoom timer. Any
		// other value, such as none, leaves both animations null, and the image changes without a
		// transition.
		if (zoomMode.equals(FX_FADE_ZOOM) || zoomMode.equals(FX_FADE_ONLY)) {
			inAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein);
			outAnimation = AnimationUtils.loadAnimation(context, R.anim.fadeout);
		} else if (zoomMode.equals(FX_SCALE)) {
			inAnimation = AnimationUtils.loadAnimation(context, R.anim.scalein);
			outAnimation = AnimationUtils.loadAnimation(context, R.anim.scaleout);
		} else if (zoomMode.equals(FX_MOVE)) {
			inAnimation = AnimationUtils.loadAnimation(context, R.anim.movein);
			outAnimation = AnimationUtils.loadAnimation(context, R.anim.moveout);
		} else if (zoomMode.equals(FX_PUSH)) {
			inAnimation = AnimationUtils.loadAnimation(context, R.anim.pushin);
			outAnimation = AnimationUtils.loadAnimation(context, R.anim.pushout);
		} else if (zoomMode.equals(FX_ROTATE)) {
			inAnimation = AnimationUtils.loadAnimation(context, R.anim.rotatein);
			outAnimation = AnimationUtils.loadAnimation(context, R.anim.rotateout);
		}

		// Must follow the copy into oldPreview above, because it replaces what preview shows.
		setNewImage();
		
		final Animation outA = outAnimation;
		final ExtendedImageView old = oldPreview;
		
		preview.clearAnimation();
		if (inAnimation != null)
		preview.startAnimation(inAnimation);


		// Thread zum Entfernen der alten Ansicht
		Thread t = new Thread() {
			public void run() {
				try {
					// Waits 10 ms off the main thread, then hands the view changes back to it,
					// since views may only be changed there.
					sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						old.clearAnimation();
						if (outA != null)
						old.startAnimation(outA);
						old.setVisibility(View.GONE);
					}
				});
			};
		};
		t.start();

		lastGlobalBitmap = globalBitmap;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the zoom ticks; the loader thread ends through its own isFinishing check.
		if (zoomTimer != null)
			zoomTimer.cancel();
	};
	
	@Override
	protected void onPause() {
		super.onPause();
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status;
		// Back ends the show through closeDiashow, so the caller still receives the current file,
		// and the key is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeDiashow();
			status = true;
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}
	
	public void closeDiashow() {
		Intent i = new Intent();

		// The image extra is present only after at least one image has been shown.
		if (globalFile != null)
			i.putExtra("image", globalFile.toString());

		setResult(Activity.RESULT_OK, i);
		finish();
		// The grow-shrink exit animation is on unless the transitionGrowShrink preference is
		// turned off.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("transitionGrowShrink", true))
			overridePendingTransition(R.anim.scaleinactivity,R.anim.scaleoutactivity);
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		overridePendingTransition(R.anim.scaleinactivity,R.anim.scaleoutactivity);
        super.onCreate(savedInstanceState);
        
		setTheme(Preferences.getTheme(this));

		this.getWindow().setFlags(
				LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		
		// Any Throwable from the screen-on or immersive calls is ignored, and the show continues
		// without them.
		try {
			getWindow().getDecorView().setKeepScreenOn(true);
	        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
	        
		} catch (Throwable t) { }
		
		String timeSpan = PreferenceManager.getDefaultSharedPreferences(this).getString("slideshowTime", "6");
		// The preference holds whole seconds as text: the default "6" becomes 6000 ms, and a
		// non-numeric value makes parseInt throw.
		TIME_SLEEP = Integer.parseInt(timeSpan)*1000;
        context = this;
        activity = this;
        
		Intent i = getIntent();
		
		// Without an Intent or a path extra there is nothing to show, so the activity closes at
		// once.
		if (i == null) {
			closeDiashow();
		} else if (i.getStringExtra("path") == null) {
			closeDiashow();
		} else {
	        StyleApp.setContentView(this, R.layout.diashow);
	        try {
	        	getActionBar().hide();
	        } catch (Throwable t) { }
			
			// Optional; when it is absent, the show begins with the first file.
			String startFile = i.getStringExtra("start");
	
			showFolder(ExtendedFile.fromString(this, i.getStringExtra("path")),
					startFile == null ? null : ExtendedFile.fromString(this, startFile));
			
			zoomTimer = new Timer();
			// First tick after 1500 ms, then every 30 ms, acting only in the fixed fade mode. A
			// preview 1080 wide gives factorX 720, and each tick scales by 1.0013 around half the
			// pivot, so 200 ticks, six seconds at the default interval, compound to about 1.30.
			zoomTimer.schedule(new TimerTask() {

				
				@Override
				public void run() {
					if (globalBitmap != null) {
						if (!isZoomModeRandom() && getZoomMode().equals(FX_FADE_ZOOM)) {
							ImageView preview = (ImageView) findViewById(R.id.preview);
							int factorX = (int)(preview.getWidth()/1.5),
									factorY = (int)(preview.getHeight()/1.5);
									
							
							int pivotX = factorX,
									pivotY = factorY;
							
							// zoomDirection 0 uses both bitmap dimensions as pivot, 2 and 4 only
							// the width, 3 only the height, and 1 and 5 neither.
							if (zoomDirection % 2 == 0) {
								pivotX = globalBitmap.getWidth();
							}
							
							if (zoomDirection % 3 == 0) {
								pivotY = globalBitmap.getHeight();
							}
							Matrix m = preview.getImageMatrix();

							m.postScale(1.0013f, 1.0013f, pivotX/2, pivotY/2);						
							Message msg = new Message();
							
							msg.what = 1;
							msg.obj = m;
							
							// The matrix goes through the handler because this timer thread must
							// not touch views.
							imageHandler.sendMessage(msg);
							
						}
					}
				}
			}, 1500, 30);
		}
			
    }

	
	/**
	 * Returns at once; loading, decoding and sleeping run on a new thread at priority 8, and the
	 * show closes itself when that thread ends.
	 */
	public void showFolder(final ExtendedFile folder, final ExtendedFile start) {
		Thread t = new Thread() {
			public void run() {
				ExtendedFile[] files;

				// A library takes its file list from the LibraryFilter serialized into the Intent
				// instead of from the folder contents.
				if (folder.isLibrary()) {
					LibraryFilter libFilter = (LibraryFilter) getIntent().getSerializableExtra("libraryFilter");
					files = FileFilter.getLibrary(context, libFilter);
				}
				else
					files = FileFilter.orderFilesOnly(folder, context, 2);

				// A null list closes the show at once; an empty list reaches closeDiashow through
				// the loop with nothing shown.
				if (files == null)
					closeDiashow();
				else {

					SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
					boolean beginningSet = false;

					// The loop preference is read after every pass, so turning loopDiashow off
					// ends the show after the current pass, as does a pass that shows nothing.
					boolean shown;
					do {
						shown = false;

						for (int i = 0; i< files.length && !isFinishing(); i++) {

							// beginningSet stays true across passes, so only the first pass skips
							// the files before start, and later passes begin at index 0. If start
							// is never found, nothing is shown and the show closes.
							if ((start != null) && (beginningSet == false)) {
								if (files[i].samePathAs(start))
									beginningSet = true;
								else
									continue;
							}
							Uri uri = Uri.parse("file://"+files[i].getAbsolutePath());

							int maxRes = MAX_RESOLUTION;

							Exif ex = ExifFactory.readFromFile(context, files[i], false);

							// The image is decoded and rotated from its Exif data before the
							// validity check below.
							BitmapGroup bg = Decoder.decodeImageWithRaw(activity, files[i], ex, maxRes, Decoder.SOURCE_QUICKVIEW);

							BitmapOperations.rotateBitmapGroup(ex, bg, false);

							// Undecodable or invalid files are skipped without waiting, so only
							// shown images take up TIME_SLEEP.
							if ((bg != null) && (bg.isValid())) {
								// Written on this thread and read on the main thread when message
								// 0 arrives.
								globalBitmap = bg;
								globalUri = uri;
								globalFile = files[i];
								shown = true;
								imageHandler.sendEmptyMessage(0);
								try {
									sleep(TIME_SLEEP);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

							}
						}

					} while (shown && p.getBoolean("loopDiashow", false));
                    
                    closeDiashow();
				}
			}

		};

		t.setPriority(8);

		t.start();
	}

	/**
	 * Built on the thread that constructs the activity, so both messages are handled on the main
	 * thread: 0 shows the loaded image and rolls a new zoomDirection, and 1 applies a zoom matrix.
	 */
	private Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ImageView preview = (ImageView) findViewById(R.id.preview);
			
			if (msg.what == 0) {
				nextImage();
				
				// floor of Math.random() times 6 gives 0 to 5.
				zoomDirection = (int) Math.floor(Math.random()*6);
				
			} else if (msg.what == 1) {
				preview.setImageMatrix((Matrix) msg.obj);
				
			}

			super.handleMessage(msg);
	   }
	};

	  
	private final class DisplayNextView implements Animation.AnimationListener {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Posting runs the swap after the current animation callback has returned.
				mContainer.post(new SwapViews());
			}

			public void onAnimationRepeat(Animation animation) {
			}
		}
	
	/**
	 * Loads the new image, shows preview instead of oldPreview, and rotates mContainer from 270
	 * degrees to 0 about its center over 1000 ms.
	 */
	private final class SwapViews implements Runnable {

		public void run() {
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			ExtendedImageView oldPreview = (ExtendedImageView) findViewById(R.id.oldPreview);
			ExtendedImageView preview = (ExtendedImageView) findViewById(R.id.preview);

			oldPreview.setViewType(3);
			preview.setViewType(3);

			
			setNewImage();

			preview.setVisibility(View.VISIBLE);
			oldPreview.setVisibility(View.GONE);

			rotation = new Rotate3dAnimation(270, 0, centerX, centerY, 90f, false);

			rotation.setDuration(1000);
			rotation.setFillAfter(true);
			mContainer.startAnimation(rotation);
		}
	}
}
