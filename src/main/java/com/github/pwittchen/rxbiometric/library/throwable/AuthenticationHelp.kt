package com.github.pwittchen.rxbiometric.library.throwable

/**
 * Throwable representing hint emitted by [BiometricPrompt.AuthenticationCallback]
 * during authentication process
 *
 * @param helpCode help code returned by the callback
 * @param helpMessage help message emitted by the callback
 * @see BiometricPrompt.AuthenticationCallback
 */
data class AuthenticationHelp(
    val helpCode: Int,
    val helpMessage: CharSequence?
) : Throwable()
