/*
 * Builds the filter body for a detailed document search and maps each property to its JSON key
 * with Gson. Every field is nullable and mutable, so a caller sets only the filters it needs.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

/**
 * Data-class equality, hashing and toString cover only these ten constructor properties, not state
 * inherited from BaseParamObject.
 */
data class DetailedDocumentSearch(
    @SerializedName("KisiKey")
    var kisiKey: Int?,
    @SerializedName("BirimKey")
    var birimKey: Int?,
    @SerializedName("StartDate")
    var startDate: String?,
    @SerializedName("EndDate")
    var endDate: String?,
    @SerializedName("IsOutgoingDocument")
    var isOutgoingDocument: Boolean?,
    @SerializedName("IsApprovalDocument")
    var isApprovalDocument: Boolean?,
    @SerializedName("IsDeletedVisible")
    var isDeletedVisible: Boolean?,
    @SerializedName("EvrakNo")
    var evrakNo: String?,
    @SerializedName("EvrakSayi")
    var evrakSayi: String?,
    @SerializedName("Konu")
    var konu: String?
):BaseParamObject()
