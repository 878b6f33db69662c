/*
 * Runs the document screen's server actions and passes their outcomes to the UI through LiveData.
 * Each action sets the shared loading flag, encrypts its request with encryptParamObject, calls
 * ApiClient on the io scheduler and handles the reply on the main thread. A successful payload
 * arrives AES-encrypted in resultObjectEnc, so it is decrypted and then parsed with Gson.
 * Transport failures go to appError, while server results go to result, sendBackLiveData or
 * eventLiveData, depending on the action. documentActivity must be assigned before downloadPdf
 * finds a cached copy, because the reuse prompt is shown on it.
 */
package tr.gov.evnovia.ui.document

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import javax.inject.Inject
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.BaseParamArray
import tr.gov.evnovia.api.request.BatchDocumentSign
import tr.gov.evnovia.api.request.BatchParaphRequest
import tr.gov.evnovia.api.request.EvrakKeyRequest
import tr.gov.evnovia.api.request.GetDocumentDownload
import tr.gov.evnovia.api.request.GetDocumentGenericInfo
import tr.gov.evnovia.api.request.TransfersApproval
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.document.DocumentResponse
import tr.gov.evnovia.api.response.route.GetPersonListResponse
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.download.DownloadListener
import tr.gov.evnovia.download.DownloadUtil
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.Event
import tr.gov.evnovia.util.EventType
import tr.gov.evnovia.util.RxBus
import tr.gov.evnovia.util.ViewContentType
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.encryptParamObject
import tr.gov.evnovia.util.getFilePath
import tr.gov.evnovia.util.md5
import tr.gov.evnovia.util.showFileAlert

/**
 * The injected Context is used to find the cache directory and to build the download's target
 * path.
 */
class DocumentViewModel @Inject constructor(private val apiClient: ApiClient, var context: Context): BaseViewModel() {

    /**
     * Holds whether the download dialog is visible and the percent shown, from 0 to 100.
     */
    val progressDialog = MutableLiveData<Pair<Boolean, Int>>()
    /**
     * Holds an action type and whether the server answered 200; only batchParaph posts here.
     */
    val eventLiveData = MutableLiveData<Pair<EventType,Boolean>>()
    /**
     * Filled only by getPersonListOnRoute; on failure the second value is a bare Any() with no
     * server message.
     */
    val sendBackLiveData = MutableLiveData<Pair<Boolean, Any>>()
    /**
     * Must be set before downloadPdf reaches a cached file; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var documentActivity: DocumentActivity

    /**
     * Posts either (true, DocumentResponse) or (false, formatted server error) to result.
     */
    fun documentGenericInfo(
        documentListType: String,
        evrakKey: Int,
        otobanMi: Boolean
    ) {

        loading.value = true
        val request = GetDocumentGenericInfo(documentListType, evrakKey, otobanMi)

        apiClient.getDocumentGenericInfo(encryptParamObject(request))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<DocumentResponse>> {
                override fun onSuccess(responseRESTful: BaseResponse<DocumentResponse>) {
                    loading.value = false

                    // Any result code other than 200 counts as failure, including other 2xx codes.
                    if (responseRESTful.resultCode != 200) {
                        result.value = Pair(false, addServerError(responseRESTful.resultDescription))
                    } else {
                        result.value = Pair(
                            true,
                            Gson().fromJson<DocumentResponse>(
                                AESEncyption.decrypt(responseRESTful.resultObjectEnc),
                                object : TypeToken<DocumentResponse>() {}.type
                            )
                        )
                    }
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }

    /**
     * The cache key is the md5 of the document key joined to its date. For example, evrakKey 42
     * with a null evrakTar hashes the string "42_null".
     */
    fun downloadPdf (evrakKey: Int, otobanMi: Boolean, gelenEvrakKey: Int, gelenEvrakMi: Boolean, evrakTar: String?) {
        val fileName = "${evrakKey}_$evrakTar".md5()

        val filePath = fileName.getFilePath(context)

        val fileList = File(context.cacheDir.path).listFiles()

        // An already cached copy of the document, if any
        val downloadingFile: File? = fileList.firstOrNull { it.nameWithoutExtension == fileName }

        if (downloadingFile != null) {
            if (downloadingFile.exists()) {
                // The first lambda downloads a fresh copy to filePath. The second posts the cached
                // file's path as a successful result without any network call.
                documentActivity.showFileAlert(
                    {
                        download(evrakKey, otobanMi, filePath)
                    }, {
                        result.value = Pair(true, downloadingFile.path)
                    })
            }
        } else {
            // With no cached copy, the download starts right away and no prompt is shown.
            download(evrakKey, otobanMi, filePath)
        }
    }

    /**
     * Reports progress through progressDialog and the outcome through result. On success, result's
     * second value is a file path String; on failure, it is the listener's error message.
     */
    private fun download (evrakKey: Int, otobanMi: Boolean, filePath: String) {

        // Shows the dialog at 0 percent before any bytes arrive.
        progressDialog.value = Pair(true, 0)

        val request = GetDocumentDownload(evrakKey, otobanMi, ViewContentType.NORMAL.toString())

        val downloadUtil = DownloadUtil()
        downloadUtil.downloadFile(
            encryptParamObject(request),
            filePath,
            object : DownloadListener {
                override fun onFinish(file: File) {
                    result.value = Pair(true, file.absolutePath)
                    // Hides the dialog at 100 percent once the file path has been posted.
                    progressDialog.value = Pair(false, 100)
                }

                override fun onProgress(progress: Int) {
                    // Keeps the dialog visible on every update so that the percent tracks the
                    // download.
                    progressDialog.value = Pair(true, progress)
                    println("onProgress = $progress")
                }

                override fun onFailed(errMsg: String) {
                    result.value = Pair(false,errMsg)
                    progressDialog.value = Pair(false, 0)
                }
            })

    }

    /**
     * Fetches the people on the document's route. The reply goes to sendBackLiveData instead of
     * result.
     */
    fun getPersonListOnRoute (evrakKey: Int, firstSignerValidation: Boolean) {
        loading.value = true
        val request = EvrakKeyRequest(evrakKey, firstSignerValidation)

        apiClient.getPersonListOnRoute(encryptParamObject(request))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<GetPersonListResponse>> {
                override fun onSuccess(responseRESTful: BaseResponse<GetPersonListResponse>) {
                    loading.value = false

                    if (responseRESTful.resultCode != 200) {
                        // The server's resultDescription is dropped here, so observers only learn
                        // that the call failed.
                        sendBackLiveData.value = Pair( false, Any())
                    } else {
                        sendBackLiveData.value = Pair(
                            true,
                            Gson().fromJson<GetPersonListResponse>(
                                AESEncyption.decrypt(responseRESTful.resultObjectEnc),
                                object : TypeToken<GetPersonListResponse>() {}.type
                            )
                        )
                    }
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }

    /**
     * Paraphs one document through the batch endpoint by sending a single-key list.
     */
    fun batchParaph(currentEvrakKey: Int) {
        loading.value = true
        val evrakKeyList = ArrayList<Int>()
        evrakKeyList.add(currentEvrakKey)
        val request = BatchParaphRequest(evrakKeyList)

        apiClient.batchParaph(encryptParamObject(request))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: SingleObserver<BaseResponse<Any>> {
                override fun onSuccess(responseRESTful: BaseResponse<Any>) {
                    loading.value = false

                    // The success flag is simply whether resultCode equals 200. No error text is
                    // passed on.
                    eventLiveData.value = Pair(EventType.ParaflaGonder, responseRESTful.resultCode == 200)


                    // The Event is published whatever resultCode was, so bus listeners hear of
                    // every completed call.
                    RxBus.publish(Event<Boolean>(true))
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }

    /**
     * Approves one transfer, wrapped as a single-item BaseParamArray. On success it posts (true,
     * 0) to result.
     */
    fun transfersApproval (evrakKey: Int, evrakHavaleKey :Int, gonderenTeskilatKey: Int) {
        loading.value = true

        val requestList = ArrayList<TransfersApproval>()
        requestList.add(TransfersApproval(evrakKey, evrakHavaleKey, gonderenTeskilatKey))

        val requestParam = BaseParamArray(requestList)

        apiClient.transfersApproval(encryptParamObject(requestParam))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Any>> {
                override fun onSuccess(responseRESTful: BaseResponse<Any>) {
                    loading.value = false

                    // This is published before the result code is checked, so listeners are
                    // notified on failure too.
                    RxBus.publish(Event<Boolean>(true))

                    if(responseRESTful.resultCode != 200) {
                        result.value = Pair(false, addServerError(responseRESTful.resultDescription))
                    } else {
                        result.value = Pair(true, 0)
                    }
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }

    /**
     * Signs one document through the batch endpoint. response.evrakKey must be non-null, or the !!
     * throws a NullPointerException after loading has been set.
     */
    fun batchDocumentSign (response: DocumentResponse) {
        loading.value = true

        // The Boolean entegreMi is sent to the server as 1 or 0.
        val entegreMi = if (response.entegreMi) 1 else 0

        val requestList = ArrayList<BatchDocumentSign>()
        requestList.add(BatchDocumentSign(0, entegreMi, response.evrakKey!!))

        val request = BaseParamArray(requestList)

        apiClient.batchDocumentSign(encryptParamObject(request))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :SingleObserver<BaseResponse<Any>>{
                override fun onSuccess(responseRESTful: BaseResponse<Any>) {
                    loading.value = false

                    RxBus.publish(Event<Boolean>(true))

                    // Only failures post to result. A successful signing is signalled only through
                    // the RxBus event above.
                    if(responseRESTful.resultCode != 200) {
                        result.value = Pair(false, addServerError(responseRESTful.resultDescription))
                    }
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }

}
