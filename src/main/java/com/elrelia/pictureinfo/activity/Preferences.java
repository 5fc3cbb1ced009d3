/*
 * Hosts the app's settings screen as a multi-pane PreferenceActivity whose header list opens the
 * nested PreferenceFragment classes below. It also offers static helpers that other screens call
 * to read settings with defaults, such as theme, locale, raw decoding, menu style, custom EXIF and
 * colour profile. Fragments use the default SharedPreferences unless the launching intent carries
 * a "smartFolder" extra, in which case the filter and order sections switch to that folder's own
 * preference file. Watermark settings live in WatermarkPreference records from the Database, and
 * the renderer draws a preset's image onto a bitmap using percentage geometry. The editing section
 * can export stored XMP presets into a zip on a worker thread.
 */
package com.elrelia.pictureinfo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelia.component.adapter.WatermarkPreferenceAdapter;
import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.decoder.ScalableBitmap;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.SmartFolder;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.DatabaseObject;
import com.elrelia.component.persistence.WatermarkPreference;
import com.elrelia.component.view.ExifLayout;
import com.elrelia.component.view.HintViewFactory;
import com.elrelia.component.view.LabelViewRound;
import com.elrelia.component.view.PreferenceSwitch;
import com.elrelia.component.view.WatermarkPreview;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.renderer.ComplexBitmap;
import com.elrelia.component.xmp.renderer.XMPRenderer;
import com.elrelia.lensfun.LensFunDB;
import com.jalmefen.photomate2.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Preferences extends PreferenceActivity {
	/**
	 * Theme resources indexed by the integer "theme" preference; getTheme maps an index to an
	 * entry, falling back to the first entry for out-of-range values and to the last entry on
	 * chromium builds.
	 */
	public static final int[] THEMES = new int[] {
		R.style.ThemeBlack,
		R.style.ThemeMarineBlue,
		R.style.ThemeDarkGray,
		R.style.ThemeSpaceGray,
		R.style.ThemeWhite
	};
	
	protected static final int PICK_DEFAULT_FOLDER = 0;
	
	/**
	 * Values stored under "rawDecoderMode"; decodeRawMode returns RAW_DECODE_EDITING when nothing
	 * is stored.
	 */
	public static final String RAW_DECODE_EDITING = "editing";
	public static String RAW_DECODE_EVERYTIME = "always";
	public static String RAW_DECODE_RESOULUTION = "resolution";
	
	/**
	 * JPEG quality, on the 0 to 100 scale, used when compressing the preview renders that go into
	 * a preset export.
	 */
	private final static int XMP_SAMPLE_QUALITY = 60;
	
	/**
	 * Values of the "customExifMode" preference: off uses no custom text, preset uses the
	 * "customExif" string and user uses the "customExifUser" string.
	 */
	private static int CUSTOM_EXIF_OFF = 0;
	private static int CUSTOM_EXIF_PRESET = 1;
	private static int CUSTOM_EXIF_USER = 2;
	
	/**
	 * Set to this activity in onCreate and read by onBackPressed to reach the default preferences.
	 */
	Context context;
	

	/**
	 * Renders the bundled sample drawable through the XMP template given as a string and returns
	 * it JPEG-compressed at XMP_SAMPLE_QUALITY. Returns null when the renderer gives no bitmap or
	 * when anything thrown is caught, so callers such as the preset export must treat the sample
	 * as optional.
	 */
	protected static byte[] getXMPSample( Context context,String xmpStr ) {
		Bitmap bitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.sample_house );
		XMPInterface xmp = new XMPInterface( context, null, false );
		xmp.fromTemplateString( xmpStr );
		try {
			Bitmap sampleBitmap = XMPRenderer.renderXMP( context, xmp, new BitmapGroup( bitmap, null ), 0, null, null );
			
			if ( sampleBitmap != null ) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				sampleBitmap.compress( Bitmap.CompressFormat.JPEG, XMP_SAMPLE_QUALITY, os );
				return os.toByteArray();
			}
		} catch ( Throwable e ) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Picks the EXIF layout string by "customExifMode": OFF gives "", PRESET gives the stored
	 * "customExif", and any other mode, including USER, gives "customExifUser". Missing keys
	 * default to OFF and "", so an untouched install returns "".
	 */
	public static String getCustomExifString( Context context ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		int mode = prefs.getInt( "customExifMode", CUSTOM_EXIF_OFF );
		String preset = prefs.getString( "customExif", "" );
		String user = prefs.getString( "customExifUser", "" );
		
		if ( mode == CUSTOM_EXIF_OFF ) {
			return "";
		} else if ( mode == CUSTOM_EXIF_PRESET ) {
			return preset;
		} else {
			return user;
		}
	}

	
	/**
	 * Returns the smart folder named by the launching intent's "smartFolder" extra, looked up
	 * through a new Database, or null when the extra is absent. The filter and order fragments use
	 * a non-null result to switch to that folder's preference file.
	 */
	protected static SmartFolder getSmartFolder( Activity activity ) {
		SmartFolder smartFolder = null;
		if ( activity.getIntent().hasExtra( "smartFolder" ) ) {
			Database database = new Database( activity );
			smartFolder = database.getSmartFolder( activity.getIntent().getStringExtra( "smartFolder" ) );
		}
		return smartFolder;
	}

	
	/**
	 * Applies lang to the activity's Resources by replacing the configuration locale; the special
	 * value "default" restores the device default locale instead of a Locale built from the text.
	 * Only resources read after the update see the change, so the language listener restarts the
	 * screen afterwards.
	 */
	private static void setLocale( Activity activity, String lang ) {
		Locale myLocale = new Locale(lang);
		Resources res = activity.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		if ( lang.equals( "default" )) {
			conf.locale = Locale.getDefault();
		}
		res.updateConfiguration(conf, dm);
	}

	
	/**
	 * Applies the stored "displayLanguage" only when the key exists, leaving the current
	 * configuration untouched otherwise.
	 */
	public static void setLocale( Activity activity ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( activity );
		if ( prefs.contains( "displayLanguage" ) ) {
			setLocale( activity, prefs.getString( "displayLanguage", "en-US" ) );
		}
	}

	
	/**
	 * Inserts a hint at index 0 of the given view, so it sits above the preference list, when the
	 * intent names a smart folder; "%1" in the hint text is replaced by the folder name. The view
	 * passed in must be a ViewGroup for the cast to succeed.
	 */
	protected static View addSmartFolderHint( Activity activity, View v ) {
		ViewGroup group = (ViewGroup) v;
		
		if ( getSmartFolder( activity ) != null ) {
			group.addView( HintViewFactory.createHint( activity, activity.getString( R.string.smartFolderInfo).replace("%1", activity.getIntent().getStringExtra( "smartFolder" ) ) ), 0 );
		}
		return group;
	}
	
	
	/**
	 * True when Build.BRAND is "chromium"; hasTheme and getTheme then ignore the stored theme.
	 */
	public static boolean runningOnChrome() {
		return android.os.Build.BRAND.equals( "chromium" );
	}
	
	
	/**
	 * Reports whether the stored colour profile differs from the identity: a 3x3 channel matrix
	 * whose diagonal defaults to 255 and other entries to 0, plus brightness defaulting to 100.
	 * Missing keys count as identity, so an untouched install returns false, while a single
	 * changed entry such as colorProfileRedGreen set to 10 returns true.
	 */
	public static boolean hasColorProfile( SharedPreferences prefs ) {
		return 
			prefs.getInt( "colorProfileRedRed", 255 ) != 255 ||
			prefs.getInt( "colorProfileRedGreen", 0 ) != 0 ||
			prefs.getInt( "colorProfileRedBlue", 0 ) != 0 ||
			prefs.getInt( "colorProfileGreenRed", 0 ) != 0 ||
			prefs.getInt( "colorProfileGreenGreen", 255 ) != 255 ||
			prefs.getInt( "colorProfileGreenBlue", 0 ) != 0 ||
			prefs.getInt( "colorProfileBlueRed", 0 ) != 0 ||
			prefs.getInt( "colorProfileBlueGreen", 0 ) != 0 ||
			prefs.getInt( "colorProfileBlueBlue", 255 ) != 255 ||
			prefs.getInt( "colorProfileBrightness", 100 ) != 100 
		;
	}

	
	/**
	 * Builds the header list from settings_headers; any fragment a header names must pass
	 * isValidFragment to be shown.
	 */
	@Override
	public void onBuildHeaders( List<Header> target ) {
		loadHeadersFromResource( R.xml.settings_headers, target );
	}
	
	
	/**
	 * Returning true forces the two-pane layout, headers beside the selected fragment, on every
	 * screen size.
	 */
	@Override
	public boolean onIsMultiPane() {
		return true;
	}
	
	
	/**
	 * PreferenceActivity only creates header fragments this method accepts; requiring this class's
	 * name plus "$" admits nested classes such as Preferences$FragmentDisplay and rejects any
	 * other class named in an intent.
	 */
	@Override
	protected boolean isValidFragment( String fragmentName ) {
		return fragmentName != null && fragmentName.startsWith( Preferences.class.getName() + "$" );
	}
	
	
	/**
	 * finish comes before overridePendingTransition so the animation applies to this exit; the
	 * slide animations are used unless "transitionMove" is stored as false.
	 */
	@Override
	public void onBackPressed() {
		finish();
		if ( PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( "transitionMove", true ) ) {
			overridePendingTransition(R.anim.activitybottomin, R.anim.activitytopout);
		}
	}
	
	
	/**
	 * setTheme must run before super.onCreate so the chosen theme is in place before the framework
	 * builds the window and header views; the up arrow enabled here is handled by
	 * onOptionsItemSelected.
	 */
	@Override 
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme( getTheme( this ) );
		
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled( true );
		context = this;
	}
	
	
	/**
	 * Dialog preference whose click handler logs when which is 0, then cancels the dialog before
	 * passing the click on to DialogPreference.
	 */
	public class cacheReset extends DialogPreference {
	    
		public cacheReset( Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public cacheReset(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        if (which == 0) {
	            Log.d("cache", "delete cache");
	        }
	        dialog.cancel();
	        super.onClick(dialog, which);
	    }   
	}
	
	
	/**
	 * The home item is the up arrow enabled in onCreate; it closes the screen without the
	 * transition used by onBackPressed. Other items go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
		switch ( item.getItemId() ) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected( item );
		}
	}
	
	
	/**
	 * Shows an editor for the five colour label names, prefilled from a LabelViewRound created
	 * only to read its label strings for indices 0 to 4. Save writes the texts to "labelId0" to
	 * "labelId4" in the same red, yellow, green, blue, purple order and commits; leaving with back
	 * stores nothing.
	 */
	protected static void viewLabels( final Context context ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		LabelViewRound dummy = new LabelViewRound( context, null );

		View view = ( (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate( R.layout.labels, null );
		final EditText red = (EditText) view.findViewById( R.id.labelRed );
		red.setText( dummy.getLabelString( 0 ) );
		
		final EditText yellow = (EditText) view.findViewById( R.id.labelYellow );
		yellow.setText( dummy.getLabelString( 1 ) );
		
		final EditText green = (EditText) view.findViewById( R.id.labelGreen );
		green.setText( dummy.getLabelString( 2 ) );
		
		final EditText blue = (EditText) view.findViewById( R.id.labelBlue );
		blue.setText( dummy.getLabelString( 3 ) );
		
		final EditText purple = (EditText) view.findViewById( R.id.labelPurple );
		purple.setText( dummy.getLabelString( 4 ) );
		
		
		builder.setView( view );
		builder.setCancelable( true );
		builder.setPositiveButton( R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				SharedPreferences.Editor editor = prefs.edit();
				
				editor.putString( "labelId0", red.getEditableText().toString() );
				editor.putString( "labelId1", yellow.getEditableText().toString() );
				editor.putString( "labelId2", green.getEditableText().toString() );
				editor.putString( "labelId3", blue.getEditableText().toString() );
				editor.putString( "labelId4", purple.getEditableText().toString() );
				
				editor.commit();
				dialog.cancel();
			}
		} );
		builder.setTitle( R.string.labels );
		
		builder.show();
		
	}

	
	/**
	 * filterLabel stores the chosen list index minus one: -1 means off, LABEL_ANY (0) means any
	 * labelled picture, and values from 1 select one user label.
	 */
	public static final int LABEL_ANY = 0;
	
	/**
	 * Shows a single-choice list of off, labeled and the user's label names, and stores the choice
	 * under "filterLabel" on tap. Example with three user labels: the list has five rows, tapping
	 * row 3 (the second user label) stores 2, and a stored -1 or missing key preselects row 0.
	 */
	protected static void viewLabelFilter( final Context context, final SharedPreferences prefs ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		
		String[] labels = XMPInterface.getUserLabels( prefs );
		String[] list = new String[ 2 + labels.length ];
		list[0] = context.getString( R.string.off );
		list[1] = context.getString( R.string.labeled );
		
		System.arraycopy( labels, 0, list, 2, labels.length );
		// Defaulting to LABEL_ANY - 1 makes a missing key show as off.
		int current = prefs.getInt( "filterLabel", LABEL_ANY - 1 );
		builder.setSingleChoiceItems( list, current + 1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt( "filterLabel", which - 1 );
				editor.commit();
				dialog.cancel();
			}
		});
		builder.setCancelable( true );
		builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				dialog.cancel();
			}
		});
		builder.setTitle( R.string.filterLabel );
		
		builder.show();
	}

	
	/**
	 * Shows the date filter dialog over the given preferences; every checkbox click and date
	 * change commits at once, so the Close button only dismisses.
	 */
	protected static void viewDateFilter( final Context context, final SharedPreferences preferences ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( context );

		View view = ( (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate( R.layout.filter_date, null );
		// setDateFilter runs first so the pickers start enabled or disabled to match "filterDate";
		// setPreferenceDate then fills them and attaches the change listeners.
		setDateFilter( context, preferences, view );
		
		setPreferenceDate( context, preferences, view );
		
		
		builder.setView( view );
		builder.setCancelable( true );
		builder.setPositiveButton( R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {

				dialog.cancel();
			}
		} );
		builder.setTitle( R.string.filterExifDate );
		
		builder.show();
		
	}

	
	/**
	 * Parses a "year-month-day" string as written by the date listeners, where month is zero-based
	 * as in Calendar and DatePicker. Any failure, including an empty string, fewer than three
	 * parts or a non-number, is caught and yields today's year, zero-based month and day, so the
	 * result always has three fields.
	 */
	public static int[] dateStringToArray( String date ) {
		String[] parts = date.split( "-" );
		int[] data;
		try {
			data = new int[3];
			for ( int i = 0; i < 3; i++ ) {
				data[i] = Integer.parseInt( parts[i] );
			}		
		} catch ( Throwable t ) {
			data = new int[3];
			Calendar cal = Calendar.getInstance();
			data[0] = cal.get( Calendar.YEAR );
			data[1] = cal.get( Calendar.MONTH );
			data[2] = cal.get( Calendar.DAY_OF_MONTH );
		}
		return data;
	}
	

	/**
	 * Initialises both pickers from "filterDateStart" and "filterDateEnd" and saves each change
	 * back as year-month-day with the picker's zero-based month, the format dateStringToArray
	 * reads. Missing values start the pickers at today.
	 */
	private static void setPreferenceDate( final Context context, final SharedPreferences preferences, View view ) {
		final DatePicker startDate = (DatePicker) view.findViewById( R.id.filterDateStartDate );
		final DatePicker endDate = (DatePicker) view.findViewById( R.id.filterDateEndDate );
		
		int[] start = dateStringToArray( preferences.getString( "filterDateStart", "" ) );
		int[] end = dateStringToArray( preferences.getString( "filterDateEnd", "" ) );
		startDate.init( start[0], start[1], start[2], new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString( "filterDateStart", year + "-" + monthOfYear + "-" + dayOfMonth );
				editor.commit();
			}
		});
		
		endDate.init( end[0], end[1], end[2], new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString( "filterDateEnd", year + "-" + monthOfYear + "-" + dayOfMonth );
				editor.commit();
			}
		});
	}
	
	/**
	 * Limits the end picker to dates on or after the start date read from the default preferences.
	 */
	protected static void clampEndDate( final Context context, DatePicker endDate ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		int[] start = dateStringToArray( prefs.getString( "filterDateStart", "" ) );
		java.util.Calendar calendar = Calendar.getInstance();
		// Calendar.set takes the zero-based month from the string directly; hour, minute and
		// second keep the current time's values.
		calendar.set( start[0], start[1], start[2] );
		long startMillis = calendar.getTimeInMillis();
		endDate.setMinDate( startMillis );
	}
	
	
	/**
	 * Mirror of clampEndDate: caps the start picker at the end date read from the default
	 * preferences.
	 */
	protected static void clampStartDate( final Context context, DatePicker startDate ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		int[] end = dateStringToArray( prefs.getString( "filterDateEnd", "" ) );		
		java.util.Calendar calendar = Calendar.getInstance();
		calendar.set( end[0], end[1], end[2] );
		long endMillis = calendar.getTimeInMillis();
		startDate.setMaxDate( endMillis );
	}
	
	
	/**
	 * Syncs the checkbox with "filterDate" and enables both pickers only while it is checked. The
	 * click listener commits the new state and calls this method again, which re-reads the stored
	 * value, updates the pickers' enabled state and installs a fresh listener.
	 */
	private static void setDateFilter( final Context context, final SharedPreferences preferences, final View view ) {
		final CheckBox checked = (CheckBox) view.findViewById( R.id.filterDateEnabled );
		final DatePicker startDate = (DatePicker) view.findViewById( R.id.filterDateStartDate );
		final DatePicker endDate = (DatePicker) view.findViewById( R.id.filterDateEndDate );

		
		
		checked.setChecked( preferences.getBoolean( "filterDate", false ) );
		startDate.setEnabled( checked.isChecked() );
		endDate.setEnabled( checked.isChecked() );
		
		checked.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean( "filterDate", checked.isChecked() );
				editor.commit();
				setDateFilter( context, preferences, view );
			}
		});
		
	}
	
	
	/**
	 * Draws the preset's image onto a mutable bitmap made from in and wraps the result together
	 * with in; returns in unchanged when the preset file does not exist or cannot be decoded.
	 * Width and height are percentages of the base image, while x and y are percentages of the
	 * space left over, so 0 puts the watermark at the left or top edge and 100 puts it flush
	 * against the right or bottom edge.
	 */
	public static ComplexBitmap renderUserWatermarkOnBitmap( Activity activity, ComplexBitmap in, WatermarkPreference prefs ) {
		String TAG = "watermark";
		Bitmap bitmap = BitmapOperations.convertToMutable( activity, in.toBitmap() );
		ExtendedFile file = prefs.getFile();
		
		if ( !file.exists() ) {
			Log.d( TAG, "no file set, abort" );
			return in;
		} 

		BitmapGroup group = Decoder.decodeAndRotateImage( activity, file );
		if ( group == null || group.getBitmap() == null ) {
			return in;
		}
		Bitmap userBitmap = BitmapOperations.convertToMutable( activity, group.getBitmap() );
		
		int width = prefs.getInt( "width", 10 );
		int height = prefs.getInt( "height", 10 );
		int x = prefs.getInt( "x", 5 );
		int y = prefs.getInt( "y", 95 );
		
		
		// Percent to pixels. Example: a 4000x3000 base with the defaults 10 and 10 gives a 400x300
		// box.
		width = (int) ( bitmap.getWidth() * ( (double) width / 100.0 ) );
		height = (int) ( bitmap.getHeight() * ( (double) height / 100.0 ) );

		
		final Canvas canvas = new Canvas( bitmap );
		int limitedHeight = height;
		int limitedWidth = width;
		
		
		// Keeps the watermark's aspect ratio inside the box by first fitting it to the box width
		// and, if that is too tall, fitting it to the box height. Example with a 400x300 box: a
		// 200x100 watermark gives 400x200, while a 100x200 watermark would be 800 tall at width
		// 400, so it becomes 150x300.
		if ( prefs.getBoolean( "keepAspect", true ) ) {
			
			limitedWidth = width;
			int proposedHeight = (int) ( limitedWidth * ( (double) userBitmap.getHeight() / userBitmap.getWidth() ) );
			
			if ( proposedHeight > height ) {
				limitedHeight = height;
				limitedWidth = (int) ( limitedHeight * ( (double) userBitmap.getWidth() / userBitmap.getHeight() ) );
			} else {
				limitedHeight = proposedHeight;
			}
		}
		
		
		Paint paint = new Paint();
		paint.setFilterBitmap( true );
		
		// Offsets come from the free space so the watermark stays inside the base. Continuing the
		// 400x200 example on 4000x3000 with the defaults 5 and 95: x = 3600 x 0.05 = 180 and y =
		// 2800 x 0.95 = 2660, giving the rectangle 180,2660 to 580,2860.
		x = (int) ( ( bitmap.getWidth() - limitedWidth ) * ( (double) x / 100.0) );
		y = (int) ( ( bitmap.getHeight() - limitedHeight ) * ( (double) y / 100.0) );

		
		Rect rect = new Rect( x, y, x + limitedWidth, y + limitedHeight);
		
		Log.d( TAG, file.getName() + " " + userBitmap.isMutable() + " " + width + "x" + height + ", " + x + " " + y );
		// Nine-patch mode stretches the image through ScalableBitmap; if that throws, the error is
		// printed, nothing is drawn and the wrapped bitmap is still returned.
		if ( prefs.getBoolean( "ninePatch", false ) ) {
			try {
				ScalableBitmap bitmap2 = new ScalableBitmap( userBitmap );
				bitmap2.drawOnCanvas( canvas, rect, null );
			
			} catch ( Throwable t ) {
				t.printStackTrace();
			}
		} else {
			canvas.drawBitmap( userBitmap, null, rect, paint );
		}
		Log.d( TAG, "drawn" );
		return new ComplexBitmap( bitmap, in );
	}

	
	/**
	 * Whether raw files are decoded, read from "rawDecoder" and true when unset.
	 */
	public static boolean decodeRaw( Context context ) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
		return preferences.getBoolean( "rawDecoder", true );
	}
	
	
	/**
	 * Returns the stored decode mode, or RAW_DECODE_EDITING when unset.
	 */
	public static String decodeRawMode( Context context ) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
		return preferences.getString( "rawDecoderMode", RAW_DECODE_EDITING );
	}
	
	
	/**
	 * The duration is stored as a string; a missing key passes null to parseInt, which throws, so
	 * that case and any unparsable text both fall back to 5.
	 */
	public static int getRawCacheDuration( SharedPreferences preferences ) {
		int defaultValue = 5;
		try {
			return Integer.parseInt( preferences.getString( "developCacheDuration", null ) );
		} catch ( Throwable t ) {}
		return defaultValue;
	}
	

	/**
	 * Applies StyleApp first. Unless "menuAppearance" is "default", every menu item is then set to
	 * show as an action when there is room: "icons" shows icons only, and any other value also
	 * shows the item titles.
	 */
	public static void setMenuAppearance( Context context, Menu menu ) {
		StyleApp.styleMenu( menu, context );
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
		String menuMode = preferences.getString( "menuAppearance", "default" );
		if ( !menuMode.equals( "default" ) ) {
			for ( int i = 0; i < menu.size(); i++ ) {
				if( menuMode.equals( "icons" ) ) {
					menu.getItem( i ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
				} else {
					menu.getItem( i ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
				}
			}
		}
	}
	

	/**
	 * Stored bit depth for raw decoding, 8 when unset.
	 */
	public static int getRawBitMode( Context context ) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
		return preferences.getInt( "rawBitMode", 8 );
	}
	

	/**
	 * True on chromium builds; otherwise true only when "theme" is stored and holds an index
	 * inside THEMES. A missing key reads as 0, passes the range check and then fails the contains
	 * test, so the result is false.
	 */
	public static boolean hasTheme(	Context context ) {
		if ( runningOnChrome() ) {
			return true;
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
		int position = preferences.getInt("theme", 0);
		if ( position < 0 || position >= THEMES.length ) {
			return false;
		}
		
		return preferences.contains( "theme" );
	}
	
	/**
	 * Resolves the theme resource for the stored index; chromium builds get the last entry and
	 * out-of-range indices get the first.
	 */
	public static int getTheme( Context context ) {
		if ( runningOnChrome() ) {
			return THEMES[ THEMES.length - 1 ];
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
		int position = preferences.getInt("theme", 0);
		if ( position < 0 || position >= THEMES.length ) {
			return THEMES[0];
		}
		return THEMES[position];
	}

	
	/**
	 * Returns "startFolder" or, when unset, the absolute path of the external storage root.
	 */
	public static String getStartFolder( Context context ) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
		String startFolder = preferences.getString( "startFolder", Environment.getExternalStorageDirectory().getAbsolutePath() );
		
		return startFolder;
	}
	
	
	/**
	 * Display section: language change, custom EXIF layout choice and theme reset.
	 */
	public static class FragmentDisplay extends PreferenceFragment {
		@Override
		public void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );
			addPreferencesFromResource( R.xml.settings_display );

			
			// Both preferences are looked up by key in settings_display; the cast and listener
			// calls below rely on those keys existing there.
			ListPreference language = (ListPreference) findPreference( "displayLanguage" );
			final Preference exifPreference = findPreference( "customExifDummy" );
			
			language.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue ) {
					setLocale( getActivity(), (String) newValue );
					Intent refresh = new Intent(getActivity(), Preferences.class);
					startActivity( refresh );
					getActivity().finish();
					return true;
				}
				
			});
			
			
			exifPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick( Preference preference ) {
					AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
					builder.setTitle( R.string.customExif );
					builder.setCancelable( true );
					
					// Builds the choice list: row 0 is the default layout, rows 1 to n show a
					// rendered sample of each preset layout, and the last row is the user layout.
					// With three presets the list has five rows and the custom row is index 4.
					final String[] samples = getResources().getStringArray( R.array.customExifLayouts );
					final Spanned[] items = new Spanned[ samples.length + 2 ];
					items[ 0 ] = new SpannableString( getString( R.string.exifDefaultLayout ) );
					items[ items.length - 1 ] = new SpannableString( getString( R.string.exifCustomLayout ) );
					
					final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
					final String current = prefs.getString( "customExif", "" );
					String user = prefs.getString( "customExifUser", "" );
					int mode = prefs.getInt( "customExifMode", CUSTOM_EXIF_OFF );
					// Preselection defaults to row 0; a preset row is chosen only in PRESET mode
					// with a matching stored string, and the custom row only in USER mode with
					// non-empty user text, so USER mode with empty text still shows row 0.
					int selected = 0;
					
					for ( int i = 0; i < samples.length; i++ ) {
						items[ i + 1 ] = ExifLayout.getSampleExifText( getActivity(), samples[i] );
						if ( samples[ i ].equals( current ) && mode == CUSTOM_EXIF_PRESET ) {
							selected = i + 1;
						}
					}
					
					
					// When user text exists, its rendered sample is appended under the custom
					// row's caption.
					if ( !user.equals( "" ) ) {
						if ( mode == CUSTOM_EXIF_USER ) {
							selected = items.length - 1;
						}
						items[ items.length - 1 ] =  (Spanned) TextUtils.concat( items[ items.length - 1 ], "\n", ExifLayout.getSampleExifText( getActivity(), user ) ) ;
					}
					
					
					builder.setSingleChoiceItems( items, selected, new DialogInterface.OnClickListener() {
						// Row 0 switches to OFF and a preset row stores its layout and PRESET
						// mode. The custom row only opens the editor, so the commit here stores
						// nothing for it and the mode changes only if the editor's Save is
						// pressed.
						public void onClick( DialogInterface dialog, int which ) {
							SharedPreferences.Editor editor = prefs.edit();
							
							if ( which == 0 ) {
								editor.putInt( "customExifMode", CUSTOM_EXIF_OFF );
							} else if ( which == items.length - 1 ) {
								showExifEditor( prefs );
							} else {
								editor.putInt( "customExifMode", CUSTOM_EXIF_PRESET );
								editor.putString( "customExif", samples[ which - 1 ] );
							}
							editor.commit();
							
							dialog.cancel();
						}

						// Edits "customExifUser" in a text box prefilled with the stored text;
						// Save stores the text and switches to USER mode, while leaving any other
						// way keeps the previous mode.
						private void showExifEditor( final SharedPreferences prefs ) {
							AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
							builder.setTitle( R.string.customExif );
							builder.setMessage(  R.string.customExifEdit );
							final EditText et = new EditText( getActivity() );
							et.setText( prefs.getString( "customExifUser", "" ) );
							builder.setView( et );
							builder.setCancelable( true );
							builder.setPositiveButton( R.string.save, new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences.Editor editor = prefs.edit();
									editor.putInt( "customExifMode", CUSTOM_EXIF_USER );
									editor.putString( "customExifUser", et.getEditableText().toString() );
									editor.commit();
								}
							});
							
							builder.show();
						}
						
					});

					
					builder.show();
					return true;
				}
				
			} );
			

			
			
			Preference chooseTheme = findPreference( "chooseTheme" );
			chooseTheme.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove( "theme" );
					editor.commit();
					Intent intent = new Intent( getActivity(), Gallery.class );
					startActivity( intent );
					getActivity().finish();
					return true;
				}
			});
			
		}
		
	}
	
	
	/**
	 * List section; loads settings_list and adds no behaviour of its own.
	 */
	public static class FragmentList extends PreferenceFragment {
		@Override
		public void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );
			addPreferencesFromResource( R.xml.settings_list );
		}
		
	}


	/**
	 * Slideshow section; loads settings_slideshow only.
	 */
	public static class FragmentSlideshow extends PreferenceFragment {
		@Override
		public void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );
			addPreferencesFromResource( R.xml.settings_slideshow );
		}
		
	}	
	
	
	/**
	 * Compatibility section; its "labels" entry opens the label name editor.
	 */
	public static class FragmentCompatibility extends PreferenceFragment {
		@Override
		public void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );

			addPreferencesFromResource( R.xml.settings_compatibility );
			final Context context = getActivity();
			Preference button = findPreference( "labels" );
			button.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					viewLabels( context );
					return true;
				}
			});
			
		}
		
	}

	/**
	 * Performance section; loads settings_performance only.
	 */
	public static class FragmentPerformance extends PreferenceFragment {
		@Override
		public void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );
			addPreferencesFromResource( R.xml.settings_performance );
		}
		
	}	

	
	
	/**
	 * Filter section, bound to a smart folder's preference file when the intent names one.
	 */
	public static class FragmentFilter extends PreferenceFragment {
		@Override
		public void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );

			// The file name must be switched before addPreferencesFromResource, because
			// preferences read and store their values through the manager's file from the moment
			// they are added.
			if ( getSmartFolder( getActivity() ) != null ) {
				getPreferenceManager().setSharedPreferencesName( getSmartFolder( getActivity() ).getPreferenceName() );
			}
			
			addPreferencesFromResource( R.xml.settings_filter );
			
			final Context context = getActivity();
			
	        Preference filterDate = findPreference( "filterExifDate" );
			filterDate.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The dialogs get this fragment's SharedPreferences, so their writes land in
					// the smart folder's file when one is in use.
					viewDateFilter( context, getPreferenceManager().getSharedPreferences() );
					return true;
				}
			});

			
	        Preference filterLabel = findPreference( "filterLabelButton" );
	        filterLabel.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick( Preference preference ) {
					viewLabelFilter( getActivity(), getPreferenceManager().getSharedPreferences() );
					return true;
				}
			});
	        
	        
			final PreferenceSwitch enabled = (PreferenceSwitch) findPreference( "filtersEnabled" );
			final PreferenceGroup filters = (PreferenceGroup) findPreference( "filterGroup" );
			// The group starts enabled only when the switch reads true, with false used when
			// unset.
			filters.setEnabled( enabled.getValue( false ) );
			
			enabled.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The filter group's enabled state follows the new switch value, and the
					// change is logged.
					boolean val = (Boolean) newValue;
					filters.setEnabled( val );
					Log.d( "filters", "value: " + val );
					return false;
				}
			});
		}
		
		
		/**
		 * Adds the smart folder hint above the list when a folder is in use.
		 */
		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return addSmartFolderHint( getActivity(), super.onCreateView(inflater, container, savedInstanceState) );
		}
		
	}	
	
	/**
	 * Watermark section. It edits WatermarkPreference presets held by the Database rather than
	 * shared preferences; current is the preset being edited and each confirmed change is saved to
	 * it straight away.
	 */
	public static class FragmentWatermark extends PreferenceFragment {
		private WatermarkPreference current = null;
		private Database database;
		/**
		 * Request code for the image picker started by the select button; onActivityResult matches
		 * on it.
		 */
		protected static final int SELECT_WATERMARK = 0;
		private TextView hintText;
		
		
		/**
		 * Places an empty hint at the top and keeps its text view, which showPreferences later
		 * fills with the preset name.
		 */
		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ViewGroup group = (ViewGroup) super.onCreateView( inflater, container, savedInstanceState );
			View head = HintViewFactory.createHint( getActivity(), "" );
			hintText = (TextView) head.findViewById( R.id.hintText );
			group.addView( head, 0 );
			return group;
		}

		
		/**
		 * A successful pick stores the returned "file" path in the current preset and saves it;
		 * cancelled or other requests change nothing.
		 */
		@Override
		public void onActivityResult( int requestCode, int resultCode, Intent data ) {
			if ( requestCode == SELECT_WATERMARK ) {
				if ( resultCode == Activity.RESULT_OK ) {
					current.setString( "file", data.getStringExtra( "file" ) );
					current.save();
				}
			}
		}

		
		/**
		 * Asks for a preset name; Save fetches the preset for that name from the database, saves
		 * it, makes it current and shows its settings. Leaving with back keeps current as it was.
		 */
		public void newPreset() {
			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
			builder.setTitle( R.string.newWatermarkProfile );
			builder.setMessage( R.string.newWatermarkProfileInfo );
			final EditText et = new EditText( getActivity() );
			et.setSingleLine();
			builder.setView( et );
			
			builder.setPositiveButton( R.string.save, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					current = database.getWatermarkPreference( et.getEditableText().toString() );
					current.save();
					showPreferences();
				}
			});
			
			builder.show();
		}
		
	
		/**
		 * Shows the settings for current, which must be set before this is called.
		 */
		private void showPreferences() {
			// hintText is assigned in onCreateView, which runs after onCreate, and onCreate may
			// call this method, so the hint text is set from a handler post 200 ms later rather
			// than here.
			Handler handler = new Handler();
			handler.postDelayed( new Runnable() {
					
					@Override
					public void run() {
						hintText.setText( getString( R.string.watermarkHint ).replace( "%1", current.getName() ) );
					}
				}, 200 );
			addPreferencesFromResource( R.xml.settings_watermark );
			
			Preference btnSelect = findPreference( "selectWatermarkBtn" );
			Preference btnPosition = findPreference( "positionWatermarkBtn" );
			final CheckBoxPreference keepAspect = (CheckBoxPreference) findPreference( "watermarkKeepAspect" );
			final CheckBoxPreference ninePatch = (CheckBoxPreference) findPreference( "watermarkNinePatch" );
			// The checkboxes are loaded from the preset with the same defaults the renderer uses,
			// and each change is written back to the preset and saved at once.
			keepAspect.setChecked( current.getBoolean( "keepAspect", true ) );
			ninePatch.setChecked( current.getBoolean( "ninePatch", false ) );
			
			keepAspect.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					current.setBoolean( "keepAspect", (Boolean) newValue );
					current.save();
					return true;
				}
			} ); 
			
			ninePatch.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					current.setBoolean( "ninePatch", (Boolean) newValue );
					current.save();
					return true;
				}
			} ); 

			
			
			// The picker is given a "mime" extra of image/png; its result returns through
			// onActivityResult with SELECT_WATERMARK.
			final Intent selectWatermark = new Intent( getActivity(), PickFolder.class );
			selectWatermark.putExtra( "mime", "image/png" );
			
			btnSelect.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick( Preference preference ) {
					
					startActivityForResult( selectWatermark, SELECT_WATERMARK );
					return true;
				}
			});
			
			btnPosition.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick( Preference preference ) {
					// Position dialog: four sliders for the x, y, width and height percentages,
					// with a live preview.
					AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
					builder.setTitle( R.string.positionWatermark );
					
					LayoutInflater inflater = ( (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE ) );
					View view = inflater.inflate( R.layout.watermark_position, null );
					
					final SeekBar left = (SeekBar) view.findViewById( R.id.watermarkLeft);
					final SeekBar top = (SeekBar) view.findViewById( R.id.watermarkTop);
					final SeekBar width = (SeekBar) view.findViewById(R.id.watermarkWidth);
					final SeekBar height = (SeekBar) view.findViewById(R.id.watermarkHeight);
					final WatermarkPreview preview = (WatermarkPreview) view.findViewById( R.id.watermarkPreview );
					
					
					// Any slider move sends all four current values to the preview.
					SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						
						}
						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							preview.updateValues( left.getProgress(), top.getProgress(), width.getProgress(), height.getProgress() );
						}
					};
					
					// Listeners are attached before the initial setProgress calls, so a call that
					// changes a bar's value also refreshes the preview.
					left.setOnSeekBarChangeListener( listener );
					top.setOnSeekBarChangeListener( listener );
					width.setOnSeekBarChangeListener( listener );
					height.setOnSeekBarChangeListener( listener );
					
					// Defaults match renderUserWatermarkOnBitmap: 10 percent wide and high, 5
					// percent from the left and 95 percent down.
					int w = current.getInt( "width", 10 );
					int h = current.getInt( "height", 10 );
					int x = current.getInt( "x", 5 );
					int y = current.getInt( "y", 95 );
					
					left.setProgress( x );
					top.setProgress( y );
					width.setProgress( w );
					height.setProgress( h );

					builder.setView( view );
					builder.setCancelable( true );
					// Values reach the preset only on Save; leaving any other way discards slider
					// changes.
					builder.setPositiveButton( R.string.save, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							current.setInt( "width", width.getProgress() );
							current.setInt( "height", height.getProgress() );
							current.setInt( "x", left.getProgress() );
							current.setInt( "y", top.getProgress() );
							current.save();
						}
					} );
					builder.show();
					return true;
				}
			});
		
		}

		
		/**
		 * Opens the preset list, or goes straight to newPreset when the database has none. Picking
		 * a row makes that preset current and shows its settings.
		 */
		public void choosePreset() {
			final WatermarkPreference[] prefs = database.getWatermarkPreferences();
			if ( prefs.length <= 0 ) {
				newPreset();
			} else {
				WatermarkPreferenceAdapter adapter = new WatermarkPreferenceAdapter( getActivity(), R.layout.watermark_row, R.id.presetName, prefs );
				AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
				builder.setTitle( R.string.watermarkProfile );
				
				builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						current = prefs[ which ];
						showPreferences();
					}
				});
				builder.setPositiveButton(R.string.newWatermarkProfile,  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						newPreset();
					}
				});
				
				
				// The dialog is kept from show so the delete callback can close it; after a
				// deletion a fresh list is opened and this one cancelled, and once the last preset
				// is gone choosePreset falls through to newPreset.
				final AlertDialog dialog = builder.show();
				adapter.setOnDelete( new Runnable() {
					@Override
					public void run() {
						choosePreset();
						dialog.cancel();
					}
				});
			}
		}
		
		/**
		 * The "watermark" extra names a preset to edit directly; otherwise the user picks or
		 * creates one first. database is created before either path, since both read presets
		 * through it.
		 */
		@Override
		public void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );

			
			database = new Database( getActivity() );
			
			if ( getActivity().getIntent().hasExtra( "watermark" ) ) {
				current = database.getWatermarkPreference( getActivity().getIntent().getStringExtra( "watermark" ) );
				showPreferences();
			} else {
				choosePreset();
			}

		}
	}

	
	/**
	 * FX section; loads settings_fx only.
	 */
	public static class FragmentFX extends PreferenceFragment {
		@Override
		public void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );
			addPreferencesFromResource( R.xml.settings_fx );

		}
		
		
	}
	
	
	/**
	 * Order section, bound to a smart folder's preference file like FragmentFilter and showing the
	 * same hint.
	 */
	public static class FragmentOrder extends PreferenceFragment {
		@Override
		public void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );

			if ( getSmartFolder( getActivity() ) != null ) {
				getPreferenceManager().setSharedPreferencesName( getSmartFolder( getActivity() ).getPreferenceName() );
			}	
			
			addPreferencesFromResource( R.xml.settings_order );
		}
	
		
		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return addSmartFolderHint( getActivity(), super.onCreateView(inflater, container, savedInstanceState) );
		}		
	}

	
	/**
	 * The raw mode choice is enabled only while raw decoding is checked, both at creation and
	 * after each change; returning true lets the checkbox store the new value.
	 */
	public static class FragmentDecoder extends PreferenceFragment {
		@Override
		public void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );
			Activity activity = getActivity();
			addPreferencesFromResource( R.xml.settings_decoder );
			final CheckBoxPreference raw = (CheckBoxPreference) findPreference( "rawDecoder" );

			final Preference rawMode = findPreference( "rawDecoderMode" );
			rawMode.setEnabled( raw.isChecked() );
			
			raw.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue ) {
					boolean val = (Boolean) newValue;
					rawMode.setEnabled( val );
					return true;
				}
			});
		}
	}

	
	/**
	 * Editing section: lens selection and export of stored XMP presets.
	 */
	public static class FragmentEditing extends PreferenceFragment {
		@Override
		public void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );
			addPreferencesFromResource( R.xml.settings_editing );
			
			Preference lenses = findPreference( "developChooseLenses" );
			lenses.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
					builder.setTitle( R.string.chooseLens );
					builder.setCancelable( true );
					
					// The multi-choice list shows the lens names from LensFunDB, pre-checking
					// those found in "selectedLenses".
					final String[] items = new LensFunDB( getActivity() ).getLenses();
					final SharedPreferences pref = getPreferenceManager().getSharedPreferences();
					Set<String> lenses = pref.getStringSet( "selectedLenses", new HashSet<String>() );
					boolean[] selected = new boolean[ items.length ];
					for ( int i = 0; i < items.length; i++ ) {
						selected[i] = lenses.contains( items[i] );
					}
					
					// Edits go to a copy, because the set returned by getStringSet must not be
					// modified; names stored earlier that are no longer in the list stay in the
					// copy. The copy is saved only when Save is pressed.
					final Set<String> newLenses = new HashSet<String>( lenses );
					builder.setMultiChoiceItems( items, selected, new DialogInterface.OnMultiChoiceClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							if ( isChecked ) {
								newLenses.add( items[ which ] );
							} else {
								newLenses.remove( items[ which ] );
							}
						}
					});
					builder.setPositiveButton( R.string.save, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							SharedPreferences.Editor editor = pref.edit();
							editor.putStringSet( "selectedLenses", newLenses );
							editor.commit();
						}
					} );
					
					builder.show();
					return true;
				}
				
			});
			
			
			lenses = findPreference( "developExportXMP" );
			lenses.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Exports every preset from the database into xmp_presets.pmx at the external
					// storage root: a zip holding a name.xmp text entry per preset and, when a
					// sample renders, a samples/name.jpg preview. Nothing is written when there
					// are no presets.
					final Database db = new Database( getActivity() );
					final DatabaseObject[] data = db.getXMPList();
					final ProgressDialog progressDialog = new ProgressDialog( getActivity() );
					
					if ( data == null || data.length == 0 ) {
						Toast.makeText( getActivity(), R.string.noPresetsToExport, Toast.LENGTH_LONG ).show();
						return true;
					}
					
					progressDialog.setTitle( R.string.exportingPMX );
					progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
					progressDialog.setMessage( getString( R.string.exportingPMXInfo ) );
					// The bar advances one step per preset, so its maximum is the preset count.
					progressDialog.setMax( data.length );
					progressDialog.show();
					
					// Rendering samples and writing the zip run on a worker thread; each update of
					// the progress dialog or toast is posted back to the UI thread.
					new Thread() {
						public void run() {
							FileOutputStream os = null;
							ZipOutputStream zos = null;
							try {
								final java.io.File file = new java.io.File( Environment.getExternalStorageDirectory(), "xmp_presets.pmx" );
								os = new FileOutputStream( file );
								zos = new ZipOutputStream( os );
								for ( DatabaseObject d : data ) {
									// Entry names come straight from preset names; two presets
									// with the same name make putNextEntry throw a ZipException,
									// which ends the export through the catch block with only the
									// entries written so far.
									ZipEntry entry = new ZipEntry( d.name + ".xmp" );
									zos.putNextEntry(entry);
									
									String xmpStr = db.getXMP( d.id );
									// getBytes encodes the XMP text with the platform default
									// charset.
									zos.write( xmpStr.getBytes() );
									zos.closeEntry();
									
									// A null sample, from a failed render, only skips the image
									// entry.
									byte[] sample = getXMPSample( getActivity(), xmpStr );
									if ( sample != null ) {
										ZipEntry sampleImage = new ZipEntry( "samples/" + d.name + ".jpg" );
										zos.putNextEntry( sampleImage );
										
										zos.write( sample );
										zos.closeEntry();
									}
									
									getActivity().runOnUiThread( new Runnable() {
										
										@Override
										public void run() {
											progressDialog.setProgress( progressDialog.getProgress() + 1 );
											
										}
									} );
								}
								
								// Closing the zip stream writes the zip's central directory and
								// also closes os, so the success path needs no separate close.
								zos.close();
								
								getActivity().runOnUiThread( new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText( getActivity(), getString( R.string.xmpExported ).replace( "%1", file.getAbsolutePath() ), Toast.LENGTH_LONG ).show();
									}
								});
								
							} catch ( Throwable t ) {
								// On any failure both streams are closed, ignoring errors from
								// closing, and no success toast is shown.
								t.printStackTrace();
								if ( zos != null ) {
									try {
										zos.close();
									} catch ( Throwable ignored ) {}
								}
								if ( os != null ) {
									try {
										os.close();
									} catch ( Throwable ignored ) {}
								}
							}
							// The progress dialog is dismissed after both success and failure.
							getActivity().runOnUiThread( new Runnable() {
								
								@Override
								public void run() {
									progressDialog.cancel();									
								}
							} );
						}
					}.start();
					
					return true;
				}
			});
		}	
	}
}
