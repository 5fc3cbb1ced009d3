/*
 * Runs a library scan for one folder in a bound service. Each onBind reads the folder path, update
 * mode, preview flag and notification id from the Intent. It then starts a worker thread that
 * calls LibraryWorker.addFolderToLibrary. While the scan runs, a Handler created in onBind shows
 * and refreshes an ongoing notification with the processed-file count. When the scan ends, the
 * notification is removed. The returned Binder reports the worker thread's liveness through
 * isBinderAlive, which is what LibraryWorker.updateFolder polls to learn that the scan has ended.
 */
package com.elrelia.component.library;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.pictureinfo.activity.Gallery;
import com.jalmefen.photomate2.R;

public class LibraryService extends Service {

    @Override
    public IBinder onBind(final Intent intent) {
        Log.d("library", "onBind");
        // The folder comes from the "path" extra, written by LibraryWorker.updateFolder with
        // ExtendedFile.toString().
        final ExtendedFile folder=ExtendedFile.fromString(getApplicationContext(),intent.getStringExtra("path"));
        final LibraryWorker library=new LibraryWorker(getApplicationContext());
        final int notifyId=intent.getIntExtra("id",1);
        // The Handler is bound to the thread running onBind, so notification work is posted there
        // rather than run on the scan thread.
        final Handler handler=new Handler();
        final Thread thread=new Thread(){
            @Override
            public void run() {

                // progress notification, refreshed every 5 seconds
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        final NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(getApplicationContext())
                                        .setSmallIcon(R.drawable.icon_material)
                                        .setContentTitle(getApplicationContext().getString(R.string.refreshingLibrary))
                                        .setOngoing(true)
                                        .setShowWhen(false)
                                        .setContentText(getApplicationContext().getString(R.string.refreshingLibraryFolder)
                                                .replace("%1",folder.getAbsolutePath())
                                                .replace("%2",Integer.toString(library.getProcessedCount()))
                                        );
                        Intent resultIntent = new Intent(getApplicationContext(), Gallery.class);
                        resultIntent.putExtra("path","library");
                        // Tapping the notification opens Gallery with "path" set to "library".
                        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing
                        // PendingIntent.
                        PendingIntent resultPendingIntent =PendingIntent.getActivity(getApplicationContext(),0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(resultPendingIntent);
                        NotificationManager mNotifyMgr =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotifyMgr.notify(notifyId, mBuilder.build());

                        // Reposting itself keeps the refresh running until
                        // removeCallbacksAndMessages stops it.
                        handler.postDelayed(this, 5000);
                    }
                });
                // This call blocks the worker thread for the whole scan; both missing extras have
                // defaults (previews on, UPDATE_NONE).
                library.addFolderToLibrary(folder, intent.getBooleanExtra("generatePreviews",true),intent.getIntExtra("update",LibraryWorker.UPDATE_NONE));

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the queue first stops the 5-second refresh. The cancel is then
                        // posted after the clear, so no pending refresh can show the notification
                        // again once it has been removed.
                        handler.removeCallbacksAndMessages(null);

                       handler.post(new Runnable() {
                           @Override
                           public void run() {
                               NotificationManager mNotifyMgr =
                                       (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                               mNotifyMgr.cancel(notifyId);
                           }
                       });
                    }
                });
            }
        };
        thread.start();

        // A new Binder is returned for each bind and is tied to that bind's worker thread.
        return new Binder() {
            LibraryService getService() {
                return LibraryService.this;
            }
            @Override
            public boolean isBinderAlive() {
                // alive as long as the worker thread is running
                return thread.isAlive();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if(intent==null)
            return super.onStartCommand(intent, flags, startId) ;
        else{
            return super.onStartCommand(intent, flags, startId);
        }
    }

}
