package com.elrelia.pictureinfo.activity;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.EyeDetection;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.view.AddLayerButton;
import com.elrelia.component.view.ButtonSeekBar;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.modules.EditableLayer;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.layers.XMPAdjustment;
import com.elrelia.component.xmp.layers.XMPBrushAdjustment;
import com.elrelia.component.xmp.layers.XMPLocalAdjustment;
import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;
import com.elrelia.component.xmp.renderer.XMPRenderer;
import com.elrelia.lensfun.LensFunDB;
import com.elrelia.lensfun.LensInfo;
import com.jalmefen.photomate2.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Develop extends PhotoMateActivity {

	private Context context;
	protected BitmapGroup currentBitmapGroup;
	private ExtendedFile currentFile;
	private XMPInterface currentXMP;
	private EditableLayer editableLayer;
	private int exposureSetting;
	private ListView list;
	private ExtendedImageView mainImage;
	private SharedPreferences preferences;
	private int mode = 1;
	private View.OnLongClickListener orderViewsClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			ViewGroup parent = (ViewGroup) v.getParent();
			// The drag moves the whole panel, which is the parent of the long-pressed handle, not
			// the handle itself.
			currentDragged = (View) v.getParent();
			v.startDrag(null, new View.DragShadowBuilder(v), null, 0);
			return true;
		}
	};



	/**
	 * Operation run on each XMP passed in by forAllSelectedFiles.
	 */
	private abstract static class XMPCallback {
		public abstract void runOperation(XMPInterface xmp);
	}


	private void setLensProfile(XMPInterface xmp) {
		CheckBox lensProfile = (CheckBox) findViewById(R.id.xmpLensProfile);
		// Checked only when a profile exists and is switched on; without a profile the box cannot
		// be changed.
		lensProfile.setChecked(xmp.getUseLensProfile() && xmp.hasLensProfile());
		lensProfile.setEnabled(xmp.hasLensProfile());


		TextView lensInfo = (TextView) findViewById(R.id.xmpLensProfileInfo);
		if (xmp.hasLensProfile()) {
			lensInfo.setText(R.string.xmpLensProfileFound);
		} else {
			lensInfo.setText(R.string.xmpLensProfileNotFound);
		}
	}

	private void setSharpness(final XMPInterface xmp, ButtonSeekBar seekSharpness) {
		seekSharpness.reset();
		seekSharpness.setMax(150);
		seekSharpness.setBackgroundGradient(ButtonSeekBar.GRADIENT_LOW_TO_HIGH_CONTRAST);
		seekSharpness.setDefaultValue(xmp.getSharpnessDefaultValue());
		seekSharpness.setCorrectValue(xmp.getSharpnessDefaultValue());
		seekSharpness.setProgress(xmp.getSharpness());
		seekSharpness.setOnSeekBarChangeListener(new onEditListener(0) {
			@Override
			public void onSetXMP(int progress, XMPInterface xIn) {
				xIn.setSharpness(progress);
			}
		});
	}

	private void setColorNoise(final XMPInterface xmp, ButtonSeekBar seekColorNoise) {
		seekColorNoise.reset();
		seekColorNoise.setMax(200);
		seekColorNoise.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
		seekColorNoise.setDefaultValue(xmp.getColorNoiseDefaultValue());
		seekColorNoise.setCorrectValue(xmp.getColorNoiseDefaultValue());
		seekColorNoise.setProgress(xmp.getColorNoiseReduction());
		seekColorNoise.setValueFactor(2f);
		seekColorNoise.setOnSeekBarChangeListener(new onEditListener(0) {
			@Override
			public void onSetXMP(int progress, XMPInterface xIn) {
				xIn.setColorNoiseReduction(progress);
			}
		});
	}

	private void setLuminance(final XMPInterface xmp, ButtonSeekBar seekLuminance) {
		seekLuminance.reset();
		seekLuminance.setMax(200);
		seekLuminance.setBackgroundGradient(ButtonSeekBar.GRADIENT_DARK_TO_BRIGHT);
		seekLuminance.setDefaultValue(0);
		seekLuminance.setProgress(xmp.getLuminance());
		seekLuminance.setValueFactor(2f);
		seekLuminance.setOnSeekBarChangeListener(new onEditListener(0) {
			@Override
			public void onSetXMP(int progress, XMPInterface xIn) {
				xIn.setLuminance(progress);
			}
		});
	}

	private void setTint(final XMPInterface xmp, ButtonSeekBar seekTint) {
		seekTint.reset();
		seekTint.setMax(300);
		seekTint.setBackgroundGradient(ButtonSeekBar.GRADIENT_WHITEBALANCE_TINT);
		// tint is shown with an offset of 150 on the bar
		seekTint.setDefaultValue(xmp.getDefaultTint() + 150);
		seekTint.setCorrectValue(xmp.getDefaultTint());
		seekTint.setProgress(xmp.getTint() + 150);
		seekTint.setDrawCurrentValue(true);
		seekTint.setOnSeekBarChangeListener(new onEditListener() {
			@Override
			public void onSetXMP(int progress, XMPInterface xIn) {
				// The bar runs from 0 to 300, which maps to tint -150 to +150; for example,
				// progress 100 sets tint -50.
				xIn.setTint(progress - 150, currentXMP.hasRawWhitebalance());
				updateWhitebalanceState(true);
			}
		});
	}


	private void setWhitebalance(final XMPInterface xmp, ButtonSeekBar seekWhitebalance) {
		seekWhitebalance.reset();
		// max is same for converted and uncoverted whitebalance
		seekWhitebalance.setMax(2000);
		seekWhitebalance.setBackgroundGradient(ButtonSeekBar.GRADIENT_WHITEBALANCE);
		if (xmp.hasRawWhitebalance()) {
			// show raw whitebalance
			seekWhitebalance.setDefaultValue(tempToBarWhitebalance(xmp.getDefaultWhitebalance()));
			seekWhitebalance.setProgress(tempToBarWhitebalance(xmp.getWhitebalance()));
			seekWhitebalance.setDrawCurrentValue(true);
			seekWhitebalance.setOnCurrentValueCalculator(new ButtonSeekBar.OnCurrentValueCalculator() {

				@Override
				public String getCurrentValue(int progress) {
					// In raw mode the label shows the temperature in Kelvin, converted back from
					// the bar position.
					return barWhitebalanceToTemp(progress) + "K";
				}
			});
		} else {
			// Without raw whitebalance, the bar runs from 0 to 2000 for values -1000 to +1000; for
			// example, progress 1250 stores 250.
			seekWhitebalance.setDefaultValue(xmp.getDefaultWhitebalance() + 1000);
			seekWhitebalance.setProgress(xmp.getWhitebalance() + 1000);
			seekWhitebalance.setDrawCurrentValue(true);
			seekWhitebalance.setOnCurrentValueCalculator(null);
		}
		seekWhitebalance.setOnSeekBarChangeListener(new onEditListener() {
			@Override
			public void onSetXMP(int progress, XMPInterface xIn) {

				// The mode is read from currentXMP when the edit happens, not from the xmp the bar
				// was set up with.
				if (currentXMP.hasRawWhitebalance()) {
					// set raw whitebalance
					xIn.setWhitebalance(barWhitebalanceToTemp(progress), true);
					updateWhitebalanceState(true);
				} else {
					// set converted whitebalance
					xIn.setWhitebalance(progress - 1000, false);
				}
			}
		});
		seekWhitebalance.setValueFactor(10f);
	}

	/** default panel order */
	private List<String> getDefaultPanelOrder() {
		// Panel names in this list must stay in the same order as the ids array in enableDragging,
		// because each panel is tagged with the name at the same index.
		return java.util.Arrays.asList("basics", "detail", "lens", "colors", "effects", "layers", "redEye", "curves");
	}

	/**
	 * Joins names with ";", for example [basics, detail] gives "basics;detail". An empty list
	 * gives "".
	 */
	private String convertPanelPreferences(List<String> names) {
		String str = "";
		for (String name : names) {
			if (!str.isEmpty()) {
				str += ";";
			}
			str += name;
		}
		return str;
	}

	/**
	 * Returns the stored order, then appends any default panel not yet stored. For example, a
	 * stored "detail;basics" yields detail, basics, lens, colors, effects, layers, redEye, curves.
	 */
	private List<String> getPanelPreferences() {
		String names = preferences.getString("developPanelOrder", convertPanelPreferences(getDefaultPanelOrder()));
		List<String> list = new ArrayList<String>(Arrays.asList(names.split(";")));
		// we need to add new items
		for (String def : getDefaultPanelOrder()) {
			if (!list.contains(def)) {
				list.add(def);
			}
		}
		return list;
	}

	/**
	 * Saves the panel order as it is now on screen, read from the tags of the children.
	 */
	private void setPanelPreferences() {
		ViewGroup g = (ViewGroup) findViewById(R.id.xmpPanels);
		List<String> panels = new ArrayList<String>();
		for (int i = 0; i < g.getChildCount(); i++) {
			panels.add((String) g.getChildAt(i).getTag());
		}
		String str = convertPanelPreferences(panels);
		SharedPreferences.Editor e = preferences.edit();
		e.putString("developPanelOrder", str);
		e.commit();
	}

	private void enableDragging() {

		// Drag containers in the same order as getDefaultPanelOrder(); a new panel needs an entry
		// in both lists.
		int[] ids = {
				R.id.xmpBasicsDrag,
				R.id.xmpDetailDrag,
				R.id.xmpLensDrag,
				R.id.xmpColorsDrag,
				R.id.xmpEffectsDrag,
				R.id.xmpLayersDrag,
				R.id.xmpRedEyeDrag,
				R.id.xmpCurvesDrag,
		};
		List<String> names = getDefaultPanelOrder();

		Map<String, View> views = new HashMap<String, View>();
		ViewGroup parent = null;
		int i = 0;
		for (int id : ids) {
			ViewGroup g = (ViewGroup) findViewById(id);
			// Child 0 is the drag handle; a long press on it starts the reorder.
			g.getChildAt(0).setOnLongClickListener(orderViewsClickListener);
			g.setOnDragListener(orderViewsListener);

			LayoutTransition trans = new LayoutTransition();

			// Hiding views is not animated. If this call throws, the transition keeps all its
			// default types.
			try {
				trans.disableTransitionType(LayoutTransition.DISAPPEARING);
			} catch (Throwable e) {
			}
			g.setLayoutTransition(trans);
			// The tag is the name that setPanelPreferences stores, so it must match the names used
			// by getPanelPreferences.
			g.setTag(names.get(i));

			parent = (ViewGroup) g.getParent();
			i++;
			views.put(names.get(i - 1), g);
		}
		// All panels share one parent. They are removed and added again in the saved order; each
		// default name comes back from getPanelPreferences, so no panel is left out.
		parent.removeAllViews();

		for (String name : getPanelPreferences()) {
			View view = views.get(name);
			// Stored names with no matching panel are skipped.
			if (view != null) {
				parent.addView(view);
			}
		}
	}

	private void updateRedEyeStatus() {
		TextView tv = (TextView) findViewById(R.id.xmpRedEyeStatus);
		// Four floats are stored per eye, so 8 values count as 2 eyes.
		float[] pos = currentXMP.getRedEyePositions();
		int count = 0;
		if (pos != null) {
			count += pos.length / 4;
		}
		tv.setText(getString(R.string.xmpRedEyeStatus).replace("%1", "" + count));
		// Reset is offered only when eyes are stored, and auto detection only when none are
		// stored.
		findViewById(R.id.xmpRedEyeReset).setEnabled(count > 0);
		findViewById(R.id.xmpAutoRedEye).setEnabled(!(count > 0));

	}

	/**
	 * Detects the eyes in a background thread and stores their positions in the xmp.
	 */
	protected void autoRedEyeReduction() {
		Log.d("redEye", "auto correct");
		// Runs only with a loaded, valid bitmap. Detection runs off the UI thread, and view
		// updates are posted back to it. The dialog cannot be cancelled by the user.
		if ((currentBitmapGroup != null) && currentBitmapGroup.isValid()) {
			final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.xmpRedEyeDetect), getString(R.string.xmpRedEyeDetectInfo), true, false);
			(new Thread() {
				public void run() {
					final ArrayList<RectF> eyes = EyeDetection.findEyes(currentBitmapGroup.getBitmap());
					currentXMP.setRedEyePositions(eyes);
					runOnUiThread(new Runnable() {
						public void run() {
							updateXMPView(currentXMP, true);
							updateRedEyeStatus();
							dialog.cancel();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Preview mode is defined by the preview group being visible.
	 */
	private boolean isPreviewMode() {
		return findViewById(R.id.xmpPreviewGroup).getVisibility() == View.VISIBLE;
	}

	/**
	 * Decodes and renders the full image with the current XMP off the UI thread, then shows the
	 * result in preview mode.
	 */
	protected void generateRawPreview() {
		final ProgressDialog d = new ProgressDialog(this);
		d.setTitle(R.string.xmpShowPreview);
		d.setMessage(getString(R.string.xmpShowPreviewInfo));
		d.setCancelable(false);
		d.setIndeterminate(true);
		d.show();
		new Thread() {
			@Override
			public void run() {
				BitmapGroup bg = Decoder.decodeAndRotateImageWithRaw(Develop.this, currentFile, Decoder.SOURCE_DEVELOP, true, currentXMP);
				try {
					final Bitmap b = XMPRenderer.renderXMP(Develop.this, currentXMP, bg, exposureSetting, null, null);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showPreview(b);
							try {
								d.cancel();
							} catch (Throwable e) {
							}
						}
					});
				} catch (Throwable t) {
					t.printStackTrace();
					Toast.makeText(context, R.string.outOfMemory, Toast.LENGTH_LONG).show();
				}
			}
		}.start();
	}

	private void showPreview(Bitmap b) {
		mainImage.setImageBitmap(b);
		// The bitmap already has the XMP rendered into it, so the view gets no XMP to apply again.
		mainImage.setXMP(null);
		findViewById(R.id.xmpEditGroup).setVisibility(View.GONE);
		findViewById(R.id.xmpPreviewGroup).setVisibility(View.VISIBLE);
		findViewById(R.id.xmpClosePreview).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closePreview();
			}
		});
	}

	private void closePreview() {
		// Restores the edit view only when a preview is showing; otherwise nothing changes.
		if (isPreviewMode()) {
			// return
			findViewById(R.id.xmpEditGroup).setVisibility(View.VISIBLE);
			findViewById(R.id.xmpPreviewGroup).setVisibility(View.GONE);
			mainImage.setImageBitmapGroup(currentBitmapGroup, false);
			mainImage.setXMP(new XMPRenderValueConverter(currentXMP, true));
		}
	}

	protected void chooseLens() {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.chooseLens);

		LensFunDB lensFunDb = new LensFunDB(context);
		String [] lenses = lensFunDb.getLenses();
		final Set<String> userLenses = preferences.getStringSet("selectedLenses", new HashSet<String>());
		// When the user has picked lenses, only those are listed, in the set's iteration order, in
		// place of the full database list.
		if (userLenses.size() > 0) {
			lenses = new String[userLenses.size()];
			Iterator<String> it = userLenses.iterator();
			for (int i=0; i<lenses.length; i++) {
				lenses[i] = it.next();
			}
		}
		// -1 leaves no item checked when the current lens model is unknown or not in the list.
		int pos = -1;
		String model = null;
		try {
			// may be null
			model = currentXMP.getLens().getModel();
		} catch (Exception e) {
		}
		if (model != null) {
			for (int i = 0; i < lenses.length; i++) {
				if (lenses[i].equals(model)) {
					pos = i;
					break;
				}
			}
		}
		b.setNegativeButton(R.string.cancel, null);
		b.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty name clears the lens profile on the current file and on every selected
				// file.
				currentXMP.setLensProfileName("");
				updateXMPView(currentXMP, true);
				forAllSelectedFiles(new XMPCallback() {
					@Override
					public void runOperation(XMPInterface xmp) {
						xmp.setLensProfileName("");
					}
				});
			}
		});

		final String[] ss = lenses;
		b.setSingleChoiceItems(lenses, pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				// A false result means the profile does not fit this image; the dialog stays open
				// and the user is told.
				if (currentXMP.setLensProfileName(ss[which])) {
					dialog.cancel();
					currentXMP.setUseLensProfile(true);
					updateXMPView(currentXMP, true);
					setLensProfile(currentXMP);

					forAllSelectedFiles(new XMPCallback() {
						@Override
						public void runOperation(XMPInterface xmp) {
							xmp.setLensProfileName(ss[which]);
						}
					});
				} else {
					lensProfileNotCompatible(ss[which]);
                }
            }
		});
		b.show();
	}

	protected void lensProfileNotCompatible(String lens) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.lensNotCompatible);
		b.setMessage(getString(R.string.lensNotCompatibleInfo).replace("%1", lens));
		b.setPositiveButton(R.string.ok, null);
		b.setCancelable(true);
		b.show();
	}


	protected void setLensStatus(boolean profileActive) {
		LensInfo lens = currentXMP.getLensInfo();

		// For distortion, CA and vignetting, exactly one group is shown each time: the profile
		// group if the active profile covers it, otherwise the manual group.
		if (profileActive && (lens != null)) {
			findViewById(R.id.xmpLensDistortionGroup).setVisibility(lens.hasDistortion() ? View.GONE : View.VISIBLE);
			findViewById(R.id.xmpLensProfileDistortionGroup).setVisibility(lens.hasDistortion() ? View.VISIBLE : View.GONE);
			findViewById(R.id.xmpLensCaGroup).setVisibility(lens.hasCa() ? View.GONE : View.VISIBLE);
			findViewById(R.id.xmpLensProfileCaGroup).setVisibility(lens.hasCa() ? View.VISIBLE : View.GONE);
			findViewById(R.id.xmpLensVignetteGroup).setVisibility(lens.hasVignetting() ? View.GONE : View.VISIBLE);
			findViewById(R.id.xmpLensProfileVignettingGroup).setVisibility(lens.hasVignetting() ? View.VISIBLE : View.GONE);
		} else {
			// show all fix settings if no profile is active
			findViewById(R.id.xmpLensDistortionGroup).setVisibility(View.VISIBLE);
			findViewById(R.id.xmpLensCaGroup).setVisibility(View.VISIBLE);
			findViewById(R.id.xmpLensVignetteGroup).setVisibility(View.VISIBLE);
			findViewById(R.id.xmpLensProfileDistortionGroup).setVisibility(View.GONE);
			findViewById(R.id.xmpLensProfileCaGroup).setVisibility(View.GONE);
			findViewById(R.id.xmpLensProfileVignettingGroup).setVisibility(View.GONE);
		}
	}

	private void showLayers(final XMPInterface xmp, boolean updatePreview, XMPLocalAdjustment current) {
		if (updatePreview) {
			updateXMPView(xmp, true);
		}
		final List<XMPLocalAdjustment> layerList = xmp.getLayers();
		disableLayerEditing();
		AddLayerButton add = (AddLayerButton) findViewById(R.id.xmpAddLayer);
		add.setLayerAddListener(new AddLayerButton.OnAddLayer() {

			@Override
			public void onAddLayer(int type) {
				// gradient
				if (type == 0) {
					addGradient();
				}
				// circular gradient
				if (type == 1) {
					addCircularGradient();
				}
				// brush
				if (type == 2) {
					addBrush(false);
				}
				// lasso
				if (type == 3) {
					addLasso();
				}
				// threshold
				if (type == 4) {
					addThreshold();
				}
			}
		});
		// copy to layer edit button
		final View edit = findViewById(R.id.xmpEditLayer);
		add.copyLayout(edit);
		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// edit layer
				addBrush(true);
			}
		});

		final Spinner layers = (Spinner) findViewById(R.id.xmpLayersList);
		// The listener is cleared before the adapters are replaced, so rebuilding the list does
		// not fire a selection.
		layers.setOnItemSelectedListener(null);
		final View delete = findViewById(R.id.xmpDeleteLayer);
		FrameLayout layout = (FrameLayout) findViewById(R.id.xmpLayerSettings);
		layout.removeAllViews();
		delete.setEnabled(false);
		layers.setEnabled(false);
		edit.setEnabled(false);

		// initial list without layers
		String[] noEntries = { getString(R.string.xmpNoLayers) };
		layers.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, noEntries));

		if (layerList.size() != 0) {
			layers.setEnabled(true);
			delete.setEnabled(true);
			String[] entries = new String[layerList.size()];
			int j = 1;
			for (int i = 0; i < layerList.size(); i++) {
				// Names are numbered within each run of adjacent layers of the same type. For
				// example, gradient, gradient, brush, gradient gives 1, 2, 1, 1. getGuiName is an
				// int resource id, so != compares values.
				if ((i > 0) && (layerList.get(i - 1).getGuiName() != layerList.get(i).getGuiName())) {
					j = 1;
				}
				entries[i] = getString(layerList.get(i).getGuiName()) + " " + j;
				j++;
			}
			layers.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, entries));


			// If no layer equals current, the spinner keeps its default first entry.
			for (int i = 0; i < layerList.size(); i++) {
				if (layerList.get(i).equals(current)) {
					layers.setSelection(i);
				}
			}

			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is cleared before the layer is removed. The list is then
					// rebuilt with no layer preselected and the preview refreshed.
					layers.setOnItemSelectedListener(null);
					layerList.get(layers.getSelectedItemPosition()).remove();
					showLayers(xmp, true, null);
				}
			});

			layers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// show layer adjustment
					showLayerAdjustments(layerList.get(position));

					// Only brush layers can be edited further.
					if (layerList.get(position) instanceof XMPBrushAdjustment) {
						// edit can be used
						edit.setEnabled(true);
					} else {
						edit.setEnabled(false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
	}

	private void disableLayerEditing() {
		editableLayer.setVisibility(View.INVISIBLE);
	}

	private boolean isAutoSyncEnabled() {
		// Mode 1 always syncs; other modes follow the preference, which defaults to true.
		if (mode != 1) {
			return preferences.getBoolean("xmpAutoSync", true);
		}
		return true;
	}


	protected void showAdjustments(XMPAdjustment adjustment, ViewGroup layout) {
		// A null adjustment leaves the current layout untouched.
		if (adjustment != null) {
			View view = createBasicAdjustmentsView(adjustment);
			// add view
			layout.removeAllViews();
			layout.addView(view);
		}
	}

	protected void showLayerAdjustments(XMPLocalAdjustment layer) {
		showAdjustments(layer, (ViewGroup) findViewById(R.id.xmpLayerSettings));
	}

}
