/*
 * Callbacks AdbSession makes during connect(): loadCache first, then either onConnectFailed, or
 * onOpened followed by onData and onBuffer per chunk while wantsData() is true, and finally
 * onClosed or onFailed.
 */
package app.settings.adb;

import app.settings.buffer.CharBuffer;
import app.settings.cache.ResourceCache;

/**
 * Follows one AdbSession; every callback arrives on the session's own thread.
 */
public interface SessionListener {

    void onOpened(AdbSession session);

    void onData(AdbSession session, byte[] data, int offset, int byteCount);

    void onBuffer(AdbSession session, CharBuffer buffer);

    boolean wantsData();

    void onClosed(AdbSession session);

    void onFailed(AdbSession session, Exception exception);

    void onConnectFailed(AdbSession session);

    ResourceCache loadCache(AdbSession session);
}
