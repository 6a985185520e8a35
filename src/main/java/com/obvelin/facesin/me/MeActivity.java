/*
 * Sets the toolbar from the host layout as the support action bar with an Up arrow, and puts a
 * MeFragment in the fragment container on first creation only. After recreation the fragment
 * manager restores the fragment, so adding it again would stack a second copy.
 */
package com.obvelin.facesin.me;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obvelin.facesin.R;

/**
 * Hosts MeFragment, which reads the person from this activity's EXTRA_PERSON.
 */
public class MeActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_host);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new MeFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up simply finishes, returning to whichever screen started this one.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
