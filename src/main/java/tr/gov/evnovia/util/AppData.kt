/*
 * Holds process-wide mutable state in a companion object: session values such as user keys,
 * identity and contact fields, API base URLs, the selected segment, and permission and
 * notification type lists. It also holds constant keys for intents, stored settings and
 * notification channels. Any caller can read or overwrite these values, and they live only in
 * memory, so code must assign them before it reads them. getString resolves a string resource from
 * its name at runtime.
 */
package tr.gov.evnovia.util

import android.content.Context
import tr.gov.evnovia.api.response.dashboard.PreviewDocumentCounts
import tr.gov.evnovia.api.response.login.PersonalPushNotificationTypes
import tr.gov.evnovia.api.response.permission.PermissionType

open class AppData {
    companion object {

        /**
         * Starts as true until other code assigns it.
         */
        var IS_TEST_USER: Boolean = true
        var MAIN_API_URL: String = "https://www.icisleri.gov.tr/"
        var API_URL: String = "";
        var API_TEST_URL: String = ""

        var EBEACBBBAET: String = "";
        var EBEACBBBAEP: String = ""

        val S_USER: String = "user"

        var CLIENT_ID: String = ""

        /**
         * Zero is the default until a real key is assigned.
         */
        var KULLANICI_KEY: Int = 0

        var KISI_KEY: Int = 0

        var TC_NO: String = ""

        var USER_ADI: String = ""
        var USER_KULLANICI_ADI = ""

        var USER_BIRIM_ADI: String? = null

        var EMAIL: String = ""

        var USER_UNVAN: String = ""

        var GSM_NO: String = ""

        /**
         * Reading this before any assignment throws UninitializedPropertyAccessException.
         */
        lateinit var previewDocumentCounts: PreviewDocumentCounts

        /**
         * Code that reads this before any change sees Gorev.
         */
        var SELECTED_SEGMENT: SegmentTypes = SegmentTypes.Gorev

        const val INTENT_EVRAKKEY_LIST = "evrakkey.list"
        const val INTENT_FINALIZE_OBJECT = "evrakkey.finalize.object"
        const val INTENT_WONT_BE_SING = "evrakkey.wont.be.sign"

        const val PERMISSION = "permission"
        const val INTENT_RESOURCE_NAME = "resource.name"

        const val INTENT_HAS_DOCUMENT = "has.document"

        /**
         * Null until assigned, so readers must handle the null case.
         */
        var permissionTypes: List<PermissionType>? = null

        var NOTIFICATION_TYPES: PersonalPushNotificationTypes? = null

        var ALERT_ADDED: Boolean = false

        // Looks up a string resource by name; falls back to the name itself when it is missing.
        fun getString(context: Context, resName: String): String {
            // The name itself is the fallback result.
            var s = resName
            // getIdentifier returns 0 when no string resource has this name.
            val id =
                context.resources.getIdentifier(resName, "string", context.packageName)

            // With id 0, getString throws Resources.NotFoundException, which is swallowed. For
            // example, passing "missing_key" returns "missing_key" unchanged.
            try {
                s = context.resources.getString(id)
            }catch (ignored:Exception){}
            return s
        }
        //region linking variables

        const val KEY_CLIENT_ID = "v9lasr"
        const val C7EBC = "c7ebc"
        const val DCC3B5 = "dcc3b5"

        const val KEY_LOGIN_SWITCH = "shared.login.switch"

        const val KEY_VIEWPAGER_POSITION = "shared.viewpager.position"
        //endregion

        //region Alert Notification

        const val NOTIFICATION_CHANNEL_ID_IZIN = "e-icisleri-izin"
        const val NOTIFICATION_CHANNEL_NAME_IZIN = "İzim işlemleri Bilgilendirme"

        const val NOTIFICATION_CHANNEL_ID_DOCUMENT = "e-icisleri-document"
        const val NOTIFICATION_CHANNEL_NAME_DOCUMENT = "Evrak Bilgilendirme"

        //endregion

        var MAX_LIST_SELECT_SIZE: Int = 0
    }
}
