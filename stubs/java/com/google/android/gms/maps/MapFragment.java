// Stand-in for Google Play services Maps' com.google.android.gms.maps.MapFragment.
// Play services cannot run here. This stand-in is a plain framework Fragment (inflated from a <fragment>
// element) whose view is the stand-in GoogleMap: a list of the markers, not a drawn map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(inflater.getContext());
		return map.getView();
	}

	/**
	 * The map of this fragment; null until its view has been created (a fragment from a layout
	 * gets its view while the layout is inflated).
	 */
	public GoogleMap getMap() {
		return map;
	}
}
