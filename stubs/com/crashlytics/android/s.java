/*
 * Stand-in for the Crashlytics SDK 1.x class s: the prompt's positive button: always send.
 */
package com.crashlytics.android;

import android.content.DialogInterface;

class s implements DialogInterface.OnClickListener {

    private final CrashlyticsDialogTask task;

    s(CrashlyticsDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.callback.a(true);
        dialog.dismiss();
    }
}
