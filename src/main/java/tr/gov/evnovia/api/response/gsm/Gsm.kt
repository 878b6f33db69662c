/*
 * Gson maps a JSON object's Mobile, OperatorCode and OperatorName keys onto these three mutable
 * properties.
 */
package tr.gov.evnovia.api.response.gsm

import com.google.gson.annotations.SerializedName

data class Gsm(
        @SerializedName("Mobile")
        var mobile: String,

        @SerializedName("OperatorCode")
        var operatorCode: Int,

        @SerializedName("OperatorName")
        var operatorName: String)
