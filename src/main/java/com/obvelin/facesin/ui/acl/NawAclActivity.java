/*
 * Shows the people delivered by NawAclLoader in a checkable list and lets the user mark which of
 * them are blacklisted. On Done, the ids of the blacklisted people go to SendBlackListJob.send and
 * the screen closes. The loader result picks what is visible: a null result shows the error text,
 * an empty list shows the invite text, and anything else shows the list and the Done button.
 * Tapping the error text reloads. Cancel closes the screen without sending anything.
 */
package com.obvelin.facesin.ui.acl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvelin.facesin.R;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.invite.InviteActivity;
import com.obvelin.facesin.jobs.SendBlackListJob;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;

import java.util.List;

public class NawAclActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<LoaderResult<List<Person>>>{
	
	private AbsListView mAbsListView;
	private View mProgressView;
	private TextView mTvBottom;
	private NawAclAdapter mAdapter;
	private View mTvInvite;
	private View mTvError;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_naw_acl);
		// Touches outside the window do not finish the activity, so an outside tap cannot throw
		// away the user's toggles.
		setFinishOnTouchOutside(false);

		mTvBottom = (TextView) findViewById(R.id.done); 
		// The Done button stays hidden until onLoadFinished receives a non-empty list.
		mTvBottom.setVisibility(View.GONE);
		mAbsListView = (AbsListView) findViewById(android.R.id.list); 
		mProgressView = findViewById(android.R.id.progress);
		// The adapter clears its stored list only when savedInstanceState is null, so a recreated
		// activity keeps the previous list and its toggles.
		mAdapter = new NawAclAdapter(this, savedInstanceState);
		mAbsListView.setAdapter(mAdapter);
		
		// The retry handler restarts the loader with the same id rather than creating a second one.
		getSupportLoaderManager().initLoader(LoaderConstants.LOADER_ID_NAW_ACL, null, this);
		
		mTvBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ids come from the flags the adapter flipped on the Person objects
				// themselves.
				List<String> blackListed = mAdapter.getBlackListed();
				SendBlackListJob.send(blackListed);
				
				Toast.makeText(getApplicationContext(), 
						R.string.privacy_settings_will_be_updated_, Toast.LENGTH_LONG).show();
				NawAclActivity.this.finish();
			}
		});
		
		mTvInvite = findViewById(R.id.inviteText);
		mTvInvite.setVisibility(View.GONE);
		mTvInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				startActivity(new Intent(NawAclActivity.this,InviteActivity.class));
			}
		});

		mTvError = findViewById(R.id.errorText);
		mTvError.setVisibility(View.GONE);
		mTvError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSupportLoaderManager().restartLoader(LoaderConstants.LOADER_ID_NAW_ACL, null, NawAclActivity.this);
				// While the reload runs, only the progress view is shown; onLoadFinished then
				// decides again what to show.
				mProgressView.setVisibility(View.VISIBLE);
				mTvError.setVisibility(View.GONE);
				mAbsListView.setVisibility(View.GONE);
			}
		});
		

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }

	@Override
	public Loader<LoaderResult<List<Person>>> onCreateLoader(int id, Bundle args) {
		// The id and args are ignored, so each create or restart builds a fresh NawAclLoader with
		// forceRefresh false.
		return new NawAclLoader(this,false);
	}

	@Override
	public void onLoadFinished(Loader<LoaderResult<List<Person>>> loader,
			LoaderResult<List<Person>> data) {
		// The null and empty branches never hide the list or the Done button, so those two views
		// keep whatever visibility they already had.
		if (data.result == null){
			mTvError.setVisibility(View.VISIBLE);
		} else if (data.result.size() == 0){
			mTvInvite.setVisibility(View.VISIBLE);
		} else {
			mTvError.setVisibility(View.GONE);
			mTvBottom.setVisibility(View.VISIBLE);
			mAbsListView.setVisibility(View.VISIBLE);
			mAdapter.setItems(data.result);
		}
		// The progress view is hidden in all three branches.
		mProgressView.setVisibility(View.GONE);
	}

	/**
	 * Nothing is released here, so the adapter keeps showing its last list.
	 */
	@Override
	public void onLoaderReset(Loader<LoaderResult<List<Person>>> loader) {
	}
}
