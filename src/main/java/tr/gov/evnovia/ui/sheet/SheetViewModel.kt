/*
 * Sends a warning date range for a document to the server and reports the outcome through loading,
 * result and appError inherited from BaseViewModel. insertAlert adds AppData.KISI_KEY to the
 * request and encrypts it with encryptParamObject. The call runs on the io scheduler, and its
 * outcome is delivered on the main thread.
 */
package tr.gov.evnovia.ui.sheet

import android.content.Context
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.InsertAlert
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.dashboard.Alert
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.encryptParamObject

class SheetViewModel @Inject constructor(
    private val apiClient: ApiClient,
    var context: Context
) : BaseViewModel() {

    /**
     * Sets loading to true before the call. Every path then sets it back to false.
     */
    fun insertAlert(evrakKey: Int, alertStartDate: String, alertEndDate: String) {
        loading.value = true
        val insert = InsertAlert(evrakKey, AppData.KISI_KEY, alertStartDate, alertEndDate)
        apiClient.insertAlert(encryptParamObject(insert))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Alert>> {
                override fun onSubscribe(d: Disposable) {}
                override fun onSuccess(baseResponse: BaseResponse<Alert>) {
                    loading.value = false
                    // Any code other than 200 posts false together with addServerError's result. A
                    // 200 sets AppData.ALERT_ADDED and posts (true, 0).
                    if (baseResponse.resultCode != 200) {
                        result.value = Pair(false, addServerError(baseResponse.resultDescription))
                    } else {
                        AppData.ALERT_ADDED = true
                        result.value = Pair(true, 0)
                    }
                }

                // Transport or parsing failures go to appError and leave result untouched.
                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }

            })
    }
}
