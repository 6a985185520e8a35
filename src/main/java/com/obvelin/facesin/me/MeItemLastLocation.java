/*
 * LAST_LOCATION item holding one StoryEvent, given directly or picked from an array as the one
 * with the greatest timestamp. The array constructor sorts the caller's array in place, so its
 * order changes.
 */
package com.obvelin.facesin.me;

import com.obvelin.facesin.domain.StoryEvent;

import java.util.Arrays;
import java.util.Comparator;

public class MeItemLastLocation implements MeItem {

	public StoryEvent lastLocation;

	public MeItemLastLocation() {

	}

	public MeItemLastLocation(StoryEvent lastLocation) {
		this.lastLocation = lastLocation;
	}

	/**
	 * From the log storyevents, sets the last location (the most recent one).
	 */
	public MeItemLastLocation(StoryEvent[] storyEvents) {
		if (storyEvents != null) {
			if (storyEvents.length == 1) {
				lastLocation = storyEvents[0];
			} else if (storyEvents.length > 1) {
				// Sorts newest first with nulls last: timestamps 100, null, 300 become 300, 100,
				// null.
				Arrays.sort(storyEvents, new Comparator<StoryEvent>() {
					@Override
					public int compare(StoryEvent lhs, StoryEvent rhs) {
						int result = 1;
						if (lhs == null) {
							// null entries go last
							result = rhs == null ? 0 : 1;
						} else if (rhs == null) {
							result = -1;
						} else {
							result = lhs.ts > rhs.ts ? -1 : (lhs.ts == rhs.ts ? 0 : 1);
						}
						return result;
					}
				});
				// Null only if every entry was null, since nulls sort last.
				lastLocation = storyEvents[0];
			} else {
				// An empty array gives null, as does a null array, which skips this block.
				lastLocation = null;
			}
		}
	}

	@Override
	public MeItemType getType() {
		return MeItemType.LAST_LOCATION;
	}

}
