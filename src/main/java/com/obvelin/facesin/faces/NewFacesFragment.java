/*
 * Shows the user's nearby persons as a grid of tiles that can be sorted, searched, refreshed and
 * swiped away. Data flows from onResume or onRefresh through reload to the FacesLoader, then
 * through onLoadFinished to onPersonsResponse, and finally through loadIt to FacesGridAdapter. A
 * response that arrives before LocationService has a current location is held in mPendingPersons
 * until onLocationChanged replays it. The fragment gets location callbacks by putting itself in
 * the static LocationService.locationListener. onDestroyView clears that field again. The chosen
 * sort order lives in the default shared preferences, and the person arrays survive recreation
 * through the saved-instance bundle.
 */
package com.obvelin.facesin.faces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.location.LocationListener;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.BusEvents.UpdateFacesEvent;
import com.obvelin.facesin.MyNetworksActivity;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.backend.NearbyPersons;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.jobs.SendFollowJob;
import com.obvelin.facesin.loaders.FacesLoader;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.showcaseview.OnShowcaseEventListener;
import com.obvelin.facesin.showcaseview.ShowcaseView;
import com.obvelin.facesin.showcaseview.ViewTarget;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.storyline.PersonStoriesActivity;
import com.obvelin.facesin.ui.ApiErrorHandlerFragment;
import com.obvelin.facesin.view.MultiSwipeRefreshLayout;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Acts as the loader callback for the faces loader, the location listener, the pull-to-refresh
 * listener and the search-suggestion listener all at once, so each of these paths ends in the same
 * fields and the same adapter.
 */
@SuppressWarnings({"FieldCanBeLocal", "RedundantIfStatement"})
public class NewFacesFragment extends ApiErrorHandlerFragment implements LoaderManager.LoaderCallbacks<LoaderResult<Person[]>>, LocationListener,
		SwipeRefreshLayout.OnRefreshListener, SearchView.OnSuggestionListener {

	// Request code for MyNetworksActivity started from the empty-state button; onActivityResult
	// reloads whenever it sees this code, whatever the result code.
	private static final int REQUEST_CODE = 2001;
	private static final String TAG = "FacesFragment";
	// Feet per meter, used only when the distance unit preference selects miles.
	private static final float METERS_TO_FEET = 3.28084F;

	// Keys of the saved-instance bundle (help layer, all persons, future events, filtered persons)
	// and of the default preferences (last update time, help already shown, sort ordinal, sort
	// radio id).
	private static final String SHOW_FACES_HELP = "ShowFacesHelp";
	private static final String LAST_UPDATE = "last_update";
	private static final String FACES_HELP_PREF = "FacesHelp";
	private static final String ORDER_BY_SELECTED = "order_by_selected";
	private static final String ORDER_MENU_ID = "order_menu_id";
	private static final String SAVE_ALL_PERSONS = "save_all_persons";
	private static final String FUTURE_EVENTS = "future_events";
    private static final String SAVE_FRIENDS = "SAVE_FRIENDS";

	// One hour in milliseconds; onResume compares the time since LAST_UPDATE against it to decide
	// whether the loader must be restarted.
	private static final long ONE_HOUR = 3600 * 1000;

	// Only the ordinal is persisted (as mOrder), so reordering these constants would change what
	// stored preference values mean.
	enum Sort { DISTANCE, TIME, RELEVANCE }

	private FacesSuggestionsAdapter mSuggestionsAdapter;
	private MultiSwipeRefreshLayout ptrLayout;
	// Element 0 is never shown: loadIt and sortBy drop it before building the grid list. Null
	// means nothing is loaded, which makes onResume reload, and a length of one or less means the
	// empty state.
	private Person[] mFilteredPersons;
	// Fed to the search suggestions adapter and saved with the instance state, alongside
	// mFilteredPersons.
	private Person[] mAllPersons;
    // Response kept while no location is known, replayed from onLocationChanged and cleared once
    // it has been handled.
    private Person[] mPendingPersons;
	// Kept in a field so onDestroy can dismiss it if it is still showing.
	private AlertDialog mMyNetworksDialg;
	private View loadingContent;
	private SwingBottomInAnimationAdapter mSwingBottomInAnimationAdapter;
	private ViewGroup layout;
	private GridView mFacesGrid;
	private View mEmpty;
	private TextView mLoadingText;

	protected int mDistancesMargin;

	// Upper bounds for getDistanceIndex, paired by index with distanceDrawables. getDistanceIndex
	// repeats these bounds as literals instead of reading the array, so a change here has to be
	// made there too.
	public static final int distances[] = new int[]{ 1, 10, 100, 500, Integer.MAX_VALUE };
	public static final int distanceDrawables[] = new int[]{ R.drawable.ic_walking, R.drawable.ic_distance_bike, R.drawable.ic_distance_moto, R.drawable.ic_distance_car, R.drawable.ic_distance_airplane };

    // Registered on the local broadcast manager in onCreateViewAbstract and unregistered in
    // onDestroyView. It only swaps the loading text, and onLocationChanged blanks that text again.
    BroadcastReceiver locationDelayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLoadingText.setText(R.string.acquiring_location_is_taking_longer_than_usual_);
        }
    };
    // True while the showcase help is visible; saved in the bundle so onViewCreated can show it
    // again after recreation.
    private boolean mShowFacesHelp;
    // Holds a Sort ordinal read from preferences, with a default of 0 (DISTANCE). mOrderMenuId
    // holds the view id of the radio button that chose it.
    private int mOrder;
    private int mOrderMenuId;
    // Starts from the FACES_HELP_PREF preference (true if unset) and turns false once the showcase
    // has been dismissed, so the help is shown at most once per install.
    private boolean mHasNotShown;
	private FacesGridAdapter mFacesGridAdapter;
	private boolean mHasFutureEvents;
	// Set by readPrefs when the "metric-system" preference parses to 1. It switches getDistance to
	// feet and miles and getDate to month-first dates.
	private boolean isMiles;

	@Override public void onPause(){
		// Passing null to sendScreenView marks that the faces screen is no longer the current
		// screen.
		super.onPause();
		AnalyticsUtils.sendScreenView(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsUtils.sendScreenView("Faces Screen");

		boolean mustUpdate = false;
		Context context = getActivity();

		// Timestamp written by onLoadFinished. The default of 0 makes the first run count as
		// stale, so the loader is restarted instead of reused.
		long lastUpdate = PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_UPDATE, 0);
		if (System.currentTimeMillis() - lastUpdate >= ONE_HOUR) {
			mustUpdate = true;
		}

		// Registering as the location listener before loading lets a response that has to wait for
		// a location be replayed when one arrives.
		if (mFilteredPersons == null || mustUpdate) {
            LocationService.locationListener = this;
			// An hour on, the loader is restarted so the persons are fetched anew, not delivered again.
			reload(mustUpdate, false);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Read in onCreate rather than later so showFacesHelpLayer, which may run from
		// onViewCreated, already knows whether the help was seen.
		mHasNotShown = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(FACES_HELP_PREF, true);
		// getActivity is already attached in onCreate, so the unit and sort preferences are read
		// before any view or loader needs them.
		readPrefs();
		//Get a EventBus instance and register
		EventBus.getDefault().register(this);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateViewAbstract(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);

		layout = (ViewGroup) inflater.inflate(R.layout.new_faces, container, false);

		mFacesGrid = (GridView) layout.findViewById(R.id.faces_gridView);

		// The adapter starts with a null list and reports zero items until loadIt or sortBy gives
		// it one.
		mFacesGridAdapter = new FacesGridAdapter(null);

		mEmpty = layout.findViewById(R.id.emptyFaces);

		// The grid gets the animating wrapper, but the click and swipe handlers index
		// mFacesGridAdapter's list directly, so grid positions must match that list's indices.
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mFacesGridAdapter);

		swingBottomInAnimationAdapter.setAbsListView(mFacesGrid);

		mFacesGrid.setAdapter(swingBottomInAnimationAdapter);

		mFacesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				Intent intent = new Intent(getActivity(), PersonStoriesActivity.class);

				// The position indexes the adapter's list, which is mFilteredPersons without
				// element 0, sorted, with the Facebook tile appended.
				intent.putExtra("EXTRA_PERSON", (Person) mFacesGridAdapter.getItem(position));

				// Started from the activity with code 87, not REQUEST_CODE; a result with this
				// code that reaches onActivityResult goes to the branch that checks the "unfollow"
				// extra.
				getActivity().startActivityForResult(intent, 87);

			}

		});

		loadingContent = layout.findViewById(R.id.loadingFriends);

		if (savedInstanceState != null) {
			mHasFutureEvents = savedInstanceState.getBoolean(FUTURE_EVENTS);
			setLastColumnText();
		}

		// Reset before restoring, so only a saved array leads to loadIt here. Otherwise onResume
		// finds null and starts a load.
		mFilteredPersons = null;

		mDistancesMargin = getResources().getDimensionPixelSize(R.dimen.dp16);

		mLoadingText = (TextView) layout.findViewById(R.id.loadingText);
		ptrLayout = (MultiSwipeRefreshLayout) layout.findViewById(R.id.facesSwipeRefresh);

		ptrLayout.setOnRefreshListener(this);

		ptrLayout.setColorSchemeResources(R.color.pullColor1, R.color.pullColor2, R.color.pullColor3, R.color.pullColor4);

		// The refresh gesture is tied to the grid's scroll position, so pulling down only
		// refreshes when the grid is at its top.
		ptrLayout.setSwipeableChildren(R.id.faces_gridView);

		if (savedInstanceState != null) {

			Serializable savedFriends = savedInstanceState.getSerializable(SAVE_FRIENDS);

			if (savedFriends != null && savedFriends instanceof Person[]) {

				mFilteredPersons = (Person[]) savedFriends;
			}

			Serializable savedAllPersons = savedInstanceState.getSerializable(SAVE_ALL_PERSONS);

			if (savedAllPersons != null && savedAllPersons instanceof Person[]) {
				mAllPersons = (Person[]) savedAllPersons;
			}
		}

		// Restored data is shown at once without a fetch; onResume then skips reloading unless an
		// hour has passed since LAST_UPDATE.
		if (mFilteredPersons != null) {
			loadIt();

		}

		lbm.registerReceiver(locationDelayReceiver, new IntentFilter("com.obvelin.faces.in.action.location.delay"));

		return layout;
	}

	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (savedInstanceState != null) {

			// Re-shows the help only if it was on screen at save time; showFacesHelpLayer still
			// checks mHasNotShown itself.
			mShowFacesHelp = savedInstanceState.getBoolean(SHOW_FACES_HELP);

			if (mShowFacesHelp) {
				showFacesHelpLayer();
			}
		}

		// Swiping a tile away removes it from the grid and sends a follow job for that person.
		// onStart vetoes the swipe for persons whose follow flag is false.
		final SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(ptrLayout, mFacesGrid, new SwipeDismissListViewTouchListener.OnDismissCallback() {

			@Override
			public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
				if (reverseSortedPositions.length > 0) {
					// The grid list is built from mFilteredPersons without its element 0, so the
					// position shifted by one stays below the array's length. The shifted value is
					// also written back into the caller's array, and pos - 1 undoes the shift for
					// the adapter list, which holds the person swiped.
					int pos = reverseSortedPositions[0];
					// Example: with mFilteredPersons of length 4, the grid holds three persons
					// plus the Facebook tile. Swiping position 0 gives pos 1, which removes
					// friends.get(0). Swiping the tile at position 3 gives pos 4, which fails the
					// length check below, so the tile is never dismissed this way.
					pos++;
					reverseSortedPositions[0] = pos;

					if (mFilteredPersons.length > pos) {

						// The person is fetched for the job before it is removed, since after
						// friends.remove the same index points at the next tile.
						SendFollowJob.send(mFacesGridAdapter.getFriends().get(pos - 1), false);

						if (mFacesGridAdapter != null) {
							List<Person> friends = mFacesGridAdapter.getFriends();
							friends.remove(pos - 1);

							// Removing from the list returned by getFriends changes the adapter's
							// own list, so a notify is enough to redraw.
							mFacesGridAdapter.notifyDataSetChanged();
						}
					}
				}

			}

			@Override public void onStart(View v, SwipeDismissListViewTouchListener swipe) {

				if (mFacesGridAdapter != null) {

					// Maps the touched tile back to its index in the adapter's list, the same
					// indexing that onDismiss uses.
					int pos = mFacesGrid.getPositionForView(v);
					Person p = mFacesGridAdapter.getFriends().get(pos);

					if (!p.follow) {
						swipe.cancel();
					}

				}

			}

		});

		// One listener serves both as touch handler and, through its scroll listener, as the
		// switch that ignores swipes while the grid scrolls.
		mFacesGrid.setOnTouchListener(touchListener);

		// Setting this scroll listener is required to ensure that during ListView scrolling,
		// we don't look for swipes.
		mFacesGrid.setOnScrollListener(touchListener.makeScrollListener());

	}

	@Override
	public void onDestroyView() {
		// Clearing the static listener stops LocationService from calling onLocationChanged, which
		// writes to mLoadingText, after this fragment's views are gone.
		LocationService.locationListener = null;
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
		lbm.unregisterReceiver(locationDelayReceiver);

		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The SearchView is built with the action bar's themed context so that it matches the bar
		// and not the fragment's theme.
		ActionBarActivity ab = (ActionBarActivity) getActivity();

		if (ab != null) {
			Context ctx = ab.getSupportActionBar().getThemedContext();
			if (ctx != null) {
				SearchView searchView = new SearchView(ctx);
				searchView.setQueryHint(getActivity().getString(R.string.search_faces));
				searchView.setOnSuggestionListener(this);
				// Kept across menu rebuilds. mAllPersons may still be null here; onPersonsResponse
				// later passes the loaded persons in with setFaces.
				if(mSuggestionsAdapter == null) {
					mSuggestionsAdapter = new FacesSuggestionsAdapter(getActivity(), getActivity(), mAllPersons);
				}
				searchView.setSuggestionsAdapter(mSuggestionsAdapter);

				MenuItem searchItem = menu.add(R.string.search_faces);
				searchItem.setIcon(R.drawable.ic_search_min);
				// Always shown in the bar; when collapsed it is just the icon, and it expands into
				// the search field when tapped.
				searchItem.setActionView(searchView).setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

				super.onCreateOptionsMenu(menu, inflater);

				// The sort entry comes from this resource, which is inflated after the search
				// item, so search is added to the menu first.
				inflater.inflate(R.menu.new_faces_menu, menu);
			}
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Arrays go in as Serializable and are read back in onCreateViewAbstract, where an
		// instanceof check guards against another type.
		outState.putSerializable(SAVE_FRIENDS, mFilteredPersons);
		outState.putSerializable(SAVE_ALL_PERSONS, mAllPersons);
		outState.putBoolean(SHOW_FACES_HELP, mShowFacesHelp);
		outState.putBoolean(FUTURE_EVENTS, mHasFutureEvents);
	}

	@Override public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// mOrderMenuId is a radio button id from the sort dialog, so an item is only checked if
		// the menu holds an item with that same id.
		MenuItem item = menu.findItem(mOrderMenuId);
		if (item != null) {
			item.setChecked(true);
		}
	}

	@SuppressWarnings("unchecked") @Override public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Opens the dialog and still lets the superclass see the item; both branches return
			// the superclass's result.
			case R.id.sort:
				showSortMenu();
				return super.onOptionsItemSelected(item);

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void showSortMenu() {

		// A plain dialog with no title, holding the radio group that picks the sort order.
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.menu_sort, null);

		if (v != null) {

			RadioGroup rg = (RadioGroup) v.findViewById(R.id.radioGroup);
			// noinspection ConstantConditions
			RadioButton rb = (RadioButton) v.findViewById(mOrderMenuId);
			if (rb != null) {
				rb.setChecked(true);
			}
			if (rg != null) {

				rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						// Sorts the grid at once and records the ordinal that loadIt will use on
						// the next load. An id outside the three cases leaves mOrder as it was but
						// is still stored as the menu id.
						switch (checkedId) {

							case R.id.byDistance:
								sortBy(Sort.DISTANCE);
								mOrder = Sort.DISTANCE.ordinal();
								break;

							case R.id.byTime:
								sortBy(Sort.TIME);
								mOrder = Sort.TIME.ordinal();
								break;

							case R.id.byRelevance:
								sortBy(Sort.RELEVANCE);
								mOrder = Sort.RELEVANCE.ordinal();
								break;
						}

						mOrderMenuId = checkedId;

						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						// Both values persist through apply; readPrefs loads them again in
						// onCreate.
						pref.edit().putInt(ORDER_BY_SELECTED, mOrder).apply();
                        pref.edit().putInt(ORDER_MENU_ID, checkedId).apply();

						dialog.dismiss();
					}

				});

			}

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(v);
			dialog.show();
		}

	}

	// Rebuilds the grid list from mFilteredPersons, not from the adapter's current list, so it
	// always starts from the full loaded set.
	private void sortBy(Sort sortBy) {

		if (mFilteredPersons != null) {

			ArrayList<Person> mFriendsList = new ArrayList<>(Arrays.asList(mFilteredPersons));

			// Drops element 0 just as loadIt does; this needs the array to hold at least one
			// element.
			mFriendsList.remove(0);

			if (sortBy == Sort.DISTANCE) {
				Collections.sort(mFriendsList, distanceComparator);
			} else if (sortBy == Sort.TIME) {
				Collections.sort(mFriendsList, timeComparator);
			} else {
				Collections.sort(mFriendsList, scoreComparator);
			}

			// The Facebook tile stays last, as loadIt puts it.
			mFriendsList.add(new Person("facebook", SocialRequestFactory.get(getActivity(), "facebook").isLoggedIn() ? "facebookInvite" : "facebookLogIn", ""));

			// Replaces the adapter's list instead of sorting it in place, so tiles removed by
			// swiping since the last load show up again.
			mFacesGridAdapter.setFriends(mFriendsList);

			mFacesGridAdapter.notifyDataSetChanged();
		}

	}

	public void onPersonsResponse(Person[] personsResponse) {
        // Distances on the tiles are measured from the current location. Without one, the raw
        // response is parked and onLocationChanged calls back into this method.
        if(LocationService.currentLocation != null) {
            mPendingPersons = null;
            // The helper returns the filtered list for the grid, the full list for search, and
            // whether any future events exist.
            NearbyPersons nearbyPersons = FacesInHttpClient.handleNearbyPersons(personsResponse, true);

            mFilteredPersons = nearbyPersons.filteresPersons;
            mAllPersons = nearbyPersons.allPersons;
            mHasFutureEvents = nearbyPersons.hasFutureEvents;

            ptrLayout.setRefreshing(false);

            loadIt();

            // Created here if the options menu was not built yet; otherwise the existing adapter
            // only gets the new person list.
            if (mSuggestionsAdapter == null) {

                ActionBarActivity ab = (ActionBarActivity) getActivity();

                if (ab != null) {
                    Context ctx = ab.getSupportActionBar().getThemedContext();
                    if (ctx != null) {
                        mSuggestionsAdapter = new FacesSuggestionsAdapter(ctx, getActivity(), mAllPersons);
                    }

                }

            } else {

                if (getActivity() != null) {
                    mSuggestionsAdapter.setFaces(mAllPersons);
                }

            }
        }else {
            mPendingPersons = personsResponse;
        }

	}

	public void showFacesHelpLayer() {

		// Shown only once, and only when both target views are present in the activity's layout;
		// the time view is checked but only the distance view is highlighted.
		if (getActivity() != null && mHasNotShown) {

			View distance = getActivity().findViewById(R.id.distancesFrameLayout);
			View time = getActivity().findViewById(R.id.facesTimeLayout);

			if (distance != null && time != null) {

				List<View> views = new ArrayList<>();
				views.add(distance);

				new ShowcaseView.Builder(getActivity(), 0).setShowcaseEventListener(new OnShowcaseEventListener() {

					@Override
					public void onShowcaseViewHide(ShowcaseView showcaseView) {

					}

					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

						// Writing false to FACES_HELP_PREF keeps later fragments from showing the
						// help again.
						if (showcaseView.getContext() != null) {

							PreferenceManager.getDefaultSharedPreferences(showcaseView.getContext()).edit().putBoolean(NewFacesFragment.FACES_HELP_PREF, false).apply();
						}

						mHasNotShown = false;
						mShowFacesHelp = false;
					}

					@Override
					public void onShowcaseViewShow(ShowcaseView showcaseView) {

						// Marks the help as visible so onSaveInstanceState keeps it across
						// recreation.
						mShowFacesHelp = true;
					}

				}).setViews(views).setIsFaces().setTarget(new ViewTarget(getActivity().findViewById(R.id.distancesFrameLayout))).build().show();

			}
		}

	}

	@Override
	protected void reload(boolean restart, boolean refresh) {

		// Shows the spinner and hides the grid; loadIt makes the grid visible again once it has
		// persons to show.
		ptrLayout.setRefreshing(true);
		mFacesGrid.setVisibility(View.INVISIBLE);

		// restartLoader discards the current loader and passes the refresh flag. initLoader reuses
		// an existing loader with that id and its last result.
		if (restart) {

			Bundle args = new Bundle();
			args.putBoolean("refresh", refresh);
			// The refresh flag reaches onCreateLoader, where it becomes FacesLoader's forceRefresh
			// argument.
			getLoaderManager().restartLoader(LoaderConstants.LOADER_ID_LOAD_FACES, args, this);
		} else {
			getLoaderManager().initLoader(LoaderConstants.LOADER_ID_LOAD_FACES, null, this);
		}
	}

	// Sorts by ascending score, with missing scores first. Example: scores 3, null and 1 come out
	// as null, 1, 3.
	private Comparator<Person> scoreComparator     = new Comparator<Person>() {

		@Override
		public int compare(Person p1, Person p2) {

			int comp = -1;

			if(p1.storyevent.score == null && p2.storyevent.score != null){
				comp = -1;
			}else if(p1.storyevent.score != null && p2.storyevent.score == null){
				comp = 1;
			}else if(p1.storyevent.score == null && p2.storyevent.score == null){
				comp = 0;
			}else{

				if(p1.storyevent.score < p2.storyevent.score){

					comp = -1;
				}else if(p1.storyevent.score > p2.storyevent.score){

					comp = 1;
				}else{
					comp = 0;
				}
			}

			return comp;
		}

	};

	private Comparator<Person>     timeComparator         = new Comparator<Person>() {

		@Override
		public int compare(Person p1, Person p2) {

			// A person without a storyevent compares equal to every other one.
			if (p1.storyevent == null || p2.storyevent == null) {
				return 0;
			}

			// Newest first: for timestamps 100 and 200, p2 minus p1 is positive, so the person at
			// 200 comes before the one at 100.
			return (int) (p2.storyevent.ts - p1.storyevent.ts);
		}
	};

	private Comparator<Person>     distanceComparator     = new Comparator<Person>() {

		@Override
		public int compare(Person p1, Person p2) {

			// Without a storyevent the comparison returns 0, the same as in timeComparator.
			if (p1.storyevent == null || p2.storyevent == null) {
				return 0;
			}

			// Nearest first, in meters with the place's radius: storyevent.distance keeps whole
			// km (or miles) only.
			return (FacesInHttpClient.getDistanceInMeters(p1.storyevent.place.lat, p1.storyevent.place.lon) + p1.storyevent.place.radius)
					- (FacesInHttpClient.getDistanceInMeters(p2.storyevent.place.lat, p2.storyevent.place.lon) + p2.storyevent.place.radius);
		}
	};

	// Shows mFilteredPersons, which must not be null here. Every caller has just assigned it or
	// checked it.
	protected void loadIt() {

		if (getActivity() != null) {

			// More than one element means at least one person besides element 0, which is never
			// shown.
			if (mFilteredPersons.length > 1) {

				// Person's natural order decides which person ends up at index 0, and that one is
				// then left out of the grid.
				Arrays.sort(mFilteredPersons);

				mEmpty.setVisibility(View.GONE);
				mFacesGrid.setVisibility(View.VISIBLE);

			} else {

				mFacesGrid.setVisibility(View.INVISIBLE);
				mEmpty.setVisibility(View.VISIBLE);

				// The empty state's button opens the network settings. onActivityResult reloads
				// when that activity returns with REQUEST_CODE.
				Button goToNetwors = (Button) mEmpty.findViewById(R.id.goToNetworksBtn);

				goToNetwors.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						Intent intent = new Intent(getActivity(), MyNetworksActivity.class);
						startActivityForResult(intent, REQUEST_CODE);
					}
				});
			}

			loadingContent.setVisibility(View.INVISIBLE);

			ArrayList<Person> mFriendsList = new ArrayList<>(Arrays.asList(mFilteredPersons));

			mFriendsList.remove(0);

			// Any stored ordinal other than DISTANCE or TIME falls through to the score order.
			if(mOrder == Sort.DISTANCE.ordinal()){
				Collections.sort(mFriendsList, distanceComparator);
			}else if(mOrder == Sort.TIME.ordinal()){
				Collections.sort(mFriendsList, timeComparator);
			}else{
				Collections.sort(mFriendsList, scoreComparator);
			}

			Person facebookDummyPerson = null;

			// The tile's id decides its role in getView: "facebookInvite" opens the invite dialog,
			// any other id runs the login flow.
			if(SocialRequestFactory.get(getActivity(), "facebook").isLoggedIn()) {
				facebookDummyPerson = new Person("facebook", "facebookInvite", "");
			}else{
				facebookDummyPerson = new Person("facebook", "facebookLogIn", "");
			}

			// Appended last so that the persons before it keep the indices the swipe handler
			// expects.
			mFriendsList.add(mFriendsList.size(), facebookDummyPerson);
			Log.d("FACEBOOK", "Enfia o facebook dummy na ultima pos");

			mFacesGridAdapter.setFriends(mFriendsList);

			mFacesGridAdapter.notifyDataSetChanged();

		}

	}

    // Bounds are inclusive. Examples: 1 gives 0, 10 gives 1, 11 gives 2, 500 gives 3, 501 gives 4,
    // and anything at or below 1, negatives included, gives 0.
    public static int getDistanceIndex(int distance) {

        int retIndex = 0;

        if (distance <= 1) {
            retIndex = 0;
        } else if (distance <= 10) {
            retIndex = 1;
        } else if (distance <= 100) {
            retIndex = 2;
        } else if (distance <= 500) {
            retIndex = 3;
        } else {
            retIndex = 4;
        }

        return retIndex;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A location has arrived, so the delay message shown by locationDelayReceiver no longer
        // applies.
        mLoadingText.setText("");
        if(mPendingPersons != null){
            onPersonsResponse(mPendingPersons);
        }
    }

	@Override
	public void onRefresh() {

		// Clearing the array makes the next onResume reload too, if this load has not finished by
		// then.
		mFilteredPersons = null;

        LocationService.locationListener = this;

        // Restarting with refresh true builds a new loader with forceRefresh set, not the cached
        // result.
        reload(true, true);

	}

	@Override public boolean onSuggestionSelect(int position) {

		// Both suggestion callbacks go to the adapter and return true, which tells SearchView the
		// event is handled so it skips its default action.
		mSuggestionsAdapter.onClick(position);

		return true;
	}

	@Override public boolean onSuggestionClick(int position) {

		mSuggestionsAdapter.onClick(position);

		return true;
	}

	// Each field is filled only by the layouts that have it: progress only for the Facebook tile,
	// faceCompany only for the headline tile, and faceIcon and faceWhen not for the Facebook tile.
	static class ViewHolder {
		ImageView faceImage;
		ImageView faceIcon;
		TextView  faceName;
		TextView faceWhere;
		TextView faceWhen;
		TextView faceCompany;
		ImageView followImage;
		ProgressBar progress;
	}

	@Override public Loader<LoaderResult<Person[]>> onCreateLoader(int id, Bundle args) {

        boolean forceRefresh = false;

        if(args != null) {
            forceRefresh = args.getBoolean("refresh", false);
        }

		// forceRefresh is false when args is null, which is always the case for the initLoader
		// path in reload.
		return new FacesLoader(400, 400, getActivity(), forceRefresh, true);
	}

	@Override public void onLoadFinished(Loader<LoaderResult<Person[]>> loader, LoaderResult<Person[]> result) {

		ptrLayout.setRefreshing(false);

		// The time is stored before the result is checked, so a failed load also postpones the
		// hourly reload in onResume.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong(LAST_UPDATE, System.currentTimeMillis()).apply();

		if (result.exception == null && result.result != null) {
			onPersonsResponse(result.result);
		} else {
			// A null result with no exception also goes here, to the superclass's error handling.
			onFailure(result.exception);
		}
	}

	@Override public void onLoaderReset(Loader<LoaderResult<Person[]>> loader) {

	}

	@Override public void onDestroy() {

		// Pairs with the register call in onCreate; the isRegistered check avoids unregistering an
		// object that was never registered.
		if(EventBus.getDefault().isRegistered(this)) {
			//unregister your object
			EventBus.getDefault().unregister(this);
		}

		super.onDestroy();

		if (mMyNetworksDialg != null && mMyNetworksDialg.isShowing()) {
			mMyNetworksDialg.dismiss();
		}

	}

	// Offers the network settings once, when no more than one person was found. Either answer
	// stores "show_myNetworks_dialog" so it is not asked again.
	private void showMyNetworksDialog() {

		if (mAllPersons != null) {

			if (mAllPersons.length <= 1) {

				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT);

				boolean showed = sp.getBoolean("show_myNetworks_dialog", false);

				if (!showed && getActivity() != null) {

					mMyNetworksDialg = new AlertDialog.Builder(getActivity()).setTitle(R.string.no_faces_found).setMessage(R.string.we_are_trying_to_find_friends).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

							dialogInterface.dismiss();
							sp.edit().putBoolean("show_myNetworks_dialog", true).apply();
							AnalyticsUtils.sendEvent("MyNetworks click", "yes", null, null);

							startActivity(new Intent(App.CONTEXT, MyNetworksActivity.class));
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

							dialogInterface.dismiss();

							sp.edit().putBoolean("show_myNetworks_dialog", true).apply();
							AnalyticsUtils.sendEvent("MyNetworks", "no", null, null);
						}
					}).create();

					mMyNetworksDialg.show();

				}
			}

		}
	}

	private void setLastColumnText() {

	}

	// Binds three tile kinds: persons with a headline, persons without one, and the Facebook tile
	// that loadIt and sortBy append.
	private class FacesGridAdapter extends BaseAdapter {

		private static final int ROW_HEADLINE = 0;
		private static final int ROW_NO_HEADLINE = 1;
		private static final int ROW_FACEBOOK = 2;

		private List<Person>  mFriends;
		private LayoutInflater mInflater;

		Calendar  calNow;
		Calendar  calEvent;
		private FacesGridAdapter(List<Person> friends) {

			mFriends = friends;

			mInflater = LayoutInflater.from(getActivity());

			// calNow is fixed when the adapter is created, so getDate measures against that
			// moment, not the time a tile is bound.
			calNow = Calendar.getInstance();
			calEvent = Calendar.getInstance();
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so getItem and getView are not reached before
			// setFriends.
			return mFriends != null ? mFriends.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mFriends != null ? mFriends.get(position) : 0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The Facebook tile is recognised by cn "facebook", and a missing headline selects the
		 * shorter layout. Every returned value stays below getViewTypeCount's 3, as BaseAdapter
		 * requires.
		 */
		@Override public int getItemViewType(int position) {

            Person p = (Person) getItem(position);

            int retViewType = ROW_HEADLINE;

            if(p != null && p.cn != null && p.cn.equals("facebook")) {
               retViewType = ROW_FACEBOOK;
            }else if(p != null && p.headline == null){
                retViewType = ROW_NO_HEADLINE;
            }

			return retViewType;
		}

		@Override public int getViewTypeCount() {
			return 3;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {

			final Person p = (Person) getItem(position);

            int viewType = getItemViewType(position);

			// The list view recycles views per view type, so a non-null convertView already has
			// the layout and ViewHolder of this type.
			View tileLayout = convertView;

            if(viewType == ROW_HEADLINE) {

                if (tileLayout == null) {

                    tileLayout = mInflater.inflate(R.layout.faces_grid_tile, viewGroup, false);

                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.faceImage = (ImageView) tileLayout.findViewById(R.id.face_image);
                    viewHolder.faceIcon = (ImageView) tileLayout.findViewById(R.id.icon_when);
                    viewHolder.faceName = (TextView) tileLayout.findViewById(R.id.face_name);
                    viewHolder.faceWhere = (TextView) tileLayout.findViewById(R.id.where);
                    viewHolder.faceWhen = (TextView) tileLayout.findViewById(R.id.face_when);
                    viewHolder.followImage = (ImageView) tileLayout.findViewById(R.id.followImg);
                    viewHolder.faceCompany = (TextView) tileLayout.findViewById(R.id.company);

                    tileLayout.setTag(viewHolder);
                }

            }else if(viewType == ROW_NO_HEADLINE){
                if (tileLayout == null) {

                    tileLayout = mInflater.inflate(R.layout.faces_grid_tile_no_headline, viewGroup, false);

                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.faceImage = (ImageView) tileLayout.findViewById(R.id.face_image);
                    viewHolder.faceIcon = (ImageView) tileLayout.findViewById(R.id.icon_when);
                    viewHolder.faceName = (TextView) tileLayout.findViewById(R.id.face_name);
                    viewHolder.faceWhere = (TextView) tileLayout.findViewById(R.id.where);
                    viewHolder.faceWhen = (TextView) tileLayout.findViewById(R.id.face_when);
                    viewHolder.followImage = (ImageView) tileLayout.findViewById(R.id.followImg);

                    tileLayout.setTag(viewHolder);
                }

            }else if(viewType == ROW_FACEBOOK) {

                if (tileLayout == null) {

                    tileLayout = mInflater.inflate(R.layout.faces_grid_tile_facebook, viewGroup, false);

                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.faceImage = (ImageView) tileLayout.findViewById(R.id.face_image);
                    viewHolder.faceName = (TextView) tileLayout.findViewById(R.id.face_name);
                    viewHolder.progress = (ProgressBar) tileLayout.findViewById(R.id.progress);
                    viewHolder.followImage = (ImageView) tileLayout.findViewById(R.id.login);

                    tileLayout.setTag(viewHolder);
                }
            }

			final ViewHolder vh = (ViewHolder) tileLayout.getTag();

			// Height equals width, so Picasso crops each photo into a square of the face_image
			// dimension.
			int width = (int) getResources().getDimension(R.dimen.face_image);
			int height = width;

            if(p != null && p.cn != null && p.cn.equals("facebook")) {

                // The login tile hides the face image and shows the login icon; the invite tile
                // does the reverse.
                final boolean invite = p.id.equals("facebookInvite");
                final Resources res = getResources();
                vh.faceName.setText(invite ? res.getText(R.string.inviteFriends) : res.getText(R.string.add));
                vh.faceImage.setVisibility(invite ?  View.VISIBLE : View.INVISIBLE);
                vh.followImage.setVisibility(!invite ?  View.VISIBLE : View.INVISIBLE);

                // The listener is set again on every bind because recycled tiles can carry a
                // listener from an earlier binding.
                tileLayout.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {

						if (invite) {

							String appLinkUrl = res.getString(R.string.facebook_invite_app_link_url);
							String previewImageUrl = "https://cdn.example/static/android/fb_invite.jpg";
							vh.progress.setVisibility(View.VISIBLE);

							// The spinner is hidden after 10000 ms on the main thread, whether or
							// not the invite dialog opened.
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								@Override public void run() {

									if(vh.progress != null) {
										vh.progress.setVisibility(View.INVISIBLE);
									}
								}
							}, 10000);

							// The invite dialog opens only when the SDK reports that it can be
							// shown; otherwise only the spinner appears.
							if (AppInviteDialog.canShow()) {
								AppInviteContent content = new AppInviteContent.Builder()
										.setApplinkUrl(appLinkUrl)
										.setPreviewImageUrl(previewImageUrl)
										.build();
								AppInviteDialog.show(getActivity(), content);
							}
						} else {

							final SocialRequest req = SocialRequestFactory.get(getActivity(), "facebook");

							if(! req.isLoggedIn()) {

								req.login(null, new SocialRequest.LoginListener() {
									@Override
									public void onLoggedIn(String sn) {

										// After login the list is reloaded, so loadIt rebuilds the
										// tile with the invite id.
										reload(true, true);
									}
								});
							}
						}

					}
				});

            }else {

                if(p != null) {

                    Picasso.with(getActivity()).load(p.photo).placeholder(R.drawable.default_profile).error(R.drawable.default_profile).resize(height, height).centerCrop().into(vh.faceImage);

                    vh.faceName.setText(p.cn);

                    if(viewType == ROW_HEADLINE) {
                        vh.faceCompany.setText(p.headline);
                    }

                    // storyevent.distance picks the transport icon, which is tinted white with
                    // SRC_IN so only its shape keeps the color.
                    Drawable icon = getResources().getDrawable(distanceDrawables[getDistanceIndex(p.storyevent.distance)]);
                    icon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);

                    vh.faceIcon.setImageDrawable(icon);

                    // The follow marker shows only for followed persons, the same ones the swipe
                    // handler lets you dismiss.
                    vh.followImage.setVisibility(p.follow ? View.VISIBLE : View.GONE);

                    vh.faceWhen.setAllCaps(true);

                    Log.d(TAG, "Vai calcular data para: " + p.cn);

                    // storyevent.ts is in seconds; getDate needs milliseconds.
                    vh.faceWhen.setText(getDate(p.storyevent.ts * 1000L, vh.faceWhen));

                    int distanceInMeters = FacesInHttpClient.getDistanceInMeters( p.storyevent.place.lat, p.storyevent.place.lon);

                    vh.faceWhere.setText(getDistance(distanceInMeters));
                }

            }

			return tileLayout;
		}

		public void setFriends(List<Person> mFriends) {
			this.mFriends = mFriends;
		}

		public List<Person> getFriends() {
			return mFriends;
		}

		/**
		 * Turns meters into coarse text. Metric examples: 57 gives "100 m"; 742 is cut to 700 for
		 * "700 m"; 23456 is cut to 23000 and divided for "23 km"; 345678 is cut to 340000 for "340
		 * km".
		 */
		private String getDistance(int distance) {

			String distanceText;

			boolean isKm = false;

			DecimalFormat df = new DecimalFormat();
			if (!isMiles) {

				if (distance < 10) {
					distanceText = "10 m";
				}else if (distance < 100) {
					distanceText = "100 m";
				} else {

					String pattern;
					int divisor;

					if (distance < 1000) {
						pattern = "###";
						divisor = 100;

					} else if (distance < 100000) {
						pattern = "#";
						divisor = 1000;

					} else if (distance < 1000000) {
						pattern = "###";
						divisor = 10000;
					} else {
						pattern = "####";
						divisor = 100000;
					}


					if(distance >= 10) {
						distance = distance - (distance % divisor);
					}

					if (distance >= 1000) {
						distance /= 1000;
						isKm = true;
					}

					df.applyPattern(pattern);
					String distanceStr = df.format(distance);

					Log.d(TAG, "Distance: " + distance);

					distanceText = distanceStr + (isKm ? " km" : " m");
				}
			} else {

				String pattern;
				int divisor;

				// Feet example: 20 m is 65 ft, shown as "100 ft"; 200 m is 656 ft, cut to 650 for
				// "650 ft".
				distance = (int) (distance * METERS_TO_FEET);

				if (distance < 100) {
					distanceText = "100 ft";
				} else if (distance < 1000) {
					distance = distance - (distance % 10);
					df.applyPattern("###");
					String distanceStr = df.format(distance);

					distanceText = distanceStr + " ft";
				} else {

					// Integer division runs before the float conversion, so this holds whole
					// miles, cut down. Example: 16404 ft gives 3, shown as "3 mi".
					float distanceConverted = (distance / 5280);

					if (distanceConverted < 1) {

						// Under a mile the feet show, rounded down to tens: 2795 ft as "2790 ft".
						distanceConverted = distance - (distance % 10);

						df.applyPattern("#.#");
						String distanceStr = df.format(distanceConverted);

						distanceText = distanceStr + " ft";

					}else {
						// Beyond ten miles the value is cut to tens or hundreds; 164042 ft gives
						// 31 miles, then 30, for "30 mi".
						distance = Math.round(distanceConverted);
						if (distance <= 10) {
							distanceText = String.valueOf(distance) + " mi";
						} else {
							if (distance <= 100) {
								pattern = "##";
								divisor = 10;
							} else if (distance <= 1000) {
								pattern = "###";
								divisor = 10;

							} else {
								pattern = "####";
								divisor = 100;

							}

							distance = distance - (distance % divisor);

							df.applyPattern(pattern);

							String distanceStr = df.format(distance);

							distanceText = distanceStr + " mi";
						}
					}
				}

			}

			return distanceText;
		}

		/**
		 * The first matching branch wins. An event within an hour either way is "nowSoon" whatever
		 * its day; the weekday branches take day differences 1 to 7, so the branch after them only
		 * gets 8 to 14.
		 */
		private String getDate(long millis, TextView date) {

			calEvent.setTimeInMillis(millis);

			SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");

			Log.d(TAG, sdf.format(calEvent.getTime()));

			// StringUtils.daysDiff gives the day difference; past is true when the event lies
			// before calNow.
			long dayDiff = StringUtils.daysDiff(calNow.getTime(), calEvent.getTime());
			int monthsDiff = monthsDiff(calNow.getTime(), calEvent.getTime());
			long secondsDiff = (calNow.getTimeInMillis() - calEvent.getTimeInMillis()) / 1000;

			boolean past = false;

			if (secondsDiff > 0) {
				past = true;
			}

			Log.d(TAG, "IsPast: " + past);
			Log.d(TAG, "SecondsDiff: " + secondsDiff);
			Log.d(TAG, "DayDiff: " + dayDiff);
			Log.d(TAG, "MonthsDiff: " + monthsDiff);

			String text;

			if (secondsDiff > -3600 && secondsDiff < 3600) {
				text = getString(R.string.nowSoon);
			} else if (dayDiff == 0) {
				text = getString(R.string.now);
			} else if (dayDiff == 1 && past) {
				text = getString(R.string.yesterday_events);
			} else if (dayDiff == 1) {
				text = getString(R.string.tomorrow);
			} else if (dayDiff <= 7 && dayDiff > 0 && past) {
				SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE");
				String dayOfTheWeek = simpleDateformat.format(calEvent.getTime());
				text = "Last " + dayOfTheWeek.toUpperCase();
			} else if (dayDiff <= 7 && dayDiff > 0 && !past) {
				SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE");
				String dayOfTheWeek = simpleDateformat.format(calEvent.getTime());
				text = dayOfTheWeek.toUpperCase();
			} else if (dayDiff <= 14 && dayDiff >= 7 && past) {
				text = getString(R.string.yesterday);
			} else if (monthsDiff == 0) {
				// Within the same month the date is day-first in metric mode and month-first in
				// miles mode, split by a bar.
				SimpleDateFormat df = new SimpleDateFormat(!isMiles ? "d|MMM" : "MMM|d");
				text = df.format(calEvent.getTime());
			} else if (monthsDiff == 1 && past) {
				text = getString(R.string.last_month);
			} else if (monthsDiff == 1) {
				text = getString(R.string.next_month);
			} else {
				SimpleDateFormat df = new SimpleDateFormat("MMMM");
				text = df.format(calEvent.getTime());
			}

			return text;
		}

		/**
		 * Counts calendar months between the dates, ignoring days. d1 in November and d2 in
		 * February of the next year give 3; a d2 earlier than d1 gives a negative value.
		 */
		public int monthsDiff(Date d1, Date d2){

			int m1 = d1.getYear() * 12 + d1.getMonth();
			int m2 = d2.getYear() * 12 + d2.getMonth();
			return m2 - m1;
		}

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from the network settings always reloads, because connected networks may now
		// bring persons.
		if(requestCode == REQUEST_CODE){
			if (mEmpty != null) {
				mEmpty.setVisibility(View.INVISIBLE);
			}
			reload(true, true);
		}else if(resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("unfollow", false)) {
			reload(true, true);
		}

	}

	// Called by EventBus for UpdateFacesEvent, and it reloads only while the grid is empty, so a
	// populated grid is left as it is.
	@SuppressWarnings("UnusedDeclaration") public void onEvent(UpdateFacesEvent event) {
		if(mFilteredPersons != null && mFilteredPersons.length <= 1){
			if(mEmpty != null) {
				mEmpty.setVisibility(View.INVISIBLE);
			}
			reload(true, true);
		}
	}

	private void readPrefs() {

		// The unit preference is stored as a string; "1" selects miles, and the default "0" keeps
		// meters.
		isMiles = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("metric-system", "0")) == 1;

		mOrder = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(ORDER_BY_SELECTED, 0);
		mOrderMenuId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(ORDER_MENU_ID, 0);
	}

}
