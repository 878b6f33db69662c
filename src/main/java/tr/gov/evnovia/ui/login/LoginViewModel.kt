/*
 * Runs the sign-in flow: it reads saved credentials, does a Curve25519 key exchange with the
 * server, sets the shared secret as the AES key, sends the encrypted login and copies the
 * decrypted user data into AppData. Each network call runs on the io scheduler and reports back on
 * the main thread through the loading, result and appError LiveData from BaseViewModel. The
 * no-argument login() depends on checkUser() or an earlier login(email, password) call having
 * filled the credential fields. When the server marks the user as a test user, the flow switches
 * AppData.API_URL and starts the key exchange again. Version checking is a separate call that
 * publishes to hasVersionUpdate.
 */
package tr.gov.evnovia.ui.login

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.adorsys.android.securestoragelibrary.SecurePreferences
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import org.whispersystems.curve25519.Curve25519
import org.whispersystems.curve25519.Curve25519KeyPair
import tr.gov.evnovia.R
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.BaseRequest
import tr.gov.evnovia.api.request.KeyExchangeRequest
import tr.gov.evnovia.api.request.LoginObject
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.KeyExchangeResponse
import tr.gov.evnovia.api.response.login.LoginResponse
import tr.gov.evnovia.api.response.version.Version
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.VersionUpdate
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.encryptParamObject
import tr.gov.evnovia.util.encryptUserCredentialObject

class LoginViewModel @Inject constructor(
    private val apiClient: ApiClient,
    private val context: Context,
    private val editor: SharedPreferences.Editor
) : BaseViewModel() {

    /**
     * Kept as fields because loginRequest() reads them only after the asynchronous key exchange
     * has finished, and a test-user retry reads them again.
     */
    private lateinit var email:String
    private lateinit var password:String

    val hasVersionUpdate = MutableLiveData<VersionUpdate>()
    val hasUserLiveData = MutableLiveData<Pair<String, String>>()

    /**
     * Reads both values from SecurePreferences with empty-string defaults, stores them in the
     * fields used by login(), and publishes them as one pair on hasUserLiveData.
     */
    fun checkUser(){
        email = SecurePreferences.getStringValue(context, "c7ebc", "")!!
        password = SecurePreferences.getStringValue(context, "dcc3b5", "")!!
        hasUserLiveData.value = Pair(email, password)
    }

    /**
     * Needs checkUser() or login(email, password) to have run first; otherwise reading the
     * lateinit fields throws UninitializedPropertyAccessException.
     */
    fun login(){
        login(email, password)
    }

    /**
     * Turns on loading and stores the credentials before any network work, so the later
     * asynchronous steps and a test-user retry can use them.
     */
    fun login(email:String, password :String){
        loading.value = true
        this.email = email
        this.password = password
        AppData.EMAIL = email
        encyption()
    }

    /**
     * Makes a new key pair on each attempt and sends only the public key, Base64 with NO_WRAP so
     * it has no line breaks. The private key stays in this closure and is passed to saveAndLogin
     * only after the server replies.
     */
    private fun encyption() {

        val keyPair = Curve25519.getInstance("best").generateKeyPair()

        val observable = apiClient.keyExchangeForEvnoViaMobile(BaseRequest().apply {
            paramObject = KeyExchangeRequest(Base64.encodeToString(keyPair.publicKey, Base64.NO_WRAP))
        })

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<BaseResponse<KeyExchangeResponse>> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e
                    }

                    override fun onSuccess(t: BaseResponse<KeyExchangeResponse>) {

                        // Only code 200 continues. Any other code sends the server description
                        // through addServerError and turns loading off.
                        when(t.resultCode){
                            200 -> {

                                // A 200 reply with no result object or no server key cannot
                                // produce a shared secret, so it is reported as the default error.
                                if(t.resultObject == null) {
                                    result.value = Pair(false, context.getString(R.string.default_error))
                                    return
                                }

                                if (t.resultObject.serverPublicKey.isNullOrEmpty()) {
                                    result.value = Pair(false, context.getString(R.string.default_error))
                                    return
                                }

                                saveAndLogin(keyPair, t.resultObject)
                            }
                            else -> {
                                result.value = Pair(false, addServerError(t.resultDescription))
                                loading.value = false
                            }
                        }
                    }
                })
    }

    /**
     * Combines the server's Base64-decoded public key with the local private key to get the shared
     * agreement. The secret is set on AESEncyption before loginRequest() is called, and that order
     * must be kept.
     */
    private fun saveAndLogin(keyPair: Curve25519KeyPair, resultObject: KeyExchangeResponse) {

        val curve25519 = Curve25519.getInstance("best")

        val sharedSecret = curve25519.calculateAgreement(
                Base64.decode(resultObject.serverPublicKey.toByteArray(Charsets.UTF_8), Base64.NO_WRAP),
                keyPair.privateKey
        )

        // A Curve25519 agreement is 32 bytes, so this string is 44 Base64 characters long, ending
        // in one '=' of padding.
        val base64 = Base64.encodeToString(sharedSecret, Base64.NO_WRAP)

        AESEncyption.secretKey = base64

        loginRequest()
    }

    private fun loginRequest(){
        // The credentials go through encryptParamObject before they are sent.
        val observable = apiClient.login(encryptParamObject(LoginObject(email, password)))

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<BaseResponse<Any>> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e
                    }

                    override fun onSuccess(t: BaseResponse<Any>) {
                        when(t.resultCode){
                            200 -> {
                                // On success the payload is in resultObjectEnc. It is decrypted
                                // with AESEncyption and then parsed into LoginResponse with Gson,
                                // using a TypeToken for the type.
                                val loginResponse = Gson().fromJson<LoginResponse>(
                                    AESEncyption.decrypt(t.resultObjectEnc)
                                , object : TypeToken<LoginResponse>(){}.type
                                )

                                // Once switched, the test service's own answer for the test
                                // user signs in below instead of switching again.
                                if (loginResponse.isTestUser && !AppData.IS_TEST_USER){
                                    AppData.IS_TEST_USER = loginResponse.isTestUser

                                    // Test users are switched to the test API and go through key exchange again
                                    AppData.API_URL = AppData.API_TEST_URL

                                    // Starts a new key exchange against the test URL with the same
                                    // stored email and password. Loading stays on, because it is
                                    // turned off only by the next response.
                                    encyption()
                                }else if (loginResponse.userCredential == null){
                                    // The server accepted the login but sent no credential object,
                                    // so nothing is stored and a fixed message is shown.
                                    result.value = Pair(false, context.getString(R.string.kullanici_bilgileri_alinamadi))
                                    loading.value = false
                                }else {
                                    val userCredential = loginResponse.userCredential
                                    val crashlytics: FirebaseCrashlytics =
                                        FirebaseCrashlytics.getInstance()
                                    // commit() writes at once on the main thread, so the encrypted
                                    // credential is saved before result is published below.
                                    editor.putString(AppData.S_USER, encryptUserCredentialObject(userCredential))
                                        .commit()

                                    AppData.MAX_LIST_SELECT_SIZE =
                                        loginResponse.maxListSizeOfDocumentsThatCanBeSigned

                                    // These two keys are assigned on every successful login. The
                                    // optional fields below are written only when they are
                                    // non-null.
                                    AppData.KISI_KEY = userCredential.kisiKey
                                    AppData.KULLANICI_KEY = userCredential.kullaniciKey
                                    crashlytics.setCustomKey(
                                        "KULLANICI_KEY",
                                        AppData.KULLANICI_KEY
                                    )
                                    AppData.NOTIFICATION_TYPES =
                                        userCredential.personalPushNotificationTypes

                                    // Each run block runs only when its value is non-null. A null
                                    // value leaves whatever AppData already held, for example from
                                    // an earlier login.
                                    userCredential.tcKimlikNo?.run {
                                        AppData.TC_NO = this
                                    }
                                    userCredential.adiSoyadi?.run {
                                        AppData.USER_ADI = this
                                        // Crashlytics custom keys are added to later crash
                                        // reports, so they help tie a crash to this user.
                                        crashlytics.setCustomKey(
                                            "USER_ADI",
                                            AppData.USER_ADI
                                        )
                                    }
                                    userCredential.unvanAdi?.run {
                                        AppData.USER_UNVAN = this
                                    }
                                    userCredential.kullaniciAdi?.run {
                                        AppData.USER_KULLANICI_ADI = this
                                        crashlytics.setCustomKey(
                                            "USER_KULLANICI_ADI",
                                            AppData.USER_KULLANICI_ADI
                                        )
                                    }
                                    userCredential.gsmNo?.run {
                                        AppData.GSM_NO = this
                                    }
                                    loginResponse.userCredential.bagliBirim.birimAdi?.run {
                                        AppData.USER_BIRIM_ADI = this
                                        crashlytics.setCustomKey("USER_BIRIM_ADI", this)
                                    }
                                    // A successful result carries the whole LoginResponse, not
                                    // just true.
                                    result.value = Pair(true, loginResponse)
                                }
                            }
                            else -> {
                                result.value = Pair(false, addServerError(t.resultDescription))
                                loading.value = false
                            }
                        }
                    }

                })
    }

    /**
     * Asks the server for the current and minimum Android version numbers and turns them into one
     * VersionUpdate value.
     */
    fun getMobileAppVersionInfo() {
        loading.value = true

        apiClient.getMobileAppVersionInfo().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: SingleObserver<BaseResponse<Version>> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onSuccess(t: BaseResponse<Version>) {
                    when (t.resultCode) {
                        200 -> {
                            try {
                                // Loading is turned off before parsing. If parsing fails, the
                                // catch below posts nothing, and loading stays off.
                                loading.value = false

                                // Both values are parsed with toInt(). A value that is not a
                                // number throws NumberFormatException, which the catch block
                                // ignores.
                                val androidCurrentVersion =
                                    t.resultObject.androidCurrentVersion.toInt()
                                val androidMinVersion = t.resultObject.androidMinVersion.toInt()

                                // The minimum version is checked first. For example, min 61 gives
                                // FORCE whatever the current value is; min 55 with current 62
                                // gives DO_NOT_FORCE; min 55 with current 60 gives DO_NOTHING,
                                // because both checks are strict.
                                if (androidMinVersion > 60){
                                    hasVersionUpdate.value = VersionUpdate.FORCE
                                }else if (androidCurrentVersion > 60){
                                    hasVersionUpdate.value = VersionUpdate.DO_NOT_FORCE
                                }else{
                                    hasVersionUpdate.value = VersionUpdate.DO_NOTHING
                                }
                            }catch (_: Exception){

                            }
                        }
                        else -> {
                            // A non-200 code shows the server description and sets no version
                            // flag.
                            result.value = Pair(false, addServerError(t.resultDescription))
                            loading.value = false
                        }
                    }
                }

                // A network or parsing failure turns loading off and sends the throwable to
                // appError.
                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }
}
