/*
 * Has no setters: pairs a photo id with its comment count, set once in the constructor and read
 * through the two getters.
 */
package com.brasario.main.event;

public class CommentCountChanged {
    int photoid;
    int commentCount;

    public CommentCountChanged(int photoid, int commentCount) {
        this.photoid = photoid;
        this.commentCount = commentCount;
    }

    public int getPhotoid() {
        return photoid;
    }

    public int getCommentCount() {
        return commentCount;
    }

}
