/*
 * Supplies the cards of a one-column list or a multi-column grid of stories, where each story is a
 * two-sided card: the front shows the story photo or a map, the author, the distance and a caption
 * with tagged people and an event, and the back shows a road map and the faces of people at the
 * place. Position 0 holds a tutorial card until it is dismissed, and the last position may hold a
 * presentation or invite card, so getView maps positions to list indexes around them. getCount
 * sets mSendInvite, which getView then reads. Like requests return through onLikeResult and
 * comment-screen results through onActivityResult, and both find the card views by story id in
 * mEventLikeView and mFrontTargets. populateCard, fillSizeOfImage and inflateFaces are static and
 * take every size and view as parameters.
 */
package com.obvelin.facesin.storyline;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.obvelin.facesin.App;
import com.obvelin.facesin.PictureActivity;
import com.obvelin.facesin.R;
import com.obvelin.facesin.animations.FlipAnimation;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.custom.RichClickDetector;
import com.obvelin.facesin.custom.RoundedImageView;
import com.obvelin.facesin.domain.FaceTag;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.domain.StoryEvent;
import com.obvelin.facesin.events.EventDetailActivity;
import com.obvelin.facesin.faces.FacesFragment;
import com.obvelin.facesin.jobs.UpdateStoryEventJob;
import com.obvelin.facesin.places.PlaceDetailActivity;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.widgets.MyClickableSpan;
import com.obvelin.facesin.widgets.NoUnderlineSpan;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class StoriesAdapter extends BaseAdapter {
	/**
	 * Preference key read once in start and written when the tutorial card's "got it" fade ends.
	 */
	private static final String TUTORIAL_SHOWN = "tutorialShownBool";
	/**
	 * Matches a URL with a WIDTHxHEIGHT path segment; groups 2 and 4 are the digits that are
	 * swapped for the card size. For example ".../100x100/p.jpg" with mWidth 656 and mHeight 272
	 * becomes ".../656x272/p.jpg".
	 */
	static final String fsqRegex = "(.*/)(\\d+)(x)(\\d+)(/.*)";

	/**
	 * Same idea for URLs whose size is given as width=...&height=... in the query: groups 1, 3 and
	 * 5 are kept and groups 2 and 4 are replaced.
	 */
	static final String fbRegex = "(.*width=)(\\d+)(&height=)(\\d+)(.*)";
	
	private Activity mContext;
	private List<Person> mItems;
	/**
	 * Card width per column and photo height in pixels, both computed in start from the screen and
	 * dimension resources.
	 */
	private int mWidth, mHeight;
	private Person mPerson;
	private int mAppColor;
	private boolean mTutorialShown;
	private int mDistanceIconSize;
	/**
	 * Set to true by getCount once the invite card qualifies; nothing in this class sets it back
	 * to false.
	 */
	private boolean mSendInvite;
	/**
	 * Story ids whose place faces were already requested from onFlipped, so that path starts at
	 * most one PlacePersonsTask per story for this adapter.
	 */
	private HashSet<String> mRequestedPlacePersons;
	private int mFacesSize;
	/**
	 * Request code used to start StoryActivity; onActivityResult only handles results carrying it.
	 */
	protected static final int REQUEST_STORYEVENT_COMMENTS = 10;
	protected static ProgressDialog mProgressDialog;
	/**
	 * Story id to the like button last bound to it. Views are recycled, so the button's tag is
	 * compared with the id before it is animated.
	 */
	private HashMap<String, View> mEventLikeView;
	private FragmentActivity mListActivity;
	private FragmentActivity mGridActivity;
	private int mNumColumns;
	/**
	 * Story id to the card front last bound to it, checked against the front's tag in the same way
	 * by onActivityResult.
	 */
	private HashMap<String, View> mFrontTargets;
	/**
	 * Loads the cards' web photos and logs their failures. Built once, as each Picasso keeps
	 * threads and a cache of its own for as long as the process lives.
	 */
	private static Picasso sPhotoLoader;

	/**
	 * One-column list constructor; start does the rest of the setup.
	 */
	public StoriesAdapter(FragmentActivity context, List<Person> objects, Person person) {
		this.mListActivity = context;
		// Only one of mListActivity and mGridActivity is set. setProgressIndeterminate and
		// likeOrUnlike pick whichever is non-null.
		start(objects, person, mListActivity, 1);
	}

	/**
	 * Shared setup for both constructors: stores the data, derives mWidth and mHeight from the
	 * screen and dimension resources, creates the id maps and reads the tutorial flag.
	 */
	private void start(List<Person> items, Person person, Activity context, int numColumns) {
		this.mNumColumns = numColumns;
		this.mContext = context;
		this.mPerson = person;
		this.mItems = items;
		float density = context.getResources().getDisplayMetrics().density;
		int horizontalSpacing = context.getResources().getDimensionPixelSize(R.dimen.person_storyline_horizontal_margin) * 2;
		
		if (numColumns > 1) {
			// In a grid, the side margins are replaced by one stories_spacing per column.
			horizontalSpacing = numColumns * context.getResources().getDimensionPixelSize(R.dimen.stories_spacing); 
		}
		
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		
		int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.person_storyline_item_height);
		
		int padding = (int) (16 * density);
		
		// With more than one column, horizontalSpacing is the per-column spacing instead of the side
		// margins. Example: 720px wide, density 2, margins 16px each (horizontalSpacing 32), padding
		// 32, one column gives (720 - 32 - 32) / 1 = 656.
		mWidth = (screenWidth - horizontalSpacing - padding)/ mNumColumns;
		
		// Photo height is the item height minus the padding and another 48dp; for example an item
		// height of 400px at density 2 gives 400 - 32 - 96 = 272.
		mHeight = (int) (itemHeight - padding - 48 * density); 
		
		mRequestedPlacePersons = new HashSet<String>();
		mEventLikeView = new HashMap<String, View>();
		mFrontTargets = new HashMap<String, View>();
		mAppColor = context.getResources().getColor(R.color.appColor);
		mDistanceIconSize = context.getResources().getDimensionPixelSize(R.dimen.dp16);
		// Face thumbnails are 44dp square, so 88px at density 2.
		mFacesSize = (int) (44 * context.getResources().getDisplayMetrics().density);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mTutorialShown = preferences.getBoolean(TUTORIAL_SHOWN, false);
	}
	
	public StoriesAdapter(FragmentActivity context, List<Person> objects, Person person, int numColumns) {
		this.mGridActivity = context;
		start(objects, person, mGridActivity, numColumns);
	}

	@Override
	public int getCount() {
		// Example: 5 stories, tutorial not dismissed, followed person gives 5 + 1 + 1 = 7. An
		// empty or null list gives 0, with no tutorial or trailing card either.
		int size;
		
		if (mItems != null && mItems.size() != 0) {
			// The tutorial card comes first until it is dismissed
			size = mItems.size() + (mTutorialShown ? 0 : 1);
			
			// A followed person's presentation card comes last; otherwise an invite card is
			// appended for people who are not users yet
			if (mPerson != null && mPerson.follow) {
				size++;
			} else if (mPerson != null && !mPerson.user && mItems.get(0) != null && mItems.get(0).storyevent != null  
					&& ("linkedin".equals(mPerson.sn) || "geonames".equals(mItems.get(0).storyevent.sn) || "faces.in".equals(mItems.get(0).storyevent.sn) || "linkedin".equals(mItems.get(0).storyevent.sn))) {
					mSendInvite = true;
					size++;
			}
		} else {
			size = 0;
		}
		
		return size;
	}

	@Override
	public Object getItem(int position) {
		// Takes an index into mItems, not an adapter position; getView converts the position
		// before calling it.
		return mItems != null ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setStories(List<Person> stories) {
		this.mItems = stories;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v;
		
		// The tutorial check comes first and the presentation card takes precedence over the
		// invite card, so a followed person never gets the invite card.
		if (position == 0 && !mTutorialShown) {
			v = getTutorialView(position, convertView, parent);
		} else if (position == getCount() - 1 && mPerson != null 
				&& mPerson.follow) {
			v = getPresentationView(parent);
		} else if (position == getCount() - 1 && mSendInvite) {
			v = getInviteView(position, convertView, parent);
		} else {
		
			// With the tutorial card showing, position 1 maps to item 0.
			final Person person = (Person) getItem(!mTutorialShown ? position - 1 : position);
			
			// A recycled view is reused only if it is a story card, detected by its imageViewPlace
			// child; the tutorial, presentation and invite cards are inflated fresh every time and
			// carry no holder.
			if (convertView != null && convertView.findViewById(R.id.imageViewPlace) != null) {
				v = convertView;
			} else {
				v = LayoutInflater.from(mContext).inflate(R.layout.person_storyline_item, parent, false);
				StoryViewHolder viewHolder = StoryViewHolder.initViewHolder(v);
				v.setTag(viewHolder);
			}
				
			final StoryViewHolder vH = (StoryViewHolder) v.getTag();
	
			// A story without an author takes the adapter person's id, name and photo. This
			// changes the list item itself, so later binds of it skip this step.
			if (person.id == null) {
				person.id = mPerson.id;
				person.cn = mPerson.cn;
				person.photo = mPerson.photo;
			}
			
			populateCard(mPerson, person, vH, mContext,
					mDistanceIconSize, mWidth, mHeight, mFacesSize, v, new OnFlipListener() {
				
				@Override
				public void onFlipped(Person person) {
					// Only the first flip of each story starts loading the faces at its place.
					if (!mRequestedPlacePersons.contains(person.storyevent.id)) {
						mRequestedPlacePersons.add(person.storyevent.id);
									
						PlacePersonsTask task = new PlacePersonsTask(mContext, person.storyevent.place, mFacesSize, mFacesSize, (ViewGroup) vH.back);
						task.executeOnExecutor(PlacePersonsTask.THREAD_POOL_EXECUTOR, (Void) null);
						vH.faces.removeAllViews();
					}
				}
			});
			
			// A card already showing its back, for example one bound to a story flipped earlier,
			// starts the task directly; this path does not consult mRequestedPlacePersons.
			if (vH.back.getVisibility() == View.VISIBLE) {
				PlacePersonsTask task = new PlacePersonsTask(mContext, person.storyevent.place, mFacesSize, mFacesSize, (ViewGroup) vH.back);
				task.executeOnExecutor(PlacePersonsTask.THREAD_POOL_EXECUTOR, (Void) null);
			}
			
			// Records the front for the story id and tags it with that id, so onActivityResult can
			// tell whether the view still shows this story.
			mFrontTargets.put(person.storyevent.id, vH.front);
			vH.front.setTag(person.storyevent.id);
			
			// Opens the story screen for result; the returned counts are applied by
			// onActivityResult under REQUEST_STORYEVENT_COMMENTS.
			OnClickListener commentsClick = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, StoryActivity.class);
					i.putExtra("EXTRA_STORY_EVENT", person.storyevent);
					i.putExtra("EXTRA_PERSON", mPerson != null ? mPerson : person);
					mContext.startActivityForResult(i, REQUEST_STORYEVENT_COMMENTS);
				}
			};
			
			// Stories from faces.in get no like or comment controls.
			if (!person.storyevent.sn.equals("faces.in")) {
				
				initLikeButton(v, person, vH);
				
				initCommentsButton(v, person, vH);
						
				vH.comments.setOnClickListener(commentsClick);
			} else {
				// A recycled card may still show the controls of the story it had before.
				vH.likeButton.setVisibility(View.GONE);
				vH.comments.setVisibility(View.GONE);
			}
			
			// For geonames places a front tap opens the person's stories; for any other place it
			// opens the comments screen.
			if ("geonames".equals(person.storyevent.place.sn))
				vH.front.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
				
						Intent i = new Intent(mContext, PersonStoriesActivity.class);
						i.putExtra("EXTRA_PERSON", person);
						mContext.startActivityForResult(i, 87);
					}
				});
			else 
				vH.front.setOnClickListener(commentsClick);
		}
		
		return v;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setTransient(View v, boolean b) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setHasTransientState(b);
		}
	}

	/**
	 * Builds the trailing card for a followed person: the whole name is a link without underline,
	 * and both the name and the magnifier open PersonScreenActivity; the photo URL is resized to
	 * the card size before loading.
	 */
	private View getPresentationView(final ViewGroup parent) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.stories_presentation_card, parent, false);
		
		ImageView ivImage = (ImageView) v.findViewById(R.id.inviteCardImage);
		View lupa = v.findViewById(R.id.lupa);
		if (lupa != null) {
			lupa.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, PersonScreenActivity.class);
					i.putExtra("EXTRA_PERSON", mPerson);
					mContext.startActivityForResult(i, 87);
				}
			});
		}
		TextView tvText  = (TextView) v.findViewById(R.id.inviteCardName);
		SpannableString spanCaption = new SpannableString(mPerson.cn);
		
		ClickableSpan spanClick = new ClickableSpan() {
			
			@Override
			public void onClick(View widget) {
				Intent i = new Intent(mContext, PersonScreenActivity.class);
				i.putExtra("EXTRA_PERSON", mPerson);
				mContext.startActivityForResult(i, 87);
			}
		};
		
		spanCaption.setSpan(spanClick, 0, mPerson.cn.length(), 0);
		spanCaption.setSpan(new TextAppearanceSpan(mContext, R.style.normalText), 0, mPerson.cn.length(), 0);
		spanCaption.setSpan(new NoUnderlineSpan(), 0, mPerson.cn.length(), 0);
		tvText.setText(spanCaption);
		tvText.setLinksClickable(true);
		tvText.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView tvInviteText  = (TextView) v.findViewById(R.id.inviteCardHeadline);
		String url = mPerson.photo;
		// Only the first matching pattern is applied; a URL matching neither is loaded unchanged.
		if (url.matches(StoriesAdapter.fsqRegex)) {
			url = url.replaceFirst(fsqRegex, "$1" + mWidth + "$3" + mHeight + "$5");
		} else if (url.matches(StoriesAdapter.fbRegex)) {
			url = url.replaceFirst(fbRegex, "$1" + mWidth + "$3" + mHeight + "$5");
		}
		tvInviteText.setText(mPerson.headline != null ? mPerson.headline : "");

		Picasso.with(mContext)
		.load(url)
		.into(ivImage);
			
			return v;
	}

	/**
	 * Builds the trailing invite card for a person who is not a user yet. Its texts come from the
	 * inflated layout and are filled in as format patterns.
	 */
	private View getInviteView(final int position, View convertView, final ViewGroup parent) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.stories_invite_card, parent, false);
		
		ImageView ivImage = (ImageView) v.findViewById(R.id.inviteCardImage);
		TextView tvText  = (TextView) v.findViewById(R.id.inviteCardText);
		
		TextView tvInviteText  = (TextView) v.findViewById(R.id.inviteCardInviteButtonText);
		String url = mPerson.photo;
		if (url.matches(StoriesAdapter.fsqRegex)) {
			url = url.replaceFirst(fsqRegex, "$1" + mWidth + "$3" + mHeight + "$5");
		} else if (url.matches(StoriesAdapter.fbRegex)) {
			url = url.replaceFirst(fbRegex, "$1" + mWidth + "$3" + mHeight + "$5");
		}
		
		String firstName = mPerson.cn;
		
		if (firstName.contains(" ")) {
			// The first name is the text before the first space: "Ana Lopez" gives "Ana".
			firstName = firstName.split(" ")[0];
		}
		
		// The layout's own text is the pattern, given the full name and then the first name as
		// arguments.
		String text = String.format(Locale.UK, tvText.getText().toString(), mPerson.cn, firstName);
		tvText.setText(text);

		text = String.format(Locale.UK, tvInviteText.getText().toString(), mPerson.cn);

		tvInviteText.setText(text);
				
		v.findViewById(R.id.inviteCardInviteButtonLayout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The invite is always sent through the linkedin request, whatever network the
				// story came from.
				SocialRequestFactory.get(mContext, "linkedin").sendInvite(mPerson);
				AnalyticsUtils.sendEvent("Send invite", "Send invite linkedin", null, null);
			}
		});

		Picasso.with(mContext)
		.load(url)
		.into(ivImage);

			return v;
	}

	
	/**
	 * Binds one story card: sizes the images, loads the photo, map and icons, shows the author and
	 * distance, builds the caption spans, wires the place, network and magnifier taps, and matches
	 * the front and back visibility to the story's flipped flag. It only writes to the story's
	 * photo and flipped fields.
	 */
	public static void populateCard(final Person mPerson, final Person person, final StoryViewHolder vH, final Activity mContext,
			final int mDistanceIconSize, final int mWidth, final int mHeight, final int mFacesSize, final View cardView, final OnFlipListener onFlipListener) {
			// Sizes the image views first, so the fit() requests below measure the new bounds.
			fillSizeOfImage(person.storyevent, vH, mWidth, mHeight);
		
		if (!person.storyevent.sn.equals("faces.in")) {
			Picasso.with(mContext).load(SocialRequestFactory.get(mContext, person.storyevent.sn).getSocialIconId()).into(vH.snIconFront);
		}
		
		// Metres to whole kilometres by integer division, so 2500 m gives 2; -1 (no location known) stays.
		int meters = FacesInHttpClient.getDistanceInMeters(person.storyevent.place.lat, person.storyevent.place.lon);
		int dist = meters == -1 ? -1 : meters / 1000;
		if (dist != -1) {
			// Maps whole kilometres to an index into the small distance drawables.
			int index = FacesFragment.getDistanceIndex(dist);
	    	int distIcon = FacesFragment.distanceDrawablesSmall[index];
	    	Picasso.with(mContext).load(distIcon).into(vH.ivDistance);
		} else {
			vH.ivDistance.setImageBitmap(null);
		}
		
		vH.tvCaption.setVisibility(View.VISIBLE);
		final TextView captionTv = vH.tvCaption;
		// Clears any friend count left on a recycled card.
		vH.numFriends.setText("");
		
		OnClickListener placeClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, PlaceDetailActivity.class);
				i.putExtra("place", person.storyevent.place);
				mContext.startActivityForResult(i, 87);
			}
		};
		
		// onSingleClick passes the clicked view's tag as EXTRA_FORCE_MAP, so taps on the back's
		// magnifier ask for the map.
		vH.lupaBack.setTag(true);
		
		vH.placeLayout.setOnClickListener(placeClick);
		vH.placeLayoutBack.setOnClickListener(placeClick);

		// The author block is filled only for stories with an author id; getView copies one in
		// from the adapter's person when it is missing.
		if (person.id != null) {
			vH.tvAuthorName.setText(person.cn);
			Ion.with(mContext).load(person.photo).asBitmap().setCallback(new FutureCallback<Bitmap>() {
				
				@Override
				public void onCompleted(Exception e, Bitmap result) {
					vH.ivAuthorImage.setImageBitmap(result);
				 }
			});
			
			if (dist != -1) {
				vH.tvDistance.setText(StringUtils.getDistance(person.storyevent.place.lat, person.storyevent.place.lon));
				// Tints the distance icon with the distance text's colour.
				vH.ivDistance.setColorFilter(vH.tvDistance.getTextColors().getDefaultColor());
			} else {
				vH.tvDistance.setText("");
				vH.ivDistance.setImageBitmap(null);
			}
			
			vH.ivAuthorImage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With a focus person the author tap opens PersonScreenActivity, otherwise
					// PersonStoriesActivity.
					Class<?> screen = mPerson != null ? PersonScreenActivity.class : PersonStoriesActivity.class;
					Intent i = new Intent(mContext, screen);
					i.putExtra("EXTRA_PERSON", person);
					mContext.startActivityForResult(i, 87);
				}
			});
		}

		int padding = mContext.getResources().getDimensionPixelSize(R.dimen.placesSpacing);
		
		vH.front.setPadding(padding, padding, padding, padding);
		vH.back.setPadding(padding, padding, padding, padding);
		
		OnClickListener onSnClick = new OnClickListener() {
			
			@Override
			public void onClick(View sn) {
				System.out.println("Place sn: " + person.storyevent.place.sn);
				System.out.println("Story sn: " + person.storyevent.sn);
				// geonames and faces.in places have no outside page, so the tap does nothing.
				if (person.storyevent.place.sn.equals("geonames") || person.storyevent.place.sn.equals("faces.in")) {
					return;
				}
				String url = SocialRequestFactory.get(mContext, person.storyevent.place.sn).getPlaceUrl(person.storyevent.place);
				if (url != null) {
					final Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					try {
						mContext.startActivity(i);
					} catch (Exception e) {
						// startActivity throws when no installed app handles the URL; the catch
						// shows a toast instead.
						Toast.makeText(mContext, "No app to open url.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

			// Unlike snIconFront above, this icon is loaded for faces.in stories too.
			Picasso.with(mContext).load(SocialRequestFactory.get(mContext, person.storyevent.sn).getSocialIconId()).into(vH.ivSocialIcon);
			vH.ivSocialIcon.setOnClickListener(onSnClick);
		
		// The author's first letter is passed to the map URL builder; it stays empty when there is
		// no name.
		String char0 = "";
		
		if (person.cn != null && person.cn.length() > 0) {
			char0 += person.cn.charAt(0);
		}
		
		// Both maps are square, using the card width for both sides: hybrid for the front
		// fallback, roadmap for the back.
		String url = StringUtils.getMapUrl(person.storyevent.place, mWidth, mWidth, "hybrid", char0);

		String urlBack = StringUtils.getMapUrl(person.storyevent.place, mWidth, mWidth, "roadmap", char0);

		
		// The back map is loaded here only if the back is already showing; otherwise it is loaded
		// when the card flips.
		if (vH.back.getVisibility() == View.VISIBLE) {
			Picasso.with(mContext)
			.load(urlBack)
			.into(vH.ivBack);
		}
		
		// Photo URLs may carry size placeholders to be filled with the card size
		if (person.storyevent.photo != null && (person.storyevent.photo.contains("%dx%d") || person.storyevent.photo.contains("width=%d&height=%d"))) {
			// Fills the placeholders with the card size: ".../%dx%d/..." with 656 and 272 gives
			// ".../656x272/...". The story's photo field is overwritten, so later binds find no
			// placeholder and skip this.
			person.storyevent.photo = String.format(Locale.US, person.storyevent.photo, mWidth, mHeight);
		}
		
		// A story without a photo shows the hybrid map on its front.
		url = person.storyevent.photo != null ? person.storyevent.photo : url;
		RequestCreator request;
		// Any string without http: or https: is treated as a local file path.
		if (url.contains("http:") || url.contains("https:")) {
			Picasso.Builder builder = new Picasso.Builder(mContext);
			builder.listener(new Picasso.Listener() {
				
				@Override
				public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
					if (exception != null) {
						exception.printStackTrace();
					}
				}
			});
			
			// A separate Picasso instance, built on the first web photo, only logs load failures.
			// Spaces are encoded because Picasso parses the string as a Uri.
			if (sPhotoLoader == null) {
				sPhotoLoader = builder.build();
			}
			request = sPhotoLoader.load(url.replaceAll(" ", "%20"));
		} else {
			request = Picasso.with(mContext).load(new File(url));
		}
		
		// Photos without size metadata are cropped, everything else is fitted inside
		if (person.storyevent.meta == null && person.storyevent.photo != null) {
			// fit() sizes the image to the bounds fillSizeOfImage has just set.
			request = request.fit().centerCrop();
		} else {
			request = request.fit().centerInside();
		}
		request.into(vH.ivFront);
		
		vH.nameFront.setText(person.storyevent.place.cn);
		vH.nameBack.setText(person.storyevent.place.cn);
		//Get Layout objext of the TextView
		RelativeLayout.LayoutParams authorNameParams = (RelativeLayout.LayoutParams) vH.tvAuthorName.getLayoutParams();
		// A geonames story with timestamp 0 hides the time and moves the author name down by dp10
		// instead.
		if ("geonames".equals(person.storyevent.place.sn) && person.storyevent.ts == 0) {
			vH.timeAgo.setVisibility(View.GONE);
			authorNameParams.topMargin = (int) mContext.getResources().getDimension(R.dimen.dp10);
		} else {
			authorNameParams.topMargin = 0;
			
			vH.timeAgo.setVisibility(View.VISIBLE);
			vH.timeAgo.setText(StringUtils.getTimeAgo(person.storyevent.ts));
		}
		//Set position of text view
		vH.tvAuthorName.setLayoutParams(authorNameParams);
	         
		RelativeLayout.LayoutParams imageFrameParam = (RelativeLayout.LayoutParams) vH.storyImageFrameLayout.getLayoutParams();
		                     
		// Builds the caption as the message, then " - " and the attending text with the event
		// name, then " - " and the with text with the joined tag names; the separators are left
		// out when nothing precedes them.
		boolean hasEvent = false;
		boolean hasMsg = false;
		String mention = "";
		
		final String attending = App.CONTEXT.getString(R.string.attending) + " ";
		
		if (person.storyevent != null && person.storyevent.event != null) {
			// The separator is added only when a message precedes the event text.
			mention += (TextUtils.isEmpty(person.storyevent.msg) ? "" : " - ") + attending + person.storyevent.event.cn;
			hasEvent = true;
		}
		if (person.storyevent.msg != null 
				|| person.storyevent.faces != null
				|| hasEvent) {
			
			String text = "";
					
			if (!TextUtils.isEmpty(person.storyevent.msg)) {
				hasMsg = true;
				text += person.storyevent.msg;
			}
			if (person.storyevent.faces != null && person.storyevent.faces.length > 0) {
				// No separator is added when neither an event nor a message comes before the tag
				// names.
				if (!hasEvent && !hasMsg) {
					mention += App.CONTEXT.getString(R.string.with) + " ";
				} else {
					mention += " - " + App.CONTEXT.getString(R.string.with) + " ";	
				}
				mention += StringUtils.joinWithAnd(person.storyevent.faces);
				
			}
			
		    text += mention;
			
			SpannableString spanCaption = new SpannableString(text);
			// The mention is always the tail of the text, so it starts at the length difference.
			int mentionStart = text.length() - mention.length();
			
			spanCaption.setSpan(new TextAppearanceSpan(mContext, R.style.personTaggedText), mentionStart, text.length(), 0);
			
			
			if (person.storyevent.faces != null) {
				for (final FaceTag tag : person.storyevent.faces) {
					if (tag.cn != null) {
						// Searching from mentionStart keeps a name that also appears in the
						// message from getting the span there.
						int index1 = text.indexOf(tag.cn, mentionStart);
						int index2 = index1 + tag.cn.length();
						MyClickableSpan spanPerson = new MyClickableSpan() {
							@Override
							public void onClick(View widget) {
								Person p = new Person();
								p.id = tag.id;
								p.cn = tag.cn;
								
								Intent i = new Intent(mContext, PersonStoriesActivity.class);
								i.putExtra("EXTRA_SN", person.storyevent.sn);
								i.putExtra("EXTRA_PERSON", p);
								mContext.startActivity(i);
							}
						}; 
						spanCaption.setSpan(spanPerson, index1, index2, 0);
						spanCaption.setSpan(new TextAppearanceSpan(mContext, R.style.clickableSpan), index1, index2, 0);
					}
				}				
			}
			
			if (hasEvent) {
				int start = text.indexOf(person.storyevent.event.cn);
				int end = start + person.storyevent.event.cn.length();
				MyClickableSpan eventSpan = new MyClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(mContext, EventDetailActivity.class);
						intent.putExtra("event", person.storyevent.event);
						mContext.startActivity(intent);
					}
				};
				spanCaption.setSpan(eventSpan, start, end, 0);
				spanCaption.setSpan(new TextAppearanceSpan(mContext, R.style.clickableSpan), start, end, 0);
			}
			
			captionTv.setVisibility(View.VISIBLE);
			captionTv.setLinksClickable(true);
			captionTv.setText(spanCaption);
			captionTv.setLinkTextColor(App.CONTEXT.getResources().getColor(R.color.appColor));
			
			captionTv.setMovementMethod(new LinkMovementMethod());
			// Returning true consumes long presses on the caption.
			captionTv.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			// Adds links for web URLs, email addresses and map addresses found in the caption
			// text.
			Linkify.addLinks(captionTv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
			// The image frame goes below the caption when it is shown, otherwise below the author
			// image.
			imageFrameParam.addRule(RelativeLayout.BELOW, R.id.caption);
		} else {
			captionTv.setVisibility(View.GONE);
			imageFrameParam.addRule(RelativeLayout.BELOW, R.id.storyAuthorImage);
				
		}
		
		vH.storyImageFrameLayout.setLayoutParams(imageFrameParam);
		
		// A double tap flips the card and a single tap opens the picture screen, through either
		// magnifier.
		RichClickDetector.OnRichClickListener listener = new RichClickDetector.OnRichClickListener() {
			
			@Override
			public void onDoubleClick(View v) {
				// The flag is toggled before the animation; a GONE front means the back is
				// showing, so the flip runs in reverse.
				person.storyevent.flipped = !person.storyevent.flipped;
				FlipAnimation flipAnimation = new FlipAnimation(vH.front, vH.back);
				AnalyticsUtils.sendEvent("flipCard", vH.front.getVisibility() == View.GONE ? "backToFront" : "frontToBack", null, null);
			    if (vH.front.getVisibility() == View.GONE)
			    {
			        flipAnimation.reverse();
			    }
			    cardView.startAnimation(flipAnimation);
			    // Turning to the back notifies the listener, which loads the place faces, and
			    // loads the back map.
			    if (person.storyevent.flipped) {
			    	
			    	if (onFlipListener != null) {
		    			onFlipListener.onFlipped(person);
			    	}
			    	
			    	Picasso.with(mContext)
					.load(urlBack)
					.into(vH.ivBack);
			    }
			}
			
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onSingleClick(View view) {
				Intent i = new Intent(mContext, PictureActivity.class);
				i.putExtra("PICTURE_EVENT", person);
				i.putExtra("EXTRA_FORCE_MAP", (Boolean) view.getTag());
				// The front magnifier asks for a hybrid map, the back one for a normal map.
				i.putExtra("EXTRA_MAP_TYPE", view == vH.lupaFront ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
				if (Build.VERSION_CODES.JELLY_BEAN <= android.os.Build.VERSION.SDK_INT) {
					ActivityOptions activityOptions = ActivityOptions.makeScaleUpAnimation(vH.ivFront, 0, 0, vH.ivFront.getWidth(), vH.ivFront.getHeight());
					mContext.startActivity(i, activityOptions.toBundle());
			    }
			    else {
			      mContext.startActivity(i);
			    }
			    
			}
		};
		
		new RichClickDetector(vH.lupaFront, mContext, listener );
		new RichClickDetector(vH.lupaBack, mContext, listener);
		
		// Restores a recycled card's sides to match the story's flipped flag without animating; if
		// they already match, nothing changes.
		if (person.storyevent.flipped == false && vH.front.getVisibility() == View.GONE) {
			vH.front.setVisibility(View.VISIBLE);
			vH.back.setVisibility(View.GONE);
		} else if (person.storyevent.flipped == true && vH.back.getVisibility() == View.GONE) {
			vH.back.setVisibility(View.VISIBLE);
			vH.front.setVisibility(View.GONE);
		}
	}

	/**
	 * With known photo dimensions, the front keeps its width and its height scales with the card
	 * width: a 1200x800 photo at width 656 gives scale 0.547 and height 437. Otherwise the front
	 * becomes mWidth square. The back is always mWidth square.
	 */
	public static void fillSizeOfImage(StoryEvent storyevent, final StoryViewHolder vH, final float mWidth, final float mHeight) {
		ViewGroup.LayoutParams params = vH.ivFront.getLayoutParams();
        
        if (storyevent.meta != null && storyevent.meta.photo != null && storyevent.meta.photo.width > 0 && storyevent.meta.photo.height > 0) {
        	float scale = mWidth / storyevent.meta.photo.width;
        	
        	int h = (int) (storyevent.meta.photo.height * scale);
			params.height = h;
        } else {
			params.width = (int) mWidth;
			params.height = (int) mWidth;
        }
        
        vH.ivFront.setLayoutParams(params);
        
        params = vH.ivBack.getLayoutParams();
		params.width = (int) mWidth;
		params.height = (int) mWidth;
		vH.ivBack.setLayoutParams(params);
		
	}

	/**
	 * Comments show only when the story allows the comment action, has a nonzero timestamp and its
	 * network supports likes and comments; in every other case they are hidden.
	 */
	public void initCommentsButton(View v, final Person person, final StoryViewHolder vH) {
		if (person.storyevent.actions != null
				&& person.storyevent.actions.contains("comment")) {
			if (person.storyevent.ts != 0 && SocialRequestFactory.get(mContext, person.storyevent.sn).supportsLikeAndComment()) {

				vH.comments.setVisibility(
						View.VISIBLE);
				vH.numComments.setText(""
						+ person.storyevent.comments);
			} else {
				vH.comments.setVisibility(
						View.GONE);
			}
		} else {
			vH.comments.setVisibility(
					View.GONE);
		}
	}

	/**
	 * Fills the back's faces row for a place. It skips the work when the row is already tagged
	 * with the same place id. The counter is checked after each face is added, so at most six
	 * faces are shown. Each face opens that person's stories.
	 */
	public static void inflateFaces(String placeId, Person[] persons, View back, final Activity mContext, int fillSize ) {
		ViewGroup faces = (ViewGroup) back.findViewById(R.id.faces);
		String viewPlaceId = (String)faces.getTag();
		if (viewPlaceId != null && viewPlaceId.equals(placeId)) {
			return;
		}
		faces.setTag(placeId);
		faces.removeAllViews();
		int i = 0;
		for (final Person p : persons) {
			final RoundedImageView iv = (RoundedImageView) LayoutInflater
					.from(mContext).inflate(
							R.layout.person_storyline_back_face,
							faces, false);
			Picasso.with(mContext).load(p.photo).resize(fillSize, fillSize).centerCrop().placeholder(R.drawable.default_profile).error(R.drawable.default_profile).into((Target) iv);
			faces.addView(iv);
			System.out.println("Inflating face of " + p.cn);
			
			iv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, PersonStoriesActivity.class);
					intent.putExtra("EXTRA_PERSON", p);
					mContext.startActivityForResult(intent, 87);
				}
			});
			i++;
			
			if (i > 5) {
				break;
			}
		}
	}

	/**
	 * Uses whichever of the two activities the constructor set.
	 */
	void setProgressIndeterminate(boolean b) {
		if (mListActivity != null) {
			mListActivity.setProgressBarIndeterminateVisibility(b);
		} else if (mGridActivity != null) {
			mGridActivity.setProgressBarIndeterminateVisibility(b);
		}
	}

	/**
	 * Asks for the opposite of the current liked state. The local flag and count change only in
	 * onLikeResult, once the request succeeds. Analytics logs "unlike" when the story is liked
	 * now.
	 */
	private void likeOrUnlike(Person person) {
		setProgressIndeterminate(true);
		SocialRequestFactory.get(mListActivity != null ? mListActivity : mGridActivity, person.storyevent.sn).like(person.storyevent.id, !person.storyevent.liked, onLikeResult);
		AnalyticsUtils.sendEvent("likeButton", person.storyevent.liked ? "unlike" : "like", null, null);
	}

	/**
	 * Handles the like request's result: it updates the story and stores the new counts, then
	 * animates the like button if that button still belongs to the story.
	 */
	private SocialRequest.OnRequestCallback onLikeResult = new SocialRequest.OnRequestCallback() {

		@Override
		public void onRequestResult(boolean result, final String postId) {
			// The progress indicator is turned off before the finished-activity check, so it also
			// stops for a closed screen.
			setProgressIndeterminate(false);
			
			if (LifecycleUtils.isAtivityFinished(mContext)) {
				return;
			}

			if (result) {
				final StoryEvent event = getEventById(postId);
				// The story is gone if new stories replaced the list while the request ran.
				if (event == null) {
					return;
				}
				// Example: likes 4 with liked false becomes liked true and likes 5.
				event.liked = !event.liked;
				event.likes+= event.liked ? 1 : -1;
				// Queues the new counts so they are stored beyond this adapter, whatever the card
				// now shows.
				App.jobManager.addJob(new UpdateStoryEventJob(event.id, event.sn, event.likes, event.comments, event.liked));
				final View buttonLike = mEventLikeView.get(postId);
				
				// If recycling has rebound this button to another story, the model and job are
				// still updated but no animation runs.
				final boolean thisItem = buttonLike.getTag().equals(postId);
				
				if (!thisItem) {
					return;
				}
				
				final ImageView ivLike = (ImageView) buttonLike.findViewById(R.id.imageViewLike);
				final TextView numLikes = (TextView) buttonLike.findViewById(R.id.textViewNumLikes);
	
				// The button spins a full turn, one way for a like and the other for an unlike,
				// over 500 ms. The icon tint and count change at 250 ms, halfway through the spin.
				int degrees = event.liked  ? 360 : -360;
				AnimatorSet set = new AnimatorSet();
				set.playTogether(ObjectAnimator.ofFloat(buttonLike, "rotation", 0, degrees));
				set.setDuration(500);
				
	
				set.start();
				
				
				buttonLike.postDelayed(new Runnable() {
					
					public void run() {
						if (event.liked) {
							ivLike.setColorFilter(mAppColor);
						} else {
							ivLike.setColorFilter(null);
						}	
						numLikes.setText("" + event.likes);
					}
				}, 250);
				
				notifyDataSetChanged();
			}

		}

	};

	/**
	 * Linear search of mItems by story id; null when no story has that id.
	 */
	private StoryEvent getEventById(String postId) {
		for (Person person : mItems) {
			if (postId.equals(person.storyevent.id)) {
				return person.storyevent;
			}
		}
		return null;
	}

	/**
	 * Shows the like button under the same conditions as comments, registers it in mEventLikeView
	 * and tags it with the story id for onLikeResult's check.
	 */
	private void initLikeButton(View v, final Person person, final StoryViewHolder vH) {
		if (person.storyevent.actions != null
				&& person.storyevent.actions.contains("like")) {
			if (person.storyevent.ts != 0 && SocialRequestFactory.get(mContext, person.storyevent.sn).supportsLikeAndComment()) {

				vH.likeButton.setVisibility(View.VISIBLE);
				vH.numLikes.setText("" + person.storyevent.likes);
				mEventLikeView.put(person.storyevent.id, vH.likeButton);

				vH.likeButton.setTag(person.storyevent.id);

				if (person.storyevent.liked) {
					vH.ivLike.setColorFilter(mAppColor);
				} else {
					vH.ivLike.setColorFilter(null);
				}
				vH.likeButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						likeOrUnlike(person);
					}
				});
			} else {
				vH.likeButton.setVisibility(View.GONE);
			}
		} else {
			vH.likeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the counts and liked flag returned by the story screen into the matching story and
	 * refreshes its card when the recorded front still shows it. If that front now shows another
	 * story, the method returns at once, before notifyDataSetChanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("Got activity result: Request: " + requestCode
				+ ", Result: " + resultCode + ", data: " + data);

		if (requestCode == REQUEST_STORYEVENT_COMMENTS && data != null) {
			String eventId = data.getStringExtra("EXTRA_STORY_ID");
			int numLikes = data.getIntExtra("EXTRA_NUM_LIKES", 0);
			int numComments = data.getIntExtra("EXTRA_NUM_COMMENTS",
					0);
			boolean liked = data.getBooleanExtra("EXTRA_LIKED", false);

			if (mItems != null) {
				for (Person person : mItems) {
					if (eventId.equals(person.storyevent.id)) {
						person.storyevent.likes = numLikes;
						person.storyevent.comments = numComments;
						person.storyevent.liked = liked;
						
						View front = mFrontTargets.get(person.storyevent.id);
						if (front == null || front.getTag() == null || !front.getTag().equals(person.storyevent.id)) {
							return;
						}
						
						ImageView ivLike = (ImageView) front.findViewById(R.id.imageViewLike);
						TextView tvNumLikes = (TextView) front.findViewById(R.id.textViewNumLikes);
						TextView tvNumComments = (TextView) front.findViewById(R.id.textViewNumComments);
						
						tvNumLikes.setText("" + person.storyevent.likes);
						tvNumComments.setText("" + person.storyevent.comments);
						
						if (person.storyevent.liked) {
							ivLike.setColorFilter(mAppColor);
						} else {
							ivLike.setColorFilter(null);
						}	
					}
				}

				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds the tutorial card: satellite and plain maps around the current location, or 0,0 when
	 * it is unknown, with a local person placed there. Either magnifier flips or opens the map.
	 * "Got it" fades the card over 600 ms, then stores the flag and calls notifyDataSetChanged so
	 * getCount drops the card.
	 */
	private View getTutorialView(int position, View convertView,
			ViewGroup parent) {
		final View infoCard = LayoutInflater.from(mContext).inflate(R.layout.stories_info_card_item, parent, false);
		final View front = infoCard.findViewById(R.id.front);
		final View back = infoCard.findViewById(R.id.back);
		
		ImageView ivStoryImageFront = (ImageView) front.findViewById(R.id.infoCardStoryImage);
		ImageView ivGotItFront = (ImageView) front.findViewById(R.id.infoCardStoryGotItIcon);
		TextView tvGotItFront = (TextView) front.findViewById(R.id.infoCardStoryGotItText);
		View vGotItLayoutFront = front.findViewById(R.id.infoCardStoryGotItLayout);
		final View vLupaFront = front.findViewById(R.id.lupa);
		
		ImageView ivStoryImageBack = (ImageView) back.findViewById(R.id.infoCardStoryImage);
		ImageView ivGotItBack = (ImageView) back.findViewById(R.id.infoCardStoryGotItIcon);
		TextView tvGotItBack = (TextView) back.findViewById(R.id.infoCardStoryGotItText);
		View vGotItLayoutBack = back.findViewById(R.id.infoCardStoryGotItLayout);
		final View vLupaBack = back.findViewById(R.id.lupa);
		
		ivGotItFront.setColorFilter(mAppColor);
		tvGotItFront.setTextColor(mAppColor);
		
		ivGotItBack.setColorFilter(mAppColor);
		tvGotItBack.setTextColor(mAppColor);
		
		double lat = LocationService.currentLocation != null ? LocationService.currentLocation.getLatitude() : 0;
		double lon = LocationService.currentLocation != null ? LocationService.currentLocation.getLongitude() : 0;

		String mapUrlFront = StringUtils.getMapUrl(lat, lon, mWidth, mHeight, "satellite");

		String mapUrlBack = StringUtils.getMapUrl(lat, lon, mWidth, mHeight, null);

		Picasso.with(mContext).load(mapUrlFront).resize(mWidth, mHeight).centerCrop().into(ivStoryImageFront);
		Picasso.with(mContext).load(mapUrlBack).resize(mWidth, mHeight).centerCrop().into(ivStoryImageBack);
		
		Person mePerson = FacesInHttpClient.getMePerson() != null ? FacesInHttpClient.getMePerson() : new Person();
		
		// The label "You" is used when the person has no name.
		if (mePerson.cn == null) {
			mePerson.cn = "You";
		}
		
		mePerson.storyevent = new StoryEvent();
		mePerson.storyevent.place = new Place();
		mePerson.storyevent.place.lat = lat;
		mePerson.storyevent.place.lon = lon;
		
		final Person p = mePerson;
		
		RichClickDetector.OnRichClickListener listener = new RichClickDetector.OnRichClickListener() {
			
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onDoubleClick(View clicked) {
				p.storyevent.flipped = !p.storyevent.flipped;
				FlipAnimation flipAnimation = new FlipAnimation(front, back);
			    if (front.getVisibility() == View.GONE)
			    {
			        flipAnimation.reverse();
			    }
			    
				infoCard.startAnimation(flipAnimation);
			    
			}
			
			@SuppressLint("NewApi")
			@Override
			public void onSingleClick(View clicked) {
			    Intent i = new Intent(mContext, PictureActivity.class);
				i.putExtra("PICTURE_EVENT", p);
				// The tutorial card always asks the picture screen for a map, since there is no
				// photo.
				i.putExtra("EXTRA_FORCE_MAP", Boolean.valueOf(true));
				i.putExtra("EXTRA_MAP_TYPE", clicked == vLupaFront ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
				
				if (Build.VERSION_CODES.JELLY_BEAN <= android.os.Build.VERSION.SDK_INT) {
					ActivityOptions activityOptions = ActivityOptions.makeScaleUpAnimation(clicked, 0, 0, clicked.getWidth(), clicked.getHeight());
					mContext.startActivity(i, activityOptions.toBundle());
			    }
			    else {
			      mContext.startActivity(i);
			    }
			    
			}
		};
		
		new RichClickDetector(vLupaFront, mContext, listener );
		new RichClickDetector(vLupaBack, mContext, listener);
		
		OnClickListener gotItListener = new OnClickListener() {
			
			@Override
			public void onClick(View clicked) {
				ViewPropertyAnimator.animate(infoCard).alpha(0).setDuration(600).setListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {					
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						mTutorialShown = true;
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
						SharedPreferences.Editor edit = preferences.edit();
						// commit() writes the flag synchronously, so the card stays dismissed on
						// the next start.
						edit.putBoolean(TUTORIAL_SHOWN, true).commit();
						notifyDataSetChanged();
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						
					}
				});
			}
		};
		
		vGotItLayoutFront.setOnClickListener(gotItListener);
		vGotItLayoutBack.setOnClickListener(gotItListener);
		return infoCard;
	}

	/**
	 * Does not call notifyDataSetChanged; the new person takes effect on the next getCount or
	 * getView call.
	 */
	public void setPerson(Person person) {
		this.mPerson = person;
	}
	
	/**
	 * Called from populateCard's double tap when a card turns to its back.
	 */
	public interface OnFlipListener
	{
		void onFlipped(Person person);
	}
	
	private void loadImage() {
}
	
	
}
