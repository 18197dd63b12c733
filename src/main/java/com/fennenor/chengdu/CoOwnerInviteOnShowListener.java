/*
 * Holds a co-owner invite dialog's fields, group id, nickname and token. When the dialog is shown,
 * it hands them to MainActivity.showCoOwnerInviteForm together with the shown DialogInterface.
 */
package com.fennenor.chengdu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class CoOwnerInviteOnShowListener implements DialogInterface.OnShowListener {
    private final MainActivity activity;
    private final AlertDialog dialog;
    private final EditText emailField, messageField;
    private final long groupId;
    private final String nickname, token;
    public CoOwnerInviteOnShowListener(MainActivity activity, AlertDialog dialog, EditText emailField, EditText messageField, long groupId, String nickname, String token) {
        this.activity = activity; this.dialog = dialog; this.emailField = emailField; this.messageField = messageField; this.groupId = groupId; this.nickname = nickname; this.token = token;
    }
    /**
     * The DialogInterface argument is passed on as the last argument of showCoOwnerInviteForm,
     * despite being named ignored.
     */
    @Override public void onShow(DialogInterface ignored) { activity.showCoOwnerInviteForm(dialog, emailField, messageField, groupId, nickname, token, ignored); }
}
