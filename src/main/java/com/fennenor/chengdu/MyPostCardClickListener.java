/*
 * Click listener that, on each click, calls MainActivity.myPostCard with the post id, post type,
 * container and dialog given at construction, plus the clicked view.
 */
package com.fennenor.chengdu;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

public final class MyPostCardClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final String postId, postType; private final LinearLayout container;
    private final AlertDialog dialog;
    public MyPostCardClickListener(MainActivity activity, String postId, String postType, LinearLayout container, AlertDialog dialog) {
        this.activity = activity; this.postId = postId; this.postType = postType; this.container = container; this.dialog = dialog;
    }
    /**
     * The post id stays a String here and is passed on without parsing.
     */
    @Override public void onClick(View clicked) { activity.myPostCard(postId, postType, container, dialog, clicked); }
}
