/*
 * Request body giving an operation type and reason for a list of izin keys; both text fields may
 * be null.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class PermissionOperationsRequest(
    @SerializedName("PermissionOperationType")
    var permissionOperationType: String?,
    @SerializedName("DetailsOfTheReason")
    var detailsOfTheReason: String?,
    @SerializedName("IzinKeyList")
    var izinKeyList: List<Int>,
) : BaseParamObject()
