/*
 * Runs the photo editing screen: a side list of thumbnails for a folder, a library query or a
 * single file, a large view of the chosen image, and panels of controls that change that image's
 * XMP edit settings. Picking a thumbnail saves the previous file's settings and reads the new
 * file's XMP on a background thread. Then a loader thread decodes the image, using a stored
 * library preview first when one exists and the full decode after it, and the image is drawn with
 * the XMP rendered on top. Controls write into currentXMP or one of its layers, re-render through
 * updateXMPView, and record an undo copy in xmpHistory. When several files are selected and auto
 * sync is on, the same change is replayed on each other selected file's own XMP in the background.
 * A simple mode swaps the panels for one slider plus preview tiles; currentXMP,
 * currentBitmapGroup, currentPos and selected are the state these paths share.
 */
package com.elrelia.pictureinfo.activity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Toast;
import com.elrelia.component.Threading.ThreadExecutor;
import com.elrelia.component.general.ClipboardManager;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileListUpdater;
import com.elrelia.component.general.Help;
import com.elrelia.component.general.LabelRatingHelper;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.HistogramView;
import com.elrelia.component.view.HistogramViewV2;
import com.elrelia.component.view.ViewCalculation;
import com.elrelia.component.view.modules.EditableLayer;
import com.elrelia.component.view.modules.GenericKeyListener;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.curves.CurvesDialog;
import com.jalmefen.photomate2.R;
import java.util.ArrayList;
import android.content.pm.ActivityInfo;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.exif.Exif;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.library.LibraryFilter;
import com.elrelia.component.library.LibraryWorker;
import com.elrelia.component.nfcbeam.NFCBeam;
import com.elrelia.component.nfcbeam.NFCReceiver;
import java.util.Timer;
import java.util.TimerTask;
import android.content.res.TypedArray;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import com.elrelia.component.view.ButtonSeekBar;
import com.elrelia.component.xmp.layers.XMPAdjustment;
import com.elrelia.component.xmp.layers.XMPCircularAdjustment;
import com.elrelia.component.xmp.layers.XMPCloneSupport;
import com.elrelia.component.xmp.layers.XMPEditableSupport;
import com.elrelia.component.xmp.layers.XMPGenericAdjustments;
import com.elrelia.component.xmp.layers.XMPLocalAdjustment;
import com.elrelia.component.xmp.layers.XMPMatchModeSupport;
import com.elrelia.component.xmp.layers.XMPScaleFactorSupport;
import com.elrelia.component.xmp.layers.XMPSizeSupport;
import com.elrelia.component.xmp.layers.XMPSmoothnessSupport;
import com.elrelia.component.xmp.layers.XMPThresholdSupport;
import com.elrelia.component.xmp.renderer.XMPRenderer;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.elrelia.component.adapter.SimpleEditAdapter;
import com.elrelia.component.adapter.SimplePreviewsAdapter;
import com.elrelia.component.persistence.SimplePreviewData;
import com.elrelia.component.xmp.renderer.AutoAdjust_2_0;
import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import com.elrelia.component.general.XMPTemplates;
import com.elrelia.component.persistence.DatabaseObject;
import android.animation.LayoutTransition;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.widget.ArrayAdapter;
import com.elrelia.component.general.EyeDetection;
import com.elrelia.component.view.AddLayerButton;
import com.elrelia.component.xmp.layers.XMPBrushAdjustment;
import com.elrelia.lensfun.LensFunDB;
import com.elrelia.lensfun.LensInfo;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import com.elrelia.component.view.modules.BrushTouchListener;
import com.elrelia.component.view.modules.CircularGradientTouchListener;
import com.elrelia.component.view.modules.GradientTouchListener;
import com.elrelia.component.view.modules.LassoTouchListener;
import com.elrelia.component.xmp.curves.ImageCurves;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import com.elrelia.component.Threading.AdapterTask;
import com.elrelia.component.adapter.UpdateableList;
import com.elrelia.component.general.ThumbnailCache;
import com.elrelia.component.view.modules.LivePreview;
import java.io.ByteArrayOutputStream;

public class Develop extends PhotoMateActivity {
    /**
     * Message codes read by xmpInfoHandler: 0 reports a failed save, 1 a finished save with the
     * output path in msg.obj, and 2 asks for a histogram redraw.
     */
    public static final int XMP_ERROR=0;
    public static final int XMP_SAVED=1;
    public static final int XMP_HISTOGRAM=2;

    /**
     * Pixel count the current bitmap is scaled to in showCropView before it is JPEG-encoded into
     * the crop intent.
     */
    private static final int BUNDLE_RESOLUTION=2000000;
    /**
     * Byte limit for that JPEG; showCropView lowers the quality in steps of 10 until the encoded
     * size is below this value.
     */
    private static final int MAX_BUNDLE_SIZE=510976;
    /**
     * Request codes matched in onActivityResult: a crop result reloads the returned XMP, and a
     * successful export of one image or of the selection finishes this screen.
     */
    private static final int XMP_CROP_REQUEST=2;
    private static final int BATCH_CONVERT_REQUEST=5;
    private static final int BATCH_CONVERT_REQUEST_ALL=6;
    /**
     * Render resolutions for the main preview, indexed by the stored xmpPreviewQuality value; the
     * default index 2 gives 750.
     */
    private static int[] XMP_PREVIEW_SIZES = {300,500,750,1000,1300,3500};
    private static int XMP_DEFAULT_PREVIEW_QUALITY=2;
    private static final int MAX_SIZE_RAW_PREVIEW=300000;
    private static final int SIMPLE_PREVIEWS_COUNT=31;
    /**
     * Pixel budget for the small copy of the current image that the simple-mode preview tiles
     * render from.
     */
    private static int SIMPLE_PREVIEWS_BITMAP_SIZE=20000;
    /**
     * Modes passed to showColors and kept in lastColorMode: 0 edits per-color saturation, 1
     * luminance and 2 hue.
     */
    protected static final int COLORS_SATURATION=0;
    protected static final int COLORS_LUMINANCE=1;
    protected static final int COLORS_HUE=2;

    /**
     * Editing layouts: normal shows the panel list, simple shows one slider for the chosen option.
     * The field starts as simple, but updateMode replaces it with the stored developMode, which
     * defaults to normal.
     */
    private static final int MODE_NORMAL=0;
    private static final int MODE_SIMPLE=1;
    private int mode=MODE_SIMPLE;
    private static final int THUMB_THREAD_COUNT=4;

    private static final int COLOR_VIEW_ACTIVE=0xffffffff;
    private static final int COLOR_VIEW_INACTIVE=0xff888888;

    /**
     * Thumbnail decodes run on previewThreads with THUMB_THREAD_COUNT workers; metadataThreads is
     * given to the label and rating helper in onCreate.
     */
    ThreadExecutor previewThreads=new ThreadExecutor(THUMB_THREAD_COUNT, 2);
    ThreadExecutor metadataThreads=new ThreadExecutor(ThreadExecutor.DEFAULT_THREAD_NUMBER, 2);

    private Database database;
    private ListView list;

    private Context context;
    /**
     * Undo stack of XMP copies. xmpHistoryPosition indexes the entry that matches the editor; it
     * is set to -1 when a new image clears the history, so the first addToHistory makes it 0.
     */
    private ArrayList<XMPInterface> xmpHistory=new ArrayList<>();
    private int xmpHistoryPosition;
    /**
     * Decoded image of the current file. It is volatile because the loader thread in displayImage
     * writes it while the UI thread, the auto tools and the crop thread read it, and showCropView
     * waits in a loop until it becomes non-null.
     */
    protected volatile BitmapGroup currentBitmapGroup;
    private ExtendedImageView mainImage;
    private ExtendedImageView smallImage;

    ProgressDialog xmpDialog;


    private DevelopAdapter imageAdapter;

    /**
     * Index of the open simple-mode option, -1 when none is open; 0 to 11 select the slider
     * configured in updateSimpleSlider.
     */
    private int simpleSetting=-1;
    /**
     * Index chosen in the exposure dialog (0 to 3), handed to the main image, thumbnails and
     * preview tiles as their exposure preview setting.
     */
    private int exposureSetting;
    /**
     * Stored histogram mode as read by updateHistogram; -1 hides the histogram.
     */
    private int histogramMode;
    /**
     * Background thread loading the current image; a newer selection interrupts it, and its result
     * is dropped once currentPos no longer matches.
     */
    private Thread mainThread=null;
    /**
     * Color tab shown last, so a panel rebuild in xmpSettings opens showColors on the same tab.
     */
    private int lastColorMode;
    private EditableLayer editableLayer;

    // Instance state keys
    private static final String KEY_SIMPLESETTING="simpleSetting";
    /**
     * Instance-state keys; onCreate and setImage read the values back with the same literal
     * strings.
     */
    private static final String KEY_POSITION="position";
    private static final String KEY_MULTISELECT="multiSelect";
    private static final String KEY_SELECTED="selected";
    // current image
    private int currentPos=-1;
    /**
     * File at currentPos; showXMPSettings compares its captured file against this field to drop
     * results for an image that is no longer shown.
     */
    private ExtendedFile currentFile;
    // Multiselect
    private boolean multiSelect=false;
    /**
     * One flag per adapter position, sized in onCreate and remapped by path in updateFiles
     * whenever the file list changes.
     */
    private boolean[] selected;
    /**
     * Action mode shown while multi-select is on; its title carries either the selection count or
     * the progress of a batch edit.
     */
    private ActionMode multiSelectActionMode;

    // current xmp
    private XMPInterface currentXMP;

    private static final int REQUEST_SETTINGS=10;
    private SharedPreferences preferences;

    /**
     * Custom intent action; onCreate compares the incoming action against the same literal.
     */
    private static final String EDITING_INTENT="action_nextgen_edit";

    private LabelRatingHelper labelRatingHelper;

    /**
     * Panel being dragged: the parent of the long-pressed handle, set before the drag starts so
     * orderViewsListener knows which view to move.
     */
    private View currentDragged;
    private FileListUpdater listUpdater;
    /**
     * One-shot task run on the UI thread after the next image finishes loading; simple mode stores
     * its preview building here when no bitmap exists yet.
     */
    private Runnable onBitmapUpdate;
    /**
     * Moves the dragged panel while it passes over another panel. On each location event the
     * pointer's relative height in the hovered panel rounds to 0 for its upper half and 1 for its
     * lower half, and that is added to the hovered panel's index to give the target slot. Example:
     * hovering the lower half of the panel at index 2 gives slot 3; when the dragged panel is not
     * at 3 and 3 is below the child count, it is removed, re-added at 3 and the new order is
     * stored.
     */
    private View.OnDragListener orderViewsListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            ViewGroup g = (ViewGroup)v.getParent();
            if(g!=null) {
                int draggedPos = g.indexOfChild(currentDragged);
                int currentPos = g.indexOfChild(v);

                if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                    float pos = event.getY() / v.getHeight();
                    int add = Math.round(pos);

                    if (draggedPos != currentPos + add && currentPos + add < g.getChildCount()) {
                        g.removeView(currentDragged);
                        g.addView(currentDragged, currentPos + add);
                        setPanelPreferences();
                    }
                }
            }

            // Returning true for every event, including the drag start, keeps this panel receiving
            // the later events of the drag.
            return true;
        }
    };

    /**
     * Long-pressing a panel's handle starts a drag whose shadow is the handle but whose moved view
     * is the whole panel, the handle's parent.
     */
    private View.OnLongClickListener orderViewsClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            ViewGroup parent = (ViewGroup)v.getParent();
            currentDragged = (View)v.getParent();

            v.startDrag(null, new View.DragShadowBuilder(v), null, 0);
            return true;
        }
    };

    private CurvesDialog curvesDialog=null;
    /**
     * Set when the screen was opened by an edit intent; a finished save then returns the saved
     * file's URI as the activity result.
     */
    protected boolean GALLERY_EDITING=false;

    // receives the results of saving the XMP and histogram refresh requests
    Handler xmpInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==XMP_ERROR) {
                Toast.makeText(context, R.string.errorSorry, Toast.LENGTH_LONG).show();
                // A failure while cancelling the progress dialog, including a dialog that was
                // never created, is swallowed so the error toast still shows.
                try{
                    xmpDialog.cancel();
                }catch(Throwable e){}
            }
            else if(msg.what==XMP_SAVED) {
                if(GALLERY_EDITING) {
                    Intent data=new Intent();
                    // The saved path from msg.obj is turned into a file URI and returned to the
                    // caller that asked for the edit.
                    Uri uri=Uri.parse("file://"+(String)msg.obj);
                    data.setData(uri);
                    setResult(RESULT_OK, data);
                }
                Toast.makeText(context, getString(R.string.saved_to)+" "+(String)msg.obj, Toast.LENGTH_LONG).show();
                try{
                    xmpDialog.cancel();
                }catch(Throwable e){}
            }
            else if(msg.what==XMP_HISTOGRAM) {
                // Redraws the view with id histogram; the develop screen's own histogram is
                // refreshed through updateHistogram instead.
                HistogramViewV2 hv=(HistogramViewV2)findViewById(R.id.histogram);
                hv.postInvalidate();
            }
        }
    };

    /**
     * Positions are adapter positions, so the same index works for files, selected and the
     * adapter's pending XMPs.
     */
    private ExtendedFile getFile(int pos) {
        return (ExtendedFile)imageAdapter.getItem(pos);
    }

    private ExtendedFile[] getFiles() {
        return imageAdapter.getFiles();
    }

    /**
     * Applies the stored weight of the normal editing panel and, when toggle is set, advances and
     * stores it, cycling through 5, 6 and 7. From the default 6 a toggle gives 7; the next toggle
     * gives 8, which is above 7 and wraps to 5.
     */
    public void setSize(boolean toggle) {
        View view = findViewById(R.id.xmpEdit);
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.weight = preferences.getFloat("xmpEditSize", 6f);
        if (toggle) {
            params.weight = params.weight + 1f;
            if (params.weight > 7)
                params.weight = 5f;

            Editor e = preferences.edit();
            e.putFloat("xmpEditSize", params.weight);
            e.commit();
        }
        view.setLayoutParams(params);
    }

    /**
     * A crop returns the full XMP text in the XMP extra; it is parsed into a fresh XMPInterface
     * for the current file, rendered with a history entry and loaded into the panels.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        if (requestCode==XMP_CROP_REQUEST && resultCode==Activity.RESULT_OK) {
            XMPInterface xmp=new XMPInterface(context,currentFile,false);
            PreferenceManager.getDefaultSharedPreferences(context);
            Log.d("crop xmp",data.getExtras().getString("XMP"));
            xmp.fromXMPString(data.getExtras().getString("XMP"));
            updateXMPView(xmp,true);
            showXMPSettings(xmp);

        }
        else if((requestCode==BATCH_CONVERT_REQUEST || requestCode==BATCH_CONVERT_REQUEST_ALL) && resultCode==RESULT_OK){
            // A successful export started from this screen ends the editing session.
            finish();
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Writes the current XMP to its file first so edits survive, then stores the position, simple
     * setting, multi-select flag and selection flags.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (currentXMP!=null)
            currentXMP.save();

        outState.putInt(KEY_POSITION, currentPos);
        outState.putInt(KEY_SIMPLESETTING, simpleSetting);

        outState.putBoolean(KEY_MULTISELECT, multiSelect);
        outState.putBooleanArray(KEY_SELECTED, selected);
    }

    /**
     * Shows a single-choice dialog of four exposure options preselected from the stored value
     * under settingName. The tapped index is stored and onSet runs only when it differs from the
     * stored one; any tap closes the dialog.
     */
    public static void chooseExposure(Context context, final String settingName,
                                       final Runnable onSet) {
        final SharedPreferences p=PreferenceManager.getDefaultSharedPreferences(context);
        final int exposureSetting=p.getInt(settingName,0);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.exposureDialog));
        builder.setCancelable(true);
        CharSequence[] actionList={context.getString(R.string.exposureNone),
                context.getString(R.string.exposureOver),
                context.getString(R.string.exposureUnder),
                context.getString(R.string.exposureBoth)};
        builder.setSingleChoiceItems(actionList, exposureSetting, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if(arg1!=exposureSetting) {
                    SharedPreferences.Editor ed=p.edit();
                    ed.putInt(settingName,arg1);
                    ed.commit();
                    if(onSet!=null)
                        onSet.run();
                }
                arg0.cancel();
            }
        });
        builder.show();
    }

    /**
     * Handles both the options menu and the multi-select action mode, whose item clicks are
     * forwarded here, so the select-all and export items arrive through this switch too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret=true;
        switch (item.getItemId()) {
            case R.id.menuDevelopCrop:
                showCropView();
                break;
            case R.id.menuDevelopSaveJpg:
                convertSingleImage();
                break;
            case R.id.menuDevelopReset:
                // With multi-select, each selected file's XMP is read from disk, reset, saved and
                // its thumbnail refreshed; the XMP being edited is reset separately below.
                if(multiSelect){
                    for(int i=0;i<selected.length;i++)
                        if(selected[i]){
                            XMPInterface xmp=new XMPInterface(context,getFile(i),false);
                            xmp.reset(true);
                            xmp.save();
                            invalidatePreview(i,true);
                        }
                }

                // Resetting the editor's XMP refreshes an open curves dialog, records an undo
                // entry and rebuilds the panels from the reset values.
                if (currentXMP!=null) {
                    currentXMP.reset(true);

                    updateCurves();

                    addToHistory(currentXMP);
                    showXMPSettings(currentXMP);
                    updateWhitebalanceState(true);
                }
                break;
            case R.id.menuDevelopExposure:
                // The chosen option is stored under exposureEditing and then applied to the main
                // image and the thumbnails.
                chooseExposure(context, "exposureEditing", new Runnable() {

                    @Override
                    public void run() {
                        refreshExposureSetting(true);
                    }
                });
                break;
            case R.id.menuDevelopHistogram: {
                chooseHistogramMode();

                break;
            }
            case R.id.menuDevelopPreparePreviews: {
                preparePreviews();
                break;
            }
            case R.id.menuDevelopShowHideSidebar:
                toggleSidebar();
                break;
            case R.id.menuDevelopChooseColorspace:
                chooseColorspace();
                break;
            case R.id.menuDevelopChooseMode:
                chooseMode();
                break;
            // Marks every position and refreshes the cells and the action mode title with the new
            // count.
            case R.id.multiSelectAll:{
                for(int i=0;i<selected.length;i++)
                    selected[i]=true;
                list.invalidateViews();
                multiSelectActionMode.invalidate();
                break;
            }
            // Hands the selection to the export screen and then finishes this screen.
            case R.id.menuExportSlection:{
                convertAllImages();
                finish();
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Stores the chosen colorspace index and re-renders the current XMP, which also records a
     * history entry.
     */
    private void chooseColorspace() {
        AlertDialog.Builder b=new AlertDialog.Builder(this);
        b.setTitle(R.string.developChooseColorspace);
        b.setSingleChoiceItems(R.array.colorSpaces,preferences.getInt("colorspace",0),new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Editor e=preferences.edit();
                e.putInt("colorspace", which);
                e.commit();
                updateXMPView();
                dialog.cancel();
            }
        });
        b.show();
    }

    /**
     * Saves the current settings first so the export reads them, puts the selected files of the
     * current folder on the clipboard, then opens the export screen in clipboard mode with XMP
     * rendering enabled.
     */
    private void convertAllImages() {
        saveCurrentXMP();
        new ClipboardManager(context).copyCutItems(currentFile.getParentFile(), getFiles(), selected, ClipboardManager.MODE_JUST_PUT);
        Intent i=new Intent(this,ExportActivity.class);
        i.putExtra("path",currentFile.getParentFile().toString());
        i.putExtra("clipboard", true);
        i.putExtra("convertMode",1);
        i.putExtra("xmpRendering", true);
        startActivityForResult(i, BATCH_CONVERT_REQUEST_ALL);
    }

    /**
     * Counts the set flags; the current image is included only if its own flag is set.
     */
    private int selectedItemCount() {
        int c=0;
        for(boolean b:selected)
            if(b)
                c++;
        return c;
    }

    /**
     * Switches multi-select on or off, or refreshes it when forced. A call that acts clears the
     * whole selection, enables the sync controls only while multi-select is on, and starts or
     * finishes the action mode. Finishing the mode calls onDestroyActionMode, which calls this
     * again with false; that second call does nothing because multiSelect is already false.
     */
    @SuppressWarnings("deprecation")
    private void setMultiSelect(boolean b,boolean forceUpdate) {
        if(b!=multiSelect||forceUpdate) {
            this.multiSelect=b;
            for(int i=0;i<selected.length;i++)
                selected[i]=false;
            list.invalidateViews();
            findViewById(R.id.xmpSyncFiles).setEnabled(multiSelect);
            findViewById(R.id.xmpAutoSync).setEnabled(multiSelect);

            if(multiSelect){
                multiSelectActionMode = startActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        if(menu!=null)
                            menu.clear();
                        getMenuInflater().inflate(R.menu.menu_develop_multiselect, menu);
                        StyleApp.styleMenu(menu, context);
                        mode.setTitle(getString(R.string.selectedCount).replace("%1",""+selectedItemCount()));
                        return true;
                    }

                    // Called when the user exits the action mode
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        setMultiSelect(false,false);
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode,
                                                       MenuItem item) {
                        // Action items run through the same handler as the options menu.
                        return onOptionsItemSelected(item);
                    }
                });
            }else {
                if(multiSelectActionMode!=null)
                    multiSelectActionMode.finish();
            }
        }
    }

    /**
     * Hides a visible list, or shows it only while no simple option is open. The stored
     * developSidebar flag flips on every call, even when neither branch changed the view.
     */
    private void toggleSidebar(){
        View v=findViewById(R.id.developList);
        if(v.getVisibility()==View.VISIBLE)
            v.setVisibility(View.GONE);
        else if(simpleSetting==-1)
            v.setVisibility(View.VISIBLE);
        Editor e=preferences.edit();
        e.putBoolean("developSidebar",!preferences.getBoolean("developSidebar", true));
        e.commit();
    }

    /**
     * Keys go to the main image's key handling first; unhandled keys fall through to the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return GenericKeyListener.listenToAll(mainImage, null, keyCode, event)||
                super.onKeyDown(keyCode,event);
    }

    /**
     * Walks every file on a background thread, calling getImage without decoding from the library.
     * Files that already have a stored raw preview return at once; others are decoded, and raw
     * decodes get a preview stored as a side effect. The dialog's progress counts processed files.
     */
    private void preparePreviews(){
        final ProgressDialog p=new ProgressDialog(this);
        p.setTitle(R.string.preparePreviewsTitle);
        p.setMessage(getString(R.string.preparePreviewsInfo));
        p.setCancelable(true);
        p.setMax(getFiles().length);
        p.setIndeterminate(false);
        p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        final Thread thread=new Thread() {
            @Override
            public void run() {
                int i=0;
                for (final ExtendedFile file:getFiles()) {
                    // Cancelling the dialog interrupts this thread; the check runs between files,
                    // so a decode in progress completes first.
                    if(isInterrupted()){
                        return;
                    }
                    getImage(file, null, false, true);
                    final int progress=++i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            p.setProgress(progress);
                        }
                    });
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closing may fail once the activity is gone; that failure is ignored.
                        try{
                            p.cancel();
                        }catch(Throwable e){}
                    }
                });
            }
        };
        thread.start();
        p.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Redraws the thumbnails so previews stored before the cancel show up.
                thread.interrupt();
                Develop.this.list.invalidateViews();
            }
        });
        p.show();
    }

    /**
     * The dialog counts modes from 0 while stored values start at -1 for hidden, so 1 is added
     * when opening and subtracted when storing: dialog mode 0 stores -1 and hides the histogram.
     */
    private void chooseHistogramMode(){
        HistogramView.chooseHistogramMode(this, histogramMode+1,new HistogramView.onChooseMode() {

            @Override
            public void newMode(int mode) {
                Editor e=preferences.edit();
                e.putInt("developHistogram", mode-1);
                e.commit();
                updateHistogram();
            }
        });
    }

    /**
     * Pushes the current curve points into an open curves dialog; nothing happens while it is
     * closed.
     */
    private void updateCurves() {
        if(curvesDialog!=null)
            curvesDialog.update(currentXMP.getCurvePoints());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_develop, menu);
        Preferences.setMenuAppearance(this, menu);
        return true;
    }

    /**
     * Reads the stored exposure option into exposureSetting, which later thumbnail binds and
     * preview tiles also use, and applies it to the main image.
     */
    protected void refreshExposureSetting(boolean invalidateViews) {
        exposureSetting=preferences.getInt("exposureEditing",0);
        mainImage.setXmpExposurePreview(exposureSetting);
        if(invalidateViews)
            list.invalidateViews();
    }

    /**
     * Chains four tutorial steps, each shown when the previous one is dismissed: the thumbnail
     * list, the tool panel, the crop menu item and a point near the top right for undo and redo.
     * When no developMode has been stored yet, the mode chooser opens as well.
     */
    private void showHelp() {
        Help
                .showTutorial(this, findViewById(R.id.developList), null, 0.4f,
                        R.string.helpDevelopThumbs, R.string.helpDevelopThumbsInfo, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Help.showTutorial(Develop.this, findViewById(R.id.xmpEdit), null, 0.6f, R.string.helpDevelopTools,
                                        R.string.helpDevelopToolsInfo, new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                Help.showTutorial(Develop.this, R.id.menuDevelopCrop, R.string.helpDevelopCrop, R.string.helpDevelopCropInfo, new OnClickListener() {


                                                    @Override
                                                    public void onClick(View v) {
                                                        // The last hint is placed 130 dp from the right edge
                                                        // of the window and 170 dp from its top.
                                                        Point position=new Point(getWindow().getDecorView().getWidth()-
                                                                ViewCalculation.convertDPI(context, 130f), ViewCalculation.convertDPI(context, 170f));
                                                        Help.showTutorial(Develop.this, null,position, 7f, R.string.helpDevelopUndoRedo, R.string.helpDevelopUndoRedoInfo, null);
                                                    }
                                                });
                                            }
                                        });
                            }
                        });
        if(!PreferenceManager.getDefaultSharedPreferences(this).contains("developMode")){
            chooseMode();
        }
    }

    /**
     * Non-cancelable dialog, so a mode is stored before it closes; the positive button picks
     * normal mode and the negative one simple mode.
     */
    private void chooseMode() {
        AlertDialog.Builder b=new AlertDialog.Builder(this);
        b.setTitle(R.string.developChooseMode);
        b.setMessage(R.string.developChooseModeInfo);
        final Editor e=PreferenceManager.getDefaultSharedPreferences(this).edit();
        b.setPositiveButton(R.string.developModeDefault, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                e.putInt("developMode", MODE_NORMAL);
                e.commit();
                updateMode(true);
            }
        });
        b.setNegativeButton(R.string.developModeSimple, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                e.putInt("developMode", MODE_SIMPLE);
                e.commit();
                updateMode(true);
            }
        });
        b.setCancelable(false);
        b.show();
    }

    /**
     * Reads developMode, defaulting to normal. When controls must change, the XMP is saved first
     * because showXMPSettings(null) reads a new XMPInterface from the file; without the save,
     * unsaved edits would be lost.
     */
    private void updateMode(boolean updateControls) {
        mode=PreferenceManager.getDefaultSharedPreferences(this).getInt("developMode", MODE_NORMAL);
        if(updateControls) {
            if(currentXMP!=null)
                currentXMP.save();
            showXMPSettings(null);
        }
    }

    /**
     * Resolves a content URI to a file path through the media store's data column. When the query
     * returns no cursor the URI text is used, reduced to its path for file URIs, and any failure
     * gives the fixed name img.jpg.
     */
    public static String getRealPathFromURI(Activity activity,Uri contentUri) {
        String s;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);

            if(cursor==null) {
                s = contentUri.toString();
                if (s.startsWith("file://"))
                    s = contentUri.getPath();
            }else {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                s = cursor.getString(column_index);
            }
        }catch(Throwable e){
            s="img.jpg";
        }
        return s;
    }
	
	/**
	 * Sets up preferences, theme, NFC sharing and the layout, works out from the intent which
	 * folder or file to edit, then builds the file list on a background thread. Once the list
	 * exists, the UI thread wires the adapter, restores the selection, prepares the main image and
	 * editable layer and shows the first image; an empty list closes the screen.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        database = new Database(this);
        // The landscape lock is applied 500 ms later through the decor view's message queue.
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
		// NFC sharing sends whichever file is current when the transfer happens.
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
		// Both edit actions turn the intent's URI into a path, store it as the fileName extra and
		// use its folder as the list source; they differ only in how the file object is built.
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
		// Without an edit action the folder comes from the path extra; when that is also null the
		// single fileName file is edited.
		if(path == null) {
			path = getIntent().getExtras().getString("path");
		}
		
		final ExtendedFile dir = (path == null ? null : ExtendedFile.fromString(Develop.this, path));
		new Thread() {
			@Override
			public void run() {
				final ExtendedFile[] items;
				// Three sources: a single file when there is no folder, a filtered library query
				// for a library folder, or the files of a plain folder. Both list cases keep a
				// FileListUpdater, which later pushes file changes into the adapter.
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
						// An empty or missing list leaves nothing to edit, so the screen closes.
						if(items != null && items.length != 0) {
						
							list = (ListView) findViewById(R.id.developList);
							
							imageAdapter = new DevelopAdapter(items);
							if(listUpdater != null) {
								listUpdater.receiveUpdates(imageAdapter);
							}
							list.setAdapter(imageAdapter);
							// The selection array must have the adapter's size, because positions
							// index both.
							selected = new boolean[imageAdapter.getCount()];
							boolean[] restoredSelection = null;
							// Restored state is copied into the freshly sized selection array.
							if(savedInstanceState != null) {
								multiSelect = savedInstanceState.getBoolean("multiSelect", false);
								restoredSelection = savedInstanceState.getBooleanArray("selected");
							}
							// Forcing the call starts the action mode for a restored multi-select
							// state, but it also clears the selection, so the saved flags are
							// copied in afterwards.
							setMultiSelect(multiSelect, true);
							// A saved selection of a different length belongs to a changed list
							// and is ignored.
							if(restoredSelection != null && restoredSelection.length == selected.length) {
								System.arraycopy(restoredSelection, 0, selected, 0, selected.length);
								list.invalidateViews();
								if(multiSelectActionMode != null)
									multiSelectActionMode.invalidate();
							}
					        mainImage = (ExtendedImageView) findViewById(R.id.developMainImage);
					        mainImage.setViewType(0);
					        mainImage.enableZoom();
					        ProgressBar progress = new ProgressBar(context);
					        Develop.this.getActionBar().setDisplayShowCustomEnabled(true);
							getActionBar().setCustomView(progress);
							mainImage.setProgressBar(progress);
							
				        	// The editable layer draws over the main image and calls back into
				        	// this activity.
				        	editableLayer = (EditableLayer) findViewById(R.id.editableLayer);
				        	editableLayer.setExtendedImageView(mainImage);
				        	editableLayer.setDevelop(Develop.this);
					        
					        updateHistogram();
		
							if (!preferences.getBoolean("developSidebar", true)) {
								findViewById(R.id.developList).setVisibility(
										View.GONE);
							}
		
							// In multi-select, tapping another image toggles its selection;
							// tapping the current image, or any tap outside multi-select, shows
							// that image.
							list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									if (multiSelect && position != currentPos) {
										toggleSelection(position);
									} else {
										displayImage(position);
									}
								}
							});
		
							// A long press in multi-select marks the current image as selected and
							// moves to the pressed one. Outside multi-select it turns the mode on,
							// selects the pressed image and also marks the current one.
							list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								@Override
								public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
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
							// The first image can be shown only after the adapter, list and main
							// image exist.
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
	 * Sets one flag, redraws that thumbnail so its highlight follows, and refreshes the action
	 * mode title.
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

	/**
	 * Re-reads the stored mode on each call and, unless hidden, gives the histogram the current
	 * XMP so it matches the rendered image.
	 */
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
	 * Linear search by the file's string form; returns -1 when no file matches.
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
	 * Starts at position 0, moves to the intent's fileName when it is found in the list, and lets
	 * a saved position override both. The mode is read before displayImage so the matching panel
	 * is built.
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
	
	/**
	 * Back closes the innermost open element first: a simple-mode option, then the curves dialog,
	 * then the rendered preview. With none open it saves the XMP and leaves.
	 */
	@Override
	public void onBackPressed() {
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
	 * Rebinds the cell for a position in place. For a position off screen getChildAt gives null,
	 * so getView inflates a cell that is not attached to the list.
	 */
	private void invalidatePreview(int position, boolean justXMP) {
		if(list.getAdapter() != null) {
			int start = list.getFirstVisiblePosition();
			View view = list.getChildAt(position - start);
			imageAdapter.getView(position, view, list, justXMP);
		}
	}
	
	/**
	 * Switches the editor to the image at pos. The previous image's curves are closed and its XMP
	 * saved before anything changes. When pos differs from currentPos, the new file's XMP is read
	 * first and then a loader thread decodes the image, so rendering has an XMP to apply.
	 */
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
		// currentPos is -1 only before the first image is shown; then nothing is saved and the
		// list scrolls to pos after 300 ms.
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
		if (currentPos != pos) {
			currentFile = getFile(pos);
			final int oldPos = currentPos;
			currentPos = pos;
			// Both the old and the new cell are redrawn so the highlight moves.
			if (oldPos != -1) {
				invalidatePreview(oldPos, true);
			}
			invalidatePreview(pos, true);
			// The old loader keeps running after the interrupt, at lowest priority; its result is
			// discarded by the position check below.
			if (mainThread != null) {
				mainThread.interrupt();
				mainThread.setPriority(Thread.MIN_PRIORITY);
			}
			setTitle(currentFile.getName() + " - " + getString(R.string.app_name));
			findViewById(R.id.developLoadingImage).setVisibility(View.VISIBLE);
			// Shows label and rating for the new file over the image frame.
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
							// First attempt uses the library: a stored preview returns quickly and
							// is flagged as from the library; without one, this call already
							// performs the full decode.
							BitmapGroup bgTmp = getImage(file, xmp.getExif(), true, true);

							// The group being replaced is recycled here, on the loader thread,
							// before the new one is stored.
							if(currentBitmapGroup != null) {
								currentBitmapGroup.recycle();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mainImage.resetZoom();
								}
							});
							// A library preview is shown at once with the loading indicator
							// hidden, then the file is decoded again without the library for the
							// final result.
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
									// isInterrupted refers to this loader thread; an interrupt
									// from a newer selection or a change of currentPos makes the
									// result stale, so it is dropped.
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
							
							// The one-shot callback, such as simple-mode preview building, runs on
							// the UI thread once the bitmap is stored, then is cleared.
							if(onBitmapUpdate != null) {
								runOnUiThread(onBitmapUpdate);
								onBitmapUpdate = null;
							}
						}
					};
					// Started at priority 9, above the default 5 used by the thumbnail threads.
					mainThread.setPriority(9);
					mainThread.start();
				}
			});
			
		}
	}

	/**
	 * Returns the image for a file through three paths. With useLibrary and actualDecode, a valid
	 * stored preview is returned and marked as a raw decode; running out of memory gives null with
	 * a toast. With useLibrary alone, a file that already has a stored preview gives null so
	 * callers can skip it. Otherwise the file is decoded with the current XMP and rotated from its
	 * Exif data, and raw decodes get a scaled copy stored in the library on a separate thread.
	 */
	private BitmapGroup getImage(final ExtendedFile file, Exif exif,
			boolean actualDecode, boolean useLibrary) {
		// A missing Exif is read from the file, because the decode and the rotation need it.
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
				// Used by preparePreviews: null here means the file already has a preview and
				// needs no work.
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
		// Only real raw decodes are stored, as a copy scaled to 300000 pixels, together with an
		// Exif-only library update; failures there are printed and do not affect the returned
		// image.
		if ((bg != null) && bg.getActualRawDecoded()) {
			final BitmapGroup finalBg = bg;
			final Exif finalExif = exif;
			new Thread() {
				@Override
				public void run() {
					try {
						BitmapGroup store = finalBg.copyAndScale(300000, 2);
						new LibraryWorker(context).addImageToLibrary(file, finalExif,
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

	/**
	 * Fills the Exif line under the image; aperture and megapixels are blanked when missing or
	 * zero, and a null Exif leaves the previous text.
	 */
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
			if (exif.getMP() > 0) {
				mp.setText(exif.getMP() + " MP");
			} else {
				mp.setText("");
			}
		}
	}

	/**
	 * Finishes and, unless transitionGrowShrink is off, plays the scale animations.
	 */
	private void close() {
		finish();
		if (preferences.getBoolean("transitionGrowShrink", true)) {
			overridePendingTransition(R.anim.scaleinactivity,
					R.anim.scaleoutactivity);
		}
	}

	/**
	 * Operation that forAllSelectedFiles applies to each selected file's XMP on a background
	 * thread.
	 */
	private static abstract class XMPCallback {
		public abstract void runOperation(XMPInterface xmpSelect);
	}

	/**
	 * Callback from showXMPSettings once the XMP has been read, called on the UI thread.
	 */
	private static abstract class OnXMPReady {
		public abstract void onXMPReady(XMPInterface xmp);
	}

	
	/**
	 * Reloads the panels; a null XMP means it is read from the current file and the history is
	 * cleared.
	 */
	public void showXMPSettings(XMPInterface xmpIn) {
		showXMPSettings(xmpIn, null);
	}

	
	/**
	 * Fills the edit panels for an XMP. A null xmpIn marks a new image: loading indicators show
	 * and the undo history is cleared, then the XMP is read on a background thread with its
	 * whitebalance and Exif data. Back on the UI thread the result is dropped if another file was
	 * selected meanwhile; an unusable XMP shows a permission toast instead of panels, and
	 * onXMPReady runs in both cases.
	 */
	public void showXMPSettings(final XMPInterface xmpIn, final OnXMPReady onXMPReady) {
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
		// Re-applies the stored panel weight without changing it.
		setSize(false);
		final View xmpSimple = findViewById(R.id.xmpSimpleEdit);
		// The visible layout follows the mode right away, before the XMP is read.
		if(mode == MODE_SIMPLE) {
			xmpEdit.setVisibility(View.GONE);
			xmpSimple.setVisibility(View.VISIBLE);
		} else {
			xmpEdit.setVisibility(View.VISIBLE);
			xmpSimple.setVisibility(View.GONE);
		}
		final ExtendedFile file = currentFile;
		new Thread() {
			public void run() {
				// A passed XMP is reused; otherwise one is read for the file captured above, not
				// for whichever file is current later.
				final XMPInterface	xmp = xmpIn != null ? xmpIn : new XMPInterface(context, file, false);
				// Whitebalance and Exif data are prepared here, off the UI thread, before the
				// panels read them.
				xmp.prepareWbReading();
				Log.d("develop", currentFile.getName() + " wb " + xmp.hasRawWhitebalance());
				xmp.prepareExif();
				runOnUiThread(new Runnable() {
					public void run() {
						if(file != currentFile)
							return;
						final Exif exif = xmp.getExif();
						// This already runs on the UI thread, so runOnUiThread executes it
						// immediately; isInterrupted refers to the background reader thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(!isInterrupted())
									updateExifData(exif);
							}
						});
						// An unusable XMP hides the loading indicators and leaves the panels
						// untouched.
						if(!xmp.isXMPValid()) {
							findViewById(R.id.whitebalanceLoading).setVisibility(View.GONE);
							findViewById(R.id.whitebalanceLoadingSimple).setVisibility(View.GONE);
							Toast.makeText(context, R.string.editingNotPossibleNoPermission, Toast.LENGTH_LONG).show();
						} else {	
							xmpSettings(xmpIn, xmp);
						}
						// onXMPReady runs for an unusable XMP too, so displayImage still loads the
						// image.
						if(onXMPReady != null)
							onXMPReady.onXMPReady(xmp);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Keeps the XMP text under lastXMPData for the Load last button, then writes the XMP to its
	 * file; a failed write shows an error toast.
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
	 * Repeats an edit on the other selected files, only while multi-select and auto sync are both
	 * on. A background thread reads each file's XMP, applies the operation, saves it, refreshes
	 * its thumbnail and shows progress in the action mode title. The current position is skipped
	 * because the edit has already been made to currentXMP.
	 */
	private void forAllSelectedFiles(final XMPCallback operation) {
		if (multiSelect && isAutoSyncEnabled()) {
			final int count = selectedItemCount();
			new Thread() {
				@Override
				public void run() {
					int done = 0;
					for (int i = 0; i < selected.length; i++) {
						if (selected[i] && i != currentPos) {
							XMPInterface xmpSelect = new XMPInterface(context,
									getFile(i), true);
							operation.runOperation(xmpSelect);
							xmpSelect.save();
							final int finalI = i;
							final int finalDone = ++done;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									invalidatePreview(finalI, false);
									multiSelectActionMode.setTitle(getString(R.string.multiSelectApplying)
											.replace("%1", ""+ finalDone).replace("%2", "" + count));
								}
							});
						}
					}
					// When the loop ends the title returns to the selection count.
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


	/**
	 * Builds the slider panel for the global XMP or a local layer. Optional groups start hidden
	 * and are shown when the object implements the matching interface: size, scale factor,
	 * rotation, smoothness, threshold with match mode, clone offsets, or the layer adjustment set.
	 * Reset labels restore a default and sliders write through onEditListener bound to this
	 * object.
	 */
	private View createBasicAdjustmentsView(final XMPGenericAdjustments xmp) {
		View view = getLayoutInflater().inflate(R.layout.xmp_basic_adjustments,
				null);
		// Rebuilding a panel hides the editable layer until its checkbox is used again.
		disableLayerEditing();
		final View size = view.findViewById(R.id.xmpLayerSizeGroup);
		size.setVisibility(View.GONE);
		final CheckBox edit = (CheckBox) view.findViewById(R.id.xmpLayerEdit);
		edit.setVisibility(View.GONE);

		// Objects other than the whole XMP, such as layers, get the theme's style color at index 2
		// as background.
		if (!(xmp instanceof XMPInterface)) {
			TypedArray styledAttributes = getTheme().obtainStyledAttributes(
					R.styleable.styleColors);

			view.setBackgroundColor(styledAttributes.getColor(2, 0));
			styledAttributes.recycle();
		}
		if (xmp instanceof XMPEditableSupport) {
			// Checking the box gives the editable layer this object and shows it; unchecking hides
			// the layer.
			edit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					if (isChecked)
						editableLayer.setXMP((XMPEditableSupport) xmp);
					editableLayer.setVisibility(isChecked ? View.VISIBLE
							: View.INVISIBLE);
				}
			});
			edit.setVisibility(View.VISIBLE);
		}
		// Size maps one to one onto the bar, with 50 as default.
		if (xmp instanceof XMPSizeSupport) {
			size.setVisibility(View.VISIBLE);
			final ButtonSeekBar seekSize = (ButtonSeekBar) view
					.findViewById(R.id.xmpLayerSize);
			seekSize.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekSize.setDefaultValue(50);
			seekSize.setCorrectValue(50);
			final TextView tv = (TextView) view
					.findViewById(R.id.xmpLayerSizeText);
			tv.setOnClickListener(new onEditResetListener(xmp) {

				@Override
				public void onSetXMP(XMPGenericAdjustments xmp) {
					((XMPSizeSupport) xmp).setSize(50);
					seekSize.setToDefault();
				}
			});

			seekSize.setLivePreviewAdjustment(xmp);
			seekSize.setProgress(((XMPSizeSupport) xmp).getSize());
			seekSize.setOnSeekBarChangeListener(new onEditListener(xmp) {

				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					((XMPSizeSupport) xmp).setSize(progress);
				}
			});

		}
		// Scale factor maps as progress = (factor - 0.5) x 100: factor 1 gives the default 50, and
		// progress 0 gives 0.5.
		if (xmp instanceof XMPScaleFactorSupport) {
			size.setVisibility(View.VISIBLE);
			final ButtonSeekBar seekSize = (ButtonSeekBar) view
					.findViewById(R.id.xmpLayerSize);
			seekSize.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekSize.setDefaultValue(50);
			seekSize.setCorrectValue(100);
			final TextView tv = (TextView) view
					.findViewById(R.id.xmpLayerSizeText);
			tv.setOnClickListener(new onEditResetListener(xmp) {

				@Override
				public void onSetXMP(XMPGenericAdjustments xmp) {
					((XMPScaleFactorSupport) xmp).setScaleFactor(1f);
					seekSize.setToDefault();
				}
			});

			seekSize.setLivePreviewAdjustment(xmp);
			int prog = (int) ((((XMPScaleFactorSupport) xmp).getScaleFactor() - .5f) * 100f);
			seekSize.setProgress(prog);
			seekSize.setOnSeekBarChangeListener(new onEditListener(xmp) {

				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					((XMPScaleFactorSupport) xmp)
							.setScaleFactor((progress + 50) / 100f);
				}
			});

		}
		final View rotation = view
				.findViewById(R.id.xmpLayerRotationGroup);
		final CheckBox invert = (CheckBox) view.findViewById(R.id.xmpLayerInvert);
		invert.setVisibility(View.GONE);
		rotation.setVisibility(View.GONE);

		// The angle is shown shifted by 90: angle 0 sits at the default 90, and progress 0 gives
		// -90.
		if (xmp instanceof XMPCircularAdjustment) {
			rotation.setVisibility(View.VISIBLE);
			final ButtonSeekBar seekRotation = (ButtonSeekBar) view.findViewById(R.id.xmpLayerRotation);
			seekRotation.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekRotation.setDefaultValue(90);
			final TextView tv = (TextView) view.findViewById(R.id.xmpLayerRotationText);
			tv.setOnClickListener(new onEditResetListener(xmp) {
				@Override
				public void onSetXMP(XMPGenericAdjustments xmp){
					((XMPCircularAdjustment)xmp).setAngle(0);
					seekRotation.setToDefault();
				}
			});

			seekRotation.setProgress(((XMPCircularAdjustment)xmp).getAngle() + 90);
			seekRotation.setOnSeekBarChangeListener(new onEditListener(xmp){
				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					((XMPCircularAdjustment)xmp).setAngle(progress - 90);
				}
			});
		}
		final View smoothness = view.findViewById(R.id.xmpLayerSmoothnessGroup);
		smoothness.setVisibility(View.GONE);
		// Smoothness is shown as a percentage: 1 gives 100, which is also the default.
		if (xmp instanceof XMPSmoothnessSupport) {
			smoothness.setVisibility(View.VISIBLE);
			final ButtonSeekBar seekSmoothness = (ButtonSeekBar) view.findViewById(R.id.xmpLayerSmoothness);
			seekSmoothness.setBackgroundGradient(ButtonSeekBar.GRADIENT_HIGH_TO_LOW_CONTRAST);
			seekSmoothness.setDefaultValue(100);
			seekSmoothness.setCorrectValue(100);
			final TextView tv = (TextView) view.findViewById(R.id.xmpLayerSmoothnessText);
			tv.setOnClickListener(new onEditResetListener(xmp) {
				@Override
				public void onSetXMP(XMPGenericAdjustments xmp){
					((XMPSmoothnessSupport)xmp).setSmoothness(1);
					seekSmoothness.setToDefault();
				}
			});
			seekSmoothness.setProgress((int) (((XMPSmoothnessSupport)xmp).getSmoothness() * 100));
			seekSmoothness.setOnSeekBarChangeListener(new onEditListener(xmp){
				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					((XMPSmoothnessSupport)xmp).setSmoothness(progress / 100f);
				}
			});
		}
		final View threshold = view.findViewById(R.id.xmpLayerThresholdGroup);
		threshold.setVisibility(View.GONE);
		// Threshold is shown as a percentage; the reset value 0.5 sits at 50.
		if (xmp instanceof XMPThresholdSupport) {
			threshold.setVisibility(View.VISIBLE);
			final ButtonSeekBar seekThreshold = (ButtonSeekBar) view.findViewById(R.id.xmpLayerThreshold);
			seekThreshold.setBackgroundGradient(ButtonSeekBar.GRADIENT_HIGH_TO_LOW_CONTRAST);
			seekThreshold.setDefaultValue(50);
			seekThreshold.setCorrectValue(50);
			final TextView tv = (TextView) view.findViewById(R.id.xmpLayerThresholdText);
			tv.setOnClickListener(new onEditResetListener(xmp) {
				@Override
				public void onSetXMP(XMPGenericAdjustments xmp){
					((XMPThresholdSupport)xmp).setThreshold(0.5f);
					seekThreshold.setToDefault();
				}
			});
			seekThreshold.setProgress((int) (((XMPThresholdSupport)xmp).getThreshold() * 100));
			seekThreshold.setOnSeekBarChangeListener(new onEditListener(xmp){
				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					((XMPThresholdSupport)xmp).setThreshold(progress / 100f);
				}
			});
		}
		final View mode = view.findViewById(R.id.xmpLayerModeGroup);
		mode.setVisibility(View.GONE);
		// Shown for objects with threshold support; the cast below requires such objects to
		// implement XMPMatchModeSupport as well.
		if (xmp instanceof XMPThresholdSupport) {
			mode.setVisibility(View.VISIBLE);
			final RadioButton rbColor = (RadioButton)view.findViewById(R.id.xmpModeColor);
			final RadioButton rbLuminance = (RadioButton)view.findViewById(R.id.xmpModeLuminance);
			final RadioButton rbRGB = (RadioButton)view.findViewById(R.id.xmpModeRGB);
			final XMPMatchModeSupport matchMode = (XMPMatchModeSupport) xmp;
			// match modes: 0 = color, 1 = luminance, 2 = RGB
			final int value = matchMode.getMatchMode();
			rbColor.setChecked(value == 0);
			rbLuminance.setChecked(value == 1);
			rbRGB.setChecked(value == 2);
			// These overrides ignore the XMP passed in and set the mode on the captured object.
			rbColor.setOnCheckedChangeListener(new onEditCheckedChangeListener() {

				@Override
				public void onSetXMP(XMPInterface xmp, boolean isChecked) {
					if (isChecked) matchMode.setMatchMode(0);
				}
			});
			rbLuminance.setOnCheckedChangeListener(new onEditCheckedChangeListener() {

				@Override
				public void onSetXMP(XMPInterface xmp, boolean isChecked) {
					if (isChecked) matchMode.setMatchMode(1);
				}
			});
			rbRGB.setOnCheckedChangeListener(new onEditCheckedChangeListener() {

				@Override
				public void onSetXMP(XMPInterface xmp, boolean isChecked) {
					if (isChecked) matchMode.setMatchMode(2);
				}
			});
		}
		final View clone = view.findViewById(R.id.xmpLayerCloneGroup);
		clone.setVisibility(View.GONE);
		// Clone offsets map as progress = offset x 20000 + 10000, so offset 0 sits at the default
		// 10000 and offset 0.25 gives 15000.
		if (xmp instanceof XMPCloneSupport) {
			final XMPCloneSupport xmpClone = (XMPCloneSupport) xmp;
			clone.setVisibility(View.VISIBLE);
			final ButtonSeekBar seekCloneX = (ButtonSeekBar) view.findViewById(R.id.xmpLayerCloneX);
			seekCloneX.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekCloneX.setDefaultValue(10000);
			final TextView tv = (TextView) view.findViewById(R.id.xmpLayerCloneXText);
			tv.setOnClickListener(new onEditResetListener(xmp) {
				@Override
				public void onSetXMP(XMPGenericAdjustments xmp){
					xmpClone.setOffsetX(0);
					seekCloneX.setToDefault();
				}
			});
			seekCloneX.setProgress((int) ((xmpClone).getOffsetX()*20000)+10000);
			seekCloneX.setValueFactor(10000f);
			seekCloneX.setLivePreviewAdjustment(xmp);
			seekCloneX.setOnSeekBarChangeListener(new onEditListener(xmp){
				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					xmpClone.setOffsetX((progress-10000) / 20000f);
				}
			});
			final ButtonSeekBar seekCloneY = (ButtonSeekBar) view.findViewById(R.id.xmpLayerCloneY);
			seekCloneY.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekCloneY.setDefaultValue(10000);
			final TextView tv1 = (TextView) view.findViewById(R.id.xmpLayerCloneYText);
			tv1.setOnClickListener(new onEditResetListener(xmp) {
				@Override
				public void onSetXMP(XMPGenericAdjustments xmp){
					xmpClone.setOffsetY(0);
					seekCloneY.setToDefault();
				}
			});
			seekCloneY.setProgress((int) ((xmpClone).getOffsetY()*20000)+10000);
			seekCloneY.setLivePreviewAdjustment(xmp);
			seekCloneY.setValueFactor(10000f);
			seekCloneY.setOnSeekBarChangeListener(new onEditListener(xmp){
				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					xmpClone.setOffsetY((progress-10000) / 20000f);
				}
			});

			final Button autoClone = (Button) view.findViewById(R.id.xmpLayerAutoClone);
			autoClone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final ProgressDialog pd = new ProgressDialog(context);
					pd.setTitle(R.string.autoCloneProcessing);
					pd.setMessage(getString(R.string.autoCloneProcessingInfo));
					pd.setCancelable(false);
					pd.show();
					new Thread(){
						@Override
						public void run(){
							// The automatic clone search runs off the UI thread on the current
							// image; null means no offset was found and only the dialog closes.
							float[] data = XMPRenderer.getAutoClone(xmp, currentBitmapGroup);
							if (data != null){
								xmpClone.setOffsetX(data[0]);
								xmpClone.setOffsetY(data[1]);
								Log.d("auto offset", data[0]+" "+data[1]);
								seekCloneX.setProgress((int) ((xmpClone).getOffsetX()*20000)+10000);
								seekCloneY.setProgress((int) ((xmpClone).getOffsetY()*20000)+10000);
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										updateXMPView(currentXMP, true);
										pd.cancel();
										
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pd.cancel();
									}
								});
							}
						}
					}.start();
				}
			});
		}
		final View curves = view.findViewById(R.id.xmpLayerCurves);
		final View opacity = view.findViewById(R.id.xmpLayerOpacityGroup);
		final View layerEffects = view.findViewById(R.id.xmpLayerEffectsGroup);
		final View sharpness = view.findViewById(R.id.xmpLayerSharpness);
		opacity.setVisibility(View.GONE);
		layerEffects.setVisibility(View.GONE);
		curves.setVisibility(View.GONE);
		sharpness.setVisibility(View.GONE);
		// Layer adjustments add sharpness, effects, opacity, invert and curves to the panel.
		if (xmp instanceof XMPAdjustment) {
			sharpness.setVisibility(View.VISIBLE);
			layerEffects.setVisibility(View.VISIBLE);
			opacity.setVisibility(View.VISIBLE);
			invert.setVisibility(View.VISIBLE);
			curves.setVisibility(View.VISIBLE);
			curves.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showCurves(xmp);
				}
			});
			// Invert writes straight to this object and re-renders with history, without repeating
			// the change on the selection.
			invert.setChecked(xmp.isInverted());
			invert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					xmp.setInverted(isChecked);
					updateXMPView(currentXMP, true);
				}
			});

			final ButtonSeekBar seekSharpness = (ButtonSeekBar) view.findViewById(R.id.xmpLocalSharpness);
			seekSharpness.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekSharpness.setDefaultValue(150);
			final TextView tv = (TextView) view.findViewById(R.id.xmpLocalSharpnessText);
			tv.setOnClickListener(new onEditResetListener(xmp) {
				
				@Override
				public void onSetXMP(XMPGenericAdjustments xmp) {
					xmp.setSharpness(0);
					seekSharpness.setToDefault();
				}
			});
			// Local sharpness is shown shifted by 150, so 0 sits at the default 150.
			seekSharpness.setProgress(xmp.getSharpness()+150);
			seekSharpness.setOnSeekBarChangeListener(new onEditListener(xmp){
				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					xmp.setSharpness(progress-150);
				}
			});
			
			final ButtonSeekBar seekOpacity = (ButtonSeekBar) view
					.findViewById(R.id.xmpLayerOpacity);
			seekOpacity
					.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekOpacity.setDefaultValue(100);
			seekOpacity.setValueFactor(100);
			seekOpacity.setCorrectValue(100);
			// Hue, blur and opacity need a local adjustment; opacity shows the correction amount
			// as a percentage, 1 at 100.
			if (xmp instanceof XMPLocalAdjustment) {
				final XMPLocalAdjustment local = (XMPLocalAdjustment) xmp;
				final ButtonSeekBar seekHue = (ButtonSeekBar) view
						.findViewById(R.id.xmpLayerHue);
				seekHue.setBackgroundGradient(ButtonSeekBar.GRADIENT_HUE);
				seekHue.setDefaultValue(0);
				final TextView tv1 = (TextView) view.findViewById(R.id.xmpLayerHueText);
				tv1.setOnClickListener(new onEditResetListener(xmp) {
					
					@Override
					public void onSetXMP(XMPGenericAdjustments xmp) {
						local.setShiftHue(0);
						seekHue.setToDefault();
					}
				});
				seekHue.setProgress((local).getShiftHue());
				seekHue.setOnSeekBarChangeListener(new onEditListener(xmp) {
					
					@Override
					public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
						local.setShiftHue(progress);
						
					}
				});
				final ButtonSeekBar seekBlur = (ButtonSeekBar) view
						.findViewById(R.id.xmpLayerBlur);
				seekBlur.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
				seekBlur.setDefaultValue(0);
				final TextView tv2 = (TextView) view.findViewById(R.id.xmpLayerBlurText);
				tv2.setOnClickListener(new onEditResetListener(xmp) {
					
					@Override
					public void onSetXMP(XMPGenericAdjustments xmp) {
						local.setBlur(0);
						seekBlur.setToDefault();
					}
				});
				seekBlur.setProgress((local).getBlur());
				seekBlur.setOnSeekBarChangeListener(new onEditListener(xmp) {
					
					@Override
					public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
						local.setBlur(progress);
						
					}
				});
				final TextView tv3 = (TextView) view.findViewById(R.id.xmpLayerOpacityText);
				tv3.setOnClickListener(new onEditResetListener(xmp) {
					
					@Override
					public void onSetXMP(XMPGenericAdjustments xmp) {
						local.setCorrectionAmount(1f);
						seekOpacity.setToDefault();
					}
				});
				seekOpacity.setProgress((int) (local.getCorrectionAmount()*100));
				seekOpacity.setOnSeekBarChangeListener(new onEditListener(xmp) {
					
					@Override
					public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
						local.setCorrectionAmount(progress/100f);
					}
				});
			}
		}
		// Colorize and the tone sliders below apply to both the global XMP and layers.
		final ButtonSeekBar seekColorize = (ButtonSeekBar) view
				.findViewById(R.id.xmpColorize);
		seekColorize
				.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
		final TextView tv = (TextView) view
				.findViewById(R.id.xmpColorizeText);
		tv.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setColorize(0);
				seekColorize.setToDefault();
				
			}
		});
		seekColorize.setDefaultValue(0);
		seekColorize.setProgress(xmp.getColorize());
		seekColorize.setOnSeekBarChangeListener(new onEditListener(xmp) {
			
			@Override
			public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
				xmp.setColorize(progress);
				
			}
			
		});

		final ButtonSeekBar seekColorizeHue = (ButtonSeekBar) view
				.findViewById(R.id.xmpColorizeHue);
		seekColorizeHue.setBackgroundGradient(ButtonSeekBar.GRADIENT_HUE);
		final TextView tv1 = (TextView) view.findViewById(R.id.xmpColorizeHueText);
		tv1.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setColorizeHue(0);
				seekColorizeHue.setToDefault();
				
			}
		});
		seekColorizeHue.setDefaultValue(0);
		seekColorizeHue.setParent(seekColorize, 0);
		seekColorizeHue.setProgress(xmp.getColorizeHue());
		seekColorizeHue.setOnSeekBarChangeListener(new onEditListener(xmp) {
			
			@Override
			public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
				xmp.setColorizeHue(progress);
				
			}
		});

		final ButtonSeekBar seekLights = (ButtonSeekBar) view
				.findViewById(R.id.xmpLights);
		// The tone sliders reuse the same setters that configure the simple-mode slider, so both
		// layouts share one mapping per setting.
		setLights(xmp, seekLights);
		final TextView tv2 = (TextView) view.findViewById(R.id.xmpLightsText);
		tv2.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setLights(0);
				seekLights.setToDefault();
				
			}
		});

		final ButtonSeekBar seekShadows = (ButtonSeekBar) view
				.findViewById(R.id.xmpShadows);
		setShadows(xmp, seekShadows);
		final TextView tv3 = (TextView) view.findViewById(R.id.xmpShadowsText);
		tv3.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setShadows(0);
				seekShadows.setToDefault();
				
			}
		});

		final ButtonSeekBar seekSaturation = (ButtonSeekBar) view
				.findViewById(R.id.xmpSaturation);
		setSaturation(xmp, seekSaturation);
		final TextView tv4 = (TextView) view.findViewById(R.id.xmpSaturationText);
		tv4.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setSaturation(0);
				seekSaturation.setToDefault();
				
			}
		});

		final ButtonSeekBar seekVibrance = (ButtonSeekBar) view
				.findViewById(R.id.xmpVibrance);
		setVibrance(xmp, seekVibrance);
		final TextView tv5 = (TextView) view.findViewById(R.id.xmpVibranceText);
		tv5.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setVibrance(0);
				seekVibrance.setToDefault();
				
			}
		});

		final ButtonSeekBar seekClarity = (ButtonSeekBar) view
				.findViewById(R.id.xmpClarity);
		setClarity(xmp, seekClarity);
		final TextView tv6 = (TextView) view.findViewById(R.id.xmpClarityText);
		tv6.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setClarity(0);
				seekClarity.setToDefault();
				
			}
		});

		final ButtonSeekBar seekExposure = (ButtonSeekBar) view
				.findViewById(R.id.xmpExposure);
		setExposure(xmp, seekExposure);
		final TextView tv7 = (TextView) view.findViewById(R.id.xmpExposureText);
		tv7.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setExposure(0f);
				seekExposure.setToDefault();
				
			}
		});

		final ButtonSeekBar seekContrast = (ButtonSeekBar) view
				.findViewById(R.id.xmpContrast);
		setContrast(xmp, seekContrast);
		final TextView tv8 = (TextView) view.findViewById(R.id.xmpContrastText);
		tv8.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setContrast(0);
				seekContrast.setToDefault();
				
			}
		});


		return view;
	}

  /**
   * Reconfigures a possibly reused bar for saturation from -100 to 100, shown as progress 0 to 200
   * with 0 at 100. The progress is set before the listener is attached, so loading does not write
   * back.
   */
  private void setSaturation(XMPGenericAdjustments newXMP, ButtonSeekBar seekSaturation) {
    seekSaturation.reset();
    seekSaturation.setMax(200);
    seekSaturation.setBackgroundGradient(ButtonSeekBar.GRADIENT_LOW_TO_HIGH_COLOR);
    seekSaturation.setDefaultValue(100);
    seekSaturation.setProgress(newXMP.getSaturation() + 100);
    seekSaturation.setOnSeekBarChangeListener(new onEditListener(newXMP) {
      @Override
      public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
        xmp.setSaturation(progress - 100);
      }
    });
  }

  /**
   * Same mapping as saturation: vibrance 25 shows as 125, and progress 40 stores -60.
   */
  private void setVibrance(XMPGenericAdjustments newXMP, ButtonSeekBar seekVibrance) {
    seekVibrance.reset();
    seekVibrance.setMax(200);
    seekVibrance.setBackgroundGradient(ButtonSeekBar.GRADIENT_LOW_TO_HIGH_COLOR);
    seekVibrance.setDefaultValue(100);
    seekVibrance.setProgress(newXMP.getVibrance() + 100);
    seekVibrance.setOnSeekBarChangeListener(new onEditListener(newXMP) {
      @Override
      public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
        xmp.setVibrance(progress - 100);
      }
    });
  }

  /**
   * Shadows from -100 to 100 with an offset of 100; progress 60 stores -40.
   */
  private void setShadows(XMPGenericAdjustments newXMP, ButtonSeekBar seekShadows) {
    seekShadows.reset();
    seekShadows.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
    seekShadows.setMax(200);
    seekShadows.setDefaultValue(100);
    seekShadows.setProgress(newXMP.getShadows() + 100);
    seekShadows.setCorrectValue(0);
    seekShadows.setOnSeekBarChangeListener(new onEditListener(newXMP) {
      @Override
      public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
        xmp.setShadows(progress - 100);
      }
    });
  }

  /**
   * Lights use the same offset-100 mapping on a 200 bar.
   */
  private void setLights(XMPGenericAdjustments newXMP, ButtonSeekBar seekLights) {
    seekLights.reset();
    seekLights.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
    seekLights.setMax(200);
    seekLights.setDefaultValue(100);
    seekLights.setProgress(newXMP.getLights() + 100);
    seekLights.setOnSeekBarChangeListener(new onEditListener(newXMP) {
      @Override
      public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
        xmp.setLights(progress - 100);
      }
    });
  }

  /**
   * Clarity uses the same offset-100 mapping on a 200 bar.
   */
  private void setClarity(XMPGenericAdjustments newXMP, ButtonSeekBar seekClarity) {
    seekClarity.reset();
    seekClarity.setBackgroundGradient(ButtonSeekBar.GRADIENT_LOW_TO_HIGH_CONTRAST);
    seekClarity.setMax(200);
    seekClarity.setDefaultValue(100);
    seekClarity.setProgress(newXMP.getClarity() + 100);
    seekClarity.setOnSeekBarChangeListener(new onEditListener(newXMP) {
      @Override
      public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
        xmp.setClarity(progress - 100);
      }
    });
  }

  /**
   * Contrast uses the same offset-100 mapping on a 200 bar.
   */
  private void setContrast(XMPGenericAdjustments newXMP, ButtonSeekBar seekContrast) {
    seekContrast.reset();
    seekContrast.setBackgroundGradient(ButtonSeekBar.GRADIENT_LOW_TO_HIGH_CONTRAST);
    seekContrast.setMax(200);
    seekContrast.setDefaultValue(100);
    seekContrast.setProgress(newXMP.getContrast() + 100);
    seekContrast.setCorrectValue(0);
    seekContrast.setOnSeekBarChangeListener(new onEditListener(newXMP) {
      @Override
      public void onSetXMP(int progress, XMPGenericAdjustments mXmp) {
        mXmp.setContrast(progress - 100);
      }
    });
  }

  /**
   * Exposure from -5 to 5 in hundredths: progress = 100 x exposure + 500, so 1.5 gives 650 and the
   * default 500 is 0.
   */
  private void setExposure(XMPGenericAdjustments newXMP, ButtonSeekBar seekExposure) {
    seekExposure.reset();
    seekExposure.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
    seekExposure.setMax(1000);
    seekExposure.setDefaultValue(500);
    seekExposure.setProgress((int) (100 * newXMP.getExposure() + 500));
    seekExposure.setValueFactor(100.0f);
    seekExposure.setOnSeekBarChangeListener(new onEditListener(newXMP) {
      @Override
      public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
        // Reverse of the mapping above: progress 650 gives 6.5 - 5 = 1.5.
        xmp.setExposure((float) progress / 100 - 5);
      }
    });
  }

  /**
   * The list updater follows the activity's resume and pause; it is null when a single file is
   * edited.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (listUpdater != null) {
      listUpdater.resume();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (listUpdater != null) {
      listUpdater.pause();
    }
  }


  /**
   * Decodes the current file again without the library on a background thread, shows it if valid,
   * stores it even when not, reloads the panels and then runs onReady.
   */
  private void updateCurrentImage(final Runnable onReady) {
    new Thread() {
      @Override
      public void run() {
        final BitmapGroup bg = getImage(currentFile, null, true, false);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (bg != null && bg.isValid()) {
              mainImage.setImageBitmapGroup(bg, false);
            }
            currentBitmapGroup = bg;
            showXMPSettings(currentXMP);
            if (onReady != null) {
              onReady.run();
            }
          }
        });
      }
    }.start();
  }


  /**
   * Moves the whitebalance and tint bars to the XMP's values, converting raw temperatures through
   * tempToBarWhitebalance and shifting converted values by 1000. Then the change is repeated on
   * the selection: with reset each file returns to its own as-shot values, otherwise the current
   * whitebalance and tint are copied.
   */
  private void updateWhitebalanceSliders(XMPInterface xmp, final boolean reset) {
    SeekBar whitebalance = (SeekBar) findViewById(R.id.xmpWhitebalance);
    SeekBar tint = (SeekBar) findViewById(R.id.xmpTint);
    if (xmp.hasRawWhitebalance()) {
      whitebalance.setProgress(tempToBarWhitebalance(xmp.getWhitebalance()));
    } else {
      whitebalance.setProgress(xmp.getWhitebalance() + 1000);
    }
    tint.setProgress(currentXMP.getTint() + 150);
    forAllSelectedFiles(new XMPCallback() {
      @Override
      public void runOperation(XMPInterface newXMP) {
        if (reset) {
          newXMP.resetWhitebalance(true);
        } else {
          newXMP.setWhitebalance(currentXMP.getWhitebalance(), currentXMP.hasRawWhitebalance());
          newXMP.setTint(currentXMP.getTint(), currentXMP.hasRawWhitebalance());
        }
      }
    });
  }


  private void updateWhitebalanceState(boolean invalidate) {
    if (currentBitmapGroup != null && !currentBitmapGroup.getActualRawDecoded()) {
    }
  }

  /**
   * Runs the automatic adjustment on the current image in the background; constructing
   * AutoAdjust_2_0 writes its result into xmp. Failures are printed, and the view and panels are
   * refreshed either way.
   */
  private void autoEnhance(final XMPInterface xmp) {
    final ProgressDialog pd = ProgressDialog.show(context, getString(R.string.xmpAutoAdjust), getString(R.string.xmpAutoAdjustInfo), true, false);
    new Thread() {
      @Override
      public void run() {
        try {
          new AutoAdjust_2_0(context, currentBitmapGroup, xmp);
        } catch (Throwable e) {
          e.printStackTrace();
        }
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              pd.cancel();
            } catch (Throwable e) {
              // ignore
            }
            updateXMPView(xmp, true);
            showXMPSettings(xmp);
          }
        });
      }
    }.start();
  }

  /**
   * Shows the simple option list, creating its adapter on the first call, and re-applies the open
   * option with fromUser false so its slider follows the new XMP without closing.
   */
  private void xmpSettingsSimple(final XMPInterface xmp) {
    findViewById(R.id.whitebalanceLoadingSimple).setVisibility(View.INVISIBLE);
    ListView xmpSimple = (ListView) findViewById(R.id.xmpSimpleEditList);
    xmpSimple.setVisibility(View.VISIBLE);
    final String[] options = getResources().getStringArray(R.array.simpleEditOptions);
    if (xmpSimple.getAdapter() == null) {
      xmpSimple.setAdapter(new SimpleEditAdapter(context, 0, options));
    }

    final SimpleEditAdapter adapter = (SimpleEditAdapter) xmpSimple.getAdapter();
    setSimpleSetting(simpleSetting, adapter, xmp, false);

    xmpSimple.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setSimpleSetting(position, adapter, xmp, true);
      }
    });
  }

  /**
   * Builds the preview tiles for a simple option and the full-screen grid opened from them. The
   * work is kept in onBitmapUpdate and runs now when an image exists; otherwise the image loader
   * runs it once the bitmap arrives.
   */
  private void prepareSimplePreviews(final XMPInterface xmp, final ButtonSeekBar seek, final int position) {
    onBitmapUpdate = new Runnable() {
      @Override
      public void run() {
        findViewById(R.id.simpleEditPreviewFullscreen).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The full-screen grid shows 31 steps spread over the bar: progress[i] = max x i / 30,
            // so with max 200 step 15 is 100.
            SimplePreviewData[] data = new SimplePreviewData[31];
            final String name = getResources().getStringArray(R.array.simpleEditOptions)[position];
            final int[] progress = new int[31];
            final onEditListener listener = (onEditListener) seek.getOnSeekBarChangeListener();
            for (int i = 0; i < 31; i++) {
              float percentage = (float) i / 30;
              progress[i] = (int) (seek.getMax() * percentage);
              // Each step edits a clone through the bar's own listener, leaving xmp untouched.
              XMPInterface xmpClone = xmp.clone();
              XMPRenderValueConverter converter = new XMPRenderValueConverter(xmpClone, true);
              converter.setNoLuminance(true);
              converter.setRenderLensCorrections(false);
              // Luminance (10) and color noise (11) previews keep luminance rendering; the other
              // options render without it.
              if (position != 10 && position != 11) {
                converter.setNoLuminance(true);
              } else {
                converter.setNoLuminance(false);
              }
              listener.onSetXMP(progress[i], xmpClone);
              data[i] = new SimplePreviewData(converter, name, seek.getValueString(progress[i]));
            }
            SimplePreviewsAdapter adapter = new SimplePreviewsAdapter(context, R.layout.simple_preview_cell, R.id.name, data);
            adapter.setPreview(currentBitmapGroup, exposureSetting);

            final GridView view = (GridView) LayoutInflater.from(context).inflate(R.layout.simple_preview_grid, null);
            view.setAdapter(adapter);
            builder.setView(view);

            final View title = LayoutInflater.from(context).inflate(R.layout.simple_preview_title, null);
            ((TextView) title.findViewById(R.id.title)).setText(name);
            title.findViewById(R.id.zoomPlus).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                zoomGrid(view, true);
                v.setEnabled(view.getNumColumns() > 2);
                title.findViewById(R.id.zoomMinus).setEnabled(true);
              }
            });
            title.findViewById(R.id.zoomMinus).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                zoomGrid(view, false);
                v.setEnabled(view.getNumColumns() < 10);
                title.findViewById(R.id.zoomPlus).setEnabled(true);
              }
            });

            builder.setCustomTitle(title);
            final Dialog dialog = builder.show();
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a cell writes its progress into xmp through the listener, then
                // re-renders with history and moves the slider.
                dialog.cancel();
                listener.updateXMP(progress[position]);
                updateXMPView(xmp, true);
                updateSimpleSlider(xmp);
              }
            });

            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

          }
        });

        LinearLayout layout = (LinearLayout) findViewById(R.id.simpleEditPreviewImages);
        layout.removeAllViews();
        // Tiles fill the strip's inner width with a 4:3 height; count is how many fit the strip's
        // height, and 0 before layout.
        int sizeX = layout.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight();
        int sizeY = (int) (sizeX * 0.75);
        int count = sizeY > 0 ? layout.getHeight() / sizeY : 0;

        BitmapGroup small = currentBitmapGroup.copyAndScale(SIMPLE_PREVIEWS_BITMAP_SIZE, 2);
        for (int i = 0; i < count; i++) {
          // Tiles spread from progress 0 to the bar's max: three tiles on a 200 bar use 0, 100 and
          // 200. With a single tile 0/0 gives NaN, which casts to 0.
          float percentage = (float) i / (count - 1);
          final int progress = (int) (seek.getMax() * percentage);
          ExtendedImageView iv = new ExtendedImageView(context);
          iv.setImageBitmapGroup(small, false);
          iv.forceXMPRendering();
          iv.setViewType(1);
          iv.setXmpExposurePreview(exposureSetting);
          iv.setLayoutParams(new LinearLayout.LayoutParams(sizeX, sizeY));
          final XMPInterface xmpClone = xmp.clone();
          final onEditListener listener = (onEditListener) seek.getOnSeekBarChangeListener();
          listener.onSetXMP(progress, xmpClone);
          // Tapping a tile writes that tile's progress into the real xmp through the listener
          // before the view refreshes.
          iv.setOnClickListener(new OnSimplePreviewChoosen() {
            @Override
            public XMPInterface getXMP() {
              listener.updateXMP(progress);
              return xmp;
            }
          });
          XMPRenderValueConverter converter = new XMPRenderValueConverter(xmpClone, true);
          converter.setNoLuminance(true);
          converter.setRenderLensCorrections(false);
          if (position != 10 && position != 11) {
            converter.setNoLuminance(true);
          } else {
            converter.setNoLuminance(false);
          }
          iv.setXMP(converter);
          layout.addView(iv);
        }
      }
    };
    if (currentBitmapGroup != null) {
      onBitmapUpdate.run();
    }
  }

  /**
   * Zooming in removes a column so cells grow; zooming out adds one.
   */
  private void zoomGrid(GridView view, boolean zoomIn) {
    int count = view.getNumColumns();
    if (zoomIn) {
      count--;
    } else {
      count++;
    }
    view.setNumColumns(count);
  }

  /**
   * Opens, refreshes or closes a simple option. Choosing the open option again, or a programmatic
   * call with -1, closes it: slider and previews hide and the sidebar returns when enabled. A
   * programmatic call for the open option refreshes its slider. Another option hides the list,
   * shows the slider and builds its previews.
   */
  private void setSimpleSetting(final int position, SimpleEditAdapter adapter, final XMPInterface xmp, boolean fromUser) {
    ButtonSeekBar seekBar = (ButtonSeekBar) findViewById(R.id.simpleEditSlider);
    View list = findViewById(R.id.developList);
    View previews = findViewById(R.id.simpleEditPreviews);
    if (position == simpleSetting) {
      if (!fromUser && position != -1) {
        updateSimpleSlider(xmp);
      } else {
        simpleSetting = -1;
        adapter.setSelected(-1);
        seekBar.setVisibility(View.INVISIBLE);
        if (preferences.getBoolean("developSidebar", true)) {
          list.setVisibility(View.VISIBLE);
        }
        previews.setVisibility(View.GONE);
      }
    } else {
      seekBar.setVisibility(View.VISIBLE);
      list.setVisibility(View.GONE);
      previews.setVisibility(View.VISIBLE);
      adapter.setSelected(position);
      simpleSetting = position;
      updateSimpleSlider(xmp);
      prepareSimplePreviews(xmp, seekBar, position);
    }
  }

  /**
   * Reconfigures the single simple slider for the open option through the same setters the normal
   * panels use; -1 and unknown positions leave it unchanged.
   */
  private void updateSimpleSlider(XMPInterface xmp) {
    int position = simpleSetting;
    ButtonSeekBar seekBar = (ButtonSeekBar) findViewById(R.id.simpleEditSlider);
    if (position == 0) {
      // whitebalance
      setWhitebalance(xmp, seekBar);
    } else if (position == 1) {
      // tint
      setTint(xmp, seekBar);
    } else if (position == 2) {
      // exposure
      setExposure(xmp, seekBar);
    } else if (position == 3) {
      // contrast
      setContrast(xmp, seekBar);
    } else if (position == 4) {
      // clarity
      setClarity(xmp, seekBar);
    } else if (position == 5) {
      // sharpness
      setSharpness(xmp, seekBar);
    } else if (position == 6) {
      // lights
      setLights(xmp, seekBar);
    } else if (position == 7) {
      // shadows
      setShadows(xmp, seekBar);
    } else if (position == 8) {
      // saturation
      setSaturation(xmp, seekBar);
    } else if (position == 9) {
      // vibrance
      setVibrance(xmp, seekBar);
    } else if (position == 10) {
      // luminance
      setLuminance(xmp, seekBar);
    } else if (position == 11) {
      // color noise
      xmp.setColorNoiseMode(2);
      setColorNoise(xmp, seekBar);
    }
  }
			
	/**
	 * Makes xmp the editor's XMP and binds the controls to it. xmpIn is null only for a freshly
	 * read image, which resets the whitebalance preset list. Template, size and comparison
	 * controls are shared; the simple branch fills the option list, while the normal branch builds
	 * the panels and their listeners.
	 */
	private void xmpSettings(XMPInterface xmpIn, final XMPInterface xmp) {
		Log.d("history pos", "" + xmpHistoryPosition);
		currentXMP = xmp;
		setPreviewToXMP(xmp);
		updateHistoryButtons();

		View loadDb1 = findViewById(R.id.xmpEdit).findViewById(R.id.xmpLoadDb);
		View loadDb2 = findViewById(R.id.xmpSimpleEdit).findViewById(R.id.xmpLoadDb);
		
		// The same template loader serves both layouts; a loaded template becomes a history entry
		// and reloads the panels.
		View.OnClickListener listener = new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				XMPTemplates.loadXMPDialog(context, xmp, currentBitmapGroup, new XMPTemplates.XMPLoadedCallback() {
					@Override
					public void onXMPLoaded(XMPInterface xmp, DatabaseObject o) {
						addToHistory(xmp);
						showXMPSettings(xmp);						
					}					
				});
			}
		};
		
		loadDb1.setOnClickListener(listener);
		loadDb2.setOnClickListener(listener);

		View saveDb1 = findViewById(R.id.xmpEdit).findViewById(R.id.xmpSaveDb);
		View saveDb2 = findViewById(R.id.xmpSimpleEdit).findViewById(R.id.xmpSaveDb);
		
		saveDb1.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				XMPTemplates.saveXMPDialog(context, xmp);
			}
		});

		saveDb2.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				XMPTemplates.saveXMPDialog(context, xmp);
			}
		});
		
		// The size button cycles the panel weight through setSize(true).
		View toggleSize = findViewById(R.id.xmpToggleSize);
		toggleSize.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Develop.this.setSize(true);
			}
		});
		
		// Comparison buttons are rebound for this XMP in both layouts.
		setXmpRenderingPreview();
		
		View xmpEdit = findViewById(R.id.xmpEdit);
		View xmpSimple = findViewById(R.id.xmpSimpleEdit);
		View xmpSimpleControls = findViewById(R.id.simpleEditControls);
		View xmpPreviews = findViewById(R.id.simpleEditPreviews);
		
		if (mode == MODE_SIMPLE) {
			xmpEdit.setVisibility(View.GONE);
			xmpSimple.setVisibility(View.VISIBLE);
			xmpSimpleControls.setVisibility(View.VISIBLE);
			xmpSettingsSimple(xmp);

		} else {
			xmpPreviews.setVisibility(View.GONE);

			xmpEdit.setVisibility(View.VISIBLE);
			xmpSimple.setVisibility(View.GONE);
			xmpSimpleControls.setVisibility(View.GONE);

			View basics = createBasicAdjustmentsView(xmp);			

			// Panels are put back into the stored order each time the normal layout is built.
			enableDragging();
			
			FrameLayout xmpBasics = (FrameLayout) findViewById(R.id.xmpBasics);
			xmpBasics.removeAllViews();
			xmpBasics.addView(basics);

			updateCurves();
			updateColors(xmp);

			updateWhitebalanceState(false);

			// Layers are rebuilt without an extra render, since setPreviewToXMP already rendered
			// this XMP.
			showLayers(xmp, false, null);
			
			// Sync copies the current XMP to each other selected file right away, independent of
			// auto sync.
			Button b = (Button) findViewById(R.id.xmpSyncFiles);
			b.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	if (multiSelect) {
						for (int i = 0; i < selected.length; i++) {
							if (selected[i] && i != currentPos) {			    			
								XMPInterface.saveTo(currentXMP, getFile(i));
								invalidatePreview(i, true);
				    		}
			    		}
			    	}
			    }
			});
			
			// Automatic CA and luminance quality store the chosen index, re-render and repeat the
			// change on the selection.
			Spinner automaticCa = (Spinner) findViewById(R.id.xmpAutomaticCa);
			// The listener is removed while the stored value is selected and attached afterwards.
			automaticCa.setOnItemSelectedListener(null);
			automaticCa.setSelection(xmp.getAutomaticCaMode());
			automaticCa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						final int arg2, long arg3) {
					xmp.setAutomaticCaMode(arg2);
					updateXMPView(xmp, true);
					forAllSelectedFiles(new XMPCallback() {
						@Override
						public void runOperation(XMPInterface xmp) {
							xmp.setAutomaticCaMode(arg2);
						}
					});
				}

				public void onNothingSelected(AdapterView<?> arg0) { }
			});

			Spinner luminanceQuality = (Spinner) findViewById(R.id.xmpLuminanceQuality);
			luminanceQuality.setOnItemSelectedListener(null);
			luminanceQuality.setSelection(xmp.getLuminanceMode());
			luminanceQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						final int arg2, long arg3) {
					xmp.setLuminanceMode(arg2);
					updateXMPView(xmp, true);
					forAllSelectedFiles(new XMPCallback() {
						@Override
						public void runOperation(XMPInterface xmp) {
							xmp.setLuminanceMode(arg2);
						}
					});
				}
				public void onNothingSelected(AdapterView<?> arg0) { }
			});

			CheckBox invert = (CheckBox) findViewById(R.id.xmpInvertColors);
			// The old listener is removed and the state set before the new listener is attached, so
			// neither fires for the loaded value.
			invert.setOnCheckedChangeListener(null);
			invert.setChecked(xmp.getInvertColors());
			invert.setOnCheckedChangeListener(new onEditCheckedChangeListener() {				
				@Override
				public void onSetXMP(XMPInterface xmp, boolean isChecked) {
					xmp.setInvertColors(isChecked);
				}
			});

			luminanceQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						final int arg2, long arg3) {
					xmp.setLuminanceMode(arg2);
					updateXMPView(xmp, true);
					forAllSelectedFiles(new XMPCallback() {
						@Override
						public void runOperation(XMPInterface xmp) {
							xmp.setLuminanceMode(arg2);
						}
					});
				}
				public void onNothingSelected(AdapterView<?> arg0) { }
			});
			
			CheckBox lensProfile = (CheckBox) findViewById(R.id.xmpLensProfile);
			lensProfile.setOnCheckedChangeListener(null);
			// The lens profile state is set with the listener detached; the listener then switches
			// the lens slider groups together with the setting.
			setLensProfile(xmp);
			lensProfile.setOnCheckedChangeListener(new onEditCheckedChangeListener() {				
				@Override
				public void onSetXMP(XMPInterface xmp, boolean isChecked) {
					setLensStatus(isChecked);
					xmp.setUseLensProfile(isChecked);					
				}
			});

			View chooseLens = findViewById(R.id.chooseLens);
			chooseLens.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					chooseLens();
				}
			});
			// Choosing a lens needs camera data from the XMP.
			findViewById(R.id.chooseLens).setEnabled(xmp.hasCameraInfo());
			setLensStatus(lensProfile.isChecked());
			
			Button b1 = (Button) findViewById(R.id.xmpAutoAdjust);
			b1.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			        autoEnhance(xmp);
			    }
			});

			// Load last is enabled only after saveCurrentXMP has stored a previous XMP text.
			Button b2 = (Button) findViewById(R.id.xmpLoadLast);
			b2.setEnabled(preferences.contains("lastXMPData"));

			b2.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	// Loads the stored text into this XMP, records it twice through history and
			    	// the render, then reloads the panels.
			    	xmp.fromXMPString(preferences.getString("lastXMPData", ""));

			    	addToHistory(xmp);
			        updateXMPView();
			        showXMPSettings(xmp);
			    }
			});

			CheckBox autoSync = (CheckBox) findViewById(R.id.xmpAutoSync);
			autoSync.setChecked(isAutoSyncEnabled());
			autoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    public void onCheckedChanged(CompoundButton buttonView,
			    					boolean isChecked) {
			    	
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpAutoSync", isChecked);
			    	e.commit();
			    }
			});

			// The curves button toggles the curves dialog for the global XMP.
			View v = findViewById(R.id.xmpCurves);
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			    	showCurves(xmp);
				}
			});
			
			// Each section header flips its own visibility preference; showXmpFragments then
			// applies all of them.
			v = findViewById(R.id.xmpColors);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpShowColors", !preferences.getBoolean("xmpShowColors", false));
			    	e.commit();

					showXmpFragments();
				}
			});
			
			v = findViewById(R.id.xmpShowBasics);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpShowBasics", !preferences.getBoolean("xmpShowBasics", true));
			    	e.commit();

					showXmpFragments();
				}
			});
			
			v = findViewById(R.id.xmpShowDetail);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpShowDetail", !preferences.getBoolean("xmpShowDetail", true));
			    	e.commit();

					showXmpFragments();
				}
			});
			
			v = findViewById(R.id.xmpShowLens);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpShowLens", !preferences.getBoolean("xmpShowLens", false));
			    	e.commit();

					showXmpFragments();
				}
			});
			
			v = findViewById(R.id.xmpShowEffects);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpShowEffects", !preferences.getBoolean("xmpShowEffects", false));
			    	e.commit();

					showXmpFragments();
				}
			});
			
			v = findViewById(R.id.xmpShowLayers);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpShowLayers", !preferences.getBoolean("xmpShowLayers", false));
			    	e.commit();

					showXmpFragments();
				}
			});
			
			v = findViewById(R.id.xmpShowRedEye);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpShowRedEye", !preferences.getBoolean("xmpShowRedEye", false));
			    	e.commit();

					showXmpFragments();
				}
			});

			// Automatic red-eye runs eye detection on the current image.
			Button b3 = (Button) findViewById(R.id.xmpAutoRedEye);
			b3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					autoRedEyeReduction();
				}
			});
			
			// Clearing the red-eye positions re-renders and re-enables automatic detection.
			Button b4 = (Button) findViewById(R.id.xmpRedEyeReset);
			b4.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					currentXMP.setRedEyePositions(null);
					updateXMPView(currentXMP, true);
					updateRedEyeStatus();
				}
			});

			// After the listeners are set, the panel shows the red-eye count, applies section
			// visibility and restores the last color tab.
			updateRedEyeStatus();			
			showXmpFragments();
			showColors(xmp, lastColorMode);

			final ButtonSeekBar seekGrainAmount = (ButtonSeekBar) findViewById(R.id.xmpGrainAmount);
			seekGrainAmount.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekGrainAmount.setDefaultValue(0);
			TextView tv = (TextView) findViewById(R.id.xmpGrainAmountText);
			// Controls built without a bound object act on whatever currentXMP is when they fire.
			tv.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setGrainAmount(0);
					seekGrainAmount.setToDefault();
				}
			});

			seekGrainAmount.setProgress(xmp.getGrainAmount());
			seekGrainAmount.setOnSeekBarChangeListener(new onEditListener() {			
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setGrainAmount(progress);
				}
			});
			
			final ButtonSeekBar seekGrainSize = (ButtonSeekBar) findViewById(R.id.xmpGrainSize);
			seekGrainSize.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekGrainSize.setDefaultValue(25);
			seekGrainSize.setParent(seekGrainAmount, 0);
			seekGrainSize.setCorrectValue(25);
			TextView tv1 = (TextView) findViewById(R.id.xmpGrainSizeText);
			tv1.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setGrainSize(25);
					seekGrainSize.setToDefault();
				}
			});

			seekGrainSize.setProgress(xmp.getGrainSize());
			seekGrainSize.setOnSeekBarChangeListener(new onEditListener() {			
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setGrainSize(progress);
				}
			});

			// Sharpness reset uses the XMP's own default value rather than a fixed number.
			final ButtonSeekBar seekSharpness = (ButtonSeekBar) findViewById(R.id.xmpSharpness);
			setSharpness(xmp, seekSharpness);
			TextView tv2 = (TextView) findViewById(R.id.xmpSharpnessText);
			tv2.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setSharpness(xIn.getSharpnessDefaultValue());
					seekSharpness.setToDefault();
				}
			});

			final ButtonSeekBar seekSharpenRadius = (ButtonSeekBar) findViewById(R.id.xmpSharpenRadius);
			seekSharpenRadius.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekSharpenRadius.setDefaultValue(50);
			seekSharpenRadius.setValueFactor(100f);
			seekSharpenRadius.setParent(seekSharpness, 0);
			seekSharpenRadius.setCorrectValue(100);

			TextView tv3 = (TextView) findViewById(R.id.xmpSharpenRadiusText);
			tv3.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setSharpenRadius(1f);
					seekSharpenRadius.setToDefault();
				}
			});

			// Sharpen radius is shown as progress = radius x 100 - 50: radius 1 gives the default
			// 50, and radius 0.5 gives 0.
			seekSharpenRadius.setProgress((int)(xmp.getSharpenRadius() * 100f) - 50);
			// These listeners pass render flags 0 to the quick preview instead of the default 6.
			seekSharpenRadius.setOnSeekBarChangeListener(new onEditListener(0) {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setSharpenRadius((progress + 50) / 100f);
				}
			});

			final ButtonSeekBar seekPerspectiveVertical = 
					(ButtonSeekBar) findViewById(R.id.xmpPerspectiveVertical);
			seekPerspectiveVertical.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekPerspectiveVertical.setDefaultValue(100);
			seekPerspectiveVertical.setLivePreviewAdjustment(xmp);

			TextView tv4 = (TextView) findViewById(R.id.xmpPerspectiveVerticalText);
			tv4.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setPerspectiveVertical(0);
					seekPerspectiveVertical.setToDefault();
				}
			});

			// Perspective corrections are stored shifted by 100, so 0 sits at the default 100.
			seekPerspectiveVertical.setProgress(xmp.getPerspectiveVertical() + 100);
			seekPerspectiveVertical.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setPerspectiveVertical(progress - 100);
				}
			});

			final ButtonSeekBar seekPerspectiveHorizontal = 
					(ButtonSeekBar) findViewById(R.id.xmpPerspectiveHorizontal);
			seekPerspectiveHorizontal.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekPerspectiveHorizontal.setDefaultValue(100);
			seekPerspectiveHorizontal.setLivePreviewAdjustment(xmp);

			TextView tv5 = (TextView) findViewById(R.id.xmpPerspectiveHorizontalText);
			tv5.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setPerspectiveHorizontal(0);
					seekPerspectiveHorizontal.setToDefault();
				}
			});

			seekPerspectiveHorizontal.setProgress(xmp.getPerspectiveHorizontal() + 100);
			seekPerspectiveHorizontal.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setPerspectiveHorizontal(progress - 100);
				}
			});

			final ButtonSeekBar seekChromaticRed = 
					(ButtonSeekBar) findViewById(R.id.xmpChromaticRed);
			seekChromaticRed.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_RED_CYAN);
			seekChromaticRed.setDefaultValue(100);

			TextView tv6 = (TextView) findViewById(R.id.xmpChromaticRedText);
			tv6.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLensChromaticRed(0);
					seekChromaticRed.setToDefault();
				}
			});

			// Chromatic aberration sliders use the same offset of 100.
			seekChromaticRed.setProgress(xmp.getLensChromaticRed() + 100);
			seekChromaticRed.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setLensChromaticRed(progress - 100);
				}
			});

			final ButtonSeekBar seekChromaticBlue = 
					(ButtonSeekBar) findViewById(R.id.xmpChromaticBlue);
			seekChromaticBlue.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_BLUE_YELLOW);
			seekChromaticBlue.setDefaultValue(100);

			TextView tv7 = (TextView) findViewById(R.id.xmpChromaticBlueText);
			tv7.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLensChromaticBlue(0);
					seekChromaticBlue.setToDefault();
				}
			});

			seekChromaticBlue.setProgress(xmp.getLensChromaticBlue() + 100);
			seekChromaticBlue.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setLensChromaticBlue(progress - 100);
				}
			});


			final ButtonSeekBar seekLensProfileVignetting = 
					(ButtonSeekBar) findViewById(R.id.xmpLensProfileVignetting);
			seekLensProfileVignetting.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekLensProfileVignetting.setDefaultValue(100);
			seekLensProfileVignetting.setCorrectValue(100);
			TextView tv8 = (TextView) findViewById(R.id.xmpLensProfileVignettingText);
			tv8.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLensProfileVignettingScale(100);
					seekLensProfileVignetting.setToDefault();
				}
			});

			// Profile strength sliders map one to one, with 100 as default.
			seekLensProfileVignetting.setProgress(xmp.getLensProfileVignettingScale());
			seekLensProfileVignetting.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setLensProfileVignettingScale(progress);
				}
			});

			final ButtonSeekBar seekLensProfileCa = 
					(ButtonSeekBar) findViewById(R.id.xmpLensProfileCa);
			seekLensProfileCa.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekLensProfileCa.setDefaultValue(100);
			seekLensProfileCa.setCorrectValue(100);

			TextView tv9 = (TextView) findViewById(R.id.xmpLensProfileCaText);
			tv9.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLensProfileChromaticAberrationScale(100);
					seekLensProfileCa.setToDefault();
				}
			});

			seekLensProfileCa.setProgress(xmp.getLensProfileChromaticAberrationScale());
			seekLensProfileCa.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setLensProfileChromaticAberrationScale(progress);
				}
			});

			final ButtonSeekBar seekLensProfileDistortion = 
					(ButtonSeekBar) findViewById(R.id.xmpLensProfileDistortion);
			seekLensProfileDistortion.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekLensProfileDistortion.setDefaultValue(100);
			seekLensProfileDistortion.setLivePreviewAdjustment(xmp);
			seekLensProfileDistortion.setCorrectValue(100);

			TextView tv10 = (TextView) findViewById(R.id.xmpLensProfileDistortionText);
			tv10.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLensProfileDistortionScale(100);
					seekLensProfileDistortion.setToDefault();
				}
			});

			seekLensProfileDistortion.setProgress(xmp.getLensProfileDistortionScale());
			seekLensProfileDistortion.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setLensProfileDistortionScale(progress);
				}
			});

			final ButtonSeekBar seekLensDistortion = 
					(ButtonSeekBar) findViewById(R.id.xmpLensDistortion);
			seekLensDistortion.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekLensDistortion.setDefaultValue(100);
			seekLensDistortion.setLivePreviewAdjustment(xmp);

			TextView tv11 = (TextView) findViewById(R.id.xmpLensDistortionText);
			tv11.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLensDistortion(0);
					seekLensDistortion.setToDefault();
				}
			});

			seekLensDistortion.setProgress(xmp.getLensDistortion() + 100);
			seekLensDistortion.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setLensDistortion(progress - 100);
				}
			});

			final ButtonSeekBar seekPerspectiveScale = (ButtonSeekBar) findViewById(R.id.xmpPerspectiveScale);
			seekPerspectiveScale.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekPerspectiveScale.setDefaultValue(50);
			seekPerspectiveScale.setCorrectValue(100);
			// The label shows (progress + 50) / 100, so the default progress 50 reads 1.0 and
			// matches the stored scale 100.
			seekPerspectiveScale.setOnCurrentValueCalculator(new ButtonSeekBar.OnCurrentValueCalculator() {
				@Override
				public String getCurrentValue(int progress) {
					return String.valueOf((progress + 50) / 100d);
				}				
			});

			TextView tv12 = (TextView) findViewById(R.id.xmpPerspectiveScaleText);
			tv12.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setPerspectiveScale(100);
					seekPerspectiveScale.setToDefault();
				}
			});

			seekPerspectiveScale.setLivePreviewAdjustment(xmp);
			// Stored scale = progress + 50, so 100 sits at 50.
			seekPerspectiveScale.setProgress(xmp.getPerspectiveScale() - 50);
			seekPerspectiveScale.setOnSeekBarChangeListener(new onEditListener() {			
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setPerspectiveScale(progress + 50);
				}
			});

			final ButtonSeekBar seekVignetteAmount = (ButtonSeekBar) findViewById(R.id.xmpVignetteAmount);
			seekVignetteAmount.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekVignetteAmount.setDefaultValue(100); 
			// Vignette amount is shifted by 100; the midpoint below maps one to one with 50 as
			// default.
			seekVignetteAmount.setProgress(xmp.getVignetteAmount() + 100);
			TextView tv13 = (TextView) findViewById(R.id.xmpVignetteAmountText);
			tv13.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setVignetteAmount(0);
					seekVignetteAmount.setToDefault();
				}
			});

			seekVignetteAmount.setOnSeekBarChangeListener(new onEditListener() {			
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setVignetteAmount(progress - 100);
				}
			});


			final ButtonSeekBar seekVignetteMidpoint = (ButtonSeekBar) findViewById(R.id.xmpVignetteMidpoint);
			seekVignetteMidpoint.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			TextView tv14 = (TextView) findViewById(R.id.xmpVignetteMidpointText);
			tv14.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setVignetteMidpoint(50);
					seekVignetteMidpoint.setToDefault();
				}
			});

			seekVignetteMidpoint.setDefaultValue(50);
			seekVignetteMidpoint.setParent(seekVignetteAmount, seekVignetteAmount.getDefaultValue());
			seekVignetteMidpoint.setProgress(xmp.getVignetteMidpoint());
			seekVignetteMidpoint.setOnSeekBarChangeListener(new onEditListener() {			
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setVignetteMidpoint(progress);
				}
			});

			final ButtonSeekBar seekWhitebalance = (ButtonSeekBar) findViewById(R.id.xmpWhitebalance);
			setWhitebalance(xmp, seekWhitebalance);
			TextView tv15 = (TextView) findViewById(R.id.xmpWhitebalanceText);
			tv15.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					// Resetting uses the defaults of the XMP this panel was built for, in raw or
					// converted units depending on hasRawWhitebalance.
					xIn.setWhitebalance(xmp.getDefaultWhitebalance(), xmp.hasRawWhitebalance());
					seekWhitebalance.setToDefault();

					updateWhitebalanceState(true);
				}				
			});

			final ButtonSeekBar seekTint = (ButtonSeekBar) findViewById(R.id.xmpTint);
			setTint(xmp, seekTint);
			TextView tv16 = (TextView) findViewById(R.id.xmpTintText);
			tv16.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setTint(xmp.getDefaultTint(), xmp.hasRawWhitebalance());
					seekTint.setToDefault();

					updateWhitebalanceState(true);
				}
			});

			ImageButton wbPicker = (ImageButton) findViewById(R.id.xmpWhitebalancePick);
			wbPicker.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Toast.makeText(context, R.string.pickWb, Toast.LENGTH_LONG).show();
					// The picked color is turned into whitebalance and tint values, scaled by 1000
					// and 150 and stored as converted values; the bars and the selection then
					// follow.
					mainImage.enablePicking(200, new ExtendedImageView.onPickedListener() {
						@Override
						public void onPicked(int[] rgb, float normalizedX, float normalizedY) {
							if (rgb != null) {
								double[] values = XMPRenderer.findWbValues(rgb);
								xmp.setWhitebalance((int) (values[0] * 1000), false);
								xmp.setTint((int) (values[1] * 150), false);
								updateXMPView(xmp, true);
								
								updateWhitebalanceSliders(xmp, false);
							}
						}
					});
				}
			});

			ImageButton wbPickerRaw = (ImageButton) findViewById(R.id.xmpWhitebalancePickRaw);
			wbPickerRaw.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Toast.makeText(context, R.string.pickWb, Toast.LENGTH_LONG).show();
					mainImage.enablePicking(200, new ExtendedImageView.onPickedListener() {
						@Override
						public void onPicked(int[] rgb, float normalizedX, float normalizedY) {
							if (rgb != null) {
								// For raw files the picked RGB is converted to raw temperature and
								// tint values.
								int[] val = xmp.getWhitebalanceRaw().rgbToValues(rgb[0], rgb[1], rgb[2]);
								xmp.setWhitebalance(val[0], true);
								xmp.setTint(val[1], true);
								updateXMPView(xmp, true);
								
								updateWhitebalanceSliders(xmp, false);
								updateWhitebalanceState(true);
							}
						}
					});
				}
			});
			
			ImageButton autoWb = (ImageButton) findViewById(R.id.xmpWhitebalanceAuto);
			// Auto whitebalance averages the displayed bitmap and stores converted values; a null
			// average leaves the settings unchanged.
			autoWb.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xmp) {
					int[] colors = XMPRenderer.getAverage(mainImage.getBitmap());

					if (colors != null) {
						double[] awb = XMPRenderer.findWbValues(colors);

						xmp.setWhitebalance((int) (awb[0] * 1000), false);
						xmp.setTint((int) (awb[1] * 150), false);

						updateWhitebalanceSliders(xmp, false);
					}					
				}
			});

			ImageButton camWb = (ImageButton) findViewById(R.id.xmpWhitebalanceAsShot);
			// As shot restores the file's whitebalance; updateWhitebalanceSliders with reset then
			// resets the selected files too.
			camWb.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xmp) {
					xmp.resetWhitebalance(true);
					updateWhitebalanceSliders(xmp, true);
				}
			});
			
			View wbRaw = findViewById(R.id.whitebalanceRaw);
			View wbJpeg = findViewById(R.id.whitebalanceJpg);
			findViewById(R.id.whitebalanceReady).setVisibility(View.VISIBLE);
			findViewById(R.id.whitebalanceLoading).setVisibility(View.INVISIBLE);

			// Raw files get the temperature controls, other files the converted ones.
			if (!xmp.hasRawWhitebalance()) {
				wbRaw.setVisibility(View.GONE);
				wbJpeg.setVisibility(View.VISIBLE);  					
			} else {
				wbRaw.setVisibility(View.VISIBLE);
				wbJpeg.setVisibility(View.GONE);
			}
			
			Spinner wbList = (Spinner) findViewById(R.id.xmpWhitebalanceList);
			// A new image starts at entry 0, which changes nothing; an XMP passed back in from
			// undo, history or templates keeps the shown entry.
			if (xmpIn == null) wbList.setSelection(0);

			wbList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					if (pos == 1) { // As shot
						xmp.resetWhitebalance(true);
					} else if (pos == 2) { // Auto
						int[] colors = XMPRenderer.getAverage(mainImage.getBitmap());

						if (colors != null) {
							int[] awb = xmp.getWhitebalanceRaw().rgbToValues(colors[0],
									colors[1], colors[2]);
							Log.d("auto wb", awb[0] + "," + awb[1]);
							xmp.setWhitebalance(awb[0], true);
							xmp.setTint(awb[1], true);
						}

					} else if (pos == 3) {
						// Entries 3 to 8 each store a fixed raw temperature and tint pair.
						xmp.setWhitebalance(5500, true);
						xmp.setTint(10, true);

					} else if (pos == 4) {
						xmp.setWhitebalance(6500, true);
						xmp.setTint(10, true);

					} else if (pos == 5) {
						xmp.setWhitebalance(7500, true);
						xmp.setTint(10, true);

					} else if (pos == 6) {
						xmp.setWhitebalance(2850, true);
						xmp.setTint(5, true);

					} else if (pos == 7) {
						xmp.setWhitebalance(4000, true);
						xmp.setTint(30, true);

					} else if (pos == 8) {
						xmp.setWhitebalance(5500, true);
						xmp.setTint(0, true);

					}

					// Entry 0 does nothing; other entries re-render, and only As shot resets the
					// selection's whitebalance while the rest copy the new values.
					if (pos != 0) {
						updateXMPView(xmp, true);
						updateWhitebalanceState(true);
						updateWhitebalanceSliders(xmp, pos == 1);
					}
				}				

				public void onNothingSelected(AdapterView<?> arg0) { }
			});

			final ButtonSeekBar seekLuminance = (ButtonSeekBar) findViewById(R.id.xmpLuminance);
			setLuminance(xmp, seekLuminance);
			TextView tv17 = (TextView) findViewById(R.id.xmpLuminanceText);
			tv17.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLuminance(0);
					seekLuminance.setToDefault();
				}
			});

			final ButtonSeekBar seekColorNoise = (ButtonSeekBar) findViewById(R.id.xmpColorNoise);
			setColorNoise(xmp, seekColorNoise);
			TextView tv18 = (TextView) findViewById(R.id.xmpColorNoiseText);
			tv18.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.removeColorNoiseReduction();
					seekColorNoise.setToDefault();
				}
			});

			Spinner spinner = (Spinner) findViewById(R.id.xmpPreviewQuality);

			final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);			
			int previewQuality = p.getInt("xmpPreviewQuality", 
					XMP_DEFAULT_PREVIEW_QUALITY);
			spinner.setSelection(previewQuality);
			// A new quality is stored and applied to the main image at once.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					SharedPreferences.Editor e = p.edit();
					e.putInt("xmpPreviewQuality", arg2);
					e.commit();

					setXMPPreviewQuality(arg2);
				}				

				@Override
				public void onNothingSelected(AdapterView<?> arg0) { }				
			});
		}
	}


	/**
	 * The box is checked only when profile use is on and a profile exists, and disabled without a
	 * profile.
	 */
	private void setLensProfile(XMPInterface xmp) {
		CheckBox lensProfile = (CheckBox) findViewById(R.id.xmpLensProfile);
		lensProfile.setChecked(xmp.getUseLensProfile() && xmp.hasLensProfile());
		lensProfile.setEnabled(xmp.hasLensProfile());


		TextView lensInfo = (TextView) findViewById(R.id.xmpLensProfileInfo);
		if (xmp.hasLensProfile()) {
			lensInfo.setText(R.string.xmpLensProfileFound);
		} else {
			lensInfo.setText(R.string.xmpLensProfileNotFound);
		}
	}

	/**
	 * Sharpness maps one to one on a bar up to 150, with the XMP's own default value as default
	 * and correct value.
	 */
	private void setSharpness(final XMPInterface xmp, ButtonSeekBar seekSharpness) {
		seekSharpness.reset();
		seekSharpness.setMax(150);
		seekSharpness.setBackgroundGradient(ButtonSeekBar.GRADIENT_LOW_TO_HIGH_CONTRAST);
		seekSharpness.setDefaultValue(xmp.getSharpnessDefaultValue());
		seekSharpness.setCorrectValue(xmp.getSharpnessDefaultValue());
		seekSharpness.setProgress(xmp.getSharpness());
		seekSharpness.setOnSeekBarChangeListener(new onEditListener(0) {
			@Override
			public void onSetXMP(int progress, XMPInterface xIn) {
				xIn.setSharpness(progress);
			}
		});
	}

	/**
	 * Color noise maps one to one on a bar up to 200 with value factor 2 and the XMP's own
	 * default.
	 */
	private void setColorNoise(final XMPInterface xmp, ButtonSeekBar seekColorNoise) {
		seekColorNoise.reset();
		seekColorNoise.setMax(200);
		seekColorNoise.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
		seekColorNoise.setDefaultValue(xmp.getColorNoiseDefaultValue());
		seekColorNoise.setCorrectValue(xmp.getColorNoiseDefaultValue());
		seekColorNoise.setProgress(xmp.getColorNoiseReduction());
		seekColorNoise.setValueFactor(2f);
		seekColorNoise.setOnSeekBarChangeListener(new onEditListener(0) {
			@Override
			public void onSetXMP(int progress, XMPInterface xIn) {
				xIn.setColorNoiseReduction(progress);
			}
		});
	}

	/**
	 * Luminance noise maps one to one on a bar up to 200 with value factor 2 and 0 as default.
	 */
	private void setLuminance(final XMPInterface xmp, ButtonSeekBar seekLuminance) {
		seekLuminance.reset();
		seekLuminance.setMax(200);
		seekLuminance.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
		seekLuminance.setDefaultValue(0);
		seekLuminance.setProgress(xmp.getLuminance());
		seekLuminance.setValueFactor(2f);
		seekLuminance.setOnSeekBarChangeListener(new onEditListener(0) {
			@Override
			public void onSetXMP(int progress, XMPInterface xIn) {
				xIn.setLuminance(progress);
			}
		});
	}

	/**
	 * Tint from -150 to 150 on a 300 bar. Writes use raw mode whenever currentXMP has raw
	 * whitebalance at the time the bar moves.
	 */
	private void setTint(final XMPInterface xmp, ButtonSeekBar seekTint) {
		seekTint.reset();
		seekTint.setMax(300);
		seekTint.setBackgroundGradient(ButtonSeekBar.GRADIENT_WHITEBALANCE_TINT);
		// tint is shown with an offset of 150 on the bar
		seekTint.setDefaultValue(xmp.getDefaultTint() + 150);
		seekTint.setCorrectValue(xmp.getDefaultTint());
		seekTint.setProgress(xmp.getTint() + 150);
		seekTint.setDrawCurrentValue(true);
		seekTint.setOnSeekBarChangeListener(new onEditListener() {
			@Override
			public void onSetXMP(int progress, XMPInterface xIn) {
				xIn.setTint(progress - 150, currentXMP.hasRawWhitebalance());
				updateWhitebalanceState(true);
			}
		});
	}


	/**
	 * One 2000-step bar serves both scales. Raw files map temperature through
	 * barWhitebalanceToTemp and show the kelvin value; converted values from -1000 to 1000 are
	 * shifted by 1000. The listener picks the scale from currentXMP when the bar moves.
	 */
	private void setWhitebalance(final XMPInterface xmp, ButtonSeekBar seekWhitebalance) {
		seekWhitebalance.reset();
		// max is same for converted and uncoverted whitebalance
		seekWhitebalance.setMax(2000);
		seekWhitebalance.setBackgroundGradient(ButtonSeekBar.GRADIENT_WHITEBALANCE);
		if (xmp.hasRawWhitebalance()) {
			// show raw whitebalance
			seekWhitebalance.setDefaultValue(tempToBarWhitebalance(xmp.getDefaultWhitebalance()));
			seekWhitebalance.setProgress(tempToBarWhitebalance(xmp.getWhitebalance()));
			seekWhitebalance.setDrawCurrentValue(true);
			seekWhitebalance.setOnCurrentValueCalculator(new ButtonSeekBar.OnCurrentValueCalculator() {

				@Override
				public String getCurrentValue(int progress) {
					return barWhitebalanceToTemp(progress) + "K";
				}
			});
		} else {
			seekWhitebalance.setDefaultValue(xmp.getDefaultWhitebalance() + 1000);
			seekWhitebalance.setProgress(xmp.getWhitebalance() + 1000);
			seekWhitebalance.setDrawCurrentValue(true);
			seekWhitebalance.setOnCurrentValueCalculator(null);
		}
		seekWhitebalance.setOnSeekBarChangeListener(new onEditListener() {
			@Override
			public void onSetXMP(int progress, XMPInterface xIn) {

				if (currentXMP.hasRawWhitebalance()) {
					// set raw whitebalance
					xIn.setWhitebalance(barWhitebalanceToTemp(progress), true);
					updateWhitebalanceState(true);
				} else {
					// set converted whitebalance
					xIn.setWhitebalance(progress - 1000, false);
				}
			}
		});
		seekWhitebalance.setValueFactor(10f);
	}

	/** default panel order */
	private List<String> getDefaultPanelOrder() {
		// The names are in the same order as the drag ids in enableDragging, which tags panels by
		// index.
		return java.util.Arrays.asList("basics", "detail", "lens", "colors", "effects", "layers", "redEye", "curves");
	}

	/**
	 * Joins names with semicolons: basics and lens give basics;lens, and an empty list gives an
	 * empty string.
	 */
	private String convertPanelPreferences(List<String> names) {
		String str = "";
		for (String name : names) {
			if (!str.isEmpty()) {
				str += ";";
			}
			str += name;
		}
		return str;
	}

	/**
	 * Stored order with defaults missing from it appended: a stored lens;basics gives lens,
	 * basics, detail, colors, effects, layers, redEye, curves.
	 */
	private List<String> getPanelPreferences() {
		String names = preferences.getString("developPanelOrder", convertPanelPreferences(getDefaultPanelOrder()));
		List<String> list = new ArrayList<String>(Arrays.asList(names.split(";")));
		// we need to add new items
		for (String def : getDefaultPanelOrder()) {
			if (!list.contains(def)) {
				list.add(def);
			}
		}
		return list;
	}

	/**
	 * Stores the panels' tags in their current on-screen order.
	 */
	private void setPanelPreferences() {
		ViewGroup g = (ViewGroup) findViewById(R.id.xmpPanels);
		List<String> panels = new ArrayList<String>();
		for (int i = 0; i < g.getChildCount(); i++) {
			panels.add((String) g.getChildAt(i).getTag());
		}
		String str = convertPanelPreferences(panels);
		SharedPreferences.Editor e = preferences.edit();
		e.putString("developPanelOrder", str);
		e.commit();
	}

	/**
	 * Tags each panel with its name, installs the long-press and drag listeners, then empties the
	 * shared parent and re-adds the panels in the stored order. Stored names without a panel are
	 * skipped.
	 */
	private void enableDragging() {

		int[] ids = {
				R.id.xmpBasicsDrag,
				R.id.xmpDetailDrag,
				R.id.xmpLensDrag,
				R.id.xmpColorsDrag,
				R.id.xmpEffectsDrag,
				R.id.xmpLayersDrag,
				R.id.xmpRedEyeDrag,
				R.id.xmpCurvesDrag,
		};
		List<String> names = getDefaultPanelOrder();

		Map<String, View> views = new HashMap<String, View>();
		ViewGroup parent = null;
		int i = 0;
		for (int id : ids) {
			ViewGroup g = (ViewGroup) findViewById(id);
			g.getChildAt(0).setOnLongClickListener(orderViewsClickListener);
			g.setOnDragListener(orderViewsListener);

			LayoutTransition trans = new LayoutTransition();

			// Turning off the disappearing animation is attempted; a failure leaves the default
			// transition.
			try {
				trans.disableTransitionType(LayoutTransition.DISAPPEARING);
			} catch (Throwable e) {
			}
			g.setLayoutTransition(trans);
			g.setTag(names.get(i));

			parent = (ViewGroup) g.getParent();
			i++;
			views.put(names.get(i - 1), g);
		}
		// The panels share one parent, taken here from the last one in the loop.
		parent.removeAllViews();

		for (String name : getPanelPreferences()) {
			View view = views.get(name);
			if (view != null) {
				parent.addView(view);
			}
		}
	}

	/**
	 * Positions hold four floats per eye, so 8 values count as 2 eyes. Reset is enabled only with
	 * eyes stored and automatic detection only without.
	 */
	private void updateRedEyeStatus() {
		TextView tv = (TextView) findViewById(R.id.xmpRedEyeStatus);
		float[] pos = currentXMP.getRedEyePositions();
		int count = 0;
		if (pos != null) {
			count += pos.length / 4;
		}
		tv.setText(getString(R.string.xmpRedEyeStatus).replace("%1", "" + count));
		findViewById(R.id.xmpRedEyeReset).setEnabled(count > 0);
		findViewById(R.id.xmpAutoRedEye).setEnabled(!(count > 0));

	}

	/**
	 * Detects the eyes in a background thread and stores their positions in the xmp.
	 */
	protected void autoRedEyeReduction() {
		Log.d("redEye", "auto correct");
		// Nothing happens without a valid decoded image.
		if ((currentBitmapGroup != null) && currentBitmapGroup.isValid()) {
			final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.xmpRedEyeDetect), getString(R.string.xmpRedEyeDetectInfo), true, false);
			(new Thread() {
				public void run() {
					final ArrayList<RectF> eyes = EyeDetection.findEyes(currentBitmapGroup.getBitmap());
					currentXMP.setRedEyePositions(eyes);
					runOnUiThread(new Runnable() {
						public void run() {
							updateXMPView(currentXMP, true);
							updateRedEyeStatus();
							dialog.cancel();
						}
					});
				}
			}).start();
		}
	}

	private boolean isPreviewMode() {
		return findViewById(R.id.xmpPreviewGroup).getVisibility() == View.VISIBLE;
	}

	/**
	 * Decodes the current file with raw support and renders the XMP into a plain bitmap in the
	 * background, then shows it in preview mode. A failure during rendering shows the
	 * out-of-memory toast and closes the dialog.
	 */
	protected void generateRawPreview() {
		final ProgressDialog d = new ProgressDialog(this);
		d.setTitle(R.string.xmpShowPreview);
		d.setMessage(getString(R.string.xmpShowPreviewInfo));
		d.setCancelable(false);
		d.setIndeterminate(true);
		d.show();
		new Thread() {
			@Override
			public void run() {
				BitmapGroup bg = Decoder.decodeAndRotateImageWithRaw(Develop.this, currentFile, Decoder.SOURCE_DEVELOP, true, currentXMP);
				try {
					final Bitmap b = XMPRenderer.renderXMP(Develop.this, currentXMP, bg, exposureSetting, null, null);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showPreview(b);
							try {
								d.cancel();
							} catch (Throwable e) {
							}
						}
					});
				} catch (Throwable t) {
					t.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.outOfMemory, Toast.LENGTH_LONG).show();
							try {
								d.cancel();
							} catch (Throwable e) {
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Shows the bitmap without an XMP overlay, since it is already rendered, and swaps the edit
	 * panels for the preview group.
	 */
	private void showPreview(Bitmap b) {
		mainImage.setImageBitmap(b);
		mainImage.setXMP(null);
		findViewById(R.id.xmpEditGroup).setVisibility(View.GONE);
		findViewById(R.id.xmpPreviewGroup).setVisibility(View.VISIBLE);
		findViewById(R.id.xmpClosePreview).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closePreview();
			}
		});
	}

	/**
	 * Restores the decoded image with a live XMP overlay; outside preview mode nothing changes.
	 */
	private void closePreview() {
		if (isPreviewMode()) {
			// return
			findViewById(R.id.xmpEditGroup).setVisibility(View.VISIBLE);
			findViewById(R.id.xmpPreviewGroup).setVisibility(View.GONE);
			mainImage.setImageBitmapGroup(currentBitmapGroup, false);
			mainImage.setXMP(new XMPRenderValueConverter(currentXMP, true));
		}
	}

	/**
	 * Lists lenses from the lens database, or only the user's selected lenses when any are stored,
	 * in the set's iteration order. The current lens model is preselected when listed. Reset
	 * clears the profile name; a choice the XMP rejects opens an incompatibility message.
	 */
	protected void chooseLens() {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.chooseLens);

		LensFunDB lensFunDb = new LensFunDB(context);
		String [] lenses = lensFunDb.getLenses();
		final Set<String> userLenses = preferences.getStringSet("selectedLenses", new HashSet<String>());
		if (userLenses.size() > 0) {
			lenses = new String[userLenses.size()];
			Iterator<String> it = userLenses.iterator();
			for (int i=0; i<lenses.length; i++) {
				lenses[i] = it.next();
			}
		}
		int pos = -1;
		String model = null;
		try {
			// may be null
			model = currentXMP.getLens().getModel();
		} catch (Exception e) {
		}
		if (model != null) {
			for (int i = 0; i < lenses.length; i++) {
				if (lenses[i].equals(model)) {
					pos = i;
					break;
				}
			}
		}
		b.setNegativeButton(R.string.cancel, null);
		b.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				currentXMP.setLensProfileName("");
				updateXMPView(currentXMP, true);
				forAllSelectedFiles(new XMPCallback() {
					@Override
					public void runOperation(XMPInterface xmp) {
						xmp.setLensProfileName("");
					}
				});
			}
		});

		final String[] ss = lenses;
		b.setSingleChoiceItems(lenses, pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				// setLensProfileName reports whether the lens fits; only then is profile use
				// enabled, the view refreshed and the selection updated.
				if (currentXMP.setLensProfileName(ss[which])) {
					dialog.cancel();
					currentXMP.setUseLensProfile(true);
					updateXMPView(currentXMP, true);
					setLensProfile(currentXMP);

					forAllSelectedFiles(new XMPCallback() {
						@Override
						public void runOperation(XMPInterface xmp) {
							xmp.setLensProfileName(ss[which]);
						}
					});
				} else {
					lensProfileNotCompatible(ss[which]);
                }
            }
		});
		b.show();
	}

	protected void lensProfileNotCompatible(String lens) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.lensNotCompatible);
		b.setMessage(getString(R.string.lensNotCompatibleInfo).replace("%1", lens));
		b.setPositiveButton(R.string.ok, null);
		b.setCancelable(true);
		b.show();
	}


	/**
	 * For distortion, chromatic aberration and vignetting, an active profile whose lens data
	 * covers the aspect shows the profile strength slider and hides the manual one; otherwise the
	 * manual one shows.
	 */
	protected void setLensStatus(boolean profileActive) {
		LensInfo lens = currentXMP.getLensInfo();

		if (profileActive && (lens != null)) {
			findViewById(R.id.xmpLensDistortionGroup).setVisibility(lens.hasDistortion() ? View.GONE : View.VISIBLE);
			findViewById(R.id.xmpLensProfileDistortionGroup).setVisibility(lens.hasDistortion() ? View.VISIBLE : View.GONE);
			findViewById(R.id.xmpLensCaGroup).setVisibility(lens.hasCa() ? View.GONE : View.VISIBLE);
			findViewById(R.id.xmpLensProfileCaGroup).setVisibility(lens.hasCa() ? View.VISIBLE : View.GONE);
			findViewById(R.id.xmpLensVignetteGroup).setVisibility(lens.hasVignetting() ? View.GONE : View.VISIBLE);
			findViewById(R.id.xmpLensProfileVignettingGroup).setVisibility(lens.hasVignetting() ? View.VISIBLE : View.GONE);
		} else {
			// show all fix settings if no profile is active
			findViewById(R.id.xmpLensDistortionGroup).setVisibility(View.VISIBLE);
			findViewById(R.id.xmpLensCaGroup).setVisibility(View.VISIBLE);
			findViewById(R.id.xmpLensVignetteGroup).setVisibility(View.VISIBLE);
			findViewById(R.id.xmpLensProfileDistortionGroup).setVisibility(View.GONE);
			findViewById(R.id.xmpLensProfileCaGroup).setVisibility(View.GONE);
			findViewById(R.id.xmpLensProfileVignettingGroup).setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the layer controls for xmp, selecting current when it is in the list. Layers are
	 * named by type with a counter that restarts whenever the type differs from the previous
	 * entry: gradient, gradient, brush, gradient gives 1, 2, 1, 1.
	 */
	private void showLayers(final XMPInterface xmp, boolean updatePreview, XMPLocalAdjustment current) {
		if (updatePreview) {
			updateXMPView(xmp, true);
		}
		final List<XMPLocalAdjustment> layerList = xmp.getLayers();
		disableLayerEditing();
		AddLayerButton add = (AddLayerButton) findViewById(R.id.xmpAddLayer);
		add.setLayerAddListener(new AddLayerButton.OnAddLayer() {

			@Override
			public void onAddLayer(int type) {
				// gradient
				if (type == 0) {
					addGradient();
				}
				// circular gradient
				if (type == 1) {
					addCircularGradient();
				}
				// brush
				if (type == 2) {
					addBrush(false);
				}
				// lasso
				if (type == 3) {
					addLasso();
				}
				// threshold
				if (type == 4) {
					addThreshold();
				}
			}
		});
		// copy to layer edit button
		final View edit = findViewById(R.id.xmpEditLayer);
		add.copyLayout(edit);
		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// edit layer
				addBrush(true);
			}
		});

		final Spinner layers = (Spinner) findViewById(R.id.xmpLayersList);
		// Detached while adapters are swapped, so no selection event reaches the old listener.
		layers.setOnItemSelectedListener(null);
		final View delete = findViewById(R.id.xmpDeleteLayer);
		FrameLayout layout = (FrameLayout) findViewById(R.id.xmpLayerSettings);
		layout.removeAllViews();
		delete.setEnabled(false);
		layers.setEnabled(false);
		edit.setEnabled(false);

		// initial list without layers
		String[] noEntries = { getString(R.string.xmpNoLayers) };
		// An empty list shows one placeholder entry with the layer controls disabled.
		layers.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, noEntries));

		if (layerList.size() != 0) {
			layers.setEnabled(true);
			delete.setEnabled(true);
			String[] entries = new String[layerList.size()];
			int j = 1;
			for (int i = 0; i < layerList.size(); i++) {
				// Names are string resource ids, compared as numbers.
				if ((i > 0) && (layerList.get(i - 1).getGuiName() != layerList.get(i).getGuiName())) {
					j = 1;
				}
				entries[i] = getString(layerList.get(i).getGuiName()) + " " + j;
				j++;
			}
			layers.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, entries));


			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).equals(current)) {
					layers.setSelection(i);
				}
			}

			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deleting removes the selected layer from the XMP and rebuilds the list with
					// a fresh render.
					layers.setOnItemSelectedListener(null);
					layerList.get(layers.getSelectedItemPosition()).remove();
					showLayers(xmp, true, null);
				}
			});

			layers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// show layer adjustment
					showLayerAdjustments(layerList.get(position));

					if (layerList.get(position) instanceof XMPBrushAdjustment) {
						// edit can be used
						edit.setEnabled(true);
					} else {
						edit.setEnabled(false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
	}

	private void disableLayerEditing() {
		editableLayer.setVisibility(View.INVISIBLE);
	}

	private boolean isAutoSyncEnabled() {
		// Simple mode always syncs; other modes follow the preference, which defaults to true.
		if (mode != MODE_SIMPLE) {
			return preferences.getBoolean("xmpAutoSync", true);
		}
		return true;
	}


	/**
	 * A null adjustment leaves the container unchanged.
	 */
	protected void showAdjustments(XMPAdjustment adjustment, ViewGroup layout) {
		if (adjustment != null) {
			View view = createBasicAdjustmentsView(adjustment);
			// add view
			layout.removeAllViews();
			layout.addView(view);
		}
	}

	protected void showLayerAdjustments(XMPLocalAdjustment layer) {
		showAdjustments(layer, (ViewGroup) findViewById(R.id.xmpLayerSettings));
	}


  /**
   * Returns the visible cell for a position, or null when it is scrolled off.
   */
  public View getSmallView(int pos) {
    View child = list.getChildAt(pos - list.getFirstVisiblePosition());
    Log.d("develop_child", "offset " + (pos - list.getFirstVisiblePosition()));
    return child;
  }

  /**
   * Renders xmp on the main image at full preview scale and hands the same XMP to the adapter for
   * the current cell, which the rebind right after picks up; the histogram follows.
   */
  public void setPreviewToXMP(XMPInterface xmp) {
    updateXMPPreviewScale();
    mainImage.setXMP(new XMPRenderValueConverter(xmp, true));
    imageAdapter.interfaces[currentPos] = xmp;
    View view = list.getChildAt(currentPos - list.getFirstVisiblePosition());
    list.getAdapter().getView(currentPos, view, list);
    updateHistogram();
  }

  /**
   * Rotates a color's hue by shift degrees with a 3x3 matrix built from the cosine and sine of the
   * angle, then clamps each channel to 0..255. With shift 0 the matrix is close to the identity,
   * so the color comes back unchanged up to truncation.
   */
  private int shiftHue(int color, int shift) {
    float cosShift = (float) Math.cos((float) (shift * 3.141592653589793D / 180.0D));
    float sinShift = (float) Math.sin((float) (shift * 3.141592653589793D / 180.0D));
    int inR = Color.red(color);
    int inG = Color.green(color);
    int inB = Color.blue(color);
    int r = (int) ((.299f + .701f * cosShift + .168f * sinShift) * inR
        + (.587f - .587f * cosShift + .330f * sinShift) * inG + (.114f - .114f * cosShift
        - .497f * sinShift) * inB);
    int g = (int) ((.299f - .299f * cosShift - .328f * sinShift) * inR
        + (.587f + .413f * cosShift + .035f * sinShift) * inG + (.114f - .114f * cosShift
        + .292f * sinShift) * inB);
    int b = (int) ((.299f - .3f * cosShift + 1.25f * sinShift) * inR + (.587f - .588f * cosShift
        - 1.05f * sinShift) * inG + (.114f + .886f * cosShift - .203f * sinShift) * inB);
    if (r > 255)
      r = 255;
    if (r < 0)
      r = 0;
    if (g > 255)
      g = 255;
    if (g < 0)
      g = 0;
    if (b > 255)
      b = 255;
    if (b < 0)
      b = 0;
    return Color.rgb(r, g, b);
  }

  /**
   * Builds one slider per color for the chosen mode. Names, swatches and XMP values share the
   * index, so the names array and swatches need at least XMPInterface.COLORS.length entries. Bars
   * run 0 to 200 with 100 as no change.
   */
  protected void showColors(XMPInterface xmp, int mode) {
    TextView text = (TextView) findViewById(R.id.xmpColorsLuminance);
    text.setTextColor(mode == 1 ? 0xFFFFFFFF : Color.GRAY);
    text = (TextView) findViewById(R.id.xmpColorsSaturation);
    text.setTextColor(mode == 0 ? 0xFFFFFFFF : Color.GRAY);
    text = (TextView) findViewById(R.id.xmpColorsHue);
    text.setTextColor(mode == 2 ? 0xFFFFFFFF : Color.GRAY);
    LinearLayout layout = (LinearLayout) findViewById(R.id.xmpColorsLayout);
    layout.removeAllViews();
    lastColorMode = mode;
    int[] data;
    if (mode == 0)
      data = xmp.getColorSaturation();
    else if (mode == 2)
      data = xmp.getColorHue();
    else
      data = xmp.getColorLuminance();
    String[] colors = this.getResources().getStringArray(R.array.colorNames);
    int[] colorsCode =
        new int[] { 0xFFFF0000, 0xFFFF7700, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
            0xFF7700FF, 0xFFFF00FF };
    for (int i = 0; i < XMPInterface.COLORS.length; i++) {
      TextView tv = new TextView(context);
      final int pos = i;
      tv.setText(colors[i] + ":");
      ButtonSeekBar seek = new ButtonSeekBar(context, null);
      int[] gradient = new int[2];
      // Gradients: saturation runs from grey to the swatch, luminance from a tenth of the swatch
      // (255 becomes 25) to the swatch, hue from the swatch shifted by +100 degrees through the
      // swatch to -100.
      if (mode == 0) {
        gradient[0] = 0xFF777777;
        gradient[1] = colorsCode[i];
      } else if (mode == 1) {
        int r = Color.red(colorsCode[i]);
        int g = Color.green(colorsCode[i]);
        int b = Color.blue(colorsCode[i]);
        gradient[0] = Color.rgb(r / 10, g / 10, b / 10);
        gradient[1] = colorsCode[i];
      } else if (mode == 2)
        gradient = new int[] { shiftHue(colorsCode[i], 100), colorsCode[i],
            shiftHue(colorsCode[i], -100), };
      seek.setBackgroundGradient(gradient);
      seek.setMax(200);
      seek.setDefaultValue(100);
      final ButtonSeekBar seek1 = seek;
      tv.setOnClickListener(new onEditResetListener() {
        @Override
        public void onSetXMP(XMPInterface xIn) {
          // When the bar was elsewhere, setProgress also fires its listener, which writes the same
          // 0.
          seek1.setProgress(100);
          if (mode == 0)
            xIn.setColorSaturation(0, pos);
          else if (mode == 2)
            xIn.setColorHue(0, pos);
          else
            xIn.setColorLuminance(0, pos);
        }
      });
      int progress = 100;
      // Missing data leaves each bar at no change.
      if (data != null)
        progress = data[i] + 100;
      seek.setProgress(progress);
      seek.setOnSeekBarChangeListener(new onEditListener() {
        public void onSetXMP(int progress, XMPInterface xIn) {
          int value = progress - 100;
          if (mode == 0)
            xIn.setColorSaturation(value, pos);
          else if (mode == 2)
            xIn.setColorHue(value, pos);
          else
            xIn.setColorLuminance(value, pos);
        }
      });
      layout.addView(tv);
      layout.addView(seek);
    }
  }

  /**
   * closes the dialogBox and reset the curvesDialog var
   * 
   * @return true, if a curveDialog was closed, else false
   */
  protected boolean closeCurves() {
    if (curvesDialog == null)
      return false;
    curvesDialog.close();
    curvesDialog = null;
    return true;
  }

  /**
   * Acts as a toggle: an open dialog is closed instead. A new dialog gets the average color of the
   * displayed bitmap and writes curve points into xmp; quick updates render at reduced size, final
   * ones render fully and record history.
   */
  protected void showCurves(final XMPGenericAdjustments xmp) {
    if (closeCurves() || mainImage.getBitmap() == null)
      return;
    int color = XMPRenderer.rgbToInt(XMPRenderer.getAverage(mainImage.getBitmap()));
    curvesDialog =
        new CurvesDialog(this, (FrameLayout) findViewById(R.id.developFrame), mainImage,
                currentBitmapGroup, color, xmp.getCurvePoints(),
                new CurvesDialog.onUpdateListener() {

                  @Override
                  public void onUpdate(ImageCurves curves, boolean quickUpdate) {
                    xmp.setCurvePoints(curves.getPoints());
                    if (quickUpdate)
                      updateXMPViewQuick();
                    else
                      updateXMPView(currentXMP, true, true);
                  }
                }
        );
    updateXMPView();
  }

  /**
   * Header taps switch the color panel between luminance (1), saturation (0) and hue (2).
   */
  protected void updateColors(XMPInterface xmp) {
    findViewById(R.id.xmpColorsLuminance).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showColors(xmp, 1);
      }
    });
    findViewById(R.id.xmpColorsSaturation).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showColors(xmp, 0);
      }
    });
    findViewById(R.id.xmpColorsHue).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showColors(xmp, 2);
      }
    });
  }

  /**
   * Basics and detail default to shown, the other sections to hidden.
   */
  protected void showXmpFragments() {
    View v = findViewById(R.id.xmpColorsGroup);
    if (preferences.getBoolean("xmpShowColors", false))
      v.setVisibility(View.VISIBLE);
    else
      v.setVisibility(View.GONE);
    v = findViewById(R.id.xmpBasicsGroup);
    if (preferences.getBoolean("xmpShowBasics", true))
      v.setVisibility(View.VISIBLE);
    else
      v.setVisibility(View.GONE);
    v = findViewById(R.id.xmpDetail);
    if (preferences.getBoolean("xmpShowDetail", true))
      v.setVisibility(View.VISIBLE);
    else
      v.setVisibility(View.GONE);
    v = findViewById(R.id.xmpLens);
    if (preferences.getBoolean("xmpShowLens", false))
      v.setVisibility(View.VISIBLE);
    else
      v.setVisibility(View.GONE);
    v = findViewById(R.id.xmpEffects);
    if (preferences.getBoolean("xmpShowEffects", false))
      v.setVisibility(View.VISIBLE);
    else
      v.setVisibility(View.GONE);
    v = findViewById(R.id.xmpLayers);
    if (preferences.getBoolean("xmpShowLayers", false))
      v.setVisibility(View.VISIBLE);
    else
      v.setVisibility(View.GONE);
    v = findViewById(R.id.xmpRedEye);
    if (preferences.getBoolean("xmpShowRedEye", false))
      v.setVisibility(View.VISIBLE);
    else
      v.setVisibility(View.GONE);
  }

  /**
   * sets xmp renderer Size based on user Settings
   */
  public void updateXMPPreviewScale() {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    int quality = p.getInt("xmpPreviewQuality", XMP_DEFAULT_PREVIEW_QUALITY);
    setXMPPreviewQuality(quality);
    // Scale factor 1 returns to full preview resolution after quick renders at 4.
    mainImage.setScaleFactor(1, false);
  }

  /**
   * Renders at scale factor 4 for fast feedback while a control moves.
   */
  private void updateXMPViewQuick(XMPRenderValueConverter converter) {
    mainImage.setScaleFactor(4, false);
    mainImage.setXMP(converter);
    updateHistogram();
  }

  /**
   * updates main image with the current xmp and the histogram at a lower size, skipping luminance
   * and sharpness
   */
  public void updateXMPViewQuick() {
    XMPRenderValueConverter converter = new XMPRenderValueConverter(currentXMP, true);
    converter.setNoLuminance(true);
    converter.setNoSharpness(true);
    updateXMPViewQuick(converter);
  }

  /**
   * saves the current xmp and opens the export for the current file
   */
  protected void convertSingleImage() {
    if (currentFile != null) {
      Log.d("develop", "saving xmp...");
      saveCurrentXMP();
      Intent i = new Intent(this, ExportActivity.class);
      Log.d("develop", currentFile.getParentFile().toString());
      i.putExtra("path", currentFile.getParentFile().toString());
      i.putExtra("file", currentFile.toString());
      i.putExtra("convertMode", 1);
      i.putExtra("xmpRendering", true);
      // A successful export finishes this screen through onActivityResult.
      startActivityForResult(i, BATCH_CONVERT_REQUEST);
    }
  }

  /**
   * sets size of the xmp renderer based on the given quality
   * 
   * @param id
   *          id of the quality
   */
  public void setXMPPreviewQuality(int id) {
    // id indexes XMP_PREVIEW_SIZES, so it must lie between 0 and 5.
    mainImage.setXMPResolution(XMP_PREVIEW_SIZES[id]);
  }

  /**
   * Maps bar progress 0..2000 to 2000..50000 K on a square curve: 1000 gives 2000 + 48000 x 0.25 =
   * 14000 K, so lower temperatures get more of the bar.
   */
  protected int barWhitebalanceToTemp(int progress) {
    return (int) (2000 + 48000 * Math.pow(progress / 2000.0, 2));
  }

  /**
   * Inverse of barWhitebalanceToTemp, truncated: 5500 K gives 2000 x sqrt(3500/48000) = 540, and
   * 540 maps back to 5499 K. Temperatures below 2000 give NaN, which casts to 0.
   */
  protected int tempToBarWhitebalance(int temp) {
    return (int) (2000 * Math.sqrt((temp - 2000) / 48000.0));
  }

  /**
   * Applies the stored comparison mode 0 to 4 to the main image, disables the button of the active
   * mode, and binds each mode button to store its mode and run this again. Holding the full button
   * shows mode 5 until release.
   */
  private void setXmpRenderingPreview() {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    final int mode = p.getInt("xmpPreviewMode", 0);
    View def = findViewById(R.id.xmpPreviewDefault);
    View left = findViewById(R.id.xmpPreviewLeft);
    View right = findViewById(R.id.xmpPreviewRight);
    View top = findViewById(R.id.xmpPreviewTop);
    View bottom = findViewById(R.id.xmpPreviewBottom);
    View full = findViewById(R.id.xmpPreviewFull);
    View.OnTouchListener listener = new View.OnTouchListener() {
      private long time = 0;
      private int last = 0;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          last = mainImage.getXMPPreviewMode();
          mainImage.setXmpPreviewMode(5);
          time = System.currentTimeMillis();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
            || event.getActionMasked() == MotionEvent.ACTION_UP) {
          mainImage.setXmpPreviewMode(last);
          // A release within one second counts as a tap and shows the xmpPreviewFull hint.
          if (System.currentTimeMillis() - time < 1000)
            Toast.makeText(context, R.string.xmpPreviewFull, Toast.LENGTH_LONG).show();
        }
        return true;
      }
    };
    full.setOnTouchListener(listener);
    def.setEnabled(mode != 0);
    left.setEnabled(mode != 1);
    right.setEnabled(mode != 2);
    top.setEnabled(mode != 3);
    bottom.setEnabled(mode != 4);
    View copy = findViewById(R.id.xmpPreviewCopy);
    // Copy is off in mode 0; it takes the settings shown in the comparison and loads them into
    // currentXMP.
    copy.setEnabled(mode == 0 ? false : true);
    copy.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String xmpString = mainImage.copyXMPSettingsToPreview();
        currentXMP.fromXMPString(xmpString);
        showXMPSettings(currentXMP);
      }
    });
    mainImage.setXmpPreviewMode(mode);
    final SharedPreferences.Editor editor = p.edit();
    def.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        editor.putInt("xmpPreviewMode", 0);
        editor.commit();
        setXmpRenderingPreview();
      }
    });
    left.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        editor.putInt("xmpPreviewMode", 1);
        editor.commit();
        setXmpRenderingPreview();
      }
    });
    right.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        editor.putInt("xmpPreviewMode", 2);
        editor.commit();
        setXmpRenderingPreview();
      }
    });
    top.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        editor.putInt("xmpPreviewMode", 3);
        editor.commit();
        setXmpRenderingPreview();
      }
    });
    bottom.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        editor.putInt("xmpPreviewMode", 4);
        editor.commit();
        setXmpRenderingPreview();
      }
    });
  }

  /**
   * Steps back one entry and loads a copy, so later edits do not change the stored entry. Passing
   * the XMP as xmpIn keeps the whitebalance preset list as it is.
   */
  public void undo() {
    if (xmpHistoryPosition > 0) {
      currentXMP = xmpHistory.get(--xmpHistoryPosition).newInstance(true);
      xmpSettings(currentXMP, currentXMP);
    }
  }

  /**
   * Steps forward one entry and loads a copy; the redo buttons are enabled only while
   * getRedoPossible is true.
   */
  public void redo() {
    currentXMP = xmpHistory.get(++xmpHistoryPosition).newInstance(true);
    xmpSettings(currentXMP, currentXMP);
  }

  /**
   * adds a copy of the given xmp to the history, unless it equals the last entry. Every entry
   * after the current history position is removed first.
   * 
   * @param xmp
   *          xmp which will be added to history
   */
  public void addToHistory(XMPInterface xmp) {
    // Only the last entry is compared. Example: with 5 entries at position 2, entries 4 and 3 are
    // removed, the copy becomes entry 3 and the position becomes 3.
    if (xmpHistory.size() <= 0 || !xmpHistory.get(xmpHistory.size() - 1).equals(xmp)) {
      for (int i = xmpHistory.size(); xmpHistoryPosition + 1 < i; --i)
        xmpHistory.remove(xmpHistory.size() - 1);
      xmpHistory.add(xmp.newInstance(true));
      xmpHistoryPosition++;
    }
  }

  public boolean getRedoPossible() {
    return xmpHistoryPosition < xmpHistory.size() - 1;
  }

  public boolean getUndoPossible() {
    return xmpHistoryPosition > 0;
  }

  /**
   * Lists each entry by its history info, or the open label when it has none. Jumping keeps later
   * entries, so redo still works from there.
   */
  public void showHistory() {
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(R.string.xmpHistory);
    String[] info = new String[xmpHistory.size()];
    int i = 0;
    for (XMPInterface xmp : xmpHistory) {
      String txt = getString(R.string.historyOpen);
      if (xmp.getHistoryInfo() != null) {
        txt = xmp.getHistoryInfo().getInfo(this);
      }
      info[i++] = txt;
    }
    ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, info);
    b.setAdapter(adapter, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        xmpHistoryPosition = which;
        currentXMP = xmpHistory.get(xmpHistoryPosition).newInstance(true);
        xmpSettings(currentXMP, currentXMP);
      }
    });
    b.show();
  }

  /**
   * Each layer tool waits for a gesture on the main image, adds the layer next to the selected one
   * and rebuilds the layer list with the new layer selected.
   */
  protected void addGradient() {
    Toast.makeText(context, R.string.xmpDragGradient, Toast.LENGTH_LONG).show();
    new GradientTouchListener(mainImage, new GradientTouchListener.onGradientData() {

      @Override
      public void onGradientPoints(PointF start, PointF end) {
        XMPLocalAdjustment layer = currentXMP.addGradientLayer(getCurrentLayer(), start, end);
        showLayers(currentXMP, true, layer);
      }
    });
  }

  protected void addCircularGradient() {
    Toast.makeText(context, R.string.xmpDragGradient, Toast.LENGTH_LONG).show();
    new CircularGradientTouchListener(mainImage, new GradientTouchListener.onGradientData() {

      @Override
      public void onGradientPoints(PointF start, PointF end) {
        XMPLocalAdjustment layer = currentXMP.addCircularLayer(getCurrentLayer(), start, end);
        showLayers(currentXMP, true, layer);
      }
    });
  }

  /**
   * With edit, the selected brush layer is handed to the touch listener and its points are
   * replaced when drawing ends; otherwise a new brush layer is added.
   */
  protected void addBrush(final boolean edit) {
    Toast.makeText(context, R.string.xmpDragGradient, Toast.LENGTH_LONG).show();
    XMPBrushAdjustment brush = null;
    if (edit)
      brush = (XMPBrushAdjustment) getCurrentLayer();
    new BrushTouchListener(mainImage, brush, new BrushTouchListener.onBrushData() {

      @Override
      public void onBrushPoints(float[] points) {
        XMPLocalAdjustment layer;
        if (edit) {
          XMPBrushAdjustment brush = (XMPBrushAdjustment) getCurrentLayer();
          brush.setPoints(points);
          layer = brush;
        } else
          layer = currentXMP.addBrushLayer(getCurrentLayer(), points);
        showLayers(currentXMP, true, layer);
      }
    });
  }

  protected void addLasso() {
    Toast.makeText(context, R.string.xmpDragGradient, Toast.LENGTH_LONG).show();
    new LassoTouchListener(mainImage, new LassoTouchListener.onLassoData() {

      @Override
      public void onLassoPoints(float[] points) {
        XMPLocalAdjustment layer = currentXMP.addLassoLayer(getCurrentLayer(), points);
        showLayers(currentXMP, true, layer);
      }
    });
  }

  protected void addThreshold() {
    Toast.makeText(context, R.string.xmpThresholdPick, Toast.LENGTH_LONG).show();
    mainImage.enablePicking(200, new ExtendedImageView.onPickedListener() {

      @Override
      public void onPicked(int[] color, float pickedX, float pickedY) {
        // Picks outside the image, beyond the normalized range 0 to 1, are ignored.
        if (pickedX < 0 || pickedX >= 1 || pickedY < 0 || pickedY >= 1)
          return;
        XMPLocalAdjustment layer =
            currentXMP.addThresholdLayer(getCurrentLayer(), pickedX, pickedY);
        showLayers(currentXMP, true, layer);
      }
    });
  }

  /**
   * Any failure, such as no layers or no selection, gives null.
   */
  private XMPLocalAdjustment getCurrentLayer() {
    Spinner s = (Spinner) findViewById(R.id.xmpLayersList);
    try {
      return currentXMP.getLayers().get(s.getSelectedItemPosition());
    } catch (Throwable e) {
      return null;
    }
  }
    /**
     * Both layouts have their own undo and redo buttons; the four are enabled from the history
     * position, and a long press on any of them opens the history list.
     */
    public void updateHistoryButtons(){
        View simpleUndo = findViewById(R.id.xmpSimpleEdit).findViewById(R.id.xmpUndo);
        View advanceUndo = findViewById(R.id.xmpEdit).findViewById(R.id.xmpUndo);

        simpleUndo.setEnabled(getUndoPossible());
        advanceUndo.setEnabled(getUndoPossible());
        View simpleRedo = findViewById(R.id.xmpSimpleEdit).findViewById(R.id.xmpRedo);
        View advanceRedo = findViewById(R.id.xmpEdit).findViewById(R.id.xmpRedo);
        simpleRedo.setEnabled(getRedoPossible());
        advanceRedo.setEnabled(getRedoPossible());

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showHistory();
                return true;
            }
        };
        simpleUndo.setOnLongClickListener(longClickListener);

        advanceUndo.setOnLongClickListener(longClickListener);
        simpleRedo.setOnLongClickListener(longClickListener);
        advanceRedo.setOnLongClickListener(longClickListener);
        simpleUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });
        advanceUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });
        simpleRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redo();
            }
        });
        advanceRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redo();
            }
        });
    }
    /**
     * Renders xmp and records a history entry.
     */
    public void updateXMPView(XMPInterface xmp, boolean mustSave){
        updateXMPView(xmp, mustSave, true);
    }
    public void updateXMPView(){
        updateXMPView(currentXMP, true);
    }
    /**
     * Renders xmp, records it when asked, refreshes undo and redo, and keeps an open curves
     * dialog's histogram in step.
     */
    public void updateXMPView(XMPInterface xmp, boolean mustSave, boolean addToHistory){
        // render the xmp on the main image
        setPreviewToXMP(xmp);
        if (addToHistory)
            addToHistory(xmp);
        updateHistoryButtons();
        if (curvesDialog != null){
            curvesDialog.updateHistogram(xmp);
        }

    }
    /**
     * Sends the current image and XMP to the crop screen. The thread waits in a loop until the
     * loader has set currentBitmapGroup, which is volatile so the change becomes visible, then
     * scales and encodes the bitmap small enough for the intent.
     */
    protected void showCropView(){
        if (currentXMP == null){
            Toast.makeText(context, R.string.editingNotPossibleNoPermission, Toast.LENGTH_LONG).show();
            return;
        }
        Thread t = new Thread(){
            @Override
            public void run() {
                Intent i = new Intent(context, CropActivity.class );
                Bitmap bmp = null;
                // wait until the bitmap group is available
                while (currentBitmapGroup == null){
                };
                if (currentBitmapGroup != null){
                    bmp = currentBitmapGroup.getBitmap();
                }
                if (bmp != null) {
                    bmp = BitmapOperations.scaleBitmapCompletePixels(bmp,BUNDLE_RESOLUTION, 2);
                    ByteArrayOutputStream os;
                    // Example: a 600000-byte result at quality 90 leads to a new encode at 80, and
                    // so on until the size drops below 510976 bytes.
                    int quality = 90;
                    // lower the jpeg quality until the data fits into the intent
                    do {
                        os = new ByteArrayOutputStream(); // reset it
                        bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);
                        Log.d("crop", "quality "+quality);
                        quality-=10;
                    }while (os.size() >= MAX_BUNDLE_SIZE);
                    // The request code passed to startActivityForResult below is what the
                    // activity result callback receives for this crop.
                    i.putExtra("bitmap",os.toByteArray());
                    // The crop screen also gets whether this was a raw decode, the file name and
                    // the XMP text; onActivityResult reads an XMP extra back.
                    i.putExtra("actualRawDecoded", currentBitmapGroup.getActualRawDecoded());
                    i.setAction(Intent.ACTION_VIEW);
                    i.putExtra("fileName", currentFile.toString());
                    i.putExtra("XMP", currentXMP.toXMPString());
                    startActivityForResult(i, XMP_CROP_REQUEST);
                }
            }
        };
        t.start();
    }

    /**
     * Tile click handler: getXMP applies the tile's value and returns the XMP that is then
     * re-rendered and shown on the slider.
     */
    private abstract class OnSimplePreviewChoosen implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            XMPInterface xmp = getXMP();
            updateXMPView(xmp, true);
            updateSimpleSlider(xmp);
        }

        /**
         * to override
         * @return  the new XMP value to be updated
         */
        public abstract XMPInterface getXMP();
    }

    /**
     * Checkbox and radio listener that edits currentXMP, re-renders with history and repeats the
     * change on the selection.
     */
    private abstract class onEditCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        public onEditCheckedChangeListener() {
        }

        private void updateXMP( boolean checked){

            onSetXMP(currentXMP, checked);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            updateXMP(isChecked);
            updateXMPView(currentXMP, true);
            forAllSelectedFiles(new XMPCallback() {
                @Override
                public void runOperation(XMPInterface xmp) {
                    onSetXMP(xmp, isChecked);
                }
            });

        }

        /**
         * to override
         */
        public abstract void onSetXMP(XMPInterface xmp, boolean checked);

    }

    /**
     * Shared seek bar listener. It writes to its bound object, or to currentXMP when none was
     * given, on each progress change, renders a quick preview while the user drags, and on release
     * renders fully, records history and syncs the selection. Subclasses override one onSetXMP
     * overload; the call picks the overload by the argument's static type, and the XMPInterface
     * overload forwards to the generic one.
     */
    private abstract class onEditListener implements SeekBar.OnSeekBarChangeListener {

        private XMPGenericAdjustments xmp;
        private int startProgress;
        /**
         * Flags for the quick render converter; the int constructor replaces this default.
         */
        private int renderFlags = 6;
        private LivePreview preview;

        public onEditListener() {
            super();
        }

        public onEditListener(int renderFlags) {
            this.renderFlags = renderFlags;
        }

        public onEditListener(XMPGenericAdjustments  x) {
            xmp = x;
        }

        /**
         * to override
         * @param progress
         */
        public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
            // Reached when a subclass overrides only the XMPInterface overload and the call passes
            // a generic adjustment.
            throw new NoSuchMethodError("onSetXMP XMPGenericAdjustments should be overwriten");
        }
        public void onSetXMP(int progress, XMPInterface xmp) {
            onSetXMP(progress, (XMPGenericAdjustments) xmp);

        }
        public void onStopTracking(){

        }
        private void updateXMP(int progress){
            if (xmp == null)
                onSetXMP(progress, currentXMP);
            else
                onSetXMP(progress, xmp);
        }
        /**
         * Listeners bound to a layer are not global, so edits to a layer are not synced to the
         * selection.
         */
        private boolean isGlobalXMP(){
            return (xmp == currentXMP || xmp == null);
        }

        @Override
        public void onProgressChanged(SeekBar sb, final int progress, boolean fromUser) {
            ButtonSeekBar seekBar = (ButtonSeekBar) sb;
            // Each change, including programmatic setProgress calls, is written to the XMP.
            updateXMP(seekBar.getProgress());
            XMPGenericAdjustments currentLayer = seekBar.getLivePreviewAdjustment();
            // A bar linked to an adjustment starts that adjustment's live preview on the main
            // image while the user drags.
            if (fromUser && currentLayer != null){
                 preview = currentLayer.getLivePreview(mainImage);
            }else {
                preview = null;
            }
            if (fromUser)
                updateXMPViewQuick(new XMPRenderValueConverter(currentXMP,
                        renderFlags, true));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            // On release the final value is written again, the live preview stops, and a full
            // render with a history entry follows.
            updateXMP(seekBar.getProgress());
            if (preview != null)
                preview.stopPreview();
            updateXMPView(currentXMP, true);
            onStopTracking();
            if (isGlobalXMP()) // apply to all when xmp from current Layer of currentXMP,
                forAllSelectedFiles(new XMPCallback() {
                    @Override
                    public void runOperation(XMPInterface xmp) {
                        onSetXMP(seekBar.getProgress(), xmp);
                    }
                });
        }

    }

    /**
     * reset listener
     */
    private abstract class onEditResetListener implements View.OnClickListener {
        private XMPGenericAdjustments xmp;

        public void onSetXMP(XMPGenericAdjustments xmp) {
            throw new NoSuchMethodError("onSetXMP XMPGenericAdjustments should be overriden");
        }

        public void onSetXMP(XMPInterface xmp) {
            onSetXMP((XMPGenericAdjustments)xmp);
        }

        /**
         * call this to set another XMP object than the global working XMP object
         * @param x
         */
        public onEditResetListener(XMPGenericAdjustments x) {
            xmp = x;
        }

        public onEditResetListener() {
            super();
        }

        private void updateXMP(){
            if (xmp == null)
                onSetXMP(currentXMP);
            else
                onSetXMP(xmp);
        }
        private boolean isGlobalXMP(){
            return (xmp == currentXMP || xmp == null);
        }

        /**
         * Writes the default to the bound object or to currentXMP, renders with history, and syncs
         * the selection only for the global XMP.
         */
        @Override
        public void onClick(View v) {
                updateXMP();
                updateXMPView(currentXMP, true);
                if (isGlobalXMP()){
                    forAllSelectedFiles(new XMPCallback() {
                        @Override
                        public void runOperation(XMPInterface xmp) {
                            onSetXMP(xmp);
                        }
                    });
                }

        }
    }


    /**
     * Thumbnail list adapter. Cells are bound by position: a type icon, a cached thumbnail, or a
     * background decode on previewThreads, each drawn with the file's XMP and an edited badge.
     * interfaces holds one pending XMP per position, set by setPreviewToXMP and used once on the
     * next bind.
     */
    private class DevelopAdapter extends BaseAdapter implements UpdateableList{
        private ExtendedFile[] files;

        final ThumbnailCache cache;
        XMPInterface[] interfaces;
        public DevelopAdapter(ExtendedFile[] f){
            files = f;
            cache = ThumbnailCache.useDefaultSize(context, 2);
            interfaces = new XMPInterface[f.length];

        }
        @Override
        public int getCount() {
            return (files == null)?0:files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        /**
         * Get a View that displays the data at the specified position in the data set. You can either
         * create a View manually or inflate it from an XML layout file. When the View is inflated, the
         * parent View (GridView, ListView...) will apply layout parameters defined in the cell's
         * layout file.
         *
         * @param position    The position of the item within the adapter's data set of the item whose
         *                    view we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view
         *                    is non-null and of an appropriate type before using. If it is not possible
         *                    to convert this view to display the correct data, this method can create a
         *                    new view. Heterogeneous lists can specify their number of view types, so
         *                    that this View is always of the right type (see {@link #getViewTypeCount()}
         *                    and {@link #getItemViewType(int)}).
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A plain bind from the list does a full rebind.
            return getView(position,convertView,parent,false);
        }
        public View getView(final int position, View view, ViewGroup parent, boolean justXMP) {
            if (view == null) {
                view = getLayoutInflater()
                        .inflate(R.layout.develop_cell, parent, false);

            }
            final ProgressBar loading = (ProgressBar) view
                    .findViewById(R.id.progress);
            final ExtendedImageView iv = ((ExtendedImageView) view
                    .findViewById(R.id.image));
            final ImageView edited = ((ImageView) view
                    .findViewById(R.id.edited));

            // Cells span the list's inner width with a height of 0.75 of the list width; the badge
            // is a fifth of the width, at the bottom right.
            if (list.getWidth() > 0) {

                view.setLayoutParams(new AbsListView.LayoutParams(
                        list.getWidth() - list.getPaddingLeft()
                                - list.getPaddingRight(), (int) (list.getWidth() * .75f)));
            }
            edited.setLayoutParams(new FrameLayout.LayoutParams(list
                    .getWidth() / 5, list.getWidth() / 5, Gravity.BOTTOM
                    | Gravity.RIGHT));
            // The current image and selected images share the highlight color; others are
            // transparent.
            view.setBackgroundColor((position == currentPos) ? Color.rgb(
                    0, 68, 170) : Color.TRANSPARENT);

            if (multiSelect && selected[position])
                view.setBackgroundColor(Color.rgb(0, 68, 170));
            edited.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            // An XMP-only rebind keeps the bitmap, re-renders its XMP and checks for applied edits
            // off the UI thread.
            if (justXMP) {
                iv.invalidateXMP(true);
                new Thread(){
                    @Override
                    public void run() {
                        boolean hasXMPEdits = XMPInterface.hasAppliedEdits(context,getFile(position));
                        if (hasXMPEdits)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    edited.setVisibility(View.VISIBLE);
                                }
                            });
                    }
                }.start();
            } else {
                // The position becomes the view's id so a late result can tell whether the
                // recycled view still shows this position.
                final double id = position;
                iv.getBitmap();

                iv.setViewType(1);
                iv.resetViewState();
                iv.setImageBitmap(null);
                iv.forceXMPRendering();
                iv.setXmpExposurePreview(exposureSetting);
                iv.setId(id);

                // Files with a type icon show it and skip decoding.
                int res = files[position].getMimeTypeImage();
                if (res != -1) {
                    iv.setImageResource(res);
                } else {

                    // Cache keys are positions as strings, which is why updateFiles clears the
                    // cache.
                    BitmapGroup cacheBitmap = cache.get("" + position);
                    if (cacheBitmap != null && cacheBitmap.isValid()) {
                        if (cacheBitmap.getHasXMPEdits())
                            edited.setVisibility(View.VISIBLE);
                        if (position == currentPos) {
                            if (currentBitmapGroup != null) {
                            }
                        }
                        iv.setImageBitmapGroup(cacheBitmap, false, true, true);
                        // A pending XMP from setPreviewToXMP replaces the file's stored one for
                        // this bind, then is cleared and four redraws are scheduled over two
                        // seconds.
                        if (interfaces[position] != null){
                            Log.d("develop thumb", "found current xmp");
                            XMPRenderValueConverter converter = getXmpRenderValueConverter(interfaces[position]);
                            iv.setXMP(converter);
                            list.postInvalidateDelayed(500);
                            list.postInvalidateDelayed(1000);
                            list.postInvalidateDelayed(1500);
                            list.postInvalidateDelayed(2000);
                            interfaces[position] = null;
                        }
                    } else {
                        loading.setVisibility(View.VISIBLE);
                        previewThreads
                                .execute(new AdapterTask(
                                        view, position) {
                                    @Override
                                    public void onExecute() {
                                        final BitmapGroup bg;
                                        final boolean withXMP;
                                        // The decode budget is the cell's pixel area, or 20000
                                        // before layout.
                                        int size = (iv.getWidth() * iv.getHeight());
                                        if (size==0)
                                            size = 20000;
                                        Log.d("develop thumb", ""+iv.getWidth()+"x"+iv.getHeight());
                                        final XMPInterface xmp = new XMPInterface(context, getFile(position), true);
                                        BitmapGroup bitmap =  Decoder.decodeThumb(
                                                        context,
                                                        getFile(position),
                                                        size,preferences);
                                        final boolean hasEdits = xmp.hasChanges();
                                        if (bitmap != null)
                                            DevelopAdapter.this.cache.put(""+position, bitmap);

                                        // An undecodable file shows a placeholder without XMP
                                        // rendering.
                                        if (bitmap != null && bitmap
                                                .isValid()){
                                            bg = bitmap;
                                            bg.setHasXMPEdits(hasEdits);
                                            withXMP = true;
                                        } else {
                                            bg = new BitmapGroup(
                                                    BitmapFactory
                                                            .decodeResource(
                                                                    getResources(),
                                                                    R.drawable.nopicture),
                                                    DevelopAdapter.this.files[position]);
                                            withXMP = false;
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Dropped when the view was rebound to another
                                                // position meanwhile.
                                                if (iv.idMatch(id)) {
                                                    if (hasEdits)
                                                        edited.setVisibility(View.VISIBLE);
                                                    loading.setVisibility(View.GONE);
                                                    iv.setImageBitmapGroup(bg, false);

                                                    if (withXMP) {
                                                        XMPRenderValueConverter converter = getXmpRenderValueConverter(xmp);
                                                        iv.setXMP(converter);
                                                        list.postInvalidateDelayed(500);
                                                        list.postInvalidateDelayed(1000);
                                                        list.postInvalidateDelayed(1500);
                                                        list.postInvalidateDelayed(2000);

                                                    }
                                                    Log.d("develop thumb", "set bitmap " + getFile(position).getName()+ ", xmp: "+withXMP);
                                                    if (currentPos == position && currentXMP != null){
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });

                    }

                }
            }
            return view;

        }

        /**
         * Thumbnail rendering skips luminance and lens corrections but keeps whitebalance.
         */
        @NonNull
        private XMPRenderValueConverter getXmpRenderValueConverter(XMPInterface xmp) {
            XMPRenderValueConverter converter = new XMPRenderValueConverter(xmp, true);
            converter.setNoLuminance(true);
            converter.setRenderWhitebalance(true);
            converter.setRenderLensCorrections(false);
            return converter;
        }

        /**
         * @return the files list
         */
        public ExtendedFile[] getFiles() {
            return files;
        }

        /**
         * Update the list.
         * @param f
         */
        @Override
        public void updateFiles(ExtendedFile[] f) {
            // The state kept by position is rebuilt for the new list: the selection follows its
            // files, and pending XMPs and cached thumbnails are dropped. notifyDataSetChanged makes
            // the list rebind its visible cells.
            int count = (f == null) ? 0 : f.length;
            // Example: old files a, b, c with b selected and new files b, c give kept = true,
            // false.
            boolean[] kept = new boolean[count];
            for (int i = 0; i < count; i++)
                for (int j = 0; j < getCount(); j++)
                    kept[i] |= selected[j] && f[i].samePathAs(files[j]);
            selected = kept;
            interfaces = new XMPInterface[count];
            cache.evictAll();
            files = f;
            notifyDataSetChanged();
        }
    }
}
