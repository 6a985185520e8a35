// Stand-in for Google Play services' GoogleApiClient: connects at once (reported on the main
// thread), never fails, and holds the LocationManager listeners the fused location stand-in adds.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        /**
         * The API is ignored here; Play services connects only the APIs that were added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * Only the last callbacks added are kept; Play services keeps every registered callback.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        /** Connecting never fails here, so the listener is not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    public final LocationManager locationManager;
    public final List<LocationListener> locationListeners = new ArrayList<>();
    private ConnectionCallbacks callbacks;
    private boolean connecting, connected;

    private GoogleApiClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Called again once connected, this reports onConnected a second time; Play services does
     * nothing on a client that is already connected.
     */
    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) return;
                connecting = false;
                connected = true;
                if (callbacks != null) callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = connected = false;
        for (LocationListener l : locationListeners) locationManager.removeUpdates(l);
        locationListeners.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        if (this.callbacks == callbacks) this.callbacks = null;
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
    }
}
