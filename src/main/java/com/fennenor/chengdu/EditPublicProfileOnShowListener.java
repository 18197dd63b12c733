/*
 * When a public-profile editor dialog is shown, passes the dialog, the name and bio fields and
 * four string arrays to MainActivity.editPublicProfile, along with the shown DialogInterface.
 */
package com.fennenor.chengdu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class EditPublicProfileOnShowListener implements DialogInterface.OnShowListener {
    private final MainActivity activity;
    private final AlertDialog dialog;
    private final EditText nameField;
    /**
     * The four arrays are held by reference and passed through unchanged; this class checks
     * neither their lengths nor their contents.
     */
    private final String[] keys, labels, hints, defaults;
    private final EditText bioField;
    public EditPublicProfileOnShowListener(MainActivity activity, AlertDialog dialog, EditText nameField, String[] keys, String[] labels, String[] hints, String[] defaults, EditText bioField) {
        this.activity = activity; this.dialog = dialog; this.nameField = nameField; this.keys = keys; this.labels = labels; this.hints = hints; this.defaults = defaults; this.bioField = bioField;
    }
    @Override public void onShow(DialogInterface ignored) { activity.editPublicProfile(dialog, nameField, keys, labels, hints, defaults, bioField, ignored); }
}
