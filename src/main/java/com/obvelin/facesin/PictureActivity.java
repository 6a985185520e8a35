/*
 * Shows one person's story event as either a zoomable photo or a map. onCreate reads a serialized
 * Person from the intent and finishes if it is missing. It then fills the toolbar title, subtitle
 * and description, and starts a worker thread that turns the person's photo into a round toolbar
 * icon. If the event has a photo and the force-map extra is not true, the map is hidden and
 * Picasso loads the photo. Otherwise the map is shown, either centered on the place with one
 * marker or, through addGeonamesMarkers, framed around both the saved location and the place.
 * Worker threads fetch face bitmaps and hand UI changes back through mHandler, and drawPicOnMarker
 * reuses its bitmap fields across calls.
 */
package com.obvelin.facesin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.StoryEvent;

import java.io.File;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PictureActivity extends ActionBarActivity {

    /**
     * Created only in the load-success callback, so it wraps an image view that already holds the
     * loaded picture.
     */
    private PhotoViewAttacher mAttacher;
    /**
     * Created in onCreate on the main thread, so the worker threads use it to run view and map
     * changes on that thread.
     */
    protected Handler mHandler;
    /**
     * The value read under this key is cast to Person, not StoryEvent; the event shown is that
     * person's storyevent field.
     */
    public static final String EXTRA_STORYEVENT = "PICTURE_EVENT";
    /**
     * Read as a Boolean; true shows the map even when the event has a photo, while absent or false
     * leaves the photo preferred.
     */
    public static final String EXTRA_FORCE_MAP = "EXTRA_FORCE_MAP";
    /**
     * Map type int, defaulting to MAP_TYPE_NORMAL, which also selects the camera zoom, bearing and
     * tilt for the single-place view.
     */
    public static final String EXTRA_MAP_TYPE = "EXTRA_MAP_TYPE";
    private StoryEvent event;
    private Person personEvent;
    private GoogleMap mMap;
    /**
     * Last saved device location; when present it is the second point framed by
     * addGeonamesMarkers.
     */
    private LatLng lastLocation;
    /**
     * Built once on the first addGeonamesMarkers call; their icons are set later from a worker
     * thread, before the markers are added.
     */
    private MarkerOptions mMarkerMe, mMarkerPerson;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // The toolbar home/up button closes this screen instead of navigating elsewhere.
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);

        mHandler = new Handler();

        final ImageView contentView = (ImageView) findViewById(R.id.picture);
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        final Boolean mForceMap = (Boolean) getIntent().getSerializableExtra(EXTRA_FORCE_MAP);
        final int mMapType = getIntent().getIntExtra(EXTRA_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);

        personEvent = (Person) getIntent().getSerializableExtra(EXTRA_STORYEVENT);
        // Returning right after finish keeps the rest of onCreate from dereferencing a null
        // person.
        if (personEvent == null) {
            finish();
            return;
        }

        loadPersonIcon();

        event = personEvent.storyevent;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(personEvent.cn);
        }

        TextView tvDesc = (TextView) findViewById(R.id.imageDescription);
        if (event.msg != null) {
            tvDesc.setText(event.msg);
        } else {
            tvDesc.setVisibility(View.GONE);
        }

        // The subtitle is set only when the place has a name; the place object itself is
        // dereferenced without a null check.
        if (event.place.cn != null && ab != null) {
            ab.setSubtitle(event.place.cn + ", " + StringUtils.getTimeAgo(event.ts));
        }

        // Both outcomes hide the spinner, but the pinch-zoom attacher is added only on success,
        // once the image view has real content.
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                findViewById(R.id.progressBarPicture).setVisibility(View.GONE);
                mAttacher = new PhotoViewAttacher(contentView);
                mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            @Override
            public void onError() {
                findViewById(R.id.progressBarPicture).setVisibility(View.GONE);
            }
        };

        if (event.photo != null && (mForceMap == null || !mForceMap.booleanValue())) {
            mapFragment.getView().setVisibility(View.GONE);

            if (!event.photo.contains("http:") && !event.photo.contains("https:")) {
                Picasso.with(this).load(new File(event.photo)).placeholder(R.drawable.trans).into(contentView, callback);
            } else {
                Picasso.with(this).load(event.photo).placeholder(R.drawable.trans).into(contentView, callback);

            }

        } else {
            contentView.setVisibility(View.GONE);

            mMap = mapFragment.getMap();
            mMap.setMapType(mMapType);

            lastLocation = LocationService.getLastSavedLocation();

            // Without a saved location there is nothing to frame together with the place
            if (lastLocation == null || (!"geonames".equals(event.place.sn) && event.place.radius <= 0)) {
                // Single-place view, chosen when no location is saved, or when the place source is
                // not "geonames" and its radius is zero or less. For example, a non-geonames place
                // with radius 0 gets this view even with a saved location. Normal maps use zoom
                // 13, bearing 30 and tilt 60, while other types use zoom 17, flat and facing
                // north.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(event.place.lat, event.place.lon))
                        .zoom(mMapType == GoogleMap.MAP_TYPE_NORMAL ? 13 : 17)
                        .bearing(mMapType == GoogleMap.MAP_TYPE_NORMAL ? 30 : 0)
                        .tilt(mMapType == GoogleMap.MAP_TYPE_NORMAL ? 60 : 0)
                        .build();

                mMap.addMarker(new MarkerOptions().position(new LatLng(event.place.lat, event.place.lon)));
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            } else {
                // Reached only with a saved location and either a geonames place or a positive
                // radius, so both points can be framed together.
                addGeonamesMarkers();
            }
        }
    }

    /**
     * Frames the saved location and the place, then fetches both faces off the main thread and
     * adds the two markers back on it. An IllegalStateException thrown while framing makes the
     * method call itself again 100 ms later, repeating until no exception occurs.
     */
    private void addGeonamesMarkers() {
        try {
            // Only checking mMarkerMe is enough because both options are built together, so
            // retries reuse the same two objects.
            if (mMarkerMe == null) {
                mMarkerPerson = new MarkerOptions()
                        .position(new LatLng(event.place.lat, event.place.lon))
                        .snippet(event.place.cn)
                        .title(personEvent.cn);

                mMarkerMe = new MarkerOptions()
                        .position(lastLocation)
                        .title(FacesInHttpClient.getMePerson().cn);
            }

            //Constroi o boundary map
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // The bounds grow to cover exactly these two points, the saved location and the event
            // place.
            builder.include(lastLocation);
            builder.include(new LatLng(event.place.lat, event.place.lon));

            //Faz o map zoom no mesmo
            int padding = getResources().getDimensionPixelSize(R.dimen.dp64); // offset from edges of the map in pixels
            // The dp64 padding keeps both markers away from the map edges after the camera moves.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            mMap.animateCamera(cu);

            //Carrega os ícones da person e minha. Coloca as marcações
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap b;
                    BitmapDescriptor mBitmapDescriptor;
                    // Both faces are cropped to this same square, which drawPicOnMarker relies on
                    // when it sizes src from the first face only.
                    int mFaceSize = App.CONTEXT.getResources().getDimensionPixelSize(R.dimen.dp48);
                    String mePhoto = FacesInHttpClient.getMePerson().photo;
                    try {
                        // Picasso's get blocks until the image arrives, which is why this runs on
                        // a worker thread; an IOException leaves this marker with the default
                        // icon.
                        b = Picasso.with(PictureActivity.this).load(mePhoto).resize(mFaceSize,mFaceSize).centerCrop().get();
                        if (b!=null){
                            mBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(drawPicOnMarker(b));
                            mMarkerMe.icon(mBitmapDescriptor);
                        }
                    } catch (IOException e) {
                    }

                    try {
                        // Same fetch for the other person's face; a failure here does not affect
                        // the icon already set for the current user.
                        b = Picasso.with(PictureActivity.this).load(personEvent.photo).resize(mFaceSize,mFaceSize).centerCrop().get();
                        if (b!=null){
                            mBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(drawPicOnMarker(b));
                            mMarkerPerson.icon(mBitmapDescriptor);
                        }
                    } catch (IOException e) {
                    }

                    //Coloca os marcadores
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs only after both fetches have finished or failed, so each marker
                            // carries either its face icon or the default one.
                            mMap.addMarker(mMarkerPerson);
                            mMap.addMarker(mMarkerMe);
                        }
                    });
                }
            }).start();

        }catch (IllegalStateException e){
            // Retry path, posted through the handler so the next attempt runs on the main thread.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addGeonamesMarkers();
                }
            },100);
        }
    }


    // Kept between calls; the marker frame is drawn only on the first call
    private Bitmap marker = null;
    /**
     * Shared drawing target; each call paints a new face over the previous one here, which is why
     * a copy is returned.
     */
    private Bitmap output = null;
    private Canvas c = null;
    /**
     * Fixed from the first pic's size and never updated later.
     */
    private Rect src;
    /**
     * Square inset inside the marker, sized from the marker width on both axes.
     */
    private RectF dst;

    /**
     * Draws the circle-cropped pic inside the marker frame. Every call draws into the same output
     * bitmap and returns a copy of it, and any exception returns null. src is sized from the first
     * pic only, which holds because both faces are resized to the same square.
     */
    public Bitmap drawPicOnMarker(Bitmap pic){
        try {
            // First-call setup: decodes the frame, creates the output bitmap, draws the frame once
            // and fixes src and dst.
            if (marker == null) {
                marker = BitmapFactory.decodeResource(getResources(), R.drawable.marker_two);

                output = Bitmap.createBitmap(marker.getWidth(), marker.getHeight(),
                        Bitmap.Config.ARGB_8888);

                if (c == null) {
                    c = new Canvas();
                }
                c.setBitmap(output);
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                c.drawBitmap(marker, 0, 0, null);

                // Face width is 90% of the marker width, with the rest split evenly into margins.
                // For a 100 px marker, picWidth is 90, margin is 5, and dst is (5,5,95,95).
                int picWidth = (int) (marker.getWidth() * 0.90f);
                int margin = (int) ((marker.getWidth() - picWidth) / 2f);

                if (src == null) {
                    src = new Rect(0, 0, pic.getWidth(), pic.getHeight());
                }
                if (dst == null) {
                    dst = new RectF(margin, margin, margin + picWidth, margin + picWidth);
                }
            }
            // Circle-crops the face and scales it from src into dst, covering whatever face the
            // previous call left there.
            c.drawBitmap(CircledImageView.getCircleBitmap(pic), src, dst, null);
            // A separate immutable copy is returned so later draws into output do not change icons
            // already handed out.
            return output.copy(Bitmap.Config.ARGB_8888, false);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Downloads the person's photo at the dp48 square on a worker thread, crops it to a circle and
     * sets it as the toolbar icon on the main thread. Any exception is only printed, which leaves
     * the toolbar without an icon.
     */
    private void loadPersonIcon() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking fetch, which must stay off the main thread.
                    final Bitmap b = Picasso.with(getApplicationContext()).load(personEvent.photo).resizeDimen(R.dimen.dp48, R.dimen.dp48).get();
                    final Drawable d = new BitmapDrawable(CircledImageView.getCircleBitmap(b));

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The action bar is looked up again on the main thread, where view
                            // changes are made.
                            ActionBar ab = getSupportActionBar();

                            if (ab != null) {
                                ab.setIcon(d);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports a null screen name when leaving, pairing with the named report in onResume.
        AnalyticsUtils.sendScreenView(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.sendScreenView("Fullscreen Picture/Map screen");

        // The translucent-status flag exists only from KitKat on, so it is cleared only on those
        // versions.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
