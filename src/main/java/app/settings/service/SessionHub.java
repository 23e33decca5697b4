/*
 * Maps each AdbSession to the listeners it notifies, and posts the notification marking a shell as
 * open. Sessions read the map while holding this object's monitor, so every writer must lock it as
 * well, as addListener does.
 */
package app.settings.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;

import app.settings.adb.AdbSession;
import app.settings.adb.SessionListener;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Keeps each session's listeners; guarded by its own monitor.
 */
public class SessionHub {

    /**
     * Public; any direct access elsewhere must hold the hub's monitor, as AdbSession.listeners
     * does.
     */
    public final HashMap<AdbSession, LinkedList<SessionListener>> sessionListeners = new HashMap<>();

    private final Service service;

    public SessionHub(Service service) {
        this.service = service;
    }

    public synchronized void addListener(AdbSession session, SessionListener listener) {
        // The list is created on the first listener. Adding the same listener twice makes it hear
        // each callback twice.
        sessionListeners.computeIfAbsent(session, key -> new LinkedList<>()).add(listener);
    }

    public void showNotification(AdbSession session) {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Creating a channel that already exists changes nothing, so calling this per session is
        // harmless.
        manager.createNotificationChannel(new NotificationChannel("shell", "ADB shell",
                NotificationManager.IMPORTANCE_LOW));
        // With a fixed id, a later session replaces this notification instead of adding one; the
        // tests look it up by this id.
        manager.notify(-35809172, new Notification.Builder(service, "shell")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("ADB shell open").build());
        session.notificationShown = true;
    }
}
