/*
 * Plain holder for one connection's id, first and last name and picture URL, filled field by
 * field.
 */
package com.obvelin.facesin.domain;

/**
 * One LinkedIn connection as the connections API returns it.
 */
public class LinkedInContact {
    public String id;
    public String firstName;
    public String lastName;
    public String pictureUrl;
}
