/*
 * Shows nearby persons in a grid with one column per time bucket and rows grouped into five
 * distance bands, beside a bar of distance labels sized to match those rows. Data arrives from
 * FacesLoader through onLoadFinished into onPersonsResponse; if LocationService has no current
 * location yet, the response waits in mPendingPersons until onLocationChanged replays it. loadIt
 * sorts persons into friendsTimesTmp[column][band], pads every column to the same row count per
 * band, then builds one adapter per column and the label bar. Scroll listeners line the other
 * columns and the bar up with the column the user last scrolled, and keep a pinned label for the
 * current band. onResume reloads when nothing is loaded or the last load is an hour old;
 * pull-to-refresh and an unfollow result force a fresh load.
 */
package com.obvelin.facesin.faces;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.MyNetworksActivity;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.backend.NearbyPersons;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.custom.MyScrollView;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.StoryEvent;
import com.obvelin.facesin.loaders.FacesLoader;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.showcaseview.OnShowcaseEventListener;
import com.obvelin.facesin.showcaseview.ShowcaseView;
import com.obvelin.facesin.showcaseview.ViewTarget;
import com.obvelin.facesin.ui.ApiErrorHandlerFragment;
import com.obvelin.facesin.view.MultiSwipeRefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as loader callback, LocationService listener, pull-to-refresh listener and search
 * suggestion listener, so all four entry points read and write the same person arrays and views.
 */
public class FacesFragment extends ApiErrorHandlerFragment implements LoaderManager.LoaderCallbacks<LoaderResult<Person[]>>, LocationListener,
        SwipeRefreshLayout.OnRefreshListener ,SearchView.OnSuggestionListener {

    private static final String TAG = "FacesFragment";
    private static final String LAST_UPDATE = "last_update";
    private static final String FUTURE_EVENTS = "future_events";
    /**
     * One hour in milliseconds: 60 * 60 * 1000.
     */
    private static final long ONE_HOUR = 3600000L;
    /**
     * Bundle keys written in onSaveInstanceState; SAVE_FRIENDS, SAVE_ALL_PERSONS and FUTURE_EVENTS
     * are read back in onCreateViewAbstract, SHOW_FACES_HELP in onViewCreated.
     */
    private static final String SAVE_FRIENDS = "SAVE_FRIENDS";
    private static final String SHOW_FACES_HELP = "ShowFacesHelp";
    /**
     * Default shared preference that stays true until the help showcase has been hidden once.
     */
    private static final String FACES_HELP_PREF = "FacesHelp";
    private static final String SAVE_ALL_PERSONS = "save_all_persons";
    protected static final long START_SCROLL_DELAY = 50;

    /**
     * Inclusive upper bounds of the five distance bands, the same thresholds as getDistanceIndex;
     * a band index selects the matching entry in every parallel array below, and the bound is also
     * the distance given to padding persons.
     */
    public static final int[] distances = {1, 10, 100, 500, Integer.MAX_VALUE};

    public static final int[] distanceDrawables  = {R.drawable.ic_walking,R.drawable.ic_distance_bike,
            R.drawable.ic_distance_moto,R.drawable.ic_distance_car,R.drawable.ic_distance_airplane};

    public static final int[] distanceDrawablesSmall  = {R.drawable.ic_walking,R.drawable.ic_ic_distance_bike_small,
            R.drawable.ic_ic_distance_moto_small,R.drawable.ic_ic_distance_car_small,R.drawable.ic_ic_distance_airplane_small};

    /**
     * For each band, the largest number of persons any single column holds in it; after padding
     * this is the row count of that band in every column.
     */
    private int[] maxPerDistances = new int[distances.length];
    /**
     * Pixel height of each band label, rows times mColumnSize, so a label spans exactly the rows
     * of its band.
     */
    private int[] distancesHeights = new int[distances.length];
    /**
     * Extra space kept below the pinned label before the next band's label begins to push it up.
     */
    protected int mDistancesMargin;
    /**
     * Label text per band; StringUtils.useKms picks this array or the one below.
     */
    private int[] distanceStringsKms = new int[]{R.string.distance1km,R.string.distance1km10km,
            R.string.distance10km100km,R.string.distance100km500km,R.string.distance500kmPlus};
    private int[] distanceStringsMis = new int[]{R.string.distance1mi,R.string.distance1mi10mi,
            R.string.distance10mi100mi,R.string.distance100mi500mi,R.string.distance500miPlus};
    /**
     * Loaded from FACES_HELP_PREF in onCreate; showFacesHelpLayer does nothing once this is false.
     */
    private boolean mHasNotShown;
    private boolean hasFutureEvents;
    /**
     * Dismissed in onDestroy if it is still on screen.
     */
    private AlertDialog mMyNetworksDialg;

    @Override
    public void onPause() {
        super.onPause();
        // Sends a null screen name while paused, paired with the screen name sent in onResume.
        AnalyticsUtils.sendScreenView(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.sendScreenView("Faces Screen");
        // Verifica se ha uma hora que nao faz o refresh.
        boolean mustUpdate = false;
        // Defaults to 0 when never stored, so the first resume always counts as more than an hour
        // old.
        long lastUpdate = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(LAST_UPDATE,0);
        Log.i("Faces","LastUpdate: "+lastUpdate);
        if(System.currentTimeMillis() - lastUpdate >= ONE_HOUR) {
            Log.i("Faces","Passou mais de 1 hora tem de fazer refresh");
            mustUpdate = true;
        }
        // A null mFilteredPersons means no data is shown yet, for example after a view creation
        // without saved persons.
        if (mFilteredPersons == null || mustUpdate) {
            // Registers for location updates so a response held in mPendingPersons can be shown
            // once a fix arrives; onDestroyView clears this static slot.
            LocationService.locationListener = this;
            Log.i("Faces", "Vai ao servidor buscar");
            // An hour on, the loader is restarted so the persons are fetched anew, not delivered again.
            reload(mustUpdate, false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called and the search view to be added.
        setHasOptionsMenu (true);
        mHasNotShown = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(FACES_HELP_PREF,true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private ViewGroup layout;
    private ViewGroup contentLayout;
    /**
     * The persons laid out in the grid; null means nothing is loaded and makes onResume reload.
     */
    private Person[] mFilteredPersons;
    /**
     * A loader response that arrived before any location was known; cleared once delivered.
     */
    private Person[] mPendingPersons;
    private LinearLayout distancesLayout;
    private ImageView mDistancePersisten;
    private TextView mDistanceTextPersisten;
    private View mDistancePersistentView;
    /**
     * One adapter per column, kept so reload can empty them before new data arrives.
     */
    private FacesAdapter[] friendsAdapters;
    /**
     * For each column, the flat row list: bands in order 0 to 4, each padded to maxPerDistances.
     */
    private List<Person>[] friendsTimes;
    /**
     * Working buckets indexed [column][band], rebuilt by each loadIt call.
     */
    private LinkedList[][] friendsTimesTmp;
    private Handler mHandler;
    private ListView[] listViews;
    private TextView[] mListViewHeaders;
    private MultiSwipeRefreshLayout ptrLayout;
    private MyScrollView scrollDistances;
    /**
     * Time at which the last alignment animation should be over; idle events before then come from
     * lists being scrolled programmatically.
     */
    private long startAnim;
    /**
     * Band index of the first visible person in the last scrolled column; it is also the view id
     * of that band's label in distancesLayout.
     */
    protected int mCurVisible;
    private TextView mLoadingText;
    protected long mLastTimeOutBegin;
    /**
     * When non-null at the end of loadIt, the reveal animation is skipped and the field is
     * cleared; it is also handed to each adapter.
     */
    protected Person mNewPerson;
    protected int mFirst;
    /**
     * Every person from the last response, before filtering; feeds the search suggestions.
     */
    private Person[] mAllPersons;
    /**
     * True while the help showcase is visible, saved so it is shown again after recreation.
     */
    private boolean mShowFacesHelp;
    private boolean mHasFutureEvents;
    private FacesSuggestionsAdapter mSuggestionsAdapter;
    private View loadingContent;
    private View mDistancesFrameLayout;
    /**
     * Width of one column in pixels; also used as row height for the distance bar and passed to
     * the loader.
     */
    private int mColumnSize;
    /**
     * The list whose idle event last started an alignment, so its own later idle events are still
     * handled during an animation.
     */
    private AbsListView mScrolling;

    @Override
    public View onCreateViewAbstract(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Used at the end of this method to register the location-delay receiver.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
        layout = (ViewGroup) inflater.inflate(R.layout.friends_nearby_layout, container, false);
        layout.findViewById(R.id.now).setOnClickListener(nowClick);
        layout.findViewById(R.id.today).setOnClickListener(todayClick);
        layout.findViewById(R.id.earlier).setOnClickListener(earlierClick);
        // The yesterday header exists only in some layouts, hence the null check before attaching
        // its listener.
        View yesterday = layout.findViewById(R.id.yesterday);
        if(yesterday!=null){
            yesterday.setOnClickListener(yesterdayClick);
        }

        // One header TextView per child of this row; the count later decides between the 3- and
        // 4-column header texts.
        LinearLayout headersContainer = (LinearLayout) layout.findViewById(R.id.facesTimeLayout);
        mListViewHeaders = new TextView[headersContainer.getChildCount()];
        Log.i(TAG,"Tem : "+mListViewHeaders.length+" colunas");
        for(int i = 0; i < mListViewHeaders.length; i++){
            mListViewHeaders[i] = (TextView) headersContainer.getChildAt(i);
        }
        Log.i(TAG,"Inicializou os headers");
        if(savedInstanceState != null){
            // Restored before the headers are filled so the future-events labels match the saved
            // data.
            mHasFutureEvents = savedInstanceState.getBoolean(FUTURE_EVENTS);
            setLastColumnText();
        }

        mDistancesFrameLayout = layout.findViewById(R.id.distancesFrameLayout);

        // Cleared here so that only saved state below, or a reload from onResume, provides persons
        // for this new view.
        mFilteredPersons = null;

        mDistancesMargin = getResources().getDimensionPixelSize(R.dimen.dp16);

        loadingContent = layout.findViewById(R.id. loadingFriends);
        mLoadingText = (TextView) layout.findViewById(R.id.loadingText);
        mHandler = new Handler();
        distancesLayout =  (LinearLayout)layout.findViewById(R.id.distancesLayout);
        mDistancePersisten = (ImageView)layout.findViewById(R.id.distanceImage);
        mDistanceTextPersisten = (TextView)layout.findViewById(R.id.distanceText);
        mDistancePersistentView =layout.findViewById(R.id.distancePersistent);
        contentLayout = (ViewGroup)layout.findViewById(R.id.contentLayout);
        // All children of contentLayout but one are column lists, found by ids named "scroll0",
        // "scroll1" and so on; for example 4 children give 3 lists, scroll0 to scroll2.
        listViews = new ListView[contentLayout.getChildCount()-1];
        int[] ids = new int[listViews.length];
        for(int i = 0; i < listViews.length; i++){
            int id = getResources().getIdentifier("scroll"+i, "id", getActivity().getPackageName());
            listViews[i] = (ListView)layout.findViewById(id);
            ids[i] = id;
        }
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int nearbySize = getResources().getDimensionPixelSize(R.dimen.nearbybarsize);
        int drawerW = getResources().getDimensionPixelSize(R.dimen.drawer_width);
        boolean fixedDrawer = getResources().getBoolean(R.bool.hasFixedDrawer);
        drawerW = (fixedDrawer) ? drawerW : 0;
        // Width left after the distance bar and, only when the drawer is fixed, the drawer, split
        // evenly; e.g. screen 1080, bar 120, no fixed drawer, 3 columns gives (1080 - 0 - 120) / 3
        // = 320.
        mColumnSize = (screenW -drawerW- nearbySize)/listViews.length;
        ptrLayout = (MultiSwipeRefreshLayout) layout.findViewById(R.id.facesSwipeRefresh);
        ptrLayout.setOnRefreshListener(this);
        ptrLayout.setColorSchemeResources(R.color.pullColor1, R.color.pullColor2, R.color.pullColor3,R.color.pullColor4);
        // Lets the refresh layout check these lists' scroll position before starting a pull.
        ptrLayout.setSwipeableChildren(ids);
        scrollDistances = (MyScrollView)layout.findViewById(R.id.scrollDistances);

        // Consuming every touch stops the user from scrolling the distance bar directly; it only
        // moves through smoothScrollTo from the column listener.
        scrollDistances.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        for(ListView lv : listViews){
            lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Pull-to-refresh is enabled only while the list is idle, so a column scroll
                    // cannot start a refresh.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        ptrLayout.setEnabled(true);
                    } else {
                        ptrLayout.setEnabled(false);
                    }
                    // Idle events are handled only after the last alignment animation has ended,
                    // or when they come from the list that started it; otherwise each animated
                    // list stopping would start a new alignment from itself.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (System.currentTimeMillis() >= startAnim || view == mScrolling)) {
                        mScrolling = view;
                        // The first visible row decides which band the pinned label shows; padding
                        // persons carry their band's bound as distance, so they map to the same
                        // band.
                        Person f = (Person) view.getItemAtPosition(view.getFirstVisiblePosition());
                        if(f != null) {
                            int distance = getDistanceIndex(f.storyevent.distance);
                            mCurVisible = distance;
                            // Same rule as the bar labels in loadIt: text shown for band 0 or any
                            // band with at least two rows.
                            if (distance == 0 || maxPerDistances[distance] >= 2) {
                                mDistanceTextPersisten.setVisibility(View.VISIBLE);
                            } else {
                                mDistanceTextPersisten.setVisibility(View.GONE);
                            }
                            // The fragment may be detached by the time the list goes idle; Picasso
                            // and resources need the activity.
                            if(getActivity() != null && !isDetached()) {
                                Picasso.with(getActivity()).load(distanceDrawables[mCurVisible]).into(mDistancePersisten);
                                if (StringUtils.useKms()) {
                                    mDistanceTextPersisten.setText(distanceStringsKms[mCurVisible]);
                                } else {
                                    mDistanceTextPersisten.setText(distanceStringsMis[mCurVisible]);
                                }
                                mDistancePersistentView.setVisibility(View.VISIBLE);
                                // Align the other columns and the distances bar with the scrolled column
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        View c = view.getChildAt(0);
                                        if (c != null) {
                                            // Pixel scroll offset from the first visible position
                                            // times row height minus the first child's top,
                                            // assuming equal row heights; e.g. position 3, height
                                            // 320, top -50 gives 50 + 960 = 1010.
                                            int scrolly = (int) (-c.getTop() + (float) view.getFirstVisiblePosition() * c.getHeight());
                                            for (ListView list : listViews) {
                                                if (list != view) {
                                                    View src = list.getChildAt(0);
                                                    int scrollySrc = (int) (-src.getTop() + (float) list.getFirstVisiblePosition() * src.getHeight());
                                                    int diff = scrolly - scrollySrc;
                                                    // 150 ms per column width of distance, but never
                                                    // below 1000 ms because of Math.max; e.g. diff 640
                                                    // and column 320 give 300, so 1000 ms is used.
                                                    int duration = Math.max((int) Math.abs(150 * ((float) diff / mColumnSize)), 1000);
                                                    list.smoothScrollBy(diff, duration);
                                                    // Set past the end of this animation plus 100 ms;
                                                    // with several lists the last assignment wins, and
                                                    // idle events before that time are ignored above.
                                                    startAnim = System.currentTimeMillis() + duration + 100;

                                                }
                                            }
                                            // Moves the distance bar to the same pixel offset so
                                            // its labels stay next to their rows.
                                            scrollDistances.smoothScrollTo(0, scrolly, 10);

                                        }

                                    }
                                }, 0);
                            }
                        }
                    }

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }

            });
        }
        scrollDistances.setOnScrollChangedListener(new MyScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollFinished(int l, int t, ScrollView scrollView){

            }
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onScroll(int xDiff, int yDiff, int scrollX, int scrollY){
                // Label ids are band indexes set by v.setId(i) in loadIt, so this finds the label
                // of the band in view.
                View level = scrollDistances.findViewById(mCurVisible);
                int top = level.getTop();

                // Label top relative to the visible top; zero or less means the label has scrolled
                // under the top edge, so the pinned copy takes its place.
                int diff = top - scrollY;
                if(diff <= 0 && maxPerDistances[mCurVisible] >= 2) {
                    mDistancePersistentView.setVisibility(View.VISIBLE);
                    // Once only the pinned height plus margin of this band's label is still
                    // visible, the pinned view is pushed up by the excess; e.g. label 960, pinned
                    // 100, margin 48 gives -812, so diff -900 moves it up by 88.
                    int minDiffPermitted = -1 * level.getHeight() + mDistancePersistentView.getHeight() + mDistancesMargin;
                    if (diff < minDiffPermitted) {
                        int distanceToMax = minDiffPermitted - diff;
                        // setTranslationY exists on View from Honeycomb; older versions go through
                        // the NineOldAndroids AnimatorProxy.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            mDistancePersistentView.setTranslationY(-1 * distanceToMax);
                        } else {
                            AnimatorProxy.wrap(mDistancePersistentView).setTranslationY(-1 * distanceToMax);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            mDistancePersistentView.setTranslationY(0);
                        } else {
                            AnimatorProxy.wrap(mDistancePersistentView).setTranslationY(0);
                        }
                    }
                }else{
                    mDistancePersistentView.setVisibility(View.INVISIBLE);
                }
            }
        });
        if (savedInstanceState != null) {
            // Person[] is stored as a Serializable; the instanceof check guards against another
            // type under this key.
            Serializable savedFriends = savedInstanceState.getSerializable(SAVE_FRIENDS);
            if (savedFriends != null && savedFriends instanceof Person[]) {
                mFilteredPersons = (Person[]) savedFriends;
            }
            Serializable savedAllPersons = savedInstanceState.getSerializable(SAVE_ALL_PERSONS);
            if (savedAllPersons != null && savedAllPersons instanceof Person[]) {
                mAllPersons = (Person[]) savedAllPersons;
            }
        }
        // Restored persons are laid out at once without a loader round trip; onResume then skips
        // the reload unless an hour has passed.
        if(mFilteredPersons != null){
            loadIt();
        }
        // The receiver only changes the loading text; onDestroyView unregisters it.
        lbm.registerReceiver(locationDelayReceiver, new IntentFilter("com.obvelin.faces.in.action.location.delay"));
        return layout;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // Shows the help layer again if it was visible when the state was saved.
            mShowFacesHelp = savedInstanceState.getBoolean(SHOW_FACES_HELP);
            if (mShowFacesHelp) {
                showFacesHelpLayer();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the static listener so LocationService stops calling into a fragment that no
        // longer has views.
        LocationService.locationListener = null;
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
        lbm.unregisterReceiver(locationDelayReceiver);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The SearchView uses the action bar's themed context so suggestions match the bar's
        // theme.
        SearchView searchView = new SearchView(getActivity().getActionBar().getThemedContext());
        searchView.setQueryHint(getActivity().getString(R.string.search_faces));
        searchView.setOnSuggestionListener(this);
        // Created once and kept across menu rebuilds; mAllPersons may still be null here, and
        // onPersonsResponse later sets the faces.
        if(mSuggestionsAdapter == null){
            mSuggestionsAdapter = new FacesSuggestionsAdapter(getActivity().getActionBar().getThemedContext(), getActivity(), mAllPersons);
        }
        searchView.setSuggestionsAdapter(mSuggestionsAdapter);


        // The search view is shown as a collapsible action item, in the bar if there is room.
        menu.add(R.string.search_faces).setIcon(R.drawable.ic_ac_search).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVE_FRIENDS,mFilteredPersons);
        outState.putSerializable(SAVE_ALL_PERSONS,mAllPersons);
        outState.putBoolean(SHOW_FACES_HELP,mShowFacesHelp);
        outState.putBoolean(FUTURE_EVENTS, mHasFutureEvents);
    }

    /**
     * Only shows persons when LocationService has a current location; handleNearbyPersons splits
     * the response into displayed persons, all persons and the future-events flag.
     */
    public void onPersonsResponse(Person[] personsResponse) {
        if(LocationService.currentLocation != null) {
            // Cleared first so onLocationChanged does not deliver the same response again.
            mPendingPersons = null;
            NearbyPersons nearbyPersons = FacesInHttpClient.handleNearbyPersons(personsResponse, true);
            mFilteredPersons = nearbyPersons.filteresPersons;
            mAllPersons = nearbyPersons.allPersons;
            mHasFutureEvents = nearbyPersons.hasFutureEvents;
            setLastColumnText();

            // A successful response hides any network error view left from a previous failure.
            layout.findViewById(R.id.errorNetworkLayout).setVisibility(View.GONE);
            ptrLayout.setRefreshing(false);
            loadIt();
            // Builds the adapter if the menu has not done so yet, otherwise gives the existing
            // adapter the new list.
            if (mSuggestionsAdapter == null && getActivity() != null) {
                mSuggestionsAdapter = new FacesSuggestionsAdapter(getActivity().getActionBar().getThemedContext(), getActivity(), mAllPersons);
            } else if (mSuggestionsAdapter != null && getActivity() != null) {
                mSuggestionsAdapter.setFaces(mAllPersons);
            }
        }else{
            // Wait for a location before showing the persons
            mPendingPersons = personsResponse;
        }
    }

    BroadcastReceiver locationDelayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only changes the loading text; loading itself goes on.
            mLoadingText.setText(R.string.acquiring_location_is_taking_longer_than_usual_);
        }
    };

    private void setLastColumnText() {
    }

    public void showFacesHelpLayer() {
        // Runs only while the help has not been dismissed and both target views exist in the
        // activity's hierarchy.
        if(getActivity() != null &&  mHasNotShown) {
            View distance = getActivity().findViewById(R.id.distancesFrameLayout);
            View time = getActivity().findViewById(R.id.facesTimeLayout);

            if(distance != null && time != null) {
                List<View> views = new ArrayList<View>();
                views.add(distance);
                new ShowcaseView.Builder(getActivity(), 0).
                        setShowcaseEventListener(new OnShowcaseEventListener() {
                            @Override
                            public void onShowcaseViewHide(ShowcaseView showcaseView) {

                            }

                            @Override
                            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                                if(showcaseView.getContext() != null) {
                                    // Storing false makes mHasNotShown false on the next onCreate,
                                    // so the help is not shown again.
                                    PreferenceManager.getDefaultSharedPreferences(showcaseView.getContext()).edit().
                                            putBoolean(FACES_HELP_PREF, false).apply();
                                }
                                mHasNotShown = false;
                                mShowFacesHelp = false;
                            }

                            @Override
                            public void onShowcaseViewShow(ShowcaseView showcaseView) {
                                // Marks the layer as visible so onSaveInstanceState can save it.
                                mShowFacesHelp = true;
                            }
                        }).
                        setViews(views).
                        setIsFaces().
                        setTarget(new ViewTarget(getActivity().findViewById(R.id.distancesFrameLayout))).
                        build().
                        show();

            }
        }
    }
    /**
     * Hides the content and empties the current adapters before loading. restart discards the
     * loader's result and passes the refresh flag to onCreateLoader. Otherwise the loader is reused,
     * so an existing result is delivered again without a new request.
     */
    @Override
    protected void reload(boolean restart, boolean refresh) {
        // Content stays hidden until loadIt reveals it with the animation.
        contentLayout.setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.facesTimeLayout).setVisibility(View.INVISIBLE);
        // Emptying the adapters keeps stale rows from showing while the new load runs.
        if(friendsAdapters != null){
            for(FacesAdapter adapter: friendsAdapters){
                if(adapter != null) {
                    adapter.setFriends(null);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // Turned off again by onLoadFinished and by onPersonsResponse.
        ptrLayout.setRefreshing(true);
        if(restart) {
            Bundle args = new Bundle();
            args.putBoolean("refresh", refresh);
            getLoaderManager().restartLoader(LoaderConstants.LOADER_ID_LOAD_FACES, args, this);
        }else{
            getLoaderManager().initLoader(LoaderConstants.LOADER_ID_LOAD_FACES, null, this);
        }
    }

    /**
     * Scrolls the first column to the first row of the band the pinned label shows; the index is
     * the sum of rows in all earlier bands, e.g. maxPerDistances {2,3,1,0,0} with mCurVisible 2
     * gives 5.
     */
    private View.OnClickListener nowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                int index = 0;
                for(int i = 0; i < mCurVisible; i++){
                    index+=maxPerDistances[i];
                }
                listViews[0].smoothScrollToPosition(index);
            }
        }
    };
    /**
     * Same band jump as nowClick, applied to the second column.
     */
    private View.OnClickListener todayClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                int index = 0;
                for(int i = 0; i < mCurVisible; i++){
                    index+=maxPerDistances[i];
                }
                listViews[1].smoothScrollToPosition(index);
            }
        }
    };
    /**
     * Same band jump, applied to the last column.
     */
    private View.OnClickListener earlierClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                int index = 0;
                for(int i = 0; i < mCurVisible; i++){
                    index+=maxPerDistances[i];
                }
                listViews[listViews.length-1].smoothScrollToPosition(index);
            }
        }
    };

    /**
     * Same band jump, applied to the third column; only attached when the yesterday header exists.
     */
    private View.OnClickListener yesterdayClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                int index = 0;
                for(int i = 0; i < mCurVisible; i++){
                    index+=maxPerDistances[i];
                }
                listViews[2].smoothScrollToPosition(index);
            }
        }
    };

    /**
     * Rebuilds buckets, labels and adapters from mFilteredPersons on each call, so the array must
     * be non-null when this runs.
     */
    protected void loadIt() {
        if(getActivity()!= null){
            if(mFilteredPersons.length > 1) {
                // Sorted by Person's own ordering; persons are appended to buckets in this order,
                // so it sets the row order inside each band.
                Arrays.sort(mFilteredPersons);
            }
            friendsTimesTmp = new LinkedList[listViews.length][distances.length];
            // maxPerDistances is reused between calls, so counts from the previous data must be
            // zeroed.
            for(int i = 0; i < maxPerDistances.length; i++){
                maxPerDistances[i] = 0;
            }
            for(int i =0; i < friendsTimesTmp.length; i++){
                for(int j = 0; j < friendsTimesTmp[i].length; j ++){
                    friendsTimesTmp[i][j] = new LinkedList<Person>();
                }
            }
            int columns = listViews.length;
            setHeadersText();
            // With future events, when values are mapped per layout: 3 columns put 0 in column 0,
            // 1 to 3 in column 1 and 4 in column 2; 4 columns put 0 in 0, 1 in 1, 2 and 3 in 2,
            // and 4 in 3; other values are left out.
            if(mHasFutureEvents) {
                for (Person f : mFilteredPersons) {
                    int when = 0;
                    if (columns == 3) {
                        if (f.storyevent.when == 0) {
                            when = 0;
                            friendsTimesTmp[when][getDistanceIndex(f.storyevent.distance)].add(f);
                        } else if (f.storyevent.when == 1) {
                            when = 1;
                            friendsTimesTmp[when][getDistanceIndex(f.storyevent.distance)].add(f);
                        } else if (f.storyevent.when == 4) {
                            when = 2;
                            friendsTimesTmp[when][getDistanceIndex(f.storyevent.distance)].add(f);
                        } else if (f.storyevent.when == 2 || f.storyevent.when == 3) {
                            when = 1;
                            friendsTimesTmp[when][getDistanceIndex(f.storyevent.distance)].add(f);
                        }
                    } else if (columns == 4) {
                        if (f.storyevent.when == 0) {
                            when = 0;
                            friendsTimesTmp[when][getDistanceIndex(f.storyevent.distance)].add(f);
                        } else if (f.storyevent.when == 1) {
                            when = 1;
                            friendsTimesTmp[when][getDistanceIndex(f.storyevent.distance)].add(f);
                        } else if (f.storyevent.when == 2 || f.storyevent.when == 3) {
                            when = 2;
                            friendsTimesTmp[when][getDistanceIndex(f.storyevent.distance)].add(f);
                        } else if (f.storyevent.when == 4) {
                            when = 3;
                            friendsTimesTmp[when][getDistanceIndex(f.storyevent.distance)].add(f);
                        }
                    }
                }
            }else{
                for(Person f : mFilteredPersons){
                    // Values past the last column fall into it; e.g. with 3 columns, when 3 goes
                    // to column 2.
                    int when = Math.min(f.storyevent.when, listViews.length - 1);
                    friendsTimesTmp[when][getDistanceIndex(f.storyevent.distance)].add(f);
                }
            }

            // Only the last column's bands are re-sorted here, newest storyevent.ts first; the
            // other columns keep the order from Arrays.sort.
            for(int i =friendsTimesTmp.length - 1; i < friendsTimesTmp.length; i++){
                for(int j = 0; j < friendsTimesTmp[i].length; j ++){
                    Collections.sort(friendsTimesTmp[i][j], new Comparator<Person>() {
                        @Override
                        public int compare(Person lhs, Person rhs) {
                            return (lhs.storyevent.ts < rhs.storyevent.ts)? 1 : -1;
                        }
                    });
                }
            }

            for(int i =0; i < friendsTimesTmp.length; i++){
                for(int j = 0; j < friendsTimesTmp[i].length; j ++){
                    // Keeps for each band the largest bucket over all columns; this becomes that
                    // band's row count everywhere.
                    maxPerDistances[j] = Math.max(maxPerDistances[j], friendsTimesTmp[i][j].size());
                }
            }

            // Labels are rebuilt from scratch, one per non-empty band.
            distancesLayout.removeAllViews();
            for(int i = 0; i < maxPerDistances.length; i++){
                // Bands with no persons in any column get no label and no rows.
                if(maxPerDistances[i] != 0) {
                    distancesHeights[i] = maxPerDistances[i] * mColumnSize;
                    View v = LayoutInflater.from(getActivity()).inflate(R.layout.distance_item, distancesLayout, false);
                    ImageView distanceItem = (ImageView) v.findViewById(R.id.distanceImage);
                    distanceItem.setColorFilter(App.CONTEXT.getResources().getColor(R.color.distance_item_color));
                    Picasso.with(getActivity()).load(distanceDrawables[i]).into(distanceItem);
                    TextView tvDistance = (TextView) v.findViewById(R.id.distanceText);
                    if (StringUtils.useKms()) {
                        tvDistance.setText(distanceStringsKms[i]);
                    } else {
                        tvDistance.setText(distanceStringsMis[i]);
                    }
                    // A band with a single row is too short for its text, so only the icon is
                    // kept, except for band 0.
                    if (maxPerDistances[i] < 2 && i != 0) {
                        tvDistance.setVisibility(View.GONE);
                    }
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    params.height = distancesHeights[i];
                    v.setLayoutParams(params);
                    // The band index as view id lets the scroll listener find this label with
                    // findViewById(mCurVisible).
                    v.setId(i);
                    distancesLayout.addView(v);
                }
            }
            // Fazer aqui a lista com as pessoas conforme o y axis
            friendsTimes = new ArrayList[listViews.length];
            for(int i = 0; i < friendsTimesTmp.length; i++){
                friendsTimes[i] = new ArrayList<Person>();
                for(int j = 0; j < friendsTimesTmp[i].length; j++){
                    // Pad with placeholder persons so all columns have the same rows per distance
                    while(friendsTimesTmp[i][j].size() < maxPerDistances[j]){
                        // Padding persons have when -10 and the band's bound as distance; e.g.
                        // maxPerDistances[1] = 3 and a bucket of 1 adds two of them.
                        Person f = new Person();
                        f.storyevent = new StoryEvent();
                        f.storyevent.distance = distances[j];
                        f.storyevent.when = -10;
                        friendsTimesTmp[i][j].add(f);
                    }
                    // Appending bands in order keeps row r of every column in the same band, which
                    // the alignment and band jumps rely on.
                    friendsTimes[i].addAll(friendsTimesTmp[i][j]);
                }
            }

            friendsAdapters = new FacesAdapter[listViews.length];
            for (int i = 0; i < listViews.length; i++) {
                listViews[i].setDivider(null);
                listViews[i].setDividerHeight(0);
                FacesAdapter friendsAdapter = new FacesAdapter(mColumnSize, getActivity(), friendsTimes[i], listViews[i], mNewPerson);
                // Each column's adapter is wrapped so its rows swing in from the bottom when
                // shown.
                SwingBottomInAnimationAdapter sbi = new SwingBottomInAnimationAdapter(friendsAdapter);
                sbi.setAbsListView(listViews[i]);
                friendsAdapters[i] = friendsAdapter;
                final ListView lv = listViews[i];
                // Attach the adapter after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lv.setAdapter(sbi);
                    }
                }, 300);
            }

            // The pinned label is reset to band 0 and hidden until a column scroll or a bar scroll
            // shows it.
            mDistancePersisten.setColorFilter(App.CONTEXT.getResources().getColor(R.color.distance_item_color));
            mDistancePersistentView.setVisibility(View.INVISIBLE);
            if (StringUtils.useKms()) {
                mDistanceTextPersisten.setText(distanceStringsKms[0]);
            } else {
                mDistanceTextPersisten.setText(distanceStringsMis[0]);
            }
            Picasso.with(getActivity()).load(distanceDrawables[0]).into(mDistancePersisten);

            // With mNewPerson set, the content is not revealed or animated here and the field is
            // cleared.
            if(mNewPerson != null){
                mNewPerson = null;
            }else {
                contentLayout.setVisibility(View.VISIBLE);
                loadingContent.setVisibility(View.GONE);
                mDistancesFrameLayout.setVisibility(View.VISIBLE);
                View facesTimeLayout = layout.findViewById(R.id.facesTimeLayout);
                facesTimeLayout.setVisibility(View.VISIBLE);
                AnimatorSet set = new AnimatorSet();
                // The distance bar slides up from the content height while the header row slides
                // in from its own width on the left.
                set.playTogether(ObjectAnimator.ofFloat(mDistancesFrameLayout, "translationY", contentLayout.getHeight(), 0),
                        ObjectAnimator.ofFloat(facesTimeLayout, "translationX", -facesTimeLayout.getWidth(), 0));
                set.start();
            }
        }
    }

    /**
     * Maps a distance to a band with inclusive upper bounds matching distances; e.g. 10 gives 1,
     * 11 gives 2, 501 gives 4, and zero or negative gives 0.
     */
    public static int getDistanceIndex(int distance) {

        if(distance <= 1){
            return 0;
        } else if(distance <= 10){
            return 1;
        }else if(distance <= 100){
            return 2;
        }else if(distance <= 500){
            return 3;
        }else{
            return 4;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Clears the delay text the broadcast receiver may have set.
        mLoadingText.setText("");
        if (mPendingPersons != null) {
            // Replays a response that was held back for lack of a location; onPersonsResponse
            // stores it again if LocationService still has no current location.
            onPersonsResponse(mPendingPersons);
        }
    }

    @Override
    public void onRefresh() {
        // Cleared so that an onResume before the result arrives starts another load.
        mFilteredPersons = null;
        LocationService.locationListener = this;
        // Restarts the loader with the refresh flag so FacesLoader is asked to force a refresh.
        reload(true, true);
    }

    private void setHeadersText(){
        // Header labels depend on the future-events flag and on the number of header views, 3 or
        // 4.
        if(mHasFutureEvents) {
            if (mListViewHeaders.length == 3) {
                mListViewHeaders[1].setText(getString(R.string.recently));
                mListViewHeaders[0].setText(getString(R.string.nowSoon));
                mListViewHeaders[2].setText(getString(R.string.soon));
            } else {
                mListViewHeaders[2].setText(getString(R.string.earlier));
                mListViewHeaders[1].setText(getString(R.string.recently));
                mListViewHeaders[0].setText(getString(R.string.nowSoon));
                mListViewHeaders[3].setText(getString(R.string.soon));
            }
        }else{
            if(mListViewHeaders.length == 3) {
                mListViewHeaders[0].setText(getString(R.string.now));
                mListViewHeaders[1].setText(getString(R.string.today));
                mListViewHeaders[2].setText(getString(R.string.earlier));
            }else {
                mListViewHeaders[0].setText(getString(R.string.now));
                mListViewHeaders[1].setText(getString(R.string.today));
                mListViewHeaders[2].setText(getString(R.string.yesterday));
                mListViewHeaders[3].setText(getString(R.string.earlier));
            }
        }
    }
    @Override
    public boolean onSuggestionSelect(int position) {
        // Selecting and clicking a suggestion both go to the adapter, and returning true tells the
        // SearchView the event was handled.
        mSuggestionsAdapter.onClick(position);
        return true;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        mSuggestionsAdapter.onClick(position);
        return true;
    }

    @Override
    public Loader<LoaderResult<Person[]>> onCreateLoader(int id, Bundle args) {
        // initLoader passes no arguments, so a reused or first loader does not force a refresh.
        boolean forceRefresh = false;

        if(args != null) {
            forceRefresh = args.getBoolean("refresh", false);
        }

        // The column size is passed twice along with the refresh flag.
        return new FacesLoader(mColumnSize,mColumnSize, getActivity(), forceRefresh, true);

    }

    @Override
    public void onLoadFinished(Loader<LoaderResult<Person[]>> loader, LoaderResult<Person[]> result) {
        // The refresh indicator stops whether the load succeeded or failed.
        ptrLayout.setRefreshing(false);
        // Alterar aqui a hora do last update
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong(LAST_UPDATE,System.currentTimeMillis()).apply();
        // A null result with no exception is also passed to onFailure, with a null exception.
        if( result.exception ==null && result.result!=null){
            onPersonsResponse(result.result);
        }else{
            onFailure(result.exception);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoaderResult<Person[]>> loader) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the fragment's activity window.
        if(mMyNetworksDialg != null && mMyNetworksDialg.isShowing()) {
            mMyNetworksDialg.dismiss();
        }
    }

    private void showMyNetworksDialog() {
        if(mAllPersons != null && mAllPersons.length <= 1) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT);
            boolean showed = sp.getBoolean("show_myNetworks_dialog", false);
            if (!showed && getActivity()!= null) {
                mMyNetworksDialg = new AlertDialog.Builder(getActivity()).setTitle(R.string.no_faces_found)
                        .setMessage(R.string.we_are_trying_to_find_friends)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sp.edit().putBoolean("show_myNetworks_dialog", true).apply();
                                AnalyticsUtils.sendEvent("MyNetworks click", "yes", null, null);
                                startActivity(new Intent(App.CONTEXT, MyNetworksActivity.class));
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sp.edit().putBoolean("show_myNetworks_dialog", true).apply();
                                AnalyticsUtils.sendEvent("MyNetworks", "no", null, null);
                            }
                        }).create();
                mMyNetworksDialg.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An unfollow changes the list, so the cached result is bypassed.
        if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("unfollow", false)) {
            reload(true, true);
        }
    }
}
