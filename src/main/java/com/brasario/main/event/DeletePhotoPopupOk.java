/*
 * Pairs a photo id with an image hash string; both are set in the constructor and exposed only
 * through getters.
 */
package com.brasario.main.event;

public class DeletePhotoPopupOk {
    int photoId;
    String imageHash;

    public DeletePhotoPopupOk(int photoId, String imageHash) {
        this.photoId = photoId;
        this.imageHash= imageHash;
    }

    public String getImageHash() {
        return imageHash;
    }
    public int getPhotoId() {
        return photoId;
    }
}
