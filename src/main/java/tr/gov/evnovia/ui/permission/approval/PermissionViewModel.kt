/*
 * Runs the permission approval screen's three server calls: loading the permission list, loading
 * one permission's approval steps, and submitting an operation on selected records. Each call sets
 * loading, encrypts its request object, runs the request on the IO scheduler and handles the reply
 * on the main thread, where loading is cleared first. For the list and step calls, a 200 reply
 * carries an encrypted payload that is decrypted and parsed with Gson into a typed response.
 * Outcomes are posted to the shared result as a Pair whose first element marks success, so
 * observers must check the second element's type for each call. Thrown errors also go to appError.
 */
package tr.gov.evnovia.ui.permission.approval

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import javax.inject.Inject
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.EmployeePermissionRequest
import tr.gov.evnovia.api.request.PermissionOperationsRequest
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.permission.EmployeePermissionProcessInfoResponse
import tr.gov.evnovia.api.response.permission.PermissionListResponse
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.encryptParamObject

class PermissionViewModel @Inject constructor(private var apiClient: ApiClient, var context: Context) : BaseViewModel() {

    fun getEmployeePermissionList() {
        loading.value = true
        val request = EmployeePermissionRequest()
        // The list is requested for the key held in AppData.KISI_KEY, so that value must be set
        // before this runs.
        request.kisiKey = AppData.KISI_KEY
        apiClient.getEmployeePermissionList(encryptParamObject(request)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<BaseResponse<Any>> {
                    override fun onSuccess(baseResponse: BaseResponse<Any>) {
                        loading.value = false
                        // resultCode is the code inside the response body, checked against HTTP
                        // status constants; only 200 means resultObjectEnc holds a payload.
                        when (baseResponse.resultCode) {
                            HttpURLConnection.HTTP_OK -> {
                                val decrypted = AESEncyption.decrypt(baseResponse.resultObjectEnc)
                                // An anonymous TypeToken subclass keeps the full generic type so
                                // Gson can build the right class.
                                val returnType = object : TypeToken<PermissionListResponse>() {}.type
                                val pemissionResult = Gson().fromJson(decrypted, returnType) as PermissionListResponse
                                result.value = Pair(true, pemissionResult)
                            }
                            // A 401 is posted as the Int 401 rather than a message, so observers
                            // can tell a rejected session from other failures, which post
                            // resultDescription.
                            HttpURLConnection.HTTP_UNAUTHORIZED -> result.value = Pair(false, HttpURLConnection.HTTP_UNAUTHORIZED)
                            else -> {
                                result.value = Pair(false, baseResponse.resultDescription)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e
                        // On a failed call the result still gets an empty PermissionListResponse
                        // with false, alongside the error on appError.
                        val response = PermissionListResponse(arrayListOf(), arrayListOf())
                        result.value = Pair(false, response)
                    }

                    override fun onSubscribe(d: Disposable) {
                    }
                })
    }

    fun getEmployeePermissionProcessInfo(izinKey: Int) {
        loading.value = true
        val request = EmployeePermissionRequest()
        // Only izinKey is set on this request; the person key is not sent.
        request.izinKey = izinKey
        apiClient.getEmployeePermissionProcessInfo(encryptParamObject(request)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<BaseResponse<Any>> {
                    override fun onSuccess(baseResponse: BaseResponse<Any>) {
                        loading.value = false
                        // Unlike the list call, 401 is not singled out here, so it falls into the
                        // description branch.
                        when (baseResponse.resultCode) {
                            HttpURLConnection.HTTP_OK -> {
                                val decrypted = AESEncyption.decrypt(baseResponse.resultObjectEnc)
                                // The payload is a JSON array of approval steps, parsed into the
                                // ArrayList type the detail adapter takes.
                                val returnType = object : TypeToken<ArrayList<EmployeePermissionProcessInfoResponse>>() {}.type
                                val pemissionResult = Gson().fromJson(decrypted, returnType) as ArrayList<EmployeePermissionProcessInfoResponse>
                                result.value = Pair(true, pemissionResult)
                            }
                            else -> {
                                result.value = Pair(false, baseResponse.resultDescription)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e
                        val response = PermissionListResponse(arrayListOf(), arrayListOf())
                        result.value = Pair(false, response)
                    }

                    override fun onSubscribe(d: Disposable) {
                    }
                })
    }

    fun employeesPermissionOperations(selectedEvrakKeys: ArrayList<Int>, description: String, operationType: String) {
        loading.value = true
        // Arguments go in the order operationType, description, selected keys, and the whole
        // request object is encrypted before sending.
        val request = encryptParamObject(PermissionOperationsRequest(operationType, description, selectedEvrakKeys))

        apiClient.employeesPermissionOperations(request).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<BaseResponse<Any>> {
                    override fun onSuccess(baseResponse: BaseResponse<Any>) {
                        loading.value = false
                        when (baseResponse.resultCode) {
                            HttpURLConnection.HTTP_OK -> {
                                // Success carries no payload, so the second element is just true.
                                result.value = Pair(true, true)
                            }
                            else -> {
                                result.value = Pair(false, baseResponse.resultDescription)
                            }
                        }
                    }

                    // On failure no result is posted here; only loading and appError change.
                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e
                    }

                    override fun onSubscribe(d: Disposable) {
                    }
                })
    }
}
