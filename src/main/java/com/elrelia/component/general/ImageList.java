/*
 * Pairs a file with a selection flag and a one-permit semaphore, and converts between file and
 * wrapper arrays, keeping order and mapping null to null.
 */
package com.elrelia.component.general;

import java.util.concurrent.Semaphore;

public class ImageList {
	public ExtendedFile file;
	public boolean selected = false;
	/**
	 * One permit: lock blocks until the holder calls unlock, and a thread that calls lock twice
	 * blocks itself.
	 */
	private Semaphore lock = new Semaphore(1);
	
	public ImageList(ExtendedFile file) {
		this.file = file;
	}

	public static ExtendedFile[] toFileArray(ImageList[] images) {
		ExtendedFile[] files;
		if(images == null)
			files = null;
		else {
			files = new ExtendedFile[images.length];
			for(int i = 0; i < files.length; i++)
				files[i] = images[i].file;
		}
		return files;
	}
	
	public static ImageList[] toImageArray(ExtendedFile[] files) {
		ImageList[] images;
		if(files == null)
			images = null;
		else {
			images = new ImageList[files.length];
			for(int i = 0; i < files.length; i++)
				images[i] = new ImageList(files[i]);
		}
		return images;
	}
	
	public void lock() throws InterruptedException {
		lock.acquire();
	}
	
	public void unlock() {
		lock.release();
	}
}
