/*
 * Sends the two encrypted requests of the transfer screen and reports back through the inherited
 * loading, result and appError values. getFavoritesUnitListForTransfer fetches the transfer data,
 * decrypts the response payload and parses it into HavaleForTransfer. batchDoTransfer turns the
 * document keys and the selected units into a Havale request. Both calls run on the io scheduler
 * and deliver on the main thread, so the value setters in the callbacks run there.
 */
package tr.gov.evnovia.ui.havale

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.BaseParamArray
import tr.gov.evnovia.api.request.GetFavoritesUnitListForTransfer
import tr.gov.evnovia.api.request.Havale
import tr.gov.evnovia.api.request.HavaleBilgisi
import tr.gov.evnovia.api.request.HavaleYerleri
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.havale_transfer.Birimler
import tr.gov.evnovia.api.response.havale_transfer.HavaleForTransfer
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.Event
import tr.gov.evnovia.util.RxBus
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.encryptParamObject

class HavaleViewModel @Inject constructor(
    private var apiClient: ApiClient,
    var context: Context
) : BaseViewModel() {

    fun getFavoritesUnitListForTransfer(array: ArrayList<GetFavoritesUnitListForTransfer>) {

        // Loading is set before the request starts, and both onSuccess and onError clear it.
        loading.value = true

        val param = BaseParamArray(array)
        // The key list is wrapped in BaseParamArray and encrypted by encryptParamObject to form
        // the request body.
        val body = param.encryptParamObject()

        apiClient.getFavoritesUnitListForTransfer(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<HavaleForTransfer>> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onSuccess(t: BaseResponse<HavaleForTransfer>) {
                    loading.value = false

                    // Any resultCode other than 200 is reported as a failure, with the server
                    // description passed through addServerError, while errors raised by the call
                    // itself go to onError.
                    if (t.resultCode != 200) {
                        result.value = Pair(false, t.resultDescription.addServerError())
                    } else {

                        // The payload arrives encrypted in resultObjectEnc and must be decrypted
                        // to JSON before Gson can parse it.
                        val value = AESEncyption.decrypt(t.resultObjectEnc)

                        result.value = Pair(true, Gson().fromJson<HavaleForTransfer>(value, object : TypeToken<HavaleForTransfer>() {}.type))
                    }
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }

    fun batchDoTransfer(selectedItems: List<Birimler>, array: ArrayList<GetFavoritesUnitListForTransfer>) {

        // An empty selection stops here before any request is made and reports a failure message
        // through result.
        if (selectedItems.isEmpty()) {
            result.value = Pair(false, "Lütfen listeden bir seçim yapınız.")
            return
        }


        val list = ArrayList<Int>()
        val listYer = ArrayList<HavaleYerleri>()

        // Takes the evrakKey of every requested document and builds one HavaleYerleri per selected
        // unit, including the geregiBilgiTipNo set by the adapter's switch.
        array.forEach { list.add(it.evrakKey) }
        selectedItems.forEach { listYer.add(HavaleYerleri(it.tabloKey, it.geregiBilgiTipNo, it.uzunAd, it.havaleTabloTuru)) }

        val param = Havale(HavaleBilgisi(list, listYer))
        val body = param.encryptParamObject()

        apiClient.batchDoTransfer(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Any>> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onSuccess(t: BaseResponse<Any>) {
                    loading.value = false
                    // The event is published for every response that reaches onSuccess, before
                    // resultCode is checked, so it fires for both outcomes.
                    RxBus.publish(Event(true))

                    if (t.resultCode != 200) {
                        result.value = Pair(false, t.resultDescription.addServerError())
                    } else {
                        // A successful transfer has no payload, so a plain Any object fills the
                        // second half of the pair.
                        result.value = Pair(true, Any())
                    }
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }
}
