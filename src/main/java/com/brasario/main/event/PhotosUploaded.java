/*
 * Pairs a success flag with a list of photo ids and a list of image names. Both lists are kept as
 * the references passed in and returned by the getters, so callers share the same list objects.
 */
package com.brasario.main.event;

import java.util.ArrayList;

public class PhotosUploaded {
    private boolean success;
    private ArrayList<Integer> photoIds;
    private ArrayList<String> imageNames;

    public PhotosUploaded(boolean success, ArrayList<Integer> photoIds, ArrayList<String> imageNames) {
        this.success = success;
        this.photoIds = photoIds;
        this.imageNames = imageNames;
    }

    public boolean isSuccess() {
        return success;
    }

    public ArrayList<Integer> getPhotoIds() {
        return photoIds;
    }


    public ArrayList<String> getImageNames() {
        return imageNames;
    }
}
