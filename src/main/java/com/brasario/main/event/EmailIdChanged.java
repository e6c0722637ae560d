package com.brasario.main.event;

/**
 * Result of an e-mail change, shaped like PasswordChanged. It does not extend PasswordChanged:
 * EventBus also hands an event to subscribers of its superclasses, so the password screen would
 * receive it too.
 */
public class EmailIdChanged {
    boolean success;
    String message;

    /**
     * Sets message to an empty string, never null, for this form.
     */
    public EmailIdChanged(boolean success) {
        this.success = success;
        this.message = "";
    }

    public EmailIdChanged(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
