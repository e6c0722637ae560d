/*
 * Carries a success flag, a photo id and a JSON array of likers, each set once in the constructor
 * and read only through getters.
 */
package com.brasario.main.event;

import org.json.JSONArray;

public class NewPhotoLikersEvent {
    boolean success;
    int photoId;
    JSONArray photoLikers;

    public NewPhotoLikersEvent(boolean success, int photoId, JSONArray photoLikers) {
        this.success = success;
        this.photoId = photoId;
        this.photoLikers = photoLikers;
    }

    public boolean isSuccess() {
        return success;
    }

    public JSONArray getPhotoLikers() {
        return photoLikers;
    }

    public int getPhotoId() {
        return photoId;
    }
}
