/*
 * Static helpers: the shell command that grants the app the secure-settings permission, loading an
 * adblib key pair from two files, copying an asset into a file, and closing without throwing.
 */
package app.settings;

import android.content.Context;

import app.settings.cache.ResourceCache;

import com.tananaev.adblib.AdbCrypto;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

public final class FileUtils {

    /**
     * Because the two commands are joined by &&, exit runs only after pm grant succeeds, so the
     * shell closes only when the grant worked.
     */
    public static final String grantCommand =
            "pm grant com.dramerix.anmscl android.permission.WRITE_SECURE_SETTINGS && exit";

    /** The key pair in dir/WPR (private) and dir/WPB (public); null when missing or unreadable. */
    public static ResourceCache loadCache(File dir) {
        // Any exception, such as a missing or unreadable file, yields null, so callers must check
        // the result; the lambda supplies the Base64 encoder adblib uses.
        try {
            return new ResourceCache(AdbCrypto.loadAdbKeyPair(
                    data -> Base64.getEncoder().encodeToString(data),
                    new File(dir, "WPR"), new File(dir, "WPB")));
        } catch (Exception e) {
            return null;
        }
    }

    public static void copyAsset(Context context, File file, String asset) {
        // try-with-resources closes both streams. An IOException ends the copy silently, and the
        // target may then be missing or hold part of the asset.
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        } catch (IOException ignored) {
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            // Accepts null, so fields that were never set can be passed.
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }
}
