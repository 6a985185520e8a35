/*
 * Groups a person's Face entries and indexes them by sn. setupFaces has to run before snFaces is
 * read. It builds the map and writes each face's id into the default shared preferences under
 * "face-" plus its sn. The static getFaceId reads that key back and returns null when nothing was
 * stored.
 */
package com.obvelin.facesin.domain;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvelin.facesin.App;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FacesPerson {

    @SuppressWarnings("unused")
    public String id;

    @SuppressWarnings("unused")
    public Face[] faces;

    @SuppressWarnings("unused")
    public String referralurl;

    public Map<String, Face> snFaces;

    @Override
    public String toString() {
        return "Person [id=" + id + ", faces=" + Arrays.toString(faces) + "]";
    }

    public void setupFaces() {
        snFaces = new HashMap<String, Face>();
        // Faces sharing an sn overwrite each other, so the last one in the array wins in both the
        // map and preferences.
        for (Face f: faces) {
            snFaces.put(f.sn, f);
            saveFaceId(f);
        }
    }

    public static String getFaceId(String sn) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT);
        return sp.getString("face-" + sn, null);
    }

    private void saveFaceId(Face f) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).edit();
        editor.putString("face-" + f.sn, f.id);
        // commit writes synchronously, once for every face in the loop.
        editor.commit();
    }
}
