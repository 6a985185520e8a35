/*
 * Shows the invite source choices and reports a tap to the host through OnInviteSourceListener as
 * index 0, 1 or 2. The LinkedIn row and its separator are hidden unless the comma-separated sns
 * string resource names linkedin. The screen name goes to analytics when the view is created, and
 * null is sent when it is destroyed.
 */
package com.obvelin.facesin.invite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InviteSourceFragment extends Fragment {

    /**
     * Host callback, set again on every onCreateView; a parent fragment takes precedence over the
     * activity.
     */
    private OnInviteSourceListener mListener;

    @Override
    public void onDestroyView() {
        AnalyticsUtils.sendScreenView(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsUtils.sendScreenView("Invite Choose Source Screen");

        // Whichever host is picked must implement OnInviteSourceListener, or the cast throws
        // ClassCastException.
        if (getParentFragment() != null) {
            mListener = (OnInviteSourceListener) getParentFragment();
        } else {
            mListener = (OnInviteSourceListener) getActivity();
        }

        View v = inflater.inflate(R.layout.invite_source, container, false);

        // The string is lowercased before splitting, so matching ignores case. For example,
        // "Facebook,LinkedIn" gives [facebook, linkedin] and the LinkedIn row stays; an entry must
        // equal linkedin exactly.
        String sns = getResources().getString(R.string.sns).toLowerCase();
        List<String> snss = new ArrayList<String>(Arrays.asList(sns.split(",")));
        if (!snss.contains("linkedin")) {
            View li = v.findViewById(R.id.inviteSourceLinkedin);
            if (li != null) {
                li.setVisibility(View.GONE);
            }
            li = v.findViewById(R.id.linkedInSeparator);
            if (li != null) {
                li.setVisibility(View.GONE);
            }
        }

        // The listener receives only these three indexes: 0 for LinkedIn, 1 for the contact book,
        // 2 for sharing.
        v.findViewById(R.id.inviteSourceLinkedin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSourceSelected(0);
            }
        });

        v.findViewById(R.id.inviteSourceContactBook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSourceSelected(1);
            }
        });

        v.findViewById(R.id.inviteSourceShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSourceSelected(2);
            }
        });

        return v;
    }
}
