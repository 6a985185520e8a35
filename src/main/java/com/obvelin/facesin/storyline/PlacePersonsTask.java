/*
 * Fetches, in the background, the persons seen at one place and fills a place card's view group
 * with a count line and their faces. Results go into a shared LRU cache of up to 50 places keyed
 * by place id, so a repeat request for a place skips the network. The constructor tags the view
 * group with the place; because a later task for the same view group retags it, onPostExecute only
 * draws while the tag is still this task's place.
 */
package com.obvelin.facesin.storyline;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.gcm.GcmRegister;

import java.io.IOException;
import java.util.Locale;

public class PlacePersonsTask extends AsyncTask<Void, Void, Person[]> {

	private static final Object lock = new Object();
	/**
	 * Shared by every task; each read or write of it holds lock.
	 */
	private static LruCache<String, Person[]> cache = new LruCache<String, Person[]>(50);
	
	private int mWidth;
	private int mHeight;
	private ViewGroup mBack;
	private Place mPlace;
	private Activity mContext;

	public PlacePersonsTask(Activity context, Place place, int width, int height, ViewGroup back) {
		mPlace = place;
		mWidth = width;
		mHeight = height;
		mBack = back;
		mContext = context;
		back.setTag(place);
	}

	@Override
	protected Person[] doInBackground(Void... params) {
		Person[] persons;
		synchronized (lock) {
			persons = cache.get(mPlace.id);
		}
		if (persons == null) {
			// Up to three tries, with a 500 ms pause after each IOException including the last, so
			// three failures cost about 1.5 s of sleep and return null; other exceptions are not
			// caught.
			int tries = 1;
			while (tries <= 3) {
				try {
					String gcmId = GcmRegister.getInstance(App.CONTEXT).getRegId();
					FacesInHttpClient client = new FacesInHttpClient(gcmId);
					persons = client.getPersons(mWidth, mHeight, mPlace);
					synchronized (lock) {
						cache.put(mPlace.id, persons);
					}
					return persons;
				} catch (IOException e) {
					SystemClock.sleep(500);
					tries++;
				}					
			}
		} else
			return persons;
		return null;
	}

	@Override
	protected void onPostExecute(Person[] persons) {
		// A null or empty result leaves the card as it was.
		if (persons == null || persons.length == 0)
			return;
		synchronized (lock) {
			Object o = mBack.getTag();
			if (o != mPlace)
				return;
		}

		boolean you = FacesInHttpClient.isMeInThere(persons);
		TextView numFriends = (TextView) mBack.findViewById(R.id.textViewNumFriends);
		// Example: four persons including the user pick the many-persons string formatted with 3,
		// the others besides the user; four without the user format 4. Locale.US keeps the digits
		// ASCII.
		if (persons.length == 1)
			numFriends.setText(you ? R.string.you_were_here : R.string._1_person_was_here);
		else {
			if (you) {
				int stringId = persons.length == 2 ? R.string.you_and_one_friend_were_here : R.string.you_and_d_persons_were_here;
				numFriends.setText(String.format(Locale.US, App.CONTEXT.getString(stringId), persons.length - 1));
			} else {
				String fmt = App.CONTEXT.getString(R.string._d_persons_were_here);
				numFriends.setText(String.format(Locale.US, fmt, persons.length));
			}
		}

		ViewGroup faces = (ViewGroup) mBack.findViewById(R.id.faces);
		// The faces are drawn only after the count text, and only on the UI thread.
		StoriesAdapter.inflateFaces(mPlace.id, persons, faces, mContext, mWidth);
	}
}
