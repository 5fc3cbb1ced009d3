/*
 * Adds image files to the library database. For each supported file it reads EXIF data, optionally
 * decodes a preview, loads the file's XMP and stores them through Database.addToLibrary. Folder
 * scans run in LibraryService. updateFolder binds to it, polls the binder until the service thread
 * ends, unbinds and runs the callback. updateAllFolders chains these calls through the shared
 * folderPos field. removeInvalidFiles and reset do their database work on background threads and
 * report back through activity. That field is set only by the Activity constructor, so those two
 * methods need that constructor.
 */
package com.elrelia.component.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.exif.Exif;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.exif.LibraryExif;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.xmp.XMPInterface;
import com.jalmefen.photomate2.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LibraryWorker {

    /**
     * Update modes: UPDATE_NONE skips files whose stored size matches, UPDATE_EXIF_ONLY keeps
     * existing previews, and UPDATE_ALL re-reads everything.
     */
    public static int UPDATE_NONE=0;
    public static int UPDATE_EXIF_ONLY =1;
    public static int UPDATE_ALL=2;

    private Database db;
    private final Context context;
    private Activity activity;

    private ExtendedFile currentPath;

    private ProgressDialog dialog;
    private ProgressDialog dialogRemove;

    /**
     * Index of the next folder in updateAllFolders, also used to derive the notification id in
     * updateFolder.
     */
    private int folderPos;

    private ServiceConnection serviceConnection;

    public LibraryWorker(Activity activity) {
        this.activity=activity;
        db=new Database(activity);
        this.context=activity;
    }

    public LibraryWorker(Context context) {
        this.db = new Database(context);
        this.context=context;
    }

    /**
     * Reads back an object written by toString below, using Java serialization.
     */
    private static Object fromString( byte[] b ) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream( new ByteArrayInputStream(  b ) );
        Object o  = ois.readObject();
        ois.close();
        return o;
    }

    private static byte[] toString( Serializable o ) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( baos );
        oos.writeObject( o );
        oos.close();
        return baos.toByteArray();
    }

    /**
     * Incremented on the scanning thread and read by the service's notification refresh.
     */
    private int processedCount;

    public abstract static class onGeneratePreviews{
        public abstract void done(boolean generate);
    }

    /**
     * Yes calls done(true) and No calls done(false); cancelling the dialog calls neither.
     */
    public static void chooseLibraryMode(Context context, final  onGeneratePreviews generatePreviews) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.libraryUpdateMode);
        builder.setMessage(R.string.libraryUpdateModeInfo);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                generatePreviews.done(true);
            }
        });
        builder.setNeutralButton(R.string.no,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                generatePreviews.done(false);
            }
        });
        builder.show();
    }

    public int getProcessedCount() {
        return processedCount;
    }

    private void addToLibrary(ExtendedFile ef2, boolean generatePreviews, int update) {
        if(ef2.isSupportedFormat()){
            addImageToLibrary(ef2,null,generatePreviews,update);
            // Counts every supported file visited, including files that addImageToLibrary skips
            // because their size is unchanged.
            processedCount++;
        }
    }


    public void checkFileExists(ExtendedFile file){
        db.checkLibrary(file);
    }
    /**
     * Full re-import: preview decoded and all metadata re-read.
     */
    public void addImageToLibrary(ExtendedFile file){
        addImageToLibrary(file,null, true, UPDATE_ALL);
    }
    /**
     * Metadata-only refresh without decoding a preview.
     */
    public void addImageToLibraryMetadataUpdate(ExtendedFile file){
        addImageToLibrary(file,null, false, UPDATE_EXIF_ONLY);
    }

    public void addImageToLibrary(final ExtendedFile file, Exif exif, boolean generatePreviews, int update){
        if(file==null)
            return;
        if (file.isSupportedFormat()&&file.exists()) {
            // skip files already in the library with unchanged size
            if(update== UPDATE_NONE){
                try {
                    LibraryExif testExif=db.getFromLibrary(file);
                    // Any failure, such as the file not yet being in the library, is swallowed,
                    // and the file then goes through the full add below.
                    if(testExif.size==file.length()){
                        return;
                    }
                } catch (Throwable e) {
                }
            }
            // keep existing previews when only metadata is updated
            if(update== UPDATE_EXIF_ONLY&&generatePreviews){
                try {
                    // Checks only for the small stored preview; if one exists, no preview is
                    // decoded for this file.
                    BitmapGroup b= db.getPreviewFromLibrary(file,Decoder.PREFERED_SIZE_SMALL);
                    if(b!=null)
                        generatePreviews=false;
                } catch (Throwable e) {
                }
            }
            if(exif==null){
                try {
                    exif= ExifFactory.readFromFile(context,file,false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            BitmapGroup preview = null;
            if (generatePreviews){
                // The preview is decoded at the large library size, using the EXIF data read
                // above.
                preview = Decoder.decodeImageWithRaw(context, file, exif, Database.LIBRARY_PREVIEW_SIZE_LARGE, Decoder.SOURCE_LIBRARY);
            }

            // The XMP is loaded for the file with the flag set to true, unlike the false used for
            // templates in XMPTemplates.
            XMPInterface xmp=new XMPInterface(context,file,true);
            db.addToLibrary(file,exif,preview,xmp,null);
        }
    }

    public LibraryExif getExif(ExtendedFile file) throws FileNotFoundException {
        return db.getFromLibrary(file);
    }

    void addFolderToLibrary(ExtendedFile ef, boolean generatePreviews, int update) {
        if(ef==null)
            return;
        ExtendedFile path=ef;
        // A local folder is rebuilt from its unique path before listing, so children are listed
        // from that path.
        if(path.isLocal())
            path=new ExtendedFile(path.getUniquePath(),null);
        ExtendedFile[] list = path.listFiles();
        if(list==null){
            return;
        }
        Log.d("library_worker",path.getAbsolutePath()+" "+list.length);
        for (ExtendedFile ef2 : list) {
            // The interrupt flag is checked, not cleared, so every level of the recursion returns
            // at its next entry and the whole walk stops.
            if(Thread.currentThread().isInterrupted()){
                return;
            }
            if (ef2.isFile()) {
                addToLibrary(ef2,generatePreviews,update);
            } else {
                // Subfolders are walked depth-first with the same preview flag and update mode.
                addFolderToLibrary(ef2,generatePreviews,update);
            }
        }
    }

    public void removeInvalidFiles(final Runnable onReady) {

        dialogRemove = new ProgressDialog(context);
        dialogRemove.setIndeterminate(false);
        dialogRemove.setCancelable(false);
        dialogRemove.setTitle(R.string.refreshingLibrary);
        dialogRemove.setMessage(context.getString(R.string.refreshingLibraryRemovingFiles));
        dialogRemove.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        final ExtendedFile[] files=db.getLibraryFiles(null);
        // With no library files, onReady runs at once on the calling thread and no dialog is
        // shown.
        if(files==null){
            if(onReady!=null)
                onReady.run();
            return;
        }
        dialogRemove.setMax(files.length);

        new Thread(){
            public void run() {
                int i=0;
                for (ExtendedFile file:files) {
                    db.checkLibrary(file);
                    i++;
                    // The progress value is copied into a final local so each posted Runnable
                    // shows its own count: after the 3rd file it sets 3 out of files.length.
                    final int pos=i;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogRemove.setProgress(pos);
                        }
                    });
                }
                // This Runnable is posted after all the per-file progress updates, so the dialog
                // closes and onReady runs on the UI thread after the last update.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogRemove.cancel();
                        if(onReady!=null)
                            onReady.run();
                    }
                });
            }
        }.start();

        dialogRemove.show();

    }

    public int getFileCount(ExtendedFile currentPath){
        return db.getLibraryFileCount(currentPath);
    }

    /**
     * Unbinding here clears the field, so the polling thread in updateFolder skips its own unbind
     * but still runs onReady when the scan thread ends.
     */
    public void stopUpdates(){
        if(serviceConnection!=null){
            context.unbindService(serviceConnection);
            serviceConnection=null;
        }
    }

    public void updateFolder(final ExtendedFile path, final boolean generatePreviews, final int update, final Runnable onReady) {
        Intent intent=new Intent(context,LibraryService.class);
        intent.putExtra("path",path.toString());
        intent.putExtra("update",update);
        intent.putExtra("generatePreviews",generatePreviews);

        // Inside updateAllFolders, folderPos is already incremented before this line runs, so the
        // first folder gets id 2 and the second id 3. A standalone call with folderPos still 0
        // uses id 1.
        intent.putExtra("id",folderPos+1);
        Log.d("library_worker",path.getAbsolutePath());
        // Only one connection is kept in this field, so a second updateFolder before the first
        // ends replaces it.
        serviceConnection=new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder service) {
                // poll until the service's worker thread has finished
                new Thread(){
                    @Override
                    public void run() {
                        // The do-while sleeps at least once, then checks every 100 ms until the
                        // service's worker thread has ended.
                        do{
                            try {
                                Log.d("library","waiting...");
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }while(service.isBinderAlive());
                        Log.d("library","done");
                        if(serviceConnection!=null){
                            context.unbindService(serviceConnection);
                            serviceConnection=null;
                        }
                        // onReady runs on this polling thread, not on the UI thread.
                        if(onReady!=null)
                            onReady.run();
                    }
                }.start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        context.bindService(intent,serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public ExtendedFile[] getAllFolders(){
        return db.getLibraryFolders();
    }

    public void updateAllFolders(final boolean generatePreviews, final int update, final Runnable onReady) {
        // A null folder list calls onReady directly, without a null check on onReady.
        final ExtendedFile[] folders=db.getLibraryFolders();
        if(folders==null){
            onReady.run();
            return;
        }

        // update the folders one after another
        folderPos=0;
        // With three folders: folder 0 is started and folderPos becomes 1. Each callback then
        // starts folders 1 and 2, raising folderPos to 3. The next callback sees 3 >= 3 and runs
        // onReady.
        updateFolder(folders[folderPos++], generatePreviews, update, new Runnable() {
            @Override
            public void run() {
                if(folderPos>=folders.length){
                    if(onReady!=null)
                        onReady.run();
                }else{
                    // this is the same anonymous Runnable, passed again so each folder's
                    // completion starts the next.
                    updateFolder(folders[folderPos++], generatePreviews, update, this);
                }
            }
        });

    }

    public void reset(final Runnable onReady){
        new Thread(){
            @Override
            public void run() {
                // The database reset runs off the UI thread; onReady is then posted to the UI
                // thread through activity.
                db.resetLibrary();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(onReady!=null)
                            onReady.run();
                    }
                });
            }
        }.start();
    }

}
