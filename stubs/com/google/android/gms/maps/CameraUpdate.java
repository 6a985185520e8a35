// Stand-in for Google Maps' CameraUpdate: a camera position, or bounds to fit in the map's view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** Bounds give their centre, zoomed so the larger span fills a view of width by height pixels. */
    CameraPosition apply(int width, int height) {
        if (position != null) return position;
        // A view with no size yet counts as 256 pixels; Google Maps throws IllegalStateException
        // for bounds before the map is laid out.
        int size = Math.min(width, height) > 2 * padding ? Math.min(width, height) - 2 * padding : 256;
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        double zoom = Math.log(360 * size / 256.0 / Math.max(span, 1e-6)) / Math.log(2);
        return new CameraPosition(bounds.getCenter(), (float) Math.min(21, zoom), 0, 0);
    }
}
