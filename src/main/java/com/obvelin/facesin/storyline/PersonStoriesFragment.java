/*
 * Shows one person's storyline screen: it reads the person and an optional network from the host
 * activity's intent, loads that person's stories through a loader, and fills the list and a status
 * bar above it. Loaded data flows from onCreateLoader through onLoadFinished into
 * onStoriesResponse, which copies fields onto mPerson, builds the story rows, picks the friendship
 * path, and calls updateNaw to set the bar's text and click handlers for the current mode. The
 * layout must be inflated in onCreateViewAbstract before onActivityCreated runs, and reload needs
 * the refresh layout and animation adapter that onActivityCreated sets up. Several actions (vibes,
 * messaging ids, friend requests) read the last loaded answer kept in mPersonResponse.
 */
package com.obvelin.facesin.storyline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.GoogleMap;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.obvelin.facesin.App;
import com.obvelin.facesin.MyNetworksActivity;
import com.obvelin.facesin.PictureActivity;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.backend.NetworkUtils;
import com.obvelin.facesin.backend.NotificationsProvider;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.checkin.CheckinPlacesActivity;
import com.obvelin.facesin.contacts.Contact;
import com.obvelin.facesin.contacts.find.ui.ContactsListActivity;
import com.obvelin.facesin.custom.RoundedImageView;
import com.obvelin.facesin.domain.Face;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.StoryEvent;
import com.obvelin.facesin.invite.SetFavoriteJob;
import com.obvelin.facesin.jobs.SendFollowJob;
import com.obvelin.facesin.jobs.SendVibeJob;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.loaders.PersonContactLoader;
import com.obvelin.facesin.loaders.PersonStoriesLoader;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.ui.ApiErrorHandlerFragment;
import com.obvelin.facesin.ui.acl.NawAclActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that is its own loader callback for the storyline, its own callback for a network
 * friendship check, and its own pull-to-refresh listener.
 */
public class PersonStoriesFragment extends ApiErrorHandlerFragment implements LoaderManager.LoaderCallbacks<LoaderResult<Person>>, SocialRequest.OnRequestCallback, SwipeRefreshLayout.OnRefreshListener {

	private static final String SAVE_SHOWING_VIBE_DIALOG = "showing_vibe_dialog";
	public static final String SAVE_EVENTS = "SAVE_EVENTS";
	public static final String SAVE_IS_FRIEND = "SAVE_IS_FRIEND";
	/**
	 * Set to true whenever a favorite toggle actually changes the value; this class never sets it
	 * back to false.
	 */
	public static boolean changedFavorite = false;

	public static final String EXTRA_SN = "EXTRA_SN";
	public static final String EXTRA_PERSON = "EXTRA_PERSON";
	/**
	 * A notification tag whose hashCode() is used as the id of the notification to cancel on first
	 * creation.
	 */
	public static final String EXTRA_NOTIF_ID = "EXTRA_NOTIF_ID";
	public static final String EXTRA_NEW_EVENT = "EXTRA_NEW_EVENT";

	/**
	 * The person's ids on facebook and linkedin, taken from the loaded answer's faces; null until
	 * a load succeeds or when no matching face exists.
	 */
	private String mFbId;
	private String mLiId;
	private ListView mListView;
	/**
	 * The person passed in the intent; later loads write user, follow, photo and favorite onto
	 * this same object.
	 */
	private Person mPerson;
	/**
	 * Last successfully loaded answer; stays null until the first load, and sendVibe does nothing
	 * while it is null.
	 */
	private Person mPersonResponse;
	private AlertDialog mVibeDialog;

	private Person mePerson;
	private boolean mPersonMe;
	private AlertDialog mFollowDialog;

	private StoriesAdapter mAdapter;
	public Contact mContact;
	/**
	 * One wrapper Person per non-nearby story event, kept across configuration changes via
	 * SAVE_EVENTS.
	 */
	private List<Person> mStories;
	private boolean mIsFriend;

	private MyDetailsLoaderCallback details;

	private SwipeRefreshLayout ptrLayout;
	private View mLoadingContent;
	private View mViewCurrenLocation;
	private TextView tvCurrentLocation;
	private View mVNawOverflow;

	private SwingBottomInAnimationAdapter sbi;

	/**
	 * Host activity, set only between onAttach and onDetach.
	 */
	private Activity parent = null;
	private View layout;

	/**
	 * Network named in the intent; when set it is passed to the loader, empty storylines trigger a
	 * friendship check on it, and facebook selects the graph photo URL.
	 */
	private String mSn;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.parent = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		parent = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The dialog is recorded as showing and then dismissed, so onActivityCreated can rebuild
		// it from the flag instead of leaking the old window.
		outState.putBoolean(SAVE_SHOWING_VIBE_DIALOG, mVibeDialog != null && mVibeDialog.isShowing());
		outState.putSerializable(SAVE_EVENTS, (Serializable) mStories);
		outState.putSerializable(SAVE_IS_FRIEND, mIsFriend);

		if (mVibeDialog != null && mVibeDialog.isShowing()) {
			mVibeDialog.dismiss();
			mVibeDialog = null;
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A missing Person extra, or any failure reading the extras, finishes the host activity
		// and stops setup here.
		if (parent != null) {
			try {
				mPerson = (Person) parent.getIntent().getSerializableExtra(EXTRA_PERSON);
				mSn = parent.getIntent().getStringExtra(EXTRA_SN);
				if (mPerson == null) {
					parent.finish();
					return;
				}
			} catch (Exception e) {
				parent.finish();
				return;
			}
		}

		// Only on first creation, so a rotation does not cancel the notification again.
		if (savedInstanceState == null) {
			String notifId = null;

			Intent intent = getActivity().getIntent();
			if (intent != null) {
				notifId = intent.getStringExtra(EXTRA_NOTIF_ID);
			}

			if (notifId != null && parent != null) {
				final Object service = parent.getSystemService(Context.NOTIFICATION_SERVICE);
				if (service != null) {
					final NotificationManager notifManager = (NotificationManager) service;
					notifManager.cancel(notifId.hashCode());
				}
			}
		}

		mePerson = FacesInHttpClient.getMePerson();

		// Failures here, for example when no current user is known, are reported to Crashlytics
		// and the activity is finished.
		try {
			mPersonMe = mPerson.id.equals(mePerson.id);
		} catch (Exception e) {
			Crashlytics.getInstance().core.logException(e);
			parent.finish();
		}

		mViewCurrenLocation = layout.findViewById(R.id.currentLocation);
		tvCurrentLocation = (TextView) layout.findViewById(R.id.tvCurrentLocation);
		mVNawOverflow = layout.findViewById(R.id.nawOverflow);
		mListView = (ListView) layout.findViewById(R.id.personStoryLineListView);
		mLoadingContent = layout.findViewById(R.id.loadingContent);

		// The adapter starts empty; the swing-in wrapper needs its list view set before it becomes
		// the list's adapter, and reload resets it so rows animate in again.
		mAdapter = new StoriesAdapter(getActivity(), new LinkedList<Person>(), mPerson);
		sbi = new SwingBottomInAnimationAdapter(mAdapter);
		sbi.setAbsListView(mListView);
		mListView.setAdapter(sbi);

		ActionBarActivity aba = (ActionBarActivity) getActivity();
		if (aba != null) {
			ActionBar ab = aba.getSupportActionBar();
			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setTitle(mPerson.cn);
			}
		}

		boolean showingVibeDialog = false;

		// After a configuration change the stories and friend flag are restored, so the list can
		// show before the loader redelivers.
		if (savedInstanceState != null) {
			showingVibeDialog = savedInstanceState.getBoolean(SAVE_SHOWING_VIBE_DIALOG, false);
			try {
				mStories = (List<Person>) savedInstanceState.getSerializable(SAVE_EVENTS);
				mIsFriend = savedInstanceState.getBoolean(SAVE_IS_FRIEND);
			} catch (Exception e) {
			}
		}

		if (mStories != null) {
			LocationService.locationListener = null;
			// Restored rows show at once for a friend; otherwise, with a network set, the
			// add-friend prompt is shown again.
			if (mIsFriend) {
				mListView.setVisibility(View.VISIBLE);
				mLoadingContent.setVisibility(View.GONE);
				mAdapter.setStories(mStories);
			} else if (mSn != null) {
				showAddFriendLayout();
			}
		}

		// Get UI Activity Elements
		ptrLayout = (SwipeRefreshLayout) layout.findViewById(R.id.ptr_layout);
		ptrLayout.setOnRefreshListener(this);
		ptrLayout.setColorSchemeResources(R.color.pullColor1, R.color.pullColor2, R.color.pullColor3, R.color.pullColor4);


		// An intent extra asks to clear the unread notification count when this screen opens.
		if (getActivity().getIntent() != null && getActivity().getIntent().getBooleanExtra("EXTRA_DELETE_UNREAD", false))
			NotificationsProvider.getInstance(App.CONTEXT).clearUnread();

		// initLoader here means a loader that survived rotation hands back its existing result
		// instead of loading again.
		reload(false, false);

		setHasOptionsMenu(true);

		// The vibe dialog is reopened last, after views, adapter and loader are in place.
		if (showingVibeDialog) {
			showVibeDialog();
		}

	}

	@Override
	protected View onCreateViewAbstract(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Kept in a field because onActivityCreated and showAddFriendLayout look their views up
		// inside it.
		layout = inflater.inflate(R.layout.person_storyline, container, false);

		details = new MyDetailsLoaderCallback();

		return layout;
	}

	@Override
	protected void reload(boolean restart, boolean forceRefresh) {
		// The spinner is switched on here and off in onLoadFinished and onStoriesResponse.
		ptrLayout.setRefreshing(true);
		sbi.reset();

		// restart replaces the loader and passes the "refresh" flag that onCreateLoader reads;
		// otherwise initLoader reuses any existing loader with no arguments, so forceRefresh is
		// false.
		if (restart) {
			final Bundle args = new Bundle();
			args.putBoolean("refresh", forceRefresh);
			getLoaderManager().restartLoader(LoaderConstants.LOADER_ID_LOAD_PERSON_STORIES, args, this);
		} else {
			getLoaderManager().initLoader(LoaderConstants.LOADER_ID_LOAD_PERSON_STORIES, null, this);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.stories_activity, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mFollowDialog != null && mFollowDialog.isShowing())
			mFollowDialog.dismiss();
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsUtils.sendScreenView(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsUtils.sendScreenView("Person storyline screen");
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
        // Results go to the facebook request handler and to the adapter, in that order.
        SocialRequestFactory.get(getActivity(), "facebook").onActivityResult(requestCode, resultCode, data);
        mAdapter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The network list is a comma-separated resource lowercased before matching; for
		// "Facebook,LinkedIn" the list is ["facebook", "linkedin"] and both message items stay
		// visible.
		String sns = getResources().getString(R.string.sns).toLowerCase();
		List<String> snItems = new ArrayList<String>(Arrays.asList(sns.split(",")));
		menu.findItem(R.id.action_facebook_message).setVisible(snItems.contains("facebook"));
		menu.findItem(R.id.action_linkedin_message).setVisible(snItems.contains("linkedin"));

		// The branches are exclusive: a followed person hides vibe and check-in, another person
		// hides check-in, and the user's own page hides every social and contact action.
		if (mPerson.follow) {
			menu.findItem(R.id.action_vibe).setVisible(false);
			menu.findItem(R.id.action_vibe).setEnabled(false);
			menu.findItem(R.id.action_checkin).setVisible(false);
			menu.findItem(R.id.action_checkin).setEnabled(false);

		} else if (!mPersonMe) {
			menu.findItem(R.id.action_checkin).setVisible(false);

		} else if (mPersonMe) {
			menu.findItem(R.id.action_favorite).setVisible(false);
			menu.findItem(R.id.action_vibe).setVisible(false);
			menu.findItem(R.id.action_facebook_message).setVisible(false);
			menu.findItem(R.id.action_linkedin_message).setVisible(false);
			menu.findItem(R.id.action_contact_book).setVisible(false);
			menu.findItem(R.id.action_checkin).setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
				result = true;
				break;

			case R.id.action_checkin:
				startActivity(new Intent(getActivity(), CheckinPlacesActivity.class));
				result = true;
				break;

			case R.id.action_vibe:
				sendVibe();
				result = true;
				break;

			case R.id.action_favorite:
				// The icon and the flag flip together; a job is only queued when the value really
				// changes.
				if (mPerson != null) {
					AnalyticsUtils.sendEvent("Toggle Favorite", "Via ActionBar", null, null);
					setFavorite(item, mPerson, !mPerson.favorite);
				}
				result = true;
				break;

			case R.id.action_facebook_message:
				AnalyticsUtils.sendEvent("Send Facebook Message", "Via ActionBar", null, null);
				sendFacebookMessage();
				result = true;
				break;

			case R.id.action_linkedin_message:
				AnalyticsUtils.sendEvent("Send LinkedIn Message", "Via ActionBar", null, null);
				sendLinkedInMessage();
				result = true;
				break;

			case R.id.action_contact_book:
				// Send intent to ContactLIst
				AnalyticsUtils.sendEvent("Find on contact book", "Via ActionBar", null, null);
				actionContactBook();
				result = true;
				break;

			default: {
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	private void sendLinkedInMessage() {
		Intent i = new Intent(getActivity(), SendLinkedInMessageActivity.class);
		// mLiId is null until a load has found a linkedin face.
		i.putExtra("EXTRA_RECIPIENT_ID", mLiId);
		startActivity(i);
	}

	private void actionContactBook() {
		Intent i = new Intent(getActivity(), ContactsListActivity.class);
		i.setAction("android.intent.action.SEARCH");
		i.putExtra("query", mPerson.cn);
		startActivity(i);
	}

	private void sendFacebookMessage() {
		// Opens a messaging URI for the facebook id; when no installed app handles it the
		// exception is caught and only printed.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/" + mFbId));
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The icon always follows the requested value, while the job and the static flag fire only
	 * when it differs from mPerson.favorite.
	 */
	private void setFavorite(MenuItem item, Person person, boolean favorite) {
		if (favorite) {
			item.setIcon(R.drawable.ic_action_rating_important_dark);
		} else {
			item.setIcon(R.drawable.ic_action_rating_not_important_dark);
		}

		if (favorite != mPerson.favorite) {
			SetFavoriteJob.addJob(mPerson, favorite);
			changedFavorite = true;
		}

		mPerson.favorite = favorite;
	}

	public void onStoriesResponse(Person person) {
        // Answers arriving after the activity has finished, or without story events, are dropped
        // without touching any view.
        if (LifecycleUtils.isAtivityFinished(getActivity()) || person == null || person.storyevents == null) {
            return;
        }

		mPersonResponse = person;
		mFbId = faceId("facebook");
		mLiId = faceId("linkedin");
		// Copied onto mPerson because the menu, updateNaw and the follow popup all read these
		// flags from it.
		mPerson.user=person.user;
		mPerson.follow=person.follow;
		
		// The photo is only derived once; an existing photo is never replaced.
		if (mPerson.photo == null)
			fetchPhoto(person);

		mStories = new LinkedList<Person>();
		StoryEvent nearbyEvent = null;
		// Events are split by network: the "nearby" event drives the status bar and is not a row.
		// For events [facebook, nearby, linkedin] two rows are built; if several nearby events
		// come, the last one wins.
		for (int i = 0; i < person.storyevents.length; i++) {
			if (person.storyevents[i].sn.equals("nearby")) {
				nearbyEvent = person.storyevents[i];

			} else {
				Person p = new Person();
				p.storyevent = person.storyevents[i];
				p.sn = p.storyevent.sn;
				mStories.add(p);
			}
		}

		// Update
        ptrLayout.setRefreshing(false);
		mAdapter.setPerson(mPerson);
		mAdapter.setStories(mStories);
		// An empty storyline may mean the two people are not connected on the chosen network, so
		// that is checked; any rows mean friendship is assumed and the list slides up from its own
		// height to 0 over 600 ms.
		if (mStories.size() == 0) {
			checkIsFriend();
		} else {
			mIsFriend = true;
			ObjectAnimator.ofFloat(mListView, "translationY", mListView.getHeight(), 0).setDuration(600).start();
			mListView.setVisibility(View.VISIBLE);
			mLoadingContent.setVisibility(View.GONE);
		}

		updateNaw(nearbyEvent, mPerson);

		// Rebuilds the options menu so onPrepareOptionsMenu sees the follow flag just copied in.
		getActivity().invalidateOptionsMenu();

	}

	/**
	 * Picks one mode for the status bar: followed person, own page, non-user or user. Click
	 * listeners are cleared first so handlers from an earlier mode never remain.
	 */
	private void updateNaw(StoryEvent nearbyEvent, Person  currentPerson) {

		mViewCurrenLocation.setOnClickListener(null);
		mVNawOverflow.setOnClickListener(null);

		// Sets default visibility and text from the nearby event; the branches below may override
		// both.
		checkForNearby(nearbyEvent);

		boolean nawEnabled = App.getSp().getBoolean("nearbyAwareness", false);

		if(mPerson.follow) {
			mViewCurrenLocation.setVisibility(View.VISIBLE);
			updateNawButtonFollow();
		} else if (mPersonMe) {
			// This is me
			mViewCurrenLocation.setVisibility(View.VISIBLE);
            // The whole bar toggles the feature only when it is off or no nearby event exists;
            // otherwise a bar tap does nothing and the text's own listener opens the map.
            boolean tapEveryWhere = nearbyEvent == null || !nawEnabled;
            updateNawButton(nawEnabled, tapEveryWhere);

            // With the feature on and a nearby event present, the location text from
            // checkForNearby is left in place.
            if (!nawEnabled) {
                updateNawText(App.CONTEXT.getString(R.string.start_nearby_awareness));
            } else if (nearbyEvent == null) {
                updateNawText(App.CONTEXT.getString(R.string.stop_nearby_awareness));
            }

        } else if (!mPerson.user) {
			// Non-users get a share prompt, which first needs their contact entry from the contact
			// loader.
			startContactDetailsLoader();
		} else if (mPerson.user ) {
			// For other users the bar is shown only when both the feature and a nearby event are
			// present.
			if (nawEnabled && nearbyEvent != null) {
				updateNawButtonVibes();
			} else {
				mViewCurrenLocation.setVisibility(View.GONE);
			}
		}

	}

	private void updateNawButtonFollow() {
		mViewCurrenLocation.setVisibility(View.VISIBLE);
		// The format string takes the person's display name.
		tvCurrentLocation.setText(String.format(getResources().getString(R.string.you_are_following), mPerson.cn));
		mVNawOverflow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				showPopup(view);
			}
		});


	}

	public void showPopup(View v) {
		PopupMenu popup = new PopupMenu(getActivity(), v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.unfollow_popup, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.unfollow:
						// Unfollowing queues the job, then returns RESULT_OK with an "unfollow"
						// extra to the caller and closes the screen.
						SendFollowJob.send(mPerson, false);
						Intent returnIntent = new Intent();
						returnIntent.putExtra("unfollow", true);
						getActivity().setResult(Activity.RESULT_OK, returnIntent);
						getActivity().finish();
						return true;
				}
				return false;
			}
		});
		popup.show();
	}

	public void updateNawButtonShare(final Contact contact) {
		log("UpdateNAWButton Share!!!");
		// Both the overflow menu's single item and a tap anywhere on the bar start the same share.
		mVNawOverflow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				ActionBarActivity ab = (ActionBarActivity) getActivity();
				if (ab != null) {
					// The popup uses the action bar's themed context so it matches the bar's
					// styling.
					Context ctx = ab.getSupportActionBar().getThemedContext();
					if (ctx != null) {
						PopupMenu myPopup = new PopupMenu(ctx, mVNawOverflow);

						myPopup.getMenu().add(R.string.share_facesin);
						myPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								shareAction(contact);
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
			public void onClick(final View v) {
				shareAction(contact);
			}

		});
	}

	private void shareActionVibe(Contact contact) {
		// The vibe invite body carries the download link and the subject carries the current
		// user's name.
		String body = String.format(App.CONTEXT.getString(R.string.share_body_vibe), App.CONTEXT.getString(R.string.download_url));
		String subject = String.format(App.CONTEXT.getString(R.string.share_subject_vibe), FacesInHttpClient.getMePerson().cn);

		shareAction(contact, body, subject);

	}

	private void shareAction(Contact contact, String body, String subject) {

		Intent i = new Intent(android.content.Intent.ACTION_SENDTO);
		// The channel is chosen by what the contact has: emails first (mailto to all, e.g.
		// "mailto:a,b?subject=..&body=.."), then phone numbers (smsto to all), and otherwise a
		// generic send with subject and text extras.
		if (contact != null && contact.emails != null && contact.emails.size() > 0) {
			String emails = TextUtils.join(",", contact.emails);
			String uriText = "mailto:" + emails + "?subject=" + subject + "&body=" + body;
			Uri uri = Uri.parse(uriText);
			i.setData(uri);
		} else if (contact != null && contact.phoneNumbers != null && contact.phoneNumbers.size() > 0) {
			String numbers = TextUtils.join(",", contact.phoneNumbers);
			i.putExtra(Intent.EXTRA_TEXT, body);

			Uri uri = Uri.parse("smsto:" + numbers + "?body=" + body);
			i.setData(uri);
		} else {
			// Replaces ACTION_SENDTO, since a typed send with extras needs no recipient data.
			i.setAction(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_TEXT, body);
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		// Shown through a chooser so the user picks the app.
		startActivity(Intent.createChooser(i, App.CONTEXT.getString(R.string.share_using)));
		AnalyticsUtils.sendEvent("NawButton Clicked", "Share FacesIn", null, null);
	}

	private void shareAction(Contact contact) {
		String inviteUrl = FacesInHttpClient.getReferralLink();

		// Locale.US keeps the formatting of the referral link independent of the device locale.
		String body = String.format(Locale.US, App.CONTEXT.getString(R.string.share_body), inviteUrl);
		String subject = App.CONTEXT.getString(R.string.share_subject);

		shareAction(contact, body, subject);

	}

	private void updateNawButtonVibes() {
		// Only the overflow menu is wired here; the bar tap listener stays cleared from updateNaw.
		mVNawOverflow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				ActionBarActivity ab = (ActionBarActivity) getActivity();
				if (ab != null) {
					Context ctx = ab.getSupportActionBar().getThemedContext();
					if (ctx != null) {
						PopupMenu myPopup = new PopupMenu(ctx, mVNawOverflow);

						myPopup.getMenu().add(R.string.send_vibe_nearby_awareness);
						myPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								AnalyticsUtils.sendEvent("NawButton Clicked", "Send Vibe", null, null);
								AnalyticsUtils.sendEvent("Send Vibe", "Via NAW bar", null, null);
								sendVibe();
								return true;
							}
						});

						myPopup.show();
					}
				}
			}

		});
	}

	private void sendVibe() {
		// Nothing is sent before the person's answer is in, which tells whether they use the app.
		if (mPersonResponse == null) {
			return;
		}
		// The job is queued in every other case; only the feedback differs. Non-users get the
		// invite dialog instead of a toast. When offline, the toast says the vibe will be sent later.
		SendVibeJob.SendVibe(mPersonResponse);
		if (!mPersonResponse.user) {
			showVibeDialog();

			// If not a Facesin user dont show toast
		} else if (!NetworkUtils.isConnected()) {
			Toast.makeText(App.CONTEXT, R.string.vibe_will_be_sent_once_a_connection_is_available, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(App.CONTEXT, String.format(App.CONTEXT.getString(R.string.vibe_sent), mPerson.cn), Toast.LENGTH_LONG).show();
		}
	}

	private void showVibeDialog() {
		if (mPerson != null && mPerson.cn != null) {
			String cn = mPerson.cn;

			// The first word of the display name is used: "Ann Lee" gives "Ann"; a one-word name
			// is kept whole.
			String[] split = cn.split(" ");
			if (split != null && split.length > 1) {
				cn = split[0];
			}

			String message = App.CONTEXT.getString(R.string.message_vibe_not_user);
			// The message format takes the first name twice.
			message = String.format(message, cn, cn);

			mVibeDialog = new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the field first means onSaveInstanceState no longer records
							// the dialog as showing.
							if (mVibeDialog != null) {
								mVibeDialog.dismiss();
								mVibeDialog = null;
							}

							// mContact comes from the contact loader; when it is null the share
							// falls back to a generic send.
							shareActionVibe(mContact);
						}
					}).create();

			mVibeDialog.show();
		}
	}

	/**
	 * Builds the own-page bar: the popup label reflects the current state, and the privacy item is
	 * added only while the feature is on.
	 */
	private void updateNawButton(final boolean nawEnabled, final boolean tapEveryWhere) {

		mVNawOverflow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				String res;
				if (!nawEnabled) {
					res = App.CONTEXT.getString(R.string.start_nearby_awareness);
				} else {
					res = App.CONTEXT.getString(R.string.stop_nearby_awareness);
				}

				ActionBarActivity ab = (ActionBarActivity) getActivity();
				if (ab != null) {
					Context ctx = ab.getSupportActionBar().getThemedContext();
					if (ctx != null) {
						PopupMenu myPopup = new PopupMenu(ctx, mVNawOverflow);

						// Item ids 1 and 2 are what the switch below matches on.
						myPopup.getMenu().add(1, 1, 1, res);
						if (nawEnabled) {
							myPopup.getMenu().add(1, 2, 2, R.string.privacy_control);
						}
						myPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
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
			public void onClick(final View v) {
				// The flag was fixed when the bar was built, so a later change takes effect only
				// after updateNaw runs again.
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

	private void nawButtonAction(boolean nawEnabled) {
		// Flips the "nearbyAwareness" preference, the same key updateNaw reads.
		boolean value = !nawEnabled;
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
		// initLoader reuses the loader, and when that loader already holds data it delivers it
		// again. So updateNaw runs again with the preference just written. commit() writes
		// synchronously so that the rerun reads the new value.
		reload(false, false);
	}

	private void updateNawText(String resourceText) {
		tvCurrentLocation.setText(resourceText);
	}

	private void checkForNearby(StoryEvent nearbyEvent) {
		mViewCurrenLocation.setVisibility(nearbyEvent == null ? View.GONE : View.VISIBLE);

		if (nearbyEvent != null) {
			String text;
			// A place with neither radius nor r above zero is described as a spot near a named
			// place; otherwise as being in a city or country, for example "Lisbon" plus ",
			// Portugal" when c is present.
			if (nearbyEvent.place.radius <= 0 && nearbyEvent.place.r <= 0) {
				text = String.format(App.CONTEXT.getString(R.string.nearby_some_place), nearbyEvent.place.cn);
			} else {
				text = String.format(App.CONTEXT.getString(R.string.in_country_or_city),
						nearbyEvent.place.cn + (nearbyEvent.place.c != null ? ", " + nearbyEvent.place.c : ""));
			}
			// The relative time of the event is appended after a comma.
			tvCurrentLocation.setText(text + ", " + StringUtils.getTimeAgo(nearbyEvent.ts));

			// Opens the picture screen forced to a normal map, with a copy of the person that
			// carries the nearby event.
			tvCurrentLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), PictureActivity.class);
					Person nearby = new Person(mPerson.cn, mPerson.id, mPerson.photo);
					nearby.storyevent = nearbyEvent;
					i.putExtra("PICTURE_EVENT", nearby);
					i.putExtra("EXTRA_FORCE_MAP", true);
					i.putExtra("EXTRA_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL);
					getActivity().startActivity(i);
				}
			});
		}

	}


	private void startContactDetailsLoader() {
		log("Initing loader manager for person contact details");
		// initLoader keeps one contact loader per screen, so later updateNaw calls get the cached
		// contact back instead of a new query.
		getLoaderManager().initLoader(LoaderConstants.LOADER_ID_PERSON_CONTACT, null, details);
	}

	/**
	 * Loads the person's local contact entry, then turns the bar into a share prompt aimed at that
	 * contact.
	 */
	private class MyDetailsLoaderCallback implements LoaderManager.LoaderCallbacks<Contact> {

		@Override
		public Loader<Contact> onCreateLoader(int id, Bundle args) {
			log("onCreateLoader");

			return new PersonContactLoader(getActivity(), mPerson);
		}

		@Override
		public void onLoadFinished(Loader<Contact> loader, Contact contact) {
			log("onLoaderFinished");

			// The share prompt is shown whether or not a contact was found.
			mViewCurrenLocation.setVisibility(View.VISIBLE);
			tvCurrentLocation.setText(String.format(App.CONTEXT.getString(R.string.share_facesin_with_s), mPerson.cn));

			if (contact == null)
				log("Contact null");
			log("Loader finished");

			// Stored so the vibe dialog's share can reuse it later.
			mContact = contact;
			updateNawButtonShare(contact);
		}

		@Override
		public void onLoaderReset(Loader<Contact> loader) {
		}

	}


	private void log(String string) {
		Log.d("personStoriesFrag", string);
	}

	private void fetchPhoto(Person person) {
		// With facebook as the requested network the photo is built from the person's id as a
		// 100x100 graph picture.
		if (mSn != null && "facebook".equals(mSn)) {
			mPerson.photo = "https://graph.facebook.com/" + mPerson.id + "/picture?width=100&height=100";
			System.out.println("PHoto is now: " + mPerson.photo);
		} else if (person.faces != null
				&& person.faces.length > 0) {
			// Pick preferred photo
			List<String> socialPriority = MyNetworksActivity.loadSnOrder(App.CONTEXT);
            /* Put priority for displaying certain SNs when 2 or more faces.length found */
			for (String sn : socialPriority)
				for (Face face : person.faces)
					if (sn.toLowerCase(Locale.US).equals(face.sn)) {
						mPerson.photo = face.photo;
						return;
					}
		}
	}

	/** The person's id on the network, from the faces of the POST person answer; null without a face there. */
	private String faceId(String sn) {
		if (mPersonResponse.faces != null)
			for (Face face : mPersonResponse.faces)
				if (sn.equals(face.sn)) return face.id;
		return null;
	}

	private void checkIsFriend() {
		// If last story is required from a specific social, we need to make the social friend erquest
		if (mSn != null) {
			SocialRequestFactory.get(getActivity(), mSn)
					.isFriend(faceId(mSn), this);

		} else {
			mIsFriend = true;
			ObjectAnimator.ofFloat(mListView, "translationY", mListView.getHeight(), 0).setDuration(600).start();
			mListView.setVisibility(View.VISIBLE);
			mLoadingContent.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestResult(boolean result, String userId) {
		if (LifecycleUtils.isAtivityFinished(getActivity()))
			return;

		ObjectAnimator.ofFloat(mListView, "translationY", mListView.getHeight(), 0).setDuration(600).start();
		mListView.setVisibility(View.VISIBLE);
		mLoadingContent.setVisibility(View.GONE);

		System.out.println("Is friend: " + result);
		// Only a negative answer for a known user id marks the person as not a friend; a null id
		// is treated as friend and the list is shown.
		if (!result
				&& userId != null) {
			mIsFriend = false;
			showAddFriendLayout();
		} else {
			mIsFriend = true;
			ObjectAnimator.ofFloat(mListView, "translationY", mListView.getHeight(), 0).setDuration(600).start();
			mListView.setVisibility(View.VISIBLE);
			mLoadingContent.setVisibility(View.GONE);
		}
	}

	private void showAddFriendLayout() {
		// Views are looked up inside the add-friend layout; the local variable hides the field of
		// the same name.
		View layout = this.layout.findViewById(R.id.addFriendLayout);
		RoundedImageView iv = (RoundedImageView) layout.findViewById(R.id.addFriendImage);
		TextView tv = (TextView) layout.findViewById(R.id.addFriendText);
		View buttonLayout = layout.findViewById(R.id.addFriendButtonLayout);
		ImageView buttonIcon = (ImageView) layout.findViewById(R.id.addFriendButtonIcon);

		// The image is loaded straight into the rounded view, used as a Picasso Target.
		Picasso.with(getActivity())
				.load(mPerson.photo)
				.into((Target) iv);
		tv.setText(String.format(Locale.US, getString(R.string.not_friends_yet), mPerson.cn));
		// Background and icon come from the requested network's handler, so the button matches
		// that network.
		SocialRequest req = SocialRequestFactory.get(getActivity(), mSn);
		buttonLayout.setBackgroundResource(req.getBackgroundResource());
		int padding = getResources().getDimensionPixelSize(R.dimen.dp8);
		buttonLayout.setPadding(padding, padding, padding, padding);
		Picasso.with(getActivity())
				.load(req.getAddFriendIcon())
				.into(buttonIcon);

		layout.setVisibility(View.VISIBLE);
		// A tap sends a friend request for the person's face id on that network.
		buttonLayout.setOnClickListener(onSendFriendRequestListener);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh replaces the loader and forces fresh data.
		reload(true, true);
	}

	private View.OnClickListener onSendFriendRequestListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SocialRequestFactory.get(getActivity(), mSn)
					.sentFriendRequest(faceId(mSn));
		}
	};

	@Override
	public Loader<LoaderResult<Person>> onCreateLoader(int id, Bundle args) {
		boolean forceRefresh = false;
		if (args != null)
			forceRefresh = args.getBoolean("refresh");
		return new PersonStoriesLoader(getActivity(), forceRefresh, mPerson.id, mSn);
	}

	@Override
	public void onLoadFinished(Loader<LoaderResult<Person>> loader, LoaderResult<Person> result) {
		ptrLayout.setRefreshing(false);
		// Success needs both no exception and a result; anything else goes to the base class's
		// failure handling, whose exception may be null when the result alone is missing.
		if (result.exception == null && result.result != null) {
			onStoriesResponse(result.result);
		} else {
			onFailure(result.exception);
		}
	}

	@Override
	public void onLoaderReset(Loader<LoaderResult<Person>> loader) {
		// Do nothing
	}
}
