/*
 * Runs the main screen's server calls and shares their outcomes through LiveData. Each request is
 * encrypted with encryptParamObject, sent on the io scheduler and handled on the main thread.
 * Outcomes go to logout and to loading, result and appError from BaseViewModel. checkUser decrypts
 * the refreshed user, saves it encrypted in preferences and copies its fields into AppData. A
 * successful signOut calls deleteUser, which wipes local data and then sets logout.
 */
package tr.gov.evnovia.ui.main

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.adorsys.android.securestoragelibrary.SecurePreferences

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.BaseParamObject
import tr.gov.evnovia.api.request.PushToken
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.unit.UserActiveUnitChangeResponse
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.encryptParamObject
import tr.gov.evnovia.util.encryptUserCredentialObject
import tr.gov.evnovia.util.addServerError

/**
 * Storage writes go through editor and are saved with commit(), which writes synchronously.
 */
class MainViewModel @Inject constructor(private val apiClient: ApiClient, var context: Context, var preferences: SharedPreferences, var editor: SharedPreferences.Editor) : BaseViewModel() {


    /**
     * Set to true only by deleteUser, after local storage has been wiped.
     */
    val logout = MutableLiveData<Boolean>()

    /**
     * The token is wrapped in PushToken and encrypted before sending, and neither outcome updates
     * any LiveData.
     */
    fun sendPushToken(token: String) {
        apiClient.pushNotificationTokenRegister(encryptParamObject(PushToken(token)))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Any>> {
                override fun onSuccess(baseResponse: BaseResponse<Any>) {
                }

                override fun onError(e: Throwable) {

                }

                override fun onSubscribe(d: Disposable) {

                }
            })

    }

    fun signOut() {

        // Sends an empty, encrypted BaseParamObject, and a resultCode of 200 counts as success.
        apiClient.signoutMobileEvnoVia(encryptParamObject(BaseParamObject()))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<BaseResponse<Any>> {

                override fun onSuccess(baseResponse: BaseResponse<Any>) {
                    // Any other code reports (false, description) on result and keeps the stored
                    // user in place.
                    if (baseResponse.resultCode != 200)
                        result.value = Pair(false, baseResponse.resultDescription)
                    else {

                        deleteUser()
                    }
                }

                // On a transport or parsing failure, loading is cleared and the throwable goes to
                // appError.
                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e

                }

                override fun onSubscribe(d: Disposable) {

                }
            })
    }

    /**
     * Clears preferences and both secure values before setting logout, so observers never see the
     * user data still present.
     */
    fun deleteUser() {

        editor.clear().commit()
        SecurePreferences.removeValue(context, "c7ebc")
        SecurePreferences.removeValue(context, "dcc3b5")
        loading.value = false
        logout.value = true
    }

    /**
     * Update user specific data
     */
    fun checkUser() {

        // Uses postValue, so it can be called from any thread.
        loading.postValue(true)
        apiClient.refreshUserAndMenuList(encryptParamObject(BaseParamObject()))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<BaseResponse<UserActiveUnitChangeResponse>> {

                override fun onSuccess(baseResponse: BaseResponse<UserActiveUnitChangeResponse>) {
                    loading.postValue(false)
                    if (baseResponse.resultCode != 200)
                        result.value = Pair(false, addServerError(baseResponse.resultDescription))
                    else {

                        // The payload arrives encrypted in resultObjectEnc, and is decrypted to
                        // JSON and then parsed with Gson.
                        val json = AESEncyption.decrypt(baseResponse.resultObjectEnc)

                        val type = object : TypeToken<UserActiveUnitChangeResponse>() {}.type
                        val data: UserActiveUnitChangeResponse = Gson().fromJson(json, type)


                        val user = data.userCredential

                        // This callback runs on the main thread, so the posted value is delivered
                        // only after it returns. By then the preference and AppData writes below
                        // are done.
                        result.postValue(Pair(true, user.roles))

                        // The credential is encrypted again before it is saved under
                        // AppData.S_USER.
                        editor.putString(AppData.S_USER, encryptUserCredentialObject(user))
                        editor.commit()

                        AppData.KISI_KEY = user.kisiKey
                        AppData.KULLANICI_KEY = user.kullaniciKey
                        AppData.NOTIFICATION_TYPES = user.personalPushNotificationTypes

                        // A null field leaves the earlier AppData value unchanged instead of
                        // clearing it.
                        user.tcKimlikNo?.let { AppData.TC_NO = it }
                        user.adiSoyadi?.let { AppData.USER_ADI = it }
                        user.unvanAdi?.let { AppData.USER_UNVAN = it }
                        user.kullaniciAdi?.let { AppData.USER_KULLANICI_ADI = it }
                        user.gsmNo?.let { AppData.GSM_NO = it }

                        data.userCredential.bagliBirim.birimAdi?.let { AppData.USER_BIRIM_ADI = it }

                    }
                }

                // A failure here only clears loading and sets neither appError nor result.
                override fun onError(e: Throwable) {
                    loading.postValue(false)

                }

                override fun onSubscribe(d: Disposable) {

                }
            })
    }
}
