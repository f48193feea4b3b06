/*
 * Part of the stand-in for Google Maps (play-services-maps), which no registry serves. Nothing is
 * drawn: the map keeps what the app gives it, so a run can see the markers it computed.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Either a position to move to or bounds to fit, with their padding in pixels.
 */
public final class CameraUpdate {

	public final CameraPosition position;
	public final LatLngBounds bounds;
	public final int padding;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
		this.position = position;
		this.bounds = bounds;
		this.padding = padding;
	}
}
