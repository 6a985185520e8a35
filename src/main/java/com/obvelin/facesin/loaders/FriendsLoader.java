/*
 * Fetches the friends list from the social network named by sn, sorts it by name ignoring case and
 * accents, and wraps the list or the failure in a LoaderResult. It extends AbstractLoader
 * directly, so no login or profile check runs. personsToCursor turns such a list into a
 * MatrixCursor whose column order matches the POS_ constants.
 */
package com.obvelin.facesin.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.social.SocialRequestFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

public class FriendsLoader extends AbstractLoader<List<Person>> {

    /**
     * Column indexes into columnNames; index 0 is the _ID column.
     */
    public final static int POS_ID = 1;
    public final static int POS_CN = 2;
    public final static int POS_PHOTO = 3;
    public final static int POS_SN = 4;
    private static final String[] columnNames = new String[] { BaseColumns._ID, "id", "cn", "photo", "sn" };

    private String sn;
    public FriendsLoader(String sn, Context context) {
        super(context);
        this.sn = sn;
    }

    @Override
    protected LoaderResult<List<Person>> loadResultInBackground() {
        LoaderResult<List<Person>> result = new LoaderResult<List<Person>>();
        try {
            final List<Person> friendsList = SocialRequestFactory.get(null, sn).getFriends();
            Collections.sort(friendsList, new Comparator<Person>() {

                @Override
                public int compare(Person lhs, Person rhs) {
                    // Null entries sort before any person.
                    if (lhs == null) {
                        return -1;
                    } else if (rhs == null) {
                        return 1;
                    } else {
                        // Lowercasing with Locale.US keeps the order independent of the device
                        // locale; for example "Émile" becomes "emile" and sorts before "emily".
                        String leftName = StringUtils.stripAccents(lhs.cn.toLowerCase(Locale.US));
                        String rightName = StringUtils.stripAccents(rhs.cn.toLowerCase(Locale.US));
                        return leftName.compareTo(rightName);
                    }
                }

            });
            result.result = friendsList;
        } catch (ExecutionException e) {
            result.exception = new Exception(e.getCause());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            result.exception = e;
        }
        return result;
    }

    public static Cursor personsToCursor(final List<Person> friendsList) {
        MatrixCursor friendsCursor = new MatrixCursor(columnNames, friendsList.size());
        for (Person p : friendsList) {
            // The row _ID is the hash code of the id string, since cursor adapters need a numeric
            // _id column.
            friendsCursor.addRow(new Object[] { p.id.hashCode(), p.id, p.cn, p.photo, p.sn });
        }
        return friendsCursor;
    }

}
