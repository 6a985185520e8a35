package com.obvelin.facesin.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * One person of the phone's address book: the name and every e-mail address and phone number.
 */
public class Contact {

    public String cn;
    public List<String> emails = new ArrayList<String>();
    public List<String> phoneNumbers = new ArrayList<String>();

    public Contact(String cn) {
        this.cn = cn;
    }
}
