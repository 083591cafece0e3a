/*
 * Builds and shows a non-cancelable alert dialog on the given activity. The message text from info
 * sits in a scrollable, auto-linked TextView, and the title and button labels also come from info.
 * The settings flags decide which optional buttons appear. The button listeners get this task, so
 * they can reach its crashlytics and callback fields.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.internal.aQ;

final class CrashlyticsDialogTask implements Runnable {

    final Crashlytics crashlytics;
    private Activity activity;
    final u_2 callback;
    private X info;
    private aQ settings;

    CrashlyticsDialogTask(Crashlytics crashlytics, Activity ctx,
            u_2 callback, X info, aQ settings) {
        this.crashlytics = crashlytics;
        this.activity = ctx;
        this.callback = callback;
        this.info = info;
        this.settings = settings;
    }

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        q listener = new q(this);

        float scale = activity.getResources().getDisplayMetrics().density;
        // The padding is worked out from the screen density and the value 5, so it scales with the
        // display.
        int pad = Crashlytics.access$2800(
                this.crashlytics, scale, 5);

        TextView textView = new TextView(activity);
        textView.setAutoLinkMask(Linkify.ALL);
        textView.setText(info.b());
        textView.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
        textView.setPadding(pad, pad, pad, pad);
        textView.setFocusable(false);

        ScrollView scrollView = new ScrollView(activity);
        // Left, top, right and bottom padding are each worked out from the density and the values
        // 14, 2, 10 and 12.
        scrollView.setPadding(Crashlytics.access$2800(this.crashlytics, scale, 14), Crashlytics.access$2800(this.crashlytics, scale, 2), Crashlytics.access$2800(this.crashlytics, scale, 10), Crashlytics.access$2800(this.crashlytics, scale, 12));
        scrollView.addView(textView);

        // Since the dialog cannot be cancelled, a button is the only way to close it. The neutral
        // button is always added.
        builder.setView(scrollView)
            .setTitle(info.a())
            .setCancelable(false)
            .setNeutralButton(info.c(), listener);

        // The negative button is added only when settings.d is true.
        if (settings.d) {
            DialogInterface.OnClickListener declineListener = new r(this);

            builder.setNegativeButton(info.e(), declineListener);
        }

        // The positive button is added only when settings.f is true. With both flags false, the
        // dialog shows just the neutral button.
        if (settings.f) {
            DialogInterface.OnClickListener sendListener = new s(this);

            builder.setPositiveButton(info.d(), sendListener);
        }

        builder.show();
    }
}
