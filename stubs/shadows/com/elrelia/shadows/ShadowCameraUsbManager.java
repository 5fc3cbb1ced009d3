// Stand-in for the system's USB permission dialog (android.hardware.usb.UsbManager.requestPermission): Robolectric's
// UsbManager shadow, whose answer goes back through the PendingIntent, granted when the shadow holds the permission.
// A run given -Dcamera=<folder> finds that folder attached as a camera, with permission (see ShadowMtpDevice).
package com.elrelia.shadows;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.util.HashMap;

@Implements(UsbManager.class)
public class ShadowCameraUsbManager extends ShadowUsbManager {

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		Intent answer = new Intent();
		answer.putExtra(UsbManager.EXTRA_DEVICE, device);
		answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, answer);
		} catch (PendingIntent.CanceledException e) {
		}
	}

	@Override
	@Implementation
	protected HashMap<String, UsbDevice> getDeviceList() {
		String folder = System.getProperty("camera");
		if (folder != null && super.getDeviceList().isEmpty()) {
			addOrUpdateUsbDevice(ShadowMtpDevice.camera(new File(folder)), true);
		}
		return super.getDeviceList();
	}
}
