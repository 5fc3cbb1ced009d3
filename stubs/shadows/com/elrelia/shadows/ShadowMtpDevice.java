// Stand-in for a USB camera (android.mtp.MtpDevice, a device these machines lack): a Robolectric shadow that answers
// the MTP calls from a folder of files. The device name is the folder's path; the folder is the one storage, and every
// file and sub-folder in it is an object, numbered from 1 in path order (sub-folders have the association format).
// An image's thumbnail is its EXIF thumbnail, else the image itself. camera(folder) makes the UsbDevice for a folder.
package com.elrelia.shadows;

import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.media.ExifInterface;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(MtpDevice.class)
public class ShadowMtpDevice {
	public static final int STORAGE_ID = 0x00010001;
	private static final int ROOT = 0xFFFFFFFF;

	@RealObject
	private MtpDevice real;
	private File root;
	private final List<File> objects = new ArrayList<File>();

	/** The USB device standing for a camera whose storage is the folder. */
	public static UsbDevice camera(File folder) {
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", folder.getAbsolutePath());
		return device;
	}

	@Implementation
	protected boolean open(UsbDeviceConnection connection) {
		File folder = new File(real.getDeviceName());
		if (!folder.isDirectory()) {
			return false;
		}
		root = folder;
		objects.clear();
		collect(folder);
		Collections.sort(objects);
		return true;
	}

	private void collect(File folder) {
		File[] files = folder.listFiles();
		for (File f : files == null ? new File[0] : files) {
			objects.add(f);
			if (f.isDirectory()) {
				collect(f);
			}
		}
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected MtpDeviceInfo getDeviceInfo() {
		if (root == null) {
			return null;
		}
		MtpDeviceInfo info = ReflectionHelpers.callConstructor(MtpDeviceInfo.class);
		ReflectionHelpers.setField(info, "mManufacturer", "Camera");
		ReflectionHelpers.setField(info, "mModel", root.getName());
		return info;
	}

	@Implementation
	protected int[] getStorageIds() {
		return root == null ? null : new int[] {STORAGE_ID};
	}

	@Implementation
	protected MtpStorageInfo getStorageInfo(int storageId) {
		if (root == null || storageId != STORAGE_ID) {
			return null;
		}
		MtpStorageInfo info = ReflectionHelpers.callConstructor(MtpStorageInfo.class);
		ReflectionHelpers.setField(info, "mStorageId", storageId);
		ReflectionHelpers.setField(info, "mDescription", root.getName());
		ReflectionHelpers.setField(info, "mMaxCapacity", root.getTotalSpace());
		ReflectionHelpers.setField(info, "mFreeSpace", root.getUsableSpace());
		return info;
	}

	/** format 0 means any; parent 0 means every level, 0xFFFFFFFF the top level. */
	@Implementation
	protected int[] getObjectHandles(int storageId, int format, int parent) {
		if (root == null || storageId != STORAGE_ID) {
			return null;
		}
		List<Integer> found = new ArrayList<Integer>();
		for (int i = 0; i < objects.size(); i++) {
			File f = objects.get(i);
			if ((format == 0 || format == format(f)) && (parent == 0 || parent == parentHandle(f))) {
				found.add(i + 1);
			}
		}
		int[] handles = new int[found.size()];
		for (int i = 0; i < handles.length; i++) {
			handles[i] = found.get(i);
		}
		return handles;
	}

	private File object(int handle) {
		return root == null || handle < 1 || handle > objects.size() || !objects.get(handle - 1).exists() ? null : objects.get(handle - 1);
	}

	private int format(File f) {
		return f.isDirectory() ? MtpConstants.FORMAT_ASSOCIATION : MtpConstants.FORMAT_UNDEFINED;
	}

	private int parentHandle(File f) {
		return f.getParentFile().equals(root) ? ROOT : objects.indexOf(f.getParentFile()) + 1;
	}

	@Implementation
	protected MtpObjectInfo getObjectInfo(int handle) {
		File f = object(handle);
		if (f == null) {
			return null;
		}
		BitmapFactory.Options size = bounds(f);
		byte[] thumb = thumbnail(f, size);
		return new MtpObjectInfo.Builder()
				.setObjectHandle(handle)
				.setStorageId(STORAGE_ID)
				.setFormat(format(f))
				.setParent(parentHandle(f))
				.setName(f.getName())
				.setCompressedSize(f.isDirectory() ? 0 : f.length())
				.setDateCreated(f.lastModified())
				.setDateModified(f.lastModified())
				.setImagePixWidth(Math.max(0, size.outWidth))
				.setImagePixHeight(Math.max(0, size.outHeight))
				.setThumbCompressedSize(thumb == null ? 0 : thumb.length)
				.setThumbFormat(thumb == null ? 0 : MtpConstants.FORMAT_EXIF_JPEG)
				.build();
	}

	@Implementation
	protected byte[] getThumbnail(int handle) {
		File f = object(handle);
		return f == null ? null : thumbnail(f, bounds(f));
	}

	// size: the file's bounds; a folder or a file that is no image has none and so no thumbnail.
	private static byte[] thumbnail(File f, BitmapFactory.Options size) {
		if (size.outWidth <= 0) {
			return null;
		}
		try (InputStream in = new FileInputStream(f)) {
			byte[] exif = new ExifInterface(in).getThumbnailBytes();
			return exif != null ? exif : Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	private static BitmapFactory.Options bounds(File f) {
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		try (InputStream in = new FileInputStream(f)) {
			BitmapFactory.decodeStream(in, null, size);
		} catch (IOException e) {
		}
		return size;
	}

	@Implementation
	protected boolean importFile(int handle, String destPath) {
		File f = object(handle);
		try {
			Files.copy(f.toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Implementation
	protected boolean deleteObject(int handle) {
		File f = object(handle);
		return f != null && f.delete();
	}
}
