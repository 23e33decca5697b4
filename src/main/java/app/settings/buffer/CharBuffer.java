/*
 * Growing text, locked per call, so the session thread can append while others take snapshots.
 */
package app.settings.buffer;

public class CharBuffer {

    private final StringBuilder chars = new StringBuilder();

    public synchronized void append(String text) {
        chars.append(text);
    }

    @Override
    public synchronized String toString() {
        return chars.toString();
    }
}
