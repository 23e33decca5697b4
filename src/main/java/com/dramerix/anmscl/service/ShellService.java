/*
 * Bound and started service that owns the SessionHub and the map of open shell sessions, stored
 * under a single fixed key. It listens to sessions itself: onOpened stores the session, and
 * onClosed or onFailed remove it and stop the service once the map is empty. Clients reach the
 * service and detach their own listeners through ShellBinder.
 */
package com.dramerix.anmscl.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.settings.cache.ResourceCache;
import app.settings.adb.AdbSession;
import app.settings.adb.SessionListener;
import app.settings.buffer.CharBuffer;
import app.settings.service.SessionHub;

import java.util.HashMap;
import java.util.LinkedList;

public class ShellService extends Service implements SessionListener{
    
    public static final int STATE_IDLE = 0;
    
    public ShellBinder binder = new ShellBinder();
    
    public SessionHub manager = new SessionHub(this);
    
    public HashMap<String, AdbSession> connections = new HashMap<>();
    
    public class ShellBinder extends Binder {
        public ShellService getService() {
            return ShellService.this;
        }

        public void removeListener(AdbSession session, SessionListener listener) {
            // The hub object is locked while its per-session listener list is edited; a session
            // with no list is ignored.
            synchronized (manager) {
                LinkedList<SessionListener> sessionListeners =
                        manager.sessionListeners.get(session);
                if (sessionListeners != null){
                    sessionListeners.remove(listener);
                }
            }
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onData(AdbSession session, byte[] data, int offset, int byteCount) {}

    @Override
    public void onBuffer(AdbSession session, CharBuffer buffer) {}

    @Override
    public boolean wantsData() {
        // The service only tracks session state, so it does not ask for shell output.
        return false;
    }

    @Override
    public void onOpened(AdbSession session) {
        connections.put("127.0.0.1:5555", session);
    }

    @Override
    public void onClosed(AdbSession session) {
        // The two-argument remove drops the entry only while it still maps to this session, so a
        // stale session closing does not remove a newer one.
        connections.remove("127.0.0.1:5555", session);
        if (connections.isEmpty()) stopSelf();
    }

    @Override
    public void onFailed(AdbSession session, Exception exception) {
        connections.remove("127.0.0.1:5555", session);
        if (connections.isEmpty()) stopSelf();
    }

    @Override
    public void onConnectFailed(AdbSession session) {}
    
    @Override
    public ResourceCache loadCache(AdbSession session) {
        // No cache is supplied here; ShellActivity's loadCache reads it from the files directory.
        return null;
    }
}
