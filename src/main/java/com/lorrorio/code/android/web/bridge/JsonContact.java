/*
 * Holds one contact found for a URI, with emails and phone numbers kept in TreeSets, so duplicates
 * collapse and entries stay sorted.
 */
package com.lorrorio.code.android.web.bridge;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

/**
 * Basic contact
 */
public class JsonContact implements Serializable {

    private static final long serialVersionUID = 5990686177538022866L;

    public final String uri;

    public String firstName;
    public String lastName;
    public String nickname;
    public Set<String> emails;
    public Set<String> phoneNumbers;

    public JsonContact(String uri) {
        this.uri = uri;
    }

    /**
     * Names don't count: a contact with only a first name is still empty.
     */
    public boolean isEmpty() {
        return (emails == null || emails.isEmpty()) && (phoneNumbers == null || phoneNumbers.isEmpty());
    }

    public void addEmailAddress(final String email) {
        // The set is created on the first add, so a contact that never gets an email keeps a null
        // field rather than an empty set.
        if (emails == null) emails = new TreeSet<>();
        emails.add(email);
    }

    public void addPhoneNumber(final String number) {
        if (phoneNumbers == null) phoneNumbers = new TreeSet<>();
        phoneNumbers.add(number);
    }

}
