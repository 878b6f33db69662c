package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

/**
 * The device's push token; Token and UserId come from BaseParamObject, so the token goes under
 * its own key.
 */
data class PushToken(
    @SerializedName("PushToken")
    val pushToken: String
) : BaseParamObject()
