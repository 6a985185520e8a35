/*
 * Feeds the search field's suggestion list from several social networks at once. runQuery stamps
 * the query time, resets the merged list and starts an asynchronous place search on each network
 * that is logged in, plus foursquare. It returns a one-row "searching" cursor straight away. Each
 * reply passes through onPlacesListener, which drops replies from older queries and replaces that
 * network's rows in the shared list under a lock. The listener then sorts the list, builds a fresh
 * cursor and posts swapCursor to the adapter's handler. onClick turns a chosen row back into a
 * Place and opens the detail or check-in screen, depending on the action given to the constructor.
 */
package com.obvelin.facesin.places;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.checkin.CheckinAtPlaceActivity;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PlacesSuggestionsAdapter extends CursorAdapter{
    public final static String ACTION_VIEW = "VIEW";
    public final static String ACTION_CHECKIN = "CHECKIN";
	public final static String ADDRESS = "ADDRESS";
	public final static String ID = "ID";
	public final static String CN = "CN";
	public final static String CHANGE_TO_FS = "changeToFs";
	public static final String LAT = "LAT";
	public static final String LON = "LON";
	public static final String SN = "SN";
    /**
     * The order here must match the value arrays in addPlaces and in the placeholder row; _ID
     * comes first because CursorAdapter needs that column.
     */
    public final static String[] COLUMNS = new String[] { BaseColumns._ID,ID,SN,CN,LAT,LON,ADDRESS,CHANGE_TO_FS };
	private Handler mHandler;
	protected List<Place> mPlacesList;
	/**
	 * Time of the latest runQuery; a reply that carries any other timestamp belongs to an older
	 * query and is ignored.
	 */
	protected long mLastTimeStamp;
	private String mAction;
	private Uri    mPictureUri;
	private Activity mActivity;
	
	protected SocialRequest.OnPlacesResultListener onPlacesListener = new SocialRequest.OnPlacesResultListener() {
		
		@Override
		public void onPlacesResult(Exception exception, Place[] places,String sn,long timestamp) {
			 // Replies that arrive after the activity has finished are dropped without touching
			 // the cursor.
			 if (!LifecycleUtils.isAtivityFinished(mActivity)) {

                 if(places == null)
                     return;
               
                 // ignore results of an older query
                 if(timestamp != mLastTimeStamp)
                 	return;
                 
                 // Removes this network's earlier results before adding the new ones, so a
                 // repeated reply from one network does not duplicate rows. The sort and the copy
                 // into the cursor hold the same lock, as other networks' replies change the list.
                 final Cursor c;
                 synchronized(mPlacesList) {
                 	 Iterator<Place> it = mPlacesList.iterator();
                 	 
     				 while(it.hasNext()) {
     					 Place p = it.next();
     					 if(p.sn.equals(sn))
     						 it.remove();
     				 }
     				 
	                 for(Place p : places)
	                	 mPlacesList.add(p);
                 
                 Collections.sort(mPlacesList);
             	 c = addPlaces(mPlacesList);
                 }
                 
                 // CursorAdapter updates must run on the thread that built the adapter, which owns
                 // mHandler, so the finished cursor is handed over there.
                 mHandler.post(new Runnable() {

					@Override
					public void run() {
				    	 swapCursor(c);
					}

                 });

             }
		}
	};
	
    public PlacesSuggestionsAdapter(Context context,Activity activity,String action, Uri pictureUri) {
        // Starts with an empty cursor of the same columns until the first query runs.
        super(context,new MatrixCursor(COLUMNS),0);
        
        mAction = action;
        mActivity = activity;
        mHandler = new Handler();
        mPictureUri = pictureUri;
        // The field initializer for filterQueryProvider has already run at this point, so a
        // non-null provider is set.
        setFilterQueryProvider(filterQueryProvider);
    }
    
	private Cursor addPlaces(List<Place> placesList) {
    	MatrixCursor c = new MatrixCursor(COLUMNS);
    	if(placesList != null) {
    		for(int i = 0 ; i < placesList.size(); i ++) {
    			Place p = placesList.get(i);
    			// _ID is the id's hash code as text, coordinates are stored as text that onClick
    			// parses back, and changeToFs is stored as 1 or 0.
    			c.addRow(new Object[] {p.id.hashCode()+"",p.id, p.sn,p.cn,p.lat+"",p.lon+"",p.address,p.changeToFs ? 1 :0});
    		}
    	}
    	return c;
	}

	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TextView tvCn = (TextView) view.findViewById(android.R.id.text1);
        final TextView tvSub = (TextView) view.findViewById(android.R.id.text2);
        final ImageView ivIcon = (ImageView)view.findViewById(R.id.icon);
        String address = cursor.getString(cursor.getColumnIndex(ADDRESS));
		String sn = cursor.getString(cursor.getColumnIndex(SN));
		// The placeholder row has a null network, so it gets no icon.
		if(sn != null) {
			Log.i("Search: ", "Sn: "+ sn);
			int icon = SocialRequestFactory.get(mActivity, sn).getSocialIconId();
			ivIcon.setImageResource(icon);
		}
        
        
        int textIndex = cursor.getColumnIndex(CN);
       
        tvCn.setText(cursor.getString(textIndex));
        tvSub.setText(address);
    }

    FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {

        @Override
        public Cursor runQuery(CharSequence filter) {
        	mLastTimeStamp = System.currentTimeMillis();
        	MatrixCursor cursor = new MatrixCursor(COLUMNS);
        	
        	// Each query gets a new list, so results never mix across queries.
        	mPlacesList = new LinkedList<Place>();
        	if (filter == null || LocationService.currentLocation == null) 
                return cursor;
        	
        	// Spaces in the typed text become %20 before it is passed to each network's search.
        	String newText = filter.toString().replace(" ", "%20");
        	 
            for (String sn : SocialRequestFactory.availableSns) {
            	// Foursquare is searched even when logged out; every other network only when
            	// logged in. Each search carries this query's timestamp.
            	if(SocialRequestFactory.get(mActivity, sn).isLoggedIn() || "foursquare".equals(sn))
            		SocialRequestFactory.get(mActivity, sn).searchSuggestPlaces(newText,onPlacesListener,mLastTimeStamp);
            }

            // placeholder row shown while the searches run
            cursor.addRow(new String[] {"0", "0", null,App.CONTEXT.getString(R.string.searching_),"0.0","0.0",App.CONTEXT.getString(R.string.please_wait_),"0" });

          
       
            // Returned at once; the real rows arrive later through onPlacesListener and
            // swapCursor.
            return cursor;
        }
    };


	


	public void onClick(int position) {
		Cursor c = (Cursor) getItem(position);
		int snIndex = c.getColumnIndex(SN);
		// Rows without a network, such as the placeholder, do nothing when chosen.
		if(snIndex != -1 && c.getString(snIndex) != null){
			String cn = c.getString(c.getColumnIndex(CN));
			String id = c.getString(c.getColumnIndex(ID));
			String sn = c.getString(c.getColumnIndex(SN));
			String lat = c.getString(c.getColumnIndex(LAT));
			String lon = c.getString(c.getColumnIndex(LON));
			boolean changeToFs = c.getInt(c.getColumnIndex(CHANGE_TO_FS)) == 1;
		         	
	        // Only id, name, network, coordinates and the foursquare flag are copied into the new
	        // Place; the address is not.
	        Place p = new Place();
	        p.id = id;
	        p.cn = cn;
	        p.sn = sn;
	        p.lat = Double.parseDouble(lat);
	        p.lon = Double.parseDouble(lon);
	        p.changeToFs = changeToFs;
	        // CHECKIN opens CheckinAtPlaceActivity, and any other action opens
	        // PlaceDetailActivity.
	        Intent i = new Intent(mActivity,ACTION_CHECKIN.equals(mAction) ? CheckinAtPlaceActivity.class : PlaceDetailActivity.class);
	        // The picture URI from the constructor is passed on as the intent data and may be
	        // null, as in PlacesFragment.
	        i.setData(mPictureUri);
	        i.putExtra("place", p);
	        mActivity.startActivity(i);
		}
	  }
}
