/*
 * Backs the list with one row per Person, showing the name, the photo and a checkbox that is
 * checked when the person is not blacklisted. Tapping a row or its checkbox flips nawBlacklisted
 * on the shared Person object and redraws the list. getBlackListed then reads these flags to
 * collect ids.
 */
package com.obvelin.facesin.ui.acl;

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
import com.obvelin.facesin.domain.Person;

import java.util.LinkedList;
import java.util.List;

public class NawAclAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * The field is static, so it is shared by every adapter instance and outlives the activity
	 * that created it.
	 */
	private static List<Person> mItems;

	public NawAclAdapter(Context context, Bundle savedInstanceState) {
		this.mContext = context;
		// On a restore, the list from before recreation stays until setItems replaces it.
		if (savedInstanceState == null) {
			mItems = null;
		} 
	}
	
	public void setItems(List<Person> items){
		// The list is kept by reference, so toggles change the same Person objects the caller
		// passed in.
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mItems != null) ? mItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// There is no null check here; this is only reached for positions below getCount, which is
		// 0 when there is no list.
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycled rows are reused, and a new row is inflated only when none is offered.
		if(v == null){
			v = LayoutInflater.from(mContext).inflate(R.layout.invite_select_itemd, parent, false);
		}
		
		RoundedImageView iv = (RoundedImageView) v.findViewById(R.id.friendImage);
		CheckBox cb = (CheckBox) v.findViewById(R.id.friendCheckBox);
		TextView tvName = (TextView) v.findViewById(R.id.friendName);
		TextView tvEmail = (TextView) v.findViewById(R.id.friendEmail);
		
		// get item
		final Person friend = (Person) getItem(position);
		
		tvName.setText(friend.cn);
		
		// Picasso shows the default profile image while loading and on failure, and resizes the
		// photo to the checkinFriendImageSize dimension; the view is handed over through its
		// Target interface.
		Picasso.with(mContext).load(friend.photo).placeholder(R.drawable.default_profile)
			.error(R.drawable.default_profile)
			.resizeDimen(R.dimen.checkinFriendImageSize, R.dimen.checkinFriendImageSize).into((Target) iv);
		final boolean blackList = friend.nawBlacklisted;
		// Checked means allowed, which is the inverse of the flag.
		cb.setChecked(!friend.nawBlacklisted);
		if (blackList){
			tvEmail.setText(R.string.is_not_allowed);
		} else {
			tvEmail.setText(R.string.is_allowed);
		}
		
		// A new listener is set on every bind, which replaces the one a recycled row held for its
		// earlier position.
		View.OnClickListener checkClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox toggles itself on click, but notifyDataSetChanged rebinds the row
				// and setChecked then syncs the box and text to the flipped flag.
				friend.nawBlacklisted = ! friend.nawBlacklisted;
				notifyDataSetChanged();
			}
		};
		
		v.setOnClickListener(checkClick);
		cb.setOnClickListener(checkClick);
		
		return v;
	}

	public List<String> getBlackListed() {
		// A new list is built on each call; it is empty when there are no items or none are
		// flagged.
		List<String> blackListed = new LinkedList<String>();
		if (mItems != null){
			for (Person p : mItems) {
				if (p.nawBlacklisted) {
					blackListed.add(p.id);
				}
				
			} 
		}
		return blackListed;
	}

}
