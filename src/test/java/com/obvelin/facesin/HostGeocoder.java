/*
 * Replaces Geocoder's name lookup for tests with an HTTP search on geonames.example. The place
 * name and the result limit go into the query string. Each element of the returned JSON array
 * becomes an Address holding its name, optional locality, country and coordinates. When the host
 * can't be reached, openStream throws an IOException, which the caller sees as a failed lookup.
 */
package com.obvelin.facesin;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's part of the device's geocoding service, as the GPS fix is (robolectric.properties names
 * it for every run): a place name is looked up in the stand-in server's search (geonames.example),
 * which finds it among its places and towns. Without the server the lookup fails, as the service
 * does offline.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        // The name is URL-encoded so spaces and accents survive; maxResults goes through as
        // maxRows.
        URL search = new URL("http://geonames.example/search?maxRows=" + maxResults + "&q=" + URLEncoder.encode(locationName, "UTF-8"));
        List<Address> found = new ArrayList<>();
        for (JsonElement e : new JsonParser().parse(IOUtils.toString(search.openStream(), "UTF-8")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Address a = new Address(Locale.getDefault());
            a.setFeatureName(o.get("name").getAsString());
            // Locality is optional and stays unset when the result has none; the other fields are
            // required and a missing one throws.
            if (o.has("locality")) a.setLocality(o.get("locality").getAsString());
            a.setCountryName(o.get("countryName").getAsString());
            a.setLatitude(o.get("lat").getAsDouble());
            a.setLongitude(o.get("lng").getAsDouble());
            found.add(a);
        }
        return found;
    }
}
