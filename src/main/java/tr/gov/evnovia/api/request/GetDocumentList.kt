/*
 * Filter parameters for a document list, each property mapped by Gson to its annotated key.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

/**
 * All properties are nullable vars, so a caller can leave filters unset or assign them later.
 */
data class GetDocumentList(
    @SerializedName("KisiKey")
    var kisiKey: Int?,
    @SerializedName("KullaniciKey")
    var kullaniciKey: Int?,
    @SerializedName("DocumentListType")
    var documentListType: String?,
    @SerializedName("StartDate")
    var startDate: String?,
    @SerializedName("EndDate")
    var endDate: String?,
    @SerializedName("IsDeletedVisible")
    var isDeletedVisible: Boolean?
) : BaseParamObject()
