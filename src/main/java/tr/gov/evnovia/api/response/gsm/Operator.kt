/*
 * Gson maps the OperatorCode and OperatorName JSON keys onto this pair of mutable properties.
 */
package tr.gov.evnovia.api.response.gsm

import com.google.gson.annotations.SerializedName

data class Operator(
        @SerializedName("OperatorCode")
        var operatorCode: Int,

        @SerializedName("OperatorName")
        var operatorName: String)
