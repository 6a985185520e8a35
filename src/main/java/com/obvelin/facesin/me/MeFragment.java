/*
 * Shows a signed-in person's "me" screen as one list: a name row, a row of social-network toggles,
 * a friends row, then one story card per story returned by MeScreenLoader. onLoadFinished feeds
 * the loader result through onPersonsResponse, which fills mPersons, and onStoriesResponse, which
 * rebuilds mItems and sets up the nearby-location bar. checkUpdateUi then refreshes the list.
 * MeAdapter has no list of its own; it reads the fragment's mItems and mPersons directly, so both
 * must be replaced before notifyDataSetChanged runs. Story cards are bound by populateCard, which
 * handles images, caption links and a flip between a photo front and a map back. Likes are sent
 * through the story's network and applied to the shared items when the callback returns.
 */
package com.obvelin.facesin.me;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obvelin.facesin.App;
import com.obvelin.facesin.MyNetworksActivity;
import com.obvelin.facesin.PictureActivity;
import com.obvelin.facesin.R;
import com.obvelin.facesin.animations.FlipAnimation;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.checkin.CheckinPlacesActivity;
import com.obvelin.facesin.custom.RichClickDetector;
import com.obvelin.facesin.domain.FaceTag;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.StoryEvent;
import com.obvelin.facesin.events.EventDetailActivity;
import com.obvelin.facesin.faces.FacesFragment;
import com.obvelin.facesin.invite.InviteActivity;
import com.obvelin.facesin.jobs.UpdateStoryEventJob;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.loaders.MeScreenLoader;
import com.obvelin.facesin.places.PlaceDetailActivity;
import com.obvelin.facesin.settings.SettingsActivity;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.storyline.PersonScreenActivity;
import com.obvelin.facesin.storyline.PersonStoriesActivity;
import com.obvelin.facesin.storyline.PlacePersonsTask;
import com.obvelin.facesin.storyline.StoriesAdapter;
import com.obvelin.facesin.storyline.StoryActivity;
import com.obvelin.facesin.storyline.StoryViewHolder;
import com.obvelin.facesin.ui.ApiErrorHandlerFragment;
import com.obvelin.facesin.ui.acl.NawAclActivity;
import com.obvelin.facesin.view.LineGraph;
import com.obvelin.facesin.widgets.MyClickableSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as its own loader callback, its own login listener for network toggles, and its own
 * pull-to-refresh listener; all three paths end in reload.
 */
public class MeFragment extends ApiErrorHandlerFragment implements LoaderManager.LoaderCallbacks<LoaderResult<MeScreenLoader.MeScreenResult>>,
		SocialRequest.LoginListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Intent key for the Person whose screen this is; onActivityCreated reads it from the host
	 * activity's intent.
	 */
	public static final String EXTRA_PERSON = "EXTRA_PERSON";
	private View mProgressBar;
	/**
	 * Friends shown in the friends row; null until the first load finishes, then a LinkedList,
	 * which can be put into an Intent extra as a Serializable.
	 */
	private LinkedList<Person> mPersons;
	/**
	 * Rows of the list, shared with MeAdapter, whose getCount, getItem and getEventById read this
	 * field; each load replaces the whole list rather than editing it.
	 */
	private List<MeItem> mItems;
	private SwipeRefreshLayout ptrLayout;
	/**
	 * Host activity, held from onAttach to onDetach; onActivityCreated only reads the intent extra
	 * while it is set.
	 */
	private Activity parent;
	/**
	 * Person from the host intent; story cards whose wrapper Person has no id take this person's
	 * id, name and photo.
	 */
	private Person mPerson;
	private MeAdapter mMeAdapter;

	private ListView lv;
	/**
	 * Wraps mMeAdapter to animate rows in from below; reload resets it before each loader-backed
	 * refresh.
	 */
	private SwingBottomInAnimationAdapter sbi;

	private TextView tvCurrentLocation;

	private View mVNawOverflow;

	private View mViewCurrenLocation;

	/**
	 * Persons with this id are left out of the friends list in onPersonsResponse.
	 */
	private String mId;

	/**
	 * Loads the story cards' web photos and logs their failures. Built once, as each Picasso keeps
	 * threads and a cache of its own for as long as the process lives.
	 */
	private static Picasso sPhotoLoader;

	/**
	 * Launcher icon for each network, keyed by the names exactly as written in R.string.sns;
	 * getViewNetworks looks each entry of that string up here.
	 */
	private static HashMap<String, Integer> mDrawables = new HashMap<String, Integer>();
	static {
		mDrawables.put("Facebook", R.drawable.ic_launcher_fb);
		mDrawables.put("LinkedIn", R.drawable.ic_launcher_li);
		mDrawables.put("Foursquare", R.drawable.ic_launcher_fs);
		mDrawables.put("Twitter", R.drawable.ic_launcher_tw);
		mDrawables.put("Meetup", R.drawable.ic_launcher_meetup);
		mDrawables.put("Instagram", R.drawable.ic_launcher_ig);
	}
	/**
	 * Background selector for each network's toggle, keyed the same way as mDrawables; the
	 * selector's activated state shows whether the network is logged in.
	 */
	private static HashMap<String, Integer> mBackgroundDrawables;
	static {
		mBackgroundDrawables = new HashMap<String, Integer>();
		mBackgroundDrawables.put("Facebook", R.drawable.fb_selector2);
		mBackgroundDrawables.put("LinkedIn", R.drawable.li_selector2);
		mBackgroundDrawables.put("Foursquare", R.drawable.fs_selector2);
		mBackgroundDrawables.put("Twitter", R.drawable.tw_selector2);
		mBackgroundDrawables.put("Meetup", R.drawable.mu_selector2);
		mBackgroundDrawables.put("Instagram", R.drawable.ig_selector2);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so onActivityCreated can read the host intent and finish the host when the person
		// extra is unusable.
		this.parent = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so no callback keeps using a detached activity through this field.
		this.parent = null;
	}

	@Override
	public void onDestroyView() {
		// Sends a null screen view when the view goes away, closing the "ME Screen" view sent in
		// onCreateViewAbstract.
		AnalyticsUtils.sendScreenView(null);
		super.onDestroyView();
	}

	@Override
	public View onCreateViewAbstract(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AnalyticsUtils.sendScreenView("ME Screen");
		View v = inflater.inflate(R.layout.fragment_me, container, false);

		mProgressBar = v.findViewById(R.id.loadingContent);
		lv = (ListView) v.findViewById(R.id.meListView);
		ptrLayout = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);
		// A pull gesture calls onRefresh, which restarts the loader with a forced refresh.
		ptrLayout.setOnRefreshListener(this);
		// The four colours cycle through the pull-to-refresh spinner.
		ptrLayout.setColorSchemeResources(R.color.pullColor1, R.color.pullColor2, R.color.pullColor3, R.color.pullColor4);

		tvCurrentLocation = (TextView) v.findViewById(R.id.tvCurrentLocation);
		mVNawOverflow = v.findViewById(R.id.nawOverflow);
		mViewCurrenLocation = v.findViewById(R.id.currentLocation);

		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A missing extra, or one that isn't a Person, finishes the host activity; the catch
		// covers a failed cast as well.
		if (parent != null) {
			try {
				mPerson = (Person) parent.getIntent().getSerializableExtra(EXTRA_PERSON);
				if (mPerson == null) {
					parent.finish();
				}
				// The title is the name of the person from the intent.
				ActionBar ab = ((ActionBarActivity) parent).getSupportActionBar();
				if (ab != null) {
					ab.setTitle(mPerson.cn);
				}
			} catch (Exception e) {
				parent.finish();
			}

		}

		// The adapter draws from the fragment's mItems rather than from the list passed here, so
		// it shows nothing until reload or a load result sets mItems.
		mMeAdapter = new MeAdapter(getActivity(), new ArrayList<MeItem>(), mPerson);
		sbi = new SwingBottomInAnimationAdapter(mMeAdapter);
		// The animation adapter needs its list view before it is set as the list's adapter.
		sbi.setAbsListView(lv);
		lv.setAdapter(sbi);

		// initLoader reuses an existing loader of the same id instead of starting a new load, so a
		// recreated view gets the data that is already loaded.
		reload(false, false);
	}

	@Override
	protected void reload(boolean restart, boolean forceRefresh) {
		if (FacesInHttpClient.getNumLogins() < 1) {
			// getCount returns 2 in this state, matching these two rows.
			mItems = new LinkedList<>();
			mItems.add(new MeItemUsername());
			mItems.add(new MeItemNetworks());

			mProgressBar.setVisibility(View.GONE);
			mMeAdapter.notifyDataSetChanged();

		} else {
			if (sbi != null) {
				sbi.reset();
			}
			// onLoadFinished turns the spinner off whether the load failed or not.
			ptrLayout.setRefreshing(true);

			if (restart) {
				Bundle args = new Bundle();
				// The "refresh" key must match the one read in onCreateLoader.
				args.putBoolean("refresh", forceRefresh);
				getLoaderManager().restartLoader(LoaderConstants.LOADER_ID_ME_SCREEN, args, this);
			} else {
				getLoaderManager().initLoader(LoaderConstants.LOADER_ID_ME_SCREEN, null, this);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the check-in and settings actions handled below.
		inflater.inflate(R.menu.me_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_checkin) {
			Intent intent = new Intent(this.getActivity(), CheckinPlacesActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.action_settings) {
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			startActivity(intent);
		}

		// Both actions still fall through to the superclass, and the result is whatever it
		// returns.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every available network's request receives the result, with no filtering on the request
		// code, so whichever one started a login can complete it.
		for (String sn : SocialRequestFactory.availableSns) {
			SocialRequest request = SocialRequestFactory.get(getActivity(), sn);
			request.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Rebuilds the friends list from the loader's persons. It keeps non-null entries that have a
	 * name and the user flag and whose id differs from mId. A null array gives an empty list, not
	 * null, so checkUpdateUi can still proceed. The list is then sorted by name with accents
	 * stripped and case ignored.
	 */
	public void onPersonsResponse(Person[] persons) {
		mPersons = new LinkedList<Person>();
		if (persons != null) {

			for (Person p : persons) {
				if (p != null) {
					// Each kept person needs a non-null id, because equals is called on it.
					if (p.cn != null && p.user && !p.id.equals(mId)) {
						mPersons.add(p);
					}
				}
			}
		}
		Collections.sort(mPersons, new Comparator<Person>() {
			@Override
			public int compare(Person lhs, Person rhs) {

				// Stripping accents puts "Émile" before "eric": "Emile" and "eric" differ first at
				// m versus r. Compared raw, É would sort after every name starting with e or E.
				String a = StringUtils.stripAccents(lhs.cn);
				String b = StringUtils.stripAccents(rhs.cn);

				return a.compareToIgnoreCase(b);
			}
		});

	}

	/**
	 * Refreshes the list only once both the friends list and the rows exist; onLoadFinished calls
	 * it after filling both.
	 */
	private void checkUpdateUi() {
		if (mPersons != null && !(mItems == null)) {
			ptrLayout.setRefreshing(false);
			mProgressBar.setVisibility(View.GONE);
			mMeAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Rebuilds the rows as name, networks and friends, followed by one card per story whose
	 * network isn't "nearby". Each card wraps its story in a new Person that has only the story
	 * and its network set, so getView later fills the author from mPerson. Events [fb, nearby, tw]
	 * give five rows: the three fixed ones plus the fb and tw cards, and the nearby event goes to
	 * the location bar.
	 */
	public void onStoriesResponse(Person person) {

		mItems = new LinkedList<>();
		mItems.add(new MeItemUsername());
		mItems.add(new MeItemNetworks());
		mItems.add(new MeItemFriends());

		StoryEvent nearbyEvent = null;

		// With no stories, only the three fixed rows are built, and the location bar gets a null
		// nearby event.
		if (person.storyevents != null && person.storyevents.length > 0) {
			for (int i = 0; i < person.storyevents.length; i++) {
				if (!person.storyevents[i].sn.equals("nearby")) {
					Person p = new Person();
					p.storyevent = person.storyevents[i];
					p.sn = p.storyevent.sn;
					mItems.add(new MeItemPerson(p));
				} else {
					// If several "nearby" events come back, the last one is used.
					nearbyEvent = person.storyevents[i];
				}
			}
		}

		updateNaw(nearbyEvent);
	}

	/**
	 * Sets up the nearby-awareness bar after each load. Old listeners are dropped first, and
	 * checkForNearby writes the location text. The "nearbyAwareness" preference, false by default,
	 * then decides the button behaviour and may overwrite the text. Disabled: the text is the
	 * start prompt. Enabled with no nearby event: the text is the stop prompt. Enabled with an
	 * event: the location text stays.
	 */
	private void updateNaw(StoryEvent nearbyEvent) {
		mViewCurrenLocation.setOnClickListener(null);
		mVNawOverflow.setOnClickListener(null);
		checkForNearby(nearbyEvent);

		boolean nawEnabled = App.getSp().getBoolean("nearbyAwareness", false);
		// Overrides the GONE that checkForNearby sets when there is no nearby event, so the bar
		// shows after every load.
		mViewCurrenLocation.setVisibility(View.VISIBLE);

		// Tapping anywhere on the bar toggles awareness only when there is no location to show or
		// awareness is off.
		updateNawButton(nawEnabled, nearbyEvent == null || !nawEnabled);

		if (!nawEnabled) {
			updateNawText(App.CONTEXT.getString(R.string.start_nearby_awareness));
		} else {
			if (nearbyEvent == null) {
				updateNawText(App.CONTEXT.getString(R.string.stop_nearby_awareness));
			}
		}
	}

	/**
	 * Writes the nearby place and its age into the bar and makes tapping the text open that place
	 * on a map. A place with a positive radius or r uses the country-or-city wording, with ", "
	 * and c appended when c is set. Any other place uses the nearby-some-place wording.
	 */
	private void checkForNearby(StoryEvent nearbyEvent) {

		int visibility = View.VISIBLE;
		if (nearbyEvent == null) {
			visibility = View.GONE;
		}

		mViewCurrenLocation.setVisibility(visibility);

		if (nearbyEvent != null) {
			String text;
			if (nearbyEvent.place.radius > 0 || nearbyEvent.place.r > 0) {
				text = String.format(App.CONTEXT.getString(R.string.in_country_or_city),
						nearbyEvent.place.cn + (nearbyEvent.place.c != null ? ", " + nearbyEvent.place.c : ""));
			} else {
				text = String.format(App.CONTEXT.getString(R.string.nearby_some_place), nearbyEvent.place.cn);
			}

			// For example, a place text followed by ", " and the getTimeAgo result for the event
			// timestamp.
			tvCurrentLocation.setText(text + ", " + com.obvelin.facesin.backend.StringUtils.getTimeAgo(nearbyEvent.ts));

			tvCurrentLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(getActivity(), PictureActivity.class);
					// The map screen gets a Person with the screen owner's name, id and photo,
					// carrying the nearby event.
					Person nearby = new Person(mPerson.cn, mPerson.id, mPerson.photo);
					nearby.storyevent = nearbyEvent;
					i.putExtra("PICTURE_EVENT", nearby);
					// Forces the picture screen to show the map with the normal map type.
					i.putExtra("EXTRA_FORCE_MAP", true);
					i.putExtra("EXTRA_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL);
					getActivity().startActivity(i);
				}
			});
		}
	}

	private void updateNawText(String resourceText) {
		tvCurrentLocation.setText(resourceText);
	}

	/**
	 * Sets up both ways of acting on the bar. The overflow opens a popup with a start or stop item
	 * (id 1) and, only while awareness is on, a privacy-control item (id 2). A tap on the bar
	 * itself toggles only when tapEveryWhere is true. The flags are fixed when the listeners are
	 * built, so they reflect the state at the last updateNaw.
	 */
	private void updateNawButton(final boolean nawEnabled, final boolean tapEveryWhere) {
		mVNawOverflow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String res;

				if (!nawEnabled) {
					res = App.CONTEXT.getString(R.string.start_nearby_awareness);
				} else {
					res = App.CONTEXT.getString(R.string.stop_nearby_awareness);
				}

				ActionBarActivity ab = (ActionBarActivity) getActivity();

				// With no activity attached, the popup isn't shown.
				if (ab != null) {
					// The action bar's themed context makes the popup match the action bar's
					// theme.
					Context ctx = ab.getSupportActionBar().getThemedContext();

					if (ctx != null) {
						// The popup is anchored to the overflow view.
						PopupMenu myPopup = new PopupMenu(ctx, mVNawOverflow);
						myPopup.getMenu().add(1, 1, 1, res);

						if (nawEnabled) {
							myPopup.getMenu().add(1, 2, 2, R.string.privacy_control);
						}

						myPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {

								// The ids here are the item ids given to menu.add above.
								switch (item.getItemId()) {
									case 1:
										nawButtonAction(nawEnabled);
										break;
									case 2:
										nawAclClicked();

										break;
									default:
										break;
								}
								return true;
							}
						});
						myPopup.show();
					}
				}
			}
		});

		mViewCurrenLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tapEveryWhere) {
					nawButtonAction(nawEnabled);
				}
			}
		});
	}

	private void nawAclClicked() {
		Intent i = new Intent(getActivity(), NawAclActivity.class);
		startActivity(i);
	}

	/**
	 * Flips the stored preference, confirms with a toast and analytics, then reloads so updateNaw
	 * rebuilds the bar from the new value.
	 */
	private void nawButtonAction(boolean nawEnabled) {
		boolean value = !nawEnabled;
		// commit writes synchronously, so the reload that follows reads the new value.
		App.getSp().edit().putBoolean("nearbyAwareness", value).commit();
		String afterRes;
		if (value) {
			afterRes = "Nearby Awareness Started";
			AnalyticsUtils.sendEvent("NawButton Clicked", "Start NAW", null, null);
		} else {
			afterRes = "Nearby Awareness Stopped";
			AnalyticsUtils.sendEvent("NawButton Clicked", "Stop NAW", null, null);
		}

		Toast.makeText(App.CONTEXT, afterRes, Toast.LENGTH_LONG).show();
		// Only initLoader is used here, so no new fetch is forced.
		reload(false, false);
	}

	/**
	 * Draws each row by its MeItemType. Story cards reuse convertView, while every other row is
	 * inflated fresh on each call.
	 */
	class MeAdapter extends BaseAdapter {
		private Activity mContext;
		private LayoutInflater mInflater;
		/**
		 * Always 1 here, because the constructor passes 1 to start.
		 */
		private int mNumColumns;
		/**
		 * Card image width and height in pixels, computed once in start.
		 */
		private int mWidth;
		private int mHeight;
		private Person mPerson;
		private int mDistanceIconSize;

		/**
		 * Ids of stories whose place-persons task has already been started by a flip, so a second
		 * flip doesn't start it again.
		 */
		private HashSet<String> mRequestedPlacePersons;
		/**
		 * Maps a story id to the like button last bound for it; onLikeResult uses it to find the
		 * button to animate.
		 */
		private HashMap<String, View> mEventLikeView;

		/**
		 * Maps a story id to the front view last bound for it.
		 */
		private HashMap<String, View> mFrontTargets;
		private int mAppColor;
		/**
		 * Size in pixels of the face thumbnails loaded by PlacePersonsTask: 44dp, for example 88px
		 * at density 2.
		 */
		private int mFacesSize;
		/**
		 * Request code used when a card opens StoryActivity for its comments.
		 */
		protected static final int REQUEST_STORYEVENT_COMMENTS = 10;

		public MeAdapter(Context context, List<MeItem> items, Person person) {
			mContext = (Activity) context;
			mInflater = LayoutInflater.from(mContext);

			start(items, person, mContext, 1);
		}

		/**
		 * Computes the card image size from the screen width. With one column, the horizontal
		 * spacing is twice the storyline margin. For example, at width 1080px, density 3 and a
		 * 48px margin: spacing 96, domSpacing 48, mWidth = (1080 - 96 - 48) / 1 = 936.
		 */
		private void start(List<MeItem> items, Person person, Context context, int numColumns) {
			mNumColumns = numColumns;

			mPerson = person;

			float density = context.getResources().getDisplayMetrics().density;

			int horizontalSpacing;
			if (numColumns > 1) {
				horizontalSpacing = numColumns * context.getResources().getDimensionPixelSize(R.dimen.stories_spacing);
			} else {
				horizontalSpacing = context.getResources().getDimensionPixelSize(R.dimen.person_storyline_horizontal_margin) * 2;
			}

			int winWidth = context.getResources().getDisplayMetrics().widthPixels;
			int postHeight = context.getResources().getDimensionPixelSize(R.dimen.person_storyline_item_height);
			int domSpacing = (int) (16 * density);
			mWidth = (winWidth - horizontalSpacing - domSpacing) / mNumColumns;
			// 16dp of spacing and another 48dp are taken from the item height to get the image
			// height.
			mHeight = (int) (postHeight - domSpacing - 48 * density);

			mRequestedPlacePersons = new HashSet<>();
			mEventLikeView = new HashMap<>();
			mFrontTargets = new HashMap<>();
			mAppColor = context.getResources().getColor(R.color.appColor);

			mDistanceIconSize = context.getResources().getDimensionPixelSize(R.dimen.dp16);
			mFacesSize = (int) (context.getResources().getDisplayMetrics().density * 44);
		}

		@Override
		public int getCount() {
			// Logged in: one row per item. Logged out: exactly the two fixed rows once mItems
			// exists. Both give 0 before the first reload.
			int numLogins = FacesInHttpClient.getNumLogins();
			if (numLogins > 0) {
				return mItems != null ? mItems.size() : 0;
			} else {
				return mItems != null ? 2 : 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable when rows move.
			return position;
		}

		/**
		 * Replaces the fragment's shared mItems, not a copy held by the adapter.
		 */
		public void setStories(List<MeItem> stories) {
			mItems = stories;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;

			MeItem item = (MeItem) getItem(position);

			if (item.getType() == MeItemType.USERNAME) {
				v = getViewUserName(parent, (MeItemUsername) item);

			} else if (item.getType() == MeItemType.NETWORKS) {
				v = getViewNetworks(parent, (MeItemNetworks) item);

			} else if (item.getType() == MeItemType.FRIENDS) {
				v = getViewFriends(parent, (MeItemFriends) item);

			} else if (item.getType() == MeItemType.LAST_LOCATION) {
				v = getViewLastLocation(parent, (MeItemLastLocation) item);

			} else if (item.getType() == MeItemType.STATISTICS) {
				v = getViewStatistics(parent, (MeItemStatistics) item);

			} else {
				if (item.getType() == MeItemType.PERSON) {
					final Person person = ((MeItemPerson) item).getPerson();

					if (convertView == null || (convertView.findViewById(R.id.imageViewPlace) == null)) {
						v = LayoutInflater.from(mContext).inflate(R.layout.person_storyline_item, parent, false);
						final StoryViewHolder viewHolder = StoryViewHolder.initViewHolder(v);
						v.setTag(viewHolder);
					} else {
						v = convertView;
					}

					// The tag holds the card's StoryViewHolder, set when the card layout was
					// inflated.
					final StoryViewHolder vH = (StoryViewHolder) v.getTag();

					// Wrapper persons from onStoriesResponse have no id. They get the screen
					// owner's id, name and photo here, and since the Person stays in mItems this
					// happens on the first bind only.
					if (person.id == null) {
						person.id = mPerson.id;
						person.cn = mPerson.cn;
						person.photo = mPerson.photo;
					}

					final View convert = v;

					// On a flip, the listener starts one PlacePersonsTask per story to fill the
					// back with faces from that place, and clears the old face views.
					populateCard(mPerson, person, vH, mContext, mDistanceIconSize, mWidth, mHeight, mFacesSize, v, new StoriesAdapter.OnFlipListener() {
						@Override
						public void onFlipped(Person p) {
							if (!mRequestedPlacePersons.contains(p.storyevent.id)) {
								mRequestedPlacePersons.add(person.storyevent.id);
								PlacePersonsTask task = new PlacePersonsTask(mContext, person.storyevent.place, mFacesSize, mFacesSize,
										(ViewGroup) vH.back);
								task.executeOnExecutor(PlacePersonsTask.THREAD_POOL_EXECUTOR, (Void) null);
								vH.faces.removeAllViews();
							}
						}
					});

					// A card already showing its back (a flipped story) reloads the place faces on
					// every bind, with no check against mRequestedPlacePersons.
					if (vH.back.getVisibility() == View.VISIBLE) {
						PlacePersonsTask task = new PlacePersonsTask(mContext, person.storyevent.place, mFacesSize, mFacesSize,
								(ViewGroup) vH.back);
						task.executeOnExecutor(PlacePersonsTask.THREAD_POOL_EXECUTOR, (Void) null);
					}

					mFrontTargets.put(person.storyevent.id, vH.front);
					// The front's tag holds the story id it now shows, so a recycled front can be
					// matched to its story.
					vH.front.setTag(person.storyevent.id);

					View.OnClickListener commentsClick = new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							Intent intent = new Intent(mContext, StoryActivity.class);
							intent.putExtra("EXTRA_STORY_EVENT", person.storyevent);
							// StoryActivity gets the screen owner when there is one, and otherwise
							// the card's own person.
							intent.putExtra("EXTRA_PERSON", mPerson != null ? mPerson : person);
							getActivity().startActivityForResult(intent, REQUEST_STORYEVENT_COMMENTS);
						}
					};
					// Native stories get no like or comment controls, and no comments click on the
					// counter; a recycled card may still show those of the story it had before.
					if (!person.storyevent.sn.equals("faces.in")) {
						initLikeButton(convert, person, vH);
						initCommentsButton(convert, person, vH);
						vH.comments.setOnClickListener(commentsClick);
					} else {
						vH.likeButton.setVisibility(View.GONE);
						vH.comments.setVisibility(View.GONE);
					}

					// Tapping the front of a card for a geonames place opens the person's story
					// list; on any other card it opens the comments.
					if ("geonames".equals(person.storyevent.place.sn)) {
						vH.front.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(mContext, PersonStoriesActivity.class);
								i.putExtra("EXTRA_PERSON", person);
								getActivity().startActivityForResult(i, 87);
							}
						});
					} else {
						vH.front.setOnClickListener(commentsClick);
					}
				}
			}

			return v;
		}

		/**
		 * Statistics row with the check-in count, daily rate, new places and a line graph of
		 * check-ins; tapping it opens the signed-in user's stories.
		 */
		private View getViewStatistics(ViewGroup parent, MeItemStatistics item) {
			View v = mInflater.inflate(R.layout.me_statistics, parent, false);

			LineGraph lineGraph = (LineGraph) v.findViewById(R.id.meStatsGraph);
			TextView tvNumCheckins = (TextView) v.findViewById(R.id.meStatsNumCheckins);
			TextView tvDailyCheckins = (TextView) v.findViewById(R.id.meStatsDailyCheckins);
			TextView tvNewPlaces = (TextView) v.findViewById(R.id.meStatsNumNewPlaces);

			// Concatenating with "" passes a String; setText with an int would treat the number as
			// a resource id.
			tvNumCheckins.setText("" + item.numCheckins);
			tvDailyCheckins.setText("" + item.perDay);
			tvNewPlaces.setText("" + item.newPlaces);

			lineGraph.setItems(item.checkins);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsUtils.sendEvent("ME - Statistics", "Statistics Click", null, null);

					Intent i = new Intent(mContext, PersonStoriesActivity.class);
					i.putExtra("EXTRA_PERSON", FacesInHttpClient.getMePerson());
					startActivity(i);
				}
			});

			return v;
		}

		/**
		 * Last check-in row with the place and its age. "More" opens the user's story list, and
		 * "Details" opens that check-in's story screen.
		 */
		private View getViewLastLocation(ViewGroup parent, final MeItemLastLocation item) {
			View v = mInflater.inflate(R.layout.me_last_location, parent, false);

			TextView tvPlaceCn = (TextView) v.findViewById(R.id.meLastLocationPlaceCn);
			TextView tvTimeAgo = (TextView) v.findViewById(R.id.meLastLocationTimeAgo);

			tvPlaceCn.setText(item.lastLocation.place.cn);
			tvTimeAgo.setText(com.obvelin.facesin.backend.StringUtils.getTimeAgo(item.lastLocation.ts));

			v.findViewById(R.id.meLastLocationMore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsUtils.sendEvent("ME - Last check-in", "More Click", null, null);

					Intent i = new Intent(mContext, PersonStoriesActivity.class);
					i.putExtra("EXTRA_PERSON", FacesInHttpClient.getMePerson());
					startActivity(i);

				}
			});

			v.findViewById(R.id.meLastLocationDetails).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsUtils.sendEvent("ME - Last check-in", "Details Click", null, null);

					// If the signed-in person is unavailable, the story screen gets a Person that
					// has only the story set.
					Person me = FacesInHttpClient.getMePerson();

					Person p = new Person();

					if (me != null) {
						p.id = me.id;
						p.cn = me.cn;
						p.photo = me.photo;
					}

					p.storyevent = item.lastLocation;

					Intent i = new Intent(mContext, StoryActivity.class);
					i.putExtra("EXTRA_STORY_EVENT", item.lastLocation);
					i.putExtra("EXTRA_PERSON", p);
					startActivity(i);
				}
			});

			return v;
		}

		/**
		 * Friends row: a count of friends using the app and an invite button. The count opens the
		 * friend list only when there are friends.
		 */
		private View getViewFriends(ViewGroup parent, MeItemFriends item) {
			View v = mInflater.inflate(R.layout.me_friends, parent, false);

			TextView tvNumFriends = (TextView) v.findViewById(R.id.meTvNumFriends);
			if (mPersons == null || mPersons.size() == 0) {
				tvNumFriends.setText(R.string.no_friends_using_facesin_yet);
			} else {
				// The second argument is "s" unless there is exactly one friend. Locale.US keeps
				// the digits ASCII.
				tvNumFriends.setText(String.format(Locale.US, getString(R.string.n_friends_using_facesin), mPersons.size(),
						mPersons.size() != 1 ? "s" : ""));
			}

			View vNumFriends = v.findViewById(R.id.meFriendsNumFriends);
			if (mPersons != null && mPersons.size() > 0) {
				vNumFriends.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						final Bundle translateBundle = ActivityOptionsCompat.makeCustomAnimation(getActivity(),
								R.anim.slide_in_left, R.anim.slide_out_left).toBundle();

						Intent intent = new Intent(mContext, FriendsFacesInActivity.class);
						intent.putExtra("extra_friends", mPersons);
						// startActivity with an options bundle exists from API 16, so older
						// devices start without the slide animation.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							getActivity().startActivity(intent, translateBundle);
						} else {
							startActivity(intent);
						}
					}
				});
			}

			View vInvite = v.findViewById(R.id.meFriendsInvite);
			vInvite.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					final Bundle translateBundle = ActivityOptionsCompat.makeCustomAnimation(getActivity(), R.anim.slide_in_left,
							R.anim.slide_out_left).toBundle();

					Intent intent = new Intent(mContext, InviteActivity.class);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						getActivity().startActivity(intent, translateBundle);
					} else {
						startActivity(intent);
					}
				}
			});

			return v;
		}

		/**
		 * A network toggle's click reads the network name from the view's tag. If logged in, it
		 * logs out, greys the button, marks the networks as changed and restarts the loader
		 * without forcing a refresh. Otherwise it starts a login, and onLoggedIn then forces a
		 * refresh.
		 */
		private View.OnClickListener onSnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sn = (String) v.getTag();
				SocialRequest req = SocialRequestFactory.get(getActivity(), sn);
				if (req.isLoggedIn()) {
					req.logout();
					v.setBackgroundColor(Color.parseColor("#CCCCCC"));
					MyNetworksActivity.changed = true;
					reload(true, false);
				} else {
					req.login(MeFragment.this, MeFragment.this);
				}
			}
		};

		/**
		 * Builds one toggle per comma-separated entry of R.string.sns. Icon and background are
		 * looked up by the name as written, and the login state by its lowercase form: "Facebook"
		 * uses mDrawables["Facebook"] and isLogged["facebook"].
		 */
		private View getViewNetworks(ViewGroup parent, MeItemNetworks item) {
			View v = mInflater.inflate(R.layout.me_networks, parent, false);

			LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.snContainer);

			String sns = getResources().getString(R.string.sns);
			List<String> snItems = new ArrayList<String>(Arrays.asList(sns.split(",")));

			for (String sn : snItems) {
				ImageView imageView = new ImageView(getActivity());
				imageView.setTag(sn);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Elevation exists only from API 21.
					imageView.setElevation(8);
				}
				imageView.setImageResource(mDrawables.get(sn));
				imageView.setBackgroundResource(mBackgroundDrawables.get(sn));
				// Zero width with weight 1 splits the row equally among the networks.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				int marginLeft = getResources().getDimensionPixelSize(R.dimen.dp8);
				lp.setMargins(marginLeft, 0, 0, 0);
				imageView.setPadding(marginLeft, marginLeft, marginLeft, marginLeft);
				imageView.setLayoutParams(lp);
				imageView.setOnClickListener(onSnClick);

				Color.parseColor("#CCCCCC");
				// The activated state drives the background selector.
				if (!item.isLogged.get(sn.toLowerCase())) {
					imageView.setActivated(false);
				} else {
					imageView.setActivated(true);
				}
				linearLayout.addView(imageView);
			}
			return v;
		}

		private View getViewUserName(ViewGroup parent, MeItemUsername item) {
			View v = mInflater.inflate(R.layout.me_username, parent, false);

			TextView tvName = (TextView) v.findViewById(R.id.meUsernameName);
			ImageView ivPhoto = (ImageView) v.findViewById(R.id.meUsernamePic);

			tvName.setText(item.name);
			// The photo is resized to 48dp square and centre-cropped into the avatar.
			Picasso.with(mContext).load(item.photo).resizeDimen(R.dimen.dp48, R.dimen.dp48).centerCrop().into(ivPhoto);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Person mePerson = FacesInHttpClient.getMePerson();
					Intent i = new Intent(mContext, PersonScreenActivity.class);
					i.putExtra("EXTRA_PERSON", mePerson);
					startActivity(i);
				}
			});

			return v;
		}

		/**
		 * Binds one story to a card's front and back. It sets the distance, author, network icons,
		 * the front photo or map and the back map, builds a caption with clickable tags and event,
		 * wires the magnifier clicks and flip, and makes the visible face match the story's
		 * flipped flag. The parameters mPerson and mContext shadow the adapter fields of the same
		 * names.
		 */
		public void populateCard(final Person mPerson, final Person person, final StoryViewHolder vH, final Activity mContext,
				int distanceIconSize, int imageWidth, int imageHeight, int facesSize, final View cardView,
				final StoriesAdapter.OnFlipListener flipListener) {

			StoriesAdapter.fillSizeOfImage(person.storyevent, vH, imageWidth, imageHeight);

			// Native "faces.in" stories get no network icon on the front.
			if (!person.storyevent.sn.equals("faces.in")) {
				Picasso.with(mContext).load(SocialRequestFactory.get(mContext, person.storyevent.sn).getSocialIconId())
						.into(vH.snIconFront);
			}

			int meters = FacesInHttpClient.getDistanceInMeters(person.storyevent.place.lat, person.storyevent.place.lon);
			// -1 means no distance is known. Otherwise integer division: 1500 m gives 1 km, and
			// 999 m gives 0 km.
			int distance_km = meters == -1 ? -1 : meters / 1000;

			if (distance_km != -1) {
				// The kilometre value picks the small distance icon.
				int index = FacesFragment.getDistanceIndex(distance_km);
				int resource = FacesFragment.distanceDrawablesSmall[index];
				Picasso.with(mContext).load(resource).into(vH.ivDistance);
			} else {
				vH.ivDistance.setImageBitmap(null);
			}

			vH.tvCaption.setVisibility(View.VISIBLE);
			TextView captionTv = vH.tvCaption;

			// Cleared because a recycled card may still show the previous story's count.
			vH.numFriends.setText("");

			View.OnClickListener placeClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, PlaceDetailActivity.class);
					i.putExtra("place", person.storyevent.place);
					mContext.startActivityForResult(i, 87);
				}
			};

			// onSingleClick passes this tag as EXTRA_FORCE_MAP, so the back magnifier always
			// forces the map.
			vH.lupaBack.setTag(true);
			vH.placeLayout.setOnClickListener(placeClick);
			vH.placeLayoutBack.setOnClickListener(placeClick);

			// Author details are bound only when the person has an id, which getView supplies from
			// the screen owner.
			if (person.id != null) {
				vH.tvAuthorName.setText(person.cn);

				Picasso.with(mContext).load(person.photo).into((ImageView) vH.ivAuthorImage);

				if (distance_km != -1) {
					vH.tvDistance.setText(com.obvelin.facesin.backend.StringUtils.getDistance(person.storyevent.place.lat,
							person.storyevent.place.lon));
					// The distance icon is tinted with the distance text's colour.
					vH.ivDistance.setColorFilter(vH.tvDistance.getTextColors().getDefaultColor());
				} else {
					vH.tvDistance.setText("");
					vH.ivDistance.setImageBitmap(null);
				}

				vH.ivAuthorImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The person screen opens when the caller supplied a screen owner, and the
						// story list opens otherwise.
						@SuppressWarnings("rawtypes")
						Class screen = mPerson != null ? PersonScreenActivity.class : PersonStoriesActivity.class;

						Intent i = new Intent(mContext, screen);
						i.putExtra("EXTRA_PERSON", person);
						mContext.startActivityForResult(i, 87);
					}
				});

			}

			int bottomPadding = mContext.getResources().getDimensionPixelSize(R.dimen.placesSpacing);

			vH.front.setPadding(bottomPadding, bottomPadding, bottomPadding, bottomPadding);
			vH.back.setPadding(bottomPadding, bottomPadding, bottomPadding, bottomPadding);

			// Opens the place's page on the place's own network, except for geonames and faces.in
			// places; a null URL does nothing, and a device with no app for the link shows a
			// toast.
			View.OnClickListener onSnClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// open sn place url
					System.out.println("Place sn: " + person.storyevent.place.sn);
					System.out.println("Story sn: " + person.storyevent.sn);

					if (!person.storyevent.place.sn.equals("geonames") && !person.storyevent.place.sn.equals("faces.in")) {
						String url = SocialRequestFactory.get(mContext, person.storyevent.place.sn).getPlaceUrl(person.storyevent.place);
						if (url != null) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							try {
								mContext.startActivity(i);
							} catch (Exception e) {
								Toast.makeText(mContext, "No app to open url.", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			};
			// Unlike snIconFront, this icon is set for every network, faces.in included.
			Picasso.with(mContext).load(SocialRequestFactory.get(mContext, person.storyevent.sn).getSocialIconId())
					.into(vH.ivSocialIcon);
			vH.ivSocialIcon.setOnClickListener(onSnClick);

			// The first letter of the author's name is passed to getMapUrl for each map.
			String personChar = "";
			if (person.cn != null && person.cn.length() > 0) {
				personChar += person.cn.charAt(0);
			}

			// Both maps are imageWidth square: hybrid for the front fallback and roadmap for the
			// back.
			String mapUrlFront = com.obvelin.facesin.backend.StringUtils.getMapUrl(person.storyevent.place, imageWidth, imageWidth,
					"hybrid", personChar);
			String mapUrlBack = com.obvelin.facesin.backend.StringUtils.getMapUrl(person.storyevent.place, imageWidth, imageWidth,
					"roadmap", personChar);

			// The back map loads now only if the back is visible; otherwise onDoubleClick loads it
			// when the card flips.
			if (vH.back.getVisibility() == View.VISIBLE) {
				Picasso.with(mContext).load(mapUrlBack).into(vH.ivBack);
			}

			// Fills a size template in the photo URL with the card size, for example
			// ".../%dx%d/..." with 936 and 708 gives ".../936x708/...". The filled URL is written
			// back to the story, so later binds no longer see the placeholders.
			if (person.storyevent.photo != null && (person.storyevent.photo.contains("%dx%d") || person.storyevent.photo.contains("width=%d&height=%d"))) {
				person.storyevent.photo = String.format(Locale.US, person.storyevent.photo, imageWidth, imageHeight);
			}

			// Stories without a photo show the hybrid map on the front.
			String url = person.storyevent.photo != null ? person.storyevent.photo : mapUrlFront;

			// A URL without http: or https: is loaded as a local file path.
			if (!url.contains("http:") && !url.contains("https:")) {
				RequestCreator p = Picasso.with(mContext)
						.load(new File(url));

				// A photo with no meta is cropped to fill; a map, or a photo with meta, is fitted
				// whole.
				if ((person.storyevent.meta == null) && person.storyevent.photo != null) {
					p = p.fit().centerCrop();
				} else {
					p = p.fit().centerInside();
				}

				p.into(vH.ivFront);

			} else {
				// A separate Picasso instance, built on the first web photo, is used only to log
				// load failures. Spaces are encoded as %20 before loading.
				if (sPhotoLoader == null) {
					sPhotoLoader = new Picasso.Builder(mContext)
						.listener(new Picasso.Listener() {

							@Override
							public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
								if (exception != null) {
									exception.printStackTrace();
								}
							}

						}).build();
				}
				RequestCreator p = sPhotoLoader.load(url.replaceAll(" ", "%20"));

				if ((person.storyevent.meta == null) && person.storyevent.photo != null) {
					p = p.fit().centerCrop();
				} else {
					p = p.fit().centerInside();
				}

				p.into(vH.ivFront);
			}

			vH.nameFront.setText(person.storyevent.place.cn);
			vH.nameBack.setText(person.storyevent.place.cn);

			RelativeLayout.LayoutParams authorNameParams = (RelativeLayout.LayoutParams) vH.tvAuthorName.getLayoutParams();

			// A geonames story with timestamp 0 hides its age and moves the author name down 10dp
			// to fill the space.
			if ("geonames".equals(person.storyevent.place.sn) && person.storyevent.ts == 0) {
				vH.timeAgo.setVisibility(View.GONE);

				authorNameParams.topMargin = (int) mContext.getResources().getDimension(R.dimen.dp10);
			} else {
				authorNameParams.topMargin = 0;

				vH.timeAgo.setVisibility(View.VISIBLE);
				vH.timeAgo.setText(com.obvelin.facesin.backend.StringUtils.getTimeAgo(person.storyevent.ts));
			}

			vH.tvAuthorName.setLayoutParams(authorNameParams);

			RelativeLayout.LayoutParams imageFrameParam = (RelativeLayout.LayoutParams) vH.storyImageFrameLayout.getLayoutParams();

			// The caption is built as the message, then "attending" plus the event name, then
			// "with" and the tagged names, preceded by " - " when a message or event comes before
			// them.
			boolean hasEvent = false;
			boolean hasMsg = false;
			String allText = "";

			String attending = App.CONTEXT.getString(R.string.attending) + " ";

			if (person.storyevent != null && person.storyevent.event != null) {
				allText += attending + person.storyevent.event.cn;
				hasEvent = true;
			}

			// The caption is hidden only when the message, tags and event are all null; the image
			// then sits below the author picture.
			if (person.storyevent.msg == null && person.storyevent.faces == null && !hasEvent) {
				captionTv.setVisibility(View.GONE);

				imageFrameParam.addRule(RelativeLayout.BELOW, R.id.storyAuthorImage);

			} else {
				String captionText = "";

				if (!TextUtils.isEmpty(person.storyevent.msg)) {
					captionText += person.storyevent.msg;
					hasMsg = true;
				}

				if (person.storyevent.faces != null && person.storyevent.faces.length > 0) {

					if (!hasEvent && !hasMsg) {
						allText += App.CONTEXT.getString(R.string.with) + " ";
					} else {
						allText += " - " + App.CONTEXT.getString(R.string.with) + " ";
					}

					allText += com.obvelin.facesin.backend.StringUtils.joinWithAnd(person.storyevent.faces);
				}

				// For example, message "Lunch" with tags gives "Lunch" + " - with " + the joined
				// names, and the tag search below starts after "Lunch".
				allText = captionText + allText;

				SpannableString spanCaption = new SpannableString(allText);

				// The tagged-text style covers everything after the message: the event and the
				// names.
				spanCaption.setSpan(new TextAppearanceSpan(mContext, R.style.personTaggedText), captionText.length(), allText.length(), 0);

				if (person.storyevent.faces != null) {
					for (final FaceTag tag : person.storyevent.faces) {

						// Each name is searched for after the message, so a match inside the
						// message is not linked; repeated names link their first occurrence after
						// it.
						int index1 = allText.indexOf(tag.cn, captionText.length());
						int index2 = index1 + tag.cn.length();
						spanCaption.setSpan(new MyClickableSpan() {
							@Override
							public void onClick(View widget) {
								Person p = new Person();
								p.id = tag.id;
								p.cn = tag.cn;
								// A tapped name opens that person's stories on the same network as
								// the story.
								Intent i = new Intent(mContext, PersonStoriesActivity.class);
								i.putExtra("EXTRA_SN", person.storyevent.sn);
								i.putExtra("EXTRA_PERSON", p);
								mContext.startActivity(i);
							}
						}, index1, index2, 0);

						spanCaption.setSpan(new TextAppearanceSpan(mContext, R.style.clickableSpan), index1, index2, 0);
					}

				}

				if (hasEvent) {
					// The event name is searched for from the start of the whole caption.
					int start = allText.indexOf(person.storyevent.event.cn);
					int end = start + person.storyevent.event.cn.length();

					spanCaption.setSpan(new MyClickableSpan() {
						@Override
						public void onClick(View widget) {
							Intent intent = new Intent(mContext, EventDetailActivity.class);
							intent.putExtra("event", person.storyevent.event);
							mContext.startActivity(intent);
						}
					}, start, end, 0);

					spanCaption.setSpan(new TextAppearanceSpan(mContext, R.style.clickableSpan), start, end, 0);
				}

				captionTv.setVisibility(View.VISIBLE);
				captionTv.setLinksClickable(true);
				captionTv.setText(spanCaption);
				captionTv.setLinkTextColor(App.CONTEXT.getResources().getColor(R.color.appColor));
				// LinkMovementMethod is what delivers taps to the clickable spans.
				captionTv.setMovementMethod(new LinkMovementMethod());

				// Long presses on the caption are consumed and do nothing.
				captionTv.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});

				// Adds web, email and map-address links on top of the name and event spans.
				Linkify.addLinks(captionTv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);

				imageFrameParam.addRule(RelativeLayout.BELOW, R.id.caption);
			}

			vH.storyImageFrameLayout.setLayoutParams(imageFrameParam);

			// A single tap on either magnifier opens the picture screen. A double tap flips the
			// card and records the new side on the story.
			RichClickDetector.OnRichClickListener listener = new RichClickDetector.OnRichClickListener() {

				@Override
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public void onSingleClick(View v) {
					Intent i = new Intent(mContext, PictureActivity.class);
					i.putExtra("PICTURE_EVENT", person);
					i.putExtra("EXTRA_FORCE_MAP", (Boolean) v.getTag());
					// The front magnifier opens a hybrid map, and the back one a normal map.
					i.putExtra("EXTRA_MAP_TYPE", v == vH.lupaFront ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// The picture screen scales up from the front image's bounds.
						Bundle b = ActivityOptions.makeScaleUpAnimation(vH.ivFront, 0, 0, vH.ivFront.getWidth(), vH.ivFront.getHeight())
								.toBundle();
						mContext.startActivity(i, b);
					} else {
						mContext.startActivity(i);
					}
				}

				@Override
				public void onDoubleClick(View v) {
					// The flag lives on the story, so a rebind of a recycled card shows the same
					// face.
					person.storyevent.flipped = !person.storyevent.flipped;
					FlipAnimation flipAnimation = new FlipAnimation(vH.front, vH.back);

					AnalyticsUtils.sendEvent("flipCard", vH.front.getVisibility() == View.GONE ? "backToFront" : "frontToBack", null,
							null);

					// If the front is hidden, the card is on its back, so the animation runs in
					// reverse.
					if (vH.front.getVisibility() == View.GONE) {
						flipAnimation.reverse();
					}
					cardView.startAnimation(flipAnimation);

					// Only a flip to the back notifies the listener and loads the back map.
					if (person.storyevent.flipped) {
						if (flipListener != null) {
							flipListener.onFlipped(person);
						}
						Picasso.with(mContext).load(mapUrlBack).into(vH.ivBack);
					}
				}
			};

			new RichClickDetector(vH.lupaFront, mContext, listener);
			new RichClickDetector(vH.lupaBack, mContext, listener);

			// Makes a recycled card match its story. For example, a view left showing its back for
			// a story that isn't flipped gets its front shown and its back hidden.
			if (!person.storyevent.flipped && vH.front.getVisibility() == View.GONE) {
				vH.front.setVisibility(View.VISIBLE);
				vH.back.setVisibility(View.GONE);
			} else if (person.storyevent.flipped && vH.back.getVisibility() == View.GONE) {
				vH.back.setVisibility(View.VISIBLE);
				vH.front.setVisibility(View.GONE);
			}
		}

		private void initLikeButton(View v, final Person person, final StoryViewHolder vH) {

			// Hidden for stories with timestamp 0 and for networks without like and comment
			// support.
			if (person.storyevent.ts == 0 || !SocialRequestFactory.get(getActivity(), person.storyevent.sn).supportsLikeAndComment()) {
				vH.likeButton.setVisibility(View.GONE);

			} else {
				vH.likeButton.setVisibility(View.VISIBLE);

				vH.numLikes.setText("" + person.storyevent.likes);

				// The map and the tag both link the button to this story id; onLikeResult compares
				// them to see whether the button still shows this story.
				mEventLikeView.put(person.storyevent.id, vH.likeButton);
				vH.likeButton.setTag(person.storyevent.id);

				if (person.storyevent.liked) {
					// A liked story's heart is tinted in the app colour.
					vH.ivLike.setColorFilter(mAppColor);
				} else {
					vH.ivLike.setColorFilter(null);
				}

				vH.likeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						likeOrUnlike(person);
					}
				});
			}
		}

		public void initCommentsButton(View v, final Person person, final StoryViewHolder vH) {
			// Uses the same visibility rule as the like button.
			if (person.storyevent.ts == 0 || !SocialRequestFactory.get(getActivity(), person.storyevent.sn).supportsLikeAndComment()) {
				vH.comments.setVisibility(View.GONE);
			} else {
				vH.comments.setVisibility(View.VISIBLE);
				vH.numComments.setText("" + person.storyevent.comments);
			}
		}

		private void likeOrUnlike(Person person) {
			// Asks the network to set the opposite of the current like state. The local state
			// changes only when onLikeResult reports success.
			SocialRequestFactory.get(mContext, person.storyevent.sn).like(person.storyevent.id, !person.storyevent.liked,
					onLikeResult);

			// The analytics label comes from the state before the change.
			AnalyticsUtils.sendEvent("likeButton", person.storyevent.liked ? "unlike" : "like", null, null);
		}

		/**
		 * On success, finds the story in the current rows and toggles its liked flag and count: 4
		 * likes, not liked, becomes 5, liked. Nothing is applied once the activity has finished.
		 */
		private SocialRequest.OnRequestCallback onLikeResult = new SocialRequest.OnRequestCallback() {
			@Override
			public void onRequestResult(boolean result, String postId) {
				if (LifecycleUtils.isAtivityFinished(mContext)) {
					return;
				}

				if (result) {
					final StoryEvent event = getEventById(postId);
					// The story is gone if a refresh replaced the list while the request ran.
					if (event == null) {
						return;
					}
					event.liked = !event.liked;

					event.likes += event.liked ? 1 : -1;

					// The new like state is queued for persistence, whatever story the view now
					// shows.
					App.jobManager.addJob(new UpdateStoryEventJob(event.id, event.sn, event.likes, event.comments, event.liked));

					View buttonLike = mEventLikeView.get(postId);

					// The button may have been recycled for another story since the request
					// started; it is animated only if its tag still holds this post id.
					final boolean valid = buttonLike.getTag().equals(postId);

					if (valid) {
						final ImageView ivLike = (ImageView) buttonLike.findViewById(R.id.imageViewLike);
						final TextView numLikes = (TextView) buttonLike.findViewById(R.id.textViewNumLikes);

						// Spins 360 degrees for a like and -360 for an unlike over 500 ms. The
						// colour and count switch at 250 ms, halfway through the spin.
						int degrees = event.liked ? 360 : -360;
						AnimatorSet set = new AnimatorSet();
						set.playTogether(ObjectAnimator.ofFloat(buttonLike, "rotation", 0, degrees));
						set.setDuration(500);
						set.start();

						buttonLike.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (event.liked) {
									ivLike.setColorFilter(mAppColor);
								} else {
									ivLike.setColorFilter(null);
								}

								numLikes.setText("" + event.likes);
							}
						}, 250L);

						// Rebinding lets every card showing this story pick up the new count.
						MeFragment.MeAdapter.this.notifyDataSetChanged();
					}
				}
			}
		};

		/**
		 * Linear search of the current rows for the first card whose story id matches; null if a
		 * reload removed it.
		 */
		private StoryEvent getEventById(String postId) {
			for (MeItem item : mItems) {
				if (item.getType() == MeItemType.PERSON) {
					Person person = ((MeItemPerson) item).getPerson();

					if (postId.equals(person.storyevent.id)) {
						return person.storyevent;
					}
				}
			}
			return null;
		}
	}

	@Override
	public void onLoggedIn(String sn) {
		// The networks-changed flag is set even if the fragment is gone.
		MyNetworksActivity.changed = true;
		if (LifecycleUtils.isFragmentFinished(this)) {
			return;
		}

		// A new login restarts the loader with a forced refresh.
		reload(true, true);
	}

	@Override
	public void onRefresh() {
		reload(true, true);
	}

	@Override
	public Loader<LoaderResult<MeScreenLoader.MeScreenResult>> onCreateLoader(int i, Bundle bundle) {
		// initLoader passes null args, which count as no forced refresh.
		boolean forceRefresh = false;
		if (bundle != null) {
			forceRefresh = bundle.getBoolean("refresh");
		}

		return new MeScreenLoader(getActivity(), forceRefresh);
	}

	/**
	 * Clears the spinner, then hands a failed or partial result (missing persons or stories) to
	 * onFailure, even when the exception is null.
	 */
	@Override
	public void onLoadFinished(Loader<LoaderResult<MeScreenLoader.MeScreenResult>> loader,
			LoaderResult<MeScreenLoader.MeScreenResult> loaderResult) {
		ptrLayout.setRefreshing(false);
		if (loaderResult.exception != null || loaderResult.result == null || loaderResult.result.persons == null
				|| loaderResult.result.personStories == null) {
			onFailure(loaderResult.exception);
		} else {
			// Persons are set first, then stories rebuild mItems and the location bar, and
			// checkUpdateUi redraws once both exist.
			onPersonsResponse(loaderResult.result.persons);
			onStoriesResponse(loaderResult.result.personStories);

			checkUpdateUi();
		}
	}

	/**
	 * Nothing is cleared here, so mItems and mPersons keep their last values.
	 */
	@Override
	public void onLoaderReset(Loader<LoaderResult<MeScreenLoader.MeScreenResult>> loader) {
	}
}
