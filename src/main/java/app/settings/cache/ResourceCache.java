/*
 * Carries the adblib key pair that AdbSession passes to AdbConnection.create.
 */
package app.settings.cache;

import com.tananaev.adblib.AdbCrypto;

public class ResourceCache {

    public final AdbCrypto crypto;

    public ResourceCache(AdbCrypto crypto) {
        this.crypto = crypto;
    }
}
