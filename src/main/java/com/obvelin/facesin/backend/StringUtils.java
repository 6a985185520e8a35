package com.obvelin.facesin.backend;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.domain.BBox;
import com.obvelin.facesin.domain.Place;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

/**
 * Text helpers: static map URLs, relative times, distances in the user's units and name lists.
 */
public class StringUtils {

    private static final String MAP_URL = "https://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=%d&size=%dx%d&maptype=%s";

    private static final int DEFAULT_ZOOM = 15;

    /**
     * A map centred on the point with a marker there. A null map type gives "roadmap".
     */
    public static String getMapUrl(double lat, double lon, int width, int height, String mapType) {
        return getMapUrl(lat, lon, width, height, mapType, DEFAULT_ZOOM, true);
    }

    public static String getMapUrl(double lat, double lon, int width, int height, String mapType, int zoom, boolean marker) {
        String url = String.format(Locale.US, MAP_URL, lat, lon, zoom, width, height, mapType != null ? mapType : "roadmap");
        return marker ? url + String.format(Locale.US, "&markers=%f,%f", lat, lon) : url;
    }

    /**
     * The place's marker carries the label (e.g. the first letter of a name). A place with a radius
     * is zoomed so that its whole area shows.
     */
    public static String getMapUrl(Place place, int width, int height, String mapType, String label) {
        int radius = Math.max(place.radius, place.r);
        int zoom = radius > 0 ? getZoom(place.lat, 2 * radius, Math.min(width, height)) : DEFAULT_ZOOM;
        return getMapUrl(place.lat, place.lon, width, height, mapType, zoom, false)
                + String.format(Locale.US, "&markers=%s%f,%f",
                TextUtils.isEmpty(label) ? "" : "label:" + label.toUpperCase(Locale.US) + "%7C", place.lat, place.lon);
    }

    /**
     * A map centred on the box, zoomed so that its diagonal fits, without a marker.
     */
    public static String getMapUrl(BBox bbox, int width, int height, String mapType) {
        float[] diagonal = new float[1];
        Location.distanceBetween(bbox.sw.lat, bbox.sw.lon, bbox.ne.lat, bbox.ne.lon, diagonal);
        double lat = (bbox.sw.lat + bbox.ne.lat) / 2;
        double lon = (bbox.sw.lon + bbox.ne.lon) / 2;
        return getMapUrl(lat, lon, width, height, mapType, getZoom(lat, diagonal[0], Math.min(width, height)), false);
    }

    /**
     * The largest zoom at which the meters fit in the pixels: at zoom 0 a pixel covers 156543.03 m
     * on the equator, half as much at each further level.
     */
    private static int getZoom(double lat, double meters, int pixels) {
        double zoom = Math.log(156543.03 * Math.cos(Math.toRadians(lat)) * pixels / meters) / Math.log(2);
        return Math.max(0, Math.min(21, (int) zoom));
    }

    /**
     * ts is in seconds since the epoch, e.g. "5 minutes ago".
     */
    public static String getTimeAgo(long ts) {
        return DateUtils.getRelativeTimeSpanString(ts * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Takes a Facebook time such as "2015-03-11T10:20:30+0000"; any other text is returned as is.
     */
    public static String getTimeAgo(String createdTime) {
        try {
            return getTimeAgo(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(createdTime).getTime() / 1000);
        } catch (ParseException e) {
            return createdTime;
        }
    }

    /**
     * The time of day of ts (seconds), in the user's 12 or 24 hour format.
     */
    public static String getTime(long ts, Context context) {
        return DateFormat.getTimeFormat(context).format(new Date(ts * 1000));
    }

    /**
     * Whole calendar days between the two dates, in either order.
     */
    public static long daysDiff(Date d1, Date d2) {
        TimeZone tz = TimeZone.getDefault();
        long day1 = TimeUnit.MILLISECONDS.toDays(d1.getTime() + tz.getOffset(d1.getTime()));
        long day2 = TimeUnit.MILLISECONDS.toDays(d2.getTime() + tz.getOffset(d2.getTime()));
        return Math.abs(day2 - day1);
    }

    /**
     * The "metric-system" preference holds "1" for miles; anything else means kilometers.
     */
    public static boolean useKms() {
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getString("metric-system", "0")) != 1;
    }

    /**
     * Distance from the user's location to the point.
     */
    public static String getDistance(double lat, double lon) {
        return getDistance(FacesInHttpClient.getDistanceInMeters(lat, lon));
    }

    /**
     * Meters as "350 m" / "2.4 km", or "900 ft" / "1.5 mi" when the user chose miles.
     */
    public static String getDistance(int meters) {
        if (useKms()) {
            return meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000d);
        }
        double miles = meters * 0.0006213709999975145;
        return miles < 0.2 ? (int) (meters * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", miles);
    }

    /**
     * "A", "A and B", "A, B and C": the items' own text, joined with the localized "and".
     */
    public static String joinWithAnd(Object[] items) {
        String text = "";
        for (int i = 0; i < items.length; i++) {
            text += (i == 0 ? "" : i == items.length - 1 ? " " + App.CONTEXT.getString(R.string.and) + " " : ", ") + items[i];
        }
        return text;
    }

    /**
     * Signature of the e-mail endpoint: the time in seconds, "-", and the MD5 (hex) of the app id
     * followed by that time.
     */
    public static String getNewSig() {
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        return ts + "-" + ByteString.encodeUtf8(App.CONTEXT.getString(R.string.facesInAppId) + ts).md5().hex();
    }
}
