/*
 * Request body with three nullable fields, each staying null until the caller assigns it.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

class ViewReportContentRequest: BaseParamObject() {
    @SerializedName("ContentReportType")
    var contentReportType: String? = null

    @SerializedName("IzinKey")
    var izinKey: Int? = null

    @SerializedName("KisiKey")
    var kisiKey:Int?=null
}
