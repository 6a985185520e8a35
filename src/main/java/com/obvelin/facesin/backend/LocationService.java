package com.obvelin.facesin.backend;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;
import com.obvelin.facesin.App;

import java.util.List;

/**
 * Location service that asynchronously gets the location. It will be fetched with
 * {@link LocationRequest#PRIORITY_BALANCED_POWER_ACCURACY} when the network provider is available,
 * otherwise with {@link LocationRequest#PRIORITY_HIGH_ACCURACY}. If no location was obtained
 * after 20 seconds, a delay intent is broadcast so clients know it is taking longer.
 */
public class LocationService extends Service implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * The last location obtained
	 */
	public static Location currentLocation;

	public static boolean isNetworkEnabled(){
		LocationManager lm = (LocationManager) App.CONTEXT.getSystemService(LOCATION_SERVICE); 
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static boolean isGpsEnabled(){
		LocationManager lm = (LocationManager) App.CONTEXT.getSystemService(LOCATION_SERVICE); 
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isLocationEnabled(){
		LocationManager lm = (LocationManager) App.CONTEXT.getSystemService(LOCATION_SERVICE); 
		boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean netEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gpsEnabled || netEnabled;
	}

	public static final String ACTION_LOCATION_DELAY = "com.obvelin.faces.in.action.location.delay";

	/**
	 * Specify a listener if you want callbacks when the location changes/is obtained
	 */
	public static LocationListener locationListener;

	/**
	 * Whether we're connecting using network or GPS
	 */
	private boolean mNet;

	private LocationRequest mLocationRequest;

	private GoogleApiClient mLocationClient;

	public static final String ACTION_LOCATION_CHANGED = "com.obvelin.facesin.action.location.changed";

	private static boolean mDestroyed;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// mDestroyed is static and shared by every instance, so each start clears it again in case
		// an earlier instance was destroyed.
		mDestroyed = false;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		App.getBus().register(this);
		mDestroyed = false;
		final LocationManager manager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		mNet = false;
		// getProviders(true) lists only enabled providers, so mNet is true only when the network
		// provider is currently enabled.
		final List<String> providers = manager.getProviders(true);
		for (String s : providers) {
			if(s.equals(LocationManager.NETWORK_PROVIDER)){
				mNet = true;
			}
		}

		// Devices reporting this manufacturer string always use the high accuracy (GPS) priority,
		// even when a network provider is listed.
		if("Genymotion".equalsIgnoreCase(Build.MANUFACTURER)){
			mNet = false;
		}		
		connect();
	}

	/**
	 * Builds a new request and a new client on every call, so mNet must already hold the wanted
	 * mode. Updates are asked for about every 5 s and accepted as often as every 1 s.
	 */
	private void connect(){
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setInterval(5000L);
		mLocationRequest.setFastestInterval(1000L);
		mLocationRequest.setPriority(mNet ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
				: LocationRequest.PRIORITY_HIGH_ACCURACY);

		mLocationClient = new GoogleApiClient.Builder(this)
		.addApi(LocationServices.API)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this).build();
		mLocationClient.connect();
	}

	@Override
	public void onDestroy() {
		App.getBus().unregister(this);
		System.out.println("LocationService: onDestroy");
		// Set before disconnecting so that anything checking the static flag sees the service as
		// gone.
		mDestroyed = true;

		super.onDestroy();
		try {
			// A connected client loses its callbacks before disconnecting, so no further
			// onConnected reaches this destroyed instance. A client that is still connecting is
			// disconnected as well.
			if(null != mLocationClient && mLocationClient.isConnected()){
				mLocationClient.unregisterConnectionCallbacks(this);
				mLocationClient.disconnect();
			}
			else if(mLocationClient != null && mLocationClient.isConnecting()){
				mLocationClient.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	/**
	 * Locations posted on the app bus take the same path as fused updates: stored, saved and
	 * broadcast.
	 */
	@Subscribe
	public void onLocation(Location location) {
		onLocationChanged(location);
	}

	/**
	 * 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static long ONE_HOUR = 60 * 60 * 1000;

	/**
	 * True when the saved fix is more than one hour old. With nothing saved, the default 0 makes
	 * this always true.
	 */
	public static boolean isLocTimestampOld() {
		long now = System.currentTimeMillis();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT);
		long then = prefs.getLong(SAVE_LAST_LOCATION_TIMESTAMP, 0);
		if (now - then > ONE_HOUR) {
			return true;
		}
		return false;
	}

	public static final String SAVE_LAST_LOCATION_LAT = "last_location_lat";
	public static final String SAVE_LAST_LOCATION_LON = "last_location_lon";
	public static final String SAVE_LAST_LOCATION_TIMESTAMP = "last_location_timestamp";

	/**
	 * Returns null when either coordinate is missing or cannot be parsed.
	 */
	public static LatLng getLastSavedLocation(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT);
		String latString = prefs.getString(SAVE_LAST_LOCATION_LAT, null);
		String lonString = prefs.getString(SAVE_LAST_LOCATION_LON, null);
		LatLng latLng = null;
		if(latString != null && lonString != null){
			try {
				double lat = Double.parseDouble(latString);
				double lon = Double.parseDouble(lonString);
				latLng = new LatLng(lat, lon);
			} catch (NumberFormatException e) {
			}
		}
		return latLng;
	}

	/**
	 * A null location is ignored. The timestamp is the time of saving, not the time of the fix.
	 * commit() writes synchronously.
	 */
	public static void saveLastLocation(Location loc){
		if(null != loc){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT);
			prefs.edit().putString(SAVE_LAST_LOCATION_LAT, String.valueOf(loc.getLatitude()))
			.putString(SAVE_LAST_LOCATION_LON, String.valueOf(loc.getLongitude()))
			.putLong(SAVE_LAST_LOCATION_TIMESTAMP, System.currentTimeMillis()).commit();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e("faces.in location",
				"onConnectionFailed. Will try with gps");
		// Falls back only once. After switching to GPS, a further failure is logged and nothing
		// else happens.
		if(mNet) {
			mNet = false; 
			connect();
		}
	}

	/**
	 * Fires once, 20 s after the call, on the looper of the calling thread. It broadcasts the
	 * delay only if no location has arrived by then.
	 */
	private void checkDelay(){
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if(null == currentLocation) {
					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
					Intent i = new Intent(ACTION_LOCATION_DELAY);
					lbm.sendBroadcast(i);
				}
			}
		}, 20000L);
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.i("faces.in location", "onConnected");
		// The 20 s delay is measured from the moment of connection, not from service creation.
		checkDelay();
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mLocationClient, mLocationRequest, this);
		if (null != mLocationClient) {
			// The fused provider's last known location is used only when none is held yet. It may
			// be null; the listener then receives null and the broadcast is still sent.
			if (currentLocation == null)
				currentLocation = LocationServices.FusedLocationApi
				.getLastLocation(mLocationClient);
			onLocationChanged(currentLocation);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					//Repeat every 10 sec in order to get a location
					boolean noLoc = true;
					while (noLoc) {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
						}
						if(mDestroyed){
							if(null != mLocationClient && mLocationClient.isConnected()){
								mLocationClient.unregisterConnectionCallbacks(LocationService.this);
								mLocationClient.disconnect();
							}
							noLoc = false;
						}
						else if (currentLocation == null && null != mLocationClient
								&& mLocationClient.isConnected()) {
							currentLocation = LocationServices.FusedLocationApi
									.getLastLocation(mLocationClient);
							if (currentLocation != null) {
								onLocationChanged(currentLocation);
							}
						}
						//Maybe now we can switch between network and GPS
						else if (currentLocation == null){
							boolean gpsEnabled = isGpsEnabled();
							boolean netEnabled = isNetworkEnabled();
							if ((!mNet && netEnabled) || (mNet && gpsEnabled)) {
								mNet = !mNet;
								if("Genymotion".equalsIgnoreCase(Build.MANUFACTURER)){
									mNet = false;
								}
								if (null != mLocationClient && mLocationClient.isConnected()) {
									try {
										mLocationClient.unregisterConnectionCallbacks(LocationService.this);
										mLocationClient.disconnect();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								connect();

								noLoc = false;
							}
							else{
								System.out.println("Will keep trying using " + (mNet ? "Network" : "GPS"));
							}
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onConnectionSuspended(int i) {
	}

	/**
	 * Synchronized because both bus events and fused callbacks come through here. The broadcast
	 * carries no extras, so receivers read currentLocation.
	 */
	@Override
	public synchronized void onLocationChanged(Location location) {
		currentLocation = location;
		saveLastLocation(location);
		if(null != locationListener){
			locationListener.onLocationChanged(location);
		}
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
		Intent i = new Intent(ACTION_LOCATION_CHANGED);
		lbm.sendBroadcast(i);
	}
}
