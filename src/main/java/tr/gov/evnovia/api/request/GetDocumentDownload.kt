/*
 * Holds document download parameters; Gson maps each property to its annotated JSON key.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class GetDocumentDownload(
    @SerializedName("CurrentEvrakKey")
    val evrakKey: Int,
    @SerializedName("OtobanMi")
    val otobanMi: Boolean,
    @SerializedName("ViewContentType")
    val viewContentType: String
) : BaseParamObject()
