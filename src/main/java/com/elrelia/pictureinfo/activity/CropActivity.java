/*
 * Crop editor screen: it gets an image file name and an XMP string from the intent, shows the
 * image, and lets the user change the crop held in the XMP object. The user can drag on the
 * CropImageView, move four seek bars, rotate, mirror, straighten, or pick an aspect constraint
 * from a spinner. The bars store each crop edge as a fraction times MAX_PROGRESS. refreshCrop
 * copies the bars into the crop, and the view's onChange callback copies the crop back into the
 * bars, so the two stay in step. Sidebar visibility, grid mode and the last chosen constraint are
 * kept in default shared preferences, and save returns the serialized XMP to the caller.
 */
package com.elrelia.pictureinfo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.Help;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.view.ButtonSeekBar;
import com.elrelia.component.view.CropImageView;
import com.elrelia.component.xmp.XMPInterface;
import com.jalmefen.photomate2.R;

import java.util.ArrayList;

public class CropActivity extends PhotoMateActivity
{
  /**
   * Scale between crop fractions and seek bar progress: a left edge at 0.25 of the width becomes
   * progress 250, and the full range is 0 to 1000.
   */
  private static final int MAX_PROGRESS = 1000;
  XMPInterface xmp;
  CropImageView image;
  ButtonSeekBar barLeft, barTop, barRight, barBottom;
  CheckBox checkGrid;
  SharedPreferences preferences;
  private Context context;
  private Activity activity;
  /**
   * Duration in milliseconds of the sidebar slide animation.
   */
  private static final long MOVE_SPEED = 500;
  /**
   * Sidebar width recorded by minimize and used as the start offset in maximize; it stays 0 if the
   * sidebar is maximized before any minimize in this instance, and then the slide has no distance.
   */
  private int rightSize;
  private ImageButton mirrorHorizontal;
  private ImageButton mirrorVertical;
  ImageButton rotateLeft;
  ImageButton rotateRight;

  /**
   * The edited crop only leaves the screen here, as the XMP extra on a RESULT_OK result.
   */
  public void save()
  {
    Intent result = new Intent();
    result.putExtra("XMP", xmp.toXMPString());
    setResult(Activity.RESULT_OK, result);
    finish();
  }

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
  switch (item.getItemId())
  {
    case R.id.menuCropSave:
      save();
      return true;
    case R.id.menuCropReset:
      reset();
      return true;
    default:
      return super.onOptionsItemSelected(item);
  }
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
  MenuInflater inflater = getMenuInflater();
  inflater.inflate(R.menu.menu_crop, menu);
  Preferences.setMenuAppearance(this, menu);
  return true;
}

  /**
   * Chained tutorial: the first hint covers the crop image, and its click listener opens a second
   * hint that points at the maximize button.
   */
  private void showHelp()
  {
    Help.showTutorial(this, image, null, 0.3f, R.string.helpCrop, R.string.helpCropInfo, new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        Help.showTutorial(CropActivity.this, R.id.cropMaximize, R.string.helpCropMore, R.string.helpCropMoreInfo, null);
      }
    });
  }
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The theme is applied before StyleApp.setContentView inflates the layout, so the views pick
    // it up.
    setTheme(Preferences.getTheme(this));
    getActionBar().setDisplayHomeAsUpEnabled(true);

    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    context = this;
    activity = this;
    Bundle extras = getIntent().getExtras();
    // Extras are assumed present; the file is final because the background decode thread reads it
    // too.
    final ExtendedFile file = new ExtendedFile(extras.getString("fileName"), context);

    StyleApp.setContentView(this, R.layout.crop);
    image = (CropImageView) findViewById(R.id.cropImage);

    // Restores a sidebar the user left open: it shows the bar and the minimize button and hides
    // the maximize button.
    if (preferences.getBoolean("cropSidebar", false))
    {
      findViewById(R.id.cropBarRight).setVisibility(View.VISIBLE);
      findViewById(R.id.cropMinimize).setVisibility(View.VISIBLE);
      findViewById(R.id.cropMaximize).setVisibility(View.GONE);
    }

    // The XMP object is filled before any other step, because both load paths and the bar setup
    // below read its crop.
    xmp = new XMPInterface(context, file, false);
    xmp.fromXMPString(getIntent().getExtras().getString("XMP"));

    Button straighten = (Button) findViewById(R.id.cropStraighten);
    straighten.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        straightenImage();
      }
    });
    ImageButton ib = (ImageButton) findViewById(R.id.cropMinimize);
    ib.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        minimize();
      }
    });
    ib = (ImageButton) findViewById(R.id.cropMaximize);
    ib.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        maximize();
      }
    });

    // A "bitmap" byte array extra is decoded at once on the UI thread; without it the file is
    // decoded and rotated on a worker thread behind a progress dialog.
    byte[] bitmap = getIntent().getExtras().getByteArray("bitmap");
    if (bitmap == null)
    {
      final Dialog dialog = ProgressDialog.show(this, getString(R.string.cropLoading), getString(R.string.cropLoadingInfo));
      new Thread()
      {
        @Override
        public void run()
        {
          BitmapGroup bg = Decoder.decodeAndRotateImage(activity, file);
          final Bitmap btm = bg.getBitmap();
          // The worker may not touch views, so all view setup after decoding is posted to the UI
          // thread.
          runOnUiThread(new Runnable()
          {
            @SuppressWarnings("deprecation")
            @Override
            public void run()
            {
              // Cancelling can fail if the window has already gone, and loading still goes on when
              // it does.
              try
              {
                dialog.cancel();
              }
              catch (Throwable e) { /* not critical */}

              // Only this async path calls refreshCrop here, writing the bar values (seeded below
              // while the decode ran) into the crop.
              image.setXMP(xmp, getIntent().getBooleanExtra("actualRawDecoded", false));
              image.setImage(btm, false);
              setBitmap();
              refreshCrop();
              setConstrainState();
            }
          });
        }
      }.start();

    }
    else
    {
      image.setXMP(xmp, getIntent().getBooleanExtra("actualRawDecoded", false));
      Log.d("crop", "decoding bitmap");
      image.setImage(BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length), false);
      setBitmap();
      Log.d("crop", "bitmap ready");
      setConstrainState();
    }

    // Crop read straight after loading the XMP, to seed the four bars.
    RectF crop = xmp.getCrop().getRect();

    rotateLeft = (ImageButton) findViewById(R.id.rotateLeft);
    rotateLeft.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        // Each rotate or mirror button changes the crop in place and then runs the full refresh,
        // so bars, view and aspect labels follow.
        xmp.getCrop().rotateLeft();
        refreshAll();
      }
    });
    rotateRight = (ImageButton) findViewById(R.id.rotateRight);
    rotateRight.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        xmp.getCrop().rotateRight();
        refreshAll();
      }
    });
    mirrorHorizontal = (ImageButton) findViewById(R.id.mirrorHorizontal);
    mirrorHorizontal.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        xmp.getCrop().flipHorizontal();
        refreshAll();
      }
    });
    mirrorVertical = (ImageButton) findViewById(R.id.mirrorVertical);
    mirrorVertical.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        xmp.getCrop().flipVertical();
        refreshAll();
      }
    });
    barLeft = (ButtonSeekBar) findViewById(R.id.cropLeft);
    barTop = (ButtonSeekBar) findViewById(R.id.cropTop);
    barRight = (ButtonSeekBar) findViewById(R.id.cropRight);
    barBottom = (ButtonSeekBar) findViewById(R.id.cropBottom);
    checkGrid = (CheckBox) findViewById(R.id.cropGrid);

    // Grid mode is kept as an int, and any nonzero value checks the box.
    checkGrid.setChecked(preferences.getInt("cropGrid", 0) != 0);
    refreshGridState();

    checkGrid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // commit writes at once, so refreshAll reads the new grid value through refreshGridState.
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("cropGrid", isChecked ? 1 : 0);
        e.commit();
        refreshAll();
      }
    });

    // Fractions are truncated to ints: a left edge of 0.12345 gives progress 123.
    barLeft.setProgress((int) (crop.left * MAX_PROGRESS));
    barRight.setProgress((int) (crop.right * MAX_PROGRESS));
    barBottom.setProgress((int) (crop.bottom * MAX_PROGRESS));
    barTop.setProgress((int) (crop.top * MAX_PROGRESS));

    barLeft.setValueFactor(MAX_PROGRESS);
    barRight.setValueFactor(MAX_PROGRESS);
    barBottom.setValueFactor(MAX_PROGRESS);
    barTop.setValueFactor(MAX_PROGRESS);

    // Programmatic setProgress calls (reset, onChange) do not refresh because fromUser is false,
    // which avoids a loop with the onChange callback; releasing the thumb runs one more refresh.
    barLeft.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        refreshAll();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        if (fromUser)
          refreshAll();
      }
    });
    barRight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        refreshAll();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        if (fromUser)
          refreshAll();
      }
    });
    barBottom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        refreshAll();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        if (fromUser)
          refreshAll();
      }
    });
    barTop.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        refreshAll();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        if (fromUser)
          refreshAll();
      }
    });
    // A drag on the image changes the crop; this copies it into the bars and pushes them back
    // through refreshCrop, so the crop ends up at the bars' 1/1000 steps.
    image.onChange(new Runnable()
    {
      @Override
      public void run()
      {
        RectF rect = xmp.getCrop().getRect();
        barLeft.setProgress((int) (rect.left * MAX_PROGRESS));
        barTop.setProgress((int) (rect.top * MAX_PROGRESS));
        barBottom.setProgress((int) (rect.bottom * MAX_PROGRESS));
        barRight.setProgress((int) (rect.right * MAX_PROGRESS));

        refreshCrop();
        refreshAspect();
      }
    });

    showHelp();
  }

  /**
   * The crop is reset first so the straighten angle picked by the user applies to an unrotated
   * full frame; the view calls onDone with that angle.
   */
  protected void straightenImage()
  {
    reset();
    Toast.makeText(this, R.string.straightenInfo, Toast.LENGTH_LONG).show();
    image.activateStraighten(new CropImageView.OnStraightenListener()
    {
      @Override
      public void onDone(float angle)
      {
        xmp.getCrop().setFloatAngle(angle);

        refreshAll();
      }
    });
  }

  /**
   * Shows the sidebar at once and slides it in from rightSize to 0, saving the open state right
   * away.
   */
  protected void maximize()
  {
    final ImageButton maximize = (ImageButton) findViewById(R.id.cropMaximize);
    final View right = findViewById(R.id.cropBarRight);
    maximize.setVisibility(View.GONE);

    TranslateAnimation animation = new TranslateAnimation(rightSize, 0, 0, 0);
    animation.setDuration(MOVE_SPEED);
    animation.setAnimationListener(new Animation.AnimationListener()
    {

      @Override
      public void onAnimationStart(Animation animation)
      {

      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {

      }

      @Override
      public void onAnimationEnd(Animation animation)
      {

      }
    });
    right.startAnimation(animation);
    right.setVisibility(View.VISIBLE);

    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putBoolean("cropSidebar", true);
    editor.commit();
  }

  /**
   * The width is read here while the bar is still visible, because it reports 0 once GONE. The bar
   * is hidden, the maximize button shown and the closed state saved only in onAnimationEnd, after
   * the slide-out ends.
   */
  protected void minimize()
  {
    final ImageButton maximize = (ImageButton) findViewById(R.id.cropMaximize);
    final View right = findViewById(R.id.cropBarRight);

    rightSize = right.getWidth();

    TranslateAnimation animation = new TranslateAnimation(0, right.getWidth(), 0, 0);
    animation.setDuration(MOVE_SPEED);
    animation.setAnimationListener(new Animation.AnimationListener()
    {

      @Override
      public void onAnimationStart(Animation animation)
      {

      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {

      }

      @Override
      public void onAnimationEnd(Animation animation)
      {

        right.setVisibility(View.GONE);
        maximize.setVisibility(View.VISIBLE);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("cropSidebar", false);
        editor.commit();
      }
    });
    right.startAnimation(animation);
  }

  /**
   * Passes the stored grid mode (0 when never set) to the view.
   */
  private void refreshGridState()
  {
    image.setGrid(preferences.getInt("cropGrid", 0));
  }

  /**
   * The crop is reset both before and after setBitmap, which writes the cropped bitmap and image
   * size into it. The bars are then set to the full frame (0 to 1000), so refreshAll's refreshCrop
   * writes the uncropped edges back.
   */
  protected void reset()
  {
    xmp.getCrop().reset();
    image.refresh();
    setBitmap();
    xmp.getCrop().reset();
    barLeft.setProgress(0);
    barTop.setProgress(0);
    barBottom.setProgress(MAX_PROGRESS);
    barRight.setProgress(MAX_PROGRESS);

    refreshAll();
  }

  /**
   * Euclid's algorithm: GCD(1920, 1080) goes to (1080, 840), (840, 240), (240, 120), (120, 0) and
   * returns 120.
   */
  private static int GCD(int n1, int n2)
  {
    return n2 != 0 ? GCD(n2, n1 % n2) : n1;
  }

  /**
   * Reduces n1:n2 to lowest terms; n2 must be nonzero or the modulo throws ArithmeticException.
   * 2000:1000 takes the exact-multiple path and gives 2:1, and 1920:1080 gives 16:9.
   */
  private static float[] reduce(int n1, int n2)
  {
    float[] result;

    if (n1 % n2 == 0)
    {

      result = new float[] {
        n1 / n2, 1};

      return result;
    }

    int gcd = GCD(n1, n2);

    n1 /= gcd;

    n2 /= gcd;

    result = new float[] {
      n1, n2};

    return result;
  }

  /**
   * With a step of n/50 per side, 1920x1080 tries widths 1882 to 1958 and heights 1059 to 1101, 77
   * by 43 pairs. The pair with the smallest reduced first term wins, and on ties the earliest one
   * is kept. Sides under 50 have step 0, so only the exact ratio is tried.
   */
  private static float[] reduceMulti(int n1, int n2)
  {
    ArrayList<float[]> test = new ArrayList<float[]>();

    // try sizes within about 2% and pick the ratio with the smallest first term
    int stepwidth1 = n1 / 50;
    int stepwidth2 = n2 / 50;
    for (int i = -stepwidth1; i <= stepwidth1; i++)
      for (int e = -stepwidth2; e <= stepwidth2; e++)
        test.add(reduce(n1 + i, n2 + e));
    int best = 0;
    for (int i = 1; i < test.size(); i++)
      if (test.get(i)[0] < test.get(best)[0])
        best = i;
    return test.get(best);
  }

  /**
   * The bars are the source here: all four edges are copied into the crop, and then the constrain
   * bitmap and image size are updated before the view is redrawn.
   */
  public void refreshCrop()
  {
    xmp.getCrop().setLeft(barLeft.getProgress());
    xmp.getCrop().setRight(barRight.getProgress());
    xmp.getCrop().setBottom(barBottom.getProgress());
    xmp.getCrop().setTop(barTop.getProgress());
    setBitmap();
    image.invalidateWithoutChange();
  }

  /**
   * Needs the view to already hold a bitmap; both load paths call it only after setImage.
   */
  private void setBitmap()
  {
    xmp.getCrop().setConstrainBitmap(image.getCroppedBitmap());
    xmp.getCrop().setImageSize(image.getBitmap().getWidth(), image.getBitmap().getHeight());
  }

  /**
   * Spinner entries like "16:9" give {16, 9}, and entries without a colon give {0, 0}. A
   * non-integer part makes parseInt throw NumberFormatException.
   */
  private float[] getSpinnerConstrain(int pos)
  {
    Spinner s = (Spinner) findViewById(R.id.cropConstrain);
    String item = (String) s.getItemAtPosition(pos);
    String[] values = item.split(":");

    float[] result;
    if (values.length < 2)
      result = new float[] {
        0, 0};
    else
    {
      int w = Integer.parseInt(values[0]);
      int h = Integer.parseInt(values[1]);

      result = new float[] {
        w, h};
    }

    return result;
  }

  /**
   * The scan starts at index 2 because index 0 means no constraint and index 1 custom. A preset
   * matches in either orientation, but the crop keeps w:h as passed, so a portrait 9:16 still
   * selects the 16:9 entry. It returns false when no preset matches, leaving the crop untouched.
   */
  private boolean setConstrain(float w, float h)
  {
    boolean setDone = false;
    Spinner s = (Spinner) findViewById(R.id.cropConstrain);
    for (int i = 2; i < s.getCount(); i++)
    {
      float[] val = getSpinnerConstrain(i);
      Log.d("constrain", val[0] + ":" + val[1] + " " + w + ":" + h);

      if (val[0] == w && val[1] == h)
      {
        xmp.getCrop().setConstrain(w, h);
        s.setSelection(i);
        setDone = true;
        break;
      }
      if (val[1] == w && val[0] == h)
      {

        Log.d("constrain", "is flipped " + w + ":" + h);
        xmp.getCrop().setConstrain(w, h);
        s.setSelection(i);
        setDone = true;
        break;
      }
    }
    return setDone;
  }

  /**
   * The listener is detached first, so the setSelection calls below do not save or apply anything.
   */
  private void setConstrainState()
  {
    final Spinner s = (Spinner) findViewById(R.id.cropConstrain);
    s.setOnItemSelectedListener(null);

    boolean setDone = false;

    // test if an existing constrain exists
    boolean hasConstrain = xmp.getCrop().hasConstrain();
    Log.d("constrain", hasConstrain + "");
    // A constraint already stored in the XMP takes priority over the saved preference.
    if (xmp.getCrop().hasConstrain())
      setDone = setConstrain(xmp.getCrop().getConstrainWidth(), xmp.getCrop().getConstrainHeight());

    // set to default if active
    if (!setDone && !xmp.getCrop().isCropped())
    {

      SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
      if (p.contains("cropConstrain2_0"))
      {
        hasConstrain = true;
        float[] constrain = new float[] {
          p.getFloat("cropConstrain2_0", 0), p.getFloat("cropConstrain2_1", 0)};

        if (image.isPortrait())
          setDone = setConstrain(constrain[1], constrain[0]);
        else
          setDone = setConstrain(constrain[0], constrain[1]);
      }
    }

    // An unmatched constraint selects the custom entry (index 1), and no constraint selects index
    // 0.
    if (!setDone)
    {
      // set apropriately to constrain
      if (hasConstrain)
        s.setSelection(1);
      else
        s.setSelection(0);
    }

    ImageButton ib = (ImageButton) findViewById(R.id.cropConstrainSwitch);
    ib.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Swaps the constraint orientation and re-applies it through the bars.
        xmp.getCrop().switchConstrain();
        refreshCrop();
      }
    });

    s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      // The spinner reports its current selection once after a listener is attached; that first
      // callback is skipped so setup does not count as a user choice.
      private boolean firstTime = true; // prevent setOnItemSelectedListener from firing at first
      // as if the user would have done something

      @Override
      public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
      {
        if (firstTime)
          firstTime = false;
        else
        {
          float[] val = getSpinnerConstrain(arg2);

          Log.d("item selected", arg2 + "");
          SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();

          // Index 0 removes the saved constraint and disables it, index 1 opens the custom dialog,
          // and any other index saves and applies the preset.
          if (arg2 == 0)
          {

            edit.remove("cropConstrain2_0");
            edit.remove("cropConstrain2_1");
            edit.commit();

            xmp.getCrop().disableConstrain();
          }
          else
          {
            if (arg2 == 1)
            {
              showCustomAspect();
            }
            else
            {
              saveConstrain(val[0], val[1]);
              refreshCrop();
            }
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0)
      {
      }
    });
  }

  /**
   * Saves, applies and redraws the constraint. The switch button is hidden for equal terms such as
   * 1:1, where swapping changes nothing.
   */
  private void saveConstrain(float x, float y)
  {
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
    edit.putFloat("cropConstrain2_0", x);
    edit.putFloat("cropConstrain2_1", y);
    edit.commit();

    Log.d("constrain", "save " + x + ":" + y);
    xmp.getCrop().setConstrain(x, y);
    refreshCrop();

    ImageButton ib = (ImageButton) findViewById(R.id.cropConstrainSwitch);
    ib.setVisibility((x == y) ? View.INVISIBLE : View.VISIBLE);
  }

  /**
   * The dialog opens with the current constraint terms. Cancelling selects index 0, which clears
   * the constraint through the spinner listener, while OK with input that does not parse leaves
   * everything unchanged.
   */
  private void showCustomAspect()
  {
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setCancelable(true);
    b.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        ((Spinner) (findViewById(R.id.cropConstrain))).setSelection(0);
      }
    });
    b.setTitle(R.string.aspectConstrain);
    final View view = LayoutInflater.from(CropActivity.this).inflate(R.layout.aspect, null);
    ((EditText) view.findViewById(R.id.aspectX)).setText(xmp.getCrop().getConstrainWidth() + "");
    ((EditText) view.findViewById(R.id.aspectY)).setText(xmp.getCrop().getConstrainHeight() + "");
    b.setView(view);
    b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        float x;
        float y;
        try
        {
          x = Float.parseFloat(((EditText) (view.findViewById(R.id.aspectX))).getEditableText().toString());
          y = Float.parseFloat(((EditText) (view.findViewById(R.id.aspectY))).getEditableText().toString());
        }
        catch (NumberFormatException e)
        {
          // ignore empty or invalid input
          return;
        }
        saveConstrain(x, y);
      }
    });
    b.show();
  }

  /**
   * The bars are copied into the crop first, so the view refresh and the aspect labels see the new
   * edges.
   */
  protected void refreshAll()
  {
    refreshCrop();
    refreshGridState();
    image.refresh();
    refreshAspect();
  }

  /**
   * Works on a quarter-size copy of the cropped bitmap to cut the cost; if scaling throws (for
   * example on a null bitmap, or a side under 4 pixels that scales to 0) the labels are left as
   * they were.
   */
  private void refreshAspect()
  {
    Bitmap org = image.getBitmap();
    Bitmap bounds = image.getCroppedBitmap();
    try {
      bounds = Bitmap.createScaledBitmap(bounds, bounds.getWidth() / 4, bounds.getHeight() / 4, false);
    } catch (Throwable e) {
      return;
    }
    bounds = xmp.getCrop().cropBitmap(bounds, false);
    if (org != null)
    {
      // Labels show float terms, so a 1920x1080 original reads "16.0:9.0".
      float[] aspectOrg = reduceMulti(org.getWidth(), org.getHeight());

      TextView tv = (TextView) findViewById(R.id.aspectOriginal);
      tv.setText(aspectOrg[0] + ":" + aspectOrg[1]);
      tv = (TextView) findViewById(R.id.aspectCropped);
      if (bounds != null)
      {
        float[] aspectCrooped;
        // An active constraint is shown as its exact terms instead of the ratio measured from the
        // cropped pixels.
        if (xmp.getCrop().hasConstrain())
          aspectCrooped = new float[] {
            xmp.getCrop().getConstrainWidth(), xmp.getCrop().getConstrainHeight()};
        else
          aspectCrooped = reduceMulti(bounds.getWidth(), bounds.getHeight());

        tv.setText(aspectCrooped[0] + ":" + aspectCrooped[1]);
      }

    }
  }
}
