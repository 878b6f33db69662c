/*
 * Request body that Gson serializes with a resource name, two integer key lists and a certificate
 * string under the annotated JSON keys, extending BaseParamObject.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class InitializeForElectronicSign(
    @SerializedName("ResourceName")
    var resourceName: String,
    @SerializedName("EvrakKeyList")
    var evrakKeyList: List<Int>,
    @SerializedName("IzinKeyList")
    var izinKeyList: List<Int>,
    @SerializedName("CertificateHex")
    var certificateHex: String,
) : BaseParamObject()
