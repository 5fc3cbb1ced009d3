/*
 * Mutable holder pairing a decoded BitmapGroup with public loaded and loading flags.
 */
package com.elrelia.component.general;

import com.elrelia.component.persistence.BitmapGroup;

public class GalleryPicture {
	public BitmapGroup bg = null;
	public boolean loaded = false;
	public boolean loading = false;
	
	public GalleryPicture() {
	}
}
