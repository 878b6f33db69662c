/*
 * Drives a card-based document signing flow. It finds a registered Bluetooth card reader, loads a
 * signing certificate, and asks the server which documents can be signed. It then signs each
 * document's digest on the reader and sends the signatures back. Callers run setVariables, then
 * initializeBLE; a matched ACS-type or C2S reader leads through retrieveCertificatesAndShow to
 * initializeUrlTask, and then the UI calls performSigningOfTheDocuments with the PIN. Signing
 * walks willBeSign in order, collecting successes in finalizeObjectList and failures in errorList,
 * and finalizeUrl merges the server's reply with errorList before publishing it.
 */
package tr.gov.evnovia.arksignerv9.activities

import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.obvario.smartcardio.BluetoothSmartCard
import com.quarivik.aldarex.android.cardReader.SmartCardReader
import com.quarivik.aldarex.android.devices.AndroidSigningDevice
import com.quarivik.aldarex.certs.ArkX509Certificate
import com.quarivik.aldarex.exceptions.AldaRexException
import com.quarivik.aldarex.utils.OctetString
import com.aldarex.c2sio.scanner.AldaRexC2SReaderScanListener
import com.aldarex.c2sio.scanner.AldaRexC2SReaderScanner
import com.aldarex.c2sio.signer.AldaRexC2SReaderSigner
import com.aldarex.c2sio.signer.AldaRexC2SReaderSignerListener
import com.aldarex.c2sio.structs.C2SReader
import com.aldarex.ext.devices.ACS_BLE_CardReader
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch
import javax.inject.Inject
import tr.gov.evnovia.R
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.FinalizeElectronicSign
import tr.gov.evnovia.api.request.FinalizeObject
import tr.gov.evnovia.api.request.InitializeForElectronicSign
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.aldarex.AldaRexFinalizeResponse
import tr.gov.evnovia.api.response.aldarex.AldaRexInitializeResponse
import tr.gov.evnovia.api.response.aldarex.FinalizedObject
import tr.gov.evnovia.api.response.aldarex.InitializedObject
import tr.gov.evnovia.arksignerv9.handlers.Connect2SignContext
import tr.gov.evnovia.arksignerv9.tasks.SignPkcs1Task
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.aldaRexSignedMessage
import tr.gov.evnovia.util.encryptParamObject

/**
 * The context is kept for the life of the view model and serves system services, shared
 * preferences, string resources, scanners and signers.
 */
class AldaRexViewModel @Inject constructor(private val apiClient: ApiClient, var context: Context): BaseViewModel() {

    /**
     * Set either from the shared Connect2SignContext or by a scan match.
     * performSigningOfTheDocuments checks it before c2sCardReader, so when both are set the ACS
     * path is taken.
     */
    private var acsCardReader: SmartCardReader? = null
    /**
     * Created in retrieveC2SCertificate, and signWithC2S dereferences it with !!, so the C2S path
     * needs a certificate listing to have started first.
     */
    private var c2SReaderSigner : AldaRexC2SReaderSigner? = null

    /**
     * Set only by setVariables and read by initializeUrlTask, so setVariables must run before any
     * certificate is found, or the access throws UninitializedPropertyAccessException.
     */
    private lateinit var evrakKeys : ArrayList<Int>

    private val messageLiveData : MutableLiveData<String> = MutableLiveData()
    /**
     * The first list holds documents the server did not initialize (isInitialized false); the
     * second holds those left to sign, the same list as willBeSign.
     */
    private val initializeLiveData : MutableLiveData<Pair<ArrayList<InitializedObject>, ArrayList<InitializedObject>>> = MutableLiveData()
    /**
     * Receives the server's finalized list with the local errorList appended, so one list reports
     * both outcomes.
     */
    private val finalizeLiveData : MutableLiveData< ArrayList<FinalizedObject>> = MutableLiveData()
    private val retrieveCertificatesLiveData : MutableLiveData<String> = MutableLiveData()
    private val signingLiveData : MutableLiveData<String> = MutableLiveData()

    private var c2sCardReader: C2SReader? = null
    /**
     * Set from the first qualified certificate of a C2S chain, and replaced in
     * retrieveCertificatesAndShow by the stored certificate whenever preferences hold one.
     */
    var signingCertificate : ArkX509Certificate? = null


    /**
     * Kept because signWithC2S is re-entered from signer callbacks and must pass the PIN again for
     * each document.
     */
    private var password = ""

    /**
     * Read by the C2S callbacks to tie each success or failure to willBeSign at this position.
     */
    var currentSigningIndex = 0

    /**
     * Assigned only when initialization succeeds, so signing before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var willBeSign : ArrayList<InitializedObject>

    /**
     * Both scans match only a reader whose name equals this value. With no stored peripheralName
     * it stays empty, and only a reader reporting an empty name would match.
     */
    private var deviceName = ""

    /**
     * Successful signatures waiting to be sent by finalizeUrl; cleared at the start of each
     * signing attempt.
     */
    val finalizeObjectList = ArrayList<FinalizeObject>()
    /**
     * Per-document failures, appended to the server's reply in finalizeUrl. The local list of the
     * same name in initializeUrlTask shadows it and leaves it untouched.
     */
    val errorList = ArrayList<FinalizedObject>()

    companion object
    {
        private const val LOG_TAG = "AldaRexViewModel"
    }

    /**
     * The value "permission" sends both the initialize and finalize calls to the Pys endpoints.
     */
    private lateinit var resourceName: String

    fun getMessageLiveData(): MutableLiveData<String> {
        return messageLiveData
    }

    fun getInitializeLiveData(): MutableLiveData<Pair<ArrayList<InitializedObject>, ArrayList<InitializedObject>>> {
        return initializeLiveData
    }

    fun getFinalizeLiveData(): MutableLiveData<ArrayList<FinalizedObject>> {
        return finalizeLiveData
    }

    fun getRetrieveCertificatesLiveData(): MutableLiveData<String> {
        return retrieveCertificatesLiveData
    }

    fun getSigningLiveData(): MutableLiveData<String> {
        return signingLiveData
    }

    fun setVariables(resourceName: String, evrakKeys: ArrayList<Int>) {
        this.resourceName = resourceName
        this.evrakKeys = evrakKeys
    }

    fun initializeBLE() {

        // The cast assumes the service exists; a null adapter is the only case that stops here
        // with a message.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter

        if (bluetoothAdapter == null) {
            messageLiveData.value = "Cihazınızda Bluetooth desteklenmemektedir."
            return
        }
        else if (!bluetoothAdapter.isEnabled)
        {
            // Enabling is requested and the flow goes on at once, without waiting for the adapter
            // to report that it is on.
            bluetoothAdapter.enable()
        }

        messageLiveData.value = context.getString(R.string.kayitli_cihaz_araniyor)

        val settings = context.getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE)
        val registeredDeviceName = settings!!.getString("peripheralName", "")
        // A stored name replaces deviceName only when it is non-empty; otherwise the earlier value
        // stays.
        if (registeredDeviceName != null && registeredDeviceName.isNotEmpty()) {
            deviceName = registeredDeviceName
        }

        // Both searches start together, and each one stops only its own scan on its first match.
        findRegisteredACSDevice()
        findRegisteredC2SDevice()

    }

    private fun findRegisteredACSDevice()
    {
        // A reader kept in Connect2SignContext from an earlier match is reused, and no scan
        // starts.
        acsCardReader = Connect2SignContext.getInstance().smartCardReader
        if (acsCardReader != null) {
            retrieveCertificatesAndShow()
        }
        else
        {
            val bluetoothReader = BluetoothSmartCard.getInstance(context)
            val readerManager = bluetoothReader.manager!!
            readerManager.startScan(0) { terminal ->
                if (terminal!!.name == deviceName && acsCardReader == null) {
                    acsCardReader = ACS_BLE_CardReader(readerManager, terminal)
                    readerManager.stopScan()
                    // Storing the reader in the shared context lets later instances reuse it
                    // without scanning.
                    Connect2SignContext.getInstance().smartCardReader = acsCardReader
                    retrieveCertificatesAndShow()
                }
            }
        }
    }

    private fun findRegisteredC2SDevice()
    {
        val c2sReaderScanner = AldaRexC2SReaderScanner(context);
        c2sReaderScanner.setListener(object : AldaRexC2SReaderScanListener {
            override fun onDeviceFound(foundReader: C2SReader) {
                // The null check keeps only the first matching reader, so a repeated report of the
                // same device does not start a second listing.
                if (foundReader.deviceName == deviceName && c2sCardReader == null) {
                    c2sCardReader = foundReader
                    c2sReaderScanner.stopScan()
                    retrieveC2SCertificate();
                }
            }

            // Timeout and failure post nothing, so the UI keeps the searching message and no
            // certificate is requested from a C2S reader.
            override fun onScanTimeout() {

            }

            override fun onScanFailed(errorCode: Int) {

            }

        })

        c2sReaderScanner.startScan()
    }

    private fun retrieveC2SCertificate()
    {
        // One listener serves both the certificate listing and the later signing callbacks, so it
        // is attached before listCertificate runs. The timeout is 30 * 1000 = 30,000 ms, that is
        // 30 seconds.
        c2SReaderSigner = AldaRexC2SReaderSigner(context)

        c2SReaderSigner!!.setTimeoutDurationMs(30 * 1000);
        c2SReaderSigner!!.setListener(object : AldaRexC2SReaderSignerListener {
            override fun onListCertificateFailed(responseCode: Int) {
                Log.e(LOG_TAG,"onListCertificateFailed")
                // Callbacks post through viewModelScope.launch, which runs on the main dispatcher,
                // so the LiveData writes happen on the main thread.
                viewModelScope.launch {
                    messageLiveData.value = context.getString(R.string.cihaz_baglantisi_koptu) + " C2S " + responseCode
                }
            }

            override fun onCertificateReadSuccessfully(certificateChain: List<ArkX509Certificate>) {
                Log.e(LOG_TAG,"onCertificateReadSuccessfully")
                viewModelScope.launch {
                    var certIndex = 0
                    var certCount = certificateChain.size
                    // certIndex is post-incremented, so for a chain of 3 the body sees certIndex
                    // 1, 2, 3 and reads indices 0, 1, 2. The first qualified certificate wins and
                    // the break ends the loop.
                    while (certIndex++ < certCount) {
                        val certificate = certificateChain[certIndex - 1]
                        if (certificate.isQualified) {
                            Log.i(LOG_TAG, "Found qualified certificate")
                            signingCertificate = certificate
                            // retrieveCertificatesAndShow then continues the flow and may replace
                            // this certificate with one stored in preferences.
                            retrieveCertificatesAndShow();
                            break
                        }
                    }
                }
            }

            override fun onListCertificateTimeout() {
                Log.e(LOG_TAG,"onListCertificateTimeout")
                viewModelScope.launch {
                    messageLiveData.value = context.getString(R.string.cihaz_baglantisi_koptu) + " C2S Zaman Aşımı"
                }
            }

            override fun onSignTimeout() {
                Log.e(LOG_TAG,"onSignTimeout")
                viewModelScope.launch {
                    // The failure is recorded against the current document, and neither the index
                    // nor signWithC2S is advanced, so later documents are not signed in this
                    // attempt.
                    val finalizedObject = FinalizedObject(willBeSign[currentSigningIndex].evrakKey, "Aldarex tarafında imzalama işlemi gerçekleşmedi. " + "Zaman Aşımı", isFinalized = false)
                    errorList.add(finalizedObject)
                    result.value = Pair(false, "C2S İmzalama işlemi gerçekleşmedi. " + "Zaman Aşımı")
                }
            }

            override fun onSignFailed(responseCode: Int) {
                Log.e(LOG_TAG,"onSignFailed")
                viewModelScope.launch {
                    val finalizedObject = FinalizedObject(willBeSign[currentSigningIndex].evrakKey, "Aldarex tarafında imzalama işlemi gerçekleşmedi. " + responseCode, isFinalized = false)
                    errorList.add(finalizedObject)
                    result.value = Pair(false, "C2S İmzalama işlemi gerçekleşmedi. " + responseCode)
                }
            }

            override fun onSignSuccessfully(signatureData: String) {
                Log.e(LOG_TAG,"onSignSuccessfully")
                viewModelScope.launch {
                    // The signature string is stored as the signer returns it. Incrementing the
                    // index and calling signWithC2S again signs the documents one at a time, each
                    // started by the previous success.
                    val finalizeObject = FinalizeObject(willBeSign[currentSigningIndex].customField!!,willBeSign[currentSigningIndex].documentUId!!,willBeSign[currentSigningIndex].evrakKey, isSigned = true, sign = signatureData)
                    finalizeObjectList.add(finalizeObject)
                    currentSigningIndex++
                    signWithC2S()
                }
            }
        })

        try {
            // Exceptions thrown while the listing starts only post the connection message; the
            // listener handles failures reported later.
            c2SReaderSigner!!.listCertificate((c2sCardReader))
        } catch (e: Exception) {
            messageLiveData.value = context.getString(R.string.cihaz_baglantisi_koptu)
        }
    }

    fun retrieveCertificatesAndShow() {
    messageLiveData.value = context.getString(R.string.aldarex_checking_certificater)
        val settings = context.getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE)
        val registeredDeviceName = settings!!.getString("peripheralName", "")
        val certificateBase64 = settings!!.getString("certificateBase64", "")
        // -1 marks that no index was stored; in that case the certificate keeps its own
        // akisPrivateKeyIndex.
        val akisIndex = settings!!.getInt("akisPrivateKeyIndex", -1)

        // When no certificate is stored, the method ends after the checking message and no
        // documents are requested.
        if (certificateBase64 == null || certificateBase64 == "") {

        } else {
            try
            {
                signingCertificate = ArkX509Certificate(Base64.decode(certificateBase64, Base64.DEFAULT));
                // The subject's common name is shown before the server is contacted, so the UI can
                // name the signer early.
                retrieveCertificatesLiveData.value = signingCertificate!!.subjectDN.commonName
                if (akisIndex != -1) {
                    signingCertificate!!.akisPrivateKeyIndex = akisIndex
                }
                retrieveDocumentsToBeSigned()
            }
            catch ( e : Exception)
            {
                Log.e(LOG_TAG,"Cannot parse certificate",e)
                messageLiveData.value = context.getString(R.string.cihaz_baglantisi_koptu)
            }
        }
    }

    private fun retrieveDocumentsToBeSigned() {
        messageLiveData.value = context.getString(R.string.aldarex_connecting_to_server)

        // Spaces in the hex text are removed, so "30 82" would become "3082". Any exception from
        // encoding or conversion posts a false result and stops before the server call.
        val signingCertificateValue = try {
            Regex(" ").replace(
                OctetString.getHexString(
                    signingCertificate?.encoded,
                    "utf-8"
                ), ""
            )
        } catch (e: Exception) {
            result.value = Pair(false, "Aldarex sertifika okuma hatası.")
            return
        }
        initializeUrlTask(signingCertificateValue)
    }

    private fun initializeUrlTask(signingCert: String) {
        // The request carries the hex certificate from retrieveDocumentsToBeSigned and is
        // encrypted by encryptParamObject before sending.
        val initializeElectronicSign = InitializeForElectronicSign(resourceName, evrakKeys, evrakKeys,signingCert)

        val urlInitCall : Single<BaseResponse<AldaRexInitializeResponse>>

        urlInitCall =  if(resourceName == "permission")
            apiClient.aldaRexInitializePys(encryptParamObject(initializeElectronicSign))
        else
            apiClient.aldaRexInitialize(encryptParamObject(initializeElectronicSign))

        // The work runs on the io scheduler, and callbacks return on the main thread, where the
        // LiveData and result writes are made.
        urlInitCall.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<BaseResponse<AldaRexInitializeResponse>> {
                override fun onSuccess(response: BaseResponse<AldaRexInitializeResponse>) {
                    if (response.resultCode != 200) {
                        result.value = Pair(false, addServerError(response.resultDescription))
                    } else {

                        // Only a 200 result code reaches here. The payload is read from
                        // resultObjectEnc, decrypted, then parsed by Gson into the response type.
                        val jsonString = AESEncyption.decrypt(response.resultObjectEnc)
                        val responseType = object : TypeToken<AldaRexInitializeResponse>() {}.type
                        val initializeResponse: AldaRexInitializeResponse = Gson().fromJson(jsonString, responseType)

                        val initializedObjectList = initializeResponse.initializedObjectList

                        // Kept for finalizeUrl, which must send the same transaction id back.
                        transactionUUID = initializeResponse.transactionUId

                        // Splits by isInitialized. For example, 5 returned objects with 3
                        // initialized give 2 errors and 3 documents in willBeSign.
                        val errorList : ArrayList<InitializedObject> = ArrayList(initializedObjectList.filter { !it.isInitialized })
                        willBeSign = ArrayList(initializedObjectList.filter { it.isInitialized })

                        initializeLiveData.value = Pair(errorList, willBeSign)
                    }
                }

                override fun onError(e: Throwable) {
                    result.value = Pair(false, context.getString(R.string.aldarex_exception))
                }

                override fun onSubscribe(d: Disposable) {

                }
            })
    }

    private var transactionUUID = ""

    /**
     * Entry point once the PIN is known. When neither reader is set, only the signing message is
     * posted.
     */
    fun performSigningOfTheDocuments(pass: String) {
        messageLiveData.value = context.getString(R.string.aldarex_signing_documents)
        password = pass
        // Each attempt starts afresh, so a retry holds nothing of an earlier one.
        currentSigningIndex = 0
        errorList.clear()
        finalizeObjectList.clear()

        if (acsCardReader != null) {
            var signingDevice: AndroidSigningDevice? = null

            try {
                // Building the device and setting the PIN are both guarded, and a failure in
                // either one posts an error and stops before any document is signed.
                signingDevice = AndroidSigningDevice(acsCardReader!!)
                signingDevice.setUserPIN(password)
            } catch (e: Exception) {
                result.value = Pair(false, "Kart okuyucu desteklenmemektedir")
                return
            }

            signDocumentRecursiveFunction(signingDevice, 0, willBeSign.size)
        } else if (c2sCardReader != null) {
            // With an empty willBeSign on this path, signWithC2S goes straight to finalizeUrl with
            // an empty list.
            signWithC2S();
        }
    }

    /**
     * This is re-entered from onSignSuccessfully after each signature. currentSigningIndex
     * advances only on success and is reset only when signing starts.
     */
    fun signWithC2S() {
        // With 3 documents, indices 0, 1 and 2 are signed in turn, and the call at index 3 takes
        // the else branch.
        if (currentSigningIndex < willBeSign.size) {
            signingLiveData.value = willBeSign[currentSigningIndex].evrakKey.toString()
            c2SReaderSigner!!.startSign((c2sCardReader), signingCertificate, willBeSign[currentSigningIndex].digestToBeSigned, password);
        } else {
            // Any recorded failure posts a false result, and nothing is sent to the server, not
            // even the documents already signed.
            if (errorList.size > 0) {
                result.value = Pair(false, "C2S İmzalama işlemi gerçekleşmedi.")
            } else {
                messageLiveData.value = aldaRexSignedMessage(willBeSign.size)
                finalizeUrl()
            }
        }
    }

    /**
     * One SignPkcs1Task per document runs at a time, and the next one starts only from the
     * previous task's callback, so count walks from 0 to size - 1 in order.
     */
    private fun signDocumentRecursiveFunction(signingDevice: AndroidSigningDevice, count: Int, size: Int) {
        val initializedObject = willBeSign[count]
        signingLiveData.value = initializedObject.evrakKey.toString()

        SignPkcs1Task({ isSigned, errorMessage, signedData ->

            if (!isSigned) {
                val finalizedObject = FinalizedObject(
                    initializedObject.evrakKey,
                    "Aldarex tarafında imzalama işlemi gerçekleşmedi. $errorMessage",
                    isFinalized = false)

                errorList.add(finalizedObject)

                // The remaining documents are reported as failed too
                if (count + 1 < size) {
                    for (i in count + 1 until willBeSign.size)
                    {
                        val f = FinalizedObject(
                            willBeSign[i].evrakKey,
                            "Aldarex tarafında imzalama işlemi gerçekleşmedi. $errorMessage",
                            isFinalized = false)

                        errorList.add(f)
                    }
                }

                // A failure at count 0 leaves finalizeObjectList empty, so nothing is sent. A
                // failure at count 1 of 4 sends document 0 and reports documents 1, 2 and 3 as
                // failed.
                if (finalizeObjectList.isEmpty() && errorList.isNotEmpty()) {
                    result.value = Pair(false, "ACR İmzalama işlemi gerçekleşmedi. $errorMessage")
                } else {
                    finalizeUrl()
                }
            } else {

                // NO_WRAP keeps the Base64 text on one line, with no newline characters.
                val b64SignedData = Base64.encodeToString(signedData, Base64.NO_WRAP)
                val finalizeObject = FinalizeObject(initializedObject.customField!!, initializedObject.documentUId!!, initializedObject.evrakKey, isSigned = true, b64SignedData)
                finalizeObjectList.add(finalizeObject)

                // With size 3, the call with count 2 fails this test, posts the signed message and
                // finalizes.
                if (count + 1 < size) {
                    signDocumentRecursiveFunction(signingDevice, count + 1, size)
                } else {
                    messageLiveData.value = aldaRexSignedMessage(size)
                    finalizeUrl()
                }
            }
        }, signingDevice, signingCertificate, initializedObject).execute("")
    }

    private fun finalizeUrl() {
        // Clearing the signing indicator shows that no document is being signed while the upload
        // runs.
        signingLiveData.value = ""
        messageLiveData.value = "Evraklar gönderiliyor."
        // Pairs the collected signatures with the transaction id saved by initializeUrlTask.
        val finalizeElectronicSign = FinalizeElectronicSign(resourceName, transactionUUID, finalizeObjectList)

        val urlFinalizeCall : Single<BaseResponse<AldaRexFinalizeResponse>>

        urlFinalizeCall =  if(resourceName == "permission")
            apiClient.aldaRexFinalizePys(encryptParamObject(finalizeElectronicSign))
        else
            apiClient.aldaRexFinalize(encryptParamObject(finalizeElectronicSign))

        urlFinalizeCall.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<BaseResponse<AldaRexFinalizeResponse>> {
                override fun onSuccess(response: BaseResponse<AldaRexFinalizeResponse>) {
                    if (response.resultCode != 200) {
                        val serverError = addServerError(response.resultDescription)
                        // A null or empty server description is replaced with a generic message,
                        // so the UI always gets text.
                        val errorMessage = if (serverError.isNullOrEmpty()) "Sistemde beklenmeyen bir hata oluştu" else serverError
                        result.value = Pair(false, errorMessage)
                    } else {

                        val jsonString = AESEncyption.decrypt(response.resultObjectEnc)
                        val responseType = object : TypeToken<AldaRexFinalizeResponse>() {}.type
                        val finalizeResponse: AldaRexFinalizeResponse = Gson().fromJson(jsonString, responseType)

                        // The local failures are added to the server's list, so finalizeLiveData
                        // reports every document from this attempt in one place.
                        finalizeResponse.finalizedObjectList.addAll(errorList)

                        finalizeLiveData.value = finalizeResponse.finalizedObjectList
                    }
                }

                override fun onError(e: Throwable) {
                    result.value = Pair(false, context.getString(R.string.aldarex_exception))
                }

                override fun onSubscribe(d: Disposable) {

                }
            })
    }

    /**
     * Only an ACS_BLE_CardReader is disconnected. An AldaRexException from the disconnect is
     * logged, while any other exception propagates to the caller.
     */
    fun onDestroy()
    {
        try {
            if (acsCardReader is ACS_BLE_CardReader) {
                (acsCardReader as ACS_BLE_CardReader).disconnectBLE()
            }
        } catch (e: AldaRexException) {
            Log.e(LOG_TAG,"Cannot disconnect the BLE card reader",e)
        }

    }
}
