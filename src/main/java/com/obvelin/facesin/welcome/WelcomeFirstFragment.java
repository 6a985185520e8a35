/*
 * Shows the first welcome screen and hands its Next tap to the host activity, which must implement
 * FirstOnNextClickedListener.
 */
package com.obvelin.facesin.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;

public class WelcomeFirstFragment extends Fragment {

    public interface FirstOnNextClickedListener{
        public void firstOnNextClicked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsUtils.sendScreenView("Welcome First Screen");
        View layout = inflater.inflate(R.layout.welcome_first, container, false);
        layout.findViewById(R.id.next).setOnClickListener(onNextClickListener);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the named screen view sent in onCreateView.
        AnalyticsUtils.sendScreenView(null);
    }

    private View.OnClickListener onNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast happens at click time and only while an activity is attached; a host
            // without the interface throws ClassCastException here.
            if (getActivity() != null && !WelcomeFirstFragment.this.isDetached())
                ((FirstOnNextClickedListener)getActivity()).firstOnNextClicked();
        }
    };
}
