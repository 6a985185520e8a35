/*
 * Builds the nested object tree that Gson turns into the message body: recipients.values is an
 * array of objects whose person._path names each recipient.
 */
package com.obvelin.facesin.gson.linkedin;

/**
 * JSON body of a LinkedIn mailbox message: each recipient is addressed by the path
 * "/people/<id>".
 */
public class LinkedInMessage {

    public Recipients recipients = new Recipients();
    public String subject;
    public String body;

    public LinkedInMessage(String subject, String body, String... personIds) {
        this.subject = subject;
        this.body = body;
        // One recipient per id, in argument order; with no ids the array is empty.
        recipients.values = new Recipient[personIds.length];
        for (int i = 0; i < personIds.length; i++) {
            recipients.values[i] = new Recipient();
            // E.g. the id abc becomes the path /people/abc.
            recipients.values[i].person._path = "/people/" + personIds[i];
        }
    }

    public static class Recipients {
        public Recipient[] values;
    }

    public static class Recipient {
        public PersonPath person = new PersonPath();
    }

    public static class PersonPath {
        public String _path;
    }
}
