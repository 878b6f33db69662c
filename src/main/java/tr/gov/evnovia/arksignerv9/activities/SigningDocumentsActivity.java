/*
 * Runs one signing job taken from the shared Connect2SignContext. It loads the stored certificate
 * from preferences and asks the server for the documents through InitializeUrlTask. After a PIN is
 * confirmed, it signs each document in turn on the smart card through SignPkcs1Task, then posts
 * each signature through FinalizeUrlTask and opens the job's callback URL. Each step starts the
 * next one from its task's response callback. The Cancel button and these chains share the isBusy
 * and cancelJob flags: while busy, Cancel only raises the flag, and the chain acts on it at its
 * next check.
 */
package tr.gov.evnovia.arksignerv9.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.devices.AndroidSigningDevice;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.utils.OctetString;
import com.aldarex.ext.devices.ACS_BLE_CardReader;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import tr.gov.evnovia.R;
import tr.gov.evnovia.arksignerv9.handlers.Connect2SignContext;
import tr.gov.evnovia.arksignerv9.struc.DocumentToBeSigned;
import tr.gov.evnovia.arksignerv9.struc.SigningJob;
import tr.gov.evnovia.arksignerv9.tasks.CancelUrlTask;
import tr.gov.evnovia.arksignerv9.tasks.CancelUrlTaskResponse;
import tr.gov.evnovia.arksignerv9.tasks.FinalizeUrlTask;
import tr.gov.evnovia.arksignerv9.tasks.FinalizeUrlTaskResponse;
import tr.gov.evnovia.arksignerv9.tasks.InitializeUrlTask;
import tr.gov.evnovia.arksignerv9.tasks.InitializeUrlTaskResponse;
import tr.gov.evnovia.arksignerv9.tasks.SignPkcs1Task;
import tr.gov.evnovia.arksignerv9.tasks.SignPkcs1TaskResponse;

public class SigningDocumentsActivity extends AppCompatActivity {
    private String LOG_TAG="AldaRex - DS";
    /**
     * Fetched once in onCreate; it supplies the initialize, finalize and callback URLs and the
     * transaction UUID used by every server call.
     */
    private SigningJob job;

    private SmartCardReader smartCardReader;
    /**
     * Set only by retrieveCardReaderInfo from the stored Base64 certificate, so it stays null when
     * none is stored or parsing fails.
     */
    private ArkX509Certificate signingCertificate;

    /**
     * Replaced by the initialize response; signing writes each signature into its element, and
     * sending reads them back in the same order.
     */
    private List<DocumentToBeSigned> documentsList;

    private MaterialButton btnCancel;
    private MaterialButton btnRetry;

    private ProgressBar progressBar;

    private TextView txtStatus;

    private LinearLayout linearInfo;
    private TextView txtSubjectCommonName;

    private TextView txtCount;

    private LinearLayout linearPassword;
    private EditText edtPassword;
    private MaterialButton btnSign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signing_documents_activity);

        // The job and reader are read before any view logic runs, because the download and signing
        // paths use both.
        job = Connect2SignContext.getInstance().retrieveSigningJob();
        smartCardReader = Connect2SignContext.getInstance().getSmartCardReader();

        configureVisuals();

        // This must follow configureVisuals, because it writes to the view fields bound there.
        viewDownloadingDocuments();
    }

    private void configureVisuals(){
        btnCancel = findViewById(R.id.btnCancel);
        btnRetry = findViewById(R.id.btnRetry);
        txtStatus = findViewById(R.id.txtStatus);
        linearInfo = findViewById(R.id.linearInfo);
        txtSubjectCommonName = findViewById(R.id.txtSubjectCommonName);
        txtCount = findViewById(R.id.txtCount);
        linearPassword = findViewById(R.id.linearPassword);
        edtPassword = findViewById(R.id.edtPassword);
        progressBar = findViewById(R.id.progressBar);
        btnSign = findViewById(R.id.btnSign);

        // Retry stays hidden until a failure view shows it and binds its real listener.
        btnRetry.setVisibility(View.INVISIBLE);

        // An empty or null PIN does nothing, so the confirmation dialog appears only when some
        // text has been entered.
        btnSign.setOnClickListener(view -> {
            if(edtPassword.getText()!=null && !edtPassword.getText().toString().isEmpty()){
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SigningDocumentsActivity.this, R.style.LoginThemeAlert);
                builder.setTitle("e-İmzalama");
                builder.setMessage("Seçtiğiniz belgeler e-İmzalama ile imzalanacak. İşlemi onaylıyor musunuz?");
                // The keyboard and password row are hidden before the chain starts, and the PIN is
                // passed as a plain string down to the signing device.
                builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    edtPassword.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);

                    linearPassword.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    performSigningOfTheDocuments(edtPassword.getText().toString());

                    dialog.cancel();
                });
                builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    dialog.cancel();
                });
                builder.show();
            }
        });

        // Enter is handled only on key down and goes through the sign button, so the same empty
        // check and confirmation dialog apply; returning true consumes the event.
        edtPassword.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ) {
                btnSign.callOnClick();
                return true;
            }

            return false;
        });

        btnCancel.setOnClickListener(view -> {
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(SigningDocumentsActivity.this,
                    R.style.LoginThemeAlert);
            alertDialogBuilder.setTitle("e-İmzalama");
            alertDialogBuilder.setMessage("İptal etmek istediğinize emin misiniz?");
            alertDialogBuilder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                txtStatus.setText("İmzalama işlemi iptal ediliyor");
                try {
                    dialog.dismiss();

                    // While a chain is running, cancelling is deferred: the flag is checked at the
                    // start of each signing step and before sending begins. Otherwise the server
                    // cancel flow runs at once.
                    if(isBusy){
                        cancelJob = true;
                    }
                    else {
                        viewCancelledSigningDocumentsFallback();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Cannot register selected smartcard reader", e);
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());
            alertDialogBuilder.show();
        });

        // This listener only updates the views; viewInitializeSigningFailed and
        // viewFinalizeSigningFailed replace it with listeners that restart work.
        btnRetry.setOnClickListener(view -> {
            linearInfo.setVisibility(View.GONE);
            txtStatus.setText("Yeniden deneniyor");
            progressBar.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Leaves with RESULT_CANCELED and an empty intent, without calling the server cancel URL; only
     * the failure views bind Cancel to this.
     */
    private void onBtnQuitSigningClicked(){
        Intent data = new Intent();
        setResult(Activity.RESULT_CANCELED ,data);
        finish();
    }

    /**
     * Retrying re-reads the stored certificate and requests the document list again from the
     * start.
     */
    private void onBtnRetryDownloadingClicked(){
        findViewById(R.id.btnRetry).setVisibility(View.INVISIBLE);
        viewDownloadingDocuments();
    }

    private void viewDownloadingDocuments(){
        txtStatus.setText("Belgeler indiriliyor");

        // The certificate must be loaded first, because retrieveDocumentsToBeSigned hex-encodes it
        // into the initialize request.
        retrieveCardReaderInfo();
        // If the context holds no signing job, no request is made and the screen stays on the
        // status text.
        if(Connect2SignContext.getInstance().isThereSigningJob())
            retrieveDocumentsToBeSigned();
    }

    /**
     * Clearing isBusy here means a Cancel before the PIN is confirmed runs the cancel flow
     * immediately instead of waiting for a step boundary.
     */
    private void viewReadyToSignDocuments(){
        txtCount.setText(documentsList.size() + " adet imzalanacak veri bulunmaktadır");
        txtCount.setText("Seçtiğiniz " + documentsList.size() + " adet imzalanacak veri bulunmaktadır");
        linearInfo.setVisibility(View.VISIBLE);

        linearPassword.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        isBusy = false;
    }

    /**
     * The flag is reset first, so a later chain is not stopped by a cancel that has already been
     * handled.
     */
    private void viewCancelledSigningDocumentsFallback(){
        cancelJob = false;
        progressBar.setVisibility(View.VISIBLE);

        try {
            // Only BLE readers are disconnected; a failure is logged and the cancel flow still
            // continues.
            if(smartCardReader instanceof ACS_BLE_CardReader){
                ((ACS_BLE_CardReader) smartCardReader).disconnectBLE();
            }
        } catch (AldaRexException e) {
            Log.e(LOG_TAG, "Cannot disconnect the BLE card reader", e);
        }

        // The result is ignored: success or failure, the app leaves through the callback URL. The
        // URL is read before the job is marked completed.
        CancelUrlTaskResponse taskResponse = (isSuccessful, taskErrorMsg) -> {
            String urlToBeCalled = job.getCallbackUrl();
            Connect2SignContext.getInstance().signingJobCompleted();

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToBeCalled));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Eğer URL HTTP veya HTTPS protokollerine uyuyorsa doğrudan Chrome'u kullan
            if (urlToBeCalled.startsWith("http://") || urlToBeCalled.startsWith("https://")) {
                browserIntent.setPackage("com.android.chrome"); // Chrome'u özel olarak kullanıyoruz
            }

            try {
                // If nothing resolves the intent, the user returns to InitialActivity with
                // CLEAR_TOP. If starting throws, the pinned package is dropped and any browser is
                // tried.
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else {
                    // Chrome yüklü değilse kullanıcıyı yönlendir
                    Log.e(LOG_TAG, "Cannot open the provided callback url " + urlToBeCalled);
                    startActivity(new Intent(getApplicationContext(), InitialActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            } catch (Exception e) {
                try {
                    browserIntent.setPackage(null); // Varsayılan tarayıcıyı kullanmaya çalışıyoruz
                    if (browserIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(browserIntent);
                    }
                } catch (Exception e1) {
                    Log.e(LOG_TAG, "Cannot open the provided callback url", e1);
                    startActivity(new Intent(getApplicationContext(), InitialActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
        };

        // The cancel request goes to the finalize URL with only the transaction UUID.
        CancelUrlTask task = new CancelUrlTask(taskResponse, job.getFinalizeUrl(), job.getTransactionUuid());
        task.execute();
    }

    /**
     * Ends a fully sent job: it disconnects a BLE reader, marks the job completed, schedules the
     * callback and finishes this activity straight away.
     */
    private void viewSigningCompletedSuccessfully(){
        try {
            if(smartCardReader instanceof ACS_BLE_CardReader){
                ((ACS_BLE_CardReader) smartCardReader).disconnectBLE();
            }
        } catch (AldaRexException e) {
            Log.e(LOG_TAG, "Cannot disconnect the BLE card reader", e);
        }

        progressBar.setVisibility(View.INVISIBLE);
        txtStatus.setText("Bütün belgeler başarı ile imzalanmıştır. Otomatik olarak yönlendirileceksiniz.");

        Log.i(LOG_TAG, "Calling callback url "+job.getCallbackUrl());
        // The job object is fetched from the context again here, because openCallBackUrl is about
        // to mark it completed in the context.
        Connect2SignContext.getInstance().retrieveSigningJob().setCompleted(true);
        openCallBackUrl();
        finish();
    }

    private void openCallBackUrl() {
        // The URL is captured before signingJobCompleted runs, and the delayed lambda uses this
        // copy.
        String urlToBeCalled = Connect2SignContext.getInstance().retrieveSigningJob().getCallbackUrl();
        Connect2SignContext.getInstance().signingJobCompleted();

        // The launch runs 1000 ms later, after finish() has already been called.
        // FLAG_ACTIVITY_NEW_TASK lets the browser start from a finishing activity.
        new Handler().postDelayed(() -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToBeCalled));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // If the URL matches http or https we try to open it via Chrome
            if (urlToBeCalled.startsWith("http://") || urlToBeCalled.startsWith("https://")) {
                 browserIntent.setPackage("com.android.chrome");
            }

            try {
                // A null resolve goes to the home screen with CLEAR_TOP; an exception instead
                // retries with no pinned package.
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else {
                    Log.e(LOG_TAG, "Cannot open the provided callback url "+urlToBeCalled);
                    Intent redirectToHomescreen = new Intent(getApplicationContext(), InitialActivity.class);
                    redirectToHomescreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(redirectToHomescreen);
                }
            }
            catch (Exception e){
                try {
                    // in case of chrome not installed, we try to use fallback browsers
                    browserIntent.setPackage(null);
                    if (browserIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(browserIntent);
                    }
                }
                catch (Exception e1){
                    Log.e(LOG_TAG, "Cannot open the provided callback url", e1);

                    Intent redirectToHomescreen = new Intent(getApplicationContext(), InitialActivity.class);
                    redirectToHomescreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(redirectToHomescreen);
                }
            }
        }, 1000);
    }

    /**
     * Failure before signing: Retry reruns the whole download path, and Cancel is rebound to quit
     * without calling the cancel URL.
     */
    private void viewInitializeSigningFailed(String errorString){
        Log.e(LOG_TAG, "The data cannot be received from server");
        txtStatus.setText(getString(R.string.cannotInitializeSigning) + "\n\n" + errorString);
        progressBar.setVisibility(View.INVISIBLE);

        btnRetry.setVisibility(View.VISIBLE);
        btnRetry.setEnabled(true);
        btnRetry.setOnClickListener(view -> onBtnRetryDownloadingClicked());

        btnCancel.setOnClickListener(view -> onBtnQuitSigningClicked());
    }

    /**
     * No retry is offered after a card failure; the user can only quit, and signatures already
     * made are not sent.
     */
    private void viewSignWithSmartCardFailed(String errorString){
        txtStatus.setText(getString(R.string.cannotSignWithSmartCard) + "\n\n" + errorString);
        progressBar.setVisibility(View.INVISIBLE);

        btnCancel.setOnClickListener(view -> onBtnQuitSigningClicked());
    }

    /**
     * The failed index is captured for Retry; for example, a failure at index 2 of 5 resends
     * indexes 2, 3 and 4.
     */
    private void viewFinalizeSigningFailed(String errorString, int currentIndex, int listSize){
        txtStatus.setText(getString(R.string.cannotFinalizeSigning) + "\n\n" + errorString);
        progressBar.setVisibility(View.INVISIBLE);
        btnRetry.setVisibility(View.VISIBLE);
        // Retry sends the failed signature and the ones after it again.
        btnRetry.setOnClickListener(view -> {
            btnRetry.setVisibility(View.INVISIBLE);
            isBusy = true;
            sendSignaturesRecursiveFunction(currentIndex, listSize);
        });
        // Nothing runs now, so Cancel runs the cancel flow at once.
        isBusy = false;
    }

    /**
     * Raised by Cancel while busy. It is reset at the start of each chain and in the cancel flow,
     * so only a cancel made during the current chain stops it.
     */
    private boolean cancelJob = false;
    /**
     * True from the download request until the ready view, and again from PIN confirmation until
     * completion or a finalize failure. Cancel reads it to choose between deferring and cancelling
     * at once.
     */
    private boolean isBusy = false;

    private void retrieveDocumentsToBeSigned(){
        cancelJob = false;
        isBusy = true;

        txtStatus.setText(getString(R.string.aldarex_connecting_to_server));
        progressBar.setVisibility(View.VISIBLE);

        InitializeUrlTaskResponse initializeUrlTaskResponse = (isSuccessful, taskErrorMsg, documentsList) -> {
            progressBar.setVisibility(View.INVISIBLE);

            // A null or empty list counts as failure and shows the task's error message with
            // Retry.
            if(isSuccessful && documentsList != null && documentsList.size()>0){
                SigningDocumentsActivity.this.documentsList = documentsList;
                viewReadyToSignDocuments();
                Log.i(LOG_TAG, "The data is received from server successfully. Enabling signing of the document");
            }
            else{
                viewInitializeSigningFailed(taskErrorMsg);
            }
        };

        // The DER certificate is hex-encoded with spaces removed. If encoding fails, a toast is
        // shown and the request is still sent with null.
        String certInHex=null;
        try {
            certInHex = OctetString.getHexString(signingCertificate.getEncoded(), "utf-8").replaceAll(" ", "");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot process certificate data", e);
            Toast.makeText(SigningDocumentsActivity.this, "Sertifika okuma hatası", Toast.LENGTH_LONG).show();
        }

        InitializeUrlTask task = new InitializeUrlTask(initializeUrlTaskResponse, job.getInitializeUrl(), job.getTransactionUuid(), certInHex);
        task.execute();
    }

    private void retrieveCardReaderInfo(){
        txtStatus.setText(getString(R.string.aldarex_checking_certificater));

        // These are the same preferences that sendSignaturesToServer writes the key index back to
        // after signing.
        SharedPreferences prefs = getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE);
        String peripheralName = prefs.getString("peripheralName", "");
        String certBase64 = prefs.getString("certificateBase64", "");
        // -1 marks a missing index, and the certificate's own index is left unchanged in that
        // case.
        int akisPrivateKeyIndex = prefs.getInt("akisPrivateKeyIndex", -1);

        // With no stored certificate, signingCertificate keeps its earlier value and the info
        // panel is not shown.
        if(certBase64!=null && !certBase64.equals("")){
            try {
                // The subject name and the key index are applied only if parsing succeeds; a parse
                // failure is logged and the panel stays as it was.
                signingCertificate = new ArkX509Certificate(Base64.decode(certBase64, Base64.DEFAULT));
                linearInfo.setVisibility(View.VISIBLE);
                txtSubjectCommonName.setText(signingCertificate.getSubjectDN().getCommonName());

                if(akisPrivateKeyIndex!=-1) {
                    signingCertificate.setAkisPrivateKeyIndex(akisPrivateKeyIndex);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot parse certificate", e);
            }
        }
    }

    /**
     * The device is built and given the PIN once for the whole chain. If setup throws, the card
     * failure view is shown and nothing is signed.
     */
    private void performSigningOfTheDocuments(String pin){
        cancelJob = false;
        isBusy = true;

        Log.i(LOG_TAG, "Performing signing of the document");
        txtStatus.setText(getString(R.string.aldarex_signing_documents));

        AndroidSigningDevice signingDevice = null;
        try {
            signingDevice = new AndroidSigningDevice(smartCardReader);
            signingDevice.setUserPIN(pin);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot configure the signing device", e);
            Toast.makeText(SigningDocumentsActivity.this, "Kart okuyucu desteklenmemektedir", Toast.LENGTH_SHORT).show();
            viewSignWithSmartCardFailed("Kart okuyucu desteklenmemektedir");
            return;
        }

        // The chain always starts at index 0; listSize is fixed here, so later index checks
        // compare against this count.
        signDocumentRecursiveFunction(signingDevice, 0, documentsList.size());
    }

    /**
     * Handles one index per call. The next call is made from the task's response, not within this
     * frame, so a cancel pressed mid-task is seen before the next document.
     */
    private void signDocumentRecursiveFunction(final AndroidSigningDevice signingDevice, int currentIndex, int listSize){
        if(cancelJob){
            Log.i(LOG_TAG, "Signing documents recursively is cancelled");
            viewCancelledSigningDocumentsFallback();
            return;
        }

        // currentIndex is always below listSize, which was taken from this list's size, so get()
        // stays within range.
        DocumentToBeSigned dataToBeSigned = documentsList.get(currentIndex);
        progressBar.setVisibility(View.VISIBLE);
        Log.i(LOG_TAG, "--> Signing document at index " + currentIndex);
        txtCount.setText(dataToBeSigned.getDocumentSubject() + " imzalanıyor");

        SignPkcs1TaskResponse signResponse = (isSuccessful, taskErrorMsg, encodedSignature) -> {
            if(isSuccessful) {
                dataToBeSigned.setSignature(encodedSignature);
                // With listSize 3, indexes 0, 1 and 2 are signed; after index 2, 3<3 is false, so
                // sending begins.
                if(currentIndex+1<listSize){
                    signDocumentRecursiveFunction(signingDevice, currentIndex+1, listSize);
                }
                else{
                    progressBar.setVisibility(View.INVISIBLE);
                    sendSignaturesToServer();
                }
            }
            else{
                // The first signing failure ends the chain; signatures already stored on earlier
                // items are kept but not sent.
                viewSignWithSmartCardFailed(taskErrorMsg);
            }
        };
        new SignPkcs1Task(signResponse, signingDevice, signingCertificate, dataToBeSigned).execute();
    }

    private void sendSignaturesToServer(){
        if(cancelJob){
            Log.i(LOG_TAG, "Sending signature to server is cancelled");
            viewCancelledSigningDocumentsFallback();
            return;
        }

        // The private key index may change during signing, so it is saved for
        // retrieveCardReaderInfo to restore on the next job.
        SharedPreferences prefs = getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt("akisPrivateKeyIndex", signingCertificate.getAkisPrivateKeyIndex());
        prefEditor.apply();

        sendSignaturesRecursiveFunction( 0, documentsList.size());
    }

    /**
     * Sends one signature per request, in list order. The first failure stops the chain, and later
     * documents are not sent unless Retry sends them from the failed one on.
     */
    private void sendSignaturesRecursiveFunction(int currentIndex, int listSize){
        progressBar.setVisibility(View.VISIBLE);

        FinalizeUrlTaskResponse finalizeResponse = new FinalizeUrlTaskResponse() {
            @Override
            public void processFinish(boolean isSuccessful, String taskErrorMsg) {
                if(isSuccessful){
                    // With listSize 4, a success at index 3 fails 4<4 and shows completion;
                    // earlier indexes send the next one.
                    if(currentIndex+1<listSize){
                        sendSignaturesRecursiveFunction(currentIndex+1, listSize);
                    }
                    else{
                        viewSigningCompletedSuccessfully();
                    }
                }
                else{
                    viewFinalizeSigningFailed(taskErrorMsg, currentIndex, listSize);
                }
            }
        };

        Log.i(LOG_TAG, "### Sending document at index " + currentIndex);
        // Every item reaching here got a signature in the signing chain, since sending starts only
        // after all items have been signed.
        DocumentToBeSigned dataToBeSigned = documentsList.get(currentIndex);
        Log.i(LOG_TAG, "### The signature size: " + dataToBeSigned.getSignature().length);
        // The signature is hex-encoded the same way as the certificate, with spaces removed.
        String signatureHexString = OctetString.getHexString(dataToBeSigned.getSignature(), "utf-8").replaceAll(" ", "");
        Log.i(LOG_TAG, "### The signature hex size: " + signatureHexString.length());

        // Each request carries both the transaction UUID and the document UUID, so the server can
        // match this signature to its document.
        FinalizeUrlTask task = new FinalizeUrlTask(finalizeResponse, job.getFinalizeUrl(), job.getTransactionUuid(), dataToBeSigned.getDocumentUuid(), signatureHexString);
        task.execute();
    }
}
