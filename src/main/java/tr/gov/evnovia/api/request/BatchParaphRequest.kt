/*
 * Lists document keys for one batch call, along with the inherited token and user fields.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class BatchParaphRequest(
        @SerializedName("EvrakKeyList")
        var evrakKeyList: List<Int>
) : BaseParamObject()
