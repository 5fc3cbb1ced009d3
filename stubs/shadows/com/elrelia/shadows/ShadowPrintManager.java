// Stand-in for the device's print service behind android.print.PrintManager: the host has no print spooler, so
// this shadow takes the job as the spooler would and keeps it (name, document adapter, attributes) for a run or
// test to look at.
package com.elrelia.shadows;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
	public static String lastJobName;
	public static PrintDocumentAdapter lastDocument;
	public static PrintAttributes lastAttributes;

	@Implementation
	protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
		lastJobName = printJobName;
		lastDocument = documentAdapter;
		lastAttributes = attributes;
		return null;
	}

	// Robolectric does not reset shadows listed in robolectric.properties: a test calls this itself.
	public static void reset() {
		lastJobName = null;
		lastDocument = null;
		lastAttributes = null;
	}
}
