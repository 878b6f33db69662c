/*
 * Three non-null Int keys that Gson writes under their @SerializedName names.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

/**
 * Unlike the other request classes here, it does not extend BaseParamObject.
 */
data class TransfersApproval(

    @SerializedName("EvrakKey")
    var evrakKey: Int,
    @SerializedName("EvrakHavaleKey")
    var evrakHavaleKey: Int,
    @SerializedName("GonderenTeskilatKey")
    var gonderenTeskilatKey: Int

)
