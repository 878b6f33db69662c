/*
 * Request body that Gson writes as JSON, each property under the key in its SerializedName
 * annotation, with no base class.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class HavaleYerleri(
    @SerializedName("TabloKey")
    var tabloKey: Int,
    @SerializedName("GeregiBilgiTipNo")
    var geregiBilgiTipNo: Int,
    @SerializedName("Ad")
    var ad: String,
    @SerializedName("HavaleTabloTuru")
    var havaleTabloTuru: Int,
)
