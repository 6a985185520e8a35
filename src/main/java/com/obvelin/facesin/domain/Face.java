/*
 * Serializable profile record with id, sn, cn, photo, profile and headline strings, all printed by
 * toString.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

public class Face implements Serializable {
    private static final long serialVersionUID = 8840199611812305469L;


    @SuppressWarnings("unused")
    public String id;

    @SuppressWarnings("unused")
    public String sn;

    @SuppressWarnings("unused")
    public String cn;

    @SuppressWarnings("unused")
    public String photo;

    @SuppressWarnings("unused")
    public String profile;

    @SuppressWarnings("unused")
    public String headline;



    /**
     * Prints headline second, ahead of sn, cn, profile and photo; null fields appear as "null".
     */
    public String toString(){
        return "Face [id=" +id + ",headline="+ headline + ", sn=" + sn +", cn="+ cn +", profile=" + profile + ", photo=" + photo + "]";
    }
}
