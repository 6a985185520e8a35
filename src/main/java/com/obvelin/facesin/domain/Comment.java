/*
 * Holds a comment that may arrive in either of two shapes: one with message, from and
 * created_time, the other with text, user and createdAt. The getters hide that difference. Each
 * prefers the first shape's field and falls back to the second when it is null. getTimeAgo hands
 * whichever timestamp it picked to StringUtils.getTimeAgo.
 */
package com.obvelin.facesin.domain;

import com.obvelin.facesin.backend.StringUtils;

import java.io.Serializable;

public class Comment implements  Serializable {
    private static final long serialVersionUID = 1275672512928684365L;

    @SuppressWarnings("unused")
    public String author_photo;

    // Message text; "text" is used when this is absent
    @SuppressWarnings("unused")
    public String message;

    // Author; "user" is used when this is absent
    @SuppressWarnings("unused")
    public CommentAuthor from;

    public long createdAt;

    @SuppressWarnings("unused")
    public User user;

    @SuppressWarnings("unused")
    public String text;

    // Formatted creation time; "createdAt" is used when this is absent
    @SuppressWarnings("unused")
    public String created_time;

    public String getAuthorPhoto() {
        return author_photo;
    }

    /**
     * When from is null, user is read instead, so one of the two has to be set.
     */
    public String getAuthorId() {
        return from != null ? from.id : user.id;
    }

    public String getAuthorName() {
        // The fallback joins first and last name with a space, e.g. firstName "Ana" and lastName
        // "Ruiz" give "Ana Ruiz".
        return from != null ? from.name : user.firstName + " " + user.lastName;
    }

    public String getMessage() {
        return message != null ? message : text;
    }

    public String getTimeAgo() {
        // created_time wins even when createdAt is also set; an unset createdAt is 0.
        return created_time != null
                ? StringUtils.getTimeAgo(created_time)
                : StringUtils.getTimeAgo(createdAt);
    }

    public static class CommentAuthor implements Serializable {
        private static final long serialVersionUID = 5621679397164503379L;

        @SuppressWarnings("unused")
        public String id;

        @SuppressWarnings("unused")
        public String name;
    }

    public static class User implements Serializable {
        private static final long serialVersionUID = -5588983044384458374L;

        @SuppressWarnings("unused")
        public String firstName;

        @SuppressWarnings("unused")
        public String lastName;

        @SuppressWarnings("unused")
        public String id;

        @SuppressWarnings("unused")
        public FoursquarePhoto photo;
    }
}
