/*
 * Lists people who can be invited, one row each with photo, name and a checkbox. The set of
 * checked people is kept in a static list shared by all instances. Every person starts checked
 * when items are first set. Tapping a row or its checkbox toggles that person and redraws. The
 * activity reads the list back through getSelected.
 */
package com.obvelin.facesin.invitegeofence;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.obvelin.facesin.R;
import com.obvelin.facesin.custom.RoundedImageView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class InviteGeoFenceAdapter extends BaseAdapter {

	private Context mContext;
	private InviteGeoFencePerson[] mItems;
	/**
	 * Static, so the selection survives the activity being re-created; a start without saved state
	 * clears it in the constructor.
	 */
	private static List<InviteGeoFencePerson> mSelected;

	public InviteGeoFenceAdapter(Context context, Bundle savedInstanceState) {
		mContext = context;
		if (savedInstanceState == null) {
			mSelected = null;
		}
	}

	public void setItems(InviteGeoFencePerson[] items) {
		mItems = items;
		// Seeds the selection with every item only when none exists. For example, three people
		// load and all three start checked.
		if (mSelected == null) {
			mSelected = new LinkedList<InviteGeoFencePerson>(Arrays.asList(items));
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Zero until setItems is called, so the list stays empty while loading.
		return mItems != null ? mItems.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.invite_select_itemd, parent, false);
		}

		RoundedImageView iv;
		CheckBox cb;
		TextView tvName;
		TextView tvEmail;
		iv = (RoundedImageView) convertView.findViewById(R.id.friendImage);
		cb = (CheckBox) convertView.findViewById(R.id.friendCheckBox);
		tvName = (TextView) convertView.findViewById(R.id.friendName);
		tvEmail = (TextView) convertView.findViewById(R.id.friendEmail);
		tvEmail.setVisibility(View.GONE);

		final InviteGeoFencePerson friend = (InviteGeoFencePerson) getItem(position);

		tvName.setText(friend.cn);
		Picasso.with(mContext)
			.load(friend.photo)
			.placeholder(R.drawable.default_profile)
			.error(R.drawable.default_profile)
			.resizeDimen(R.dimen.checkinFriendImageSize, R.dimen.checkinFriendImageSize)
			.into((Target) iv);

		// InviteGeoFencePerson does not override equals, so contains and remove match the same
		// object, not equal field values.
		cb.setChecked(mSelected.contains(friend));

		// Shared by the row and the checkbox so that tapping either toggles; notifyDataSetChanged
		// redraws each checkbox from mSelected.
		View.OnClickListener checkClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelected.contains(friend)) {
					mSelected.remove(friend);
				} else {
					mSelected.add(friend);
				}
				notifyDataSetChanged();
			}
		};
		convertView.setOnClickListener(checkClick);
		cb.setOnClickListener(checkClick);

		return convertView;
	}

	/**
	 * Returns the shared list itself, which is null before the first setItems after a reset.
	 */
	public List<InviteGeoFencePerson> getSelected() {
		return mSelected;
	}

}
