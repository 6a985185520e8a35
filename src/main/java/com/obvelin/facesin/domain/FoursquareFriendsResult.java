/*
 * Nests the friends reply as response.friends, holding a count and an array of FoursquareUser
 * items, beside a meta status.
 */
package com.obvelin.facesin.domain;

public class FoursquareFriendsResult {

    /**
     * Inner, non-static class, so each instance is tied to an enclosing FoursquareFriendsResult.
     */
    public class FoursquareFriendsResponse {
        @SuppressWarnings("unused")
        public FoursquareFriends friends;
    }

    public class FoursquareFriends {
        @SuppressWarnings("unused")
        public int count;

        @SuppressWarnings("unused")
        public FoursquareUser[] items;
    }

    @SuppressWarnings("unused")
    public FoursquareMeta meta;

    public FoursquareFriendsResponse response;

}
