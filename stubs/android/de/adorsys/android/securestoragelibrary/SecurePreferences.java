/*
 * Stand-in for adorsys' SecurePreferences (secure-storage library, not served by any registry):
 * string values kept in the app's private SharedPreferences file "SecurePreferences", without the
 * Keystore encryption of the real library.
 */
package de.adorsys.android.securestoragelibrary;

import android.content.Context;
import android.content.SharedPreferences;

public final class SecurePreferences {
    private static final String FILE = "SecurePreferences";

    private SecurePreferences() {
    }

    private static SharedPreferences file(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void setValue(Context context, String key, String value) throws SecureStorageException {
        if (!file(context).edit().putString(key, value).commit()) {
            throw new SecureStorageException("Could not store " + key);
        }
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return file(context).getString(key, defValue);
    }

    public static void removeValue(Context context, String key) {
        file(context).edit().remove(key).commit();
    }
}
