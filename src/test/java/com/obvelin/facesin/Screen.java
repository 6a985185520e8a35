/*
 * Helpers that run the app under Robolectric roughly as the platform would. prepare reseeds the
 * server and calls newProcess, which clears the app's static state by reflection. launch, open,
 * close, back, recreated and follow drive activity lifecycles through ActivityControllers kept in
 * a static map. idle runs the main looper and the services the app started, and waitFor polls a
 * condition while time passes. The controller and service maps are reset whenever the Application
 * instance changes, which happens once per test, so entries never cross tests. Activities passed
 * to open, close, back and recreated must have come from launch.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;

import org.apache.commons.io.IOUtils;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of a run: starts the stand-in server, launches activities as Android would,
 * lets the main looper run while the app's background work finishes, and reads what is on screen.
 */
public final class Screen {

    private Screen() {
    }

    public static void prepare() throws Exception {
        // each test meets the servers as seeded, whatever the tests before it sent them
        if (System.getProperty("standin.started") != null) StandIn.stop();
        StandIn.start();
        // The app's statics are cleared only after the server is up, and before any activity is
        // created.
        newProcess();
        // AppCompat's TintResources take the JVM's system class loader, which under Robolectric is not
        // the one that loaded the framework; the framework's class-named drawables (a progress bar's
        // spinner) are then looked up once through the application's resources, which cache them.
        new ProgressBar(RuntimeEnvironment.getApplication());
    }

    /**
     * Each test is a fresh install, started in a new process; Robolectric keeps the classes loaded
     * from test to test, so what they keep in static fields (the app's copies of its tokens, network
     * order and "me" person, its current location, its networks' requests, the singletons that hold
     * the receivers and subscribers of earlier screens) is dropped, as a new process has none of it.
     * A test also calls it where the system ends the app's process midway.
     */
    static void newProcess() throws Exception {
        String app = "com.obvelin.facesin.";
        // Each pair is a class name and a static field to set to null. A field that is renamed or
        // removed makes every test fail in setUp, at getDeclaredField.
        String[][] statics = {{app + "social.SocialRequestFactory", "mRequests"}, {app + "social.TwitterSession", "sessionToken"},
                {app + "social.FoursquareSession", "sessionToken"}, {app + "social.LinkedinSession", "sessionToken"},
                {app + "social.InstagramSession", "sessionToken"}, {app + "social.MeetupSession", "sessionToken"},
                {app + "welcome.NewWelcomeConnectFragment", "snItems"}, {app + "MyNetworksActivity", "snItems"},
                {app + "api.FacesInHttpClient", "mMePerson"}, {app + "api.FacesInHttpClient", "meFacesPerson"},
                {app + "gcm.GcmRegister", "sInstance"}, {app + "backend.NotificationsProvider", "instance"},
                {app + "backend.LocationService", "currentLocation"}, {app + "backend.LocationService", "locationListener"},
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {"de.greenrobot.event.EventBus", "defaultInstance"}};
        for (String[] field : statics) {
            // Class.forName loads each class, and setAccessible lets private fields be written.
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Plain boolean flags are set to false rather than nulled.
        MyNetworksActivity.changed = false;
        com.obvelin.facesin.storyline.PersonStoriesFragment.changedFavorite = false;
        // nor animations under way: the last test's ones wait for frames that went with its main looper's queue
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    public static Activity launch(Intent intent) throws Exception {
        // The intent must name an explicit component; otherwise getComponent returns null and this
        // throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // as Android does, an activity that finishes in onCreate is neither started nor resumed
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        // The map is static, so it is emptied when a new Application appears, which drops
        // controllers from earlier tests.
        if (controllersOf != RuntimeEnvironment.getApplication()) {
            controllersOf = RuntimeEnvironment.getApplication();
            controllers.clear();
        }
        // Registered even when the activity finished in onCreate, so close can still destroy it.
        controllers.put(controller.get(), controller);
        // Idling lets work posted during onCreate and onResume run before the activity is
        // returned.
        idle();
        return controller.get();
    }

    private static Application controllersOf;
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** The activity the screen started last comes up over it, which goes to the back (paused, stopped). */
    public static Activity open(Activity screen) throws Exception {
        // Takes the screen's oldest queued start. If nothing was started, launch throws on the
        // null intent.
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        // The screen goes to the back before the new activity is created, as the system orders
        // these calls.
        controllers.get(screen).pause().stop();
        return launch(next);
    }

    /** The finishing activity goes away as the system ends it: paused, stopped, destroyed. */
    public static void close(Activity done) {
        // remove returns the controller, so the activity must be registered; otherwise this throws
        // a NullPointerException.
        controllers.remove(done).pause().stop().destroy();
        idle();
    }

    /** The finishing activity goes away, its result goes to the screen that started it for one, which comes back. */
    public static void back(Activity done, Activity screen) {
        close(done);
        // The result is delivered only after the finished activity is destroyed, and before the
        // caller restarts.
        Shadows.shadowOf(screen).receiveResult(done.getIntent(), Shadows.shadowOf(done).getResultCode(),
                Shadows.shadowOf(done).getResultIntent());
        // restart then resume mirrors a stopped activity coming back to the front.
        controllers.get(screen).restart().resume();
        idle();
    }

    /** The activity that the system made in place of this one, which called Activity.recreate(). */
    public static Activity recreated(Activity screen) {
        idle();
        // After recreate, the controller holds the new instance, so it is registered again under
        // that instance.
        ActivityController<? extends Activity> controller = controllers.remove(screen);
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The activity on top once this one has handed on to the ones it started while finishing. */
    public static Activity follow(Activity activity) throws Exception {
        while (activity.isFinishing()) {
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // Stops when a finishing activity started nothing.
            if (next == null) break;
            activity = launch(next);
        }
        return activity;
    }

    /**
     * Answers the web login page that the activity opened for a network, as its user does: the
     * page's link to the network's callback is followed, and the login screen's result goes back
     * to the activity. Returns the login screen.
     */
    public static Activity webLogin(Activity from) throws Exception {
        return webLogin(from, "allow");
    }

    /** The same, following the login page's link of that id ("allow" or "deny"). */
    public static Activity webLogin(Activity from, String choice) throws Exception {
        return webLogin(from, choice, () -> null);
    }

    /** The same, with what befalls the device (its network drops, its system ends the app's process) while the user reads the page. */
    public static Activity webLogin(Activity from, String choice, Callable<?> meanwhile) throws Exception {
        // The network login was started for a result, and that request's intent is what gets
        // launched.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(from).getNextStartedActivityForResult();
        Activity login = launch(request.intent);
        WebView web = (WebView) login.findViewById(R.id.webview);
        ShadowWebView shadow = Shadows.shadowOf(web);
        // The page the WebView loaded is fetched over HTTP, to find the links a user would tap.
        String page = IOUtils.toString(new URL(shadow.getLastLoadedUrl()).openStream(), "UTF-8");
        // The regex expects id and href, in that order and single-quoted. A page written any other
        // way fails with the page in the message.
        Matcher link = Pattern.compile("id='" + choice + "' href='([^']*)'").matcher(page);
        if (!link.find()) throw new AssertionError("no link on the login page " + page);
        // Runs while the page is open, before the callback link is followed, so drops and restarts
        // happen mid-login.
        meanwhile.call();
        // Handing the link to the WebViewClient is how the login screen sees its callback.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        waitFor("the login screen to finish", login::isFinishing);
        // Feeds the login screen's result back to the activity that asked for it.
        Shadows.shadowOf(from).receiveResult(request.intent, Shadows.shadowOf(login).getResultCode(),
                Shadows.shadowOf(login).getResultIntent());
        idle();
        return login;
    }

    /**
     * Taps the network's row in the screen's list of networks (welcome, My Networks) and goes
     * through the login it starts: the network's web login page, or the Facebook SDK's own.
     */
    public static void logIn(Activity screen, String network) throws Exception {
        tapNetwork(screen, network);
        // The request is looked up by the lowercased network name, for example "Facebook" becomes
        // "facebook".
        final SocialRequest request = SocialRequestFactory.get(screen, network.toLowerCase(Locale.US));
        // A Facebook login goes through its SDK with no web page, so only the other networks need
        // webLogin.
        if (!"Facebook".equals(network)) webLogin(screen);
        // Login finishes in the background, so this waits on the request's own state.
        waitFor(network + " login", request::isLoggedIn);
    }

    /**
     * The launcher's screen once the user is logged in: from the welcome screen (if nothing is
     * logged in yet) the network is logged in and Next tapped.
     */
    public static Activity mainScreen(String network) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Launches what the launcher would, then follows any activities started while finishing.
        Activity screen = follow(launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        // Reaching FacesInActivity means someone is already logged in, so the network login is
        // skipped.
        if (screen instanceof FacesInActivity) return screen;
        logIn(screen, network);
        screen.findViewById(R.id.next).performClick();
        return follow(screen);
    }

    /** Taps the item of the screen's toolbar menu. */
    public static void menu(Activity screen, int item) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Taps the row of the network in the screen's list of networks, whatever the row shows. */
    public static void tapNetwork(Activity screen, String network) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        int row = 0;
        while (!network.equals(list.getAdapter().getItem(row))) row++;
        // The child is found from its position relative to the first visible row, so the row must
        // be on screen.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        idle();
    }

    /**
     * The device's GPS gets a fix here, as when the phone is at that place; a second at least after
     * its last fix, as apps ask for fixes no more often (the host drops those that come sooner).
     */
    public static void locate(double lat, double lon) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // How long until a second has passed since the last fix. For example, a last fix at 5.0 s
        // elapsed time with now at 5.3 s gives 5.0e9 + 1e9 − 5.3e9 = 0.7e9 ns to wait. A negative
        // value means no wait.
        long wait = last == null ? 0 : last.getElapsedRealtimeNanos() + 1000000000L - android.os.SystemClock.elapsedRealtimeNanos();
        if (wait > 0) Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(wait));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // A 10 m accuracy and both clocks set make the fix look like a real, current GPS fix.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(manager).simulateLocation(fix);
        idle();
    }

    /** The device goes on or off line, and the system says so to the app. */
    public static void connected(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // The state and detailed state are set to the same on or off value, on a Wi-Fi network
        // type.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
        // The broadcast tells the app's connectivity receivers that the state changed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Runs what is due on the main looper, and the services the app started, as the system would. */
    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        // services is static, so it is emptied when a new Application appears, which drops
        // services from earlier tests.
        if (servicesOf != app) {
            servicesOf = app;
            services.clear();
        }
        // Pending service starts are drained until none are left, including ones that the services
        // themselves start.
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            Service running = services.get(intent.getComponent().getClassName());
            // A service stays registered between starts unless it stopped itself; in that case a
            // fresh instance is created, as the system would.
            if (running == null || Shadows.shadowOf(running).isStoppedBySelf()) {
                running = Robolectric.buildService(serviceClass(intent), intent).create().get();
                services.put(intent.getComponent().getClassName(), running);
            }
            // startId keeps increasing across every service and test, so it is never reused.
            running.onStartCommand(intent, 0, ++startId);
            // Each start's posted work runs before the next start is handled.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Application servicesOf;
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    private static Class<? extends Service> serviceClass(Intent intent) throws RuntimeException {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets time pass on the main looper until the condition holds: its delayed messages come due,
     * and what background work posts back to it runs.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock timeout of 30 seconds; the looper's virtual time does not count toward it.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The real sleep gives background threads time to finish. The looper then moves 20 ms
            // forward, so delayed messages come due.
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            idle();
        }
    }

    /**
     * The display shows the activity's window for that long: at each frame time passes on the main
     * looper and the window is drawn, so that scrolls and animations run their course.
     */
    public static void display(Activity activity, long millis) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Frames are 16 ms apart, so 100 ms gives 7 frames, at 0, 16, …, 96.
        for (long shown = 0; shown < millis; shown += 16) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    /** The text of every shown TextView in the activity's window, one per line. */
    public static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** The text of every shown TextView in the view, one per line. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden and gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add no line, so a missing field leaves no blank line in the result.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
