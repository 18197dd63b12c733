/*
 * Runnable that fixes a dialog, an array of TextViews, a claim id, a status and a title at
 * construction. When run, it calls MainActivity.loadClaimInbox with exactly those values.
 */
package com.fennenor.chengdu;

import android.app.AlertDialog;
import android.widget.TextView;

public final class LoadClaimInboxTask implements Runnable {
    private final MainActivity activity;
    private final AlertDialog dialog;
    private final TextView[] views;
    private final long claimId;
    private final String status, title;
    public LoadClaimInboxTask(MainActivity activity, AlertDialog dialog, TextView[] views, long claimId, String status, String title) {
        this.activity = activity; this.dialog = dialog; this.views = views; this.claimId = claimId; this.status = status; this.title = title;
    }
    /**
     * Each run repeats the same call with the same arguments; the task keeps no other state.
     */
    @Override public void run() { activity.loadClaimInbox(dialog, views, claimId, status, title); }
}
