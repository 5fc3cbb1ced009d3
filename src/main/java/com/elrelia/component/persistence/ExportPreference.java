/*
 * Export preset stored as JSON options: format, mode, JPEG quality, size limit, sharpening, target
 * path, subfolder, EXIF copy, XMP application and an optional watermark preset name. Setters write
 * keys and swallow errors, while getters supply defaults when a key is missing. save writes the
 * preset as a named one, and saveAsDefault writes it as the default.
 */
package com.elrelia.component.persistence;

import android.util.Log;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.SizeChooser;

public class ExportPreference extends DatabasePreference {
	@Override
	public void save(){
		Log.d("save export",this.toJSON());
		database.putExportPreference(this);
	}
	public void setUseImagePath(boolean imagePath){
		try{
		options.put("useImagePath", imagePath);
		}catch(Throwable t){}
	}
	public boolean getUseImagePath() {
		return getName()==null;
	}
	public void setExportMode(int mode) {
		try{
			options.put("exportMode", mode);
		}catch(Throwable t){}
	}
	public void setOverride(boolean override) {
		try{
			options.put("override", override);
		}catch(Throwable t){}
	}
	public void setCopyExif(boolean exif) {
		try{
			options.put("copyExif", exif);
		}catch(Throwable t){}
	}
	public void setApplyXMP(boolean apply) {
		try{
			options.put("applyXMP", apply);
		}catch(Throwable t){}
	}
	public boolean getApplyXMP(){
		return options.optBoolean("applyXMP",false);
	}
	/**
	 * Missing keys default to overwrite on and EXIF copy on, while applyXMP defaults to off.
	 */
	public boolean getOverride() {
		return options.optBoolean("override", true);
	}
	public boolean getCopyExif() {
		return options.optBoolean("copyExif", true);
	}
	/**
	 * Other defaults are format 0, mode 1, JPEG quality 100, size limit 0 with longest-side mode,
	 * an empty subfolder and sharpening 0.
	 */
	public int getExportFormat() {
		return options.optInt("exportFormat", 0);
	}
	public int getExportMode() {
		return options.optInt("exportMode", 1);
	}
	public void setExportFormat(int index) {
		try{
		options.put("exportFormat", index);
		}catch(Throwable t){}
	}
	public void setSharpening(int sharp) {
		try{
			options.put("sharpening", sharp);
		}catch(Throwable t){}
	}
	public void setJPGQuality(int quality) {
		try{
			options.put("jpgQuality", quality);
		}catch(Throwable t){}		
	}
	public void setSizeLimit(int size,int mode) {
		try{
			options.put("sizeLimit", size);
			options.put("sizeMode", mode);
		}catch(Throwable t){}		
	}
	public void setTargetPath(ExtendedFile outPath) {
		try{
			// A null path throws here and the error is swallowed, so nothing is stored.
			options.put("path", outPath.toString());
		}catch(Throwable t){}
	}
	public void setSubFolder(String subfolder) {
		try{
			options.put("subFolder", subfolder);
		}catch(Throwable t){}		
	}
	public int getJPGQuality() {
		return options.optInt("jpgQuality",100);
	}
	public String getSubFolder() {
		return options.optString("subFolder", "");
	}
	public int getSizeLimit() {
		return options.optInt("sizeLimit",0);
	}
	public int getSizeMode(){
		return options.optInt("sizeMode", SizeChooser.MODE_LONGEST_SIDE);
	}
	public ExtendedFile getTargetPath(ExtendedFile f) {
		// The fallback f is turned into a string even when a path is stored, so f must not be
		// null. The result is built with the database's context.
		ExtendedFile file=new ExtendedFile(options.optString("path", f.toString()), database.context);
		Log.d("preset path",file.getAbsolutePath());
		return file;
	}
	public ExportPreference(Database info,String name, String json) {
		super(info,name,json);
	}
	public void saveAsDefault() {
		database.putDefaultExportPreference(this);
	}
	public WatermarkPreference getWatermark(){
		// Only the preset name is stored. An empty or missing name means no watermark; otherwise
		// the named WatermarkPreference is fetched from the database.
		String watermarkPresetName=getString("watermark","");
		if(watermarkPresetName.equals(""))
			return null;
		return database.getWatermarkPreference(watermarkPresetName);
	}
	public void setWatermark(String watermarkFile) {
		setString("watermark", watermarkFile);
	}
	public int getSharpening() {
		return options.optInt("sharpening",0);
	}
}
