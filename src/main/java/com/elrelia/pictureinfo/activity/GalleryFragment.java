/*
 * Shows the contents of one location as a grid of cells: a local or network folder, a smart
 * folder, the library (filtered by libraryFilter), or the pseudo-folder "network" listing saved
 * servers. onCreateView reads the "path" argument and calls showFolder or showNetworkFolder. Those
 * build the file list on a background thread through FileListUpdater and install an ImageAdapter
 * whose renderListener fills each cell. Thumbnails, folder composites and ratings are produced on
 * ThreadExecutor pools and posted to viewHandler, which applies a result only if the cell's id
 * still equals the position it was rendered for. Taps open folders, a sidebar preview, quick view
 * or develop. A long tap on a file starts a multi-select action mode whose batch actions pass the
 * selection through ClipboardManager, read back from the "clipboard0", "clipboard1", ...
 * preferences. refresh drops the thumbnail cache and rebuilds the grid.
 */
package com.elrelia.pictureinfo.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelia.component.Threading.AdapterTask;
import com.elrelia.component.Threading.ThreadExecutor;
import com.elrelia.component.adapter.ImageAdapter;
import com.elrelia.component.adapter.LibraryFolder;
import com.elrelia.component.adapter.SmartFolderEntry;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.exif.Exif;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.general.ClipboardManager;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileFilter;
import com.elrelia.component.general.FileListUpdater;
import com.elrelia.component.general.FolderRenderSquares;
import com.elrelia.component.general.GalleryPicture;
import com.elrelia.component.general.Help;
import com.elrelia.component.general.ImageList;
import com.elrelia.component.general.NetworkDiscovery;
import com.elrelia.component.general.Server;
import com.elrelia.component.general.SmartFolder;
import com.elrelia.component.general.StackingDialog;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.general.ThumbnailCache;
import com.elrelia.component.library.LibraryFilter;
import com.elrelia.component.library.LibraryWorker;
import com.elrelia.component.nfcbeam.NFCBeam;
import com.elrelia.component.nfcbeam.NFCMultiReceiver;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.ImageMetadataFinder;
import com.elrelia.component.view.BatchRating;
import com.elrelia.component.view.DoubleProgressDialog;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.HistogramView;
import com.elrelia.component.view.LabelViewRound;
import com.elrelia.component.view.LibrarySpinner;
import com.elrelia.component.view.RatingView;
import com.elrelia.component.xmp.XMPInterface;
import com.jalmefen.photomate2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GalleryFragment extends Fragment {

	/**
	 * Request codes for startActivityForResult. onActivityResult refreshes the grid for SETTINGS,
	 * DEVELOP_ACTIVITY and QUICK_VIEW_ACTIVITY. DIASHOW_INTENT has no branch there, so a result
	 * for it changes nothing.
	 */
	private static final int QUICK_VIEW_ACTIVITY = 27;
	/**
	 * Length in milliseconds of the slide used by fadeInInfo and fadeOutInfo for the info panel.
	 */
	private static final long ANIMATION_INFO_TIME = 750;
	private static final int DEVELOP_ACTIVITY = 26;

	/**
	 * Handler message codes for viewHandler. The literals 0 (thumbnail decoded) and 1 (decode ran
	 * out of memory) are used directly, with 2, 3 and 4 named here. They are a separate number
	 * space from the request codes, so DIASHOW_INTENT and MESSAGE_SHOW_FOLDER_IMAGES both being 3
	 * is harmless.
	 */
	protected static final int MESSAGE_SHOW_FOLDER_IMAGES = 3;

	private static final int MESSAGE_MIME_IMAGE = MESSAGE_SHOW_FOLDER_IMAGES+1;
	private static final int MESSAGE_OPEN_ON_SIDE = 2;

	private static final int BATCH_CONVERT_SELECTION = 6;

	/**
	 * Size bound passed to Decoder.decodeAndRotateImage when openSidebar decodes the large sidebar
	 * preview.
	 */
	private static final int GALLERY_BIG_PREVIEW_SIZE = 2000000;

	private static final int CAMERA_IMPORT = 50;
	private static final int DIASHOW_INTENT = 3;

	static final int REQUEST_VIEW = 1;
	private static final int DEFAULT_APP_INTENT = 2;

	protected static final int INTENT_LIBRARY_FOLDER = 34;
	protected static final int INTENT_SMART_FOLDER = 32;

	/**
	 * Answers for pasting onto an existing file of the same name. They are used both as the sticky
	 * choice in overrideState and as the per-file answer in tempOverrideState.
	 */
	private static final int OVERRIDE_ASK = 0;
	private static final int OVERRIDE_SKIP = 1;
	private static final int OVERRIDE_OVERRIDE = 2;

	private static final int SETTINGS = 0;

	/**
	 * Uri of the file currently open in the sidebar, or null. clickEvent compares against it, so a
	 * second tap on the same file opens the full viewer instead of reloading the sidebar.
	 */
	Uri lastSelected = null;
	ExtendedFile lastSelectedFile = null;

	public ImageAdapter imageAdapter;
	private ActionMode multiSelectActionMode;
	private GridView gridView;
	private SharedPreferences preferences;

	private ClipboardManager clipboard;
	private ExtendedFile currentFolderFile;

	private boolean isMultiSelect = false;

	public Context context;
	Database database;
	private ImageMetadataFinder metadata;

	private ProgressDialog fileListDialog;

	/**
	 * Local copy of a network file handed to an external viewer. onActivityResult deletes it when
	 * DEFAULT_APP_INTENT returns.
	 */
	private ExtendedFile tempFile;

	private ThreadExecutor galleryThreads;

	private ThreadExecutor galleryInfoThreads;
	/**
	 * Thumbnail cache shared by every instance because it is static, and replaced in each
	 * onCreateView. Keys are file.toString() for decoded thumbnails and folder composites, and
	 * "mime_cache/" plus a drawable id for decoded icons.
	 */
	private static ThumbnailCache galleryCache;
	/**
	 * First visible grid position from saved state. showFolder applies it once the list has
	 * loaded.
	 */
	private int scrollPosition = 0;

	private View globalView;

	/**
	 * Set by the showFolder loader thread. While non-null, refreshKeepPosition updates the
	 * existing adapter in place instead of rebuilding the whole grid.
	 */
	private FileListUpdater listUpdater;

	/**
	 * EXIF of the file in the sidebar. Written by the openSidebar worker thread and read by
	 * viewHandler for MESSAGE_OPEN_ON_SIDE.
	 */
	Exif globalExif = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("libraryFilter", libraryFilter);
		outState.putSerializable("scrollPosition", gridView.getFirstVisiblePosition());
	}

	Activity activity;

	/**
	 * Adds one level of child counts into c: c[0] gets directories and c[1] gets everything else.
	 * It increments rather than assigns, so callers pass a fresh zeroed array. For a folder with 2
	 * subfolders and 5 files, {0,0} becomes {2,5}. A null folder or a null listing leaves c
	 * unchanged.
	 */
	public static void getCount(ExtendedFile f,int[] c) {
		if (f!=null) {
			ExtendedFile[] files = f.listFiles();
			if (files!=null) {
				for (int i=0;i<files.length;i++) {
					int countIndex = files[i].isDirectory()?0:1;
					c[countIndex]++;
				}
			}
		}
	}

	/**
	 * Width of one column shrunk by 1.3, used as the base cell size. A 1080 px wide grid with 4
	 * columns gives 270 / 1.3 = 207.69, truncated to 207.
	 */
	public static int getCellWidth(GridView gv) {
		return (int) ((gv.getWidth()/gv.getNumColumns())/1.3);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Created with the no-argument constructor, so it handles messages on the looper of the thread
	 * that creates the fragment. Worker threads post here rather than touching views. msg.obj is
	 * usually an Object[] of {image view, cell layout, payload, Double id}; the payload is a
	 * GalleryPicture for code 0 and a Bitmap for codes 3 and 4.
	 */
	protected Handler viewHandler = new Handler() {
		public void handleMessage(Message msg) {
			ExtendedImageView view = null;
			GalleryPicture tmpBitmap = null;
			double id = 0;
			View layout = null;

			// For a decoded thumbnail or an out-of-memory result, drop the message if the view has
			// since been recycled for another position; idMatch compares against the id set in
			// onRender.
			if (msg.what == 0 || msg.what == 1) {
				view = (ExtendedImageView) ((Object[]) msg.obj)[0];
				tmpBitmap = (GalleryPicture) ((Object[]) msg.obj)[2];
				id = (Double) ((Object[]) msg.obj)[3];
				if (!view.idMatch(id)) return;
			}
			// Every code except MESSAGE_OPEN_ON_SIDE carries the cell layout at index 1, so the
			// loading spinner is hidden whatever the result.
			if (msg.what != MESSAGE_OPEN_ON_SIDE) {
				layout = (View) ((Object[]) msg.obj)[1];
				layout.findViewById(R.id.loadingCell).setVisibility(View.GONE);
			}
			// An icon from getMessageForRessource. It is applied only if the cell still shows the
			// same position; a null bitmap here clears the image.
			if (msg.what==MESSAGE_MIME_IMAGE) {
				view = (ExtendedImageView) ((Object[]) msg.obj)[0];
				Bitmap bitmap = (Bitmap) ((Object[]) msg.obj)[2];
				id = (Double) ((Object[]) msg.obj)[3];
				if (view.idMatch(id)) {
					view.setImageBitmap(bitmap);
					view.setRenderColorProfile(false);
					view.setIsIcon(false);
				}
			} else if (msg.what == 0) {
				//Thumbnail rendered
				if (tmpBitmap != null && tmpBitmap.bg != null && tmpBitmap.bg.isValid()) {
					// Clears any previous resource drawable before the bitmap group is attached,
					// so an icon from an earlier use of the recycled view does not remain.
					view.setImageResource(0);

					view.resetViewState();
					view.setImageBitmapGroup(tmpBitmap.bg);

					layout.findViewById(R.id.loadingCell).setVisibility(View.GONE);
				} else {
					// A decode that produced no valid group leaves the cell empty.
					view.setImageBitmap(null);
				}
			} else if (msg.what == 1) {
				// Too large image to show?
				view.setImageBitmap(null);
			} else if (msg.what == MESSAGE_OPEN_ON_SIDE) {
				try {
					// lastProgress is the dialog opened by openSidebar. Any exception from
					// cancelling it is ignored so the preview still gets filled.
					lastProgress.cancel();
				} catch (Throwable t) {

				}
				// Loading is done, preview image in sidebar
				if (lastBitmapGroup == null
						|| lastBitmapGroup.getBitmap() == null) {
					// no sidebar, no thumb -> default app
					useDefaultApp(lastSelectedFile);
					return;
				} else {
					// The selection can be cleared by back or the close button while the decode is
					// still running; then the result is discarded.
					if (lastSelectedFile==null) return;
					if (lastSelectedFile.isOtherType()) {
						useDefaultApp(lastSelectedFile);
						return;
					} else {
						// The histogram view may be absent from the inflated layout, so it is
						// null-checked. The rating bar and the preview are assumed present.
						HistogramView hi = (HistogramView) findViewById(R.id.histogram);
						if (hi != null) {
							hi.readHistogram(activity,
									lastBitmapGroup.getBitmap(), true);
						}
						RatingBar rb = (RatingBar) findViewById(R.id.rating);
						rb.setRating(metadata.getRating(lastSelectedFile));
						// Only user changes are written back, so the programmatic setRating above
						// never stores a rating.
						rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

							@Override
							public void onRatingChanged(RatingBar ratingBar,
									float rating, boolean fromUser) {
								if (fromUser) {
									metadata.setRating(lastSelectedFile, (int) rating);
								}
							}
						});
						// The panel slides in before the preview and labels are filled, so they
						// appear while it moves.
						fadeInInfo();
						ExtendedImageView iv = (ExtendedImageView) findViewById(R.id.preview);
						iv.resetViewState();
						iv.setImageBitmapGroup(lastBitmapGroup);

						try {
							// Any exception from opening the stream, the size check or the labels
							// is only logged; the preview is already set by then.
							lastSelectedFile.getInputStream().close();
							Exif exif = globalExif;
							exif = ExifFactory.checkSize(exif, lastBitmapGroup);
							TextView v = (TextView) findViewById(R.id.info_bounds);
							// Labels show the pixel size, the byte size formatted by
							// ExifInfoActivity.size, the date string and the camera model.
							v.setText(exif.width + " x " + exif.height);
							v = (TextView) findViewById(R.id.info_size);
							v.setText(ExifInfoActivity
									.size(exif.size));
							v = (TextView) findViewById(R.id.info_date);
							v.setText(exif.getDateString());
							v = (TextView) findViewById(R.id.info_model);
							v.setText(exif.model);
						} catch (Throwable t) {
							Log.d("gallery", "error viewing info");
							t.printStackTrace();
						}
					}
				}
			} else if (msg.what==MESSAGE_SHOW_FOLDER_IMAGES) {
				// A folder composite, partial or final, from FolderRenderSquares or the
				// folder_empty icon. A null bitmap or a recycled cell keeps the current image.
				ExtendedImageView view1 = (ExtendedImageView) ((Object[]) msg.obj)[0];
				Bitmap bitmap = (Bitmap) ((Object[]) msg.obj)[2];
				id = (Double) ((Object[]) msg.obj)[3];
				if (bitmap==null) return;
				if (!view1.idMatch(id)) return;
				view1.setIsIcon(false);
				view1.setImageBitmap(bitmap);

				view1.setRenderColorProfile(false);
			}
			if (msg.what != MESSAGE_MIME_IMAGE) super.handleMessage(msg);
		}
	};

	protected ProgressDialog lastProgress;
	protected BitmapGroup lastBitmapGroup;
	private int firstViewUpdates = 0;
	LibraryFilter libraryFilter = new LibraryFilter();

	/**
	 * Called by ImageAdapter to build or reuse each grid cell. It resets recycled views, tags them
	 * with the position as id, then fills the image from one of these sources: a server icon, a
	 * cached entry, a folder composite task, a mime icon or a decoded thumbnail. Every
	 * asynchronous result goes through viewHandler with that id.
	 */
	private ImageAdapter.onRenderListener renderListener = new ImageAdapter.onRenderListener() {

		private Thread[] threads;
		@Override
		public View onRender(final int position, View convertView, ViewGroup parent) {
			if (threads == null) {
				threads = new Thread[adapter.getCount()];
			}
			final LinearLayout view;
			// Inflates a new cell only when the grid has no recycled view to reuse.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = (LinearLayout) vi.inflate(R.layout.cell, null);
			} else view = (LinearLayout) convertView;

			// Applies the multi-select highlight. Any exception while reading the selection is
			// swallowed and the cell keeps its earlier marking.
			try {
				setViewMarked(view, imageAdapter.getImageListFiles()[position].selected);
			} catch (Throwable t) {}

			ExtendedImageView iv = (ExtendedImageView) view.findViewById(R.id.image);

			if (iv!=null) {
				// The position, as a double, is the identity carried by every task and message for
				// this cell. When the grid recycles the view for another position, idMatch rejects
				// late results.
				final double id = position;
				final ExtendedImageView imageView = iv;
				imageView.setIsIcon(false);
				imageView.setId(id);
				imageView.setViewType(1);
				final View rView = view;
				// Cell height is the shrunk column width divided by 1.1. Continuing the
				// getCellWidth example, 207 / 1.1 = 188.18 gives 188 px rows across the full
				// column width.
				final int size = (int) (getCellWidth(gridView)/1.1f);
				final TextView txt = (TextView) view.findViewById(R.id.text);
				final View loading = view.findViewById(R.id.loadingCell);
				final RatingView rating = (RatingView) view.findViewById(R.id.ratingCell);

				rating.setVisibility(View.GONE);

				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));

				txt.setVisibility(Gallery.hideImageText(context)?View.GONE:View.VISIBLE);


				ImageView play =  (ImageView) view.findViewById(R.id.icon_play);
				ImageView tick =  (ImageView) view.findViewById(R.id.icon_tick);
				View editIcon = view.findViewById(R.id.edited);
				editIcon.setVisibility(View.GONE);
				// In the network pseudo-folder every cell is a saved server shown with a fixed
				// icon and its GUI string, and no decoding is started.
				if (isNetworkFolder()) {
					loading.setVisibility(View.GONE);
					play.setVisibility(View.GONE);
					tick.setVisibility(View.GONE);
					imageView.setImageResource(R.drawable.network);
					txt.setText(imageAdapter.getServers()[position].getGUIString());
				} else {
					final ExtendedFile file = imageAdapter.getImageListFiles()[position].file;

					txt.setText(file.getName());
					updateRatings(file,view,position);
					updateXMPInfos(file,view,position);
					if (file.isVideo()) {
						play.setVisibility(View.VISIBLE);
					} else play.setVisibility(View.GONE);
					loading.setVisibility(View.GONE);
					// Pixel area of the image view, passed as the decode size bound. It is 0 while
					// the view has not been laid out yet.
					final int maxSize = imageView.getWidth() * imageView.getHeight();
					// First looks for the file's own thumbnail, then for the cached icon of its
					// mime type under "mime_cache/" plus the id returned by getMimeTypeImage.
					BitmapGroup cacheBitmap = galleryCache.get(file.toString());
					if (cacheBitmap == null) {
						final int res = file.getMimeTypeImage();
						cacheBitmap = galleryCache.get("mime_cache/"+res);
						if (cacheBitmap!=null && cacheBitmap.isValid()) {
							imageView.setIsIcon(false);
						}
					}
					if (cacheBitmap != null && cacheBitmap.isValid()) {
						imageView.setImageBitmapGroup(cacheBitmap);
					} else {
						imageView.setImageBitmap(null);
						// Library cells never get folder composites. For other directories, the
						// preference decides: "renderFolderImagesNetwork" (default off) for
						// network folders and "renderFolderImages" (default on) for local ones.
						// The empty-folder icon is posted in both cases.
						if (!isLibrary() && file.isDirectory()) {
							if ((file.isNetwork() && preferences.getBoolean("renderFolderImagesNetwork", false)) ||
									(!file.isNetwork() && preferences.getBoolean("renderFolderImages", true))) {
								// Lists the subfolder, filters it, and lets FolderRenderSquares
								// build the composite. Each intermediate state is posted as
								// MESSAGE_SHOW_FOLDER_IMAGES. The final bitmap is cached with
								// effects disabled under the folder path, so the next render of
								// this folder is a plain cache hit.
								galleryThreads.execute(new AdapterTask(view, position) {

									@Override
									public void onExecute() {
										try {
											ExtendedFile[] sub = file.listFiles();
											sub = FileFilter.filterXMPFiles(FileFilter.filterFolders(sub));
											if (imageView.idMatch(id)) {
												FolderRenderSquares.getFolderImages(activity, sub, imageAdapter, new FolderRenderSquares.onFolderStateChanged() {

													@Override
													public void onFolderStateUpdate(Bitmap folder) {
														Message msg = new Message();
														msg.what = MESSAGE_SHOW_FOLDER_IMAGES;
														msg.arg1 = position;
														msg.obj = new Object[] {imageView, rView, folder, id};
														if (imageView.idMatch(id)) {
															viewHandler.sendMessage(msg);
														}
													}

													@Override
													public void onFolderStateDone(boolean folderEmpty, Bitmap folder) {
														BitmapGroup cache = new BitmapGroup(folder, file);
														cache.setNoFX(true);
														galleryCache.put(file.toString(), cache);
													}
												}
														);
											}
										} catch (Throwable t) {
											t.printStackTrace();
										}
									}
								}

										);
								// Places the empty-folder icon as a placeholder; the composite
								// task replaces it when its updates arrive.
								Message msg = getMessageForRessource(R.drawable.folder_empty, maxSize, rView, file, id);
								viewHandler.sendMessage(msg);
							} else {
								Message msg = getMessageForRessource(R.drawable.folder_empty, maxSize, rView, file, id);
								viewHandler.sendMessage(msg);
							}
						} else {
							// Files show the spinner while a task runs. A non-negative mime icon
							// id short-circuits to that icon. Otherwise a thumbnail is decoded,
							// cached and posted as code 0. A failed decode posts the mime_other
							// icon, and OutOfMemoryError posts code 1, which blanks the cell.
							loading.setVisibility(View.VISIBLE);
							galleryThreads.execute(new AdapterTask(view, position) {
								public void onExecute() {
									Message msg = new Message();
									try {
										msg.what = 0;
										msg.arg1 = position;
										int res = file.getMimeTypeImage();
										if (res!=-1) {
											msg = getMessageForRessource(res, maxSize, rView, file, id);
											viewHandler.sendMessage(msg);
										} else {
											BitmapGroup bg = Decoder.decodeThumb(activity, file, maxSize, preferences);
											if (bg != null && bg.isValid()) {
												galleryCache.put(file
														.toString(), bg);
												GalleryPicture tmpBitmap = new GalleryPicture();
												tmpBitmap.loaded = true;
												tmpBitmap.bg = bg;
												msg.obj = new Object[] {
														imageView, rView,
														tmpBitmap, id, position};
												// The match is checked before posting as well as in
												// the handler, so results for recycled cells are
												// usually not queued at all.
												if (imageView.idMatch(id)) viewHandler.sendMessage(msg);
											} else viewHandler.sendMessage(getMessageForRessource(R.drawable.mime_other, maxSize, rView, file, id));
										}
									} catch (OutOfMemoryError e) {
										e.printStackTrace();
										msg.what=1;
										msg.obj = new Object[] {imageView, rView, null, id};
										viewHandler.sendMessage(msg);
									}
								}
							});
						}
					}
				}
			}
			return view;
		}

		// Returns a message for a drawable icon. The resource is decoded and passed through
		// StyleApp.applyFolderFilter once, then cached with effects disabled under "mime_cache/"
		// plus res. folder_empty gets MESSAGE_SHOW_FOLDER_IMAGES and every other icon gets
		// MESSAGE_MIME_IMAGE. If decoding throws, the bitmap stays null, so the handler ignores a
		// folder message and clears the image for an icon message.
		private Message getMessageForRessource(int res, int maxSize, View layout, ExtendedFile file, double id) {
			BitmapGroup cacheBitmap = galleryCache.get("mime_cache/"+res);
			Bitmap b = null;
			if (cacheBitmap!=null && cacheBitmap.isValid()) {
				b = cacheBitmap.getBitmap();
			} else {
				try {
					b = BitmapFactory.decodeResource(getResources(), res);
					b = StyleApp.applyFolderFilter(activity, b);
					cacheBitmap = new BitmapGroup(b,file);
					cacheBitmap.setNoFX(true);
					galleryCache.put("mime_cache/"+res, cacheBitmap);
				} catch (Throwable t) {}
			}
			Message msg = new Message();
			msg.what = MESSAGE_MIME_IMAGE;
			if (res==R.drawable.folder_empty) msg.what=MESSAGE_SHOW_FOLDER_IMAGES;
			msg.obj = new Object[] {layout.findViewById(R.id.image),layout, b, id};
			return msg;
		}

		// Hides the "edited" marker, then, when "galleryShowEdits" is on, asks XMPInterface in the
		// background whether the file has changes. The marker is shown only if the task is still
		// valid for this cell and the fragment is still attached.
		private void updateXMPInfos(final ExtendedFile file, final View group, final int position) {
			final boolean edits = preferences.getBoolean("galleryShowEdits", false);
			View edit = group.findViewById(R.id.edited);
			edit.setVisibility(View.GONE);
			if (edits) {
				galleryInfoThreads.execute(new AdapterTask(group, position) {

					@Override
					public void onExecute() {
						XMPInterface xmp = new XMPInterface(context, file, false);
						final boolean hasEdits;
						if (edits) {
							hasEdits = xmp.hasChanges();
						} else hasEdits = false;

						if (isValid() && getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									View edit = group.findViewById(R.id.edited);
									edit.setVisibility(hasEdits?View.VISIBLE:View.GONE);
								}
							});
						}
					}
				}

						);

			}
		}

		// Resets the rating stars to hidden and the name background to transparent first, so
		// recycled cells never show another file's values. Each of "galleryShowRatings" and
		// "galleryShowLabels" is fetched from metadata in the background only if enabled, then
		// applied on the UI thread; the label id is mapped to a color by LabelViewRound.
		private void updateRatings(final ExtendedFile file, final View view, final int position) {
			final boolean labels = preferences.getBoolean("galleryShowLabels", false);
			final boolean ratings = preferences.getBoolean("galleryShowRatings", false);
			final View rating = view.findViewById(R.id.ratingCell);
			final View label = view.findViewById(R.id.text);
			rating.setVisibility(View.GONE);
			label.setBackgroundColor(Color.TRANSPARENT);
			if (ratings || labels) {
				galleryInfoThreads.execute(new AdapterTask(view, position) {

					public void onExecute() {

						int rValue = ratings?metadata.getRating(file):0;
						final int i = rValue;

						String lValue = labels?metadata.getLabel(file):"";
						final String s = lValue;

						if (getActivity()!=null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									RatingView rating = (RatingView) view.findViewById(R.id.ratingCell);
									if (ratings) {
										rating.setVisibility(View.VISIBLE);
										rating.setRating(i);
									}
									View label = view.findViewById(R.id.text);
									if (labels) {
										label.setBackgroundColor(LabelViewRound.getColorForId(XMPInterface.getLabelId(preferences, s)));
									}
								}
							});
						}
					}
				});
			}
		}
	};


	/**
	 * Turns the tapped server into a path with ExtendedFile.buildFile and opens it like a folder.
	 */
	private void clickNetwork(ImageAdapter adapter, final int position) {
		openFolder(ExtendedFile.buildFile(adapter.getServers()[position]));
	}

	/**
	 * Navigation is delegated to the host, which must be a Gallery or this cast fails.
	 */
	private void openFolder(String dir) {
		((Gallery)getActivity()).openFolder(dir, null, true);
	}

	/**
	 * Directories are never selectable. Invalidating the action mode makes onPrepareActionMode
	 * rebuild the menu and the selected count.
	 */
	protected void markOrUnmark(View view, ImageAdapter adapter, int position, boolean marked) {
		if (!adapter.getImageListFiles()[position].file.isDirectory()) {
			adapter.getImageListFiles()[position].selected = marked;
			setViewMarked(view,adapter.getImageListFiles()[position].selected);
			multiSelectActionMode.invalidate();
		}
	}

	/**
	 * tempOverrideState is the answer for the current file: written by the dialog buttons on the
	 * UI thread and polled by the paste thread, hence volatile. overrideState keeps an "apply to
	 * all" choice for the rest of one paste.
	 */
	volatile int tempOverrideState = 0;
	int overrideState = 0;

	/**
	 * Tap dispatch, in order: network servers open as folders; in multi-select the file's mark
	 * toggles; directories open; other-type files go to an external app; .xmp files get an info
	 * dialog; .pmx files are imported as templates; images go to the sidebar or the configured
	 * viewer.
	 */
	protected void clickEvent(View view, ImageAdapter adapter, int position) {
		if (isNetworkFolder()) {
			clickNetwork(adapter, position);
		} else {
			ExtendedFile file = adapter.getImageListFiles()[position].file;
			if (isMultiSelect) {
				markOrUnmark(view, adapter, position, !adapter.getImageListFiles()[position].selected);
			} else {
				if (file.isDirectory()) {
					openFolder(file.toString());
				} else {
					if (file.isOtherType()) {
						useDefaultApp(file);
					} else if (file.getFileExtension().toLowerCase().equals("xmp")) {
						AlertDialog.Builder b = new AlertDialog.Builder(context);
						b.setCancelable(true);
						b.setMessage(R.string.xmpMessage);
						b.setTitle(R.string.xmpTitle);
						b.setPositiveButton(R.string.ok, null);
						b.show();
					} else if (file.getFileExtension().toLowerCase().equals("pmx")) {
						readTemplateFile(file);
					} else {
						SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
						final Uri uri = Uri.parse("file://" + file.getAbsolutePath());
						// With "immediatelyOpen" off, the first tap on a file loads the sidebar
						// and a second tap on the same uri opens the viewer. With it on (the
						// default), every tap opens the viewer directly.
						if (!p.getBoolean("immediatelyOpen", true) && (lastSelected == null || !lastSelected.equals(uri))) {
							openSidebar(file, uri);
						} else {
							showImageCustomBehaviour(activity, uri, file);
						}
					}
				}
			}
		}
	}

	/**
	 * Imports presets from a zip. Every entry whose text after the last dot is "xmp", in any case,
	 * is read as text and stored with that extension removed. For "Portrait.Warm.xmp" the split
	 * gives ["Portrait","Warm","xmp"], and substring(0, 17 - 3 - 1) keeps "Portrait.Warm". Nothing
	 * is stored until the user confirms the dialog.
	 */
	private void readTemplateFile(ExtendedFile file) {
		final ArrayList<String[]> entries = new ArrayList<String[]>();
		ZipInputStream is = null;
		try {
			is = new ZipInputStream(file.getInputStream());
			ZipEntry entry = null;
			while ((entry=is.getNextEntry())!=null) {
				String[] name = entry.getName().split("\\.");
				if (name[name.length-1].toLowerCase().equals("xmp")) {
					String data ="";
					byte[] buffer = new byte[1024];
					int len = 0;
					// Reads the current entry to its end in 1024-byte chunks; each chunk is
					// decoded with the platform default charset and appended.
					while ((len = is.read(buffer))>0) {
						data +=new String(buffer,0, len);
					}
					entries.add(new String[] {entry.getName().substring(0, entry.getName().length()-name[name.length-1].length()-1), data});
				}
			}
			is.close();
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				if (is!=null) is.close();
			} catch (Throwable t2) {}
		}
		// Builds the newline-separated name list that replaces "%1" in the confirmation message.
		String entryList = "";
		for (String[] entry:entries) {
			if (!entryList.equals("")) entryList+="\n";
			entryList+=entry[0];
		}
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setCancelable(true);
		b.setTitle(R.string.xmpImport);
		b.setNegativeButton(R.string.cancel, null);
		if (entries.size()>0) {
			b.setMessage(getString(R.string.xmpImportMessage).replace("%1", entryList));
			b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (String[] data:entries) {
						// Each template is stored in the database under its name with its XMP
						// text.
						database.setXMP(-1, data[0], data[1], 0);
					}
					Toast.makeText(context, getString(R.string.xmpImported).replace("%1", entries.size()+""), Toast.LENGTH_LONG).show();
				}
			});
		} else {
			b.setMessage(R.string.xmpImportError);
		}
		b.show();
	}

	/**
	 * Records the selection, shows a progress dialog and slides the old info panel out. A thread
	 * at maximum priority then reads EXIF and decodes a rotated preview bounded by
	 * GALLERY_BIG_PREVIEW_SIZE. It hands over through the fields globalExif and lastBitmapGroup,
	 * then sends MESSAGE_OPEN_ON_SIDE; viewHandler closes the dialog and fills the panel.
	 */
	private void openSidebar(final ExtendedFile file, final Uri uri) {
		lastSelected = uri;
		lastSelectedFile = file;
		ProgressDialog pd = new ProgressDialog(context);
		pd.setTitle(file.getName());
		pd.setMessage(getString(R.string.loading));
		pd.show();
		fadeOutInfo();

		lastProgress = pd;
		Thread t = new Thread() {
			public void run() {
				try {
					// An exception while reading EXIF is ignored and leaves globalExif as it was.
					globalExif =  ExifFactory.read(context, lastSelectedFile, lastBitmapGroup);
				} catch (Throwable t) {
				}
				lastBitmapGroup = Decoder.decodeAndRotateImage(activity, file, globalExif, GALLERY_BIG_PREVIEW_SIZE);


				viewHandler.sendEmptyMessage(GalleryFragment.MESSAGE_OPEN_ON_SIDE);
			}

		};
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
		ExtendedImageView iv = (ExtendedImageView) findViewById(R.id.preview);
		// A tap on the sidebar preview opens the same file in the configured viewer.
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showImageCustomBehaviour(activity, uri, file);
			}
		});
	}

	/**
	 * Long tap on a server offers edit or delete. A delete removes the server from the database
	 * and refreshes in place. Returning true consumes the long click.
	 */
	protected boolean longClickNetwork(ImageAdapter adapter, final int position) {
		final Server[] servers = adapter.getServers();
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(servers[position].getPath());
		b.setItems(
				new CharSequence[] {
						getString(R.string.editNetwork),
						getString(R.string.delete)
				},
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which==0) {
							editNetwork(servers[position]);
						} else if (which == 1) {
							database.deleteServer(servers[position]);
							refreshKeepPosition();
						}
						dialog.cancel();
					}
				});
		b.show();
		return true;
	}

	/**
	 * Long tap on a directory opens a menu: open, map, rename or delete. Long tap on a file enters
	 * multi-select and marks it. A long tap on a file while already in multi-select does nothing
	 * but is still consumed. Positions index adapter.getFiles() in the same order as the grid.
	 */
	protected boolean longClickEvent(View view, ImageAdapter adapter, final int position) {
		boolean res=true;
		if (isNetworkFolder()) {
			res=longClickNetwork(adapter, position);
		} else {
			final ExtendedFile[] files = adapter.getFiles();
			final ExtendedFile file = files[position];
			if (file.isDirectory()) {
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle(files[position].getName());

				b.setItems(new CharSequence[] {
						getString(R.string.openFolder),
						getString(R.string.mapView),
						getString(R.string.renameFile),
						getString(R.string.deleteFolder)
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which==0) {
							openFolder(file.toString());
						} else if (which==1) {
							Intent i = new Intent(context, mapview.class);
							i.putExtra("path", file.toString());
							startActivity(i);
						} else if (which==2) {
							renameFile(files[position]);
						} else if (which==3) {
							AlertDialog.Builder b = new AlertDialog.Builder(context);
							b.setTitle(files[position].getName());
							if (files[position].isVirtual()) {
								b.setMessage(R.string.deleteSmartFolderInfo);
							} else {
								// Counts direct children for the warning text; with 2 subfolders
								// and 5 files the message ends "(5 files 2 folders)".
								int[] count = new int[2];
								getCount(files[position], count);
								b.setMessage(getString(R.string.deleteFolderInfo1)+" '"+files[position].getName()+"' "+getString(R.string.deleteFolderInfo2)+" ("+count[1]+" "+getString(R.string.files)+" "+count[0]+" "+getString(R.string.folders)+")");
							}
							b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							b.setCancelable(true);
							b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// A virtual entry is a smart folder, and only its database
									// record is removed. A real folder is deleted with its
									// contents through Gallery.deleteAll.
									if (files[position].isVirtual()) {
										database.deleteSmartFolder(((SmartFolder)files[position]).getFolderId());
									} else {
										Gallery.deleteAll(files[position]);
									}
									dialog.cancel();
									refreshKeepPosition();
								}
							});
							b.show();

						}
					}
				});

				b.show();
				return true;
			} else {
				if (!isMultiSelect) {
					setMultiSelectMode();
					markOrUnmark(view, adapter, position, true);
				}
			}
		}
		return res;
	}

	/**
	 * Opens QuickView for the whole current folder under the current filter, starting at file if
	 * one is given. The QUICK_VIEW_ACTIVITY result triggers a refresh.
	 */
	protected void showImageQuickView(Activity host, ExtendedFile file, boolean sidebar) {
		Intent i = new Intent(host, QuickView.class);
		i.putExtra("path", currentFolderFile.toString());
		i.putExtra("sideBySide", sidebar);
		i.putExtra("libraryFilter", libraryFilter);
		if (file!=null) i.putExtra("fileName", file.toString());
		host.startActivityForResult(i, QUICK_VIEW_ACTIVITY);
		if(PreferenceManager.getDefaultSharedPreferences(host).getBoolean("transitionGrowShrink", true)) {
			host.overridePendingTransition(R.anim.scaleinactivity, R.anim.scaleoutactivity);
		}
	}

	/**
	 * Slides the info panel in from the right edge by its width in landscape and from the bottom
	 * by its height in portrait. It is made visible right away so the animation is drawn.
	 */
	private void fadeInInfo() {
		View li = findViewById(R.id.info);
		Animation anim;
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			anim = new TranslateAnimation(li.getWidth(), 0, 0, 0);
		} else {
			anim = new TranslateAnimation(0, 0, li.getHeight(), 0);
		}
		anim.setDuration(ANIMATION_INFO_TIME);
		li.startAnimation(anim);
		li.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns false without animating if the panel is not visible. Otherwise it slides the panel
	 * out the way it came and sets it INVISIBLE when the animation ends, so it keeps its layout
	 * space.
	 */
	private boolean fadeOutInfo() {
		final View li = findViewById(R.id.info);
		if (li.getVisibility()!=View.VISIBLE) return false;

		Animation anim2;
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			anim2 = new TranslateAnimation(0,li.getWidth(), 0, 0);
		} else {
			anim2 = new TranslateAnimation(0, 0, 0, li.getHeight());
		}
		anim2.setDuration(ANIMATION_INFO_TIME);
		li.startAnimation(anim2);
		anim2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				li.setVisibility(View.INVISIBLE);
			}
		});
		return true;
	}

	/**
	 * Renames within the same parent folder. Slashes are stripped so the new name cannot point
	 * into another directory, for example "a/b.jpg" becomes "ab.jpg". Any exception is only
	 * printed, and the list is refreshed in place either way.
	 */
	private void renameFile(final ExtendedFile f) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setCancelable(true);
		alert.setTitle(f.getName());
		alert.setMessage(R.string.renameInfo);
		final EditText input = new EditText(getActivity());
		input.setSingleLine();
		input.setText(f.getName());
		alert.setView(input);
		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						String value = input.getText()
								.toString().replace("/", "");
						try {
							ExtendedFile newF = new ExtendedFile(f.getParentFile(), value);
							Log.d("rename", newF.getAbsolutePath());
							f.renameTo(newF);
						} catch (Throwable t) {
							t.printStackTrace();
						}
						refreshKeepPosition();
					}
				}
				);
		alert.setNegativeButton(R.string.cancel,null);
		alert.show();
	}

	/**
	 * Hands a file to another app with ACTION_VIEW and a guessed mime type. A network file is
	 * first copied to tempFile on a background thread with a cancelable progress dialog; a local
	 * file's Uri is used directly. When no app can handle the intent, the
	 * ActivityNotFoundException is logged.
	 */
	private void useDefaultApp(final ExtendedFile file) {
		try {
			final Intent i = new Intent(Intent.ACTION_VIEW);

			if (file!=null) {
				if (file.isNetwork()) {
					final ProgressDialog dialog = new ProgressDialog(context);
					dialog.setTitle(R.string.downloadingFile);
					dialog.setMessage(getString(R.string.downloadingFileInfo));
					dialog.setCancelable(true);
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.show();
					final Thread thread = new Thread() {
						public void run() {
							tempFile = ExtendedFile.createTempFile(context, file);
							ExtendedFile.copyFile(context, file, tempFile, false, new ExtendedFile.onCopyCallback() {

								@Override
								public void onCopy(double progress, double max, String unit) {
									// The copy callback reports progress, maximum and unit. The
									// dialog shows them as integers, for example "512 kB/2048 kB".
									dialog.setProgressNumberFormat("%d "+unit+"/%d "+unit);
									dialog.setProgress((int) progress);
									dialog.setMax((int) max);
								}
							});
							i.setDataAndType(Uri.fromFile(tempFile.getFile()), file.guessMimeType());
							// Cancelling interrupts the thread. The flag is checked only after the
							// copy has finished, so a cancel skips launching the viewer but not
							// the copy.
							if (isInterrupted()) return;
							try {
								startActivityForResult(i, DEFAULT_APP_INTENT);

							} catch (Throwable t) {
								Log.d("no handler", tempFile.getAbsolutePath()+" "+file.guessMimeType());
							}
							dialog.dismiss();
						}
					};
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							thread.interrupt();
							dialog.dismiss();
						}
					});
					thread.start();
				} else {
					i.setDataAndType(Uri.fromFile(file.getFile()), file.guessMimeType());

					startActivityForResult(i, DEFAULT_APP_INTENT);
				}
				Log.d("mime", file.guessMimeType());
			}
		} catch (ActivityNotFoundException e) {
			Log.d("No App", "No Handler for "+file.getAbsolutePath());
		}
	}

	/**
	 * Fragment has no key callback of its own, so this runs only when the host forwards key
	 * events. Back closes an open sidebar and reports the key as consumed; any other case returns
	 * false for the host to handle.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (lastSelected!=null && (keyCode == KeyEvent.KEYCODE_BACK)) {
			lastSelected = null;
			lastSelectedFile = null;
			fadeOutInfo();
			return true;
		}
		return false;
	}

	/**
	 * With a listUpdater present, the current adapter is updated in place on a background thread
	 * under the list dialog, and library title and filters are refreshed afterwards. Multi-select
	 * and the sidebar selection are cleared right away. Without one, the grid is rebuilt and the
	 * old first visible position is selected again once it has loaded.
	 */
	private void refreshKeepPosition() {
		Log.d("gallery","keep position");
		if (listUpdater!=null) {
			final ProgressDialog dialog = getFileListDialog();
			dialog.show();
			new Thread() {
				public void run() {
					listUpdater.update();
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (isLibrary()) {
								setLibraryTitle();
								setupFilters();
							}
							dialog.cancel();
						}
					});
				}}.start();
			setNormalMode();
			lastSelected = null;
			lastSelectedFile = null;
		} else {
			final int position = gridView.getFirstVisiblePosition();
			refresh(true, new Runnable() {
				public void run() {
					gridView.setSelection(position);
				}
			});
		}
	}

	/**
	 * The title is the library string followed by the item count in parentheses, or 0 before an
	 * adapter exists.
	 */
	private void setLibraryTitle() {
		if (getActivity()!=null)
			activity.setTitle(getString(R.string.library)+" ("+(imageAdapter==null?0:imageAdapter.getCount())+")");
	}

	private void refresh() {
		refresh(true, null);
	}
	private void refresh(boolean refreshTemp) {
		refresh(refreshTemp, null);
	}

	/**
	 * Applies the sideways activity transition unless the "transitionMove" preference (default on)
	 * is off.
	 */
	public static void setGalleryAnimation(Activity a) {
		if (PreferenceManager.getDefaultSharedPreferences(a).getBoolean("transitionMove", true)) {
			a.overridePendingTransition(R.anim.activityrightin, R.anim.activityleftout);
		}
	}

	private void setGalleryAnimation() {
		setGalleryAnimation(getActivity());
	}

	/**
	 * Full rebuild: hides the info panel, evicts every cached thumbnail, leaves multi-select,
	 * forgets the sidebar file, reloads the network or folder view and updates the filter switch.
	 * refreshTemp matters only for the network view. searchNetworks' handler calls refresh(false),
	 * so discovery is not started again from its own result.
	 */
	private void refresh(boolean refreshTemp, Runnable onRefreshed) {
		findViewById(R.id.info).setVisibility(View.GONE);
		galleryCache.evictAll();

		setNormalMode();
		lastSelected = null;
		lastSelectedFile = null;

		if (isNetworkFolder()) {
			showNetworkFolder(refreshTemp, onRefreshed);
		} else {
			showFolder(onRefreshed);
		}
		showFilterActive();
	}

	/**
	 * Replaces every temporary server in the database with the newly discovered ones. A null
	 * result leaves no temporary servers. The grid is then rebuilt without starting another
	 * discovery.
	 */
	public void searchNetworks() {
		new NetworkDiscovery(getActivity()).findNetworks(new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				String[] data = (String[]) msg.obj;
				database.deleteTempServers();
				if (data!=null) {
					Log.d("servers", "ready");
					database.addTempServers(data);
				}

				refresh(false);
				Toast.makeText(context, R.string.networkRefreshed, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * "sidebar" and "develop" pick those views; any other method string, including the default
	 * "quickview", opens QuickView.
	 */
	private void showImageByMethod(Uri uri, ExtendedFile file, String method, ExtendedFile folder) {
		if (method.equals("sidebar")) {
			openSidebar(file, uri);
		} else if (method.equals("develop")) {
			developImage(file, folder);
		} else {
			showImageQuickView(getActivity(),file, false);
		}
	}

	private void developImage(ExtendedFile file, ExtendedFile folder) {
		Intent i = new Intent(getActivity(), Develop.class);
		i.putExtra("path", folder.toString());
		i.putExtra("fileName", file.toString());
		i.putExtra("libraryFilter", libraryFilter);
		startActivityForResult(i, DEVELOP_ACTIVITY);
	}

	/**
	 * Opens a file with the method stored in "previewMethod2" (default "quickview"). "ask" shows a
	 * chooser built from the preview method arrays with the first entry replaced by the sidebar.
	 * The grow transition is applied whenever "transitionGrowShrink" is on, even when only the
	 * chooser dialog was shown.
	 */
	public void showImageCustomBehaviour(final Activity host, final Uri uri, final ExtendedFile file) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(host);
		String method = p.getString("previewMethod2", "quickview");
		if (method.equals("ask")) {
			AlertDialog.Builder b = new AlertDialog.Builder(host);
			if (file!=null) b.setTitle(file.getName());
			String[] data =host.getResources().getStringArray(R.array.previewMethodsEntries);
			final String[] id = host.getResources().getStringArray(R.array.previewMethodsIds);
			data[0] = host.getString(R.string.sidebar);
			id[0] = "sidebar";
			b.setItems(data,  new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showImageByMethod(uri,file,id[which], currentFolderFile);
				}
			}
					);
			b.setCancelable(true);
			b.show();
		} else {
			showImageByMethod(uri, file, method, currentFolderFile);
		}
		if(p.getBoolean("transitionGrowShrink", true)) {
			host.overridePendingTransition(R.anim.scaleinactivity, R.anim.scaleoutactivity);
		}
	}

	/**
	 * Shows a filter switch with a settings button in the action bar. Smart folders read their own
	 * preferences file and other folders read the default preferences. The up arrow is added when
	 * the favorite places list is hidden.
	 */
	public void showFilterActive() {
		if (getActivity()!=null) {
			View v = findViewById(R.id.favoritePlaces);
			int extra = (v.getVisibility()!=View.VISIBLE)?ActionBar.DISPLAY_HOME_AS_UP:0;
			SharedPreferences p;
			if (currentFolderFile instanceof SmartFolder) {
				p = getActivity().getSharedPreferences(((SmartFolder)currentFolderFile).getPreferenceName(), Context.MODE_PRIVATE);
			} else p = PreferenceManager.getDefaultSharedPreferences(context);
			final String mode = p.getString("filterActionBar", "enabled");
			// && binds tighter than ||: mode "enabled" shows the bar only while filters are on,
			// "always" shows it regardless, and any other mode never shows it.
			if (mode.equals("enabled") && p.getBoolean("filtersEnabled", false) || mode.equals("always")) {
				Switch filter = new Switch(context);
				filter.setChecked(p.getBoolean("filtersEnabled", false));
				final SharedPreferences preferences = p;
				filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						SharedPreferences.Editor e = preferences.edit();
						e.putBoolean("filtersEnabled", arg1);
						e.commit();
						// In "enabled" mode, turning filters off removes the bar at once; the
						// refresh would also hide it.
						if (!mode.equals("always")) {
							getActivity().getActionBar().setCustomView(null);
						}

						refresh();
					}
				});

				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				TextView text = new TextView(getActivity());
				text.setText(R.string.filterActionBar);

				text.setPadding(10, 0, 10, 0);

				layout.addView(text);

				layout.addView(filter);
				ImageButton config = new ImageButton(context);

				config.setImageResource(R.drawable.ic_settings);
				config.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(context, Preferences.class);
						i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, Preferences.FragmentFilter.class.getName());
						openSettings(i);
					}
				});

				layout.addView(config);
				layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				layout.setGravity(Gravity.CENTER);

				getActivity().getActionBar().setCustomView(layout);
				getActivity().getActionBar().setDisplayOptions(extra|ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_SHOW_CUSTOM);
			} else {
				try {
					getActivity().getActionBar().setDisplayOptions(extra|ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);
					getActivity().getActionBar().setCustomView(null);
				} catch (Throwable t) {}
			}
		}
	}

	/**
	 * The list updater is paused and resumed with the fragment, so no updates arrive while it is
	 * not in the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (listUpdater!=null) listUpdater.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (listUpdater!=null) listUpdater.pause();
	}
	/**
	 * Looks up views in the inflated root, so it works only after onCreateView has set globalView.
	 */
	private View findViewById(int id) {
		return globalView.findViewById(id);
	}

	/**
	 * Setup order matters: the filter comes from the arguments, saved state overrides it, and an
	 * empty filter replaces a missing one. The root view is inflated before any findViewById call.
	 * The "path" argument is required and decides between the network view and folder loading.
	 */
	public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		context = getActivity();
		activity = getActivity();

		clipboard = new ClipboardManager(getActivity());

		setHasOptionsMenu(true);
		try {
			libraryFilter = (LibraryFilter) getArguments().getSerializable("libraryFilter");
			Log.d("library", libraryFilter==null?"null":libraryFilter.getSQL(""));
		} catch (Throwable t) {}
		if (libraryFilter==null) libraryFilter = new LibraryFilter();
		if (savedInstanceState!=null) {
			libraryFilter = (LibraryFilter) savedInstanceState.getSerializable("libraryFilter");
			scrollPosition = savedInstanceState.getInt("scrollPosition");
		}
		// Replaces the static cache with one of default size for this context.
		galleryCache = ThumbnailCache.useDefaultSize(context);

		database = new Database(context);
		metadata = new ImageMetadataFinder(context);


		globalView = inflater.inflate(R.layout.gallery, container, false);

		ImageView iv = (ImageView) findViewById(R.id.close);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fadeOutInfo();
				lastSelected = null;
				lastSelectedFile = null;
			}
		});


		gridView = (GridView) findViewById(R.id.gallery);


		View v = findViewById(R.id.infoFrame);
		// Makes the info frame clickable so taps on it are consumed there and do not reach views
		// behind it.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}

		});



		final ScaleGestureDetector detector = new ScaleGestureDetector(context,
				new GalleryScaleListener());
		// Feeds every touch to the pinch detector and returns false, so the grid still scrolls and
		// receives clicks.
		gridView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return false;
			}

		});

		int colCount = Gallery.getImageRowCount(context);
		gridView.setNumColumns(colCount);

		Bundle extras = getArguments();
		currentFolderFile = ExtendedFile.fromString(context, extras.getString("path"));
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		findViewById(R.id.libraryFilters).setVisibility(View.GONE);

		if (isNetworkFolder()) {
			showNetworkFolder(true, null);
		} else {
			showFolder(null);
		}


		((ExtendedImageView)findViewById(R.id.preview)).setViewType(2);

		showFilterActive();

		// Supplies files for an NFC beam. Only in multi-select with a selection, the selected
		// files are put into the clipboard preferences and read back from "clipboard0",
		// "clipboard1", ... until an empty value. The array is sized by clipboard.getCount.
		// Otherwise null is returned.
		NFCBeam.register(getActivity(), new NFCMultiReceiver() {

			@Override
			public ExtendedFile[] provideFilesToSend() {
				if (isMultiSelect && itemSelectedCount()>0) {
					clipboard.copyCutItems(currentFolderFile, imageAdapter, ClipboardManager.MODE_JUST_PUT);
					ExtendedFile[] files = new ExtendedFile[clipboard.getCount()];
					for (int i =0; true;i++) {
						String str = preferences.getString("clipboard"+i, "");
						if (str.equals("")) break;
						files[i]=ExtendedFile.fromString(context, str);
					}
					return files;
				}
				return null;
			}
		});
		return globalView;
	}

	protected int itemSelectedCount() {
		return getSelectedItems().size();
	}

	/**
	 * Lists saved servers. refreshTemp first starts network discovery, whose handler rebuilds this
	 * view again. A null server list shows the "no networks" text instead of the grid.
	 */
	private void showNetworkFolder(boolean refreshTemp, Runnable onRefreshed) {
		if (refreshTemp) {
			searchNetworks();
		}
		activity.setTitle(R.string.networkTitle);
		Server[] s = database.getServers();
		TextView t = (TextView) findViewById(R.id.noContent);
		if (s==null) {
			t.setText(R.string.noNetworks);
			t.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		} else {
			t.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			imageAdapter = new ImageAdapter(context, s);
			imageAdapter.setOnRenderListener(renderListener);
			gridView.setAdapter(imageAdapter);
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					return longClickEvent(view, ((ImageAdapter) parent.getAdapter()), position);
				}
			});
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					clickEvent(view, ((ImageAdapter) parent.getAdapter()), position);
				}
			});
			if (onRefreshed!=null) onRefreshed.run();
		}
	}

	/**
	 * Loads a real, smart or library folder. It prompts for SD card access where needed, sets up
	 * the thread pools and opens the cancelable list dialog, whose cancel navigates back. The
	 * library is refreshed or its setup opened. A background thread builds the list, and the UI
	 * thread then installs adapter, title, filters, listeners, empty text and scroll position.
	 */
	public void showFolder(final Runnable onRefreshed) {
		if (currentFolderFile.isExternalSDCardRoot() && PickFolder.supportsLollipopPicking()) {
			if (!currentFolderFile.checkAccess()) {
				PickFolder.showSdCardLollipop(getActivity(), currentFolderFile);
			}
		}
		// Decoding uses 4 threads locally and 1 for network folders; the info pool gets half as
		// many, at least 1. So a local folder gets 4 and 2, and a network folder gets 1 and max(0,
		// 1) = 1.
		int numThreads = 4;
		if (currentFolderFile.isNetwork()) numThreads=1;
		galleryThreads = new ThreadExecutor(numThreads, 2);
		galleryInfoThreads = new ThreadExecutor(Math.max(numThreads/2,1), 1);
		try {
			getActivity().invalidateOptionsMenu();
		} catch (Throwable t) {}
		final ProgressDialog pd = getFileListDialog();
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (getActivity()!=null) {
					((Gallery)getActivity()).goBack();
					try {
						dialog.cancel();
					} catch (Throwable t) {}
				}
			}
		});
		if (isLibrary()) {

			// A library with no folders opens the folder manager. Otherwise every library folder
			// is updated, with previews off and UPDATE_NONE.
			if (database.getLibraryFolders() == null) {
				manageLibrary();
			} else new LibraryWorker(context).updateAllFolders(false,
					LibraryWorker.UPDATE_NONE, null);
		}

		PreferenceManager.getDefaultSharedPreferences(context);
		Thread t = new Thread() {
			public void run() {
				// The fragment may have been detached before or during the list build, so
				// attachment is checked before and after it.
				if (getActivity()==null) return;
				ExtendedFile[] files;
				// The library list is built from the current libraryFilter; other folders use the
				// folder overload.
				if (isLibrary()) {
					listUpdater = new FileListUpdater();
					files = listUpdater.initalize(currentFolderFile, activity, libraryFilter);
				} else {
					listUpdater = new FileListUpdater();
					files = listUpdater.initalize(currentFolderFile, activity, 0, true);
				}
				if (getActivity()==null) return;
				final ExtendedFile[] files1 = files;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							pd.dismiss();
						} catch (Throwable t) {}
						final TextView t = (TextView) findViewById(R.id.noContent);
						imageAdapter = new ImageAdapter(context, files1);
						if (isLibrary()) {
							setLibraryTitle();
							setupFilters();
						} else setAppTitle(currentFolderFile);
						// Later updates from the list updater toggle between the empty text and
						// the grid, and refresh the library title and filters.
						if (listUpdater!=null) {
							listUpdater.receiveUpdates(imageAdapter);
							imageAdapter.setOnUpdateListener(new Runnable() {
								public void run() {
									Log.d("gallery","image_list refreshed");
									if (imageAdapter.getCount()==0) {
										t.setVisibility(View.VISIBLE);
										gridView.setVisibility(View.GONE);
									} else {
										t.setVisibility(View.GONE);
										gridView.setVisibility(View.VISIBLE);
									}
									if (isLibrary()) {
										setLibraryTitle();
										setupFilters();
									}
								}
							});
						}
						gridView.setAdapter(imageAdapter);
						imageAdapter.setOnRenderListener(renderListener);


						// Click listeners are attached only when the initial list has entries. An
						// empty list gets a message that mentions active filters or an empty
						// library.
						if (files1!=null && files1.length>0) {
							t.setVisibility(View.GONE);
							gridView.setVisibility(View.VISIBLE);
							gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									if (isNetworkFolder()) {
										clickNetwork(imageAdapter, position);
									} else {
										clickEvent(view, imageAdapter, position);
									}
								}
							});
							gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

								@Override
								public boolean onItemLongClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									return isNetworkFolder()?longClickNetwork(imageAdapter, position):longClickEvent(view, imageAdapter, position);
								}
							});
						} else {
							if (FileFilter.filtersEnabled("", PreferenceManager.getDefaultSharedPreferences(context))) {
								t.setText(getString(R.string.noContent)+"\n"+getString(R.string.info_filter));
							} else {
								if (currentFolderFile.isLibrary()) {
									t.setText(R.string.libraryEmpty);
								} else {
									t.setText(R.string.noContent);
								}
							}
							t.setVisibility(View.VISIBLE);
							gridView.setVisibility(View.GONE);
						}
						// Restores the saved or previous scroll position; a refreshKeepPosition
						// runnable passed as onRefreshed runs after it and sets its own position.
						gridView.setSelection(scrollPosition);
						if (onRefreshed!=null) onRefreshed.run();
					}

				});
			}
		};
		t.setPriority(Thread.MAX_PRIORITY-1);
		t.start();

	}

	/**
	 * Reuses the list dialog while it is showing; otherwise it creates and shows a new
	 * indeterminate, cancelable one, so at most one is up at a time.
	 */
	private ProgressDialog getFileListDialog() {
		if (fileListDialog == null || !fileListDialog.isShowing()) {
			fileListDialog = ProgressDialog.show(getActivity(), getString(R.string.refreshingList), getString(R.string.refreshingListInfo), true, true);
			return fileListDialog;
		} else return fileListDialog;
	}

	/**
	 * Fills the library filter bar. Each spinner's options come from getLibraryFilterInfo for one
	 * column under the current filter, so choices narrow as filters are applied. Every change
	 * writes the chosen values into libraryFilter and refreshes, and the refreshed view rebuilds
	 * this bar.
	 */
	private void setupFilters() {
		if (getActivity() != null) {
			View filters = findViewById(R.id.libraryFilters);
			filters.setVisibility(View.VISIBLE);
			final Spinner orderBy = (Spinner) findViewById(R.id.libraryFilterOrderBy);
			// The old listener is removed before the new adapter and selection are set, so they
			// cannot trigger a refresh through it.
			orderBy.setOnItemSelectedListener(null);
			orderBy.setAdapter(new ArrayAdapter<String>(
					context,
					android.R.layout.simple_dropdown_item_1line,
					getResources()
					.getStringArray(R.array.libraryFilterOrderBy)));
			orderBy.setSelection(libraryFilter.getOrderByColumnId());

			orderBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				private boolean first = true;

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The first callback is the spinner reporting its initial selection; skipping
					// it prevents a refresh on every rebuild of the bar.
					if (first) {
						first = false;
					} else {
						// The spinner position indexes LibraryFilter.ORDER_BY, so the
						// libraryFilterOrderBy array must list the orders in the same sequence.
						libraryFilter.orderBy = LibraryFilter.ORDER_BY[arg2];
						refresh();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			LibrarySpinner date = (LibrarySpinner) findViewById(R.id.libraryFilterDates);
			String[][] dates = database.getLibraryFilterInfo("date",
					libraryFilter);
			date.setLabel(R.string.libraryFilterDate);
			date.setEntries(dates, libraryFilter.date, "");

			date.setFilterSpinnerListener(new LibrarySpinner.FilterSpinnerListener() {

				@Override
				public void onItemsSelected(String[] selected) {
					libraryFilter.date = selected;
					refresh();
				}
			});

			LibrarySpinner type = (LibrarySpinner) findViewById(R.id.libraryFilterType);
			String[][] types = database.getLibraryFilterInfo("fileType",
					libraryFilter);
			type.setLabel(R.string.libraryFilterType);
			type.setEntries(types, libraryFilter.fileType, "");

			type.setFilterSpinnerListener(new LibrarySpinner.FilterSpinnerListener() {

				@Override
				public void onItemsSelected(String[] selected) {
					libraryFilter.fileType = selected;
					refresh();
				}
			});

			LibrarySpinner folder = (LibrarySpinner) findViewById(R.id.libraryFilterFolder);
			String[][] folders = database.getLibraryFilterInfo("folder",
					libraryFilter);
			folder.setLabel(R.string.libraryFilterFolder);
			folder.setEntries(folders, libraryFilter.folder, "");

			folder.setFilterSpinnerListener(new LibrarySpinner.FilterSpinnerListener() {

				@Override
				public void onItemsSelected(String[] selected) {
					libraryFilter.folder = selected;
					refresh();
				}
			});

			LibrarySpinner camera = (LibrarySpinner) findViewById(R.id.libraryFilterCameras);
			String[][] cameras = database.getLibraryFilterInfo("camera",
					libraryFilter);
			camera.setLabel(R.string.libraryFilterCamera);
			camera.setEntries(cameras, libraryFilter.camera, "");

			camera.setFilterSpinnerListener(new LibrarySpinner.FilterSpinnerListener() {

				@Override
				public void onItemsSelected(String[] selected) {
					libraryFilter.camera = selected;
					refresh();
				}
			});

			LibrarySpinner iso = (LibrarySpinner) findViewById(R.id.libraryFilterISOs);
			String[][] isos = database.getLibraryFilterInfo("iso",
					libraryFilter);
			iso.setLabel(R.string.libraryFilterISO);
			iso.setEntries(isos, libraryFilter.iso, "ISO");

			iso.setFilterSpinnerListener(new LibrarySpinner.FilterSpinnerListener() {

				@Override
				public void onItemsSelected(String[] selected) {
					libraryFilter.iso = selected;
					refresh();
				}
			});

			LibrarySpinner aperture = (LibrarySpinner) findViewById(R.id.libraryFilterApertures);
			String[][] apertures = database.getLibraryFilterInfo("aperture",
					libraryFilter);
			aperture.setLabel(R.string.libraryFilterApertures);
			aperture.setEntries(apertures, libraryFilter.aperture, "F");

			aperture.setFilterSpinnerListener(new LibrarySpinner.FilterSpinnerListener() {

				@Override
				public void onItemsSelected(String[] selected) {
					libraryFilter.aperture = selected;
					refresh();
				}
			});

			LibrarySpinner exposureTime = (LibrarySpinner) findViewById(R.id.libraryFilterExposureTimes);
			String[][] exposureTimes = database.getLibraryFilterInfo("exposureTime",
					libraryFilter);
			exposureTime.setLabel(R.string.libraryFilterExposureTimes);
			exposureTime.setEntries(exposureTimes, libraryFilter.exposureTime, "");

			exposureTime.setFilterSpinnerListener(new LibrarySpinner.FilterSpinnerListener() {

				@Override
				public void onItemsSelected(String[] selected) {
					libraryFilter.exposureTime = selected;
					refresh();
				}
			});

			LibrarySpinner rating = (LibrarySpinner) findViewById(R.id.libraryFilterRatings);
			String[][] ratings = database.getLibraryFilterInfo("rating",
					libraryFilter);
			rating.setLabel(R.string.libraryFilterRating);
			rating.setEntries(ratings, libraryFilter.rating, "");

			rating.setFilterSpinnerListener(new LibrarySpinner.FilterSpinnerListener() {

				@Override
				public void onItemsSelected(String[] selected) {
					libraryFilter.rating = selected;
					refresh();
				}
			});

			LibrarySpinner label = (LibrarySpinner) findViewById(R.id.libraryFilterLabels);
			String[][] labels = database.getLibraryFilterInfo("label",
					libraryFilter);
			label.setLabel(R.string.libraryFilterLabels);
			label.setEntries(labels, libraryFilter.label, "");

			label.setFilterSpinnerListener(new LibrarySpinner.FilterSpinnerListener() {

				@Override
				public void onItemsSelected(String[] selected) {
					libraryFilter.label = selected;
					refresh();
				}
			});

			LibrarySpinner keyword = (LibrarySpinner) findViewById(R.id.libraryFilterKeywords);
			String[][] keywords = database.getLibraryFilterInfo("keyword",
					libraryFilter);
			keyword.setLabel(R.string.libraryFilterKeywords);
			keyword.setEntries(keywords, libraryFilter.keyword, "");

			keyword.setFilterSpinnerListener(new LibrarySpinner.FilterSpinnerListener() {

				@Override
				public void onItemsSelected(String[] selected) {
					libraryFilter.keyword = selected;
					refresh();
				}
			});
		}
	}

	/**
	 * Returns the index of the first row at 1 or later whose first column equals item, or 0 when
	 * nothing matches or the list is null; row 0 is never compared. For rows ["*"], ["a"], ["b"]
	 * and item "b" the result is 2.
	 */
	private int filterPosition(String[][] list, String item) {
		if (list != null) {
			for (int i = 1; i < list.length; i++) {
				if (list[i][0].equals(item)) {
					return i;
				}
			}
			return 0;
		} else return 0;
	}

	/**
	 * Highlights a selected cell with Gallery.SELECTED_COLOR and the tick icon, and resets both
	 * otherwise, which matters for recycled views.
	 */
	public void setViewMarked(View v,boolean selected) {
		ImageView tick = (ImageView) v.findViewById(R.id.icon_tick);
		tick.setVisibility(View.GONE);

		if (selected) {
			v.setBackgroundColor(Gallery.SELECTED_COLOR);
			tick.setVisibility(View.VISIBLE);
		} else  {
			v.setBackgroundColor(Color.TRANSPARENT);
			tick.setVisibility(View.GONE);
		}
	}

	/**
	 * Settings, develop and quick view results refresh the grid. A cancelled camera import may
	 * open the sidebar and show the storages tutorial after 1500 ms. Folder pickers add a smart
	 * folder entry or a library folder and reopen the matching manager. Batch convert clears the
	 * clipboard, a viewer refreshes when it returns "refresh", and an external app's return
	 * deletes the temporary copy.
	 */
	public void onActivityResult(int requestCode, int resultCode,	Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode!=SETTINGS && requestCode!=DEVELOP_ACTIVITY && requestCode!=QUICK_VIEW_ACTIVITY) {
			if (requestCode == CAMERA_IMPORT) {
				if (resultCode == Activity.RESULT_CANCELED) {
					if (Help.needsTutorial(activity, R.string.helpStorages)) {
						((Gallery)getActivity()).showSidebar();
						findViewById(R.id.gallery).postDelayed(new Runnable() {

							@Override
							public void run() {
								Help.showTutorial(activity, R.id.galleryStorages,R.string.helpStorages,R.string.helpStoragesInfo, null);
							}
						}
								
								, 1500);
					}
				}
			} else if (requestCode == INTENT_SMART_FOLDER) {
				if (resultCode == Activity.RESULT_OK) {
					try {
						SmartFolder sf = ((SmartFolder)currentFolderFile);
						ExtendedFile folder = ExtendedFile.fromString(getActivity(),data.getExtras().getString("folder"));
						database.addSmartFolderEntry(sf.getFolderId(), folder);
						manageSmartFolder();
					} catch (Throwable e) {

					}
				}
			} else if (requestCode == INTENT_LIBRARY_FOLDER) {
				if (resultCode == Activity.RESULT_OK) {
					try {
						ExtendedFile folder = ExtendedFile.fromString(getActivity(),
								data.getExtras().getString("folder"));
						database.addLibraryFolder(folder);
						new LibraryWorker(context).updateFolder(folder, false,
								LibraryWorker.UPDATE_NONE, null);
						manageLibrary();
					} catch (Throwable e) {

					}
				}
			} else if (requestCode == BATCH_CONVERT_SELECTION) {
				clipboard.clearItems();
			} else if (requestCode == REQUEST_VIEW) {
				if (data != null) {
					boolean refresh = data.getBooleanExtra("refresh", false);
					if (refresh) {
						refresh();
					}
				}
			} else if (requestCode == DEFAULT_APP_INTENT) {
				if (tempFile!=null) tempFile.delete();
			}
		} else {
			refresh();
		}
	}

	/**
	 * Edits a server, or adds one when s is null, which saves with id -1. Saving calls editServer
	 * and rebuilds the list without a new network discovery.
	 */
	private void editNetwork(Server s) {
		final View v = getActivity().getLayoutInflater().inflate(R.layout.network_edit, null);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		if (s!=null) {
			EditText t = (EditText) v.findViewById(R.id.networkPath);
			t.setText(s.getPath());
			t = (EditText) v.findViewById(R.id.networkUser);
			t.setText(s.getUsername());
			t = (EditText) v.findViewById(R.id.networkPass);
			t.setText(s.getPassword());
		}
		b.setView(v);
		final int networkId = s==null?-1:s.getId();
		if (networkId==-1) {
			b.setTitle(R.string.addNetwork);
		} else {
			b.setTitle(R.string.editNetwork);
		}

		b.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText t = (EditText) v.findViewById(R.id.networkPath);
				String path = t.getEditableText().toString();
				t = (EditText) v.findViewById(R.id.networkUser);
				String user = t.getEditableText().toString();
				t = (EditText) v.findViewById(R.id.networkPass);
				String pass = t.getEditableText().toString();
				Server s = new Server(networkId, path, user, pass);
				database.editServer(s);
				refresh(false);
				dialog.cancel();
			}

		});
		b.show();
	}

	public void openAbout() {
		Intent i = new Intent(context, AboutActivity.class);
		startActivity(i);
	}

	/**
	 * Action bar menu. Each handled item returns true; anything else goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.map:
			Intent i = new Intent(getActivity(), mapview.class);
			i.putExtra("path", currentFolderFile.toString());
			startActivity(i);
			return true;
		case R.id.multiSelectPaste:
			pasteItems();
			return true;
		case R.id.multiSelectRemove:
			clipboard.clearItems();
			getActivity().invalidateOptionsMenu();
			return true;
		case R.id.quickBrowse:
			showImageQuickView(activity, null, false);
			return true;
		case R.id.menuDevelop:
			showDevelopActivity(null);
			return true;
		case R.id.diashow:
			i = new Intent(getActivity(), diashow.class);
			i.putExtra("path", currentFolderFile.toString());
			i.putExtra("libraryFilter", libraryFilter);
			startActivityForResult(i, DIASHOW_INTENT);
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("transitionGrowShrink", true)) {
				getActivity().overridePendingTransition(R.anim.scaleinactivity, R.anim.scaleoutactivity);
			}
			return true;
		case R.id.menu_camera_import:
			cameraImport();
			return true;
		case R.id.menu_addnetwork:
			editNetwork(null);
			return true;
		case R.id.batch_convert:
			i = new Intent(getActivity(), ExportActivity.class);
			i.putExtra("path", currentFolderFile.toString());
			i.putExtra("libraryFilter", libraryFilter);
			startActivity(i);
			return true;
		// Stores the current folder as the start folder in the default preferences and confirms it
		// with a toast.
		case R.id.startFolder:
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor e = p.edit();
			e.putString("startFolder", currentFolderFile.toString());
			e.commit();
			ExtendedFile file = currentFolderFile;
			Toast.makeText(getActivity(), file.getAbsolutePath()+" "+getString(R.string.startFolderSet), Toast.LENGTH_LONG).show();
			return true;
		case R.id.addFolder:
			PickFolder.addFolder(context, currentFolderFile, new Runnable() {

				@Override
				public void run() {
					refresh();
				}
			});
			return true;
		case R.id.manageLibrary:
			manageLibrary();
			return true;
		case R.id.libraryDetails:
			libraryDetails();
			return true;
		case R.id.manageSmartFolder:
			manageSmartFolder();
			return true;
		case R.id.addSmartFolder:
			showSmartFolderDialog();
			return true;
		case R.id.refreshFiles:
			refresh();
			return true;
		case R.id.settings:
			openSettings(new Intent(getActivity(), Preferences.class));
			return true;
		case R.id.help:
			openHelp();
			return true;
		case R.id.about:
			openAbout();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows library statistics in placeholders %1 to %5: file count, small, large and raw
	 * thumbnail counts, and the formatted database size. The neutral button removes invalid files
	 * and the negative button resets the library, each after a second confirmation and each
	 * followed by a refresh.
	 */
	private void libraryDetails() {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setCancelable(true);
		b.setTitle(R.string.libraryDetails);
		b.setMessage(getString(R.string.libraryDetailsInfo)
		.replace("%1", ""+database.getLibraryFileCount(null))
		.replace("%2", ""+database.getThumbFileCount(Decoder.PREFERED_SIZE_SMALL))
		.replace("%3", ""+database.getThumbFileCount(Decoder.PREFERED_SIZE_LARGE))
		.replace("%4", ""+database.getThumbFileCount(Decoder.PREFERED_SIZE_RAW))
		.replace("%5", ExifInfoActivity.size(database.getSize()))
				);
		b.setPositiveButton(R.string.close, null);
		b.setNeutralButton(R.string.libraryDeleteOldFiles, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setCancelable(true);
				b.setTitle(R.string.libraryDeleteOldFiles);
				b.setMessage(R.string.libraryDeleteOldFilesInfo);
				b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						LibraryWorker library = new LibraryWorker(activity);
						library.removeInvalidFiles(new Runnable() {

							@Override
							public void run() {
								refresh();
							}
						});
					}
				});
				b.setNegativeButton(R.string.cancel, null);
				b.show();
			}
		});
		b.setNegativeButton(R.string.libraryClear, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setCancelable(true);
				b.setTitle(R.string.libraryClear);
				b.setMessage(R.string.libraryClearInfo);
				b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						LibraryWorker library = new LibraryWorker(activity);
						library.reset(new Runnable() {

							@Override
							public void run() {
								refresh();
							}
						});
					}
				});
				b.setNegativeButton(R.string.cancel, null);
				b.show();
			}
		});
		b.show();
	}

	/**
	 * Lists library folders. Deleting one in the adapter cancels this dialog and opens a fresh
	 * one, so the list is re-read. "Refresh all" asks the library mode and then updates every
	 * folder in the background with UPDATE_EXIF_ONLY. Adding a folder goes through PickFolder and
	 * INTENT_LIBRARY_FOLDER.
	 */
	private void manageLibrary() {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setCancelable(true);
		b.setTitle(R.string.manageLibrary);

		ExtendedFile[] list = database.getLibraryFolders();


		LibraryFolder adapter = null;
		if (list != null) {
			adapter = new LibraryFolder(context,
					R.layout.library_folder_row, R.id.name, list);
			adapter.setActivity(activity);
			b.setAdapter(adapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
				}
			});
		}
		if (list != null && list.length > 0) {
			b.setPositiveButton(R.string.libraryRefreshAll,
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					final LibraryWorker library = new LibraryWorker(activity);
					LibraryWorker.chooseLibraryMode(context, new LibraryWorker.onGeneratePreviews() {

						@Override
						public void done(boolean generatePreviews) {
							Toast.makeText(context, getString(R.string.libraryRefreshBackground), Toast.LENGTH_LONG).show();
							library.updateAllFolders(generatePreviews,
									LibraryWorker.UPDATE_EXIF_ONLY,
									null);
						}
					});
				}
			});
		}
		b.setNeutralButton(R.string.addLibraryFolder, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				Intent i = new Intent(context, PickFolder.class);
				startActivityForResult(i, INTENT_LIBRARY_FOLDER);
			}
		});
		b.setNegativeButton(R.string.close,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.cancel();
			}
		});
		final Dialog d = b.show();
		if (adapter != null) {
			adapter.setOnDelete(new Runnable() {
				public void run() {
					d.cancel();
					manageLibrary();
				}
			});
		}
	}

	/**
	 * Manages entries of the current folder, which must be a SmartFolder or the cast fails. Close
	 * and the delete-and-reopen path both cancel the dialog, and cancelling refreshes the grid.
	 * The add button dismisses without cancelling; the picker result then reopens this dialog.
	 */
	private void manageSmartFolder() {
		AlertDialog.Builder b = new AlertDialog.Builder(
				context);
		b.setCancelable(true);
		b.setTitle(R.string.manageSmartFolder);
		int folderId = ((SmartFolder) currentFolderFile).getFolderId();
		ExtendedFile[] list = database.getSmartFolderList(folderId);
		SmartFolderEntry adapter = null;
		if (list != null) {
			adapter = new SmartFolderEntry(
					context, R.layout.smart_folder_row, R.id.presetName, list);
			adapter.setFolderId(folderId);
			b.setAdapter(adapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				refresh();
			}
		});
		b.setPositiveButton(R.string.addSmartFolderEntry,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(context, PickFolder.class);
						startActivityForResult(i, INTENT_SMART_FOLDER);
					}
				});
		b.setNegativeButton(R.string.close,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		final Dialog d = b.show();
		if (adapter != null) {
			adapter.setOnDelete(new Runnable() {
				public void run() {
					d.cancel();
					manageSmartFolder();
				}
			});
		}
	}

	/**
	 * Creates a smart folder from the current folder with the entered name, then refreshes so the
	 * new folder shows.
	 */
	private void showSmartFolderDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(
				context);
		b.setTitle(R.string.addSmartFolder);
		b.setMessage(R.string.addSmartFolderInfo);
		final EditText et = new EditText(context);
		et.setSingleLine();
		b.setView(et);
		b.setCancelable(true);
		b.setPositiveButton(R.string.addFolderOk,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						database.addSmartFolder(currentFolderFile, et.getEditableText()
								.toString());
						refresh();
					}
				});
		b.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = b.create();
		dialog.show();
	}

	/**
	 * Mode 0 hides the align box and shows the resolution choice; any other mode does the
	 * opposite. On start, the selection is copied to the clipboard before setNormalMode clears it.
	 * Stacking then gets the align flag, the mode index and the resolution taken from
	 * PANORAMA_RESOLUTIONS by spinner position, and the grid refreshes when stacking finishes.
	 */
	private void showStackingDialog() {

		final AlertDialog.Builder b = new AlertDialog.Builder(
				context);
		final View view = LayoutInflater.from(context).inflate(R.layout.batch_stacking, null);
		final CheckBox align = (CheckBox)view.findViewById(R.id.batchStackingAlign);
		final Spinner spinner = (Spinner)view.findViewById(R.id.batchStackingMode);
		final Spinner resolution = (Spinner)view.findViewById(R.id.panoramaResolution);
		final CheckBox align1 = align;
		align.setVisibility(View.GONE);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				final CheckBox align = align1;
				align.setVisibility(arg2==0?View.GONE:View.VISIBLE);
				view.findViewById(R.id.panoramaResolutionGroup).setVisibility(arg2==0?View.VISIBLE:View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		b.setView(view);

		b.setPositiveButton(R.string.startStacking,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						clipboard.copyCutItems(currentFolderFile,
								imageAdapter, ClipboardManager.MODE_JUST_PUT);
						
						setNormalMode();

						StackingDialog.stackImages(activity, align.isChecked(), spinner.getSelectedItemPosition(),
								StackingDialog.PANORAMA_RESOLUTIONS[resolution.getSelectedItemPosition()],
								new Runnable() {
									
									@Override
									public void run() {
										refresh();
									}
								});
					}
				});
		b.setNegativeButton(R.string.cancel, null);
		b.show();
	}
	/**
	 * Opens Develop for the current folder and filter, optionally at one file; the
	 * DEVELOP_ACTIVITY result refreshes the grid.
	 */
	private void showDevelopActivity(ExtendedFile file) {
		Intent intent = new Intent(getActivity(), Develop.class);
		intent.putExtra("path", currentFolderFile.toString());
		intent.putExtra("libraryFilter", libraryFilter);
		if (file!=null) intent.putExtra("fileName", file.toString());
		startActivityForResult(intent, DEVELOP_ACTIVITY);
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("transitionGrowShrink", true)) {
			getActivity().overridePendingTransition(R.anim.scaleinactivity, R.anim.scaleoutactivity);
		}
	}

	/**
	 * Marks every grid item that matches a path stored in "clipboard0", "clipboard1", ...; each
	 * stored path marks at most its first match. Reading stops at the first empty value.
	 */
	private void restoreSelection() {
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(context);
		for (int i = 0; true; i++) {
			String str = p.getString("clipboard" + i, "");
			if (str.equals(""))
				break;
			for (int j = 0; j < imageAdapter.getImageListFiles().length; j++) {
				if (imageAdapter.getImageListFiles()[j].file.equals(str)) {
					imageAdapter.getImageListFiles()[j].selected = true;
					break;
				}
			}
		}
		gridView.invalidate();
	}

	/**
	 * Opens the help address stored in a string resource with ACTION_VIEW.
	 */
	private void openHelp() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.photoMateHelp))));
	}

	/**
	 * For a smart folder the settings screen also receives its path. The SETTINGS result refreshes
	 * the grid.
	 */
	private void openSettings(Intent i) {
		if (isSmartFolder()) {
			i.putExtra("smartFolder", currentFolderFile.toString());
		}
		startActivityForResult(i, SETTINGS);
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("transitionMove", true)) {
			getActivity().overridePendingTransition(R.anim.activitytopin, R.anim.activitybottomout);
		}
	}

	/**
	 * Shares the selection with ACTION_SEND_MULTIPLE. The selected paths pass through the
	 * clipboard preferences, become file Uris, and the clipboard is cleared again before sending.
	 * A failure to start the chooser is ignored.
	 */
	private void shareSelected() {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("*/*");
		clipboard.copyCutItems(currentFolderFile, imageAdapter,
				ClipboardManager.MODE_JUST_PUT);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (int i = 0; true; i++) {
			String str = preferences.getString("clipboard" + i, "");
			if (str.equals("")) {
				break;
			}
			uris.add(Uri.fromFile(new File(str)));
		}
		clipboard.clearItems();

		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		try {
		startActivity(intent);
		} catch (Throwable e) {}
	}

	/**
	 * Starts the camera import screen; a cancelled result can lead to the storages tutorial in
	 * onActivityResult.
	 */
	private void cameraImport() {
		Intent i = new Intent(getActivity(), cameraImport.class);
		startActivityForResult(i, CAMERA_IMPORT);
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("transitionMove", true)) {
			getActivity().overridePendingTransition(R.anim.activitybottomin, R.anim.activitytopout);
		}
	}

	/**
	 * Asks for confirmation before deleting every selected item.
	 */
	private void deleteMessage() {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setCancelable(true);
		b.setTitle(R.string.confirmDelete);
		b.setMessage(R.string.confirmDeleteInfo);
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteItems();
			}
		});
		b.setNegativeButton(R.string.no, null);
		b.show();
	}

	/**
	 * The selection is read before setNormalMode clears it. Each file and its XMP sidecar are
	 * deleted and the library is updated, then the grid is rebuilt.
	 */
	private void deleteItems() {
		for (ExtendedFile file : getSelectedItems()) {
			deleteFile(file);
		}
		setNormalMode();
		refresh();
	}

	private void clearSelection() {
		for (ImageList l : imageAdapter.getImageListFiles()) {
			l.selected = false;
		}
	}

	private void setAppTitle(ExtendedFile folder) {
		if (getActivity()!=null) getActivity().setTitle(folder.shortFolder());
	}

	/**
	 * Pastes the clipboard into the current folder on a background thread. Each entry keeps its
	 * name in the destination. Name clashes follow overrideState or ask the user per file. The
	 * "clipboard" preference decides copy or move, and both library ends are updated. The
	 * clipboard is cleared at the end and the grid refreshed.
	 */
	private void pasteItems() {
		if (!clipboard.hasData(this)) {
			getActivity().invalidateOptionsMenu();
		} else {
			overrideState = 0;
			final LibraryWorker library = new LibraryWorker(
					activity);
			final DoubleProgressDialog pd = new DoubleProgressDialog(
					context);
			pd.setTitle(getString(R.string.pasteProgress));
			pd.setMessage(getString(R.string.pasteProgressInfo));
			final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			final int mode = p.getInt("clipboard", ClipboardManager.CLIPBOARD_EMPTY);
			final int count = clipboard.getCount();
			pd.setMax(count);
			pd.setCancelable(true);
			pd.show();
			Thread t = new Thread() {
				public void run() {
					for (int i = 0;; i++) {
						String str = p.getString("clipboard" + i, "");
						if (str.equals("")) {
							break;
						}
						final ExtendedFile srcFile = new ExtendedFile(str, context);
						final ExtendedFile destFile = new ExtendedFile(currentFolderFile
								, srcFile.getName());
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.setSecondaryText(srcFile.getName());
							}
						});
						// Resets the per-file answer before any check, so a previous file's answer
						// is never reused.
						tempOverrideState = OVERRIDE_ASK;
						if (destFile.exists()) {
							if (overrideState == OVERRIDE_OVERRIDE) {
								// just override
							} else if (overrideState==OVERRIDE_SKIP) {
								//just skip
								continue;
							} else {
								//ask
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										AlertDialog.Builder b = new AlertDialog.Builder(context);
										final CheckBox cb = new CheckBox(context);
										cb.setText(R.string.overrideAll);
										b.setTitle(R.string.overrideTitle);
										b.setMessage(getString(R.string.overrideExists).replace("%1", destFile.getName()));
										b.setView(cb);
										b.setPositiveButton(R.string.overrideOverride, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												tempOverrideState = OVERRIDE_OVERRIDE;
												if (cb.isChecked()) overrideState=OVERRIDE_OVERRIDE;
											}
										});
										b.setNegativeButton(R.string.overrideSkip, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												tempOverrideState = OVERRIDE_SKIP;
												if (cb.isChecked()) overrideState=OVERRIDE_SKIP;
											}
										});
										b.setCancelable(false);
										b.show();
									}
								});
								//wait until overriden
								while (tempOverrideState==OVERRIDE_ASK);

								// The thread gets here only once a dialog button has written a
								// non-ask answer. The dialog cannot be cancelled, so one of its
								// two buttons must be pressed.
								if (tempOverrideState==OVERRIDE_SKIP) continue;
							}
						}
						// The main bar shows i before a copy and i + 1 after it. A skipped file
						// jumps over both updates: with 3 files and the second skipped, it goes 0,
						// 1, then 2, 3.
						final int progress=i;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.setProgress(progress);
							}
						});

						ExtendedFile.onCopyCallback copyCallback = new ExtendedFile.onCopyCallback() {
							
							@Override
							public void onCopy(double progress, double max, String unit) {
								pd.setSecondaryProgressNumberFormat("%d "+unit+"/%d "+unit);
								pd.setSecondaryProgress((int) progress);
								pd.setSecondaryMax((int) max);
							}
						};
						// The "clipboard" preference holds the mode written by copyCutItems.
						// MODE_COPY copies. Any other value, including the CLIPBOARD_EMPTY
						// default, moves the file with renameTo.
						if (mode == ClipboardManager.MODE_COPY) {
							ExtendedFile.copyFile(context,
									srcFile, destFile, true,
									copyCallback);
						} else {
							srcFile.renameTo(destFile, copyCallback, context, true);
						}
						// The library is told about both ends: the source, which may no longer
						// exist after a move, and the new file.
						library.checkFileExists(srcFile);
						library.addImageToLibrary(destFile);
						final int progressNew=i+1;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.setProgress(progressNew);
							}
						});
					}
					// The clipboard is cleared after a copy as well as after a move, so a second
					// paste needs a new copy.
					clipboard.clearItems();
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								pd.cancel();
							} catch (Throwable t) {}
							Toast.makeText(context, R.string.pasteDone,Toast.LENGTH_LONG).show();
							refresh();
							getActivity().invalidateOptionsMenu();
						}
					});
				}
			};
			t.start();
		}
	}

	/**
	 * Sets the mark on every file but no directory, redraws all cells and refreshes the action
	 * mode count.
	 */
	private void selectAllItems(boolean doSelect) {
		for (int i = 0; i < imageAdapter.getImageListFiles().length; i++) {
			if (!imageAdapter.getImageListFiles()[i].file.isDirectory()) {
				imageAdapter.getImageListFiles()[i].selected = doSelect;
			}
		}
		reloadGridView();
		multiSelectActionMode.invalidate();
	}

	private void reloadGridView() {
		gridView.invalidateViews();
	}

	/**
	 * Does nothing outside multi-select. The flag is cleared before finish() because finishing
	 * calls onDestroyActionMode, which calls this method again and must then return at once.
	 */
	private void setNormalMode() {

		if (isMultiSelect) {
			isMultiSelect = false;
			clearSelection();

			multiSelectActionMode.finish();
			reloadGridView();
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Toggles multi-select. Entering starts an action mode whose menu is re-inflated and styled
	 * each time it is invalidated, with the title showing the current selected count. Leaving
	 * clears the selection and finishes the mode.
	 */
	private void setMultiSelectMode() {
		if (isMultiSelect) {
			clearSelection();
			isMultiSelect = false;
			Toast.makeText(context, R.string.multiSelectDisabled, Toast.LENGTH_LONG).show();
			multiSelectActionMode.finish();
		} else {
			isMultiSelect = true;

			Toast.makeText(context, R.string.multiSelectEnabled, Toast.LENGTH_LONG).show();

			multiSelectActionMode = getActivity().startActionMode(new ActionMode.Callback() {

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					setNormalMode();
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode,
						MenuItem item) {
					return onMultiSelectOption(item);
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					if (menu!=null) menu.clear();
					getActivity().getMenuInflater().inflate(
							R.menu.menu_gallery_multiselect, menu);

					StyleApp.styleMenu(menu, context);


					prepareMultiSelectOptions(menu);

					mode.setTitle(getString(R.string.selectedCount).replace("%1", itemSelectedCount()+""));

					return true;
				}
			});
		}
		reloadGridView();
		getActivity().invalidateOptionsMenu();
	}

	

	/**
	 * Handles multi-select menu items. Single-image actions use the first selected item, and batch
	 * actions pass the selection through the clipboard. Returning false leaves unknown items
	 * unhandled.
	 */
	protected boolean onMultiSelectOption(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.multiSelectAll:
			Log.d("select_all", getSelectedItems().size()+" "+getAllFiles().size());
			// Selects every file unless all already are, in which case all marks are cleared: with
			// 3 of 5 files marked this selects all 5; with 5 of 5 it clears them.
			selectAllItems(getSelectedItems().size()!=getAllFiles().size());
			break;
		case R.id.menuBatchSharing:
			shareSelected();
			break;
		case R.id.menuImageQuickView:
			showImageQuickView(activity, getSelectedItems().get(0), false);
			break;
		case R.id.menuImageDevelop:
			developImage(getSelectedItems().get(0), currentFolderFile);
			break;
		case R.id.menuImageDiashow:
			Intent i = new Intent(context, diashow.class);
			i.putExtra("path", currentFolderFile.toString());
			i.putExtra("libraryFilter", libraryFilter);
			i.putExtra("start", getSelectedItems().get(0).toString());
			startActivityForResult(i, DIASHOW_INTENT);
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("transitionGrowShrink", true)) {
				getActivity().overridePendingTransition(R.anim.scaleinactivity, R.anim.scaleoutactivity);
			}
			break;
		case R.id.menuBatchConvertSelection:
			// The selection is put into the clipboard before setNormalMode clears the marks. The
			// export screen reads it from there, and the BATCH_CONVERT_SELECTION result clears the
			// clipboard.
			clipboard.copyCutItems(currentFolderFile, imageAdapter,
					ClipboardManager.MODE_JUST_PUT);
			setNormalMode();
			i = new Intent(getActivity(), ExportActivity.class);
			i.putExtra("path", currentFolderFile.toString());
			i.putExtra("clipboard", true);
			startActivityForResult(i, GalleryFragment.BATCH_CONVERT_SELECTION);
			clearSelection();
			break;
		case R.id.menuBatchRating:
			BatchRating b = new BatchRating(activity);
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			b.setOnStartListener(new BatchRating.onStartListener() {

				@Override
				public void onStart() {
					// The clipboard is filled when rating starts, not when the dialog opens, so it
					// holds the selection at that moment.
					clipboard.copyCutItems(currentFolderFile,
							imageAdapter, ClipboardManager.MODE_JUST_PUT);
				}
			}
					);
			b.setOnDoneListener(new BatchRating.onDoneListener() {

				@Override
				public void onDone() {
				}
			}
					);
			b.show();
			break;
		case R.id.menuBatchStacking:
			showStackingDialog();
			break;
		case R.id.multiSelectCut:
			// Cut and copy only record the selection and its mode; pasteItems later reads the mode
			// to move or copy.
			clipboard.copyCutItems(currentFolderFile, imageAdapter,
					ClipboardManager.MODE_CUT);
			setNormalMode();
			break;
		case R.id.multiSelectCopy:
			clipboard.copyCutItems(currentFolderFile, imageAdapter,
					ClipboardManager.MODE_COPY);
			setNormalMode();
			break;
		case R.id.menuImageRename:
			renameFile(getSelectedItems().get(0));
			break;
		case R.id.multiSelectDelete:
			deleteMessage();
			break;
		case R.id.menuImageRemove:

			// After confirmation, the selection is read again, then the file is deleted and the
			// grid updated in place.
			Gallery.deleteFile(context, getSelectedItems().get(0), true, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					deleteFile(getSelectedItems().get(0));
					refreshKeepPosition();
				}
			});
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Removes the file, its XMP sidecar from XMPInterface.getXMPFile, and lets the database
	 * reconcile the library entry.
	 */
	private void deleteFile(ExtendedFile file) {
		file.delete();
		XMPInterface.getXMPFile(context, file).delete();
		database.checkLibrary(file);
	}

	/**
	 * Single-image actions appear only when exactly one regular file is selected, and bulk delete
	 * is hidden then because remove covers it. Cut, copy, rating and convert need any selection.
	 * Sharing also needs a local folder and stacking needs at least two items.
	 */
	protected void prepareMultiSelectOptions(Menu menu) {
		int itemCount = itemSelectedCount();
		boolean showImageOptions = false;
		if (itemCount==1) {
			showImageOptions = getSelectedItems().get(0).isFile();
		}
		menu.findItem(R.id.menuImageDiashow).setVisible(showImageOptions);
		menu.findItem(R.id.menuImageQuickView).setVisible(showImageOptions);
		menu.findItem(R.id.menuImageRename).setVisible(showImageOptions);
		menu.findItem(R.id.menuImageRemove).setVisible(showImageOptions);
		menu.findItem(R.id.menuImageDevelop).setVisible(showImageOptions);

		menu.findItem(R.id.multiSelectCut).setVisible(itemCount>0);
		menu.findItem(R.id.multiSelectCopy).setVisible(itemCount>0);
		menu.findItem(R.id.multiSelectDelete).setVisible(itemCount>0 && !showImageOptions);
		menu.findItem(R.id.menuBatchRating).setVisible(itemCount>0);
		menu.findItem(R.id.menuBatchConvertSelection).setVisible(itemCount>0);

		menu.findItem(R.id.menuBatchSharing).setVisible(itemCount>0 && currentFolderFile.isLocal());
		menu.findItem(R.id.menuBatchStacking).setVisible(itemCount>1);
	}

	public boolean isSmartFolder() {
		return currentFolderFile==null?false:currentFolderFile.isVirtual();
	}

	/**
	 * Camera import is shown from API level 12 on. Folder-type checks decide the other items.
	 * Paste needs pasteable clipboard data, a regular folder, and a clipboard source other than
	 * the current folder. Clearing the clipboard is allowed in smart folders and the library too.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		boolean cameraImport = false;
		if (Build.VERSION.SDK_INT>=11) {
		}
		if (Build.VERSION.SDK_INT>=12) {
			cameraImport = true;
		}
		PreferenceManager.getDefaultSharedPreferences(getActivity());
		try {
			menu.findItem(R.id.menu_addnetwork).setVisible(isNetworkFolder());
			menu.findItem(R.id.batch_convert).setVisible(!isNetworkFolder());
			menu.findItem(R.id.diashow).setVisible(!isNetworkFolder());
			menu.findItem(R.id.quickBrowse).setVisible(!isNetworkFolder());
			menu.findItem(R.id.menuDevelop).setVisible(!isNetworkFolder());
			menu.findItem(R.id.map).setVisible(googleMapsAvailable() && !isNetworkFolder());
			menu.findItem(R.id.menu_camera_import).setVisible(cameraImport);
			menu.findItem(R.id.addFolder).setVisible((!isNetworkFolder() && !isSmartFolder() && !isLibrary()));
			menu.findItem(R.id.manageSmartFolder).setVisible(isSmartFolder());
			menu.findItem(R.id.addSmartFolder).setVisible(!isNetworkFolder() && !isLibrary());
			menu.findItem(R.id.manageLibrary).setVisible(isLibrary());
			menu.findItem(R.id.libraryDetails).setVisible(isLibrary());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			menu.findItem(R.id.multiSelectPaste).setVisible(
					clipboard.hasPasteableData(this)
					&& !isSmartFolder()
					&& !isNetworkFolder()
					&& !isLibrary()
					&& !clipboard.getClipboardPath(this).equals(currentFolderFile.toString())
					);
			menu.findItem(R.id.multiSelectRemove).setVisible(
					clipboard.hasPasteableData(this)
					&& !isNetworkFolder()
					&& !clipboard.getClipboardPath(this).equals(currentFolderFile.toString())
					);	
		} catch (Throwable t) {
		}
		super.onPrepareOptionsMenu(menu);
	}

	private boolean googleMapsAvailable() {
		return mapview.isAvailable();
	}

	/**
	 * Builds a new list of marked files, in adapter order, on every call.
	 */
	private ArrayList<ExtendedFile> getSelectedItems() {
		ImageList[] files = imageAdapter.getImageListFiles();
		ArrayList<ExtendedFile> list = new ArrayList<ExtendedFile>();
		for (ImageList f : files) {
			if (f.selected)
				list.add(f.file);
		}
		return list;
	}

	/**
	 * Lists every non-directory item. Since directories are never marked, comparing this size with
	 * the selected count tells whether everything is selected.
	 */
	private ArrayList<ExtendedFile> getAllFiles() {
		ImageList[] files = imageAdapter.getImageListFiles();
		ArrayList<ExtendedFile> list = new ArrayList<ExtendedFile>();
		for (ImageList f : files) {
			if (!f.file.isDirectory())
				list.add(f.file);
		}
		return list;
	}

	/**
	 * True only when the current folder's path string equals the external storage root's absolute
	 * path.
	 */
	@SuppressWarnings("unused")
	private boolean isSdcard() {
		return currentFolderFile == null ? false : currentFolderFile
				.toString().equals(
						Environment.getExternalStorageDirectory()
						.getAbsolutePath());
	}

	/**
	 * "network" is the pseudo-path of the server list view; a null path is never a network folder.
	 */
	private static boolean isNetworkFolder(ExtendedFile path) {
		return path == null ? false : ((path.toString().equals("network")));
	}

	private boolean isLibrary() {
		return currentFolderFile == null ? false : ((currentFolderFile
				.isLibrary()));
	}

	private boolean isNetworkFolder() {
		return currentFolderFile == null ? false : ((currentFolderFile
				.toString().equals("network")));
	}

	/**
	 * Inflates the gallery menu and applies the app's menu appearance; visibility is set later in
	 * onPrepareOptionsMenu.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_gallery, menu);
		Preferences.setMenuAppearance(getActivity(), menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Turns pinch gestures into column count steps. factor accumulates the scale product and
	 * lastFactor holds it at the last step. Going above lastFactor * 1.3 calls setImageRowCount
	 * with -1, and going below lastFactor / 1.3 calls it with 1; the grid then re-reads the count.
	 * Scales 1.1 then 1.2 give 1.32 > 1.3, so one -1 step runs, and the next threshold is 1.32 *
	 * 1.3 = 1.716. Neither field is reset when a gesture ends, so thresholds carry over to later
	 * pinches.
	 */
	public class GalleryScaleListener extends
	ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float factor = 1.0f;
		private float lastFactor = 1.0f;

		private void update(ScaleGestureDetector detector) {
			lastFactor = factor;
			gridView.setNumColumns(Gallery
					.getImageRowCount(context));
		}

		public boolean onScale(ScaleGestureDetector detector) {
			factor *= detector.getScaleFactor();
			Log.i("onScale", "Zoom Dection " + factor);
			if (factor > lastFactor * 1.3f) {
				Gallery.setImageRowCount(context,
						-1);
				update(detector);
			} else if (factor < lastFactor / 1.3f) {
				Gallery.setImageRowCount(context,
						1);
				update(detector);
			}
			return true;
		}

		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {

		}

	}

}
