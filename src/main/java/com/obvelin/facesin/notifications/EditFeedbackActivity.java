/*
 * Activity that lets the user edit a prefilled subject and message from a notification's edit
 * action and send them as "editfeedback" feedback. It reads the action and notification as
 * serializable extras and prefills only on first creation. It cancels the originating notification
 * by its id hash and collapses system dialogs. Two text watchers show each clear button only while
 * its field has text. Both the on-screen button and the menu item send through sendMessage, which
 * validates before finishing.
 */
package com.obvelin.facesin.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.jobs.SendFeedbackJob;

public class EditFeedbackActivity extends Activity {
	public static final String EXTRA_EDIT_ACTION = "EXTRA_EDIT_ACTION";
	public static final String EXTRA_NOTIF = "EXTRA_NOTIF";

	/**
	 * Set from the intent in onCreate. It is read unconditionally there, so the launching intent
	 * must carry EXTRA_EDIT_ACTION.
	 */
	private NotificationAction mEditAction;
	/**
	 * May be null; then no notification is cancelled and the feedback carries no id.
	 */
	private GenericNotification mNotification;

	private EditText mEtSubject;
	private EditText mEtMessage;

	private View mClearMessage;
	private View mClearSubject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditAction = (NotificationAction) getIntent().getSerializableExtra(EXTRA_EDIT_ACTION);
		mNotification = (GenericNotification) getIntent().getSerializableExtra(EXTRA_NOTIF);

		setContentView(R.layout.activity_edit_feedback_message);

		getWindow().setBackgroundDrawableResource(android.R.color.background_light);

		mEtMessage = (EditText) findViewById(R.id.inviteMessage);

		mEtMessage.addTextChangedListener(mMessageChangeListener);
		mEtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		mClearMessage = findViewById(R.id.inviteClearMessage);

		mClearMessage.setOnClickListener(onClearMessageListener);

		mEtSubject = (EditText) findViewById(R.id.inviteSubject);

		mEtSubject.addTextChangedListener(mSubjectChangeListener);
		mEtSubject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		mClearSubject = findViewById(R.id.inviteClearSubject);

		mClearSubject.setOnClickListener(onClearSubjectListener);

		// Taps outside the window do not close the activity, so an unfinished edit is not lost
		// that way.
		setFinishOnTouchOutside(false);

		findViewById(R.id.inviteTextNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		// Prefill happens only on first creation; after recreation the EditTexts restore their own
		// edited text. Because the watchers are already attached, prefilled text makes the clear
		// buttons visible.
		if (savedInstanceState == null) {
			mEtSubject.setText(mEditAction.subject);
			mEtMessage.setText(mEditAction.text);
		}

		TextView tvTo = (TextView) findViewById(R.id.editFeedbackTo);

		if (!TextUtils.isEmpty(mEditAction.to)) {
			// The recipient line is shown only when the action names a recipient.
			tvTo.setText(getString(R.string.to_) + mEditAction.to);
		}

		if (mNotification != null) {
			NotificationManager manager = (NotificationManager) App.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
			// Uses the same id hash that ActionNotificationBuilder passes to notify.
			manager.cancel(mNotification.id.hashCode());
		}

		// ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification drawer so the editor is visible.
		App.CONTEXT.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	private View.OnClickListener onClearMessageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mEtMessage.setText("");
			mClearMessage.setVisibility(View.GONE);
		}
	};

	private TextWatcher mMessageChangeListener = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// A null or empty text hides the clear button; any character shows it.
			if (s != null && s.length() > 0) {
				mClearMessage.setVisibility(View.VISIBLE);
			} else {
				mClearMessage.setVisibility(View.GONE);
			}
		}
	};

	private View.OnClickListener onClearSubjectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mEtSubject.setText("");
			mClearSubject.setVisibility(View.GONE);
		}
	};

	private TextWatcher mSubjectChangeListener = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null && s.length() > 0) {
				mClearSubject.setVisibility(View.VISIBLE);
			} else {
				mClearSubject.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send_linkedin_message, menu);
		// The menu's send item calls the same sendMessage as the on-screen next button.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.action_send_linkedin_message:
			sendMessage();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Subject is checked before body, so at most one warning is shown per tap. The activity
	 * finishes only after the feedback is queued, so empty input leaves the editor open with the
	 * user's text.
	 */
	protected void sendMessage() {
		String subject = mEtSubject.getText().toString();
		String msgBody = mEtMessage.getText().toString();

		if (TextUtils.isEmpty(subject)) {
			Toast.makeText(EditFeedbackActivity.this, R.string.subject_is_empty_warning, Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(msgBody)) {
			Toast.makeText(EditFeedbackActivity.this, R.string.message_body_is_empty_warning, Toast.LENGTH_LONG).show();
		} else {
			Feedback feedback = new Feedback("editfeedback", mNotification != null ? mNotification.id : null, subject, msgBody);
			SendFeedbackJob.send(feedback);

			Toast.makeText(EditFeedbackActivity.this, R.string.your_message_was_sent_, Toast.LENGTH_LONG).show();

			finish();
		}
	}
}
