/*
 * Collects browsable storage locations as MountPoint entries: the primary external storage,
 * further mounts read from this process's mountinfo table, and optionally network and root
 * pseudo-locations. Each MountPoint guesses its storage type from substrings of its path, which
 * getMountImageRessource maps to a menu drawable.
 */
package com.elrelia.component.general;

import android.content.Context;
import android.os.Environment;

import com.jalmefen.photomate2.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FileSystem {

	public static final String LOCATION_NETWORK = "network";
	public static final String LOCATION_LIBRARY = "library";
	public static final int FLAG_NETWORK = 1;
	public static final int FLAG_ROOT = 2;
	public static final String ROOT_PATH = "/";

	public static class MountPoint {
		public static int TYPE_UNKNOWN = 0;
		public static final int TYPE_DEFAULT_SDCARD = 1;
		public static final int TYPE_EXTERNAL_MICROSDCARD = 2;
		public static final int TYPE_EXTERNAL_SDCARD = 3;
		public static final int TYPE_EXTERNAL_USBSTORAGE = 4;
		public static final int TYPE_NETWORK = 5;
		public static final int TYPE_ROOT = 6;
		
		private String path;
		private String name;
		
		public MountPoint(String path) {
			this.path = path;
		}
		
		public MountPoint(String path, String name) {
			this.path = path;
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			// Equality uses only the path, so getMountPoints treats the same path as a duplicate
			// whatever its name.
			if (o instanceof MountPoint) {
				return path.equals(((MountPoint)o).path);
			} else {
				return false;
			}
		}
		
		public String getName() {
			return name != null ? name : this.path;
		}

		public String getPath() {
			return this.path;
		}

		public int getType() {
			// First match wins: "/storage/sdcard1" is the default card despite also containing
			// "/sd", while "/mnt/sdcard2" matches only "/sd" and counts as external.
			String pathCheck = path;
			if (pathCheck.equals(FileSystem.LOCATION_NETWORK)) {
				return TYPE_NETWORK;
			} else if (pathCheck.equals(FileSystem.ROOT_PATH)) {
				return TYPE_ROOT;
			}
			pathCheck = pathCheck.toLowerCase();
			if (pathCheck.contains("/storage/sdcard") || pathCheck.contains("/emulated")) {
				return TYPE_DEFAULT_SDCARD;
			} else if (pathCheck.contains("microsd")) {
				return TYPE_EXTERNAL_MICROSDCARD;
			} else if (pathCheck.contains("/sd")) {
				return TYPE_EXTERNAL_SDCARD;
			} else if (pathCheck.contains("usbdisk")) {
				return TYPE_EXTERNAL_USBSTORAGE;
			} else {
				return TYPE_UNKNOWN;
			}
		}
		
		public int getIcon() {
			return FileSystem.getMountImageRessource(this);
		}
	}
	
	public static int getMountImageRessource(MountPoint point) {
		// Only network, root and USB storage get their own icons; everything else shares the SD
		// card icon.
		switch (point.getType()) {
		case MountPoint.TYPE_NETWORK:
			return R.drawable.menu_network;
		case MountPoint.TYPE_ROOT:
			return R.drawable.menu_fs;
		case MountPoint.TYPE_EXTERNAL_USBSTORAGE:
			return R.drawable.menu_usb;
		default:
			return R.drawable.ic_sdcard;
		}
	}
	
	/**
	 * Returns a list of all public mount points
	 * @param c
	 * @param flags FLAG_NETWORK and/or FLAG_ROOT to also add these locations
	 * @return
	 */
	public static ArrayList<MountPoint> getMountPoints(Context c, int flags) {
		ArrayList<MountPoint> list = new ArrayList<MountPoint>();
		
		list.add(new MountPoint(Environment.getExternalStorageDirectory().getAbsolutePath()));
		
		Process p = null;
		BufferedReader stdInput = null;
		try {
			// Each mountinfo line is space-separated, with the mount point at index 4.
			p = Runtime.getRuntime().exec("cat /proc/self/mountinfo");
			stdInput = new BufferedReader(new 
		             InputStreamReader(p.getInputStream()));
		 
			String s = null;
			while ((s = stdInput.readLine()) != null) {
			 	if (s.contains("/dev/fuse") || s.contains("/storage/")) {
			 		if (s.contains("emulated")) {
			 			continue;
			 		}
			 		String[] split = s.split(" ");
			 		MountPoint mp = new MountPoint(split[4]);
			 		// The path-based equals keeps a mount listed on several lines to one entry.
			 		if (!list.contains(mp)) {
			 			list.add(mp);
			 		}
			 	}
		    }
		} catch (Throwable t) {
			// Any failure is printed and the entries gathered so far are kept.
			t.printStackTrace();
		} finally {
			if (stdInput != null) {
				try {
					stdInput.close();
				} catch (IOException e) {
				}
			}
			if (p != null) {
				p.destroy();
			}
		}
		
		if ((flags & FLAG_NETWORK) == FLAG_NETWORK) {
			list.add(new MountPoint(LOCATION_NETWORK, c.getString(R.string.storageNetwork)));
		}
		
		if ((flags & FLAG_ROOT) == FLAG_ROOT) {
			list.add(new MountPoint(ROOT_PATH, c.getString(R.string.storageFs)));
		}
		
		return list;
	}
	
}
