/*
 * Stand-in for the AMap map SDK's SupportMapFragment (the map SDK is a renderer): a support
 * Fragment whose view is a blank placeholder for the map. A tap on it is a map click at the
 * camera's target.
 */
package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final AMap map = new AMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = new View(getActivity());
		v.setBackgroundColor(0xFFE8E4D8);
		return v;
	}

	/** The fragment's view (the placeholder, or the frame the support library wraps it in) takes the taps. */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				map.click();
			}
		});
	}

	public AMap getMap() {
		return map;
	}
}
