/*
 * Base for request parameters that fills the token and email from AppData each time an instance is
 * created.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName
import tr.gov.evnovia.util.AppData

open class BaseParamObject {

    @SerializedName("Token")
    var token: String = AppData.KULLANICI_KEY.toString()

    @SerializedName("UserId")
    var userId: String = AppData.EMAIL
}
