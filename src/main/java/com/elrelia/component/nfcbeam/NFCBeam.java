/*
 * Registers Android Beam so the activity pushes files from an NFCMultiReceiver as file URIs.
 * Registration is skipped below API 17, on devices without NFC, or when there is no adapter, and
 * the receiver is asked for files anew at each beam.
 */
package com.elrelia.component.nfcbeam;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;

import com.elrelia.component.general.ExtendedFile;

public class NFCBeam {
	public static void register(Activity activity,final NFCMultiReceiver receiver){
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1)
			return;
		if(!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC))
			return;
		NfcAdapter nfcAdapter=NfcAdapter.getDefaultAdapter(activity);
		if(nfcAdapter==null)
			return;

		nfcAdapter.setBeamPushUrisCallback(new NfcAdapter.CreateBeamUrisCallback() {
			@Override
			public Uri[] createBeamUris(NfcEvent event) {
				try{
					ExtendedFile[] files=receiver.provideFilesToSend();
					Uri[] uris=new Uri[files.length];
					for(int i=0;i<files.length;i++)
						uris[i]=Uri.fromFile(files[i].getFile());
					return uris;
				}catch(Throwable t){
					// Any failure, such as a null array or a null file, returns null instead of
					// throwing.
					return null;
				}
			}
		}, activity);
	}
}
