/*
 * Pairs a success flag, read through isIsuccess, with a message string.
 */
package com.brasario.main.event;

public class PasswordChanged {
    boolean success;
    String message;

    /**
     * Sets message to an empty string rather than null, so readers of this form need no null
     * check.
     */
    public PasswordChanged(boolean isuccess) {
        this.success = isuccess;
        this.message = "";
    }

    public PasswordChanged(boolean isuccess, String message) {
        this.success = isuccess;
        this.message = message;
    }

    public boolean isIsuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
