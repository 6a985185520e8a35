package com.obvelin.facesin.api.jsonclasses;

/**
 * Sender of an e-mail invite.
 */
public class EmailInviteFrom {
    public String name;
    public String email;

    public EmailInviteFrom(String name, String email) {
        this.name = name;
        this.email = email;
    }
}
