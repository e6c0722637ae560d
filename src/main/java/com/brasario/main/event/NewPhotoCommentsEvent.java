/*
 * Carries a success flag, a photo id and a JSON comments array, each set once in the constructor
 * and read only through getters.
 */
package com.brasario.main.event;

import org.json.JSONArray;

public class NewPhotoCommentsEvent {
    boolean success;
    int photoId;
    JSONArray comments;

    public NewPhotoCommentsEvent(boolean success, int photoId, JSONArray comments) {
        this.success = success;
        this.photoId = photoId;
        this.comments = comments;
    }

    public JSONArray getComments() {
        return comments;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getPhotoId() {
        return photoId;
    }
}
