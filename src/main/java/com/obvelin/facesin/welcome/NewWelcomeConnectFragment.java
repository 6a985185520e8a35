/*
 * Shows the social networks as a list during onboarding and lets the user log in to or out of each
 * one by tapping its row. The row order comes from loadSnOrder, which keeps it in a static list
 * read from a private file or, failing that, from a comma-separated string resource; the adapter
 * and the click handler both index that same list. Each network's SocialRequest from
 * SocialRequestFactory receives the fragment's start, stop, activity-result and save-state
 * callbacks. When a login completes, the fragment fetches the profile to show the username, puts
 * the count of connected networks in the title and reveals Next. The hosting activity must
 * implement ConnectNavigationListener and handles Back and Next.
 */
package com.obvelin.facesin.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class NewWelcomeConnectFragment extends Fragment implements
	SocialRequest.LoginListener {
    private View layout;
    private View mLearnMoreLayout;
    private View mLearnMoreGotIt;
    private View mBack;
    private View mNext;
    private TextView mTvLearnMore;
    private int mNetworksCounter = 0;
    private TextView tvWelcomeTitle;
    private boolean mCanContinue;
    private ConnectNavigationListener mListener;

    private DragSortListView mListView;
    private SnsListAdapter mSnsAdapter;
    /**
     * Holds one request per entry of availableSns, in the same order, each created and given
     * onCreateFlow with the saved state in onCreateView.
     */
    private SocialRequest[] mSocialRequests;
    private static final String snOrderFile = "sn_order";
    /**
     * Static, so once loaded the order is shared by every instance of this fragment and reused
     * until the process ends.
     */
    private static ArrayList<String> snItems = null;


    /**
     * Returns the cached list if there is one. Otherwise it reads one name per line from the
     * app-private file and keeps it only when there are exactly six lines. A missing or unreadable
     * file, or one with say five lines, falls back to splitting R.string.sns on commas, and the
     * length of that list is not checked.
     */
    public static ArrayList<String> loadSnOrder(Context c) {
	if(snItems != null) {
	    return snItems;
	}
	File f = c.getFileStreamPath(snOrderFile);
	Log.d("NewWelcome", f.getAbsolutePath());
	try {
	    if(f.exists()) {
		snItems = new ArrayList<String>(
			FileUtils.readLines(f));
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}

	if(snItems == null || snItems.size() != 6) {
	    String sns = c.getResources().getString(R.string.sns);
	    snItems = new ArrayList<String>(Arrays.asList(sns.split(",")));
	    Log.d("NewWelcome", snItems.toString());
	}

	return snItems;
    } 


    /**
     * Writes the cached list one name per line to the same file that loadSnOrder reads, so a saved
     * order is picked up the next time the cache is empty.
     */
    private void saveSnOrder() {
	File f = getActivity().getFileStreamPath(snOrderFile);
	try {
	    FileUtils.writeLines(f, snItems);
	} catch (IOException e) {
	}
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	// The cast throws ClassCastException unless the host activity implements
	// ConnectNavigationListener, which the Back and Next listeners rely on.
	mListener = (ConnectNavigationListener) activity;
    }

    public interface ConnectNavigationListener {
	public void onConnectBack();
	public void onConnectNext();
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// Clears the screen name that onCreateView sets.
	AnalyticsUtils.sendScreenView(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	AnalyticsUtils.sendScreenView("Welcome Connect Screen");
	Log.d("NewWelcome", "OnCreate");
	layout = inflater.inflate(R.layout.new_welcome_connect,
	container, false);

	mLearnMoreLayout = layout.findViewById(R.id.welcomeConnectLearnMore);
	mLearnMoreGotIt = layout.findViewById(R.id.infoCardStoryGotItLayout);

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
	

	// Must run before the adapter is created, because getCount and getItem read snItems directly.
	snItems = loadSnOrder(App.CONTEXT);

        mSnsAdapter = new SnsListAdapter(getActivity());
	mListView = (DragSortListView) layout.findViewById(android.R.id.list);
	mListView.setAdapter(mSnsAdapter);
	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> adapter, View view,
		    int pos, long id) {
		// The position indexes snItems because the adapter lists that same list. The name is
		// lowercased with Locale.US so the result does not depend on the device locale.
		String item = snItems.get(pos);
		onSocialButtonClick(item.toLowerCase(Locale.US));
	    }
	});

	// Init the SNs
	mSocialRequests = new SocialRequest[SocialRequestFactory.availableSns.length];
	// Creates a request per network and starts its flow with the saved state, so state stored by
	// onSaveInstanceState is handed back on recreation.
	for(int i = 0; i < SocialRequestFactory.availableSns.length; i++) {
	    mSocialRequests[i] = SocialRequestFactory.get(getActivity(),
		    SocialRequestFactory.availableSns[i]);
	    mSocialRequests[i].onCreateFlow(savedInstanceState, null);
	}


	tvWelcomeTitle = (TextView) layout.findViewById(R.id.welcome_title);
	
	mTvLearnMore = (TextView) layout.findViewById(R.id.learnMoreConnect);
	initLearnMore();
	
	// mCanContinue is false on first creation, so Back shows until a login completes. If the view
	// is rebuilt after showNext, both buttons are left as the layout sets them.
	if (!mCanContinue) {
		mNext.setVisibility(View.GONE);
		mBack.setVisibility(View.VISIBLE);
	}
	return layout;
    }

    ClickableSpan clickableSpan = new ClickableSpan() {
		
		@Override
		public void onClick(View widget) {
			onLearnMoreClick();
			
		}
    };

	// Makes the text between the parentheses a clickable "learn more" link
	private void initLearnMore() {
		String learnMoreStr = mTvLearnMore.getText().toString();
		// The span runs from just after "(" up to, but not including, the next ")". For "Why?
		// (Learn more)", "(" is at 5, so index1 is 6; ")" is found at 16, so "Learn more" becomes
		// the link. The text must contain ")" after "(", because otherwise index2 is -1 and
		// setSpan rejects the range.
		int index1 = learnMoreStr.indexOf("(") + 1;
		int index2 = learnMoreStr.indexOf(")", index1 + 1);
		
		SpannableString spannStr = new SpannableString(learnMoreStr);
		spannStr.setSpan(clickableSpan, index1, index2, 0);
		mTvLearnMore.setText(spannStr);
		// Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan.
		mTvLearnMore.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	protected void onLearnMoreClick() {
		mLearnMoreLayout.setVisibility(View.VISIBLE);

	}

    private View.OnClickListener onBackListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    mListener.onConnectBack();
	}
    };


    private View.OnClickListener onNextListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    // Returns early once the fragment is detached, because this listener is also fired by
	    // performClick from the asynchronous profile callback.
	    if (getActivity() == null || isDetached()) return;
	    mListener.onConnectNext();
	}
    };

    /**
     * Reads the shared snItems directly, so the row count and order follow that list. Item ids are
     * the names' hash codes, which ties them to the network rather than to the position.
     */
    class SnsListAdapter extends BaseAdapter {
	private int padding;
	private Activity mContext;

	public SnsListAdapter(Activity context) {
	    // Converts 8 dp to pixels; at density 2.0 this is 16 px.
	    padding =  (int)(8 * context.getResources().getDisplayMetrics().density);
	    mContext = context;
	}

	@Override
	public int getCount() {
	    return snItems.size();
	}

	@Override
	public Object getItem(int position) {
	    return snItems.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return snItems.get(position).hashCode();
	}

	@Override
	public boolean isEnabled(int position) {
	    return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View v = convertView;
	    // Reuses a recycled row when the list provides one. Both branches below reset the title,
	    // description, backgrounds and padding, so nothing stale carries over.
	    if(v == null) {
		v = LayoutInflater.from(mContext).inflate(
			R.layout.my_networks_sn_item, parent, false);
	    }

	    String sn = (String) getItem(position);
	    if(sn != null) {
		SocialRequest req = SocialRequestFactory.get(mContext, sn);

		View icon = v.findViewById(R.id.drag_handle);
		TextView title = (TextView) v.findViewById(R.id.connectTitle);
		TextView desc = (TextView) v.findViewById(R.id.connectDesc);

		v.setBackgroundResource(req.getBackgroundResource());
		icon.setBackgroundResource(req.getAddFriendIcon());
		// Logged-in rows show the fetched username, or the "connected" text before one is known,
		// and offer log out. Other rows offer log in and show the network name.
		if(req.isLoggedIn()) {
		    title.setText((req.getUsername() != null) ? 
			    req.getUsername() : getString(R.string.connected));
		    desc.setText(R.string.log_out);
		    desc.setVisibility(View.VISIBLE);
		} else {
		    title.setText(R.string.log_in);
		    desc.setText((String)getItem(position));
		    desc.setVisibility(View.VISIBLE);
		}

		v.setPadding(padding, padding, padding, padding);
	    }

	    return v;
	}
    }

    @Override
    public void onStart() {
	super.onStart();
	// Each network's request receives onStart, whether or not it is logged in.
	for(String sn : SocialRequestFactory.availableSns) {
	    SocialRequestFactory.get(getActivity(), sn).onStart();
	}
    }

    @Override
    public void onStop() {
	super.onStop();
	for(String sn : SocialRequestFactory.availableSns) {
	    SocialRequestFactory.get(getActivity(), sn).onStop();
	}
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Every result reaches every network's request, whatever the requestCode. WelcomeActivity
	// forwards its results here.
	for(String sn : SocialRequestFactory.availableSns) {
	    SocialRequestFactory.get(getActivity(), sn).onActivityResult(
		    requestCode, resultCode, data);
	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	for(String sn : SocialRequestFactory.availableSns) {
	    SocialRequestFactory.get(getActivity(), sn).onSaveInstanceState(
		    outState);
	}
    }

    /**
     * showNext runs right after fetchMe is called and does not wait for its listener, so Next
     * appears as soon as any login finishes.
     */
    public void onLoginFinished(final String sn) {
	final SocialRequest req = SocialRequestFactory.get(getActivity(), sn);

	// Fetch the screen name so we can display it in the list
	req.fetchMe(new SocialRequest.OnMeListener() {
	    @Override
	    public void onMeResult(Exception e, Person me) {
		// When LifecycleUtils reports the activity finished, the result is dropped so no views are
		// touched.
		if(LifecycleUtils.isAtivityFinished(getActivity())) {
		    return;
		}

		if(me != null) {
		    if(mSnsAdapter != null) {
			// Set the username of the respective sn
			req.setUsername(me.cn);
			mSnsAdapter.notifyDataSetChanged();
		    }
		}

		// The count is recomputed from each network's login state rather than incremented, so
		// logouts are counted too. With two logged in, the plural string is formatted with 2 and
		// the welcome suffix is appended.
		mNetworksCounter = getNumLogins();
		int titleResId = (mNetworksCounter == 1) ? R.string.network_activated_singular
			: R.string.network_activated_plural;
		String numNetworks = String.format(getString(titleResId),
			mNetworksCounter);
		tvWelcomeTitle.setText(numNetworks + getString(R.string.networks_welcome_title));
		// At four or more connected networks the screen moves on by itself: performClick goes
		// through onNextListener to the host's onConnectNext.
		if(mNetworksCounter >= 4){
			mNext.performClick();
		}
		// Runs even when no profile came back, so the rows still reflect the new login state.
		mSnsAdapter.notifyDataSetChanged();

	    }
	}, 100, 100);
	showNext();
    }

    // Handles a click on a social network item
    protected void onSocialButtonClick(String sn) {
	SocialRequest req = SocialRequestFactory.get(getActivity(),
		sn);
	// Toggles the network. A login passes this fragment as listener, so onLoggedIn follows; a
	// logout refreshes the rows at once.
	if (!req.isLoggedIn()) {
	    req.login(null, this);
	} else {
	    req.logout();
	    mSnsAdapter.notifyDataSetChanged();
	}
    }

    private void hideNext() {
	mCanContinue = false;
	mNext.setVisibility(View.GONE);
	mBack.setVisibility(View.VISIBLE);
    }

    /**
     * Records that Next is showing, so a rebuilt view does not hide it again in onCreateView.
     */
    private void showNext() {
	mCanContinue = true;
	mNext.setVisibility(View.VISIBLE);
	mBack.setVisibility(View.GONE);
    }

    @Override
    public void onLoggedIn(String sn) {
	Log.d("NewWelcomeConnect", "OnLoggedIn");
	SimpleDateFormat sdf = new SimpleDateFormat(
		"EEE, d MMM yyyy HH:mm:ss", Locale.US);
	String msg = sn + " " + sdf.format(new Date(
		System.currentTimeMillis()));
	AnalyticsUtils.sendEvent("Log in completed", msg, null, null);	
	onLoginFinished(sn);	
    }


    /**
     * Counts over availableSns, not snItems, so the result ranges from 0 to availableSns.length.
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
