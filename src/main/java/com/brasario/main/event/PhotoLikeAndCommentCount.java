/*
 * Carries a photo id and a success flag, plus like and comment counts when the four-argument
 * constructor is used.
 */
package com.brasario.main.event;

public class PhotoLikeAndCommentCount {
    int photoId;
    boolean success;
    int likeCount;
    int commentCount;

    /**
     * This form leaves likeCount and commentCount at 0, so the getters cannot tell a real zero
     * from a count that was never supplied.
     */
    public PhotoLikeAndCommentCount(int photoId, boolean success) {
        this.photoId = photoId;
        this.success = success;
    }

    public PhotoLikeAndCommentCount(int photoId, boolean success, int likeCount, int commentCount) {
        this.photoId = photoId;
        this.success = success;
        this.likeCount = likeCount;
        this.commentCount = commentCount;
    }

    public int getPhotoId() {
        return photoId;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }
}
