/*
 * At application start, loads a native library and copies the crypto parameters and two keys it
 * returns into shared static holders. It then makes sure a persistent random client identifier
 * exists and tags crash reports with that identifier and the device's supported ABIs.
 */
package tr.gov.evnovia

import android.os.Build

import com.google.firebase.crashlytics.FirebaseCrashlytics

import dagger.hilt.android.HiltAndroidApp

import de.adorsys.android.securestoragelibrary.SecurePreferences
import de.adorsys.android.securestoragelibrary.SecureStorageException

import java.util.UUID

import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.AppData

@HiltAndroidApp
class App : Hilt_App() {

    override fun onCreate() {
        super.onCreate()
        // Must run before any of the external functions below; calling them before this fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib")

        // These static fields are set only here, so code that reads them must run after onCreate.
        AESEncyption.salt = salt()
        AESEncyption.iv = iv()
        AESEncyption.iterationCount = iterationCount()
        AESEncyption.keyLength = keyLength()
        AppData.EBEACBBBAEP = keyProd()
        AppData.EBEACBBBAET = keyTest()

        var clientId = SecurePreferences.getStringValue(
            this,
            "v9lasr", ""
        )

        // A null or empty stored value triggers a fresh UUID, which is saved for later launches.
        // If saving fails, the UUID is still used for this process and the error is only recorded,
        // so the next launch generates another one.
        if (clientId.isNullOrEmpty()) {
            AppData.CLIENT_ID = UUID.randomUUID().toString()
            try {
                SecurePreferences.setValue(this, "v9lasr", AppData.CLIENT_ID)
            } catch (e: SecureStorageException) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } else AppData.CLIENT_ID = clientId

        // Each supported ABI gets its own key in system order; for example, two ABIs yield
        // "CLIENT_INFO 0" and "CLIENT_INFO 1".
        var i = 0
        try {
            for (s in Build.SUPPORTED_ABIS) {
                FirebaseCrashlytics.getInstance().setCustomKey("CLIENT_INFO $i", s)
                i++
            }
        } catch (e: Exception) {
        }
        FirebaseCrashlytics.getInstance().setCustomKey("CLIENT_ID", AppData.CLIENT_ID)
    }

    /**
     * Implemented in the native library loaded in onCreate and resolved through JNI.
     */
    private external fun salt(): String
    private external fun iv(): String
    private external fun keyProd(): String
    private external fun keyTest(): String
    private external fun iterationCount(): Int
    private external fun keyLength(): Int
}
