/*
 * Robolectric tests of the two map screens: the overview map that marks events with places, and
 * the picker that places or shows one event's place. A helper seeds an event ending at a given
 * time with a priority and coordinates, and the overview map is reached through the intent the
 * main menu starts. The tests check which events get markers and their colours, and that map type
 * and traffic are saved to default preferences and reused by the picker. They also cover fitting
 * the camera to the places and the device's last known GPS fix, and tapping or dragging the
 * picker's marker, whose coordinates come back as float extras.
 */
package net.norridex.organizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import net.norridex.organizer.AppTestCase;
import net.norridex.organizer.R;
import net.norridex.organizer.controllers.Tables;

public class GeoActivityTest extends AppTestCase {

	/**
	 * Both map screens keep their map in a fragment with the same id, so one helper serves either.
	 */
	private static GoogleMap map(FragmentActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.geo_map_fragment)).getMap();
	}

	/**
	 * Seeds a meeting that starts one hour before end, with a reminder that never comes due.
	 * Priority and coordinates are then set on that row.
	 */
	private static int placedEvent(String title, long end, int status, int priority, double lat, double lng) {
		int id = insertEvent(title, 0, end - 3600000L, end, Long.MAX_VALUE, status);
		ContentValues cv = new ContentValues();
		cv.put("priority", priority);
		cv.put("placelat", lat);
		cv.put("placelng", lng);
		app().getContentResolver().update(Tables.Events.CONTENT_URI, cv, "_id = ?", new String[] { String.valueOf(id) });
		return id;
	}

	/**
	 * The map is opened through the main menu's map item, as a user would open it.
	 */
	private static GeoActivity openMap() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_main_map);
		return Robolectric.buildActivity(GeoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * Marker titles carry a trailing space after the event title. Returns null when no marker
	 * matches.
	 */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers())
			if (marker.getTitle().equals(title + " "))
				return marker;
		return null;
	}

	@Test
	public void theMapMarksEachUpcomingPlaceByPriorityAndOpensItsEvent() {
		long later = System.currentTimeMillis() + 86400000L;
		// Upcoming, status 2, priority 0, with a place: marked in red.
		int office = placedEvent("Офис", later, 2, 0, 55.75, 37.62);
		// Upcoming, status 6, priority 2: marked in cyan.
		int park = placedEvent("Парк", later, 6, 2, 55.73, 37.60);
		// Coordinates 0, 0 are expected to count as no place, so no marker.
		placedEvent("Без места", later, 2, 1, 0, 0);
		// Status 1 is expected to leave the event off the map.
		placedEvent("Завершено", later, 1, 1, 55.76, 37.61);
		// An end already past, with status 0: not marked.
		placedEvent("Прошло", System.currentTimeMillis() - 60000L, 0, 1, 55.77, 37.63);
		GeoActivity geo = openMap();

		GoogleMap map = map(geo);
		assertEquals(2, map.getMarkers().size());
		assertEquals(String.valueOf(office), marker(map, "Офис").getSnippet());
		assertEquals(BitmapDescriptorFactory.HUE_RED, marker(map, "Офис").getIcon().hue, 0);
		assertEquals(BitmapDescriptorFactory.HUE_CYAN, marker(map, "Парк").getIcon().hue, 0);
		assertEquals(55.73, marker(map, "Парк").getPosition().latitude, 1e-4);

		// Tapping a marker's info window opens the show screen for the event id in its snippet.
		map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map, "Парк"));
		Intent show = shadowOf(geo).getNextStartedActivity();
		assertEquals(EventShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(park, show.getIntExtra("request_int", 0));
	}

	@Test
	public void mapSettingsApplyAndStayForTheNextMap() {
		GeoActivity geo = openMap();
		// Without saved settings, the map opens in normal type.
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(geo).getMapType());
		shadowOf(geo).clickMenuItem(R.id.menu_geo_prefs);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.geo_prefs_layers)).setSelection(2);
		((CheckBox) dialog.findViewById(R.id.geo_prefs_traffic)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(geo).getMapType());
		assertTrue(map(geo).isTrafficEnabled());
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app()).getInt("prefs_map_type", 1));
		// A picker built without an intent still reads the same saved settings.
		GeoEventActivity place = Robolectric.buildActivity(GeoEventActivity.class).setup().get();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(place).getMapType());
		assertTrue(map(place).isTrafficEnabled());
	}

	/** The device's location fix, the host's part. */
	private static LatLng ownLocation(double lat, double lng) {
		// Sets the shadow location manager's last known GPS fix, and returns the same point for
		// later comparisons.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		return new LatLng(lat, lng);
	}

	@Test
	public void searchFitsTheCameraToEveryPlaceAndTheOwnLocation() throws Exception {
		long later = System.currentTimeMillis() + 86400000L;
		placedEvent("Офис", later, 2, 0, 55.75, 37.62);
		placedEvent("Парк", later, 2, 1, 55.80, 37.50);
		placedEvent("Склад", later, 2, 2, 55.70, 37.70);
		LatLng me = ownLocation(55.60, 37.40);
		final GeoActivity geo = openMap();
		shadowOf(geo).clickMenuItem(R.id.menu_geo_search);
		// The camera is fitted later, so the test waits for it.
		idleUntil(() -> map(geo).getCamera() != null);

		LatLngBounds bounds = map(geo).getCamera().bounds;
		// The own location plus the three markers make four points. Each has to fall inside the
		// bounds between southwest and northeast.
		List<LatLng> points = new ArrayList<LatLng>(List.of(me));
		for (Marker marker : map(geo).getMarkers())
			points.add(marker.getPosition());
		assertEquals(4, points.size());
		for (LatLng p : points)
			assertTrue(bounds.southwest.latitude <= p.latitude && p.latitude <= bounds.northeast.latitude
					&& bounds.southwest.longitude <= p.longitude && p.longitude <= bounds.northeast.longitude);
	}

	@Test
	public void aSearchBeforeTheOwnLocationFitsTheCameraOnceWhenItArrives() throws Exception {
		placedEvent("Офис", System.currentTimeMillis() + 86400000L, 2, 0, 55.75, 37.62);
		final GeoActivity geo = openMap();
		shadowOf(geo).clickMenuItem(R.id.menu_geo_search);
		// With no fix yet, a second passes and the camera stays unset.
		Thread.sleep(1100);
		idle();
		assertNull(map(geo).getCamera());
		ownLocation(55.60, 37.40);
		// Once a fix exists, the search fits the camera.
		idleUntil(() -> map(geo).getCamera() != null);
		// stands for the user moving the map: no poll is left to pull the camera back
		map(geo).animateCamera(null);
		// After two more seconds the camera is still unset, so the fit happened only once.
		Thread.sleep(2100);
		idle();
		assertNull(map(geo).getCamera());
	}

	@Test
	public void thePlacePickerWaitsForTheOwnLocationAndCentersOnIt() throws Exception {
		final GeoEventActivity geo = Robolectric.buildActivity(GeoEventActivity.class).setup().get();
		// The picker also waits for a fix before it moves the camera.
		Thread.sleep(1100);
		idle();
		assertNull(map(geo).getCamera());
		ownLocation(59.94, 30.31);
		idleUntil(() -> map(geo).getCamera() != null);
		// The camera target is expected on the fix itself, not on a fitted area.
		assertEquals(59.94, map(geo).getCamera().position.target.latitude, 1e-6);
		assertEquals(30.31, map(geo).getCamera().position.target.longitude, 1e-6);
	}

	@Test
	public void anEventAddedFromTheMapIsMarkedOnReturn() {
		GeoActivity geo = openMap();
		shadowOf(geo).clickMenuItem(R.id.menu_geo_add);
		Intent request = shadowOf(geo).getNextStartedActivity();
		assertEquals(EventAddActivity.class.getName(), request.getComponent().getClassName());
		// The event is inserted while the add screen is open, so it appears only if the map
		// reloads after the result.
		placedEvent("Новое место", System.currentTimeMillis() + 86400000L, 2, 1, 59.94, 30.31);
		shadowOf(geo).receiveResult(request, Activity.RESULT_OK, new Intent());
		// Priority 1 is marked in blue.
		assertEquals(BitmapDescriptorFactory.HUE_BLUE, marker(map(geo), "Новое место").getIcon().hue, 0);
	}

	@Test
	public void inEditModeATapPlacesTheMarkerAndADragMovesIt() {
		// "edit" true makes the marker placeable and draggable. Priority 0 is passed with it.
		Intent intent = new Intent(app(), GeoEventActivity.class).putExtra("edit", true).putExtra("priority", 0);
		GeoEventActivity geo = Robolectric.buildActivity(GeoEventActivity.class, intent).setup().get();
		GoogleMap map = map(geo);
		map.getOnMapClickListener().onMapClick(new LatLng(59.9391, 30.3159));
		Marker marker = map.getMarkers().get(0);
		assertTrue(marker.isDraggable());
		// The tap already writes the point into the result intent as float extras, so the 1e-4
		// tolerance covers float rounding.
		assertEquals(59.9391f, shadowOf(geo).getResultIntent().getFloatExtra("lat", 0), 1e-4);

		marker.setPosition(new LatLng(59.9357, 30.3260));
		// Ending a drag writes the marker's new point into the result.
		map.getOnMarkerDragListener().onMarkerDragEnd(marker);
		assertEquals(30.3260f, shadowOf(geo).getResultIntent().getFloatExtra("lng", 0), 1e-4);
		shadowOf(geo).clickMenuItem(R.id.menu_geo_event_save);
		// Save keeps the dragged point and sets RESULT_OK.
		assertEquals(59.9357f, shadowOf(geo).getResultIntent().getFloatExtra("lat", 0), 1e-4);
		assertEquals(Activity.RESULT_OK, shadowOf(geo).getResultCode());
	}
}
