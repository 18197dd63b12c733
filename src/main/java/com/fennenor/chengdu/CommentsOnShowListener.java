/*
 * Defers setup of a comments dialog until it is shown. The constructor stores the dialog, input
 * field, line key, post id and two layouts, and onShow passes all of them with the shown
 * DialogInterface to MainActivity.showComments.
 */
package com.fennenor.chengdu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class CommentsOnShowListener implements DialogInterface.OnShowListener {
    private final MainActivity activity;
    private final AlertDialog dialog;
    private final EditText inputField;
    private final String lineKey; private final long postId;
    private final LinearLayout commentList, commentHint;
    public CommentsOnShowListener(MainActivity activity, AlertDialog dialog, EditText inputField, String lineKey, long postId, LinearLayout commentList, LinearLayout commentHint) {
        this.activity = activity; this.dialog = dialog; this.inputField = inputField; this.lineKey = lineKey; this.postId = postId; this.commentList = commentList; this.commentHint = commentHint;
    }
    /**
     * Because it fires from onShow, showComments runs only after the dialog is on screen, and
     * again each time the same dialog is shown.
     */
    @Override public void onShow(DialogInterface ignored) { activity.showComments(dialog, inputField, lineKey, postId, commentList, commentHint, ignored); }
}
