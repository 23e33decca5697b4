/*
 * Wraps one ProgressDialog and records the task in a static list while its dialog is showing.
 */
package app.settings.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs on the main thread: the first run shows the dialog, the next dismisses it.
 */
public class ProgressDialogTask implements Runnable {

    /**
     * Static and unsynchronized, so it outlives any one activity and should only be used from the
     * main thread.
     */
    public static final List<ProgressDialogTask> pendingProgress = new ArrayList<>();

    public final Activity activity;

    public final ProgressDialog progressDialog;

    public ProgressDialogTask(Activity activity, String title, String message,
                              boolean indeterminate) {
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(indeterminate);
    }

    /**
     * Never reset to false: after one show and one dismiss, further runs only dismiss again.
     */
    private boolean shown;

    @Override
    public void run() {
        if (shown) {
            progressDialog.dismiss();
            pendingProgress.remove(this);
        } else {
            progressDialog.show();
            pendingProgress.add(this);
            shown = true;
        }
    }
}
