/*
 * Pairs a request name with an untyped data payload, both public fields.
 */
package com.obvelin.facesin.loaders;

public class FacesInRequest {
    public String name;
    public Object data;
}
