/*
 * Runs the dashboard search request and turns its reply into the result pair that
 * DashboardActivity observes, setting loading around the call. The request parameters are
 * encrypted before sending. A successful reply carries an encrypted payload, which is decrypted
 * and then parsed from JSON into a DashboardSearch.
 */
package tr.gov.evnovia.ui.dashboard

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
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.dashboard.DashboardSearch
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.encryptParamObject

class DashboardViewModel @Inject constructor(private var apiClient: ApiClient,var context: Context) : BaseViewModel() {

    fun dashboardSearch() {
        loading.value = true
        val dashboardSearchObject = DashboardSearchObject(5)
        // The request runs on the IO scheduler and is observed on the main thread, so the
        // callbacks below run on the main thread.
        apiClient.dashboardSearch(dashboardSearchObject.encryptParamObject())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<DashboardSearch>> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onSuccess(baseResponse: BaseResponse<DashboardSearch>) {
                    loading.value = false
                    // Any result code other than 200 counts as failure and yields false with the
                    // server description. Only a 200 reply is decrypted and parsed.
                    result.value = if (baseResponse.resultCode != 200) {
                        false to baseResponse.resultDescription.addServerError()
                    } else {
                        val token = AESEncyption.decrypt(baseResponse.resultObjectEnc)
                        val typeToken = object : TypeToken<DashboardSearch>() {}.type
                        true to Gson().fromJson(token, typeToken)
                    }
                }

                // Transport failures go to appError rather than result, so observers of result see
                // only answers from the server.
                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }

            })

    }
}
