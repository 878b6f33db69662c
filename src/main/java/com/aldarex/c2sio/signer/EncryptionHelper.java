/*
 * Encrypts and decrypts with AES in CBC mode with PKCS7 padding, using one process-wide key and
 * IV. encrypt and decrypt each build a fresh Cipher from the static key, so setKey must run before
 * either call for its key to apply, and all calls share the one static IV. Any failure, including
 * a key AES rejects, is logged and turned into a null return instead of an exception, so callers
 * must check for null.
 */
package com.aldarex.c2sio.signer;

import android.util.Log;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class EncryptionHelper
{
    private static final String logTag = "EncryptionHelper";

    private static byte[] key = { };
    private static final byte[] iv = { };

    public EncryptionHelper()
    {
    }

    public static byte[] decrypt(byte[] encryptedData)
    {
        Log.d(logTag, "decrypt is called.");
        try
        {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, makeIv(iv));
            return cipher.doFinal(encryptedData);
        }
        catch (Exception e)
        {
            Log.e(logTag, "Decryption failed. Error : '" + e.getMessage() + "'");
        }
        return null;
    }

    public static byte[] encrypt(byte[] unEncryptedData)
    {
        Log.d(logTag, "encrypt is called.");
        try
        {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, makeIv(iv));
            // With PKCS7 padding the output is a whole number of 16-byte blocks; an empty input
            // encrypts to exactly one block.
            return cipher.doFinal(unEncryptedData);
        }
        catch (Exception e)
        {
            Log.e(logTag, "Encryption failed. Error : '" + e.getMessage() + "'");
        }
        return null;
    }

    private static AlgorithmParameterSpec makeIv(byte[] defaultIv)
    {
        Log.d(logTag, "makeIv is called.");
        return new IvParameterSpec(defaultIv);
    }

    public static void setKey(byte[] encryptionKey)
    {
        // Stores the caller's array itself, not a copy, so later changes to that array change the
        // key used.
        key = encryptionKey;
    }
}
