/*
 * Hosts the invite steps as fragments in one container; each fragment reports back through a
 * listener interface this activity implements. The activity keeps the chosen source, subject and
 * message across steps and configuration changes. Sending counts the results still pending and
 * whether any failed, shows one toast when the last arrives, and closes only when every invite
 * went through.
 */
package com.obvelin.facesin.invite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.social.LinkedInRequest;

import java.util.Collection;

/**
 * Invites friends in three steps: the source (InviteSourceFragment), the subject and message
 * (InviteTextFragment), then, for LinkedIn and the contact book, the people (InviteContactsFragment).
 * LinkedIn contacts get LinkedIn messages, address book contacts an e-mail; "share" hands the text
 * to another app.
 */
public class InviteActivity extends ActionBarActivity implements OnInviteSourceListener, OnTextChosenListener,
		OnContactsSelectListener, FacesInHttpClient.OnInviteSentListener {

	/**
	 * Indexes into the source list; any index other than these two goes through the contact picker
	 * and the e-mail invite path.
	 */
	private static final int SOURCE_LINKEDIN = 0;
	private static final int SOURCE_SHARE = 2;

	private int mSource;
	private String mSubject;
	private String mMessage;
	/**
	 * Results still expected before the final toast; counted down in onInviteSent.
	 */
	private int mPendingInvites;
	/**
	 * Becomes true on the first failed result and stays true for the rest of the batch.
	 */
	private boolean mInviteFailed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_host);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Only a fresh start adds the first step; after recreation the fragment manager restores
		// the shown fragment and back stack itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new InviteSourceFragment()).commit();
		} else {
			mSource = savedInstanceState.getInt("source");
			mSubject = savedInstanceState.getString("subject");
			mMessage = savedInstanceState.getString("message");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("source", mSource);
		outState.putString("subject", mSubject);
		outState.putString("message", mMessage);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showStep(Fragment fragment) {
		// Adding to the back stack lets Back return to the previous step.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
	}

	@Override
	public void onSourceSelected(int listIndex) {
		mSource = listIndex;
		showStep(new InviteTextFragment());
	}

	@Override
	public void onTextChosen(String subject, String message) {
		mSubject = subject;
		mMessage = message;
		if (mSource == SOURCE_SHARE) {
			Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, message);
			startActivity(Intent.createChooser(i, getString(R.string.share_using)));
			// The activity closes right after starting the chooser; the chosen app does the
			// sending.
			finish();
		} else {
			showStep(InviteContactsFragment.newInstance(mSource));
		}
	}

	@Override
	public void onContactsSelected(Collection<String> contacts) {
		mInviteFailed = false;
		if (mSource == SOURCE_LINKEDIN) {
			// LinkedIn sends one message, and reports once, per contact.
			mPendingInvites = contacts.size();
			new LinkedInRequest(this).sendInviteWithoutPrompt(contacts, mSubject, mMessage, new LinkedInRequest.OnInviteSentListener() {
				@Override
				public void onInviteSent(boolean success, String error) {
					InviteActivity.this.onInviteSent(success);
				}
			});
		} else {
			// One call covers all addresses, so exactly one result is expected.
			mPendingInvites = 1;
			FacesInHttpClient.sendEmailInvites(this, contacts, mSubject, mMessage, this);
		}
	}

	@Override
	public void onInviteSent(boolean result) {
		// E.g. with 3 LinkedIn contacts and the second failing, the third result brings the count
		// to 0 and shows the error toast.
		mInviteFailed |= !result;
		if (--mPendingInvites == 0) {
			Toast.makeText(this, mInviteFailed ? R.string.error_sending_invitation_ : R.string.invitation_sent_, Toast.LENGTH_SHORT).show();
			// On failure the activity stays open on the contact list, so the user can send again.
			if (!mInviteFailed) {
				finish();
			}
		}
	}
}
