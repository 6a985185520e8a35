/*
 * Shows the faces linked to one person passed in through the launching intent, as a
 * pull-to-refresh list of cards. onCreate reads the person, works out the card image size and
 * starts the details loader. The loader's result comes back through onLoadFinished, which either
 * hands the loaded person to onPerson or shows an error toast. onPerson keeps the loaded person
 * for the inner adapter, which builds one card per face with its name, optional headline, profile
 * link and images fetched by Picasso. A pull on the list restarts the loader with its refresh flag
 * set.
 */
package com.obvelin.facesin.storyline;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.R;
import com.obvelin.facesin.domain.Face;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.loaders.PersonDetailsLoader;
import com.obvelin.facesin.social.SocialRequestFactory;

public class PersonScreenActivity extends ActionBarActivity implements
		LoaderManager.LoaderCallbacks<LoaderResult<Person>>,
		SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Intent extra key; its value must be a serializable Person, or the activity finishes.
	 */
	public static final String EXTRA_PERSON = "EXTRA_PERSON";

	private ListView mListView;
	/**
	 * The person requested through the intent; the loader is built with it.
	 */
	private Person mPerson;
	private PersonFacesAdapter mAdapter;
	private View mLoadingContent;
	/**
	 * The person returned by the loader; the adapter reads its faces, and until it is set the list
	 * is empty.
	 */
	private Person mFacesPerson;
	private SwipeRefreshLayout mPtrLayout;
	/**
	 * Pixel size used for face photos by both the loader and Picasso, set once in onCreate.
	 */
	private int mWidth;
	private int mHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_screen);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// A missing extra and one of the wrong type both leave mPerson null and close the
		// activity; finish() only asks for the close, so the setup below still runs in this call.
		try {
			mPerson = (Person) getIntent().getSerializableExtra(EXTRA_PERSON);
		} catch (Exception e) {
			mPerson = null;
		} finally {
			if (mPerson == null)
				finish();
		}
		mListView = (ListView) findViewById(R.id.personFacesListView);
		mLoadingContent = findViewById(R.id.loadingContent);
		mAdapter = new PersonFacesAdapter(this);
		mListView.setAdapter(mAdapter);
		
		int screenW = getResources().getDisplayMetrics().widthPixels;
		int screenHorizontalPadding = getResources().getDimensionPixelSize(R.dimen.person_storyline_horizontal_margin);
		
		int cardHeight = getResources().getDimensionPixelSize(R.dimen.person_storyline_item_height);
		int padding = getResources().getDimensionPixelSize(R.dimen.stories_spacing);
		int dp36 = getResources().getDimensionPixelSize(R.dimen.dp36);
		
		// Example: a 1080 px wide screen with a 16 px side margin and 8 px spacing gives 1080 - 32
		// - 16 = 1032 px; a 300 px card with a 36 px dp36 and 8 px spacing gives 300 - 72 - 16 =
		// 212 px.
		mWidth = screenW - 2*screenHorizontalPadding - 2*padding;
		mHeight = cardHeight - 2*dp36 - 2*padding;
		
		// pull to refresh
		mPtrLayout = (SwipeRefreshLayout) findViewById(R.id.ptr_layout);
		mPtrLayout.setOnRefreshListener(this);
		mPtrLayout.setColorSchemeResources(R.color.pullColor1, R.color.pullColor2,
				R.color.pullColor3, R.color.pullColor4);

		reload(false, false);
	}
	
	
	/**
	 * initLoader reuses a loader that already exists under this id, such as after a rotation, and
	 * passes no args, so the refresh flag is false; restartLoader always builds a new loader with
	 * the given refresh flag.
	 */
	private void reload(final boolean restart, final boolean forceRefresh) {
		if (restart) {
			Bundle args = new Bundle();
			args.putBoolean("refresh", forceRefresh);
			getSupportLoaderManager().restartLoader(LoaderConstants.LOADER_ID_PERSON_DETAILS, args, this);
		} else
			getSupportLoaderManager().initLoader(LoaderConstants.LOADER_ID_PERSON_DETAILS, null, this);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}


	public void onBackendConnected(boolean result) {
		if (!result) {
			Toast.makeText(this, "Error connecting. Please try again.", Toast.LENGTH_LONG).show();
		}
	}


	public void onPerson(Person person) {
		// Stops both the pull spinner and the first-load view, then slides the list up from one
		// list height below its place to 0 over 600 ms.
		mPtrLayout.setRefreshing(false);
		mLoadingContent.setVisibility(View.GONE);
		ObjectAnimator.ofFloat(mListView, "translationY", mListView.getHeight(), 0)
			.setDuration(600)
			.start();
		mFacesPerson = person;
		// Setting mFacesPerson before notifying is what makes getCount return the new number of
		// faces.
		mAdapter.notifyDataSetChanged();
	}


	@Override
	public void onRefresh() {
		reload(true, true);
	}


	class PersonFacesAdapter extends BaseAdapter {

		private Activity mContext;

		public PersonFacesAdapter(Activity context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// No loaded person or no faces array gives an empty list, so getItem is only reached
			// once faces exist.
			return mFacesPerson != null && mFacesPerson.faces != null
					? mFacesPerson.faces.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return mFacesPerson.faces[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, so every view below is set again on each call.
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(mContext)
						.inflate(R.layout.person_face_card, parent, false);
			}
			
			ImageView mFaceImage = (ImageView) v.findViewById(R.id.personFaceImage);
			ImageView mFaceSocialIcon = (ImageView) v.findViewById(R.id.personFaceSocialIcon);
			TextView mFaceName = (TextView) v.findViewById(R.id.personFaceName);
			TextView mTvViewOnScn = (TextView) v.findViewById(R.id.personFaceViewProfile);
			TextView mTvHeadline = (TextView) v.findViewById(R.id.personFaceHeadline);

			final Face face = (Face) getItem(position);
			mFaceName.setText(face.cn);
			// Both branches set visibility so a recycled row does not keep the headline of the
			// face it showed before.
			if (face.headline != null) {
				mTvHeadline.setText(face.headline);
				mTvHeadline.setVisibility(View.VISIBLE);
			} else 
				mTvHeadline.setVisibility(View.GONE);
					
			mTvViewOnScn.setText("View on " + SocialRequestFactory.get(mContext, face.sn).getSnCn());
			mTvViewOnScn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the profile address in whatever app handles it; any failure, such as
					// no app to handle it, is ignored.
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(face.profile));
						mContext.startActivity(i);
					} catch(Exception e) {
					}
				}
			});
			

			// set social icon
			Picasso.with(mContext).load(SocialRequestFactory.get(mContext, face.sn).getSocialIconId())
				.into(mFaceSocialIcon);

			// Resizes to the same mWidth by mHeight size given to the loader and center-crops to
			// fill the card.
			Picasso.with(mContext).load(face.photo)
				.resize(mWidth, mHeight)
				.centerCrop()
				.into(mFaceImage);
			
			return v;
		}
	}
	

	@Override
	public Loader<LoaderResult<Person>> onCreateLoader(int id, Bundle args) {
		// Args are null when the loader comes from initLoader, which leaves refresh false.
		boolean refresh = false;
		if (args != null)
			refresh = args.getBoolean("refresh");
		return new PersonDetailsLoader(mPerson, mWidth, mHeight, this, refresh);
	}


	@Override
	public void onLoadFinished(Loader<LoaderResult<Person>> loader,
			LoaderResult<Person> result) {
		// An exception or a null result both show the connection error toast, and stop the
		// spinners as a loaded person does.
		if (result.exception == null && result.result != null)
			onPerson(result.result);
		else {
			mPtrLayout.setRefreshing(false);
			mLoadingContent.setVisibility(View.GONE);
			onBackendConnected(false);
		}
	}


	@Override
	public void onLoaderReset(Loader<LoaderResult<Person>> loader) {
	}
}
