/*
 * Part of the stand-in for Google Maps (play-services-maps), which no registry serves. Nothing is
 * drawn: the map keeps what the app gives it, so a run can see the markers it computed. The own
 * location is the device's last known fix.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Records what the app sets instead of drawing a map: markers, map type, flags, the last camera
 * update and the listeners, all read back through getters such as getMarkers and getCamera, which
 * the public GoogleMap lacks. animateCamera only stores its update, whereas the library moves the
 * camera.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	private final Context mContext;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mTraffic;
	private boolean mMyLocation;
	private CameraUpdate mCamera;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private OnMapClickListener mMapClickListener;
	private OnMarkerDragListener mMarkerDragListener;

	GoogleMap(Context context) {
		mContext = context.getApplicationContext();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public void clear() {
		mMarkers.clear();
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		mTraffic = enabled;
	}

	public boolean isTrafficEnabled() {
		return mTraffic;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocation = enabled;
	}

	/**
	 * While my-location is on, the device's last known location (GPS, else network), as a map
	 * shows it; else null.
	 */
	public Location getMyLocation() {
		if (!mMyLocation)
			return null;
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public void animateCamera(CameraUpdate update) {
		mCamera = update;
	}

	public CameraUpdate getCamera() {
		return mCamera;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return mInfoWindowClickListener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return mMapClickListener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mMarkerDragListener = listener;
	}

	public OnMarkerDragListener getOnMarkerDragListener() {
		return mMarkerDragListener;
	}
}
