/*
 * Runs the screen where a user writes a check-in message for a place passed in the intent,
 * optionally attaches a photo and tags friends, then publishes it through the SocialRequest that
 * SocialRequestFactory returns for the place's network. A photo comes from the camera or a content
 * picker. LoadChosePicTask decodes it through Picasso off the main thread, scales it so its longer
 * side is 900 px and writes it as a JPEG file for updatePhoto to show. updatePhoto then sets
 * mPhotoPath, the file that gets published. Friends come from PickFriendsActivity and are drawn as
 * removable chips by updateFriends. Message, photo file, place, friends and any unfinished
 * picked-image load survive recreation through onSaveInstanceState and onRestoreInstanceState.
 */
package com.obvelin.facesin.checkin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.social.PickFriendsActivity;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.view.MultiRowLinearLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class CheckinAtPlaceActivity extends ActionBarActivity {

    /**
     * Bundle keys for state kept across recreation; SAVE_LOADING_CHOSEN and SAVE_LOADING_URI
     * together let a picture load that was cut short be started again.
     */
    private static final String SAVE_FRIENDS = "save_friends";

    /**
     * Request codes 11, 12 and 13 must stay distinct, since onActivityResult tells the three
     * results apart only by them.
     */
    protected static final int REQUEST_CODE_PICK_FRIENDS = 13;

    private static final String SAVE_LOADING_URI = "save_loading_uri";

    private static final String SAVE_LOADING_CHOSEN = "save_loading_chosen";

    private static final String SAVE_PLACE = "save_place";

    private static final String SAVE_PICTURE = "save_picture";
    private static final String SAVE_MESSAGE = "save_message";

    /**
     * createImageFile builds names from this prefix, and File.createTempFile appends its own
     * unique part before the suffix.
     */
    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpeg";

    private static final int REQUEST_CODE_CHOOSE_PICTURE = 11;
    private static final int REQUEST_CODE_TAKE_PICTURE = 12;

    private EditText mEtCheckinMessage;

    private View mClearMessage;

    private View mWhoIsWithYouDivider;

    private MultiRowLinearLayout mWhoIsWithYouFaces;

    private View mWhoIsWithYouLayout;

    private ImageView mIvCheckinPicture;

    private View mCheckinButton;

    /**
     * Read from the intent extra "place"; its sn selects the social network for every request made
     * on this screen.
     */
    private Place mPlace;

    /**
     * mPhoto is the file currently shown or being prepared. mPhotoPath is the one publishStory
     * receives: it is set once a camera file is non-empty or a file has been displayed, and the
     * close button clears it.
     */
    private File mPhoto;
    private File mPhotoPath;

    private View mChoosePicture;

    /**
     * Tagged friends; null rather than empty when nobody is tagged, because updateFriends resets
     * an empty list to null.
     */
    private List<Person> mFriends;

    /**
     * Side in pixels of the square preview: the screen width less the checkin horizontal margin.
     */
    private int mPhotoSize;

    /**
     * Shared by whichever LoadChosePicTask is running; shown in onPreExecute and dismissed when
     * the task ends, is cancelled or the state is saved.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Last picture load started; onSaveInstanceState checks its status to decide whether a load
     * has to be resumed.
     */
    private LoadChosePicTask mLoadChosenTask;

    /**
     * Empties the message; the button is hidden here and also by the text watcher, which the
     * setText call triggers.
     */
    private OnClickListener onClearMessageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mEtCheckinMessage.setText("");
            mClearMessage.setVisibility(View.GONE);
        }
    };

    /**
     * Keeps the clear button visible exactly while the message has text, whether typed, cleared or
     * restored.
     */
    private TextWatcher mMessageChangeListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (s != null && s.length() > 0) {
                mClearMessage.setVisibility(View.VISIBLE);
            } else {
                mClearMessage.setVisibility(View.GONE);
            }

        }
    };

    /**
     * onPostCreate runs after onRestoreInstanceState, so updatePhoto here sees a restored mPhoto,
     * and it shows the placeholder when there is none.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        updatePhoto();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.checkin_at_place);

        // Example: a 1080 px wide screen with a 32 px margin gives 1048 px square previews.
        mPhotoSize = getResources().getDisplayMetrics().widthPixels
                     - getResources().getDimensionPixelSize(R.dimen.checkin_horizontal_margin);

        mEtCheckinMessage = (EditText) findViewById(R.id.editTextCheckinMessage);
        mEtCheckinMessage.addTextChangedListener(mMessageChangeListener);
        mEtCheckinMessage.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                System.out.println("Has focus: " + hasFocus);

            }
        });
        mClearMessage = findViewById(R.id.clearCheckinMessage);


        mWhoIsWithYouDivider = findViewById(R.id.checkinWhoIsWithYouDivider);
        mWhoIsWithYouFaces = (MultiRowLinearLayout) findViewById(R.id.checkinWhoIsWithYouFaces);

        mWhoIsWithYouLayout = findViewById(R.id.checkinWhoIsWithYouLayout);

        mChoosePicture = findViewById(R.id.checkinChoosePicture);

        mIvCheckinPicture = (ImageView) findViewById(R.id.checkinPicture);
        mCheckinButton = findViewById(R.id.checkinCheckinButton);

        mClearMessage.setOnClickListener(onClearMessageListener);
        // The steps below read mPlace.sn, so the screen expects the intent to carry a place; the
        // title alone falls back to a fixed text.
        mPlace = (Place) getIntent().getSerializableExtra("place");

        TextView title = (TextView) findViewById(R.id.textViewPlaceTitle);
        title.setText(mPlace != null ? mPlace.cn : "Place title");

        mWhoIsWithYouDivider.setVisibility(View.GONE);
        mWhoIsWithYouFaces.setVisibility(View.GONE);

        mCheckinButton.setOnClickListener(onCheckinListener);

        mChoosePicture.setOnClickListener(onChoosePicListener);

        mWhoIsWithYouLayout.setOnClickListener(onWhoIsWithYouListener);
        // Tagging is offered only when the network's request reports a login and supports
        // mentions. Photo attaching is offered only when it supports uploads. Each check asks the
        // factory again for the same network.
        if (!SocialRequestFactory.get(this, mPlace.sn).isLoggedIn()) {
            mWhoIsWithYouLayout.setVisibility(View.GONE);
        }

        if (!SocialRequestFactory.get(this, mPlace.sn).supportsMentions()) {
            mWhoIsWithYouLayout.setVisibility(View.GONE);
        }

        if (!SocialRequestFactory.get(this, mPlace.sn).supportsUploadPhoto()) {
            mChoosePicture.setVisibility(View.GONE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
        // The album factory must be set before the shared-image case below runs, since that load
        // creates its output file through getAlbumDir.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        } else {
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();
        }

        // Started with shared image data: handle it like a chosen picture, once; a recreated
        // screen gets its picture, or the load still running, back from its saved state.
        if (savedInstanceState == null && getIntent().getData() != null) {
            onActivityResult(REQUEST_CODE_CHOOSE_PICTURE, Activity.RESULT_OK, getIntent());
        }

    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // A running load is cancelled rather than carried over. Its URI is saved so
        // onRestoreInstanceState can start it again, and its dialog is closed now. A camera load
        // never sets mUri, so it is not restarted, but its file is still saved as SAVE_PICTURE.
        if (mLoadChosenTask != null && !mLoadChosenTask.getStatus().equals(Status.FINISHED)) {
            mLoadChosenTask.cancel(true);
            mProgressDialog.dismiss();
            outState.putBoolean(SAVE_LOADING_CHOSEN, true);
            outState.putString(SAVE_LOADING_URI, mLoadChosenTask.mUri);
        }

        // mFriends may be null here, and then restores as null.
        outState.putString(SAVE_MESSAGE, mEtCheckinMessage.getText().toString());

        if (mPhoto != null) {
            outState.putString(SAVE_PICTURE, mPhoto.getAbsolutePath());
        }

        outState.putSerializable(SAVE_PLACE, mPlace);
        outState.putSerializable(SAVE_FRIENDS, (Serializable) mFriends);

        super.onSaveInstanceState(outState);
    }

    /**
     * Restores message, photo file, place and friends; any exception while doing so is swallowed,
     * and the fields not yet reached keep their onCreate values.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        try {

            String message = savedInstanceState.getString(SAVE_MESSAGE);
            if (message != null) {
                mEtCheckinMessage.setText(message);
                if (message.length() > 0) {
                    mClearMessage.setVisibility(View.VISIBLE);
                }
            }

            // Only the path is restored here; the picture is drawn later by updatePhoto from
            // onPostCreate.
            String photo = savedInstanceState.getString(SAVE_PICTURE);
            if (photo != null) {
                mPhoto = new File(photo);
            }


            mPlace = (Place) savedInstanceState.getSerializable(SAVE_PLACE);
            TextView title = (TextView) findViewById(R.id.textViewPlaceTitle);
            title.setText(mPlace != null ? mPlace.cn : "Place title");

            mFriends = (List<Person>) savedInstanceState.getSerializable(SAVE_FRIENDS);
            updateFriends();


        } catch (Exception ignore) {}

        // Restarts the interrupted load. The target size is measured again from the URI, and the
        // task gets no existing file, so it writes the picture to a fresh file in the album
        // directory.
        if (savedInstanceState != null && savedInstanceState.getBoolean(SAVE_LOADING_CHOSEN, false)) {

            String uri = savedInstanceState.getString(SAVE_LOADING_URI);
            if (uri != null) {

                Intent i = new Intent();
                i.setData(Uri.parse(savedInstanceState.getString(SAVE_LOADING_URI)));

                if (uri != null && i != null && i.getData() != null) {
                    int[] dims = getImageDimensions(i.getData());

                    // mUri is set before execute so that another recreation before the load ends
                    // can save it again; doInBackground later overwrites it with the same data
                    // string.
                    mLoadChosenTask = new LoadChosePicTask(dims, null);
                    mLoadChosenTask.mUri = uri;
                    mLoadChosenTask.execute(i);
                }
            }
        }

        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Opens the friend picker for the place's network and passes the current selection as
     * extra_selected.
     */
    private OnClickListener onWhoIsWithYouListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent i = new Intent(CheckinAtPlaceActivity.this, PickFriendsActivity.class);
            i.putExtra("EXTRA_SOCIAL_NETWORK", mPlace.sn);
            if (mFriends != null) {
                i.putExtra("extra_selected", new LinkedList<Person>(mFriends));
            }
            // The picker gets a copy; the friends stay tagged until a picked result replaces them.
            startActivityForResult(i, REQUEST_CODE_PICK_FRIENDS);

        }
    };

    /**
     * Publishes the message, place, friends and mPhotoPath. For facebook the call runs on a new
     * thread; for other networks it runs on the main thread. The analytics event is sent at once
     * and records only whether a photo was attached, not whether publishing worked.
     */
    private OnClickListener onCheckinListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            final String message = mEtCheckinMessage.getText().toString();
            final SocialRequest request = SocialRequestFactory.get(CheckinAtPlaceActivity.this, mPlace.sn);
            if (mPlace.sn != null && mPlace.sn.equals("facebook")) {

                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        request.publishStory(message, mPlace, mFriends, mPhotoPath);
                        
                    }
                }).start();
                
                
            } else {
                request.publishStory(message, mPlace, mFriends, mPhotoPath);
            }
            AnalyticsUtils.sendEvent("Perform checkin", mPlace.sn,
                                     mPhotoPath != null ? " with foto" : " without photo", null);
        }
    };

    /**
     * The index given to the inner listener is the item position: 0 starts the camera and 1 starts
     * the picker.
     */
    private OnClickListener onChoosePicListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            new AlertDialog.Builder(CheckinAtPlaceActivity.this).setItems(
                new String[] {getString(R.string.take_a_picture), getString(R.string.choose_a_picture)}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            takePicture();
                            break;

                        case 1:
                            choosePicture();
                            break;

                        default:
                            break;
                        }
                    }
                }).create().show();
        }
    };

    private AlbumStorageDirFactory mAlbumStorageDirFactory = null;

    /**
     * Any app offering images can answer; its result reaches onPictureResult through
     * onActivityResult.
     */
    private void choosePicture() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, REQUEST_CODE_CHOOSE_PICTURE);
    }

    /**
     * The output file is created first so the camera writes into it. If creating it fails, the
     * camera still starts without EXTRA_OUTPUT and mPhoto is null, so onTookPictureResult ignores
     * whatever comes back.
     */
    private void takePicture() {
        Intent i = new Intent();
        try {
            mPhoto = setUpPhotoFile(true);
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhoto));
        } catch (IOException e) {
            e.printStackTrace();
            mPhoto = null;
        }
        i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(i, REQUEST_CODE_TAKE_PICTURE);
    }

    /**
     * The toolbar's home button closes the screen; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;

        }

        return result;

    }

    /**
     * Only RESULT_OK results are handled, and every OK result, whatever its code, is also passed
     * on to the facebook request. onCreate calls this too, with the launch intent, to treat shared
     * image data as a chosen picture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
            case REQUEST_CODE_CHOOSE_PICTURE:
                onPictureResult(resultCode, data);
                break;
            case REQUEST_CODE_TAKE_PICTURE:
                onTookPictureResult(resultCode, data);
                break;

            case REQUEST_CODE_PICK_FRIENDS:
                onFriendsPicked(resultCode, data);
                break;

            default:
                break;
            }

            SocialRequestFactory.get(this, "facebook").onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The previous list is cleared before it is replaced. The picker received a copy, so clearing
     * touches only this screen's list. The new list comes from EXTRA_PICKED_FRIENDS and may be
     * null, which updateFriends treats as nobody tagged.
     */
    private void onFriendsPicked(int resultCode, Intent data) {

        if (mFriends != null) {
            mFriends.clear();
        }
        mFriends = (List<Person>) data.getSerializableExtra("EXTRA_PICKED_FRIENDS");
        updateFriends();

    }

    /**
     * Rebuilds every chip from scratch on each call, so it serves both after picking and after
     * each removal. Each chip's listener captures its Person and fades the chip out before
     * removing that person.
     */
    private void updateFriends() {
        if (mFriends != null && mFriends.size() > 0) {
            mWhoIsWithYouDivider.setVisibility(View.VISIBLE);
            mWhoIsWithYouFaces.setVisibility(View.VISIBLE);

            mWhoIsWithYouFaces.removeAllViews();

            for (final Person friend : mFriends) {

                View v = LayoutInflater.from(this).inflate(R.layout.checkin_at_place_face, mWhoIsWithYouFaces, false);

                TextView tvName = (TextView) v.findViewById(R.id.checkin_at_place_face_name);
                tvName.setText(friend.cn);

                mWhoIsWithYouFaces.addViews(v);

                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View v) {


                        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "alpha", 1.0f, 0.0f);
                        anim.addListener(new AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Removal uses Person equality, then every chip is rebuilt. A second
                                // tap's end finds the list already gone with the last friend.
                                if (mFriends != null) {
                                    mFriends.remove(friend);
                                }
                                updateFriends();

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }
                        });
                        anim.start();


                    }
                });

            }


        } else {
            // An empty list becomes null here, so later code and the saved state see null for no
            // friends.
            mWhoIsWithYouDivider.setVisibility(View.GONE);
            mWhoIsWithYouFaces.setVisibility(View.GONE);
            mFriends = null;

        }
    }

    /**
     * Measures the image first; if opening it throws, a toast is shown and nothing loads. The
     * measured size can be null when the URI is not found; the task resizes only when both sides
     * are positive.
     */
    private void onPictureResult(int resultCode, Intent data) {


        if (data != null && data.getData() != null) {
            int[] dims;
            try {
                dims = getImageDimensions(data.getData());
            } catch (Exception e) {
                Toast.makeText(this, "Failed to load image. Please choose a different image source.", Toast.LENGTH_LONG).show();
                return;
            }

            RequestCreator requestCreator = Picasso.with(this).load(data.getData());
            if (dims != null && dims.length == 2 && dims[0] > 0 && dims[1] > 0) {
                requestCreator.resize(dims[0], dims[1]);
            }

            mLoadChosenTask = new LoadChosePicTask(dims, null);
            mLoadChosenTask.execute(data);

        }

    }

    /**
     * Produces the JPEG file for the attached picture. Without an existing file it reads the
     * intent's URI and writes a new album file. With one, as after the camera, it rereads that
     * file, overwrites it with the resized copy and asks the media scanner to index it.
     */
    class LoadChosePicTask extends AsyncTask<Intent, Void, File> {


        private int mWidth;

        private int mHeight;

        /**
         * The camera's output file, or null for a picked image.
         */
        private File mExistingPhoto;

        /**
         * Data string of the picked URI, read by onSaveInstanceState to resume the load; it stays
         * null for camera loads.
         */
        public String mUri;

        public LoadChosePicTask(int[] dims, File existingPhoto) {

            if (dims != null && dims.length == 2) {
                mWidth = dims[0];
                mHeight = dims[1];
            }

            mExistingPhoto = existingPhoto;

        }

        /**
         * Runs on the main thread before the load, so the dialog is up before doInBackground
         * starts.
         */
        @Override
        protected void onPreExecute() {

            mProgressDialog = ProgressDialog.show(CheckinAtPlaceActivity.this, null,
                                                  getString(R.string.loading_and_converting_picture_));

        }

        @Override
        protected File doInBackground(Intent... params) {
            OutputStream fos = null;
            File file = null;
            try {
                if (mExistingPhoto == null) {
                    // createImageFile also assigns mPhoto to this new, still empty file from the
                    // background thread, before the bitmap is written.
                    file = createImageFile(false);
                    Intent data = params[0];
                    mUri = data.getDataString();
                } else {
                    file = mExistingPhoto;
                }


                Picasso picasso = Picasso.with(CheckinAtPlaceActivity.this);

                RequestCreator req;
                if (mExistingPhoto == null) {
                    req = picasso.load(params[0].getData());
                } else {
                    req = picasso.load(mExistingPhoto);

                }

                if (mWidth > 0 && mHeight > 0) {
                    req.resize(mWidth, mHeight);
                }

                // Picasso's get() loads synchronously, which is why it runs in doInBackground; it
                // throws IOException on failure, and the catch turns that into a null result.
                Bitmap bitmap = req.get();


                // The stream is opened only for a bitmap, so a camera file is not emptied. A null
                // bitmap returns null, which makes onPostExecute show the error toast.
                if (bitmap != null) {
                    fos = new BufferedOutputStream(new FileOutputStream(file));
                    // Quality 100 is the highest JPEG setting; the pixel size has already been
                    // limited by the resize.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } else {
                    file = null;
                }
                // The scanner is told about the camera file even when this load failed, as long as
                // the file exists.
                if (mExistingPhoto != null && mExistingPhoto.exists()) {
                    galleryAddPic(mExistingPhoto);
                }
            } catch (IOException e) {
                file = null;
                e.printStackTrace();

            } catch (Exception e) {
                file = null;
                e.printStackTrace();
            } finally {
                // Closing flushes the buffered stream before the file is returned; closeQuietly
                // also accepts the null left when no bitmap was written.
                IOUtils.closeQuietly(fos);
            }

            return file;
        }

        /**
         * Both cancellation callbacks close the progress dialog, so it disappears whichever one
         * the platform version calls.
         */
        @Override
        protected void onCancelled() {
            System.out.println("Got on cancelled");
            mProgressDialog.dismiss();

            super.onCancelled();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected void onCancelled(File result) {
            System.out.println("Got on cancelled result");
            mProgressDialog.dismiss();
            super.onCancelled(result);
        }

        /**
         * Runs on the main thread. A file becomes mPhoto and is drawn by updatePhoto, which then
         * sets mPhotoPath; null means the load failed.
         */
        @Override
        protected void onPostExecute(File result) {
            mProgressDialog.dismiss();

            if (result == null) {
                Toast.makeText(CheckinAtPlaceActivity.this, R.string.error_loading_image_fetry_or_choose_another_image_,
                               Toast.LENGTH_LONG).show();
            } else {
                mPhoto = result;
                updatePhoto();
            }
        }
    }


    /**
     * mPhoto is the file passed as EXTRA_OUTPUT in takePicture. A non-empty file can be published
     * at once; a task then shrinks it in place so its longer side is 900 px.
     */
    private void onTookPictureResult(int resultCode, Intent data) {

        if (mPhoto != null) {

            if (mPhoto.exists()) {
                long size = FileUtils.sizeOf(mPhoto);
                if (size > 0) {
                    mPhotoPath = mPhoto;
                }
            }
            int[] dims = getImageDimensions(mPhoto);

            mLoadChosenTask = new LoadChosePicTask(dims, mPhoto);
            mLoadChosenTask.execute(data);

        } else {
            mPhoto = null;
        }

    }

    /**
     * Draws mPhoto as a center-cropped square of mPhotoSize, or the placeholder icon when there is
     * none or it fails to load. mPhotoPath is set only in the success callback, so a file that
     * cannot be decoded is not published from here. The close listener is attached again on each
     * call and clears both files before redrawing.
     */
    private void updatePhoto() {

        final View close = findViewById(R.id.checkinPictureClose);

        if (mPhoto != null) {

            Picasso.with(this).load(mPhoto).resize(mPhotoSize, mPhotoSize).centerCrop().into(mIvCheckinPicture, new Callback() {
                @Override
                public void onSuccess() {

                    mPhotoPath = mPhoto;
                    close.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    Picasso.with(CheckinAtPlaceActivity.this).load(R.drawable.ic_ac_content_picture).into(mIvCheckinPicture);
                    close.setVisibility(View.GONE);
                }
            });

        } else {
            Picasso.with(this).load(R.drawable.ic_ac_content_picture).into(mIvCheckinPicture);
            close.setVisibility(View.GONE);
        }

        close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mPhotoPath = null;
                mPhoto = null;
                updatePhoto();

            }
        });

    }

    /**
     * Returns the app-named album directory on mounted external storage and creates it when
     * needed. mkdirs also returns false when the directory already exists, so only a directory
     * still missing afterwards gives null. Unmounted storage gives null too.
     */
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getString(R.string.app_name));

            if (storageDir != null) {
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d("CameraSample", "failed to create directory");
                        return null;
                    }
                }
            }

        } else {
            Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    /**
     * The name is the prefix, a yyyyMMdd_HHmmss timestamp and an underscore, with pic_ in front
     * for camera shots. With a null album directory, createTempFile falls back to the system
     * temporary directory. The new file also becomes mPhoto.
     */
    private File createImageFile(boolean tookPhoto) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        if (tookPhoto) {
            imageFileName = "pic_" + imageFileName;
        }
        File image = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, getAlbumDir());
        mPhoto = image;
        return image;
    }

    /**
     * Creates the camera's output file; createImageFile has already set mPhoto to it.
     */
    private File setUpPhotoFile(boolean tookPic) throws IOException {

        File f = createImageFile(tookPic);
        mPhoto = f;

        return f;
    }

    /**
     * Broadcasts a media scan request for the file so gallery apps can list it.
     */
    private void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * True when at least one default-category activity can handle a plain intent with this action.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Screen tracking clears the screen name while paused and sets it again on resume.
     */
    @Override
    protected void onPause() {

        AnalyticsUtils.sendScreenView(null);

        super.onPause();
    }

    @Override
    protected void onResume() {
        AnalyticsUtils.sendScreenView("Check-in at a place screen");

        super.onResume();
    }

    /**
     * The file is turned into a file URI, which the content resolver in the other overload opens
     * like a content URI.
     */
    private int[] getImageDimensions(File photo) {
        return getImageDimensions(Uri.fromFile(photo));
    }


    /**
     * Reads only the image bounds, without decoding pixels, and returns {width, height} scaled so
     * the longer side is 900 px. Example: 3000 x 2000 gives factor 0.3 and 900 x 600, and a 600 x
     * 400 image is scaled up by 1.5 to the same 900 x 600. The int cast truncates, so 1000 x 333
     * gives 900 x 299. Null is returned when opening throws FileNotFoundException; other
     * exceptions reach the caller.
     */
    private int[] getImageDimensions(Uri uri) {
        BitmapFactory.Options options = new Options();
        options.inJustDecodeBounds = true;

        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
            System.out.println("Decoded w: " + imageWidth + ", h: " + imageHeight);

            int targetWidth, targetHeight;

            // Scale so that the longer side becomes 900 px
            int size = Math.max(imageWidth, imageHeight);
            float maxAllowed = 900;

            float scaleFactor = maxAllowed / size;

            targetWidth = (int) (imageWidth * scaleFactor);
            targetHeight = (int) (imageHeight * scaleFactor);
            System.out.println("Scaled w: " + targetWidth + ", h: " + targetHeight);

            return new int[] {targetWidth, targetHeight};

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }

        return null;

    }

}
