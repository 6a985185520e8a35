// Stand-in for the native Foursquare OAuth library's AuthCodeResponse.
package com.foursquare.android.nativeoauth.model;

public final class AuthCodeResponse {
    private final String code;

    public AuthCodeResponse(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
