/*
 * Loads the user's LinkedIn connections on a background thread, sorts them by cn and returns them
 * as a cursor with the columns of InviteContactsFragment.CURSOR_COLUMNS. The friends and cursor
 * fields are kept between starts. A start reuses the cursor when it has rows and otherwise fetches
 * again. These fields are written in loadInBackground and read in onStartLoading.
 */
package com.obvelin.facesin.invite;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.AsyncTaskLoader;

import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.social.LinkedInRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LinkedInContactsLoader extends AsyncTaskLoader<Cursor> {

    private List<Person> friends;
    private MatrixCursor cursor;

    public LinkedInContactsLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {
        // fetchFriendsSync blocks, which is acceptable here because loadInBackground runs off the
        // main thread.
        LinkedInRequest liReq = new LinkedInRequest(null);
        friends = liReq.fetchFriendsSync();
        // A new cursor is built on each run; if the fetch returns null, it stays empty and is
        // still returned.
        cursor = new MatrixCursor(InviteContactsFragment.CURSOR_COLUMNS);
        if (friends != null) {
            if (friends.size() > 1) {
                // Sorts by cn, ignoring accents and case. Lowercasing uses English rules, so the
                // order does not depend on the device locale. A null person or null cn is placed
                // ahead of the other, and two of them are equal.
                Collections.sort(friends, new Comparator<Person>() {
                    @Override
                    public int compare(Person c1, Person c2) {
                        if (c1 == null || c1.cn == null) {
                            return c2 == null || c2.cn == null ? 0 : -1;
                        }
                        if (c2 == null || c2.cn == null) {
                            return 1;
                        }
                        String n1 = StringUtils.stripAccents(c1.cn).toLowerCase(Locale.ENGLISH);
                        String n2 = StringUtils.stripAccents(c2.cn).toLowerCase(Locale.ENGLISH);
                        return n1.compareTo(n2);
                    }
                });
            }
            // Row ids count only non-null persons, so they stay consecutive from 0. For example,
            // the sorted list [null, A, B] gives row 0 for A and row 1 for B.
            int i = 0;
            for (Person person : friends) {
                if (person == null) {
                    continue;
                }
                // Values must follow the column order of CURSOR_COLUMNS, and their count must
                // equal the column count, or MatrixCursor throws IllegalArgumentException.
                cursor.addRow(new Object[]{i++, person.id, person.cn, person.photo});
            }
        }

        return cursor;
    }

    @Override
    protected void onStartLoading() {
        // An empty result is never served from the cache: no friends, or no rows because every
        // person was null, forces a new fetch on every start.
        if (friends == null || friends.size() == 0 || cursor == null || cursor.getCount() == 0) {
            forceLoad();
        } else {
            deliverResult(cursor);
        }
    }

}
