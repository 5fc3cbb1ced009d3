package com.elrelia.pictureinfo.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.elrelia.component.general.XMPTemplates;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.DatabaseObject;
import com.elrelia.component.view.ButtonSeekBar;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.renderer.XMPRenderer;
import com.jalmefen.photomate2.R;

public class Develop extends PhotoMateActivity {
	/**
	 * Spinner index used for preview quality when no "xmpPreviewQuality" preference has been
	 * stored yet.
	 */
	private static int XMP_DEFAULT_PREVIEW_QUALITY = 2;

	/**
	 * Per-file selection flags indexed by file position. The sync button reads them only while
	 * multiSelect is true.
	 */
	private boolean[] selected = null;

	private Context context;
	private SharedPreferences preferences;
	protected BitmapGroup currentBitmapGroup;
	/**
	 * Value 1 shows the simple editor in xmpSettings. Any other value builds the full editor.
	 */
	private int mode = 1;
	/**
	 * Starts at -1, which matches no file index, so the sync loop skips no file until a position
	 * is set.
	 */
	private int currentPos = -1;
	private ExtendedImageView mainImage;

	private int lastColorMode;

	private XMPInterface currentXMP;

	private boolean multiSelect = false;
	private int xmpHistoryPosition;

	/**
	 * One edit, run once for each selected file by forAllSelectedFiles, so a control change
	 * reaches every selected file.
	 */
	private abstract static class XMPCallback {
		public abstract void runOperation(XMPInterface xmp);
	}
	
	/**
	 * Checkbox listener that applies the new state to currentXMP first, redraws, then repeats the
	 * same edit on every selected file. Subclasses only say how one XMP takes the value.
	 */
	private abstract class onEditCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		private void updateXMP(boolean isChecked) {
			onSetXMP(currentXMP, isChecked);
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
			updateXMP(isChecked);
			updateXMPView(currentXMP, true);
			
			// Runs after the view update, so the preview reflects the current file even while the
			// other files are still being changed.
			forAllSelectedFiles(new XMPCallback() {
				@Override
				public void runOperation(XMPInterface xmp) {
					onSetXMP(xmp, isChecked);
				}				
			});
		}
		
		public abstract void onSetXMP(XMPInterface xmp, boolean isChecked);
	}
			
	/**
	 * Binds every editor control to xmp. currentXMP is set first, because listeners that go
	 * through currentXMP must target this XMP. xmpIn is only tested for null, to decide whether
	 * the white balance list is reset.
	 */
	private void xmpSettings(XMPInterface xmpIn, final XMPInterface xmp) {
		Log.d("history pos", "" + xmpHistoryPosition);
		currentXMP = xmp;
		setPreviewToXMP(xmp);
		updateHistoryButtons();

		// Both layouts carry a load button with the same id. Each is looked up under its own
		// parent, and both share one listener.
		View loadDb1 = findViewById(R.id.xmpEdit).findViewById(R.id.xmpLoadDb);
		View loadDb2 = findViewById(R.id.xmpSimpleEdit).findViewById(R.id.xmpLoadDb);
		
		View.OnClickListener listener = new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				XMPTemplates.loadXMPDialog(context, xmp, currentBitmapGroup, new XMPTemplates.XMPLoadedCallback() {
					@Override
					public void onXMPLoaded(XMPInterface xmp, DatabaseObject o) {
						// The loaded XMP goes into history before the controls are rebuilt from
						// it, so undo can step back to it.
						addToHistory(xmp);
						showXMPSettings(xmp);						
					}					
				});
			}
		};
		
		loadDb1.setOnClickListener(listener);
		loadDb2.setOnClickListener(listener);

		View saveDb1 = findViewById(R.id.xmpEdit).findViewById(R.id.xmpSaveDb);
		View saveDb2 = findViewById(R.id.xmpSimpleEdit).findViewById(R.id.xmpSaveDb);
		
		saveDb1.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				XMPTemplates.saveXMPDialog(context, xmp);
			}
		});

		saveDb2.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				XMPTemplates.saveXMPDialog(context, xmp);
			}
		});
		
		View toggleSize = findViewById(R.id.xmpToggleSize);
		toggleSize.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Develop.this.setSize(true);
			}
		});
		
		setXmpRenderingPreview();
		
		View xmpEdit = findViewById(R.id.xmpEdit);
		View xmpSimple = findViewById(R.id.xmpSimpleEdit);
		View xmpSimpleControls = findViewById(R.id.simpleEditControls);
		View xmpPreviews = findViewById(R.id.simpleEditPreviews);
		
		// Simple mode hides the full editor and returns after its own setup. Every control below
		// is wired only in full mode.
		if (mode == 1) {
			xmpEdit.setVisibility(View.GONE);
			xmpSimple.setVisibility(View.VISIBLE);
			xmpSimpleControls.setVisibility(View.VISIBLE);
			xmpSettingsSimple(xmp);

		} else {
			xmpPreviews.setVisibility(View.GONE);

			xmpEdit.setVisibility(View.VISIBLE);
			xmpSimple.setVisibility(View.GONE);
			xmpSimpleControls.setVisibility(View.GONE);

			View basics = createBasicAdjustmentsView(xmp);			

			enableDragging();
			
			FrameLayout xmpBasics = (FrameLayout) findViewById(R.id.xmpBasics);
			// Cleared first so repeated calls replace the basics view instead of stacking copies.
			xmpBasics.removeAllViews();
			xmpBasics.addView(basics);

			updateCurves();
			updateColors(xmp);

			updateWhitebalanceState(false);

			showLayers(xmp, false, null);
			
			Button b = (Button) findViewById(R.id.xmpSyncFiles);
			b.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	// Syncing needs multi-select. Otherwise the button does nothing.
			    	if (multiSelect) {
						for (int i = 0; i < selected.length; i++) {
							// The file being edited is skipped, since currentXMP already holds its
							// settings.
							if (selected[i] && i != currentPos) {			    			
								// Writes currentXMP, not the captured xmp, so the settings copied
								// are those of the XMP edited last.
								XMPInterface.saveTo(currentXMP, getFile(i));
								// Each target's preview is invalidated so it is redrawn with the
								// copied settings.
								invalidatePreview(i, true);
				    		}
			    		}
			    	}
			    }
			});
			
			Spinner automaticCa = (Spinner) findViewById(R.id.xmpAutomaticCa);
			automaticCa.setSelection(xmp.getAutomaticCaMode());
			automaticCa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						final int arg2, long arg3) {
					xmp.setAutomaticCaMode(arg2);
					updateXMPView(xmp, true);
					forAllSelectedFiles(new XMPCallback() {
						@Override
						public void runOperation(XMPInterface xmp) {
							xmp.setAutomaticCaMode(arg2);
						}
					});
				}

				public void onNothingSelected(AdapterView<?> arg0) { }
			});

			Spinner luminanceQuality = (Spinner) findViewById(R.id.xmpLuminanceQuality);
			luminanceQuality.setSelection(xmp.getLuminanceMode());
			luminanceQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						final int arg2, long arg3) {
					xmp.setLuminanceMode(arg2);
					updateXMPView(xmp, true);
					forAllSelectedFiles(new XMPCallback() {
						@Override
						public void runOperation(XMPInterface xmp) {
							xmp.setLuminanceMode(arg2);
						}
					});
				}
				public void onNothingSelected(AdapterView<?> arg0) { }
			});

			CheckBox invert = (CheckBox) findViewById(R.id.xmpInvertColors);
			// The state is set before the new listener is attached, so the new listener does not
			// fire for the loaded value.
			invert.setChecked(xmp.getInvertColors());
			invert.setOnCheckedChangeListener(new onEditCheckedChangeListener() {				
				@Override
				public void onSetXMP(XMPInterface xmp, boolean isChecked) {
					xmp.setInvertColors(isChecked);
				}
			});

			luminanceQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						final int arg2, long arg3) {
					xmp.setLuminanceMode(arg2);
					updateXMPView(xmp, true);
					forAllSelectedFiles(new XMPCallback() {
						@Override
						public void runOperation(XMPInterface xmp) {
							xmp.setLuminanceMode(arg2);
						}
					});
				}
				public void onNothingSelected(AdapterView<?> arg0) { }
			});
			
			CheckBox lensProfile = (CheckBox) findViewById(R.id.xmpLensProfile);
			setLensProfile(xmp);
			lensProfile.setOnCheckedChangeListener(new onEditCheckedChangeListener() {				
				@Override
				public void onSetXMP(XMPInterface xmp, boolean isChecked) {
					setLensStatus(isChecked);
					xmp.setUseLensProfile(isChecked);					
				}
			});

			View chooseLens = findViewById(R.id.chooseLens);
			chooseLens.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					chooseLens();
				}
			});
			// A lens can only be chosen when the XMP has camera info.
			findViewById(R.id.chooseLens).setEnabled(xmp.hasCameraInfo());
			// Lens controls follow the checkbox state left by setLensProfile.
			setLensStatus(lensProfile.isChecked());
			
			Button b1 = (Button) findViewById(R.id.xmpAutoAdjust);
			b1.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			        autoEnhance(xmp);
			    }
			});

			Button b2 = (Button) findViewById(R.id.xmpLoadLast);
			// Enabled only when a previous XMP has been stored under "lastXMPData".
			b2.setEnabled(preferences.contains("lastXMPData"));

			b2.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	xmp.fromXMPString(preferences.getString("lastXMPData", ""));

			    	// The loaded settings become a history step before the view is refreshed.
			    	addToHistory(xmp);
			        updateXMPView();
			    }
			});

			CheckBox autoSync = (CheckBox) findViewById(R.id.xmpAutoSync);
			autoSync.setChecked(isAutoSyncEnabled());
			autoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    public void onCheckedChanged(CompoundButton buttonView,
			    					boolean isChecked) {
			    	
			    	SharedPreferences.Editor e = preferences.edit();
			    	// The toggle is persisted at once. Nothing else is updated here.
			    	e.putBoolean("xmpAutoSync", isChecked);
			    	e.commit();
			    }
			});

			View v = findViewById(R.id.xmpCurves);
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			    	showCurves(xmp);
				}
			});
			
			v = findViewById(R.id.xmpColors);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	// Each section toggle flips a stored flag, then re-lays the sections. The
			    	// default given here decides the first click: colors, lens, effects, layers
			    	// and red-eye count as hidden and become shown; basics and detail count as
			    	// shown and become hidden.
			    	e.putBoolean("xmpShowColors", !preferences.getBoolean("xmpShowColors", false));
			    	e.commit();

					showXmpFragments();
				}
			});
			
			v = findViewById(R.id.xmpShowBasics);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpShowBasics", !preferences.getBoolean("xmpShowBasics", true));
			    	e.commit();

					showXmpFragments();
				}
			});
			
			v = findViewById(R.id.xmpShowDetail);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpShowDetail", !preferences.getBoolean("xmpShowDetail", true));
			    	e.commit();

					showXmpFragments();
				}
			});
			
			v = findViewById(R.id.xmpShowLens);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpShowLens", !preferences.getBoolean("xmpShowLens", false));
			    	e.commit();

					showXmpFragments();
				}
			});
			
			v = findViewById(R.id.xmpShowEffects);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpShowEffects", !preferences.getBoolean("xmpShowEffects", false));
			    	e.commit();

					showXmpFragments();
				}
			});
			
			v = findViewById(R.id.xmpShowLayers);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpShowLayers", !preferences.getBoolean("xmpShowLayers", false));
			    	e.commit();

					showXmpFragments();
				}
			});
			
			v = findViewById(R.id.xmpShowRedEye);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	SharedPreferences.Editor e = preferences.edit();
			    	e.putBoolean("xmpShowRedEye", !preferences.getBoolean("xmpShowRedEye", false));
			    	e.commit();

					showXmpFragments();
				}
			});

			Button b3 = (Button) findViewById(R.id.xmpAutoRedEye);
			b3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					autoRedEyeReduction();
				}
			});
			
			Button b4 = (Button) findViewById(R.id.xmpRedEyeReset);
			b4.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Null clears every red-eye position of the current XMP.
					currentXMP.setRedEyePositions(null);
					updateXMPView(currentXMP, true);
					updateRedEyeStatus();
				}
			});

			updateRedEyeStatus();			
			showXmpFragments();
			showColors(xmp, lastColorMode);

			final ButtonSeekBar seekGrainAmount = (ButtonSeekBar) findViewById(R.id.xmpGrainAmount);
			seekGrainAmount.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekGrainAmount.setDefaultValue(0);
			TextView tv = (TextView) findViewById(R.id.xmpGrainAmountText);
			tv.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setGrainAmount(0);
					seekGrainAmount.setToDefault();
				}
			});

			seekGrainAmount.setProgress(xmp.getGrainAmount());
			seekGrainAmount.setOnSeekBarChangeListener(new onEditListener() {			
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setGrainAmount(progress);
				}
			});
			
			final ButtonSeekBar seekGrainSize = (ButtonSeekBar) findViewById(R.id.xmpGrainSize);
			seekGrainSize.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekGrainSize.setDefaultValue(25);
			// Grain size is tied to the grain amount slider with value 0, which is also that
			// slider's default.
			seekGrainSize.setParent(seekGrainAmount, 0);
			seekGrainSize.setCorrectValue(25);
			TextView tv1 = (TextView) findViewById(R.id.xmpGrainSizeText);
			tv1.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setGrainSize(25);
					seekGrainSize.setToDefault();
				}
			});

			seekGrainSize.setProgress(xmp.getGrainSize());
			seekGrainSize.setOnSeekBarChangeListener(new onEditListener() {			
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setGrainSize(progress);
				}
			});

			final ButtonSeekBar seekSharpness = (ButtonSeekBar) findViewById(R.id.xmpSharpness);
			setSharpness(xmp, seekSharpness);
			TextView tv2 = (TextView) findViewById(R.id.xmpSharpnessText);
			tv2.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setSharpness(xIn.getSharpnessDefaultValue());
					seekSharpness.setToDefault();
				}
			});

			final ButtonSeekBar seekSharpenRadius = (ButtonSeekBar) findViewById(R.id.xmpSharpenRadius);
			seekSharpenRadius.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekSharpenRadius.setDefaultValue(50);
			seekSharpenRadius.setValueFactor(100f);
			// Radius is tied to the sharpness slider with value 0.
			seekSharpenRadius.setParent(seekSharpness, 0);
			seekSharpenRadius.setCorrectValue(100);

			TextView tv3 = (TextView) findViewById(R.id.xmpSharpenRadiusText);
			tv3.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setSharpenRadius(1f);
					seekSharpenRadius.setToDefault();
				}
			});

			// Progress is radius × 100 − 50. A radius of 1.0 gives progress 50, the slider
			// default. A radius of 0.5 gives 0.
			seekSharpenRadius.setProgress((int)(xmp.getSharpenRadius() * 100f) - 50);
			seekSharpenRadius.setOnSeekBarChangeListener(new onEditListener(0) {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					// Inverse of the mapping above: progress 0 gives a radius of 0.5, progress 50
					// gives 1.0.
					xIn.setSharpenRadius((progress + 50) / 100f);
				}
			});

			final ButtonSeekBar seekPerspectiveVertical = 
					(ButtonSeekBar) findViewById(R.id.xmpPerspectiveVertical);
			seekPerspectiveVertical.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekPerspectiveVertical.setDefaultValue(100);
			seekPerspectiveVertical.setLivePreviewAdjustment(xmp);

			TextView tv4 = (TextView) findViewById(R.id.xmpPerspectiveVerticalText);
			tv4.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setPerspectiveVertical(0);
					seekPerspectiveVertical.setToDefault();
				}
			});

			// The stored value is centred on 0 and progress on 100. A value of 0 gives progress
			// 100, the default, and −30 gives 70.
			seekPerspectiveVertical.setProgress(xmp.getPerspectiveVertical() + 100);
			seekPerspectiveVertical.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					// Inverse of the +100 offset above, so progress 100 stores 0.
					xIn.setPerspectiveVertical(progress - 100);
				}
			});

			final ButtonSeekBar seekPerspectiveHorizontal = 
					(ButtonSeekBar) findViewById(R.id.xmpPerspectiveHorizontal);
			seekPerspectiveHorizontal.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekPerspectiveHorizontal.setDefaultValue(100);
			seekPerspectiveHorizontal.setLivePreviewAdjustment(xmp);

			TextView tv5 = (TextView) findViewById(R.id.xmpPerspectiveHorizontalText);
			tv5.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setPerspectiveHorizontal(0);
					seekPerspectiveHorizontal.setToDefault();
				}
			});

			seekPerspectiveHorizontal.setProgress(xmp.getPerspectiveHorizontal() + 100);
			seekPerspectiveHorizontal.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setPerspectiveHorizontal(progress - 100);
				}
			});

			final ButtonSeekBar seekChromaticRed = 
					(ButtonSeekBar) findViewById(R.id.xmpChromaticRed);
			seekChromaticRed.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_RED_CYAN);
			seekChromaticRed.setDefaultValue(100);

			TextView tv6 = (TextView) findViewById(R.id.xmpChromaticRedText);
			tv6.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLensChromaticRed(0);
					seekChromaticRed.setToDefault();
				}
			});

			// Same ±100 centring as perspective: a value of 0 sits at progress 100.
			seekChromaticRed.setProgress(xmp.getLensChromaticRed() + 100);
			seekChromaticRed.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setLensChromaticRed(progress - 100);
				}
			});

			final ButtonSeekBar seekChromaticBlue = 
					(ButtonSeekBar) findViewById(R.id.xmpChromaticBlue);
			seekChromaticBlue.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_BLUE_YELLOW);
			seekChromaticBlue.setDefaultValue(100);

			TextView tv7 = (TextView) findViewById(R.id.xmpChromaticBlueText);
			tv7.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLensChromaticBlue(0);
					seekChromaticBlue.setToDefault();
				}
			});

			seekChromaticBlue.setProgress(xmp.getLensChromaticBlue() + 100);
			seekChromaticBlue.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setLensChromaticBlue(progress - 100);
				}
			});


			final ButtonSeekBar seekLensProfileVignetting = 
					(ButtonSeekBar) findViewById(R.id.xmpLensProfileVignetting);
			seekLensProfileVignetting.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekLensProfileVignetting.setDefaultValue(100);
			seekLensProfileVignetting.setCorrectValue(100);
			TextView tv8 = (TextView) findViewById(R.id.xmpLensProfileVignettingText);
			tv8.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLensProfileVignettingScale(100);
					seekLensProfileVignetting.setToDefault();
				}
			});

			// Lens profile scales are stored as the raw progress, and 100 is both default and
			// reset value.
			seekLensProfileVignetting.setProgress(xmp.getLensProfileVignettingScale());
			seekLensProfileVignetting.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setLensProfileVignettingScale(progress);
				}
			});

			final ButtonSeekBar seekLensProfileCa = 
					(ButtonSeekBar) findViewById(R.id.xmpLensProfileCa);
			seekLensProfileCa.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekLensProfileCa.setDefaultValue(100);
			seekLensProfileCa.setCorrectValue(100);

			TextView tv9 = (TextView) findViewById(R.id.xmpLensProfileCaText);
			tv9.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLensProfileChromaticAberrationScale(100);
					seekLensProfileCa.setToDefault();
				}
			});

			seekLensProfileCa.setProgress(xmp.getLensProfileChromaticAberrationScale());
			seekLensProfileCa.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setLensProfileChromaticAberrationScale(progress);
				}
			});

			final ButtonSeekBar seekLensProfileDistortion = 
					(ButtonSeekBar) findViewById(R.id.xmpLensProfileDistortion);
			seekLensProfileDistortion.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekLensProfileDistortion.setDefaultValue(100);
			seekLensProfileDistortion.setLivePreviewAdjustment(xmp);
			seekLensProfileDistortion.setCorrectValue(100);

			TextView tv10 = (TextView) findViewById(R.id.xmpLensProfileDistortionText);
			tv10.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLensProfileDistortionScale(100);
					seekLensProfileDistortion.setToDefault();
				}
			});

			seekLensProfileDistortion.setProgress(xmp.getLensProfileDistortionScale());
			seekLensProfileDistortion.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setLensProfileDistortionScale(progress);
				}
			});

			final ButtonSeekBar seekLensDistortion = 
					(ButtonSeekBar) findViewById(R.id.xmpLensDistortion);
			seekLensDistortion.setBackgroundGradient(
					ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekLensDistortion.setDefaultValue(100);
			seekLensDistortion.setLivePreviewAdjustment(xmp);

			TextView tv11 = (TextView) findViewById(R.id.xmpLensDistortionText);
			tv11.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLensDistortion(0);
					seekLensDistortion.setToDefault();
				}
			});

			// Centred like the perspective sliders: progress 100 stores a distortion of 0.
			seekLensDistortion.setProgress(xmp.getLensDistortion() + 100);
			seekLensDistortion.setOnSeekBarChangeListener(new onEditListener() {
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setLensDistortion(progress - 100);
				}
			});

			final ButtonSeekBar seekPerspectiveScale = (ButtonSeekBar) findViewById(R.id.xmpPerspectiveScale);
			seekPerspectiveScale.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekPerspectiveScale.setDefaultValue(50);
			seekPerspectiveScale.setCorrectValue(100);
			seekPerspectiveScale.setOnCurrentValueCalculator(new ButtonSeekBar.OnCurrentValueCalculator() {
				@Override
				public String getCurrentValue(int progress) {
					// Shows the scale as a factor: progress 50 reads "1.0", progress 0 reads
					// "0.5".
					return String.valueOf((progress + 50) / 100d);
				}				
			});

			TextView tv12 = (TextView) findViewById(R.id.xmpPerspectiveScaleText);
			tv12.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setPerspectiveScale(100);
					seekPerspectiveScale.setToDefault();
				}
			});

			seekPerspectiveScale.setLivePreviewAdjustment(xmp);
			// Progress is scale − 50, so the reset value 100 lands on progress 50, the slider
			// default.
			seekPerspectiveScale.setProgress(xmp.getPerspectiveScale() - 50);
			seekPerspectiveScale.setOnSeekBarChangeListener(new onEditListener() {			
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setPerspectiveScale(progress + 50);
				}
			});

			final ButtonSeekBar seekVignetteAmount = (ButtonSeekBar) findViewById(R.id.xmpVignetteAmount);
			seekVignetteAmount.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekVignetteAmount.setDefaultValue(100); 
			// Centred on 100 like the other signed sliders: an amount of 0 gives progress 100.
			seekVignetteAmount.setProgress(xmp.getVignetteAmount() + 100);
			TextView tv13 = (TextView) findViewById(R.id.xmpVignetteAmountText);
			tv13.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setVignetteAmount(0);
					seekVignetteAmount.setToDefault();
				}
			});

			seekVignetteAmount.setOnSeekBarChangeListener(new onEditListener() {			
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setVignetteAmount(progress - 100);
				}
			});


			final ButtonSeekBar seekVignetteMidpoint = (ButtonSeekBar) findViewById(R.id.xmpVignetteMidpoint);
			seekVignetteMidpoint.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			TextView tv14 = (TextView) findViewById(R.id.xmpVignetteMidpointText);
			tv14.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setVignetteMidpoint(50);
					seekVignetteMidpoint.setToDefault();
				}
			});

			seekVignetteMidpoint.setDefaultValue(50);
			// Reads the amount slider's default, 100, set earlier. That setDefaultValue call must
			// stay before this line.
			seekVignetteMidpoint.setParent(seekVignetteAmount, seekVignetteAmount.getDefaultValue());
			seekVignetteMidpoint.setProgress(xmp.getVignetteMidpoint());
			seekVignetteMidpoint.setOnSeekBarChangeListener(new onEditListener() {			
				@Override
				public void onSetXMP(int progress, XMPInterface xIn) {
					xIn.setVignetteMidpoint(progress);
				}
			});

			final ButtonSeekBar seekWhitebalance = (ButtonSeekBar) findViewById(R.id.xmpWhitebalance);
			setWhitebalance(xmp, seekWhitebalance);
			TextView tv15 = (TextView) findViewById(R.id.xmpWhitebalanceText);
			tv15.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					// The reset takes its defaults from the displayed xmp and keeps its
					// raw/non-raw flag, applying both to xIn.
					xIn.setWhitebalance(xmp.getDefaultWhitebalance(), xmp.hasRawWhitebalance());
					seekWhitebalance.setToDefault();

					updateWhitebalanceState(true);
				}				
			});

			final ButtonSeekBar seekTint = (ButtonSeekBar) findViewById(R.id.xmpTint);
			setTint(xmp, seekTint);
			TextView tv16 = (TextView) findViewById(R.id.xmpTintText);
			tv16.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setTint(xmp.getDefaultTint(), xmp.hasRawWhitebalance());
					seekTint.setToDefault();

					updateWhitebalanceState(true);
				}
			});

			ImageButton wbPicker = (ImageButton) findViewById(R.id.xmpWhitebalancePick);
			wbPicker.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Toast.makeText(context, R.string.pickWb, Toast.LENGTH_LONG).show();
					mainImage.enablePicking(200, new ExtendedImageView.onPickedListener() {
						@Override
						public void onPicked(int[] rgb, float normalizedX, float normalizedY) {
							// A null pick changes nothing.
							if (rgb != null) {
								double[] values = XMPRenderer.findWbValues(rgb);
								// Renderer values are scaled to the stored ints and truncated. For
								// example, 5.5 and 0.2 become 5500 and 30. The false flag stores
								// them as non-raw values.
								xmp.setWhitebalance((int) (values[0] * 1000), false);
								xmp.setTint((int) (values[1] * 150), false);
								updateXMPView(xmp, true);
								
								// Sliders are refreshed after the preview, with false as the
								// second argument.
								updateWhitebalanceSliders(xmp, false);
							}
						}
					});
				}
			});

			ImageButton wbPickerRaw = (ImageButton) findViewById(R.id.xmpWhitebalancePickRaw);
			wbPickerRaw.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Toast.makeText(context, R.string.pickWb, Toast.LENGTH_LONG).show();
					mainImage.enablePicking(200, new ExtendedImageView.onPickedListener() {
						@Override
						public void onPicked(int[] rgb, float normalizedX, float normalizedY) {
							if (rgb != null) {
								// Raw pick converts the RGB through the XMP's raw white balance
								// and stores the result with the raw flag. Unlike the JPEG picker,
								// it also refreshes the white balance state.
								int[] val = xmp.getWhitebalanceRaw().rgbToValues(rgb[0], rgb[1], rgb[2]);
								xmp.setWhitebalance(val[0], true);
								xmp.setTint(val[1], true);
								updateXMPView(xmp, true);
								
								updateWhitebalanceSliders(xmp, false);
								updateWhitebalanceState(true);
							}
						}
					});
				}
			});
			
			ImageButton autoWb = (ImageButton) findViewById(R.id.xmpWhitebalanceAuto);
			autoWb.setOnClickListener(new onEditResetListener() {
				@Override
				public void onSetXMP(XMPInterface xmp) {
					// Average of the currently shown bitmap. If it is null, the white balance is
					// left unchanged.
					int[] colors = XMPRenderer.getAverage(mainImage.getBitmap());

					if (colors != null) {
						double[] awb = XMPRenderer.findWbValues(colors);

						// Same scaling as the JPEG picker: ×1000 for white balance and ×150 for
						// tint, truncated.
						xmp.setWhitebalance((int) (awb[0] * 1000), false);
						xmp.setTint((int) (awb[1] * 150), false);

						updateWhitebalanceSliders(xmp, false);
					}					
				}
			});

			ImageButton camWb = (ImageButton) findViewById(R.id.xmpWhitebalanceAsShot);
			camWb.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xmp) {
					xmp.resetWhitebalance(true);
					updateWhitebalanceSliders(xmp, true);
				}
			});
			
			View wbRaw = findViewById(R.id.whitebalanceRaw);
			View wbJpeg = findViewById(R.id.whitebalanceJpg);
			// Shows the ready panel and hides the loading one whenever the full editor is built.
			findViewById(R.id.whitebalanceReady).setVisibility(View.VISIBLE);
			findViewById(R.id.whitebalanceLoading).setVisibility(View.INVISIBLE);

			// Exactly one of the raw and JPEG white balance panels is visible, chosen by
			// hasRawWhitebalance.
			if (!xmp.hasRawWhitebalance()) {
				wbRaw.setVisibility(View.GONE);
				wbJpeg.setVisibility(View.VISIBLE);  					
			} else {
				wbRaw.setVisibility(View.VISIBLE);
				wbJpeg.setVisibility(View.GONE);
			}
			
			Spinner wbList = (Spinner) findViewById(R.id.xmpWhitebalanceList);
			// A null xmpIn puts the list back on entry 0, which the listener treats as no change.
			if (xmpIn == null) wbList.setSelection(0);

			wbList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					// Branches depend on list position. Reordering the list entries changes which
					// preset applies.
					if (pos == 1) { // As shot
						xmp.resetWhitebalance(true);
					} else if (pos == 2) { // Auto
						int[] colors = XMPRenderer.getAverage(mainImage.getBitmap());

						// If there is no average colour, the auto entry keeps the current values
						// but still refreshes below.
						if (colors != null) {
							int[] awb = xmp.getWhitebalanceRaw().rgbToValues(colors[0],
									colors[1], colors[2]);
							Log.d("auto wb", awb[0] + "," + awb[1]);
							xmp.setWhitebalance(awb[0], true);
							xmp.setTint(awb[1], true);
						}

					} else if (pos == 3) {
						xmp.setWhitebalance(5500, true);
						xmp.setTint(10, true);

					} else if (pos == 4) {
						xmp.setWhitebalance(6500, true);
						xmp.setTint(10, true);

					} else if (pos == 5) {
						xmp.setWhitebalance(7500, true);
						xmp.setTint(10, true);

					} else if (pos == 6) {
						xmp.setWhitebalance(2850, true);
						xmp.setTint(5, true);

					} else if (pos == 7) {
						xmp.setWhitebalance(4000, true);
						xmp.setTint(30, true);

					} else if (pos == 8) {
						xmp.setWhitebalance(5500, true);
						xmp.setTint(0, true);

					}

					// Position 0 changes nothing, so no refresh is done for it.
					if (pos != 0) {
						updateXMPView(xmp, true);
						updateWhitebalanceState(true);
						// Only the "As shot" entry passes true, like the as-shot button.
						updateWhitebalanceSliders(xmp, pos == 1);
					}
				}				

				public void onNothingSelected(AdapterView<?> arg0) { }
			});

			final ButtonSeekBar seekLuminance = (ButtonSeekBar) findViewById(R.id.xmpLuminance);
			setLuminance(xmp, seekLuminance);
			TextView tv17 = (TextView) findViewById(R.id.xmpLuminanceText);
			tv17.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.setLuminance(0);
					seekLuminance.setToDefault();
				}
			});

			final ButtonSeekBar seekColorNoise = (ButtonSeekBar) findViewById(R.id.xmpColorNoise);
			setColorNoise(xmp, seekColorNoise);
			TextView tv18 = (TextView) findViewById(R.id.xmpColorNoiseText);
			tv18.setOnClickListener(new onEditResetListener() {				
				@Override
				public void onSetXMP(XMPInterface xIn) {
					xIn.removeColorNoiseReduction();
					seekColorNoise.setToDefault();
				}
			});

			Spinner spinner = (Spinner) findViewById(R.id.xmpPreviewQuality);

			// Preview quality is read from the default shared preferences, falling back to
			// XMP_DEFAULT_PREVIEW_QUALITY.
			final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);			
			int previewQuality = p.getInt("xmpPreviewQuality", 
					XMP_DEFAULT_PREVIEW_QUALITY);
			spinner.setSelection(previewQuality);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					SharedPreferences.Editor e = p.edit();
					// The choice is persisted first, then applied to the running preview.
					e.putInt("xmpPreviewQuality", arg2);
					e.commit();

					setXMPPreviewQuality(arg2);
				}				

				@Override
				public void onNothingSelected(AdapterView<?> arg0) { }				
			});
		}
	}
	

}
