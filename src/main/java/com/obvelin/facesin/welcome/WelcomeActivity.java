/*
 * Hosts the welcome flow in one fragment container and opens on NewWelcomeConnectFragment. Back
 * from that screen swaps in the tutorial with a back-stack entry, and the tutorial's login click
 * pops back to the connect screen. Finishing stores a preference flag, closes this activity and
 * starts FacesInActivity.
 */
package com.obvelin.facesin.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.obvelin.facesin.FacesInActivity;
import com.obvelin.facesin.R;

public class WelcomeActivity extends FragmentActivity implements WelcomeFinishFragment.LastOnFinishClickedListener, WelcomeFirstFragment.FirstOnNextClickedListener, NewWelcomeConnectFragment.ConnectNavigationListener, WelcomeTutorialFragment.OnLoginClickListener {

    public interface LastOnFinishClickedListener {
	public void lastOnFinishClicked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	View layout = getLayoutInflater().inflate(R.layout.fragment_container, null);
    	setContentView(layout);
    	// Only on first creation; after recreation the fragment manager restores the fragment
    	// already in the container.
    	if (savedInstanceState == null) {
    		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit).add(R.id.fragment_container, new NewWelcomeConnectFragment()).commit();
    	}

    	// Leaves the result as canceled unless something sets it later.
    	setResult(RESULT_CANCELED);
    	getWindow().setBackgroundDrawableResource(R.color.background_holo_light);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Passes results to whichever fragment is currently in the container, which for the
        // connect screen fans them out to every network.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        f.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void firstOnNextClicked() {
		replaceFragment(new NewWelcomeConnectFragment());
		
	}
	
	
    private void replaceFragment(Fragment f) {
    	// addToBackStack lets onLoginClick and the system back key return to the previous screen.
    	getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit).replace(R.id.fragment_container, f).addToBackStack(null).commit();
    }

    @Override
    public void onLoginClick() {
	getSupportFragmentManager().popBackStack();
    }

	@Override
	public void onConnectBack() {
		replaceFragment(new WelcomeTutorialFragment());
		
	}

	@Override
	public void onConnectNext() {
		lastOnFinishClicked();
	}

	@Override
	public void lastOnFinishClicked() {
		// commit writes the flag synchronously before the activity finishes and FacesInActivity
		// starts.
		PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this).edit().putBoolean("EXTRA_WELCOME", true).commit();
		finish();
	    startActivity(new Intent(WelcomeActivity.this, FacesInActivity.class));
		
	}
}
