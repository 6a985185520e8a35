/*
 * Serializable status block holding an integer code and an errorMessage string.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

public class FoursquareMeta implements Serializable {

    private static final long serialVersionUID = 7098233391933520050L;

    @SuppressWarnings("unused")
    public int code;

    @SuppressWarnings("unused")
    public String errorMessage;
}
