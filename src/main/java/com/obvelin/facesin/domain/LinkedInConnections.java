/*
 * Holds a _total count and an array of LinkedInContact values.
 */
package com.obvelin.facesin.domain;

public class LinkedInConnections {
    public int _total;
    public LinkedInContact[] values;
}
