/*
 * Reads the certificates from a smart card on a background thread and passes them to a listener.
 * doInBackground wraps the reader given as the first argument to execute in a signing device,
 * lists its certificates, and records success or an error text. onPostExecute hands those fields
 * to the callback on the main thread.
 */
package tr.gov.evnovia.arksignerv9.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.devices.AndroidSigningDevice;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.exceptions.AldaRexException;

import java.util.List;

public class RetrieveCertificatesTask extends AsyncTask {
    private static final String LOG_TAG = "IcisleriEimza - RCT";

    RetrieveCertificatesTaskResponse callback = null;

    boolean isSuccessful = false;
    /**
     * Starts as an empty string rather than null, so a successful run reports an empty message.
     */
    String messageText = "";
    /**
     * Stays null when listing fails.
     */
    List<ArkX509Certificate> certificates = null;


    public RetrieveCertificatesTask(RetrieveCertificatesTaskResponse callback) {
        this.callback = callback;
    }


    @Override
    protected Object doInBackground(Object... objects) {
        // Precondition: the first argument to execute must be a SmartCardReader; this cast sits
        // outside the try below.
        SmartCardReader reader = (SmartCardReader) objects[0];

        try {
            AndroidSigningDevice device = new AndroidSigningDevice(reader);
            Log.i(LOG_TAG, "Retrieving certificates on smart card " + reader.getDeviceName());
            certificates = device.listCertificates();

            isSuccessful = true;
        } catch (AldaRexException ex) {
            isSuccessful = false;
            // Errors from the signing library pass their own message through unchanged.
            messageText = ex.getMessage();
        } catch (Exception e){
            isSuccessful = false;
            messageText = "Bilinmeyen hata. " + e.getMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object response) {
        if (callback != null) {
            callback.processFinish(this.isSuccessful, this.messageText, certificates);
        }
    }
}
