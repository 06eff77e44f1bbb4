/*
 * Shows a thrown error's stack trace in an alert dialog: show() packs the trace text into the
 * launch intent and starts this activity, whose onCreate reads it back and closes the activity
 * once the dialog goes away.
 */
package com.weltevel.tv.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ErrorDialogActivity extends Activity {

    private static final String ERROR_KEY = "ERROR_KEY";

    /**
     * Called from any thread: the activity opens in a new task, as the context may be a service.
     */
    public static void show(Context context, Throwable error) {
        Intent intent = new Intent(context, ErrorDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The trace travels as a String, so the Throwable itself is never put into the intent.
        intent.putExtra(ERROR_KEY, Log.getStackTraceString(error));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity sets no content view of its own, so finishing on dismiss, by OK or back,
        // leaves nothing on screen.
        new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra(ERROR_KEY))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
