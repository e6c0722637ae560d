// Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Maps Android API v2
// (Google Play services), which no registry serves in its v2 form.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A support-library fragment whose view is an empty frame standing for the map. getMap() returns
 * the GoogleMap of the current view, or null while the fragment has no view.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(this);
		return new FrameLayout(getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (map != null) {
			map.destroy();
			map = null;
		}
	}

	public final GoogleMap getMap() {
		return map;
	}
}
