/*
 * Sends a RecordCount for dashboard search, along with the inherited token and user fields.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class DashboardSearchObject(
        @SerializedName("RecordCount")
        val recordCount: Int
) : BaseParamObject()
