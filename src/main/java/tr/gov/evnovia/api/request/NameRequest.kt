/*
 * Single-field request body that Gson sends under a Name key.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class NameRequest(
    @SerializedName("Name")
    val name: String,
) : BaseParamObject()
