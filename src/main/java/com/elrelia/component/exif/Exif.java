/*
 * Holds one image's camera metadata, mostly as strings set by other code, and derives typed values
 * from it: exposure seconds, pixel size, megapixels, rotation, date parts and timestamps, signed
 * coordinates, and tidied make and model. Getters parse on demand and fall back to 0, "" or null
 * when the text won't parse. getThumb separately pulls a thumbnail from a file. Serialization
 * skips raw and metadata, which are transient.
 */
package com.elrelia.component.exif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.format.DateFormat;
import android.util.Log;

import com.drew.metadata.Metadata;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.dcraw.DCRawInfo;
import com.jalmefen.photomate2.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Exif implements Serializable {
	public transient String raw="";
	public String model="";
	public String make="";
	public String exposure="";
	public String f="";
	public String exposureTime="";
	public String flash="";
	public String width="";
	public String height="";
	public String focal="";
	public String focal35="";
	public String dated="";
	public String fmax="";
	public String flashExposure="";
	public String distance="";
	public String colorSpace="";
	public String orientation="";
	private String date="";
	private String iso="";
	/**
	 * Stays 0 until setThumbnailSize gets parsable text; unparsable input keeps the previous
	 * value.
	 */
	private int thumbnailSize;
	
	/**
	 * Filled from DCRawInfo by setSize; when non-zero it takes precedence over the width and
	 * height strings.
	 */
	private int widthInt=0;
	private int heightInt=0;
	
	private String longitude="";
	private String latitude="";
	
	//sign of the coordinates
	private boolean latitudeNegative=false;
	private boolean longitudeNegative=false;
	
	
	
	public boolean flashActive=false;
	public int metering=0;
	public long size = 0;
	
	private String lensModel="";
	private String keywords="";
	private boolean lensModelGuessed; //guessed, not from exif
	private boolean isValid=false;
	
	public transient Metadata metadata;
	
	public void setISO(String iso) {
		this.iso = iso;
	}
	
	/**
	 * Handles two text forms: 2,5" gives 2.5 seconds and 1/250 gives 0.004. Any other form yields
	 * 0.
	 */
	public double getExposureTimeAsDouble(){
		if (exposureTime.endsWith("\"")){
			//old, long exposure
			return Double.parseDouble(exposureTime.replace("\"","").replace(",","."));
		} else if (exposureTime.startsWith("1/")){
			return 1.0/Double.parseDouble(exposureTime.substring(2).replace(",","."));
			
		}
		
		return 0;
	}
	
	/**
	 * Reads only the date part before the space, in yyyy:MM:dd order, as local midnight. The month
	 * is reduced by 1 because Calendar months start at 0. Returns 0 if parsing fails.
	 */
	public static long getDateMilliseconds(String date){
		long l=0;
		try{
			Calendar c = Calendar.getInstance();
			String[] data = date.split(" ")[0].split(":");
			int year=Integer.parseInt(data[0]);
			int month=Integer.parseInt(data[1]);
			int day=Integer.parseInt(data[2]);
			c.set(year,month-1,day,0,0,0);
			c.set(Calendar.MILLISECOND,0);
			l=c.getTimeInMillis();
		} catch (Throwable t){
			
		}
		return l;
	}
	
	public int getWidth(){
		if (widthInt!=0) return widthInt;
		else {
			try {
				return Integer.parseInt(width);
			} catch (Throwable t){}
		}
		return 0;
	}
	
	/**
	 * Gives exposure followed by the time in brackets, or just the time when exposure is empty.
	 */
	public String getExposureString(){
		String end=exposure;
		if (!"".equals(exposureTime)) end+=" ("+exposureTime+")";
		if (exposure.equals("")) end=exposureTime;
		
		return end;
	}
	
	public int getHeight(){
		if (heightInt!=0) return heightInt;
		else {
			try {
				return Integer.parseInt(height);
			} catch (Throwable t){}
		}
		return 0;
	}
	
	/**
	 * Adds 100,000 before integer division: 4000x3000 gives 12, and 5,950,000 pixels gives 6.
	 */
	public int getMP(){
		return (getWidth() *getHeight() + 100000) /1000000;
	}
	
	public String getLongitude(){
		String part = longitude;
		// The replace keeps a value that already starts with a minus from getting a double sign.
		if (longitudeNegative) part = ("-"+part).replace("--","-");
		
		return part;
	}
	
	public String getLatitude(){
		String part = latitude;
		if (latitudeNegative) part = ("-"+part).replace("--","-");
		
		return part;
	}
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
	public boolean isValid(){
		return isValid;
	}
	
	
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public void setLongitudeNegative(boolean longitudeNegative) {
		this.longitudeNegative = longitudeNegative;
	}
	
	public void setLatitudeNegative(boolean latitudeNegative) {
		this.latitudeNegative = latitudeNegative;
	}
	
	/**
	 * Tries the decoder's thumbnail first, then the thumbnail embedded in EXIF via ExifInterface;
	 * returns null when both fail.
	 */
	public static Bitmap getThumb(ExtendedFile file){
		Bitmap b;
		try {
			try{
				b = Decoder.readThumbSimple(file);
				if (b!=null) return b;
			} catch (Throwable t){}
			
			//fallback exif
			ExifInterface i = new ExifInterface(file.getAbsolutePath());
			if (i!=null){
				byte[] th = i.getThumbnail();
				if (th!=null){
					b = BitmapFactory.decodeByteArray(th, 0, th.length);
					if (b!=null) return b;
				}
			}
			
			
		} catch (Throwable t){
			Log.d("exifThumbException",t.toString());
		}
		return null;
	}
	
	/**
	 * Matches orientation text by prefix: right side gives 90, left side gives -90, bottom gives
	 * 180, and anything else gives 0.
	 */
	public int getRotation(){
		int rotation = 0;
		if (orientation.startsWith("right side")){
			rotation = 90;
		} else if (orientation.startsWith("left side")){
			rotation = -90;
		} else if (orientation.startsWith("bottom")){
			rotation = 180;
		}
		return rotation;
	}
	
	public String getDateString(){
		if (date==null) return "";
		else return date;
	}
	
	public String[] getDate(){
		if (date==null) return null;
		else {
			// Splits the part before the space on colons; fewer than three parts gives null.
			String[] data = date.split(" ")[0].split(":");
			if (data.length >= 3){
				return new String[]{data[0],data[1],data[2]}; 
			} else return null;
		}
	}
	
	public SimpleDateFormat getDateFormat(){
		return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss",Locale.ENGLISH);
	}
	
	public Date getDateStamp(){
		Date d=null;
		try{
			d = getDateFormat().parse(date);
		} catch (Exception e){
			e.printStackTrace();
		}
		return d;
	}
	
	/**
	 * Returns hours, minutes and seconds, or just hours and minutes when the time part has two
	 * fields; null otherwise.
	 */
	public String[] getTime(){
		if (date==null) return null;
		else {
			String[] data = date.split(" ");
			if (data.length >= 2){
				String timeString=data[1];	
				data=timeString.split(":");
				if (data.length>=2){
					if (data.length==3) return new String[]{data[0],data[1],data[2]};
					else return new String[]{data[0],data[1]};
				} else return null;
			} else return null;
			
		}
	}
	
	public String getISO(Context c){
		if (iso==null || iso.equals("")) return c.getString(R.string.na);
		else return iso;
	}
	
	public String getISO(){
		return iso;
	}
	
	public String getCameraFullName(){
		return getMakeClean()+" "+getModelOnly();
	}
	
	public boolean hasAperture(){
		return f!=null && !f.equals("") && !f.equals("0");
	}
	
	/**
	 * Strips the tidied make from the front of the model, case-insensitively: make Foo with model
	 * Foo Z1 gives Z1.
	 */
	public String getModelOnly(){
		String m = model.toLowerCase().trim();
		if (m.startsWith(getMakeClean().toLowerCase().trim())) m=model.substring(getMakeClean().length());
		else m=model;
		
		return m.trim();
	}
	
	/**
	 * Two known prefixes map to a fixed spelling; any other make is returned trimmed.
	 */
	public String getMakeClean(){
		String m=make.toLowerCase().trim();
		if (m.startsWith("nikon")) return "Nikon";
		if (m.startsWith("pentax")) return "Pentax";
		
		return make.trim();
	}
	
	public float getFocalLength(){
		try{
			String f = focal;
			
			//remove trailing "mm"
			if (f.toLowerCase().endsWith("mm")) f=f.substring(0,f.length()-2);
			
			return Float.parseFloat(f.trim());
		} catch (Exception e){
			return 0;
		}
	}
	
	public float getAperture(){
		try{
			// Accepts forms like f/2,8 only after removing f and changing the comma; f/2.8 keeps
			// the slash and parse fails to 0.
			return Float.parseFloat(f.toLowerCase().replace(',','.').replace("f","").trim());
		} catch (Exception e){
			return 0f;
		}
	}
	
	public String getLensModel(){
		return lensModel;
	}
	
	public void setLensModel(String lensModel,boolean guessed){
		this.lensModel=lensModel;
		this.lensModelGuessed=guessed;
	}
	
	public String getKeywords(){
		return keywords;
	}
	
	public void setKeywords(String keywords){
		this.keywords=keywords;
	}
	
	public boolean getLensModelGuessed(){
		return lensModelGuessed;
	}
	
	public void isValid(boolean valid){
		this.isValid=valid;
	}
	
	
	public String getFocalString(){
		String end=focal;
		if (!"".equals(focal35)) end+=" ("+focal35+")";
		
		return end;
	}
	
	/**
	 * Formats with the device's date format from android DateFormat; returns "" when the stored
	 * date doesn't parse.
	 */
	public String getDateAsString(Context c){
		if (getDateStamp()==null) return "";
		
		java.text.DateFormat dateFormat = DateFormat.getDateFormat(c);
		return dateFormat.format(getDateStamp());
	}
	public String getTimeAsString(Context c){
		if (getDateStamp()==null) return "";
		
		java.text.DateFormat dateFormat = DateFormat.getTimeFormat(c);
		return dateFormat.format(getDateStamp());
	}
	
	/**
	 * Goes through the getters, so a sign flag alone with empty text still counts as no position.
	 */
	public boolean hasPosition(){
		return !getLongitude().equals("") && !getLatitude().equals("");
	}
	
	/**
	 * Empty text and 0 both count as no ISO.
	 */
	public boolean hasISO(){
		return !iso.isEmpty() && !iso.trim().equals("0");
	}
	
	public int getThumbnailSize() {
		return thumbnailSize;
	}
	
	public void setThumbnailSize(String s) {
		try{
			this.thumbnailSize = Integer.parseInt(s);
		} catch (Throwable t){}
	}
	
	public void setDate(String date){
		this.date=date;
	}

	public void setSize(DCRawInfo size) {
		if (size!=null){
			widthInt=size.getWidth();
			heightInt=size.getHeight();
		}
	}
	
	
}
