/*
 * Signs a digest with PKCS#1 through an AndroidSigningDevice session on a background thread. It
 * then passes a success flag, a message and the signature bytes to a SignPkcs1TaskResponse on the
 * UI thread. The constructor chosen sets the digest source: either a Base64 string from an
 * InitializedObject or raw bytes from a DocumentToBeSigned. doInBackground writes the result
 * fields and onPostExecute reads them. Start the task with execute, and run each instance only
 * once.
 */
package tr.gov.evnovia.arksignerv9.tasks;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.quarivik.aldarex.android.devices.AndroidSigningDevice;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.exceptions.CannotLoginToSigningDeviceException;
import com.quarivik.aldarex.exceptions.CardReaderIsLockedException;

import tr.gov.evnovia.api.response.aldarex.InitializedObject;
import tr.gov.evnovia.arksignerv9.struc.DocumentToBeSigned;

public class SignPkcs1Task extends AsyncTask {

    private static final String LOG_TAG = "IcisleriEimza - SPT";

    private SignPkcs1TaskResponse callback;
    private AndroidSigningDevice signingDevice;
    private InitializedObject initializedObject;
    private ArkX509Certificate signingCert;
    private DocumentToBeSigned signingTask;

    /**
     * These result fields are written in doInBackground and read in onPostExecute. AsyncTask runs
     * onPostExecute after doInBackground returns, so the reads see the writes.
     */
    private boolean isSuccessful = false;
    private byte[] signature;
    private String messageText;


    public SignPkcs1Task(SignPkcs1TaskResponse callback,
                         AndroidSigningDevice androidSigningDevice, ArkX509Certificate certificate, InitializedObject initializedObject) {
        this.callback = callback;
        this.initializedObject = initializedObject;
        this.signingDevice = androidSigningDevice;
        this.signingCert = certificate;
    }

    public SignPkcs1Task(SignPkcs1TaskResponse callback,
                         AndroidSigningDevice androidSigningDevice, ArkX509Certificate certificate, DocumentToBeSigned documentToBeSigned) {
        this.callback = callback;
        this.signingTask = documentToBeSigned;
        this.signingDevice = androidSigningDevice;
        this.signingCert = certificate;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            Log.i(LOG_TAG, "Signing digest with PKCS1");

            // Each constructor sets only one of initializedObject and signingTask, so at most one
            // of these branches runs. The string digest is Base64 without line breaks, which is
            // why NO_WRAP is passed.
            if (initializedObject != null) {
                signature = signingDevice.signPKCS1InSession(signingCert, Base64.decode(initializedObject.getDigestToBeSigned(), Base64.NO_WRAP));
            }

            if (signingTask != null) {
                signature = signingDevice.signPKCS1InSession(signingCert, signingTask.getDigest());
            }

            isSuccessful = true;
        } catch (AldaRexException e) {
            Log.e(LOG_TAG, "Cannot sign digest with PKCS1", e);
            isSuccessful = false;
            // Two AldaRexException subclasses get fixed user-facing texts, and any other
            // AldaRexException keeps its own message.
            if (e instanceof CardReaderIsLockedException) {
                messageText = "e-İmza kartı kitlenmiş";
            } else if (e instanceof CannotLoginToSigningDeviceException) {
                messageText = "Hatalı PIN kodu";
            } else {
                messageText = e.getMessage();
            }
        } catch (Exception genEx) {
            // Other failures, such as an IllegalArgumentException from Base64.decode on malformed
            // input, all get one generic fixed text.
            Log.e(LOG_TAG, "Cannot sign digest with PKCS1", genEx);
            isSuccessful = false;
            messageText = "Tanımsız bir hata ile karşılaşılmıştır";
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        // A null callback drops the result without any report.
        if (callback != null) {
            callback.processFinish(isSuccessful, messageText, signature);
        }
    }
}
