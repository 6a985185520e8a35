/*
 * Lets the user write a subject and body and send them as a message to the recipient id given in
 * the intent. Each field shows its clear button only while it holds text. Sending, from the button
 * or the menu item, goes through sendMessage, which checks both fields, hands the message to
 * SendLinkedInMessageJob and swaps the form for a progress view. The outcome arrives as a Result
 * event on the app bus, which the activity joins in onCreate and leaves in onDestroy.
 * mSendingMessage blocks a second send while one is pending and is saved across recreation so the
 * progress view comes back.
 */
package com.obvelin.facesin.storyline;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.jobs.SendLinkedInMessageJob;

public class SendLinkedInMessageActivity extends Activity {

	public static final String EXTRA_RECIPIENT_ID = "EXTRA_RECIPIENT_ID";
	private EditText mEtMessage;
	private EditText mEtSubject;
	private View mClearMessage;
	private View mClearSubject;

	private View mProgress;
	private View mContent;
	
	/**
	 * True from the moment a message is handed to the job until a failed result arrives; a success
	 * finishes the activity instead.
	 */
	private boolean mSendingMessage;

	private View.OnClickListener onClearMessageListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Setting empty text also fires the watcher, which would hide the button on its own.
			mEtMessage.setText("");
			mClearMessage.setVisibility(View.GONE);
		}
	};
	
	private TextWatcher mMessageChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Keeps the clear button shown exactly while the message field has text.
			if (editable != null && editable.length() > 0)
				mClearMessage.setVisibility(View.VISIBLE);
			else
				mClearMessage.setVisibility(View.GONE);
		}
	};
	
	private View.OnClickListener onClearSubjectListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mEtSubject.setText("");
			mClearSubject.setVisibility(View.GONE);
		}
	};

	private TextWatcher mSubjectChangeListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	
		@Override
		public void afterTextChanged(Editable editable) {
			// Same rule as the message watcher, applied to the subject's clear button.
			if (editable != null && editable.length() > 0)
				mClearSubject.setVisibility(View.VISIBLE);
			else
				mClearSubject.setVisibility(View.GONE);
		}
	};
	
	@Override
	protected void onDestroy() {
		// Pairs with the register call in onCreate, so a destroyed activity no longer receives
		// results.
		App.getBus().unregister(this);
		super.onDestroy();
	}
	
	@Subscribe
	public void onSendMessageResult(SendLinkedInMessageJob.Result result) {
		// Only a success flag with no exception counts as sent. Otherwise the form returns with
		// the typed text kept, and no longer sending.
		if (result.success && result.exception == null) {
			Toast.makeText(this, R.string.message_sent, Toast.LENGTH_LONG).show();
			finish();
		} else {
			Toast.makeText(this, R.string.error_sending_message, Toast.LENGTH_LONG).show();
			mContent.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
			mSendingMessage = false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered first so this instance can receive the job's result event.
		App.getBus().register(this);
		
		setContentView(R.layout.activity_send_linkedin_message);
		getWindow().setBackgroundDrawableResource(android.R.color.background_light);
		
		mContent = findViewById(R.id.content);
		mProgress = findViewById(R.id.progress);
		mEtMessage = (EditText) findViewById(R.id.inviteMessage);
		mEtMessage.addTextChangedListener(mMessageChangeListener);
		mEtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		mClearMessage = findViewById(R.id.inviteClearMessage);
		mClearMessage.setOnClickListener(onClearMessageListener);

		mEtSubject = (EditText) findViewById(R.id.inviteSubject);
		mEtSubject.addTextChangedListener(mSubjectChangeListener);
		mEtSubject.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		mClearSubject = findViewById(R.id.inviteClearSubject);
		mClearSubject.setOnClickListener(onClearSubjectListener);
		
		// A touch outside the window, such as when it is shown as a dialog, does not close it and
		// lose the typed text.
		setFinishOnTouchOutside(false);
		
		// The key must match the one written in onSaveInstanceState; with it, a recreated activity
		// still shows progress and will not send again.
		if (savedInstanceState != null)
			mSendingMessage = savedInstanceState.getBoolean("mSendingMessage");
		
		if (mSendingMessage) {
			mContent.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
		}
		
		findViewById(R.id.inviteTextNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendMessage();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send_linkedin_message, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
		case R.id.action_send_linkedin_message:
			// Same path as the on-screen button, so the same checks and double-send guard apply.
			sendMessage();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("mSendingMessage", mSendingMessage);
		super.onSaveInstanceState(outState);
	}

	protected void sendMessage() {
		// A message on its way is not sent again.
		if (mSendingMessage)
			return;
		String subject = mEtSubject.getText().toString();
		String body = mEtMessage.getText().toString();
		// Subject is checked first, so with both fields empty only the subject warning shows;
		// nothing is sent and the form stays.
		if (TextUtils.isEmpty(subject)) {
			Toast.makeText(this, R.string.subject_is_empty_warning, Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(body)) {
			Toast.makeText(this, R.string.message_body_is_empty_warning, Toast.LENGTH_LONG).show();
		} else {
			// The recipient id is read only at send time, and the suffix below is added after the
			// empty checks, so an empty body is still rejected.
			String id = getIntent().getStringExtra(EXTRA_RECIPIENT_ID);
			
			// Add suffix to message - Call to action message
			body += "\n\nVia FacesIn http://getapp.example/download";
			SendLinkedInMessageJob.send(subject, body, id);
			
			// Progress replaces the form until onSendMessageResult either finishes the activity or
			// brings the form back.
			mProgress.setVisibility(View.VISIBLE);
			mContent.setVisibility(View.GONE);
			mSendingMessage = true;
		}
	}
}
