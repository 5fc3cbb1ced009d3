/*
 * Imports pictures from a USB-connected MTP camera into a chosen folder, in stages that run one
 * after another on the UI thread and on worker threads. onCreate builds the preview views and the
 * progress dialog, then either opens the device that came with the launching intent, or asks
 * permission for every attached USB device, probes the permitted ones and offers a picker. The
 * start button counts files per storage on a worker thread, and importHandler then shows a storage
 * picker. Picking a storage builds an ImportAdapter off the UI thread and shows a selection grid.
 * Confirming copies each marked object through a temp file on an InterruptableThread, which
 * deletes the object from the camera in move mode and then reports errors or opens the gallery.
 * The stages share the fields mtpDevice, storageId, destFolder and dialog.
 */
package com.elrelia.pictureinfo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelia.component.adapter.ImportAdapter;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.InterruptableThread;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.library.LibraryWorker;
import com.jalmefen.photomate2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class cameraImport extends PhotoMateActivity
{
  /**
   * Message code for importHandler to show the storage picker; the message's obj carries the
   * String[] of storage labels built in selectStorage.
   */
  public static final int SHOW_DIALOG = 0;

  /**
   * The same action string is used for the IntentFilter and the permission PendingIntent, so every
   * permission reply reaches mUsbReceiver.
   */
  private static final String ACTION_USB_PERMISSION = "com.elrelia.pictureinfo.USB_PERMISSION";
  /**
   * Set to this in onCreate before selectMtpDevice runs, because closeImport reads preferences
   * through it and can be called from there.
   */
  Context context;
  /**
   * Progress dialog for the copy phase, created once in onCreate and reused for each import;
   * cancelling it interrupts the import thread.
   */
  ProgressDialog dialog;
  /**
   * Shown while selectStorage counts files; importHandler dismisses it on either message it
   * receives.
   */
  ProgressDialog importLoading;
  ImageView preview;
  private TextView previewText;
  LinearLayout previewLayout;
  private Activity activity;
  /**
   * Chosen in the storage picker and handed to ImportAdapter in prepareImportList.
   */
  int storageId;

  /**
   * Message code sent when all storages together report zero files.
   */
  public static final int
      NO_FILES = 1;

  /**
   * deviceRequested counts permission requests and deviceReturned counts replies, granted or
   * denied; the device list is built once both are equal.
   */
  private int
      deviceRequested = 0,
      deviceReturned = 0;

  /**
   * getDeviceList overwrites this field while it probes devices, so openDevice must run afterwards
   * to set the device that the import uses.
   */
  MtpDevice mtpDevice;
  /**
   * Opened in openDevice and closed in onDestroy.
   */
  UsbDeviceConnection connection;
  UsbDevice device;
  // Sammelt die Geräte, für die die Berechtigung erteilt wurde
  private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
  {
    // Denied replies still advance deviceReturned, so one refusal does not stall the flow; only
    // the last reply builds the picker.
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (ACTION_USB_PERMISSION.equals(action))
      {
        synchronized (this)
        {
          UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

          if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
          {
            // A granted reply without a device extra adds nothing, but it still counts as returned
            // below.
            if (device != null)
              devices.add(device);
          }
          else
          {
            Log.d("usb", "permission denied for device " + device);
          }
        }
        // Example: with two requests, the first reply gives 1 of 2 and does nothing; the second
        // gives 2 of 2 and calls getDeviceList.
        deviceReturned++;
        if (deviceRequested == deviceReturned)
          getDeviceList();
      }
    }
  };
  /**
   * Permitted devices, filled by mUsbReceiver and read by index in getDeviceList.
   */
  private ArrayList<UsbDevice> devices = new ArrayList<UsbDevice>();

  /**
   * Asks for all objects in the storage, with zero format and zero parent, then drops every handle
   * that also appears among the association-format (folder) objects, keeping the device's order.
   * Example: files [5,6,7] and folders [6] give [5,7]. A null files array gives an empty list, and
   * a null folders array excludes nothing.
   */
  public static ArrayList<Integer> getOnlyFilesFromDevice(MtpDevice device, int storageId)
  {
    int[] files = device.getObjectHandles(storageId,0,0);
    int[] folders = device.getObjectHandles(storageId,MtpConstants.FORMAT_ASSOCIATION,0);

    ArrayList<Integer> list = new ArrayList<Integer>();

    if (files != null)
    {
      for (int i = 0; i < files.length; i++)
      {
        boolean add = true;
        for (int j = 0; folders != null && j < folders.length; j++)
        {
          if (files[i] == folders[j])
          {
            add = false;
            break;
          }
        }
        if (add)
          list.add(files[i]);
      }
    }
    return list;
  }

  /**
   * The receiver is registered before any request, so no reply can arrive unheard. Permission is
   * requested for every attached USB device, not only cameras, and each request raises
   * deviceRequested. With no devices attached, the activity closes with result 0 and a toast.
   */
  public void getDevicePermissions()
  {
    UsbManager usbMan = (UsbManager) getSystemService(USB_SERVICE);
    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
    registerReceiver(mUsbReceiver, filter);
    HashMap<String, UsbDevice> deviceList = usbMan.getDeviceList();
    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
    ArrayList<String> connectedFileTypes = new ArrayList<String>();
    while (deviceIterator.hasNext())
    {
      // Every request uses the same broadcast intent; the reply identifies the device through the
      // EXTRA_DEVICE extra that UsbManager adds.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
      usbMan.requestPermission(deviceIterator.next(), pendingIntent);
      deviceRequested++;
    }

    if (deviceRequested == 0)
    {
      closeImport(0);
      Toast.makeText(context, R.string.noCameraDetected, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Probes each permitted device by opening an MTP session, reading its info and closing it. A
   * device whose probe throws is skipped. goodCount fills deviceList without gaps, and goodDevices
   * keeps the same order, so the picker index maps straight to a device. Example: three devices
   * where the second throws give labels [A, C], and which=1 selects the third device.
   */
  public void getDeviceList()
  {
    UsbManager usbMan = (UsbManager) getSystemService(USB_SERVICE);
    String deviceList[] = new String[devices.size()];
    MtpDeviceInfo info;
    int goodCount = 0;
    final ArrayList<UsbDevice> goodDevices = new ArrayList<UsbDevice>();

    for (int i = 0; i < deviceList.length; i++)
    {
      try
      {
        mtpDevice = new MtpDevice(devices.get(i));
        UsbDeviceConnection connection = usbMan.openDevice(devices.get(i));
        mtpDevice.open(connection);
        info = mtpDevice.getDeviceInfo();
        mtpDevice.close();

        // A device without info is still offered, under the unknown-device label.
        if (info == null)
        {
          try
          {
            deviceList[goodCount] = getString(R.string.unknownUsbDevice);
          }
          catch (Throwable e) { }

        }
        else
        {
          try
          {
            deviceList[goodCount] = info.getManufacturer() + " " + info.getModel();
          }
          catch (Throwable e) { }

        }
        goodDevices.add(devices.get(i));
        goodCount++;
      }
      catch (Throwable e) { continue; }
    }
    // With no usable device, the activity closes with result 0; cancelling the picker closes it
    // with -1.
    if (goodCount <= 0)
    {
      closeImport(0);
      Toast.makeText(context, R.string.noCameraDetected, Toast.LENGTH_LONG).show();
    }
    else
    {
      AlertDialog.Builder b = new AlertDialog.Builder(this);
      b.setTitle(R.string.selectDevice);
      b.setCancelable(true);
      b.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          closeImport(-1);
        }
      });
      // copyOf trims the array to goodCount, so trailing null slots left by skipped devices never
      // reach the list.
      b.setItems(Arrays.copyOf(deviceList, goodCount), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          openDevice(goodDevices.get(which));
        }
      });
      b.show();
    }
  }

  /**
   * When the activity was started for a specific attached device, that device is opened directly,
   * without a picker or a permission request here.
   */
  public void selectMtpDevice()
  {
    UsbDevice usbDevice = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
    if (usbDevice == null)
    {
      getDevicePermissions();
    }
    else
    {
      openDevice(usbDevice);
    }
  }

  /**
   * Keeps the connection and the MTP session in fields for the rest of the activity. The title
   * comes from manufacturer and model; if info is null, the exception falls back to the
   * unknown-device title. Any failure while opening closes the activity with result 0.
   */
  public void openDevice(UsbDevice usbDevice)
  {
    UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    MtpDeviceInfo info;
    try
    {
      connection = mUsbManager.openDevice(usbDevice);
      mtpDevice = new MtpDevice(usbDevice);
      mtpDevice.open(connection);
      info = mtpDevice.getDeviceInfo();
      try
      {
        setTitle(info.getManufacturer() + " " + info.getModel());
      }
      catch (Throwable e)
      {
        setTitle(getString(R.string.unknownUsbDevice));
      }
    }
    catch (Throwable e)
    {
      closeImport(0);
    }
  }

  /**
   * Import target: the external storage root by default, replaced in onCreate by the saved
   * lastImportPath if that still exists, or by a folder the user picks.
   */
  ExtendedFile destFolder;


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only a non-null folder from the picker replaces the destination; other results only reach
    // super.
    ExtendedFile folder = PickFolder.getFolderFromResult(this, requestCode, resultCode, data);
    if (folder!=null)
    {
      destFolder = folder;
      setDest();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Stores the destination under lastImportPath so the next import starts there, and shows its
   * absolute path; commit writes synchronously.
   */
  public void setDest()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("lastImportPath", destFolder.toString());
    editor.commit();
    TextView txt = (TextView) findViewById(R.id.importFolder);
    txt.setText(destFolder.getAbsolutePath());
  }

  /**
   * Quick mode counts every non-folder object. Precise mode fetches the info of each object and
   * counts only those with a non-zero image width, silently skipping objects whose info throws.
   * Example: 10 objects of which 3 have width 0 give 10 in quick mode and 7 in precise mode.
   */
  public int getFileCount(int storage, boolean quick)
  {
    ArrayList<Integer> list = getOnlyFilesFromDevice(mtpDevice, storage);

    int fileCount = 0;

    if (quick)
    {
      fileCount = list.size();
    }
    else
    {
      MtpObjectInfo objInfo;
      // Im genauen Modus nur Objekte mit Bildbreite zählen
      for (int fileIndex = 0; fileIndex < list.size(); fileIndex++)
      {
        try
        {
          objInfo = mtpDevice.getObjectInfo(list.get(fileIndex));
          if (objInfo.getImagePixWidth() != 0)
            fileCount++;
        }
        catch (Throwable e) { }
      }
    }
    return fileCount;
  }

  /**
   * The loading dialog is shown on the UI thread, while the MTP queries for storages and counts
   * run on a worker thread. Results return through runOnUiThread or importHandler.
   */
  public void selectStorage()
  {
    importLoading = ProgressDialog.show(this, getString(R.string.loadingImport), getString(R.string.loadingImportInfo));
    if (mtpDevice == null)
    {
      closeImport(0);
    }
    else
    {
      new Thread()
      {
        public void run()
        {
          final int[] storages = mtpDevice.getStorageIds();

          if (storages == null)
          {
            Log.d("no storages", "device has no storages");
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                closeImport(0);
                Toast.makeText(context, R.string.cameraAccessError, Toast.LENGTH_LONG).show();
              }
            });
          }
          else
          {
            String storageInfo[] = new String[storages.length];
            MtpStorageInfo info;
            int count, sumCount = 0;
            for (int pos = 0; pos < storages.length; pos++)
            {
              try
              {
                info = mtpDevice.getStorageInfo(storages[pos]);
                // Label is the description followed by used space (capacity minus free) and
                // capacity, both formatted by ExtendedFile.formatSize; the closing parenthesis is
                // added after the count.
                storageInfo[pos] = info.getDescription() + " (" + ExtendedFile.formatSize(info.getMaxCapacity() - info.getFreeSpace()) + " / " + ExtendedFile.formatSize(info.getMaxCapacity());
              }
              catch (Throwable e)
              {
                // An empty label marks a failed info read; the objects are still counted, and the
                // label is replaced with the unknown-storage text.
                storageInfo[pos] = "";
              }
              count = getFileCount(storages[pos], true);
              sumCount += count;
              if (storageInfo[pos].equals(""))
              {
                storageInfo[pos] = getString(R.string.storageUnknown);
              }
              storageInfo[pos] += (" - " + count + " " + getString(R.string.files) + ")");
            }
            // The picker appears if any storage has files, and it lists empty storages too; only a
            // zero total sends NO_FILES.
            if (sumCount == 0)
            {
              importHandler.sendEmptyMessage(NO_FILES);
            }
            else
            {
              Message msg = new Message();
              msg.what = SHOW_DIALOG;
              // A String[] is already an Object[], so the cast succeeds; the handler casts it back
              // to String[].
              msg.obj = Object[].class.cast(storageInfo);
              importHandler.sendMessage(msg);
            }
          }
        }
      }.start();
    }
  }

  /**
   * Created during construction on the main thread, so its messages are handled there, where the
   * dialogs can be shown.
   */
  Handler importHandler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      importLoading.cancel();
      if (msg.what == SHOW_DIALOG)
      {
        // The IDs are read again rather than passed in the message, so their order must match the
        // labels built in selectStorage for which to select the right storage.
        int[] storages = mtpDevice.getStorageIds();
        if (storages == null)
        {
          Toast.makeText(context, R.string.usbMtpError, Toast.LENGTH_LONG).show();
          closeImport(0);
        }
        else
        {
          AlertDialog.Builder b = new AlertDialog.Builder(context);
          b.setTitle(R.string.selectStorage);
          b.setCancelable(true);
          String[] storageInfo = String[].class.cast(msg.obj);

          b.setItems(storageInfo, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              storageId = storages[which];
              dialog.cancel();
              prepareImportList();
            }
          });
          b.show();
        }
      }
      else if (msg.what == NO_FILES)
      {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.noFiles);
        b.setMessage(R.string.noFilesInfo);
        b.setCancelable(true);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.cancel();
          }
        });
        b.show();
      }
    }
  };

  /**
   * Shows a non-cancelable progress bar while ImportAdapter is built on a worker thread. The
   * adapter reports progress through updateHandler, with arg1 as the current value and arg2 as the
   * maximum. When it finishes, the bar is dismissed and the grid dialog is shown.
   */
  public void prepareImportList()
  {
    final ProgressDialog pd = new ProgressDialog(context);
    pd.setTitle(R.string.importGettingFiles);
    pd.setMessage(getString(R.string.importGettingFilesInfo));
    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    pd.setCancelable(false);
    pd.show();


    // Inflated on the UI thread before the worker starts, because the adapter is given the grid
    // inside this layout.
    final View layout = LayoutInflater.from(this).inflate(R.layout.import_images_layout, null);

    // Created on the UI thread, so progress messages from the worker update the bar there.
    Handler updateHandler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        pd.setMax(msg.arg2);
        pd.setProgress(msg.arg1);
      }
    };

    new Thread()
    {
      @Override
      public void run()
      {
        final ImportAdapter adapter = new ImportAdapter((GridView) layout.findViewById(R.id.importGrid), activity, mtpDevice, storageId, updateHandler);
        runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            pd.cancel();
            showImportList(layout, adapter);
          }
        });
      }
    }.start();


  }
  /**
   * An empty adapter only produces a toast and no dialog. Otherwise the grid allows multiple
   * choice, starts with every item marked, and takes its column count from Gallery.
   */
  public void showImportList(View layout, final ImportAdapter adapter)
  {
    if (adapter.isEmpty())
    {
      Toast.makeText(context, R.string.cameraAccessError, Toast.LENGTH_LONG).show();
    }
    else
    {
      final GridView g = (GridView) layout.findViewById(R.id.importGrid);
      final Spinner s = (Spinner) layout.findViewById(R.id.importFiletype);

      g.setAdapter(adapter);
      g.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
      adapter.setMarkStatusToAll(true);
      g.setNumColumns(Gallery.getImageRowCount(context));

      s.setAdapter(filetypeArrayAdapter(adapter));
      s.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          // Position 0 is the all-files entry that filetypeArrayAdapter puts first. Position n
          // selects the (n-1)th type in the set's iteration order, which must match the order used
          // to build the spinner. Example: types iterated as jpg, raw and position 2 give raw.
          if (position == 0)
          {
            adapter.setMarkStatusToAll(true);
          }
          else
          {
            Set filetypes = adapter.getContainingFiletypes();
            Object[] tmp = filetypes.toArray();
            String type = (String) tmp[position - 1];
            adapter.setMarkStatusByFiletype(type);
          }
        }
        @Override
        public void onNothingSelected(AdapterView<?> view)
        { }
      });


      AlertDialog.Builder b = new AlertDialog.Builder(context);
      b.setView(layout);
      b.setCancelable(true);
      b.setTitle(R.string.chooseImportFiles);
      b.setPositiveButton(R.string.startImport, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          // startImport casts each checked item id to int and uses it as an MTP object handle.
          startImport(g.getCheckedItemIds(), false);
        }
      });
      // Null listeners here, because onShow sets click listeners directly on these buttons; clicks
      // then bypass the dialog's own handling, so select all and select none keep the dialog open.
      b.setNeutralButton(R.string.selectAll, null);
      b.setNegativeButton(R.string.selectNone, null);
      final AlertDialog d = b.create();

      d.setOnShowListener(new DialogInterface.OnShowListener()
      {
        @Override
        public void onShow(DialogInterface dialog)
        {
          Button b = d.getButton(AlertDialog.BUTTON_NEUTRAL);
          b.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              adapter.setMarkStatusToAll(true);
            }
          });

          b = d.getButton(AlertDialog.BUTTON_NEGATIVE);
          b.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              adapter.setMarkStatusToAll(false);
            }
          });
        }
      });



      d.show();
      // The full-screen size is applied after show, once the dialog window exists.
      d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

      // When the adapter reports an error, the user gets a toast and the selection dialog is
      // closed.
      adapter.setOnErrorListener(new Runnable()
      {
        @Override
        public void run()
        {
          Toast.makeText(context, R.string.cameraAccessError, Toast.LENGTH_LONG).show();
          d.cancel();
        }
      });
    }
  }

  /**
   * Spinner entries are the all-files label followed by each file type in the set's iteration
   * order. Example: {jpg, raw} gives [All files, jpg, raw].
   */
  private SpinnerAdapter filetypeArrayAdapter(ImportAdapter adapter)
  {
    Set<String> filetypes = adapter.getContainingFiletypes();
    String[] objects = new String[filetypes.size()+1];
    int pos = 0;

    objects[pos] = getString(R.string.allFiles);
    pos++;

    Iterator<String> iterator = filetypes.iterator();
    while (iterator.hasNext())
    {
      objects[pos] = iterator.next();
      pos++;
    }

    ArrayAdapter<String> a = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, objects);
    return a;
  }

  /**
   * Keeps only the text after the last '/'. Names that come out empty, "." or ".." return null,
   * and startImport skips those objects. Example: "DCIM/IMG_1.JPG" gives "IMG_1.JPG", and "a/"
   * gives null.
   */
  private static String baseName(String name)
  {
    if (name == null)
      return null;
    String base = name.substring(name.lastIndexOf('/') + 1);
    if (base.isEmpty() || base.equals(".") || base.equals(".."))
      return null;
    return base;
  }

  private static final int MODE_COPY = 0;
  private static final int MODE_MOVE = 1;
  /**
   * The running import worker; the progress dialog's cancel listener interrupts it.
   */
  InterruptableThread thread;

  /**
   * Mode and override are read from the controls in import_layout. If the destination fails
   * checkAccess and force is false, the user is asked first, and a yes calls this method again
   * with force true. Otherwise a worker copies the files while the progress dialog shows
   * thumbnails.
   */
  public void startImport(final long[] files, final boolean force)
  {
    final LibraryWorker library = new LibraryWorker(this);
    int mode = MODE_COPY;

    RadioButton b = (RadioButton) findViewById(R.id.importModeMove);
    if (b.isChecked())
      mode = MODE_MOVE;

    CheckBox c = (CheckBox) findViewById(R.id.importOverride);
    final boolean override = c.isChecked();
    final int FINAL_MODE = mode;

    if (!destFolder.checkAccess() && !force)
    {
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          AlertDialog.Builder b = new AlertDialog.Builder(context);
          b.setTitle(R.string.destFolderNotWritable);
          b.setMessage(R.string.destFolderNotWritableInfo);
          b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              startImport(files, true);
            }
          });
          b.setNegativeButton(R.string.no, null);
          b.setCancelable(true);
          b.show();
        }
      });
    }
    else
    {

      thread = new InterruptableThread()
      {
        @Override
        public  void run()
        {
          dialog.setMax(files.length);
          int progress = 0;
          final ArrayList<String> errors = new ArrayList<String>();

          Bitmap b;
          for (long fileLong : files)
          {
            // MTP object handles are 32-bit, so the long item ids are narrowed back.
            int file = (int) fileLong;
            // Checked before each file, so a cancel stops after the current file, with neither the
            // error dialog nor the gallery.
            if (isInterrupted())
            {
              return;
            }
            dialog.setProgress(progress);
            // The handle names a file whose info can't be read.
            String n = Integer.toString(file);
            try
            {
              MtpObjectInfo info = mtpDevice.getObjectInfo(file);
              // Objects whose name reduces to null are skipped and counted as done, but not
              // reported as errors.
              n = baseName(info.getName());
              if (n == null)
              {
                progress++;
                continue;
              }
              final ExtendedFile destFile = new ExtendedFile(destFolder, n);
              // Existing destination files are left alone unless override is checked; skipped
              // files count as neither imported nor errors.
              if (override || !destFile.exists())
              {
                // A preview is sent only for objects that report both a thumbnail and an image
                // width; a thumbnail failure is ignored and the copy goes ahead.
                if (info.getThumbCompressedSize() != 0 && info.getImagePixWidth() != 0)
                {
                  try
                  {
                    byte[] thumb = mtpDevice.getThumbnail(file);
                    b = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
                    Message msg = new Message();
                    msg.obj = new Object[]{b, n};
                    dialogHandler.sendMessage(msg);
                  }
                  catch (Throwable e) { }
                }
                // The copy lands in a temp file first and is renamed onto destFile only when
                // importFile reports success.
                ExtendedFile temp = ExtendedFile.createTempFile(context, destFile);
                boolean copied = mtpDevice.importFile(file, temp.getAbsolutePath());
                if (copied)
                {
                  temp.renameTo(destFile);
                }
                // Verifies the result against the size the device reports. Example: the device
                // reports 4,000,000 bytes and destFile has 0 bytes, so the name is listed as an
                // error and copied becomes false.
                if (destFile.length() != mtpDevice.getObjectInfo(file).getCompressedSize())
                {
                  errors.add(destFile.getName());
                  copied = false;
                }
                // In move mode the object is deleted from the camera only after a copy that passed
                // the size check.
                if (copied && FINAL_MODE == MODE_MOVE)
                {
                  mtpDevice.deleteObject(file);
                }
                library.addImageToLibrary(destFile);
              }
            }
            catch (Throwable e) { errors.add(n); }
            // A failure for one file lists it as an error, and progress still advances to the next file.
            progress++;
          }

          dialog.cancel();

          // Error names are joined with newlines into the %1 placeholder. Example: [A.JPG, B.JPG]
          // gives "A.JPG\nB.JPG". Without errors, the gallery opens at the destination.
          if (errors.size() > 0)
          {
            runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                String names = "";
                for (String element : errors)
                {
                  if (!names.isEmpty())
                    names += "\n";
                  names += element;
                }
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle(R.string.importError);
                b.setMessage(getString(R.string.importErrorInfo).replace("%1", names));
                b.setPositiveButton(R.string.close, null);
                b.show();
              }
            });
          }
          else
          {
            showFolder();
          }
        }
      };
      thread.start();
      dialog.show();
      // The dialog is reused across imports, so previewLayout is added only once; adding a view
      // that already has a parent would throw.
      if (!dialogAdded)
      {
        dialog.addContentView(previewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
      }
      dialogAdded = true;

      dialog.setMessage("\n\n\n\n\n\n");
    }
  }

  /**
   * Created on the main thread, it shows the thumbnail and file name that the worker sends as obj
   * {Bitmap, name}.
   */
  Handler dialogHandler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      Object[] obj = Object[].class.cast(msg.obj);
      Bitmap b = (Bitmap) obj[0];
      String txt = (String) obj[1];
      preview.setImageBitmap(b);
      previewText.setText(txt);
      super.handleMessage(msg);
    }
  };
  boolean dialogAdded = false;

  /**
   * Opens the gallery at the destination, then closes this activity with result -1.
   */
  private void showFolder()
  {
    Intent showFolder = new Intent(context, Gallery.class);
    showFolder.putExtra("path", destFolder.getAbsolutePath());
    startActivity(showFolder);
    closeImport(-1);
  }

  /**
   * Releases the USB connection and the MTP session held since openDevice.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (connection != null)
    {
      connection.close();
    }
    if (mtpDevice != null)
    {
      mtpDevice.close();
    }
  }

  /**
   * The order matters: the preview views and the progress dialog exist before any import, context
   * is set before selectMtpDevice because that can call closeImport at once, and the content view
   * is set before setDest looks up its text view.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setTheme(Preferences.getTheme(this));

    preview = new ImageView(this);
    activity = this;

    destFolder = new ExtendedFile(Environment.getExternalStorageDirectory(), this);

    previewText = new TextView(this);
    previewLayout = new LinearLayout(this);
    previewLayout.addView(preview);
    previewLayout.addView(previewText);
    previewLayout.setGravity(Gravity.CENTER);
    previewLayout.setOrientation(LinearLayout.VERTICAL);
    previewLayout.setPadding(0, 40, 0, 0);


    dialog = new ProgressDialog(this);
    dialog.setTitle(R.string.importing);
    dialog.setMessage("");
    dialog.setIndeterminate(false);
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        thread.interrupt();
      }
    });
    StyleApp.setContentView(this, R.layout.import_layout);
    context = this;

    selectMtpDevice();

    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
    // The saved path is used only if it still exists; otherwise the default destination stays.
    String dest = p.getString("lastImportPath", destFolder.toString());
    if (new ExtendedFile(dest,context).exists())
      destFolder = new ExtendedFile(dest,context);


    setDest();

    Button selectButton = (Button) findViewById(R.id.selectImport);
    selectButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The picked folder comes back through onActivityResult.
        PickFolder.createPickingIntent(cameraImport.this,destFolder);
      }
    });

    Button cancelButton = (Button) findViewById(R.id.cancel_import);
    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        closeImport(-1);
      }
    });

    Button startButton = (Button) findViewById(R.id.start_import);
    startButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // This button starts storage selection only; copying begins after the file grid is
        // confirmed.
        selectStorage();
      }
    });

  }

  /**
   * Back behaves like the cancel button and closes with -1.
   */
  public void onBackPressed()
  {
    closeImport(-1);
  }

  /**
   * Result 0 is used when no device, storage or camera access is available, and -1 when the user
   * cancels and after a successful import. These equal RESULT_CANCELED and RESULT_OK. The slide
   * transition runs unless the transitionMove preference is off.
   */
  public void closeImport(int resultCode)
  {
    setResult(resultCode);
    finish();
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    if (p.getBoolean("transitionMove", true))
    {
      overridePendingTransition(R.anim.activitytopin, R.anim.activitybottomout);
    }
  }
}
