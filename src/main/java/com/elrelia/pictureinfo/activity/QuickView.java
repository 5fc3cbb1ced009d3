/*
 * Displays a set of image files in a paging viewer: a main pager, an optional second pager that
 * shares the same adapter for side-by-side comparison, and a bottom strip of thumbnails with its
 * own adapter. onCreate builds the file list on a background thread from the intent, either a
 * folder or library path or a single shared or viewed URI, then hands it to initalize on the UI
 * thread, which wires the adapters, listeners and the initial selection. Cells are drawn through
 * renderView and renderSmallView. These check the static ThumbnailCache first, then queue decoding
 * on ThreadExecutors and post results back only if the cell is still bound to the same id. Overlay
 * mode, strip size mode and compare mode are kept in SharedPreferences and in the saved instance
 * state.
 */
package com.elrelia.pictureinfo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelia.component.Threading.AdapterTask;
import com.elrelia.component.Threading.ThreadExecutor;
import com.elrelia.component.Threading.ThreadRunnable;
import com.elrelia.component.adapter.ImageAdapter;
import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.exif.Exif;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.general.Debugging;
import com.elrelia.component.general.DisplayCalibration;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileListUpdater;
import com.elrelia.component.general.Help;
import com.elrelia.component.general.ImageList;
import com.elrelia.component.general.LabelRatingHelper;
import com.elrelia.component.general.Printing;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.general.ThumbnailCache;
import com.elrelia.component.library.LibraryFilter;
import com.elrelia.component.library.LibraryWorker;
import com.elrelia.component.nfcbeam.NFCBeam;
import com.elrelia.component.nfcbeam.NFCReceiver;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.ImageMetadataFinder;
import com.elrelia.component.view.ExifLayout;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.GalleryView;
import com.elrelia.component.view.KeywordView_V2;
import com.elrelia.component.view.QuickBrowseLayout;
import com.elrelia.component.view.ViewCalculation;
import com.elrelia.component.view.modules.GenericKeyListener;
import com.elrelia.component.view.modules.onMatrixChangeListener;
import com.elrelia.component.xmp.XMPInterface;
import com.jalmefen.photomate2.R;

import java.util.ArrayList;
import java.util.List;

public class QuickView extends PhotoMateActivity {
	/**
	 * Created only by the loader thread in onCreate, and stays null when no file could be taken
	 * from the intent, which is why onPause, onResume and initalize check it.
	 */
	private FileListUpdater listUpdater;


	/**
	 * Main pager; its selection is the "current file" for the menu, sharing, NFC and deletion,
	 * while gallery2 mirrors it on the same adapter in compare mode.
	 */
	GalleryView gallery;
	GalleryView gallery2;
	private android.widget.Gallery smallGallery;
	/**
	 * Assigned in initalize, so getFiles and getCurrentFile fail or return null until the
	 * background file listing has finished.
	 */
	ImageAdapter imageAdapter;
	private ImageAdapter smallImageAdapter;
	/**
	 * Holds one of the SMALL_PREVIEW_* values; the initial value is replaced in onCreate by the
	 * preference or by saved state.
	 */
	private int smallPreviewsMode = 2;
	private boolean secondView = false;
	/**
	 * Holds one of the OVERLAY_* values and is cycled by showHideOverlays.
	 */
	private int overlayMode = 2;
	/**
	 * syncViewMatrices copies zoom and pan matrices between the two pagers only while this is
	 * true.
	 */
	private boolean syncPositions;
	private LabelRatingHelper labelRatingHelper;
	/**
	 * Separate executors for strip thumbnails, large cells and label/rating reads, so slow full
	 * decodes do not hold up the thumbnail strip.
	 */
	private ThreadExecutor smallPreviewThreads;
	private ThreadExecutor bigPreviewThreads;
	private ThreadExecutor labelThreads;
	private boolean fullscreen;
	private LibraryWorker library;

	/**
	 * Duration in milliseconds of the slide animations for the strip, the overlays and the second
	 * pager.
	 */
	protected static final long HIDE_SHOW_DURATION = 500;
	/**
	 * Multiplied by the gallery's pixel area to get the size requested from the decoder for a
	 * large cell.
	 */
	protected static final float SCALE_FACTOR = 0.75f;
	protected static final float ZOOM_FACTOR = 5;


	/**
	 * Static, so it is shared by every instance of this activity and survives recreation. Entries
	 * are keyed by file.toString() and filled by prepareCache.
	 */
	private static ThumbnailCache galleryCache;
	private Thread cacheThread;
	private static final int SMALL_PREVIEW_OFF = 0;
	private static final int SMALL_PREVIEW_SMALL = 1;
	private static final int SMALL_PREVIEW_NORMAL = 2;
	private static final int SMALL_PREVIEW_BIG = 3;
	private static final int OVERLAY_OFF = 0;
	private static final int OVERLAY_EXIF = 1;
	private static final int OVERLAY_BOTH = 2;
	private static final int CACHE_RANGE_LEFT = 3;
	private static final int CACHE_RANGE_RIGHT = 7;
	private static final int FULLSCREEN_VIEW = 0;
	/**
	 * Ids given to the programmatically built children of a strip cell so that a recycled cell can
	 * find its image and spinner again.
	 */
	private static final int IMAGE_VIEW_ID = 1;
	private static final int LOADING_VIEW_ID = 2;
	/**
	 * Base height of the thumbnail strip: NORMAL uses 100 dp, BIG 200 dp and SMALL 50 dp.
	 */
	private static final float SMALL_PREVIEW_WIDTH_DP = 100;
	/**
	 * Set only when the intent carries a "path" extra, and passed on when this activity relaunches
	 * itself or opens Develop.
	 */
	private ExtendedFile currentFolder;
	SharedPreferences pref;
	Context context;
	Activity activity;
	private ImageMetadataFinder metadata;
	Database database;

	@Override
	public void onBackPressed()
	{
		// switchToFullscreen(false) starts a non-fullscreen copy; close() still runs afterwards,
		// so this instance always finishes with the close transition.
		if (fullscreen)
			switchToFullscreen(false);
		close();
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// D-pad right and page up move forward, while left and page down move back. Any other key
		// goes first to GenericKeyListener with the active image and its rating bar.
		boolean handled = true;
		if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT||keyCode==KeyEvent.KEYCODE_PAGE_UP)
			loadOther(gallery,true);
		else if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_PAGE_DOWN)
			loadOther(gallery,false);
		else
		{
			// Before initalize has run, or while no cell is active, the lookup throws; the
			// exception is swallowed and the key falls through to default handling.
			try
			{
				RatingBar rb=(RatingBar)getVisibleView(gallery).findViewById(R.id.rating);
				if (GenericKeyListener.listenToAll(getVisibleImageView(gallery),rb,keyCode,event))
					return handled;
			}
			catch(Throwable e) {}
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}


	private void loadOther(GalleryView target,boolean next)
	{
		int pos = target.getSelectedItemPosition();
		if (next)
			pos++;
		else
			pos--;
		// Keeps the selection within 0..count-1, so a key press at either end does nothing. For
		// example, with count 5 and pos 4, "next" gives 5, which is ignored.
		if (pos>=0&&pos<target.getCount())
		{
			target.setSelection(pos, true);
		}
	}

	private void close()
	{
		finish();
		// The grow/shrink exit animation is on by default and is overridden only after finish()
		// has been called.
		final SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
		if (pref.getBoolean("transitionGrowShrink", true))
			overridePendingTransition(R.anim.scaleinactivity,R.anim.scaleoutactivity);

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (listUpdater!=null)
			listUpdater.pause();
	}

	/**
	 * Puts a small thumbnail for one position into galleryCache if it is not there yet, using the
	 * entry's lock so that strip and large-cell tasks for the same file do not decode it twice.
	 */
	private void prepareCache(int position,ImageList files[],Exif exif)
	{
		try
		{
			files[position].lock();
		}
		catch (InterruptedException e)
		{
			// If interrupted while waiting for the lock, it returns without caching, and callers
			// then fall back to whatever the cache holds.
			return;
		}
		try
		{
			if (galleryCache.get(files[position].file.toString())==null)
			{
				// exif is null when called from the strip and is the already-read Exif when called
				// from renderView, which saves the decoder a second read.
				BitmapGroup bg=Decoder.decodeThumb(activity,files[position].file,pref, false,true,exif,Decoder.PREFERED_SIZE_SMALL);
				if (bg!=null)
					galleryCache.put(files[position].file.toString(),bg);
			}
			else
				Log.d("cache found","position "+position);
		}
		finally
		{
			// Released in finally so a failing decode cannot leave the entry locked for later
			// tasks.
			files[position].unlock();
		}
	}

	public ExtendedFile[] getFiles()
	{
		return imageAdapter.getFiles();
	}
	public void onLowMemory()
	{
		Log.d("low memory","system is going to be out of memory, releasing cache...");
		galleryCache.evictAll();
		super.onLowMemory();
	}

	public ArrayList<View> getAllVisibleViews()
	{
		ArrayList<View> list=new ArrayList<View>();
		// Loops up to the adapter count, but getChildAt only returns the pager's existing
		// children, so the null check skips the rest.
		for (int i=0;i<gallery.getCount();i++)
		{
			View child=gallery.getChildAt(i);
			if (child!=null)
				list.add(child);
		}

		// Second-pager cells are included only in compare mode, so overlay and fit changes reach
		// both pagers only while both are visible.
		if (gallery2.getVisibility()==View.VISIBLE)
			for (int i=0;i<gallery2.getCount();i++)
			{
				View child=gallery2.getChildAt(i);
				if (child!=null)
					list.add(child);
			}
		return list;
	}

	public View getVisibleView(GalleryView gallery)
	{
		return gallery.getActiveView();
	}

	public ExtendedImageView getVisibleImageView(GalleryView gallery)
	{
		View layout=getVisibleView(gallery);
		return layout==null?null:(ExtendedImageView) layout.findViewById(R.id.imageQuickBrowse);
	}

	protected void onSaveInstanceState(Bundle outState) 
	{
		// Restored in onCreate, where these values take precedence over the stored preferences.
		outState.putBoolean("secondView", this.secondView);
		outState.putInt("overlayMode", this.overlayMode);
		outState.putInt("smallPreviewsMode", this.smallPreviewsMode);
		super.onSaveInstanceState(outState);
	}

	private void showHelp()
	{
		// Shows the main tutorial on the gallery. Its click handler then points at the rating
		// group of the active cell, and the NullPointerException is ignored when no cell exists
		// yet.
		Help.showTutorial(this,gallery,null,0.3f,R.string.helpQuickViewMain,R.string.helpQuickViewMainInfo,new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try {
				Help.showTutorial(QuickView.this,getVisibleView(gallery).findViewById(R.id.ratingLabelGroup),R.string.helpQuickViewRate,R.string.helpQuickViewRateInfo,null);
				} catch (NullPointerException e) { }
			}
		});

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Aliases used by the many anonymous classes below instead of QuickView.this.
		context=this;
		activity=this;
		// The theme is set before super.onCreate and before the content view, so it applies to the
		// inflated layout.
		setTheme(Preferences.getTheme(this));
		fullscreen=false;
		library=new LibraryWorker(this);
		if (getIntent()!=null&&getIntent().getExtras()!=null&&getIntent().getExtras().getBoolean("fullscreen", false))
			fullscreen=true;

		// The no-title and fullscreen window flags must be requested before setContentView, which
		// is why fullscreen is toggled by relaunching the activity.
		if (fullscreen)
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (getActionBar()!=null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		// Android Beam sends the file selected in the main pager; this throws if nothing is loaded
		// yet.
		NFCBeam.register(this,new NFCReceiver()
		{
			@Override
			public ExtendedFile provideFileToSend()
			{
				return getFiles()[gallery.getSelectedItemPosition()];
			}	
		});
		galleryCache=ThumbnailCache.useDefaultSize(context);
		pref=PreferenceManager.getDefaultSharedPreferences(this);
		database=new Database(context);
		metadata=new ImageMetadataFinder(context);
		super.onCreate(savedInstanceState);
		StyleApp.setContentView(this, R.layout.quick_view);
		overlayMode=pref.getInt("quickViewOverlayMode", OVERLAY_BOTH);
		smallPreviewsMode=pref.getInt("smallPreviewsMode", SMALL_PREVIEW_NORMAL);
		// Saved values override the preferences read just above.
		if (savedInstanceState!=null)
		{
			secondView=savedInstanceState.getBoolean("secondView");
			overlayMode=savedInstanceState.getInt("overlayMode");
			smallPreviewsMode=savedInstanceState.getInt("smallPreviewsMode");
		}
		// The strip is hidden when its mode is OFF and always in fullscreen.
		if (smallPreviewsMode==SMALL_PREVIEW_OFF||fullscreen)
			findViewById(R.id.quickViewSmall).setVisibility(View.GONE);
		gallery=(GalleryView) findViewById(R.id.quickView);

		// Listing a folder, library or network location can be slow, so it runs off the UI thread
		// and only initalize is posted back.
		new Thread()
		{
			public void run()
			{
				ExtendedFile files[]=null;
				String selectedFile=null;
				if (getIntent()!=null&&getIntent().getExtras()!=null)
					selectedFile=getIntent().getExtras().getString("fileName");
				// A "path" extra is a folder or a library. Libraries are listed through the passed
				// LibraryFilter, and plain folders through initalizeFilesOnly.
				if (getIntent().hasExtra("path"))
				{
					currentFolder=ExtendedFile.fromString(context,getIntent().getExtras().getString("path"));
					if (currentFolder.isLibrary())
					{
						listUpdater=new FileListUpdater();
						files=listUpdater.initalize(currentFolder,activity,(LibraryFilter) getIntent().getSerializableExtra("libraryFilter"));
					}
					else
					{
						listUpdater=new FileListUpdater();
						files=listUpdater.initalizeFilesOnly(currentFolder,activity,3);
					}
				}
				else
				{
					// With no path, the file comes from the intent's URI, and its parent folder is
					// listed so the user can page through its siblings.
					ExtendedFile file=parseUri();
					if (file!=null)
					{
						boolean found=false;
						try
						{
							listUpdater=new FileListUpdater();
							files=listUpdater.initalizeFilesOnly(file.getParentFile(),activity,3);
							for (ExtendedFile f:files)
								if (f.equals(file))
								{
									found=true;
									selectedFile=f.toString();
									break;
								}
						}
						catch(Throwable e) {}
						// If the listing threw or does not contain the file, only that single file
						// is shown.
						if (!found)
							files=new ExtendedFile[]{file};
						Log.d("uri_data",file.toString()+" "+found);
					}
				}
				final ExtendedFile finalFiles[]=files;
				// After recreation no file is forced as selected, so the pager's restored position
				// is kept.
				final String finalSelectedFile=savedInstanceState!=null?null:selectedFile;
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						initalize(finalFiles,finalSelectedFile);																
					}									
				});
			}
		}.start();
	}

	private void initalize(ExtendedFile[] files,String selectedFile)
	{
		// An empty or missing list closes the activity at once.
		if (files==null||files.length==0)
			close();
		else
		{
			int numThreads=ThreadExecutor.DEFAULT_THREAD_NUMBER;
			// When the first file is on the network, each executor gets a single thread.
			if (files[0].isNetwork())
				numThreads=1;
			smallPreviewThreads=new ThreadExecutor(numThreads,2);
			bigPreviewThreads=new ThreadExecutor(numThreads,6);
			labelThreads=new ThreadExecutor(numThreads,3);
			labelRatingHelper=new LabelRatingHelper(this,labelThreads);
			Log.d("quickview",files.length+" files");
			setTitle(getString(R.string.app_name));
			imageAdapter=new ImageAdapter(this,files);
			// Rebuilds the menu now that getFiles and getCurrentFile can return values.
			this.invalidateOptionsMenu();
			imageAdapter.setOnRenderListener(new ImageAdapter.onRenderListener()
			{
				public View onRender(int p, View view, ViewGroup parent)
				{
					return renderView(imageAdapter,p,view,parent);
				}						
			});

			// Both pagers share imageAdapter, so a position means the same file in each.
			gallery.setAdapter(imageAdapter);
			gallery2=(GalleryView) findViewById(R.id.quickView2);
			gallery2.setAdapter(imageAdapter);
			// Only the main pager drives the title and the strip selection; the second pager moves
			// on its own.
			gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{

				@Override
				public void onPageSelected(int arg0)
				{
					QuickView.this.setTitle(getFiles()[arg0].getName()+" - "+getString(R.string.app_name));
					smallGallery.setSelection(arg0);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2)
				{
				}

				@Override
				public void onPageScrollStateChanged(int arg0)
				{
				}							
			});
			// Compare mode comes from the "sideBySide" extra or from restored state.
			if ((getIntent()!=null&&getIntent().getBooleanExtra("sideBySide", false))||secondView)
			{
				secondView=true;
				gallery2.setVisibility(View.VISIBLE);
			}

			smallImageAdapter=new ImageAdapter(this,files);

			// keep both adapters in sync with changes of the file list
			if (listUpdater!=null)
			{
				listUpdater.receiveUpdates(smallImageAdapter);
				listUpdater.receiveUpdates(imageAdapter);
			}

			smallImageAdapter.setOnRenderListener(new ImageAdapter.onRenderListener()
			{
				public View onRender(int p, View view, ViewGroup parent)
				{
					return renderSmallView(smallImageAdapter,p,view,parent);
				}						
			});

			smallGallery=(android.widget.Gallery) findViewById(R.id.quickViewSmall);
			smallGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
				{
					gallery.setSelection(arg2,true);
				}						
			});



			showHelp();
			// pos is the index of the requested file, or -1 when it is not in the list; without a
			// request it is the current selection.
			int pos=0;
			if (selectedFile!=null)
			{
				pos=findPositionForPath(selectedFile);
				if (pos!=-1)
				{
					gallery.setSelection(pos,true);
					gallery2.setSelection(pos,true);
				}
			}
			else
				pos=gallery.getSelectedItemPosition();

			// The title uses the pager's real selection, which is still valid when pos is -1.
			QuickView.this.setTitle(getFiles()[gallery.getSelectedItemPosition()].getName()+" - "+getString(R.string.app_name));
			final int smallPos = pos;

			// The strip is sized before its adapter is attached, so no notify happens here.
			setSmallPreviewsSize(false);
			// The strip adapter is attached 300 ms later, then re-rendered at the final height and
			// scrolled to the same file; a pos of -1 skips the scroll.
			smallGallery.postDelayed(new Runnable()
			{
				public void run()
				{
					smallGallery.setAdapter(smallImageAdapter);
					setSmallPreviewsSize(true);
					if (smallPos!=-1)
						smallGallery.setSelection(smallPos,true);		
				}						
			}, 300);	
		}
	}

	protected Uri convertMediaUriToPath(Uri uri)
	{
		if (uri!=null&&uri.toString().startsWith("content://"))
		{
			String[] proj={MediaStore.Images.Media.DATA};
			Cursor cursor=getContentResolver().query(uri, proj, null, null, null);
			try
			{
				int column_index=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String path=cursor.getString(column_index);
				uri=Uri.fromFile(new java.io.File(path));
			}
			finally
			{
				// The cursor is closed in finally, even when the column is missing and
				// getColumnIndexOrThrow throws.
				cursor.close();
			}
		}
		return uri;
	}

	private ExtendedFile parseUri()
	{
		    ExtendedFile file=null;
			Uri uri=null;
			try
			{
				// EXTRA_STREAM is tried first, as used by share intents. If it is absent the
				// exception is printed and the intent data URI is used instead.
				uri=Uri.parse(getIntent().getExtras().get(android.content.Intent.EXTRA_STREAM).toString());
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
			try
			{
				if (uri==null)
				{
					uri=getIntent().getData();
					Log.d("uri_data",getIntent().getData().toString());
				}
				if (uri!=null)
				{
				Log.d("uri",uri.toString());
		        uri=convertMediaUriToPath(uri);
				file=new ExtendedFile(uri,context);
				}
			}
			catch(Throwable e)
			{
			}
			// Any failure leaves file null, and onCreate then hands an empty list to initalize,
			// which closes the activity.
			return file;
	}


	protected void toggleSmallPreviews()
	{
		int size=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SMALL_PREVIEW_WIDTH_DP, getResources().getDisplayMetrics());
		// Cycles OFF → SMALL → NORMAL → BIG → OFF, making the strip visible or gone only at the
		// OFF boundaries.
		if (smallPreviewsMode==SMALL_PREVIEW_BIG)
		{
			TranslateAnimation animation=new TranslateAnimation(0,0,0,size);
			animation.setDuration(HIDE_SHOW_DURATION);
			animation.setFillAfter(false);
			smallGallery.setVisibility(View.GONE);
			smallPreviewsMode=0;
		}
		else if (smallPreviewsMode==SMALL_PREVIEW_OFF)
		{
			TranslateAnimation animation=new TranslateAnimation(0,0,size,0);
			animation.setDuration(HIDE_SHOW_DURATION);
			animation.setFillAfter(true);
			smallGallery.setVisibility(View.VISIBLE);
			smallPreviewsMode++;
		}
		else
			smallPreviewsMode++;
		// Resizes and re-renders the strip, then stores the new mode so later launches start with
		// it.
		setSmallPreviewsSize(true);
		SharedPreferences.Editor editor=pref.edit();
		editor.putInt("smallPreviewsMode", smallPreviewsMode);
		editor.commit();
	}



	private void setSmallPreviewsSize(boolean updateViews)
	{
		// The height depends on the mode. For example, BIG gives 100*2 = 200 dp and SMALL gives
		// 100/2 = 50 dp. OFF and NORMAL keep 100 dp, and with OFF the strip is hidden anyway.
		float dp=SMALL_PREVIEW_WIDTH_DP;
		if (smallPreviewsMode==SMALL_PREVIEW_BIG)
			dp*=2;
		if (smallPreviewsMode==SMALL_PREVIEW_SMALL)
			dp/=2;
		FrameLayout.LayoutParams layout=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewCalculation.convertDPI(context,dp));
		layout.gravity=Gravity.BOTTOM;
		smallGallery.setLayoutParams(layout);
		// Strip cells size themselves from the parent height, so they must be re-rendered after
		// the height changes.
		if (updateViews)
			smallImageAdapter.notifyDataSetChanged();
	}

	protected View renderSmallView(final ImageAdapter adapter,final int p, View view, ViewGroup parent)
	{
		// Recycled cells reuse their image and spinner, found through IMAGE_VIEW_ID and
		// LOADING_VIEW_ID; new cells are built in code.
		ImageList[] files=adapter.getImageListFiles();
		ProgressBar loading = null;
		ExtendedImageView iv = null;
		if (view==null)
		{
			FrameLayout layout = new QuickBrowseLayout(context);
			iv = new ExtendedImageView(context);
			iv.setId(IMAGE_VIEW_ID);
			loading = new ProgressBar(context);
			FrameLayout.LayoutParams loadingParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			loadingParams.gravity=Gravity.CENTER;
			loading.setLayoutParams(loadingParams);
			loading.setIndeterminate(true);
			loading.setId(LOADING_VIEW_ID);
			layout.addView(iv);
			layout.addView(loading);
			view=layout;
		}
		else
		{
			loading = (ProgressBar) view.findViewById(LOADING_VIEW_ID);
			iv = (ExtendedImageView) view.findViewById(IMAGE_VIEW_ID);
		}

		// Cells are square at 1.2 times the strip height; a 100 px strip gives 120×120 px cells.
		int size=(int) (parent.getHeight()*1.2f);
		android.widget.Gallery.LayoutParams layout=new android.widget.Gallery.LayoutParams(size,size);
		view.setLayoutParams(layout);
		if (files!=null&&p<files.length)
		{
			// A random id tags this binding. The background task posts its bitmap only if the view
			// still carries the same id, so a recycled cell never shows a stale thumbnail.
			final double id=Math.random();
			iv.setViewType(1);
			iv.resetViewState();
			iv.setImageBitmap(null);
			iv.setId(id);
			loading.setVisibility(View.VISIBLE);
			final ExtendedImageView targetImage=iv;
			final ProgressBar targetLoading=loading;
			// A valid cached thumbnail is shown at once on the UI thread, and no task is queued.
			BitmapGroup bitmap=galleryCache.get(files[p].file.toString());
			if (bitmap!=null&&bitmap.isValid())
			{
				loading.setVisibility(View.GONE);
				iv.setImageBitmapGroup(bitmap);
			}
			else
				smallPreviewThreads.execute(new AdapterTask(view,p)
				{
					@Override
					public void onExecute()
					{
						prepareCache(p,files,null);
						final BitmapGroup bg;
						BitmapGroup bitmap=galleryCache.get(files[p].file.toString());
						// If decoding produced nothing usable, the nopicture drawable is shown
						// instead and marked with setNoFX.
						if (bitmap==null||!bitmap.isValid())
						{
							bitmap=new BitmapGroup(BitmapFactory.decodeResource(getResources(), R.drawable.nopicture),files[p].file);
							bitmap.setNoFX(true);
						}
						bg=bitmap;
						Log.d("small view", "rendering position "+p);
						if (targetImage.idMatch(id))
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									targetLoading.setVisibility(View.GONE);
									targetImage.setImageBitmapGroup(bg);		
								}						
							});
					}
				});
		}
		return view;
	}

	protected View renderView(ImageAdapter adapter,final int p, View view, ViewGroup parent)
	{

		// Inflated cells are reused, and only new ones get the matrix listener, the MATRIX scale
		// type and zoom.
		final ImageList[] files=adapter.getImageListFiles();
		if (view==null)
		{
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view=inflater.inflate(R.layout.quick_browse_cell, null);
			ExtendedImageView iv;
			iv=(ExtendedImageView) view.findViewById(R.id.imageQuickBrowse);
			final ExtendedImageView finalIv = iv;
			iv.setOnMatrixChangeListener(new onMatrixChangeListener()
			{
				@Override
				public void onMatrixChange()
				{
					syncViewMatrices(finalIv);
				}
			});
			iv.setScaleType(ImageView.ScaleType.MATRIX);
			iv.setViewType(2);
			iv.enableZoom();
		}


		final View layout=view;
		final View infos=view.findViewById(R.id.infosQuickViewExif);
		infos.setVisibility(View.INVISIBLE);
		ExtendedImageView iv=(ExtendedImageView) view.findViewById(R.id.imageQuickBrowse);
		// Unlike the strip, the binding id here is the position itself, and it is checked before
		// each expensive step and before each UI update.
		final double id=p;
		iv.setId(id);
		iv.resetViewState();
		iv.setImageBitmap(null);
		// The label and rating overlay is visible only in OVERLAY_BOTH.
		labelRatingHelper.setInfo(view,files[p].file,overlayMode==OVERLAY_BOTH?View.VISIBLE:View.INVISIBLE);

		final View progress=view.findViewById(R.id.loadingQuickBrowse);
		final TextView progressText=(TextView) view.findViewById(R.id.loadingQuickBrowseText);
		final View progressAni=view.findViewById(R.id.loadingQuickBrowseAnimation);
		progress.setVisibility(View.VISIBLE);
		progressAni.clearAnimation();
		progressText.setText(files[p].file.getName());
		final Animation animation = AnimationUtils.loadAnimation(context,R.anim.animate_progress);
		final ExtendedImageView finalIv2 = iv;

		BitmapGroup bitmap=galleryCache.get(files[p].file.toString());
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		// A cached thumbnail is shown at once as a placeholder, but the full decode below is still
		// queued.
		if (bitmap!=null&&bitmap.isValid())
		{
			progressAni.startAnimation(animation);
			finalIv2.setImageBitmapGroup(bitmap);
		}
		bigPreviewThreads.execute(new AdapterTask(view,p)
		{
			@Override
			public void onExecute()
			{
				try
				{
					if (finalIv2.idMatch(id))
					{
						Debugging.countTime("starting exif reading");
						while (gallery.getWidth()==0) Thread.sleep(10);
						// This is an area in pixels. For example, a 1080×1920 pager gives
						// 1080*1920*0.75 = 1555200.
						int size=(int) (gallery.getWidth()*gallery.getHeight()*SCALE_FACTOR);
						final ExtendedFile file = files[p].file;
						if (file.isNetwork())
						{
						}
						// EXIF is read before decoding so the info overlay can be filled early
						// through a BitmapGroup that holds only the Exif.
						final Exif exif=ExifFactory.readFromFile(context,file,false);
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (!finalIv2.idMatch(id))
									return;
								infos.setVisibility(overlayMode==OVERLAY_OFF?View.INVISIBLE:View.VISIBLE);
								Debugging.countTime("exif done");
								BitmapGroup dummy=new BitmapGroup();
								dummy.setExif(exif);
								ExifLayout.setExifData(layout,dummy,files[p].file);
							}						
						});

						// The thumbnail is cached here using the Exif just read, and is shown only
						// while the progress view is still visible, so it never replaces the
						// finished image.
						prepareCache(p,files,exif);
						BitmapGroup bitmap=galleryCache.get(files[p].file.toString());
						if (bitmap!=null&&bitmap.isValid())
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									progressAni.startAnimation(animation);
									if (progress.getVisibility()!=View.GONE&&finalIv2.idMatch(id))
										finalIv2.setImageBitmapGroup(bitmap);	
								}									
							});
						}									


						if (finalIv2.idMatch(id))
						{
							// With "alwaysFullSize", the image is decoded at full resolution and
							// bgFull is a separately rotated copy. Otherwise bg and bgFull are the
							// same object, decoded to the area size.
							boolean fullSize = pref.getBoolean("alwaysFullSize", false);
							final BitmapGroup bg;
							if (fullSize)
								bg = Decoder.decodeImageWithRaw(activity,file,exif,Decoder.SOURCE_QUICKVIEW);
							else
								bg = Decoder.decodeImageWithRaw(activity,file,exif,size,Decoder.SOURCE_QUICKVIEW);
							final BitmapGroup bgFull;
							if (fullSize)
							{
								bgFull = bg==null?null:bg.copy();
								BitmapOperations.rotateBitmapGroup(exif, bgFull,false);
							}
							else
								bgFull = bg;
							if (bgFull!=null)
							{
								bgFull.fixSize();
								bgFull.setExif(exif);
							}
							// bg is limited to the view's maximum texture length before rotation.
							// In the full-size case, bgFull was already rotated on its own copy.
							BitmapOperations.limitSize(bg,ExtendedImageView.getMaxLengthSize(),2);

							BitmapOperations.rotateBitmapGroup(exif,bg,false);
							// If the cell was rebound during decoding, bgFull is recycled and
							// nothing is posted.
							if (!finalIv2.idMatch(id))
							{
								if (bgFull!=null)
									bgFull.recycle();
							}
							else
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										progress.setVisibility(View.GONE);
										infos.setVisibility(overlayMode==OVERLAY_OFF?View.INVISIBLE:View.VISIBLE);
										ExifLayout.setExifData(layout,bgFull,files[p].file);
										if (bgFull!=null&&bgFull.getBitmap()!=null)
										{

											finalIv2.setImageBitmapGroup(bg);
											if (fullSize)
												finalIv2.setImageBitmapFullSize(bgFull.getBitmap());
											finalIv2.setFitImage(true);
											// decode the full size image once the user zooms in far enough
											finalIv2.setOnMatrixChangeListener(new onMatrixChangeListener()
											{
												@Override
												public void onMatrixChange()
												{
													// Zooming in past 1.4× loads the full-resolution
													// image on the large-cell executor. This is skipped
													// when it is already loaded.
													if (finalIv2.getZoomedInFactor()>1.4f&&!fullSize)
													{
														bigPreviewThreads.execute(new ThreadRunnable()
														{
															@Override
															public void run()
															{
																// The listener is removed when the task starts, so
																// further zooming does not start another full
																// decode.
																finalIv2.setOnMatrixChangeListener(null);
																final BitmapGroup bgFullSize=Decoder.decodeImageWithRaw(activity,file,bgFull.getExif(),Decoder.SOURCE_QUICKVIEW);
																if (bgFullSize!=null)
																{
																	Log.d("quick","full size ready");
																	BitmapOperations.rotateBitmapGroup(bgFull.getExif(), bgFullSize, false);
																	runOnUiThread(new Runnable()
																	{
																		@Override
																		public void run()
																		{
																			finalIv2.setImageBitmapFullSize(bgFullSize.getBitmap());
																		}						
																	});
																}
															}						
														});
													}
												}						
											});
										}
									}
								});
								// Only local files update the library, and only their EXIF data.
								if (files[p].file.isLocal())
									library.addImageToLibrary(files[p].file,exif,true,LibraryWorker.UPDATE_EXIF_ONLY);
							}
						}
					}
				}
				catch(final OutOfMemoryError e)
				{
					// Running out of memory shows a toast. Any other exception is ignored, which
					// leaves the cell's progress view showing.
					runOnUiThread(new Runnable()
					{
						public void run()
						{		
							Toast.makeText(context,R.string.outOfMemory,Toast.LENGTH_LONG).show();
						}				
					});

				}
				catch(Exception e)
				{

				}	
			}
		});
		return view;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (listUpdater!=null)
			listUpdater.resume();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean multipleFiles=true;
		try
		{
			// Before initalize, getFiles throws, and the menu then assumes there are several
			// files.
			multipleFiles=getFiles().length>1;
		}
		catch(Throwable e)
		{
			multipleFiles=true;
		}
		// Compare needs at least two files and is offered only outside compare mode; delete is
		// hidden while comparing.
		menu.findItem(R.id.switchToCompareView).setVisible(!secondView&&multipleFiles);
		menu.findItem(R.id.switchToSingleView).setVisible(secondView);
		menu.findItem(R.id.share).setVisible(getCurrentFile()!=null);
		menu.findItem(R.id.xmpSettings).setVisible(getCurrentFile()!=null);
		menu.findItem(R.id.print).setVisible(getCurrentFile()!=null);
		menu.findItem(R.id.delete).setVisible(getCurrentFile()!=null&&!secondView);
		menu.findItem(R.id.exifInfo).setVisible(getCurrentFile()!=null);
		menu.findItem(R.id.xmpKeywords).setVisible(getCurrentFile()!=null);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_quickview, menu);
		Preferences.setMenuAppearance(this,menu);
		return true;
	}

	public void deleteFile()
	{
		// The file is captured now, so the confirmation acts on the file that was selected when
		// the dialog opened.
		final ExtendedFile file=getFiles()[gallery.getSelectedItemPosition()];
		Gallery.deleteFile(context,file,true,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{ 
				final boolean deleted=file.exists()&&file.delete();
				if (deleted)
				try
				{
					int pos=gallery.getSelectedItemPosition();
					// The same index is removed from both adapters, and the adapters are
					// reattached to rebuild the pages. The selection then stays at that index,
					// which now shows the following file.
					imageAdapter.removeItem(pos);
					smallImageAdapter.removeItem(pos);
					gallery.setAdapter(imageAdapter);
					gallery2.setAdapter(imageAdapter);
					smallGallery.setAdapter(smallImageAdapter);
					gallery.setSelection(pos);
					smallGallery.setSelection(pos);

				}
				catch(Throwable e)
				{

				}	
			if (!deleted)
				Toast.makeText(context,context.getString(R.string.errorDelete)+" "+file.getName(),Toast.LENGTH_LONG).show();

			}
					
		});
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled=true;
		switch (item.getItemId())
		{
		case R.id.fullscreen:
			switchToFullscreen(true);
			break;
		case R.id.share:
			shareCurrentImage();
			break;
		// The item is also passed to super, and its return value becomes the result.
		case R.id.switchToSingleView:
			hideSecondView();
			try
			{
				invalidateOptionsMenu();
			}
			catch(Throwable e) {}
			handled=super.onOptionsItemSelected(item);
			break;
		case R.id.switchToCompareView:
			showSecondView();
			try
			{
				invalidateOptionsMenu();
			}
			catch(Throwable e) {}
			break;
		case R.id.calibrateDisplay:
			// Calibration applies to the active image of the main pager.
			DisplayCalibration control=new DisplayCalibration(findViewById(R.id.displayCalibration),getVisibleImageView(gallery));
			control.showCalibration(false);
			break;
		case R.id.print:
			Printing print=new Printing(this);
			print.print(getCurrentFile());
			break;
		case R.id.showHideOverlays:
			showHideOverlays();
			break;
		case R.id.showHideStripe:
			toggleSmallPreviews();
			break;
		case R.id.delete:
			deleteFile();
			break;
		case R.id.xmpSettings:
			editCurrentImage();
			break;
		case R.id.xmpKeywords:
			// Edited title, description and keywords are saved through XMPInterface, then mirrored
			// into the library database.
			final ExtendedFile file=getFiles()[gallery.getSelectedItemPosition()];
			KeywordView_V2.showKeywords(context,file,new KeywordView_V2.onKeywordChanged()
			{
				@Override
				public void keywordChanged(String title,String description,List<String> keywords)
				{
					XMPInterface xmp=new XMPInterface(context,file,true);
					xmp.setTitle(title);
					xmp.setDescription(description);
					xmp.setKeywords(keywords, true);
					xmp.save();
					database.updateLibrary(file,xmp);
				}
			});
			break;

		case R.id.exifInfo:
			ExifInfoActivity.show(this,getFiles()[gallery.getSelectedItemPosition()]);
			break;
	
		default:
			handled=super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	private void switchToFullscreen(boolean fullscreen)
	{
		// Relaunches this activity with the same extras, plus the current file, folder and
		// fullscreen flag, because the window flags can only be set in onCreate.
		Intent intent=new Intent(this,QuickView.class);
		intent.putExtras(this.getIntent());
		intent.putExtra("fileName", getCurrentFile().toString());
		if (currentFolder!=null)
			intent.putExtra("path", currentFolder.toString());
		intent.putExtra("fullscreen",fullscreen);
		startActivity(intent);
		overridePendingTransition(R.anim.fadeinactivity,R.anim.fadeoutactivity);
		finish();
	}
	private void shareCurrentImage()
	{
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+getCurrentFile().getAbsolutePath()));
		try
		{
		// If starting the chooser throws, a generic error toast is shown.
		startActivity(Intent.createChooser(share, getString(R.string.shareVia)));
		}
		catch(Throwable e)
		{
			Toast.makeText(this,R.string.errorSorry,Toast.LENGTH_SHORT).show();
		}
	}


	private void syncViewMatrices(ExtendedImageView primary)
	{
		if (syncPositions)
		{
			ExtendedImageView iv1=getVisibleImageView(gallery);
			ExtendedImageView iv2=getVisibleImageView(gallery2);
			if (iv1==null||iv2==null)
				return;
			// The view whose matrix changed drives the other one. When primary is null or is the
			// main pager's view, the main pager drives the second.
			if (primary!=null&&!primary.equals(iv1))
			{
				iv1.setImageMatrix(iv2.getImageMatrix());
			}
			else
			{
				iv2.setImageMatrix(iv1.getImageMatrix());
			}
		}
	}
	private void showHideOverlays()
	{
		// Cycles OFF → EXIF → BOTH → OFF.
		if (overlayMode==OVERLAY_BOTH)
			overlayMode=OVERLAY_OFF;
		else
			overlayMode++;
		for (View view:getAllVisibleViews())
		{
			final View info=view.findViewById(R.id.infosQuickViewExif);
			if (overlayMode==OVERLAY_OFF)
			{
				TranslateAnimation animation=new TranslateAnimation(0,0,0,-info.getHeight());
				animation.setDuration(HIDE_SHOW_DURATION);
				animation.setFillAfter(false);
				info.setVisibility(View.INVISIBLE);
			}
			else if (overlayMode==OVERLAY_EXIF)
			{
				info.setVisibility(View.VISIBLE);
				TranslateAnimation animation=new TranslateAnimation(0,0,-info.getHeight(),0);
				animation.setDuration(HIDE_SHOW_DURATION);
			}
			// The rating group sits inside the info overlay. In OFF the whole overlay is
			// invisible, so the group is hidden with it; it shows on its own only in BOTH.
			info.findViewById(R.id.ratingLabelGroup).setVisibility(overlayMode==OVERLAY_BOTH||overlayMode==OVERLAY_OFF?View.VISIBLE:View.INVISIBLE);
		}
		SharedPreferences.Editor editor=pref.edit();
		// Stored so that new launches start in the same overlay mode.
		editor.putInt("quickViewOverlayMode", overlayMode);
		editor.commit();
	}


	private void hideSecondView()
	{
		secondView=false;
		final TranslateAnimation animation;
		// In landscape the second pager slides right by the gallery width; in portrait it slides
		// down by the gallery height.
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
			animation=new TranslateAnimation(0,gallery.getWidth(),0,0);
		else
			animation=new TranslateAnimation(0,0,0,gallery.getHeight());
		animation.setDuration(HIDE_SHOW_DURATION);
		gallery2.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation){}
			public void onAnimationRepeat(Animation animation){}

			public void onAnimationEnd(Animation animation)
			{
				// GONE is set only when the animation ends, so the pager stays visible while it
				// slides out.
				gallery2.setVisibility(View.GONE);
				// After 50 ms, once the layout has updated, every visible image is refitted to the
				// larger area.
				gallery.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						for (View view:getAllVisibleViews())
						{
							ExtendedImageView iv=((ExtendedImageView)(view.findViewById(R.id.imageQuickBrowse)));
							iv.setFitImage(true);
						}
					}			
				},50);
			}
		});
	}
	private void showSecondView()
	{
		secondView=true;
		TranslateAnimation animation;
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
			animation=new TranslateAnimation(gallery.getWidth(),0,0,0);
		else
			animation=new TranslateAnimation(0,0,gallery.getHeight(),0);
		animation.setDuration(HIDE_SHOW_DURATION);
		gallery2.startAnimation(animation);
		gallery2.setVisibility(View.VISIBLE);
		// The second pager opens on the main pager's current file.
		gallery2.setSelection(gallery.getSelectedItemPosition());

		gallery.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				for (View view:getAllVisibleViews())
				{
					ExtendedImageView iv=((ExtendedImageView)(view.findViewById(R.id.imageQuickBrowse)));
					iv.setFitImage(true);
				}
			}			
		},50);
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For request code 0, a returned "fileName" is selected without animation if it is in the
		// list.
		if (requestCode==0&&resultCode==RESULT_OK&&data!=null)
		{
			int pos=findPositionForPath(data.getStringExtra("fileName"));
			Log.d("activity result","position: "+pos);
			if (pos!=-1)
				gallery.setSelection(pos,false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private int findPositionForPath(String path)
	{
		// Linear search on toString(), returning the first match or -1; a null path never matches.
		int count=0;
		for (ExtendedFile file:getFiles())
		{
			if (file.toString().equals(path))
				return count;
			count++;
		}
		return -1;
	}

	private ExtendedFile getCurrentFile()
	{
		ExtendedFile file=null;
		try{
			// Returns null before initalize, or when the selection is outside the adapter's list.
			file=imageAdapter.getImageListFiles()[gallery.getSelectedItemPosition()].file;
		}
		catch(Throwable e) {}
		return file;
	}
	private void editCurrentImage()
	{
		// Opens Develop with the same extras plus the current file and folder, then finishes this
		// activity.
		Intent intent=new Intent(this,Develop.class);
		intent.putExtras(this.getIntent());
		intent.putExtra("fileName", getCurrentFile().toString());
		if (currentFolder!=null)
			intent.putExtra("path", currentFolder.toString());
		startActivity(intent);
		overridePendingTransition(R.anim.fadeinactivity,R.anim.fadeoutactivity);
		finish();
		// Unless Preferences.runningOnChrome() is true, the whole process ends right after Develop
		// is started.
		if (!Preferences.runningOnChrome())
			System.exit(0);
	}
}
