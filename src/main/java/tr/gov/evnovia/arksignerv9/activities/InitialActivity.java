/*
 * Shows the signing certificate stored for a paired Bluetooth card reader, lets the user register
 * or remove it, and moves on to signing once there is work to do. onCreate reads the intent extras
 * and turns a deep link into a SigningJob registered with the shared Connect2SignContext.
 * initRegisteredBLEDevices then reads the "cardReaderSettings" preferences and decodes the
 * certificate; when a job or a document is pending, it scans for the stored reader.
 * configureVisuals sets up the card and the button. When the reader is found, it is handed to the
 * context and the main button's listener is run to open the next activity. The deep link must be
 * parsed before the preferences are read, because both the scan decision and the button state
 * depend on whether a job exists.
 */
package tr.gov.evnovia.arksignerv9.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.obvario.smartcardio.BluetoothSmartCard;
import com.obvario.smartcardio.BluetoothTerminalManager;
import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.aldarex.ext.devices.ACS_BLE_CardReader;
import com.google.android.material.button.MaterialButton;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.smartcardio.TerminalFactory;

import tr.gov.evnovia.R;
import tr.gov.evnovia.arksignerv9.handlers.Connect2SignContext;
import tr.gov.evnovia.arksignerv9.struc.SigningJob;

public class InitialActivity extends AppCompatActivity {

    public static final int REQUEST_ACCESS_COARSE_LOCATION = 2;
    private static final String LOG_TAG = "AldaRex - Init";
    /**
     * Both request codes lead onActivityResult to re-run initRegisteredBLEDevices, after a reader
     * is selected or after Bluetooth is switched on.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_CODE_SELECT_DEVICE = 0;
    private MaterialButton btnImzaTanimla;
    private MaterialButton btnImzaKaldir;
    private TextView txtSubjectCommonName;
    private TextView txtIssuerCommonName;
    private TextView txtSerialNumber;
    private TextView txtDate;
    private LinearLayout linear;
    private CardView cardview;
    /**
     * Set to true whenever a certificate string is stored in preferences, even if it failed to
     * parse; it selects which branch the main button takes.
     */
    private boolean hasArkSign;
    private Dialog dialog;
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothTerminalManager mManager;
    private TerminalFactory mFactory;
    private SmartCardReader signingCardReader;
    private ArkX509Certificate signingCertificate;
    /**
     * Stored peripheral name; scan results are matched against it by exact string equality.
     */
    private String deviceName;
    /**
     * These three values come from the launching intent and are passed on unchanged to
     * ArkSigningActivity.
     */
    private ArrayList<Integer> evrakKeys;
    private String documentListType;
    private boolean hasDocument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "+++++ Viewing InitialActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initial_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        btnImzaTanimla = findViewById(R.id.btnImzaTanimla);
        btnImzaKaldir = findViewById(R.id.btnImzaKaldir);
        linear = findViewById(R.id.linear);
        cardview = findViewById(R.id.cardview);
        txtSerialNumber = findViewById(R.id.txtSerialNumber);
        txtSubjectCommonName = findViewById(R.id.txtSubjectCommonName);
        txtIssuerCommonName = findViewById(R.id.txtIssuerCommonName);
        txtDate = findViewById(R.id.txtDate);

        // These are read before initRegisteredBLEDevices runs, because hasDocument is one of the
        // two conditions that start a scan.
        evrakKeys = getIntent().getIntegerArrayListExtra("evrakkey.list");
        hasDocument = getIntent().getBooleanExtra("has.document", false);
        documentListType = getIntent().getStringExtra("resource.name");

        // Must come before the job check below and before initRegisteredBLEDevices, since both ask
        // the context whether a signing job exists.
        parseIntentParameters();
        if (!Connect2SignContext.getInstance().isThereSigningJob()) {
            // The Up arrow is offered only when no deep-link job is pending.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initRegisteredBLEDevices();


        // Removing the signature restores the empty screen and overwrites every stored reader
        // setting. The next read sees an empty certificate string and treats the reader as not
        // registered, because the code compares against "".
        btnImzaKaldir.setOnClickListener(view -> {

            cardview.setVisibility(View.GONE);
            linear.setVisibility(View.VISIBLE);
            btnImzaTanimla.setEnabled(true);
            btnImzaTanimla.setAlpha(1.0f);
            btnImzaTanimla.setText("İmza Tanımla");
            hasArkSign = false;

            SharedPreferences sharedPreferences = this.getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("peripheralName", "");
            editor.putString("subjectName", "");
            editor.putString("certificateBase64", "");
            editor.putInt("akisPrivateKeyIndex", -1);
            editor.putString("akisCertificateAddressBase64", "");
            editor.apply();
        });


        // This routes three ways: with a document and a certificate it goes to ArkSigningActivity;
        // with only a certificate it goes to SigningDocumentsActivity, without keeping history;
        // with no certificate it opens the reader selector. Its result returns through
        // onActivityResult.
        btnImzaTanimla.setOnClickListener(view -> {
            if (hasDocument && hasArkSign) {
                Intent intent = new Intent(this, ArkSigningActivity.class);
                intent.putIntegerArrayListExtra("evrakkey.list", evrakKeys);
                intent.putExtra("resource.name", documentListType);
                intent.putExtra("has.document", hasDocument);
                startActivity(intent);
                finish();
            } else if (hasArkSign) {
                Intent intent = new Intent(this, SigningDocumentsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                startActivityForResult(
                        new Intent(InitialActivity.this, BLECardReaderSelectorActivity.class),
                        REQUEST_CODE_SELECT_DEVICE);
            }
        });
    }

    /**
     * A disabled button is drawn at half opacity so the state is visible.
     */
    private void setEnabledButton(boolean enabled) {
        btnImzaTanimla.setEnabled(enabled);
        btnImzaTanimla.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * Certificate fields are filled only when parsing succeeded. A stored but unparseable
     * certificate still shows the card, with empty fields. Without a signing job, the button is
     * disabled, because there is nothing to sign.
     */
    private void configureVisuals() {

        SharedPreferences sharedPreferences = this.getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE);
        String certBase64 = sharedPreferences.getString("certificateBase64", "");
        if (certBase64 != null && !certBase64.equals("")) {
            hasArkSign = true;
            cardview.setVisibility(View.VISIBLE);
            linear.setVisibility(View.GONE);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            if (signingCertificate != null) {
                txtSubjectCommonName.setText(signingCertificate.getSubjectDN().getCommonName());
                txtIssuerCommonName.setText(signingCertificate.getIssuerDN().getCommonName());
                txtDate.setText(dateFormat.format(signingCertificate.getNotBefore()) + " - " + dateFormat.format(signingCertificate.getNotAfter()));
                txtSerialNumber.setText(signingCertificate.getSerialNumber().toString());
            }
            if (Connect2SignContext.getInstance().isThereSigningJob()) {
                btnImzaTanimla.setText("Belgeleri İmzala");
                btnImzaTanimla.setEnabled(true);
                btnImzaTanimla.setAlpha(1.0f);
            } else {
                btnImzaTanimla.setText("İmza Tanımla");
                setEnabledButton(false);
            }
        } else {
            cardview.setVisibility(View.GONE);
            linear.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled selector or a refused Bluetooth prompt,
     * leaves the screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_CODE_SELECT_DEVICE || requestCode == REQUEST_ENABLE_BT) && resultCode == RESULT_OK) {
            initRegisteredBLEDevices();
        }
    }

    /**
     * A decode failure is only logged: hasArkSign still becomes true and signingCertificate keeps
     * its previous value. configureVisuals runs in every case, including while a scan is still in
     * progress.
     */
    private void initRegisteredBLEDevices() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE);
        String certBase64 = sharedPreferences.getString("certificateBase64", "");
        deviceName = sharedPreferences.getString("peripheralName", "");
        if (certBase64 != null && !certBase64.equals("")) {
            try {
                signingCertificate = new ArkX509Certificate(Base64.decode(certBase64, Base64.DEFAULT));
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot parse certificate", e);
            }

            hasArkSign = true;
            // The loading dialog is shown before scanning; findRegisteredBLEDevice hides it again
            // if Bluetooth is off.
            if (Connect2SignContext.getInstance().isThereSigningJob() || hasDocument) {
                showLoading();
                findRegisteredBLEDevice();
            }
        }
        configureVisuals();
    }

    /**
     * Only ACTION_VIEW intents carry a job. Every failure returns before registerNewSigningJob, so
     * an incomplete link leaves no job and the screen behaves as a plain launch.
     */
    private void parseIntentParameters() {
        Intent myIntent = getIntent();
        if (myIntent == null) {
            return;
        }
        if (Intent.ACTION_VIEW.equals(myIntent.getAction())) {

            SigningJob signingJob = new SigningJob();

            Uri data = myIntent.getData();
            String dataStr = data.toString();

            // Links without the "sign?" part are rewritten so that query parameters can be read
            if (dataStr.startsWith("icislerieimza://") && !dataStr.startsWith("icislerieimza://sign?")) {
                dataStr = dataStr.replace("icislerieimza://", "icislerieimza://sign?");
                data = Uri.parse(dataStr);
            }

            Log.i(LOG_TAG, "Incoming request: " + data.toString());

            String transactionUuid = data.getQueryParameter("transactionUUID");
            if (transactionUuid == null || transactionUuid.isEmpty()) {
                Log.e(LOG_TAG, "The transactionUUID parameter is not provided");
                Toast.makeText(this, "transactionUUID parametresi tanımlanmamış", Toast.LENGTH_SHORT).show();
                return;
            } else {
                signingJob.setTransactionUuid(transactionUuid);
            }

            // The three URLs arrive Base64-encoded. A missing parameter gives null, getBytes then
            // throws, and the catch reports it with the same message as an empty value.
            String initializeUrlB64 = data.getQueryParameter("initializeUrl");
            String finalizeUrlB64 = data.getQueryParameter("finalizeUrl");
            String callbackUrlB64 = data.getQueryParameter("callbackUrl");

            String initializeUrl;
            try {
                initializeUrl = new String(Base64.decode(initializeUrlB64.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT ));
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot parse initialize URL from query " + dataStr, e);
                Toast.makeText(this, "initializeUrl parametresi tanımlanmamış", Toast.LENGTH_SHORT).show();
                return;
            }
            if (initializeUrl.isEmpty()) {
                Log.e(LOG_TAG, "Cannot parse initialize URL from query " + dataStr);
                Toast.makeText(this, "initializeUrl parametresi tanımlanmamış", Toast.LENGTH_SHORT).show();
                return;
            } else {
                signingJob.setInitializeUrl(initializeUrl);
            }

            String finalizeUrl;
            try {
                finalizeUrl = new String(Base64.decode(finalizeUrlB64.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT ));
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot parse finalizeUrl from query " + dataStr, e);
                Toast.makeText(this, "finalizeUrl parametresi tanımlanmamış", Toast.LENGTH_SHORT).show();
                return;
            }
            if (finalizeUrl.isEmpty()) {
                Log.e(LOG_TAG, "The finalizeUrl parameter is not provided");
                Toast.makeText(this, "finalizeUrl parametresi tanımlanmamış", Toast.LENGTH_SHORT).show();
                return;
            } else {
                signingJob.setFinalizeUrl(finalizeUrl);
            }

            String callbackUrl;
            try {
                callbackUrl = new String(Base64.decode(callbackUrlB64.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT ));
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot parse callbackUrl from query " + dataStr, e);
                Toast.makeText(this, "callbackUrl parametresi tanımlanmamış", Toast.LENGTH_SHORT).show();
                return;
            }
            if (callbackUrl.isEmpty()) {
                Log.e(LOG_TAG, "The callbackUrl parameter is not provided");
                Toast.makeText(this, "callbackUrl parametresi tanımlanmamış", Toast.LENGTH_SHORT).show();
                return;
            } else {
                signingJob.setCallbackUrl(callbackUrl);
            }

            // A link repeated with an already completed UUID is ignored, so the same transaction
            // is not queued twice.
            if (Connect2SignContext.getInstance().isJobCompleted(transactionUuid)) {
                Log.i(LOG_TAG, "The task with transaction UUID " + transactionUuid + " has already been completed");
                return;
            } else {
                Connect2SignContext.getInstance().registerNewSigningJob(signingJob);
            }
        }
    }

    /**
     * Any of the three missing pieces (adapter, terminal manager, terminal factory) closes the
     * activity, since no reader can be reached without them.
     */
    private void findRegisteredBLEDevice() {
        Log.i(LOG_TAG, "Starting scanning BLE devices");
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Cihazınızda Bluetooth desteklenmemektedir.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // With Bluetooth off no reader can be found: the user is asked to turn it on, and the
        // search starts again once it is.
        if (!mBluetoothAdapter.isEnabled()) {
            hideLoading();
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }

        mManager = BluetoothSmartCard.getInstance(this)
                .getManager();

        if (mManager == null) {
            Toast.makeText(this, "Cihazınızda Bluetooth desteklenmemektedir.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mFactory = BluetoothSmartCard.getInstance(this)
                .getFactory();
        if (mFactory == null) {
            Toast.makeText(this, "Cihazınızda Bluetooth desteklenmemektedir.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Reset before every scan, so a scan rerun after onActivityResult can match the reader
        // again.
        isDefined = false;
        // Results are handled on the UI thread. Several matching callbacks may arrive before
        // stopScan takes effect, and isDefined makes sure only the first one creates a reader and
        // continues.
        mManager.startScan(0, terminal -> runOnUiThread(() -> {
            if (terminal.getName().equals(deviceName)) {
                if (isDefined) {
                    return;
                }
                isDefined = true;
                Log.i(LOG_TAG, "Found the card reader with name" + terminal.getName());
                signingCardReader = new ACS_BLE_CardReader(mManager, terminal);
                mManager.stopScan();
                viewCardReaderConnectedAndOpeningSigningActivity();
            }
        }));
    }

    /**
     * Read and written only inside the UI-thread callback and just before the scan starts.
     */
    boolean isDefined;

    /**
     * The reader is stored in the shared context so that the next activity can use it. hasArkSign
     * is already true by the time a scan runs, so the button listener takes one of its first two
     * branches, starts the signing screen and finishes this one. callOnClick runs the listener
     * directly, without a real tap.
     */
    private void viewCardReaderConnectedAndOpeningSigningActivity() {
        Connect2SignContext.getInstance().setSmartCardReader(signingCardReader);
        boolean hasSigningJob = Connect2SignContext.getInstance().isThereSigningJob();
        if (hasDocument || hasSigningJob) {
            btnImzaTanimla.callOnClick();
            btnImzaTanimla.setText("Belgeleri İmzala");
            btnImzaTanimla.setEnabled(true);
            btnImzaTanimla.setAlpha(1.0f);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow closes this screen rather than navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showLoading() {
        // Any existing dialog is dismissed first, so repeated calls never stack two dialogs.
        hideLoading();

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_inital_activity);
        // Back ends the search for a reader that is not in range.
        dialog.setCancelable(true);
        // mManager may still be null if the dialog is cancelled before findRegisteredBLEDevice
        // assigns it, hence the check.
        dialog.setOnCancelListener(d -> {
            if (mManager != null) {
                mManager.stopScan();
            }
        });

        dialog.show();

    }

    /**
     * The dialog reference is kept after dismissing; showLoading replaces it on the next call.
     */
    private void hideLoading() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


}
