/*
 * Parses a JSON array of photo objects into five parallel lists: image hashes, buckets, photo ids,
 * like counts and comment counts, with one entry per photo at the same index. The constructor does
 * all the parsing and sets success. The getters return the live lists, and only success and the
 * hash list have setters.
 */
package com.brasario.main.event;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPhotosEvent {
    private int userid;
    private boolean success;
    private ArrayList<String> newPhotos;
    private ArrayList<String> buckets;
    private ArrayList<Integer> photoids;
    private ArrayList<Integer> likeCounts;
    private ArrayList<Integer> commentCounts;

    /**
     * The lists are created before any check, so a null array gives success false with all five
     * lists empty, never null.
     */
    public NewPhotosEvent(int userid, JSONArray newPhotos) {
        this.userid = userid;
        this.newPhotos = new ArrayList<String>();
        this.buckets = new ArrayList<String>();
        this.photoids = new ArrayList<Integer>();
        this.likeCounts = new ArrayList<Integer>();
        this.commentCounts = new ArrayList<Integer>();

        if (newPhotos != null) {
            try {
            // getString and getInt throw JSONException on a missing or unconvertible key. Earlier
            // photos then stay in the lists, and the failing photo may be partly added; for
            // example, a bad photoid leaves its hash and bucket in, so the lists can differ in
            // length.
            for (int i = 0; i < newPhotos.length(); i++) {
                JSONObject newPhoto = newPhotos.getJSONObject(i);
                this.newPhotos.add(newPhoto.getString("imagehash"));
                buckets.add(newPhoto.getString("bucket"));
                this.photoids.add(newPhoto.getInt("photoid"));
                this.likeCounts.add(newPhoto.getInt("likecount"));
                this.commentCounts.add(newPhoto.getInt("commentcount"));
            }
                // This is reached only when every photo parsed, so success true means all five
                // lists have equal length.
                success = true;
            }  catch(JSONException ex){
                success = false;
                ex.printStackTrace();
            }
        } else {
            success = false;
        }
    }

    public ArrayList<String> getBuckets() {
        return buckets;
    }

    public int getUserid() {
        return userid;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ArrayList<String> getNewPhotos() {
        return newPhotos;
    }

    public void setNewPhotos(ArrayList<String> newPhotos) {
        this.newPhotos = newPhotos;
    }

    public ArrayList<Integer> getPhotoids() {
        return photoids;
    }

    public ArrayList<Integer> getLikeCounts() {
        return likeCounts;
    }

    public ArrayList<Integer> getCommentCounts() {
        return commentCounts;
    }
}
