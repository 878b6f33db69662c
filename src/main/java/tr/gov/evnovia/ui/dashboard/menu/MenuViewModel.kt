package tr.gov.evnovia.ui.dashboard.menu

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import javax.inject.Inject

import kotlin.Pair

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.login.UserCredential
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.RoleType

class MenuViewModel @Inject constructor(
    private val preferences: SharedPreferences,
    var context: Context
) : BaseViewModel() {

    /**
     * Reads the stored user record and posts the sub-roles of the EvrakAnaSayfa role. An empty
     * record, or one that parses to null, has no roles or lacks the EvrakAnaSayfa role, posts false
     * with the user-info error message instead.
     */
    fun getSubRoles() {
        loading.value = true
        val json = preferences.getString(AppData.S_USER, "")
        if (json.isNullOrEmpty()) {
            result.value = Pair(false, context.getString(R.string.kullanici_bilgileri_hatasi))
            return
        }
        // The stored value is encrypted, so Gson can only parse it after decryption.
        val decryptedJson = AESEncyption.decrypt(json)
        val credentialType = object : TypeToken<UserCredential?>() {}.type
        val credential: UserCredential? = Gson().fromJson(decryptedJson, credentialType)
        if (credential == null || credential.roles.isNullOrEmpty()) {
            result.value = Pair(false, context.getString(R.string.kullanici_bilgileri_hatasi))
            return
        }
        val role = credential.roles.firstOrNull {
            it.resourceName == RoleType.EvrakAnaSayfa.name
        }
        if (role == null) {
            result.value = Pair(false, context.getString(R.string.kullanici_bilgileri_hatasi))
            return
        }
        if (role.subRoles != null) {
            result.value = Pair(true, role.subRoles!!)
        }
        loading.value = false
    }

}
