/*
 * Sends several EvrakKey values in one request under EvrakKeyList.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class EvrakKeyListRequest(
    @SerializedName("EvrakKeyList")
    var evrakKeyList: List<Int>
):BaseParamObject()
