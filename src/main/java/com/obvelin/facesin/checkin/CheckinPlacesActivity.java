/*
 * Hosts a two-page pager of check-in place lists, nearby and recent, with a toolbar search for
 * places. On first creation after a notification launch, it reports an analytics event and a
 * feedback record. When asked through an intent extra, it cancels the check-in notification. Every
 * creation stores a flag in default shared preferences marking that check-in was opened. The
 * options menu builds a SearchView whose suggestion adapter is created once, gets the launching
 * intent's shared-stream URI, and receives both suggestion callbacks.
 */
package com.obvelin.facesin.checkin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.animations.ZoomOutPageTransformer;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.jobs.SendFeedbackJob;
import com.obvelin.facesin.notifications.NotificationsConstants;
import com.obvelin.facesin.places.PlacesSuggestionsAdapter;

import java.util.Locale;

public class CheckinPlacesActivity extends ActionBarActivity implements SearchView.OnSuggestionListener {

	/**
	 * Preference key written as true on every creation of this activity.
	 */
	public static final String SP_OPENED_CHECKIN = "SP_OPENED_CHECKIN";
	
	private ViewPager mViewPager;
	private PlacesSuggestionsAdapter mSuggestionsAdapter;
	
	/**
	 * Page titles in pager order; its length fixes the page count, and the pager adapter maps
	 * index 0 to nearby places and any other index to recent ones.
	 */
	private static int[] titles = new int[] {R.string.nearby, R.string.recent};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Drops the window background, so only the inflated layout draws behind the pages.
		getWindow().setBackgroundDrawable(null);
		// The root view is kept because the tab strip is looked up on it below.
		View contentView = getLayoutInflater().inflate(R.layout.viewpager_titlestrip_layout, null);
		setContentView(contentView);
		mViewPager = (ViewPager) findViewById(R.id.viewPagerMe);
		mViewPager.setAdapter(new CheckinPlacesAdapter(getSupportFragmentManager()));
		mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		((PagerTabStrip)contentView.findViewById(R.id.pager_title_strip)).setTabIndicatorColorResource(R.color.appColor);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
		// If user has opened from notification
		if (savedInstanceState == null && getIntent() != null && getIntent().hasExtra("notif-id")) {
			String notificationId = getIntent().getStringExtra("notif-id");
			
			// Report notification opened
			AnalyticsUtils.sendEvent("Notification opened", "Notification check-in no place", null, null);				

			// Report feedback notification opened
			SendFeedbackJob.send(new Feedback("notification", notificationId, "open"));
		}		
		
		// Clear checkin notification if there were any
		if (getIntent() != null && getIntent().hasExtra("checkin")) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// This has to be the id the check-in notification was posted with, or nothing is
			// cancelled.
			notificationManager.cancel(NotificationsConstants.CHECKIN_NOTIFICATION);
		}
		
		// Remember that check-in was opened
		PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).edit().putBoolean(SP_OPENED_CHECKIN, true).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Up closes this screen instead of navigating to a parent; the item still goes to super,
	    // which supplies the return value.
	    switch (item.getItemId()) {
 	        case android.R.id.home:
 	            finish();
		        break;
	    }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSuggestionSelect(int position) {		
		mSuggestionsAdapter.onClick(position);
		return true;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		mSuggestionsAdapter.onClick(position);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns false, so no menu is shown, when there is no action bar or themed context.
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			Context ctx = ab.getThemedContext();
			if (ctx != null) {
				// Add search view
				SearchView searchView = new SearchView(ctx);
				searchView.setQueryHint(getString(R.string.search_for_places_));
		        searchView.setOnSuggestionListener(this);
		        // Created only once, so re-creating the menu reuses the same suggestion adapter;
		        // the stream extra may be absent, leaving it null.
		        if (mSuggestionsAdapter == null) {
					Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);		        	
					mSuggestionsAdapter = new PlacesSuggestionsAdapter(ctx, this, "CHECKIN", stream);
		        }
		        searchView.setSuggestionsAdapter(mSuggestionsAdapter);

		        menu.add(R.string.search_places).setIcon(R.drawable.ic_ac_search).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		        return true;
			}
		}
		return false;
	}
	
	/**
	 * Inner class sharing its simple name with the package's list adapter; inside this activity
	 * the name refers to this pager adapter.
	 */
	class CheckinPlacesAdapter extends FragmentStatePagerAdapter {

		public CheckinPlacesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentStatePagerAdapter calls this only when it has no live or saved fragment for
			// the page, so a new instance is fine.
			if (position == 0) {
				return new CheckinPlacesNearbyFragment();
			} else {
				return new CheckinPlacesRecentFragment();
			}
		}
		
		
		@Override
		public int getCount() {
			return titles.length;
		}
		
		@Override
		public CharSequence getPageTitle(int pos) {
			// English locale rules keep the upper-casing the same whatever the device language.
			return getString(titles[pos]).toUpperCase(Locale.ENGLISH);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsUtils.sendScreenView(null);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Send screen view
		AnalyticsUtils.sendScreenView("Check-in, choose place screen");		
	}
}
