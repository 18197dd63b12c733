/*
 * When its dialog is shown, passes the dialog, a selection array, a confirm Runnable, an input
 * field, and the index and option arrays to MainActivity.showRunEchoComposer, along with the shown
 * DialogInterface.
 */
package com.fennenor.chengdu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class RunEchoComposerOnShowListener implements DialogInterface.OnShowListener {
    private final MainActivity activity;
    private final AlertDialog dialog;
    private final boolean[] selected;
    private final Runnable onConfirm;
    private final EditText input;
    private final String[] options; private final int[] indexes;
    public RunEchoComposerOnShowListener(MainActivity activity, AlertDialog dialog, boolean[] selected, Runnable onConfirm, EditText input, int[] indexes, String[] options) {
        this.activity = activity; this.dialog = dialog; this.selected = selected; this.onConfirm = onConfirm; this.input = input; this.indexes = indexes; this.options = options;
    }
    /**
     * The arrays are passed by reference, so the caller and showRunEchoComposer work on the same
     * selected array.
     */
    @Override public void onShow(DialogInterface ignored) { activity.showRunEchoComposer(dialog, selected, onConfirm, input, indexes, options, ignored); }
}
