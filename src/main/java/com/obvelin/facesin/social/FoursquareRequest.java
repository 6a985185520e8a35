/*
 * Connects the app's social layer to a venues and check-ins web API, using an OAuth token that
 * FoursquareSession stores and reads. Login saves the token, and every other request formats it
 * into a URL template along with a date version stamp. Searches turn venue or check-in JSON into
 * Place arrays through the nested Gson models. publishStory posts a check-in and, when a photo is
 * given, uploads it with retries before reporting through onCheckinFinished. Place pictures come
 * from a memory and file cache of URL templates, or else from a pool thread that asks for one
 * venue photo and falls back to a map. UI work from network callbacks goes through mHandler.
 */
package com.obvelin.facesin.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.foursquare.android.nativeoauth.FoursquareOAuth;
import com.foursquare.android.nativeoauth.model.AuthCodeResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.AsyncHttpRequest;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.Comment;
import com.obvelin.facesin.domain.Event;
import com.obvelin.facesin.domain.FoursquareFriendsResult;
import com.obvelin.facesin.domain.FoursquareUser;
import com.obvelin.facesin.domain.Like;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.domain.VenuePhotosResponse;
import com.obvelin.facesin.jobs.UpdateFacesJob;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareRequest extends SocialRequest {

    /**
     * Every template ends with a version parameter that callers fill from getYearMonthDay, and the
     * token comes just before it; ids such as a check-in id come first, so the argument order is
     * id, token, version.
     */
    private static final String addCommentUrl = "https://api.ixtaren.com/v2/checkins/%s/addcomment?oauth_token=%s&v=%s";
    private static final String likeUrl = "https://api.ixtaren.com/v2/checkins/%s/like?oauth_token=%s&v=%s";
    private static final String addPhotoUrl = "https://api.ixtaren.com/v2/photos/add?oauth_token=%s&v=%s";
    private static final String checkinAddUrl = "https://api.ixtaren.com/v2/checkins/add?oauth_token=%s&v=%s";
    private static final String friendRequestUrl = "https://api.ixtaren.com/v2/users/%s/request?oauth_token=%s&v=%s";
    private static final String meUrl = "https://api.ixtaren.com/v2/users/self?oauth_token=%s&v=%s";
    private static final String friendsUrl = "https://api.ixtaren.com/v2/users/self/friends?oauth_token=%s&v=%s";
    private static final String commentsLikesUrl = "https://api.ixtaren.com/v2/checkins/%s?oauth_token=%s&v=%s";
    private static final String placePhotosUrl = "https://api.ixtaren.com/v2/venues/%s/photos?limit=1&oauth_token=%s&v=%s";
    /**
     * The two %f slots take latitude and longitude; callers format with Locale.US so the decimal
     * separator is a dot, with the default six decimals.
     */
    private static final String REQUEST_SEARCH_NEARBY_PLACES = "https://api.ixtaren.com/v2/venues/search?ll=%f,%f&oauth_token=%s&v=%s";
    private static final String REQUEST_GET_CHECKINS = "https://api.ixtaren.com/v2/users/self/checkins?oauth_token=%s&v=%s";
    /**
     * The query slot expects text already passed through Uri.encode, and the result is capped at
     * five venues by the limit parameter.
     */
    private static final String REQUEST_SEARCH_SUGGEST_PLACES = "https://api.ixtaren.com/v2/venues/search?query=%s&ll=%f,%f&oauth_token=%s&v=%s&limit=5";
	/**
	 * Takes the authorization code from the native OAuth flow; fetchTokenFromCode expects an
	 * "oauth_token" key in the JSON reply.
	 */
	private static final String authUrl = "https://auth.socialplaces.example/foursquare/callback?code=%s&android=true";
    /**
     * Static, so every instance shares it; keys are Place objects, so lookups depend on Place's
     * equals and hashCode. Values are either a "%dx%d" URL template or the literal "map".
     */
    private static Map<Place,String> placePhotoUrls = new HashMap<Place, String>();

    /**
     * Static counter of failed photo upload attempts; addPhoto resets it to zero on success or
     * after giving up.
     */
    private static int mUploadTries;
    /**
     * These three hold the arguments of the latest check-in accepted by publishStory; mMesage is
     * rewritten when mentions are added.
     */
    private Place mPlace;
    private String mMesage;
    private File mPhoto;
    private AsyncHttpClient mAsyncHttpClient;
    /**
     * Future of the check-in POST only, so it is done once the check-in answers, even while
     * addPhoto is still uploading.
     */
    private Future<JsonObject> mUploadFuture;
    /**
     * Kept so searchPlaces can cancel an older place search when a new one with a query starts.
     */
    private Future<JsonObject> mPlacesFuture;
    /**
     * One pool for every instance, sized at twice the processor count, so eight threads on a
     * four-core device; it runs FsqPictureLoader tasks.
     */
    private static Executor mThreadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    /**
     * Shared by check-in, friend request and code exchange; each show replaces the reference, and
     * dismissProgressDialog closes whichever is stored when its posted task runs.
     */
    private ProgressDialog mProgressDialog;

	/**
	 * Request codes that onActivityResult switches on to tell the native connect flow from the web
	 * login flow.
	 */
	public static final int REQUEST_CODE_FSQ_CONNECT = 19;
    public static final int REQUEST_CODE_FSQ_TOKEN_EXCHANGE = 18;
    public static final int REQUEST_FSQ_LOGIN = 22;

    /**
     * Set by login and told about success by both the native code exchange and the web login
     * result.
     */
    private LoginListener mLoginListener;
	/**
	 * Receives the token from the code exchange and ignores a null one. The listener is the one
	 * login() set, if this request made it.
	 */
	private SocialLoginActivity.OnLoginFinishedListener tokenListener = new SocialLoginActivity.OnLoginFinishedListener() {
		@Override
		public void onLoginFinished(String token) {
			if (token != null) {
				FoursquareSession.saveToken(mContext, token);
				App.jobManager.addJob(new UpdateFacesJob("foursquare"));
				if (mLoginListener != null) mLoginListener.onLoggedIn("foursquare");
				AnalyticsUtils.sendEventSocial("foursquare", "login");
			}
		}
	};

    public FoursquareRequest(Activity activity) {
        super(activity);
    }

    /**
     * Builds the eight-digit yyyyMMdd version stamp; Calendar.MONTH is zero-based, so January's 0
     * becomes 1 and pads to "01", and day 5 pads to "05".
     */
    private String getYearMonthDay() {
        Calendar c = GregorianCalendar.getInstance();
        int year = c.get(Calendar.YEAR);
    	int month = c.get(Calendar.MONTH) + 1;
    	int day = c.get(Calendar.DAY_OF_MONTH);
    	return String.format(Locale.US, "%d%02d%02d", year, month, day);
    }
    
    /**
     * Treats a response as good only when there is no exception, the result is non-null and
     * meta.code is 200; otherwise it shows a long toast and returns false, so callers just return
     * or report failure.
     */
    private boolean resultSuccess(Exception ex, JsonObject result) {
        boolean success = true;
        System.out.println(result);
        // -1 stands in for a missing result, so the check below fails even when ex is null.
        int code = result != null ? result.getAsJsonObject("meta").get("code").getAsInt() : -1;
        if (ex != null || result == null || code != 200) {
            // The toast prefers the server's meta.errorDetail, then the exception text, then an
            // empty string.
            String errorDetail = result != null ? result.getAsJsonObject("meta").get("errorDetail").getAsString() :
                    ex != null ?  ex.toString() : "";
            if (ex != null) ex.printStackTrace();
            Toast.makeText(mContext, errorDetail, Toast.LENGTH_LONG).show();
            success = false;
        }

        return success;
    }

    /**
     * Looks in the static map first, then in a file named after the place id under the cache
     * directory; any read error counts as a miss and returns null, so the caller fetches again. A
     * file hit is not copied back into the map.
     */
    private String getFsPlacePicFromCache(Place item) {
        String url = placePhotoUrls.get(item);
        if (url == null) {
            File cacheDir = new File(mContext.getCacheDir(), "fspicsurls");
            File urlFile = new File(cacheDir, item.id);
            try {
                url = FileUtils.readFileToString(urlFile);
            } catch (IOException ioex) {
                url = null;
            }
        }
        return url;
    }

    /**
     * Writes the URL template, or the "map" marker when no photo prefix was found, to both the
     * static map and the file that getFsPlacePicFromCache reads; a failed write is only printed,
     * so the map entry still serves this run.
     */
    private void saveFsPlacePicToCache(Place item, String prefix, String suffix, String token) {
        File cacheDir = new File(mContext.getCacheDir(), "fspicsurls");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        File urlFile = new File(cacheDir, item.id);
        String url;
        if (prefix != null) {
            // Keeps "%dx%d" unformatted so loadPicture can fill in any size later; with w 100 and
            // h 80 it becomes prefix + "100x80" + suffix, still carrying the token saved here.
            url = prefix + "%dx%d" + suffix + "?oauth_token=" + token;
        }
        else {
            url = "map";
        }
        placePhotoUrls.put(item, url);

        // Save in the cache directory
        try {
            FileUtils.write(urlFile, url);
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    /**
     * Builds "start,end,id" triples joined by ';' from where each friend's cn first appears in the
     * shout. For "Lunch - with Ann and Bo", with Ann id 7 and Bo id 9, it gives "13,16,7;21,23,9".
     * It must run on the text already returned by addMentionsToShout so that the indexes point
     * into the posted shout.
     */
    private String getMentionsIndexes(String shout, List<Person> friends) {
        String mentions = "";
        for (int i = 0; i < friends.size(); i++) {
            Person p = friends.get(i);
            int index1 = shout.indexOf(p.cn);
            int index2 = index1 + p.cn.length();
            mentions += ((i > 0) ? ";" : "") + index1 + "," + index2 + "," + p.id;
        }
        return mentions;
    }

    /**
     * Appends the friends' cn values in English list form. With shout "Lunch" and friends A, B and
     * C, it builds "Lunch - with A", then ", B", then " and C". An empty shout with one friend A
     * gives "With A".
     */
    private String addMentionsToShout(String shout, List<Person> friends) {
        String s;
        if (TextUtils.isEmpty(shout)) {
            s = "With ";
        }
        else {
            s = shout + " - with ";
        }
        for (int i = 0; i < friends.size(); i++) {
            // The last of two or more friends is joined with " and " and every other friend after
            // the first with ", ", so two friends give "A and B".
            if (i == friends.size() - 1 && friends.size() > 1) {
                s += " and ";
            }
            else if (i > 0) {
                s += ", ";
            }
            s += friends.get(i).cn;
        }
        return s;
    }


	@Override
    public int getSocialIconId() {
        return R.drawable.place_foursquare;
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

    /**
     * Synchronous variant: Future.get blocks the calling thread until Ion returns, and errors
     * surface as the thrown exception. It returns null when there is no token and sizes every
     * Person at 100 by 100.
     */
    @Override
    public List<Person> getFriends() throws Exception {

        String token = FoursquareSession.getToken(mContext);
        if (token == null) return null;

        JsonObject result = Ion.with(mContext).load(String.format(friendsUrl, token, getYearMonthDay()))
                .asJsonObject().get();

        List<Person> friends = new LinkedList<Person>();
        FoursquareFriendsResult resp = new Gson().fromJson(result, FoursquareFriendsResult.class);
        FoursquareUser[] foursquareFriends = resp.response.friends.items;
        for (int i = 0; i < foursquareFriends.length; i++) {
            friends.add(new Person(foursquareFriends[i], 100, 100));
        }

        return friends;
    }

    /**
     * Asynchronous variant: the listener is called only after resultSuccess passes, always with a
     * null error and Person objects sized w by h.
     */
    @Override
    public void fetchFriends(final OnFriendsListener listener, final int w, final int h) {

        String token = FoursquareSession.getToken(mContext);

        Ion.with(mContext).load(String.format(friendsUrl, token, getYearMonthDay()))
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception ex, JsonObject result) {
                System.out.println("Friends result: " + result);
                if (!resultSuccess(ex, result)) return;

                Person[] friends = null;
                FoursquareUser[] foursquareFriends = null;
                if (ex == null)
                    foursquareFriends = new Gson().fromJson(result, FoursquareFriendsResult.class)
                        .response.friends.items;

                if (foursquareFriends != null) {
                    friends = new Person[foursquareFriends.length];
                    for (int i = 0; i < foursquareFriends.length; i++) {
                        friends[i] = new Person(foursquareFriends[i], w, h);
                    }
                }

                if (listener != null) {
                    listener.onFriendsResult(null, friends);
                }
            }
        });
    }

    /**
     * Returns without calling the listener when there is no token or the response fails, so
     * callers must not wait on a reply in those cases.
     */
    @Override
    public void fetchMe(final OnMeListener listener, final int w, final int h) {

    	String token = FoursquareSession.getToken(mContext);
        if (token == null) return;
    	
    	Ion.with(mContext).load(String.format(Locale.US, 
				meUrl, token, getYearMonthDay()))
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
                if (!resultSuccess(e, result)) return;

                // The user object sits under response.user and maps onto FoursquareUser by Gson
                // field names.
                FoursquareUser cu = new Gson().fromJson(result.getAsJsonObject("response").get("user"), FoursquareUser.class);
                Person p = new Person(cu, w, h);
                if (listener != null && p != null) {
                    listener.onMeResult(e, p);
                }
			}
		});
    }

    /**
     * Reports failure as (null, null, null, false), both when there is no token and when the
     * response is rejected, so the listener sees the same shape either way.
     */
    @Override
    public void fetchCommentsAndLikes(final OnCommentsLikesListener listener, String postId, final int w, final int h) {

        final String token = getTokenOrDie();
        if (token == null) {
            if (listener != null) listener.onCommentsLikesResult(null, null, null, false);
            return;
        }
        Ion.with(mContext).load(String.format(Locale.US,
                commentsLikesUrl, postId, token, getYearMonthDay()))
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (!resultSuccess(e, result)) {
                    if (listener != null) listener.onCommentsLikesResult(null, null, null, false);
                    return;
                }

                // Start as empty arrays so a check-in without comments or likes still reports
                // non-null arrays.
                Comment[] comments = new Comment[0];
                Like[] likes = new Like[0];
                JsonObject checkin = result.getAsJsonObject("response").getAsJsonObject("checkin");
                if (checkin.has("comments")) {
                    comments = new Gson().fromJson(checkin.getAsJsonObject("comments").get("items"), Comment[].class);
                    for (Comment c: comments) {
                        // Builds each author's photo URL by putting the requested size between
                        // prefix and suffix, for example prefix + "64x64" + suffix.
                        c.author_photo = c.user.photo.prefix + w + "x" + h + c.user.photo.suffix;
                    }
                }

                boolean liked = false;
                if (checkin.has("likes")) {
                    JsonObject likesObj = checkin.getAsJsonObject("likes");
                    int count = likesObj.get("count").getAsInt();
                    // Only the array length carries the like count; its slots stay null.
                    likes = new Like[count];

                    if (likesObj.has("summary")) {
                        String likesStr = likesObj.get("summary").getAsString();
                        // The viewer counts as having liked when the summary text contains "You".
                        liked=  likesStr.contains("You");
                    }
                }

                if (listener != null) listener.onCommentsLikesResult(null, comments, likes, liked);
            }
        });
    }

    /**
     * Checks in first, then uploads any photo against the returned check-in id. The fields are set
     * after the busy check, so a refused call leaves the pending check-in's own; the photo upload
     * is handed its check-in's place and message.
     */
    @Override
    public void publishStory(String message, Place place, List<Person> friends, File photo) {

        // Refuses a new check-in while the previous check-in request is still pending; because the
        // fields are assigned after this check, a refused call leaves the pending request's values
        // intact.
        if (mUploadFuture != null && !mUploadFuture.isDone()) {
            Toast.makeText(mContext, R.string.another_check_in_is_still_being_processed_please_try_again_later_, Toast.LENGTH_LONG).show();
            return;
        }

        mMesage = message;
        mPlace = place;
        mPhoto = photo;

        String token = FoursquareSession.getToken(mContext);
        // Without a token the check-in becomes a share intent, and no request is sent.
        if (token == null) {
            publishShareStory(message, place, friends, photo);
            return;
        }

        // A check-in without a photo shows a blocking dialog, while one with a photo starts an
        // upload notification instead; both are closed by the callbacks below or by addPhoto.
        if (photo == null) {
            mProgressDialog = ProgressDialog.show(mContext, null, "Checking-in...");
        }
        else {
            buildAndNotifyUpload();
        }

        // Sent as a multipart POST with the venue id and public broadcast; mentions and shout are
        // added only when there is something to send.
        Builders.Any.M m = Ion.with(mContext).load(String.format(Locale.US,
                checkinAddUrl, token, getYearMonthDay()))
                .setMultipartParameter("venueId", place.id).setMultipartParameter("broadcast", "public");

        if (friends != null && friends.size() > 0) {
            // The shout is extended with the friends' cn values first, so the mention indexes
            // computed next match the text sent as "shout".
            mMesage = addMentionsToShout(mMesage, friends);
            m.setMultipartParameter("mentions", getMentionsIndexes(mMesage, friends));
        }
        if (mMesage != null) {
            m.setMultipartParameter("shout", mMesage);
        }

        mUploadFuture = m.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (!resultSuccess(e, result)) {
                    dismissProgressDialog();
                    return;
                }

                System.out.println(result);
                // The new check-in id under response.checkin.id is what addPhoto attaches the
                // photo to and what onCheckinFinished receives.
                String checkinId = result.getAsJsonObject("response").getAsJsonObject("checkin").get("id").getAsString();
                String toast = mApplicationContext.getString(R.string.check_in_successful_);
                if (photo != null) {
                    addPhoto(checkinId, place, mMesage, photo, token);
                }
                else {
                    dismissProgressDialog();
                    onCheckinFinished(place, null, checkinId, mMesage, "foursquare", null);

                    Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fallback for a missing token: it builds the same mention text and adds the place's cn
     * through localized strings, then opens the system share chooser with a JPEG stream when there
     * is a photo and plain text otherwise.
     */
    private void publishShareStory(String message, Place place, List<Person> friends, File photo) {

        if (friends != null && friends.size() > 0) {
            message = addMentionsToShout(message, friends);
        }
        if (TextUtils.isEmpty(message)) {
            message = String.format(App.CONTEXT.getString(R.string.i_m_currently_at_place_name), place.cn);
        }
        else {
            message += String.format(App.CONTEXT.getString(R.string._at_place_name), place.cn);
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        if (photo != null) {
            i.setType("image/jpeg");
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        }
        else {
            i.setType("text/plain");
        }
        i.putExtra(Intent.EXTRA_SUBJECT, String.format(App.CONTEXT.getString(R.string.check_in_at_place_name), place.cn));
        i.putExtra(Intent.EXTRA_TEXT, message);

        mContext.startActivity(Intent.createChooser(i, App.CONTEXT.getString(R.string.share_on)));
    }

    /**
     * Dismisses on the handler's thread because callers include network callbacks; when mHandler
     * is null the dialog is left showing. If dismiss throws, the reference is cleared.
     */
    private void dismissProgressDialog() {
        if (mHandler == null) {
            System.out.println("Handler is null");
            return;
        }
        mHandler.post(new Runnable() {
            public void run() {

                try {
                    System.out.println("Will dismiss");
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
	            } catch(Exception e) {
	                e.printStackTrace();
	                mProgressDialog = null;
	            }                
            }
        });        
    }

    /**
     * Uploads the photo as a multipart POST tied to checkinId, creating the AsyncHttpClient on
     * first use and reusing it afterwards. If the file is missing, the error is only printed and
     * the request still goes out without the photo part.
     */
    private void addPhoto(final String checkinId, final Place place, final String message, final File photo, final String token) {
        if (mAsyncHttpClient == null) {
            mAsyncHttpClient = new AsyncHttpClient();
        }
        final RequestParams params = new RequestParams();
        params.add("checkinId", checkinId);
        try {
            params.put("photo", photo);
        } catch (FileNotFoundException fileEx) {
            fileEx.printStackTrace();
        }

        mAsyncHttpClient.post(String.format(Locale.US, addPhotoUrl, token, getYearMonthDay()), params, new JsonHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // Upload progress goes to updateProgressNotify, which feeds the notification that
                // buildAndNotifyUpload started.
                updateProgressNotify(bytesWritten, totalSize);
                super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                System.out.println("Add photo error: " + errorResponse);
                mUploadTries++;
                // Retries after a random delay of 1000 to 1999 ms; the counter reaches 1, 2 and 3
                // on the first three failures and 4 on the fourth, so there are at most four
                // attempts before it gives up and resets.
                if (mUploadTries <= 3) {
                    // Retry
                    long delay = new Random().nextInt(1000) + 1000;
                    if (mHandler == null) {
                        mHandler = new Handler();
                    }
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addPhoto(checkinId, place, message, photo, token);
                        }
                    }, delay);
                } else {
                    // Resets the counter before reporting so a later check-in starts with a fresh
                    // retry budget.
                    mUploadTries = 0;
                    String text = App.CONTEXT.getString(R.string.something_went_wrong_uploading_the_picture_);
                    finishAndNotifyUpload(text);
                }
                System.out.println(errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                System.out.println("Add photo success: " + result);
                mUploadTries = 0;
                dismissProgressDialog();
                String text = App.CONTEXT.getString(R.string.check_in_successful_);
                String url;
                try {
                    System.out.println("Result: " + result);
                    JSONObject response = result.getJSONObject("response");
                    JSONObject photoResponse = response.getJSONObject("photo");
                    String prefix = photoResponse.getString("prefix");
                    String suffix = photoResponse.getString("suffix");
                    // Keeps "%dx%d" open for later sizing and also passes a fixed 500x500 URL to
                    // onCheckinFinished.
                    url = prefix + "%dx%d" + suffix;
                    onCheckinFinished(place, url, checkinId, message, "foursquare", prefix + "500x500" + suffix);

                    finishAndNotifyUpload(text);
                    System.out.println(response);
                    // Deletes this check-in's photo file. If the response lacks the photo fields,
                    // the JSONException skips both notification and deletion.
                    photo.delete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the comment text as the "text" multipart field; the callback receives resultSuccess's
     * verdict with the same postId, or false at once when there is no token.
     */
    @Override
    public void comment(final String postId, String message, final OnRequestCallback callback) {

        String token = getTokenOrDie();
        if (token == null) {
            if (callback != null) callback.onRequestResult(false, postId);
            return;
        }
        Ion.with(mContext).load(String.format(Locale.US,
                addCommentUrl, postId, token, getYearMonthDay()))
                .setMultipartParameter("text",  message)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                boolean res = resultSuccess(e, result);
                if (callback != null) {
                    callback.onRequestResult(res, postId);
                }
                System.out.println(result);
            }
        });
    }

    /**
     * Returns the stored token, or null after a short toast, so callers only need to check for
     * null.
     */
    private String getTokenOrDie() {
        String token = null;
        String ft = FoursquareSession.getToken(mContext);
        if (ft != null) {
            token = ft;
        }
        else {
            Toast.makeText(mContext, R.string.not_authenticated_to_foursquare_, Toast.LENGTH_SHORT).show();
        }
        return token;
    }

    /**
     * Sends "set" as "1" to like and "0" to unlike; the callback gets false without a request when
     * there is no token.
     */
    @Override
    public void like(final String postId, boolean like, final OnRequestCallback callback) {

        String token = getTokenOrDie();
        if (token == null) {
            if (callback != null) callback.onRequestResult(false, postId);
            return;
        }
        Ion.with(mContext).load(String.format(Locale.US,
                likeUrl, postId, token, getYearMonthDay()))
                .setMultipartParameter("set",  (like ? 1 : 0) + "")
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                boolean res = resultSuccess(e, result);
                if (callback != null) {
                    callback.onRequestResult(res, postId);
                }
                System.out.println(result);
            }
        });
    }

    @Override
    public void loadPicture(Event event, int w, int h, ImageView iv) {
    }

    @Override
    public void loadPicture(Place place, int w, int h, ImageView iv) {
        // Tagging the view with its place lets FsqPictureLoader check, under the same lock, that a
        // reused view still shows this place before loading into it.
        synchronized (iv) {
            iv.setTag(place);
        }
        // Clears the old image at once so a reused view does not show the previous place while the
        // new one loads.
        iv.setImageBitmap(null);

        String url = getFsPlacePicFromCache(place);
        if (url != null) {
            // The "map" marker means no venue photo was found before, so a static map of the
            // place's coordinates is used instead.
            if ("map".equals(url)) {
                url = StringUtils.getMapUrl(place.lat, place.lon, w, h, null);
            }
            else {
                // The cached template gets the current version appended and is then formatted with
                // w and h for its "%dx%d" slot.
                url = String.format(Locale.ENGLISH, url + "&v=" + getYearMonthDay(), w, h);
            }
            Picasso.with(mContext).load(url).placeholder(R.drawable.ic_ac_content_picture).error(R.drawable.ic_ac_content_picture)
                    .resize(w, h).centerCrop().into(iv);
            return;
        }

        String token = FoursquareSession.getToken(mContext);
        // Without a token it goes straight to the map image and caches nothing, so the venue photo
        // lookup is retried once a token exists.
        if (token == null) {
            url = StringUtils.getMapUrl(place.lat, place.lon, w, h, null);
            Picasso.with(mContext).load(url).resize(w, h).into(iv);
        }
        else {
            final FsqPictureLoader pl = new FsqPictureLoader(place, w, h, iv);
            mThreadPool.execute(pl);
        }
    }

    /**
     * Runs on mThreadPool only to start an Ion request for the place's first photo; the result is
     * cached and then applied on mHandler.
     */
    private class FsqPictureLoader implements Runnable {
        private Place place;
        private int w;
        private int h;
        private ImageView iv;

        public FsqPictureLoader(Place place, int w, int h, ImageView iv) {
            this.place = place;
            this.w = w;
            this.h = h;
            this.iv = iv;
        }

        @Override
        public void run() {

            final String token = getToken();
            String fetchUrl = String.format(Locale.ENGLISH, placePhotosUrl,
                    place.id, token, getYearMonthDay());
        	Ion.with(mContext).load(fetchUrl).as(VenuePhotosResponse.class).setCallback(new FutureCallback<VenuePhotosResponse>() {
        		@Override
        		public void onCompleted(Exception e, VenuePhotosResponse result) {
                    // Cleared first so the map fallback below applies whenever the response has no
                    // usable photo.
                    place.photo = null;

                    String prefix = null, suffix = null;
        			// Needs no error, a response and a photo count above zero before reading
        			// items[0]; any other case leaves prefix null, which saves the "map" marker.
        			if (e == null && result != null && result.response != null && result.response.photos != null &&
                            result.response.photos.count > 0) {
        				prefix = result.response.photos.items[0].prefix;
        				suffix = result.response.photos.items[0].suffix;
        				place.photo = prefix + w + "x" + h + suffix + "?oauth_token=" + token + "&v=" + getYearMonthDay();
        			}

                    // Fall back to map
                    if (place.photo == null) {
                        place.photo = StringUtils.getMapUrl(place.lat, place.lon, w, h, null);
                    }

                    saveFsPlacePicToCache(place, prefix, suffix, token);

        			// Posts to the handler and loads only when the view's tag still equals this
        			// place, since the view may have been reused for another place meanwhile.
        			mHandler.post(new Runnable() {
        				@Override
        				public void run() {
        					synchronized (iv) {
	        					if (place.equals(iv.getTag())) {
                                    System.out.println("Loading photo of : " + place.cn);
	        						Picasso.with(mContext).load(place.photo).placeholder(R.drawable.ic_ac_content_picture).
	        								error(R.drawable.ic_ac_content_picture).resize(w, h).centerCrop().into(iv);
	        					}
        					}
        				}
        			});
        		}
        	});
        }
    }
    
    @Override
    public void sendInvite(Person p) {
    }

    /**
     * Shared search path: a null url means it is built here from the current location, either as a
     * suggest query or as a nearby search. classResponse picks which response model to parse, and
     * timestamp is passed back unchanged to the listener.
     */
    private void searchPlaces(String url, String query, final OnPlacesResultListener listener, final long timestamp, final Class<?> classResponse) {
    	
    	// Only searches with a query cancel the pending one, so typing replaces older suggestion
    	// searches while nearby and recent searches are not cancelled.
    	if (mPlacesFuture != null && !mPlacesFuture.isDone() && query != null) {
    		mPlacesFuture.cancel();
    	}
    	// Without a Foursquare token, skip the search when logged in to Facebook but not to LinkedIn.
    	if (getToken() == null && SocialRequestFactory.get(mContext, "facebook").isLoggedIn() && !SocialRequestFactory.get(mContext, "linkedin").isLoggedIn()) {
    		mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)  listener.onPlacesResult(null, new Place[0], "foursquare", 0);
                }
            });

    	}
    	else {
            if (url == null) {
                String token = getToken();
                // An empty token still fills the slot; in that case the venue path is then swapped
                // to a proxy base below.
                if (token == null) token = "";
                double lat = LocationService.currentLocation.getLatitude();
                double lon = LocationService.currentLocation.getLongitude();
                if (query != null) {
                    url = String.format(Locale.US, REQUEST_SEARCH_SUGGEST_PLACES, Uri.encode(query), lat, lon,
                            token, getYearMonthDay());
                }
                else {
                    url = String.format(Locale.US, REQUEST_SEARCH_NEARBY_PLACES, lat, lon, token,
                            getYearMonthDay());
                }

                if (getToken() == null) url = url.replaceFirst("https://api.ixtaren.com/v2/venues/", "https://api.socialplaces.example/proxy/foursquare/");
            }
            com.koushikdutta.ion.builder.Builders.Any.B builder = Ion.with(mContext).load(url);
            mPlacesFuture = builder.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception ex, JsonObject result) {
                	
                	Meta4s meta = null;
                	if (result != null && result.has("meta")) 
                		meta = new Gson().fromJson(result.get("meta"), Meta4s.class);
                    // Success needs no exception, a meta block with code 200 and a "response" key;
                    // anything else reports an empty array along with the exception.
                    boolean success = ex == null && meta != null && meta.code == 200 && result.has("response");
                    if (success) {
                    	Place[] places = null;
                		if (classResponse.equals(Places4sResponse.class)) {
	                    	Places4sResponse resp =  new Gson().fromJson(result, Places4sResponse.class);
	                    	// Reads "minivenues" first and falls back to "venues", since suggest
	                    	// and search responses may use either key.
	                    	Place4s[] resultItems = resp.response.minivenues;
                            if (resultItems == null) {
                                resultItems = resp.response.venues;
                            }
                    		places = fromPlaces4s(resultItems);
                		}
                		else if (classResponse.equals(Checkins4sResponse.class)) {
                            Checkins4sResponse resp =  new Gson().fromJson(result, Checkins4sResponse.class);
                            if (resp != null) {
                        		Checkin4s[] items = resp.response.checkins.items;
                        		places = fromCheckins4s(items);
                            }
                		}

            			if (places == null) {
            				places = new Place[0];
            			}
            			if (listener != null) {
                            // When only the "linkedin" request is logged in and this one is not,
                            // every place is relabelled with sn "linkedin" and marked changeToFs
                            // before delivery.
                            boolean showForLinkedin = !SocialRequestFactory.get(mContext, "foursquare").isLoggedIn() &&
                                    SocialRequestFactory.get(mContext, "linkedin").isLoggedIn();

            				System.out.println("Show for linkedin: " + showForLinkedin);
            				if (showForLinkedin) {
            					for (Place p : places) {
                                    System.out.println("Place: " + p.cn);
            						p.sn = "linkedin";
            						p.changeToFs = true;
            					}
            				}
                            listener.onPlacesResult(ex, places, "foursquare", timestamp);
            			}
                    }
                    else {                        
                        // The error message is collected only for the console; the listener
                        // receives the exception and an empty array.
                        String toast = "";
                        if (result != null && meta != null && meta.errorMessage != null) {
                            toast += meta.errorMessage;
                        }
                        System.out.println(toast);

                        if (listener != null) {
                        	listener.onPlacesResult(ex, new Place[0], "foursquare", timestamp);
                        }
                    }
                }
            });
    	}
    }


	/**
	 * Gson models for the venues and check-ins responses; field names must match the JSON keys,
	 * because Gson maps them by name.
	 */
	static class Places4sResponse {
		public Meta4s meta;
		public Response4s response;
	}
	
	static class Response4s {
		public Place4s[] minivenues;
        public Place4s[] venues;
	}
	
	static class Place4s {
		public String id;
		public String name;
		public Location4s location;
	}
	
	static class Location4s {
		public double lat, lng;
		public String city;
		/**
		 * A distance of 0 is treated by fromPlace4s as absent and recomputed from the coordinates.
		 */
		public int distance;
	}
	
	static class Meta4s {
		public int code;
		public String errorMessage;
	}

    static class Checkins4sResponse {
        public Meta4s meta;
        public ResponseCheckins4s response;
    }

    static class ResponseCheckins4s {
        public Checkins4s checkins;
    }

    static class Checkins4s {
        public Checkin4s[] items;
    }

    static class Checkin4s {
        public Place4s venue;
    }
	
	/**
	 * Returns null for a null array, which searchPlaces turns into an empty one; check-ins with no
	 * venue are skipped.
	 */
	protected Place[] fromCheckins4s(Checkin4s[] checkins) {
		
		if (checkins == null) return null;
		
		List<Place> places = new LinkedList<Place>();
		for (Checkin4s check4q : checkins) {
			if (check4q != null && check4q.venue != null) {
				Place p = fromPlace4s(check4q.venue);
				if (p != null) places.add(p);
			}
		}
		return places.toArray(new Place[places.size()]);
	}
	
	/**
	 * Skips null entries, so the result can be shorter than the input.
	 */
	protected Place[] fromPlaces4s(Place4s[] places4s) {
		List<Place> places = new LinkedList<Place>();
		for (Place4s p4sq : places4s) {
			Place p = null;
			if (p4sq != null) p = fromPlace4s(p4sq);
			if (p != null) places.add(p);
		}
		return places.toArray(new Place[places.size()]);
	}

	/**
	 * Maps one venue into a Place tagged "foursquare"; position, distance and address are filled
	 * only when a location is present.
	 */
	private Place fromPlace4s(Place4s place4s) {
		Place p;
		if (place4s == null) {
			p = null;
		}
		else {
			p = new Place();
			p.sn = "foursquare";
			p.id = place4s.id;
			p.cn = place4s.name;
            if (place4s.location != null) {
                p.lat = place4s.location.lat;
                p.lon = place4s.location.lng;
                p.distance = place4s.location.distance;
                if (p.distance == 0) p.distance = FacesInHttpClient.getDistanceInMeters(
                        p.lat, p.lon);
                p.address = place4s.location.city;
                if (p.address != null && !p.address.equals("")) {
                    // Appends the formatted distance to the city, giving for example "City
                    // (distance)", or uses the distance alone when there is no city.
                    p.address += " (" + StringUtils.getDistance(p.distance) + ")";
                }
                else {
                    p.address = StringUtils.getDistance(p.distance);
                }
            }
		}
		return p;
	}

	@Override
	public void searchSuggestPlaces(String query, OnPlacesResultListener listener, long timestamp) {
		searchPlaces(null, query, listener, timestamp, Places4sResponse.class);
	}

	@Override
	public void searchNearbyPlaces(OnPlacesResultListener listener) {
		// Nearby and recent searches pass timestamp 0, and only suggestion searches carry the
		// caller's timestamp.
		searchPlaces(null, null, listener, 0, Places4sResponse.class);
	}

	/**
	 * Recent places come from the user's own check-ins, so without a token it posts an empty
	 * result instead of searching anonymously.
	 */
	@Override
	public void searchRecentPlaces(final OnPlacesResultListener listener) {
		String token = getToken();
		if (token == null) {
    		mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onPlacesResult(null, new Place[0], "foursquare", 0);
                }
            });
            return;
		}
		String url = String.format(Locale.US, REQUEST_GET_CHECKINS, token, getYearMonthDay());
		searchPlaces(url, null, listener, 0, Checkins4sResponse.class);
	}

	@Override
	public String getSecret() {
		return null;
	}

	@Override
	public int getSocialColoredIconId() {
		return R.drawable.ic_launcher_fs_colored;
	}

    @Override
    public String getToken() {
        return FoursquareSession.getToken(mContext);
    }

    @Override
	public String getPlaceUrl(Place currentPlaceItem) {
		return "http://www.ixtaren.com/v/" + currentPlaceItem.id;
	}

    @Override
    public void postCheckin(String comment, String title, String url, String imageUrl, OnPostCallback callback) {
    }

    /**
     * Fetches the whole friend list at size 0 by 0 and scans it for personId. The callback runs
     * only if fetchFriends reaches its listener, which happens after a successful response, and it
     * then gets personId when the error is null.
     */
    @Override
    public void isFriend(String personId, final OnRequestCallback callback) {

        fetchFriends(new OnFriendsListener() {
            @Override
            public void onFriendsResult(String error, Person[] friends) {
                boolean res = false;
                if (error == null && friends != null) {
                    for (Person p: friends) {
                        if (p.id.equals(personId)) {
                            res = true;
                            break;
                        }
                    }
                }

                String s = (error == null) ? personId: null;
                if (callback != null) {
                    callback.onRequestResult(res, s);
                }
            }
        }, 0, 0);
    }

    /**
     * Shows a dialog, posts the request with the id in both the path and a USER_ID field, then
     * dismisses and toasts only on success; failures get resultSuccess's toast.
     */
    @Override
    public void sentFriendRequest(String personId) {

        String token = getTokenOrDie();
        if (token == null) return;

        mProgressDialog = ProgressDialog.show(mContext, null, "Sending friend request...");
        Ion.with(mContext).load(String.format(Locale.US,
                friendRequestUrl, personId, token, getYearMonthDay()))
                .setMultipartParameter("USER_ID", personId)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                dismissProgressDialog();
                boolean res = resultSuccess(e, result);
                if (res) {
                    Toast.makeText(mContext, R.string.friend_request_sent_, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public int getBackgroundResource() {
        return R.drawable.fs_selector;
    }

    @Override
    public int getAddFriendIcon() {
        return R.drawable.ic_launcher_fs;
    }

	
	/****************** LOGIN ZONE *********************/
	
    @Override
    public boolean isLoggedIn() {
        return FoursquareSession.getToken(mContext) != null;
    }

    @Override
    public boolean isLoggedIn(Context context) {
        return FoursquareSession.getToken(context) != null;
    }

    @Override
    public String getToken(Context context) {
        return FoursquareSession.getToken(context);
    }

    @Override
    public String getSecret(Context context) {
        return null;
    }

    @Override
    public void onCreateFlow(Bundle savedInstanceState, Fragment frag) {
    	FoursquareSession.getToken(mContext);
    }
    
    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    @Override
    public void onSaveInstanceState(Bundle outState) {}

    /**
     * Saving a null token makes isLoggedIn and getToken report logged out from then on.
     */
    @Override
    public void logout() {
        AnalyticsUtils.sendEvent("Logout", "Foursquare", null, null);

        FoursquareSession.saveToken(mContext, null);
    }

    /**
     * Stores the listener and then starts one of two flows: the native connect intent answers on
     * REQUEST_CODE_FSQ_CONNECT with a code, and the web login activity answers on
     * REQUEST_FSQ_LOGIN with a token. Starting from the fragment when one is given routes the
     * result to that fragment's onActivityResult.
     */
    @Override
    public void login(Fragment frag, LoginListener loginListener) {
        AnalyticsUtils.sendEvent("Login click", "Foursquare", null, null);

        mLoginListener = loginListener;

        Intent intent = FoursquareOAuth.getConnectIntent(mContext, mContext.getString(R.string.foursquare_client));

        // If the device does not have the Foursquare app installed, we'd
        // get an intent back that would open the Play Store for download.
        // Otherwise we start the auth flow.
        if (FoursquareOAuth.isPlayStoreIntent(intent)) {
            intent = new Intent(mContext, SocialLoginActivity.class);
            intent.putExtra("EXTRA_AUTH_URL", SocialLoginActivity.FOURSQUARE_URL);
            if (frag != null) {
                frag.startActivityForResult(intent, REQUEST_FSQ_LOGIN);
            }
            else {
                mContext.startActivityForResult(intent, REQUEST_FSQ_LOGIN);
            }
        }
        else {
            if (frag != null) {
                frag.startActivityForResult(intent, REQUEST_CODE_FSQ_CONNECT);
            }
            else {
                mContext.startActivityForResult(intent, REQUEST_CODE_FSQ_CONNECT);
            }
        }
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    		case REQUEST_CODE_FSQ_CONNECT:
                // The native flow returns only an authorization code, which is exchanged for a
                // token through the callback endpoint and then delivered to tokenListener.
                AuthCodeResponse codeResponse = FoursquareOAuth.getAuthCodeFromResult(resultCode, data);
				if (codeResponse.getCode() != null) {
	                fetchTokenFromCode(tokenListener, codeResponse.getCode());
				}
	            break;
	        case REQUEST_FSQ_LOGIN:
	        	// The web login returns the token directly in the "token" extra.
	        	if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("token") != null) {
		        	String token = data.getStringExtra("token");
		            FoursquareSession.saveToken(mContext, token);
		            // This path stores the token and queues the faces update like tokenListener
		            // does, but it sends no analytics event.
		            App.jobManager.addJob(new UpdateFacesJob("foursquare"));
		            if (mLoginListener != null) mLoginListener.onLoggedIn("foursquare");
	        	}
	            break;
    	}
    }

    public interface AuthListener {
        void onOauthTokenResponse(String oauthToken);
    }

    /**
     * Exchanges the code over HTTP behind a cancelable dialog. The listener is called only when
     * the JSON reply holds "oauth_token"; errors, missing keys and JSON exceptions end without a
     * call.
     */
    public void fetchTokenFromCode(final SocialLoginActivity.OnLoginFinishedListener listener, String code) {

        System.out.println("Fetch from code");
        mProgressDialog = ProgressDialog.show(mContext, null, "Talking to Foursquare servers...");
        mProgressDialog.setCancelable(true);
        new AsyncHttpRequest(String.format(Locale.US, authUrl, code)).addJsonCallback(
                new AsyncHttpRequest.JsonResultCallback() {
            @Override
            public void onResult(Exception e, JSONObject result) {
                dismissProgressDialog();
                if (e != null || result == null || !result.has("oauth_token")) return;
                try {
                    String token = result.getString("oauth_token");
                    if (listener != null) listener.onLoginFinished(token);
                } catch (JSONException jsonEx) {
                }
            }
        });
    }

    @Override
    public String getSnCn() {
        return "Foursquare";
    }

    @Override
    public String getProfileUrl(String id) {
        return "https://ixtaren.com/user/" + id;
    }

}
