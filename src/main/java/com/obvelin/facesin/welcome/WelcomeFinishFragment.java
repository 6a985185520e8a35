/*
 * Shows the last welcome screen and hands its Finish tap to the host activity, which must
 * implement LastOnFinishClickedListener.
 */
package com.obvelin.facesin.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;

public class WelcomeFinishFragment extends Fragment {
    public interface LastOnFinishClickedListener{
        public void lastOnFinishClicked();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsUtils.sendScreenView("Welcome Finish Screen");
        View layout = inflater.inflate(R.layout.welcome_finish, container, false);
        layout.findViewById(R.id.finish).setOnClickListener(onFinishClickListener);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the named screen view sent in onCreateView.
        AnalyticsUtils.sendScreenView(null);
    }

    private View.OnClickListener onFinishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast happens at click time and only while an activity is attached; a host
            // without the interface throws ClassCastException here.
            if (getActivity() != null && !WelcomeFinishFragment.this.isDetached())
                ((LastOnFinishClickedListener)getActivity()).lastOnFinishClicked();
        }
    };
}
