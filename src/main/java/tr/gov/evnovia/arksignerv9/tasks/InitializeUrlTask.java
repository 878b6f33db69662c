/*
 * Sends a transaction id and a certificate in hex to a server in the background and collects the
 * documents the server returns for signing. The constructor's values become a form-encoded POST
 * body. doInBackground sends it, and parseJsonResponse turns the JSON reply into isSuccessful,
 * messageText and DocumentToBeSigned entries in documentsList. onPostExecute then passes all three
 * to the callback on the main thread. doInBackground always returns null, so these fields carry
 * the outcome; the request, encoding and error handling follow the same steps as FinalizeUrlTask,
 * and only the body fields and the parsing of the data array differ.
 */
package tr.gov.evnovia.arksignerv9.tasks;

import android.os.AsyncTask;
import android.util.Base64;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.gov.evnovia.arksignerv9.struc.DocumentToBeSigned;

public class InitializeUrlTask extends AsyncTask<String, Void, JSONObject> {
    private static final String LOG_TAG = "IcisleriEimza - IUT";

    /**
     * May be null, in which case onPostExecute reports nothing.
     */
    private InitializeUrlTaskResponse callback = null;

    private String initializeUrl = null;
    private String taskId = null;
    private String certificateHex = null;

    /**
     * Written on the background thread and read in onPostExecute after doInBackground returns.
     */
    private boolean isSuccessful = false;
    /**
     * Stays null when the body cannot be built, when the HTTP status is not 200, or on success.
     */
    private String messageText = null;
    /**
     * Never null and passed to the callback even on failure. It may then be empty or hold the
     * documents parsed before a JSONException.
     */
    private List<DocumentToBeSigned> documentsList = new ArrayList<>();


    public InitializeUrlTask(InitializeUrlTaskResponse callback, String initializeUrl, String taskId, String certificateHex) {
        this.callback = callback;
        this.initializeUrl = initializeUrl;
        this.taskId = taskId;
        this.certificateHex = certificateHex;
    }


    @Override
    protected JSONObject doInBackground(String... params) {
        URL url;
        HttpURLConnection urlConnection = null;
        String encodedPostParameters;
        JSONObject postParameters = new JSONObject();

        // Create the post parameters in JSON
        try {
            // Android's JSONObject.put removes a key whose value is null, so a null id or
            // certificate is omitted from the body.
            postParameters.put("transactionUUID", this.taskId);
            postParameters.put("certificateHex", this.certificateHex);
            encodedPostParameters = encodeParams(postParameters);
        } catch (Exception ex) {
            // Returns before connecting, leaving messageText null and documentsList empty.
            Log.e(LOG_TAG, "Cannot build json post params", ex);
            isSuccessful = false;
            return null;
        }

        StringBuilder result = new StringBuilder();

        try {
            Log.i(LOG_TAG, "Starting calling URL " + initializeUrl);

            url = new URL(initializeUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting and each read may each wait up to 20 seconds before failing with an
            // IOException.
            urlConnection.setReadTimeout(20000 /* milliseconds */);
            urlConnection.setConnectTimeout(20000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // URL-encoded text is pure ASCII, so its char count equals the bytes writeBytes sends.
            urlConnection.setRequestProperty("Content-Length", String.valueOf(encodedPostParameters.length()));

            urlConnection.connect();

            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
            outputStream.writeBytes(encodedPostParameters);
            outputStream.flush();
            outputStream.close();

            // Only exactly 200 is parsed; any other status fails with a null message.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    result.append(line).append("\n");
                }
                in.close();

                String mainText = result.toString();
                // parseJsonResponse sets isSuccessful again on each path it completes.
                isSuccessful = true;

                parseJsonResponse(mainText);

            } else {
                Log.e(LOG_TAG, "Received response\n" + urlConnection.getResponseMessage());
                isSuccessful = false;
            }


            Log.i(LOG_TAG, "Completed calling URL " + initializeUrl);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Cannot call initialize url " + initializeUrl, e);
            isSuccessful = false;
            messageText = "Hatalı initializeUrl parametresi geçilmiş";
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot connect to the url " + initializeUrl, e);
            isSuccessful = false;
            messageText = "Sunucuya bağlanılamamaktadır. Internet bağlantı ayarlarınızı kontrol ediniz.";
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot connect to the url " + initializeUrl, e);
            isSuccessful = false;
            messageText = "Sunucuya bağlanılamamaktadır. Internet bağlantı ayarlarınızı kontrol ediniz.";
        } finally {
            // Runs on every path, so the connection is always released.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // The outcome travels in the fields, not the return value.
        return null;
    }


    /**
     * Encode post parameters to send them to the server
     *
     * @param params the data to encode to post to the server
     * @return the encoded parameters
     * @throws Exception when error occurs encoding the data
     */
    private String encodeParams(JSONObject params) throws Exception {
        // Builds key=value pairs joined by '&', both sides URL-encoded as UTF-8; for example,
        // {"a":"x y"} becomes a=x+y.
        StringBuilder encodedParams = new StringBuilder();
        Iterator<String> paramsIterator = params.keys();

        boolean isFirst = true;
        while (paramsIterator.hasNext()) {
            String key = paramsIterator.next();
            Object value = params.get(key);

            // '&' goes before every pair but the first, and an empty object yields an empty
            // string.
            if (isFirst)
                isFirst = false;
            else
                encodedParams.append("&");

            encodedParams.append(URLEncoder.encode(key, "UTF-8"));
            encodedParams.append("=");
            encodedParams.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return encodedParams.toString();
    }

    /**
     * On responseCode 0, each element of the data array becomes a DocumentToBeSigned appended to
     * documentsList. Other codes fail with a fixed text, the server's responseMessage, or a
     * generic text naming the code. Malformed JSON or a missing required field fails with the
     * format message.
     */
    private void parseJsonResponse(String jsonText) {
        try {
            JSONObject jsonObject = new JSONObject(jsonText);

            // getInt accepts numeric strings too and throws JSONException if the key is missing.
            int responseCode = jsonObject.getInt("responseCode");

            if (responseCode == 0) {
                // getJSONArray throws JSONException when data is absent or not an array, so a
                // success code without data ends as a format failure.
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                // An empty array still counts as success, with an empty list.
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        DocumentToBeSigned documentToBeSigned = new DocumentToBeSigned();
                        JSONObject jsonDocument = jsonArray.getJSONObject(i);
                        // UUID and title are required; if either is missing, getString throws and
                        // documents already added stay in the list while isSuccessful ends false.
                        documentToBeSigned.setDocumentUuid(jsonDocument.getString("UUID"));
                        documentToBeSigned.setDocumentSubject(jsonDocument.getString("title"));
                        // dataBase64 is optional, and an absent or empty value leaves the
                        // document's data unset.
                        if (jsonDocument.has("dataBase64")) {
                            String dataBase64 = jsonDocument.getString("dataBase64");
                            if (dataBase64 != null && !dataBase64.isEmpty()) {
                                // Base64.DEFAULT accepts input split by line breaks; invalid
                                // characters throw IllegalArgumentException, which escapes this
                                // method.
                                documentToBeSigned.setData(Base64.decode(dataBase64, Base64.DEFAULT));
                            }
                        }
                        // digestBase64 follows the same rules independently, so a document may
                        // carry data, a digest, both or neither.
                        if (jsonDocument.has("digestBase64")) {
                            String digestBase64 = jsonDocument.getString("digestBase64");
                            if (digestBase64 != null && !digestBase64.isEmpty()) {
                                documentToBeSigned.setDigest(Base64.decode(digestBase64, Base64.DEFAULT));
                            }
                        }

                        documentsList.add(documentToBeSigned);
                    }
                }
                // Set only after the whole array has parsed.
                isSuccessful = true;
            } else {
                isSuccessful = false;
                // Known codes map to fixed user-facing texts; 2087 and 2089 share the same text.
                switch (responseCode) {
                    case 1000:
                        messageText = "Sunucu tarafında beklenmeyen bir sorun oluştu. Sorun bildiriniz.";
                        break;

                    case 1001:
                        messageText = "TransactionUUID parametresi sunucuya boş gönderildi. Sorun bildiriniz.";
                        break;

                    case 1002:
                        messageText = "Sertifika bilgisi sunucuya boş gönderildi. Sorun bildiriniz.";
                        break;

                    case 1003:
                        messageText = "Kullanılan sertifika niteliksiz, e-imza için kullanılamaz.";
                        break;

                    case 1004:
                        messageText = "İlgili işleme ait imzalanacak belge bulunamamıştır";
                        break;

                    case 1005:
                        messageText = "İmzalayacak T.C. Kimlik Numarası ile sertifika aynı değildir.";
                        break;

                    case 2087:
                        messageText = "Sertifikanız ESHS tarafından iptal edilmiştir. Sertifikanızı kontrol ettiriniz.";
                        break;

                    case 2088:
                        messageText = "İmza sertifikasının süresi geçmiştir. Sertifikanızı yenileyiniz.";
                        break;

                    case 2089:
                        messageText = "Sertifikanız ESHS tarafından iptal edilmiştir. Sertifikanızı kontrol ettiriniz.";
                        break;

                    case 2151:
                        messageText = "Sertifika üzerindeki imza, altkök sertifikası tarafından üretilmiştir. Sertifikanızı kontrol ettiriniz.";
                        break;

                    case 2090:
                        messageText = "Sertifikaya ait altkök sertifikası bulunamamıştır. Sertifikanızı kontrol ettiriniz.";
                        break;

                    case 2091:
                        messageText = "Sertifika, güvenilir sertifika zincirinde bulunmamaktadır. Sertifikanızı kontrol ettiriniz.";
                        break;

                    case 2150:
                        messageText = "Sertifikanız karalisteye alınmıştır. Sertifikanızı kontrol ettiriniz.";
                        break;

                    // For example, code 3000 with no responseMessage yields a message containing
                    // 3000.
                    default:
                        if (jsonObject.has("responseMessage")) {
                            messageText = jsonObject.getString("responseMessage");
                        } else {
                            messageText = "Sunucu tarafı " + responseCode + " no'lu hatayı üretti";
                        }
                }
            }
        } catch (JSONException e) {
            // Overrides the success flag set before parsing, even though the HTTP status was 200.
            isSuccessful = false;
            messageText = "Gelen veri düzgün JSON formatında değil";
        }
    }


    @Override
    protected void onPostExecute(JSONObject response) {
        // Runs on the main thread; the list is passed on whether or not the call succeeded.
        if (callback != null) {
            callback.processFinish(this.isSuccessful, this.messageText, this.documentsList);
        }
    }
}
