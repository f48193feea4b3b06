/*
 * Shows upcoming events that have a non-zero position as coloured markers on a Google map, and
 * opens an event when its marker's info window is tapped. initMap gets the map once, applies the
 * layer and traffic settings read from shared preferences, and calls addMarkers. addMarkers
 * queries the events provider, rebuilds the markers and a bounds builder, then starts a
 * FindAllTask timer. That task polls each second on the UI thread until the own location is known,
 * then fits the camera to the bounds. The settings dialog writes back to the same preference keys
 * onCreate reads, and returning from the add or edit screens reloads the markers through
 * refreshMap.
 */
package net.norridex.organizer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.norridex.organizer.R;
import net.norridex.organizer.controllers.Tables;
import net.norridex.organizer.models.EventObject;
import net.norridex.organizer.utils.Consts;
import net.norridex.organizer.utils.GUI;

public class GeoActivity extends SherlockFragmentActivity implements Consts,
		GoogleMap.OnInfoWindowClickListener {

	private GoogleMap mMap;
	private SharedPreferences prefs;

	/**
	 * Index into R.array.layers_array; the default 1 picks the second entry, which setLayer then
	 * matches by its display text.
	 */
	private int mMapType = 1;
	private boolean mTraffic = false;
	/**
	 * Holds the points from the last addMarkers call; FindAllTask reads it and does nothing while
	 * it is still null.
	 */
	private LatLngBounds.Builder builder;
	protected FindAllTask mFindAllTask;
	/**
	 * Shared by addMarkers, the search item and FindAllTask; each place that schedules a new Timer
	 * cancels the previous one first, and onPause cancels it as well.
	 */
	protected Timer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_blue);
		setContentView(R.layout.activity_geo);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mMapType = prefs.getInt("prefs_map_type", 1);
		mTraffic = prefs.getBoolean("prefs_map_traffic", false);
		// onCreate and onResume both call initMap; once mMap is set, the later call does nothing,
		// so markers are not reloaded on every resume.
		initMap();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initMap();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mTimer != null)
			mTimer.cancel();
	}

	/**
	 * getMap can return null while the map is not ready, in which case mMap stays null and the
	 * next call tries again.
	 */
	private void initMap() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.geo_map_fragment)).getMap();
			if (mMap != null) {
				mMap.setMyLocationEnabled(true);
				setLayer(getResources().getStringArray(R.array.layers_array)[mMapType]);
				mMap.setTrafficEnabled(mTraffic);
				mMap.setOnInfoWindowClickListener(this);
				addMarkers();
			}
		}
	}

	/**
	 * Unlike initMap, this reapplies the settings and reloads the markers even when the map
	 * already exists, so changes made in the add or edit screen become visible.
	 */
	private void refreshMap() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.geo_map_fragment)).getMap();
		}
		if (mMap != null) {
			mMap.setMyLocationEnabled(true);
			setLayer(getResources().getStringArray(R.array.layers_array)[mMapType]);
			mMap.setTrafficEnabled(mTraffic);
			mMap.setOnInfoWindowClickListener(this);
			addMarkers();
		}
	}

	/**
	 * Picks a map type by comparing a layers_array label with localized strings; a label matching
	 * none of them is only logged and leaves the current type unchanged. mMap must be non-null.
	 */
	private void setLayer(String layerName) {
		if (layerName.equals(getString(R.string.none))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
		} else if (layerName.equals(getString(R.string.normal))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if (layerName.equals(getString(R.string.satellite))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else if (layerName.equals(getString(R.string.terrain))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		} else if (layerName.equals(getString(R.string.hybrid))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else {
			Log.i("LDA", "Error setting layer with name " + layerName);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_geo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP removes the activities stacked above an existing MainActivity instead of
			// pushing another copy.
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.menu_geo_prefs:
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(getString(R.string.map_settings));
			View root = getLayoutInflater().inflate(R.layout.dialog_geo_prefs, null);

			final CheckBox chb = (CheckBox) root.findViewById(R.id.geo_prefs_traffic);
			chb.setChecked(mTraffic);
			final Spinner spinner = (Spinner) root.findViewById(R.id.geo_prefs_layers);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.layers_array));

			adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			spinner.setAdapter(adapter);
			spinner.setSelection(mMapType);

			adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The spinner position is saved as the index and the label at that index is
					// applied. For example, position 2 is stored as prefs_map_type=2, and on the
					// next onCreate entry 2 of layers_array is applied again.
					mMapType = spinner.getSelectedItemPosition();
					mTraffic = chb.isChecked();
					if (mMap != null) {
						mMap.setTrafficEnabled(mTraffic);
						setLayer((String) spinner.getItemAtPosition(mMapType));
					}
					SharedPreferences.Editor ed = prefs.edit();
					ed.putInt("prefs_map_type", mMapType);
					ed.putBoolean("prefs_map_traffic", mTraffic);
					ed.commit();
				}
			});
			adb.setView(root);
			adb.show();
			break;
		case R.id.menu_geo_search:
			// Replaces a poll still running and runs FindAllTask at once, then once per second until
			// the own location is known.
			if (mTimer != null)
				mTimer.cancel();
			mTimer = new Timer();
			mFindAllTask = new FindAllTask();
			mTimer.schedule(mFindAllTask, 0, 1000);
			break;
		case R.id.menu_geo_add:
			Intent addIntent = new Intent();
			addIntent.setClass(this, EventAddActivity.class);
			// Uses the day selected elsewhere as the default time of the new event; a RESULT_OK
			// reply with data then triggers refreshMap.
			addIntent.putExtra("request_time", GUI.getSelectedDay().getTimeInMillis());
			startActivityForResult(addIntent, REQUEST_ADD);
			break;
		}
		return true;
	}

	private void addMarkers() {
		if (mMap != null) {
			// Upcoming events, excluding statuses 1 and 5
			StringBuilder selection = new StringBuilder();
			// The clause embeds the current time in milliseconds; at time 1000 it reads "endtime >
			// 1000 AND status <> ... AND status <> ...".
			selection.append("endtime").append(" > ").append(
					Calendar.getInstance().getTimeInMillis());
			selection.append(" AND ").append("status").append(" <> ").append(EventObject.STATUS_1_COMPLETED);
			selection.append(" AND ").append("status").append(" <> ").append(EventObject.STATUS_5_COMPLETED_CHANGED);

			CursorLoader ql = new CursorLoader(this, Tables.Events.CONTENT_URI, null, selection.toString(), null, null);
			// loadInBackground is called directly, so the query runs synchronously on the caller's
			// thread, which is the UI thread for every caller in this class.
			Cursor mCursor = ql.loadInBackground();
			// Removes the old markers before re-adding them, so a reload does not duplicate them.
			mMap.clear();

			builder = new LatLngBounds.Builder();
			// Seeding the bounds with the own location, when known, makes the fitted camera cover
			// both the user and the markers.
			if (mMap.getMyLocation() != null)
				builder.include(new LatLng(
						mMap.getMyLocation().getLatitude(),
						mMap.getMyLocation().getLongitude()));

			for (int i = 0; i < mCursor.getCount(); i++) {
				mCursor.moveToPosition(i);
				int mId = mCursor.getInt(mCursor.getColumnIndex("_id"));
				String mTitle = mCursor.getString(mCursor.getColumnIndex("title"));
				float mLat = mCursor.getFloat(mCursor.getColumnIndex("placelat"));
				float mLng = mCursor.getFloat(mCursor.getColumnIndex("placelng"));
				int mPriority = mCursor.getInt(mCursor.getColumnIndex("priority"));
				// A coordinate of exactly 0 on either axis counts as no position, so that event
				// gets no marker and adds no point to the bounds.
				if (mLat != 0 && mLng != 0) {
					LatLng ll = new LatLng(mLat, mLng);
					builder.include(ll);
					MarkerOptions mo = new MarkerOptions().position(ll)
							.title(mTitle + " ").snippet(String.valueOf(mId));
					switch (mPriority) {
					case EventObject.PRIORITY_0_HIGH:
						mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
						break;
					case EventObject.PRIORITY_1_MEDIUM:
						mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
						break;
					case EventObject.PRIORITY_2_LOW:
						mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN));
						break;
					}
					mMap.addMarker(mo);
				}
			}

			if (mTimer != null)
				mTimer.cancel();
			mTimer = new Timer();
			mFindAllTask = new FindAllTask();
			// Polling starts one second later; if the location and builder are ready on the first
			// tick, the camera is fitted and the timer cancelled.
			mTimer.schedule(mFindAllTask, 1000, 1000);
			mCursor.close();
		}
	}

	// Waits for the own location, then zooms the camera to fit all markers
	private class FindAllTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					// Map calls go through runOnUiThread because the timer fires on its own
					// thread; cancelling before animating means the camera is fitted once.
					if (mMap.getMyLocation() != null && builder != null) {
						mTimer.cancel();
						try {
							// 25 is the padding in pixels kept between the bounds and the map
							// edges.
							mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 25));
						} catch (IllegalStateException e) {
							Toast.makeText(GeoActivity.this, getString(R.string.no_included_points), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				}
			});
		}

	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Intent intent = new Intent();
		intent.setClass(this, EventShowActivity.class);
		// Turns the snippet back into the event id; a RESULT_OK reply with data reloads the
		// markers.
		intent.putExtra("request_int", Integer.valueOf(marker.getSnippet()));
		startActivityForResult(intent, REQUEST_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Replies without data or with a non-OK code leave the map unchanged; both request codes
		// lead to the same reload.
		if (data != null && resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_ADD:
				refreshMap();
				break;
			case REQUEST_EDIT:
				refreshMap();
				break;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opens an analytics session that onStop closes; the logged name is the toString text
		// before '@', which with the default Object.toString is the class name.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent(this.toString().substring(0, this.toString().indexOf("@")));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
