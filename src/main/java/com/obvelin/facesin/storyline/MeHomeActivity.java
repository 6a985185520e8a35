/*
 * Shows a screen whose content comes only from the activity_me_home layout; it holds no state or
 * logic.
 */
package com.obvelin.facesin.storyline;

import android.app.Activity;
import android.os.Bundle;

import com.obvelin.facesin.R;

public class MeHomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_home);
	}

}
