/*
 * One element of FinalizeElectronicSign's list, giving the signing outcome for one document.
 * Unlike the other classes here, it does not extend BaseParamObject.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class FinalizeObject(
    @SerializedName("CustomField")
    var customField: String,
    @SerializedName("DocumentUId")
    var documentUId: String,
    @SerializedName("EvrakKey")
    var evrakKey: Int,
    @SerializedName("IsSigned")
    var isSigned: Boolean,
    @SerializedName("Sign")
    var sign: String
)
