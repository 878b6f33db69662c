/*
 * Pairs a list of document keys with a list of HavaleYerleri, each under its Gson key.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class HavaleBilgisi(
    @SerializedName("EvrakKeyList")
    var evrakKeyList: List<Int>,
    @SerializedName("HavaleYerleri")
    var havaleYerleri: List<HavaleYerleri>
)
