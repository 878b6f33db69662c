/*
 * Gson fills this from the JSON keys ResultMessage, which may be null, and UserCredential.
 */
package tr.gov.evnovia.api.response.unit

import com.google.gson.annotations.SerializedName
import tr.gov.evnovia.api.response.login.UserCredential

data class UserActiveUnitChangeResponse(
    @SerializedName("ResultMessage")
    val resultMessage: String?,
    @SerializedName("UserCredential")
    val userCredential: UserCredential
)
