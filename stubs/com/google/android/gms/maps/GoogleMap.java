// Stand-in for Google Maps' GoogleMap: keeps its map type and camera, and shows each marker as a
// row (icon, title, snippet; its position as the content description) in the map fragment's view;
// tapping a row is a tap on its info window.
package com.google.android.gms.maps;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final LinearLayout mView;
    private int mMapType = MAP_TYPE_NORMAL;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnInfoWindowClickListener mInfoWindowClickListener;

    GoogleMap(LinearLayout view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        TextView row = new TextView(mView.getContext());
        LatLng p = options.getPosition();
        row.setContentDescription(p.latitude + "," + p.longitude);
        row.setText(options.getTitle() == null ? p.latitude + ", " + p.longitude
                : options.getSnippet() == null ? options.getTitle() : options.getTitle() + "\n" + options.getSnippet());
        if (options.getIcon() != null) {
            row.setCompoundDrawablesWithIntrinsicBounds(
                    new BitmapDrawable(mView.getResources(), options.getIcon().getBitmap()), null, null, null);
        }
        // Every row passes taps on, even for a marker with no title; Google Maps shows no info
        // window, so reports no click, for an untitled marker.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoWindowClickListener != null) mInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        mView.addView(row);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        mView.removeAllViews();
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mView.getWidth(), mView.getHeight());
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once; Google Maps animates the move.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        // Pads the marker list itself; Google Maps keeps drawing under the padding and only moves
        // its controls and the camera centre.
        mView.setPadding(left, top, right, bottom);
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    /** The stand-in draws no map, so there is no location dot, indoor plan or traffic to show. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }
}
