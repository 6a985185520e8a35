/*
 * Shows the user's friends from one social network as a checkable, filterable list and returns the
 * ones ticked. A FriendsLoader delivers the full list into mFriends, and the displayed subset
 * (mFilteredFriends) is turned into a cursor by FriendsLoader.personsToCursor and handed to
 * FriendsAdapter. The set mChecked is shared by the row click handlers, the action bar titles and
 * saveResult, so toggling a row updates the title at once and decides the returned list. The
 * result stays RESULT_CANCELED until saveResult runs on Done or Back after friends have loaded.
 * Saved state carries the filtered list, the checked set and the search text across recreation.
 */
package com.obvelin.facesin.social;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.NetworkUtils;
import com.obvelin.facesin.custom.RoundedImageView;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.loaders.FriendsLoader;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

/**
 * Activity made to pick friends. </br> Is started with startActivityForResult.
 * </br> EXTRA_SOCIAL_NETWORK: pass a String extra naming the social network
 * whose friends will be loaded. </br> EXTRA_SELECTED: pass a
 * List&lt;Person&gt; of friends picked in a past usage of the activity. </br>
 * 
 * To receive the friends who were selected/picked the method
 * onActivityResult(int requestCode, int resultCode, Intent data) will be
 * invoked with RESULT_OK and the following extra. </br>
 * EXTRA_PICKED_FRIENDS returns List<Person>. </br>
 */
public class PickFriendsActivity extends ActionBarActivity implements
		SearchView.OnQueryTextListener,
		LoaderManager.LoaderCallbacks<LoaderResult<List<Person>>> {

	public static final String EXTRA_PICKED_FRIENDS = "EXTRA_PICKED_FRIENDS";
	public static final String EXTRA_SOCIAL_NETWORK = "EXTRA_SOCIAL_NETWORK";
	public static final String EXTRA_SELECTED = "extra_selected";

	/**
	 * Keys under which onSaveInstanceState stores the filtered list, the checked set and the
	 * search text for onCreate to read back.
	 */
	private static final String SAVE_FILTERED = "filtered";
	private static final String SAVE_QUERY = "checked";
	private static final String SAVE_CHECKED = "SAVE_CHECKED";

	/**
	 * One static thread for all instances, so filter tasks run one at a time in the order typed
	 * and their posts reach the main thread in that order; the last keystroke's list is applied
	 * last.
	 */
	private static Executor executor = Executors.newSingleThreadExecutor();

	private SearchView searchView;
	/**
	 * Friends currently ticked. Rows rebuild a fresh Person from the cursor and test it with
	 * contains, so membership depends on Person's equals and hashCode.
	 */
	private HashSet<Person> mChecked;
	/**
	 * Search text restored from saved state and put back into the SearchView when the menu is
	 * built.
	 */
	private CharSequence mQuery;
	/**
	 * Filter in its lowercased, accent-stripped form, read by bindView for highlighting; null or
	 * empty means no highlight.
	 */
	private String mFilter;

	/**
	 * Full loaded list, null until onLoadFinished runs; mFilteredFriends is the subset shown.
	 */
	private List<Person> mFriends;
	private List<Person> mFilteredFriends;

	private ListView mListView;
	private FriendsAdapter mFriendsAdapter;
	/**
	 * Created on the main thread in onCreate, so runnables posted from the executor run on the UI
	 * thread.
	 */
	private Handler mHandler;

	private View.OnClickListener onDoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveResult();
			finish();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The lists this class builds are LinkedLists, which are Serializable, so the cast holds
		// for them.
		outState.putSerializable(SAVE_FILTERED,
				(Serializable) mFilteredFriends);
		outState.putSerializable(SAVE_CHECKED, mChecked);
		outState.putCharSequence(SAVE_QUERY, searchView.getQuery());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_friends_layout);
		mHandler = new Handler();
		mListView = (ListView) findViewById(android.R.id.list);

		// Friends picked earlier start out ticked; an empty list leaves mChecked null until the
		// default below.
		if (getIntent().hasExtra(EXTRA_SELECTED)) {
			List<Person> prevPicked = (List<Person>) getIntent()
					.getSerializableExtra(EXTRA_SELECTED);
			if (prevPicked != null && prevPicked.size() > 0) {
				mChecked = new HashSet<Person>(prevPicked);
			}
		}

		// Saved state is read after the intent, so after recreation the current ticks replace the
		// caller's preselection. A failed cast is swallowed and leaves earlier values in place.
		if (savedInstanceState != null) {
			try {
				mFilteredFriends = (List<Person>) savedInstanceState
						.getSerializable(SAVE_FILTERED);
				mQuery = savedInstanceState.getCharSequence(SAVE_QUERY);
				mChecked = (HashSet<Person>) savedInstanceState
						.getSerializable(SAVE_CHECKED);
			} catch (Exception e) {
			}
		}

		// From here on mChecked is never null, which saveResult and bindView rely on.
		if (mChecked == null) {
			mChecked = new HashSet<Person>();
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		updateActionBarTitles();

		// Leaving by any path that skips saveResult returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		findViewById(R.id.done).setOnClickListener(onDoneListener);
		mFriendsAdapter = new FriendsAdapter(this);
	}

	/**
	 * Title becomes the selected count and the subtitle the sorted names; with three or more picks
	 * only each first word is used. {"Ann Lee","Bob Ray"} gives "Ann Lee, Bob Ray"; adding "Cy Do"
	 * gives "Ann, Bob, Cy". With nothing picked the default title shows and a null subtitle clears
	 * it.
	 */
	private void updateActionBarTitles() {
		String title = getString(R.string.pick_friends);
		String subtitle = null;
		if (mChecked != null && mChecked.size() > 0) {
			String[] checked = new String[mChecked.size()];
			int i = 0;
			for (Person p : mChecked) {
				if (mChecked.size() >= 3) {
					checked[i++] = p.cn.split(" ")[0];
				} else {
					checked[i++] = p.cn;
				}
			}
			// Sorting makes the subtitle order independent of HashSet iteration order.
			Arrays.sort(checked);
			title = String.format(Locale.US, getString(R.string._d_selected),
					mChecked.size());
			subtitle = TextUtils.join(", ", checked);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(title);
			ab.setSubtitle(subtitle);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mListView.setAdapter(mFriendsAdapter);
		// Right padding mirrors the left one but is raised to dp32 when the left is at most dp16,
		// and bottom reuses top; a left padding of 0 gives a right padding of dp32.
		int left = mListView.getPaddingLeft();
		int top = mListView.getPaddingTop();
		int right = left;

		if (right <= getResources().getDimensionPixelSize(R.dimen.dp16)) {
			right = getResources().getDimensionPixelSize(R.dimen.dp32);
		}

		mListView.setPadding(left, top, right, top);

		// initLoader reuses an existing loader with this id across configuration changes, so the
		// last result comes back through onLoadFinished.
		getSupportLoaderManager().initLoader(LoaderConstants.LOADER_ID_LOAD_FRIENDS, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = false;

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			Context ctx = ab.getThemedContext();
			if (ctx != null) {
				// A new SearchView is built each time the menu is created, and a restored query is
				// set back without submitting it.
				searchView = new SearchView(ctx);
				searchView.setQueryHint("Filter friends");
				searchView.setOnQueryTextListener(this);

				if (mQuery != null) {
					searchView.setQuery(mQuery, false);
				}

				MenuItem menuItem = menu.add("Search");
				menuItem.setIcon(R.drawable.ic_ac_search).setActionView(
						searchView);
				// Collapsing the action view shows only the search icon until it is tapped.
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

				ret = true;
			}
		}

		return ret;
	}

	/**
	 * When pressing the back button this method saves the current result for
	 * the activity
	 */
	@Override
	public void onBackPressed() {
		saveResult();
		super.onBackPressed();
	}

	/**
	 * Saves the current result set by the activity
	 */
	protected void saveResult() {
		// Without loaded friends nothing is set and the result stays canceled. Walking mFriends
		// rather than mChecked returns picks in load order and drops ticked persons that are not
		// in the loaded list.
		if (mFriends != null) {
			List<Person> checkedFriends = new LinkedList<Person>();

			Intent data = new Intent();

			for (Person user : mFriends) {
				if (mChecked.contains(user)) {
					checkedFriends.add(user);
				}
			}

			data.putExtra(EXTRA_PICKED_FRIENDS,
					(Serializable) checkedFriends);

			setResult(RESULT_OK, data);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	/**
	 * Filtering runs on the executor into its own list, and the list, the filter and the cursor
	 * swap are handed to the main thread through mHandler. Matching is a case- and
	 * accent-insensitive substring test, so "jose" matches "José" and an empty filter matches
	 * everyone. Queries typed before friends load are ignored.
	 */
	@Override
	public boolean onQueryTextChange(final String filter) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (mFriends != null) {
					final List<Person> filteredFriends = new LinkedList<Person>();

					final String normalizedFilter = StringUtils.stripAccents(filter.toLowerCase(Locale.US));
					for (Person friend : mFriends) {
						String friendCn = StringUtils.stripAccents(friend.cn
								.toLowerCase(Locale.US));
						if (friendCn.contains(normalizedFilter)) {
							filteredFriends.add(friend);
						}
					}

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mFilteredFriends = filteredFriends;
							// The normalized form is kept so bindView searches names normalized
							// the same way.
							mFilter = normalizedFilter;
							mFriendsAdapter
									.swapCursor(FriendsLoader
											.personsToCursor(mFilteredFriends));
						}
					});
				}
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes without saveResult, so the caller receives RESULT_CANCELED.
		if (item.getItemId() == android.R.id.home) {
			// finish() is the BACK button. It will return to the activity that
			// started the PickFriendsActivity
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports this screen while visible; onStop sends null to clear it.
		AnalyticsUtils.sendScreenView("Check-in, pick friends screen");
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsUtils.sendScreenView(null);
	}

	@Override
	public Loader<LoaderResult<List<Person>>> onCreateLoader(int id, Bundle args) {
		// The network name from the intent selects what FriendsLoader fetches; id and args are not
		// used.
		String sn = getIntent().getStringExtra(EXTRA_SOCIAL_NETWORK);
		return new FriendsLoader(sn, this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onLoadFinished(Loader<LoaderResult<List<Person>>> loader,
			LoaderResult<List<Person>> result) {
		// On failure a toast names the cause, checked in order: no connection, then an
		// IOException, else a generic error, and the activity finishes canceled. On success a
		// restored non-empty filtered list is kept so the filter survives recreation.
		mFriends = result.result;

		// load done
		mListView.setVisibility(View.VISIBLE);
		findViewById(R.id.loadingContent).setVisibility(View.GONE);
		if (result.exception != null || result.result == null) {
			if (!NetworkUtils.isConnected()) {
				Toast.makeText(this, R.string.no_internet_connection,
						Toast.LENGTH_LONG).show();
			} else if (result != null && result.exception instanceof IOException) {
				Toast.makeText(this,
						R.string.network_error_please_try_again_,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this,
						R.string.unexpected_error_please_try_again_,
						Toast.LENGTH_LONG).show();
			}
			finish();
		} else {
			// An empty filtered list counts as no filter, so a filter that matched nobody shows
			// everyone again after recreation.
			if (mFilteredFriends == null || mFilteredFriends.size() == 0) {
				mFilteredFriends = new LinkedList<Person>(mFriends);
			}

			mFriendsAdapter.swapCursor(FriendsLoader
					.personsToCursor(mFilteredFriends));
		}
	}

	@Override
	public void onLoaderReset(Loader<LoaderResult<List<Person>>> loader) {
		// Dropping the cursor also clears the alphabet indexer through the swapCursor override.
		mFriendsAdapter.swapCursor(null);
	}

	/**
	 * Binds cursor rows built by personsToCursor and indexes them for fast scroll by the first
	 * letter of the name column, using the letters in the alphabet string resource.
	 */
	class FriendsAdapter extends CursorAdapter implements SectionIndexer {
		private AlphabetIndexer mAlphabetIndexer;
		private Context mContext;
		private int mImageSize;

		public FriendsAdapter(Context context) {
			super(context, null, false);

			String alphabet = context.getString(R.string.alphabet);
			mContext = context;
			mImageSize = (int) context.getResources().getDimension(
					R.dimen.checkinFriendImageSize);

			int sortIndex = FriendsLoader.POS_CN;

			// Created with no cursor; swapCursor supplies each new one.
			mAlphabetIndexer = new AlphabetIndexer(null, sortIndex, alphabet);

		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// The indexer is moved to the new cursor before the base swap, so section lookups and
			// rows use the same cursor.
			mAlphabetIndexer.setCursor(newCursor);
			return super.swapCursor(newCursor);
		}

		@Override
		public Object[] getSections() {
			return mAlphabetIndexer.getSections();
		}

		@Override
		public int getPositionForSection(int i) {
			// With no cursor every section maps to position 0 rather than asking the indexer.
			return (this.getCursor() == null ? 0 : mAlphabetIndexer
					.getPositionForSection(i));
		}

		@Override
		public int getSectionForPosition(int i) {
			return (this.getCursor() == null ? 0 : mAlphabetIndexer
					.getSectionForPosition(i));
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			RoundedImageView iv = (RoundedImageView) v.findViewById(R.id.friendImage);
			TextView tvName = (TextView) v.findViewById(R.id.friendName);
			CheckBox cb = (CheckBox) v.findViewById(R.id.friendCheckBox);

			// A fresh Person is built for each bind, so it is matched against mChecked by
			// equality, not identity.
			final Person friend = new Person();

			// Get data from cursor
			friend.id = cursor.getString(FriendsLoader.POS_ID);
			friend.cn = cursor.getString(FriendsLoader.POS_CN);
			friend.photo = cursor.getString(FriendsLoader.POS_PHOTO);
			friend.sn = cursor.getString(FriendsLoader.POS_SN);

			// Photos are resized to a mImageSize square, with the default profile image shown
			// while loading and on error.
			Picasso.with(mContext).load(friend.photo)
					.placeholder(R.drawable.default_profile)
					.error(R.drawable.default_profile)
					.resize(mImageSize, mImageSize).into((Target) iv);

			if (TextUtils.isEmpty(mFilter)) {
				tvName.setText(friend.cn);
			} else {
				// The match is searched in the lowercased, accent-stripped name but spanned on the
				// original text, so it is highlighted only where the two have equal length.
				String cn = StringUtils.stripAccents(friend.cn.toLowerCase(Locale.US));
				int index1 = cn.indexOf(mFilter);
				int index2 = index1 + mFilter.length();
				SpannableString spanStr = new SpannableString(friend.cn);
				if (index1 != -1 && cn.length() == friend.cn.length()) {
					spanStr.setSpan(new TextAppearanceSpan(mContext,
							R.style.searchTextHiglightFriends), index1, index2,
							0);
				}
				tvName.setText(spanStr);
			}

			// The row's Person is stored as the checkbox tag.
			cb.setChecked(mChecked.contains(friend));
			cb.setTag(friend);

			// The same listener goes on the checkbox and the whole row, so tapping either toggles
			// the friend; notifyDataSetChanged rebinds every row so each checkbox reflects
			// mChecked.
			View.OnClickListener checkListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (mChecked.contains(friend)) {
						mChecked.remove(friend);
					} else {
						mChecked.add(friend);
					}

					updateActionBarTitles();

					notifyDataSetChanged();
				}
			};

			cb.setOnClickListener(checkListener);
			v.setOnClickListener(checkListener);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Only inflates the row; bindView fills it for each cursor position.
			return LayoutInflater.from(context).inflate(
					R.layout.checkin_friend, parent, false);
		}
	}
}
