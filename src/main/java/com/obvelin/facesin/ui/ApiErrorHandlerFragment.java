/*
 * Base fragment that wraps a subclass's content view in a container able to show two error states:
 * a network error panel with a retry button, and a login-expired card with login and logout
 * buttons. Errors arrive either through onFailure, which subclasses call with a failed request's
 * exception, or as ApiError objects in local broadcasts received while the view exists. onApiError
 * keeps the current error in mApiError, and the login, logout and activity-result paths read it to
 * know which social network to act on. Recovery ends in the subclass's reload, or in finishing the
 * activity when no login remains.
 */
package com.obvelin.facesin.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.api.jsonclasses.ApiError;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.NetworkUtils;
import com.obvelin.facesin.exceptions.ApiErrorException;
import com.obvelin.facesin.loaders.FacesInLoader;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;

import java.util.Locale;

public abstract class ApiErrorHandlerFragment extends Fragment implements SocialRequest.LoginListener {
    private View mExpiredLayout;
    private TextView tvTitle;
    private TextView tvMessage;
    private View vExpiredCard;
    /**
     * Error currently being handled, or null when there is none. onApiError sets it, and it is
     * cleared after logout or after a successful login.
     */
    private ApiError mApiError;
    private ViewGroup mLayout;
    private View mChild;

    /**
     * Receives api errors sent as local broadcasts
     */
    private BroadcastReceiver mErrorReceiver = new BroadcastReceiver() {
        // Reads the serialized ApiError stored under the extra key "apiError" and ignores a
        // missing extra. A failed cast or an exception from onApiError is printed rather than
        // thrown out of the receiver.
        @Override
        public void onReceive(Context context, Intent intent) {
            ApiError error = null;
            try {
                error = (ApiError) intent.getSerializableExtra("apiError");
                if (error != null) {
                    onApiError(error);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            log("mErrorReceiver got error: " + error);
        }
    };


    public ApiErrorHandlerFragment() {
    }


    /**
     * Builds the wrapper in order: the error-handling layout, then the subclass view, then the
     * hidden expired card, which is added last so it comes after the content in drawing order. It
     * also registers the error receiver, which onDestroyView unregisters, so broadcasts are
     * handled only while the view exists.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = (ViewGroup) inflater.inflate(R.layout.fragment_error_handling, container, false);
        mChild = onCreateViewAbstract(inflater, container, savedInstanceState);
        mLayout.addView(mChild);

        mExpiredLayout = inflater.inflate(R.layout.session_expired, mLayout, false);
        mExpiredLayout.setVisibility(View.GONE);
        tvTitle = (TextView) mExpiredLayout.findViewById(R.id.expiredTitle);
        tvMessage = (TextView) mExpiredLayout.findViewById(R.id.expiredMessage);
        vExpiredCard = mExpiredLayout.findViewById(R.id.expiredCard);

        mExpiredLayout.findViewById(R.id.expiredLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExpiredLogin(v);
            }
        });
        mExpiredLayout.findViewById(R.id.expiredLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExpiredLogout(v);
            }
        });
        mLayout.addView(mExpiredLayout);
        App.getLocalBroadcastManager().registerReceiver(mErrorReceiver, new IntentFilter("com.obvelin.faces.in.ApiErrorAction"));
        return mLayout;
    }

    protected abstract View onCreateViewAbstract(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onDestroyView() {
        App.getLocalBroadcastManager().unregisterReceiver(mErrorReceiver);
        super.onDestroyView();
    }


    /**
     * Launches handling of an error from an api request
     * @param e error of the failed request
     */
    protected void onFailure(Exception e) {
        // A null e, or any exception other than ApiErrorException, is treated as a network error;
        // only ApiErrorException carries a server error to dispatch.
        if (e != null && e instanceof ApiErrorException) {
            ApiError apiError = ((ApiErrorException) e).apiError;
            onApiError(apiError);
        } else {
            onNetworkError(e);
        }
    }

    private void log(String msg) {
        Log.d("apiErrorFragm", msg);
    }

    /**
     * Shows the network error layout with a retry button
     */
    protected void onNetworkError(Exception e) {
        AnalyticsUtils.sendEvent("Network Error", "Unable to reach our server error", null, null);
        mChild.setVisibility(View.GONE);
        mLayout.findViewById(R.id.errorNetworkLayout).setVisibility(View.VISIBLE);

        View errorLayout = mLayout.findViewById(R.id.errorNetworkLayout);
        TextView tvError = (TextView) errorLayout.findViewById(R.id.errorNetworkText);
        // The message depends on connectivity: if the device is connected but the request failed,
        // the server is reported unreachable; otherwise the message reports no internet
        // connection.
        if (NetworkUtils.isConnected()) {
            tvError.setText(R.string.unable_to_reach_server);
        } else {
            tvError.setText(R.string.no_internet_connection);
        }
        ObjectAnimator anim = ObjectAnimator.ofFloat(errorLayout,"alpha", 0, 1);
        anim.start();

        // The retry listener is set again on every network error. It hides the panel, restores the
        // content and reloads without the loading indicator.
        mLayout.findViewById(R.id.errorNetworkRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayout.findViewById(R.id.errorNetworkLayout).setVisibility(View.GONE);
                mChild.setVisibility(View.VISIBLE);
                reload(true, false);
            }
        });
    }

    /**
     * Remove expired error messages
     */
    protected void onExpiredLater(View v) {
        hideExpired();
        // Records the current time as the loader's last update time before reloading.
        FacesInLoader.updateLastUpdateTs(System.currentTimeMillis());
        reload(true, false);
    }

    /**
     * Refresh ui and reload data after authorization
     */
    @Override
    public void onLoggedIn(String sn) {
        // Clearing the stored error stops onActivityResult from showing the expired card again.
        mApiError = null;
        reload(true, true);
    }

    /**
     * Reloads the fragment's data
     */
    protected abstract void reload(boolean force, boolean showLoading);

    private void hideExpired() {
        mExpiredLayout.setVisibility(View.GONE);
    }

    /**
     * Handles user request to logout
     */
    public void onExpiredLogout(View v) {
        hideExpired();
        // Logs out of the network named by the stored error, but only when an error is stored and
        // the fragment is attached.
        if (getActivity() != null && mApiError != null) {
            SocialRequestFactory.get(getActivity(), mApiError.sn).logout();
        }
        // If the client still reports at least one login, the data reloads; with none left, the
        // activity is closed. In both cases mApiError is cleared afterwards.
        if (FacesInHttpClient.getNumLogins() > 0) {
            reload(true, false);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
        mApiError = null;
    }

    /**
     * Handles user request to login
     */
    public void onExpiredLogin(View v) {
        hideExpired();
        if (getActivity() != null && mApiError != null) {
            SocialRequestFactory.get(getActivity(), mApiError.sn).logout();
            // Logs out first, then starts a fresh login with this fragment as listener, so
            // onLoggedIn runs when the login succeeds.
            SocialRequestFactory.get(getActivity(), mApiError.sn).login(this, this);
        }
    }

    /**
     * Handles errors sent from server
     */
    protected void onApiError(ApiError apiError) {
        // While the expired card is visible, further errors are dropped. A burst of 401 errors
        // therefore shows the card once and keeps the first error's network.
        if ((mExpiredLayout != null && mExpiredLayout.getVisibility() == View.VISIBLE) || apiError == null) {
            return;
        } else {
            this.mApiError = apiError;
        }
        // Code 401 shows the expired card, 405 reloads with the loading indicator, and any other
        // code shows the network error panel; for example, code 500 ends in onNetworkError(null).
        switch (mApiError.code) {
            case 401:
                handlerExpire();
                break;
            case 405:
                loginFirst();
                break;
            default:
                onNetworkError(null);
        }
    }

    /**
     * Reloads data when the server asks to log in first.
     */
    private void loginFirst() {
        reload(true, true);
    }

    private void handlerExpire() {
        mExpiredLayout.setVisibility(View.VISIBLE);
        // Both strings are format patterns filled with the network name; the message pattern takes
        // it twice.
        tvTitle.setText(Html.fromHtml(String.format(Locale.US, getString(R.string.sn_login_required), mApiError.sn)));
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(SocialRequestFactory.get(getActivity(), mApiError.sn).getSocialColoredIconId(), 0, 0, 0);
        tvMessage.setText(Html.fromHtml(String.format(Locale.US, getString(R.string.sn_login_expired), mApiError.sn, mApiError.sn)));
        // The card starts 300 pixels above its place. The layout fades in over 300 ms while the
        // card waits through its 300 ms delay, then the card drops to 0 with a bounce over 1000
        // ms, finishing about 1.3 s after start.
        vExpiredCard.setTranslationY(-300);
        ObjectAnimator animatorCard = ObjectAnimator.ofFloat(vExpiredCard, "translationY", -300, 0);
        animatorCard.setStartDelay(300);
        animatorCard.setDuration(1000);
        animatorCard.setInterpolator(new BounceInterpolator());
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(mExpiredLayout,"alpha", 0, 1).setDuration(300),
                animatorCard);
        set.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle call is forwarded to the request object of every network in availableSns.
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
        for (String sn : SocialRequestFactory.availableSns) {
            SocialRequestFactory.get(getActivity(), sn).onActivityResult(requestCode, resultCode, data);
        }
        // A cancelled result while a 401 error is still stored shows the expired card again, since
        // hideExpired already ran when the login button was pressed.
        if (resultCode == Activity.RESULT_CANCELED && mApiError != null && mApiError.code == 401) {
            handlerExpire();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (String sn : SocialRequestFactory.availableSns) {
            SocialRequestFactory.get(getActivity(), sn).onSaveInstanceState(outState);
        }
    }
}
