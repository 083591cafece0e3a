/*
 * Stand-in for the Crashlytics SDK 1.x class r: the prompt's negative button: don't send.
 */
package com.crashlytics.android;

import android.content.DialogInterface;

class r implements DialogInterface.OnClickListener {

    private final CrashlyticsDialogTask task;

    r(CrashlyticsDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.callback.a(false);
        dialog.dismiss();
    }
}
