/*
 * Edits the renaming pattern of a stored export preference and previews the names it produces.
 * onCreate loads the ExportPreference named by the "preferenceName" extra, fills the start, step,
 * digits and pattern fields, and one shared TextWatcher refreshes a two-name preview after every
 * edit. Saving writes the fields back and returns the preference as JSON in the result intent. The
 * static getFileName pair builds a name by replacing exif date tokens, #File, #Number and
 * current-time tokens in the pattern, so other code can produce the same names from stored
 * settings.
 */
package com.elrelia.pictureinfo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elrelia.component.exif.Exif;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.ExportPreference;
import com.jalmefen.photomate2.R;

public class renameActivity extends PhotoMateActivity {
	/**
	 * Default pattern: the original file name followed by "-Edit".
	 */
	private static final String DEFAULT_RENAME_STRING = "#File-Edit";
	
	ExportPreference preferences;
	
	EditText start,digits,format;
	private EditText step;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Preferences.getTheme(this));
		
		Database db = new Database(this);

		preferences = db.getExportPreference(getIntent().getStringExtra("preferenceName"));
		
		StyleApp.setContentView(this,R.layout.rename);
		
		start = (EditText) findViewById(R.id.startNumber);
		// Defaults 1 for start, 1 for step and 4 for digits match those used by the static
		// getFileName.
		start.setText(""+preferences.getInt("renamingStartNumber",1));
		start.addTextChangedListener(this.watcher);
		
		step = (EditText) findViewById(R.id.numberStep);
		step.setText(""+preferences.getInt("renamingStepNumber",1));
		step.addTextChangedListener(this.watcher);
		
		digits = (EditText) findViewById(R.id.digitsNumber);
		digits.setText(""+preferences.getInt("renamingDigitsNumber",4));
		digits.addTextChangedListener(this.watcher);
		
		format = (EditText) findViewById(R.id.renameString);
		format.setText(
				preferences.getString("renamingString",DEFAULT_RENAME_STRING));
		format.addTextChangedListener(this.watcher);
		
		// First preview, shown before the user edits anything.
		this.setExample();
		
		Button cancelButton = (Button) findViewById(R.id.cancel_renaming);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		Button saveButton = (Button) findViewById(R.id.save_renameing);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each field is parsed on its own; a non-numeric start or digits field leaves that
				// stored value unchanged instead of aborting the save.
				try{
				preferences.setInt("renamingStartNumber",Integer.parseInt(start.getText().toString()));
				}catch (Throwable t) {}
				try{
				preferences.setInt("renamingDigitsNumber",Integer.parseInt(digits.getText().toString()));
				}catch (Throwable t) {}
				try{
					// getStep falls back to 1, so a step value is always written.
					preferences.setInt("renamingStepNumber",getStep());
					}catch (Throwable t) {}
				preferences.setString("renamingString",format.getText().toString());
				
				Intent data = new Intent();
				// The caller receives the whole updated preference serialized in the "json" extra.
				data.putExtra("json",preferences.toJSON());
				setResult(Activity.RESULT_OK,data);
				
				finish();
				
			}
		});		
	}
	
	/**
	 * get file name by preference (FILE,Digits,Step)
	 * @param pf - preferences
	 * @param c - Context, can be null
	 * @param image - ExtendedFile object, can be null
	 * @param file - current file name
	 * @param number - current number (will be multiplied by step value in preferences) 
	 * @return
	 */
	public static String getFileName(ExportPreference pf,Context c,ExtendedFile image,String file,int number){
		// Reads the four renaming settings with the screen's defaults and delegates; number 0
		// yields the start value itself.
		return getFileName(c,image,file,number,
				pf.getInt("renamingStartNumber",1),
				pf.getInt("renamingDigitsNumber",4),
				pf.getInt("renamingStepNumber",1),
				pf.getString("renamingString",DEFAULT_RENAME_STRING));
	}
	/**
	 * get file name by preference (FILE,Digits,Step)
	 * @param c 
	 * @param image
	 * @param file
	 * @param number
	 * @param start
	 * @param digits
	 * @return
	 */
	private static String getFileName(Context c,ExtendedFile image,String file,int number,int start,int digits,int step,String format){
		// Current local time fills the plain date tokens and is the fallback for every exif token.
		Time time = new Time();
		time.setToNow();
		
		String day = optimizeDate(time.monthDay);
		// Time.month counts from 0, hence the +1.
		String month = optimizeDate(time.month+1);
		String year = optimizeDate(time.year);
		
		String hour = optimizeDate(time.hour);
		String min = optimizeDate(time.minute);
		String second = optimizeDate(time.second);
		
		String name = format;
		
		// Exif data is read only when the pattern actually uses an exif token.
		if ((name.contains("#exifDay"))||
			(name.contains("#exifMonth"))||
			(name.contains("#exifYear"))||
			(name.contains("#exifHour"))||
			((name.contains("#exifMin")))||
			((name.contains("#exifSecond")))){
			Exif exif = ExifFactory.readFromFile(c, image,false);
			
			String exifDay = day;
			String exifMonth = month;
			String exifYear = year;
			String exifHour = hour;
			String exifMin = min;
			String exifSecond = second;
			
			// Exif date parts arrive as year, month, day and time parts as hour, minute, second,
			// and are inserted as returned, without optimizeDate padding.
			if ((exif != null) && (exif.getDate() != null)){
				exifYear = exif.getDate()[0];
				exifMonth = exif.getDate()[1];
				exifDay = exif.getDate()[2];
			}
			if ((exif != null) && (exif.getTime() != null)){
				exifHour = exif.getTime()[0];
				exifMin = exif.getTime()[1];
				// A time array without seconds leaves the current second in place.
				try{
					exifSecond = exif.getTime()[2];
				}catch (Throwable t) {
					// seconds not available
				}
			}
			name = name
					.replace("#exifDay",exifDay)
					.replace("#exifMonth",exifMonth)
					.replace("#exifYear",exifYear)
					.replace("#exifHour",exifHour)
					.replace("#exifMin",exifMin)
					.replace("#exifSecond",exifSecond);
		}
		
		// create number
		String n = ""+(number*step+start);
		while(n.length()<digits) n = "0" + n;
		
		name = name
			.replace("#File", file)
			.replace("#Number",n)
			.replace("#Day", day)
			.replace("#Month", month)
			.replace("#Year", year)
			.replace("#Hour", hour)
			.replace("#Min", min)
			.replace("#Second", second);
		return name;
	}
	
	/**
	 * Add 0 before 1,2,3...
	 */
	public static String optimizeDate(int d){
		// Pads only single-character values: 7 becomes "07", while 12 and 2024 stay as they are.
		String n = ""+d;
		
		if (n.length()==1) n = "0" + n;
		
		return n;
	}
	
	/**
	 * Return the example String
	 * 
	 * @return
	 */
	public static String getExampleString(ExportPreference pf,Context c ){
		// Same sample names and numbers as setExample, but taken from stored settings.
		String file1 = getFileName(pf,c,null,"First_Example",0);
		String file2 = getFileName(pf,c,null,"Second_Example",1);
		return file1 + ".jpg, " + file2 + ".jpg";
	}
	
	/**
	 * Shared by all four fields, so any edit refreshes the preview.
	 */
	TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// A step below 1 is reset to "1"; that setText fires the watcher again, which then
			// reads 1 and only updates the preview. An empty or non-numeric step reads as 1 and is
			// left as typed.
			if (getStep() < 1){
				step.setText("1");
			}
			setExample();
		}
	};
	/**
	 * Show example string
	 */
	public void setExample(){
		// Fallbacks match the stored-preference defaults when a field doesn't parse.
		int startI = 1;
		int digitsI = 4;
		
		try{
			startI = Integer.parseInt(start.getText().toString());
		}catch (Throwable t) {}
		try{
			digitsI = Integer.parseInt(digits.getText().toString());
		}catch (Throwable t) {}
		// Returns early for calls made before onCreate has assigned format.
		if (format==null) return;
		
		String formatS = format.getText().toString();
		
		TextView tv = (TextView)findViewById(R.id.example);
		
		// No image is passed, so any exif tokens in the preview take the current time.
		String file1 = getFileName(this,null,"First_Example",0,startI,digitsI,getStep(),formatS);
		String file2 = getFileName(this,null,"Second_Example",1,startI,digitsI,getStep(),formatS);
		tv.setText( file1 + ".jpg, " + file2 + ".jpg");
	}
	/**
	 * Read the step value, 1 if it is not a number
	 * @return
	 */
	protected int getStep() {
		int i = 1;
		try{
			i = Integer.parseInt(step.getText().toString());
		}catch (Throwable t) {}
		return i;
	}
}
