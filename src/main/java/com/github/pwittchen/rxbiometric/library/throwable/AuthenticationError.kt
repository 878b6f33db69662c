package com.github.pwittchen.rxbiometric.library.throwable

/**
 * Throwable representing error emitted by [BiometricPrompt.AuthenticationCallback]
 * during authentication process
 *
 * @param errorCode error code returned by the callback
 * @param errorMessage error message emitted by the callback
 * @see BiometricPrompt.AuthenticationCallback
 */
data class AuthenticationError(
    val errorCode: Int,
    val errorMessage: CharSequence?
) : Throwable()
