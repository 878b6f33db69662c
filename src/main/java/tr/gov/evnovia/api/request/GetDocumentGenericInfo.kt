/*
 * Parameter object for a document's general info; Gson maps each property to its annotated key.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class GetDocumentGenericInfo(
    @SerializedName("DocumentListType")
    val documentListType: String,
    @SerializedName("EvrakKey")
    val evrakKey: Int,
    @SerializedName("OtobanMi")
    val otobanMi: Boolean
) : BaseParamObject()
