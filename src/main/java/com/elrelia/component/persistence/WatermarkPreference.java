/*
 * Watermark preset whose JSON holds the image path under "file". save stores it through the
 * database.
 */
package com.elrelia.component.persistence;

import com.elrelia.component.general.ExtendedFile;

public class WatermarkPreference extends DatabasePreference {
	public WatermarkPreference(Database d, String name, String editData) {
		super(d,name,editData);
	}
	@Override
	public void save() {
		database.putWatermarkPreference(this);
	}
	public ExtendedFile getFile(){
		return new ExtendedFile(getString("file", ""), database.context);
	}
}
