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

public class Develop extends PhotoMateActivity {
    public static final int XMP_ERROR=0;
    public static final int XMP_SAVED=1;
    public static final int XMP_HISTOGRAM=2;

    private static final int BUNDLE_RESOLUTION=2000000;
    private static final int MAX_BUNDLE_SIZE=510976;
    private static final int XMP_CROP_REQUEST=2;
    private static final int BATCH_CONVERT_REQUEST=5;
    private static final int BATCH_CONVERT_REQUEST_ALL=6;
    /**
     * Preview edge sizes, chosen by index. The default quality index of 2 gives 750.
     */
    private static int[] XMP_PREVIEW_SIZES = {300,500,750,1000,1300,3500};
    private static int XMP_DEFAULT_PREVIEW_QUALITY=2;
    private static final int MAX_SIZE_RAW_PREVIEW=300000;
    private static final int SIMPLE_PREVIEWS_COUNT=31;
    private static int SIMPLE_PREVIEWS_BITMAP_SIZE=20000;
    protected static final int COLORS_SATURATION=0;
    protected static final int COLORS_LUMINANCE=1;
    protected static final int COLORS_HUE=2;

    private static final int MODE_NORMAL=0;
    private static final int MODE_SIMPLE=1;
    private int mode=MODE_SIMPLE;
    private static final int THUMB_THREAD_COUNT=4;

    /**
     * Opaque ARGB colours: white for the active view and grey for the inactive one.
     */
    private static final int COLOR_VIEW_ACTIVE=0xffffffff;
    private static final int COLOR_VIEW_INACTIVE=0xff888888;

    ThreadExecutor previewThreads=new ThreadExecutor(THUMB_THREAD_COUNT, 2);
    ThreadExecutor metadataThreads=new ThreadExecutor(ThreadExecutor.DEFAULT_THREAD_NUMBER, 2);

    private Database database;
    private ListView list;

    private Context context;
    private ArrayList<XMPInterface> xmpHistory=new ArrayList<>();
    private int xmpHistoryPosition;
    protected BitmapGroup currentBitmapGroup;
    private ExtendedImageView mainImage;
    private ExtendedImageView smallImage;

    ProgressDialog xmpDialog;


    private DevelopAdapter imageAdapter;

    private int simpleSetting=-1;
    private int exposureSetting;
    private int histogramMode;
    private Thread mainThread=null;
    private int lastColorMode;
    private EditableLayer editableLayer;

    // Instance state keys
    private static final String KEY_SIMPLESETTING="simpleSetting";
    private static final String KEY_POSITION="position";
    private static final String KEY_MULTISELECT="multiSelect";
    private static final String KEY_SELECTED="selected";
    // current image
    private int currentPos=-1;
    private ExtendedFile currentFile;
    // Multiselect
    private boolean multiSelect=false;
    private boolean[] selected;
    private ActionMode multiSelectActionMode;

    // current xmp
    private XMPInterface currentXMP;

    private static final int REQUEST_SETTINGS=10;
    private SharedPreferences preferences;

    private static final String EDITING_INTENT="action_nextgen_edit";

    private LabelRatingHelper labelRatingHelper;

    private View currentDragged;
    private FileListUpdater listUpdater;
    private Runnable onBitmapUpdate;
    /**
     * Reorders panels by dragging. Returning true for every event keeps this view receiving the
     * later drag events, including ACTION_DRAG_LOCATION.
     */
    private View.OnDragListener orderViewsListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            ViewGroup g = (ViewGroup)v.getParent();
            if(g!=null) {
                int draggedPos = g.indexOfChild(currentDragged);
                int currentPos = g.indexOfChild(v);

                if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                    // The drop point is taken as a fraction of the target's height, so rounding
                    // gives 0 in the upper half and 1 in the lower half. For example, y=70 on a
                    // 100px view gives 0.7, which rounds to 1, so the panel goes after the target.
                    float pos = event.getY() / v.getHeight();
                    int add = Math.round(pos);

                    // Skips the move when the panel is already at that index, and keeps the insert
                    // index inside the child count.
                    if (draggedPos != currentPos + add && currentPos + add < g.getChildCount()) {
                        g.removeView(currentDragged);
                        g.addView(currentDragged, currentPos + add);
                        // The new order is saved after every single move, not only when the drop
                        // happens.
                        setPanelPreferences();
                    }
                }
            }

            return true;
        }
    };

    private View.OnLongClickListener orderViewsClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            ViewGroup parent = (ViewGroup)v.getParent();
            // The whole parent panel is the thing moved, while the drag shadow shows only the
            // long-pressed view.
            currentDragged = (View)v.getParent();

            v.startDrag(null, new View.DragShadowBuilder(v), null, 0);
            return true;
        }
    };

    private CurvesDialog curvesDialog=null;
    protected boolean GALLERY_EDITING=false;

    // receives the results of saving the XMP and histogram refresh requests
    Handler xmpInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==XMP_ERROR) {
                Toast.makeText(context, R.string.errorSorry, Toast.LENGTH_LONG).show();
                // Errors from cancelling are swallowed, so a dialog that is missing or already
                // closed does not break message handling.
                try{
                    xmpDialog.cancel();
                }catch(Throwable e){}
            }
            else if(msg.what==XMP_SAVED) {
                if(GALLERY_EDITING) {
                    Intent data=new Intent();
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
                HistogramViewV2 hv=(HistogramViewV2)findViewById(R.id.histogram);
                hv.postInvalidate();
            }
        }
    };

    private ExtendedFile getFile(int pos) {
        return (ExtendedFile)imageAdapter.getItem(pos);
    }

    private ExtendedFile[] getFiles() {
        return imageAdapter.getFiles();
    }

    public void setSize(boolean toggle) {
        View view = findViewById(R.id.xmpEdit);
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        // The editor weight defaults to 6. Each toggle adds 1, and anything past 7 wraps to 5, so
        // the cycle is 6, 7, 5, 6.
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

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // The crop screen returns the edited XMP as a string in the "XMP" extra. On RESULT_OK,
        // data is used without a null check.
        if (requestCode==XMP_CROP_REQUEST && resultCode==Activity.RESULT_OK) {
            XMPInterface xmp=new XMPInterface(context,currentFile,false);
            PreferenceManager.getDefaultSharedPreferences(context);
            Log.d("crop xmp",data.getExtras().getString("XMP"));
            xmp.fromXMPString(data.getExtras().getString("XMP"));
            updateXMPView(xmp,true);
            showXMPSettings(xmp);

        }
        else if((requestCode==BATCH_CONVERT_REQUEST || requestCode==BATCH_CONVERT_REQUEST_ALL) && resultCode==RESULT_OK){
            // A successful batch export closes this screen.
            finish();
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pending edits are written before the state is saved, so they are not lost if the
        // activity is recreated.
        if (currentXMP!=null)
            currentXMP.save();

        outState.putInt(KEY_POSITION, currentPos);
        outState.putInt(KEY_SIMPLESETTING, simpleSetting);

        outState.putBoolean(KEY_MULTISELECT, multiSelect);
        outState.putBooleanArray(KEY_SELECTED, selected);
    }

    public static void chooseExposure(Context context, final String settingName,
                                       final Runnable onSet) {
        final SharedPreferences p=PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is the index of the chosen item, from 0 (none) to 3 (both).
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
                // The value is only stored, and onSet only runs, when the choice differs from the
                // current one. The dialog closes on any tap.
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
                // In multiselect, each selected file's XMP is reset and saved to disk, and its
                // preview is redrawn. The current image is then reset as well.
                if(multiSelect){
                    for(int i=0;i<selected.length;i++)
                        if(selected[i]){
                            XMPInterface xmp=new XMPInterface(context,getFile(i),false);
                            xmp.reset(true);
                            xmp.save();
                            invalidatePreview(i,true);
                        }
                }

                if (currentXMP!=null) {
                    currentXMP.reset(true);

                    updateCurves();

                    // The reset is added to the history like any other edit.
                    addToHistory(currentXMP);
                    showXMPSettings(currentXMP);
                    updateWhitebalanceState(true);
                }
                break;
            case R.id.menuDevelopExposure:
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
            case R.id.multiSelectAll:{
                for(int i=0;i<selected.length;i++)
                    selected[i]=true;
                list.invalidateViews();
                // Invalidating runs onPrepareActionMode again, which refreshes the count in the
                // title.
                multiSelectActionMode.invalidate();
                break;
            }
            case R.id.menuExportSlection:{
                convertAllImages();
                // The activity closes right after the export is started.
                finish();
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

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

    private void convertAllImages() {
        // The current XMP is saved first, so the export renders the latest edits.
        saveCurrentXMP();
        new ClipboardManager(context).copyCutItems(currentFile.getParentFile(), getFiles(), selected, 2);
        Intent i=new Intent(this,ExportActivity.class);
        i.putExtra("path",currentFile.getParentFile().toString());
        i.putExtra("clipboard", true);
        i.putExtra("convertMode",1);
        i.putExtra("xmpRendering", true);
        startActivityForResult(i, BATCH_CONVERT_REQUEST_ALL);
    }

    /**
     * selected must be non-null here.
     */
    private int selectedItemCount() {
        int c=0;
        for(boolean b:selected)
            if(b)
                c++;
        return c;
    }

    @SuppressWarnings("deprecation")
    private void setMultiSelect(boolean b,boolean forceUpdate) {
        // Every switch, and every forced update, clears the whole selection.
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
                        // Exiting the action mode turns multiselect off. When code turns it off,
                        // finish() calls back here, but multiSelect is already false, so the
                        // second call does nothing.
                        setMultiSelect(false,false);
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode,
                                                       MenuItem item) {
                        // Action items go through the normal options handler, so shared item ids
                        // are handled in one place.
                        return onOptionsItemSelected(item);
                    }
                });
            }else {
                if(multiSelectActionMode!=null)
                    multiSelectActionMode.finish();
            }
        }
    }

    private void toggleSidebar(){
        View v=findViewById(R.id.developList);
        // The list is shown again only while no simple setting is open (simpleSetting is -1). The
        // stored flag is still inverted on every call.
        if(v.getVisibility()==View.VISIBLE)
            v.setVisibility(View.GONE);
        else if(simpleSetting==-1)
            v.setVisibility(View.VISIBLE);
        Editor e=preferences.edit();
        e.putBoolean("developSidebar",!preferences.getBoolean("developSidebar", true));
        e.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The image's key listener gets first chance at the key, and the default handling runs
        // only if it declines.
        return GenericKeyListener.listenToAll(mainImage, null, keyCode, event)||
                super.onKeyDown(keyCode,event);
    }

    private void preparePreviews(){
        final ProgressDialog p=new ProgressDialog(this);
        p.setTitle(R.string.preparePreviewsTitle);
        p.setMessage(getString(R.string.preparePreviewsInfo));
        p.setCancelable(true);
        p.setMax(getFiles().length);
        p.setIndeterminate(false);
        p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Previews are built off the UI thread, and each progress update is posted back to it.
        final Thread thread=new Thread() {
            @Override
            public void run() {
                int i=0;
                for (final ExtendedFile file:getFiles()) {
                    // Interruption is checked only between files, so a cancel takes effect after
                    // the current getImage call returns.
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
                        // The dialog may already be closed by a cancel, so errors here are
                        // ignored.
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
                thread.interrupt();
                // Redraws the list so it picks up the previews that were built before the cancel.
                Develop.this.list.invalidateViews();
            }
        });
        p.show();
    }

    private void chooseHistogramMode(){
        // The dialog's modes are one higher than the stored value. For example, dialog mode 1 is
        // stored as 0.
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

    private void updateCurves() {
        // Curves are pushed only while the curves dialog exists. currentXMP must be non-null here.
        if(curvesDialog!=null)
            curvesDialog.update(currentXMP.getCurvePoints());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_develop, menu);
        Preferences.setMenuAppearance(this, menu);
        return true;
    }

    protected void refreshExposureSetting(boolean invalidateViews) {
        exposureSetting=preferences.getInt("exposureEditing",0);
        mainImage.setXmpExposurePreview(exposureSetting);
        if(invalidateViews)
            list.invalidateViews();
    }

    private void showHelp() {
        // The tutorials are chained: each step's click opens the next one.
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
                                                        // The last hint points 130dp in from the right edge
                                                        // and 170dp down from the top.
                                                        Point position=new Point(getWindow().getDecorView().getWidth()-
                                                                ViewCalculation.convertDPI(context, 130f), ViewCalculation.convertDPI(context, 170f));
                                                        Help.showTutorial(Develop.this, null,position, 7f, R.string.helpDevelopUndoRedo, R.string.helpDevelopUndoRedoInfo, null);
                                                    }
                                                });
                                            }
                                        });
                            }
                        });
        // The mode chooser is shown only if no mode has ever been stored.
        if(!PreferenceManager.getDefaultSharedPreferences(this).contains("developMode")){
            chooseMode();
        }
    }

    private void chooseMode() {
        AlertDialog.Builder b=new AlertDialog.Builder(this);
        b.setTitle(R.string.developChooseMode);
        b.setMessage(R.string.developChooseModeInfo);
        final Editor e=PreferenceManager.getDefaultSharedPreferences(this).edit();
        b.setPositiveButton(R.string.developModeDefault, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                e.putInt("developMode", 0);
                e.commit();
                updateMode(true);
            }
        });
        b.setNegativeButton(R.string.developModeSimple, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                e.putInt("developMode", 1);
                e.commit();
                updateMode(true);
            }
        });
        // The dialog cannot be cancelled, so a mode is always stored. Positive stores 0 (normal)
        // and negative stores 1 (simple).
        b.setCancelable(false);
        b.show();
    }

    private void updateMode(boolean updateControls) {
        // If no mode has been stored, normal mode is used.
        mode=PreferenceManager.getDefaultSharedPreferences(this).getInt("developMode", MODE_NORMAL);
        if(updateControls) {
            // The current XMP is saved before the controls are rebuilt for the new mode.
            if(currentXMP!=null)
                currentXMP.save();
            showXMPSettings(null);
        }
    }

    public static String getRealPathFromURI(Activity activity,Uri contentUri) {
        String s;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);

            if(cursor==null) {
                s = contentUri.toString();
                if (s.startsWith("file://"))
                    s = s.substring(7);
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
}
