// Stand-in for Google Maps' GoogleMapOptions: kept in a Bundle that becomes the map fragment's arguments.
package com.google.android.gms.maps;

import android.os.Bundle;

public final class GoogleMapOptions {
    final Bundle bundle = new Bundle();

    public GoogleMapOptions mapType(int mapType) {
        bundle.putInt("mapType", mapType);
        return this;
    }

    /**
     * Only mapType is read back by the fragment here; these settings change nothing, unlike in
     * Google Maps.
     */
    public GoogleMapOptions compassEnabled(boolean enabled) {
        bundle.putBoolean("compass", enabled);
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        bundle.putBoolean("rotateGestures", enabled);
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        bundle.putBoolean("scrollGestures", enabled);
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        bundle.putBoolean("tiltGestures", enabled);
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        bundle.putBoolean("zoomControls", enabled);
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        bundle.putBoolean("zoomGestures", enabled);
        return this;
    }
}
