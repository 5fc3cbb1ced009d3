package com.elrelia.pictureinfo.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelia.component.Threading.ThreadExecutor;
import com.elrelia.component.Threading.ThreadRunnable;
import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.encoder.JPGEncoder;
import com.elrelia.component.exif.Exif;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.general.ClipboardManager;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileFilter;
import com.elrelia.component.general.InterruptableThread;
import com.elrelia.component.general.SizeChooser;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.library.LibraryFilter;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.ExportPreference;
import com.elrelia.component.view.DoubleProgressDialog;
import com.elrelia.component.view.ViewCalculation;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.renderer.ComplexBitmap;
import com.elrelia.component.xmp.renderer.XMPRenderer;
import com.elrelia.dcraw.DCRawDecoder;
import com.elrelia.renderer.NativeRenderer;
import com.jalmefen.photomate2.R;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicInteger;

public class ExportWorkerActivity extends PhotoMateActivity{
	
	/**
	 * Opaque red in ARGB form, alpha and red both 0xFF.
	 */
	protected static final int COLOR_CRITICAL_MEMORY = 0xFFFF0000;
	
	/**
	 * Codes for progressHandler: UPDATE carries the count of handled files in arg1, FINISH ends
	 * the run, FILE_EXISTS aborts a single-file export.
	 */
	protected static final int PROGRESS_UPDATE = 0;
	protected static final int PROGRESS_FINISH = 1;
	protected static final int PROGRESS_ERROR_FILE_EXISTS = 2;
	Activity activity;
	private Context context;
	private Database database;     
	private ExportPreference preferences;
	private DoubleProgressDialog progress;
	/**
	 * Runs the metadata writing and the final move of each encoded file, off the conversion
	 * thread.
	 */
	ThreadExecutor exifThreads = new ThreadExecutor(1, 5);
	// Metadata jobs handed to exifThreads and not done yet, started or not.
	private final AtomicInteger exifJobs = new AtomicInteger();
	private ExtendedFile destFolder;
	/**
	 * Set from the "file" extra; it switches to single-file mode, where no per-file rows are
	 * shown, an existing target aborts the run, and a successful finish opens QuickView.
	 */
	private ExtendedFile oneFileOnly = null;
	/**
	 * Written only in single-file mode, just before encoding; if it stays null the finish opens
	 * Gallery instead of QuickView.
	 */
	private ExtendedFile oneFileOnlySaveTo;
	/**
	 * Written by the worker on any failure, so only the last failure of a batch survives; a
	 * non-null value makes the finish show an error dialog instead of navigating away.
	 */
	private Throwable lastError = null;
	private TextView memoryInfo;
	
	/**
	 * Unless Preferences.runningOnChrome() is true, System.exit ends the whole process, which also
	 * stops the worker thread and any pending metadata jobs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		if(!Preferences.runningOnChrome())
			System.exit(0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on for the whole batch, which can run for a long time.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// set look and feel
		setTheme(Preferences.getTheme(this));
		
		// The worker thread and the handlers use these two fields in place of the outer this.
		context = this;
		activity = this;
		database = new Database(this);
		preferences = database.getDefaultExportPreference();
		
		StyleApp.setContentView(this, R.layout.export_worker);
		if(getIntent() == null){
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// Read before startConvert, because the library branch there passes it to
			// FileFilter.getLibrary.
			libraryFilter = (LibraryFilter)getIntent().getSerializableExtra("libraryFilter");
			
			destFolder = ExtendedFile.fromString(this, getIntent().getStringExtra("destination"));
			// When true, startConvert replaces the list and count with the clipboard's files.
			useClipboard = getIntent().getBooleanExtra("clipboard", false);
			if(getIntent().getStringExtra("file") != null)
				oneFileOnly = new ExtendedFile(getIntent().getStringExtra("file"), context);
			startConvert();
		}
	}
	
	/**
	 * Reads the "path" extra again on each call; startConvert calls it twice.
	 */
	public ExtendedFile getSourceFolder(){
		return ExtendedFile.fromString(this, getIntent().getStringExtra("path"));
	}
	
	private ExtendedFile[] fileList, convertList;
	private LibraryFilter libraryFilter;
	private boolean useClipboard;
	
	
	private void updateMemoryState(){
		ActivityManager activityManager = ((ActivityManager)getSystemService(ACTIVITY_SERVICE));
		Debug.MemoryInfo mi = new Debug.MemoryInfo();
		Debug.getMemoryInfo(mi);
		Double nativeHeap = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1024.0 * 1024.0));
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(memoryInfo == null){
					
				}
			}
		});
	}
	
	/**
	 * With currentFile 0 it rebuilds the panel: the hidden memoryInfo view at child 0, then one
	 * row per file, so convertList[i] sits at child i + 1. Any other value ticks that child; after
	 * file i, progressHandler passes i + 1, so after the first file (i = 0) child 1 is ticked.
	 */
	private void showFiles(LinearLayout layout, int currentFile) {
		
		if(currentFile == 0){
			layout.removeAllViews();			
			memoryInfo = new TextView(this);
			memoryInfo.setPadding(0, 0, 0, ViewCalculation.convertDPI(this, 10F));
			memoryInfo.setVisibility(View.GONE);
			layout.addView(memoryInfo);
			updateMemoryState();
			// No rows in single-file mode, so later calls find no child there and fail inside
			// progressHandler's catch.
			if(oneFileOnly == null && convertList != null){
				for(ExtendedFile f : convertList) {
					View inner = LayoutInflater.from(this).inflate(R.layout.export_progress_details, null);
					TextView name = (TextView)inner.findViewById(R.id.name);
					name.setText(f.getName());		
					inner.findViewById(R.id.tick).setVisibility(View.GONE);
					layout.addView(inner);
				}
				StyleApp.styleView(layout, this);
			}
		} else {		
			layout.getChildAt(currentFile).findViewById(R.id.tick).setVisibility(View.VISIBLE);
			layout.getChildAt(currentFile).findViewById(R.id.progress).setVisibility(View.GONE);
		}    
	}
	
	/**
	 * The mode is read once here and captured by the worker for the whole batch.
	 */
	protected void startConvert(){
		final int mode = preferences.getExportMode();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int j = 0;
					
		if(oneFileOnly == null){
			if(getSourceFolder().isLibrary()){
				Log.d("export_worker", "using library");
				convertList = FileFilter.getLibrary(context, libraryFilter);
			}else
				convertList = FileFilter.orderFilesOnly(getSourceFolder(), context, 2);
			
			// A null list leaves j at 0, so the worker loop runs zero times and only posts finish.
			if(convertList != null)
				j = convertList.length;
		} else {
			convertList = new ExtendedFile[]{
					oneFileOnly
			};
			j = 1;
		}
		
		// setCancelable is called twice and the later true wins: Back cancels the dialog, a touch
		// outside does not.
		progress = new DoubleProgressDialog(context);
		progress.setCancelable(false);
		progress.setIndeterminate(false);
		progress.setSecondaryMax(100);
		progress.setProgress(0);
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(false);
		progress.setTitle(R.string.progressBatch);
		progress.setMessage(getString(R.string.progressBatchDialog));
				
		//Import from Clipboard
		int count = j;
		// Applies in every mode, replacing even a single-file list.
		if(useClipboard){
			ClipboardManager cm = new ClipboardManager(context);
			count = cm.getCount();
			convertList= cm.getFileList();
		}
		
		// Primary progress counts files; the secondary bar, up to 100, shows steps within one
		// file.
		progress.setMax(count);					
		
		
		final int total = count;		
		final InterruptableThread t = new InterruptableThread(){     
			@Override
			public void run() {
					
		      // Interruption is checked only before each file, so a cancel lets the current file
		      // finish first.
		      for(int i = 0; i < total; i++){
		         if(isInterrupted())
		            return;
		         
		         final ExtendedFile srcFile = convertList[i];
		                   
		         // Drops only the last dot part as the extension: "a.b.raw" gives filenamePart
		         // "a.b" and extension "raw".
		         String[] nameParts = srcFile.getName().split("\\.");
		         String filenamePart = "";
		         if(nameParts.length < 2)
		            filenamePart = nameParts[0];
		         else {
		            for(int j = 0; j < nameParts.length - 1; j++){
		               if(j != 0)
		                  filenamePart += ".";
		               
		               filenamePart += nameParts[j];
		            }
		         }
		         
		         // The new base name comes from renameActivity.getFileName with the loop index; it
		         // replaces filenamePart, and the source extension is appended to form the rename
		         // or copy target.
		         String name = renameActivity.getFileName(preferences, context, srcFile, filenamePart, i);
		         filenamePart = name;
		         name = name + "." + nameParts[nameParts.length - 1];
		         
		         // For a base name "a" these are "a_" plus the converted string plus ".jpg",
		         // "a.tiff", "a.png" and "a.webp"; filenamePart then becomes the plain "a.jpg".
		         String destJpg = filenamePart + "_" + getString(R.string.converted) + ".jpg";
		         String destTiff = filenamePart + ".tiff";
		         String destPng = filenamePart + ".png";
		         String destWebp = filenamePart + ".webp";
		         filenamePart = filenamePart + ".jpg";
		         
		         ExtendedFile destFile = new ExtendedFile(destFolder, name);
		         // A failure to create the folder is ignored here; it surfaces later as a failed
		         // write.
		         try{
		            destFile.getParentFile().mkdirs();
		         }catch(Throwable e){}
		            
		         final ExtendedFile destFileConvertTo = new ExtendedFile(destFolder, destJpg);
		         final ExtendedFile destFileJPG = new ExtendedFile(destFolder, filenamePart);
		         final ExtendedFile destFileTiff = new ExtendedFile(destFolder, destTiff);
		         final ExtendedFile destFilePng = new ExtendedFile(destFolder, destPng);
		         final ExtendedFile destFileWebp = new ExtendedFile(destFolder, destWebp);
		         
		         // Moves the source and then its XMP sidecar; the result of renameTo is not
		         // checked, and a sidecar error does not stop the batch.
		         if(mode == ExportActivity.CONVERT_RENAME_ONLY && (preferences.getOverride() || !destFile.exists())){
		            srcFile.renameTo(destFile);
		            try{
		               XMPInterface.getXMPFile(context, srcFile).renameTo(XMPInterface.getXMPFile(context, destFile));
		            }catch(Exception e){
		               //hm, don't break...
		            }
		         }
		         
		         // In CONVERT_BOTH the original is copied first and then also encoded below.
		         if(mode == ExportActivity.CONVERT_BOTH && (preferences.getOverride() || !destFile.exists())){
		            ExtendedFile.copyFile(context, srcFile, destFile, true, null);
		         }
		         
		         // CONVERT_BOTH keeps the suffixed JPEG name, apart from the copied original,
		         // which for a .jpg source could share the plain "a.jpg" name; the TIFF, PNG and
		         // WebP formats override both names.
		         if(mode == ExportActivity.CONVERT_JPG_ONLY || mode == ExportActivity.CONVERT_BOTH){
		        	 ExtendedFile saveTo = destFileConvertTo;
		            try{
		        	    if(mode == ExportActivity.CONVERT_JPG_ONLY){
		        		   saveTo = destFileJPG;
		        	    }
		        		 
		        	    if(preferences.getExportFormat() == ExportActivity.FORMAT_TIFF)
		        		   saveTo = destFileTiff;
		        	    else if(preferences.getExportFormat() == ExportActivity.FORMAT_PNG)
		        		   saveTo = destFilePng;
		        	    else if(preferences.getExportFormat() == ExportActivity.FORMAT_WEBP)
		        		   saveTo = destFileWebp;
		                  
			            // Without override an existing target is skipped; a skipped batch file
			            // still counts toward progress.
			            boolean copy = preferences.getOverride() || !saveTo.exists();
			            if(copy){
			               // Code -1 makes XMPHandler show "opening" with the file name and reset
			               // the secondary bar to 0.
			               Message msg = new Message();
			               msg.what = -1;
			               msg.obj = srcFile.getName();
			               msg.arg1 = 0;
			               XMPHandler.sendMessage(msg);
                                                                            
			               boolean forceDecode = preferences.getApplyXMP();
			               System.gc();
			               System.runFinalization();

			               XMPInterface xmp = null;
			               // Without XMP applying, xmp stays null, and saveConvertedImage relies
			               // on catching the resulting NullPointerExceptions.
			               if(preferences.getApplyXMP())
			                  xmp = new XMPInterface(context, srcFile, false);
			               
			               // -1 means "size not known yet"; the first successful decode records
			               // the full size, and after each OutOfMemoryError the size shrinks so
			               // the next decode is scaled to it.
			               int w = -1;
			               int h = -1;
			               
			               // decode again after running out of memory until the image could be saved
			               while(true){
			                  BitmapGroup bg = null;
			                  try{
			                     bg = Decoder.decodeAndRotateImageWithRaw(activity, srcFile, Decoder.SOURCE_BATCH_CONVERT, forceDecode, preferences.getApplyXMP() ? xmp : null);         

			                     if(bg != null && bg.isValid())
			                        Log.d("16 bit", ""+bg.getComplexBitmap().get16BitPointer());
								
			                     // An invalid decode ends this file's attempts without setting
			                     // lastError.
			                     if(bg == null || !bg.isValid()){
			                    	 break;
			                     }                        

			                     ComplexBitmap b = bg.getComplexBitmap();
			                     if(w == -1){
			                        w = b.getWidth();
			                        h = b.getHeight();
			                     }
			                      
			                     // Only a retry has a smaller w, so only then is the image scaled
			                     // down to w by h.
			                     if(w != bg.getComplexBitmap().getWidth())
			                    	 b.scaleTo(w, h);
			                      
			                     bg.setComplexBitmap(b);

			                     // An OutOfMemoryError thrown while saving is retried too; any
			                     // other failure reaches the outer catch.
			                     saveConvertedImage(srcFile, saveTo, xmp, bg);
			                     break;
	                               
			                  }catch(OutOfMemoryError e){
			                     if(bg != null)
			                        bg.recycle();
			                     System.gc();
		                    	 
			                     e.printStackTrace();
			                     // Integer division by 1.5 truncates: 4000 by 3000 becomes 2666 by
			                     // 2000, then 1777 by 1333. A failure before any decode turns -1
			                     // into 0, which gives up at once.
			                     w /= 1.5;
			                     h /= 1.5;
			                     if(w < 1 || h < 1){
			                        lastError = e;
			                        break;
			                     } else {
			                        Log.d(e.toString(), "out of memory, new size: " + w + "*" + h);
			                     }
			                  }
			               }  
			            } else {
			            	// Returning skips PROGRESS_FINISH; the file-exists dialog takes over
			            	// the activity.
			            	if(oneFileOnly != null){
			            		progressHandler.sendEmptyMessage(PROGRESS_ERROR_FILE_EXISTS);
			                    return;
			            	}
			            }
		            } catch (FileNotFoundException e) {
		               // Either failure is recorded and the loop moves on to the next file.
		               e.printStackTrace();
		               lastError = e;
                   } catch(Throwable t){
                	   lastError = t;
                   }
		         }
		         // Sent for every file, whether written, skipped or failed; arg1 = i + 1 both sets
		         // the bar and selects the row to tick.
		         Message msg = new Message();
                 msg.obj = progress;
                 msg.arg1 = i + 1;
				 msg.what = PROGRESS_UPDATE;
		         progressHandler.sendMessage(msg); 
			}
		      
		    try {
		    	Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Holds back PROGRESS_FINISH, and so exit()'s System.exit, until every metadata job
			// has moved its file into place.
			while(exifJobs.get() > 0){
				try {
			    	Thread.sleep(50);
			    	Log.d("exif", "waiting for writing to finish...");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		      
			Message msg = new Message();
			msg.obj = progress;
			msg.what = PROGRESS_FINISH;       
				    
			progressHandler.sendMessage(msg);           
		}

		// Order matters: resize, XMP render, resize, watermark, sharpen, encode to a temp file,
		// then metadata and the move on exifThreads.
		private void saveConvertedImage(ExtendedFile srcFile, ExtendedFile saveTo, XMPInterface xmp, BitmapGroup bg) throws Throwable {
			int[] bounds = new int[2];
			    
			int orgWidth = bg.getComplexBitmap().getWidth();
			boolean cropBefore = true;
			try{
			    // With XMP applied this short-circuits to false; without it, xmp is null, the
			    // caught exception leaves true, so cropBefore always ends up as !getApplyXMP().
			    cropBefore = !preferences.getApplyXMP() && !xmp.getCrop().isCropped();
			}catch(Throwable e){};
			
			// Without XMP the image is shrunk before the rest of the work; with XMP, resizing
			// waits until after rendering so bounds come from the rendered, possibly cropped,
			// image.
			if(cropBefore){
				// Fills bounds with the target width and height and returns whether scaling is
				// needed.
				boolean resize = SizeChooser.getBounds(bg.getComplexBitmap(), preferences, bounds);  
				        			   
				if(resize){    
					Message msg = new Message();
				    // Code -2 shows the resizing text at 5 on the secondary bar.
				    msg.what = -2;
				    msg.arg1 = 5;
				    XMPHandler.sendMessage(msg);
				               
				    bg.setBitmap(BitmapOperations.scaleBitmap(bg.getBitmap(), bounds[0], bounds[1], 1), false);
			     }
			}
			      
			if(preferences.getApplyXMP())
				bg.setBitmap(XMPRenderer.renderXMP(context, xmp, bg, 0, null, XMPHandler), true);			               
			    
			if(!cropBefore){
				boolean resize = SizeChooser.getBounds(bg.getComplexBitmap(), preferences, bounds);  
				
				if(resize)
					bg.setBitmap(BitmapOperations.scaleBitmap(bg.getBitmap(), bounds[0], bounds[1], 1), false);
			}
			
			if(preferences.getWatermark() != null)
				  bg.setComplexBitmap(Preferences.renderUserWatermarkOnBitmap(activity, bg.getComplexBitmap(), preferences.getWatermark()));
			
			Message msg = new Message();
	        msg.what = -99;
	        msg.arg1 = 90;
	        XMPHandler.sendMessage(msg);
			
			//Check for downsizing info            
			try{
				// The toast needs no size limit, both dimensions changed from the original width
				// and no crop; when xmp is null the exception skips it.
				if(preferences.getSizeLimit() == 0 && bg.getComplexBitmap().getHeight() != orgWidth && bg.getComplexBitmap().getWidth() != orgWidth && !xmp.getCrop().isCropped())    
					runOnUiThread(new Runnable(){
						public void run() {
							Toast.makeText(context, getString(R.string.downsizingInfo).replace("%1", "" + bg.getBitmap().getWidth()).replace("%2", "" + bg.getBitmap().getHeight()), Toast.LENGTH_LONG).show();
						};
					});
			}catch(NullPointerException e){}
			
			// The sharpening setting is used as an index into SHARPENING_VALUE.
			Bitmap output = bg.getComplexBitmap().toBitmap();
			if(preferences.getSharpening() != ExportActivity.SHARPENING_NONE)
				NativeRenderer.sharpenBitmap(output, ExportActivity.SHARPENING_VALUE[preferences.getSharpening()]);

			// Encoding goes to a temp file; the target name is only filled by the move in the
			// metadata job.
			ExtendedFile tempOut = ExtendedFile.createTempFile(context, saveTo);
			OutputStream fStream = new BufferedOutputStream(tempOut.getOutputStream());
			if(fStream != null){
				if(oneFileOnly != null)
					oneFileOnlySaveTo = saveTo;
				try{
					                        
				if(preferences.getExportFormat() == ExportActivity.FORMAT_PNG)
				   output.compress(Bitmap.CompressFormat.PNG, preferences.getJPGQuality(), fStream);                                       
				else if(preferences.getExportFormat() == ExportActivity.FORMAT_JPG_HIGH_QUALITY){
					   // Formats 3 and 1 write by path, not through fStream. The stream is still
					   // opened and closed empty on the temp file.
					   JPGEncoder.writeJpg(output, tempOut.toString(), preferences.getJPGQuality());
				}else if(preferences.getExportFormat() == ExportActivity.FORMAT_TIFF){
	  	  			DCRawDecoder.writeTiff(tempOut.toString(), output);
				} else if(preferences.getExportFormat() == ExportActivity.FORMAT_WEBP){	 												
						output.compress(Bitmap.CompressFormat.WEBP, preferences.getJPGQuality(), fStream);
				} else
				   output.compress(Bitmap.CompressFormat.JPEG, preferences.getJPGQuality(), fStream);
				}catch(Throwable e){
					// The stream is closed before the error is rethrown to the worker, where it
					// becomes lastError; no metadata job is queued then.
					fStream.close();
					throw e;
				}
					               
				// The thumbnail and size are taken now because output is recycled right after the
				// job is queued.
				Bitmap exifThumb = ExifFactory.scaleBitmapForThumbnail(output);
				final ExtendedFile savePath = saveTo;
				    
				try{
					// Flushed and closed before the job is queued, so the job sees the complete
					// encoded file.
					fStream.flush();
				}finally{
					fStream.close();
				}
					
				final Point size = new Point(output.getWidth(), output.getHeight());   
					              
				// Incremented before execute so the worker's wait loop cannot miss the job; the
				// finally decrement keeps a failing job from stalling that loop.
				exifJobs.incrementAndGet();
				exifThreads.execute(new ThreadRunnable(){
					public void run() {
					  try {
				          if(preferences.getCopyExif()) {     
			                 // Copies the source's EXIF, then saves the sidecar XMP only if meta
			                 // information is left after its edits and crop are reset; otherwise
			                 // fresh metadata is written.
			                 Exif exif = ExifFactory.readFromFile(activity, srcFile, false);  
			                 //only copy exif from source if allowed!
			                 ExifFactory.copy(context, exif, tempOut, exifThumb, size, preferences);  
			                                                        
			                 XMPInterface xmp = new XMPInterface(context, srcFile, true);
			                 xmp.reset();
			                 xmp.resetCrop();               
			                 if(xmp.hasMetaInformation()){
			                    XMPInterface.saveTo(xmp, tempOut);
			                 }
			             } else {
			                ExifFactory.writeMetadata(context, tempOut, exifThumb, size, preferences);
			             }
			             
			             // The file only reaches its final name here, and is then registered with
			             // the Android media library.
			             tempOut.moveFileActualCopy(savePath, null);
			             Database.addToAndroidLibrary(context, savePath);
					  } finally {
						exifJobs.decrementAndGet();
					  }
					}
				});
			}
		
			output.recycle();
		}
	};
	
	// Sets priority 8, two below Thread.MAX_PRIORITY.
	t.setPriority(Thread.MAX_PRIORITY - 2);
	t.start();
		    
	progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
		public void onCancel(DialogInterface arg0) {
			// Interrupts the worker, which stops at the start of its next file, and closes the
			// activity.
			t.interrupt();
			finish();
		}
	});
	progress.show();
	// The worker's updates are queued to the handler, so these rows are built before any of them
	// is handled.
	showFiles(progress.getAdditionalView(), 0);
	}
	
	/**
	 * When getProgressString gives null, codes -1 and -2 get their own text; otherwise arg1 is
	 * mapped into 10 to 100, for example 50 becomes 10 + 45 = 55.
	 */
	private Handler XMPHandler = new Handler(){
		public void handleMessage(Message msg) {             
			String name = NativeRenderer.getProgressString(context, msg.what);
			if(name == null){
				if(msg.what == -1){
					name = context.getString(R.string.openingImage) + " " + ((String)msg.obj) + "...";
				}else if(msg.what == -2)
					name = context.getString(R.string.resizingBatch);
			}else{
				msg.arg1 = (int)(10 + (0.9 * msg.arg1));
				name = name + "...";
			}
			progress.setSecondaryText(name);
			progress.setSecondaryProgress(msg.arg1);
        };
	};
	
	protected Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
           // FILE_EXISTS carries no obj, so p is null there and that branch uses the progress
           // field instead.
           DoubleProgressDialog p = (DoubleProgressDialog)msg.obj;
           if(msg.what == PROGRESS_UPDATE){
              p.setProgress(msg.arg1);
              try{
                 // Row lookup errors, such as single-file mode having no rows, are swallowed so
                 // the bar still advances.
                 showFiles(p.getAdditionalView(), msg.arg1);
              }catch(Throwable e){}
           }else if(msg.what == PROGRESS_FINISH){
        	   p.dismiss();        
               if(lastError != null){
                   final AlertDialog.Builder b = new AlertDialog.Builder(context);
                   b.setTitle(R.string.exportError);
			       StringWriter sw = new StringWriter();
			       PrintWriter pw = new PrintWriter(sw);
			       lastError.printStackTrace(pw);
			       
			       // The full stack trace of the last error replaces %1; the activity stays open
			       // behind this dialog.
			       b.setMessage(getString(R.string.exportErrorInfo).replace("%1", sw.toString()));
			       b.setCancelable(true);
			       b.setNegativeButton(R.string.cancel, null);
			       b.show();
               } else {
            	   // A single-file export opens QuickView on the written file; a batch opens
            	   // Gallery on the destination with the sidebar hidden.
            	   if(oneFileOnly != null && oneFileOnlySaveTo != null){
            		   Intent i = new Intent(context, QuickView.class);
            		   i.putExtra("fileName", oneFileOnlySaveTo.toString());
            		   i.putExtra("path", oneFileOnlySaveTo.getParentFile().toString());
            		   startActivity(i);
            	   } else {
	            	   Intent i = new Intent(context, Gallery.class);
	            	   String dest = destFolder.toString();
	            	   i.putExtra("path", dest);
	            	   i.putExtra("hideSidebar", true);
	            	   startActivity(i);
            	   }
            	   exit();
               }
           } if(msg.what == PROGRESS_ERROR_FILE_EXISTS){
        	   final AlertDialog.Builder b = new AlertDialog.Builder(context);
   	       		b.setCancelable(true);
	       		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();						
					}
				});
	       		b.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
   	       		b.setTitle(R.string.exportFileExists);
   	       		b.setMessage(R.string.exportFileExistsInfo);
   	       		b.show();
   	       		progress.dismiss();
           }
        }
     };

    private void exit() {
        setResult(RESULT_OK);
        finish();
        // Like onBackPressed, this ends the process unless running on Chrome.
        if(!Preferences.runningOnChrome()){
        	System.runFinalization();
            System.exit(0);           
        }
    }
}
