/*
 * Handles a choice from a dialog list. Item 0 opens the in-app picker for sourceFolder, and any
 * other item opens the system tree picker. The results arrive in the activity's onActivityResult
 * under PICK_DEST_PHOTO_MATE or PICK_DEST_ANDROID.
 */
package com.elrelia.pictureinfo.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.elrelia.component.general.ExtendedFile;

final class PickFolderChoiceListener implements
		android.content.DialogInterface.OnClickListener {
    final Activity activity;
    final ExtendedFile sourceFolder;

    PickFolderChoiceListener(Activity activity, ExtendedFile file) {
        this.activity = activity;
        this.sourceFolder = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            PickFolder.pickFolderViaPhotoMate(this.activity, this.sourceFolder);
        } else {
            PickFolder.pickFolderViaAndroid(this.activity);
        }
    }
}
