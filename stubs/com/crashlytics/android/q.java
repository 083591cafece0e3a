/*
 * Stand-in for the Crashlytics SDK 1.x class q: the prompt's neutral button: send.
 */
package com.crashlytics.android;

import android.content.DialogInterface;

class q implements DialogInterface.OnClickListener {

    private final CrashlyticsDialogTask task;

    q(CrashlyticsDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.callback.a(true);
        dialog.dismiss();
    }
}
