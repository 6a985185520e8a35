package com.obvelin.facesin.domain;

import java.io.Serializable;

/**
 * Holds a name and id only; without equals, comparison is by identity.
 */
public class Like implements  Serializable{

    static private final long serialVersionUID =  5467842827707126883L;

    @SuppressWarnings("unused")
    public String name;

    @SuppressWarnings("unused")
    public String id;

}
