/*
 * Click handler for a comment line. On each click it passes the text, container, comment id and
 * count view fixed at construction, plus the clicked view, to MainActivity.commentLine.
 */
package com.fennenor.chengdu;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class CommentLineClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final String content; private final LinearLayout container; private final long commentId; private final TextView countView;
    public CommentLineClickListener(MainActivity activity, String content, LinearLayout container, long commentId, TextView countView) {
        this.activity = activity; this.content = content; this.container = container; this.commentId = commentId; this.countView = countView;
    }
    /**
     * Calls the commentLine overload whose first parameter is a String.
     */
    @Override public void onClick(View clicked) { activity.commentLine(content, container, commentId, countView, clicked); }
}
