/*
 * Adapts a single-file provider to NFCMultiReceiver by wrapping its one file in an array of length
 * one.
 */
package com.elrelia.component.nfcbeam;

import com.elrelia.component.general.ExtendedFile;

public abstract class NFCReceiver implements NFCMultiReceiver{
	@Override
	public ExtendedFile[] provideFilesToSend() {
		ExtendedFile[] r={provideFileToSend()};
		return r;
	}
	public abstract ExtendedFile provideFileToSend();
}
