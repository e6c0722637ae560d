/*
 * Pairs a request id with a path string; both are public and set by the creator.
 */
package com.brasario.main.event;

public class CoverPhotoUpdated {
    public int requestId;
    public String path;
}
