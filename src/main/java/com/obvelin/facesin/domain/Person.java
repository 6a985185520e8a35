/*
 * Serializable person record built from a FoursquareUser, from a bare id and name, or from another
 * Person, and sorted three ways. equals and hashCode use cn, id, photo and sn and allow nulls. The
 * natural order compares StoryEvent distances when both sides have a storyevent and the person
 * distances otherwise. PersonNameComparator orders by accent-stripped cn.
 * PersonImportanceComparator orders by a score drawn from favorite, storyevent.when,
 * storyevent.score and distance.
 */
package com.obvelin.facesin.domain;

import android.text.TextUtils;

import com.obvelin.facesin.faces.FacesFragment;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class Person implements Serializable, Comparable<Person> {

	private static final long serialVersionUID = -1965829128483592318L;

	@SuppressWarnings("unused")
	public Face[] faces;

	@SuppressWarnings("unused")
	public String id;

	@SuppressWarnings("unused")
	public String cn;

	@SuppressWarnings("unused")
	public String photo;

    @SuppressWarnings("unused")
    public int distance;

	@SuppressWarnings("unused")
	public StoryEvent storyevent;

    @SuppressWarnings("unused")
    public String sn;

    @SuppressWarnings("unused")
    public String headline;

    @SuppressWarnings("unused")
    public String email;

    @SuppressWarnings("unused")
    public boolean follow;

    @SuppressWarnings("unused")
    public boolean user;

    @SuppressWarnings("unused")
    public boolean nawBlacklisted;

    @SuppressWarnings("unused")
    public StoryEvent[] storyevents;

    @SuppressWarnings("unused")
    public boolean favorite;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0, matching equals, which treats two nulls as equal.
        result = prime * result + ((cn == null) ? 0 : cn.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((photo == null) ? 0 : photo.hashCode());
        result = prime * result + ((sn == null) ? 0 : sn.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;

        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            Person other = (Person) obj;

            // Each field pair matches when both are null or equals holds; a mismatch in cn, id or
            // photo returns false at once, while one in sn only clears result.
            if (cn == null) {
                if (other.cn != null) {
                    return false;
                }
            } else if (!cn.equals(other.cn)) {
                return false;
            }

            if (id == null) {
                if (other.id != null) {
                    return false;
                }
            } else if (!id.equals(other.id)) {
                return false;
            }

            if (photo == null) {
                if (other.photo != null) {
                    return false;
                }
            } else if (!photo.equals(other.photo)) {
                return false;
            }

            if (sn == null) {
                if (other.sn != null) {
                    result = false;
                }
            } else if (!sn.equals(other.sn)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Builds cn as first name, space, last name, and builds photo from prefix, size and suffix,
     * e.g. prefix "p/", w 100, h 80 and suffix ".jpg" give "p/100x80.jpg"; photo stays null when
     * the user has none.
     */
    public Person(FoursquareUser user, int w, int h) {
        id = user.id;
        cn = user.firstName + " " + user.lastName;
        if (user.photo != null){
            photo = user.photo.prefix + w + "x" + h + user.photo.suffix;
        }
    }

	public Person(String name, String id, String photo) {
		this.cn = name;
		this.id = id;
		this.photo = photo;
	}

    public Person(String id, String name) {
        this.id = id;
        this.cn = name;
    }

    public Person(){
    }

    /**
     * Copies cn, photo, id and distance and makes a new StoryEvent from the source's; faces, sn,
     * headline and the boolean flags are not copied.
     */
    public Person(Person person){
        cn = person.cn;
        photo = person.photo;
        id = person.id;
        distance = person.distance;
        storyevent = new StoryEvent(person.storyevent);
    }

    @Override
    public int compareTo(Person another) {

        // Compare story events when both have one
        if (storyevent != null && another!=null && another.storyevent!=null){
            // Delegates to StoryEvent.compareTo, which orders by the story's distance rather than
            // the person's.
            return storyevent.compareTo(another.storyevent);
        }

        // Sort by closest distance
        return (distance < another.distance) ? -1 : (distance > another.distance) ? 1:0;
    }

    public String toString(){
		return "Person{" + "cn='" + cn + "'ts='" + storyevent.ts + "'when='" + storyevent.when + "'headline='" + headline + "'faces='" + faces + "'follow='" + follow + "'}";
	}

    public static class PersonNameComparator implements Comparator<Person> {

        @Override
        public int compare(Person lhs, Person rhs) {

            int result = 0;

            // Null people and empty cn values sort after everything else, and two nulls or two
            // empty names compare as 0.
            if (lhs != null || rhs != null) {
                if (lhs == null) {
                    result = 1;
                } else if (rhs == null) {
                    result = -1;
                } else {
                    String cnA = lhs.cn;
                    String cnB = rhs.cn;

                    if (!TextUtils.isEmpty(cnA) || !TextUtils.isEmpty(cnB)) {
                        if (TextUtils.isEmpty(cnA)) {
                            result = 1;
                        } else if (TextUtils.isEmpty(cnB)) {
                            result = -1;
                        } else {
                            // Accents are stripped and case is ignored, so "Émile" and "emile"
                            // compare as 0.
                            cnA = StringUtils.stripAccents(cnA);
                            cnB = StringUtils.stripAccents(cnB);
                            result = cnA.compareToIgnoreCase(cnB);
                        }
                    }
                }
            }

            return result;
        }
    }

    public static class PersonImportanceComparator implements Comparator<Person> {

        @Override
        public int compare(final Person a, final Person b) {
            int scoreA = getPersonScore(a);
            int scoreB = getPersonScore(b);
            // Higher scores come first, giving a descending order.
            return (scoreB < scoreA) ? -1 : (scoreB > scoreA) ? 1 : 0;
        }

        private int getPersonScore(Person p) {
            // A null person scores 0.
            int result = Integer.MAX_VALUE;
    
            if (p == null) {
                result = 0;
            } else {
                // Favorites keep the highest score and always come first
                if (!p.favorite) {
                    // A when below 3 scores just under the maximum, e.g. when 1 gives
                    // Integer.MAX_VALUE - 1, which places it below favorites and ahead of the
                    // summed scores; a negative when wraps past the maximum to a negative score.
                    if (p.storyevent != null && p.storyevent.when < 3) {
                        result = Integer.MAX_VALUE - p.storyevent.when;
                    } else {
                        // Otherwise the score is storyevent.score plus 4 minus the distance index,
                        // e.g. score 5 and index 1 give 8, so a lower index adds more; without a
                        // storyevent the score stays 0.
                        int score = 0;
    
                        if (p.storyevent != null && p.storyevent.score != null) {
                            score += p.storyevent.score;
                        }
    
                        if (p.storyevent != null) {
                            score += 4 - FacesFragment.getDistanceIndex(p.distance);
                        }
    
                        result = score;
                    }
                }
            }
    
            return result;
        }
    }
}
