package com.fentenia.data;

/**
 * An attachment tied to a ticket comment; the comment id is -1 until set.
 */
public class CommentAttach extends Attach {

    private long _commentId = -1;

    public CommentAttach() {
    }

    public long getCommentId() {
        return _commentId;
    }

    public void setCommentId(long commentId) {
        _commentId = commentId;
    }

}
