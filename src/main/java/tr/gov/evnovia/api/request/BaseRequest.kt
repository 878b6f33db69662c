/*
 * Envelope for service calls: a parameter object or an encoded string form of it, plus client
 * metadata. Type, device details, client ID and version get defaults from device build info and
 * AppData when the object is created.
 */
package tr.gov.evnovia.api.request

import android.os.Build
import com.google.gson.annotations.SerializedName
import tr.gov.evnovia.util.AppData

open class BaseRequest {

    @SerializedName("ParamObject")
    var paramObject: Any? = null

    @SerializedName("ParamObjectEnc")
    var paramObjectEnc: String? = null

    @SerializedName("ApplicationType")
    var applicationType: String = "android"

    @SerializedName("ClientDetails")
    var clientDetails: String = "${Build.BRAND} ${Build.MODEL} ${Build.VERSION.SDK_INT}"

    @SerializedName("ClientId")
    var clientId: String = AppData.CLIENT_ID

    @SerializedName("ServiceVersion")
    var serviceVersion: String = "1.0"
}
