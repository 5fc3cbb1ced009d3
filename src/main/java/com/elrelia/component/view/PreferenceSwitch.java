package com.elrelia.component.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

import com.jalmefen.photomate2.R;

/**
 * A preference row with a switch that stores a boolean under its key. A click toggles the value,
 * stores it and then tells the change listener, whatever the listener returns.
 */
public class PreferenceSwitch extends Preference {

	public PreferenceSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.switch_preference);
	}

	/** The stored value, read from this preference's own shared preferences. */
	public boolean getValue(boolean defaultValue) {
		return getPersistedBoolean(defaultValue);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		Switch s = (Switch) view.findViewById(R.id.switchPreference);
		s.setChecked(getValue(false));
	}

	@Override
	protected void onClick() {
		boolean value = !getValue(false);
		persistBoolean(value);
		callChangeListener(value);
		notifyChanged();
	}
}
