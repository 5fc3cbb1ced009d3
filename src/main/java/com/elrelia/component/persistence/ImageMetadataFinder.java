/*
 * Reads and writes an image's label, rating, keywords and date, preferring library EXIF data for
 * reads and writing edits through XMP. Reads fall back to an XMPInterface for the file when the
 * library cannot find it even after one refresh. Writes save the XMP and then update the library
 * row from it.
 */
package com.elrelia.component.persistence;

import android.content.Context;

import com.elrelia.component.exif.LibraryExif;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.library.LibraryWorker;
import com.elrelia.component.xmp.XMPInterface;

import java.io.FileNotFoundException;
import java.util.List;

public class ImageMetadataFinder {
	private Database db;
	private LibraryWorker library;
	private Context context;
	public ImageMetadataFinder(Context context){
		db=new Database(context);
		library=new LibraryWorker(context);
		this.context=context;
	}
	public String getLabel(ExtendedFile file){
		if(file==null)
			return "";
		try{
			LibraryExif exif=getExif(file);
			return exif!=null ? exif.label:"";
		}catch(FileNotFoundException e){
			XMPInterface xmp=newXMP(file);
			return xmp.getLabel();
		}
	}
	public int getRating(ExtendedFile file) {
		if(file==null)
			return 0;
		try{
			LibraryExif exif=getExif(file);
			return exif!=null ? exif.rating:0;
		}catch(FileNotFoundException e){
			XMPInterface xmp=newXMP(file);
			return xmp.getRating();
		}
	}
	public LibraryExif getExif(ExtendedFile file) throws FileNotFoundException {
		// Unsupported formats yield null, which callers turn into an empty label, a zero rating or
		// an empty date.
		if(!file.isSupportedFormat())
			return null;
		try{
			return library.getExif(file);
		}catch(FileNotFoundException f){
			// A missing entry triggers one metadata update and one retry. A second
			// FileNotFoundException goes to the caller.
			library.addImageToLibraryMetadataUpdate(file);
			return library.getExif(file);
		}
	}
	public String getDate(ExtendedFile file) {
		try{
			LibraryExif exif=getExif(file);
			if(exif!=null)
				return exif.getDateString();
			else return "";
		}catch(FileNotFoundException e){
			return "";
		}
	}
	private XMPInterface newXMP(ExtendedFile file) {
		return new XMPInterface(context, file, true);
	}
	public void setRating(final ExtendedFile file,final int rating) {
		XMPInterface xmp=newXMP(file);
		xmp.setRating(rating);
		// The XMP is saved before the database row is updated from the same object.
		xmp.save();
		db.updateLibrary(file, xmp);
	}
	public void setKeywords(final ExtendedFile file,final List<String> keywords,final boolean sureImage) {
		XMPInterface xmp=newXMP(file);
		xmp.setKeywords(keywords,sureImage);
		xmp.save();
		db.updateLibrary(file, xmp);
	}
	public void setLabel(final ExtendedFile file,final String label) {
		XMPInterface xmp=newXMP(file);
		xmp.setLabel(label);
		xmp.save();
		db.updateLibrary(file, xmp);
	}
}
