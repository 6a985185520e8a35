/*
 * STATISTICS item summarizing the last week of the check-in log. The array constructor drops
 * events without a timestamp or place id, then splits the rest by calendar-day distance from now
 * into this week's events and older place ids. From this week's events it derives the count, an
 * eight-slot per-day distribution, the truncated average of that distribution, and how many
 * distinct places do not appear among the older events. getDayDiff gets the distance by comparing
 * day-of-year values, adding whole year lengths when the years differ.
 */
package com.obvelin.facesin.me;

import android.annotation.SuppressLint;

import com.obvelin.facesin.domain.StoryEvent;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class MeItemStatistics implements MeItem {

    public static final long ONE_WEEK_S =  7 * 24 * 60 * 60; // days * hours-day * minutes-hour * seconds-minute
	public static final long ONE_WEEK_MS =  ONE_WEEK_S * 1000; // times 1000 to get the millis

	public int numCheckins;
	public int newPlaces;
	public int perDay;
	public List<Float> checkins;
	
	/**
	 * Sets the values directly; numCheckins stays 0.
	 */
	public MeItemStatistics(int newPlaces, int perDay, List<Float> checkins) {
		this.newPlaces = newPlaces;
		this.perDay = perDay;
		this.checkins = checkins;
	}

	/**
	 * Field initializers run before any constructor body, so these are ready when the array
	 * constructor fills them.
	 */
	private HashSet<String> oldPlaces = new HashSet<String>();
	private List<StoryEvent> thisWeekEvents = new LinkedList<StoryEvent>();

	/**
	 * Processes the complete story log and sets the weekly values
	 * (numCheckins, checkins, perDay, newPlaces).
	 */
	public MeItemStatistics(StoryEvent[] storyEvents) {
		// Keeps checkins non-null even when the log is null.
		checkins = new LinkedList<Float>();
        if (storyEvents != null) {
            for (StoryEvent storyEvent : storyEvents) {
                if (storyEvent == null || storyEvent.ts == 0 || storyEvent.place == null || storyEvent.place.id == null) {
                    continue;
                }
                // A distance of 7 still counts, so the window covers eight calendar days, today
                // included.
                if (getDayDiff(storyEvent) <= 7) {
                    thisWeekEvents.add(storyEvent);
                } else {
                    oldPlaces.add(storyEvent.place.id);
                }
            }
            numCheckins = thisWeekEvents.size();
            checkins = getWeeklyDistribution(thisWeekEvents);
            // Truncated mean over the eight slots: 10 check-ins give 10 / 8 = 1.25, stored as 1.
            perDay = getAverage(checkins);

            // Obtain the unique new places
            HashSet<String> newPlacesSet = new HashSet<String>();
            for (StoryEvent event : thisWeekEvents) {
                // A place counts once however often it was visited this week, and only if no older
                // event used it.
                if (!oldPlaces.contains(event.place.id)) {
                    newPlacesSet.add(event.place.id);
                }

            }
            newPlaces = newPlacesSet.size();
        }
	}
	
	private int getAverage(List<Float> weeklyCheckins) {
		int result = 0;
		if (weeklyCheckins != null && weeklyCheckins.size() != 0) {
			float sum = 0;
			for (float f : weeklyCheckins) {
				sum += f;
			}
			result = (int) (sum / weeklyCheckins.size());
		}
		return result;
	}

	@SuppressLint("UseSparseArrays")
	private List<Float> getWeeklyDistribution(List<StoryEvent> thisWeekEvents) {
		List<Float> result = new LinkedList<Float>();
		// Generate the list from TODAY (0) to WEEK AGO (7)
		// map[0] = today
		// map[7] = week ago
		// list[0] = week ago
		// list[7] = today
		HashMap<Integer, Float> map = new HashMap<Integer, Float>();
		
		for (StoryEvent event : thisWeekEvents) {
			int diff = getDayDiff(event);
			// Counts events per day distance, keyed by that distance.
			if (map.get(diff) == null) {
				map.put(diff, 1F);
			} else {
				map.put(diff, map.get(diff) + 1F);
			}
		}
		for (int i = 0; i <= 7; i++) {
			// Inserting each day at the front reverses the order: counts {0: 2, 3: 1} become [0,
			// 0, 0, 0, 1, 0, 0, 2], with today last and three days ago at index 4.
			result.add(0, map.get(i) == null ? 0 : map.get(i));
		}

		return result;
	}

	private int getDayDiff(StoryEvent storyEvent) {
		int result = 0;

		Calendar calNow = GregorianCalendar.getInstance();
		Calendar calEvent = GregorianCalendar.getInstance();
		// ts holds seconds; the long 1000L keeps the millisecond product in long arithmetic.
		calEvent.setTimeInMillis(storyEvent.ts * 1000L);
		int yearNow = calNow.get(Calendar.YEAR);
		int yearEvent = calEvent.get(Calendar.YEAR);
		if (yearNow == yearEvent) {
			// Same year: day 40 now and day 35 for the event give 5.
			result = getDayDiffSameYear(calNow, calEvent);
		} else {
			result = getDayDiffDifferentYear(calNow, calEvent);
		}
		return result;
	}

	private int getDayDiffDifferentYear(Calendar calNow, Calendar calEvent) {
		int diffToNow = calNow.get(Calendar.DAY_OF_YEAR);
		// The days left in the event's year (365 or 366 long), then every whole year up to now's.
		// Now Jan 2 (day 2) and event day 364 of the year before, a 365-day one, give 2 + 1 = 3.
		int diffToPrev = calEvent.getActualMaximum(Calendar.DAY_OF_YEAR) - calEvent.get(Calendar.DAY_OF_YEAR);
		// Works on a copy so calEvent is left as it is; the loop adds the full length of each year
		// strictly between the event's and now's.
		Calendar year = (Calendar) calEvent.clone();
		for (year.add(Calendar.YEAR, 1); year.get(Calendar.YEAR) < calNow.get(Calendar.YEAR); year.add(Calendar.YEAR, 1)) {
			diffToPrev += year.getActualMaximum(Calendar.DAY_OF_YEAR);
		}
		return diffToNow + diffToPrev;
	}

	private int getDayDiffSameYear(Calendar calNow, Calendar calEvent) {
		return calNow.get(Calendar.DAY_OF_YEAR) - calEvent.get(Calendar.DAY_OF_YEAR);
	}

	public MeItemStatistics() {

	}

	@Override
	public MeItemType getType() {
		return MeItemType.STATISTICS;
	}

}
