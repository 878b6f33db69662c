/*
 * Posts a cancel request for one transaction to a given URL off the main thread and reports the
 * outcome to a callback. doInBackground builds form parameters through encodeParams, sends them,
 * and passes a 200 response body to parseJsonResponse. Both methods set the shared isSuccessful
 * and messageText fields. onPostExecute then hands those two fields to the callback on the UI
 * thread and ignores the null it receives as a result.
 */
package tr.gov.evnovia.arksignerv9.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * İşlemi iptal etmek için iptal adresine post işlemi yapar
 */
public class CancelUrlTask extends AsyncTask<String, Void, JSONObject> {
    private static final String LOG_TAG = "IcisleriEimza - FUT";
    private CancelUrlTaskResponse callback = null;
    private String cancelURL = null;
    private String transactionUUID = null;
    /**
     * Stays null on a non-200 reply, so the callback can receive a failure with no message.
     */
    private String messageText;
    private boolean isSuccessful = false;

    public CancelUrlTask(CancelUrlTaskResponse callback, String url, String transactionUUID) {
        this.callback = callback;
        this.cancelURL = url;
        this.transactionUUID = transactionUUID;
    }

    /**
     * Joins each key and value as key=value with & between pairs, each URL-encoded as UTF-8, in
     * the order the key iterator gives. For example, key a with value x y becomes a=x+y, and an
     * empty object yields an empty string.
     */
    private String encodeParams(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Iterator<String> keys = params.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = params.get(key);


            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return result.toString();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonRequestParams = new JSONObject();
        Log.i(LOG_TAG, "### Cancelling transaction with UUID " + transactionUUID);

        String jsonRequestParamsStr = null;
        try {
            jsonRequestParams.put("transactionUUID", transactionUUID);
            jsonRequestParams.put("cancel", "true");

            jsonRequestParamsStr = encodeParams(jsonRequestParams);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot build json post params", e);
            isSuccessful = false;
            return null;
        }

        HttpURLConnection urlConnection = null;
        StringBuilder result = new StringBuilder();

        try {
            Log.i(LOG_TAG, "Starting calling URL " + cancelURL);

            URL url = new URL(cancelURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches (false);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // URLEncoder output is ASCII, so the character count equals the byte count that
            // writeBytes sends.
            urlConnection.setRequestProperty("Content-Length", String.valueOf(jsonRequestParamsStr.length()));

            urlConnection.connect();

            //Create Data to send along with HTTP Request
            DataOutputStream os = new DataOutputStream (urlConnection.getOutputStream());
            // writeBytes keeps only the low byte of each char, which loses nothing here because
            // the body is ASCII.
            os.writeBytes(jsonRequestParamsStr);
            os.flush ();
            os.close ();

            //Response from HTTP Request
            if (urlConnection.getResponseCode() == 200) {
                // Each line gets a newline appended, and the JSON parser ignores that whitespace.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));

                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line + "\n");
                }

                reader.close();

                //Parse response
                String jsonResponse = result.toString();
                // Provisional: parseJsonResponse overwrites isSuccessful from the body's
                // responseCode, so a 200 with a nonzero code or bad JSON still ends as a failure.
                isSuccessful = true;
                parseJsonResponse(jsonResponse);
            }
            else {
                // Any non-200 status lands here and leaves messageText as it was, which is null
                // for a fresh task.
                Log.e(LOG_TAG, "Received response\n" + urlConnection.getResponseMessage());
                isSuccessful = false;
            }

            Log.i(LOG_TAG, "Completed calling URL " + cancelURL);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Cannot call initialize url " + cancelURL, e);
            isSuccessful = false;
            messageText = "Hatalı initializeUrl parametresi geçilmiş";
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot connect to the url " + cancelURL, e);
            isSuccessful = false;
            messageText = "Sunucuya bağlanılamamaktadır. Internet bağlantı ayarlarınızı kontrol ediniz.";
        } catch (Exception e) {
            // Catches anything else thrown, including runtime errors, so the failure still reaches
            // the callback with a message instead of escaping doInBackground.
            Log.e(LOG_TAG, "Cannot connect to the url " + cancelURL, e);
            isSuccessful = false;
            messageText = "Sunucuya bağlanılamamaktadır. Internet bağlantı ayarlarınızı kontrol ediniz.";
        }
        finally {
            if (urlConnection != null) {
                // Runs on success and on every failure path to release the connection.
                urlConnection.disconnect();
            }
        }

        return null;
    }

    /**
     * Reads the integer responseCode. Code 0 means success, and 1000, 1001 and 1004 map to fixed
     * messages. Any other code uses the server's responseMessage when present, otherwise a message
     * built from the code, so 1002 without responseMessage gives text containing 1002. A missing
     * responseCode or a malformed body throws JSONException and becomes a failure with a format
     * message.
     */
    private void parseJsonResponse(String json) {
        try {
            JSONObject jsonResponse = new JSONObject(json);
            int cancelResponse = jsonResponse.getInt("responseCode");

            if (cancelResponse == 0) {
                isSuccessful = true;
            }
            else {
                isSuccessful = false;

                switch (cancelResponse) {
                    case 1000:
                        messageText = "Sunucu tarafında beklenmeyen bir sorun oluştu. Sorun bildiriniz.";
                        break;
                    case 1001:
                        messageText = "TransactionUUID parametresi sunucuya boş gönderildi. Sorun bildiriniz.";
                        break;
                    case 1004:
                        messageText = "İlgili işleme ait imzalanacak belge bulunamamıştır";
                        break;
                    default:
                        if (jsonResponse.has("responseMessage")) {
                            messageText = jsonResponse.getString("responseMessage");
                        }
                        else {
                            messageText = "Sunucu tarafı " + cancelResponse + " no'lu hatayı üretti";
                        }
                        break;
                }
            }
        } catch (JSONException jsonEx) {
            isSuccessful = false;
            messageText = "Gelen veri düzgün JSON formatında değil";
        }
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        // With a null callback the result is simply dropped.
        if (callback != null) {
            callback.processFinish(isSuccessful, messageText);
        }
    }
}
