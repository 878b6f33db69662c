/*
 * Gson-mapped reply carrying one string read from the ServerPublicKey JSON key.
 */
package tr.gov.evnovia.api.response

import com.google.gson.annotations.SerializedName

data class KeyExchangeResponse(
    @SerializedName("ServerPublicKey")
    var serverPublicKey: String
)
