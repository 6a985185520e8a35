/*
 * Wraps the app's HTTP API. Instance methods serialize request objects with Gson and either POST
 * them through emit() to BASE_URL plus an action name or GET through get(). Both add a gcmid
 * header and an app User-Agent, and replies are parsed back into domain objects and arrays. The
 * signed-in user's record flows from update() through onMeEvent(), which stores it as JSON in
 * default SharedPreferences and broadcasts ACTION_UPDATE_ME; the static getters reload it from
 * there and share the class monitor with update(). Static helpers rank nearby persons by distance
 * and recency, find the user among persons, and drive the login and card dialogs.
 */
package com.obvelin.facesin.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.obvelin.facesin.App;
import com.obvelin.facesin.MyNetworksActivity;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.jsonclasses.ApiCheckin;
import com.obvelin.facesin.api.jsonclasses.ApiError;
import com.obvelin.facesin.api.jsonclasses.ApiEvent;
import com.obvelin.facesin.api.jsonclasses.ApiEventPerson;
import com.obvelin.facesin.api.jsonclasses.ApiFavorite;
import com.obvelin.facesin.api.jsonclasses.ApiFollow;
import com.obvelin.facesin.api.jsonclasses.ApiLocation;
import com.obvelin.facesin.api.jsonclasses.ApiPerson;
import com.obvelin.facesin.api.jsonclasses.ApiPersons;
import com.obvelin.facesin.api.jsonclasses.ApiPhoto;
import com.obvelin.facesin.api.jsonclasses.ApiPlaces;
import com.obvelin.facesin.api.jsonclasses.ApiSingleEvent;
import com.obvelin.facesin.api.jsonclasses.ApiSn;
import com.obvelin.facesin.api.jsonclasses.ApiStoryEvent;
import com.obvelin.facesin.api.jsonclasses.ApiUpdate;
import com.obvelin.facesin.api.jsonclasses.ApiVibe;
import com.obvelin.facesin.api.jsonclasses.EmailInvite;
import com.obvelin.facesin.api.jsonclasses.EmailInviteFrom;
import com.obvelin.facesin.backend.AsyncHttpPost;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.backend.NearbyPersons;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.contacts.Contact;
import com.obvelin.facesin.contacts.ContactsLoaderService;
import com.obvelin.facesin.domain.Event;
import com.obvelin.facesin.domain.Face;
import com.obvelin.facesin.domain.FacesPerson;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.domain.StoryEvent;
import com.obvelin.facesin.exceptions.ApiErrorException;
import com.obvelin.facesin.exceptions.HttpClientException;
import com.obvelin.facesin.gcm.GcmRegister;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Each instance owns one OkHttpClient. The user records, BASE_URL and a few flags are static and
 * shared by every instance.
 */
public class FacesInHttpClient {

    /**
     * The blacklist endpoints sit outside BASE_URL. getBlackList and sendBlackList choose between
     * them by reading the is_dev_api preference on each call.
     */
    private static final String URL_BLACKLIST_PROD = "https://api.nearbyapp.example/naw/blacklist";

    private static final String URL_BLACKLIST_DEV = "https://devapi.nearbyapp.example/naw/blacklist";

    /**
     * Receives the URL produced by generateCardUrl together with the person it was made for. It is
     * called only when the reply carries a url member.
     */
    public interface CardGenerationListener {
        public void onCardGenerated(String url, Person person);
    }

    /**
     * Static caches of the signed-in user's records. onMeEvent sets them, and getMePerson and
     * getMeFacesPerson replace them with a freshly parsed copy from preferences on every call.
     */
    public static Person mMePerson;
    public static FacesPerson meFacesPerson;
    private OkHttpClient client = new OkHttpClient();
    /**
     * Shared by all instances and rewritten by setupUrl whenever a client is constructed, so the
     * latest construction decides the host that every emit() call uses.
     */
    public static String BASE_URL = "https://api.nearbyapp.example/nospinner/";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private Gson mGson;
    public final static String ACTION_UPDATE_ME = "com.obvelin.facesin.action.update.me";
    /**
     * Preference key holding the wall-clock millis of the last contacts upload, read by onMeEvent.
     * A missing value reads as 0 and so always counts as older than a week.
     */
    public final static String SP_LAST_SEND_CONTACTS_TS = "SP_LAST_SEND_CONTACTS_TS_NEW";

    private String mGcmId;

    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms, which fits in an int, so the product does not
     * overflow before it is widened to long.
     */
    private static final long ONE_WEEK = 7 * 24 * 3600 * 1000;
    /**
     * Set by getWhen when a story timestamp lies in the future, reset at the start of each
     * handleNearbyPersons call, and copied into its result.
     */
    private static boolean hasFutureEvents = false;

    /**
     * Statuses whose body get() and emit() first try to parse as an ApiError. Any other non-200
     * status goes straight to HttpClientException.
     */
    private static final List<Integer> errorCodes = Arrays.asList(405, 401, 502);

    /**
     * Keeps OkHttp's default timeouts, unlike the one-argument constructor. Loading both user
     * records fills the static caches before any request, and setupUrl then picks the host.
     */
    public FacesInHttpClient(String gcmId, boolean wantsImageUpdate) {
        mGson = new Gson();
        mGcmId = gcmId;
        getMePerson();
        getMeFacesPerson();
        setupUrl();
    }

    /**
     * Connecting fails after 5 s, and a read fails after 30 s without data.
     */
    public FacesInHttpClient(String gcmId) {
        client.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        mGson = new Gson();
        mGcmId = gcmId;
        getMePerson();
        getMeFacesPerson();
        setupUrl();
    }

    /**
     * A missing is_dev_api preference counts as false and selects the production host.
     */
    private void setupUrl() {
        boolean useDev = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getBoolean("is_dev_api", false);
        if (useDev)
            BASE_URL = "https://devapi.nearbyapp.example/";
        else
            BASE_URL = "https://api.nearbyapp.example/nospinner/";
    }


    /**
     * Counts the networks in availableSns whose SocialRequest reports a login.
     * sendBackgroundLocation sends nothing when this is 0.
     */
    public static int getNumLogins() {
        int num = 0;

        for (String sn : SocialRequestFactory.availableSns) {
            SocialRequest r = SocialRequestFactory.get(null, sn);
            if (r.isLoggedIn(App.CONTEXT))
                ++num;
        }
        return num;
    }

    /**
     * Limits askForLogin to one dialog at a time. Either button clears it, and so does a failed
     * show().
     */
    private static boolean asking = false;

    /**
     * Held by update() from its request to its store, so replies are stored in the order the
     * requests were sent.
     */
    private static final Object updateLock = new Object();

    /**
     * With updateSn null, every logged-in network is sent; otherwise only that one. If no network
     * is logged in, no request is made and null is returned. The photo size is 250
     * density-independent pixels in device pixels, e.g. 500 on a density 2.0 screen. The return
     * value is the raw reply, or null when onMeEvent found no faces.
     */
    public String update(String updateSn) throws IOException, ApiErrorException {
        String ret = null;
        String referral = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getString("install-referral", null);
        int instagramSize = (int)( 250 * App.CONTEXT.getResources().getDisplayMetrics().density);
        String facesin_app_id = App.CONTEXT.getResources().getString(R.string.facesInAppId);
        ApiUpdate apiUpdate = new ApiUpdate()
                .setApp(facesin_app_id)
                .setPhoto(new ApiPhoto(instagramSize, instagramSize))
                .setReferral(referral)
                .setSns(buildSnsArray(updateSn));
        if (apiUpdate.sns != null && apiUpdate.sns.length > 0) {
            synchronized (updateLock) {
                long start = System.currentTimeMillis();
                log("Requesting me update at " + System.currentTimeMillis());
                String meEvent = emit("update", apiUpdate);
                log("ME update took: " + (System.currentTimeMillis() - start) / 1000.0 + " seconds");
                // The static getters, which reload the records from storage, wait until they are stored.
                synchronized (FacesInHttpClient.class) {
                    ret = onMeEvent(meEvent);
                }
            }
        }

        return ret;
    }

    /**
     * Returns places nearest first by Place's own ordering. A null or unparsable reply gives an
     * empty array. Without a saved location, the places are around the current one, as
     * getDistanceInMeters measures.
     */
    public Place[] getPlaces() throws IOException {
        Place[] ret;

        long start = System.currentTimeMillis();
        log("Requesting places at " + System.currentTimeMillis());
        // The request centre is the saved location when one exists and otherwise
        // LocationService.currentLocation, the same origin getDistanceInMeters measures from.
        LatLng saved = LocationService.getLastSavedLocation();
        ApiPlaces apiEvent = new ApiPlaces()
                .setLatLon(saved != null ? saved.latitude : LocationService.currentLocation.getLatitude(),
                        saved != null ? saved.longitude : LocationService.currentLocation.getLongitude())
                .setSns(buildSns(false));


        String placesJson = emit("places", apiEvent);
        log("Got places, took: " + (System.currentTimeMillis() - start) / 1000.0 + " seconds");
        // fromJson turns a malformed reply into null instead of throwing, and the null is replaced
        // by an empty array below.
        ret = (Place[]) fromJson(placesJson, Place[].class);

        if (ret == null) ret = new Place[]{};
        else {
            // The distance reaches the far edge of the place: a centre 300 m away with radius 50
            // gives 350. With no location at all, getDistanceInMeters gives -1, so the value
            // becomes radius - 1.
            for (Place p : ret) {
                p.distance = getDistanceInMeters(p.lat, p.lon);
                p.distance += p.radius;
            }
            Arrays.sort(ret);
        }

        return ret;
    }

    /**
     * Asks for one event by its id and network. A malformed reply gives null rather than an
     * exception.
     */
    public Event getEvent(Event event) throws IOException {
        Event ret;

        ApiSingleEvent apiEvent = new ApiSingleEvent(event.id, event.sn);
        String eventsJson = emit("event", apiEvent);
        ret = (Event) fromJson(eventsJson, Event.class);

        return ret;
    }

    public Event[] getEvents() throws IOException {
        Event[] ret;

        // since is one calendar day before now, in Unix seconds, so events from the last day are
        // still returned.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, -1);
        ApiEvent apiEvent = new ApiEvent();
        apiEvent.setSince(now.getTimeInMillis() / 1000L);
        String eventsJson = emit("events", apiEvent);
        ret = (Event[]) fromJson(eventsJson, Event[].class);
        // An unparsable reply becomes an empty array, which Arrays.sort accepts. The order comes
        // from Event's own comparison.
        if (ret == null) ret = new Event[]{};
        Arrays.sort(ret);

        return ret;
    }

    public String[] getBlackList() throws IOException {
        String[] ret;
        Map<String, String> params = new HashMap<>();
        // Sent as the comma-joined list of logged-in networks without nearby, e.g.
        // twitter,linkedin, in the sns query parameter.
        String joinedSns = TextUtils.join(",", buildSns(false));
        params.put("sns", joinedSns);

        boolean useDev = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getBoolean("is_dev_api", false);

        String endpoint = useDev ? URL_BLACKLIST_DEV : URL_BLACKLIST_PROD;

        String json = get(endpoint, params);

        // Parsed with mGson directly, so unlike fromJson a malformed reply throws
        // JsonSyntaxException instead of returning null.
        ret = mGson.fromJson(json, String[].class);

        return ret;
    }

    /**
     * Replaces the user's blacklist: the ids are POSTed as a JSON array to the URL getBlackList()
     * reads.
     */
    public void sendBlackList(List<String> ids) throws IOException {
        boolean useDev = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getBoolean("is_dev_api", false);

        String version = GcmRegister.getAppVersionName(App.CONTEXT);
        int versionCode = GcmRegister.getAppVersion(App.CONTEXT);
        String facesin_app_id = App.CONTEXT.getResources().getString(R.string.facesInAppId);

        // Uses the same gcmid and User-Agent headers as emit(). Any non-200 status throws
        // HttpClientException without the ApiError check that emit() performs, and on 200 the
        // reply body is not read.
        Request request = new Request.Builder()
                .url(useDev ? URL_BLACKLIST_DEV : URL_BLACKLIST_PROD)
                .addHeader("gcmid", mGcmId)
                .addHeader("User-Agent", facesin_app_id + "-" + version + "(" + versionCode + ")")
                .post(RequestBody.create(JSON, mGson.toJson(ids)))
                .build();

        Response response = client.newCall(request).execute();
        if (response.code() != 200) {
            throw new HttpClientException(response.code(), response.message());
        }
    }

    /**
     * Lists the people tied to an event, which the request identifies by the event's id and
     * network. A malformed reply yields null.
     */
    public Person[] getPersons(int width, int height, Event event) throws IOException {
        Person[] ret;

        ApiEventPerson apiEvent = new ApiEventPerson();
        apiEvent.event = event.id;
        apiEvent.sn = event.sn;

        String personsJson = emit("persons", apiEvent);
        ret = (Person[]) fromJson(personsJson, Person[].class);

        return ret;
    }

    /**
     * Leaves wantsBlackList null. Gson omits null fields by default, so the key is absent from the
     * request body.
     */
    public Person[] getPersons(int width, int height, boolean wantsNearby) throws IOException {
        return getPersons(width, height, wantsNearby, null);
    }

    /**
     * Requests persons across the logged-in networks, plus nearby when asked, with a fixed list of
     * public networks and photos sized width by height. A malformed reply yields null rather than
     * an empty array.
     */
    public Person[] getPersons(int width, int height, boolean wantsNearby, Boolean wantsBlackList) throws IOException {
        Person[] ret;

        ApiPersons apiPersons = new ApiPersons()
                .setPhoto(new ApiPhoto(width, height))
                .setSns(buildSns(wantsNearby))
                .setWantsBlackList(wantsBlackList)
                .setPublicSns("twitter", "eventbrite", "linkedin", "meetup", "crunchbase");

        long start = System.currentTimeMillis();
        log("Requesting persons at " + System.currentTimeMillis());
        String personsJson = emit("persons", apiPersons);
        ret = (Person[]) fromJson(personsJson, Person[].class);
        log("Got persons took: " + (System.currentTimeMillis() - start) / 1000.0 + " seconds");

        return ret;
    }

    /**
     * Scopes the request to one place by its id and network. nearby is included in sns whenever at
     * least one network is logged in.
     */
    public Person[] getPersons(int width, int height, Place place) throws IOException {
        Person[] ret;

        ApiPersons apiEvent = new ApiPersons()
                .setPhoto(new ApiPhoto(width, height))
                .setPlace(place.id)
                .setSns(buildSns(true))
                .setSn(place.sn);

        long start = System.currentTimeMillis();
        log("Requesting place persons at " + System.currentTimeMillis());
        String personsJson = emit("persons", apiEvent);

        log("Got place persons: " + personsJson);

        ret = (Person[]) fromJson(personsJson, Person[].class);
        log("Got place persons took: " + (System.currentTimeMillis() - start) / 1000.0 + " seconds");

        return ret;
    }

    /**
     * Asks for a person with story events across all logged-in networks and the fixed public ones.
     * The reply is parsed with mGson directly, so a malformed body throws JsonSyntaxException
     * instead of yielding null.
     */
    public Person getStories(String personId, String sn) throws IOException {
        long now = System.currentTimeMillis();
        log("Requesting stories from id: " + personId);
        ApiPerson p = new ApiPerson()
                .setId(personId)
                .setSn(sn)
                .setPublicSns("twitter", "eventbrite", "linkedin", "meetup", "crunchbase")
                .setStoryevents(true)
                .setSns(buildSns(true));
        log("Got stories from " + personId + ", took " + (System.currentTimeMillis() - now) / 1000.0 + " seconds");

        String personJson = emit("person", p);
        Log.i("Stories", "Recebeu stories: " + personJson);
        Person person = mGson.fromJson(personJson, Person.class);


        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        return person;
    }

    /**
     * Unlike buildSns, getActiveNetworks follows availableSns order, keeps the names as given and
     * never adds nearby.
     */
    public Person getPerson(Person person, int width, int height) throws IOException {
        long now = System.currentTimeMillis();
        log("Will request person: " + (new Gson().toJson(person)));
        String[] sns = getActiveNetworks();
        ApiPerson p = new ApiPerson()
                .setId(person.id)
                .setPhoto(new ApiPhoto(height, height))
                .setSns(sns);

        String personJson = emit("person", p);
        Person retPerson = mGson.fromJson(personJson, Person.class);
        log("Got person took " + (System.currentTimeMillis() - now) / 1000.0 + " seconds");

        return retPerson;
    }

    /**
     * Returns two arrays. allPersons holds every entry that carries a story event with a place,
     * ordered by PersonImportanceComparator. filteresPersons holds those whose score is missing or
     * non-zero and whose timestamp is at most 30 days old, in natural order. With wantsMe, the
     * signed-in user joins the filtered array only, placed at the saved location with distance and
     * when set to zero.
     */
    public static NearbyPersons handleNearbyPersons(Person[] persons, boolean wantsMe) {
        NearbyPersons nearby;
        hasFutureEvents = false;
        nearby = new NearbyPersons();
        // && binds tighter than ||: this is (wantsMe && no stored user) || persons == null. In
        // that case both arrays are the input unchanged.
        if (wantsMe && getMePerson() == null || persons == null) {
            nearby.allPersons = persons;
            nearby.filteresPersons = persons;
        } else {
            double lat = 0;
            double lng = 0;
            // hasLoc checks only the saved location, so without one, distance and when keep
            // whatever the server sent, even if a current fix exists.
            boolean hasLoc = LocationService.getLastSavedLocation() != null;
            if (LocationService.getLastSavedLocation() != null) {
                lat = LocationService.getLastSavedLocation().latitude;
                lng = LocationService.getLastSavedLocation().longitude;
            }
            List<Person> personList = new ArrayList<>();
            List<Person> filtered = new ArrayList<>();

            // getMePerson in the condition above just replaced mMePerson with a fresh copy, so
            // these edits change that copy and not the stored JSON.
            if (wantsMe) {
                mMePerson.storyevent.distance = 0;
                mMePerson.storyevent.when = 0;
                mMePerson.storyevent.place.lat = lat;
                mMePerson.storyevent.place.lon = lng;
            }

            long now = System.currentTimeMillis() / 1000L;

            // Seconds, to match now and storyevent.ts: 30 × 86,400 = 2,592,000.
            final long ONE_MONTH = 60 * 60 * 24 * 30;

            for (Person p : persons) {
                if (p.storyevent != null && p.storyevent.score != null) {
                    System.out.println(p.cn + " " + p.storyevent.score);
                }
                // Persons without a story event or place are dropped from both outputs, which lets
                // the later loops dereference storyevent.
                if (p.storyevent == null || p.storyevent.place == null) continue;

                if (hasLoc) {
                    p.storyevent.distance = getDistanceInMeters(p.storyevent.place.lat, p.storyevent.place.lon);
                    p.storyevent.distance += p.storyevent.place.radius;
                    // The kilometre branch divides meters by 1000. The other branch multiplies by
                    // a constant factor and truncates to an int.
                    if (StringUtils.useKms()) {
                        p.storyevent.distance = p.storyevent.distance / 1000;
                    } else {
                        p.storyevent.distance = (int) (p.storyevent.distance * 0.0006213709999975145);
                    }

                    // getWhen may set hasFutureEvents as a side effect, which is copied into the
                    // result below.
                    p.storyevent.when = getWhen(now, p.storyevent.ts);
                }
                personList.add(p);
            }

            Collections.sort(personList, new Person.PersonImportanceComparator());

            for (Person p : personList) {
                // A null score passes; only an explicit 0 is dropped.
                if (p.storyevent != null && p.storyevent.score != null && p.storyevent.score == 0) {
                    continue;
                }

                // Example: a ts 2,600,000 s before now exceeds 2,592,000 and is dropped. A future
                // ts gives a negative difference and stays.
                if (now - p.storyevent.ts > ONE_MONTH) {
                    continue;
                }
                filtered.add(p);
            }

            if (wantsMe) {
                // The user is added after filtering, so it skips the score and age checks.
                filtered.add(0, mMePerson);
            }

            // Uses Person's natural ordering. A single entry needs no sort.
            if (filtered.size() > 1) {
                Collections.sort(filtered);
            }

            // allPersons is the importance-sorted list, which never contains the user added to the
            // filtered list.
            Person[] out = new Person[personList.size()];
            out = personList.toArray(out);

            Person[] filteredOut = new Person[filtered.size()];
            filteredOut = filtered.toArray(filteredOut);

            nearby.allPersons = out;
            nearby.filteresPersons = filteredOut;
            nearby.hasFutureEvents = hasFutureEvents;
        }


        return nearby;
    }

    /**
     * Returns at once for a missing or finishing activity, and shows no second dialog while one is
     * pending. The title and message format the network name into string resources with Locale.US.
     */
    public static void askForLogin(final Activity activity,  final String sn, final SocialRequest.LoginListener listener) {
        if (activity == null || activity.isFinishing()) return;
        if (!asking) {
            asking = true;
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            //noinspection deprecation
            builder.setIcon(SocialRequestFactory.get(activity, sn).getSocialColoredIconId())
                    .setTitle(Html.fromHtml(String.format(Locale.US, activity.getString(R.string.sn_login_required), sn)))
                    .setCancelable(false)
                    .setMessage(Html.fromHtml(String.format(Locale.US, activity.getString(R.string.sn_login_expired), sn, sn)))
                    .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            asking = false;
                            // login receives a null first argument and the caller's listener.
                            SocialRequestFactory.get(activity, sn).login(null, listener);
                        }})
                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            asking = false;
                            // Choosing Later logs the user out of that network.
                            SocialRequestFactory.get(activity, sn).logout();
                        }});
            // show() can throw once the activity's window is gone. The error is swallowed, and a
            // later call may ask again.
            try {
                builder.create().show();
            } catch (Exception e) {
                asking = false;
            }
        }
    }

    /**
     * Posts the person as JSON to the card service through Ion while a progress dialog is shown.
     * The callback runs when the request ends, whether it succeeded or failed.
     */
    public static void generateCardUrl(final Context context, final Person person, final FacesInHttpClient.CardGenerationListener listener) {
        String endPoint = "https://card.nearbyapp.example";
        final ProgressDialog progressDialog = ProgressDialog.show(context,
                null, App.CONTEXT.getString( R.string.generating_url_));
        Ion.with(context).load(endPoint).setJsonPojoBody(person).asJsonObject().setCallback(new
                                                                                                      FutureCallback<JsonObject>() {
                                                                                                          @Override
                                                                                                          public void
                                                                                                          onCompleted(Exception e, JsonObject result) {
                                                                                                              // Dismissal can fail once the dialog's window is
                                                                                                              // gone. That failure is ignored, so the toast or the
                                                                                                              // listener is still reached.
                                                                                                              try {
                                                                                                                  progressDialog.dismiss();
                                                                                                              } catch (Exception e2) {
                                                                                                              }
                                                                                                              // An error, an empty reply or a reply without a url
                                                                                                              // member shows a toast and skips the listener.
                                                                                                              if (e != null
                                                                                                                      || result == null || !result.has("url")) {
                                                                                                                  Toast.makeText(context,
                                                                                                                          R.string.something_went_wrong_generating_the_url_for_this_card_, Toast.LENGTH_LONG).show();
                                                                                                                  return;
                                                                                                              }
                                                                                                              String url = result.get("url").getAsString();
                                                                                                              if (listener != null)
                                                                                                                  listener.onCardGenerated(url, person);
                                                                                                          }
                                                                                                      }
        );

    }

    /**
     * First matches exact ids against the stored Person and FacesPerson. Then it compares each
     * stored face with each person after removing the first "<sn>-" from both ids, for every
     * available network. Example: face twitter-123 and person 123 match when sn is twitter, since
     * both reduce to 123.
     */
    public static boolean isMeInThere(Person[] persons) {
        Person me = getMePerson();
        FacesPerson fp = getMeFacesPerson();
        if (me != null && me.id != null) {
            for (Person person : persons) {
                if (person == null || person.id == null) continue;
                if (me.id.equals(person.id)) {
                    return true;
                }
                if(fp != null && person.id.equals(fp.id))
                    return true;
            }
        }
        // Runs even when no Person is stored, so the faces alone can identify the user.
        if (fp != null && fp.faces != null) {
            for (Face face :
                    fp.faces) {

                for (Person person : persons) {
                    if (person == null || person.id == null || face == null || face.id == null) continue;

                    for (String sn : SocialRequestFactory.availableSns) {
                        String faceOnlyId = face.id.replaceFirst(sn + "-", "");
                        String personOnlyId = person.id.replaceFirst(sn + "-", "");
                        if (faceOnlyId.equals(personOnlyId)) {
                            return true;
                        } else if(person.id.equals(face.id)){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private String[] getActiveNetworks() {
        List<String> activeNetworks = new LinkedList<>();

        for (String sn: SocialRequestFactory.availableSns) {
            SocialRequest r = SocialRequestFactory.get(null, sn);
            if (r.isLoggedIn(App.CONTEXT))
                activeNetworks.add(sn);
        }
        return activeNetworks.toArray(new String[activeNetworks.size()]);
    }

    /**
     * now and ts are Unix seconds. Returns 4 for a future ts, 0 for the same day of year or under
     * 6 hours ago, 2 when the day difference is 8 to 14, and 3 beyond 14; otherwise it keeps 1.
     * Example: a ts 3 days earlier gives a day difference of 3 and 72 hours, so 1.
     */
    private static int getWhen(long now, long ts) {
        int when = 1;
        long delta = now - ts;
        final int oneHour = 3600;
        long deltHours = delta / oneHour;

        Calendar calendarNow = Calendar.getInstance();
        Calendar calendarTs = Calendar.getInstance();
        // Calendar takes milliseconds, hence the factor 1000.
        calendarTs.setTimeInMillis(ts * 1000L);

        int dayOfYearNow = calendarNow.get(Calendar.DAY_OF_YEAR);
        int dayOfYearTs = calendarTs.get(Calendar.DAY_OF_YEAR);
        int dayOfYearDiff = dayOfYearNow - dayOfYearTs;

        if (delta < 0) {
            hasFutureEvents = true;
            when = 4; // future
        }else {
            if (dayOfYearDiff == 0 || deltHours < 6) { // today or less than 6 hours ago
                when = 0;
            } else if (dayOfYearDiff > 7) { // older than a week ago

                if (dayOfYearDiff <= 14)
                    when = 2; // up to 2 weeks
                else
                    when = 3; // older than 2 weeks
            }
        }

        return when;
    }

    /**
     * Posts the follow flag for the person's id to the person action. Failures surface only as
     * exceptions from emit().
     */
    public void setFollowPerson(Person p, boolean follow) throws IOException {
        ApiFollow apiFollow = new ApiFollow()
                .setFollow(follow)
                .setId(p.id);
        String result = emit("person", apiFollow);

    }

    /**
     * Builds one ApiSn with token and secret for each logged-in network. An updateSn that is not
     * logged in yields an empty list, which makes update() skip the request.
     */
    private List<ApiSn> buildSnsArray(String updateSn) {
        List<ApiSn> sns = new LinkedList<>();
        String[] toResolve;
        if (updateSn != null) {
            toResolve = new String[]{updateSn};
        } else {
            toResolve = SocialRequestFactory.availableSns;
        }

        for (String sn : toResolve) {
            SocialRequest r = SocialRequestFactory.get(null, sn);
            if (r.isLoggedIn(App.CONTEXT)) {
                String token = SocialRequestFactory.get(null, sn).getToken(App.CONTEXT);
                String secret = SocialRequestFactory.get(null, sn).getSecret(App.CONTEXT);
                ApiSn snObj = new ApiSn(sn, token, secret);
                sns.add(snObj);
            }
        }

        return sns;
    }

    public static String getReferralLink() {
        return App.CONTEXT.getString(R.string.download_url);
    }

    /**
     * Measures from the saved location when present, else from currentLocation, using
     * Location.distanceBetween truncated to whole meters. Returns -1 when neither location exists.
     */
    public static int getDistanceInMeters(double lat, double lon) {
        int distance = 0;

        LatLng c1 = LocationService.getLastSavedLocation();

        if (LocationService.currentLocation != null || c1 != null) {
            float[] results = new float[1];

            double startLat = (c1 != null) ? c1.latitude : LocationService.currentLocation.getLatitude();
            double startLon = (c1 != null) ? c1.longitude : LocationService.currentLocation.getLongitude();

            Location.distanceBetween(startLat, startLon, lat, lon, results);
            distance = (int) results[0];
        } else {
            distance = -1;
        }

        return distance;
    }

    private void log(String string) {
    }

    /**
     * Appends params as ?k=v&k2=v2 in the map's iteration order, which HashMap does not fix, and
     * inserts the values as given. The body is read before the status is checked, so error replies
     * can still be parsed as ApiError.
     */
    private String get(String url, Map<String, String> params) throws IOException, ApiErrorException {
        if (params != null && params.size() > 0) {
            boolean isFirst = true;
            for (String p : params.keySet()) {
                String preffix;
                if (isFirst) {
                    preffix = "?";
                    isFirst = false;
                } else {
                    preffix = "&";
                }
                String paramEntry = preffix + p + "=" + params.get(p);
                url += paramEntry;
            }
        }

        log("Will request GET: " + url);
        log("Gcm: " + mGcmId);

        String version = GcmRegister.getAppVersionName(App.CONTEXT);
        int versionCode = GcmRegister.getAppVersion(App.CONTEXT);
        String facesin_app_id = App.CONTEXT.getResources().getString(R.string.facesInAppId);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("gcmid", mGcmId)
                .addHeader("User-Agent", facesin_app_id + "-" + version + "(" + versionCode + ")")
                .build();

        Response response = client.newCall(request).execute();
        log("Request GET " + url + " finished with code " + response.code());

        String responseAsString = response.body().string();

        log("Got GET response: " + responseAsString);
        log("Got GET responde Code+Msg: " + response.code() + ", " + response.message());


        // Example: a 401 whose body has a code throws ApiErrorException. A 401 without one, or a
        // 500, throws HttpClientException below.
        if(errorCodes.contains(response.code())) {
            ApiError apiError = (ApiError) fromJson(responseAsString, ApiError.class);
            if(apiError != null && apiError.code != null)
                throw new ApiErrorException(apiError);
        }

        if (response.code() == 200) {
        } else {
            throw new HttpClientException(response.code(), response.message());
        }

        return responseAsString;
    }

    /**
     * Follows the same header and error rules as get(), but POSTs the serialized object as JSON to
     * BASE_URL plus the action. It returns the raw body of a 200 reply.
     */
    private String emit(String aciton, Object object) throws IOException, ApiErrorException {
        String json = mGson.toJson(object);
        log("Will emit: " + (BASE_URL + aciton));
        log("Gcm: " + mGcmId);
        log("Body: " + json);

        String version = GcmRegister.getAppVersionName(App.CONTEXT);
        int versionCode = GcmRegister.getAppVersion(App.CONTEXT);
        String facesin_app_id = App.CONTEXT.getResources().getString(R.string.facesInAppId);

        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(BASE_URL + aciton)
                .addHeader("gcmid", mGcmId)
                .addHeader("User-Agent", facesin_app_id + "-" + version + "(" + versionCode + ")")
                .post(body)
                .build();

        Response response = client.newCall(request).execute();
        log("Request " + aciton + " finished with code " + response.code());

        String responseAsString = response.body().string();

        log("Got responde Code+Msg: " + response.code() + ", " + response.message());

        if(errorCodes.contains(response.code())) {
            ApiError apiError = (ApiError) fromJson(responseAsString, ApiError.class);
            if(apiError != null && apiError.code != null)
                throw new ApiErrorException(apiError);
        }

        if (response.code() == 200) {
        } else {
            throw new HttpClientException(response.code(), response.message());
        }

        return responseAsString;
    }

    /**
     * Returns null for a syntax error. Gson also returns null for a null string.
     */
    private Object fromJson(String json, Class<?> type) {
        Object ret = null;

        try {
            ret = mGson.fromJson(json, type);
        } catch (JsonSyntaxException j) {

        }

        return ret;
    }

    /**
     * The body is tried as an ApiError first, and a code there throws even though emit() accepted
     * the status. A reply with faces is stored, and the input JSON is returned; otherwise null is
     * returned.
     */
    private String onMeEvent(String meEvent) throws ApiErrorException {
        log("Got Me event at " + System.currentTimeMillis());
        log("Got Me event: " + meEvent);

        ApiError apiError = (ApiError) fromJson(meEvent, ApiError.class);
        if(apiError != null && apiError.code != null)
            throw new ApiErrorException(apiError);

        meFacesPerson = (FacesPerson) fromJson(meEvent, FacesPerson.class);

        // With no faces, nothing is stored or broadcast, and update() returns null.
        if (meFacesPerson == null || meFacesPerson.faces == null || meFacesPerson.faces.length == 0) {
            meEvent = null;
        } else {
            meFacesPerson.setupFaces();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT);
            mMePerson = new Person();
            mMePerson.storyevent = new StoryEvent();
            mMePerson.storyevent.place = new Place();


            // The name and photo come from the first face in the user's network order. Without
            // one, the name falls back to a fixed label and the photo stays unset.
            Face preferredFace = getPreferredFace();
            mMePerson.cn = preferredFace != null ? preferredFace.cn : "FacesIn user";
            mMePerson.id = meFacesPerson.id;
            if (preferredFace != null) {
                mMePerson.photo = preferredFace.photo;
            }

            if (mMePerson.id != null) {
                // The id and name are also kept under unversioned keys, unlike the JSON records.
                saveMePersonId(mMePerson);
            }

            long lastSentContacts = sp.getLong(SP_LAST_SEND_CONTACTS_TS, 0);
            long oneWeekAgo = System.currentTimeMillis() - ONE_WEEK;
            // A missing timestamp reads as 0, so the first update starts ContactsLoaderService.
            if (lastSentContacts <= oneWeekAgo) {
                Intent i = new Intent(App.CONTEXT, ContactsLoaderService.class);
                App.CONTEXT.startService(i);
            }

            // Both records are committed before the broadcast, so receivers that call the static
            // getters read the new values.
            saveMePerson(mMePerson);
            saveFacesPerson(meFacesPerson);
            sendMeBroadcast();
        }


        return meEvent;
    }

    /**
     * The key carries the app version code, e.g. me-facesperson-json42, so records written by an
     * earlier version are not read after an upgrade. commit() writes synchronously.
     */
    private void saveFacesPerson(FacesPerson facesPerson) {
        String meJson = mGson.toJson(facesPerson);
        PreferenceManager.getDefaultSharedPreferences(App.CONTEXT)
                .edit()
                .putString("me-facesperson-json" + GcmRegister.getAppVersion(App.CONTEXT), meJson)
                .commit();
    }

    /**
     * Synchronized on the class, the same monitor update() holds while storing, so a reader waits
     * for a store in progress. Each call parses a new object and replaces meFacesPerson, and it
     * returns null when nothing is stored for this version.
     */
    public static synchronized FacesPerson getMeFacesPerson() {
        FacesPerson facesPerson = null;
        String meJson = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT)
                .getString("me-facesperson-json" + GcmRegister.getAppVersion(App.CONTEXT), null);

        if(meJson != null) {
            meFacesPerson = new Gson().fromJson(meJson, FacesPerson.class);
            facesPerson =  meFacesPerson;
        }

        return facesPerson;
    }

    /**
     * Same pattern as getMeFacesPerson: class-locked, keyed by version code, with each call
     * replacing mMePerson with a newly parsed copy, or returning null when nothing is stored.
     */
    public static synchronized Person getMePerson() {
        Person me = null;
        String meJson = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getString("me-person-json"  + GcmRegister.getAppVersion(App.CONTEXT), null);
        if (meJson != null) {
            mMePerson = new Gson().fromJson(meJson, Person.class);

            me = mMePerson;
        }
        return me;
    }

    private void saveMePerson(Person person) {
        String meJson = mGson.toJson(person);
        PreferenceManager.getDefaultSharedPreferences(App.CONTEXT)
                .edit()
                .putString("me-person-json" + GcmRegister.getAppVersion(App.CONTEXT), meJson)
                .commit();
    }



    private void saveMePersonId(Person person) {
        PreferenceManager.getDefaultSharedPreferences(App.CONTEXT)
                .edit()
                .putString("me-person-id", person.id)
                .putString("me-person-cn", person.cn)
                .commit();
    }

    /**
     * Returns the face of the first network in the saved order that has one, looked up in lower
     * case. Returns null when no network matches or snFaces is absent.
     */
    private Face getPreferredFace() {
        Face face = null;
        if (meFacesPerson != null && meFacesPerson.snFaces != null) {
            List<String> networks = MyNetworksActivity.loadSnOrder(App.CONTEXT);

            for(String network : networks) {
                if (meFacesPerson.snFaces.get(network.toLowerCase(Locale.US)) != null) {
                    face = meFacesPerson.snFaces.get(network.toLowerCase(Locale.US));
                    break;
                }
            }
        }

        return face;
    }

    /**
     * Keeps the logged-in networks in the saved order, lower-cased, and appends nearby only after
     * at least one. Example: order Twitter, LinkedIn with only Twitter logged in and wantsNearby
     * gives twitter, nearby.
     */
    public static List<String> buildSns(boolean wantsNearby) {
        List<String> snsList = new LinkedList<>();
        for (int i = 0; i < MyNetworksActivity.loadSnOrder(App.CONTEXT).size(); i++) {
            String sn = MyNetworksActivity.loadSnOrder(App.CONTEXT).get(i);
            sn = sn.toLowerCase(Locale.US);
            boolean isLoggedIn = SocialRequestFactory.get(null, sn).isLoggedIn(App.CONTEXT);
            if (isLoggedIn) {
                snsList.add(sn);
            }
        }

        if (snsList.size() > 0 && wantsNearby)
            snsList.add("nearby");

        return snsList;
    }

    /**
     * Delivered only within this process; onMeEvent sends it after storing the records.
     */
    public void sendMeBroadcast() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
        Intent intent = new Intent(ACTION_UPDATE_ME);
        lbm.sendBroadcast(intent);
    }

    /**
     * The face id is looked up for the event's network and posted with the whole event to the
     * checkin action.
     */
    public void sendCheckinEvent(StoryEvent event) throws IOException {
        long now = System.currentTimeMillis();
        log("Sending checkin");
        String faceId = FacesPerson.getFaceId(event.sn);
        log("FaceId: " + faceId);
        log("EventSn: " + event.sn);

        ApiCheckin apiCheckin = new ApiCheckin(faceId, event.sn, event);

        emit("checkin", apiCheckin);
        log("Sending checkin took: " + (System.currentTimeMillis() - now) / 1000.0 + " seconds");
    }

    /**
     * Nothing is sent without a logged-in network. nearbyAwareness defaults to true, so sharing
     * stays on until the preference is turned off.
     */
    public void sendBackgroundLocation(double lat, double lon, long ts, int acc) throws IOException {

        int numLogins = getNumLogins();
        if(numLogins != 0) {
            log("Sending background location at " + System.currentTimeMillis());
            boolean wantsToShare = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getBoolean("nearbyAwareness", true);
            ApiUpdate update = new ApiUpdate();
            update.setLoc(new ApiLocation(lat, lon, ts, acc, wantsToShare));
            emit("update", update);
        }

    }

    /**
     * Posts the contact list as a JSON array to the contacts action.
     */
    public void sendContacts(List<Contact> localContacts) throws IOException {
        emit("contacts", localContacts);
    }

    /**
     * sig fills the %s of emailEndpoint, and the sender name comes from the stored Person. The
     * callback dismisses the progress dialog and forwards the Boolean result to the listener, if
     * one was given.
     */
    public static void sendEmailInvites(final Activity context, Collection<String> emails, String subject, String body, final OnInviteSentListener listener) {
        String sig = StringUtils.getNewSig();
        EmailInvite invite = new EmailInvite(new EmailInviteFrom(getMePerson().cn, "invite@nearbyapp.example"), emails, subject, body, true);
        final ProgressDialog pd = ProgressDialog.show(context, null, "Sending invite...");
        String url = String.format(Locale.US, emailEndpoint, sig);
        AsyncHttpPost post = new AsyncHttpPost(url, invite, new FutureCallback<Boolean>() {
            @Override
            public void onCompleted(Exception e, Boolean result) {
                pd.dismiss();
                System.out.println("Invite result: " + result);
                if (listener != null) {
                    listener.onInviteSent(result);
                }
            }
        });
    }


    /**
     * Posts the favorite flag for the person's id to the same person action that setFollowPerson
     * uses.
     */
    public void setFavorite(Person person, boolean toogleValue) throws IOException {
        log("Sending set favorite of " + person.cn + " at " + System.currentTimeMillis());
        ApiFavorite af = new ApiFavorite();
        af.setFavorite(toogleValue).setId(person.id);
        emit("person", af);
    }

    /**
     * Reports the story event's like count, comment count and favorite flag to the storyevent
     * action.
     */
    public void sendStoryEventUpdate(String id, String sn, int likes, int commentsNum, boolean favorite) throws IOException {
        ApiStoryEvent e = new ApiStoryEvent(id, sn, Integer.valueOf(likes), Integer.valueOf(commentsNum), favorite);
        emit("storyevent", e);
    }


    public interface OnInviteSentListener {
        public void onInviteSent(boolean result);
    }

    /**
     * %s is replaced by the signature from StringUtils.getNewSig.
     */
    private static final String emailEndpoint = "https://email.nearbyapp.example/send?android=%s";

    /**
     * Posts the person's id to the vibe action.
     */
    public void sendVibe(Person p) throws IOException {
        ApiVibe a = new ApiVibe(p.id);
        Log.d("VIBE ", "Vibe sent");
        emit("vibe", a);
    }

    /**
     * Posts the Feedback object, serialized as it stands, to the feedback action.
     */
    public void sendFeedback(Feedback feedback) throws IOException {
        emit("feedback", feedback);
    }
}
