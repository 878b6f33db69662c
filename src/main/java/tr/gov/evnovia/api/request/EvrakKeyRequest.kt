/*
 * Identifies one document by its EvrakKey. Both properties are read-only, and
 * FirstSignerValidation may be null.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class EvrakKeyRequest(
    @SerializedName("EvrakKey")
    val evrakKey: Int,
    @SerializedName("FirstSignerValidation")
    val firstSignerValidation: Boolean?
):BaseParamObject()
