/*
 * Pairs a display name with an email address, both fixed by the constructor; Serializable so
 * instances can travel in Bundle extras.
 */
package com.norlerio.armorxmail.helper;

import java.io.Serializable;

public class EmailContact implements Serializable {
    private String name;
    private String email;

    public EmailContact(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
