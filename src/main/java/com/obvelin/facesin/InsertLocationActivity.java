/*
 * Lets the user type a place name and pick a location from geocoder matches. Each edit records the
 * query as the latest one under a shared lock and queues a lookup on a four-thread pool. A
 * finished lookup posts its matches to the UI thread only if its query is still the latest, so
 * slower, stale lookups are dropped. Picking a row stores its coordinates in LocationService,
 * starts that service and finishes with RESULT_OK.
 */
package com.obvelin.facesin;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvelin.facesin.backend.LocationService;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class InsertLocationActivity extends FragmentActivity implements TextWatcher {

	private ListView			mListResults;
	private EditText			mEditTextSearch;
	/**
	 * Replaced only on the UI thread by onResult; null until the first lookup lands, so getCount
	 * reports 0 until then.
	 */
	private List<Address>		result;			// hold our current result
	private MyAdapter			mAdapter;
	/**
	 * Static, so the pool is shared by all instances of this screen; up to four lookups run at
	 * once and can finish out of order.
	 */
	private static final Executor	executor = Executors.newFixedThreadPool(4);
	/**
	 * Guards mCurrentSearch, which the UI thread writes and worker threads compare against.
	 */
	static final Object			lock = new Object();
	private String				mCurrentSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_insert_location);
		mEditTextSearch = (EditText) findViewById(R.id.insertLocationSearch);
		mListResults = (ListView) findViewById(R.id.insertLocationResults);
		mEditTextSearch.addTextChangedListener(this);
		mAdapter = new MyAdapter();
		mListResults.setAdapter(mAdapter);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Runs on every edit: typing "Rome" queues lookups for "R", "Ro", "Rom" and "Rome", and an
	 * earlier one posts only if it finishes before the next keystroke replaces the latest query.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		synchronized (lock) {
			mCurrentSearch = text;
		}
		executor.execute(new MySearcher(text));
	}

	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return result != null ? result.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return InsertLocationActivity.this.result.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so a refreshed list reuses them for different addresses.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(InsertLocationActivity.this)
						.inflate(R.layout.simple_list_item, parent, false);
			}
			TextView tv1 = (TextView) v.findViewById(android.R.id.text1);
			final Address item = (Address) getItem(position);
			Log.d("address", item.toString());
			// The label joins only the non-null parts in order, so an address with feature name
			// and country but no locality or admin area shows as "feature, country".
			List<String> values = new LinkedList<String>();
			if (item.getFeatureName() != null) {
				values.add(item.getFeatureName());
			}
			if (item.getLocality() != null) {
				values.add(item.getLocality());
			}
			if (item.getAdminArea() != null) {
				values.add(item.getAdminArea());
			}
			if (item.getCountryName() != null) {
				values.add(item.getCountryName());
			}
			tv1.setText(TextUtils.join(", ", values));
			// The listener is set on every bind, so a recycled row acts on the address it now
			// shows.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Location newLocation = new Location((String)null);
					newLocation.setLatitude(item.getLatitude());
					newLocation.setLongitude(item.getLongitude());
					LocationService.currentLocation = newLocation;
					// Saved as the last location too, which distances are measured from first.
					LocationService.saveLastLocation(newLocation);
					startService(new Intent(InsertLocationActivity.this, LocationService.class));
					setResult(RESULT_OK);
					finish();
				}
			});
			return v;
		}
	}

	/**
	 * Runs one geocoder lookup for a single query on a pool thread.
	 */
	class MySearcher implements Runnable {

		private String	locationName;

		public MySearcher(String locationName) {
			this.locationName = locationName;
		}

		@Override
		public void run() {
			final List<Address> found;
			try {
				// The geocoder call blocks on the lookup, which is why it runs here and not on the
				// UI thread.
				Geocoder geocoder = new Geocoder(App.CONTEXT);
				// Asks for at most 10 matches. On IOException, the list keeps whatever the previous
				// lookup found.
				found = geocoder.getFromLocationName(locationName, 10);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// The comparison and the post happen under the same lock that afterTextChanged takes,
			// so a query cannot change between the check and the post.
			synchronized (lock) {
				// only refresh the list if this search is still the latest one
				if (mCurrentSearch.equals(locationName)) {
					App.getHandler().post(new Runnable() {
						@Override
						public void run() {
							onResult(found);
						}
					});
				}
			}
		}

		/**
		 * Runs on the UI thread, so the adapter's data changes together with its notification.
		 */
		protected void onResult(List<Address> result) {
			// The whole list is replaced, not merged, so only the latest posted matches are shown.
			InsertLocationActivity.this.result = result;
			mAdapter.notifyDataSetChanged();
		}
	}
}
