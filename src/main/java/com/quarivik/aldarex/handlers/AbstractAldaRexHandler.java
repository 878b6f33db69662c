/*
 * Provides the shared base for signature handlers. A digest routine maps an integer algorithm ID
 * to a JDK MessageDigest, and an overload reads that ID from a signing task. Each subclass
 * implements the abstract sign entry point for its own task type. Subclasses call calculateDigest
 * while building their structures, and the public OID string constants serve as object identifiers
 * in the encodings they emit.
 */
package com.quarivik.aldarex.handlers;

import android.util.Log;

import com.quarivik.aldarex.constants.AldaRexConstant;
import com.quarivik.aldarex.devices.ArkSigningDevice;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.exceptions.UndefinedDigestAlgorithmException;
import com.quarivik.aldarex.tasks.ArkSigningTask;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;

/**
 * Base of the signature handlers. Each handler signs its own kind of task with a signing device
 * and writes the result to the output stream.
 */
public abstract class AbstractAldaRexHandler<T extends ArkSigningTask> {

    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    protected static int[] oidArcs = {
            2, 16, 792, 1, 61, 0, 1, 5070, 3, 3, 1
    };

    public static final String    OID_DIGEST_SHA_256 = "2.16.840.1.101.3.4.2.1";
    public static final String    OID_CONTENT_TYPE = "1.2.840.113549.1.9.3";
    public static final String    OID_PKCS7_DATA = "1.2.840.113549.1.7.1";
    public static final String    OID_SIGNED_DATA_PKCS7 = "1.2.840.113549.1.7.2";
    public static final String    OID_SIGNING_TIME = "1.2.840.113549.1.9.5";
    public static final String    OID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
    public static final String    OID_SIGNING_CERTIFICATE_V2 = "1.2.840.113549.1.9.16.2.47";
    public static final String    OID_TIMESTAMP_TOKEN = "1.2.840.113549.1.9.16.2.14";
    public static final String    OID_PKCS1_SHA256_RSA2048 = "1.2.840.113549.1.1.11";
    public static final String    OID_PKCS1_SHA256_RSAPSS = "1.2.840.113549.1.1.10";

    public static final String    OID_CERT_EXTENSION_CRL_DISTRIBUTION_POINT = "2.5.29.31";

    /**
     * Checks the ID twice: first against AldaRexConstant.DIGEST_ALGORITHMS, then through the
     * switch. An ID that passes the list check but matches no case leaves md null, so the method
     * returns null instead of throwing. Callers that encode the result must allow for that.
     */
    public byte[] calculateDigest(int digestAlgorithm, byte[] buffer) throws UndefinedDigestAlgorithmException {
        if(AldaRexConstant.DIGEST_ALGORITHMS.indexOf(digestAlgorithm) < 0) {
            Log.e("###############  AbstractAldaRexHandler  ###############",
                    "The provided digest algorithm with ID " + digestAlgorithm + " is invalid");
            throw new UndefinedDigestAlgorithmException("The provided digest algorithm with ID " + digestAlgorithm + " is invalid");
        }

        try {
            MessageDigest md = null;
            switch (digestAlgorithm) {
                case AldaRexConstant.DIGEST_ALG_SHA1:
                    md = MessageDigest.getInstance("SHA-1");
                    break;
                // SHA-224 is rejected here even when it passes the list check, so a task set to it
                // fails with UndefinedDigestAlgorithmException.
                case AldaRexConstant.DIGEST_ALG_SHA224:
                    Log.e("###############  AbstractAldaRexHandler  ###############",
                            "Unsupported digest algorithm SHA-224");
                    throw new UndefinedDigestAlgorithmException("Unsupported digest algorithm SHA-224");

                case AldaRexConstant.DIGEST_ALG_SHA256:
                    md = MessageDigest.getInstance("SHA-256");
                    break;

                case AldaRexConstant.DIGEST_ALG_SHA384:
                    md = MessageDigest.getInstance("SHA-384");
                    break;

                case AldaRexConstant.DIGEST_ALG_SHA512:
                    md = MessageDigest.getInstance("SHA-512");
                    break;
            }
            return md != null ? md.digest(buffer) : null;
        } catch (NoSuchAlgorithmException e) {
            // Reached when the platform provider lacks the requested algorithm; the cause is kept
            // on the thrown exception.
            Log.e("###############  AbstractAldaRexHandler  ###############",
                    "The provided digest algorithm with ID " + digestAlgorithm + " is invalid", e);
            throw new UndefinedDigestAlgorithmException("The provided digest algorithm with ID " + digestAlgorithm + " is invalid", e);
        }
    }

    /**
     * Takes the algorithm ID from the task, so one task setting governs both the content digest
     * and the signed-attributes digest in CAdESBuilder.
     */
    public byte[] calculateDigest(ArkSigningTask task, byte[] buffer) throws UndefinedDigestAlgorithmException {
        return calculateDigest(task.getDigestAlgorithm(), buffer);
    }

    /**
     * Implementations build the complete signature for signingTask with signingDevice and write
     * the encoded bytes to outputStream, reporting failures as AldaRexException.
     */
    public abstract void sign(ArkSigningDevice signingDevice, T signingTask, OutputStream outputStream) throws AldaRexException;

    /**
     * Adds long-term validation data to a signature. Handlers without it leave the signature as is.
     */
    public void addLtv() {
    }
}
