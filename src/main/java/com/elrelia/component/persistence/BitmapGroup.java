/*
 * Bundles a decoded bitmap with what is needed to show and process it: source file, EXIF, raw
 * parser data, rotation, sample size and flags for adjustments already applied. The size comes
 * from whichever of EXIF, raw data, stored size or bitmap is widest, so getWidth must run before
 * getHeight. scale and copyAndScale build new groups through the copy constructor and swap in a
 * scaled bitmap.
 */
package com.elrelia.component.persistence;

import android.graphics.Bitmap;
import android.util.Log;

import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.decoder.raw.RawParser;
import com.elrelia.component.exif.Exif;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.xmp.renderer.ComplexBitmap;

import psd.base.PsdImage;

public class BitmapGroup{
	private int width, height;
	private boolean hasXMPEdits;
	private ComplexBitmap complexBitmap;
	public boolean isTiff;
	private boolean fromLibrary;
	public boolean thumbUsed=false;
	private boolean cache=false;
	private int rotation=0;
	private Bitmap bitmap;
	private ExtendedFile file;
	private Exif exif=null;
	private boolean isVideo=false;
	public PsdImage psd=null;
	private boolean isRaw=false;
	private RawParser.RawParserData rawData;
	private boolean rawDecoded=false;
	private boolean isRotated=false;
	private boolean fixedSize=false;
	/**
	 * Source chosen by the last getWidth call: 0 EXIF, 1 raw data, 2 stored size, 3 bitmap. It
	 * stays -1 until a non-zero width is first found.
	 */
	int useForSize=-1;
	public boolean isPsd=false;
	private boolean hasWhitebalance;
	private boolean luminance=false;
	private boolean noFX=false;
	private int sampleSize;
	public BitmapGroup(){
		sampleSize=1;
	}
	/**
	 * Copies the bitmap reference, EXIF, file, raw data, rotation, sample size and the thumb,
	 * cache, TIFF, raw-decoded and white balance flags. All other fields, including stored size
	 * and the size lock, stay at their defaults, so a later setBitmap with updateSize takes its
	 * size from the bitmap.
	 */
	public BitmapGroup(BitmapGroup old){
		bitmap=old.bitmap;
		thumbUsed=old.thumbUsed;
		cache=old.cache;
		isTiff=old.isTiff;
		exif=old.exif;
		file=old.file;
		rawData=old.rawData;
		rawDecoded=old.rawDecoded;
		rotation=old.rotation;
		hasWhitebalance=old.hasWhitebalance;
		sampleSize=old.sampleSize;
	}
	public BitmapGroup(Bitmap bm,ExtendedFile filePath){
		setBitmap(bm, true);
		setPath(filePath);
		sampleSize=1;
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	public void setHasXMPEdits(boolean hasXMP) {
		this.hasXMPEdits=hasXMP;
	}
	public boolean getHasXMPEdits() {
		return hasXMPEdits;
	}
	/**
	 * Unless one was set, returns a new wrapper around the current bitmap on each call. setBitmap
	 * clears any complex bitmap that was set.
	 */
	public ComplexBitmap getComplexBitmap(){
		return complexBitmap==null ? new ComplexBitmap(bitmap):complexBitmap;
	}
	public void setActualRawDecoded(boolean decoded) {
		rawDecoded=decoded;
	}
	public boolean getActualRawDecoded(){
		return rawDecoded;
	}
	public boolean getWhitebalanceApplied() {
		return hasWhitebalance;
	}
	public void setWhitebalanceApplied(boolean value){
		hasWhitebalance=value;
	}
	public int getRotation() {
		return rotation;
	}
	public void setRotation(Exif exif) {
		if(exif!=null)
			rotation=exif.getRotation();
	}
	public void setIsRotated(boolean rotated) {
		isRotated=rotated;
	}
	public boolean isRotated() {
		return isRotated;
	}
	public void setBitmap(Bitmap bm, int sampleSize) {
		setBitmap(bm, true);
		this.sampleSize=sampleSize;
	}
	/**
	 * A null bitmap is ignored. Width and height follow the new bitmap only when updateSize is
	 * true and fixSize was never called.
	 */
	public void setBitmap(Bitmap bm, boolean updateSize){
		if(bm!=null){
			complexBitmap=null;
			bitmap=bm;
			if(!fixedSize && updateSize){
				width=bm.getWidth();
				height=bm.getHeight();
			}
		}
	}
	// remembers which source delivered the largest width so getHeight() uses the same one
	public int getWidth() {
		// Strict comparisons let earlier sources win ties. EXIF 4000, stored 4000 and bitmap 1000
		// pick index 0 and return 4000. If every source is 0, the previous index stays and 0 is
		// returned.
		int w1=0,x1=useForSize;
		if(exif!=null && exif.getWidth()>w1){
			w1=exif.getWidth();
			x1=0;
		}
		if(rawData!=null && rawData.getWidth()>w1){
			x1=1;
			w1=rawData.getWidth();
		}
		if(width>w1){
			x1=2;
			w1=width;
		}
		if(bitmap!=null && bitmap.getWidth()>w1){
			w1=bitmap.getWidth();
			x1=3;
		}
		useForSize=x1;
		return w1;
	}
	public int getHeight() {
		// Reads the height from the source that getWidth stored, so width and height come from one
		// source. With index -1, or with index 3 and no bitmap, it returns 0.
		int h1=0, x1=useForSize;
		if(x1==0)
			h1=exif.getHeight();
		
		if(x1==1)
			h1=rawData.getHeight();
		if(x1==2)
			h1=height;
		if(x1==3 && bitmap!=null)
			h1=bitmap.getHeight();
		return h1;
	}
	public void setWidth(int w){
		width=w;
	}
	public void setHeight(int h){
		height=h;
	}
	public ExtendedFile getFile() {
		return file;
	}
	public void setPath(ExtendedFile filePath) {
		if(filePath!=null)
			file=filePath;
	}
	public void setVideo() {
		isVideo=true;
	}
	public boolean isVideo() {
		return isVideo;
	}
	public void setParser(RawParser.RawParserData parser) {
		rawData=parser;
		if(parser==null)
			isRaw=false;
		else isRaw=RawParser.isValidRaw(parser.getParser());
	}
	public void setCacheUsed() {
		cache=true;
	}
	public boolean cacheUsed() {
		return cache;
	}
	public Exif getExif() {
		return exif;
	}
	public void setExif(Exif exif) {
		this.exif=exif;
	}
	public boolean isValid() {
		return ((bitmap!=null && !bitmap.isRecycled()) || complexBitmap!=null) && getWidth()*getHeight()>0;
	}
	public int getMP() {
		Log.d("bitmap",getWidth()+"x"+getHeight());
		// Adding 100000 before the integer division rounds up only from 0.9 MP. 4000x3000 gives
		// 12, and 2000x1450 reaches 3,000,000 after the addition, so it gives 3.
		return (getWidth()*getHeight()+100000)/1000000;
	}
	public void recycle() {
		if(bitmap!=null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap=null;
		}
	}
	public boolean getLuminanceApplied() {
		return luminance;
	}
	public void setLuminanceApplied(boolean b) {
		luminance=b;
	}
	public void setComplexBitmap(ComplexBitmap complexBitmap) {
		this.complexBitmap=complexBitmap;
	}
	public boolean getNoFX() {
		return noFX;
	}
	public void setNoFX(boolean noFX) {
		this.noFX=noFX;
	}
	public void fixSize() {
		fixedSize=true;
	}
	public boolean largetThan(BitmapGroup other) {
		// A null other counts as smaller, so any group beats none.
		return other==null ? true : getWidth()*getHeight()>other.getWidth()*other.getHeight();
	}
	public int getSampleSize() {
		return sampleSize;
	}
	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap, int sampleSize, int width, int height) {
		this.setBitmap(bitmap, sampleSize);
		setWidth(width);
		setHeight(height);
	}
	public boolean isRaw() {
		return isRaw;
	}
	public void setRaw(boolean isRaw) {
		this.isRaw = isRaw;
	}
	public BitmapGroup scale(int shorterSide, int type) {
		BitmapGroup result=new BitmapGroup(this);
		// The scaled bitmap's size becomes the new group's width and height.
		result.setBitmap(BitmapOperations.scaleBitmapCompletePixels(result.getBitmap(), shorterSide, type), true);
		return result;
	}
	public BitmapGroup copyAndScale(int shorterSide,int type){
		BitmapGroup bgbackup=scale(shorterSide,type);
		// If scaling returned the same bitmap object, a mutable copy is made so the result gets
		// its own bitmap.
		if(bgbackup.getBitmap()==this.getBitmap())
			bgbackup.setBitmap(bgbackup.getBitmap().copy(getBitmap().getConfig(), true),true);
		return bgbackup;
	}
	public int getSize() {
		return getWidth()*getHeight();
	}
	public BitmapGroup copy() {
		return copyAndScale(0, 2);
	}
	public void setFromLibrary(boolean fromLibrary){
		this.fromLibrary=fromLibrary;
	}
	public boolean getFromLibrary() {
		return fromLibrary;
	}
}
