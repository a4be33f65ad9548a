// Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Maps v2 (not served, not
// rebuilt): a support-v4 Fragment whose view is the GoogleMap's view; getMap() never returns null.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public final GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap(getActivity());
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = getMap().getView();
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		if (map != null) {
			map.stopMyLocation();
		}
		super.onDestroy();
	}
}
