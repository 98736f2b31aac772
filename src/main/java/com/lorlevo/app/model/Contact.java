/*
 * Simple value type. name and phoneNumber are fixed at construction and only status can change
 * afterwards, so changing a contact's number needs a new object.
 */
package com.lorlevo.app.model;

/**
 * A saved contact; ContactManager keeps the list as JSON. status holds the localized status_* text.
 */
public class Contact {

    private String name;
    private String phoneNumber;
    private String status;

    /**
     * Any argument may be null; nothing is checked.
     */
    public Contact(String name, String phoneNumber, String status) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
