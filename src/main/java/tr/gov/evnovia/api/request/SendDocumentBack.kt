/*
 * Data holder for a list of document keys plus routing values, which Gson serializes with each
 * property under its @SerializedName key.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

/**
 * evrakKeyList is mutable and non-null, so keys can be added after construction, and an empty list
 * is sent as [].
 */
data class SendDocumentBack(

    @SerializedName("DocumentListType")
    var documentListType: String?,
    @SerializedName("EvrakKeyList")
    var evrakKeyList: MutableList<Int>,
    @SerializedName("GelenGidenTipNo")
    var gelenGidenTipNo: Int?,
    @SerializedName("Description")
    var description: String,
    @SerializedName("PersonelKisiKey")
    var personelKisiKey: Int?

) : BaseParamObject()
