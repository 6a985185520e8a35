/*
 * Connects the app's social layer to LinkedIn. It reads the OAuth token stored by LinkedinSession
 * and calls the LinkedIn REST API through Ion for connections, the own profile, likes, comments,
 * shares and mailbox invitations, mapping the JSON replies onto Person, Like, Comment and Place
 * objects. Most calls are asynchronous and report through listener callbacks; fetchFriendsSync,
 * fetchLikes and fetchComments block on Ion futures instead. Places come from a separate
 * place-search service keyed by the current location. Publishing a story optionally uploads a
 * photo, asks FacesInHttpClient for a card URL, and then posts a share whose text carries that
 * URL, asking for login and retrying when the share reports 401 or 403.
 */
package com.obvelin.facesin.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.amazon.AmazonClient;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.AsyncHttpPost;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.backend.NetworkUtils;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.Comment;
import com.obvelin.facesin.domain.Event;
import com.obvelin.facesin.domain.FacesPerson;
import com.obvelin.facesin.domain.Like;
import com.obvelin.facesin.domain.LinkedInConnections;
import com.obvelin.facesin.domain.LinkedInContact;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.domain.PlaceGeonames;
import com.obvelin.facesin.domain.StoryEvent;
import com.obvelin.facesin.gson.linkedin.LinkedInMessage;
import com.obvelin.facesin.jobs.UpdateFacesJob;
import com.obvelin.facesin.jobs.UploadImageJob;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class LinkedInRequest extends SocialRequest {

    /**
     * Request code passed to startActivityForResult by login(); onActivityResult ignores results
     * that carry any other code.
     */
    private static final int REQUEST_LI_LOGIN = 30;
    /**
     * The %d is the paging offset and the %s is the token, sent as a query parameter. Locale.US
     * keeps the offset in ASCII digits whatever the device locale.
     */
    private static final String REQUEST_CONNECTIONS_URL = "https://api.linkedin.com/v1/people/~/connections?start=%d&oauth2_access_token=%s";
    private static final String REQUEST_ME_URL = "https://api.linkedin.com/v1/people/~?oauth2_access_token=%s";
    private static final String FETCH_LIKES_URL = "https://api.linkedin.com/v1/people/~/network/updates/key=%s/likes?oauth2_access_token=%s";
    private static final String FETCH_COMMENTS_URL = "https://api.linkedin.com/v1/people/~/network/updates/key=%s/update-comments?oauth2_access_token=%s";
    /**
     * The %s becomes the text "true" or "false", taken from the boolean passed to like().
     */
    private static final String LIKE_BODY = "<?xml version='1.0' encoding='UTF-8'?><is-liked>%s</is-liked>";
    /**
     * The %s receives the comment after escapeXml, so markup characters in user text cannot break
     * the XML document.
     */
    private static final String COMMENT_BODY = "<?xml version='1.0' encoding='UTF-8'?><update-comment><comment>%s</comment></update-comment>";
    /**
     * Sent with PUT by like(); COMMENT_URL below has the same path as FETCH_COMMENTS_URL but is
     * sent with POST by comment().
     */
    private static final String LIKE_URL = "https://api.linkedin.com/v1/people/~/network/updates/key=%s/is-liked?oauth2_access_token=%s";
    private static final String COMMENT_URL = "https://api.linkedin.com/v1/people/~/network/updates/key=%s/update-comments?oauth2_access_token=%s";
    /**
     * Stored by login() and used in onActivityResult to report a successful login back to the
     * caller.
     */
    private SocialRequest.LoginListener mLoginListener;
    /**
     * Shared by postCheckin, sendPreparedInvite and the card callback in publishStory, so each new
     * dialog replaces the reference and a later dismiss acts on whichever dialog is current. It
     * may be null, and every dismiss is either wrapped in try/catch or null-checked first.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Latest place search, kept so that a newer text query can cancel a request that is still
     * running.
     */
    private Future<PlaceGeonames[]> mPlacesFuture;

    public LinkedInRequest(Activity context) {
        super(context);
    }

    @Override
    public void fetchFriends(final SocialRequest.OnFriendsListener listener, int width, int height) {
        // Paging starts at offset 0 with an empty list; the private overload adds each page into
        // that list and reports once at the end. The width and height arguments are not used.
        String token = LinkedinSession.getToken(mContext);
        if (token == null) {
            // Not logged in, do nothing
            if (listener != null) {
                // The error is reported with a null array, unlike the paging error path, which
                // returns the connections gathered so far.
                listener.onFriendsResult("Not logged in to LinkedIn", null);
            }
        } else {
            fetchFriends(listener, 0, new LinkedList<Person>());
        }
    }

    /**
     * Blocks the calling thread for every page. Returns null only when no token is stored; a
     * failed request still yields the list collected up to that point.
     */
    public List<Person> fetchFriendsSync() {
        String token = LinkedinSession.getToken(App.CONTEXT);
        if (token == null) {
            return null;
        } else {
            return fetchFriendsSync(0, new LinkedList<Person>());
        }
    }

    /**
     * Recursive paging: each call appends one page and recurses with the offset moved past it.
     * With _total 120 and pages of 50, the calls run at 0, 50 and 100; the last page returns 20,
     * 100 + 20 is not below 120, and the list of 120 is returned.
     */
    private List<Person> fetchFriendsSync(int start, LinkedList<Person> list) {
        String token = LinkedinSession.getToken(App.CONTEXT);
        try {
            // get() blocks until the response arrives. The x-li-format header asks the API for
            // JSON instead of its default XML.
            String stringResult = Ion.with(App.CONTEXT).load(String.format(Locale.US, REQUEST_CONNECTIONS_URL, start, token))
                    .addHeader("x-li-format", "json")
                    .asString().get();
            System.out.println("Result: " + stringResult);
            // Parsed by hand from the string so that the raw response can be printed first; a body
            // that does not fit the type throws, and the catch returns the pages read so far.
            LinkedInConnections result = new Gson().fromJson(stringResult, LinkedInConnections.class);
            if (result != null && result.values != null) {
                // Null entries in values are skipped, so the list can end up shorter than _total.
                for (LinkedInContact contact : result.values) {
                    if (contact == null) {
                        continue;
                    }
                    Person p = new Person();
                    p.id = contact.id;
                    p.cn = contact.firstName + " " + contact.lastName;
                    p.photo = contact.pictureUrl;
                    list.add(p);
                }

                // Paging stops once offset plus page size reaches _total, and also when an empty
                // page leaves the offset unchanged.
                if (result.values.length + start < result._total) {
                    return fetchFriendsSync(result.values.length + start, list);
                }
            }
        } catch (Exception e) {
            // Any failure ends paging without error, and the pages already in the list are
            // returned.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Asynchronous version of the same paging. Each callback either starts the request for the
     * next page, passing on the same friends list, or reports the complete list; errors report the
     * pages collected so far together with a message.
     */
    private void fetchFriends(final SocialRequest.OnFriendsListener listener, final int start, final List<Person> friends) {
        String token = LinkedinSession.getToken(mContext);
        Ion.with(mContext).load(String.format(Locale.US, REQUEST_CONNECTIONS_URL, start, token))
                .addHeader("x-li-format", "json")
                .as(LinkedInConnections.class).setCallback(new FutureCallback<LinkedInConnections>() {
            @Override
            public void onCompleted(Exception e, LinkedInConnections result) {
                // An error on a later page still hands back the earlier pages, so the caller may
                // get a partial list along with an error string.
                if (e != null || result == null || result.values == null) {
                    if (listener != null) {
                        listener.onFriendsResult("Error fetching friends", friends.toArray(new Person[friends.size()]));
                    }
                } else {
                    for (LinkedInContact contact : result.values) {
                        if (contact == null) {
                            continue;
                        }
                        Person p = new Person();
                        p.id = contact.id;
                        p.cn = contact.firstName + " " + contact.lastName;
                        p.photo = contact.pictureUrl;
                        friends.add(p);
                    }

                    // Fetch the next page while connections remain
                    if (start + result.values.length < result._total) {
                        // The next page is requested from the Ion callback, so the pages load one
                        // after another and never in parallel.
                        LinkedInRequest.this.fetchFriends(listener, start + result.values.length, friends);
                    } else {
                        listener.onFriendsResult(null, friends.toArray(new Person[friends.size()]));
                    }
                }
            }
        });
    }

    @Override
    public void fetchMe(final SocialRequest.OnMeListener listener, int width, int height) {
        String token = LinkedinSession.getToken(mContext);
        if (token != null) {
            // Only the first and last name are read. The Person returned has no id or photo set.
            Ion.with(mContext).load(String.format(Locale.US, REQUEST_ME_URL, token))
                    .addHeader("x-li-format", "json")
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // The listener is called only when the request succeeds and the reply has
                    // firstName; a missing token, a failed request or an error body produces no
                    // callback.
                    if (e == null) {
                        if (result != null && result.has("firstName")) {
                            String firstName = result.get("firstName").getAsString();
                            String lastName = result.get("lastName").getAsString();
                            Person p = new Person();
                            p.cn = firstName + " " + lastName;
                            if (listener != null) {
                                // e is always null at this point, because this branch is reached
                                // only after the e == null check.
                                listener.onMeResult(e, p);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Blocks until the reply arrives. Returns null when the reply is missing, carries an
     * errorCode, or has no _total; network failures are thrown to the caller.
     */
    public Like[] fetchLikes(String postId) throws IOException, InterruptedException, ExecutionException {
        final String token = getToken();
        String url = String.format(Locale.US, FETCH_LIKES_URL, postId, token);
        JsonObject result = Ion.with(App.CONTEXT).load(url)
                .addHeader("x-li-format", "json")
                .asJsonObject().get();
        if (result == null) {
            return null;
        }
        if (result.has("errorCode")) {
            return null;
        }

        if (!result.has("_total")) {
            return null;
        }
        int total = result.get("_total").getAsInt();
        // The array is sized by _total, but only as many slots are filled as values holds. Any
        // remaining slots stay null, which is why FetchLikesThread skips null entries. With _total
        // 0, an empty array is returned.
        Like[] likes = new Like[total];


        if (total > 0 && result.has("values")) {
            JsonArray likesArray = result.getAsJsonArray("values");
            for (int i = 0; i < likesArray.size(); i++) {
                JsonObject likerJson = likesArray.get(i).getAsJsonObject();
                // Each like entry wraps its liker in a person object, and the id and name are read
                // from that object.
                JsonObject likerObject = likerJson.getAsJsonObject("person");
                Like l = new Like();
                l.id = likerObject.get("id").getAsString();
                l.name = likerObject.get("firstName").getAsString() + " " + likerObject.get("lastName").getAsString();
                System.out.println("LinkedIn Like: " + l.name + ", " + l.id);
                likes[i] = l;
            }
        }

        return likes;
    }

    /**
     * Same contract as fetchLikes: null for a missing, error or total-less reply, a _total-sized
     * array otherwise, and network failures thrown.
     */
    public Comment[] fetchComments(String postId) throws IOException, InterruptedException, ExecutionException {
        final String token = getToken();
        String url = String.format(Locale.US, FETCH_COMMENTS_URL, postId, token);
        JsonObject result = Ion.with(App.CONTEXT).load(url)
                .addHeader("x-li-format", "json")
                .asJsonObject().get();
        if (result == null) {
            return null;
        }

        if (result.has("errorCode")) {
            return null;
        }

        if (!result.has("_total")) {
            return null;
        }
        int total = result.get("_total").getAsInt();
        Comment[] comments = new Comment[total];


        if (total > 0 && result.has("values")) {
            JsonArray commentsArray = result.getAsJsonArray("values");
            for (int i = 0; i < commentsArray.size(); i++) {
                JsonObject commentJson = commentsArray.get(i).getAsJsonObject();
                JsonObject authorObject = commentJson.getAsJsonObject("person");
                String message = commentJson.get("comment").getAsString();

                Comment c = new Comment();
                // The API timestamp is in milliseconds and createdAt holds seconds; for example,
                // 5000 ms becomes 5.
                c.createdAt = commentJson.get("timestamp").getAsLong() / 1000;
                c.message = message;
                // An author without a picture has no pictureUrl.
                c.author_photo = authorObject.has("pictureUrl") ? authorObject.get("pictureUrl").getAsString() : null;
                c.from = new Comment.CommentAuthor();
                c.from.id = authorObject.get("id").getAsString();
                c.from.name = authorObject.get("firstName").getAsString() + " " + authorObject.get("lastName").getAsString();
                comments[i] = c;
            }
        }

        return comments;
    }

    @Override
    public void fetchCommentsAndLikes(final SocialRequest.OnCommentsLikesListener listener, final String postId, int width, int height) {
        final String token = getToken();
        if (token == null || postId == null) {
            if (listener != null) {
                listener.onCommentsLikesResult("Token null", null, null, false);
            }
            return;
        }

        // The Handler is created here, so it binds to the Looper of the calling thread, and the
        // listener later runs on that thread. The caller must therefore be a thread with a Looper,
        // such as the main thread.
        mHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final FetchLikesThread likesThread = new FetchLikesThread(postId);
                final FetchCommentsThread commentsThread = new FetchCommentsThread(postId);
                likesThread.start();
                commentsThread.start();
                // join() waits for both workers and also makes their fields (likes, comments, ex,
                // liked) visible to this thread when they are read below.
                try {
                    likesThread.join();
                    commentsThread.join();
                } catch (InterruptedException e) {
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            String error = null;
                            if (commentsThread.ex != null) {
                                error = commentsThread.ex.toString();
                            }
                            // When both workers fail, the likes error wins, because it is assigned
                            // after the comments error.
                            if (likesThread.ex != null) {
                                error = likesThread.ex.toString();
                            }
                            boolean liked = likesThread.liked;
                            listener.onCommentsLikesResult(error, commentsThread.comments, likesThread.likes, liked);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs fetchLikes and also works out whether the current user is among the likers, by
     * comparing each like id with the stored LinkedIn face id.
     */
    class FetchLikesThread extends Thread {
        String postId;
        Like[] likes;
        Exception ex;
        boolean liked;

        public FetchLikesThread(String postId) {
            this.postId = postId;
        }

        @Override
        public void run() {
            try {
                likes = fetchLikes(postId);
                String meId = FacesPerson.getFaceId("linkedin");
                // With no likes or no known own id, liked stays false and likes keeps whatever
                // fetchLikes returned, possibly null.
                if (likes == null || meId == null) {
                    return;
                }
                for (Like l : likes) {
                    if (l != null && l.id.equals(meId)) {
                        liked = true;
                        break;
                    }
                }
            } catch (Exception e) {
                ex = e;
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs fetchComments and keeps either the result or the exception for the coordinating thread.
     */
    class FetchCommentsThread extends Thread {
        String postId;
        Comment[] comments;
        Exception ex;

        public FetchCommentsThread(String postId) {
            this.postId = postId;
        }

        @Override
        public void run() {
            try {
                comments = fetchComments(postId);
            } catch (Exception e) {
                ex = e;
                e.printStackTrace();
            }
        }
    }

    @Override
    public void searchSuggestPlaces(String query, final OnPlacesResultListener listener, final long timestamp) {
        searchPlaces(listener, query, timestamp);
    }

    @Override
    public void searchNearbyPlaces(OnPlacesResultListener listener) {
        // A null query means a search around the current location; the timestamp of 0 marks the
        // result as not tied to any query.
        searchPlaces(listener, null, 0);
    }

    private void searchPlaces(final OnPlacesResultListener listener, String query, final long timestamp) {
        // Only text searches cancel a pending request, so typing replaces an older query. A nearby
        // search never cancels one.
        if (mPlacesFuture != null && !mPlacesFuture.isDone() && query != null) {
            mPlacesFuture.cancel();
        }
        // The search position is read from LocationService.currentLocation at call time.
        double lat = LocationService.currentLocation.getLatitude();
        double lon = LocationService.currentLocation.getLongitude();

        String url;
        if (query != null) {
            // The query is URI-encoded. Locale.US makes %f print a dot as the decimal separator,
            // which a comma-decimal locale would otherwise replace with a comma.
            url = String.format(Locale.US, "http://geonames.example/places?lat=%f&lon=%f&q=%s", lat, lon, Uri.encode(query));
        } else {
            url = String.format(Locale.US, "http://geonames.example/places?lat=%f&lon=%f", lat, lon);
        }

        // The future is stored before the response arrives so that the next text query can cancel
        // it.
        mPlacesFuture = Ion.with(mContext).load(url)
                .as(PlaceGeonames[].class)
                .setCallback(new FutureCallback<PlaceGeonames[]>() {
                    @Override
                    public void onCompleted(Exception e, PlaceGeonames[] result) {
                        // places stays null when the request fails or is cancelled, and the
                        // listener is still called with the exception.
                        Place[] places = null;
                        if (result != null) {
                            List<Place> placesList = new LinkedList<Place>();
                            for (PlaceGeonames fsp : result) {
                                if (fsp == null) {
                                    continue;
                                }
                                Place p = new Place();
                                p.cn = fsp.cn;
                                p.id = fsp.id;
                                p.sn = "linkedin";
                                if (fsp.geo != null) {
                                    // geo holds longitude first and latitude second, so index 1 is
                                    // lat and index 0 is lon.
                                    p.lat = fsp.geo[1];
                                    p.lon = fsp.geo[0];
                                }

                                // The distance from the user is computed from the stored
                                // coordinates and then turned into display text, which is stored
                                // in the address field.
                                p.distance = FacesInHttpClient.getDistanceInMeters(p.lat, p.lon);
                                p.address = StringUtils.getDistance(p.distance);
                                placesList.add(p);
                            }
                            places = placesList.toArray(new Place[placesList.size()]);
                        }
                        listener.onPlacesResult(e, places, "linkedin", timestamp);
                    }
                });
    }

    @Override
    public void searchRecentPlaces(final OnPlacesResultListener listener) {
        // Recent places are not kept for this network. An empty array is posted through mHandler,
        // so the answer arrives later and not within this call.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlacesResult(null, new Place[0], "linkedin", 0);
                }
            }
        });
    }

    /**
     * Builds a story Person that copies the current user's name, photo and id, attaches the place,
     * photo URL and message, asks for a card URL, and posts the message plus that URL as a
     * LinkedIn share.
     */
    public void publishStory(String message, final Place place, List<Person> friends, final String photoUrl) {
        Person mePerson = FacesInHttpClient.getMePerson();

        final Person person = new Person();
        person.cn = mePerson.cn;
        person.photo = mePerson.photo;
        person.id = mePerson.id;
        person.sn = "linkedin";
        person.storyevent = new StoryEvent();
        person.storyevent.place = place;
        // Sets which network the place's id belongs to: places marked changeToFs are tagged for
        // foursquare, and all others for geonames.
        if (place.changeToFs) {
            place.sn = "foursquare";
        } else {
            place.sn = "geonames";
        }
        person.storyevent.photo = photoUrl;

        // An empty or null message is replaced by the localized check-in text formatted with the
        // place name, so the message is never empty after this block.
        if (TextUtils.isEmpty(message)) {
            message = String.format(App.CONTEXT.getString(R.string.i_m_currently_in_place_name), place.cn);
            person.storyevent.msg = message;
        }

        // addMentionsToMessage returns only the suffix. Because the message is non-empty by now, a
        // friend list yields " - With " followed by the names joined by StringUtils.joinWithAnd,
        // and an empty or null list adds nothing.
        message += addMentionsToMessage(message, friends);
        person.storyevent.msg = message;
        FacesInHttpClient.generateCardUrl(mContext, person, new FacesInHttpClient.CardGenerationListener() {
            @Override
            public void onCardGenerated(final String url, Person person) {
                try {
                    // Dismisses whatever progress dialog is current; any exception, for example
                    // from a null field, is swallowed.
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                }
                // Without a card URL nothing is posted. The toast tells a lost connection apart
                // from other failures and is skipped when the activity has finished.
                if (url == null) {
                    final String text;
                    if (!NetworkUtils.isConnected()) {
                        text = App.CONTEXT.getString(R.string.no_network_connection_);
                    } else {
                        text = App.CONTEXT.getString(R.string.something_went_wrong_plese_try_again_in_a_moment);
                    }
                    if (!LifecycleUtils.isAtivityFinished(mContext)) {
                        Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // postCheckin sends no attachment, so the card link travels inside the share text
                // after a space.
                postCheckin(person.storyevent.msg + " " + url, null, null, null, new OnPostCallback() {
                    private OnPostCallback mPostCallback;

                    @Override
                    public void onRequestResult(boolean success, String nodeId, boolean unauthorizedError) {
                        if (unauthorizedError) {
                            // The callback keeps a reference to itself so that the retry after
                            // login reports to this same handler. A second 401 or 403 therefore
                            // asks for login again.
                            mPostCallback = this;
                            FacesInHttpClient.askForLogin(mContext, "linkedin", new SocialRequest.LoginListener() {
                                @Override
                                public void onLoggedIn(String sn) {
                                    // The retry appends the card URL to the message too, as
                                    // postCheckin sends no attachment.
                                    postCheckin(person.storyevent.msg + " " + url, null, null, null, mPostCallback);
                                }
                            });
                        } else if (success) {
                            // On success, nodeId is the share's updateKey, which onCheckinFinished
                            // receives along with the place, message and photo.
                            LinkedInRequest.this.onCheckinFinished(person.storyevent.place, null, nodeId, person.storyevent.msg,
                                    "linkedin", person.storyevent.photo);
                        }

                    }
                });
            }
        });
    }

    @Override
    public void publishStory(String message, Place place, List<Person> friends, File photo) {
        if (photo == null) {
            publishStory(message, place, friends, (String) null);
        } else {
            new UploadPicTask(message, place, friends, photo).execute((File[]) null);
        }
    }

    /**
     * Returns only the text to append, never the whole message. Null entries in the friend list
     * are skipped, and the prefix is "With " when the message is empty and " - With " otherwise.
     */
    private String addMentionsToMessage(String message, List<Person> friends) {
        if (friends == null || friends.size() == 0) {
            return "";
        }
        String andWith = TextUtils.isEmpty(message) ? "With " : " - With ";
        List<String> friendsStringsList = new LinkedList<String>();
        for (Person p : friends) {
            if (p == null) {
                continue;
            }
            String name = p.cn;
            friendsStringsList.add(name);
        }
        String add = StringUtils.joinWithAnd(friendsStringsList.toArray(new String[friendsStringsList.size()]));
        return andWith + add;
    }

    /**
     * Runs the photo step off the main thread and then continues publishStory with the resulting
     * URL on the main thread in onPostExecute.
     */
    class UploadPicTask extends AsyncTask<File, Void, String> {

        private String message;
        private Place place;
        private List<Person> friends;
        private File photo;

        public UploadPicTask(String message, Place place, List<Person> friends, File photo) {
            this.message = message;
            this.place = place;
            this.friends = friends;
            this.photo = photo;
        }

        @Override
        protected String doInBackground(File... params) {
            try {
                // An UploadImageJob for the file is queued with the app's job manager, and the URL
                // comes from AmazonClient.getImageUrl for the same file.
                App.jobManager.addJob(new UploadImageJob(photo.getAbsolutePath()));
                return AmazonClient.getImageUrl(photo);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                LinkedInRequest.this.publishStory(message, place, friends, result);
            } else {
                Toast.makeText(mContext, "Error uploading photo. Please try ggain.", Toast.LENGTH_SHORT).show();
            }
        }


    }

    // {"comment": "%s","visibility": {"code": "anyone"}}
    private static String postString = "{\"comment\": \"%s\",\"visibility\": {\"code\": \"anyone\"}}";
    /**
     * The share endpoint takes the token as a query parameter, in the same way as the other API
     * URLs.
     */
    private static String postUrl = "https://api.linkedin.com/v1/people/~/shares?oauth2_access_token=%s";


    @Override
    public void postCheckin(String message, String attachmentTitle, String attachmentUrl, String attachmentPicUrl,
                            final OnPostCallback callback) {
        // The message is JSON-escaped before substitution, so quotes or line breaks in user text
        // keep postBody valid JSON.
        String postBody = String.format(Locale.US, postString, escapeJson(message));
        final String shareUrl = String.format(Locale.US, postUrl, getToken());
        System.out.println(postBody);
        // Shows the check-in progress dialog and stores it in the shared field, where the Ion
        // callback below or publishStory's card callback later dismisses it.
        mProgressDialog = ProgressDialog.show(mContext, null, App.CONTEXT.getString(R.string.checking_in_));
        Ion.with(mContext).load(shareUrl)
                .setHeader("Content-Type", "application/json")
                .addHeader("x-li-format", "json")
                .setStringBody(postBody)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception ex, JsonObject result) {
                        if (mProgressDialog != null) {
                            try {
                                mProgressDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        System.out.println("LinkedInShare ex: " + ex + ", result: " + result);
                        // Nothing is reported, not even to the callback, once the activity has
                        // finished.
                        if (callback != null && !LifecycleUtils.isAtivityFinished(mContext)) {
                            String text = "";
                            boolean authError = false;
                            if (ex != null || result == null || !result.has("updateKey") || !result.has("updateUrl")) {
                                // An error body with status 401 or 403 is flagged as an auth
                                // error, which makes publishStory ask for login and retry.
                                if (result != null && result.has("status")) {
                                    int status = result.get("status").getAsInt();
                                    if (status == 401 || status == 403) {
                                        authError = true;
                                    }
                                }
                                // The callback is called before the toast text is built, so it
                                // runs first and the toast comes after.
                                callback.onRequestResult(false, null, authError);
                                text = App.CONTEXT.getString(R.string.error_checking_in_);
                                if (result != null && result.has("message")) {
                                    text += " " + result.get("message").getAsString();
                                }
                            } else {
                                String key = result.get("updateKey").getAsString();
                                callback.onRequestResult(true, key, false);
                            }
                            // Auth errors show no toast, since the caller handles them with a
                            // login prompt. Failures show the error text plus the API's message
                            // when there is one.
                            if (!authError && !TextUtils.isEmpty(text)) {
                                Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    @Override
    public void loadPicture(Place p, int width, int height, ImageView iv) {
        // Places are shown as a map image centred on their coordinates and resized to the
        // requested size.
        String mapUrl = StringUtils.getMapUrl(p.lat, p.lon, width, height, null, 5, true);
        Picasso.with(mContext).load(mapUrl).resize(width, height).into(iv);
    }

    @Override
    public boolean supportsMentions() {
        return true;
    }

    @Override
    public boolean supportsUploadPhoto() {
        return true;
    }

    @Override
    public boolean supportsLikeAndComment() {
        return true;
    }

    @Override
    public void comment(final String postId, String comment, final OnRequestCallback callback) {
        final String token = getToken();
        if (token == null || postId == null) {
            if (callback != null) {
                callback.onRequestResult(false, postId);
            }
            return;
        }
        String url = String.format(Locale.US, COMMENT_URL, postId, token);
        String body = String.format(Locale.US, COMMENT_BODY, escapeXml(comment));

        Ion.with(App.CONTEXT).load("POST", url)
                .addHeader("Content-Type", "application/xml")
                .setStringBody(body)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception ex, String result) {
                System.out.println("LinkedIn comment ex: " + ex);
                System.out.println("LinkedIn comment res: " + result);
                // Success is judged from an empty reply body; any text returned, or any exception,
                // counts as failure.
                boolean success = ex == null && TextUtils.isEmpty(result);
                if (callback != null) {
                    callback.onRequestResult(success, postId);
                }
            }
        });
    }

    @Override
    public void like(final String postId, boolean like, final OnRequestCallback callback) {
        final String token = getToken();
        if (token == null || postId == null) {
            if (callback != null) {
                callback.onRequestResult(false, postId);
            }
            return;
        }
        String url = String.format(Locale.US, LIKE_URL, postId, token);
        // Concatenating the boolean with an empty string gives "true" or "false", which is the
        // text placed in the is-liked element.
        String body = String.format(Locale.US, LIKE_BODY, (like + "").toString());

        Ion.with(App.CONTEXT).load("PUT", url)
                .addHeader("Content-Type", "application/xml")
                .setStringBody(body)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception ex, String result) {
                System.out.println("LinkedIn like ex: " + ex);
                System.out.println("LinkedIn like res: " + result);
                // As with comments, an empty reply body without an exception counts as success.
                boolean success = ex == null && TextUtils.isEmpty(result);
                if (callback != null) {
                    callback.onRequestResult(success, postId);
                }
            }
        });
    }

    @Override
    public void sentFriendRequest(String targetId) {
    }

    @Override
    public void isFriend(String targetId, OnRequestCallback callback) {
        // No friend lookup here: no id comes back, so the caller shows the stories.
        if (callback != null) callback.onRequestResult(false, null);
    }

    @Override
    public boolean isLoggedIn() {
        // Login state is just whether a token is stored; the token is not checked against the API.
        return LinkedinSession.getToken(mContext) != null;
    }

    @Override
    public void loadPicture(Event e, int width, int height, ImageView iv) {
    }


    /**
     * Reports each invitation request: whether it succeeded, and the localized toast text for that
     * outcome.
     */
    public interface OnInviteSentListener {
        void onInviteSent(boolean success, String error);
    }

    /**
     * The %s is a member id without the "linkedin-" prefix used inside the app.
     */
    static final String recipient = "<recipient><person path='/people/%s' /></recipient>";
    static final String linkedinMessage = "<mailbox-item><recipients>%s</recipients><subject>%s</subject><body>%s</body></mailbox-item>";

    /**
     * Sends a separate mailbox request for each id, without a dialog or toast, so the listener is
     * called once per id. For example, "linkedin-abc" becomes the path /people/abc.
     */
    public void sendInviteWithoutPrompt(Collection<String> ids, String subject, String body, OnInviteSentListener listener) {
        for (String id : ids) {
            id = id.replaceFirst("linkedin-", "");
            String recipients = String.format(Locale.US, recipient, id);
            String linkedinMessage = String.format(Locale.US, LinkedInRequest.linkedinMessage, recipients,
                    escapeXml(subject), escapeXml(body));
            sendPreparedInvite(subject, body, linkedinMessage, listener, false);
        }
    }

    /**
     * Lets the user edit the subject and body, then sends a single mailbox message addressed to
     * all persons at once.
     */
    public void sendInviteWithPrompt(final Iterable<Person> persons, String subjectText, String bodyText) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.send_invite_linkedin, null, false);
        final EditText etSubject = (EditText) v.findViewById(R.id.inviteSubject);
        final EditText etBody = (EditText) v.findViewById(R.id.inviteBody);
        etSubject.setText(subjectText);
        etBody.setText(bodyText);

        new AlertDialog.Builder(mContext).setView(v)
                .setPositiveButton(R.string.send_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String subject = etSubject.getText().toString();
                        String body = etBody.getText().toString();
                        // Subject and body must both be non-empty; otherwise a warning toast is
                        // shown and nothing is sent.
                        if (TextUtils.isEmpty(subject)) {
                            Toast.makeText(mContext, R.string.subject_is_empty_warning, Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.isEmpty(body)) {
                            Toast.makeText(mContext, R.string.message_body_is_empty_warning, Toast.LENGTH_SHORT).show();
                        } else {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // Builds one recipient element per person, each with the "linkedin-"
                            // prefix removed, for the recipients list of the single message.
                            String recipients = "";
                            for (Person p : persons) {
                                String id = p.id;
                                id = id.replaceFirst("linkedin-", "");
                                recipients += String.format(Locale.US, recipient, id);
                            }
                            String linkedinMessage = String.format(Locale.US, LinkedInRequest.linkedinMessage, recipients,
                                    escapeXml(subject), escapeXml(body));
                            // wantDialog is true here, so a progress dialog and a result toast are
                            // shown; no listener is passed.
                            sendPreparedInvite(subject, body, linkedinMessage, null, true);
                        }
                    }
                }).setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }).create().show();
    }

    /**
     * A single Gson instance is shared by sendMessageTo and escapeJson; Gson instances are safe to
     * share between threads.
     */
    private static final Gson gson = new Gson();

    /**
     * Sends a JSON mailbox message built from LinkedInMessage and returns true when the reply is
     * empty. Failures of the post are thrown to the caller.
     */
    public boolean sendMessageTo(String subject, String body, String... personIds) throws Exception {
        LinkedInMessage msg = new LinkedInMessage(subject, body, personIds);
        String json = gson.toJson(msg);
        log("Will send: " + json);
        String result = AsyncHttpPost.postJson("https://api.linkedin.com/v1/people/~/mailbox?oauth2_access_token=" + getToken(), json);
        log("Got response: " + result);
        return TextUtils.isEmpty(result);
    }

    private void log(String string) {
    }

    // Escapes text placed inside an XML request body
    private static String escapeXml(String text) {
        // The text is entity-encoded for XML bodies: <, >, & and quotes become entities, so "A &
        // B" becomes "A &amp; B".
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    // Escapes text placed inside a JSON string literal, without the surrounding quotes
    private static String escapeJson(String text) {
        // Null stays null, and String.format later prints it as the text null.
        if (text == null) {
            return null;
        }
        String quoted = gson.toJson(text);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Posts an XML mailbox message that has already been built. The subject and body arguments are
     * not used here, because linkedinMessage already contains them. With wantDialog false, the
     * dialog field is cleared, and the dismiss in the callback then throws and is swallowed.
     */
    protected void sendPreparedInvite(final String subject, final String body, final String linkedinMessage, final OnInviteSentListener listener, final boolean wantDialog) {
        if (wantDialog) {
            mProgressDialog = ProgressDialog.show(mContext, null, App.CONTEXT.getString(R.string.sending_invitation_));
        } else {
            mProgressDialog = null;
        }
        // The request is tied to mApplicationContext instead of the activity.
        Ion.with(mApplicationContext)
                .load("https://api.linkedin.com/v1/people/~/mailbox?oauth2_access_token="
                        + getToken()).setHeader("Content-Type", "application/xml")
                .setStringBody(linkedinMessage)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception ex, String result) {
                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception e) {
                        }
                        System.out.println("Exception: " + ex + ", Result: " + result);
                        String toast;
                        boolean success;
                        // As with the other mailbox calls, success means no exception and an empty
                        // reply body.
                        if (ex == null && TextUtils.isEmpty(result)) {
                            toast = App.CONTEXT.getString(R.string.invitation_sent_);
                            success = true;
                        } else {
                            toast = App.CONTEXT.getString(R.string.error_sending_invitation_);
                            success = false;
                        }
                        // The toast appears only for prompted sends whose activity is still
                        // running; the listener gets the same text either way.
                        if (mContext != null && !mContext.isFinishing() && wantDialog) {
                            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
                        }
                        if (listener != null) {
                            listener.onInviteSent(success, toast);
                        }
                    }
                });
    }

    @Override
    public void sendInvite(Person person) {
        // The referral link is formatted into the localized invite message, and the user reviews
        // it in the prompt before sending to this one person.
        String inviteUrl = FacesInHttpClient.getReferralLink();
        String msgSubject = App.CONTEXT.getString(R.string.invite_subject);
        String msgBody = String.format(Locale.US,
                mApplicationContext.getString(R.string.invite_message), inviteUrl);

        sendInviteWithPrompt(Arrays.asList(person), msgSubject, msgBody);
    }

    @Override
    public int getSocialIconId() {
        return R.drawable.place_linkedin;
    }

    @Override
    public int getBackgroundResource() {
        return R.drawable.li_selector;
    }

    @Override
    public String getSecret() {
        return null;
    }

    @Override
    public int getAddFriendIcon() {
        return R.drawable.ic_launcher_li;
    }

    @Override
    public List<Person> getFriends() {
        return fetchFriendsSync();
    }

    @Override
    public int getSocialColoredIconId() {
        return R.drawable.ic_launcher_li_color;
    }

    @Override
    public String getPlaceUrl(Place currentPlaceItem) {
        return null;
    }

    @Override
    public boolean isLoggedIn(Context context) {
        return LinkedinSession.getToken(context) != null;
    }

    @Override
    public String getSnCn() {
        return "LinkedIn";
    }

    @Override
    public String getProfileUrl(String personId) {
        return null;
    }

    @Override
    public String getToken(Context context) {
        return LinkedinSession.getToken(context);
    }

    @Override
    public String getSecret(Context context) {
        return null;
    }

    @Override
    public String getToken() {
        // The token is read from LinkedinSession on every call and never cached in this object, so
        // a logout or login takes effect at once.
        return LinkedinSession.getToken(mContext);
    }

    @Override
    public void onCreateFlow(Bundle savedState, Fragment fragment) {
        LinkedinSession.getToken(mContext);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void logout() {
        // Storing a null token is what makes isLoggedIn and every token check return the
        // logged-out result afterwards.
        AnalyticsUtils.sendEvent("Logout", "LinkedIn", null, null);
        LinkedinSession.saveToken(mContext, null);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void login(Fragment fragment, LoginListener loginListener) {
        AnalyticsUtils.sendEvent("Login click", "LinkedIn", null, null);
        // Kept so that onActivityResult can tell this caller about the login once the token
        // arrives.
        mLoginListener = loginListener;
        Intent intent = new Intent(mContext, SocialLoginActivity.class);
        intent.putExtra("EXTRA_AUTH_URL", SocialLoginActivity.LINKEDIN_URL);
        if (fragment != null) {
            // Starting from the fragment delivers the result to the fragment's onActivityResult;
            // without a fragment, the activity receives it. Either way the result has to be passed
            // on to this object's onActivityResult.
            fragment.startActivityForResult(intent, REQUEST_LI_LOGIN);
        } else {
            mContext.startActivityForResult(intent, REQUEST_LI_LOGIN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for this request code that carries a token string is accepted;
        // cancelled or empty results change nothing.
        if (requestCode == REQUEST_LI_LOGIN && resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("token") != null) {
            String token = data.getStringExtra("token");
            System.out.println("Got linkedin Activity result");
            LinkedinSession.saveToken(mContext, token);
            // The face update job is queued after the new token is stored, and the listener and
            // analytics follow.
            App.jobManager.addJob(new UpdateFacesJob("linkedin"));
            // mLoginListener is set by login(), which starts the activity whose result arrives
            // here; a request made anew (the process was ended meanwhile) has none.
            if (mLoginListener != null) mLoginListener.onLoggedIn("linkedin");
            AnalyticsUtils.sendEventSocial("linkedin", "login");
        }
    }


}
