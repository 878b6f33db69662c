/*
 * Sends three kinds of encrypted requests to the API and reports their outcomes through the
 * loading, result and appError fields inherited from BaseViewModel. Each method sets loading,
 * wraps a request object with encryptParamObject, runs the call on the io scheduler and handles
 * the response on the main thread. A result code of 200 leads to decrypting resultObjectEnc and
 * parsing it with Gson, which posts Pair(true, object); any other code posts Pair(false, message).
 * All three methods write the same result field, and getAlertDetail and closeFollowAlert both post
 * an Alert, so an observer cannot tell those two apart by type.
 */
package tr.gov.evnovia.ui.dashboard.list

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.DashboardSearchObject
import tr.gov.evnovia.api.request.GetAlertDetail
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.dashboard.Alert
import tr.gov.evnovia.api.response.dashboard.DashboardSearch
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.encryptParamObject

class TabListViewModel @Inject constructor(
    private val apiClient: ApiClient,
    var context: Context
) : BaseViewModel() {

    fun dashboardSearch() {
        // Set before subscribing so the screen shows progress for the whole call; both onSuccess
        // and onError reset it to false.
        loading.value = true
        val request = DashboardSearchObject(5)
        apiClient.dashboardSearch(encryptParamObject(request))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<DashboardSearch>> {
                override fun onSuccess(baseResponse: BaseResponse<DashboardSearch>) {
                    loading.value = false
                    // Only 200 counts as success; for example a response with code 500 posts
                    // Pair(false, addServerError(resultDescription)) and nothing is decrypted.
                    if (baseResponse.resultCode == 200) {
                        // The anonymous TypeToken subclass keeps the generic type at runtime so
                        // Gson builds a DashboardSearch from the decrypted JSON text.
                        val type = object : TypeToken<DashboardSearch?>() {}.type
                        result.value =
                            Pair(true, Gson().fromJson(AESEncyption.decrypt(baseResponse.resultObjectEnc), type))
                    } else
                        result.value = Pair(
                            false,
                            addServerError(baseResponse.resultDescription)
                        )
                }

                // Errors signalled by the Single itself go to appError, kept apart from the
                // server-reported failures that go to result.
                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }

                override fun onSubscribe(d: Disposable) {
                }
            })
    }

    /**
     * Fetches one alert identified by evrakUyariKey and posts it as an Alert.
     */
    fun getAlertDetail(evrakUyariKey: Int) {
        loading.value = true
        val request = GetAlertDetail(evrakUyariKey)
        apiClient.getAlertDetail(encryptParamObject(request))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Alert>> {
                override fun onSuccess(baseResponse: BaseResponse<Alert>) {
                    loading.value = false
                    if (baseResponse.resultCode == 200) {
                        // Same decryption and parsing as in dashboardSearch, here targeting Alert.
                        val type = object : TypeToken<Alert?>() {}.type
                        result.value =
                            Pair(true, Gson().fromJson(AESEncyption.decrypt(baseResponse.resultObjectEnc), type))
                    } else
                        result.value = Pair(
                            false,
                            addServerError(baseResponse.resultDescription)
                        )
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }

                override fun onSubscribe(d: Disposable) {
                }
            })
    }

    /**
     * Uses the same request type, key and Alert parsing as getAlertDetail; only the API endpoint
     * differs.
     */
    fun closeFollowAlert(evrakUyariKey: Int) {
        loading.value = true
        val request = GetAlertDetail(evrakUyariKey)
        apiClient.closeFollowAlert(encryptParamObject(request))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Alert>> {
                override fun onSuccess(baseResponse: BaseResponse<Alert>) {
                    loading.value = false
                    if (baseResponse.resultCode == 200) {
                        val type = object : TypeToken<Alert?>() {}.type
                        result.value =
                            Pair(true, Gson().fromJson(AESEncyption.decrypt(baseResponse.resultObjectEnc), type))
                    } else
                        result.value = Pair(
                            false,
                            addServerError(baseResponse.resultDescription)
                        )
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }

                override fun onSubscribe(d: Disposable) {
                }
            })
    }
}
