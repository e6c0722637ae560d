/*
 * Carries a success flag, a photo id and an image hash, all fixed in the constructor and read
 * through getters, with no setters.
 */
package com.brasario.main.event;

public class PhotoDeletedEvent {
    boolean success;
    int photoid;
    String imageHash;

    public PhotoDeletedEvent(boolean success, int photoid, String imageHash) {
        this.success = success;
        this.photoid = photoid;
        this.imageHash = imageHash;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getPhotoid() {
        return photoid;
    }

    public String getImageHash() {
        return imageHash;
    }


}
