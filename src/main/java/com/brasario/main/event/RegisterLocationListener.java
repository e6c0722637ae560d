package com.brasario.main.event;

/**
 * Register for location listener events
 */

public class RegisterLocationListener {
    /**
     * No fields; the no-argument constructor is the only way to build one.
     */
    public RegisterLocationListener() {
    }
}
