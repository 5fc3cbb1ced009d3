/*
 * Collects batch-export settings for a source folder, a single file or a clipboard selection, and
 * hands them to ExportWorkerActivity. onCreate loads the default ExportPreference from Database,
 * and initializePreset fills every widget from that preference plus the intent extras "path",
 * "file", "clipboard", "xmpRendering" and "convertMode". The preset list, the rename screen, the
 * watermark editor and the folder picker all report back through onActivityResult or listeners,
 * which refresh only the widgets they affect. The mutable `preferences` object is the central
 * shared state: widget values are copied into it by applyOptionsToPreferences only when a preset
 * is saved or an export starts. startConvert checks write access on a background thread, then
 * saves the settings as default, starts the worker and finishes this screen.
 */
package com.elrelia.pictureinfo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrelia.component.adapter.ExportPreferenceAdapter;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.SizeChooser;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.ExportPreference;
import com.elrelia.component.persistence.WatermarkPreference;
import com.elrelia.component.view.DoubleProgressDialog;
import com.jalmefen.photomate2.R;

import java.util.List;

public class ExportActivity extends PhotoMateActivity {

  /**
   * Destination derived from the preset's target template and the source folder; replaced by the
   * folder picker and used for export unless the current-folder radio is checked.
   */
  ExtendedFile destFolder;
  /**
   * Format codes equal positions in the format spinner: the selection listener compares positions
   * with them and applyOptionsToPreferences stores the selected position as the format, so the
   * spinner items must stay in this order.
   */
  public static final int FORMAT_TIFF = 1;
  public static final int FORMAT_JPG = 0;
  public static final int FORMAT_PNG = 2;
  public static final int FORMAT_JPG_HIGH_QUALITY = 3;
  public static final int FORMAT_WEBP = 4;

  /**
   * Sharpening codes are positions in the sharpening spinner and indexes into SHARPENING_VALUE.
   */
  public static final int SHARPENING_NONE = 0;
  public static final int SHARPENING_LOW = 1;
  public static final int SHARPENING_MED = 2;
  public static final int SHARPENING_HIGH = 3;

  /**
   * getConvertMode falls back to 1 (CONVERT_JPG_ONLY) when neither other radio is checked;
   * setConvertMode treats any value except 1 and 3 as CONVERT_BOTH.
   */
  public static final int CONVERT_JPG_ONLY = 1;
  public static final int CONVERT_BOTH = 2;
  public static final int CONVERT_RENAME_ONLY = 3;

  /**
   * Request codes separate rename and watermark results in onActivityResult; folder-picker results
   * are recognised first by PickFolder.
   */
  protected static final int RENAME_ACTIVITY = 1;

  private static final int WATERMARK_UPDATE = 2;

  /**
   * Strength per sharpening level, indexed by the SHARPENING_* code: for example SHARPENING_MED
   * (2) gives 1.25f.
   */
  public static final float[] SHARPENING_VALUE = { 0.0f, 0.5f, 1.25f, 2.5f };

  protected static final int PROGRESS_UPDATE = 0;
  protected static final int PROGRESS_FINISH = 1;
  protected static final int PROGRESS_ERROR_FILE_EXISTS = 2;
  public static final int DEFAULT_JPG_QUALITY = 100;
  /**
   * Current preset. A click in the preset list replaces it with that list's object, so later edits
   * mutate the chosen preset until it is saved or exported.
   */
  private ExportPreference preferences;
  /**
   * Source folder from the "path" extra, or the SD path when that folder does not exist.
   */
  private ExtendedFile currentFolder;
  private boolean useClipboard;
  private Database database;
  /**
   * Set from the "file" extra; initializePreset only assigns it when the extra is present, so it
   * keeps its value across later preset reloads.
   */
  private ExtendedFile oneFileOnly = null;

  Context context;
  private ExtendedFile oneFileOnlySaveTo;
  Activity activity;

  /**
   * JPEG quality in the 0 to 100 range of the quality seek bar, loaded from the preset and written
   * back by the quality dialog.
   */
  private int qualitySave;

  private DoubleProgressDialog progress;

  private Throwable lastError = null;

  /**
   * Relabels both destination radios with the current and template paths; the listener calls this
   * again on every check change, which only refreshes the labels.
   */
  @SuppressLint("NewApi")
  private void setDest() {
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setDest();
      }
    };
    RadioButton currentFolderText = (RadioButton) findViewById(R.id.destFolderCurrentRadio);
    currentFolderText.setText(getString(R.string.destFolderCurrent) + " " + currentFolder.getAbsolutePath().trim());
    currentFolderText.setOnCheckedChangeListener(checkedListener);
    RadioButton targetFolderText = (RadioButton) findViewById(R.id.destFolderTemplateRadio);
    targetFolderText.setText(getString(R.string.destFolderTemplate) + " " + destFolder.getAbsolutePath().trim());
    targetFolderText.setOnCheckedChangeListener(checkedListener);
    findViewById(R.id.exportSubFolderGroup).setVisibility(View.VISIBLE);
  }

  /**
   * A limit of 0 means no resizing and shows the resizeLimit text; otherwise the pixel value is
   * shown, e.g. 2048 becomes "2048px".
   */
  private void setSize() {
    TextView txt = (TextView) findViewById(R.id.fileSize);
    if (preferences.getSizeLimit() == 0)
      txt.setText(R.string.resizeLimit);
    else
      txt.setText(preferences.getSizeLimit() + "px");
  }

  /**
   * Folder results are tested first: a non-null folder becomes the destination and checks the
   * template radio so export uses it. A successful rename result merges its JSON into the preset
   * and recomputes the sample name; a watermark result rebuilds the spinner whatever its result
   * code.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    ExtendedFile folder = PickFolder.getFolderFromResult(this, requestCode, resultCode, data);
    if (folder != null) {
      destFolder = folder;
      RadioButton rb = (RadioButton) findViewById(R.id.destFolderTemplateRadio);
      rb.setChecked(true);
      setDest();
    } else if (requestCode == RENAME_ACTIVITY && resultCode == RESULT_OK) {
      preferences.updateJSON(data.getStringExtra("json"));
      setSampleName();
    } else if (requestCode == WATERMARK_UPDATE)
      setWatermark();
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Reloads the preset list from the database on each call, so saves and deletions show up after
   * initializePreset runs.
   */
  private void showPresets() {
    final ListView presets = (ListView) findViewById(R.id.exportPresets);
    final ExportPreference[] preferenceLists = database.getExportPreferences();
    ExportPreferenceAdapter adapter = new ExportPreferenceAdapter(this, 0, preferenceLists);
    presets.setAdapter(adapter);
    presets.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Repopulates every widget from the clicked preset and selects the template destination,
        // since the preset carries its own target path.
        preferences = preferenceLists[position];
        RadioButton rb = (RadioButton) findViewById(R.id.destFolderTemplateRadio);
        rb.setChecked(true);
        initializePreset();
      }


    });
    presets.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final ExportPreference pref = preferenceLists[position];
        // Presets without a name cannot be deleted; returning false leaves the long press
        // unconsumed and shows no dialog.
        if (pref.getName() == null)
          return false;

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(pref.getName());
        b.setCancelable(true);
        b.setNegativeButton(R.string.cancel, null);

        String deleteOption[] = { getString(R.string.delete) };
        b.setItems(deleteOption, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            database.deleteExportPreference(pref);
            // Reloads the list without the deleted entry; the preset currently in use stays as it
            // is.
            initializePreset();
          }
        });

        b.show();

        return true;
      }

    });
  }


  /**
   * Reads up to 200 running tasks and, for each, strips the class name after the last dot of its
   * base activity, e.g. "a.b.Main" gives "a.b", then asks the system to kill background processes
   * under that name. Every failure, including missing permission, is swallowed.
   */
  private void closeBackgroundActivities() {
    try {

      ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

      List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(200);

      for (ActivityManager.RunningTaskInfo taskInformation : taskInfo) {

        String pack = taskInformation.baseActivity.getClassName().substring(0,
            taskInformation.baseActivity.getClassName().lastIndexOf("."));
        am.killBackgroundProcesses(pack);
        Log.d("close", pack);

      }

    } catch (Throwable thr) {
      // ignored
    }
  }

  /**
   * The theme is set before the layout is inflated; normal-size screens are locked to sensor
   * landscape. The database and default preset must be loaded and the layout set before
   * initializePreset, which reads both.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTheme(Preferences.getTheme(this));
    getActionBar().setDisplayHomeAsUpEnabled(true);
    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    context = this;
    activity = this;

    database = new Database(this);
    preferences = database.getDefaultExportPreference();

    StyleApp.setContentView(this, R.layout.batch);


    // Without an intent there are no extras to read, so the screen closes as cancelled.
    if (getIntent() == null) {
      setResult(RESULT_CANCELED);
      finish();
    } else {

      initializePreset();

      // The save dialog is prefilled with the preset's name; saving under a new name renames the
      // current preset object before it is stored.
      Button b = (Button) findViewById(R.id.saveExportPreset);
      b.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          AlertDialog.Builder b = new AlertDialog.Builder(context);
          b.setTitle(R.string.saveExportPreset);
          b.setMessage(R.string.saveExportPresetInfo);
          b.setCancelable(true);
          b.setNegativeButton(R.string.cancel, null);
          final EditText name = new EditText(context);
          if (preferences.getName() != null)
            name.setText(preferences.getName());
          b.setView(name);

          b.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              preferences.setName(name.getEditableText().toString());
              // Widget values are copied in before save, so the stored preset reflects what the
              // user sees rather than the values it was loaded with.
              applyOptionsToPreferences();
              preferences.save();
              initializePreset();
            }
          });

          b.show();
        }


      });

    }

  }

  /**
   * Reads the "path" extra on each call; unlike initializePreset it has no SD-path fallback.
   */
  public ExtendedFile getSourceFolder() {
    return ExtendedFile.fromString(this, getIntent().getStringExtra("path"));
  }

  /**
   * Runs from onCreate, a preset click, a delete and a save; each run rewires the listeners and
   * resets every widget from the current preset.
   */
  @SuppressLint("NewApi")
  private void initializePreset() {
    showPresets();
    Intent i = getIntent();
    ExtendedFile folder = ExtendedFile.fromString(context, i.getStringExtra("path"));
    if (!folder.exists())
      folder = new ExtendedFile(ExtendedFile.SD_PATH, context);
    currentFolder = folder;

    // The target path is resolved against the source folder chosen above, including the SD
    // fallback.
    destFolder = preferences.getTargetPath(folder);

    useClipboard = i.getBooleanExtra("clipboard", false);
    if (i.getStringExtra("file") != null)
      oneFileOnly = new ExtendedFile(i.getStringExtra("file"), context);

    boolean xmpRendering = preferences.getApplyXMP();
    // An explicit extra overrides the preset's XMP setting and disables the checkbox so it cannot
    // be changed.
    if (i.hasExtra("xmpRendering")) {
      xmpRendering = i.getBooleanExtra("xmpRendering", false);
      findViewById(R.id.batchXMP).setEnabled(false);
    }
    int convertMode = preferences.getExportMode();
    // An explicit mode overrides the preset and hides the mode radios; with the default 0
    // setConvertMode selects the convert-both radio.
    if (i.hasExtra("convertMode")) {
      convertMode = i.getIntExtra("convertMode", 0);
      findViewById(R.id.batchConvertModeLayout).setVisibility(View.GONE);
    }
    setConvertMode(convertMode);
    RadioGroup rg = (RadioGroup) findViewById(R.id.batchConvertMode);
    // Re-applying the checked mode toggles the visibility of the option groups, e.g. rename-only
    // hides them.
    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        setConvertMode(getConvertMode());
      }

    });
    Log.d("destPath", destFolder.toString());
    qualitySave = preferences.getJPGQuality();
    setTitle(folder.getAbsolutePath() + " - " + getString(R.string.app_name));
    setDest();
    setSize();

    setSampleName();

    EditText subFolder = (EditText) findViewById(R.id.batchSubFolder);
    subFolder.setText(preferences.getSubFolder());

    CheckBox overrideBox = (CheckBox) findViewById(R.id.batchOverride);
    overrideBox.setChecked(preferences.getOverride());

    CheckBox xmpBox = (CheckBox) findViewById(R.id.batchXMP);
    xmpBox.setChecked(xmpRendering);

    CheckBox exifBox = (CheckBox) findViewById(R.id.batchExif);
    exifBox.setChecked(preferences.getCopyExif());

    setWatermark();

    Spinner formatSpinner = (Spinner) findViewById(R.id.batchFormat);
    // The quality button is shown only for positions 0, 3 and 4 (JPG, high-quality JPG, WEBP) and
    // hidden for TIFF and PNG; registering before setSelection lets the preset's format drive the
    // initial visibility.
    formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        boolean jpg = false;
        if (position == FORMAT_JPG || position == FORMAT_JPG_HIGH_QUALITY || position == FORMAT_WEBP)
          jpg = true;
        findViewById(R.id.batchQuality).setVisibility(jpg ? View.VISIBLE : View.GONE);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    formatSpinner.setSelection(preferences.getExportFormat());

    Spinner sharpeningSpinner = (Spinner) findViewById(R.id.batchPostSharpening);
    sharpeningSpinner.setSelection(preferences.getSharpening());

    Button selectDestButton = (Button) findViewById(R.id.selectDest);
    selectDestButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        pickFolder();
      }
    });

    Button qualityButton = (Button) findViewById(R.id.batchQuality);
    qualityButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        showQualityDialog();
      }
    });

    Button sizeButton = (Button) findViewById(R.id.choose_size);
    sizeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The chosen size and mode go straight into the preset, not just the label.
        SizeChooser sc = new SizeChooser(context, preferences.getSizeMode(), new SizeChooser.onSizeChoosedListener() {

          @Override
          public void onSizeChoosed(int size, int mode) {
            preferences.setSizeLimit(size, mode);
            setSize();
          }
        });
        sc.chooseSize();
      }
    });

    Button cancelButton = (Button) findViewById(R.id.cancel_convert);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    Button startButton = (Button) findViewById(R.id.start_convert);
    startButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // false keeps the destination write-access check active.
        startConvert(false);
      }
    });

    Button renameButton = (Button) findViewById(R.id.renameBtn);
    renameButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The rename screen gets the preset name and returns JSON that onActivityResult merges
        // into the preset.
        Intent i = new Intent(context, renameActivity.class);
        i.putExtra("preferenceName", preferences.getName());
        startActivityForResult(i, RENAME_ACTIVITY);
      }
    });

  }


  /**
   * Browsing starts in the template destination when its radio is checked, otherwise in the source
   * folder; the choice returns through onActivityResult.
   */
  private void pickFolder() {
    ExtendedFile source = getSourceFolder();
    RadioButton rb = (RadioButton) findViewById(R.id.destFolderTemplateRadio);
    if (rb.isChecked())
      source = destFolder;
    PickFolder.createPickingIntent(this, source);

  }


  /**
   * The spinner lists a "no watermark" entry at position 0 followed by the stored watermarks, so
   * position p maps to list[p - 1]; getWatermark relies on the same offset. If no entry equals the
   * preset's watermark, position 0 is selected.
   */
  private void setWatermark() {
    final WatermarkPreference[] list = database.getWatermarkPreferences();
    WatermarkPreference applied = preferences.getWatermark();
    final Spinner watermark = (Spinner) findViewById(R.id.batchWatermark);
    View createWatermark = findViewById(R.id.batchCreateWatermark);

    WatermarkPreference[] preferences = new WatermarkPreference[list.length + 1];

    final View edit = findViewById(R.id.batchWatermarkSettings);
    preferences[0] = new WatermarkPreference(database, getString(R.string.noWatermark), "");
    System.arraycopy(list, 0, preferences, 1, list.length);

    final WatermarkPreference[] options = preferences;

    ArrayAdapter<WatermarkPreference> adapter = new ArrayAdapter<WatermarkPreference>(activity,
        android.R.layout.simple_spinner_dropdown_item, options);
    int selected = 0;
    for (int i = 0; i < options.length; i++)
      if (options[i].equals(applied)) {
        selected = i;
        break;
      }
    edit.setEnabled(selected != 0);

    watermark.setAdapter(adapter);
    watermark.setSelection(selected);
    watermark.setVisibility(View.VISIBLE);
    createWatermark.setVisibility(View.GONE);

    // With no stored watermarks the spinner is replaced by a create button, which opens the editor
    // with no watermark named.
    if (list.length == 0) {
      watermark.setVisibility(View.GONE);
      createWatermark.setVisibility(View.VISIBLE);
      createWatermark.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          createWatermark();
        }
      });
    } else {
      watermark.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        @SuppressLint("NewApi")
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

          if (position == 0)
            edit.setEnabled(false);
          else {
            // A watermark whose file is missing raises a dialog offering its editor and resets the
            // spinner to position 0; the watermark name is still stored in the preset on both
            // branches.
            if (!options[position].getFile().exists()) {
              AlertDialog.Builder b = new AlertDialog.Builder(context);
              b.setTitle(R.string.invalidWatermark);
              b.setMessage(getString(R.string.invalidWatermarkInfo).replace("%1",
                  options[position].getFile().getAbsolutePath()));
              b.setNegativeButton(R.string.cancel, null);

              b.setPositiveButton(R.string.preferences, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  editWatermark(options[position]);
                }

              });
              b.show();
              watermark.setSelection(0);
            } else
              edit.setEnabled(true);
            ExportActivity.this.preferences.setWatermark(options[position].getName());
          }


        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
      });
      edit.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Edits the watermark currently stored in the preset, not a fresh read of the spinner.
          editWatermark(ExportActivity.this.preferences.getWatermark());
        }
      });
    }
  }

  private void createWatermark() {
    editWatermark(null);
  }

  /**
   * Opens the watermark settings fragment; the "watermark" extra names the one to edit, and
   * leaving it out creates a new one. The result refreshes the spinner via WATERMARK_UPDATE.
   */
  private void editWatermark(WatermarkPreference watermark) {
    Intent i = new Intent(context, Preferences.class);
    i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, Preferences.FragmentWatermark.class.getName());
    if (watermark != null)
      i.putExtra("watermark", watermark.getName());
    startActivityForResult(i, WATERMARK_UPDATE);
  }

  /**
   * Position 0 gives the empty name; other positions re-query the database and subtract one for
   * the leading "no watermark" entry.
   */
  private String getWatermark() {
    Spinner watermark = (Spinner) findViewById(R.id.batchWatermark);
    int position = watermark.getSelectedItemPosition();
    if (position == 0)
      return "";
    return database.getWatermarkPreferences()[position - 1].getName();
  }

  /**
   * For a single file the preview renames that file with index 0 and a ".jpg" suffix; otherwise
   * the rename screen supplies a generic example.
   */
  private void setSampleName() {
    TextView tv = (TextView) findViewById(R.id.convertSampleName);
    String sample = getString(R.string.convertNameSample) + ": ";
    if (oneFileOnly != null)
      sample += renameActivity.getFileName(preferences, this, oneFileOnly, oneFileOnly.getNameWithoutExtension(), 0)
          + ".jpg";
    else
      sample += renameActivity.getExampleString(preferences, this);
    tv.setText(sample);
  }

  /**
   * Both option groups are made visible first so switching away from rename-only restores them.
   */
  protected void setConvertMode(int mode) {
    View boxes = findViewById(R.id.batchCheckboxes);
    View output = findViewById(R.id.batchOutputGroup);
    boxes.setVisibility(View.VISIBLE);
    output.setVisibility(View.VISIBLE);
    RadioButton rb;
    if (mode == CONVERT_JPG_ONLY)
      rb = (RadioButton) findViewById(R.id.modeJpg);
    else if (mode == CONVERT_RENAME_ONLY) {
      rb = (RadioButton) findViewById(R.id.modeRename);
      boxes.setVisibility(View.GONE);
      output.setVisibility(View.GONE);
    } else
      rb = (RadioButton) findViewById(R.id.modeAll);
    rb.setChecked(true);
  }

  /**
   * Rename is tested after convert-both, so it wins if both radios report checked.
   */
  protected int getConvertMode() {
    int m = 1;
    RadioButton jpgRadio = (RadioButton) findViewById(R.id.modeJpg);
    RadioButton allRadio = (RadioButton) findViewById(R.id.modeAll);
    if (allRadio.isChecked())
      m = CONVERT_BOTH;
    RadioButton renameRadio = (RadioButton) findViewById(R.id.modeRename);
    if (renameRadio.isChecked())
      m = CONVERT_RENAME_ONLY;
    return m;
  }

  /**
   * For each running app process, asks the system to kill background processes of the first
   * package in its list.
   */
  @SuppressLint("NewApi")
  protected void wipeMemory() {
    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses())
      am.killBackgroundProcesses(info.pkgList[0]);
  }

  /**
   * Format and sharpening are stored as spinner positions and the subfolder is trimmed; the stored
   * target path is always the template destination, even when export goes to the current folder.
   */
  private void applyOptionsToPreferences() {
    preferences.setExportMode(getConvertMode());

    CheckBox overrideBox = (CheckBox) findViewById(R.id.batchOverride);
    boolean override = overrideBox.isChecked();

    CheckBox xmpBox = (CheckBox) findViewById(R.id.batchXMP);
    boolean applyXMP = xmpBox.isChecked();


    CheckBox exifBox = (CheckBox) findViewById(R.id.batchExif);
    boolean copyExif = exifBox.isChecked();

    EditText subFolder = (EditText) findViewById(R.id.batchSubFolder);

    Spinner formatSpinner = (Spinner) findViewById(R.id.batchFormat);
    int format = formatSpinner.getSelectedItemPosition();

    Spinner sharpeningSpinner = (Spinner) findViewById(R.id.batchPostSharpening);
    int sharpening = sharpeningSpinner.getSelectedItemPosition();

    exifBox.isChecked();

    preferences.setOverride(override);
    preferences.setCopyExif(copyExif);
    preferences.setApplyXMP(applyXMP);

    preferences.setWatermark(getWatermark());
    preferences.setExportFormat(format);
    preferences.setSharpening(sharpening);

    preferences.setSubFolder(subFolder.getEditableText().toString().trim());

    preferences.setTargetPath(destFolder);


  }

  /**
   * A blank subfolder returns the folder unchanged; otherwise the child is created, e.g.
   * "/sdcard/Out" with "jpg" gives "/sdcard/Out/jpg". The mkdir result is not checked, so an
   * existing folder is reused.
   */
  private ExtendedFile addSubFolder(ExtendedFile folder) {
    if (!preferences.getSubFolder().trim().equals("")) {
      folder = new ExtendedFile(folder, preferences.getSubFolder());
      folder.mkdir();
    }
    return folder;
  }

  /**
   * The destination is picked on the UI thread from the radio state; the access check runs on a
   * new thread. When the folder is not writable and force is false, a dialog is posted back to the
   * UI thread, and answering yes calls this again with force true to skip the check.
   */
  protected void startConvert(final boolean force) {
    ExtendedFile target = destFolder;
    RadioButton folder = (RadioButton) findViewById(R.id.destFolderCurrentRadio);
    if (folder.isChecked()) {
      target = currentFolder;
    }
    final ExtendedFile finalTarget = target;

    new Thread() {
      public void run() {
        if (!finalTarget.checkAccess() && !force) {
          runOnUiThread(new Runnable() {
            public void run() {
              AlertDialog.Builder b = new AlertDialog.Builder(context);
              b.setTitle(R.string.destFolderNotWritable);
              b.setMessage(R.string.destFolderNotWritableInfo);
              b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  startConvert(true);
                }
              });
              b.setNegativeButton(R.string.no, null);
              b.setCancelable(true);
              b.show();
            }
          });
        } else {
          int mode = getConvertMode();

          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

          // The widget values are written back and saved as default before the worker starts, so
          // the export and the next opening see the same settings.
          applyOptionsToPreferences();
          preferences.saveAsDefault();

          ExtendedFile targetFolder = addSubFolder(finalTarget);

          Log.d("export_destination", targetFolder.toString());

          // The worker receives the source, the optional single file, the clipboard flag, the
          // final destination with its subfolder, and the library filter passed through from this
          // screen's own intent.
          Intent i = new Intent(ExportActivity.this, ExportWorkerActivity.class);
          i.putExtra("path", getSourceFolder().toString());
          if (oneFileOnly != null)
            i.putExtra("file", oneFileOnly.toString());
          i.putExtra("clipboard", useClipboard);
          i.putExtra("destination", targetFolder.toString());
          i.putExtra("libraryFilter", getIntent().getSerializableExtra("libraryFilter"));
          i.getExtras().putSerializable("preferences", preferences);
          startActivity(i);

          // After the worker starts, background processes are closed and this screen finishes with
          // RESULT_OK; unless running on Chrome, the process then exits.
          closeBackgroundActivities();

          setResult(RESULT_OK);
          finish();


          if (!Preferences.runningOnChrome()) {
            System.exit(0);
          }
        }
      };
    }.start();
  }

  /**
   * The seek bar spans 0 to 100 and starts at qualitySave; OK stores the value in both qualitySave
   * and the preset, while cancelling leaves both unchanged.
   */
  private void showQualityDialog() {
    final Dialog qualityDialog = new Dialog(context);
    qualityDialog.setTitle(R.string.quality_select);
    qualityDialog.setContentView(R.layout.quality);
    qualityDialog.setCancelable(true);
    Button btn = (Button) qualityDialog.findViewById(R.id.quality_ok);
    final SeekBar sb = (SeekBar) qualityDialog.findViewById(R.id.qualityBar);
    sb.setMax(100);
    sb.setProgress(qualitySave);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        qualitySave = sb.getProgress();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.setJPGQuality(qualitySave);
        qualityDialog.cancel();
      }
    });
    qualityDialog.show();
  }

}
