package com.elrelia.pictureinfo.activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.view.ButtonSeekBar;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.modules.BrushTouchListener;
import com.elrelia.component.view.modules.CircularGradientTouchListener;
import com.elrelia.component.view.modules.GradientTouchListener;
import com.elrelia.component.view.modules.LassoTouchListener;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.curves.CurvesDialog;
import com.elrelia.component.xmp.curves.ImageCurves;
import com.elrelia.component.xmp.layers.XMPBrushAdjustment;
import com.elrelia.component.xmp.layers.XMPGenericAdjustments;
import com.elrelia.component.xmp.layers.XMPLocalAdjustment;
import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;
import com.elrelia.component.xmp.renderer.XMPRenderer;
import com.jalmefen.photomate2.R;
import java.util.ArrayList;

public class Develop extends PhotoMateActivity {

  /**
   * Pixel sizes for the XMP renderer, indexed by the preview quality setting.
   */
  private static int[] XMP_PREVIEW_SIZES = { 300, 500, 750, 1000, 1300, 3500 };
  /**
   * Index into XMP_PREVIEW_SIZES, so the default preview is 750.
   */
  private static int XMP_DEFAULT_PREVIEW_QUALITY = 2;
  private Context context;
  protected BitmapGroup currentBitmapGroup;
  private ExtendedFile currentFile;
  private XMPInterface currentXMP;
  private DevelopAdapter imageAdapter;
  private int lastColorMode;
  private ListView list;
  private ExtendedImageView mainImage;
  private SharedPreferences preferences;
  private int xmpHistoryPosition;
  private int currentPos = -1;
  private CurvesDialog curvesDialog = null;
  private ArrayList<XMPInterface> xmpHistory = new ArrayList<>();

  public View getSmallView(int pos) {
    // ListView only holds children for visible rows, so the adapter position is shifted by the
    // first visible one. The result is null when the row is off screen.
    View child = list.getChildAt(pos - list.getFirstVisiblePosition());
    Log.d("develop_child", "offset " + (pos - list.getFirstVisiblePosition()));
    return child;
  }

  public void setPreviewToXMP(XMPInterface xmp) {
    // Resets the scale factor to 1 before setXMP, so a quick reduced render does not linger.
    updateXMPPreviewScale();
    mainImage.setXMP(new XMPRenderValueConverter(xmp, true));
    // currentPos starts at -1 and must point at a row before this is called.
    imageAdapter.interfaces[currentPos] = xmp;
    View view = list.getChildAt(currentPos - list.getFirstVisiblePosition());
    // Rebinding the existing child view refreshes the visible row in place without reloading the
    // whole list.
    list.getAdapter().getView(currentPos, view, list);
    updateHistogram();
  }

  private int shiftHue(int color, int shift) {
    // Converts degrees to radians for the hue rotation matrix. A shift of 0 gives cos 1 and sin 0,
    // which leaves red and green unchanged.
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
    // The rotation can push a channel outside 0..255, so each channel is clamped before rebuilding
    // the color.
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
   * mode 0 is saturation, 1 is luminance and 2 is hue. Any other mode reads luminance values.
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
    // One swatch per color slot. It must have at least XMPInterface.COLORS.length entries, as must
    // the colorNames array.
    int[] colorsCode =
        new int[] { 0xFFFF0000, 0xFFFF7700, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
            0xFF7700FF, 0xFFFF00FF };
    for (int i = 0; i < XMPInterface.COLORS.length; i++) {
      TextView tv = new TextView(context);
      // Copied into a final local so the listeners below capture this row's index.
      final int pos = i;
      tv.setText(colors[i] + ":");
      ButtonSeekBar seek = new ButtonSeekBar(context, null);
      int[] gradient = new int[2];
      if (mode == 0) {
        gradient[0] = 0xFF777777;
        gradient[1] = colorsCode[i];
      } else if (mode == 1) {
        int r = Color.red(colorsCode[i]);
        int g = Color.green(colorsCode[i]);
        int b = Color.blue(colorsCode[i]);
        // The luminance bar runs from a tenth of the color's brightness up to the full color.
        gradient[0] = Color.rgb(r / 10, g / 10, b / 10);
        gradient[1] = colorsCode[i];
      } else if (mode == 2)
        gradient = new int[] { shiftHue(colorsCode[i], 100), colorsCode[i],
            shiftHue(colorsCode[i], -100), };
      seek.setBackgroundGradient(gradient);
      // The bar spans 0..200 with 100 as neutral, giving stored values of -100..100.
      seek.setMax(200);
      seek.setDefaultValue(100);
      final ButtonSeekBar seek1 = seek;
      tv.setOnClickListener(new onEditResetListener() {
        @Override
        public void onSetXMP(XMPInterface xIn) {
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
      // Without stored data every bar sits at neutral.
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

  protected void showCurves(final XMPGenericAdjustments xmp) {
    // A second call while the dialog is open only closes it, so this works as a toggle. Without a
    // bitmap there is nothing to average or show.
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
                    // Quick updates skip luminance and sharpness at reduced size, while a full
                    // update renders at preview scale.
                    if (quickUpdate)
                      updateXMPViewQuick();
                    else
                      updateXMPView(currentXMP, true, true);
                  }
                }
        );
    updateXMPView();
  }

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

  protected void showXmpFragments() {
    View v = findViewById(R.id.xmpColorsGroup);
    // Basics and detail are shown unless turned off. All other groups stay hidden unless turned
    // on.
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
    mainImage.setScaleFactor(1, false);
  }

  private void updateXMPViewQuick(XMPRenderValueConverter converter) {
    // Renders at a quarter of the preview scale for fast feedback while dragging.
    // updateXMPPreviewScale sets the factor back to 1.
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
    // Settings are saved before the export starts, so the export renders the current edits.
    if (currentFile != null) {
      Log.d("develop", "saving xmp...");
      saveCurrentXMP();
      Intent i = new Intent(this, ExportActivity.class);
      Log.d("develop", currentFile.getParentFile().toString());
      i.putExtra("path", currentFile.getParentFile().toString());
      i.putExtra("file", currentFile.toString());
      i.putExtra("convertMode", 1);
      i.putExtra("xmpRendering", true);
      startActivityForResult(i, 5);
    }
  }

  /**
   * sets size of the xmp renderer based on the given quality
   * 
   * @param id
   *          id of the quality
   */
  public void setXMPPreviewQuality(int id) {
    // id must lie within 0..5, because any other value throws.
    mainImage.setXMPResolution(XMP_PREVIEW_SIZES[id]);
  }

  /**
   * Maps bar progress 0..2000 onto a quadratic temperature scale of 2000..50000. Progress 1000
   * gives 2000 + 48000 * 0.25 = 14000, so the lower half of the bar covers only the first quarter
   * of the range.
   */
  protected int barWhitebalanceToTemp(int progress) {
    return (int) (2000 + 48000 * Math.pow(progress / 2000.0, 2));
  }

  /**
   * Inverse of barWhitebalanceToTemp: 14000 gives 2000 * sqrt(0.25) = 1000. A temperature below
   * 2000 takes the root of a negative number, and the cast of NaN yields 0.
   */
  protected int tempToBarWhitebalance(int temp) {
    return (int) (2000 * Math.sqrt((temp - 2000) / 48000.0));
  }

  private void setXmpRenderingPreview() {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    final int mode = p.getInt("xmpPreviewMode", 0);
    View def = findViewById(R.id.xmpPreviewDefault);
    View left = findViewById(R.id.xmpPreviewLeft);
    View right = findViewById(R.id.xmpPreviewRight);
    View top = findViewById(R.id.xmpPreviewTop);
    View bottom = findViewById(R.id.xmpPreviewBottom);
    View full = findViewById(R.id.xmpPreviewFull);
    // While the button is held the view switches to mode 5 and returns to the previous mode on
    // release or cancel. A press shorter than a second shows a hint.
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
          if (System.currentTimeMillis() - time < 1000)
            Toast.makeText(context, R.string.xmpPreviewFull, Toast.LENGTH_LONG).show();
        }
        // Consuming every event keeps the UP and CANCEL events coming to this listener.
        return true;
      }
    };
    full.setOnTouchListener(listener);
    // The button for the active mode is disabled so it cannot be chosen twice.
    def.setEnabled(mode != 0);
    left.setEnabled(mode != 1);
    right.setEnabled(mode != 2);
    top.setEnabled(mode != 3);
    bottom.setEnabled(mode != 4);
    View copy = findViewById(R.id.xmpPreviewCopy);
    // Copying needs a second preview side, which mode 0 does not have.
    copy.setEnabled(mode == 0 ? false : true);
    copy.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Takes the settings shown on the preview side into currentXMP and refreshes the controls
        // from them.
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
        // Rerunning the setup updates the enabled buttons and the view mode from the value just
        // committed.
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

  public void undo() {
    if (xmpHistoryPosition > 0) {
      // History entries are copied on the way out, so later edits to currentXMP never alter the
      // stored entry.
      currentXMP = xmpHistory.get(--xmpHistoryPosition).newInstance(true);
      xmpSettings(currentXMP, currentXMP);
    }
  }

  public void redo() {
    // Callers must check getRedoPossible first, because an index past the end of the history
    // throws.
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
    // Only the last entry is checked for a duplicate, and the check runs before any trimming.
    if (xmpHistory.size() <= 0 || !xmpHistory.get(xmpHistory.size() - 1).equals(xmp)) {
      // Drops entries until the list holds xmpHistoryPosition + 1 items. With 5 entries and
      // position 2, indices 4 and 3 go, leaving 3.
      for (int i = xmpHistory.size(); xmpHistoryPosition + 1 < i; --i)
        xmpHistory.remove(xmpHistory.size() - 1);
      // A copy is stored so later edits to the caller's object do not change the history.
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

  public void showHistory() {
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(R.string.xmpHistory);
    String[] info = new String[xmpHistory.size()];
    int i = 0;
    for (XMPInterface xmp : xmpHistory) {
      String txt = getString(R.string.historyOpen);
      // Entries without history info are shown with the open label.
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
        // Jumps straight to the chosen entry. Later entries stay, so redo can still reach them.
        xmpHistoryPosition = which;
        currentXMP = xmpHistory.get(xmpHistoryPosition).newInstance(true);
        xmpSettings(currentXMP, currentXMP);
      }
    });
    b.show();
  }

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
          // The selection is read again when the points arrive, so the brush edited is the one
          // selected at that moment.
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
        // Picked coordinates are relative to the image in 0..1, and picks outside it are ignored.
        if (pickedX < 0 || pickedX >= 1 || pickedY < 0 || pickedY >= 1)
          return;
        XMPLocalAdjustment layer =
            currentXMP.addThresholdLayer(getCurrentLayer(), pickedX, pickedY);
        showLayers(currentXMP, true, layer);
      }
    });
  }

  /**
   * Returns null when nothing usable is selected, for example an empty layer list or no selection,
   * because any failure is caught. The add methods pass that null on.
   */
  private XMPLocalAdjustment getCurrentLayer() {
    Spinner s = (Spinner) findViewById(R.id.xmpLayersList);
    try {
      return (XMPLocalAdjustment) currentXMP.getLayers().get(s.getSelectedItemPosition());
    } catch (Throwable e) {
      return null;
    }
  }

}
