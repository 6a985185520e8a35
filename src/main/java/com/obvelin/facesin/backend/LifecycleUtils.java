/*
 * Answers whether an activity or fragment should be treated as gone, so callers can skip work on a
 * dead screen. Each check adds conditions by API level: from 11 a configuration change counts, and
 * from 17 a destroyed activity also counts. A null activity always counts as finished.
 */
package com.obvelin.facesin.backend;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;

public class LifecycleUtils {

	public static boolean isAtivityFinished(Activity activity) {
		// Example: on API 16 this goes to the Hc check, so a rotating activity that is not
		// finishing still returns true.
		return (Build.VERSION.SDK_INT >= 17) ? isActivityFinishedJb(activity)
				: ((Build.VERSION.SDK_INT >= 11) ? isActivityFinishedHc(activity)
						: isActivityFinishedNormal(activity));
	}

	private static boolean isActivityFinishedNormal(Activity activity) {
		return ((activity == null) || (activity.isFinishing()));
	}

	@TargetApi(11)
	private static boolean isActivityFinishedHc(Activity activity) {
		return (isActivityFinishedNormal(activity) || (activity.isChangingConfigurations()));
	}

	@TargetApi(17)
	private static boolean isActivityFinishedJb(Activity activity) {
		return (isActivityFinishedHc(activity) || (activity.isDestroyed()));
	}

	public static boolean isFragmentFinished(Fragment fragment) {
		// A fragment that is not attached has a null activity, which the activity check treats as
		// finished.
		return ((fragment == null) || (fragment.isDetached()) || (fragment.isRemoving()) || isAtivityFinished(fragment
				.getActivity()));
	}

	@TargetApi(13)
	public static boolean isFragmentFinished(android.app.Fragment fragment) {
		return ((fragment == null) || (fragment.isDetached()) || (fragment.isRemoving()) || isAtivityFinished(fragment
				.getActivity()));
	}

	/**
	 * Applies the same level-by-level conditions as isAtivityFinished.
	 */
	public static boolean isActivityFinishing(Activity activity) {
		return (Build.VERSION.SDK_INT >= 17) ? isActivityFinishingJb(activity)
				: ((Build.VERSION.SDK_INT >= 11) ? isActivityFinishingHc(activity)
						: isActivityFinishingNormal(activity));
	}

	@TargetApi(17)
	private static boolean isActivityFinishingJb(Activity activity) {
		return (isActivityFinishingHc(activity) || (activity.isDestroyed()));
	}

	private static boolean isActivityFinishingNormal(Activity activity) {
		return ((activity == null) || (activity.isFinishing()));
	}

	@TargetApi(11)
	private static boolean isActivityFinishingHc(Activity activity) {
		return (isActivityFinishingNormal(activity) || (activity.isChangingConfigurations()));
	}
}
