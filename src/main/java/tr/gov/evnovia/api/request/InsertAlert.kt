/*
 * Request body pairing an EvrakKey and KisiKey with start and end dates, which are plain strings,
 * so the caller sets their format.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class InsertAlert(
    @SerializedName("EvrakKey")
    val evrakKey: Int,
    @SerializedName("KisiKey")
    val kisiKey: Int,
    @SerializedName("AlertStartDate")
    val alertStartDate: String,
    @SerializedName("AlertEndDate")
    val alertEndDate: String,
) : BaseParamObject()
