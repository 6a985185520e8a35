/*
 * Loads its rows through the support LoaderManager, either from LinkedInContactsLoader or from a
 * CursorLoader over the contacts provider's e-mail rows sorted by display name. Both give cursors
 * in the column order of CURSOR_COLUMNS, which bindView reads by index. The selection lives in
 * mSelected, keyed by the id column, so it outlives row recycling. Clicking a row or its box
 * toggles membership, enables Send only while something is chosen and redraws the list.
 */
package com.obvelin.facesin.invite;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obvelin.facesin.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lists the LinkedIn connections (source 0) or the address book e-mails (source 1) with check
 * boxes. Send hands the chosen ids (LinkedIn ids or e-mail addresses) to the activity's
 * OnContactsSelectListener.
 */
public class InviteContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Row number, id (what the invite is sent to), display name, photo.
	 */
	public static final String[] CURSOR_COLUMNS = { "_id", "id", "cn", "photo" };

	/**
	 * Same order as CURSOR_COLUMNS: row id, address (the invite target), name, thumbnail.
	 */
	private static final String[] EMAIL_COLUMNS = { Email._ID, Email.ADDRESS, Email.DISPLAY_NAME_PRIMARY, Email.PHOTO_THUMBNAIL_URI };

	/**
	 * Insertion-ordered, so the list handed to the activity keeps the order in which contacts were
	 * picked; a duplicate id is held once.
	 */
	private final Set<String> mSelected = new LinkedHashSet<String>();
	private CursorAdapter mAdapter;
	private View mProgress;
	private View mSend;

	public static InviteContactsFragment newInstance(int source) {
		InviteContactsFragment fragment = new InviteContactsFragment();
		Bundle args = new Bundle();
		args.putInt("source", source);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.invite_contacts, container, false);
		mProgress = v.findViewById(android.R.id.progress);
		mSend = v.findViewById(R.id.inviteContactsSend);
		// The host activity must implement OnContactsSelectListener; Send passes it a new list
		// copied from the selection.
		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnContactsSelectListener) getActivity()).onContactsSelected(new ArrayList<String>(mSelected));
			}
		});

		// Created with no cursor; rows appear once onLoadFinished swaps one in.
		mAdapter = new CursorAdapter(getActivity(), null, 0) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return inflater.inflate(R.layout.invite_select_itemd, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				// The id column is both the selection key and, for e-mail rows, the address shown.
				final String id = cursor.getString(1);
				((TextView) view.findViewById(R.id.friendName)).setText(cursor.getString(2));
				TextView email = (TextView) view.findViewById(R.id.friendEmail);
				email.setText(id);
				// The address line shows only for the address book source; LinkedIn ids stay
				// hidden.
				email.setVisibility(getArguments().getInt("source") == 1 ? View.VISIBLE : View.GONE);
				CheckBox cb = (CheckBox) view.findViewById(R.id.friendCheckBox);
				// Set from mSelected on every bind, because rows are reused for other contacts
				// while scrolling.
				cb.setChecked(mSelected.contains(id));
				// The default profile image shows while the photo loads and when it fails.
				Picasso.with(context).load(cursor.getString(3)).placeholder(R.drawable.default_profile)
						.error(R.drawable.default_profile).into((Target) view.findViewById(R.id.friendImage));

				View.OnClickListener toggle = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// remove() returns false when the id was absent, so one call either clears
						// or adds it.
						if (!mSelected.remove(id)) {
							mSelected.add(id);
						}
						mSend.setEnabled(!mSelected.isEmpty());
						// Rebinding the visible rows updates each check box from mSelected.
						notifyDataSetChanged();
					}
				};
				view.setOnClickListener(toggle);
				cb.setOnClickListener(toggle);
			}
		};
		((ListView) v.findViewById(android.R.id.list)).setAdapter(mAdapter);
		// Covers a view recreated while a selection is already held, e.g. when returning from the
		// back stack.
		mSend.setEnabled(!mSelected.isEmpty());

		// initLoader reuses an existing loader with id 0 and its data, so recreating the view does
		// not reload.
		getLoaderManager().initLoader(0, null, this);
		return v;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Source 0 is LinkedIn; any other value reads e-mails from the contacts provider.
		if (getArguments().getInt("source") == 0) {
			return new LinkedInContactsLoader(getActivity());
		}
		return new CursorLoader(getActivity(), Email.CONTENT_URI, EMAIL_COLUMNS, null, null, Email.DISPLAY_NAME_PRIMARY);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The old cursor is swapped out rather than closed, since the loader owns and closes its
		// cursors.
		mProgress.setVisibility(View.GONE);
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor reference before the loader closes it.
		mAdapter.swapCursor(null);
	}
}
