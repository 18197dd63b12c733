/*
 * Runnable that, when run, calls MainActivity.pickCoOwnerFriend with the dialog, friend id,
 * nickname and avatar string fixed when it was built.
 */
package com.fennenor.chengdu;

import android.app.AlertDialog;

public final class PickCoOwnerFriendTask implements Runnable {
    private final MainActivity activity;
    private final AlertDialog dialog;
    private final long friendId;
    private final String nickname, avatar;
    public PickCoOwnerFriendTask(MainActivity activity, AlertDialog dialog, long friendId, String nickname, String avatar) {
        this.activity = activity; this.dialog = dialog; this.friendId = friendId; this.nickname = nickname; this.avatar = avatar;
    }
    /**
     * Running it again repeats the same call, since the task has no state beyond its constructor
     * arguments.
     */
    @Override public void run() { activity.pickCoOwnerFriend(dialog, friendId, nickname, avatar); }
}
