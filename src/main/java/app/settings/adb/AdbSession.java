/*
 * Runs one ADB shell on loopback port 5555 and hands its output to the listeners a SessionHub
 * keeps for this session. connect() blocks its thread while the shell lives: it takes a key pair
 * from a listener, opens the connection and a shell stream, posts the hub notification, then
 * starts a writer thread that drains outputQueue while the calling thread reads. When reading
 * ends, each listener gets onClosed if the shell closed with the socket still up, and onFailed
 * otherwise.
 */
package app.settings.adb;

import app.settings.FileUtils;
import app.settings.buffer.CharBuffer;
import app.settings.cache.ResourceCache;
import app.settings.service.SessionHub;

import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbStream;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A shell on the device's own ADB daemon; outputQueue is written to it in order.
 */
public class AdbSession implements Closeable {

    public final BlockingQueue<byte[]> outputQueue = new LinkedBlockingQueue<>();

    public volatile boolean notificationShown;

    /**
     * Holds all decoded output since connect; nothing here clears it.
     */
    public final CharBuffer buffer = new CharBuffer();

    private final SessionHub hub;

    private volatile boolean connectionLost;

    private volatile AdbConnection connection;

    private volatile AdbStream stream;

    public AdbSession(SessionHub hub) {
        this.hub = hub;
    }

    /**
     * Copies the list under the hub's monitor, so callbacks run without the lock and a listener
     * added meanwhile cannot disturb the loop. A session with no entry yields an empty list.
     */
    private List<SessionListener> listeners() {
        synchronized (hub) {
            return new ArrayList<>(hub.sessionListeners.getOrDefault(this, new LinkedList<>()));
        }
    }

    public void connect() {
        try {
            ResourceCache cache = null;
            // Once one listener returns a cache, the rest are not asked; if none returns one,
            // cache.crypto below throws and the failure path runs.
            for (SessionListener listener : listeners()) {
                if (cache == null) cache = listener.loadCache(this);
            }
            connection = AdbConnection.create(new Socket("127.0.0.1", 5555) {
                @Override
                public InputStream getInputStream() throws IOException {
                    return new FilterInputStream(super.getInputStream()) {
                        @Override
                        public int read(byte[] bytes, int offset, int count) throws IOException {
                            int read = -1;
                            try {
                                // If read throws, read stays -1, so an I/O error also counts as a
                                // lost connection.
                                return read = super.read(bytes, offset, count);
                            } finally {
                                connectionLost |= read < 0;
                            }
                        }
                    };
                }
            }, cache.crypto);
            connection.connect();
            stream = connection.open("shell:");
        } catch (Exception e) {
            // stream or connection may still be null here; closeQuietly skips null.
            close();
            for (SessionListener listener : listeners()) listener.onConnectFailed(this);
            return;
        }
        hub.showNotification(this);
        for (SessionListener listener : listeners()) listener.onOpened(this);
        // take() blocks; the interrupt after reading ends makes it throw and stops the thread, and
        // unsent entries stay queued.
        Thread writer = new Thread(() -> {
            try {
                while (true) stream.write(outputQueue.take());
            } catch (Exception endedWithTheShell) {
            }
        });
        writer.start();
        Exception failure;
        try {
            while (true) {
                byte[] data = stream.read();
                buffer.append(new String(data, "UTF-8"));
                for (SessionListener listener : listeners()) {
                    // A listener answering false misses this chunk, but buffer still grows.
                    if (!listener.wantsData()) continue;
                    listener.onData(this, data, 0, data.length);
                    // onBuffer receives all text so far, not just this chunk.
                    listener.onBuffer(this, buffer);
                }
            }
        } catch (Exception e) {
            failure = e;
        }
        writer.interrupt();
        // A lost connection closes the stream too.
        boolean closed = stream.isClosed() && !connectionLost;
        close();
        for (SessionListener listener : listeners()) {
            if (closed) listener.onClosed(this);
            else listener.onFailed(this, failure);
        }
    }

    @Override
    public void close() {
        FileUtils.closeQuietly(stream);
        FileUtils.closeQuietly(connection);
    }
}
