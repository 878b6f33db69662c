/*
 * Gson fills this from a JSON object holding a GsmList of Gsm entries, an OperatorList of Operator
 * entries and a ResultMessage string.
 */
package tr.gov.evnovia.api.response.gsm

import com.google.gson.annotations.SerializedName

data class GsmResult(
        @SerializedName("GsmList")
        var gsmList: List<Gsm>,

        @SerializedName("OperatorList")
        var operatorList: List<Operator>,

        @SerializedName("ResultMessage")
        var resultMessage: String)
