/*
 * Opens a shell over a local ADB session so the app can run a command that grants it the settings
 * permission, then returns to MainActivity. onCreate starts ShellService and binds to it; when the
 * binder arrives, connectShell reuses the session the service already stored or builds a new one,
 * registers the service and this activity as its listeners, shows a progress dialog and connects
 * on a separate thread. onOpened clears the progress dialog and sends the grant command; failure
 * or close sends the user back to MainActivity, and a failed connect shows a dialog that can open
 * developer settings. onDestroy sends "exit" if the shell opened, cancels the session's
 * notification, stops an idle service, detaches this listener and unbinds.
 */
package com.dramerix.anmscl;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import app.settings.cache.ResourceCache;
import app.settings.FileUtils;
import app.settings.adb.AdbSession;
import app.settings.adb.ConnectRunnable;
import app.settings.adb.SessionListener;
import app.settings.buffer.CharBuffer;
import app.settings.dialog.AlertDialogTask;
import app.settings.dialog.ProgressDialogTask;

import com.dramerix.anmscl.service.ShellService;

import java.io.UnsupportedEncodingException;

public class ShellActivity extends Activity implements SessionListener {
    
    public ProgressDialogTask progressDialog;

    public ShellService.ShellBinder binder;

    public AdbSession shellConnection;

    public boolean shellReady;

    public Intent serviceIntent;
    
    /**
     * Binding is asynchronous, so the session is set up only here once the binder exists;
     * detaching this activity from any earlier session first keeps it from being registered twice.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // remove old listener
            binder = (ShellService.ShellBinder) service;
            if (shellConnection != null) binder.removeListener(shellConnection, ShellActivity.this);
            shellConnection = connectShell();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            binder = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shell);
        serviceIntent = new Intent(this, ShellService.class);
        // Starting the service as well as binding keeps it running after unbindService until it
        // stops itself.
        getApplicationContext().startService(serviceIntent);
        if (binder == null) getApplicationContext().bindService(serviceIntent,
                serviceConnection, BIND_AUTO_CREATE);
        else {
            if (shellConnection != null) binder.removeListener(shellConnection, this);
            shellConnection = connectShell();
        }
    }

    public final AdbSession connectShell() {
        // The service fills this map only in its own onOpened, so a session that is still
        // connecting is not found here and a new one is made.
        AdbSession shellSession = binder.getService().connections.get("127.0.0.1:5555");
        if (shellSession == null) {
            progressDialog = new ProgressDialogTask(this, "Animation Speed Changer",
                    "Please make sure USB Debugging is turned on.\nRestart this device if this shows for more than 10 seconds.", true);
            runOnUiThread(progressDialog);
            ShellService service = binder.getService();
            shellSession = new AdbSession(service.manager);
            // The service is added as a listener so it records the session on open and drops it on
            // close or failure.
            service.manager.addListener(shellSession, service);
            service.manager.addListener(shellSession, this);
            // ConnectRunnable runs on its own thread so this callback does not wait for the
            // connection.
            new Thread(new ConnectRunnable(shellSession)).start();
        } else binder.getService().manager.addListener(shellSession, this);
        return shellSession;
    }

    @Override
    public void onData(AdbSession session, byte[] data, int offset, int byteCount) {}

    @Override
    public void onBuffer(AdbSession session, CharBuffer buffer) {}

    @Override
    public boolean wantsData() {return true;}

    @Override
    public ResourceCache loadCache(AdbSession session) {
        return FileUtils.loadCache(getFilesDir());
    }

    public final void sendCommand(String command) {
        try {
            // The trailing newline makes the shell run the line; UTF-8 is always supported, so the
            // catch does not fire in practice.
            shellConnection.outputQueue.add((command + '\n').getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ignored) {
        }
    }

    @Override
    public void onOpened(AdbSession session) {
        // The same dialog task is posted again on its activity's UI thread, then dropped so
        // onConnectFailed and onDestroy see no pending progress.
        progressDialog.activity.runOnUiThread(progressDialog);
        progressDialog = null;
        // Marks that the shell is open, so onDestroy knows to send "exit".
        shellReady = true;
        sendCommand(FileUtils.grantCommand);
    }

    @Override
    public void onFailed(AdbSession session, Exception e) {
        // MainActivity checks the permission again and either shows the scales or comes back here.
        startActivity(new Intent(this, MainActivity.class));
        finishAffinity();
    }

    @Override
    public void onConnectFailed(AdbSession session) {
        if (progressDialog != null) {
            progressDialog.activity.runOnUiThread(progressDialog);
            progressDialog = null;
        }
        String adviceMsg = getResources().getString(R.string.connection_failed);
        // This intent opens developer options from the alert's button.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        runOnUiThread(new AlertDialogTask(this, "Connection Failed",
                adviceMsg, true, true, "Open ADB Settings", i));
    }

    @Override
    public void onClosed(AdbSession session) {
        startActivity(new Intent(this, MainActivity.class));
        finishAffinity();
    }

    @Override
    public void onDestroy() {
        if (shellReady) sendCommand("exit");
        if (binder != null && shellConnection != null) {
            ShellService service = binder.getService();
            if (shellConnection.notificationShown) {
                NotificationManager notificationManager =
                        (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
                // The notification is cancelled only when the session reports it was shown.
                notificationManager.cancel(-35809172);
            }
            // An open session stays in the service's map, so the service keeps running and can be
            // reused by the next ShellActivity.
            if (service.connections.isEmpty()) {
                service.stopSelf();
            }
            binder.removeListener(shellConnection, this);
        }
        // A progress dialog still set means onOpened never ran, so the half-made session is
        // closed.
        if (progressDialog != null) {
            FileUtils.closeQuietly(shellConnection);
        }
        if (serviceIntent != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
        // pendingProgress is static, so dialogs from any instance are dismissed and the list
        // emptied before the activity goes away.
        for (ProgressDialogTask task : ProgressDialogTask.pendingProgress) {
            task.progressDialog.dismiss();
        }
        ProgressDialogTask.pendingProgress.clear();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
