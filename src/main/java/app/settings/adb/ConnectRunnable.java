/*
 * Lets the blocking connect() run on a thread of the caller's choosing.
 */
package app.settings.adb;

public class ConnectRunnable implements Runnable {

    private final AdbSession session;

    public ConnectRunnable(AdbSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.connect();
    }
}
