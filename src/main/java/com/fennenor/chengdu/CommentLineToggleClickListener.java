/*
 * Click handler that toggles a comment line. On each click it passes the expanded flag, comment
 * id, text, container and clicked view to MainActivity.commentLine.
 */
package com.fennenor.chengdu;

import android.view.View;
import android.widget.LinearLayout;

public final class CommentLineToggleClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final boolean expanded; private final long commentId; private final String content; private final LinearLayout container;
    public CommentLineToggleClickListener(MainActivity activity, boolean expanded, long commentId, String content, LinearLayout container) {
        this.activity = activity; this.expanded = expanded; this.commentId = commentId; this.content = content; this.container = container;
    }
    /**
     * This is the commentLine overload that takes a boolean first, not the String-first one used
     * by CommentLineClickListener.
     */
    @Override public void onClick(View clicked) { activity.commentLine(expanded, commentId, content, container, clicked); }
}
