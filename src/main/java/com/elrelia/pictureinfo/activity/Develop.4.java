package com.elrelia.pictureinfo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.elrelia.component.adapter.SimpleEditAdapter;
import com.elrelia.component.adapter.SimplePreviewsAdapter;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileListUpdater;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.SimplePreviewData;
import com.elrelia.component.view.ButtonSeekBar;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.layers.XMPGenericAdjustments;
import com.elrelia.component.xmp.renderer.AutoAdjust_2_0;
import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;
import com.jalmefen.photomate2.R;

public class Develop extends PhotoMateActivity {

  private static int SIMPLE_PREVIEWS_BITMAP_SIZE = 20000;

  /**
   * The subclass supplies, and may first modify, the XMP. The click then redraws the image and
   * re-syncs the slider from it.
   */
  private abstract class OnSimplePreviewChoosen implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      XMPInterface newXMP = getXMP();
      updateXMPView(newXMP, true);
      updateSimpleSlider(newXMP);
    }

    public abstract XMPInterface getXMP();
  }

  /**
   * One operation, run by forAllSelectedFiles against each selected file's XMP.
   */
  private static abstract class XMPCallback {
    public abstract void runOperation(XMPInterface newXMP);
  }

  private int exposureSetting;
  private ExtendedFile currentFile;
  private XMPInterface currentXMP;
  private ExtendedImageView mainImage;
  private Runnable onBitmapUpdate;

  protected BitmapGroup currentBitmapGroup;
  private SharedPreferences preferences;

  private Context context;
  private FileListUpdater listUpdater;

  /**
   * -1 means no simple option is selected; other values index R.array.simpleEditOptions.
   */
  private int simpleSetting = -1;

  /**
   * Slider progress 0..200 maps to values -100..100, with 100 as neutral. For example, progress
   * 130 stores 30.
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
   * Progress 0..1000 maps to exposure -5..+5 in hundredths, with 500 as neutral. Exposure 1.25
   * shows as 625, and 625/100 - 5 stores 1.25 again.
   */
  private void setExposure(XMPGenericAdjustments newXMP, ButtonSeekBar seekExposure) {
    seekExposure.reset();
    seekExposure.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
    seekExposure.setMax(1000);
    seekExposure.setDefaultValue(500);
    // The cast truncates toward zero, so anything finer than a hundredth is dropped.
    seekExposure.setProgress((int) (100 * newXMP.getExposure() + 500));
    seekExposure.setValueFactor(100.0f);
    seekExposure.setOnSeekBarChangeListener(new onEditListener(newXMP) {
      @Override
      public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
        xmp.setExposure((float) progress / 100 - 5);
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // listUpdater may be null; otherwise it pauses and resumes with the activity.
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
   * Decodes on a worker thread and applies the result on the UI thread. currentBitmapGroup is
   * assigned even when the result is null or invalid, so every reader has to check it.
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


  private void updateWhitebalanceSliders(XMPInterface xmp, final boolean reset) {
    SeekBar whitebalance = (SeekBar) findViewById(R.id.xmpWhitebalance);
    SeekBar tint = (SeekBar) findViewById(R.id.xmpTint);
    if (xmp.hasRawWhitebalance()) {
      whitebalance.setProgress(tempToBarWhitebalance(xmp.getWhitebalance()));
    } else {
      // Non-raw white balance is shifted by 1000 so that -1000 lands at progress 0.
      whitebalance.setProgress(xmp.getWhitebalance() + 1000);
    }
    tint.setProgress(currentXMP.getTint() + 150);
    // Copies the current white balance and tint to every selected file, or resets them when reset
    // is set.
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

  private void autoEnhance(final XMPInterface xmp) {
    final ProgressDialog pd = ProgressDialog.show(context, getString(R.string.xmpAutoAdjust), getString(R.string.xmpAutoAdjustInfo), true, false);
    new Thread() {
      @Override
      public void run() {
        try {
          // Failures are swallowed so the dialog is still dismissed and the view refreshed.
          new AutoAdjust_2_0(context, currentBitmapGroup, xmp);
        } catch (Throwable e) {
          e.printStackTrace();
        }
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Any failure while cancelling is ignored so the refresh below still runs.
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

  private void xmpSettingsSimple(final XMPInterface xmp) {
    findViewById(R.id.whitebalanceLoadingSimple).setVisibility(View.INVISIBLE);
    ListView xmpSimple = (ListView) findViewById(R.id.xmpSimpleEditList);
    xmpSimple.setVisibility(View.VISIBLE);
    final String[] options = getResources().getStringArray(R.array.simpleEditOptions);
    // The adapter is created once and reused, so the selection survives repeated calls.
    if (xmpSimple.getAdapter() == null) {
      xmpSimple.setAdapter(new SimpleEditAdapter(context, 0, options));
    }

    final SimpleEditAdapter adapter = (SimpleEditAdapter) xmpSimple.getAdapter();
    // Re-applies the remembered option with fromUser false. An open option only re-syncs its
    // slider instead of closing.
    setSimpleSetting(simpleSetting, adapter, xmp, false);

    xmpSimple.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setSimpleSetting(position, adapter, xmp, true);
      }
    });
  }

  /**
   * The preview builder is kept in onBitmapUpdate so it can be run again later. It runs now only
   * when a bitmap is already loaded, because it scales currentBitmapGroup.
   */
  private void prepareSimplePreviews(final XMPInterface xmp, final ButtonSeekBar seek, final int position) {
    onBitmapUpdate = new Runnable() {
      @Override
      public void run() {
        findViewById(R.id.simpleEditPreviewFullscreen).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog shows 31 steps at i/30 of the slider range. With a max of 200 the
            // progress values are 0, 6, 13, 20 … 200, truncated toward zero.
            SimplePreviewData[] data = new SimplePreviewData[31];
            final String name = getResources().getStringArray(R.array.simpleEditOptions)[position];
            final int[] progress = new int[31];
            final onEditListener listener = (onEditListener) seek.getOnSeekBarChangeListener();
            for (int i = 0; i < 31; i++) {
              float percentage = (float) i / 30;
              progress[i] = (int) (seek.getMax() * percentage);
              XMPInterface xmpClone = xmp.clone();
              XMPRenderValueConverter converter = new XMPRenderValueConverter(xmpClone, true);
              converter.setNoLuminance(true);
              converter.setRenderLensCorrections(false);
              // Luminance (10) and colour noise (11) render with luminance enabled; every other
              // option renders with it disabled.
              if (position != 10 && position != 11) {
                converter.setNoLuminance(true);
              } else {
                converter.setNoLuminance(false);
              }
              // Each step is applied to a clone, so the real XMP changes only when a cell is
              // picked.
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
                // Zooming in removes a column, down to a minimum of 2; zooming out adds one, up to
                // a maximum of 10.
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
                dialog.cancel();
                // This position is the grid cell index and shadows the option index. It selects
                // the matching value in progress[].
                listener.updateXMP(progress[position]);
                updateXMPView(xmp, true);
                updateSimpleSlider(xmp);
              }
            });

            // The layout is set after show() so the dialog fills the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

          }
        });

        LinearLayout layout = (LinearLayout) findViewById(R.id.simpleEditPreviewImages);
        layout.removeAllViews();
        // Each preview uses the inner width and 3/4 of it as height; count is how many fit
        // vertically. A width of 400 and a height of 1000 give 400x300 cells and count 3, at 0,
        // 0.5 and 1.0 of the range.
        int sizeX = layout.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight();
        int sizeY = (int) (sizeX * 0.75);
        int count = layout.getHeight() / sizeY;

        BitmapGroup small = currentBitmapGroup.copyAndScale(SIMPLE_PREVIEWS_BITMAP_SIZE, 2);
        for (int i = 0; i < count; i++) {
          // With count 1 this is 0/0f, which is NaN, and the cast to int turns it into progress 0.
          // With count 0 no previews are added.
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
          iv.setOnClickListener(new OnSimplePreviewChoosen() {
            @Override
            public XMPInterface getXMP() {
              // Picking a preview commits its value to the real XMP through the slider listener
              // and returns that XMP, not the clone.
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
   * Fewer columns make bigger cells, so zooming in decrements the count.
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
   * Choosing the open option again, or passing -1, closes the editor. A programmatic call with the
   * open option only refreshes the slider. The sidebar list comes back only if "developSidebar" is
   * true, which is the default.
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
   * These indices must follow the order of R.array.simpleEditOptions, which also supplies the
   * names shown in the previews.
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
      // Colour noise mode is forced to 2 before the slider is configured.
      setColorNoise(xmp, seekBar);
    }
  }
}
