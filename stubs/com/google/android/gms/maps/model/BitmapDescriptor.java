/*
 * Part of the stand-in for Google Maps (play-services-maps), which no registry serves. Nothing is
 * drawn: the map keeps what the app gives it, so a run can see the markers it computed.
 */
package com.google.android.gms.maps.model;

/**
 * A default marker icon of the given hue.
 */
public final class BitmapDescriptor {

	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
