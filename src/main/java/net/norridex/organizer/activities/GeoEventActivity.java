/*
 * Shows one event's position on a Google map and, when the caller allows editing, lets the user
 * set or move it and return the new coordinates. onCreate reads the layer and traffic preferences
 * and the intent extras (position, title, id, edit flag, priority), and initMap registers the map
 * listeners. onResume calls findCoords, which either draws the event marker and zooms to it or,
 * with no position, centres on the own location, polling with FindMeTask until that is known. Map
 * clicks and marker drags update mLat and mLng and at once set a RESULT_OK result carrying them.
 * The save item returns the current values, and the delete item returns zeros.
 */
package net.norridex.organizer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Timer;
import java.util.TimerTask;

import net.norridex.organizer.R;
import net.norridex.organizer.models.EventObject;
import net.norridex.organizer.utils.Consts;

public class GeoEventActivity extends SherlockFragmentActivity implements
		GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnInfoWindowClickListener, Consts {

	private GoogleMap mMap;
	private MarkerOptions mMarkerOptions;
	private SharedPreferences prefs;
	
	private Timer mTimer;
	private FindMeTask mFindMeTask;
	/**
	 * Map clicks move the position only while this is true, and findCoords makes the marker
	 * draggable only then; its value comes from the "edit" extra.
	 */
	private boolean canEdit = false;
	/**
	 * A 0 on either axis means no position; the delete item returns exactly this pair.
	 */
	private float mLat = 0, mLng = 0;
	private String mTitle;
	private long mId;
	/**
	 * Chooses the marker colour; priorities other than the three constants keep the default icon.
	 */
	private int priority = EventObject.PRIORITY_1_MEDIUM;
	private int mMapType = 1;
	private boolean mTraffic = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_blue);
		setContentView(R.layout.activity_geo);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mMapType = prefs.getInt("prefs_map_type", 1);
		mTraffic = prefs.getBoolean("prefs_map_traffic", false);
		
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Each key is read only if present, so a missing extra keeps the field's default
				// above.
				if (extras.containsKey("lat"))
					mLat = extras.getFloat("lat");
				if (extras.containsKey("lng"))
					mLng = extras.getFloat("lng");
				if (extras.containsKey("title"))
					mTitle = extras.getString("title");
				if (extras.containsKey("id"))
					mId = extras.getInt("id");
				if (extras.containsKey("edit"))
					canEdit = extras.getBoolean("edit");
				if (extras.containsKey("priority"))
					priority = extras.getInt("priority");
			}
		}
		initMap();
	}

	@Override
	public void onResume() {
		super.onResume();
		initMap();
		// findCoords runs on every resume and redraws the marker from mLat and mLng, so a point
		// picked before pausing is shown again.
		findCoords();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mTimer != null)
			mTimer.cancel();
	}

	public void findCoords() {
		if (mMap != null) {
			if (mLat != 0 && mLng != 0) {
				// Clearing first leaves the event's marker as the only one on the map.
				mMap.clear();

				mMarkerOptions = new MarkerOptions()
						.position(new LatLng(mLat, mLng))
						.title(mTitle + " ").snippet(String.valueOf(mId))
						.draggable(true);
				switch (priority) {
				case EventObject.PRIORITY_0_HIGH:
					mMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
					break;
				case EventObject.PRIORITY_1_MEDIUM:
					mMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
					break;
				case EventObject.PRIORITY_2_LOW:
					mMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN));
					break;
				}
				// Overrides the draggable(true) set above when the screen is read-only.
				if (!canEdit)
					mMarkerOptions.draggable(false);
				mMap.addMarker(mMarkerOptions);
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
											.target(new LatLng(mLat, mLng))
											.zoom(15)
											.build()));
			} else {
				if (mMap.getMyLocation() != null) {
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
												.target(new LatLng(mMap.getMyLocation().getLatitude(),
																		mMap.getMyLocation().getLongitude()))
												.zoom(15)
												.build()));
				} else {
					// With no known location, polling starts after one second and repeats each
					// second; FindMeTask cancels the timer once a location arrives, and onPause
					// cancels it too.
					mTimer = new Timer();
					mFindMeTask = new FindMeTask();
					mTimer.schedule(mFindMeTask, 1000, 1000);
				}
			}
		}
	}
	
	// Waits for the own location, then centers the camera on it
	private class FindMeTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					// Runs through runOnUiThread because the timer fires on its own thread;
					// cancelling before animating centres the camera once.
					if (mMap.getMyLocation() != null) {
						mTimer.cancel();
						mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
																.target(new LatLng(mMap.getMyLocation().getLatitude(),
																						mMap.getMyLocation().getLongitude()))
																.zoom(15)
																.build()));
					}
				}
			});
		}
	}

	/**
	 * Registers the click and drag listeners in addition to the settings; placing the marker is
	 * left to findCoords.
	 */
	private void initMap() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.geo_map_fragment)).getMap();
			if (mMap != null) {
				mMap.setMyLocationEnabled(true);
				setLayer(getResources().getStringArray(R.array.layers_array)[mMapType]);
				mMap.setTrafficEnabled(mTraffic);
				mMap.setOnInfoWindowClickListener(this);
				mMap.setOnMapClickListener(this);
				mMap.setOnMarkerDragListener(this);
			}
		}
	}

	/**
	 * Matches a layers_array label against localized strings; an unknown label is only logged, and
	 * mMap must be non-null.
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
		getSupportMenuInflater().inflate(R.menu.activity_geo_event, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);	 
			break;
		case R.id.menu_geo_event_prefs:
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
					// Saves the spinner position as the layer index, so the next onCreate reads
					// the same entry of layers_array.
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
		case R.id.menu_geo_event_search:
			// Recentres on the stored event position at zoom 15, the same zoom findCoords uses.
			if (mMap != null)
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
											.target(new LatLng(mLat, mLng))
											.zoom(15)
											.build()));
			break;
		case R.id.menu_geo_event_save:
			Intent saveIntent = new Intent();
			// Returns the current coordinates as float extras under the same keys onCreate reads,
			// then closes.
			saveIntent.putExtra("lat", mLat);
			saveIntent.putExtra("lng", mLng);
			setResult(RESULT_OK, saveIntent);
			finish();
			break;
		case R.id.menu_geo_event_delete:
			Intent deleteIntent = new Intent();
			// Zeros tell the caller there is no position, matching the zero check in findCoords.
			deleteIntent.putExtra("lat", (float) 0.0);
			deleteIntent.putExtra("lng", (float) 0.0);
			setResult(RESULT_OK, deleteIntent);
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onMapClick(LatLng ll) {
		if (canEdit) {
			// The coordinates are narrowed to float to match the float extras, so precision beyond
			// float is dropped.
			mLat = (float) ll.latitude;
			mLng = (float) ll.longitude;
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.latitude) + ": " + mLat + "\n"
							+ getString(R.string.longitude) + ": " + mLng, Toast.LENGTH_SHORT)
					.show();
			
			// Replaces the previous marker; the new one has no title or snippet.
			mMap.clear();

			mMarkerOptions = new MarkerOptions().position(ll).draggable(true);
			switch (priority) {
			case EventObject.PRIORITY_0_HIGH:
				mMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
				break;
			case EventObject.PRIORITY_1_MEDIUM:
				mMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
				break;
			case EventObject.PRIORITY_2_LOW:
				mMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN));
				break;
			}
			mMap.addMarker(mMarkerOptions);
			
			Intent intent = new Intent();
			intent.putExtra("lat", mLat);
			intent.putExtra("lng", mLng);
			// Setting the result right away means leaving by back returns the new point without
			// pressing save.
			setResult(RESULT_OK, intent);
		}
	}

	@Override
	public void onMarkerDrag(Marker marker) { }

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// Needs no canEdit check because every marker created here is draggable only when canEdit
		// is true.
		mLat = (float) marker.getPosition().latitude;
		mLng = (float) marker.getPosition().longitude;
		Intent intent = new Intent();
		intent.putExtra("lat", (float) marker.getPosition().latitude);
		intent.putExtra("lng", (float) marker.getPosition().longitude);
		setResult(RESULT_OK, intent);
	}

	@Override
	public void onMarkerDragStart(Marker marker) { }

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Closing keeps whatever result was set last, or RESULT_CANCELED if none was set.
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opens the analytics session that onStop closes, logging the class name taken from the
		// default toString text before '@'.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent(this.toString().substring(0, this.toString().indexOf("@")));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
