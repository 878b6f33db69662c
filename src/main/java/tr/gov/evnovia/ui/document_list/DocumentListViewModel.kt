/*
 * Backs the document list screen. Each public method sets a loading flag and builds a request
 * object from the filters or the selected documents. It passes that object through
 * encryptParamObject and sends it through ApiClient on the RxJava io scheduler, observing the
 * answer on the Android main thread. Outcomes reach the screen only through LiveData: the
 * inherited loading, result and appError, plus batchResponse for batch actions,
 * getPersonListResponse for route lookups, and progressDialog and pdfDownloadResult for PDF
 * downloads. Successful payloads arrive as an encrypted string in resultObjectEnc, which is
 * decrypted with AESEncyption and parsed with Gson. documentListActivity must be assigned before
 * downloadPdf finds a cached file, because that activity shows the overwrite prompt.
 */
package tr.gov.evnovia.ui.document_list

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.io.File
import javax.inject.Inject
import kotlin.Pair
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.BaseParamArray
import tr.gov.evnovia.api.request.BatchClosingApproval
import tr.gov.evnovia.api.request.BatchDocumentSign
import tr.gov.evnovia.api.request.BatchParaphRequest
import tr.gov.evnovia.api.request.EvrakKeyListRequest
import tr.gov.evnovia.api.request.EvrakKeyRequest
import tr.gov.evnovia.api.request.GetDocumentDownload
import tr.gov.evnovia.api.request.GetDocumentList
import tr.gov.evnovia.api.request.TransfersApproval
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.document_list.Document
import tr.gov.evnovia.api.response.document_list.DocumentListResponse
import tr.gov.evnovia.api.response.route.GetPersonListResponse
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.download.DownloadListener
import tr.gov.evnovia.download.DownloadUtil
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.ViewContentType
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.encryptParamObject
import tr.gov.evnovia.util.getFilePath
import tr.gov.evnovia.util.md5
import tr.gov.evnovia.util.showFileAlert

/**
 * Every network call here goes through the injected apiClient except the PDF download, which uses
 * a new DownloadUtil instance for each download.
 */
class DocumentListViewModel
@Inject constructor(private var apiClient: ApiClient, var context: Context) :
    BaseViewModel() {

    // This is lateinit, so reading it before it is assigned throws
    // UninitializedPropertyAccessException; only downloadPdf reads it, to show the file alert.
    lateinit var documentListActivity: DocumentListActivity

    // Set to true when any batch action (paraph, sign, follow deletion, transfer approval, closing
    // approval) gets resultCode 200; failures go to result or appError instead, so it is never set
    // to false here.
    val batchResponse = MutableLiveData<Boolean>()
    // The first element is success; the second is either the parsed GetPersonListResponse or the
    // server error built by addServerError.
    val getPersonListResponse = MutableLiveData<Pair<Boolean, Any>>()
    // The first element says whether the download dialog shows, the second is the percentage:
    // (true, 0) at start, (true, n) while running, then (false, 100) or (false, 0) at the end.
    val progressDialog = MutableLiveData<Pair<Boolean, Int>>()
    // Pairs success with either a local file path or the downloader's failure message.
    val pdfDownloadResult = MutableLiveData<Pair<Boolean, String>>()

    // Fetches the list for the given type with optional dates and checked filter; nulls go into
    // the request unchanged. Success, server error and transport error all end on result, so the
    // screen reads a single LiveData for this call.
    fun getDocumentList(documentListType: String, startDate: String?, endDate: String?, checked: Boolean?) {
        loading.value = true
        val encParam = GetDocumentList(
            AppData.KISI_KEY,
            AppData.KULLANICI_KEY, documentListType, startDate, endDate, checked
        )
        apiClient.getDocumentList(encryptParamObject(encParam))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<DocumentListResponse>> {
                override fun onSuccess(baseResponse: BaseResponse<DocumentListResponse>) {
                    // Any code other than 200 counts as failure, including other 2xx codes.
                    if (baseResponse.resultCode != 200) {
                        loading.value = false
                        result.value = Pair(false, addServerError(baseResponse.resultDescription))
                    } else {
                        // The body carries only an encrypted string, so it is decrypted first and
                        // then parsed as DocumentListResponse using an explicit TypeToken type.
                        val resultObject: DocumentListResponse =
                            Gson().fromJson(
                                AESEncyption.decrypt(baseResponse.resultObjectEnc),
                                object : TypeToken<DocumentListResponse>() {}.type
                            )
                        // loading is cleared before result is posted, so observers of result
                        // already see loading off.
                        loading.value = false
                        result.value = Pair(true, resultObject)
                    }

                }

                // The Disposable is not stored, so nothing in this class cancels the request.
                override fun onSubscribe(d: Disposable) {

                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    val emptyList: ArrayList<Document> = arrayListOf()
                    // A transport failure posts a DocumentListResponse with every boolean false,
                    // an empty document list and a count of 0. The observer therefore gets the
                    // same type as on success instead of the Throwable.
                    val errorResult = DocumentListResponse(false, false, false, false, false, false, false, false, emptyList, 0, false)
                    result.value = Pair(false, errorResult)
                }

            })
    }

    // Sends the evrakKey of each selected document in one BatchParaphRequest. Keys are
    // force-unwrapped, so a document with a null key throws NullPointerException before any
    // request is sent. An empty selection still sends a request with an empty list.
    fun batchParaph(selectedItems: List<Document>) {
        loading.value = true
        val items = ArrayList<Int>()
        for (item in selectedItems) {
            items.add(item.evrakKey!!)
        }
        val params = BatchParaphRequest(items)
        apiClient.batchParaph(encryptParamObject(params))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Any>> {
                override fun onSuccess(baseResponse: BaseResponse<Any>) {
                    // loading is cleared first for both outcomes. Only success touches
                    // batchResponse, and server errors go to result.
                    loading.value = false
                    if (baseResponse.resultCode != 200) {
                        result.value = Pair(false, addServerError(baseResponse.resultDescription))
                    } else {
                        batchResponse.value = true
                    }
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    // Transport failures hand the raw Throwable to appError rather than to result.
                    appError.value = e
                }

                override fun onSubscribe(d: Disposable) {

                }

            })
    }

    // Builds one BatchDocumentSign per document from eImzaZorunluMu, entegreMi and evrakKey, all
    // force-unwrapped, and wraps the list in BaseParamArray. For example, two selected documents
    // give a two-element array, and a null field in either one throws before the call.
    fun batchDocumentSign(selectedItems: List<Document>) {
        loading.value = true
        val signParamList: ArrayList<BatchDocumentSign> = ArrayList()
        for (item in selectedItems) {
            signParamList.add(BatchDocumentSign(item.eImzaZorunluMu!!, item.entegreMi!!, item.evrakKey!!))
        }
        val params = BaseParamArray(signParamList)
        apiClient.batchDocumentSign(encryptParamObject(params))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Any>> {
                override fun onSuccess(baseResponse: BaseResponse<Any>) {
                    loading.value = false
                    if (baseResponse.resultCode != 200) {
                        result.value = Pair(false, addServerError(baseResponse.resultDescription))
                    } else {
                        batchResponse.value = true
                    }
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }

                override fun onSubscribe(d: Disposable) {

                }

            })
    }

    // Requests the people on the route of one document. Server errors and successes both go to
    // getPersonListResponse while transport failures go to appError, so the screen has to observe
    // both.
    fun getPersonListOnRoute(evrakKey: Int, firstSignerValidation: Boolean) {
        loading.value = true
        val encParam = EvrakKeyRequest(evrakKey, firstSignerValidation)
        apiClient.getPersonListOnRoute(encryptParamObject(encParam))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<GetPersonListResponse>> {
                override fun onSuccess(baseResponse: BaseResponse<GetPersonListResponse>) {
                    loading.value = false
                    if (baseResponse.resultCode != 200) {
                        getPersonListResponse.value =
                            Pair(false, addServerError(baseResponse.resultDescription))
                    } else {
                        // The second element is typed Any, so observers must check the first
                        // element before casting it to GetPersonListResponse.
                        getPersonListResponse.value = Pair(
                            true, Gson().fromJson(
                                AESEncyption.decrypt(baseResponse.resultObjectEnc),
                                object : TypeToken<GetPersonListResponse>() {}.type
                            )
                        )
                    }
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }

                override fun onSubscribe(d: Disposable) {

                }

            })
    }

    // Follows the batchParaph flow but sends the keys as EvrakKeyListRequest to
    // deleteFollowingsForPerson. Success goes to the shared batchResponse, so its observer cannot
    // tell which batch action finished.
    fun deleteFollowingsForPerson(selectedItems: List<Document>) {
        loading.value = true
        val items = ArrayList<Int>()
        for (item in selectedItems) {
            items.add(item.evrakKey!!)
        }
        val params = EvrakKeyListRequest(items)
        apiClient.deleteFollowingsForPerson(encryptParamObject(params))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Any>> {
                override fun onSuccess(baseResponse: BaseResponse<Any>) {
                    loading.value = false
                    if (baseResponse.resultCode != 200) {
                        result.value = Pair(false, addServerError(baseResponse.resultDescription))
                    } else {
                        batchResponse.value = true
                    }
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }

                override fun onSubscribe(d: Disposable) {

                }

            })
    }

    // Each TransfersApproval takes evrakKey, evrakHavaleKey and gonderenTeskilatKey, and all three
    // must be non-null for every selected document.
    fun transfersApproval(selectedItems: List<Document>) {
        loading.value = true
        val signParamList: ArrayList<TransfersApproval> = ArrayList()
        for (item in selectedItems) {
            signParamList.add(
                TransfersApproval(
                    item.evrakKey!!,
                    item.evrakHavaleKey!!,
                    item.gonderenTeskilatKey!!
                )
            )
        }
        val params = BaseParamArray(signParamList)
        apiClient.transfersApproval(encryptParamObject(params))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Any>> {
                override fun onSuccess(baseResponse: BaseResponse<Any>) {
                    loading.value = false
                    if (baseResponse.resultCode != 200) {
                        result.value = Pair(false, addServerError(baseResponse.resultDescription))
                    } else {
                        batchResponse.value = true
                    }
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }

                override fun onSubscribe(d: Disposable) {

                }

            })
    }

    // Builds BatchClosingApproval entries from four force-unwrapped fields, including
    // havaleDurumTipNo. batchClosingApprovalSign builds the same list and differs only in the
    // ApiClient endpoint it calls.
    fun batchClosingApprovalParaph(selectedItems: List<Document>) {
        loading.value = true
        val signParamList: ArrayList<BatchClosingApproval> = ArrayList()
        for (item in selectedItems) {
            signParamList.add(
                BatchClosingApproval(
                    item.evrakKey!!,
                    item.evrakHavaleKey!!,
                    item.evrakHavalePersonelKey!!,
                    item.havaleDurumTipNo!!
                )
            )
        }
        val params = BaseParamArray(signParamList)
        apiClient.batchClosingApprovalParaph(encryptParamObject(params))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Any>> {
                override fun onSuccess(baseResponse: BaseResponse<Any>) {
                    loading.value = false
                    if (baseResponse.resultCode != 200) {
                        result.value = Pair(false, addServerError(baseResponse.resultDescription))
                    } else {
                        batchResponse.value = true
                    }
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }

                override fun onSubscribe(d: Disposable) {

                }

            })
    }

    // Request construction matches batchClosingApprovalParaph, but the list is sent to
    // batchClosingApprovalSign instead.
    fun batchClosingApprovalSign(selectedItems: List<Document>) {
        loading.value = true
        val signParamList: ArrayList<BatchClosingApproval> = ArrayList()
        for (item in selectedItems) {
            signParamList.add(
                BatchClosingApproval(
                    item.evrakKey!!,
                    item.evrakHavaleKey!!,
                    item.evrakHavalePersonelKey!!,
                    item.havaleDurumTipNo!!
                )
            )
        }
        val params = BaseParamArray(signParamList)
        apiClient.batchClosingApprovalSign(encryptParamObject(params))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Any>> {
                override fun onSuccess(baseResponse: BaseResponse<Any>) {
                    loading.value = false
                    if (baseResponse.resultCode != 200) {
                        result.value = Pair(false, addServerError(baseResponse.resultDescription))
                    } else {
                        batchResponse.value = true
                    }
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }

                override fun onSubscribe(d: Disposable) {

                }

            })
    }

    // The cache name is the md5 of evrakKey, an underscore and evrakTar, so the same key and date
    // always map to one name; key 42 with date T hashes the string 42_T. If a matching cached file
    // exists, the user chooses between downloading again and opening the cached copy; otherwise
    // the download starts at once.
    fun downloadPdf(evrakKey: Int, otobanMi: Boolean, gelenEvrakKey: String, evrakTar: String) {
        val pdfName = md5(evrakKey.toString() + "_" + evrakTar)
        val destinationPath = getFilePath(pdfName, context)

        // Look for an already downloaded copy in the cache directory
        val directory = File(context.cacheDir.path)
        // Matching ignores the extension, and find returns only the first file whose base name
        // equals the hash.
        val file = directory.listFiles().find { it.nameWithoutExtension == pdfName }

        if (file != null) {
            if (file.exists()) {
                // Confirming downloads again to destinationPath. Declining posts the cached path
                // as a success right away, without touching progressDialog.
                documentListActivity.showFileAlert(
                    confirmedCallback = {
                        download(evrakKey, otobanMi, destinationPath)
                    },
                    declinedCallback = {
                        pdfDownloadResult.value = Pair(true, file.path)
                    })
            }
        } else {
            download(evrakKey, otobanMi, destinationPath)
        }
    }

    // Opens the dialog at 0%, requests the document with the NORMAL view content type and lets
    // DownloadUtil write it to destinationPath. The listener callbacks assign LiveData.value,
    // which MutableLiveData accepts only on the main thread.
    private fun download(evrakKey: Int, otobanMi: Boolean, destinationPath: String) {
        progressDialog.value = Pair(true, 0)
        val params = GetDocumentDownload(evrakKey, otobanMi, ViewContentType.NORMAL.toString())

        DownloadUtil().downloadFile(
            encryptParamObject(params),
            destinationPath,
            object : DownloadListener {
                override fun onFinish(file: File) {
                    // The path is posted before the dialog is hidden, so the path observer runs
                    // while the dialog still shows 100 is not yet sent.
                    pdfDownloadResult.value = Pair(true, file.absolutePath)
                    progressDialog.value = Pair(false, 100)
                }

                override fun onProgress(progress: Int) {
                    // Each step re-emits (true, progress), which keeps the dialog visible; the
                    // value is also printed to standard output.
                    progressDialog.value = Pair(true, progress)
                    println("onProgress = $progress")
                }

                override fun onFailed(errMsg: String) {
                    // Sends the downloader's message through pdfDownloadResult and hides the
                    // dialog with its progress reset to 0.
                    pdfDownloadResult.value = Pair(false, errMsg)
                    progressDialog.value = Pair(false, 0)
                }
            })
    }

}
