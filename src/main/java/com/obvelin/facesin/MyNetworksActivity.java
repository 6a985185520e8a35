/*
 * Lets the user order social networks by dragging and log in or out of each. The order is a static
 * list of network names, loaded once from a private file or from the comma-separated sns resource,
 * changed by drops and written back in onPause. Rows show each network's login state from
 * SocialRequestFactory; a tap logs in or out, and the static changed flag marks that a login state
 * changed. Lifecycle callbacks, activity results and saved state go to one SocialRequest per
 * available network, and the first visit shows a one-time drag tip.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class MyNetworksActivity extends ActionBarActivity implements SocialRequest.LoginListener, ToolTipView.OnToolTipViewClickedListener {
	/**
	 * Name of a file in the app's private files directory holding one network name per line.
	 */
	private static final String snOrderFile = "sn_order";
	private SocialRequest[] mSocialRequests;
	private SnsListAdapter mSnsAdapter;
	private DragSortListView mListView;
	/**
	 * Static cache: after the first load, loadSnOrder hands the same list to every caller, so
	 * drops here show everywhere without a reload.
	 */
	private static ArrayList<String> snItems;
	/**
	 * Set to true on logout and on login; nothing in this class resets it.
	 */
	public static boolean changed = false;
	private ToolTipView myToolTipView;

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause writes the order each time the screen leaves the foreground, including
		// after every drag session.
		saveSnOrder();
        // Clears the screen name sent in onResume.
        AnalyticsUtils.sendScreenView(null);
	}

	public static ArrayList<String> loadSnOrder(Context context) {
		if (snItems != null) {
			return snItems;
		}
		File f = context.getFileStreamPath(snOrderFile);
		Log.d("SNS: ", f.getAbsolutePath());
		try {
			// A saved file with a different number of lines, for example 5, still loads here but
			// is replaced by the default below.
			if (f.exists()) {
				snItems = new ArrayList<String>(FileUtils.readLines(f));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// fall back to the default order when the saved one is missing or incomplete
		if (snItems == null || snItems.size() != 6) {
			String sns = context.getResources().getString(R.string.sns);
			// Split on commas with no trimming, so any spaces in the resource string stay part of
			// the names.
			snItems = new ArrayList<String>(Arrays.asList(sns.split(",")));
			Log.d("SNS: ", snItems.toString());
		}
		return snItems;
	}

	private void saveSnOrder() {
		File f = getFileStreamPath(snOrderFile);
		try {
			// Overwrites the whole file with the current static list.
			FileUtils.writeLines(f, snItems);
		} catch (IOException e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_networks);

        getWindow().setBackgroundDrawableResource(R.color.background_holo_light);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

		snItems = loadSnOrder(App.CONTEXT);
		mSnsAdapter = new SnsListAdapter(MyNetworksActivity.this);
		mListView = (DragSortListView) findViewById(android.R.id.list);
		mListView.setDropListener(onDrop);
		mListView.setAdapter(mSnsAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				// Names are lower-cased before the factory lookup; Locale.US keeps the result the
				// same on devices whose locale changes letter casing.
				String item = snItems.get(pos);
				onSocialButtonClick(item.toLowerCase(Locale.US));
			}
		});
		// One request per available network; these are the objects that get the lifecycle, result
		// and saved-state calls below.
		mSocialRequests = new SocialRequest[SocialRequestFactory.availableSns.length];
		for (int i = 0; i < SocialRequestFactory.availableSns.length; ++i) {
			mSocialRequests[i] = SocialRequestFactory.get(this, SocialRequestFactory.availableSns[i]);
			mSocialRequests[i].onCreateFlow(savedInstanceState, null);
		}
		// Networks already logged in go through onLoginFinished so their rows can show the fetched
		// username.
		for (String sn : SocialRequestFactory.availableSns) {
			if (SocialRequestFactory.get(this, sn).isLoggedIn()) {
				onLoginFinished(sn);
			}
		}

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is saved before the tip shows, so the tip appears at most once even if the
        // screen closes within the delay.
        if (!sp.getBoolean("dragTipShown", false)) {
            sp.edit().putBoolean("dragTipShown", true).apply();
			// showDragTip anchors to the list's first child, which exists only after the list has
			// laid out its rows; the 500 ms delay runs it after onCreate.
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
                    showDragTip();
				}
			}, 500);
        }
	}

    private void showDragTip() {
        // The background changes while the tip is up; onToolTipViewClicked restores the normal
        // one.
        getWindow().setBackgroundDrawableResource(R.color.background_bubble_present);
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip tip = new ToolTip()
                .withContentView(LayoutInflater.from(this).inflate(R.layout.my_networks_drag_tip, null))
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        myToolTipView = toolTipRelativeLayout.showToolTipForView(tip, mListView.getChildAt(0));
        myToolTipView.setOnToolTipViewClickedListener(this);
    }


    class SnsListAdapter extends BaseAdapter {

		private Activity mContext;
		private int padding;

		public SnsListAdapter(Activity context) {
			// Converts 8 dp to pixels: at density 2.0 the padding is 16 px.
			this.padding = (int) (8 * context.getResources().getDisplayMetrics().density);
			this.mContext = context;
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
			// Ids follow the name, not the position, so a moved row keeps its id.
			return snItems.get(position).hashCode();
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.my_networks_sn_item, parent, false);
			}
			final String sn = (String) getItem(position);
			if (sn != null) {
				final SocialRequest req = SocialRequestFactory.get(mContext, sn);
				View icon = v.findViewById(R.id.drag_handle);
				TextView title = (TextView) v.findViewById(R.id.connectTitle);
				TextView desc = (TextView) v.findViewById(R.id.connectDesc);
				v.setBackgroundResource(req.getBackgroundResource());
				icon.setBackgroundResource(req.getAddFriendIcon());
				// Logged-in rows show the fetched username, or the "connected" text before it
				// arrives, with a log-out hint; other rows show a log-in prompt with the network
				// name.
				if (req.isLoggedIn()) {
					title.setText(
							req.getUsername() != null ? req.getUsername() : MyNetworksActivity.this.getString(R.string.connected)
					);
					desc.setText(R.string.log_out);
					desc.setVisibility(View.VISIBLE);
				} else {
					title.setText(R.string.log_in);
					desc.setText((String) getItem(position));
					desc.setVisibility(View.VISIBLE);
				}
				v.setPadding(padding, padding, padding, padding);
			}
			return v;
		}
	}

	/**
	 * Removes then re-inserts: a drop from 0 to 2 on [A, B, C, D] gives [B, C, A, D]. The new
	 * order reaches the file only in onPause.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				String item = (String) mSnsAdapter.getItem(from);
				snItems.remove(from);
				snItems.add(to, item);
				mSnsAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Only the up button sets RESULT_OK; the finish button closes without a result.
			setResult(RESULT_OK);
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        AnalyticsUtils.sendScreenView("My Networks screen");
	}

    @Override
    public void onStart() {
        super.onStart();
        // Uses the requests built in onCreate, which runs before onStart.
        for (SocialRequest req : mSocialRequests) {
            req.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (SocialRequest req : mSocialRequests) {
            req.onStop();
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (SocialRequest req : mSocialRequests) {
			req.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (SocialRequest req : mSocialRequests) {
			req.onSaveInstanceState(outState);
		}
	}

	/**
	 * Login completes later through onLoggedIn, while logout takes effect at once, so only logout
	 * refreshes the list here.
	 */
	protected void onSocialButtonClick(String sn) {
		final SocialRequest req = SocialRequestFactory.get(this, sn);
		if (!req.isLoggedIn()) {
			req.login(null, this);
		} else {
			req.logout();
			mSnsAdapter.notifyDataSetChanged();
			changed = true;
		}
	}

	/**
	 * Refreshes the rows at once, then fetches the profile. The callback stops if the activity is
	 * finished or no person came back; otherwise it stores the person's cn as the username and
	 * refreshes again.
	 */
	public void onLoginFinished(String sn) {
		mSnsAdapter.notifyDataSetChanged();
		final SocialRequest req = SocialRequestFactory.get(this, sn);
		req.fetchMe(new SocialRequest.OnMeListener() {
			@Override
			public void onMeResult(Exception e, Person me) {
				if (LifecycleUtils.isAtivityFinished(MyNetworksActivity.this)) {
					return;
				}
				if (me == null) {
					return;
				}
				if (mSnsAdapter == null) {
					return;
				}
				req.setUsername(me.cn);
				mSnsAdapter.notifyDataSetChanged();
			}
		}, 100, 100);

	}

	/**
	 * Called through SocialRequest.LoginListener when a login started from this screen completes.
	 */
	@Override
	public void onLoggedIn(String sn) {
		onLoginFinished(sn);
		changed = true;
	}

    /**
     * Restores the background changed in showDragTip once the tip is tapped.
     */
    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        getWindow().setBackgroundDrawableResource(R.color.background_holo_light);
    }
}
