/*
 * Pairs a request id with a path string; both are public and set by callers.
 */
package com.brasario.main.event;

public class ProfilePicUpdated {
    public int requestId;
    public String path;
}
