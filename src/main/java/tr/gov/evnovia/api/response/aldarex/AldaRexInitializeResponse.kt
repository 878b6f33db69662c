/*
 * Gson maps an initialize reply into this class: per-document InitializedObject results, an
 * overall result message and a transaction id.
 */
package tr.gov.evnovia.api.response.aldarex

import com.google.gson.annotations.SerializedName

data class AldaRexInitializeResponse (

	@SerializedName("InitializedObjectList") var initializedObjectList : ArrayList<InitializedObject>,
	@SerializedName("ResultMessage") var resultMessage : String,
	@SerializedName("TransactionUId") var transactionUId : String
)
