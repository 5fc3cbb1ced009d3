/*
 * Checks whether a given package is installed by scanning the installed-application list. It also
 * maps an extension name to a demo duration, which is 0 for unknown names.
 */
package com.elrelia.component.general;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;

public class Extensions {
	public static String EXTENSION_RAW = "com.jalmefen.photomate.raw";
	public static final String RAW_EXTENSION_MARKET = "https://play.google.com/store/apps/details?id=com.jalmefen.photomate.raw";
	/**
	 * Evaluates to 43,200,000.
	 */
	private final static int TIME_RAW_DEMO = 86400/2*1000;
	/**
	 * Only positive results are stored, so a missing package is searched for again on every call,
	 * and a cached entry always means true.
	 */
	private static HashMap<String, Integer> checked = new HashMap<>();
	
	public static boolean isExtensionAvailable(Context context, String extension) {
		if (!checked.containsKey(extension)) {
			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> packages = pm.getInstalledApplications(0);
			for (ApplicationInfo packageInfo: packages) {
				if (packageInfo.packageName.equals(extension)) {
					checked.put(extension, 1);
					return true;
				}
			}
			return false;
		} else {
			return checked.get(extension) == 1;
		}
	}
	
	public static long getExtensionDemoTime(String extension) {
		if (extension.equals(EXTENSION_RAW)) {
			return TIME_RAW_DEMO;
		} else {
			return 0;
		}
	}
	
}
