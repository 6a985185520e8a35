/*
 * Shows nearby events in an animated grid with pull-to-refresh, an empty state and relative date
 * labels. When the view is built, it wires up its widgets, registers for a location-delay
 * broadcast and sets itself as the LocationService listener. It then either starts the events
 * loader through reload or shows events already held in memory. Loader results go to
 * onLoadFinished, which passes them to onFailure or onEventsRespone. onEventsRespone stores the
 * array in mEvents, which the inner adapter reads directly for every row. The array is kept across
 * recreation through the saved instance state, and the registrations are undone in onDestroyView.
 */
package com.obvelin.facesin.events;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.LocationListener;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.MyNetworksActivity;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.domain.Event;
import com.obvelin.facesin.loaders.EventsLoader;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.showcaseview.ShowcaseViewHelper;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.ui.ApiErrorHandlerFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Builds on ApiErrorHandlerFragment, whose onCreateViewAbstract and reload are overridden here and
 * whose onFailure receives failed loads. Loader results come wrapped in a LoaderResult that
 * carries either an exception or an Event array.
 */
public class EventsFragment extends ApiErrorHandlerFragment
        implements SwipeRefreshLayout.OnRefreshListener, LocationListener,
        LoaderManager.LoaderCallbacks<LoaderResult<Event[]>> {

    private static final String TAG = "EventsFragment";

    /**
     * Bundle key under which mEvents is written as a Serializable in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String SAVE_EVENTS = "SAVE_EVENTS";

    /**
     * Both calendars are static and shared by every instance, and formatDate overwrites both on
     * each call, so formatting must stay on the main thread.
     */
    private static Calendar mCalTs = Calendar.getInstance();
    /**
     * Set to the current time on each formatDate call, so every relative label is measured from
     * now.
     */
    private static Calendar mCalNow = Calendar.getInstance();

    private EventsInternalAdapter mEventsAdapter;
    private GridView mGridView;
    private TextView mLoadingText;
    private View mLoadingContent;
    private SwipeRefreshLayout mPtrLayout;
    private View mNetworkError;
    private View mEmpty;

    private Activity mActivity;
    private Location mLocation;
    /**
     * The one data source for the grid. onEventsRespone and setEvents write it, the adapter reads
     * it on every getCount and getItem, and it is saved to state. Null means nothing has been
     * loaded, which makes onCreateViewAbstract start a load.
     */
    private Event[] mEvents;

    /**
     * Wraps mEventsAdapter so rows animate in from below. reload resets it, so that each new load
     * animates again.
     */
    private SwingBottomInAnimationAdapter swingBottomIn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // If the saved value is missing, it comes back as null. If reading it throws, the
            // exception is swallowed and mEvents stays null. Either way the view falls back to a
            // fresh load.
            try {
                mEvents = (Event[]) savedInstanceState.getSerializable(SAVE_EVENTS);
            } catch (Exception e) {
                //ignore
            }
        }
    }

    @Override
    protected View onCreateViewAbstract(LayoutInflater inflater, ViewGroup container,
                                        Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.grid_fragment_layout_events, container, false);

        mEmpty = v.findViewById(R.id.emptyEvents);
        mGridView = (GridView) v.findViewById(R.id.gridview);

        mNetworkError = v.findViewById(R.id.errorNetworkLayout);
        mPtrLayout = (SwipeRefreshLayout)v.findViewById(R.id.ptr_layout);
        mPtrLayout.setOnRefreshListener(this);

        mPtrLayout.setColorSchemeResources(R.color.pullColor1, R.color.pullColor2, R.color.pullColor3, R.color.pullColor4);

        mLoadingContent = v.findViewById(R.id.loadingContent);

        setHasOptionsMenu(true);

        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as this view.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
        lbm.registerReceiver(locationDelayReceiver, new IntentFilter("com.obvelin.faces.in.action.location.delay"));

        // Static hook, so only one listener is held at a time. onDestroyView clears it, and
        // onLocationChanged here does nothing.
        LocationService.locationListener = this;

        // The adapter is created once per fragment instance and survives view recreation. It needs
        // mActivity, which onAttach has already set by now.
        if (mEventsAdapter == null) {
            mEventsAdapter = new EventsInternalAdapter(mActivity, R.layout.events_item2);
            swingBottomIn = new SwingBottomInAnimationAdapter(mEventsAdapter);
        }
        // A view made again for the same fragment gets the adapter too.
        swingBottomIn.setAbsListView(mGridView);
        mGridView.setAdapter(swingBottomIn);

        // Events already restored or still in memory are shown directly, without another network
        // load.
        if (mEvents == null) {
            reload(false, false);
        } else {
            //else: already downloaded, update adapter
            onEventsRespone(mEvents);
        }

        return v;
    }

    /**
     * When the location-delay action is broadcast, swaps the loading text for a message that
     * finding a location is slow. It does nothing while mLoadingText is null.
     */
    BroadcastReceiver locationDelayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
            if (mLoadingText != null) {
                mLoadingText.setText(R.string.acquiring_location_is_taking_longer_than_usual_);
            }
            } catch (NullPointerException e) {
                Crashlytics.getInstance().core.logException(e);
            }
        }
    };

    /**
     * Shows the spinner and hides the error and empty views before loading. Without a current
     * location no loader starts, so the spinner keeps running. With restart true, the loader is
     * restarted and forceRefresh is passed under "refresh". Otherwise initLoader is used, which
     * hands back the last result of an existing loader with that id instead of loading again.
     */
    @Override
    protected void reload(boolean restart, boolean forceRefresh) {
        mPtrLayout.setRefreshing(true);
        mNetworkError.setVisibility(View.GONE);
        mEmpty.setVisibility(View.GONE);
        swingBottomIn.reset();

        if (LocationService.currentLocation != null) {
            if (restart) {
                Bundle args = new Bundle();
                args.putBoolean("refresh", forceRefresh);
                getLoaderManager().restartLoader(LoaderConstants.LOADER_ID_LOAD_EVENTS, args, this);
            } else {
                getLoaderManager().initLoader(4, null, this);
            }
        }
    }

    /**
     * Stores the result and stops the spinner. A null or empty array clears the grid, fades in the
     * empty view with a button to MyNetworksActivity, and fades out the loading content. Otherwise
     * the grid appears at once, and three seconds later a showcase hint pointing at an event image
     * is requested.
     */
    private void onEventsRespone(Event[] events) {
        mEvents = events;

        mPtrLayout.setRefreshing(false);
        if (mEvents == null || mEvents.length == 0) {
            // The grid drops the events it showed.
            setEvents(mEvents);
            mEmpty.setVisibility(View.VISIBLE);
            Button goToNetwors = (Button) mEmpty.findViewById(R.id.goToNetworksBtn);
            goToNetwors.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), MyNetworksActivity.class));
                }
            });
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mEmpty, "alpha", 0, 1);
            fadeIn.start();

            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mLoadingContent, "alpha", 1, 0);
            fadeOut.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                }

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                    // The loading content is set to GONE only after its fade ends, so it
                    // disappears smoothly and then stops taking up layout space.
                    mLoadingContent.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                }

                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                }
            });
            fadeOut.start();
        } else {
            setEvents(mEvents);

            mGridView.setVisibility(View.VISIBLE);
            mLoadingContent.setVisibility(View.GONE);

            mGridView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed runnable can run after the fragment has detached, when
                    // getActivity returns null. Returning early avoids building the helper without
                    // a context.
                    if (getActivity() == null) {
                        return;
                    }
                    new ShowcaseViewHelper(getActivity())
                            .setIsActionItem(false)
                            .setSharedPreferenceKey("events_showcase_e")
                            .setTargetId(R.id.eventImage2)
                            .setTextRes(R.string.showcase_events_text)
                            .setTitleRes(R.string.showcase_events_title)
                            .show();
                }
            }, 3000l);
        }
    }

    /**
     * The adapter keeps no copy of the events, so after mEvents is replaced, notifying it is all
     * the grid needs to redraw.
     */
    private void setEvents(Event[] events) {
        mEvents = events;

        if (mEventsAdapter != null) {
            mEventsAdapter.notifyDataSetChanged();
        }
    }

    class EventsInternalAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private int mLayoutID;
        private int mImageSize;
        private int mSnIconSize;
        private SimpleDateFormat mDateFormat;

        private String mFormat = "EEE, d MMMM yyy, k:mm";

        public EventsInternalAdapter(Activity context, int layoutID) {
            mInflater = LayoutInflater.from(context);
            mLayoutID = layoutID;

            // Remote photos are resized to this pixel size on both sides and center-cropped, so
            // each cell gets a square image.
            mImageSize = context.getResources().getDimensionPixelSize(R.dimen.place_item_height);
            // Converts 26 dp to pixels for the network icon. For example, at density 2.0 this
            // gives 52 px.
            mSnIconSize = (int) (26 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        public int getCount() {
            // Returning 0 while mEvents is null keeps the grid empty before the first load and
            // after an empty result.
            return mEvents == null ? 0 : mEvents.length;
        }

        @Override
        public Object getItem(int pos) {
            return mEvents[pos];
        }

        @Override
        public long getItemId(int pos) {

            // Ids are just positions, so they do not follow an event when the array changes.
            return pos;
        }

        @Override
        public View getView(int pos, View usedView, ViewGroup viewGroup) {
            final Event item = (Event) getItem(pos);
            View v = null;

            // A new row inflates the layout and caches its child views in a holder stored as the
            // tag. A recycled row reuses that holder instead of looking the views up again.
            if (usedView == null) {
                v = mInflater.inflate(mLayoutID, viewGroup, false);
                EventsViewHolder viewHolder = new EventsViewHolder();

                viewHolder.ivEvent = (ImageView) v.findViewById(R.id.eventImage2);
                viewHolder.tvName = (TextView) v.findViewById(R.id.eventName2);
                viewHolder.tvDesc = (TextView) v.findViewById(R.id.eventDesc2);
                viewHolder.tvDate = (TextView) v.findViewById(R.id.eventDate);
                viewHolder.ivSnIcon = (ImageView) v.findViewById(R.id.snIcon);

                v.setTag(viewHolder);
            } else {
                v = usedView;
            }

            EventsViewHolder vH = (EventsViewHolder)v.getTag();
            // When there is no photo, the default drawable is shown with a grey tint. Otherwise
            // Picasso shows the same drawable while loading and on error, untinted.
            if (item.photo == null) {
                vH.ivEvent.setImageDrawable(getResources().getDrawable(R.drawable.event_default));
                vH.ivEvent.setColorFilter(Color.parseColor("#A3A5AA"));
            } else {
                // A recycled row may still carry the grey tint from a photo-less event, so the
                // filter is removed before loading a real photo.
                vH.ivEvent.clearColorFilter();
                Picasso.with(mActivity).load(item.photo).placeholder(R.drawable.event_default)
                        .error(R.drawable.event_default).resize(mImageSize, mImageSize).centerCrop().into(vH.ivEvent);
            }
            // The icon is loaded only when the factory returns a request for this network and the
            // network is not "faces.in".
            SocialRequest socialRequest = SocialRequestFactory.get(mActivity, item.sn);
            if (socialRequest != null && !item.sn.equals("faces.in")) {
                socialRequest.loadSocialIcon(vH.ivSnIcon, mSnIconSize, mSnIconSize);
            }

            vH.tvName.setText(item.cn);
            // The timestamp is treated as seconds. Multiplying by 1000L does the arithmetic in
            // long before formatDate. For example, 1,500,000,000 becomes 1,500,000,000,000 ms.
            vH.tvDate.setText(formatDate(item.ts * 1000L));


            // The listener is set on every bind and captures this call's item, so a recycled row
            // always opens the event it currently shows.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animatedStartActivity(item);
                }
            });

            return v;
        }

        /**
         * The detail screen is started from the host activity with request code 87, so its result
         * goes to the activity's onActivityResult, not to this fragment.
         */
        private void animatedStartActivity(Event item) {
            Intent intent = new Intent(mActivity, EventDetailActivity.class);
            intent.putExtra("event", item);
            mActivity.startActivityForResult(intent, 87);
        }

        class EventsViewHolder {
            ImageView ivEvent;
            ImageView ivSnIcon;
            TextView tvName;
            TextView tvDesc;
            TextView tvDate;
        }

    }

    @Override
    public Loader<LoaderResult<Event[]>> onCreateLoader(int id, Bundle args) {
        return new EventsLoader(getActivity(), false);
    }

    @Override
    public void onLoadFinished(Loader<LoaderResult<Event[]>> loader, LoaderResult<Event[]> result) {
        mPtrLayout.setRefreshing(false);
        // A missing result counts as a failure even without an exception, in which case onFailure
        // receives null.
        if (result.exception != null || result.result == null) {
            onFailure(result.exception);
        } else {
            onEventsRespone(result.result);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoaderResult<Event[]>> loader) {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts the loader and asks for a forced refresh.
        reload(true, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The check-in item must already be in the menu at this point, because findItem returns
        // null for an id it cannot find.
        menu.findItem(R.id.action_checkin).setVisible(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the adapter, Picasso and intents. It must be set before onCreateViewAbstract
        // builds the adapter.
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.sendScreenView("Places Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the reported screen while the fragment is paused. The name is sent again in
        // onResume.
        AnalyticsUtils.sendScreenView(null);
    }

    @Override
    public void onDestroyView() {
        // Undoes what onCreateViewAbstract registered, so a destroyed view no longer receives
        // broadcasts or location callbacks.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
        lbm.unregisterReceiver(locationDelayReceiver);
        LocationService.locationListener = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the whole array, or null if nothing is loaded, so onCreate can skip reloading.
        outState.putSerializable(SAVE_EVENTS, mEvents);
    }

    /**
     * Labels an event by its calendar-day distance from now, checked in order: yesterday, earlier,
     * today, tomorrow, this week, next week, this month, next month, and otherwise a count of
     * months. The week tests use DAY_OF_WEEK, where Sunday is 1. For example, on a Wednesday (4),
     * an event in 3 days gives 4+3=7, which is within 7, so "this week". An event in 5 days gives
     * 9, which is past 7 but within 14, so "next week".
     */
    private String formatDate(long millis) {
        mCalTs.setTimeInMillis(millis);
        mCalNow.setTimeInMillis(System.currentTimeMillis());

        long dayDiff = dateDiff(mCalNow.getTime(), mCalTs.getTime());
        int dayInMonth = mCalNow.get(Calendar.DAY_OF_MONTH);
        int dayInWeek = mCalNow.get(Calendar.DAY_OF_WEEK);
        int nrDaysInMonth = mCalNow.getActualMaximum(Calendar.DAY_OF_MONTH);
        int nrDaysInWeek = 7;
        // Counts calendar-month boundaries, not 30-day spans. MONTH is zero-based, so from
        // November (10) to February (1) of the next year gives 12 + 1 - 10 = 3.
        int monthDiff = (mCalTs.get(Calendar.YEAR) - mCalNow.get(Calendar.YEAR)) * 12 + mCalTs.get(Calendar.MONTH) - mCalNow.get(Calendar.MONTH);
        int dayDiffInMonths = (int)Math.ceil(dayDiff / 30.0);

        Resources res = getResources();
        if (dayDiff == -1) {
            return res.getString(R.string.yesterday_events);
        } else if (dayDiff < -1) {
            return res.getString(R.string.earlier);
        } else if (dayDiff == 0) {
            return res.getString(R.string.today_events);
        } else if (dayDiff == 1) {
            return res.getString(R.string.tomorrow);
        } else if (dayDiff > 1 && dayDiff <= 7 && dayInWeek + dayDiff <= nrDaysInWeek) {
            return res.getString(R.string.this_week);
        } else if (dayDiff <= 14 && dayInWeek + dayDiff <= 2 * nrDaysInWeek) {
            return res.getString(R.string.next_week);
        } else if (dayInMonth + dayDiff <= nrDaysInMonth) {
            return res.getString(R.string.this_month);
        } else if (monthDiff == 1) {
            return res.getString(R.string.next_month);
        } else {
            // The text is built here in English rather than taken from string resources.
            return "In " + monthDiff + " months";
        }
    }

    /**
     * Counts whole calendar days from date1 to date2, negative when date2 is the earlier one. Time
     * of day is ignored because only YEAR and DAY_OF_YEAR are compared. For example, Dec 30 to Jan
     * 2 of the next (non-leap) year gives 3, and Jan 2 to Dec 30 gives -3.
     */
    public int dateDiff(Date date1, Date date2) {
        // Works with the earlier date in cal1, moves it forward 365 days for each year of gap
        // until the years match, then adds the remaining DAY_OF_YEAR difference. The sign is
        // restored at the end.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        int diff = 0;
        if (date1.compareTo(date2) < 0) {
            cal1.setTime(date1);
            cal2.setTime(date2);
        } else {
            cal1.setTime(date2);
            cal2.setTime(date1);
        }

        int count;
        while (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) {
            count = (cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR)) * 365;
            diff += count;
            cal1.add(Calendar.DAY_OF_YEAR, count);
        }

        // This step can be negative after the year jump. For Dec 30 to Jan 2, with neither year a
        // leap year, the jump adds 365 and lands on day 364 of the later year. Stepping back to
        // day 2 adds -362, giving 3 in total.
        if (cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR)) {
            count = (cal2.get(Calendar.DAY_OF_YEAR) - cal1.get(Calendar.DAY_OF_YEAR));
            diff += count;
            cal1.add(Calendar.DAY_OF_YEAR, count);
        }

        return date1.compareTo(date2) < 0 ? diff : -diff;
    }

}
