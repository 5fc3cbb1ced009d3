/*
 * Callback contract through which NFCBeam asks, at beam time, for the files to push.
 */
package com.elrelia.component.nfcbeam;

import com.elrelia.component.general.ExtendedFile;

public interface NFCMultiReceiver {
	public ExtendedFile[] provideFilesToSend();
}
