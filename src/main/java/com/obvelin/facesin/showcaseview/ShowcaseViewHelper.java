/*
 * Shows a one-time showcase tutorial for a view or an action item, configured through chained
 * setters before show() is called. show() skips everything once the preference key holds true,
 * otherwise it looks the target up and retries later if it is not found yet. Once the target is
 * found, it builds the ShowcaseView with this helper as its click listener. onClick then stores
 * the dismissal and hides the view, so it relies on show() having built one.
 */
package com.obvelin.facesin.showcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.obvelin.facesin.App;
import com.obvelin.facesin.R;

/**
 * Helper class for showing a ShowcaseView for a view or an action item
 * 
 */
public class ShowcaseViewHelper implements View.OnClickListener {

	/**
	 * Key in the default shared preferences that holds true once the user has dismissed the
	 * showcase.
	 */
	private String	sharedPreferenceKey;
	private boolean	isActionItem;

	private String	title;
	private String	text;
	/**
	 * Used both for findViewById and, for action items, to build the ActionItemTarget.
	 */
	private int		targetId;

	private View			targetView;
	/**
	 * Counts the delayed retries made so far; it is reset to 0 only once the target is found.
	 */
	private int				tries;
	private ShowcaseView	showcaseView;
	private Activity		activity;

	public ShowcaseViewHelper(Activity activity) {
		this.activity = activity;
		this.tries = 0;
	}

	/**
	 * The key under which dismissal is saved, so the ShowcaseView is
	 * displayed only once
	 */
	public ShowcaseViewHelper setSharedPreferenceKey(String key) {
		this.sharedPreferenceKey = key;
		return this;
	}

	public ShowcaseViewHelper setIsActionItem(boolean isActionItem) {
		this.isActionItem = isActionItem;
		return this;
	}

	public ShowcaseViewHelper setTitle(String title) {
		this.title = title;
		return this;
	}

	public ShowcaseViewHelper setTitleRes(int title) {
		// The string is resolved right away against App.CONTEXT, not when the showcase is shown.
		this.title = App.CONTEXT.getString(title);
		return this;
	}

	public ShowcaseViewHelper setText(String text) {
		this.text = text;
		return this;
	}

	public ShowcaseViewHelper setTextRes(int text) {
		this.text = App.CONTEXT.getString(text);
		return this;
	}

	public ShowcaseViewHelper setTargetId(int targetId) {
		this.targetId = targetId;
		return this;
	}

	public void show() {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT);
		// A missing key reads as false, so the showcase appears until onClick has stored true.
		boolean wasShown = sp.getBoolean(sharedPreferenceKey, false);

		if (!wasShown) {

			// A view given through setTargetView takes precedence, and targetId is looked up only
			// when none is set.
			if (this.targetView == null) {
				this.targetView = activity.findViewById(targetId);
			}

			// target not laid out yet: retry once a second, up to 20 times
			if (this.targetView == null && tries < 20) {
				// After 20 misses, one second apart, show() stops retrying without any notice;
				// tries is not reset, so a later show() call makes only a single lookup.
				tries++;
				// new Handler() binds to the calling thread's Looper, so show() must run on a
				// thread that has one, such as the main thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						show();
					}
				}, 1000);
			} else if (this.targetView != null) {
				tries = 0;
				ShowcaseView.Builder builder = new ShowcaseView.Builder(activity, true);
				builder.setStyle(R.style.ShowcaseView);

				if (this.isActionItem) {
					// For action items, the target is built from the id, and the found view serves
					// only to confirm the layout is ready.
					builder.setTarget(new ActionItemTarget(activity, this.targetId));
				} else {
					builder.setTarget(new ViewTarget(targetView));
				}
				builder.setContentTitle(this.title);
				builder.setContentText(this.text);
				builder.hideOnTouchOutside();
				// Registering this helper routes the showcase button to onClick, which records the
				// dismissal.
				builder.setOnClickListener(this);
				showcaseView = builder.build();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// commit() writes synchronously, so the flag is stored before the view is hidden and later
		// show() calls return at once.
		PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).edit()
				.putBoolean(this.sharedPreferenceKey, true).commit();
		showcaseView.hide();
	}

	public ShowcaseViewHelper setTargetView(View targetView) {
		this.targetView = targetView;
		return this;
	}
}
