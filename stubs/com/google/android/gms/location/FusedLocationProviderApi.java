// Stand-in for Google Play services' fused location provider: hands on to
// android.location.LocationManager, on the best enabled provider for the request's priority.
package com.google.android.gms.location;

import android.location.Criteria;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        String provider = client.locationManager.getBestProvider(criteria, true);
        if (provider == null) return;
        android.location.LocationListener l = new android.location.LocationListener() {
            private int updates;

            @Override
            public void onLocationChanged(Location location) {
                if (++updates >= request.numUpdates) {
                    client.locationManager.removeUpdates(this);
                    client.locationListeners.remove(this);
                }
                listener.onLocationChanged(location);
            }
        };
        client.locationListeners.add(l);
        // Updates may come as often as the smaller interval; the fused provider aims at interval
        // and only goes down to fastestInterval when other requests supply fixes.
        client.locationManager.requestLocationUpdates(provider,
                Math.min(request.interval, request.fastestInterval), 0, l, Looper.getMainLooper());
    }

    /** The newest last known fix of the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        Location last = null;
        for (String provider : client.locationManager.getProviders(true)) {
            Location l = client.locationManager.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
        }
        return last;
    }
}
