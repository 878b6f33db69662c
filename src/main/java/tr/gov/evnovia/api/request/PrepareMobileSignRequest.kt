/*
 * Data holder for preparing a mobile signature, which Gson serializes with each property under the
 * JSON key given by its @SerializedName annotation.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

/**
 * Only resourceName is nullable, and Gson omits null fields by default, so that key can be absent
 * from the JSON.
 */
data class PrepareMobileSignRequest(

    @SerializedName("ResourceName")
    var resourceName: String?,
    @SerializedName("EvrakKey")
    var evrakKey: Int,
    @SerializedName("IzinKey")
    var izinKey: Int,
    @SerializedName("Mobile")
    var mobile: String,
    @SerializedName("OperatorCode")
    var operatorCode: Int,
    @SerializedName("OperatorName")
    var operatorName: String
) : BaseParamObject()
