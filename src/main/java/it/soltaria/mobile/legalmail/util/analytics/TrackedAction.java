/*
 * Lists the tracked actions, each with a display name that toString returns and equalsName
 * compares against.
 */
package it.soltaria.mobile.legalmail.util.analytics;

import androidx.annotation.NonNull;

//Modify this Enum for adding new Tracked Event
public enum TrackedAction {
    LOGIN("Login"),
    OPEN_ATTACHMENT("Open Attachment"),
    SHOW_ENVELOPE("Show Envelope"),
    MAIL_SENT("Mail sent");

    private final String name;

    TrackedAction(String name) {
        this.name = name;
    }

    /**
     * Comparison is case-sensitive, and a null argument gives false.
     */
    public boolean equalsName(String otherName) {
        return name.equals(otherName);
    }

    @Override
    @NonNull
    public String toString() {
        return name;
    }
}
