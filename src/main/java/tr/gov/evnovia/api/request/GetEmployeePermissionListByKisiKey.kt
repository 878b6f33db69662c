/*
 * Parameters for an employee permission list by person key and year; both nullable.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class GetEmployeePermissionListByKisiKey(
    @SerializedName("KisiKey")
    var kisiKey: Int?,
    @SerializedName("Year")
    var year: Int?
) : BaseParamObject()
