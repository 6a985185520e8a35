/*
 * List adapter that shows an array of places as rows with a name, a formatted distance and a
 * network icon. Tapping a row opens CheckinAtPlaceActivity with that place as an extra and the
 * shared-stream URI as intent data. setPlaces swaps in a new array and refreshes the list; a null
 * array shows no rows.
 */
package com.obvelin.facesin.checkin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.social.SocialRequestFactory;

public class CheckinPlacesAdapter extends BaseAdapter {
	
	private Context mContext;
	private Place[] mPlaces;
	private Uri mStream;
	private boolean mShowcased;
	/**
	 * Icon edge in pixels, 26 dp times density with truncation, for example 26 × 1.5 = 39 and 26 ×
	 * 3.0 = 78.
	 */
	private int mSnIconSize;

	
	/**
	 * Stores the caller's array itself, then tells the list to rebind.
	 */
	public void setPlaces(Place[] places) {
		mPlaces = places;
		notifyDataSetChanged();
	}

	public CheckinPlacesAdapter(Context context, Place[] places, Uri stream) {
		this.mContext = context;
		this.mSnIconSize = (int) (26F * context.getResources().getDisplayMetrics().density);
		this.mPlaces = places;
		this.mStream = stream;
	}

	@Override
	public int getCount() {
		return mPlaces == null ? 0 : mPlaces.length;
	}

	@Override
	public Object getItem(int position) {
		// With a non-null array, position must be below its length.
		return mPlaces == null ? null : mPlaces[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the position alone, so ids do not follow a place after setPlaces reorders the
		// array.
		return position;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v;
		// Views are looked up only when a row is inflated; recycled rows reuse the holder stored
		// in their tag.
		if (convertView == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.checkin_place_layout, parent, false);
			CheckinPlaceViewHolder viewHolder = new CheckinPlaceViewHolder();
			viewHolder.tvName = (TextView) v.findViewById(R.id.checkinPlaceName);
			viewHolder.tvDistance = (TextView) v.findViewById(R.id.checkinPlaceDistance);
			viewHolder.ivSnIcon = (ImageView) v.findViewById(R.id.snIcon);
			v.setTag(viewHolder);
		} else {
			v = convertView;
		}
		
		CheckinPlaceViewHolder viewHolder = (CheckinPlaceViewHolder) v.getTag();
		final Place place = (Place) getItem(position);

		viewHolder.tvName.setText(place.cn);
		viewHolder.tvDistance.setText(StringUtils.getDistance(place.distance));

		// The null context is enough here because the factory is used only to find the icon
		// resource for the place's network.
		int icon = SocialRequestFactory.get(null, place.sn).getSocialIconId();
		Picasso.with(mContext).load(icon).resize(mSnIconSize, mSnIconSize).into(viewHolder.ivSnIcon);

		if (!mShowcased) {
			mShowcased = true;
		}
		
		// The listener is replaced on every bind, so a recycled row opens the place it now shows,
		// captured by the final variable.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, CheckinAtPlaceActivity.class);
				i.putExtra("place", place);
				i.setData(mStream);
				mContext.startActivity(i);
			}
		});
		
		return v;
	}
	
	class CheckinPlaceViewHolder {
		TextView tvName, tvDistance;
		ImageView ivSnIcon;
	}
}
