/*
 * Runs under Robolectric on a fixed 360 by 640 dp screen, with Screen.prepare before each test.
 * The test opens NotificationAdsActivity with the view intent and URI that the ad notification
 * carries. It then checks the screen's visible text and that the activity did not finish itself on
 * that URI.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obvelin.facesin.Ubee.NotificationAdsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The ad notification's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AdScreenTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    @Test
    public void theAdScreenShowsItsLayoutForTheAdsUri() throws Exception {
        Activity ad = Screen.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("facesin://ads/notification/7"))
                .setClass(RuntimeEnvironment.getApplication(), NotificationAdsActivity.class)); // as the ad's notification does
        assertEquals("FacesIn\n", Screen.text(ad));
        // isFinishing being false shows the activity stayed open after handling the intent.
        assertFalse(ad.isFinishing());
    }
}
