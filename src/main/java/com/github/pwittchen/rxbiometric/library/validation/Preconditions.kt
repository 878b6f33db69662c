/*
 * Asks the package manager whether the fingerprint system feature is declared, which says nothing
 * about enrolled fingerprints.
 */
package com.github.pwittchen.rxbiometric.library.validation

import android.content.Context
import android.content.pm.PackageManager.FEATURE_FINGERPRINT

class Preconditions {
    companion object {
        @JvmStatic
        fun hasBiometricSupport(context: Context) =
                context.packageManager.hasSystemFeature(FEATURE_FINGERPRINT)
    }
}
