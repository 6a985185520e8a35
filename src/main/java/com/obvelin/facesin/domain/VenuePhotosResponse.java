/*
 * Nests the reply as response.photos: a count plus Item entries, each holding a prefix and a
 * suffix string.
 */
package com.obvelin.facesin.domain;

public class VenuePhotosResponse {
    public Response response;

    public class Item {
        public String prefix;
        public String suffix;
    }

    public class Photos {
        public int count;
        public Item[] items;
    }

    public class Response {
        public Photos photos;
    }
}
