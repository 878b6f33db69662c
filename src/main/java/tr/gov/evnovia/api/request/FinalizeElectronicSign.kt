/*
 * Completes an electronic signature transaction. ResourceName and TransactionUId identify the
 * transaction, and each FinalizeObject in the list carries the result for one document.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class FinalizeElectronicSign(
    @SerializedName("ResourceName")
    var resourceName: String,
    @SerializedName("TransactionUId")
    var transactionUId: String,
    @SerializedName("FinalizeObjectList")
    var finalizeObjectList: List<FinalizeObject>
):BaseParamObject()
