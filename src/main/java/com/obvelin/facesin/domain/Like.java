/*
 * Serializable like entry holding a name string and an id string.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

public class Like implements  Serializable{

    static private final long serialVersionUID =  5467842827707126883L;

    @SuppressWarnings("unused")
    public String name;

    @SuppressWarnings("unused")
    public String id;

}
