/*
 * Wraps the fingerprint-feature check in a Single; the check runs when this is called, not on
 * subscription.
 */
package com.github.pwittchen.rxbiometric.library.validation

import android.content.Context

import io.reactivex.Single

class RxPreconditions {
    companion object {
        @JvmStatic
        fun hasBiometricSupport(context: Context): Single<Boolean> =
                Single.just(Preconditions.hasBiometricSupport(context))
    }
}
