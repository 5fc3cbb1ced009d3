/*
 * Adds public camera, label and rating fields to Exif, with no logic.
 */
package com.elrelia.component.exif;

public class LibraryExif extends Exif {
	public String camera;
	public String label;
	public int rating;
}
