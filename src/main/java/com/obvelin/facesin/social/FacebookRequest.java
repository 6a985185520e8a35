/*
 * Connects the app's social layer to the Facebook Graph API. It logs in through the SDK's
 * LoginManager, reads the user, taggable friends, places and a post's likes and comments, and
 * publishes check-ins, comments and likes. Requests go out either through Ion, which returns its
 * result in a callback, or through GraphRequest.executeAndWait, which blocks, so callers of
 * getFriends and publishStory should stay off the main thread. Publishing needs publish_actions.
 * When that permission is missing, publishStory stores its arguments in fields and asks for it,
 * and the login callback registered in the constructor replays the stored story on a new thread
 * after a successful login. That callback fires only if the hosting activity forwards its results
 * to onActivityResult.
 */
package com.obvelin.facesin.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.Comment;
import com.obvelin.facesin.domain.Event;
import com.obvelin.facesin.domain.FacesPerson;
import com.obvelin.facesin.domain.Like;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.jobs.UpdateFacesJob;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FacebookRequest extends SocialRequest {

    /**
     * URL templates are filled with String.format in Locale.US. Each %s takes an object id or the
     * access token, and each %f takes latitude or longitude, so decimals always use a dot.
     */
    private static final String REQUEST_ME = "https://graph.facebook.com/v2.3/me?fields=id,name&access_token=%s";
    private static final String REQUEST_FRIENDS = "https://graph.facebook.com/v2.3/me/taggable_friends?access_token=%s&fields=name,picture.width(100), picture.height(100)";
    private static final String REQUEST_LIKE = "https://graph.facebook.com/v2.3/%s/likes";
    private static final String REQUEST_COMMENT = "https://graph.facebook.com/v2.3/%s/comments";
    private static final String REQUEST_SEARCH_NEARBY_PLACES = "https://graph.facebook.com/v2.3/search?type=place&center=%f,%f&access_token=%s&fields=name,id,location";
    /**
     * Unlike the nearby search, this one adds a URL-encoded query term and caps the result at five
     * places.
     */
    private static final String REQUEST_SEARCH_PLACES = "https://graph.facebook.com/v2.3/search?q=%s&type=place&center=%f,%f&access_token=%s&fields=name,id,location&limit=5";
    /**
     * isFriend reads this response as a friendship only when its data array holds exactly one
     * entry.
     */
    private static final String REQUEST_IS_FRIEND = "https://graph.facebook.com/v2.3/me/friends/%s?&access_token=%s";
    private static final String REQUEST_GET_PLACES_RECENT = "https://graph.facebook.com/v2.3/me/locations?fields=place&access_token=%s";
    private static final String REQUEST_GET_LIKES_COMMENTS = "https://graph.facebook.com/v2.3/%s?fields=likes,comments&access_token=%s"; //id do story seguido do access token

    /**
     * The only permission asked for by requestWritePermissions, and the one hasPublishPermissions
     * looks for.
     */
    private static final java.util.List<String> WRITE_PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * mPickedFriends, mPlace, mMessage and mPhoto hold a check-in waiting for publish permission;
     * saveStory writes them and the login success callback passes them back to publishStory.
     */
    private List<com.obvelin.facesin.domain.Person> mPickedFriends;
    private com.obvelin.facesin.domain.Place mPlace;
    /**
     * Read permissions requested by login; publishing is requested separately through
     * WRITE_PERMISSIONS.
     */
    private List<String> permissions = Arrays.asList("user_friends", "user_likes", "user_events", "user_posts", "email");
    /**
     * Receives activity results from the SDK login screens; it only sees them when
     * onActivityResult forwards them.
     */
    CallbackManager callbackManager;
    private LoginListener mLoginListener;
    /**
     * The latest place search; a new search with a term cancels it if it is still running.
     */
    private Future<JsonObject> mPlacesFuture;
    /**
     * The running check-in upload; while it is neither done nor cancelled, publishStory refuses a
     * second check-in.
     */
    private Future<JsonObject> mUploadFuture;
    /**
     * Shared by a pending story and a pending comment, so saving one overwrites the other's text.
     */
    private String mMessage;
    private File mPhoto;
    /**
     * Set just before asking for publish permission and put back to its old value if that request
     * throws.
     */
    private boolean pendingPublishReauthorization;
    /**
     * True while a story waits for publish permission; the login success callback replays the
     * story only when this is set.
     */
    private boolean mPendingStory;
    /**
     * Shown only for check-ins without a photo; dismissProgressDialog closes it and clears the
     * field.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set by login so the success callback runs the login follow-up only for logins started there,
     * not for permission requests.
     */
    private boolean mLoggingIn;

    /**
     * Builds a Graph picture URL for any object id. For example, id 42 with width 100 and height
     * 100 gives .../42/picture?width=100&height=100, plus an access_token parameter when a token
     * is present.
     */
    public static String getFbPic(String id, int width, int height, Context context) {
        AccessToken at = AccessToken.getCurrentAccessToken();
        String url = String.format(Locale.US, "https://graph.facebook.com/v2.3/%s/picture?width=%d&height=%d", id, width, height);
        if (at != null) {
            url += "&access_token=" + at.getToken();
        }
        return url;

    }

    /**
     * Asks whether personId is among the user's friends. Without a token the callback is never
     * called. The id is passed back only when the request raised no exception; otherwise null goes
     * back with false.
     */
    @Override
    public void isFriend(String personId, OnRequestCallback callback) {
        AccessToken at = AccessToken.getCurrentAccessToken();
        if (at != null) {
            Ion.with(mContext)
                    .load(String.format(Locale.US, REQUEST_IS_FRIEND, personId, at.getToken()))
                    .asJsonObject()
                    .setCallback((e, result) -> {
                        boolean ret = result != null && result.has("data") && result.getAsJsonArray("data").size() == 1;
                        String pid = (e == null) ? personId : null;
                        if (callback != null) callback.onRequestResult(ret, pid);
                    });
        }
    }

    @Override
    public void fetchFriends(OnFriendsListener listener, int w, int h) {
    }

    /**
     * Blocking call that returns null when not logged in. Otherwise it returns every taggable
     * friend found in the single response, with name and a 100x100 picture URL.
     */
    @Override
    public List<com.obvelin.facesin.domain.Person> getFriends() throws Exception {
        List<com.obvelin.facesin.domain.Person> persons;
        AccessToken at = AccessToken.getCurrentAccessToken();
        if (at == null) {
            persons = null;
        } else {
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    at,
                    "me/taggable_friends",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse graphResponse) {
                        }
                    });

            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,picture.width(100).height(100)");
            // Only the data array of this one response is read, so at most 500 friends come back.
            parameters.putString("limit", "500");
            request.setParameters(parameters);
            GraphResponse response = request.executeAndWait();
            JSONObject jso = response.getJSONObject();
            // Gson maps each entry to PersonSimple, whose nested picture.data.url becomes the
            // person's photo. A response without data makes JSONObject.get throw, which leaves
            // through the throws clause.
            PersonSimple[] personsSimple = new Gson().fromJson(jso.get("data").toString(), PersonSimple[].class);
            persons = new LinkedList<>();
            for (int i = 0; i < personsSimple.length; i++) {
                com.obvelin.facesin.domain.Person person = new com.obvelin.facesin.domain.Person(personsSimple[i].id, personsSimple[i].name);
                person.photo = personsSimple[i].picture.data.url;
                persons.add(person);
            }
        }
        return persons;
    }

    /**
     * Reads the user's id and name. Without a token the listener is not called. On an error the
     * listener gets the exception and a null person; on success the photo URL is built by getFbPic
     * with the given size.
     */
    @Override
    public void fetchMe(OnMeListener listener, int w, int h) {
        AccessToken at = AccessToken.getCurrentAccessToken();
        if (at != null) {
            String.format(Locale.US, REQUEST_ME, at.getToken());
            Ion.with(mContext)
                    .load(String.format(Locale.US, REQUEST_ME, at.getToken()))
                    .asJsonObject()
                    .setCallback((e, result) -> {
                        Person me = null;
                        if (e != null) e.printStackTrace();
                        if (e == null) {
                            PersonSimple p = new Gson().fromJson(result, PersonSimple.class);
                            me = new com.obvelin.facesin.domain.Person(p.id, p.name);
                            me.photo = getFbPic(me.id, w, h, mContext);
                        }
                        if (listener != null) listener.onMeResult(e, me);
                    });
        }
    }

    /**
     * Keeps a check-in for replay; the constructor's login success callback sees mPendingStory and
     * calls publishStory with these fields.
     */
    private void saveStory(String message, com.obvelin.facesin.domain.Place place, List<com.obvelin.facesin.domain.Person> pickedFriends, File photo) {
        mMessage = message;
        mPlace = place;
        mPickedFriends = pickedFriends;
        mPhoto = photo;
        mPendingStory = true;
    }

    /**
     * Blocking request for the user's granted permissions. It returns true only when
     * publish_actions is listed with status granted. Any failure while reading the reply, such as
     * a missing body or data list, is caught and gives false.
     */
    private boolean hasPublishPermissions(){

        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "me/permissions",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                    }
                });
        GraphResponse response = request.executeAndWait();
        JSONObject jso = response.getJSONObject();
        boolean scopeRet = false;
        try {
            Permissions permissions = new Gson().fromJson(jso.toString(), Permissions.class);

            for (Permissions.Permission permission : permissions.data) {
                if (permission.permission.equals("publish_actions") && permission.status.equals("granted")) {
                    scopeRet = true;
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return scopeRet;


    }

    /**
     * Publishes a check-in, with a photo through me/photos or as text through me/feed. It blocks
     * on hasPublishPermissions, so it runs off the main thread and posts every UI step to the main
     * looper. If permission is missing, the story is saved and permission is requested; the story
     * is replayed after login.
     */
    @Override
    public void publishStory(String message, com.obvelin.facesin.domain.Place place, List<com.obvelin.facesin.domain.Person> pickedFriends, File photo) {

        if(!hasPublishPermissions()){
            saveStory(message, place, pickedFriends, photo);
            requestWritePermissions();
            return;
        }

        // A finished or cancelled upload does not block a new check-in; only one still in progress
        // does.
        if (mUploadFuture != null && !mUploadFuture.isDone() && !mUploadFuture.isCancelled()) {
            //ainda existindo mUploadFuture, impede um outro check-in
            new Handler(Looper.getMainLooper()).post(()-> {
                Toast.makeText(mContext, R.string.another_check_in_is_still_being_processed_please_try_again_later_, Toast.LENGTH_LONG).show();
            });
            return;
        }
        AccessToken at = AccessToken.getCurrentAccessToken();
        if (at != null) {
            // Cleared before the upload starts so a later login callback does not post the same
            // story again.
            mPendingStory = false;
            // informa o usuario do upload da imagem
            new Handler(Looper.getMainLooper()).post(()-> {
                if (photo == null) { //caso nao tenha photo mostra o dialog principal
                    mProgressDialog = ProgressDialog.show(mContext, "", "Posting...", true);
                } else { // caso contrario, cria notificacao
                    buildAndNotifyUpload();
                }
            });

            String endpoint = "https://graph.facebook.com/v2.3/me/" + ((photo == null) ? "feed" : "photos");
            Builders.Any.B request = Ion.with(mApplicationContext)
                    .load(endpoint);
            // place must be non-null here because its id is read directly for the required place
            // parameter.
            request.setMultipartParameter("place", place.id);
            request.setMultipartParameter("access_token", at.getToken());
            log("place id: " + place.id);
            // An empty or null message is sent as null rather than as an empty string.
            String msg = !TextUtils.isEmpty(message) ? message : null;
            request.setMultipartParameter("message", msg);
            if (photo != null) {
                request.uploadProgress(new ProgressCallback() {
                    @Override
                    public void onProgress(long current, long total) {
                        updateProgressNotify(current, total);
                    }
                });
                request.setMultipartFile("picture", photo);
            }
            // Tag format depends on the endpoint. With a photo, friends 1 and 2 give
            // [{"tag_uid":"1"},{"tag_uid":"2"}]; without one they give 1,2.
            if (pickedFriends != null && pickedFriends.size() > 0) {
                List<String> tagList = new ArrayList<>(pickedFriends.size());
                for (com.obvelin.facesin.domain.Person tag : pickedFriends) {
                    if (photo != null) tagList.add("{\"tag_uid\":\"" + tag.id + "\"}");
                    else tagList.add(tag.id);
                }
                if (tagList != null && tagList.size() > 0) {
                    String tagsSZ = TextUtils.join(",", tagList);
                    if (photo != null) {
                        tagsSZ = "[" + tagsSZ + "]";
                    }
                    request.setMultipartParameter("tags", tagsSZ);
                }
            }
            // The callback always dismisses the dialog. On a Graph error with a code from 200 to
            // 299 it does nothing more, so no toast appears and the upload notification is not
            // finished.
            mUploadFuture = request.asJsonObject()
                    .setCallback((e, result) -> {
                        log("check-in result: ex: " + e + ", json: " + result);
                        dismissProgressDialog();
                        String resultMessage = "";
                        if (!checkForPermissionError(result)) {
                            // An exception or an error field in the reply counts as failure and
                            // shows a short toast.
                            if (e != null || (result != null && result.has("error"))) {
                                new Handler(Looper.getMainLooper()).post(()->{
                                    Toast.makeText(mContext, mContext.getString(R.string.error_checking_in_), Toast.LENGTH_SHORT).show();
                                });
                            } else {
                                System.out.println("Got result: " + result);
                                // The id of the new post becomes postId; for photo posts the
                                // picture URL is built from it with the current token.
                                String postId = result.get("id").getAsString();
                                String picUrl = null;
                                if (photo != null) {
                                    picUrl = "https://graph.facebook.com/v2.3/" + postId + "/picture?access_token=" + at.getToken();
                                    // The uploaded file is deleted unless its name starts with
                                    // pic.
                                    if (!photo.getName().startsWith("pic")) {
                                        photo.delete();
                                    }
                                }
                                onCheckinFinished(place, picUrl, postId, message, "facebook", picUrl);
                                resultMessage = mApplicationContext.getString(R.string.check_in_completed_successfully_);
                                // Only text posts get a success toast; photo posts report through
                                // the notification below.
                                if (photo == null && mContext != null) { //informa sucesso
                                    new Handler(Looper.getMainLooper()).post(()-> {
                                        Toast.makeText(mContext, R.string.check_in_completed_successfully_, Toast.LENGTH_SHORT).show();
                                    });
                                }
                            }
                            // resultMessage stays empty when the post failed and holds the success text
                            // when it worked. The notification is finished either way when a photo
                            // was sent.
                            if (photo != null) { //caso tenha foto informa com mensagem na notifcacao
                                finishAndNotifyUpload(resultMessage);
                            }
                        }
                    });
        }
    }

    /**
     * Debug logging under the facebookRequest tag.
     */
    protected void  log(String msg){
        Log.d("facebookRequest", msg);
    }


    /**
     * Starts the SDK login flow asking for publish_actions. The result comes back through
     * callbackManager to the constructor's onSuccess, which replays a pending story. If starting
     * the flow throws, the flag gets its old value back and a toast appears while the activity is
     * still alive.
     */
    private void requestWritePermissions() {
        boolean oldPending = pendingPublishReauthorization;

        try {
            Log.d("FACEBOOK", "Pede permissões de escrita");
            pendingPublishReauthorization = true;
            LoginManager.getInstance().logInWithPublishPermissions(
                    mContext,
                    WRITE_PERMISSIONS);
        } catch (Exception e) { //Caso ocorra uma excecao rever a flag de reauthorization para permitir a tentativa subsequente
            pendingPublishReauthorization = oldPending;

            if (mContext != null && !mContext.isFinishing()) {
                Toast.makeText(mContext, "Another Facebook operation is still pending. Please try again later.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Dismissal is posted to mHandler because callers run inside Ion callbacks. Exceptions from
     * dismiss are ignored, and nulling the field makes a second call do nothing.
     */
    private void dismissProgressDialog() {
        mHandler.post(() -> {
            if (mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {

                }
                mProgressDialog = null;
            }
        });
    }


    /**
     * Returns true when every element of subset is in superset; an empty subset gives true. For
     * example, {a} against {a,b} is true and {a,c} against {a,b} is false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Posts a comment on object id. Without a token the callback gets false at once. Success means
     * the reply carries an id. The callback fires before any error handling. A permission error
     * asks for publish permission and saves the comment; any other failure shows the exception and
     * reply as a toast unless the activity has finished.
     */
    @Override
    public void comment(String id, String comment, OnRequestCallback callback) {
        AccessToken at = AccessToken.getCurrentAccessToken();
        if (at == null) {
            if (callback != null) callback.onRequestResult(false, id);
        } else {
            mPendingComment = false;
            mPendingStory = false;
            Ion.with(mContext)
                    .load(String.format(Locale.US, REQUEST_COMMENT, id))
                    .setBodyParameter("access_token", at.getToken())
                    .setBodyParameter("message", comment)
                    .asJsonObject()
                    .setCallback((e, result) -> {
                        boolean ret = result != null && result.has("id");
                        if (callback != null) callback.onRequestResult(ret, id);
                        if (!ret) {
                            if (checkForPermissionError(result)) {
                                requestWritePermissions();
                                saveComment(comment, id, callback);
                            } else if (!LifecycleUtils.isAtivityFinished(mContext)) {
                                String err = ((e != null) ? e.toString() : "") + ". " + ((result != null) ? result.toString() : "");
                                Toast.makeText(mContext, err, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }


    /**
     * mPendingComment, mPostId and mRequestCallback hold a comment that failed for lack of
     * permission; saveComment sets them together.
     */
    private boolean mPendingComment;
    private String mPostId;
    private SocialRequest.OnRequestCallback mRequestCallback;

    private void saveComment(String comment, String id, OnRequestCallback callback) {
        mMessage = comment;
        mPostId = id;
        mRequestCallback = callback;
        mPendingComment = true;
    }

    /**
     * True only when the reply has an error whose code lies from 200 to 299; for example, 200
     * gives true and 190 gives false. The error object must carry both code and message, or
     * reading them throws.
     */
    protected boolean checkForPermissionError(JsonObject result) {
        if (result != null
                && result.has("error")) {
            int errorCode = result.getAsJsonObject("error").get("code").getAsInt();
            String msg = result.getAsJsonObject("error").get("message").getAsString().toLowerCase(Locale.US);
            return (errorCode >= 200 && errorCode <= 299);
        }
        return false;
    }

    /**
     * Reads a post's likes and comments in one request. Without a token the listener is not
     * called. On failure the listener gets an error text built from a string resource plus the
     * exception text, and null arrays.
     */
    @Override
    public void fetchCommentsAndLikes(OnCommentsLikesListener listener, String postId, int w, int h) {
        AccessToken at = AccessToken.getCurrentAccessToken();
        if (at != null) {
            String.format(Locale.US, REQUEST_GET_LIKES_COMMENTS, postId, at.getToken());
            Ion.with(mContext)
                    .load(String.format(Locale.US, REQUEST_GET_LIKES_COMMENTS, postId, at.getToken()))
                    .asJsonObject()
                    .setCallback((e, result) -> {
                        if (e != null || result == null) {
                            String error = App.CONTEXT.getString(R.string.error_fetching_comments_and_likes_);
                            if (e != null) error += e.toString();
                            if (listener != null)
                                listener.onCommentsLikesResult(error, null, null, false);
                            return;
                        }
                        // Empty arrays are the default so the listener gets non-null arrays when
                        // the post has no comments or likes.
                        Comment[] comments = new Comment[0];
                        Like[] likes = new Like[0];
                        if (result.has("comments")) {
                            comments = new Gson().fromJson(result.getAsJsonObject("comments").get("data"), Comment[].class);
                            for (Comment c : comments) {
                                // Each comment's author photo is a Graph picture URL sized w by h,
                                // built from the author's id.
                                c.author_photo = getFbPic(c.from.id, w, h, mContext);
                            }
                        }
                        boolean liked = false;
                        if (result.has("likes")) {
                            FacesPerson me = null;
                            // The user's own Facebook id comes from the app's Faces profile;
                            // without a profile it stays empty, and liked is true only when some
                            // like's id equals it.
                            me = FacesInHttpClient.getMeFacesPerson();
                            String myId = "";
                            if (me != null) {
                                myId = me.snFaces.get("facebook").id;
                            }
                            likes = new Gson().fromJson(result.getAsJsonObject("likes").get("data"), Like[].class);
                            for (Like l : likes) {
                                if (myId.equals(l.id)) {
                                    liked = true;
                                    break;
                                }
                            }
                        }
                        listener.onCommentsLikesResult(null, comments, likes, liked);
                    });
        }
    }


    /**
     * Adds a like with POST or removes it with DELETE on the same likes edge. Without a token the
     * callback gets false. Success means a true success field in the reply.
     */
    @Override
    public void like(String id, boolean like, OnRequestCallback callback) {
        AccessToken at = AccessToken.getCurrentAccessToken();
        if (at == null) {
            if (callback != null) callback.onRequestResult(false, id);
        } else {
            mPendingComment = false;
            String httpMethod = (like) ? "POST" : "DELETE";
            Ion.with(mContext)
                    .load(httpMethod, String.format(Locale.US, REQUEST_LIKE, id))
                    .setBodyParameter("access_token", at.getToken())
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            boolean ret = result != null && result.has("success") && result.get("success").getAsBoolean();
                            if (callback != null) callback.onRequestResult(ret, id);
                            if (e != null) {
                                System.out.println("Like exception: " + e);
                            }
                            // A permission error only triggers the permission request; unlike
                            // comment, the like is not saved for replay.
                            if (checkForPermissionError(result)) {
                                requestWritePermissions();
                            }
                        }
                    });
        }
    }

    /**
     * True only when the reply parses as an error with subcode 458. Any parse problem, including a
     * missing error object, gives false.
     */
    protected boolean requiresLogin(String result) {
        try {
            ErrorClass e = new Gson().fromJson(result, ErrorClass.class);
            if (e.error.error_subcode == 458) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * True when the error code lies from 200 to 299 and the message contains requires, compared in
     * lower case. Unparsable input gives false.
     */
    protected boolean requiresWritePermission(String result) {
        try {
            ErrorClass e = new Gson().fromJson(result, ErrorClass.class);
            if (e.error.code >= 200 && e.error.code <= 299) {
                if (e.error.message.toLowerCase(Locale.US).contains("requires")) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Loads the place's Graph picture into iv, resized to w by h and center-cropped. If that load
     * fails, a map image for the place's coordinates is loaded instead.
     */
    @Override
    public void loadPicture(final com.obvelin.facesin.domain.Place p, final int w, int h, final ImageView iv) {
        // Captured in a final local so the error callback uses the context current at call time.
        final Context context = mContext;
        Picasso.with(mContext).load(getFbPic(p.id, w, h, mContext))
                .resize(w, h).centerCrop()
                .into(iv, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        String mapUrl = StringUtils.getMapUrl(p.lat, p.lon, w, h, null);
                        Picasso.with(context).load(mapUrl).into(iv);
                    }
                });
    }


    @Override
    public int getSocialIconId() {
        return R.drawable.place_facebook;
    }



    @Override
    public void sentFriendRequest(String friendId) {

    }

    @Override
    public int getBackgroundResource() {
        return R.drawable.fb_selector;
    }

    @Override
    public int getAddFriendIcon() {
        return R.drawable.ic_launcher_fb;
    }

    /**
     * Checks only that a current token exists, not whether it has expired.
     */
    @Override
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    @Override
    public boolean isLoggedIn(Context context) {
        return isLoggedIn();
    }

    @Override
    public String getToken(Context context) {
        // Returns null when there is no current token instead of throwing.
        return AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getToken() : null;
    }

    @Override
    public String getSecret(Context context) {
        return null;
    }


    @Override
    public void onCreateFlow(Bundle savedInstanceState, Fragment mainFragment) {

    }

    /**
     * Sends the logout analytics event before the SDK clears the session.
     */
    @Override
    public void logout() {
        AnalyticsUtils.sendEvent("Logout", "Facebook", null, null);
        LoginManager.getInstance().logOut();
    }

    /**
     * Registers one callback per instance on the shared LoginManager. That callback receives
     * results both from login and from requestWritePermissions, which is why onSuccess tests
     * mLoggingIn and mPendingStory separately.
     */
    public FacebookRequest(Activity context) {
        super(context);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The login follow-up runs only once per login call: the faces update job
                        // is queued, and the listener, analytics and crash log are told only when
                        // a listener is set.
                        if (mLoggingIn) {
                            mLoggingIn = false;
                            App.jobManager.addJob(new UpdateFacesJob("facebook"));
                            if (mLoginListener != null){
                                mLoginListener.onLoggedIn("facebook");
                                AnalyticsUtils.sendEventSocial("facebook", "login");
                                Crashlytics.getInstance().core.log("Login completed");
                            }
                        }
                        // The replay runs on a new thread because publishStory makes a blocking
                        // permission request.
                        if(mPendingStory){
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    publishStory(mMessage, mPlace, mPickedFriends, mPhoto);
                                }
                            }).start();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // The event label is Facebook followed by the current time in a fixed US
                        // format.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
                        String text = "Facebook " + sdf.format(new Date(System.currentTimeMillis()));
                        AnalyticsUtils.sendEvent("Log in canceled", text, null, null);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
                        String text = "Facebook " + sdf.format(new Date(System.currentTimeMillis()));
                        AnalyticsUtils.sendEvent("Log in error", text, null, null);
                        Crashlytics.getInstance().core.logException(exception);
                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                                .setTitle("Login problem")
                                .setMessage("Something went wrong during the login. If this problem persists, please uninstall/install your Facebook app.")
                                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        dialog.show();
                    }
                });

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }

    @Override
    public void login(Fragment mainFragment, LoginListener listener) {
        // Set before the SDK flow starts so the success callback recognises this login.
        mLoggingIn = true;
        AnalyticsUtils.sendEvent("Login click", "Facebook", null, null);
        mLoginListener = listener;
        LoginManager.getInstance().logInWithReadPermissions(mContext, permissions);
    }


    /**
     * Must be called from the hosting activity's onActivityResult, or no login or permission
     * result ever reaches the callbacks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public String getToken() {
        // Returns null when no token exists.
        return isLoggedIn() ? AccessToken.getCurrentAccessToken().getToken() : null;
    }

    @Override
    public String getSecret() {
        return null;
    }

    @Override
    public int getSocialColoredIconId() {
        return R.drawable.ic_launcher_fb_colored;
    }

    /**
     * Web link to the place's Facebook page, built from its id.
     */
    @Override
    public String getPlaceUrl(com.obvelin.facesin.domain.Place place) {
        return "http://www.facebook.com/" + place.id;
    }

    @Override
    public void sendInvite(com.obvelin.facesin.domain.Person p) {

    }

    @Override
    public String getSnCn() {
        return "Facebook";
    }

    @Override
    public String getProfileUrl(String id) {
        return "https://www.facebook.com/" + id;
    }



    @Override
    public void postCheckin(String comment, String title, String url, String imageUrl, OnPostCallback callback) {

    }

    /**
     * Runs a text search near the current location; rid is passed back to the listener so callers
     * can match replies to queries.
     */
    @Override
    public void searchSuggestPlaces(String query, OnPlacesResultListener listener, long rid) {
        searchPlaces(null, query, listener, rid, PlacesFbResponse.class);
    }

    /**
     * Searches around the current location with no term and rid 0.
     */
    @Override
    public void searchNearbyPlaces(OnPlacesResultListener listener) {
        searchPlaces(null, null, listener, 0, PlacesFbResponse.class);
    }

    /**
     * Lists places from the user's location history. Without a token the listener is never called.
     */
    @Override
    public void searchRecentPlaces(OnPlacesResultListener listener) {
        AccessToken at = AccessToken.getCurrentAccessToken();
        if (at != null) {
            String url = String.format(Locale.US, REQUEST_GET_PLACES_RECENT, at.getToken());
            searchPlaces(url, null, listener, 0, LocationsFbResponse.class);
        }
    }

    /**
     * Without a url, builds a search from LocationService.currentLocation, which must be set, and
     * returns quietly when there is no token. Only searches with a term cancel a pending search;
     * nearby and recent searches leave it running. On failure the error message is printed and the
     * listener is not called.
     */
    private void searchPlaces(String url, String term, OnPlacesResultListener listener, long rid, final Class<?> responseClass) {
        if (mPlacesFuture != null && !mPlacesFuture.isDone() && term != null) {
            mPlacesFuture.cancel();
        }
        if (url == null) {
            AccessToken at = AccessToken.getCurrentAccessToken();
            if (at == null) return;
            double lat = LocationService.currentLocation.getLatitude();
            double lon = LocationService.currentLocation.getLongitude();
            if (term != null) {
                url = String.format(Locale.US, REQUEST_SEARCH_PLACES, Uri.encode(term), lat, lon, at.getToken());
            } else {
                url = String.format(Locale.US, REQUEST_SEARCH_NEARBY_PLACES, lat, lon, at.getToken());
            }
        }

        mPlacesFuture = Ion.with(mApplicationContext)
                .load(url)
                .asJsonObject()
                .setCallback((e, result) -> {
                    boolean ret = e == null && result != null && !result.has("error");
                    if (ret) {
                        Place[] places = null;
                        // responseClass chooses the reply shape: a search returns places directly,
                        // while the location history wraps each one in a place field.
                        if (responseClass.equals(PlacesFbResponse.class)) {
                            PlacesFbResponse resp = new Gson().fromJson(result, PlacesFbResponse.class);
                            places = fromFbPlaces(resp.data);
                        } else if (responseClass.equals(LocationsFbResponse.class)) {
                            LocationsFbResponse resp = new Gson().fromJson(result, LocationsFbResponse.class);
                            places = fromFbLocations(resp.data);
                        }
                        // The listener always gets an array, empty if the response class matched
                        // neither shape.
                        if (places == null) places = new Place[0];
                        if (listener != null)
                            listener.onPlacesResult(e, places, "facebook", rid);
                    } else {
                        String error = "";
                        if (result != null && result.has("error")) {
                            error += result.getAsJsonObject("error").get("message").getAsString();
                        }
                        System.out.println(error);
                    }
                });

    }


    /**
     * Entries without a place object are skipped, so the array can be shorter than the input.
     */
    protected Place[] fromFbLocations(LocationsFB[] fbLocations) {
        List<Place> places = new LinkedList<>();
        for (int i = 0; i < fbLocations.length; i++) {
            Place p = null;
            PlaceFB fbP = fbLocations[i].place;
            if (fbP != null) {
                p = fromFbPlace(fbP);
                if (p != null) places.add(p);
            }
        }
        return places.toArray(new Place[places.size()]);
    }

    /**
     * Null entries are skipped, so the array can be shorter than the input.
     */
    protected Place[] fromFbPlaces(PlaceFB[] fbPlaces) {
        List<Place> places = new LinkedList<>();
        for (int i = 0; i < fbPlaces.length; i++) {
            Place p = null;
            PlaceFB fbP = fbPlaces[i];
            if (fbP != null) {
                p = fromFbPlace(fbP);
                if (p != null) places.add(p);
            }
        }
        return places.toArray(new Place[places.size()]);
    }

    /**
     * Converts one Graph place into a Place tagged facebook. location must be non-null. The
     * address is the city followed by the distance text in parentheses, for example Lisbon (1.2
     * km), or only the distance text when there is no city.
     */
    private Place fromFbPlace(PlaceFB fbPlace) {
        Place p = new Place();
        p.sn = "facebook";
        p.id = fbPlace.id;
        p.cn = fbPlace.name;
        p.lat = fbPlace.location.latitude;
        p.lon = fbPlace.location.longitude;
        p.address = fbPlace.location.city;
        p.distance = FacesInHttpClient.getDistanceInMeters(p.lat, p.lon);
        if (p.address != null && !p.address.equals("")) {
            p.address += " (" + StringUtils.getDistance(p.distance) + ")";
        } else {
            p.address = StringUtils.getDistance(p.distance);
        }
        return p;
    }


    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    //------ classes da Facebook api

    public static class PersonSimple implements Serializable {

        private static final long serialVersionUID = 5072642244268552355L;
        public String id;
        public String name;
        /**
         * Nested as picture.data.url to match the shape of the Graph picture field that Gson
         * parses.
         */
        public Picture picture;

        public static class Picture {

            private Data data;

            private static class Data {
                boolean is_silhouette;
                String url;
            }

        }
    }


    /**
     * Reply shape of the place search: a data array of places and an optional error.
     */
    static class PlacesFbResponse {
        public PlaceFB[] data;
        public ErrorFB error;
    }

    static class PlaceFB {
        public String id;
        public LocationFB location;
        public String name;
    }

    static class LocationFB {
        public String city;
        public double latitude;
        public double longitude;
    }

    /**
     * Reply shape of me/locations, where each entry wraps the place in a place field.
     */
    static class LocationsFbResponse {
        public LocationsFB[] data;
        public ErrorFB error;
    }

    static class LocationsFB {
        public PlaceFB place;
    }

    static class ErrorFB {
        public int code;
        public String message;
        public String type;
    }

    /**
     * Top-level error wrapper parsed by requiresLogin and requiresWritePermission.
     */
    public static class ErrorClass {
        ErrorDetail error;
    }

    /**
     * Besides code and message, carries error_subcode, which requiresLogin tests.
     */
    public static class ErrorDetail {
        public int code;
        public int error_subcode;
        public String message;
        public String type;
    }

    /**
     * Reply shape of me/permissions: a list of permission names with their status, read by
     * hasPublishPermissions.
     */
    public static class Permissions {
        List<Permission> data;

        private static class Permission {
            String permission;
            String status;
        }
    }

    /**
     * Reports that this network supports tagging friends, photo upload, and likes and comments.
     */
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
    public void loadPicture(Event e, int width, int height, ImageView imageView) {

    }
}
