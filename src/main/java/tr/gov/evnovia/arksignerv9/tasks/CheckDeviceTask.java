/*
 * Looks up a device serial number on a fixed server endpoint with a GET request off the main
 * thread. It hands back a success flag, a message, the server's response code and a QR code
 * string. doInBackground fetches the body and, on status 200, passes it to parseJsonResponse,
 * which fills the shared fields. onPostExecute forwards them to the callback on the UI thread.
 */
package tr.gov.evnovia.arksignerv9.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cihaz seri numarasını sunucuda sorgular ve QR kodunu alır
 */
public class CheckDeviceTask extends AsyncTask<String, Void, JSONObject> {
    private static final String LOG_TAG = "IcisleriEimza - IUT";

    private CheckDeviceTaskResponse callback = null;
    private String deviceName =  null;
    private String qrCode =  null;
    /**
     * A boxed Boolean that is auto-unboxed when passed to the callback; it is never assigned null
     * here.
     */
    private Boolean isSuccessful = false;
    private String messageText = null;
    /**
     * Stays 0 on a non-200 status, a network failure or unparseable JSON, the same value the
     * server uses for success, so callers must check the success flag rather than this code alone.
     */
    private int responseCode = 0;

    private static final String DEVICE_CHECK_URL = "https://crm.vendor.example/api/Device";

    public CheckDeviceTask(String deviceName, CheckDeviceTaskResponse callback) {
        this.callback = callback;
        this.deviceName = deviceName;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        StringBuilder result = new StringBuilder();

        try {
            Log.i(LOG_TAG, "Starting calling URL " + DEVICE_CHECK_URL +" for device " + deviceName);
            // String.valueOf turns a null name into the text null. The value is form-encoded, so
            // AB 12 becomes SerialNumber=AB+12.
            URL url = new URL(DEVICE_CHECK_URL + "?SerialNumber=" + URLEncoder.encode(String.valueOf(deviceName), "UTF-8"));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            // GET sends no body, so output is disabled.
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);

            urlConnection.connect();

            if (urlConnection.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));

                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line + "\n");
                }

                reader.close();

                //Parse response
                String jsonResponse = result.toString();
                // Provisional: parseJsonResponse decides the final value from the body.
                isSuccessful = true;
                parseJsonResponse(jsonResponse);
                Log.i(LOG_TAG, "Completed calling URL " + DEVICE_CHECK_URL);
            }
            else {
                // A non-200 status leaves messageText null and responseCode 0.
                Log.e(LOG_TAG, "Received response\n" + urlConnection.getResponseMessage());
                isSuccessful = false;
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Cannot call initialize url " + DEVICE_CHECK_URL, e);
            isSuccessful = false;
            messageText = "Hatalı CheckDevice parametresi geçilmiş";
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot connect to the url " + DEVICE_CHECK_URL, e);
            isSuccessful = false;
            messageText = "Sunucuya bağlanılamamaktadır. Internet bağlantı ayarlarınızı kontrol ediniz.";
        } catch (Exception e) {
            // Catches remaining runtime errors so the failure still reaches the callback with a
            // message.
            Log.e(LOG_TAG, "Cannot connect to the url " + DEVICE_CHECK_URL, e);
            isSuccessful = false;
            messageText = "Sunucuya bağlanılamamaktadır. Internet bağlantı ayarlarınızı kontrol ediniz.";
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    /**
     * Success needs responseCode 0 and a data object holding QRCode. Code 0 without data or
     * without QRCode is a failure with a data error message. A nonzero code copies responseMessage
     * when present and otherwise leaves messageText null. responseCode is assigned before these
     * checks, so a later JSON error keeps the server's code while reporting failure. A data field
     * that is not an object throws and ends the same way.
     */
    private void parseJsonResponse(String json) {
        try {
            JSONObject jsonResponse = new JSONObject(json);

            responseCode = jsonResponse.getInt("responseCode");

            if (responseCode == 0) {
                if (!jsonResponse.has("data")) {
                    isSuccessful = false;
                    messageText = "Hatalı JSON verisi";
                }
                else {
                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                    if (jsonData.has("QRCode")) {
                        qrCode = jsonData.getString("QRCode");
                        isSuccessful = true;
                    } else {
                        isSuccessful = false;
                        messageText = "Hatalı JSON verisi";
                    }
                }
            }
            else {
                if (jsonResponse.has("responseMessage")) {
                    messageText = jsonResponse.getString("responseMessage");
                }

                isSuccessful = false;
            }
        } catch (JSONException jsonEx) {
            isSuccessful = false;
            messageText = "Gelen veri düzgün JSON formatında değil";
        }
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        if (callback != null) {
            // qrCode is null unless parsing found it.
            callback.processFinish(isSuccessful, messageText, responseCode, qrCode);
        }
    }
}
