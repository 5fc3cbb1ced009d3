package com.elrelia.pictureinfo.activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.elrelia.component.Threading.ThreadExecutor;
import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.exif.Exif;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileListUpdater;
import com.elrelia.component.general.LabelRatingHelper;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.library.LibraryFilter;
import com.elrelia.component.library.LibraryWorker;
import com.elrelia.component.nfcbeam.NFCBeam;
import com.elrelia.component.nfcbeam.NFCReceiver;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.HistogramViewV2;
import com.elrelia.component.view.modules.EditableLayer;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.curves.CurvesDialog;
import com.jalmefen.photomate2.R;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * provides user interface for non-destructive editing of images
 * 
 */
public class Develop extends PhotoMateActivity {

	// 1 shows the simple editing controls, any other value the full ones
	private int mode = 1;

	ThreadExecutor metadataThreads = new ThreadExecutor(ThreadExecutor.DEFAULT_THREAD_NUMBER, 2);

	private ListView list;
	private DevelopAdapter imageAdapter;
	private ExtendedImageView mainImage;
	private Thread mainThread = null;
	private SharedPreferences preferences;
	private int histogramMode;
	private Database database;
	private XMPInterface currentXMP;
	/**
	 * -1 means no image has been shown yet.
	 */
	private int currentPos = -1;
	private ActionMode multiSelectActionMode;
	private boolean multiSelect = false;
	private Context context;
	private CurvesDialog curvesDialog = null;
	/**
	 * Used when the "xmpPreviewQuality" preference is unset.
	 */
	private static int XMP_DEFAULT_PREVIEW_QUALITY = 2;
	private ExtendedFile currentFile;
	/**
	 * Indexed by list position, sized to the adapter count.
	 */
	private boolean[] selected;
	protected BitmapGroup currentBitmapGroup;
	private LabelRatingHelper labelRatingHelper;
	private FileListUpdater listUpdater;
	private Runnable onBitmapUpdate;
	private int xmpHistoryPosition;
	/**
	 * -1 means no simple setting is open. onBackPressed relies on this.
	 */
	private int simpleSetting = -1;
	protected boolean GALLERY_EDITING = false;
	private ArrayList<XMPInterface> xmpHistory = new ArrayList<>();
            
	private EditableLayer editableLayer;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        database = new Database(this);
        // Posting the orientation request runs it after onCreate returns, 500 ms later, and only
        // when the preference is set.
        if(preferences.getBoolean("developLockOrientation", false)) {
        	getWindow().getDecorView().postDelayed(new Runnable() {
				public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			}, 500);
        }
        super.onCreate(savedInstanceState);
        labelRatingHelper = new LabelRatingHelper(Develop.this, metadataThreads);
		setTheme(Preferences.getTheme(this));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		NFCBeam.register(this, new NFCReceiver() {
			@Override
			public ExtendedFile provideFileToSend() {
				return currentFile;
			}
		});
		context = this;
		if(preferences.getBoolean("developLeftHanded", false)) {
			StyleApp.setContentView(this, R.layout.develop_left_hand);
		} else {
			StyleApp.setContentView(this, R.layout.develop);
		}
		findViewById(R.id.ratingLabelGroup).setVisibility(View.GONE);
		showHelp();
		String path = null;
		// Both edit actions resolve the URI to a path and store it as the "fileName" extra, which
		// setImage later uses to find the position. The parent directory becomes the list, so
		// sibling files can be browsed.
		if(getIntent().getAction() != null && getIntent().getAction().equals("action_nextgen_edit")) {
			getIntent().putExtra("fileName", getRealPathFromURI(Develop.this, getIntent().getData()));
	        path = new ExtendedFile(getIntent().getStringExtra("fileName"), context).getParentFile().toString();
			Log.d("edit path", path);
	        GALLERY_EDITING = true;
		} else if(getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_EDIT)) {
			getIntent().putExtra("fileName", getRealPathFromURI(Develop.this, getIntent().getData()));
	        path = ExtendedFile.fromString(Develop.this, getIntent().getStringExtra("fileName")).getParentFile().toString();
			Log.d("edit path", path);
	        GALLERY_EDITING = true;
		}
		// Without an edit action the caller supplies "path". If that is absent too, dir stays null
		// and only the "fileName" file is listed.
		if(path == null) {
			path = getIntent().getExtras().getString("path");
		}
		
		final ExtendedFile dir = (path == null ? null : ExtendedFile.fromString(Develop.this, path));
		new Thread() {
			@Override
			public void run() {
				final ExtendedFile[] items;
				if(dir == null) {
					items = new ExtendedFile[] {ExtendedFile.fromString(context, getIntent().getStringExtra("fileName"))};
		        } else if(dir.isLibrary()) {
	      	        listUpdater = new FileListUpdater();
		        	items = listUpdater.initalize(dir, Develop.this, (LibraryFilter) getIntent().getSerializableExtra("libraryFilter"));
		        } else {
		        	Log.d("develop", dir.toString());
	      	        listUpdater = new FileListUpdater();
		        	items = listUpdater.initalizeFilesOnly(dir, Develop.this, 7);
		        }
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null or empty file list closes the activity.
						if(items != null && items.length != 0) {
						
							list = (ListView) findViewById(R.id.developList);
							
							imageAdapter = new DevelopAdapter(items);
							// listUpdater exists only for a directory or library, not for the
							// single-file case.
							if(listUpdater != null) {
								listUpdater.receiveUpdates(imageAdapter);
							}
							list.setAdapter(imageAdapter);
							selected = new boolean[imageAdapter.getCount()];
							// Restored state replaces the freshly sized selection array.
							if(savedInstanceState != null) {
								multiSelect = savedInstanceState.getBoolean("multiSelect", false);
								selected = savedInstanceState.getBooleanArray("selected");
							}
							setMultiSelect(multiSelect, true);
					        mainImage = (ExtendedImageView) findViewById(R.id.developMainImage);
					        mainImage.setViewType(0);
					        mainImage.enableZoom();
					        ProgressBar progress = new ProgressBar(context);
					        Develop.this.getActionBar().setDisplayShowCustomEnabled(true);
							getActionBar().setCustomView(progress);
							mainImage.setProgressBar(progress);
							
				        	editableLayer = (EditableLayer) findViewById(R.id.editableLayer);
				        	editableLayer.setExtendedImageView(mainImage);
				        	editableLayer.setDevelop(Develop.this);
					        
					        updateHistogram();
		
							if (!preferences.getBoolean("developSidebar", true)) {
								findViewById(R.id.developList).setVisibility(
										View.GONE);
							}
		
							list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// In multi-select, tapping any row other than the shown one
									// toggles its selection instead of displaying it.
									if (multiSelect && position != currentPos) {
										toggleSelection(position);
									} else {
										displayImage(position);
									}
								}
							});
		
							list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								@Override
								public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
									// In multi-select, a long press keeps the current image
									// selected and shows the pressed one without toggling it.
									// Otherwise it turns multi-select on, toggles the pressed row
									// and forces the current image selected.
									if(multiSelect) { //select a new image but dont toggle its selection
										if(currentPos != -1) {
											toggleSelection(currentPos, true);
										}
										displayImage(position);
									} else { //turn multiselect on
										setMultiSelect(true, false);
										toggleSelection(position);
										toggleSelection(currentPos, true);
										Toast.makeText(context, R.string.multiSelectEnabled, Toast.LENGTH_LONG).show();
									}
									return true;
								}
							});
							setImage(savedInstanceState);
							refreshExposureSetting(false);
						} else {
							close();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Sets the selection explicitly and refreshes the row and the action mode.
	 */
	protected void toggleSelection(int position, boolean value) {
		selected[position] = value;
		invalidatePreview(position, true);
		if(multiSelectActionMode != null)
			multiSelectActionMode.invalidate();
	}
	
	protected void toggleSelection(int position) {
		toggleSelection(position, !selected[position]);
	}

	private void updateHistogram() {
		HistogramViewV2 hv = (HistogramViewV2) findViewById(R.id.developHistogram);
		histogramMode = preferences.getInt("developHistogram", 0);
		// -1 hides the histogram
		if(histogramMode == -1) {
			hv.setVisibility(View.GONE);
		} else {
			hv.setVisibility(View.VISIBLE);
			hv.setHistogramMode(histogramMode);
			hv.updateXMP(currentXMP);
		}
	}
	
	/**
	 * Linear search comparing toString of each file. Returns -1 when the path is not listed.
	 */
	private int findPositionForPath(String path) {
		int pos = 0;
		for(ExtendedFile file : getFiles()) {
			if(file.toString().equals(path)) {
				return pos;
			}
			pos++;
		}
		return -1;
	}
	
	/**
	 * Position precedence: a saved instance state wins over the intent's "fileName", which wins
	 * over 0. The list only scrolls for the intent case.
	 */
	private void setImage(Bundle savedInstanceState) {
		int pos = 0;
		if(getIntent() != null && getIntent().getExtras() != null) {
			String
				fileName = getIntent().getExtras().getString("fileName");
			if(fileName != null) {
				int imagePosition = findPositionForPath(fileName);
				if(imagePosition != -1) {
					pos = imagePosition;
					list.setSelection(pos);
				}
			}
		}
		if(savedInstanceState != null) {
			pos = savedInstanceState.getInt("position");
		}
		updateMode(false);
		displayImage(pos);
	}
	
	@Override
	public void onBackPressed() {
		// Back unwinds one layer at a time: an open simple setting, then curves, then preview.
		// Only when none is open is the XMP saved and the activity closed.
		if(simpleSetting != -1) {
			simpleSetting = -1;
			xmpSettingsSimple(currentXMP);
		} else if(curvesDialog != null) {
			closeCurves();
		} else if(isPreviewMode()) {
			closePreview();
		} else {
			saveCurrentXMP();
			close();
		}
	}
	
	/**
	 * For a row outside the visible range, getChildAt returns null, so the adapter gets no view to
	 * reuse.
	 */
	private void invalidatePreview(int position, boolean justXMP) {
		if(list.getAdapter() != null) {
			int start = list.getFirstVisiblePosition();
			View view = list.getChildAt(position - start);
			imageAdapter.getView(position, view, list, justXMP);
		}
	}
	
	private void displayImage(final int pos) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		int previewQuality = prefs
				.getInt("xmpPreviewQuality", XMP_DEFAULT_PREVIEW_QUALITY);
		setXMPPreviewQuality(previewQuality);
		mainImage.resetZoom();
		closePreview();
		disableLayerEditing();
		currentBitmapGroup = null;
		mainImage.setImageBitmap(null);
		// Switching away from a shown image closes curves and saves its XMP first. On the very
		// first display (currentPos -1) the list is instead scrolled to pos after 300 ms, posted
		// back to the UI thread.
		if (currentPos != -1) {
			closeCurves();
			saveCurrentXMP();
		} else {
			new Timer().schedule(new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							list.setSelection(pos);
						}
					});
				}
			}, 300);
		}
		// Selecting the already-shown position does not reload it.
		if (currentPos != pos) {
			currentFile = getFile(pos);
			final int oldPos = currentPos;
			currentPos = pos;
			if (oldPos != -1) {
				invalidatePreview(oldPos, true);
			}
			invalidatePreview(pos, true);
			// The previous loader is not stopped, only interrupted and demoted to minimum
			// priority. It may still finish, but its result is discarded by the check in the UI
			// runnable.
			if (mainThread != null) {
				mainThread.interrupt();
				mainThread.setPriority(Thread.MIN_PRIORITY);
			}
			setTitle(currentFile.getName() + " - " + getString(R.string.app_name));
			findViewById(R.id.developLoadingImage).setVisibility(View.VISIBLE);
			labelRatingHelper.setInfo(findViewById(R.id.developImageFrame), getFile(pos), 4);
			showXMPSettings(null, new OnXMPReady() {
				@Override
				public void onXMPReady(final XMPInterface xmp) {
					mainImage.setImageBitmap(null);
					mainImage.setOnlyShowXMP(true);
					mainImage.forceXMPRendering();
					mainThread = new Thread() {
						public void run() {
							final ExtendedFile file = getFile(pos);
							BitmapGroup bgTmp = getImage(file, xmp.getExif(), true, true);

							if(currentBitmapGroup != null) {
								currentBitmapGroup.recycle();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mainImage.resetZoom();
								}
							});
							// Two-stage load: a preview cached in the library is shown at once,
							// then the file is decoded again with useLibrary false and the cached
							// preview is replaced.
							if(bgTmp != null && bgTmp.getFromLibrary()) {
								final BitmapGroup finalBg = bgTmp;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mainImage.setImageBitmapGroup(finalBg, false);
										findViewById(R.id.developLoadingImage).setVisibility(View.GONE);
										updateXMPView(currentXMP, false);
									}
								});
								bgTmp = getImage(file, xmp.getExif(), true, false);
							}
							
							currentBitmapGroup = bgTmp;

							final BitmapGroup finalBg = bgTmp;

							runOnUiThread(new Runnable() {
								public void run() {
									// isInterrupted here is mainThread's own flag, set when a
									// later displayImage replaces it. Together with the currentPos
									// check, this drops a decode that finished after the user
									// moved on, so a slow earlier image never overwrites the
									// current one.
									if(isInterrupted() || currentPos != pos)
										return;
									mainImage.setImageBitmapGroup(finalBg, false, false, false);
									HistogramViewV2 hv = (HistogramViewV2) findViewById(R.id.developHistogram);
									hv.setImage(currentBitmapGroup);
									updateXMPView(currentXMP, false);
									Log.d("develop", "set image " + (finalBg == null ? " null" : "done"));
									findViewById(R.id.developLoadingImage).setVisibility(View.GONE);
									if(finalBg != null && finalBg.getBitmap() != null) {
									}
								}
							});
							
							// onBitmapUpdate runs once, after the next finished load, and is then
							// cleared.
							if(onBitmapUpdate != null) {
								runOnUiThread(onBitmapUpdate);
								onBitmapUpdate = null;
							}
						}
					};
					// Priority 9 is above Thread.NORM_PRIORITY (5), so the visible image decodes
					// ahead of other background work.
					mainThread.setPriority(9);
					mainThread.start();
				}
			});
			
		}
	}

	/**
	 * exif is read from the file when the caller passes none. A library hit is marked as
	 * raw-decoded so callers treat it like a full decode. An OutOfMemoryError while reading the
	 * library shows a toast and returns null.
	 */
	private BitmapGroup getImage(final ExtendedFile file, Exif exif,
			boolean actualDecode, boolean useLibrary) {
		if(exif == null) {
			exif = ExifFactory.readFromFile(context, file, true);
		}
		BitmapGroup bg;
		if(useLibrary) {
			if(actualDecode) {
				try {
					bg = database.getPreviewFromLibrary(file,
							Decoder.PREFERED_SIZE_RAW);
					if ((bg != null) && bg.isValid()) {
						Log.d("raw preview", "found in library");
						bg.setActualRawDecoded(true);
						return bg;

					}
				} catch (OutOfMemoryError e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.outOfMemory,
									Toast.LENGTH_LONG).show();
						}
					});
					return null;
				}
			} else {
				// With useLibrary set but actualDecode unset, an existing library preview yields
				// null instead of a decode.
				if(database.hasRawPreview(file)) {
					return null;
				}
			}
		}
		bg = Decoder.decodeImageWithRaw(this, file, exif, 0,
				null, Decoder.SOURCE_DEVELOP, true, false, currentXMP);
		BitmapOperations.rotateBitmapGroup(exif, bg, true);
		if (bg != null) {
			Log.d("raw", "" + bg.getActualRawDecoded());
		}
		// After a real raw decode, a scaled copy is stored in the library on its own thread. The
		// next open of this file then takes the fast library path. Failures there are only logged.
		if ((bg != null) && bg.getActualRawDecoded()) {
			final BitmapGroup finalBg = bg;
			final Exif finalExif = exif;
			new Thread() {
				@Override
				public void run() {
					try {
						BitmapGroup store = finalBg.copyAndScale(300000, 2);
						new LibraryWorker((Context) context).addImageToLibrary(file, finalExif,
								true, LibraryWorker.UPDATE_EXIF_ONLY);
						database.insertRawPreview(file, store);
						Log.d("raw preview", "inserted raw into library "
								+ file.getName());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		return bg;
	}

	private void updateExifData(Exif exif) {
		if (exif != null) {
			TextView camera = (TextView) findViewById(R.id.xmpExifCamera);
			camera.setText(exif.getCameraFullName());
			TextView iso = (TextView) findViewById(R.id.xmpExifIso);
			iso.setText("ISO " + exif.getISO(context));
			TextView aperture = (TextView) findViewById(R.id.xmpExifAperture);
			if (exif.hasAperture()) {
				aperture.setText("f/" + exif.f);
			} else {
				aperture.setText("");
			}
			TextView exposureTime = (TextView) findViewById(R.id.xmpExifExposure);
			exposureTime.setText(exif.exposureTime);
			TextView mp = (TextView) findViewById(R.id.xmpExifMP);
			// The megapixel field stays empty unless the value is positive.
			if (exif.getMP() > 0) {
				mp.setText(exif.getMP() + " MP");
			} else {
				mp.setText("");
			}
		}
	}

	private void close() {
		finish();
		if (preferences.getBoolean("transitionGrowShrink", true)) {
			overridePendingTransition(R.anim.scaleinactivity,
					R.anim.scaleoutactivity);
		}
	}

	private static abstract class XMPCallback {
		public abstract void runOperation(XMPInterface xmpSelect);
	}

	private static abstract class OnXMPReady {
		public abstract void onXMPReady(XMPInterface xmp);
	}

	
	public void showXMPSettings(XMPInterface xmpIn) {
		showXMPSettings(xmpIn, null);
	}

	
	public void showXMPSettings(final XMPInterface xmpIn, final OnXMPReady onXMPReady) {
		// A null xmpIn means a new file. The loading indicators are shown and the undo history is
		// reset, with position -1 meaning empty.
		if(xmpIn == null) {
			findViewById(R.id.whitebalanceLoading).setVisibility(View.VISIBLE);
			findViewById(R.id.whitebalanceLoadingSimple).setVisibility(View.VISIBLE);
			findViewById(R.id.whitebalanceReady).setVisibility(View.INVISIBLE);
			findViewById(R.id.xmpSimpleEditList).setVisibility(View.INVISIBLE);
			xmpHistory.clear();
			xmpHistoryPosition = -1;
		}
		final View 
			xmpEdit = findViewById(R.id.xmpEdit);
		setSize(false);
		final View xmpSimple = findViewById(R.id.xmpSimpleEdit);
		if(mode == 1) {
			xmpEdit.setVisibility(View.GONE);
			xmpSimple.setVisibility(View.VISIBLE);
		} else {
			xmpEdit.setVisibility(View.VISIBLE);
			xmpSimple.setVisibility(View.GONE);
		}
		new Thread() {
			public void run() {
				// Building the XMP reads the file, so it happens off the UI thread. The results
				// are applied in runOnUiThread.
				final XMPInterface	xmp = xmpIn != null ? xmpIn : new XMPInterface(context, currentFile, false);
				xmp.prepareWbReading();
				Log.d("develop", currentFile.getName() + " wb " + xmp.hasRawWhitebalance());
				xmp.prepareExif();
				runOnUiThread(new Runnable() {
					public void run() {
						final Exif exif = xmp.getExif();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(!isInterrupted())
									updateExifData(exif);
							}
						});
						// An unreadable XMP still calls onXMPReady, so the image loads even though
						// editing is refused.
						if(!xmp.isXMPValid()) {
							findViewById(R.id.whitebalanceLoading).setVisibility(View.GONE);
							findViewById(R.id.whitebalanceLoadingSimple).setVisibility(View.GONE);
							Toast.makeText(context, R.string.editingNotPossibleNoPermission, Toast.LENGTH_LONG).show();
						} else {	
							xmpSettings(xmpIn, xmp);
						}
						if(onXMPReady != null)
							onXMPReady.onXMPReady(xmp);
					}
				});
			}
		}.start();
	}
	
	/**
	 * The last XMP string goes to preferences even if saving the file then fails.
	 */
	public void saveCurrentXMP() {
		if (currentXMP != null) {
			preferences.edit()
					.putString("lastXMPData", currentXMP.toXMPString())
					.commit();
			if (!currentXMP.save()) {
				Toast.makeText(context, R.string.errorSorry, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Runs only with multi-select and auto sync on. Each selected file except the shown one is
	 * loaded fresh, changed and saved on a background thread. The shown file is edited directly.
	 */
	private void forAllSelectedFiles(final XMPCallback operation) {
		if (multiSelect && isAutoSyncEnabled()) {
			final int count = selectedItemCount();
			new Thread() {
				@Override
				public void run() {
					for (int i = 0; i < selected.length; i++) {
						if (selected[i] && i != currentPos) {
							XMPInterface xmpSelect = new XMPInterface(context,
									getFile(i), true);
							operation.runOperation(xmpSelect);
							xmpSelect.save();
							final int finalI = i;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									invalidatePreview(finalI, false);
									multiSelectActionMode.setTitle(getString(R.string.multiSelectApplying)
											.replace("%1", ""+ (finalI + 1)).replace("%2", "" + count));
								}
							});
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							multiSelectActionMode.setTitle(getString(R.string.selectedCount).replace("%1", "" + count));
						}
					});
				}
			}.start();
		}
	}

}
