/*
 * Reports whether the device supports biometric authentication, and answers false below Android M.
 */
package tr.gov.evnovia.util;

import android.content.Context;
import android.os.Build;

import com.github.pwittchen.rxbiometric.library.validation.Preconditions;

public class BiometricUtil
{
    public static boolean hasBiometricSupport(final Context context)
    {
        // Below API 23 the library check is skipped entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Preconditions.hasBiometricSupport(context);
        return false;
    }
}
