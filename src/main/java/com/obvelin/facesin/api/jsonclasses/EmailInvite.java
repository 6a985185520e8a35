package com.obvelin.facesin.api.jsonclasses;

import java.util.Collection;

/**
 * Body of the e-mail service: one invite to the given addresses, each sent its own mail when
 * individual is true.
 */
public class EmailInvite {
    public EmailInviteFrom from;
    public Collection<String> emails;
    public String subject;
    public String body;
    public boolean individual;

    public EmailInvite(EmailInviteFrom from, Collection<String> emails, String subject, String body, boolean individual) {
        this.from = from;
        this.emails = emails;
        this.subject = subject;
        this.body = body;
        this.individual = individual;
    }
}
