// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose plain view lists the
// markers of its stand-in GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.setArguments(options.bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(0xffe8e4dc);
        mMap = new GoogleMap(view);
        if (getArguments() != null) mMap.setMapType(getArguments().getInt("mapType", GoogleMap.MAP_TYPE_NORMAL));
        return view;
    }

    /** Null until the fragment's view exists. */
    public GoogleMap getMap() {
        return mMap;
    }
}
