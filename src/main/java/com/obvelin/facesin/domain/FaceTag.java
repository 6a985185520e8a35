/*
 * Serializable tag carrying id, sn and cn strings.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

public class FaceTag implements Serializable {
    private static final long serialVersionUID = 3512730379906548716L;


    @SuppressWarnings("unused")
    public String id;

    @SuppressWarnings("unused")
    public String sn;

    @SuppressWarnings("unused")
    public String cn;



    /**
     * Returns cn alone, so id and sn never appear in the text form.
     */
    public String toString(){
        return cn;
    }
}
