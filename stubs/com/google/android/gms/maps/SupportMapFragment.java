/*
 * Part of the stand-in for Google Maps (play-services-maps), which no registry serves. Nothing is
 * drawn: the map keeps what the app gives it, so a run can see the markers it computed.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	public GoogleMap getMap() {
		if (mMap == null)
			mMap = new GoogleMap(getActivity());
		return mMap;
	}
}
