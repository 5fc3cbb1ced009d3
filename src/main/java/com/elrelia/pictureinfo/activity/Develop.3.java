package com.elrelia.pictureinfo.activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.view.ButtonSeekBar;
import com.elrelia.component.view.modules.EditableLayer;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.layers.XMPAdjustment;
import com.elrelia.component.xmp.layers.XMPCircularAdjustment;
import com.elrelia.component.xmp.layers.XMPCloneSupport;
import com.elrelia.component.xmp.layers.XMPEditableSupport;
import com.elrelia.component.xmp.layers.XMPGenericAdjustments;
import com.elrelia.component.xmp.layers.XMPLocalAdjustment;
import com.elrelia.component.xmp.layers.XMPMatchModeSupport;
import com.elrelia.component.xmp.layers.XMPScaleFactorSupport;
import com.elrelia.component.xmp.layers.XMPSizeSupport;
import com.elrelia.component.xmp.layers.XMPSmoothnessSupport;
import com.elrelia.component.xmp.layers.XMPThresholdSupport;
import com.elrelia.component.xmp.renderer.XMPRenderer;
import com.jalmefen.photomate2.R;

public class Develop extends PhotoMateActivity {
	private Context context;
	private XMPInterface currentXMP;
	protected BitmapGroup currentBitmapGroup;
	private EditableLayer editableLayer;

	/**
	 * Applies a checked change to currentXMP first, refreshes the preview, then repeats the change
	 * on every selected file. Subclasses supply only the write itself in onSetXMP.
	 */
	private abstract class onEditCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		public onEditCheckedChangeListener() {
		}

		private void updateXMP(boolean isChecked) {
			onSetXMP(currentXMP, isChecked);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				final boolean isChecked) {
			updateXMP(isChecked);
			updateXMPView(currentXMP, true);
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
	 * Builds the adjustment panel for one layer. Every optional group starts hidden and is shown
	 * only when xmp implements the matching support interface. Each text label works as a reset:
	 * it writes the neutral value to the layer and returns its bar to the bar's default progress,
	 * so the two must stay in step.
	 */
	private View createBasicAdjustmentsView(final XMPGenericAdjustments xmp) {
		View view = getLayoutInflater().inflate(R.layout.xmp_basic_adjustments,
				null);
		disableLayerEditing();
		final View size = view.findViewById(R.id.xmpLayerSizeGroup);
		size.setVisibility(View.GONE);
		final CheckBox edit = (CheckBox) view.findViewById(R.id.xmpLayerEdit);
		edit.setVisibility(View.GONE);

		// Layers that are not XMPInterface get a background from the theme's styleColors. Index 2
		// falls back to 0 when the attribute is missing. The TypedArray must be recycled after
		// use.
		if (!(xmp instanceof XMPInterface)) {
			TypedArray styledAttributes = getTheme().obtainStyledAttributes(
					R.styleable.styleColors);

			view.setBackgroundColor(styledAttributes.getColor(2, 0));
			styledAttributes.recycle();
		}
		if (xmp instanceof XMPEditableSupport) {
			edit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					// Unchecking only hides the editable layer and leaves its last XMP attached.
					// Checking always attaches this layer first, so the overlay never edits a
					// stale one.
					if (isChecked)
						editableLayer.setXMP((XMPEditableSupport) xmp);
					editableLayer.setVisibility(isChecked ? View.VISIBLE
							: View.INVISIBLE);
				}
			});
			edit.setVisibility(View.VISIBLE);
		}
		if (xmp instanceof XMPSizeSupport) {
			size.setVisibility(View.VISIBLE);
			final ButtonSeekBar seekSize = (ButtonSeekBar) view
					.findViewById(R.id.xmpLayerSize);
			seekSize.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			// Size is stored directly as progress, so the reset value of 50 matches the default
			// value of 50.
			seekSize.setDefaultValue(50);
			seekSize.setCorrectValue(50);
			final TextView tv = (TextView) view
					.findViewById(R.id.xmpLayerSizeText);
			tv.setOnClickListener(new onEditResetListener(xmp) {

				@Override
				public void onSetXMP(XMPGenericAdjustments xmp) {
					((XMPSizeSupport) xmp).setSize(50);
					seekSize.setToDefault();
				}
			});

			seekSize.setLivePreviewAdjustment(xmp);
			seekSize.setProgress(((XMPSizeSupport) xmp).getSize());
			seekSize.setOnSeekBarChangeListener(new onEditListener(xmp) {

				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					((XMPSizeSupport) xmp).setSize(progress);
				}
			});

		}
		// This uses the same seek bar and label as the size group above. If a layer implemented
		// both interfaces, the setup here would replace the size listeners.
		if (xmp instanceof XMPScaleFactorSupport) {
			size.setVisibility(View.VISIBLE);
			final ButtonSeekBar seekSize = (ButtonSeekBar) view
					.findViewById(R.id.xmpLayerSize);
			seekSize.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekSize.setDefaultValue(50);
			seekSize.setCorrectValue(100);
			final TextView tv = (TextView) view
					.findViewById(R.id.xmpLayerSizeText);
			tv.setOnClickListener(new onEditResetListener(xmp) {

				@Override
				public void onSetXMP(XMPGenericAdjustments xmp) {
					((XMPScaleFactorSupport) xmp).setScaleFactor(1f);
					seekSize.setToDefault();
				}
			});

			seekSize.setLivePreviewAdjustment(xmp);
			// Bar progress 0..100 maps to scale factor 0.5..1.5 through progress = (scale - 0.5) *
			// 100. A scale of 1.0 gives 50, which is the default value, and the listener below
			// reverses it with (progress + 50) / 100.
			int prog = (int) ((((XMPScaleFactorSupport) xmp).getScaleFactor() - .5f) * 100f);
			seekSize.setProgress(prog);
			seekSize.setOnSeekBarChangeListener(new onEditListener(xmp) {

				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					((XMPScaleFactorSupport) xmp)
							.setScaleFactor((progress + 50) / 100f);
				}
			});

		}
		final View rotation = view
				.findViewById(R.id.xmpLayerRotationGroup);
		// Invert and rotation start hidden. Rotation is shown only for XMPCircularAdjustment, and
		// invert only for XMPAdjustment.
		final CheckBox invert = (CheckBox) view.findViewById(R.id.xmpLayerInvert);
		invert.setVisibility(View.GONE);
		rotation.setVisibility(View.GONE);

		if (xmp instanceof XMPCircularAdjustment) {
			rotation.setVisibility(View.VISIBLE);
			final ButtonSeekBar seekRotation = (ButtonSeekBar) view.findViewById(R.id.xmpLayerRotation);
			seekRotation.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekRotation.setDefaultValue(90);
			final TextView tv = (TextView) view.findViewById(R.id.xmpLayerRotationText);
			tv.setOnClickListener(new onEditResetListener(xmp) {
				@Override
				public void onSetXMP(XMPGenericAdjustments xmp){
					((XMPCircularAdjustment)xmp).setAngle(0);
					seekRotation.setToDefault();
				}
			});

			// The bar stores the angle shifted by 90, so progress 90 means angle 0. That matches
			// the default value of 90 and the reset to setAngle(0). The listener subtracts the 90
			// again.
			seekRotation.setProgress(((XMPCircularAdjustment)xmp).getAngle() + 90);
			seekRotation.setOnSeekBarChangeListener(new onEditListener(xmp){
				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					((XMPCircularAdjustment)xmp).setAngle(progress - 90);
				}
			});
		}
		final View smoothness = view.findViewById(R.id.xmpLayerSmoothnessGroup);
		smoothness.setVisibility(View.GONE);
		if (xmp instanceof XMPSmoothnessSupport) {
			smoothness.setVisibility(View.VISIBLE);
			final ButtonSeekBar seekSmoothness = (ButtonSeekBar) view.findViewById(R.id.xmpLayerSmoothness);
			seekSmoothness.setBackgroundGradient(ButtonSeekBar.GRADIENT_HIGH_TO_LOW_CONTRAST);
			seekSmoothness.setDefaultValue(100);
			seekSmoothness.setCorrectValue(100);
			final TextView tv = (TextView) view.findViewById(R.id.xmpLayerSmoothnessText);
			tv.setOnClickListener(new onEditResetListener(xmp) {
				@Override
				public void onSetXMP(XMPGenericAdjustments xmp){
					((XMPSmoothnessSupport)xmp).setSmoothness(1);
					seekSmoothness.setToDefault();
				}
			});
			// Smoothness 0..1 is stored as progress 0..100. The reset to 1 gives 100, which is the
			// default.
			seekSmoothness.setProgress((int) (((XMPSmoothnessSupport)xmp).getSmoothness() * 100));
			seekSmoothness.setOnSeekBarChangeListener(new onEditListener(xmp){
				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					((XMPSmoothnessSupport)xmp).setSmoothness(progress / 100f);
				}
			});
		}
		final View threshold = view.findViewById(R.id.xmpLayerThresholdGroup);
		threshold.setVisibility(View.GONE);
		if (xmp instanceof XMPThresholdSupport) {
			threshold.setVisibility(View.VISIBLE);
			final ButtonSeekBar seekThreshold = (ButtonSeekBar) view.findViewById(R.id.xmpLayerThreshold);
			seekThreshold.setBackgroundGradient(ButtonSeekBar.GRADIENT_HIGH_TO_LOW_CONTRAST);
			seekThreshold.setDefaultValue(50);
			seekThreshold.setCorrectValue(50);
			final TextView tv = (TextView) view.findViewById(R.id.xmpLayerThresholdText);
			tv.setOnClickListener(new onEditResetListener(xmp) {
				@Override
				public void onSetXMP(XMPGenericAdjustments xmp){
					((XMPThresholdSupport)xmp).setThreshold(0.5f);
					seekThreshold.setToDefault();
				}
			});
			// Threshold 0..1 is stored as progress 0..100. The reset to 0.5 gives 50, which is the
			// default.
			seekThreshold.setProgress((int) (((XMPThresholdSupport)xmp).getThreshold() * 100));
			seekThreshold.setOnSeekBarChangeListener(new onEditListener(xmp){
				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					((XMPThresholdSupport)xmp).setThreshold(progress / 100f);
				}
			});
		}
		final View mode = view.findViewById(R.id.xmpLayerModeGroup);
		mode.setVisibility(View.GONE);
		// The match-mode group is tied to threshold support. Every layer implementing
		// XMPThresholdSupport must also implement XMPMatchModeSupport, or the cast below throws.
		if (xmp instanceof XMPThresholdSupport) {
			mode.setVisibility(View.VISIBLE);
			final RadioButton rbColor = (RadioButton)view.findViewById(R.id.xmpModeColor);
			final RadioButton rbLuminance = (RadioButton)view.findViewById(R.id.xmpModeLuminance);
			final RadioButton rbRGB = (RadioButton)view.findViewById(R.id.xmpModeRGB);
			final XMPMatchModeSupport matchMode = (XMPMatchModeSupport) xmp;
			// match modes: 0 = color, 1 = luminance, 2 = RGB
			final int value = matchMode.getMatchMode();
			rbColor.setChecked(value == 0);
			rbLuminance.setChecked(value == 1);
			rbRGB.setChecked(value == 2);
			rbColor.setOnCheckedChangeListener(new onEditCheckedChangeListener() {

				@Override
				public void onSetXMP(XMPInterface xmp, boolean isChecked) {
					// Only the newly checked button writes a mode. Unchecking a radio button fires
					// with isChecked false, and acting on it would overwrite the mode just set.
					if (isChecked) matchMode.setMatchMode(0);
				}
			});
			rbLuminance.setOnCheckedChangeListener(new onEditCheckedChangeListener() {

				@Override
				public void onSetXMP(XMPInterface xmp, boolean isChecked) {
					if (isChecked) matchMode.setMatchMode(1);
				}
			});
			rbRGB.setOnCheckedChangeListener(new onEditCheckedChangeListener() {

				@Override
				public void onSetXMP(XMPInterface xmp, boolean isChecked) {
					if (isChecked) matchMode.setMatchMode(2);
				}
			});
		}
		final View clone = view.findViewById(R.id.xmpLayerCloneGroup);
		clone.setVisibility(View.GONE);
		if (xmp instanceof XMPCloneSupport) {
			final XMPCloneSupport xmpClone = (XMPCloneSupport) xmp;
			clone.setVisibility(View.VISIBLE);
			final ButtonSeekBar seekCloneX = (ButtonSeekBar) view.findViewById(R.id.xmpLayerCloneX);
			seekCloneX.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekCloneX.setDefaultValue(10000);
			final TextView tv = (TextView) view.findViewById(R.id.xmpLayerCloneXText);
			tv.setOnClickListener(new onEditResetListener(xmp) {
				@Override
				public void onSetXMP(XMPGenericAdjustments xmp){
					xmpClone.setOffsetX(0);
					seekCloneX.setToDefault();
				}
			});
			// Offset maps to progress as offset * 20000 + 10000. An offset of 0 gives 10000, the
			// default, and an offset of 0.25 gives 15000. The listener reverses this with
			// (progress - 10000) / 20000. Any change here must also be made at the auto-clone
			// update below.
			seekCloneX.setProgress((int) ((xmpClone).getOffsetX()*20000)+10000);
			seekCloneX.setValueFactor(10000f);
			seekCloneX.setLivePreviewAdjustment(xmp);
			seekCloneX.setOnSeekBarChangeListener(new onEditListener(xmp){
				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					xmpClone.setOffsetX((progress-10000) / 20000f);
				}
			});
			final ButtonSeekBar seekCloneY = (ButtonSeekBar) view.findViewById(R.id.xmpLayerCloneY);
			seekCloneY.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_CENTER);
			seekCloneY.setDefaultValue(10000);
			final TextView tv1 = (TextView) view.findViewById(R.id.xmpLayerCloneYText);
			tv1.setOnClickListener(new onEditResetListener(xmp) {
				@Override
				public void onSetXMP(XMPGenericAdjustments xmp){
					xmpClone.setOffsetY(0);
					seekCloneY.setToDefault();
				}
			});
			seekCloneY.setProgress((int) ((xmpClone).getOffsetY()*20000)+10000);
			seekCloneY.setLivePreviewAdjustment(xmp);
			seekCloneY.setValueFactor(10000f);
			seekCloneY.setOnSeekBarChangeListener(new onEditListener(xmp){
				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					xmpClone.setOffsetY((progress-10000) / 20000f);
				}
			});

			final Button autoClone = (Button) view.findViewById(R.id.xmpLayerAutoClone);
			autoClone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final ProgressDialog pd = new ProgressDialog(context);
					pd.setTitle(R.string.autoCloneProcessing);
					pd.setMessage(getString(R.string.autoCloneProcessingInfo));
					// The dialog cannot be dismissed by the user, so both the success path and the
					// null path must cancel it, or the screen stays blocked.
					pd.setCancelable(false);
					pd.show();
					// Auto-clone detection runs off the UI thread so it does not block input while
					// the dialog is showing.
					new Thread(){
						@Override
						public void run(){
							float[] data = XMPRenderer.getAutoClone(xmp, currentBitmapGroup);
							// A null result leaves both offsets unchanged and only closes the
							// dialog.
							if (data != null){
								xmpClone.setOffsetX(data[0]);
								xmpClone.setOffsetY(data[1]);
								Log.d("auto offset", data[0]+" "+data[1]);
								seekCloneX.setProgress((int) ((xmpClone).getOffsetX()*20000)+10000);
								seekCloneY.setProgress((int) ((xmpClone).getOffsetY()*20000)+10000);
								// The preview refresh and the dialog dismissal touch views, so
								// they are posted to the UI thread.
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										updateXMPView(currentXMP, true);
										pd.cancel();
										
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pd.cancel();
									}
								});
							}
						}
					}.start();
				}
			});
		}
		final View curves = view.findViewById(R.id.xmpLayerCurves);
		final View opacity = view.findViewById(R.id.xmpLayerOpacityGroup);
		final View layerEffects = view.findViewById(R.id.xmpLayerEffectsGroup);
		final View sharpness = view.findViewById(R.id.xmpLayerSharpness);
		opacity.setVisibility(View.GONE);
		layerEffects.setVisibility(View.GONE);
		curves.setVisibility(View.GONE);
		sharpness.setVisibility(View.GONE);
		if (xmp instanceof XMPAdjustment) {
			sharpness.setVisibility(View.VISIBLE);
			layerEffects.setVisibility(View.VISIBLE);
			opacity.setVisibility(View.VISIBLE);
			invert.setVisibility(View.VISIBLE);
			curves.setVisibility(View.VISIBLE);
			curves.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showCurves(xmp);
				}
			});
			// The initial state is set before the listener is attached, so filling in the checkbox
			// does not write back to the layer or refresh the preview.
			invert.setChecked(xmp.isInverted());
			invert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					xmp.setInverted(isChecked);
					updateXMPView(currentXMP, true);
				}
			});

			final ButtonSeekBar seekSharpness = (ButtonSeekBar) view.findViewById(R.id.xmpLocalSharpness);
			seekSharpness.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekSharpness.setDefaultValue(150);
			final TextView tv = (TextView) view.findViewById(R.id.xmpLocalSharpnessText);
			tv.setOnClickListener(new onEditResetListener(xmp) {
				
				@Override
				public void onSetXMP(XMPGenericAdjustments xmp) {
					xmp.setSharpness(0);
					seekSharpness.setToDefault();
				}
			});
			// Sharpness is stored shifted by 150, so a sharpness of 0 gives progress 150, the
			// default. The listener subtracts 150 again.
			seekSharpness.setProgress(xmp.getSharpness()+150);
			seekSharpness.setOnSeekBarChangeListener(new onEditListener(xmp){
				@Override
				public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
					xmp.setSharpness(progress-150);
				}
			});
			
			final ButtonSeekBar seekOpacity = (ButtonSeekBar) view
					.findViewById(R.id.xmpLayerOpacity);
			seekOpacity
					.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
			seekOpacity.setDefaultValue(100);
			seekOpacity.setValueFactor(100);
			seekOpacity.setCorrectValue(100);
			// Hue, blur and the opacity listener are wired only for local adjustments. Hue and
			// blur are stored as raw progress with a default of 0.
			if (xmp instanceof XMPLocalAdjustment) {
				final XMPLocalAdjustment local = (XMPLocalAdjustment) xmp;
				final ButtonSeekBar seekHue = (ButtonSeekBar) view
						.findViewById(R.id.xmpLayerHue);
				seekHue.setBackgroundGradient(ButtonSeekBar.GRADIENT_HUE);
				seekHue.setDefaultValue(0);
				final TextView tv1 = (TextView) view.findViewById(R.id.xmpLayerHueText);
				tv1.setOnClickListener(new onEditResetListener(xmp) {
					
					@Override
					public void onSetXMP(XMPGenericAdjustments xmp) {
						local.setShiftHue(0);
						seekHue.setToDefault();
					}
				});
				seekHue.setProgress((local).getShiftHue());
				seekHue.setOnSeekBarChangeListener(new onEditListener(xmp) {
					
					@Override
					public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
						local.setShiftHue(progress);
						
					}
				});
				final ButtonSeekBar seekBlur = (ButtonSeekBar) view
						.findViewById(R.id.xmpLayerBlur);
				seekBlur.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
				seekBlur.setDefaultValue(0);
				final TextView tv2 = (TextView) view.findViewById(R.id.xmpLayerBlurText);
				tv2.setOnClickListener(new onEditResetListener(xmp) {
					
					@Override
					public void onSetXMP(XMPGenericAdjustments xmp) {
						local.setBlur(0);
						seekBlur.setToDefault();
					}
				});
				seekBlur.setProgress((local).getBlur());
				seekBlur.setOnSeekBarChangeListener(new onEditListener(xmp) {
					
					@Override
					public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
						local.setBlur(progress);
						
					}
				});
				final TextView tv3 = (TextView) view.findViewById(R.id.xmpLayerOpacityText);
				tv3.setOnClickListener(new onEditResetListener(xmp) {
					
					@Override
					public void onSetXMP(XMPGenericAdjustments xmp) {
						local.setCorrectionAmount(1f);
						seekOpacity.setToDefault();
					}
				});
				// Correction amount 1.0 is stored as progress 100, which matches the default and
				// correct value of 100. The listener divides by 100.
				seekOpacity.setProgress((int) (local.getCorrectionAmount()*100));
				seekOpacity.setOnSeekBarChangeListener(new onEditListener(xmp) {
					
					@Override
					public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
						local.setCorrectionAmount(progress/100f);
					}
				});
			}
		}
		final ButtonSeekBar seekColorize = (ButtonSeekBar) view
				.findViewById(R.id.xmpColorize);
		seekColorize
				.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
		final TextView tv = (TextView) view
				.findViewById(R.id.xmpColorizeText);
		tv.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setColorize(0);
				seekColorize.setToDefault();
				
			}
		});
		seekColorize.setDefaultValue(0);
		seekColorize.setProgress(xmp.getColorize());
		seekColorize.setOnSeekBarChangeListener(new onEditListener(xmp) {
			
			@Override
			public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
				xmp.setColorize(progress);
				
			}
			
		});

		final ButtonSeekBar seekColorizeHue = (ButtonSeekBar) view
				.findViewById(R.id.xmpColorizeHue);
		seekColorizeHue.setBackgroundGradient(ButtonSeekBar.GRADIENT_HUE);
		final TextView tv1 = (TextView) view.findViewById(R.id.xmpColorizeHueText);
		tv1.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setColorizeHue(0);
				seekColorizeHue.setToDefault();
				
			}
		});
		seekColorizeHue.setDefaultValue(0);
		// The colorize hue bar is linked to the colorize bar, so the two controls stay associated.
		seekColorizeHue.setParent(seekColorize, 0);
		seekColorizeHue.setProgress(xmp.getColorizeHue());
		seekColorizeHue.setOnSeekBarChangeListener(new onEditListener(xmp) {
			
			@Override
			public void onSetXMP(int progress, XMPGenericAdjustments xmp) {
				xmp.setColorizeHue(progress);
				
			}
		});

		final ButtonSeekBar seekLights = (ButtonSeekBar) view
				.findViewById(R.id.xmpLights);
		// The initial progress and listener for this bar come from setLights. This method adds
		// only the reset label. The same split applies to shadows, saturation, vibrance, clarity,
		// exposure and contrast below.
		setLights(xmp, seekLights);
		final TextView tv2 = (TextView) view.findViewById(R.id.xmpLightsText);
		tv2.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setLights(0);
				seekLights.setToDefault();
				
			}
		});

		final ButtonSeekBar seekShadows = (ButtonSeekBar) view
				.findViewById(R.id.xmpShadows);
		setShadows(xmp, seekShadows);
		final TextView tv3 = (TextView) view.findViewById(R.id.xmpShadowsText);
		tv3.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setShadows(0);
				seekShadows.setToDefault();
				
			}
		});

		final ButtonSeekBar seekSaturation = (ButtonSeekBar) view
				.findViewById(R.id.xmpSaturation);
		setSaturation(xmp, seekSaturation);
		final TextView tv4 = (TextView) view.findViewById(R.id.xmpSaturationText);
		tv4.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setSaturation(0);
				seekSaturation.setToDefault();
				
			}
		});

		final ButtonSeekBar seekVibrance = (ButtonSeekBar) view
				.findViewById(R.id.xmpVibrance);
		setVibrance(xmp, seekVibrance);
		final TextView tv5 = (TextView) view.findViewById(R.id.xmpVibranceText);
		tv5.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setVibrance(0);
				seekVibrance.setToDefault();
				
			}
		});

		final ButtonSeekBar seekClarity = (ButtonSeekBar) view
				.findViewById(R.id.xmpClarity);
		setClarity(xmp, seekClarity);
		final TextView tv6 = (TextView) view.findViewById(R.id.xmpClarityText);
		tv6.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setClarity(0);
				seekClarity.setToDefault();
				
			}
		});

		final ButtonSeekBar seekExposure = (ButtonSeekBar) view
				.findViewById(R.id.xmpExposure);
		setExposure(xmp, seekExposure);
		final TextView tv7 = (TextView) view.findViewById(R.id.xmpExposureText);
		tv7.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				// Exposure is reset with a float 0 while the other global values use int 0.
				xmp.setExposure(0f);
				seekExposure.setToDefault();
				
			}
		});

		final ButtonSeekBar seekContrast = (ButtonSeekBar) view
				.findViewById(R.id.xmpContrast);
		setContrast(xmp, seekContrast);
		final TextView tv8 = (TextView) view.findViewById(R.id.xmpContrastText);
		tv8.setOnClickListener(new onEditResetListener(xmp) {
			
			@Override
			public void onSetXMP(XMPGenericAdjustments xmp) {
				xmp.setContrast(0);
				seekContrast.setToDefault();
				
			}
		});


		return view;
	}
}
