/*
 * Sets the toolbar as the support action bar and adds the fragment to the container on first
 * creation only, since a recreated activity gets it back from the fragment manager. Results of
 * activities started from here are passed to that fragment by hand.
 */
package com.obvelin.facesin.storyline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.obvelin.facesin.R;

/**
 * Hosts PersonStoriesFragment, which reads EXTRA_PERSON, EXTRA_SN and EXTRA_NOTIF_ID from this
 * activity's intent, and handles the Up button.
 */
public class PersonStoriesActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_host);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new PersonStoriesFragment()).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The story cards start StoryActivity from this activity; its result updates the cards.
		getSupportFragmentManager().findFragmentById(R.id.fragment_container).onActivityResult(requestCode, resultCode, data);
	}
}
