/*
 * Sends the leave-request screen's server calls and reports their outcomes through the loading,
 * result and appError fields inherited from BaseViewModel. Each public method sets loading to
 * true, builds a request object, passes it through encryptParamObject to an ApiClient call, and
 * subscribes with work on the io scheduler and callbacks on the main thread. On a resultCode of
 * 200 the encrypted resultObjectEnc is decrypted with AESEncyption and parsed by Gson into the
 * type that call expects. Any other code yields a Pair of false and resultDescription, and thrown
 * errors go to appError. Every method writes the same result field, so a later response replaces
 * an earlier one, and the type of the Pair's second element depends on which call produced it.
 */
package tr.gov.evnovia.ui.permission.request

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import javax.inject.Inject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import tr.gov.evnovia.R
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.EmployeePermissionRequest
import tr.gov.evnovia.api.request.GetEmployeePermissionListByKisiKey
import tr.gov.evnovia.api.request.NameRequest
import tr.gov.evnovia.api.request.PermissionOperationsRequest
import tr.gov.evnovia.api.request.SavePermissionDemand
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.permission.Country
import tr.gov.evnovia.api.response.permission.EmployeePermissionProcessInfoResponse
import tr.gov.evnovia.api.response.permission.EmployeePermissionResponse
import tr.gov.evnovia.api.response.permission.GetRemainingPermissionInfoResponse
import tr.gov.evnovia.api.response.permission.PermissionListResponse
import tr.gov.evnovia.api.response.permission.ProvinceOrDistrictResponse
import tr.gov.evnovia.api.response.permission.SearchSubstituteEmployeeByNameResponse
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.encryptParamObject
import tr.gov.evnovia.util.file.FileUtils

/**
 * The injected Context is used only for MIME type lookup on attached files and for reading a
 * string resource.
 */
class RequestPermissionViewModel @Inject constructor(
    private val apiClient: ApiClient,
    private val context: Context
) : BaseViewModel() {

    /**
     * Wraps the typed name in a NameRequest. On success, result holds the decrypted payload parsed
     * as a list of SearchSubstituteEmployeeByNameResponse.
     */
    fun searchSubstituteEmployeeByName(name: String) {
        loading.value = true

        val nameRequest = NameRequest(name)

        apiClient.run {
            // The ?. chain means a null Single from the client skips subscription, so no callback
            // runs. subscribeOn moves the request to the io scheduler, and observeOn delivers
            // callbacks on the main thread, where the loading and result writes below happen.
            searchSubstituteEmployeeByName(encryptParamObject(nameRequest))
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<BaseResponse<Any>> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onSuccess(response: BaseResponse<Any>) {
                        loading.value = false
                        // Only exactly 200 counts as success. For example, a resultCode of 201 or
                        // 204 still produces Pair(false, resultDescription).
                        if (response.resultCode != 200) {
                            result.value = Pair(false, response.resultDescription)
                        } else {
                            // The success payload arrives encrypted in resultObjectEnc and must be
                            // decrypted before parsing.
                            val responseStr = AESEncyption.decrypt(response.resultObjectEnc)
                            // The anonymous TypeToken subclass keeps the full generic type
                            // ArrayList<SearchSubstituteEmployeeByNameResponse> at runtime.
                            // Without it, erasure would leave Gson filling the list with generic
                            // maps instead of response objects.
                            val type = object : TypeToken<ArrayList<SearchSubstituteEmployeeByNameResponse>>(){}.type
                            // If the decrypted string is empty, Gson returns null, and result
                            // becomes Pair(true, null).
                            result.value = Pair(true, Gson().fromJson<ArrayList<SearchSubstituteEmployeeByNameResponse>>(responseStr, type))
                        }
                    }

                    // Errors from the Single, such as network failures, clear loading and go to
                    // appError only, so result keeps whatever value it held before.
                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e
                    }

                })
        }
    }

    /**
     * Follows the same flow as the substitute search, but parses the decrypted payload as a list
     * of ProvinceOrDistrictResponse.
     */
    fun searchProvinceOrDistrictByName(
        name: String
    ) {
        loading.value = true

        val nameRequest = NameRequest(name)

        apiClient.run {
            searchProvinceOrDistrictByName(encryptParamObject(nameRequest))
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<BaseResponse<Any>> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onSuccess(response: BaseResponse<Any>) {
                        loading.value = false
                        if (response.resultCode != 200) {
                            result.value = Pair(false, response.resultDescription)
                        } else {
                            val responseStr = AESEncyption.decrypt(response.resultObjectEnc)
                            val type = object : TypeToken<ArrayList<ProvinceOrDistrictResponse>>(){}.type
                            result.value = Pair(true, Gson().fromJson<ArrayList<ProvinceOrDistrictResponse>>(responseStr, type))
                        }
                    }

                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e
                    }
                })
        }
    }

    /**
     * Follows the same flow, with the decrypted payload parsed as a list of Country.
     */
    fun searchByCountryName(
        name: String
    ) {
        loading.value = true

        val nameRequest = NameRequest(name)

        apiClient.run {
            searchByCountryName(encryptParamObject(nameRequest))
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<BaseResponse<Any>> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onSuccess(response: BaseResponse<Any>) {
                        loading.value = false
                        if (response.resultCode != 200) {
                            result.value = Pair(false, response.resultDescription)
                        } else {
                            val responseStr = AESEncyption.decrypt(response.resultObjectEnc)
                            val type = object : TypeToken<ArrayList<Country>>(){}.type
                            result.value = Pair(true, Gson().fromJson<ArrayList<Country>>(responseStr, type))
                        }
                    }

                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e
                    }
                })
        }
    }

    /**
     * Asks for the current person's remaining leave. On success, result holds a single
     * GetRemainingPermissionInfoResponse rather than a list.
     */
    fun getRemainingPermissionInfo() {
        loading.value = true

        val employeePermisionRequest = EmployeePermissionRequest()
        // Only kisiKey is set on the request. AppData.KISI_KEY is read when the method is called,
        // so whatever value it holds at that moment is sent.
        employeePermisionRequest.kisiKey = AppData.KISI_KEY

        apiClient.run {
            getRemainingPermissionInfo(encryptParamObject(employeePermisionRequest))
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<BaseResponse<Any>> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onSuccess(response: BaseResponse<Any>) {
                        loading.value = false
                        if (response.resultCode != 200) {
                            result.value = Pair(false, response.resultDescription)
                        } else {
                            val responseStr = AESEncyption.decrypt(response.resultObjectEnc)
                            val type = object : TypeToken<GetRemainingPermissionInfoResponse>(){}.type
                            result.value = Pair(true, Gson().fromJson<GetRemainingPermissionInfoResponse>(responseStr, type))
                        }
                    }

                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e
                    }
                })
        }
    }

    /**
     * Collects the form fields into a SavePermissionDemand and hands them to the multipart upload.
     * loading is set here because savePermissionDemandWithReportFile does not set it itself. A
     * null file sends the demand with no attachment.
     */
    fun savePermissionDemand(
        izinTipNo: Int,
        altIzinTuru: Int,
        baslamaTarih: String,
        izinSure: Int,
        telefonNo: String,
        yolIzni: Int?,
        aciklama: String?,
        adres: String?,
        ulkeKey: Int?,
        cografiKey: Int?,
        yerineBakacakKisiKey: Int?,
        file: File?
    ) {
        loading.value = true

        // The arguments are positional, so their order must match the SavePermissionDemand
        // constructor's parameter order. Swapping two Int or two String fields would compile and
        // still send the wrong values.
        val savePermission = SavePermissionDemand(izinTipNo, altIzinTuru, baslamaTarih, izinSure, telefonNo,
            yolIzni, aciklama, adres, ulkeKey, cografiKey, yerineBakacakKisiKey)

        savePermissionDemandWithReportFile(savePermission, file)

    }

    /**
     * Builds a request with two parts, an optional file part and a text body holding the demand,
     * then posts both through ApiClient. Success carries the server's resultDescription, not a
     * parsed payload.
     */
    private fun savePermissionDemandWithReportFile(
        savePermissionDemand: SavePermissionDemand,
        attachedReportFile: File?
    ) {
        // With no attached file, the file part passed to the client is null.
        val attachedReportFilePart =
            if (attachedReportFile == null) {
                null
            } else {
                // getMimeType must return a type for this file. If it returns null, the !! throws
                // before any request is built and loading stays true.
                val contentMediaType: String = FileUtils.getMimeType(
                    context,
                    Uri.fromFile(attachedReportFile)
                )!!
                val contentstype: String = FileUtils.getExtension(contentMediaType)
                // asRequestBody reads the file from disk when the body is written, not now. If
                // contentMediaType does not parse, toMediaTypeOrNull gives null and the part is
                // sent with no content type.
                val attFile =
                    attachedReportFile.asRequestBody(
                        contentMediaType.toMediaTypeOrNull()
                    )
                // The form field is named attachedreportfile, and the file's own name becomes the
                // part's filename.
                MultipartBody.Part.createFormData(
                    "attachedreportfile",
                    attachedReportFile.name,
                    attFile
                )
            }

        // The output of encryptParamObject is serialized to JSON again with Gson and sent as
        // text/plain rather than as a JSON media type.
        val encryptedObject = encryptParamObject(savePermissionDemand)

        val savePermissionDemandAsString =
            Gson().toJson(encryptedObject)

        val savePermissionDemandAsStringBody = savePermissionDemandAsString.toRequestBody(
            "text/plain".toMediaTypeOrNull()
        )

        apiClient.run {
            // This client call is used without ?., so its return is treated as non-null, unlike
            // the other calls in this class.
            savePermissionDemandWithReportFile(attachedReportFilePart, savePermissionDemandAsStringBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<BaseResponse<Any>> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onSuccess(response: BaseResponse<Any>) {
                        loading.value = false
                        if (response.resultCode != 200) {
                            result.value = Pair(false, response.resultDescription)
                        } else {
                            // On success, the second element is resultDescription (a String,
                            // possibly null) rather than a decrypted object.
                            result.value = Pair(true, response.resultDescription)
                        }
                    }

                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e
                    }
                })
        }
    }

    /**
     * Lists the current person's leave records for the given year, with AppData.KISI_KEY as the
     * person key. On success, result holds a list of EmployeePermissionResponse.
     */
    fun getEmployeePermissionListByKisiKey(year: Int) {
        loading.value = true

        val getEmployeePermissionListByKisiKey = GetEmployeePermissionListByKisiKey(AppData.KISI_KEY, year)

        apiClient.run {
            getEmployeePermissionListByKisiKey(encryptParamObject(getEmployeePermissionListByKisiKey))
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<BaseResponse<Any>> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onSuccess(response: BaseResponse<Any>) {
                        loading.value = false
                        if (response.resultCode != 200) {
                            result.value = Pair(false, response.resultDescription)
                        } else {
                            val responseStr = AESEncyption.decrypt(response.resultObjectEnc)
                            val type = object : TypeToken<ArrayList<EmployeePermissionResponse>>(){}.type
                            result.value = Pair(true, Gson().fromJson<ArrayList<EmployeePermissionResponse>>(responseStr, type))
                        }
                    }

                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e
                    }

                })
        }
    }

    /**
     * Applies operationType to every key in selectedEvrakKeys in one request. An empty list is
     * sent unchanged. On success the payload is ignored and result becomes Pair(true, true), so
     * the second element here is a Boolean.
     */
    fun employeesPermissionOperations(selectedEvrakKeys: List<Int>, operationType: String) {
        loading.value = true

        // The description text is the same constant for every operationType passed in.
        val permissionOperationsRequest  = PermissionOperationsRequest(operationType, "İzin talebi silme isteği", selectedEvrakKeys)

        apiClient.run {
            employeesPermissionOperations(encryptParamObject(permissionOperationsRequest))
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<BaseResponse<Any>> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onSuccess(response: BaseResponse<Any>) {
                        loading.value = false
                        if (response.resultCode != 200) {
                            result.value = Pair(false, response.resultDescription)
                        } else {
                            result.value =
                                Pair(true, true)
                        }
                    }

                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e
                    }
                })
        }
    }

    /**
     * Fetches the process steps for one leave record, with only izinKey set on the request.
     */
    fun getEmployeePermissionProcessInfo(izinKey: Int) {
        loading.value = true

        val employeePermisionRequest = EmployeePermissionRequest()
        employeePermisionRequest.izinKey = izinKey

        apiClient.run {
            getEmployeePermissionProcessInfo(encryptParamObject(employeePermisionRequest))
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<BaseResponse<Any>> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onSuccess(response: BaseResponse<Any>) {
                        loading.value = false
                        if (response.resultCode != 200) {
                            result.value = Pair(false, response.resultDescription)
                        } else {
                            val responseStr = AESEncyption.decrypt(response.resultObjectEnc)
                            val type = object : TypeToken<ArrayList<EmployeePermissionProcessInfoResponse>>(){}.type

                            val employeePermissionProcessInfoList = Gson().fromJson<ArrayList<EmployeePermissionProcessInfoResponse>>(responseStr, type)

                            // A missing or empty list is reported as failure with the
                            // R.string.izin_rotasi_bos text. As a result, a true flag from this
                            // method always comes with a non-empty list.
                            if (employeePermissionProcessInfoList == null || employeePermissionProcessInfoList.isEmpty()) {
                                result.value = Pair(false, context.getString(R.string.izin_rotasi_bos))
                            } else {
                                result.value = Pair(true, employeePermissionProcessInfoList)
                            }
                        }
                    }

                    // Unlike the other methods, a thrown error here also writes result, so
                    // observers of result see a false flag even on transport failures.
                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e

                        // The failure payload is a PermissionListResponse built from two empty
                        // lists, a different type from the list returned on success.
                        result.value = Pair(false, PermissionListResponse(ArrayList(), ArrayList()))
                    }
                })
        }
    }

}
