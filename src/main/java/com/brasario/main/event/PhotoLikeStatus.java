/*
 * Reports a success flag, a photo id and a liked state, with an optional like count held as a
 * nullable Integer.
 */
package com.brasario.main.event;

public class PhotoLikeStatus {
    boolean success;
    int photoid;
    boolean liked;
    /**
     * This is boxed so the three-argument constructor can store null; getLikeCount returns it
     * unchanged, so unboxing it without a null check throws.
     */
    Integer likeCount;

    public PhotoLikeStatus(boolean success, int photoid, boolean liked) {
        this.success = success;
        this.photoid = photoid;
        this.liked = liked;
        this.likeCount = null;
    }

    public PhotoLikeStatus(boolean success, int photoid, boolean liked, int likeCount) {
        this.success = success;
        this.photoid = photoid;
        this.liked = liked;
        this.likeCount = likeCount;
    }

    /**
     * Sets neither liked nor likeCount, so liked stays false and likeCount stays null, the default
     * for an unset Integer field.
     */
    public PhotoLikeStatus(boolean success, int photoid) {
        this.success = success;
        this.photoid = photoid;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getPhotoid() {
        return photoid;
    }

    public boolean isLiked() {
        return liked;
    }

    public Integer getLikeCount() {
        return likeCount;
    }
}
