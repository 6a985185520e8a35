/*
 * Runs the signed-in main screen. On creation it first checks whether any supported social network
 * is logged in; if none is, it finishes and opens the welcome screen, and otherwise it builds the
 * toolbar and drawer and maps drawer ids to fragment classes and titles. It picks the starting
 * screen from the saved selection, a stories extra or a notification tap, and schedules a
 * repeating background location alarm. Drawer taps go through onItemSelected, which swaps the
 * main_content fragment after a short delay or opens the profile activity. onResume either reloads
 * the screen after networks or favourites change, or checks that a location is available and asks
 * for one.
 */
package com.obvelin.facesin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import bolts.AppLinks;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obvelin.facesin.BusEvents.UpdateFacesEvent;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.BackgroundLocationService;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.backend.NotificationsProvider;
import com.obvelin.facesin.checkin.CheckinPlacesActivity;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.events.EventsFragment;
import com.obvelin.facesin.faces.FacesFragment;
import com.obvelin.facesin.faces.NewFacesFragment;
import com.obvelin.facesin.invite.InviteActivity;
import com.obvelin.facesin.jobs.SendFeedbackJob;
import com.obvelin.facesin.mapsearch.MapSearchFragment;
import com.obvelin.facesin.me.MeActivity;
import com.obvelin.facesin.navigationdrawer.NewDrawerFragment;
import com.obvelin.facesin.places.PlacesFragment;
import com.obvelin.facesin.settings.SettingsActivity;
import com.obvelin.facesin.showcaseview.ActionItemTarget;
import com.obvelin.facesin.showcaseview.ShowcaseView;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.storyline.PersonStoriesFragment;
import com.obvelin.facesin.storyline.StoriesFragment;
import com.obvelin.facesin.welcome.WelcomeActivity;

import de.greenrobot.event.EventBus;

import fr.nicolaspomepuy.discreetapprate.AppRate;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

/**
 * Main Activity Class, responsible for managing navigation between
 * different fragments and activities.
 *
 */
@SuppressLint("UseSparseArrays")
public class FacesInActivity extends ActionBarActivity implements NewDrawerFragment.MenuItemSelectedListener {


    /**
     * Models the title and the fragment class for the fragment to be opened
     *
     */
    private class FragmentTitle {
        /**
         * Instantiated by reflection in changeFragmentDelayed through newInstance(), so each class
         * put here needs a public no-argument constructor.
         */
        Class<? extends Fragment> classType;
        /**
         * Shown in the action bar when this entry is selected and again each time the drawer
         * closes.
         */
        String title;

        public FragmentTitle(Class<? extends Fragment> classType, String title) {
            this.classType = classType;
            this.title = title;
        }
    }


    /**
     * Used for both the location settings screen and the manual location screen; this activity has
     * no branch of its own for it and only forwards such results to the fragment and the network
     * handlers.
     */
    protected static final int REQUEST_CODE_ACTIVATE_LOCATION = 17;
    /**
     * When a result comes back with this code, onActivityResult runs the Play Services check
     * again.
     */
    private static final int REQUEST_CODE_PLAYSERVICES = 16;
    /**
     * Request code for MyNetworksActivity; the reload on return is driven by the static changed
     * flag checked in onResume.
     */
    public static final int NetworksRequest = 87;
    /**
     * Only the presence of this extra is tested, and only on a fresh creation, where it selects
     * the stories entry (id 5).
     */
    public static final String EXTRA_CHOOSE_STORIES = "extra_choose_stories";

    /**
     * Null when the layout has no drawer_layout, and every drawer call below checks for that.
     */
    public DrawerLayout mDrawerLayout;

    /**
     * Drawer id of the fragment on screen. changeFragmentDelayed updates it only after a replace
     * has been committed, and onDestroy persists it under SELECTION_EXTRA.
     */
    private int mSelection = 0;
    public static final String SP_CHECKIN_CLICKED = "sp_drawer_opened";
    /**
     * Written once the drawer has been opened automatically; while it is unset, each signed-in
     * creation that has a drawer schedules that automatic opening again.
     */
    private static final String SP_DRAWER_OPENED = "sp_drawer_opened";

    /**
     * Preference key under which onDestroy stores mSelection so that onCreate can read it back.
     */
    private static final String SELECTION_EXTRA = "SELECTION";

    /**
     * Kept so checkAndAskForLocation does not stack a second dialog, and can dismiss this one once
     * a location becomes available.
     */
    private AlertDialog mLocationDialog;
    private boolean mDrawerOpenedAutomatically;
    /**
     * Taken from the layout by id in initNavigationDrawer; onCreate and onActivityResult call it
     * without a null check.
     */
    private NewDrawerFragment mDrawerFragment;
    @SuppressLint("UseSparseArrays")
    private Map<Integer, FragmentTitle> fragments;
    /**
     * Created only when the layout has a drawer_layout, so it is null in exactly the cases where
     * mDrawerLayout is null.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private ObjectAnimator animator;
    /**
     * Held so onDestroy can dismiss it if it is still showing when the activity goes away.
     */
    private AlertDialog mNawDialog;
    /**
     * Counts fresh creations only, since a recreation with saved state does not increment it;
     * shouldShowCheckinTip reads it.
     */
    private static final String SP_NUM_OPENS = "SP_NUM_OPENS";
    private static final String FIRST_OPEN = "first_open_";

    public static final String EXTRA_FINISHED_WELCOME = "EXTRA_WELCOME";
    /**
     * Checked in onActivityResult, where a RESULT_OK with this code refreshes the drawer profile.
     */
    private static final int WELCOME_REQUEST = 122;
    /**
     * Set at the start of every selection, before the delayed swap runs, unlike mSelection;
     * onDrawerClosed reads it.
     */
    private int mCurrentActiveFragment;



    // OVERRIDES

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The two static flags are set outside this activity, so reaching this method after the
     * networks screen or a favourite change is what triggers the reload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MyNetworksActivity.changed || PersonStoriesFragment.changedFavorite) {

            // Cleared before acting, so a single change causes exactly one reload rather than one
            // on every later resume.
            MyNetworksActivity.changed = false;
            PersonStoriesFragment.changedFavorite = false;

            // One logged-in network is enough to stay; when all of them have been logged out, the
            // activity closes.
            boolean loggedIn = false;
            for (String sn: SocialRequestFactory.availableSns) {
                if (SocialRequestFactory.get(this, sn).isLoggedIn()) {
                    loggedIn = true;
                }
            }

            if (!loggedIn) {
                finish();
            }
            else {
               // Forced, because an unforced call with the current id would only post a faces
               // refresh and would not rebuild the fragment.
               onItemSelected(mSelection, true);
            }
        }

        else {
            // The location check runs only on resumes that do not reload, and it is also where the
            // nearby awareness dialog gets its chance to appear.
            checkAndAskForLocation();
        }
    }

    /**
     * On a recreation after a configuration change, savedInstanceState is non-null; this skips the
     * open counter and the rating prompt, and leaves the restored fragment in place.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Initialize requirements for material design, before the fragments of a recreated
        // activity come back: their menus install the window's content.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        AppLinks.getTargetUrlFromInboundIntent(this, getIntent());


        // Every network receives onCreateFlow with the saved state whether or not it is logged in;
        // the activity counts as signed in if any one of them is.
        boolean loggedIn = false;
        int count = 0;
        for (String sn: SocialRequestFactory.availableSns) {
            SocialRequestFactory.get(this, sn).onCreateFlow(savedInstanceState, null);

            if (SocialRequestFactory.get(this, sn).isLoggedIn()) {
                loggedIn = true;
                count++;
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT);
        int numOpens = sp.getInt(SP_NUM_OPENS, 0);

        // None of the setup below runs on this path, so the fragments map and the drawer fields
        // stay null.
        if (!loggedIn) {
            finish();
            startActivity(new Intent(this, WelcomeActivity.class));
        }
        else {
            if (savedInstanceState == null) {
                sp.edit().putInt(SP_NUM_OPENS, ++numOpens).apply();
            }

            // The layout must be set before initToolbar and initNavigationDrawer look up views and
            // the action bar inside it.
            setContentView(R.layout.activity_main);
            initToolbar();
            setSupportProgressBarIndeterminateVisibility(false);

            fragments = new HashMap<Integer, FragmentTitle>();
            fragments.put(0, new FragmentTitle(NewFacesFragment.class, App.CONTEXT.getString(R.string.faces)));
            fragments.put(1, new FragmentTitle(PlacesFragment.class, App.CONTEXT.getString(R.string.places)));
            fragments.put(2, new FragmentTitle(MapSearchFragment.class, App.CONTEXT.getString(R.string.map)));
            fragments.put(5, new FragmentTitle(StoriesFragment.class, App.CONTEXT.getString(R.string.stories)));
            fragments.put(8, new FragmentTitle(EventsFragment.class, App.CONTEXT.getString(R.string.events)));

            initNavigationDrawer();

            // The stored value survives only a recreation. Example: the user is on Places (1) and
            // rotates, so onDestroy stores 1, and this read keeps 1 because savedInstanceState is
            // non-null. A fresh launch instead resets the selection to 5 or 0.
            mSelection = PreferenceManager.getDefaultSharedPreferences(this).getInt(SELECTION_EXTRA, 0);
            if (savedInstanceState != null) {
                // Activity reopened because of config change (rotation for example)
            }
            else if (getIntent()!=null&&getIntent().hasExtra(EXTRA_CHOOSE_STORIES)){
                mSelection = 5;
            }
            else {
                mSelection = 0;
            }
            // The drawer fragment takes the id as a string, so the int is concatenated to an empty
            // string.
            mDrawerFragment.setSelected(""+mSelection);
            getSupportActionBar().setTitle(fragments.get(mSelection).title);
            // On success this starts LocationService; otherwise it shows the Play Services error
            // dialog, whose result comes back with REQUEST_CODE_PLAYSERVICES.
            checkForPlayServicesAndStart();

            // Clicked from notification
            if (getIntent()!=null && getIntent().getBooleanExtra("EXTRA_DELETE_UNREAD", false)) {
                String id = getIntent().getStringExtra("EXTRA_DELETE_ID");
                String[] ids = getIntent().getStringArrayExtra("EXTRA_DELETE_IDS");

                // A single id takes precedence over the id array; each notification gets both an
                // "open" and a "useful" feedback event.
                if (id != null) {
                    SendFeedbackJob.send(new Feedback("notification", id, "open"));
                    SendFeedbackJob.send(new Feedback("notification", id, "useful"));
                }
                else if (ids != null) {
                    for (String notifId: ids) {
                        SendFeedbackJob.send(new Feedback("notification", notifId, "open"));
                        SendFeedbackJob.send(new Feedback("notification", notifId, "useful"));
                    }
                }

                // Clear all notifications
                NotificationsProvider.getInstance(App.CONTEXT).clearUnread();


                AnalyticsUtils.sendEvent("Notification opened", "Story notification opened", null, null);

                // A notification tap always lands on stories. The forced reload replaces whatever
                // fragment the saved selection would have shown.
                mSelection = 5;
                mDrawerFragment.setSelected(""+mSelection);
                getSupportActionBar().setTitle(fragments.get(mSelection).title);
                onItemSelected(mSelection, true);
            }
            else if (savedInstanceState == null) {
                onItemSelected(mSelection, true);
            }

            // Scheduled here, after onItemSelected has been posted, so the automatic opening one
            // second later comes after the fragment swap.
            openNavDrawerFirstTime();

            // Place the background service to run every 15 minutes and report location updates
            initBackgroundLocations(App.CONTEXT);

            if (savedInstanceState==null) {
                // Only offered on fresh creations, so rotating the device does not trigger the
                // rating check again.
                AppRate.with(this)
                        .text(getString(R.string.rate_app))
                        .checkAndShow();
            }
        }

    }

    /**
     * Must run before initNavigationDrawer and before any getSupportActionBar() call, since those
     * use the toolbar installed here as the action bar.
     */
    private void initToolbar() {
        // Setup custom toolbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
    }

    /**
     * Configures Navigation Drawer
     */
    private void initNavigationDrawer() {
        // Looked up whether or not a drawer_layout exists, so mDrawerFragment is set even when the
        // toggle is not.
        mDrawerFragment = (NewDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.drawer_fragment);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (mDrawerLayout != null) { // Place Toggle on left drawer if exists
            // The toggle is the drawer listener and drives the home icon; its callbacks refresh
            // the menu and restore the title that belongs to mSelection.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

                @Override
                public void onDrawerClosed(View view) {
                    getSupportActionBar().setTitle(fragments.get(mSelection).title);
                    invalidateOptionsMenu();
                    // The help layer is shown only when the faces entry (0) is active and the
                    // fragment in main_content is a FacesFragment.
                    if (mCurrentActiveFragment == 0) {
                        Fragment facesFrag = getSupportFragmentManager().findFragmentById(R.id.main_content);
                        if (facesFrag != null && facesFrag instanceof FacesFragment) {
                            ((FacesFragment) facesFrag).showFacesHelpLayer();
                        }
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    invalidateOptionsMenu();
                }
            };
            mDrawerToggle.setDrawerIndicatorEnabled(true);

            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // syncState is called both here and again in onPostCreate, after any saved drawer
            // state has been restored.
            mDrawerToggle.syncState();
        }
    }

    /**
     * Opens the navigation drawer automatically if it is the first time
     * the user started the app.
     */
    private void openNavDrawerFirstTime() {
        // Without a drawer layout nothing is scheduled and the flag is never written.
        if (mDrawerLayout != null) {
            boolean openedManually = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SP_DRAWER_OPENED, false);
            if (!openedManually) {
                // The Handler is bound to the thread that runs onCreate, so the drawer opens on
                // the main thread one second later. The flag is written only when that opening
                // actually happens.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerOpenedAutomatically = true;
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                        PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).edit().putBoolean(SP_DRAWER_OPENED, true).apply();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Asks once whether the app may track the user location
     * in the background.
     */
    private void showNawDialog() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT);
        boolean showed = sp.getBoolean("showed_naw_dialog", false);
        // The check runs on every call, but the dialog appears only until either button has been
        // pressed.
        if (!showed) {
            mNawDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.activate_nearby_awareness)
                    .setMessage(R.string.activate_naw_description)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Pressing "no" records false under the same key as the flag, and both
                            // buttons then start BackgroundLocationService. Leaving the dialog
                            // with the back key writes neither flag, so the dialog comes back on
                            // the next check.
                            sp.edit().putBoolean("showed_naw_dialog", true).putBoolean("nearbyAwareness", true).apply();
                            AnalyticsUtils.sendEvent("NAW click", "yes", null, null);
                            Intent intent = new Intent(App.CONTEXT, BackgroundLocationService.class);
                            startService(intent);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sp.edit().putBoolean("showed_naw_dialog", true).putBoolean("nearbyAwareness", false).apply();
                            AnalyticsUtils.sendEvent("NAW click", "no", null, null);
                            Intent intent = new Intent(App.CONTEXT, BackgroundLocationService.class);
                            startService(intent);
                        }
                    })
                    .create();
            mNawDialog.show();
        }
    }

    /**
     * Example: on the second fresh launch numOpens is 2, so the method returns true until
     * something stores SP_OPENED_CHECKIN as true.
     */
    public boolean shouldShowCheckinTip() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT);
        int numOpens = sp.getInt(SP_NUM_OPENS, 0);
        boolean open = sp.getBoolean("SP_OPENED_CHECKIN", false);
        return (numOpens >= 2 && !open);
    }

    private void checkForPlayServicesAndStart() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(status, this, REQUEST_CODE_PLAYSERVICES).show();
        } else {
            startService(new Intent(this, LocationService.class));
        }
    }

    private void checkAndAskForLocation() {
        boolean hasLocation = true;
        // A location counts as missing only when location is turned off and no current location
        // has been set, whether from the provider or from the last saved point.
        if (!LocationService.isLocationEnabled() && LocationService.currentLocation == null) {
            hasLocation = false;
        }

        if (!hasLocation) {
            // A dialog that is already showing is left as it is rather than being replaced.
            if (mLocationDialog == null || !mLocationDialog.isShowing()) {
                LatLng lastLoc = LocationService.getLastSavedLocation();
                // Example: with no saved location there are two options (enable, manual), so the
                // list index 2 cannot be clicked and the case 2 branch never runs.
                int numOption = 3;
                if (lastLoc == null) { numOption--; }

                final String[] options = new String[numOption];
                options[0] = getString(R.string.enable_location);
                options[1] = getString(R.string.enter_manual_location);
                if (lastLoc != null) {
                    options[2] = getString(R.string.use_last_known_location);
                }
                System.out.println("Doesn't have location");
                // Not cancelable, so the back key cannot close it; the user must pick an option or
                // press cancel, and cancel closes the activity.
                mLocationDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.location_not_available)
                        .setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The switch cases follow the order of the options array: 0 opens
                                // the system location settings, 1 opens the manual entry screen, 2
                                // uses the last saved point.
                                switch(which) {
                                    case 0:
                                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivityForResult(myIntent, REQUEST_CODE_ACTIVATE_LOCATION);
                                        break;
                                    case 1:
                                        Intent enableLocIntent = new Intent(FacesInActivity.this, InsertLocationActivity.class);
                                        enableLocIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivityForResult(enableLocIntent, REQUEST_CODE_ACTIVATE_LOCATION);
                                        break;
                                    case 2:
                                        LatLng lastSavedLoc = LocationService.getLastSavedLocation();
                                        // The Location is built with a null provider and only
                                        // latitude and longitude set; this is enough to make
                                        // currentLocation non-null for the check above.
                                        Location newLocation = new Location((String)null);
                                        newLocation.setLatitude(lastSavedLoc.latitude);
                                        newLocation.setLongitude(lastSavedLoc.longitude);
                                        LocationService.currentLocation = newLocation;
                                        // recreate() runs onCreate again, now with a location
                                        // present, so the dialog does not return on the next
                                        // resume.
                                        recreate();
                                        break;
                                }

                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The activity finishes only when the dialog handed to the
                                // listener is non-null.
                                if (dialog != null) {
                                    dialog.dismiss();
                                    finish();
                                }

                            }
                        }).create();
                mLocationDialog.show();
            }
        }
        else if (mLocationDialog != null && mLocationDialog.isShowing()) {
            // Once a location is available, a dialog left over from an earlier resume is
            // dismissed.
            mLocationDialog.dismiss();
        }

        // The nearby awareness question is asked only after a location exists.
        if (hasLocation) {
            showNawDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only these two request codes get their own handling here; every result, whichever code
        // it carries, is then forwarded below.
        if (requestCode == WELCOME_REQUEST && resultCode == Activity.RESULT_OK) {
            mDrawerFragment.updateProfile();
        }
        else if (requestCode == REQUEST_CODE_PLAYSERVICES) {
            checkForPlayServicesAndStart();
        }

        // The result goes to whatever fragment currently occupies main_content.
        getSupportFragmentManager().findFragmentById(R.id.main_content).onActivityResult(requestCode, resultCode, data);
        // Each network handler sees every result and picks out its own request codes.
        for (String sn: SocialRequestFactory.availableSns) {
            SocialRequestFactory.get(this, sn).onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing the dialog here means it is not left showing after its activity has been
        // destroyed.
        if (mNawDialog != null && mNawDialog.isShowing()) {
            mNawDialog.dismiss();
        }

        // Saves the selection so that the onCreate of a recreated activity can restore it.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.putInt(SELECTION_EXTRA, mSelection);
        e.apply();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Testing the layout is enough here, because mDrawerToggle is created exactly when
        // mDrawerLayout is non-null.
        if (mDrawerLayout != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public void showCheckinTip() {
        // The action view exists only after the menu has been inflated and laid out; until then
        // the method calls itself again every 100 ms, with no limit on the number of tries.
        View v = findViewById(R.id.action_checkin);
        if (v == null) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    showCheckinTip();
                }
            }, 100);
        }
        else {
            // The showcase points at the check-in action item and closes when the user touches
            // outside it.
            new ShowcaseView.Builder(this, true)
                    .setStyle(R.style.ShowcaseView)
                    .setTarget(new ActionItemTarget(this, R.id.action_checkin))
                    .setContentTitle("Check-in")
                    .setContentText("You can check-in to let your friends know where you are.")
                    .hideOnTouchOutside()
                    .build();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer by hand and consumes the event; without a drawer the
        // click falls through to the checks below.
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
            else {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
            return true;
        }


        // All the other items start an activity and then fall through to return false.
        if (item.getItemId()==R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        else if (item.getItemId() == R.id.action_my_networks) {
            startActivityForResult(new Intent(this, MyNetworksActivity.class), NetworksRequest);
        }
        else if (item.getItemId()==R.id.action_share) {
            AnalyticsUtils.sendEvent("Invite friends", "Invite friends from main screen", null, null);
            // Start some activity animation on new version
            Bundle translateBundle = null;
            translateBundle = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_left, R.anim.slide_out_left).toBundle();
            Intent intent = new Intent(this, InviteActivity.class);
            // The two-argument startActivity needs API 16, so older devices open the invite screen
            // without the slide animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                startActivity(intent, translateBundle);
            }
            else {
                startActivity(intent);
            }
        }
        else if (item.getItemId() == R.id.action_checkin) {
            if (animator != null && animator.isRunning()) {
                animator.end();
            }
            // Check-in needs the signed-in person; until that person has loaded, the user is shown
            // a toast instead.
            if (FacesInHttpClient.getMePerson() == null) {
                Toast.makeText(this, "Just a moment. We are still processing your login...", Toast.LENGTH_LONG).show();
            }
            else {
                startActivity(new Intent(this, CheckinPlacesActivity.class));
            }
        }
        return false;
    }


    @Override
    public void onItemSelected(int id) {
        // Drawer taps are never forced, so tapping the entry already shown only refreshes it.
        onItemSelected(id, false);
    }

    /**
     * Change the currently active fragment
     * @param id Fragment ID
     * @param forceUpdate force fragment replacement
     */
    private void onItemSelected(int id, boolean forceUpdate) {
        // Recorded immediately, before the delayed swap, so that onDrawerClosed sees the new entry
        // even though mSelection still holds the old one.
        mCurrentActiveFragment = id;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }

        // No navigation starts once the activity is finishing, so nothing is posted against a
        // screen that is going away.
        if (!LifecycleUtils.isActivityFinishing(this)) {
            // Example: tapping Faces while Faces is shown posts an UpdateFacesEvent on the event
            // bus and swaps nothing.
            if (!forceUpdate && id == mSelection) {
                if (id == 0) {
                    EventBus.getDefault().post(new UpdateFacesEvent());
                }
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
            else if (id == 4){

                // Id 4 does nothing until the signed-in person is loaded; when it is, that person
                // is passed to MeActivity as an extra.
                if (FacesInHttpClient.getMePerson() != null) {
                    Intent i = new Intent(this, MeActivity.class);
                    i.putExtra("EXTRA_PERSON", FacesInHttpClient.getMePerson());
                    startActivityDelayed(i);
                }
            }
            else {
                // Every other id, including the current one when forced, is swapped in through a
                // delayed fragment replacement.
                changeFragmentDelayed(id);
            }
        }
    }

    private void startActivityDelayed(final Intent i) {
        // The activity starts 250 ms later on the main thread, so the drawer close begun in
        // onItemSelected starts first.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(i);
            }
        }, 250);
    }

    private void changeFragmentDelayed(final int id) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void run() {
                try {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // An id with no entry in fragments gives null here; the NullPointerException
                    // is caught below and the current fragment stays.
                    ft.replace(R.id.main_content, fragments.get(id).classType.newInstance());
                    ft.commit();


                    // Set only after the commit, so a failed swap leaves mSelection and the title
                    // pointing at the fragment still shown.
                    mSelection = id;

                    ActionBar ab = getSupportActionBar();
                    if (ab != null) {
                        ab.setTitle(fragments.get(mSelection).title);
                    }
                }
                catch(NullPointerException | InstantiationException | IllegalAccessException | IllegalStateException e) {
                    // Failed swaps, such as a commit after the state was saved or a class that
                    // cannot be instantiated, are only printed and do not stop the app.
                    e.printStackTrace();
                }
            }
        }, 275);
    }


    /**
     * Static so that BootReceiver can schedule the alarm with its own context, without an
     * activity.
     */
    public static void initBackgroundLocations(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        long now = System.currentTimeMillis();
        Intent intent = new Intent(context, BackgroundLocationService.class);
        // The same intent and request code 0 give the same PendingIntent, so each call replaces
        // the earlier repeating alarm rather than adding a second one, and restarts the 15-minute
        // countdown.
        PendingIntent operation = PendingIntent.getService(context, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);

        // The first run is 15 minutes from now, then every 15 minutes. RTC does not wake the
        // device, so runs due while the device sleeps wait until it wakes.
        alarmManager.setRepeating(AlarmManager.RTC, now + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, operation);
    }
    // Schedule background locations update after booting
    public static class BootReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Alarms do not survive a reboot, so the location alarm is set again here once boot
            // has completed.
            initBackgroundLocations(context);
            App.scheduleUpdates();
        }
    }


}
