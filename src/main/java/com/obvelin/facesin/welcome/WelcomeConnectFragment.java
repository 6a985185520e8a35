/*
 * Runs the welcome step where the user links social networks. Each network row toggles login or
 * logout through SocialRequestFactory, and a row shows the user's profile name once that network
 * answers. Logins started here come back through onLoggedIn. The fragment passes onStart, onStop,
 * onActivityResult and onSaveInstanceState on to every available network request so their login
 * flows can finish. mNetworksCounter drives the count in the headline, while mCanContinue,
 * showNext and hideNext decide whether Next or Back is shown, and the host activity receives those
 * two clicks through ConnectNavigationListener.
 */
package com.obvelin.facesin.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;

public class WelcomeConnectFragment extends Fragment implements SocialRequest.LoginListener {
    private TextView tvWelcomeTitle, tvTwTitle, tvTwDesc, tvLiTitle, tvLiDesc, tvFbTitle, tvFbDesc, tvFsTitle, tvFsDesc;
    private TextView tvIgTitle, tvIgDesc;
    /**
     * Tracks whether Next is offered: showNext sets it, hideNext clears it, and onCreateView
     * recomputes it from the networks already logged in.
     */
    private boolean mCanContinue;
    private ConnectNavigationListener mListener;
    private View mBack, mNext, mLearnMoreLayout, mLearnMoreGotIt;
    private TextView mTvLearnMore;
    private View layout;
    /**
     * Number of connected networks shown in the welcome title; the profile callback in
     * onLoginFinished resets it from getNumLogins, and each logout lowers it by one.
     */
    private int mNetworksCounter = 0;

    /**
     * Opens the learn-more card when the part of the learn-more text inside brackets is tapped;
     * initLearnMore attaches this span.
     */
    ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            onLearnMoreClick();
        }
    };

    public interface ConnectNavigationListener {
        void onConnectBack();

        void onConnectNext();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ConnectNavigationListener, or this cast throws
        // ClassCastException on attach.
        mListener = (ConnectNavigationListener) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the named screen view sent in onCreateView.
        AnalyticsUtils.sendScreenView(null);
    }

    /**
     * Each row listener passes its network key and its own title and description views, so
     * onSocialButtonClick relabels the row it toggles.
     */
    private View.OnClickListener onTwListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSocialButtonClick("twitter", tvTwTitle,
                    tvTwDesc);
        }
    };

    private View.OnClickListener onLiListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSocialButtonClick("linkedin", tvLiTitle,
                    tvLiDesc);
        }
    };

    private View.OnClickListener onIgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSocialButtonClick("instagram", tvIgTitle,
                    tvIgDesc);

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AnalyticsUtils.sendScreenView("Welcome Connect Screen");
        layout = inflater.inflate(R.layout.welcome_connect, container, false);
        mLearnMoreLayout = layout.findViewById(R.id.welcomeConnectLearnMore);
        mLearnMoreGotIt = layout.findViewById(R.id.infoCardStoryGotItLayout);
        // Tapping the card's got-it area hides the learn-more card again; onLearnMoreClick shows
        // it.
        mLearnMoreGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLearnMoreLayout.setVisibility(View.GONE);
            }
        });

        mBack = layout.findViewById(R.id.back);
        mBack.setOnClickListener(onBackListener);

        mNext = layout.findViewById(R.id.next);
        mNext.setOnClickListener(onNextListener);

        layout.findViewById(R.id.connectFb).setOnClickListener(onFbClickListener);
        layout.findViewById(R.id.connectTw).setOnClickListener(onTwListener);
        layout.findViewById(R.id.connectLi).setOnClickListener(onLiListener);
        layout.findViewById(R.id.connectIg).setOnClickListener(onIgListener);
        tvWelcomeTitle = (TextView) layout.findViewById(R.id.welcome_title);
        tvFbTitle = (TextView) layout.findViewById(R.id.connectFbTitle);
        tvFbDesc = (TextView) layout.findViewById(R.id.connectFbDesc);

        tvTwTitle = (TextView) layout.findViewById(R.id.connectTwTitle);
        tvTwDesc = (TextView) layout.findViewById(R.id.connectTwDesc);

        tvLiTitle = (TextView) layout.findViewById(R.id.connectLiTitle);
        tvLiDesc = (TextView) layout.findViewById(R.id.connectLiDesc);

        tvIgTitle = (TextView) layout.findViewById(R.id.connectIgTitle);
        tvIgDesc = (TextView) layout.findViewById(R.id.connectIgDesc);

        mTvLearnMore = (TextView) layout.findViewById(R.id.learnMoreConnect);
        // Must run after mTvLearnMore is found, because it rewrites that view's text.
        initLearnMore();

        // All row views must be bound before this point, because onLoginFinished writes to them
        // for networks that are already logged in.
        mCanContinue = false;
        if (SocialRequestFactory.get(getActivity(), "facebook")
                .isLoggedIn()) {
            onLoginFinished("facebook", tvFbTitle, tvFbDesc);
            mCanContinue = true;
        }

        if (SocialRequestFactory.get(getActivity(), "twitter")
                .isLoggedIn()) {
            onLoginFinished("twitter", tvTwTitle, tvTwDesc);
            mCanContinue = true;
        }
        if (SocialRequestFactory.get(getActivity(), "instagram")
                .isLoggedIn()) {
            onLoginFinished("instagram", tvIgTitle, tvIgDesc);
            mCanContinue = true;
        }

        if (SocialRequestFactory.get(getActivity(), "linkedin")
                .isLoggedIn()) {
            onLoginFinished("linkedin", tvLiTitle, tvLiDesc);
            mCanContinue = true;
        }

        // With no network logged in only Back is offered; when any network is logged in,
        // onLoginFinished has already called showNext.
        if (!mCanContinue) {
            mNext.setVisibility(View.GONE);
            mBack.setVisibility(View.VISIBLE);
        }

        return layout;
    }

    /**
     * Makes the text between the first '(' and the next ')' clickable; for "See (details)" start
     * is 5 and end is 12, so the span covers "details" and the brackets stay plain.
     */
    private void initLearnMore() {
        String learnMoreStr = mTvLearnMore.getText().toString();
        int start = learnMoreStr.indexOf("(") + 1;
        int end = learnMoreStr.indexOf(")", start + 1);

        SpannableString spannStr = new SpannableString(learnMoreStr);
        spannStr.setSpan(clickableSpan, start, end, 0);
        mTvLearnMore.setText(spannStr);
        // A ClickableSpan in a TextView only receives taps once LinkMovementMethod is set.
        mTvLearnMore.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected void onLearnMoreClick() {
        mLearnMoreLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each network's request gets the same lifecycle calls as the fragment, in the order of
        // availableSns.
        for (String sn : SocialRequestFactory.availableSns) {
            SocialRequestFactory.get(getActivity(), sn).onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (String sn : SocialRequestFactory.availableSns) {
            SocialRequestFactory.get(getActivity(), sn).onStop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login screens started by a request report their results here, so every request sees the
        // result and can complete its login.
        for (String sn : SocialRequestFactory.availableSns) {
            SocialRequestFactory.get(getActivity(), sn).onActivityResult(requestCode, resultCode,
                    data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (String sn : SocialRequestFactory.availableSns) {
            SocialRequestFactory.get(getActivity(), sn).onSaveInstanceState(outState);
        }
    }

    /**
     * Marks the row connected at once. Then, only while attached, it asks the network for the
     * user's profile and shows Next without waiting for the answer.
     */
    public void onLoginFinished(String sn, final TextView title,
                                final TextView desc) {
        title.setText(R.string.connected);
        desc.setText(R.string.log_out);
        desc.setVisibility(View.VISIBLE);
        if (getActivity() != null && !this.isDetached()) {
            SocialRequestFactory.get(getActivity(), sn).fetchMe(
                    new SocialRequest.OnMeListener() {
                        @Override
                        public void onMeResult(Exception e, Person me) {
                            // The answer can arrive after the fragment has finished, or with no
                            // profile, so both cases are checked before any view is touched.
                            if (!LifecycleUtils.isFragmentFinished(WelcomeConnectFragment.this)
                                    && me != null) {
                                if (title != null) {
                                    title.setText(me.cn);
                                    // The counter counts the networks logged in, however often
                                    // the rows were rebuilt and fetched.
                                    mNetworksCounter = getNumLogins();
                                    // With one network the singular string is used; with three,
                                    // the plural string is formatted with 3 and the welcome suffix
                                    // is appended.
                                    int networkStringId = (mNetworksCounter == 1) ? R.string.network_activated_singular
                                            : R.string.network_activated_plural;
                                    String numNetworks = String.format(getString(networkStringId), mNetworksCounter);
                                    tvWelcomeTitle.setText(numNetworks + getString(R.string.networks_welcome_title));
                                    // Every network connected: move on automatically
                                    if (mNetworksCounter >= 4) {
                                        // performClick runs onNextListener, so its attachment
                                        // check still applies.
                                        mNext.performClick();
                                    }
                                }
                            }
                        }
                    }, 100, 100);
            showNext();
        }
    }

    /**
     * Toggles a network. If it is logged in, it logs out and resets the row; otherwise it starts a
     * login whose success arrives through onLoggedIn.
     */
    protected void onSocialButtonClick(String sn, TextView title,
                                       TextView desc) {
        if (getActivity() != null && !this.isDetached()) {
            SocialRequest req = SocialRequestFactory.get(getActivity(), sn);
            if (req.isLoggedIn()) {
                req.logout();
                title.setText(R.string.login);
                desc.setText(sn);

                // Example: with two networks connected, one logout leaves 1, so the singular text
                // is shown; at 0 the plain welcome description comes back.
                mNetworksCounter--;
                if (mNetworksCounter > 0) {
                    int networkStringId = (mNetworksCounter == 1) ? R.string.network_activated_singular
                            : R.string.network_activated_plural;
                    tvWelcomeTitle.setText(String.format(getString(networkStringId), mNetworksCounter)
                            + getString(R.string.networks_welcome_title));
                } else {
                    tvWelcomeTitle.setText(getString(R.string.welcome_connect_description));
                }

                // Next is hidden only after checking that no network at all is still logged in.
                boolean hide = true;
                for (String otherSn : SocialRequestFactory.availableSns) {
                    if (SocialRequestFactory.get(getActivity(), otherSn)
                            .isLoggedIn()) {
                        hide = false;
                        break;
                    }
                }

                if (hide) {
                    hideNext();
                }
            } else {
                // This fragment is passed both as the host for the login flow and as the
                // LoginListener.
                req.login(this, this);
            }
        }
    }

    /**
     * hideNext and showNext always set Next and Back to opposite visibilities.
     */
    private void hideNext() {
        mCanContinue = false;
        mNext.setVisibility(View.GONE);
        mBack.setVisibility(View.VISIBLE);
    }

    private void showNext() {
        mCanContinue = true;
        mNext.setVisibility(View.VISIBLE);
        mBack.setVisibility(View.GONE);
    }

    private View.OnClickListener onFbClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onSocialButtonClick("facebook", tvFbTitle, tvFbDesc);
        }
    };

    private View.OnClickListener onBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mListener.onConnectBack();
        }
    };

    private View.OnClickListener onNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click can arrive after detach, so the listener is called only while an activity is
            // attached.
            if (getActivity() != null && !WelcomeConnectFragment.this.isDetached())
                mListener.onConnectNext();
        }
    };

    /**
     * Picks the row for the network that has just logged in; a network name not listed here
     * changes nothing.
     */
    @Override
    public void onLoggedIn(String sn) {
        if ("facebook".equals(sn)) {
            onLoginFinished(sn, tvFbTitle, tvFbDesc);
        } else if ("foursquare".equals(sn)) {
            onLoginFinished(sn, tvFsTitle, tvFsDesc);
        } else if ("twitter".equals(sn)) {
            onLoginFinished(sn, tvTwTitle, tvTwDesc);
        } else if ("linkedin".equals(sn)) {
            onLoginFinished(sn, tvLiTitle, tvLiDesc);
        } else if ("instagram".equals(sn)) {
            onLoginFinished(sn, tvIgTitle, tvIgDesc);
        }
    }

    /**
     * True only when the fragment is attached, exactly one network is logged in and that one is
     * LinkedIn; with LinkedIn plus Twitter the count is 2, so it returns false.
     */
    protected boolean isOnlyLinkedin() {
        boolean onlyLinkedin = true;

        if (getActivity() == null || this.isDetached()) {
            onlyLinkedin = false;
        } else {
            int logins = getNumLogins();
            if (logins != 1
                    || !SocialRequestFactory.get(getActivity(), "linkedin").isLoggedIn()) {
                onlyLinkedin = false;
            }
        }
        return onlyLinkedin;
    }

    /**
     * Asks each network in availableSns whether it is logged in; every lookup passes getActivity,
     * so it needs an attached activity.
     */
    private int getNumLogins() {
        int count = 0;
        for (String sn : SocialRequestFactory.availableSns) {
            if (SocialRequestFactory.get(getActivity(), sn).isLoggedIn()) {
                count++;
            }
        }
        return count;
    }
}
