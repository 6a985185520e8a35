/*
 * Runs as a started service that takes one low-power location fix, saves it, queues a job to send
 * it, then stops itself. Work is skipped when the notifications preference is off or location is
 * disabled. When the device is offline, a pending flag is stored in default shared preferences,
 * and BgNetworkReceiver restarts the service once a connection returns. After the Google API
 * client connects, a single update is requested, and a helper thread falls back to the last known
 * location if none has arrived after 25 seconds. Each path ends in stopSelf, and onDestroy
 * releases the client.
 */
package com.obvelin.facesin.backend;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.obvelin.facesin.App;
import com.obvelin.facesin.jobs.SendBackgroundLocationJob;

public class BackgroundLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Preference key shared by getAndSendLocation, which sets it when offline, and
     * BgNetworkReceiver, which clears it.
     */
    private static final String BG_LOCATION_PENDING = "bg-location-pending";
    /**
     * In milliseconds, so updates come no faster than once every 20 seconds.
     */
    private static final long FASTEST_INTERVAL = 20000;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mLocationClient;
    /**
     * Set by onLocationChanged; the fallback thread reads it to tell whether a real update arrived
     * in time.
     */
    private Location mCurrentLocation;



    /**
     * Restarts the service only when the network is up and a send was deferred, then clears the
     * flag so later broadcasts do nothing.
     */
    public static class BgNetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPending = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getBoolean(BG_LOCATION_PENDING, false);
            if (NetworkUtils.isConnected() && isPending) {
                context.startService(new Intent(App.CONTEXT, BackgroundLocationService.class));
                PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).edit().putBoolean(BG_LOCATION_PENDING, false).commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The client is null when the service stopped before acquireLocation ran, so these calls
        // are wrapped and their failures ignored.
        try {
            mLocationClient.unregisterConnectionFailedListener(this);
            mLocationClient.unregisterConnectionCallbacks(this);
        }
        catch (Exception e) {
        }

        try {
            mLocationClient.disconnect();
        }
        catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean notifs_enabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_notifications_enabled", true);

        System.out.println("BackgroundLocation: onStartCommand");

        if (notifs_enabled) {
            getAndSendLocation();
        }
        else {
            stopSelf();
        }

        // START_STICKY lets the system recreate the service if it is killed while still running.
        return Service.START_STICKY;
    }

    private void getAndSendLocation() {

        if (!NetworkUtils.isConnected()) {
            PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).edit().putBoolean(BG_LOCATION_PENDING, true).commit();
            stopSelf();
        }
        else if (LocationService.isLocationEnabled()) {
            acquireLocation();
        }
        else {
            stopSelf();
        }

    }

    private void acquireLocation() {
        mLocationRequest = LocationRequest.create();
        // One update is enough; the request ends on its own after delivering it.
        mLocationRequest.setNumUpdates(1);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        mLocationClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        mLocationClient.connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        stopSelf();

    }

    @Override
    public void onConnected(Bundle bundle) {
        if (mLocationClient != null && mLocationClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);

            // Fall back to the last known location if no update arrives in time
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // 25 seconds gives the single request time to deliver before the fallback
                        // runs.
                        Thread.sleep(25 * 1000);
                    }
                    catch (InterruptedException e) {
                    }

                    if (mCurrentLocation == null) {
                        Location lastLocation = null;

                        try {
                            if (mLocationClient.isConnected()) {
                                lastLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
                            }
                        }
                        catch (IllegalStateException e) {
                            Crashlytics.getInstance().core.logException(e);
                            e.printStackTrace();
                        }

                        // With no client or no last location there is nothing to send, so the
                        // service just stops.
                        if (mLocationClient == null || lastLocation == null) {
                            stopSelf();
                        }
                        else {
                            if (mLocationClient != null) {
                               onLocationChanged(lastLocation);
                            }
                        }
                    }
                }
            }).start();
        }
        else {
            stopSelf();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {
        
    	LocationService.saveLastLocation(location);
        
    	mCurrentLocation = location;
        App.jobManager.addJob(new SendBackgroundLocationJob(location));
        stopSelf();
    }
}
