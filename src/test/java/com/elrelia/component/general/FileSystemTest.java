/*
 * Checks FileSystem.getMountPoints under Robolectric. External storage comes first, and the
 * network and root entries come last, in that order, only when their flags are passed. Their names
 * are taken from the app's resources.
 */
package com.elrelia.component.general;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {

	@Test
	public void mountPointsEndWithNetworkAndRootNamedFromResources() {
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<FileSystem.MountPoint> points = FileSystem.getMountPoints(context, FileSystem.FLAG_NETWORK | FileSystem.FLAG_ROOT);

		// Index 0 must be the external storage path, ahead of the flag entries.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), points.get(0).getPath());
		FileSystem.MountPoint network = points.get(points.size() - 2);
		assertEquals("Network", network.getName());
		assertEquals(FileSystem.MountPoint.TYPE_NETWORK, network.getType());
		FileSystem.MountPoint root = points.get(points.size() - 1);
		assertEquals("File system", root.getName());
		assertEquals(FileSystem.MountPoint.TYPE_ROOT, root.getType());
	}

	@Test
	public void mountPointsLeaveOutNetworkAndRootWithoutFlags() {
		ArrayList<FileSystem.MountPoint> points = FileSystem.getMountPoints(RuntimeEnvironment.getApplication(), 0);

		for (FileSystem.MountPoint point : points) {
			// Paths rather than names are compared, so an entry with another label would still be
			// caught.
			assertEquals(false, point.getPath().equals(FileSystem.LOCATION_NETWORK) || point.getPath().equals(FileSystem.ROOT_PATH));
		}
	}
}
