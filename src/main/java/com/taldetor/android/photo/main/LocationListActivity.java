/*
 * Collects place names for the device's position and offers them as a pick list. onCreate either
 * uses a cached fix or registers a one-shot listener. Both paths end in showPlaces, which geocodes
 * on a worker thread and appends the results to the shared adapter on the UI thread.
 * locationListener is non-null exactly while updates are registered, which onDestroy relies on to
 * unregister.
 */
package com.taldetor.android.photo.main;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldetor.android.R;
import com.taldetor.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Place names for the current location: the last known fix of an enabled provider, or the next
 * one, looked up with Geocoder on a worker thread. The picked name is returned as the "text" extra
 * with RESULT_OK. With every provider off it shows msg_location_disabled and an empty list.
 */
public class LocationListActivity extends Activity {

	/**
	 * Starts empty and is filled only on the UI thread. The click listener reads items back from
	 * it, so positions always match the rows shown.
	 */
	private ArrayAdapter<String> adapter = null;
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	Geocoder geocoder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.select_location_based_text);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = (ListView) findViewById(R.id.locationListId);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("text", adapter.getItem(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		geocoder = new Geocoder(this);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		String provider = null;
		// The network provider is tried first, and GPS only when network is off.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) provider = LocationManager.NETWORK_PROVIDER;
		else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) provider = LocationManager.GPS_PROVIDER;
		if (provider == null) {
			Utils.showToastLong(this, R.string.msg_location_disabled);
			return;
		}
		Location location = locationManager.getLastKnownLocation(provider);
		if (location != null) {
			showPlaces(location);
		} else {
			locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					// Unregisters on the first fix so only one lookup runs. Clearing the field
					// keeps onDestroy from unregistering a second time.
					locationManager.removeUpdates(this);
					locationListener = null;
					showPlaces(location);
				}
				public void onStatusChanged(String provider, int status, Bundle extras) {}
				public void onProviderEnabled(String provider) {}
				public void onProviderDisabled(String provider) {}
			};
			// minTime 0 and minDistance 0 ask for a fix as soon as possible. Callbacks arrive on
			// this thread's looper, which is the main one.
			locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationListener != null) locationManager.removeUpdates(locationListener);
	}

	/** Street, district, town, region and country of each address, without repeats. */
	private void showPlaces(final Location location) {
		new Thread() {
			public void run() {
				final ArrayList<String> names = new ArrayList<String>();
				try {
					// A blocking lookup, which is why it runs on a worker thread. At most 5
					// addresses are requested.
					List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
					for (Address a : addresses) {
						// For example, an address with locality "Paris" and country "France"
						// yields "Paris", "France" and also "Paris, France".
						String[] parts = {a.getThoroughfare(), a.getSubLocality(), a.getLocality(), a.getSubAdminArea(), a.getAdminArea(), a.getCountryName(),
								a.getLocality() != null && a.getCountryName() != null ? a.getLocality() + ", " + a.getCountryName() : null};
						for (String part : parts) {
							// The contains check keeps the first occurrence of each name, so the
							// order follows the first address. With at most 5 addresses of 7
							// parts, the list never exceeds 35 names.
							if (part != null && !names.contains(part)) names.add(part);
						}
					}
				} catch (Exception e) {
					// On any failure, the names gathered so far are still posted, possibly none.
					e.printStackTrace();
				}
				// The adapter notifies the ListView, so it must be changed on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						adapter.addAll(names);
					}
				});
			}
		}.start();
	}
}
