/*
 * Runs a gated start-up before any reader can be listed: Bluetooth must exist and be on (the user
 * is asked to enable it if not), then coarse location must be granted, and only then does
 * startScan run. Two scanners report readers into addDevice, which adds a name to the shared list
 * only once. A tap is locked by isSelected, stops both scans, and is routed by which map holds the
 * tapped name. Both routes end in onCertificatesRead, which either stores the result and closes
 * the screen, or calls showFailure so another reader can be tapped. onDestroy stops any scan and
 * drops any ACS connection left open.
 */
package tr.gov.evnovia.arksignerv9.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldarex.c2sio.scanner.AldaRexC2SReaderScanListener;
import com.aldarex.c2sio.scanner.AldaRexC2SReaderScanner;
import com.aldarex.c2sio.signer.AldaRexC2SReaderSigner;
import com.aldarex.c2sio.signer.AldaRexC2SReaderSignerListener;
import com.aldarex.c2sio.structs.C2SReader;
import com.aldarex.ext.devices.ACS_BLE_CardReader;
import com.obvario.smartcardio.BluetoothSmartCard;
import com.obvario.smartcardio.BluetoothTerminalManager;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.exceptions.AldaRexException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardTerminal;

import tr.gov.evnovia.R;
import tr.gov.evnovia.arksignerv9.tasks.RetrieveCertificatesTask;

/**
 * Lists the BLE card readers found nearby (ACS readers through the smartcardio manager, "C2S-"
 * readers through the C2S scanner). The reader the user picks has the certificates of its card
 * read; its name and the card's first qualified certificate are stored in "cardReaderSettings",
 * where InitialActivity and ArkSigningActivity look for them, and the screen ends with RESULT_OK.
 */
public class BLECardReaderSelectorActivity extends AppCompatActivity implements DeviceSelectorAdapter.DeviceSelectorListener {
    private static final String LOG_TAG = "AldaRex - BLESelector";

    private RecyclerView recyclerView;
    private TextView txtInfo;
    private ProgressBar progressBar;

    /**
     * Backs the adapter, so the order of rows is the order in which names were found. Both
     * scanners append to it through addDevice.
     */
    private final List<String> deviceNames = new ArrayList<>();
    /**
     * acsTerminals and c2sReaders are keyed by device name. onDeviceSelected checks acsTerminals
     * first, so a name that both scanners reported is handled as an ACS terminal.
     */
    private final Map<String, CardTerminal> acsTerminals = new HashMap<>();
    private final Map<String, C2SReader> c2sReaders = new HashMap<>();

    /**
     * Stays null when BluetoothSmartCard gives no manager. Every use below checks for null first.
     */
    private BluetoothTerminalManager mManager;
    private AldaRexC2SReaderScanner c2sScanner;
    private ACS_BLE_CardReader acsCardReader;
    /**
     * True from a tap until showFailure runs. While true it blocks further taps and stops
     * addDevice from overwriting the status text.
     */
    private boolean isSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_card_reader_selector);

        recyclerView = findViewById(R.id.recyclerView);
        txtInfo = findViewById(R.id.txtInfo);
        progressBar = findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DeviceSelectorAdapter(deviceNames, this));

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager and a missing adapter lead to the same outcome: a toast, then
        // the screen closes.
        BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Cihazınızda Bluetooth desteklenmemektedir.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (bluetoothAdapter.isEnabled()) {
            checkPermissionAndScan();
        } else {
            // The scan then waits for onActivityResult. Nothing else in onCreate runs after this
            // request.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), InitialActivity.REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored. If the user refuses to turn Bluetooth
        // on, the screen closes.
        if (requestCode == InitialActivity.REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                checkPermissionAndScan();
            } else {
                finish();
            }
        }
    }

    private void checkPermissionAndScan() {
        // Scanning starts at once only when the permission is already granted. Otherwise it waits
        // for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    InitialActivity.REQUEST_ACCESS_COARSE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == InitialActivity.REQUEST_ACCESS_COARSE_LOCATION) {
            // An empty grantResults counts as a refusal. The screen then stays open, showing the
            // message, and no scan runs.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                showInfo("Kart okuyucuları aramak için konum izni gereklidir.");
            }
        }
    }

    private void startScan() {
        Log.i(LOG_TAG, "Starting scanning BLE card readers");
        txtInfo.setText("Kart okuyucular aranıyor…");
        progressBar.setVisibility(View.VISIBLE);

        mManager = BluetoothSmartCard.getInstance(this).getManager();
        if (mManager != null) {
            // The terminal callback is run on the UI thread before it touches acsTerminals and the
            // list that the adapter reads.
            mManager.startScan(0, terminal -> runOnUiThread(() -> {
                if (!acsTerminals.containsKey(terminal.getName())) {
                    acsTerminals.put(terminal.getName(), terminal);
                    addDevice(terminal.getName());
                }
            }));
        }

        // The C2S scan runs alongside the ACS scan. A new scanner object is created on every call
        // to startScan.
        c2sScanner = new AldaRexC2SReaderScanner(this);
        c2sScanner.setListener(new AldaRexC2SReaderScanListener() {
            @Override
            public void onDeviceFound(C2SReader reader) {
                if (!c2sReaders.containsKey(reader.getDeviceName())) {
                    c2sReaders.put(reader.getDeviceName(), reader);
                    addDevice(reader.getDeviceName());
                }
            }

            @Override
            public void onScanTimeout() {
            }

            @Override
            public void onScanFailed(int statusCode) {
                Log.e(LOG_TAG, "C2S scan failed with code " + statusCode);
            }
        });
        c2sScanner.startScan();
    }

    private void addDevice(String deviceName) {
        // Duplicate names are dropped across both scanners. For example, if both report the same
        // name, only one row appears.
        if (deviceNames.contains(deviceName)) {
            return;
        }
        deviceNames.add(deviceName);
        // The name was just appended, so the new row's position is size minus 1.
        recyclerView.getAdapter().notifyItemInserted(deviceNames.size() - 1);
        if (!isSelected) {
            txtInfo.setText("Kullanmak istediğiniz kart okuyucuyu seçiniz.");
        }
    }

    @Override
    public void onDeviceSelected(String deviceName, int position) {
        if (isSelected) {
            return;
        }
        isSelected = true;
        // Both scans stop before the card is read, so no rows are added while a reader is in use.
        stopScan();
        txtInfo.setText(getString(R.string.aldarex_checking_certificater));

        CardTerminal terminal = acsTerminals.get(deviceName);
        if (terminal != null) {
            // Kept in a field so that showFailure and onDestroy can disconnect it later.
            acsCardReader = new ACS_BLE_CardReader(mManager, terminal);
            // The task calls back into onCertificatesRead, passing along the name that was tapped.
            new RetrieveCertificatesTask((isSuccessful, messageText, certificateList) ->
                    onCertificatesRead(deviceName, isSuccessful, messageText, certificateList))
                    .execute(acsCardReader);
            return;
        }

        // Reached only when the name is not in acsTerminals, so the name is looked up in
        // c2sReaders.
        AldaRexC2SReaderSigner c2sReaderSigner = new AldaRexC2SReaderSigner(this);
        // 30 * 1000 = 30000 ms, which gives the certificate listing 30 seconds.
        c2sReaderSigner.setTimeoutDurationMs(30 * 1000);
        c2sReaderSigner.setListener(new AldaRexC2SReaderSignerListener() {
            @Override
            public void onListCertificateFailed(int statusCode) {
                // Each listing result is posted to the UI thread because onCertificatesRead
                // updates views. A failure message ends with the status code.
                runOnUiThread(() -> onCertificatesRead(deviceName, false,
                        getString(R.string.cihaz_baglantisi_koptu) + " C2S " + statusCode, null));
            }

            @Override
            public void onListCertificateTimeout() {
                runOnUiThread(() -> onCertificatesRead(deviceName, false,
                        getString(R.string.cihaz_baglantisi_koptu) + " C2S Zaman Aşımı", null));
            }

            @Override
            public void onCertificateReadSuccessfully(List<ArkX509Certificate> certificates) {
                runOnUiThread(() -> onCertificatesRead(deviceName, true, "", certificates));
            }

            // These signing callbacks are left empty because this screen only lists certificates
            // and never signs.
            @Override
            public void onSignFailed(int statusCode) {
            }

            @Override
            public void onSignTimeout() {
            }

            @Override
            public void onSignSuccessfully(String base64SignedData) {
            }
        });
        try {
            c2sReaderSigner.listCertificate(c2sReaders.get(deviceName));
        } catch (AldaRexException e) {
            // A throwing listCertificate is reported right here, on the calling thread, with the
            // connection-lost message.
            onCertificatesRead(deviceName, false, getString(R.string.cihaz_baglantisi_koptu), null);
        }
    }

    private void onCertificatesRead(String deviceName, boolean isSuccessful, String messageText, List<ArkX509Certificate> certificates) {
        // A result that arrives while the screen is finishing is dropped without touching the
        // views.
        if (isFinishing()) {
            return;
        }
        ArkX509Certificate signingCertificate = null;
        // A success that carries a null list is treated the same as a lost connection.
        if (isSuccessful && certificates == null) {
            messageText = getString(R.string.cihaz_baglantisi_koptu);
        }
        if (isSuccessful && certificates != null) {
            // The first qualified certificate in list order is used. For example, from
            // [unqualified, qualified A, qualified B], A is picked.
            for (ArkX509Certificate certificate : certificates) {
                if (certificate.isQualified()) {
                    signingCertificate = certificate;
                    break;
                }
            }
            if (signingCertificate == null) {
                messageText = getString(R.string.tanimli_eimza_bulunamadi);
            }
        }

        // Three cases reach this point: a failed read, a null list, or a list with no qualified
        // certificate. Each shows messageText, either as passed in or as replaced above.
        if (signingCertificate == null) {
            Log.e(LOG_TAG, "No certificate read from " + deviceName + ": " + messageText);
            showFailure(messageText);
            return;
        }

        try {
            // The address can be null. In that case an empty string is stored under its key.
            byte[] certificateAddress = signingCertificate.getAkisCertificateAddress();
            // All five keys go into one editor, so an exception before apply leaves the file
            // unchanged. apply updates memory at once and writes to disk in the background.
            SharedPreferences.Editor editor = getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE).edit();
            editor.putString("peripheralName", deviceName);
            editor.putString("subjectName", signingCertificate.getSubjectDN().getCommonName());
            editor.putString("certificateBase64", Base64.encodeToString(signingCertificate.getEncoded(), Base64.NO_WRAP));
            editor.putInt("akisPrivateKeyIndex", signingCertificate.getAkisPrivateKeyIndex());
            editor.putString("akisCertificateAddressBase64",
                    certificateAddress == null ? "" : Base64.encodeToString(certificateAddress, Base64.NO_WRAP));
            editor.apply();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot store the certificate", e);
            showFailure(getString(R.string.aldarex_exception));
            return;
        }

        Log.i(LOG_TAG, "Stored the certificate of " + deviceName);
        // RESULT_OK tells the screen that started this one that a reader and certificate were
        // stored.
        setResult(RESULT_OK);
        finish();
    }

    private void showFailure(String message) {
        // Only an ACS reader holds a connection here. The C2S route keeps nothing to release.
        disconnectACSReader();
        isSelected = false;
        // A new adapter clears the spinner of the row that was tapped, so another reader can be
        // chosen.
        recyclerView.setAdapter(new DeviceSelectorAdapter(deviceNames, this));
        // Also hides the progress bar, so the screen waits for the next tap.
        showInfo(message);
    }

    private void showInfo(String message) {
        txtInfo.setText(message);
        progressBar.setVisibility(View.GONE);
    }

    private void stopScan() {
        // Each scanner is checked for null because stopScan can run before startScan ever did. For
        // example, onDestroy runs after the user refused Bluetooth.
        if (mManager != null) {
            mManager.stopScan();
        }
        if (c2sScanner != null) {
            c2sScanner.stopScan();
        }
    }

    private void disconnectACSReader() {
        if (acsCardReader == null) {
            return;
        }
        try {
            // A failed disconnect is only logged, and the reference is cleared anyway.
            acsCardReader.disconnectBLE();
        } catch (AldaRexException e) {
            Log.e(LOG_TAG, "Cannot disconnect the BLE card reader", e);
        }
        acsCardReader = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both scans and drops the connection so neither outlives the screen.
        stopScan();
        disconnectACSReader();
    }
}
