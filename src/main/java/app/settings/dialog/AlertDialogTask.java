/*
 * Builds the dialog once in the constructor, and each run shows it.
 */
package app.settings.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

/**
 * Shows, when run on the main thread, an alert whose one button starts the intent.
 */
public class AlertDialogTask implements Runnable {

    private final AlertDialog.Builder builder;

    public AlertDialogTask(Activity activity, String title, String message, boolean cancelable,
                           boolean finishOnClose, String button, Intent intent) {
        builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(button, (dialog, which) -> activity.startActivity(intent))
                .setOnDismissListener(dialog -> {
                    // Any dismissal finishes the activity when finishOnClose is set. Pressing the
                    // button also dismisses, so the activity finishes just after starting the
                    // intent, which AppTest checks.
                    if (finishOnClose) activity.finish();
                });
    }

    @Override
    public void run() {
        builder.show();
    }
}
