/*
 * Tests the invite flow. The user picks a source, types a subject and message, picks contacts and
 * sends; the test then reads the server's records of what went out. Each run puts a nanoTime-based
 * subject in its messages so that records left by other runs can be filtered out. The failure case
 * routes HTTPS through an unreachable proxy for the first send only, then sends again. Share hands
 * the text to another app through a chooser intent instead of sending through the server.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.obvelin.facesin.invite.InviteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Inviting friends from the address book, LinkedIn or another app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class InviteTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** The invite screen past its first two steps: the source tapped, the subject typed, Next tapped. */
    static ListView contacts(Activity invite, int source, String subject) throws Exception {
        // The source must be tapped before the subject field and Next take effect, and Next loads
        // the contacts list.
        invite.findViewById(source).performClick();
        Screen.idle();
        ((EditText) invite.findViewById(R.id.inviteSubject)).setText(subject);
        invite.findViewById(R.id.inviteTextNext).performClick();
        Screen.idle();
        final ListView list = (ListView) invite.findViewById(android.R.id.list);
        // The list is read only after the progress view is gone, so its rows are the loaded
        // contacts.
        Screen.waitFor("the contacts", () -> invite.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        return list;
    }

    /** What the server was sent with that subject: e-mails, or LinkedIn messages. */
    static List<String> sent(String kind, String subject) throws Exception {
        List<String> out = new ArrayList<>();
        // Keeps only the records of that kind whose JSON contains the subject, so the unique
        // subject filters out other runs.
        for (JsonElement e : PushTest.records().getAsJsonArray(kind)) if (e.toString().contains(subject)) out.add(e.toString());
        return out;
    }

    @Test
    public void friendsFromTheAddressBookAndLinkedInAreInvited() throws Exception {
        ContactsTest.addressBook(new String[]{"Rita Sousa", "rita@mail.example"}, new String[]{"Tiago Reis", "tiago@mail.example", "+351912000000"});
        Activity main = Screen.mainScreen("LinkedIn");
        // nanoTime keeps the subject unique across runs, which is what sent filters on.
        String subject = "Join me " + System.nanoTime();
        for (int source : new int[]{R.id.inviteSourceContactBook, R.id.inviteSourceLinkedin}) {
            while (Shadows.shadowOf(main).getNextStartedActivity() != null) ;
            ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
            // Launches the intent that the share action just started; the drain before it makes
            // this the right one.
            final Activity invite = Screen.launch(Shadows.shadowOf(main).getNextStartedActivity());
            ListView list = contacts(invite, source, subject);
            // Both address-book entries, and the test's LinkedIn contacts, give two rows.
            assertEquals(2, list.getCount());
            list.getChildAt(0).performClick();
            list.getChildAt(1).performClick();
            invite.findViewById(R.id.inviteContactsSend).performClick();
            // The screen finishes only once the send has succeeded.
            Screen.waitFor("the invites sent", invite::isFinishing);
            assertEquals("Invitation sent.", ShadowToast.getTextOfLatestToast());
            Screen.close(invite);
        }
        List<String> mails = sent("mails", subject);
        // The address-book invite goes out as one mail to both addresses.
        assertEquals(1, mails.size());
        assertTrue(mails.get(0), mails.get(0).contains("\"from\":{\"name\":\"Ana Lima\",\"email\":\"invite@nearbyapp.example\"},"
                + "\"emails\":[\"rita@mail.example\",\"tiago@mail.example\"],\"subject\":\"" + subject + "\""));
        List<String> messages = sent("messages", subject);
        assertEquals(2, messages.size());
        // LinkedIn sends one message per contact.
        assertTrue(String.join("", messages).contains("li-bruno") && String.join("", messages).contains("li-diogo"));
    }

    @Test
    public void nextAndSendWaitForTheirInputAFailedMailKeepsTheScreenAndShareHandsTheTextOn() throws Exception {
        ContactsTest.addressBook(new String[]{"Rita Sousa", "rita@mail.example"});
        PushTest.loggedIn("LinkedIn"); // the me person signs the e-mails
        final Activity invite = Screen.launch(new Intent(App.CONTEXT, InviteActivity.class)); // as the main menu starts it
        invite.findViewById(R.id.inviteSourceContactBook).performClick();
        Screen.idle();
        View next = invite.findViewById(R.id.inviteTextNext);
        // Next stays hidden until a subject is typed.
        assertEquals(View.GONE, next.getVisibility()); // no subject yet
        ((EditText) invite.findViewById(R.id.inviteSubject)).setText("Hi");
        assertEquals(View.VISIBLE, next.getVisibility());
        invite.findViewById(R.id.inviteClearMessage).performClick();
        // Clearing hides Next again.
        assertEquals(View.GONE, next.getVisibility());
        ((EditText) invite.findViewById(R.id.inviteMessage)).setText("Come along " + System.nanoTime());
        next.performClick();
        Screen.idle();
        final ListView list = (ListView) invite.findViewById(android.R.id.list);
        Screen.waitFor("the contacts", () -> list.getCount() == 1);
        View send = invite.findViewById(R.id.inviteContactsSend);
        // Send stays disabled until at least one contact is picked.
        assertFalse(send.isEnabled());
        list.getChildAt(0).performClick();
        assertTrue(send.isEnabled());

        System.setProperty("https.proxyHost", "127.0.0.1"); // the phone is offline: nothing can be reached
        // Port 9 is the discard port, so every HTTPS call fails to connect and the send reports an
        // error.
        System.setProperty("https.proxyPort", "9");
        try {
            send.performClick();
            Screen.waitFor("the failure", () -> "Error sending the invitation.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // A failed send keeps the screen open with the picks intact, so the same tap can retry.
        assertFalse(invite.isFinishing());
        send.performClick();
        Screen.waitFor("the invite sent", invite::isFinishing);
        assertEquals("Invitation sent.", ShadowToast.getTextOfLatestToast());

        Activity share = Screen.launch(new Intent(App.CONTEXT, InviteActivity.class));
        share.findViewById(R.id.inviteSourceShare).performClick();
        Screen.idle();
        ((EditText) share.findViewById(R.id.inviteSubject)).setText("Try it");
        share.findViewById(R.id.inviteTextNext).performClick();
        // The started intent is a chooser whose EXTRA_INTENT holds the plain-text share.
        Intent text = PushTest.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals("Try it", text.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I'm using FacesIn to see which friends are nearby. Join me: http://getapp.example/download", text.getStringExtra(Intent.EXTRA_TEXT));
        // Handing the text to another app finishes the invite screen.
        assertTrue(share.isFinishing());
    }
}
