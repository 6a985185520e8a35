/*
 * The test walks the first run: from the launcher's welcome screen, through a Facebook login, to
 * the faces on the main screen at a fixed location. It then compares the tracker hits sent during
 * that run, and the first Crashlytics log line, with the expected ones. hits() turns each hit into
 * one comparable line. The count taken before the run keeps hits from earlier tests out of the
 * comparison.
 */
package com.obvelin.facesin;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Analytics and crash reporting, read back from their stand-ins (the tracker's hits, Crashlytics' log). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AnalyticsTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** What the app's tracker was sent, each hit as its type and its fields in the order the stand-in names them. */
    private static List<String> hits() {
        List<String> out = new ArrayList<>();
        for (Map<String, String> hit : GoogleAnalytics.getInstance(App.CONTEXT).newTracker(App.CONTEXT.getString(R.string.ga_trackingId)).getSentHits()) {
            // Each line holds the hit type and screen name, then each present field joined by " |
            // ". For example, a social hit with screen "Welcome Connect Screen", network
            // "facebook" and action "login" reads "social Welcome Connect Screen | facebook |
            // login".
            String line = hit.get("&t") + " " + hit.get("&cd");
            for (String field : new String[]{"&ec", "&ea", "&sn", "&sa"}) if (hit.containsKey(field)) line += " | " + hit.get(field);
            out.add(line);
        }
        return out;
    }

    @Test
    public void aScreenAndALoginReachTheTrackerAndTheCrashLog() throws Exception {
        int before = hits().size(); // the tracker lives as long as the test JVM
        Activity welcome = StartTest.launcher();
        Screen.logIn(welcome, "Facebook");
        welcome.findViewById(R.id.next).performClick();
        final Activity main = Screen.follow(welcome);
        Screen.locate(38.7107, -9.1424);
        Screen.waitFor("the faces", () -> Screen.text(main).contains("Bruno Costa"));

        // Only the hits sent after the earlier count, in the order they were sent.
        List<String> hits = hits().subList(before, hits().size());
        assertEquals(5, hits.size());
        assertEquals("screenview Welcome Connect Screen", hits.get(0));
        assertEquals("event Welcome Connect Screen | Login click | Facebook", hits.get(1));
        // Only the start is compared, because the rest of this event's line is not fixed by the
        // test.
        assertTrue(hits.get(2), hits.get(2).startsWith("event Welcome Connect Screen | Log in completed | facebook "));
        assertEquals("social Welcome Connect Screen | facebook | login", hits.get(3));
        assertEquals("screenview Faces Screen", hits.get(4));
        assertEquals("Login completed", ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
    }
}
