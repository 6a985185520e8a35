/*
 * Shows a grid of nearby places, a pull-to-refresh layout and a search item whose suggestions come
 * from PlacesSuggestionsAdapter. onCreateViewAbstract builds the views and registers the fragment
 * as the static LocationService listener. It then either reloads or redraws a restored array.
 * reload starts the places loader only when LocationService already has a location; otherwise the
 * first onLocationChanged call triggers it. onLoadFinished sends each result to onPlacesResponse
 * or onFailure, and the inner adapter reads the shared mPlaces array for every row it draws.
 */
package com.obvelin.facesin.places;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.MyNetworksActivity;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.faces.FacesFragment;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.loaders.PlacesLoader;
import com.obvelin.facesin.showcaseview.ShowcaseViewHelper;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.ui.ApiErrorHandlerFragment;

/**
 * Grid of places around the current location. It loads through its loader once LocationService
 * has a location, and it acts as the LocationService listener while its view exists.
 */
public class PlacesFragment extends ApiErrorHandlerFragment implements LoaderManager.LoaderCallbacks<LoaderResult<Place[]>>,LocationListener,SearchView.OnSuggestionListener
                                             ,SwipeRefreshLayout.OnRefreshListener{
    /**
     * The current places; PlacesInternalAdapter reads this outer field directly. Null means
     * nothing has loaded yet, which onCreateViewAbstract and onLocationChanged both test before
     * loading.
     */
    private Place[] mPlaces;
    private PlacesInternalAdapter mPlacesAdapter;
    private View mLoadingContent;
	private TextView mLoadingText;
    private SwipeRefreshLayout	mPtrLayout;
    private SwingBottomInAnimationAdapter swingBottomIn;
	private PlacesSuggestionsAdapter mSuggestionsAdapter;
    private static final String SAVE_PLACES = "SAVE_PLACES";
	private View empty;
	private GridView mGridView;
	private Location mLocation;
	 private View layout;
    private int mDistanceIconSize;
	
	/**
	 * Registered in onCreateViewAbstract and unregistered in onDestroyView, so it only touches
	 * mLoadingText while the view exists; onLocationChanged clears the text again.
	 */
	BroadcastReceiver locationDelayReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			mLoadingText.setText(R.string.acquiring_location_is_taking_longer_than_usual_);
		}
	};
    @Override
    public void onPause() {
        super.onPause();

        // Paired with the named screen view sent in onResume.
        AnalyticsUtils.sendScreenView(null);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {	
    	
        super.onCreate(savedInstanceState);
     
        // A failed read or cast is swallowed and leaves mPlaces null, so view creation falls back
        // to a fresh load.
        if(savedInstanceState != null){
			try {
				mPlaces = (Place[]) savedInstanceState.getSerializable(SAVE_PLACES);
			} catch (Exception e) {}

        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	 
        // Stores null too when nothing has loaded, which restores as "not loaded".
        outState.putSerializable(SAVE_PLACES, mPlaces);
	  
    }
    
    @Override
    public void onResume() {
        super.onResume();

        AnalyticsUtils.sendScreenView("Places Screen");
    }

    @Override
    public View onCreateViewAbstract(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	
        layout = inflater.inflate(R.layout.grid_fragment_layout_places, container, false); 
        empty = layout.findViewById(R.id.emptyPlaces);
        // Read by PlacesInternalAdapter to resize the distance icon of every row.
        mDistanceIconSize = getResources().getDimensionPixelSize(R.dimen.dp16);
        
        mGridView =(GridView) layout.findViewById(R.id.gridview);
        mPlacesAdapter = new PlacesInternalAdapter(getActivity(),R.layout.places_item2);
        // The animation wrapper sits between the grid and the real adapter; reload calls its reset
        // so rows animate in again after each refresh.
        swingBottomIn = new SwingBottomInAnimationAdapter(mPlacesAdapter);
    	swingBottomIn.setAbsListView(mGridView);
        mGridView.setAdapter(swingBottomIn);
		mLoadingContent = layout.findViewById(R.id.loadingContent);
		mLoadingText = (TextView) layout.findViewById(R.id.loadingText);
		
		mPtrLayout = (SwipeRefreshLayout) layout.findViewById(R.id.ptr_layout);
		mPtrLayout.setOnRefreshListener(this);
		mPtrLayout.setColorSchemeResources(R.color.pullColor1, R.color.pullColor2, R.color.pullColor3, R.color.pullColor4);
		
		// The listener is a single static slot, so only the most recently created view receives
		// fixes; onDestroyView clears it.
		LocationService.locationListener = this;

		// A restored array is redrawn without a load; otherwise initLoader reuses any loader that
		// survived the recreation.
		if(mPlaces == null){
        	reload(false, false);
        }
        else {
        	onPlacesResponse(mPlaces);
        }

		setHasOptionsMenu(true);
	
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
        // Broadcasts are local to the app process, and the receiver is removed in onDestroyView.
        lbm.registerReceiver(locationDelayReceiver, new IntentFilter("com.obvelin.faces.in.action.location.delay"));
        return layout;
    }

    
    @Override
    public void onDestroyView() {
    	LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
        lbm.unregisterReceiver(locationDelayReceiver);
    	// Cleared so LocationService no longer calls into a fragment whose views are gone.
    	LocationService.locationListener = null;
    	super.onDestroyView();
    }
    
    @Override
    protected void reload(boolean restart, boolean forceRefresh) {
    	// The spinner is shown even without a location; it keeps spinning until a later
    	// onLocationChanged leads to a load that finishes.
    	mPtrLayout.setRefreshing(true);
		layout.findViewById(R.id.errorNetworkLayout).setVisibility(View.GONE);	

    	empty.setVisibility(View.GONE);
    	swingBottomIn.reset();

    	// With no location yet, nothing starts here; onLocationChanged calls back in once a fix
    	// arrives.
    	if(LocationService.currentLocation != null){
    		// restartLoader discards the old loader and passes "refresh" to onCreateLoader, while
    		// initLoader keeps an existing loader and its last result and passes no arguments.
    		if(restart) {
    				Bundle args = new Bundle();
                    args.putBoolean("refresh", forceRefresh);
                    getLoaderManager().restartLoader(LoaderConstants.LOADER_ID_LOAD_PLACES, args, this);
    		} else {
    			getLoaderManager().initLoader(LoaderConstants.LOADER_ID_LOAD_PLACES, null, this);
    		}
    	}
    }
    
    @Override
    public void onLocationChanged(Location loc) {
    	// Clears any "taking longer" text set by locationDelayReceiver.
    	mLoadingText.setText("");
    	// Only the first fix while nothing is loaded starts a load; storing mLocation makes later
    	// fixes skip this branch.
    	if(mPlaces == null && mLocation == null){
    		mLocation = loc;
    	reload(false, false);
    	}
    }

    /**
     * Handles both a loader result and a restored array; it stores the array before redrawing so
     * the adapter sees it.
     */
    public void onPlacesResponse(Place[] all){
		mPlaces = all;
		mPtrLayout.setRefreshing(false);
		// A null or empty result shows the empty panel, with a button that opens
		// MyNetworksActivity.
		if(all == null || all.length == 0){
			// The grid drops the places it showed.
			setPlaces(all);
			empty.setVisibility(View.VISIBLE);
		
			Button goToNetwors = (Button) empty.findViewById(R.id.goToNetworksBtn);
			goToNetwors.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					startActivity(new Intent(getActivity(),MyNetworksActivity.class));
				}
			});
			
			// The empty panel fades in while the loading panel fades out; the loading panel is
			// hidden only when its fade ends.
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(empty,"alpha",0.0f,1.0f);
			fadeIn.start();
			
			ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mLoadingContent,"alpha",1.0f,0.0f);
			fadeOut.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animator) {}
				
				@Override
				public void onAnimationRepeat(Animator animator) {}
				
				@Override
				public void onAnimationEnd(Animator animator) {
					mLoadingContent.setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationCancel(Animator animator) {}
			});
			fadeOut.start();
		}
		else {

			setPlaces(all);
			mGridView.setVisibility(View.VISIBLE);
			mLoadingContent.setVisibility(View.GONE);
			// The suggestions adapter is created lazily, here or in onCreateOptionsMenu, whichever
			// runs first with an attached activity. An early return here also skips the showcase
			// below.
			if(mSuggestionsAdapter == null) {
				ActionBarActivity ab = (ActionBarActivity) getActivity();
				if(ab == null)
					return;
				Context ctx = ab.getSupportActionBar().getThemedContext();
				if(ctx == null)
					return;
				mSuggestionsAdapter = new PlacesSuggestionsAdapter(ctx,
		                getActivity(), PlacesSuggestionsAdapter.ACTION_VIEW, null);
			}
			if(getActivity() != null) {
				// The showcase points at the first row's image and is given a shared-preference
				// key.
				new ShowcaseViewHelper(getActivity())
				    .setIsActionItem(false)
				    .setSharedPreferenceKey("places_showcase_e")
				    .setTargetId(R.id.placeImage2)
				    .setTextRes(R.string.showcase_places_text)
				    .setTitleRes(R.string.showcase_places_title)
				    .show();			
			}
		}
	}


	@Override
	public boolean onSuggestionSelect(int position) {
		// Selection and click both open the chosen suggestion. Returning true tells SearchView the
		// event is handled, so it does not rewrite the query text.
		mSuggestionsAdapter.onClick(position);
		return true;
	}


	@Override
	public boolean onSuggestionClick(int position) {
		mSuggestionsAdapter.onClick(position);
		return true;
		
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ActionBarActivity ab = (ActionBarActivity) getActivity();
		if (ab == null)
			return; 
		
        Context ctx = ab.getSupportActionBar().getThemedContext();
        if (ctx == null)
            return;

		// The SearchView is built in code with the action bar's themed context so it matches the
		// bar's styling.
		SearchView searchView = new SearchView(ctx);
		searchView.setQueryHint(getActivity().getString(R.string.search_for_places));
		searchView.setOnSuggestionListener(this);
		// Same lazy creation as in onPlacesResponse; both paths share the one mSuggestionsAdapter.
		if(mSuggestionsAdapter == null) {
			ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
			if (actionBarActivity == null)
				return; 
			
	        Context themedContext = actionBarActivity.getSupportActionBar().getThemedContext();
	        if (themedContext == null)
	            return;

			mSuggestionsAdapter = new PlacesSuggestionsAdapter(themedContext,
	                getActivity(), PlacesSuggestionsAdapter.ACTION_VIEW, null);
		}
        searchView.setSuggestionsAdapter(mSuggestionsAdapter);
        menu.add("Search places")
								.setIcon(R.drawable.ic_ac_search)
								.setActionView(searchView)
								.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        super.onCreateOptionsMenu(menu, inflater);
    }

	    /**
	     * Draws one row per entry of the outer mPlaces; it holds no copy, so every change must go
	     * through setPlaces to notify the grid.
	     */
	    class PlacesInternalAdapter extends BaseAdapter {
	        private LayoutInflater mInflater;
	     private Activity mContext;
	     private int mImageSize;
	     private int mSnIconSize;
	     private int mLayoutID;
			
				public PlacesInternalAdapter(Activity context,int layoutID) {
		            mContext = context;
					mInflater = LayoutInflater.from(mContext);
					mLayoutID = layoutID;
		            Resources resources = context.getResources();
		            mImageSize = resources.getDimensionPixelSize(R.dimen.place_item_height);
		            // 26 dp in pixels, e.g. 52 px at density 2.0.
		            mSnIconSize = (int) (26 * resources.getDisplayMetrics().density);
		        }

		        @Override
		        public int getCount() {
		            // A null array gives zero rows, so the grid is simply empty before the first
		            // load.
		            return mPlaces == null? 0 : mPlaces.length;
		        }

		        @Override
		        public Object getItem(int pos) {
		            return mPlaces[pos];
		        }

		        @Override
		        public long getItemId(int pos) {
		            return pos;
		        }

		        @Override
		        public View getView(int pos, View usedView, ViewGroup container) {
		        	final Place item = (Place) getItem(pos);
		            View v = null;

		            PlacesViewHolder viewHolder;
		            // New rows store their child views in a holder tag; recycled rows reuse that
		            // tag instead of searching again.
		            if (usedView == null) {
		                v = mInflater.inflate(mLayoutID, container, false);
		                viewHolder = new PlacesViewHolder();
		                viewHolder.ivPlace = (ImageView)v.findViewById(R.id.placeImage2);
		                viewHolder.tvName = (TextView)v.findViewById(R.id.placeName2);
		                viewHolder.tvDesc = (TextView) v.findViewById(R.id.placeDesc2);
		                viewHolder.tvDistance = (TextView)v.findViewById(R.id.placeFriendsNum2);
		                viewHolder.ivSnIcon = (ImageView)v.findViewById(R.id.snIcon);
		                viewHolder.ivDistance = (ImageView)v.findViewById(R.id.distanceIcon);
		                v.setTag(viewHolder);
		            } else {
		                v = usedView;
		            }

		            PlacesViewHolder vH = (PlacesViewHolder)v.getTag();
		            // Converts the coordinate-based distance to whole display units. For example,
		            // 2500 gives 2 with kilometres (integer division) or 1 with miles (2500 ×
		            // 0.000621 ≈ 1.55, truncated).
		            int distance = FacesInHttpClient.getDistanceInMeters(item.lat, item.lon);
		    		if(StringUtils.useKms()){
		    			distance = distance/1000;
		    		}
		    		else {
		    			double miles = distance*0.0006213709999975145;
		    			distance = (int) miles; 
		    		}
		            // The whole-unit value picks an icon from FacesFragment's small distance
		            // drawables.
		            int index = FacesFragment.getDistanceIndex(distance);
		            int resource = FacesFragment.distanceDrawablesSmall[index];
		            Picasso.with(mContext)
		                    .load(resource)
		                    .resize(mDistanceIconSize, mDistanceIconSize)
		                    .into(vH.ivDistance);
		            // Tints the icon with the distance label's default text colour so both match.
		            vH.ivDistance.setColorFilter(vH.tvDistance.getTextColors().getDefaultColor());
		            
		            
		            // With no request object for the place's network, the picture and network icon
		            // are not loaded for this row.
		            SocialRequest socialRequest = SocialRequestFactory.get(mContext,item.sn);

		            if (socialRequest != null) {
		                socialRequest.loadPicture(item,mImageSize,mImageSize,vH.ivPlace);
		                socialRequest.loadSocialIcon(vH.ivSnIcon,mSnIconSize,mSnIconSize);
		            }
		           
	                vH.tvName.setText(item.cn);
	                vH.tvDesc.setText(item.category);
	                // The label comes from the place's own distance field, not from the value
	                // computed above for the icon.
	                vH.tvDistance.setText(StringUtils.getDistance(item.distance));
		          
		            // The listener is set on every bind so a recycled row opens the place it now
		            // shows.
		            v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							animatedStartActivity(item);
						}
					});
		            return v;
		        }

				
		          

	            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		        private void setTransient(View v, boolean b) {
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		                v.setHasTransientState(b);
		            }
		        }

		        private void animatedStartActivity(Place item) {
		            Intent intent = new Intent(mContext,PlaceDetailActivity.class);
		            intent.putExtra("place", item);
		            // Started from the activity, not the fragment, so the activity receives the
		            // result for request code 87.
		            mContext.startActivityForResult(intent, 87);
		        }
		        
		        
		        class PlacesViewHolder{
		            ImageView 	ivPlace;
		            ImageView	ivSnIcon;
		            ImageView 	ivDistance;
		            TextView 	tvName;
		            TextView 	tvDesc;
		            TextView	tvDistance;		
		        }
		    
	    }

	 /**
	  * Safe to call before the view exists; the adapter is notified only once it has been created.
	  */
	 public void setPlaces(Place[] all){
	    	mPlaces = all;
	    	if(mPlacesAdapter != null)
	    		mPlacesAdapter.notifyDataSetChanged();
	    }
	 
	@Override
	public void onRefresh() {
		// Pull-to-refresh always restarts the loader and asks PlacesLoader to force a refresh.
		reload(true, true);
	}

	@Override
	public Loader<LoaderResult<Place[]>> onCreateLoader(int id, Bundle args) {
		boolean forceRefresh = false;
		// initLoader passes null arguments, so a first load never forces a refresh.
		if (args != null)
			forceRefresh = args.getBoolean("refresh", false);
		return new PlacesLoader(getActivity(), forceRefresh);
	}

	@Override
	public void onLoadFinished(Loader<LoaderResult<Place[]>> loader,
			LoaderResult<Place[]> result) {
		// Success needs both no exception and a non-null result; otherwise onFailure receives the
		// exception, which may be null.
		mPtrLayout.setRefreshing(false);
		if(result.exception == null && result.result != null)
			onPlacesResponse(result.result);
		else
			onFailure(result.exception);
	}

	@Override
	public void onLoaderReset(Loader<LoaderResult<Place[]>> loader) {
	}
}
