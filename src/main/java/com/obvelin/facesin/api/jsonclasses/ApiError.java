package com.obvelin.facesin.api.jsonclasses;

import java.io.Serializable;

/**
 * Error body of the FacesIn API, e.g. {"code":401,"sn":"facebook"} when a network's token expired.
 */
public class ApiError implements Serializable {
    private static final long serialVersionUID = -2718459378215496731L;

    public Integer code;

    public String sn;

    public ApiError() {
    }

    public ApiError(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "ApiError [code=" + code + ", sn=" + sn + "]";
    }
}
