/*
 * Carries a success flag and, optionally, a comment id.
 */
package com.brasario.main.event;

public class CommentDeletedEvent {
    boolean success;
    int commentid;

    /**
     * This form leaves commentid at 0, so getCommentid has a meaningful value only when the
     * two-argument constructor was used.
     */
    public CommentDeletedEvent(boolean success) {
        this.success = success;
    }

    public CommentDeletedEvent(boolean success, int commentid) {
        this.success = success;
        this.commentid = commentid;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCommentid() {
        return commentid;
    }
}
