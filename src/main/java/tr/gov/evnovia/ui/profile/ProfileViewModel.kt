/*
 * Builds the profile screen's rows from global AppData and card-reader preferences, and runs three
 * network calls: fetching the authorized units, switching the active unit, and toggling a push
 * notification type. Each call follows the same pattern. It encrypts the request, subscribes on
 * the io scheduler and observes on the main thread. It sets loading on and then off. On a 200
 * result code it AES-decrypts resultObjectEnc and parses it with Gson and a type token; otherwise
 * it posts a failure pair. The profileItems list is shared state: getList fills it, and a
 * notification toggle patches it in place, so getList should run first. A unit change rewrites the
 * AppData fields that getList reads, so a later getList shows the new unit's data.
 */
package tr.gov.evnovia.ui.profile

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.HttpURLConnection

import javax.inject.Inject

import tr.gov.evnovia.R
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.BaseParamObject
import tr.gov.evnovia.api.request.UserActiveUnitChange
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.authorized_list.GetUserAuthorizedUnit
import tr.gov.evnovia.api.response.login.NotificationType
import tr.gov.evnovia.api.response.login.PersonalPushNotificationTypes
import tr.gov.evnovia.api.response.login.PushNotificationTypesItemArray
import tr.gov.evnovia.api.response.unit.UserActiveUnitChangeResponse
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.encryptParamObject
import tr.gov.evnovia.util.encryptUserCredentialObject

class ProfileViewModel @Inject constructor(
    private val apiClient: ApiClient,
    var context: Context,
    var preferences: SharedPreferences,
    var editor: SharedPreferences.Editor
) : BaseViewModel() {

    /**
     * Receives the decrypted authorized-unit list on success; failures go to result instead.
     */
    val authorizedUnitResult = MutableLiveData<ArrayList<GetUserAuthorizedUnit>>()
    /**
     * Shared by getList, which rebuilds it, and updatePersonalPushNotificationTypes, which mutates
     * its BILDIRIM rows in place; both publish this same instance.
     */
    private val profileItems = ArrayList<ProfileItem>()
    /**
     * Emits profileItems after a notification toggle succeeds, separately from the result pair
     * that getList posts.
     */
    val notificationLiveData = MutableLiveData<ArrayList<ProfileItem>>()

    /**
     * Rebuilds the rows in display order: settings header, active unit, e-signature, profile
     * header, four identity rows, then up to two notification sections. Example: with two document
     * types and no employee types the list holds 8 + 1 + 2 = 11 rows. Clearing first keeps
     * repeated calls from duplicating rows.
     */
    fun getList() {
        if (profileItems.isNotEmpty())
            profileItems.clear()

        // The signature subject name comes from a separate preferences file, not the injected
        // preferences; an absent key yields the string resource default, and a stored empty string
        // falls back to the literal below.
        val cardReaderSettings = context.getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE)

        var subjectName = cardReaderSettings.getString("subjectName", context.getString(R.string.tanimli_eimza_bulunamadi))
        if (subjectName.isNullOrEmpty()) {
            subjectName = "Tanımlı e-İmza Bulunamadı"
        }

        profileItems.add(ProfileItem(ProfileItemType.HEADER, "Ayarlar"))
        // Throws if AppData.USER_BIRIM_ADI is still null, so it must be set before this runs.
        profileItems.add(ProfileItem(ProfileItemType.BIRIM, "Aktif Birim", AppData.USER_BIRIM_ADI!!))
        profileItems.add(ProfileItem(ProfileItemType.E_IMZA, "Tanımlı e-İmza", subjectName))

        profileItems.add(ProfileItem(ProfileItemType.HEADER, "Profil Bilgileri"))
        profileItems.add(ProfileItem(ProfileItemType.OTHER, "Kullanıcı Adı", AppData.USER_ADI))
        profileItems.add(ProfileItem(ProfileItemType.OTHER, "TC Kimlik No:", AppData.TC_NO))
        profileItems.add(ProfileItem(ProfileItemType.OTHER, "Hesap Adı", AppData.USER_KULLANICI_ADI))
        profileItems.add(ProfileItem(ProfileItemType.OTHER, "Ünvanı:", AppData.USER_UNVAN))

        // Each module section, header included, is added only when its list is non-null and
        // non-empty; BILDIRIM rows carry the type id and current isActive so a later toggle can be
        // matched back to them.
        if(AppData.NOTIFICATION_TYPES != null ) {
            if (AppData.NOTIFICATION_TYPES!!.documentModuleNotificationTypes != null && AppData.NOTIFICATION_TYPES!!.documentModuleNotificationTypes!!.isNotEmpty()) {
                profileItems.add(ProfileItem(ProfileItemType.HEADER, "Evrak Bildirimleri"))
                for (type in AppData.NOTIFICATION_TYPES!!.documentModuleNotificationTypes!!) {
                    profileItems.add(ProfileItem(ProfileItemType.BILDIRIM, type.pushNotificationTypeName, type.id, type.isActive))
                }
            }

            if (AppData.NOTIFICATION_TYPES!!.employeeModuleNotificationTypes != null && AppData.NOTIFICATION_TYPES!!.employeeModuleNotificationTypes!!.isNotEmpty()) {
                profileItems.add(ProfileItem(ProfileItemType.HEADER, "İzin Bildirimleri"))
                for (type in AppData.NOTIFICATION_TYPES!!.employeeModuleNotificationTypes!!) {
                    profileItems.add(ProfileItem(ProfileItemType.BILDIRIM, type.pushNotificationTypeName, type.id, type.isActive))
                }
            }
        }

        // postValue delivers the pair on the main thread asynchronously, even when called from it.
        result.postValue(Pair(true, profileItems))
    }

    /**
     * Sends an encrypted empty parameter object; the real payload arrives as the encrypted
     * resultObjectEnc string, so it is decrypted and parsed with the list token.
     */
    fun getUserAuthorizedUnitList() {
        // loading is set before subscribing and reset first in both onSuccess and onError, so
        // every outcome clears it.
        loading.value = true
        apiClient.getUserAuthorizedUnitList(
                encryptParamObject(
                    BaseParamObject()
                )
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<ArrayList<GetUserAuthorizedUnit>>> {
                override fun onSubscribe(d: Disposable) {}
                override fun onSuccess(baseResponse: BaseResponse<ArrayList<GetUserAuthorizedUnit>>) {
                    loading.value = false
                    // resultCode is a field of the response body compared with 200; any other code
                    // becomes a failure pair carrying the server description.
                    if (baseResponse.resultCode == HttpURLConnection.HTTP_OK) {
                        val list: ArrayList<GetUserAuthorizedUnit> =
                            Gson().fromJson(
                                AESEncyption.decrypt(baseResponse.resultObjectEnc),
                                GetUserAuthorizedUnitListToken().type
                            )
                        authorizedUnitResult.value = list
                    } else
                        result.value = Pair(false, baseResponse.resultDescription.addServerError())
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }

    /**
     * Switches the active unit using the row's kullaniciBirimKey; on success the returned
     * credential replaces the stored session and the global AppData fields that getList reads.
     */
    fun userActiveUnitChange(item: GetUserAuthorizedUnit) {
        loading.value = true
        apiClient.userActiveUnitChange(
                encryptParamObject(
                    UserActiveUnitChange(item.kullaniciBirimKey)
                )
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<UserActiveUnitChangeResponse>> {
                override fun onSubscribe(d: Disposable) {}
                override fun onSuccess(baseResponse: BaseResponse<UserActiveUnitChangeResponse>) {
                    loading.value = false
                    if (baseResponse.resultCode == HttpURLConnection.HTTP_OK) {
                        val model: UserActiveUnitChangeResponse =
                            Gson().fromJson(
                                AESEncyption.decrypt(baseResponse.resultObjectEnc),
                                UserActiveUnitChangeResponseToken().type
                            )
                        val user = model.userCredential

                        val crashlytics = FirebaseCrashlytics.getInstance()
                        // commit writes synchronously, so the encrypted credential is on disk
                        // before AppData changes and before observers hear of success.
                        editor.putString(AppData.S_USER, user.encryptUserCredentialObject())
                        editor.commit()

                        AppData.KISI_KEY = user.kisiKey
                        AppData.KULLANICI_KEY = user.kullaniciKey
                        // Crash reports are tagged with the new KULLANICI_KEY from here on.
                        crashlytics.setCustomKey("KULLANICI_KEY", AppData.KULLANICI_KEY)

                        // Assigned even when null, which makes the next getList omit both
                        // notification sections.
                        AppData.NOTIFICATION_TYPES =
                            user.personalPushNotificationTypes

                        // Nullable identity fields overwrite AppData only when present; a null
                        // leaves the previous unit's value in place.
                        if (user.tcKimlikNo != null) {
                            AppData.TC_NO = user.tcKimlikNo!!
                        }

                        if (user.adiSoyadi != null) {
                            AppData.USER_ADI = user.adiSoyadi!!
                        }

                        if (user.unvanAdi != null) {
                            AppData.USER_UNVAN = user.unvanAdi!!
                        }

                        if (user.kullaniciAdi != null) {
                            AppData.USER_KULLANICI_ADI = user.kullaniciAdi!!
                        }

                        if (user.gsmNo != null) {
                            AppData.GSM_NO = user.gsmNo!!
                        }

                        // Keeping the old unit name on null keeps the non-null assertion in
                        // getList from throwing.
                        if (model.userCredential.bagliBirim.birimAdi != null) {
                            AppData.USER_BIRIM_ADI = model.userCredential.bagliBirim.birimAdi
                        }

                        // Observers receive the credential itself, not a row list, so the second
                        // element of the result pair differs by caller.
                        result.value = Pair(true, model.userCredential)
                    } else
                        result.value = Pair(false, baseResponse.resultDescription.addServerError())
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }

    /**
     * Sends a one-element change list for notificationID with the requested status, then applies
     * the server's returned state to the displayed rows.
     */
    fun updatePersonalPushNotificationTypes(notificationID: Int, status: Boolean) {
        loading.value = true
        val notificationType = ArrayList<NotificationType>()
        notificationType.add(NotificationType(notificationID, status, ""))

        apiClient.updatePersonalPushNotificationTypes(
            encryptParamObject(
                PushNotificationTypesItemArray(notificationType)
            )
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Any>> {
                override fun onSubscribe(d: Disposable) {}
                override fun onSuccess(baseResponse: BaseResponse<Any>) {
                    loading.value = false
                    if (baseResponse.resultCode == HttpURLConnection.HTTP_OK) {
                        val model: PersonalPushNotificationTypes =
                            Gson().fromJson(
                                AESEncyption.decrypt(baseResponse.resultObjectEnc),
                                PersonalPushNotificationTypesToken().type
                            )

                        // The reply replaces AppData.NOTIFICATION_TYPES wholesale, so a later
                        // getList rebuilds from the server's state; only the document-module list
                        // is used to patch the current rows.
                        val documentModuleNotificationTypesModel =
                            model.documentModuleNotificationTypes
                        AppData.NOTIFICATION_TYPES = model

                        // BILDIRIM rows are updated in place by matching notificationID against
                        // the document-module list. Rows with no matching id, or all rows when the
                        // list is null, keep their value.
                        profileItems.onEach {
                            if (it.profileItemType == ProfileItemType.BILDIRIM) {
                                documentModuleNotificationTypesModel?.onEach { model ->
                                    if (model.id == it.notificationID) it.notificationValue = model.isActive
                                }
                            }
                        }

                        // Posts the same profileItems instance; if getList has never run, the list
                        // is empty and nothing was patched.
                        notificationLiveData.postValue(profileItems)
                    } else
                        result.value = Pair(false, baseResponse.resultDescription)
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }
}
