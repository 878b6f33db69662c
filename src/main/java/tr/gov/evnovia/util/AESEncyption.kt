package tr.gov.evnovia.util

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Session cipher for request and response payloads and the stored user record. App sets salt, iv,
 * iterationCount and keyLength from native-lib at start; the login key exchange sets secretKey.
 * The AES key is PBKDF2WithHmacSHA256 over secretKey with salt (keyLength bits), used as
 * AES/CBC/PKCS5Padding with the fixed iv; ciphertext travels as Base64 without line breaks.
 */
object AESEncyption {
    var salt: String = ""
    var iv: String = ""
    var iterationCount: Int = 0
    var keyLength: Int = 0
    var secretKey: String = ""

    fun encrypt(text: String): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    /**
     * Null for a null text, or for one that this session's key cannot decrypt.
     */
    fun decrypt(text: String?): String? {
        if (text == null) return null
        return try {
            String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    private fun cipher(mode: Int): Cipher {
        val spec = PBEKeySpec(secretKey.toCharArray(), salt.toByteArray(Charsets.UTF_8), iterationCount, keyLength)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv.toByteArray(Charsets.UTF_8)))
        return cipher
    }
}
