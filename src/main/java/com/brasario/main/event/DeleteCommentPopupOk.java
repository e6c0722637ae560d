/*
 * Carries one comment id, fixed at construction and read through getCommentId.
 */
package com.brasario.main.event;

public class DeleteCommentPopupOk {
    int commentId;
    public DeleteCommentPopupOk(int commentId){
        this.commentId = commentId;
    }

    public int getCommentId() {
        return commentId;
    }
}
