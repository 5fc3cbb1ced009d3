package com.elrelia.pictureinfo.activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.elrelia.component.Threading.AdapterTask;
import com.elrelia.component.Threading.ThreadExecutor;
import com.elrelia.component.adapter.UpdateableList;
import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.ThumbnailCache;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.view.ButtonSeekBar;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.modules.LivePreview;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.curves.CurvesDialog;
import com.elrelia.component.xmp.layers.XMPGenericAdjustments;
import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;
import com.jalmefen.photomate2.R;

import java.io.ByteArrayOutputStream;

public class Develop extends PhotoMateActivity  {

    ThreadExecutor previewThreads = new ThreadExecutor(4,2);

    private XMPInterface currentXMP; // to display the image
    protected BitmapGroup currentBitmapGroup; // contains the processed bitmap
    private int exposureSetting; // exposure Setting for start up
    private int currentPos = -1; // current Position in picture folder
    // to indicate if mutliselect is enabled
    private boolean multiSelect = false;
    // get boolean array for selected Items
    private boolean[] selected;
    private ExtendedFile currentFile;
    private CurvesDialog curvesDialog = null;
    private ListView list;

    private SharedPreferences preferences;
    private ExtendedImageView mainImage;
    private Context context;
    public void updateHistoryButtons(){
        // Both edit panels reuse the xmpUndo and xmpRedo ids, so each button is looked up inside
        // its own container.
        View simpleUndo = findViewById(R.id.xmpSimpleEdit).findViewById(R.id.xmpUndo);
        View advanceUndo = findViewById(R.id.xmpEdit).findViewById(R.id.xmpUndo);

        simpleUndo.setEnabled(getUndoPossible());
        advanceUndo.setEnabled(getUndoPossible());
        View simpleRedo = findViewById(R.id.xmpSimpleEdit).findViewById(R.id.xmpRedo);
        View advanceRedo = findViewById(R.id.xmpEdit).findViewById(R.id.xmpRedo);
        simpleRedo.setEnabled(getRedoPossible());
        advanceRedo.setEnabled(getRedoPossible());

        // A long press on any of the four buttons opens the history. Each call replaces the
        // listeners set before.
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
     * Defaults to recording the change in history.
     */
    public void updateXMPView(XMPInterface xmp, boolean mustSave){
        updateXMPView(xmp, mustSave, true);
    }
    /**
     * Re-renders the working XMP with mustSave set to true.
     */
    public void updateXMPView(){
        updateXMPView(currentXMP, true);
    }
    /**
     * The curves dialog, when open, gets the new histogram after the render and the history
     * update.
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
    private abstract static class OnXMPReady{
        public abstract void onXMPReady(XMPInterface interf);
    }
    private static abstract class XMPCallback{
         public abstract void runOperation(XMPInterface xmp);
    }
    protected void showCropView(){
        // Without an XMP there is nothing to edit, so only a toast is shown and no crop is
        // started.
        if (currentXMP == null){
            Toast.makeText(context, R.string.editingNotPossibleNoPermission, Toast.LENGTH_LONG).show();
            return;
        }
        // Compression runs on its own thread, because it may repeat several times on a large
        // bitmap.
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
                    bmp = BitmapOperations.scaleBitmapCompletePixels(bmp,2000000, 2);
                    ByteArrayOutputStream os;
                    int quality = 90;
                    // lower the jpeg quality until the data fits into the intent
                    do {
                        // A new stream on each pass, so bytes from the previous quality attempt
                        // are not kept in front of the new ones.
                        os = new ByteArrayOutputStream(); // reset it
                        bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);
                        Log.d("crop", "quality "+quality);
                        quality-=10;
                    }while (os.size() >= 499*1024);
                    // The result code 2 passed to startActivityForResult below is what the
                    // activity result callback receives for this crop.
                    i.putExtra("bitmap",os.toByteArray());
                    i.putExtra("actualRawDecoded", currentBitmapGroup.getActualRawDecoded());
                    i.setAction(Intent.ACTION_VIEW);
                    i.putExtra("fileName", currentFile.toString());
                    i.putExtra("XMP", currentXMP.toXMPString());
                    startActivityForResult(i, 2);
                }
            }
        };
        t.start();
    }

    private abstract class OnSimplePreviewChoosen implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // getXMP supplies the preset. It is rendered, added to history and pushed back into
            // the simple sliders so they show the new values.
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

    private abstract class onEditListener implements SeekBar.OnSeekBarChangeListener {

        private XMPGenericAdjustments xmp;
        private int startProgress;
        /**
         * Default render flags for the quick preview, unless the int constructor overrides them.
         */
        private int renderFlags = 6;
        private LivePreview preview;

        public onEditListener() {
            super();
        }

        public onEditListener(int renderFlags) {
            this.renderFlags = renderFlags;
        }

        /**
         * With a layer given, edits go to that layer instead of the working XMP.
         */
        public onEditListener(XMPGenericAdjustments  x) {
            xmp = x;
        }

        /**
         * to override
         * @param progress
         */
        public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
            throw new NoSuchMethodError("onSetXMP XMPGenericAdjustments should be overwriten");
        }
        /**
         * The cast requires xmp to be an XMPGenericAdjustments. Subclasses must override the
         * XMPGenericAdjustments overload, or the call throws NoSuchMethodError.
         */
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
         * True when no layer was given, or when the given layer is the working XMP itself.
         */
        private boolean isGlobalXMP(){
            return (xmp == currentXMP || xmp == null);
        }

        @Override
        public void onProgressChanged(SeekBar sb, final int progress, boolean fromUser) {
            // The SeekBar must be a ButtonSeekBar, or this cast throws.
            ButtonSeekBar seekBar = (ButtonSeekBar) sb;
            // The value is applied on every change, including programmatic ones. The live preview
            // and the quick render happen only for user changes.
            updateXMP(seekBar.getProgress());
            XMPGenericAdjustments currentLayer = seekBar.getLivePreviewAdjustment();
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

        /**
         * Order: apply the final value, stop any live preview, do the full render with a history
         * entry, run the subclass hook, then copy the edit to the selected files.
         */
        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            updateXMP(seekBar.getProgress());
            if (preview != null)
                preview.stopPreview();
            updateXMPView(currentXMP, true);
            onStopTracking();
            // Edits that target a separate layer object are not copied to the other selected
            // files.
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

        /**
         * Same contract as the seek bar listener: the cast requires an XMPGenericAdjustments, and
         * the other overload must be overridden.
         */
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
            // A null layer means the working XMP.
            if (xmp == null)
                onSetXMP(currentXMP);
            else
                onSetXMP(xmp);
        }
        private boolean isGlobalXMP(){
            return (xmp == currentXMP || xmp == null);
        }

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


    private class DevelopAdapter extends BaseAdapter implements UpdateableList{
        private ExtendedFile[] files;

        final ThumbnailCache cache;
        final XMPInterface[] interfaces;
        public DevelopAdapter(ExtendedFile[] f){
            files = f;
            // Thumbnails are cached by position, as a string key.
            cache = ThumbnailCache.useDefaultSize(context, 2);
            interfaces = new XMPInterface[f.length];

        }
        @Override
        public int getCount() {
            // A null file array yields an empty list.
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

            // Before the list is laid out its width is 0, so the cell keeps its old params.
            // Otherwise it spans the list width minus horizontal padding, with a 4:3 height: an
            // 800 px list with 16 px padding on each side gives 768×600.
            if (list.getWidth() > 0) {

                view.setLayoutParams(new AbsListView.LayoutParams(
                        list.getWidth() - list.getPaddingLeft()
                                - list.getPaddingRight(), (int) (list.getWidth() * .75f)));
            }
            // The edited badge is a square a fifth of the list width, for example 160 px for an
            // 800 px list.
            edited.setLayoutParams(new FrameLayout.LayoutParams(list
                    .getWidth() / 5, list.getWidth() / 5, Gravity.BOTTOM
                    | Gravity.RIGHT));
            view.setBackgroundColor((position == currentPos) ? Color.rgb(
                    0, 68, 170) : Color.TRANSPARENT);

            // In multi-select, selected rows get the same highlight as the current row. selected
            // must be non-null and at least as long as the file list.
            if (multiSelect && selected[position])
                view.setBackgroundColor(Color.rgb(0, 68, 170));
            edited.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            // justXMP only refreshes the edited badge. The edit check runs off the UI thread and
            // only the visibility change is posted back.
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
                final double id = position;
                iv.getBitmap();

                iv.setViewType(1);
                iv.resetViewState();
                iv.setImageBitmap(null);
                iv.forceXMPRendering();
                iv.setXmpExposurePreview(exposureSetting);
                iv.setId(id);

                // -1 means no type icon exists for this file. Any other value is shown directly
                // and the file is not decoded.
                int res = files[position].getMimeTypeImage();
                if (res != -1) {
                    iv.setImageResource(res);
                } else {

                    BitmapGroup cacheBitmap = cache.get("" + position);
                    if (cacheBitmap != null && cacheBitmap.isValid()) {
                        if (cacheBitmap.getHasXMPEdits())
                            edited.setVisibility(View.VISIBLE);
                        if (position == currentPos) {
                            if (currentBitmapGroup != null) {
                            }
                        }
                        iv.setImageBitmapGroup(cacheBitmap, false, true, true);
                        // An XMP waiting in interfaces for this position is applied once to the
                        // cached thumbnail and then cleared, so later binds show the cached bitmap
                        // as it is.
                        if (interfaces[position] != null){
                            Log.d("develop thumb", "found current xmp");
                            XMPRenderValueConverter converter = getXmpRenderValueConverter(interfaces[position]);
                            iv.setXMP(converter);
                            // Four redraws of the list are scheduled 0.5 s apart, up to 2 s,
                            // rather than a single one.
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
                                        // Target decode size in pixels, for example 400×300 =
                                        // 120,000. Before layout both sides are 0, so a fallback
                                        // of 20,000 is used instead.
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
                                        // Every non-null decode is cached, but the cache hit path
                                        // requires isValid(), so an invalid entry is decoded again
                                        // on the next bind.
                                        if (bitmap != null)
                                            DevelopAdapter.this.cache.put(""+position, bitmap);

                                        if (bitmap != null && bitmap
                                                .isValid()){
                                            bg = bitmap;
                                            bg.setHasXMPEdits(hasEdits);
                                            withXMP = true;
                                        } else {
                                            // On a failed or invalid decode the placeholder image
                                            // is shown and no XMP is applied to it.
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
                                                // Cells are recycled, so the result is applied only
                                                // if this view still carries the id set for this
                                                // position when the decode started. Otherwise a late
                                                // decode would paint another row's thumbnail.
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
         * Thumbnails are rendered without luminance and lens corrections, but with white balance.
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
            // Only the file array is replaced. notifyDataSetChanged makes the list rebind its
            // visible cells.
            files = f;
            notifyDataSetChanged();
        }
    }
}
