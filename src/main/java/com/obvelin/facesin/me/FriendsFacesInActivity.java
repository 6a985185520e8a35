/*
 * Shows the friends passed in the launching Intent as a serialized list of Person, one row each
 * with photo, name and, when the person has a dated story event, its place and how long ago it
 * was; tapping a row opens that person's stories. onCreate reads the extra and closes the screen
 * at once if it is missing or unreadable; otherwise it sets up the toolbar, sizes the photos,
 * wraps FriendsAdapter in a swing-in animation adapter and attaches it after half a second. The
 * inner adapter reads mFriends and mSize straight from the activity.
 */
package com.obvelin.facesin.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

import java.util.List;
import java.util.Locale;

public class FriendsFacesInActivity extends ActionBarActivity {

	public static final String EXTRA_FRIENDS = "extra_friends";

	private ListView mList;
	private FriendsAdapter mFriendsAdpater;
	private List<Person> mFriends;
	private int mSize;

	@Override
	public void finish() {
		super.finish();
		// Runs after every finish(), so the Up button and the early close when no friends were
		// passed both get this exit animation.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		AnalyticsUtils.sendScreenView(null);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.friends_facesin);

		AnalyticsUtils.sendScreenView("FacesIn Friends Screen");

		try {
			// The cast is unchecked; a cast or deserialization failure is caught and leaves
			// mFriends null.
			mFriends = (List<Person>) getIntent().getSerializableExtra(
					EXTRA_FRIENDS);
		} catch (Exception e) {
			// a missing or unreadable extra leaves mFriends null and closes the screen below
		}
		if (mFriends == null) {
			finish();
		} else {
			mList = (ListView) findViewById(R.id.list);
			Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(mToolbar);

			// Get a support ActionBar corresponding to this toolbar
			ActionBar ab = getSupportActionBar();

			if (ab != null) {
				// The count is passed twice, as the number and as a plural suffix: 1 gives "" and
				// 3 gives "s".
				ab.setSubtitle(String.format(Locale.getDefault(),
						getString(R.string.n_friends_using_facesin),
						mFriends.size(), mFriends.size() != 1 ? "s" : ""));

				// Enable the Up button
				ab.setDisplayHomeAsUpEnabled(true);
			}

			// Square edge, in pixels, that getView resizes every photo to.
			mSize = getResources().getDimensionPixelSize(R.dimen.person_item_height);

			mFriendsAdpater = new FriendsAdapter();

			final SwingBottomInAnimationAdapter sbi = new SwingBottomInAnimationAdapter(mFriendsAdpater);
			// The animation adapter needs the list view to animate rows as they appear.
			sbi.setAbsListView((AbsListView) findViewById(R.id.list));

			// The Handler is created on the UI thread, so the adapter is set there 500 ms later;
			// until then the list shows nothing.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mList.setAdapter(sbi);
				}
			}, 500);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	class FriendsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Guards against the null list left when the extra could not be read.
			return mFriends != null ? mFriends.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mFriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// Reuses a recycled row when the list offers one, so every field below must be set
			// again.
			if (convertView == null) {
				v = LayoutInflater.from(FriendsFacesInActivity.this).inflate(
						R.layout.person_item, parent, false);
			} else {
				v = convertView;
			}
			ImageView iv = (ImageView) v.findViewById(R.id.personImage);
			TextView name = (TextView) v.findViewById(R.id.personName);
			TextView desc = (TextView) v.findViewById(R.id.personTimeAgoCheckin);
			final Person item = (Person) getItem(position);
			
			// Shows the default profile image while loading and keeps it if loading fails; the
			// photo is scaled to an mSize square and center-cropped.
			Picasso.with(FriendsFacesInActivity.this).load(item.photo).placeholder(R.drawable.default_profile).error(R.drawable.default_profile).resize(mSize, mSize).centerCrop().into(iv);
			name.setText(item.cn);
			// A zero timestamp counts as no event, so the line is hidden.
			if (item.storyevent == null || item.storyevent.ts == 0) {
				desc.setVisibility(View.GONE);
			} else {
				desc.setText(item.storyevent.place.cn + ", " + StringUtils.getTimeAgo(item.storyevent.ts));
				// Needed because a recycled row may have been hidden for a previous person.
				desc.setVisibility(View.VISIBLE);
			}
			// Set on every bind so a recycled row opens the person now at this position.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(FriendsFacesInActivity.this, PersonStoriesActivity.class);
					i.putExtra("EXTRA_PERSON", item);
					startActivity(i);
				}
			});

			return v;
		}

	}
}
