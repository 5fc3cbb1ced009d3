// Stand-in for Google Play services Maps' com.google.android.gms.maps.GoogleMap.
// Play services cannot run here. This stand-in shows the markers it is given as a plain scrolling list,
// one row per marker with its icon and position; the background colour tells road from satellite.
// Clicking a row calls the marker-click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private ScrollView view;
	private LinearLayout list;
	private OnMarkerClickListener markerClickListener;

	GoogleMap(Context context) {
		view = new ScrollView(context);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		view.addView(list);
		setMapType(MAP_TYPE_NORMAL);
	}

	View getView() {
		return view;
	}

	public void setMapType(int type) {
		view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? 0xff2e3b2a : 0xffe8e4d8);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options.getPosition());

		Context context = view.getContext();
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		ImageView icon = new ImageView(context);
		icon.setImageBitmap(options.getIcon().getBitmap());
		row.addView(icon);
		TextView label = new TextView(context);
		LatLng pos = marker.getPosition();
		label.setText(pos.latitude + ", " + pos.longitude);
		label.setTextColor(Color.GRAY);
		label.setPadding(16, 0, 16, 0);
		row.addView(label);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickListener != null)
					markerClickListener.onMarkerClick(marker);
			}
		});
		list.addView(row);
		return marker;
	}
}
