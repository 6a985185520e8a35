/*
 * Displays one tutorial page whose title, description and image are resource ids. newInstance
 * stores them in the fragment's arguments bundle and onCreateView reads them back.
 */
package com.obvelin.facesin.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvelin.facesin.R;

public class TutorialPageFragment extends Fragment {

	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_DESCRIPTION = "extra_description";
	public static final String EXTRA_IMAGE_ID = "extra_image_id";

	/**
	 * Passing values through the arguments bundle keeps them when the framework recreates the
	 * fragment with its no-argument constructor.
	 */
	public static TutorialPageFragment newInstance(int title, int description, int imageId) {

		Bundle args = new Bundle();
		args.putInt(EXTRA_TITLE, title);
		args.putInt(EXTRA_DESCRIPTION, description);
		args.putInt(EXTRA_IMAGE_ID, imageId);

		TutorialPageFragment fragment = new TutorialPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.tutorial_page, container, false);

		TextView tvTitle = (TextView) v.findViewById(R.id.tutorialPageTitle);
		TextView tvDescription = (TextView) v.findViewById(R.id.tutorialPageDescription);
		ImageView ivImage = (ImageView) v.findViewById(R.id.tutorialPageImage);

		// The fragment must be created through newInstance, because otherwise getArguments returns
		// null. A missing key reads as 0.
		int title = getArguments().getInt(EXTRA_TITLE);
		int description = getArguments().getInt(EXTRA_DESCRIPTION);
		int image = getArguments().getInt(EXTRA_IMAGE_ID);

		tvTitle.setText(title);
		tvDescription.setText(description);
		ivImage.setImageResource(image);

		return v;
	}

}
